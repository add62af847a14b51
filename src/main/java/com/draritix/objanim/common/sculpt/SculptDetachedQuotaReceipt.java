/*
 * Keeps an immutable, persistable record of the surface-quad quota held by at most two detached
 * children of one transaction, with each child's candidate chunks and a phase that moves LIVE →
 * RETIRING → RELEASED and then back to LIVE or to nothing. A receipt starts from a committed
 * ownership record, or is restored from NBT by fromTag. Each change (expanding or compacting a
 * child's candidates, beginning retirement, releasing, finishing) returns a new receipt built
 * through the private constructor, which rechecks every invariant. canTransitionTo decides whether
 * one receipt may follow another. toTag and fromTag round-trip the same layout, and sameReceipt
 * compares those serialized forms.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * Persistent quota receipt for the children of a detached payload.  Each child
 * owns one candidate chunk, or two while it is crossing a chunk boundary; at
 * most one child may be crossing at a time.
 */
final class SculptDetachedQuotaReceipt {
    /**
     * toTag writes these two values and fromTag rejects any tag whose magic or version differs, so
     * changing either makes every stored receipt read back as empty.
     */
    static final String MAGIC = "OBJANIM_DETACHED_QUOTA_RECEIPT";
    static final int VERSION = 3;
    /**
     * One candidate means the child is settled in a chunk; two means it is crossing from the first
     * chunk toward the second.
     */
    static final int MAX_CANDIDATE_CHUNKS = 2;
    static final int MAX_REPLACEMENTS = 4;

    /**
     * The ordinal is what toTag stores and fromTag reads back, so reordering these constants would
     * change the meaning of saved receipts.
     */
    enum Phase {
        LIVE,
        RETIRING,
        RELEASED
    }

    /**
     * Candidate chunks are packed ChunkPos longs as produced by ChunkPos.toLong, and their list
     * order matters: canTransitionTo expects an expanded list to keep the original chunk first.
     */
    record Child(UUID uuid, long payloadRevision, long payloadHash,
            int exactMassUnits, int surfaceQuadWeight, List<Long> candidateChunks) {
        Child {
            // A null list becomes empty and is then rejected below, and the copy makes the stored
            // list unmodifiable whatever the caller later does with its own list.
            candidateChunks = candidateChunks == null ? List.of() : List.copyOf(candidateChunks);
            if (uuid == null || payloadRevision <= 0L || payloadHash == 0L
                    || exactMassUnits <= 0
                    || surfaceQuadWeight <= 0
                    || surfaceQuadWeight > 16384
                    || candidateChunks.isEmpty()
                    || candidateChunks.size() > MAX_CANDIDATE_CHUNKS) {
                throw new IllegalArgumentException("Invalid detached quota child receipt");
            }
            // Both entries of a two-chunk list must differ, so a list like [A, A] cannot pose as a
            // crossing.
            Set<Long> unique = new HashSet<>();
            for (Long chunk : candidateChunks) {
                if (chunk == null || !unique.add(chunk)) {
                    throw new IllegalArgumentException("Duplicate detached candidate chunk");
                }
            }
        }

        /**
         * Matches against the packed long form, and a null chunk simply reports false.
         */
        boolean containsChunk(ChunkPos chunk) {
            return chunk != null && candidateChunks.contains(chunk.toLong());
        }

        /**
         * The compact constructor allows only one or two candidates, so a non-compact child is
         * always one that is crossing a boundary.
         */
        boolean compact() {
            return candidateChunks.size() == 1;
        }

        /**
         * Goes back through the compact constructor, so an invalid candidate list throws here
         * rather than producing a bad child.
         */
        Child withCandidates(List<Long> candidates) {
            return new Child(uuid, payloadRevision, payloadHash,
                    exactMassUnits, surfaceQuadWeight, candidates);
        }

        /**
         * Compares every component except the candidate chunks; canTransitionTo uses this to check
         * that only a child's chunk set changed. A null argument returns false.
         */
        boolean samePayloadAndWeight(Child other) {
            return other != null
                    && uuid.equals(other.uuid)
                    && payloadRevision == other.payloadRevision
                    && payloadHash == other.payloadHash
                    && exactMassUnits == other.exactMassUnits
                    && surfaceQuadWeight == other.surfaceQuadWeight;
        }
    }

