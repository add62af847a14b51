/*
 * Runs as a standalone main program that boots the Minecraft registries and then checks the
 * sculpt-volume batch and single-delta packets. Each round-trip check encodes a packet into a heap
 * Netty buffer, decodes it, requires that no bytes are left over and compares every field. Each
 * rejection check builds a bad packet or hand-writes bad bytes and requires one specific exception
 * type. Setup must come first: the registries are bootstrapped and DIRT and STONE get network ids
 * before any entry carrying an original block state is encoded. A failed check throws
 * AssertionError, which stops main before the OK line.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.sculpt.SculptVolumeField;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.LoadingModList;

/** Checks the sculpt-volume packet codecs and validation against Minecraft's real block state registry. */
public final class SculptVolumeBatchSelfTest {

    private SculptVolumeBatchSelfTest() {}

    public static void main(String[] args) {
        // Creates an empty loading mod list and detects the game version; both run before
        // Bootstrap.bootStrap, which initialises the vanilla registries that the Blocks and
        // BlockState lookups below use.
        LoadingModList.of(List.of(), List.of(), List.of(), List.of(), Map.of());
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        // These two states are used as original states in later entries, and they need registry
        // ids to be written into a buffer as state ids.
        ensureNetworkStateId(Blocks.DIRT.defaultBlockState());
        ensureNetworkStateId(Blocks.STONE.defaultBlockState());
        verifyPatchImmutability();
        roundTripMaximumBatch();
        roundTripInstallFromAir();
        roundTripMixedKinds();
        roundTripDiagnosticCause();
        roundTripSingleDeltaDiagnosticCause();
        rejectMalformedConstructors();
        rejectMalformedStateId();
        System.out.println("SculptVolumeBatchSelfTest: OK");
    }

    /**
     * Checks that the patch copies in both directions. A later write to the array passed in must
     * not reach the patch, and a write to the array returned by values() must not show up in the
     * next values() call.
     */
    private static void verifyPatchImmutability() {
        byte[] callerOwned = {17, 23};
        SculptVolumeField.Patch patch = new SculptVolumeField.Patch(0, 0, 0, 2, 1, 1, callerOwned);
        callerOwned[0] = 99;
        require(patch.values()[0] == 17, "Patch retained its constructor caller's mutable array");
        byte[] exposed = patch.values();
        exposed[1] = 88;
        require(patch.values()[1] == 23, "Patch exposed its queued payload's mutable array");
    }

    /**
     * Calling this twice, or for a state Bootstrap already numbered, changes nothing; an
     * unregistered state reports a negative id from getId.
     */
    private static void ensureNetworkStateId(BlockState state) {
        // Registers the state only if it has no network id yet.
        if (Block.BLOCK_STATE_REGISTRY.getId(state) < 0) Block.BLOCK_STATE_REGISTRY.add(state);
    }

    /**
     * Builds 160 single-voxel delta entries, which the oversized case below shows is the largest
     * accepted batch, and requires every field to survive the codec. Positions are the base-5
     * digits of i, so all of them differ, as the duplicate rule requires: i = 37 gives x = 2, y =
     * 7 % 5 = 2 and z = 1. z reaches at most 6, so each 1x1x1 patch stays inside the 9-voxel
     * range. Payload bytes run from 255 - 0 down to 255 - 159.
     */
    private static void roundTripMaximumBatch() {
        List<SculptVolumeBatchPacket.Entry> entries = new ArrayList<>(160);
        for (int i = 0; i < 160; i++) {
            int x = i % 5;
            int y = (i / 5) % 5;
            int z = i / 25;
            entries.add(new SculptVolumeBatchPacket.Entry(
                new BlockPos(x, y, z), i + 1L, i, new SculptVolumeField.Patch(
                    x, y, z, 1, 1, 1, new byte[]{(byte) (255 - i)})));
        }
        SculptVolumeBatchPacket packet = new SculptVolumeBatchPacket((byte) 0, entries);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Declared final so the lambda at the end can capture it, and assigned inside the try so
        // the buffer is released even when decoding throws.
        final SculptVolumeBatchPacket decoded;
        try {
            SculptVolumeBatchPacket.STREAM_CODEC.encode(buffer, packet);
            decoded = SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer);
            // Leftover bytes would mean the encoder wrote something the decoder never read, so the
            // two layouts disagree.
            require(!buffer.isReadable(), "codec left unread bytes");
        } finally {
            buffer.release();
        }

