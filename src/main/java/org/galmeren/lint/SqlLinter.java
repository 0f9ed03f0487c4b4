/*
 * lint splits a script into statements. For each statement it blanks comments and literal contents
 * to get its code, and works out its number, its first line and the codes silenced before it. It
 * then hands the code to check. check runs the cross-cutting rules first, then dispatches on the
 * statement's kind to one handler; ALTER TABLE is cut into actions that are checked one by one.
 * The per-statement fields number, line, text and ignored are read by add, so they must be set
 * before any rule fires. created grows as CREATE TABLE statements are seen, so only earlier
 * statements exempt a table.
 */
package org.galmeren.lint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.runner.SqlScript;

/**
 * Checks a migration script for statements that lock tables for long, lose data, break the
 * instances still running or fail where Galmeren runs them. The rules work on the statements
 * {@link SqlScript#split} gives, with regular expressions on each statement's code, that is its
 * text with comments and the insides of literals blanked out. Rules about locks follow the
 * dialect's capabilities. A comment line {@code -- galmeren:lint-ignore MX001} before a statement
 * silences that code for it. Index builds, ALTER TABLE, DROP TABLE and RENAME on a table the
 * same script created before are not checked: the table is new and empty.
 */
public final class SqlLinter {

    /** How bad a finding is: an error fails {@code galmeren lint}. */
    public enum Severity {
        ERROR, WARNING, INFO
    }

    /**
     * One finding.
     *
     * @param file the file as shown
     * @param statement the statement's number in the file, from 1
     * @param line the line its code starts on
     * @param sql the statement, without the comments before it
     * @param safeSql a rewrite that avoids the problem, or null
     */
    public record Finding(String file, String code, Severity severity, int statement, int line, String sql,
            String message, String fix, String safeSql) {
    }

    /**
     * Every statement pattern ignores case and lets . cross line breaks, since statements span
     * lines.
     */
    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    /** One part of a name: quoted, a placeholder, or plain. */
    private static final String PART = "(?:\"(?:[^\"]|\"\")*\"|`[^`]*`|\\[[^\\]]*]|\\$\\{[^}]*}|[\\w$]+)";

    /** A name with its qualifiers. */
    private static final String NAME = PART + "(?:\\s*\\.\\s*" + PART + ")*";

    /**
     * The lookahead stops a longer word such as lint-ignores from counting. The rest of the line
     * is then searched for codes.
     */
    private static final Pattern IGNORE = Pattern.compile("(?m)^\\s*--\\s*galmeren:lint-ignore(?![\\w-])(.*)$");
    private static final Pattern CODE = Pattern.compile("MX\\d{3}");
    /**
     * Takes the line number from the parse error's message, when it has one.
     */
    private static final Pattern FAILED_LINE = Pattern.compile("at line (\\d+)");

