/*
 * Carries a piercing bolt impact from the server to nearby clients as a position, a unit travel
 * direction and a variant flag. On the server, sendNear normalizes the travel vector, builds one
 * packet and sends it to each player in that level within range. The client handler passes the
 * fields straight to the VFX, and the codec writes and reads them in one fixed order.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.combat.PiercingBoltVfx;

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
 * Server → Clients (within {@value #VIEW_DISTANCE} blocks): a piercing bolt impact,
 * rendered by {@link com.draritix.objanim.client.combat.PiercingBoltVfx}; {@code bored}
 * selects the variant.
 */
public record PiercingBoltPacket(double x, double y, double z,
                                 float dx, float dy, float dz,
                                 boolean bored) implements CustomPacketPayload {

    public static final Type<PiercingBoltPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "piercing_bolt"));

    public static final StreamCodec<FriendlyByteBuf, PiercingBoltPacket> STREAM_CODEC =
            StreamCodec.ofMember(PiercingBoltPacket::encode, PiercingBoltPacket::decode);

    /**
     * Compared squared against player distance: 72 × 72 = 5184, so a player exactly 72 blocks away
     * still receives the packet.
     */
    private static final double VIEW_DISTANCE = 72.0;

    /**
     * Field order is the wire format, three doubles, three floats and one boolean for 37 bytes,
     * and decode must read in exactly this order.
     */
    private void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.writeBoolean(bored);
    }

    private static PiercingBoltPacket decode(FriendlyByteBuf buf) {
        return new PiercingBoltPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendNear(ServerLevel level, Vec3 at, Vec3 travel, boolean bored) {
        if (level == null || at == null) return;
        // Null travel gives length 0, so the fallback below applies; for example, travel (0, 0, 3)
        // gives length 3 and direction (0, 0, 1).
        double len = travel == null ? 0.0 : travel.length();
        // Straight down when there is no usable travel direction.
        Vec3 dir = len > 1.0e-6
                ? travel.scale(1.0 / len) : new Vec3(0, -1, 0);
        // The direction is narrowed to floats for the wire, while the position stays double.
        PiercingBoltPacket packet = new PiercingBoltPacket(at.x, at.y, at.z,
                (float) dir.x, (float) dir.y, (float) dir.z, bored);
        double rangeSq = VIEW_DISTANCE * VIEW_DISTANCE;
        // level.players() covers only this level, so players in other dimensions never receive it.
        for (ServerPlayer receiver : level.players()) {
            if (receiver.distanceToSqr(at.x, at.y, at.z) > rangeSq) continue;
            PacketDistributor.sendToPlayer(receiver, packet);
        }
    }

    public static void handleClient(PiercingBoltPacket packet) {
        // Returns early outside a physical client, so the client-only VFX call is reached only
        // there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        PiercingBoltVfx.onImpact(packet.x(), packet.y(), packet.z(),
                packet.dx(), packet.dy(), packet.dz(), packet.bored());
    }
}
