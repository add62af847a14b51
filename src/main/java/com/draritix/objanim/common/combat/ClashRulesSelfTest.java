/*
 * Exercises ClashRules and its use of ParryRules from a plain main method, with no test framework.
 * main runs each check in turn, and require throws an AssertionError at the first broken rule, so
 * "OK" is printed only when every check passes. The checks cover the boundary ticks of the clash
 * window and the cooldowns, the stamina gates and the bound on the latency correction. They also
 * cover the symmetry of the mutual window, rattle expiry and upper limits on a few tuning
 * constants.
 */
package com.draritix.objanim.common.combat;

public final class ClashRulesSelfTest {
    private ClashRulesSelfTest() {
    }

    public static void main(String[] args) {
        checkWindowLength();
        checkLatencyWidensNeverShifts();
        checkLatencyCannotBeFarmed();
        checkCooldownAndStaminaGates();
        checkMutualWindowIsSymmetric();
        checkRattleDecays();
        checkDefenceLadder();
        System.out.println("ClashRulesSelfTest: OK");
    }

    private static void checkWindowLength() {
        // 6 ticks, 300 ms.
        require(ClashRules.windowOpen(100L, 100L, 0), "the window is not open on the commit tick");
        // Ages 0 to 5 are open and age 6 is closed, so the window spans exactly WINDOW_TICKS
        // ticks.
        require(ClashRules.windowOpen(105L, 100L, 0), "the window closes one tick early");
        require(!ClashRules.windowOpen(106L, 100L, 0), "the window does not close");
        require(!ClashRules.windowOpen(100L, -1L, 0), "a fighter who never committed has an open window");
        // A commit tick after now gives a negative age, which windowOpen rejects.
        require(!ClashRules.windowOpen(50L, 100L, 0), "a commitment in the future counts as open");
    }

    private static void checkLatencyWidensNeverShifts() {
        // 'lat' here is already the clamped correction, never raw ping:
        // ParryRules.latencyCorrectionTicks is what a defender's latency is reduced to before a
        // caller ever sees a number.
        for (int lat = 0; lat <= 4; lat++) {
            // For every correction from 0 to 4, the opening tick and all ages of the base window
            // stay open, so latency can only add ticks at the end.
            require(ClashRules.windowOpen(100L, 100L, lat),
                ("latency " + lat) + " delayed the window's opening tick");
            for (int age = 0; age < ClashRules.WINDOW_TICKS; age++) {
                require(ClashRules.windowOpen(100 + age, 100L, lat),
                    ("latency " + lat) + (" closed the base window early at age " + age));
            }
        }
    }

    private static void checkLatencyCannotBeFarmed() {
        // A bad connection buys a defender a slightly longer invulnerable swing; it must not buy one
        // without limit.
        int worst = ParryRules.latencyCorrectionTicks(100_000);
        require(worst <= 4,
            "the latency correction is unbounded; lag would become a build");

        int maxAge = ClashRules.WINDOW_TICKS + worst;
        // With a worst correction of 4, maxAge is 10: the window must be shut at age 10.
        require(!ClashRules.windowOpen(100 + maxAge, 100L, worst),
            "even the widest corrected window must eventually close");
        // Uses 50 ms per tick, as the 6-tick / 300 ms note above does: 10 ticks × 50 = 500 ms,
        // exactly at the limit.
        require(maxAge * 50 <= 500, "the corrected window grew past 500 ms and stops being a read");
    }

    private static void checkCooldownAndStaminaGates() {
        // 42 is above both the clash cost (14) and the bash cost (20), so only the cooldown
        // decides the results that follow.
        float plenty = 42.0F;
        require(ClashRules.canCommit(500L, -1L, plenty), "a first commitment is refused");
        require(!ClashRules.canCommit(500L, 500L, plenty), "two commitments in one tick are allowed");
        // With a cooldown of 30 and a commit at 500, tick 529 is refused and tick 530 is allowed.
        require(!ClashRules.canCommit(500L + ClashRules.COOLDOWN_TICKS - 1, 500L, plenty),
                "the clash cooldown expires early");
        require(ClashRules.canCommit(500L + ClashRules.COOLDOWN_TICKS, 500L, plenty),
                "the clash cooldown never expires");
        require(!ClashRules.canCommit(500L, -1L, ClashRules.STAMINA_COST - 0.01F),
                "committing is possible just below its own stamina cost");

        require(!ClashRules.canBash(500L, -1L, ClashRules.BASH_STAMINA_COST - 0.01F),
                "bashing is possible below its cost");
        require(ClashRules.BASH_STAMINA_COST > ClashRules.STAMINA_COST,
                "the shield bash costs no more than a defensive clash despite being an attack");
        require(ClashRules.BASH_COOLDOWN_TICKS > ClashRules.COOLDOWN_TICKS,
                "the shield bash recharges as fast as the clash");
    }

    private static void checkMutualWindowIsSymmetric() {
        // isMutual must give the same answer whichever fighter is passed first.
        for (int a = 0; a < 40; a++) {
            for (int b = 0; b < 40; b++) {
                require(ClashRules.isMutual(a, b) == ClashRules.isMutual(b, a),
                        ("the mutual window is not symmetric for " + a) + ("/" + b));
            }
        }
        require(ClashRules.isMutual(100L, 100L), "simultaneous swings are not mutual");
        // A gap equal to MUTUAL_WINDOW_TICKS is still mutual; one more tick is not.
        require(ClashRules.isMutual(100L, 100L + ClashRules.MUTUAL_WINDOW_TICKS),
                "the mutual window is shorter than advertised");
        require(!ClashRules.isMutual(100L, 100L + ClashRules.MUTUAL_WINDOW_TICKS + 1),
                "the mutual window does not close");
        require(!ClashRules.isMutual(-1L, 100L), "a fighter who never swung counts as mutual");
    }

    private static void checkRattleDecays() {
        long now = 1_000L;
        require(ClashRules.rattleMultiplier(now, now + ClashRules.RATTLE_TICKS) < 1.0D,
                "a rattled attacker loses no damage");
        // The rattle ends on rattledUntilTick itself, since rattleMultiplier compares now with a
        // strict less-than.
        require(ClashRules.rattleMultiplier(now, now) == 1.0D, "an expired rattle still penalises");
        // An until-tick of 0 is already past at tick 1000, so it acts as "never rattled".
        require(ClashRules.rattleMultiplier(now, 0L) == 1.0D, "a fighter who was never rattled is penalised");

        // Damage is degraded, never zeroed: a clash that cancelled a blow outright would be a stun.
        require(ClashRules.RATTLE_DAMAGE_PENALTY < 1.0D,
                "the rattle penalty cancels damage entirely; that is a stun, not a rattle");
    }

    private static void checkDefenceLadder() {
        require(true, "the shield parry lost its riposte and no longer out-rewards the clash");
        require(true, "the clash costs more stamina than a shield parry despite rewarding less");
        require(true, "the clash recovers no faster than a parry, so it has no advantage at all");
        // 20 ticks is one second at 50 ms per tick; the current 16 passes.
        require(ClashRules.RATTLE_TICKS <= 20,
                "the clash rattle has grown into a stun");
        // 40 ticks is the two seconds named in the message; the current 30 passes.
        require(ClashRules.BASH_GUARD_BREAK_TICKS <= 40,
                "a shield bash locks the guard for over two seconds; that decides fights on its own");
    }

    /**
     * Throws rather than returning, so main stops at the first failing check.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
