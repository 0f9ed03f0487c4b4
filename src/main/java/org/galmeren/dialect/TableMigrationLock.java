/*
 * Implements a migration lock as one row per resource in a shared table, for engines without a
 * lock of their own. The table is created on demand. A row is inserted to take the lock and
 * deleted by the returned closer. The insert and delete commit at once when the connection is not
 * in auto-commit, so other sessions see them. The overloads only default the timestamp type to
 * timestamp and assume CREATE TABLE IF NOT EXISTS.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The migration lock for engines without a lock of their own: a row per resource in the table
 * galmeren_lock. Whoever inserts the row holds the lock; a second taker's insert breaks the
 * primary key and is refused, and closing the handle deletes the row.
 */
final class TableMigrationLock {

    /**
     * Shared by the create, probe, insert and delete statements.
     */
    private static final String TABLE = "galmeren_lock";

    private TableMigrationLock() {}

    /** Takes the lock on an engine with CREATE TABLE IF NOT EXISTS and a plain TIMESTAMP type. */
    static AutoCloseable acquire(Connection connection, String resource) throws SQLException {
        return acquire(connection, resource, "timestamp");
    }

    static AutoCloseable acquire(Connection connection, String resource, String timestampType)
            throws SQLException {
        return acquire(connection, resource, timestampType, true);
    }

    /**
     * @param timestampType the SQL type of the column recording when the lock was taken
     * @param ifNotExists whether the engine has CREATE TABLE IF NOT EXISTS; without it, a failed
     *     CREATE TABLE is ignored when the table is there
     */
    static AutoCloseable acquire(Connection connection, String resource, String timestampType,
            boolean ifNotExists) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // resource is the primary key, so at most one row, and one holder, exists per
            // resource.
            statement.execute("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + TABLE
                    + " (resource varchar(255) NOT NULL PRIMARY KEY, locked_at " + timestampType + " NOT NULL)");
        } catch (SQLException e) {
            // With IF NOT EXISTS any failure is real and rethrown. Without it, a CREATE that fails
            // because the table is already there, as on every run after the first, is forgiven
            // once the probe can read the table.
            if (ifNotExists || !exists(connection)) {
                throw e;
            }
        }
        try {
            // CURRENT_TIMESTAMP records when the lock was taken.
            update(connection, "INSERT INTO " + TABLE + " (resource, locked_at) VALUES (?, CURRENT_TIMESTAMP)",
                    resource);
        } catch (SQLException e) {
            // Class 23 is an integrity constraint violation: the row is there, so the lock is held.
            if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                throw new MigrationLockHeldException("Another Galmeren process is applying migrations (the row "
                        + resource + " of " + TABLE + " holds the lock; delete it if that process is gone).");
            }
            // Any other failure, or one with no SQLState, propagates unchanged.
            throw e;
        }
        // The closer deletes and commits on the same connection; deleting a row already gone
        // removes nothing and raises nothing.
        return () -> update(connection, "DELETE FROM " + TABLE + " WHERE resource = ?", resource);
    }

    private static boolean exists(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            // WHERE 1 = 0 reads no rows, yet still fails when the table is absent.
            statement.executeQuery("SELECT resource FROM " + TABLE + " WHERE 1 = 0").close();
            return true;
        } catch (SQLException e) {
            // Any SQLException, not only a missing table, counts as absent.
            return false;
        }
    }

    /** Runs the statement and commits it where the connection doesn't, so other sessions see it. */
    private static void update(Connection connection, String sql, String resource) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, resource);
            statement.executeUpdate();
        }
        // Under auto-commit each statement has already committed on its own.
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }
}
