/*
 * Checks, with a plain main method and no game runtime, the decision helpers in
 * SurfaceNetRaycaster and SurfaceNetCollisionCache that decide whether a ray may target a
 * SurfaceNet surface. These cover reach caps, hint projection, ray/triangle intersection,
 * nearest-tier tolerance, owner selection and occlusion arbitration. Minecraft types serve here
 * only as value holders (BlockPos, Vec3, Direction, HitResult.Type). main runs each check in a
 * fixed order, and every check reports through require, so the first broken contract throws an
 * AssertionError and ends the run. Three checks read the two sibling source files as text from the
 * working directory and match exact code fragments, so they hold only when run from the project
 * root and fail if those fragments are reworded or reformatted.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * No-Minecraft-runtime contracts for cold SurfaceNet carrier authority at
 * real projected half-block crossings and ray/density rejection cases.
 */
public final class SurfaceNetRaycasterSelfTest {
    /**
     * Tolerance for the float UV round trip and for comparing returned ray distances against an
     * exact expected 1.0; the tier checks below use their own larger offsets such as 0.0001 and
     * 0.00005.
     */
    private static final double EPSILON = 1.0e-6;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private SurfaceNetRaycasterSelfTest() {
    }

    /**
     * Runs every contract in sequence and prints the OK line only when none threw; a failure stops
     * the sequence and hides the later checks. The arguments are ignored.
     */
    public static void main(String[] args) {
        testManualSculptReachCap();
        testColdCarrierHintPolicy();
        testFaceUvInverse();
        testSlantedHalfBlockSurfaceHit();
        testExactPointRejectsLossyCubeReconstruction();
        testOffRayAndBackFaceRejected();
        testNearestTierBoundaryIsNotTransitive();
        testWatertightDoubleSidedRayIntersection();
        testExactMeshTierSurvivesWithoutScalarRecrossing();
        testExactTieSelectsCompatibleOwner();
        testExactHitUsesLiveFilteredContributors();
        testUncertainDisplayOwnerHasNoAuthority();
        testMacroSolidEndpointProvenance();
        testMachineAreaContractFailsClosed();
        testEarlyOwnerReachGateAtLargeCoordinates();
        testFreshSnowArbitratesAgainstPhysicalFrontTier();
        testFrontTierSuppressesLegacyFallback();
        testVanillaPhysicalSourceFallbackFailsClosed();
        testOcclusionClassification();
        testSurfaceCollisionProxyIsNotOrdinaryOccluder();
        testSurfaceCollisionProxyRequiresExactSupportProvenance();
        testSurfaceCollisionProxyOrdersDistanceBeforeProvenance();
        testVanillaColliderArbitratesAgainstExactSurfaceFront();
        testStructuralSnowUsesProvenanceAndSelectedDistance();
        testPhysicalTierSourceBoundary();
        System.out.println("SurfaceNetRaycasterSelfTest: OK");
    }

    /**
     * manualSculptReach clamps a requested reach into the range 0 to 2: 4.5 becomes 2.0, 1.75
     * passes unchanged, and zero, NaN or infinity become 0.0, so bad input grants no reach. Exact
     * == comparison works because each expected result is a literal or the input itself.
     */
    private static void testManualSculptReachCap() {
        require(SurfaceNetRaycaster.manualSculptReach(4.5) == 2.0,
                "manual sculpt reach is not capped at two blocks");
        require(SurfaceNetRaycaster.manualSculptReach(1.75) == 1.75,
                "a legitimate shorter reach was expanded");
        require(SurfaceNetRaycaster.manualSculptReach(0.0) == 0.0
                        && SurfaceNetRaycaster.manualSculptReach(Double.NaN) == 0.0
                        && SurfaceNetRaycaster.manualSculptReach(Double.POSITIVE_INFINITY) == 0.0,
                "invalid manual sculpt reach did not fail closed");
    }

    /**
     * The one accepted case is false followed by four trues; setting the first flag, or clearing
     * any one of the other four, must deny server ray work.
     */
    private static void testColdCarrierHintPolicy() {
        require(SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(false, true, true, true, true),
                "a loaded reachable active carrier could not request an exact server tier");
        require(!SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(true, true, true, true, true),
                "a cache-ready client bypassed its exact physical verdict");
        require(!SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(false, false, true, true, true)
                        && !SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(false, true, false, true, true)
                        && !SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(false, true, true, false, true)
                        && !SurfaceNetRaycaster.serverAuthoritativeCarrierHintPolicy(false, true, true, true, false),
                "an unloaded, malformed, inactive or remote outline started server ray work");
    }

