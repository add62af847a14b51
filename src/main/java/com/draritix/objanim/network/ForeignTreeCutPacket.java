/*
 * Defines the foreign_tree_cut payload, holding a block position, a ring height and a fall yaw in
 * radians. Its codec writes and reads these in that order, so the type can still be registered and
 * decoded. The sending and handling methods have empty bodies.
 */
package com.draritix.objanim.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Legacy tree-cut packet kept only for payload registration. Sending and handling it do nothing.
 */
@Deprecated(forRemoval = true)
public record ForeignTreeCutPacket(BlockPos pos, float ringY, float fallYawRad) implements CustomPacketPayload {
    /**
     * Shared by TYPE, so this identifier is what both sides match the payload on.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "foreign_tree_cut");
    public static final Type<ForeignTreeCutPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, ForeignTreeCutPacket> STREAM_CODEC =
            StreamCodec.ofMember(ForeignTreeCutPacket::encode, ForeignTreeCutPacket::decode);

    /**
     * Public static pair used by ofMember. The order pos, ringY, fallYawRad must agree between
     * encode and decode.
     */
    public static void encode(ForeignTreeCutPacket p, FriendlyByteBuf buf) {
        buf.writeBlockPos(p.pos);
        buf.writeFloat(p.ringY);
        buf.writeFloat(p.fallYawRad);
    }

    public static ForeignTreeCutPacket decode(FriendlyByteBuf buf) {
        return new ForeignTreeCutPacket(buf.readBlockPos(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The body is empty, so calling this sends nothing.
     */
    @Deprecated(forRemoval = true)
    public static void sendToServer(BlockPos pos, float ringY, float fallYawRad) {
    }

    /**
     * The body is empty, so receiving this payload changes nothing on the server.
     */
    @Deprecated(forRemoval = true)
    public static void handleServer(ForeignTreeCutPacket packet, IPayloadContext ctx) {
    }
}
