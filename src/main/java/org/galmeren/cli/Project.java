/*
 * Gathers everything the commands read about the project: its folders, settings, migrations, class
 * loaders and a connection to its database. Settings flow through setting(), which tries the
 * option, then the named database's key, then the project key in the lazily read configuration.
 * Credentials, dialect, locations, schemas and timeouts are all built on it. The configuration and
 * the class loaders are cached on the instance, so repeated calls within one command run reuse
 * them. Migrations come from the filesystem locations first, then the classpath ones, then, when
 * asked, the Java migration package.
 */
package org.galmeren.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.api.Galmeren;
import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.dialect.ScratchSetup;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.plugin.ProjectDatabaseConfig;
import org.galmeren.plugin.RuntimeJdbc;
import org.galmeren.runner.ClasspathMigrations;
import org.galmeren.runner.DatabaseMigrationLock;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationLoader;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.runner.TableLockTimeout;
import org.galmeren.runner.TargetSchema;
import org.galmeren.verify.ScratchDatabase;

/**
 * The project the command runs in: its folder, its settings and its database. A setting comes
 * from the command's option, else the {@code galmeren.*} key as a system property, a
 * {@code GALMEREN_*} variable or the project's application configuration; with
 * {@code --database <name>} the keys are {@code galmeren.databases.<name>.*}.
 */
final class Project {

    /** Where the migrations are when no location is set. */
    private static final String DEFAULT_MIGRATIONS = "src/main/resources/db/migration";

    /** The number a migration file's name starts with, after an optional V. */
    private static final Pattern NUMBER = Pattern.compile("[vV]?(\\d+)");

    /** A file database's path in a JDBC URL, where it is relative. */
    private static final Pattern FILE_DATABASE = Pattern.compile(
            "^(jdbc:hsqldb:file:|jdbc:derby:(?!memory:|//))(?![/\\\\]|[A-Za-z]:)([^;]+)(.*)$");

    /** The database's address and who logs in. */
    record Credentials(String url, String user, String password) {
    }

    /**
     * Made absolute and normalized in the constructor, which display() relies on when it tests
     * whether a path lies inside the project.
     */
    private final Path root;
    private final Args args;
    /**
     * Null until config() first reads it, then kept for the life of the instance.
     */
    private Map<String, String> config;
    /**
     * One loader per value of the classes flag, built on first use: false holds dependencies only,
     * true adds the compiled classes.
     */
    private final Map<Boolean, ClassLoader> loaders = new LinkedHashMap<>();

    Project(Path root, Args args) {
        this.root = root.toAbsolutePath().normalize();
        this.args = args;
    }

    /** Whether the text is null or blank. */
    static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    Path root() {
        return root;
    }

    /** The project's resources, with its application configuration. */
    Path resources() {
        return root.resolve("src/main/resources");
    }

    /** The named database ({@code --database}), or null for the project's one. */
    String database() {
        // A blank --database counts as none, and a given name is trimmed.
        return blank(args.option("--database")) ? null : args.option("--database").trim();
    }

    /** Galmeren's state folder. */
    Path state() {
        return root.resolve(".galmeren");
    }

    /** The history snapshot of a generated migration: the schema it reaches, by its base name. */
    Path historySnapshot(String baseName) {
        return state().resolve("history").resolve(baseName + ".json");
    }

    /** The folder generated migrations are written to: the first {@code filesystem:} location. */
    Path migrations() {
        List<Path> folders = folders();
        // With no filesystem location, for example only classpath ones, new migrations still go to
        // the default folder.
        return folders.isEmpty() ? root.resolve(DEFAULT_MIGRATIONS) : folders.get(0);
    }

    /** The migration file of that name in a {@code filesystem:} location, or null. */
    Path migrationFile(String fileName) throws IOException {
        return migrationFiles().stream().filter(f -> f.getFileName().toString().equals(fileName)).findFirst()
                .orElse(null);
    }

