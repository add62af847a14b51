/*
 * Computes a hinge rotation from a start angle toward a target angle under constant angular
 * acceleration, using only doubles and holding no state. duration solves the motion equation for
 * the tick at which the target is reached. angleAt evaluates the same motion at a tick capped to
 * that duration, and progressAt normalizes that angle to 0..1. finalStep takes the difference
 * between the last two ticks as the terminal speed, and retainedImpactSpeed scales it down. Every
 * entry point clamps angles to [0, π] and derives speed and acceleration through the same private
 * helpers, so their results agree.
 */
package com.draritix.objanim.common.tree;

/** Canonical joint-space hinge integrator; it owns duration, progress, and retained angular speed only. */
final class TreeHingeMotion {
    /**
     * nominalTicks scales the base ticks by TIME_SCALE and clamps the result to [MIN_STAGE_TICKS,
     * MAX_STAGE_TICKS]. Speeds are capped at MAX_ANGULAR_SPEED radians per tick.
     */
    static final double TIME_SCALE = 0.8;
    static final double RELEASE_SPEED_FRACTION = 0.18;
    static final double IMPACT_SPEED_RETENTION = 0.72;
    static final double MAX_ANGULAR_SPEED = 0.35;
    static final int MIN_STAGE_TICKS = 2;
    static final int MAX_STAGE_TICKS = 40;
    private static final double MIN_SPAN = 0.08726646259971647;
    private static final double EPSILON = 1.0e-10;

    private TreeHingeMotion() {}

    /**
     * Computes the terminal tick from the same accelerated integrator used by angleAt, seeded with the
     * persisted initial speed.
     */
    static int duration(
            double rawStart,
            double rawTarget,
            double rawGravityTarget,
            int rawBaseTicks,
            double rawInitialSpeed) {
        double start = angle(rawStart);
        // The target is raised to the start, so the motion never runs backward. Zero or tiny
        // distance finishes in 1 tick.
        double target = Math.max(start, angle(rawTarget));
        double distance = target - start;
        if (!(distance > EPSILON)) return 1;
        int nominalTicks = nominalTicks(rawBaseTicks);
        double span = referenceSpan(start, target, rawGravityTarget);
        double releaseSpeed = releaseSpeed(span, nominalTicks);
        double initialSpeed = initialSpeed(rawInitialSpeed, releaseSpeed);
        double acceleration = acceleration(span, nominalTicks, releaseSpeed);
        // Solves distance = v0·t + a·t²/2 for t. For example, v0 = 0.01, a = 0.002 and d = 1 give
        // a discriminant of 0.0041; sqrt ≈ 0.06403, so t = (0.06403 − 0.01) / 0.002 ≈ 27.02, which
        // becomes 28 ticks.
        double discriminant = initialSpeed * initialSpeed + 2.0 * acceleration * distance;
        // With negligible acceleration, the time falls back to constant travel at the release
        // speed.
        double exactTicks = acceleration > EPSILON && Double.isFinite(discriminant)
                ? (Math.sqrt(Math.max(0.0, discriminant)) - initialSpeed) / acceleration
                : distance / Math.max(releaseSpeed, EPSILON);
        // A non-finite or non-positive solution falls back to the nominal tick count.
        if (!Double.isFinite(exactTicks) || exactTicks <= 0.0)
            exactTicks = nominalTicks;
        // Subtracting 1e-9 before ceil keeps a value a hair above an integer, such as
        // 27.0000000005, at 27 instead of 28. The result is clamped to [1, 40].
        return clamp(
                (int)
                        Math
                                .ceil(exactTicks
                                        - 1.0e-9),
                1,
                MAX_STAGE_TICKS);
    }

    static double progressAt(
            double start,
            double target,
            double gravityTarget,
            int baseTicks,
            double initialSpeed,
            double ticks) {
        double safeStart = angle(start);
        double safeTarget = Math.max(safeStart, angle(target));
        double distance = safeTarget - safeStart;
        // A zero-length stage counts as already complete.
        if (!(distance > EPSILON)) return 1.0;
        double angle =
                angleAt(
                        safeStart,
                        safeTarget,
                        gravityTarget,
                        baseTicks,
                        initialSpeed,
                        ticks);
        return clamp((angle - safeStart) / distance, 0.0, 1.0);
    }

    /**
     * Uses the angle gained over the final tick as the speed at arrival. When duration is 1, the
     * previous sample is taken at tick 0.
     */
    static double finalStep(
            double start,
            double target,
            double gravityTarget,
            int baseTicks,
            double initialSpeed) {
        int duration =
                duration(
                        start,
                        target,
                        gravityTarget,
                        baseTicks,
                        initialSpeed);
        double current =
                angleAt(
                        start,
                        target,
                        gravityTarget,
                        baseTicks,
                        initialSpeed,
                        duration);
        double previous =
                angleAt(
                        start,
                        target,
                        gravityTarget,
                        baseTicks,
                        initialSpeed,
                        Math.max(0, duration - 1));
        double step = current - previous;
        return Double.isFinite(step)
                ? clamp(step, 0.0, MAX_ANGULAR_SPEED)
                : 0.0;
    }

