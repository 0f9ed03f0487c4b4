package org.galmeren.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.model.ModelExtractor;
import org.galmeren.model.NamingStrategy;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.ProjectDatabaseConfig;
import org.galmeren.plugin.ProjectPackage;
import org.galmeren.plugin.RuntimeJdbc;
import org.galmeren.runner.ClasspathMigrations;
import org.galmeren.runner.DatabaseMigrationLock;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationLoader;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.runner.TableLockTimeout;
import org.galmeren.runner.TargetSchema;
import org.galmeren.util.Log;
import org.galmeren.verify.RollbackVerifier;
import org.galmeren.verify.SchemaComparator;

/**
 * Migrations from plain Java.
 *
 * <pre>{@code
 * // Ensure every pending migration is applied.
 * Galmeren.configure()
 *         .dataSource(ds)
 *         .locations("classpath:db/migration")
 *         .load()
 *         .migrate();
 *
 * // Roll the last two migrations back one at a time.
 * Galmeren galmeren = Galmeren.configure().url(URL, USER, PASSWORD).load();
 * galmeren.rollback(2);
 *
 * // Roll back everything applied after a specific version, keeping that one.
 * galmeren.rollbackTo("V3");
 * }</pre>
 */
public final class Galmeren {

    private static final String DEFAULT_LOCATION = "db/migration";

    private final DataSource dataSource;
    private final String url;
    private final String user;
    private final String password;
    private final ClassLoader loader;
    private final List<String> locations;
    private final String locationsText;
    private final List<Migration> migrations;
    private final List<String> schemas;
    private final MigrationRunner.Options options;
    private final String environment;
    private final Duration lockTimeout;
    private final Duration tableLockTimeout;
    private final String entityPackage;
    private final String naming;
    private final Path projectDirectory;
    private final List<MigrationListener> listeners;

    private Galmeren(Builder builder) throws Exception {
        // A data source or a non-blank url is required. With both set, the data source is used.
        if (builder.dataSource == null && (builder.url == null || builder.url.isBlank())) {
            throw new IllegalStateException("Galmeren needs a database: call dataSource(...) or url(...).");
        }
        this.dataSource = builder.dataSource;
        this.url = builder.url;
        this.user = builder.user;
        this.password = builder.password;
        // The order is the explicit loader, then the thread's context loader, then the loader of
        // Galmeren.
        this.loader = builder.loader != null ? builder.loader
                : Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : Galmeren.class.getClassLoader();
        this.locations = builder.locations == null ? List.of(DEFAULT_LOCATION) : List.copyOf(builder.locations);
        // Keeps the raw galmeren.locations text when settings supplied it, otherwise the joined
        // list. It is used only in messages.
        this.locationsText = builder.locationsText != null ? builder.locationsText : String.join(",", this.locations);
        // The copy means later changes to the builder do not reach this instance.
        this.schemas = List.copyOf(builder.schemas);
        this.options = new MigrationRunner.Options(builder.resume, Map.copyOf(builder.placeholders));
        this.environment = builder.environment;
        this.lockTimeout = builder.lockTimeout;
        this.tableLockTimeout = builder.tableLockTimeout;
        this.entityPackage = builder.entityPackage;
        this.naming = builder.naming;
        this.projectDirectory = builder.projectDirectory != null ? builder.projectDirectory
                : Path.of("").toAbsolutePath();
        this.listeners = List.copyOf(builder.listeners);
        // Must run last: load reads the loader and locations fields set above.
        this.migrations = load(builder);
    }

    public static Builder configure() {
        return new Builder();
    }

    /**
     * What migrating applied: the total number of scripts and a breakdown for each schema.
     */
    public record MigrateResult(int applied, List<SchemaResult> schemas) {
        public MigrateResult {
            schemas = List.copyOf(schemas);
        }
    }

    /**
     * Number of scripts applied to one schema during a migration run.
     */
    public record SchemaResult(String schema, int applied) {
    }

