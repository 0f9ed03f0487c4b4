/*
 * Turns schema operations into what the commands print. table names the table an operation touches
 * by checking its type in turn. printOperations writes each operation's summary, a mark when it
 * loses data, and its SQL rendered by the given dialect, then any notes.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.util.List;

import org.galmeren.dialect.Dialect;
import org.galmeren.diff.Migrations;
import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddColumn;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddPrimaryKey;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.CreateTable;
import org.galmeren.ops.DropCheck;
import org.galmeren.ops.DropColumn;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropIndex;
import org.galmeren.ops.DropPrimaryKey;
import org.galmeren.ops.DropTable;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RenameForeignKey;
import org.galmeren.ops.RenameTable;
import org.galmeren.ops.SetComment;

/** Schema changes as the commands show them. */
final class Reports {

    private Reports() {
    }

    /** The table the operation changes, or null for one on no table, such as a sequence's or raw SQL. */
    static String table(Operation operation) {
        // Each check binds the operation to its own type to read its table. A type not matched
        // here falls through to null at the end.
        if (operation instanceof CreateTable x) {
            return x.table().name();
        }
        // A rename reports the table's old name, the one it has before the change.
        if (operation instanceof RenameTable x) {
            return x.from();
        }
        if (operation instanceof DropTable x) {
            return x.table();
        }
        if (operation instanceof AddColumn x) {
            return x.table();
        }
        if (operation instanceof DropColumn x) {
            return x.table();
        }
        if (operation instanceof AlterColumn x) {
            return x.table();
        }
        if (operation instanceof RenameColumn x) {
            return x.table();
        }
        if (operation instanceof AddPrimaryKey x) {
            return x.table();
        }
        if (operation instanceof DropPrimaryKey x) {
            return x.table();
        }
        if (operation instanceof AddUnique x) {
            return x.table();
        }
        if (operation instanceof AddIndex x) {
            return x.table();
        }
        if (operation instanceof DropIndex x) {
            return x.table();
        }
        if (operation instanceof AddForeignKey x) {
            return x.table();
        }
        if (operation instanceof DropForeignKey x) {
            return x.table();
        }
        if (operation instanceof RenameForeignKey x) {
            return x.table();
        }
        if (operation instanceof AddCheck x) {
            return x.table();
        }
        if (operation instanceof DropCheck x) {
            return x.table();
        }
        // SetComment is the last type checked. Any other operation, such as one on a sequence or
        // raw SQL, gives null.
        return operation instanceof SetComment x ? x.table() : null;
    }

    /**
     * Each change: a line that says it, marked where it loses data, and its SQL in the dialect
     * below; then the notes.
     *
     * @param notes lines that follow the changes; null for none
     */
    static void printOperations(PrintStream out, List<Operation> operations, Dialect dialect, List<String> notes) {
        for (Operation operation : operations) {
            // The summary is indented two spaces. Migrations.summary gives its text, and
            // MigrationSql.losesData decides the mark.
            out.println("  " + Migrations.summary(operation) + (MigrationSql.losesData(operation) ? "  (loses data)" : ""));
            // The rendered SQL can span several lines. Each line is printed on its own, six spaces
            // deep, beneath its summary.
            dialect.render(operation).lines().forEach(line -> out.println("      " + line));
        }
        // Null notes print nothing, the same as an empty list.
        if (notes != null) {
            notes.forEach(note -> out.println("  " + note));
        }
    }
}
