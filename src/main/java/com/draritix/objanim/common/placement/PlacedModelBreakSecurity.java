package com.draritix.objanim.common.placement;

import java.util.UUID;

/** Pure breaking-authority rules, free of Minecraft dependencies so they can be self-tested offline. */
public final class PlacedModelBreakSecurity {
    /** Grace, in ticks, for scheduling jitter between client heartbeats. */
    public static final int HEARTBEAT_GRACE_TICKS = 3;
    /** Tolerance used when comparing hit fractions. */
    public static final double HIT_EPSILON = 1.0E-7;

    private PlacedModelBreakSecurity() {}

    /** UUID binding prevents transfer; revision binding prevents reuse by the same UUID. */
    public static boolean matchesIdentity(UUID actualUuid, int actualRevision, boolean removed, UUID claimedUuid, int claimedRevision) {
        return !removed && actualUuid != null && actualUuid.equals(claimedUuid) && actualRevision == claimedRevision;
    }

    /** The uninitialized revision is reserved, so wraparound cannot grant it. */
    public static int nextRevision(int current) {
        // For example, 5 goes to 6, and MAX_VALUE goes to 1 instead of overflowing to MIN_VALUE.
        return current == Integer.MAX_VALUE ? 1 : current + 1;
    }

    /** A heartbeat older than the grace window is stale, so a missing stop packet cannot sustain breaking. */
    public static boolean heartbeatFresh(long currentTick, long signalTick) {
        // A signal from a future tick is rejected. With signal 200, ticks 200 through 203 are
        // fresh and 204 is stale.
        return currentTick >= signalTick && currentTick - signalTick <= HEARTBEAT_GRACE_TICKS;
    }

    /**
     * A server tick authorizes at most one damage advancement, even when a client sends packet bursts.
     */
    public static boolean mayAdvance(long currentTick, long lastAdvanceTick) {
        // Equal ticks are refused, so only the first call in a tick can advance.
        return currentTick > lastAdvanceTick;
    }

    /** Negative hardness is unbreakable outside creative; non-finite hardness always fails. */
    public static boolean mayBreakHardness(float destroySpeed, boolean creative) {
        return Float.isFinite(destroySpeed) && (destroySpeed >= 0f || creative);
    }

    /**
     * NaN, infinities and values outside 0 to 1 are all invalid.
     */
    public static boolean validHitFraction(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
    }

    public static boolean strictlyNearer(double candidate, double current) {
        // An invalid current means no hit yet, so any valid candidate wins. Otherwise the
        // candidate must be nearer by more than HIT_EPSILON.
        return validHitFraction(candidate) && (!validHitFraction(current) || candidate < current - HIT_EPSILON);
    }

    /** Ambiguous overlapping model hits must fail closed rather than depend on traversal order. */
    public static boolean sameHitDistance(double first, double second) {
        return validHitFraction(first) && validHitFraction(second) && Math.abs(first - second) <= HIT_EPSILON;
    }

    /** A solid collider blocks the target; equal distance is treated as obstruction. */
    public static boolean unobstructed(double targetFraction, double blockFraction) {
        return validHitFraction(targetFraction) && (!validHitFraction(blockFraction) || targetFraction < blockFraction - HIT_EPSILON);
    }

    /** Limits how many packets are accepted per server tick. */
    public static final class TickGate {
        /**
         * Long.MIN_VALUE makes the first real tick always reset the counter.
         */
        private long tick = Long.MIN_VALUE;
        private int accepted;

        public boolean tryAcquire(long currentTick, int maximumPerTick) {
            if (currentTick != tick) {
                tick = currentTick;
                accepted = 0;
            }
            // A non-positive maximum refuses everything. Refused calls do not consume budget.
            if (maximumPerTick <= 0 || accepted >= maximumPerTick) {
                return false;
            }
            accepted++;
            return true;
        }
    }
}
