/*
 * Validates and stores an immutable record that ties one transaction's journal of edited sculpt
 * volumes to the one or two detached child entities made from them. The constructor proves
 * conservation: mass removed from the sources must equal the children's summed exact mass, every
 * source must be fenced by a child, and harvest-remainder credits claimed by children must equal
 * those released by the sources. The phase only moves forward through committed() then live(), and
 * each step rebuilds the record, so it is checked again. toTag and fromTag round-trip the record
 * through NBT, and fromTag reports any malformed or inconsistent input as an empty Optional rather
 * than throwing.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** Conservation proof connecting a journal lifetime to its detached child component. */
final class SculptDetachedOwnershipRecord {
    /**
     * fromTag rejects any tag whose Magic string or Version differs from these, so a saved record
     * must carry both exactly.
     */
    static final String MAGIC = "OBJANIM_DETACHED_OWNERSHIP";
    static final int VERSION = 2;
    /**
     * Caps the sources list, and also the fence and credit lists decoded from a child's entity
     * data.
     */
    static final int MAX_SOURCES = 32;
    static final int MAX_CHILDREN = 2;

    /**
     * Saved as its ordinal byte and read back through values(), so reordering these constants
     * changes what stored records mean.
     */
    enum Phase { PREPARED, COMMITTED, LIVE }

