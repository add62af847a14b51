/*
 * Builds, multiplies and inverts 4x4 transforms stored in float arrays at caller-chosen offsets,
 * and derives a 3x3 normal matrix from one. local turns translate, rotate and scale values into a
 * matrix; multiply chains such matrices; invert and normalMatrix derive inverse and lighting
 * transforms from the results. Nothing here keeps state: each method reads its inputs and writes
 * 16 or 9 floats at the output offset, so the caller must leave that much room past each offset.
 */
package com.draritix.objanim.common.animation.runtime;

/**
 * Column-major float matrix helpers working at array offsets: element (row, col) of a 4x4
 * matrix is at offset + col * 4 + row, so 12-14 hold the translation. Angles are in degrees.
 */
public final class MatrixOps {
    private MatrixOps() {}

    /**
     * Writes T(t) * Rx * Ry * Rz * S(s), the same order the renderers apply with mulPose.
     */
    public static void local(float[] out, int off, float tx, float ty, float tz,
                             float rx, float ry, float rz, float sx, float sy, float sz) {
        // Each angle's sine and cosine are computed once. The entries below are the expanded
        // product Rx*Ry*Rz, with each column multiplied by its scale factor because S is applied
        // first. Example: rz = 90 with the other angles 0 and scale 1 gives column 0 close to (0,
        // 1, 0), so +X maps to +Y.
        double ax = Math.toRadians(rx), ay = Math.toRadians(ry), az = Math.toRadians(rz);
        float cx = (float) Math.cos(ax), snx = (float) Math.sin(ax);
        float cy = (float) Math.cos(ay), sny = (float) Math.sin(ay);
        float cz = (float) Math.cos(az), snz = (float) Math.sin(az);
        out[off] = cy * cz * sx;
        out[off + 1] = (snx * sny * cz + cx * snz) * sx;
        out[off + 2] = (-cx * sny * cz + snx * snz) * sx;
        // The bottom row stays 0, 0, 0, 1, so the result is always affine.
        out[off + 3] = 0F;
        out[off + 4] = -cy * snz * sy;
        out[off + 5] = (-snx * sny * snz + cx * cz) * sy;
        out[off + 6] = (cx * sny * snz + snx * cz) * sy;
        out[off + 7] = 0F;
        out[off + 8] = sny * sz;
        out[off + 9] = -snx * cy * sz;
        out[off + 10] = cx * cy * sz;
        out[off + 11] = 0F;
        // The translation goes into 12-14 unchanged because T is the outermost factor, after
        // rotation and scale.
        out[off + 12] = tx;
        out[off + 13] = ty;
        out[off + 14] = tz;
        out[off + 15] = 1F;
    }

    /** out = a * b; out may be the same storage as a or b. */
    public static void multiply(float[] out, int o, float[] a, int ao, float[] b, int bo) {
        // The product is built in a scratch array and copied at the end. Writing straight into out
        // would overwrite entries of a or b that are still needed when out shares their storage.
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                // Entry (row, col) is row `row` of a, read with a stride of 4, dotted with column
                // `col` of b, whose four entries are contiguous.
                r[col * 4 + row] = a[ao + row] * b[bo + col * 4]
                        + a[ao + 4 + row] * b[bo + col * 4 + 1]
                        + a[ao + 8 + row] * b[bo + col * 4 + 2]
                        + a[ao + 12 + row] * b[bo + col * 4 + 3];
            }
        }
        System.arraycopy(r, 0, out, o, 16);
    }

    /** General 4x4 inverse; a singular source gives the identity. */
    public static void invert(float[] out, int o, float[] src, int so) {
        // The source is copied into doubles so the long cofactor products round less before the
        // final cast back to float. The copy also lets out share storage with src.
        double[] m = new double[16];
        for (int i = 0; i < 16; i++) m[i] = src[so + i];
        double[] inv = new double[16];
        // Each inv entry is a cofactor already placed at its transposed position, so inv holds the
        // adjugate in column-major order.
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15]
                + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15]
                - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15]
                + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14]
                - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15]
                - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15]
                + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15]
                - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14]
                + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15]
                + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15]
                - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15]
                + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14]
                - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11]
                - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11]
                + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11]
                - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10]
                + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        // m[0..3] is column 0 and inv[0], inv[4], inv[8], inv[12] are its cofactors, so this is
        // the determinant expanded along the first column.
        double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        // Only an exact zero or a non-finite determinant counts as singular. A nearly singular
        // matrix still inverts and can produce very large entries.
        if (det == 0.0 || !Double.isFinite(det)) {
            // Indices with i % 5 == 0 (0, 5, 10, 15) are the diagonal of a 4x4 matrix, so this
            // writes the identity.
            for (int i = 0; i < 16; i++) out[o + i] = (i % 5 == 0) ? 1F : 0F;
            return;
        }
        double invDet = 1.0 / det;
        for (int i = 0; i < 16; i++) out[o + i] = (float) (inv[i] * invDet);
    }

    /**
     * Writes the inverse-transpose of the upper 3x3 of a 4x4 matrix as a column-major 3x3; a
     * singular block gives the identity.
     */
    public static void normalMatrix(float[] out, int off, float[] src, int so) {
        // Stored column-major, src[so], src[so + 4] and src[so + 8] are row 0. So a, b, c name row
        // 0, d, e, f name row 1 and g, h, k name row 2 of the upper 3x3.
        double a = src[so], b = src[so + 4], c = src[so + 8];
        double d = src[so + 1], e = src[so + 5], f = src[so + 9];
        double g = src[so + 2], h = src[so + 6], k = src[so + 10];
        double c00 = e * k - f * h, c01 = -(d * k - f * g), c02 = d * h - e * g;
        double c10 = -(b * k - c * h), c11 = a * k - c * g, c12 = -(a * h - b * g);
        double c20 = b * f - c * e, c21 = -(a * f - c * d), c22 = a * e - b * d;
        // The determinant is expanded along row 0, using the cofactors just computed.
        double det = a * c00 + b * c01 + c * c02;
        if (det == 0.0 || !Double.isFinite(det)) {
            // Indices 0, 4 and 8 are the diagonal of a column-major 3x3.
            for (int i = 0; i < 9; i++) out[off + i] = (i % 4 == 0) ? 1F : 0F;
            return;
        }
        // The inverse is the transposed cofactor matrix over det, so its transpose is the
        // cofactor matrix itself over det: element (row, col) = cofactor(row, col) / det.
        double inv = 1.0 / det;
        // Offsets 0-2 form output column 0, so they take the column-0 cofactors c00, c10 and c20.
        out[off] = (float) (c00 * inv);
        out[off + 1] = (float) (c10 * inv);
        out[off + 2] = (float) (c20 * inv);
        out[off + 3] = (float) (c01 * inv);
        out[off + 4] = (float) (c11 * inv);
        out[off + 5] = (float) (c21 * inv);
        out[off + 6] = (float) (c02 * inv);
        out[off + 7] = (float) (c12 * inv);
        out[off + 8] = (float) (c22 * inv);
    }
}
