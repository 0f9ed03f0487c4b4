package org.galmeren.cli;

import java.util.List;
import java.util.regex.Pattern;

import org.galmeren.model.SchemaModel;
import org.galmeren.util.Log;

/** Checks that object names carry no control characters, before anything is rendered. */
final class Names {

    /**
     * Control characters and the Unicode line and paragraph separators: a name carrying one could
     * break out of the SQL comment or message it is rendered into.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cc}\\u2028\\u2029]");

    private Names() {
    }

    /**
     * Throws on the first name that holds a control character. Null names, such as a column
     * without a sequence, pass.
     */
    static void check(SchemaModel model, String source) {
        for (SchemaModel.Table table : model.tables()) {
            check(table.name(), "A table", source);
            // The table name passed the check above, so it can go into the messages below
            // unescaped.
            String in = "table " + table.name();
            for (SchemaModel.Column column : table.columns()) {
                check(column.name(), "A column of " + in, source);
                // A column's sequence has its own name, which the column check does not cover.
                check(column.sequenceName(), "A sequence of " + in, source);
            }
            if (table.primaryKey() != null) {
                check(table.primaryKey().constraintName(), "The primary key of " + in, source);
                checkAll(table.primaryKey().columns(), "The primary key of " + in, source);
            }
            for (SchemaModel.Index index : table.indexes()) {
                check(index.name(), "An index of " + in, source);
                checkAll(index.columns(), "An index of " + in, source);
            }
            for (SchemaModel.ForeignKey key : table.foreignKeys()) {
                check(key.name(), "A foreign key of " + in, source);
                checkAll(key.columns(), "A foreign key of " + in, source);
                // the referenced table and columns follow the same rule
                check(key.referencedTable(), "A foreign key of " + in, source);
                checkAll(key.referencedColumns(), "A foreign key of " + in, source);
            }
            for (SchemaModel.Check constraint : table.checks()) {
                check(constraint.name(), "A check constraint of " + in, source);
            }
        }
        for (SchemaModel.Sequence sequence : model.sequences()) {
            check(sequence.name(), "A sequence", source);
            // The sequence name was checked just above, so it is free of control characters.
            String of = "Sequence " + sequence.name();
            check(sequence.table(), of, source);
            check(sequence.nameColumn(), of, source);
            check(sequence.valueColumn(), of, source);
        }
    }

    /**
     * The text made safe for messages and SQL comments: when it holds a control character, line
     * breaks and tabs are escaped and the rest goes through {@link Log#terminalText}.
     */
    static String printable(String text) {
        // Null, and text without a control character, are returned as they are.
        if (text == null || !CONTROL.matcher(text).find()) return text;
        return Log.terminalText(text.replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t"));
    }

    private static void checkAll(List<String> names, String what, String source) {
        for (String name : names) check(name, what, source);
    }

    static void check(String name, String what, String source) {
        // Null names are not checked.
        if (name == null || !CONTROL.matcher(name).find()) return;
        // The message shows the escaped name, so the error itself cannot break a line.
        String shown = printable(name);
        throw new UsageException(ErrorCode.CONTROL_CHARACTER_IN_NAME,
                what + " in " + source + " has a name with a line break or control character: "
                        + shown + ".",
                "Rename it in " + source + ": SQL comments and messages can't show it safely.");
    }
}
