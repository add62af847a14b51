/*
 * Checks, as a standalone program, that the server raycaster's source text still holds a set of
 * required code fragments in a required order, by reading SurfaceNetRaycaster.java as a string
 * instead of running it. requireIndex and requireIndexAfter find tokens, and each ordered search
 * starts at the previous token's index. slice cuts a method's text from its signature to a
 * following declaration, so later checks match only inside that method. Every failed check throws
 * AssertionError with a message naming the broken ordering or gate, and OK is printed only when
 * all of them pass.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceNetServerOcclusionSourceContractSelfTest {
    private SurfaceNetServerOcclusionSourceContractSelfTest() {
    }

    /**
     * Runs every check in sequence and stops at the first failure. Because checks only match text,
     * renaming a variable, reordering statements or reformatting a matched line in
     * SurfaceNetRaycaster.java breaks this test even when behavior is unchanged.
     */
    public static void main(String[] args) throws IOException {
        // The path is relative, so it resolves against the working directory and the program must
        // be started from the project root. A missing file surfaces as an IOException from main.
        String source = Files.readString(Path.of("src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetRaycaster.java"));
        // This comment marks where generic server resolution begins. It anchors both the ordered
        // chain below and the end of the shovel-branch region sliced later.
        int genericArbitration = requireIndex(source, "// Compare the independently rebuilt server SurfaceNet front");
        int exactTier = requireIndexAfter(source,
                "SurfaceNetCollisionCache.TierSelection nearestTier =", genericArbitration);
        int vanillaClip = requireIndexAfter(source,
                "NonSurfaceColliderHit vanillaOccluder = findNonSurfaceCollider(", exactTier);
        int exactSelection = requireIndexAfter(source, "Hit exact = selectToolHit(nearestTier);", vanillaClip);
        int rejectedFront = requireIndexAfter(source, "if (nearestTier.surfaceHit())", exactSelection);
        int hintFallback = requireIndexAfter(source, "Hit fallback = validateServerHint(", rejectedFront);
        // In the generic path, the exact server tier must be rebuilt before the Vanilla collider
        // lookup. That lookup must come before tool selection, which must come before the
        // surface-hit rejection branch, and the hint fallback must come after all of them.
        require(exactTier < vanillaClip
                        && vanillaClip < exactSelection
                        && exactSelection < rejectedFront
                        && rejectedFront < hintFallback,
                "server tier, collider arbitration, exact selection, front rejection, and hint fallback are no longer fail-closed in that order");
        // Fails if a call to hasNonSurfaceColliderOccluder( appears anywhere in the file, not only
        // in the resolver.
        require(!source.contains("hasNonSurfaceColliderOccluder("),
                "the old reach-wide boolean occluder gate returned");

        // The structural snow region runs from the first shovel tool check to the generic
        // arbitration comment. That comment must therefore come after the shovel branch, or
        // requireIndexAfter fails.
        int structuralStart = requireIndex(source,
                "if (tool == SurfaceExcavationTargets.ToolFamily.SHOVEL");
        int structuralEnd = requireIndexAfter(source,
                "// Compare the independently rebuilt server SurfaceNet front", structuralStart);
        String structuralResolver = source.substring(structuralStart, structuralEnd);
        // Offsets in this block are positions in the region substring, not in the whole file, so
        // they are only compared with each other.
        int snowValidation = requireIndex(structuralResolver, "Hit snowHit = validateServerHint(");
        int snowTier = requireIndexAfter(structuralResolver,
                "SurfaceNetCollisionCache.TierSelection nearestTier =", snowValidation);
        int snowSelection = requireIndexAfter(structuralResolver,
                "Hit result = terrainPrecedes ? selectToolHit(nearestTier) : snowHit;", snowTier);
        int snowCollider = requireIndexAfter(structuralResolver,
                "NonSurfaceColliderHit vanillaOccluder = findNonSurfaceCollider(", snowSelection);
        int snowPolicy = requireIndexAfter(structuralResolver, "colliderOccludesStructuralSelection(", snowCollider);
        require(snowValidation < snowTier
                        && snowTier < snowSelection
                        && snowSelection < snowCollider
                        && snowCollider < snowPolicy,
                "structural snow no longer validates geometry, rebuilds the exact tier, selects the front, and only then arbitrates Vanilla collision");
        // These three are presence checks inside the region with no ordering between them.
        require(structuralResolver.contains("if (result == null)")
                        && structuralResolver.contains("\"front_tool_rejected\"")
                        && structuralResolver.contains("surfaceCollisionProxy()"),
                "structural snow lost tool-rejected-front or proxy fail-closed handling");

        // The end needle is the next validator's signature, so the slice holds just
        // validateRoundedStructuralSnowHint's text, as long as the two methods stay adjacent in
        // that order.
        String roundedSnowValidator = slice(source,
                "private static Hit validateRoundedStructuralSnowHint(",
                "private static Hit validateFreshStructuralSnowVanillaHint(");
        require(!roundedSnowValidator.contains("level.clip(")
                        && !roundedSnowValidator.contains("isOccludedByOtherBlock("),
                "rounded snow again performs an unclassified Vanilla proxy clip before exact-tier provenance is available");

        // The position-aware arguments (level, pos, state) are part of the matched text. Changing
        // the parameter names in findNonSurfaceCollider fails these checks.
        String clipMethod = slice(source,
                "private static NonSurfaceColliderHit findNonSurfaceCollider(",
                "private static BlockHitResult matchingVanillaTargetHit(");
        require(clipMethod.contains("SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state)")
                        && clipMethod.contains("SurfaceNetTerrainCollision.isSurfaceCollisionBlock(level, pos, state)")
                        && clipMethod.contains("isOrdinaryVanillaOccluder(")
                        && clipMethod.contains("surfaceCollisionProxy"),
                "vanilla clip no longer distinguishes density sources, transparent ramp proxies, and ordinary colliders position-aware");

        String hintValidator = slice(source,
                "private static Hit validateServerHint(",
                "private static Hit validateRoundedStructuralSnowHint(");
        // Inside validateServerHint, the earlier-density probe and its rejection branch must both
        // come before the local crossing check, and that check must come before the Vanilla source
        // fallback call.
        int earlierDensity = requireIndex(hintValidator,
                "hasEarlierCollisionDensity(level, origin, rayDirection, projected)");
        int earlierReject = requireIndexAfter(hintValidator, "if (earlierCollisionDensity)", earlierDensity);
        int localCrossing = requireIndexAfter(hintValidator,
                "if (!hasCollisionDensityCrossing(level, hintHitPosition, normal))", earlierReject);
        int vanillaFallback = requireIndexAfter(hintValidator,
                "validateVanillaPhysicalSourceHint(", localCrossing);
        require(earlierDensity < earlierReject
                        && earlierReject < localCrossing
                        && localCrossing < vanillaFallback,
                "Vanilla-only source fallback no longer rejects earlier density before its exact server-collider validation");
        String vanillaSourceValidator = slice(source,
                "private static Hit validateVanillaPhysicalSourceHint(",
                "/**\n     * Shared client/server gate for the narrow first-bite collider fallback.");
        String freshSourceValidator = slice(source,
                "private static boolean isFreshVanillaPhysicalSource(",
                "/** Pure fail-closed policy seam for the Vanilla-only physical-source fallback.");
        // The checks are split across two slices. The validator must classify the source, resolve
        // the target and call the freshness check. isFreshVanillaPhysicalSource must take exactly
        // those three parameters and test every listed owner, block-entity, block-type, state and
        // snow condition.
        require(vanillaSourceValidator.contains("SurfaceNetDensityField.isPhysicalSurfaceSource(")
                        && vanillaSourceValidator.contains("SurfaceExcavationTargets.resolve(level, hintPos)")
                        && vanillaSourceValidator.contains("isFreshVanillaPhysicalSource(")
                        && freshSourceValidator.contains(
                        "Level level, BlockPos hintPos, SurfaceExcavationTargets.Resolved resolved")
                        && freshSourceValidator.contains("resolved.volumeOwner() == null")
                        && freshSourceValidator.contains("resolved.blockEntity() == null")
                        && freshSourceValidator.contains("!resolved.liveState().hasBlockEntity()")
                        && freshSourceValidator.contains("level.getBlockEntity(hintPos) == null")
                        && freshSourceValidator.contains(
                        "!(resolved.liveState().getBlock() instanceof SculptedBlock)")
                        && freshSourceValidator.contains(
                        "!(resolved.liveState().getBlock() instanceof ShovelSculptedBlock)")
                        && freshSourceValidator.contains("resolved.liveState().equals(resolved.effectiveState())")
                        && freshSourceValidator.contains("!resolved.snowOverlay()")
                        && freshSourceValidator.contains(
                        "!SurfaceExcavationTargets.isStructuralSnowMaterial(level, hintPos)")
                        && vanillaSourceValidator.contains(
                        "SurfaceExcavationTargets.canTarget(resolved, tool)")
                        && vanillaSourceValidator.contains("matchingVanillaTargetHit(")
                        && vanillaSourceValidator.contains("vanillaPhysicalSourceFallbackAllowed(")
                        && vanillaSourceValidator.contains("vanilla.getLocation()")
                        && vanillaSourceValidator.contains("vanilla.getDirection()"),
                "Vanilla-only source fallback is not bound to a fresh targetable baseline owner, the"
                        + " position-aware physical source, and the server's canonical first collider");
        // The fallback must take the point from the server's own hit, project it onto the ray to
        // get a distance, and re-run the earlier-density check up to that distance. Only after
        // that may it construct the Hit.
        int canonicalPoint = requireIndex(vanillaSourceValidator,
                "Vec3 exactPosition = vanilla.getLocation();");
        int canonicalDistance = requireIndexAfter(vanillaSourceValidator,
                "double exactDistance = exactPosition.subtract(origin).dot(rayDirection);", canonicalPoint);
        int canonicalEarlierDensity = requireIndexAfter(vanillaSourceValidator,
                "hasEarlierCollisionDensity(level, origin, rayDirection, exactDistance)", canonicalDistance);
        int canonicalHit = requireIndexAfter(vanillaSourceValidator, "return new Hit(",
                canonicalEarlierDensity);
        require(canonicalPoint < canonicalDistance
                        && canonicalDistance < canonicalEarlierDensity
                        && canonicalEarlierDensity < canonicalHit,
                "Vanilla-only source fallback does not re-check earlier density to the server-canonical"
                        + " collider distance before authorizing mutation");

        // This slice and the structural policy slice end at the same record declaration. They can
        // therefore overlap, and each includes everything declared between its start and that
        // record.
        String proxyGate = slice(source,
                "static boolean surfaceCollisionProxyMatchesTier(",
                "private record NonSurfaceColliderHit(");
        require(proxyGate.contains("tier.matchingHit() == null")
                        && proxyGate.contains("BlockPos support = proxyPos.below()")
                        && proxyGate.contains("support.equals(exact.ownerPos())")
                        && proxyGate.contains("for (BlockPos contributor : exact.contributors())"),
                "transparent ramp bypass is no longer bound to a tool-compatible exact support owner/contributor");

        String ordinaryGate = slice(source,
                "static boolean nonSurfaceColliderOccludesTier(",
                "static boolean isOrdinaryVanillaOccluder(");
        // Besides the null, non-surface and non-finite guards, the gate must compare
        // colliderDistance < targetDistance strictly and call sameRayTier. The text must match
        // exactly, including spacing.
        require(ordinaryGate.contains("tier == null || !tier.surfaceHit()")
                        && ordinaryGate.contains("!Double.isFinite(tier.frontDistance())")
                        && ordinaryGate.contains("nonSurfaceColliderOccludesTarget(")
                        && ordinaryGate.contains("colliderDistance < targetDistance")
                        && ordinaryGate.contains("SurfaceNetCollisionCache.sameRayTier("),
                "ordinary vanilla collider ordering lost its missing/non-finite fail-closed gates or exact"
                        + " distance comparison");

        String structuralPolicy = slice(source,
                "static boolean colliderOccludesStructuralSelection(",
                "private record NonSurfaceColliderHit(");
        require(structuralPolicy.contains("selectedSnowOwner.equals(colliderPos)")
                        && structuralPolicy.contains("surfaceCollisionProxyOccludesTarget(")
                        && structuralPolicy.contains("nonSurfaceColliderOccludesTarget("),
                "structural snow collision policy lost own-sheet, ordered proxy provenance, or ordinary"
                        + " distance arbitration");
        String proxyOrdering = slice(source,
                "static boolean surfaceCollisionProxyOccludesTarget(",
                "/** Pure provenance split kept explicit");
        // The proxy gate must reject a null position or a non-finite distance and must treat a
        // proxy that is measurably behind the target as not occluding. In all other cases it must
        // defer to surfaceCollisionProxyMatchesTier.
        require(proxyOrdering.contains("proxyPos == null")
                        && proxyOrdering.contains("!Double.isFinite(proxyDistance)")
                        && proxyOrdering.contains("!Double.isFinite(targetDistance)")
                        && proxyOrdering.contains("proxyDistance > targetDistance")
                        && proxyOrdering.contains("SurfaceNetCollisionCache.sameRayTier(")
                        && proxyOrdering.contains("if (measurablyBehind) return false;")
                        && proxyOrdering.contains("surfaceCollisionProxyMatchesTier("),
                "proxy arbitration lost invalid-evidence failure, measurably-behind ordering, or exact support"
                        + " provenance at nearer/co-tier distances");

        // Reuses the earlier offsets, so this region runs from the generic comment up to, but not
        // including, the hint fallback statement.
        String genericResolver = source.substring(genericArbitration, hintFallback);
        require(genericResolver.contains("surfaceCollisionProxyOccludesTarget(")
                        && genericResolver.contains("nonSurfaceColliderOccludesTier(")
                        && genericResolver.contains("return null;"),
                "generic server resolver no longer routes ordered proxy and ordinary occlusion through their narrow"
                        + " authoritative gates");
        System.out.println("SurfaceNetServerOcclusionSourceContractSelfTest: OK");
    }

    /**
     * Returns the first occurrence. Later duplicates of the same needle are never seen by this
     * lookup.
     */
    private static int requireIndex(String source, String needle) {
        int index = source.indexOf(needle);
        require(index >= 0, "missing source contract token: " + needle);
        return index;
    }

    /**
     * Searches from after inclusive, so the result is never less than after. With after = 40 and
     * the needle at 12 and 90, it returns 90.
     */
    private static int requireIndexAfter(String source, String needle, int after) {
        int index = source.indexOf(needle, after);
        require(index >= 0, "missing ordered source contract token: " + needle);
        return index;
    }

    /**
     * The end is looked up only past the end of the start needle, so the end marker cannot match
     * inside the start marker. The result includes the start needle and excludes the end needle.
     * For example, with start at 100, a 20-character start needle and the end first found at 500,
     * the slice is source[100, 500).
     */
    private static String slice(String source, String startNeedle, String endNeedle) {
        int start = requireIndex(source, startNeedle);
        int end = requireIndexAfter(source, endNeedle, start + startNeedle.length());
        return source.substring(start, end);
    }

    /**
     * Throws AssertionError directly, so checks fire whether or not the JVM runs with assertions
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
