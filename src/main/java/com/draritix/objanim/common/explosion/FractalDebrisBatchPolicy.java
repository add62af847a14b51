/*
 * Side-effect-free arithmetic that clamps configured debris limits into fixed bounds. It covers
 * the per-world fragment budget, the initial explosion fragments and scanned sources, batch
 * capacity, per-break fragment ranges, lifetimes and culling radius. Each method handles negative,
 * overflowing or non-finite input by clamping, so callers can pass raw config values.
 */
package com.draritix.objanim.common.explosion;

/**
 * Pure capacity rules for block-debris batches, exercised by
 * {@link FractalDebrisBatchSelfTest}.
 */
final class FractalDebrisBatchPolicy {
    static final int MAX_INITIAL_EXPLOSION_FRAGMENTS = 64;
    static final int MAX_SOURCES_PER_BATCH = 128;
    /**
     * Explosion scans are limited to the same 128 blocks a batch can hold as sources.
     */
    static final int MAX_SCANNED_BLOCKS_PER_EXPLOSION = MAX_SOURCES_PER_BATCH;
    static final int MAX_ACTIVE_BATCHES_PER_WORLD = 24;
    static final int MAX_PENDING_BATCHES_PER_WORLD = 24;
    static final int MIN_BATCH_BUDGET = 1;
    static final int MIN_LIFETIME_TICKS = 20;
    static final int MAX_LIFETIME_TICKS = 1200;

    private FractalDebrisBatchPolicy() {
    }

    static int worldBudget(int configuredMax) {
        // Clamps to 0..512, so -1 gives 0, 200 gives 200 and 50000 gives 512; zero disables
        // debris.
        return Math.max(0, Math.min(512, configuredMax));
    }

    static int explosionInitialBudget(int worldBudget) {
        // Caps the first explosion wave at 64 fragments; a world budget of 200 gives 64.
        return Math.min(MAX_INITIAL_EXPLOSION_FRAGMENTS,
                Math.max(0, worldBudget));
    }

    static int explosionSourceLimit(int initialBudget) {
        // One scanned source block per three fragments of budget, rounded up,
        // computed in long arithmetic so large budgets cannot overflow.
        long sources = (Math.max(0, initialBudget) + 2L) / 3L;
        return (int) Math.min(MAX_SCANNED_BLOCKS_PER_EXPLOSION,
                Math.max(MIN_BATCH_BUDGET, sources));
    }

    static int desiredCapacity(int initialBudget, int worldBudget) {
        long initial = Math.max(0, initialBudget);
        // Leave room for one level of recursive splitting.
        long desired = Math.max(initial, initial * 3L);
        return (int) Math.min(Math.max(0, worldBudget), desired);
    }

    static boolean canCreatePendingBatch(int pendingBatches) {
        // Negative counts are rejected, and 24 pending batches fill the queue, so 23 is the last
        // accepted count.
        return pendingBatches >= 0
                && pendingBatches < MAX_PENDING_BATCHES_PER_WORLD;
    }

    static FragmentRange breakFragmentRange(int configuredMin,
            int configuredMax,
            int configuredPerBlockLimit) {
        // The per-block limit is clamped to 1..64; min is forced into 1..limit and max into
        // min..limit, so max is never below min, even with inverted config.
        int perBlockLimit = clamp(configuredPerBlockLimit, 1,
                MAX_SOURCES_PER_BATCH / 2);
        int min = clamp(configuredMin, 1, perBlockLimit);
        int max = clamp(configuredMax, min, perBlockLimit);
        return new FragmentRange(min, max);
    }

    static int breakInitialBudget(int sourceCount,
            int fragmentsPerSource,
            int worldBudget) {
        long desired = (long) Math.max(0, sourceCount)
                * Math.max(0, fragmentsPerSource);
        // The long product avoids int overflow before it is capped at the world budget.
        return (int) Math.min(Math.max(0, worldBudget), desired);
    }

    static int lifetimeTicks(int configuredLifetimeTicks) {
        return clamp(configuredLifetimeTicks, MIN_LIFETIME_TICKS,
                MAX_LIFETIME_TICKS);
    }

    /** Maximum visual lifetime including buffered splits and fade-out. */
    static int controllerLifetime(int configuredLifetimeTicks,
            boolean enableBufferedSplitting) {
        int sanitizedLifetime = lifetimeTicks(configuredLifetimeTicks);
        // Adds 105 ticks for buffered splitting and 5 more for fade-out, so 1200 + 105 + 5 = 1310.
        int splitWindow = enableBufferedSplitting ? 105 : 0;
        return sanitizedLifetime + splitWindow + 5;
    }

    /**
     * Controller lifetime plus one guard tick.
     */
    static int reservationDuration(int configuredLifetimeTicks,
            boolean enableBufferedSplitting) {
        return controllerLifetime(
                configuredLifetimeTicks,
                enableBufferedSplitting) + 1;
    }

    /**
     * Bounded culling radius for a source extent and the explosion power.
     */
    static float cullingRadius(float sourceRadius, float explosionPower) {
        float safeRadius = Float.isFinite(sourceRadius)
                ? Math.max(0.0F, Math.min(128.0F, sourceRadius)) : 0.0F;
        float safePower = Float.isFinite(explosionPower)
                ? Math.max(0.0F, Math.min(32.0F, explosionPower)) : 0.0F;
        // Travel is 24 plus 8 per unit of power, so power 4 gives 56; it caps at 96, and power
        // itself is clamped to 0..32.
        float travel = Math.min(96.0F, 24.0F + safePower * 8.0F);
        // The final radius is source extent plus travel, kept within 32..128; 55 + 32 gives 87.
        return Math.min(128.0F, Math.max(32.0F, safeRadius + travel));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record FragmentRange(int minimum, int maximum) {
    }
}