    /**
     * Round-trips one UV pair through reconstructFacePoint and computeFaceUv on all six faces of a
     * block with a negative coordinate, so each face's axis mapping and sign handling must invert
     * within EPSILON.
     */
    private static void testFaceUvInverse() {
        BlockPos pos = new BlockPos(12, -7, 31);
        float u = 0.23f;
        float v = 0.81f;
        for (Direction face : Direction.values()) {
            Vec3 point = SurfaceNetRaycaster.reconstructFacePoint(pos, face, u, v);
            float[] decoded = SurfaceNetRaycaster.computeFaceUv(pos, face, point);
            require(Math.abs(decoded[0] - u) <= EPSILON && Math.abs(decoded[1] - v) <= EPSILON,
                    "face UV inverse failed for " + face);
        }
    }

    /**
     * The ray's true crossing lies half a block below the nominal top-face point, and the origin
     * is that crossing moved 4 blocks back along the unit direction, so the crossing sits at
     * distance 4.0, inside the 4.5 reach. The non-exact projection must still accept the nominal
     * point, so its tolerance has to absorb a 0.5 vertical gap on a slanted ray.
     */
    private static void testSlantedHalfBlockSurfaceHit() {
        BlockPos pos = new BlockPos(4, 20, -3);
        Direction face = Direction.UP;
        Vec3 nominalFace = SurfaceNetRaycaster.reconstructFacePoint(pos, face, 0.72f, 0.28f);
        Vec3 actualCrossing = nominalFace.add(0.0, -0.5, 0.0);
        Vec3 direction = new Vec3(0.69, -0.19, 0.70).normalize();
        Vec3 origin = actualCrossing.subtract(direction.scale(4.0));
        double projection = SurfaceNetRaycaster.validatedHintProjection(
                origin, direction, pos, nominalFace, Vec3.atLowerCornerOf(face.getNormal()), 4.5);
        require(Double.isFinite(projection),
                "legitimate slanted half-block SurfaceNet hit was rejected");
    }

    private static void testOffRayAndBackFaceRejected() {
        BlockPos pos = BlockPos.ZERO;
        Vec3 point = SurfaceNetRaycaster.reconstructFacePoint(pos, Direction.NORTH, 0.5f, 0.5f);
        // The ray stays at x = 3 and y = 0.5 while moving along +z, so it passes to the side of
        // block zero's north face point; a non-finite result is the rejection signal.
        double offRay = SurfaceNetRaycaster.validatedHintProjection(
                new Vec3(3.0, 0.5, -4.0), new Vec3(0.0, 0.0, 1.0),
                pos, point, Vec3.atLowerCornerOf(Direction.NORTH.getNormal()), 6.0);
        require(!Double.isFinite(offRay), "off-ray hint was accepted");

        // The south face normal (0, 0, 1) points the same way as the +z ray, so the ray would meet
        // that face from behind and must be refused.
        double backFace = SurfaceNetRaycaster.validatedHintProjection(
                new Vec3(0.5, 0.5, -3.0), new Vec3(0.0, 0.0, 1.0),
                pos, SurfaceNetRaycaster.reconstructFacePoint(pos, Direction.SOUTH, 0.5f, 0.5f),
                Vec3.atLowerCornerOf(Direction.SOUTH.getNormal()), 6.0);
        require(!Double.isFinite(backFace), "back-facing hint was accepted");
    }

    /**
     * Uses the same geometry as the slanted test, but the exact validator must accept only the
     * real crossing. The nominal face point 0.5 above it is refused. A point 1.3 above the
     * crossing, which is 0.8 above the nominal point, is refused even with reach raised to 6.0, so
     * that rejection comes from the owner envelope rather than from reach.
     */
    private static void testExactPointRejectsLossyCubeReconstruction() {
        BlockPos pos = new BlockPos(4, 20, -3);
        Vec3 nominalFace = SurfaceNetRaycaster.reconstructFacePoint(pos, Direction.UP, 0.72f, 0.28f);
        Vec3 actualCrossing = nominalFace.add(0.0, -0.5, 0.0);
        Vec3 direction = new Vec3(0.69, -0.19, 0.70).normalize();
        Vec3 origin = actualCrossing.subtract(direction.scale(4.0));
        Vec3 normal = Vec3.atLowerCornerOf(Direction.UP.getNormal());

        require(Double.isFinite(SurfaceNetRaycaster.validatedExactHintProjection(
                origin, direction, pos, actualCrossing, normal, 4.5)),
                "exact slanted SurfaceNet crossing was rejected");
        require(!Double.isFinite(SurfaceNetRaycaster.validatedExactHintProjection(
                origin, direction, pos, nominalFace, normal, 4.5)),
                "lossy owner-cube reconstruction was accepted as the real 3-D crossing");
        require(!Double.isFinite(SurfaceNetRaycaster.validatedExactHintProjection(
                origin, direction, pos, actualCrossing.add(0.0, 1.3, 0.0), normal, 6.0)),
                "point outside the provenance owner's envelope was accepted");
    }

