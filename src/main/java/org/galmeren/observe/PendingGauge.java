package org.galmeren.observe;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Duration;

import org.galmeren.util.Log;

/**
 * The {@code galmeren.migrations.pending} gauge: how many migrations wait to run. The count is read once per
 * {@code cache} interval instead of on every scrape. A failed read records {@code NaN} rather than breaking
 * scrapes.
 */
public final class PendingGauge implements MeterBinder {
    private final Source source;
    private final String database;
    private final long cacheNanos;
    private double value = Double.NaN;
    private long readAt;
    /**
     * read forces the first call to query the source, because readAt 0 may still fall inside the
     * cache window given nanoTime's arbitrary origin.
     */
    private boolean read;

    public PendingGauge(final Source source) {
        this(source, "default");
    }

    public PendingGauge(final Source source, final String database) {
        this(source, database, Duration.ofSeconds(10));
    }

    PendingGauge(final Source source, final Duration cache) {
        this(source, "default", cache);
    }

    PendingGauge(final Source source, final String database, final Duration cache) {
        this.source = source;
        this.database = database;
        this.cacheNanos = cache.toNanos();
    }

    @Override
    public void bindTo(final MeterRegistry registry) {
        Gauge.builder("galmeren.migrations.pending", this, PendingGauge::value)
             .description("Migrations that wait to run")
             .tag("database", database)
             .strongReference(true)
             .register(registry);
    }

    /**
     * Synchronized so that concurrent scrapes query the source once per interval.
     */
    synchronized double value() {
        final long now = System.nanoTime();
        // Comparing the difference copes with nanoTime overflow. With a 10 s cache, scrapes at 0,
        // 4 and 11 s query the source only at 0 and 11 s.
        if (!read || now - readAt >= cacheNanos) {
            try {
                value = source.pending();
            } catch (final Exception e) {
                Log.debug("Counting pending migrations failed: {}", e.getMessage());
                // A failed read is cached as well, so it is not retried until the interval has
                // passed.
                value = Double.NaN;
            }
            readAt = now;
            read = true;
        }
        return value;
    }

    /** How many migrations still wait to run. */
    @FunctionalInterface
    public interface Source {
        int pending() throws Exception;
    }
}
