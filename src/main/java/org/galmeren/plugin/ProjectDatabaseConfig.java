/*
 * Reads the project's application.yml, application.yaml and application.properties into one flat
 * key map, then derives from that map the ORM properties, single settings with system-property and
 * environment overrides, and the naming strategy. settings builds the map that hibernateSettings,
 * galmerenSetting and projectStrategy all read. keySetting consults the JVM and the environment on
 * every call and keeps nothing. namingStrategy reads the files only when neither an explicit nor a
 * recorded strategy is given. The class holds no state, and every method is static.
 */
package org.galmeren.plugin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.galmeren.model.NamingStrategy;
import org.galmeren.util.Log;
import org.yaml.snakeyaml.Yaml;

/**
 * The project's own configuration — {@code application.properties} or {@code application.yml}
 * in its resources — as flat keys, and what Galmeren takes from it: its own {@code galmeren.*}
 * settings, the ORM settings and the naming strategy. A system property or an environment
 * variable overrides a key of the file, as in Spring Boot.
 */
public final class ProjectDatabaseConfig {

    /**
     * A key is passed on when it starts with one of these, once any spring.jpa.properties. prefix
     * has been cut off; the trailing dots keep out a key such as hibernateX.
     */
    private static final List<String> ORM_PREFIXES = List.of("hibernate.", "javax.persistence.",
            "jakarta.persistence.", "eclipselink.", "openjpa.");

    private ProjectDatabaseConfig() {
    }

