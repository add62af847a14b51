/*
 * Runs six in-process checks against the sculpt collision cache, the excavation targets, the
 * interior retirement policy and the excavation service result record, and prints a success line
 * only if all of them pass. Each test calls package-level hooks with hand-built inputs (buffers, a
 * unit triangle, plain Object materials, lambdas, a scripted Operations probe) and asserts on
 * their results. The tests share no state, so their order in main does not matter. Any failed
 * expectation throws AssertionError and stops the run before the OK line is printed.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;

/**
 * Deterministic geometry/policy coverage for the v6 path.
 */
public final class SurfaceNetMachineContactMutationSelfTest {
    private SurfaceNetMachineContactMutationSelfTest() {}

    /**
     * Each test throws on its first failed expectation, so the final println is reached only when
     * every check passed.
     */
    public static void main(String[] args) {
        testWitnessBufferContract();
        testExactTriangleWitness();
        testLiveMacroDominancePolicy();
        testExactPhysicalContactNeverFallsBack();
        testDetailedRetirementReasons();
        testDetailedServiceLayout();
        System.out.println("SurfaceNetMachineContactMutationSelfTest: OK");
    }

    /**
     * The cache's witness-status hook answers 1 for an acceptable source/witness buffer pair and 0
     * for a rejected one.
     */
    private static void testWitnessBufferContract() {
        // Both arrays are zero-filled; only their identity and lengths matter to these checks.
        long[] sources = new long[16384];
        long[] witnesses = new long[sources.length];
        require(SurfaceNetCollisionCache.machineSnapshotV6WitnessStatusForTest(sources, witnesses) == 1,
                "valid distinct witness buffer was rejected");
        // Passing the same array twice must be refused even though the lengths match, so the
        // witness output cannot overwrite the sources it is read against.
        require(SurfaceNetCollisionCache.machineSnapshotV6WitnessStatusForTest(sources, sources) == 0,
                "source/witness buffer alias was accepted");
        // A witness buffer one slot shorter than the sources (16383 against 16384) must be
        // refused.
        require(SurfaceNetCollisionCache
                .machineSnapshotV6WitnessStatusForTest(sources, new long[sources.length - 1]) == 0,
                "undersized witness buffer was accepted");
    }

    /**
     * Reading the first nine values as the corners (0,0,0), (1,0,0) and (0,1,0), the triangle lies
     * in the z = 0 plane; the trailing arguments to each call are a contact point and a normal.
     */
    private static void testExactTriangleWitness() {
        double[] triangle = {0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};
        require(SurfaceNetCollisionCache.machineContactMatchesForTest(triangle,
                0.25, 0.25, 0.0, 0.0, 0.0, 1.0), "on-triangle witness was rejected");
        // The point (0.5, 0.5, 0) lies on the x + y = 1 edge, and the normal (0, 0, 4) is not unit
        // length, so both edge inclusion and normal scaling are checked.
        require(SurfaceNetCollisionCache.machineContactMatchesForTest(triangle,
                0.5, 0.5, 0.0, 0.0, 0.0, 4.0), "edge witness or normal normalization changed");
        require(!SurfaceNetCollisionCache.machineContactMatchesForTest(triangle,
                0.8, 0.8, 0.0, 0.0, 0.0, 1.0), "off-triangle point was accepted");
        // Lifting the inside point by 0.001 along z must be rejected, so the plane tolerance is
        // below 1.0e-3.
        require(!SurfaceNetCollisionCache.machineContactMatchesForTest(triangle,
                0.25, 0.25, 1.0e-3, 0.0, 0.0, 1.0), "off-plane point bypassed the exact-contact tolerance");
        // Same point with the normal flipped to (0, 0, -1): a contact facing away from the
        // triangle must not match.
        require(!SurfaceNetCollisionCache.machineContactMatchesForTest(triangle,
                0.25, 0.25, 0.0, 0.0, 0.0, -1.0), "opposite-facing witness normal was accepted");
    }

