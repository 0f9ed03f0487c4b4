/*
 * Tests the Galmeren API end to end. Each test gets a fresh database from database, builds a
 * configuration with configure, runs migrate, status, rollback, testRollbacks or validate, and
 * checks the results, reading row counts straight from the database with count. PostgreSQL tests
 * share one server database whose schemas a and b are emptied first. Derby and HSQLDB tests each
 * get a new in-memory database. Migrations come from the classpath, from files written to the
 * temporary folder, from inline SQL and from the Java migration AddRow.
 */
package org.galmeren.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galmeren.api.Galmeren.State;
import org.galmeren.dialect.Engines;
import org.galmeren.dialect.MigrationLockHeldException;
import org.galmeren.dialect.PostgresDialect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The Java API's jobs, end to end on PostgreSQL and on Derby and HSQLDB in memory. */
class GalmerenTest {

    /**
     * Counts the in-memory databases made so far, so each one gets a name that no earlier test in
     * this JVM has used.
     */
    private static int databases;

    @TempDir
    Path folder;

    /** A fresh database: a new one in memory, or the PostgreSQL database with empty schemas a and b. */
    static String database(String engine) throws SQLException {
        // The counter is incremented first, so the first database is api1.
        databases++;
        if (engine.equals("derby")) {
            return "jdbc:derby:memory:api" + databases + ";create=true";
        }
        if (engine.equals("hsqldb")) {
            return "jdbc:hsqldb:mem:api" + databases;
        }
        // All PostgreSQL tests share Engines.POSTGRES; dropping schemas a and b with CASCADE and
        // recreating them gives each test empty schemas.
        try (Connection connection = DriverManager.getConnection(Engines.POSTGRES, "galmeren", "galmeren");
                Statement statement = connection.createStatement()) {
            for (String schema : List.of("a", "b")) {
                statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
                statement.execute("CREATE SCHEMA " + schema);
            }
        }
        return Engines.POSTGRES;
    }

    static Galmeren.Builder configure(String url) {
        // PostgreSQL gets the galmeren credentials and both schemas; the in-memory engines get
        // empty credentials and an empty schema list.
        boolean postgres = url.startsWith("jdbc:postgresql");
        return Galmeren.configure().url(url, postgres ? "galmeren" : "", postgres ? "galmeren" : "")
                .schemas(postgres ? List.of("a", "b") : List.of());
    }

    static long count(String url, String sql) throws SQLException {
        String user = url.startsWith("jdbc:postgresql") ? "galmeren" : "";
        // This reads the first column of the first row, so the query must return at least one row,
        // as count(*) does.
        try (Connection connection = DriverManager.getConnection(url, user, user);
                var result = connection.createStatement().executeQuery(sql)) {
            result.next();
            return result.getLong(1);
        }
    }

    /** A Java migration that adds a row to item and takes it away again. */
    static final class AddRow implements JavaMigration {
        @Override
        public String version() {
            return "V5__java_row";
        }

        @Override
        public void migrate(Connection connection) throws SQLException {
            // migrate inserts id 5 and rollback deletes exactly that id, so the row count drops by
            // one when V5 is rolled back.
            connection.createStatement().execute("INSERT INTO item (id, name) VALUES (5, 'five')");
        }

