/*
 * Drives the generate and report commands end to end through MainTest.run in a temporary project
 * folder. The tests check the migration and rollback files written under
 * src/main/resources/db/migration, the snapshot kept in .galmeren, and the databases that the
 * migrations build. Most tests call project() first so that the commands find an HSQLDB file
 * database. The PostgreSQL tests write their own application.properties and reset their schemas
 * first. Inside a test the commands must run in the order shown, because each generate compares
 * the entities with the snapshot that the previous generate left behind.
 */
package org.galmeren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.galmeren.api.Galmeren;
import org.galmeren.dialect.Engines;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** galmeren generate and galmeren report, in a project folder with Spring Data JDBC entities. */
class GenerateCommandTest {

    /**
     * Prefix of the entity packages: the suffixes v1 to v4 select successive versions of the same
     * entities, so generating with a later suffix yields only the change since the last snapshot.
     */
    private static final String ENTITIES = "org.galmeren.cli.entities.";

    /**
     * JUnit gives each test a fresh empty folder, so snapshots, migration files and HSQLDB files
     * never carry over from one test to the next.
     */
    @TempDir
    Path root;

    /**
     * Runs the words as a command line in this test's folder and returns the exit code with
     * everything printed.
     */
    MainTest.Run galmeren(String... words) {
        return MainTest.run(root, words);
    }

    /**
     * Reads a generated file by name; a name that starts with rollback/ reads the matching
     * rollback script.
     */
    String file(String name) throws Exception {
        return Files.readString(root.resolve("src/main/resources/db/migration").resolve(name));
    }

    Connection database() throws Exception {
        // The configured URL uses the relative path db/main. These tests rely on the commands
        // resolving it against the project folder, so this absolute path reaches the same database
        // files.
        return DriverManager.getConnection("jdbc:hsqldb:file:" + root.resolve("db/main"), "SA", "");
    }

    /**
     * Minimal project configuration: an HSQLDB file database, user SA, no password.
     */
    void project() throws Exception {
        Files.createDirectories(root.resolve("src/main/resources"));
        Files.writeString(root.resolve("src/main/resources/application.properties"),
                "galmeren.url=jdbc:hsqldb:file:db/main\ngalmeren.user=SA\n");
    }

    @Test
    void generateMigrationsThatKeepDataAndRunBothWays() throws Exception {
        project();
        // With no migration name given, the file name comes from the change itself:
        // 0001_create_table_item.sql.
        MainTest.Run first = galmeren("generate", "--package", ENTITIES + "v1");
        assertTrue(first.code() == 0 && file("0001_create_table_item.sql").contains("CREATE TABLE item"), first::toString);
        assertTrue(file("rollback/0001_create_table_item.sql").contains("DROP TABLE item"));
        assertTrue(Files.exists(root.resolve(".galmeren/snapshot.json")));
        // Unchanged entities against the snapshot just written give nothing new.
        assertTrue(galmeren("generate", "--package", ENTITIES + "v1").out().startsWith("Nothing to generate"));
        assertEquals(0, galmeren("migrate").code());
        try (Connection connection = database()) {
            // A row with a value in note lets the later rollback prove that the dropped column's
            // data came back.
            Engines.run(connection, "INSERT INTO item (id, name, note) VALUES (1, 'a', 'kept')");
        }

        // v2 adds price and drops note. The name price gives 0002_price.sql, and --keep-data makes
        // the drop keep a backup.
        MainTest.Run second = galmeren("generate", "price", "--package", ENTITIES + "v2", "--keep-data");
        String migration = file("0002_price.sql");
        assertTrue(second.code() == 0 && migration.contains("ADD COLUMN price") && migration.contains("DROP COLUMN note")
                && !migration.contains("CREATE TABLE item"), second::toString);
        assertEquals(0, galmeren("migrate").code());
        // The backup table is named from the migration number, the table and the dropped column.
        assertTrue(galmeren("backups").out().contains("GALMEREN_BACKUP_0002_ITEM_NOTE"));
        // Rolling back 0002 restores note, and the query below reads 'kept' from it again.
        assertEquals(0, galmeren("rollback").code());
        try (Connection connection = database();
                var result = connection.createStatement().executeQuery("SELECT note FROM item")) {
            assertTrue(result.next());
            assertEquals("kept", result.getString(1));
        }

        // A deleted migration leaves the snapshot ahead until it is rebuilt.
        Files.delete(root.resolve("src/main/resources/db/migration/0002_price.sql"));
        MainTest.Run ahead = galmeren("generate", "--package", ENTITIES + "v2", "--json");
        // Generate exits 1 and names SNAPSHOT_AHEAD because the snapshot still holds v2, which no
        // migration file now produces.
        assertTrue(ahead.code() == 1 && ahead.out().contains("SNAPSHOT_AHEAD"), ahead::toString);
        // After the rebuild the same change is generated again and reuses the free number:
        // 0002_again.sql.
        assertEquals(0, galmeren("generate", "--rebuild-snapshot").code());
        assertEquals(0, galmeren("generate", "again", "--package", ENTITIES + "v2").code());
        assertTrue(file("0002_again.sql").contains("ADD COLUMN price"));
    }

