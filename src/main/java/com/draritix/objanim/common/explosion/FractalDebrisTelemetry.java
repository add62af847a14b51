/*
 * Process-wide counters for the debris pipeline, each a LongAdder so many threads can add to them
 * without locking. Package-level methods count queued, spawned and dropped events and sources plus
 * client batch work; only the rendered count is public. snapshot sums each counter on its own into
 * an immutable record, so counters updated during the call may be caught at different moments.
 */
package com.draritix.objanim.common.explosion;

import java.util.concurrent.atomic.LongAdder;

/**
 * Lightweight counters exposed through snapshots.
 */
public final class FractalDebrisTelemetry {
    /**
     * The event and source counters take one increment per call; the client counters add up
     * amounts.
     */
    private static final LongAdder QUEUED_EVENTS = new LongAdder();
    private static final LongAdder SPAWNED_BATCHES = new LongAdder();
    private static final LongAdder DROPPED_EVENTS = new LongAdder();
    private static final LongAdder ACCEPTED_SOURCES = new LongAdder();
    private static final LongAdder DROPPED_SOURCES = new LongAdder();
    private static final LongAdder CLIENT_BATCHES_BUILT = new LongAdder();
    private static final LongAdder CLIENT_CAPACITY = new LongAdder();
    private static final LongAdder CLIENT_INITIAL_FRAGMENTS = new LongAdder();
    private static final LongAdder CLIENT_SIMULATED_FRAGMENT_TICKS = new LongAdder();
    private static final LongAdder CLIENT_RENDERED_FRAGMENTS = new LongAdder();

    private FractalDebrisTelemetry() {}

    static void queuedEvent() {
        QUEUED_EVENTS.increment();
    }

    static void spawnedBatch() {
        SPAWNED_BATCHES.increment();
    }

    static void droppedEvent() {
        DROPPED_EVENTS.increment();
    }

    static void acceptedSource() {
        ACCEPTED_SOURCES.increment();
    }

    static void droppedSource() {
        DROPPED_SOURCES.increment();
    }

    /**
     * Adds one batch plus its capacity and starting fragment count; a negative input counts as
     * zero, here and in the other amount methods.
     */
    static void clientBatchBuilt(int capacity, int initialFragments) {
        CLIENT_BATCHES_BUILT.increment();
        CLIENT_CAPACITY.add(Math.max(0, capacity));
        CLIENT_INITIAL_FRAGMENTS.add(Math.max(0, initialFragments));
    }

    static void clientFragmentsSimulated(int count) {
        CLIENT_SIMULATED_FRAGMENT_TICKS.add(Math.max(0, count));
    }

    public static void clientFragmentsRendered(int count) {
        CLIENT_RENDERED_FRAGMENTS.add(Math.max(0, count));
    }

    public static Snapshot snapshot() {
        return new Snapshot(
            QUEUED_EVENTS.sum(),
            SPAWNED_BATCHES.sum(),
            DROPPED_EVENTS.sum(),
            ACCEPTED_SOURCES.sum(),
            DROPPED_SOURCES.sum(),
            CLIENT_BATCHES_BUILT.sum(),
            CLIENT_CAPACITY.sum(),
            CLIENT_INITIAL_FRAGMENTS.sum(),
            CLIENT_SIMULATED_FRAGMENT_TICKS.sum(),
            CLIENT_RENDERED_FRAGMENTS.sum()
        );
    }

    /**
     * Totals since the class loaded; no method here resets them, so rates come from the difference
     * between two snapshots.
     */
    public record Snapshot(
        long queuedEvents,
        long spawnedBatches,
        long droppedEvents,
        long acceptedSources,
        long droppedSources,
        long clientBatchesBuilt,
        long clientCapacity,
        long clientInitialFragments,
        long clientSimulatedFragmentTicks,
        long clientRenderedFragments
    ) {}
}