    /**
     * What a script's entry in the history table says.
     */
    public enum State {
        APPLIED, PENDING, FAILED, CHANGED, OUTDATED, MISSING, SKIPPED
    }

    /**
     * A script's status in the database, per schema.
     *
     * @param schema null when no schemas are configured
     */
    public record MigrationInfo(String schema, String version, State state, String detail) {
    }

    /**
     * Status of all known scripts.
     */
    public record Status(List<MigrationInfo> migrations) {
        public Status {
            migrations = List.copyOf(migrations);
        }

        public int applied() {
            return count(State.APPLIED);
        }

        public int pending() {
            // OUTDATED counts as pending. SKIPPED is counted in none of the totals, so it never
            // blocks upToDate.
            return count(State.PENDING) + count(State.OUTDATED);
        }

        public int problems() {
            return count(State.FAILED) + count(State.CHANGED) + count(State.MISSING);
        }

        public boolean upToDate() {
            return pending() == 0 && problems() == 0;
        }

        private int count(State state) {
            return (int) migrations.stream().filter(m -> m.state() == state).count();
        }
    }

    /**
     * The result of validating the schema against the entity model.
     *
     * @param problems differences that are not harmless drift
     */
    public record Validation(List<String> problems, String entities) {
        public Validation {
            problems = List.copyOf(problems);
        }

        public boolean valid() {
            return problems.isEmpty();
        }
    }

    /**
     * The outcome of a rollback check.
     */
    public record RollbackTest(boolean ok, String summary) {
    }

    /**
     * Deciding which applied versions to roll back, newest first.
     */
    private interface Targets {
        List<String> choose(List<String> applied);
    }

    /**
     * Apply every pending migration to every configured schema.
     */
    public MigrateResult migrate() throws Exception {
        // Returns before connecting, so an empty location set needs no reachable database.
        if (migrations.isEmpty()) {
            Log.info("No migrations found in {}.", locationsText);
            return new MigrateResult(0, List.of());
        }
        MigrationRunner runner = runner();
        List<SchemaResult> results = new ArrayList<>();
        int total = 0;
        try (Connection connection = connect()) {
            // Without configured schemas this loop runs once with null, meaning the connection's
            // current schema.
            for (String schema : schemasOrDefault()) {
                use(connection, schema);
                int applied = runner.migrateAll(connection, migrations, options);
                results.add(new SchemaResult(schema, applied));
                total += applied;
            }
        }
        return new MigrateResult(total, results);
    }

    /**
     * Show how every migration stands against the database, pending ones included.
     */
    public Status status() throws Exception {
        List<MigrationInfo> rows = new ArrayList<>();
        try (Connection connection = connect()) {
            for (String schema : schemasOrDefault()) {
                use(connection, schema);
                for (MigrationRunner.MigrationStatus row : runner().statusOf(connection, migrations)) {
                    // Maps the runner's state by enum constant name, so every runner state must
                    // have a State constant of the same name, or valueOf throws.
                    rows.add(new MigrationInfo(schema, row.version(), State.valueOf(row.state().name()), row.detail()));
                }
            }
        }
        return new Status(rows);
    }

    /**
     * Roll back the most recently applied {@code steps} migrations, newest first.
     *
     * <pre>{@code
     * galmeren.rollback(1);   // undo the last migration
     * galmeren.rollback(3);   // undo the last three
     * }</pre>
     *
     * @return the versions that were rolled back, in the order they were undone
     */
    public List<String> rollback(int steps) throws Exception {
        // Zero or negative steps are rejected before connecting.
        if (steps < 1) {
            throw new IllegalArgumentException("steps must be 1 or more.");
        }
        return rollback(applied -> {
            List<String> targets = new ArrayList<>();
            // Walks from the end of the applied list, which is read as oldest first. For [V1, V2,
            // V3] and steps 2 this gives [V3, V2]. When steps exceeds the list size, every applied
            // version is chosen.
            for (int i = applied.size() - 1; i >= 0 && targets.size() < steps; i--) {
                targets.add(applied.get(i));
            }
            return targets;
        });
    }