    @Test
    void zeroDowntimeHoldsTheContractMigrationUntilItIsReleased() throws Exception {
        project();
        // Starts from v2 so that only the stock column is new in v3.
        galmeren("generate", "--package", ENTITIES + "v2");
        // The expand step adds stock as a nullable column. The contract step with SET NOT NULL is
        // held in .galmeren/pending as 0003 and is not yet in the migration folder.
        MainTest.Run expand = galmeren("generate", "stock", "--package", ENTITIES + "v3", "--zero-downtime");
        assertTrue(expand.code() == 0 && file("0002_stock.sql").contains("ADD COLUMN stock integer;"), expand::toString);
        Path contract = root.resolve(".galmeren/pending/0003_stock_contract.sql");
        assertTrue(Files.readString(contract).contains("SET NOT NULL"));
        assertEquals(0, galmeren("migrate").code());
        // --release moves the held contract migration into the migration folder and deletes it
        // from pending.
        assertTrue(galmeren("generate", "--release").out().contains("0003_stock_contract.sql"));
        assertTrue(file("0003_stock_contract.sql").contains("SET NOT NULL") && !Files.exists(contract));
        assertTrue(galmeren("migrate").out().contains("Applied 0003_stock_contract.sql"));
        // Rows the new version writes may lack a stock, so rolling back its expand migration leaves stock nullable.
        assertEquals(0, galmeren("generate", "optional_stock", "--package", ENTITIES + "v4", "--zero-downtime").code());
        assertEquals(0, galmeren("migrate").code());
        try (Connection connection = database()) {
            // This row has no stock; the rollback below must still succeed with that null present.
            Engines.run(connection, "INSERT INTO item (id, name) VALUES (1, 'a')");
        }
        MainTest.Run rollback = galmeren("rollback");
        assertEquals(0, rollback.code(), rollback::toString);
    }

    @Test
    void aSchemaFileIsReadThroughAThrowawayDatabase() throws Exception {
        // No project() here: the schema comes from the file and the flag --dialect, with no
        // database configured.
        Files.writeString(root.resolve("schema.sql"), "CREATE TABLE shop (id integer PRIMARY KEY, name varchar(20));");
        MainTest.Run hsqldb = galmeren("generate", "--schema-file", "schema.sql", "--dialect", "hsqldb");
        // HSQLDB reports unquoted names in upper case, so the generated SQL says SHOP.
        assertTrue(hsqldb.code() == 0 && file("0001_create_table_shop.sql").contains("CREATE TABLE SHOP"),
                hsqldb::toString);
        // On PostgreSQL, in a project of its own: the sequences of serial keys come with their tables.
        Path served = root.resolve("served");
        Files.createDirectories(served.resolve("src/main/resources"));
        // Migrations go to schema served, while scratch-url names a separate schema used to read
        // the schema file.
        Files.writeString(served.resolve("src/main/resources/application.properties"), "galmeren.url=" + Engines.POSTGRES
                + "?currentSchema=served\ngalmeren.user=galmeren\ngalmeren.password=galmeren\n"
                + "galmeren.schema-file=schema.sql\ngalmeren.scratch-url=" + Engines.POSTGRES + "?currentSchema=scratch\n");
        Files.writeString(served.resolve("schema.sql"), "CREATE TABLE shop (id serial PRIMARY KEY);\n"
                + "CREATE TABLE stock (id bigserial PRIMARY KEY, name varchar(40) NOT NULL);");
        try (Connection connection = DriverManager.getConnection(Engines.POSTGRES, "galmeren", "galmeren")) {
            // Both schemas are dropped and made again so that runs start from empty PostgreSQL
            // schemas.
            Engines.run(connection, "DROP SCHEMA IF EXISTS scratch CASCADE;\nCREATE SCHEMA scratch;\n"
                    + "DROP SCHEMA IF EXISTS served CASCADE;\nCREATE SCHEMA served");
        }
        // Runs in the served folder, not root, so this project's own properties are used.
        MainTest.Run postgres = MainTest.run(served, "generate", "on_postgres");
        assertTrue(postgres.code() == 0 && postgres.out().contains("CREATE SEQUENCE stock_id_seq"), postgres::toString);
        MainTest.Run migrate = MainTest.run(served, "migrate");
        assertEquals(0, migrate.code(), migrate::toString);
        // Once migrated, the schema file and the served database agree, sequences included.
        assertTrue(MainTest.run(served, "generate").out().startsWith("Nothing to generate"));
        assertEquals(0, MainTest.run(served, "rollback").code());
    }

