/*
 * Checks SurfaceNetSculptGridStabilizer.stabilizePoint against hand-derived results: a flat point
 * that stays unchanged, the 0.18 blend toward the weighted average, the 0.12 cap on move length,
 * and identical output whether points come from separate arrays or from one strided buffer. Each
 * case throws AssertionError on a mismatch, so the final message prints only when all four pass.
 */
package com.draritix.objanim.common.sculpt;

public final class SurfaceNetSculptGridStabilizerSelfTest {
    private SurfaceNetSculptGridStabilizerSelfTest() {}

    public static void main(String[] args) {
        flatPointStaysExact();
        appliesCanonicalBlend();
        capsLargeMoves();
        packedAndSplitRepresentationsMatchBitwise();
        System.out.println("SurfaceNetSculptGridStabilizerSelfTest: OK");
    }

    /**
     * With all five points equal, the average (4c + 4c) * 0.125 equals c and the move length is 0,
     * at or below MIN_MOVE, so the target must be bit-identical to the input.
     */
    private static void flatPointStaysExact() {
        float[] point = {1.25f, -2.5f, 7.0f};
        float[] target = new float[3];
        SurfaceNetSculptGridStabilizer.stabilizePoint(point, 0, point, 0, point, 0,
                point, 0, point, 0, target, 0);
        requireBits(target[0], point[0], "flat x moved");
        requireBits(target[1], point[1], "flat y moved");
        requireBits(target[2], point[2], "flat z moved");
    }

    /**
     * The per-axis average is (4*1 + 4*1.1) * 0.125 = 1.05, giving a move of 0.05 * 0.18 = 0.009;
     * its length of about 0.0156 lies between MIN_MOVE and MAX_MOVE, so x becomes 1.009, and y and
     * z shift likewise.
     */
    private static void appliesCanonicalBlend() {
        float[] center = {1f, 2f, 3f};
        float[] neighbor = {1.1f, 2.1f, 3.1f};
        float[] target = new float[3];
        SurfaceNetSculptGridStabilizer.stabilizePoint(center, 0, neighbor, 0, neighbor,
                0, neighbor, 0, neighbor, 0, target, 0);
        requireClose(target[0], 1.009f, 1.0e-6f, "canonical x blend drifted");
        requireClose(target[1], 2.009f, 1.0e-6f, "canonical y blend drifted");
        requireClose(target[2], 3.009f, 1.0e-6f, "canonical z blend drifted");
    }

    /**
     * The per-axis average is 400 * 0.125 = 50, so the raw move is 9 per axis with a length of
     * about 15.6; it is scaled down to MAX_MOVE, and with the centre at the origin the target's
     * distance from it must be 0.12.
     */
    private static void capsLargeMoves() {
        float[] center = {0f, 0f, 0f};
        float[] neighbor = {100f, 100f, 100f};
        float[] target = new float[3];
        SurfaceNetSculptGridStabilizer.stabilizePoint(center, 0, neighbor, 0, neighbor,
                0, neighbor, 0, neighbor, 0, target, 0);
        float length = (float) Math.sqrt(target[0] * target[0] + target[1] * target[1]
                + target[2] * target[2]);
        requireClose(length, 0.12f, 1.0e-6f, "maximum stabilization move drifted");
    }

    private static void packedAndSplitRepresentationsMatchBitwise() {
        float[][] split = {
            {0.75f, 1.25f, -0.5f}, {0.3f, 1.6f, -0.4f}, {1.1f, 1.0f, -0.8f},
            {0.9f, 1.4f, -0.2f}, {0.6f, 1.1f, -0.7f}
        };
        float[] splitTarget = new float[3];
        SurfaceNetSculptGridStabilizer.stabilizePoint(split[0], 0, split[1], 0, split[2], 0,
                split[3], 0, split[4], 0, splitTarget, 0);

        // Each point is copied into a 6-float stride with three unused floats, and the result goes
        // to offset 3 of a 9-float target, so only the offsets tell the method where the data
        // lives.
        float[] packed = new float[5 * 6];
        for (int i = 0; i < split.length; i++) {
            System.arraycopy(split[i], 0, packed, i * 6, 3);
        }
        float[] packedTarget = new float[9];
        SurfaceNetSculptGridStabilizer.stabilizePoint(packed, 0, packed, 6, packed, 12,
                packed, 18, packed, 24, packedTarget, 3);
        // Raw bit equality proves the offsets change nothing in the arithmetic.
        for (int axis = 0; axis < 3; axis++) {
            requireBits(packedTarget[3 + axis], splitTarget[axis],
                    "packed/split result differs on axis " + axis);
        }
    }

    /**
     * Compares raw IEEE bits, so 0.0 and -0.0 count as different, which is stricter than ==.
     */
    private static void requireBits(float actual, float expected, String message) {
        if (Float.floatToRawIntBits(actual) != Float.floatToRawIntBits(expected)) {
            throw new AssertionError(message + ": expected=" + expected
                    + " actual=" + actual);
        }
    }

    /**
     * Uses an absolute tolerance, for expected values that are rounded decimals float arithmetic
     * cannot hit exactly.
     */
    private static void requireClose(float actual, float expected, float epsilon,
            String message) {
        if (Math.abs(actual - expected) > epsilon) {
            throw new AssertionError(message + ": expected=" + expected
                    + " actual=" + actual);
        }
    }
}
