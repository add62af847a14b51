/*
 * Orders server sculpt-volume updates on the client and recovers from lost ones. Single deltas
 * that cannot apply yet wait in per-position chains sorted by revision. Multi-position batches
 * wait in arrival order and apply all-or-nothing after a preflight. When a chain or batch is
 * dropped under load, a recovery ticket keeps asking the server for a resync. All state is static
 * and tied to one Level, which ensureLevel resets on change; tick drives retries, eviction and the
 * flush of dirty positions into grouped visual refreshes. Each queued item is tagged with the
 * loaded chunk object it was seen in, so it dies when that chunk is unloaded or replaced.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SculptGridChangeTracker;
import com.draritix.objanim.common.sculpt.SculptVolumeField;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.network.SculptGridDeltaPacket;
import com.draritix.objanim.network.SculptVolumeBatchPacket;
import com.draritix.objanim.network.SculptVolumeDeltaPacket;
import com.draritix.objanim.network.SculptVolumeResyncRequestPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Client-side ordering and recovery for server sculpt-volume deltas, batches
 * and grid deltas. Deltas for a block position are applied in revision order;
 * gaps and epoch mismatches trigger a resync request to the server.
 */
public final class ClientSculptVolumeSync {
    /**
     * Soft cap on PENDING. queue and tick evict the eldest chain past this size, but only once its
     * recovery has been handed to a ticket.
     */
    private static final int MAX_PENDING_POSITIONS = 256;  // soft eviction threshold
    /**
     * At this size queue evicts the eldest chain even when no recovery ticket could be kept for
     * it, sending a resync request directly instead.
     */
    private static final int MAX_PENDING_POSITIONS_HARD = 512; // absolute cap before forced snapshot-request eviction
    /**
     * A chain holding more revisions than this drops its oldest patches. It is marked for recovery
     * up to its highest seen revision, so the lost patches come back through a snapshot.
     */
    private static final int MAX_PATCHES_PER_POSITION = 32;
    /**
     * New recovery tickets are refused at this size; tickets already present are still merged and
     * updated.
     */
    private static final int MAX_RECOVERY_TICKETS = 256;
    /**
     * Once this many batches are queued, enqueuePendingBatch first retires the oldest batch into
     * recovery tickets.
     */
    private static final int MAX_PENDING_BATCHES = 32;
    /**
     * Reaching this size when a new position is marked dirty triggers an early flush before the
     * position is added.
     */
    private static final int MAX_DIRTY_POSITIONS = 8192;
    /**
     * Ticks a chain or batch may wait for its carrier entity to become ready before a snapshot is
     * requested for it.
     */
    private static final long MISSING_ENTITY_RECOVERY_TICKS = 20L;
    /**
     * Minimum ticks between two resync requests for the same chain or the same batch member.
     */
    private static final long RESYNC_RETRY_TICKS = 20L;
    // Rate limit for resync requests sent to the server. Requests over the
    // budget are retried on a later tick.
    private static final int MAX_REQUESTS_PER_TICK = 4;
    /**
     * With at most four requests per tick, this window limit of twenty is reached after five busy
     * ticks, and requests then wait for the window to roll over.
     */
    private static final int MAX_REQUESTS_PER_WINDOW = 20;
    private static final long REQUEST_WINDOW_TICKS = 20L;

    /**
     * Held weakly so a discarded level can be collected. ensureLevel compares against it by
     * identity and wipes all state when a different level arrives.
     */
    private static WeakReference<Level> activeLevel = new WeakReference<>(null);
    /**
     * Chains keyed by BlockPos.asLong. The map keeps insertion order (access order is off), so its
     * first entry is always the eldest, which both eviction paths rely on.
     */
    private static final LinkedHashMap<Long, PendingChain> PENDING = new LinkedHashMap<>(32, 0.75F, false);
    /**
     * Recovery tickets keyed by position, one per position, in insertion order.
     */
    private static final LinkedHashMap<Long, RecoveryTicket> RECOVERY_TICKETS = new LinkedHashMap<>(16, 0.75F, false);
    /**
     * Queued batches in arrival order. drainPendingBatches walks front to back, so an older batch
     * fences newer work on the positions it shares.
     */
    private static final ArrayList<PendingBatch> PENDING_BATCHES = new ArrayList<>(4);
    /**
     * Positions awaiting a visual refresh, each mapped weakly to the chunk object seen when it was
     * marked. The flush skips entries whose chunk has since been unloaded or replaced.
     */
    private static final LinkedHashMap<Long, WeakReference<Object>> DIRTY_POSITIONS =
            new LinkedHashMap<>(64, 0.75F, false);
    /**
     * Optional diagnostic cause per dirty position. The flush groups positions by cause so each
     * group is published and traced together.
     */
    private static final LinkedHashMap<Long, DiagnosticPair> DIRTY_DIAGNOSTIC_CAUSES =
            new LinkedHashMap<>(16, 0.75F, false);

    /**
     * Game tick the per-tick request counter belongs to; MIN_VALUE until the first request is
     * taken.
     */
    private static long requestTick = Long.MIN_VALUE;
    private static int requestsThisTick;
    /**
     * Start of the current request window. It restarts once REQUEST_WINDOW_TICKS have elapsed
     * since it began.
     */
    private static long requestWindowStart = Long.MIN_VALUE;
    private static int requestsThisWindow;
    /**
     * Rotating start index into the chain snapshot taken by tick.
     */
    private static int retryCursor;
    /**
     * Rotating start index into the ticket snapshot taken by drainRecoveryTickets.
     */
    private static int ticketCursor;

    /**
     * Slot 0 holds the session and slot 1 the correlation of the apply in progress on this thread.
     * The apply wrappers set them and restore the previous pair in finally.
     * deferVisualRefresh(BlockEntity) reads them so a refresh requested during an apply carries
     * that apply's cause.
     */
    private static final ThreadLocal<long[]> APPLY_DIAGNOSTIC_CORRELATION =
            ThreadLocal.withInitial(() -> new long[2]);

    private ClientSculptVolumeSync() {}

    /**
     * True when no pending chains, recovery tickets, batches or dirty
     * positions remain.
     */
    public static boolean isIdleForRuntimeProbe() {
        return PENDING.isEmpty()
                && RECOVERY_TICKETS.isEmpty()
                && PENDING_BATCHES.isEmpty()
                && DIRTY_POSITIONS.isEmpty()
                && DIRTY_DIAGNOSTIC_CAUSES.isEmpty();
    }

    /**
     * Routes one delta. It drops the delta if the chunk is unloaded or the block is no carrier,
     * and queues it behind older batches or an existing chain. It also queues it while the entity
     * is not ready or has another epoch. Otherwise it applies it directly, and a GAP result opens
     * a chain with recovery.
     */
    public static void accept(Level level, SculptVolumeDeltaPacket packet) {
        // Epoch 0 is turned away; localEpoch also returns 0 for an entity that holds no volume.
        if (level == null || packet == null || packet.epoch() == 0L || !level.isClientSide()) return;
        ensureLevel(level);

        // The packet's cause is kept only if its session is the current diagnostic session and the
        // local player is tracked; otherwise the session becomes 0 and no tracing happens.
        long diagnosticSession = acceptedPacketDiagnosticSession(
                packet.diagnosticSession(), packet.diagnosticCorrelation());
        long diagnosticCorrelation = diagnosticSession == 0L ? 0L : packet.diagnosticCorrelation();
        // A local cause is started only when the packet carried no cause at all. A packet whose
        // cause was rejected stays untagged.
        if (diagnosticCorrelation == 0L && packet.diagnosticSession() == 0L
                && packet.diagnosticCorrelation() == 0L) {
            DiagnosticPair localCause = beginClientDiagnostic();
            diagnosticSession = localCause.session;
            diagnosticCorrelation = localCause.correlation;
            if (diagnosticSession != 0L) {
                // The packet is rebuilt with the local cause so that, if it ends up queued, drain
                // and latestCause see the same cause later.
                packet = packet.withDiagnostic(diagnosticSession, diagnosticCorrelation);
            }
        }
        long diagnosticStarted = diagnosticCorrelation == 0L ? 0L : System.nanoTime();
        if (diagnosticCorrelation != 0L) {
            SurfaceDiagnosticApi.eventForSession(diagnosticSession, "client_sync",
                    "delta_received", diagnosticCorrelation, packetDetails(packet));
        }

        long key = packet.pos().asLong();
        // The loaded FULL chunk object or null. It also becomes the generation tag stored with
        // anything queued for this delta.
        Object chunkIdentity = loadedChunkIdentity(level, packet.pos());
        if (chunkIdentity == null) {
            // Nothing for this position can apply while its chunk is absent, so the existing chain
            // and ticket are dropped along with the packet.
            PENDING.remove(key);
            RECOVERY_TICKETS.remove(key);
            if (diagnosticCorrelation != 0L) {
                traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                        "unloaded_drop", packetDetails(packet));
            }
            return;
        }

        // When a queued batch still holds this position in the same chunk generation, the delta is
        // wrapped as a one-member batch behind it and handling ends here.
        if (queueDeltaBehindOlderBatch(level, packet, chunkIdentity, diagnosticSession,
                diagnosticCorrelation, diagnosticStarted)) return;

