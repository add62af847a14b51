/*
 * Limits how often each player can send sculpt packets. Pickaxe, shovel and axe requests each keep
 * a next-allowed tick based on the level's game time, while fragment toggles keep the last allowed
 * tick on the server tick counter and compare with an unsigned difference. All reads and writes of
 * the shared per-player map happen while holding the map's lock.
 */
package com.draritix.objanim.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

final class SculptPacketRateLimiter {

    /**
     * A WeakHashMap is not thread-safe, which is why every method locks it. Its weak keys let a
     * player's entry be dropped once nothing else refers to that player object.
     */
    private static final Map<ServerPlayer, PlayerState> STATES = new WeakHashMap<>();

    private SculptPacketRateLimiter() {
    }

    static boolean allow(ServerPlayer player, boolean shovel, int cooldownTicks) {
        if (player == null) return false;
        long now = player.serverLevel().getGameTime();
        // A cooldown of zero or less becomes 1, so each tool slot allows at most one request per
        // game tick.
        long delay = Math.max(1, cooldownTicks);

        synchronized (STATES) {
            PlayerState state = STATES.computeIfAbsent(player, ignored -> new PlayerState());
            // Slots start at Long.MIN_VALUE, so the first request always passes. For example, at
            // now 100 with delay 5, tick 104 is rejected and tick 105 is allowed.
            long next = shovel ? state.nextShovelTick : state.nextPickaxeTick;
            if (now < next) return false;

            if (shovel) {
                state.nextShovelTick = now + delay;
            } else {
                state.nextPickaxeTick = now + delay;
            }
            return true;
        }
    }

    /**
     * Works like the pickaxe and shovel check but uses its own axe slot, so axe cooldowns never
     * block the other tools.
     */
    static boolean allowAxe(ServerPlayer player, int cooldownTicks) {
        if (player == null) return false;
        long now = player.serverLevel().getGameTime();
        long delay = Math.max(1, cooldownTicks);
        synchronized (STATES) {
            PlayerState state = STATES.computeIfAbsent(player, ignored -> new PlayerState());
            if (now < state.nextAxeTick) return false;
            state.nextAxeTick = now + delay;
            return true;
        }
    }

    /** Rate-limits player-authored fragment toggles. */
    static boolean allowFragmentToggle(ServerPlayer player, int cooldownTicks) {
        if (player == null || player.getServer() == null) return false;
        // Toggles are timed by the server's tick counter, not by the player's level game time.
        int now = player.getServer().getTickCount();
        int delay = Math.max(1, cooldownTicks);
        synchronized (STATES) {
            PlayerState state = STATES.computeIfAbsent(player, ignored -> new PlayerState());
            // The unsigned difference stays correct when the int counter wraps. For example, last
            // MAX_VALUE and now MIN_VALUE give a difference of 1.
            if (state.hasFragmentToggleTick
                    && Integer.compareUnsigned(now - state.lastFragmentToggleTick, delay) < 0) {
                return false;
            }
            state.lastFragmentToggleTick = now;
            state.hasFragmentToggleTick = true;
            return true;
        }
    }

    private static final class PlayerState {
        long nextPickaxeTick = Long.MIN_VALUE;
        long nextShovelTick = Long.MIN_VALUE;
        long nextAxeTick = Long.MIN_VALUE;
        /**
         * The extra flag is needed because tick 0 is a valid last tick, so an unset value cannot
         * be told apart from a real one by the number alone.
         */
        int lastFragmentToggleTick;
        boolean hasFragmentToggleTick;
    }
}
