/*
 * Checks the import command, which scans a project's build and configuration files for Flyway or
 * Liquibase leftovers and lists each one with its file, line and advice. Fixture files come from
 * write(), and the expected output fixes both the wording and the order: by path, then by line.
 */
package org.galmeren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** galmeren import, run through the start class in a project folder made for the test. */
class ImportCommandTest {

    @TempDir
    Path root;

    MainTest.Run galmeren(String... words) {
        return MainTest.run(root, words);
    }

    /**
     * Creates parent folders first, so nested paths such as src/main/resources work in an empty
     * root.
     */
    void write(String file, String text) throws Exception {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), text);
    }

    @Test
    void listsEachLeftoverOfTheToolWithItsLine() throws Exception {
        write("pom.xml", """
                <project>
                  <groupId>shop</groupId>
                  <dependencies>
                    <dependency><groupId>org.flywaydb</groupId><artifactId>flyway-core</artifactId></dependency>
                    <dependency><groupId>org.liquibase</groupId><artifactId>liquibase-core</artifactId></dependency>
                  </dependencies>
                  <build><plugins>
                    <plugin><groupId>org.flywaydb</groupId><artifactId>flyway-maven-plugin</artifactId></plugin>
                  </plugins></build>
                </project>
                """);
        // A glob in a string opens no block comment.
        write("build.gradle", "jar { exclude '**/*.class' }\n"
                + "dependencies {\n    implementation 'org.flywaydb:flyway-core:9.0'\n}\n");
        write("src/main/resources/application.properties",
                "server.port=8080\nspring.flyway.url=jdbc:h2:mem:x\nspring.flyway.baseline-on-migrate=true\n");
        write("src/main/resources/application.yml", "spring:\n  liquibase:\n    change-log: db/main.xml\n");
        // The tool name is given as Flyway here and as liquibase and flyway elsewhere, and all are
        // accepted.
        MainTest.Run run = galmeren("import", "Flyway");
        assertEquals(0, run.code(), run::toString);
        // Only Flyway entries appear, build.gradle sorts before pom.xml, and entries within a file
        // follow line order.
        assertEquals(List.of("build.gradle:3: org.flywaydb:flyway-core: remove it",
                "pom.xml:4: dependency flyway-core: remove it",
                "pom.xml:8: plugin flyway-maven-plugin: remove it",
                "src/main/resources/application.properties:2: spring.flyway.url: use galmeren.url instead",
                "src/main/resources/application.properties:3: spring.flyway.baseline-on-migrate: remove it"),
                run.out().lines().toList());

        // With --json the JSON goes to standard output, while the plain lines still go to standard
        // error.
        MainTest.Run json = galmeren("import", "liquibase", "--json");
        assertTrue(json.code() == 0 && json.out().contains("\"file\": \"pom.xml\",\n      \"line\": 5,\n"
                + "      \"what\": \"dependency liquibase-core\""), json::toString);
        assertEquals("pom.xml:5: dependency liquibase-core: remove it\n"
                + "src/main/resources/application.yml:3: spring.liquibase.change-log: remove it\n", json.err());
    }

    @Test
    void aCleanProjectListsNoneAndTheToolMustBeNamed() throws Exception {
        // Only a galmeren dependency is present, so nothing is listed for flyway.
        write("pom.xml", "<project><dependencies><dependency><artifactId>galmeren</artifactId></dependency>"
                + "</dependencies></project>\n");
        MainTest.Run clean = galmeren("import", "flyway");
        assertTrue(clean.code() == 0 && clean.out().equals("No flyway leftovers in the build files.\n"),
                clean::toString);
        // With no tool named, the command exits 1 with usage text on standard error.
        MainTest.Run missing = galmeren("import");
        assertTrue(missing.code() == 1 && missing.err().contains("Usage: galmeren import <flyway|liquibase>"),
                missing::toString);
    }
}