    /**
     * sameRayTier admits a distance into the nearest tier when it exceeds the best by at most
     * about 1.0e-4: 4.0001 is in and 4.000101 is out. The 4.00018 case shows the width is measured
     * from the one best distance and does not grow by chaining members; NaN is excluded.
     */
    private static void testNearestTierBoundaryIsNotTransitive() {
        double best = 4.0;
        require(SurfaceNetCollisionCache.sameRayTier(best + 0.0001, best),
                "co-located seam triangle fell outside the nearest tier");
        require(!SurfaceNetCollisionCache.sameRayTier(best + 0.000101, best),
                "farther physical surface entered the nearest tier");
        require(!SurfaceNetCollisionCache.sameRayTier(best + 0.00018, best),
                "nearest-tier comparison became transitively wider than its fail-closed epsilon");
        require(!SurfaceNetCollisionCache.sameRayTier(Double.NaN, best),
                "non-finite triangle distance entered the nearest tier");
    }

    /**
     * Ray/triangle cases, each with a 2.0 distance limit; a hit returns the distance along the ray
     * and a miss returns a negative value.
     */
    private static void testWatertightDoubleSidedRayIntersection() {
        // lower and upper split the unit square in the z = 0 plane along its diagonal from (0,0,0)
        // to (1,1,0). The downward ray from (0.5, 0.5, 1) lands exactly on that shared edge at
        // distance 1.0, and both triangles must report it so no gap opens at the seam.
        double[] lower = {
                0, 0, 0, 1, 0, 0, 1, 1, 0
        };
        double[] upper = {
                0, 0, 0, 1, 1, 0, 0, 1, 0
        };
        Vec3 seamOrigin = new Vec3(0.5, 0.5, 1.0);
        Vec3 down = new Vec3(0.0, 0.0, -1.0);
        require(Math.abs(SurfaceNetCollisionCache.intersectTriangleRayForTest(lower, seamOrigin, down, 2.0) - 1.0) <= EPSILON
                        && Math.abs(SurfaceNetCollisionCache.intersectTriangleRayForTest(upper, seamOrigin, down, 2.0) - 1.0) <= EPSILON,
                "shared diagonal disappeared from one watertight triangle");

        // The same triangle as lower with its vertex order reversed, which flips its geometric
        // normal; the hit must survive, so the intersection is double-sided.
        double[] reversed = {
                1, 1, 0, 1, 0, 0, 0, 0, 0
        };
        require(Math.abs(SurfaceNetCollisionCache.intersectTriangleRayForTest(reversed, seamOrigin, down, 2.0) - 1.0) <= EPSILON,
                "opposite winding reintroduced one-sided ray authority");
        // A ray from below the plane moving up must also hit at distance 1.0.
        require(Math.abs(SurfaceNetCollisionCache.intersectTriangleRayForTest(
                lower, new Vec3(0.5, 0.5, -1.0), new Vec3(0.0, 0.0, 1.0), 2.0) - 1.0) <= EPSILON,
                "ray from the geometric back side was culled");

        // The triangle lies in the x = 0 plane and is hit by a ray along -x from (1, 0.25, 0.25);
        // the point y 0.25, z 0.25 is inside because 0.25 + 0.25 <= 1.
        double[] xDominant = {
                0, 0, 0, 0, 1, 0, 0, 0, 1
        };
        require(Math.abs(SurfaceNetCollisionCache.intersectTriangleRayForTest(
                xDominant, new Vec3(1.0, 0.25, 0.25), new Vec3(-1.0, 0.0, 0.0), 2.0) - 1.0) <= EPSILON,
                "dominant X-axis ray missed a valid triangle");
        // The origin lies in the triangle's own plane and moves along +x, a tangent with no single
        // crossing point, which must be reported as a miss.
        require(SurfaceNetCollisionCache.intersectTriangleRayForTest(
                lower, new Vec3(0.25, 0.25, 0.0), new Vec3(1.0, 0.0, 0.0), 2.0) < 0.0,
                "true coplanar tangent was accepted as a destructive hit");
    }