    /**
     * One block position's journal entry: its carrier and original states, the volume snapshots
     * before and after extraction, and full block entity images for both sides.
     */
    record Source(BlockPos pos, byte volumeKind, long epoch, CompoundTag carrierStateTag,
                  CompoundTag originalStateTag, SculptVolumeField.PersistentSnapshot pre,
                  SculptVolumeField.PersistentSnapshot post, boolean postRemoved,
                  CompoundTag preBlockEntityTag, CompoundTag postBlockEntityTag) {
        Source {
            // volumeKind must be 0 or 1, and the PRE image must be non-empty, while the POST image
            // may be empty; it must be empty when the block was removed.
            if (pos == null || volumeKind != 0 && volumeKind != 1
                    || epoch == 0L || carrierStateTag == null || carrierStateTag.isEmpty()
                    || originalStateTag == null || originalStateTag.isEmpty()
                    || pre == null || post == null || preBlockEntityTag == null
                    || preBlockEntityTag.isEmpty() || postBlockEntityTag == null) {
                throw new IllegalArgumentException("Invalid detached ownership source");
            }
            // Both snapshots must be active, the revision must stay the same or rise by exactly
            // one without overflowing, and the harvest remainder must stay the same or drop to
            // zero. Example: pre revision 5 allows post 5 or 6 but rejects 7; pre remainder 7
            // allows post 7 or 0 but rejects 3.
            if (!pre.active() || !post.active()
                    || post.revision() != pre.revision()
                        && (pre.revision() == Long.MAX_VALUE
                            || post.revision() != pre.revision() + 1L)
                    || post.harvestRemainderUnits() != pre.harvestRemainderUnits()
                        && post.harvestRemainderUnits() != 0) {
                throw new IllegalArgumentException("Invalid detached source transition metadata");
            }
            // Each density cell may only keep its old value or be cleared to zero, so the
            // transition can only extract material. Example: 200 to 0 or 200 to 200 passes, 200 to
            // 100 is rejected.
            byte[] before = pre.densityCopy(), after = post.densityCopy();
            boolean anyPost = false;
            for (int i = 0; i < before.length; i++) {
                int old = before[i] & 0xFF, now = after[i] & 0xFF;
                if (now != old && now != 0) throw new IllegalArgumentException("Detached source "
                        + "transition rewrites density instead of extracting");
                anyPost |= now != 0;
            }
            // postRemoved must be true exactly when every post cell is zero, so a partly extracted
            // block cannot be marked removed and an emptied block cannot stay.
            if (postRemoved == anyPost) throw new IllegalArgumentException("Detached source "
                    + "removal flag is inconsistent");
            // volumeKind 0 selects the sculpted block and 1 the shovel variant; the same mapping
            // picks the block entity id in blockEntityTagMatches.
            String carrierName = volumeKind == 0
                ? "objanim:sculpted_block" : "objanim:shovel_sculpted_block";
            if (!carrierName.equals(carrierStateTag.getString("Name"))
                    || !blockEntityTagMatches(preBlockEntityTag, pos, volumeKind, epoch,
                        originalStateTag, pre)) throw new IllegalArgumentException("Detached "
                            + "source PRE BlockEntity image mismatch");
            if (postRemoved) {
                if (!postBlockEntityTag.isEmpty()) throw new IllegalArgumentException("Removed "
                    + "detached source retains a POST BlockEntity image");
            } else {
                // The expected POST image is the PRE image with only the post snapshot written
                // over it, so the POST block entity may differ from PRE in snapshot fields alone.
                CompoundTag expectedPost = preBlockEntityTag.copy();
                SculptVolumeField.writePersistentSnapshotToTag(expectedPost, post);
                if (!expectedPost.equals(postBlockEntityTag)
                        || !blockEntityTagMatches(postBlockEntityTag, pos, volumeKind, epoch,
                            originalStateTag, post)) throw new IllegalArgumentException(
                                "Detached source POST BlockEntity image mismatch");
            }
            // Copies are taken after validation; assigning the compact-constructor parameters sets
            // the stored fields, so later changes to the caller's tags cannot alter this entry.
            pos = pos.immutable(); carrierStateTag = carrierStateTag.copy();
            originalStateTag = originalStateTag.copy();
            preBlockEntityTag = preBlockEntityTag.copy();
            postBlockEntityTag = postBlockEntityTag.copy();
        }

        /**
         * Each accessor returns a fresh copy so callers cannot mutate the stored tags.
         */
        CompoundTag carrierStateTagCopy() { return carrierStateTag.copy(); }
        CompoundTag originalStateTagCopy() { return originalStateTag.copy(); }
        CompoundTag preBlockEntityTagCopy() { return preBlockEntityTag.copy(); }
        CompoundTag postBlockEntityTagCopy() { return postBlockEntityTag.copy(); }

        /**
         * True only when the tag has the block entity id for the volume kind, the exact x/y/z of
         * the position, an OrigState equal to the original state, the matching CarveVolumeEpoch, a
         * SculptRevision long, and snapshot fields that SculptVolumeField accepts for this
         * snapshot.
         */
        private static boolean blockEntityTagMatches(CompoundTag tag, BlockPos expectedPos,
                byte expectedKind, long expectedEpoch, CompoundTag expectedOriginal,
                SculptVolumeField.PersistentSnapshot snapshot) {
            String id = expectedKind == 0
                ? "objanim:sculpted_block" : "objanim:shovel_sculpted_block";
            return tag != null && !tag.isEmpty() && tag.contains("id", Tag.TAG_STRING)
                && id.equals(tag.getString("id"))
                && tag.contains("x", Tag.TAG_INT) && tag.getInt("x") == expectedPos.getX()
                && tag.contains("y", Tag.TAG_INT) && tag.getInt("y") == expectedPos.getY()
                && tag.contains("z", Tag.TAG_INT) && tag.getInt("z") == expectedPos.getZ()
                && tag.contains("OrigState", Tag.TAG_COMPOUND)
                && expectedOriginal.equals(tag.getCompound("OrigState"))
                && tag.contains("CarveVolumeEpoch", Tag.TAG_LONG)
                && tag.getLong("CarveVolumeEpoch") == expectedEpoch
                && tag.contains("SculptRevision", Tag.TAG_LONG)
                && SculptVolumeField.tagMatchesPersistentSnapshot(tag, snapshot);
        }
    }

    /**
     * One detached child entity; surfaceQuadWeight must lie in 1..16384 and every id, count and
     * hash must be non-zero or positive.
     */
    record Child(UUID uuid, int generation, ChunkPos initialChunk, long payloadRevision,
                 long payloadHash, int exactMassUnits, int surfaceQuadWeight,
                 CompoundTag entityTag) {
        Child {
            if (uuid == null || generation <= 0 || initialChunk == null || payloadRevision <= 0L
                    || payloadHash == 0L || exactMassUnits <= 0 || surfaceQuadWeight <= 0
                    || surfaceQuadWeight > 16384 || entityTag == null
                    || entityTag.isEmpty()) {
                throw new IllegalArgumentException("Invalid detached ownership child");
            }
            // The entity image is copied in and copied out again by entityTagCopy, so the record
            // owns its own tag.
            entityTag = entityTag.copy();
        }

        CompoundTag entityTagCopy() { return entityTag.copy(); }
    }

    private final UUID transactionId;
    private final Phase phase;
    private final int generation;
    private final List<Source> sources;
    private final List<Child> children;

