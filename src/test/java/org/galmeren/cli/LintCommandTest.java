/*
 * Runs lint over migration folders and checks the printed findings, the exit code, the SARIF file
 * and the JSON output. sarif() reduces the SARIF file to one "rule file:line" string per result,
 * in file order, so whole lists can be compared.
 */
package org.galmeren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** galmeren lint, run through the start class in a project folder made for the test. */
class LintCommandTest {

    @TempDir
    Path root;

    /** Writes the migration into the folder under the project. */
    void migration(String folder, String name, String sql) throws Exception {
        Files.createDirectories(root.resolve(folder));
        Files.writeString(root.resolve(folder).resolve(name), sql);
    }

    /** Each SARIF result as rule, file and line. */
    List<String> sarif(String file) throws Exception {
        // DOTALL with lazy .*? lets one match cross lines but stop at the first uri and startLine
        // after each ruleId; it depends on those keys appearing in that order within a result.
        Matcher result = Pattern.compile("\"ruleId\": \"(\\w+)\".*?\"uri\": \"([^\"]*)\".*?\"startLine\": (\\d+)",
                Pattern.DOTALL).matcher(Files.readString(root.resolve(file)));
        List<String> results = new ArrayList<>();
        while (result.find()) {
            results.add(result.group(1) + " " + result.group(2) + ":" + result.group(3));
        }
        return results;
    }

    @Test
    void postgresFindingsPrintedAndWrittenAsSarif() throws Exception {
        String folder = "src/main/resources/db/migration/";
        // V1 creates the table together with its index and yields no finding; all asserted results
        // are in V2.
        migration(folder, "V1__item.sql", "CREATE TABLE item (id int PRIMARY KEY, name text);\n"
                + "CREATE INDEX item_name ON item (name);");
        migration(folder, "V2__owner.sql", "CREATE INDEX item_id ON item (id);\n\n"
                + "ALTER TABLE item ADD COLUMN owner int NOT NULL;\n"
                + "ALTER TABLE item ADD CONSTRAINT item_owner FOREIGN KEY (owner) REFERENCES owner (id);\n"
                + "-- galmeren:lint-ignore MX007\nDROP TABLE legacy;");
        // No --locations, so the default src/main/resources/db/migration folder is linted.
        MainTest.Run run = MainTest.run(root, "lint", "--dialect", "postgresql", "--sarif", "build/lint.sarif");
        // Exit code 1 comes with the one finding at error level.
        assertEquals(1, run.code(), run::toString);
        assertTrue(run.out().contains(folder + "V2__owner.sql:1: WARNING MX001 CREATE INDEX holds a lock on item")
                && run.out().contains("  Safe SQL:\n    CREATE INDEX CONCURRENTLY item_id ON item (id)\n")
                && run.out().contains("3 finding(s) in 2 migration(s), 1 error(s).")
                && !run.out().contains("MX007"), run::toString);
        assertEquals(List.of("MX001 " + folder + "V2__owner.sql:1", "MX002 " + folder + "V2__owner.sql:3",
                "MX005 " + folder + "V2__owner.sql:4"), sarif("build/lint.sarif"));
        // At least one SARIF result carries the error level that made the run fail.
        assertTrue(Files.readString(root.resolve("build/lint.sarif")).contains("\"level\": \"error\""));
    }

    @Test
    void otherDialectCleanFilesAndJson() throws Exception {
        // A folder whose name holds ':' still gives each SARIF result its file.
        migration("db:mysql", "V1__p.sql", "CREATE INDEX i ON item (name);\nCREATE PROCEDURE p()\nBEGIN\n"
                + "  UPDATE item SET name = 'x';\nEND;\nDELETE FROM item;");
        // Only an UPDATE with a WHERE clause, so this folder should give no findings.
        migration("clean", "V1__item.sql", "CREATE TABLE item (id int);\nUPDATE item SET id = 1 WHERE id = 2;");
        // The folder name after filesystem: itself contains a colon.
        MainTest.Run mysql = MainTest.run(root, "lint", "--dialect", "mysql", "--locations", "filesystem:db:mysql",
                "--sarif", "lint.sarif");
        assertEquals(1, mysql.code(), mysql::toString);
        assertEquals(List.of("MX016 db:mysql/V1__p.sql:2", "MX009 db:mysql/V1__p.sql:6"), sarif("lint.sarif"));

        MainTest.Run clean = MainTest.run(root, "lint", "--dialect", "postgresql", "--locations", "filesystem:clean",
                "--json");
        // A clean run exits 0, prints an empty findings array as JSON, and puts the summary on
        // standard error.
        assertEquals(0, clean.code(), clean::toString);
        assertTrue(clean.out().contains("\"findings\": []") && clean.out().contains("\"errors\": 0")
                && clean.err().contains("No findings in 1 migration(s)."), clean::toString);
    }
}
