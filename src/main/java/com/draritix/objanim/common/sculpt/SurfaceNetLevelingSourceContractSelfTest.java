/*
 * Guards the leveling code by reading five production source files as plain text and asserting
 * that given literal fragments are present, absent, in a set order, or found an exact or minimum
 * number of times. Each require call joins related checks with && and throws an AssertionError
 * with one message for the whole bundle, so the first failing bundle ends the run and the message
 * does not name the missed fragment. Paths resolve against the working directory, so the test must
 * be started from the project root.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source contract checks for the leveling API, service, planner, volume and
 * cargo rollback fences.
 */
public final class SurfaceNetLevelingSourceContractSelfTest {
    private SurfaceNetLevelingSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        // A relative path, so Files.readString throws an IOException, which main propagates, when
        // the process is not started where src/ is visible.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String api = Files.readString(root.resolve("api/SurfaceNetLevelingApi.java"));
        String service = Files.readString(root.resolve("common/sculpt/SurfaceLevelingService.java"));
        String volume = Files.readString(root.resolve("common/sculpt/SculptVolumeField.java"));
        String planner = Files.readString(root.resolve("common/sculpt/FlatGradeDensityPlanner.java"));
        String massPlan = Files.readString(root.resolve("common/sculpt/SurfaceFragmentMassPlan.java"));

        // Matches are exact character sequences, so renaming, reformatting or re-spacing any
        // quoted fragment in the target file fails this check even when behavior is unchanged.
        require(api.contains("public static final int ABI_VERSION = 1")
                && api.contains("public static Result levelToHeight(")
                && api.contains("public static boolean isCanonicalFragment(ItemStack stack)")
                && api.contains("SurfaceMaterialFragment.inspectCanonical(stack).isPresent()")
                && api.contains("cargoDeltaMassUnits != cutMassUnits - filledMassUnits")
                && api.contains("partial != (status == STATUS_PARTIAL)"),
                "leveling ABI/result/canonical-fragment contract drifted");
        // The plain contains test is already implied by the count of at least six non-overlapping
        // world-border checks; dropping the service below six such re-checks fails this bundle.
        require(service.contains("MAX_FOOTPRINT_COLUMNS = 96")
                && service.contains("MAX_SCANNED_CELLS = 768")
                && service.contains("MAX_TOUCHED_BLOCKS = 96")
                && service.contains("getWorldBorder().isWithinBounds(scanBounds)")
                        && occurrences(service, "getWorldBorder().isWithinBounds(scanBounds)") >= 6
                && service.contains("getChunkNow(")
                && service.contains("replaceDensityForLeveling(")
                && service.contains("SurfaceFragmentMassPlan.tryPlan(")
                && service.contains("SurfaceCommittedAirNeighborQueue.canAdmit(")
                && service.contains("new BlockEvent.EntityPlaceEvent("),
                "loaded/bounded/revision/permission fence missing");
        // The AABB construction must come before some border check, which must come before a
        // loadedChunks call, which must come before the mass-plan capture; the three + 1.0
        // fragments only need to appear somewhere.
        require(inOrder(service, "AABB scanBounds = scanBounds(columns, minY, maxY);",
                "getWorldBorder().isWithinBounds(scanBounds)",
                "loadedChunks(level, columns)",
                "SurfaceFragmentMassPlan.capture(fragments)")
                && service.contains("(double)maxX + 1.0")
                && service.contains("(double)maxY + 1.0")
                && service.contains("(double)maxZ + 1.0"),
                "complete scan prism must be world-border fenced before planning");
        // The prepareSeedCandidate needle embeds a newline and a fixed run of indentation spaces,
        // so reflowing that call in the service breaks this check; every other fragment here only
        // needs to exist, in any order.
        require(service.contains("for (int dz = -1; dz <= 1; dz++)")
                && service.contains("for (int dy = -1; dy <= 1; dy++)")
                && service.contains("for (int dx = -1; dx <= 1; dx++)")
                && service.contains("scannedCells.size() > MAX_SCANNED_CELLS")
                && service.contains("prepareSeedCandidate(\n                    seed, effectiveTarget, cargoSnapshot)")
                && service.contains("prepareSharedNodeCluster(")
                && service.contains("effectiveSeedTarget(")
                && service.contains("effectiveSharedTarget(")
                && service.contains("targetPlans.get(key)")
                && service.contains("seedInitiallyEffective")
                && service.contains("if (!seedInitiallyEffective) allEffectiveTerminal = false;")
                && service.contains("allEffectiveTerminal && !blockedScan")
                && service.contains("blockedScan = true;")
                && service.contains("attemptedPlans.size() > touchedCap")
                && planner.contains("reconcileSeedOwnedMinimum(")
                && planner.contains("allocateSharedNode(")
                && planner.contains("effectiveSharedTarget(")
                && planner.contains("owners.size() < 2 || owners.size() > 8")
                && planner.contains("sharedNodeAccounting(")
                && planner.contains("bindings.seedOwned")
                && planner.contains("field.density[binding.index] = (byte)bindings.minimum"),
                "deterministic bounded seed-owned seam/owner-cluster cohort drifted");
        // Joins an ordering check with an absence check: retireToAir must be assigned before
        // releasedRemainder, and no isAll(plan.base, 0) may appear anywhere in the service.
        require(service.contains("FlatGradeDensityPlanner.retirementRemainder(")
                && inOrder(service,
                "plan.retireToAir = FlatGradeDensityPlanner.isAll(plan.after, 0);",
                "plan.releasedRemainder = plan.beforeVolume == null")
                && !service.contains("isAll(plan.base, 0)"),
                "owner remainder must be credited only after final retirement");
        // Pure absence checks, so any mention of these names in the service, even inside a comment
        // or string, fails the run.
        require(!service.contains("SurfaceNetRaycaster")
                && !service.contains("ClipContext")
                && !service.contains(".clip("),
                "leveling must not depend on raycast/face provenance");

