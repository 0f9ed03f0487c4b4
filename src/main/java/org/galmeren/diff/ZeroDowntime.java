package org.galmeren.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RunSql;

/**
 * Expand-contract plans for applications that stay up while they deploy.
 *
 * <p>The expand migration moves the schema to a middle state that both the old and
 * the new version can use; the contract migration then removes what only the old
 * version needed. Renamed columns are kept equal by triggers and renamed tables get
 * a view under their old name. Changes that can't be split this way are reported as
 * problems.
 */
public final class ZeroDowntime {

    public record Plan(
            SchemaModel middle,
            List<Operation> expand,
            List<Operation> expandReverse,
            SchemaModel rolledBack,
            List<Operation> contract,
            List<Operation> contractReverse,
            List<String> notes,
            List<String> problems) {
        public Plan {
            // Copied so a plan can't change after it is built; a null list or element fails here.
            expand = List.copyOf(expand);
            expandReverse = List.copyOf(expandReverse);
            contract = List.copyOf(contract);
            contractReverse = List.copyOf(contractReverse);
            notes = List.copyOf(notes);
            problems = List.copyOf(problems);
        }
    }

    private ZeroDowntime() {
    }

    public static Plan plan(SchemaModel previous, SchemaModel current,
                            List<Renames.TableRename> tableRenames, List<Renames.ColumnRename> columnRenames,
                            Dialect dialect) {
        List<String> notes = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        // One problem covers all table renames and names only the first.
        if (!tableRenames.isEmpty() && !dialect.updatableViews()) {
            problems.add("Renaming table " + tableRenames.get(0).from()
                    + " needs a view with its old name that accepts writes while the old version runs, which "
                    + dialect.id() + " doesn't have.");
        }
        for (Renames.ColumnRename rename : columnRenames) {
            // An empty trigger list means the dialect can't sync the columns; the plan is still
            // built and the problem reported.
            if (dialect.syncColumns(rename.table(), rename.from(), rename.to()).isEmpty()) {
                problems.add("Renaming " + rename.table() + "." + rename.from()
                        + " needs a trigger that keeps " + rename.from() + " and " + rename.to()
                        + " equal while the old version runs, which Galmeren can't write for " + dialect.id() + ".");
            }
        }

        // The middle state is built from the previous schema with table renames already applied,
        // so its tables carry their new names and match the current schema by name.
        SchemaModel renamed = Renames.applyTables(previous, tableRenames);
        SchemaModel middle = middle(renamed, current, columnRenames, notes, problems);

        // Column renames are left out of this diff, so a renamed column appears as a new column
        // next to the old one, not as a rename.
        List<Operation> expand = new ArrayList<>(Renames.diff(previous, middle, tableRenames, List.of()));
        List<Operation> expandReverse = new ArrayList<>();
        List<Operation> contract = new ArrayList<>();
        List<Operation> contractReverse = new ArrayList<>(new DiffEngine().diff(current, middle));

        // Keep the old and the new name of every renamed column equal while both
        // versions run: triggers in the middle, plain drops in the end state.
        for (Renames.ColumnRename rename : columnRenames) {
            List<String> sync = dialect.syncColumns(rename.table(), rename.from(), rename.to());
            List<String> unsync = dialect.dropSyncColumns(rename.table(), rename.from(), rename.to());
            String table = dialect.tableName(rename.table());
            String from = dialect.identifier(rename.from());
            String to = dialect.identifier(rename.to());
            // Triggers go in before the backfill, so rows written between the two steps are still
            // kept equal.
            sync.forEach(sql -> expand.add(new RunSql(sql, true)));
            expand.add(new RunSql("UPDATE " + table + " SET " + to + " = " + from, true));
            unsync.forEach(sql -> expandReverse.add(new RunSql(sql, true)));
            unsync.forEach(sql -> contract.add(new RunSql(sql, true)));
            sync.forEach(sql -> contractReverse.add(new RunSql(sql, true)));
            // Undoing the contract copies from the new name back to the old, since only the new
            // column was written after the contract ran.
            contractReverse.add(new RunSql("UPDATE " + table + " SET " + from + " = " + to, true));
        }

        // A renamed table needs a writable view while the old version still runs.
        for (Renames.TableRename rename : tableRenames) {
            // The view lists the old table's columns, so the old version sees the shape it
            // expects.
            SchemaModel.Table old = previous.table(rename.from());
            String view = "CREATE VIEW " + dialect.tableName(rename.from()) + " AS SELECT "
                    + String.join(", ", old.columns().stream().map(c -> dialect.identifier(c.name())).toList())
                    + " FROM " + dialect.tableName(rename.to());
            String drop = "DROP VIEW " + dialect.tableName(rename.from());
            expand.add(new RunSql(view, true));
            // Put first so the view is dropped before the rename of its underlying table is
            // undone.
            expandReverse.add(0, new RunSql(drop, true));
            // Put first so the view goes before any contract step drops columns it selects.
            contract.add(0, new RunSql(drop, true));
            contractReverse.add(new RunSql(view, true));
        }

        // Rollback leaves NOT NULL columns that the new version dropped or made nullable
        // nullable, since rows the new version wrote may have no value for them.
        SchemaModel rolledBack = keepNullable(previous, renamed, current, tableRenames, columnRenames);
        for (SchemaModel.Table table : previous.tables()) {
            for (SchemaModel.Column column : table.columns()) {
                // rolledBack keeps every previous table and column under its old name, so this
                // lookup finds it.
                if (!column.nullable() && rolledBack.table(table.name()).column(column.name()).nullable()) {
                    // Inserted at the front, so these notes open the reverse script.
                    expandReverse.add(0, new RunSql("-- " + table.name() + "." + column.name()
                            + " stays nullable: rows the new version wrote have no value for it", true));
                }
            }
        }
        // Reverse targets rolledBack, not previous, so NOT NULL columns the new version dropped or
        // made nullable come back nullable.
        expandReverse.addAll(Renames.reverse(rolledBack, middle, tableRenames, List.of()));

        List<Operation> tighten = new DiffEngine().diff(middle, current);
        contract.addAll(tighten);
        // With nothing to contract there is nothing to undo, so the reverse list is emptied.
        if (tighten.isEmpty() && contract.isEmpty()) {
            contractReverse.clear();
        }
        for (Operation operation : tighten) {
            // Only brand-new NOT NULL columns get this note; rename targets are filled by the
            // backfill and the sync trigger.
            if (operation instanceof AlterColumn alter && alter.nullabilityChanged() && !alter.after().nullable()) {
                SchemaModel.Table before = renamed.table(alter.table());
                boolean newColumn = before == null || before.column(alter.after().name()) == null;
                boolean renamedColumn = columnRenames.stream()
                        .anyMatch(r -> r.table().equals(alter.table()) && r.to().equals(alter.after().name()));
                if (newColumn && !renamedColumn) {
                    notes.add(alter.table() + "." + alter.after().name()
                            + " is NOT NULL in the contract migration. Rows written by the old version have no value: "
                            + "fill them before it runs, for example in the expand migration "
                            + "(UPDATE " + alter.table() + " SET " + alter.after().name() + " = ... WHERE "
                            + alter.after().name() + " IS NULL).");
                }
            }
        }
        return new Plan(middle, expand, expandReverse, rolledBack, contract, contractReverse, notes, problems);
    }

