/*
 * Forces sculpt-detachment state to disk and proves it landed by reading the stored NBT back. Each
 * entry point first captures proofs from live state on the server thread: the block state and
 * block-entity tag expected at each source position, or the full saved tag (or the absence)
 * expected for each debris, item or receipt entity. It then saves the owning terrain chunks or
 * entity sections, flushes storage, reads the raw chunk NBT and compares it field by field against
 * those proofs. AsyncCheckpoint runs the same save, barrier, read and verify sequence across
 * repeated poll calls without blocking.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.mixin.ChunkMapSaveInvoker;
import com.draritix.objanim.mixin.ChunkStorageWorkerAccessor;
import com.draritix.objanim.mixin.EntityStorageRegionAccessor;
import com.draritix.objanim.mixin.PersistentEntitySectionManagerAccessor;
import com.draritix.objanim.mixin.ServerLevelEntityManagerAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/**
 * Holds only static methods, and the private constructor prevents instances. Each checkpoint entry
 * point checks that it runs on the server thread before it reads live chunks or entities.
 */
final class SculptDetachedDurabilityCheckpoint {
    /**
     * Upper bound on the entity tags visited while counting one UUID through a top-level entity
     * and its passenger tree. Once the shared counter passes this bound, countUuidRecursive
     * returns -1, and every caller treats that as malformed data.
     */
    private static final int MAX_RECURSIVE_ENTITY_TAGS = 1024;

    /**
     * Outcome of a synchronous checkpoint. VERIFIED means the raw reread matched every proof.
     * RETRY covers stale live state, a failed save, flush or read, and any other runtime storage
     * exception. QUARANTINED covers broken preconditions, failed accessor casts or linkage, and
     * stored data that contradicts the record.
     */
    enum Result {
        VERIFIED,
        RETRY,
        QUARANTINED
    }

    /**
     * Outcome of AsyncCheckpoint.poll: the same three final values, plus PENDING while the
     * durability barrier or one of the raw reads has not completed.
     */
    enum AsyncResult {
        PENDING,
        VERIFIED,
        RETRY,
        QUARANTINED
    }

    private SculptDetachedDurabilityCheckpoint() {
    }

