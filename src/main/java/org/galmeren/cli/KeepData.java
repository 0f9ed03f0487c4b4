package org.galmeren.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddColumn;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddPrimaryKey;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.CreateTable;
import org.galmeren.ops.DropColumn;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropTable;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RenameTable;
import org.galmeren.ops.RunSql;
import org.galmeren.ops.SetComment;

/// {@code --keep-data}: the undo SQL keeps the data a migration
/// deletes. Before a dropped or destructively altered column goes, its
/// values are copied into a backup table, and the generated {@code U}
/// steps copy them back. A dropped table is renamed to a backup table
/// instead, and the undo renames it back with all of its rows.
final class KeepData {

    /// Backup tables are named `galmeren_backup_<version>_<table>[_<column>]`.
    static final String PREFIX = "galmeren_backup_";

    private KeepData() {
    }

    /// The rewritten migration: `forward` copies the values to keep and
    /// renames dropped tables instead of deleting them, `reverse` renames
    /// the backups of dropped tables back and re-adds kept required
    /// columns as nullable, `middle` is the schema before the migration
    /// with those columns nullable, `restores` puts the kept values
    /// back, `finish` makes the re-added columns required again and
    /// `cleanup` drops the column backups. `kept` lists the operations
    /// whose data is kept, `notKept` the columns that can't be kept.
    record Plan(List<Operation> forward, List<Operation> reverse, SchemaModel middle,
                List<String> restores, List<Operation> finish, List<String> cleanup,
                List<Operation> kept, List<String> notes,
                List<String> warnings, List<String> notKept) {
    }

    /// A kept column, the table it goes back to, the key its rows are
    /// matched on, whether that key is unique, and its backup table.
    private record KeptColumn(String table, SchemaModel.Column column, List<SchemaModel.Column> key,
                              boolean unique, String backup) {
    }

