/*
 * Interpolates an angle in radians along the shortest arc within a single update tick.
 */
package com.draritix.objanim.common.sculpt;

final class SculptDebrisAngleInterpolation {
    private SculptDebrisAngleInterpolation() {}

    static float sample(float previous, float current, float partialTick,
                        int updateTick, int currentTick, boolean primed) {
        if (!primed || currentTick != updateTick) return current;
        double alpha = Math.max(0.0, Math.min(1.0, partialTick));
        // Wraps the difference into [-π, π]: previous 3.0 and current -3.0 give about 0.283, not
        // -6.0.
        double delta = Math.atan2(
                Math.sin(current - previous),
                Math.cos(current - previous));
        return (float) (previous + delta * alpha);
    }
}
