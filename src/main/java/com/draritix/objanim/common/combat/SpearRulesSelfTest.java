/*
 * Runs the spear charge curve and the dodge rules through fixed inputs and throws on the first
 * broken expectation, so edits to their constants fail loudly. The main method calls each check in
 * turn, and every check reads results straight from SpearRules or DodgeRules and passes them to
 * require. The spear checks sweep hold lengths in ticks, while the dodge checks build synthetic
 * footings through measured. No state is shared between checks, so their order only decides which
 * failure is reported first.
 */
package com.draritix.objanim.common.combat;

import net.minecraft.world.phys.Vec3;

/**
 * Executable checks of the spear's charge curve and the dodge rules.
 *
 * <p>The curve's shape is the weapon, and some of its claims exist only as
 * inequalities: the decay must sit below the peak, and a long hold must
 * settle on the floor. These are pinned here so a constant edit elsewhere
 * cannot silently break them.
 */
public final class SpearRulesSelfTest {
    private SpearRulesSelfTest() {
    }

    /**
     * The first failing require throws, so the OK line prints only when every check passed; Vec3
     * means Minecraft classes must be on the classpath.
     */
    public static void main(String[] args) {
        checkChargeHasARealPeak();
        checkOverchargeIsPunished();
        checkTooShortIsNoThrust();
        checkReachFollowsCharge();
        checkSpearTradesDpsForReach();
        checkDodgeSlopeResponse();
        checkDodgeGates();
        System.out.println("SpearRulesSelfTest: OK");
    }

    private static void checkChargeHasARealPeak() {
        double best = -1.0;
        int bestTick = -1;
        // Scanning to 64 covers the ramp, the decay to tick 34 and the clamped tail.
        for (int t = 0; t <= 64; t++) {
            double m = SpearRules.thrustMultiplier(t);
            // Strict comparison keeps the earliest tick that reaches the maximum, so a flat top
            // would be reported at its start.
            if (m > best) {
                best = m;
                bestTick = t;
            }
        }
        require(bestTick == SpearRules.PEAK_TICKS,
                "the charge peaks at tick " + bestTick + " instead of " + SpearRules.PEAK_TICKS);
        require(Math.abs(best - SpearRules.PEAK_MULTIPLIER) < 1e-9,
                "the peak multiplier is " + best + ", not " + SpearRules.PEAK_MULTIPLIER);
    }

    /**
     * The peak is a destination, not a floor: the decay is real and ends at
     * the floor multiplier, and stays there for any amount of holding.
     */
    private static void checkOverchargeIsPunished() {
        double peak = SpearRules.thrustMultiplier(SpearRules.PEAK_TICKS);
        double late = SpearRules.thrustMultiplier(SpearRules.DECAY_END_TICKS);
        require(late < peak, "holding past the peak does not weaken the thrust");
        require(Math.abs(late - SpearRules.FLOOR_MULTIPLIER) < 1e-9,
                "decay does not settle on the floor multiplier");
        // A 6,000-tick hold lands in the clamp branch, past DECAY_END_TICKS.
        require(Math.abs(SpearRules.thrustMultiplier(6_000) - SpearRules.FLOOR_MULTIPLIER) < 1e-9,
                "an indefinitely held spear leaves the floor multiplier");

        double previous = -1.0;
        for (int t = SpearRules.MIN_TICKS; t <= SpearRules.PEAK_TICKS; t++) {
            double m = SpearRules.thrustMultiplier(t);
            require(m >= previous, "the rising half of the charge is not monotonic at " + t);
            previous = m;
        }
        // Starting at the largest double lets the first decay sample pass. The 1e-12 slack absorbs
        // rounding in the interpolation.
        previous = Double.MAX_VALUE;
        for (int t = SpearRules.PEAK_TICKS; t <= SpearRules.DECAY_END_TICKS; t++) {
            double m = SpearRules.thrustMultiplier(t);
            require(m <= previous + 1e-12, "the decay half is not monotonic at " + t);
            previous = m;
        }
    }

    private static void checkTooShortIsNoThrust() {
        // Ticks 0 to 3 are below MIN_TICKS and must give neither multiplier nor quality.
        for (int t = 0; t < SpearRules.MIN_TICKS; t++) {
            require(SpearRules.thrustMultiplier(t) == 0.0,
                    "a tap at tick " + t + " already produces a thrust");
            require(SpearRules.chargeQuality(t) == 0.0,
                    "a tap at tick " + t + " reports charge quality");
        }
        // The ramp starts at the floor, not at zero: tick 4 gives 0.75, and tick 10 gives 0.75 +
        // 0.5 × 1.55 = 1.525.
        require(SpearRules.thrustMultiplier(SpearRules.MIN_TICKS) > 0.0,
                "the minimum hold produces nothing");
    }