    /**
     * Any failed check throws IllegalArgumentException, and nothing is assigned until every check
     * has passed.
     */
    SculptDetachedOwnershipRecord(UUID transactionId, Phase phase, int generation,
            List<Source> sources, List<Child> children) {
        if (transactionId == null || phase == null || generation <= 0 || sources == null
                || sources.isEmpty() || sources.size() > MAX_SOURCES || children == null
                || children.isEmpty() || children.size() > MAX_CHILDREN) {
            throw new IllegalArgumentException("Invalid detached ownership record");
        }
        // Sources are deduplicated by packed position, so two entries for one block are rejected.
        Set<Long> sourcePositions = new HashSet<>();
        long journalMass = 0L;
        Map<CompoundTag, Integer> expectedCredits = new HashMap<>();
        for (Source source : sources) {
            if (source == null || !sourcePositions.add(source.pos().asLong())) {
                throw new IllegalArgumentException("Duplicate detached ownership source");
            }
            // A source's contribution is the mass its snapshots lost. Example: remaining 40 before
            // and 10 after adds 30; a gain is rejected.
            int mass = source.pre().remainingMassUnits() - source.post().remainingMassUnits();
            if (mass < 0) throw new IllegalArgumentException("Ownership journal adds terrain mass");
            journalMass = Math.addExact(journalMass, mass);
            // Harvest remainder released by this source becomes an expected credit keyed by its
            // original state; equal tags share one key because CompoundTag compares by content.
            int creditUnits = source.pre().harvestRemainderUnits()
                - source.post().harvestRemainderUnits();
            if (creditUnits < 0) throw new IllegalArgumentException(
                "Ownership journal adds harvest remainder");
            if (creditUnits > 0) addCredit(expectedCredits, source.originalStateTagCopy(),
                creditUnits);
        }
        Set<UUID> childIds = new HashSet<>();
        long childMass = 0L;
        Map<CompoundTag, Integer> actualCredits = new HashMap<>();
        Set<Long> fencedSources = new HashSet<>();
        // Every child must carry the record's own generation and a UUID unique within the record.
        for (Child child : children) {
            if (child == null || child.generation() != generation || !childIds.add(child.uuid())) {
                throw new IllegalArgumentException("Duplicate/mismatched ownership child");
            }
            // The entity image must carry the same transaction, generation, identity, chunk,
            // payload and mass values as the Child fields.
            if (!journalEntityEnvelopeMatches(child.entityTagCopy(), transactionId, generation,
                    child.uuid(), child.initialChunk(), child.payloadRevision(),
                    child.payloadHash(), child.exactMassUnits(), child.surfaceQuadWeight())) {
                throw new IllegalArgumentException("Detached child envelope mismatch");
            }
            // A child must fence at least one source; its credit list may be empty, but a
            // malformed credit list decodes to null and is rejected here.
            List<FenceProof> childFences = decodeFenceProofs(child.entityTagCopy());
            List<CreditProof> credits = decodeCreditProofs(child.entityTagCopy());
            if (childFences == null || childFences.isEmpty() || credits == null) {
                throw new IllegalArgumentException("Detached child lacks exact source proof");
            }
            Set<Long> childFencePositions = new HashSet<>();
            Map<CompoundTag, Integer> childCreditBudget = new HashMap<>();
            // Each fence must name a distinct journal source and match its pre and post metadata;
            // matched positions are collected across all children.
            for (FenceProof fence : childFences) {
                if (!childFencePositions.add(fence.pos.asLong())) {
                    throw new IllegalArgumentException("Duplicate child source fence");
                }
                Source source = sourceAt(sources, fence.pos);
                if (source == null || !fence.matches(source)) {
                    throw new IllegalArgumentException("Child fence does not match journal source");
                }
                fencedSources.add(source.pos().asLong());
                // A child's credit budget holds only the credits released by the sources it
                // fences.
                int creditUnits = source.pre().harvestRemainderUnits()
                    - source.post().harvestRemainderUnits();
                if (creditUnits > 0) addCredit(childCreditBudget, source.originalStateTagCopy(),
                    creditUnits);
            }
            Map<CompoundTag, Integer> childCredits = new HashMap<>();
            // Credits are summed both per child and across all children; the overall sum is
            // checked against the journal after the loop.
            for (CreditProof credit : credits) {
                addCredit(childCredits, credit.material(), credit.massUnits());
                addCredit(actualCredits, credit.material(), credit.massUnits());
            }
            // Per material, a child may not claim more than its fenced sources released. Example:
            // a fenced stone source whose remainder fell from 7 to 0 allows a stone claim of 7 but
            // rejects 8.
            for (Map.Entry<CompoundTag, Integer> entry : childCredits.entrySet()) {
                if (entry.getValue() > childCreditBudget.getOrDefault(entry.getKey(), 0)) {
                    throw new IllegalArgumentException("Detached credit is not bound to this component's sources");
                }
            }
            // addExact makes an overflowing mass sum throw instead of wrapping.
            childMass = Math.addExact(childMass, child.exactMassUnits());
        }
        // Mass must be positive and balanced. Example: sources removing 30 and 12 give 42, so
        // children of 20 and 22 pass and 20 and 21 fail.
        if (journalMass <= 0L || journalMass != childMass) {
            throw new IllegalArgumentException("Detached journal mass is not conserved");
        }
        // Every source must be fenced by some child. A source fenced by both children counts in
        // both budgets, so this whole-record credit equality is what keeps the claimed total equal
        // to the released total.
        if (fencedSources.size() != sources.size()
                || !expectedCredits.equals(actualCredits)) {
            throw new IllegalArgumentException("Detached harvest remainder is not conserved");
        }
        this.transactionId = transactionId;
        this.phase = phase;
        this.generation = generation;
        // List.copyOf gives unmodifiable lists, so the getters below can return them directly.
        this.sources = List.copyOf(sources);
        this.children = List.copyOf(children);
    }

