/*
 * Runs as a plain main program of assertions over the zero-carrier retirement rules, stopping at
 * the first failure with an AssertionError and printing OK after all seven pass. Some checks build
 * real SculptVolumeField instances and run removal, extraction, save/load and harvest crediting
 * before applying zeroOwnerPolicy or isBuildablyEmpty. Others call classifyAttempt and WorkBudget
 * directly. The remaining checks read source files and search them for call text, so the program
 * must run from the project root.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

public final class SurfaceZeroCarrierRetirementSelfTest {
    /**
     * A relative path resolved against the working directory.
     */
    private static final Path ROOT = Path.of(
            "src", "main", "java", "com", "draritix", "objanim", "common", "sculpt");

    private SurfaceZeroCarrierRetirementSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        ordinaryTailUsesRealRemoveAllAndBecomesRetirable();
        fullyExtractedCarrierUsesRealFieldMutationAndBecomesRetirable();
        failedStateWriteRetriesOnlyTheExactZeroOwner();
        savedZeroOwnerReloadsAsRetirableVoid();
        replacementRequiresExactZeroOwnership();
        retirementWorkIsBoundedPerLevelTick();
        bothCarrierKindsOwnPersistedRecoveryHooks();
        System.out.println("SurfaceZeroCarrierRetirementSelfTest: OK");
    }

    /**
     * The tail's mass must split into 2048-unit fragments plus a remainder without loss; for
     * example, 5000 units is satisfied by 2 fragments and a remainder of 904. The remainder is
     * drained, because requireRetirable needs it at zero.
     */
    private static void ordinaryTailUsesRealRemoveAllAndBecomesRetirable() {
        SculptVolumeField field = activeField();
        int before = field.remainingMassUnits();
        SculptVolumeField.Change removed = field.removeAll(true);
        require(removed.changed() && removed.removedMassUnits() == before,
                "ordinary production removeAll did not transfer the exact tail");
        int fragments = field.creditHarvestMass(removed.removedMassUnits());
        int remainder = field.drainHarvestRemainderUnits();
        require(fragments * 2048L + remainder == before,
                "ordinary tail fragment accounting lost scalar mass");

        requireRetirable(field, "ordinary shovel tail");
    }

    /**
     * Collects every nonzero density index and extracts them all at the snapshot's revision, so a
     * stale revision cannot be applied.
     */
    private static void fullyExtractedCarrierUsesRealFieldMutationAndBecomesRetirable() {
        SculptVolumeField field = activeField();
        SculptVolumeField.TransactionalSnapshot before = field.transactionalSnapshot();
        byte[] density = before.densityCopy();
        ArrayList<Integer> stored = new ArrayList<>();
        for (int i = 0; i < density.length; i++) {
            if (density[i] != 0) stored.add(i);
        }
        int[] indices = stored.stream().mapToInt(Integer::intValue).toArray();
        SculptVolumeField.Extraction extraction = field.extractNodes(
                SculptVolumeField.NodePatch.ofIndices(indices),
                before.revision(), true);
        require(extraction.applied()
                        && extraction.removedMassUnits() == before.remainingMassUnits(),
                "fully-extracted carrier did not transfer its exact structural mass");

        requireRetirable(field, "fully-extracted detached carrier");
    }

    /**
     * Covers all three branches of classifyAttempt, including that a foreign replacement is never
     * retried.
     */
    private static void failedStateWriteRetriesOnlyTheExactZeroOwner() {
        require(SurfaceZeroCarrierRetirement.classifyAttempt(false, true)
                        == SurfaceZeroCarrierRetirement.Attempt.RETRY,
                "failed state write did not retain its exact zero-owner retry");
        require(SurfaceZeroCarrierRetirement.classifyAttempt(false, false)
                        == SurfaceZeroCarrierRetirement.Attempt.STALE,
                "foreign replacement was eligible for destructive retry");
        require(SurfaceZeroCarrierRetirement.classifyAttempt(true, false)
                        == SurfaceZeroCarrierRetirement.Attempt.AIR,
                "AIR/no-BE postcondition was not terminal");
    }

    /**
     * A zero owner must survive a save and load round trip and still pass the zero-owner policy.
     */
    private static void savedZeroOwnerReloadsAsRetirableVoid() {
        SculptVolumeField field = activeField();
        field.removeAll(true);
        CompoundTag persisted = new CompoundTag();
        field.save(persisted);

        SculptVolumeField reloaded = new SculptVolumeField();
        require(reloaded.load(persisted), "zero-owner save image did not reload");
        requireRetirable(reloaded, "reloaded zero owner");
        require(SurfaceZeroCarrierRetirement.classifyAttempt(true, false)
                        == SurfaceZeroCarrierRetirement.Attempt.AIR,
                "reload/buildable AIR terminal state regressed");
    }

    /**
     * The 9x9x9 fixture of 729 bytes filled with 127 is asserted to be invisible yet to hold
     * density and mass, and it must not be replaceable. After that, a zero-density field becomes
     * non-replaceable once a 1-unit credit yields 0 fragments and a remainder of 1. Last, both
     * carrier blocks must route through the shared placement predicate.
     */
    private static void replacementRequiresExactZeroOwnership() throws Exception {
        byte[] subIsoDensity = new byte[9 * 9 * 9];
        Arrays.fill(subIsoDensity, (byte) 127);
        SculptVolumeField subIso = fieldFromDensity(subIsoDensity);
        require(!subIso.hasVisibleSolid()
                        && subIso.hasStoredDensity()
                        && subIso.remainingMassUnits() > 0,
                "sub-ISO replacement fixture is not invisible positive-mass ownership");
        require(!SurfaceZeroCarrierRetirement.isBuildablyEmpty(subIso),
                "invisible positive scalar mass became replaceable");

        SculptVolumeField exactZero = fieldFromDensity(new byte[9 * 9 * 9]);
        require(SurfaceZeroCarrierRetirement.isBuildablyEmpty(exactZero),
                "exact active zero owner was not replaceable");
        require(exactZero.creditHarvestMass(1) == 0
                        && exactZero.transactionalSnapshot().harvestRemainderUnits() == 1,
                "harvest-remainder replacement fixture was not created");
        require(!SurfaceZeroCarrierRetirement.isBuildablyEmpty(exactZero),
                "zero-density owner with harvest remainder became replaceable");

        String pickaxeBlock = read("SculptedBlock.java");
        String shovelBlock = read("ShovelSculptedBlock.java");
        String placementFinalizer = read("SurfaceCarrierPlacementFinalizer.java");
        String sharedCall =
                "SurfaceCarrierPlacementFinalizer.canBeReplaced(state, context)";
        require(pickaxeBlock.contains(sharedCall)
                        && shovelBlock.contains(sharedCall)
                        && placementFinalizer.contains(
                                "SurfaceZeroCarrierRetirement.isBuildablyEmpty"
                                        + "(owner.getSculptVolume())"),
                "one sculpt carrier bypasses the exact build-replacement predicate");
    }

    /**
     * The tick numbers are arbitrary; only changing from 41 to 42 matters for the reset.
     */
    private static void retirementWorkIsBoundedPerLevelTick() {
        SurfaceZeroCarrierRetirement.WorkBudget budget =
                new SurfaceZeroCarrierRetirement.WorkBudget();
        for (int i = 0; i < SurfaceZeroCarrierRetirement.MAX_RETIREMENTS_PER_LEVEL_TICK; i++) {
            require(budget.tryAdmit(41L), "bounded retirement rejected admitted work " + i);
        }
        require(!budget.tryAdmit(41L),
                "retirement work cap admitted an unbounded same-tick item");
        require(budget.tryAdmit(42L), "retirement work budget did not reset next tick");
    }

    /**
     * Text checks that both carriers wire the scheduled-tick and load-time hooks and that the
     * retirement file keeps its loaded-only, bounded, direct-chunk-write shape.
     */
    private static void bothCarrierKindsOwnPersistedRecoveryHooks() throws Exception {
        String pickaxeBlock = read("SculptedBlock.java");
        String shovelBlock = read("ShovelSculptedBlock.java");
        String pickaxeEntity = read("SculptedBlockEntity.java");
        String shovelEntity = read("ShovelSculptedBlockEntity.java");
        String retirement = read("SurfaceZeroCarrierRetirement.java");
        String excavation = read("SurfaceExcavationService.java");

        require(pickaxeBlock.contains("SurfaceZeroCarrierRetirement.onScheduledTick")
                        && shovelBlock.contains("SurfaceZeroCarrierRetirement.onScheduledTick"),
                "one sculpt carrier block lacks its persisted scheduled-tick retry");
        require(pickaxeEntity.contains("scheduleLoadedZeroCarrier")
                        && shovelEntity.contains("scheduleLoadedZeroCarrier")
                        && shovelEntity.contains("!isSnowOverlay()"),
                "one BE load path lacks exact-kind zero-owner recovery or snow exclusion");
        require(retirement.contains("getChunkNow")
                        && retirement.contains("scheduleTick")
                        && retirement.contains("MAX_RETIREMENTS_PER_LEVEL_TICK = 64")
                        && retirement.contains("chunk.setBlockState")
                        && !retirement.contains("LOGGER.info"),
                "loaded-only/bounded/persistent retirement contract changed");

        // The first occurrence of commitReservedFragments must come before the last occurrence of
        // retireAfterOwnershipCommit in the excavation source.
        require(excavation.indexOf("commitReservedFragments(") >= 0
                        && excavation.indexOf("commitReservedFragments(")
                        < excavation.lastIndexOf("retireAfterOwnershipCommit"),
                "ordinary zero carrier retires before durable material ownership commits");
    }

    /**
     * The carve call must report a change, which gives the later tests a field with mass to
     * remove.
     */
    private static SculptVolumeField activeField() {
        SculptVolumeField field = new SculptVolumeField();
        require(field.carve(0.5f, 1.0f, 0.5f, 0.0f, 1.0f, 0.0f,
                        0.18f, 0.10f, true).changed(),
                "retirement fixture did not activate");
        return field;
    }

    /**
     * Applies one patch covering the whole 9x9x9 grid at revision 1, which must report CHANGED.
     */
    private static SculptVolumeField fieldFromDensity(byte[] density) {
        SculptVolumeField field = new SculptVolumeField();
        SculptVolumeField.Patch patch = new SculptVolumeField.Patch(
                0, 0, 0, 9, 9, 9, density);
        require(field.applyServerSnapshot(1L, patch) == SculptVolumeField.ApplyResult.CHANGED,
                "replacement fixture snapshot was not applied");
        return field;
    }

    /**
     * Uses the field's own hasStoredDensity, unlike isBuildablyEmpty, which scans the density
     * copy.
     */
    private static void requireRetirable(SculptVolumeField field, String label) {
        SculptVolumeField.TransactionalSnapshot snapshot = field.transactionalSnapshot();
        require(SurfaceZeroCarrierRetirement.zeroOwnerPolicy(
                        snapshot.active(), field.hasStoredDensity(),
                        snapshot.remainingMassUnits(),
                        snapshot.harvestRemainderUnits()),
                label + " is not an exact active zero owner");
    }

    private static String read(String fileName) throws Exception {
        return Files.readString(ROOT.resolve(fileName));
    }

    /**
     * Failures raise AssertionError directly, so they do not depend on the JVM's assertion flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
