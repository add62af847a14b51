/*
 * Runs a set of property checks over the footing rules from a plain main method, with no game
 * running. Each check builds CombatContext values through the context and footing helpers, feeds
 * them to FootingRules or CombatFooting.stabilityForSlope, and hands the result to require. The
 * first broken property throws an AssertionError, so the later checks never run and the OK line is
 * printed only when every check passes.
 */
package com.draritix.objanim.common.combat;

import net.minecraft.world.phys.Vec3;

/**
 * Proves the footing rules are vanilla-preserving, bounded and antisymmetric.
 *
 * <p>The load-bearing guarantees checked here:
 * <ul>
 *   <li><b>Neutral is exact.</b> Flat ground at equal height returns {@code 1.0}
 *       damage, {@code 0.0} reach and {@code 1.0} knockback exactly, and so does
 *       unmeasured terrain.</li>
 *   <li><b>Zero strength is exact.</b> A blend weight of 0 returns vanilla under any
 *       footing.</li>
 *   <li><b>Advantage is symmetric.</b> Swapping attacker and target negates the height
 *       term to floating point exactness.</li>
 *   <li><b>Everything is bounded.</b> No height, slope or strength combination leaves
 *       the cap; knockback never drops below vanilla.</li>
 *   <li><b>Stability is sane.</b> It stays within {@code [0,1]} and falls
 *       monotonically with slope.</li>
 * </ul>
 */
public final class FootingRulesSelfTest {

    private FootingRulesSelfTest() {
    }

    /**
     * The checks share no state, so their order only decides which failure is reported first.
     */
    public static void main(String[] args) {
        checkFlatGroundIsExactlyVanilla();
        checkUnmeasuredIsExactlyVanilla();
        checkZeroStrengthIsExactlyVanilla();
        checkHeightSymmetry();
        checkHeightMonotonic();
        checkDamageClamped();
        checkReachNeverNegative();
        checkKnockbackNeverReduces();
        checkSlopeCostsTheAttacker();
        checkStabilityCurve();
        System.out.println("FootingRulesSelfTest: OK");
    }

    // --- guarantees -------------------------------------------------------------------

    private static void checkFlatGroundIsExactlyVanilla() {
        // Exact == is used on purpose. The sprinting call at 180 also confirms that the downhill
        // charge term adds nothing on level ground.
        CombatContext level = context(0.0, 0.0, 0.0);
        require(FootingRules.damageMultiplier(level, false, 1.0) == 1.0,
                "flat ground at equal height is not an exact 1.0 damage multiplier");
        require(FootingRules.damageMultiplier(level, true, 1.0) == 1.0,
                "sprinting on flat level ground is not an exact 1.0 damage multiplier");
        require(FootingRules.reachBonus(level, 1.0) == 0.0, "flat ground grants reach");
        require(FootingRules.knockbackMultiplier(level, 1.0) == 1.0, "flat ground changes knockback");
    }

    private static void checkUnmeasuredIsExactlyVanilla() {
        // The 5.0 height advantage would give 1.0 + (5/3 clamped to 1) * 0.08 = 1.08 if it reached
        // the arithmetic. A result of 1.0 therefore proves that the neutral early return, not a
        // zero height, produced vanilla.
        CombatContext none = new CombatContext(CombatFooting.FLAT, CombatFooting.FLAT, 5.0);
        require(none.isNeutral(), "two unmeasured footings do not report as neutral");
        require(FootingRules.damageMultiplier(none, true, 1.0) == 1.0,
                "unmeasured terrain still applies a height bonus");
        require(FootingRules.reachBonus(none, 1.0) == 0.0, "unmeasured terrain still grants reach");
        require(FootingRules.knockbackMultiplier(none, 1.0) == 1.0, "unmeasured terrain still changes knockback");
    }

    private static void checkZeroStrengthIsExactlyVanilla() {
        // Steep footings and a full 3-block advantage would give a nonzero delta. An exact 1.0
        // depends on the strength <= 0 early return, not on multiplying by zero.
        CombatContext steep = context(Math.toRadians(40.0), Math.toRadians(35.0), 3.0);
        require(FootingRules.damageMultiplier(steep, true, 0.0) == 1.0, "strength 0 still changes damage");
        require(FootingRules.reachBonus(steep, 0.0) == 0.0, "strength 0 still grants reach");
        require(FootingRules.knockbackMultiplier(steep, 0.0) == 1.0, "strength 0 still changes knockback");
    }

    private static void checkHeightSymmetry() {
        // Worked example: with stability 1 on level footing, heightTerm(2.5) = 0.8333 and 0.8333 *
        // 0.08 = 0.0667. That gives above = 1.0667 and below = 0.9333, so the deviations cancel to
        // within rounding.
        double above = FootingRules.damageMultiplier(context(0.0, 0.0, 2.5), false, 1.0);
        double below = FootingRules.damageMultiplier(context(0.0, 0.0, -2.5), false, 1.0);

        // Antisymmetric about the neutral value 1.0: what you gain, they lose.
        require(Math.abs((above - 1.0) + (below - 1.0)) < 1.0e-12,
                "height advantage is not symmetric: +" + (above - 1.0) + " vs " + (below - 1.0));
        require(above > 1.0 && below < 1.0, "the high ground is not the advantageous side");
    }

    private static void checkHeightMonotonic() {
        // Starting at -MAX_VALUE lets the first sample pass. Beyond ±3 blocks heightTerm saturates
        // and the multiplier stays flat, which is why the comparison is >= with slack rather than
        // strict.
        double previous = -Double.MAX_VALUE;
        for (double h = -6.0; h <= 6.0; h += 0.25) {
            double m = FootingRules.damageMultiplier(context(0.0, 0.0, h), false, 1.0);
            require(m >= previous - 1.0e-12, "damage is not monotonic in height advantage at h=" + h);
            previous = m;
        }
    }

