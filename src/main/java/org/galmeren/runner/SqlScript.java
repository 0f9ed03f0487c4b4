package org.galmeren.runner;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a migration script holds: its statements, its {@code ${name}} placeholders and its
 * directives, which are comment lines such as {@code -- galmeren:no-transaction}.
 */
public final class SqlScript {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /** A statement that begins, ends or marks a transaction. */
    private static final Pattern TRANSACTION_CONTROL = Pattern.compile(
            "(?is)(begin|commit|rollback|end|savepoint|release|start\\s+transaction)\\b.*");

    /** A PostgreSQL dollar quote's opening tag, such as $$ or $body$. */
    private static final Pattern DOLLAR_TAG = Pattern.compile("\\$(?:[A-Za-z_][A-Za-z0-9_]*)?\\$");

    private SqlScript() {}

    /**
     * The statements a migration runs on the connection: the script with its placeholders filled
     * in, {@value TargetSchema#PLACEHOLDER} naming the connection's schema unless set, and split
     * unless it is marked {@code no-split}.
     */
    public static List<String> statements(Connection connection, String sql, Map<String, String> placeholders,
            boolean backslashEscapes) {
        Map<String, String> values = new HashMap<>(placeholders);
        values.putIfAbsent(TargetSchema.PLACEHOLDER, String.valueOf(TargetSchema.current(connection)));
        String script = substitute(sql, values);
        return hasDirective(script, "no-split") ? List.of(script) : split(script, backslashEscapes);
    }

    /** Whether the script has the directive {@code -- galmeren:<name>} on a line of its own. */
    public static boolean hasDirective(String sql, String name) {
        return directive(sql, name) != null;
    }

    /** What follows the directive on its line, trimmed, or null when the script lacks it. */
    static String directive(String sql, String name) {
        if (sql == null) {
            return null;
        }
        Matcher line = Pattern.compile("(?m)^\\s*--\\s*galmeren:" + Pattern.quote(name) + "(?![\\w-])(.*)$")
                .matcher(sql);
        return line.find() ? line.group(1).trim() : null;
    }

    /** Whether one of the statements begins, ends or marks a transaction itself. */
    public static boolean hasTransactionControl(List<String> statements) {
        return statements.stream().anyMatch(s -> TRANSACTION_CONTROL.matcher(withoutComments(s).strip()).matches());
    }

    /** The script with each {@code ${name}} that has a value replaced by it; others stay as written. */
    public static String substitute(String sql, Map<String, String> placeholders) {
        return PLACEHOLDER.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(
                placeholders.getOrDefault(m.group(1), m.group())));
    }

    /**
     * The statements of the script, split at semicolons outside quotes, comments and dollar
     * quotes, without the semicolons; statements that are only comments are left out.
     *
     * @param backslashEscapes whether a backslash escapes the next character inside a quote
     * @throws IllegalArgumentException naming the quote or comment that is never closed
     */
    public static List<String> split(String sql, boolean backslashEscapes) {
        List<String> statements = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = closing(sql, i, c, backslashEscapes && c != '"' && c != '`');
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("the comment at line " + line(sql, i) + " is never closed");
                }
                i = end + 2;
            } else if (c == '$' && dollarTag(sql, i) != null) {
                String tag = dollarTag(sql, i);
                int end = sql.indexOf(tag, i + tag.length());
                if (end < 0) {
                    throw new IllegalArgumentException("the " + tag + " quote at line " + line(sql, i) + " is never closed");
                }
                i = end + tag.length();
            } else if (c == ';') {
                add(statements, sql.substring(start, i));
                start = ++i;
            } else {
                i++;
            }
        }
        add(statements, sql.substring(start));
        return statements;
    }

    private static int closing(String sql, int open, char quote, boolean backslashEscapes) {
        for (int i = open + 1; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (backslashEscapes && c == '\\') {
                i++;
            } else if (c == quote) {
                // A doubled quote stands for the quote itself.
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        throw new IllegalArgumentException("the " + quote + " quote at line " + line(sql, open) + " is never closed");
    }

    private static String dollarTag(String sql, int at) {
        // A $ inside a name, such as a$b, or a parameter such as $1 opens no quote.
        if (at > 0 && (Character.isLetterOrDigit(sql.charAt(at - 1)) || sql.charAt(at - 1) == '_')) {
            return null;
        }
        Matcher tag = DOLLAR_TAG.matcher(sql).region(at, sql.length());
        return tag.lookingAt() ? tag.group() : null;
    }

    private static int line(String sql, int at) {
        return (int) sql.substring(0, at).chars().filter(c -> c == '\n').count() + 1;
    }

    private static void add(List<String> statements, String statement) {
        if (!withoutComments(statement).isBlank()) {
            statements.add(statement.strip());
        }
    }

    private static String withoutComments(String statement) {
        return statement.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\n]*", " ");
    }
}
