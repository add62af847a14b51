/*
 * Pure integer-resolved rules that decide which block and height column a collision support may
 * thin. A block is thinnable only when it lies wholly below the floored support height.
 * `supportStep` turns the support height into a count of height cells within the block, and
 * `thinColumn` compares a column's step against it. `sameHorizontalRequest` treats two requests as
 * equal when both coordinates are finite and agree within the shared epsilon.
 */
package com.draritix.objanim.common.sculpt;

/// Pure, integer-resolved ownership rule for collision thinning.
public final class SurfaceNetCollisionMath {
    /**
     * This same tolerance also serves as the horizontal match tolerance in
     * `sameHorizontalRequest`.
     */
    private static final double SUPPORT_OWNER_EPSILON = 0.00001;

    private SurfaceNetCollisionMath() {}

    public static boolean mayThinBlock(double validatedSupportY, int blockY) {
        if (!Double.isFinite(validatedSupportY)) return false;
        // Subtract an epsilon before flooring, so a support lying exactly on an integral plane
        // does not thin the block that starts at that plane.
        return blockY <= (int) Math.floor(validatedSupportY - SUPPORT_OWNER_EPSILON);
    }

    public static int supportStep(
            double validatedSupportY, int blockY, double heightStep, int heightCells, double contactEpsilon) {
        // Any non-finite or non-positive input yields step 0, which `thinColumn` never thins.
        if (!Double.isFinite(validatedSupportY)
                || !Double.isFinite(heightStep)
                || heightStep <= 0.0
                || heightCells <= 0
                || !Double.isFinite(contactEpsilon)
                || contactEpsilon < 0.0) {
            return 0;
        }
        // Support height relative to the block, raised by one step and the contact epsilon;
        // support 64.5, block 64, step 0.125, epsilon 0.01 gives 0.635.
        double localCeiling = validatedSupportY - blockY + heightStep + contactEpsilon;
        // 0.635 / 0.125 = 5.08 floors to 5. The tiny bias keeps a quotient that should be an exact
        // integer but lands just under it from flooring one step too low.
        int step = (int) Math.floor(localCeiling / heightStep + 0.0000001);
        // Clamped to [0, heightCells], so a support far above the block returns `heightCells`.
        return Math.max(0, Math.min(heightCells, step));
    }

    public static boolean thinColumn(int columnStep, int supportStep) {
        // Column step 0 never thins, and otherwise a column thins when its step is at or under the
        // support step.
        return columnStep > 0 && columnStep <= supportStep;
    }

    public static boolean sameHorizontalRequest(double firstX, double firstZ, double secondX, double secondZ) {
        return Double.isFinite(firstX)
                && Double.isFinite(firstZ)
                && Double.isFinite(secondX)
                && Double.isFinite(secondZ)
                && Math.abs(firstX - secondX) < SUPPORT_OWNER_EPSILON
                && Math.abs(firstZ - secondZ) < SUPPORT_OWNER_EPSILON;
    }
}
