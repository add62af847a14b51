/*
 * Sends a shockwave from server to client as a position, a kind index, a strength and a seed. The
 * of method flattens a Shockwave into the packet, encode and decode move the fields in a fixed
 * order, and toWave rebuilds the Shockwave on arrival. The client handler hands the rebuilt wave
 * to the client shockwave field, and only on the client distribution.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.shockwave.ClientShockwaveField;
import com.draritix.objanim.common.shockwave.Shockwave;
import com.draritix.objanim.common.shockwave.ShockwaveKind;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * S→C: spawn a {@link Shockwave} at the given world position.
 *
 * <p>The wire carries the {@link ShockwaveKind} ordinal as a byte plus a float
 * {@code strength}; both are round-tripped through {@link Shockwave}.
 */
public record ShockwavePacket(
        double x,
        double y,
        double z,
        byte kind,
        float strength,
        int seed
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShockwavePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "shockwave"));

    /**
     * The ofMember codec calls encode on the packet instance and decode statically. Both use the
     * same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, ShockwavePacket> STREAM_CODEC =
            StreamCodec.ofMember(ShockwavePacket::encode, ShockwavePacket::decode);

    public static ShockwavePacket of(Shockwave wave) {
        // The kind is narrowed to a byte ordinal. The wire format therefore relies on
        // ShockwaveKind keeping the same constant order on both sides.
        return new ShockwavePacket(wave.x(), wave.y(), wave.z(),
                (byte) wave.kind().ordinal(), wave.strength(), wave.seed());
    }

    /** Reconstruct the originating {@link Shockwave}. */
    public Shockwave toWave() {
        // The byte is turned back into a kind through ShockwaveKind.byOrdinal, so whatever that
        // lookup does with an unknown index decides the result here.
        return new Shockwave(x, y, z,
                ShockwaveKind.byOrdinal(kind), strength, seed);
    }

    private void encode(FriendlyByteBuf buf) {
        // Fixed layout of three doubles, one byte, one float and one int, which is 33 bytes. The
        // order must stay in step with decode.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(kind);
        buf.writeFloat(strength);
        buf.writeInt(seed);
    }

    private static ShockwavePacket decode(FriendlyByteBuf buf) {
        double x              = buf.readDouble();
        double y              = buf.readDouble();
        double z              = buf.readDouble();
        byte kind             = buf.readByte();
        float strength        = buf.readFloat();
        int seed              = buf.readInt();
        return new ShockwavePacket(x, y, z, kind, strength, seed);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(ShockwavePacket packet) {
        // Returns at once outside the client distribution, so the client-only shockwave field is
        // reached only there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ClientShockwaveField.spawn(packet.toWave());
    }
}
