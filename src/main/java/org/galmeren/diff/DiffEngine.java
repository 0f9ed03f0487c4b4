/*
 * Compares two schema models and builds the operations that turn the first into the second. Each
 * kind of operation is collected in its own list while tables and sequences are walked, and the
 * lists are joined at the end in a fixed order. The order ensures that whatever a later statement
 * depends on exists, and that whatever blocks a drop is gone first. foreignKeys and table handle a
 * table present in both models. The small helpers decide when keys, indexes and names count as
 * alike, and derive names for unnamed keys and indexes.
 */
package org.galmeren.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.galmeren.model.SchemaModel;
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
import org.galmeren.ops.RenameForeignKey;
import org.galmeren.ops.SetComment;

/**
 * The operations that turn one schema model into another, in an order the SQL runs in: new
 * sequences, then the foreign keys, indexes and constraints that go, the dropped tables, the new
 * tables, the changes to the tables both models have, the dropped sequences, and last the foreign
 * keys that come. Tables and columns match by name the way the model looks them up: the exact
 * name, else one in another case. Operations on a table both models have use its name in
 * {@code from}, the name the database has.
 */
public class DiffEngine {

    public DiffEngine() {
    }

    /** The operations that turn {@code from} into {@code to}; none when the two are alike. */
    public List<Operation> diff(SchemaModel from, SchemaModel to) {
        // One bucket per stage; their concatenation at the end fixes the order the SQL runs in.
        List<Operation> newSequences = new ArrayList<>();
        List<Operation> droppedKeys = new ArrayList<>();
        List<Operation> droppedConstraints = new ArrayList<>();
        List<Operation> droppedTables = new ArrayList<>();
        List<Operation> newTables = new ArrayList<>();
        List<Operation> changes = new ArrayList<>();
        List<Operation> droppedSequences = new ArrayList<>();
        List<Operation> newKeys = new ArrayList<>();

        // A table-backed sequence is a row of its table: it is added once the table exists and
        // deleted before the table goes.
        List<Operation> newRows = new ArrayList<>();
        for (SchemaModel.Sequence sequence : to.sequences()) {
            if (from.sequence(sequence.name()) == null) {
                (sequence.table() == null ? newSequences : newRows).add(new CreateSequence(sequence));
            }
        }
        // A table-backed sequence that goes lands in droppedTables. This loop runs before any
        // DropTable is added, so the sequence's row is deleted ahead of the table drops in that
        // bucket.
        for (SchemaModel.Sequence sequence : from.sequences()) {
            if (to.sequence(sequence.name()) == null) {
                (sequence.table() == null ? droppedSequences : droppedTables)
                        .add(new DropSequence(sequence.name(), sequence));
            }
        }

        for (SchemaModel.Table old : from.tables()) {
            SchemaModel.Table now = to.table(old.name());
            if (now == null) {
                // Its keys go first, so that tables dropped together don't wait on each other.
                old.foreignKeys().forEach(key -> droppedKeys.add(new DropForeignKey(old.name(), keyName(old.name(), key))));
                droppedTables.add(new DropTable(old.name()));
            } else {
                // Both calls put their drops and additions into separate buckets, so where they
                // land follows the final join, not the call order.
                foreignKeys(old, now, droppedKeys, newKeys);
                table(old, now, droppedConstraints, changes);
            }
        }
        for (SchemaModel.Table now : to.tables()) {
            if (from.table(now.name()) == null) {
                // CREATE TABLE carries the columns, the primary key, the UNIQUE columns and the checks.
                newTables.add(new CreateTable(now));
                // Indexes are not part of CREATE TABLE and follow it in the same bucket.
                now.indexes().forEach(index -> newTables.add(new AddIndex(now.name(), index)));
                if (comment(now.comment()) != null) {
                    newTables.add(new SetComment(now.name(), null, now.comment()));
                }
                for (SchemaModel.Column column : now.columns()) {
                    if (comment(column.comment()) != null) {
                        newTables.add(new SetComment(now.name(), column, column.comment()));
                    }
                }
                // Foreign keys of new tables go into the last bucket, so every table they
                // reference exists whatever order the tables were created in.
                now.foreignKeys().forEach(key -> newKeys.add(new AddForeignKey(now.name(), key)));
            }
        }

        // Drops come before creations, so a table or key recreated under the same name does not
        // collide. newRows follow newTables, so a sequence's table exists before its row is added.
        List<Operation> operations = new ArrayList<>(newSequences);
        operations.addAll(droppedKeys);
        operations.addAll(droppedConstraints);
        operations.addAll(droppedTables);
        operations.addAll(newTables);
        operations.addAll(newRows);
        operations.addAll(changes);
        operations.addAll(droppedSequences);
        operations.addAll(newKeys);
        return operations;
    }

