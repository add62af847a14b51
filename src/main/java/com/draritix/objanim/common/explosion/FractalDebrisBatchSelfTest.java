/*
 * Checks the policy arithmetic, the reservation ledger's expiry and release, and the seeded batch
 * random against fixed expected numbers. It throws IllegalStateException with a message on the
 * first failed check. run can be called from package code or through main, which prints OK only
 * after every check passes.
 */
package com.draritix.objanim.common.explosion;

import java.util.UUID;

/**
 * Boundary tests for debris admission and expiry, using explicit seeds.
 */
public final class FractalDebrisBatchSelfTest {
    private FractalDebrisBatchSelfTest() {
    }

    static void run() {
        require(FractalDebrisBatchPolicy.worldBudget(-1) == 0,
                "negative budget must disable");
        require(FractalDebrisBatchPolicy.worldBudget(200) == 200,
                "configured world budget");
        require(FractalDebrisBatchPolicy.worldBudget(50000) == 512,
                "absolute safety cap");
        require(FractalDebrisBatchPolicy.explosionInitialBudget(200) == 64,
                "legacy visible initial explosion cap");
        // (64 + 2) / 3 = 22 sources, which fits under the 128 scan cap.
        require(FractalDebrisBatchPolicy.explosionSourceLimit(64) == 22
                && FractalDebrisBatchPolicy.MAX_SCANNED_BLOCKS_PER_EXPLOSION
                        >= FractalDebrisBatchPolicy.explosionSourceLimit(64),
                "bounded scan can still fill the initial explosion budget");
        // Adding 2 to Integer.MAX_VALUE would overflow in int; in long it divides to a large count
        // that clamps to 128.
        require(FractalDebrisBatchPolicy.explosionSourceLimit(
                Integer.MAX_VALUE) == 128,
                "source-limit arithmetic cannot overflow");
        require(FractalDebrisBatchPolicy.desiredCapacity(64, 200) == 192,
                "recursive split reserve");
        require(FractalDebrisBatchPolicy.desiredCapacity(64, 80) == 80,
                "world budget dominates recursive split reserve");
        // A negative initial budget is treated as zero, so capacity is zero.
        require(FractalDebrisBatchPolicy.desiredCapacity(Integer.MIN_VALUE, 200) == 0,
                "invalid negative initial budget cannot create capacity");

        require(FractalDebrisBatchPolicy.canCreatePendingBatch(0),
                "empty pending queue accepts a batch");
        require(FractalDebrisBatchPolicy.canCreatePendingBatch(23),
                "last pending slot is usable");
        require(!FractalDebrisBatchPolicy.canCreatePendingBatch(24),
                "pending batch hard cap");

        // Inverted extreme inputs: the per-block limit clamps to 64, min clamps to 64, and max is
        // forced up to min, giving 64..64.
        FractalDebrisBatchPolicy.FragmentRange hostileRange =
                FractalDebrisBatchPolicy.breakFragmentRange(
                        Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        require(hostileRange.minimum() == 64 && hostileRange.maximum() == 64,
                "hostile fragment range is bounded and ordered");
        // The product of two Integer.MAX_VALUE counts exceeds int range, but it is capped at the
        // 512 world budget.
        require(FractalDebrisBatchPolicy.breakInitialBudget(
                        Integer.MAX_VALUE, Integer.MAX_VALUE, 512) == 512,
                "break budget multiplication cannot overflow");
        require(FractalDebrisBatchPolicy.lifetimeTicks(Integer.MAX_VALUE) == 1200,
                "configured lifetime hard cap");
        // Lifetime clamps to 1200, and adding 105 split ticks and 5 fade ticks gives 1310; the
        // reservation adds one guard tick for 1311.
        require(FractalDebrisBatchPolicy.controllerLifetime(
                        Integer.MAX_VALUE, true) == 1310,
                "controller lifetime uses sanitized configuration");
        require(FractalDebrisBatchPolicy.reservationDuration(
                        Integer.MAX_VALUE, true) == 1311,
                "reservation matches sanitized controller lifetime plus guard tick");

        // As the checks below use it, reserve takes an id, a start tick, a duration in ticks and a
        // fragment count.
        FractalDebrisBatchSpawner.ReservationLedger ledger =
                new FractalDebrisBatchSpawner.ReservationLedger();
        UUID longLived = new UUID(0L, 1L);
        UUID shortLived = new UUID(0L, 2L);
        ledger.reserve(longLived, 0L, 200, 120);
        ledger.reserve(shortLived, 0L, 100, 80);
        // At tick 100 the 100-tick reservation has expired even though it was added second,
        // leaving only the 120 fragments of the 200-tick one.
        ledger.prune(100L);
        require(ledger.size() == 1 && ledger.fragments() == 120,
                "out-of-order expiry releases capacity immediately");
        // Releasing by id removes a reservation before its expiry.
        ledger.release(longLived);
        require(ledger.size() == 0 && ledger.fragments() == 0,
                "entity removal releases capacity before fallback expiry");

        UUID wrapped = new UUID(0L, 3L);
        // Starts 2 ticks before Long.MAX_VALUE with a 26-tick duration, so its end wraps past the
        // long range.
        ledger.reserve(wrapped, Long.MAX_VALUE - 2L, 26, 50);
        // From Long.MAX_VALUE - 2 to Long.MIN_VALUE + 22, wrapping subtraction gives 25 elapsed
        // ticks, which is still inside the 26-tick duration.
        ledger.prune(Long.MIN_VALUE + 22L);
        require(ledger.fragments() == 50,
                "wraparound reservation stays live until its duration");
        // One tick later, 26 ticks have elapsed and the reservation is pruned.
        ledger.prune(Long.MIN_VALUE + 23L);
        require(ledger.fragments() == 0,
                "wraparound reservation expires without cap bypass");

        // Power 4 gives travel 24 + 32 = 56 over a zero extent, which is above the 32 floor.
        require(FractalDebrisBatchPolicy.cullingRadius(0.0F, 4.0F) == 56.0F,
                "single-origin TNT travel culling radius");
        // An extent of 55 plus travel 24 + 8 = 32 gives 87.
        require(FractalDebrisBatchPolicy.cullingRadius(55.0F, 1.0F) == 87.0F,
                "coalesced source extent participates in culling");
        // The extent clamps to 128, and the sum is clamped to 128 as well.
        require(FractalDebrisBatchPolicy.cullingRadius(Float.MAX_VALUE, 32.0F)
                        == 128.0F,
                "culling radius remains bounded");

        // Two generators built from the same seed must produce the same 64 values.
        FractalDebrisEntity.BatchRandom first =
                new FractalDebrisEntity.BatchRandom(12345L);
        FractalDebrisEntity.BatchRandom second =
                new FractalDebrisEntity.BatchRandom(12345L);
        for (int i = 0; i < 64; i++) {
            require(first.nextLong() == second.nextLong(),
                    "seed reconstruction must be deterministic");
        }
    }

    public static void main(String[] ignored) {
        run();
        System.out.println("FractalDebrisBatchSelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Fractal debris self-test: " + message);
        }
    }
}
