/*
 * Finds sculpted block entities whose stored stability version is out of date and, during server
 * level ticks, reconciles them against the detached-terrain service. enqueueLoaded captures a
 * Fence, a snapshot of position, carrier state, material, kind, epoch, revision and density
 * fingerprint, into a per-level queue keyed by packed position. onLevelTick polls ready fences,
 * checks them against the live chunk and passes matching ones to reconcile. reconcile then
 * publishes committed results or retires and confirms supported carriers, marking survivors
 * current; otherwise it backs off or requeues from live state. PENDING and nextSequence are shared
 * state, always touched while holding the lock on PENDING, and chunk or level unloads discard
 * queued fences.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.SculptVolumeBatchPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SculptStabilityReconciliation {
    /**
     * Weak keys let an unreferenced level be collected, and onLevelUnload also removes its entry
     * explicitly; every read or write happens inside synchronized (PENDING).
     */
    private static final Map<ServerLevel, LevelQueue> PENDING = new WeakHashMap<>();
    /**
     * Incremented only under the PENDING lock, so each offer gets a larger sequence number than
     * the one before it.
     */
    private static long nextSequence;

    private SculptStabilityReconciliation() {}

    /**
     * Queues a loaded carrier for reconciliation when its stored stability
     * version is outdated and it is still the live Block Entity at its position
     * with the given carrier state.
     */
    static void enqueueLoaded(
            ServerLevel level,
            BlockPos pos,
            BlockState carrierState,
            BlockEntity blockEntity,
            byte volumeKind) {
        // Client levels are rejected here, which is why onLoad below can be passed serverSide =
        // true.
        if (level == null || level.isClientSide() || pos == null || carrierState == null
                || blockEntity == null || !validKind(volumeKind)) {
            return;
        }
        // Null when the kind does not match the block entity type, or when the original material
        // is null or air.
        CarrierView view = CarrierView.read(blockEntity, volumeKind);
        if (view == null) {
            return;
        }
        // Only ENQUEUE continues: snow overlays, inactive volumes and stored versions at or above
        // CURRENT_VERSION stop here.
        SculptStabilityReconciliationPolicy.LoadDecision decision =
                SculptStabilityReconciliationPolicy.onLoad(
                        true,
                        view.snowOverlay,
                        view.field.isActive(),
                        view.stabilityVersion);
        if (decision != SculptStabilityReconciliationPolicy.LoadDecision.ENQUEUE) {
            return;
        }
        // getChunkNow does not load chunks, and the arithmetic shift floors negative coordinates,
        // so x = -1 maps to chunk -1. The identity check requires the passed block entity to still
        // be the live one at pos.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                pos.getX() >> 4,
                pos.getZ() >> 4);
        if (chunk == null
                || chunk.getBlockEntity(pos) != blockEntity
                || !chunk.getBlockState(pos).equals(carrierState)) {
            return;
        }
        // The fence records what the queued work must still find; validateLoadedFence compares
        // epoch, revision, fingerprint and material against it.
        Fence fence = new Fence(
                pos.immutable(),
                carrierState,
                view.material,
                volumeKind,
                view.epoch,
                view.field.revision(),
                view.field.densityFingerprint());
        synchronized (PENDING) {
            LevelQueue queue = PENDING.computeIfAbsent(level, ignored -> new LevelQueue());
            // New entries start at attempt 0 and are ready at the current game time, so a later
            // post-tick event can pick them up right away.
            queue.offer(fence, level.getGameTime(), 0, nextSequence++);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.isClientSide()) {
            return;
        }
        // At most MAX_ATTEMPTS_PER_TICK (2) entries per level per tick; a dropped entry still uses
        // up one of these slots.
        for (int attempt = 0; attempt < SculptStabilityReconciliationPolicy.MAX_ATTEMPTS_PER_TICK; attempt++) {
            Pending pending;
            // Only polling and cleanup hold the lock. Validation and reconciliation run outside
            // it, and enqueueLoaded and retry take the lock again themselves.
            synchronized (PENDING) {
                LevelQueue queue = PENDING.get(level);
                pending = queue == null
                        ? null
                        : queue.pollReady(level.getGameTime());
                // Removing an emptied queue is safe because retry and enqueueLoaded recreate it
                // through computeIfAbsent.
                if (queue != null && queue.isEmpty()) {
                    PENDING.remove(level);
                }
            }
            if (pending == null) {
                return;
            }
            // DROP discards the entry; on a drift in identity fields, validateLoadedFence has
            // already queued a fresh fence.
            Attempt validation = validateLoadedFence(level, pending.fence);
            if (validation == Attempt.READY) {
                reconcile(level, pending);
            } else if (validation == Attempt.RETRY) {
                retry(level, pending);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos chunkPos = event.getChunk().getPos();
        synchronized (PENDING) {
            LevelQueue queue = PENDING.get(level);
            if (queue == null) {
                return;
            }
            // Discards every queued fence positioned in this chunk, using the same shift-by-4
            // mapping; fences in other chunks stay.
            queue.removeChunk(chunkPos.x, chunkPos.z);
            if (queue.isEmpty()) {
                PENDING.remove(level);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PENDING) {
                PENDING.remove(level);
            }
        }
    }

    /**
     * Returns DROP when the chunk is not loaded, the carrier state changed, the carrier is no
     * longer an active non-snow volume, or its version is already current. If only epoch,
     * revision, fingerprint or material drifted, it requeues from the live carrier and drops the
     * old fence. READY is returned only on an exact match.
     */
    private static Attempt validateLoadedFence(ServerLevel level, Fence fence) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                fence.pos.getX() >> 4,
                fence.pos.getZ() >> 4);
        if (chunk == null) {
            return Attempt.DROP;
        }
        if (!chunk.getBlockState(fence.pos).equals(fence.carrierState)) {
            return Attempt.DROP;
        }
        BlockEntity blockEntity = chunk.getBlockEntity(fence.pos);
        CarrierView view = CarrierView.read(blockEntity, fence.volumeKind);
        if (view == null || view.snowOverlay || !view.field.isActive()) {
            return Attempt.DROP;
        }
        if (view.stabilityVersion >= SculptStabilityReconciliationPolicy.CURRENT_VERSION) {
            return Attempt.DROP;
        }
        if (view.epoch != fence.epoch
                || view.field.revision() != fence.revision
                || view.field.densityFingerprint() != fence.densityFingerprint
                || !view.material.equals(fence.material)) {
            // enqueueLoaded re-runs the load decision and the identity checks, so the replacement
            // fence holds the live values.
            enqueueLoaded(level, fence.pos, chunk.getBlockState(fence.pos), blockEntity, fence.volumeKind);
            return Attempt.DROP;
        }
        return Attempt.READY;
    }

    private static void reconcile(ServerLevel level, Pending pending) {
        SculptDetachedTerrainService.ReconcileResult result =
                SculptDetachedTerrainService.reconcileLoaded(
                        level,
                        pending.fence.pos,
                        pending.fence.volumeKind);
        // Any outcome not listed falls through to default, and the entry is neither retried nor
        // requeued.
        switch (result.outcome()) {
            case COMMITTED -> {
                if (!publishCommitted(level, result)) {
                    // Publication failed; re-validate from the live carrier.
                    retryFresh(level, pending);
                }
            }
            case SUPPORTED -> {
                // Confirm the checked carriers; otherwise re-validate from the
                // live carrier.
                if (result.checkedCarriers().isEmpty()
                        || !completeSupported(level, result.checkedCarriers())) {
                    retryFresh(level, pending);
                }
            }
            // RETRY_UNCERTAIN keeps the old fence and backs off. STALE re-reads the live carrier,
            // producing a new fence with attempts reset to 0.
            case RETRY_UNCERTAIN -> retry(level, pending);
            case STALE -> retryFresh(level, pending);
            default -> {
            }
        }
    }

    /**
     * Publishes a committed detached result; returns false if any carrier proof fails, or after
     * publishing when a retirement was stale.
     */
    private static boolean publishCommitted(
            ServerLevel level,
            SculptDetachedTerrainService.ReconcileResult reconciliation) {
        SculptDetachedTerrainService.Result detached = reconciliation.detached();
        if (detached == null || !detached.committed()) {
            return false;
        }
        // Batch entries are split by kind: 0 goes to pickaxe, 1 to shovel.
        List<SculptVolumeBatchPacket.Entry> pickaxe = new ArrayList<>();
        List<SculptVolumeBatchPacket.Entry> shovel = new ArrayList<>();
        List<SurfaceZeroCarrierRetirement.Fence> retirements =
                new ArrayList<>();
        List<BlockPos> changed = new ArrayList<>();
        List<SculptVolumeBatchPacket.Entry> removals = new ArrayList<>();
        List<SculptDetachedTerrainService.AffectedCarrier> flushes = new ArrayList<>();
        // Keyed by packed position, so a carrier listed as both affected and checked gets one
        // fence. The later proof replaces the value but keeps the first insertion order.
        Map<Long, StabilityFence> markAfterPublication = new LinkedHashMap<>();
        for (SculptDetachedTerrainService.AffectedCarrier affected
                : detached.affectedCarriers()) {
            // A single failed proof returns false before anything is flushed, retired or
            // published, and the caller then requeues from the live carrier.
            CarrierProof proof = captureCarrierProof(level, affected);
            if (proof == null) {
                return false;
            }
            changed.add(affected.pos());
            SculptVolumeBatchPacket.Entry entry;
            if (proof.exactZero()) {
                entry = SurfaceExcavationService.removalEntryForBatch(
                        affected.blockEntity());
                SurfaceZeroCarrierRetirement.Fence retirement =
                        SurfaceZeroCarrierRetirement.capture(
                                level,
                                affected.pos(),
                                level.getBlockState(affected.pos()),
                                affected.blockEntity(),
                                affected.volumeKind());
                if (entry == null || retirement == null) {
                    return false;
                }
                retirements.add(retirement);
                removals.add(entry);
            } else {
                // Marked current only once the batch has been published.
                markAfterPublication.put(proof.fence().pos().asLong(), proof.fence());
                // Flushed only after every carrier proof has been captured.
                entry = null;
                flushes.add(affected);
            }
            // For nonzero carriers entry is null and append does nothing; their flush entries are
            // added in the loop below.
            append(affected.volumeKind(), entry, pickaxe, shovel);
        }
        // Checked carriers are only proven here; they add no batch entries and are marked current
        // after publication.
        for (SculptDetachedTerrainService.AffectedCarrier checked
                : reconciliation.checkedCarriers()) {
            CarrierProof proof = captureCarrierProof(level, checked);
            if (proof == null) {
                return false;
            }
            if (!proof.exactZero()) {
                markAfterPublication.put(proof.fence().pos().asLong(), proof.fence());
            }
        }
        // Reached only when every proof succeeded, so no carrier is flushed for a batch that is
        // later abandoned.
        for (SculptDetachedTerrainService.AffectedCarrier flushed : flushes) {
            append(flushed.volumeKind(), flushForBatch(flushed.blockEntity()), pickaxe, shovel);
        }
        // Retire exact-zero carriers only after every carrier proof has been
        // captured.
        boolean stale = false;
        // retirements and removals are appended together, so removals.get(i) is the entry
        // belonging to retirements.get(i).
        for (int i = 0; i < retirements.size(); i++) {
            // Retirements run in order. A STALE carrier keeps its state and loses its removal
            // entry, the rest of the batch is still published, and the caller requeues from the
            // live carrier.
            if (SurfaceZeroCarrierRetirement.retireAfterOwnershipCommit(level, retirements.get(i))
                    == SurfaceZeroCarrierRetirement.Outcome.STALE) {
                // The entry sits in only one of the two lists; remove on the other list finds
                // nothing and changes nothing.
                pickaxe.remove(removals.get(i));
                shovel.remove(removals.get(i));
                stale = true;
            }
        }
        // Covers every affected position, including carriers whose retirement turned out stale.
        if (!changed.isEmpty()) {
            SurfaceNetCollisionCache.invalidateBatch(level, changed);
            SculptDetachedTerrainService.wakeNearby(level, changed);
        }
        // Copied so that the callback, which runs only after publication, sees a fixed list of
        // fences.
        List<StabilityFence> completionFences = List.copyOf(markAfterPublication.values());
        SculptDetachedPublicationQueue.publishOrQueue(
                level,
                pickaxe,
                shovel,
                detached,
                () -> markStabilityFencesCurrent(level, completionFences));
        // True means the batch was handed over with every retirement done, not that any fence has
        // been marked yet.
        return !stale;
    }

    /** Retires exact-zero checked carriers and marks the remaining ones current. */
    private static boolean completeSupported(
            ServerLevel level,
            List<SculptDetachedTerrainService.AffectedCarrier> checked) {
        // An empty list counts as failure, so reconcile treats a supported result with nothing to
        // confirm as needing a fresh retry.
        if (checked == null || checked.isEmpty()) {
            return false;
        }
        Map<Long, StabilityFence> nonzero = new LinkedHashMap<>();
        List<SurfaceZeroCarrierRetirement.Fence> zero = new ArrayList<>();
        // A position seen twice makes the whole call return false.
        Set<Long> seen = new HashSet<>();
        for (SculptDetachedTerrainService.AffectedCarrier affected : checked) {
            CarrierProof proof = captureCarrierProof(level, affected);
            if (proof == null || !seen.add(proof.fence().pos().asLong())) {
                return false;
            }
            if (proof.exactZero()) {
                SurfaceZeroCarrierRetirement.Fence retirement =
                        SurfaceZeroCarrierRetirement.capture(
                                level,
                                proof.fence().pos(),
                                proof.fence().carrierState(),
                                affected.blockEntity(),
                                proof.fence().volumeKind());
                if (retirement == null) {
                    return false;
                }
                zero.add(retirement);
            } else {
                nonzero.put(proof.fence().pos().asLong(), proof.fence());
            }
        }
        // Retirement starts only after every proof has been captured. The first outcome other than
        // AIR or SCHEDULED returns false, and retirements already done are not undone.
        for (SurfaceZeroCarrierRetirement.Fence retirement : zero) {
            SurfaceZeroCarrierRetirement.Outcome outcome =
                    SurfaceZeroCarrierRetirement.retireAfterOwnershipCommit(level, retirement);
            if (classifySupportedCarrier(true, true, outcome)
                    == SupportedDisposition.RETRY) {
                return false;
            }
        }
        // Returns false if any nonzero carrier fails to be marked, which leads reconcile to retry
        // fresh.
        return markStabilityFencesCurrent(level, List.copyOf(nonzero.values()));
    }

    enum SupportedDisposition {
        MARK_CURRENT,
        RETIRED,
        RETRY
    }

    /**
     * Example: exactZero false gives MARK_CURRENT whatever the outcome; exactZero true, captured
     * true and outcome STALE gives RETRY.
     */
    static SupportedDisposition classifySupportedCarrier(
            boolean exactZero,
            boolean retirementCaptured,
            SurfaceZeroCarrierRetirement.Outcome retirementOutcome) {
        if (!exactZero) {
            return SupportedDisposition.MARK_CURRENT;
        }
        if (!retirementCaptured) {
            return SupportedDisposition.RETRY;
        }
        return retirementOutcome == SurfaceZeroCarrierRetirement.Outcome.AIR
                        || retirementOutcome == SurfaceZeroCarrierRetirement.Outcome.SCHEDULED
                ? SupportedDisposition.RETIRED
                : SupportedDisposition.RETRY;
    }

    /**
     * Returns null unless the carrier recorded by the service still matches the live chunk: same
     * block entity instance, non-air state, active non-snow view, same owner, owner's volume
     * identical to the view's field, and equal material.
     */
    private static CarrierProof captureCarrierProof(
            ServerLevel level,
            SculptDetachedTerrainService.AffectedCarrier affected) {
        if (affected == null
                || affected.pos() == null
                || affected.blockEntity() == null
                || affected.owner() == null
                || affected.material() == null
                || affected.material().isAir()
                || !validKind(affected.volumeKind())) {
            return null;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                affected.pos().getX() >> 4,
                affected.pos().getZ() >> 4);
        if (chunk == null || chunk.getBlockEntity(affected.pos()) != affected.blockEntity()) {
            return null;
        }
        BlockState carrierState = chunk.getBlockState(affected.pos());
        if (carrierState.isAir()) {
            return null;
        }
        BlockEntity blockEntity = chunk.getBlockEntity(affected.pos());
        CarrierView current = CarrierView.read(blockEntity, affected.volumeKind());
        if (current == null
                || current.snowOverlay
                || !current.field.isActive()
                || !(blockEntity instanceof SculptVolumeOwner owner)
                || owner != affected.owner()
                || owner.getSculptVolume() != current.field
                || !current.material.equals(affected.material())) {
            return null;
        }
        // Revision and density come from one snapshot, and the fingerprint is computed on the
        // copied density.
        SculptVolumeField.TransactionalSnapshot snapshot = current.field.transactionalSnapshot();
        if (!snapshot.active()) {
            return null;
        }
        byte[] density = snapshot.densityCopy();
        // The block entity class is recorded so that marking later rejects a block entity of a
        // different class at this position.
        StabilityFence fence = new StabilityFence(
                affected.pos().immutable(),
                carrierState,
                current.material,
                affected.volumeKind(),
                current.epoch,
                snapshot.revision(),
                SculptVolumeField.fingerprintDensity(density),
                blockEntity.getClass());
        // hasStoredDensity is false only for a non-null array of all zeros; whether that counts as
        // exact zero is decided by zeroOwnerPolicy.
        boolean exactZero = SurfaceZeroCarrierRetirement.zeroOwnerPolicy(
                true,
                hasStoredDensity(density),
                snapshot.remainingMassUnits(),
                snapshot.harvestRemainderUnits());
        return new CarrierProof(fence, exactZero);
    }

    /**
     * Tries every fence even after one fails, and returns true only if all succeeded; an empty
     * list returns true.
     */
    private static boolean markStabilityFencesCurrent(
            ServerLevel level,
            List<StabilityFence> fences) {
        if (fences == null) {
            return false;
        }
        boolean allMarked = true;
        for (StabilityFence fence : fences) {
            if (!markStabilityFenceCurrent(level, fence)) {
                allMarked = false;
            }
        }
        return allMarked;
    }

    /**
     * Re-checks state, block entity class, owner, epoch, material, revision and density
     * fingerprint against the live carrier before marking.
     */
    private static boolean markStabilityFenceCurrent(
            ServerLevel level,
            StabilityFence fence) {
        if (level == null || fence == null) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                fence.pos().getX() >> 4,
                fence.pos().getZ() >> 4);
        if (chunk == null || !chunk.getBlockState(fence.pos()).equals(fence.carrierState())) {
            return false;
        }
        BlockEntity blockEntity = chunk.getBlockEntity(fence.pos());
        if (blockEntity == null
                || blockEntity.getClass() != fence.blockEntityClass()
                || !(blockEntity instanceof SculptVolumeOwner owner)) {
            return false;
        }
        CarrierView current = CarrierView.read(blockEntity, fence.volumeKind());
        if (current == null
                || current.snowOverlay
                || !current.field.isActive()
                || owner.getSculptVolume() != current.field
                || current.epoch != fence.epoch()
                || !current.material.equals(fence.material())) {
            return false;
        }
        SculptVolumeField.TransactionalSnapshot snapshot = current.field.transactionalSnapshot();
        if (!snapshot.active()
                || snapshot.revision() != fence.revision()
                || SculptVolumeField.fingerprintDensity(snapshot.densityCopy())
                        != fence.densityFingerprint()) {
            return false;
        }
        // The kind must match the block entity type: kind 0 needs a sculpted entity, kind 1 a
        // non-snow shovel entity; any other type returns false.
        if (blockEntity instanceof SculptedBlockEntity sculpted) {
            return fence.volumeKind() == 0
                    && sculpted.markStabilityCurrent(fence.epoch(), fence.revision());
        }
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            return fence.volumeKind() == 1
                    && !shovel.isSnowOverlay()
                    && shovel.markStabilityCurrent(fence.epoch(), fence.revision());
        }
        return false;
    }

    /**
     * Example: {0, 0, 0} gives false, {0, 3} gives true, and an empty array gives false; null
     * counts as stored.
     */
    private static boolean hasStoredDensity(byte[] density) {
        if (density == null) {
            return true;
        }
        for (byte value : density) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    private static SculptVolumeBatchPacket.Entry flushForBatch(
            BlockEntity blockEntity) {
        if (blockEntity instanceof SculptedBlockEntity sculpted) {
            return sculpted.flushSculptUpdateForBatchWithoutCollisionInvalidation();
        }
        // A snow-overlay shovel yields null, which append skips.
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay()) {
            return shovel.flushSculptUpdateForBatchWithoutCollisionInvalidation();
        }
        return null;
    }

    private static void append(
            byte kind,
            SculptVolumeBatchPacket.Entry entry,
            List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel) {
        if (entry == null) {
            return;
        }
        // Entries of any kind other than 0 or 1 are dropped.
        if (kind == 0) {
            pickaxe.add(entry);
        } else if (kind == 1) {
            shovel.add(entry);
        }
    }

    /**
     * If the chunk is unloaded, the entry is simply dropped. Otherwise enqueueLoaded re-reads the
     * live block entity and state and queues a new fence at attempt 0.
     */
    private static void retryFresh(ServerLevel level, Pending pending) {
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(pending.fence.pos.getX() >> 4, pending.fence.pos.getZ() >> 4);
        if (chunk == null) {
            return;
        }
        BlockEntity live = chunk.getBlockEntity(pending.fence.pos);
        enqueueLoaded(
                level,
                pending.fence.pos,
                chunk.getBlockState(pending.fence.pos),
                live,
                pending.fence.volumeKind);
    }

    private static void retry(ServerLevel level, Pending previous) {
        // Attempts saturate at Integer.MAX_VALUE instead of wrapping around.
        int attempts = previous.attempts == Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : previous.attempts + 1;
        // Example: attempts 1 gives a 2-tick delay, 3 gives 8, and 7 or more gives 128.
        long delay = SculptStabilityReconciliationPolicy.retryDelayTicks(attempts);
        long now = level.getGameTime();
        // Clamps to Long.MAX_VALUE when now + delay would overflow.
        long readyAt = now > Long.MAX_VALUE - delay
                ? Long.MAX_VALUE
                : now + delay;
        synchronized (PENDING) {
            LevelQueue queue = PENDING.computeIfAbsent(level, ignored -> new LevelQueue());
            queue.offer(previous.fence, readyAt, attempts, nextSequence++);
        }
    }

    /** Kind 0 is a pickaxe-sculpted volume, kind 1 a shovel-sculpted volume. */
    private static boolean validKind(byte volumeKind) {
        return volumeKind == 0
                || volumeKind == 1;
    }

    private enum Attempt {
        READY,
        RETRY,
        DROP
    }

    /**
     * Queue-side snapshot of a carrier, checked again in validateLoadedFence before
     * reconciliation.
     */
    private record Fence(
            BlockPos pos,
            BlockState carrierState,
            BlockState material,
            byte volumeKind,
            long epoch,
            long revision,
            long densityFingerprint) {}

    /**
     * A carrier snapshot taken after reconciliation and checked again before markStabilityCurrent;
     * it also holds the block entity class.
     */
    record StabilityFence(
            BlockPos pos,
            BlockState carrierState,
            BlockState material,
            byte volumeKind,
            long epoch,
            long revision,
            long densityFingerprint,
            Class<? extends BlockEntity> blockEntityClass) {
        /**
         * pos must be non-null; storing an immutable copy keeps the packed-position keys fixed.
         */
        StabilityFence {
            pos = pos.immutable();
        }
    }

    private record CarrierProof(StabilityFence fence, boolean exactZero) {}

    /**
     * key is the packed position given to LevelQueue.offer, and attempts is carried into retry for
     * the backoff.
     */
    private record Pending(
            long key,
            Fence fence,
            long readyAt,
            int attempts,
            long sequence) {
        static Pending from(SculptStabilityPendingIndex.Entry<Fence> entry) {
            return entry == null
                    ? null
                    : new Pending(
                            entry.key(),
                            entry.value(),
                            entry.readyAt(),
                            entry.attempts(),
                            entry.sequence());
        }
    }

    /**
     * Wraps a pending index capped at MAX_PENDING_PER_LEVEL (8192) entries, keyed by packed
     * position.
     */
    private static final class LevelQueue {
        private final SculptStabilityPendingIndex<Fence> pending =
                new SculptStabilityPendingIndex<>(
                        SculptStabilityReconciliationPolicy.MAX_PENDING_PER_LEVEL);

        void offer(Fence fence, long readyAt, int attempts, long sequence) {
            pending.offer(fence.pos.asLong(), fence, readyAt, attempts, sequence);
        }

        Pending pollReady(long gameTime) {
            return Pending.from(pending.pollReady(gameTime));
        }

        void removeChunk(int chunkX, int chunkZ) {
            pending.removeIf(fence -> fence.pos.getX() >> 4 == chunkX
                    && fence.pos.getZ() >> 4 == chunkZ);
        }

        boolean isEmpty() {
            return pending.isEmpty();
        }
    }

    private record CarrierView(
            SculptVolumeField field,
            BlockState material,
            long epoch,
            int stabilityVersion,
            boolean snowOverlay) {
        /**
         * The kind selects the expected block entity class. Kind 0 never reports a snow overlay;
         * kind 1 reports the shovel entity's own flag.
         */
        static CarrierView read(BlockEntity blockEntity, byte kind) {
            if (kind == 0
                    && blockEntity instanceof SculptedBlockEntity sculpted) {
                BlockState material = sculpted.getOriginalState();
                return material == null || material.isAir()
                        ? null
                        : new CarrierView(
                                sculpted.getSculptVolume(),
                                material,
                                sculpted.getVolumeEpoch(),
                                sculpted.getStabilityVersion(),
                                false);
            }
            if (kind == 1
                    && blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                BlockState material = shovel.getOriginalState();
                return material == null || material.isAir()
                        ? null
                        : new CarrierView(
                                shovel.getSculptVolume(),
                                material,
                                shovel.getVolumeEpoch(),
                                shovel.getStabilityVersion(),
                                shovel.isSnowOverlay());
            }
            return null;
        }
    }
}
