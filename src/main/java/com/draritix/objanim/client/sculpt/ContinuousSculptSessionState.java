package com.draritix.objanim.client.sculpt;

/**
 * Pure client-side cooldown state for repeated sculpt hits.
 *
 * Cooldowns are kept only while the observed level object stays the same and
 * its game time does not move backwards; otherwise both cooldowns reset.
 */
final class ContinuousSculptSessionState {
    /** Opaque sampled level identity. */
    private Object levelIdentity;
    /** Long.MIN_VALUE means no tick has been observed for the current level. */
    private long lastObservedTick = Long.MIN_VALUE;
    private long nextPickaxeTick;
    private long nextShovelTick;

    /**
     * Retain the cooldown only for an identical, time-contiguous session.
     * Null, a different level, and backwards game time clear both timers.
     *
     * @return true when state was dropped before {@code gameTick} was consumed.
     */
    boolean observe(Object level, long gameTick) {
        // && binds tighter than ||, so the backwards check only applies once a tick has been seen.
        // The first call with a non-null level always resets, because the stored identity starts
        // null.
        boolean reset = level == null || level != levelIdentity
                || lastObservedTick != Long.MIN_VALUE && gameTick < lastObservedTick;
        if (reset) {
            nextPickaxeTick = 0L;
            nextShovelTick = 0L;
        }
        levelIdentity = level;
        // A null level forgets the tick as well as the identity.
        lastObservedTick = level == null ? Long.MIN_VALUE : gameTick;
        return reset;
    }

    boolean ready(boolean shovel, long gameTick) {
        // Timers start at 0, so any non-negative tick is ready until armed.
        return gameTick >= (shovel ? nextShovelTick : nextPickaxeTick);
    }

    void arm(boolean shovel, long gameTick, int cooldownTicks) {
        // A negative cooldown counts as zero.
        long next = gameTick + Math.max(0, cooldownTicks);
        if (next < gameTick) {
            next = Long.MAX_VALUE; // never wrap to a tiny absolute tick
        }
        if (shovel) {
            nextShovelTick = next;
        } else {
            nextPickaxeTick = next;
        }
    }
}