    /**
     * Roll back every migration applied after the given one and leave that one applied.
     *
     * @param version a file name such as {@code V3__x.sql}, the same without {@code .sql},
     *                or a prefix such as {@code V3}
     * @return the versions that were rolled back, in the order they were undone
     */
    public List<String> rollbackTo(String version) throws Exception {
        Objects.requireNonNull(version, "version");
        return rollback(applied -> {
            // Throws when nothing matches, before any target is chosen. An exact match, with or
            // without .sql, wins over a prefix match.
            String keep = resolve(version, applied);
            List<String> targets = new ArrayList<>();
            for (String migration : applied) {
                if (MigrationRunner.compareMigrationFilenames(migration, keep) > 0) {
                    // Inserting at the front turns the oldest-first applied list into newest
                    // first. For applied [V1, V2, V3, V4] and keep V2, targets become [V4, V3].
                    targets.add(0, migration);
                }
            }
            return targets;
        });
    }

    /**
     * Compare the database schema with the one the entities describe.
     */
    public Validation validate() throws Exception {
        String basePackage = entityPackage != null ? entityPackage : ProjectPackage.entityPackage(projectDirectory);
        if (basePackage == null || basePackage.isBlank()) {
            throw new IllegalStateException("The entity package is unknown. Pass it with entities(\"com.example.model\") "
                    + "or set galmeren.package.");
        }
        Path resources = projectDirectory.resolve("src/main/resources");
        Path snapshot = SnapshotStore.projectSnapshot(projectDirectory);
        String recorded = SnapshotStore.naming(snapshot);
        NamingStrategy namingStrategy = ProjectDatabaseConfig.namingStrategy(resources, projectDirectory,
                naming, recorded, recorded == null && Files.exists(snapshot));
        Map<String, String> config = ProjectDatabaseConfig.settings(resources);
        Map<String, String> readerSettings = new LinkedHashMap<>(ProjectDatabaseConfig.hibernateSettings(config));
        String enumChecks = ProjectDatabaseConfig.galmerenSetting(config, "enum-checks");
        if (enumChecks != null) {
            readerSettings.put("galmeren.enum-checks", enumChecks.trim());
        }
        List<String> problems = new ArrayList<>();
        try (Connection connection = connect()) {
            // The product name is read first so the unsupported-database message can name it.
            String product = connection.getMetaData().getDatabaseProductName();
            Dialect dialect = Dialects.forConnection(connection)
                    .orElseThrow(() -> new IllegalStateException("Galmeren does not support this database: " + product));
            ModelExtractor.Result expected = ModelExtractor.extract(loader, basePackage, namingStrategy,
                    dialect, readerSettings, ModelExtractor.Mode.AUTO);
            // Hibernate's own validator connects by URL, and checks the connection's default schema.
            if (url != null && schemas.isEmpty()) {
                String hibernate = ModelExtractor.hibernateValidation(loader, basePackage, namingStrategy, dialect,
                        readerSettings, url, user, password);
                if (hibernate != null) {
                    problems.add("Hibernate: " + hibernate);
                }
            }
            for (String schema : schemasOrDefault()) {
                use(connection, schema);
                SchemaModel actual = DatabaseSchemaReader.read(connection);
                for (SchemaComparator.Difference difference : SchemaComparator.compare(expected.model(), actual, dialect.id())) {
                    if (!harmless(difference, actual)) {
                        problems.add((schema == null ? "" : schema + ": ") + difference);
                    }
                }
            }
            return new Validation(problems, expected.source());
        }
    }

