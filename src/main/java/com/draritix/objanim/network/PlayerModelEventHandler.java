package com.draritix.objanim.network;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles player model synchronization on join/leave events.
 */
@EventBusSubscriber(modid = "objanim")
public class PlayerModelEventHandler {

    private static final Logger LOGGER =
            Logger.getLogger(PlayerModelEventHandler.class.getName());

    /**
     * When a player joins a server, load their model (if any) and broadcast it.
     * Also sync all existing player models to the new player.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. Client-side login events return here.
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        // Failures are only logged, so a bad model config never interrupts the login.
        try {
            String playerUuid = serverPlayer.getUUID().toString();
            LOGGER.info("👤 Player joined: " + playerUuid);

            // Load player model if exists
            UnifiedModelConfig playerConfig =
                    ConfigManager.getInstance().loadModelConfig(playerUuid,
                            UnifiedModelConfig.ModelType.STEVE);

            if (playerConfig != null) {
                // The success line is logged only when publishing reports true.
                if (PlayerModelSyncManager.getInstance().publishServerModel(playerUuid, playerConfig, true)) {
                    LOGGER.info("  ✅ Player model loaded and broadcasted: " + playerUuid);
                }
            } else {
                LOGGER.fine("  No custom model for player: " + playerUuid);
            }

            // Sync all existing player models to this new player
            syncAllPlayerModelsToNewPlayer(serverPlayer);
        } catch (Exception e) {
            LOGGER.warning("⚠️ Failed to sync player model on join: " + e.getMessage());
        }
    }

    /**
     * Send all known player models to a newly joined player.
     */
    private static void syncAllPlayerModelsToNewPlayer(ServerPlayer newPlayer) {
        try {
            int syncedModels = 0;

            for (ServerPlayer otherPlayer : newPlayer.getServer().getPlayerList().getPlayers()) {
                // The joining player's own model was already published above.
                if (otherPlayer.getUUID().equals(newPlayer.getUUID())) continue; // Skip self

                String otherUuid = otherPlayer.getUUID().toString();
                PlayerModelSyncPacket packet =
                        PlayerModelSyncManager.getInstance().packetFor(otherUuid);
                // Players with no model give no packet. They are skipped and not counted.
                if (packet != null) {
                    PacketDistributor.sendToPlayer(newPlayer, packet);
                    syncedModels++;
                }
            }

            if (syncedModels > 0) {
                LOGGER.info("  ✅ Synced " + syncedModels + " player models to new player");
            }
        } catch (Exception e) {
            LOGGER.warning("⚠️ Failed to sync all player models: " + e.getMessage());
        }
    }

    /**
     * Removes the player's model when they leave and tells all players.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        String playerUuid = serverPlayer.getUUID().toString();
        LOGGER.info("👤 Player left: " + playerUuid);

        // Sent to everyone only when removal returns a packet. Otherwise nothing is broadcast.
        PlayerModelRemovePacket tombstone =
                PlayerModelSyncManager.getInstance().removeServerPlayerModel(playerUuid);
        if (tombstone != null) {
            PacketDistributor.sendToAllPlayers(tombstone);
        }
    }
}