        @Override
        public void rollback(Connection connection) throws SQLException {
            connection.createStatement().execute("DELETE FROM item WHERE id = 5");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "derby", "hsqldb"})
    void migrateReportAndRollBackFromEveryKindOfLocation(String engine) throws Exception {
        String url = database(engine);
        Files.createDirectories(folder.resolve("rollback"));
        // V3 and its rollback are files in the folder; V4 is given inline, and only its rollback
        // is a file here.
        Files.writeString(folder.resolve("V3__note.sql"), "CREATE TABLE note (id integer)");
        Files.writeString(folder.resolve("rollback/V3__note.sql"), "DROP TABLE note");
        Files.writeString(folder.resolve("rollback/V4__inline.sql"), "DELETE FROM note");
        Galmeren galmeren = configure(url)
                .locations("classpath:db/migration", "filesystem:" + folder)
                .placeholder("name_length", "40")
                .sqlMigration("V4__inline.sql", "INSERT INTO note VALUES (4)")
                .javaMigrations(new AddRow())
                .sqlMigration("V6__prod.sql", "-- galmeren:env prod\nDROP TABLE item")
                .load();
        Galmeren.MigrateResult result = galmeren.migrate();
        // On PostgreSQL both schemas a and b are migrated, so the totals double.
        int schemas = engine.equals("postgresql") ? 2 : 1;
        assertEquals(6 * schemas, result.applied());
        assertEquals(List.of(6), result.schemas().stream().map(Galmeren.SchemaResult::applied).distinct().toList());
        Galmeren.Status status = galmeren.status();
        assertEquals(6 * schemas, status.applied());
        assertTrue(status.upToDate());
        // distinct is needed because each schema lists V6 once.
        assertEquals(List.of("V6__prod.sql"), status.migrations().stream()
                .filter(m -> m.state() == State.SKIPPED).map(Galmeren.MigrationInfo::version).distinct().toList());
        // Nothing is pending after the first run.
        assertEquals(0, galmeren.migrate().applied());

        String schema = engine.equals("postgresql") ? "a." : "";
        assertEquals(3, count(url, "SELECT count(*) FROM " + schema + "item"));
        // Rollbacks go newest first, the Java V5 and then the inline V4; only the first two
        // entries are checked.
        assertEquals(List.of("V5__java_row", "V4__inline.sql"), galmeren.rollback(2).subList(0, 2));
        // AddRow's rollback removed row 5, so 3 rows become 2.
        assertEquals(2, count(url, "SELECT count(*) FROM " + schema + "item"));
        // Rolling back to V1 undoes V3 and then V2, and keeps V1.
        assertEquals(List.of("V3__note.sql", "V2__add_price.sql"), galmeren.rollbackTo("V1").subList(0, 2));
        // V9 is not among the applied versions, so there is no such point to roll back to.
        assertThrows(IllegalStateException.class, () -> galmeren.rollbackTo("V9"));
        // V5, V4, V3 and V2 are pending again in each schema, which makes 4, while V6 stays
        // skipped.
        assertEquals(4 * schemas, galmeren.status().pending());
        assertEquals(4 * schemas, galmeren.migrate().applied());
    }

    @Test
    void statusNamesEachStateAndAFailedScriptWaitsForResume() throws Exception {
        String url = database("hsqldb");
        // locations(List.of()) leaves only the inline migrations, and R__view counts among the 4
        // applied.
        Galmeren.Builder first = configure(url).locations(List.of())
                .sqlMigration("V1__a.sql", "CREATE TABLE a (id integer)")
                .sqlMigration("V2__gone.sql", "CREATE TABLE gone (id integer)")
                .sqlMigration("V3__changes.sql", "CREATE TABLE c (id integer)")
                .sqlMigration("R__view.sql", "SELECT 1 FROM a");
        assertEquals(4, first.load().migrate().applied());
        // sqlMigration changes first itself. V4's second statement fails on the table nowhere,
        // after CREATE TABLE d.
        first.sqlMigration("V4__fails.sql", "CREATE TABLE d (id integer);\nINSERT INTO nowhere VALUES (1)");
        assertThrows(SQLException.class, () -> first.load().migrate());
        // second is a new builder, so V2 is left out and every other script is given anew.
        Galmeren.Builder second = configure(url).locations(List.of())
                .sqlMigration("V1__a.sql", "CREATE TABLE a (id integer)")
                .sqlMigration("V3__changes.sql", "CREATE TABLE c (id bigint)")
                .sqlMigration("R__view.sql", "SELECT 2 FROM a")
                .sqlMigration("V4__fails.sql", "CREATE TABLE IF NOT EXISTS d (id integer)")
                .sqlMigration("V5__new.sql", "CREATE TABLE e (id integer)")
                .sqlMigration("V6__dev.sql", "-- galmeren:env dev\nCREATE TABLE f (id integer)");
        Map<String, State> states = new java.util.LinkedHashMap<>();
        second.load().status().migrations().forEach(m -> states.put(m.version(), m.state()));
        // Each state follows from one change: V3's content changed, R__view's too, V2 is gone, V4
        // failed before, V5 is new, and V6 needs the dev environment.
        assertEquals(Map.of("V1__a.sql", State.APPLIED, "V3__changes.sql", State.CHANGED, "V4__fails.sql", State.FAILED,
                "V5__new.sql", State.PENDING, "V6__dev.sql", State.SKIPPED, "R__view.sql", State.OUTDATED,
                "V2__gone.sql", State.MISSING), states);
        // The order is versioned migrations by version, then repeatable ones, then missing ones
        // last.
        assertEquals(List.of("V1__a.sql", "V3__changes.sql", "V4__fails.sql", "V5__new.sql", "V6__dev.sql",
                "R__view.sql", "V2__gone.sql"), List.copyOf(states.keySet()));

        // The failed, changed and missing scripts stop the run until they are dealt with.
        Galmeren.Builder fixed = configure(url).locations(List.of()).environment("dev")
                .sqlMigration("V1__a.sql", "CREATE TABLE a (id integer)")
                .sqlMigration("V2__gone.sql", "CREATE TABLE gone (id integer)")
                .sqlMigration("V3__changes.sql", "CREATE TABLE c (id integer)")
                .sqlMigration("R__view.sql", "SELECT 2 FROM a")
                .sqlMigration("V4__fails.sql", "CREATE TABLE IF NOT EXISTS d (id integer)")
                .sqlMigration("V6__dev.sql", "-- galmeren:env dev\nCREATE TABLE f (id integer)");
        // With V2 and V3 back as they were applied, V4's recorded failure alone refuses the run.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> fixed.load().migrate());
        assertTrue(refused.getMessage().contains("V4__fails.sql failed before"), refused.getMessage());
        // resume(true) lets V4 run again, and IF NOT EXISTS copes with table d whether or not the
        // failed attempt left it behind. 3 are applied: V4, R__view (whose content differs from
        // the SELECT 1 run first) and V6, now allowed in dev.
        assertEquals(3, fixed.resume(true).load().migrate().applied());
        assertTrue(fixed.load().status().upToDate());
    }