    /**
     * trustExactMeshTier must return the very same selection object, checked with ==, both when it
     * carries a matching hit and when matchingHit is null. In the null case surfaceHit stays true,
     * so the front still blocks tools instead of being dropped.
     */
    private static void testExactMeshTierSurvivesWithoutScalarRecrossing() {
        BlockPos owner = new BlockPos(7, 8, 9);
        SurfaceNetCollisionCache.RayHit hit = new SurfaceNetCollisionCache.RayHit(
                new Vec3(7.5, 8.5, 9.75), new Vec3(0.0, 0.0, 1.0),
                Direction.SOUTH, 2.25, owner);
        SurfaceNetCollisionCache.TierSelection accepted =
                new SurfaceNetCollisionCache.TierSelection(true, 2.25, hit);
        require(SurfaceNetRaycaster.trustExactMeshTier(accepted) == accepted
                        && SurfaceNetRaycaster.trustExactMeshTier(accepted).matchingHit() == hit,
                "a generation/provenance-valid exact polygon lost repeated-bite authority");

        SurfaceNetCollisionCache.TierSelection rejected =
                new SurfaceNetCollisionCache.TierSelection(true, 2.0, null);
        require(SurfaceNetRaycaster.trustExactMeshTier(rejected) == rejected
                        && SurfaceNetRaycaster.trustExactMeshTier(rejected).matchingHit() == null,
                "an uncertain physical front stopped failing closed");
    }

    /**
     * Selects an owner from an anchor cell and a contributor mask with bit 0 (value 1) and bit 9
     * (1 << 9) set. The expected owners show bit 0 maps to the anchor (4,5,6) and bit 9 to
     * (5,5,6), one step east. The filter decides which candidate is returned, and when no set bit
     * names an accepted cell the result is null.
     */
    private static void testExactTieSelectsCompatibleOwner() {
        long anchor = BlockPos.asLong(4, 5, 6);
        int anchorBit = 1;
        int eastBit = 1 << 9;
        BlockPos selected = SurfaceNetCollisionCache.selectAcceptedProvenanceOwner(
                anchor, anchorBit | eastBit, (x, y, z) -> x == 5 && y == 5 && z == 6);
        require(new BlockPos(5, 5, 6).equals(selected),
                "tool-compatible exact co-minimum was not selected");
        require(SurfaceNetCollisionCache.selectAcceptedProvenanceOwner(
                anchor, anchorBit | eastBit, (x, y, z) -> x > 5) == null,
                "non-contributor passed exact provenance selection");
        BlockPos areaFiltered = SurfaceNetCollisionCache.selectAcceptedProvenanceOwner(
                anchor, anchorBit | eastBit, (x, y, z) -> x == 4);
        require(new BlockPos(4, 5, 6).equals(areaFiltered),
                "inclusive-area filtering could not select the in-area exact tie");
    }

    /**
     * Reads SurfaceNetCollisionCache.java and slices it from the materializeRevalidatedOwners
     * signature to the following matchesMachineContact declaration. The fragments it requires show
     * owners re-resolved live, filtered, and copied into an unmodifiable list, and unique
     * ownership requiring active provenance with exactly one mask bit. Renaming or reformatting
     * any fragment fails the check even when behaviour is unchanged.
     */
    private static void testExactHitUsesLiveFilteredContributors() {
        try {
            String source = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
            int helperStart = source.indexOf("List<BlockPos> materializeRevalidatedOwners(");
            // The end search starts at helperStart, so the slice stops at the first matching
            // declaration after the start. An absent start marker gives -1, which the next require
            // reports.
            int helperEnd = source.indexOf("private boolean matchesMachineContact(", helperStart);
            require(helperStart >= 0 && helperEnd > helperStart,
                    "live contributor materializer is missing");
            String helper = source.substring(helperStart, helperEnd);
            require(source.contains("matchingPosition = matchingTriangle == null ? null")
                            && source.contains("materializeRevalidatedOwners(")
                            && helper.contains("selectLiveBaselineOwnerAt(")
                            && helper.contains("List.of(physicalOwner)")
                            && helper.contains("filter.accepts(owner)")
                            && helper.contains("List.copyOf(accepted)")
                            && source.contains("provenanceKind == PROVENANCE_ACTIVE")
                            && source.contains("Integer.bitCount(provenanceMask) == 1"),
                    "exact hit exposes stale/unfiltered contributors or false unique ownership");
        } catch (IOException error) {
            // An unreadable file, for example when run from another working directory, becomes an
            // AssertionError so it fails like any other contract.
            throw new AssertionError("could not inspect live contributor source", error);
        }
    }

    /**
     * provenanceMayUseDisplayOwner allows a display owner only in the tested (false, 0) case; a
     * true first flag or a provenance value of 1 must deny it.
     */
    private static void testUncertainDisplayOwnerHasNoAuthority() {
        require(!SurfaceNetCollisionCache.provenanceMayUseDisplayOwner(true, 0),
                "incomplete/material-tied baseline display owner became mutation authority");
        require(SurfaceNetCollisionCache.provenanceMayUseDisplayOwner(false, 0),
                "complete provenance-free compatibility owner lost targeting authority");
        require(!SurfaceNetCollisionCache.provenanceMayUseDisplayOwner(false, 1),
                "primitive provenance unexpectedly fell back to a display owner");
        // A selection with surfaceHit true and no matching hit stands for a front that exists but
        // gives tools nothing, and both accessors must return those values as given.
        SurfaceNetCollisionCache.TierSelection uncertainFront =
                new SurfaceNetCollisionCache.TierSelection(true, 2.0, null);
        require(uncertainFront.surfaceHit() && uncertainFront.matchingHit() == null,
                "uncertain physical/renderable front did not remain fail-closed for tools");
    }

