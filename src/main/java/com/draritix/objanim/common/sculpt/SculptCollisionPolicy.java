/*
 * Builds collision shapes for sculpted blocks in three ways: from a volume field's 8x8x8 solid
 * cells, from an 8x8 grid of column heights sampled out of per-face displacement grids, or from
 * 4x4 per-face cell boxes joined to an inner core. It also decides whether heightfield sculpting
 * has removed enough material to destroy the block. On the heightfield path,
 * sampleSurfaceCollisionColumn probes each column at eleven heights and four corners. Each probe
 * takes the strongest removal over all six faces through sampleRemovedAt, sampleFaceRemovedAt and
 * bilinear sampling, and the result is then capped by the top-face profile.
 * buildMergedHeightfieldShape turns the heights into boxes, while surfaceHeightfieldReport
 * aggregates the same per-column samples into destroy statistics. Every member is static, and
 * displacement arrays are read row-major as index v*gridSize+u.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared collision policy for runtime-sculpted blocks.
 * <p>
 * Builds low-resolution collision shapes from a sculpt volume field or from
 * per-face displacement grids.
 */
final class SculptCollisionPolicy {
    private SculptCollisionPolicy() {}

    /** Vanilla-like 4x4 collision grid per sculpted face. */
    private static final int VANILLA_COLLISION_GRID = 4;
    /** Column grid (per axis) of the top-surface heightfield collision. */
    private static final int SURFACE_COLLISION_GRID = 8;
    /** Evenly spaced coordinates for the 8^3 volume collision grid. */
    private static final double[] VOLUME_COORDS = uniformCoords(8);
    /** Height quantization step. */
    private static final float HEIGHT_STEP = 0.1f;
    /** Displacement below this leaves a column at full height. */
    private static final float HEIGHT_NOOP_EPSILON = 0.035f;
    /** Displacement at or above this removes a column entirely. */
    private static final float FULLY_DUG_DISPLACEMENT = 0.88f;
    /**
     * Weight of a column's peak displacement in collisionDisplacement; the column average gets
     * 0.30, so peaks dominate the collision height.
     */
    private static final float COLUMN_MAX_WEIGHT = 0.70f;
    /** Vertical samples per collision column. */
    private static final int COLLISION_HEIGHT_SAMPLES = 10;
    /** Distance from a face plane within which its displacement applies at full weight. */
    private static final float SCULPT_FACE_PLANE_SOLID = 0.08f;
    /** Maximum distance from a face plane at which its displacement still applies. */
    private static final float SCULPT_FACE_PLANE_REACH = 0.72f;
    /** UV margin outside a face that is still sampled (clamped to the face edge). */
    private static final float SCULPT_FACE_UV_PAD = 0.08f;
    /**
     * Thresholds read by SurfaceHeightfieldReport.shouldDestroy; DESTROY_MAX_SUPPORT_COVERAGE is
     * also compared against average mass removed in its first clause.
     */
    private static final float DESTROY_AVERAGE_HEIGHT = 0.30f;
    private static final float DESTROY_AVERAGE_MASS_REMOVED = 0.44f;
    private static final float DESTROY_GONE_COVERAGE = 0.30f;
    private static final float DESTROY_MAX_SUPPORT_COVERAGE = 0.28f;

    /**
     * Builds a voxel collision shape from the volume field's 8^3 collision
     * cells. A missing or inactive volume collides as a full block.
     */
    static VoxelShape buildVolumeCollision(SculptVolumeField volume) {
        if (volume == null || !volume.isActive()) return Shapes.block();
        // Must equal the cell count behind VOLUME_COORDS, which holds n+1 = 9 boundaries per axis.
        final int n = 8;
        var voxels = new BitSetDiscreteVoxelShape(n, n, n);
        int solidCount = 0;
        for (int z = 0; z < n; z++)
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) {
                    if (volume.isCollisionCellSolid(x, y, z)) {
                        voxels.fill(x, y, z);
                        solidCount++;
                    }
                }

