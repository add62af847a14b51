/*
 * Finds where a ray first hits the smoothed terrain surface and snow overlay around one block, or
 * lists every quad of that surface for the block. Each public entry clears per-thread caches,
 * samples a 3x3x3 lattice of corner densities, places up to eight surface vertices in the 2x2x2
 * cells that lattice spans, and walks cell edges to form quads; quads near sculpted blocks are
 * subdivided and pushed inward by face displacement grids. A snow pass then builds a height-field
 * grid over the block from neighbouring snow columns and terrain support. Quads flow either into a
 * list, built from freshly allocated arrays, or into a RaycastAccumulator that keeps the nearest
 * hit. Both paths reuse thread-local scratch arrays, so a second call on the same thread
 * overwrites scratch left by the first.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SculptVolumeOwner;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowCompressionMath;
import com.draritix.objanim.common.sculpt.SnowContourClipper;
import com.draritix.objanim.common.sculpt.SnowOverlayMath;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetBoundaryQuadSynthesis;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.sculpt.SurfaceNetSculptGridStabilizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated, and all
 * working state lives in the thread-local fields.
 */
public final class SurfaceNetsRaycast {

    /**
     * Corner densities are averages over eight blocks in the range 0..1, so 0.5 is the threshold
     * where a corner counts as solid. It drives both the edge masks and the solid test that picks
     * each quad's facing; for example, five solid blocks out of eight give 0.625, which counts as
     * solid.
     */
    private static final float ISOLEVEL = 0.5f;

    private SurfaceNetsRaycast() {}

    /**
     * Support sampler handed to SnowOverlayMath.findTerrainSupport by sampleSnowSupportHeight. It
     * reads continuous collision density, so snow rests on the smoothed terrain rather than on
     * block cubes.
     */
    private static final SnowOverlayMath.TerrainDensitySampler<BlockGetter> SNOW_COLLISION_DENSITY_SAMPLER =
            (level, worldX, worldY, worldZ) -> SurfaceNetDensityField.sampleContinuousCollisionDensity(level, worldX, worldY, worldZ);

    /**
     * Within this distance of a face plane a sculpt displacement applies at full strength; from
     * here up to the reach distance it fades out through smoothstep01.
     */
    private static final float SCULPT_FACE_PLANE_SOLID = 0.08f;
    /**
     * Points farther than this from a face plane get no displacement from that face at all.
     */
    private static final float SCULPT_FACE_PLANE_REACH = 0.72f;
    /**
     * Lets points that lie slightly outside the 0..1 face square still sample the clamped edge
     * value, so displacement does not stop abruptly at block edges.
     */
    private static final float SCULPT_FACE_UV_PAD = 0.08f;

    /**
     * Displacements at or below this are treated as none. The detail probe, the patch-fill probe
     * and vertex displacement all use this same cutoff.
     */
    private static final float SCULPT_DISPLACEMENT_EPSILON = 0.004f;

    /**
     * A quad that shows sculpt detail is split into 8x8 = 64 sub-quads on a 9x9 vertex grid.
     */
    private static final int SCULPT_RAYCAST_SUBDIVISIONS = 8;
    /**
     * The detail probe samples a 5x5 grid of points across a quad before deciding whether to
     * subdivide it.
     */
    private static final int SCULPT_RAYCAST_DETAIL_PROBE_STEPS = 4;

    // Per-pick memo of aggregated sculpt corner displacements, keyed by block entity identity.
    // ThreadLocal so picks on different threads do not interfere.
    private static final ThreadLocal<IdentityHashMap<Object, float[]>> SCULPT_CORNER_AGG_MEMO =
            ThreadLocal.withInitial(IdentityHashMap::new);
    /**
     * Cached once because Direction.values() returns a new array on every call, and the
     * displacement loops iterate the directions many times per pick.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Holds the lattice corner being filled by buildDensityGrid. The same holder is also reused by
     * hasNearbySculptedBlock and sampleSculptDisplacementAt.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> SAMPLE_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /**
     * A separate position for the eight-block loop in sampleDensityAt. Writing SAMPLE_POS there
     * would overwrite the corner that buildDensityGrid is iterating.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> DENSITY_SAMPLE_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /**
     * Receives t, u and v from rayTriangleIntersect, where u and v are the barycentric weights of
     * the second and third vertices.
     */
    private static final ThreadLocal<float[]> RAY_TRIANGLE_HIT = ThreadLocal.withInitial(() -> new float[3]);

    /**
     * Holds the 27 lattice corner densities, indexed by densityIndex.
     */
    private static final ThreadLocal<float[]> DENSITY_GRID_CACHE = ThreadLocal.withInitial(() -> new float[27]);
    /**
     * Holds the eight corner densities of one cell, in the order fillCellDensities writes them.
     */
    private static final ThreadLocal<float[]> CELL_DENSITIES_CACHE = ThreadLocal.withInitial(() -> new float[8]);
    /**
     * Holds references to the eight cell vertices on the raycast path; an entry is null where no
     * surface crosses that cell.
     */
    private static final ThreadLocal<float[][]> SURFACE_VERTEX_REFS_CACHE = ThreadLocal.withInitial(() -> new float[8][]);
    /**
     * Backing arrays for those cell vertices on the raycast path, each holding position xyz
     * followed by normal xyz.
     */
    private static final ThreadLocal<float[][]> SURFACE_VERTEX_POOL = ThreadLocal.withInitial(() -> new float[8][6]);
    /**
     * Four scratch vertices that stand in for missing quad corners before
     * SurfaceNetBoundaryQuadSynthesis fills them in.
     */
    private static final ThreadLocal<float[][]> RAYCAST_SYNTH_VERTEX_POOL = ThreadLocal.withInitial(() -> new float[4][6]);

    /**
     * The subdivision grid has (8 + 1) squared = 81 vertices.
     */
    private static final int SCULPT_SUBDIV_VERTEX_COUNT = (SCULPT_RAYCAST_SUBDIVISIONS + 1)
            * (SCULPT_RAYCAST_SUBDIVISIONS + 1);
    /**
     * Pooled 81-vertex grid, used only on the raycast path; the list path allocates its own grid
     * because SNQuads keep the vertex references.
     */
    private static final ThreadLocal<float[][]> SCULPT_SUBDIV_VERTEX_POOL = ThreadLocal.withInitial(() -> new float[SCULPT_SUBDIV_VERTEX_COUNT][6]);
    /**
     * Per-vertex face u and v of the subdivision grid. They are pooled on both paths, because
     * their values are copied into each SNQuad's float fields.
     */
    private static final ThreadLocal<float[]> SCULPT_SUBDIV_U = ThreadLocal.withInitial(() -> new float[SCULPT_SUBDIV_VERTEX_COUNT]);
    private static final ThreadLocal<float[]> SCULPT_SUBDIV_V = ThreadLocal.withInitial(() -> new float[SCULPT_SUBDIV_VERTEX_COUNT]);
    /**
     * Copy of the grid positions taken before smoothing, so that every interior point reads
     * neighbours that have not yet been modified.
     */
    private static final ThreadLocal<float[][]> STABILIZE_SNAPSHOT = ThreadLocal.withInitial(() -> new float[SCULPT_SUBDIV_VERTEX_COUNT][3]);

    /**
     * One accumulator per thread, reset at the start of each raycast.
     */
    private static final ThreadLocal<RaycastAccumulator> RAYCAST_ACCUMULATOR = ThreadLocal.withInitial(RaycastAccumulator::new);

    /**
     * Snow grid resolutions, counted in quads per block side: 1 gives a single flat quad, 2 is
     * used for fluff, 4 for curved support or rounded neighbourhoods, and 16 for compressed snow
     * or support-mask edges.
     */
    private static final int SNOW_COARSE_RESOLUTION = 1;
    private static final int SNOW_FLUFF_RESOLUTION = 2;
    private static final int SNOW_CURVED_RESOLUTION = 4;
    private static final int SNOW_FINE_RESOLUTION = 16;
    /**
     * Scalar caches are sized for the finest grid, 17x17 = 289 points, and always indexed with
     * stride 17, so every resolution fits in them.
     */
    private static final int SNOW_FINE_GRID_SIZE = SNOW_FINE_RESOLUTION + 1;
    private static final int SNOW_FINE_VERTEX_COUNT = SNOW_FINE_GRID_SIZE * SNOW_FINE_GRID_SIZE;
    /**
     * The current snow column and its eight horizontal neighbours form a 3x3 set of control
     * columns.
     */
    private static final int SNOW_CONTROL_GRID_SIZE = 3;
    private static final int SNOW_CONTROL_COUNT = SNOW_CONTROL_GRID_SIZE * SNOW_CONTROL_GRID_SIZE;
    /**
     * The support curvature test samples a 3x3 grid at the block's corners, edge midpoints and
     * centre.
     */
    private static final int SNOW_SUPPORT_PROBE_GRID_SIZE = 3;

    /**
     * Planarity tolerance of 1/128 block for raw support heights; exceeding it promotes the cell
     * to curved resolution.
     */
    private static final float SNOW_SUPPORT_PLANAR_TOLERANCE = 1.0f / 128.0f;
    /**
     * A tighter 1/256 tolerance, applied to the settled support basis; exceeding it promotes the
     * cell to fluff resolution.
     */
    private static final float SNOW_FLUFF_PLANAR_TOLERANCE = 1.0f / 256.0f;

    private static final ThreadLocal<float[][]> SNOW_VERTEX_POOL = ThreadLocal.withInitial(() -> new float[SNOW_FINE_VERTEX_COUNT][6]);
    private static final ThreadLocal<float[]> SNOW_TOP_CACHE = ThreadLocal.withInitial(() -> new float[SNOW_FINE_VERTEX_COUNT]);
    private static final ThreadLocal<float[]> SNOW_SUPPORT_CACHE = ThreadLocal.withInitial(() -> new float[SNOW_FINE_VERTEX_COUNT]);
    private static final ThreadLocal<float[]> SNOW_SUPPORT_VALIDITY_CACHE = ThreadLocal.withInitial(() -> new float[SNOW_FINE_VERTEX_COUNT]);
    private static final ThreadLocal<float[]> SNOW_OCCUPANCY_CACHE = ThreadLocal.withInitial(() -> new float[SNOW_FINE_VERTEX_COUNT]);
    private static final ThreadLocal<float[]> SNOW_SUPPORT_PROBE = ThreadLocal.withInitial(() -> new float[SNOW_CONTROL_COUNT]);
    /**
     * A snapshot counts as compressed only when its maximum compression is above this value.
     */
    private static final float SNOW_COMPRESSION_EPSILON = 0.00001f;
    /**
     * Neighbour columns are searched from 3 blocks below the current column's bottom to 3 blocks
     * above its top; the active-volume scan uses the same margin.
     */
    private static final int SNOW_NEIGHBOR_Y_SEARCH = 3;
    /**
     * Caps the up and down column walks at 512 cells, so a tall stack of snow cannot loop without
     * bound.
     */
    private static final int SNOW_MAX_COLUMN_SCAN = 512;

    /**
     * Describes one snow column. x and z give the block column, y is its top cell, bottomY is the
     * lowest full-snow cell found beneath it, layers is the top cell's layer count, resolution is
     * the grid subdivision chosen for it, and compressions is an optional compression grid;
     * present marks a valid read.
     */
    private static final class SnowRaycastCell {
        int x;
        int y;
        int z;
        int bottomY;
        int layers;
        int resolution;
        int compressionGridSize;
        float[] compressions;
        boolean present;

        /**
         * Resets to layers 1 and coarse resolution rather than zero, and drops the compressions
         * reference so the scratch cell does not keep a snapshot array alive.
         */
        void reset() {
            x = 0;
            y = 0;
            z = 0;
            bottomY = 0;
            layers = 1;
            resolution = SNOW_COARSE_RESOLUTION;
            compressionGridSize = 0;
            compressions = null;
            present = false;
        }

        /**
         * Copies the compressions array by reference, so both cells share one grid. Copying from
         * an absent or null source resets this cell instead of copying stale fields.
         */
        void copyFrom(SnowRaycastCell source) {
            if (source == null || !source.present) {
                reset();
                return;
            }
            x = source.x;
            y = source.y;
            z = source.z;
            bottomY = source.bottomY;
            layers = source.layers;
            resolution = source.resolution;
            compressionGridSize = source.compressionGridSize;
            compressions = source.compressions;
            present = true;
        }
    }

    /**
     * Scratch for the 3x3 neighbourhood. controls, controlSupport and controlTop are indexed by
     * snowControlIndex. Clip buffers hold eight floats per vertex; edgeSupportProbe holds 17
     * samples along one block edge.
     */
    private static final class SnowRaycastRoundedScratch {
        final SnowRaycastCell[] controls = new SnowRaycastCell[SNOW_CONTROL_COUNT];
        final float[] controlSupport = new float[SNOW_CONTROL_COUNT];
        final float[] controlTop = new float[SNOW_CONTROL_COUNT];
        /**
         * Three triangle vertices laid out as u, v, top, support, normal xyz and occupancy,
         * written by putSnowRaycastClipVertex.
         */
        final float[] clipInput = new float[3 * 8];
        /**
         * Room for up to four clipped vertices, read back with the same eight-float stride.
         */
        final float[] clipOutput = new float[4 * 8];
        /**
         * Pooled output vertices for the raycast path; the list path allocates fresh arrays
         * instead.
         */
        final float[][] clipVertices = new float[4][6];
        final float[] edgeSupportProbe = new float[SNOW_FINE_GRID_SIZE];
        /**
         * Set when a neighbour is missing or a sheet transition exists; forces at least curved
         * resolution.
         */
        boolean roundedControls;
        /**
         * Set only on a sheet transition; it allows support and top heights to be blended across
         * controls rather than taken from the owner column.
         */
        boolean smoothHeightControls;

        /**
         * The nine cells are created once and then reused for every pick on this thread.
         */
        SnowRaycastRoundedScratch() {
            for (int index = 0; index < controls.length; index++) {
                controls[index] = new SnowRaycastCell();
            }
        }

        void reset() {
            for (SnowRaycastCell control : controls) {
                control.reset();
            }
            Arrays.fill(controlSupport, 0.0f);
            Arrays.fill(controlTop, 0.0f);
            roundedControls = false;
            smoothHeightControls = false;
        }
    }

