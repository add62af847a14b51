/*
 * Times each server tick while the surface diagnostic is active and reports ticks of 50 ms or more
 * through SurfaceDiagnosticApi.timedEvent. The Pre handler stores a start time in a shared static
 * field and the Post handler reads it, so the pair relies on Pre firing before Post for the same
 * tick. A stored zero means timing was off when the tick began.
 */
package com.draritix.objanim.common.diagnostic;

import com.draritix.objanim.api.SurfaceDiagnosticApi;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side auxiliary diagnostics. The timing work is skipped entirely when
 * the explicit diagnostic is off.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SurfaceDiagnosticServerEvents {
    private static final long LONG_TICK_THRESHOLD_NS = 50_000_000L;
    private static long tickStartNanos;

    private SurfaceDiagnosticServerEvents() {
    }

    @SubscribeEvent
    public static void onTickStart(ServerTickEvent.Pre event) {
        // Storing zero when inactive lets the Post handler skip the tick without calling nanoTime.
        tickStartNanos = SurfaceDiagnosticApi.isActive() ? System.nanoTime() : 0L;
    }

    @SubscribeEvent
    public static void onTickEnd(ServerTickEvent.Post event) {
        long startedAt = tickStartNanos;
        // A zero start means the diagnostic was off at tick start; the second check also drops the
        // sample if it was switched off during the tick.
        if (startedAt == 0L || !SurfaceDiagnosticApi.isActive()) {
            return;
        }
        long duration = System.nanoTime() - startedAt;
        // 50_000_000 ns is 50 ms, so a 62 ms tick is reported with duration 62_000_000 and a 49 ms
        // tick is not reported.
        if (duration >= LONG_TICK_THRESHOLD_NS) {
            SurfaceDiagnosticApi.timedEvent(
                    "server_tick",
                    "long_tick",
                    0L,
                    duration,
                    "thresholdNs=" + LONG_TICK_THRESHOLD_NS);
        }
    }
}
