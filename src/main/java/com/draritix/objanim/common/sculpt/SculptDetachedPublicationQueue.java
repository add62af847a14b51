/*
 * Publishes committed detached-terrain batches to tracking players and activates their dormant
 * replacement entities, retrying per level when durability preparation or publication is not
 * ready. publishOrQueue makes one immediate attempt and, on WAITING or RETRY, parks the batch in
 * the level's retry queue with a backoff tick. Reloaded dormant debris goes through queueRecovered
 * and recoverDormant, which rebuild entries from live source fields checked against each
 * activation fence, then send them and activate the entity. onLevelTick drains both per-level
 * queues under a fixed attempt budget, and onLevelUnload drops both queues for the level. All
 * state lives in two identity-keyed static maps whose empty deques are removed as soon as they
 * drain.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.SculptVolumeBatchPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Registered on the game event bus, so the static onLevelTick and onLevelUnload handlers receive
 * level events without an instance.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
final class SculptDetachedPublicationQueue {
    /**
     * Caps the retry queue of a level, the recovery queue of a level, and the size of any single
     * recovered set.
     */
    static final int MAX_PENDING_PER_LEVEL = 64;
    /**
     * Applied separately to each queue of each level per tick, so 64 waiting batches need at least
     * 16 ticks for one full pass.
     */
    private static final int MAX_ATTEMPTS_PER_TICK = 4;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by object identity, so each loaded level instance has its own deque; an entry exists
     * only while its deque is non-empty or until the level unloads.
     */
    private static final Map<ServerLevel, ArrayDeque<Pending>> LEVELS = new IdentityHashMap<>();
    /**
     * Dormant entities found after reload, kept apart from fresh batches so each gets its own
     * budget and backoff.
     */
    private static final Map<ServerLevel, ArrayDeque<RecoveredPending>> RECOVERED = new IdentityHashMap<>();

    private SculptDetachedPublicationQueue() {
    }

    /**
     * A level with no deque counts as empty; this is only a pre-check, and publishOrQueue
     * re-checks the size before it enqueues.
     */
    static boolean canAdmit(ServerLevel level) {
        if (level == null) return false;
        ArrayDeque<Pending> queue = LEVELS.get(level);
        return queue == null || queue.size() < MAX_PENDING_PER_LEVEL;
    }

    /**
     * Checks whether a whole set of reloaded children still fits in the
     * recovery queue of the level.
     */
    static boolean canQueueRecovered(ServerLevel level, int additional) {
        // With 60 already queued, a set of 4 fits (60 <= 64 - 4) but a set of 5 does not; a set
        // larger than the cap is rejected before the subtraction.
        if (level == null || additional < 0 || additional > MAX_PENDING_PER_LEVEL) return false;
        ArrayDeque<RecoveredPending> queue = RECOVERED.get(level);
        return queue == null || queue.size() <= MAX_PENDING_PER_LEVEL - additional;
    }

    static boolean queueRecovered(ServerLevel level, List<SculptDebrisEntity> children) {
        if (level == null || children == null || children.isEmpty() || !canQueueRecovered(level, children.size())) return false;
        // A missing, removed or receipt-less child rejects the whole set before any child is processed.
        for (SculptDebrisEntity entity : children) {
            if (entity == null || entity.isRemoved() || !entity.hasQuotaReceipt()) return false;
        }
        // UUIDs already queued are collected so a child that is queued again, or listed twice in
        // the set, is added only once.
        ArrayDeque<RecoveredPending> queue = RECOVERED.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        HashSet<UUID> queued = new HashSet<>();
        for (RecoveredPending pending : queue) queued.add(pending.entity.getUUID());
        for (SculptDebrisEntity entity : children) {
            // Already active children are skipped, and each remaining child gets one immediate
            // recoverDormant call; only failures are queued, due on the next tick. The call comes
            // before the UUID check, so even an already-queued child is retried here.
            if (!entity.isVolumetricRenderActive() && !recoverDormant(entity) && queued.add(entity.getUUID())) {
                queue.addLast(new RecoveredPending(entity, level.getGameTime() + 1L));
            }
        }
        // When every child recovered immediately, the deque created above is dropped again; the
        // method still returns true because the set was accepted.
        if (queue.isEmpty()) RECOVERED.remove(level);
        return true;
    }

    /**
     * Publishes a committed batch immediately or queues it for retry. A false
     * result means the replacement entities remain dormant behind a receipt.
     */
    static boolean publishOrQueue(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached) {
        // Diagnostics default to 0 and the after-publication hook to a no-op.
        return publishOrQueue(level, pickaxe, shovel, detached, 0L, 0L, () -> { });
    }

    static boolean publishOrQueue(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached,
            long diagnosticSession, long diagnosticCorrelation) {
        return publishOrQueue(level, pickaxe, shovel, detached, diagnosticSession,
                diagnosticCorrelation, () -> { });
    }

    static boolean publishOrQueue(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached,
            Runnable afterPublication) {
        return publishOrQueue(level, pickaxe, shovel, detached, 0L, 0L, afterPublication);
    }

    private static boolean publishOrQueue(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached,
            long diagnosticSession, long diagnosticCorrelation, Runnable afterPublication) {
        // An uncommitted or absent result leaves nothing dormant, so true means there is no work
        // left.
        if (level == null || detached == null || !detached.committed()) return true;
        Pending pending = Pending.create(level, pickaxe, shovel, detached,
                diagnosticSession, diagnosticCorrelation, afterPublication);
        // create returns null when the result has no dormant entities; no retry is queued for such
        // a batch.
        if (pending == null) {
            LOGGER.error("Detached terrain committed without a publishable terrain batch; replacement entities remain dormant in {}",
                    level.dimension().location());
            return false;
        }
        // The first attempt runs synchronously; WAITING means preparation is still pending, and
        // RETRY means preparation or sending failed.
        AttemptOutcome first = pending.attempt();
        if (first == AttemptOutcome.PUBLISHED) return true;
        if (first == AttemptOutcome.QUARANTINED) {
            LOGGER.error("Detached publication durability state contradicted its COMMITTED WAL in {}; replacement entities remain dormant until reload",
                    level.dimension().location());
            return false;
        }
        // The size is checked after the first attempt, so a full queue drops the batch and its
        // entities wait for reload recovery.
        ArrayDeque<Pending> queue = LEVELS.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        if (queue.size() >= MAX_PENDING_PER_LEVEL) {
            LOGGER.error("Detached publication retry queue is full in {}; replacement entities remain dormant until reload",
                    level.dimension().location());
            return false;
        }
        // WAITING retries on the next tick; a first RETRY has attempts 1, giving a one-tick delay.
        pending.scheduleAfter(level.getGameTime(), first);
        queue.addLast(pending);
        return false;
    }

    /**
     * Retries publication for a dormant volumetric entity. Every fence must
     * still bind to live receipt-owned terrain; if every source field still
     * holds its pre-extraction state, the dormant entity is discarded instead.
     */
    static boolean recoverDormant(SculptDebrisEntity entity) {
        // The instanceof pattern also binds the server level used below; client-side entities are
        // never recovered here.
        if (entity == null || entity.isRemoved() || !entity.isVolumetric()
                || entity.isVolumetricRenderActive()
                || !(entity.level() instanceof ServerLevel level)) return false;
        List<SculptDebrisEntity.ActivationFence> fences = entity.serverActivationFencesForRecovery();
        SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
        // Without fences or payload there is nothing to check against, so the entity stays
        // dormant.
        if (fences == null || payload == null) return false;
        BlockState uniformMaterial = payload.structuralMaterial();
        if (uniformMaterial == null || uniformMaterial.isAir()) return false;

        ArrayList<SculptVolumeBatchPacket.Entry> pickaxe = new ArrayList<>();
        ArrayList<SculptVolumeBatchPacket.Entry> shovel = new ArrayList<>();
        int committedSources = 0;
        int uncommittedSources = 0;
        // Each fence either adds one entry, counts as uncommitted, or aborts the whole recovery.
        for (SculptDebrisEntity.ActivationFence fence : fences) {
            // An unloaded chunk gives no recovery authority; stay dormant.
            if (!level.hasChunkAt(fence.pos())) return false;
            SculptVolumeBatchPacket.Entry entry;
            // A removal entry is built from the fence alone, without reading any block entity.
            if (fence.removed()) {
                // Air at a removed position means the removal committed;
                // otherwise the live source field has to be checked.
                if (level.getBlockState(fence.pos()).isAir()) {
                    entry = recoveryRemovalEntry(fence);
                    committedSources++;
                } else {
                    RecoverySource source = recoverySource(level, fence);
                    if (source.state == RecoveryState.UNCOMMITTED) {
                        uncommittedSources++;
                        continue;
                    }
                    // An ambiguous source aborts the entity, so no partial batch is ever sent.
                    if (source.state != RecoveryState.COMMITTED) return false;
                    entry = source.entry;
                    committedSources++;
                }
            } else {
                RecoverySource source = recoverySource(level, fence);
                if (source.state == RecoveryState.UNCOMMITTED) {
                    uncommittedSources++;
                    continue;
                }
                if (source.state != RecoveryState.COMMITTED) return false;
                entry = source.entry;
                committedSources++;
            }
            // Kind 0 goes to the pickaxe list and any other kind to the shovel list;
            // recoverySource only accepts kinds 0 and 1.
            if (fence.volumeKind() == 0) pickaxe.add(entry);
            else shovel.add(entry);
        }
        // The entity is discarded only when every fence is uncommitted: 3 uncommitted of 3
        // discards, while 2 uncommitted plus 1 committed returns false and stays dormant.
        if (uncommittedSources > 0) {
            if (committedSources != 0 || uncommittedSources != fences.size()) return false;
            boolean discarded = entity.discardUncommittedDormant();
            if (discarded) {
                LOGGER.warn("Retired uncommitted dormant detached entity {} after restart; all {} source fields still owned their pre-extraction bytes",
                        entity.getUUID(), fences.size());
            }
            return discarded;
        }
        // Reached with an empty fence list, which yields no entries, so nothing is published.
        if (pickaxe.isEmpty() && shovel.isEmpty()) return false;
        // The packet goes out first, and success depends on activateDormantVolumetric reporting
        // true.
        return attemptPublicationChecked(() -> send(level, pickaxe, shovel),
                entity::activateDormantVolumetric);
    }

    /**
     * Rebuilds one full snapshot entry from a live source field whose owner,
     * epoch and transactional state match the fence's committed receipt.
     */
    private static RecoverySource recoverySource(ServerLevel level, SculptDebrisEntity.ActivationFence fence) {
        BlockEntity blockEntity = level.getBlockEntity(fence.pos());
        final SculptVolumeField field;
        final net.minecraft.world.level.block.state.BlockState originalState;
        final long epoch;
        // Kind 0 must be backed by a pickaxe-sculpted block entity and kind 1 by a shovel one that
        // is not a snow overlay; anything else is ambiguous.
        if (fence.volumeKind() == 0
                && blockEntity instanceof SculptedBlockEntity sculpted) {
            field = sculpted.getSculptVolume();
            originalState = sculpted.getOriginalState();
            epoch = sculpted.getVolumeEpoch();
        } else if (fence.volumeKind() == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovelOwner
                && !shovelOwner.isSnowOverlay()) {
            field = shovelOwner.getSculptVolume();
            originalState = shovelOwner.getOriginalState();
            epoch = shovelOwner.getVolumeEpoch();
        } else {
            return RecoverySource.AMBIGUOUS;
        }
        // Owner state and epoch must match the fence exactly; an air original state is rejected
        // outright.
        if (field == null || originalState == null || originalState.isAir()
                || !originalState.equals(fence.originalState()) || epoch != fence.epoch()) {
            return RecoverySource.AMBIGUOUS;
        }
        SculptVolumeField.TransactionalSnapshot transactionState = field.transactionalSnapshot();
        long revision = transactionState.revision();
        // The fingerprint is taken from a copy of the density, so it describes the same snapshot
        // as the revision and remainder read with it.
        long fingerprint = SculptVolumeField.fingerprintDensity(transactionState.densityCopy());
        // The fence holds both the expected post-commit values and the pre-extraction values, so
        // the live field can be matched against either.
        RecoveryState state = classifyRecoveryState(revision, fingerprint,
                transactionState.harvestRemainderUnits(),
                fence.revision(), fence.densityFingerprint(), fence.expectedHarvestRemainderUnits(),
                fence.preRevision(), fence.preDensityFingerprint(),
                fence.preHarvestRemainderUnits());
        if (state != RecoveryState.COMMITTED) {
            return state == RecoveryState.UNCOMMITTED
                    ? RecoverySource.UNCOMMITTED
                    : RecoverySource.AMBIGUOUS;
        }
        SculptVolumeField.NetworkSnapshot snapshot = field.networkSnapshot();
        // Only a network snapshot at the exact transactional revision is trusted.
        if (snapshot == null || snapshot.revision() != revision) return RecoverySource.AMBIGUOUS;
        // The entry carries the live revision, which may be newer than the fence's expected
        // revision.
        return new RecoverySource(RecoveryState.COMMITTED, SculptVolumeBatchPacket.Entry.fullSnapshot(fence.pos(),
                originalState, epoch, revision, snapshot.patch()));
    }

    enum RecoveryState { COMMITTED, UNCOMMITTED, AMBIGUOUS }

    /**
     * Only COMMITTED carries an entry; the two shared constants carry null.
     */
    private record RecoverySource(RecoveryState state, SculptVolumeBatchPacket.Entry entry) {
        static final RecoverySource UNCOMMITTED = new RecoverySource(RecoveryState.UNCOMMITTED, null);
        static final RecoverySource AMBIGUOUS = new RecoverySource(RecoveryState.AMBIGUOUS, null);
    }

    /**
     * Any negative revision or remainder, or any zero fingerprint, is ambiguous. Otherwise, live
     * revision 7 with the expected fingerprint and remainder and expected revision 5 is COMMITTED.
     * Live revision 3 equal to the pre revision, with the pre fingerprint and remainder, is
     * UNCOMMITTED. COMMITTED is tested first, so it wins when both sets of values match.
     */
    static RecoveryState classifyRecoveryState(long liveRevision, long liveFingerprint,
            int liveRemainderUnits,
            long expectedRevision, long expectedFingerprint,
            int expectedRemainderUnits, long preRevision, long preFingerprint,
            int preRemainderUnits) {
        if (expectedRevision < 0L || expectedFingerprint == 0L
                || liveRevision < 0L || liveFingerprint == 0L
                || preRevision < 0L || preFingerprint == 0L
                || liveRemainderUnits < 0 || expectedRemainderUnits < 0 || preRemainderUnits < 0) {
            return RecoveryState.AMBIGUOUS;
        }
        if (liveRevision >= expectedRevision && liveFingerprint == expectedFingerprint
                && liveRemainderUnits == expectedRemainderUnits) return RecoveryState.COMMITTED;
        if (liveRevision == preRevision && liveFingerprint == preFingerprint
                && liveRemainderUnits == preRemainderUnits) return RecoveryState.UNCOMMITTED;
        return RecoveryState.AMBIGUOUS;
    }

    /**
     * Null for a non-removal fence; the fence's own revision is stamped on the removal.
     */
    static SculptVolumeBatchPacket.Entry recoveryRemovalEntry(SculptDebrisEntity.ActivationFence fence) {
        if (fence == null || !fence.removed()) return null;
        return SculptVolumeBatchPacket.Entry.removal(fence.pos(), fence.originalState(),
                fence.epoch(), fence.revision());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels hold queues; client level ticks return at once.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ArrayDeque<Pending> queue = LEVELS.get(level);
        long now = level.getGameTime();
        if (queue != null && !queue.isEmpty()) {
            // Entries not yet due still use up budget; with 2 entries neither due, both rotate to
            // the back and the loop ends.
            int budget = Math.min(MAX_ATTEMPTS_PER_TICK, queue.size());
            for (int index = 0; index < budget; index++) {
                Pending pending = queue.removeFirst();
                if (pending.nextAttemptTick > now) {
                    queue.addLast(pending);
                    continue;
                }
                AttemptOutcome outcome = pending.attempt();
                if (outcome == AttemptOutcome.PUBLISHED) {
                    continue;
                }
                // A quarantined batch is dropped from the queue rather than retried.
                if (outcome == AttemptOutcome.QUARANTINED) {
                    // Quarantined batches leave the queue without publishing;
                    // the WAL is left for reload recovery.
                    LOGGER.error("Detached publication durability state was quarantined in {}; its WAL remains fail-closed for reload recovery",
                            level.dimension().location());
                    continue;
                }
                // RETRY increases the backoff, while WAITING always comes back on the next tick.
                pending.scheduleAfter(now, outcome);
                queue.addLast(pending);
            }
            // Removing the drained deque keeps the map holding only levels with work.
            if (queue.isEmpty()) LEVELS.remove(level);
        }
        ArrayDeque<RecoveredPending> recovered = RECOVERED.get(level);
        if (recovered == null || recovered.isEmpty()) return;
        int budget = Math.min(MAX_ATTEMPTS_PER_TICK, recovered.size());
        for (int index = 0; index < budget; index++) {
            RecoveredPending pending = recovered.removeFirst();
            // Entities removed or activated by other paths leave the queue without a further
            // attempt.
            if (pending.entity.isRemoved() || pending.entity.isVolumetricRenderActive()) continue;
            if (pending.nextAttemptTick > now) {
                recovered.addLast(pending);
            } else if (!recoverDormant(pending.entity)) {
                // Successive failures wait 1, 2, 4, 8 and then 16 ticks for every later failure.
                pending.scheduleAfter(now);
                recovered.addLast(pending);
            }
        }
        if (recovered.isEmpty()) RECOVERED.remove(level);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Queued work is dropped without a final attempt, so its entities stay dormant until
        // recovered after reload.
        if (event.getLevel() instanceof ServerLevel level) {
            LEVELS.remove(level);
            RECOVERED.remove(level);
        }
    }

    /**
     * Runs the send and then the activation; returns true only when neither
     * throws a RuntimeException.
     */
    static boolean attemptPublication(Runnable send, Runnable activate) {
        // Activation is skipped when sending throws. Only RuntimeException is caught, so an Error
        // still propagates.
        if (send == null || activate == null) return false;
        try {
            send.run();
        } catch (RuntimeException failure) {
            return false;
        }
        try {
            activate.run();
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * The hook runs only after both the send and the activation succeed.
     */
    static boolean attemptPublication(Runnable send, Runnable activate,
            Runnable afterPublication) {
        boolean published = attemptPublication(send, activate);
        if (!published) return false;
        if (afterPublication == null) return true;
        try {
            afterPublication.run();
        } catch (RuntimeException ignored) {
            // A failing follow-up step must not undo a completed publication.
        }
        return true;
    }

    /**
     * Unlike attemptPublication, the activation reports failure through its boolean as well as by
     * throwing.
     */
    static boolean attemptPublicationChecked(Runnable send, BooleanSupplier activate) {
        if (send == null || activate == null) return false;
        try {
            send.run();
        } catch (RuntimeException failure) {
            return false;
        }
        try {
            return activate.getAsBoolean();
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * WAITING means preparation is pending; RETRY means preparation, sending or activation failed;
     * QUARANTINED means the batch is dropped and left to reload recovery.
     */
    enum AttemptOutcome { WAITING, RETRY, PUBLISHED, QUARANTINED }

    /**
     * One committed batch awaiting publication; its preparation object persists across attempts,
     * and attempts counts failures only.
     */
    private static final class Pending {
        final ServerLevel level;
        final List<SculptVolumeBatchPacket.Entry> pickaxe;
        final List<SculptVolumeBatchPacket.Entry> shovel;
        final SculptDetachedTerrainService.Result detached;
        final Runnable afterPublication;
        final long diagnosticSession;
        final long diagnosticCorrelation;
        final SculptDetachedPublicationPreparation preparation;
        long nextAttemptTick;
        int attempts;

        private Pending(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
                List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached,
                long diagnosticSession, long diagnosticCorrelation, Runnable afterPublication) {
            this.level = level;
            // Copies are taken so later changes to the caller's lists do not alter what a retry
            // sends; create turns null lists into empty ones first.
            this.pickaxe = List.copyOf(pickaxe);
            this.shovel = List.copyOf(shovel);
            this.detached = detached;
            // Negative diagnostic ids are clamped to 0, the same value the overloads without
            // diagnostics pass.
            this.diagnosticSession = Math.max(0L, diagnosticSession);
            this.diagnosticCorrelation = Math.max(0L, diagnosticCorrelation);
            this.afterPublication = afterPublication == null ? () -> { } : afterPublication;
            // Built once, so each attempt resumes the same preparation instead of starting over.
            this.preparation = new SculptDetachedPublicationPreparation(level, detached);
        }

        static Pending create(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
                List<SculptVolumeBatchPacket.Entry> shovel, SculptDetachedTerrainService.Result detached,
                long diagnosticSession, long diagnosticCorrelation, Runnable afterPublication) {
            if (level == null || detached == null) return null;
            List<SculptVolumeBatchPacket.Entry> safePickaxe = pickaxe == null ? List.of() : pickaxe;
            List<SculptVolumeBatchPacket.Entry> safeShovel = shovel == null ? List.of() : shovel;
            // An empty pickaxe or shovel list is allowed, but a batch with no dormant entities is
            // not.
            if (!admitsCommittedBatch(detached.committed(), detached.dormantEntities().size(),
                    safePickaxe.size(), safeShovel.size())) {
                return null;
            }
            return new Pending(level, safePickaxe, safeShovel, detached, diagnosticSession,
                    diagnosticCorrelation, afterPublication);
        }

        /**
         * WAITING does not count as a failure; preparation failures and publication failures share
         * one counter, which drives both logging and backoff.
         */
        AttemptOutcome attempt() {
            SculptDetachedPublicationPreparation.Outcome prepared = preparation.advance();
            if (prepared == SculptDetachedPublicationPreparation.Outcome.PENDING) {
                return AttemptOutcome.WAITING;
            }
            if (prepared == SculptDetachedPublicationPreparation.Outcome.QUARANTINED) {
                return AttemptOutcome.QUARANTINED;
            }
            if (prepared == SculptDetachedPublicationPreparation.Outcome.RETRY) {
                attempts++;
                // Logs only when the failure count is a power of two (1, 2, 4, 8 and so on), which
                // thins out repeated warnings.
                if (attempts == 1 || (attempts & attempts - 1) == 0) {
                    LOGGER.warn("Detached terrain durability attempt {} failed in {}; {} replacement entities remain dormant behind the WAL",
                            attempts, level.dimension().location(), detached.dormantEntities().size());
                }
                return AttemptOutcome.RETRY;
            }
            // Order is send, then activate the dormant entities, then the best-effort hook.
            boolean published = attemptPublication(this::send, detached::activateDormantEntities,
                    this::runAfterPublication);
            if (published) {
                return AttemptOutcome.PUBLISHED;
            }
            attempts++;
            if (attempts == 1 || (attempts & attempts - 1) == 0) {
                LOGGER.warn("Detached terrain packet/activation attempt {} failed in {}; {} receipt-owned entities remain dormant",
                        attempts, level.dimension().location(), detached.dormantEntities().size());
            }
            return AttemptOutcome.RETRY;
        }

        /**
         * For a failure the delay is 1 << min(4, attempts - 1): attempts 1 gives 1 tick, 3 gives
         * 4, and 5 or more give 16.
         */
        void scheduleAfter(long now, AttemptOutcome outcome) {
            if (outcome == AttemptOutcome.WAITING) {
                nextAttemptTick = now + 1L;
                return;
            }
            int shift = Math.min(4, Math.max(0, attempts - 1));
            nextAttemptTick = now + (1L << shift);
        }

        private void send() {
            SculptDetachedPublicationQueue.send(level, pickaxe, shovel,
                    diagnosticSession, diagnosticCorrelation);
        }

        private void runAfterPublication() {
            // Best-effort: a failure here must not turn a completed
            // publication into a retry.
            try {
                // The trailing exception argument is logged as the throwable, with its stack
                // trace, after the one placeholder is filled.
                afterPublication.run();
            } catch (RuntimeException failure) {
                LOGGER.warn("Detached terrain published in {}, but its post-publication stability marker stayed old and will reconcile again",
                        level.dimension().location(), failure);
            }
        }
    }

    /**
     * A negative entry count is rejected, and dormantEntities must be at least 1.
     */
    static boolean admitsCommittedBatch(boolean committed, int dormantEntities,
            int pickaxeEntries, int shovelEntries) {
        // Empty terrain lists are valid; negative counts are rejected.
        return committed && dormantEntities > 0 && pickaxeEntries >= 0 && shovelEntries >= 0;
    }

    /**
     * attempts changes only in scheduleAfter, so it counts failed recoveries.
     */
    private static final class RecoveredPending {
        final SculptDebrisEntity entity;
        long nextAttemptTick;
        int attempts;

        RecoveredPending(SculptDebrisEntity entity, long nextAttemptTick) {
            this.entity = entity;
            this.nextAttemptTick = nextAttemptTick;
        }

        void scheduleAfter(long now) {
            // The counter is incremented before the shift is computed, so the first failure waits
            // 1 tick.
            attempts++;
            int shift = Math.min(4, Math.max(0, attempts - 1));
            nextAttemptTick = now + (1L << shift);
        }
    }

    private static void send(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel) {
        send(level, pickaxe, shovel, 0L, 0L);
    }

    private static void send(ServerLevel level, List<SculptVolumeBatchPacket.Entry> pickaxe,
            List<SculptVolumeBatchPacket.Entry> shovel, long diagnosticSession,
            long diagnosticCorrelation) {
        // With both lists empty nothing is sent, yet callers still go on to activation because
        // sending did not throw.
        if (pickaxe.isEmpty() && shovel.isEmpty()) return;
        // A mixed batch goes out as one packet, pickaxe entries first.
        if (!pickaxe.isEmpty() && !shovel.isEmpty()) {
            ArrayList<SculptVolumeBatchPacket.KindedEntry> mixed =
                    new ArrayList<>(pickaxe.size() + shovel.size());
            for (SculptVolumeBatchPacket.Entry entry : pickaxe) {
                mixed.add(new SculptVolumeBatchPacket.KindedEntry(
                        (byte) 0, entry));
            }
            for (SculptVolumeBatchPacket.Entry entry : shovel) {
                mixed.add(new SculptVolumeBatchPacket.KindedEntry(
                        (byte) 1, entry));
            }
            SculptVolumeBatchPacket.sendMixedToTrackingPlayers(level, mixed,
                    diagnosticSession, diagnosticCorrelation);
            return;
        }
        // A single-kind batch uses the plain packet with its kind byte instead of per-entry kinds.
        if (!pickaxe.isEmpty()) {
            SculptVolumeBatchPacket.sendToTrackingPlayers(level,
                    (byte) 0, pickaxe,
                    diagnosticSession, diagnosticCorrelation);
            return;
        }
        SculptVolumeBatchPacket.sendToTrackingPlayers(level,
                (byte) 1, shovel,
                diagnosticSession, diagnosticCorrelation);
    }
}
