/*
 * Handles the status command. run needs a URL, collects the project's migrations, and opens one
 * connection. For each schema, or just the default when it is null, it prints every
 * MigrationStatus row from the MigrationRunner, adds it to the JSON list "migrations", and counts
 * the rows in FAILED, CHANGED or MISSING. Any such row makes the exit code ERROR.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.List;

import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.runner.MigrationRunner.State;

/** {@code galmeren status} shows each migration's state in the database. */
final class StatusCommand implements Command {

    @Override
    public String name() {
        return "status";
    }

    @Override
    public Group group() {
        return Group.MIGRATING;
    }

    @Override
    public String summary() {
        return "Show which migrations are applied, pending or in trouble";
    }

    @Override
    public String usage() {
        return "galmeren status [--json]";
    }

    @Override
    public String description() {
        return """
                Lists every migration with its state in the database: APPLIED, PENDING, OUTDATED
                (a repeatable one that changed), SKIPPED (for another environment), and the ones
                that need attention: FAILED, CHANGED and MISSING ('galmeren help repair').
                Changes nothing. Exits with 1 when a migration needs attention.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--json", "--env", "--schemas", "--url", "--user", "--password", "--password-file",
                "--locations", "--java-package", "--classpath", "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        PrintStream out = context.out();
        // Checked before anything else, so a missing URL fails before migrations are gathered or a
        // connection is opened.
        project.requireUrl();
        List<Migration> migrations = project.migrationsToRun(true);
        MigrationRunner runner = context.migrationRunner();
        int problems = 0;
        try (Connection connection = project.connect()) {
            for (String schema : project.schemasOrDefault()) {
                // A null schema stands for the connection's default. There is no schema switch and
                // no header, so the rows print without a schema line.
                if (schema != null) {
                    Project.useSchema(connection, schema);
                    out.println("Schema " + schema + ":");
                }
                // Every schema is checked against the same migrations, over the same connection,
                // after the schema switch above.
                List<MigrationRunner.MigrationStatus> rows = runner.statusOf(connection, migrations);
                for (MigrationRunner.MigrationStatus row : rows) {
                    // The state is padded to nine characters so the versions line up. PENDING,
                    // seven letters, gets two spaces before the separator.
                    out.println(String.format("  %-9s %s  %s", row.state(), row.version(), row.detail()));
                    // The JSON entry carries the schema as well, which is null for the default, so
                    // rows from different schemas stay apart.
                    context.resultList("migrations").add(JsonOut.object("schema", schema, "version", row.version(),
                            "state", row.state(), "detail", row.detail()));
                }
                if (rows.isEmpty()) {
                    out.println("  No migrations in " + project.displayMigrations() + ".");
                }
                // The counts add up across all schemas. Rows that are APPLIED, PENDING, OUTDATED
                // or SKIPPED are never counted.
                problems += (int) rows.stream().filter(row -> row.state() == State.FAILED
                        || row.state() == State.CHANGED || row.state() == State.MISSING).count();
            }
        }
        if (problems > 0) {
            context.err().println(problems + " migration(s) need attention. See 'galmeren help repair'.");
        }
        // ExitCode.ERROR reports that a migration needs attention, even though status changes
        // nothing.
        return problems > 0 ? ExitCode.ERROR : ExitCode.OK;
    }
}
