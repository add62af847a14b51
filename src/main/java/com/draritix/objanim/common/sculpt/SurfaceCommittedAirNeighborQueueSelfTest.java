/*
 * Exercises the queue's pure bound helpers with fixed cases. Flush batches must be positive, and
 * capacity must accept exact-fit totals but reject negatives and any total past the per-level
 * limit. Retries must stop at MAX_UNLOADED_RETRIES - 1. A failure throws AssertionError, and
 * success prints one line.
 */
package com.draritix.objanim.common.sculpt;

public final class SurfaceCommittedAirNeighborQueueSelfTest {
    private SurfaceCommittedAirNeighborQueueSelfTest() {
    }

    public static void main(String[] args) {
        require(SurfaceCommittedAirNeighborQueue.MAX_FLUSH_PER_TICK > 0,
            "flush work is unbounded or cannot make progress");
        require(SurfaceCommittedAirNeighborQueue.capacityAllows(0, 0)
                && SurfaceCommittedAirNeighborQueue.capacityAllows(0,
                    SurfaceCommittedAirNeighborQueue.MAX_PENDING_PER_LEVEL)
                && SurfaceCommittedAirNeighborQueue.capacityAllows(
                    SurfaceCommittedAirNeighborQueue.MAX_PENDING_PER_LEVEL, 0),
            "valid exact-capacity admission was rejected");
        // capacityAllows(1, MAX) must fail, because 1 exceeds 4096 - 4096; a negative current or
        // additional must fail before any arithmetic matters.
        require(!SurfaceCommittedAirNeighborQueue.capacityAllows(-1, 1)
                && !SurfaceCommittedAirNeighborQueue.capacityAllows(0, -1)
                && !SurfaceCommittedAirNeighborQueue.capacityAllows(1,
                    SurfaceCommittedAirNeighborQueue.MAX_PENDING_PER_LEVEL)
                && !SurfaceCommittedAirNeighborQueue.capacityAllows(
                    SurfaceCommittedAirNeighborQueue.MAX_PENDING_PER_LEVEL, 1),
            "queue accepted invalid or over-capacity work");
        // With the limit at 40, attempts 38 is the last count that may retry and 39 is refused; -1
        // and Integer.MAX_VALUE must be refused too.
        require(SurfaceCommittedAirNeighborQueue.retryAllowed(0)
                && SurfaceCommittedAirNeighborQueue.retryAllowed(
                    SurfaceCommittedAirNeighborQueue.MAX_UNLOADED_RETRIES - 2)
                && !SurfaceCommittedAirNeighborQueue.retryAllowed(
                    SurfaceCommittedAirNeighborQueue.MAX_UNLOADED_RETRIES - 1)
                && !SurfaceCommittedAirNeighborQueue.retryAllowed(-1)
                && !SurfaceCommittedAirNeighborQueue.retryAllowed(Integer.MAX_VALUE),
            "unloaded-halo retry bound changed");
        System.out.println("SurfaceCommittedAirNeighborQueueSelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
