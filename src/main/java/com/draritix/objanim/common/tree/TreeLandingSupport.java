/*
 * Answers three kinds of questions for falling rigid tree pieces: where the support under a point
 * lies, which collider a straight segment reaches first, and how finely a rotation must be
 * subdivided. Ground sampling walks one block column from a capped start height, using a
 * Surface-Net batch opened by begin and closed by end, and falls back to vanilla collision shapes.
 * Segment sweeps raycast Surface-Net terrain, clip vanilla colliders, and test cut stumps,
 * standing trees and felled trees exactly, then keep the nearest hit by fixed tie-break rules.
 * Batched sweeps capture candidates once per envelope through a per-thread batch that
 * endSegmentSweep must release. A missing chunk makes sampling and sweeps report UNLOADED rather
 * than clear or empty.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetTerrainCollision;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared support, landing, and swept-motion queries for physical tree-like rigid pieces. */
final class TreeLandingSupport {
    /**
     * Number of blocks sample scans downward from its start block, and the most column steps
     * connectedSurfaceTop climbs upward.
     */
    static final int MAX_SEARCH_DEPTH = 16;
    /**
     * Cap on chunks covered by a segment's footprint widened by one block. A wider segment is
     * treated as unloaded, so one long sweep cannot touch an unbounded set of chunks.
     */
    static final int MAX_SEGMENT_CHUNKS = 16;
    /**
     * Cap on chunks covered by a batch envelope. Above it boundsChunkCountState returns 0, and the
     * begin methods return an unready batch.
     */
    private static final int MAX_BATCH_CHUNKS = 64;
    /**
     * Stump collection limit for a batch. If the collector reports the capture incomplete, the
     * whole batch becomes unready instead of sweeping against a partial list.
     */
    private static final int MAX_BATCH_STUMPS = 32;
    /**
     * Standing-tree collection limit, handled the same way as the stump limit.
     */
    private static final int MAX_BATCH_STANDING_TREES = 32;
    /**
     * Largest allowed gap, in blocks, between a rotation substep's arc and its straight chord.
     */
    static final double ROTATIONAL_CCD_MAX_SAGITTA = 1.0D / 64.0D;
    /**
     * Above this many substeps, rotationalCcdSubsteps gives up and returns 0.
     */
    static final int MAX_ROTATIONAL_CCD_SUBSTEPS = 16;
    /**
     * How far above the expected bottom a support top may lie and still be accepted. The same
     * margin raises the start block of the downward scan.
     */
    static final double MAX_UPWARD_PENETRATION = 0.5D;
    /**
     * Columns whose local top is at or below this height are skipped during the scan, so a
     * near-flat sliver is not taken as support.
     */
    private static final double MIN_SUPPORT_HEIGHT = 0.01D;
    /**
     * Shared tolerance for distance ties, zero-length segments, support comparisons and envelope
     * padding.
     */
    private static final double SUPPORT_EPSILON = 0.000001D;
    /**
     * Per-thread list reused by exactCutStumpHit. It is cleared before and after each use, so it
     * holds no instances between calls.
     */
    private static final ThreadLocal<ArrayList<ObjCollisionInstance>> CUT_STUMP_SCRATCH =
            ThreadLocal.withInitial(() -> new ArrayList<>(4));
    /**
     * Per-thread batch handed out by the begin methods while it is not marked inUse.
     */
    private static final ThreadLocal<SegmentSweepBatch> SEGMENT_BATCH_SCRATCH =
            ThreadLocal.withInitial(SegmentSweepBatch::new);
    /**
     * Shared result for a candidate that was skipped before any exact raycast.
     */
    private static final ExactCandidateSweep EXACT_NOT_PROBED = new ExactCandidateSweep(false, null);
    /**
     * Shared result for a candidate that was raycast and missed.
     */
    private static final ExactCandidateSweep EXACT_CLEAR = new ExactCandidateSweep(true, null);

    private TreeLandingSupport() {
    }

    /**
     * SUPPORT carries a finite supportY. EMPTY means invalid input or no acceptable column within
     * the search depth. UNLOADED means the column's chunk is not fully loaded.
     */
    enum State {
        SUPPORT,
        EMPTY,
        UNLOADED
    }

    /**
     * HIT always carries a SegmentHit. CLEAR and UNLOADED never do, as enforced by SegmentSweep.
     */
    enum SweepState {
        HIT,
        CLEAR,
        UNLOADED
    }

    /**
     * Which kind of collider produced the earliest hit of a sweep.
     */
    enum HitSource {
        SURFACE_NET,
        CUT_STUMP,
        STANDING_TREE,
        FELLED_TREE,
        VANILLA_COLLIDER
    }

    // Per-thread reusable capture; a fresh object is used when the scratch instance is already in use.
    static final class SegmentSweepBatch {
        /**
         * Cut-stump instances captured by beginSegmentSweep. This list and the two below are
         * emptied whenever any collector reports an incomplete capture.
         */
        private final ArrayList<ObjCollisionInstance> stumps = new ArrayList<>(4);
        private final ArrayList<ObjCollisionSpatialIndex.FelledTreePhysicalCandidate> trees = new ArrayList<>(4);
        private final ArrayList<ObjCollisionSpatialIndex.ExternalCollisionCandidate> standing = new ArrayList<>(4);
        /**
         * Level the batch was built for. A sweep given a different level reports UNLOADED.
         */
        private Level level;
        /**
         * Context passed to the vanilla clip. It stays the default INSTANCE until a begin method
         * marks the batch ready.
         */
        private TreePieceSweepCollisionContext collisionContext = TreePieceSweepCollisionContext.INSTANCE;
        private boolean ready;
        // Set once every chunk of the envelope inflated by one block is loaded.
        private boolean envelopeLoaded;
        /**
         * Marks the per-thread instance as checked out, so a nested begin on the same thread
         * allocates a fresh batch instead of wiping the outer one.
         */
        private boolean inUse;

