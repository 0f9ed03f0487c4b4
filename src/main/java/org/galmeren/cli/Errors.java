/*
 * Turns an exception and its chain of causes into readable lines, one for each cause that adds
 * something, with SQL states attached.
 */
package org.galmeren.cli;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Failures as the user reads them. */
final class Errors {

    private Errors() {
    }

    /**
     * The failure's message on the first line, with the database's SQL state, then one line for
     * each cause that says more.
     */
    static String describe(Throwable failure) {
        List<String> lines = new ArrayList<>();
        String previous = null;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
            // A cause whose message the one before already holds says nothing more.
            if (previous == null || !previous.contains(message)) {
                String state = cause instanceof SQLException sql && sql.getSQLState() != null
                        ? " (SQL state " + sql.getSQLState() + ")" : "";
                lines.add((previous == null ? "" : "  caused by: ") + message + state);
            }
            previous = message;
        }
        return String.join("\n", lines);
    }
}
