/*
 * Runs a standalone self-check of the parry and shield rules from main, with no test framework.
 * Each check calls ParryRules or ShieldTiers with fixed inputs and passes the result to require,
 * which throws on the first mismatch, so a failing run stops there and the OK line prints only
 * when every check passes. Together the checks pin down the expected contract: with zero ping,
 * ticks 5 to 8 parry and later ticks block; latency correction stays between 0 and 4 ticks; the
 * cooldown is 60 ticks; the stamina cost is 20; and melee block fractions stay partial.
 */
package com.draritix.objanim.common.combat;

public final class ParryRulesSelfTest {

	private ParryRulesSelfTest() {}

	public static void main(String[] args) {
		// The checks hold no state of their own, so their order only decides which failure is
		// reported first.
		checkWindowSitsWhereTheShieldIsLive();
		checkWindowIsClosedByHolding();
		checkLatencyCorrectionIsCapped();
		checkLatencyHelpsButNeverInverts();
		checkCooldownGate();
		checkStaminaGate();
		checkRiposteWindow();
		checkShieldFractions();
		System.out.println("ParryRulesSelfTest: OK");
	}

	/** Elapsed at tick 5 is the first live shield tick; that is where the window has to open. */
	private static void checkWindowSitsWhereTheShieldIsLive() {
		// With zero ping, tick 4 is before the shield is live and must classify as NONE rather
		// than BLOCK.
		require(ParryRules.classify(4, 0) == ParryRules.Outcome.NONE, "a shield that is not yet armed reports something other than NONE");
		require(ParryRules.classify(5, 0) == ParryRules.Outcome.PARRY, "the first live tick is not a parry; the window would be unreachable");
		// The window covers ticks 5 through 8 inclusive, four ticks in all.
		int lastParryTick = 8;
		require(ParryRules.classify(lastParryTick, 0) == ParryRules.Outcome.PARRY, "the last window tick is not a parry");
		require(ParryRules.classify(lastParryTick + 1, 0) == ParryRules.Outcome.BLOCK, "the window does not close");
	}

	/** The whole point of the window is that it cannot be held open. */
	private static void checkWindowIsClosedByHolding() {
		// The loop samples ticks 9, 16, 23 and so on up to 394, all of which must block.
		for (int ticks = 9; ticks < 400; ticks += 7) {
			require(ParryRules.classify(ticks, 0) == ParryRules.Outcome.BLOCK, "holding the shield for " + ticks + " ticks still parries");
		}
	}

	/** No ping — however absurd the real one — may buy more than the hard cap. */
	private static void checkLatencyCorrectionIsCapped() {
		// The loop sweeps pings from 0 to 5000 ms in 25 ms steps, and every correction must land
		// in 0..4.
		for (int ping = 0; ping <= 5000; ping += 25) {
			int correction = ParryRules.latencyCorrectionTicks(ping);
			require(correction >= 0, "negative latency correction at ping " + ping);
			require(correction <= 4,
					"latency correction " + correction + " exceeded the cap at ping " + ping);
		}
		require(ParryRules.latencyCorrectionTicks(0) == 0, "zero ping is corrected");
		require(ParryRules.latencyCorrectionTicks(-40) == 0, "a negative ping is corrected");
		// This exact value fixes the scale: a 100 ms round trip is worth one tick of correction.
		require(ParryRules.latencyCorrectionTicks(100) == 1, "a 100 ms round trip should correct by exactly one tick");
	}

	/**
	 * The anti-cheat invariant in one sentence: latency correction may widen
	 * the parry window, and must never contract it.
	 */
	private static void checkLatencyHelpsButNeverInverts() {
		// Start at 0 so the uncorrected count is checked too.
		for (int serverTicks = 0; serverTicks <= 20; serverTicks++) {
			// Zero ping must leave the measured tick count unchanged, so it serves as the baseline
			// for the inner loop.
			int base = ParryRules.effectiveShieldTicks(serverTicks, 0);
			require(base == serverTicks, "zero ping changed the measured tick count");
			for (int ping = 0; ping <= 800; ping += 50) {
				int corrected = ParryRules.effectiveShieldTicks(serverTicks, ping);
				require(corrected >= base, "latency correction reduced the effective shield time");
			}
		}
	}

