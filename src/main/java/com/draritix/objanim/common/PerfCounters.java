/*
 * Collects named timings and event counts, summed per name across threads with LongAdder, and logs
 * them as a table sorted by total time. A timing is a start() token handed to end(); maybeLog,
 * called regularly, prints at most once per interval and resets the sums. Recording is skipped
 * while ENABLED is false, except for end() with a token taken while enabled.
 */
package com.draritix.objanim.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low-overhead per-category counters & timers. Disabled by default.
 */
public final class PerfCounters {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjanimPerf");

    /** Master switch. */
    public static volatile boolean ENABLED = false;

    private static final long LOG_INTERVAL_MS = 5000;

    /**
     * Set at class load, so the first table appears no sooner than one interval after startup.
     */
    private static volatile long lastLogMs = System.currentTimeMillis();

    private static final class Counter {
        final LongAdder nanos = new LongAdder();
        final LongAdder count = new LongAdder();
    }

    private static final java.util.concurrent.ConcurrentHashMap<String, Counter> COUNTERS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private PerfCounters() {}

    // ---------- timing ----------

    /** Returns a start token (or -1 when disabled). */
    public static long start() {
        // A negative token marks a measurement taken while disabled, and end() drops it.
        return ENABLED ? System.nanoTime() : -1L;
    }

    /** Ends a measurement started with {@link #start()}. */
    public static void end(String name, long token) {
        // Only the token is checked, not ENABLED, so a timing started while enabled is still
        // recorded if the switch goes off before end().
        if (token < 0) return;
        Counter c = COUNTERS.computeIfAbsent(name, k -> new Counter());
        c.nanos.add(System.nanoTime() - token);
        c.count.increment();
    }

    // ---------- event counting ----------

    public static void event(String name) {
        if (!ENABLED) return;
        Counter c = COUNTERS.computeIfAbsent(name, k -> new Counter());
        c.count.increment();
    }

    public static void events(String name, long n) {
        // Zero or negative counts are ignored.
        if (!ENABLED || n <= 0) return;
        Counter c = COUNTERS.computeIfAbsent(name, k -> new Counter());
        c.count.add(n);
    }

    // ---------- flushing ----------

    /**
     * Call occasionally. Logs the aggregated table every
     * {@link #LOG_INTERVAL_MS} and resets the counters.
     */
    public static void maybeLog() {
        if (!ENABLED) return;
        long now = System.currentTimeMillis();
        if (now - lastLogMs < LOG_INTERVAL_MS) return;
        lastLogMs = now;
        logAndReset();
    }

    private static void logAndReset() {
        if (COUNTERS.isEmpty()) return;
        // Each counter is read and zeroed in one sumThenReset, so calls landing during the log go
        // to the next table.
        StringBuilder sb = new StringBuilder("\n[ObjanimPerf] letzte ~5s (nach Gesamt-ms sortiert):\n");
        // Sort by total time descending
        COUNTERS.entrySet().stream()
                .map(e -> new Row(e.getKey(), e.getValue().nanos.sumThenReset(), e.getValue().count.sumThenReset()))
                .filter(r -> r.count > 0)
                .sorted((a, b) -> Long.compare(b.nanos, a.nanos))
                .forEach(r -> {
                    // Example: 2,500,000 ns over 10 calls prints 2.5 ms and 0.2500 ms per call;
                    // zero-count rows were filtered, so the division never sees zero.
                    double ms = r.nanos / 1_000_000.0;
                    sb.append(String.format("  %-28s %9.1f ms  %10d Aufrufe  %9.4f ms/Aufruf%n",
                            r.name, ms, r.count, ms / r.count));
                });
        LOGGER.info(sb.toString());
    }

    /**
     * Holds one counter's values after reset.
     */
    private record Row(String name, long nanos, long count) {}
}
