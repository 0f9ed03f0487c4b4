/*
 * Builds migration operations between two schema models while honouring caller-given table and
 * column renames. Each rename is applied to the source model in turn: it records a RenameTable or
 * RenameColumn operation and rewrites every reference to the renamed object. The DiffEngine
 * comparison that follows then sees matching names and reports only what else differs. Renames act
 * in sequence on the evolving model, so a column rename must name its table by its post-rename
 * name. For the same reason, reverse undoes the renames in the opposite order.
 */
package org.galmeren.diff;

import java.util.ArrayList;
import java.util.List;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RenameTable;

/**
 * Diffs that know of renamed tables and columns: a rename is emitted as a rename, where the plain
 * {@link DiffEngine} would see one object dropped and another added.
 */
public final class Renames {

    /** Table {@code from} is now called {@code to}. */
    public record TableRename(String from, String to) {
    }

    /** Column {@code from} of {@code table} (its current, post-rename name) is now called {@code to}. */
    public record ColumnRename(String table, String from, String to) {
    }

    private Renames() {
    }

    /**
     * The model with the tables renamed, and the foreign keys and table-backed sequences that name
     * them following.
     */
    public static SchemaModel applyTables(SchemaModel model, List<TableRename> renames) {
        // Passing null for the operations list applies the rename without recording an operation.
        for (TableRename rename : renames) {
            model = renameTable(model, rename.from(), rename.to(), null);
        }
        return model;
    }

    /**
     * The operations that turn {@code from} into {@code to}: the renames first, the tables' then
     * the columns', and then what else differs.
     */
    public static List<Operation> diff(SchemaModel from, SchemaModel to, List<TableRename> tableRenames,
            List<ColumnRename> columnRenames) {
        List<Operation> operations = new ArrayList<>();
        // Table renames run before column renames, so a ColumnRename's table must be the new table
        // name. One that names the old table finds nothing and is skipped.
        for (TableRename rename : tableRenames) {
            from = renameTable(from, rename.from(), rename.to(), operations);
        }
        for (ColumnRename rename : columnRenames) {
            from = renameColumn(from, rename.table(), rename.from(), rename.to(), operations);
        }
        // The diff starts from the renamed model, so renamed objects match by name and aren't
        // reported as a drop plus an add.
        operations.addAll(new DiffEngine().diff(from, to));
        return operations;
    }

    /**
     * The operations that take {@code after} back to {@code before}: the renames undone, the
     * columns' then the tables', last ones first, and then what else differs.
     */
    public static List<Operation> reverse(SchemaModel before, SchemaModel after, List<TableRename> tableRenames,
            List<ColumnRename> columnRenames) {
        List<Operation> operations = new ArrayList<>();
        // Walking from the last rename back undoes the renames in reverse order. Columns come
        // first because each ColumnRename names its table by the post-rename name, and the table
        // keeps that name until the table renames are undone.
        for (int i = columnRenames.size() - 1; i >= 0; i--) {
            ColumnRename rename = columnRenames.get(i);
            // to and from are swapped so that the recorded operation renames back to the old name.
            after = renameColumn(after, rename.table(), rename.to(), rename.from(), operations);
        }
        for (int i = tableRenames.size() - 1; i >= 0; i--) {
            after = renameTable(after, tableRenames.get(i).to(), tableRenames.get(i).from(), operations);
        }
        operations.addAll(new DiffEngine().diff(after, before));
        return operations;
    }

