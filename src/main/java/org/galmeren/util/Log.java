/*
 * Writes messages for the user to standard error. Each message is built from a template whose {}
 * placeholders take the arguments in order, and the result then goes through terminalText, so
 * neither the template nor the arguments can put raw control characters on the terminal. debug,
 * info and warn differ only in their prefix, and debug also checks a system property first.
 */
package org.galmeren.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Galmeren's messages to the user, on standard error. Messages take {@code {}} placeholders that
 * the arguments fill in order. Debug messages are hidden unless the system property
 * {@code galmeren.debug} is true.
 */
public final class Log {

    /** Control characters other than line breaks and tabs, and the Unicode line separators. */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\u2028\\u2029&&[^\\n\\t]]");

    private Log() {}

    public static void debug(String template, Object... args) {
        // The property is read on every call, so setting galmeren.debug while the program runs
        // turns on debug output from the next message onward.
        if (Boolean.getBoolean("galmeren.debug")) {
            System.err.println("debug: " + format(template, args));
        }
    }

    public static void info(String template, Object... args) {
        System.err.println(format(template, args));
    }

    public static void warn(String template, Object... args) {
        System.err.println("warning: " + format(template, args));
    }

    /**
     * The text with every control character but line breaks and tabs written as a {@code \}{@code
     * uXXXX} escape, so that it can't move the cursor or change a terminal's state.
     */
    public static String terminalText(String text) {
        Matcher control = CONTROL.matcher(text);
        StringBuilder result = new StringBuilder();
        while (control.find()) {
            // Each match is a single char, so group().charAt(0) is all of it; ESC, code 0x1b,
            // becomes a backslash followed by u001b. The pattern excludes only \n and \t, so a
            // carriage return is escaped as well. quoteReplacement stops the backslash of the
            // escape from being read as replacement syntax.
            control.appendReplacement(result,
                    Matcher.quoteReplacement(String.format("\\u%04x", (int) control.group().charAt(0))));
        }
        return control.appendTail(result).toString();
    }

    private static String format(String template, Object... args) {
        StringBuilder message = new StringBuilder();
        int start = 0;
        // Placeholders are filled left to right, one per argument: format("a {} b {}", 1) gives "a
        // 1 b {}" because an unfilled {} stays as text, and the break drops any arguments beyond
        // the last {}.
        for (Object arg : args) {
            int at = template.indexOf("{}", start);
            if (at < 0) {
                break;
            }
            message.append(template, start, at).append(arg);
            start = at + 2;
        }
        // The template's tail after the last filled {} is added before escaping, so escaping
        // covers the template text as well as the arguments.
        return terminalText(message.append(template.substring(start)).toString());
    }
}