    /**
     * macroSolidEndpointLatticeCoordinate returns the base coordinate when the flag is true and
     * base + 1 otherwise: 71 gives 71 or 72, and -2 gives -1, with no sign-dependent rounding at
     * negatives.
     */
    private static void testMacroSolidEndpointProvenance() {
        require(SurfaceNetCollisionCache.macroSolidEndpointLatticeCoordinate(71, true) == 71,
                "solid macro corner zero did not remain the provenance endpoint");
        require(SurfaceNetCollisionCache.macroSolidEndpointLatticeCoordinate(71, false) == 72,
                "solid macro corner one was not selected as the provenance endpoint");
        require(SurfaceNetCollisionCache.macroSolidEndpointLatticeCoordinate(-2, false) == -1,
                "negative macro endpoint selection was not coordinate-safe");

        try {
            String source = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
            // Collapsing whitespace to single spaces lets the argument-list fragments below match
            // even when a call spans several lines; the helper slice still uses the raw text.
            String compact = source.replaceAll("\\s+", " ");
            int helperStart = source.indexOf("private static void addMacroQuadWithEndpointProvenance(");
            int helperEnd = source.indexOf("private static void addQuad(", helperStart);
            require(helperStart >= 0 && helperEnd > helperStart,
                    "macro endpoint provenance helper is missing");
            String helper = source.substring(helperStart, helperEnd);
            // The helper must resolve provenance from the solid fine node at the source cell's
            // unpacked coordinates and tag results as baseline or uncertain. It must not call
            // dominantMaterialOwner.
            require(helper.contains("SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(")
                            && helper.contains("Triangle.PROVENANCE_BASELINE")
                            && helper.contains("Triangle.PROVENANCE_UNCERTAIN")
                            && helper.contains("BlockPos.getX(sourceCell)")
                            && helper.contains("BlockPos.getY(sourceCell)")
                            && helper.contains("BlockPos.getZ(sourceCell)")
                            && !helper.contains("dominantMaterialOwner("),
                    "macro authority is not derived from the loaded solid lattice endpoint");
            // Per-axis call shapes: the X and Z calls pass solid twice, while the Y call passes
            // solid and its negation. The helper signature keeps the display owner separate from
            // the long source cell.
            require(compact.contains("face, Direction.Axis.X, solid, solid,")
                            && compact.contains("face, Direction.Axis.Y, solid, !solid,")
                            && compact.contains("face, Direction.Axis.Z, solid, solid,")
                            && compact.contains("boolean sculptedNearby, BlockPos displayOwner, long sourceCell)"),
                    "a macro edge axis lost endpoint, winding, display, or source-cell separation");
        } catch (IOException error) {
            throw new AssertionError("could not inspect macro endpoint provenance source", error);
        }
    }

    /**
     * validInclusiveArea accepts either no area (both corners null) or an ordered min/max pair,
     * here (-4,-8,-12) to (4,8,12); a single corner or a swapped pair must be refused.
     */
    private static void testMachineAreaContractFailsClosed() {
        BlockPos min = new BlockPos(-4, -8, -12);
        BlockPos max = new BlockPos(4, 8, 12);
        require(SurfaceNetRaycaster.validInclusiveArea(null, null),
                "optional machine area was rejected");
        require(SurfaceNetRaycaster.validInclusiveArea(min, max),
                "ordered inclusive machine area was rejected");
        require(!SurfaceNetRaycaster.validInclusiveArea(min, null)
                        && !SurfaceNetRaycaster.validInclusiveArea(null, max),
                "half-specified machine area was accepted");
        require(!SurfaceNetRaycaster.validInclusiveArea(max, min),
                "inverted machine area was accepted");
    }

    /**
     * A coarse reach gate that runs before any world read, tested at coordinates of magnitude
     * 30,000,000. An origin 1.8 blocks west of the owner's x corner passes with reach 1.0, so the
     * gate is looser than the exact cube distance, while an origin 10 blocks west fails. A
     * Double.MAX_VALUE x coordinate must fail instead of overflowing into acceptance.
     */
    private static void testEarlyOwnerReachGateAtLargeCoordinates() {
        BlockPos owner = new BlockPos(30_000_000, 64, -30_000_000);
        require(SurfaceNetRaycaster.ownerEnvelopeWithinReach(
                new Vec3(29_999_998.2, 64.5, -29_999_999.5), owner, 1.0),
                "near large-coordinate owner failed the coarse pre-read reach gate");
        require(!SurfaceNetRaycaster.ownerEnvelopeWithinReach(
                new Vec3(29_999_990.0, 64.5, -29_999_999.5), owner, 1.0),
                "remote large-coordinate owner passed the coarse pre-read reach gate");
        require(!SurfaceNetRaycaster.ownerEnvelopeWithinReach(
                new Vec3(Double.MAX_VALUE, 64.5, 0.0), owner, 6.0),
                "overflow-scale origin passed the coarse pre-read reach gate");
    }