    /**
     * Proves a freshly committed record durable, source terrain first and then the dormant debris
     * children. Both proof sets are captured before anything is written, so a stale source or
     * child gives RETRY without saving. The guard allows 1 to 32 sources and 1 or 2 children, and
     * captureEntityProofs requires exactly one dormant entity per record child. Entities are
     * forced only after terrain verifies, so a terrain RETRY or QUARANTINED is returned unchanged.
     */
    static Result checkpointCreation(
            ServerLevel level,
            SculptDetachedOwnershipRecord record,
            List<SculptDebrisEntity> dormantChildren) {
        if (level == null || record == null || dormantChildren == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || record.sources().isEmpty()
                || record.sources().size() > 32
                || record.children().isEmpty()
                || record.children().size() > 2
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            SourceProofs sourceProofs = captureSourceProofs(level, record);
            if (sourceProofs == null) {
                return Result.RETRY;
            }
            List<EntityProof> entityProofs = captureEntityProofs(level, record, dormantChildren);
            if (entityProofs == null) {
                return Result.RETRY;
            }
            Result terrain = forceTerrain(level, sourceProofs);
            if (terrain != Result.VERIFIED) {
                return terrain;
            }
            return forceEntities(level, entityProofs);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Terrain-only form of checkpointCreation for a committed record, with the same limit of 1 to
     * 32 sources. A null proof set, caused by drifted live blocks or an unloaded chunk, maps to
     * RETRY.
     */
    static Result checkpointTerrain(
            ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        if (level == null || record == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || record.sources().isEmpty()
                || record.sources().size() > 32
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            SourceProofs proofs = captureSourceProofs(level, record);
            return proofs == null ? Result.RETRY : forceTerrain(level, proofs);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Proves that the dormant children durably carry the quota receipt bound to the committed
     * record. The receipt must be the same receipt that fromCommitted derives from the record, or
     * the call quarantines. Sources are only re-validated against live state, not saved again, so
     * a drifted source gives RETRY before any entity is stored.
     */
    static Result checkpointReceiptBinding(ServerLevel level, SculptDetachedOwnershipRecord record,
            SculptDetachedQuotaReceipt receipt, List<SculptDebrisEntity> dormantChildren) {
        if (level == null || record == null || receipt == null || dormantChildren == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || !receipt.sameReceipt(SculptDetachedQuotaReceipt.fromCommitted(record))
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            if (captureSourceProofs(level, record) == null) {
                return Result.RETRY;
            }
            List<EntityProof> entityProofs = captureReceiptEntityProofs(level, record, receipt, dormantChildren);
            return entityProofs == null ? Result.RETRY : forceEntities(level, entityProofs);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Non-blocking form of checkpointTerrain. The chunk saves run now, on the server thread.
     * Instead of calling flushWorker, it takes the IO worker's synchronize(true) future as the
     * barrier and defers the raw reads until poll sees that barrier complete. Early failures come
     * back as an already-completed AsyncCheckpoint, so callers poll every outcome the same way.
     */
    static AsyncCheckpoint beginTerrainCheckpoint(
            ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        if (level == null || record == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || record.sources().isEmpty()
                || record.sources().size() > 32
                || !level.getServer().isSameThread()) {
            return AsyncCheckpoint.completed(AsyncResult.QUARANTINED);
        }
        try {
            SourceProofs proofs = captureSourceProofs(level, record);
            if (proofs == null) {
                return AsyncCheckpoint.completed(AsyncResult.RETRY);
            }
            ServerChunkCache chunkSource = level.getChunkSource();
            ChunkMapSaveInvoker save = (ChunkMapSaveInvoker) (Object) chunkSource.chunkMap;
            // Every proof chunk is marked unsaved before the save pass. A failed save re-marks all
            // of them, so no chunk in the set is left flagged clean after a partial pass.
            for (LevelChunk chunk : proofs.chunks) {
                chunk.setUnsaved(true);
            }
            for (LevelChunk chunk : proofs.chunks) {
                if (!save.objanim$saveLoadedChunk(chunk)) {
                    for (LevelChunk dirty : proofs.chunks) {
                        dirty.setUnsaved(true);
                    }
                    return AsyncCheckpoint.completed(AsyncResult.RETRY);
                }
            }
            IOWorker worker = ((ChunkStorageWorkerAccessor) chunkSource.chunkMap).objanim$getWorker();
            CompletableFuture<Void> barrier = worker.synchronize(true);
            // Positions are captured now, in the same order as proofs.chunks, because
            // verifyTerrainReads pairs each read with its position by index.
            List<ChunkPos> chunks = proofs.chunks.stream().map(ChunkAccess::getPos).toList();
            return new AsyncCheckpoint(
                    level,
                    barrier,
                    () -> chunks.stream().map(chunkSource.chunkMap::read).toList(),
                    raw -> verifyTerrainReads(proofs, chunks, raw));
        } catch (ClassCastException | LinkageError missingMixin) {
            return AsyncCheckpoint.completed(AsyncResult.QUARANTINED);
        } catch (RuntimeException storageFailure) {
            return AsyncCheckpoint.completed(AsyncResult.RETRY);
        }
    }

    /**
     * Non-blocking form of checkpointReceiptBinding. It stores the loaded entity sections of each
     * distinct proof chunk now, uses the region storage's synchronize(true) future as the barrier,
     * and reads those chunks back once poll sees the barrier complete. The persistent entity
     * storage must be an EntityStorage so that its raw region storage can be reached; any other
     * storage quarantines.
     */
    static AsyncCheckpoint beginReceiptBindingCheckpoint(ServerLevel level,
            SculptDetachedOwnershipRecord record, SculptDetachedQuotaReceipt receipt,
            List<SculptDebrisEntity> dormantChildren) {
        if (level == null || record == null || receipt == null || dormantChildren == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || !receipt.sameReceipt(SculptDetachedQuotaReceipt.fromCommitted(record))
                || !level.getServer().isSameThread()) {
            return AsyncCheckpoint.completed(AsyncResult.QUARANTINED);
        }
        try {
            if (captureSourceProofs(level, record) == null) {
                return AsyncCheckpoint.completed(AsyncResult.RETRY);
            }
            List<EntityProof> proofs = captureReceiptEntityProofs(level, record, receipt, dormantChildren);
            if (proofs == null) {
                return AsyncCheckpoint.completed(AsyncResult.RETRY);
            }
            PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccessor) level)
                    .objanim$getEntityManager();
            PersistentEntitySectionManagerAccessor<Entity> access =
                    (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
            EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
            if (!(storage instanceof EntityStorage entityStorage)) {
                return AsyncCheckpoint.completed(AsyncResult.QUARANTINED);
            }
            SimpleRegionStorage rawStorage =
                    ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
            // Each chunk is stored only once, because both children may share an initial chunk.
            // The list also fixes the read order that verifyEntityReads depends on. A chunk whose
            // entities are not loaded, or whose store call returns false, gives RETRY before the
            // barrier is taken.
            ArrayList<ChunkPos> chunks = new ArrayList<>();
            for (EntityProof proof : proofs) {
                if (chunks.contains(proof.chunk)) {
                    continue;
                }
                long key = proof.chunk.toLong();
                if (!level.areEntitiesLoaded(key)
                        || !access.objanim$storeLoadedChunkSections(key, ignored -> {
                        })) {
                    return AsyncCheckpoint.completed(AsyncResult.RETRY);
                }
                chunks.add(proof.chunk);
            }
            CompletableFuture<Void> barrier = rawStorage.synchronize(true);
            // Immutable copy, so the deferred read supplier and the verifier see the same
            // positions in the same order.
            List<ChunkPos> stableChunks = List.copyOf(chunks);
            return new AsyncCheckpoint(level, barrier,
                    () -> stableChunks.stream().map(rawStorage::read).toList(),
                    raw -> verifyEntityReads(proofs, stableChunks, raw));
        } catch (ClassCastException | LinkageError missingMixin) {
            return AsyncCheckpoint.completed(AsyncResult.QUARANTINED);
        } catch (RuntimeException storageFailure) {
            return AsyncCheckpoint.completed(AsyncResult.RETRY);
        }
    }

    /**
     * Side-effect-free check that every committed source still matches its post-commit block,
     * block entity and volume snapshot in the loaded world. Any failure returns false, including
     * an unloaded chunk or a linkage error.
     */
    static boolean liveCommittedSourcesMatch(ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        if (level == null || record == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || !level.getServer().isSameThread()) {
            return false;
        }
        try {
            return captureSourceProofs(level, record) != null;
        } catch (LinkageError | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Verifier for beginTerrainCheckpoint. rawChunks[i] must be the stored tag for chunks[i]; a
     * size mismatch or an empty read is RETRY. Each source proof is checked only against the read
     * for its own chunk. It requires both the exact palette entry at the position and the exact
     * block-entity tag there, or no block-entity entry when the proof expects none.
     */
    private static AsyncResult verifyTerrainReads(SourceProofs proofs, List<ChunkPos> chunks,
            List<Optional<CompoundTag>> rawChunks) {
        if (proofs == null || chunks == null || rawChunks == null
                || chunks.size() != rawChunks.size()) {
            return AsyncResult.RETRY;
        }
        for (int index = 0; index < chunks.size(); index++) {
            Optional<CompoundTag> raw = rawChunks.get(index);
            if (raw == null || raw.isEmpty()) {
                return AsyncResult.RETRY;
            }
            ChunkPos chunk = chunks.get(index);
            for (SourceProof proof : proofs.sources) {
                if (proof.chunk.equals(chunk)
                        && (!blockStateTagMatches(raw.orElseThrow(), proof.pos, proof.expectedBlockState)
                        || !blockEntityTagMatches(
                                raw.orElseThrow(), proof.pos, proof.expectedBlockEntity))) {
                    return AsyncResult.RETRY;
                }
            }
        }
        return AsyncResult.VERIFIED;
    }

    /**
     * Verifier for beginReceiptBindingCheckpoint, index-aligned in the same way as
     * verifyTerrainReads. Each proof's saved tag must appear exactly once, unchanged, at the top
     * level of its chunk's stored entity list.
     */
    private static AsyncResult verifyEntityReads(List<EntityProof> proofs, List<ChunkPos> chunks,
            List<Optional<CompoundTag>> rawChunks) {
        if (proofs == null || chunks == null || rawChunks == null
                || chunks.size() != rawChunks.size()) {
            return AsyncResult.RETRY;
        }
        for (int index = 0; index < chunks.size(); index++) {
            Optional<CompoundTag> raw = rawChunks.get(index);
            if (raw == null || raw.isEmpty()) {
                return AsyncResult.RETRY;
            }
            ChunkPos chunk = chunks.get(index);
            for (EntityProof proof : proofs) {
                if (proof.chunk.equals(chunk)
                        && !entityTagExactlyPresent(raw.orElseThrow(), proof.expectedTag)) {
                    return AsyncResult.RETRY;
                }
            }
        }
        return AsyncResult.VERIFIED;
    }

    /**
     * State machine driven by the caller over one durability save, made of the barrier future, a
     * supplier that starts the raw reads, and a verifier over their results. poll is called
     * repeatedly and never blocks. Once it returns anything other than PENDING, that value is
     * latched in terminal and returned on every later call.
     */
    static final class AsyncCheckpoint {
        private final ServerLevel level;
        private final CompletableFuture<Void> durableBarrier;
        private final Supplier<List<CompletableFuture<Optional<CompoundTag>>>> readStarter;
        private final Function<List<Optional<CompoundTag>>, AsyncResult> verifier;
        /**
         * Read futures. They are started at most once, after the barrier completes, and kept
         * across polls so that later calls wait on the same reads instead of issuing new ones.
         */
        private List<CompletableFuture<Optional<CompoundTag>>> reads;
        /**
         * Latched final result; it stays null while the checkpoint is still in progress.
         */
        private AsyncResult terminal;

        private AsyncCheckpoint(ServerLevel level, CompletableFuture<Void> durableBarrier,
                Supplier<List<CompletableFuture<Optional<CompoundTag>>>> readStarter,
                Function<List<Optional<CompoundTag>>, AsyncResult> verifier) {
            this.level = level;
            this.durableBarrier = durableBarrier;
            this.readStarter = readStarter;
            this.verifier = verifier;
        }

        /**
         * Builds an already-finished checkpoint. Because terminal is set, poll returns it before
         * touching any of the null fields.
         */
        private AsyncCheckpoint(AsyncResult terminal) {
            this.level = null;
            this.durableBarrier = null;
            this.readStarter = null;
            this.verifier = null;
            this.terminal = terminal;
        }

        /**
         * Wraps an early outcome; a null result is stored as QUARANTINED.
         */
        static AsyncCheckpoint completed(AsyncResult result) {
            return new AsyncCheckpoint(result == null ? AsyncResult.QUARANTINED : result);
        }

        /**
         * Builds a checkpoint with no level, so poll skips the server-thread check. A null
         * barrier, supplier or verifier yields a checkpoint that is already quarantined.
         */
        static AsyncCheckpoint forTest(
                CompletableFuture<Void> durableBarrier,
                Supplier<List<CompletableFuture<Optional<CompoundTag>>>> readStarter,
                Function<List<Optional<CompoundTag>>, AsyncResult> verifier) {
            if (durableBarrier == null || readStarter == null || verifier == null) {
                return completed(AsyncResult.QUARANTINED);
            }
            return new AsyncCheckpoint(null, durableBarrier, readStarter, verifier);
        }

        /**
         * Advances one step per call, in this order: return a latched result, quarantine if a
         * level is attached and the caller is off the server thread, wait for the barrier, start
         * the reads once, wait for every read, then verify. Example: with the barrier done and one
         * of two reads pending, poll returns PENDING without restarting the reads. On a later call
         * with both reads done, the verifier runs.
         */
        AsyncResult poll() {
            if (terminal != null) {
                return terminal;
            }
            if (level != null && !level.getServer().isSameThread()) {
                terminal = AsyncResult.QUARANTINED;
                return terminal;
            }
            if (!durableBarrier.isDone()) {
                return AsyncResult.PENDING;
            }
            try {
                // getNow rethrows a failed barrier as a CompletionException, or a
                // CancellationException if it was cancelled. The handlers below turn either into
                // RETRY.
                durableBarrier.getNow(null);
                if (reads == null) {
                    reads = readStarter.get();
                    // A checkpoint with no reads cannot prove anything, so it ends as RETRY. A
                    // null element makes List.copyOf throw NullPointerException, which the
                    // RuntimeException handler also turns into RETRY.
                    if (reads == null || reads.isEmpty()) {
                        terminal = AsyncResult.RETRY;
                        return terminal;
                    }
                    reads = List.copyOf(reads);
                }
                for (CompletableFuture<Optional<CompoundTag>> read : reads) {
                    if (read == null) {
                        terminal = AsyncResult.RETRY;
                        return terminal;
                    }
                    if (!read.isDone()) {
                        return AsyncResult.PENDING;
                    }
                }
                ArrayList<Optional<CompoundTag>> raw = new ArrayList<>(reads.size());
                for (CompletableFuture<Optional<CompoundTag>> read : reads) {
                    // Every read is done at this point, so getNow returns its value or rethrows
                    // its failure into the handlers. A read that completed with null ends as
                    // RETRY.
                    Optional<CompoundTag> value = read.getNow(null);
                    if (value == null) {
                        terminal = AsyncResult.RETRY;
                        return terminal;
                    }
                    raw.add(value);
                }
                AsyncResult result = verifier.apply(List.copyOf(raw));
                // A verifier must reach a final answer. A null or PENDING answer would keep the
                // checkpoint open indefinitely, so it is latched as QUARANTINED.
                if (result == null || result == AsyncResult.PENDING) {
                    result = AsyncResult.QUARANTINED;
                }
                terminal = result;
                return terminal;
            } catch (CompletionException | CancellationException failure) {
                terminal = AsyncResult.RETRY;
                return terminal;
            } catch (RuntimeException failure) {
                terminal = AsyncResult.RETRY;
                return terminal;
            }
        }
    }

    /**
     * Proves a PREPARED record's rollback durable. Every source must carry its pre-image block,
     * block entity and volume snapshot, since preImage set to true ignores postRemoved. No child
     * may exist live, or in the stored sections of its initial chunk. Terrain is forced first, and
     * entity absence is forced only when terrain verifies.
     */
    static Result checkpointPreparedRollback(
            ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        if (level == null || record == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.PREPARED
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            SourceProofs sourceProofs = captureSourceProofs(level, record, true);
            List<EntityAbsenceProof> absenceProofs = captureEntityAbsenceProofs(level, record);
            if (sourceProofs == null || absenceProofs == null) {
                return Result.RETRY;
            }
            Result terrain = forceTerrain(level, sourceProofs);
            return terrain == Result.VERIFIED ? forceEntityAbsence(level, absenceProofs) : terrain;
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Makes the live child's current chunk the durable holder of its receipt copy. A failed
     * precondition in captureReceiptMovement quarantines here, before any storage is touched.
     */
    static Result checkpointReceiptMovementActual(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, SculptDebrisEntity child) {
        ReceiptMovementProof proof = captureReceiptMovement(level, receipt, child);
        if (proof == null) {
            return Result.QUARANTINED;
        }
        try {
            return forceReceiptMovementActual(level, receipt, proof.owner, proof.liveChunk,
                    proof.expectedLiveTag);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Companion to checkpointReceiptMovementActual. It removes the child's stored copy from the
     * other candidate chunk once the copy in the winning chunk is durably exact.
     */
    static Result checkpointReceiptMovementStale(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, SculptDebrisEntity child) {
        ReceiptMovementProof proof = captureReceiptMovement(level, receipt, child);
        if (proof == null) {
            return Result.QUARANTINED;
        }
        try {
            return forceReceiptMovementStale(level, receipt, proof.owner, child,
                    proof.liveChunk, proof.expectedLiveTag);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Builds the expected stored image for a receipt child that may have crossed into its other
     * candidate chunk. The child must be live, neither riding nor ridden, and match the receipt's
     * identity, and the receipt must be live with movement pending. The receipt's entry for the
     * child must list exactly two candidate chunks, one of them the chunk the child stands in. The
     * child's saved tag must then pass the full receipt envelope for that chunk; any failure
     * returns null.
     */
    private static ReceiptMovementProof captureReceiptMovement(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, SculptDebrisEntity child) {
        if (level == null || receipt == null || child == null || !receipt.live()
                || !receipt.hasPendingMovement() || !level.getServer().isSameThread()
                || child.isRemoved()
                || !child.quotaReceiptIdentityMatches(receipt)
                || child.isPassenger() || !child.getPassengers().isEmpty()) {
            return null;
        }
        SculptDetachedQuotaReceipt.Child owner = receipt.child(child.getUUID());
        ChunkPos actual = new ChunkPos(child.blockPosition());
        if (owner == null || owner.candidateChunks().size() != 2
                || !owner.containsChunk(actual)) {
            return null;
        }
        CompoundTag expected = new CompoundTag();
        return child.save(expected)
                && receiptEntityEnvelopeMatches(expected, receipt, owner, actual)
                ? new ReceiptMovementProof(owner, actual, expected) : null;
    }

    private record ReceiptMovementProof(SculptDetachedQuotaReceipt.Child owner,
            ChunkPos liveChunk, CompoundTag expectedLiveTag) {
    }

    /**
     * Proves the retirement replacement items are durable in the receipt's output chunk, with
     * items aligned slot by slot to the replacements list. With heldImages, every slot needs a
     * live item whose saved tag equals the held image and passes exactHeldEntity. Without
     * heldImages, the receipt must be released, items must not carry the reserved marker, and a
     * null slot means that replacement's UUID must be absent from disk. An output chunk still
     * loading gives RETRY; a FRESH one quarantines.
     */
    static Result checkpointRetirementItems(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, List<ItemEntity> items, boolean heldImages) {
        if (level == null || receipt == null || !receipt.hasTerminalWork() || items == null
                || items.size() != receipt.retirement().replacements().size()
                || (!heldImages && !receipt.released())
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            ChunkPos output = receipt.retirement().outputChunk();
            PersistentEntitySectionManagerAccessor<Entity> access =
                    (PersistentEntitySectionManagerAccessor<Entity>) (Object) ((ServerLevelEntityManagerAccessor) level)
                            .objanim$getEntityManager();
            EntityChunkState state = entityChunkState(level, access, output);
            if (state == EntityChunkState.PENDING) {
                return Result.RETRY;
            }
            if (state != EntityChunkState.LOADED) {
                return Result.QUARANTINED;
            }
            List<EntityProof> itemProofs = new ArrayList<>(items.size());
            List<UUID> absentItems = new ArrayList<>(items.size());
            for (int slot = 0; slot < items.size(); slot++) {
                ItemEntity item = items.get(slot);
                SculptDetachedQuotaReceipt.Replacement replacement = receipt.retirement().replacements().get(slot);
                if (item == null) {
                    if (!heldImages) {
                        absentItems.add(replacement.uuid());
                        continue;
                    }
                    return Result.QUARANTINED;
                }
                if (item == null || item.isRemoved() || level.getEntity(item.getUUID()) != item
                        || !new ChunkPos(item.blockPosition()).equals(output)) {
                    return Result.QUARANTINED;
                }
                CompoundTag expected = new CompoundTag();
                // The expected image must be a lone entity with a UUID; a saved tag that lists
                // passengers is refused outright.
                if (!item.save(expected) || expected.contains("Passengers") || !expected.hasUUID("UUID")) {
                    return Result.QUARANTINED;
                }
                // Slot order matters: the item at index i must have the UUID of replacement i.
                if (!replacement.uuid().equals(item.getUUID())) {
                    return Result.QUARANTINED;
                }
                if (heldImages) {
                    if (!expected.equals(replacement.entityTagCopy())
                            || !SculptDetachedRetiringItems.exactHeldEntity(item, receipt, slot)) {
                        return Result.QUARANTINED;
                    }
                } else if (SculptDetachedRetiringItemMarker.hasReservedMarker(item.getItem())) {
                    return Result.QUARANTINED;
                }
                itemProofs.add(new EntityProof(item.getUUID(), output, expected));
            }
            return forceRetirementEntities(level, access, receipt, itemProofs, absentItems);
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Reports the entity load state of the output chunk. checkpointRetirementItems requires LOADED
     * and checkpointReleasedFreshOutput requires FRESH. Null signals a failed precondition or a
     * failed accessor cast.
     */
    static EntityChunkState retirementOutputChunkState(ServerLevel level,
            SculptDetachedQuotaReceipt receipt) {
        if (level == null || receipt == null
                || !receipt.hasTerminalWork()
                || !level.getServer().isSameThread()) {
            return null;
        }
        try {
            PersistentEntitySectionManagerAccessor<Entity> access =
                    (PersistentEntitySectionManagerAccessor<Entity>) (Object) ((ServerLevelEntityManagerAccessor) level)
                            .objanim$getEntityManager();
            return entityChunkState(level, access, receipt.retirement().outputChunk());
        } catch (ClassCastException | LinkageError missingMixin) {
            return null;
        }
    }

    /**
     * Handles a released receipt whose output chunk's entities are neither loaded nor loading, so
     * the raw region entry is edited directly. The chunk is read after a durability barrier. Each
     * replacement still stored as its held image is swapped for its clean tag, and every other
     * stored replacement must already be a marker-free item. The result is written, synchronised
     * and reread. Example: with two replacements, one stored as its held image and one absent,
     * only the first entry is rewritten, and the reread must show it as a marker-free item.
     */
    static Result checkpointReleasedFreshOutput(ServerLevel level,
            SculptDetachedQuotaReceipt receipt) {
        if (level == null || receipt == null
                || !receipt.released()
                || !level.getServer().isSameThread()) {
            return Result.QUARANTINED;
        }
        try {
            PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccessor) level)
                    .objanim$getEntityManager();
            PersistentEntitySectionManagerAccessor<Entity> access =
                    (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
            ChunkPos output = receipt.retirement().outputChunk();
            EntityChunkState state = entityChunkState(level, access, output);
            if (state == EntityChunkState.PENDING) {
                return Result.RETRY;
            }
            if (state != EntityChunkState.FRESH) {
                return Result.QUARANTINED;
            }
            EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
            if (!(storage instanceof EntityStorage entityStorage)) {
                return Result.QUARANTINED;
            }
            SimpleRegionStorage rawStorage = ((EntityStorageRegionAccessor) entityStorage)
                    .objanim$getSimpleRegionStorage();
            Optional<CompoundTag> raw = readFreshEntityChunkAfterBarrier(
                    () -> rawStorage.synchronize(true).join(),
                    () -> rawStorage.read(output).join());
            // An absent entry holds nothing from this receipt, so there is nothing to transfer.
            if (raw.isEmpty()) {
                return Result.VERIFIED;
            }
            CompoundTag rewritten = rewriteReleasedFreshChunk(
                    level, raw.orElseThrow(), output, receipt);
            if (rewritten == null) {
                return Result.QUARANTINED;
            }
            // The write happens only when something changed. An Entities list left empty is
            // written as null rather than as an empty chunk.
            if (!rewritten.equals(raw.orElseThrow())) {
                rawStorage.write(output,
                        rewritten.getList("Entities", Tag.TAG_COMPOUND).isEmpty()
                        ? null : rewritten).join();
                rawStorage.synchronize(true).join();
            }
            Optional<CompoundTag> reread = rawStorage.read(output).join();
            // A missing entry after the write is correct only when the rewrite emptied the list.
            // Otherwise the write did not land, and the result is RETRY.
            if (reread.isEmpty()) {
                return rewritten.getList("Entities", Tag.TAG_COMPOUND).isEmpty()
                        ? Result.VERIFIED : Result.RETRY;
            }
            return releasedFreshChunkIsTransferred(
                    level, reread.orElseThrow(), output, receipt)
                    ? Result.VERIFIED : Result.RETRY;
        } catch (ClassCastException | LinkageError missingMixin) {
            return Result.QUARANTINED;
        } catch (RuntimeException storageFailure) {
            return Result.RETRY;
        }
    }

    /**
     * Runs the barrier to completion before reading, so writes queued for the chunk reach disk
     * first. Null arguments skip both steps, and a null read result becomes empty, so callers see
     * an absent entry rather than null.
     */
    static Optional<CompoundTag> readFreshEntityChunkAfterBarrier(
            Runnable durableBarrier, Supplier<Optional<CompoundTag>> rawRead) {
        if (durableBarrier == null || rawRead == null) {
            return Optional.empty();
        }
        durableBarrier.run();
        Optional<CompoundTag> result = rawRead.get();
        return result == null ? Optional.empty() : result;
    }

    /**
     * LOADED when the level reports the chunk's entities as loaded. PENDING when the entity
     * manager still holds a load-status entry for the chunk. FRESH when neither holds; only in
     * that state is raw storage edited directly. Null arguments read as PENDING, which callers
     * treat as retryable.
     */
    static EntityChunkState entityChunkState(ServerLevel level,
            PersistentEntitySectionManagerAccessor<Entity> access, ChunkPos chunk) {
        if (level == null || access == null || chunk == null) {
            return EntityChunkState.PENDING;
        }
        long key = chunk.toLong();
        if (level.areEntitiesLoaded(key)) {
            return EntityChunkState.LOADED;
        }
        return access.objanim$getChunkLoadStatuses().containsKey(key)
                ? EntityChunkState.PENDING : EntityChunkState.FRESH;
    }

    /**
     * Works on a copy, so the original tag can still be compared afterwards. Replacements absent
     * from the list are skipped. A replacement stored exactly as its held image is replaced with
     * expectedCleanEntityTag, which must keep the same UUID and be an item entity. Any other
     * stored form must already be a marker-free item. The result must pass
     * releasedFreshChunkIsTransferred, otherwise null is returned.
     */
    private static CompoundTag rewriteReleasedFreshChunk(ServerLevel level, CompoundTag entityChunk,
            ChunkPos output, SculptDetachedQuotaReceipt receipt) {
        if (!releasedFreshChunkEnvelopeMatches(entityChunk, output, receipt)) {
            return null;
        }
        CompoundTag rewritten = entityChunk.copy();
        ListTag entities = rewritten.getList("Entities", Tag.TAG_COMPOUND);
        for (int slot = 0; slot < receipt.retirement().replacements().size(); slot++) {
            SculptDetachedQuotaReceipt.Replacement replacement =
                    receipt.retirement().replacements().get(slot);
            int topIndex = topLevelEntityIndex(entities, replacement.uuid());
            if (topIndex < 0) {
                continue;
            }
            CompoundTag candidate = entities.getCompound(topIndex);
            if (candidate.equals(replacement.entityTagCopy())) {
                CompoundTag clean = SculptDetachedRetiringItems.expectedCleanEntityTag(
                        level, receipt, slot);
                if (clean == null || !replacement.uuid().equals(clean.getUUID("UUID"))
                        || !"minecraft:item".equals(clean.getString("id"))) {
                    return null;
                }
                entities.set(topIndex, clean);
                continue;
            }
            if (!isMarkerFreeItemEntity(level, candidate, replacement.uuid())) {
                return null;
            }
        }
        return releasedFreshChunkIsTransferred(level, rewritten, output, receipt)
                ? rewritten : null;
    }

    /**
     * Structural gate for the fresh output chunk. The stored Position must equal the output chunk
     * and an Entities list must exist. The retired source's UUID must appear nowhere, either at
     * the top level or among passengers. No replacement UUID may be duplicated or nested, which
     * topLevelEntityIndex reports as -2.
     */
    private static boolean releasedFreshChunkEnvelopeMatches(CompoundTag entityChunk,
            ChunkPos output, SculptDetachedQuotaReceipt receipt) {
        if (!entityChunkPositionMatches(entityChunk, output)
                || !entityChunk.contains("Entities", Tag.TAG_LIST)
                || !entityUuidExactlyAbsent(entityChunk, receipt.retirement().sourceUuid())) {
            return false;
        }
        ListTag entities = entityChunk.getList("Entities", Tag.TAG_COMPOUND);
        for (SculptDetachedQuotaReceipt.Replacement replacement : receipt.retirement().replacements()) {
            if (topLevelEntityIndex(entities, replacement.uuid()) == -2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the envelope check, then requires every replacement present at the top level to be a
     * marker-free item. Absent replacements pass.
     */
    private static boolean releasedFreshChunkIsTransferred(ServerLevel level,
            CompoundTag entityChunk, ChunkPos output, SculptDetachedQuotaReceipt receipt) {
        if (!releasedFreshChunkEnvelopeMatches(entityChunk, output, receipt)) {
            return false;
        }
        ListTag entities = entityChunk.getList("Entities", Tag.TAG_COMPOUND);
        for (SculptDetachedQuotaReceipt.Replacement replacement : receipt.retirement().replacements()) {
            int index = topLevelEntityIndex(entities, replacement.uuid());
            if (index >= 0 && !isMarkerFreeItemEntity(
                    level, entities.getCompound(index), replacement.uuid())) {
                return false;
            }
        }
        return true;
    }

    // Returns the single top-level index holding the UUID, -1 if it is absent,
    // or -2 if the UUID is duplicated, nested as a passenger, or the tags are malformed.
    static int topLevelEntityIndex(ListTag entities, UUID uuid) {
        if (entities == null || uuid == null) {
            return -2;
        }
        int result = -1;
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag candidate = entities.getCompound(index);
            // countUuidRecursive counts the candidate itself plus all of its passengers. A
            // top-level match is subtracted, so any count that remains is a nested copy. Example:
            // the UUID at the top level and again on one passenger gives 2, which becomes 1 after
            // the decrement, so the result is -2.
            int nested = countUuidRecursive(candidate, uuid, new int[] {0});
            if (nested < 0) {
                return -2;
            }
            boolean top = candidate.hasUUID("UUID") && uuid.equals(candidate.getUUID("UUID"));
            if (top) {
                if (result >= 0) {
                    return -2;
                }
                result = index;
                nested--;
            }
            if (nested != 0) {
                return -2;
            }
        }
        return result;
    }

    /**
     * True only for a plain item entity with the expected UUID, no passengers, and an Item
     * compound that parses to a non-empty stack without the reserved retiring marker. A parse that
     * throws counts as not marker-free instead of propagating.
     */
    private static boolean isMarkerFreeItemEntity(ServerLevel level, CompoundTag entityTag,
            UUID expectedUuid) {
        if (level == null || entityTag == null || expectedUuid == null
                || !"minecraft:item".equals(entityTag.getString("id"))
                || entityTag.contains("Passengers")
                || !entityTag.hasUUID("UUID")
                || !expectedUuid.equals(entityTag.getUUID("UUID"))
                || !entityTag.contains("Item", Tag.TAG_COMPOUND)) {
            return false;
        }
        ItemStack stack;
        try {
            stack = ItemStack.parse(level.registryAccess(), entityTag.getCompound("Item"))
                    .orElse(ItemStack.EMPTY);
        } catch (RuntimeException malformed) {
            return false;
        }
        return !stack.isEmpty()
                && !SculptDetachedRetiringItemMarker.hasReservedMarker(stack);
    }

    private static SourceProofs captureSourceProofs(ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        return captureSourceProofs(level, record, false);
    }

    /**
     * Checks every record source against the loaded world and returns the proofs to verify after
     * saving, or null on the first mismatch, which callers treat as RETRY. preImage selects the
     * pre-change snapshot and tags and treats every source as present. Otherwise a source marked
     * postRemoved must be air with no block entity. Each chunk is collected only once, so the save
     * pass writes it once.
     */
    private static SourceProofs captureSourceProofs(ServerLevel level,
            SculptDetachedOwnershipRecord record, boolean preImage) {
        List<LevelChunk> chunks = new ArrayList<>(record.sources().size());
        List<SourceProof> sources = new ArrayList<>(record.sources().size());
        ServerChunkCache chunkSource = level.getChunkSource();
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            // Chunk coordinates are block coordinates shifted right by 4, which floors negatives:
            // x = -1 gives chunk -1 and x = 17 gives chunk 1. getChunkNow does not load chunks, so
            // an unloaded chunk returns null and ends as RETRY.
            LevelChunk chunk = chunkSource.getChunkNow(
                    source.pos().getX() >> 4, source.pos().getZ() >> 4);
            if (chunk == null) {
                return null;
            }
            addIdentityChunk(chunks, chunk);
            BlockState liveState = level.getBlockState(source.pos());
            BlockEntity blockEntity = level.getBlockEntity(source.pos());
            // The expected removal must agree with the live block. A removal expected over a
            // non-air block fails, and so does a present block expected where the live block is
            // air.
            boolean removed = !preImage && source.postRemoved();
            if (removed != liveState.isAir()) {
                return null;
            }
            CompoundTag expectedBlockEntity = null;
            if (!removed) {
                if (liveState.isAir()) {
                    return null;
                }
                if (!NbtUtils.writeBlockState(liveState).equals(source.carrierStateTagCopy())) {
                    return null;
                }
                SculptVolumeField field;
                long epoch;
                // volumeKind 0 expects a SculptedBlockEntity, and volumeKind 1 expects a
                // ShovelSculptedBlockEntity that is not a snow overlay. Any other kind or
                // block-entity type fails.
                if (source.volumeKind() == 0 && blockEntity instanceof SculptedBlockEntity sculpted) {
                    field = sculpted.getSculptVolume();
                    epoch = sculpted.getVolumeEpoch();
                } else if (source.volumeKind() == 1
                        && blockEntity instanceof ShovelSculptedBlockEntity shovel
                        && !shovel.isSnowOverlay()) {
                    field = shovel.getSculptVolume();
                    epoch = shovel.getVolumeEpoch();
                } else {
                    return null;
                }
                SculptVolumeField.PersistentSnapshot expectedScalar =
                        preImage ? source.pre() : source.post();
                // The same recorded epoch is required for both pre and post images. The volume
                // field must match the selected scalar snapshot.
                if (epoch != source.epoch() || field == null
                        || !field.matchesPersistentSnapshot(expectedScalar)) {
                    return null;
                }
                expectedBlockEntity =
                        preImage ? source.preBlockEntityTagCopy() : source.postBlockEntityTagCopy();
                // The live check compares the tag the chunk would save for this position, the same
                // serialized form that blockEntityTagMatches later checks on disk. An empty
                // expected tag always fails.
                CompoundTag liveBlockEntity = chunk.getBlockEntityNbtForSaving(
                        source.pos(), level.registryAccess());
                if (expectedBlockEntity.isEmpty()
                        || !serializedBlockEntityTagMatches(
                                liveBlockEntity, expectedBlockEntity)) {
                    return null;
                }
            } else if (!liveState.isAir() || blockEntity != null) {
                return null;
            }
            // For a present source, the proof stores the live block-state tag, which has already
            // been shown equal to the carrier tag. For a removed source it stores the air state
            // and a null block entity, meaning no entry may exist on disk.
            sources.add(new SourceProof(source.pos().asLong(),
                    new ChunkPos(source.pos()), NbtUtils.writeBlockState(liveState),
                    expectedBlockEntity));
        }
        return new SourceProofs(List.copyOf(chunks), List.copyOf(sources));
    }

    /**
     * Used for rollback. Each child's initial chunk must have its entities loaded, and the child's
     * UUID must not resolve to a live entity; otherwise the result is null (RETRY). Each proof
     * records where absence must be shown on disk.
     */
    private static List<EntityAbsenceProof> captureEntityAbsenceProofs(ServerLevel level,
            SculptDetachedOwnershipRecord record) {
        List<EntityAbsenceProof> proofs = new ArrayList<>(record.children().size());
        for (SculptDetachedOwnershipRecord.Child child : record.children()) {
            if (!level.areEntitiesLoaded(child.initialChunk().toLong())
                    || level.getEntity(child.uuid()) != null) {
                return null;
            }
            proofs.add(new EntityAbsenceProof(child.uuid(), child.initialChunk()));
        }
        return List.copyOf(proofs);
    }

    /**
     * Pairs each record child with exactly one dormant entity by UUID; two candidates with the
     * same UUID, or none, fail. The entity must be the level's live instance, not rendering
     * volumetrically, and journaled to this transaction and generation. It must stand in its
     * recorded initial chunk, whose entities are loaded, and its payload's revision, hash, mass
     * and surface-quad count must equal the record's. Its freshly saved tag becomes the exact
     * image expected on disk.
     */
    private static List<EntityProof> captureEntityProofs(ServerLevel level,
            SculptDetachedOwnershipRecord record, List<SculptDebrisEntity> dormantChildren) {
        if (dormantChildren.size() != record.children().size()) {
            return null;
        }
        List<EntityProof> proofs = new ArrayList<>(record.children().size());
        for (SculptDetachedOwnershipRecord.Child child : record.children()) {
            SculptDebrisEntity entity = null;
            for (SculptDebrisEntity candidate : dormantChildren) {
                if (candidate != null && candidate.getUUID().equals(child.uuid())) {
                    if (entity != null) {
                        return null;
                    }
                    entity = candidate;
                }
            }
            if (entity == null || entity.isRemoved()
                    || level.getEntity(entity.getId()) != entity
                    || entity.isVolumetricRenderActive()
                    || !entity.ownershipJournalMatches(
                            record.transactionId(), record.generation())
                    || !entity.ownershipInitialChunkMatches(child.initialChunk())
                    || !new ChunkPos(entity.blockPosition()).equals(child.initialChunk())
                    || !level.areEntitiesLoaded(child.initialChunk().toLong())) {
                return null;
            }
            SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
            if (payload == null || payload.revision() != child.payloadRevision()
                    || payload.contentHash() != child.payloadHash()
                    || payload.exactMassUnits() != child.exactMassUnits()
                    || payload.surfaceQuadCount() != child.surfaceQuadWeight()) {
                return null;
            }
            CompoundTag expected = new CompoundTag();
            if (!entity.save(expected) || expected.isEmpty() || !expected.hasUUID("UUID")
                    || !child.uuid().equals(expected.getUUID("UUID"))) {
                return null;
            }
            proofs.add(new EntityProof(child.uuid(), child.initialChunk(), expected));
        }
        return List.copyOf(proofs);
    }

    /**
     * Receipt form of captureEntityProofs. The counts of dormant children, receipt children and
     * record children must all agree. Each entity must pass quotaReceiptEnvelopeMatches in place
     * of the journal and payload checks.
     */
    private static List<EntityProof> captureReceiptEntityProofs(ServerLevel level,
            SculptDetachedOwnershipRecord record, SculptDetachedQuotaReceipt receipt,
            List<SculptDebrisEntity> dormantChildren) {
        if (dormantChildren.size() != record.children().size()
                || receipt.children().size() != record.children().size()) {
            return null;
        }
        List<EntityProof> proofs = new ArrayList<>(record.children().size());
        for (SculptDetachedOwnershipRecord.Child child : record.children()) {
            SculptDebrisEntity entity = null;
            for (SculptDebrisEntity candidate : dormantChildren) {
                if (candidate != null && candidate.getUUID().equals(child.uuid())) {
                    if (entity != null) {
                        return null;
                    }
                    entity = candidate;
                }
            }
            if (entity == null || !entity.quotaReceiptEnvelopeMatches(receipt)
                    || level.getEntity(entity.getId()) != entity
                    || !new ChunkPos(entity.blockPosition()).equals(child.initialChunk())
                    || !level.areEntitiesLoaded(child.initialChunk().toLong())) {
                return null;
            }
            CompoundTag expected = new CompoundTag();
            if (!entity.save(expected) || expected.isEmpty() || !expected.hasUUID("UUID")
                    || !child.uuid().equals(expected.getUUID("UUID"))) {
                return null;
            }
            proofs.add(new EntityProof(child.uuid(), child.initialChunk(), expected));
        }
        return List.copyOf(proofs);
    }

    /**
     * Makes two passes over the owner's candidate chunks. In the first pass, any chunk still
     * loading aborts with RETRY before any read begins. In the second, each stored entry is read,
     * FRESH chunks after a barrier, and any MISMATCH quarantines. The winning chunk's loaded
     * sections are then stored and flushed, and the reread must contain the live image exactly
     * once.
     */
    private static Result forceReceiptMovementActual(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, SculptDetachedQuotaReceipt.Child owner,
            ChunkPos liveChunk, CompoundTag expectedLiveTag) {
        PersistentEntitySectionManager<Entity> manager =
                ((ServerLevelEntityManagerAccessor) level).objanim$getEntityManager();
        PersistentEntitySectionManagerAccessor<Entity> access =
                (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
        EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            return Result.QUARANTINED;
        }
        SimpleRegionStorage rawStorage =
                ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
        List<ChunkPos> candidates = new ArrayList<>(2);
        for (Long packed : owner.candidateChunks()) {
            ChunkPos candidate = new ChunkPos(packed);
            EntityChunkState state = entityChunkState(level, access, candidate);
            if (state == EntityChunkState.PENDING) {
                return Result.RETRY;
            }
            candidates.add(candidate);
        }
        for (ChunkPos candidate : candidates) {
            EntityChunkState state = entityChunkState(level, access, candidate);
            Optional<CompoundTag> stored =
                    state == EntityChunkState.FRESH
                            ? readFreshEntityChunkAfterBarrier(
                                    () -> rawStorage.synchronize(true).join(),
                                    () -> rawStorage.read(candidate).join())
                            : rawStorage.read(candidate).join();
            if (stored.isEmpty()) {
                continue;
            }
            RawEntityMatch match = classifyReceiptEntity(stored.orElseThrow(), owner.uuid(),
                    expectedLiveTag, receipt, owner, candidate);
            if (match == RawEntityMatch.MISMATCH) {
                return Result.QUARANTINED;
            }
        }
        WinnerSelection selection = selectMovementWinner(rawStorage, receipt, owner,
                liveChunk, expectedLiveTag);
        if (!selection.valid) {
            return Result.QUARANTINED;
        }
        ChunkPos winner = selection.winner;
        if (!winner.equals(liveChunk)) {
            // When the winner is not the live chunk, nothing is stored here; the winner's existing
            // entry must already classify as EXACT.
            Optional<CompoundTag> winnerRaw = rawStorage.read(winner).join();
            return winnerRaw.isPresent() && classifyReceiptEntity(winnerRaw.orElseThrow(),
                    owner.uuid(), expectedLiveTag, receipt, owner, winner)
                            == RawEntityMatch.EXACT
                    ? Result.VERIFIED : Result.RETRY;
        }
        if (!level.areEntitiesLoaded(winner.toLong())
                || !access.objanim$storeLoadedChunkSections(winner.toLong(), ignored -> {
                })) {
            return Result.RETRY;
        }
        storage.flush(true);
        Optional<CompoundTag> raw = rawStorage.read(winner).join();
        return raw.isPresent()
                && entityTagExactlyPresent(raw.orElseThrow(), expectedLiveTag)
                ? Result.VERIFIED : Result.RETRY;
    }

    /**
     * The winner's stored entry must already be EXACT, or the result is RETRY, before any stale
     * copy is touched, so no copy is removed while the winning chunk lacks an exact copy on disk.
     * The other candidates are split by state. Loaded ones are stored again through the entity
     * manager, and fresh ones are edited in raw storage. Each must end with the UUID absent.
     */
    private static Result forceReceiptMovementStale(ServerLevel level,
            SculptDetachedQuotaReceipt receipt, SculptDetachedQuotaReceipt.Child owner,
            SculptDebrisEntity liveChild, ChunkPos liveChunk, CompoundTag expectedLiveTag) {
        PersistentEntitySectionManager<Entity> manager =
                ((ServerLevelEntityManagerAccessor) level).objanim$getEntityManager();
        PersistentEntitySectionManagerAccessor<Entity> access =
                (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
        EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            return Result.QUARANTINED;
        }
        SimpleRegionStorage rawStorage =
                ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
        WinnerSelection selection = selectMovementWinner(rawStorage, receipt, owner,
                liveChunk, expectedLiveTag);
        if (!selection.valid) {
            return Result.QUARANTINED;
        }
        ChunkPos winner = selection.winner;
        List<ChunkPos> staleLoaded = new ArrayList<>(1);
        List<ChunkPos> staleFresh = new ArrayList<>(1);
        for (Long packed : owner.candidateChunks()) {
            ChunkPos candidate = new ChunkPos(packed);
            EntityChunkState state = entityChunkState(level, access, candidate);
            if (state == EntityChunkState.PENDING) {
                return Result.RETRY;
            }
            Optional<CompoundTag> stored =
                    state == EntityChunkState.FRESH
                            ? readFreshEntityChunkAfterBarrier(
                                    () -> rawStorage.synchronize(true).join(),
                                    () -> rawStorage.read(candidate).join())
                            : rawStorage.read(candidate).join();
            if (candidate.equals(winner)) {
                if (stored.isEmpty() || classifyReceiptEntity(stored.orElseThrow(),
                        owner.uuid(), expectedLiveTag, receipt, owner, winner)
                        != RawEntityMatch.EXACT) {
                    return Result.RETRY;
                }
                continue;
            }
            if (stored.isPresent()) {
                RawEntityMatch match = classifyReceiptEntity(stored.orElseThrow(), owner.uuid(),
                        expectedLiveTag, receipt, owner, candidate);
                if (match == RawEntityMatch.MISMATCH) {
                    return Result.QUARANTINED;
                }
            }
            if (state == EntityChunkState.LOADED) {
                staleLoaded.add(candidate);
            } else {
                staleFresh.add(candidate);
            }
        }
        // When the winner is not the live chunk, the live child is first asked to retire itself
        // against the winner. A false reply gives RETRY before any stale copy is removed.
        if (!winner.equals(liveChunk)
                && !liveChild.retireStaleForQuotaReceiptMovement(receipt, winner)) {
            return Result.RETRY;
        }
        for (ChunkPos candidate : staleLoaded) {
            if (!access.objanim$storeLoadedChunkSections(candidate.toLong(), ignored -> {
            })) {
                return Result.RETRY;
            }
        }
        if (!staleLoaded.isEmpty()) {
            storage.flush(true);
        }
        for (ChunkPos candidate : staleLoaded) {
            Optional<CompoundTag> raw = rawStorage.read(candidate).join();
            if (raw.isPresent() && !entityUuidExactlyAbsent(raw.orElseThrow(), owner.uuid())) {
                return Result.RETRY;
            }
        }
        // Fresh candidates are edited directly. An EXACT leftover is removed from a copy, written
        // back (as null when the list becomes empty) and synchronised. ABSENT entries skip the
        // write. In both cases the chunk is reread to confirm the UUID is gone.
        for (ChunkPos candidate : staleFresh) {
            Optional<CompoundTag> stored = rawStorage.read(candidate).join();
            if (stored.isPresent()) {
                RawEntityMatch match = classifyReceiptEntity(stored.orElseThrow(), owner.uuid(),
                        expectedLiveTag, receipt, owner, candidate);
                if (match == RawEntityMatch.MISMATCH) {
                    return Result.QUARANTINED;
                }
                if (match == RawEntityMatch.EXACT) {
                    CompoundTag rewritten = removeTopLevelEntity(stored.orElseThrow(),
                            owner.uuid(), candidate);
                    if (rewritten == null) {
                        return Result.QUARANTINED;
                    }
                    rawStorage.write(candidate,
                            rewritten.getList("Entities", Tag.TAG_COMPOUND).isEmpty()
                            ? null : rewritten).join();
                    rawStorage.synchronize(true).join();
                }
            }
            Optional<CompoundTag> reread = rawStorage.read(candidate).join();
            if (reread.isPresent()
                    && !entityUuidExactlyAbsent(reread.orElseThrow(), owner.uuid())) {
                return Result.RETRY;
            }
        }
        return Result.VERIFIED;
    }

    /**
     * Checks that the owner lists exactly two candidate chunks, one of them the live chunk, and
     * returns the live chunk as the winner. If the check fails, the result has valid set to false
     * and no winner.
     */
    private static WinnerSelection selectMovementWinner(SimpleRegionStorage rawStorage,
            SculptDetachedQuotaReceipt receipt, SculptDetachedQuotaReceipt.Child owner,
            ChunkPos liveChunk, CompoundTag expectedLiveTag) {
        if (rawStorage == null || receipt == null || owner == null || liveChunk == null
                || owner.candidateChunks().size() != 2
                || !owner.containsChunk(liveChunk)) {
            return new WinnerSelection(null, false);
        }
        return new WinnerSelection(liveChunk, true);
    }

    /**
     * Stores the output chunk's loaded sections, flushes, and checks one raw read. The retired
     * source UUID must appear nowhere, each item image must appear exactly once at the top level,
     * and every absent slot's UUID must appear nowhere. A missing stored entry is RETRY.
     */
    private static Result forceRetirementEntities(ServerLevel level,
            PersistentEntitySectionManagerAccessor<Entity> access,
            SculptDetachedQuotaReceipt receipt,
            List<EntityProof> itemProofs, List<UUID> absentItems) {
        EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            return Result.QUARANTINED;
        }
        ChunkPos output = receipt.retirement().outputChunk();
        if (!level.areEntitiesLoaded(output.toLong())
                || !access.objanim$storeLoadedChunkSections(output.toLong(), ignored -> {
                })) {
            return Result.RETRY;
        }
        storage.flush(true);
        SimpleRegionStorage rawStorage =
                ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
        Optional<CompoundTag> raw = rawStorage.read(output).join();
        if (raw.isEmpty() || !entityUuidExactlyAbsent(
                raw.orElseThrow(), receipt.retirement().sourceUuid())) {
            return Result.RETRY;
        }
        for (EntityProof proof : itemProofs) {
            if (!entityTagExactlyPresent(raw.orElseThrow(), proof.expectedTag)) {
                return Result.RETRY;
            }
        }
        for (UUID uuid : absentItems) {
            if (!entityUuidExactlyAbsent(raw.orElseThrow(), uuid)) {
                return Result.RETRY;
            }
        }
        return Result.VERIFIED;
    }

    /**
     * Classifies one UUID in a stored entity chunk. ABSENT means not present. EXACT means present
     * once at the top level with the expected identity. MISMATCH covers every other case: wrong
     * chunk, malformed tags, nested or duplicated copies, or a differing tag.
     */
    private enum RawEntityMatch {
        ABSENT,
        EXACT,
        MISMATCH
    }

    /**
     * Walks the stored Entities list once. A malformed or oversized passenger tree, or a copy of
     * the UUID inside passengers, gives MISMATCH. Top-level matches are counted: zero is ABSENT,
     * exactly one that passes receiptStorageIdentityMatches is EXACT, and two or more is MISMATCH
     * even when one of them is exact.
     */
    private static RawEntityMatch classifyReceiptEntity(CompoundTag entityChunk, UUID uuid,
            CompoundTag expectedLiveTag, SculptDetachedQuotaReceipt receipt,
            SculptDetachedQuotaReceipt.Child owner, ChunkPos candidateChunk) {
        if (entityChunk == null || uuid == null || expectedLiveTag == null || receipt == null
                || owner == null || candidateChunk == null
                || !entityChunkPositionMatches(entityChunk, candidateChunk)
                || !entityChunk.contains("Entities", Tag.TAG_LIST)) {
            return RawEntityMatch.MISMATCH;
        }
        ListTag entities = entityChunk.getList("Entities", Tag.TAG_COMPOUND);
        int topMatches = 0;
        boolean exact = false;
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag candidate = entities.getCompound(index);
            int nested = countUuidRecursive(candidate, uuid, new int[] {0});
            if (nested < 0) {
                return RawEntityMatch.MISMATCH;
            }
            if (candidate.hasUUID("UUID") && uuid.equals(candidate.getUUID("UUID"))) {
                topMatches++;
                exact = receiptStorageIdentityMatches(
                        expectedLiveTag, candidate, receipt, owner, candidateChunk);
                nested--;
            }
            if (nested != 0) {
                return RawEntityMatch.MISMATCH;
            }
        }
        if (topMatches == 0) {
            return RawEntityMatch.ABSENT;
        }
        return topMatches == 1 && exact ? RawEntityMatch.EXACT : RawEntityMatch.MISMATCH;
    }

    /**
     * Both tags must pass the receipt envelope, each against the chunk it belongs to. The live
     * tag's chunk comes from its own Pos, and the stored tag's chunk from its storage slot. Beyond
     * that, only the Data compounds must be equal, so position and other top-level fields may
     * differ between the live entity and its stored copy.
     */
    private static boolean receiptStorageIdentityMatches(CompoundTag live, CompoundTag stored,
            SculptDetachedQuotaReceipt receipt, SculptDetachedQuotaReceipt.Child owner,
            ChunkPos storedChunk) {
        ChunkPos liveChunk = chunkFromEntityTag(live);
        return receiptEntityEnvelopeMatches(live, receipt, owner, liveChunk)
                && receiptEntityEnvelopeMatches(stored, receipt, owner, storedChunk)
                && live.getCompound("Data").equals(stored.getCompound("Data"));
    }

    /**
     * Requires an objanim:sculpt_debris entity with no passengers. Its UUID, receipt transaction
     * and generation, DetachedQuotaOwned flag and surface-quad weight must match the receipt, no
     * DetachedOwnershipTransaction may remain, and its Pos must lie in the given chunk. The
     * DetachedVolume scalar inside Data must decode and agree on revision, exact mass and surface
     * quads.
     */
    private static boolean receiptEntityEnvelopeMatches(CompoundTag tag,
            SculptDetachedQuotaReceipt receipt, SculptDetachedQuotaReceipt.Child owner,
            ChunkPos chunk) {
        if (tag == null || receipt == null || owner == null || chunk == null
                || !"objanim:sculpt_debris".equals(tag.getString("id"))
                || tag.contains("Passengers")
                || !tag.hasUUID("UUID") || !owner.uuid().equals(tag.getUUID("UUID"))
                || !tag.hasUUID("DetachedQuotaReceiptTransaction")
                || !receipt.transactionId().equals(tag.getUUID("DetachedQuotaReceiptTransaction"))
                || !tag.contains("DetachedQuotaReceiptGeneration", Tag.TAG_INT)
                || tag.getInt("DetachedQuotaReceiptGeneration") != receipt.generation()
                || !tag.getBoolean("DetachedQuotaOwned")
                || !tag.contains("DetachedQuotaSurfaceQuads", Tag.TAG_INT)
                || tag.getInt("DetachedQuotaSurfaceQuads") != owner.surfaceQuadWeight()
                || tag.hasUUID("DetachedOwnershipTransaction")
                || !tag.contains("Data", Tag.TAG_COMPOUND)
                || !chunk.equals(chunkFromEntityTag(tag))) {
            return false;
        }
        CompoundTag data = tag.getCompound("Data");
        if (!data.contains("DetachedVolume", Tag.TAG_COMPOUND)) {
            return false;
        }
        Optional<SculptDetachedVolumePayload.ScalarCodecData> scalar =
                SculptDetachedVolumePayload.decodeScalarTag(data.getCompound("DetachedVolume"));
        return scalar.isPresent()
                && scalar.get().revision() == owner.payloadRevision()
                && scalar.get().exactMassUnits() == owner.exactMassUnits()
                && scalar.get().surfaceQuadCount() == owner.surfaceQuadWeight();
    }

    /**
     * Derives a chunk from an entity's Pos list of three finite doubles, or returns null.
     * BlockPos.containing floors each coordinate, so Pos x = -0.5 is block -1 and chunk -1, while
     * x = 15.9 stays in chunk 0.
     */
    static ChunkPos chunkFromEntityTag(CompoundTag tag) {
        if (tag == null || !tag.contains("Pos", Tag.TAG_LIST)) {
            return null;
        }
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() != 3) {
            return null;
        }
        double x = pos.getDouble(0);
        double y = pos.getDouble(1);
        double z = pos.getDouble(2);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return null;
        }
        return new ChunkPos(BlockPos.containing(x, y, z));
    }

    /**
     * Stored entity chunks carry their coordinates in a Position array of two ints; it must name
     * the expected chunk's x and z.
     */
    private static boolean entityChunkPositionMatches(CompoundTag chunk, ChunkPos expected) {
        if (chunk == null || expected == null || !chunk.contains("Position", Tag.TAG_INT_ARRAY)) {
            return false;
        }
        int[] position = chunk.getIntArray("Position");
        return position.length == 2 && position[0] == expected.x && position[1] == expected.z;
    }

    /**
     * Removes the top-level entries with the UUID from a copy. It walks backwards so that a
     * removal does not shift entries still to be visited. Exactly one removal is required; zero or
     * several return null. Passengers are not searched.
     */
    private static CompoundTag removeTopLevelEntity(CompoundTag entityChunk, UUID uuid,
            ChunkPos expectedChunk) {
        if (!entityChunkPositionMatches(entityChunk, expectedChunk)
                || !entityChunk.contains("Entities", Tag.TAG_LIST)) {
            return null;
        }
        CompoundTag copy = entityChunk.copy();
        ListTag entities = copy.getList("Entities", Tag.TAG_COMPOUND);
        int removed = 0;
        for (int index = entities.size() - 1; index >= 0; index--) {
            CompoundTag candidate = entities.getCompound(index);
            if (candidate.hasUUID("UUID") && uuid.equals(candidate.getUUID("UUID"))) {
                entities.remove(index);
                removed++;
            }
        }
        return removed == 1 ? copy : null;
    }

    /**
     * Synchronous terrain durability. It marks and saves each captured chunk, flushes the chunk
     * map's worker, then reads each chunk back. Every source in a chunk must have the exact
     * palette entry and block-entity tag, or no block-entity entry where none is expected. A
     * failed save or a thrown flush re-marks all the chunks unsaved and returns RETRY.
     */
    private static Result forceTerrain(ServerLevel level, SourceProofs proofs) {
        ServerChunkCache chunkSource = level.getChunkSource();
        ChunkMapSaveInvoker save = (ChunkMapSaveInvoker) (Object) chunkSource.chunkMap;
        for (LevelChunk chunk : proofs.chunks) {
            chunk.setUnsaved(true);
        }
        for (LevelChunk chunk : proofs.chunks) {
            if (!save.objanim$saveLoadedChunk(chunk)) {
                for (LevelChunk dirty : proofs.chunks) {
                    dirty.setUnsaved(true);
                }
                return Result.RETRY;
            }
        }
        try {
            chunkSource.chunkMap.flushWorker();
        } catch (RuntimeException failedFlush) {
            for (LevelChunk dirty : proofs.chunks) {
                dirty.setUnsaved(true);
            }
            return Result.RETRY;
        }
        for (LevelChunk chunk : proofs.chunks) {
            Optional<CompoundTag> raw = chunkSource.chunkMap.read(chunk.getPos()).join();
            if (raw.isEmpty()) {
                return Result.RETRY;
            }
            for (SourceProof proof : proofs.sources) {
                if (proof.chunk.equals(chunk.getPos())
                        && (!blockStateTagMatches(raw.get(), proof.pos, proof.expectedBlockState)
                        || !blockEntityTagMatches(
                                raw.get(), proof.pos, proof.expectedBlockEntity))) {
                    return Result.RETRY;
                }
            }
        }
        return Result.VERIFIED;
    }

    /**
     * Stores the loaded entity sections of each distinct proof chunk, flushes the entity storage,
     * and rereads those chunks. Each proof's saved image must appear exactly once at the top level
     * of its chunk.
     */
    private static Result forceEntities(ServerLevel level, List<EntityProof> proofs) {
        PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccessor) level)
                .objanim$getEntityManager();
        PersistentEntitySectionManagerAccessor<Entity> access =
                (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
        EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            return Result.QUARANTINED;
        }
        // Sized for two distinct chunks, because there is one proof per child and
        // checkpointCreation allows at most two children. Duplicate keys are skipped, so a shared
        // chunk is stored and read once.
        long[] storedChunks = new long[2];
        int storedCount = 0;
        for (EntityProof proof : proofs) {
            long key = proof.chunk.toLong();
            boolean duplicate = false;
            for (int index = 0; index < storedCount; index++) {
                if (storedChunks[index] == key) {
                    duplicate = true;
                }
            }
            if (duplicate) {
                continue;
            }
            if (!level.areEntitiesLoaded(key) || !access.objanim$storeLoadedChunkSections(key, ignored -> {
            })) {
                return Result.RETRY;
            }
            storedChunks[storedCount++] = key;
        }
        try {
            storage.flush(true);
        } catch (RuntimeException failedFlush) {
            return Result.RETRY;
        }
        SimpleRegionStorage rawStorage =
                ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
        for (int index = 0; index < storedCount; index++) {
            ChunkPos chunk = new ChunkPos(storedChunks[index]);
            Optional<CompoundTag> raw = rawStorage.read(chunk).join();
            if (raw.isEmpty()) {
                return Result.RETRY;
            }
            for (EntityProof proof : proofs) {
                if (proof.chunk.equals(chunk)
                        && !entityTagExactlyPresent(raw.get(), proof.expectedTag)) {
                    return Result.RETRY;
                }
            }
        }
        return Result.VERIFIED;
    }

    /**
     * Rollback counterpart of forceEntities, with the same store, flush and reread steps. Each
     * child's UUID must appear nowhere in its initial chunk's stored list, including among
     * passengers. A missing stored entry is RETRY, not proof of absence.
     */
    private static Result forceEntityAbsence(ServerLevel level, List<EntityAbsenceProof> proofs) {
        PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccessor) level)
                .objanim$getEntityManager();
        PersistentEntitySectionManagerAccessor<Entity> access =
                (PersistentEntitySectionManagerAccessor<Entity>) (Object) manager;
        EntityPersistentStorage<Entity> storage = access.objanim$getPermanentStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            return Result.QUARANTINED;
        }
        long[] storedChunks = new long[2];
        int storedCount = 0;
        for (EntityAbsenceProof proof : proofs) {
            long key = proof.chunk.toLong();
            boolean duplicate = false;
            for (int index = 0; index < storedCount; index++) {
                if (storedChunks[index] == key) {
                    duplicate = true;
                }
            }
            if (duplicate) {
                continue;
            }
            if (!level.areEntitiesLoaded(key) || !access.objanim$storeLoadedChunkSections(key, ignored -> {
            })) {
                return Result.RETRY;
            }
            storedChunks[storedCount++] = key;
        }
        try {
            storage.flush(true);
        } catch (RuntimeException failedFlush) {
            return Result.RETRY;
        }
        SimpleRegionStorage rawStorage =
                ((EntityStorageRegionAccessor) entityStorage).objanim$getSimpleRegionStorage();
        for (int index = 0; index < storedCount; index++) {
            ChunkPos chunk = new ChunkPos(storedChunks[index]);
            Optional<CompoundTag> raw = rawStorage.read(chunk).join();
            if (raw.isEmpty()) {
                return Result.RETRY;
            }
            for (EntityAbsenceProof proof : proofs) {
                if (proof.chunk.equals(chunk)
                        && !entityUuidExactlyAbsent(raw.get(), proof.uuid)) {
                    return Result.RETRY;
                }
            }
        }
        return Result.VERIFIED;
    }

    /**
     * True only if the chunk tag has an Entities list and no entry carries the UUID, at the top
     * level or among passengers. A malformed or oversized passenger tree counts as not absent.
     */
    static boolean entityUuidExactlyAbsent(CompoundTag entityChunk, UUID uuid) {
        if (entityChunk == null || uuid == null || !entityChunk.contains("Entities", Tag.TAG_LIST)) {
            return false;
        }
        ListTag entities = entityChunk.getList("Entities", Tag.TAG_COMPOUND);
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag candidate = entities.getCompound(index);
            int matches = countUuidRecursive(candidate, uuid, new int[] {0});
            if (matches < 0 || matches > 0) {
                return false;
            }
        }
        return true;
    }

    // Counts occurrences of the UUID in an entity and its passenger tree; -1 on malformed or oversized trees.
    private static int countUuidRecursive(CompoundTag entity, UUID uuid, int[] visited) {
        // visited is one counter shared across the whole walk, so the cap limits the tree's total
        // tag count rather than its depth. A Passengers entry that is not a list is malformed, and
        // addExact guards the running sum.
        if (entity == null || uuid == null || visited == null || visited.length != 1
                || ++visited[0] > MAX_RECURSIVE_ENTITY_TAGS) {
            return -1;
        }
        int matches = entity.hasUUID("UUID") && uuid.equals(entity.getUUID("UUID")) ? 1 : 0;
        if (!entity.contains("Passengers")) {
            return matches;
        }
        if (!entity.contains("Passengers", Tag.TAG_LIST)) {
            return -1;
        }
        ListTag passengers = entity.getList("Passengers", Tag.TAG_COMPOUND);
        for (int index = 0; index < passengers.size(); index++) {
            int nested = countUuidRecursive(passengers.getCompound(index), uuid, visited);
            if (nested < 0) {
                return -1;
            }
            try {
                matches = Math.addExact(matches, nested);
            } catch (ArithmeticException overflow) {
                return -1;
            }
        }
        return matches;
    }

    /**
     * The expected image's UUID must appear exactly once, at the top level, and that entry must
     * equal the expected tag in full. A differing copy, a nested copy or a malformed tree fails.
     */
    static boolean entityTagExactlyPresent(CompoundTag entityChunk, CompoundTag expected) {
        if (entityChunk == null || expected == null || !expected.hasUUID("UUID")
                || !entityChunk.contains("Entities", Tag.TAG_LIST)) {
            return false;
        }
        ListTag entities = entityChunk.getList("Entities", Tag.TAG_COMPOUND);
        int matches = 0;
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag candidate = entities.getCompound(index);
            int recursive = countUuidRecursive(candidate, expected.getUUID("UUID"), new int[] {0});
            if (recursive < 0) {
                return false;
            }
            if (candidate.hasUUID("UUID") && candidate.getUUID("UUID").equals(expected.getUUID("UUID"))) {
                if (!candidate.equals(expected)) {
                    return false;
                }
                matches++;
                recursive--;
            }
            if (recursive != 0) {
                return false;
            }
        }
        return matches == 1;
    }

    /**
     * Looks up the block entity at packedPos in the chunk's block_entities list. Every entry must
     * have int x, y and z, or the whole check fails. With a null expectation, no entry may sit at
     * the position. Otherwise exactly one must, and it must match serializedBlockEntityTagMatches.
     */
    static boolean blockEntityTagMatches(CompoundTag chunk, long packedPos,
            CompoundTag expectedOrNull) {
        if (chunk == null || !chunk.contains("block_entities", Tag.TAG_LIST)) {
            return false;
        }
        int x = BlockPos.getX(packedPos);
        int y = BlockPos.getY(packedPos);
        int z = BlockPos.getZ(packedPos);
        ListTag blockEntities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
        int matches = 0;
        for (int index = 0; index < blockEntities.size(); index++) {
            CompoundTag candidate = blockEntities.getCompound(index);
            if (!candidate.contains("x", Tag.TAG_INT) || !candidate.contains("y", Tag.TAG_INT)
                    || !candidate.contains("z", Tag.TAG_INT)) {
                return false;
            }
            if (candidate.getInt("x") == x && candidate.getInt("y") == y
                    && candidate.getInt("z") == z) {
                if (expectedOrNull == null
                        || !serializedBlockEntityTagMatches(candidate, expectedOrNull)) {
                    return false;
                }
                matches++;
            }
        }
        return expectedOrNull == null ? matches == 0 : matches == 1;
    }

    /**
     * Compares a stored block-entity tag with a canonical tag that has no keepPacked key. The
     * candidate must carry keepPacked as a byte set to false. That key is removed from a copy, and
     * everything else must be equal.
     */
    static boolean serializedBlockEntityTagMatches(CompoundTag candidate,
            CompoundTag canonicalExpected) {
        if (candidate == null || canonicalExpected == null || canonicalExpected.isEmpty()
                || canonicalExpected.contains("keepPacked")
                || !candidate.contains("keepPacked", Tag.TAG_BYTE) || candidate.getBoolean("keepPacked")) {
            return false;
        }
        CompoundTag canonicalCandidate = candidate.copy();
        canonicalCandidate.remove("keepPacked");
        return canonicalCandidate.equals(canonicalExpected);
    }

    /**
     * Reads the block state stored for one position in a serialized chunk. xPos and zPos must name
     * the position's chunk, and exactly one section must have the matching Y byte. The palette
     * entry for the cell must equal the expected state tag.
     */
    static boolean blockStateTagMatches(CompoundTag chunk, long packedPos,
            CompoundTag expectedStateTag) {
        if (chunk == null || expectedStateTag == null || expectedStateTag.isEmpty()
                || !chunk.contains("xPos", Tag.TAG_INT)
                || !chunk.contains("zPos", Tag.TAG_INT)
                || !chunk.contains("sections", Tag.TAG_LIST)) {
            return false;
        }
        int x = BlockPos.getX(packedPos);
        int y = BlockPos.getY(packedPos);
        int z = BlockPos.getZ(packedPos);
        if (chunk.getInt("xPos") != (x >> 4) || chunk.getInt("zPos") != (z >> 4)) {
            return false;
        }
        // The section Y is the block Y floored by 16: y = -1 gives -1 and y = 17 gives 1. It is
        // compared as a signed byte, so negative sections match.
        int sectionY = SectionPos.blockToSectionCoord(y);
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        int matchingSections = 0;
        boolean exactCell = false;
        for (int index = 0; index < sections.size(); index++) {
            CompoundTag section = sections.getCompound(index);
            if (!section.contains("Y", Tag.TAG_BYTE)) {
                return false;
            }
            if (section.getByte("Y") != (byte) sectionY) {
                continue;
            }
            if (++matchingSections != 1) {
                return false;
            }
            if (!section.contains("block_states", Tag.TAG_COMPOUND)) {
                return false;
            }
            CompoundTag states = section.getCompound("block_states");
            if (!states.contains("palette", Tag.TAG_LIST)) {
                return false;
            }
            ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
            int paletteSize = palette.size();
            if (paletteSize < 1 || paletteSize > 4096) {
                return false;
            }
            int paletteIndex;
            // A one-entry palette means the whole section is that state and stores no data array.
            // A data array here is treated as malformed.
            if (paletteSize == 1) {
                if (states.contains("data")) {
                    return false;
                }
                paletteIndex = 0;
            } else {
                if (!states.contains("data", Tag.TAG_LONG_ARRAY)) {
                    return false;
                }
                // Decode the packed palette index for this cell, values never spanning two longs.
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
                int valuesPerLong = 64 / bits;
                long[] packed = states.getLongArray("data");
                // Example: palette size 5 needs 3 bits, raised to the minimum of 4, giving 16
                // values per long and 256 longs. Palette size 17 gives 5 bits, 12 values per long
                // and 342 longs, leaving the top 4 bits of each long unused.
                int expectedLongs = (4096 + valuesPerLong - 1) / valuesPerLong;
                if (packed.length != expectedLongs) {
                    return false;
                }
                // Cells are ordered by y, then z, then x within the section. Example: x = 3, y =
                // 17, z = 5 gives cell 1*256 + 5*16 + 3 = 339. With 4 bits per value that is long
                // 21 at bit offset (339 - 336) * 4 = 12.
                int cellIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
                int longIndex = cellIndex / valuesPerLong;
                int bitOffset = (cellIndex - longIndex * valuesPerLong) * bits;
                long mask = (1L << bits) - 1L;
                paletteIndex = (int) ((packed[longIndex] >>> bitOffset) & mask);
                // An index past the end of the palette means corrupt data, so the check fails
                // instead of throwing.
                if (paletteIndex >= paletteSize) {
                    return false;
                }
            }
            exactCell = palette.getCompound(paletteIndex).equals(expectedStateTag);
        }
        return matchingSections == 1 && exactCell;
    }

    /**
     * Two sources in one chunk add that chunk only once, compared by reference rather than by
     * equals.
     */
    private static void addIdentityChunk(List<LevelChunk> chunks, LevelChunk candidate) {
        for (LevelChunk chunk : chunks) {
            if (chunk == candidate) {
                return;
            }
        }
        chunks.add(candidate);
    }

    /**
     * Load state of a chunk's entities; entityChunkState describes how each value is chosen.
     */
    enum EntityChunkState {
        LOADED,
        PENDING,
        FRESH
    }

    /**
     * Expected disk state for one source: the packed block position, its chunk, the block-state
     * tag the palette must hold, and the block-entity tag, which is null when no entry may exist.
     */
    private record SourceProof(
            long pos,
            ChunkPos chunk,
            CompoundTag expectedBlockState,
            CompoundTag expectedBlockEntity) {
    }

    /**
     * Captured source proofs, together with the distinct loaded chunks they live in; both lists
     * are immutable copies.
     */
    private record SourceProofs(
            List<LevelChunk> chunks,
            List<SourceProof> sources) {
    }

    /**
     * Full saved tag that an entity must have, once and unchanged, at the top level of the given
     * chunk's stored list.
     */
    private record EntityProof(
            UUID uuid,
            ChunkPos chunk,
            CompoundTag expectedTag) {
    }

    /**
     * UUID that must appear nowhere in the given chunk's stored entity list.
     */
    private record EntityAbsenceProof(
            UUID uuid,
            ChunkPos chunk) {
    }

    /**
     * Result of selectMovementWinner; winner is null whenever valid is false.
     */
    private record WinnerSelection(
            ChunkPos winner,
            boolean valid) {
    }
}
