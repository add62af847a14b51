/*
 * Runs as a standalone main that first calls
 * ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate with fixed inputs,
 * then reads two source files as plain text and checks that given call sites exist and appear in a
 * set order. Every check goes through require, which throws on the first failure, so main stops
 * there and the OK line prints only when all six tests pass. The source checks use indexOf with a
 * start offset, so each marker is searched after the one before it. The tier helper builds a ready
 * TierSelection around a RayHit with fixed geometry, so a case varies only its distance, owner and
 * contributors.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Checks the client occlusion arbitration policy and the order of the target
 * routing in the handler and raycaster sources.
 * The first case is a ramp proxy directly above its support face. The remaining
 * cases cover ordinary arbitration and exact precedence.
 */
public final class ContinuousSurfaceSculptRaycastPolicySelfTest {

    private ContinuousSurfaceSculptRaycastPolicySelfTest() {}

    /**
     * The file-reading tests use relative paths, so this must run with the project root as working
     * directory, or Files.readString throws.
     */
    public static void main(String[] args) throws Exception {
        testReproducedRampProxyUsesExactSupportProvenance();
        testOrdinaryColliderDistanceArbitration();
        testPhysicalSurfaceSourceNeverOccludesItsExactMesh();
        testInvalidEvidenceFailsClosed();
        testRoutingCoversSnowAndExactTargetsBeforeLegacyFallback();
        testVanillaOutlineFallbackIsFreshPhysicalAndCanonical();
        System.out.println("ContinuousSurfaceSculptRaycastPolicySelfTest: OK");
    }

