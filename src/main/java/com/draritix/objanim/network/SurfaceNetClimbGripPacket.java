package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the client's climb-grip on/off flag to the server as one boolean. The server stores it for
 * the player, but forces it off whenever SurfaceNetClimbGripState.isWaterBody reports true for
 * that player.
 */
public record SurfaceNetClimbGripPacket(boolean active) implements CustomPacketPayload {
    public static final Type<SurfaceNetClimbGripPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "surface_net_climb_grip"));
    /**
     * ofMember accepts the private instance encode as a value-then-buffer encoder, because the
     * record itself is the value.
     */
    public static final StreamCodec<FriendlyByteBuf, SurfaceNetClimbGripPacket> STREAM_CODEC = StreamCodec.ofMember(
            SurfaceNetClimbGripPacket::encode,
            SurfaceNetClimbGripPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
    }

    private static SurfaceNetClimbGripPacket decode(FriendlyByteBuf buf) {
        return new SurfaceNetClimbGripPacket(buf.readBoolean());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendToServer(boolean active) {
        PacketDistributor.sendToServer(new SurfaceNetClimbGripPacket(active));
    }

    public static void handleServer(SurfaceNetClimbGripPacket packet, IPayloadContext context) {
        // Without a player in the context there is no one to store the state for, so the packet is
        // dropped.
        if (context.player() == null) return;
        // A request to grip can be downgraded to false, but a release always goes through as
        // false.
        boolean active = packet.active() && !SurfaceNetClimbGripState.isWaterBody(context.player());
        SurfaceNetClimbGripState.set(context.player(), active);
    }
}
