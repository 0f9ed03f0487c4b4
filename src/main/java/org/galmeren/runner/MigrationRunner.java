package org.galmeren.runner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.api.MigrationListener;
import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.util.Log;

/**
 * Applies migrations and keeps their history in the table {@value #HISTORY_TABLE}, which it
 * creates itself: one row per migration, with the checksum of its script, whether it applied or
 * failed, and when.
 *
 * <p>A runner is immutable; the {@code with} methods return a new one, so runners may be used on
 * several threads at once.
 */
public final class MigrationRunner {

    /** The history table, in the schema the migrations apply to. */
    public static final String HISTORY_TABLE = "galmeren_history";

    /** Run order: versioned migrations by number, then the repeatable ones by name. */
    public static final Comparator<Migration> ORDER = Comparator.comparing(Migration::kind)
            .thenComparing(Migration::version, MigrationRunner::compareMigrationFilenames);

    /** Migration files, oldest first. */
    public static final Comparator<Path> MIGRATION_PATH_COMPARATOR =
            Comparator.comparing(path -> path.getFileName().toString(), MigrationRunner::compareMigrationFilenames);

    private static final Pattern NUMBER = Pattern.compile("[vV]?(\\d+)");

    private static final String APPLIED = "applied";
    private static final String FAILED = "failed";

    /** How a run goes: whether a failed migration is tried again, and the placeholders' values. */
    public record Options(boolean resume, Map<String, String> placeholders) {
    }

    /** What the history says of a migration, against the migrations found here. */
    public enum State {
        APPLIED, PENDING, FAILED, CHANGED, OUTDATED, MISSING, SKIPPED
    }

    /** A migration's state, with a human explanation. */
    public record MigrationStatus(String version, State state, String detail) {
    }

    /** A migration the history records as applied; {@code appliedAt} sorts in time order. */
    public record AppliedMigration(String version, String appliedAt) {
    }

    /** A row of the history table. */
    private record Row(String version, String checksum, String status, Timestamp appliedAt, String detail) {
    }

    private final Duration lockTimeout;
    private final Duration tableLockTimeout;
    private final String environment;
    private final List<MigrationListener> listeners;

    public MigrationRunner() {
        this(null, null, null, List.of());
    }

    private MigrationRunner(Duration lockTimeout, Duration tableLockTimeout, String environment,
            List<MigrationListener> listeners) {
        this.lockTimeout = lockTimeout;
        this.tableLockTimeout = tableLockTimeout;
        this.environment = environment;
        this.listeners = listeners;
    }

    /** How long to wait for the migration lock; null for the configured timeout. */
    public MigrationRunner withLockTimeout(Duration timeout) {
        return new MigrationRunner(timeout, tableLockTimeout, environment, listeners);
    }

    /** How long a statement waits for a locked table; null for the configured timeout. */
    public MigrationRunner withTableLockTimeout(Duration timeout) {
        return new MigrationRunner(lockTimeout, timeout, environment, listeners);
    }

    /** The environment migrations marked {@code -- galmeren:env} are checked against. */
    public MigrationRunner withEnvironment(String environment) {
        return new MigrationRunner(lockTimeout, tableLockTimeout, environment, listeners);
    }

    public MigrationRunner withListeners(List<MigrationListener> listeners) {
        return new MigrationRunner(lockTimeout, tableLockTimeout, environment, List.copyOf(listeners));
    }

    /**
     * Compares migration names by their number (after an optional {@code V}), then as text; names
     * with a number come first. A name may end in {@code .sql} or not.
     */
    public static int compareMigrationFilenames(String a, String b) {
        String x = a.endsWith(".sql") ? a.substring(0, a.length() - 4) : a;
        String y = b.endsWith(".sql") ? b.substring(0, b.length() - 4) : b;
        Matcher first = NUMBER.matcher(x);
        Matcher second = NUMBER.matcher(y);
        boolean numbered = first.lookingAt();
        if (numbered != second.lookingAt()) {
            return numbered ? -1 : 1;
        }
        int byNumber = numbered ? new BigInteger(first.group(1)).compareTo(new BigInteger(second.group(1))) : 0;
        return byNumber != 0 ? byNumber : x.compareTo(y);
    }

    /**
     * Whether the migration counts in this runner's environment: one marked
     * {@code -- galmeren:env a, b} counts only in the environments it names.
     */
    public boolean appliesHere(Migration migration) {
        String named = SqlScript.directive(migration.sql(), "env");
        return named == null || environment != null && Arrays.asList(named.split("[,\\s]+")).contains(environment);
    }

