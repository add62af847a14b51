package com.draritix.objanim.common.steve;

import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * SteveServerEvents listens for player connection events and synchronizes
 * custom steve models between the server and connecting clients.
 * 
 * Events:
 * - PlayerLoggedInEvent: Load steve from disk and sync to client
 * - PlayerLoggedOutEvent: Save steve to disk
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public class SteveServerEvents {
    private static final Logger LOGGER = Logger.getLogger(SteveServerEvents.class.getName());
    
    /**
     * Listen for player login events to sync steves to the joining player
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check limits handling to server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            LOGGER.info("Player joined: " + player.getName().getString());
            
            UUID playerId = player.getUUID();
            
            // Load player's saved steve data
            SteveModelManager manager = SteveModelManager.getInstance();
            // load only queues a disk read, so the sync and broadcast below work with whatever is
            // already in memory for this player.
            manager.load(playerId);
            
            // Sync all steves to the joining player (server-side)
            SteveNetworkSync.getInstance().syncAllStevesToPlayer(player);
            
            // Also send this player's steve to all others
            SteveNetworkSync.getInstance().broadcastSteveUpdate(playerId);
        }
    }
    
    /**
     * Listen for player logout events to save steve data
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Saving is queued on the manager's executor, and the in-memory entry stays after
            // logout.
            UUID playerId = player.getUUID();
            
            LOGGER.info("Player left: " + player.getName().getString());
            
            // Save this player's steve data to disk
            SteveModelManager.getInstance().save(playerId);
        }
    }
}