        /**
         * Resets every field, including inUse, which returns the per-thread instance for reuse.
         */
        private void clear() {
            stumps.clear();
            trees.clear();
            standing.clear();
            level = null;
            collisionContext = TreePieceSweepCollisionContext.INSTANCE;
            ready = false;
            envelopeLoaded = false;
            inUse = false;
        }

        boolean ready() {
            return ready;
        }
    }

    /**
     * The constructor throws on non-finite or negative values, so raw hits pass through
     * boundedHit, which returns null instead of throwing.
     */
    record SegmentHit(Vec3 position, Vec3 normal, double distance, HitSource source) {
        SegmentHit {
            if (position == null || normal == null || source == null
                    || !finite(position) || !finite(normal)
                    || !Double.isFinite(distance) || distance < 0.0D) {
                throw new IllegalArgumentException("Invalid tree terrain segment hit");
            }
        }
    }

    /**
     * Enforces that HIT comes with a hit and every other state comes without one.
     */
    record SegmentSweep(SweepState state, SegmentHit hit) {
        SegmentSweep {
            if (state == null || ((state == SweepState.HIT) != (hit != null))) {
                throw new IllegalArgumentException("Inconsistent tree terrain sweep result");
            }
        }

        /** Whether solid terrain was reached by the segment. */
        boolean hitTerrain() {
            return state == SweepState.HIT;
        }
    }

    /** A broad-phase candidate's exact result.
     *
     *  <p>{@code bvhProbed} is separate from {@code hit=null}: a candidate that was not probed
     *  must never be read as "checked and clear".</p>
     */
    record ExactCandidateSweep(boolean bvhProbed, SegmentHit hit) {
    }

    record GroundSample(State state, double supportY) {
        /**
         * Requires a finite height as well as SUPPORT, so a SUPPORT sample with a non-finite
         * height still reads as unsupported.
         */
        boolean supported() {
            return state == State.SUPPORT && Double.isFinite(supportY);
        }
    }

    /**
     * Opens a Surface-Net shadow-receiver batch for sample calls. The returned object must be
     * passed to end.
     */
    static Object begin(Level level) {
        return SurfaceNetTerrainCollision.beginTreeShadowReceiverBatch(level);
    }

    static void end(Object batch) {
        SurfaceNetTerrainCollision.endTreeShadowReceiverBatch(batch);
    }

    static double sampleGround(Level level, Object surfaceNetBatch, double worldX, double worldZ, double expectedBottomY) {
        // Collapses EMPTY and UNLOADED into negative infinity, so callers of this form cannot tell
        // a missing chunk from empty air.
        GroundSample sample = sample(level, surfaceNetBatch, worldX, worldZ, expectedBottomY);
        return sample.supported() ? sample.supportY() : Double.NEGATIVE_INFINITY;
    }

    /** Searches downward for support, starting near the block containing the piece's expected bottom. */
    static GroundSample sample(Level level, Object surfaceNetBatch, double worldX, double worldZ, double expectedBottomY) {
        // Invalid input reports EMPTY, not UNLOADED.
        if (level == null || !Double.isFinite(worldX) || !Double.isFinite(worldZ)
                || !Double.isFinite(expectedBottomY)) {
            return new GroundSample(State.EMPTY, Double.NEGATIVE_INFINITY);
        }
        // Block coordinates are floored, so negative positions land correctly: worldX -0.5 gives x
        // -1, and -1 >> 4 gives chunk -1.
        int x = Mth.floor(worldX);
        int z = Mth.floor(worldZ);
        if (!LoadedChunkAccess.hasFullChunk(level, x >> 4, z >> 4)) {
            return new GroundSample(State.UNLOADED, Double.NEGATIVE_INFINITY);
        }

        // Fractional offsets inside the block, used to read shape heights at the exact point
        // rather than at the block's highest spot.
        double localX = worldX - x;
        double localZ = worldZ - z;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Example: heightmap top 70, expected bottom 63.6 gives floor(64.1) = 64 as the start
        // block, so lowY is 49 and the scan covers 16 blocks.
        int startY = startBlockY(top, expectedBottomY,
                level.getMinBuildHeight(), level.getMaxBuildHeight());
        int lowY = Math.max(level.getMinBuildHeight(), startY - MAX_SEARCH_DEPTH + 1);
        // Highest world Y accepted as support: 63.6 plus 0.5 gives 64.1.
        double supportCeiling = expectedBottomY + MAX_UPWARD_PENETRATION;
        // One mutable position is reused by every column sample in this call.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // If the expected bottom is embedded inside a collider, support comes from the top of the
        // contiguous column that contains it.
        int containingY = Mth.floor(expectedBottomY);
        // The containing block is probed only inside the build height. Otherwise the downward scan
        // runs alone.
        if (containingY >= level.getMinBuildHeight() && containingY < level.getMaxBuildHeight()) {
            Column containingColumn = sampleColumn(level, surfaceNetBatch, pos, x, containingY, z, localX, localZ);
            // Height of the bottom inside its block, for example 63.6 minus 63 gives 0.6.
            double containingYInColumn = expectedBottomY - containingY;
            if (insideColumn(containingYInColumn, containingColumn)) {
                // Climbs through stacked full-height columns to the first exposed top. A NaN
                // result falls through to the downward scan.
                double top2 = connectedSurfaceTop(level, surfaceNetBatch, pos, x, containingY, z, localX, localZ, containingColumn);
                if (Double.isFinite(top2)) return new GroundSample(State.SUPPORT, top2);
            }
        }

        // The first acceptable column from the top wins, so the result is the highest support at
        // or below the ceiling.
        for (int y = startY; y >= lowY; y--) {
            Column column = sampleColumn(level, surfaceNetBatch, pos, x, y, z, localX, localZ);
            double localTop = column == null ? Double.NaN : column.top();
            double candidate = y + localTop;
            // Example: bottom 63.6 and ceiling 64.1; block 64 is empty and skipped, and a block 63
            // column with top 0.5 gives 63.5 and is returned.
            if (!Double.isFinite(localTop) || localTop <= MIN_SUPPORT_HEIGHT || candidate > supportCeiling + SUPPORT_EPSILON) {
                continue;
            }

            return new GroundSample(State.SUPPORT, candidate);
        }
        // Nothing acceptable within the search depth.
        return new GroundSample(State.EMPTY, Double.NEGATIVE_INFINITY);
    }