        // Returns the live chain only if kind, epoch and chunk all match. A mismatching chain is
        // removed here, so a new epoch discards patches queued under the old one.
        PendingChain chain = currentChain(key, packet.kind(), packet.epoch(), chunkIdentity);
        BlockEntity blockEntity = level.getBlockEntity(packet.pos());
        // The entity is absent, of the wrong type, a snow overlay for kind 1, or has no original
        // state yet.
        if (!matchesReadyEntity(packet.kind(), blockEntity)) {
            BlockState state = level.getBlockState(packet.pos());
            // The block is the right carrier but its entity is not ready. The delta waits; replay
            // drains it, or tick asks for a snapshot after MISSING_ENTITY_RECOVERY_TICKS.
            if (isExpectedCarrier(packet.kind(), state)) {
                queue(level, packet, chunkIdentity);
                if (diagnosticCorrelation != 0L) {
                    traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                            "missing_entity_queued", packetDetails(packet));
                }
            } else {
                // The block is no carrier of this kind, so the delta has no target and older work
                // for the position goes with it.
                PENDING.remove(key);
                RECOVERY_TICKETS.remove(key);
                if (diagnosticCorrelation != 0L) {
                    traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                            "carrier_rejected", packetDetails(packet));
                }
            }
            return;
        }

        // The local epoch differs, including a local 0. The delta cannot extend this volume, so it
        // is queued and a snapshot is requested that must reach at least this revision.
        if (localEpoch(blockEntity) != packet.epoch()) {
            chain = queue(level, packet, chunkIdentity);
            requireRecovery(chain, packet.revision());
            boolean requested = requestSnapshotIfDue(level, blockEntity, chain);
            if (diagnosticCorrelation != 0L) {
                traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                        "epoch_recovery", packetDetails(packet)
                                + ";requested=" + requested
                                + ";localEpoch=" + localEpoch(blockEntity));
            }
            return;
        }

        if (chain != null) {
            // Existing recovery work owns the per-position revision order.
            // Never allow a newer packet to leapfrog the queued chain.
            chain = queue(level, packet, chunkIdentity);
            // drain applies queued patches in ascending revision. It returns true only when the
            // chain is empty and any recovery floor has been reached.
            boolean drained = drain(level, blockEntity, chain);
            if (drained) {
                // Two-argument remove deletes only if the map still holds this same chain object.
                PENDING.remove(key, chain);
                flushVisualRefreshes(level);
            }
            if (diagnosticCorrelation != 0L) {
                traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                        drained ? "chain_drained" : "chain_waiting",
                        packetDetails(packet) + ";queued=" + chain.patches.size()
                                + ";recovery=" + chain.recoveryRequired);
            }
            return;
        }
        // No chain exists, so the delta goes straight to the entity with its cause installed in
        // the thread-local slot.
        SculptVolumeField.ApplyResult result = apply(packet, blockEntity,
                diagnosticSession, diagnosticCorrelation);
        // GAP means the delta cannot follow the local revision directly. It is queued, recovery is
        // required up to its revision, and a snapshot is requested if throttling allows.
        if (result == SculptVolumeField.ApplyResult.GAP) {
            chain = queue(level, packet, chunkIdentity);
            requireRecovery(chain, packet.revision());
            requestSnapshotIfDue(level, blockEntity, chain);
        } else if (result == SculptVolumeField.ApplyResult.CHANGED) {
            // Publishes the dirty positions collected so far now, instead of waiting for the next
            // tick.
            flushVisualRefreshes(level);
        } else if (result != SculptVolumeField.ApplyResult.CHANGED
                && diagnosticCorrelation != 0L
                && localRevision(blockEntity) == packet.revision()) {
            // Nothing changed, yet the entity already sits at this revision. The content is
            // already on screen, so the cause is attached to the existing visuals for tracing.
            attachExistingVisualCause(level, packet.pos(), diagnosticSession,
                    diagnosticCorrelation);
        }
        if (diagnosticCorrelation != 0L) {
            // The phase name follows the result, for example STALE becomes delta_stale.
            traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                    "delta_" + result.name().toLowerCase(Locale.ROOT), packetDetails(packet)
                            + ";localRevision=" + localRevision(blockEntity));
        }
    }

    /**
     * Accepts a multi-position batch. Members in unloaded chunks are dropped. The batch applies at
     * once if no older work holds any of its positions and preflight passes; otherwise it is
     * queued.
     */
    public static void acceptBatch(Level level, SculptVolumeBatchPacket packet) {
        if (level == null || packet == null || !level.isClientSide()) return;
        ensureLevel(level);
        long diagnosticSession = acceptedPacketDiagnosticSession(
                packet.diagnosticSession(), packet.diagnosticCorrelation());
        long diagnosticCorrelation = diagnosticSession == 0L ? 0L : packet.diagnosticCorrelation();
        if (diagnosticCorrelation == 0L && packet.diagnosticSession() == 0L
                && packet.diagnosticCorrelation() == 0L) {
            DiagnosticPair localCause = beginClientDiagnostic();
            diagnosticSession = localCause.session;
            diagnosticCorrelation = localCause.correlation;
        }
        long diagnosticStarted = diagnosticCorrelation == 0L ? 0L : System.nanoTime();
        if (diagnosticCorrelation != 0L) {
            SurfaceDiagnosticApi.eventForSession(diagnosticSession, "client_sync", "batch_received",
                    diagnosticCorrelation, "entries=" + packet.entries().size());
        }

        // Each member records the chunk object seen now. If that chunk is later replaced by a
        // different object, the member is retired.
        List<PendingBatchMember> members = new ArrayList<>(packet.entries().size());
        for (int index = 0; index < packet.entries().size(); index++) {
            SculptVolumeBatchPacket.Entry entry = packet.entries().get(index);
            Object chunkIdentity = loadedChunkIdentity(level, entry.pos());
            if (chunkIdentity != null) {
                members.add(new PendingBatchMember(packet.kindAt(index), entry,
                        chunkIdentity));
            }
        }
        if (members.isEmpty()) {
            if (diagnosticCorrelation != 0L) {
                traceClientSync(diagnosticSession, diagnosticCorrelation, diagnosticStarted,
                        "batch_unloaded_drop", "entries=" + packet.entries().size());
            }
            return;
        }
        // The arrival tick drives the MISSING_ENTITY_RECOVERY_TICKS checks in preflight and the
        // queuedTicks figure in the trace.
        PendingBatch batch = new PendingBatch(members, level.getGameTime(),
                diagnosticCorrelation, diagnosticStarted, diagnosticSession);
        // If any member position is still held by a queued batch or a pending chain in the same
        // chunk generation, the batch must queue so that per-position order follows arrival order.
        if (blockedByOlderPendingWork(batch)) {
            enqueuePendingBatch(level, batch, "arrival_fence");
            return;
        }
        // Preflight is all-or-nothing: it returns true only when every member that is not retired
        // can be applied now.
        if (preflightBatch(level, batch)) {
            applyReadyBatch(level, batch);
            flushVisualRefreshes(level);
        } else {
            // Prerequisites are missing; keep the batch queued in arrival order.
            enqueuePendingBatch(level, batch, "prerequisite");
        }
    }

    /**
     * Applies a grid delta at once, with no ordering, queueing or recovery. The result decides
     * which terrain refresh runs.
     */
    public static void acceptGrid(Level level, SculptGridDeltaPacket packet) {
        if (level == null || packet == null || !level.isClientSide()) return;
        ensureLevel(level);
        long diagnosticSession = acceptedPacketDiagnosticSession(
                packet.diagnosticSession(), packet.diagnosticCorrelation());
        long correlation = diagnosticSession == 0L ? 0L : packet.diagnosticCorrelation();
        long started = correlation == 0L ? 0L : System.nanoTime();
        // An unloaded position drops the delta outright; nothing is kept for later.
        if (!level.hasChunkAt(packet.pos())) {
            if (correlation != 0L) {
                traceClientSync(diagnosticSession, correlation, started,
                        "grid_unloaded_drop", "pos=" + packet.pos().asLong());
            }
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(packet.pos());
        // Null when the entity does not match the packet kind.
        SculptGridChangeTracker.ApplyResult result = applyGridUnchecked(packet, blockEntity);
        if (result == SculptGridChangeTracker.ApplyResult.CHANGED) {
            SmoothTerrainManager manager = SmoothTerrainManager.get();
            // Kind 2 targets a shovel entity flagged as snow overlay (see applyGridUnchecked) and
            // takes the overlay refresh path; kinds 0 and 1 take the block-entity path.
            if (packet.kind() == 2) {
                manager.onSnowOverlayDataChanged(level, packet.pos(),
                        diagnosticSession, correlation);
            } else {
                manager.onBlockEntityDataChanged(level, packet.pos(),
                        diagnosticSession, correlation);
            }
        } else if (result == SculptGridChangeTracker.ApplyResult.MATCHED_PREDICTION
                && correlation != 0L) {
            // The server confirmed what the client already shows, so only the diagnostic cause is
            // attached to the existing visuals.
            attachExistingVisualCause(level, packet.pos(), diagnosticSession, correlation);
        }
        if (correlation != 0L) {
            // A null result is traced as carrier_rejected.
            traceClientSync(diagnosticSession, correlation, started,
                    "grid_" + (result == null ? "carrier_rejected"
                            : result.name().toLowerCase(Locale.ROOT)),
                    "pos=" + packet.pos().asLong() + ";kind=" + packet.kind()
                            + ";revision=" + packet.revision()
                            + ";patches=" + packet.patches().length);
        }
    }

    /**
     * Kind 0 needs a SculptedBlockEntity. Kinds 1 and 2 need a ShovelSculptedBlockEntity whose
     * snow-overlay flag equals (kind == 2). Anything else returns null without touching the
     * entity.
     */
    private static SculptGridChangeTracker.ApplyResult applyGridUnchecked(
            SculptGridDeltaPacket packet, BlockEntity blockEntity) {
        if (packet.kind() == 0
                && blockEntity instanceof SculptedBlockEntity sculpted) {
            return sculpted.applyServerDelta(packet.revision(), packet.patches(), false);
        }
        if ((packet.kind() == 1
                || packet.kind() == 2)
                && blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            // Parsed as (kind == 2) != isSnowOverlay, so kind 1 on an overlay entity or kind 2 on
            // a plain one is rejected.
            if (packet.kind() == 2
                    != shovel.isSnowOverlay()) return null;
            return shovel.applyServerDelta(packet.revision(), packet.patches(), false);
        }
        return null;
    }

    /**
     * Re-checks pending work for a block entity after it has been updated from
     * the server, draining its queued chain or completing its recovery ticket.
     */
    public static void replay(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.getLevel() == null || !blockEntity.getLevel().isClientSide())
            return;
        Level level = blockEntity.getLevel();
        ensureLevel(level);
        // Runs before the chain checks so batch members at this position are flagged even when no
        // chain exists here.
        observeBatchSnapshot(level, blockEntity);
        BlockPos pos = blockEntity.getBlockPos();
        long key = pos.asLong();
        Object chunkIdentity = loadedChunkIdentity(level, pos);
        // Ignores an entity that is no longer the one registered at its position, or whose chunk
        // is not loaded.
        if (chunkIdentity == null || level.getBlockEntity(pos) != blockEntity) return;
        PendingChain chain = PENDING.get(key);
        // With no chain, only a ticket can be waiting. It completes when the entity is ready, its
        // epoch is 0 or the ticket's epoch, and its revision has reached the ticket's highest
        // revision.
        if (chain == null) {
            RecoveryTicket ticket = RECOVERY_TICKETS.get(key);
            if (ticket != null && ticket.matchesChunk(chunkIdentity)
                    && ticket.acceptsAuthoritativeEntity(blockEntity)
                    && localRevision(blockEntity) >= ticket.highestRevision) {
                // Recovery is complete; carry the ticket's diagnostic cause
                // into the next visual refresh of this block.
                primeDeferredVisualCause(level, pos, ticket.diagnosticSession,
                        ticket.diagnosticCorrelation);
                RECOVERY_TICKETS.remove(key, ticket);
            }
            return;
        }
        // The chain belongs to an earlier chunk generation, so it is discarded.
        if (chunkIdentity == null || !chain.matchesChunk(chunkIdentity)) {
            PENDING.remove(key, chain);
            return;
        }
        // Only drain into the entity that is still live at this position.
        if (level.getBlockEntity(pos) != blockEntity) return;
        long entityEpoch = localEpoch(blockEntity);
        // An epoch-0 entity keeps the chain, and drain then asks for a snapshot. A different
        // nonzero epoch makes every queued patch obsolete.
        if (entityEpoch != 0L && entityEpoch != chain.epoch) {
            PENDING.remove(key, chain);
            return;
        }
        // Not ready yet: the chain keeps waiting only while the block is still the right carrier.
        if (!matchesReadyEntity(chain.kind, blockEntity)) {
            if (!isExpectedCarrier(chain.kind, level.getBlockState(pos))) PENDING.remove(key, chain);
            return;
        }
        // Ordering is kept because drain never skips a revision and stops at the first GAP.
        if (drain(level, blockEntity, chain)) PENDING.remove(key, chain);
    }

    /**
     * Marks the entity's position for a visual refresh on the next flush,
     * tagged with the diagnostic cause of the apply in progress, if any.
     */
    public static void deferVisualRefresh(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.getLevel() == null || !blockEntity.getLevel().isClientSide())
            return;
        Level level = blockEntity.getLevel();
        ensureLevel(level);
        BlockPos pos = blockEntity.getBlockPos();
        // The cause comes only from APPLY_DIAGNOSTIC_CORRELATION, so it is set only when this is
        // called during one of the apply wrappers with a current session; otherwise the refresh is
        // untagged.
        long applySession = 0L;
        long applyCorrelation = 0L;
        if (SurfaceDiagnosticApi.isActive()) {
            long[] applyDiagnostic = APPLY_DIAGNOSTIC_CORRELATION.get();
            if (diagnosticCurrent(applyDiagnostic[1], applyDiagnostic[0])) {
                applySession = applyDiagnostic[0];
                applyCorrelation = applyDiagnostic[1];
            }
        }
        deferVisualRefresh(level, pos, applySession, applyCorrelation);
    }

    /**
     * Marks a position dirty under its current chunk object; positions in unloaded chunks are
     * ignored.
     */
    private static void deferVisualRefresh(Level level, BlockPos pos,
            long diagnosticSession, long diagnosticCorrelation) {
        Object chunkIdentity = loadedChunkIdentity(level, pos);
        if (chunkIdentity == null) return;
        long key = pos.asLong();
        WeakReference<Object> current = DIRTY_POSITIONS.get(key);
        // Already dirty in the same chunk generation. Only the cause is updated, and a newer
        // current cause overwrites an older one.
        if (current != null && current.get() == chunkIdentity) {
            rememberDirtyDiagnostic(key, diagnosticSession, diagnosticCorrelation);
            return;
        }
        // Flush early when the dirty set is full.
        if (current == null && DIRTY_POSITIONS.size() >= MAX_DIRTY_POSITIONS)
            flushVisualRefreshes(level);
        // This also replaces an entry left from an older chunk generation. Putting an existing key
        // keeps its place in the insertion order.
        DIRTY_POSITIONS.put(key, new WeakReference<>(chunkIdentity));
        rememberDirtyDiagnostic(key, diagnosticSession, diagnosticCorrelation);
    }

    /**
     * Per-tick driver. A null level clears all state. Otherwise it handles recovery tickets, then
     * queued batches, then chains, then eviction, and ends with a flush.
     */
    public static void tick(Level level) {
        if (level == null) {
            // Clearing is skipped when nothing is held, so repeated null ticks stay cheap.
            if (activeLevel.get() != null || !PENDING.isEmpty() || !RECOVERY_TICKETS.isEmpty()
                    || !PENDING_BATCHES.isEmpty() || !DIRTY_POSITIONS.isEmpty()) clearAll();
            return;
        }
        ensureLevel(level);
        // With no chains, tickets or batches, the only work is publishing dirty positions.
        if (PENDING.isEmpty() && RECOVERY_TICKETS.isEmpty() && PENDING_BATCHES.isEmpty()) {
            flushVisualRefreshes(level);
            return;
        }
        long now = level.getGameTime();
        // Tickets, batches and the chain loop below all draw on the same takeRequestBudget
        // counters, in that order.
        drainRecoveryTickets(level);
        drainPendingBatches(level);
        if (PENDING.isEmpty()) {
            flushVisualRefreshes(level);
            return;
        }
        // Iterates a copy because drain and removal change PENDING during the loop.
        PendingChain[] snapshot = PENDING.values().toArray(PendingChain[]::new);

        // Rotate the starting chain each tick so chains at the front of the
        // map do not always go first.
        int start = Math.floorMod(retryCursor, snapshot.length);
        for (int offset = 0; offset < snapshot.length; offset++) {
            PendingChain chain = snapshot[(start + offset) % snapshot.length];
            long key = chain.pos.asLong();
            // Skips chains removed or replaced since the snapshot was taken.
            if (PENDING.get(key) != chain) continue;
            Object chunkIdentity = loadedChunkIdentity(level, chain.pos);
            if (chunkIdentity == null || !chain.matchesChunk(chunkIdentity)) {
                PENDING.remove(key, chain);
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(chain.pos);
            if (!matchesReadyEntity(chain.kind, blockEntity)) {
                BlockState state = level.getBlockState(chain.pos);
                if (!isExpectedCarrier(chain.kind, state)) {
                    PENDING.remove(key, chain);
                } else if (elapsed(now, chain.firstQueuedTick) >= MISSING_ENTITY_RECOVERY_TICKS) {
                    requireRecovery(chain, chain.highestSeenRevision);
                    requestSnapshotIfDue(level, null, chain);
                }
                continue;
            }
            // A drained chain is finished; otherwise it stays queued for the next tick or replay.
            if (drain(level, blockEntity, chain)) PENDING.remove(key, chain);
        }
        // Advances by up to four chains. Example: with 10 chains starting at 8, the next tick
        // starts at (8 + 4) % 10 = 2.
        retryCursor = (start + Math.min(4, snapshot.length)) % snapshot.length;

        // Evicts eldest chains until back at the soft cap, stopping early when the eldest cannot
        // hand its recovery to a ticket.
        while (PENDING.size() > MAX_PENDING_POSITIONS && evictOnePending(level)) {
        }
        flushVisualRefreshes(level);
    }

    /**
     * A chunk object is now attached at these coordinates. Work tagged with any other object for
     * the same chunk belongs to an earlier generation and is dropped.
     */
    public static void onChunkAttached(Level level, int chunkX, int chunkZ, Object attachedChunkIdentity) {
        if (level == null) return;
        ensureLevel(level);
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        // An entry whose weak reference was cleared yields null, which differs from the attached
        // object, so it is dropped as well.
        PENDING.entrySet().removeIf(entry -> entry.getValue().chunkKey == chunkKey
                && entry.getValue().chunkIdentity.get() != attachedChunkIdentity);
        RECOVERY_TICKETS.entrySet().removeIf(entry -> entry.getValue().chunkKey == chunkKey
                && entry.getValue().chunkIdentity.get() != attachedChunkIdentity);
        // False removes dirty entries in this chunk whose object is not the attached one.
        removeDirtyGeneration(chunkX, chunkZ, attachedChunkIdentity, false);
        retireBatchMembersForChunk(chunkKey, attachedChunkIdentity, false);
    }

    /**
     * Drops only work tagged with the outgoing chunk object, and only when this level is the
     * active one.
     */
    public static void onChunkUnload(Level level, int chunkX, int chunkZ, Object outgoingChunkIdentity) {
        if (level == null || activeLevel.get() != level) return;
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        PENDING.entrySet().removeIf(entry -> entry.getValue().chunkKey == chunkKey
                && entry.getValue().chunkIdentity.get() == outgoingChunkIdentity);
        RECOVERY_TICKETS.entrySet().removeIf(entry -> entry.getValue().chunkKey == chunkKey
                && entry.getValue().chunkIdentity.get() == outgoingChunkIdentity);
        removeDirtyGeneration(chunkX, chunkZ, outgoingChunkIdentity, true);
        retireBatchMembersForChunk(chunkKey, outgoingChunkIdentity, true);
    }

    public static void onLevelUnload(Level level) {
        // Another level's unload leaves the state untouched.
        if (level != null && activeLevel.get() == level) clearAll();
    }

    /**
     * For each member, decides whether it is retired, ready for a data apply, or needs a carrier
     * installed or removed first. It returns true only if no live member has to wait. On false all
     * staging fields are cleared, but retirements made here still stand.
     */
    private static boolean preflightBatch(Level level, PendingBatch batch) {
        // Commence publication only after the complete batch is proven to
        // advance its exact predecessor in every member.
        boolean allReady = true;
        long now = level.getGameTime();
        for (PendingBatchMember member : batch.members) {
            // Clears staging left from an earlier preflight of the same batch.
            member.readyEntity = null;
            member.needsCarrierInstall = false;
            member.needsCarrierRemoval = false;
            member.mutationSourceState = null;
            member.mutationSourceEntity = null;
            if (member.retired) continue;
            Object currentChunk = loadedChunkIdentity(level, member.entry.pos());
            // The chunk was unloaded or replaced, so the member can never apply.
            if (currentChunk == null || !member.matchesChunk(currentChunk)) {
                member.retired = true;
                continue;
            }
            BlockState liveState = level.getBlockState(member.entry.pos());
            BlockEntity blockEntity = level.getBlockEntity(member.entry.pos());
            if (member.entry.removed()) {
                // The block is already air, so the removal has landed; the member is retired and
                // its cause attached.
                if (liveState.isAir()) {
                    if (diagnosticCurrent(batch.diagnosticCorrelation, batch.diagnosticSession)) {
                        attachExistingVisualCause(level, member.entry.pos(),
                                batch.diagnosticSession, batch.diagnosticCorrelation);
                    }
                    member.retired = true;
                    continue;
                }
                // The block is still the pre-sculpt original state with no entity, so the removal
                // can go straight to air without a carrier.
                if (liveState.equals(member.entry.originalState()) && blockEntity == null) {
                    // A removal needs no intermediate carrier. The apply step
                    // publishes the air transition directly.
                    member.needsCarrierRemoval = true;
                    member.mutationSourceState = liveState;
                    continue;
                }
                // The block is neither air, the original state, nor a carrier, so something else
                // replaced it and the removal no longer applies.
                if (!isExpectedCarrier(member.kind, liveState)) {
                    member.retired = true;
                    continue;
                }
                // The block is a carrier without a matching entity. The member waits, and a
                // snapshot is requested only after MISSING_ENTITY_RECOVERY_TICKS since the batch
                // arrived.
                if (!matchesVolumeEntity(member.kind, blockEntity)) {
                    allReady = false;
                    requestBatchSnapshotIfDue(level, batch, member, null,
                            elapsed(now, batch.firstQueuedTick) >= MISSING_ENTITY_RECOVERY_TICKS);
                    continue;
                }
                long epoch = localEpoch(blockEntity);
                // In the same epoch, an entity already past this revision makes the removal stale.
                // Otherwise removal is staged, with this entity as the expected source.
                if (epoch == member.entry.epoch()) {
                    if (localRevision(blockEntity) > member.entry.revision()) {
                        member.retired = true;
                        continue;
                    }
                    member.needsCarrierRemoval = true;
                    member.mutationSourceState = liveState;
                    member.mutationSourceEntity = blockEntity;
                } else if (member.authoritativeSnapshotObserved) {
                    member.retired = true;
                } else {
                    // The epoch differs and no snapshot has been seen, so the batch waits and a
                    // snapshot is requested without the wait period.
                    allReady = false;
                    requestBatchSnapshotIfDue(level, batch, member, blockEntity, true);
                }
                continue;
            }

            // A full snapshot needs only the entity type. A delta also needs the entity's original
            // state set.
            boolean readyCarrier = member.entry.fullSnapshot()
                    ? matchesVolumeEntity(member.kind, blockEntity)
                    : matchesReadyEntity(member.kind, blockEntity);
            if (!readyCarrier) {
                // The state the block should show before any carrier is published: air when the
                // entry installs from air, otherwise the entry's original state.
                BlockState unpublishedSource = member.entry.installFromAir()
                        ? Blocks.AIR.defaultBlockState()
                        : member.entry.originalState();
                // Only a full snapshot can build a carrier from nothing; a delta always needs an
                // existing ready entity.
                if (member.entry.fullSnapshot() && blockEntity == null
                        && liveState.equals(unpublishedSource)) {
                    // No carrier yet; the apply step installs it directly
                    // from the unpublished source state.
                    member.needsCarrierInstall = true;
                    member.mutationSourceState = liveState;
                    continue;
                }
                // The block is something else, so the member is retired. If it is a carrier whose
                // entity is missing, the member waits.
                if (!isExpectedCarrier(member.kind, liveState)) {
                    member.retired = true;
                } else {
                    allReady = false;
                    requestBatchSnapshotIfDue(level, batch, member, null,
                            elapsed(now, batch.firstQueuedTick) >= MISSING_ENTITY_RECOVERY_TICKS);
                }
                continue;
            }
            long epoch = localEpoch(blockEntity);
            if (member.entry.fullSnapshot()) {
                // The entity is already at or past this snapshot in the same epoch, so the member
                // is retired.
                if (epoch == member.entry.epoch()
                        && localRevision(blockEntity) >= member.entry.revision()) {
                    member.retired = true;
                    continue;
                }
                // An epoch-0 entity (volume not yet set) or one in the same epoch can take the
                // snapshot directly.
                if (epoch == 0L || epoch == member.entry.epoch()) {
                    member.readyEntity = blockEntity;
                } else if (member.authoritativeSnapshotObserved) {
                    // An authoritative snapshot was already seen for this
                    // position, so this member is superseded.
                    member.retired = true;
                } else {
                    allReady = false;
                    requestBatchSnapshotIfDue(level, batch, member, blockEntity, true);
                }
                continue;
            }
            // A delta can only extend a volume of the same epoch.
            if (epoch != member.entry.epoch()) {
                if (member.authoritativeSnapshotObserved) {
                    member.retired = true;
                } else {
                    allReady = false;
                    requestBatchSnapshotIfDue(level, batch, member, blockEntity, true);
                }
                continue;
            }
            long revision = localRevision(blockEntity);
            // Revision rule: at or below the local revision the delta is already applied; it is
            // ready only at exactly one above. Example: local 5, entry 6 is ready, entry 8 waits
            // and requests a snapshot.
            if (member.entry.revision() <= revision) {
                member.retired = true;
            } else if (member.entry.revision() - revision == 1L) {
                member.readyEntity = blockEntity;
            } else {
                allReady = false;
                requestBatchSnapshotIfDue(level, batch, member, blockEntity, true);
            }
        }
        // A partial result is discarded so no member is left half-staged for applyReadyBatch.
        if (!allReady) {
            for (PendingBatchMember member : batch.members) {
                member.readyEntity = null;
                member.needsCarrierInstall = false;
                member.needsCarrierRemoval = false;
                member.mutationSourceState = null;
                member.mutationSourceEntity = null;
            }
        }
        return allReady;
    }

    /**
     * Must directly follow a preflightBatch that returned true, with no world change in between;
     * any difference throws. Three passes run: removals, carrier installs, then volume data.
     * Collision caches are then invalidated once for every changed position.
     */
    private static void applyReadyBatch(Level level, PendingBatch batch) {
        long diagnosticCorrelation = diagnosticCurrent(
                batch.diagnosticCorrelation, batch.diagnosticSession)
                ? batch.diagnosticCorrelation : 0L;
        long diagnosticSession = diagnosticCorrelation == 0L ? 0L : batch.diagnosticSession;
        // Makes room in DIRTY_POSITIONS beforehand so no early flush fires in the middle of the
        // batch.
        reserveVisualRefreshCapacity(level, batch);
        List<BlockPos> collisionChanges = new ArrayList<>(batch.members.size());

        // Removals first, then carrier installs, then volume data.
        for (PendingBatchMember member : batch.members) {
            if (member.retired || !member.needsCarrierRemoval) continue;
            member.needsCarrierRemoval = false;
            // stageBatchState re-checks the staged source state and entity before writing, so a
            // world change since preflight shows up here as false.
            if (!stageBatchState(level, member, Blocks.AIR.defaultBlockState()))
                throw new IllegalStateException(
                        "Sculpt-volume removal changed after complete batch preflight");
            deferVisualRefresh(level, member.entry.pos(), diagnosticSession,
                    diagnosticCorrelation);
            collisionChanges.add(member.entry.pos());
            // The removed member is done; the data pass skips it because it is retired.
            member.retired = true;
            member.readyEntity = null;
            member.mutationSourceState = null;
            member.mutationSourceEntity = null;
        }
        for (PendingBatchMember member : batch.members) {
            if (member.retired || !member.needsCarrierInstall) continue;
            member.needsCarrierInstall = false;
            // Kind 0 installs SCULPTED_BLOCK; any other kind installs SHOVEL_SCULPTED_BLOCK.
            BlockState carrier = member.kind == 0
                    ? ModRegistries.SCULPTED_BLOCK.get().defaultBlockState()
                    : ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState();
            if (!stageBatchState(level, member, carrier))
                throw new IllegalStateException(
                        "Sculpt-volume install changed after complete batch preflight");
            // The chunk write is expected to create the carrier's entity; it is read back and must
            // match the member kind before data is applied to it.
            BlockEntity installed = level.getBlockEntity(member.entry.pos());
            if (!matchesVolumeEntity(member.kind, installed))
                throw new IllegalStateException(
                        "Atomic sculpt-volume carrier install produced no matching BE");
            member.readyEntity = installed;
            member.mutationSourceState = null;
            member.mutationSourceEntity = null;
        }
        for (PendingBatchMember member : batch.members) {
            BlockEntity blockEntity = member.readyEntity;
            if (member.retired || blockEntity == null) continue;
            SculptVolumeField.ApplyResult result = member.entry.fullSnapshot()
                    ? applyFullSnapshotForBatch(member.kind, member.entry, blockEntity,
                    diagnosticSession, diagnosticCorrelation)
                    : applyDeltaForBatch(member.kind, member.entry, blockEntity,
                    diagnosticSession, diagnosticCorrelation);
            // Preflight proved every delta is exactly one ahead, so a GAP here means the entity
            // changed in between.
            if (result == SculptVolumeField.ApplyResult.GAP)
                throw new IllegalStateException("Sculpt-volume batch changed after preflight");
            if (result == SculptVolumeField.ApplyResult.CHANGED)
                collisionChanges.add(member.entry.pos());
            member.retired = true;
            member.readyEntity = null;
        }
        // Removals and changed volumes go to the collision cache in one call; unchanged or stale
        // members do not.
        SurfaceNetCollisionCache.invalidateBatch(level, collisionChanges);
        if (diagnosticCorrelation != 0L && SurfaceDiagnosticApi.isActive()) {
            traceClientSync(batch.diagnosticSession, diagnosticCorrelation, batch.diagnosticStarted,
                    "batch_applied", "members=" + batch.members.size()
                            + ";collisionChanges=" + collisionChanges.size()
                            + ";queuedTicks=" + elapsed(level.getGameTime(), batch.firstQueuedTick));
        }
    }

    /**
     * Counts members that are not retired and not yet dirty, and flushes first if adding them
     * would exceed MAX_DIRTY_POSITIONS. Example: 8190 dirty plus 5 new gives 8195, so the set is
     * flushed. A batch that alone needs more than the cap throws.
     */
    private static void reserveVisualRefreshCapacity(Level level, PendingBatch batch) {
        int additions = 0;
        for (PendingBatchMember member : batch.members) {
            if (!member.retired && !DIRTY_POSITIONS.containsKey(member.entry.pos().asLong()))
                additions++;
        }
        if (DIRTY_POSITIONS.size() + additions > MAX_DIRTY_POSITIONS)
            flushVisualRefreshes(level);
        if (additions > MAX_DIRTY_POSITIONS)
            throw new IllegalStateException("Sculpt-volume batch exceeds visual dirty capacity");
    }

    /**
     * Writes the target state straight into the LevelChunk. It returns true only if the block
     * state and entity still match what preflight staged, the displaced state equals that source,
     * and the position now reads back as the target.
     */
    private static boolean stageBatchState(Level level, PendingBatchMember member, BlockState targetState) {
        if (member.mutationSourceState == null || targetState == null) return false;
        Object chunkIdentity = loadedChunkIdentity(level, member.entry.pos());
        // A null or different chunk object fails matchesChunk, and only a LevelChunk can be
        // written directly.
        if (!member.matchesChunk(chunkIdentity) || !(chunkIdentity instanceof LevelChunk chunk))
            return false;
        if (!member.mutationSourceState.equals(level.getBlockState(member.entry.pos()))
                || level.getBlockEntity(member.entry.pos()) != member.mutationSourceEntity)
            return false;
        // A null result fails the check below, as does a displaced state different from the staged
        // source.
        BlockState displaced = chunk.setBlockState(member.entry.pos(), targetState, false);
        return displaced != null && displaced.equals(member.mutationSourceState)
                && targetState.equals(level.getBlockState(member.entry.pos()));
    }

    /**
     * Per-member throttle: at most one request per RESYNC_RETRY_TICKS for each member, and only
     * while the global budget allows. It reports the local revision, or 0 when no entity is given.
     */
    private static void requestBatchSnapshotIfDue(Level level, PendingBatch batch,
            PendingBatchMember member, BlockEntity blockEntity, boolean recoveryDue) {
        if (!recoveryDue) return;
        long now = level.getGameTime();
        if (member.lastRequestTick != Long.MIN_VALUE
                && elapsed(now, member.lastRequestTick) < RESYNC_RETRY_TICKS) return;
        if (!takeRequestBudget(now)) return;
        SculptVolumeResyncRequestPacket.sendToServer(member.entry.pos(), member.kind,
                blockEntity == null ? 0L : localRevision(blockEntity));
        member.lastRequestTick = now;
    }

    /**
     * The fence starts with every pending chain position. Each batch that is blocked or fails
     * preflight adds its own positions, so later batches touching them wait behind it in the same
     * pass.
     */
    private static void drainPendingBatches(Level level) {
        if (PENDING_BATCHES.isEmpty()) return;
        BatchArrivalFence arrivalFence = pendingDeltaArrivalFence();
        Iterator<PendingBatch> iterator = PENDING_BATCHES.iterator();
        while (iterator.hasNext()) {
            PendingBatch batch = iterator.next();
            if (arrivalFence.blocks(batch)) {
                arrivalFence.remember(batch);
                continue;
            }
            if (!preflightBatch(level, batch)) {
                arrivalFence.remember(batch);
                continue;
            }
            applyReadyBatch(level, batch);
            // Applied batches leave the queue; waiting batches keep their place.
            iterator.remove();
        }
    }

    /**
     * A delta for a position held by an older pending batch is queued behind
     * it as a one-member batch, so it cannot overtake that batch.
     */
    private static boolean queueDeltaBehindOlderBatch(Level level, SculptVolumeDeltaPacket packet,
            Object chunkIdentity, long diagnosticSession, long diagnosticCorrelation,
            long diagnosticStarted) {
        // Built from the live members of every queued batch, so the delta waits behind any of them
        // that shares its position.
        BatchArrivalFence arrivalFence = pendingBatchArrivalFence();
        if (!arrivalFence.blocks(packet.pos().asLong(), chunkIdentity)) return false;
        // The delta is wrapped as a batch entry so it passes through preflight, which accepts it
        // only at exactly one revision above the local one in the same epoch.
        SculptVolumeBatchPacket.Entry entry = new SculptVolumeBatchPacket.Entry(
                packet.pos(), packet.epoch(), packet.revision(), packet.patch());
        PendingBatch batch = new PendingBatch(List.of(
                        new PendingBatchMember(packet.kind(), entry, chunkIdentity)),
                    level.getGameTime(), diagnosticCorrelation, diagnosticStarted, diagnosticSession);
        enqueuePendingBatch(level, batch, "arrival_fenced_delta");
        return true;
    }

    /**
     * Positions, grouped by chunk generation, that still have older pending
     * work; newer work for those positions must wait behind it.
     */
    static final class BatchArrivalFence {
        /**
         * Keyed by object identity rather than equals, so two generations of the same chunk
         * coordinates stay separate.
         */
        private final IdentityHashMap<Object, Set<Long>> positionsByGeneration = new IdentityHashMap<>();

        void remember(PendingBatch batch) {
            if (batch == null) return;
            for (PendingBatchMember member : batch.members) {
                if (member.retired) continue;
                // The weak reference may be cleared. Such a member is not remembered, and it does
                // not block either.
                remember(member.entry.pos().asLong(), member.chunkIdentity.get());
            }
        }

        void remember(long position, Object chunkGeneration) {
            // Work without a live chunk object cannot fence anything.
            if (chunkGeneration == null) return;
            positionsByGeneration.computeIfAbsent(chunkGeneration,
                    ignored -> new HashSet<>()).add(position);
        }

        /**
         * Merges another fence's positions under the same chunk objects.
         */
        void remember(BatchArrivalFence other) {
            if (other == null) return;
            for (Map.Entry<Object, Set<Long>> entry : other.positionsByGeneration.entrySet()) {
                positionsByGeneration.computeIfAbsent(entry.getKey(),
                        ignored -> new HashSet<>()).addAll(entry.getValue());
            }
        }

        boolean blocks(PendingBatch batch) {
            if (batch == null) return false;
            for (PendingBatchMember member : batch.members) {
                if (!member.retired && blocks(member.entry.pos().asLong(), member.chunkIdentity.get()))
                    return true;
            }
            return false;
        }

        boolean blocks(long position, Object chunkGeneration) {
            // Null never blocks, matching the remember side.
            if (chunkGeneration == null) return false;
            Set<Long> positions = positionsByGeneration.get(chunkGeneration);
            return positions != null && positions.contains(position);
        }
    }

    private static BatchArrivalFence pendingBatchArrivalFence() {
        BatchArrivalFence arrivalFence = new BatchArrivalFence();
        for (PendingBatch older : PENDING_BATCHES) arrivalFence.remember(older);
        return arrivalFence;
    }

    private static BatchArrivalFence pendingDeltaArrivalFence() {
        BatchArrivalFence arrivalFence = new BatchArrivalFence();
        for (PendingChain older : PENDING.values()) {
            arrivalFence.remember(older.pos.asLong(), older.chunkIdentity.get());
        }
        return arrivalFence;
    }

    /**
     * Combines queued batches and pending chains; a batch is blocked if any live member shares a
     * position and chunk object with either.
     */
    private static boolean blockedByOlderPendingWork(PendingBatch batch) {
        BatchArrivalFence arrivalFence = pendingBatchArrivalFence();
        arrivalFence.remember(pendingDeltaArrivalFence());
        return arrivalFence.blocks(batch);
    }

    private static void enqueuePendingBatch(Level level, PendingBatch batch, String reason) {
        // At capacity the oldest batch leaves the queue and its members are handed to recovery
        // tickets before the new batch is added.
        if (PENDING_BATCHES.size() >= MAX_PENDING_BATCHES)
            retireOldestBatchToRecovery(level);
        PENDING_BATCHES.add(batch);
        if (batch.diagnosticCorrelation != 0L) {
            traceClientSync(batch.diagnosticSession, batch.diagnosticCorrelation,
                    batch.diagnosticStarted, "batch_queued",
                    "visible=" + batch.members.size()
                            + ";reason=" + reason
                            + ";pendingBatches=" + PENDING_BATCHES.size());
        }
    }

    /**
     * Marks pending batch members at this entity's position as having seen an
     * authoritative snapshot, so preflight may retire them instead of waiting.
     */
    private static void observeBatchSnapshot(Level level, BlockEntity blockEntity) {
        // Called from replay with an entity already updated from the server.
        if (PENDING_BATCHES.isEmpty()) return;
        BlockPos pos = blockEntity.getBlockPos();
        Object chunkIdentity = loadedChunkIdentity(level, pos);
        if (chunkIdentity == null || level.getBlockEntity(pos) != blockEntity) return;
        long key = pos.asLong();
        for (PendingBatch batch : PENDING_BATCHES) {
            for (PendingBatchMember member : batch.members) {
                if (member.retired || member.entry.pos().asLong() != key
                        || !member.matchesChunk(chunkIdentity)) continue;
                // Set regardless of diagnostics, so preflight may retire an epoch-mismatched
                // member instead of requesting again.
                member.authoritativeSnapshotObserved = true;
                if (!diagnosticCurrent(batch.diagnosticCorrelation, batch.diagnosticSession)) {
                    continue;
                }
                // If the snapshot already covers this member's epoch and revision, the member's
                // cause is carried into the next visual refresh of the position.
                if (matchesVolumeEntity(member.kind, blockEntity)
                        && localEpoch(blockEntity) == member.entry.epoch()
                        && localRevision(blockEntity) >= member.entry.revision()) {
                    primeDeferredVisualCause(level, pos, batch.diagnosticSession,
                            batch.diagnosticCorrelation);
                }
            }
        }
    }

    /**
     * With retireMatchingIdentity true, members tagged with the given chunk object are retired
     * (unload). With false, members tagged with any other object are retired (a new chunk
     * attached). Batches left with no live member are removed.
     */
    private static void retireBatchMembersForChunk(long chunkKey, Object lifecycleIdentity,
            boolean retireMatchingIdentity) {
        if (PENDING_BATCHES.isEmpty()) return;
        Iterator<PendingBatch> batches = PENDING_BATCHES.iterator();
        while (batches.hasNext()) {
            PendingBatch batch = batches.next();
            for (PendingBatchMember member : batch.members) {
                if (member.retired || member.chunkKey != chunkKey) continue;
                Object storedIdentity = member.chunkIdentity.get();
                boolean matching = storedIdentity == lifecycleIdentity;
                if (matching == retireMatchingIdentity) {
                    member.retired = true;
                    member.readyEntity = null;
                    member.needsCarrierInstall = false;
                    member.needsCarrierRemoval = false;
                    member.mutationSourceState = null;
                    member.mutationSourceEntity = null;
                }
            }
            if (batch.allRetired()) batches.remove();
        }
    }

    /**
     * Drops the front batch. Each live member still in its chunk requests a snapshot if its
     * throttle allows and leaves a recovery ticket behind.
     */
    private static void retireOldestBatchToRecovery(Level level) {
        if (PENDING_BATCHES.isEmpty()) return;
        // List.removeFirst requires Java 21 or later.
        PendingBatch oldest = PENDING_BATCHES.removeFirst();
        for (PendingBatchMember member : oldest.members) {
            if (member.retired) continue;
            Object chunkIdentity = loadedChunkIdentity(level, member.entry.pos());
            if (chunkIdentity == null || !member.matchesChunk(chunkIdentity)) continue;
            BlockEntity blockEntity = level.getBlockEntity(member.entry.pos());
            requestBatchSnapshotIfDue(level, oldest, member, blockEntity, true);
            rememberBatchRecoveryTicket(member.kind, member, chunkIdentity,
                    oldest.diagnosticSession, oldest.diagnosticCorrelation);
        }
    }

    /**
     * Keeps a recovery ticket for a member of a batch dropped from the queue.
     * Removed members also mark the ticket for block-state recovery, since no
     * carrier block entity remains to own it.
     */
    private static void rememberBatchRecoveryTicket(byte kind,
            PendingBatchMember member, Object chunkIdentity,
            long diagnosticSession, long diagnosticCorrelation) {
        // Merges into an existing ticket with the same kind, epoch and chunk, raising its highest
        // revision and setting block-state recovery for removals.
        long key = member.entry.pos().asLong();
        RecoveryTicket current = RECOVERY_TICKETS.get(key);
        if (current != null) {
            if (current.matches(kind, member.entry.epoch(), chunkIdentity)) {
                current.highestRevision = Math.max(current.highestRevision, member.entry.revision());
                current.blockStateRecovery |= member.entry.removed();
                current.rememberCause(diagnosticSession, diagnosticCorrelation);
            } else if (member.entry.removed()) {
                RECOVERY_TICKETS.put(key, new RecoveryTicket(member.entry.pos(), kind,
                        member.entry.epoch(), chunkIdentity, member.entry.revision(), true,
                        diagnosticSession, diagnosticCorrelation));
            }
            return;
        }
        // At capacity no new ticket is kept; the member is covered only by the request already
        // attempted.
        if (RECOVERY_TICKETS.size() >= MAX_RECOVERY_TICKETS) return;
        RECOVERY_TICKETS.put(key, new RecoveryTicket(member.entry.pos(), kind,
                member.entry.epoch(), chunkIdentity, member.entry.revision(),
                member.entry.removed(), diagnosticSession, diagnosticCorrelation));
    }

    /**
     * Needs the entity epoch to equal the chain epoch, with 0 counted as a mismatch here. Patches
     * apply in ascending revision, stopping at the first GAP. Example: local 4, patches {3,5,6}: 3
     * is subsumed, 5 and 6 apply; with a recovery floor of 7 it returns false and requests a
     * snapshot.
     */
    private static boolean drain(Level level, BlockEntity blockEntity, PendingChain chain) {
        long entityEpoch = localEpoch(blockEntity);
        if (entityEpoch == 0L || entityEpoch != chain.epoch) {
            requireRecovery(chain, chain.highestSeenRevision);
            requestSnapshotIfDue(level, blockEntity, chain);
            return false;
        }
        long localRevision = localRevision(blockEntity);
        // Patches at or below the local revision are already applied. The
        // newest of them passes its diagnostic cause on when it matches the
        // local revision exactly.
        SculptVolumeDeltaPacket latestSubsumed = null;
        while (!chain.patches.isEmpty()) {
            Map.Entry<Long, SculptVolumeDeltaPacket> next = chain.patches.firstEntry();
            // The TreeMap yields the lowest revision first, so subsumed patches are consumed
            // before any apply is tried.
            if (next.getKey() <= localRevision) {
                latestSubsumed = next.getValue();
                chain.patches.pollFirstEntry();
                continue;
            }
            if (latestSubsumed != null && latestSubsumed.revision() == localRevision) {
                long subsumedSession = acceptedPacketDiagnosticSession(
                        latestSubsumed.diagnosticSession(),
                        latestSubsumed.diagnosticCorrelation());
                // The cause is attached only if it is still current and its player tracked.
                if (subsumedSession != 0L) {
                    primeDeferredVisualCause(level, latestSubsumed.pos(), subsumedSession,
                            latestSubsumed.diagnosticCorrelation());
                }
                latestSubsumed = null;
            }
            SculptVolumeDeltaPacket pendingPacket = next.getValue();
            long diagnosticSession = acceptedPacketDiagnosticSession(
                    pendingPacket.diagnosticSession(),
                    pendingPacket.diagnosticCorrelation());
            long diagnosticCorrelation = diagnosticSession == 0L
                    ? 0L : pendingPacket.diagnosticCorrelation();
            SculptVolumeField.ApplyResult result = apply(pendingPacket, blockEntity,
                    diagnosticSession, diagnosticCorrelation);
            // On GAP, recovery is raised to this revision and the patch is kept for after the
            // snapshot.
            if (result == SculptVolumeField.ApplyResult.GAP) {
                requireRecovery(chain, next.getKey());
                requestSnapshotIfDue(level, blockEntity, chain);
                return false;
            }
            // Any other result, changed or not, consumes the patch.
            chain.patches.pollFirstEntry();
            // Re-read, since the apply may have advanced the revision.
            localRevision = localRevision(blockEntity);
        }
        if (latestSubsumed != null && latestSubsumed.revision() == localRevision) {
            long subsumedSession = acceptedPacketDiagnosticSession(
                    latestSubsumed.diagnosticSession(),
                    latestSubsumed.diagnosticCorrelation());
            if (subsumedSession != 0L) {
                primeDeferredVisualCause(level, latestSubsumed.pos(), subsumedSession,
                        latestSubsumed.diagnosticCorrelation());
            }
        }
        // Recovery stays active until the local revision reaches the
        // recovery floor.
        if (chain.recoveryRequired && localRevision < chain.recoveryFloorRevision) {
            requestSnapshotIfDue(level, blockEntity, chain);
            return false;
        }
        // Recovery is met, so a later gap starts a fresh request cycle.
        chain.recoveryRequired = false;
        return true;
    }

    private static SculptVolumeField.ApplyResult apply(SculptVolumeDeltaPacket packet, BlockEntity blockEntity) {
        return apply(packet, blockEntity, 0L, 0L);
    }

    /**
     * Installs the cause in the thread-local slot for the duration of the apply so
     * deferVisualRefresh(BlockEntity) calls made meanwhile pick it up. The previous pair is
     * restored afterwards, so nested applies keep their own cause.
     */
    private static SculptVolumeField.ApplyResult apply(SculptVolumeDeltaPacket packet,
            BlockEntity blockEntity, long diagnosticSession, long diagnosticCorrelation) {
        if (diagnosticCorrelation == 0L) return applyUnchecked(packet, blockEntity);
        long[] slot = APPLY_DIAGNOSTIC_CORRELATION.get();
        long previousSession = slot[0];
        long previousCorrelation = slot[1];
        slot[0] = diagnosticSession;
        slot[1] = diagnosticCorrelation;
        try {
            return applyUnchecked(packet, blockEntity);
        } finally {
            slot[0] = previousSession;
            slot[1] = previousCorrelation;
        }
    }

    /**
     * Kind 0 needs a SculptedBlockEntity with original state. Kind 1 needs a non-overlay shovel
     * entity with original state. Every other case, including kind 2, returns STALE without
     * touching the entity.
     */
    private static SculptVolumeField.ApplyResult applyUnchecked(SculptVolumeDeltaPacket packet,
            BlockEntity blockEntity) {
        if (packet.kind() == 0
                && blockEntity instanceof SculptedBlockEntity sculpted
                && sculpted.getOriginalState() != null)
            return sculpted.applyServerVolumeDelta(packet.epoch(), packet.revision(), packet.patch());
        if (packet.kind() == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay() && shovel.getOriginalState() != null)
            return shovel.applyServerVolumeDelta(packet.epoch(), packet.revision(), packet.patch());
        return SculptVolumeField.ApplyResult.STALE;
    }

    private static SculptVolumeField.ApplyResult applyDeltaForBatch(byte kind,
            SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity) {
        return applyDeltaForBatch(kind, entry, blockEntity, 0L, 0L);
    }

    /**
     * Same slot handling as apply, around the batch delta path.
     */
    private static SculptVolumeField.ApplyResult applyDeltaForBatch(byte kind,
            SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity,
            long diagnosticSession, long diagnosticCorrelation) {
        if (diagnosticCorrelation == 0L) {
            return applyDeltaForBatchUnchecked(kind, entry, blockEntity);
        }
        long[] slot = APPLY_DIAGNOSTIC_CORRELATION.get();
        long previousSession = slot[0];
        long previousCorrelation = slot[1];
        slot[0] = diagnosticSession;
        slot[1] = diagnosticCorrelation;
        try {
            return applyDeltaForBatchUnchecked(kind, entry, blockEntity);
        } finally {
            slot[0] = previousSession;
            slot[1] = previousCorrelation;
        }
    }

    /**
     * Same entity rules as applyUnchecked, calling the entity's batch variant of the delta apply.
     */
    private static SculptVolumeField.ApplyResult applyDeltaForBatchUnchecked(byte kind,
            SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity) {
        if (kind == 0
                && blockEntity instanceof SculptedBlockEntity sculpted
                && sculpted.getOriginalState() != null)
            return sculpted.applyServerVolumeDeltaForBatch(entry.epoch(),
                    entry.revision(), entry.patch());
        if (kind == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay() && shovel.getOriginalState() != null)
            return shovel.applyServerVolumeDeltaForBatch(entry.epoch(),
                    entry.revision(), entry.patch());
        return SculptVolumeField.ApplyResult.STALE;
    }

    private static SculptVolumeField.ApplyResult applyFullSnapshotForBatch(byte kind,
            SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity) {
        return applyFullSnapshotForBatch(kind, entry, blockEntity, 0L, 0L);
    }

    /**
     * Same slot handling as apply, around the batch snapshot path.
     */
    private static SculptVolumeField.ApplyResult applyFullSnapshotForBatch(byte kind,
            SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity,
            long diagnosticSession, long diagnosticCorrelation) {
        if (diagnosticCorrelation == 0L) {
            return applyFullSnapshotForBatchUnchecked(kind, entry, blockEntity);
        }
        long[] slot = APPLY_DIAGNOSTIC_CORRELATION.get();
        long previousSession = slot[0];
        long previousCorrelation = slot[1];
        slot[0] = diagnosticSession;
        slot[1] = diagnosticCorrelation;
        try {
            return applyFullSnapshotForBatchUnchecked(kind, entry, blockEntity);
        } finally {
            slot[0] = previousSession;
            slot[1] = previousCorrelation;
        }
    }

    /**
     * A snapshot does not require original state on the entity, since the entry supplies
     * originalState itself.
     */
    private static SculptVolumeField.ApplyResult applyFullSnapshotForBatchUnchecked(
            byte kind, SculptVolumeBatchPacket.Entry entry, BlockEntity blockEntity) {
        if (kind == 0
                && blockEntity instanceof SculptedBlockEntity sculpted)
            return sculpted.applyServerVolumeSnapshotForBatch(entry.originalState(),
                    entry.epoch(), entry.revision(), entry.patch());
        if (kind == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay())
            return shovel.applyServerVolumeSnapshotForBatch(entry.originalState(),
                    entry.epoch(), entry.revision(), entry.patch());
        return SculptVolumeField.ApplyResult.STALE;
    }

    /**
     * 0 for any entity that is not one of the two volume types.
     */
    private static long localRevision(BlockEntity blockEntity) {
        if (blockEntity instanceof SculptedBlockEntity sculpted) return sculpted.getSculptVolume().revision();
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel) return shovel.getSculptVolume().revision();
        return 0L;
    }

    /**
     * 0 for non-volume entities, which callers treat as "no epoch".
     */
    private static long localEpoch(BlockEntity blockEntity) {
        if (blockEntity instanceof SculptedBlockEntity sculpted) return sculpted.getVolumeEpoch();
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel) return shovel.getVolumeEpoch();
        return 0L;
    }

    /**
     * A volume entity ready for deltas: right type for the kind, original state set, and for kind
     * 1 not a snow overlay. Any other kind is false.
     */
    private static boolean matchesReadyEntity(byte kind, BlockEntity blockEntity) {
        return kind == 0
                ? blockEntity instanceof SculptedBlockEntity sculpted
                && sculpted.getOriginalState() != null
                : kind == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay() && shovel.getOriginalState() != null;
    }

    /**
     * Type check only; original state is not required, which lets full snapshots and removals
     * target fresh entities.
     */
    private static boolean matchesVolumeEntity(byte kind, BlockEntity blockEntity) {
        return kind == 0
                ? blockEntity instanceof SculptedBlockEntity
                : kind == 1
                && blockEntity instanceof ShovelSculptedBlockEntity shovel
                && !shovel.isSnowOverlay();
    }

    /**
     * Checks the block, not the entity. SnowSculptedBlock is excluded from kind 1 even though it
     * is checked as a ShovelSculptedBlock too.
     */
    private static boolean isExpectedCarrier(byte kind, BlockState state) {
        if (state == null) return false;
        return kind == 0
                ? state.getBlock() instanceof SculptedBlock
                : kind == 1 && state.getBlock() instanceof ShovelSculptedBlock
                && !(state.getBlock() instanceof SnowSculptedBlock);
    }

    /**
     * Adds the packet to the position's chain, creating the chain if none matches, and returns it.
     */
    private static PendingChain queue(Level level, SculptVolumeDeltaPacket packet, Object chunkIdentity) {
        long key = packet.pos().asLong();
        PendingChain chain = currentChain(key, packet.kind(), packet.epoch(), chunkIdentity);
        if (chain == null) {
            // First tries a normal eviction at the soft cap. If the map is still at the hard cap,
            // the eldest is forced out.
            if (PENDING.size() >= MAX_PENDING_POSITIONS) evictOnePending(level);
            if (PENDING.size() >= MAX_PENDING_POSITIONS_HARD) forceEvictOnePending(level);
            chain = new PendingChain(packet.pos().immutable(), packet.kind(), packet.epoch(),
                    chunkIdentity, level.getGameTime());
            PENDING.put(key, chain);
        }
        chain.highestSeenRevision = Math.max(chain.highestSeenRevision, packet.revision());
        // A second packet with the same revision replaces the first.
        chain.patches.put(packet.revision(), packet);
        // Example: a 33rd patch marks recovery up to the highest seen revision, then the lowest
        // revision is dropped to get back to 32.
        if (chain.patches.size() > MAX_PATCHES_PER_POSITION) {
            requireRecovery(chain, chain.highestSeenRevision);
            while (chain.patches.size() > MAX_PATCHES_PER_POSITION) chain.patches.pollFirstEntry();
        }
        return chain;
    }

    /**
     * Evicts the eldest chain only if prepareRecoveryBeforeEviction allows it. False tells the
     * tick loop to stop evicting.
     */
    private static boolean evictOnePending(Level level) {
        Iterator<Map.Entry<Long, PendingChain>> eldest = PENDING.entrySet().iterator();
        if (!eldest.hasNext()) return false;
        PendingChain victim = eldest.next().getValue();
        if (!prepareRecoveryBeforeEviction(level, victim)) return false;
        eldest.remove();
        return true;
    }

    /**
     * Evicts the eldest chain even when no recovery ticket could be kept for
     * it; in that case a resync request is sent directly.
     */
    private static void forceEvictOnePending(Level level) {
        Iterator<Map.Entry<Long, PendingChain>> eldest = PENDING.entrySet().iterator();
        if (!eldest.hasNext()) return;
        PendingChain victim = eldest.next().getValue();
        if (!prepareRecoveryBeforeEviction(level, victim)) {
            requireRecovery(victim, victim.highestSeenRevision);
            // Bypasses both the retry throttle and the request budget. The revision is reported
            // only from a ready entity, else 0.
            long revision = 0L;
            BlockEntity blockEntity = level.getBlockEntity(victim.pos);
            if (matchesReadyEntity(victim.kind, blockEntity))
                revision = localRevision(blockEntity);
            SculptVolumeResyncRequestPacket.sendToServer(victim.pos, victim.kind, revision);
            victim.lastRequestTick = level.getGameTime();
        }
        eldest.remove();
    }

    /**
     * Returns true when the chain may be dropped: it is obsolete, or its
     * recovery is now owned by a ticket and a request has been sent.
     */
    private static boolean prepareRecoveryBeforeEviction(Level level, PendingChain chain) {
        Object chunkIdentity = loadedChunkIdentity(level, chain.pos);
        if (chunkIdentity == null || !chain.matchesChunk(chunkIdentity)) return true;
        BlockEntity blockEntity = level.getBlockEntity(chain.pos);
        if (matchesReadyEntity(chain.kind, blockEntity)) {
            long epoch = localEpoch(blockEntity);
            // The entity moved to another nonzero epoch, so the chain is obsolete.
            if (epoch != 0L && epoch != chain.epoch) return true;
            // The entity already reached every revision the chain has seen.
            if (epoch == chain.epoch && localRevision(blockEntity) >= chain.highestSeenRevision) return true;
        } else if (!isExpectedCarrier(chain.kind, level.getBlockState(chain.pos))) {
            // The carrier is gone; there is nothing left to recover.
            return true;
        }
        requireRecovery(chain, chain.highestSeenRevision);
        boolean requested = requestSnapshotIfDue(level, blockEntity, chain);
        // The chain may go only if a ticket now covers it and a request has been sent, now or
        // earlier.
        return rememberRecoveryTicket(chain)
                && (requested || chain.lastRequestTick != Long.MIN_VALUE);
    }

    /**
     * Returns true if a matching ticket now covers the chain or nothing remains to recover. A
     * cleared chunk reference counts as nothing to recover. A mismatching existing ticket or a
     * full ticket map returns false.
     */
    private static boolean rememberRecoveryTicket(PendingChain chain) {
        Object chunkIdentity = chain.chunkIdentity.get();
        if (chunkIdentity == null) return true;
        long key = chain.pos.asLong();
        RecoveryTicket current = RECOVERY_TICKETS.get(key);
        if (current != null) {
            if (!current.matches(chain.kind, chain.epoch, chunkIdentity)) return false;
            current.highestRevision = Math.max(current.highestRevision, chain.highestSeenRevision);
            DiagnosticPair cause = latestCause(chain);
            current.rememberCause(cause.session, cause.correlation);
            return true;
        }
        if (RECOVERY_TICKETS.size() >= MAX_RECOVERY_TICKETS) return false;
        DiagnosticPair cause = latestCause(chain);
        RECOVERY_TICKETS.put(key, new RecoveryTicket(chain.pos, chain.kind, chain.epoch,
                chunkIdentity, chain.highestSeenRevision, false, cause.session, cause.correlation));
        return true;
    }

    /**
     * Cause of the highest-revision queued packet, if still current for the tracked player;
     * otherwise NONE.
     */
    private static DiagnosticPair latestCause(PendingChain chain) {
        if (chain == null || chain.patches.isEmpty()) return DiagnosticPair.NONE;
        SculptVolumeDeltaPacket packet = chain.patches.lastEntry().getValue();
        long session = acceptedPacketDiagnosticSession(
                packet.diagnosticSession(), packet.diagnosticCorrelation());
        return session == 0L ? DiagnosticPair.NONE
                : new DiagnosticPair(session, packet.diagnosticCorrelation());
    }

    /**
     * Also removes a chain whose kind, epoch or chunk object no longer matches, so callers start a
     * fresh one.
     */
    private static PendingChain currentChain(long key, byte kind, long epoch, Object chunkIdentity) {
        PendingChain chain = PENDING.get(key);
        if (chain == null) return null;
        if (chain.kind != kind || chain.epoch != epoch || !chain.matchesChunk(chunkIdentity)) {
            PENDING.remove(key, chain);
            return null;
        }
        return chain;
    }

    /**
     * The floor only rises, and a negative revision counts as 0.
     */
    private static void requireRecovery(PendingChain chain, long requiredRevision) {
        chain.recoveryRequired = true;
        chain.recoveryFloorRevision = Math.max(chain.recoveryFloorRevision, Math.max(0L, requiredRevision));
    }

    /**
     * Sends only when recovery is required, RESYNC_RETRY_TICKS have passed since the last send,
     * and budget remains. It returns whether a request went out.
     */
    private static boolean requestSnapshotIfDue(Level level, BlockEntity blockEntity, PendingChain chain) {
        if (!chain.recoveryRequired) return false;
        long now = level.getGameTime();
        if (chain.lastRequestTick != Long.MIN_VALUE
                && elapsed(now, chain.lastRequestTick) < RESYNC_RETRY_TICKS) return false;
        if (!takeRequestBudget(now)) return false;
        long revision = blockEntity == null ? 0L : localRevision(blockEntity);
        SculptVolumeResyncRequestPacket.sendToServer(chain.pos, chain.kind, revision);
        chain.lastRequestTick = now;
        return true;
    }

    /**
     * Walks tickets from a rotating start. Each ticket resolves, is dropped as obsolete, or sends
     * a request when budget allows. Ticket requests are not held back by RESYNC_RETRY_TICKS, only
     * by the shared budget.
     */
    private static void drainRecoveryTickets(Level level) {
        if (RECOVERY_TICKETS.isEmpty()) return;
        RecoveryTicket[] snapshot = RECOVERY_TICKETS.values().toArray(RecoveryTicket[]::new);
        int start = Math.floorMod(ticketCursor, snapshot.length);
        for (int offset = 0; offset < snapshot.length; offset++) {
            RecoveryTicket ticket = snapshot[(start + offset) % snapshot.length];
            long key = ticket.pos.asLong();
            // Skips tickets removed or replaced during this pass.
            if (RECOVERY_TICKETS.get(key) != ticket) continue;
            Object chunkIdentity = loadedChunkIdentity(level, ticket.pos);
            if (chunkIdentity == null || !ticket.matchesChunk(chunkIdentity)) {
                RECOVERY_TICKETS.remove(key, ticket);
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(ticket.pos);
            long revision = 0L;
            if (ticket.blockStateRecovery) {
                BlockState liveState = level.getBlockState(ticket.pos);
                if (liveState.isAir()) {
                    // The block is already air, so the removal has landed.
                    attachExistingVisualCause(level, ticket.pos,
                            ticket.diagnosticSession, ticket.diagnosticCorrelation);
                    RECOVERY_TICKETS.remove(key, ticket);
                    continue;
                }
                // A block-state ticket is dropped if the entity moved to another nonzero epoch;
                // otherwise its revision goes into the request.
                if (matchesVolumeEntity(ticket.kind, blockEntity)) {
                    long epoch = localEpoch(blockEntity);
                    if (epoch != 0L && epoch != ticket.epoch) {
                        RECOVERY_TICKETS.remove(key, ticket);
                        continue;
                    }
                    revision = localRevision(blockEntity);
                }
                if (takeRequestBudget(level.getGameTime())) {
                    SculptVolumeResyncRequestPacket.sendToServer(ticket.pos, ticket.kind, revision);
                    ticket.requestSent = true;
                }
                continue;
            }
            // A ready entity in the ticket's epoch that has reached its highest revision completes
            // the ticket.
            if (matchesReadyEntity(ticket.kind, blockEntity)) {
                long epoch = localEpoch(blockEntity);
                if (epoch != 0L && epoch != ticket.epoch) {
                    RECOVERY_TICKETS.remove(key, ticket);
                    continue;
                }
                // An epoch-0 entity does not complete the ticket; the request below reports
                // revision 0.
                if (epoch == ticket.epoch) {
                    revision = localRevision(blockEntity);
                    if (revision >= ticket.highestRevision) {
                        if (ticket.acceptsAuthoritativeEntity(blockEntity)) {
                            primeDeferredVisualCause(level, ticket.pos,
                                    ticket.diagnosticSession, ticket.diagnosticCorrelation);
                        }
                        RECOVERY_TICKETS.remove(key, ticket);
                        continue;
                    }
                }
            } else {
                // Without a ready entity, the ticket survives only while the block is still the
                // right carrier.
                BlockState state = level.getBlockState(ticket.pos);
                if (!isExpectedCarrier(ticket.kind, state)) {
                    RECOVERY_TICKETS.remove(key, ticket);
                    continue;
                }
            }
            if (takeRequestBudget(level.getGameTime())) {
                SculptVolumeResyncRequestPacket.sendToServer(ticket.pos, ticket.kind, revision);
                ticket.requestSent = true;
            }
        }
        // Same rotation as retryCursor in tick, advancing up to four tickets.
        ticketCursor = (start + Math.min(4, snapshot.length)) % snapshot.length;
    }

    /**
     * Two limits apply: four requests per game tick and twenty per twenty-tick window. Example: at
     * four per tick the window fills after five ticks, and later calls return false until a tick
     * at least twenty after the window start.
     */
    private static boolean takeRequestBudget(long now) {
        if (requestTick != now) {
            requestTick = now;
            requestsThisTick = 0;
        }
        if (requestWindowStart == Long.MIN_VALUE
                || elapsed(now, requestWindowStart) >= REQUEST_WINDOW_TICKS) {
            requestWindowStart = now;
            requestsThisWindow = 0;
        }
        if (requestsThisTick >= MAX_REQUESTS_PER_TICK
                || requestsThisWindow >= MAX_REQUESTS_PER_WINDOW) return false;
        requestsThisTick++;
        requestsThisWindow++;
        return true;
    }

    /**
     * An unset start or a clock that went backwards gives Long.MAX_VALUE, so every elapsed(...) >=
     * threshold check treats the wait as over.
     */
    private static long elapsed(long now, long then) {
        if (then == Long.MIN_VALUE || now < then) return Long.MAX_VALUE;
        return now - then;
    }

    /**
     * Publishes dirty positions whose chunk object is unchanged. Those with a current cause go out
     * per cause; the rest go out as one ordinary group. Both maps are cleared even for skipped
     * positions.
     */
    private static void flushVisualRefreshes(Level level) {
        if (DIRTY_POSITIONS.isEmpty()) return;
        boolean hasDiagnosticCauses = !DIRTY_DIAGNOSTIC_CAUSES.isEmpty();
        LinkedHashMap<DiagnosticPair, ArrayList<BlockPos>> groups =
                hasDiagnosticCauses ? new LinkedHashMap<>() : null;
        ArrayList<BlockPos> ordinary = new ArrayList<>(DIRTY_POSITIONS.size());
        for (Map.Entry<Long, WeakReference<Object>> entry : DIRTY_POSITIONS.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            Object storedChunkIdentity = entry.getValue().get();
            // The chunk was unloaded or replaced since marking, so the position is dropped without
            // a refresh.
            if (storedChunkIdentity == null
                    || loadedChunkIdentity(level, pos) != storedChunkIdentity) continue;
            DiagnosticPair cause = hasDiagnosticCauses
                    ? DIRTY_DIAGNOSTIC_CAUSES.get(entry.getKey()) : null;
            // A cause from a past or inactive session falls back to the ordinary group.
            if (cause != null && diagnosticCurrent(cause.correlation, cause.session)) {
                groups.computeIfAbsent(cause, ignored -> new ArrayList<>()).add(pos);
            } else {
                ordinary.add(pos);
            }
        }
        // Cleared before publishing.
        DIRTY_POSITIONS.clear();
        DIRTY_DIAGNOSTIC_CAUSES.clear();
        if (!ordinary.isEmpty()) {
            // Ordinary positions get a fresh local cause when diagnostics are active for the
            // tracked player, otherwise none.
            DiagnosticPair localCause = beginClientDiagnostic();
            publishVisualGroup(level, ordinary, localCause.session, localCause.correlation);
        }
        if (groups != null) {
            for (Map.Entry<DiagnosticPair, ArrayList<BlockPos>> group : groups.entrySet()) {
                publishVisualGroup(level, group.getValue(),
                        group.getKey().session, group.getKey().correlation);
            }
        }
    }

    private static void publishVisualGroup(Level level, ArrayList<BlockPos> positions,
            long diagnosticSession, long diagnosticCorrelation) {
        long diagnosticStarted = diagnosticCorrelation == 0L ? 0L : System.nanoTime();
        // One terrain call per group with all its positions.
        SmoothTerrainManager.get().onBlockEntityDataBatchChanged(level, positions,
                diagnosticSession, diagnosticCorrelation);
        if (diagnosticCurrent(diagnosticCorrelation, diagnosticSession)) {
            traceClientSync(diagnosticSession, diagnosticCorrelation,
                    diagnosticStarted, "visual_invalidated",
                    "positions=" + positions.size() + ";pendingChains="
                            + PENDING.size() + ";pendingBatches=" + PENDING_BATCHES.size()
                            + ";recoveryTickets=" + RECOVERY_TICKETS.size()
                            + ";gameTime=" + level.getGameTime());
        }
    }

    /**
     * Starts a local diagnostic cause when a session is active and the local
     * player is tracked; otherwise returns {@link DiagnosticPair#NONE}.
     */
    private static DiagnosticPair beginClientDiagnostic() {
        if (!com.draritix.objanim.api.SurfaceDiagnosticApi.isActive()) return DiagnosticPair.NONE;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null
                || !com.draritix.objanim.api.SurfaceDiagnosticApi.tracks(player.getUUID()))
            return DiagnosticPair.NONE;
        long session = com.draritix.objanim.api.SurfaceDiagnosticApi.currentSessionId();
        long correlation = com.draritix.objanim.api.SurfaceDiagnosticApi
                .nextCorrelationIdForSession(session);
        return correlation == 0L ? DiagnosticPair.NONE : new DiagnosticPair(session, correlation);
    }

    /** A network cause can enter the session only for the local tracked player. */
    private static long acceptedPacketDiagnosticSession(long session, long correlation) {
        // Correlation and session must both be nonzero and belong to the active session.
        if (!diagnosticCurrent(correlation, session)) return 0L;
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && SurfaceDiagnosticApi.tracks(player.getUUID()) ? session : 0L;
    }

    private static void rememberDirtyDiagnostic(long key, long session, long correlation) {
        if (!diagnosticCurrent(correlation, session)) return;
        // Overwrites any earlier cause for the same position.
        DIRTY_DIAGNOSTIC_CAUSES.put(key, new DiagnosticPair(session, correlation));
    }

    private static void attachExistingVisualCause(Level level, BlockPos pos,
            long session, long correlation) {
        if (!diagnosticCurrent(correlation, session)) return;
        // Tags the block's existing terrain visuals. If the position is also dirty in the same
        // chunk generation, its pending refresh carries the cause as well.
        SmoothTerrainManager.get().attachDiagnosticCauseForBlock(
                level, pos, session, correlation);
        long key = pos.asLong();
        WeakReference<Object> dirtyChunk = DIRTY_POSITIONS.get(key);
        if (dirtyChunk != null && dirtyChunk.get() == loadedChunkIdentity(level, pos)) {
            rememberDirtyDiagnostic(key, session, correlation);
        }
    }

    /**
     * Marks a position dirty so its next visual refresh carries the given
     * diagnostic cause.
     */
    private static void primeDeferredVisualCause(Level level, BlockPos pos,
            long session, long correlation) {
        // Unlike deferVisualRefresh, this always replaces the entry with the current chunk object,
        // even when the position is already dirty.
        if (!diagnosticCurrent(correlation, session)) return;
        Object chunkIdentity = loadedChunkIdentity(level, pos);
        if (chunkIdentity == null) return;
        long key = pos.asLong();
        WeakReference<Object> current = DIRTY_POSITIONS.get(key);
        if (current == null && DIRTY_POSITIONS.size() >= MAX_DIRTY_POSITIONS)
            flushVisualRefreshes(level);
        DIRTY_POSITIONS.put(key, new WeakReference<>(chunkIdentity));
        rememberDirtyDiagnostic(key, session, correlation);
    }

    /**
     * The chunk is found from block coordinates with >> 4, an arithmetic floor division. Example:
     * x = -1 gives chunk -1, not 0.
     */
    private static void removeDirtyGeneration(int chunkX, int chunkZ,
            Object lifecycleIdentity, boolean removeMatchingIdentity) {
        Iterator<Map.Entry<Long, WeakReference<Object>>> iterator = DIRTY_POSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, WeakReference<Object>> entry = iterator.next();
            BlockPos pos = BlockPos.of(entry.getKey());
            if ((pos.getX() >> 4) != chunkX || (pos.getZ() >> 4) != chunkZ) continue;
            boolean matches = entry.getValue().get() == lifecycleIdentity;
            // True removes entries tagged with the given object; false removes entries tagged with
            // any other object, including cleared references.
            if (matches == removeMatchingIdentity) {
                iterator.remove();
                DIRTY_DIAGNOSTIC_CAUSES.remove(entry.getKey());
            }
        }
    }

    /**
     * Trace detail string: position, kind, epoch, revision and patch dimensions.
     */
    private static String packetDetails(SculptVolumeDeltaPacket packet) {
        return "pos=" + packet.pos().asLong() + ";kind=" + packet.kind()
                + ";epoch=" + packet.epoch() + ";revision=" + packet.revision()
                + ";patch=" + packet.patch().width() + "x" + packet.patch().height()
                + "x" + packet.patch().depth();
    }

    private static void traceClientSync(long session, long correlation, long started,
            String phase, String details) {
        if (!diagnosticCurrent(correlation, session)) return;
        // Elapsed time is clamped at 0. Callers that pass started = 0 only do so with correlation
        // 0, which returns above.
        SurfaceDiagnosticApi.timedEventForSession(session, "client_sync", phase,
                correlation, Math.max(0L, System.nanoTime() - started), details);
    }

    /**
     * Correlation comes first in the parameter list; every caller here passes (correlation,
     * session).
     */
    private static boolean diagnosticCurrent(long correlation, long session) {
        return correlation != 0L
                && session != 0L
                && SurfaceDiagnosticApi.isActive()
                && SurfaceDiagnosticApi.currentSessionId() == session;
    }

    /**
     * With load set to false, getChunk returns only a chunk already loaded to FULL, else null, and
     * never triggers loading. The returned object's identity serves as the chunk generation tag.
     */
    private static Object loadedChunkIdentity(Level level, BlockPos pos) {
        return level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                ChunkStatus.FULL, false);
    }

    private static void ensureLevel(Level level) {
        // Compared by identity; the same level keeps all state.
        if (activeLevel.get() == level) return;
        clearAll();
        activeLevel = new WeakReference<>(level);
    }

    /**
     * Drops all queued work and resets the request budget and rotation cursors. Outstanding server
     * requests are not tracked after this.
     */
    private static void clearAll() {
        PENDING.clear();
        RECOVERY_TICKETS.clear();
        PENDING_BATCHES.clear();
        DIRTY_POSITIONS.clear();
        DIRTY_DIAGNOSTIC_CAUSES.clear();
        activeLevel.clear();
        activeLevel = new WeakReference<>(null);
        requestTick = Long.MIN_VALUE;
        requestsThisTick = 0;
        requestWindowStart = Long.MIN_VALUE;
        requestsThisWindow = 0;
        retryCursor = 0;
        ticketCursor = 0;
    }

    /**
     * Revision-ordered deltas waiting for one position, valid only for one kind, epoch and chunk
     * object.
     */
    private static final class PendingChain {
        private final BlockPos pos;
        private final long chunkKey;
        private final byte kind;
        private final long epoch;
        private final WeakReference<Object> chunkIdentity;
        private final long firstQueuedTick;
        /**
         * Keyed by revision, so firstEntry is always the next revision to try.
         */
        private final TreeMap<Long, SculptVolumeDeltaPacket> patches = new TreeMap<>();
        /**
         * Highest revision ever queued, kept even after its patch is dropped or applied; recovery
         * floors and tickets use it.
         */
        private long highestSeenRevision;
        private boolean recoveryRequired;
        /**
         * drain does not report completion while recovery is required and the local revision is
         * below this floor.
         */
        private long recoveryFloorRevision;
        /**
         * MIN_VALUE means no request has been sent yet; it also serves eviction as proof that a
         * request went out.
         */
        private long lastRequestTick = Long.MIN_VALUE;

        private PendingChain(BlockPos pos, byte kind, long epoch, Object chunkIdentity, long firstQueuedTick) {
            this.pos = pos;
            // Used by the chunk attach and unload filters to find a chain's chunk without a
            // BlockPos conversion.
            this.chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            this.kind = kind;
            this.epoch = epoch;
            this.chunkIdentity = new WeakReference<>(chunkIdentity);
            this.firstQueuedTick = firstQueuedTick;
        }

        private boolean matchesChunk(Object candidate) {
            return candidate != null && chunkIdentity.get() == candidate;
        }
    }

    /** Recovery state kept for a position after its pending chain or batch was dropped. */
    private static final class RecoveryTicket {
        private final BlockPos pos;
        private final long chunkKey;
        private final byte kind;
        private final long epoch;
        private final WeakReference<Object> chunkIdentity;
        private long highestRevision;
        private boolean blockStateRecovery;
        private long diagnosticSession;
        private long diagnosticCorrelation;
        /**
         * Set whenever drainRecoveryTickets sends a request for this ticket.
         */
        private boolean requestSent;

        private RecoveryTicket(BlockPos pos, byte kind, long epoch, Object chunkIdentity,
                long highestRevision, boolean blockStateRecovery,
                long diagnosticSession, long diagnosticCorrelation) {
            this.pos = pos;
            this.chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            this.kind = kind;
            this.epoch = epoch;
            this.chunkIdentity = new WeakReference<>(chunkIdentity);
            // Negative revisions are clamped to 0.
            this.highestRevision = Math.max(0L, highestRevision);
            this.blockStateRecovery = blockStateRecovery;
            // The cause is stored only if it is current; later merges may replace it.
            rememberCause(diagnosticSession, diagnosticCorrelation);
        }

        private void rememberCause(long session, long correlation) {
            if (!diagnosticCurrent(correlation, session)) return;
            this.diagnosticSession = session;
            this.diagnosticCorrelation = correlation;
        }

        private boolean matches(byte candidateKind, long candidateEpoch, Object candidateChunk) {
            return kind == candidateKind && epoch == candidateEpoch && matchesChunk(candidateChunk);
        }

        private boolean matchesChunk(Object candidate) {
            return candidate != null && chunkIdentity.get() == candidate;
        }

        /**
         * The entity must be ready for deltas and have epoch 0 or the ticket's epoch.
         */
        private boolean acceptsAuthoritativeEntity(BlockEntity blockEntity) {
            if (!matchesReadyEntity(kind, blockEntity)) return false;
            long liveEpoch = localEpoch(blockEntity);
            return liveEpoch == 0L || liveEpoch == epoch;
        }
    }

    /**
     * Record equality lets equal pairs group positions in flushVisualRefreshes.
     */
    private record DiagnosticPair(long session, long correlation) {
        private static final DiagnosticPair NONE = new DiagnosticPair(0L, 0L);
    }

    private static final class PendingBatch {
        private final List<PendingBatchMember> members;
        private final long firstQueuedTick;
        private final long diagnosticCorrelation;
        private final long diagnosticStarted;
        private final long diagnosticSession;

        private PendingBatch(List<PendingBatchMember> members, long firstQueuedTick,
                long diagnosticCorrelation, long diagnosticStarted, long diagnosticSession) {
            // The list itself cannot change, but its members stay mutable and are updated in place
            // by preflight and apply.
            this.members = List.copyOf(members);
            this.firstQueuedTick = firstQueuedTick;
            this.diagnosticCorrelation = diagnosticCorrelation;
            this.diagnosticStarted = diagnosticStarted;
            this.diagnosticSession = diagnosticSession;
        }

        private boolean allRetired() {
            for (PendingBatchMember member : members) {
                if (!member.retired) return false;
            }
            return true;
        }
    }

    private static final class PendingBatchMember {
        private final byte kind;
        private final SculptVolumeBatchPacket.Entry entry;
        private final long chunkKey;
        private final WeakReference<Object> chunkIdentity;
        /**
         * Once set, the member is skipped by preflight, apply, fences and recovery.
         */
        private boolean retired;
        /**
         * Set by observeBatchSnapshot. It lets preflight retire a member whose epoch no longer
         * matches instead of requesting again.
         */
        private boolean authoritativeSnapshotObserved;
        private boolean needsCarrierInstall;
        private boolean needsCarrierRemoval;
        /**
         * Block state expected at the position when staging writes; null means no chunk write is
         * staged.
         */
        private BlockState mutationSourceState;
        /**
         * Entity expected at the position when staging writes; null for a removal from the
         * original state or an install.
         */
        private BlockEntity mutationSourceEntity;
        private long lastRequestTick = Long.MIN_VALUE;
        /**
         * Entity that receives the volume data in applyReadyBatch, set by preflight or by the
         * carrier install pass.
         */
        private BlockEntity readyEntity;

        private PendingBatchMember(byte kind, SculptVolumeBatchPacket.Entry entry,
                Object chunkIdentity) {
            this.kind = kind;
            this.entry = entry;
            this.chunkKey = ChunkPos.asLong(entry.pos().getX() >> 4, entry.pos().getZ() >> 4);
            this.chunkIdentity = new WeakReference<>(chunkIdentity);
        }

        private boolean matchesChunk(Object candidate) {
            return candidate != null && chunkIdentity.get() == candidate;
        }
    }
}
