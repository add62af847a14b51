package com.draritix.objanim.client.sculpt;

import java.util.ArrayList;
import java.util.List;

/**
 * Surface Nets isosurface extraction.
 * <p>
 * The density corner layout ([8]):
 *
 *      {0,0,0} = 0, {1,0,0} = 1,
 *      {1,0,1} = 2, {0,0,1} = 3,
 *      {0,1,0} = 4, {1,1,0} = 5,
 *      {1,1,1} = 6, {0,1,1} = 7
 */
public final class SurfaceNets {

    private SurfaceNets() {}

    /** A single vertex in the surface mesh. */
    public record Vertex(float x, float y, float z, float nx, float ny, float nz) {}

    /** A quad (4 vertices) in the surface mesh. */
    public record Quad(Vertex v0, Vertex v1, Vertex v2, Vertex v3) {}

    private static final float ISOLEVEL_EPSILON = 1.0e-4f;

    /** Check if a corner is inside (density >= isolevel, within a small epsilon). */
    private static boolean isInside(float density, float isolevel) {
        // A corner at the isolevel, or up to 1e-4 below it, counts as inside. Every mask and
        // crossing test uses this predicate, so they all agree on which corners are inside.
        return density >= isolevel - ISOLEVEL_EPSILON;
    }

    /**
     * Extract Surface Nets quads from 8 corner densities.
     * <p>
     * Returns a list of quads. Each quad has 4 vertices. One degenerate quad is
     * emitted for each crossing on the x, y and z edges owned by corner 0.
     *
     * @param densities 8 density values at the cell corners
     * @param isolevel  the isosurface threshold
     * @return a list of 0 to 3 quads
     */
    public static List<Quad> polygonize(float[] densities, float isolevel) {
        // Bit i is set when corner i is inside. A state of 0 or 0xFF means every corner is on the
        // same side, so there is no crossing.
        int state = 0;
        for (int i = 0; i < 8; i++) {
            if (isInside(densities[i], isolevel)) state |= (1 << i);
        }
        if (state == 0 || state == 0xFF) return List.of(); // entirely inside or outside

        // Corner offsets for reference
        final float[][] offsets = {
            {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1},
            {0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}
        };

        // Edge pairs
        final int[][] edges = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},  // bottom
            {4, 5}, {5, 6}, {6, 7}, {7, 4},  // top
            {0, 4}, {1, 5}, {2, 6}, {3, 7}   // verticals
        };

        float xSum = 0, ySum = 0, zSum = 0;
        int crossCount = 0;

        for (int[] e : edges) {
            int c0 = e[0], c1 = e[1];
            boolean in0 = isInside(densities[c0], isolevel);
            boolean in1 = isInside(densities[c1], isolevel);
            if (in0 != in1) {
                float t = (isolevel - densities[c0]) / (densities[c1] - densities[c0]);
                t = Math.max(0, Math.min(1, t));
                float px = offsets[c0][0] + t * (offsets[c1][0] - offsets[c0][0]);
                float py = offsets[c0][1] + t * (offsets[c1][1] - offsets[c0][1]);
                float pz = offsets[c0][2] + t * (offsets[c1][2] - offsets[c0][2]);
                xSum += px;
                ySum += py;
                zSum += pz;
                crossCount++;
            }
        }

        // The 12 edges connect all eight corners, so a mixed state always has at least one
        // crossing; this check only guards the division.
        if (crossCount == 0) return List.of();

        float cx = xSum / crossCount;
        float cy = ySum / crossCount;
        float cz = zSum / crossCount;

        // Compute face normals via central differences on the density field
        float[] normal = computeGradientNormal(densities, cx, cy, cz);
        float nx = normal[0], ny = normal[1], nz = normal[2];

        // Emit a degenerate quad at the cell vertex for each crossing on an
        // edge owned by corner 0, with the edge axis as its normal.
        List<Quad> quads = new ArrayList<>();

        // In the corner layout, corners 1, 4 and 3 are the +x, +y and +z neighbours of corner 0.
        // Quads are emitted in x, y, z order, and each has four identical vertices.
        boolean cx0 = isInside(densities[0], isolevel);
        boolean cx1 = isInside(densities[1], isolevel);
        boolean cx3 = isInside(densities[3], isolevel);
        boolean cx4 = isInside(densities[4], isolevel);

        if (cx0 != cx1) {
            // Crossing on the x edge
            Vertex v = new Vertex(cx, cy, cz, 1, 0, 0);
            quads.add(new Quad(v, v, v, v));
        }
        if (cx0 != cx4) {
            Vertex v = new Vertex(cx, cy, cz, 0, 1, 0);
            quads.add(new Quad(v, v, v, v));
        }
        if (cx0 != cx3) {
            Vertex v = new Vertex(cx, cy, cz, 0, 0, 1);
            quads.add(new Quad(v, v, v, v));
        }

        return quads;
    }

    /**
     * Compute the isosurface vertex for a cell, returning just the position
     * and normal (no quad).
     *
     * @param densities 8 density values at the cell corners
     * @param isolevel  the isosurface threshold
     * @return float[6] {x, y, z, nx, ny, nz} or null if no surface crossing
     */
    public static float[] computeSurfaceVertex(float[] densities, float isolevel) {
        float[] result = new float[6];
        // This allocates a new array on every call; computeSurfaceVertexInto lets callers reuse
        // one buffer.
        return computeSurfaceVertexInto(densities, isolevel, result) ? result : null;
    }

    /**
     * Compute a cell's surface vertex into a caller-owned buffer, returning
     * false when the cell has no surface crossing.
     */
    public static boolean computeSurfaceVertexInto(float[] densities, float isolevel, float[] result) {
        final float[][] offsets = {
            {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1},
            {0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}
        };
        final int[][] edges = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };

        int state = 0;
        for (int i = 0; i < 8; i++) {
            if (isInside(densities[i], isolevel)) state |= (1 << i);
        }
        if (state == 0 || state == 0xFF) return false;

        float xSum = 0, ySum = 0, zSum = 0;
        int crossCount = 0;
        for (int[] e : edges) {
            int c0 = e[0], c1 = e[1];
            boolean in0 = isInside(densities[c0], isolevel);
            boolean in1 = isInside(densities[c1], isolevel);
            if (in0 != in1) {
                float denom = densities[c1] - densities[c0];
                // When the two densities differ by 1e-6 or less, the crossing goes at the edge
                // midpoint instead of dividing by a near-zero value.
                float t = Math.abs(denom) > 1.0e-6f
                    ? (isolevel - densities[c0]) / denom
                    : 0.5f;
                // The epsilon lets t fall slightly outside [0,1]. For example, d0 = iso - 0.5e-4
                // (inside) and d1 = iso - 1 (outside) give t ≈ -5e-5, which clamps to 0 and keeps
                // the point on the edge.
                t = Math.max(0, Math.min(1, t));
                xSum += offsets[c0][0] + t * (offsets[c1][0] - offsets[c0][0]);
                ySum += offsets[c0][1] + t * (offsets[c1][1] - offsets[c0][1]);
                zSum += offsets[c0][2] + t * (offsets[c1][2] - offsets[c0][2]);
                crossCount++;
            }
        }
        if (crossCount == 0) return false;

        // The vertex is the mean of the crossing points, in cell-local coordinates within [0,1]^3.
        // If only corner 0 is inside and each crossing has t = 0.5, the points (0.5,0,0),
        // (0,0.5,0) and (0,0,0.5) average to (1/6,1/6,1/6).
        float px = xSum / crossCount;
        float py = ySum / crossCount;
        float pz = zSum / crossCount;

        // Compute the cell normal using the direct trilinear density gradient.
        // This evaluates the Jacobian of the interpolation formula at (px,py,pz).
        float x0 = 1 - px, x1 = px;
        float y0 = 1 - py, y1 = py;
        float z0 = 1 - pz, z1 = pz;

        // This is the partial derivative of the sampleDensity formula. Corners 1, 2, 5 and 6 have
        // x = 1 and take a plus sign, the rest a minus sign; ddy and ddz follow the same rule for
        // y and z.
        float ddx = - densities[0] * y0 * z0 + densities[1] * y0 * z0
                   + densities[2] * y0 * z1 - densities[3] * y0 * z1
                   - densities[4] * y1 * z0 + densities[5] * y1 * z0
                   + densities[6] * y1 * z1 - densities[7] * y1 * z1;
        float ddy = - densities[0] * x0 * z0 - densities[1] * x1 * z0
                   - densities[2] * x1 * z1 - densities[3] * x0 * z1
                   + densities[4] * x0 * z0 + densities[5] * x1 * z0
                   + densities[6] * x1 * z1 + densities[7] * x0 * z1;
        float ddz = - densities[0] * x0 * y0 - densities[1] * x1 * y0
                   + densities[2] * x1 * y0 + densities[3] * x0 * y0
                   - densities[4] * x0 * y1 - densities[5] * x1 * y1
                   + densities[6] * x1 * y1 + densities[7] * x0 * y1;

        // The gradient is negated so the normal points toward lower density, away from the inside
        // region.
        float nx = -ddx, ny = -ddy, nz = -ddz;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero gradient falls back to +Y, so the stored normal is always unit length.
        if (len > 1.0e-6f) {
            float inv = 1 / len;
            nx *= inv;
            ny *= inv;
            nz *= inv;
        } else {
            nx = 0;
            ny = 1;
            nz = 0;
        }

        // The result buffer needs at least 6 slots. It is written only on this path, so a false
        // return leaves its previous contents unchanged.
        result[0] = px;
        result[1] = py;
        result[2] = pz;
        result[3] = nx;
        result[4] = ny;
        result[5] = nz;
        return true;
    }

    /**
     * A 12-bit mask of which cube edges have a surface crossing.
     * Bit e is set if edge e connects a corner on the inside to a corner on the outside.
     */
    public static int computeEdgeMask(float[] densities, float isolevel) {
        // These bits are not indexed like the edges table. Bits 0 to 2 are corner 0's x, y and z
        // edges, the same bits that computeOwnedEdgeMask uses.
        int mask = 0;
        boolean d0 = isInside(densities[0], isolevel);
        boolean d1 = isInside(densities[1], isolevel);
        boolean d2 = isInside(densities[2], isolevel);
        boolean d3 = isInside(densities[3], isolevel);
        boolean d4 = isInside(densities[4], isolevel);
        boolean d5 = isInside(densities[5], isolevel);
        boolean d6 = isInside(densities[6], isolevel);
        boolean d7 = isInside(densities[7], isolevel);
        if (d0 != d1) mask |= 1 << 0;
        if (d0 != d4) mask |= 1 << 1;
        if (d0 != d3) mask |= 1 << 2;
        if (d1 != d2) mask |= 1 << 3;
        if (d1 != d5) mask |= 1 << 4;
        if (d3 != d2) mask |= 1 << 5;
        if (d3 != d7) mask |= 1 << 6;
        if (d4 != d5) mask |= 1 << 7;
        if (d4 != d7) mask |= 1 << 8;
        if (d5 != d6) mask |= 1 << 9;
        if (d2 != d6) mask |= 1 << 10;
        if (d7 != d6) mask |= 1 << 11;
        return mask;
    }

    /**
     * Crossings owned by a cell's minimum corner. Every cube edge belongs to
     * exactly one such owner, so scanning x/y/z owned edges in every cell emits
     * each seam-aligned grid edge once without storing a crossing map.
     */
    public static int computeOwnedEdgeMask(float[] densities, float isolevel) {
        // Bit 0 is the x edge (0-1), bit 1 the y edge (0-4) and bit 2 the z edge (0-3).
        int mask = 0;
        boolean d0 = isInside(densities[0], isolevel);
        if (d0 != isInside(densities[1], isolevel)) mask |= 1 << 0;
        if (d0 != isInside(densities[4], isolevel)) mask |= 1 << 1;
        if (d0 != isInside(densities[3], isolevel)) mask |= 1 << 2;
        return mask;
    }

    /** True when the cell's eight corners are not all on the same side of the isosurface. */
    public static boolean hasAnySurfaceCrossing(float[] densities, float isolevel) {
        int inside = 0;
        for (int corner = 0; corner < 8; corner++) {
            if (isInside(densities[corner], isolevel)) {
                inside |= 1 << corner;
            }
        }
        // This is the same mixed-state test that polygonize and computeSurfaceVertexInto apply
        // before extracting.
        return inside != 0 && inside != 0xFF;
    }

    /**
     * Estimate the surface normal at a point using central differences
     * on the trilinear density field.
     */
    private static float[] computeGradientNormal(float[] d, float x, float y, float z) {
        // The step h is in cell units. Each difference is low minus high, so the vector points
        // toward decreasing density.
        float h = 0.01f;
        float nx = sampleDensity(d, x - h, y, z) - sampleDensity(d, x + h, y, z);
        float ny = sampleDensity(d, x, y - h, z) - sampleDensity(d, x, y + h, z);
        float nz = sampleDensity(d, x, y, z - h) - sampleDensity(d, x, y, z + h);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-6f) {
            nx /= len;
            ny /= len;
            nz /= len;
        } else {
            nx = 0;
            ny = 1;
            nz = 0;
        }
        return new float[]{nx, ny, nz};
    }

    /**
     * Sample the trilinear density field at a point in [0,1]^3.
     */
    private static float sampleDensity(float[] d, float x, float y, float z) {
        // Probes that land outside the cell are clamped to its faces, so near a face the
        // difference covers only the part of the 2h span inside the cell.
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));
        z = Math.max(0, Math.min(1, z));
        float x0 = 1 - x, x1 = x;
        float y0 = 1 - y, y1 = y;
        float z0 = 1 - z, z1 = z;
        return d[0] * x0 * y0 * z0 + d[1] * x1 * y0 * z0
             + d[2] * x1 * y0 * z1 + d[3] * x0 * y0 * z1
             + d[4] * x0 * y1 * z0 + d[5] * x1 * y1 * z0
             + d[6] * x1 * y1 * z1 + d[7] * x0 * y1 * z1;
    }
}