    /**
     * Materials are plain Objects, so only object identity separates one material from another
     * here.
     */
    private static void testLiveMacroDominancePolicy() {
        // Two fresh Objects are distinct materials; with both solid flags true the policy must
        // report a change.
        require(SurfaceNetCollisionCache.machineMaterialChangePolicyForTest(
                        true, true, new Object(), new Object()),
                "solid-to-solid macro material change did not fence the witness generation");
        Object sameMaterial = new Object();
        // The same material on both sides, or a false second solid flag, must both leave the
        // policy false.
        require(!SurfaceNetCollisionCache.machineMaterialChangePolicyForTest(
                        true, true, sameMaterial, sameMaterial)
                        && !SurfaceNetCollisionCache.machineMaterialChangePolicyForTest(
                        true, false, new Object(), new Object()),
                "unchanged/non-solid material edit advanced the machine-only fence");
        Object dirt = new Object();
        Object stone = new Object();
        // All eight corners hold the same material and no overlay flags are set, so corner 0 is
        // expected as the owner.
        Object[] initial = {dirt, dirt, dirt, dirt, dirt, dirt, dirt, dirt};
        boolean[] overlays = new boolean[8];
        int cachedOwner = SurfaceExcavationTargets.dominantUniqueCornerIndex(initial, overlays);
        require(cachedOwner == 0, "initial macro owner changed");
        // Replacing corner 0 with stone leaves dirt holding seven of eight corners; the owner must
        // move to corner 1, the first corner still holding dirt.
        Object[] replacedCorner = {stone, dirt, dirt, dirt, dirt, dirt, dirt, dirt};
        int liveOwner = SurfaceExcavationTargets.dominantUniqueCornerIndex(replacedCorner, overlays);
        require(liveOwner == 1 && liveOwner != cachedOwner,
                "seven-vs-one solid material change kept stale macro owner");
        // A four-against-four split has no unique winner and must return -1 rather than picking a
        // side.
        Object[] tied = {stone, stone, stone, stone, dirt, dirt, dirt, dirt};
        require(SurfaceExcavationTargets.dominantUniqueCornerIndex(tied, overlays) == -1,
                "equal live macro material tie was destructive");
    }

    /**
     * Each case runs executeDetailed against a fresh probe and checks both the returned outcome
     * and which callbacks were counted.
     */
    private static void testDetailedRetirementReasons() {
        OperationsProbe cargoFailure = new OperationsProbe();
        cargoFailure.commitCargo = false;
        require(SurfaceInteriorRetirementPolicy.executeDetailed(cargoFailure)
                        == SurfaceInteriorRetirementPolicy.DetailedOutcome.CARGO_FAILED,
                "cargo refusal lost its distinct v6 reason");
        // A refused cargo commit must restore the carrier exactly once and never publish the AIR
        // state.
        require(cargoFailure.restoreCalls == 1 && cargoFailure.publishCalls == 0,
                "cargo refusal did not atomically restore the staged carrier");

        OperationsProbe stageFailure = new OperationsProbe();
        stageFailure.stageAir = false;
        require(SurfaceInteriorRetirementPolicy.executeDetailed(stageFailure)
                        == SurfaceInteriorRetirementPolicy.DetailedOutcome.STAGE_FAILED,
                "stale AIR stage lost its distinct v6 reason");
        // When staging AIR fails, cargo must never be committed and the carrier is restored once.
        require(stageFailure.restoreCalls == 1 && stageFailure.commitCalls == 0,
                "failed AIR stage reached cargo mutation");

        OperationsProbe success = new OperationsProbe();
        // With every probe step succeeding, the outcome is CHANGED, publish runs once and restore
        // never runs.
        require(SurfaceInteriorRetirementPolicy.executeDetailed(success)
                        == SurfaceInteriorRetirementPolicy.DetailedOutcome.CHANGED,
                "valid AIR/cargo transaction did not report CHANGED");
        require(success.publishCalls == 1 && success.restoreCalls == 0,
                "successful transaction entered rollback");
    }