    private static final String TABLE_KIND = "(?:(?:GLOBAL|LOCAL|TEMP|TEMPORARY|UNLOGGED|CACHED|MEMORY|TEXT)\\s+)*";
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^CREATE\\s+" + TABLE_KIND + "TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(" + NAME + ")", F);
    /**
     * Group 1 is the CREATE [UNIQUE] INDEX words, after which CONCURRENTLY is inserted. Group 2 is
     * set when CONCURRENTLY is already written. Group 3 is the table.
     */
    private static final Pattern CREATE_INDEX = Pattern.compile(
            "^(CREATE\\s+(?:UNIQUE\\s+)?INDEX)\\b(\\s+CONCURRENTLY\\b)?.*?\\bON\\s+(?:ONLY\\s+)?(" + NAME + ")", F);
    /**
     * Matches these statements only when CONCURRENTLY is absent, so the concurrent form of the
     * same statement isn't reported.
     */
    private static final Pattern CONCURRENT_FORM = Pattern.compile("^(?:DROP\\s+INDEX|REINDEX\\s+(?:\\([^)]*\\)\\s*)?"
            + "(?:INDEX|TABLE)|REFRESH\\s+MATERIALIZED\\s+VIEW)\\b(?!\\s+CONCURRENTLY\\b)", F);
    /**
     * Statements this matches are reported as unable to run inside a transaction (MX012).
     */
    private static final Pattern NO_TRANSACTION = Pattern.compile("^(?:(?:CREATE|DROP)\\s+(?:UNIQUE\\s+)?INDEX\\s+"
            + "CONCURRENTLY|REINDEX\\b.*\\bCONCURRENTLY|VACUUM|(?:CREATE|DROP)\\s+(?:DATABASE|TABLESPACE)"
            + "|ALTER\\s+SYSTEM)\\b", F);
    private static final Pattern REWRITE = Pattern.compile(
            "^(?:VACUUM\\s+(?:FULL\\b|\\([^)]*\\bFULL\\b)|CLUSTER\\b)", F);
    /**
     * Takes START TRANSACTION as two words and anything else by its first word, to name the
     * statement in MX018.
     */
    private static final Pattern CONTROL = Pattern.compile("^(?:START\\s+TRANSACTION|\\w+)", F);
    private static final Pattern ROUTINE = Pattern.compile("^CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:DEFINER\\s*=\\s*\\S+\\s+)?(?:PROCEDURE|FUNCTION|TRIGGER|EVENT)\\b.*\\bBEGIN\\b", F);
    /**
     * BEGIN or CASE opens a block unless it follows END, so END CASE counts once as a close. The
     * lookbehind has a bounded length because Java lookbehinds must have one.
     */
    private static final Pattern OPENER = Pattern.compile("(?<!\\bEND\\s{1,20})\\b(?:BEGIN|CASE)\\b", F);
    /**
     * END IF, END LOOP and the like close constructs whose openers aren't counted, so they don't
     * count as closers either.
     */
    private static final Pattern CLOSER = Pattern.compile(
            "\\bEND\\b(?!\\s+(?:IF|LOOP|WHILE|REPEAT|FOR)\\b)", F);
    private static final Pattern ALTER_TABLE = Pattern.compile(
            "^ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(?:ONLY\\s+)?(" + NAME + ")\\s*", F);
    private static final Pattern DROP_TABLE = Pattern.compile(
            "^DROP\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(" + NAME + "(?:\\s*,\\s*" + NAME + ")*)", F);
    private static final Pattern RENAME = Pattern.compile("^RENAME\\s+(TABLE|COLUMN)\\s+(" + NAME + ")", F);
    private static final Pattern CHANGE_ROWS = Pattern.compile(
            "^(UPDATE|DELETE\\s+FROM)\\s+(?:ONLY\\s+)?(" + NAME + ")", F);
    private static final Pattern TRUNCATE = Pattern.compile(
            "^TRUNCATE\\s+(?:TABLE\\s+)?(?:ONLY\\s+)?(" + NAME + ")", F);
    /**
     * Group 1 is the first table the statement names; the schema rule checks it for a qualifier.
     */
    private static final Pattern NAMES_TABLE = Pattern.compile("^(?:CREATE\\s+" + TABLE_KIND
            + "TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?|ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(?:ONLY\\s+)?"
            + "|DROP\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?|INSERT\\s+INTO\\s+|UPDATE\\s+(?:ONLY\\s+)?"
            + "|DELETE\\s+FROM\\s+(?:ONLY\\s+)?|TRUNCATE\\s+(?:TABLE\\s+)?(?:ONLY\\s+)?"
            + "|CREATE\\s+(?:UNIQUE\\s+)?INDEX\\b.*?\\bON\\s+(?:ONLY\\s+)?)(" + NAME + ")", F);

    // The actions of ALTER TABLE, each matched on its own.
    private static final Pattern ADD_COLUMN = Pattern.compile("^ADD\\s+(?:COLUMN\\s+)?(?:IF\\s+NOT\\s+EXISTS\\s+)?"
            + "(?!(?:CONSTRAINT|PRIMARY|UNIQUE|FOREIGN|CHECK|INDEX|KEY|FULLTEXT|SPATIAL|PARTITION|EXCLUDE)\\b)"
            + "(" + PART + ")\\s+(.*)$", F);
    /**
     * Any of these words means the database gives existing rows a value, so MX002 isn't reported.
     */
    private static final Pattern FILLED = Pattern.compile(
            "\\b(?:DEFAULT|AUTO_INCREMENT|IDENTITY|GENERATED|SERIAL|BIGSERIAL|SMALLSERIAL)\\b", F);
    /**
     * Serial and identity columns, and defaults computed by these functions, give each existing
     * row its own value (MX011).
     */
    private static final Pattern VOLATILE = Pattern.compile("^(?:SMALL|BIG)?SERIAL\\b|\\bAS\\s+IDENTITY\\b"
            + "|\\bDEFAULT\\b.*\\b(?:random|gen_random_uuid|uuid_generate_v[14]|clock_timestamp|timeofday|nextval)"
            + "\\s*\\(", F);
    /**
     * Group 1 is the optional constraint name, group 2 the kind, and group 3 a parenthesised
     * column list without nested parentheses.
     */
    private static final Pattern ADD_CONSTRAINT = Pattern.compile("^ADD\\s+(?:CONSTRAINT\\s+(" + PART + ")\\s+)?"
            + "(FOREIGN\\s+KEY|CHECK|UNIQUE|PRIMARY\\s+KEY)\\b\\s*(\\([^()]*\\))?", F);
    /**
     * Group 1 records whether the word COLUMN was written; the type-change rule needs it for
     * dialects that change types with ALTER COLUMN.
     */
    private static final Pattern ALTER_COLUMN = Pattern.compile("^ALTER\\s+(COLUMN\\s+)?(" + PART + ")\\s+(.*)$", F);
    private static final Pattern DROP_COLUMN = Pattern.compile("^DROP\\s+(?:COLUMN\\s+)?(?:IF\\s+EXISTS\\s+)?"
            + "(?!(?:CONSTRAINT|INDEX|KEY|PRIMARY|FOREIGN|CHECK|UNIQUE|PARTITION|DEFAULT|PERIOD|SYSTEM)\\b)"
            + "(" + PART + ")", F);
    /**
     * Group 1 is null for RENAME TO or AS, which renames the table; for a column rename it holds
     * the column.
     */
    private static final Pattern RENAME_ACTION = Pattern.compile("^RENAME\\s+(?:(?:TO|AS)\\b|(?:COLUMN\\s+)?(?!(?:"
            + "CONSTRAINT|INDEX|KEY)\\b)(" + PART + ")\\s+TO\\b)", F);
    /**
     * CHANGE old new ...: a rename only when the two names differ.
     */
    private static final Pattern CHANGE_COLUMN = Pattern.compile(
            "^CHANGE\\s+(?:COLUMN\\s+)?(" + PART + ")\\s+(" + PART + ")\\s", F);
    private static final Pattern LOGGED = Pattern.compile("^SET\\s+(?:UN)?LOGGED\\b", F);

