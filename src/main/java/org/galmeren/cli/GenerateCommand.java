/*
 * Implements generate. It diffs the wanted schema against the snapshot, turns the difference into
 * forward operations with any requested renames, and writes them as the next numbered migration
 * alongside a rollback. In plain mode the diff is written as is; --keep-data reshapes the forward
 * and rollback steps to keep dropped data; --zero-downtime writes an expand migration now and
 * holds a contract migration in the pending folder. Afterwards it saves a per-migration snapshot
 * of the schema that migration reaches, and the project snapshot of the wanted schema. --release
 * and --rebuild-snapshot are separate actions that return early.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galmeren.dialect.Dialect;
import org.galmeren.diff.Migrations;
import org.galmeren.diff.Renames;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.diff.ZeroDowntime;
import org.galmeren.model.SchemaModel;
import org.galmeren.ops.Operation;

/**
 * {@code galmeren generate [<name>]} writes the changes of the entities (or the schema file) that
 * no migration holds yet as the next numbered migration, with its rollback, and moves the snapshot
 * on.
 */
final class GenerateCommand implements Command {

    @Override
    public String name() {
        return "generate";
    }

    @Override
    public Group group() {
        return Group.MIGRATING;
    }

    @Override
    public String summary() {
        return "Write a migration for what changed in the entities";
    }

    @Override
    public String usage() {
        return "galmeren generate [<name>] [--keep-data] [--zero-downtime] [--rename <renames>] | --release"
                + " | --rebuild-snapshot";
    }

