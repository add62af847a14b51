/*
 * Carries a clash position and an effect flag from the server to the players near it, who replay
 * it as a visual effect. sendNear builds one packet and sends it to each player in the level whose
 * squared distance to the point is within the squared view distance. The codec writes the three
 * coordinates as doubles and then the flag, and decode reads them back in that same order.
 * handleClient returns early unless running on the client distribution, and otherwise passes the
 * fields to ClashVfx.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.combat.ClashVfx;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> nearby clients: a clash happened at {@code (x, y, z)}; {@code bash} selects the effect
 * variant. Clients hand it to ClashVfx.
 */
public record ClashResultPacket(double x, double y, double z, boolean bash)
        implements CustomPacketPayload {

    /**
     * Identifier under which this payload type is registered and matched on both sides of the
     * connection.
     */
    public static final CustomPacketPayload.Type<ClashResultPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "clash_result"));

    /**
     * ofMember pairs the instance encode with the static decode, so the field order in the two
     * methods must stay identical.
     */
    public static final StreamCodec<FriendlyByteBuf, ClashResultPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClashResultPacket::encode, ClashResultPacket::decode);

    /** Only players within this distance receive the clash effect. */
    private static final double VIEW_DISTANCE = 40.0;

    private void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(bash);
    }

    private static ClashResultPacket decode(FriendlyByteBuf buf) {
        return new ClashResultPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean());
    }

    @Override
    @NotNull
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Send a clash effect to every player near {@code at}. */
    public static void sendNear(ServerLevel level, Vec3 at, boolean bash) {
        // A null level or point sends nothing.
        if (level == null || at == null) return;
        ClashResultPacket packet = new ClashResultPacket(at.x, at.y, at.z, bash);
        // Squaring once lets the loop compare squared distances without square roots: 40 gives
        // 1600, so a player 30 blocks away (900) receives the packet and one 41 blocks away (1681)
        // does not.
        double reachSq = VIEW_DISTANCE * VIEW_DISTANCE;
        for (ServerPlayer viewer : level.players()) {
            // Only distances strictly greater than the reach are skipped, so a player exactly 40
            // blocks away still receives it.
            if (viewer.distanceToSqr(at.x, at.y, at.z) > reachSq) continue;
            PacketDistributor.sendToPlayer(viewer, packet);
        }
    }

    public static void handleClient(ClashResultPacket packet) {
        // Keeps the client-only effect code from running on a dedicated server distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ClashVfx.onClash(packet.x(), packet.y(), packet.z(), packet.bash());
    }
}