    private final String file;
    private final Dialect dialect;
    /**
     * Whether the project names its schemas; MX017 runs only when it does.
     */
    private final boolean schemasConfigured;
    /**
     * False when the script carries the no-transaction directive; MX012 and MX018 run only when it
     * is true.
     */
    private final boolean inTransaction;
    private final List<Finding> findings = new ArrayList<>();
    /** The tables the script created so far. */
    private final Set<String> created = new HashSet<>();

    // The statement being checked.
    private int number;
    /**
     * Per-statement state that add copies into each finding; lint sets it before every check.
     */
    private int line;
    private String text;
    private Set<String> ignored;

    private SqlLinter(String file, Dialect dialect, boolean schemasConfigured, boolean inTransaction) {
        this.file = file;
        this.dialect = dialect;
        this.schemasConfigured = schemasConfigured;
        this.inTransaction = inTransaction;
    }

    /**
     * The findings in one migration script, in statement order.
     *
     * @param displayedFile the file as findings name it
     * @param dialectId the dialect whose capabilities decide the rules that depend on the database
     * @param schemasConfigured whether the project names the schemas it migrates
     */
    public static List<Finding> lint(String displayedFile, String sql, String dialectId, boolean schemasConfigured) {
        // An unknown dialect id is the caller's error, thrown rather than reported as a finding.
        Dialect dialect = Dialects.forId(dialectId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown dialect '" + dialectId + "'"));
        // The directive is read from the whole script, so it applies to every statement in it.
        SqlLinter linter = new SqlLinter(displayedFile, dialect, schemasConfigured,
                !SqlScript.hasDirective(sql, "no-transaction"));
        boolean noSplit = SqlScript.hasDirective(sql, "no-split");
        List<String> statements;
        try {
            // A script marked no-split runs as one statement, so it is checked as one.
            statements = noSplit ? List.of(sql.strip()) : SqlScript.split(sql, dialect.backslashEscapes());
        } catch (IllegalArgumentException e) {
            // A split failure gives a single MX000 finding and nothing else.
            linter.unparsable(sql, e);
            return linter.findings;
        }
        // from is where the next search starts, so each statement is found after the previous one
        // even when the same text repeats.
        int from = 0;
        int routine = 0;
        for (String statement : statements) {
            // If the statement text isn't found as written, indexOf gives -1 and at falls back to
            // from.
            int at = Math.max(sql.indexOf(statement, from), from);
            from = at + statement.length();
            String code = code(statement, dialect.backslashEscapes());
            // lead counts leading whitespace after blanking, so the comments before a statement
            // are left out of both its text and its line.
            int lead = code.length() - code.stripLeading().length();
            linter.number++;
            // For a statement after a two-line comment, at + lead is the start of its first line
            // of code, so line names that line.
            linter.line = lineOf(sql, at + lead);
            linter.text = statement.substring(lead);
            // Only the comments before the statement are searched for ignore directives.
            linter.ignored = ignored(statement.substring(0, lead));
            if (routine > 0) {
                // The rest of a routine's body that the split cut off: not statements of their own.
                routine += depth(code);
                continue;
            }
            // A routine is recognised when the split left its first piece with more openers than
            // closers. CREATE PROCEDURE ... BEGIN SELECT 1 has depth 1, and the pieces after it
            // are skipped until their depths bring the count back to zero.
            if (!noSplit && ROUTINE.matcher(code.substring(lead)).find() && depth(code) > 0) {
                routine = depth(code);
                linter.add("MX016", Severity.ERROR, "The routine's body holds semicolons, and the migration is"
                        + " split at each one: the routine ends at its first one and the rest of its body runs"
                        + " as statements of their own.", "Put the routine in a migration of its own marked"
                        + " -- galmeren:no-split, which runs the script as one statement.", null);
                continue;
            }
            // Rules get the code from its first character, so their ^ anchors fall on the
            // statement's first word.
            linter.check(code.substring(lead));
        }
        return linter.findings;
    }

    /** MX000: the script can't be split into statements. */
    private void unparsable(String sql, IllegalArgumentException e) {
        Matcher failed = FAILED_LINE.matcher(String.valueOf(e.getMessage()));
        line = failed.find() ? Integer.parseInt(failed.group(1)) : 1;
        int start = 0;
        // After the loop, start is the offset of the failing line's first character.
        for (int i = 1; i < line; i++) {
            start = sql.indexOf('\n', start) + 1;
        }
        try {
            // A word added to the text before the failing line falls into the statement that line
            // is in, so the statements counted number it.
            number = SqlScript.split(sql.substring(0, start) + "x", dialect.backslashEscapes()).size();
        } catch (IllegalArgumentException again) {
            number = 1;
        }
        // The finding's text is the failing line alone, since there is no statement to show.
        text = sql.substring(start).split("\n", 2)[0].strip();
        // No ignore directive can silence MX000.
        ignored = Set.of();
        add("MX000", Severity.ERROR, "The migration could not be parsed: " + e.getMessage() + ".",
                "Close the quote or comment; until then the migration fails before any statement runs.", null);
    }

    private void check(String code) {
        Matcher match;
        // Assigning match inside the condition keeps the matcher for the message; the rules below
        // reuse match the same way.
        if (inTransaction && SqlScript.hasTransactionControl(List.of(code))
                && (match = CONTROL.matcher(code)).find()) {
            add("MX018", Severity.WARNING, words(match.group()) + " controls the transaction Galmeren runs the"
                    + " migration in, so part of the migration commits or rolls back apart from the rest and its"
                    + " history row.", "Leave the transaction to Galmeren, or mark the migration"
                    + " -- galmeren:no-transaction to manage transactions yourself.", null);
        }
        // Checked only for dialects whose capabilities report transactional DDL.
        if (inTransaction && dialect.transactionalDdl() && (match = NO_TRANSACTION.matcher(code)).find()) {
            add("MX012", Severity.ERROR, words(match.group()) + " can't run inside a transaction, and Galmeren"
                    + " runs each migration in one.", "Put the statement in a migration of its own marked"
                    + " -- galmeren:no-transaction.", null);
        }
        // Applies only where the database has schemas but can't switch them. A name containing a
        // dot already carries its schema.
        if (schemasConfigured && dialect.hasSchemas() && !dialect.switchesSchemas()
                && (match = NAMES_TABLE.matcher(code)).find() && !match.group(1).contains(".")) {
            // The rewrite inserts the placeholder into the written text at the match offset, which
            // works because code keeps the statement's offsets. INSERT INTO orders gives INSERT
            // INTO ${galmeren.schema}.orders.
            add("MX017", Severity.WARNING, "Table " + match.group(1) + " is named without its schema. The"
                    + " database can't switch schemas, so it is taken from the login's default schema rather"
                    + " than the schema being migrated.", "Name it ${galmeren.schema}." + match.group(1)
                    + ": Galmeren fills in the schema it migrates.",
                    text.substring(0, match.start(1)) + "${galmeren.schema}." + text.substring(match.start(1)));
        }
        // Only the first kind that matches is checked. CREATE TABLE just records its table, so
        // later statements on that table are exempt.
        if ((match = CREATE_TABLE.matcher(code)).find()) {
            created.add(key(match.group(1)));
        } else if ((match = CREATE_INDEX.matcher(code)).find()) {
            createIndex(code, match);
        } else if ((match = ALTER_TABLE.matcher(code)).find()) {
            alterTable(code, match);
        } else if ((match = DROP_TABLE.matcher(code)).find()) {
            if (!isNew(match.group(1))) {
                add("MX007", Severity.WARNING, "Dropping " + match.group(1) + " deletes its data, and instances"
                        + " still running that use it fail.", "Drop it once no deployed version uses it, and back"
                        + " the data up first if it may be needed again.", null);
            }
        } else if ((match = RENAME.matcher(code)).find()) {
            boolean table = match.group(1).equalsIgnoreCase("TABLE");
            // For RENAME COLUMN, the table is the name without its last dotted part: orders.note
            // is checked against orders.
            if (!isNew(table ? match.group(2) : match.group(2).replaceFirst("\\s*\\.[^.]*$", ""))) {
                renamed((table ? "table " : "column ") + match.group(2));
            }
        } else if ((match = CHANGE_ROWS.matcher(code)).find()) {
            // WHERE is looked for only outside parentheses. UPDATE t SET a = (SELECT b FROM u
            // WHERE ...) is still reported.
            if (!Pattern.compile("\\bWHERE\\b", F).matcher(outer(code)).find()) {
                // The first word names the statement, so DELETE FROM gives DELETE.
                add("MX009", Severity.WARNING, words(match.group(1)).split(" ")[0] + " without WHERE changes"
                        + " every row of " + match.group(2) + ".", "Add a WHERE clause. If every row is meant,"
                        + " silence this with -- galmeren:lint-ignore MX009.", null);
            }
        } else if ((match = TRUNCATE.matcher(code)).find()) {
            add("MX010", Severity.WARNING, "TRUNCATE deletes every row of " + match.group(1) + ".",
                    "Make sure the data isn't needed, or copy it elsewhere first. If it is meant, silence this"
                            + " with -- galmeren:lint-ignore MX010.", null);
        } else if (dialect.lintsLockingDdl() && (match = CONCURRENT_FORM.matcher(code)).find()) {
            // words is both the statement named in the message and the text the fix puts
            // CONCURRENTLY after.
            String words = words(match.group());
            add("MX020", Severity.WARNING, words + " locks out other sessions while it runs; it has a"
                    + " CONCURRENTLY form that doesn't block them.", "Use " + words + " CONCURRENTLY"
                    + (words.startsWith("REFRESH") ? " (the view needs a unique index)."
                            : ", in a migration marked -- galmeren:no-transaction."),
                    online(text.substring(0, match.end()) + " CONCURRENTLY" + text.substring(match.end())));
        } else if (dialect.lintsLockingDdl() && REWRITE.matcher(code).find()) {
            // Any statement REWRITE matches that doesn't start with CLUSTER is VACUUM FULL in one
            // of its forms.
            rewrites(words(code).startsWith("CLUSTER") ? "CLUSTER" : "VACUUM FULL", "the table");
        }
    }

    /** MX001 and MX015: an index build that blocks writes. */
    private void createIndex(String code, Matcher match) {
        String table = match.group(3);
        // Tables created earlier in the script, and dialects that build indexes without blocking,
        // are exempt from both rules.
        if (isNew(table) || dialect.buildsIndexesWithoutBlocking()) {
            return;
        }
        // MX001 applies only when CONCURRENTLY is absent. MX015 is the fallback for dialects with
        // an online option the statement doesn't use.
        if (dialect.lintsLockingDdl() && match.group(2) == null) {
            // end is the offset just after CREATE [UNIQUE] INDEX, so the rewrite reads CREATE
            // INDEX CONCURRENTLY idx ON ....
            int end = match.end(1);
            add("MX001", Severity.WARNING, "CREATE INDEX holds a lock on " + table + " that blocks inserts,"
                    + " updates and deletes until the index is built.", "Build the index CONCURRENTLY, in a"
                    + " migration marked -- galmeren:no-transaction: CONCURRENTLY can't run in a transaction.",
                    online(text.substring(0, end) + " CONCURRENTLY" + text.substring(end)));
        } else if (dialect.hasOnlineIndexOption() && !Pattern.compile("\\bONLINE\\b", F).matcher(code).find()) {
            add("MX015", Severity.WARNING, "Building the index locks " + table + " for as long as the build"
                    + " takes, unless it is built online.", "Add the database's online option to the index"
                    + " build.", null);
        }
    }

    private void alterTable(String code, Matcher match) {
        String table = match.group(1);
        if (isNew(table)) {
            return;
        }
        // head is rebuilt around the table name as written, for rewrites that repeat ALTER TABLE.
        String head = "ALTER TABLE " + text.substring(match.start(1), match.end(1)) + " ";
        // The actions, split at the commas outside parentheses.
        int depth = 0;
        int start = match.end();
        // The loop runs one past the end and treats that position as a comma, so the last action
        // is handled like the others. ADD COLUMN a numeric(10, 2), DROP COLUMN b gives two
        // actions, because the comma in numeric(10, 2) is at depth 1.
        for (int i = start; i <= code.length(); i++) {
            char c = i < code.length() ? code.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String piece = code.substring(start, i);
                // lead skips the whitespace after the comma, so the action's offset lines up with
                // text for its written form.
                int lead = start + piece.length() - piece.stripLeading().length();
                String action = code.substring(lead, i).strip();
                // The action is passed twice: blanked, for matching, and as written, for rewrites
                // that must keep literals.
                action(table, head, action, text.substring(lead, lead + action.length()));
                start = i + 1;
            }
        }
    }

