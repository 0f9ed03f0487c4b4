/*
 * Turns a configured text such as 30s into a Duration, formats a Duration back for messages, and
 * takes the dialect's migration lock in a polling loop. configuredTimeout and parseTimeout supply
 * the wait that acquire spends retrying, and describe prints that wait when it runs out.
 */
package org.galmeren.runner;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.MigrationLockHeldException;

/**
 * The lock that keeps two migration runs on one database apart. The dialect's lock answers at
 * once; this waits for it, trying again until the timeout has passed.
 */
public final class DatabaseMigrationLock {

    /** How long a run waits for the lock when nothing else is set: one minute. */
    static final Duration DEFAULT = Duration.ofMinutes(1);

    /**
     * A whole number, optional spaces, then a unit; it is used with matches, so nothing may come
     * before or after, and negative or fractional values are refused.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h)");

    /** How long to wait between tries. */
    private static final Duration PAUSE = Duration.ofMillis(250);

    private DatabaseMigrationLock() {}

    /**
     * The system property {@code galmeren.lock-timeout}, else the environment variable
     * {@code GALMEREN_LOCK_TIMEOUT}, else {@link #DEFAULT}.
     *
     * @throws IllegalArgumentException if the timeout is set but cannot be read
     */
    public static Duration configuredTimeout() {
        String configured = System.getProperty("galmeren.lock-timeout");
        // A blank property counts as unset, so the environment variable still applies.
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("GALMEREN_LOCK_TIMEOUT");
        }
        return configured == null || configured.isBlank() ? DEFAULT : parseTimeout(configured);
    }

    /**
     * Reads a duration such as 500ms, 30s, 2m or 1h, or 0.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static Duration parseTimeout(String text) {
        // Trimmed and lower-cased, so ' 30S ' reads as 30 seconds.
        String value = text.trim().toLowerCase(Locale.ROOT);
        if (value.equals("0")) {
            return Duration.ZERO;
        }
        Matcher duration = DURATION.matcher(value);
        if (!duration.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not a duration such as 500ms, 30s, 2m or 1h.");
        }
        // Digits too many for a long throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        long amount = Long.parseLong(duration.group(1));
        return switch (duration.group(2)) {
            case "ms" -> Duration.ofMillis(amount);
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            default -> Duration.ofHours(amount);
        };
    }

    /** The duration in the largest unit that states it exactly, such as 30s or 2m. */
    static String describe(Duration timeout) {
        long millis = timeout.toMillis();
        if (millis == 0) {
            return "0";
        }
        // Example: 90 000 ms is not a whole number of hours or minutes but is a whole number of
        // seconds, so it prints 90s; 120 000 ms prints 2m. Anything below a millisecond is lost to
        // toMillis.
        return millis % 3_600_000 == 0 ? millis / 3_600_000 + "h"
                : millis % 60_000 == 0 ? millis / 60_000 + "m"
                : millis % 1000 == 0 ? millis / 1000 + "s" : millis + "ms";
    }

    /**
     * Takes the dialect's migration lock for {@code resource}, trying again while another run
     * holds it, for up to {@code timeout}; then tells {@code acquired} how long it waited.
     *
     * @return the handle whose close releases the lock
     * @throws MigrationLockHeldException when the lock is still held once the timeout has passed
     */
    static AutoCloseable acquire(Connection connection, Dialect dialect, String resource, Duration timeout,
            Consumer<Duration> acquired) throws SQLException {
        // nanoTime only measures elapsed time, so a change of the wall clock can't lengthen or cut
        // short the wait.
        long start = System.nanoTime();
        while (true) {
            try {
                // Only MigrationLockHeldException leads to another try; any other SQLException
                // leaves at once.
                AutoCloseable lock = dialect.acquireMigrationLock(connection, resource);
                acquired.accept(Duration.ofNanos(System.nanoTime() - start));
                return lock;
            } catch (MigrationLockHeldException held) {
                Duration left = timeout.minus(Duration.ofNanos(System.nanoTime() - start));
                // With a zero timeout the first refusal ends the wait, so 0 means a single try.
                if (left.isNegative() || left.isZero()) {
                    throw new MigrationLockHeldException(held.getMessage() + " Galmeren waited "
                            + describe(timeout) + " for it to finish; allow a longer wait with --lock-timeout or "
                            + "galmeren.lock-timeout, or try again later.");
                }
                try {
                    // Sleeps 250 ms, or less when less time is left, so the last try lands near
                    // the deadline, and at least 1 ms so that a remainder below a millisecond
                    // still pauses; with 1s allowed and 900 ms spent, it sleeps 100 ms.
                    Thread.sleep(Math.min(PAUSE.toMillis(), Math.max(1, left.toMillis())));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and rethrows the original refusal, without the
                    // note about how long the run waited.
                    Thread.currentThread().interrupt();
                    throw held;
                }
            }
        }
    }
}
