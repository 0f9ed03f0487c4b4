/*
 * Implements migrate. It loads the migrations with the Java ones and resolves --to to one version.
 * Then, on one connection, it handles each schema in turn: it reads which versions are applied,
 * narrows the list to the target, and either previews what would run or hands the list to
 * MigrationRunner.migrateAll. A listener records each applied version for the output and for the
 * "schemas" result, which gets one object per schema. The target and the run options are computed
 * once and shared by every schema.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.galmeren.api.MigrationListener;
import org.galmeren.dialect.Dialect;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.runner.SqlScript;

/**
 * {@code galmeren migrate [--to <migration>] [--sql | --dry-run] [--resume]} applies the pending
 * migrations, or shows what it would apply.
 */
final class MigrateCommand implements Command {

    /**
     * Group 1 is the number without a leading V or leading zeros: "V0005__x.sql" gives "5".
     */
    private static final Pattern NUMBER = Pattern.compile("^[vV]?0*(\\d+)");

    @Override
    public String name() {
        return "migrate";
    }

    @Override
    public Group group() {
        return Group.MIGRATING;
    }

    @Override
    public String summary() {
        return "Apply the pending migrations";
    }

    @Override
    public String usage() {
        return "galmeren migrate [--to <migration>] [--sql | --dry-run] [--resume]";
    }