        // No solid cell or all 512 solid cells fall back to the shared empty and full-block shapes
        // instead of a per-block bit set.
        if (solidCount == 0) return Shapes.empty();
        if (solidCount == n * n * n) return Shapes.block();
        return new VolumeVoxelShape(voxels);
    }

    /**
     * Returns cells+1 evenly spaced boundaries from 0 to 1; for 8 cells that is 0, 0.125, ...,
     * 1.0.
     */
    private static double[] uniformCoords(int cells) {
        double[] out = new double[cells + 1];
        for (int i = 0; i <= cells; i++) out[i] = (double) i / cells;
        return out;
    }

    /**
     * Uses VOLUME_COORDS on every axis, so discrete cell i spans i/8 to (i+1)/8 of the block.
     */
    private static final class VolumeVoxelShape extends ArrayVoxelShape {
        private VolumeVoxelShape(DiscreteVoxelShape voxels) {
            super(voxels, VOLUME_COORDS, VOLUME_COORDS, VOLUME_COORDS);
        }
    }

    /** Common interface: given a face, return its displacement array (or null if untouched). */
    @FunctionalInterface
    interface DisplacementGetter {
        /**
         * The returned array is read as gridSize*gridSize values in row-major (u, v) order; a null
         * or empty array contributes no removal.
         */
        float[] get(Direction face);
    }

    /**
     * Builds an 8x8 column heightfield collision shape from the sampled
     * displacement of all faces, merging equal-height columns into boxes.
     */
    static VoxelShape buildSurfaceTopHeightfieldCollision(DisplacementGetter getter, int gridSize) {
        // Heights are stored at z*8+x and lie in [0, 1], quantized to 0.1 steps.
        float[] heights = new float[SURFACE_COLLISION_GRID * SURFACE_COLLISION_GRID];
        boolean allFull = true;
        boolean anySolid = false;
        for (int z = 0; z < SURFACE_COLLISION_GRID; z++) {
            for (int x = 0; x < SURFACE_COLLISION_GRID; x++) {
                SurfaceCollisionColumn column = sampleSurfaceCollisionColumn(
                        getter, gridSize, x, z);
                float height = column.height();
                heights[z * SURFACE_COLLISION_GRID + x] = height;
                if (height < 1.0f) allFull = false;
                if (height > 0.0f) anySolid = true;
            }
        }

        // Only when every column stays at full height is the full block returned; only when none
        // has height above zero is the empty shape returned.
        if (allFull) return Shapes.block();
        if (!anySolid) return Shapes.empty();
        return buildMergedHeightfieldShape(heights);
    }

    /**
     * Greedy rectangle merge: from each unused column it first extends along x while heights
     * match, then adds whole rows along z while every cell in that width matches, marks the
     * covered cells used, and emits one box from y=0 to that height. For example, a row with
     * heights 0.5, 0.5, 0.5, 0.7 gives a box three columns wide for 0.5 and a separate one for
     * 0.7.
     */
    private static VoxelShape buildMergedHeightfieldShape(float[] heights) {
        VoxelShape shape = Shapes.empty();
        boolean[] used = new boolean[heights.length];
        for (int z = 0; z < SURFACE_COLLISION_GRID; z++) {
            for (int x = 0; x < SURFACE_COLLISION_GRID; x++) {
                int idx = z * SURFACE_COLLISION_GRID + x;
                float h = heights[idx];
                // Already-merged columns and columns with no height add no box.
                if (used[idx] || h <= 0.0f) continue;
                int width = 1;
                while (x + width < SURFACE_COLLISION_GRID
                        && !used[z * SURFACE_COLLISION_GRID + x + width]
                        && sameHeight(heights[z * SURFACE_COLLISION_GRID + x + width], h)) {
                    width++;
                }
                int depth = 1;
                boolean canGrow = true;
                // Stops at the first row in which any cell is used or differs in height, so every
                // box stays a full rectangle.
                while (z + depth < SURFACE_COLLISION_GRID && canGrow) {
                    for (int ox = 0; ox < width; ox++) {
                        int neighbor = (z + depth) * SURFACE_COLLISION_GRID + x + ox;
                        if (used[neighbor] || !sameHeight(heights[neighbor], h)) {
                            canGrow = false;
                            break;
                        }
                    }
                    if (canGrow) depth++;
                }
                for (int dz = 0; dz < depth; dz++)
                    for (int dx = 0; dx < width; dx++)
                        used[(z + dz) * SURFACE_COLLISION_GRID + x + dx] = true;
                // Grid units become block units; x=2 with width 3 spans 0.25 to 0.625.
                float minX = x / (float) SURFACE_COLLISION_GRID;
                float maxX = (x + width) / (float) SURFACE_COLLISION_GRID;
                float minZ = z / (float) SURFACE_COLLISION_GRID;
                float maxZ = (z + depth) / (float) SURFACE_COLLISION_GRID;
                shape = Shapes.or(shape, Shapes.box(minX, 0.0, minZ, maxX, h, maxZ));
            }
        }
        return shape.optimize();
    }

    /**
     * Tolerance absorbs float error, since heights come from two quantizers (step*0.1 and 1 -
     * step*0.1) that can give the same level with different last bits.
     */
    private static boolean sameHeight(float a, float b) {
        return Math.abs(a - b) <= 0.0001f;
    }

    /**
     * Re-samples every column on its own; it does not reuse a shape built by
     * buildSurfaceTopHeightfieldCollision.
     */
    static boolean isSurfaceHeightfieldDestroyed(DisplacementGetter getter, int gridSize) {
        return surfaceHeightfieldReport(getter, gridSize).shouldDestroy();
    }

    private static SurfaceHeightfieldReport surfaceHeightfieldReport(DisplacementGetter getter,
                                                                    int gridSize) {
        int gone = 0;
        int supportColumns = 0;
        float totalRemoved = 0.0f;
        float totalHeight = 0.0f;
        int columns = SURFACE_COLLISION_GRID * SURFACE_COLLISION_GRID;
        for (int z = 0; z < SURFACE_COLLISION_GRID; z++) {
            for (int x = 0; x < SURFACE_COLLISION_GRID; x++) {
                SurfaceCollisionColumn column = sampleSurfaceCollisionColumn(
                        getter, gridSize, x, z);
                float height = column.height();
                totalRemoved += column.averageRemoved();
                totalHeight += height;
                // A column counts as gone when it is at most one height step tall, when its
                // strongest removal reaches 0.88, or when it has average removal of at least 0.46
                // with at least 35% of its samples deep.
                if (height <= HEIGHT_STEP
                        || column.maxRemoved() >= FULLY_DUG_DISPLACEMENT
                        || (column.averageRemoved() >= 0.46f
                            && column.deepCoverage() >= 0.35f)) {
                    gone++;
                }
                // Columns taller than 0.2 count as support for the low-support destroy clause.
                if (height > 0.20f) {
                    supportColumns++;
                }
            }
        }
        // Both averages are taken over all 64 columns, untouched ones included.
        return new SurfaceHeightfieldReport(
                columns, gone, supportColumns,
                totalHeight / columns, totalRemoved / columns);
    }

    private record SurfaceHeightfieldReport(
            int columns, int goneColumns, int supportColumns,
            float averageHeight, float averageMassRemoved) {
        /**
         * Destroys on any of four clauses. For example, 20 gone columns of 64 give goneCoverage
         * 0.3125, and with average mass removed 0.25 (at least 0.22) the third clause fires.
         */
        boolean shouldDestroy() {
            float goneCoverage = goneColumns / (float) columns;
            float supportCoverage = supportColumns / (float) columns;
            return (averageHeight <= DESTROY_AVERAGE_HEIGHT
                            && averageMassRemoved >= DESTROY_MAX_SUPPORT_COVERAGE)
                    || averageMassRemoved >= DESTROY_AVERAGE_MASS_REMOVED
                    || (goneCoverage >= DESTROY_GONE_COVERAGE
                            && averageMassRemoved >= 0.22f)
                    || (supportCoverage <= DESTROY_MAX_SUPPORT_COVERAGE
                            && averageHeight <= 0.42f
                            && averageMassRemoved >= 0.24f);
        }
    }

    /**
     * Per-column result: capped collision height, mean removal, peak removal, and the share of
     * deep samples (removal of at least 0.72).
     */
    private record SurfaceCollisionColumn(
            float height, float averageRemoved, float maxRemoved, float deepCoverage) {}

    /**
     * Probes the cell's four corners at y = 0, 0.1, ..., 1.0 (11 samples). Each probe takes the
     * largest removal across the corners. The column's height is the highest probe whose removal
     * stays under 0.5, and that height is then capped by the top-face profile of the same cell.
     */
    private static SurfaceCollisionColumn sampleSurfaceCollisionColumn(
            DisplacementGetter getter, int gridSize, int cellX, int cellZ) {
        ColumnDisplacement topColumn =
                topColumnDisplacementProfile(getter, gridSize, cellX, cellZ, SURFACE_COLLISION_GRID);
        float cellMinX = cellX / (float) SURFACE_COLLISION_GRID;
        float cellMaxX = (cellX + 1) / (float) SURFACE_COLLISION_GRID;
        float cellMinZ = cellZ / (float) SURFACE_COLLISION_GRID;
        float cellMaxZ = (cellZ + 1) / (float) SURFACE_COLLISION_GRID;
        // -1 marks that no probe was solid.
        float highestSolid = -1.0f;
        float sumRemoved = 0.0f;
        float maxRemoved = 0.0f;
        int deepSamples = 0;
        int samples = 0;

        for (int yStep = 0; yStep <= COLLISION_HEIGHT_SAMPLES; yStep++) {
            float y = yStep / (float) COLLISION_HEIGHT_SAMPLES;
            float removed = 0.0f;
            // Take the max over the four column corners so a localized deep
            // dig at any corner opens the column.
            removed = Math.max(removed, sampleRemovedAt(getter, gridSize, cellMinX, y, cellMinZ));
            removed = Math.max(removed, sampleRemovedAt(getter, gridSize, cellMaxX, y, cellMinZ));
            removed = Math.max(removed, sampleRemovedAt(getter, gridSize, cellMinX, y, cellMaxZ));
            removed = Math.max(removed, sampleRemovedAt(getter, gridSize, cellMaxX, y, cellMaxZ));
            sumRemoved += removed;
            maxRemoved = Math.max(maxRemoved, removed);
            // Uses the same deep threshold of 0.72 as the cell and edge profile samplers.
            if (removed >= 0.72f) deepSamples++;
            samples++;
            // Because y rises each step, this keeps the highest solid probe even when lower probes
            // are dug out.
            if (removed < 0.50f) {
                highestSolid = y;
            }
        }

        float height;
        // A peak removal under 0.035 leaves the column at full height. No solid probe, or a
        // near-full dig whose highest solid probe is at most 0.1, drops it to zero. Anything else
        // is floored to a 0.1 step.
        if (maxRemoved < HEIGHT_NOOP_EPSILON) {
            height = 1.0f;
        } else if (highestSolid < 0.0f || (maxRemoved >= FULLY_DUG_DISPLACEMENT && highestSolid <= HEIGHT_STEP)) {
            height = 0.0f;
        } else {
            height = quantizedSurfaceHeight(highestSolid);
        }

        // Cap the sampled height by the top-face column displacement.
        float topHeight = quantizedHeight(topColumn.collisionDisplacement());
        // For example, a top-face average of 0.2 and max of 0.5 give collisionDisplacement 0.41,
        // which quantizedHeight rounds up to a removal of 0.5, capping the column at 0.5.
        height = Math.min(height, topHeight);
        // Each statistic takes the larger of the side-probe value and the top-face profile, so
        // digging the top alone can also mark a column gone.
        float averageRemoved = Math.max(
                samples == 0 ? 0.0f : sumRemoved / samples,
                topColumn.massDisplacement());
        float strongestRemoved = Math.max(maxRemoved, topColumn.max());
        float strongestDeepCoverage = Math.max(
                samples == 0 ? 0.0f : deepSamples / (float) samples,
                topColumn.deepCoverage());
        return new SurfaceCollisionColumn(height, averageRemoved, strongestRemoved, strongestDeepCoverage);
    }

    /**
     * Points near several faces take the strongest face's removal, not a sum.
     */
    private static float sampleRemovedAt(
            DisplacementGetter getter, int gridSize, float localX, float localY, float localZ) {
        float removed = 0.0f;
        for (Direction face : Direction.values()) {
            float[] displacements = getter.get(face);
            removed = Math.max(removed,
                    sampleFaceRemovedAt(displacements, gridSize, face, localX, localY, localZ));
        }
        return removed;
    }

    /**
     * Maps the local point onto the face's (u, v), the same mapping createFaceCellShape uses for
     * boxes, and measures its distance from the face plane.
     */
    private static float sampleFaceRemovedAt(
            float[] displacements,
            int gridSize,
            Direction face,
            float localX,
            float localY,
            float localZ) {
        if (displacements == null || displacements.length == 0) return 0.0f;

        float planeDist;
        float u;
        float v;
        switch (face) {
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
            case NORTH -> {
                planeDist = Math.abs(localZ);
                u = 1.0f - localX;
                v = 1.0f - localY;
            }
            case SOUTH -> {
                planeDist = Math.abs(localZ - 1.0f);
                u = localX;
                v = 1.0f - localY;
            }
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
            // Direction has only these six values; this branch keeps planeDist, u and v definitely
            // assigned.
            default -> {
                return 0.0f;
            }
        }

        // Points beyond 0.72 from the plane get no removal. So do points more than 0.08 outside
        // the face in u or v. Points inside that pad are clamped to the face edge.
        if (planeDist > SCULPT_FACE_PLANE_REACH
                || u < -SCULPT_FACE_UV_PAD
                || u > 1.0f + SCULPT_FACE_UV_PAD
                || v < -SCULPT_FACE_UV_PAD
                || v > 1.0f + SCULPT_FACE_UV_PAD) {
            return 0.0f;
        }
        float displacement = sampleDisplacementBilinear(
                displacements, gridSize, clamp01(u), clamp01(v));
        if (displacement <= 0.0f) return 0.0f;

        // Weight is 1 within 0.08 of the plane and falls smoothly to 0 at 0.72. At distance 0.4, t
        // = 0.5 gives a weight of 0.5, so a displacement of 0.8 removes 0.4.
        float planeWeight = 1.0f - smoothstep01(SCULPT_FACE_PLANE_SOLID,
                SCULPT_FACE_PLANE_REACH, planeDist);
        return clamp01(displacement * planeWeight);
    }

    private static float sampleDisplacementBilinear(
            float[] displacements, int gridSize, float u, float v) {
        // Grids of one cell, or arrays shorter than gridSize squared, give no displacement.
        if (gridSize <= 1 || displacements.length < gridSize * gridSize) return 0.0f;
        // With gridSize 5 and u 0.3: gx = 1.2, so x0 = 1, x1 = 2 and tx = 0.2.
        float gx = clamp01(u) * (gridSize - 1);
        float gy = clamp01(v) * (gridSize - 1);
        int x0 = Math.max(0, Math.min(gridSize - 1, (int) Math.floor(gx)));
        int y0 = Math.max(0, Math.min(gridSize - 1, (int) Math.floor(gy)));
        // At u = 1, x0 is already the last index, so x1 clamps to it and tx is 0.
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
        return clamp01(d0 + (d1 - d0) * ty);
    }

    private static float smoothstep01(float edge0, float edge1, float value) {
        // With degenerate edges this becomes a hard step at edge1.
        if (edge1 <= edge0) return value >= edge1 ? 1.0f : 0.0f;
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Builds per-face cell collision from each face's displacement, joined
     * with a solid inner core. Untouched blocks collide as a full block.
     */
    static VoxelShape buildVanillaDetailCollision(DisplacementGetter getter, int gridSize) {
        VoxelShape shape = Shapes.empty();
        boolean anyDeformed = false;

        for (Direction face : Direction.values()) {
            float[] displacements = getter.get(face);
            // Faces without data are skipped; an empty array yields zero displacement in every
            // cell.
            if (displacements == null) continue;

            for (int j = 0; j < VANILLA_COLLISION_GRID; j++) {
                for (int i = 0; i < VANILLA_COLLISION_GRID; i++) {
                    float cellMaxDisp = sampleCellMaxDisplacement(
                            displacements, gridSize, i, j);
                    // Cells with peak displacement of at most 0.01 add no box and do not count as
                    // deformed.
                    if (cellMaxDisp <= 0.01f) continue;
                    anyDeformed = true;
                    float cellMinU = i / (float) VANILLA_COLLISION_GRID;
                    float cellMaxU = (i + 1) / (float) VANILLA_COLLISION_GRID;
                    float cellMinV = j / (float) VANILLA_COLLISION_GRID;
                    float cellMaxV = (j + 1) / (float) VANILLA_COLLISION_GRID;
                    shape = Shapes.or(shape, createFaceCellShape(
                            face, cellMinU, cellMaxU, cellMinV, cellMaxV, cellMaxDisp));
                }
            }
        }

        // Also reached when every face returns null, so an untouched block keeps full collision.
        if (!anyDeformed) {
            return Shapes.block();
        }

        // Once any cell is deformed, the inner core from 0.1 to 0.9 is always added, so the shape
        // never becomes hollow.
        shape = Shapes.or(shape, Shapes.box(0.1, 0.1, 0.1, 0.9, 0.9, 0.9));
        return shape.optimize();
    }

    /** Quantize displacement to 0 / HEIGHT_STEP increments. */
    private static float quantizedHeight(float displacement) {
        // Converts a removal depth to remaining height, rounding removal up to the next 0.1. For
        // example, 0.41 gives ceil(4.1) = 5 steps, which is height 0.5. Removal under 0.035 keeps
        // full height, and removal of 0.88 or more gives zero. The -0.0001 stops an exact step
        // such as 0.3 rounding up to the next one.
        float clamped = clamp01(displacement);
        if (clamped < HEIGHT_NOOP_EPSILON) return 1.0f;
        if (clamped >= FULLY_DUG_DISPLACEMENT) return 0.0f;
        int selectedStep = Math.max(0, Math.min(
                COLLISION_HEIGHT_SAMPLES,
                (int) Math.ceil(clamped / HEIGHT_STEP - 0.0001f)));
        return Math.max(0.0f, Math.min(1.0f, 1.0f - selectedStep * HEIGHT_STEP));
    }

    /** Quantize the highest solid sample height down to HEIGHT_STEP increments. */
    private static float quantizedSurfaceHeight(float height) {
        float clamped = clamp01(height);
        // Values within 0.0001 of the top count as full height.
        if (clamped >= 0.9999f) return 1.0f;
        if (clamped <= 0.0f) return 0.0f;
        // Floors to a 0.1 step. The +0.0001 stops, for example, 0.7 / 0.1 evaluating just under 7
        // and dropping a step.
        int selectedStep = Math.max(0, Math.min(
                COLLISION_HEIGHT_SAMPLES,
                (int) Math.floor(clamped / HEIGHT_STEP + 0.0001f)));
        return Math.max(0.0f, Math.min(1.0f, selectedStep * HEIGHT_STEP));
    }

    /**
     * Peak displacement within one cell of the 4x4 face grid.
     */
    private static float sampleCellMaxDisplacement(
            float[] displacements, int gridSize, int cellI, int cellJ) {
        return sampleCellDisplacementProfile(
                displacements, gridSize, cellI, cellJ, VANILLA_COLLISION_GRID).max();
    }

    /**
     * Starts from the UP face's samples over this column. For columns on the block's border, it
     * merges in the top rows of the side face there, so that digging a side near the top edge
     * lowers the column. Corner columns merge two sides.
     */
    private static ColumnDisplacement topColumnDisplacementProfile(
            DisplacementGetter getter, int gridSize, int cellX, int cellZ, int collisionGrid) {
        ColumnDisplacement column = sampleCellDisplacementProfile(
                getter.get(Direction.UP), gridSize, cellX, cellZ, collisionGrid);
        // NORTH's u runs opposite to x, so the cell index is flipped. EAST is flipped by passing
        // collisionGrid-1-cellZ directly.
        if (cellZ == 0) {
            column = combine(column, sampleTopEdgeDisplacementProfile(
                    getter.get(Direction.NORTH), gridSize, cellX, collisionGrid, true));
        } else if (cellZ == collisionGrid - 1) {
            column = combine(column, sampleTopEdgeDisplacementProfile(
                    getter.get(Direction.SOUTH), gridSize, cellX, collisionGrid, false));
        }
        if (cellX == 0) {
            column = combine(column, sampleTopEdgeDisplacementProfile(
                    getter.get(Direction.WEST), gridSize, cellZ, collisionGrid, false));
        } else if (cellX == collisionGrid - 1) {
            column = combine(column, sampleTopEdgeDisplacementProfile(
                    getter.get(Direction.EAST), gridSize, collisionGrid - 1 - cellZ, collisionGrid, false));
        }
        return column;
    }

    /**
     * A profile whose max is zero is ignored. Otherwise each field takes the larger of the two.
     */
    private static ColumnDisplacement combine(ColumnDisplacement a, ColumnDisplacement b) {
        if (b.max <= 0.0f) return a;
        if (a.max <= 0.0f) return b;
        return new ColumnDisplacement(
                Math.max(a.average, b.average),
                Math.max(a.max, b.max),
                Math.max(a.deepCoverage, b.deepCoverage));
    }

    /**
     * Average, peak and deep share of displacements over the grid points under one collision cell.
     * The array must hold gridSize*gridSize values.
     */
    private static ColumnDisplacement sampleCellDisplacementProfile(
            float[] displacements, int gridSize, int cellI, int cellJ, int collisionGrid) {
        if (displacements == null || displacements.length == 0) {
            return new ColumnDisplacement(0.0f, 0.0f, 0.0f);
        }
        float maxDisp = 0.0f;
        float sum = 0.0f;
        int count = 0;
        int deepCount = 0;
        // Integer division maps a cell to an inclusive index range, so neighbouring cells share
        // their boundary row or column. With gridSize 17 and collisionGrid 4, cell 1 reads indices
        // 4 through 8.
        int startI = cellI * (gridSize - 1) / collisionGrid;
        int endI = (cellI + 1) * (gridSize - 1) / collisionGrid;
        int startJ = cellJ * (gridSize - 1) / collisionGrid;
        int endJ = (cellJ + 1) * (gridSize - 1) / collisionGrid;
        for (int j = startJ; j <= endJ && j < gridSize; j++) {
            for (int i = startI; i <= endI && i < gridSize; i++) {
                float d = clamp01(displacements[j * gridSize + i]);
                if (d > maxDisp) maxDisp = d;
                sum += d;
                count++;
                if (d >= 0.72f) deepCount++;
            }
        }
        // An empty index range yields zero average and zero deep coverage.
        if (count == 0) {
            return new ColumnDisplacement(0.0f, maxDisp, 0.0f);
        }
        return new ColumnDisplacement(sum / count, maxDisp, deepCount / (float) count);
    }

    private record ColumnDisplacement(float average, float max, float deepCoverage) {
        /**
         * Peak-weighted depth used to cap column height. For example, average 0.2 and max 0.5 give
         * 0.06 + 0.35 = 0.41, capped at 0.95.
         */
        float collisionDisplacement() {
            if (max <= 0.0f) return 0.0f;
            return Math.max(0.0f, Math.min(0.95f, average * 0.30f + max * COLUMN_MAX_WEIGHT));
        }

        /**
         * Average-weighted depth used for destroy statistics; average 0.2 and max 0.5 give 0.13 +
         * 0.175 = 0.305.
         */
        float massDisplacement() {
            if (max <= 0.0f) return 0.0f;
            return Math.max(0.0f, Math.min(0.95f, average * 0.65f + max * 0.35f));
        }
    }

    /**
     * Samples the first rows of a side face (v near 0, the block's top edge) across the u range
     * under one collision cell.
     */
    private static ColumnDisplacement sampleTopEdgeDisplacementProfile(
            float[] displacements, int gridSize, int cellU, int collisionGrid, boolean flipU) {
        if (displacements == null || displacements.length == 0) {
            return new ColumnDisplacement(0.0f, 0.0f, 0.0f);
        }
        int maxIdx = gridSize - 1;
        int mappedCellU = flipU ? collisionGrid - 1 - cellU : cellU;
        int startU = mappedCellU * maxIdx / collisionGrid;
        int endU = (mappedCellU + 1) * maxIdx / collisionGrid;
        // Row depth is maxIdx/collisionGrid, kept at least 1 and at most maxIdx. With gridSize 17
        // and 8 cells it reads rows 0 through 2.
        int endV = Math.min(maxIdx, Math.max(1, maxIdx / collisionGrid));
        float maxDisp = 0.0f;
        float sum = 0.0f;
        int count = 0;
        int deepCount = 0;
        for (int v = 0; v <= endV; v++) {
            int row = v * gridSize;
            for (int u = startU; u <= endU && u < gridSize; u++) {
                float d = clamp01(displacements[row + u]);
                if (d > maxDisp) maxDisp = d;
                sum += d;
                count++;
                if (d >= 0.72f) deepCount++;
            }
        }
        if (count == 0) {
            return new ColumnDisplacement(0.0f, maxDisp, 0.0f);
        }
        return new ColumnDisplacement(sum / count, maxDisp, deepCount / (float) count);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /** Box for one displaced face cell, its thickness reduced by the displacement. */
    private static VoxelShape createFaceCellShape(
            Direction face, float minU, float maxU, float minV, float maxV, float displacement) {
        // The box spans from the face plane to depth max(0.01, 1 - displacement) measured from the
        // opposite side. For UP with displacement 0.3, it covers y from 0.7 to 1.0.
        float thickness = Math.max(0.01f, 1.0f - displacement);

        return switch (face) {
            case UP -> Shapes.box(minU, thickness, minV, maxU, 1.0, maxV);
            case DOWN -> Shapes.box(minU, 0.0, 1.0f - maxV, maxU, 1.0f - thickness, 1.0f - minV);
            case NORTH -> Shapes.box(1.0f - maxU, 1.0f - maxV, 0.0, 1.0f - minU, 1.0f - minV, 1.0f - thickness);
            case SOUTH -> Shapes.box(minU, 1.0f - maxV, thickness, maxU, 1.0f - minV, 1.0);
            case EAST -> Shapes.box(thickness, 1.0f - maxV, 1.0f - maxU, 1.0, 1.0f - minV, 1.0f - minU);
            case WEST -> Shapes.box(0.0, 1.0f - maxV, minU, 1.0f - thickness, 1.0f - minV, maxU);
        };
    }

}
