package com.draritix.objanim.common.sculpt;

/** Single-step neighbour relaxation for SurfaceNet sculpt grid points. */
public final class SurfaceNetSculptGridStabilizer {
    /** Number of relaxation passes. */
    public static final int STABILIZATION_PASSES = 1;
    /**
     * This is the fraction of the gap to the weighted average that one step applies.
     */
    private static final float BLEND = 0.18f;
    /**
     * Hard cap on the length of a single move, in the points' own units.
     */
    private static final float MAX_MOVE = 0.12f;
    /**
     * Moves this short are dropped, so a settled point stays bit-for-bit unchanged instead of
     * drifting on rounding residue.
     */
    private static final float MIN_MOVE = 0.000001f;

    private SurfaceNetSculptGridStabilizer() {}

    /**
     * Computes one guarded relaxation step from the left/right/down/up neighbours.
     * All sources are read before writing, so callers may pass the same buffer
     * for centre and target.
     */
    public static void stabilizePoint(float[] center, int centerOffset, float[] left, int leftOffset,
            float[] right, int rightOffset, float[] down, int downOffset, float[] up,
            int upOffset, float[] target, int targetOffset) {
        float cx = center[centerOffset];
        float cy = center[centerOffset + 1];
        float cz = center[centerOffset + 2];
        // The centre has weight 4 and each neighbour weight 1, divided by 8. For centre 1 and all
        // neighbours 1.1: (4 + 4.4) / 8 = 1.05, so the move is 0.05 x 0.18 = 0.009.
        float ax = ((cx * 4f) + left[leftOffset] + right[rightOffset]
                + down[downOffset] + up[upOffset]) * 0.125f;
        float ay = ((cy * 4f) + left[leftOffset + 1] + right[rightOffset + 1]
                + down[downOffset + 1] + up[upOffset + 1]) * 0.125f;
        float az = ((cz * 4f) + left[leftOffset + 2] + right[rightOffset + 2]
                + down[downOffset + 2] + up[upOffset + 2]) * 0.125f;
        float dx = (ax - cx) * BLEND;
        float dy = (ay - cy) * BLEND;
        float dz = (az - cz) * BLEND;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length <= MIN_MOVE) {
            dx = 0f;
            dy = 0f;
            dz = 0f;
        } else if (length > MAX_MOVE) {
            float scale = MAX_MOVE / length;
            dx *= scale;
            dy *= scale;
            dz *= scale;
        }
        target[targetOffset] = cx + dx;
        target[targetOffset + 1] = cy + dy;
        target[targetOffset + 2] = cz + dz;
    }
}