    /**
     * Applies what is pending, and the repeatable migrations that changed, in {@link #ORDER},
     * under the migration lock; a failed migration is tried again only with {@code resume}.
     *
     * @return the number of migrations applied
     */
    public int migrateAll(Connection connection, List<Migration> migrations, Options options) throws Exception {
        fire(MigrationListener::runStarted);
        long start = System.nanoTime();
        int applied = 0;
        Throwable error = null;
        boolean autoCommit = connection.getAutoCommit();
        try {
            Dialect dialect = dialect(connection);
            try (AutoCloseable lock = lock(connection, dialect, listeners)) {
                createHistory(connection, dialect);
                List<String> refused = new ArrayList<>();
                List<Migration> run = new ArrayList<>();
                Map<String, Migration> byVersion = new HashMap<>();
                migrations.forEach(m -> byVersion.put(m.version(), m));
                for (MigrationStatus status : statusOf(connection, migrations)) {
                    switch (status.state()) {
                        case PENDING, OUTDATED -> run.add(byVersion.get(status.version()));
                        case FAILED -> {
                            if (options.resume()) {
                                run.add(byVersion.get(status.version()));
                            } else {
                                refused.add(status.version() + " failed before: " + status.detail()
                                        + " Fix it, then run again with resume to retry it");
                            }
                        }
                        case CHANGED, MISSING -> refused.add(status.version() + " " + status.detail());
                        default -> {
                        }
                    }
                }
                if (!refused.isEmpty()) {
                    throw new IllegalStateException("Migrating stopped before it began: " + String.join("; ", refused)
                            + ". See 'galmeren help repair'.");
                }
                for (Migration migration : run) {
                    apply(connection, dialect, migration, options);
                    applied++;
                }
            }
            return applied;
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
            int count = applied;
            Throwable failure = error;
            fire(l -> l.runFinished(count, Duration.ofNanos(System.nanoTime() - start), failure));
        }
    }

    /**
     * Each migration's state, in {@link #ORDER}, then the history's migrations that aren't here.
     * It reads the history only and creates nothing.
     */
    public List<MigrationStatus> statusOf(Connection connection, List<Migration> migrations) throws SQLException {
        Map<String, Row> history = new LinkedHashMap<>();
        history(connection).forEach(row -> history.put(row.version(), row));
        List<MigrationStatus> statuses = new ArrayList<>();
        for (Migration migration : migrations.stream().sorted(ORDER).toList()) {
            Row row = history.remove(migration.version());
            String checksum = checksum(migration);
            if (row == null) {
                statuses.add(appliesHere(migration)
                        ? new MigrationStatus(migration.version(), State.PENDING, "not applied yet")
                        : new MigrationStatus(migration.version(), State.SKIPPED, "only for "
                                + SqlScript.directive(migration.sql(), "env")));
            } else if (row.status().equals(FAILED)) {
                statuses.add(new MigrationStatus(migration.version(), State.FAILED, row.detail()));
            } else if (checksum != null && row.checksum() != null && !checksum.equals(row.checksum())) {
                statuses.add(migration.kind() == Migration.Kind.REPEATABLE
                        ? new MigrationStatus(migration.version(), State.OUTDATED, "changed since it last ran")
                        : new MigrationStatus(migration.version(), State.CHANGED,
                                "changed after it was applied on " + text(row.appliedAt())));
            } else {
                statuses.add(new MigrationStatus(migration.version(), State.APPLIED,
                        "applied on " + text(row.appliedAt())));
            }
        }
        history.values().forEach(row -> statuses.add(new MigrationStatus(row.version(), State.MISSING,
                row.status().equals(FAILED) ? "failed, and its migration is no longer here"
                        : "was applied, but its migration is no longer here")));
        return statuses;
    }

    /** The migrations the history records as applied, oldest first; none without a history. */
    public List<AppliedMigration> applied(Connection connection) throws SQLException {
        return history(connection).stream().filter(row -> row.status().equals(APPLIED))
                .sorted(Comparator.comparing(Row::appliedAt)
                        .thenComparing(Row::version, MigrationRunner::compareMigrationFilenames))
                .map(row -> new AppliedMigration(row.version(), text(row.appliedAt())))
                .toList();
    }

