/*
 * Runs the commands through Main.run with a chosen project folder and captured output. The other
 * CLI tests reuse its static run and the Run record. project() writes the migrations V1 and V2,
 * with reverse scripts of the same name in rollback/. It then either configures an HSQLDB file
 * database or resets a PostgreSQL schema and returns the connection options to append. Each test
 * runs commands in sequence, with every step relying on the database state the step before left
 * behind.
 */
package org.galmeren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.galmeren.dialect.Engines;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The commands, each run through the start class in a project folder made for the test. */
class MainTest {

    @TempDir
    Path root;

    /**
     * Exit code plus everything written to standard output and standard error, decoded as UTF-8.
     */
    record Run(int code, String out, String err) {
    }

    Run galmeren(String... words) {
        return run(root, words);
    }

    /** Runs galmeren in the project with the words. */
    static Run run(Path root, String... words) {
        // In-memory streams with autoflush, so all printed text is in the buffers when they are
        // read after the run.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = Main.run(root, List.of(words), new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Run(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** A project with two migrations and their rollbacks, configured for the engine's database. */
    List<String> project(String engine) throws Exception {
        // The folder made is rollback/; resolving ../ from it puts each forward migration one
        // level up, beside it.
        Path migrations = Files.createDirectories(root.resolve("src/main/resources/db/migration/rollback"));
        Files.writeString(migrations.resolve("../V1__item.sql"), "CREATE TABLE item (id integer PRIMARY KEY)");
        Files.writeString(migrations.resolve("V1__item.sql"), "DROP TABLE item");
        Files.writeString(migrations.resolve("../V2__price.sql"), "ALTER TABLE item ADD COLUMN price integer");
        Files.writeString(migrations.resolve("V2__price.sql"), "ALTER TABLE item DROP COLUMN price");
        if (engine.equals("hsqldb")) {
            Files.writeString(root.resolve("src/main/resources/application.properties"),
                    "galmeren.url=jdbc:hsqldb:file:db/main\ngalmeren.user=SA\n");
            // HSQLDB is reached through the properties file, so no extra options are needed.
            return List.of();
        }
        try (Connection connection = DriverManager.getConnection(Engines.POSTGRES, "galmeren", "galmeren")) {
            Engines.run(connection, "DROP SCHEMA IF EXISTS cli CASCADE;\nCREATE SCHEMA cli");
        }
        // PostgreSQL is reached through options added to every command, limited to schema cli.
        return List.of("--url", Engines.POSTGRES, "--user", "galmeren", "--password", "galmeren", "--schemas", "cli");
    }

    Run galmeren(List<String> database, String... words) {
        // Database options go after the command words; for example, migrate --to 1 becomes migrate
        // --to 1 --url … --schemas cli.
        List<String> all = new ArrayList<>(List.of(words));
        all.addAll(database);
        return galmeren(all.toArray(String[]::new));
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql"})
    void migrateStatusRollbackAndClean(String engine) throws Exception {
        List<String> db = project(engine);
        // Nothing is applied yet, so a dry run counts both migrations.
        Run dryRun = galmeren(db, "migrate", "--dry-run");
        assertTrue(dryRun.code() == 0 && dryRun.out().contains("Would apply 2 migration(s)"), dryRun::toString);
        // --sql prints each migration under a comment with its file name and ends each statement
        // with a semicolon.
        Run sql = galmeren(db, "migrate", "--sql");
        assertTrue(sql.out().contains("-- V2__price.sql\nALTER TABLE item ADD COLUMN price integer;"), sql::toString);
        assertTrue(galmeren(db, "status").out().contains("PENDING   V1__item.sql"));

        // --to 1 stops after V1, leaving V2 for the next migrate.
        Run first = galmeren(db, "migrate", "--to", "1");
        assertTrue(first.out().contains("Applied V1__item.sql") && !first.out().contains("V2"), first::toString);
        assertEquals(0, galmeren(db, "migrate").code());
        Run status = galmeren(db, "status", "--json");
        assertEquals(0, status.code(), status::toString);
        assertTrue(status.out().startsWith("{") && status.out().contains("\"state\": \"APPLIED\"")
                && !status.out().contains("PENDING"), status::toString);

        // Rollback undoes only the latest migration, so V2 is pending again and V1 stays applied.
        Run rollback = galmeren(db, "rollback");
        assertTrue(rollback.out().contains("Rolled back V2__price.sql."), rollback::toString);
        assertTrue(galmeren(db, "status").out().contains("PENDING   V2__price.sql"));
        // clean takes --schema rather than --schemas, so that one option name is swapped. After it
        // both migrations are pending again.
        Run clean = galmeren(db.stream().map(o -> o.equals("--schemas") ? "--schema" : o).toList(), "clean", "--yes");
        assertEquals(0, clean.code(), clean::toString);
        assertTrue(galmeren(db, "status").out().contains("PENDING   V1__item.sql"));
    }

    @Test
    void baselineBackupsAndDiff() throws Exception {
        project("hsqldb");
        // Baseline records V1 in a database without history; the second call fails because history
        // now exists.
        Run baseline = galmeren("baseline", "V1", "--yes");
        assertTrue(baseline.code() == 0 && baseline.out().contains("V1__item.sql"), baseline::toString);
        Run again = galmeren("baseline", "V1", "--yes");
        assertTrue(again.code() == 1 && again.err().contains("already has migration history"), again::toString);

        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + root.resolve("db/main"), "SA", "")) {
            // Two backup tables follow the galmeren_backup_<number>_<table> form; item does not
            // and is not counted.
            Engines.run(connection, "CREATE TABLE galmeren_backup_0005_orders (id integer);\n"
                    + "CREATE TABLE galmeren_backup_0006_orders (id integer);\nCREATE TABLE item (id integer)");
        }
        assertTrue(galmeren("backups").out().contains("2 backup table(s)"));
        // Dropping by number removes only 0005; --drop with no number then removes the remaining
        // 0006.
        Run dropOne = galmeren("backups", "--drop", "0005", "--yes");
        assertTrue(dropOne.out().contains("Dropped 1 backup table(s)"), dropOne::toString);
        assertTrue(galmeren("backups", "--drop", "--yes").out().contains("Dropped 1 backup table(s)"));

        // The source database differs from main by a note column and a sequence.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + root.resolve("db/other"), "SA", "")) {
            Engines.run(connection, "CREATE TABLE item (id integer, note varchar(9));\n"
                    + "CREATE SEQUENCE numbers START WITH 100 INCREMENT BY 10");
        }
        // A diff with differences exits 2, and its SQL adds what the source has to main; the same
        // database gives 0 and Same schema.
        Run diff = galmeren("diff", "jdbc:hsqldb:file:db/other", "--source-user", "SA", "--sql");
        assertTrue(diff.code() == 2 && diff.out().contains("ALTER TABLE ITEM ADD COLUMN NOTE varchar(9);")
                && diff.out().contains("NUMBERS START WITH 100 INCREMENT BY 10;"), diff::toString);
        Run same = galmeren("diff", "jdbc:hsqldb:file:db/main", "--source-user", "SA");
        assertTrue(same.code() == 0 && same.out().startsWith("Same schema"), same::toString);
    }

    @Test
    void environmentsShowEachDatabaseSideBySide() throws Exception {
        project("hsqldb");
        // Replaces the properties: there is no galmeren.url, only the environments staging and
        // prod.
        Files.writeString(root.resolve("src/main/resources/application.properties"), """
                galmeren.environments.staging.url=jdbc:hsqldb:file:db/staging
                galmeren.environments.staging.user=SA
                galmeren.environments.prod.url=jdbc:hsqldb:file:db/prod
                galmeren.environments.prod.user=SA
                """);
        // Only staging is migrated, reached through explicit options.
        assertEquals(0, galmeren("migrate", "--url", "jdbc:hsqldb:file:db/staging", "--user", "SA").code());
        Run environments = galmeren("environments");
        assertEquals(0, environments.code(), environments::toString);
        List<String> lines = environments.out().lines().toList();
        // prod, never migrated, shows 0, 2, none and no snapshot. staging shows 2, 0 and its
        // latest migration, V2__price.sql.
        assertTrue(lines.contains("  prod         0        2        none                             no snapshot")
                && lines.stream().anyMatch(l -> l.startsWith("  staging      2        0        V2__price.sql")),
                environments::toString);
    }

    @Test
    void newWritesMigrationsAndRollbacksToFillByHand() throws Exception {
        project("hsqldb");
        Path migrations = root.resolve("src/main/resources/db/migration");
        // After V1 and V2 the next number is 0003. The second call turns "Add index" into
        // add_index with number 0004 and a rollback path beside it.
        assertEquals(0, galmeren("new", "add_index").code());
        Run second = galmeren("new", "Add index", "--json");
        assertTrue(second.out().contains("\"rollback\": \"src/main/resources/db/migration/rollback/0004_add_index.sql\""),
                second::toString);
        // The generated files are filled here as if by hand before migrating.
        Files.writeString(migrations.resolve("0003_add_index.sql"), "CREATE INDEX ix_item ON item (id)");
        Files.writeString(migrations.resolve("0004_add_index.sql"), "ALTER TABLE item ADD COLUMN note integer");
        Files.writeString(migrations.resolve("rollback/0004_add_index.sql"), "ALTER TABLE item DROP COLUMN note");
        // V1, V2, 0003 and 0004 are all applied in one run.
        assertTrue(galmeren("migrate").out().contains("Applied 4 migration(s)."));
        assertTrue(galmeren("rollback").out().contains("Rolled back 0004_add_index.sql."));
        // A missing name and a name holding a tab are both refused on standard error.
        assertTrue(galmeren("new").err().startsWith("Name the migration."));
        assertTrue(galmeren("new", "a\tb").err().contains("control character"));
    }

    @Test
    void helpAndMistakes() throws Exception {
        Run help = galmeren("help");
        assertEquals(0, help.code());
        // Every command in Main.COMMANDS must appear in the help text as its name between spaces.
        for (Command command : Main.COMMANDS) {
            assertTrue(help.out().contains("  " + command.name() + " "), command.name());
        }
        assertTrue(galmeren("help", "rollback").out().startsWith("Usage: galmeren rollback"));
        Run unknown = galmeren("migrat");
        assertTrue(unknown.code() == 1 && unknown.err().contains("There is no command 'migrat'"), unknown::toString);
        Run missing = galmeren("diff", "--url", "jdbc:hsqldb:mem:x");
        assertTrue(missing.code() == 1 && missing.err().startsWith("Name the source database"), missing::toString);
        Run noValue = galmeren("migrate", "--to");
        assertTrue(noValue.code() == 1 && noValue.err().contains("--to needs a value"), noValue::toString);
        // The unknown option is named even though a known flag follows it.
        Run unknownOption = galmeren("migrate", "--frobnicate", "--no-build");
        assertTrue(unknownOption.err().startsWith("galmeren migrate takes no option --frobnicate."), unknownOption::toString);

        // A named database has its own URL, never the project's.
        Files.createDirectories(root.resolve("src/main/resources"));
        Files.writeString(root.resolve("src/main/resources/application.properties"),
                "galmeren.url=jdbc:hsqldb:mem:main\ngalmeren.databases.other.url=jdbc:hsqldb:mem:other\n");
        // The configured names are listed from the galmeren.databases entries: here only other.
        Run named = galmeren("status", "--database", "nosuch");
        assertTrue(named.code() == 1 && named.err().startsWith("No database 'nosuch' is configured; the configured"
                + " ones are other."), named::toString);
    }
}
