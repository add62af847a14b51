package com.draritix.objanim.common.combat;

import net.minecraft.world.phys.Vec3;

/**
 * The pure rules that turn a pair of footings into combat outcomes.
 *
 * <p>Every method here is pure arithmetic over {@link CombatContext}. It reads no
 * world, no config and no clock, which is what lets the self-test pin the rules down
 * without a running game.
 *
 * <p><b>Two properties are load-bearing:</b>
 * <ul>
 *   <li>Flat ground, or no measurement at all, reproduces vanilla <em>exactly</em>:
 *       the damage multiplier is {@code 1.0}, the reach bonus is {@code 0.0} and the
 *       knockback multiplier is {@code 1.0}.</li>
 *   <li>High ground helps only moderately. The advantage is bounded by
 *       {@link #MAX_DAMAGE_SWING} and {@link #MAX_REACH_BONUS}.</li>
 * </ul>
 */
public final class FootingRules {

    /** The largest swing height may put on damage, in either direction. */
    public static final double MAX_DAMAGE_SWING = 0.20;

    /** Height advantage, in blocks, at which the height term saturates. */
    private static final double HEIGHT_SATURATION = 3.0;

    /** Fraction of damage gained or lost at full height saturation. */
    private static final double HEIGHT_WEIGHT = 0.08;

    /** Damage lost at full instability: fighting on a scree slope costs the attacker. */
    private static final double ATTACKER_SLOPE_WEIGHT = 0.12;

    /** Damage gained when the charge runs downhill. */
    private static final double DOWNHILL_CHARGE_WEIGHT = 0.06;

    /** Reach gained over a full 3-block drop; scaled down for lesser drops. */
    private static final double MAX_REACH_BONUS = 0.35;

    /** Knockback gained over a full 3-block drop. */
    private static final double MAX_KNOCKBACK_BONUS = 0.35;

    private FootingRules() {
    }

    /**
     * @param context   the footings of both fighters
     * @param sprinting whether the attacker is sprinting (downhill charges only count
     *                  for a sprint)
     * @param strength  the blend weight; {@code 0} returns exactly vanilla
     * @return the factor to multiply the incoming damage amount by; {@code 1.0} means
     *         "leave vanilla alone"
     */
    public static double damageMultiplier(CombatContext context, boolean sprinting, double strength) {
        // A null context counts as unmeasured. Returning the literal 1.0 here keeps neutral
        // footing and zero strength free of any floating point drift.
        if (context == null || context.isNeutral() || strength <= 0.0) {
            return 1.0;
        }

        double delta = 0.0;
        delta += heightTerm(context.heightAdvantage()) * HEIGHT_WEIGHT;
        // Only the attacker's stability reaches damage; the target's footing affects knockback
        // alone. Stability 1 costs nothing, and stability 0 costs the full 0.12.
        delta -= (1.0 - context.attacker().stability()) * ATTACKER_SLOPE_WEIGHT;

        if (sprinting) {
            delta += downhillAlignment(context) * DOWNHILL_CHARGE_WEIGHT;
        }

        // Strength is applied before the clamp, so a strength above 1 still cannot push past
        // ±0.20. At strength 1 the raw range is -0.08-0.12 = -0.20 to 0.08+0.06 = +0.14. A 3-block
        // advantage on level footing without a sprint gives 1.08.
        delta *= strength;
        delta = clamp(delta, -MAX_DAMAGE_SWING, MAX_DAMAGE_SWING);
        return 1.0 + delta;
    }

    /**
     * @return extra attack reach in blocks for an attacker above their target;
     *         {@code 0.0} on level ground or when below
     */
    public static double reachBonus(CombatContext context, double strength) {
        if (context == null || context.isNeutral() || strength <= 0.0) {
            return 0.0;
        }

        // Being below the target is floored at 0, so it never shortens reach. At 1.5 blocks above
        // with strength 1 this gives 0.5 * 0.35 = 0.175 extra blocks.
        double height = Math.max(0.0, heightTerm(context.heightAdvantage()));
        return height * MAX_REACH_BONUS * strength;
    }

    /**
     * @return the factor to multiply knockback strength by
     */
    public static double knockbackMultiplier(CombatContext context, double strength) {
        if (context == null || context.isNeutral() || strength <= 0.0) {
            return 1.0;
        }

        double instability = (1.0 - context.target().stability());
        double downhillPush = Math.max(0.0, heightTerm(context.heightAdvantage()));
        // Target instability weighs three times as much as height. A target at stability 0.5 hit
        // from 3 blocks above gives (0.375 + 0.25) * 0.35 = 0.21875, so the multiplier is about
        // 1.219.
        double bonus = (instability * 0.75 + downhillPush * 0.25) * MAX_KNOCKBACK_BONUS;

        // The lower bound 0 keeps knockback at or above vanilla. The upper bound holds it at 1.35
        // however large the strength.
        return 1.0 + clamp(bonus * strength, 0.0, MAX_KNOCKBACK_BONUS);
    }

    /**
     * Maps the height advantage to a signed, dimensionless quantity that saturates at
     * {@link #HEIGHT_SATURATION}. Symmetric in sign so that swapping attacker and
     * target simply negates the result.
     */
    static double heightTerm(double heightAdvantage) {
        // A 1.5-block advantage gives 0.5; anything beyond ±3 blocks saturates at ±1.
        double t = heightAdvantage / HEIGHT_SATURATION;
        return clamp(t, -1.0, 1.0);
    }

    /**
     * How well the attacker's charge runs down the slope, in {@code 0..1}. A level
     * approach, or footing with no downhill direction, is {@code 0}.
     */
    static double downhillAlignment(CombatContext context) {
        Vec3 downhill = context.attacker().downhill();
        // A squared length under 1e-8 means a downhill vector shorter than 1e-4. That is treated
        // as level footing with no direction to charge along.
        if (downhill.lengthSqr() < 1.0e-8) {
            return 0.0;
        }

        // Only a positive height advantage counts as charging downhill.
        double towardsLower = clamp(context.heightAdvantage() / HEIGHT_SATURATION, 0.0, 1.0);
        // Steeper attacker footing weakens the charge.
        return towardsLower * (1.0 - context.attacker().slope() / Math.PI);
    }

    private static double clamp(double value, double min, double max) {
        // A NaN input comes back as NaN, since both comparisons fail on it.
        return value < min ? min : Math.min(value, max);
    }
}