    private static void checkDamageClamped() {
        // This sweeps height from -80 to 80, slope from 0 to 89 degrees in 7-degree steps, and
        // strength 0, 0.5, 1, 1.5 and 2.
        for (double h = -80.0; h <= 80.0; h += 1.0) {
            for (double slope = 0.0; slope <= Math.toRadians(89.0); slope += Math.toRadians(7.0)) {
                // Strength up to 2.0 doubles delta before the clamp. For example, -0.08 of height
                // plus up to -0.12 of slope cost becomes -0.40 before it is clamped to -0.20, so
                // the clamp itself is exercised.
                for (double strength = 0.0; strength <= 2.0; strength += 0.5) {
                    CombatContext c = context(slope, slope, h);

                    double m = FootingRules.damageMultiplier(c, true, strength);
                    // Small slack for floating point rounding at the bounds.
                    require(m >= 1.0 - FootingRules.MAX_DAMAGE_SWING - 1.0e-9
                            && m <= 1.0 + FootingRules.MAX_DAMAGE_SWING + 1.0e-9,
                            "damage multiplier " + m + " escaped the clamp at h=" + h
                                    + " slope=" + slope + " strength=" + strength);
                }
            }
        }
    }

    private static void checkReachNeverNegative() {
        // reachBonus floors heightTerm at 0, so a negative height must still give 0.0 even when
        // strength 2 doubles the result.
        for (double h = -20.0; h <= 20.0; h += 0.5) {
            require(FootingRules.reachBonus(context(0.3, 0.3, h), 2.0) >= 0.0,
                    "reach bonus went negative at h=" + h);
        }
    }

    private static void checkKnockbackNeverReduces() {
        for (double slope = 0.0; slope <= Math.toRadians(89.0); slope += Math.toRadians(5.0)) {
            for (double h = -10.0; h <= 10.0; h += 1.0) {
                double k = FootingRules.knockbackMultiplier(context(slope, slope, h), 2.0);
                require(k >= 1.0, "knockback multiplier dropped below 1 at slope=" + slope);
                // knockbackMultiplier clamps the bonus to 0.35, so the true ceiling is 1.35. The
                // extra 0.01 only absorbs rounding, and strength 2 pushes the unclamped bonus to
                // as much as 0.70.
                require(k <= 1.36,
                        "knockback multiplier " + k + " exceeded its ceiling");
            }
        }
    }

    private static void checkSlopeCostsTheAttacker() {
        double flat = FootingRules.damageMultiplier(context(0.0, 0.0, 0.0), false, 1.0);
        // Only the attacker's stability enters damageMultiplier, as (1 - stability) * 0.12. The
        // target's stability is read only by knockbackMultiplier, so targetSteep must equal flat
        // exactly.
        double steep = FootingRules.damageMultiplier(context(Math.toRadians(50.0), 0.0, 0.0), false, 1.0);
        require(steep < flat, "standing on a steep slope does not cost the attacker damage");

        // But the defender's slope must not change the hit they receive.
        double targetSteep = FootingRules.damageMultiplier(context(0.0, Math.toRadians(50.0), 0.0), false, 1.0);
        require(targetSteep == flat, "the target's slope changes incoming damage; it should only change knockback");
    }

    private static void checkStabilityCurve() {
        require(CombatFooting.stabilityForSlope(0.0) == 1.0, "level ground is not fully stable");
        require(CombatFooting.stabilityForSlope(CombatFooting.MAX_FOOTING_SLOPE) == 0.0,
                "the maximum slope is not fully unstable");
        // A slope of pi lies past the maximum slope, so this requires the curve to stay pinned at
        // 0 rather than recover.
        require(CombatFooting.stabilityForSlope(Math.PI) == 0.0, "an overhang is not unstable");

        // A modest hill costs little stability.
        require(CombatFooting.stabilityForSlope(Math.toRadians(10.0)) > 0.92,
                "a 10 degree rise already costs meaningful stability");

        double previous = Double.MAX_VALUE;
        // The loop samples every 0.02 radians up to pi/2, checking the range and non-increase
        // against the previous sample with 1e-12 slack.
        for (double s = 0.0; s <= Math.PI / 2.0; s += 0.02) {
            double stability = CombatFooting.stabilityForSlope(s);
            require(stability <= previous + 1.0e-12, "stability is not monotonic at " + s);
            require(stability >= 0.0 && stability <= 1.0, "stability left [0,1] at " + s);
            previous = stability;
        }
    }

    // --- helpers ----------------------------------------------------------------------

    /** Builds a context from two footings on planes sloping along X. */
    private static CombatContext context(double attackerSlope, double targetSlope, double heightAdvantage) {
        // A positive heightAdvantage means the attacker stands higher. The rules read that sign
        // directly as the high-ground side.
        return new CombatContext(footing(attackerSlope), footing(targetSlope), heightAdvantage);
    }

    private static CombatFooting footing(double slope) {
        // (sin s, cos s, 0) is a unit normal tilted s radians from vertical toward +X, so it
        // agrees with the slope value passed alongside it.
        Vec3 normal = new Vec3(Math.sin(slope), Math.cos(slope), 0.0);
        return new CombatFooting(64.0, normal, slope, CombatFooting.stabilityForSlope(slope), true);
    }

    /**
     * An explicit AssertionError makes the checks fail even when the JVM runs without assertions
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