    /** The rules on one action of ALTER TABLE, as code and as written. */
    private void action(String table, String head, String code, String written) {
        Matcher match;
        boolean locks = dialect.lintsLockingDdl();
        // Each action takes at most one branch, tried in this order.
        if ((match = ADD_COLUMN.matcher(code)).find()) {
            String definition = match.group(2);
            // ADD COLUMN n int NOT NULL is reported, while ADD COLUMN n int NOT NULL DEFAULT 0 is
            // not, since the default fills the existing rows.
            if (Pattern.compile("\\bNOT\\s+NULL\\b", F).matcher(definition).find()
                    && !FILLED.matcher(definition).find()) {
                add("MX002", Severity.ERROR, "Column " + match.group(1) + " is added NOT NULL without a default,"
                        + " but the rows already in " + table + " have no value for it: the statement fails once"
                        + " the table has rows, or the database fills in a value of its own.", "Give the column"
                        + " a DEFAULT, or add it nullable, fill it in, and then make it NOT NULL.", null);
            }
            // Checked apart from MX002, because a per-row value writes every row even when a
            // default is given.
            if (locks && VOLATILE.matcher(definition).find()) {
                add("MX011", Severity.WARNING, "The value of " + match.group(1) + " differs per row, so adding"
                        + " it writes every row of " + table + ", rewriting the table under an exclusive lock.",
                        "Add the column without the default, set the default with ALTER COLUMN ... SET DEFAULT,"
                                + " and fill in the existing rows in batches.", null);
            }
        } else if (locks && (match = ADD_CONSTRAINT.matcher(code)).find()) {
            // The constraint rules all concern locking, so they run only for dialects that lint
            // locking DDL.
            constraint(table, head, code, written, match);
        } else if ((match = ALTER_COLUMN.matcher(code)).find()) {
            String column = match.group(2);
            String change = match.group(3);
            if (locks && Pattern.compile("^SET\\s+NOT\\s+NULL\\b", F).matcher(change).find()) {
                // The check's name is built from the table and column keys: orders and note give
                // orders_note_not_null.
                String check = key(table) + "_" + key(column) + "_not_null";
                // The rewrite repeats head for four statements: add the check NOT VALID, validate
                // it, run the original SET NOT NULL as written, and drop the check.
                add("MX004", Severity.WARNING, "SET NOT NULL on " + column + " scans every row of " + table
                        + " under an exclusive lock that blocks reads and writes.", "Add CHECK (" + column
                        + " IS NOT NULL) NOT VALID, VALIDATE it, then SET NOT NULL, which the valid check spares"
                        + " the scan, and drop the check.", online(head + "ADD CONSTRAINT " + check + " CHECK ("
                        + column + " IS NOT NULL) NOT VALID;\n" + head + "VALIDATE CONSTRAINT " + check + ";\n"
                        + head + written + ";\n" + head + "DROP CONSTRAINT " + check));
            } else if (Pattern.compile("^(?:SET\\s+DATA\\s+)?TYPE\\b", F).matcher(change).find()
                    || dialect.changesTypesWithAlterColumn() && match.group(1) != null && !Pattern.compile(
                            "^(?:SET|DROP|ADD|RESTART|RESET|OPTIONS)\\b", F).matcher(change).find()) {
                // Reported for an explicit TYPE or SET DATA TYPE. In dialects that change types
                // with ALTER COLUMN, it is also reported for ALTER COLUMN followed by anything but
                // SET, DROP, ADD, RESTART, RESET or OPTIONS.
                add("MX003", Severity.WARNING, "Changing the type of " + column + " rewrites or checks every row"
                        + " of " + table + " under a lock, and instances still running expect the old type.",
                        dialect.changesTypesThroughNewColumn()
                                ? "This database changes a type through a new column: add a column of the new"
                                        + " type, copy the data into it, drop the old column and rename the new one."
                                : "Add a column of the new type, fill it in, move the application to it, then"
                                        + " drop the old column.", null);
            }
        } else if ((match = DROP_COLUMN.matcher(code)).find()) {
            // The pattern's lookahead stops DROP CONSTRAINT, DROP DEFAULT and the like from being
            // read as dropping a column.
            add("MX007", Severity.WARNING, "Dropping column " + match.group(1) + " of " + table + " deletes its"
                    + " data, and instances still running that use it fail.", "Drop it once no deployed version"
                    + " uses it, and back the data up first if it may be needed again.", null);
        } else if ((match = RENAME_ACTION.matcher(code)).find()) {
            // A null group 1 means RENAME TO or AS, which renames the table itself.
            renamed(match.group(1) == null ? "table " + table : "column " + match.group(1) + " of " + table);
        } else if ((match = CHANGE_COLUMN.matcher(code)).find() && !key(match.group(1)).equals(key(match.group(2)))) {
            // The names are compared as keys, so CHANGE that keeps the same name only redefines
            // the column and isn't a rename.
            renamed("column " + match.group(1) + " of " + table);
        } else if (locks && (match = LOGGED.matcher(code)).find()) {
            rewrites(words(match.group()), table);
        }
    }

