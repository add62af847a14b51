/*
 * Loads six source files as text from a path relative to the working directory and checks that
 * required declarations, constants and call sites are present, or absent, in them. Besides plain
 * contains checks, it compares indexOf positions to require that certain calls appear in a set
 * textual order within a method body, such as owner resolution before admission, or the cargo
 * rollback before the carrier restore. Every check is on source text only, so renaming or
 * reformatting a quoted snippet fails the test even when behaviour is unchanged. Any unmet
 * expectation throws AssertionError before the OK line is printed.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Exact v6 integration contract. Removing generation checks, silently mixing
 * v5 fallback into v6, losing detailed mutation reasons, or dropping proxy
 * suppression makes this fail.
 */
public final class SurfaceNetMachineContactMutationSourceContractSelfTest {
    private SurfaceNetMachineContactMutationSourceContractSelfTest() {}

    /**
     * Must be started from the project root, because all paths resolve from the relative directory
     * src/main/java.
     */
    public static void main(String[] args) throws Exception {
        Path root = Path.of("src/main/java");
        String api = source(root, "com/draritix/objanim/api/SurfaceNetDrillApi.java");
        String cache = source(root, "com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java");
        String service = source(root, "com/draritix/objanim/common/sculpt/SurfaceExcavationService.java");
        String targets = source(root, "com/draritix/objanim/common/sculpt/SurfaceExcavationTargets.java");
        String retirement = source(root, "com/draritix/objanim/common/sculpt/SurfaceInteriorRetirementPolicy.java");
        String mixin = source(root, "com/draritix/objanim/mixin/SurfaceNetCollisionMixin.java");

        // Requires both snapshot copy entry points and the mutation entry point with its expected
        // parameter text, so the older copyCollisionSnapshot must remain next to the V6 variant.
        require(api.contains("MACHINE_API_VERSION = 6")
                        && api.contains("public static CollisionSnapshot copyCollisionSnapshot(")
                        && api.contains("public static CollisionSnapshot copyCollisionSnapshotV6(")
                        && api.contains("long[] sourceCells, long[] triangleWitnesses")
                        && api.contains("public static ContactMutationResult mutateCollisionContactToContainer(")
                        && api.contains("long expectedGeneration, long sourceCell, long triangleWitness"),
                "v5 compatibility or v6 witness ABI disappeared");
        // Each reason constant must keep its exact numeric value, 0 through 12, as literal text in
        // the API source.
        require(api.contains("CONTACT_INVALID = 0")
                        && api.contains("CONTACT_CHANGED = 1")
                        && api.contains("CONTACT_TARGET_MISS = 2")
                        && api.contains("CONTACT_OWNER_AMBIGUOUS = 3")
                        && api.contains("CONTACT_OWNER_OUTSIDE = 4")
                        && api.contains("CONTACT_NOT_APPLICABLE = 5")
                        && api.contains("CONTACT_STALE = 6")
                        && api.contains("CONTACT_UNLOADED = 7")
                        && api.contains("CONTACT_BUDGET_EXHAUSTED = 8")
                        && api.contains("CONTACT_PERMISSION_DENIED = 9")
                        && api.contains("CONTACT_CARGO_DEFERRED = 10")
                        && api.contains("CONTACT_AUTHORITATIVE_NO_CHANGE = 11")
                        && api.contains("CONTACT_REFUSED = 12"),
                "v6 contact reason ordering changed");
        // The mutation body is taken as the text from the mutation method's signature up to the
        // next drill method; if either marker is missing, substring throws before any require
        // runs.
        int mutationStart = api.indexOf("public static ContactMutationResult mutateCollisionContactToContainer(");
        int mutationEnd = api.indexOf("public static Result drill(", mutationStart);
        // All ordering checks below are indexOf positions inside this slice, so they only
        // constrain this method's text.
        String mutation = api.substring(mutationStart, mutationEnd);
        int familySelection = mutation.indexOf("SurfaceExcavationTargets.ToolFamily family");
        int contactResolution = mutation.indexOf("resolveMachineCollisionContact(");
        int ownerResolved = mutation.indexOf("BlockPos.of(contact.ownerCell())");
        int ownerOutside = mutation.indexOf("CONTACT_OWNER_OUTSIDE");
        int admission = mutation.indexOf("admission.tryAcquire(");
        // The chain requires the tool family to be chosen before contact resolution, and the owner
        // cell to be resolved and checked against the outside reason before admission is acquired;
        // it also forbids any raycast or ownerPosition( call in the body.
        require(mutation.contains("resolveMachineCollisionContact(")
                        && mutation.contains("sourceCell, triangleWitness")
                        && familySelection >= 0 && contactResolution > familySelection
                        && mutation.contains("normal.x, normal.y, normal.z, family")
                        && mutation.contains("MACHINE_CONTACT_NOT_APPLICABLE")
                        && ownerResolved >= 0
                        && ownerOutside > ownerResolved && admission > ownerOutside
                        && !mutation.contains("raycast") && !mutation.contains("ownerPosition("),
                "v6 mutation can use sourceCell/blind ray or consumes admission before area proof");

        // The cache must store witnesses as the section triangle index plus one and read them back
        // with minus one, and must call the chunk-loaded check at least twice and compare both the
        // machine generation and the level state.
        require(cache.contains("triangleWitnesses[triangleCount] = (long)sectionTriangleIndex + 1L")
                        && cache.contains("triangles[(int)triangleWitness - 1]")
                        && cache.contains("triangle.sourceCell != scratch.sourceCell")
                        && cache.contains("triangle.matchesMachineContact(scratch)")
                        && cache.contains("triangle.contributeMachineOwner(level, scratch)")
                        && cache.contains("contributeMachineMask(")
                        && cache.contains("SurfaceExcavationTargets.physicalSolidSideOwner(")
                        && cache.contains("live.physicalMask()")
                        && cache.contains("contributeMachineCandidate(level, scratch, physicalOwner)")
                        && cache.contains("scratch.toolFamily")
                        && cache.contains("MACHINE_CONTACT_NOT_APPLICABLE")
                        && !cache.contains("Integer.bitCount(live.targetMask()) != 1")
                        && occurrences(cache, "machineContactSourceChunksLoaded(level, sectionX, sectionZ)") >= 2
                        && cache.contains("state.machineGeneration != expectedGeneration")
                        && cache.contains("LEVEL_STATES.get(level) != state"),
                "exact same-triangle/live-owner or generation/loaded fence disappeared");
        // Forbids assigning the source cell straight into the owner cell, and requires the live
        // dominant-owner comparison and the invalidation enqueue.
        require(!cache.contains("ownerCell = sourceCell")
                        && cache.contains("dominantMaterialOwnerLoaded(")
                        && cache.contains("!ownerPos.equals(liveDominant)")
                        && cache.contains("isMachineMaterialRelevantChange(")
                        && cache.contains("SurfaceNetCollisionInvalidation.enqueue(level, pos)")
                        && targets.contains("public static BlockPos dominantMaterialOwnerLoaded(")
                        && targets.contains("weightedCoWinnerMaskByIdentity(")
                        && targets.contains("targetMask |= materialMask")
                        && targets.contains("LoadedChunkAccess.hasFullChunk("),
                "physical sourceCell became destructive-owner authority");

        // Each search starts from the previous hit, so the four positions must fall in order:
        // candidate list, size cap, permission lookup, generation check.
        int candidates = service.indexOf("List<BlockPos> candidates");
        int cap = service.indexOf("candidates.size() >= maxTouchedBlocks", candidates);
        int permission = service.indexOf("candidates.get(i), permissionStates.get(i)", cap);
        int generation = service.indexOf("machineGenerationCurrent(level, expectedGeneration)", permission);
        // indexOf with a start of -1 searches from 0, so candidates >= 0 is checked explicitly
        // before the later comparisons are trusted.
        require(service.contains("public enum MachineDisposition")
                        && service.contains("PERMISSION_DENIED")
                        && service.contains("CARGO_DEFERRED")
                        && service.contains("AUTHORITATIVE_NO_CHANGE")
                        && candidates >= 0 && cap > candidates && permission > cap && generation > permission
                        && service.contains("requireCompleteLoaded")
                        && service.contains("InternalResult.UNLOADED_DEFERRED")
                        && service.contains("executeDetailed(")
                        && service.contains("clearOrdinaryInteriorCarrierInternal(")
                        && service.contains("SurfaceMaterialFragment.create(state, 32, 0)")
                        && service.contains("restoreOrdinaryInteriorSnapshot(")
                        && service.contains("restoreFailedStagedCarrier(")
                        && service.contains("chunk.setBlockState(pos, carrier, false)")
                        && service.contains("MachineAuthorityFence")
                        && service.contains("ItemStack.isSameItemSameComponents(identity, snapshot)")
                        && service.contains("player.isSpectator()")
                        && service.contains("InternalResult.changed(SculptVolumeField.MASS_UNITS_PER_BLOCK, 1)"),
                "detailed service reason/cap/permission/generation order disappeared");

        // Requires the thread-local suppression and authorization markers, the game-time tick
        // check and the level and mover identity comparison in the API text.
        require(api.contains("beginMachineCollisionProxySuppression(")
                        && api.contains("MachineSnapshotAuthorization")
                        && api.contains("MACHINE_SNAPSHOT_AUTHORIZATION.remove()")
                        && api.contains("MACHINE_PROXY_SUPPRESSION.get() != this")
                        && api.contains("MachineContactMutationScope")
                        && api.contains("machineProxyTickCurrentForTest(")
                        && api.contains("beginGameTime, activeLevel.getGameTime()")
                        && api.contains("queriedLevel != activeLevel || queriedMover != activeMover")
                        && api.contains("isMachineCollisionSnapshotCurrent(")
                        && api.contains("isMachineSurfaceCollisionProxy(activeLevel, pos, state)")
                        && api.contains("public void close()"),
                "transaction-bound proxy suppression guard weakened");
        // Within the mixin, the machine suppression check must come after the context handler's
        // declaration and before the ordinary proxy check, with an empty shape returned somewhere
        // after it.
        int contextHead = mixin.indexOf("private void objanim$surfaceNetTerrainCollisionWithContext");
        int guard = mixin.indexOf("maySuppressMachineSurfaceCollisionProxy(", contextHead);
        int ordinary = mixin.indexOf("maySuppressObjExternalProxy(", contextHead);
        require(contextHead >= 0 && guard > contextHead && ordinary > guard
                        && mixin.indexOf("cir.setReturnValue(Shapes.empty())", guard) > guard,
                "machine suppression is not checked at the context collision entry");

        // The rollback check reads everything from restoreBothOwners to the end of the file; if
        // the method is missing, substring(-1) throws.
        int restoreBoth = retirement.indexOf("private static boolean restoreBothOwners(");
        String rollbackBody = retirement.substring(restoreBoth);
        // The cargo rollback call must appear before the carrier restore call; a missing restore
        // call gives -1 and fails the comparison.
        require(retirement.contains("ROLLBACK_FAILED")
                        && restoreBoth >= 0
                        && rollbackBody.indexOf("operations.rollbackCommittedCargo()") >= 0
                        && rollbackBody.indexOf("operations.rollbackCommittedCargo()")
                        < rollbackBody.indexOf("operations.restoreCarrier()"),
                "two-owner rollback can still short-circuit world restoration");

        System.out.println("SurfaceNetMachineContactMutationSourceContractSelfTest: OK");
    }

    /**
     * Reads the whole file with Files.readString, which decodes as UTF-8; a missing file throws
     * instead of returning empty text.
     */
    private static String source(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative));
    }

    /**
     * Counts non-overlapping matches: each search resumes after the previous match, so "aa" occurs
     * once in "aaa".
     */
    private static int occurrences(String text, String needle) {
        int count = 0;
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Throws directly rather than using assert, so checks run without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