    UUID transactionId() { return transactionId; }
    Phase phase() { return phase; }
    int generation() { return generation; }
    List<Source> sources() { return sources; }
    List<Child> children() { return children; }

    /**
     * Calling this on a record that is already COMMITTED returns it unchanged. Only PREPARED
     * advances, and a LIVE record throws; the new record goes through the full constructor checks
     * again.
     */
    SculptDetachedOwnershipRecord committed() {
        if (phase == Phase.COMMITTED) return this;
        if (phase != Phase.PREPARED) throw new IllegalStateException("Detached ownership phase "
            + "cannot regress to COMMITTED");
        return new SculptDetachedOwnershipRecord(transactionId, Phase.COMMITTED,
            generation, sources, children);
    }

    /**
     * Calling this on a record that is already LIVE returns it unchanged. Only COMMITTED advances,
     * so PREPARED cannot skip straight to LIVE.
     */
    SculptDetachedOwnershipRecord live() {
        if (phase == Phase.LIVE) return this;
        if (phase != Phase.COMMITTED) throw new IllegalStateException("Only COMMITTED detached "
            + "ownership can become LIVE");
        return new SculptDetachedOwnershipRecord(transactionId, Phase.LIVE, generation,
            sources, children);
    }

    /**
     * Key names and types here must match what fromTag, decodeSource and decodeChild check for.
     */
    CompoundTag toTag() {
        CompoundTag tag = new CompoundTag(); tag.putString("Magic", MAGIC);
        tag.putInt("Version", VERSION); tag.putUUID("Transaction", transactionId);
        tag.putByte("Phase", (byte) phase.ordinal()); tag.putInt("Generation", generation);
        ListTag sourceList = new ListTag(); for (Source source : sources) sourceList.add(encodeSource(source));
        tag.put("Sources", sourceList);
        ListTag childList = new ListTag(); for (Child child : children) childList.add(encodeChild(child));
        tag.put("Children", childList);
        return tag;
    }