    @ParameterizedTest
    @ValueSource(strings = {"hibernate", "eclipselink"})
    void theDatabaseThatTheEntitiesMigrationMadeMatchesThem(String orm) throws Exception {
        String entities = "org.galmeren.model.entities." + orm;
        String page = root.resolve("report.html").toString();
        Files.createDirectories(root.resolve("src/main/resources"));
        Files.writeString(root.resolve("src/main/resources/application.properties"), "galmeren.url=" + Engines.POSTGRES
                + "?currentSchema=entities\ngalmeren.user=galmeren\ngalmeren.password=galmeren\n");
        // The API is pointed at the same database, schema and entities as the commands, so its
        // validation checks what migrate built.
        Galmeren api = Galmeren.configure().url(Engines.POSTGRES, "galmeren", "galmeren").schemas("entities")
                .entities(entities).projectDirectory(root).load();
        try (Connection connection = DriverManager.getConnection(Engines.POSTGRES, "galmeren", "galmeren")) {
            Engines.run(connection, "DROP SCHEMA IF EXISTS entities CASCADE;\nCREATE SCHEMA entities");
            assertEquals(0, galmeren("generate", "first", "--package", entities).code());
            // Hibernate's default names are unquoted in its SQL, so PostgreSQL takes them in lower case.
            assertTrue(orm.equals("eclipselink") || file("0001_first.sql").contains("fullname varchar(80)"));
            assertEquals(0, galmeren("migrate").code());
            assertTrue(api.validate().valid(), api.validate().problems()::toString);
            assertTrue(galmeren("report", "--json", "--html", page).out().contains("\"driftDifferences\": 0"));
            // Moving the snapshot away makes generate work without it. It must still find nothing,
            // which checks the migrated schema itself against the entities.
            Files.move(root.resolve(".galmeren"), root.resolve("kept"));
            MainTest.Run again = galmeren("generate", "--package", entities);
            assertTrue(again.out().startsWith("Nothing to generate"), again::toString);
            // Puts the snapshot back so the report below runs with it.
            Files.move(root.resolve("kept"), root.resolve(".galmeren"));
            // Dropping one mapped column per ORM must give exactly one validation problem and a
            // drift count of 1.
            Engines.run(connection, "ALTER TABLE entities." + (orm.equals("hibernate") ? "customer DROP email"
                    : "book DROP title"));
            assertEquals(1, api.validate().problems().size());
            assertTrue(galmeren("report", "--json", "--html", page).out().contains("\"driftDifferences\": 1"));
        }
    }

    @Test
    void reportWritesThePageWithAndWithoutADatabase() throws Exception {
        Path page = root.resolve("report.html");
        // Offline report: no project configuration, only a dialect and the entities, yet the page
        // still lists the table.
        MainTest.Run offline = galmeren("report", "--dialect", "hsqldb", "--package", ENTITIES + "v1", "--html",
                page.toString());
        assertTrue(offline.code() == 0 && Files.readString(page).contains("item"), offline::toString);
        project();
        galmeren("generate", "--package", ENTITIES + "v1");
        // After generating v1 but not migrating, the report finds 0001 pending. It also finds 2
        // unmigrated changes from v1 to v2: price added and note dropped.
        MainTest.Run online = galmeren("report", "--package", ENTITIES + "v2", "--html", page.toString(), "--json");
        assertTrue(online.code() == 0 && online.out().contains("\"pending\": 1")
                && online.out().contains("\"unmigratedChanges\": 2"), online::toString);
        assertTrue(Files.readString(page).contains("0001_create_table_item.sql"));
    }
}