        // Placement events must be posted before the cargo commit, which must come before publish;
        // separately, the cargo rollback must be written before the world rollback.
        require(inOrder(service,
                "if (!postPlacementEvents(level, actor, plans)",
                "if (!cargoPlan.commit())",
                "publish(level, plans);")
                && service.contains("cargoPlan.rollbackCommitted()")
                && service.contains("catch (IllegalStateException cargoFailure)")
                && service.contains("throw cargoFailure;")
                && inOrder(service,
                "cargoRestored = cargoPlan.rollbackCommitted();",
                "boolean worldRestored = rollbackWorld("),
                "world/cargo atomic commit or rollback order drifted");
        // Starts from the same cargo commit, but here the border, cohort and immutable-support
        // re-checks must each follow it, in that sequence.
        require(inOrder(service,
                "if (!cargoPlan.commit())",
                "if (!level.getWorldBorder().isWithinBounds(scanBounds)",
                "!cohortRemainsValid(level, cohort, true)",
                "!immutableSupportsRemainValid(level, supports, plans)"),
                "post-cargo callback did not re-fence seam owners and support inputs");
        // Counts of exactly three: adding or removing a single call site of either support check
        // fails, not only removing all of them.
        require(service.contains("if (changed.contains(support.pos.asLong())) continue;")
                && occurrences(service,
                        "!immutableSupportsRemainValid(level, supports, plans)") == 3
                && occurrences(service, "!supportsRemainValid(level, supports)") == 3,
                "changed support must use postconditions while immutable supports stay fenced");
        // Mixes required and forbidden names; a forbidden one, such as sendBlockUpdated(, fails
        // the check wherever it occurs in the service.
        require(service.contains("captureLevelingGridTransaction()")
                && service.contains("matchesLevelingGridTransaction(snapshot)")
                && service.contains("restoreLevelingGridTransaction(")
                && service.contains("onLevelingBatchTransactionChanged()")
                && service.contains("collectLevelingBatchSculptUpdate()")
                && !service.contains("onSculptVolumeTransactionChanged()")
                && !service.contains("restoredEntity.setChanged()")
                && !service.contains("flushSculptUpdateForBatchWithoutCollisionInvalidation()")
                && service.contains("restoredVolume.restoreTransactional(")
                && service.contains("plan.volumeEntry.asInstallFromAir()")
                && service.contains("currentEntity == plan.createdEntity")
                && !service.contains("sendBlockUpdated("),
                "exact volume/grid rollback or atomic AIR transport drifted");

        require(massPlan.contains("RestoreOutcome rollback = restoreBeforeExact();")
                && massPlan.contains("if (!rollback.restored)")
                && massPlan.contains("throw cargoRollbackFailure("),
                "container rollback failures must propagate loudly");
        // Math.addExact throws ArithmeticException on long overflow instead of wrapping, so this
        // literal pins a revision bump that cannot silently wrap.
        require(volume.contains("initializeEmptyForLeveling(long expectedRevision)")
                && volume.contains("replaceDensityForLeveling(")
                && volume.contains("expectedRevision != revision")
                && volume.contains("Math.addExact(revision, 1L)"),
                "density replacement revision fence drifted");
        System.out.println("SurfaceNetLevelingSourceContractSelfTest: OK");
    }

    /**
     * Each search starts one character after the previous match's start, so a later needle may
     * overlap the earlier match: for "ab" then "b" in "ab", the first is found at 0, the second at
     * 1, and the result is true. Repeating a needle needs a second occurrence; with no needles the
     * result is true.
     */
    private static boolean inOrder(String source, String... needles) {
        int offset = -1;
        for (String needle : needles) {
            int next = source.indexOf(needle, offset + 1);
            if (next < 0) {
                return false;
            }
            offset = next;
        }
        return true;
    }

    /**
     * Counts non-overlapping matches by jumping past each hit: "aa" in "aaa" is found at 0, the
     * search resumes at 2, finds nothing, and gives 1.
     */
    private static int occurrences(String source, String needle) {
        int count = 0;
        for (int offset = 0;
                (offset = source.indexOf(needle, offset)) >= 0;
                offset += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * An explicit throw, so the check fires whether or not JVM assertions are enabled with -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
