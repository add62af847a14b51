/*
 * Computes a scalar density field over the block world, where values at or above ISOLEVEL count as
 * solid, and builds Surface Nets vertices from it. Lattice densities average the solidity of the
 * eight blocks around each block corner, with sculpted blocks supplying either an active sculpt
 * volume or face displacements that lower the value. A finer unified grid of UNIFIED_SUBDIVISIONS
 * nodes per block starts from that baseline and lowers it to the minimum of the active carrier
 * volumes meeting at each node. Continuous samplers interpolate these grids, can read a frame
 * snapshot through SculptVolumeSnapshotResolver, and can report which blocks own the minimum.
 * Results live in per-thread memos bound to one BlockGetter; callers call advanceMemoEpoch, and
 * each sampling thread then clears its memos through maybeClearThreadMemo.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceNetDensityField {

    /**
     * Surface threshold: interpolation places vertices where density equals this value, while
     * isInside also accepts values down to ISOLEVEL minus ISOLEVEL_EPSILON.
     */
    public static final float ISOLEVEL = 0.5f;

    /** Tolerance below the isolevel that still counts as inside. */
    private static final float ISOLEVEL_EPSILON = 1.0e-4f;

    /**
     * Face-displacement shell tuning: within SCULPT_FACE_PLANE_SOLID of a face plane a
     * displacement acts at full strength and fades to zero at SCULPT_FACE_PLANE_REACH.
     * SCULPT_FACE_UV_PAD lets samples up to 0.08 beyond the face square still read the clamped
     * grid edge, and displacements at or below SCULPT_DISPLACEMENT_EPSILON are ignored.
     */
    private static final float SCULPT_FACE_PLANE_SOLID = 0.08f;
    private static final float SCULPT_FACE_PLANE_REACH = 0.72f;
    private static final float SCULPT_FACE_UV_PAD = 0.08f;
    private static final float SCULPT_DISPLACEMENT_EPSILON = 0.004f;

    /**
     * The twelve cube edges as pairs of indices into CORNER_OFFSETS: four bottom-ring edges, four
     * top-ring edges, then the four verticals joining corner i to corner i + 4.
     */
    private static final int[][] EDGE_CORNERS = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Cached once because Direction.values() returns a fresh array copy on every call, and the
     * face loops run for every sample.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Local cell position of each corner index: the bottom ring 0-3 at y = 0 runs through (x, z) =
     * (0,0), (1,0), (1,1), (0,1), and 4-7 sit directly above. This order matches
     * sampleCellCornerDensitiesInto and cornerIndex.
     */
    private static final float[][] CORNER_OFFSETS = {
            {0f, 0f, 0f}, {1f, 0f, 0f}, {1f, 0f, 1f}, {0f, 0f, 1f},
            {0f, 1f, 0f}, {1f, 1f, 0f}, {1f, 1f, 1f}, {0f, 1f, 1f}
    };

    /**
     * Per-thread cache of lattice densities keyed by packCellKey. The collision variant has its
     * own table, so render and collision samples never read each other's entries.
     */
    private static final ThreadLocal<LongFloatMemo> LATTICE_DENSITY_MEMO =
            ThreadLocal.withInitial(() -> new LongFloatMemo(32768));
    private static final ThreadLocal<LongFloatMemo> COLLISION_LATTICE_DENSITY_MEMO =
            ThreadLocal.withInitial(() -> new LongFloatMemo(32768));

    /** Sculpted block entities in the 3x3x3 neighbourhood of a cell. */
    private static final class SculptNeighborhood {
        /**
         * Shared empty result, so cells without sculpted neighbours allocate nothing and all point
         * at one instance.
         */
        private static final SculptNeighborhood EMPTY =
                new SculptNeighborhood(new BlockEntity[0], new int[0], new int[0], new int[0], 0);
        /**
         * Parallel arrays: entity i sits at block (xs[i], ys[i], zs[i]), and only the first count
         * entries are meaningful.
         */
        private final BlockEntity[] entities;
        private final int[] xs;
        private final int[] ys;
        private final int[] zs;
        private final int count;

        private SculptNeighborhood(BlockEntity[] entities, int[] xs, int[] ys, int[] zs, int count) {
            this.entities = entities;
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.count = count;
        }
    }

    /** Per-thread scratch reused across neighbourhood builds (filled and cleared per call). */
    private static final class NeighborhoodScratch {
        /**
         * 27 slots hold every block of a 3x3x3 neighbourhood, so the builder cannot overrun them.
         */
        private final BlockEntity[] entities = new BlockEntity[27];
        private final int[] xs = new int[27];
        private final int[] ys = new int[27];
        private final int[] zs = new int[27];
    }

    /**
     * Per-thread caches: sculpt neighbourhoods per cell, carrier entities per block (one table per
     * mode, since collision drops snow overlays), and unified baseline densities per node.
     */
    private static final ThreadLocal<LongObjectMemo<SculptNeighborhood>> SCULPT_NEIGHBORHOOD_MEMO =
            ThreadLocal.withInitial(() -> new LongObjectMemo<>(4096));
    private static final ThreadLocal<LongObjectMemo<Object>> UNIFIED_CARRIER_MEMO =
            ThreadLocal.withInitial(() -> new LongObjectMemo<>(4096));
    private static final ThreadLocal<LongObjectMemo<Object>> UNIFIED_CARRIER_COLLISION_MEMO =
            ThreadLocal.withInitial(() -> new LongObjectMemo<>(4096));
    /**
     * Marker cached for blocks that have no carrier. It is needed because LongObjectMemo.get
     * answers null on a miss, so a stored null would look like one.
     */
    private static final Object NO_CARRIER = new Object();
    private static final ThreadLocal<LongFloatMemo> UNIFIED_BASELINE_MEMO =
            ThreadLocal.withInitial(() -> new LongFloatMemo(32768));
    /**
     * Per-thread origin for the relative keys built by unifiedBaselineKey; Integer.MIN_VALUE in
     * slot 0 means no origin has been chosen yet.
     */
    private static final ThreadLocal<int[]> UNIFIED_BASELINE_ORIGIN =
            ThreadLocal.withInitial(() -> new int[]{Integer.MIN_VALUE, 0, 0});
    /**
     * Largest per-axis distance from the origin that still packs into 16 bits: offsets up to
     * ±30000 stay distinct inside the signed 16-bit range.
     */
    private static final int UNIFIED_BASELINE_ORIGIN_RANGE = 30_000;

    private SurfaceNetDensityField() {
    }

    /**
     * Empties every memo of the calling thread only. Other threads keep their entries until they
     * clear their own, which maybeClearThreadMemo arranges.
     */
    public static void clearThreadMemo() {
        SCULPT_CORNER_MEMO.get().clear();
        LATTICE_DENSITY_MEMO.get().clear();
        COLLISION_LATTICE_DENSITY_MEMO.get().clear();
        SCULPT_NEIGHBORHOOD_MEMO.get().clear();
        UNIFIED_CARRIER_MEMO.get().clear();
        UNIFIED_CARRIER_COLLISION_MEMO.get().clear();
        UNIFIED_BASELINE_MEMO.get().clear();
    }

    // ── Memo epoch ──
    // Callers advance the epoch whenever world state feeding the density
    // field changes; each thread clears its local memos lazily on its next
    // query, once per epoch instead of once per call.
    private static final AtomicInteger MEMO_EPOCH = new AtomicInteger();
    /**
     * Last epoch this thread reconciled. It starts at -1, which differs from the initial global
     * epoch of 0, so the first maybeClearThreadMemo call on a thread always clears.
     */
    private static final ThreadLocal<int[]> MEMO_LOCAL_EPOCH =
            ThreadLocal.withInitial(() -> new int[]{-1});

    /**
     * Marks the density memos as stale. Never clears directly —
     * threads reconcile lazily via {@link #maybeClearThreadMemo()}.
     */
    public static void advanceMemoEpoch() {
        // Only bumps the shared counter. maybeClearThreadMemo compares by equality, so wrapping
        // past Integer.MAX_VALUE still registers as a change.
        MEMO_EPOCH.incrementAndGet();
    }

    /** Current epoch. */
    public static int memoEpoch() {
        return MEMO_EPOCH.get();
    }

    /** Clears this thread's memos once per epoch change. */
    public static void maybeClearThreadMemo() {
        // The memos are cleared before the new epoch is recorded. An advance that lands after
        // MEMO_EPOCH is read leaves the stored value behind, so the next call clears again instead
        // of missing it.
        int[] local = MEMO_LOCAL_EPOCH.get();
        int epoch = MEMO_EPOCH.get();
        if (local[0] != epoch) {
            clearThreadMemo();
            local[0] = epoch;
        }
    }

    /**
     * Example: 0.49995 counts as inside, while 0.49985 lies below the 0.4999 cutoff and does not.
     */
    public static boolean isInside(float density) {
        return density >= ISOLEVEL - ISOLEVEL_EPSILON;
    }

    /**
     * Null, air, blocks holding fluid and snow overlays are never solid; every other block also
     * needs SmoothTerrainConfigManager to list it.
     */
    public static boolean isSurfaceSolid(BlockState state) {
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && !isVisualSnowOverlay(state)
                && SmoothTerrainConfigManager.isWhitelistedBlock(state);
    }

    public static boolean isVisualSnowOverlay(BlockState state) {
        // Combines the state-only checks for vanilla soft snow and for the dedicated snow sculpted
        // block.
        return state != null && isVisualSnowOverlay(SnowSculptedBlock.isVanillaSoftSnow(state), state.getBlock() instanceof SnowSculptedBlock);
    }

    /**
     * Either flag alone marks the block as a snow overlay.
     */
    static boolean isVisualSnowOverlay(boolean vanillaLayerOrFullSnow, boolean dedicatedSnow) {
        return vanillaLayerOrFullSnow || dedicatedSnow;
    }

    /**
     * Extends the state check with the shovel-sculpted case. Its snow-overlay flag lives on the
     * block entity, so the level and position are needed to read it.
     */
    public static boolean isVisualSnowOverlay(BlockGetter level, BlockPos pos, BlockState state) {
        if (isVisualSnowOverlay(state)) {
            return true;
        }
        if (level == null || pos == null || state == null
                || !(state.getBlock() instanceof ShovelSculptedBlock)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ShovelSculptedBlockEntity shovel && shovel.isSnowOverlay();
    }

    /**
     * Whether the state is a real physical surface source. Snow overlays are excluded;
     * sculpted blocks always count.
     */
    public static boolean isPhysicalSurfaceSource(BlockState state) {
        // Unlike isSurfaceSolid, sculpted and shovel-sculpted blocks pass without the whitelist
        // check. The one-argument snow test sees only the state, so shovel snow overlays still
        // pass here.
        if (state == null || state.isAir() || !state.getFluidState().isEmpty() || isVisualSnowOverlay(state)) {
            return false;
        }
        return state.getBlock() instanceof SculptedBlock
                || state.getBlock() instanceof ShovelSculptedBlock
                || isSurfaceSolid(state);
    }

    /** Like {@link #isPhysicalSurfaceSource(BlockState)}, also excluding shovel-sculpted snow overlays. */
    public static boolean isPhysicalSurfaceSource(BlockGetter level, BlockPos pos, BlockState state) {
        // Adds the block-entity check that rejects shovel-sculpted blocks flagged as snow
        // overlays.
        if (!isPhysicalSurfaceSource(state)) {
            return false;
        }
        return !isVisualSnowOverlay(level, pos, state);
    }

    /**
     * Same as isSurfaceSolid, except that sculpted and shovel-sculpted blocks always answer false.
     */
    public static boolean shouldUseSurfaceCollision(BlockState state) {
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && !(state.getBlock() instanceof SculptedBlock)
                && !(state.getBlock() instanceof ShovelSculptedBlock)
                && !isVisualSnowOverlay(state)
                && SmoothTerrainConfigManager.isWhitelistedBlock(state);
    }

    /** Whether any block in the 3x3x3 neighbourhood of {@code pos} is a sculpted block. */
    public static boolean hasDynamicSculptNeighbor(BlockGetter level, BlockPos pos) {
        // Scans the 27 blocks and returns at the first sculpted or shovel-sculpted block that is
        // not a snow overlay. The mutable position is per thread, so no other thread moves it
        // mid-scan.
        BlockPos.MutableBlockPos sample = SCULPT_NEIGHBOR_POS.get();
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    sample.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(sample);
                    if (!isVisualSnowOverlay(level, sample, state) && (state.getBlock() instanceof SculptedBlock
                            || state.getBlock() instanceof ShovelSculptedBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether any block from -1 to +3 on each axis around {@code pos} is a sculpted block. */
    public static boolean hasNearbySculptedBlock(BlockGetter level, BlockPos pos) {
        // Scans a 5x5x5 box from -1 to +3 on each axis (125 lookups) with the same test as
        // hasDynamicSculptNeighbor, returning at the first hit.
        BlockPos.MutableBlockPos sample = NEARBY_SCULPT_POS.get();
        for (int y = -1; y <= 3; y++) {
            for (int z = -1; z <= 3; z++) {
                for (int x = -1; x <= 3; x++) {
                    sample.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(sample);
                    if (!isVisualSnowOverlay(level, sample, state) && (state.getBlock() instanceof SculptedBlock
                            || state.getBlock() instanceof ShovelSculptedBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static final ThreadLocal<BlockPos.MutableBlockPos> SCULPT_NEIGHBOR_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * Allocates a fresh eight-entry array; the Into variants fill an array supplied by the caller.
     */
    public static float[] sampleCellCornerDensities(BlockGetter level, BlockPos cellPos) {
        float[] out = new float[8];
        sampleCellCornerDensitiesInto(level, cellPos, out);
        return out;
    }

    public static void sampleCellCornerDensitiesInto(BlockGetter level, BlockPos cellPos, float[] out) {
        sampleCellCornerDensitiesInto(level, cellPos.getX(), cellPos.getY(), cellPos.getZ(), out, false);
    }

    public static void sampleCellCornerDensitiesInto(BlockGetter level, int cellX, int cellY, int cellZ, float[] out) {
        sampleCellCornerDensitiesInto(level, cellX, cellY, cellZ, out, false);
    }

    public static void sampleCollisionCellCornerDensitiesInto(BlockGetter level, BlockPos cellPos, float[] out) {
        sampleCellCornerDensitiesInto(level, cellPos.getX(), cellPos.getY(), cellPos.getZ(), out, true);
    }

    public static void sampleCollisionCellCornerDensitiesInto(BlockGetter level, int cellX, int cellY, int cellZ, float[] out) {
        sampleCellCornerDensitiesInto(level, cellX, cellY, cellZ, out, true);
    }

    /**
     * Samples the eight lattice points of the cell in CORNER_OFFSETS order, so out[i] is the
     * density at corner i. Each point is cached, so neighbouring cells share their common corners.
     * Throws IllegalArgumentException when out is null or shorter than eight.
     */
    private static void sampleCellCornerDensitiesInto(
            BlockGetter level,
            int cellX,
            int cellY,
            int cellZ,
            float[] out,
            boolean collision) {
        if (out == null || out.length < 8) {
            throw new IllegalArgumentException("densities muss mindestens 8 Werte aufnehmen");
        }

        out[0] = sampleLatticeDensity(level, cellX, cellY, cellZ, collision);
        out[1] = sampleLatticeDensity(level, cellX + 1, cellY, cellZ, collision);
        out[2] = sampleLatticeDensity(level, cellX + 1, cellY, cellZ + 1, collision);
        out[3] = sampleLatticeDensity(level, cellX, cellY, cellZ + 1, collision);
        out[4] = sampleLatticeDensity(level, cellX, cellY + 1, cellZ, collision);
        out[5] = sampleLatticeDensity(level, cellX + 1, cellY + 1, cellZ, collision);
        out[6] = sampleLatticeDensity(level, cellX + 1, cellY + 1, cellZ + 1, collision);
        out[7] = sampleLatticeDensity(level, cellX, cellY + 1, cellZ + 1, collision);
    }

    public static float sampleLatticeDensity(BlockGetter level, int cellX, int cellY, int cellZ) {
        return sampleLatticeDensity(level, cellX, cellY, cellZ, false);
    }

    public static float sampleCollisionLatticeDensity(BlockGetter level, int cellX, int cellY, int cellZ) {
        return sampleLatticeDensity(level, cellX, cellY, cellZ, true);
    }

    /**
     * NaN marks a cache miss in LongFloatMemo, so a computed value is stored and returned as is. A
     * NaN result would be recomputed on every call.
     */
    private static float sampleLatticeDensity(BlockGetter level, int cellX, int cellY, int cellZ, boolean collision) {
        long key = packCellKey(cellX, cellY, cellZ);
        LongFloatMemo memo = collision ? COLLISION_LATTICE_DENSITY_MEMO.get() : LATTICE_DENSITY_MEMO.get();
        float cached = memo.get(level, key);
        if (!Float.isNaN(cached)) {
            return cached;
        }
        float value = computeLatticeDensity(level, cellX, cellY, cellZ, collision);
        memo.put(level, key, value);
        return value;
    }

    /**
     * A lattice point is the shared corner of the eight blocks spanning cellX-1..cellX, and
     * likewise on y and z. Each block is asked for its density at the corner facing the point, so
     * the block at cellX-1 reports its x = 1 corner. The result is the mean of the eight, capped
     * by their largest face displacement. Example: seven solid blocks give a mean of 0.875, and a
     * displacement of 0.6 caps it at 0.4, which moves the point outside.
     */
    private static float computeLatticeDensity(BlockGetter level, int cellX, int cellY, int cellZ, boolean collision) {
        float sum = 0f;
        float maxDisplacement = 0f;
        BlockPos.MutableBlockPos blockPos = LATTICE_DENSITY_POS.get();

        for (int ox = -1; ox <= 0; ox++) {
            for (int oy = -1; oy <= 0; oy++) {
                for (int oz = -1; oz <= 0; oz++) {
                    blockPos.set(cellX + ox, cellY + oy, cellZ + oz);
                    // Unpacks the packDensitySample layout: density in the low 32 bits,
                    // displacement in the high 32.
                    long packed = sampleBlockCornerDensityPacked(level, blockPos, -ox, -oy, -oz, collision);
                    float density = Float.intBitsToFloat((int) packed);
                    float disp = Float.intBitsToFloat((int) (packed >>> 32));
                    sum += density;
                    if (disp > maxDisplacement) {
                        maxDisplacement = disp;
                    }
                }
            }
        }

        float value = sum / 8f;
        // The cap only ever lowers the mean; a displacement of 1 or more drives it to 0.
        if (maxDisplacement > 0f) {
            value = Math.min(value, Math.max(0f, 1f - maxDisplacement));
        }
        return value;
    }

    /**
     * Per-thread scratch positions, each serving its own methods, so threads never share a
     * position.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> LATTICE_DENSITY_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> STATIC_MASK_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> NEARBY_SCULPT_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /**
     * Nodes per block edge on the unified grid. A node coordinate is the world coordinate times 8,
     * so node 19 lies at 2.375.
     */
    public static final int UNIFIED_SUBDIVISIONS = 8;
    /** Tolerance for treating two node densities as tied. */
    private static final float UNIFIED_NODE_TIE_EPSILON = 1.0e-7f;

    /** Frame-local view of sculpt volumes and baseline density. */
    public interface SculptVolumeSnapshotResolver {
        /**
         * Frame view of one block entity's volume; null means the frame has no view for it.
         */
        SculptVolumeField.Snapshot resolve(BlockEntity blockEntity);

        /** Captured baseline density at a world position; non-finite values are treated as unknown. */
        float capturedBaselineDensity(double x, double y, double z);
    }

    /**
     * Samples live world state, without a frame snapshot.
     */
    public static float sampleUnifiedDensity(
            BlockGetter level, double x, double y, double z, boolean collision) {
        return sampleUnifiedDensity(level, x, y, z, collision, null);
    }

    /**
     * Density on the unified node grid ({@link #UNIFIED_SUBDIVISIONS} nodes per block),
     * trilinearly interpolated between the eight surrounding nodes.
     */
    public static float sampleUnifiedDensity(
            BlockGetter level,
            double x,
            double y,
            double z,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots) {
        // Scales into node space and interpolates trilinearly between the eight surrounding nodes.
        // Example: x = 2.3 gives fx = 18.4, so the x nodes are 18 and 19 with tx ≈ 0.4.
        int n = UNIFIED_SUBDIVISIONS;
        double fx = x * n;
        double fy = y * n;
        double fz = z * n;
        int nx = fastFloor(fx);
        int ny = fastFloor(fy);
        int nz = fastFloor(fz);
        float tx = (float) (fx - nx);
        float ty = (float) (fy - ny);
        float tz = (float) (fz - nz);

        float c000 = unifiedNode(level, nx, ny, nz, collision, snapshots);
        float c100 = unifiedNode(level, nx + 1, ny, nz, collision, snapshots);
        float c010 = unifiedNode(level, nx, ny + 1, nz, collision, snapshots);
        float c110 = unifiedNode(level, nx + 1, ny + 1, nz, collision, snapshots);
        float c001 = unifiedNode(level, nx, ny, nz + 1, collision, snapshots);
        float c101 = unifiedNode(level, nx + 1, ny, nz + 1, collision, snapshots);
        float c011 = unifiedNode(level, nx, ny + 1, nz + 1, collision, snapshots);
        float c111 = unifiedNode(level, nx + 1, ny + 1, nz + 1, collision, snapshots);

        // Interpolates along x first, then y, then z.
        float c00 = lerp(c000, c100, tx);
        float c10 = lerp(c010, c110, tx);
        float c01 = lerp(c001, c101, tx);
        float c11 = lerp(c011, c111, tx);
        float c0 = lerp(c00, c10, ty);
        float c1 = lerp(c01, c11, ty);
        return lerp(c0, c1, tz);
    }

    /** Density at one unified node: the baseline, lowered by any covering active carrier. */
    public static float unifiedNode(
            BlockGetter level,
            int nodeX,
            int nodeY,
            int nodeZ,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots) {
        // Without a snapshot, the baseline comes from the memoized live lattice. With one, it is
        // read from the snapshot at the node's world position, and a non-finite value is taken as
        // fully solid (1.0). Carriers can then only lower it.
        float macro;
        if (snapshots == null) {
            macro = unstoredUnifiedNode(level, nodeX, nodeY, nodeZ, collision);
        } else {
            double inverse = 1.0 / UNIFIED_SUBDIVISIONS;
            // Dividing node coordinates by 8 gives the world point where the snapshot is read.
            macro = snapshots.capturedBaselineDensity(nodeX * inverse, nodeY * inverse, nodeZ * inverse);
            if (!Float.isFinite(macro)) {
                macro = 1.0f;
            }
        }
        return sharedUnifiedNode(level, nodeX, nodeY, nodeZ, collision, snapshots, macro, null);
    }

    /**
     * A node on a block face, edge or corner is shared by up to eight blocks, so every candidate
     * owner is asked for its carrier value, and the lowest one under the baseline wins. Example:
     * node (16, 5, 0) has local x 0 and z 0, which gives four candidates: x blocks 2 (local 0) and
     * 1 (local 8), crossed with z blocks 0 (local 0) and -1 (local 8). When owners is supplied, it
     * collects every block tying at the minimum. It is marked overflowed when an add is refused,
     * or when a snapshot is missing for an active live volume.
     */
    private static float sharedUnifiedNode(
            BlockGetter level,
            int nodeX,
            int nodeY,
            int nodeZ,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots,
            float macroBaseline,
            SculptVolumeMesher.OwnerTies owners) {
        int blockX = unifiedOwnerBlock(nodeX);
        int blockY = unifiedOwnerBlock(nodeY);
        int blockZ = unifiedOwnerBlock(nodeZ);
        int localX = unifiedLocalNode(nodeX);
        int localY = unifiedLocalNode(nodeY);
        int localZ = unifiedLocalNode(nodeZ);
        // Starting from the baseline means a carrier only counts when it lies below it.
        float density = macroBaseline;
        boolean snapshotIncomplete = false;
        if (owners != null) {
            owners.clear();
        }
        int xCount = sharedNodeAxisCandidateCount(localX);
        int yCount = sharedNodeAxisCandidateCount(localY);
        int zCount = sharedNodeAxisCandidateCount(localZ);
        for (int zIndex = 0; zIndex < zCount; zIndex++) {
            int ownerZ = sharedNodeAxisCandidateBlock(blockZ, zIndex);
            int localCarrierZ = sharedNodeAxisCandidateLocal(localZ, zIndex);
            for (int yIndex = 0; yIndex < yCount; yIndex++) {
                int ownerY = sharedNodeAxisCandidateBlock(blockY, yIndex);
                int localCarrierY = sharedNodeAxisCandidateLocal(localY, yIndex);
                for (int xIndex = 0; xIndex < xCount; xIndex++) {
                    int ownerX = sharedNodeAxisCandidateBlock(blockX, xIndex);
                    int localCarrierX = sharedNodeAxisCandidateLocal(localX, xIndex);
                    // Blocks without a cached carrier entity are skipped.
                    BlockEntity blockEntity = storedCarrierAt(level, ownerX, ownerY, ownerZ, collision);
                    if (blockEntity == null) {
                        continue;
                    }
                    float carrier;
                    // With a snapshot resolver, the frame view decides. A missing view for a
                    // volume that is active live flags the result as incomplete instead of reading
                    // live data.
                    if (snapshots != null) {
                        SculptVolumeField.Snapshot snapshot = snapshots.resolve(blockEntity);
                        if (snapshot == null) {
                            if (hasActiveVolume(blockEntity)) {
                                snapshotIncomplete = true;
                            }
                            continue;
                        }
                        if (!snapshot.isActive()) {
                            continue;
                        }
                        // Scales the unsigned sample by 1/255, so 255 gives 1.0 and 128 about
                        // 0.502.
                        carrier = snapshot.getUnsigned(localCarrierX, localCarrierY, localCarrierZ) / 255.0f;
                    } else {
                        SculptVolumeField carrierField = ((SculptVolumeOwner) blockEntity).getSculptVolume();
                        if (carrierField == null || !carrierField.isActive()) {
                            continue;
                        }
                        carrier = carrierField.getUnsigned(localCarrierX, localCarrierY, localCarrierZ) / 255.0f;
                    }
                    // Keep the lowest carrier density; owners tying at that minimum are all recorded.
                    if (carrier < density - UNIFIED_NODE_TIE_EPSILON) {
                        density = carrier;
                        // When the minimum drops, the owners recorded for the old minimum no
                        // longer tie and are discarded.
                        if (owners != null) {
                            owners.clear();
                            // An owner is recorded only when the new minimum is also below the
                            // baseline by more than the tie tolerance; a refused add marks the set
                            // incomplete.
                            if (carrier < macroBaseline - UNIFIED_NODE_TIE_EPSILON
                                    && !owners.add(BlockPos.asLong(ownerX, ownerY, ownerZ))) {
                                snapshotIncomplete = true;
                            }
                        }
                    } else if (owners != null
                            && carrier < macroBaseline - UNIFIED_NODE_TIE_EPSILON
                            && Math.abs(carrier - density) <= UNIFIED_NODE_TIE_EPSILON
                            && !owners.add(BlockPos.asLong(ownerX, ownerY, ownerZ))) {
                        // Reached for a carrier that lies within the tie tolerance of the current
                        // minimum and below the baseline, but whose add was refused.
                        snapshotIncomplete = true;
                    }
                }
            }
        }
        if (owners != null) {
            // If nothing ended below the baseline, the baseline decided the value and no block
            // owns it.
            if (density >= macroBaseline - UNIFIED_NODE_TIE_EPSILON) {
                owners.clear();
            }
            // markOverflowed tells the caller that the owner set cannot be taken as complete.
            if (snapshotIncomplete) {
                owners.markOverflowed();
            }
        }
        return density;
    }

    /**
     * Memoized live baseline per node. Render and collision share one table and are separated by
     * the top key bit from unifiedBaselineKey.
     */
    private static float unstoredUnifiedNode(BlockGetter level, int nodeX, int nodeY, int nodeZ, boolean collision) {
        // The key is built before the lookup, so a re-centring clear inside unifiedBaselineKey
        // cannot leave a stale hit behind.
        long key = unifiedBaselineKey(nodeX, nodeY, nodeZ, collision);
        LongFloatMemo memo = UNIFIED_BASELINE_MEMO.get();
        float cached = memo.get(level, key);
        if (!Float.isNaN(cached)) {
            return cached;
        }
        float value = unstoredNode(level, nodeX, nodeY, nodeZ, collision);
        memo.put(level, key, value);
        return value;
    }

    /**
     * Packs node offsets from a per-thread origin into 16 bits per axis: x in bits 32-47, z in
     * 16-31, y in 0-15 and collision in bit 63. A node more than UNIFIED_BASELINE_ORIGIN_RANGE
     * from the origin on any axis re-centres the origin on it and clears the baseline memo,
     * because old keys would then stand for other nodes. Example: origin (100, 64, -50) and node
     * (108, 70, -40) give (8 << 32) | (10 << 16) | 6. A negative offset such as -3 masks to
     * 0xFFFD.
     */
    private static long unifiedBaselineKey(int nodeX, int nodeY, int nodeZ, boolean collision) {
        int[] origin = UNIFIED_BASELINE_ORIGIN.get();
        if (origin[0] == Integer.MIN_VALUE
                || Math.abs(nodeX - origin[0]) > UNIFIED_BASELINE_ORIGIN_RANGE
                || Math.abs(nodeY - origin[1]) > UNIFIED_BASELINE_ORIGIN_RANGE
                || Math.abs(nodeZ - origin[2]) > UNIFIED_BASELINE_ORIGIN_RANGE) {
            origin[0] = nodeX;
            origin[1] = nodeY;
            origin[2] = nodeZ;
            UNIFIED_BASELINE_MEMO.get().clear();
        }
        long dx = (nodeX - origin[0]) & 0xFFFFL;
        long dy = (nodeY - origin[1]) & 0xFFFFL;
        long dz = (nodeZ - origin[2]) & 0xFFFFL;
        return (collision ? 0x8000_0000_0000_0000L : 0L)
                | (dx << 32)
                | (dz << 16)
                | dy;
    }

    /**
     * Converts the node to world units (node 18 gives 2.25) and interpolates the block lattice
     * there.
     */
    private static float unstoredNode(BlockGetter level, int nodeX, int nodeY, int nodeZ, boolean collision) {
        int n = UNIFIED_SUBDIVISIONS;
        double inverse = 1.0 / n;
        return unifiedBaselineAt(level, nodeX * inverse, nodeY * inverse, nodeZ * inverse, collision);
    }

    /**
     * floorDiv keeps negative nodes in the right block: node -1 belongs to block -1, not 0.
     */
    static int unifiedOwnerBlock(int nodeCoordinate) {
        return Math.floorDiv(nodeCoordinate, UNIFIED_SUBDIVISIONS);
    }

    /**
     * floorMod gives the matching position inside that block: node -1 is local 7, and node 16 is
     * local 0.
     */
    static int unifiedLocalNode(int nodeCoordinate) {
        return Math.floorMod(nodeCoordinate, UNIFIED_SUBDIVISIONS);
    }

    static int sharedNodeAxisCandidateCount(int localNode) {
        // A node on a block face (local 0) is also the last node of the block below on that axis.
        return localNode == 0 ? 2 : 1;
    }

    /**
     * Candidate 0 is the node's own block. Candidate 1 is the block one lower on that axis, which
     * is only asked for local 0.
     */
    static int sharedNodeAxisCandidateBlock(int canonicalBlock, int candidateIndex) {
        return canonicalBlock - candidateIndex;
    }

    /**
     * The lower block sees the shared face node at its far index UNIFIED_SUBDIVISIONS, which is 8.
     */
    static int sharedNodeAxisCandidateLocal(int canonicalLocal, int candidateIndex) {
        return candidateIndex == 0 ? canonicalLocal : UNIFIED_SUBDIVISIONS;
    }

    /**
     * Trilinear interpolation of the eight lattice densities of the block cell that contains the
     * point.
     */
    static float unifiedBaselineAt(BlockGetter level, double x, double y, double z, boolean collision) {
        int cellX = fastFloor(x);
        int cellY = fastFloor(y);
        int cellZ = fastFloor(z);
        return densityAtCell(level, cellX, cellY, cellZ,
                (float) (x - cellX), (float) (y - cellY), (float) (z - cellZ), collision);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Whether a block carries an active high-resolution sculpt volume. */
    public static boolean isFineCoverageCarrier(BlockEntity blockEntity) {
        // Snow-overlay shovel entities never count, and neither does an owner whose volume is
        // missing or inactive.
        if (!(blockEntity instanceof SculptVolumeOwner owner)) {
            return false;
        }
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel && shovel.isSnowOverlay()) {
            return false;
        }
        SculptVolumeField volume = owner.getSculptVolume();
        return volume != null && volume.isActive();
    }

    /**
     * Cached per block and per mode; NO_CARRIER records a confirmed absence, so the block is not
     * looked up again until the memo clears. The cached entity is read live later, so each caller
     * checks whether its volume is active.
     */
    private static BlockEntity storedCarrierAt(
            BlockGetter level,
            int x,
            int y,
            int z,
            boolean collision) {
        long key = packCellKey(x, y, z);
        LongObjectMemo<Object> memo = (collision ? UNIFIED_CARRIER_COLLISION_MEMO : UNIFIED_CARRIER_MEMO).get();
        Object cached = memo.get(level, key);
        if (cached != null) {
            return cached == NO_CARRIER ? null : (BlockEntity) cached;
        }
        BlockEntity value = storedCarrierUncached(level, x, y, z, collision);
        memo.put(level, key, value == null ? NO_CARRIER : value);
        return value;
    }

    /**
     * Returns the block entity only for sculpted or shovel-sculpted blocks whose entity owns a
     * non-null sculpt volume; collision mode also drops shovel snow overlays. Whether the volume
     * is active is left to the caller.
     */
    private static BlockEntity storedCarrierUncached(
            BlockGetter level,
            int x,
            int y,
            int z,
            boolean collision) {
        BlockPos.MutableBlockPos blockPos = UNIFIED_NODE_POS.get();
        blockPos.set(x, y, z);
        BlockState state = level.getBlockState(blockPos);
        if (!(state.getBlock() instanceof SculptedBlock)
                && !(state.getBlock() instanceof ShovelSculptedBlock)) return null;
        BlockEntity blockEntity = level.getBlockEntity(blockPos);
        if (blockEntity instanceof SculptVolumeOwner owner) {
            if (collision
                    && blockEntity instanceof ShovelSculptedBlockEntity shovel
                    && shovel.isSnowOverlay()) {
                return null;
            }
            return owner.getSculptVolume() == null ? null : blockEntity;
        }
        return null;
    }

    private static final ThreadLocal<BlockPos.MutableBlockPos> UNIFIED_NODE_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * Render-mode sampling from live state.
     */
    public static float sampleContinuousDensity(BlockGetter level, double x, double y, double z) {
        return sampleContinuousDensity(level, x, y, z, false, null);
    }

    /**
     * Render-mode sampling through a frame snapshot, without owner reporting.
     */
    public static float sampleContinuousDensity(
            BlockGetter level,
            double x,
            double y,
            double z,
            SculptVolumeSnapshotResolver snapshots) {
        return sampleContinuousDensity(level, x, y, z, false, snapshots);
    }

    /**
     * Collision-mode sampling from live state.
     */
    public static float sampleContinuousCollisionDensity(BlockGetter level, double x, double y, double z) {
        return sampleContinuousDensity(level, x, y, z, true, null);
    }

    /**
     * Collision sampling from live state that also reports the owning blocks through owners.
     */
    public static float sampleContinuousCollisionDensity(
            BlockGetter level,
            double x,
            double y,
            double z,
            SculptVolumeMesher.OwnerTies owners) {
        return sampleContinuousDensityWithOwners(level, x, y, z, true, null, owners);
    }

    /**
     * Render sampling through a snapshot that also reports the owning blocks.
     */
    public static float sampleContinuousDensity(
            BlockGetter level,
            double x,
            double y,
            double z,
            SculptVolumeSnapshotResolver snapshots,
            SculptVolumeMesher.OwnerTies owners) {
        return sampleContinuousDensityWithOwners(level, x, y, z, false, snapshots, owners);
    }

    /**
     * Mirrors sampleContinuousDensity while filling owners. A non-finite baseline is reported as
     * solid with the set marked overflowed. A baseline already outside returns with the set empty.
     * An exact unified node resolves its owners through sharedUnifiedNode. Other points fall back
     * to interpolation, where no single node owns the value.
     */
    private static float sampleContinuousDensityWithOwners(
            BlockGetter level,
            double x,
            double y,
            double z,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots,
            SculptVolumeMesher.OwnerTies owners) {
        // Without an owner set, the plain path is used unchanged.
        if (owners == null) {
            return sampleContinuousDensity(level, x, y, z, collision, snapshots);
        }
        // Cleared up front, so every return below leaves either an empty set or one that reflects
        // only this sample.
        owners.clear();

        int cellX = fastFloor(x);
        int cellY = fastFloor(y);
        int cellZ = fastFloor(z);
        float dx = (float) (x - cellX);
        float dy = (float) (y - cellY);
        float dz = (float) (z - cellZ);
        // The snapshot baseline is read at the exact point rather than interpolated from nodes.
        float density = snapshots == null
                ? densityAtCell(level, cellX, cellY, cellZ, dx, dy, dz, collision)
                : snapshots.capturedBaselineDensity(x, y, z);
        if (!Float.isFinite(density)) {
            owners.clear();
            owners.markOverflowed();
            return 1.0f;
        }
        if (macroDensityReturnsBeforeSculptScan(density)) {
            owners.clear();
            return density;
        }

        // Example: x = 2.375 scales to exactly 19, which is an exact node; x = 2.3 scales to 18.4
        // and falls through.
        int meshX = exactUnifiedMeshNodeCoordinate(x);
        int meshY = exactUnifiedMeshNodeCoordinate(y);
        int meshZ = exactUnifiedMeshNodeCoordinate(z);
        if (meshX != Integer.MIN_VALUE && meshY != Integer.MIN_VALUE && meshZ != Integer.MIN_VALUE) {
            // An exact node takes the shared-node path, which fills owners with every tying block.
            return sharedUnifiedNode(level, meshX, meshY, meshZ, collision, snapshots, density, owners);
        }

        // Live sampling with no sculpted entity around the cell keeps the baseline and leaves the
        // owner set empty.
        if (snapshots == null && sculptNeighborhood(level, cellX, cellY, cellZ).count <= 0) {
            return density;
        }
        return sampleUnifiedMeshNodeWithOwner(level, x, y, z, collision, snapshots, density, owners);
    }

    /**
     * Resolves an exact node through sharedUnifiedNode. Any other point is marked overflowed and
     * interpolated over the unified grid, which re-derives the baselines at its eight nodes
     * instead of using macroBaseline.
     */
    private static float sampleUnifiedMeshNodeWithOwner(
            BlockGetter level,
            double x,
            double y,
            double z,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots,
            float macroBaseline,
            SculptVolumeMesher.OwnerTies owners) {
        int meshX = exactUnifiedMeshNodeCoordinate(x);
        int meshY = exactUnifiedMeshNodeCoordinate(y);
        int meshZ = exactUnifiedMeshNodeCoordinate(z);
        if (meshX != Integer.MIN_VALUE && meshY != Integer.MIN_VALUE && meshZ != Integer.MIN_VALUE) {
            return sharedUnifiedNode(level, meshX, meshY, meshZ, collision, snapshots, macroBaseline, owners);
        }

        // A fractional mesh coordinate has no canonical unified node; the owner
        // set is flagged as overflowed instead of being reported empty.
        owners.markOverflowed();
        return sampleUnifiedDensity(level, x, y, z, collision, snapshots);
    }

    /** Returns the canonical unified mesh coordinate, or {@link Integer#MIN_VALUE} if there is none. */
    static int exactUnifiedMeshNodeCoordinate(double continuousCoordinate) {
        if (!Double.isFinite(continuousCoordinate)) {
            return Integer.MIN_VALUE;
        }
        double scaledCoordinate = continuousCoordinate * UNIFIED_SUBDIVISIONS;
        double nearestNode = Math.rint(scaledCoordinate);
        if (nearestNode < -Integer.MAX_VALUE
                || nearestNode > Integer.MAX_VALUE
                || Math.abs(scaledCoordinate - nearestNode) > 1.0e-7) {
            return Integer.MIN_VALUE;
        }
        return (int) nearestNode;
    }

    /** Same early return as in {@link #sampleContinuousDensity}. */
    static boolean macroDensityReturnsBeforeSculptScan(float macroDensity) {
        return Float.isFinite(macroDensity) && macroDensity < ISOLEVEL - ISOLEVEL_EPSILON;
    }

    /**
     * The baseline, from the live lattice or the snapshot, is checked first: a non-finite value
     * becomes 1.0, and a value below the inside threshold returns directly, since carriers only
     * lower density. Only points that are inside by the baseline go on to sculpt data.
     */
    private static float sampleContinuousDensity(
            BlockGetter level,
            double x,
            double y,
            double z,
            boolean collision,
            SculptVolumeSnapshotResolver snapshots) {
        int cellX = fastFloor(x);
        int cellY = fastFloor(y);
        int cellZ = fastFloor(z);

        float dx = (float) (x - cellX);
        float dy = (float) (y - cellY);
        float dz = (float) (z - cellZ);
        float density = snapshots == null
                ? densityAtCell(level, cellX, cellY, cellZ, dx, dy, dz, collision)
                : snapshots.capturedBaselineDensity(x, y, z);
        if (!Float.isFinite(density)) {
            return 1.0f;
        }

        if (density < ISOLEVEL - ISOLEVEL_EPSILON) {
            return density;
        }

        // Live sampling with no sculpted entity in the cell's 3x3x3 neighbourhood stays on the
        // baseline; the cut scan can only lower it.
        if (snapshots == null && sculptNeighborhood(level, cellX, cellY, cellZ).count <= 0) {
            float sculptDensity = sampleSculptCutDensityAt(
                    level,
                    (float) x,
                    (float) y,
                    (float) z,
                    collision,
                    snapshots);
            if (sculptDensity < 1.0f) {
                density = Math.min(density, sculptDensity);
            }
            return density;
        }
        // Otherwise the unified grid decides, with the baseline re-derived at each node.
        return sampleUnifiedDensity(level, x, y, z, collision, snapshots);
    }

    /**
     * Trilinear interpolation inside one block cell from its eight memoized lattice corners. The
     * corner variable suffixes here read x, z, y, so c001 is the corner one step up in y; the
     * lerps still run x, then y, then z.
     */
    private static float densityAtCell(
            BlockGetter level,
            int cellX,
            int cellY,
            int cellZ,
            float dx,
            float dy,
            float dz,
            boolean collision) {
        float c000 = sampleLatticeDensity(level, cellX, cellY, cellZ, collision);
        float c100 = sampleLatticeDensity(level, cellX + 1, cellY, cellZ, collision);
        float c110 = sampleLatticeDensity(level, cellX + 1, cellY, cellZ + 1, collision);
        float c010 = sampleLatticeDensity(level, cellX, cellY, cellZ + 1, collision);
        float c001 = sampleLatticeDensity(level, cellX, cellY + 1, cellZ, collision);
        float c101 = sampleLatticeDensity(level, cellX + 1, cellY + 1, cellZ, collision);
        float c111 = sampleLatticeDensity(level, cellX + 1, cellY + 1, cellZ + 1, collision);
        float c011 = sampleLatticeDensity(level, cellX, cellY + 1, cellZ + 1, collision);

        float c00 = lerp(c000, c100, dx);
        float c10 = lerp(c001, c101, dx);
        float c01 = lerp(c010, c110, dx);
        float c11 = lerp(c011, c111, dx);
        float c0 = lerp(c00, c10, dy);
        float c1 = lerp(c01, c11, dy);
        return lerp(c0, c1, dz);
    }

    /**
     * Lowest density over every sculpted entity in the 3x3x3 neighbourhood, each sampled in its
     * own block-local coordinates (lx = x minus the block's x). An active volume answers directly,
     * taken from the snapshot when one is supplied; otherwise the six face cuts are tried.
     * Reaching 0 stops the scan, since nothing can go lower.
     */
    private static float sampleSculptCutDensityAt(BlockGetter level, float x, float y, float z, boolean collision, SculptVolumeSnapshotResolver snapshots) {
        float density = 1f;
        int cx = fastFloor(x);
        int cy = fastFloor(y);
        int cz = fastFloor(z);
        SculptNeighborhood neighborhood = sculptNeighborhood(level, cx, cy, cz);
        for (int i = 0; i < neighborhood.count; i++) {
            BlockEntity be = neighborhood.entities[i];
            float lx = x - neighborhood.xs[i];
            float ly = y - neighborhood.ys[i];
            float lz = z - neighborhood.zs[i];
            SculptVolumeField.Snapshot snapshot = snapshots == null ? null : snapshots.resolve(be);
            boolean snapshotAuthority = snapshot != null;
            if ((snapshotAuthority && snapshot.isActive())
                    || (!snapshotAuthority && hasActiveVolume(be))) {
                float volumeDensity = snapshotAuthority
                        ? snapshot.sample(lx, ly, lz)
                        : ((SculptVolumeOwner) be).getSculptVolume().sample(lx, ly, lz);
                if (volumeDensity < density) {
                    density = volumeDensity;
                    if (density <= 0f) {
                        return 0f;
                    }
                }
                continue;
            }
            for (Direction direction : DIRECTIONS) {
                float faceDensity = sampleSculptCutDensityFromEntity(be, direction, lx, ly, lz, collision);
                if (faceDensity < density) {
                    density = faceDensity;
                    if (density <= 0f) {
                        return 0f;
                    }
                }
            }
        }
        return density;
    }

    /**
     * Largest face displacement over all six directions of every sculpted entity near the point;
     * entities with an active volume contribute 0 through sampleSculptDisplacementFromEntity.
     */
    public static float sampleSculptDisplacementMagnitudeAt(BlockGetter level, float x, float y, float z) {
        float max = 0f;
        int cx = fastFloor(x);
        int cy = fastFloor(y);
        int cz = fastFloor(z);
        SculptNeighborhood neighborhood = sculptNeighborhood(level, cx, cy, cz);
        for (int i = 0; i < neighborhood.count; i++) {
            BlockEntity be = neighborhood.entities[i];
            float lx = x - neighborhood.xs[i];
            float ly = y - neighborhood.ys[i];
            float lz = z - neighborhood.zs[i];
            for (Direction direction : DIRECTIONS) {
                float disp = sampleSculptDisplacementFromEntity(be, direction, lx, ly, lz);
                if (disp > max) {
                    max = disp;
                }
            }
        }
        return max;
    }

    /**
     * Expects vertex[0..2] as the world position and vertex[3..5] as the normal. Each axis
     * direction that the normal points along by more than 0.05 contributes its displacement at the
     * vertex, weighted by the alignment squared. The weighted mean, capped at 0.92, moves the
     * vertex against the normal. Example: normal (0.6, 0.8, 0) weights EAST 0.36 and UP 0.64;
     * displacements 0.2 and 0.5 give 0.392.
     */
    public static void applySculptDisplacementToWorldVertex(BlockGetter level, float[] vertex) {
        float nx = vertex[3];
        float ny = vertex[4];
        float nz = vertex[5];
        float normalLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal gives no direction to push along, so the vertex stays where it is.
        if (normalLength <= 1.0e-6f) {
            return;
        }
        nx /= normalLength;
        ny /= normalLength;
        nz /= normalLength;

        float x = vertex[0];
        float y = vertex[1];
        float z = vertex[2];

        float weightedDisplacement = 0f;
        float totalWeight = 0f;
        for (Direction direction : DIRECTIONS) {
            float alignment = nx * direction.getStepX() + ny * direction.getStepY() + nz * direction.getStepZ();
            // Directions nearly perpendicular to the normal, or opposite it, are skipped.
            if (alignment <= 0.05f) {
                continue;
            }
            float displacement = sampleSculptDisplacementAt(level, direction, x, y, z);
            if (displacement <= SCULPT_DISPLACEMENT_EPSILON) {
                continue;
            }
            float weight = alignment * alignment;
            weightedDisplacement += displacement * weight;
            totalWeight += weight;
        }

        // If no direction contributes, the vertex is left unchanged.
        if (totalWeight <= 1.0e-6f) {
            return;
        }
        float displacement = weightedDisplacement / totalWeight;
        if (displacement <= SCULPT_DISPLACEMENT_EPSILON) {
            return;
        }
        if (displacement > 0.92f) {
            displacement = 0.92f;
        }

        vertex[0] -= nx * displacement;
        vertex[1] -= ny * displacement;
        vertex[2] -= nz * displacement;
    }

    /**
     * Density of one block at one of its corners, packed with the displacement that lowered it.
     * Air and fluid give 0. Sculpted entities with a non-null getOriginalState give their active
     * volume's corner value, or else 1 minus the corner displacement, floored at 0. Shovel snow
     * overlays, snow sculpted blocks and other snow overlays give 0, and remaining sculpted blocks
     * give 1. Plain blocks give 1 only when isSurfaceSolid holds. Sculpted blocks are tested
     * before the whitelist, so they count even when not whitelisted.
     */
    private static long sampleBlockCornerDensityPacked(BlockGetter level, BlockPos blockPos,
                                                        int cornerOffsetX, int cornerOffsetY, int cornerOffsetZ,
                                                        boolean collision) {
        BlockState state = level.getBlockState(blockPos);
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
            return packDensitySample(0f, 0f);
        }

        if (state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock) {
            BlockEntity be = level.getBlockEntity(blockPos);
            if (be instanceof SculptedBlockEntity sculpted && sculpted.getOriginalState() != null) {
                if (sculpted.getSculptVolume().isActive()) {
                    return packDensitySample(activeCarrierCornerDensity(
                            sculpted.getSculptVolume(),
                            sculpted.getOriginalState(),
                            cornerOffsetX,
                            cornerOffsetY,
                            cornerOffsetZ), 0f);
                }
                // Example: a corner displacement of 0.3 gives density 0.7 and reports 0.3, so
                // computeLatticeDensity can cap the mean.
                float disp = sculptCornerDisplacement(sculpted, cornerOffsetX, cornerOffsetY, cornerOffsetZ);
                return packDensitySample(Math.max(0f, 1f - disp), disp);
            }
            if (be instanceof ShovelSculptedBlockEntity shovel && shovel.getOriginalState() != null) {
                if (shovel.isSnowOverlay()) {
                    return packDensitySample(0f, 0f);
                }
                if (shovel.getSculptVolume().isActive()) {
                    return packDensitySample(activeCarrierCornerDensity(
                            shovel.getSculptVolume(),
                            shovel.getOriginalState(),
                            cornerOffsetX,
                            cornerOffsetY,
                            cornerOffsetZ), 0f);
                }
                float disp = sculptCornerDisplacement(shovel, cornerOffsetX, cornerOffsetY, cornerOffsetZ);
                return packDensitySample(Math.max(0f, 1f - disp), disp);
            }
            if (state.getBlock() instanceof SnowSculptedBlock) {
                return packDensitySample(0f, 0f);
            }
            return packDensitySample(1f, 0f);
        }

        if (isVisualSnowOverlay(state)) {
            return packDensitySample(0f, 0f);
        }

        if (isSurfaceSolid(state)) {
            return packDensitySample(1f, 0f);
        }
        return packDensitySample(0f, 0f);
    }

    /**
     * A non-structural material yields 0 without reading the volume. Otherwise the volume is read
     * at the block corner, where offset 1 maps to index fixedScale (8), and the sample is scaled
     * by 1/255.
     */
    private static float activeCarrierCornerDensity(
            SculptVolumeField volume,
            BlockState originalState,
            int cornerOffsetX,
            int cornerOffsetY,
            int cornerOffsetZ) {
        float baseDensity = structuralCarrierBaseDensity(originalState);
        if (baseDensity <= 0f || volume == null) {
            return baseDensity;
        }
        int fixedScale = 8;
        return volume.getUnsigned(
                cornerOffsetX * fixedScale,
                cornerOffsetY * fixedScale,
                cornerOffsetZ * fixedScale) / 255.0f;
    }

    /** Active carriers only supply density for structural original materials. */
    private static float structuralCarrierBaseDensity(BlockState originalState) {
        return structuralCarrierBaseDensity(
                SurfaceExcavationTargets.isStructuralCarrierMaterial(originalState));
    }

    /**
     * Package-visible form of the rule: structural material gives full density 1, anything else
     * gives 0.
     */
    static float structuralCarrierBaseDensity(boolean structuralMaterial) {
        return structuralMaterial ? 1.0f : 0.0f;
    }

    /**
     * The density bits are masked to 32 bits first; without the mask, a set sign bit would
     * sign-extend over the displacement half. Example: density 1.0 with displacement 0 packs to
     * 0x3F800000.
     */
    private static long packDensitySample(float density, float displacement) {
        // Raw float bits: displacement in the high half, density in the low half.
        return ((long) Float.floatToRawIntBits(displacement) << 32)
                | (Float.floatToRawIntBits(density) & 0xFFFF_FFFFL);
    }

    /**
     * Reads the memoized per-entity corner table in sculptCornerIndex order, which differs from
     * cornerIndex order.
     */
    private static float sculptCornerDisplacement(SculptedBlockEntity be, int cornerOffsetX, int cornerOffsetY, int cornerOffsetZ) {
        float[] corners = aggregatedSculptCorners(be);
        return corners[sculptCornerIndex(cornerOffsetX, cornerOffsetY, cornerOffsetZ)];
    }

    private static float sculptCornerDisplacement(ShovelSculptedBlockEntity be, int cornerOffsetX, int cornerOffsetY, int cornerOffsetZ) {
        float[] corners = aggregatedSculptCorners(be);
        return corners[sculptCornerIndex(cornerOffsetX, cornerOffsetY, cornerOffsetZ)];
    }

    /**
     * Bit order is x, y, z: corner (1, 0, 1) maps to 5, and corner (0, 1, 0) maps to 2.
     */
    private static int sculptCornerIndex(int cornerOffsetX, int cornerOffsetY, int cornerOffsetZ) {
        return (cornerOffsetX << 2) | (cornerOffsetY << 1) | cornerOffsetZ;
    }

    /**
     * Per-thread corner tables keyed by entity identity. Entries hold entity references and live
     * until clearThreadMemo, so a change to an entity's grids is only seen after that clear.
     */
    private static final ThreadLocal<IdentityHashMap<Object, float[]>> SCULPT_CORNER_MEMO =
            ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Max displacement reach of this entity's face grids at each of its 8 cube
     * corners, indexed by {@link #sculptCornerIndex}. Each corner takes the
     * maximum of the three faces meeting there, evaluated with
     * {@link #tentMaxOnFace}. Results are memoized per entity on this thread.
     */
    private static float[] aggregatedSculptCorners(Object entity) {
        IdentityHashMap<Object, float[]> memo = SCULPT_CORNER_MEMO.get();
        float[] cached = memo.get(entity);
        if (cached != null) {
            return cached;
        }
        int size = sculptGridSize(entity);
        float[] corners = new float[8];
        if (entity instanceof SculptVolumeOwner owner && owner.getSculptVolume().isActive()) {
            // Active volumes supply their own density; no face displacement applies.
            memo.put(entity, corners);
            return corners;
        }
        // With fewer than two grid points per side there is no face grid, so every corner stays 0.
        if (size < 2) {
            memo.put(entity, corners);
            return corners;
        }
        int maxIndex = size - 1;
        // Each corner reads the three faces that meet there. The grid index follows the same u,v
        // mapping as sampleSculptDisplacementFromEntity: on DOWN, v = 1 - lz, so the z = 0 corner
        // sits at row maxIndex.
        for (int cx = 0; cx <= 1; cx++) {
            for (int cy = 0; cy <= 1; cy++) {
                for (int cz = 0; cz <= 1; cz++) {
                    float max = tentMaxOnFace(
                            sculptFaceGrid(entity, cy == 1 ? Direction.UP : Direction.DOWN),
                            size,
                            cx * maxIndex,
                            cy == 1 ? (cz * maxIndex) : (maxIndex - cz * maxIndex));
                    max = Math.max(max, tentMaxOnFace(
                            sculptFaceGrid(entity, cz == 1 ? Direction.SOUTH : Direction.NORTH),
                            size,
                            cz == 1 ? (cx * maxIndex) : (maxIndex - cx * maxIndex),
                            maxIndex - cy * maxIndex));
                    max = Math.max(max, tentMaxOnFace(
                            sculptFaceGrid(entity, cx == 1 ? Direction.EAST : Direction.WEST),
                            size,
                            cx == 1 ? (maxIndex - cz * maxIndex) : (cz * maxIndex),
                            maxIndex - cy * maxIndex));
                    corners[sculptCornerIndex(cx, cy, cz)] = max;
                }
            }
        }
        memo.put(entity, corners);
        return corners;
    }

    /**
     * Returns the displacement grid of one face, or null for other entity types, which
     * tentMaxOnFace turns into 0.
     */
    private static float[] sculptFaceGrid(Object entity, Direction face) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            return sculpted.getDisplacements(face);
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.getDisplacements(face);
        }
        return null;
    }

    /**
     * Largest displacement for one face direction over every sculpted entity near the point.
     */
    private static float sampleSculptDisplacementAt(BlockGetter level, Direction face, float x, float y, float z) {
        int cx = fastFloor(x);
        int cy = fastFloor(y);
        int cz = fastFloor(z);
        float max = 0f;
        SculptNeighborhood neighborhood = sculptNeighborhood(level, cx, cy, cz);
        for (int i = 0; i < neighborhood.count; i++) {
            BlockEntity be = neighborhood.entities[i];
            float disp = sampleSculptDisplacementFromEntity(be, face, x - neighborhood.xs[i], y - neighborhood.ys[i], z - neighborhood.zs[i]);
            if (disp > max) {
                max = disp;
            }
        }
        return max;
    }

    /**
     * Collects the block entities in the cell's 3x3x3 neighbourhood that are sculpted, or
     * shovel-sculpted without the snow-overlay flag, and caches them per cell. The && binds
     * tighter than ||, so the snow-overlay test applies only to the shovel case. The dx, dy, dz
     * walk fixes the entity order that the scans see.
     */
    private static SculptNeighborhood sculptNeighborhood(BlockGetter level, int cx, int cy, int cz) {
        long key = packCellKey(cx, cy, cz);
        LongObjectMemo<SculptNeighborhood> memo = SCULPT_NEIGHBORHOOD_MEMO.get();
        SculptNeighborhood cached = memo.get(level, key);
        if (cached != null) {
            return cached;
        }

        NeighborhoodScratch scratch = SCULPT_NEIGHBORHOOD_SCRATCH.get();
        int count = 0;
        BlockPos.MutableBlockPos neighborPos = SCULPT_NEIGHBORHOOD_BUILD_POS.get();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int nx = cx + dx;
                    int ny = cy + dy;
                    int nz = cz + dz;
                    neighborPos.set(nx, ny, nz);
                    BlockEntity be = level.getBlockEntity(neighborPos);
                    if (be instanceof SculptedBlockEntity
                            || be instanceof ShovelSculptedBlockEntity shovel && !shovel.isSnowOverlay()) {
                        scratch.entities[count] = be;
                        scratch.xs[count] = nx;
                        scratch.ys[count] = ny;
                        scratch.zs[count] = nz;
                        count++;
                    }
                }
            }
        }
        // The memo keeps right-sized copies; the thread-local scratch entity
        // slots are nulled so no block entity stays referenced.
        SculptNeighborhood neighborhood;
        if (count == 0) {
            neighborhood = SculptNeighborhood.EMPTY;
        } else {
            neighborhood = new SculptNeighborhood(
                    java.util.Arrays.copyOf(scratch.entities, count),
                    java.util.Arrays.copyOf(scratch.xs, count),
                    java.util.Arrays.copyOf(scratch.ys, count),
                    java.util.Arrays.copyOf(scratch.zs, count),
                    count);
        }
        java.util.Arrays.fill(scratch.entities, null);
        // Stored under the cell key; if the memo's limit drops it later, the neighbourhood is
        // rebuilt on the next query.
        memo.put(level, key, neighborhood);
        return neighborhood;
    }

    private static final ThreadLocal<BlockPos.MutableBlockPos> SCULPT_NEIGHBORHOOD_BUILD_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<NeighborhoodScratch> SCULPT_NEIGHBORHOOD_SCRATCH =
            ThreadLocal.withInitial(NeighborhoodScratch::new);

    /**
     * Fixed-size open-addressing hash map from long keys to objects, using linear probing. A slot
     * is live only while its tag equals the current stamp, so clearing bumps the stamp instead of
     * wiping the arrays. The table is bound to one BlockGetter by identity, and a call with any
     * other getter clears it first. Capacity is at least twice the entry limit, so a probe always
     * reaches a non-live slot and ends.
     */
    private static final class LongObjectMemo<T> {
        private static final int EMPTY = 0;
        private static final int BUSY = 1;

        private final int limit;
        private final long[] keys;
        private final T[] values;
        private final int[] tags;
        private final int[] activeSlots;
        private final int mask;

        /**
         * Starts at BUSY, so the zero-filled tags of a new table all read as empty.
         */
        private int stamp = 1;
        private int size;
        private BlockGetter owner;

        @SuppressWarnings("unchecked")
        private LongObjectMemo(int limit) {
            this.limit = limit;
            int capacity = tableCapacity(limit);
            keys = new long[capacity];
            values = (T[]) new Object[capacity];
            tags = new int[capacity];
            // Records the indices of filled slots, so clearing can null out their values and
            // release object references without scanning the whole table. Since size stays below
            // limit before each insert, the indices fit.
            activeSlots = new int[limit];
            mask = capacity - 1;
        }

        private T get(BlockGetter key, long cacheKey) {
            ensureOwner(key);
            int index = mix64to32(cacheKey) & mask;
            // The probe stops at the first slot that is not live under the current stamp.
            while (tags[index] == stamp) {
                if (keys[index] == cacheKey) {
                    return values[index];
                }
                index = (index + 1) & mask;
            }
            return null;
        }

        private void put(BlockGetter key, long cacheKey, T value) {
            ensureOwner(key);
            // Reaching the limit drops every entry before inserting, which keeps the load at or
            // below one half.
            if (size >= limit) {
                clearFor(key);
            }
            int index = mix64to32(cacheKey) & mask;
            while (tags[index] == stamp) {
                if (keys[index] == cacheKey) {
                    values[index] = value;
                    return;
                }
                index = (index + 1) & mask;
            }
            tags[index] = stamp;
            keys[index] = cacheKey;
            values[index] = value;
            activeSlots[size++] = index;
        }

        private void ensureOwner(BlockGetter key) {
            if (owner != key) {
                clearFor(key);
            }
        }

        /**
         * After passing Integer.MAX_VALUE the stamp wraps through the negatives. When it reaches
         * EMPTY (0), the tags are wiped and it restarts at BUSY, so no old tag can match a reused
         * stamp.
         */
        private void clearFor(BlockGetter key) {
            owner = key;
            for (int i = 0; i < size; i++) {
                values[activeSlots[i]] = null;
            }
            size = 0;
            stamp++;
            if (stamp == EMPTY) {
                Arrays.fill(tags, EMPTY);
                stamp = BUSY;
            }
        }

        /**
         * Clears the table and unbinds it from any getter; the next call rebinds it.
         */
        private void clear() {
            clearFor(null);
        }
    }

    /**
     * Float twin of LongObjectMemo, with the same stamps, owner binding and limit. Floats hold no
     * references, so no slot list is kept for clearing.
     */
    private static final class LongFloatMemo {
        private static final int EMPTY = 0;
        private static final int BUSY = 1;

        private final int limit;
        private final long[] keys;
        private final float[] values;
        private final int[] tags;
        private final int mask;

        private int stamp = 1;
        private int size;
        private BlockGetter owner;

        private LongFloatMemo(int limit) {
            this.limit = limit;
            int capacity = tableCapacity(limit);
            keys = new long[capacity];
            values = new float[capacity];
            tags = new int[capacity];
            mask = capacity - 1;
        }

        /**
         * Answers NaN on a miss, so a stored NaN cannot be told apart from a miss.
         */
        private float get(BlockGetter key, long cacheKey) {
            ensureOwner(key);
            int index = mix64to32(cacheKey) & mask;
            while (tags[index] == stamp) {
                if (keys[index] == cacheKey) {
                    return values[index];
                }
                index = (index + 1) & mask;
            }
            return Float.NaN;
        }

        private void put(BlockGetter key, long cacheKey, float value) {
            ensureOwner(key);
            if (size >= limit) {
                clearFor(key);
            }

            int index = mix64to32(cacheKey) & mask;
            while (tags[index] == stamp) {
                if (keys[index] == cacheKey) {
                    values[index] = value;
                    return;
                }
                index = (index + 1) & mask;
            }
            tags[index] = stamp;
            keys[index] = cacheKey;
            values[index] = value;
            size++;
        }

        private void ensureOwner(BlockGetter key) {
            if (owner != key) {
                clearFor(key);
            }
        }

        private void clearFor(BlockGetter key) {
            owner = key;
            size = 0;
            stamp++;
            if (stamp == EMPTY) {
                Arrays.fill(tags, EMPTY);
                stamp = BUSY;
            }
        }

        private void clear() {
            clearFor(null);
        }
    }

    /**
     * Smallest power of two that is at least twice the limit and at least 4, so index & mask wraps
     * the probe. A limit of 32768 gives 65536 slots, and 4096 gives 8192.
     */
    private static int tableCapacity(int entryLimit) {
        int capacity = 1;
        int minimum = Math.max(4, entryLimit << 1);
        while (capacity < minimum) {
            capacity <<= 1;
        }
        return capacity;
    }

    /**
     * Mixes all 64 key bits into the low 32 through xor-shift and multiply rounds, so neighbouring
     * cell keys scatter over the table instead of landing in runs.
     */
    private static int mix64to32(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) value;
    }

    /**
     * Packs x into bits 38-63 (26 bits), z into bits 12-37 (26 bits) and y into bits 0-11 (12
     * bits). Keys stay distinct only while y spans fewer than 4096 values and x and z fewer than
     * 2^26; coordinates beyond that wrap onto the same key. Example: (1, 64, -1) gives (1 << 38) |
     * (0x3FFFFFF << 12) | 64.
     */
    private static long packCellKey(int cellX, int cellY, int cellZ) {
        return (((long) (cellX & 0x3FFFFFF)) << 38)
                | (((long) (cellZ & 0x3FFFFFF)) << 12)
                | (cellY & 0xFFFL);
    }

    /**
     * Displacement that a face grid applies at a block-local point. inward is the distance to the
     * face plane on either side, and u,v index the grid, with the padded border reading the
     * clamped edge. The bilinear value is scaled by a shell that is 1 up to 0.08 from the plane
     * and smoothsteps to 0 at 0.72: at inward 0.4, t = 0.5 and the shell is 0.5. Entities with an
     * active volume, snow overlays and entities with a null getOriginalState give 0.
     */
    private static float sampleSculptDisplacementFromEntity(BlockEntity be, Direction direction, float lx, float ly, float lz) {
        if (be == null) {
            return 0f;
        }
        if (hasActiveVolume(be)) {
            return 0f;
        }

        float[] displacements;
        int size;
        if (be instanceof SculptedBlockEntity sculpted && sculpted.getOriginalState() != null) {
            displacements = sculpted.getDisplacements(direction);
            size = sculpted.getGridSize();
        } else if (be instanceof ShovelSculptedBlockEntity shovel && shovel.getOriginalState() != null) {
            if (shovel.isSnowOverlay()) {
                return 0f;
            }
            displacements = shovel.getDisplacements(direction);
            size = shovel.getGridSize();
        } else {
            return 0f;
        }

        if (displacements == null || displacements.length == 0) {
            return 0f;
        }

        float inward;
        float u;
        float v;
        switch (direction) {
            case DOWN -> {
                inward = Math.abs(ly);
                u = lx;
                v = 1f - lz;
            }
            case UP -> {
                inward = Math.abs(ly - 1f);
                u = lx;
                v = lz;
            }
            case NORTH -> {
                inward = Math.abs(lz);
                u = 1f - lx;
                v = 1f - ly;
            }
            case SOUTH -> {
                inward = Math.abs(lz - 1f);
                u = lx;
                v = 1f - ly;
            }
            case WEST -> {
                inward = Math.abs(lx);
                u = lz;
                v = 1f - ly;
            }
            case EAST -> {
                inward = Math.abs(lx - 1f);
                u = 1f - lz;
                v = 1f - ly;
            }
            default -> {
                return 0f;
            }
        }

        // Points farther than 0.72 from the plane, or outside the padded face square, get no
        // displacement.
        if (inward > SCULPT_FACE_PLANE_REACH
                || u < -SCULPT_FACE_UV_PAD
                || u > 1f + SCULPT_FACE_UV_PAD
                || v < -SCULPT_FACE_UV_PAD
                || v > 1f + SCULPT_FACE_UV_PAD) {
            return 0f;
        }

        float disp = sampleDisplacementBilinear(displacements, size, clamp01(u), clamp01(v));
        if (disp <= SCULPT_DISPLACEMENT_EPSILON) {
            return 0f;
        }

        // Full strength near the face plane, fading out towards the plane reach.
        float shell = 1f - smoothstep01(SCULPT_FACE_PLANE_SOLID, SCULPT_FACE_PLANE_REACH, inward);
        return disp * shell;
    }

    /**
     * Half-width of the smooth band around a cut surface; density rises from 0 to 1 across 0.11 of
     * depth.
     */
    private static final float SCULPT_CUT_TRANSITION = 0.055f;

    private record FaceProjection(float inward, float u, float v) {
    }

    /**
     * Cut density of one face. Material within the displacement depth of the face plane is cut
     * away (density 0), and material beyond it stays (density 1), with a smoothstep band of ±0.055
     * around the cut depth. Unlike the displacement sampler, inward is signed through projectFace.
     * Points deeper than max(0.72, displacement + 0.11), or more than 0.08 outside the face, stay
     * at 1. Example: a displacement of 0.3 gives 0 at inward 0.1, 0.5 at 0.3 and 1 at 0.4.
     */
    private static float sampleSculptCutDensityFromEntity(BlockEntity be, Direction direction, float lx, float ly, float lz, boolean collision) {
        if (be == null) {
            return 1f;
        }
        float[] displacements;
        int size;
        if (be instanceof SculptedBlockEntity sculpted && sculpted.getOriginalState() != null) {
            displacements = sculpted.getDisplacements(direction);
            size = sculpted.getGridSize();
        } else if (be instanceof ShovelSculptedBlockEntity shovel && shovel.getOriginalState() != null) {
            if (shovel.isSnowOverlay()) {
                return 1f;
            }
            displacements = shovel.getDisplacements(direction);
            size = shovel.getGridSize();
        } else {
            return 1f;
        }
        if (displacements == null || displacements.length == 0) {
            return 1f;
        }

        FaceProjection projection = projectFace(direction, lx, ly, lz);
        if (projection == null
                || projection.u < -SCULPT_FACE_UV_PAD
                || projection.u > 1f + SCULPT_FACE_UV_PAD
                || projection.v < -SCULPT_FACE_UV_PAD
                || projection.v > 1f + SCULPT_FACE_UV_PAD) {
            return 1f;
        }
        float displacement = sampleDisplacementBilinear(displacements, size, clamp01(projection.u), clamp01(projection.v));
        if (displacement <= SCULPT_DISPLACEMENT_EPSILON) {
            return 1f;
        }
        float inward = projection.inward;
        // The reach grows with deep cuts: a displacement of 0.7 extends it to 0.81.
        float maximumReach = Math.max(SCULPT_FACE_PLANE_REACH, displacement + 0.11f);
        if (inward < -SCULPT_FACE_UV_PAD || inward > maximumReach) {
            return 1f;
        }
        float signed = inward - displacement;
        float t = clamp01((signed + SCULPT_CUT_TRANSITION)
                / (SCULPT_CUT_TRANSITION * 2f));
        return t * t * (3f - 2f * t);
    }

    /**
     * inward is the signed depth from the given face toward the block interior. u,v follow the
     * same per-face mapping as the displacement sampler, so both read the grid the same way.
     */
    private static FaceProjection projectFace(Direction direction, float lx, float ly, float lz) {
        return switch (direction) {
            case DOWN -> new FaceProjection(ly, lx, 1f - lz);
            case UP -> new FaceProjection(1f - ly, lx, lz);
            case NORTH -> new FaceProjection(lz, 1f - lx, 1f - ly);
            case SOUTH -> new FaceProjection(1f - lz, lx, 1f - ly);
            case WEST -> new FaceProjection(lx, lz, 1f - ly);
            case EAST -> new FaceProjection(1f - lx, 1f - lz, 1f - ly);
        };
    }

    /**
     * Row-major grid where v selects the row and u the column. Example: size 5 and u = 0.6 give gx
     * = 2.4, so columns 2 and 3 with tx = 0.4; at u = 1 both columns clamp to 4 and tx = 0. A grid
     * with fewer than two points per side, or an array that is too short, gives 0.
     */
    private static float sampleDisplacementBilinear(float[] disps, int size, float u, float v) {
        if (size < 2 || disps.length < size * size) return 0f;
        float gx = clamp01(u) * (size - 1);
        float gy = clamp01(v) * (size - 1);
        int x0 = Math.max(0, Math.min(size - 1, (int) Math.floor(gx)));
        int y0 = Math.max(0, Math.min(size - 1, (int) Math.floor(gy)));
        int x1 = Math.min(size - 1, x0 + 1);
        int y1 = Math.min(size - 1, y0 + 1);
        float tx = gx - x0;
        float ty = gy - y0;
        float d00 = disps[y0 * size + x0];
        float d10 = disps[y0 * size + x1];
        float d01 = disps[y1 * size + x0];
        float d11 = disps[y1 * size + x1];
        float d0 = d00 + (d10 - d00) * tx;
        float d1 = d01 + (d11 - d01) * tx;
        return d0 + (d1 - d0) * ty;
    }

    /**
     * Grid side length of either sculpted entity type, or 0 for anything else.
     */
    private static int sculptGridSize(Object entity) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            return sculpted.getGridSize();
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.getGridSize();
        }
        return 0;
    }

    /**
     * Live check used when no snapshot decides whether a volume is active.
     */
    private static boolean hasActiveVolume(Object entity) {
        return entity instanceof SculptVolumeOwner owner && owner.getSculptVolume().isActive();
    }

    /**
     * Greatest tent-weighted height on one face as seen from grid point (originI, originJ). Each
     * height above 0.001 counts with weight (1 - dist / (√2·(size-1)))², which reaches 0 at the
     * full diagonal. Example: with size 5, origin (0, 0) and height 0.5 at (2, 0), dist is 2,
     * shape ≈ 0.646 and gain ≈ 0.209.
     */
    private static float tentMaxOnFace(float[] disps, int size, int originI, int originJ) {
        if (disps == null || disps.length < size * size || size < 2) {
            return 0f;
        }
        int max = size - 1;
        // Falloff reaches zero at the full face diagonal.
        float invMaxCornerDist = 1f / ((float) Math.sqrt(2.0) * max);
        float best = 0f;
        for (int j = 0; j < size; j++) {
            int row = j * size;
            for (int i = 0; i < size; i++) {
                float h = disps[row + i];
                if (h <= 0.001f) {
                    continue;
                }
                float dx = i - originI;
                float dy = j - originJ;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float shape = 1f - dist * invMaxCornerDist;
                if (shape <= 0f) {
                    continue;
                }
                float gain = h * shape * shape;
                if (gain > best) {
                    best = gain;
                }
            }
        }
        return best;
    }

    /**
     * Surface Nets vertex for one cell. The corner mask finds cells that the surface crosses. Each
     * sign-changing edge contributes the point where linear interpolation reaches ISOLEVEL, and
     * the vertex is the mean of those points in local [0,1] coordinates. out receives the position
     * in slots 0-2 and the unit normal in slots 3-5, so it needs at least six slots. Returns false
     * for cells that are fully inside or fully outside.
     */
    public static boolean computeSurfaceVertexInto(float[] densities, float[] out) {
        int mask = 0;
        for (int i = 0; i < 8; i++) {
            if (isInside(densities[i])) {
                mask |= 1 << i;
            }
        }
        // All-outside (0) and all-inside (0xFF) cells hold no surface.
        if (mask == 0 || mask == 0xFF) {
            return false;
        }

        float sumX = 0f;
        float sumY = 0f;
        float sumZ = 0f;
        int crossings = 0;

        for (int[] edge : EDGE_CORNERS) {
            int c0 = edge[0];
            int c1 = edge[1];
            boolean in0 = isInside(densities[c0]);
            boolean in1 = isInside(densities[c1]);
            if (in0 == in1) {
                continue;
            }

            // Example: corner densities 1.0 and 0.25 give t = (0.5 - 1) / (0.25 - 1) ≈ 0.667 along
            // the edge. A near-zero difference falls back to the midpoint, and clamping keeps the
            // point on the edge when the epsilon in isInside lets t leave [0, 1].
            float denom = densities[c1] - densities[c0];
            float t = Math.abs(denom) > 1.0e-6f
                    ? (ISOLEVEL - densities[c0]) / denom
                    : 0.5f;
            t = clamp01(t);
            float[] p0 = CORNER_OFFSETS[c0];
            float[] p1 = CORNER_OFFSETS[c1];
            sumX += p0[0] + t * (p1[0] - p0[0]);
            sumY += p0[1] + t * (p1[1] - p0[1]);
            sumZ += p0[2] + t * (p1[2] - p0[2]);
            crossings++;
        }

        if (crossings == 0) {
            return false;
        }

        float vx = sumX / crossings;
        float vy = sumY / crossings;
        float vz = sumZ / crossings;

        // Classic Surface Nets normal from trilinear interpolation derivatives in local [0,1] space.
        float x0 = 1f - vx;
        float x1 = vx;
        float y0 = 1f - vy;
        float y1 = vy;
        float z0 = 1f - vz;
        float z1 = vz;

        float ddx =
                (-densities[0] * y0 * z0)
                        + (densities[1] * y0 * z0)
                        + (densities[2] * y0 * z1)
                        + (-densities[3] * y0 * z1)
                        + (-densities[4] * y1 * z0)
                        + (densities[5] * y1 * z0)
                        + (densities[6] * y1 * z1)
                        + (-densities[7] * y1 * z1);

        float ddy =
                (-densities[0] * x0 * z0)
                        + (-densities[1] * x1 * z0)
                        + (-densities[2] * x1 * z1)
                        + (-densities[3] * x0 * z1)
                        + (densities[4] * x0 * z0)
                        + (densities[5] * x1 * z0)
                        + (densities[6] * x1 * z1)
                        + (densities[7] * x0 * z1);

        float ddz =
                (-densities[0] * x0 * y0)
                        + (-densities[1] * x1 * y0)
                        + (densities[2] * x1 * y0)
                        + (densities[3] * x0 * y0)
                        + (-densities[4] * x0 * y1)
                        + (-densities[5] * x1 * y1)
                        + (densities[6] * x1 * y1)
                        + (densities[7] * x0 * y1);

        // The normal is the negated gradient, pointing from solid (high density) toward empty; a
        // vanishing gradient defaults to straight up.
        float nx = -ddx;
        float ny = -ddy;
        float nz = -ddz;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1.0e-6f) {
            float invLen = 1f / len;
            nx *= invLen;
            ny *= invLen;
            nz *= invLen;
        } else {
            nx = 0f;
            ny = 1f;
            nz = 0f;
        }

        out[0] = vx;
        out[1] = vy;
        out[2] = vz;
        out[3] = nx;
        out[4] = ny;
        out[5] = nz;
        return true;
    }

    /**
     * Twelve bits, one per edge whose two corners disagree on isInside. The bit order is its own
     * and differs from EDGE_CORNERS: bit 0 is edge 0-1, bit 1 is edge 0-4, bit 2 is edge 0-3, and
     * so on as the tests below list. Example: with only corner 0 inside, bits 0, 1 and 2 are set,
     * giving 7.
     */
    public static int computeEdgeMask(float[] densities) {
        int mask = 0;
        boolean i0 = isInside(densities[0]);
        boolean i1 = isInside(densities[1]);
        boolean i2 = isInside(densities[2]);
        boolean i3 = isInside(densities[3]);
        boolean i4 = isInside(densities[4]);
        boolean i5 = isInside(densities[5]);
        boolean i6 = isInside(densities[6]);
        boolean i7 = isInside(densities[7]);

        if (i0 != i1) mask |= 1;
        if (i0 != i4) mask |= 1 << 1;
        if (i0 != i3) mask |= 1 << 2;
        if (i1 != i2) mask |= 1 << 3;
        if (i1 != i5) mask |= 1 << 4;
        if (i3 != i2) mask |= 1 << 5;
        if (i3 != i7) mask |= 1 << 6;
        if (i4 != i5) mask |= 1 << 7;
        if (i4 != i7) mask |= 1 << 8;
        if (i5 != i6) mask |= 1 << 9;
        if (i2 != i6) mask |= 1 << 10;
        if (i7 != i6) mask |= 1 << 11;
        return mask;
    }

    /**
     * Trilinear interpolation of the eight corners at a local point clamped into the cell, with
     * corner weights following CORNER_OFFSETS.
     */
    public static float densityAt(float[] densities, float x, float y, float z) {
        x = clamp01(x);
        y = clamp01(y);
        z = clamp01(z);

        float x0 = 1f - x;
        float x1 = x;
        float y0 = 1f - y;
        float y1 = y;
        float z0 = 1f - z;
        float z1 = z;

        return (densities[0] * x0 * y0 * z0)
                + (densities[1] * x1 * y0 * z0)
                + (densities[2] * x1 * y0 * z1)
                + (densities[3] * x0 * y0 * z1)
                + (densities[4] * x0 * y1 * z0)
                + (densities[5] * x1 * y1 * z0)
                + (densities[6] * x1 * y1 * z1)
                + (densities[7] * x0 * y1 * z1);
    }

    /**
     * Height of the surface within a cell column, treating the column as solid below and empty
     * above. An inside top returns 1, and a bottom below ISOLEVEL returns 0; otherwise eight
     * bisection steps narrow the crossing to 1/256. Example: density 1 at the bottom and 0 at the
     * top gives 1 - y, and the result is 0.5.
     */
    public static float sampleSurfaceHeight(float[] cornerDensities, float localX, float localZ) {
        float densityAtTop = densityAt(cornerDensities, localX, 1f, localZ);
        if (densityAtTop >= ISOLEVEL - ISOLEVEL_EPSILON) {
            return 1f;
        }

        float densityAtBottom = densityAt(cornerDensities, localX, 0f, localZ);
        if (densityAtBottom < ISOLEVEL) {
            return 0f;
        }

        float low = 0f;
        float high = 1f;
        for (int i = 0; i < 8; i++) {
            float mid = (low + high) * 0.5f;
            float density = densityAt(cornerDensities, localX, mid, localZ);
            if (density >= ISOLEVEL) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return clamp01(low);
    }

    /**
     * Surface occupancy mask for a cell from raw 3x3x3 voxel neighborhood, or -1
     * if a sculpted block is present.
     * Bit layout: (y+1)*9 + (z+1)*3 + (x+1), where x/y/z are in [-1, 1].
     */
    public static int scanOccupancyMaskOrSculpt(BlockGetter level, BlockPos pos) {
        int mask = 0;
        BlockPos.MutableBlockPos sample = STATIC_MASK_POS.get();
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    sample.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(sample);
                    // Snow overlays, shovel-sculpted ones included, are skipped before the sculpt
                    // test, so they neither abort the scan nor count as solid.
                    if (isVisualSnowOverlay(level, sample, state)) {
                        continue;
                    }
                    if (state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock) {
                        // Returns -1, which no real mask can equal, because real masks use only
                        // the low 27 bits.
                        return -1;
                    }
                    if (isSurfaceSolid(state)) {
                        mask |= 1 << maskBitIndex(x, y, z);
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Like scanOccupancyMaskOrSculpt, except that sculpted blocks are skipped instead of aborting
     * the scan, and snow overlays are judged by state alone.
     */
    public static int staticOccupancyMask(BlockGetter level, BlockPos pos) {
        int mask = 0;
        BlockPos.MutableBlockPos sample = STATIC_MASK_POS.get();
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    sample.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(sample);
                    if (state.getBlock() instanceof SculptedBlock
                            || state.getBlock() instanceof ShovelSculptedBlock
                            || isVisualSnowOverlay(state)) {
                        continue;
                    }
                    if (isSurfaceSolid(state)) {
                        mask |= 1 << maskBitIndex(x, y, z);
                    }
                }
            }
        }
        return mask;
    }

    public static float[] cornerDensitiesFromStaticMask(int mask) {
        float[] densities = new float[8];
        cornerDensitiesFromStaticMaskInto(mask, densities);
        return densities;
    }

    /**
     * Derives the eight cell-corner densities from a 27-bit occupancy mask the same way
     * computeLatticeDensity treats plain blocks: each corner averages the solid flags of the eight
     * blocks that share it. Example: a mask holding only the centre block (bit 13) gives 0.125 at
     * every corner. Throws IllegalArgumentException when out is null or shorter than eight.
     */
    public static void cornerDensitiesFromStaticMaskInto(int mask, float[] out) {
        if (out == null || out.length < 8) {
            throw new IllegalArgumentException("densities muss mindestens 8 Werte aufnehmen");
        }
        for (int gx = 0; gx <= 1; gx++) {
            for (int gy = 0; gy <= 1; gy++) {
                for (int gz = 0; gz <= 1; gz++) {
                    out[cornerIndex(gx, gy, gz)] = cornerDensityFromMask(mask, gx, gy, gz);
                }
            }
        }
    }

    private static float cornerDensityFromMask(int mask, int gx, int gy, int gz) {
        float sum = 0f;
        for (int ox = -1; ox <= 0; ox++) {
            for (int oy = -1; oy <= 0; oy++) {
                for (int oz = -1; oz <= 0; oz++) {
                    int bx = gx + ox;
                    int by = gy + oy;
                    int bz = gz + oz;
                    if ((mask & (1 << maskBitIndex(bx, by, bz))) != 0) {
                        sum += 1f;
                    }
                }
            }
        }
        return sum / 8f;
    }

    /**
     * Maps a corner's 0/1 coordinates to its CORNER_OFFSETS index: (1, 0, 1) is 2, and (0, 1, 1)
     * is 7.
     */
    public static int cornerIndex(int x, int y, int z) {
        if (y == 0) {
            if (z == 0) {
                return x == 0 ? 0 : 1;
            }
            return x == 0 ? 3 : 2;
        }
        if (z == 0) {
            return x == 0 ? 4 : 5;
        }
        return x == 0 ? 7 : 6;
    }

    /**
     * Offsets of -1..1 per axis give bits 0-26: (0, 0, 0) is bit 13, and (1, 1, 1) is bit 26.
     */
    private static int maskBitIndex(int x, int y, int z) {
        return (y + 1) * 9 + (z + 1) * 3 + (x + 1);
    }

    public static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /** Hermite smoothstep between edge0 and edge1; a hard step when the edges are not ordered. */
    private static float smoothstep01(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x >= edge1 ? 1f : 0f;
        }
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    /**
     * A cast truncates toward zero, so negative non-integers step down by one: -2.5 casts to -2
     * and becomes -3, while -2.0 stays -2.
     */
    public static int fastFloor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
