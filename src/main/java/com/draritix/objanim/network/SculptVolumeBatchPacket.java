/*
 * Carries a batch of per-block sculpt-volume updates from the server to clients. Each entry is a
 * full 9×9×9 snapshot, a removal, or a delta patch. The canonical constructor checks batch size,
 * entry shape, volume kinds and duplicate positions. Encode repeats those checks, and decode
 * rebuilds packets through the same constructor, so malformed input from either side fails with
 * IllegalArgumentException. Server-side senders pick the smallest route: a compact delta packet
 * for a lone homogeneous delta, one batch for all trackers of a single chunk, or a filtered batch
 * per player when entries span chunks. The client handler passes accepted batches to
 * ClientSculptVolumeSync.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.sculpt.ClientSculptVolumeSync;
import com.draritix.objanim.common.sculpt.SculptVolumeField.Patch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The kind is 0 or 1 for a homogeneous batch, or KIND_MIXED when every entry carries its own kind.
 */
public record SculptVolumeBatchPacket(byte kind, List<Entry> entries, long diagnosticSession,
                                      long diagnosticCorrelation)
        implements CustomPacketPayload {
    /**
     * Upper bound on entries per batch, enforced on construction, encode and decode alike.
     */
    public static final int MAX_ENTRIES = 160;
    public static final byte KIND_MIXED = 2;
    /**
     * Entry-level sentinel meaning "use the packet's kind"; it is only valid inside a homogeneous
     * batch.
     */
    private static final byte ENTRY_KIND_INHERIT = -1;
    public static final CustomPacketPayload.Type<SculptVolumeBatchPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "sculpt_volume_batch"));
    public static final StreamCodec<FriendlyByteBuf, SculptVolumeBatchPacket> STREAM_CODEC =
            StreamCodec.of(SculptVolumeBatchPacket::encode, SculptVolumeBatchPacket::decode);

    /**
     * Builds a batch with no diagnostic pair; both values become zero.
     */
    public SculptVolumeBatchPacket(byte kind, List<Entry> entries) {
        this(kind, entries, 0L, 0L);
    }

    public SculptVolumeBatchPacket {
        validatePacketKind(kind);
        if (entries == null || entries.isEmpty() || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid sculpt-volume batch size");
        }
        // The list is copied so that later changes to the caller's list cannot bypass the checks
        // below.
        entries = List.copyOf(entries);
        // A diagnostic pair is kept only when both values are positive; if either is zero or
        // negative, both are cleared together.
        if (diagnosticSession <= 0L || diagnosticCorrelation <= 0L) {
            diagnosticSession = 0L;
            diagnosticCorrelation = 0L;
        }
        // Positions are compared by their packed long form. A second entry for the same block,
        // such as two entries at (5, 64, -3), is rejected.
        Set<Long> positions = new HashSet<>(entries.size() * 2);
        for (Entry entry : entries) {
            validateEntry(entry);
            // Called only for its checks: it throws when an entry kind is invalid or contradicts a
            // homogeneous packet kind.
            effectiveKind(kind, entry);
            if (!positions.add(entry.pos().asLong())) {
                throw new IllegalArgumentException("Duplicate sculpt-volume batch position");
            }
        }
    }

    /**
     * Wire layout: packet kind, entry count, then each entry, then the two diagnostic longs.
     * Decode reads the fields in exactly this order, so both methods must change together.
     */
    private static void encode(FriendlyByteBuf buffer, SculptVolumeBatchPacket packet) {
        validatePacketKind(packet.kind);
        if (packet.entries == null || packet.entries.isEmpty() || packet.entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid sculpt-volume batch size");
        }
        buffer.writeByte(packet.kind);
        buffer.writeVarInt(packet.entries.size());
        Set<Long> positions = new HashSet<>(packet.entries.size() * 2);
        for (Entry entry : packet.entries) {
            validateEntry(entry);
            if (!positions.add(entry.pos().asLong())) {
                throw new IllegalArgumentException("Duplicate sculpt-volume batch position");
            }
            byte entryKind = effectiveKind(packet.kind, entry);
            // The per-entry kind byte is written only in mixed batches; homogeneous batches rely
            // on the packet kind.
            if (packet.kind == KIND_MIXED) {
                buffer.writeByte(entryKind);
            }
            buffer.writeBlockPos(entry.pos());
            buffer.writeLong(entry.epoch());
            buffer.writeVarLong(entry.revision());
            // Bit 1 marks a full snapshot, bit 2 a removal, and bit 4 install-from-air. For
            // example, an install-from-air snapshot is 1|4 = 5 and a removal is 2.
            int flags = (entry.fullSnapshot() ? 1 : 0)
                    | (entry.removed() ? 2 : 0)
                    | (entry.installFromAir() ? 4 : 0);
            buffer.writeByte(flags);
            // Only snapshots and removals carry the original block state; validateEntry has
            // already rejected deltas that carry one.
            if (entry.fullSnapshot() || entry.removed()) {
                int stateId = Block.getId(entry.originalState());
                // The id must map back to the same state object, so a state missing from the
                // registry cannot be sent as some other state.
                if (stateId < 0 || Block.stateById(stateId) != entry.originalState()) {
                    throw new IllegalArgumentException("Unregistered sculpt-volume original state");
                }
                buffer.writeVarInt(stateId);
            }
            // Removals carry no patch, so nothing follows their flags and state id.
            if (!entry.removed()) {
                writePatch(buffer, entry.patch());
            }
        }
        buffer.writeLong(packet.diagnosticSession);
        buffer.writeLong(packet.diagnosticCorrelation);
    }

    /**
     * Reads fields in encode's order, checks each as it arrives, and then hands the entries to the
     * canonical constructor for the full entry checks.
     */
    private static SculptVolumeBatchPacket decode(FriendlyByteBuf buffer) {
        byte kind = buffer.readByte();
        validatePacketKind(kind);
        int count = buffer.readVarInt();
        if (count <= 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Malformed sculpt-volume batch size");
        }
        List<Entry> entries = new ArrayList<>(count);
        Set<Long> positions = new HashSet<>(count * 2);
        for (int i = 0; i < count; i++) {
            // In a homogeneous batch no kind byte is on the wire, so the entry gets the inherit
            // sentinel. The constructor resolves it to the packet kind.
            byte entryKind = kind == KIND_MIXED ? buffer.readByte() : ENTRY_KIND_INHERIT;
            if (kind == KIND_MIXED) {
                validateKind(entryKind);
            }
            // Duplicates are rejected here, before the rest of the entry is read.
            BlockPos pos = buffer.readBlockPos().immutable();
            if (!positions.add(pos.asLong())) {
                throw new IllegalArgumentException("Duplicate sculpt-volume batch position");
            }
            long epoch = buffer.readLong();
            long revision = buffer.readVarLong();
            int flags = buffer.readUnsignedByte();
            // Rejects unknown bits, snapshot and removal together (3), and install-from-air
            // without snapshot. For example, 4 alone fails but 5 passes.
            if ((flags & ~7) != 0
                    || (flags & 3) == 3
                    || ((flags & 4) != 0 && (flags & 1) == 0)) {
                throw new IllegalArgumentException("Malformed sculpt-volume batch flags");
            }
            boolean fullSnapshot = (flags & 1) != 0;
            boolean removed = (flags & 2) != 0;
            boolean installFromAir = (flags & 4) != 0;
            BlockState originalState = null;
            if (fullSnapshot || removed) {
                int stateId = buffer.readVarInt();
                if (stateId < 0) {
                    throw new IllegalArgumentException("Invalid sculpt-volume state id");
                }
                originalState = Block.stateById(stateId);
                if (originalState == null || Block.getId(originalState) != stateId) {
                    throw new IllegalArgumentException("Unknown sculpt-volume original state");
                }
            }
            // A removal has no patch bytes; every other entry must be followed by one.
            Patch patch = removed ? null : readPatch(buffer);
            entries.add(new Entry(pos, epoch, revision, fullSnapshot, removed, originalState, patch, entryKind,
                    installFromAir));
        }
        long diagnosticSession = buffer.readLong();
        long diagnosticCorrelation = buffer.readLong();
        // The canonical constructor re-runs validateEntry, so the patch's own isValid and the
        // snapshot-shape rules also apply to decoded data.
        return new SculptVolumeBatchPacket(kind, entries, diagnosticSession, diagnosticCorrelation);
    }

    /**
     * Returns a copy that shares the entries; a non-positive session or correlation clears both.
     */
    public SculptVolumeBatchPacket withDiagnostic(long session, long correlation) {
        return new SculptVolumeBatchPacket(kind, entries, session, correlation);
    }

    /**
     * Each bound is written as a single byte. readPatch reads them back as unsigned values of 0 to
     * 255 before its range check.
     */
    private static void writePatch(FriendlyByteBuf buffer, Patch patch) {
        if (patch == null || !patch.isValid()) {
            throw new IllegalArgumentException("Invalid sculpt-volume batch patch");
        }
        buffer.writeByte(patch.minX());
        buffer.writeByte(patch.minY());
        buffer.writeByte(patch.minZ());
        buffer.writeByte(patch.width());
        buffer.writeByte(patch.height());
        buffer.writeByte(patch.depth());
        // The values array is length-prefixed, which is what lets readPatch cap and compare its
        // size.
        buffer.writeByteArray(patch.values());
    }

    private static Patch readPatch(FriendlyByteBuf buffer) {
        int minX = buffer.readUnsignedByte();
        int minY = buffer.readUnsignedByte();
        int minZ = buffer.readUnsignedByte();
        int width = buffer.readUnsignedByte();
        int height = buffer.readUnsignedByte();
        int depth = buffer.readUnsignedByte();
        // The patch box must fit inside a 9×9×9 cell grid. For example, minX 3 with width 6
        // reaches 9 and passes, while minX 4 with width 6 reaches 10 and fails.
        if (width <= 0 || height <= 0 || depth <= 0
                || minX + width > 9
                || minY + height > 9
                || minZ + depth > 9) {
            throw new IllegalArgumentException("Malformed sculpt-volume batch patch bounds");
        }
        // One value per cell. A 2×3×4 patch therefore needs exactly 24 bytes.
        int expected = width * height * depth;
        if (expected > 729) {
            throw new IllegalArgumentException("Oversized sculpt-volume batch patch");
        }
        // The length prefix is capped at 729 while reading, so a huge declared length fails before
        // the size comparison.
        byte[] values = buffer.readByteArray(729);
        if (values.length != expected) {
            throw new IllegalArgumentException("Wrong sculpt-volume batch payload size");
        }
        return new Patch(minX, minY, minZ, width, height, depth, values);
    }

    /**
     * The only volume kinds an entry or a homogeneous packet may use are 0 and 1.
     */
    private static void validateKind(byte kind) {
        if (kind != 0 && kind != 1) {
            throw new IllegalArgumentException("Unknown sculpt-volume batch kind: " + kind);
        }
    }

    /**
     * Accepts 0, 1 or KIND_MIXED at packet level.
     */
    private static void validatePacketKind(byte kind) {
        if (kind != KIND_MIXED) {
            validateKind(kind);
        }
    }

    /**
     * Resolves an entry's kind. A mixed batch returns the entry's own kind, which must be 0 or 1.
     * A homogeneous batch returns the packet kind and accepts only the sentinel or a matching
     * entry kind.
     */
    private static byte effectiveKind(byte packetKind, Entry entry) {
        byte entryKind = entry.volumeKind();
        if (packetKind == KIND_MIXED) {
            validateKind(entryKind);
            return entryKind;
        }
        if (entryKind != ENTRY_KIND_INHERIT && entryKind != packetKind) {
            throw new IllegalArgumentException("Entry kind conflicts with homogeneous batch");
        }
        validateKind(packetKind);
        return packetKind;
    }

    private static void validateEntry(Entry entry) {
        // Every entry needs a position, a non-zero epoch and a non-negative revision. It cannot be
        // both snapshot and removal, and install-from-air requires a surviving full snapshot.
        if (entry == null
                || entry.pos() == null
                || entry.epoch() == 0L
                || entry.revision() < 0L
                || (entry.fullSnapshot() && entry.removed())
                || (entry.installFromAir() && (!entry.fullSnapshot() || entry.removed()))) {
            throw new IllegalArgumentException("Invalid sculpt-volume batch entry");
        }
        // A removal must name a non-air original state and carry no patch.
        if (entry.removed()) {
            if (entry.originalState() == null || entry.originalState().isAir() || entry.patch() != null) {
                throw new IllegalArgumentException("Malformed sculpt-volume removal");
            }
            return;
        }
        if (entry.patch() == null || !entry.patch().isValid()) {
            throw new IllegalArgumentException("Invalid sculpt-volume batch patch");
        }
        // A full snapshot must cover the whole grid from origin 0,0,0 with 729 values and carry a
        // non-air original state.
        if (entry.fullSnapshot()) {
            Patch patch = entry.patch();
            if (entry.originalState() == null || entry.originalState().isAir()
                    || patch.minX() != 0 || patch.minY() != 0 || patch.minZ() != 0
                    || patch.width() != 9
                    || patch.height() != 9
                    || patch.depth() != 9
                    || patch.valueCount() != 729) {
                throw new IllegalArgumentException("Malformed sculpt-volume full snapshot");
            }
        } else if (entry.originalState() != null) {
            throw new IllegalArgumentException("Delta entry must not carry an original state");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reports the kind an entry resolves to: its own kind in a mixed batch, otherwise the packet
     * kind.
     */
    public byte kindAt(int index) {
        if (index < 0 || index >= entries.size()) {
            throw new IndexOutOfBoundsException(index);
        }
        return effectiveKind(kind, entries.get(index));
    }

    /**
     * Drops the packet when no player or level is available on the receiving side.
     */
    public static void handleClient(SculptVolumeBatchPacket packet, IPayloadContext context) {
        if (packet == null || context.player() == null || context.player().level() == null) {
            return;
        }
        ClientSculptVolumeSync.acceptBatch(context.player().level(), packet);
    }

    /**
     * Sends without diagnostics.
     */
    public static void sendToTrackingPlayers(ServerLevel level, byte kind, List<Entry> entries) {
        sendToTrackingPlayers(level, kind, entries, 0L, 0L);
    }

    /**
     * A null level or a null or empty list is ignored silently. Invalid entries, or more than
     * MAX_ENTRIES, make the constructor throw.
     */
    public static void sendToTrackingPlayers(ServerLevel level, byte kind, List<Entry> entries,
                                             long diagnosticSession, long diagnosticCorrelation) {
        if (level == null || entries == null || entries.isEmpty()) {
            return;
        }
        SculptVolumeBatchPacket complete = new SculptVolumeBatchPacket(
                kind, entries, diagnosticSession, diagnosticCorrelation);
        sendToTrackingPlayers(level, complete);
    }

    /**
     * Pairs an entry with the volume kind it should carry in a mixed batch.
     */
    public record KindedEntry(byte kind, Entry entry) {
    }

    public static void sendMixedToTrackingPlayers(ServerLevel level, List<KindedEntry> entries) {
        sendMixedToTrackingPlayers(level, entries, 0L, 0L);
    }

    public static void sendMixedToTrackingPlayers(ServerLevel level, List<KindedEntry> entries,
                                                  long diagnosticSession, long diagnosticCorrelation) {
        // Unlike the homogeneous sender, an oversized list is skipped silently here instead of
        // throwing.
        if (level == null || entries == null || entries.isEmpty() || entries.size() > MAX_ENTRIES) {
            return;
        }
        List<Entry> encoded = new ArrayList<>(entries.size());
        for (KindedEntry entry : entries) {
            if (entry == null || entry.entry() == null) {
                throw new IllegalArgumentException("Null mixed sculpt-volume entry");
            }
            validateKind(entry.kind());
            // Stamps each entry with its kind, so the mixed packet's per-entry check sees 0 or 1
            // and not the sentinel.
            encoded.add(entry.entry().withVolumeKind(entry.kind()));
        }
        sendToTrackingPlayers(level, new SculptVolumeBatchPacket(
                KIND_MIXED, encoded, diagnosticSession, diagnosticCorrelation));
    }

    /**
     * Only a homogeneous batch can use the delta packet, because that packet carries a single kind
     * value.
     */
    private static void sendToTrackingPlayers(ServerLevel level, SculptVolumeBatchPacket complete) {
        // A single delta in a homogeneous batch goes out as the compact delta packet.
        if (complete.kind != KIND_MIXED
                && complete.entries.size() == 1
                && complete.entries.getFirst().isDelta()) {
            Entry entry = complete.entries.getFirst();
            PacketDistributor.sendToPlayersTrackingChunk(level,
                    new ChunkPos(entry.pos()),
                    new SculptVolumeDeltaPacket(
                            entry.pos(), complete.kind, entry.epoch(), entry.revision(),
                            entry.patch(), complete.diagnosticSession,
                            complete.diagnosticCorrelation));
            return;
        }
        // Checks whether all entries fall in the first entry's chunk; if so, one batch reaches
        // every tracker of that chunk.
        ChunkPos firstChunk = new ChunkPos(complete.entries.getFirst().pos());
        boolean oneChunk = true;
        for (int i = 1; i < complete.entries.size(); i++) {
            if (!firstChunk.equals(new ChunkPos(complete.entries.get(i).pos()))) {
                oneChunk = false;
            }
        }
        if (oneChunk) {
            PacketDistributor.sendToPlayersTrackingChunk(level, firstChunk, complete);
            return;
        }

        // Entries span several chunks: send each player only the entries in chunks it tracks.
        for (ServerPlayer player : level.players()) {
            List<Entry> visible = null;
            for (Entry entry : complete.entries) {
                // Block to chunk coordinates by arithmetic shift: x = 37 gives chunk 2, and x = -1
                // gives chunk -1.
                if (!player.getChunkTrackingView().contains(
                        entry.pos().getX() >> 4, entry.pos().getZ() >> 4)) {
                    continue;
                }
                if (visible == null) {
                    visible = new ArrayList<>();
                }
                visible.add(entry);
            }
            if (visible != null && !visible.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new SculptVolumeBatchPacket(
                        complete.kind, visible, complete.diagnosticSession,
                        complete.diagnosticCorrelation));
            }
        }
    }

    /**
     * One block's update. Its flags, original state and patch must match one of the three shapes
     * that validateEntry allows.
     */
    public record Entry(BlockPos pos, long epoch, long revision, boolean fullSnapshot,
                        boolean removed, BlockState originalState, Patch patch,
                        byte volumeKind, boolean installFromAir) {
        public Entry(BlockPos pos, long epoch, long revision, boolean fullSnapshot, boolean removed,
                     BlockState originalState, Patch patch) {
            // Convenience constructors default to the inherit kind and no install-from-air.
            this(pos, epoch, revision, fullSnapshot, removed, originalState, patch, ENTRY_KIND_INHERIT, false);
        }

        public Entry(BlockPos pos, long epoch, long revision, boolean fullSnapshot, boolean removed,
                     BlockState originalState, Patch patch, byte volumeKind) {
            this(pos, epoch, revision, fullSnapshot, removed, originalState, patch, volumeKind, false);
        }

        /**
         * Builds a plain delta with only a patch.
         */
        public Entry(BlockPos pos, long epoch, long revision, Patch patch) {
            this(pos, epoch, revision, false, false, null, patch, ENTRY_KIND_INHERIT, false);
        }

        public Entry(BlockPos pos, long epoch, long revision, boolean fullSnapshot, BlockState originalState, Patch patch) {
            this(pos, epoch, revision, fullSnapshot, false, originalState, patch, ENTRY_KIND_INHERIT, false);
        }

        /**
         * Positions are stored immutable, so a mutable position passed in cannot change after
         * validation.
         */
        public Entry {
            if (pos != null) {
                pos = pos.immutable();
            }
        }

        public static Entry fullSnapshot(BlockPos pos, BlockState originalState, long epoch, long revision, Patch patch) {
            return new Entry(pos, epoch, revision, true, false, originalState, patch);
        }

        public static Entry removal(BlockPos pos, BlockState originalState, long epoch, long revision) {
            return new Entry(pos, epoch, revision, false, true, originalState, null);
        }

        /**
         * Only a full snapshot that is not a removal may be marked; everything else is copied
         * unchanged.
         */
        public Entry asInstallFromAir() {
            if (!fullSnapshot || removed) {
                throw new IllegalStateException("Only a surviving full snapshot can install a carrier from AIR");
            }
            return new Entry(pos, epoch, revision, true, false, originalState, patch, volumeKind, true);
        }

        /**
         * True when the entry is neither a snapshot nor a removal, which is the only case the
         * compact delta route accepts.
         */
        public boolean isDelta() {
            return !fullSnapshot && !removed;
        }

        /**
         * Rejects any kind other than 0 or 1, including the inherit sentinel.
         */
        Entry withVolumeKind(byte kind) {
            validateKind(kind);
            return new Entry(pos, epoch, revision, fullSnapshot, removed, originalState, patch, kind,
                    installFromAir);
        }
    }
}