    /** Raycasts Surface-Net terrain along the segment; null for invalid input or unloaded chunks. */
    @Nullable static SurfaceNetCollisionCache.RayHit raycastSurfaceFace(Level level, Vec3 start, Vec3 end) {
        if (level == null || start == null || end == null || !finite(start) || !finite(end)) return null;
        Vec3 delta = end.subtract(start);
        double distance = delta.length();
        // A zero-length segment, a non-finite length, or a segment over too many or unloaded
        // chunks returns null, the same as a miss.
        if (distance <= SUPPORT_EPSILON || !Double.isFinite(distance) || !segmentChunksLoaded(level, start, end)) {
            return null;
        }
        // The direction is normalized, and the reach is padded by epsilon so a hit exactly at the
        // end point is still reported.
        return SurfaceNetCollisionCache.raycast(level, start,
                delta.scale(1.0D / distance), distance + SUPPORT_EPSILON, -1.0D);
    }

    /** Sweeps a segment against Surface-Net terrain, vanilla colliders and cut stumps. */
    static SegmentSweep sweepTerrainSegment(Level level, Vec3 start, Vec3 end) {
        // The unbatched path looks up cut stumps live for each call and never tests standing or
        // felled trees.
        return sweepTerrainSegment(null, level, start, end);
    }

    /** Captures candidate state once for all exact sweeps within one envelope. */
    static SegmentSweepBatch beginSegmentSweep(Level level, AABB envelope,
            FallingBlockClusterEntity excludedOwner) {
        // No stump root is excluded.
        return beginSegmentSweep(level, envelope, excludedOwner, null);
    }

    /** Captures one swept-envelope view with the given stump root excluded. */
    static SegmentSweepBatch beginSegmentSweep(Level level, AABB envelope,
            FallingBlockClusterEntity excludedOwner, BlockPos excludedStumpRoot) {
        // Nested use on one thread gets a private batch, so clearing it cannot disturb the batch
        // an outer caller still holds.
        SegmentSweepBatch batch = SEGMENT_BATCH_SCRATCH.get();
        if (batch.inUse) batch = new SegmentSweepBatch();
        batch.clear();
        batch.inUse = true;
        batch.level = level;
        // A null level or envelope leaves the batch unready, so sweeps through it report UNLOADED.
        if (level == null || envelope == null) return batch;

        // The one-block widening matches the margin segmentChunksLoaded uses. A state of 0 means
        // too many chunks, and -1 means invalid bounds or an unloaded chunk.
        int state = boundsChunkState(level, envelope.inflate(1.0D));
        if (state <= 0) return batch; // fails closed
        batch.envelopeLoaded = true;
        // Padded by epsilon so candidates just touching the envelope are still collected.
        AABB searchEnvelope = envelope.inflate(SUPPORT_EPSILON);
        // When TreeRigidInitializationQueue.blocksSweptEnvelope reports true, the batch is
        // returned unready.
        if (TreeRigidInitializationQueue.blocksSweptEnvelope(level, searchEnvelope, excludedOwner)) {
            return batch;
        }

        // Each collector returns whether it captured everything. Stumps and standing trees are
        // capped, and felled trees are not.
        boolean stumpsComplete = ObjCollisionProvider.collectCutStumpPhysicalInstancesBounded(
                level, searchEnvelope, MAX_BATCH_STUMPS, excludedStumpRoot, batch.stumps);
        boolean treesComplete = ObjCollisionSpatialIndex.collectFelledTreePhysicalCandidates(
                level, searchEnvelope, excludedOwner, batch.trees);
        boolean standingComplete = ObjCollisionProvider.collectStandingTreeCollisionCandidatesBounded(
                level, searchEnvelope, MAX_BATCH_STANDING_TREES, batch.standing);
        // Ready only when all three captures are complete, since a partial list could let a sweep
        // pass through an uncaptured collider.
        batch.ready = stumpsComplete && treesComplete && standingComplete;
        if (!batch.ready) {
            batch.stumps.clear();
            batch.trees.clear();
            batch.standing.clear();
        } else {
            // The vanilla clip of a ready batch uses a context that carries the excluded stump
            // root.
            batch.collisionContext = TreePieceSweepCollisionContext.exactSweep(
                    excludedStumpRoot, true, true);
        }
        return batch;
    }