    /**
     * The foreign keys of a table both models have: a key whose name alone changes is renamed,
     * others that differ are dropped and added. A key without a name matches one of any name.
     */
    private static void foreignKeys(SchemaModel.Table old, SchemaModel.Table now, List<Operation> dropped,
            List<Operation> added) {
        String table = old.name();
        // missing starts as the keys of now that have no counterpart in old with the same columns
        // and a matching name; renames claim entries from it below.
        List<SchemaModel.ForeignKey> missing = new ArrayList<>(now.foreignKeys().stream()
                .filter(key -> old.foreignKeys().stream().noneMatch(o -> sameKey(o, key) && sameName(o.name(), key.name())))
                .toList());
        for (SchemaModel.ForeignKey key : old.foreignKeys()) {
            // A key with the same columns and a matching name is unchanged. A null name on either
            // side matches, so an unnamed key is never renamed.
            if (now.foreignKeys().stream().anyMatch(k -> sameKey(key, k) && sameName(key.name(), k.name()))) {
                continue;
            }
            // Example: old fk_a on (a) to t(id) and now fk_b on the same columns. fk_b is missing,
            // so the old key is renamed to it. Removing it from missing stops a second old key
            // from claiming the same target.
            SchemaModel.ForeignKey renamed = missing.stream().filter(k -> sameKey(key, k)).findFirst().orElse(null);
            if (renamed != null) {
                missing.remove(renamed);
                added.add(new RenameForeignKey(table, keyName(table, key), renamed));
            } else {
                // No key with the same columns remains, so the old key is dropped; anything
                // changed besides the name is a drop and an add.
                dropped.add(new DropForeignKey(table, keyName(table, key)));
            }
        }
        missing.forEach(key -> added.add(new AddForeignKey(table, key)));
    }

    /**
     * The changes to a table both models have. What goes (primary key, indexes, checks, UNIQUE
     * constraints) is put in {@code dropped}, ahead of the column changes; the columns are added,
     * changed and dropped in that order, then the new primary key, UNIQUE constraints, indexes,
     * checks and comments follow.
     */
    private static void table(SchemaModel.Table old, SchemaModel.Table now, List<Operation> dropped,
            List<Operation> changes) {
        String table = old.name();
        // Key columns compare in order and ignoring case: no key on either side means two empty
        // lists and no change, while (id) becoming (id, tenant) is a change.
        boolean keyChanged = !sameNames(old.primaryKey() == null ? List.of() : old.primaryKey().columns(),
                now.primaryKey() == null ? List.of() : now.primaryKey().columns());
        if (keyChanged && old.primaryKey() != null) {
            // Dropped in the first phase, so the columns it covers can be altered or dropped
            // afterwards.
            dropped.add(new DropPrimaryKey(table, old.primaryKey().constraintName()));
        }
        for (SchemaModel.Index index : old.indexes()) {
            // An index that changed name, uniqueness or columns has no match, so it is dropped
            // here and added again later.
            if (now.indexes().stream().noneMatch(i -> sameIndex(index, i))) {
                dropped.add(new DropIndex(table, indexName(table, index)));
            }
        }
        for (SchemaModel.Check check : old.checks()) {
            // Checks match by condition, not by name, so a check renamed with the same condition
            // produces no operation.
            if (now.checks().stream().noneMatch(c -> SchemaModel.sameCheckCondition(check.expression(), c.expression()))) {
                dropped.add(new DropCheck(table, check.name() != null ? check.name()
                        : SchemaModel.checkConstraintName(table, check.expression())));
            }
        }

        List<Operation> alters = new ArrayList<>();
        List<Operation> drops = new ArrayList<>();
        List<Operation> after = new ArrayList<>();
        List<Operation> comments = new ArrayList<>();
        for (SchemaModel.Column column : now.columns()) {
            if (old.column(column.name()) == null) {
                // New columns go straight into changes, ahead of the alters and drops collected
                // below.
                changes.add(new AddColumn(table, column));
                if (column.unique()) {
                    after.add(new AddUnique(table, column.name(), SchemaModel.uniqueConstraintName(table, column.name())));
                }
                if (comment(column.comment()) != null) {
                    comments.add(new SetComment(table, column, column.comment()));
                }
            }
        }
        for (SchemaModel.Column column : old.columns()) {
            SchemaModel.Column target = now.column(column.name());
            if (target == null) {
                drops.add(new DropColumn(table, column.name()));
                continue;
            }
            // A comment-only difference is not an alter; it is handled through SetComment below.
            AlterColumn change = new AlterColumn(table, column, target);
            if (change.typeChanged() || change.sizeChanged() || change.nullabilityChanged() || change.defaultChanged()
                    || column.identity() != target.identity()) {
                alters.add(change);
            }
            // The one-column UNIQUE constraint carries Galmeren's name for it; ALTER TABLE ... DROP
            // CONSTRAINT, as DropCheck renders, drops it on every engine.
            String unique = SchemaModel.uniqueConstraintName(table, column.name());
            // The UNIQUE drop joins the first phase, ahead of any column change, so a column
            // losing it can be altered or dropped.
            if (column.unique() && !target.unique()) {
                dropped.add(new DropCheck(table, unique));
            } else if (!column.unique() && target.unique()) {
                after.add(new AddUnique(table, column.name(), unique));
            }
            // Blank and null comments compare equal after normalisation, so null against "" yields
            // nothing.
            if (!Objects.equals(comment(column.comment()), comment(target.comment()))) {
                comments.add(new SetComment(table, target, target.comment()));
            }
        }
        // Alters come before drops, and the primary key is added after both so that it can name a
        // column just added or made NOT NULL.
        changes.addAll(alters);
        changes.addAll(drops);
        if (keyChanged && now.primaryKey() != null) {
            changes.add(new AddPrimaryKey(table, now.primaryKey()));
        }
        changes.addAll(after);
        for (SchemaModel.Index index : now.indexes()) {
            if (old.indexes().stream().noneMatch(i -> sameIndex(i, index))) {
                changes.add(new AddIndex(table, index));
            }
        }
        for (SchemaModel.Check check : now.checks()) {
            if (old.checks().stream().noneMatch(c -> SchemaModel.sameCheckCondition(c.expression(), check.expression()))) {
                changes.add(new AddCheck(table, check));
            }
        }
        if (!Objects.equals(comment(old.comment()), comment(now.comment()))) {
            changes.add(new SetComment(table, null, now.comment()));
        }
        changes.addAll(comments);
    }

