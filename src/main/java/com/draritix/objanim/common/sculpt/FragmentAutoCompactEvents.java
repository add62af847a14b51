/*
 * Delivers pending fragments to server players and then compacts their fragment inventories when
 * certain player events fire. Login, respawn and dimension changes call deliverThenCompact and
 * then sync right away. A pickup always delivers pending fragments, but it compacts only when the
 * picked stack was a fragment or the delivery added mass. A container close is not handled when it
 * happens. queueContainerClose records a due tick for the player in a per-server CloseQueue, and
 * the post-tick handler collects the due players under the CLOSE_QUEUES lock and runs their work
 * after releasing it. A logout clears both the pending entry and the cooldown entry for that
 * player.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Re-compacts fragment inventories on server-side player triggers.
 *
 * <p>Ordinary container closures are coalesced to the next server tick and run at most once per
 * player per ten-tick cooldown. Login, respawn, dimension changes and relevant pickups run
 * immediately. Logging out drops any queued close for that player.</p>
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class FragmentAutoCompactEvents {
    /**
     * Minimum gap between two close-triggered runs for one player. After a run at tick 100, the
     * next close-triggered run is due no earlier than tick 110.
     */
    static final int CONTAINER_CLOSE_MIN_INTERVAL_TICKS = 10;

    /**
     * Every read and write happens inside synchronized (CLOSE_QUEUES), because WeakHashMap is not
     * thread-safe. The weak keys let an entry disappear once its server instance is no longer
     * strongly referenced elsewhere.
     */
    private static final Map<MinecraftServer, CloseQueue> CLOSE_QUEUES = new WeakHashMap<>();

    private FragmentAutoCompactEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFragmentPickup(ItemEntityPickupEvent.Post event) {
        // Only server-side players take part; client-side entities return here before any delivery
        // runs.
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) return;

        PendingFragmentDeliveryService.DeliveryResult result =
                PendingFragmentDeliveryService.deliverPending(serverPlayer);
        // The delivery above has already run at this point. Compaction happens only if the
        // picked-up stack was a fragment or the delivery put a positive mass into the inventory.
        if (SurfaceMaterialFragment.isFragmentItem(event.getOriginalStack())
                || result.inventoryMassUnits() > 0L) {
            FragmentAutoCompactApi.compactIfEnabled(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Delivery and compaction finish before sync, so sync runs against the updated
            // inventory.
            PendingFragmentDeliveryService.deliverThenCompact(serverPlayer);
            FragmentAutoCompactApi.sync(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            PendingFragmentDeliveryService.deliverThenCompact(serverPlayer);
            FragmentAutoCompactApi.sync(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            PendingFragmentDeliveryService.deliverThenCompact(serverPlayer);
            FragmentAutoCompactApi.sync(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        // Clears both the pending close and the cooldown entry, so a player who reconnects starts
        // with no cooldown.
        removeQueuedPlayer(serverPlayer);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        // LOWEST priority lets this handler run after the other handlers of the close event.
        queueContainerClose(serverPlayer);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        List<UUID> duePlayers = new ArrayList<>();

        // The lock covers only the bookkeeping of the maps. Delivery and compaction run in the
        // loop below, after the lock is released.
        synchronized (CLOSE_QUEUES) {
            CloseQueue queue = CLOSE_QUEUES.get(server);
            if (queue == null) return;

            Iterator<Map.Entry<UUID, Integer>> iterator = queue.pendingDueTick.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Integer> entry = iterator.next();
                // An entry whose tick has not been reached stays queued for a later server tick.
                if (!tickReached(now, entry.getValue())) continue;
                duePlayers.add(entry.getKey());
                // The dispatch tick is recorded as the last run before the player is checked, so
                // it becomes the base for the next cooldown.
                queue.lastRunTick.put(entry.getKey(), now);
                iterator.remove();
            }

            // Entries leave lastRunTick only through removeQueuedPlayer. A queue therefore stays
            // in the map while any player who already had a run remains connected.
            if (queue.pendingDueTick.isEmpty() && queue.lastRunTick.isEmpty()) {
                CLOSE_QUEUES.remove(server);
            }
        }

        for (UUID playerId : duePlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // The player was dispatched but is gone, so both of that player's entries are dropped
            // and no compaction runs.
            if (player == null || player.hasDisconnected()) {
                removeQueuedPlayer(server, playerId);
            } else {
                PendingFragmentDeliveryService.deliverThenCompact(player);
            }
        }
    }

    private static void queueContainerClose(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Closes seen with no server, or off the server thread, are ignored and never queued.
        if (server == null || !server.isSameThread()) return;

        int now = server.getTickCount();
        synchronized (CLOSE_QUEUES) {
            CloseQueue queue = CLOSE_QUEUES.computeIfAbsent(server, ignored -> new CloseQueue());
            Integer lastRun = queue.lastRunTick.get(player.getUUID());
            int due = nextContainerCloseDueTick(now, lastRun);
            // A second close before the first one runs does not add an entry. It keeps whichever
            // due tick comes sooner, so several closes collapse into one run.
            queue.pendingDueTick.merge(
                    player.getUUID(),
                    due,
                    (existing, candidate) -> earlierTick(now, existing, candidate)
            );
        }
    }

    private static void removeQueuedPlayer(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server != null) {
            removeQueuedPlayer(server, player.getUUID());
        }
    }

    private static void removeQueuedPlayer(MinecraftServer server, UUID playerId) {
        synchronized (CLOSE_QUEUES) {
            CloseQueue queue = CLOSE_QUEUES.get(server);
            if (queue == null) return;
            queue.pendingDueTick.remove(playerId);
            queue.lastRunTick.remove(playerId);

            if (queue.pendingDueTick.isEmpty() && queue.lastRunTick.isEmpty()) {
                CLOSE_QUEUES.remove(server);
            }
        }
    }

    /** The next safe tick for a newly observed close, including cooldown from the previous run. */
    static int nextContainerCloseDueTick(int now, Integer lastRunTick) {
        // Without a previous run, the close runs on the very next tick. With now 50 and no entry,
        // the result is 51.
        int nextTick = now + 1;
        if (lastRunTick == null) return nextTick;

        int cooldownUntil = lastRunTick + CONTAINER_CLOSE_MIN_INTERVAL_TICKS;
        // With now 103 and a last run at 100, the next tick is 104 and the cooldown lasts until
        // 110. Because 104 has not reached 110, the result is 110. With now 120 the result is 121.
        return tickReached(nextTick, cooldownUntil) ? nextTick : cooldownUntil;
    }

    /** Wrap-aware Minecraft tick comparison. */
    static boolean tickReached(int now, int dueTick) {
        // The int subtraction wraps, so the test stays right across overflow as long as the two
        // ticks are less than 2^31 apart. With now equal to Integer.MIN_VALUE and due equal to
        // Integer.MAX_VALUE, the difference wraps to 1, so the tick counts as reached.
        return now - dueTick >= 0;
    }

    private static int earlierTick(int now, int first, int second) {
        // The two ticks are compared as offsets from now, so wrapping cannot flip the order. On a
        // tie the first argument wins, which in merge is the existing tick.
        return first - now <= second - now ? first : second;
    }

    /**
     * Holds two maps for one server. pendingDueTick maps each waiting player to the tick their run
     * is due. lastRunTick maps each player to the tick their last close-triggered run was
     * dispatched, and it drives the cooldown.
     */
    private static final class CloseQueue {
        private final Map<UUID, Integer> pendingDueTick = new HashMap<>();
        private final Map<UUID, Integer> lastRunTick = new HashMap<>();
    }
}