    /**
     * surfaceTierPrecedes compares a front at 2.0 with a collider distance. At 3.0 the collider
     * lies behind, so the surface precedes it. At 2.00005 the two are within tier tolerance and
     * count as one tier, so the surface does not precede. At 1.5 the collider is in front.
     */
    private static void testFreshSnowArbitratesAgainstPhysicalFrontTier() {
        SurfaceNetCollisionCache.TierSelection front =
                new SurfaceNetCollisionCache.TierSelection(true, 2.0, null);
        require(SurfaceNetRaycaster.surfaceTierPrecedes(front, 3.0),
                "nearer SurfaceNet front did not precede the Snow collider");
        require(!SurfaceNetRaycaster.surfaceTierPrecedes(front, 2.00005),
                "co-located Snow/SurfaceNet seam was split into two tiers");
        require(!SurfaceNetRaycaster.surfaceTierPrecedes(front, 1.5),
                "SurfaceNet behind Snow incorrectly won arbitration");
    }

    /**
     * A front with surfaceHit true forbids the legacy scan even though its matching hit is null; a
     * selection with no surface hit and infinite distance may fall back.
     */
    private static void testFrontTierSuppressesLegacyFallback() {
        require(!SurfaceNetRaycaster.mayUseLegacyFallback(
                        new SurfaceNetCollisionCache.TierSelection(true, 2.0, null)),
                "tool-rejected physical front tier allowed rear legacy scanning");
        require(SurfaceNetRaycaster.mayUseLegacyFallback(
                        new SurfaceNetCollisionCache.TierSelection(false, Double.POSITIVE_INFINITY, null)),
                "missing physical front tier disabled the publication-window fallback");
    }