	private static void checkCooldownGate() {
		float plenty = 80f;
		// A last parry tick of -1 means the player has never parried, so the cooldown cannot block
		// them.
		require(ParryRules.canAttemptParry(1000L, -1L, plenty), "a player who has never parried cannot parry");
		require(!ParryRules.canAttemptParry(1000L, 1000L, plenty), "parrying twice in the same tick is allowed");
		// With a last attempt at 1000, tick 1059 must be refused and 1060 allowed, which fixes a
		// 60-tick cooldown whose end is exclusive.
		require(!ParryRules.canAttemptParry(1059L, 1000L, plenty), "the cooldown expires one tick early");
		require(ParryRules.canAttemptParry(1060L, 1000L, plenty), "the cooldown never expires");
	}

	private static void checkStaminaGate() {
		require(!ParryRules.canAttemptParry(1000L, -1L, 0f), "an exhausted player can still parry");
		// With a cost of 20, 19.99 is refused and exactly 20.0 is allowed, so stamina is compared
		// with greater-or-equal.
		require(!ParryRules.canAttemptParry(1000L, -1L, 19.99f),
				"parry is possible just below its own cost");
		require(ParryRules.canAttemptParry(1000L, -1L, 20.0f),
				"parry is impossible at exactly its cost");
	}

	private static void checkRiposteWindow() {
		long now = 500L;
		require(ParryRules.riposteMultiplier(now, now + 30L) > 1.0, "the riposte window grants no bonus");
		// The riposte end tick is exclusive: when now equals the end tick, the multiplier is back
		// to 1.0.
		require(ParryRules.riposteMultiplier(now, now) == 1.0, "an expired riposte window still grants a bonus");
		// A window end of 0 is already in the past for tick 500, so it grants no bonus.
		require(ParryRules.riposteMultiplier(now, 0L) == 1.0, "a player who never parried has a riposte bonus");
	}

	private static void checkShieldFractions() {
		// A parry is always total block, for every class and every damage family.
		for (ShieldTiers.ShieldClass sc : ShieldTiers.ShieldClass.values()) {
			// A parry absorbs everything even for melee damage, so the projectile flag is false
			// here.
			require(ShieldTiers.blockFraction(sc, ParryRules.Outcome.PARRY, false) == 1.0f,
					sc + " does not fully absorb on a parry");
			// A plain block against a projectile must still absorb fully.
			require(ShieldTiers.blockFraction(sc, ParryRules.Outcome.BLOCK, true) == 1.0f,
					sc + " leaks projectile damage");
			// The melee fractions are LIGHT 0.85 - 0.15 = 0.70, STANDARD 0.85 and HEAVY 0.95, each
			// strictly between 0 and 1.
			float melee = ShieldTiers.blockFraction(sc, ParryRules.Outcome.BLOCK, false);
			require(melee > 0f && melee < 1f, sc + " melee block fraction " + melee + " is not a partial block");
		}

		// The trade-off actually exists and points the right way.
		require(ShieldTiers.ShieldClass.LIGHT.blockFraction() < ShieldTiers.ShieldClass.STANDARD.blockFraction(),
				"a light shield does not absorb less than a standard one");
		// HEAVY at 0.95 must exceed STANDARD at 0.85.
		require(ShieldTiers.ShieldClass.HEAVY.blockFraction() > ShieldTiers.ShieldClass.STANDARD.blockFraction(),
				"a heavy shield does not absorb more than a standard one");
		// LIGHT adds 2 window ticks and HEAVY subtracts 2, so the wider window belongs to the
		// weaker block.
		require(ShieldTiers.ShieldClass.LIGHT.windowBonusTicks() > ShieldTiers.ShieldClass.HEAVY.windowBonusTicks(),
				"the light shield does not trade absorption for a wider parry window");

		// No class may shrink the window below "just blocking".
		for (ShieldTiers.ShieldClass sc : ShieldTiers.ShieldClass.values()) {
			// 9 is the first blocking tick, which is the window's exclusive end; adding the bonus
			// gives 11 for LIGHT, 9 for STANDARD and 7 for HEAVY, all past the first live tick, 5.
			int windowEnd = 9 + sc.windowBonusTicks();
			require(windowEnd > 5, sc + " has a parry window of zero or less ticks");
		}
	}

	private static void require(boolean condition, String message) {
		// The error is thrown directly, so the check fires whether or not JVM assertions are
		// enabled.
		if (!condition) throw new AssertionError(message);
	}
}