    /**
     * The keys of {@code application.yml} (or {@code .yaml}) and {@code application.properties}
     * in {@code resources}, flattened as Spring Boot flattens them ({@code a.b}, {@code a.list[0]});
     * a key of the properties file wins over the same key of the YAML file. Empty when there is
     * neither. YAML documents that belong to a profile are left out.
     */
    public static Map<String, String> settings(Path resources) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        // The .yaml file is read after the .yml one, so where both exist and share a key the .yaml
        // value wins; the properties file, read last, overrides both.
        for (String name : List.of("application.yml", "application.yaml")) {
            Path file = resources.resolve(name);
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // Each --- document is flattened on its own so its profile keys can be checked
                    // before any of its values reach the result; an empty document flattens to
                    // nothing and adds nothing.
                    for (Object document : new Yaml().loadAll(reader)) {
                        Map<String, String> flat = new LinkedHashMap<>();
                        flatten("", document, flat);
                        // A document that activates on a profile is dropped whole, while later
                        // plain documents still override earlier ones key by key.
                        if (!flat.containsKey("spring.config.activate.on-profile") && !flat.containsKey("spring.profiles")) {
                            settings.putAll(flat);
                        }
                    }
                }
            }
        }
        Path properties = resources.resolve("application.properties");
        if (Files.isRegularFile(properties)) {
            Properties loaded = new Properties();
            try (Reader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
                loaded.load(reader);
            }
            // Keys are put in sorted order so the map's iteration order, which hibernateSettings
            // passes on, doesn't depend on Properties' hash order; a key already there from YAML
            // keeps its position but takes the new value.
            loaded.stringPropertyNames().stream().sorted().forEach(key -> settings.put(key, loaded.getProperty(key)));
        }
        return settings;
    }

    /**
     * Recurses depth first: map keys join with a dot, list items get [i], and only leaf values are
     * stored, so {spring: {jpa: {show-sql: true}}} becomes spring.jpa.show-sql=true and a list [a,
     * b] under x becomes x[0]=a and x[1]=b. An empty map or list stores nothing, and a scalar at
     * the top, having no key, is dropped.
     */
    private static void flatten(String key, Object value, Map<String, String> flat) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((name, child) -> flatten(key.isEmpty() ? String.valueOf(name) : key + "." + name, child, flat));
        } else if (value instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                flatten(key + "[" + i + "]", list.get(i), flat);
            }
        } else if (!key.isEmpty()) {
            // A key without a value is an empty string, as in Spring Boot.
            flat.put(key, value == null ? "" : String.valueOf(value));
        }
    }

    /**
     * The settings the entity readers take: the {@code hibernate.*}, {@code javax.persistence.*},
     * {@code jakarta.persistence.*}, {@code eclipselink.*} and {@code openjpa.*} keys, also as
     * Spring Boot passes them ({@code spring.jpa.properties.*}), and
     * {@code spring.jpa.database-platform} as {@code hibernate.dialect}.
     */
    public static Map<String, String> hibernateSettings(Map<String, String> config) {
        Map<String, String> settings = new LinkedHashMap<>();
        // Put first, so a hibernate.dialect key met later in the config replaces this value rather
        // than the other way round.
        String platform = config.get("spring.jpa.database-platform");
        if (platform != null && !platform.isBlank()) {
            settings.put("hibernate.dialect", platform.trim());
        }
        config.forEach((key, value) -> {
            // Both spring.jpa.properties.hibernate.x and hibernate.x map to hibernate.x, and when
            // both appear the one later in the config's order wins; keys without an ORM prefix,
            // such as spring.jpa.show-sql, are dropped.
            String name = key.startsWith("spring.jpa.properties.") ? key.substring("spring.jpa.properties.".length()) : key;
            if (ORM_PREFIXES.stream().anyMatch(name::startsWith)) {
                settings.put(name, value);
            }
        });
        return settings;
    }

    /** The setting {@code galmeren.<key>}, or null when it is not set. */
    public static String galmerenSetting(Map<String, String> config, String key) {
        return keySetting(config, "galmeren." + key);
    }

    /**
     * The value of {@code key}: the system property, else the environment variable
     * ({@link #environmentVariable}), else the configuration's; null when none has it.
     */
    public static String keySetting(Map<String, String> config, String key) {
        // A system property wins even when it is empty; only a missing one falls through to the
        // environment.
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(environmentVariable(key));
        }
        return value != null ? value : config.get(key);
    }

    /**
     * The environment variable that stands for {@code key}: upper case, with every character
     * other than a letter or digit as '_', e.g. GALMEREN_ENVIRONMENTS_STAGING_PASSWORD_FILE for
     * galmeren.environments.staging.password-file.
     */
    public static String environmentVariable(String key) {
        // Locale.ROOT keeps the upper-casing independent of the JVM's locale; since only ASCII
        // letters and digits survive the replace, any other letter also becomes '_', and a list
        // key such as a.list[0] becomes A_LIST_0_.
        return key.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
    }

    /**
     * The naming strategy the entities are read with: {@code naming} (galmeren.naming) when given,
     * else the one the snapshot recorded, else the project's: the strategy its Spring Boot settings
     * name, Spring Boot's own in a Spring Boot build, and Hibernate's default otherwise.
     *
     * @param resources             the project's resources, with its application configuration
     * @param projectDirectory      the project, whose build file tells a Spring Boot project
     * @param naming                the strategy asked for, or null
     * @param recorded              the strategy the snapshot recorded, or null
     * @param snapshotWithoutNaming whether a snapshot exists that records none; the project's
     *                              strategy is then a guess, and a warning says so
     */
    public static NamingStrategy namingStrategy(Path resources, Path projectDirectory, String naming, String recorded,
            boolean snapshotWithoutNaming) throws IOException {
        if (naming != null && !naming.isBlank()) {
            return NamingStrategy.of(naming);
        }
        if (recorded != null && !recorded.isBlank()) {
            return NamingStrategy.of(recorded);
        }
        // The application files are read only on this path, so an explicit or recorded strategy
        // never touches the resources.
        NamingStrategy strategy = projectStrategy(settings(resources), projectDirectory);
        if (snapshotWithoutNaming) {
            Log.warn("The snapshot records no naming strategy; the entities are read with '{}'. Set galmeren.naming"
                    + " if the snapshot was made with another.", strategy.id());
        }
        return strategy;
    }

    /**
     * Checks the settings in a fixed order, and the first that gives an answer decides: the legacy
     * naming-strategy key, then the physical-strategy key, then a build file that mentions
     * spring-boot, and otherwise Hibernate's default.
     */
    private static NamingStrategy projectStrategy(Map<String, String> config, Path projectDirectory) throws IOException {
        // Spring Boot 1 names a Hibernate 4 strategy class, later versions a physical strategy.
        String legacy = config.getOrDefault("spring.jpa.hibernate.naming-strategy",
                config.get("spring.jpa.hibernate.naming_strategy"));
        // The hyphenated key wins over the underscored one, which is read only when the first is
        // absent; SpringNamingStrategy is tested before ImprovedNamingStrategy, and any other
        // class name counts as HIBERNATE.
        if (legacy != null) {
            return legacy.contains("SpringNamingStrategy") ? NamingStrategy.SPRING
                    : legacy.contains("ImprovedNamingStrategy") ? NamingStrategy.SNAKE_CASE : NamingStrategy.HIBERNATE;
        }
        String physical = config.get("spring.jpa.hibernate.naming.physical-strategy");
        if (physical != null) {
            // Only the standard implementation maps to HIBERNATE; any other class, a custom one
            // included, is taken as SPRING.
            return physical.contains("PhysicalNamingStrategyStandardImpl") ? NamingStrategy.HIBERNATE : NamingStrategy.SPRING;
        }
        for (String build : List.of("pom.xml", "build.gradle", "build.gradle.kts")) {
            Path file = projectDirectory.resolve(build);
            // A plain text search: spring-boot anywhere in the file, even in a comment, counts,
            // and pom.xml is checked before the Gradle files.
            if (Files.isRegularFile(file) && Files.readString(file).contains("spring-boot")) {
                return NamingStrategy.SPRING;
            }
        }
        return NamingStrategy.HIBERNATE;
    }
}