    /**
     * Item-entity image placed in the output chunk when a child retires.
     * Replacement UUIDs are not receipt children and do not count toward the
     * quad total.
     */
    record Replacement(UUID uuid, ChunkPos chunk, CompoundTag entityTag,
            double releaseMotionX, double releaseMotionY, double releaseMotionZ) {
        Replacement {
            // The tag is copied so later changes to the caller's tag cannot alter the image; a
            // null tag becomes empty and then fails the envelope check.
            entityTag = entityTag == null ? new CompoundTag() : entityTag.copy();
            if (uuid == null || chunk == null
                    || !replacementEnvelopeMatches(entityTag, uuid, chunk)
                    || !finiteReleaseMotion(releaseMotionX)
                    || !finiteReleaseMotion(releaseMotionY)
                    || !finiteReleaseMotion(releaseMotionZ)) {
                throw new IllegalArgumentException("Invalid detached terminal replacement image");
            }
        }

        /**
         * Shorthand for a replacement released with zero motion on all three axes.
         */
        Replacement(UUID uuid, ChunkPos chunk, CompoundTag entityTag) {
            this(uuid, chunk, entityTag, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Hands out a copy so callers cannot mutate the stored tag, which would change toTag
         * output and therefore sameReceipt results.
         */
        @Override
        public CompoundTag entityTag() {
            return entityTag.copy();
        }

        CompoundTag entityTagCopy() {
            return entityTag.copy();
        }
    }

    /**
     * Describes how one source child retires into item-entity replacements in a single output
     * chunk, with the masses and material state needed to carry that out.
     */
    record Retirement(UUID sourceUuid, ChunkPos outputChunk, boolean immediatePickup,
            int sourceExactMassUnits, int sourceSurfaceQuadWeight,
            int exactOutputMassUnits, CompoundTag materialState,
            List<Replacement> replacements) {
        Retirement {
            materialState = materialState == null ? new CompoundTag() : materialState.copy();
            replacements = replacements == null ? List.of() : List.copyOf(replacements);
            // Output mass must be at least the source mass and at most 65504 above it, with an
            // absolute cap of 2162656, which is 2097152 plus 65504. For example, a source of 100
            // allows outputs from 100 to 65604.
            if (sourceUuid == null || outputChunk == null
                    || sourceExactMassUnits <= 0
                    || sourceExactMassUnits > 2097152
                    || sourceSurfaceQuadWeight <= 0
                    || sourceSurfaceQuadWeight > 16384
                    || exactOutputMassUnits < sourceExactMassUnits
                    || exactOutputMassUnits - sourceExactMassUnits > 65504
                    || exactOutputMassUnits > 2162656
                    || materialState.isEmpty()
                    || replacements.isEmpty()
                    || replacements.size() > MAX_REPLACEMENTS) {
                throw new IllegalArgumentException("Invalid detached retirement receipt");
            }
            // No replacement may reuse the source UUID, every replacement must sit in the output
            // chunk, and replacement UUIDs must be distinct.
            Set<UUID> ids = new HashSet<>();
            for (Replacement replacement : replacements) {
                if (replacement == null || replacement.uuid().equals(sourceUuid)
                        || !replacement.chunk().equals(outputChunk)
                        || !ids.add(replacement.uuid())) {
                    throw new IllegalArgumentException("Invalid terminal replacement ownership");
                }
            }
        }

        @Override
        public CompoundTag materialState() {
            return materialState.copy();
        }

        CompoundTag materialStateCopy() {
            return materialState.copy();
        }
    }

    private final UUID transactionId;
    private final int generation;
    private final Phase phase;
    private final List<Child> children;
    private final Retirement retirement;
    /**
     * The sum of the children's quad weights, computed once by the constructor.
     */
    private final int totalSurfaceQuads;

    /**
     * Creates a LIVE receipt, which by the phase rule below carries no retirement.
     */
    SculptDetachedQuotaReceipt(UUID transactionId, int generation, List<Child> children) {
        this(transactionId, generation, Phase.LIVE, children, null);
    }

    /**
     * Every receipt, including those from fromTag and from each transition, passes through these
     * checks, so the rules below hold for every instance.
     */
    private SculptDetachedQuotaReceipt(UUID transactionId, int generation,
            Phase phase, List<Child> children, Retirement retirement) {
        // Only RELEASED may hold zero children, which happens after the last child has retired; no
        // phase allows more than two.
        if (transactionId == null || generation <= 0 || phase == null
                || children == null
                || (phase != Phase.RELEASED && children.isEmpty())
                || children.size() > 2) {
            throw new IllegalArgumentException("Invalid detached quota receipt");
        }
        Set<UUID> ids = new HashSet<>();
        int quads = 0;
        int expandedChildren = 0;
        for (Child child : children) {
            if (child == null || !ids.add(child.uuid())) {
                throw new IllegalArgumentException("Duplicate detached quota receipt child");
            }
            // addExact throws ArithmeticException on overflow; beginRetiring and fromTag catch
            // RuntimeException, so they turn that into null or empty.
            quads = Math.addExact(quads, child.surfaceQuadWeight());
            // The second non-compact child throws, so at most one child is ever mid-crossing.
            if (!child.compact() && ++expandedChildren > 1) {
                throw new IllegalArgumentException(
                        "Only one detached child may cross a chunk boundary at once");
            }
        }
        // A zero total is accepted only in RELEASED, where it matches an empty child list, because
        // every child has a positive weight.
        if (quads < 0 || (phase != Phase.RELEASED && quads == 0)
                || quads > 262144) {
            throw new IllegalArgumentException("Detached receipt quad aggregate is out of bounds");
        }
        // LIVE must have no retirement, and RETIRING and RELEASED must each have one.
        if ((phase == Phase.LIVE) == (retirement != null)) {
            throw new IllegalArgumentException("Detached receipt phase/payload mismatch");
        }
        if (retirement != null) {
            // No child may be crossing while a retirement exists, so a retirement never overlaps
            // an unresolved move.
            for (Child child : children) {
                if (!child.compact()) {
                    throw new IllegalArgumentException(
                            "Retirement cannot overlap an unresolved chunk movement");
                }
            }
            Child target = child(children, retirement.sourceUuid());
            // In RETIRING the source must still be a compact child whose single chunk is the
            // output chunk, with matching mass and quad weight. For example, a child of mass 500
            // in chunk C may retire to output mass 600 in C, but not in another chunk.
            if (phase == Phase.RETIRING) {
                if (target == null || !target.compact()
                        || !target.containsChunk(retirement.outputChunk())
                        || retirement.sourceExactMassUnits() != target.exactMassUnits()
                        || retirement.sourceSurfaceQuadWeight()
                                != target.surfaceQuadWeight()
                        || retirement.exactOutputMassUnits()
                                - target.exactMassUnits()
                                > 65504) {
                    throw new IllegalArgumentException("Retirement target is not compactly owned");
                }
            } else if (target != null) {
                throw new IllegalArgumentException("Released target still owns quota");
            }
            // Together with the Retirement check against the source UUID, this keeps replacement
            // UUIDs apart from every UUID held as a child.
            for (Replacement replacement : retirement.replacements()) {
                if (ids.contains(replacement.uuid())) {
                    throw new IllegalArgumentException("Replacement UUID aliases a durable debris child");
                }
            }
        }
        this.transactionId = transactionId;
        this.generation = generation;
        this.phase = phase;
        this.children = List.copyOf(children);
        this.retirement = retirement;
        this.totalSurfaceQuads = quads;
    }

    /**
     * Each committed child starts compact in its initial chunk, and the transaction and generation
     * carry over unchanged into a LIVE receipt.
     */
    static SculptDetachedQuotaReceipt fromCommitted(SculptDetachedOwnershipRecord record) {
        if (record == null || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED) {
            throw new IllegalArgumentException("Quota receipt requires COMMITTED ownership");
        }
        List<Child> children = new ArrayList<>(record.children().size());
        for (SculptDetachedOwnershipRecord.Child child : record.children()) {
            children.add(new Child(child.uuid(), child.payloadRevision(),
                    child.payloadHash(), child.exactMassUnits(),
                    child.surfaceQuadWeight(),
                    List.of(child.initialChunk().toLong())));
        }
        return new SculptDetachedQuotaReceipt(record.transactionId(),
                record.generation(), children);
    }

    UUID transactionId() {
        return transactionId;
    }

    int generation() {
        return generation;
    }

    Phase phase() {
        return phase;
    }

    boolean live() {
        return phase == Phase.LIVE;
    }

    boolean retiring() {
        return phase == Phase.RETIRING;
    }

    boolean released() {
        return phase == Phase.RELEASED;
    }

    /**
     * True in both RETIRING and RELEASED, the two phases that carry a retirement plan.
     */
    boolean hasTerminalWork() {
        return phase != Phase.LIVE;
    }

    List<Child> children() {
        return children;
    }

    Retirement retirement() {
        return retirement;
    }

    /**
     * Counts children only; replacement entities are not included.
     */
    int entityCount() {
        return children.size();
    }

    int totalSurfaceQuads() {
        return totalSurfaceQuads;
    }

    Child child(UUID uuid) {
        return child(children, uuid);
    }

    /**
     * Outside LIVE the constructor already forbids non-compact children, so false there matches
     * the data.
     */
    boolean hasPendingMovement() {
        if (!live()) {
            return false;
        }
        for (Child child : children) {
            if (!child.compact()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a chunk crossing for one child and returns null instead of throwing on any rejected
     * request. The child must be compact in `from`, and no other movement may be pending. For
     * example, a child in A heading for B becomes [A, B], with A first as canTransitionTo expects.
     */
    SculptDetachedQuotaReceipt expandCandidate(UUID childId,
            ChunkPos from, ChunkPos prospective) {
        if (!live() || childId == null || from == null
                || prospective == null || from.equals(prospective)
                || hasPendingMovement()) {
            return null;
        }
        Child target = child(childId);
        if (target == null || !target.compact() || !target.containsChunk(from)) {
            return null;
        }
        return replaceChild(target.withCandidates(List.of(
                        from.toLong(), prospective.toLong())),
                null, Phase.LIVE);
    }

    /**
     * Settles a child into the chunk it actually ended up in, which must be one of its candidates;
     * [A, B] with actual B becomes [B]. A child that is already compact and contains `actual` is
     * returned unchanged as this.
     */
    SculptDetachedQuotaReceipt compactCandidate(UUID childId, ChunkPos actual) {
        if (!live() || childId == null || actual == null) {
            return null;
        }
        Child target = child(childId);
        if (target == null || !target.containsChunk(actual)) {
            return null;
        }
        // Returning this keeps repeated compaction idempotent instead of building an identical
        // copy.
        if (target.compact()) {
            return this;
        }
        return replaceChild(target.withCandidates(List.of(actual.toLong())),
                null, Phase.LIVE);
    }

    /**
     * The constructor performs the detailed checks on the plan, and any failure there becomes null
     * instead of an exception.
     */
    SculptDetachedQuotaReceipt beginRetiring(Retirement plan) {
        if (!live() || hasPendingMovement() || plan == null
                || child(plan.sourceUuid()) == null) {
            return null;
        }
        try {
            return new SculptDetachedQuotaReceipt(transactionId, generation,
                    Phase.RETIRING, children, plan);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Drops the source child but keeps the retirement plan, so the RELEASED receipt still holds
     * the replacement images. A RETIRING receipt always contains the source, so the capacity here
     * is never negative.
     */
    SculptDetachedQuotaReceipt releaseRetiring() {
        if (!retiring()) {
            throw new IllegalStateException("Receipt is not RETIRING");
        }
        List<Child> survivors = new ArrayList<>(children.size() - 1);
        for (Child child : children) {
            if (!child.uuid().equals(retirement.sourceUuid())) {
                survivors.add(child);
            }
        }
        return new SculptDetachedQuotaReceipt(transactionId, generation,
                Phase.RELEASED, survivors, retirement);
    }

    /**
     * Survivors go back to a plain LIVE receipt with no retirement and the same generation; empty
     * means the retired child was the last one and the receipt has nothing left to track.
     */
    Optional<SculptDetachedQuotaReceipt> finishReleased() {
        if (!released()) {
            throw new IllegalStateException("Receipt is not RELEASED");
        }
        return children.isEmpty() ? Optional.empty()
                : Optional.of(new SculptDetachedQuotaReceipt(transactionId, generation, children));
    }

    /**
     * Allows only the steps the transition methods can produce, and rejects any change of
     * transaction or generation.
     */
    boolean canTransitionTo(SculptDetachedQuotaReceipt next) {
        if (next == null || !transactionId.equals(next.transactionId)
                || generation != next.generation) {
            return false;
        }
        // A receipt identical to this one is always accepted, so reapplying the same state is
        // allowed in any phase.
        if (sameReceipt(next)) {
            return true;
        }
        // LIVE to LIVE: the children must be the same, with unchanged payloads and weights, and
        // exactly one child's chunk set may change. A missing child yields null here, which
        // samePayloadAndWeight rejects.
        if (live() && next.live()) {
            if (children.size() != next.children.size()) {
                return false;
            }
            int changed = 0;
            for (Child current : children) {
                Child replacement = next.child(current.uuid());
                if (!current.samePayloadAndWeight(replacement)) {
                    return false;
                }
                if (!current.candidateChunks().equals(replacement.candidateChunks())) {
                    changed++;
                    // Expansion is [A] to [A, B] with A kept first; compaction is [A, B] to either
                    // [A] or [B].
                    boolean expansion = current.candidateChunks().size() == 1
                            && replacement.candidateChunks().size() == 2
                            && replacement.candidateChunks().getFirst()
                                    .equals(current.candidateChunks().getFirst());
                    boolean compaction = current.candidateChunks().size() == 2
                            && replacement.candidateChunks().size() == 1
                            && current.candidateChunks().contains(
                                    replacement.candidateChunks().getFirst());
                    if (!expansion && !compaction) {
                        return false;
                    }
                }
            }
            return changed == 1;
        }
        // LIVE to RETIRING leaves the children untouched and needs a plan whose source is one of
        // them.
        if (live() && next.retiring()) {
            return sameChildren(children, next.children)
                    && next.retirement != null
                    && next.child(next.retirement.sourceUuid()) != null;
        }
        // RETIRING to RELEASED must keep the same plan, remove exactly the source, and leave every
        // other child exactly as it was.
        if (retiring() && next.released()) {
            if (!retirement.equals(next.retirement)
                    || next.children.size() != children.size() - 1) {
                return false;
            }
            for (Child current : children) {
                if (current.uuid().equals(retirement.sourceUuid())) {
                    continue;
                }
                Child survivor = next.child(current.uuid());
                if (survivor == null || !current.equals(survivor)) {
                    return false;
                }
            }
            return next.child(retirement.sourceUuid()) == null;
        }
        // RELEASED to LIVE is allowed only when survivors remain and they are unchanged, which
        // matches finishReleased.
        if (released() && next.live()) {
            return !children.isEmpty() && sameChildren(children, next.children);
        }
        return false;
    }

    /**
     * Because this compares serialized tags, equality covers every stored field, including entity
     * and material tag contents and child order.
     */
    boolean sameReceipt(SculptDetachedQuotaReceipt other) {
        return other != null
                && toTag().equals(other.toTag());
    }

    /**
     * Candidate chunks are written as long arrays and the phase as an ordinal byte; the Retirement
     * compound is written only when a plan exists.
     */
    CompoundTag toTag() {
        CompoundTag root = new CompoundTag();
        root.putString("Magic", MAGIC);
        root.putInt("Version", VERSION);
        root.putUUID("Transaction", transactionId);
        root.putInt("Generation", generation);
        root.putByte("Phase", (byte) phase.ordinal());
        ListTag list = new ListTag();
        for (Child child : children) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("UUID", child.uuid());
            tag.putLong("PayloadRevision", child.payloadRevision());
            tag.putLong("PayloadHash", child.payloadHash());
            tag.putInt("ExactMass", child.exactMassUnits());
            tag.putInt("SurfaceQuads", child.surfaceQuadWeight());
            long[] chunks = new long[child.candidateChunks().size()];
            for (int index = 0; index < chunks.length; index++) {
                chunks[index] = child.candidateChunks().get(index);
            }
            tag.putLongArray("CandidateChunks", chunks);
            list.add(tag);
        }
        root.put("Children", list);
        if (retirement != null) {
            CompoundTag retiring = new CompoundTag();
            retiring.putUUID("SourceUUID", retirement.sourceUuid());
            retiring.putLong("OutputChunk", retirement.outputChunk().toLong());
            retiring.putBoolean("ImmediatePickup", retirement.immediatePickup());
            retiring.putInt("SourceExactMass", retirement.sourceExactMassUnits());
            retiring.putInt("SourceSurfaceQuads",
                    retirement.sourceSurfaceQuadWeight());
            retiring.putInt("ExactOutputMass", retirement.exactOutputMassUnits());
            retiring.put("MaterialState", retirement.materialStateCopy());
            ListTag replacements = new ListTag();
            for (Replacement replacement : retirement.replacements()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("UUID", replacement.uuid());
                entry.putLong("Chunk", replacement.chunk().toLong());
                entry.put("Entity", replacement.entityTagCopy());
                entry.putDouble("ReleaseMotionX", replacement.releaseMotionX());
                entry.putDouble("ReleaseMotionY", replacement.releaseMotionY());
                entry.putDouble("ReleaseMotionZ", replacement.releaseMotionZ());
                replacements.add(entry);
            }
            retiring.put("Replacements", replacements);
            root.put("Retirement", retiring);
        }
        return root;
    }

    /**
     * Returns empty, never throws, on a missing or mistyped key, a wrong magic or version, or any
     * invariant failure raised by the constructors.
     */
    static Optional<SculptDetachedQuotaReceipt> fromTag(CompoundTag root) {
        if (root == null || !MAGIC.equals(root.getString("Magic"))
                || !root.contains("Version", Tag.TAG_INT)
                || root.getInt("Version") != VERSION
                || !root.hasUUID("Transaction")
                || !root.contains("Generation", Tag.TAG_INT)
                || !root.contains("Phase", Tag.TAG_BYTE)
                || !root.contains("Children", Tag.TAG_LIST)) {
            return Optional.empty();
        }
        int generation = root.getInt("Generation");
        // The byte is signed, so the negative check below covers stray values as well as
        // out-of-range ones.
        int phaseOrdinal = root.getByte("Phase");
        ListTag list = root.getList("Children", Tag.TAG_COMPOUND);
        if (generation <= 0 || phaseOrdinal < 0
                || phaseOrdinal >= Phase.values().length
                || list.size() > 2) {
            return Optional.empty();
        }
        // The record and receipt constructors throw IllegalArgumentException or
        // ArithmeticException on bad data, and the catch at the end maps those to empty.
        try {
            Phase phase = Phase.values()[phaseOrdinal];
            if (list.isEmpty() && phase != Phase.RELEASED) {
                return Optional.empty();
            }
            List<Child> children = new ArrayList<>(list.size());
            for (int index = 0; index < list.size(); index++) {
                CompoundTag tag = list.getCompound(index);
                if (!tag.hasUUID("UUID")
                        || !tag.contains("PayloadRevision", Tag.TAG_LONG)
                        || !tag.contains("PayloadHash", Tag.TAG_LONG)
                        || !tag.contains("ExactMass", Tag.TAG_INT)
                        || !tag.contains("SurfaceQuads", Tag.TAG_INT)
                        || !tag.contains("CandidateChunks", Tag.TAG_LONG_ARRAY)) {
                    return Optional.empty();
                }
                long[] packed = tag.getLongArray("CandidateChunks");
                List<Long> chunks = new ArrayList<>(packed.length);
                for (long chunk : packed) {
                    chunks.add(chunk);
                }
                children.add(new Child(tag.getUUID("UUID"),
                        tag.getLong("PayloadRevision"),
                        tag.getLong("PayloadHash"),
                        tag.getInt("ExactMass"),
                        tag.getInt("SurfaceQuads"),
                        chunks));
            }
            Retirement retirement = null;
            // Mirrors the constructor's phase rule: a retirement is required outside LIVE and
            // rejected in LIVE.
            if (phase != Phase.LIVE) {
                if (!root.contains("Retirement", Tag.TAG_COMPOUND)) {
                    return Optional.empty();
                }
                CompoundTag retiring = root.getCompound("Retirement");
                if (!retiring.hasUUID("SourceUUID")
                        || !retiring.contains("OutputChunk", Tag.TAG_LONG)
                        || !retiring.contains("ImmediatePickup", Tag.TAG_BYTE)
                        || !retiring.contains("SourceExactMass", Tag.TAG_INT)
                        || !retiring.contains("SourceSurfaceQuads", Tag.TAG_INT)
                        || !retiring.contains("ExactOutputMass", Tag.TAG_INT)
                        || !retiring.contains("MaterialState", Tag.TAG_COMPOUND)
                        || !retiring.contains("Replacements", Tag.TAG_LIST)) {
                    return Optional.empty();
                }
                ListTag entries = retiring.getList(
                        "Replacements", Tag.TAG_COMPOUND);
                if (entries.isEmpty() || entries.size() > MAX_REPLACEMENTS) {
                    return Optional.empty();
                }
                List<Replacement> replacements = new ArrayList<>(entries.size());
                for (int index = 0; index < entries.size(); index++) {
                    CompoundTag entry = entries.getCompound(index);
                    if (!entry.hasUUID("UUID")
                            || !entry.contains("Chunk", Tag.TAG_LONG)
                            || !entry.contains("Entity", Tag.TAG_COMPOUND)
                            || !entry.contains("ReleaseMotionX", Tag.TAG_DOUBLE)
                            || !entry.contains("ReleaseMotionY", Tag.TAG_DOUBLE)
                            || !entry.contains("ReleaseMotionZ", Tag.TAG_DOUBLE)) {
                        return Optional.empty();
                    }
                    // Chunks are rebuilt from their packed long form, and the Replacement
                    // constructor rechecks the entity envelope against that chunk.
                    replacements.add(new Replacement(entry.getUUID("UUID"),
                            new ChunkPos(entry.getLong("Chunk")),
                            entry.getCompound("Entity"),
                            entry.getDouble("ReleaseMotionX"),
                            entry.getDouble("ReleaseMotionY"),
                            entry.getDouble("ReleaseMotionZ")));
                }
                retirement = new Retirement(retiring.getUUID("SourceUUID"),
                        new ChunkPos(retiring.getLong("OutputChunk")),
                        retiring.getBoolean("ImmediatePickup"),
                        retiring.getInt("SourceExactMass"),
                        retiring.getInt("SourceSurfaceQuads"),
                        retiring.getInt("ExactOutputMass"),
                        retiring.getCompound("MaterialState"),
                        replacements);
            } else if (root.contains("Retirement")) {
                return Optional.empty();
            }
            return Optional.of(new SculptDetachedQuotaReceipt(
                    root.getUUID("Transaction"), generation, phase, children,
                    retirement));
        } catch (RuntimeException malformed) {
            return Optional.empty();
        }
    }

    /**
     * Swaps in the child with the same UUID while keeping list order, then revalidates everything
     * through the constructor.
     */
    private SculptDetachedQuotaReceipt replaceChild(Child replacement,
            Retirement nextRetirement, Phase nextPhase) {
        List<Child> updated = new ArrayList<>(children.size());
        for (Child child : children) {
            updated.add(child.uuid().equals(replacement.uuid()) ? replacement : child);
        }
        return new SculptDetachedQuotaReceipt(transactionId, generation,
                nextPhase, updated, nextRetirement);
    }

    /**
     * Linear search by UUID over at most two children; returns null when the UUID is absent or
     * either argument is null.
     */
    private static Child child(List<Child> children, UUID uuid) {
        if (uuid == null || children == null) {
            return null;
        }
        for (Child child : children) {
            if (child.uuid().equals(uuid)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Each release-motion component must be finite and within ±4.0.
     */
    private static boolean finiteReleaseMotion(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 4.0D;
    }

    /**
     * Order-insensitive comparison keyed by UUID; record equality also compares candidate lists,
     * so a child that moved counts as different.
     */
    private static boolean sameChildren(List<Child> first, List<Child> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (Child child : first) {
            Child other = child(second, child.uuid());
            if (!child.equals(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tag must describe an item entity with no passengers, whose UUID equals the replacement
     * UUID and whose three-element Pos falls inside the given chunk.
     */
    private static boolean replacementEnvelopeMatches(CompoundTag tag,
            UUID uuid, ChunkPos chunk) {
        if (tag == null || uuid == null || chunk == null
                || !"minecraft:item".equals(tag.getString("id"))
                || !tag.hasUUID("UUID")
                || !uuid.equals(tag.getUUID("UUID"))
                || tag.contains("Passengers")
                || !tag.contains("Pos", Tag.TAG_LIST)
                || !tag.contains("Item", Tag.TAG_COMPOUND)) {
            return false;
        }
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() != 3) {
            return false;
        }
        double x = pos.getDouble(0);
        double y = pos.getDouble(1);
        double z = pos.getDouble(2);
        // Flooring before the shift maps negative coordinates correctly: x = -0.5 floors to -1 and
        // -1 >> 4 is chunk -1, while x = 17.9 floors to 17 and 17 >> 4 is chunk 1.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)
                        .equals(chunk);
    }
}