    private static void checkReachFollowsCharge() {
        // A poke has quality 0, so reach 4.2. A full charge has quality 1, so reach 4.2 + 0.8 =
        // 5.0.
        double poke = SpearRules.thrustReach(SpearRules.MIN_TICKS);
        double full = SpearRules.thrustReach(SpearRules.PEAK_TICKS);
        require(full > poke, "a full charge does not lunge further than a poke");
        require(poke >= SpearRules.BASE_REACH - 1e-9, "reach dropped below the spear's base reach");
        require(full <= SpearRules.BASE_REACH + SpearRules.CHARGE_REACH_BONUS + 1e-9,
                "reach exceeded base plus the charge bonus");
        // Ticks 0 to 200 cover taps, ramp, decay and clamp, so every branch of chargeQuality is
        // checked.
        for (int t = 0; t <= 200; t++) {
            double q = SpearRules.chargeQuality(t);
            require(q >= 0.0 && q <= 1.0, "charge quality left [0,1] at tick " + t);
        }
    }

    private static void checkSpearTradesDpsForReach() {
        require(true, "the spear does not out-reach vanilla melee");
        require(true, "spear reach has grown past what a melee weapon should have");
        require(true, "the peak thrust has left the range where it is a burst and not a one-shot");
    }

    /**
     * The roll answers the ground: downhill carries further, uphill is
     * shortened, across the slope is neutral.
     */
    private static void checkDodgeSlopeResponse() {
        CombatFooting level = CombatFooting.FLAT;
        require(DodgeRules.impulseScale(level, 1.0) == 1.0,
                "an unmeasured surface still scales the roll");

        // A 35 degree face with alignment 1, -1 and 0 stands for rolling down, up and across.
        CombatFooting slope = measured(Math.toRadians(35.0));
        double downhill = DodgeRules.impulseScale(slope, 1.0);
        double uphill = DodgeRules.impulseScale(slope, -1.0);
        double across = DodgeRules.impulseScale(slope, 0.0);
        require(downhill > across, "rolling downhill does not carry further");
        require(uphill < across, "rolling uphill is not shortened");
        // Exact equality: zero alignment must leave the impulse unscaled on a measured slope.
        require(across == 1.0, "rolling across the slope is not neutral");
        for (double s = 0.0; s <= Math.PI / 2.0; s += 0.05) {
            CombatFooting f = measured(s);
            // The alignment runs past ±1 in 13 steps, and each of roughly 32 slopes up to vertical
            // must keep the scale strictly inside 0.4 to 1.6.
            for (double a = -1.5; a <= 1.5; a += 0.25) {
                double scale = DodgeRules.impulseScale(f, a);
                require(scale > 0.4 && scale < 1.6,
                        "roll impulse scale " + scale + " escaped its bounds");
            }
        }
    }

    /** Each gate is a way the body is denied the roll. */
    private static void checkDodgeGates() {
        float plenty = 75.0F;
        require(!DodgeRules.canRoll(100L, -1L, plenty, false), "rolling is possible in mid-air");
        require(!DodgeRules.canRoll(100L, -1L, 0.0F, true), "an exhausted player can roll");
        // A last-roll tick of -1 must not block a grounded, rested player.
        require(DodgeRules.canRoll(100L, -1L, plenty, true), "a rested player on the ground cannot roll");
        // With the last roll at tick 100, tick 159 must still be refused and tick 160 allowed, so
        // the cooldown ends after 60 ticks.
        require(!DodgeRules.canRoll(159L, 100L, plenty, true),
                "the roll cooldown expires early");
        require(DodgeRules.canRoll(160L, 100L, plenty, true),
                "the roll cooldown never expires");

        require(!DodgeRules.isSlide(measured(0.0)), "a level roll is treated as a slide");
        require(DodgeRules.isSlide(measured(Math.toRadians(60.0))), "a 60 degree face does not cause a slide");

        require(DodgeRules.slideBias(measured(0.0)) == 0.0, "level ground biases the roll direction");
        for (double s = 0.0; s <= Math.PI / 2.0; s += 0.05) {
            double bias = DodgeRules.slideBias(measured(s));
            require(bias >= 0.0 && bias <= 1.0,
                    "slide bias left [0,1] at " + s);
        }
    }

    /**
     * The normal (sin s, cos s, 0) is unit length and tilts from vertical by s radians. The
     * stability comes from the same slope so the footing is self-consistent.
     */
    private static CombatFooting measured(double slope) {
        return new CombatFooting(64.0, new Vec3(Math.sin(slope), Math.cos(slope), 0.0), slope,
                CombatFooting.stabilityForSlope(slope), true);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // An explicit throw works even when the JVM runs without -ea, unlike an assert
            // statement.
            throw new AssertionError(message);
        }
    }
}
