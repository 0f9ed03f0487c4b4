/*
 * Maps migration callbacks onto OpenTelemetry spans from the "org.galmeren" tracer. runStarted
 * opens a run span and migrationStarted opens a child span under it. migrationApplied or
 * migrationFailed ends that child, and runFinished ends the run span. Both open spans live in
 * thread-locals, so all of a run's callbacks must arrive on the thread that called runStarted;
 * otherwise they find no span and do nothing.
 */
package org.galmeren.observe;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.time.Duration;

import org.galmeren.api.MigrationListener;

/**
 * Turns a migration run into spans: one parent for the run, one child per migration. A failure records the
 * exception and marks the span as an error.
 */
public final class OpenTelemetryListener implements MigrationListener {
    private final Tracer tracer;
    private final String database;
    /**
     * Each thread holds its own spans, so runs on separate threads never see each other's spans.
     */
    private final ThreadLocal<Span> run = new ThreadLocal<>();
    private final ThreadLocal<Span> migration = new ThreadLocal<>();

    public OpenTelemetryListener(final OpenTelemetry openTelemetry) {
        this(openTelemetry, "default");
    }

    public OpenTelemetryListener(final OpenTelemetry openTelemetry, final String database) {
        this.tracer = openTelemetry.getTracer("org.galmeren");
        this.database = database;
    }

    @Override
    public void runStarted() {
        run.set(tracer.spanBuilder("galmeren migrate").setAttribute("galmeren.database", database).startSpan());
    }

    @Override
    public void lockAcquired(final Duration waited) {
        final Span span = run.get();
        if (span != null) {
            span.setAttribute("galmeren.lock.wait_ms", waited.toMillis());
        }
    }

    @Override
    public void migrationStarted(final String version) {
        final Span parent = run.get();
        // When this thread has no run span, the child attaches to whatever context is current
        // instead of to a run.
        migration.set(tracer.spanBuilder("galmeren migration")
                            .setParent(parent == null ? Context.current() : Context.current().with(parent))
                            .setAttribute("galmeren.migration", version)
                            .startSpan());
    }

    @Override
    public void migrationApplied(final String version, final Duration duration) {
        final Span span = migration.get();
        if (span != null) {
            span.end();
            // Removing the entry stops an ended span from being picked up by a later callback on
            // this thread.
            migration.remove();
        }
    }

    @Override
    public void migrationFailed(final String version, final Duration duration, final Throwable error) {
        final Span span = migration.get();
        if (span != null) {
            span.recordException(error);
            // String.valueOf turns a null message into the text "null" rather than passing null as
            // the description.
            span.setStatus(StatusCode.ERROR, String.valueOf(error.getMessage()));
            span.end();
            migration.remove();
        }
    }

    @Override
    public void runFinished(final int applied, final Duration duration, final Throwable error) {
        final Span span = run.get();
        if (span == null) {
            return;
        }
        // The applied count is set even when the run failed, so a failed run span still carries
        // the count the caller reports.
        span.setAttribute("galmeren.applied", applied);
        if (error != null) {
            span.recordException(error);
            span.setStatus(StatusCode.ERROR, String.valueOf(error.getMessage()));
        }
        span.end();
        run.remove();
    }
}
