/*
 * Turns four skill ratios into traversal limits with plain arithmetic and no game types, and
 * answers whether a rise can be followed. fromRatios clamps each ratio to [0, 1], mixes them with
 * fixed weights into blend factors or offsets, and maps those between the base and maximum
 * constants. allowedRise and canFollowRise apply the resulting step and rise limits to a measured
 * rise.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Minecraft-free climbing-skill response.
 */
public final class SurfaceNetMovementMath {
    /**
     * Each limit pairs a base value at zero skill with a maximum; the blend weights in fromRatios
     * are chosen so full skill in every ratio lands exactly on the maximum.
     */
    public static final double BASE_DISCRETE_STEP = 1.15;
    public static final double MAX_DISCRETE_STEP = 1.45;
    public static final double BASE_SURFACE_RISE = 1.62;
    public static final double MAX_SURFACE_RISE = 2.80;
    public static final double BASE_SURFACE_DROP = 1.45;
    public static final double MAX_SURFACE_DROP = 2.20;
    public static final double BASE_GRIP_DEGREES = 82.0;
    public static final double MAX_GRIP_DEGREES = 89.0;
    public static final double BASE_GRIP_UP_SPEED = 0.064;
    public static final double MAX_GRIP_UP_SPEED = 0.24;

    private SurfaceNetMovementMath() {}

    public record Values(double maxDiscreteStep, double maxSurfaceRise, double maxSurfaceDrop,
                         double runnableGrade, double gripGrade, double gripUpSpeed) {}

    /**
     * With every ratio 1: discrete 0.72+0.28 = 1 gives 1.45, rise 1.62+0.92+0.26 = 2.80, drop
     * 1.45+0.48+0.17+0.10 = 2.20, grip 89° gives tan ≈ 57.29, and speed gives 0.24.
     */
    public static Values fromRatios(double climbing, double balance, double downhill,
                                    double endurance) {
        // NaN or infinite ratios count as zero skill, and values outside [0, 1] are pinned to the
        // nearest end.
        double c = clamp01(climbing);
        double b = clamp01(balance);
        double d = clamp01(downhill);
        double e = clamp01(endurance);
        // Climbing 0.5 alone gives 0.36, so the discrete step is 1.15 + 0.30 × 0.36 = 1.258.
        double discrete = clamp01(c * 0.72 + b * 0.28);
        // Unlike the blended factors, rise and drop are offsets added to the base and clamped
        // later, so the weights act directly in blocks.
        double rise = BASE_SURFACE_RISE
                + c * 0.92 + b * 0.26;
        double drop = BASE_SURFACE_DROP
                + d * 0.48 + b * 0.17 + e * 0.10;
        // The runnable grade is taken from SurfaceNetSlopePolicy using only climbing and balance.
        double runnable = SurfaceNetSlopePolicy.runnableGrade(c, b);
        double grip = clamp01(c * 0.72 + b * 0.18 + e * 0.10);
        // The grip limit is an angle; its tangent below turns it into a rise-over-run grade
        // comparable with the runnable grade.
        double gripDegrees = lerp(BASE_GRIP_DEGREES, MAX_GRIP_DEGREES, grip);
        double speed = clamp01(c * 0.65 + e * 0.25 + b * 0.10);
        // The same clamp as the capabilities constructor applies again when these values build a
        // SurfaceNetMovementCapabilities.
        return new Values(
                lerp(BASE_DISCRETE_STEP, MAX_DISCRETE_STEP, discrete),
                clamp(rise, BASE_SURFACE_RISE, MAX_SURFACE_RISE),
                clamp(drop, BASE_SURFACE_DROP, MAX_SURFACE_DROP),
                runnable,
                Math.tan(Math.toRadians(gripDegrees)),
                lerp(BASE_GRIP_UP_SPEED, MAX_GRIP_UP_SPEED, speed));
    }

    /**
     * Discrete steps are capped by the discrete step limit; a continuous
     * surface may be followed up to the larger surface rise limit.
     */
    public static double allowedRise(boolean continuousSurface, double maxDiscreteStep,
                                     double maxSurfaceRise) {
        // A continuous surface never allows less than a discrete step: with step 1.15 and rise
        // 1.62 the result is 1.62 on a continuous surface and 1.15 otherwise.
        double discrete = finiteNonNegative(maxDiscreteStep);
        double surface = Math.max(discrete, finiteNonNegative(maxSurfaceRise));
        return continuousSurface ? surface : discrete;
    }

    public static boolean canFollowRise(double rise, boolean continuousSurface,
                                        double maxDiscreteStep, double maxSurfaceRise) {
        // NaN or infinite rises are refused; a negative rise (a drop) is treated as 0 and always
        // passes.
        if (!Double.isFinite(rise)) return false;
        return Math.max(0.0, rise) <= allowedRise(continuousSurface, maxDiscreteStep, maxSurfaceRise) + 1.0e-9;
    }

    /**
     * Non-finite limits become 0.0 here, so a NaN limit allows no rise above zero.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp01(double value) {
        return Double.isFinite(value) ? clamp(value, 0.0, 1.0) : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
