/*
 * Reports, for each configured environment, which project migrations its database has applied,
 * which are pending or in trouble, and whether its schema differs from the stored snapshot. run
 * gathers the environments, migrations and optional snapshot, then ask starts one report task per
 * environment at the same time and waits for all of them under one shared deadline. Each task
 * opens its own connection and publishes it through an AtomicReference so that ask can abort it
 * afterwards, even when the task is stuck. The resulting Report records are rendered by print as
 * an aligned table or by json, and run derives the exit code from them.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.galmeren.cli.Environments.Environment;
import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.RuntimeJdbc;
import org.galmeren.runner.DatabaseMigrationLock;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.util.Log;
import org.galmeren.verify.SchemaComparator;

/** Shows every environment's migration state and drift, side by side, without changing anything. */
final class EnvironmentsCommand implements Command {

    /**
     * Used when --timeout is absent or blank; it limits the whole parallel check, not each
     * environment separately.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    @Override
    public String name() {
        return "environments";
    }

    @Override
    public Group group() {
        return Group.SAFETY;
    }

    @Override
    public String summary() {
        return "Show every environment's migrations and drift side by side";
    }

    @Override
    public String usage() {
        return "galmeren environments [--environments <a,b>] [--no-drift] [--timeout <duration>] [--json]";
    }

    @Override
    public String description() {
        return "Asks each environment's database (galmeren.environments.<name>.url) which migrations\n"
                + "it has applied, lists what is pending there and whether its schema drifted from the\n"
                + "snapshot, without changing anything. Migrations marked '-- galmeren:env' count only\n"
                + "in the environments they name. Exits with code 1 when an environment can't be\n"
                + "reached or a migration failed, changed or is missing there, and 2 when drift is\n"
                + "found; pending migrations alone exit with 0.";
    }

    @Override
    public List<String> options() {
        // Only the first four options are read in this class.
        return List.of("--environments", "--no-drift", "--timeout", "--json",
                "--locations", "--java-package", "--classpath", "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        Args args = context.args();
        var out = context.out();

        List<Environment> environments = Environments.of(project, args.option("--environments"));
        List<Migration> migrations = project.migrationsToRun(true);
        // A null snapshot makes each report skip the schema comparison and show the noDrift note
        // instead.
        SchemaModel snapshot = args.flag("--no-drift") || !Files.exists(project.snapshot())
                ? null : SnapshotStore.load(project.snapshot());
        // Only shown when snapshot is null: the flag gives "not checked", otherwise the snapshot
        // file was missing.
        String noDrift = args.flag("--no-drift") ? "not checked" : "no snapshot";

        Duration timeout = timeout(args);
        // The raw option text is passed separately so the timeout message repeats what the user
        // typed, falling back to "30s".
        List<Report> reports = ask(context, project, environments, migrations, snapshot, noDrift, timeout,
                args.option("--timeout", "30s"));
        if (args.flag("--json")) {
            out.println(JsonOut.write(JsonOut.object(
                    "migrations", project.displayMigrations(),
                    "environments", reports.stream().map(EnvironmentsCommand::json).toList())));
        } else {
            print(out, project, migrations, reports);
        }

        // An error means the environment could not be reached or read; problems are FAILED,
        // CHANGED or MISSING rows; drift counts only when a comparison ran and found differences.
        boolean failed = reports.stream().anyMatch(report -> report.error() != null);
        boolean problems = reports.stream().anyMatch(report -> !report.problems().isEmpty());
        boolean drifted = reports.stream().anyMatch(report -> report.drift() != null && !report.drift().isEmpty());

        // The hint goes to the error stream and only in text mode.
        if (problems && !args.flag("--json")) {
            context.err().println("Some migrations need attention. See 'galmeren help repair'.");
        }

        // One environment we couldn't reach, or a migration that failed, changed or vanished there,
        // is an error; otherwise a difference from the snapshot is, and pending migrations simply
        // aren't applied yet
        return failed || problems ? ExitCode.ERROR : drifted ? ExitCode.CHANGES_DETECTED : ExitCode.OK;
    }

    /**
     * A blank value gives the 30 second default; anything else must parse, such as "2m" or
     * "500ms", or the user gets a usage error with examples.
     */
    private static Duration timeout(Args args) {
        String value = args.option("--timeout");
        if (Project.blank(value)) {
            return DEFAULT_TIMEOUT;
        }
        try {
            return DatabaseMigrationLock.parseTimeout(value);
        } catch (IllegalArgumentException e) {
            throw new UsageException("Invalid timeout '" + value + "'.", "Use a duration such as 30s, 2m or 500ms.");
        }
    }