    /** One above the highest number a migration file's name starts with; 1 when there is none. */
    BigInteger nextNumber() throws IOException {
        BigInteger highest = BigInteger.ZERO;
        for (Path file : migrationFiles()) {
            Matcher number = NUMBER.matcher(file.getFileName().toString());
            // lookingAt anchors the number at the start without needing the whole name to match.
            // So "V12__a.sql" gives 12 and "0003_b.sql" gives 3, and with both present the result
            // is 13. A name without leading digits is ignored, and BigInteger takes numbers of any
            // length.
            if (number.lookingAt()) {
                highest = highest.max(new BigInteger(number.group(1)));
            }
        }
        return highest.add(BigInteger.ONE);
    }

    /**
     * A throwaway database for the dialect, from its scratch setup: in memory, as a file, or in a
     * container started from {@code image} (the setup's own when null), which needs Docker.
     *
     * @throws IllegalStateException when the dialect has no scratch setup or Docker is not available
     */
    ScratchDatabase startScratch(Dialect dialect, String image, ClassLoader loader) throws Exception {
        ScratchSetup setup = dialect.scratch();
        if (setup == null) {
            throw new IllegalStateException(dialect.id() + " has no throwaway database.");
        }
        return ScratchDatabase.start(setup, image != null ? image : setup.image(), loader);
    }

    /** The snapshot of the schema that the generated migrations reach. */
    Path snapshot() {
        return SnapshotStore.projectSnapshot(root);
    }

    /** The path as messages show it: relative to the project where it is inside it. */
    String display(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        // With root /p, /p/src/x.sql shows as src/x.sql while /tmp/y.sql stays absolute.
        // Backslashes become slashes so messages read the same on Windows.
        return (absolute.startsWith(root) ? root.relativize(absolute) : absolute).toString().replace('\\', '/');
    }

    /**
     * The option's value, else the setting {@code galmeren.<key>} (for a named database, its own
     * key first); null when neither is set. Blank counts as not set.
     */
    String setting(String option, String key) {
        // A null option means the setting has no command-line option, so only the configured keys
        // are read.
        String value = option == null ? null : args.option(option);
        if (blank(value) && database() != null) {
            // With --database prod and key user, galmeren.databases.prod.user is tried before
            // galmeren.user.
            value = ProjectDatabaseConfig.keySetting(config(), "galmeren.databases." + database() + "." + key);
            // A named database is reached at its own URL only, never at the project's.
            if (blank(value) && key.equals("url")) {
                String configured = String.join(", ",
                        Environments.configured(config(), "galmeren.databases.").values());
                throw new UsageException("No database '" + database() + "' is configured"
                        + (configured.isEmpty() ? "." : "; the configured ones are " + configured + "."),
                        "Pass --url, or set galmeren.databases." + database() + ".url.");
            }
        }
        if (blank(value)) {
            value = ProjectDatabaseConfig.keySetting(config(), "galmeren." + key);
        }
        // The value is trimmed and a blank one becomes null, so callers only test for null.
        return blank(value) ? null : value.trim();
    }

    private Map<String, String> config() {
        if (config == null) {
            try {
                // Read once per instance. A read failure becomes a usage error naming the
                // resources folder.
                config = ProjectDatabaseConfig.settings(resources());
            } catch (IOException e) {
                throw new UsageException("Could not read the application configuration in " + display(resources())
                        + ": " + e.getMessage(), "Check the file's syntax.");
            }
        }
        return config;
    }

    boolean hasUrl() {
        return setting("--url", "url") != null;
    }

    /** The database settings; the URL may be null. */
    Credentials credentials() throws IOException {
        String url = setting("--url", "url");
        String password = setting("--password", "password");
        String passwordFile = setting("--password-file", "password-file");
        if (password == null && passwordFile != null) {
            // Only trailing line breaks are stripped, as a mounted secret often ends with one.
            password = Files.readString(root.resolve(passwordFile)).replaceAll("\\R+$", "");
        }
        // A relative file database path in the URL is resolved against the project root, not the
        // working folder.
        return new Credentials(url == null ? null : resolveRelativeDatabasePath(url, root),
                setting("--user", "user"), password);
    }

