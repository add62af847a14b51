/*
 * Carries the server's auto-compaction flag to the client. The codec writes and reads one boolean,
 * and handleClient hands the value to FragmentAutoCompactClient.acceptServerState. The set packet
 * in the same package carries requests the other way.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.api.FragmentAutoCompactClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** Server → client: authoritative auto-compact enabled state. */
public record FragmentAutoCompactStatusPacket(boolean enabled) implements CustomPacketPayload {

    /**
     * Payload id, distinct from the set packet's id, so the two directions are routed separately.
     */
    public static final Type<FragmentAutoCompactStatusPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "fragment_auto_compact_status"));

    public static final StreamCodec<FriendlyByteBuf, FragmentAutoCompactStatusPacket> STREAM_CODEC =
            StreamCodec.ofMember(FragmentAutoCompactStatusPacket::encode, FragmentAutoCompactStatusPacket::decode);

    private void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
    }

    private static FragmentAutoCompactStatusPacket decode(FriendlyByteBuf buffer) {
        return new FragmentAutoCompactStatusPacket(buffer.readBoolean());
    }

    /**
     * Forwards the flag unchanged, without comparing it to the last request the client sent.
     */
    public static void handleClient(FragmentAutoCompactStatusPacket packet) {
        FragmentAutoCompactClient.acceptServerState(packet.enabled);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
