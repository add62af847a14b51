/*
 * Checks the finalizer's pure policy methods and the ledger's reserve, commit and cancel from a
 * plain main method, so no world or player is needed. Each group calls require, which throws at
 * the first mismatch with its message, and the pass line is printed only after all four groups
 * return.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Policy checks for placement ownership boundaries. */
public final class SurfaceCarrierPlacementFinalizerSelfTest {
    private SurfaceCarrierPlacementFinalizerSelfTest() {}

    public static void main(String[] args) {
        exactTailThreshold();
        exactLedgerTransfer();
        failClosedInputs();
        completionOwnershipOrder();
        System.out.println("Surface carrier placement finalizer self-test passed");
    }

    /**
     * Pins the bound at 3_277 with a remainder one unit below a fragment (2_047), so the largest
     * accepted tail is 3_277 + 2_047 = 5_324.
     */
    private static void exactTailThreshold() {
        int fragment = 2_048;
        require(fragment == 2_048, "one-fragment threshold changed");
        int fivePercent = SurfaceCarrierPlacementFinalizer.MAX_REPLACEABLE_REMAINING_MASS_UNITS;
        require(fivePercent == 3_277, "quantised five-percent threshold changed");
        require(SurfaceCarrierPlacementFinalizer.tailPolicy(true, fivePercent, fragment - 1,
                true, false, false), "exact threshold plus harvest remainder was refused");
        // One unit above the bound is refused even with no remainder at all.
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, fivePercent + 1, 0,
                true, false, false), "more than the five-percent scalar tail became replaceable");
        require(SurfaceCarrierPlacementFinalizer.tailPolicy(true, 0, fragment - 1,
                true, false, false), "remainder-only ownership could not be escrowed");
        // A carrier with zero remaining mass and zero remainder sums to zero, so it never starts a
        // reservation.
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, 0, 0, true, false, false),
                "exact-zero carrier entered the positive-mass transaction");
        require(SurfaceCarrierPlacementFinalizer.exactTailMass(fivePercent, fragment - 1) == 5_324L,
                "remaining density and harvest remainder were not summed exactly");
    }

    /**
     * Reserves 1_700 + 347 = 2_047 units; the committed ledger must show exactly 2_047 pending,
     * the cancelled one nothing and be empty.
     */
    private static void exactLedgerTransfer() {
        ResourceLocation dirt = ResourceLocation.parse("minecraft:dirt");
        long exact = SurfaceCarrierPlacementFinalizer.exactTailMass(1_700, 347);
        PendingFragmentDeliveryLedger committed = new PendingFragmentDeliveryLedger();
        PendingFragmentDeliveryLedger.Reservation commit = committed.reserve(Map.of(dirt, exact))
                .orElseThrow(() -> new IllegalStateException("exact reservation rejected"));
        require(commit.covers(Map.of(dirt, exact)) && commit.commit(Map.of(dirt, exact))
                && committed.pendingMass(dirt) == 2_047L,
                "successful placement did not transfer exact tail ownership");

        PendingFragmentDeliveryLedger canceled = new PendingFragmentDeliveryLedger();
        PendingFragmentDeliveryLedger.Reservation cancel = canceled.reserve(Map.of(dirt, exact))
                .orElseThrow(() -> new IllegalStateException("cancel reservation rejected"));
        require(cancel.cancel() && canceled.pendingMass(dirt) == 0L && canceled.isEmpty(),
                "failed placement published its canceled reservation");
    }

    /**
     * Each case changes one input from the accepted baseline (active, 1, 0, canonical, not snow,
     * not locked); the last uses a remainder of 2_048, the fragment size this test assumes, which
     * hits the exclusive upper bound.
     */
    private static void failClosedInputs() {
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(false, 1, 0, true, false, false),
                "inactive field was accepted");
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, 1, 0, false, false, false),
                "material without canonical BlockItem was accepted");
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, 1, 0, true, true, false),
                "snow carrier was accepted");
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, 1, 0, true, false, true),
                "full-WAL source was accepted");
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, -1, 0, true, false, false),
                "negative remaining mass was accepted");
        require(!SurfaceCarrierPlacementFinalizer.tailPolicy(true, 1,
                2_048, true, false, false),
                "non-canonical harvest remainder was accepted");
    }

    /**
     * Hits each policy branch: authorized with the source gone commits, an intact source or
     * missing authorization cancels, and an unexpected block or an unconsumed action with the
     * source gone rolls back.
     */
    private static void completionOwnershipOrder() {
        require(SurfaceCarrierPlacementFinalizer.completionPolicy(true, true, false, true)
                        == SurfaceCarrierPlacementFinalizer.Completion.COMMIT,
                "verified successful placement did not commit escrow");
        require(SurfaceCarrierPlacementFinalizer.completionPolicy(false, true, true, false)
                        == SurfaceCarrierPlacementFinalizer.Completion.CANCEL,
                "canceled placement with restored source did not cancel escrow");
        require(SurfaceCarrierPlacementFinalizer.completionPolicy(true, false, false, true)
                        == SurfaceCarrierPlacementFinalizer.Completion.CANCEL,
                "placement without canBeReplaced authorization committed mass");
        require(SurfaceCarrierPlacementFinalizer.completionPolicy(true, true, false, false)
                        == SurfaceCarrierPlacementFinalizer.Completion.ROLLBACK,
                "unexpected successful target state did not demand rollback");
        require(SurfaceCarrierPlacementFinalizer.completionPolicy(false, true, false, false)
                        == SurfaceCarrierPlacementFinalizer.Completion.ROLLBACK,
                "failed placement with missing source silently canceled escrow");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(
                "Surface carrier placement finalizer self-test failed: " + message);
    }
}
