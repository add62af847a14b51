/*
 * Lets a client ask the server to turn fragment auto-compaction on or off for that client's own
 * player. sendToServer sends the flag, and the codec writes it as a single boolean. handleServer
 * applies it through FragmentAutoCompactApi only when the sender is a server player and the rate
 * limiter allows the toggle.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.FragmentAutoCompactApi;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client → server: turn fragment auto-compaction on or off for the sending player (rate-limited). */
public record FragmentAutoCompactSetPacket(boolean enabled) implements CustomPacketPayload {
    /**
     * Cooldown passed to the rate limiter. At Minecraft's 20 ticks per second, 5 ticks is a
     * quarter of a second.
     */
    private static final int SETTINGS_COOLDOWN_TICKS = 5;

    public static final Type<FragmentAutoCompactSetPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "fragment_auto_compact_set"));

    public static final StreamCodec<FriendlyByteBuf, FragmentAutoCompactSetPacket> STREAM_CODEC =
            StreamCodec.ofMember(FragmentAutoCompactSetPacket::encode, FragmentAutoCompactSetPacket::decode);

    private void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
    }

    private static FragmentAutoCompactSetPacket decode(FriendlyByteBuf buffer) {
        return new FragmentAutoCompactSetPacket(buffer.readBoolean());
    }

    public static void sendToServer(boolean enabled) {
        PacketDistributor.sendToServer(new FragmentAutoCompactSetPacket(enabled));
    }

    public static void handleServer(FragmentAutoCompactSetPacket packet, IPayloadContext context) {
        // The instanceof test runs first, so the limiter is only consulted for server players. A
        // request the limiter refuses is dropped without any reply.
        if (context.player() instanceof ServerPlayer player
                && SculptPacketRateLimiter.allowFragmentToggle(player, SETTINGS_COOLDOWN_TICKS)) {
            FragmentAutoCompactApi.setEnabled(player, packet.enabled);
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
