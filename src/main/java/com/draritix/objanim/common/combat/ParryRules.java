package com.draritix.objanim.common.combat;

/**
 * Pure parry/riposte classification: turns a defender's server-authoritative shield
 * state into a block outcome, with ping used only as a non-negative timing correction.
 *
 * <p>The corrected shield-hold time is {@code serverTicks + latencyCorrectionTicks},
 * and the correction is clamped to {@code [0, MAX_LATENCY_CORRECTION_TICKS]}: a
 * non-positive round-trip time leaves the server's own timing untouched, and high
 * latency can relax it only by a bounded amount. This file is Minecraft-free.
 */
public final class ParryRules {

    /** Ticks before the shield actually starts blocking. */
    public static final int SHIELD_ARM_TICKS = 5;

    /** Extra held-ticks past arming that still count as a parry (not a plain block). */
    public static final int PARRY_WINDOW_TICKS = 4;

    /**
     * Hard cap on how much latency may relax the parry window. Without it a high-ping
     * client would extend its effective timing unboundedly; with it the bonus is a
     * fixed, bounded fraction of one second.
     */
    public static final int MAX_LATENCY_CORRECTION_TICKS = 4;

    /** Cooldown between parries, in server ticks. */
    public static final int PARRY_COOLDOWN_TICKS = 60;

    /** How long an attacker who got parried stays staggered. */
    public static final int STAGGER_TICKS = 24;

    /** How long a parrying defender holds the riposte damage bonus. */
    public static final int RIPOSTE_TICKS = 30;

    /** Riposte damage bonus, as a fraction of the hit. */
    public static final double RIPOSTE_DAMAGE_BONUS = 0.25;

    /** Stamina a parry costs; no parry is possible below it. */
    public static final float PARRY_STAMINA_COST = 20.0f;

    private ParryRules() {
    }

    /** Outcome of a single block from the defender's perspective. */
    public enum Outcome {
        /** Inside the parry window. */
        PARRY,
        /** Blocked the hit, but outside the parry window. */
        BLOCK,
        /** Held the shield too briefly to block anything. */
        NONE
    }

    /**
     * Bounded, non-negative tick correction from round-trip latency.
     *
     * <p>One-way delay is estimated as half the RTT and converted to 50 ms ticks,
     * rounded to the nearest tick, then capped at {@link #MAX_LATENCY_CORRECTION_TICKS}.
     *
     * @return ticks of forgiveness, always in {@code [0, MAX_LATENCY_CORRECTION_TICKS]}
     *         and exactly {@code 0} for any non-positive RTT (no negative correction)
     */
    public static int latencyCorrectionTicks(int latencyMillis) {
        if (latencyMillis <= 0) {
            return 0;
        }
        // Half the RTT, converted to 50 ms ticks. 150 ms gives 2 ticks, 100 ms gives 1, 50 ms
        // rounds 0.5 up to 1, and 400 ms or more is capped at 4.
        int ticks = Math.round(latencyMillis / 2.0f / 50.0f);
        return Math.min(ticks, MAX_LATENCY_CORRECTION_TICKS);
    }

    /**
     * The shield-hold time used to classify the block: the authoritative server count
     * plus the bounded positive latency correction. A negative server count yields 0.
     */
    public static int effectiveShieldTicks(int serverTicks, int latencyMillis) {
        // A negative count gets no latency correction at all and classifies as NONE.
        if (serverTicks < 0) {
            return 0;
        }
        return serverTicks + latencyCorrectionTicks(latencyMillis);
    }

    /**
     * Classify a block from the effective (latency-corrected) held ticks.
     *
     * @param effectiveTicks held ticks with {@link #latencyCorrectionTicks} applied
     * @param windowBonus    extra parry-window ticks this defender's shield class grants
     */
    public static Outcome classify(int effectiveTicks, int windowBonus) {
        if (effectiveTicks < SHIELD_ARM_TICKS) {
            return Outcome.NONE;
        }
        // With no bonus, 5 to 8 ticks is a parry, 9 or more is a block, and under 5 is nothing. A
        // negative bonus shrinks the window.
        int windowEnd = SHIELD_ARM_TICKS + PARRY_WINDOW_TICKS + windowBonus;
        return effectiveTicks < windowEnd ? Outcome.PARRY : Outcome.BLOCK;
    }

    /** Whether a fresh parry is allowed now: enough stamina and off cooldown. */
    public static boolean canAttemptParry(long now, long lastParryTick, float stamina) {
        if (stamina < PARRY_STAMINA_COST) {
            return false;
        }
        // A negative tick means no parry has been recorded yet.
        if (lastParryTick < 0L) {
            return true;
        }
        // After a parry at tick 100, the next is allowed from tick 160.
        return now - lastParryTick >= PARRY_COOLDOWN_TICKS;
    }

    /** Damage multiplier while a riposte is armed, {@code 1.0} otherwise. */
    public static double riposteMultiplier(long now, long riposteUntilTick) {
        // riposteUntilTick is exclusive; at that tick the bonus has already lapsed.
        return now < riposteUntilTick ? 1.25 : 1.0;
    }
}