    /** The database settings, or a usage error that says how to give the URL. */
    Credentials requireUrl() throws IOException {
        Credentials credentials = credentials();
        if (credentials.url() == null) {
            // A named database without its URL is refused by setting() already.
            String key = "galmeren.url";
            throw new UsageException("No database URL is configured.", "Pass --url, or set " + key + " in "
                    + "src/main/resources/application.properties or " + ProjectDatabaseConfig.environmentVariable(key)
                    + ".");
        }
        return credentials;
    }

    /** A connection to the project's database, through the project's JDBC driver. */
    Connection connect() throws Exception {
        Credentials credentials = requireUrl();
        return RuntimeJdbc.connect(loader(false), credentials.url(), credentials.user(), credentials.password());
    }

    /**
     * The dialect: the one {@code --dialect} (galmeren.dialect) names, else the database's. Notes on
     * the database, such as checks it ignores, go to {@code notes}.
     *
     * @param optional whether the command also works without a database, from the dialect setting
     */
    Dialect dialect(boolean optional, PrintStream notes) throws Exception {
        String id = setting("--dialect", "dialect");
        String known = String.join(", ", Dialects.all().stream().map(Dialect::id).toList());
        Dialect named = id == null ? null : Dialects.forId(id).orElseThrow(() -> new UsageException(
                "Unknown dialect '" + id + "'.", "Use one of " + known + "."));
        // Only an optional command without a URL skips the connection. With a URL, the database is
        // always opened, even when --dialect names a dialect.
        if (optional && !hasUrl()) {
            if (named == null) {
                throw new UsageException("Galmeren can't tell the database's dialect.",
                        "Pass --url, or --dialect with one of " + known + ".");
            }
            return named;
        }
        try (Connection connection = connect()) {
            DatabaseMetaData metadata = connection.getMetaData();
            String product = metadata.getDatabaseProductName();
            // A named dialect wins over the detected one. For an unsupported database, an optional
            // command hints at --dialect, and any other lists the supported dialects.
            Dialect dialect = named != null ? named : Dialects.forConnection(connection).orElseThrow(
                    () -> new UsageException("Galmeren does not support this database: " + product + ".",
                            optional ? "Pass --dialect if it speaks one Galmeren knows."
                                    : "Galmeren supports " + known + "."));
            if (dialect.dependsOnServerVersion()) {
                // A dialect that depends on the server version is swapped for the one matching the
                // server's major and minor version.
                dialect = dialect.forServer(metadata.getDatabaseMajorVersion(), metadata.getDatabaseMinorVersion());
            }
            Optional<String> unenforced = dialect.unenforcedChecks(connection);
            // The note goes to the stream the caller passes; the commands shown pass their error
            // stream.
            unenforced.ifPresent(note -> notes.println("Note: check constraints: " + note + "."));
            return dialect;
        }
    }

    /**
     * The project's class loader: the {@code --classpath} entries, or else the project's
     * dependencies and, when {@code classes}, its compiled classes, built unless
     * {@code --no-build}. Galmeren's own loader is its parent.
     */
    ClassLoader loader(boolean classes) throws Exception {
        if (!loaders.containsKey(classes)) {
            List<Path> entries = new ArrayList<>();
            String classpath = args.option("--classpath");
            if (!blank(classpath)) {
                // Entries are split on the platform's path separator, blank ones are dropped, and
                // relative ones are resolved from the project root. With --classpath, the project
                // build is not consulted.
                for (String entry : classpath.split(java.io.File.pathSeparator)) {
                    if (!entry.isBlank()) {
                        entries.add(root.resolve(entry.trim()));
                    }
                }
            } else {
                entries.addAll(ProjectBuild.classpath(root, state(), classes, !args.flag("--no-build")));
            }
            List<URL> urls = new ArrayList<>();
            for (Path entry : entries) {
                urls.add(entry.toUri().toURL());
            }
            // Galmeren's own loader is the parent, so a URLClassLoader looks there before the
            // project's entries.
            loaders.put(classes, new URLClassLoader(urls.toArray(URL[]::new), Project.class.getClassLoader()));
        }
        return loaders.get(classes);
    }

