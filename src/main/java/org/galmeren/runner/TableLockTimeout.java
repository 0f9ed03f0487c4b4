package org.galmeren.runner;

import java.time.Duration;

/**
 * The longest a migration is willing to wait for a <em>table</em> that another session holds
 * locked &mdash; the price of a statement that queues on a lock is that everything queuing after it
 * queues too.
 *
 * <p>It is the same idea as the advisory lock, one level down, and an orthogonal one:
 *
 * <ul>
 *   <li>the advisory lock stops two <em>migration runs</em> from applying migrations at once;
 *   <li>this keeps the <em>application</em> responsive while a migration does.
 * </ul>
 */
public final class TableLockTimeout {

    /** Five seconds. */
    public static final Duration DEFAULT = Duration.ofSeconds(5);

    private TableLockTimeout() {}

    /**
     * The configured timeout, or {@linkplain #DEFAULT that} when nothing is set.
     *
     * <p>The system property {@code galmeren.table-lock-timeout} is read first, then the environment
     * variable {@code GALMEREN_TABLE_LOCK_TIMEOUT}. A value that does not parse fails here rather than
     * being ignored.
     *
     * @throws IllegalArgumentException if the timeout is set but cannot be read.
     */
    public static Duration configured() {
        String configured = System.getProperty("galmeren.table-lock-timeout");
        // A blank system property counts as unset, so an empty -D setting does not hide the
        // environment variable.
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("GALMEREN_TABLE_LOCK_TIMEOUT");
        }
        // A blank environment value also means DEFAULT, so parse is only ever given a non-blank
        // string.
        return configured == null || configured.isBlank() ? DEFAULT : parse(configured);
    }

    /** Reads a timeout, rejecting one that cannot be parsed. */
    public static Duration parse(String value) {
        try {
            // This uses the same parser as the migration lock timeout, so both settings accept one
            // format.
            return DatabaseMigrationLock.parseTimeout(value);
        } catch (IllegalArgumentException e) {
            // The parser's own exception is kept as the cause. This message adds the accepted
            // forms.
            throw new IllegalArgumentException(
                    "Invalid table lock timeout '"
                            + value
                            + "'"
                            + ". Use a duration such as 5s, 30s or 1m, or 0 to wait as long as the database does.",
                    e);
        }
    }

    /** The timeout as it reads in a message. */
    static String describe(Duration timeout) {
        return DatabaseMigrationLock.describe(timeout);
    }
}
