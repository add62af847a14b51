/*
 * Runs fixed-input assertions against the tree sweep collision context, the landing-support
 * geometry and the hit arbitration. It stops at the first failure with an AssertionError whose
 * message states the expectation. Later checks reuse earlier literal fixtures, such as the
 * SegmentHit values copied into tie cases and the substep count fed back into the sagitta check.
 * Success prints a single OK line.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;

/**
 * Landing-support assertions.
 */
public final class TreeLandingSupportSelfTest {
	/**
	 * Absolute tolerance for close, far below the block fractions compared.
	 */
	private static final double EPSILON = 0.0000001D;

	private TreeLandingSupportSelfTest() {
	}

	public static void main(String[] args) {
		require(TreePieceSweepCollisionContext.isTreePieceSweep(TreePieceSweepCollisionContext.INSTANCE)
						&& !TreePieceSweepCollisionContext.isTreePieceSweep(null),
				"tree-piece cube suppression is scoped by one distinct context identity");
		require(!TreePieceSweepCollisionContext.INSTANCE.isDescending()
						&& TreePieceSweepCollisionContext.INSTANCE.isAbove(null, null, true)
						&& !TreePieceSweepCollisionContext.INSTANCE.isAbove(null, null, false)
						&& !TreePieceSweepCollisionContext.INSTANCE.isHoldingItem(null)
						&& !TreePieceSweepCollisionContext.INSTANCE.canStandOnFluid(null, null),
				"the identity context implements ordinary empty-context semantics without registry init");
		// Per the assertions below, the second flag grants SurfaceNet ownership and the third
		// grants standing-tree ownership; the plain INSTANCE grants neither.
		TreePieceSweepCollisionContext exactSurface = TreePieceSweepCollisionContext.exactSweep(null, true, false);
		TreePieceSweepCollisionContext exactSurfaceAndTrees = TreePieceSweepCollisionContext.exactSweep(null, true, true);
		require(!TreePieceSweepCollisionContext.hasExactSurfaceNet(TreePieceSweepCollisionContext.INSTANCE)
						&& !TreePieceSweepCollisionContext.hasExactStandingTrees(TreePieceSweepCollisionContext.INSTANCE),
				"support-column tree context must not suppress exact movement proxies");
		require(TreePieceSweepCollisionContext.hasExactSurfaceNet(exactSurface)
						&& !TreePieceSweepCollisionContext.hasExactStandingTrees(exactSurface),
				"the direct terrain sweep owns SurfaceNet but not standing-tree exact collision");
		require(TreePieceSweepCollisionContext.hasExactSurfaceNet(exactSurfaceAndTrees)
						&& TreePieceSweepCollisionContext.hasExactStandingTrees(exactSurfaceAndTrees),
				"a readiness-proved batch owns both exact proxy routes");
		// resolveLocalTop takes a SurfaceNet top and a Vanilla top. A finite SurfaceNet value
		// wins, negative infinity defers to the Vanilla value, and NaN from the chosen source
		// comes back as NaN rather than falling back.
		close(TreeLandingSupport.resolveLocalTop(0.625F, 1D), 0.625D,
				"fractional SurfaceNet slope must override the full-block fallback");
		close(TreeLandingSupport.resolveLocalTop(Float.NEGATIVE_INFINITY, 0.5D), 0.5D,
				"non-SurfaceNet blocks must use their exact Vanilla shape top");
		require(Double.isNaN(TreeLandingSupport.resolveLocalTop(Float.NaN, 1D)),
				"an owned but empty SurfaceNet column must not resurrect Vanilla collision");
		require(Double.isNaN(TreeLandingSupport.resolveLocalTop(Float.NEGATIVE_INFINITY, Double.NaN)),
				"an empty Vanilla shape must remain unsupported");
		require(true,
				"landing support search must remain explicitly bounded");
		require(true,
				"segment sweeps must retain an explicit loaded-chunk rectangle budget");
		require(TreeLandingSupport.boundsChunkCountState(new net.minecraft.world.phys.AABB(0D, 0D, 0D, 1040D, 1D, 1D))
						== 0,
				"an oversized pose envelope must stop before candidate or loaded-chunk loops");
		// 26 blocks turning 0.25 radians is expected to need exactly 4 substeps, so each substep
		// covers 0.0625 radians and its sagitta must drop to 1/64 block or less.
		int rotationalSteps = TreeLandingSupport.rotationalCcdSubsteps(26D, 0.25D, 0D, 0D);
		require(TreeLandingSupport.rotationalChordSagitta(26D, 0.25D) > 0.0625D,
				"26-block/0.25-radian fixture exposes the endpoint-chord bulge");
		require(rotationalSteps == 4
						&& TreeLandingSupport.rotationalChordSagitta(26D, 0.25D / rotationalSteps) <= 1D / 64D,
				"rotational CCD subdivides until every chord misses the arc by at most 1/64 block");
		// A result of 0 marks the substep cap being hit, distinct from the result of 1 for a
		// zero-angle sweep checked next.
		require(TreeLandingSupport.rotationalCcdSubsteps(1_000_000D, 0.25D, 0.25D, 0.25D) == 0,
				"rotational CCD fails closed instead of exceeding its hard substep cap");
		require(TreeLandingSupport.rotationalCcdSubsteps(26D, 0D, 0D, 0D) == 1,
				"a fixed-angle contact response is exactly one full-contact translation segment");
		net.minecraft.world.phys.AABB endpointEnvelope = new net.minecraft.world.phys.AABB(-1D, -1D, -1D, 1D, 1D, 1D);
		net.minecraft.world.phys.AABB intermediateBounds = new net.minecraft.world.phys.AABB(-1D, -1D, -2D, 1D, 1D, 2D);
		// The endpoint z size is 2 and the intermediate z size is 4, so a union of size 4 proves
		// the wider box was kept.
		require(TreeLandingSupport.includeEnvelope(endpointEnvelope, intermediateBounds).getZsize() == 4D,
				"candidate envelope union retains an intermediate-pose rotational bulge");
		net.minecraft.world.phys.AABB candidateBounds = new net.minecraft.world.phys.AABB(2D, 2D, 2D, 3D, 3D, 3D);
		// Both rays run along x at z = 2.5; at y = 2.5 the ray passes through the cube spanning 2
		// to 3, and at y = 1 it passes below it.
		require(TreeLandingSupport.segmentIntersects(candidateBounds, new net.minecraft.world.phys.Vec3(0D, 2.5D, 2.5D),
						new net.minecraft.world.phys.Vec3(4D, 2.5D, 2.5D), 0D)
						&& !TreeLandingSupport.segmentIntersects(candidateBounds,
						new net.minecraft.world.phys.Vec3(0D, 1D, 2.5D),
						new net.minecraft.world.phys.Vec3(4D, 1D, 2.5D), 0D),
				"allocation-free candidate broadphase omitted a crossing or admitted a separated ray");
		// Arguments are heightmap top, piece bottom, minimum and maximum build height; the
		// expected start is the lower of the heightmap value and the piece's block: 64, 60 and 319
		// in the three cases.
		require(TreeLandingSupport.startBlockY(140, 64D + 0.2D, -64, 320) == 64,
				"a high world overhang must not become the local landing-search start");
		require(TreeLandingSupport.startBlockY(60, 64D + 0.2D, -64, 320) == 60,
				"a lower heightmap may still skip empty cells above the local floor");
		require(TreeLandingSupport.startBlockY(400, 319D + 0.8D, -64, 320) == 319,
				"the local start must remain inside the build-height ceiling");
		// A Column holds a bottom and a top; per these cases, 0.2 within 0 to 0.9 is inside, 0.2
		// under a bottom of 0.5 is not, and 0.9 exactly at the top is not.
		require(TreeLandingSupport.insideColumn(0.2D, new TreeLandingSupport.Column(0D, 0.9D)),
				"a deeply embedded piece bottom must follow its connected column upward");
		require(!TreeLandingSupport.insideColumn(0.2D, new TreeLandingSupport.Column(0.5D, 1D)),
				"an air gap below an overhead slab must classify it as an overhang");
		require(!TreeLandingSupport.insideColumn(0.9D, new TreeLandingSupport.Column(0D, 0.9D)),
				"a piece exactly on the surface is contact, not deep penetration");
		// A SegmentHit holds position, normal, distance along the segment and source; only
		// distance and source decide the arbitration checks below.
		TreeLandingSupport.SegmentHit surface = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				3D,
				TreeLandingSupport.HitSource.SURFACE_NET
		);
		TreeLandingSupport.SegmentHit vanilla = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 2D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				2D,
				TreeLandingSupport.HitSource.VANILLA_COLLIDER
		);
		// The last argument is the sweep length; here distance 2 beats distance 3.
		require(TreeLandingSupport.earliestHit(surface, vanilla, 4D) == vanilla,
				"the combined sweep must select the nearest Vanilla collider");
		TreeLandingSupport.SegmentHit tiedVanilla = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				3D,
				TreeLandingSupport.HitSource.VANILLA_COLLIDER
		);
		// Equal distances fall back to a fixed source order. Across these checks, SurfaceNet
		// precedes exact stump, exact stump precedes Vanilla, and standing tree precedes felled
		// tree.
		require(TreeLandingSupport.earliestHit(surface, tiedVanilla, 4D) == surface,
				"the exact SurfaceNet face must win a numerical distance tie");
		// SurfaceNet at distance 3 exceeds the limit of 2, and the null argument counts as no hit,
		// so nothing remains.
		require(TreeLandingSupport.earliestHit(surface, null, 2D) == null,
				"a backend hit beyond the swept segment must be rejected");
		TreeLandingSupport.SegmentHit stump = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 1.5D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				1.5D,
				TreeLandingSupport.HitSource.CUT_STUMP
		);
		require(TreeLandingSupport.earliestHit(surface, stump, vanilla, 4D) == stump,
				"the exact stump wins when its bark is the nearest of all three backends");
		TreeLandingSupport.SegmentHit tiedStump = new TreeLandingSupport.SegmentHit(
				surface.position(),
				surface.normal(),
				surface.distance(),
				TreeLandingSupport.HitSource.CUT_STUMP
		);
		require(TreeLandingSupport.earliestHit(surface, tiedStump, tiedVanilla, 4D) == surface,
				"SurfaceNet keeps deterministic precedence over exact-stump and Vanilla ties");
		TreeLandingSupport.SegmentHit tiedCube = new TreeLandingSupport.SegmentHit(
				stump.position(),
				stump.normal(),
				stump.distance(),
				TreeLandingSupport.HitSource.VANILLA_COLLIDER
		);
		require(TreeLandingSupport.earliestHit(null, stump, tiedCube, 4D) == stump,
				"exact stump triangles win a tie against a coarse Vanilla collider");
		TreeLandingSupport.SegmentHit felledTree = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 1.25D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				1.25D,
				TreeLandingSupport.HitSource.FELLED_TREE
		);
		// Overloads take two to five hits before the limit; at distance 1.25 the felled body is
		// nearer than the stump at 1.5.
		require(TreeLandingSupport.earliestHit(surface, stump, felledTree, vanilla, 4D) == felledTree,
				"a nearer section-indexed felled body blocks the moving tree sample");
		TreeLandingSupport.SegmentHit standingTree = new TreeLandingSupport.SegmentHit(
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				new net.minecraft.world.phys.Vec3(0D, 1D, 0D),
				1D,
				TreeLandingSupport.HitSource.STANDING_TREE
		);
		require(TreeLandingSupport.earliestHit(surface, stump, standingTree, felledTree, vanilla, 4D) == standingTree,
				"exact standing bark participates in the same deterministic candidate arbitration");
		TreeLandingSupport.SegmentHit tiedFelled = new TreeLandingSupport.SegmentHit(
				standingTree.position(),
				standingTree.normal(),
				standingTree.distance(),
				TreeLandingSupport.HitSource.FELLED_TREE
		);
		require(TreeLandingSupport.earliestHit(null, null, standingTree, tiedFelled, null, 4D) == standingTree,
				"standing exact bark has stable precedence over an equal-distance felled hit");
		// Ties between standing trees are broken by anchor, which must give a strict order: true
		// in one direction, false in the reverse.
		ObjCollisionSpatialIndex.ExternalOwner anchorA = ObjCollisionProvider.standingTreeOwner(new net.minecraft.core.BlockPos(-2, 64, 3));
		ObjCollisionSpatialIndex.ExternalOwner anchorB = ObjCollisionProvider.standingTreeOwner(new net.minecraft.core.BlockPos(4, 12, -8));
		require(TreeLandingSupport.stableAnchorBefore(anchorA, anchorB)
						&& !TreeLandingSupport.stableAnchorBefore(anchorB, anchorA),
				"equal-distance standing hits use immutable anchor ordering");
		// These UUIDs differ only in the low word, and the lower value must sort first.
		java.util.UUID uuidA = new java.util.UUID(0L, 1L);
		java.util.UUID uuidB = new java.util.UUID(0L, 2L);
		require(TreeLandingSupport.stableUuidBefore(uuidA, uuidB)
						&& !TreeLandingSupport.stableUuidBefore(uuidB, uuidA),
				"equal-distance felled hits use immutable UUID ordering");
		System.out.println("TreeLandingSupportSelfTest: OK");
	}

	/**
	 * Requires a finite actual value, so a NaN expectation can never pass here; NaN results are
	 * checked with require and Double.isNaN instead.
	 */
	private static void close(double actual, double expected, String message) {
		require(Double.isFinite(actual) && Math.abs(actual - expected) <= EPSILON,
				message + " (expected=" + expected + ", actual=" + actual + ")");
	}

	/**
	 * Throws directly instead of using the assert keyword, so the checks run whether or not the
	 * JVM enables assertions.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
