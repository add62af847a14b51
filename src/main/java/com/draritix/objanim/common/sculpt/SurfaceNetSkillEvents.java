/*
 * Forwards player lifecycle and tick events to SurfaceNetSkillStats and
 * SurfaceNetSkillSyncManager. On clone, stats are copied from the old player object to the new one
 * and the old object's sync entry is cleared. Login, respawn, dimension change and clone each
 * request an immediate sync. Logout clears the player's entry, and each post-tick hands the player
 * to the sync manager.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.SurfaceNetSkillSyncManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Player lifecycle hooks that keep SurfaceNet skill stats copied and synced. */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SurfaceNetSkillEvents {
    private SurfaceNetSkillEvents() {
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The copy runs before the original's sync entry is cleared and before the new player's
        // sync is requested. The immediate request is therefore made after the new player already
        // holds the copied stats.
        SurfaceNetSkillStats.copy(event.getOriginal(), event.getEntity());
        SurfaceNetSkillSyncManager.clear(event.getOriginal());
        requestImmediate(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        requestImmediate(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        requestImmediate(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        requestImmediate(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SurfaceNetSkillSyncManager.clear(event.getEntity());
    }

    /**
     * LOWEST priority runs this after any higher-priority handlers of the same post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        SurfaceNetSkillSyncManager.tick(event.getEntity());
    }

    private static void requestImmediate(Player player) {
        // Only server-side players are synced. A client-side Player delivered by these events is
        // ignored.
        if (player instanceof ServerPlayer serverPlayer) {
            SurfaceNetSkillSyncManager.requestImmediate(serverPlayer);
        }
    }
}