    /**
     * The model with table {@code from} called {@code to}; unchanged when it has no such table. An
     * unnamed primary key keeps the name it got under the old table name.
     */
    private static SchemaModel renameTable(SchemaModel model, String from, String to, List<Operation> operations) {
        // A missing table makes the rename a no-op that records no operation; the later diff
        // handles whatever then differs.
        SchemaModel.Table renamed = model.table(from);
        if (renamed == null) {
            return model;
        }
        if (operations != null) {
            operations.add(new RenameTable(renamed.name(), to));
        }
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table table : model.tables()) {
            // Each key's referenced table is resolved and compared by identity with the renamed
            // table. Every key that resolves to it is repointed to the new name, including a key
            // of the renamed table that references itself.
            List<SchemaModel.ForeignKey> keys = table.foreignKeys().stream()
                    .map(k -> model.table(k.referencedTable()) != renamed ? k
                            : new SchemaModel.ForeignKey(k.name(), k.columns(), to, k.referencedColumns()))
                    .toList();
            SchemaModel.PrimaryKey key = table.primaryKey();
            // An unnamed primary key gets the constraint name derived from the old table name,
            // written in explicitly. The later diff then sees the same key name rather than one
            // derived from the new table name.
            if (table == renamed && key != null && key.constraintName() == null) {
                key = new SchemaModel.PrimaryKey(key.columns(), SchemaModel.primaryKeyConstraintName(table.name()));
            }
            tables.add(new SchemaModel.Table(table == renamed ? to : table.name(), table.columns(), key,
                    table.indexes(), keys, table.checks(), table.comment()));
        }
        // Sequences tied to the renamed table follow the rename. A sequence with no table is left
        // as it is.
        List<SchemaModel.Sequence> sequences = model.sequences().stream()
                .map(s -> s.table() == null || model.table(s.table()) != renamed ? s
                        : new SchemaModel.Sequence(s.name(), s.start(), s.increment(), to, s.nameColumn(),
                                s.valueColumn()))
                .toList();
        // A new model is built from new table and sequence lists; the models passed in are not
        // changed by this method.
        return new SchemaModel(tables, sequences);
    }

    /**
     * The model with column {@code from} of {@code table} called {@code to}, in the keys and indexes
     * that name it too; unchanged when it has no such column.
     */
    private static SchemaModel renameColumn(SchemaModel model, String table, String from, String to,
            List<Operation> operations) {
        SchemaModel.Table owner = model.table(table);
        // A missing table or column makes this a no-op that records no operation.
        SchemaModel.Column renamed = owner == null ? null : owner.column(from);
        if (renamed == null) {
            return model;
        }
        // Unlike renameTable, there is no null check here, so every rename that finds its column
        // is recorded.
        operations.add(new RenameColumn(owner.name(), renamed.name(), to));
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table t : model.tables()) {
            boolean own = t == owner;
            // In the owner's own keys the local columns are renamed. In any key that references
            // the owner, the referenced columns are renamed. A self-referencing key of the owner
            // gets both.
            List<SchemaModel.ForeignKey> keys = t.foreignKeys().stream()
                    .map(k -> new SchemaModel.ForeignKey(k.name(), own ? names(owner, k.columns(), renamed, to) : k.columns(),
                            k.referencedTable(), model.table(k.referencedTable()) == owner
                                    ? names(owner, k.referencedColumns(), renamed, to) : k.referencedColumns()))
                    .toList();
            // Tables other than the owner only need their foreign keys updated.
            if (!own) {
                tables.add(new SchemaModel.Table(t.name(), t.columns(), t.primaryKey(), t.indexes(), keys, t.checks(),
                        t.comment()));
                continue;
            }
            List<SchemaModel.Column> columns = t.columns().stream()
                    .map(c -> c != renamed ? c : new SchemaModel.Column(to, c.sqlType(), c.nullable(), c.length(),
                            c.precision(), c.scale(), c.defaultValue(), c.unique(), c.identity(), c.sequenceName(),
                            c.logicalType(), c.comment()))
                    .toList();
            // The primary key keeps its constraint name; only its column list follows the rename.
            SchemaModel.PrimaryKey key = t.primaryKey() == null ? null
                    : new SchemaModel.PrimaryKey(names(owner, t.primaryKey().columns(), renamed, to),
                            t.primaryKey().constraintName());
            List<SchemaModel.Index> indexes = t.indexes().stream()
                    .map(i -> new SchemaModel.Index(i.name(), names(owner, i.columns(), renamed, to), i.unique()))
                    .toList();
            tables.add(new SchemaModel.Table(t.name(), columns, key, indexes, keys, t.checks(), t.comment()));
        }
        return new SchemaModel(tables, model.sequences());
    }

    /** The column names with the one that names {@code renamed} replaced by {@code to}. */
    private static List<String> names(SchemaModel.Table owner, List<String> names, SchemaModel.Column renamed,
            String to) {
        // Each name is resolved through the owner and matched by identity with the renamed column.
        // With note renamed to remark, [id, note] becomes [id, remark].
        return names.stream().map(n -> owner.column(n) == renamed ? to : n).toList();
    }
}
