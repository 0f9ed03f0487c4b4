/*
 * Turns a migration operation into a one-line description by testing its runtime type against each
 * known operation in turn and reading the fields that name its object. A type not tested here
 * still gets a summary: its own kind string, returned at the end.
 */
package org.galmeren.diff;

import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddColumn;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddPrimaryKey;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.CreateSequence;
import org.galmeren.ops.CreateTable;
import org.galmeren.ops.DropCheck;
import org.galmeren.ops.DropColumn;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropIndex;
import org.galmeren.ops.DropPrimaryKey;
import org.galmeren.ops.DropSequence;
import org.galmeren.ops.DropTable;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RenameForeignKey;
import org.galmeren.ops.RenameTable;
import org.galmeren.ops.RunSql;
import org.galmeren.ops.SetComment;

/** How migrations describe their operations to people. */
public final class Migrations {

    private Migrations() {
    }

    /**
     * One line for the operation: the verb, the kind of object (one word, hyphenated where the
     * kind has two) and the object, as in "Drop table orders" or "Add column orders.note".
     */
    public static String summary(Operation op) {
        // Create reads the name from the full table definition. Drop and most other operations
        // carry only the table name as a string.
        if (op instanceof CreateTable x) {
            return "Create table " + x.table().name();
        }
        if (op instanceof DropTable x) {
            return "Drop table " + x.table();
        }
        if (op instanceof RenameTable x) {
            return "Rename table " + x.from() + " to " + x.to();
        }
        if (op instanceof AddColumn x) {
            return "Add column " + x.table() + "." + x.column().name();
        }
        if (op instanceof DropColumn x) {
            return "Drop column " + x.table() + "." + x.column();
        }
        if (op instanceof RenameColumn x) {
            return "Rename column " + x.table() + "." + x.from() + " to " + x.to();
        }
        if (op instanceof AlterColumn x) {
            // The column is named by its definition after the change, so the summary shows the
            // name the column ends up with.
            return "Alter column " + x.table() + "." + x.after().name();
        }
        if (op instanceof AddPrimaryKey x) {
            // Key columns are joined with a comma and a space: columns id and version on orders
            // give "Add primary-key orders (id, version)".
            return "Add primary-key " + x.table() + " (" + String.join(", ", x.key().columns()) + ")";
        }
        if (op instanceof DropPrimaryKey x) {
            return "Drop primary-key " + x.table();
        }
        if (op instanceof AddUnique x) {
            return "Add unique " + x.table() + "." + x.column();
        }
        if (op instanceof AddIndex x) {
            // An unnamed index leaves out both the name and its trailing space. An unnamed unique
            // index on orders(customer_id) reads "Add index on orders (customer_id), unique".
            return "Add index " + (x.index().name() == null ? "" : x.index().name() + " ") + "on " + x.table()
                    + " (" + String.join(", ", x.index().columns()) + ")" + (x.index().unique() ? ", unique" : "");
        }
        if (op instanceof DropIndex x) {
            return "Drop index " + x.name() + " on " + x.table();
        }
        if (op instanceof AddForeignKey x) {
            return "Add foreign-key " + (x.fk().name() == null ? "" : x.fk().name() + " ") + "on " + x.table()
                    + " (" + String.join(", ", x.fk().columns()) + ") to " + x.fk().referencedTable();
        }
        if (op instanceof DropForeignKey x) {
            return "Drop foreign-key " + x.name() + " on " + x.table();
        }
        if (op instanceof RenameForeignKey x) {
            // The new name comes from the renamed key's definition, not from a field of its own.
            return "Rename foreign-key " + x.from() + " on " + x.table() + " to " + x.key().name();
        }
        if (op instanceof AddCheck x) {
            return "Add check " + (x.check().name() == null ? "" : x.check().name() + " ") + "on " + x.table()
                    + " (" + x.check().expression() + ")";
        }
        if (op instanceof DropCheck x) {
            return "Drop check " + x.name() + " on " + x.table();
        }
        if (op instanceof CreateSequence x) {
            return "Create sequence " + x.sequence().name();
        }
        if (op instanceof DropSequence x) {
            return "Drop sequence " + x.name();
        }
        if (op instanceof SetComment x) {
            // A null column means the comment belongs to the table itself.
            String object = x.column() == null ? x.table() : x.table() + "." + x.column().name();
            // A null or blank comment is described as a removal: an empty comment on orders.note
            // gives "Remove comment orders.note".
            return (x.comment() == null || x.comment().isBlank() ? "Remove" : "Set") + " comment " + object;
        }
        if (op instanceof RunSql x) {
            // Only the first line, so that the summary stays one line.
            return "Run SQL " + x.sql().strip().lines().findFirst().orElse("");
        }
        // Fallback for operation types not tested above.
        return op.kind();
    }
}
