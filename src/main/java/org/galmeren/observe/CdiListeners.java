package org.galmeren.observe;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galmeren.api.MigrationListener;

/** Picks up {@link MigrationListener} beans from a CDI container, plus metrics and tracing when present. */
public final class CdiListeners {
    private CdiListeners() {
    }

    /**
     * Same as the three-argument form, with meters and spans tagged with database "default".
     */
    public static List<MigrationListener> find(final Map<String, String> settings, final ClassLoader loader) {
        return find(settings, loader, "default");
    }

    /**
     * Collects the listener beans and, when their libraries are on the classpath, a {@link MicrometerListener}
     * and an {@link OpenTelemetryListener}; each can be switched off with {@code galmeren.metrics.enabled} or
     * {@code galmeren.tracing.enabled}. Meters are tagged with {@code database}.
     */
    public static List<MigrationListener> find(final Map<String, String> settings, final ClassLoader loader,
                                               final String database) {
        final var listeners = new ArrayList<MigrationListener>();
        final CDI<Object> cdi;
        try {
            // CDI.current() throws IllegalStateException when no container is running, so callers
            // without CDI get an empty list and no error.
            cdi = CDI.current();
        } catch (final IllegalStateException e) {
            return listeners; // no container: nothing to pick up
        }
        // Container beans come first in the list, before the metrics and tracing listeners.
        cdi.select(MigrationListener.class).forEach(listeners::add);
        // Only the exact value false, in any letter case, turns metrics off; a missing key or any
        // other value keeps them on.
        if (!"false".equalsIgnoreCase(settings.get("galmeren.metrics.enabled"))
            && present("io.micrometer.core.instrument.MeterRegistry", loader)) {
            Metrics.add(cdi, listeners, database);
        }
        if (!"false".equalsIgnoreCase(settings.get("galmeren.tracing.enabled"))
            && present("io.opentelemetry.api.OpenTelemetry", loader)) {
            Tracing.add(cdi, listeners, database);
        }
        return listeners;
    }

    /**
     * Binds a {@link PendingGauge} reading {@code pending} to the container's meter registry, unless metrics
     * are switched off or Micrometer is missing.
     */
    public static void pendingGauge(final Map<String, String> settings, final ClassLoader loader,
                                    final PendingGauge.Source pending) {
        pendingGauge(settings, loader, pending, "default");
    }

    /**
     * Uses the same switch and class check as find, so the gauge and the Micrometer listener are
     * bound or skipped together.
     */
    public static void pendingGauge(final Map<String, String> settings, final ClassLoader loader,
                                    final PendingGauge.Source pending, final String database) {
        if ("false".equalsIgnoreCase(settings.get("galmeren.metrics.enabled"))
            || !present("io.micrometer.core.instrument.MeterRegistry", loader)) {
            return;
        }
        try {
            Metrics.gauge(CDI.current(), pending, database);
        } catch (final IllegalStateException ignored) {
            // no container: nothing to bind
        }
    }

    private static boolean present(final String name, final ClassLoader loader) {
        try {
            // initialize false loads the class without running its static initializers.
            // LinkageError covers a class that is found but cannot be linked.
            Class.forName(name, false, loader);
            return true;
        } catch (final ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    // nested so MeterRegistry / OpenTelemetry are only linked once the guard above saw them on the classpath
    private static final class Metrics {
        static void add(final CDI<Object> cdi, final List<MigrationListener> listeners, final String database) {
            final Instance<io.micrometer.core.instrument.MeterRegistry> registry =
                cdi.select(io.micrometer.core.instrument.MeterRegistry.class);
            // isResolvable is false when there is no registry bean or more than one, so no
            // listener is added instead of an exception being thrown.
            if (registry.isResolvable()) {
                listeners.add(new MicrometerListener(registry.get(), database));
            }
        }

        static void gauge(final CDI<Object> cdi, final PendingGauge.Source pending, final String database) {
            final Instance<io.micrometer.core.instrument.MeterRegistry> registry =
                cdi.select(io.micrometer.core.instrument.MeterRegistry.class);
            if (registry.isResolvable()) {
                new PendingGauge(pending, database).bindTo(registry.get());
            }
        }
    }

    private static final class Tracing {
        static void add(final CDI<Object> cdi, final List<MigrationListener> listeners, final String database) {
            final Instance<io.opentelemetry.api.OpenTelemetry> openTelemetry =
                cdi.select(io.opentelemetry.api.OpenTelemetry.class);
            if (openTelemetry.isResolvable()) {
                listeners.add(new OpenTelemetryListener(openTelemetry.get(), database));
            }
        }
    }
}