    /**
     * Header checks come first and return empty without building anything.
     */
    static Optional<SculptDetachedOwnershipRecord> fromTag(CompoundTag tag) {
        if (tag == null || !MAGIC.equals(tag.getString("Magic")) || tag.getInt("Version") != VERSION
                || !tag.hasUUID("Transaction") || !tag.contains("Phase", Tag.TAG_BYTE)
                || !tag.contains("Generation", Tag.TAG_INT) || !tag.contains("Sources", Tag.TAG_LIST)
                || !tag.contains("Children", Tag.TAG_LIST)) return Optional.empty();
        // getByte is signed, so a negative byte is rejected here along with values past the last
        // phase.
        int rawPhase = tag.getByte("Phase"), generation = tag.getInt("Generation");
        if (rawPhase < 0 || rawPhase >= Phase.values().length || generation <= 0) return Optional.empty();
        ListTag sourceList = tag.getList("Sources", Tag.TAG_COMPOUND), childList = tag.getList("Children", Tag.TAG_COMPOUND);
        // Both list sizes are bounded before decoding so oversized input is refused cheaply.
        if (sourceList.isEmpty() || sourceList.size() > MAX_SOURCES || childList.isEmpty()
                || childList.size() > MAX_CHILDREN) return Optional.empty();
        // The Source, Child and record constructors throw on invalid data; catching
        // RuntimeException, ArithmeticException from addExact included, turns any such input into
        // an empty result.
        try {
            List<Source> sources = new ArrayList<>(sourceList.size());
            for (int i = 0; i < sourceList.size(); i++) {
                Source source = decodeSource(sourceList.getCompound(i));
                if (source == null) return Optional.empty();
                sources.add(source);
            }
            List<Child> children = new ArrayList<>(childList.size());
            for (int i = 0; i < childList.size(); i++) {
                Child child = decodeChild(childList.getCompound(i));
                if (child == null) return Optional.empty();
                children.add(child);
            }
            return Optional.of(new SculptDetachedOwnershipRecord(tag.getUUID("Transaction"),
                Phase.values()[rawPhase], generation, sources, children));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Position is stored as a packed long and read back with BlockPos.of.
     */
    private static CompoundTag encodeSource(Source source) {
        CompoundTag tag = new CompoundTag(); tag.putLong("Position", source.pos().asLong());
        tag.putByte("VolumeKind", source.volumeKind()); tag.putLong("Epoch", source.epoch());
        tag.put("CarrierState", source.carrierStateTagCopy());
        tag.put("OriginalState", source.originalStateTagCopy());
        tag.put("Pre", encodeSnapshot(source.pre())); tag.put("Post", encodeSnapshot(source.post()));
        tag.putBoolean("PostRemoved", source.postRemoved());
        tag.put("PreBlockEntity", source.preBlockEntityTagCopy());
        tag.put("PostBlockEntity", source.postBlockEntityTagCopy());
        return tag;
    }

    /**
     * Returns null when any key is missing or has the wrong type; the Source constructor may still
     * throw, which fromTag catches.
     */
    private static Source decodeSource(CompoundTag tag) {
        if (tag == null || !tag.contains("Position", Tag.TAG_LONG)
                || !tag.contains("VolumeKind", Tag.TAG_BYTE) || !tag.contains("Epoch", Tag.TAG_LONG)
                || !tag.contains("CarrierState", Tag.TAG_COMPOUND)
                || !tag.contains("OriginalState", Tag.TAG_COMPOUND)
                || !tag.contains("Pre", Tag.TAG_COMPOUND) || !tag.contains("Post", Tag.TAG_COMPOUND)
                || !tag.contains("PostRemoved", Tag.TAG_BYTE)
                || !tag.contains("PreBlockEntity", Tag.TAG_COMPOUND)
                || !tag.contains("PostBlockEntity", Tag.TAG_COMPOUND)) return null;
        SculptVolumeField.PersistentSnapshot pre = decodeSnapshot(tag.getCompound("Pre"));
        SculptVolumeField.PersistentSnapshot post = decodeSnapshot(tag.getCompound("Post"));
        return pre == null || post == null ? null : new Source(BlockPos.of(tag.getLong("Position")),
            tag.getByte("VolumeKind"), tag.getLong("Epoch"),
            tag.getCompound("CarrierState"), tag.getCompound("OriginalState"), pre, post,
            tag.getBoolean("PostRemoved"), tag.getCompound("PreBlockEntity"),
            tag.getCompound("PostBlockEntity"));
    }

    /**
     * The chunk position is split into two ints, ChunkX and ChunkZ, and rebuilt as a ChunkPos on
     * decode.
     */
    private static CompoundTag encodeChild(Child child) {
        CompoundTag tag = new CompoundTag(); tag.putUUID("Uuid", child.uuid());
        tag.putInt("Generation", child.generation());
        tag.putInt("ChunkX", child.initialChunk().x); tag.putInt("ChunkZ", child.initialChunk().z);
        tag.putLong("PayloadRevision", child.payloadRevision());
        tag.putLong("PayloadHash", child.payloadHash());
        tag.putInt("ExactMass", child.exactMassUnits());
        tag.putInt("SurfaceQuads", child.surfaceQuadWeight());
        tag.put("Entity", child.entityTagCopy());
        return tag;
    }

    /**
     * Returns null on a missing or mistyped key; range checks are left to the Child constructor.
     */
    private static Child decodeChild(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("Uuid") || !tag.contains("Generation", Tag.TAG_INT)
                || !tag.contains("ChunkX", Tag.TAG_INT) || !tag.contains("ChunkZ", Tag.TAG_INT)
                || !tag.contains("PayloadRevision", Tag.TAG_LONG)
                || !tag.contains("PayloadHash", Tag.TAG_LONG)
                || !tag.contains("ExactMass", Tag.TAG_INT)
                || !tag.contains("SurfaceQuads", Tag.TAG_INT)
                || !tag.contains("Entity", Tag.TAG_COMPOUND)) return null;
        return new Child(tag.getUUID("Uuid"), tag.getInt("Generation"),
            new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")),
            tag.getLong("PayloadRevision"), tag.getLong("PayloadHash"),
            tag.getInt("ExactMass"), tag.getInt("SurfaceQuads"), tag.getCompound("Entity"));
    }

    /**
     * Stores the active flag, a copy of the density bytes, the revision and the harvest remainder.
     */
    private static CompoundTag encodeSnapshot(SculptVolumeField.PersistentSnapshot snapshot) {
        CompoundTag tag = new CompoundTag(); tag.putBoolean("Active", snapshot.active());
        tag.putByteArray("Density", snapshot.densityCopy());
        tag.putLong("Revision", snapshot.revision());
        tag.putInt("HarvestRemainder", snapshot.harvestRemainderUnits());
        return tag;
    }

    private static SculptVolumeField.PersistentSnapshot decodeSnapshot(CompoundTag tag) {
        if (tag == null || !tag.contains("Active", Tag.TAG_BYTE)
                || !tag.contains("Density", Tag.TAG_BYTE_ARRAY) || !tag.contains("Revision", Tag.TAG_LONG)
                || !tag.contains("HarvestRemainder", Tag.TAG_INT)) return null;
        byte[] density = tag.getByteArray("Density");
        // A snapshot must hold exactly 9*9*9 = 729 density cells; any other length is rejected
        // before create is called.
        if (density.length != 9 * 9 * 9) return null;
        // Exceptions from create are turned into null so decodeSource can reject the entry.
        try {
            return SculptVolumeField.PersistentSnapshot.create(tag.getBoolean("Active"), density,
                tag.getLong("Revision"), tag.getInt("HarvestRemainder"));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * One material and amount that a child claims as harvest credit.
     */
    private record CreditProof(CompoundTag material, int massUnits) {}

    /**
     * Each single credit must be strictly between zero and FRAGMENT_MASS_UNITS, but merged totals
     * for a material may go above that bound.
     */
    private static void addCredit(Map<CompoundTag, Integer> credits, CompoundTag material,
                                  int massUnits) {
        if (material == null || material.isEmpty() || massUnits <= 0 || massUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
            throw new IllegalArgumentException("Invalid detached harvest credit proof");
        }
        // Keys are stored as copies so the map's content-based hashing cannot change if the
        // caller's tag is later mutated; merge sums repeated materials with addExact.
        credits.merge(material.copy(), massUnits, Math::addExact);
    }

    private static boolean journalEntityEnvelopeMatches(
            CompoundTag tag, UUID transactionId, int generation, UUID uuid,
            ChunkPos initialChunk, long payloadRevision, long payloadHash,
            int exactMassUnits, int surfaceQuadWeight) {
        return SculptDetachedChildImage.envelopeMatches(tag, transactionId, generation, uuid,
            initialChunk, payloadRevision, payloadHash, exactMassUnits, surfaceQuadWeight);
    }

    /**
     * Linear search is enough because a record holds at most MAX_SOURCES sources.
     */
    private static Source sourceAt(List<Source> sources, BlockPos pos) {
        for (Source source : sources) if (source.pos().equals(pos)) return source;
        return null;
    }

    /**
     * Returns null for malformed data, which the constructor rejects, and an empty list when no
     * credits are present.
     */
    private static List<CreditProof> decodeCreditProofs(CompoundTag entity) {
        if (entity == null || !entity.contains("Data", Tag.TAG_COMPOUND)) return null;
        CompoundTag data = entity.getCompound("Data");
        // Absence is a valid aggregate zero; a present malformed or oversized list is rejected.
        if (!data.contains("DetachedHarvestCredits")) return List.of();
        if (!data.contains("DetachedHarvestCredits", Tag.TAG_LIST)) {
            return null;
        }
        ListTag credits = data.getList("DetachedHarvestCredits", Tag.TAG_COMPOUND);
        // The credit list is capped at MAX_SOURCES entries, and each entry is range-checked the
        // same way addCredit checks its input.
        if (credits.size() > MAX_SOURCES) return null;
        List<CreditProof> out = new ArrayList<>(credits.size());
        for (int i = 0; i < credits.size(); i++) {
            CompoundTag credit = credits.getCompound(i);
            if (!credit.contains("Material", Tag.TAG_COMPOUND)
                    || !credit.contains("MassUnits", Tag.TAG_INT)) return null;
            CompoundTag material = credit.getCompound("Material");
            int units = credit.getInt("MassUnits");
            if (material.isEmpty() || units <= 0 || units >= SculptVolumeField.FRAGMENT_MASS_UNITS) return null;
            out.add(new CreditProof(material.copy(), units));
        }
        return out;
    }

    /**
     * A fence copied into the child's entity data, recording the pre and post revision, density
     * fingerprint and remainder of one source, plus its kind, epoch, removal flag and original
     * state.
     */
    private record FenceProof(BlockPos pos, byte kind, long epoch, long revision, boolean removed,
                              CompoundTag originalState, long postFingerprint, int postRemainder,
                              long preRevision, long preFingerprint, int preRemainder) {
        /**
         * Density is compared by fingerprint rather than by full arrays; every other field must
         * equal the journal source exactly.
         */
        boolean matches(Source source) {
            return source != null && pos.equals(source.pos()) && kind == source.volumeKind()
                && epoch == source.epoch() && revision == source.post().revision()
                && removed == source.postRemoved()
                && originalState.equals(source.originalStateTagCopy())
                && postFingerprint == source.post().densityFingerprint()
                && postRemainder == source.post().harvestRemainderUnits()
                && preRevision == source.pre().revision()
                && preFingerprint == source.pre().densityFingerprint()
                && preRemainder == source.pre().harvestRemainderUnits();
        }
    }

    /**
     * Unlike credits, fences are required: a missing, empty or oversized list, or any incomplete
     * entry, gives null.
     */
    private static List<FenceProof> decodeFenceProofs(CompoundTag entity) {
        if (entity == null || !entity.contains("Data", Tag.TAG_COMPOUND)) return null;
        CompoundTag data = entity.getCompound("Data");
        if (!data.contains("DetachedActivationFences", Tag.TAG_LIST)) return null;
        ListTag fences = data.getList("DetachedActivationFences", Tag.TAG_COMPOUND);
        if (fences.isEmpty() || fences.size() > MAX_SOURCES) return null;
        List<FenceProof> out = new ArrayList<>(fences.size());
        for (int i = 0; i < fences.size(); i++) {
            CompoundTag proof = fences.getCompound(i);
            if (!proof.contains("Pos", Tag.TAG_LONG) || !proof.contains("Kind", Tag.TAG_BYTE)
                    || !proof.contains("Epoch", Tag.TAG_LONG) || !proof.contains("Revision", Tag.TAG_LONG)
                    || !proof.contains("Removed", Tag.TAG_BYTE) || !proof.contains("OriginalState", Tag.TAG_COMPOUND)
                    || !proof.contains("DensityFingerprint", Tag.TAG_LONG)
                    || !proof.contains("ExpectedHarvestRemainder", Tag.TAG_INT)
                    || !proof.contains("PreRevision", Tag.TAG_LONG)
                    || !proof.contains("PreDensityFingerprint", Tag.TAG_LONG)
                    || !proof.contains("PreHarvestRemainder", Tag.TAG_INT)) return null;
            CompoundTag originalState = proof.getCompound("OriginalState");
            // An empty original state is refused because FenceProof.matches compares it with a
            // source state that the Source constructor requires to be non-empty.
            if (originalState.isEmpty()) return null;
            out.add(new FenceProof(BlockPos.of(proof.getLong("Pos")), proof.getByte("Kind"),
                proof.getLong("Epoch"), proof.getLong("Revision"), proof.getBoolean("Removed"),
                originalState.copy(), proof.getLong("DensityFingerprint"),
                proof.getInt("ExpectedHarvestRemainder"), proof.getLong("PreRevision"),
                proof.getLong("PreDensityFingerprint"), proof.getInt("PreHarvestRemainder")));
        }
        return out;
    }
}
