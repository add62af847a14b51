package com.draritix.objanim.common.combat;

/**
 * The spear's identity, as data: hold to charge, and the curve decides what
 * the thrust is worth.
 *
 * <p>The curve rises to its peak and, past it, <em>decays toward a
 * floor</em>. Letting the charge run longer does not cancel the
 * swing — it leaves the strike weaker. That floor is what makes the
 * hold a decision rather than a ratchet.
 */
public final class SpearRules {
    /** Hold length, in ticks, for the strongest thrust (~0.8s). */
    public static final int PEAK_TICKS = 16;
    /** Hold length past which the thrust has decayed all the way to the floor. */
    public static final int DECAY_END_TICKS = 34;
    /** Minimum hold for any thrust at all; a tap produces no strike. */
    public static final int MIN_TICKS = 4;

    /** Peak thrust, as a multiplier on the spear's base damage. */
    public static final double PEAK_MULTIPLIER = 2.3;
    /** What a charge settles to past the peak — still a strike, but a weak one. */
    public static final double FLOOR_MULTIPLIER = 0.75;

    /** Base thrust reach in blocks. */
    public static final double BASE_REACH = 4.2;
    /** Extra reach unlocked by a full charge. */
    public static final double CHARGE_REACH_BONUS = 0.8;

    /** Fatigue paid per completed thrust. */
    public static final float THRUST_STAMINA_COST = 12.0F;

    private SpearRules() {
    }

    /**
     * Thrust multiplier for a hold of {@code heldTicks}. Ramps to the peak,
     * then decays to the floor by {@link #DECAY_END_TICKS}, then clamps: a
     * spear held as long as you like never recovers above the floor.
     */
    public static double thrustMultiplier(int heldTicks) {
        // Below MIN_TICKS the result is exactly 0.0, not the floor. The self-test treats 0.0 as
        // "no strike at all".
        if (heldTicks < MIN_TICKS) {
            return 0.0;
        }
        if (heldTicks <= PEAK_TICKS) {
            // The rising half maps MIN_TICKS..PEAK_TICKS onto 0..1, so a hold of exactly MIN_TICKS
            // already strikes, at the floor value. Tick 10 gives t = 0.5, and 0.75 + 0.5 × 1.55 =
            // 1.525.
            double t = (heldTicks - MIN_TICKS) / (double) (PEAK_TICKS - MIN_TICKS);
            return FLOOR_MULTIPLIER + t * (PEAK_MULTIPLIER - FLOOR_MULTIPLIER);
        }
        if (heldTicks >= DECAY_END_TICKS) {
            return FLOOR_MULTIPLIER;
        }
        // The falling half spans the 18 ticks from 16 to 34. Tick 25 gives t = 0.5, and 2.3 − 0.5
        // × 1.55 = 1.525, the same as tick 10.
        double t = (heldTicks - PEAK_TICKS) / (double) (DECAY_END_TICKS - PEAK_TICKS);
        return PEAK_MULTIPLIER - t * (PEAK_MULTIPLIER - FLOOR_MULTIPLIER);
    }

    /** How charged the thrust is, 0 at or below the floor through 1 at the peak. */
    public static double chargeQuality(int heldTicks) {
        // Quality comes from the multiplier, so three cases all score 0: a tap, the minimum hold,
        // and any hold at or past DECAY_END_TICKS.
        double m = thrustMultiplier(heldTicks);
        if (m <= FLOOR_MULTIPLIER) {
            return 0.0;
        }
        return (m - FLOOR_MULTIPLIER) / (PEAK_MULTIPLIER - FLOOR_MULTIPLIER);
    }

    /**
     * Reach in blocks for a thrust released at {@code heldTicks}. Links the
     * hit test to the charge, so a full charge reaches further than a quick
     * poke.
     */
    public static double thrustReach(int heldTicks) {
        // Reach runs from 4.2 blocks at quality 0 to 5.0 blocks at the peak.
        return BASE_REACH + CHARGE_REACH_BONUS * chargeQuality(heldTicks);
    }

    /**
     * Height advantage over a target scales a thrust's power: striking from
     * above bites deeper. No advantage (or a disadvantage) gives 1.0.
     */
    public static double downhillBonus(CombatContext context) {
        if (context == null || context.isNeutral()) {
            return 1.0;
        }
        double advantage = FootingRules.heightTerm(context.heightAdvantage());
        if (advantage <= 0.0) {
            return 1.0;
        }
        // A height term of 1.0 gives 1.12. Only a positive term ever raises the bonus above 1.0.
        return 1.0 + advantage * 0.12;
    }
}