    /// Rewrites the recorded steps so that their undo can put back the
    /// data the migration removes.
    ///
    /// @param number the version of the migration, used in backup names
    /// @param dialect the target dialect: the `U` script is still SQL,
    ///                written for this dialect
    static Plan apply(List<Operation> forward, List<Operation> reverse,
                      SchemaModel before, Dialect dialect, String number) {
        List<Operation> newForward = new ArrayList<>();
        List<Operation> kept = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> notKept = new ArrayList<>();
        Map<String, String> keptTables = new LinkedHashMap<>();
        List<KeptColumn> keptColumns = new ArrayList<>();
        for (Operation operation : forward) {
            if (operation instanceof DropTable drop) {
                String backup = backupName(number, drop.table(), null);
                newForward.add(new RenameTable(drop.table(), backup));
                keptTables.put(drop.table(), backup);
                kept.add(operation);
                notes.add("Restores table " + drop.table()
                        + " with its rows from " + backup + ".");
                continue;
            }
            SchemaModel.Column column = null;
            String table = null;
            if (operation instanceof DropColumn dropColumn) {
                table = dropColumn.table();
                SchemaModel.Table old = before.table(table);
                // If the table or the column is not in the before schema, column stays null and
                // the step passes through without a backup.
                column = old == null ? null : old.column(dropColumn.column());
            } else if (operation instanceof AlterColumn alter && alter.destructive()) {
                table = alter.table();
                column = alter.before();
            }
            if (column != null) {
                // A value is copied back by matching its row on a key:
                // the primary key, a UNIQUE column or a UNIQUE index
                // whose columns are not null and not changed by the
                // migration. Without one, the rows are matched on all
                // of their other unchanged columns whose type can be
                // compared.
                SchemaModel.Table old = before.table(table);
                // All recorded steps for the table count, including those after the current one,
                // because the restore runs against the table as the whole migration left it.
                List<String> changed = changedColumns(forward, table);
                List<SchemaModel.Column> key = old == null ? null
                        : uniqueKey(old, column, changed);
                boolean unique = key != null;
                // The kept column is always among the changed ones, because dropping or altering
                // it puts its name there. So the fallback key never includes the column being
                // restored.
                if (!unique && old != null) {
                    key = old.columns().stream()
                            .filter(c -> !changed.contains(c.name())
                                    && !NOT_COMPARABLE.contains(logical(c)))
                            .toList();
                }
                // The key is empty when every column is changed or has a type in NOT_COMPARABLE.
                // The step then runs unchanged and the column's data is lost; notKept and warnings
                // report it.
                if (key == null || key.isEmpty()) {
                    notKept.add(table + "." + column.name());
                    warnings.add("--keep-data can't keep " + table + "." + column.name()
                            + ": the table has no key and no other column to match its rows by.");
                    newForward.add(operation);
                    continue;
                }
                String backup = backupName(number, table, column.name());
                List<String> copied = new ArrayList<>(key.stream()
                        .map(SchemaModel.Column::name).toList());
                copied.add(column.name());
                newForward.add(new RunSql(dialect.copyTable(backup, table, copied), true));
                keptColumns.add(new KeptColumn(table, column, key, unique, backup));
                kept.add(operation);
                notes.add("Restores the values of " + table + "." + column.name()
                        + " from " + backup + (unique ? "."
                        : ", matching rows by their other columns."));
                if (!unique) {
                    warnings.add("--keep-data keeps " + table + "." + column.name()
                            + " by matching rows on their other columns: " + table
                            + " has no primary key or unique key. Rows that are equal in"
                            + " those columns all get the value of one of them back.");
                }
            }
            // The original step still runs, but only after the copy added above it, so the backup
            // holds the values from before the drop or alteration.
            newForward.add(operation);
        }
        // Unless the dialect drops foreign keys, the foreign keys of a
        // renamed table are not dropped, and the undo doesn't add them
        // back either.
        boolean keepsForeignKeys = !dialect.dropsForeignKeys();
        if (keepsForeignKeys) {
            newForward.removeIf(o -> o instanceof DropForeignKey key
                    && keptTables.containsKey(key.table()));
        }
        List<Operation> newReverse = new ArrayList<>();
        List<Operation> finish = new ArrayList<>();
        List<SchemaModel.Column> madeNullable = new ArrayList<>();
        for (Operation operation : reverse) {
            // This applies only to tables the forward steps renamed instead of dropping.
            if (operation instanceof CreateTable create
                    && keptTables.containsKey(create.table().name())) {
                // The backup is renamed back instead of recreating the table
                newReverse.add(new RenameTable(
                        keptTables.get(create.table().name()), create.table().name()));
                continue;
            }
            String table = Reports.table(operation);
            boolean partOfKeptTable = table != null && keptTables.containsKey(table)
                    && (operation instanceof AddIndex || operation instanceof AddUnique
                    || operation instanceof AddPrimaryKey || operation instanceof SetComment
                    || operation instanceof AddCheck
                    || keepsForeignKeys && operation instanceof AddForeignKey);
            if (partOfKeptTable) {
                // These come back with the renamed backup table
                continue;
            }
            if (operation instanceof AddColumn add && !add.column().nullable()) {
                // The data of the dropped column can not be put back in
                // time. The undo adds a nullable copy and tightens it
                // again once the data is there.
                KeptColumn keptColumn = keptColumns.stream()
                        .filter(k -> k.table().equals(add.table())
                                && k.column().name().equals(add.column().name()))
                        .findFirst().orElse(null);
                if (keptColumn != null) {
                    newReverse.add(new AddColumn(add.table(), nullable(add.column(), true)));
                    finish.add(new AlterColumn(add.table(), nullable(add.column(), true),
                            add.column()));
                    // middle makes a column nullable only if it equals a definition in this list
                    // and is also kept for the same table.
                    madeNullable.add(add.column());
                    continue;
                }
            }
            newReverse.add(operation);
        }
        // Each kept column gets one restore statement, in the order of the forward steps.
        List<String> restores = keptColumns.stream()
                .map(keptColumn -> restore(dialect, keptColumn))
                .toList();
        // Only column backups are dropped. Table backups are renamed back by the reverse steps and
        // then no longer exist under the backup name.
        List<String> cleanup = keptColumns.stream()
                .map(keptColumn -> "DROP TABLE "
                        + dialect.tableName(keptColumn.backup()))
                .toList();
        return new Plan(newForward, newReverse, withNullable(before, keptColumns, madeNullable),
                restores, finish, cleanup, kept, notes, warnings, notKept);
    }

    /// The columns which identify a row: the primary key, a UNIQUE
    /// column or a UNIQUE index, none of whose columns is the kept one,
    /// changed by the migration or nullable. Returns {@code null} when
    /// there is none; otherwise the return value is immutable.
    private static List<SchemaModel.Column> uniqueKey(SchemaModel.Table table,
                                                      SchemaModel.Column kept,
                                                      List<String> changed) {
        List<List<String>> candidates = new ArrayList<>();
        // Candidates are tried in order: primary key, then UNIQUE columns, then UNIQUE indexes.
        // The first one that qualifies is the key.
        if (table.primaryKey() != null) {
            candidates.add(table.primaryKey().columns());
        }
        table.columns().stream().filter(SchemaModel.Column::unique)
                .forEach(c -> candidates.add(List.of(c.name())));
        table.indexes().stream().filter(SchemaModel.Index::unique)
                .forEach(index -> candidates.add(index.columns()));
        for (List<String> names : candidates) {
            List<SchemaModel.Column> columns = names.stream()
                    .map(table::column).toList();
            // The kept column can't be its own match key. A name missing from the table maps to
            // null and rejects the candidate.
            if (!names.isEmpty() && !names.contains(kept.name())
                    && names.stream().noneMatch(changed::contains)
                    && columns.stream().allMatch(c -> c != null && !c.nullable())) {
                return columns;
            }
        }
        return null;
    }

