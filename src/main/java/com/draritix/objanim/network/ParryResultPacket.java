package com.draritix.objanim.network;

import com.draritix.objanim.client.combat.ParryVfx;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Server → Clients (within {@value #VIEW_DISTANCE} blocks of the parry point): a parry,
 * rendered by {@link com.draritix.objanim.client.combat.ParryVfx}. Carries position and
 * horizontal facing only.
 */
public record ParryResultPacket(double x, double y, double z,
                                float nx, float nz) implements CustomPacketPayload {

    public static final Type<ParryResultPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "parry_result"));

    /**
     * Field order in encode and decode must match exactly: three doubles then two floats, 3×8 +
     * 2×4 = 32 bytes per packet.
     */
    public static final StreamCodec<FriendlyByteBuf, ParryResultPacket> STREAM_CODEC =
            StreamCodec.ofMember(ParryResultPacket::encode, ParryResultPacket::decode);

    private static final double VIEW_DISTANCE = 48.0;

    private void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(nx);
        buf.writeFloat(nz);
    }

    private static ParryResultPacket decode(FriendlyByteBuf buf) {
        return new ParryResultPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Send the parry flash, offset from the defender toward the attacker (server side).
     * {@code attacker} may be null: the defender's facing is used then.
     */
    public static void sendNear(ServerLevel level, LivingEntity defender, LivingEntity attacker) {
        // Without a level or defender nothing is sent.
        if (level == null || defender == null) return;
        // Centre at ~60% of body height — over the chest, not the waist.
        double px = defender.getX();
        // A defender 1.8 blocks tall gives py = feet + 1.08.
        double py = defender.getY() + defender.getBbHeight() * 0.6;
        double pz = defender.getZ();

        // Defender→attacker is the facing axis; without an attacker the defender's
        // own facing is used.
        double dx;
        double dz;
        if (attacker != null) {
            dx = attacker.getX() - defender.getX();
            dz = attacker.getZ() - defender.getZ();
        } else {
            // Yaw 0 gives (0, 1), facing +Z. Yaw 90 gives sin = 1, so (dx, dz) = (-1, 0).
            dx = -Math.sin(Math.toRadians(defender.getYRot()));
            dz = Math.cos(Math.toRadians(defender.getYRot()));
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        // An attacker at the same X and Z, directly above or below, gives zero length. Falling
        // back to +Z avoids dividing by zero and sending NaN.
        if (len < 0.0001) {
            dx = 0;
            dz = 1;
            len = 1;
        }
        // Shift half a block along the facing axis.
        final double IN_FRONT = 0.5;
        // An attacker 3 blocks east gives dx = 3, len = 3, so px moves +0.5 and the facing sent is
        // (1, 0).
        px += dx / len * IN_FRONT;
        pz += dz / len * IN_FRONT;
        ParryResultPacket packet = new ParryResultPacket(px, py, pz,
                (float) (dx / len), (float) (dz / len));

        // Squared compare avoids a sqrt per player: 48² = 2304. The range is a sphere around the
        // flash point, so height counts too.
        double rangeSq = VIEW_DISTANCE * VIEW_DISTANCE;
        for (ServerPlayer receiver : level.players()) {
            if (receiver.distanceToSqr(px, py, pz) > rangeSq) {
                continue;
            }
            PacketDistributor.sendToPlayer(receiver, packet);
        }
    }

    public static void handleClient(ParryResultPacket packet) {
        // Keeps the client-only ParryVfx from being reached on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ParryVfx.onParry(packet.x(), packet.y(), packet.z(), packet.nx(), packet.nz());
    }
}