    /**
     * Runs {@code script}, the rollback of {@code version}, and removes the version from the
     * history, under the migration lock.
     */
    public void rollback(Connection connection, String version, Migration script, Options options) throws Exception {
        boolean autoCommit = connection.getAutoCommit();
        try {
            Dialect dialect = dialect(connection);
            try (AutoCloseable lock = lock(connection, dialect, List.of())) {
                execute(connection, dialect, script, options, "galmeren rollback", true,
                        () -> delete(connection, version));
            }
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /** Records the migrations as applied without running them, under the migration lock. */
    public void markApplied(Connection connection, List<Migration> migrations) throws Exception {
        boolean autoCommit = connection.getAutoCommit();
        try {
            Dialect dialect = dialect(connection);
            try (AutoCloseable lock = lock(connection, dialect, List.of())) {
                createHistory(connection, dialect);
                connection.setAutoCommit(false);
                for (Migration migration : migrations) {
                    record(connection, dialect, migration, APPLIED, null);
                }
                connection.commit();
            }
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private void apply(Connection connection, Dialect dialect, Migration migration, Options options) throws Exception {
        fire(l -> l.migrationStarted(migration.version()));
        long start = System.nanoTime();
        try {
            execute(connection, dialect, migration, options, "galmeren migrate", false,
                    () -> record(connection, dialect, migration, APPLIED, null));
        } catch (Exception e) {
            Duration took = Duration.ofNanos(System.nanoTime() - start);
            fire(l -> l.migrationFailed(migration.version(), took, e));
            throw e;
        }
        Duration took = Duration.ofNanos(System.nanoTime() - start);
        fire(l -> l.migrationApplied(migration.version(), took));
    }

    /** Galmeren's own writes to the history. */
    private interface HistoryWrite {
        void run() throws SQLException;
    }

    /**
     * Runs the migration in a transaction with the history write, under the table lock timeout;
     * a script marked {@code no-transaction} runs statement by statement. A forward migration that
     * fails is recorded as failed, unless a table lock timeout stopped it and nothing stayed.
     */
    private void execute(Connection connection, Dialect dialect, Migration migration, Options options,
            String command, boolean undo, HistoryWrite history) throws Exception {
        boolean transaction = !SqlScript.hasDirective(migration.sql(), "no-transaction");
        connection.setAutoCommit(!transaction);
        TableLocks locks = transaction ? TableLocks.of(connection,
                tableLockTimeout != null ? tableLockTimeout : TableLockTimeout.configured()) : null;
        List<String> ran = migration.isJava() ? null : new ArrayList<>();
        try {
            if (locks != null) {
                locks.limit(connection);
            }
            if (migration.isJava()) {
                if (undo) {
                    migration.java().rollback(connection);
                } else {
                    migration.java().migrate(connection);
                }
            } else {
                try (Statement statement = connection.createStatement()) {
                    for (String each : SqlScript.statements(connection, migration.sql(), options.placeholders(),
                            dialect.backslashEscapes(connection))) {
                        statement.execute(each);
                        ran.add(each);
                    }
                }
            }
            // The history row waits as long as it must: it is Galmeren's own table.
            if (locks != null) {
                locks.lift(connection);
            }
            history.run();
            if (locks != null) {
                locks.restore(connection);
            }
            if (transaction) {
                connection.commit();
            }
        } catch (Exception e) {
            if (locks != null) {
                locks.restoreAfter(connection, e);
            } else if (transaction) {
                rollbackQuietly(connection, e);
            }
            if (locks != null && locks.undidAll(migration, ran, e)) {
                throw locks.timedOut(migration.version(), command, e);
            }
            if (!undo) {
                recordFailure(connection, dialect, migration, e);
            }
            throw new SQLException((undo ? "Rolling back " : "") + migration.version() + " failed: " + e.getMessage(),
                    e instanceof SQLException sql ? sql.getSQLState() : null, e);
        }
    }

    private void recordFailure(Connection connection, Dialect dialect, Migration migration, Exception failure) {
        try {
            connection.setAutoCommit(true);
            record(connection, dialect, migration, FAILED, String.valueOf(failure.getMessage()));
        } catch (SQLException e) {
            failure.addSuppressed(e);
        }
    }

    private static void rollbackQuietly(Connection connection, Exception failure) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            failure.addSuppressed(e);
        }
    }

    /**
     * Takes the migration lock of the connection's schema, waiting up to this runner's lock
     * timeout, for work that must not run beside a migration; the connection is left in
     * auto-commit mode.
     *
     * @return the handle whose close releases the lock
     */
    public AutoCloseable lock(Connection connection) throws SQLException {
        return lock(connection, dialect(connection), List.of());
    }

    private AutoCloseable lock(Connection connection, Dialect dialect, List<MigrationListener> notified)
            throws SQLException {
        connection.setAutoCommit(true);
        String schema = TargetSchema.current(connection);
        return DatabaseMigrationLock.acquire(connection, dialect, (schema == null ? "" : schema + ".") + HISTORY_TABLE,
                lockTimeout != null ? lockTimeout : DatabaseMigrationLock.configuredTimeout(),
                waited -> notified.forEach(l -> notify(l, m -> m.lockAcquired(waited))));
    }

    private static Dialect dialect(Connection connection) throws SQLException {
        String product = connection.getMetaData().getDatabaseProductName();
        return Dialects.forConnection(connection).orElseThrow(
                () -> new IllegalStateException("Galmeren does not support this database: " + product));
    }

    private void fire(Consumer<MigrationListener> event) {
        listeners.forEach(listener -> notify(listener, event));
    }

    /** A listener that throws is logged and the run goes on. */
    private static void notify(MigrationListener listener, Consumer<MigrationListener> event) {
        try {
            event.accept(listener);
        } catch (RuntimeException e) {
            Log.warn("The migration listener {} failed: {}", listener.getClass().getName(), e.toString());
        }
    }

    private static String table(Connection connection) {
        return TargetSchema.table(connection, HISTORY_TABLE);
    }

    private static void createHistory(Connection connection, Dialect dialect) throws SQLException {
        if (!historyExists(connection)) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE " + table(connection) + " (version varchar(255) NOT NULL PRIMARY KEY,"
                        + " checksum varchar(64), status varchar(10) NOT NULL, applied_at "
                        + dialect.historyTimestampType() + " NOT NULL, detail varchar(2000))");
            }
        }
    }