    /** Starts a batch for terrain and vanilla colliders only; rigid candidates are swept separately. */
    static SegmentSweepBatch beginPagedSegmentSweep(Level level, AABB envelope,
            FallingBlockClusterEntity excludedOwner) {
        // Same checkout, loading and initialization-queue rules as beginSegmentSweep, but no
        // candidates are captured. The vanilla context has no stump exclusion.
        SegmentSweepBatch batch = SEGMENT_BATCH_SCRATCH.get();
        if (batch.inUse) batch = new SegmentSweepBatch();
        batch.clear();
        batch.inUse = true;
        batch.level = level;
        if (level == null || envelope == null) return batch;

        int state = boundsChunkState(level, envelope.inflate(1.0D));
        if (state <= 0) return batch;
        batch.envelopeLoaded = true;
        AABB searchEnvelope = envelope.inflate(SUPPORT_EPSILON);
        if (TreeRigidInitializationQueue.blocksSweptEnvelope(level, searchEnvelope, excludedOwner)) {
            return batch;
        }
        batch.ready = true;
        batch.collisionContext = TreePieceSweepCollisionContext.exactSweep(null, true, true);
        return batch;
    }

    static void endSegmentSweep(SegmentSweepBatch batch) {
        // Clearing releases inUse. Without this call the per-thread batch stays checked out, and
        // every later begin on the thread allocates a new one.
        if (batch != null) batch.clear();
    }

    private static SegmentSweep sweepTerrainSegment(SegmentSweepBatch batch, Level level, Vec3 start, Vec3 end) {
        // Batched rigid candidates are included.
        return sweepTerrainSegment(batch, level, start, end, true);
    }