    /** The migration locations, as written: {@code filesystem:} folders and {@code classpath:} ones. */
    private List<String> locations() {
        String locations = setting("--locations", "locations");
        // Locations are comma-separated and empty pieces are dropped, so "a,,b" gives two. When
        // unset, the default filesystem folder is the only location.
        return locations == null ? List.of("filesystem:" + DEFAULT_MIGRATIONS)
                : List.of(locations.split(",")).stream().map(String::trim).filter(l -> !l.isEmpty()).toList();
    }

    /** The migration locations as messages show them. */
    String displayMigrations() {
        return String.join(", ", locations().stream().map(l -> l.replaceFirst("^filesystem:", "")).toList());
    }

    /** The SQL files of the {@code filesystem:} locations, oldest first. */
    List<Path> migrationFiles() throws IOException {
        // Only filesystem locations have files; classpath locations are loaded in migrationsToRun.
        return MigrationLoader.sqlFiles(folders());
    }

    private List<Path> folders() {
        return locations().stream().filter(l -> l.startsWith("filesystem:"))
                .map(l -> root.resolve(l.substring("filesystem:".length()))).toList();
    }

    /**
     * The migrations of the locations; {@code withJava} adds the Java migrations of the Java
     * migration package (galmeren.java-package, by default db.migration), which needs the
     * project's classes.
     */
    List<Migration> migrationsToRun(boolean withJava) throws Exception {
        List<String> classpath = locations().stream().filter(l -> !l.startsWith("filesystem:")).toList();
        List<Migration> found = new ArrayList<>(Migration.load(migrationFiles()));
        if (!classpath.isEmpty()) {
            // Classpath migrations use loader(withJava), so they also see the compiled classes
            // when Java migrations are wanted.
            found.addAll(ClasspathMigrations.load(loader(withJava), classpath));
        }
        Map<String, Migration> byVersion = new LinkedHashMap<>();
        for (Migration migration : found) {
            // A version found twice across the files and classpath locations is refused rather
            // than one being picked.
            if (byVersion.putIfAbsent(migration.version(), migration) != null) {
                throw new UsageException("Two migration locations contain " + migration.version() + ".",
                        "Migration file names must be unique across " + displayMigrations() + ".");
            }
        }
        String javaPackage = setting("--java-package", "java-package");
        if (withJava) {
            // Java migrations are put without a check, so one with the version of a SQL migration
            // replaces it instead of failing.
            MigrationLoader.javaMigrations(loader(true), javaPackage == null ? "db.migration" : javaPackage)
                    .forEach(m -> byVersion.put(m.version(), m));
        }
        // An unmodifiable copy in the order found: files first, classpath next, then Java. A
        // replaced version keeps its earlier place, as LinkedHashMap does.
        return List.copyOf(byVersion.values());
    }