    /**
     * Asks every environment at once. A thread stuck in a database call can't be interrupted, so
     * each connection stays reachable and is aborted on the way out.
     */
    private static List<Report> ask(CommandContext context, Project project, List<Environment> environments,
                                    List<Migration> migrations, SchemaModel snapshot, String noDrift,
                                    Duration timeout, String timeoutText) throws Exception {
        // This loader is handed to every task for RuntimeJdbc.connect.
        ClassLoader loader = project.loader(false);
        // One thread per environment so all of them are asked at once; daemon threads cannot keep
        // the JVM alive if a driver call never returns.
        ExecutorService pool = Executors.newFixedThreadPool(environments.size(), task -> {
            Thread thread = new Thread(task, "galmeren-environment");
            thread.setDaemon(true);
            return thread;
        });
        // Index i of this list, of futures and of environments all belong to the same environment.
        List<AtomicReference<Connection>> connections = new ArrayList<>();
        try {
            List<Future<Report>> futures = new ArrayList<>();
            for (Environment environment : environments) {
                // Each task gets its own runner bound to that environment's env value.
                MigrationRunner runner = context.migrationRunner().withEnvironment(environment.env());
                AtomicReference<Connection> connection = new AtomicReference<>();
                connections.add(connection);
                futures.add(pool.submit(() -> report(loader, runner, environment, migrations, snapshot, noDrift,
                        connection)));
            }
            // One shared deadline for everybody
            long deadline = System.nanoTime() + timeout.toNanos();
            List<Report> reports = new ArrayList<>();
            for (int i = 0; i < futures.size(); i++) {
                Environment environment = environments.get(i);
                try {
                    // Each wait uses only what is left of the shared deadline, so with a 30s
                    // timeout and a first environment taking 20s the second gets at most 10s more;
                    // once the deadline has passed the wait is zero, yet results that are already
                    // done are still collected. Reports stay in the order of environments.
                    reports.add(futures.get(i).get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
                } catch (TimeoutException e) {
                    // A connection still held at the deadline means the database was reached but
                    // stalled, which print shows as "error:" rather than "can't connect:".
                    reports.add(Report.failed(environment, connections.get(i).get() != null,
                            "no answer within " + timeoutText + " (--timeout)"));
                } catch (ExecutionException e) {
                    // report only lets exceptions escape before a connection exists, so such a
                    // failure counts as unreachable.
                    reports.add(Report.failed(environment, false, firstLine(e.getCause())));
                }
            }
            return reports;
        } finally {
            // Runs on every exit, including timeouts, and aborts any connection a task still holds
            // so its blocked call can end; abort with Runnable::run does its work on this thread,
            // and any failure, including a LinkageError, is only logged.
            for (AtomicReference<Connection> connection : connections) {
                Connection open = connection.get();
                if (open != null) {
                    try {
                        open.abort(Runnable::run);
                    } catch (Exception | LinkageError e) {
                        Log.debug("Could not abort a connection: {}", e.getMessage());
                    }
                }
            }
            // Interrupts remaining tasks; those stuck in a driver call stay behind as daemon
            // threads.
            pool.shutdownNow();
        }
    }

    private static String firstLine(Throwable error) {
        // Keeps the table to one line per environment; an empty description gives "".
        return Errors.describe(error).lines().findFirst().orElse("");
    }

    private static Report report(ClassLoader loader, MigrationRunner runner, Environment environment,
                                 List<Migration> migrations, SchemaModel snapshot, String noDrift,
                                 AtomicReference<Connection> open) throws Exception {
        // A failure to connect propagates to ask; once connected, any exception becomes a failed
        // report with reached set to true.
        try (Connection connection = RuntimeJdbc.connect(loader, environment.url(), environment.user(),
                environment.password())) {
            open.set(connection);
            try {
                return report(connection, runner, environment, migrations, snapshot, noDrift);
            } catch (Exception e) {
                return Report.failed(environment, true, firstLine(e));
            } finally {
                // Cleared before try-with-resources closes the connection, so ask's cleanup never
                // aborts a connection that this task has finished with.
                open.set(null);
            }
        }
    }

    private static Report report(Connection connection, MigrationRunner runner, Environment environment,
                                 List<Migration> migrations, SchemaModel snapshot, String noDrift) throws Exception {
        List<MigrationRunner.MigrationStatus> rows = runner.statusOf(connection, migrations);
        // Repeatable migrations are ignored; appliedAt values are compared as text, so uniformly
        // formatted timestamps order by time, and on a tie the later entry in the list wins.
        MigrationRunner.AppliedMigration last = runner.applied(connection).stream()
                .filter(applied -> !applied.version().startsWith("R__"))
                // The most recent, not the one with the greatest version
                .reduce((a, b) -> String.valueOf(b.appliedAt()).compareTo(String.valueOf(a.appliedAt())) >= 0 ? b : a)
                .orElse(null);

        // The checks run in a fixed order: no snapshot, then pending migrations, then an unknown
        // dialect, and only then is the live schema read and compared.
        if (snapshot == null) {
            return new Report(environment, true, null, rows, last, null, noDrift);
        }
        // Drift isn't checked while migrations are still pending there
        if (rows.stream().anyMatch(row -> row.state() == MigrationRunner.State.PENDING)) {
            return new Report(environment, true, null, rows, last, null, "not checked (pending)");
        }
        // The comparator needs the dialect id, so a database without a dialect gets a note instead
        // of a drift list.
        Dialect dialect = Dialects.forConnection(connection).orElse(null);
        if (dialect == null) {
            return new Report(environment, true, null, rows, last, null, "unknown database");
        }
        SchemaModel actual = DatabaseSchemaReader.read(connection, null);
        return new Report(environment, true, null, rows, last, SchemaComparator.compare(snapshot, actual, dialect.id()), null);
    }

    private static void print(PrintStream out, Project project, List<Migration> migrations,
                              List<Report> reports) throws Exception {
        // The heading counts only versioned migrations, matching the Applied and Pending columns,
        // which also leave out repeatable ones.
        long versioned = migrations.stream().filter(migration -> migration.kind() == Migration.Kind.VERSIONED).count();
        out.println("Environments for " + project.displayMigrations() + " (" + versioned + " migration(s)):");
        out.println();

        // The header is row 0, so table row r belongs to report r - 1.
        List<String[]> table = new ArrayList<>();
        table.add(new String[]{"Environment", "Applied", "Pending", "Last applied", "Drift"});
        for (Report report : reports) {
            MigrationRunner.AppliedMigration last = report.last();
            table.add(report.error() != null
                    // A failed environment gets only its name; the error follows on the same line
                    ? new String[]{report.environment().name()}
                    : new String[]{
                    report.environment().name(),
                    String.valueOf(report.applied()),
                    String.valueOf(report.versions(MigrationRunner.State.PENDING).size()),
                    last == null ? "none" : last.version() + ", " + minutes(last.appliedAt()),
                    report.driftText()});
        }
        // Failed rows hold only a name, so they widen only the first column.
        int[] widths = new int[5];
        table.forEach(row -> {
            for (int i = 0; i < row.length; i++) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        });
        for (int r = 0; r < table.size(); r++) {
            String[] row = table.get(r);
            StringBuilder line = new StringBuilder("  ");
            for (int i = 0; i < row.length; i++) {
                // The last cell is not padded, which keeps trailing spaces off the line.
                line.append(i == row.length - 1 ? row[i] : pad(row[i], widths[i]) + "  ");
            }
            // Only failed reports produce one-cell rows, since the header has five. With a first
            // column 11 wide and a name "qa", 11 spaces follow, so the reason starts where the
            // Applied column starts.
            if (row.length == 1) {
                // Only the environment name is in the row, the reason follows it on the same line
                line.append(" ".repeat(widths[0] - row[0].length() + 2))
                        .append(reports.get(r - 1).reached() ? "error: " : "can't connect: ")
                        .append(reports.get(r - 1).error());
            }
            out.println(line.toString().stripTrailing());
        }

        // Everything that needs attention again, one line each: pending migrations, problems and drift
        boolean details = false;
        // Failed reports have no rows and no drift, so they add no notes here; the blank separator
        // line is printed once, before the first note.
        for (Report report : reports) {
            String name = report.environment().name();
            List<String> pending = report.versions(MigrationRunner.State.PENDING);
            List<String> notes = new ArrayList<>();
            if (!pending.isEmpty()) {
                notes.add(name + ": pending " + String.join(", ", pending));
            }
            for (MigrationRunner.MigrationStatus problem : report.problems()) {
                notes.add(name + ": [!] " + problem.version() + " " + problem.state().name() + ": " + problem.detail());
            }
            if (report.drift() != null) {
                report.drift().forEach(difference -> notes.add(name + ": drift: " + difference));
            }
            if (notes.isEmpty()) {
                continue;
            }
            if (!details) {
                out.println();
                details = true;
            }
            notes.forEach(out::println);
        }
    }

    private static String pad(String text, int width) {
        // Text longer than the width is kept whole, never cut.
        return text + " ".repeat(Math.max(0, width - text.length()));
    }

    /** Up to the minute. */
    private static String minutes(String appliedAt) {
        // A value shaped like yyyy-MM-ddTHH:mm:ss.fff becomes yyyy-MM-dd HH:mm; values that are
        // shorter or differently shaped are shown as they are, and null shows as "null".
        String text = String.valueOf(appliedAt).replace('T', ' ');
        return text.length() > 16 && text.charAt(13) == ':' ? text.substring(0, 16) : text;
    }

    private static Object json(Report report) {
        Environment environment = report.environment();
        MigrationRunner.AppliedMigration last = report.last();
        // The URL is masked before output; drift is null when no comparison ran, and driftNote
        // then says why, while an empty list means the schema matched.
        return JsonOut.object(
                "name", environment.name(),
                "url", DiffCommand.masked(environment.url()),
                "reachable", report.reached(),
                "error", report.error(),
                "applied", report.applied(),
                "pending", report.versions(MigrationRunner.State.PENDING),
                "skipped", report.versions(MigrationRunner.State.SKIPPED),
                "lastApplied", last == null ? null
                        : JsonOut.object("version", last.version(), "appliedAt", last.appliedAt()),
                "problems", report.problems().stream()
                        .map(row -> JsonOut.object("version", row.version(), "state", row.state(),
                                "detail", row.detail())).toList(),
                "drift", report.drift() == null ? null
                        : report.drift().stream()
                                .map(difference -> JsonOut.object("kind", difference.kind(),
                                        "object", difference.object(), "detail", difference.detail())).toList(),
                "driftNote", report.driftNote());
    }

    /**
     * What we learned about one environment. When connecting or reading failed, no rows exist and
     * only {@code error} says why.
     */
    private record Report(Environment environment, boolean reached, String error,
                          List<MigrationRunner.MigrationStatus> rows, MigrationRunner.AppliedMigration last,
                          List<SchemaComparator.Difference> drift, String driftNote) {

        /** A report with no rows, only an error. */
        static Report failed(Environment environment, boolean reached, String error) {
            // Empty rows make versions, applied and problems all yield nothing, and a null drift
            // keeps failed reports out of the drift check in run.
            return new Report(environment, reached, error, List.of(), null, null, null);
        }

        /** Versions in the given state, without repeatable migrations. */
        List<String> versions(MigrationRunner.State state) {
            // Versions starting with "R__" are dropped so repeatable migrations never count as
            // applied, pending or skipped.
            return rows.stream()
                    .filter(row -> row.state() == state)
                    .map(MigrationRunner.MigrationStatus::version)
                    .filter(version -> !version.startsWith("R__"))
                    .toList();
        }

        long applied() {
            return versions(MigrationRunner.State.APPLIED).size();
        }

        /**
         * PENDING and SKIPPED rows are not problems; pending alone does not change the exit code.
         */
        List<MigrationRunner.MigrationStatus> problems() {
            return rows.stream()
                    .filter(row -> row.state() == MigrationRunner.State.FAILED
                            || row.state() == MigrationRunner.State.CHANGED
                            || row.state() == MigrationRunner.State.MISSING)
                    .toList();
        }

        String driftText() {
            // Null drift shows the note, an empty list "none", and three differences "3
            // difference(s)".
            return drift == null ? driftNote : drift.isEmpty() ? "none" : drift.size() + " difference(s)";
        }
    }
}