    /**
     * The support is at (211,68,602) and the proxy is one block above it; the tier lists the
     * support as its only contributor but names the support's east neighbour as owner.
     */
    private static void testReproducedRampProxyUsesExactSupportProvenance() {
        BlockPos support = new BlockPos(211, 68, 602);
        BlockPos proxy = support.above();
        SurfaceNetCollisionCache.TierSelection tier = tier(
                1.9961140716283983, support.relative(Direction.EAST), List.of(support));

        // Expected false even though the collider at 1.9 is nearer than the candidate at about
        // 1.9961, because this proxy sits directly above a listed contributor.
        require(!ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, true, tier, proxy, 1.9, 1.9961140716283983),
                "the reproduced direct-support ramp proxy still hid its exact visible tier");
        // One block north, the proxy is above no contributor, so it must occlude even at 2.2,
        // behind the candidate; distance alone does not decide these cases.
        require(ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, true, tier, proxy.relative(Direction.NORTH), 2.2, 1.9961140716283983),
                "an unrelated ramp proxy lost fail-closed occlusion authority");
        // This tier has a null hit, and the result must be occlusion even though both distances
        // are 2.0.
        require(ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, true,
                        new SurfaceNetCollisionCache.TierSelection(true, 2.0, null),
                        proxy, 2.0, 2.0),
                "a tool-rejected tier authorized a transparent collision proxy");
    }

    /**
     * With the second flag false, the cases differ only by collider distance against a candidate
     * of about 1.9961.
     */
    private static void testOrdinaryColliderDistanceArbitration() {
        SurfaceNetCollisionCache.TierSelection tier = tier(
                1.9961140716283983, new BlockPos(211, 68, 602), List.of(new BlockPos(211, 68, 602)));

        // The collider is about 0.246 nearer than the candidate, so it must keep occluding.
        require(ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, false, tier, BlockPos.ZERO, 1.75, 1.9961140716283983),
                "a measurably nearer ordinary block did not remain authoritative");
        // The collider is farther by 1.9961640716283984 − 1.9961140716283983 = 0.00005, a hair
        // behind the candidate, and must not occlude.
        require(!ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, false, tier, BlockPos.ZERO,
                        1.9961640716283984, 1.9961140716283983),
                "a co-tier vanilla/SurfaceNet seam created a client dead click area");
        // A collider clearly behind the candidate (2.2 > 1.9961) must not occlude.
        require(!ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, false, tier, BlockPos.ZERO, 2.2, 1.9961140716283983),
                "an ordinary collider behind the exact visible front blocked sculpting");
    }

    private static void testPhysicalSurfaceSourceNeverOccludesItsExactMesh() {
        // The expected false holds with a null tier and NaN distances, so with both flags true the
        // outcome cannot hinge on those inputs.
        require(!ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        true, true, null, BlockPos.ZERO, Double.NaN, Double.NaN),
                "a coarse physical SurfaceNet source hid its own exact mesh");
    }

    private static void testInvalidEvidenceFailsClosed() {
        // In both cases one distance is non-finite and the expected result is occlusion, meaning
        // bad input blocks the candidate rather than letting it through.
        require(ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, false, null, BlockPos.ZERO, Double.NaN, 2.0),
                "a non-finite ordinary collider distance did not fail closed");
        require(ContinuousSurfaceSculptHandler.classifiedVanillaColliderOccludesCandidate(
                        false, false, null, BlockPos.ZERO, 2.0, Double.POSITIVE_INFINITY),
                "a non-finite candidate distance did not fail closed");
    }

    private static void testRoutingCoversSnowAndExactTargetsBeforeLegacyFallback() throws Exception {
        String source = Files.readString(Path.of(
                "src/main/java/com/draritix/objanim/client/sculpt/ContinuousSurfaceSculptHandler.java"));
        // Only this first marker is searched from offset zero. Each later one starts at the
        // previous index, except snowStart, whose position is compared explicitly in the require
        // below.
        int surfaceModeStart = source.indexOf("if (SmoothTerrainManager.isSurfaceNetsMode())");
        int freshSnowStart = source.indexOf("if (freshStructuralSnow)", surfaceModeStart);
        int vanillaSnowTarget = source.indexOf("targetFromVanillaHit(", freshSnowStart);
        int snowStart = source.indexOf("if (snowTarget != null)");
        // The marker includes a newline and twelve spaces, so it matches only at that indentation;
        // reformatting the handler changes the result.
        int preciseStart = source.indexOf("\n            if (preciseHit != null) {", snowStart);
        int fallbackGate = source.indexOf(
                "if (!SurfaceNetRaycaster.mayUseLegacyFallback(preciseTier))", preciseStart);
        int authoritativeHint = source.indexOf(
                "SurfaceNetRaycaster.mayRequestServerAuthoritativeCarrierHint(", fallbackGate);
        int authoritativeReturn = source.indexOf(
                "return targetFromVanillaHit(vanillaHit", authoritativeHint);
        int physicalFallback = source.indexOf(
                "SurfaceNetRaycaster.resolveClientVanillaPhysicalFallback(", authoritativeReturn);
        int canonicalReturn = source.indexOf(
                "return targetFromPreciseHit(physicalFallback", physicalFallback);
        int legacyRay = source.indexOf("SculptTarget surfaceTarget =", canonicalReturn);
        int terminalNull = source.indexOf("return null;", legacyRay);
        // The end marker likewise depends on eight-space indentation.
        int surfaceModeEnd = source.indexOf(
                "\n        if (vanillaHit != null && !freshStructuralSnow", terminalNull);

        // Only the first index is tested against -1. Because every later index must be strictly
        // greater than its predecessor, a missing marker returning -1 fails the chain.
        require(surfaceModeStart >= 0 && freshSnowStart > surfaceModeStart
                        && vanillaSnowTarget > freshSnowStart && snowStart > vanillaSnowTarget
                        && preciseStart > snowStart
                        && fallbackGate > preciseStart && authoritativeHint > fallbackGate
                        && authoritativeReturn > authoritativeHint
                        && physicalFallback > authoritativeReturn
                        && canonicalReturn > physicalFallback && legacyRay > canonicalReturn
                        && terminalNull > legacyRay && surfaceModeEnd > terminalNull,
                "client target routing order changed unexpectedly");
        // These spans cut the handler text between markers, so the contains checks below apply
        // only inside the named route.
        String snowRoute = source.substring(snowStart, preciseStart);
        String preciseRoute = source.substring(preciseStart, fallbackGate);
        String authoritativeRoute = source.substring(authoritativeHint, physicalFallback);
        String surfaceModeRoute = source.substring(surfaceModeStart, surfaceModeEnd);
        require(snowRoute.contains("vanillaHitOccludesCandidate(")
                        && preciseRoute.contains("vanillaHitOccludesCandidate("),
                "snow or exact SurfaceNet candidate bypassed client occlusion arbitration");
        require(preciseRoute.contains("targetFromPreciseHit("),
                "exact SurfaceNet hit returned before the shared arbitration gate");
        // Exactly two raw vanilla target calls may appear in the whole surface-mode span: the
        // fresh-snow one found before snowStart and the server-authoritative return.
        // countOccurrences counts non-overlapping matches.
        require(countOccurrences(surfaceModeRoute, "targetFromVanillaHit(") == 2
                        && vanillaSnowTarget < snowStart
                        && authoritativeRoute.contains("cachedPreciseTier.cacheReady()")
                        && authoritativeRoute.contains("server_authoritative_hint")
                        && authoritativeRoute.contains("return targetFromVanillaHit(vanillaHit"),
                "raw Vanilla OUTLINE escaped snow or the explicit cold server-authoritative route");
        // The physical fallback must come before the legacy ray, and the terminal null must fall
        // inside the surface-mode span.
        require(surfaceModeRoute.contains("if (physicalFallback != null)")
                        && surfaceModeRoute.contains("return targetFromPreciseHit(physicalFallback")
                        && physicalFallback < legacyRay && terminalNull < surfaceModeEnd,
                "client physical fallback is not canonical, cheap-first, or safely terminal");
    }

    private static void testVanillaOutlineFallbackIsFreshPhysicalAndCanonical() throws Exception {
        String source = Files.readString(Path.of(
                "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetRaycaster.java"));
        // Each span ends at the text of the next doc comment, so renaming those comments breaks
        // the extraction even when the code is unchanged.
        int start = source.indexOf("public static Hit resolveClientVanillaPhysicalFallback(");
        int end = source.indexOf("/** Machine form:", start);
        require(start >= 0 && end > start, "client physical fallback implementation is missing");
        String fallback = source.substring(start, end);
        int freshStart = source.indexOf("private static boolean isFreshVanillaPhysicalSource(");
        int freshEnd = source.indexOf("/** Pure fail-closed policy seam", freshStart);
        require(freshStart >= 0 && freshEnd > freshStart,
                "shared fresh physical-source predicate is missing");
        String fresh = source.substring(freshStart, freshEnd);

        // These are presence checks only; the order of the fallback steps is checked separately
        // below.
        require(fallback.contains("SurfaceExcavationTargets.resolve(level, hintPos)")
                        && fallback.contains("isFreshVanillaPhysicalSource(")
                        && fresh.contains("resolved.volumeOwner() == null")
                        && fresh.contains("resolved.blockEntity() == null")
                        && fresh.contains("!resolved.liveState().hasBlockEntity()")
                        && fresh.contains("level.getBlockEntity(hintPos) == null")
                        && fresh.contains("!(resolved.liveState().getBlock() instanceof SculptedBlock)")
                        && fresh.contains("!(resolved.liveState().getBlock() instanceof ShovelSculptedBlock)")
                        && fresh.contains("resolved.liveState().equals(resolved.effectiveState())")
                        && fresh.contains("!resolved.snowOverlay()")
                        && fresh.contains("!SurfaceExcavationTargets.isStructuralSnowMaterial(level, hintPos)")
                        && fallback.contains("SurfaceNetDensityField.isPhysicalSurfaceSource(")
                        && fallback.contains("SurfaceExcavationTargets.canTarget(resolved, tool)"),
                "client fallback is no longer restricted to a fresh targetable physical baseline");
        // Each step is searched after the one before it: first COLLIDER clip, same-owner test, hit
        // point, earlier-density check, policy call, face, then the returned Hit.
        int collider = fallback.indexOf("ClipContext.Block.COLLIDER");
        int sameOwner = fallback.indexOf("hintPos.equals(vanilla.getBlockPos())", collider);
        int canonicalPoint = fallback.indexOf("vanilla.getLocation()", sameOwner);
        int earlierDensity = fallback.indexOf("hasEarlierCollisionDensity(", canonicalPoint);
        int policy = fallback.indexOf("vanillaPhysicalSourceFallbackAllowed(", earlierDensity);
        int canonicalFace = fallback.indexOf("vanilla.getDirection()", policy);
        int canonicalHit = fallback.indexOf("return new Hit(", canonicalFace);
        require(collider >= 0 && sameOwner > collider && canonicalPoint > sameOwner
                        && earlierDensity > canonicalPoint && policy > earlierDensity
                        && canonicalFace > policy && canonicalHit > canonicalFace,
                "OUTLINE fallback lost first-COLLIDER ownership, ordering, or canonical geometry");
        // A negative check: the fallback text must not read location or direction from the outline
        // hit at all.
        require(!fallback.contains("outlineHit.getLocation()")
                        && !fallback.contains("outlineHit.getDirection()"),
                "untrusted Vanilla OUTLINE geometry became client mutation geometry");
    }

    /**
     * The same distance goes into both the RayHit and the TierSelection. The hit face is UP, the
     * selection flag is true, and the position and normal vectors are the same for every case.
     */
    private static SurfaceNetCollisionCache.TierSelection tier(
            double distance, BlockPos owner, List<BlockPos> contributors) {
        SurfaceNetCollisionCache.RayHit hit = new SurfaceNetCollisionCache.RayHit(
                new Vec3(2.115181059999343E2, 6.93035848832033E1, 6.023597571659159E2),
                new Vec3(-4.353514611721039E-1, 6.911094188690186E-1, 5.769201517105103E-1),
                Direction.UP, distance, owner, contributors, false);
        return new SurfaceNetCollisionCache.TierSelection(true, distance, hit);
    }

    private static int countOccurrences(String text, String needle) {
        int count = 0;
        for (int offset = 0; (offset = text.indexOf(needle, offset)) >= 0; offset += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * The explicit throw means the checks run whether or not JVM assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
