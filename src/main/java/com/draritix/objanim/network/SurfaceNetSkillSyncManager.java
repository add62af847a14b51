package com.draritix.objanim.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Flushes per-player SurfaceNets data to its owner, coalescing changes so that at most one sync is
 * sent per MIN_SYNC_INTERVAL_TICKS unless an immediate sync is requested.
 */
public final class SurfaceNetSkillSyncManager {
    private static final long MIN_SYNC_INTERVAL_TICKS = 20L;
    /**
     * Weak keys let entries go once a player is unreferenced. WeakHashMap is unsynchronized, so
     * every access locks STATES.
     */
    private static final Map<ServerPlayer, SyncState> STATES = new WeakHashMap<>();

    private SurfaceNetSkillSyncManager() {}

    private static final class SyncState {
        /**
         * The level is kept so that state() can spot a level change and start over.
         */
        final Level level;
        boolean dirty;
        boolean immediate;
        long nextAllowedTick;

        SyncState(Level level) {
            this.level = level;
        }
    }

    /** Requests a debounced sync when the player's authoritative SurfaceNets data changes. */
    public static void markDirty(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        synchronized (STATES) {
            state(serverPlayer).dirty = true;
        }
    }

    /** Queues a sync that is sent on the next tick regardless of the interval. */
    public static void requestImmediate(ServerPlayer player) {
        if (player == null) return;
        synchronized (STATES) {
            SyncState state = state(player);
            state.dirty = true;
            state.immediate = true;
        }
    }

    /** Emits one pending update at the next allowed interval for this player/world. */
    public static void tick(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        long now = serverPlayer.level().getGameTime();
        boolean send;
        synchronized (STATES) {
            SyncState state = state(serverPlayer);
            // Example: a send at tick 100 blocks the next until 120, so a change at tick 105 goes
            // out at 120. Setting immediate skips the wait.
            send = state.dirty && (state.immediate || now >= state.nextAllowedTick);
            if (send) {
                state.dirty = false;
                state.immediate = false;
                state.nextAllowedTick = now + MIN_SYNC_INTERVAL_TICKS;
            }
        }
        // The packet is built and sent outside the lock.
        if (send) {
            PacketDistributor.sendToPlayer(serverPlayer, SurfaceNetSkillSyncPacket.fromPlayer(serverPlayer));
        }
    }

    /** Sends the current state immediately and clears any pending sync. */
    public static void forceSync(ServerPlayer player) {
        if (player == null) return;
        long now = player.level().getGameTime();
        synchronized (STATES) {
            SyncState state = state(player);
            state.dirty = false;
            state.immediate = false;
            // Restart the interval so a following debounced sync does not repeat this one at once.
            state.nextAllowedTick = now + MIN_SYNC_INTERVAL_TICKS;
        }
        PacketDistributor.sendToPlayer(player, SurfaceNetSkillSyncPacket.fromPlayer(player));
    }

    /** Drops the tracked sync state for the player. */
    public static void clear(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            synchronized (STATES) {
                STATES.remove(serverPlayer);
            }
        }
    }

    private static SyncState state(ServerPlayer player) {
        SyncState state = STATES.get(player);
        // A level change replaces the entry, dropping any pending dirty flag and the interval.
        if (state == null || state.level != player.level()) {
            state = new SyncState(player.level());
            STATES.put(player, state);
        }
        return state;
    }

}