    /** MX005, MX006, MX013 and MX014: constraints that check or index every row under a lock. */
    private void constraint(String table, String head, String code, String written, Matcher match) {
        String name = match.group(1);
        // kind is upper-cased with single spaces, so it can be compared and reused in the rewrite.
        String kind = match.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (kind.equals("FOREIGN KEY") || kind.equals("CHECK")) {
            // A NOT VALID constraint skips checking the existing rows, so nothing is reported.
            if (Pattern.compile("\\bNOT\\s+VALID\\b", F).matcher(code).find()) {
                return;
            }
            boolean key = kind.equals("FOREIGN KEY");
            // Without a constraint name there is no rewrite, since VALIDATE CONSTRAINT has to name
            // the constraint.
            add(key ? "MX005" : "MX014", Severity.WARNING, key
                    ? "Adding the foreign key checks every row of " + table + " while blocking writes to it and"
                            + " to the table it references."
                    : "Adding the check scans every row of " + table + " under an exclusive lock that blocks"
                            + " reads and writes.",
                    "Add it NOT VALID, which checks new rows only, then VALIDATE CONSTRAINT in a statement of its"
                            + " own, which checks the old rows without blocking writes"
                            + (name == null ? "; name the constraint to validate it." : "."),
                    name == null ? null : online(head + written + " NOT VALID;\n" + head + "VALIDATE CONSTRAINT "
                            + name));
        } else if (!Pattern.compile("\\bUSING\\s+INDEX\\b", F).matcher(code).find()) {
            // Reached only for UNIQUE and PRIMARY KEY without USING INDEX; with USING INDEX the
            // index already exists.
            boolean unique = kind.equals("UNIQUE");
            // The rewrite needs both the name and the column list. The name is reused for the new
            // index, and the list is taken from the written text at the group's offsets.
            add(unique ? "MX006" : "MX013", Severity.WARNING, "Adding the " + (unique ? "unique constraint"
                    : "primary key") + " builds its index on " + table + " while blocking writes.", "Build a"
                    + " unique index CONCURRENTLY first, in a migration marked -- galmeren:no-transaction, then"
                    + " add the constraint USING INDEX" + (unique ? "." : "; its columns must be NOT NULL already."),
                    name == null || match.group(3) == null ? null : online("CREATE UNIQUE INDEX CONCURRENTLY " + name
                            + " ON " + table + " " + written.substring(match.start(3), match.end(3)) + ";\n" + head
                            + "ADD CONSTRAINT " + name + " " + kind + " USING INDEX " + name));
        }
    }

