/*
 * Runs a standalone self-test over the debris harvest pieces: the density raycast, the persistent
 * harvest-work state with its cooldown and durability accounting, and the replacement-drop plan
 * with its rollback. main calls each check in a fixed order. Every check reports failure through
 * require, which throws AssertionError, so the first failed expectation ends the run. The success
 * line is printed only after all checks pass. The checks share no state; each builds its own keys,
 * ticks and fixtures.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class SculptDebrisToolHarvestSelfTest {
    private SculptDebrisToolHarvestSelfTest() {}

    public static void main(String[] args) {
        // The order only matters for which failure surfaces first, since no check reads another's
        // results.
        rotatedDensityRayHitsWithoutMeshRaycast();
        broadAabbWithoutScalarMassMisses();
        reachIsHardBounded();
        permissionTargetsDensityHitInsteadOfEntityCenter();
        movingWrongToolAndDeniedPermissionDoNoWork();
        cooldownPreflightSkipsExpensiveWork();
        workPersistsAndCooldownCannotAccelerateIt();
        durabilityIsMassBoundedAcrossReloadAndToolSwap();
        durabilityRatioDoesNotOverflow();
        maximumBodyConvertsToAtMostFourExactDrops();
        rejectedReplacementKeepsSourceAndRollsBackDrops();
        System.out.println("SculptDebrisToolHarvestSelfTest OK");
    }

    private static void rotatedDensityRayHitsWithoutMeshRaycast() {
        double entityX = 10.0D;
        double entityY = 5.0D;
        double entityZ = 10.0D;
        // A quarter turn of yaw makes the local and world axes differ, so a hit can only be found
        // if trace undoes the rotation.
        double yaw = Math.PI * 0.5D;
        double[] forwardLocal = new double[3];
        double[] rightLocal = new double[3];
        // The ray origin is the local offset (-2,0,0) carried through the same rotation, which
        // places the start two units from the entity origin.
        SculptDebrisRotation.transform(-2.0D, 0.0D, 0.0D, 0.0D, yaw, 0.0D, forwardLocal);
        // The direction is the rotated local +x axis, so it runs from that start back toward the
        // entity origin.
        SculptDebrisRotation.transform(1.0D, 0.0D, 0.0D, 0.0D, yaw, 0.0D, rightLocal);

        // The density is a sphere of radius 0.15 (0.15 squared is 0.0225) around the local origin,
        // and reach is 3. The surface therefore sits at 2 - 0.15 = 1.85 along the ray.
        SculptDebrisDensityRaycast.Hit hit = SculptDebrisDensityRaycast.trace((x, y, z) ->
                        x * x + y * y + z * z <= 0.0225D ? 1.0F : 0.0F, 0.0D, 0.0D, 0.0D,
                entityX, entityY, entityZ, 0.0D, yaw, 0.0D,
                entityX + forwardLocal[0], entityY + forwardLocal[1], entityZ + forwardLocal[2],
                rightLocal[0], rightLocal[1], rightLocal[2], 3.0D);
        // A distance between 1.8 and 2.1 allows for sampling step error around 1.85. The sample
        // cap checks that the march stays bounded.
        require(hit != null && hit.distance() > 1.8D && hit.distance() < 2.1D && hit.samples() <= 101,
                "inverse RzRyRx ray did not find rotated scalar mass within its bound");
    }

    private static void broadAabbWithoutScalarMassMisses() {
        // Mass is only a thin slab with y in (0.37, 0.47) and |x|, |z| below 0.2. The ray runs
        // along +x at y = -0.42, below the slab, so it never enters any density above zero and
        // null is required.
        SculptDebrisDensityRaycast.Hit hit = SculptDebrisDensityRaycast.trace((x, y, z) ->
                        Math.abs(x) < 0.20D && Math.abs(y - 0.42D) < 0.05D && Math.abs(z) < 0.20D ? 1.0F : 0.0F,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                -2.0D, -0.42D, 0.0D, 1.0D, 0.0D, 0.0D, 4.0D);
        require(hit == null, "broad debris AABB minted a hit through an empty scalar-space corner");
    }

    private static void reachIsHardBounded() {
        // Mass starts at x = 3.9, but reach is 3 along +x from the origin. Any hit would mean the
        // trace looked past its reach.
        SculptDebrisDensityRaycast.Hit hit = SculptDebrisDensityRaycast.trace((x, y, z) -> Math.abs(x - 4.0D) < 0.1D ? 1.0F : 0.0F,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 3.0D);
        require(hit == null, "server ray accepted scalar mass beyond interaction reach");
    }

    private static void movingWrongToolAndDeniedPermissionDoNoWork() {
        // Each call clears exactly one of the five gate flags through the local advance helper,
        // and every one must reject. The second flag false stands for moving, the fifth for a
        // wrong tool, the fourth for denied permission, and the third for no density hit.
        SculptDebrisHarvestWork.State empty = SculptDebrisHarvestWork.empty();
        require(!advance(true, false, true, true, true, empty, 8L).accepted(),
                "moving debris accepted persistent harvest work");
        require(!advance(true, true, true, true, false, empty, 8L).accepted(),
                "wrong tool accepted persistent harvest work");
        require(!advance(true, true, true, false, true, empty, 8L).accepted(),
                "denied claim permission accepted persistent harvest work");
        require(!advance(true, true, false, true, true, empty, 8L).accepted(),
                "AABB-only attack accepted persistent harvest work");
    }

    private static void permissionTargetsDensityHitInsteadOfEntityCenter() {
        // The hit point (18.2, 64.1, -7.8) must floor to block (18, 64, -8). The negative z shows
        // flooring rather than truncation toward zero, which would give -7.
        SculptDebrisDensityRaycast.Hit hit = new SculptDebrisDensityRaycast.Hit(
                2.0D, 12, 0.0D, 0.0D, 0.0D, 18.2D, 64.1D, -7.8D);
        require(hit.permissionBlock().equals(new BlockPos(18, 64, -8)),
                "claim permission targeted entity center instead of density-hit block");
    }

    private static void workPersistsAndCooldownCannotAccelerateIt() {
        // 131072 is two of the 65536-per-block mass units used in totalDurabilityForMass.
        long key = SculptDebrisHarvestWork.key(71L, 9L, 131072, 0);
        SculptDebrisHarvestWork.Advance first = SculptDebrisHarvestWork.advance(
                true, true, true, true, true, SculptDebrisHarvestWork.empty(),
                key, 131072, 1.5F, 8.0F, 100L);
        require(first.accepted() && !first.complete() && first.state().workUnits() > 0L,
                "first valid tool hit did not store proportional work");
        // The state is pushed through save and load before the next hit, so the cooldown must hold
        // on reloaded state.
        CompoundTag encoded = SculptDebrisHarvestWork.save(first.state());
        SculptDebrisHarvestWork.State restored = SculptDebrisHarvestWork.load(encoded);
        require(restored.equals(first.state()), "harvest work changed across NBT reload");
        // Tick 101 is one tick after the accepted hit. It must be rejected with the state
        // unchanged, or repeated attacks could add work faster.
        SculptDebrisHarvestWork.Advance spam = SculptDebrisHarvestWork.advance(
                true, true, true, true, true, restored,
                key, 131072, 1.5F, 8.0F, 101L);
        require(!spam.accepted() && spam.state().equals(restored),
                "same-tick attack spam accelerated persistent work");

        SculptDebrisHarvestWork.State state = restored;
        long tick = 100L;
        int acceptedHits = 1;
        // Hits are spaced four ticks apart, which matches the 504 boundary in
        // cooldownPreflightSkipsExpensiveWork. The 128 cap keeps a non-completing state from
        // looping forever.
        while (acceptedHits < 128) {
            tick += 4L;
            SculptDebrisHarvestWork.Advance next = SculptDebrisHarvestWork.advance(
                    true, true, true, true, true, state,
                    key, 131072, 1.5F, 8.0F, tick);
            require(next.accepted(), "valid cooldown-spaced hit was rejected");
            state = next.state();
            acceptedHits++;
            if (next.complete()) {
                // Completion must land exactly on targetWorkUnits, with no overshoot, and not on
                // the first hit.
                require(acceptedHits > 1 && state.workUnits() == next.targetWorkUnits(),
                        "mass/hardness work completed without exact target saturation");
                return;
            }
        }
        throw new AssertionError("bounded progress never completed");
    }

    private static void cooldownPreflightSkipsExpensiveWork() {
        long key = SculptDebrisHarvestWork.key(17L, 3L, 65536, 0);
        SculptDebrisHarvestWork.Advance accepted = SculptDebrisHarvestWork.advance(
                true, true, true, true, true, SculptDebrisHarvestWork.empty(),
                key, 65536, 1.5F, 8.0F, 500L);
        // The counters are bumped only inside the cooldownReady branch. Zero counts show that the
        // check at tick 501 returned false, one tick after the hit accepted at 500.
        int[] samplerCalls = {0};
        int[] permissionCalls = {0};
        if (SculptDebrisHarvestWork.cooldownReady(accepted.state(), key, 501L)) {
            samplerCalls[0]++;
            permissionCalls[0]++;
        }
        require(samplerCalls[0] == 0 && permissionCalls[0] == 0,
                "cooldown spam reached density/clip/permission work");
        // Tick 504 is four ticks after the accepted hit and must reopen tool work.
        require(SculptDebrisHarvestWork.cooldownReady(accepted.state(), key, 504L),
                "valid cooldown boundary did not reopen tool work");
    }

    private static void maximumBodyConvertsToAtMostFourExactDrops() {
        // 2097152 is 32 blocks of 65536 units. The legacy part is added on top, so the exact total
        // is 2162656.
        int structural = 2097152;
        int legacy = 65504;
        SculptDebrisToolHarvestPlan.Plan plan = SculptDebrisToolHarvestPlan.plan(true, true, true, structural, legacy);
        require(plan != null && plan.drops().size() <= 4
                        && plan.exactMassUnits() == structural + legacy,
                "maximum admitted debris did not produce <=4 exact physical replacements");
        // The drop masses must add back to the plan's exact mass, so splitting into drops neither
        // loses nor invents units.
        int exact = plan.drops().stream().mapToInt(SculptDebrisToolHarvestPlan.Drop::exactMassUnits).sum();
        require(exact == plan.exactMassUnits(), "replacement decomposition changed exact mass");
    }

    private static void durabilityIsMassBoundedAcrossReloadAndToolSwap() {
        // Whatever the number of hits, the total durability charged must equal the mass in blocks.
        require(totalDurabilityForMass(1) == 1, "one-block debris charged more than one total durability");
        require(totalDurabilityForMass(32) == 32, "32-block debris did not charge exactly 32 total durability");
    }

    private static int totalDurabilityForMass(int blocks) {
        // multiplyExact throws on int overflow rather than wrapping into a wrong mass.
        int mass = Math.multiplyExact(blocks, 65536);
        long key = SculptDebrisHarvestWork.key(91L + blocks, 4L, mass, 0);
        SculptDebrisHarvestWork.State state = SculptDebrisHarvestWork.empty();
        long tick = 200L;
        int charged = 0;
        for (int hit = 0; hit < 4096; hit++) {
            // Alternating the second speed value between 8 and 5 on successive hits exercises a
            // tool swap mid-harvest.
            float toolSpeed = (hit & 1) == 0 ? 8.0F : 5.0F;
            SculptDebrisHarvestWork.Advance next = SculptDebrisHarvestWork.advance(
                    true, true, true, true, true, state, key, mass, 1.5F, toolSpeed, tick);
            require(next.accepted(), "cooldown-spaced durability fixture hit was rejected");
            charged += next.durabilityToCharge();
            // Every hit round-trips the state through NBT. The stored durabilityCharged must then
            // equal the running sum of per-hit charges.
            state = SculptDebrisHarvestWork.load(SculptDebrisHarvestWork.save(next.state()));
            require(state.durabilityCharged() == charged, "reload lost monotonic durability thresholds");
            if (next.complete()) {
                return charged;
            }
            tick += 4L;
        }
        throw new AssertionError("durability fixture never completed");
    }

    private static void durabilityRatioDoesNotOverflow() {
        // A target close to Long.MAX_VALUE makes any progress-times-durability product overflow a
        // long if computed directly.
        long target = 9223372036854774783L;
        // The first unit of progress must already give 1 of 33, and one unit short of the end must
        // give the full 33, as must exact completion.
        require(SculptDebrisHarvestWork.durabilityAtProgress(1L, target, 33) == 1,
                "near-long target lost the first monotonic durability threshold");
        int nearEnd = SculptDebrisHarvestWork.durabilityAtProgress(target - 1L, target, 33);
        require(nearEnd == 33
                        && SculptDebrisHarvestWork.durabilityAtProgress(target, target, 33) == 33,
                "near-long progress overflowed bounded durability ratio");
    }

    private static void rejectedReplacementKeepsSourceAndRollsBackDrops() {
        // A mass of 196699 is three blocks of 65536 plus 91 units, and the check requires at least
        // two drops from it.
        SculptDebrisToolHarvestPlan.Plan plan = SculptDebrisToolHarvestPlan.plan(
                true, true, true, 196699, 0);
        require(plan != null && plan.drops().size() >= 2,
                "rollback fixture did not create multiple replacement slots");

        int[] calls = {0};
        int[] discarded = {0};
        boolean[] retired = {false};
        // The second spawn call reports rejection. The source must then not be retired, and
        // discard must run twice across the spawned items, which all share one counter.
        boolean committed = SculptDebrisToolHarvestPlan.replace(plan, drop -> spawned(++calls[0] != 2, discarded),
                () -> {
                    retired[0] = true;
                    return true;
                });
        require(!committed && !retired[0] && discarded[0] == 2,
                "rejected replacement retired source or leaked an admitted item");

        // This run retires the source only if the replacement commits. retired is still false from
        // the first run, so a true value proves this call retired it.
        calls[0] = 0;
        // Every spawn here is accepted. Each gets a fresh discard counter, so discards are not
        // inspected.
        committed = SculptDebrisToolHarvestPlan.replace(plan, drop -> spawned(true, new int[1]),
                () -> {
                    retired[0] = true;
                    return true;
                });
        require(committed && retired[0], "fully admitted replacement did not retire source");
    }

    /**
     * Fixes key 73, mass 65536 (one block) and the two speed values, so gate-flag tests vary only
     * the flags, state and tick.
     */
    private static SculptDebrisHarvestWork.Advance advance(boolean active, boolean sleeping,
                                                           boolean hit, boolean permission,
                                                           boolean harvestable,
                                                           SculptDebrisHarvestWork.State state,
                                                           long observationTick) {
        return SculptDebrisHarvestWork.advance(active, sleeping, hit, permission, harvestable, state,
                73L, 65536,
                1.5F, 8.0F, observationTick);
    }

    /**
     * Builds a spawned item with a fixed acceptance result. discard increments the caller's shared
     * counter.
     */
    private static SculptDebrisToolHarvestPlan.Spawned spawned(boolean accepted, int[] discarded) {
        return new SculptDebrisToolHarvestPlan.Spawned() {
            @Override
            public boolean accepted() {
                return accepted;
            }

            @Override
            public void discard() {
                discarded[0]++;
            }
        };
    }

    /**
     * Throws AssertionError instead of using assert, so checks run even without the -ea JVM flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
