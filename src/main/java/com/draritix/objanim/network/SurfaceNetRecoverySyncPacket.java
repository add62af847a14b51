package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Used in both directions. Server to client, it carries a player's entity id, a recovery phase
 * from 0 to 3 and the remaining and total ticks, which are applied to that entity on the client.
 * Client to server, the same record with phase RISING and zeroed fields asks the server for a
 * rise, and the server acts on nothing else.
 */
public record SurfaceNetRecoverySyncPacket(int playerId, int phase, int remainingTicks, int totalTicks)
        implements CustomPacketPayload {
    /**
     * Phase codes shared by both sides and written as one byte; encode clamps to RISING, so no
     * code above 3 goes on the wire.
     */
    public static final int CLEAR = 0;
    public static final int STUMBLING = 1;
    public static final int DOWNED = 2;
    public static final int RISING = 3;
    public static final Type<SurfaceNetRecoverySyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "surface_net_recovery"));
    public static final StreamCodec<FriendlyByteBuf, SurfaceNetRecoverySyncPacket> STREAM_CODEC = StreamCodec.ofMember(
            SurfaceNetRecoverySyncPacket::encode,
            SurfaceNetRecoverySyncPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        // Negatives are clamped to 0 and the phase to 0–3, so a phase of 7 is sent as RISING and
        // -2 as CLEAR.
        buf.writeVarInt(Math.max(0, playerId));
        buf.writeByte(Math.max(0, Math.min(RISING, phase)));
        buf.writeVarInt(Math.max(0, remainingTicks));
        buf.writeVarInt(Math.max(0, totalTicks));
    }

    private static SurfaceNetRecoverySyncPacket decode(FriendlyByteBuf buf) {
        int playerId = buf.readVarInt();
        int phase = buf.readUnsignedByte();
        int remaining = buf.readVarInt();
        int total = buf.readVarInt();
        // Tick counts are not capped by encode, so both must stay at most 1000 or the receiver
        // throws while decoding.
        if (phase < CLEAR || phase > RISING || remaining > 1_000 || total > 1_000) {
            throw new IllegalArgumentException("Invalid SurfaceNet recovery payload");
        }
        return new SurfaceNetRecoverySyncPacket(playerId, phase, remaining, total);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SurfaceNetRecoverySyncPacket packet, IPayloadContext context) {
        Player receiver = context.player();
        if (receiver == null || receiver.level() == null) return;
        // The id is looked up in the receiver's own level; an unknown id, or one that belongs to a
        // non-player entity, is ignored.
        Entity entity = receiver.level().getEntity(packet.playerId());
        if (entity instanceof Player player) {
            SurfaceNetDownhillFallState.applyAuthoritativePhase(
                    player, packet.phase(), packet.remainingTicks(), packet.totalTicks());
        }
    }

    public static void sendRiseRequest() {
        // The id and tick fields are zero because handleServer reads only the phase and the
        // sending player.
        PacketDistributor.sendToServer(new SurfaceNetRecoverySyncPacket(0, RISING, 0, 0));
    }

    public static void handleServer(SurfaceNetRecoverySyncPacket packet, IPayloadContext context) {
        // Any phase other than RISING from a client is ignored.
        if (packet.phase() == RISING && context.player() != null) {
            SurfaceNetDownhillFallState.requestAuthoritativeRise(context.player());
        }
    }
}
