/*
 * Declares what a migration coded in Java provides: a version string that names it in the history,
 * a migrate step run on a connection inside the migration's transaction, and an optional rollback.
 */
package org.galmeren.api;

import java.sql.Connection;

/**
 * A migration written in Java. Its version is the name it takes in the history, ordered like a
 * script's file name (such as {@code V5__backfill_totals}). Galmeren finds implementations with a
 * public no-argument constructor in the Java migration package, or takes them from
 * {@link Galmeren.Builder#javaMigrations}.
 */
public interface JavaMigration {

    /** The migration's name in the history, such as {@code V5__backfill_totals}. */
    String version();

    /** Applies the migration. It runs in the migration's transaction: don't commit. */
    void migrate(Connection connection) throws Exception;

    /** Undoes the migration, in a transaction like {@link #migrate}; the default has no rollback. */
    default void rollback(Connection connection) throws Exception {
        // A migration without a rollback throws here, and the message includes its version so the
        // failing migration can be named.
        throw new UnsupportedOperationException(version() + " has no rollback.");
    }
}
