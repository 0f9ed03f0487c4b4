/*
 * Stores each listener callback as a deferred call that captures its arguments; replayTo later
 * runs them in arrival order against a real listener. All methods lock the same instance, so
 * callbacks arriving during a replay wait until it finishes. Events recorded after a replay stay
 * buffered until the next one.
 */
package org.galmeren.observe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.galmeren.api.MigrationListener;

/**
 * Buffers events until a real listener takes over.
 */
public final class RecordingListener implements MigrationListener {
    private final List<Consumer<MigrationListener>> events = new ArrayList<>();

    @Override
    public synchronized void runStarted() {
        events.add(MigrationListener::runStarted);
    }

    @Override
    public synchronized void lockAcquired(final Duration waited) {
        events.add(listener -> listener.lockAcquired(waited));
    }

    @Override
    public synchronized void migrationStarted(final String version) {
        events.add(listener -> listener.migrationStarted(version));
    }

    @Override
    public synchronized void migrationApplied(final String version, final Duration duration) {
        events.add(listener -> listener.migrationApplied(version, duration));
    }

    @Override
    public synchronized void migrationFailed(final String version, final Duration duration, final Throwable error) {
        events.add(listener -> listener.migrationFailed(version, duration, error));
    }

    @Override
    public synchronized void runFinished(final int applied, final Duration duration, final Throwable error) {
        events.add(listener -> listener.runFinished(applied, duration, error));
    }

    /** Plays the buffered events to {@code listener} and clears the buffer. */
    public synchronized void replayTo(final MigrationListener listener) {
        // The listener runs while the lock is held. If it throws, forEach stops and the buffer is
        // not cleared, so a later replay starts again from the first event.
        events.forEach(event -> event.accept(listener));
        events.clear();
    }
}
