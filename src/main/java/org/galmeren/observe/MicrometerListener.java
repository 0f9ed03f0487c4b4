/*
 * Turns migration events into Micrometer meters in the given registry, each tagged with the
 * database name ("default" unless one is given). Every callback builds and registers its meter on
 * the spot. Micrometer hands back the meter already registered under the same name and tags, so
 * repeated calls add to one timer or counter instead of creating new ones. runStarted and
 * migrationStarted are not overridden here, so they keep the interface's own behaviour.
 */
package org.galmeren.observe;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;

import org.galmeren.api.MigrationListener;

/** Records a duration timer per migration run, lock wait, and applied/failed count. */
public final class MicrometerListener implements MigrationListener {
    private final MeterRegistry registry;
    private final String database;

    public MicrometerListener(final MeterRegistry registry) {
        this(registry, "default");
    }

    public MicrometerListener(final MeterRegistry registry, final String database) {
        this.registry = registry;
        this.database = database;
    }

    @Override
    public void lockAcquired(final Duration waited) {
        Timer.builder("galmeren.lock.wait")
             .description("How long the migration lock took to get")
             .tag("database", database).register(registry).record(waited);
    }

    @Override
    public void migrationApplied(final String version, final Duration duration) {
        // Each applied migration feeds both the per-version timer and the database-wide applied
        // counter.
        migration(version, "success").record(duration);
        Counter.builder("galmeren.migrations.applied")
               .description("Migrations applied")
               .tag("database", database).register(registry).increment();
    }

    @Override
    public void migrationFailed(final String version, final Duration duration, final Throwable error) {
        migration(version, "failure").record(duration);
        Counter.builder("galmeren.migrations.failed")
               .description("Migrations that failed")
               .tag("database", database).register(registry).increment();
    }

    @Override
    public void runFinished(final int applied, final Duration duration, final Throwable error) {
        // The outcome comes only from error: a null error counts the run as a success, whatever
        // applied says.
        Timer.builder("galmeren.run")
             .description("Migration runs")
             .tag("outcome", error == null ? "success" : "failure")
             .tag("database", database).register(registry).record(duration);
    }

    /**
     * Gives one timer per version and outcome. For example, migrationApplied("3", 120 ms) records
     * into galmeren.migration with migration=3, outcome=success and the database tag.
     */
    private Timer migration(final String version, final String outcome) {
        return Timer.builder("galmeren.migration")
             .description("Migrations, one by one")
             .tag("migration", version)
             .tag("outcome", outcome)
             .tag("database", database).register(registry);
    }
}