    private void renamed(String what) {
        add("MX008", Severity.WARNING, "Renaming " + what + " breaks the instances still running, which use the"
                + " old name.", "Rename in steps: add the new name beside the old one (a column kept in sync, or"
                + " a view), deploy the code that uses it, then drop the old name.", null);
    }

    private void rewrites(String what, String table) {
        add("MX021", Severity.WARNING, what + " rewrites " + table + " under an exclusive lock: it can't be read"
                + " or written until the rewrite ends.", "Run it when the table may be unavailable for as long as"
                + " a full rewrite takes, or copy the data into a new table and switch to it.", null);
    }

    /** The rewrite where the dialect has lock-reduced forms, else null. */
    private String online(String sql) {
        return dialect.rendersOnline() ? sql : null;
    }

    private boolean isNew(String table) {
        // Compared as keys, so orders, public.orders and ORDERS all name the same created table.
        return created.contains(key(table));
    }

    private void add(String code, Severity severity, String message, String fix, String safeSql) {
        // Every finding passes through here, so a silenced code is dropped for the current
        // statement only.
        if (!ignored.contains(code)) {
            findings.add(new Finding(file, code, severity, number, line, text, message, fix, safeSql));
        }
    }

    /** The codes that the comments before a statement silence. */
    private static Set<String> ignored(String comments) {
        Set<String> codes = new HashSet<>();
        Matcher directive = IGNORE.matcher(comments);
        while (directive.find()) {
            // Codes are upper-cased first, so mx001 silences MX001; one directive may list several
            // codes.
            CODE.matcher(directive.group(1).toUpperCase(Locale.ROOT)).results().forEach(m -> codes.add(m.group()));
        }
        return codes;
    }

