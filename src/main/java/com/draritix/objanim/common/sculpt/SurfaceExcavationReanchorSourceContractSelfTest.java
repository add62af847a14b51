/*
 * Reads the excavation service, target resolver, collision cache and raycaster sources as text. It
 * asserts that they keep certain tokens, in a required order where order matters, and lack others.
 * The service must promote a lone baseline physical candidate, check permission, create the owner
 * and pass two prepared-state checks before the carve loop. No permission, owner or carve call may
 * fall between the last check and that loop. Other checks slice named records and methods out of
 * the text and require their tokens; any failure throws AssertionError, and paths are relative to
 * the project root.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceExcavationReanchorSourceContractSelfTest {
    private SurfaceExcavationReanchorSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of("src/main/java/com/draritix/objanim/common/sculpt");
        String service = Files.readString(root.resolve("SurfaceExcavationService.java"));
        String targets = Files.readString(root.resolve("SurfaceExcavationTargets.java"));
        String cache = Files.readString(root.resolve("SurfaceNetCollisionCache.java"));
        String raycaster = Files.readString(root.resolve("SurfaceNetRaycaster.java"));

        // Each later search starts at the previous match, so the chain fixes the sequence of
        // tokens inside the service text, and a missing token fails with its own text.
        int candidateStart = required(service, "List<BlockPos> candidates");
        int promotion = requiredAfter(service, "promoteSoleBaselinePhysicalCandidate(", candidateStart);
        int permissionEnd = requiredAfter(service,
            "baselinePhysicalCandidatesRemainValid(level, candidates, candidateHits)", promotion);
        int ownerWrite = requiredAfter(service, "getOrCreateOwner(", permissionEnd);
        int convertedFence = requiredAfter(service, ".afterOwnerConversion(", ownerWrite);
        int preparedFence = requiredAfter(service, "baselinePhysicalPreparedRemainValid(level, prepared)",
            convertedFence);
        // Searching from preparedFence + 1 finds a second occurrence of the same check, so the
        // service must contain it at least twice after owner conversion.
        int finalFence = requiredAfter(service, "baselinePhysicalPreparedRemainValid(level, prepared)",
            preparedFence + 1);
        int carveLoop = requiredAfter(service, "for (Prepared candidate : prepared)", finalFence);
        int densityWrite = requiredAfter(service, "owner.carve(", carveLoop);
        // Indices from the chain are already non-decreasing; the strict comparisons also reject
        // two tokens matched at the same index, and report any order failure with one message.
        require(promotion < permissionEnd && permissionEnd < ownerWrite && ownerWrite < convertedFence
                && convertedFence < preparedFence && preparedFence < finalFence
                && finalFence < carveLoop && carveLoop < densityWrite,
            "physical-side proof is not fenced after permission, owner callbacks, and before carve");
        // The window runs from the second prepared check up to the loop header, so a permission,
        // owner or carve call placed anywhere inside it fails.
        String beforeFirstWrite = service.substring(finalFence, carveLoop);
        require(!beforeFirstWrite.contains("mayExcavate(")
                && !beforeFirstWrite.contains("getOrCreateOwner(")
                && !beforeFirstWrite.contains("owner.carve("),
            "callback or mutation can intervene between final witness fence and first carve");

        // The slice ends where the next helper's declaration begins, so it relies on the two
        // helpers staying adjacent and in this order.
        String promotionHelper = slice(service,
            "private static boolean promoteSoleBaselinePhysicalCandidate(",
            "private static boolean baselinePhysicalPreparedRemainValid(");
        // Both index-0 insertions shown and the removal of the old baseline entry must be present,
        // and the service must still name the multiple-candidate outcome.
        require(promotionHelper.contains("candidates.remove(baselineCandidateIndex)")
                && promotionHelper.contains("candidates.add(0, physicalCandidate)")
                && promotionHelper.contains("candidateHits.add(0, physicalHit)")
                && promotionHelper.contains("permissionStates.add(0, permissionState)")
                && service.contains("MULTIPLE_BASELINE_PHYSICAL_CANDIDATES"),
            "exact physical candidate is not first or multiple authorities no longer fail closed");

        String fence = slice(service, "record BaselinePhysicalFence(", "record LocalCarveHit(");
        require(fence.contains("BlockState effectiveState")
                && fence.contains("BlockState liveState")
                && fence.contains("BlockEntity blockEntity")
                && fence.contains("SculptVolumeField volume")
                && fence.contains("TransactionalSnapshot volumeSnapshot")
                && fence.contains("level.getBlockEntity(pos) != blockEntity")
                && fence.contains("live.volumeOwner().getSculptVolume() != volume")
                && fence.contains("sameTransactionState(volume.transactionalSnapshot())")
                && fence.contains("baselineWitness.remainsPhysicalOwner(level)"),
            "physical fence lost state, BE, volume, transaction, or baseline identity");
        // These are absence checks: the fence slice must not test whether the volume is active, in
        // either spelling.
        require(!fence.contains("!volume.isActive()")
                && !fence.contains("!owner.volume.isActive()"),
            "physical fence again requires an active volume and blocks the first bite");

        String localHit = slice(service, "record LocalCarveHit(", "private record Prepared(");
        // The null test keeps hits without a baseline fence accepted, while fenced hits must pass
        // remainsValid at their position.
        require(localHit.contains("baselineFence == null || baselineFence.remainsValid(level, pos)"),
            "standard hits changed behavior or physical authority lost its live fence");

        String carveResolver = slice(service,
            "static LocalCarveHit resolveCandidateCarveHit(", "private static float clampUnit(");
        // Every one of these tokens must be absent, the first three from the resolver slice and
        // the last two from the whole service.
        require(!carveResolver.contains("for (float distance")
                && !carveResolver.contains("CELL_SIZE * 0.5f")
                && !carveResolver.contains("outsideUnitCube")
                && !service.contains("soleBaselineTransitionOwner")
                && !service.contains("ReanchoredFence"),
            "removed inward-reanchor authority reappeared");

        // Cache and target slices follow the same rule as the service slices: each ends at the
        // declaration that follows it in the file.
        String witness = slice(cache, "public static final class BaselineWitness",
            "public record TierSelection(");
        require(witness.contains("resolveBaselineAtSolidFineNode(")
                && witness.contains("live.physicalMask()")
                && witness.contains("mask != physicalMask")
                && witness.contains("physicalMaskContains("),
            "baseline witness no longer re-resolves the complete live physical support");

        String physicalResolver = slice(targets,
            "public static BlockPos physicalSolidSideOwner(",
            "public static BlockPos physicalSupportOwner(");
        // The exact-cell resolver must step with Math.nextAfter and test the physical mask, and it
        // must not use numberOfTrailingZeros.
        require(physicalResolver.contains("Math.nextAfter")
                && physicalResolver.contains("physicalMaskContains")
                && !physicalResolver.contains("numberOfTrailingZeros"),
            "solid-side resolver scans/falls back instead of selecting the exact hit cell");
        String supportResolver = slice(targets,
            "public static BlockPos physicalSupportOwner(",
            "public static BlockPos singularQuadPhysicalSolidSideOwner(");
        // Support resolution must reuse the solid-side resolver, prefer a cardinal owner that
        // passes the live test, and keep the positive dot-product test between centre and normal.
        require(supportResolver.contains("physicalSolidSideOwner(")
                && supportResolver.contains("if (cardinal != null && livePresence.test(cardinal))")
                && supportResolver.contains("centreX * normalX + centreY * normalY + centreZ * normalZ > 0.0"),
            "support resolver lost cardinal preference or its inward-half-space restriction");
        String liveBaseline = slice(cache, "private BlockPos selectLiveBaselineOwnerAt(",
            "BlockPos primaryOwner()");
        // The baseline owner must come from physicalSupportOwner, and the slice must not contain
        // the while (remaining != 0) loop.
        require(liveBaseline.contains("physicalSupportOwner(")
                && !liveBaseline.contains("while (remaining != 0)"),
            "baseline owner selection no longer goes through the shared support resolver");

        // Both the cache and the raycaster must clear uniqueBaselineOwner when no witness is
        // present, and the raycaster must pass the raw hit's witness on.
        require(cache.contains("uniqueBaselineOwner = uniqueBaselineOwner && baselineWitness != null")
                && cache.contains("boolean ignoredUniqueBaselineOwner")
                && raycaster.contains("uniqueBaselineOwner = uniqueBaselineOwner && baselineWitness != null")
                && raycaster.contains("boolean ignoredUniqueBaselineOwner")
                && raycaster.contains("raw.baselineWitness()"),
            "legacy/manual hit construction can synthesize authority or exact witness propagation vanished");
        require(raycaster.contains("surfaceCollisionProxyOccludesTarget(")
                && raycaster.contains("surface_proxy_behind"),
            "installed proxy-behind arbitration disappeared during the reanchor patch");
        System.out.println("SurfaceExcavationReanchorSourceContractSelfTest: OK");
    }

    private static int required(String source, String needle) {
        int index = source.indexOf(needle);
        require(index >= 0, "missing source contract token: " + needle);
        return index;
    }

    private static int requiredAfter(String source, String needle, int after) {
        int index = source.indexOf(needle, after);
        require(index >= 0, "missing ordered source contract token: " + needle);
        return index;
    }

    private static String slice(String source, String startNeedle, String endNeedle) {
        int start = required(source, startNeedle);
        // The end search begins after the start needle, so an end needle that occurs inside the
        // start text cannot match; the slice includes the start needle and excludes the end
        // needle.
        int end = requiredAfter(source, endNeedle, start + startNeedle.length());
        return source.substring(start, end);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
