/*
 * Keeps the clients' collision settings matched to the server's. Each player is sent a snapshot
 * when they log in. broadcastCurrent reconfigures the loaded collision objects and then sends one
 * fresh snapshot to every connected player.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.collision.ObjCollisionLifecycleRegistry;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative collision settings. Pushes the current snapshot to every
 * client on login and broadcasts it to everyone on demand.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class CollisionSettingsSyncManager {
    private CollisionSettingsSyncManager() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities are sent the snapshot; any other player type is
        // ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, CollisionSettingsSyncPacket.current());
        }
    }

    /** Reconfigure loaded collision objects and push the current settings to every connected player. */
    public static void broadcastCurrent(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Reconfiguration runs before the snapshot is built, so the packet reflects the settings
        // as they stand when it is sent.
        Runnable broadcast = () -> {
            ObjCollisionLifecycleRegistry.reconfigureLoaded(server);
            CollisionSettingsSyncPacket packet = CollisionSettingsSyncPacket.current();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        };
        // On the server thread the work runs immediately. From any other thread it is queued with
        // execute, so the registry changes and the sends always happen on the server thread.
        if (server.isSameThread()) {
            broadcast.run();
        } else {
            server.execute(broadcast);
        }
    }
}
