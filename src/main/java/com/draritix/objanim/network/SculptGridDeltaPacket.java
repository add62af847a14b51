/*
 * Carries server-made changes to one block's surface grid to the client. Each packet holds a
 * position, a kind tag (pickaxe, shovel or snow), a non-negative revision, up to six rectangular
 * patches on a 17 by 17 grid, and an optional diagnostic session and correlation pair. Encode and
 * decode write and read the same fields in the same order and reject the same malformed input, so
 * a bad packet fails on the sender as well as on the receiver. Snow patches must target the UP
 * face and send one quantized byte per cell, while the other kinds send a sanitized 32-bit word
 * per cell.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.sculpt.ClientSculptVolumeSync;
import com.draritix.objanim.common.sculpt.SculptGridChangeTracker;
import com.draritix.objanim.common.sculpt.SnowCompressionMath;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-authored set of patches for a block's surface grid. */
public record SculptGridDeltaPacket(
        BlockPos pos,
        byte kind,
        long revision,
        SculptGridChangeTracker.Patch[] patches,
        long diagnosticSession,
        long diagnosticCorrelation
) implements CustomPacketPayload {
    /**
     * The diagnostic pair is kept only when both ids are positive; if either is zero or negative,
     * both are reset to 0, so half a pair never survives. For example, (5, -1) becomes (0, 0).
     */
    public SculptGridDeltaPacket {
        if (diagnosticSession <= 0L || diagnosticCorrelation <= 0L) {
            diagnosticSession = 0L;
            diagnosticCorrelation = 0L;
        }
    }

    public SculptGridDeltaPacket(
            BlockPos pos,
            byte kind,
            long revision,
            SculptGridChangeTracker.Patch[] patches) {
        // Builds a packet with no diagnostics, which the compact constructor stores as the zero
        // pair.
        this(pos, kind, revision, patches, 0L, 0L);
    }

    public static final byte KIND_PICKAXE = 0;
    public static final byte KIND_SHOVEL = 1;
    public static final byte KIND_SNOW = 2;

    /**
     * Both sides enforce this cap, and it keeps the count small enough for the single byte that
     * carries it.
     */
    private static final int MAX_PATCHES = 6;
    /**
     * 289 values is one full 17 by 17 face, the largest area a single patch can cover.
     */
    private static final int MAX_PATCH_VALUES = 17 * 17;
    /**
     * Faces travel as enum ordinals, so decode maps them back through this array, and both sides
     * depend on Direction's declaration order.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    public static final CustomPacketPayload.Type<SculptGridDeltaPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("objanim", "sculpt_grid_delta"));

    public static final StreamCodec<FriendlyByteBuf, SculptGridDeltaPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf));

    private static void encode(FriendlyByteBuf buf, SculptGridDeltaPacket packet) {
        // Validation runs before any byte is written, so a rejected packet leaves nothing partial
        // in the buffer.
        if (packet.kind() != KIND_PICKAXE
                && packet.kind() != KIND_SHOVEL
                && packet.kind() != KIND_SNOW) {
            throw new IllegalArgumentException("Unknown sculpt-grid kind: " + packet.kind());
        }
        if (packet.revision() < 0L) {
            throw new IllegalArgumentException("Negative sculpt-grid revision");
        }
        buf.writeBlockPos(packet.pos());
        buf.writeByte(packet.kind());
        buf.writeVarLong(packet.revision());
        var patches = packet.patches();
        // A null patch array encodes as zero patches, and decode then returns an empty array
        // rather than null.
        int count = patches == null ? 0 : patches.length;
        if (count > MAX_PATCHES) {
            throw new IllegalArgumentException("Too many sculpt-grid patches: " + count);
        }
        buf.writeByte(count);
        for (int i = 0; i < count; i++) {
            var patch = patches[i];
            // Each patch must pass isValid, and snow patches must target the top face, mirroring
            // the checks in decode.
            if (patch == null || !patch.isValid()) {
                throw new IllegalArgumentException("Invalid sculpt-grid patch");
            }
            if (packet.kind() == KIND_SNOW && patch.face() != Direction.UP) {
                throw new IllegalArgumentException("Snow patch targets a non-top face");
            }
            buf.writeByte(patch.face().ordinal());
            // Bounds go out as single bytes and decode reads them back as unsigned values from 0
            // to 255 before checking them against the 17-cell grid.
            buf.writeByte(patch.minI());
            buf.writeByte(patch.minJ());
            buf.writeByte(patch.width());
            buf.writeByte(patch.height());
            // Decode reads exactly width times height values, so the stream stays aligned only
            // when rawBits has that many entries.
            for (int bits : patch.rawBits()) {
                if (packet.kind() == KIND_SNOW) {
                    // A snow cell holds a float compression value stored as int bits, and it is
                    // shrunk to one quantized byte, which costs precision but uses a quarter of
                    // the space.
                    float compression = Float.intBitsToFloat(bits);
                    buf.writeByte(SnowCompressionMath.quantizeCompression(compression));
                } else {
                    buf.writeInt(SculptGridChangeTracker.sanitizeDisplacementBits(bits));
                }
            }
        }
        // The ids go out as fixed 8-byte longs, and clamping negatives to 0 matches the compact
        // constructor's reset.
        buf.writeLong(Math.max(0L, packet.diagnosticSession));
        buf.writeLong(Math.max(0L, packet.diagnosticCorrelation));
    }

    private static SculptGridDeltaPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        byte kind = buf.readByte();
        if (kind != KIND_PICKAXE && kind != KIND_SHOVEL && kind != KIND_SNOW) {
            throw new IllegalArgumentException("Unknown sculpt-grid kind: " + kind);
        }
        long revision = buf.readVarLong();
        if (revision < 0L) {
            throw new IllegalArgumentException("Negative sculpt-grid revision");
        }
        // The count is read unsigned, so a corrupt byte gives a value up to 255, which the cap
        // then rejects.
        int count = buf.readUnsignedByte();
        if (count > MAX_PATCHES) {
            throw new IllegalArgumentException("Too many sculpt-grid patches: " + count);
        }
        var patches = new SculptGridChangeTracker.Patch[count];
        for (int patchIndex = 0; patchIndex < count; patchIndex++) {
            int faceOrdinal = buf.readUnsignedByte();
            int minI = buf.readUnsignedByte();
            int minJ = buf.readUnsignedByte();
            int width = buf.readUnsignedByte();
            int height = buf.readUnsignedByte();
            int valueCount = width * height;
            // This rejects unknown faces, empty rectangles and rectangles that run past the grid
            // edge. For example, minI 10 with width 8 reaches 18, which is over 17, so the patch
            // is rejected.
            if (faceOrdinal >= DIRECTIONS.length
                    || minI + width > 17
                    || minJ + height > 17
                    || width <= 0
                    || height <= 0
                    || valueCount > MAX_PATCH_VALUES) {
                throw new IllegalArgumentException("Malformed sculpt-grid patch");
            }
            if (kind == KIND_SNOW && DIRECTIONS[faceOrdinal] != Direction.UP) {
                throw new IllegalArgumentException("Snow patch targets a non-top face");
            }
            int[] rawBits = new int[valueCount];
            for (int i = 0; i < valueCount; i++) {
                // A snow value comes back as the dequantized float's raw bits, so the client sees
                // the quantized value and not the one the server held.
                rawBits[i] = kind == KIND_SNOW
                        ? Float.floatToRawIntBits(SnowCompressionMath
                                .dequantizeCompression(buf.readUnsignedByte()))
                        : SculptGridChangeTracker.sanitizeDisplacementBits(buf.readInt());
            }
            patches[patchIndex] = new SculptGridChangeTracker.Patch(
                    DIRECTIONS[faceOrdinal], minI, minJ, width, height, rawBits);
        }
        long diagnosticSession = buf.readLong();
        long diagnosticCorrelation = buf.readLong();
        // The diagnostic pair passes through the compact constructor again, so a non-positive id
        // read here also clears its partner.
        return new SculptGridDeltaPacket(pos, kind, revision, patches,
                diagnosticSession, diagnosticCorrelation);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SculptGridDeltaPacket packet, IPayloadContext context) {
        // A packet that arrives with no player or level yet is dropped without being applied.
        if (context.player() == null || context.player().level() == null) {
            return;
        }
        Level level = context.player().level();
        ClientSculptVolumeSync.acceptGrid(level, packet);
    }
}
