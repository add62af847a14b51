/*
 * Carries one sculpt-volume patch for a block position over the network, together with a tool
 * kind, epoch, revision and an optional diagnostic session and correlation pair. The codec writes
 * and reads the fields in one fixed order and checks the kind, epoch, revision and patch on both
 * sides. Decoding rebuilds the patch through the record constructor, which clears the diagnostic
 * pair unless both values are positive. On the client, handleClient passes a decoded packet with
 * the player's level to ClientSculptVolumeSync, and replayPending asks it to replay for a
 * client-side block entity.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.sculpt.ClientSculptVolumeSync;
import com.draritix.objanim.common.sculpt.SculptVolumeField;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SculptVolumeDeltaPacket(BlockPos pos,
                                      byte kind,
                                      long epoch,
                                      long revision,
                                      SculptVolumeField.Patch patch,
                                      long diagnosticSession,
                                      long diagnosticCorrelation) implements CustomPacketPayload {
    public static final byte KIND_PICKAXE = 0;
    public static final byte KIND_SHOVEL = 1;

    public static final Type<SculptVolumeDeltaPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "sculpt_volume_delta"));

    public static final StreamCodec<FriendlyByteBuf, SculptVolumeDeltaPacket> STREAM_CODEC =
        StreamCodec.of(SculptVolumeDeltaPacket::encode, SculptVolumeDeltaPacket::decode);

    /**
     * Both values must be positive to be kept: session 5 with correlation 0 becomes 0 and 0, so a
     * half-set cause never survives.
     */
    public SculptVolumeDeltaPacket {
        if (diagnosticSession <= 0L || diagnosticCorrelation <= 0L) {
            diagnosticSession = 0L;
            diagnosticCorrelation = 0L;
        }
    }

    /** Creates a packet without a diagnostic cause. */
    public SculptVolumeDeltaPacket(BlockPos pos, byte kind, long epoch, long revision,
                                   SculptVolumeField.Patch patch) {
        this(pos, kind, epoch, revision, patch, 0L, 0L);
    }

    /**
     * Throws before anything is written when the kind or patch is bad, so an invalid packet leaves
     * the buffer unchanged.
     */
    private static void encode(FriendlyByteBuf buffer, SculptVolumeDeltaPacket packet) {
        if (packet.kind != KIND_PICKAXE && packet.kind != KIND_SHOVEL) {
            throw new IllegalArgumentException("Unknown sculpt-volume kind: " + packet.kind);
        }
        if (packet.epoch == 0L || packet.revision < 0L
                || packet.patch == null || !packet.patch.isValid()) {
            throw new IllegalArgumentException("Invalid sculpt-volume patch");
        }
        buffer.writeBlockPos(packet.pos);
        buffer.writeByte(packet.kind);
        buffer.writeLong(packet.epoch);
        buffer.writeVarLong(packet.revision);
        // Bounds travel as single bytes and are read back unsigned, so values from 0 to 255 round
        // trip, and a valid patch stays within 9.
        buffer.writeByte(packet.patch.minX());
        buffer.writeByte(packet.patch.minY());
        buffer.writeByte(packet.patch.minZ());
        buffer.writeByte(packet.patch.width());
        buffer.writeByte(packet.patch.height());
        buffer.writeByte(packet.patch.depth());
        buffer.writeByteArray(packet.patch.values());
        // The constructor has already zeroed non-positive values; Math.max keeps negatives off the
        // wire in any case.
        buffer.writeLong(Math.max(0L, packet.diagnosticSession));
        buffer.writeLong(Math.max(0L, packet.diagnosticCorrelation));
    }

    private static SculptVolumeDeltaPacket decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        byte kind = buffer.readByte();
        long epoch = buffer.readLong();
        long revision = buffer.readVarLong();
        int minX = buffer.readUnsignedByte();
        int minY = buffer.readUnsignedByte();
        int minZ = buffer.readUnsignedByte();
        int width = buffer.readUnsignedByte();
        int height = buffer.readUnsignedByte();
        int depth = buffer.readUnsignedByte();
        // A full 9x9x9 patch gives 729; with each side at most 255, the product cannot overflow an
        // int.
        int expected = width * height * depth;
        // Everything is checked before the payload is read: minX 8 with width 2 gives 10 > 9 and
        // fails.
        if ((kind != KIND_PICKAXE && kind != KIND_SHOVEL) || epoch == 0L || revision < 0L
                || width <= 0 || height <= 0 || depth <= 0
                || minX + width > 9
                || minY + height > 9
                || minZ + depth > 9
                || expected > 729) {
            throw new IllegalArgumentException("Malformed sculpt-volume patch");
        }
        // The 729 cap lets readByteArray refuse a longer length prefix before allocating; the
        // exact size is checked next.
        byte[] values = buffer.readByteArray(
            729);
        if (values.length != expected)
            throw new IllegalArgumentException("Wrong sculpt-volume payload size");
        long diagnosticSession = buffer.readLong();
        long diagnosticCorrelation = buffer.readLong();
        return new SculptVolumeDeltaPacket(pos, kind, epoch, revision,
            new SculptVolumeField.Patch(minX, minY, minZ, width, height, depth, values),
            diagnosticSession, diagnosticCorrelation);
    }

    /** Returns a copy carrying the given diagnostic cause. */
    public SculptVolumeDeltaPacket withDiagnostic(long session, long correlation) {
        // Goes through the compact constructor, so a non-positive session or correlation clears
        // both.
        return new SculptVolumeDeltaPacket(
                pos, kind, epoch, revision, patch, session, correlation);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(SculptVolumeDeltaPacket packet, IPayloadContext context) {
        // Drops the packet when there is no player or level to apply it to.
        if (context.player() == null || context.player().level() == null) return;
        ClientSculptVolumeSync.accept(context.player().level(), packet);
    }

    public static void replayPending(BlockEntity blockEntity) {
        // Returns early on null input or a server-side level, so replay runs only on the client.
        if (blockEntity == null || blockEntity.getLevel() == null || !blockEntity.getLevel().isClientSide()) return;
        ClientSculptVolumeSync.replay(blockEntity);
    }
}