    @Override
    public String description() {
        return """
                Compares the entities (or the schema file, galmeren.schema-file) with the snapshot
                in .galmeren and writes what changed as the next migration, 0001_<name>.sql on, with
                rollback/<the same name>, then moves the snapshot on. Without a snapshot it starts
                from the database when a URL is set, else from an empty schema.
                --keep-data: the rollback puts back the data of dropped tables and columns (kept in
                galmeren_backup_* tables; see 'galmeren backups').
                --rename a=b,orders.note=remark: renames a table, and a column of a table (named as
                it is now), instead of dropping and adding them.
                --zero-downtime: writes the expand migration, which the old and the new version of
                the application both run with, and holds the contract one in .galmeren/pending;
                --release makes it the next migration once the old version is gone.
                --rebuild-snapshot: after a generated migration was deleted, takes the snapshot
                back to the newest one left.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--keep-data", "--zero-downtime", "--rename", "--release", "--rebuild-snapshot", "--yes",
                "--json", "--dialect", "--package", "--naming", "--extractor", "--schema-file", "--scratch-url",
                "--image", "--url", "--user", "--password", "--password-file", "--locations", "--classpath",
                "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        Args args = context.args();
        PrintStream out = context.out();
        // Both early actions run before the check below, so they still work in a state that check
        // would refuse.
        if (args.flag("--rebuild-snapshot")) {
            return SnapshotAhead.rebuild(context);
        }
        if (args.flag("--release")) {
            List<Path> released = PendingContracts.release(project);
            released.forEach(file -> {
                out.println("Released " + project.display(file) + ".");
                context.resultList("released").add(project.display(file));
            });
            if (released.isEmpty()) {
                out.println("No contract migration is waiting in " + project.display(PendingContracts.folder(project)) + ".");
            }
            return ExitCode.OK;
        }
        SnapshotAhead.requireNone(project);
        Dialect dialect = project.dialect(true, context.err());
        // The database is used as the starting point only when a URL is configured, and names are
        // checked.
        EntityChanges changes = EntityChanges.read(context, dialect, project.hasUrl(), true);
        List<Renames.TableRename> tableRenames = new ArrayList<>();
        List<Renames.ColumnRename> columnRenames = new ArrayList<>();
        // Renames are parsed before the empty check, so a malformed --rename fails even when
        // nothing changed.
        renames(args.option("--rename"), tableRenames, columnRenames);
        SchemaModel before = changes.before();
        SchemaModel current = changes.current();
        if (changes.operations().isEmpty()) {
            out.println("Nothing to generate: " + changes.source() + " and the snapshot agree.");
            context.result("file", null);
            return ExitCode.OK;
        }
        // Zero-padded to four digits, so 7 becomes 0007; past 9999 the number simply grows longer.
        String number = String.format(Locale.ROOT, "%04d", project.nextNumber());
        List<Operation> forward = Renames.diff(before, current, tableRenames, columnRenames);
        // Without a name on the command line, the first operation's summary names the migration.
        String name = args.positionals.size() > 1 ? args.positionals.get(1) : Migrations.summary(forward.get(0));
        String base = baseName(number, name);
        String fileName = base + ".sql";
        Path migrations = project.migrations();
        String header = "-- " + Names.printable(changes.source()) + "\n";
        // The schema this migration leaves the database in; under zero-downtime it becomes the
        // plan's middle state.
        SchemaModel reached = current;
        if (args.flag("--zero-downtime")) {
            ZeroDowntime.Plan plan = ZeroDowntime.plan(before, current, tableRenames, columnRenames, dialect);
            if (!plan.problems().isEmpty()) {
                throw new UsageException("These changes can't be split for zero downtime: "
                        + String.join(" ", plan.problems()), "Generate them without --zero-downtime.");
            }
            // Each note goes into the header as its own SQL comment line.
            header += String.join("", plan.notes().stream().map(n -> "-- Note: " + Names.printable(n) + "\n").toList());
            forward = plan.expand();
            reached = plan.middle();
            MigrationSql.writeRollback(migrations, fileName, dialect, plan.expandReverse(), forward, reached, before);
            Path pending = PendingContracts.folder(project);
            // The contract takes the number after this one and the same name, so base
            // 0007_add_orders gives 0008_add_orders_contract.sql.
            String contract = String.format(Locale.ROOT, "%04d_%s_contract.sql", project.nextNumber().add(
                    java.math.BigInteger.ONE), base.substring(number.length() + 1));
            Files.createDirectories(pending);
            Files.writeString(pending.resolve(contract),
                    MigrationSql.render(dialect, plan.contract(), header, reached, current));
            MigrationSql.writeRollback(pending, contract, dialect, plan.contractReverse(), plan.contract(), current,
                    reached);
            // The pending contract's own snapshot records the full wanted schema, which that
            // contract finishes reaching.
            save(PendingContracts.schema(pending.resolve(contract)), current, dialect, changes, project);
            out.println("Held " + project.display(pending.resolve(contract))
                    + " until 'galmeren generate --release', once the old version no longer runs.");
            context.result("contract", project.display(pending.resolve(contract)));
        } else if (args.flag("--keep-data")) {
            // The reverse operations, renames included, go into the plan along with the original
            // schema and this migration's number, and the plan's warnings go to the error stream.
            KeepData.Plan plan = KeepData.apply(forward, Renames.reverse(before, current, tableRenames, columnRenames),
                    before, dialect, number);
            forward = plan.forward();
            MigrationSql.writeRollback(migrations, fileName, dialect, plan, forward, current, before);
            plan.warnings().forEach(warning -> context.err().println("Warning: " + warning));
        } else {
            MigrationSql.writeRollback(migrations, fileName, dialect,
                    Renames.reverse(before, current, tableRenames, columnRenames), forward, current, before);
        }
        // Each branch above has already written the rollback; only now is the forward migration
        // written and the snapshots moved on.
        Files.createDirectories(migrations);
        Files.writeString(migrations.resolve(fileName), MigrationSql.render(dialect, forward, header, before, reached));
        // The per-migration snapshot holds what this migration reaches, while the project snapshot
        // holds the full wanted schema, so the next generate starts from there even while a
        // contract is pending.
        save(project.historySnapshot(base), reached, dialect, changes, project);
        save(project.snapshot(), current, dialect, changes, project);
        out.println("Wrote " + project.display(migrations.resolve(fileName)) + " and its rollback:");
        Reports.printOperations(out, forward, dialect, null);
        context.result("file", project.display(migrations.resolve(fileName)));
        context.result("operations", forward.stream().map(Migrations::summary).toList());
        return ExitCode.OK;
    }

    /** A migration's base name: its number, then the name in lower case with '_' for the rest. */
    static String baseName(String number, String name) {
        // Runs of other characters collapse to one underscore, and a leading or trailing one is
        // dropped: ('0007', 'Add Orders!') gives 0007_add_orders.
        return number + "_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    private static void save(Path file, SchemaModel model, Dialect dialect, EntityChanges changes, Project project)
            throws Exception {
        // A schema-file model has no naming strategy, so null is stored for it.
        SnapshotStore.save(file, model, dialect.id(), changes.naming() == null ? null : changes.naming().id(),
                dialect.serverVersion());
    }

    /** Reads {@code a=b} as a table rename and {@code table.a=b} as a column rename, comma-separated. */
    private static void renames(String text, List<Renames.TableRename> tables, List<Renames.ColumnRename> columns) {
        if (Project.blank(text)) {
            return;
        }
        // String.split drops trailing empty pieces, so a trailing comma is ignored, but an empty
        // piece elsewhere, as in 'a=b,,c=d', is reported as not a rename.
        for (String rename : text.split(",")) {
            String[] sides = rename.trim().split("=");
            if (sides.length != 2 || sides[0].isBlank() || sides[1].isBlank()) {
                throw new UsageException("'" + rename.trim() + "' is not a rename.",
                        "Write old=new for a table and table.old=new for a column, separated by commas.");
            }
            // The last dot separates table from column, so 'app.orders.note=remark' renames column
            // note of table app.orders.
            int dot = sides[0].lastIndexOf('.');
            if (dot < 0) {
                tables.add(new Renames.TableRename(sides[0].trim(), sides[1].trim()));
            } else {
                columns.add(new Renames.ColumnRename(sides[0].substring(0, dot).trim(),
                        sides[0].substring(dot + 1).trim(), sides[1].trim()));
            }
        }
    }
}
