package org.galmeren.runner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.dialect.TableLockTimeoutSql;

/**
 * The table lock timeout a migration sets on its connection.
 *
 * <p>A lock timeout is a session setting, so it is local to one connection: it makes the
 * migration stop waiting for a locked table instead of queuing everything behind it.
 *
 * <p>The connection's own value is read first so that it can be put <em>back</em> afterwards;
 * otherwise whatever uses the connection next inherits a limit it did not ask for.
 */
final class TableLocks {

    private final Dialect dialect;
    private final TableLockTimeoutSql sql;
    private final Duration timeout;
    private final String own;
    private boolean changed;

    private TableLocks(Dialect dialect, TableLockTimeoutSql sql, Duration timeout, String own) {
        this.dialect = dialect;
        this.sql = sql;
        this.timeout = timeout;
        this.own = own;
    }

    /**
     * Reads the connection's own table lock timeout, or returns {@code null} when there is nothing
     * to set: the timeout is unlimited, or the database has no such setting.
     */
    static TableLocks of(Connection connection, Duration timeout) throws SQLException {
        // Zero or negative means unlimited. Callers get null and must treat it as "set nothing".
        if (timeout.isZero() || timeout.isNegative()) {
            return null;
        }

        // An unknown database, or a dialect without a lock timeout setting, also yields null
        // rather than an error.
        Dialect dialect = Dialects.forConnection(connection).orElse(null);
        TableLockTimeoutSql sql = dialect == null ? null : dialect.tableLockTimeout().orElse(null);
        if (sql == null) {
            return null;
        }

        try (var statement = connection.createStatement();
                var result = statement.executeQuery(sql.read())) {
            // An empty answer is an error rather than a default. Without the connection's own
            // value there is nothing to restore later.
            if (!result.next()) {
                throw new SQLException("'" + sql.read() + "' returned nothing.");
            }
            // The value is kept as the database returned it and handed back unchanged by lift and
            // restore.
            return new TableLocks(dialect, sql, timeout, result.getString(1));
        }
    }

    /** Sets the table lock timeout on the connection. */
    void limit(Connection connection) throws SQLException {
        execute(connection, sql.set(timeout));
        // This is set only after the statement succeeds. If setting the timeout throws, lift and
        // restore do nothing.
        changed = true;
    }

    /** Lifts the limit for a statement that is meant to wait, without committing. */
    void lift(Connection connection) throws SQLException {
        // This leaves the transaction open. A later limit call sets the timeout again.
        if (changed) {
            execute(connection, sql.restore(own));
            changed = false;
        }
    }

    /** Puts the connection's own timeout back and commits that. */
    void restore(Connection connection) throws SQLException {
        if (changed) {
            execute(connection, sql.restore(own));
            // This commits everything pending on the connection, so call restore only once the
            // migration's work is meant to stay.
            connection.commit();
            changed = false;
        }
    }

    /**
     * Rolls back a failure and <em>then</em> puts the setting back, adding what else went wrong to
     * the failure as suppressed rather than throwing it.
     */
    void restoreAfter(Connection connection, Throwable failure) {
        try {
            // The rollback comes first, so the commit inside restore cannot commit the failed
            // work.
            connection.rollback();
            restore(connection);
        } catch (SQLException | RuntimeException restoreFailure) {
            // The original failure stays the one thrown. If the reset itself fails, changed stays
            // true.
            failure.addSuppressed(restoreFailure);
        }
    }

    /**
     * Whether the failure was a table lock timeout that the rollback fully undid: the dialect has
     * transactional DDL, the statements that ran are known, the script has neither a
     * {@code no-transaction} nor a {@code no-split} directive, and none of the statements controls
     * the transaction itself.
     */
    boolean undidAll(Migration script, List<String> ran, Exception failure) {
        // Every condition must hold. A null ran means the statements that ran are unknown, so the
        // rollback is not assumed to have undone them.
        return failure instanceof SQLException sqlFailure
                && sql.isTimeout(sqlFailure)
                && dialect.transactionalDdl()
                && ran != null
                && !SqlScript.hasDirective(script.sql(), "no-transaction")
                && !SqlScript.hasDirective(script.sql(), "no-split")
                && !SqlScript.hasTransactionControl(ran);
    }

    /** Says what the limit did, where the cause does not. */
    SQLException timedOut(String what, String command, Exception cause) {
        return new SQLException(
                what
                        + " stopped waiting for a lock that another session holds on a table (table lock timeout "
                        + TableLockTimeout.describe(timeout)
                        + "), so that queries on that table don't queue behind it. Nothing was changed and it is not recorded"
                        + " as failed: run '"
                        + command
                        + "' again when the table is less busy, or allow a longer wait with --table-lock-timeout or"
                        + " galmeren.table-lock-timeout (for example 30s).",
                cause);
    }

    private static void execute(Connection connection, String command) throws SQLException {
        // Each command gets its own statement, closed straight away.
        try (var statement = connection.createStatement()) {
            statement.execute(command);
        }
    }
}