    /**
     * Each call passes the physical position, a completeness flag and two coordinate predicates;
     * status and owner cell are compared against fixed values.
     */
    private static void testExactPhysicalContactNeverFallsBack() {
        BlockPos physical = new BlockPos(218, 68, 608);
        // Both predicates true: status 1, and the owner cell is the physical position's packed
        // long.
        SurfaceNetCollisionCache.MachineContactResolution drill =
                SurfaceNetCollisionCache.selectMachinePhysicalOwnerForTest(
                        physical, true, (x, y, z) -> true, (x, y, z) -> true);
        require(drill.status() == 1 && drill.ownerCell() == physical.asLong(),
                "drill did not retain the exact physical solid-side owner");
        // Only the second predicate false: status 7, while the owner cell still equals the
        // physical position rather than moving to another cell.
        SurfaceNetCollisionCache.MachineContactResolution wrongTool =
                SurfaceNetCollisionCache.selectMachinePhysicalOwnerForTest(
                        physical, true, (x, y, z) -> true, (x, y, z) -> false);
        require(wrongTool.status() == 7 && wrongTool.ownerCell() == physical.asLong(),
                "wrong tool did not reject the physical front itself");
        // With the completeness flag false the result is status 3 even though both predicates
        // accept.
        require(SurfaceNetCollisionCache.selectMachinePhysicalOwnerForTest(
                        physical, false, (x, y, z) -> true, (x, y, z) -> true).status() == 3,
                "incomplete physical provenance became destructive authority");
        // The first predicate false also yields status 3, not a substitute owner.
        require(SurfaceNetCollisionCache.selectMachinePhysicalOwnerForTest(
                        physical, true, (x, y, z) -> false, (x, y, z) -> true).status() == 3,
                "foreign/stale physical owner was replaced by another contributor");
    }

    /**
     * The result record is built directly, so this checks only the record's accessors, not the
     * service logic.
     */
    private static void testDetailedServiceLayout() {
        // A CHANGED result may carry zero removed mass units while still reporting one touched
        // block.
        SurfaceExcavationService.MachineContainerResult zeroMassChange =
                new SurfaceExcavationService.MachineContainerResult(
                        SurfaceExcavationService.MachineDisposition.CHANGED, true, 0, 1);
        require(zeroMassChange.changed() && zeroMassChange.removedMassUnits() == 0
                && zeroMassChange.touchedBlocks() == 1,
                "zero-mass topology retirement cannot cross the detailed service boundary");
        // A PERMISSION_DENIED result is built with changed false and zero counts; the check reads
        // them back through changed() and touchedBlocks().
        SurfaceExcavationService.MachineContainerResult permission =
                new SurfaceExcavationService.MachineContainerResult(
                        SurfaceExcavationService.MachineDisposition.PERMISSION_DENIED, false, 0, 0);
        require(!permission.changed() && permission.touchedBlocks() == 0,
                "non-changed detailed reason exposed mutation counts");
    }

    /**
     * Scripted Operations implementation: stageAir and commitCargo return the configured flags
     * (true by default), the other checks always succeed, and the counters record how far
     * executeDetailed got.
     */
    private static final class OperationsProbe implements SurfaceInteriorRetirementPolicy.Operations {
        private boolean stageAir = true;
        private boolean commitCargo = true;
        private int commitCalls;
        private int restoreCalls;
        private int publishCalls;

        @Override public boolean stageAir() { return stageAir; }
        @Override public boolean airPostcondition() { return true; }
        /**
         * Counts every commit attempt, including refused ones, so a test can prove cargo was never
         * reached.
         */
        @Override public boolean commitCargo() {
            commitCalls++;
            return commitCargo;
        }
        @Override public boolean rollbackCommittedCargo() { return true; }
        /**
         * Always reports a successful restore; the count is what the retirement tests inspect.
         */
        @Override public boolean restoreCarrier() {
            restoreCalls++;
            return true;
        }
        @Override public void publishAir() { publishCalls++; }
    }

    /**
     * Throws directly instead of using the assert keyword, so the checks run without the -ea JVM
     * flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
