/*
 * Holds one player's movement limits, built from four skill level ratios through
 * SurfaceNetMovementMath and then clamped again in the canonical constructor. forPlayer reads the
 * climbing, balance, downhill and endurance ratios, fromRatios turns them into limits, and canRun
 * and canGrip compare a grade against the stored runnable and grip grades.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.entity.player.Player;

/**
 * Immutable per-player traversal authority.
 */
public record SurfaceNetMovementCapabilities(double maxDiscreteStep, double maxSurfaceRise,
                                             double maxSurfaceDrop, double runnableGrade,
                                             double gripGrade, double gripUpSpeed) {
    /**
     * Every component is clamped, and a non-finite value falls to its minimum, so the stored
     * limits always lie in the ranges below whichever factory built the record.
     */
    public SurfaceNetMovementCapabilities {
        maxDiscreteStep = finiteClamp(maxDiscreteStep, 0.6, 1.45);
        maxSurfaceRise = finiteClamp(maxSurfaceRise, 1.62, 2.8);
        maxSurfaceDrop = finiteClamp(maxSurfaceDrop, 1.45, 2.2);
        runnableGrade = finiteClamp(runnableGrade, 0.0, 100.0);
        // The grip grade's lower bound is the already clamped runnable grade, so any grade that
        // can be run can also be gripped.
        gripGrade = finiteClamp(gripGrade, runnableGrade, 100.0);
        gripUpSpeed = finiteClamp(gripUpSpeed, 0.064, 0.24);
    }

    /**
     * Zero ratios give the base limits: a 1.15 discrete step, 1.62 rise, 1.45 drop and a grip
     * grade of tan(82°), about 7.12.
     */
    public static SurfaceNetMovementCapabilities baseline() {
        return fromRatios(0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Null yields the baseline capabilities.
     */
    public static SurfaceNetMovementCapabilities forPlayer(Player player) {
        if (player == null) return baseline();
        return fromRatios(
                SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.CLIMBING),
                SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.BALANCE),
                SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.DOWNHILL),
                SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.ENDURANCE));
    }

    /**
     * Package-private so tests can build capabilities from raw ratios without a Player.
     */
    static SurfaceNetMovementCapabilities fromRatios(double climbing, double balance,
                                                     double downhill, double endurance) {
        SurfaceNetMovementMath.Values values =
                SurfaceNetMovementMath.fromRatios(climbing, balance, downhill, endurance);
        return new SurfaceNetMovementCapabilities(values.maxDiscreteStep(), values.maxSurfaceRise(),
                values.maxSurfaceDrop(), values.runnableGrade(), values.gripGrade(), values.gripUpSpeed());
    }

    /**
     * The 1.0e-9 slack accepts a grade equal to the limit despite rounding; NaN or infinite grades
     * become +Infinity and are refused.
     */
    public boolean canRun(double grade) {
        return finiteNonNegative(grade) <= runnableGrade + 1.0e-9;
    }

    public boolean canGrip(double grade) {
        return finiteNonNegative(grade) <= gripGrade + 1.0e-9;
    }

    /**
     * A negative grade counts as flat (0.0), which is always allowed because both grades are
     * clamped to at least zero.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : Double.POSITIVE_INFINITY;
    }

    /**
     * Clamps into [min, max]; NaN and infinities return min rather than either bound.
     */
    private static double finiteClamp(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
