package com.draritix.objanim.common.combat;

/**
 * Pure tuning and eligibility for the combat dodge roll.
 *
 * <p>Kept free of Minecraft types so the cooldown and stamina gate can be verified on their
 * own. The dodge spends the same stamina the objanim skills spend.</p>
 */
public final class DodgeRules {

    /** Ticks of invulnerability granted at the moment of commitment. */
    public static final int INVULNERABLE_TICKS = 8;

    /** Ticks before the roll may fire again. Three seconds. */
    public static final int COOLDOWN_TICKS = 60;

    /** Stamina charged up front. */
    public static final float STAMINA_COST = 25.0F;

    /** Horizontal impulse in blocks/tick before terrain scaling. */
    public static final double BASE_IMPULSE = 0.62;

    /** Small upward push applied with the roll. */
    public static final double LIFT = 0.13;

    /** Most extra travel the downhill leg can buy you. */
    private static final double MAX_DOWNHILL_GAIN = 0.45;

    /** Most of the impulse an uphill roll loses. */
    private static final double MAX_UPHILL_LOSS = 0.35;

    private DodgeRules() {
    }

    /**
     * True when a grounded entity has enough stamina and the cooldown since the last roll
     * has passed.
     */
    public static boolean canRoll(long now, long lastRollTick, float stamina, boolean grounded) {
        // Every gate must pass, so their order changes only which one denies first.
        if (!grounded) {
            return false;
        }
        if (stamina < STAMINA_COST) {
            return false;
        }
        // A negative lastRollTick means never rolled, so no cooldown applies.
        if (lastRollTick < 0L) {
            return true;
        }
        // Example: rolled at 100, the roll is allowed again from 160; at 159 the gap is only 59.
        return now - lastRollTick >= COOLDOWN_TICKS;
    }

    /**
     * Above this incline the ground starts deciding where the roll goes.
     * Gentler than {@link CombatFooting#MAX_FOOTING_SLOPE}, which is where traction hits zero.
     */
    public static final double SLIDE_SLOPE = Math.toRadians(45.0);

    /**
     * Multiplier applied to the dodge's horizontal impulse by the footing at the moment of the
     * roll.
     *
     * <p>{@code alignment} is how far the roll points downhill, {@code -1..1}. Rolling downhill
     * gains speed, rolling uphill loses it, both scaled by how steep the ground is.</p>
     */
    public static double impulseScale(CombatFooting footing, double alignment) {
        if (footing == null || !footing.measured()) {
            return 1.0;
        }
        // Steepness is the slope as a fraction of 60 degrees, capped at 1. Example: on 30 degrees,
        // straight downhill gives 1 + 0.5 * 0.45 = 1.225 and straight uphill gives 1 - 0.5 * 0.35
        // = 0.825. At full steepness the range is 0.65 to 1.45.
        double steepness = Math.min(1.0, footing.slope() / CombatFooting.MAX_FOOTING_SLOPE);
        double clamped = Math.max(-1.0, Math.min(1.0, alignment));
        if (clamped >= 0.0) {
            return 1.0 + clamped * steepness * MAX_DOWNHILL_GAIN;
        }
        return 1.0 + clamped * steepness * MAX_UPHILL_LOSS;
    }

    /** True when the roll should be treated as a slide down the fall-line. */
    public static boolean isSlide(CombatFooting footing) {
        // Unmeasured or null footing never slides.
        return footing != null && footing.measured() && footing.slope() >= SLIDE_SLOPE;
    }

    /**
     * How hard the roll is pulled toward the downhill direction, {@code 0..0.75}. Zero below
     * {@link #SLIDE_SLOPE}; past it the pull grows with the steepness and reaches its maximum
     * at {@link CombatFooting#MAX_FOOTING_SLOPE}.
     */
    public static double slideBias(CombatFooting footing) {
        if (!isSlide(footing)) {
            return 0.0;
        }
        double over = footing.slope() - SLIDE_SLOPE;
        // The range is 15 degrees. Example: 52.5 degrees gives 7.5 / 15 = 0.5, so the bias is
        // 0.375. Slopes past 60 degrees stay capped at 0.75.
        double range = Math.max(1.0e-6, CombatFooting.MAX_FOOTING_SLOPE - SLIDE_SLOPE);
        return Math.min(1.0, over / range) * 0.75;
    }
}
