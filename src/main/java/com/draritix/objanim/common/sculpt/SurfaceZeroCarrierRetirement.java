/*
 * Retires a sculpt carrier block to AIR once its volume owner is an exact active zero owner and
 * its removal batch has been committed. capture builds a Fence only when the chunk is loaded, the
 * live state and block entity are the ones passed in, and the owner passes the zero-owner test.
 * retireAfterOwnershipCommit spends a per-level per-tick budget, writes AIR straight into the
 * chunk, then publishes collision invalidation, neighbour work, a client update and a removal
 * packet. When the budget is spent or the write cannot finish while the owner still matches, a
 * block tick is scheduled, and onScheduledTick recaptures the fence and restores the diagnostic
 * cause remembered for that position. The budget and retry-cause maps are held per level and
 * touched only under the class lock, and clear drops both.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.network.SculptVolumeBatchPacket;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class SurfaceZeroCarrierRetirement {
    /**
     * Per level and game tick, at most this many calls get to try the write; with the same game
     * time, the 65th call is deferred to a scheduled tick instead.
     */
    static final int MAX_RETIREMENTS_PER_LEVEL_TICK = 64;
    /**
     * Delay, in ticks, handed to scheduleTick for every deferred or retried retirement.
     */
    static final int RETRY_DELAY_TICKS = 4;
    /**
     * Upper bound on remembered retry causes per level; the oldest inserted position is evicted
     * first.
     */
    private static final int MAX_RETRY_DIAGNOSTIC_CAUSES = 256;

    /**
     * AIR means the position is now air without a block entity, SCHEDULED means a retry tick was
     * queued, and STALE means the fence no longer matches or scheduling failed.
     */
    enum Outcome {
        AIR,
        SCHEDULED,
        STALE
    }

    /**
     * Snapshot taken at capture time and compared with the live world later; the removal entry is
     * compared with equals, so any change to the owner's batch entry makes the fence stale.
     */
    record Fence(
            BlockPos pos,
            BlockState carrierState,
            byte volumeKind,
            SculptVolumeBatchPacket.Entry removal,
            long diagnosticSession,
            long diagnosticCorrelation) {}

    /**
     * Weak keys, so a level that is no longer referenced elsewhere can drop its entry; reads and
     * writes happen only inside synchronized methods.
     */
    private static final Map<ServerLevel, WorkBudget> WORK = new WeakHashMap<>();
    /**
     * Keyed by the packed BlockPos long, with insertion order kept so eviction can remove the
     * eldest entry.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, RetryCause>> RETRY_CAUSES =
            new WeakHashMap<>();

    private SurfaceZeroCarrierRetirement() {
    }

    /**
     * Capture a recovery fence only for a loaded carrier whose block entity is an exact
     * active zero owner with a matching removal entry.
     */
    static Fence capture(
            ServerLevel level,
            BlockPos pos,
            BlockState carrierState,
            BlockEntity blockEntity,
            byte volumeKind) {
        // Zero diagnostic ids make currentCause return NONE, so fences from this overload carry no
        // cause.
        return capture(level, pos, carrierState, blockEntity, volumeKind, 0L, 0L);
    }

    static Fence capture(
            ServerLevel level,
            BlockPos pos,
            BlockState carrierState,
            BlockEntity blockEntity,
            byte volumeKind,
            long diagnosticSession,
            long diagnosticCorrelation) {
        // Air carriers and any volume kind other than 0 or 1 never get a fence.
        if (level == null || pos == null || carrierState == null || carrierState.isAir()
                || blockEntity == null || !validKind(volumeKind)) {
            return null;
        }
        // getChunkNow returns only an already loaded chunk and never loads one; shifting by 4
        // gives the chunk coordinate, so x = -1 falls in chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // The caller's state must equal the live state, and the block entity must be the very same
        // live instance.
        if (chunk == null || !carrierState.equals(level.getBlockState(pos))
                || level.getBlockEntity(pos) != blockEntity) {
            return null;
        }
        SculptVolumeBatchPacket.Entry removal =
                SurfaceExcavationService.removalEntryForBatch(blockEntity);
        // The batch entry must mark a removal of exactly this position.
        if (removal == null || !removal.removed() || !pos.equals(removal.pos())) {
            return null;
        }
        DiagnosticCause cause = currentCause(diagnosticSession, diagnosticCorrelation);
        Fence fence = new Fence(pos.immutable(), carrierState, volumeKind,
                removal, cause.session, cause.correlation);
        // The full zero-owner test runs last, and it recomputes the removal entry and compares it
        // with the one just stored.
        return sameZeroOwner(blockEntity, fence) ? fence : null;
    }

    /** Call only after the durable material owner has accepted the complete batch. */
    static Outcome retireAfterOwnershipCommit(ServerLevel level, Fence fence) {
        if (level == null || fence == null) {
            return Outcome.STALE;
        }
        // Over budget, nothing is written this tick, and the work is deferred only if the owner
        // still matches.
        if (!admit(level)) {
            return scheduleIfStillFenced(level, fence) ? Outcome.SCHEDULED : Outcome.STALE;
        }

        Attempt attempt = attemptLoaded(level, fence);
        // A finished retirement also drops any remembered cause for the position.
        if (attempt == Attempt.AIR) {
            forgetRetryCause(level, fence.pos);
            return Outcome.AIR;
        }
        // RETRY becomes SCHEDULED only when the owner still matches and scheduleTick accepted the
        // tick; otherwise it falls through to STALE.
        if (attempt == Attempt.RETRY && scheduleIfStillFenced(level, fence)) {
            return Outcome.SCHEDULED;
        }
        forgetRetryCause(level, fence.pos);
        return Outcome.STALE;
    }

    /**
     * Entry for a scheduled block tick, which rebuilds the fence from the live world instead of
     * trusting earlier state.
     */
    static void onScheduledTick(ServerLevel level, BlockPos pos, BlockState carrierState) {
        if (level == null || pos == null || carrierState == null) {
            return;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // With the chunk unloaded it returns before taking the remembered cause, so the cause
        // stays for a later tick.
        if (chunk == null) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        byte kind;
        // The kind is inferred from the entity type: 0 for SculptedBlockEntity, 1 for a shovel
        // entity that is not a snow overlay, and -128 otherwise, which capture rejects.
        if (blockEntity instanceof SculptedBlockEntity) {
            kind = 0;
        } else if (blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay()) {
            kind = 1;
        } else {
            kind = -128;
        }
        // The cause is removed before capture, so it is dropped even when the fence turns out
        // invalid.
        RetryCause retryCause = takeRetryCause(level, pos);
        Fence fence = capture(level, pos, carrierState, blockEntity, kind);
        // A freshly captured fence has no cause, so the remembered one is copied in only when the
        // kind and removal entry match what was scheduled.
        if (fence != null && retryCause.matches(fence)) {
            fence = new Fence(
                    fence.pos, fence.carrierState, fence.volumeKind, fence.removal,
                    retryCause.cause.session, retryCause.cause.correlation);
        }
        if (fence != null) {
            retireAfterOwnershipCommit(level, fence);
        }
    }

    /** Schedules a retirement tick for an exact zero owner found on a loaded carrier. */
    static void scheduleLoadedZeroCarrier(
            ServerLevel level,
            BlockPos pos,
            BlockState carrierState,
            BlockEntity blockEntity,
            byte volumeKind) {
        // This path schedules directly, without spending the work budget and without remembering a
        // cause.
        Fence fence = capture(level, pos, carrierState, blockEntity, volumeKind);
        if (fence != null) {
            schedule(level, fence.pos, fence.carrierState.getBlock());
        }
    }

    static synchronized void clear(ServerLevel level) {
        if (level != null) {
            WORK.remove(level);
            RETRY_CAUSES.remove(level);
        }
    }

    /**
     * Tries the write and reports AIR, RETRY or STALE from what the world shows afterwards.
     */
    private static Attempt attemptLoaded(ServerLevel level, Fence fence) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                fence.pos.getX() >> 4, fence.pos.getZ() >> 4);
        if (chunk == null) {
            return Attempt.RETRY;
        }
        BlockState liveState = level.getBlockState(fence.pos);
        BlockEntity liveEntity = level.getBlockEntity(fence.pos);
        // A position that is already air with no entity counts as done and is still published.
        if (liveState.isAir() && liveEntity == null) {
            publishCommittedAir(level, fence);
            return Attempt.AIR;
        }
        // Any other state or owner means the carrier was replaced, so nothing is written.
        if (!fence.carrierState.equals(liveState) || !sameZeroOwner(liveEntity, fence)) {
            return Attempt.STALE;
        }
        // Room for one neighbour entry is checked before writing, because publishCommittedAir
        // treats a refused enqueue as an error.
        if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, 1)) {
            return Attempt.RETRY;
        }

        // Writes into the chunk directly, which returns the previous state or null when nothing
        // changed; client and neighbour updates are sent by publishCommittedAir.
        BlockState displaced =
                chunk.setBlockState(fence.pos, Blocks.AIR.defaultBlockState(), false);
        // Success needs the displaced state to be the fenced carrier and the position to read back
        // as air with no block entity.
        if (displaced != null && displaced.equals(fence.carrierState)
                && level.getBlockState(fence.pos).isAir()
                && level.getBlockEntity(fence.pos) == null) {
            publishCommittedAir(level, fence);
            return Attempt.AIR;
        }
        // If the state became air but the block entity survived, it is removed only while it is
        // still the fenced zero owner.
        if (level.getBlockState(fence.pos).isAir()) {
            BlockEntity orphan = level.getBlockEntity(fence.pos);
            if (sameZeroOwner(orphan, fence)) {
                chunk.removeBlockEntity(fence.pos);
                if (level.getBlockEntity(fence.pos) == null) {
                    publishCommittedAir(level, fence);
                    return Attempt.AIR;
                }
            }
        }
        // Anything else is reclassified from the final world state, so a failed write on the exact
        // owner retries and a foreign replacement is left alone.
        boolean airWithoutEntity = level.getBlockState(fence.pos).isAir()
                && level.getBlockEntity(fence.pos) == null;
        boolean exactZeroCarrier = fence.carrierState.equals(level.getBlockState(fence.pos))
                && sameZeroOwner(level.getBlockEntity(fence.pos), fence);
        Attempt classified = classifyAttempt(airWithoutEntity, exactZeroCarrier);
        if (classified == Attempt.AIR) {
            publishCommittedAir(level, fence);
        }
        return classified;
    }

    /**
     * The entity must implement SculptVolumeOwner and fit the fence kind: kind 0 needs
     * SculptedBlockEntity, and kind 1 needs a shovel entity that is not a snow overlay.
     */
    private static boolean sameZeroOwner(BlockEntity blockEntity, Fence fence) {
        if (!(blockEntity instanceof SculptVolumeOwner owner)) {
            return false;
        }
        if (fence.volumeKind == 0 && !(blockEntity instanceof SculptedBlockEntity)) {
            return false;
        }
        if (fence.volumeKind == 1
                && (!(blockEntity instanceof ShovelSculptedBlockEntity shovel)
                        || shovel.isSnowOverlay())) {
            return false;
        }
        SculptVolumeField volume = owner.getSculptVolume();
        SculptVolumeField.TransactionalSnapshot snapshot =
                volume == null ? null : volume.transactionalSnapshot();
        SculptVolumeBatchPacket.Entry liveRemoval =
                SurfaceExcavationService.removalEntryForBatch(blockEntity);
        // A null volume or snapshot fails, and the live removal entry must still equal the fenced
        // one.
        return snapshot != null && zeroOwnerPolicy(
                snapshot.active(), volume.hasStoredDensity(), snapshot.remainingMassUnits(),
                snapshot.harvestRemainderUnits())
                && fence.removal.equals(liveRemoval);
    }

    /**
     * For example, active with no density, 0 mass and 0 remainder passes, but a harvest remainder
     * of 1 fails.
     */
    static boolean zeroOwnerPolicy(boolean active, boolean hasStoredDensity,
                                   int remainingMassUnits, int harvestRemainderUnits) {
        return active && !hasStoredDensity && remainingMassUnits == 0
                && harvestRemainderUnits == 0;
    }

    /**
     * Stored density is found by scanning the snapshot's density copy for any nonzero byte, so
     * even invisible density blocks replacement; a null volume is never buildably empty.
     */
    static boolean isBuildablyEmpty(SculptVolumeField volume) {
        if (volume == null) {
            return false;
        }
        SculptVolumeField.TransactionalSnapshot snapshot = volume.transactionalSnapshot();
        byte[] density = snapshot.densityCopy();
        boolean hasStoredDensity = false;
        for (byte value : density) {
            if (value != 0) {
                hasStoredDensity = true;
                break;
            }
        }
        return zeroOwnerPolicy(
                snapshot.active(), hasStoredDensity,
                snapshot.remainingMassUnits(), snapshot.harvestRemainderUnits());
    }

    /**
     * Air without an entity wins, then an exact owner retries; for example, (false, true) gives
     * RETRY and (false, false) gives STALE.
     */
    static Attempt classifyAttempt(boolean airWithoutEntity, boolean exactZeroCarrier) {
        if (airWithoutEntity) {
            return Attempt.AIR;
        }
        return exactZeroCarrier ? Attempt.RETRY : Attempt.STALE;
    }

    enum Attempt {
        AIR,
        RETRY,
        STALE
    }

    /**
     * Collision cache and detached-terrain wakeups run outside the try; the client update,
     * neighbour enqueue and packet run inside it, in that order.
     */
    private static void publishCommittedAir(ServerLevel level, Fence fence) {
        SurfaceNetCollisionCache.invalidateBatch(level, List.of(fence.pos));
        SculptDetachedTerrainService.wakeNearby(level, List.of(fence.pos));
        try {
            level.sendBlockUpdated(fence.pos, fence.carrierState,
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (!SurfaceCommittedAirNeighborQueue.enqueue(
                    level, fence.pos, fence.carrierState.getBlock())) {
                // Throwing here lands in the catch below, so the removal packet is not sent.
                throw new IllegalStateException("Committed AIR neighbour admission changed");
            }
            // The cause is checked again at send time; if the diagnostic session changed, the
            // packet goes out with zero ids.
            DiagnosticCause cause =
                    currentCause(fence.diagnosticSession, fence.diagnosticCorrelation);
            SculptVolumeBatchPacket.sendToTrackingPlayers(
                    level, fence.volumeKind, List.of(fence.removal),
                    cause.session, cause.correlation);
        } catch (RuntimeException ignored) {
            // Publication is best-effort; the block has already been committed to AIR.
        }
    }

    /**
     * Rechecks the loaded chunk, carrier state and zero owner before scheduling, and records the
     * cause only if the tick was accepted.
     */
    private static boolean scheduleIfStillFenced(ServerLevel level, Fence fence) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                fence.pos.getX() >> 4, fence.pos.getZ() >> 4);
        if (chunk == null || !fence.carrierState.equals(level.getBlockState(fence.pos))
                || !sameZeroOwner(level.getBlockEntity(fence.pos), fence)) {
            return false;
        }
        boolean scheduled =
                schedule(level, fence.pos, fence.carrierState.getBlock());
        if (scheduled) {
            rememberRetryCause(level, fence);
        }
        return scheduled;
    }

    private static boolean schedule(ServerLevel level, BlockPos pos, Block block) {
        try {
            level.scheduleTick(pos, block, RETRY_DELAY_TICKS);
            return true;
        } catch (RuntimeException rejectedSchedule) {
            return false;
        }
    }

    /**
     * The budget is created lazily per level and checked against the level's current game time.
     */
    private static synchronized boolean admit(ServerLevel level) {
        return WORK.computeIfAbsent(level, ignored -> new WorkBudget())
                .tryAdmit(level.getGameTime());
    }

    private static boolean validKind(byte kind) {
        return kind == 0 || kind == 1;
    }

    /**
     * Both ids must be positive, and the session must be the one currently active, or NONE is
     * returned.
     */
    private static DiagnosticCause currentCause(long session, long correlation) {
        if (session <= 0L || correlation <= 0L
                || SurfaceDiagnosticApi.currentSessionId() != session) {
            return DiagnosticCause.NONE;
        }
        return new DiagnosticCause(session, correlation);
    }

    /**
     * Putting an existing key keeps its original insertion position, so only new positions move
     * eviction forward; the 257th distinct position evicts the eldest.
     */
    private static synchronized void rememberRetryCause(ServerLevel level, Fence fence) {
        DiagnosticCause cause =
                currentCause(fence.diagnosticSession, fence.diagnosticCorrelation);
        if (cause == DiagnosticCause.NONE) {
            forgetRetryCause(level, fence.pos);
            return;
        }
        LinkedHashMap<Long, RetryCause> causes = RETRY_CAUSES.computeIfAbsent(
                level, ignored -> new LinkedHashMap<>());
        causes.put(fence.pos.asLong(),
                new RetryCause(fence.volumeKind, fence.removal, cause));
        while (causes.size() > MAX_RETRY_DIAGNOSTIC_CAUSES) {
            Long eldest = causes.keySet().iterator().next();
            causes.remove(eldest);
        }
    }

    /**
     * Removes the entry on read and drops the level's map once it is empty.
     */
    private static synchronized RetryCause takeRetryCause(
            ServerLevel level, BlockPos pos) {
        LinkedHashMap<Long, RetryCause> causes = RETRY_CAUSES.get(level);
        if (causes == null) {
            return RetryCause.NONE;
        }
        RetryCause cause = causes.remove(pos.asLong());
        if (causes.isEmpty()) {
            RETRY_CAUSES.remove(level);
        }
        if (cause == null) {
            return RetryCause.NONE;
        }
        // A cause from a session that is no longer current is discarded.
        DiagnosticCause current = currentCause(cause.cause.session, cause.cause.correlation);
        return current == DiagnosticCause.NONE
                ? RetryCause.NONE
                : new RetryCause(cause.volumeKind, cause.removal, current);
    }

    private static synchronized void forgetRetryCause(ServerLevel level, BlockPos pos) {
        LinkedHashMap<Long, RetryCause> causes = RETRY_CAUSES.get(level);
        if (causes == null) {
            return;
        }
        causes.remove(pos.asLong());
        if (causes.isEmpty()) {
            RETRY_CAUSES.remove(level);
        }
    }

    /**
     * NONE is compared by identity, and currentCause returns this exact instance.
     */
    private record DiagnosticCause(long session, long correlation) {
        private static final DiagnosticCause NONE = new DiagnosticCause(0L, 0L);
    }

    private record RetryCause(
            byte volumeKind,
            SculptVolumeBatchPacket.Entry removal,
            DiagnosticCause cause) {
        /**
         * Kind -128 and a null removal mean NONE never matches a fence.
         */
        private static final RetryCause NONE =
                new RetryCause((byte) -128, null, DiagnosticCause.NONE);

        private boolean matches(Fence fence) {
            return fence != null && cause != DiagnosticCause.NONE
                    && volumeKind == fence.volumeKind && removal != null
                    && removal.equals(fence.removal);
        }
    }

    /**
     * Not synchronized itself and relies on admit's class lock; starting at Long.MIN_VALUE makes
     * the first call reset the count, so tick 41 admits 64 calls and refuses the 65th, and tick 42
     * starts over.
     */
    static final class WorkBudget {
        private long tick = Long.MIN_VALUE;
        private int admitted;

        boolean tryAdmit(long gameTick) {
            if (tick != gameTick) {
                tick = gameTick;
                admitted = 0;
            }
            if (admitted >= MAX_RETIREMENTS_PER_LEVEL_TICK) {
                return false;
            }
            admitted++;
            return true;
        }
    }
}
