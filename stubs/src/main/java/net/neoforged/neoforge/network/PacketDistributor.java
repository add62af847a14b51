// Stand-in for NeoForge's PacketDistributor (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * There is no network: each payload (or vanilla packet sent on a player's connection) goes, one
 * receiving player at a time, to a sink that a host or test sets; by default it is dropped.
 */
public final class PacketDistributor {
    /** One send: to the server (player null) or to a client player. */
    public record Sent(PacketFlow flow, ServerPlayer player, Object packet) {
    }

    private static volatile Consumer<Sent> sink = sent -> { };

    public static void setSink(Consumer<Sent> newSink) { sink = newSink; }
    public static void deliver(PacketFlow flow, ServerPlayer player, Object packet) { sink.accept(new Sent(flow, player, packet)); }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(PacketFlow.SERVERBOUND, null, payload);
        for (CustomPacketPayload p : payloads) deliver(PacketFlow.SERVERBOUND, null, p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(PacketFlow.CLIENTBOUND, player, payload);
        for (CustomPacketPayload p : payloads) deliver(PacketFlow.CLIENTBOUND, player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) sendTo(server.getPlayerList().getPlayers(), payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendTo(level.players().stream().filter(p -> p.getChunkTrackingView().contains(chunk)).toList(), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            ChunkPos chunk = entity.chunkPosition();
            sendTo(level.players().stream().filter(p -> p == entity || p.getChunkTrackingView().contains(chunk)).toList(), payload, payloads);
        }
    }

    private static void sendTo(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players) sendToPlayer(player, payload, payloads);
    }
}