    /**
     * Check every rollback script against the database.
     */
    public RollbackTest testRollbacks() throws Exception {
        List<String> results = new ArrayList<>();
        boolean ok = true;
        try (Connection connection = connect()) {
            // An unknown database gives an empty dialect id here instead of an error as in
            // validate.
            String dialectId = Dialects.forConnection(connection).map(Dialect::id).orElse("");
            for (String schema : schemasOrDefault()) {
                use(connection, schema);
                String result = RollbackVerifier.check(connection, runner(), migrations, options, dialectId, this::rollbackSql);
                // One schema whose verifier result begins with "failed" makes the whole check
                // fail. Other schemas are still checked and reported.
                ok &= !result.startsWith("failed");
                results.add(schema == null ? result : schema + ": " + result);
            }
        }
        return new RollbackTest(ok, String.join("; ", results));
    }

    /**
     * True for drift the entities do not notice: extra tables, and extra columns
     * that inserts can leave out. Anything else is a problem.
     */
    private static boolean harmless(SchemaComparator.Difference difference, SchemaModel actual) {
        if (difference.kind().equals("extra_table")) {
            return true;
        }
        if (!difference.kind().equals("extra_column")) {
            return false;
        }
        // The object is expected as table.column. Taking the last dot leaves a qualified table
        // name such as s.t intact as the table part.
        int dot = difference.object().lastIndexOf('.');
        String table = difference.object().substring(0, dot);
        String column = difference.object().substring(dot + 1);
        return actual.tables().stream()
                .filter(t -> t.name().equalsIgnoreCase(table))
                .flatMap(t -> t.columns().stream())
                .filter(c -> c.name().equalsIgnoreCase(column))
                .allMatch(c -> c.nullable() || c.defaultValue() != null || c.identity());
    }

    /**
     * The missing-script check runs per schema, so a gap found in a later schema throws after
     * earlier schemas in the loop were already rolled back.
     */
    private List<String> rollback(Targets targets) throws Exception {
        Map<String, Migration> javaByVersion = new LinkedHashMap<>();
        // A later Java migration with the same version replaces an earlier one.
        migrations.stream().filter(Migration::isJava).forEach(m -> javaByVersion.put(m.version(), m));
        MigrationRunner runner = runner();
        List<String> rolledBack = new ArrayList<>();
        try (Connection connection = connect()) {
            for (String schema : schemasOrDefault()) {
                use(connection, schema);
                List<String> applied = runner.applied(connection).stream()
                        .map(MigrationRunner.AppliedMigration::version)
                        .filter(appliedVersion -> !appliedVersion.startsWith("R__"))
                        .toList();
                List<String> chosen = targets.choose(applied);
                // Resolve every rollback before touching the database: a missing
                // script should leave the schema untouched, not half-rolled-back. Java
                // migrations take precedence and need no script.
                List<Migration> scripts = new ArrayList<>();
                List<String> missing = new ArrayList<>();
                for (String version : chosen) {
                    // The rollback script is read only when no Java migration covers the version.
                    // The Java one takes precedence.
                    String sql = javaByVersion.containsKey(version) ? null : rollbackSql(version);
                    if (javaByVersion.containsKey(version)) {
                        scripts.add(javaByVersion.get(version));
                    } else if (sql == null) {
                        missing.add(version);
                    } else {
                        scripts.add(Migration.ofSql(version, sql));
                    }
                }
                if (!missing.isEmpty()) {
                    throw new IllegalStateException("No rollback script for " + String.join(", ", missing)
                            + ". Write one in rollback/<same file name> next to the migration.");
                }
                // chosen and scripts line up by index only because any missing script has already
                // thrown, so both lists have the same length.
                for (int i = 0; i < chosen.size(); i++) {
                    runner.rollback(connection, chosen.get(i), scripts.get(i), options);
                    // Versions collect across all schemas, so with two schemas the same version
                    // can appear twice in the result.
                    rolledBack.add(chosen.get(i));
                }
            }
        }
        return rolledBack;
    }

