/*
 * Carries a requested horizontal dodge direction from client to server. send wraps the two floats
 * in a packet, the codec writes dirX and then dirZ and reads them back in the same order, and
 * handleServer checks the sender and the numbers before calling DodgeService.tryRoll.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.combat.DodgeService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server: perform a dodge roll in the horizontal direction {@code (dirX, dirZ)}.
 * The server hands the request to {@link DodgeService}.
 */
public record DodgeRollPacket(float dirX, float dirZ) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DodgeRollPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "dodge_roll"));

    public static final StreamCodec<FriendlyByteBuf, DodgeRollPacket> STREAM_CODEC =
            StreamCodec.ofMember(DodgeRollPacket::encode, DodgeRollPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        buf.writeFloat(dirX);
        buf.writeFloat(dirZ);
    }

    private static DodgeRollPacket decode(FriendlyByteBuf buf) {
        return new DodgeRollPacket(buf.readFloat(), buf.readFloat());
    }

    @Override
    @NotNull
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Client-side entry point that sends the direction exactly as given.
     */
    public static void send(float dirX, float dirZ) {
        PacketDistributor.sendToServer(new DodgeRollPacket(dirX, dirZ));
    }

    public static void handleServer(DodgeRollPacket packet, IPayloadContext context) {
        // Packets whose context has no server-side player are dropped before any roll is
        // attempted.
        if (!(context.player() instanceof ServerPlayer player)) return;
        float dx = packet.dirX();
        float dz = packet.dirZ();
        // If either component is NaN or infinite, both axes are replaced with zero: (NaN, 1.0)
        // becomes (0, 0). tryRoll is still called, but it only ever receives finite values.
        if (!Float.isFinite(dx) || !Float.isFinite(dz)) {
            dx = 0.0F;
            dz = 0.0F;
        }
        DodgeService.tryRoll(player, dx, dz);
    }
}
