package com.draritix.objanim.common.combat;

/**
 * The numbers behind melee clashes and shield bashes.
 *
 * <ul>
 *   <li>a <b>clash</b> only works while its commitment is live;</li>
 *   <li>the <b>shield bash</b> pushes its target and breaks its guard;</li>
 *   <li>the latency correction for both comes from {@link ParryRules}.</li>
 * </ul>
 */
public final class ClashRules {
    /** The clash window: 300 ms. */
    public static final int WINDOW_TICKS = 6;

    /**
     * This is measured from the last commit tick. 30 ticks is 1.5 s at 20 ticks per second.
     */
    public static final int COOLDOWN_TICKS = 30;

    /**
     * The check is stamina < cost, so holding exactly the cost is enough.
     */
    public static final float STAMINA_COST = 14.0F;

    public static final int RATTLE_TICKS = 16;
    /**
     * While rattled, a blow deals 1.0 − 0.30 = 0.70 of its amount.
     */
    public static final double RATTLE_DAMAGE_PENALTY = 0.30D;

    /** Horizontal shove applied to both fighters on a clash. */
    public static final double CLASH_PUSH = 0.36D;

    /** Largest tick gap between two swings that still counts as mutual. */
    public static final int MUTUAL_WINDOW_TICKS = 4;

    public static final double BASH_PUSH = 0.55D;
    public static final int BASH_GUARD_BREAK_TICKS = 30;
    public static final float BASH_STAMINA_COST = 20.0F;

    /** A bash has its own, slower cooldown. */
    public static final int BASH_COOLDOWN_TICKS = 50;

    private ClashRules() {
    }

    /**
     * {@code true} while a defender's commitment is still live at {@code now}.
     *
     * <p>The window is one base {@link #WINDOW_TICKS} wide, plus the latency correction {@link
     * ParryRules#latencyCorrectionTicks} allows. The correction only ever widens the window, and only
     * the closing tick moves: the opening tick never does.</p>
     */
    public static boolean windowOpen(long now, long committedTick, int latencyTicks) {
        // A negative tick means the defender never committed.
        if (committedTick < 0L) {
            return false;
        }
        long age = now - committedTick;
        // A commitment later than now does not count as open.
        if (age < 0L) {
            return false;
        }
        // The age is 0-based. With latency 0, ages 0–5 are open. With latency 2, ages 0–7 are
        // open. Negative latency counts as 0.
        return age < (long) (WINDOW_TICKS + Math.max(0, latencyTicks));
    }

    /** {@code true} while committing is allowed at all, ignoring whether an attack is incoming. */
    public static boolean canCommit(long now, long lastCommitTick, float stamina) {
        if (stamina < STAMINA_COST) {
            return false;
        }
        // A negative tick means no earlier commitment, so only stamina gates the first one.
        if (lastCommitTick < 0L) {
            return true;
        }
        // The commit is allowed again exactly COOLDOWN_TICKS after the last one.
        return now - lastCommitTick >= COOLDOWN_TICKS;
    }

    /** {@code true} while a bash is allowed at all, ignoring whether a target is in front of the shield. */
    public static boolean canBash(long now, long lastBashTick, float stamina) {
        if (stamina < BASH_STAMINA_COST) {
            return false;
        }
        if (lastBashTick < 0L) {
            return true;
        }
        return now - lastBashTick >= BASH_COOLDOWN_TICKS;
    }

    /**
     * {@code true} when two fighters swung close enough together to clash.
     *
     * <p>Symmetric in its arguments: the result never depends on which fighter is passed first.</p>
     */
    public static boolean isMutual(long attackTickA, long attackTickB) {
        // A negative tick means that fighter never swung.
        if (attackTickA < 0L || attackTickB < 0L) {
            return false;
        }
        // The gap is inclusive: 4 ticks apart is mutual, 5 is not.
        return Math.abs(attackTickA - attackTickB) <= MUTUAL_WINDOW_TICKS;
    }

    /**
     * The damage multiplier for an attacker rattled until {@code rattledUntilTick}, at {@code now}.
     *
     * <p>Never zero: a clash reduces a swing's damage, it does not cancel it.</p>
     */
    public static double rattleMultiplier(long now, long rattledUntilTick) {
        // The bound is exclusive: at now == rattledUntilTick the penalty has ended.
        return now < rattledUntilTick ? 1.0D - RATTLE_DAMAGE_PENALTY : 1.0D;
    }
}