    @Override
    public String description() {
        return """
                Applies the migrations the database hasn't got, in order, each in a transaction
                with its row in the history, under a lock that keeps other runs out.
                --to <migration> stops after that migration ("0005", "V5" or its file name).
                --sql prints the SQL it would run and --dry-run lists the migrations; neither
                changes anything. --resume runs a migration that failed before again.
                --table-lock-timeout (galmeren.table-lock-timeout, 5s unless set, 0 for none) is
                how long a statement waits for a table another session holds locked.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--to", "--sql", "--dry-run", "--resume", "--json", "--table-lock-timeout",
                "--env", "--schemas", "--lock-timeout", "--url", "--user", "--password", "--password-file",
                "--locations", "--java-package", "--classpath", "--no-build", "--database");
    }

    /**
     * The version of the migration the user named: its file name, with or without .sql, a
     * prefix of it, or its number ("0005" for V5__x.sql).
     *
     * @throws UsageException when none or several match
     */
    static String target(String given, List<Migration> migrations, String displayMigrations) {
        List<String> versions = migrations.stream().map(Migration::version).toList();
        // An exact version, or the version with .sql added, wins first, so "V5__x" finds
        // "V5__x.sql" before any number or prefix rule applies.
        for (String version : versions) {
            if (version.equals(given) || version.equals(given + ".sql")) {
                return version;
            }
        }
        // A bare number such as 0005 or V5 names the migration of that number, not V50 too.
        Matcher number = NUMBER.matcher(given);
        // matches() needs the whole text to be an optional V followed by digits. So "0005" and
        // "v5" both become "5", while "V5__x" is not a number and falls through to the prefix
        // rule.
        String wanted = number.matches() ? number.group(1) : null;
        // With a number, a version matches when its own leading number is equal: "5" matches
        // V5__a.sql and 0005_b.sql but not V50__c.sql. Without one, a version matches when it
        // starts with the given text.
        List<String> matching = versions.stream().filter(version -> wanted != null
                ? wanted.equals(number(version)) : version.startsWith(given)).toList();
        if (matching.size() == 1) {
            return matching.get(0);
        }
        // Both no match and several matches are usage errors; the second names every candidate.
        throw matching.isEmpty()
                ? new UsageException("No migration '" + given + "' in " + displayMigrations + ".",
                        "Name it by its file name or its number, as 'galmeren status' lists them.")
                : new UsageException("'" + given + "' could be " + String.join(", ", matching) + ".",
                        "Name one by its file name.");
    }

    private static String number(String version) {
        Matcher number = NUMBER.matcher(version);
        // find() with the anchored pattern reads the number at the start of the version. A version
        // with none gives null, which never equals a wanted number.
        return number.find() ? number.group(1) : null;
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        Args args = context.args();
        PrintStream out = context.out();
        project.requireUrl();
        List<Migration> migrations = project.migrationsToRun(true);
        String to = args.option("--to");
        // The target is resolved before connecting, so an unknown or ambiguous --to fails without
        // touching the database.
        String target = Project.blank(to) ? null : target(to.trim(), migrations, project.displayMigrations());
        boolean preview = args.flag("--sql") || args.flag("--dry-run");
        Dialect dialect = project.dialect(false, context.err());
        MigrationRunner.Options options = project.runOptions();
        try (Connection connection = project.connect()) {
            // A null schema, which appears when --schemas is empty, keeps the connection's own
            // schema and prints no heading.
            for (String schema : project.schemasOrDefault()) {
                if (schema != null) {
                    Project.useSchema(connection, schema);
                    out.println("Schema " + schema + ":");
                }
                MigrationRunner runner = context.migrationRunner();
                // Read after the schema is switched, so each schema is checked against what it has
                // applied.
                Set<String> applied = runner.applied(connection).stream()
                        .map(MigrationRunner.AppliedMigration::version).collect(Collectors.toSet());
                // With --to, the later migrations are left out unless they are applied already.
                List<Migration> chosen = target == null ? migrations : migrations.stream()
                        .filter(m -> applied.contains(m.version()) || m.kind() == Migration.Kind.VERSIONED
                                && MigrationRunner.compareMigrationFilenames(m.version(), target) <= 0)
                        .toList();
                if (preview) {
                    // The preview filters the chosen list through the runner's status, so it lists
                    // only what would actually run.
                    List<Migration> pending = pending(runner, connection, chosen, options.resume());
                    context.resultList("schemas").add(JsonOut.object("schema", schema, "wouldApply",
                            pending.stream().map(Migration::version).toList()));
                    if (args.flag("--sql")) {
                        for (Migration migration : pending) {
                            out.print(sql(connection, dialect, migration, options));
                        }
                    } else {
                        out.println("Would apply " + pending.size() + " migration(s):");
                        pending.forEach(m -> out.println("  " + m.version()));
                    }
                    continue;
                }
                List<String> done = new ArrayList<>();
                // The listener adds each version as it finishes, so the result lists them in the
                // order they were applied.
                int count = runner.withListeners(List.of(new MigrationListener() {
                    @Override
                    public void migrationApplied(String version, Duration duration) {
                        out.println("  Applied " + version + " (" + duration.toMillis() + " ms)");
                        done.add(version);
                    }
                })).migrateAll(connection, chosen, options);
                context.resultList("schemas").add(JsonOut.object("schema", schema, "applied", done));
                out.println(count == 0 ? "Nothing to apply: the database is up to date."
                        : "Applied " + count + " migration(s).");
            }
        }
        return ExitCode.OK;
    }

    /** What migrate would run: the pending, the changed repeatable and, with resume, the failed ones. */
    private static List<Migration> pending(MigrationRunner runner, Connection connection, List<Migration> migrations,
            boolean resume) throws Exception {
        Map<String, Migration> byVersion = migrations.stream()
                .collect(Collectors.toMap(Migration::version, Function.identity()));
        // PENDING and OUTDATED migrations always count; FAILED ones count only when resume is set.
        return runner.statusOf(connection, migrations).stream()
                .filter(s -> s.state() == MigrationRunner.State.PENDING || s.state() == MigrationRunner.State.OUTDATED
                        || resume && s.state() == MigrationRunner.State.FAILED)
                .map(s -> byVersion.get(s.version())).toList();
    }

    private static String sql(Connection connection, Dialect dialect, Migration migration,
            MigrationRunner.Options options) throws Exception {
        if (migration.isJava()) {
            // A Java migration has no SQL to print, so a comment line names it in its place.
            return "-- " + migration.version() + " is a Java migration: only 'galmeren migrate' runs it.\n";
        }
        StringBuilder sql = new StringBuilder("-- ").append(migration.version()).append('\n');
        // Statements are split using the connection, the configured placeholders and the dialect's
        // backslash escaping. Each is written with the terminator of the dialect's script tool.
        for (String statement : SqlScript.statements(connection, migration.sql(), options.placeholders(),
                dialect.backslashEscapes(connection))) {
            sql.append(dialect.scriptTool().terminate(statement, false));
        }
        return sql.toString();
    }
}
