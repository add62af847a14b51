/*
 * Builds all four corners of a Surface Nets boundary quad when some corners have no real crossing,
 * writing each corner as {x, y, z, nx, ny, nz} into a caller-owned array. synthesizeQuadInto
 * derives each corner's cell origin from the edge position and axis. It then fills the missing
 * corners in the fixed order q00, q01, q11, q10, marking each one present once written so that
 * later corners can average over earlier synthesized ones. synthesizeVertexInto blends neighbor
 * positions with the corner's own cell center and picks an averaged or face normal. Corners that
 * are already present are only read, never written.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.Direction;

/**
 * Boundary-quad repair used when a Surface Nets boundary corner has no raw crossing vertex.
 * Vertices are written into caller-supplied arrays, so no scratch buffers are allocated during
 * meshing.
 *
 * <p>A synthesized point takes most of its position from the average of the available
 * neighboring crossings and is pulled partly toward the center of its own cell.
 */
public final class SurfaceNetBoundaryQuadSynthesis {
    /**
     * One flag per corner slot in presentMask; synthesizeQuadInto masks off any other bits.
     */
    public static final int Q00_PRESENT = 1;
    public static final int Q01_PRESENT = 1 << 1;
    public static final int Q11_PRESENT = 1 << 2;
    public static final int Q10_PRESENT = 1 << 3;
    public static final int ALL_PRESENT = Q00_PRESENT | Q01_PRESENT | Q11_PRESENT | Q10_PRESENT;

    private SurfaceNetBoundaryQuadSynthesis() {
    }

    /**
     * Fills all four vertex slots for a boundary quad. Each vertex layout is {x, y, z, nx, ny, nz}.
     * Existing crossings are retained. Missing vertices require at least two existing neighbors
     * unless the caller allows a quad with a single real crossing, which then enables a
     * single-neighbor fallback.
     */
    public static boolean synthesizeQuadInto(
            final Direction.Axis edgeAxis,
            final float edgeX,
            final float edgeY,
            final float edgeZ,
            final float faceNx,
            final float faceNy,
            final float faceNz,
            final int presentMask,
            final boolean allowSingleRealVertex,
            final float[] q00,
            final float[] q01,
            final float[] q11,
            final float[] q10) {
        // The guard accepts two or more real corners, or exactly one with allowSingleRealVertex.
        // Past it, no corner fails: each missing corner draws on all three other slots, so the
        // first one sees every real corner, and each later one sees at least one real corner plus
        // the corner just written.
        int present = presentMask & ALL_PRESENT;
        if (present == 0 || Integer.bitCount(present) == 1 && !allowSingleRealVertex) {
            return false;
        }
        float q11X = edgeX;
        float q11Y = edgeY;
        float q11Z = edgeZ;
        float q10X = edgeX;
        float q10Y = edgeY;
        float q10Z = edgeZ;
        float q01X = edgeX;
        float q01Y = edgeY;
        float q01Z = edgeZ;
        // Each axis steps the two perpendicular coordinates back by 1: q01 and q10 on one each,
        // q11 on both, while q00 keeps the edge position. For an X edge at (5,6,7): q01 (5,5,7),
        // q10 (5,6,6), q11 (5,5,6).
        switch (edgeAxis) {
            case X -> {
                q11Y -= 1.0f;
                q11Z -= 1.0f;
                q10Z -= 1.0f;
                q01Y -= 1.0f;
            }
            case Y -> {
                q11X -= 1.0f;
                q11Z -= 1.0f;
                q10Z -= 1.0f;
                q01X -= 1.0f;
            }
            case Z -> {
                q11X -= 1.0f;
                q11Y -= 1.0f;
                q10Y -= 1.0f;
                q01X -= 1.0f;
            }
        }
        // q00 takes q01, q10 and q11 as neighbors, read only where their present bits are set at
        // this point.
        if ((present & Q00_PRESENT) == 0) {
            if (!synthesizeVertexInto(
                    q00,
                    edgeX,
                    edgeY,
                    edgeZ,
                    faceNx,
                    faceNy,
                    faceNz,
                    q01,
                    (present & Q01_PRESENT) != 0,
                    q10,
                    (present & Q10_PRESENT) != 0,
                    q11,
                    (present & Q11_PRESENT) != 0,
                    allowSingleRealVertex)) {
                return false;
            }
            // Marking q00 present lets the q01, q11 and q10 steps average over it, which gives
            // them two neighbors when only one corner was real.
            present |= Q00_PRESENT;
        }
        if ((present & Q01_PRESENT) == 0) {
            if (!synthesizeVertexInto(
                    q01,
                    q01X,
                    q01Y,
                    q01Z,
                    faceNx,
                    faceNy,
                    faceNz,
                    q00,
                    (present & Q00_PRESENT) != 0,
                    q11,
                    (present & Q11_PRESENT) != 0,
                    q10,
                    (present & Q10_PRESENT) != 0,
                    allowSingleRealVertex)) {
                return false;
            }
            present |= Q01_PRESENT;
        }
        if ((present & Q11_PRESENT) == 0) {
            if (!synthesizeVertexInto(
                    q11,
                    q11X,
                    q11Y,
                    q11Z,
                    faceNx,
                    faceNy,
                    faceNz,
                    q01,
                    (present & Q01_PRESENT) != 0,
                    q10,
                    (present & Q10_PRESENT) != 0,
                    q00,
                    (present & Q00_PRESENT) != 0,
                    allowSingleRealVertex)) {
                return false;
            }
            present |= Q11_PRESENT;
        }
        // The last corner skips synthesis when present; its neighbor flags include every corner
        // written above.
        return (present & Q10_PRESENT) != 0 || synthesizeVertexInto(
                q10,
                q10X,
                q10Y,
                q10Z,
                faceNx,
                faceNy,
                faceNz,
                q00,
                (present & Q00_PRESENT) != 0,
                q11,
                (present & Q11_PRESENT) != 0,
                q01,
                (present & Q01_PRESENT) != 0,
                allowSingleRealVertex);
    }