    /** The schemas named with --schemas (galmeren.schemas); empty when none is. */
    List<String> schemas() {
        String schemas = setting("--schemas", "schemas");
        // Comma-separated like the locations, with blank pieces dropped.
        return schemas == null ? List.of()
                : List.of(schemas.split(",")).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** The schemas, or a single null for the connection's own. */
    List<String> schemasOrDefault() {
        List<String> schemas = new ArrayList<>(schemas());
        if (schemas.isEmpty()) {
            // The single null tells callers to stay in the connection's own schema rather than
            // switch.
            schemas.add(null);
        }
        return schemas;
    }

    /** The environment the migrations marked {@code -- galmeren:env} are checked against. */
    String env() {
        return setting("--env", "env");
    }

    /** How long to wait for the migration lock. */
    Duration lockTimeout() {
        String timeout = setting("--lock-timeout", "lock-timeout");
        try {
            // When unset, the lock's configured timeout is used. A value that doesn't parse
            // becomes a usage error with example durations.
            return timeout == null ? DatabaseMigrationLock.configuredTimeout() : DatabaseMigrationLock.parseTimeout(timeout);
        } catch (IllegalArgumentException e) {
            throw new UsageException("Invalid lock timeout '" + timeout + "'.", "Use a duration such as 30s, 2m or 500ms.");
        }
    }

    /** How long a statement waits for a locked table. */
    Duration tableLockTimeout() {
        String timeout = setting("--table-lock-timeout", "table-lock-timeout");
        try {
            // The parser's own message becomes the usage error's text, with no hint.
            return timeout == null ? TableLockTimeout.configured() : TableLockTimeout.parse(timeout);
        } catch (IllegalArgumentException e) {
            throw new UsageException(e.getMessage(), null);
        }
    }

    /** Whether a failed migration is tried again, and the placeholders' values. */
    MigrationRunner.Options runOptions() {
        Map<String, String> placeholders = new LinkedHashMap<>();
        Map<String, String> all = new LinkedHashMap<>(config());
        // System properties are added after the configuration, so galmeren.placeholders.x set as a
        // system property overrides the same key from the configuration. Only keys under the
        // prefix are kept, with the prefix cut: galmeren.placeholders.schema becomes schema.
        System.getProperties().stringPropertyNames().forEach(key -> all.put(key, System.getProperty(key)));
        all.forEach((key, value) -> {
            if (key.startsWith("galmeren.placeholders.") && value != null) {
                placeholders.put(key.substring("galmeren.placeholders.".length()), value);
            }
        });
        return new MigrationRunner.Options(args.flag("--resume"), placeholders);
    }

    /** The Java API's view of the project, for what the commands share with it. */
    Galmeren galmeren() throws Exception {
        Credentials credentials = requireUrl();
        List<String> locations = locations().stream()
                .map(l -> l.startsWith("filesystem:") ? "filesystem:" + root.resolve(l.substring(11)) : l).toList();
        Galmeren.Builder builder = Galmeren.configure()
                .url(credentials.url(), credentials.user(), credentials.password())
                .classLoader(loader(true)).locations(locations).schemas(schemas()).environment(env())
                .lockTimeout(lockTimeout()).tableLockTimeout(tableLockTimeout())
                .placeholders(runOptions().placeholders()).projectDirectory(root);
        String javaPackage = setting("--java-package", "java-package");
        // Only a package that is set is passed on; otherwise the builder keeps its own default.
        if (javaPackage != null) {
            builder.javaPackage(javaPackage);
        }
        return builder.load();
    }

    /** Makes the connection use the schema, spelled as the database stores it. */
    static void useSchema(Connection connection, String schema) throws SQLException {
        useStoredSchema(connection, schema);
    }

    /**
     * Makes the connection use the schema and returns its name as the database stores it: a
     * name that differs only in case from a stored one is taken as that one.
     */
    static String useStoredSchema(Connection connection, String schema) throws SQLException {
        String stored = schema;
        DatabaseMetaData metadata = connection.getMetaData();
        // Where the dialect treats schemas as databases, the names come from the catalogs;
        // otherwise they come from the schemas.
        boolean databases = Dialects.forConnection(connection).map(Dialect::schemasAreDatabases).orElse(false);
        try (ResultSet names = databases ? metadata.getCatalogs() : metadata.getSchemas()) {
            while (names.next()) {
                String name = names.getString(1);
                // An exact name ends the search. A name that matches only ignoring case is kept
                // but the search goes on, so for "app" with APP and app stored the result is app,
                // and with only APP it is APP.
                if (name.equals(schema)) {
                    stored = name;
                    break;
                }
                if (name.equalsIgnoreCase(schema)) {
                    stored = name;
                }
            }
        }
        // A name that matches nothing stored is used as given.
        TargetSchema.use(connection, stored);
        return stored;
    }

    /** The URL with a relative file database's path made absolute against {@code root}. */
    static String resolveRelativeDatabasePath(String url, Path root) {
        Matcher file = FILE_DATABASE.matcher(url);
        // The groups are the prefix, the path and the ;-options after it. With root /p,
        // "jdbc:hsqldb:file:data/db;shutdown=true" becomes
        // "jdbc:hsqldb:file:/p/data/db;shutdown=true". Absolute paths, drive letters, Derby memory
        // URLs and Derby network URLs don't match and are returned unchanged.
        return file.matches() ? file.group(1) + root.resolve(file.group(2)).toAbsolutePath().normalize() + file.group(3)
                : url;
    }
}