    /** How many more blocks the code opens than it closes. */
    private static int depth(String code) {
        // Counts over the whole piece, so a piece whose BEGIN and END balance gives 0.
        return (int) (OPENER.matcher(code).results().count() - CLOSER.matcher(code).results().count());
    }

    /** Matched words as messages name them: upper case, single spaces. */
    private static String words(String matched) {
        return matched.strip().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /** The code outside parentheses. */
    private static String outer(String code) {
        String flat = code;
        // Repeats until nothing changes, removing the innermost parentheses each round: a (b (c))
        // d becomes a (b  ) d and then a   d.
        for (String before = null; !flat.equals(before); ) {
            before = flat;
            flat = flat.replaceAll("\\([^()]*\\)", " ");
        }
        return flat;
    }

    /** A table's key: its last name part, unquoted, in lower case unless it was quoted. */
    private static String key(String name) {
        // Drops every qualifier up to the last dot. public."Orders" gives Orders, kept in its case
        // because it was quoted, while Public.Orders gives orders.
        String last = name.strip().replaceFirst("^.*\\.\\s*(?=[^.]*$)", "");
        return last.matches("[\"`\\[].*") ? last.substring(1, last.length() - 1) : last.toLowerCase(Locale.ROOT);
    }

    private static int lineOf(String sql, int at) {
        // Counts the line breaks before at. at is clamped, so an offset past the end counts the
        // whole script.
        return (int) sql.substring(0, Math.min(at, sql.length())).chars().filter(c -> c == '\n').count() + 1;
    }

    /**
     * The statement with its comments and the insides of its string literals and dollar quotes
     * blanked out, at the same length, so that offsets in it are offsets in the statement.
     */
    private static String code(String statement, boolean backslashEscapes) {
        char[] code = statement.toCharArray();
        int i = 0;
        while (i < code.length) {
            char c = code[i];
            int end;
            // Single-quoted literal: the quotes stay and their inside is blanked.
            if (c == '\'') {
                end = i + 1;
                // A backslash escape and a doubled quote are both skipped whole.
                while (end < code.length && (code[end] != '\'' || end + 1 < code.length && code[end + 1] == '\'')) {
                    // With backslash escapes, a backslash and the character after it are stepped
                    // over together, so \' doesn't end the literal.
                    end += backslashEscapes && code[end] == '\\' || code[end] == '\'' ? 2 : 1;
                }
                blank(code, i + 1, end);
                i = end + 1;
            } else if (c == '"' || c == '`') {
                // Quoted identifiers are skipped but not blanked, because the rules read table
                // names. An unclosed one ends the scan.
                end = statement.indexOf(c, i + 1);
                i = end < 0 ? code.length : end + 1;
            } else if (statement.startsWith("--", i)) {
                end = statement.indexOf('\n', i);
                end = end < 0 ? code.length : end;
                // Comments are blanked whole; the line break that ends a line comment stays.
                blank(code, i, end);
                i = end;
            } else if (statement.startsWith("/*", i)) {
                end = statement.indexOf("*/", i + 2);
                end = end < 0 ? code.length : end + 2;
                blank(code, i, end);
                i = end;
            } else if (c == '$' && dollarTag(statement, i) != null) {
                // Only the text between matching tags is blanked and the tags stay: $fn$ body $fn$
                // keeps both $fn$ and blanks body.
                String tag = dollarTag(statement, i);
                end = statement.indexOf(tag, i + tag.length());
                end = end < 0 ? code.length : end;
                blank(code, i + tag.length(), end);
                i = end + tag.length();
            } else {
                i++;
            }
        }
        return new String(code);
    }

    private static final Pattern DOLLAR_TAG = Pattern.compile("\\$(?:[A-Za-z_][A-Za-z0-9_]*)?\\$");

    /** A dollar quote's tag at {@code at}, as {@link SqlScript#split} reads it, or null. */
    private static String dollarTag(String sql, int at) {
        // A $ right after a letter, digit or underscore is part of a name, not the start of a
        // quote.
        if (at > 0 && (Character.isLetterOrDigit(sql.charAt(at - 1)) || sql.charAt(at - 1) == '_')) {
            return null;
        }
        Matcher tag = DOLLAR_TAG.matcher(sql).region(at, sql.length());
        return tag.lookingAt() ? tag.group() : null;
    }

    private static void blank(char[] code, int from, int to) {
        for (int i = from; i < Math.min(to, code.length); i++) {
            // Line breaks are kept, so line counts and multi-line patterns still work on the
            // blanked code.
            code[i] = code[i] == '\n' ? '\n' : ' ';
        }
    }
}