    private static boolean historyExists(Connection connection) throws SQLException {
        if (TargetSchema.named(connection) != null) {
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("SELECT version FROM " + table(connection) + " WHERE 1 = 0").close();
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
        DatabaseMetaData metadata = connection.getMetaData();
        String name = metadata.storesUpperCaseIdentifiers() ? HISTORY_TABLE.toUpperCase(java.util.Locale.ROOT) : HISTORY_TABLE;
        try (ResultSet tables = metadata.getTables(connection.getCatalog(), schemaOf(connection), name, null)) {
            while (tables.next()) {
                if (tables.getString("TABLE_NAME").equalsIgnoreCase(HISTORY_TABLE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String schemaOf(Connection connection) {
        try {
            return connection.getSchema();
        } catch (SQLException | AbstractMethodError e) {
            return null;
        }
    }

    private static List<Row> history(Connection connection) throws SQLException {
        List<Row> rows = new ArrayList<>();
        if (!historyExists(connection)) {
            return rows;
        }
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(
                        "SELECT version, checksum, status, applied_at, detail FROM " + table(connection))) {
            while (result.next()) {
                rows.add(new Row(result.getString(1), result.getString(2), result.getString(3),
                        result.getTimestamp(4), result.getString(5)));
            }
        }
        return rows;
    }

    /** Replaces the migration's row with one of the given status. */
    private static void record(Connection connection, Dialect dialect, Migration migration, String status,
            String detail) throws SQLException {
        delete(connection, migration.version());
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table(connection)
                + " (version, checksum, status, applied_at, detail) VALUES (?, ?, ?, " + dialect.currentTimestamp()
                + ", ?)")) {
            insert.setString(1, migration.version());
            insert.setString(2, checksum(migration));
            insert.setString(3, status);
            insert.setString(4, detail == null || detail.length() <= 2000 ? detail : detail.substring(0, 2000));
            insert.executeUpdate();
        }
    }

    private static void delete(Connection connection, String version) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM " + table(connection) + " WHERE version = ?")) {
            delete.setString(1, version);
            delete.executeUpdate();
        }
    }

    /** The SHA-256 of the script, line endings aside; null for a Java migration. */
    private static String checksum(Migration migration) {
        if (migration.sql() == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(migration.sql().replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Timestamp time) {
        return time == null ? null : time.toLocalDateTime().toString();
    }
}
