/*
 * Builds a snapshot, for one 16-cube section at a base position, of which cells lie near cells an
 * ActiveProbe reports as active, then answers queries against it. build scans the probe once and
 * records active cells in world coordinates. It marks a boolean mask over local -3..18 on each
 * axis, then derives two read-only indexes: a list of covered cells inside 0..15, and a bucket
 * index from each mask cell to the active cells within two cells of it. Transition, created per
 * transition() call, reads those indexes to blend mesh vertices toward a coarse surface-net vertex
 * as they move away from active cells, caching coarse vertices per macro cell.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Section-local fine-mesh coverage derived from the active cells.
 *
 * <p>Every cell within {@link #COVERAGE_RING} of an active cell is covered, and
 * each cell within {@link #TRANSITION_RING} of an active cell records that active
 * cell so the transition blend can find its nearby active cells quickly.</p>
 */
public final class SculptFineCoverage {
    public static final int SECTION_SIZE = 16;

    static final int TRANSITION_RING = 2;
    static final int COVERAGE_RING = 3;
    /**
     * The mask spans local -3..18 per axis (MASK_DIM 22), so coverage spilling three cells past
     * the section is still recorded.
     */
    private static final int MASK_MIN = -COVERAGE_RING;
    private static final int MASK_MAX = SECTION_SIZE + COVERAGE_RING - 1;
    private static final int MASK_DIM = MASK_MAX - MASK_MIN + 1;

    /**
     * Actives are scanned over local -4..19, one cell beyond the mask on each side; coverLocal
     * clips the coverage of such an active.
     */
    static final int ACTIVE_SCAN_MIN = -4;
    static final int ACTIVE_SCAN_MAX = 19;

    private final int baseX, baseY, baseZ;
    private final boolean[] covered = new boolean[MASK_DIM * MASK_DIM * MASK_DIM];

    /**
     * Parallel arrays of active cells in world coordinates, in probe scan order (y, then z, then
     * x); this order also settles nearestActive ties and candidate order within a bucket.
     */
    private int[] activeX = new int[8];
    private int[] activeY = new int[8];
    private int[] activeZ = new int[8];
    private int activeCount;

    /**
     * Covered core cells packed as y << 8 | z << 4 | x, in ascending order because finishCoreList
     * loops y, z, x; e.g. x 3, y 2, z 5 packs to 595.
     */
    private int[] coreAnchors = new int[16];
    private int coreCount;

    // Immutable bucket index over the union of every 5^3 active neighbourhood,
    // stored as CSR: per-cell offsets into the list of active indices.
    private final int[] transitionOffsets = new int[MASK_DIM * MASK_DIM * MASK_DIM + 1];
    /**
     * Stays empty when the probe is null; all offsets are then zero, so every bucket reports no
     * candidates.
     */
    private int[] transitionActiveIndices = new int[0];