    /** The comment, or null where it is blank: an empty comment is none. */
    private static String comment(String comment) {
        // "  " and "" both become null.
        return comment == null || comment.isBlank() ? null : comment;
    }

    /** Whether two names are alike, a missing one matching any. */
    private static boolean sameName(String a, String b) {
        // A null on either side matches anything, so an unnamed index or key matches one of any
        // name.
        return a == null || b == null || a.equalsIgnoreCase(b);
    }

    private static boolean sameNames(List<String> a, List<String> b) {
        // Lists of different lengths differ; otherwise names compare pairwise and in order, so (a,
        // b) and (b, a) differ.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameIndex(SchemaModel.Index a, SchemaModel.Index b) {
        return sameName(a.name(), b.name()) && a.unique() == b.unique() && sameNames(a.columns(), b.columns());
    }

    /** Whether two foreign keys join the same columns to the same table, whatever their names. */
    private static boolean sameKey(SchemaModel.ForeignKey a, SchemaModel.ForeignKey b) {
        // Columns and referenced columns compare in order, and the referenced table ignores case.
        return a.referencedTable().equalsIgnoreCase(b.referencedTable()) && sameNames(a.columns(), b.columns())
                && sameNames(a.referencedColumns(), b.referencedColumns());
    }

    /** The foreign key's name, or the name the dialects give one without. */
    private static String keyName(String table, SchemaModel.ForeignKey key) {
        // Table Orders with columns [customer_id] gives fk_orders_customer_id, lowercased and
        // passed through boundedName.
        return key.name() != null ? key.name() : SchemaModel.boundedName(
                ("fk_" + table + "_" + String.join("_", key.columns())).toLowerCase(Locale.ROOT));
    }

    /** The index's name, or the name the dialects give one without. */
    private static String indexName(String table, SchemaModel.Index index) {
        // A unique index takes uk_ and any other ix_: unique index on Orders(code) gives
        // uk_orders_code.
        return index.name() != null ? index.name() : SchemaModel.boundedName(((index.unique() ? "uk_" : "ix_")
                + table + "_" + String.join("_", index.columns())).toLowerCase(Locale.ROOT));
    }
}
