/*
 * A standalone check of SculptDebrisPickupPlan, run through main. Each scenario calls plan or
 * replace with fixed inputs, and require throws an AssertionError with a message on the first
 * unexpected result, so the success line prints only when all five scenarios pass. The replace
 * scenarios use lambda spawners and retirers that count spawns, discards and retirements in
 * one-element arrays; lambdas can only mutate captured state that way. The mass expectations fix
 * the fragment size: 6237 as 3 full fragments plus 93 units, and 8192 as exactly 4 fragments, both
 * hold only with 2048 units per fragment.
 */
package com.draritix.objanim.common.sculpt;

public final class SculptDebrisPickupSelfTest {
    private SculptDebrisPickupSelfTest() {
    }

    /**
     * Runs the scenarios in order; the first failure throws and skips the rest.
     */
    public static void main(String[] args) {
        exactFullAndPartialPlan();
        sparseOrOversizedBodyStaysPhysical();
        suspendedOrFreshlySettledBodyStaysPhysical();
        secondSpawnFailureRetainsSourceAndDiscardsFirst();
        successfulReplacementRetiresSourceOnce();
        System.out.println("Sculpt debris pickup self-test passed");
    }

    private static void exactFullAndPartialPlan() {
        // Structural and remainder mass are summed before splitting, and the extents 0.8, 0.95 and
        // 1.0 all lie within the touch limit.
        int exact = 6237;
        SculptDebrisPickupPlan.Plan plan = SculptDebrisPickupPlan.plan(true, true, false, 10,
                true, true, exact - 31, 31, 0.8D, 0.95D, 1.0D);
        require(plan != null && plan.exactMassUnits() == exact
                && plan.fullFragments() == 3 && plan.partialMassUnits() == 93
                && plan.entityCount() == 2, "full+partial pickup plan changed exact mass");

        // Exactly MAX_TOUCH_MASS_UNITS with no remainder must yield a single stack entity.
        SculptDebrisPickupPlan.Plan oneBite = SculptDebrisPickupPlan.plan(true, true, false, 10,
                true, true, SculptDebrisPickupPlan.MAX_TOUCH_MASS_UNITS, 0, 1.0D, 1.0D, 1.0D);
        require(oneBite != null && oneBite.fullFragments() == 4
                && oneBite.partialMassUnits() == 0 && oneBite.entityCount() == 1,
                "one-bite body did not become one bounded fragment stack");
    }

    private static void sparseOrOversizedBodyStaysPhysical() {
        // An extent of 8.0 on X exceeds the per-axis limit even though the mass is small.
        require(SculptDebrisPickupPlan.plan(true, true, false, 10, true, true,
                1024, 0, 8.0D, 0.2D, 0.2D) == null, "long sparse body passed touch-pickup extent gate");
        // 8192 plus 1 totals 8193, one unit over the mass cap.
        require(SculptDebrisPickupPlan.plan(true, true, false, 10, true, true,
                8192, 1, 1.0D, 1.0D, 1.0D) == null, "combined structural/remainder mass exceeded one-bite threshold");
        // Only the legacy-material flag is false here.
        require(SculptDebrisPickupPlan.plan(true, true, false, 10, true, false,
                1024, 7, 0.5D, 0.5D, 0.5D) == null,
                "mixed legacy material was collapsed into the uniform pickup stack");
        // Neither settled nor exactly supported.
        require(SculptDebrisPickupPlan.plan(false, false, false, 10, true, true,
                1024, 0, 0.5D, 0.5D, 0.5D) == null, "moving body was collected before settling");
    }

    private static void suspendedOrFreshlySettledBodyStaysPhysical() {
        // Exact support is missing and a wake is pending.
        require(SculptDebrisPickupPlan.plan(true, false, true, 10, true, true,
                1024, 0, 0.5D, 0.5D, 0.5D) == null, "unresolved/backoff body was mistaken for supported debris");
        // 9 ticks is one below MIN_SUPPORTED_TICKS.
        require(SculptDebrisPickupPlan.plan(true, true, false, 9, true, true,
                1024, 0, 0.5D, 0.5D, 0.5D) == null, "freshly settled debris bypassed pickup delay");
    }

    private static void secondSpawnFailureRetainsSourceAndDiscardsFirst() {
        // With 2048 units per fragment, 6155 splits into 3 full fragments and an 11 unit
        // remainder, so replace makes two spawns.
        SculptDebrisPickupPlan.Plan plan = SculptDebrisPickupPlan.plan(true, true, false, 10,
                true, true, 6155, 0, 0.5D, 0.5D, 0.5D);
        int[] spawns = {0};
        int[] discards = {0};
        int[] sourceRetires = {0};
        boolean replaced = SculptDebrisPickupPlan.replace(plan, (count, partial) -> {
            // The first spawn is accepted and the second rejected; both are recorded, so both get
            // discarded and the source is never retired.
            int index = spawns[0]++;
            return new SculptDebrisPickupPlan.Spawned() {
                @Override
                public boolean accepted() {
                    return index == 0;
                }

                @Override
                public void discard() {
                    ++discards[0];
                }
            };
        }, () -> {
            ++sourceRetires[0];
            return true;
        });
        require(!replaced && spawns[0] == 2 && discards[0] == 2 && sourceRetires[0] == 0,
                "second replacement rejection lost source or retained first fragment entity");
    }

    private static void successfulReplacementRetiresSourceOnce() {
        SculptDebrisPickupPlan.Plan plan = SculptDebrisPickupPlan.plan(true, true, false, 10,
                true, true, 4 * 1024 + 5, 0, 0.7D, 0.7D, 0.7D);
        int[] spawned = {0};
        int[] sourceRetires = {0};
        boolean replaced = SculptDebrisPickupPlan.replace(plan, (count, partial) -> {
            ++spawned[0];
            return new SculptDebrisPickupPlan.Spawned() {
                @Override
                public boolean accepted() {
                    return true;
                }

                @Override
                public void discard() {
                    // Any rollback of a fully accepted replacement fails the test.
                    throw new AssertionError("accepted replacement was rolled back");
                }
            };
        }, () -> {
            ++sourceRetires[0];
            return true;
        });
        require(replaced && spawned[0] == 2 && sourceRetires[0] == 1,
                "successful bounded replacement did not retire source exactly once");
        int[] rejectedRetires = {0};
        int[] cleanup = {0};
        // Same plan with every spawn accepted but retirement refused: both new entities must be
        // discarded after a single retirement attempt.
        boolean retained = SculptDebrisPickupPlan.replace(plan, (count, partial) ->
                new SculptDebrisPickupPlan.Spawned() {
                    @Override
                    public boolean accepted() {
                        return true;
                    }

                    @Override
                    public void discard() {
                        ++cleanup[0];
                    }
                }, () -> {
                    ++rejectedRetires[0];
                    return false;
                });
        require(!retained && rejectedRetires[0] == 1 && cleanup[0] == 2,
                "replacement survived after source retirement could not be verified");
    }

    /**
     * Throws directly instead of using the assert keyword, so the checks still run when the JVM
     * has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
