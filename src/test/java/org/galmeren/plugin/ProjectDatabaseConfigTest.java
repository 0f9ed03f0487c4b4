/*
 * Reads a project's application.yml and application.properties into flat keys. It checks how YAML
 * lists, profiles, quoted values and Hibernate settings come out, and that a system property
 * outweighs the files. It also checks the environment variable name for a key and how the naming
 * strategy is chosen from an explicit value, a recorded value, the properties and pom.xml.
 */
package org.galmeren.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.galmeren.model.NamingStrategy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectDatabaseConfigTest {

    @TempDir
    Path project;

    @Test
    void settingsComeFromYamlAndPropertiesAndGiveWayToSystemProperties() throws Exception {
        Path resources = Files.createDirectories(project.resolve("src/main/resources"));
        // The second YAML document applies only under the prod profile, which is not active, so
        // staging.user stays app. The list flattens into indexed keys.
        Files.writeString(resources.resolve("application.yml"), """
                spring:
                  jpa:
                    database-platform: org.hibernate.dialect.H2Dialect
                    properties:
                      hibernate.id.new_generator_mappings: true
                galmeren:
                  enum-checks: " off "
                  environments:
                    staging: {url: jdbc:yml, user: app}
                    list: [staging, prod]
                ---
                spring.config.activate.on-profile: prod
                galmeren.environments.staging.user: prod
                """);
        Files.writeString(resources.resolve("application.properties"), "galmeren.environments.staging.url=jdbc:props\n");
        // For the same key, application.properties outweighs application.yml, so the url is
        // jdbc:props.
        Map<String, String> config = ProjectDatabaseConfig.settings(resources);
        assertEquals("jdbc:props", config.get("galmeren.environments.staging.url"));
        assertEquals("app", config.get("galmeren.environments.staging.user"));
        assertEquals("prod", config.get("galmeren.environments.list[1]"));
        // A quoted YAML value keeps its spaces.
        assertEquals(" off ", ProjectDatabaseConfig.galmerenSetting(config, "enum-checks"));
        // database-platform becomes hibernate.dialect, and spring.jpa.properties entries lose
        // their prefix, with values kept as strings.
        assertEquals(Map.of("hibernate.dialect", "org.hibernate.dialect.H2Dialect",
                "hibernate.id.new_generator_mappings", "true"), ProjectDatabaseConfig.hibernateSettings(config));

        // The property is cleared in finally so that it cannot reach later tests.
        System.setProperty("galmeren.environments.staging.url", "jdbc:system");
        try {
            assertEquals("jdbc:system", ProjectDatabaseConfig.keySetting(config, "galmeren.environments.staging.url"));
        } finally {
            System.clearProperty("galmeren.environments.staging.url");
        }
        // Dots and dashes become underscores, and the rest is upper-cased.
        assertEquals("GALMEREN_ENVIRONMENTS_STAGING_PASSWORD_FILE",
                ProjectDatabaseConfig.environmentVariable("galmeren.environments.staging.password-file"));
        // The project root holds no application files directly, so its settings are empty.
        assertEquals(Map.of(), ProjectDatabaseConfig.settings(project));
    }

    @Test
    void theNamingStrategyIsAskedForRecordedOrTheProjects() throws Exception {
        Path resources = Files.createDirectories(project.resolve("resources"));
        // An explicit strategy beats the recorded one, and the recorded one beats detection. With
        // neither, HIBERNATE applies until pom.xml names the Spring Data JPA starter.
        assertEquals(NamingStrategy.SNAKE_CASE, naming(resources, "SNAKE_CASE", "spring"));
        assertEquals(NamingStrategy.SPRING, naming(resources, null, "spring"));
        assertEquals(NamingStrategy.HIBERNATE, naming(resources, null, null));
        Files.writeString(project.resolve("pom.xml"), "<artifactId>spring-boot-starter-data-jpa</artifactId>");
        assertEquals(NamingStrategy.SPRING, naming(resources, null, null));
        Files.writeString(resources.resolve("application.properties"),
                "spring.jpa.hibernate.naming-strategy=org.hibernate.cfg.ImprovedNamingStrategy");
        // A blank explicit value counts as absent, and the ImprovedNamingStrategy setting then
        // gives SNAKE_CASE. An unknown name throws.
        assertEquals(NamingStrategy.SNAKE_CASE, naming(resources, " ", null));
        assertThrows(IllegalArgumentException.class, () -> naming(resources, "kebab", null));
    }

    /**
     * Every case passes false as the last argument.
     */
    private NamingStrategy naming(Path resources, String naming, String recorded) throws Exception {
        return ProjectDatabaseConfig.namingStrategy(resources, project, naming, recorded, false);
    }
}
