/*
 * Holds tick lifetimes for stumps, trunks and portable pieces and tests elapsed game time against
 * one.
 */
package com.draritix.objanim.common.tree;

public final class TreeDecay {
    // Lifetimes in ticks; one day is 24000 ticks.
    private static final long DAY = 24000L;
    public static final long STUMP_TICKS = 8L * DAY;
    public static final long TRUNK_TICKS = 5L * DAY;
    public static final long PORTABLE_TICKS = 5L * DAY;

    private TreeDecay() {
    }

    /**
     * A placement time of zero or less never rots; placed at 100 with STUMP_TICKS, rot starts at
     * tick 192100.
     */
    public static boolean isRotten(long now, long placedAtGameTime, long lifetimeTicks) {
        if (placedAtGameTime <= 0L) {
            return false;
        }
        return now - placedAtGameTime >= lifetimeTicks;
    }
}