    @Test
    void testRollbacksTellsASoundRollbackFromABrokenOne() throws Exception {
        String url = database("postgresql");
        Files.createDirectories(folder.resolve("rollback"));
        // V2 adds a NOT NULL column with a default, and its sound rollback drops that column.
        Files.writeString(folder.resolve("V1__t.sql"), "CREATE TABLE t (id integer PRIMARY KEY)");
        Files.writeString(folder.resolve("rollback/V1__t.sql"), "DROP TABLE t");
        Files.writeString(folder.resolve("V2__u.sql"), "ALTER TABLE t ADD COLUMN u integer NOT NULL DEFAULT 0");
        Files.writeString(folder.resolve("rollback/V2__u.sql"), "ALTER TABLE t DROP COLUMN u");
        Galmeren galmeren = configure(url).locations("filesystem:" + folder).load();
        galmeren.migrate();
        Galmeren.RollbackTest sound = galmeren.testRollbacks();
        assertTrue(sound.ok(), sound.summary());
        // This rollback keeps column u, so applying V2 again fails on the existing column and the
        // check fails.
        Files.writeString(folder.resolve("rollback/V2__u.sql"), "ALTER TABLE t ALTER COLUMN u DROP DEFAULT");
        Galmeren.RollbackTest broken = galmeren.testRollbacks();
        // The summary is prefixed with the schema, here a.
        assertTrue(!broken.ok() && broken.summary().startsWith("a: failed"), broken.summary());
        // t still has id and u, because the check's transaction was rolled back and left the
        // migrated schema as it was.
        assertEquals(2, count(url, "SELECT count(*) FROM information_schema.columns WHERE table_schema = 'a'"
                + " AND table_name = 't'"));
    }