    private static String resolve(String wanted, List<String> versions) {
        for (String version : versions) {
            if (version.equals(wanted) || version.equals(wanted + ".sql")) {
                return version;
            }
        }
        // The first prefix match in applied order wins, so a short prefix resolves to the earliest
        // applied version that starts with it.
        for (String version : versions) {
            if (version.startsWith(wanted)) {
                return version;
            }
        }
        throw new IllegalStateException("Migration '" + wanted + "' is not applied here.");
    }

    private String rollbackSql(String version) throws IOException {
        // Locations are searched in order and the first script found wins.
        for (String location : locations) {
            Path folder = folder(location);
            if (folder != null) {
                Path script = MigrationLoader.rollbackScript(folder, version);
                if (script != null) {
                    return Files.readString(script, StandardCharsets.UTF_8);
                }
            } else {
                // Any location without the filesystem: prefix is looked up on the classpath under
                // rollback/<version>.
                String resource = classpathFolder(location) + "/rollback/" + version;
                try (InputStream in = loader.getResourceAsStream(resource)) {
                    if (in != null) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return null;
    }

    private MigrationRunner runner() {
        return new MigrationRunner()
                .withLockTimeout(lockTimeout != null ? lockTimeout : DatabaseMigrationLock.configuredTimeout())
                .withTableLockTimeout(tableLockTimeout)
                .withEnvironment(environment)
                .withListeners(listeners);
    }

    private Connection connect() throws SQLException {
        return dataSource != null ? dataSource.getConnection() : RuntimeJdbc.connect(loader, url, user, password);
    }

    /**
     * Returns a fresh list each call. A single null entry stands for the current schema.
     */
    private List<String> schemasOrDefault() {
        List<String> result = new ArrayList<>(schemas);
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    private static void use(Connection connection, String schema) throws SQLException {
        if (schema != null) {
            TargetSchema.use(connection, schema);
        }
    }

    private static Path folder(String location) {
        return location.startsWith("filesystem:") ? Path.of(location.substring("filesystem:".length())) : null;
    }

    private static String classpathFolder(String location) {
        // Strips the prefix and any leading or trailing slashes, e.g. classpath:/db/migration/
        // becomes db/migration.
        return location.replace("classpath:", "").replaceAll("^/+", "").replaceAll("/+$", "");
    }

    private List<Migration> load(Builder builder) throws Exception {
        List<String> classpath = new ArrayList<>();
        List<Path> folders = new ArrayList<>();
        for (String location : locations) {
            // A bare path such as db/migration counts as a classpath location.
            if (folder(location) != null) {
                folders.add(folder(location));
            } else {
                classpath.add(location);
            }
        }

        Map<String, Migration> byVersion = new LinkedHashMap<>();
        List<Migration> found = new ArrayList<>(ClasspathMigrations.load(loader, classpath));
        found.addAll(Migration.load(MigrationLoader.sqlFiles(folders)));
        for (Map.Entry<String, String> sql : builder.sql.entrySet()) {
            found.add(Migration.ofSql(sql.getKey(), sql.getValue()));
        }
        for (Migration migration : found) {
            // Classpath scripts, folder scripts and inline SQL share one version space, so a
            // repeat among them is an error. Java migrations below are added with put instead, so
            // they replace a script of the same version without complaint, and an explicit
            // javaMigrations entry replaces a scanned one.
            if (byVersion.putIfAbsent(migration.version(), migration) != null) {
                throw new IllegalStateException("Two migration locations contain "
                        + migration.version() + ". Migration file names must be unique across all locations.");
            }
        }
        if (builder.javaPackage != null) {
            MigrationLoader.javaMigrations(loader, builder.javaPackage).forEach(m -> byVersion.put(m.version(), m));
        }
        builder.javaMigrations.forEach(m -> byVersion.put(m.version(), Migration.ofJava(m)));
        // Insertion order is kept. A replaced version keeps the position of the entry it replaced.
        return List.copyOf(byVersion.values());
    }

    public static final class Builder {

        private DataSource dataSource;
        private String url;
        private String user;
        private String password;
        private ClassLoader loader;
        private List<String> locations;
        private String locationsText;
        private String javaPackage = "db.migration";
        private final List<JavaMigration> javaMigrations = new ArrayList<>();
        private final Map<String, String> sql = new LinkedHashMap<>();
        private List<String> schemas = List.of();
        private final Map<String, String> placeholders = new LinkedHashMap<>();
        private String environment;
        private Duration lockTimeout;
        private Duration tableLockTimeout;
        private boolean resume;
        private String entityPackage;
        private String naming;
        private Path projectDirectory;
        private final List<MigrationListener> listeners = new ArrayList<>();

        private Builder() {
        }

        /**
         * Receives events from {@link Galmeren#migrate()}: the run's start and end, the
         * lock, and each script as it starts, applies and fails.
         * See {@link MigrationListener} for the hooks.
         */
        public Builder listener(MigrationListener... listeners) {
            return listeners(List.of(listeners));
        }

        public Builder listeners(Collection<? extends MigrationListener> listeners) {
            // Listeners accumulate across calls. They are not replaced.
            this.listeners.addAll(listeners);
            return this;
        }

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
            return this;
        }

        public Builder url(String url, String user, String password) {
            // A blank url passes here but fails in load() unless a data source is also set.
            this.url = Objects.requireNonNull(url, "url");
            this.user = user;
            this.password = password;
            return this;
        }

        /**
         * The loader that classpath migrations, rollback scripts, entities and the JDBC
         * driver are looked up through. Falls back to the context loader and then to
         * the one that loaded Galmeren.
         */
        public Builder classLoader(ClassLoader loader) {
            this.loader = loader;
            return this;
        }

        /**
         * Where the SQL scripts live: a {@code classpath:...} folder or a
         * {@code filesystem:...} path. Defaults to {@code db/migration} on the classpath.
         */
        public Builder locations(String... locations) {
            return locations(List.of(locations));
        }

        public Builder locations(Collection<String> locations) {
            // Entries are trimmed, blanks dropped and duplicates removed. The raw text is cleared
            // so messages show the cleaned list.
            this.locations = locations.stream().map(String::trim).filter(l -> !l.isEmpty()).distinct().toList();
            this.locationsText = null;
            return this;
        }

        /**
         * The package scanned for {@link JavaMigration} classes, defaulting to
         * {@code db.migration}. Pass {@code null} or blank to disable the scan.
         */
        public Builder javaPackage(String javaPackage) {
            // Null or blank disables the classpath scan for Java migrations.
            this.javaPackage = javaPackage == null || javaPackage.isBlank() ? null : javaPackage;
            return this;
        }

        public Builder javaMigrations(JavaMigration... migrations) {
            return javaMigrations(List.of(migrations));
        }

        public Builder javaMigrations(Collection<? extends JavaMigration> migrations) {
            this.javaMigrations.addAll(migrations);
            return this;
        }

        /**
         * Inline SQL under the given file name such as {@code R__seed.sql} or
         * {@code V40__x.sql}. A script with the same file name in a location is an error.
         */
        public Builder sqlMigration(String fileName, String sql) {
            // The same file name given twice keeps the last SQL.
            this.sql.put(Objects.requireNonNull(fileName, "fileName"), Objects.requireNonNull(sql, "sql"));
            return this;
        }

        /**
         * Schemas to migrate, in order; the default is the connection's current schema.
         */
        public Builder schemas(String... schemas) {
            return schemas(List.of(schemas));
        }

        public Builder schemas(Collection<String> schemas) {
            // Entries are trimmed and blanks dropped. Duplicates are kept, so a schema named twice
            // is migrated twice.
            this.schemas = schemas.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
            return this;
        }

        public Builder placeholder(String name, String value) {
            placeholders.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value"));
            return this;
        }

        public Builder placeholders(Map<String, String> values) {
            values.forEach(this::placeholder);
            return this;
        }

        /**
         * The environment passed to the runner. Pass {@code null} or blank to clear it.
         */
        public Builder environment(String environment) {
            this.environment = environment == null || environment.isBlank() ? null : environment;
            return this;
        }

        /**
         * How long to wait for the migration lock. Without it, the lock's configured
         * timeout applies.
         */
        public Builder lockTimeout(Duration timeout) {
            this.lockTimeout = timeout;
            return this;
        }

        /** The table lock timeout passed to the runner. */
        public Builder tableLockTimeout(Duration timeout) {
            this.tableLockTimeout = timeout;
            return this;
        }

        /** Whether the runner resumes after a failed migration. */
        public Builder resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        /**
         * Package of {@code @Entity} classes, needed only by {@link #validate()}.
         * Otherwise found from the project directory.
         */
        public Builder entities(String basePackage) {
            this.entityPackage = basePackage == null || basePackage.isBlank() ? null : basePackage;
            return this;
        }

        /** Naming strategy override used by {@link #validate()}. */
        public Builder naming(String naming) {
            this.naming = naming == null || naming.isBlank() ? null : naming;
            return this;
        }

        public Builder projectDirectory(Path directory) {
            this.projectDirectory = directory;
            return this;
        }

        /**
         * Apply {@code galmeren.*} settings. Each setting present replaces what was set
         * before; {@code galmeren.placeholders.<name>} keys supply placeholders.
         */
        public Builder settings(Map<String, String> settings) {
            String locations = setting(settings, "galmeren.locations");
            if (locations != null) {
                // Entries are comma-separated. Stray spaces and empty entries are removed by
                // locations().
                locations(List.of(locations.split(",")));
                // Set after locations() because that call clears locationsText.
                locationsText = locations;
            }
            String javaPackage = setting(settings, "galmeren.java-package");
            if (javaPackage != null) {
                javaPackage(javaPackage);
            }
            String resume = setting(settings, "galmeren.resume");
            if (resume != null) {
                // Any value other than true, in any case, turns resume off.
                resume(Boolean.parseBoolean(resume));
            }
            String schemas = setting(settings, "galmeren.schemas");
            if (schemas != null) {
                schemas(List.of(schemas.split(",")));
            }
            String timeout = setting(settings, "galmeren.lock-timeout");
            if (timeout != null) {
                lockTimeout(DatabaseMigrationLock.parseTimeout(timeout));
            }
            String tableTimeout = setting(settings, "galmeren.table-lock-timeout");
            if (tableTimeout != null) {
                tableLockTimeout(TableLockTimeout.parse(tableTimeout));
            }
            String env = setting(settings, "galmeren.env");
            if (env != null) {
                environment(env);
            }
            // Placeholders are merged with existing ones, not replaced. A key set again takes the
            // new value, and null values are skipped.
            settings.forEach((key, value) -> {
                if (key.startsWith("galmeren.placeholders.") && value != null) {
                    placeholder(key.substring("galmeren.placeholders.".length()), value);
                }
            });
            String entities = setting(settings, "galmeren.package");
            if (entities != null) {
                entities(entities);
            }
            String names = setting(settings, "galmeren.naming");
            if (names != null) {
                naming(names);
            }
            return this;
        }

        /**
         * Find and load the SQL scripts and Java migrations. Connects only for
         * operations that need the database.
         */
        public Galmeren load() throws Exception {
            return new Galmeren(this);
        }

        private static String setting(Map<String, String> settings, String key) {
            String value = settings.get(key);
            // A blank setting counts as absent, so settings cannot clear a value that is already
            // set.
            return value == null || value.isBlank() ? null : value.trim();
        }
    }
}
