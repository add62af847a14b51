/*
 * Decides whether a loaded carrier needs reconciliation and how long to wait between retries, with
 * exponential backoff capped at 128 ticks.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Load decisions and retry timing for reconciling stored sculpt-volume
 * stability.
 */
final class SculptStabilityReconciliationPolicy {
    static final int CURRENT_VERSION = 1;

    static final int MAX_PENDING_PER_LEVEL = 8192;
    static final int MAX_ATTEMPTS_PER_TICK = 2;
    static final int MAX_RETRY_SHIFT = 7; // 2^7 = 128 ticks.

    enum LoadDecision {
        CURRENT,
        ENQUEUE,
        IGNORE
    }

    private SculptStabilityReconciliationPolicy() {}

    static LoadDecision onLoad(
            boolean serverSide,
            boolean snowOverlay,
            boolean activeVolume,
            int storedVersion) {
        // Ignoring takes precedence over the version check.
        if (!serverSide || snowOverlay || !activeVolume) {
            return LoadDecision.IGNORE;
        }
        return storedVersion >= CURRENT_VERSION
                ? LoadDecision.CURRENT
                : LoadDecision.ENQUEUE;
    }

    /**
     * Power-of-two retry delay in ticks, capped at 2^MAX_RETRY_SHIFT.
     */
    static long retryDelayTicks(int attempts) {
        // Negative attempts clamp to 0, giving 1 tick. Example: 3 gives 8, and 9 gives 128.
        int shift = Math.min(MAX_RETRY_SHIFT, Math.max(0, attempts));
        return 1L << shift;
    }
}
