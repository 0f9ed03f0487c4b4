/*
 * Builds one HTML report from the entity model, the snapshot, local migration files and, when a
 * URL is configured, the live database, then records its counts as command results. The schema
 * shown comes from the entities first, then the snapshot, then the live database. A failure while
 * reading entities or reaching the database becomes a note on the page rather than an error, so a
 * page is written either way.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galmeren.dialect.Dialect;
import org.galmeren.diff.Migrations;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.lint.SqlLinter;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.RuntimeJdbc;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.verify.SchemaComparator;

/** {@code galmeren report}: one HTML artifact for review and archival. */
final class ReportCommand implements Command {

    @Override
    public String name() {
        return "report";
    }

    @Override
    public Group group() {
        return Group.SAFETY;
    }

    @Override
    public String summary() {
        return "Write an HTML report: schema, migrations, lint findings, drift";
    }

    @Override
    public String usage() {
        return "galmeren report [--html <file>] [--json]";
    }

    @Override
    public String description() {
        return "Writes one HTML page (default galmeren-report.html) for reviews and CI artifacts: the"
                + "\nschema with a diagram, entity changes that have no migration yet, every migration with"
                + "\nits status and lint findings, and drift between the database and the snapshot. Parts"
                + "\nthat need the database are skipped when it can't be reached.";
    }

    @Override
    public List<String> options() {
        return List.of("--html", "--json", "--env", "--schemas", "--dialect", "--package", "--naming",
                "--extractor", "--schema-file", "--scratch-url", "--url", "--user", "--password",
                "--password-file", "--locations", "--classpath", "--no-build", "--database");
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        PrintStream out = context.out();
        PrintStream err = context.err();
        Dialect dialect = project.dialect(true, err);
        // A relative --html path is resolved against the user.dir working directory, so
        // "out/r.html" run from /work becomes /work/out/r.html.
        Path target = Path.of(context.args().option("--html", "galmeren-report.html"));
        if (!target.isAbsolute()) {
            target = Path.of(System.getProperty("user.dir")).resolve(target);
        }
        SchemaModel schema = null;
        List<String> unmigrated = null;
        String entitiesNote = null;
        String schemaSource;
        try {
            // Any exception here leaves schema, unmigrated and schemaSource null, and its
            // description becomes entitiesNote.
            EntityChanges changes = EntityChanges.read(context, dialect, project.hasUrl(), false);
            schema = changes.current();
            schemaSource = "entities (" + changes.source() + ")";
            unmigrated = changes.operations().stream().map(Migrations::summary).toList();
        } catch (Exception e) {
            entitiesNote = "The entities could not be read: " + Errors.describe(e);
            schemaSource = null;
        }
        if (schema == null && Files.exists(project.snapshot())) {
            // Without entities the snapshot describes the schema.
            schema = SnapshotStore.load(project.snapshot());
            schemaSource = "snapshot (" + project.display(project.snapshot()) + ")";
        }
        // Migrations: local files are always listed; statuses and drift need the database,
        // which is optional here.
        List<Migration> migrations = project.migrationsToRun(true);
        List<HtmlReport.MigrationRow> rows = new ArrayList<>();
        Set<String> pending = new HashSet<>();
        List<SchemaComparator.Difference> drift = null;
        String databaseNote = null;
        String database = null;
        if (!project.hasUrl()) {
            databaseNote = "No database URL is configured, so the status of the migrations and drift were "
                    + "not checked.";
        } else {
            database = RuntimeJdbc.sanitizeUrl(project.credentials().url());
            try (Connection connection = project.connect()) {
                // Each schema is visited in turn, and a null name keeps the connection's current
                // schema. Rows carry the schema name, so one version can appear once per schema.
                for (String name : project.schemasOrDefault()) {
                    if (name != null) {
                        Project.useSchema(connection, name);
                    }
                    for (MigrationRunner.MigrationStatus row
                            : context.migrationRunner().statusOf(connection, migrations)) {
                        rows.add(new HtmlReport.MigrationRow(name, row.version(),
                                row.state().name(), row.detail()));
                        // Both PENDING and OUTDATED count as pending. The set is keyed by version
                        // only, so a version pending in two schemas counts once in the "pending"
                        // result.
                        if (row.state() == MigrationRunner.State.PENDING
                                || row.state() == MigrationRunner.State.OUTDATED) {
                            pending.add(row.version());
                        }
                    }
                }
                // The live model is read once, after the status loop, on the same connection.
                SchemaModel live = DatabaseSchemaReader.read(connection);
                if (Files.exists(project.snapshot())) {
                    // Drift is computed only when a snapshot file exists. Otherwise drift stays
                    // null, which the results report as null rather than zero.
                    drift = SchemaComparator.compare(SnapshotStore.load(project.snapshot()), live, dialect.id());
                }
                // The live database is the last fallback for the schema, used only when neither
                // the entities nor the snapshot gave one.
                if (schema == null) {
                    schema = live;
                    schemaSource = "database";
                }
            } catch (Exception e) {
                databaseNote = "The database could not be reached, so the status of the migrations and "
                        + "drift were not checked: " + Errors.describe(e);
                // Statuses collected before the failure are dropped, and the pending ones with them,
                // so the report never shows a partial, misleading status list.
                rows.clear();
                pending.clear();
            }
        }
        // With no status rows (no URL, a failed connection, or no statuses returned), the local
        // migrations are listed in MigrationRunner.ORDER with a null schema and a null state, so
        // the page still shows them.
        if (rows.isEmpty()) {
            migrations.stream().sorted(MigrationRunner.ORDER)
                    .forEach(m -> rows.add(new HtmlReport.MigrationRow(null, m.version(), null, "")));
        }
        // Lint, per file.
        List<SqlLinter.Finding> findings = new ArrayList<>();
        // Every migration file is linted, whatever its status. The last argument tells the linter
        // whether explicit schemas are configured.
        for (Path file : project.migrationFiles()) {
            findings.addAll(SqlLinter.lint(project.display(file), Files.readString(file),
                    dialect.id(), !project.schemas().isEmpty()));
        }
        // The timestamp is in UTC at minute precision, so the page reads the same whatever the
        // machine's time zone.
        String generated = ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'"));
        // getFileName is null for a root path such as "/", so the full path string is used as the
        // project name instead.
        String name = project.root().getFileName() == null ? project.root().toString()
                : project.root().getFileName().toString();
        HtmlReport.Data data = new HtmlReport.Data(name, Version.current(), generated,
                dialect, database, schemaSource, schema, entitiesNote, unmigrated, rows, pending,
                findings, project.displayMigrations(), drift, databaseNote);
        // Parent directories are created first, so a nested --html path works. Files.writeString
        // then creates the file or truncates an existing one.
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.writeString(target, HtmlReport.render(data));
        context.result("file", project.display(target));
        context.result("summary", HtmlReport.summary(data));
        // The counts mirror the rendered data. For unmigrated changes and drift, null means the
        // check did not run, which keeps it apart from a count of zero.
        context.result("tables", schema == null ? 0 : schema.tables().size());
        context.result("migrations", rows.size());
        context.result("pending", pending.size());
        context.result("lintFindings", findings.size());
        context.result("unmigratedChanges", unmigrated == null ? null : unmigrated.size());
        context.result("driftDifferences", drift == null ? null : drift.size());
        out.println("Wrote " + project.display(target) + ": " + HtmlReport.summary(data) + ".");
        // OK is returned even when the entities or the database failed, because those failures are
        // shown as notes in the report.
        return ExitCode.OK;
    }
}