    /** The previous schema with NOT NULL columns that the current one drops or makes nullable made nullable. */
    private static SchemaModel keepNullable(SchemaModel previous, SchemaModel renamed, SchemaModel current,
                                            List<Renames.TableRename> tableRenames, List<Renames.ColumnRename> columnRenames) {
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table table : previous.tables()) {
            // The first matching table rename gives the current name; unrenamed tables keep
            // theirs.
            String now = tableRenames.stream().filter(r -> r.from().equals(table.name()))
                    .map(Renames.TableRename::to).findFirst().orElse(table.name());
            SchemaModel.Table target = current.table(now);
            // Tables the current schema drops, or that the renamed schema lacks, are kept
            // unchanged.
            if (target == null || renamed.table(now) == null) {
                tables.add(table);
                continue;
            }
            // A NOT NULL column the current table lacks becomes nullable unless it is renamed,
            // since the sync trigger fills a renamed one; so does one the current table allows null in.
            List<SchemaModel.Column> columns = table.columns().stream()
                    .map(c -> (target.column(c.name()) == null || target.column(c.name()).nullable())
                            && !c.nullable()
                            && columnRenames.stream().noneMatch(r -> r.table().equals(now) && r.from().equals(c.name()))
                                    ? with(c, true, c.unique()) : c)
                    .toList();
            tables.add(new SchemaModel.Table(table.name(), columns, table.primaryKey(), table.indexes(),
                    table.foreignKeys(), table.checks(), table.comment()));
        }
        return new SchemaModel(tables, previous.sequences());
    }

    /** The state both versions can live with: nothing old dropped, nothing new demanded. */
    private static SchemaModel middle(SchemaModel previous, SchemaModel current,
                                      List<Renames.ColumnRename> columnRenames,
                                      List<String> notes, List<String> problems) {
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table old : previous.tables()) {
            SchemaModel.Table now = current.table(old.name());
            // Tables dropped by the current schema stay in the middle state for the old version.
            if (now == null) {
                tables.add(old);
                continue;
            }
            Map<String, String> renames = new HashMap<>();
            columnRenames.stream().filter(r -> r.table().equals(old.name())).forEach(r -> renames.put(r.from(), r.to()));
            // A key change is only reported; the table is still built with the old primary key.
            if (!samePrimaryKey(old, now, renames)) {
                problems.add("The primary key of " + old.name()
                        + " changes. Change it in a migration of its own, without --zero-downtime.");
            }
            tables.add(middleTable(old, now, renames, notes));
        }
        for (SchemaModel.Table now : current.tables()) {
            if (previous.table(now.name()) == null) {
                tables.add(now);
            }
        }
        List<SchemaModel.Sequence> sequences = new ArrayList<>(previous.sequences());
        for (SchemaModel.Sequence sequence : current.sequences()) {
            if (previous.sequence(sequence.name()) == null) {
                sequences.add(sequence);
            }
        }
        return new SchemaModel(tables, sequences);
    }

    private static SchemaModel.Table middleTable(SchemaModel.Table old, SchemaModel.Table now,
                                                 Map<String, String> renames, List<String> notes) {
        List<SchemaModel.Column> columns = new ArrayList<>();
        for (SchemaModel.Column column : old.columns()) {
            SchemaModel.Column target = now.column(column.name());
            if (target == null) {
                // Dropped columns stay but become nullable, so inserts from the new version, which
                // omit them, still succeed.
                columns.add(with(column, true, column.unique()));
                continue;
            }
            columns.add(middleColumn(old.name(), column, target, notes));
        }
        for (SchemaModel.Column column : now.columns()) {
            if (old.column(column.name()) != null) {
                continue;
            }
            boolean renameTarget = renames.containsValue(column.name());
            // A NOT NULL column with a default or identity can be required at once, because the
            // database fills it on old-version inserts.
            boolean required = !column.nullable() && column.defaultValue() == null && !column.identity();
            // Required columns without a default are born nullable and stay
            // nullable until the contract migration tightens them.
            columns.add(with(column, column.nullable() || required || renameTarget, false));
        }

        List<SchemaModel.Index> indexes = new ArrayList<>();
        for (SchemaModel.Index index : old.indexes()) {
            SchemaModel.Index target = find(now.indexes(), index.name());
            if (index.unique() && !index.equals(target)) {
                continue; // a unique index that changes or goes away is left out of the middle state
            }
            indexes.add(index);
        }
        for (SchemaModel.Index index : now.indexes()) {
            // New unique indexes wait for the contract migration, since old-version writes may
            // break them.
            if (!index.unique() && find(old.indexes(), index.name()) == null) {
                indexes.add(index);
            }
        }
        // Only foreign keys and checks present in both versions are kept, so neither version's
        // writes hit a rule the other doesn't know.
        List<SchemaModel.ForeignKey> keys = old.foreignKeys().stream().filter(now.foreignKeys()::contains).toList();
        List<SchemaModel.Check> checks = old.checks().stream().filter(now.checks()::contains).toList();
        return new SchemaModel.Table(now.name(), columns, old.primaryKey(), indexes, keys, checks, now.comment());
    }

    private static SchemaModel.Column middleColumn(String table, SchemaModel.Column old, SchemaModel.Column now,
                                                   List<String> notes) {
        boolean widens = widens(old, now);
        // A widening type serves both versions; otherwise the old type stays so old-version values
        // still fit.
        SchemaModel.Column type = widens ? now : old;
        if (!widens) {
            notes.add(table + "." + now.name() + " keeps its old type until the contract migration: the old version "
                    + "may still write values that don't fit the new one.");
        }
        // Nullable if either side allows null, unique only if both require it; default, sequence
        // and comment follow the new version.
        return new SchemaModel.Column(now.name(), type.sqlType(), old.nullable() || now.nullable(),
                type.length(), type.precision(), type.scale(), now.defaultValue(), old.unique() && now.unique(),
                type.identity(), now.sequenceName(), type.logicalType(), now.comment());
    }

    // Generalisation ladders: moving from an earlier rung to a later one loses nothing.
    private static final List<List<String>> LADDERS = List.of(
            List.of("tinyint", "smallint", "integer", "bigint"),
            List.of("float", "double"),
            List.of("varchar", "text"),
            List.of("nvarchar", "text"));

    /** A widening change is safe to serve from the old and the new version alike. */
    static boolean widens(SchemaModel.Column old, SchemaModel.Column now) {
        AlterColumn change = new AlterColumn("", old, now);
        // A non-destructive change always counts as widening.
        if (!change.destructive()) {
            return true;
        }
        // Ladders only apply to logical types without an explicit SQL type and with unchanged identity.
        if (old.identity() != now.identity() || explicit(old) || explicit(now)) {
            return false;
        }
        for (List<String> ladder : LADDERS) {
            int from = ladder.indexOf(old.logicalType());
            int to = ladder.indexOf(now.logicalType());
            // For example integer to bigint is rung 2 to 3 and widens; bigint to integer does not,
            // and a type outside every ladder never widens.
            if (from >= 0 && to > from) {
                return true;
            }
        }
        return false;
    }

    private static boolean explicit(SchemaModel.Column column) {
        // A SQL type equal to the logical type ignoring case, such as INTEGER for integer, is not
        // explicit.
        return column.sqlType() != null && !column.sqlType().equalsIgnoreCase(column.logicalType());
    }

    private static SchemaModel.Column with(SchemaModel.Column c, boolean nullable, boolean unique) {
        return new SchemaModel.Column(c.name(), c.sqlType(), nullable, c.length(), c.precision(), c.scale(),
                c.defaultValue(), unique, c.identity(), c.sequenceName(), c.logicalType(), c.comment());
    }

    private static boolean samePrimaryKey(SchemaModel.Table old, SchemaModel.Table now, Map<String, String> renames) {
        List<String> before = old.primaryKey() == null ? List.of() : old.primaryKey().columns();
        List<String> after = now.primaryKey() == null ? List.of() : now.primaryKey().columns();
        // A key over a renamed column counts as changed even when the column lists are equal.
        return before.equals(after) && before.stream().noneMatch(renames::containsKey);
    }

    private static SchemaModel.Index find(List<SchemaModel.Index> indexes, String name) {
        // Objects.equals lets an unnamed index match another unnamed one.
        return indexes.stream().filter(i -> Objects.equals(i.name(), name)).findFirst().orElse(null);
    }
}