    @Test
    void aRunWaitsForTheMigrationLockAndATableLockTimeoutLeavesNothingBehind() throws Exception {
        String url = database("postgresql");
        // Both timeouts are 300 ms, so the waits below end quickly.
        Galmeren galmeren = configure(url).locations(List.of()).schemas("a").lockTimeout(Duration.ofMillis(300))
                .tableLockTimeout(Duration.ofMillis(300))
                .sqlMigration("V1__t.sql", "CREATE TABLE t (id integer)")
                .sqlMigration("V2__u.sql", "ALTER TABLE t ADD COLUMN u integer").load();
        List<Duration> waits = new ArrayList<>();
        try (Connection other = DriverManager.getConnection(url, "galmeren", "galmeren")) {
            other.setSchema("a");
            // The other connection holds the migration lock, so migrate gives up after
            // lockTimeout.
            AutoCloseable lock = new PostgresDialect().acquireMigrationLock(other, "a.galmeren_history");
            assertThrows(MigrationLockHeldException.class, galmeren::migrate);
            // Once the lock is released, the next run takes it at once, and its listener records
            // one wait.
            lock.close();
            Galmeren.configure().url(url, "galmeren", "galmeren").schemas("a").locations(List.of())
                    .sqlMigration("V1__t.sql", "CREATE TABLE t (id integer)")
                    .listener(new MigrationListener() {
                        @Override
                        public void lockAcquired(Duration waited) {
                            waits.add(waited);
                        }
                    }).load().migrate();
            // In PostgreSQL, LOCK TABLE holds only inside a transaction, hence auto-commit is
            // turned off; the lock lasts until other.rollback.
            other.setAutoCommit(false);
            other.createStatement().execute("LOCK TABLE t");
            // V2's ALTER TABLE waits for the lock on t longer than tableLockTimeout allows.
            SQLException timedOut = assertThrows(SQLException.class, galmeren::migrate);
            assertTrue(timedOut.getMessage().contains("not recorded as failed"), timedOut.getMessage());
            other.rollback();
        }
        // Only the listener's run reported an acquired lock.
        assertEquals(1, waits.size());
        // The timed-out V2 is left pending rather than failed.
        assertEquals(State.PENDING, galmeren.status().migrations().get(1).state());
    }

    @Test
    void validateReportsWhereTheDatabaseDiffersFromTheEntities() throws Exception {
        String url = database("hsqldb");
        try (Connection connection = DriverManager.getConnection(url, "", "")) {
            // These tables match the Hibernate entities under snake-case naming, which the first
            // validate confirms.
            Engines.run(connection, "CREATE TABLE customer (id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                    + " email varchar(40) NOT NULL, full_name varchar(80) NOT NULL UNIQUE, extra integer);\n"
                    + "CREATE TABLE orders (id bigint PRIMARY KEY, total numeric(10,2),"
                    + " customer bigint NOT NULL REFERENCES customer (id));\n"
                    + "CREATE SEQUENCE order_seq START WITH 1 INCREMENT BY 1;\nCREATE TABLE audit (id integer)");
            Galmeren galmeren = configure(url).locations(List.of()).projectDirectory(folder)
                    .entities("org.galmeren.model.entities.hibernate").naming("snake-case").load();
            Galmeren.Validation valid = galmeren.validate();
            assertTrue(valid.valid(), valid.problems()::toString);
            assertTrue(valid.entities().startsWith("Hibernate 4"), valid.entities());
            // Dropping email and turning total into varchar(20) give 3 problems: one starting with
            // "Hibernate: ", then customer.email and orders.total.
            Engines.run(connection, "ALTER TABLE customer DROP COLUMN email;\n"
                    + "ALTER TABLE orders ALTER COLUMN total SET DATA TYPE varchar(20)");
            List<String> problems = galmeren.validate().problems();
            assertEquals(3, problems.size(), problems::toString);
            assertTrue(problems.get(0).startsWith("Hibernate: ") && problems.get(1).contains("customer.email")
                    && problems.get(2).contains("orders.total"), problems::toString);
        }
        url = database("postgresql");
        try (Connection connection = DriverManager.getConnection(url, "galmeren", "galmeren")) {
            // search_path puts these tables in schema a, the one validated.
            Engines.run(connection, "SET search_path TO a;\n"
                    + "CREATE TABLE author (id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, name varchar(100) UNIQUE);\n"
                    + "CREATE TABLE book (id bigint PRIMARY KEY, title varchar(255), author_id bigint REFERENCES author (id))");
            Galmeren galmeren = configure(url).schemas("a").locations(List.of()).projectDirectory(folder)
                    .entities("org.galmeren.model.entities.eclipselink").load();
            assertEquals(List.of(), galmeren.validate().problems());
            // Dropping title gives exactly one problem.
            Engines.run(connection, "ALTER TABLE book DROP COLUMN title");
            assertEquals(1, galmeren.validate().problems().size());
        }
    }
}