    /**
     * vanillaPhysicalSourceFallbackAllowed takes six flags. The accepted case is five trues
     * followed by false; clearing any single one of the first five, or setting the last, must
     * refuse the fallback.
     */
    private static void testVanillaPhysicalSourceFallbackFailsClosed() {
        require(SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, true, true, true, true, false),
                "the server's exact first collider could not authorize a fresh physical source");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        false, true, true, true, true, false),
                "an existing physical SurfaceNet tier allowed the Vanilla fallback");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, false, true, true, true, false),
                "a non-targetable material authorized the Vanilla fallback");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, true, true, true, false, false),
                "a non-matching/foreign Vanilla collider authorized the fallback");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, true, false, true, true, false),
                "an ordinary non-SurfaceNet collider authorized the fallback");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, true, true, false, true, false),
                "an active/stale carrier authorized the baseline-only fallback");
        require(!SurfaceNetRaycaster.vanillaPhysicalSourceFallbackAllowed(
                        true, true, true, true, true, true),
                "an exact-looking rear target bypassed earlier collision density");
    }

    /**
     * isOccludedByOtherBlock counts only a BLOCK hit at a position other than the target. A MISS
     * does not occlude even at a different position, and a hit on the target itself does not
     * either.
     */
    private static void testOcclusionClassification() {
        BlockPos target = new BlockPos(2, 3, 4);
        require(!SurfaceNetRaycaster.isOccludedByOtherBlock(
                        HitResult.Type.MISS, BlockPos.ZERO, target),
                "MISS was treated as an occluder");
        require(!SurfaceNetRaycaster.isOccludedByOtherBlock(
                        HitResult.Type.BLOCK, target, target),
                "the target block occluded itself");
        require(SurfaceNetRaycaster.isOccludedByOtherBlock(
                        HitResult.Type.BLOCK, target.relative(Direction.NORTH), target),
                "a nearer foreign block did not reject the hint");
    }

    /**
     * nonSurfaceColliderOccludesTier compares a vanilla collider with an exact front at about
     * 1.99611. At 1.75 the collider is nearer and occludes, and at 2.2 it is behind and does not.
     * 1.99616 is only 0.00005 past the front, inside the tier, so that seam does not occlude. With
     * no surface tier, a null selection or a NaN distance, the collider does occlude.
     */
    private static void testVanillaColliderArbitratesAgainstExactSurfaceFront() {
        SurfaceNetCollisionCache.TierSelection exactFront =
                new SurfaceNetCollisionCache.TierSelection(true, 1.9961140716283983, null);
        require(SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(exactFront, 1.75),
                "a measurably nearer vanilla collider did not remain authoritative");
        require(!SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(exactFront, 2.2),
                "a vanilla collider behind the exact SurfaceNet front blocked sculpting");
        require(!SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(exactFront, 1.9961640716283984),
                "a co-minimum vanilla/SurfaceNet seam blocked the exact visible front");
        require(SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(
                        new SurfaceNetCollisionCache.TierSelection(false, Double.POSITIVE_INFINITY, null), 2.0),
                "a vanilla collider lost authority when the server had no SurfaceNet tier");
        require(SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(null, 2.0)
                        && SurfaceNetRaycaster.nonSurfaceColliderOccludesTier(exactFront, Double.NaN),
                "missing or non-finite server arbitration did not fail closed");
    }

    /**
     * isOrdinaryVanillaOccluder is true only when both flags are false; all four combinations are
     * checked.
     */
    private static void testSurfaceCollisionProxyIsNotOrdinaryOccluder() {
        require(!SurfaceNetRaycaster.isOrdinaryVanillaOccluder(true, false),
                "a physical SurfaceNet source was classified as an ordinary collider");
        require(!SurfaceNetRaycaster.isOrdinaryVanillaOccluder(false, true),
                "an air/snow SurfaceNet ramp proxy was classified as an ordinary collider");
        require(!SurfaceNetRaycaster.isOrdinaryVanillaOccluder(true, true),
                "a doubly SurfaceNet-managed collider was classified as ordinary");
        require(SurfaceNetRaycaster.isOrdinaryVanillaOccluder(false, false),
                "a true ordinary vanilla collider lost occlusion authority");
    }

    private static void testSurfaceCollisionProxyRequiresExactSupportProvenance() {
        BlockPos support = new BlockPos(211, 68, 602);
        BlockPos proxy = support.above();
        // The hit's owner is support's east neighbour, while its contributor list holds support
        // itself.
        SurfaceNetCollisionCache.RayHit exact = new SurfaceNetCollisionCache.RayHit(
                new Vec3(211.5181059999343, 69.3035848832033, 602.3597571659159),
                new Vec3(-0.4353514611721039, 0.6911094188690186, 0.5769201517105103),
                Direction.UP,
                1.9961140716283983,
                support.relative(Direction.EAST),
                List.of(support),
                false);
        SurfaceNetCollisionCache.TierSelection tier =
                new SurfaceNetCollisionCache.TierSelection(true, exact.distance(), exact);

        // The proxy directly above support must match although it is not above the owner cell, so
        // matching follows the contributor list. The proxy's north neighbour must not match.
        require(SurfaceNetRaycaster.surfaceCollisionProxyMatchesTier(tier, proxy),
                "the reproduced direct-support air/snow ramp proxy did not match its exact tier");
        require(!SurfaceNetRaycaster.surfaceCollisionProxyMatchesTier(tier, proxy.relative(Direction.NORTH)),
                "an unrelated SurfaceNet collision proxy bypassed vanilla occlusion");
        // Without a matching hit, no proxy can be authorized.
        require(!SurfaceNetRaycaster.surfaceCollisionProxyMatchesTier(
                        new SurfaceNetCollisionCache.TierSelection(true, exact.distance(), null), proxy),
                "a tool-rejected physical tier authorized a collision proxy");
    }

    /**
     * surfaceCollisionProxyOccludesTarget checks distance before provenance. A foreign proxy at
     * 2.002 behind the 1.7508 front does not occlude, while one at 1.5, or inside the tier at
     * front + 0.00005, does. The proxy above the contributor does not occlude at either distance,
     * and NaN distances or a null tier do occlude.
     */
    private static void testSurfaceCollisionProxyOrdersDistanceBeforeProvenance() {
        BlockPos support = new BlockPos(218, 68, 607);
        BlockPos matchingProxy = support.above();
        // This proxy is one block south of support at the same height, not above it, so it is
        // foreign to the contributor list.
        BlockPos foreignProxy = new BlockPos(218, 68, 608);
        double frontDistance = 1.7507774821570687;
        SurfaceNetCollisionCache.RayHit exact = new SurfaceNetCollisionCache.RayHit(
                new Vec3(218.1479009593501, 68.61654091019153, 608.4462524274769),
                new Vec3(-0.4661318361759186, 0.6897631883621216, 0.5540287494659424),
                Direction.UP,
                frontDistance,
                support,
                List.of(support),
                false);
        SurfaceNetCollisionCache.TierSelection tier =
                new SurfaceNetCollisionCache.TierSelection(true, frontDistance, exact);

        require(!SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, foreignProxy, 2.001989937558066, frontDistance),
                "the reproduced foreign proxy behind the exact front blocked sculpting");
        require(SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, foreignProxy, 1.5, frontDistance),
                "a foreign proxy before the exact front lost fail-closed authority");
        require(SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, foreignProxy, frontDistance + 0.00005, frontDistance),
                "a foreign proxy on the exact ray tier lost fail-closed authority");
        require(!SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, matchingProxy, 1.5, frontDistance)
                        && !SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, matchingProxy, frontDistance + 0.00005, frontDistance),
                "a direct-support proxy no longer matched before/on its exact tier");
        require(SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, foreignProxy, Double.NaN, frontDistance)
                        && SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        tier, foreignProxy, 1.5, Double.NaN)
                        && SurfaceNetRaycaster.surfaceCollisionProxyOccludesTarget(
                        null, foreignProxy, 1.5, frontDistance),
                "non-finite or missing proxy authority did not fail closed before the target");
    }

    /**
     * colliderOccludesStructuralSelection is tested with the selection at 2.0. A collider at the
     * selected owner, or a matching proxy, does not occlude. A foreign proxy occludes before or on
     * the tier (1.8, 2.00005) but not behind it (2.2). An ordinary collider occludes only when
     * measurably nearer (1.75), so proxies and ordinary colliders treat the co-tier case
     * oppositely; NaN occludes.
     */
    private static void testStructuralSnowUsesProvenanceAndSelectedDistance() {
        BlockPos support = new BlockPos(211, 68, 602);
        BlockPos proxy = support.above();
        // The snow owner sits one block above the hit's owner cell, which is support's east
        // neighbour.
        BlockPos snowOwner = support.relative(Direction.EAST).above();
        SurfaceNetCollisionCache.RayHit exact = new SurfaceNetCollisionCache.RayHit(
                new Vec3(211.5, 69.3, 602.4),
                new Vec3(-0.4, 0.7, 0.5).normalize(),
                Direction.UP,
                2.0,
                support.relative(Direction.EAST),
                List.of(support),
                false);
        SurfaceNetCollisionCache.TierSelection tier =
                new SurfaceNetCollisionCache.TierSelection(true, 2.0, exact);

        require(!SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, snowOwner, false, 1.9, 2.0),
                "the selected structural snow owner occluded its own validated sheet");
        require(!SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, proxy, true, 1.9, 2.0),
                "a direct-support SurfaceNet proxy blocked structural snow");
        require(!SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, proxy.relative(Direction.NORTH), true, 2.2, 2.0),
                "a foreign SurfaceNet proxy behind structural snow blocked the validated sheet");
        require(SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, proxy.relative(Direction.NORTH), true, 1.8, 2.0)
                        && SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, proxy.relative(Direction.NORTH), true, 2.00005, 2.0),
                "a foreign SurfaceNet proxy before/on structural snow lost fail-closed authority");
        require(SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, BlockPos.ZERO, false, 1.75, 2.0),
                "a nearer ordinary collider did not block structural snow");
        require(!SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, BlockPos.ZERO, false, 2.00005, 2.0),
                "a co-tier ordinary collider recreated the snow dead-ray area");
        require(!SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, BlockPos.ZERO, false, 2.2, 2.0),
                "an ordinary collider behind structural snow blocked the selected sheet");
        require(SurfaceNetRaycaster.colliderOccludesStructuralSelection(
                        tier, snowOwner, BlockPos.ZERO, false, Double.NaN, 2.0),
                "non-finite structural-snow occlusion evidence did not fail closed");
    }

    /**
     * Reads SurfaceNetRaycaster.java and requires raycastPhysicalTier to keep its public
     * signature, the all-owners filter that accepts every cell, and the trustExactMeshTier call.
     * It also requires that no retainProvenDensityCrossing appears anywhere, and no
     * TOOL_OWNER_FILTER between raycastPhysicalTier( and resolveServerHit(. That slice depends on
     * raycastPhysicalTier appearing before resolveServerHit in the file.
     */
    private static void testPhysicalTierSourceBoundary() {
        try {
            String source = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetRaycaster.java"));
            require(source.contains("public static SurfaceNetCollisionCache.TierSelection raycastPhysicalTier(")
                            && source.contains("ALL_SURFACE_OWNERS")
                            && source.contains("(x, y, z) -> true")
                            && source.contains("trustExactMeshTier(")
                            && !source.contains("retainProvenDensityCrossing(")
                            && !source.substring(source.indexOf("raycastPhysicalTier("),
                            source.indexOf("public static Hit resolveServerHit(")).contains("TOOL_OWNER_FILTER"),
                    "physical fallback tier became tool-filtered or thread-local");
        } catch (IOException error) {
            throw new AssertionError("could not inspect physical-tier source", error);
        }
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so the checks run
     * whether or not the JVM enables assertions.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
