package org.galmeren.api;

import java.time.Duration;

/**
 * Observer for a migration run, added with {@link Galmeren.Builder#listener}. Every hook has
 * an empty default, so implement only what you care about.
 */
public interface MigrationListener {

    /** The run has begun. */
    default void runStarted() {
    }

    /** The migration lock was acquired after {@code waited}. */
    default void lockAcquired(Duration waited) {
    }

    /** Version {@code version} started applying. */
    default void migrationStarted(String version) {
    }

    /** {@code version} applied in {@code duration}. */
    default void migrationApplied(String version, Duration duration) {
    }

    /** {@code version} failed after {@code duration}; {@code error} is what was thrown. */
    default void migrationFailed(String version, Duration duration, Throwable error) {
    }

    /**
     * The run has ended, failed or not.
     *
     * @param applied scripts applied this run
     * @param duration how long the run took
     * @param error the exception the run ended with, or {@code null} on success
     */
    default void runFinished(int applied, Duration duration, Throwable error) {
    }
}