        require(decoded.kind() == packet.kind(), "kind changed during codec round trip");
        require(decoded.entries().size() == 160,
            "maximum batch entry count changed");
        for (int i = 0; i < packet.entries().size(); i++) {
            SculptVolumeBatchPacket.Entry expected = packet.entries().get(i);
            SculptVolumeBatchPacket.Entry actual = decoded.entries().get(i);
            require(expected.pos().equals(actual.pos()), "position changed at entry " + i);
            require(expected.epoch() == actual.epoch(), "epoch changed at entry " + i);
            require(expected.revision() == actual.revision(), "revision changed at entry " + i);
            require(expected.fullSnapshot() == actual.fullSnapshot(), "snapshot flag changed at entry " + i);
            require(expected.removed() == actual.removed(), "removal flag changed at entry " + i);
            require(expected.installFromAir() == actual.installFromAir(),
                "AIR-install flag changed at entry " + i);
            // A decoded delta carries no original block state.
            require(actual.originalState() == null, "delta gained an original state at entry " + i);
            require(samePatch(expected.patch(), actual.patch()), "patch changed at entry " + i);
        }
        // Adding to the decoded list must throw UnsupportedOperationException, so a received batch
        // cannot be changed after decoding.
        expectUnsupported(() -> decoded.entries().add(packet.entries().getFirst()),
            "decoded entry list is mutable");
    }

    /**
     * 729 bytes fill the whole 9x9x9 patch, the only extent the checks below accept for a full
     * snapshot; asInstallFromAir then marks the snapshot as installed over air.
     */
    private static void roundTripInstallFromAir() {
        byte[] density = new byte[729];
        Arrays.fill(density, (byte) 0x89);
        SculptVolumeBatchPacket.Entry entry = SculptVolumeBatchPacket.Entry.fullSnapshot(
                new BlockPos(3, 4, 5), Blocks.DIRT.defaultBlockState(), 17L, 23L,
                new SculptVolumeField.Patch(0, 0, 0, 9, 9, 9, density))
                .asInstallFromAir();
        // The kind-converted copy is only inspected here, and the packet below sends the
        // unconverted entry under kind 1.
        require(entry.withVolumeKind((byte) 1).installFromAir(),
                "mixed-kind conversion dropped the AIR-install flag");
        SculptVolumeBatchPacket packet = new SculptVolumeBatchPacket((byte) 1, List.of(entry));

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SculptVolumeBatchPacket.STREAM_CODEC.encode(buffer, packet);
            SculptVolumeBatchPacket decoded = SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer);
            require(!buffer.isReadable(), "AIR-install codec left unread bytes");
            SculptVolumeBatchPacket.Entry actual = decoded.entries().getFirst();
            require(actual.fullSnapshot() && !actual.removed() && actual.installFromAir(),
                    "AIR-install flag/form changed during round trip");
            // Unlike a delta, a full snapshot must come back with its original block state.
            require(actual.originalState().equals(Blocks.DIRT.defaultBlockState())
                    && samePatch(entry.patch(), actual.patch()),
                    "AIR-install payload changed during round trip");
        } finally {
            buffer.release();
        }
    }

    /**
     * Each case must make the packet constructor throw IllegalArgumentException, so a bad batch
     * fails before it is ever encoded. Only one rule is broken per case; the others reuse the
     * valid entry or valid values.
     */
    private static void rejectMalformedConstructors() {
        SculptVolumeField.Patch one = new SculptVolumeField.Patch(0, 0, 0, 1, 1, 1, new byte[]{1});
        SculptVolumeBatchPacket.Entry valid = new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 1L, 1L, one);

        // Same position with a different epoch and revision, so only the duplicate-position rule
        // can fail.
        List<SculptVolumeBatchPacket.Entry> duplicate = List.of(valid,
            new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 2L, 2L, one));
        expectIllegalArgument(() -> new SculptVolumeBatchPacket(
            (byte) 0, duplicate), "duplicate positions were accepted");

        // 161 entries with distinct x and valid epochs and revisions: one more than the 160
        // accepted above, so only the size limit can fail.
        List<SculptVolumeBatchPacket.Entry> oversized = new ArrayList<>(
            161);
        for (int i = 0; i <= 160; i++) {
            oversized.add(new SculptVolumeBatchPacket.Entry(new BlockPos(i, 0, 0), i + 1L, i, one));
        }
        expectIllegalArgument(() -> new SculptVolumeBatchPacket(
            (byte) 0, oversized), "oversized batch was accepted");
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 99, List.of(valid)),
            "unknown kind was accepted");
        // Kind 2 is the mixed kind, where every entry must carry its own kind; valid was built
        // without withVolumeKind and so has none.
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 2,
            List.of(valid)), "mixed batch accepted an entry without its own kind");
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
            List.of(valid.withVolumeKind((byte) 1))),
            "homogeneous batch accepted a conflicting entry kind");
        // Epoch 0 is rejected, while revision 0 is allowed; the maximum batch above uses revision
        // 0 for its first entry.
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 0L, 1L, one))),
            "zero epoch was accepted");
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 1L, -1L, one))),
            "negative revision was accepted");
        // Origin 8 plus width 2 reaches 10, past the 9-voxel edge.
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 1L, 1L,
                    new SculptVolumeField.Patch(8, 8, 8, 2, 1, 1, new byte[]{1, 2})))),
            "out-of-range patch was accepted");

        // A 1x1x1 patch cannot form a full snapshot, which needs the full 9x9x9 extent.
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(SculptVolumeBatchPacket.Entry.fullSnapshot(BlockPos.ZERO, null, 1L, 1L, one))),
            "partial patch was accepted as a full snapshot");
        // Zero-filled, but full-size, so the null original state is what this case tests.
        byte[] full = new byte[729];
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(SculptVolumeBatchPacket.Entry.fullSnapshot(BlockPos.ZERO, null, 1L, 1L,
                    new SculptVolumeField.Patch(0, 0, 0, 9, 9, 9, full)))),
            "null full-snapshot original state was accepted");
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(SculptVolumeBatchPacket.Entry.removal(BlockPos.ZERO, null, 1L, 1L))),
            "null removal original state was accepted");
        // With both form flags false the entry is a delta; the trailing true asks for AIR install,
        // which these checks allow only on a full snapshot.
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 1L, 1L,
                    false, false, null, one,
                    (byte) 0, true))),
            "delta was accepted as an AIR carrier install");
        expectIllegalArgument(() -> new SculptVolumeBatchPacket((byte) 0,
                List.of(new SculptVolumeBatchPacket.Entry(BlockPos.ZERO, 1L, 1L,
                    false, true, Blocks.STONE.defaultBlockState(), null,
                    (byte) 0, true))),
            "removal was accepted as an AIR carrier install");
        // The helper itself must refuse with IllegalStateException instead of building an entry
        // that the constructor would reject.
        expectIllegalState(() -> valid.asInstallFromAir(),
            "delta helper produced an AIR carrier install");

        // Each value is a flag byte that decoding must reject; 0b1000 sets a bit above the three
        // low bits that the other values use.
        rejectMalformedFlags(0b011);
        rejectMalformedFlags(0b100);
        rejectMalformedFlags(0b110);
        rejectMalformedFlags(0b111);
        rejectMalformedFlags(0b1000);
    }

    /**
     * A kind-2 batch holding a kind-0 delta and a kind-1 AIR-install full snapshot, with
     * diagnostic session 55 and correlation 66; after decoding, kindAt must return each entry's
     * own kind.
     */
    private static void roundTripMixedKinds() {
        SculptVolumeField.Patch firstPatch = new SculptVolumeField.Patch(0, 0, 0, 1, 1, 1, new byte[]{0b1001001});
        byte[] full = new byte[729];
        Arrays.fill(full, (byte) 0x5B);
        SculptVolumeField.Patch secondPatch = new SculptVolumeField.Patch(0, 0, 0, 9, 9, 9, full);
        SculptVolumeBatchPacket packet = new SculptVolumeBatchPacket((byte) 2, List.of(
            new SculptVolumeBatchPacket.Entry(new BlockPos(1, 2, 3), 4L, 5L, firstPatch)
                .withVolumeKind((byte) 0),
            SculptVolumeBatchPacket.Entry.fullSnapshot(new BlockPos(4, 5, 6),
                    Blocks.DIRT.defaultBlockState(), 7L, 8L, secondPatch)
                .asInstallFromAir()
                .withVolumeKind((byte) 1)), 55L, 66L);

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SculptVolumeBatchPacket.STREAM_CODEC.encode(buffer, packet);
            SculptVolumeBatchPacket decoded = SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer);
            require(!buffer.isReadable(), "mixed codec left unread bytes");
            require(decoded.kind() == 2, "mixed packet kind changed");
            require(decoded.kindAt(0) == 0
                            && decoded.kindAt(1) == 1,
                    "per-entry mixed kinds changed during round trip");
            require(decoded.entries().get(1).installFromAir()
                            && decoded.entries().get(1).fullSnapshot(),
                    "mixed packet dropped its AIR-install full snapshot form");
            require(decoded.diagnosticSession() == 55L
                            && decoded.diagnosticCorrelation() == 66L,
                    "mixed diagnostic cause changed during round trip");
            require(samePatch(firstPatch, decoded.entries().get(0).patch())
                            && samePatch(secondPatch, decoded.entries().get(1).patch()),
                    "mixed packet patches changed during round trip");
        } finally {
            buffer.release();
        }
    }

    /**
     * Sends session 73 and correlation 91 through the batch codec, then checks that the
     * constructor without a cause leaves both at 0.
     */
    private static void roundTripDiagnosticCause() {
        SculptVolumeField.Patch patch = new SculptVolumeField.Patch(
                0, 0, 0, 1, 1, 1, new byte[]{42});
        SculptVolumeBatchPacket packet = new SculptVolumeBatchPacket(
                (byte) 1, List.of(
                new SculptVolumeBatchPacket.Entry(new BlockPos(7, 8, 9), 11L, 12L, patch)),
                73L, 91L);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SculptVolumeBatchPacket.STREAM_CODEC.encode(buffer, packet);
            SculptVolumeBatchPacket decoded = SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer);
            require(!buffer.isReadable(), "diagnostic codec left unread bytes");
            require(decoded.diagnosticSession() == 73L,
                    "diagnostic session changed during round trip");
            require(decoded.diagnosticCorrelation() == 91L,
                    "diagnostic correlation changed during round trip");
        } finally {
            buffer.release();
        }

        // Reuses the entries but omits the cause, so only the default can differ.
        SculptVolumeBatchPacket plain = new SculptVolumeBatchPacket(
                (byte) 1, packet.entries());
        require(plain.diagnosticSession() == 0L && plain.diagnosticCorrelation() == 0L,
                "legacy constructor gained a diagnostic cause");
    }

    /**
     * The same diagnostic round trip for the single-delta packet, whose codec writes session and
     * correlation after the patch payload.
     */
    private static void roundTripSingleDeltaDiagnosticCause() {
        SculptVolumeField.Patch patch = new SculptVolumeField.Patch(
                2, 3, 4, 1, 1, 1, new byte[]{67});
        SculptVolumeDeltaPacket packet = new SculptVolumeDeltaPacket(
                new BlockPos(10, 20, 30), SculptVolumeDeltaPacket.KIND_SHOVEL, 101L, 202L,
                patch, 303L, 404L);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SculptVolumeDeltaPacket.STREAM_CODEC.encode(buffer, packet);
            SculptVolumeDeltaPacket decoded =
                    SculptVolumeDeltaPacket.STREAM_CODEC.decode(buffer);
            require(!buffer.isReadable(), "single-delta diagnostic codec left unread bytes");
            require(decoded.diagnosticSession() == 303L,
                    "single-delta diagnostic session changed");
            require(decoded.diagnosticCorrelation() == 404L,
                    "single-delta diagnostic correlation changed");
            require(samePatch(packet.patch(), decoded.patch()),
                    "single-delta diagnostic patch changed");
        } finally {
            buffer.release();
        }
    }

    private static void rejectMalformedStateId() {
        // Encodes an otherwise well-formed entry followed by a negative state id.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Hand-written layout in the order the other checks assume: kind byte, entry count
            // varint, position, epoch long, revision varlong, flag byte, then the state id varint.
            buffer.writeByte((byte) 0);
            buffer.writeVarInt(1);
            buffer.writeBlockPos(BlockPos.ZERO);
            buffer.writeLong(1L);
            buffer.writeVarLong(1L);
            buffer.writeByte(0b1);
            // Decoding must turn -1 into IllegalArgumentException instead of using it as a state
            // id.
            buffer.writeVarInt(-1);
            expectIllegalArgument(() -> SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer),
                "negative state id was accepted");
        } finally {
            buffer.release();
        }
    }

    /**
     * Writes the same header as rejectMalformedStateId but ends at the flag byte, so the decoder
     * must reject the flags before it reads anything further.
     */
    private static void rejectMalformedFlags(int flags) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.writeByte((byte) 0);
            buffer.writeVarInt(1);
            buffer.writeBlockPos(BlockPos.ZERO);
            buffer.writeLong(1L);
            buffer.writeVarLong(1L);
            buffer.writeByte(flags);
            expectIllegalArgument(() -> SculptVolumeBatchPacket.STREAM_CODEC.decode(buffer),
                "malformed flags " + flags + " were accepted");
        } finally {
            buffer.release();
        }
    }

    /**
     * Compares bounds field by field and payloads by content with Arrays.equals, so patches
     * holding separate but equal arrays match.
     */
    private static boolean samePatch(SculptVolumeField.Patch a, SculptVolumeField.Patch b) {
        return a.minX() == b.minX() && a.minY() == b.minY() && a.minZ() == b.minZ()
            && a.width() == b.width() && a.height() == b.height() && a.depth() == b.depth()
            && Arrays.equals(a.values(), b.values());
    }

    /**
     * Passes only when the action throws IllegalArgumentException; any other exception propagates
     * unchanged, and no exception becomes an AssertionError with the message.
     */
    private static void expectIllegalArgument(Runnable action, String message) {
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    private static void expectUnsupported(Runnable action, String message) {
        try {
            action.run();
        } catch (UnsupportedOperationException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    private static void expectIllegalState(Runnable action, String message) {
        try {
            action.run();
        } catch (IllegalStateException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    /**
     * Uses AssertionError rather than the assert keyword, so the checks run even when JVM
     * assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
