/*
 * Exercises the two transfer helpers with concrete counts, including limit, full-fit and invalid
 * cases. Each check throws an AssertionError on the first wrong result, and OK prints only after
 * all of them pass.
 */
package com.draritix.objanim.common.sculpt;

/** Checks the fragment container plan's transfer arithmetic. */
public final class SurfaceFragmentContainerPlanSelfTest {
    private SurfaceFragmentContainerPlanSelfTest() {}

    public static void main(String[] args) {
        testExistingStackTransfer();
        testEmptySlotTransfer();
        testInvalidInputsFailClosed();
        System.out.println("SurfaceFragmentContainerPlanSelfTest: OK");
    }

    private static void testExistingStackTransfer() {
        // A stack of 63 with limit 64 has room for only 1 of 2 items; 12 + 9 = 21 fits in full; a
        // stack of 64 takes none.
        require(SurfaceFragmentContainerPlan.transferableToExisting(63, 2, 64) == 1,
                "existing-stack capacity changed");
        require(SurfaceFragmentContainerPlan.transferableToExisting(12, 9, 64) == 9,
                "complete existing-stack fit changed");
        require(SurfaceFragmentContainerPlan.transferableToExisting(64, 1, 64) == 0,
                "full stack admitted output");
    }

    private static void testEmptySlotTransfer() {
        // 65 items into an empty slot with limit 64 place 64; 3 items place all 3.
        require(SurfaceFragmentContainerPlan.transferableToEmpty(65, 64) == 64,
                "empty-slot stack limit changed");
        require(SurfaceFragmentContainerPlan.transferableToEmpty(3, 64) == 3,
                "complete empty-slot fit changed");
    }

    private static void testInvalidInputsFailClosed() {
        // Each case makes one argument invalid, a negative existing count, a zero remaining count
        // or a zero limit, and each must give 0.
        require(SurfaceFragmentContainerPlan.transferableToExisting(-1, 2, 64) == 0
                && SurfaceFragmentContainerPlan.transferableToExisting(0, 0, 64) == 0
                && SurfaceFragmentContainerPlan.transferableToExisting(0, 2, 0) == 0
                && SurfaceFragmentContainerPlan.transferableToEmpty(0, 64) == 0
                && SurfaceFragmentContainerPlan.transferableToEmpty(2, 0) == 0,
                "invalid fit arithmetic admitted output");
    }

    /**
     * Uses an explicit throw, so the checks do not depend on the JVM assertion flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
