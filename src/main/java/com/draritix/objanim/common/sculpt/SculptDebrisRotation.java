/*
 * Turns pitch, yaw and roll in radians into a body-to-world rotation that applies X by pitch, then
 * Y by yaw, then Z by roll, and uses it to size axis-aligned boxes around a rotated body.
 * transform and matrix share the same nine coefficients, one applying them to a vector and one
 * writing them out. rotatedHalfExtents repeats them to bound a rotated box, and
 * unionRotatedHalfExtents widens that bound to cover turning between two poses. Callers supply the
 * output arrays.
 */
package com.draritix.objanim.common.sculpt;

/** Orientation model for sculpt debris bodies. */
public final class SculptDebrisRotation {
    private SculptDebrisRotation() {}

    /** Rotates a body-local vector into world space using X(pitch), Y(yaw), then Z(roll). */
    public static void transform(double localX, double localY, double localZ,
                                 double pitch, double yaw, double roll, double[] out) {
        if (out == null || out.length < 3) throw new IllegalArgumentException("out[3] required");
        // Each output component is one row of the matrix written by matrix() dotted with the local
        // vector; with all angles zero the vector comes back unchanged.
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cr = Math.cos(roll), sr = Math.sin(roll);
        out[0] = cy * cr * localX + (cr * sp * sy - cp * sr) * localY
                + (sp * sr + cp * cr * sy) * localZ;
        out[1] = cy * sr * localX + (cp * cr + sp * sy * sr) * localY
                + (cp * sy * sr - cr * sp) * localZ;
        out[2] = -sy * localX + cy * sp * localY + cp * cy * localZ;
    }

    /** Writes the row-major body-to-world rotation matrix into out[0..8]. */
    public static void matrix(double pitch, double yaw, double roll, double[] out) {
        if (out == null || out.length < 9) throw new IllegalArgumentException("out[9] required");
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cr = Math.cos(roll), sr = Math.sin(roll);
        // Row-major layout puts row r, column c at out[r * 3 + c].
        out[0] = cy * cr;
        out[1] = cr * sp * sy - cp * sr;
        out[2] = sp * sr + cp * cr * sy;
        out[3] = cy * sr;
        out[4] = cp * cr + sp * sy * sr;
        out[5] = cp * sy * sr - cr * sp;
        out[6] = -sy;
        out[7] = cy * sp;
        out[8] = cp * cy;
    }

    /** Conservative world half-extents of an oriented box. */
    public static void rotatedHalfExtents(double halfX, double halfY, double halfZ,
                                          double pitch, double yaw, double roll, double[] out) {
        if (out == null || out.length < 3) throw new IllegalArgumentException("out[3] required");
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double m00 = cy * cr, m01 = cr * sp * sy - cp * sr, m02 = sp * sr + cp * cr * sy;
        double m10 = cy * sr, m11 = cp * cr + sp * sy * sr, m12 = cp * sy * sr - cr * sp;
        double m20 = -sy, m21 = cy * sp, m22 = cp * cy;
        // Each world half-extent is a row of absolute matrix entries dotted with the local
        // half-extents, the tightest axis-aligned box around the rotated box. For example, yaw of
        // 90 degrees with no pitch or roll gives (halfZ, halfY, halfX).
        out[0] = Math.abs(m00) * halfX + Math.abs(m01) * halfY + Math.abs(m02) * halfZ;
        out[1] = Math.abs(m10) * halfX + Math.abs(m11) * halfY + Math.abs(m12) * halfZ;
        out[2] = Math.abs(m20) * halfX + Math.abs(m21) * halfY + Math.abs(m22) * halfZ;
    }

    /** Conservative union over two endpoints plus a per-axis angular sweep margin. */
    public static void unionRotatedHalfExtents(double halfX, double halfY, double halfZ,
                                               double previousPitch, double previousYaw,
                                               double previousRoll, double currentPitch,
                                               double currentYaw, double currentRoll,
                                               double[] out, double[] scratch) {
        if (out == null || out.length < 3 || scratch == null || scratch.length < 3)
            throw new IllegalArgumentException("out[3] and scratch[3] required");
        // out and scratch must be separate arrays, or the current-pose extents overwrite the
        // previous-pose extents before the max is taken.
        rotatedHalfExtents(halfX, halfY, halfZ, previousPitch, previousYaw, previousRoll, out);
        rotatedHalfExtents(halfX, halfY, halfZ, currentPitch, currentYaw, currentRoll, scratch);
        // The margin covers points moving between the two poses: bounding radius times total
        // shortest-arc turn, halved, plus 1e-4. With all half-extents 0.5 (radius about 0.866) and
        // a 0.12 turn on one axis, it comes to about 0.052.
        double radius = Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
        double delta = Math.abs(shortestDelta(previousPitch, currentPitch))
                + Math.abs(shortestDelta(previousYaw, currentYaw))
                + Math.abs(shortestDelta(previousRoll, currentRoll));
        double margin = radius * delta * 0.5D + 1.0E-4D;
        out[0] = Math.max(out[0], scratch[0]) + margin;
        out[1] = Math.max(out[1], scratch[1]) + margin;
        out[2] = Math.max(out[2], scratch[2]) + margin;
    }

    private static double shortestDelta(double from, double to) {
        return Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }
}
