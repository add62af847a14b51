package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SurfaceNetJumpIntentState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the server that the client wants to jump on the surface net. The wire format is one
 * boolean. sendToServer always sends true, and the server records the intent only for a true flag
 * with a known player, so false packets are ignored.
 */
public record SurfaceNetJumpIntentPacket(boolean jump) implements CustomPacketPayload {
    public static final Type<SurfaceNetJumpIntentPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "surface_net_jump_intent"));
    public static final StreamCodec<FriendlyByteBuf, SurfaceNetJumpIntentPacket> STREAM_CODEC = StreamCodec.ofMember(
            SurfaceNetJumpIntentPacket::encode,
            SurfaceNetJumpIntentPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(jump);
    }

    private static SurfaceNetJumpIntentPacket decode(FriendlyByteBuf buf) {
        return new SurfaceNetJumpIntentPacket(buf.readBoolean());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Takes no argument, so every packet sent from here carries jump = true.
     */
    public static void sendToServer() {
        PacketDistributor.sendToServer(new SurfaceNetJumpIntentPacket(true));
    }

    public static void handleServer(SurfaceNetJumpIntentPacket packet, IPayloadContext context) {
        // Recording happens once per packet, so the server sees as many intents as packets
        // received.
        if (packet.jump() && context.player() != null) {
            SurfaceNetJumpIntentState.recordIntent(context.player());
        }
    }
}