    private static SegmentSweep sweepTerrainSegment(SegmentSweepBatch batch, Level level, Vec3 start, Vec3 end,
            boolean includeBatchedRigidCandidates) {
        // Invalid input reads as CLEAR, not UNLOADED.
        if (level == null || start == null || end == null || !finite(start) || !finite(end)) {
            return new SegmentSweep(SweepState.CLEAR, null);
        }
        Vec3 delta = end.subtract(start);
        double distance = delta.length();
        // A segment no longer than epsilon cannot hit anything.
        if (distance <= SUPPORT_EPSILON || !Double.isFinite(distance)) {
            return new SegmentSweep(SweepState.CLEAR, null);
        }
        // An unready batch or one from another level fails closed before any raycast.
        if (batch != null && (!batch.ready || batch.level != level)) {
            return new SegmentSweep(SweepState.UNLOADED, null);
        }
        // A batch whose envelope is loaded skips the per-segment chunk check.
        if ((batch == null || !batch.envelopeLoaded) && !segmentChunksLoaded(level, start, end)) {
            return new SegmentSweep(SweepState.UNLOADED, null);
        }

        // Surface-Net terrain raycast, using the same padded reach as raycastSurfaceFace.
        var surfaceHit = SurfaceNetCollisionCache.raycast(level, start,
                delta.scale(1.0D / distance), distance + SUPPORT_EPSILON, -1.0D);
        // boundedHit drops hits beyond the segment and normalizes the normal.
        SegmentHit surface = surfaceHit == null ? null : boundedHit(surfaceHit.position(), surfaceHit.normal(),
                surfaceHit.distance(), HitSource.SURFACE_NET, distance);
        // Clips against block collider shapes and ignores fluids. Unbatched calls build a context
        // with no stump exclusion.
        BlockHitResult vanillaHitResult = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                batch == null ? TreePieceSweepCollisionContext.exactSweep(null, true, false)
                        : batch.collisionContext));
        // The normal is the struck face's direction, and the distance is measured from start to
        // the hit location.
        SegmentHit vanilla = vanillaHitResult == null || vanillaHitResult.getType() != HitResult.Type.BLOCK ? null
                : boundedHit(vanillaHitResult.getLocation(),
                        Vec3.atLowerCornerOf(vanillaHitResult.getDirection().getNormal()),
                        start.distanceTo(vanillaHitResult.getLocation()),
                        HitSource.VANILLA_COLLIDER, distance);

        // Paged sweeps skip stumps. Unbatched sweeps look stumps up live, and batched sweeps use
        // the captured list.
        SegmentHit stump = !includeBatchedRigidCandidates ? null : batch == null ? exactCutStumpHit(level, start, end, distance)
                : exactInstanceHit(batch.stumps, start, end, distance, HitSource.CUT_STUMP);
        // Standing and felled trees are tested only from a batch's captured lists.
        SegmentHit standing = !includeBatchedRigidCandidates || batch == null ? null
                : exactStandingTreeHit(batch.standing, start, end, distance);
        SegmentHit felled = !includeBatchedRigidCandidates || batch == null ? null
                : exactFelledTreeHit(batch.trees, start, end, distance);
        // Argument order sets priority on near-ties: Surface-Net, stump, standing tree, felled
        // tree, then vanilla collider.
        SegmentHit best = earliestHit(surface, stump, standing, felled, vanilla, distance);
        return best == null ? new SegmentSweep(SweepState.CLEAR, null) : new SegmentSweep(SweepState.HIT,
                best);
    }

    /** Batched sweep against terrain, vanilla colliders and the batch's captured rigid candidates. */
    static SegmentSweep sweepTerrainSegment(@Nullable SegmentSweepBatch batch, Vec3 start, Vec3 end) {
        // A null batch passes a null level, which yields CLEAR rather than UNLOADED.
        return sweepTerrainSegment(batch, batch == null ? null : batch.level, start, end);
    }

    /** Batched sweep against terrain and vanilla colliders only. */
    static SegmentSweep sweepPagedTerrainSegment(@Nullable SegmentSweepBatch batch, Vec3 start, Vec3 end) {
        // Rigid candidates are excluded here, so the caller sweeps them one at a time through
        // sweepRigidCandidate.
        return sweepTerrainSegment(batch, batch == null ? null : batch.level, start, end, false);
    }

    /** Exactly sweeps one rigid candidate whose world bounds meet the segment. */
    static ExactCandidateSweep sweepRigidCandidate(ObjCollisionSpatialIndex.RigidCollisionCandidate candidate,
            Vec3 start, Vec3 end) {
        // Invalid input counts as not probed, never as clear.
        if (candidate == null || start == null || end == null || !finite(start) || !finite(end)) {
            return EXACT_NOT_PROBED;
        }
        // A removed cluster owner is skipped without a raycast.
        if (candidate.owner() instanceof FallingBlockClusterEntity cluster && cluster.isRemoved()) {
            return EXACT_NOT_PROBED;
        }
        ObjCollisionInstance instance = candidate.instance();
        // Broad-phase rejection. Missing the bounds means not probed, not checked and clear.
        if (instance == null || instance.worldBounds == null
                || !segmentIntersects(instance.worldBounds, start, end, SUPPORT_EPSILON)) {
            return EXACT_NOT_PROBED;
        }
        double distance = start.distanceTo(end);
        if (distance <= SUPPORT_EPSILON || !Double.isFinite(distance)) return EXACT_NOT_PROBED;

        // Null from the exact raycast means the candidate was probed and missed.
        var hit = ObjCollisionRaycaster.raycast(instance, start, end, true);
        if (hit == null) return EXACT_CLEAR;
        HitSource source = switch (candidate.kind()) {
            case CUT_STUMP -> HitSource.CUT_STUMP;
            case STANDING_TREE -> HitSource.STANDING_TREE;
            case FELLED_TREE -> HitSource.FELLED_TREE;
        };
        // boundedHit may still return null for a hit past the segment, which gives a probed result
        // with no hit.
        return new ExactCandidateSweep(true, boundedHit(hit.position(), hit.normal(),
                start.distanceTo(hit.position()), source, distance));
    }

    static boolean segmentIntersects(AABB box, Vec3 start, Vec3 end, double epsilon) {
        if (box == null || start == null || end == null || !finite(start) || !finite(end)
                || !Double.isFinite(epsilon) || epsilon < 0.0D) return false;
        // Compares the segment's own bounding box with the box, not the line itself. A diagonal
        // segment passing near a box corner can pass this test and then miss in the exact raycast.
        return Math.max(start.x, end.x) >= box.minX - epsilon
                && Math.min(start.x, end.x) <= box.maxX + epsilon
                && Math.max(start.y, end.y) >= box.minY - epsilon
                && Math.min(start.y, end.y) <= box.maxY + epsilon
                && Math.max(start.z, end.z) >= box.minZ - epsilon
                && Math.min(start.z, end.z) <= box.maxZ + epsilon;
    }

    /**
     * Collects stumps live into the per-thread scratch list. The finally block empties it even
     * when a raycast throws.
     */
    private static SegmentHit exactCutStumpHit(Level level, Vec3 start, Vec3 end, double distance) {
        ArrayList<ObjCollisionInstance> scratch = CUT_STUMP_SCRATCH.get();
        scratch.clear();
        try {
            AABB box = new AABB(start, end).inflate(SUPPORT_EPSILON);
            ObjCollisionProvider.collectCutStumpPhysicalInstances(level, box, scratch);
            SegmentHit best = null;
            for (int i = 0, count = scratch.size(); i < count; i++) {
                ObjCollisionInstance instance = scratch.get(i);
                // Re-checks each instance against the segment box before the costlier exact
                // raycast.
                if (instance == null || !instance.worldBounds.intersects(box)) continue;
                var hit = ObjCollisionRaycaster.raycast(instance, start, end, true);
                if (hit == null) continue;
                SegmentHit bounded = boundedHit(hit.position(), hit.normal(),
                        start.distanceTo(hit.position()), HitSource.CUT_STUMP, distance);
                // Only a hit closer by more than epsilon replaces the best, so on a near-tie the
                // earlier-collected stump stays.
                if (bounded != null && (best == null || bounded.distance() < best.distance() - SUPPORT_EPSILON)) {
                    best = bounded;
                }
            }
            return best;
        } finally {
            scratch.clear();
        }
    }

    private static SegmentHit exactInstanceHit(ArrayList<ObjCollisionInstance> instances, Vec3 start,
            Vec3 end, double distance, HitSource source) {
        // Runs the same exact test as exactCutStumpHit over an already captured list.
        if (instances == null || instances.isEmpty()) return null;
        AABB box = new AABB(start, end).inflate(SUPPORT_EPSILON);
        SegmentHit best = null;
        for (int i = 0, count = instances.size(); i < count; i++) {
            ObjCollisionInstance instance = instances.get(i);
            if (instance == null || !instance.worldBounds.intersects(box)) continue;
            var hit = ObjCollisionRaycaster.raycast(instance, start, end, true);
            if (hit == null) continue;
            SegmentHit bounded = boundedHit(hit.position(), hit.normal(),
                    start.distanceTo(hit.position()), source, distance);
            if (bounded != null && (best == null || bounded.distance() < best.distance() - SUPPORT_EPSILON)) {
                best = bounded;
            }
        }
        return best;
    }

    private static SegmentHit exactFelledTreeHit(
            ArrayList<ObjCollisionSpatialIndex.FelledTreePhysicalCandidate> candidates,
            Vec3 start, Vec3 end, double distance) {
        if (candidates == null || candidates.isEmpty()) return null;
        AABB box = new AABB(start, end).inflate(SUPPORT_EPSILON);
        SegmentHit best = null;
        FallingBlockClusterEntity bestOwner = null;
        for (int i = 0, count = candidates.size(); i < count; i++) {
            var candidate = candidates.get(i);
            // Candidates whose owner was removed after capture are skipped.
            if (candidate == null || candidate.owner() == null || candidate.owner().isRemoved()) continue;
            ObjCollisionInstance instance = candidate.instance();
            if (instance == null || !instance.worldBounds.intersects(box)) continue;
            var hit = ObjCollisionRaycaster.raycast(instance, start, end, true);
            if (hit == null) continue;
            SegmentHit bounded = boundedHit(hit.position(), hit.normal(),
                    start.distanceTo(hit.position()), HitSource.FELLED_TREE, distance);
            // And binds tighter than or here. A near-tie is broken toward the owner with the
            // smaller UUID, so the winner does not depend on list order.
            if (bounded != null && (best == null
                    || bounded.distance() < best.distance() - SUPPORT_EPSILON
                    || Math.abs(bounded.distance() - best.distance()) <= SUPPORT_EPSILON
                            && stableUuidBefore(candidate.owner().getUUID(),
                                    bestOwner == null ? null : bestOwner.getUUID()))) {
                best = bounded;
                bestOwner = candidate.owner();
            }
        }
        return best;
    }

    private static SegmentHit exactStandingTreeHit(
            ArrayList<ObjCollisionSpatialIndex.ExternalCollisionCandidate> candidates,
            Vec3 start, Vec3 end, double distance) {
        if (candidates == null || candidates.isEmpty()) return null;
        AABB box = new AABB(start, end).inflate(SUPPORT_EPSILON);
        SegmentHit best = null;
        ObjCollisionSpatialIndex.ExternalOwner bestOwner = null;
        for (int i = 0, count = candidates.size(); i < count; i++) {
            var candidate = candidates.get(i);
            // Candidates without an owner are skipped, because the tie-break needs the owner's
            // anchor.
            if (candidate == null || candidate.owner() == null) continue;
            ObjCollisionInstance instance = candidate.instance();
            if (instance == null || !instance.worldBounds.intersects(box)) continue;
            var hit = ObjCollisionRaycaster.raycast(instance, start, end, true);
            if (hit == null) continue;
            SegmentHit bounded = boundedHit(hit.position(), hit.normal(),
                    start.distanceTo(hit.position()), HitSource.STANDING_TREE, distance);
            // A near-tie is broken by stableAnchorBefore, comparing the anchor x, then y, then z,
            // then the provider id.
            if (bounded != null && (best == null
                    || bounded.distance() < best.distance() - SUPPORT_EPSILON
                    || Math.abs(bounded.distance() - best.distance()) <= SUPPORT_EPSILON
                            && stableAnchorBefore(candidate.owner(), bestOwner))) {
                best = bounded;
                bestOwner = candidate.owner();
            }
        }
        return best;
    }

    private static SegmentHit boundedHit(Vec3 position, Vec3 normal, double distance, HitSource source,
            double segmentLength) {
        // Rejects hits starting more than epsilon before the start or lying more than epsilon past
        // the end.
        if (position == null || normal == null || source == null || !finite(position) || !finite(normal)
                || !Double.isFinite(distance) || distance < -SUPPORT_EPSILON
                || distance > segmentLength + SUPPORT_EPSILON) return null;
        double lengthSq = normal.lengthSqr();
        // A near-zero or non-finite normal cannot be normalized, so the hit is dropped.
        if (lengthSq <= 1.0E-12D || !Double.isFinite(lengthSq)) return null;
        // A normal already within epsilon of unit length squared is kept as given. Otherwise it is
        // scaled to unit length.
        Vec3 unitNormal = Math.abs(lengthSq - 1.0D) <= SUPPORT_EPSILON ? normal
                : normal.scale(1.0D / Math.sqrt(lengthSq));
        // The distance is clamped into the segment: with length 2, a distance of 2.0000005 becomes
        // 2.
        return new SegmentHit(position, unitNormal, Math.max(0.0D, Math.min(segmentLength, distance)), source);
    }

    // On a near-tie the earlier argument wins.
    static SegmentHit earliestHit(SegmentHit a, SegmentHit b, double distance) {
        // Hits beyond the reach plus epsilon are discarded before comparing.
        SegmentHit first = validForReach(a, distance) ? a : null;
        SegmentHit second = validForReach(b, distance) ? b : null;
        if (first == null) return second;
        if (second == null) return first;
        // Example: a at 1.0000005 and b at 1.0 are within epsilon, so a is kept.
        return first.distance() <= second.distance() + SUPPORT_EPSILON ? first : second;
    }

    static SegmentHit earliestHit(SegmentHit a, SegmentHit b, SegmentHit c, double distance) {
        // These overloads fold from the left, so earlier arguments keep priority on near-ties.
        return earliestHit(earliestHit(a, b, distance), c, distance);
    }

    static SegmentHit earliestHit(SegmentHit a, SegmentHit b, SegmentHit c, SegmentHit d,
            double distance) {
        return earliestHit(earliestHit(a, b, c, distance), d, distance);
    }

    static SegmentHit earliestHit(SegmentHit a, SegmentHit b, SegmentHit c,
            SegmentHit d, SegmentHit e, double distance) {
        return earliestHit(earliestHit(a, b, c, d, distance), e, distance);
    }

    /** Deterministic owner anchor order for equal-distance tree hits; null loses to every real owner. */
    static boolean stableAnchorBefore(ObjCollisionSpatialIndex.ExternalOwner candidate,
            ObjCollisionSpatialIndex.ExternalOwner current) {
        // A null candidate never wins, and any real candidate beats a null current.
        if (candidate == null) return false;
        if (current == null) return true;
        int x = Integer.compare(candidate.anchor().getX(), current.anchor().getX());
        if (x != 0) return x < 0;
        int y = Integer.compare(candidate.anchor().getY(), current.anchor().getY());
        if (y != 0) return y < 0;
        int z = Integer.compare(candidate.anchor().getZ(), current.anchor().getZ());
        if (z != 0) return z < 0;
        return candidate.providerId().compareTo(current.providerId()) < 0;
    }

    /** Deterministic rigid-piece equal-distance tie-break; a null UUID loses to a real one. */
    static boolean stableUuidBefore(UUID candidate, UUID current) {
        // Compares UUIDs with UUID.compareTo. A null candidate never wins.
        return candidate != null && (current == null || candidate.compareTo(current) < 0);
    }

    /** Substep count keeping each step's chord sagitta within {@link #ROTATIONAL_CCD_MAX_SAGITTA};
     *  0 for invalid input or when more than {@link #MAX_ROTATIONAL_CCD_SUBSTEPS} would be needed. */
    static int rotationalCcdSubsteps(double radius, double dRx, double dRy, double dRz) {
        if (!Double.isFinite(radius) || radius < 0.0D
                || !Double.isFinite(dRx) || !Double.isFinite(dRy) || !Double.isFinite(dRz)) {
            return 0;
        }
        // The swept angle is taken as the sum of the absolute per-axis rotation deltas.
        double arc = Math.abs(dRx) + Math.abs(dRy) + Math.abs(dRz);
        // A negligible rotation, or a radius no larger than the allowed sagitta, needs only one
        // step.
        if (arc <= 1.0E-12D || radius <= ROTATIONAL_CCD_MAX_SAGITTA) return 1;
        // Small-angle bound: radius * angle^2 / 8 <= sagitta.
        double maxSubAngle = Math.sqrt(8.0D * ROTATIONAL_CCD_MAX_SAGITTA / radius);
        if (maxSubAngle <= 0.0D || !Double.isFinite(maxSubAngle)) return 0;
        // Example: radius 2 gives sqrt(8/64/2) = 0.25 rad per step. An arc of 1.0 needs 4
        // substeps, and an arc of 5.0 would need 20, which exceeds 16, so 0 is returned.
        double required = Math.ceil(arc / maxSubAngle);
        if (!Double.isFinite(required) || required > MAX_ROTATIONAL_CCD_SUBSTEPS) return 0;
        return Math.max(1, (int) required);
    }

    static double rotationalChordSagitta(double radius, double deltaAngle) {
        if (!Double.isFinite(radius) || radius < 0.0D || !Double.isFinite(deltaAngle)) {
            return Double.POSITIVE_INFINITY;
        }
        // Exact sagitta r(1 - cos(θ/2)), with the angle capped at π. Example: radius 2 and 0.25
        // rad give about 0.0156, close to the 1/64 limit.
        double angle = Math.min(Math.PI, Math.abs(deltaAngle));
        return radius * (1.0D - Math.cos(angle * 0.5D));
    }

    static AABB includeEnvelope(AABB base, AABB candidate) {
        // Union of two boxes. A null box on either side is ignored.
        if (candidate == null) return base;
        if (base == null) return candidate;
        return new AABB(Math.min(base.minX, candidate.minX), Math.min(base.minY, candidate.minY),
                Math.min(base.minZ, candidate.minZ), Math.max(base.maxX, candidate.maxX),
                Math.max(base.maxY, candidate.maxY), Math.max(base.maxZ, candidate.maxZ));
    }

    static boolean envelopeChunksLoaded(Level level, AABB box) {
        // Uses the same one-block widening and chunk cap as the begin methods.
        return level != null && box != null && boundsChunkState(level, box.inflate(1.0D)) > 0;
    }

    private static boolean validForReach(SegmentHit hit, double distance) {
        // Keeps hits at or within epsilon of the reach.
        return hit != null && Double.isFinite(distance) && distance >= 0.0D
                && hit.distance() <= distance + SUPPORT_EPSILON;
    }

    static boolean segmentChunksLoaded(Level level, Vec3 start, Vec3 end) {
        if (level == null || start == null || end == null || !finite(start) || !finite(end)) return false;
        // A one-block margin on each side, so x from 15.5 to 16.2 checks chunks 0 and 1.
        int minChunkX = Mth.floor(Math.min(start.x, end.x) - 1.0D) >> 4;
        int maxChunkX = Mth.floor(Math.max(start.x, end.x) + 1.0D) >> 4;
        int minChunkZ = Mth.floor(Math.min(start.z, end.z) - 1.0D) >> 4;
        int maxChunkZ = Mth.floor(Math.max(start.z, end.z) + 1.0D) >> 4;
        // The product is taken in long, so wide spans cannot overflow before the cap check.
        long chunks = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (chunks <= 0L || chunks > MAX_SEGMENT_CHUNKS) return false;
        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                if (!LoadedChunkAccess.hasFullChunk(level, x, z)) return false;
            }
        }
        return true;
    }

    /** AABB-only chunk-span guard.
     *
     *  @return 1 when the bounds span at most {@link #MAX_BATCH_CHUNKS} chunks; 0 when they span
     *          more; and -1 for absent, non-finite or inverted bounds. */
    static int boundsChunkCountState(AABB bounds) {
        // Only x and z are checked, because chunk coverage ignores height.
        if (bounds == null || !Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minZ)
                || !Double.isFinite(bounds.maxX) || !Double.isFinite(bounds.maxZ)) {
            return -1;
        }
        // No margin is added here, so callers widen the bounds beforehand.
        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int maxChunkX = Mth.floor(bounds.maxX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ) >> 4;
        long chunks = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        // Inverted bounds give a non-positive count.
        if (chunks <= 0L) return -1;
        return chunks > MAX_BATCH_CHUNKS ? 0 : 1;
    }

    /**
     * Returns -1 for invalid input or any unloaded chunk, 0 when the cap is exceeded, and 1 when
     * every chunk is fully loaded.
     */
    private static int boundsChunkState(Level level, AABB bounds) {
        if (level == null || bounds == null) return -1;
        int countState = boundsChunkCountState(bounds);
        if (countState <= 0) return countState;
        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int maxChunkX = Mth.floor(bounds.maxX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ) >> 4;
        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                if (!LoadedChunkAccess.hasFullChunk(level, x, z)) return -1;
            }
        }
        return 1;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static Column sampleColumn(Level level, Object surfaceNetBatch, BlockPos.MutableBlockPos pos,
            int x, int y, int z, double localX, double localZ) {
        pos.set(x, y, z);
        BlockState state = level.getBlockState(pos);
        // Negative infinity means Surface-Net has no answer for this block, and the vanilla shape
        // is used instead.
        float surfaceNetTop = surfaceNetBatch == null ? Float.NEGATIVE_INFINITY
                : SurfaceNetTerrainCollision.sampleTreeShadowReceiverColumn(
                        surfaceNetBatch, state, x, y, z, localX, localZ);
        if (surfaceNetTop != Float.NEGATIVE_INFINITY) {
            // Any other non-finite or non-positive Surface-Net height means no collider. A valid
            // one spans from the block floor to that height.
            return Float.isFinite(surfaceNetTop) && surfaceNetTop > 0.0F
                    ? new Column(0.0D, surfaceNetTop) : null;
        }
        VoxelShape shape = state.getCollisionShape(level, pos, TreePieceSweepCollisionContext.INSTANCE);
        if (shape.isEmpty()) return null;
        // Reads the shape's lowest and highest Y at the point's local position.
        double bottom = shape.min(Direction.Axis.Y, localZ, localX);
        double top = shape.max(Direction.Axis.Y, localZ, localX);
        // A shape thinner than epsilon at that point counts as no column.
        return Double.isFinite(bottom) && Double.isFinite(top) && top > bottom + SUPPORT_EPSILON
                ? new Column(bottom, top) : null;
    }

    /** Follows contiguous full-height columns upward and returns the first exposed top; NaN when the
     *  search depth runs out. */
    private static double connectedSurfaceTop(Level level, Object surfaceNetBatch, BlockPos.MutableBlockPos pos,
            int x, int startY, int z, double localX, double localZ, Column column) {
        // Example: blocks 63 and 64 are full and block 65 holds a half-height column from its
        // floor, giving 65.5.
        int y = startY;
        for (int i = 0; i < MAX_SEARCH_DEPTH; i++) {
            double top = y + column.top();
            // A partial top, or reaching the build ceiling, ends the climb at this column's top.
            if (column.top() < 1.0D - SUPPORT_EPSILON || y + 1 >= level.getMaxBuildHeight()) return top;
            if (i + 1 >= MAX_SEARCH_DEPTH) return Double.NaN; // unknown overflow is not a valid support
            Column above = sampleColumn(level, surfaceNetBatch, pos, x, y + 1, z, localX, localZ);
            // An empty block above, or a collider that does not start at its floor, leaves this
            // column's top exposed.
            if (above == null || above.minimum() > SUPPORT_EPSILON) return top;
            column = above;
            y++;
        }
        return Double.NaN;
    }

    /**
     * Bottom and top of a column as offsets from the block's floor.
     */
    static record Column(double minimum, double top) {
    }

    /** Whether a local height lies within the column's collision span. */
    static boolean insideColumn(double localY, Column column) {
        // The top is exclusive, so a bottom resting exactly on a top is outside and is handled by
        // the downward scan.
        return column != null && Double.isFinite(localY)
                && localY >= column.minimum() - SUPPORT_EPSILON
                && localY < column.top() - SUPPORT_EPSILON;
    }

    /** Highest block to search: the heightmap top, capped at the permitted overlap above the expected
     *  bottom and clamped to the build height. */
    static int startBlockY(int heightmapTop, double expectedBottomY, int minBuildHeight, int maxBuildHeight) {
        // Invalid input, or a build range with no height, returns the minimum build height.
        if (!Double.isFinite(expectedBottomY) || maxBuildHeight <= minBuildHeight) return minBuildHeight;
        int containing = Mth.floor(expectedBottomY + MAX_UPWARD_PENETRATION);
        int sky = Math.max(minBuildHeight, Math.min(maxBuildHeight - 1, heightmapTop));
        // Example: heightmap top 70 and bottom 63.6 give min(70, 64) = 64, clamped into the build
        // range.
        return Math.max(minBuildHeight, Math.min(sky, Math.min(maxBuildHeight - 1, containing)));
    }

    static double resolveLocalTop(float surfaceNetTop, double vanillaTop) {
        // Same sentinel rule as sampleColumn: negative infinity defers to the vanilla top, and any
        // other non-positive or non-finite height gives NaN.
        if (surfaceNetTop == Float.NEGATIVE_INFINITY) {
            return Double.isFinite(vanillaTop) && vanillaTop > 0.0D ? vanillaTop : Double.NaN;
        }
        return Float.isFinite(surfaceNetTop) && surfaceNetTop > 0.0F ? surfaceNetTop : Double.NaN;
    }
}
