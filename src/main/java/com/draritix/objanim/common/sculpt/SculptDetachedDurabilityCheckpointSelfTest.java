/*
 * Exercises the static checks of SculptDetachedDurabilityCheckpoint against hand-built NBT images,
 * run as a plain main program. Each scenario builds a CompoundTag shaped like a serialized chunk
 * or a single block-entity tag. A chunk image may hold sections with paletted block states, an
 * Entities list or a block_entities list. Each scenario then asserts that exact matches are
 * accepted and that stale, duplicated, mistyped, truncated or over-deep variants are rejected. The
 * pending-write case passes two lambdas that share a flag and an AtomicReference, so the reader
 * can see whether the barrier ran first.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class SculptDetachedDurabilityCheckpointSelfTest {

    private SculptDetachedDurabilityCheckpointSelfTest() {
    }

    /**
     * Runs each scenario in sequence. The first failed check throws AssertionError, which ends the
     * run before later scenarios and before the success line, so that line prints only when all
     * checks pass.
     */
    public static void main(String[] args) {
        exactEntityOccursOnce();
        terminalFreshUuidClassificationIsBounded();
        terminalFreshReadWaitsForPendingWrite();
        blockEntityPresenceAndRemovalAreExact();
        serializedBlockEntityTransportMarkerIsCanonical();
        serializedBlockStateIsExact();
        System.out.println("SculptDetachedDurabilityCheckpointSelfTest passed");
    }

    /**
     * Builds a one-section chunk image for the block at (-17, 64, 33) and checks that the palette
     * entry decoded at that position must equal the expected state. It also covers a single-entry
     * palette with no data array and a five-bit index width.
     */
    private static void serializedBlockStateIsExact() {
        BlockPos position = new BlockPos(-17, 64, 33);
        CompoundTag air = state("minecraft:air");
        CompoundTag stone = state("minecraft:stone");
        ListTag palette = new ListTag();
        palette.add(air);
        palette.add(stone);
        // Index within the 16x16x16 section, ordered y, z, x. Masking with 15 keeps the low four
        // bits, so negative x works: -17 & 15 = 15, 33 & 15 = 1 and 64 & 15 = 0, giving 0<<8 |
        // 1<<4 | 15 = 31.
        int localIndex = ((position.getY() & 15) << 8)
                | ((position.getZ() & 15) << 4)
                | (position.getX() & 15);
        // Four bits per entry is enough for the two-entry palette. That gives 64 / 4 = 16 entries
        // per long, and ceiling division gives (4096 + 15) / 16 = 256 longs for the 4096 blocks.
        int bits = 4;
        int perLong = 64 / bits;
        long[] data = new long[(4096 + perLong - 1) / perLong];
        // Entries never straddle a long. Index 31 lands in long 31 / 16 = 1 at bit offset (31 -
        // 16) * 4 = 60. Storing 1 there selects palette entry 1, stone, while every other block
        // reads index 0, air.
        int longIndex = localIndex / perLong;
        int shift = (localIndex - longIndex * perLong) * bits;
        data[longIndex] = 1L << shift;
        CompoundTag blockStates = new CompoundTag();
        blockStates.put("palette", palette);
        blockStates.putLongArray("data", data);
        CompoundTag section = new CompoundTag();
        // Section Y is a byte holding the block Y shifted right by four: 64 >> 4 = 4.
        section.putByte("Y", (byte) (position.getY() >> 4));
        section.put("block_states", blockStates);
        ListTag sections = new ListTag();
        sections.add(section);
        CompoundTag chunk = new CompoundTag();
        // Chunk coordinates use arithmetic shift, which rounds toward negative infinity: -17 >> 4
        // = -2 and 33 >> 4 = 2.
        chunk.putInt("xPos", position.getX() >> 4);
        chunk.putInt("zPos", position.getZ() >> 4);
        chunk.put("sections", sections);

        check(
                SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        chunk,
                        position.asLong(),
                        stone),
                "exact serialized source block state was not recognized");
        // The same image must not match air, so an expected state that differs from the decoded
        // one is rejected.
        check(
                !SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        chunk,
                        position.asLong(),
                        air),
                "stale serialized source block state proved AIR");

        // A single long is far short of the 256 that the four-bit layout needs, so the match must
        // fail instead of decoding from short storage.
        CompoundTag damaged = chunk.copy();
        damaged.getList("sections", Tag.TAG_COMPOUND)
                .getCompound(0)
                .getCompound("block_states")
                .putLongArray("data", new long[1]);
        check(
                !SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        damaged,
                        position.asLong(),
                        stone),
                "truncated palette storage proved a source block state");

        // Appending a second section with the same Y = 4 leaves two candidate sections for the
        // block. The test expects that ambiguity to fail the match even though both say stone.
        CompoundTag duplicateSections = chunk.copy();
        duplicateSections.getList("sections", Tag.TAG_COMPOUND)
                .add(section.copy());
        check(
                !SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        duplicateSections,
                        position.asLong(),
                        stone),
                "duplicate section-Y tags proved an ambiguous source block state");

        CompoundTag untypedSectionY = chunk.copy();
        CompoundTag untypedSection = untypedSectionY
                .getList("sections", Tag.TAG_COMPOUND)
                .getCompound(0);
        // putInt replaces the byte-typed Y with an int tag of the same value, 4. The check
        // requires the tag type itself to be byte, not just the number.
        untypedSection.putInt("Y", position.getY() >> 4);
        check(
                !SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        untypedSectionY,
                        position.asLong(),
                        stone),
                "non-byte section Y proved a source block state");

        // A palette with one entry and no data array means the whole section is that state, so the
        // match must succeed without any long storage.
        CompoundTag singleBlockStates = new CompoundTag();
        ListTag singlePalette = new ListTag();
        singlePalette.add(stone.copy());
        singleBlockStates.put("palette", singlePalette);
        CompoundTag singleSection = new CompoundTag();
        singleSection.putByte("Y", (byte) (position.getY() >> 4));
        singleSection.put("block_states", singleBlockStates);
        ListTag singleSections = new ListTag();
        singleSections.add(singleSection);
        CompoundTag singleChunk = new CompoundTag();
        singleChunk.putInt("xPos", position.getX() >> 4);
        singleChunk.putInt("zPos", position.getZ() >> 4);
        singleChunk.put("sections", singleSections);
        check(
                SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        singleChunk,
                        position.asLong(),
                        stone),
                "single-value palette was not decoded");

        // Seventeen palette entries need five bits, since four bits only index 0 to 15.
        ListTag widePalette = new ListTag();
        for (int index = 0; index < 17; ++index) {
            widePalette.add(state("objanim:test_state_" + index));
        }
        int wideBits = 5;
        // 64 / 5 = 12 entries per long, leaving the top four bits of each long unused, and (4096 +
        // 11) / 12 = 342 longs. Index 31 lands in long 31 / 12 = 2 at shift (31 - 24) * 5 = 35.
        int widePerLong = 64 / wideBits;
        long[] wideData = new long[(4096 + widePerLong - 1) / widePerLong];
        int wideLongIndex = localIndex / widePerLong;
        int wideShift = (localIndex - wideLongIndex * widePerLong) * wideBits;
        // The value 16 selects the last palette entry, test_state_16, which a four-bit read could
        // not reach.
        wideData[wideLongIndex] = 16L << wideShift;
        CompoundTag wideBlockStates = new CompoundTag();
        wideBlockStates.put("palette", widePalette);
        wideBlockStates.putLongArray("data", wideData);
        CompoundTag wideSection = new CompoundTag();
        wideSection.putByte("Y", (byte) (position.getY() >> 4));
        wideSection.put("block_states", wideBlockStates);
        ListTag wideSections = new ListTag();
        wideSections.add(wideSection);
        CompoundTag wideChunk = new CompoundTag();
        wideChunk.putInt("xPos", position.getX() >> 4);
        wideChunk.putInt("zPos", position.getZ() >> 4);
        wideChunk.put("sections", wideSections);
        check(
                SculptDetachedDurabilityCheckpoint.blockStateTagMatches(
                        wideChunk,
                        position.asLong(),
                        state("objanim:test_state_16")),
                "five-bit serialized palette index was not decoded");
    }

    /**
     * Minimal block-state tag carrying only a Name and no Properties.
     */
    private static CompoundTag state(String name) {
        CompoundTag state = new CompoundTag();
        state.putString("Name", name);
        return state;
    }

    /**
     * Checks entity matching by UUID and full payload. A top-level entry equal to the expected tag
     * must be found exactly once, while a differing payload, a duplicate or a passenger-only copy
     * must fail. An absence proof over a passenger chain deeper than the search allows must also
     * fail.
     */
    private static void exactEntityOccursOnce() {
        UUID ownerId = UUID.randomUUID();
        CompoundTag expected = new CompoundTag();
        expected.putUUID("UUID", ownerId);
        expected.putString("id", "objanim:sculpt_debris");
        expected.putInt("Proof", 17);
        CompoundTag chunk = new CompoundTag();
        ListTag entities = new ListTag();
        entities.add(expected.copy());
        chunk.put("Entities", entities);
        check(
                SculptDetachedDurabilityCheckpoint.entityTagExactlyPresent(chunk, expected),
                "exact dormant entity was not recognized");
        // Same UUID with Proof 18 instead of 17, so the match must compare the whole tag, not just
        // the UUID.
        CompoundTag stale = expected.copy();
        stale.putInt("Proof", 18);
        ListTag staleOnly = new ListTag();
        staleOnly.add(stale);
        chunk.put("Entities", staleOnly);
        check(
                !SculptDetachedDurabilityCheckpoint.entityTagExactlyPresent(chunk, expected),
                "same UUID with stale payload was accepted");
        ListTag duplicate = new ListTag();
        duplicate.add(expected.copy());
        duplicate.add(expected.copy());
        chunk.put("Entities", duplicate);
        check(
                !SculptDetachedDurabilityCheckpoint.entityTagExactlyPresent(chunk, expected),
                "duplicate UUID ownership was accepted");
        // The expected entity rides as a passenger of another entity, so it is in the image but
        // not at top level. Absence must not be proven, and top-level presence must not be
        // claimed.
        CompoundTag passenger = new CompoundTag();
        passenger.putUUID("UUID", UUID.randomUUID());
        ListTag rider = new ListTag();
        rider.add(expected.copy());
        passenger.put("Passengers", rider);
        ListTag nested = new ListTag();
        nested.add(passenger);
        chunk.put("Entities", nested);
        check(
                !SculptDetachedDurabilityCheckpoint.entityUuidExactlyAbsent(chunk, ownerId),
                "nested passenger UUID bypassed terminal absence proof");
        check(
                !SculptDetachedDurabilityCheckpoint.entityTagExactlyPresent(chunk, expected),
                "nested passenger UUID was accepted as a top-level exact owner");

        // Builds a chain of 1026 entities, each the only passenger of the previous one, and none
        // of them carries ownerId. Even so, absence must not be proven, because exceeding the
        // passenger budget has to count as inconclusive rather than absent.
        CompoundTag excessive = new CompoundTag();
        excessive.putUUID("UUID", UUID.randomUUID());
        CompoundTag current = excessive;
        for (int index = 0; index < 1025; ++index) {
            CompoundTag next = new CompoundTag();
            next.putUUID("UUID", UUID.randomUUID());
            ListTag list = new ListTag();
            list.add(next);
            current.put("Passengers", list);
            current = next;
        }
        ListTag excessiveList = new ListTag();
        excessiveList.add(excessive);
        chunk.put("Entities", excessiveList);
        check(
                !SculptDetachedDurabilityCheckpoint.entityUuidExactlyAbsent(chunk, ownerId),
                "over-budget passenger tree proved terminal absence");
    }

    /**
     * Pins the return codes of topLevelEntityIndex. It gives the list index for one top-level hit,
     * -1 when the UUID appears nowhere, and -2 when it appears more than once or only inside
     * passengers.
     */
    private static void terminalFreshUuidClassificationIsBounded() {
        UUID freshId = UUID.randomUUID();
        CompoundTag fresh = new CompoundTag();
        fresh.putUUID("UUID", freshId);
        fresh.putString("id", "minecraft:item");
        ListTag entities = new ListTag();
        entities.add(fresh);
        check(
                SculptDetachedDurabilityCheckpoint.topLevelEntityIndex(entities, freshId) == 0,
                "unique FRESH terminal output UUID was not recognized");
        check(
                SculptDetachedDurabilityCheckpoint.topLevelEntityIndex(
                        entities,
                        UUID.randomUUID()) == -1,
                "absent FRESH terminal output UUID was not recognized");
        // A second top-level copy of the same UUID turns the unique hit into -2.
        entities.add(fresh.copy());
        check(
                SculptDetachedDurabilityCheckpoint.topLevelEntityIndex(entities, freshId) == -2,
                "duplicate FRESH terminal output UUID was accepted");

        CompoundTag parent = new CompoundTag();
        parent.putUUID("UUID", UUID.randomUUID());
        ListTag passengers = new ListTag();
        passengers.add(fresh.copy());
        parent.put("Passengers", passengers);
        ListTag nestedOnly = new ListTag();
        nestedOnly.add(parent);
        check(
                SculptDetachedDurabilityCheckpoint.topLevelEntityIndex(nestedOnly, freshId) == -2,
                "nested FRESH terminal output UUID bypassed the raw absence proof");

        // Adds 1100 ordinary entities with no passengers before the target, which lands at index
        // 1100. Top-level entries must not use up the passenger recursion budget, so all three
        // checks must still see the entity.
        ListTag manyTopLevel = new ListTag();
        for (int index = 0; index < 1100; ++index) {
            CompoundTag entity = new CompoundTag();
            entity.putUUID("UUID", UUID.randomUUID());
            entity.putString("id", "minecraft:item");
            manyTopLevel.add(entity);
        }
        manyTopLevel.add(fresh.copy());
        CompoundTag manyChunk = new CompoundTag();
        manyChunk.put("Entities", manyTopLevel);
        check(
                SculptDetachedDurabilityCheckpoint.topLevelEntityIndex(manyTopLevel, freshId) == 1100
                        && !SculptDetachedDurabilityCheckpoint.entityUuidExactlyAbsent(
                                manyChunk, freshId)
                        && SculptDetachedDurabilityCheckpoint.entityTagExactlyPresent(
                                manyChunk, fresh),
                ">1024 ordinary top-level entities exhausted the passenger recursion budget");
    }

    /**
     * Checks that readFreshEntityChunkAfterBarrier runs the barrier before the reader and returns
     * what the reader sees afterward. The barrier sets barrierRan and changes persisted. The
     * reader fails if the flag is still false.
     */
    private static void terminalFreshReadWaitsForPendingWrite() {
        CompoundTag durable = new CompoundTag();
        durable.putInt("Generation", 7);

        AtomicReference<Optional<CompoundTag>> persisted =
                new AtomicReference<>(Optional.empty());
        // A one-element array lets the lambdas set a flag they capture, since captured locals must
        // be effectively final.
        boolean[] barrierRan = {false};
        Optional<CompoundTag> loaded =
                SculptDetachedDurabilityCheckpoint.readFreshEntityChunkAfterBarrier(
                        () -> {
                            barrierRan[0] = true;
                            persisted.set(Optional.of(durable.copy()));
                        },
                        () -> {
                            check(barrierRan[0],
                                    "FRESH raw image was read before pending writes flushed");
                            return persisted.get();
                        });
        check(
                loaded.isPresent() && loaded.orElseThrow().equals(durable),
                "FRESH pending-write barrier did not reread the durable image");

        // In the second case an image is already stored before the call, and the barrier deletes
        // it. The result must be empty, reflecting the state after pending writes rather than the
        // earlier image.
        persisted.set(Optional.of(durable.copy()));
        barrierRan[0] = false;
        loaded = SculptDetachedDurabilityCheckpoint.readFreshEntityChunkAfterBarrier(
                () -> {
                    barrierRan[0] = true;
                    persisted.set(Optional.empty());
                },
                () -> {
                    check(barrierRan[0],
                            "FRESH stale absence was read before pending deletion flushed");
                    return persisted.get();
                });
        check(
                loaded.isEmpty(),
                "FRESH pending deletion did not become the durable stale-absence proof");
    }

    /**
     * Checks block-entity matching at a position. A non-null expected tag must match the stored
     * entry, and null means the position must have no entry in a block_entities list that is
     * present.
     */
    private static void blockEntityPresenceAndRemovalAreExact() {
        BlockPos position = new BlockPos(-17, 64, 33);
        CompoundTag expected = new CompoundTag();
        expected.putInt("x", position.getX());
        expected.putInt("y", position.getY());
        expected.putInt("z", position.getZ());
        expected.putString("id", "objanim:sculpted_block");
        expected.putLong("Revision", 9L);
        // The stored form adds keepPacked = false to the expected fields, and the match must still
        // succeed.
        CompoundTag serialized = expected.copy();
        serialized.putBoolean("keepPacked", false);

        CompoundTag chunk = new CompoundTag();
        ListTag entries = new ListTag();
        entries.add(serialized);
        chunk.put("block_entities", entries);
        check(
                SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        chunk,
                        position.asLong(),
                        expected),
                "exact post-source block entity was not recognized");
        check(
                !SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        chunk,
                        position.asLong(),
                        null),
                "removed source accepted a stale block entity");
        CompoundTag removed = new CompoundTag();
        removed.put("block_entities", new ListTag());
        check(
                SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        removed,
                        position.asLong(),
                        null),
                "absent removed-source block entity was rejected");
        check(
                !SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        removed,
                        position.asLong(),
                        expected),
                "missing live source block entity was accepted");
        // A chunk with no block_entities list at all must not satisfy a null expectation.
        check(
                !SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        new CompoundTag(),
                        position.asLong(),
                        null),
                "malformed chunk without block-entity list proved a removal");

        CompoundTag untypedCoordinate = expected.copy();
        // putLong replaces the int x with a long tag of the same value, and the test requires an
        // int-typed coordinate before it accepts the entry.
        untypedCoordinate.putLong("x", position.getX());
        CompoundTag untypedChunk = new CompoundTag();
        ListTag untypedList = new ListTag();
        untypedList.add(untypedCoordinate);
        untypedChunk.put("block_entities", untypedList);
        check(
                !SculptDetachedDurabilityCheckpoint.blockEntityTagMatches(
                        untypedChunk,
                        position.asLong(),
                        expected),
                "non-int block-entity coordinate proved an exact source");
    }

    /**
     * Checks serializedBlockEntityTagMatches. The serialized tag must carry keepPacked as a byte
     * set to false and otherwise equal expected, while expected itself must not carry the marker.
     */
    private static void serializedBlockEntityTransportMarkerIsCanonical() {
        CompoundTag expected = new CompoundTag();
        expected.putString("id", "objanim:shovel_sculpted_block");
        expected.putInt("x", 570);
        expected.putInt("y", 77);
        expected.putInt("z", 376);
        expected.putLong("CarveVolumeRevision", 4L);

        CompoundTag serialized = expected.copy();
        serialized.putBoolean("keepPacked", false);

        check(
                SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        serialized,
                        expected),
                "live keepPacked=false transport marker blocked an exact COMMITTED WAL");
        // Both inputs must be unchanged afterward: the marker is still in serialized as a byte,
        // and it was never added to expected.
        check(
                serialized.contains("keepPacked", Tag.TAG_BYTE)
                        && !expected.contains("keepPacked"),
                "transport-marker comparison mutated an input tag");

        CompoundTag stripped = expected.copy();
        check(
                !SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        stripped,
                        expected),
                "missing keepPacked marker proved a serialized block entity");

        // keepPacked = true must fail even though every other field matches.
        CompoundTag packed = serialized.copy();
        packed.putBoolean("keepPacked", true);
        check(
                !SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        packed,
                        expected),
                "pending keepPacked=true block entity proved durable live ownership");

        CompoundTag untypedMarker = serialized.copy();
        // An int 0 has the right value but the wrong tag type. The marker must be a byte tag,
        // which is what putBoolean writes.
        untypedMarker.putInt("keepPacked", 0);
        check(
                !SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        untypedMarker,
                        expected),
                "mistyped keepPacked marker bypassed the exact byte contract");

        CompoundTag drifted = serialized.copy();
        // An extra field beyond the marker must fail, so only keepPacked may be set aside before
        // comparing.
        drifted.putInt("Unrelated", 1);
        check(
                !SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        drifted,
                        expected),
                "unrelated serialized block-entity tag bypassed exact equality");

        // Putting the marker into the expected tag must also fail, which keeps the canonical image
        // free of it.
        CompoundTag expectedWithMarker = expected.copy();
        expectedWithMarker.putBoolean("keepPacked", false);
        check(
                !SculptDetachedDurabilityCheckpoint.serializedBlockEntityTagMatches(
                        serialized,
                        expectedWithMarker),
                "transport metadata entered the canonical WAL image");
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run even without the
     * -ea flag.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
