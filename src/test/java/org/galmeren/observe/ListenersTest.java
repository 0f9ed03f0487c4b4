/*
 * Starts a CDI SE container with producers for a Micrometer registry and an OpenTelemetry
 * instance, plus RecordingListener. The OpenTelemetry instance exports its spans to an in-memory
 * exporter. CdiListeners.find turns the container into three listeners, which are passed to a
 * Galmeren run on in-memory HSQLDB with three SQL migrations, the second of which fails. The test
 * then reads timers, counters and the gauge from the container's registry, spans from the shared
 * exporter, and the events that RecordingListener kept. Each must match the run: V1 applied, V2
 * failed, V3 never reached.
 */
package org.galmeren.observe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.se.SeContainerInitializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galmeren.api.Galmeren;
import org.galmeren.api.MigrationListener;
import org.junit.jupiter.api.Test;

/** The listeners, picked up from a CDI container, see a real run that fails part way. */
class ListenersTest {

    /**
     * The field is static so that the producer and the test share one exporter, whose finished
     * spans are read after the run.
     */
    static final InMemorySpanExporter SPANS = InMemorySpanExporter.create();

    @ApplicationScoped
    public static class Beans {
        @Produces
        @ApplicationScoped
        MeterRegistry registry() {
            return new SimpleMeterRegistry();
        }

        @Produces
        @ApplicationScoped
        OpenTelemetry openTelemetry() {
            // SimpleSpanProcessor exports each span as it ends, so every span is already in the
            // exporter when the assertions read it.
            return OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder()
                    .addSpanProcessor(SimpleSpanProcessor.create(SPANS)).build()).build();
        }
    }

    @Test
    void metricsSpansReplayAndThePendingGaugeFollowARealRun() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // With discovery disabled, the container holds only the two bean classes added here.
        try (SeContainer container = SeContainerInitializer.newInstance().disableDiscovery()
                .addBeanClasses(Beans.class, RecordingListener.class).initialize()) {
            // The first listener is the RecordingListener bean, which the cast further down relies
            // on.
            List<MigrationListener> listeners = CdiListeners.find(Map.of(), loader);
            assertEquals(3, listeners.size());
            // With no locations, only the three inline migrations run. V2 inserts into a table
            // that no migration creates, so the run stops there.
            Galmeren galmeren = Galmeren.configure().url("jdbc:hsqldb:mem:listeners", "SA", "").locations(List.of())
                    .sqlMigration("V1__a.sql", "CREATE TABLE a (id integer)")
                    .sqlMigration("V2__b.sql", "INSERT INTO nowhere VALUES (1)")
                    .sqlMigration("V3__c.sql", "CREATE TABLE c (id integer)")
                    .listeners(listeners).load();
            assertThrows(Exception.class, galmeren::migrate);

            MeterRegistry registry = container.select(MeterRegistry.class).get();
            // V1 gives one success timer, and V2 gives one failure timer plus one failed count.
            // The run timer ends in failure, and one lock wait is timed.
            assertEquals(1, registry.get("galmeren.migration").tag("outcome", "success").timer().count());
            assertEquals(1, registry.get("galmeren.migration").tag("outcome", "failure").timer().count());
            assertEquals(1.0, registry.get("galmeren.migrations.failed").counter().count());
            assertEquals(1, registry.get("galmeren.run").tag("outcome", "failure").timer().count());
            assertEquals(1, registry.get("galmeren.lock.wait").timer().count());
            // The gauge is registered after the run and reads the status supplier whenever it is
            // sampled, which here gives 1.
            CdiListeners.pendingGauge(Map.of(), loader, () -> galmeren.status().pending());
            assertEquals(1.0, registry.get("galmeren.migrations.pending").gauge().value());

            List<SpanData> spans = SPANS.getFinishedSpanItems();
            // Spans finish child first: the two migration spans, then the run span. Only V1's span
            // leaves its status unset.
            assertEquals(List.of("galmeren migration", "galmeren migration", "galmeren migrate"),
                    spans.stream().map(SpanData::getName).toList());
            assertEquals(List.of(StatusCode.UNSET, StatusCode.ERROR, StatusCode.ERROR),
                    spans.stream().map(s -> s.getStatus().getStatusCode()).toList());
            // The failed migration's span is a child of the run span.
            assertEquals(spans.get(2).getSpanId(), spans.get(1).getParentSpanId());

            List<String> events = new ArrayList<>();
            ((RecordingListener) listeners.get(0)).replayTo(new MigrationListener() {
                @Override
                public void runStarted() {
                    events.add("run");
                }

                @Override
                public void lockAcquired(Duration waited) {
                    events.add("lock");
                }

                @Override
                public void migrationApplied(String version, Duration duration) {
                    events.add(version);
                }

                @Override
                public void migrationFailed(String version, Duration duration, Throwable error) {
                    events.add("failed " + version);
                }

                @Override
                public void runFinished(int applied, Duration duration, Throwable error) {
                    events.add("finished " + applied);
                }
            });
            // The replay repeats the recorded order. No event appears for V3, and finished counts
            // the one applied migration.
            assertEquals(List.of("run", "lock", "V1__a.sql", "failed V2__b.sql", "finished 1"), events);
        }
    }
}