    /// The columns of the table changed by the recorded steps: dropped,
    /// altered or renamed. Rows can not be matched on them.
    /// The return value is mutable.
    private static List<String> changedColumns(List<Operation> forward, String table) {
        List<String> changed = new ArrayList<>();
        for (Operation operation : forward) {
            if (operation instanceof DropColumn drop && drop.table().equals(table)) {
                changed.add(drop.column());
            } else if (operation instanceof AlterColumn alter && alter.table().equals(table)) {
                changed.add(alter.before().name());
            } else if (operation instanceof RenameColumn rename && rename.table().equals(table)) {
                // The old name is recorded because keys are looked up in the before schema.
                changed.add(rename.from());
            }
        }
        return changed;
    }

    /// The logical type of the column, or else its SQL type, in lower
    /// case; empty if neither is set. The return value is not {@code null}.
    private static String logical(SchemaModel.Column column) {
        // The logical type takes precedence, so a column with logical type "json" is not compared
        // whatever its SQL type is.
        String type = column.logicalType() != null ? column.logicalType() : column.sqlType();
        return type == null ? "" : type.toLowerCase(Locale.ROOT);
    }

    /// Types whose columns are not used to match rows.
    private static final Set<String> NOT_COMPARABLE =
            Set.of("text", "clob", "blob", "json");

    /// The schema with those kept columns made nullable which the undo
    /// re-adds as nullable. The return value is not {@code null}.
    private static SchemaModel withNullable(SchemaModel model,
                                            List<KeptColumn> kept,
                                            List<SchemaModel.Column> columns) {
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table table : model.tables()) {
            List<SchemaModel.Column> changed = table.columns().stream()
                    .map(c -> columns.contains(c) && kept.stream().anyMatch(k ->
                            k.table().equals(table.name())
                                    && k.column().name().equals(c.name()))
                            ? nullable(c, true) : c)
                    .toList();
            tables.add(new SchemaModel.Table(table.name(), changed, table.primaryKey(),
                    table.indexes(), table.foreignKeys(), table.checks(), table.comment()));
        }
        return new SchemaModel(tables, model.sequences());
    }

    /// One statement which puts back the value of one column, matched
    /// on its key. The return value is not {@code null}.
    private static String restore(Dialect dialect, KeptColumn kept) {
        String table = dialect.identifier(kept.table());
        String backup = dialect.tableName(kept.backup());
        String column = dialect.identifier(kept.column().name());
        String match = String.join(" AND ", kept.key().stream().map(k -> {
            String saved = "b." + dialect.identifier(k.name());
            String current = table + "." + dialect.identifier(k.name());
            // NULL = NULL never matches, so nullable columns of a
            // non-unique key also match when both sides are NULL.
            return !kept.unique() && k.nullable()
                    ? "(" + saved + " = " + current + " OR " + saved + " IS NULL"
                    + " AND " + current + " IS NULL)" : saved + " = " + current;
        }).toList());
        // A unique, non-null key matches at most one backup row, so a plain scalar subquery is
        // enough.
        String value = kept.unique()
                ? "SELECT b." + column + " FROM " + backup + " b WHERE " + match
                // Without a unique key several backup rows may match;
                // the dialect picks the value of one of them.
                : dialect.firstValue("b." + column, backup + " b", match);
        // WHERE EXISTS leaves rows that have no backup row untouched. Without it, the subquery
        // would find no row and set those rows to NULL.
        return "UPDATE " + dialect.tableName(kept.table()) + " SET " + column
                + " = (" + value + ") WHERE EXISTS (SELECT 1 FROM " + backup
                + " b WHERE " + match + ")";
    }

    /// A copy of the column with a different nullability. The return
    /// value is not {@code null}.
    private static SchemaModel.Column nullable(SchemaModel.Column c, boolean nullable) {
        return new SchemaModel.Column(c.name(), c.sqlType(), nullable, c.length(),
                c.precision(), c.scale(), c.defaultValue(), c.unique(), c.identity(),
                c.sequenceName(), c.logicalType(), c.comment());
    }

    /// Generates a backup table name of the migration version, the
    /// table and, for a kept column, the column. Names longer than 60
    /// characters are cut and end in a hash of the full name. The
    /// return value is not {@code null}.
    static String backupName(String number, String table, String column) {
        // Lower-casing happens before the replacement, so every character outside a-z, 0-9 and "_"
        // becomes "_". For example, version "V1.2" and table "Orders" give
        // galmeren_backup_v1_2_orders.
        String name = (PREFIX + number + "_" + table
                + (column == null ? "" : "_" + column)).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        if (name.length() <= 60) {
            return name;
        }
        // The cut keeps 51 characters, adds "_" and 8 hex digits, so the result is exactly 60
        // long. %08x prints a negative hashCode as its two's-complement digits, so it is always 8
        // digits too.
        return name.substring(0, 51) + "_"
                + String.format(Locale.ROOT, "%08x", name.hashCode());
    }
}