    static double retainedImpactSpeed(double finalStep) {
        // Keeps 72% of the final step; for example, 0.2 becomes 0.144. NaN, zero or negative steps
        // give 0.
        return Double.isFinite(finalStep) && !(finalStep <= 0.0)
                ? clamp(finalStep * IMPACT_SPEED_RETENTION, 0.0, MAX_ANGULAR_SPEED)
                : 0.0;
    }

    static double angleAt(
            double rawStart,
            double rawTarget,
            double rawGravityTarget,
            int rawBaseTicks,
            double rawInitialSpeed,
            double rawTick) {
        double start = angle(rawStart);
        double target = Math.max(start, angle(rawTarget));
        double distance = target - start;
        if (!(distance > EPSILON)) return target;
        int duration =
                duration(
                        start,
                        target,
                        rawGravityTarget,
                        rawBaseTicks,
                        rawInitialSpeed);
        // The tick is clamped to [0, duration], so queries past the end hold at the final angle,
        // and a non-finite tick reads as the start.
        double tick = Double.isFinite(rawTick) ? clamp(rawTick, 0.0, duration) : 0.0;
        double span = referenceSpan(start, target, rawGravityTarget);
        int nominalTicks = nominalTicks(rawBaseTicks);
        double releaseSpeed = releaseSpeed(span, nominalTicks);
        double initialSpeed = initialSpeed(rawInitialSpeed, releaseSpeed);
        double acceleration = acceleration(span, nominalTicks, releaseSpeed);
        // Uses the same v0·t + a·t²/2 as duration. The min with target stops any overshoot from
        // the ceil-rounded duration.
        double travelled = initialSpeed * tick + 0.5 * acceleration * tick * tick;
        if (!Double.isFinite(travelled)) return start;
        return Math.min(target, start + Math.max(0.0, travelled));
    }

    /**
     * For example, base 20 gives ceil(16) = 16, base 60 gives 48, clamped to 40, and base 1 gives
     * ceil(0.8) = 1, raised to 2.
     */
    private static int nominalTicks(int rawBaseTicks) {
        int baseTicks = clamp(rawBaseTicks, 1, Integer.MAX_VALUE);
        long scaled = (long) Math.ceil(baseTicks * TIME_SCALE);
        return clamp((int) Math.min(Integer.MAX_VALUE, scaled), MIN_STAGE_TICKS, MAX_STAGE_TICKS);
    }

    /**
     * Uses the larger of target and gravity target as the span, floored at MIN_SPAN and capped at
     * π. A short stage toward a distant gravity target therefore moves at the pace of the larger
     * fall.
     */
    private static double referenceSpan(
            double start,
            double target,
            double rawGravityTarget) {
        double gravityTarget = angle(rawGravityTarget);
        double absoluteSpan = Math.max(target, gravityTarget);
        return clamp(Math.max(MIN_SPAN, absoluteSpan), MIN_SPAN, Math.PI);
    }

    /**
     * For example, a span of π/2 ≈ 1.5708 over 16 ticks gives 1.5708 / 16 · 0.18 ≈ 0.0177 rad per
     * tick.
     */
    private static double releaseSpeed(double span, int nominalTicks) {
        return clamp(
                span / Math.max(1, nominalTicks) * RELEASE_SPEED_FRACTION,
                EPSILON,
                MAX_ANGULAR_SPEED);
    }

    /**
     * A persisted speed can only raise the start speed above the release speed, never lower it,
     * and the result is capped at MAX_ANGULAR_SPEED.
     */
    private static double initialSpeed(double rawInitialSpeed, double releaseSpeed) {
        double persisted =
                Double.isFinite(rawInitialSpeed)
                        ? Math.max(0.0, rawInitialSpeed)
                        : 0.0;
        return clamp(Math.max(releaseSpeed, persisted), 0.0, MAX_ANGULAR_SPEED);
    }

    /**
     * Constant acceleration that covers the reference span in the nominal tick count when starting at the
     * release speed; at least a quarter of the span is always left to acceleration.
     */
    private static double acceleration(double span, int nominalTicks, double releaseSpeed) {
        double ticks = Math.max(1, nominalTicks);
        // Continuing the example: release · ticks ≈ 0.283, so remaining = max(0.393, 1.288) =
        // 1.288 and a = 2 · 1.288 / 256 ≈ 0.0101.
        double remaining = Math.max(span * 0.25, span - releaseSpeed * ticks);
        return Math.max(EPSILON, 2.0 * remaining / (ticks * ticks));
    }

    /**
     * Non-finite angles become 0, and others are clamped to [0, π].
     */
    private static double angle(double value) {
        return Double.isFinite(value) ? clamp(value, 0.0, Math.PI) : 0.0;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