    /**
     * Holds the column read at the queried block; its resolution is promoted during
     * emitSnowOverlay.
     */
    private static final ThreadLocal<SnowRaycastCell> SNOW_RAYCAST_CELL = ThreadLocal.withInitial(SnowRaycastCell::new);
    /**
     * Candidate and probe are scratch cells for the column searches; emitSnowOverlay resets both
     * in its finally block.
     */
    private static final ThreadLocal<SnowRaycastCell> SNOW_RAYCAST_CANDIDATE = ThreadLocal.withInitial(SnowRaycastCell::new);
    private static final ThreadLocal<SnowRaycastCell> SNOW_RAYCAST_PROBE = ThreadLocal.withInitial(SnowRaycastCell::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> SNOW_RAYCAST_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<SnowRaycastRoundedScratch> SNOW_RAYCAST_ROUNDED = ThreadLocal.withInitial(SnowRaycastRoundedScratch::new);

    /**
     * Caches one compression snapshot per entity for the duration of a call. Null snapshots are
     * cached too, and containsKey tells a cached null apart from an entity not read yet.
     */
    private static final ThreadLocal<IdentityHashMap<ShovelSculptedBlockEntity, ShovelSculptedBlockEntity.SnowCompressionSnapshot>> SNOW_SNAPSHOT_CACHE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Vertices are six-float arrays of position xyz relative to blockPos followed by normal xyz.
     * Each corner carries its own u and v, and the cell indices name the surface cell; snow quads
     * always report cell 0,0,0.
     */
    public record SNQuad(
            float[] v0, float[] v1, float[] v2, float[] v3,
            float u0, float v0Uv, float u1, float v1Uv,
            float u2, float v2Uv, float u3, float v3Uv,
            Direction faceDir, int cellX, int cellY, int cellZ
    ) {}

    /**
     * distance is the ray parameter t, which equals world distance only when rayDir has unit
     * length. snowOverlay marks hits produced during the snow pass.
     */
    public record HitResult(
            Direction faceDir, float hitU, float hitV, Vec3 hitPos,
            Vec3 normal, int cellX, int cellY, int cellZ, float distance, boolean snowOverlay
    ) {}

    /**
     * Tests quads one at a time against a single ray and keeps only the nearest hit, so the
     * raycast path never builds a quad list.
     */
    private static final class RaycastAccumulator {
        private BlockPos blockPos;
        private Vec3 origin;
        private Vec3 direction;
        private boolean snowOverlay;
        private HitResult closest;
        private float closestDistance;

        /**
         * closestDistance starts at Float.MAX_VALUE, so the first real hit always wins.
         */
        private void reset(BlockPos blockPos, Vec3 origin, Vec3 direction) {
            this.blockPos = blockPos;
            this.origin = origin;
            this.direction = direction;
            this.snowOverlay = false;
            this.closest = null;
            this.closestDistance = Float.MAX_VALUE;
        }

        /**
         * Uses a strict less-than, so on a tie the quad tested earlier keeps the hit. raycastQuad
         * always reports snowOverlay false, so hits found after the flag is raised are rebuilt
         * with it set to true.
         */
        private void consider(float[] v0, float[] v1, float[] v2, float[] v3,
                              float u0, float vv0, float u1, float vv1,
                              float u2, float vv2, float u3, float vv3,
                              Direction faceDir, int cellX, int cellY, int cellZ) {
            HitResult hit = raycastQuad(v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, blockPos, origin, direction, cellX, cellY, cellZ);
            if (hit != null && hit.distance < closestDistance) {
                closestDistance = hit.distance;
                closest = snowOverlay
                        ? new HitResult(hit.faceDir(), hit.hitU(), hit.hitV(), hit.hitPos(),
                                hit.normal(), hit.cellX(), hit.cellY(), hit.cellZ(), hit.distance(), true)
                        : hit;
            }
        }
    }

    /**
     * Returns the nearest hit across terrain quads and then snow quads, or null if nothing is hit.
     * The order matters: caches are cleared first, then density, sculpted-neighbour and vertex
     * data are built before any quads are tested.
     */
    public static HitResult raycastSurfaceNets(BlockGetter level, BlockPos blockPos,
                                               Vec3 rayOrigin, Vec3 rayDir) {
        var snowSnapshots = SNOW_SNAPSHOT_CACHE.get();
        // The snapshot cache is cleared on entry and again in finally, so snapshots from one call
        // never serve the next.
        snowSnapshots.clear();
        try {
            SurfaceNetDensityField.maybeClearThreadMemo();
            // Clear the per-pick memo; buildDensityGrid fills it lazily for the entities it samples.
            SCULPT_CORNER_AGG_MEMO.get().clear();
            // Builds the 27 corner densities first; buildSurfaceVerts and emitQuads both read this
            // grid.
            float[] densityGrid = buildDensityGrid(level, blockPos);
            boolean sculptedNearby = hasNearbySculptedBlock(level, blockPos);
            float[][] surfaceVerts = buildSurfaceVerts(level, blockPos, densityGrid, sculptedNearby, false);
            RaycastAccumulator accumulator = RAYCAST_ACCUMULATOR.get();
            accumulator.reset(blockPos, rayOrigin, rayDir);
            // Pass sculptedNearby so quads near sculpted neighbours are subdivided and displaced.
            emitQuads(level, blockPos, densityGrid, surfaceVerts, sculptedNearby, null, accumulator);
            // Raised only after the terrain pass, so only snow quads tested from here on produce
            // hits flagged as overlay.
            accumulator.snowOverlay = true;
            emitSnowOverlay(level, blockPos, null, accumulator);
            return accumulator.closest;
        } finally {
            // Clearing here drops entity references even when a sampler throws.
            snowSnapshots.clear();
        }
    }

    /**
     * Snow-only raycast: it skips the density grid and terrain quads entirely and returns the
     * nearest snow quad hit, or null.
     */
    public static HitResult raycastSnowOverlay(BlockGetter level, BlockPos blockPos,
                                               Vec3 rayOrigin, Vec3 rayDir) {
        var snowSnapshots = SNOW_SNAPSHOT_CACHE.get();
        snowSnapshots.clear();
        try {
            SurfaceNetDensityField.maybeClearThreadMemo();
            RaycastAccumulator accumulator = RAYCAST_ACCUMULATOR.get();
            accumulator.reset(blockPos, rayOrigin, rayDir);
            accumulator.snowOverlay = true;
            emitSnowOverlay(level, blockPos, null, accumulator);
            return accumulator.closest;
        } finally {
            snowSnapshots.clear();
        }
    }

    /**
     * Returns terrain quads followed by snow quads. With a list supplied, every vertex array is
     * newly allocated, so the caller may keep them after later picks on the same thread.
     */
    public static List<SNQuad> getQuadsForBlock(BlockGetter level, BlockPos blockPos) {
        var snowSnapshots = SNOW_SNAPSHOT_CACHE.get();
        snowSnapshots.clear();
        try {
            SurfaceNetDensityField.maybeClearThreadMemo();
            // Clear memo only — see note in raycastSurfaceNets. retainVertices=true so the
            // returned SNQuad list keeps its own vertex arrays.
            SCULPT_CORNER_AGG_MEMO.get().clear();
            float[] densityGrid = buildDensityGrid(level, blockPos);
            boolean sculptedNearby = hasNearbySculptedBlock(level, blockPos);
            float[][] surfaceVerts = buildSurfaceVerts(level, blockPos, densityGrid, sculptedNearby, true);
            List<SNQuad> quads = new ArrayList<>();
            emitQuads(level, blockPos, densityGrid, surfaceVerts, sculptedNearby, quads, null);
            emitSnowOverlay(level, blockPos, quads, null);
            return quads;
        } finally {
            snowSnapshots.clear();
        }
    }

    /**
     * Grid index (x+1, y+1, z+1) holds the density at lattice corner blockPos + (x, y, z). The
     * returned array is the thread's pooled buffer and is overwritten by the next build.
     */
    private static float[] buildDensityGrid(BlockGetter level, BlockPos blockPos) {
        float[] grid = DENSITY_GRID_CACHE.get();
        BlockPos.MutableBlockPos mutablePos = SAMPLE_POS.get();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    mutablePos.set(blockPos.getX() + x, blockPos.getY() + y, blockPos.getZ() + z);
                    grid[densityIndex(x + 1, y + 1, z + 1)] = sampleDensityAt(level, mutablePos);
                }
            }
        }
        return grid;
    }

    /**
     * Orders the grid x-major with z varying fastest; for example, (2, 0, 1) gives (6 + 0) * 3 + 1
     * = 19.
     */
    private static int densityIndex(int x, int y, int z) {
        return ((x * 3 + y) * 3) + z;
    }

    /**
     * Same layout for the 2x2x2 cell vertices; for example, (1, 1, 0) gives (2 + 1) * 2 + 0 = 6.
     */
    private static int surfaceIndex(int x, int y, int z) {
        return ((x * 2 + y) * 2) + z;
    }

    /**
     * Writes the four corners with the lower y first, then the four upper ones, each set going
     * (x,z) = (0,0), (1,0), (1,1), (0,1). out[0] is the cell's minimum corner, which emitQuads
     * uses for its solid test; SurfaceNets reads this same order.
     */
    private static void fillCellDensities(float[] densityGrid, int x, int y, int z, float[] out) {
        out[0] = densityGrid[densityIndex(x,     y,     z)];
        out[1] = densityGrid[densityIndex(x + 1, y,     z)];
        out[2] = densityGrid[densityIndex(x + 1, y,     z + 1)];
        out[3] = densityGrid[densityIndex(x,     y,     z + 1)];
        out[4] = densityGrid[densityIndex(x,     y + 1, z)];
        out[5] = densityGrid[densityIndex(x + 1, y + 1, z)];
        out[6] = densityGrid[densityIndex(x + 1, y + 1, z + 1)];
        out[7] = densityGrid[densityIndex(x,     y + 1, z + 1)];
    }

    /**
     * Scans offsets -1..3 on each axis, 5x5x5 = 125 blocks, and returns on the first sculpted
     * block found.
     */
    private static boolean hasNearbySculptedBlock(BlockGetter level, BlockPos blockPos) {
        BlockPos.MutableBlockPos pos = SAMPLE_POS.get();
        // This only answers whether the 2x2x2 surface cells around the local cube have
        // authored sculpt data worth subdividing/displacing. Density sampling is kept on the
        // 3x3x3 neighbour path in buildDensityGrid().
        for (int dx = -1; dx <= 3; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dz = -1; dz <= 3; dz++) {
                    pos.set(blockPos.getX() + dx, blockPos.getY() + dy, blockPos.getZ() + dz);
                    BlockState state = level.getBlockState(pos);
                    // Snow overlays are skipped, so a snow-only block never turns on subdivision
                    // for terrain quads.
                    if (SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)) {
                        continue;
                    }
                    if (state.getBlock() instanceof SculptedBlock
                            || state.getBlock() instanceof ShovelSculptedBlock) return true;
                }
            }
        }
        return false;
    }

    // Averages the eight blocks sharing this lattice corner; sculpt displacement caps the result.
    private static float sampleDensityAt(BlockGetter level, BlockPos pos) {
        float totalDensity = 0.0f;
        float maxSculptDisp = 0.0f;
        int baseX = pos.getX(), baseY = pos.getY(), baseZ = pos.getZ();
        BlockPos.MutableBlockPos checkPos = DENSITY_SAMPLE_POS.get();
        for (int dx = -1; dx <= 0; dx++) {
            for (int dy = -1; dy <= 0; dy++) {
                for (int dz = -1; dz <= 0; dz++) {
                    checkPos.set(baseX + dx, baseY + dy, baseZ + dz);
                    // Passes the negated offset so each block reports the displacement at its own
                    // corner touching this lattice point; for example, the block at (-1,-1,-1)
                    // reports its corner (1,1,1), which is index 7.
                    long sample = sampleRaycastBlockDensity(level, checkPos, -dx, -dy, -dz);
                    float density = unpackDensity(sample);
                    float sculptDisplacement = unpackSculptDisplacement(sample);
                    totalDensity += density;
                    if (sculptDisplacement > maxSculptDisp) maxSculptDisp = sculptDisplacement;
                }
            }
        }
        // Divides by eight to get the average, then caps it by the largest sculpt displacement.
        // For example, seven solid blocks plus one at displacement 0.6 give 7.4 / 8 = 0.925,
        // capped to 0.4, which is below the isolevel, so the corner reads as empty.
        float result = totalDensity * 0.125f;
        if (maxSculptDisp > 0.0f) {
            result = Math.min(result, Math.max(0.0f, 1.0f - maxSculptDisp));
        }
        return result;
    }

    /**
     * Returns both floats in one long without allocating. Density goes in the high 32 bits; the
     * mask keeps the displacement bits from sign-extending over it.
     */
    private static long packDensitySample(float density, float sculptDisplacement) {
        return (((long) Float.floatToRawIntBits(density)) << 32)
                | (Float.floatToRawIntBits(sculptDisplacement) & 0xFFFFFFFFL);
    }

    /**
     * Reads density back from the high 32 bits.
     */
    private static float unpackDensity(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    /**
     * The int cast keeps only the low 32 bits, which hold the displacement.
     */
    private static float unpackSculptDisplacement(long packed) {
        return Float.intBitsToFloat((int) packed);
    }

    /**
     * Classifies one block for a given corner. A sculpted entity uses its original state: with an
     * active sculpt volume it reads 1 for structural carrier material and 0 otherwise, with no
     * displacement; otherwise it reads 1 minus the corner displacement, floored at 0. Shovel snow
     * overlays read empty, and plain blocks fall through to the air, fluid, snow and smoothable
     * tests.
     */
    private static long sampleRaycastBlockDensity(BlockGetter level, BlockPos pos,
                                                  int cornerX, int cornerY, int cornerZ) {
        BlockState rawState = level.getBlockState(pos);
        BlockState state = rawState;
        if (rawState.getBlock() instanceof SculptedBlock
                || rawState.getBlock() instanceof ShovelSculptedBlock) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SculptedBlockEntity sculpted && sculpted.getOriginalState() != null) {
                state = sculpted.getOriginalState();
                if (sculpted.getSculptVolume().isActive()) {
                    return packDensitySample(
                            SurfaceExcavationTargets.isStructuralCarrierMaterial(state) ? 1.0f : 0.0f,
                            0.0f);
                }
                float disp = sculptCornerDisplacement(sculpted, cornerX, cornerY, cornerZ);
                return packDensitySample(Math.max(0.0f, 1.0f - disp), disp);
            }
            if (be instanceof ShovelSculptedBlockEntity shovelSculpted && shovelSculpted.getOriginalState() != null) {
                state = shovelSculpted.getOriginalState();
                if (shovelSculpted.isSnowOverlay()) {
                    return packDensitySample(0.0f, 0.0f);
                }
                if (shovelSculpted.getSculptVolume().isActive()) {
                    return packDensitySample(
                            SurfaceExcavationTargets.isStructuralCarrierMaterial(state) ? 1.0f : 0.0f,
                            0.0f);
                }
                float disp = sculptCornerDisplacement(shovelSculpted, cornerX, cornerY, cornerZ);
                return packDensitySample(Math.max(0.0f, 1.0f - disp), disp);
            }
            // Reached when the entity is missing, has no original state or is of another type:
            // snow-sculpted blocks read empty and other sculpted blocks read solid.
            return packDensitySample(rawState.getBlock() instanceof SnowSculptedBlock ? 0.0f : 1.0f, 0.0f);
        }

        if (state.isAir()) {
            return packDensitySample(0.0f, 0.0f);
        }
        // Any block whose fluid state is not empty reads as empty, including waterlogged blocks.
        if (!state.getFluidState().isEmpty()) {
            return packDensitySample(0.0f, 0.0f);
        }
        if (SurfaceNetDensityField.isVisualSnowOverlay(state)) {
            return packDensitySample(0.0f, 0.0f);
        }

        // When smoothAllBlocks is on, every non-air block is solid; otherwise only blocks that
        // SmoothTerrainHelper accepts as smoothable are.
        boolean occupied = SmoothTerrainHelper.smoothAllBlocks
                ? !state.isAir()
                : SmoothTerrainHelper.isSmoothable(state);
        return packDensitySample(occupied ? 1.0f : 0.0f, 0.0f);
    }

    /**
     * Looks up the memoized eight-corner array for this entity and picks the requested corner.
     */
    private static float sculptCornerDisplacement(SculptedBlockEntity be, int cornerX, int cornerY, int cornerZ) {
        return aggregatedSculptCorners(be)[sculptCornerIndex(cornerX, cornerY, cornerZ)];
    }

    /**
     * Shovel snow overlays contribute no displacement, matching how their density is handled.
     */
    private static float sculptCornerDisplacement(ShovelSculptedBlockEntity be, int cornerX, int cornerY, int cornerZ) {
        return be.isSnowOverlay()
                ? 0f
                : aggregatedSculptCorners(be)[sculptCornerIndex(cornerX, cornerY, cornerZ)];
    }

    /**
     * Packs the corner bits as x, y, z from high to low; for example, corner (1, 0, 1) gives index
     * 5.
     */
    private static int sculptCornerIndex(int cornerX, int cornerY, int cornerZ) {
        return (cornerX << 2) | (cornerY << 1) | cornerZ;
    }

    /**
     * For each of the eight block corners, takes the largest tent-weighted displacement over the
     * three faces that meet at that corner. Results are memoized per entity by identity for the
     * current pick. An active volume or a grid smaller than 2 yields all zeros, and those zeros
     * are memoized as well.
     */
    private static float[] aggregatedSculptCorners(Object be) {
        IdentityHashMap<Object, float[]> memo = SCULPT_CORNER_AGG_MEMO.get();
        float[] cached = memo.get(be);
        if (cached != null) return cached;
        int gs = sculptGridSize(be);
        float[] corners = new float[8];
        if (be instanceof SculptVolumeOwner owner && owner.getSculptVolume().isActive()) {
            memo.put(be, corners);
            return corners;
        }
        if (gs < 2) {
            // Flat/no grid: fall through with all zeros and cache the result so the next call
            // for the same entity does not trip this branch again.
            memo.put(be, corners);
            return corners;
        }
        int maxIdx = gs - 1;
        for (int cx = 0; cx <= 1; cx++) {
            for (int cy = 0; cy <= 1; cy++) {
                for (int cz = 0; cz <= 1; cz++) {
                    // Maps the corner onto each face grid's (a, b) cells. With a grid size of 5,
                    // corner (1,1,0) lands at UP (4,0), NORTH (0,0) and EAST (4,0), which matches
                    // the u/v axes used in sampleSculptDisplacementFromEntity.
                    float best = tentMaxOnFace(sculptFaceGrid(be, cy == 1 ? Direction.UP : Direction.DOWN), gs,
                            cx * maxIdx, cy == 1 ? cz * maxIdx : maxIdx - cz * maxIdx);
                    best = Math.max(best, tentMaxOnFace(sculptFaceGrid(be, cz == 1 ? Direction.SOUTH : Direction.NORTH), gs,
                            cz == 1 ? cx * maxIdx : maxIdx - cx * maxIdx, maxIdx - cy * maxIdx));
                    best = Math.max(best, tentMaxOnFace(sculptFaceGrid(be, cx == 1 ? Direction.EAST : Direction.WEST), gs,
                            cx == 1 ? maxIdx - cz * maxIdx : cz * maxIdx, maxIdx - cy * maxIdx));
                    corners[sculptCornerIndex(cx, cy, cz)] = best;
                }
            }
        }
        memo.put(be, corners);
        return corners;
    }

    /**
     * Returns the displacement grid of the given face, or null for other entity types.
     */
    static float[] sculptFaceGrid(Object be, Direction face) {
        if (be instanceof SculptedBlockEntity sculpted) return sculpted.getDisplacements(face);
        if (be instanceof ShovelSculptedBlockEntity shovelSculpted) return shovelSculpted.getDisplacements(face);
        return null;
    }

    /**
     * Returns 0 for entity types without a grid, which sends aggregatedSculptCorners down its
     * all-zero path.
     */
    static int sculptGridSize(Object be) {
        if (be instanceof SculptedBlockEntity sculpted) return sculpted.getGridSize();
        if (be instanceof ShovelSculptedBlockEntity shovelSculpted) return shovelSculpted.getGridSize();
        return 0;
    }

    /**
     * Weights each grid cell by (1 - dist / (sqrt2 * maxIdx)) squared from the target cell and
     * returns the largest weighted value, so the cell diagonally opposite contributes nothing. For
     * example, with a grid size of 5 and a cell 2 away holding 0.5: t = 0.646, and 0.5 * 0.418 =
     * 0.209. A null or short grid returns 0.
     */
    static float tentMaxOnFace(float[] grid, int gs, int a0, int b0) {
        if (grid == null || grid.length < gs * gs) return 0.0f;
        int maxIdx = gs - 1;
        float invMaxCornerDist = 1.0f / ((float) Math.sqrt(2.0) * maxIdx);
        float best = 0.0f;
        for (int b = 0; b < gs; b++) {
            int row = b * gs;
            for (int a = 0; a < gs; a++) {
                float raw = grid[row + a];
                // Skips cells with near-zero displacement before computing the square root.
                if (raw <= 0.001f) continue;
                float da = a - a0;
                float db = b - b0;
                float dist = (float) Math.sqrt(da * da + db * db);
                float t = 1.0f - dist * invMaxCornerDist;
                if (t <= 0.0f) continue;
                float d = raw * t * t;
                if (d > best) best = d;
            }
        }
        return best;
    }

    /**
     * For each of the eight cells, asks SurfaceNets for a vertex and offsets it by the cell index,
     * so all vertices share one local frame from 0 to 2; null means no crossing. The raycast path
     * reuses the pooled reference array and vertex arrays.
     */
    private static float[][] buildSurfaceVerts(BlockGetter level, BlockPos blockPos, float[] densityGrid,
                                               boolean sculptedNearby, boolean retainVertices) {
        float[][] surfaceVerts = retainVertices ? new float[8][] : SURFACE_VERTEX_REFS_CACHE.get();
        if (!retainVertices) {
            Arrays.fill(surfaceVerts, null);
        }
        // Pooled scratch for the raycast path. With retainVertices each vertex gets its own
        // array because the arrays are returned to the caller.
        float[][] pool = retainVertices ? null : SURFACE_VERTEX_POOL.get();
        float[] densities = CELL_DENSITIES_CACHE.get();

        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    int index = surfaceIndex(x, y, z);
                    fillCellDensities(densityGrid, x, y, z, densities);
                    // With retainVertices each vertex gets a new array, so returned quads never
                    // alias pooled scratch.
                    float[] vertex = retainVertices ? new float[6] : pool[index];
                    if (SurfaceNets.computeSurfaceVertexInto(densities, ISOLEVEL, vertex)) {
                        vertex[0] += x;
                        vertex[1] += y;
                        vertex[2] += z;
                        surfaceVerts[index] = vertex;
                    } else {
                        surfaceVerts[index] = null;
                    }
                }
            }
        }
        return surfaceVerts;
    }

    /**
     * Reads the vertex of cell (x, y, z), or null when no surface crosses that cell.
     */
    private static float[] surfaceVertexAt(float[][] surfaceVerts, int x, int y, int z) {
        return surfaceVerts[surfaceIndex(x, y, z)];
    }

    /**
     * Forms a surface-nets quad for each cell whose edge mask marks a crossing on an axis-aligned
     * edge, joining the vertices of the four cells that share that edge. Up to two missing
     * vertices are synthesized, three only under sculpt patch fill, and four never. The solid test
     * on corner 0 picks the face toward +axis or -axis, and the vertex order is reversed to suit.
     */
    private static void emitQuads(BlockGetter level, BlockPos blockPos,
                                  float[] densityGrid, float[][] surfaceVerts, boolean sculptedNearby,
                                  List<SNQuad> quads, RaycastAccumulator accumulator) {
        float[] densities = CELL_DENSITIES_CACHE.get();
        // Pooled scratch for synthesized vertices, only used on the raycast path where quads
        // are consumed inline. The quad-list path allocates since SNQuad keeps the vertices.
        float[][] synthPool = accumulator != null ? RAYCAST_SYNTH_VERTEX_POOL.get() : null;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    fillCellDensities(densityGrid, x, y, z, densities);
                    int edgeMask = SurfaceNets.computeEdgeMask(densities, ISOLEVEL);
                    // Bit 1 marks an X edge, whose four sharing cells differ in y and z; requiring
                    // y > 0 and z > 0 keeps the -1 neighbours inside the 2x2x2 set.
                    if ((edgeMask & 1) != 0 && y > 0 && z > 0) {
                        float[] v00 = surfaceVertexAt(surfaceVerts, x, y, z);
                        float[] v01 = surfaceVertexAt(surfaceVerts, x, y - 1, z);
                        float[] v11 = surfaceVertexAt(surfaceVerts, x, y - 1, z - 1);
                        float[] v10 = surfaceVertexAt(surfaceVerts, x, y, z - 1);
                        // Bit 0 is v00, bit 1 is v01, bit 2 is v11 and bit 3 is v10; for example,
                        // only v01 missing gives mask 13 and a nullCount of 1.
                        int presentMask = ((v00 != null) ? 1 : 0) | ((v01 != null) ? 2 : 0)
                                | ((v11 != null) ? 4 : 0) | ((v10 != null) ? 8 : 0);
                        int nullCount = 4 - Integer.bitCount(presentMask);
                        // The && chain runs the costly influence probe, seven points each scanning
                        // six faces over 27 blocks, only when exactly three corners are missing
                        // near sculpt.
                        boolean sculptPatchFill = sculptedNearby && nullCount == 3
                                && sculptInfluenceNearSurfaceCell(level, blockPos, x, y, z);
                        if (nullCount <= 2 || sculptPatchFill) {
                            // If the cell's minimum corner is solid, the surface faces toward +X
                            // (EAST); otherwise it faces WEST.
                            boolean solid = densities[0] >= ISOLEVEL;
                            Direction faceDir = solid ? Direction.EAST : Direction.WEST;
                            float nx = faceDir.getStepX();
                            float ny = faceDir.getStepY();
                            float nz = faceDir.getStepZ();
                            if (v00 == null) v00 = synthPool != null ? synthPool[0] : new float[6];
                            if (v01 == null) v01 = synthPool != null ? synthPool[1] : new float[6];
                            if (v11 == null) v11 = synthPool != null ? synthPool[2] : new float[6];
                            if (v10 == null) v10 = synthPool != null ? synthPool[3] : new float[6];
                            boolean synthesized = SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(
                                    Direction.Axis.X, x, y, z, nx, ny, nz, presentMask, sculptPatchFill,
                                    v00, v01, v11, v10);
                            // Quads that synthesis rejects are dropped.
                            if (synthesized) {
                                if (solid) addRaycastQuad(quads, accumulator, level, blockPos, v00, v01, v11, v10,
                                        faceDir, x, y, z, sculptedNearby);
                                else addRaycastQuad(quads, accumulator, level, blockPos, v00, v10, v11, v01,
                                        faceDir, x, y, z, sculptedNearby);
                            }
                        }
                    }
                    // Bit 2 marks a Y edge: the four cells sharing it differ in x and z, and the
                    // face is UP or DOWN.
                    if ((edgeMask & 2) != 0 && x > 0 && z > 0) {
                        float[] v00 = surfaceVertexAt(surfaceVerts, x, y, z);
                        float[] v01 = surfaceVertexAt(surfaceVerts, x - 1, y, z);
                        float[] v11 = surfaceVertexAt(surfaceVerts, x - 1, y, z - 1);
                        float[] v10 = surfaceVertexAt(surfaceVerts, x, y, z - 1);
                        int presentMask = ((v00 != null) ? 1 : 0) | ((v01 != null) ? 2 : 0)
                                | ((v11 != null) ? 4 : 0) | ((v10 != null) ? 8 : 0);
                        int nullCount = 4 - Integer.bitCount(presentMask);
                        boolean sculptPatchFill = sculptedNearby && nullCount == 3
                                && sculptInfluenceNearSurfaceCell(level, blockPos, x, y, z);
                        if (nullCount <= 2 || sculptPatchFill) {
                            boolean solid = densities[0] >= ISOLEVEL;
                            Direction faceDir = solid ? Direction.UP : Direction.DOWN;
                            float nx = faceDir.getStepX();
                            float ny = faceDir.getStepY();
                            float nz = faceDir.getStepZ();
                            if (v00 == null) v00 = synthPool != null ? synthPool[0] : new float[6];
                            if (v01 == null) v01 = synthPool != null ? synthPool[1] : new float[6];
                            if (v11 == null) v11 = synthPool != null ? synthPool[2] : new float[6];
                            if (v10 == null) v10 = synthPool != null ? synthPool[3] : new float[6];
                            boolean synthesized = SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(
                                    Direction.Axis.Y, x, y, z, nx, ny, nz, presentMask, sculptPatchFill,
                                    v00, v01, v11, v10);
                            if (synthesized) {
                                // The Y axis reverses the vertex order on the opposite branch from
                                // X and Z, so the winding matches this axis's face.
                                if (solid) addRaycastQuad(quads, accumulator, level, blockPos, v00, v10, v11, v01,
                                        faceDir, x, y, z, sculptedNearby);
                                else addRaycastQuad(quads, accumulator, level, blockPos, v00, v01, v11, v10,
                                        faceDir, x, y, z, sculptedNearby);
                            }
                        }
                    }
                    // Bit 4 marks a Z edge: the four cells sharing it differ in x and y, and the
                    // face is SOUTH or NORTH.
                    if ((edgeMask & 4) != 0 && x > 0 && y > 0) {
                        float[] v00 = surfaceVertexAt(surfaceVerts, x, y, z);
                        float[] v01 = surfaceVertexAt(surfaceVerts, x - 1, y, z);
                        float[] v11 = surfaceVertexAt(surfaceVerts, x - 1, y - 1, z);
                        float[] v10 = surfaceVertexAt(surfaceVerts, x, y - 1, z);
                        int presentMask = ((v00 != null) ? 1 : 0) | ((v01 != null) ? 2 : 0)
                                | ((v11 != null) ? 4 : 0) | ((v10 != null) ? 8 : 0);
                        int nullCount = 4 - Integer.bitCount(presentMask);
                        boolean sculptPatchFill = sculptedNearby && nullCount == 3
                                && sculptInfluenceNearSurfaceCell(level, blockPos, x, y, z);
                        if (nullCount <= 2 || sculptPatchFill) {
                            boolean solid = densities[0] >= ISOLEVEL;
                            Direction faceDir = solid ? Direction.SOUTH : Direction.NORTH;
                            float nx = faceDir.getStepX();
                            float ny = faceDir.getStepY();
                            float nz = faceDir.getStepZ();
                            if (v00 == null) v00 = synthPool != null ? synthPool[0] : new float[6];
                            if (v01 == null) v01 = synthPool != null ? synthPool[1] : new float[6];
                            if (v11 == null) v11 = synthPool != null ? synthPool[2] : new float[6];
                            if (v10 == null) v10 = synthPool != null ? synthPool[3] : new float[6];
                            boolean synthesized = SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(
                                    Direction.Axis.Z, x, y, z, nx, ny, nz, presentMask, sculptPatchFill,
                                    v00, v01, v11, v10);
                            if (synthesized) {
                                if (solid) addRaycastQuad(quads, accumulator, level, blockPos, v00, v01, v11, v10,
                                        faceDir, x, y, z, sculptedNearby);
                                else addRaycastQuad(quads, accumulator, level, blockPos, v00, v10, v11, v01,
                                        faceDir, x, y, z, sculptedNearby);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives per-corner UVs from the local positions. Without nearby sculpt, or when the probe
     * finds no detail, it emits the quad as is. Otherwise it builds a 9x9 bilinear grid, displaces
     * each point along its normal, smooths the interior and emits 64 sub-quads that share the face
     * and cell.
     */
    private static void addRaycastQuad(List<SNQuad> quads, RaycastAccumulator accumulator,
                                       BlockGetter level, BlockPos blockPos,
                                       float[] v0, float[] v1, float[] v2, float[] v3,
                                       Direction faceDir, int cellX, int cellY, int cellZ,
                                       boolean sculptedNearby) {
        float u0 = faceUForLocalVertex(v0, faceDir);
        float vv0 = faceVForLocalVertex(v0, faceDir);
        float u1 = faceUForLocalVertex(v1, faceDir);
        float vv1 = faceVForLocalVertex(v1, faceDir);
        float u2 = faceUForLocalVertex(v2, faceDir);
        float vv2 = faceVForLocalVertex(v2, faceDir);
        float u3 = faceUForLocalVertex(v3, faceDir);
        float vv3 = faceVForLocalVertex(v3, faceDir);

        if (!sculptedNearby || !quadHasSculptDetail(level, blockPos, v0, v1, v2, v3)) {
            emitQuad(quads, accumulator, v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, cellX, cellY, cellZ);
            return;
        }

        int steps = SCULPT_RAYCAST_SUBDIVISIONS;
        int stride = steps + 1;
        // The list path allocates the grid because the emitted SNQuads keep these vertex arrays.
        float[][] grid = accumulator != null ? SCULPT_SUBDIV_VERTEX_POOL.get() : new float[stride * stride][6];
        float[] uGrid = SCULPT_SUBDIV_U.get();
        float[] vGrid = SCULPT_SUBDIV_V.get();

        // ss runs from v0 toward v3 and t from v0 toward v1, matching the corner weights in
        // bilerpRaycastVertexInto; grid index = sy * 9 + sx.
        for (int sy = 0; sy <= steps; sy++) {
            float t = (float) sy / steps;
            for (int sx = 0; sx <= steps; sx++) {
                float ss = (float) sx / steps;
                int idx = sy * stride + sx;
                bilerpRaycastVertexInto(v0, v1, v2, v3, ss, t, grid[idx]);
                applySculptDisplacementToRaycastVertex(level, blockPos, grid[idx]);
                uGrid[idx] = bilerpScalar(u0, u1, u2, u3, ss, t);
                vGrid[idx] = bilerpScalar(vv0, vv1, vv2, vv3, ss, t);
            }
        }
        // Smoothing runs after every point has been displaced, so each point reads its neighbours'
        // final displaced positions.
        stabilizeRaycastSculptGrid(grid, steps);

        // Each sub-quad uses the same corner order as the parent quad, so its winding and facing
        // match the parent.
        for (int sy = 0; sy < steps; sy++) {
            for (int sx = 0; sx < steps; sx++) {
                int i00 = sy * stride + sx;
                int i01 = (sy + 1) * stride + sx;
                int i11 = (sy + 1) * stride + sx + 1;
                int i10 = sy * stride + sx + 1;
                emitQuad(quads, accumulator,
                        grid[i00], grid[i01], grid[i11], grid[i10],
                        uGrid[i00], vGrid[i00], uGrid[i01], vGrid[i01], uGrid[i11], vGrid[i11],
                        uGrid[i10], vGrid[i10], faceDir, cellX, cellY, cellZ);
            }
        }
    }

    /**
     * Sends the quad to the accumulator when one is given, and otherwise adds it to the list.
     */
    private static void emitQuad(List<SNQuad> quads, RaycastAccumulator accumulator,
                                 float[] v0, float[] v1, float[] v2, float[] v3,
                                 float u0, float vv0, float u1, float vv1,
                                 float u2, float vv2, float u3, float vv3,
                                 Direction faceDir, int cellX, int cellY, int cellZ) {
        if (accumulator != null) {
            accumulator.consider(v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, cellX, cellY, cellZ);
        } else {
            quads.add(new SNQuad(v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, cellX, cellY, cellZ));
        }
    }

    /**
     * Samples a 5x5 grid of points bilinearly placed across the quad and reports true on the first
     * point whose displacement magnitude exceeds the epsilon.
     */
    private static boolean quadHasSculptDetail(BlockGetter level, BlockPos blockPos,
                                               float[] v0, float[] v1, float[] v2, float[] v3) {
        int steps = SCULPT_RAYCAST_DETAIL_PROBE_STEPS;
        for (int sy = 0; sy <= steps; sy++) {
            float v = (float) sy / steps;
            for (int sx = 0; sx <= steps; sx++) {
                float u = (float) sx / steps;
                float worldX = blockPos.getX() + bilerpScalar(v0[0], v1[0], v2[0], v3[0], u, v);
                float worldY = blockPos.getY() + bilerpScalar(v0[1], v1[1], v2[1], v3[1], u, v);
                float worldZ = blockPos.getZ() + bilerpScalar(v0[2], v1[2], v2[2], v3[2], u, v);
                if (sampleSculptDisplacementMagnitudeAt(level, worldX, worldY, worldZ) > SCULPT_DISPLACEMENT_EPSILON) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stabilizes interior subdivision-grid positions against a snapshot of their four
     * neighbours. Row 0, the last row, column 0, and the last column are pinned so the
     * patch keeps its seams welded to adjacent quads.
     */
    private static void stabilizeRaycastSculptGrid(float[][] vertices, int steps) {
        // With fewer than two steps the grid has no interior points to smooth.
        if (steps < 2) return;
        int stride = steps + 1;
        int count = stride * stride;
        // Snapshotting makes the result independent of loop order, since every point reads
        // neighbour positions from before this pass.
        float[][] snapshot = STABILIZE_SNAPSHOT.get();
        final int passes = 1;
        for (int pass = 0; pass < passes; pass++) {
            for (int i = 0; i < count; i++) {
                snapshot[i][0] = vertices[i][0];
                snapshot[i][1] = vertices[i][1];
                snapshot[i][2] = vertices[i][2];
            }
            for (int y = 1; y < steps; y++) {
                for (int x = 1; x < steps; x++) {
                    int idx   = y * stride + x;
                    int left  = y * stride + (x - 1);
                    int right = y * stride + (x + 1);
                    int down  = (y - 1) * stride + x;
                    int up    = (y + 1) * stride + x;
                    SurfaceNetSculptGridStabilizer.stabilizePoint(
                            snapshot[idx], 0, snapshot[left], 0, snapshot[right], 0,
                            snapshot[down], 0, snapshot[up], 0, vertices[idx], 0);
                }
            }
        }
    }

    /**
     * Blends all six components with corner weights: (u,v) = (0,0) gives v0, (0,1) gives v1, (1,1)
     * gives v2 and (1,0) gives v3. The blended normal is then renormalized, but left as is when it
     * nearly cancels to zero.
     */
    static void bilerpRaycastVertexInto(float[] v0, float[] v1, float[] v2, float[] v3,
                                                float u, float v, float[] out) {
        float w00 = (1.0f - u) * (1.0f - v);
        float w01 = (1.0f - u) * v;
        float w11 = u * v;
        float w10 = u * (1.0f - v);
        for (int i = 0; i < 6; i++) {
            out[i] = v0[i] * w00 + v1[i] * w01 + v2[i] * w11 + v3[i] * w10;
        }
        float nx = out[3];
        float ny = out[4];
        float nz = out[5];
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1.0e-6f) {
            out[3] /= len;
            out[4] /= len;
            out[5] /= len;
        }
    }

    /**
     * Uses the same corner weights as the vertex blend; for example, u = 0.25 and v = 0.5 weight
     * v0 and v1 by 0.375 each and v2 and v3 by 0.125 each.
     */
    private static float bilerpScalar(float v0, float v1, float v2, float v3, float u, float v) {
        float w00 = (1.0f - u) * (1.0f - v);
        float w01 = (1.0f - u) * v;
        float w11 = u * v;
        float w10 = u * (1.0f - v);
        return v0 * w00 + v1 * w01 + v2 * w11 + v3 * w10;
    }

    /**
     * The per-face u axis matches the u mapping in sampleSculptDisplacementFromEntity. Local
     * positions range up to 2, so u can leave 0..1 until raycastQuad clamps it.
     */
    private static float faceUForLocalVertex(float[] p, Direction faceDir) {
        return switch (faceDir) {
            case EAST -> 1.0f - p[2];
            case WEST -> p[2];
            case NORTH -> 1.0f - p[0];
            case SOUTH, UP, DOWN -> p[0];
        };
    }

    /**
     * The per-face v axis matches the v mapping in sampleSculptDisplacementFromEntity.
     */
    private static float faceVForLocalVertex(float[] p, Direction faceDir) {
        return switch (faceDir) {
            case EAST, WEST, NORTH, SOUTH -> 1.0f - p[1];
            case UP -> p[2];
            case DOWN -> 1.0f - p[2];
        };
    }

    /**
     * Probes the cell centre plus points 0.35 away along each axis, seven points in all, and
     * returns true at the first one above the epsilon.
     */
    private static boolean sculptInfluenceNearSurfaceCell(BlockGetter level, BlockPos blockPos,
                                                          int cellX, int cellY, int cellZ) {
        float worldX = blockPos.getX() + cellX + 0.5f;
        float worldY = blockPos.getY() + cellY + 0.5f;
        float worldZ = blockPos.getZ() + cellZ + 0.5f;
        return sampleSculptDisplacementMagnitudeAt(level, worldX, worldY, worldZ) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX - 0.35f, worldY, worldZ) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX + 0.35f, worldY, worldZ) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX, worldY - 0.35f, worldZ) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX, worldY + 0.35f, worldZ) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX, worldY, worldZ - 0.35f) > SCULPT_DISPLACEMENT_EPSILON
                || sampleSculptDisplacementMagnitudeAt(level, worldX, worldY, worldZ + 0.35f) > SCULPT_DISPLACEMENT_EPSILON;
    }

    /**
     * Takes the largest displacement over all six face directions.
     */
    private static float sampleSculptDisplacementMagnitudeAt(BlockGetter level,
                                                             float worldX, float worldY, float worldZ) {
        float maxDisp = 0f;
        for (Direction dir : DIRECTIONS) {
            float disp = sampleSculptDisplacementAt(level, dir, worldX, worldY, worldZ);
            if (disp > maxDisp) {
                maxDisp = disp;
            }
        }
        return maxDisp;
    }

    /**
     * Splits the quad into triangles (v0, v1, v2) and (v0, v2, v3) and keeps the nearer hit. UVs
     * are interpolated with barycentric weights and clamped to 0..1. The normal comes from the hit
     * triangle's edges, is flipped to agree with faceDir, and falls back to the face normal when
     * it comes out near zero.
     */
    private static HitResult raycastQuad(float[] v0, float[] v1, float[] v2, float[] v3,
                                         float u0, float vv0, float u1, float vv1,
                                         float u2, float vv2, float u3, float vv3,
                                         Direction faceDir, BlockPos blockPos,
                                         Vec3 rayOrigin, Vec3 rayDir,
                                         int cellX, int cellY, int cellZ) {
        float bx = blockPos.getX();
        float by = blockPos.getY();
        float bz = blockPos.getZ();
        float[] hit = RAY_TRIANGLE_HIT.get();
        float bestT = Float.POSITIVE_INFINITY;
        float bestU = 0.0f;
        float bestV = 0.0f;
        boolean secondTriangle = false;

        if (rayTriangleIntersect(rayOrigin, rayDir,
                bx + v0[0], by + v0[1], bz + v0[2],
                bx + v1[0], by + v1[1], bz + v1[2],
                bx + v2[0], by + v2[1], bz + v2[2], hit)) {
            // bary0 takes whatever weight is left over; for example, u = 0.2 and v = 0.3 leave 0.5
            // for v0.
            float bary1 = hit[1];
            float bary2 = hit[2];
            float bary0 = 1.0f - bary1 - bary2;
            bestT = hit[0];
            bestU = clamp01(u0 * bary0 + u1 * bary1 + u2 * bary2);
            bestV = clamp01(vv0 * bary0 + vv1 * bary1 + vv2 * bary2);
            secondTriangle = false;
        }

        if (rayTriangleIntersect(rayOrigin, rayDir,
                bx + v0[0], by + v0[1], bz + v0[2],
                bx + v2[0], by + v2[1], bz + v2[2],
                bx + v3[0], by + v3[1], bz + v3[2], hit)) {
            // The second triangle replaces the first only when strictly nearer, so a hit on the
            // shared diagonal keeps the first triangle's UVs.
            if (hit[0] < bestT) {
                float bary2 = hit[1];
                float bary3 = hit[2];
                float bary0 = 1.0f - bary2 - bary3;
                bestT = hit[0];
                bestU = clamp01(u0 * bary0 + u2 * bary2 + u3 * bary3);
                bestV = clamp01(vv0 * bary0 + vv2 * bary2 + vv3 * bary3);
                secondTriangle = true;
            }
        }

        // If neither triangle was hit, bestT is still infinite.
        if (!Float.isFinite(bestT)) return null;

        Vec3 hitPos = new Vec3(rayOrigin.x + rayDir.x * bestT,
                rayOrigin.y + rayDir.y * bestT,
                rayOrigin.z + rayDir.z * bestT);
        float[] corner0 = v0;
        float[] corner1 = secondTriangle ? v2 : v1;
        float[] corner2 = secondTriangle ? v3 : v2;
        double e1x = corner1[0] - corner0[0], e1y = corner1[1] - corner0[1], e1z = corner1[2] - corner0[2];
        double e2x = corner2[0] - corner0[0], e2y = corner2[1] - corner0[1], e2z = corner2[2] - corner0[2];
        Vec3 normal = new Vec3(e1y * e2z - e1z * e2y, e1z * e2x - e1x * e2z, e1x * e2y - e1y * e2x).normalize();
        Vec3 faceNormal = Vec3.atLowerCornerOf(faceDir.getNormal());
        // The cross product's sign depends on winding, so the normal is flipped to face the same
        // way as faceDir.
        if (normal.dot(faceNormal) < 0.0) {
            normal = normal.scale(-1.0);
        }
        if (normal.lengthSqr() < 1.0e-8) {
            normal = faceNormal;
        }

        return new HitResult(faceDir, bestU, bestV, hitPos, normal,
                cellX, cellY, cellZ, bestT, false);
    }

    /**
     * Möller–Trumbore ray/triangle test. Using the absolute determinant makes both sides of the
     * triangle hittable. Near-parallel rays are rejected, edges count as inside, and hits with t
     * at or below 1e-6 are rejected, so nothing at or behind the origin counts.
     */
    private static boolean rayTriangleIntersect(Vec3 origin, Vec3 dir,
                                                float v0x, float v0y, float v0z,
                                                float v1x, float v1y, float v1z,
                                                float v2x, float v2y, float v2z,
                                                float[] out) {
        double e1x = v1x - v0x, e1y = v1y - v0y, e1z = v1z - v0z;
        double e2x = v2x - v0x, e2y = v2y - v0y, e2z = v2z - v0z;

        double hx = dir.y * e2z - dir.z * e2y;
        double hy = dir.z * e2x - dir.x * e2z;
        double hz = dir.x * e2y - dir.y * e2x;

        double det = e1x * hx + e1y * hy + e1z * hz;
        if (Math.abs(det) < 1.0e-8) return false;

        double inv = 1.0 / det;
        double sx = origin.x - v0x, sy = origin.y - v0y, sz = origin.z - v0z;
        double u = inv * (sx * hx + sy * hy + sz * hz);
        if (u < 0.0 || u > 1.0) return false;

        double qx = sy * e1z - sz * e1y;
        double qy = sz * e1x - sx * e1z;
        double qz = sx * e1y - sy * e1x;

        double v = inv * (dir.x * qx + dir.y * qy + dir.z * qz);
        if (v < 0.0 || u + v > 1.0) return false;

        double t = inv * (e2x * qx + e2y * qy + e2z * qz);
        if (t <= 1.0e-6) return false;

        out[0] = (float) t;
        out[1] = (float) u;
        out[2] = (float) v;
        return true;
    }

    /**
     * Pushes the vertex against its normal by a weighted average of face displacements, capped at
     * 0.92. Only faces whose alignment with the normal exceeds 0.05 and whose displacement is
     * above the epsilon take part, each weighted by alignment squared. For example, normal (0.6,
     * 0.8, 0) with EAST 0.2 and UP 0.5 gives 0.072 + 0.32 = 0.392.
     */
    private static void applySculptDisplacementToRaycastVertex(BlockGetter level, BlockPos blockPos, float[] v) {
        float normalX = v[3];
        float normalY = v[4];
        float normalZ = v[5];
        float normalLen = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (normalLen <= 1.0e-6f) {
            return;
        }
        normalX /= normalLen;
        normalY /= normalLen;
        normalZ /= normalLen;

        float worldX = blockPos.getX() + v[0];
        float worldY = blockPos.getY() + v[1];
        float worldZ = blockPos.getZ() + v[2];
        float weightedDisp = 0.0f;
        float weightSum = 0.0f;

        for (Direction dir : DIRECTIONS) {
            float align = normalX * dir.getStepX() + normalY * dir.getStepY() + normalZ * dir.getStepZ();
            if (align <= 0.05f) {
                continue;
            }
            float disp = sampleSculptDisplacementAt(level, dir, worldX, worldY, worldZ);
            // Faces without displacement are left out of both sums, so they do not dilute the
            // displacement of the faces that have it.
            if (disp <= SCULPT_DISPLACEMENT_EPSILON) {
                continue;
            }
            float weight = align * align;
            weightedDisp += disp * weight;
            weightSum += weight;
        }

        if (weightSum <= 1.0e-6f) {
            return;
        }
        float disp = weightedDisp / weightSum;
        if (disp <= SCULPT_DISPLACEMENT_EPSILON) {
            return;
        }
        // The cap keeps a vertex from being pushed a full block through.
        if (disp > 0.92f) {
            disp = 0.92f;
        }
        v[0] -= normalX * disp;
        v[1] -= normalY * disp;
        v[2] -= normalZ * disp;
    }

    /**
     * Checks the 27 blocks around the point's block, passes each one the point's position relative
     * to that block, and keeps the maximum, so a face plane just across a block boundary still
     * counts.
     */
    private static float sampleSculptDisplacementAt(BlockGetter level, Direction faceDir,
                                                    float worldX, float worldY, float worldZ) {
        int centerX = fastFloor(worldX);
        int centerY = fastFloor(worldY);
        int centerZ = fastFloor(worldZ);
        float maxDisp = 0f;
        BlockPos.MutableBlockPos pos = SAMPLE_POS.get();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int bx = centerX + dx;
                    int by = centerY + dy;
                    int bz = centerZ + dz;
                    pos.set(bx, by, bz);
                    BlockEntity be = level.getBlockEntity(pos);
                    float disp = sampleSculptDisplacementFromEntity(be, faceDir,
                            worldX - bx, worldY - by, worldZ - bz);
                    if (disp > maxDisp) {
                        maxDisp = disp;
                    }
                }
            }
        }
        return maxDisp;
    }

    /**
     * Returns 0 for a missing entity, an active sculpt volume, a shovel snow overlay or an empty
     * grid. Otherwise it finds the point's distance to the face plane and its face u and v,
     * samples the grid bilinearly, and fades the result by distance. For example, EAST at localX
     * 1.3 has planeDist 0.3, smoothstep 0.273, weight 0.727.
     */
    private static float sampleSculptDisplacementFromEntity(BlockEntity be, Direction faceDir,
                                                            float localX, float localY, float localZ) {
        float[] displacements;
        int gridSize;

        if (be == null) {
            return 0f;
        }
        // An active sculpt volume gives no displacement, matching how the density path treats it.
        if (be instanceof SculptVolumeOwner owner && owner.getSculptVolume().isActive()) {
            return 0f;
        }
        if (be instanceof SculptedBlockEntity sculpted && sculpted.getOriginalState() != null) {
            displacements = sculpted.getDisplacements(faceDir);
            gridSize = sculpted.getGridSize();
        } else if (be instanceof ShovelSculptedBlockEntity shovelSculpted && shovelSculpted.getOriginalState() != null) {
            if (shovelSculpted.isSnowOverlay()) {
                return 0f;
            }
            displacements = shovelSculpted.getDisplacements(faceDir);
            gridSize = shovelSculpted.getGridSize();
        } else {
            return 0f;
        }
        if (displacements == null || displacements.length == 0) {
            return 0f;
        }

        float planeDist;
        float u;
        float v;
        switch (faceDir) {
            case EAST -> {
                planeDist = Math.abs(localX - 1.0f);
                u = 1.0f - localZ;
                v = 1.0f - localY;
            }
            case WEST -> {
                planeDist = Math.abs(localX);
                u = localZ;
                v = 1.0f - localY;
            }
            case UP -> {
                planeDist = Math.abs(localY - 1.0f);
                u = localX;
                v = localZ;
            }
            case DOWN -> {
                planeDist = Math.abs(localY);
                u = localX;
                v = 1.0f - localZ;
            }
            case SOUTH -> {
                planeDist = Math.abs(localZ - 1.0f);
                u = localX;
                v = 1.0f - localY;
            }
            case NORTH -> {
                planeDist = Math.abs(localZ);
                u = 1.0f - localX;
                v = 1.0f - localY;
            }
            default -> {
                return 0f;
            }
        }

        if (planeDist > SCULPT_FACE_PLANE_REACH) {
            return 0f;
        }
        // Points beyond the padded face square return 0 rather than sampling a clamped edge value.
        if (u < -SCULPT_FACE_UV_PAD || u > 1.0f + SCULPT_FACE_UV_PAD
                || v < -SCULPT_FACE_UV_PAD || v > 1.0f + SCULPT_FACE_UV_PAD) {
            return 0f;
        }

        float disp = sampleDisplacementBilinear(displacements, gridSize, clamp01(u), clamp01(v));
        if (disp <= SCULPT_DISPLACEMENT_EPSILON) {
            return 0f;
        }
        float planeWeight = 1.0f - smoothstep01(SCULPT_FACE_PLANE_SOLID, SCULPT_FACE_PLANE_REACH, planeDist);
        return disp * planeWeight;
    }

    /**
     * Reads a row-major grid with v selecting the row and u the column, and expects gridSize *
     * gridSize values. For example, with a grid size of 5, u = 0.3 gives gx = 1.2, so x0 = 1, x1 =
     * 2 and tx = 0.2.
     */
    private static float sampleDisplacementBilinear(float[] displacements, int gridSize, float u, float v) {
        float gx = clamp01(u) * (gridSize - 1);
        float gy = clamp01(v) * (gridSize - 1);
        int x0 = Math.max(0, Math.min(gridSize - 1, (int) Math.floor(gx)));
        int y0 = Math.max(0, Math.min(gridSize - 1, (int) Math.floor(gy)));
        int x1 = Math.min(gridSize - 1, x0 + 1);
        int y1 = Math.min(gridSize - 1, y0 + 1);
        float tx = gx - x0;
        float ty = gy - y0;

        float d00 = displacements[y0 * gridSize + x0];
        float d10 = displacements[y0 * gridSize + x1];
        float d01 = displacements[y1 * gridSize + x0];
        float d11 = displacements[y1 * gridSize + x1];
        float d0 = d00 + (d10 - d00) * tx;
        float d1 = d01 + (d11 - d01) * tx;
        return d0 + (d1 - d0) * ty;
    }

    /**
     * Reads the queried block as a snow cell and stops if it is not snow, or if it is a full cell
     * with snow directly above it. It then resolves the column's bottom, gathers the 3x3 controls,
     * picks a resolution and samples support and top at each grid point. Finally it stitches edges
     * to neighbours, derives normals, and emits quads, skipping empty squares and clipping partial
     * ones.
     */
    private static void emitSnowOverlay(BlockGetter level, BlockPos blockPos, List<SNQuad> quads,
                                        RaycastAccumulator accumulator) {
        SnowRaycastCell cell = SNOW_RAYCAST_CELL.get();
        BlockPos.MutableBlockPos samplePos = SNOW_RAYCAST_POS.get();
        if (!readRawSnowRaycastCell(level, blockPos.getX(), blockPos.getY(), blockPos.getZ(), cell, samplePos)) {
            return;
        }
        SnowRaycastRoundedScratch rounded = SNOW_RAYCAST_ROUNDED.get();
        SnowRaycastCell candidate = SNOW_RAYCAST_CANDIDATE.get();
        SnowRaycastCell probe = SNOW_RAYCAST_PROBE.get();
        if (SnowOverlayMath.isFullSnowCell(cell.layers)
                && readRawSnowRaycastCell(level, cell.x, cell.y + 1, cell.z, candidate, samplePos)) {
            // The read above filled the candidate cell, so it is cleared before returning.
            candidate.reset();
            return;
        }
        resolveSnowRaycastColumnFromTop(level, cell, candidate, samplePos);
        rounded.reset();
        try {
            prepareRoundedSnowRaycastControls(level, cell, rounded, candidate, probe, samplePos);
            promoteSnowRaycastResolution(level, cell, SNOW_SUPPORT_PROBE.get(), rounded);
            int resolution = cell.resolution;

            float[] top = SNOW_TOP_CACHE.get();
            float[] support = SNOW_SUPPORT_CACHE.get();
            float[] supportValidity = SNOW_SUPPORT_VALIDITY_CACHE.get();
            float[] occupancy = SNOW_OCCUPANCY_CACHE.get();
            // The list path allocates exactly (resolution + 1) squared vertices, since the SNQuads
            // keep them; the raycast pool is sized for the 17x17 maximum.
            float[][] vertices = quads != null
                    ? new float[(resolution + 1) * (resolution + 1)][6]
                    : SNOW_VERTEX_POOL.get();
            for (int j = 0; j <= resolution; j++) {
                float v = (float) j / resolution;
                for (int i = 0; i <= resolution; i++) {
                    float u = (float) i / resolution;
                    // Scalar caches use stride 17 while vertices use stride resolution + 1; for
                    // example, at resolution 4, point (2, 3) has fixed index 53 and compact index
                    // 17.
                    int fixedIndex = snowFixedGridIndex(i, j);
                    float supportY = sampleSnowSupportHeight(level, cell.bottomY, cell.x + u, cell.z + v);
                    // A point without terrain support collapses onto the column bottom with zero
                    // occupancy.
                    if (!SnowOverlayMath.hasTerrainSupport(supportY)) {
                        supportValidity[fixedIndex] = 0.0f;
                        support[fixedIndex] = cell.bottomY;
                        top[fixedIndex] = cell.bottomY;
                        occupancy[fixedIndex] = 0.0f;
                        continue;
                    }
                    supportValidity[fixedIndex] = 1.0f;
                    support[fixedIndex] = supportY;
                    top[fixedIndex] = sampleRoundedSnowRaycastTop(cell, rounded, u, v, supportY,
                            support, occupancy, fixedIndex);
                }
            }
            stitchSnowRaycastGridEdgesToCanonicalResolution(cell, rounded, top, support, occupancy);
            // Edge stitching rewrites edge values, so unsupported points are collapsed again
            // afterwards to keep them flat and empty.
            for (int j = 0; j <= resolution; j++) {
                for (int i = 0; i <= resolution; i++) {
                    int fixedIndex = snowFixedGridIndex(i, j);
                    if (supportValidity[fixedIndex] > 0.5f) continue;
                    support[fixedIndex] = cell.bottomY;
                    top[fixedIndex] = cell.bottomY;
                    occupancy[fixedIndex] = 0.0f;
                }
            }

            // Central differences become one-sided at the edges, with the step never below one
            // cell; at resolution 4, i = 0 uses dx = 0.25 and an interior i uses dx = 0.5.
            for (int j = 0; j <= resolution; j++) {
                int jm = Math.max(0, j - 1);
                int jp = Math.min(resolution, j + 1);
                float dz = Math.max(1.0f / resolution, (float) (jp - jm) / resolution);
                for (int i = 0; i <= resolution; i++) {
                    int im = Math.max(0, i - 1);
                    int ip = Math.min(resolution, i + 1);
                    float dx = Math.max(1.0f / resolution, (float) (ip - im) / resolution);
                    float dhdx = (top[snowFixedGridIndex(ip, j)] - top[snowFixedGridIndex(im, j)]) / dx;
                    float dhdz = (top[snowFixedGridIndex(i, jp)] - top[snowFixedGridIndex(i, jm)]) / dz;

                    int vertexIndex = snowCompactGridIndex(i, j, resolution);
                    float[] vertex = vertices[vertexIndex];
                    vertex[0] = (float) i / resolution;
                    // Heights are stored relative to the queried block's y, since cell.y is the y
                    // that was read at blockPos.
                    vertex[1] = top[snowFixedGridIndex(i, j)] - cell.y;
                    vertex[2] = (float) j / resolution;
                    SnowOverlayMath.normalFromDerivatives(dhdx, dhdz, vertex, 3);
                }
            }

            for (int j = 0; j < resolution; j++) {
                float v0 = (float) j / resolution;
                float v1 = (float) (j + 1) / resolution;
                for (int i = 0; i < resolution; i++) {
                    float u0 = (float) i / resolution;
                    float u1 = (float) (i + 1) / resolution;
                    float[] v00 = vertices[snowCompactGridIndex(i, j, resolution)];
                    float[] v01 = vertices[snowCompactGridIndex(i, j + 1, resolution)];
                    float[] v11 = vertices[snowCompactGridIndex(i + 1, j + 1, resolution)];
                    float[] v10 = vertices[snowCompactGridIndex(i + 1, j, resolution)];
                    int i00 = snowFixedGridIndex(i, j);
                    int i01 = snowFixedGridIndex(i, j + 1);
                    int i11 = snowFixedGridIndex(i + 1, j + 1);
                    int i10 = snowFixedGridIndex(i + 1, j);
                    float minimumOccupancy = Math.min(Math.min(occupancy[i00], occupancy[i01]),
                            Math.min(occupancy[i11], occupancy[i10]));
                    float maximumOccupancy = Math.max(Math.max(occupancy[i00], occupancy[i01]),
                            Math.max(occupancy[i11], occupancy[i10]));
                    // If every corner is 0.5 or lower the square is skipped. If every corner is
                    // above 0.5 it is emitted whole. Otherwise it is split along the
                    // (i,j)-(i+1,j+1) diagonal and each triangle is clipped against the occupancy
                    // contour.
                    if (maximumOccupancy <= 0.5f) continue;
                    if (minimumOccupancy > 0.5f) {
                        emitSnowRaycastQuad(quads, accumulator,
                                v00, v01, v11, v10,
                                u0, v0, u0, v1, u1, v1, u1, v0,
                                Direction.UP);
                        continue;
                    }
                    emitSnowRaycastClippedTriangle(quads, accumulator, cell, rounded,
                            top, support, occupancy, vertices, resolution,
                            i, j, i00, u0, v0,
                            i, j + 1, i01, u0, v1,
                            i + 1, j + 1, i11, u1, v1);
                    emitSnowRaycastClippedTriangle(quads, accumulator, cell, rounded,
                            top, support, occupancy, vertices, resolution,
                            i, j, i00, u0, v0,
                            i + 1, j + 1, i11, u1, v1,
                            i + 1, j, i10, u1, v0);
                }
            }
        } finally {
            // Resetting the scratch cells in finally drops compression array references and leaves
            // clean state for the next call, even after an exception.
            rounded.reset();
            candidate.reset();
            probe.reset();
        }
    }

    /**
     * Stitches the four edges: west starts at 0 with step 17, east starts at resolution with step
     * 17, north starts at 0 with step 1, and south starts at resolution * 17 with step 1. The
     * centre control was copied before promotion, so it still holds the cell's native resolution.
     */
    private static void stitchSnowRaycastGridEdgesToCanonicalResolution(SnowRaycastCell current,
                                                                        SnowRaycastRoundedScratch rounded,
                                                                        float[] top,
                                                                        float[] support,
                                                                        float[] occupancy) {
        // At coarse resolution each edge has only its two corners, so there is nothing to stitch.
        if (current == null || rounded == null || current.resolution <= SNOW_COARSE_RESOLUTION) {
            return;
        }
        SnowRaycastCell nativeCurrent = rounded.controls[snowControlIndex(0, 0)];
        int currentNativeResolution = nativeCurrent != null && nativeCurrent.present
                ? nativeCurrent.resolution
                : SNOW_COARSE_RESOLUTION;
        stitchSnowRaycastGridEdge(current, rounded, currentNativeResolution, top, support, occupancy,
                -1, 0, 0, SNOW_FINE_GRID_SIZE);
        stitchSnowRaycastGridEdge(current, rounded, currentNativeResolution, top, support, occupancy,
                1, 0, current.resolution, SNOW_FINE_GRID_SIZE);
        stitchSnowRaycastGridEdge(current, rounded, currentNativeResolution, top, support, occupancy,
                0, -1, 0, 1);
        stitchSnowRaycastGridEdge(current, rounded, currentNativeResolution, top, support, occupancy,
                0, 1, current.resolution * SNOW_FINE_GRID_SIZE, 1);
    }

    /**
     * Asks SnowOverlayMath for the resolution both sides of this edge should share, capped at the
     * current resolution. When that is lower, the edge values of support, top and occupancy are
     * all passed to stitchEdgeToSharedResolution, so the three stay consistent with each other.
     */
    private static void stitchSnowRaycastGridEdge(SnowRaycastCell current,
                                                  SnowRaycastRoundedScratch rounded,
                                                  int currentNativeResolution,
                                                  float[] top,
                                                  float[] support,
                                                  float[] occupancy,
                                                  int neighborDx,
                                                  int neighborDz,
                                                  int startIndex,
                                                  int indexStep) {
        SnowRaycastCell neighbor = rounded.controls[snowControlIndex(neighborDx, neighborDz)];
        if (neighbor == null || !neighbor.present) {
            return;
        }
        boolean roundedEdge = snowRaycastSharedEdgeNeedsCurvedResolution(rounded, neighborDx, neighborDz);
        int sharedResolution = SnowOverlayMath.canonicalSnowEdgeResolution(currentNativeResolution,
                neighbor.resolution, roundedEdge);
        sharedResolution = Math.min(current.resolution, sharedResolution);
        if (sharedResolution >= current.resolution) {
            return;
        }
        SnowOverlayMath.stitchEdgeToSharedResolution(support, current.resolution, sharedResolution,
                startIndex, indexStep);
        SnowOverlayMath.stitchEdgeToSharedResolution(top, current.resolution, sharedResolution,
                startIndex, indexStep);
        SnowOverlayMath.stitchEdgeToSharedResolution(occupancy, current.resolution, sharedResolution,
                startIndex, indexStep);
    }

    /**
     * For an east or west edge, checks the three rows dz = -1..1 in the centre column and the
     * neighbour column; for a north or south edge, the three columns instead. Any missing control,
     * or any descriptor that differs from the first one seen, means the edge needs curved
     * resolution.
     */
    private static boolean snowRaycastSharedEdgeNeedsCurvedResolution(SnowRaycastRoundedScratch rounded,
                                                                      int neighborDx, int neighborDz) {
        SnowRaycastCell firstPresent = null;
        if (neighborDx != 0) {
            int lowX = Math.min(0, neighborDx);
            int highX = Math.max(0, neighborDx);
            for (int dz = -1; dz <= 1; dz++) {
                SnowRaycastCell first = rounded.controls[snowControlIndex(lowX, dz)];
                SnowRaycastCell second = rounded.controls[snowControlIndex(highX, dz)];
                if (first == null || second == null || !first.present || !second.present) {
                    return true;
                }
                if (firstPresent == null) firstPresent = first;
                if (!sameSnowRaycastColumnDescriptor(firstPresent, first)
                        || !sameSnowRaycastColumnDescriptor(firstPresent, second)) {
                    return true;
                }
            }
            return false;
        }

        int lowZ = Math.min(0, neighborDz);
        int highZ = Math.max(0, neighborDz);
        for (int dx = -1; dx <= 1; dx++) {
            SnowRaycastCell first = rounded.controls[snowControlIndex(dx, lowZ)];
            SnowRaycastCell second = rounded.controls[snowControlIndex(dx, highZ)];
            if (first == null || second == null || !first.present || !second.present) {
                return true;
            }
            if (firstPresent == null) firstPresent = first;
            if (!sameSnowRaycastColumnDescriptor(firstPresent, first)
                    || !sameSnowRaycastColumnDescriptor(firstPresent, second)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares bottomY, top y and layers only; resolution and compressions are ignored.
     */
    private static boolean sameSnowRaycastColumnDescriptor(SnowRaycastCell first, SnowRaycastCell second) {
        return first != null && second != null
                && first.present && second.present
                && first.bottomY == second.bottomY
                && first.y == second.y
                && first.layers == second.layers;
    }

    /**
     * Resets out, then accepts three forms: vanilla soft snow; a shovel-sculpted entity whose
     * snapshot's original state is snow, which also attaches its compression grid; or a
     * snow-sculpted block falling back to its vanilla state. Anything else returns false and
     * leaves out not present.
     */
    private static boolean readRawSnowRaycastCell(BlockGetter level, int x, int y, int z,
                                                  SnowRaycastCell out, BlockPos.MutableBlockPos pos) {
        out.reset();
        pos.set(x, y, z);
        BlockState raw = level.getBlockState(pos);
        BlockState visualState;
        if (SnowSculptedBlock.isVanillaSoftSnow(raw)) {
            visualState = SnowSculptedBlock.vanillaStateFor(raw);
        } else if (raw.getBlock() instanceof SnowSculptedBlock
                || raw.getBlock() instanceof ShovelSculptedBlock) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof ShovelSculptedBlockEntity snow) {
                var snapshotCache = SNOW_SNAPSHOT_CACHE.get();
                ShovelSculptedBlockEntity.SnowCompressionSnapshot snapshot = snapshotCache.get(snow);
                // The snapshot is cached even when null, so each entity is copied at most once per
                // call.
                if (snapshot == null && !snapshotCache.containsKey(snow)) {
                    snapshot = snow.copySnowCompressionSnapshot();
                    snapshotCache.put(snow, snapshot);
                }
                if (snapshot != null && snapshot.originalState() != null
                        && snapshot.originalState().is(Blocks.SNOW)) {
                    visualState = snapshot.originalState();
                    float[] top = snapshot.compression();
                    int gridSize = snapshot.gridSize();
                    // The grid is used only when it has at least 2x2 samples and the array is long
                    // enough to hold them.
                    if (top != null && gridSize >= 2 && top.length >= gridSize * gridSize) {
                        out.compressions = top;
                        out.compressionGridSize = gridSize;
                        if (snapshot.maxCompression() > SNOW_COMPRESSION_EPSILON) {
                            // Compressed snow always uses the finest grid, so dents in the
                            // compression show up.
                            out.resolution = SNOW_FINE_RESOLUTION;
                        }
                    }
                } else if (raw.getBlock() instanceof SnowSculptedBlock) {
                    visualState = SnowSculptedBlock.vanillaStateFor(raw);
                } else {
                    return false;
                }
            } else if (raw.getBlock() instanceof SnowSculptedBlock) {
                visualState = SnowSculptedBlock.vanillaStateFor(raw);
            } else {
                return false;
            }
        } else {
            return false;
        }
        out.x = x;
        out.y = y;
        out.z = z;
        // bottomY starts at the cell itself; the column walks move it down.
        out.bottomY = y;
        out.layers = SnowSculptedBlock.snowLayers(visualState);
        out.present = true;
        return true;
    }

    /**
     * Walks down from the top cell while each cell below reads as full snow, up to 512 cells. For
     * example, top 70 with full snow at 69 and 68 and grass at 67 ends with bottomY 68.
     */
    private static void resolveSnowRaycastColumnFromTop(BlockGetter level, SnowRaycastCell top,
                                                        SnowRaycastCell probe, BlockPos.MutableBlockPos pos) {
        if (top == null || !top.present) {
            return;
        }
        int bottomY = top.y;
        for (int depth = 1; depth <= SNOW_MAX_COLUMN_SCAN; depth++) {
            int candidateY = top.y - depth;
            if (!readRawSnowRaycastCell(level, top.x, candidateY, top.z, probe, pos)
                    || !SnowOverlayMath.isFullSnowCell(probe.layers)) {
                break;
            }
            bottomY = candidateY;
        }
        top.bottomY = bottomY;
        probe.reset();
    }

    /**
     * Reads the seed cell, walks down through full cells to find the bottom, then walks up while
     * the current top is full, so out ends at the column's top cell. For example, seed 64 full, 65
     * full, 66 with three layers gives out.y 66; returns false if the seed is not snow.
     */
    private static boolean resolveSnowRaycastColumnAt(BlockGetter level, int x, int seedY, int z,
                                                      SnowRaycastCell out, SnowRaycastCell probe,
                                                      BlockPos.MutableBlockPos pos) {
        if (!readRawSnowRaycastCell(level, x, seedY, z, out, pos)) {
            return false;
        }
        int bottomY = seedY;
        for (int depth = 1; depth <= SNOW_MAX_COLUMN_SCAN; depth++) {
            int candidateY = seedY - depth;
            if (!readRawSnowRaycastCell(level, x, candidateY, z, probe, pos)
                    || !SnowOverlayMath.isFullSnowCell(probe.layers)) {
                break;
            }
            bottomY = candidateY;
        }
        for (int depth = 1; depth <= SNOW_MAX_COLUMN_SCAN && SnowOverlayMath.isFullSnowCell(out.layers); depth++) {
            int candidateY = seedY + depth;
            if (!readRawSnowRaycastCell(level, x, candidateY, z, probe, pos)) {
                break;
            }
            // copyFrom also overwrites bottomY with the probe's own value, which is why bottomY is
            // restored after the loop.
            out.copyFrom(probe);
        }
        out.bottomY = bottomY;
        probe.reset();
        return true;
    }

    /**
     * The centre control is a copy of current. Each neighbour is the best column found by the
     * search, and gets its support and resting top sampled at its own centre. A missing neighbour
     * gets support and top computed as if the current column stood there, so the blends still have
     * values to use.
     */
    private static void prepareRoundedSnowRaycastControls(BlockGetter level, SnowRaycastCell current,
                                                          SnowRaycastRoundedScratch scratch,
                                                          SnowRaycastCell candidate, SnowRaycastCell probe,
                                                          BlockPos.MutableBlockPos pos) {
        scratch.reset();
        float currentCenterX = current.x + 0.5f;
        float currentCenterZ = current.z + 0.5f;
        float currentSupport = sampleSnowSupportHeight(level, current.bottomY, currentCenterX, currentCenterZ);
        // Without terrain support the column's bottom serves as the support height.
        if (!SnowOverlayMath.hasTerrainSupport(currentSupport)) currentSupport = current.bottomY;
        float currentTop = SnowOverlayMath.restingColumnTop(current.bottomY, currentSupport, current.y,
                current.layers, currentCenterX, currentCenterZ);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int index = snowControlIndex(dx, dz);
                SnowRaycastCell control = scratch.controls[index];
                int controlX = current.x + dx;
                int controlZ = current.z + dz;
                boolean present;
                if (dx == 0 && dz == 0) {
                    control.copyFrom(current);
                    present = true;
                } else {
                    present = findRoundedSnowRaycastControlInColumn(level, current, currentSupport, currentTop,
                            controlX, controlZ, control, candidate, probe, pos);
                }
                float centerX = controlX + 0.5f;
                float centerZ = controlZ + 0.5f;
                if (present) {
                    float support = sampleSnowSupportHeight(level, control.bottomY, centerX, centerZ);
                    if (!SnowOverlayMath.hasTerrainSupport(support)) support = control.bottomY;
                    scratch.controlSupport[index] = support;
                    scratch.controlTop[index] = SnowOverlayMath.restingColumnTop(control.bottomY, support,
                            control.y, control.layers, centerX, centerZ);
                } else {
                    float support = sampleSnowSupportHeight(level, current.bottomY, centerX, centerZ);
                    if (!SnowOverlayMath.hasTerrainSupport(support)) support = current.bottomY;
                    scratch.controlSupport[index] = support;
                    scratch.controlTop[index] = SnowOverlayMath.restingColumnTop(current.bottomY, support,
                            current.y, current.layers, centerX, centerZ);
                }
            }
        }
        boolean allPresent = true;
        boolean sheetTransition = false;
        for (SnowRaycastCell control : scratch.controls) {
            allPresent &= control.present;
            if (control.present) {
                sheetTransition |= control.layers != current.layers
                        || control.y != current.y
                        || control.bottomY != current.bottomY;
            }
        }
        scratch.smoothHeightControls = sheetTransition;
        // A missing neighbour alone rounds the controls, but only a sheet transition also turns on
        // height smoothing.
        scratch.roundedControls = !allPresent || sheetTransition;
    }

    /**
     * Scans y from current.bottomY - 3 to current.y + 3, resolving each hit to a whole column and
     * jumping past its top. A column is accepted if it blends logically or as a sheet. The best
     * one has the lowest score; near-ties within 1e-7 go to the smaller interval distance, then to
     * the lower bottom.
     */
    private static boolean findRoundedSnowRaycastControlInColumn(BlockGetter level, SnowRaycastCell current,
                                                                 float currentSupport, float currentTop,
                                                                 int controlX, int controlZ,
                                                                 SnowRaycastCell out,
                                                                 SnowRaycastCell candidate,
                                                                 SnowRaycastCell probe,
                                                                 BlockPos.MutableBlockPos pos) {
        out.reset();
        candidate.reset();
        probe.reset();
        float bestScore = Float.POSITIVE_INFINITY;
        int bestDistance = Integer.MAX_VALUE;
        int bestBottomY = Integer.MAX_VALUE;
        float centerX = controlX + 0.5f;
        float centerZ = controlZ + 0.5f;
        int searchMin = snowSaturatingAdd(current.bottomY, -SNOW_NEIGHBOR_Y_SEARCH);
        int searchMax = snowSaturatingAdd(current.y, SNOW_NEIGHBOR_Y_SEARCH);

        for (int candidateY = searchMin; candidateY <= searchMax; ) {
            if (!resolveSnowRaycastColumnAt(level, controlX, candidateY, controlZ, candidate, probe, pos)) {
                // Stops instead of incrementing past Integer.MAX_VALUE.
                if (candidateY == Integer.MAX_VALUE) break;
                candidateY++;
                continue;
            }
            int nextCandidateY = candidate.y >= candidateY
                    ? snowSaturatingAdd(candidate.y, 1)
                    : snowSaturatingAdd(candidateY, 1);
            float candidateSupport = sampleSnowSupportHeight(level, candidate.bottomY, centerX, centerZ);
            if (!SnowOverlayMath.hasTerrainSupport(candidateSupport)) candidateSupport = candidate.bottomY;
            float candidateTop = SnowOverlayMath.restingColumnTop(candidate.bottomY, candidateSupport,
                    candidate.y, candidate.layers, centerX, centerZ);
            boolean logicalNeighbor = SnowOverlayMath.canBlendSnowColumns(current.bottomY, current.y, current.layers,
                    candidate.bottomY, candidate.y, candidate.layers);
            if (logicalNeighbor
                    || SnowOverlayMath.canBlendSnowSheets(currentSupport, currentTop, candidateSupport, candidateTop)) {
                float score = SnowOverlayMath.neighborScore(currentSupport, currentTop, candidateSupport, candidateTop);
                int distance = snowColumnIntervalDistance(current.bottomY, current.y, candidate.bottomY, candidate.y);
                boolean better = score < bestScore - 1.0e-7f
                        || Math.abs(score - bestScore) <= 1.0e-7f
                        && (distance < bestDistance
                        || distance == bestDistance && candidate.bottomY < bestBottomY);
                if (better) {
                    bestScore = score;
                    bestDistance = distance;
                    bestBottomY = candidate.bottomY;
                    out.copyFrom(candidate);
                }
            }
            candidate.reset();
            // Stops when the next seed makes no progress or passes the search range.
            if (nextCandidateY <= candidateY || nextCandidateY > searchMax) break;
            candidateY = nextCandidateY;
        }
        candidate.reset();
        probe.reset();
        return out.present;
    }

    /**
     * Returns 0 for overlapping y intervals and otherwise the gap between them; for example,
     * [60,62] and [65,66] give 3. The arithmetic is done in long so extreme values cannot
     * overflow.
     */
    private static int snowColumnIntervalDistance(int bottomA, int topA, int bottomB, int topB) {
        int lowA = Math.min(bottomA, topA);
        int highA = Math.max(bottomA, topA);
        int lowB = Math.min(bottomB, topB);
        int highB = Math.max(bottomB, topB);
        if (highA >= lowB && highB >= lowA) return 0;
        long gap = highA < lowB ? (long) lowB - highA : (long) lowA - highB;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, gap));
    }

    /**
     * Clamps to the int range instead of wrapping, so search bounds near the limits stay ordered.
     */
    private static int snowSaturatingAdd(int value, int delta) {
        long result = (long) value + delta;
        if (result < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (result > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) result;
    }

    /**
     * Picks the 2x2 controls around (u, v). Occupancy is always blended from control presence.
     * Support and resting top are blended only along axes that cross a sheet transition, otherwise
     * taken from the owner column. Compression is blended per control, with absent controls using
     * the owner's fallback, and the four results are combined by reconstructedTop.
     */
    private static float sampleRoundedSnowRaycastTop(SnowRaycastCell current,
                                                     SnowRaycastRoundedScratch scratch,
                                                     float u, float v, float supportY,
                                                     float[] supportOut, float[] occupancyOut,
                                                     int occupancyIndex) {
        int lowX = SnowOverlayMath.centerBlendLowOffset(u);
        int lowZ = SnowOverlayMath.centerBlendLowOffset(v);
        int highX = lowX + 1;
        int highZ = lowZ + 1;
        int i00 = snowControlIndex(lowX, lowZ);
        int i10 = snowControlIndex(highX, lowZ);
        int i01 = snowControlIndex(lowX, highZ);
        int i11 = snowControlIndex(highX, highZ);
        boolean smoothX = scratch.smoothHeightControls
                && (snowRaycastControlSheetTransition(current, scratch.controls[i00], scratch.controls[i10])
                || snowRaycastControlSheetTransition(current, scratch.controls[i01], scratch.controls[i11]));
        boolean smoothZ = scratch.smoothHeightControls
                && (snowRaycastControlSheetTransition(current, scratch.controls[i00], scratch.controls[i01])
                || snowRaycastControlSheetTransition(current, scratch.controls[i10], scratch.controls[i11]));
        float heightTx = SnowOverlayMath.centerBlendT(u, smoothX);
        float heightTz = SnowOverlayMath.centerBlendT(v, smoothZ);
        float occupancyTx = SnowOverlayMath.centerBlendT(u, true);
        float occupancyTz = SnowOverlayMath.centerBlendT(v, true);
        float occupancy = SnowOverlayMath.blendControls(
                scratch.controls[i00].present ? 1.0f : 0.0f,
                scratch.controls[i10].present ? 1.0f : 0.0f,
                scratch.controls[i01].present ? 1.0f : 0.0f,
                scratch.controls[i11].present ? 1.0f : 0.0f,
                occupancyTx, occupancyTz);
        // Occupancy and support are written into the caller's arrays only at a valid index.
        if (occupancyOut != null && occupancyIndex >= 0 && occupancyIndex < occupancyOut.length) {
            occupancyOut[occupancyIndex] = occupancy;
        }

        boolean present00 = scratch.controls[i00].present;
        boolean present10 = scratch.controls[i10].present;
        boolean present01 = scratch.controls[i01].present;
        boolean present11 = scratch.controls[i11].present;
        float reconstructedSupport = !smoothX && !smoothZ ? supportY
                : SnowOverlayMath.blendPresentControls(scratch.controlSupport[i00], present00,
                scratch.controlSupport[i10], present10,
                scratch.controlSupport[i01], present01,
                scratch.controlSupport[i11], present11,
                supportY, heightTx, heightTz);
        if (supportOut != null && occupancyIndex >= 0 && occupancyIndex < supportOut.length) {
            supportOut[occupancyIndex] = reconstructedSupport;
        }
        float worldX = current.x + clamp01(u);
        float worldZ = current.z + clamp01(v);
        float ownerRestingTop = SnowOverlayMath.restingColumnTop(current.bottomY, reconstructedSupport,
                current.y, current.layers, worldX, worldZ);
        float restingTop = !smoothX && !smoothZ ? ownerRestingTop
                : SnowOverlayMath.blendPresentControls(scratch.controlTop[i00], present00,
                scratch.controlTop[i10], present10,
                scratch.controlTop[i01], present01,
                scratch.controlTop[i11], present11,
                ownerRestingTop, heightTx, heightTz);

        int centerIndex = snowControlIndex(0, 0);
        float currentStored = SnowCompressionMath.sampleCompression(
                current.compressions, current.compressionGridSize, current.layers, u, v);
        // A floor of 1/64 keeps the resting thickness positive when the top sits at or below the
        // support.
        float currentRestingThickness = Math.max(0.015625f,
                scratch.controlTop[centerIndex] - scratch.controlSupport[centerIndex]);
        float fallbackCompression = SnowOverlayMath.effectiveColumnCompression(current.layers,
                currentRestingThickness, currentStored);
        float compression = SnowOverlayMath.blendPresentControls(
                sampleRoundedSnowRaycastControlCompression(scratch, i00, worldX, worldZ, fallbackCompression), present00,
                sampleRoundedSnowRaycastControlCompression(scratch, i10, worldX, worldZ, fallbackCompression), present10,
                sampleRoundedSnowRaycastControlCompression(scratch, i01, worldX, worldZ, fallbackCompression), present01,
                sampleRoundedSnowRaycastControlCompression(scratch, i11, worldX, worldZ, fallbackCompression), present11,
                fallbackCompression, heightTx, heightTz);
        return SnowOverlayMath.reconstructedTop(reconstructedSupport, restingTop, compression, occupancy);
    }

    /**
     * A null or absent control is passed with present false and the current column's descriptors.
     */
    private static boolean snowRaycastControlSheetTransition(SnowRaycastCell current,
                                                             SnowRaycastCell first,
                                                             SnowRaycastCell second) {
        return SnowOverlayMath.hasSnowColumnTransition(
                current.bottomY, current.y, current.layers,
                first != null && first.present,
                first != null ? first.bottomY : current.bottomY,
                first != null ? first.y : current.y,
                first != null ? first.layers : current.layers,
                second != null && second.present,
                second != null ? second.bottomY : current.bottomY,
                second != null ? second.y : current.y,
                second != null ? second.layers : current.layers);
    }

    /**
     * Compression is sampled at the point's position relative to that control's own block, clamped
     * to 0..1, so points outside the block read its nearest edge. Absent controls return the
     * fallback.
     */
    private static float sampleRoundedSnowRaycastControlCompression(SnowRaycastRoundedScratch scratch,
                                                                    int controlIndex,
                                                                    float worldX, float worldZ,
                                                                    float fallbackCompression) {
        SnowRaycastCell control = scratch.controls[controlIndex];
        if (control == null || !control.present) {
            return fallbackCompression;
        }
        float localU = clamp01(worldX - control.x);
        float localV = clamp01(worldZ - control.z);
        float stored = SnowCompressionMath.sampleCompression(control.compressions, control.compressionGridSize,
                control.layers, localU, localV);
        float restingThickness = Math.max(0.015625f,
                scratch.controlTop[controlIndex] - scratch.controlSupport[controlIndex]);
        return SnowOverlayMath.effectiveColumnCompression(control.layers, restingThickness, stored);
    }

    /**
     * Runs in a fixed order: support curvature may raise the resolution to 2 or 4, rounded
     * controls force at least 4, support-mask edges force 16, and finally the resolution is
     * reconciled with the four cardinal neighbours.
     */
    private static void promoteSnowRaycastResolution(BlockGetter level, SnowRaycastCell current,
                                                     float[] supportProbe,
                                                     SnowRaycastRoundedScratch rounded) {
        promoteSnowRaycastResolutionForSupportCurvature(level, current, supportProbe);
        if (rounded != null && rounded.roundedControls) {
            current.resolution = Math.max(current.resolution, SNOW_CURVED_RESOLUTION);
        }
        promoteSnowRaycastResolutionForSupportMaskEdges(level, current, rounded);
        stitchSnowRaycastResolutionToCardinalControls(current, rounded);
    }

    private static void promoteSnowRaycastResolutionForSupportMaskEdges(BlockGetter level,
                                                                       SnowRaycastCell current,
                                                                       SnowRaycastRoundedScratch rounded) {
        // Cells that are already at fine resolution skip the edge probes.
        if (level == null || current == null || rounded == null || current.resolution >= SNOW_FINE_RESOLUTION) {
            return;
        }
        if (snowRaycastEdgeHasSupportTransition(level, current, rounded, -1, 0)
                || snowRaycastEdgeHasSupportTransition(level, current, rounded, 1, 0)
                || snowRaycastEdgeHasSupportTransition(level, current, rounded, 0, -1)
                || snowRaycastEdgeHasSupportTransition(level, current, rounded, 0, 1)) {
            current.resolution = SNOW_FINE_RESOLUTION;
        }
    }

    /**
     * The edge segment runs along the shared side; for example, dx = -1 gives x fixed at current.x
     * with z running from current.z to current.z + 1. The 17 support samples are taken only when
     * an active sculpt volume is nearby.
     */
    private static boolean snowRaycastEdgeHasSupportTransition(BlockGetter level,
                                                               SnowRaycastCell current,
                                                               SnowRaycastRoundedScratch rounded,
                                                               int dx,
                                                               int dz) {
        SnowRaycastCell neighbor = rounded.controls[snowControlIndex(dx, dz)];
        if (neighbor == null || !neighbor.present) {
            return false;
        }
        int supportBaseY = Math.min(current.bottomY, neighbor.bottomY);
        float x0 = dx < 0 ? current.x : dx > 0 ? current.x + 1.0f : current.x;
        float z0 = dz < 0 ? current.z : dz > 0 ? current.z + 1.0f : current.z;
        float x1 = dx == 0 ? current.x + 1.0f : x0;
        float z1 = dz == 0 ? current.z + 1.0f : z0;
        if (!hasActiveVolumeNearSnowEdge(level, supportBaseY, x0, z0, x1, z1)) {
            return false;
        }
        for (int sample = 0; sample <= SNOW_FINE_RESOLUTION; sample++) {
            float t = (float) sample / SNOW_FINE_RESOLUTION;
            rounded.edgeSupportProbe[sample] = sampleSnowSupportHeight(level, supportBaseY,
                    x0 + (x1 - x0) * t, z0 + (z1 - z0) * t);
        }
        return SnowOverlayMath.hasSupportTransition(rounded.edgeSupportProbe, SNOW_FINE_GRID_SIZE);
    }

    /**
     * Scans a box one block wider than the edge on both horizontal axes, with y from base - 4 to
     * base + 3. For example, an edge at x 10 with z from 5 to 6 scans x 9..11, z 4..7 and 8 y
     * levels, 96 lookups in all.
     */
    private static boolean hasActiveVolumeNearSnowEdge(BlockGetter level,
                                                       int snowBaseY,
                                                       float x0,
                                                       float z0,
                                                       float x1,
                                                       float z1) {
        int minX = fastFloor(Math.min(x0, x1)) - 1;
        int maxX = fastFloor(Math.max(x0, x1)) + 1;
        int minZ = fastFloor(Math.min(z0, z1)) - 1;
        int maxZ = fastFloor(Math.max(z0, z1)) + 1;
        int minY = snowBaseY - SNOW_NEIGHBOR_Y_SEARCH - 1;
        int maxY = snowBaseY + 2 + 1;
        BlockPos.MutableBlockPos pos = SNOW_RAYCAST_POS.get();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity instanceof SculptVolumeOwner owner && owner.getSculptVolume().isActive()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes the current resolution through stitchSnowEdgeResolution once for each cardinal
     * neighbour in turn, west, east, north, then south.
     */
    private static void stitchSnowRaycastResolutionToCardinalControls(SnowRaycastCell current,
                                                                      SnowRaycastRoundedScratch rounded) {
        if (current == null || rounded == null) {
            return;
        }
        SnowRaycastCell west = rounded.controls[snowControlIndex(-1, 0)];
        SnowRaycastCell east = rounded.controls[snowControlIndex(1, 0)];
        SnowRaycastCell north = rounded.controls[snowControlIndex(0, -1)];
        SnowRaycastCell south = rounded.controls[snowControlIndex(0, 1)];
        current.resolution = SnowOverlayMath.stitchSnowEdgeResolution(current.resolution,
                west.present, west.resolution);
        current.resolution = SnowOverlayMath.stitchSnowEdgeResolution(current.resolution,
                east.present, east.resolution);
        current.resolution = SnowOverlayMath.stitchSnowEdgeResolution(current.resolution,
                north.present, north.resolution);
        current.resolution = SnowOverlayMath.stitchSnowEdgeResolution(current.resolution,
                south.present, south.resolution);
    }

    /**
     * Samples support on a 3x3 grid. Non-planar raw support sets curved resolution and returns.
     * Otherwise the samples are converted to the settled column basis and checked against the
     * tighter tolerance, which raises the resolution to at least fluff.
     */
    private static void promoteSnowRaycastResolutionForSupportCurvature(BlockGetter level,
                                                                        SnowRaycastCell cell,
                                                                       float[] supportProbe) {
        if (cell == null || !cell.present || cell.resolution >= SNOW_CURVED_RESOLUTION
                || supportProbe == null || supportProbe.length < SNOW_CONTROL_COUNT) {
            return;
        }
        int max = SNOW_CONTROL_GRID_SIZE - 1;
        for (int j = 0; j <= max; j++) {
            float v = (float) j / max;
            for (int i = 0; i <= max; i++) {
                float u = (float) i / max;
                supportProbe[j * SNOW_CONTROL_GRID_SIZE + i] = sampleSnowSupportHeight(
                        level, cell.bottomY, cell.x + u, cell.z + v);
            }
        }
        if (!SnowOverlayMath.isPlanarHeightGrid(supportProbe, SNOW_CONTROL_GRID_SIZE,
                SNOW_SUPPORT_PLANAR_TOLERANCE)) {
            cell.resolution = SNOW_CURVED_RESOLUTION;
            return;
        }
        for (int index = 0; index < SNOW_CONTROL_COUNT; index++) {
            supportProbe[index] = SnowOverlayMath.settledColumnSupportBasis(cell.bottomY,
                    supportProbe[index], SnowOverlayMath.columnDepth(cell.bottomY, cell.y, cell.layers));
        }
        if (!SnowOverlayMath.isPlanarHeightGrid(supportProbe,
                SNOW_CONTROL_GRID_SIZE, SNOW_FLUFF_PLANAR_TOLERANCE)) {
            cell.resolution = Math.max(cell.resolution, SNOW_FLUFF_RESOLUTION);
        }
    }

    /**
     * Loads the three corners into the clip buffer and clips them. Fewer than three output
     * vertices emit nothing. Output slot 1 becomes local z and slot 2, the world top height,
     * becomes local y by subtracting cell.y. A three-vertex result is emitted as a quad whose last
     * corner repeats the third.
     */
    private static void emitSnowRaycastClippedTriangle(List<SNQuad> quads, RaycastAccumulator accumulator,
                                                       SnowRaycastCell cell, SnowRaycastRoundedScratch scratch,
                                                       float[] top, float[] support, float[] occupancy,
                                                       float[][] vertices,
                                                       int resolution, int gridX0, int gridZ0,
                                                       int fixedIndex0, float u0, float v0,
                                                       int gridX1, int gridZ1, int fixedIndex1,
                                                       float u1, float v1,
                                                       int gridX2, int gridZ2, int fixedIndex2,
                                                       float u2, float v2) {
        putSnowRaycastClipVertex(scratch, 0, top, support, occupancy,
                vertices[snowCompactGridIndex(gridX0, gridZ0, resolution)], fixedIndex0, u0, v0);
        putSnowRaycastClipVertex(scratch, 1, top, support, occupancy,
                vertices[snowCompactGridIndex(gridX1, gridZ1, resolution)], fixedIndex1, u1, v1);
        putSnowRaycastClipVertex(scratch, 2, top, support, occupancy,
                vertices[snowCompactGridIndex(gridX2, gridZ2, resolution)], fixedIndex2, u2, v2);
        int count = SnowContourClipper.clipTriangle(scratch.clipInput, scratch.clipOutput);
        if (count < 3) {
            return;
        }
        float[][] clipped = quads != null ? new float[4][] : scratch.clipVertices;
        for (int vertexIndex = 0; vertexIndex < count; vertexIndex++) {
            float[] vertex = quads != null ? new float[6] : clipped[vertexIndex];
            int offset = vertexIndex * 8;
            vertex[0] = scratch.clipOutput[offset];
            vertex[1] = scratch.clipOutput[offset + 2] - cell.y;
            vertex[2] = scratch.clipOutput[offset + 1];
            vertex[3] = scratch.clipOutput[offset + 4];
            vertex[4] = scratch.clipOutput[offset + 5];
            vertex[5] = scratch.clipOutput[offset + 6];
            clipped[vertexIndex] = vertex;
        }
        int fourthIndex = count == 3 ? 2 : 3;
        emitSnowRaycastQuad(quads, accumulator,
                clipped[0], clipped[1], clipped[2], clipped[fourthIndex],
                snowClipAttribute(scratch.clipOutput, 0, 0), snowClipAttribute(scratch.clipOutput, 0, 1),
                snowClipAttribute(scratch.clipOutput, 1, 0), snowClipAttribute(scratch.clipOutput, 1, 1),
                snowClipAttribute(scratch.clipOutput, 2, 0), snowClipAttribute(scratch.clipOutput, 2, 1),
                snowClipAttribute(scratch.clipOutput, fourthIndex, 0),
                snowClipAttribute(scratch.clipOutput, fourthIndex, 1),
                Direction.UP);
    }

    /**
     * Writes eight floats per vertex: u, v, top, support, normal xyz and occupancy; clipTriangle's
     * output uses the same layout.
     */
    private static void putSnowRaycastClipVertex(SnowRaycastRoundedScratch scratch, int clipVertex,
                                                 float[] top, float[] support, float[] occupancy,
                                                 float[] meshVertex, int fixedIndex,
                                                 float u, float v) {
        int offset = clipVertex * 8;
        scratch.clipInput[offset + 0] = u;
        scratch.clipInput[offset + 1] = v;
        scratch.clipInput[offset + 2] = top[fixedIndex];
        scratch.clipInput[offset + 3] = support[fixedIndex];
        scratch.clipInput[offset + 4] = meshVertex[3];
        scratch.clipInput[offset + 5] = meshVertex[4];
        scratch.clipInput[offset + 6] = meshVertex[5];
        scratch.clipInput[offset + 7] = occupancy[fixedIndex];
    }

    /**
     * Reads attribute slot attribute of clip vertex vertex using the eight-float stride.
     */
    private static float snowClipAttribute(float[] vertices, int vertex, int attribute) {
        return vertices[vertex * 8 + attribute];
    }

    /**
     * Unlike emitQuad, this feeds both the list and the accumulator when both are given. Cell
     * indices are always 0.
     */
    private static void emitSnowRaycastQuad(List<SNQuad> quads, RaycastAccumulator accumulator,
                                            float[] v0, float[] v1, float[] v2, float[] v3,
                                            float u0, float vv0, float u1, float vv1,
                                            float u2, float vv2, float u3, float vv3,
                                            Direction faceDir) {
        if (quads != null) {
            quads.add(new SNQuad(v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, 0, 0, 0));
        }
        if (accumulator != null) {
            accumulator.consider(v0, v1, v2, v3, u0, vv0, u1, vv1, u2, vv2, u3, vv3,
                    faceDir, 0, 0, 0);
        }
    }

    /**
     * Delegates to SnowOverlayMath.findTerrainSupport with the collision-density sampler, starting
     * from the column's base y.
     */
    private static float sampleSnowSupportHeight(BlockGetter level, int snowBaseY,
                                                 float worldX, float worldZ) {
        return SnowOverlayMath.findTerrainSupport(level, SNOW_COLLISION_DENSITY_SAMPLER,
                snowBaseY, worldX, worldZ, 0.5f);
    }

    /**
     * Maps offsets in -1..1 to 0..8, row by dz; for example, (-1, 1) gives 6. Any other offset
     * throws.
     */
    private static int snowControlIndex(int dx, int dz) {
        if (dx < -1 || dx > 1 || dz < -1 || dz > 1) {
            throw new IllegalArgumentException("snow control offset outside 3x3 lattice");
        }
        return (dz + 1) * SNOW_CONTROL_GRID_SIZE + (dx + 1);
    }

    /**
     * Always uses stride 17, whatever the current resolution.
     */
    private static int snowFixedGridIndex(int i, int j) {
        return j * SNOW_FINE_GRID_SIZE + i;
    }

    /**
     * Uses stride resolution + 1 to match the compact vertex arrays.
     */
    private static int snowCompactGridIndex(int i, int j, int resolution) {
        return j * (resolution + 1) + i;
    }

    /**
     * A cast truncates toward zero, so negative fractions need one subtracted; for example, -0.5
     * casts to 0 and returns -1, while -2.0 stays -2.
     */
    private static int fastFloor(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * When edge1 <= edge0 it becomes a hard step at edge1. Otherwise it is the cubic smoothstep;
     * the midpoint gives 0.5.
     */
    private static float smoothstep01(float edge0, float edge1, float value) {
        if (edge1 <= edge0) return value >= edge1 ? 1.0f : 0.0f;
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * A quick presence test: a visual snow overlay answers true at once, and otherwise true means
     * at least one of the eight cells has a corner set that crosses the isolevel. emitQuads
     * applies further conditions before it actually forms a quad.
     */
    public static boolean hasSurfaceNetsQuads(BlockGetter level, BlockPos blockPos) {
        BlockState state = level.getBlockState(blockPos);
        if (SurfaceNetDensityField.isVisualSnowOverlay(level, blockPos, state)) {
            return true;
        }
        // Return on the first surface cell that has a non-zero edge mask.
        SCULPT_CORNER_AGG_MEMO.get().clear();
        float[] densityGrid = buildDensityGrid(level, blockPos);
        float[] densities = CELL_DENSITIES_CACHE.get();
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    fillCellDensities(densityGrid, x, y, z, densities);
                    if (SurfaceNets.computeEdgeMask(densities, ISOLEVEL) != 0) return true;
                }
            }
        }
        return false;
    }
}