    private SculptFineCoverage(int baseX, int baseY, int baseZ) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
    }

    /**
     * Order matters: every active must be added before finishTransitionIndex counts them, and
     * covered must be complete before finishCoreList reads it.
     */
    public static SculptFineCoverage build(int baseX, int baseY, int baseZ, ActiveProbe probe) {
        SculptFineCoverage c = new SculptFineCoverage(baseX, baseY, baseZ);
        if (probe == null) return c;
        for (int wy = baseY + ACTIVE_SCAN_MIN, y = ACTIVE_SCAN_MIN; y <= ACTIVE_SCAN_MAX; y++, wy++) {
            for (int wz = baseZ + ACTIVE_SCAN_MIN, z = ACTIVE_SCAN_MIN; z <= ACTIVE_SCAN_MAX; z++, wz++) {
                for (int wx = baseX + ACTIVE_SCAN_MIN, x = ACTIVE_SCAN_MIN; x <= ACTIVE_SCAN_MAX; x++, wx++) {
                    if (!probe.isActive(wx, wy, wz)) continue;
                    c.addActive(wx, wy, wz);
                    // Coverage is the 7^3 cube around the active cell in local coordinates; parts
                    // outside the mask are dropped.
                    for (int dz = -COVERAGE_RING; dz <= COVERAGE_RING; dz++) {
                        for (int dy = -COVERAGE_RING; dy <= COVERAGE_RING; dy++) {
                            for (int dx = -COVERAGE_RING; dx <= COVERAGE_RING; dx++) c.coverLocal(x + dx, y + dy, z + dz);
                        }
                    }
                }
            }
        }
        c.finishTransitionIndex();
        c.finishCoreList();
        return c;
    }

    /**
     * Depends only on covered cells inside 0..15: a lone active at local x -4 covers x -3..-1, so
     * it is recorded yet the result stays empty.
     */
    public boolean isEmpty() { return coreCount == 0; }

    public boolean coversWorld(int x, int y, int z) {
        return coversLocal(x - baseX, y - baseY, z - baseZ);
    }

    public boolean coversLocal(int x, int y, int z) {
        if (x < MASK_MIN || x > MASK_MAX || y < MASK_MIN || y > MASK_MAX || z < MASK_MIN || z > MASK_MAX) return false;
        return covered[index(x, y, z)];
    }

    public int coreCount() { return coreCount; }
    public int coreAnchor(int i) { return coreAnchors[i]; }

    /**
     * Number of active cells within two cells on every axis of the given world cell; 0 outside the
     * mask.
     */
    int transitionCandidateCountAtWorld(int x, int y, int z) {
        int bucket = transitionBucket(x, y, z);
        if (bucket < 0) return 0;
        return transitionOffsets[bucket + 1] - transitionOffsets[bucket];
    }

    BlockPos transitionCandidateAtWorld(int x, int y, int z, int index) {
        int bucket = transitionBucket(x, y, z);
        int count = bucket >= 0 ? transitionOffsets[bucket + 1] - transitionOffsets[bucket] : 0;
        // A cell outside the mask has count 0, so any index throws there.
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException(Integer.valueOf(index));
        int active = transitionActiveIndices[transitionOffsets[bucket] + index];
        return new BlockPos(activeX[active], activeY[active], activeZ[active]);
    }

    /** Nearest active cell by squared distance, or null when there is none. */
    public BlockPos nearestActive(int x, int y, int z) {
        long best = Long.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < activeCount; i++) {
            // Widened to long so the squared sum cannot overflow int; the strict < keeps the
            // earliest active on ties.
            long dx = (long) activeX[i] - x, dy = (long) activeY[i] - y, dz = (long) activeZ[i] - z;
            long d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < best) {
                best = d2;
                bestIndex = i;
            }
        }
        return bestIndex < 0 ? null : new BlockPos(activeX[bestIndex], activeY[bestIndex], activeZ[bestIndex]);
    }

    /** Active cells within one unit of a point on every axis, sorted by packed position. */
    public List<BlockPos> activeContributors(int x, int y, int z) {
        List<BlockPos> out = new ArrayList<>(4);
        for (int i = 0; i < activeCount; i++) {
            // Keeps only the 3x3x3 block around the point.
            if (Math.abs(activeX[i] - x) > 1 || Math.abs(activeY[i] - y) > 1 || Math.abs(activeZ[i] - z) > 1) continue;
            BlockPos p = new BlockPos(activeX[i], activeY[i], activeZ[i]);
            if (!out.contains(p)) out.add(p);
        }
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        // The result is sorted by BlockPos.asLong and returned as an unmodifiable copy.
        return List.copyOf(out);
    }

    /**
     * Each call returns a new Transition with an empty coarse-vertex cache that reads this
     * coverage's indexes.
     */
    public SculptVolumeMesher.CellVertexTransform transition(MacroLatticeSampler macroLattice) {
        return new Transition(macroLattice);
    }

    private void addActive(int x, int y, int z) {
        if (activeCount == activeX.length) {
            // Capacity doubles from 8, keeping the three arrays the same length.
            int cap = activeCount << 1;
            activeX = Arrays.copyOf(activeX, cap);
            activeY = Arrays.copyOf(activeY, cap);
            activeZ = Arrays.copyOf(activeZ, cap);
        }
        activeX[activeCount] = x;
        activeY[activeCount] = y;
        activeZ[activeCount++] = z;
    }

    private void coverLocal(int x, int y, int z) {
        if (x < MASK_MIN || x > MASK_MAX || y < MASK_MIN || y > MASK_MAX || z < MASK_MIN || z > MASK_MAX) return;
        covered[index(x, y, z)] = true;
    }

    private void finishCoreList() {
        for (int y = 0; y < SECTION_SIZE; y++)
        for (int z = 0; z < SECTION_SIZE; z++)
        for (int x = 0; x < SECTION_SIZE; x++) {
            if (!coversLocal(x, y, z)) continue;
            if (coreCount == coreAnchors.length) coreAnchors = Arrays.copyOf(coreAnchors, coreCount << 1);
            coreAnchors[coreCount++] = y << 8 | z << 4 | x;
        }
    }

    /**
     * Two-pass CSR build: the first pass adds one to offset[bucket + 1] for each bucket in every
     * active's clipped 5^3 neighbourhood, the prefix sum turns counts into start offsets, and the
     * second pass writes active indices through per-bucket cursors. E.g. a lone active at local
     * (0,0,0) fills 125 buckets with one entry each.
     */
    private void finishTransitionIndex() {
        for (int a = 0; a < activeCount; a++) {
            int lx = activeX[a] - baseX, ly = activeY[a] - baseY, lz = activeZ[a] - baseZ;
            for (int dz = -TRANSITION_RING; dz <= TRANSITION_RING; dz++) {
                int z = lz + dz;
                if (z < MASK_MIN || z > MASK_MAX) continue;
                for (int dy = -TRANSITION_RING; dy <= TRANSITION_RING; dy++) {
                    int y = ly + dy;
                    if (y < MASK_MIN || y > MASK_MAX) continue;
                    for (int dx = -TRANSITION_RING; dx <= TRANSITION_RING; dx++) {
                        int x = lx + dx;
                        if (x < MASK_MIN || x > MASK_MAX) continue;
                        transitionOffsets[index(x, y, z) + 1]++;
                    }
                }
            }
        }
        // Afterwards bucket b owns offsets[b]..offsets[b+1], and the last entry is the total entry
        // count.
        for (int i = 1; i < transitionOffsets.length; i++) transitionOffsets[i] += transitionOffsets[i - 1];
        transitionActiveIndices = new int[transitionOffsets[transitionOffsets.length - 1]];
        // Cursors start at each bucket's start; after the second pass cursor[b] equals
        // offsets[b+1], and each bucket lists actives in ascending index.
        int[] cursor = Arrays.copyOf(transitionOffsets, transitionOffsets.length - 1);
        for (int a = 0; a < activeCount; a++) {
            int lx = activeX[a] - baseX, ly = activeY[a] - baseY, lz = activeZ[a] - baseZ;
            for (int dz = -TRANSITION_RING; dz <= TRANSITION_RING; dz++) {
                int z = lz + dz;
                if (z < MASK_MIN || z > MASK_MAX) continue;
                for (int dy = -TRANSITION_RING; dy <= TRANSITION_RING; dy++) {
                    int y = ly + dy;
                    if (y < MASK_MIN || y > MASK_MAX) continue;
                    for (int dx = -TRANSITION_RING; dx <= TRANSITION_RING; dx++) {
                        int x = lx + dx;
                        if (x < MASK_MIN || x > MASK_MAX) continue;
                        int bucket = index(x, y, z);
                        transitionActiveIndices[cursor[bucket]++] = a;
                    }
                }
            }
        }
    }

    private int index(int x, int y, int z) {
        // Shifts by -MASK_MIN so local -3 maps to 0, with x varying fastest; results range
        // 0..10647.
        return ((y - MASK_MIN) * MASK_DIM + (z - MASK_MIN)) * MASK_DIM + (x - MASK_MIN);
    }

    private int transitionBucket(int x, int y, int z) {
        int lx = x - baseX;
        int ly = y - baseY;
        int lz = z - baseZ;
        if (lx < MASK_MIN || lx > MASK_MAX || ly < MASK_MIN || ly > MASK_MAX || lz < MASK_MIN || lz > MASK_MAX) return -1;
        return index(lx, ly, lz);
    }

    @FunctionalInterface
    public interface ActiveProbe {
        boolean isActive(int x, int y, int z);
    }

    @FunctionalInterface
    public interface MacroLatticeSampler {
        float sample(int x, int y, int z);
    }

    /**
     * Each instance owns a mutable cache and scratch array, so one instance's calls share state
     * across every cell it transforms.
     */
    private final class Transition implements SculptVolumeMesher.OutputPureCellVertexTransform {
        /**
         * Sentinel cached for macro cells without a surface vertex; it is compared by identity so
         * such cells are not recomputed.
         */
        private static final float[] NO_VERTEX = new float[0];

        private final MacroLatticeSampler macroLattice;
        private final Map<Long, float[]> macroVertices = new HashMap<>();
        /**
         * Scratch corners, overwritten on every cache miss.
         */
        private final float[] corners = new float[8];

        private Transition(MacroLatticeSampler macroLattice) {
            this.macroLattice = macroLattice;
        }

        @Override
        public void transform(int cellX, int cellY, int cellZ, float[] v) {
            // floorDiv keeps negative cells in the right macro cell: cellX -1 gives -1 and 17
            // gives 2, where / would give 0 and 2.
            int mx = Math.floorDiv(cellX, 8);
            int my = Math.floorDiv(cellY, 8);
            int mz = Math.floorDiv(cellZ, 8);

            // v[0..2] is the position and v[3..5] the normal; the position is compared against
            // active cells as unit boxes in the same coordinates.
            float d = distanceFromActiveUnion(mx, my, mz, v[0], v[1], v[2]);
            // Vertices on or inside an active cell's box are left untouched.
            if (d <= 1.0e-5F) return;
            // Smoothstep over two units: d 0.5 gives t 0.25 then 0.15625, and d 1 gives 0.5. A d
            // of 2 or more, including infinity when no candidate is near, moves the vertex fully
            // to the coarse vertex.
            float t = Math.min(1.0F, d / TRANSITION_RING);
            t = t * t * (3.0F - 2.0F * t);

            float[] coarse = coarseVertex(mx, my, mz);
            // With no coarse surface vertex the fine vertex is kept.
            if (coarse == null) return;
            for (int i = 0; i < 6; i++) v[i] = v[i] + (coarse[i] - v[i]) * t;
            // Renormalises the blended normal; a near-zero normal is left as it is.
            float n = (float) Math.sqrt(v[3] * v[3] + v[4] * v[4] + v[5] * v[5]);
            if (n > 1.0e-6F) {
                v[3] /= n;
                v[4] /= n;
                v[5] /= n;
            }
        }

        /**
         * Chebyshev distance to the nearest candidate box, read only from the macro cell's bucket,
         * so actives more than two cells from that cell are never considered; infinity outside the
         * mask or for an empty bucket.
         */
        private float distanceFromActiveUnion(int x, int y, int z, float px, float py, float pz) {
            int lx = x - baseX, ly = y - baseY, lz = z - baseZ;
            if (lx < MASK_MIN || lx > MASK_MAX || ly < MASK_MIN || ly > MASK_MAX || lz < MASK_MIN || lz > MASK_MAX) return Float.POSITIVE_INFINITY;
            int bucket = index(lx, ly, lz);
            float min = Float.POSITIVE_INFINITY;
            for (int cursor = transitionOffsets[bucket], end = transitionOffsets[bucket + 1]; cursor < end; cursor++) {
                int a = transitionActiveIndices[cursor];
                float dx = axisDistance(px, activeX[a], activeX[a] + 1.0F);
                float dy = axisDistance(py, activeY[a], activeY[a] + 1.0F);
                float dz = axisDistance(pz, activeZ[a], activeZ[a] + 1.0F);
                min = Math.min(min, Math.max(dx, Math.max(dy, dz)));
            }
            return min;
        }

        private float[] coarseVertex(int x, int y, int z) {
            long k = BlockPos.asLong(x, y, z);
            float[] cached = macroVertices.get(k);
            if (cached != null) return cached == NO_VERTEX ? null : cached;
            // Bottom face (x,y,z), (x+1,y,z), (x+1,y,z+1), (x,y,z+1), then the same four at y+1;
            // this is the corner order computeSurfaceVertexInto receives.
            corners[0] = sample(x, y, z);
            corners[1] = sample(x + 1, y, z);
            corners[2] = sample(x + 1, y, z + 1);
            corners[3] = sample(x, y, z + 1);
            corners[4] = sample(x, y + 1, z);
            corners[5] = sample(x + 1, y + 1, z);
            corners[6] = sample(x + 1, y + 1, z + 1);
            corners[7] = sample(x, y + 1, z + 1);
            float[] out = new float[6];
            if (!SurfaceNetDensityField.computeSurfaceVertexInto(corners, out)) {
                macroVertices.put(k, NO_VERTEX);
                return null;
            }
            // Only the position is shifted by the macro cell origin; the normal in out[3..5] is
            // kept as computed.
            out[0] += x;
            out[1] += y;
            out[2] += z;
            macroVertices.put(k, out);
            return out;
        }

        private float sample(int x, int y, int z) {
            float v = macroLattice.sample(x, y, z);
            // Non-finite samples read as 0; finite ones pass through
            // SurfaceNetDensityField.clamp01.
            return Float.isFinite(v) ? SurfaceNetDensityField.clamp01(v) : 0.0F;
        }

        /**
         * Gap between point and the interval [min, max] on one axis, 0 inside; e.g. point 5.5
         * against [3, 4] gives 1.5.
         */
        private float axisDistance(float point, float min, float max) {
            if (point < min) return min - point;
            if (point > max) return point - max;
            return 0.0F;
        }
    }
}