    /**
     * Writes one synthesized vertex: with two or more neighbors, their average pulled 30% toward
     * the cell center; with a single neighbor and the fallback allowed, the cell center pulled 35%
     * toward that neighbor. Returns false when neither case applies.
     */
    private static boolean synthesizeVertexInto(
            final float[] out,
            final float templateX,
            final float templateY,
            final float templateZ,
            final float faceNx,
            final float faceNy,
            final float faceNz,
            final float[] neighbor1,
            final boolean hasNeighbor1,
            final float[] neighbor2,
            final boolean hasNeighbor2,
            final float[] neighbor3,
            final boolean hasNeighbor3,
            final boolean allowCellFallback) {
        // Sums cover only flagged neighbors, so absent neighbor arrays are never read; each
        // flagged array needs at least six floats.
        float avgX = 0.0f;
        float avgY = 0.0f;
        float avgZ = 0.0f;
        float avgNx = 0.0f;
        float avgNy = 0.0f;
        float avgNz = 0.0f;
        int neighborCount = 0;
        if (hasNeighbor1) {
            avgX += neighbor1[0];
            avgY += neighbor1[1];
            avgZ += neighbor1[2];
            avgNx += neighbor1[3];
            avgNy += neighbor1[4];
            avgNz += neighbor1[5];
            neighborCount++;
        }
        if (hasNeighbor2) {
            avgX += neighbor2[0];
            avgY += neighbor2[1];
            avgZ += neighbor2[2];
            avgNx += neighbor2[3];
            avgNy += neighbor2[4];
            avgNz += neighbor2[5];
            neighborCount++;
        }
        if (hasNeighbor3) {
            avgX += neighbor3[0];
            avgY += neighbor3[1];
            avgZ += neighbor3[2];
            avgNx += neighbor3[3];
            avgNy += neighbor3[4];
            avgNz += neighbor3[5];
            neighborCount++;
        }
        // Example: neighbors (10,20,30) and (11,21,30) with cell origin (10,20,30) average to
        // (10.5, 20.5, 30); the cell center is (10.5, 20.5, 30.5), and 0.7 times the average plus
        // 0.3 times the center gives (10.5, 20.5, 30.15).
        if (neighborCount >= 2) {
            avgX /= neighborCount;
            avgY /= neighborCount;
            avgZ /= neighborCount;
            final float templateWeight = 0.3f;
            final float neighborWeight = 0.7f;
            final float centerCornerX = templateX + 0.5f;
            final float centerCornerY = templateY + 0.5f;
            final float centerCornerZ = templateZ + 0.5f;
            avgNx /= neighborCount;
            avgNy /= neighborCount;
            avgNz /= neighborCount;
            // Averaged normals are rescaled to unit length. When they nearly cancel, as two
            // opposing normals do, the length drops under 0.01 and the face normal replaces a
            // division by near zero.
            final float normalLen = (float) Math.sqrt(avgNx * avgNx + avgNy * avgNy + avgNz * avgNz);
            if (normalLen < 0.01f) {
                avgNx = faceNx;
                avgNy = faceNy;
                avgNz = faceNz;
            } else {
                avgNx /= normalLen;
                avgNy /= normalLen;
                avgNz /= normalLen;
            }
            out[0] = avgX * neighborWeight + centerCornerX * templateWeight;
            out[1] = avgY * neighborWeight + centerCornerY * templateWeight;
            out[2] = avgZ * neighborWeight + centerCornerZ * templateWeight;
            out[3] = avgNx;
            out[4] = avgNy;
            out[5] = avgNz;
            return true;
        }
        // With one neighbor the point starts at the cell center and moves 35% toward it: center
        // (10.5, 20.5, 30.5) and neighbor (11, 20, 30) give (10.675, 20.325, 30.325). The face
        // normal is written as passed, unnormalized.
        if (allowCellFallback && neighborCount == 1) {
            final float centerX = templateX + 0.5f;
            final float centerY = templateY + 0.5f;
            final float centerZ = templateZ + 0.5f;
            final float oneX = hasNeighbor1 ? neighbor1[0] : hasNeighbor2 ? neighbor2[0] : neighbor3[0];
            final float oneY = hasNeighbor1 ? neighbor1[1] : hasNeighbor2 ? neighbor2[1] : neighbor3[1];
            final float oneZ = hasNeighbor1 ? neighbor1[2] : hasNeighbor2 ? neighbor2[2] : neighbor3[2];
            out[0] = centerX * 0.65f + oneX * 0.35f;
            out[1] = centerY * 0.65f + oneY * 0.35f;
            out[2] = centerZ * 0.65f + oneZ * 0.35f;
            out[3] = faceNx;
            out[4] = faceNy;
            out[5] = faceNz;
            return true;
        }
        // Reached with no neighbors, or one without the fallback; out is left untouched.
        return false;
    }
}
