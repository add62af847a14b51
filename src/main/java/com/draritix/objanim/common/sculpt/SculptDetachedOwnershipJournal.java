/*
 * Keeps, per server level, an in-memory mirror of a durable journal of detached-volume ownership
 * records and quota receipts, loaded lazily by state() from a store scan and rebuilt into chunk,
 * position and UUID indexes. Callers move a transaction through prepare, commit and
 * installReceipt, then through transitionReceipt and finishReceipt. Each step writes through the
 * store first and changes the in-memory maps only once the outcome shows the write moved. An
 * uncertain outcome marks the level unhealthy, so later mutations are refused. Game events feed
 * transaction ids into a recovery queue, which the post-tick handler drains one attempt per tick
 * through the recovery coordinators with backoff, and three volatile flags summarise all levels so
 * the handlers can return before any map lookup.
 */
package com.draritix.objanim.common.sculpt;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/// Per-level ownership journal for detached volumes: durable records, quota receipts, their
/// indexes and the bounded recovery queue that drives them.
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
final class SculptDetachedOwnershipJournal {
    /**
     * Caps the records held per level and the record list accepted by ownershipSetsAreDisjoint;
     * prepare and canAdmit refuse once eight records are present.
     */
    private static final int MAX_RECORDS = 8;
    /**
     * Read only by processRecovery, where it bounds the loop to this many queue entries per tick.
     */
    private static final int MAX_RECOVERY_ATTEMPTS_PER_TICK = 1;
    /**
     * A transaction may take eight RETRY outcomes in a row; the ninth makes
     * nextTransientRecoveryFailureCount return 9, which transientRecoveryRetryAllowed refuses, and
     * the level is quarantined.
     */
    private static final int MAX_TRANSIENT_RECOVERY_RETRIES = 8;
    private static final int MAX_PENDING_FULL_RECORDS = MAX_RECORDS;
    /**
     * Delay in game ticks that waitForLoadRetryTick adds after a WAIT_FOR_LOAD outcome.
     */
    static final int WAIT_FOR_LOAD_RETRY_TICKS = 20;
    /**
     * Weak keys let an entry go once its level is no longer reachable; onLevelUnload also removes
     * it explicitly, and values are created only by state().
     */
    private static final Map<ServerLevel, State> LEVELS = new WeakHashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cross-level summaries recomputed by refreshGlobalFastPaths; the chunk, tick and item-join
     * handlers read them to skip the map lookup when no loaded level has matching work.
     */
    private static volatile boolean mayHaveFullRecords;
    private static volatile boolean mayHaveReceiptWork;
    private static volatile boolean mayHaveRecoveryWork;

    private SculptDetachedOwnershipJournal() {
    }

    /**
     * Outcome of prepare: MOVED_UNCERTAIN means the store write may have landed, so the record
     * stays reserved in memory and the level is quarantined.
     */
    enum PrepareStatus { REJECTED, VERIFIED, MOVED_UNCERTAIN }
    /**
     * ownsPostState is true for both moved outcomes, while only VERIFIED reports a confirmed write
     * that publicationSafe accepts.
     */
    enum CommitStatus {
        REJECTED, VERIFIED, COMMITTED_UNCERTAIN;
        boolean ownsPostState() { return this != REJECTED; }
        boolean publicationSafe() { return this == VERIFIED; }
    }
    /**
     * RETRY means the store reported that nothing moved for a transient reason; VERIFIED and
     * MOVED_UNCERTAIN both count as a durable decision the caller now owns.
     */
    enum ReceiptStatus {
        REJECTED, RETRY, VERIFIED, MOVED_UNCERTAIN;
        boolean ownsDurableTerminalDecision() { return this == VERIFIED || this == MOVED_UNCERTAIN; }
    }

    static final class UncertainWriteException extends RuntimeException {
        UncertainWriteException(String message) { super(message); }
    }

    /**
     * Previews prepare's gates without a record, plus a quotaHealthy check. The per-tick admission
     * stamp and the receipt cap of 256 are tested as in prepare. The final reconcileQuota runs
     * only when every cheaper gate passed, and a failed reconcile clears quotaHealthy as a side
     * effect.
     */
    static boolean canAdmit(ServerLevel level) {
        State state = state(level);
        return state != null
                && state.healthy
                && state.quotaHealthy
                && state.records.size() < MAX_RECORDS
                && state.lastAdmissionGameTime != level.getGameTime()
                && state.receipts.size() < 256
                && state.reconcileQuota(level);
    }

    /**
     * Rejects when the level is unknown or unhealthy, when the transaction id is already a record
     * or a receipt, or when a record was already admitted this game tick. It also rejects when the
     * record would reuse a child UUID or source position held by another claim, or when the record
     * or receipt caps are reached. Only then is the store written.
     */
    static PrepareStatus prepare(ServerLevel level, SculptDetachedOwnershipRecord record) {
        State state = state(level);
        if (state == null || !state.healthy || record == null
                || state.records.size() >= MAX_RECORDS
                || state.records.containsKey(record.transactionId())
                || state.receipts.containsKey(record.transactionId())
                || state.lastAdmissionGameTime == level.getGameTime()
                || state.receipts.size() >= 256
                || !state.reconcileQuota(level)
                || !state.childUuidsAvailable(record)
                || !state.sourcePositionsAvailable(record)) return PrepareStatus.REJECTED;
        // The store write happens before any in-memory change, so a REJECTED result leaves every
        // map untouched. Adding the id to runtimeTransactions keeps the record out of recovery and
        // out of the quota counts while its caller still drives it.
        SculptDetachedOwnershipJournalStore.WriteOutcome outcome = state.store.writePreparedOutcome(record);
        if (outcome == SculptDetachedOwnershipJournalStore.WriteOutcome.VERIFIED) {
            state.records.put(record.transactionId(), record);
            state.indexRecord(record);
            state.runtimeTransactions.add(record.transactionId());
            // Stamping the tick here makes both canAdmit and prepare refuse any further admission
            // until the game time advances.
            state.lastAdmissionGameTime = level.getGameTime();
            state.fullRecordSetChanged(level);
            return PrepareStatus.VERIFIED;
        }
        if (outcome.moved()) {
            // The write may or may not have landed. Keep every possible durable claim reserved and
            // stop accepting mutations in this dimension.
            state.records.put(record.transactionId(), record);
            state.indexRecord(record);
            state.runtimeTransactions.add(record.transactionId());
            // The admission tick is not stamped on this path; the unhealthy flag alone now blocks
            // every further prepare for this level.
            state.healthy = false;
            state.fullRecordSetChanged(level);
            return PrepareStatus.MOVED_UNCERTAIN;
        }
        return PrepareStatus.REJECTED;
    }

    /**
     * Replaces a PREPARED record with its COMMITTED form. The argument must already be COMMITTED
     * and the stored record PREPARED for the same transaction, so a repeated commit is rejected.
     * NOT_MOVED leaves the prepared record in place. Both moved outcomes swap the record in, and
     * MOVED_UNCERTAIN also quarantines the level.
     */
    static CommitStatus commit(ServerLevel level, SculptDetachedOwnershipRecord record) {
        State state = state(level);
        if (state == null || !state.healthy || record == null
                || record.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED) return CommitStatus.REJECTED;
        SculptDetachedOwnershipRecord existing = state.records.get(record.transactionId());
        if (existing == null || existing.phase() != SculptDetachedOwnershipRecord.Phase.PREPARED) return CommitStatus.REJECTED;
        SculptDetachedOwnershipJournalStore.WriteOutcome outcome = state.store.writeCommittedOutcome(record);
        if (outcome == SculptDetachedOwnershipJournalStore.WriteOutcome.NOT_MOVED) return CommitStatus.REJECTED;
        // Only the record value is swapped; the indexes built by prepare are not rebuilt here and
        // stay keyed by the same transaction id.
        state.records.put(record.transactionId(), record);
        if (outcome == SculptDetachedOwnershipJournalStore.WriteOutcome.MOVED_UNCERTAIN) {
            state.markUnhealthy(level);
            return CommitStatus.COMMITTED_UNCERTAIN;
        }
        return CommitStatus.VERIFIED;
    }

    /**
     * Converts a COMMITTED record into its quota receipt, handing the transaction over from the
     * record maps to the receipt maps.
     */
    static ReceiptStatus installReceipt(ServerLevel level, SculptDetachedQuotaReceipt receipt) {
        State state = state(level);
        if (state == null || !state.healthy || receipt == null) return ReceiptStatus.REJECTED;
        SculptDetachedOwnershipRecord existing = state.records.get(receipt.transactionId());
        SculptDetachedQuotaReceipt installed = state.receipts.get(receipt.transactionId());
        // Replay case: once the record is gone and an identical receipt is installed, a second
        // call answers VERIFIED without writing again.
        if (existing == null && receipt.sameReceipt(installed)) return ReceiptStatus.VERIFIED;
        // Otherwise the receipt must equal the one derived from the committed record at the same
        // generation. For example, a record at generation 3 cannot be converted by a receipt that
        // claims generation 2.
        if (existing == null
                || existing.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                || existing.generation() != receipt.generation()
                || !SculptDetachedQuotaReceipt.fromCommitted(existing).sameReceipt(receipt)) return ReceiptStatus.REJECTED;
        SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome outcome = state.store.writeReceiptOutcome(receipt);
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.STRUCTURAL_REJECT) return ReceiptStatus.REJECTED;
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.RETRYABLE_NOT_MOVED) return ReceiptStatus.RETRY;
        // Past this point the store moved, so the record, its indexes, its runtime ownership and
        // its recovery state are dropped. The receipt then takes over the same transaction id for
        // either remaining outcome, including the uncertain one.
        state.records.remove(receipt.transactionId());
        state.deindexRecord(existing);
        state.runtimeTransactions.remove(receipt.transactionId());
        state.removeRecovery(receipt.transactionId());
        state.receipts.put(receipt.transactionId(), receipt);
        state.indexReceipt(receipt);
        state.fullRecordSetChanged(level);
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.MOVED_UNCERTAIN) {
            state.markUnhealthy(level);
            return ReceiptStatus.MOVED_UNCERTAIN;
        }
        return ReceiptStatus.VERIFIED;
    }

    /**
     * Compare-and-swap on a receipt: the installed receipt must still equal expected, expected
     * must permit the change to next, and next may not claim UUIDs held by any record or any other
     * receipt.
     */
    static ReceiptStatus transitionReceipt(ServerLevel level, SculptDetachedQuotaReceipt expected, SculptDetachedQuotaReceipt next) {
        State state = state(level);
        if (state == null || !state.healthy || expected == null || next == null) {
            return ReceiptStatus.REJECTED;
        }
        SculptDetachedQuotaReceipt current = state.receipts.get(expected.transactionId());
        if (!expected.sameReceipt(current) || !expected.canTransitionTo(next)
                || !state.receiptUuidsAvailable(current, next)) {
            return ReceiptStatus.REJECTED;
        }
        SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome outcome =
                state.store.writeReceiptOutcome(next);
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.STRUCTURAL_REJECT) {
            return ReceiptStatus.REJECTED;
        }
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.RETRYABLE_NOT_MOVED) {
            return ReceiptStatus.RETRY;
        }
        // Indexes are swapped old-then-new, so chunk and replacement entries of the old receipt
        // that next no longer lists disappear.
        state.deindexReceipt(current);
        state.receipts.put(next.transactionId(), next);
        state.indexReceipt(next);
        if (next.hasPendingMovement() || next.hasTerminalWork()) {
            // Pending work gets its recovery owner before the outcome is reported.
            state.enqueueRecovery(next.transactionId());
        }
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptWriteOutcome.MOVED_UNCERTAIN) {
            state.markUnhealthy(level);
            return ReceiptStatus.MOVED_UNCERTAIN;
        }
        // The transition is already durable, so a quota miss fails closed instead of reporting
        // that nothing moved.
        if (!state.reconcileQuota(level)) {
            state.markUnhealthy(level);
            return ReceiptStatus.MOVED_UNCERTAIN;
        }
        // Only the verified path re-evaluates the section-load bridge here; the uncertain paths
        // already unregistered it through markUnhealthy.
        state.fullRecordSetChanged(level);
        return ReceiptStatus.VERIFIED;
    }

    /**
     * Ends a released receipt. finishReleased either drops it entirely or yields a survivor
     * receipt for the same transaction, and that survivor must not collide with claims held
     * elsewhere.
     */
    static ReceiptStatus finishReceipt(ServerLevel level, SculptDetachedQuotaReceipt expectedReleased) {
        State state = state(level);
        if (state == null || !state.healthy || expectedReleased == null || !expectedReleased.released()) {
            return ReceiptStatus.REJECTED;
        }
        SculptDetachedQuotaReceipt current = state.receipts.get(expectedReleased.transactionId());
        if (!expectedReleased.sameReceipt(current)) return ReceiptStatus.REJECTED;
        Optional<SculptDetachedQuotaReceipt> survivor;
        try {
            survivor = current.finishReleased();
        } catch (RuntimeException malformed) {
            return ReceiptStatus.REJECTED;
        }
        if (survivor.isPresent() && !state.receiptUuidsAvailable(current, survivor.orElseThrow())) {
            return ReceiptStatus.REJECTED;
        }
        SculptDetachedOwnershipJournalStore.ReceiptFinishOutcome outcome =
                state.store.finishReceiptOutcome(current, survivor);
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptFinishOutcome.STRUCTURAL_REJECT) return ReceiptStatus.REJECTED;
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptFinishOutcome.RETRYABLE_UNCHANGED) return ReceiptStatus.RETRY;
        // From here the store changed. The current receipt's indexes go, the survivor is installed
        // if there is one, and recovery state is cleared even if the survivor still has work.
        state.deindexReceipt(current);
        state.receipts.remove(current.transactionId());
        if (survivor.isPresent()) {
            SculptDetachedQuotaReceipt next = survivor.orElseThrow();
            state.receipts.put(next.transactionId(), next);
            state.indexReceipt(next);
        }
        state.removeRecovery(current.transactionId());
        // The finish is already durable, so a failed quota reconcile reports an uncertain move
        // rather than not-moved.
        boolean quotaReconciled = state.reconcileQuota(level);
        if (outcome == SculptDetachedOwnershipJournalStore.ReceiptFinishOutcome.MOVED_UNCERTAIN) {
            state.markUnhealthy(level);
            return ReceiptStatus.MOVED_UNCERTAIN;
        }
        if (!quotaReconciled) {
            state.markUnhealthy(level);
            return ReceiptStatus.MOVED_UNCERTAIN;
        }
        state.fullRecordSetChanged(level);
        return ReceiptStatus.VERIFIED;
    }

    /**
     * Returns null rather than possibly stale data once the level is unhealthy.
     */
    static SculptDetachedQuotaReceipt receipt(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state == null || !state.healthy || transactionId == null ? null : state.receipts.get(transactionId);
    }

    /// Moves a compact live receipt into retirement once the source's payload and harvest credits
    /// exactly match the retirement's material and output mass.
    static ReceiptStatus beginRetirement(ServerLevel level, SculptDebrisEntity source,
            SculptDetachedQuotaReceipt.Retirement retirement) {
        // Refuses unless both the journal and the quota union are healthy and the source is a
        // standalone, unremoved entity with no vehicle and no passengers.
        State state = state(level);
        if (state == null || !state.healthy || !state.quotaHealthy || source == null || retirement == null
                || source.isRemoved() || !source.hasQuotaReceipt()
                || source.isPassenger() || !source.getPassengers().isEmpty()) return ReceiptStatus.REJECTED;
        SculptDetachedQuotaReceipt current = state.receipts.get(source.quotaReceiptTransactionId());
        SculptDetachedQuotaReceipt.Child child = current == null
                ? null : current.child(source.getUUID());
        ChunkPos actual = new ChunkPos(source.blockPosition());
        // The receipt must be LIVE with no pending movement, and the source must be a compact
        // child whose candidate chunks include the chunk it stands in.
        if (current == null || !current.live() || current.hasPendingMovement() || child == null
                || !child.compact() || !child.containsChunk(actual) || !source.quotaReceiptIdentityMatches(current)) {
            return ReceiptStatus.REJECTED;
        }
        // next is built before the mass check so validateRetirement can inspect the proposed
        // retiring receipt and supply the material the source must match.
        SculptDetachedQuotaReceipt next = current.beginRetiring(retirement);
        SculptDetachedRetiringItems.Validation validation =
                next == null ? null : SculptDetachedRetiringItems.validateRetirement(level, next);
        SculptDetachedVolumePayload payload = source.getVolumetricPayload();
        List<SculptDebrisEntity.HarvestCredit> credits = source.detachedHarvestCredits();
        // Mass check example: a payload of 40 units with credits of 10 and 5 in the same material
        // sums to 55, which must equal exactOutputMassUnits. A credit in another material, a null
        // credit, a null credit list or an int overflow fails the check.
        int creditedMass = 0;
        boolean sourceMaterialExact = validation != null && payload != null
                && payload.structuralMaterial().equals(validation.material())
                && credits != null;
        if (sourceMaterialExact) {
            try {
                for (SculptDebrisEntity.HarvestCredit credit : credits) {
                    if (credit == null || !credit.material().equals(validation.material())) {
                        sourceMaterialExact = false;
                        break;
                    }
                    creditedMass = Math.addExact(creditedMass, credit.massUnits());
                }
                sourceMaterialExact &= Math.addExact(payload.exactMassUnits(), creditedMass)
                        == retirement.exactOutputMassUnits();
            } catch (ArithmeticException overflow) {
                sourceMaterialExact = false;
            }
        }
        // A null next is a structural rejection. A failed validation, a mass mismatch or a
        // durability step already spent this tick answers RETRY. The step is claimed here, so it
        // is used up for this tick even if transitionReceipt then answers RETRY.
        if (next == null || validation == null || !sourceMaterialExact
                || !state.claimReceiptDurabilityStep(level.getGameTime())) {
            return next == null ? ReceiptStatus.REJECTED : ReceiptStatus.RETRY;
        }
        ReceiptStatus status = transitionReceipt(level, current, next);
        // Verified and uncertain retirements both hold the source entity. Only the verified one
        // queues recovery here, though transitionReceipt may already have queued it when next has
        // terminal work.
        if (status == ReceiptStatus.VERIFIED) {
            source.holdForOwnershipRecovery();
            state.enqueueRecovery(next.transactionId());
        } else if (status == ReceiptStatus.MOVED_UNCERTAIN) {
            source.holdForOwnershipRecovery();
        }
        return status;
    }

    /// Approves a receipt entity's move between chunks only when its receipt covers the
    /// destination, durably expanding a compact child's candidate chunks when needed.
    static boolean prepareReceiptChunkMove(SculptDebrisEntity entity, ChunkPos from,
            ChunkPos prospective) {
        // Same-chunk moves are always allowed; anything without a server level is refused.
        if (entity == null || from == null || prospective == null || from.equals(prospective)
                || !(entity.level() instanceof ServerLevel level)) return from != null && from.equals(prospective);
        // Any cross-chunk move of a receipt entity needs a healthy journal and quota union and an
        // entity that rides nothing and carries nothing.
        State state = state(level);
        if (state == null || !state.healthy || !state.quotaHealthy || !entity.hasQuotaReceipt()
                || entity.isPassenger() || !entity.getPassengers().isEmpty()) return false;
        SculptDetachedQuotaReceipt current = state.receipts.get(entity.quotaReceiptTransactionId());
        SculptDetachedQuotaReceipt.Child child =
                current == null ? null : current.child(entity.getUUID());
        if (current == null || !current.live() || child == null || !entity.quotaReceiptIdentityMatches(current)) return false;
        // A non-compact child must already cover both chunks; a compact one is expanded from `from`.
        if (!child.compact()) return child.containsChunk(from) && child.containsChunk(prospective);
        // A compact child spends the tick's single durability step before its expansion is
        // computed, so at most one compact expansion is approved per tick.
        if (!child.containsChunk(from) || !state.claimReceiptDurabilityStep(level.getGameTime())) return false;
        SculptDetachedQuotaReceipt expanded = current.expandCandidate(entity.getUUID(), from, prospective);
        if (expanded == null) return false;
        ReceiptStatus status = transitionReceipt(level, current, expanded);
        // Only a verified write permits the move; RETRY and uncertain outcomes refuse it.
        return status == ReceiptStatus.VERIFIED;
    }

    /// Called after a receipt entity changed chunks; holds it for recovery when the receipt covers
    /// its new chunk, otherwise quarantines it and the journal.
    static void receiptChunkMoveCompleted(SculptDebrisEntity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level) || !entity.hasQuotaReceipt()) return;
        State state = state(level);
        SculptDetachedQuotaReceipt receipt =
                state == null || !state.healthy ? null : state.receipts.get(entity.quotaReceiptTransactionId());
        SculptDetachedQuotaReceipt.Child child =
                receipt == null ? null : receipt.child(entity.getUUID());
        // The new chunk is recomputed from the entity's current position rather than taken from
        // the caller.
        ChunkPos actual = new ChunkPos(entity.blockPosition());
        // A child still marked compact, or one whose candidate chunks miss the new chunk, is
        // handled like a missing receipt, and both the entity and the level are quarantined.
        if (receipt == null || !receipt.live() || child == null || child.compact()
                || !child.containsChunk(actual) || !entity.quotaReceiptIdentityMatches(receipt)) {
            entity.quarantineInvalidOwnershipReceipt();
            if (state != null) state.markUnhealthy(level);
            return;
        }
        entity.holdForOwnershipRecovery();
        state.enqueueRecovery(receipt.transactionId());
    }

    /**
     * Exposes the per-tick durability step to callers that publish receipt changes themselves; it
     * answers false for an unknown or unhealthy level and otherwise stamps the current game time.
     */
    static boolean claimReceiptDurabilityStep(ServerLevel level) {
        State state = state(level);
        return state != null && state.claimReceiptDurabilityStep(level.getGameTime());
    }

    // In-memory checkpoints that recovery consults to avoid repeating work for a transaction.
    static boolean movementCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state != null && state.movementCheckpointed.contains(transactionId);
    }

    /**
     * These checkpoint sets are never persisted. removeRecovery clears all four for a transaction
     * when its recovery ends or its record or receipt is removed.
     */
    static void markMovementCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        if (state != null) state.movementCheckpointed.add(transactionId);
    }

    static boolean movementStaleCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state != null && state.movementStaleCheckpointed.contains(transactionId);
    }

    static void markMovementStaleCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        if (state != null) state.movementStaleCheckpointed.add(transactionId);
    }

    static boolean retirementHeldCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state != null && state.retirementHeldCheckpointed.contains(transactionId);
    }

    static void markRetirementHeldCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        if (state != null) state.retirementHeldCheckpointed.add(transactionId);
    }

    static boolean retirementCleanCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state != null && state.retirementCleanCheckpointed.contains(transactionId);
    }

    static void markRetirementCleanCheckpointed(ServerLevel level, UUID transactionId) {
        State state = state(level);
        if (state != null) state.retirementCleanCheckpointed.add(transactionId);
    }

    /**
     * Answers -1 both for an unknown or unhealthy level and when the summed count overflows or
     * passes its cap, so callers see one refusal value.
     */
    static int receiptEntityCount(ServerLevel level) {
        State state = state(level);
        return state == null || !state.healthy ? -1 : state.ownedEntityCount();
    }

    static int receiptSurfaceQuadCount(ServerLevel level) {
        State state = state(level);
        return state == null || !state.healthy ? -1 : state.ownedSurfaceQuadCount();
    }

    /**
     * Quarantining only flips healthy and unregisters the bridge. The maps are kept, but every
     * healthy-gated query then answers null, false or -1.
     */
    static void quarantine(ServerLevel level) {
        State state = state(level);
        if (state != null) state.markUnhealthy(level);
    }

    /**
     * Deletes a PREPARED record that its caller abandons. A failed delete leaves the record
     * reserved in memory and quarantines the level, because the store may still hold it.
     */
    static void abortPrepared(ServerLevel level, UUID transactionId) {
        State state = state(level);
        if (state == null || !state.healthy || transactionId == null) return;
        SculptDetachedOwnershipRecord existing = state.records.get(transactionId);
        if (existing == null || existing.phase() != SculptDetachedOwnershipRecord.Phase.PREPARED) return;
        if (state.store.delete(transactionId)) {
            state.records.remove(transactionId);
            state.deindexRecord(existing);
            state.runtimeTransactions.remove(transactionId);
            state.removeRecovery(transactionId);
            state.fullRecordSetChanged(level);
        } else {
            state.markUnhealthy(level);
        }
    }

    /// Erases a PREPARED record once recovery is finished with it; a failed delete quarantines.
    static boolean finishPreparedRecovery(ServerLevel level, UUID transactionId) {
        // Returns false without deleting when the record is missing or no longer PREPARED. After
        // removal the quota union is reconciled, and that result only affects quotaHealthy, not
        // the return value.
        State state = state(level);
        if (state == null || !state.healthy || transactionId == null) return false;
        SculptDetachedOwnershipRecord record = state.records.get(transactionId);
        if (record == null || record.phase() != SculptDetachedOwnershipRecord.Phase.PREPARED) return false;
        if (!state.store.delete(transactionId)) {
            state.markUnhealthy(level);
            return false;
        }
        state.records.remove(transactionId);
        state.deindexRecord(record);
        state.runtimeTransactions.remove(transactionId);
        state.removeRecovery(transactionId);
        state.fullRecordSetChanged(level);
        state.reconcileQuota(level);
        return true;
    }

    /// Re-validates the quota union after recovery changed a receipt.
    static boolean reconcileRecoveredReceipt(ServerLevel level) {
        State state = state(level);
        return state != null && state.healthy && state.reconcileQuota(level);
    }

    /// Reports whether a source position is claimed by a record; unknown or unhealthy state answers true.
    static boolean ownsSource(ServerLevel level, BlockPos pos) {
        State state = state(level);
        if (state == null || !state.healthy || pos == null) return true;
        // Positions are keyed by BlockPos.asLong, matching how indexRecord stores them.
        long packed = pos.asLong();
        Set<UUID> owners = state.sourcePositions.get(packed);
        return owners != null && !owners.isEmpty();
    }

    /// Reports whether a position is indexed as a source of a full record in a healthy journal.
    static boolean isIndexedFullWalSource(ServerLevel level, BlockPos pos) {
        State state = state(level);
        return state != null && state.healthy && pos != null && state.sourcePositions.containsKey(pos.asLong());
    }

    static SculptDetachedOwnershipRecord record(ServerLevel level, UUID transactionId) {
        State state = state(level);
        return state == null || !state.healthy || transactionId == null ? null : state.records.get(transactionId);
    }

    static boolean isCommitted(ServerLevel level, UUID transactionId, int generation) {
        SculptDetachedOwnershipRecord record = record(level, transactionId);
        // Both phase and generation must match, so a COMMITTED record at generation 4 does not
        // satisfy a check for generation 3.
        return record != null && record.phase() == SculptDetachedOwnershipRecord.Phase.COMMITTED && record.generation() == generation;
    }

    /// Checks that records and receipts claim disjoint source positions and child/replacement UUIDs,
    /// and that no record is in the LIVE phase.
    static boolean ownershipSetsAreDisjoint(List<SculptDetachedOwnershipRecord> records,
            List<SculptDetachedQuotaReceipt> receipts) {
        // Null lists or more than MAX_RECORDS records fail outright. Source positions must be
        // unique across all records. Child UUIDs must be unique across record children, receipt
        // children and the replacements of receipts with terminal work, all tracked in one shared
        // set.
        if (records == null || receipts == null || records.size() > MAX_RECORDS) {
            return false;
        }
        HashSet<Long> sourcePositions = new HashSet<>();
        HashSet<UUID> childIds = new HashSet<>();
        for (SculptDetachedOwnershipRecord record : records) {
            if (record == null || record.phase() == SculptDetachedOwnershipRecord.Phase.LIVE) return false;
            for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
                if (!sourcePositions.add(source.pos().asLong())) return false;
            }
            for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                if (!childIds.add(child.uuid())) return false;
            }
        }
        for (SculptDetachedQuotaReceipt receipt : receipts) {
            if (receipt == null) return false;
            for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
                if (!childIds.add(child.uuid())) return false;
            }
            if (receipt.hasTerminalWork()) {
                for (SculptDetachedQuotaReceipt.Replacement replacement : receipt.retirement().replacements()) {
                    if (!childIds.add(replacement.uuid())) return false;
                }
            }
        }
        return true;
    }

    /// A journal child matches when its indexed and bound transaction and generation agree and
    /// its immutable image was verified.
    static boolean journalChildIndexMatches(UUID indexedTransaction, UUID boundTransaction, int indexedGeneration,
            int boundGeneration, boolean immutableImageMatches) {
        // A generation of 0 or below never matches even when both sides agree. Indexed and bound
        // generation 2 with a verified image matches, while generation 0 with a verified image
        // does not.
        return indexedTransaction != null
                && indexedTransaction.equals(boundTransaction)
                && indexedGeneration > 0
                && indexedGeneration == boundGeneration
                && immutableImageMatches;
    }

    /**
     * Loads a level's state on first use and caches it, including a failed load, so a broken store
     * is scanned once per cached level rather than on every call. Client-side levels never get a
     * state.
     */
    private static State state(ServerLevel level) {
        if (level == null || level.isClientSide) return null;
        State existing = LEVELS.get(level);
        if (existing != null) return existing;
        State loaded = State.load(level);
        LEVELS.put(level, loaded);
        // Bridge registration and the global flags follow the put because refreshGlobalFastPaths
        // iterates LEVELS and must see the new state.
        loaded.fullRecordSetChanged(level);
        refreshGlobalFastPaths();
        return loaded;
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Forces the load at level load, so recovery work found by the scan is queued before the
        // first tick handler runs.
        if (event.getLevel() instanceof ServerLevel level) state(level);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Items indexed as retirement replacements are judged only against the journal's receipt.
        if (event.getEntity() instanceof ItemEntity item) {
            // Uses only an already loaded state, and only while some level has receipt work, so
            // ordinary item joins never trigger a journal load.
            State indexed = mayHaveReceiptWork ? LEVELS.get(level) : null;
            UUID indexedTransaction = indexed == null ? null
                    : indexed.replacementTransactions.get(item.getUUID());
            if (indexedTransaction != null) {
                SculptDetachedQuotaReceipt receipt = indexed.receipts.get(indexedTransaction);
                // The slot is the item's index in the receipt's replacement list; it is -1 when
                // the receipt is gone, has no terminal work or does not list the item.
                int slot = replacementSlot(receipt, item.getUUID());
                SculptDetachedRetiringItems.ImageKind kind = slot < 0
                        ? SculptDetachedRetiringItems.ImageKind.MISMATCH
                        : SculptDetachedRetiringItems.classifyEntityImage(item, receipt, slot);
                boolean exact = receipt != null && receipt.hasTerminalWork() && slot >= 0;
                // The replacement of a released receipt that no longer carries the reserved marker
                // is not judged here; recovery is queued instead.
                if (exact && receipt.released()
                        && !SculptDetachedRetiringItemMarker.hasReservedMarker(item.getItem())) {
                    indexed.enqueueRecovery(indexedTransaction);
                    return;
                }
                TerminalItemJoinAction action = exact
                        ? terminalItemJoinAction(receipt.phase(), kind)
                        : TerminalItemJoinAction.QUARANTINE;
                // HOLD keeps the item only if its held image can be hardened or restored exactly;
                // a failure there, like a QUARANTINE action, quarantines the whole level.
                if (action == TerminalItemJoinAction.HOLD) {
                    exact = kind == SculptDetachedRetiringItems.ImageKind.HELD
                            ? SculptDetachedRetiringItemMarker.hardenHeld(item)
                            : SculptDetachedRetiringItems.restoreHeldExact(item, receipt, slot);
                    if (exact) indexed.enqueueRecovery(indexedTransaction);
                } else if (action == TerminalItemJoinAction.ALLOW) {
                    // The item is allowed as is; remaining cleanup is left to the recovery queue.
                    exact = true;
                    indexed.enqueueRecovery(indexedTransaction);
                } else {
                    exact = false;
                }
                if (!exact) indexed.markUnhealthy(level);
                return;
            }
            // Only a marked item that is still indexed as a replacement is checked and held.
            if (!SculptDetachedRetiringItemMarker.hasReservedMarker(item.getItem())) return;
            // Unlike the indexed path, this path may load state, but it acts only when the item's
            // UUID is a known replacement and its marker and image match the indexed receipt.
            State state = state(level);
            SculptDetachedRetiringItemMarker.Marker marker =
                    SculptDetachedRetiringItemMarker.read(item.getItem()).orElse(null);
            if (state == null || marker == null) return;
            UUID transaction = state.replacementTransactions.get(item.getUUID());
            if (transaction == null) return;
            if (!state.matchesIndexedReplacement(item)) {
                state.markUnhealthy(level);
                return;
            }
            SculptDetachedRetiringItemMarker.hardenHeld(item);
            state.enqueueRecovery(transaction);
            return;
        }
        // Only volumetric debris continues, in three cases: a journal child, a child of a record
        // not yet turned into a receipt, and a receipt child.
        if (!(event.getEntity() instanceof SculptDebrisEntity entity) || !entity.isVolumetric()) return;
        if (entity.hasOwnershipJournal()) {
            State state = state(level);
            // A journal child must match its indexed record and generation exactly; otherwise the
            // entity and the level are both quarantined.
            if (state == null || !state.matchesIndexedJournalChild(entity)) {
                entity.quarantineInvalidOwnershipReceipt();
                if (state != null) state.markUnhealthy(level);
                return;
            }
            entity.holdForOwnershipRecovery();
            state.enqueueRecovery(entity.ownershipJournalTransactionId());
            return;
        }
        if (!entity.hasQuotaReceipt()) return;
        UUID transactionId = entity.quotaReceiptTransactionId();
        // A record that still exists for the receipt's transaction means installReceipt has not
        // replaced it yet, so the entity must agree with the receipt derived from that committed
        // record.
        SculptDetachedOwnershipRecord reconstructing = record(level, transactionId);
        if (reconstructing != null) {
            if (reconstructing.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                    || reconstructing.generation() != entity.quotaReceiptGeneration()
                    || !entity.quotaReceiptIdentityMatches(SculptDetachedQuotaReceipt.fromCommitted(reconstructing))) {
                entity.quarantineInvalidOwnershipReceipt();
                quarantine(level);
                return;
            }
            entity.holdForOwnershipRecovery();
            State state = state(level);
            if (state != null) state.enqueueRecovery(reconstructing.transactionId());
            return;
        }
        State state = state(level);
        SculptDetachedQuotaReceipt receipt = state == null || !state.healthy
                ? null : state.receipts.get(transactionId);
        SculptDetachedQuotaReceipt.Child receiptChild =
                receipt == null ? null : receipt.child(entity.getUUID());
        ChunkPos actualChunk = new ChunkPos(entity.blockPosition());
        // The entity must stand in one of its child's candidate chunks, match the receipt identity
        // and be neither riding nor ridden.
        if (receipt == null || receiptChild == null || !receiptChild.containsChunk(actualChunk)
                || !entity.quotaReceiptIdentityMatches(receipt)
                || entity.isPassenger() || !entity.getPassengers().isEmpty()) {
            entity.quarantineInvalidOwnershipReceipt();
            quarantine(level);
            return;
        }
        if (state == null || !state.quotaHealthy) {
            // The quota union is not proven, so the entity is only held, not queued.
            entity.holdForOwnershipRecovery();
            return;
        }
        // targetRetiring marks the entity that the retirement consumes; other children of a
        // retiring receipt fall through to activation.
        boolean targetRetiring = receipt.retiring()
                && receipt.retirement().sourceUuid().equals(entity.getUUID());
        if (receipt.retiring() && !receiptChild.compact()) {
            // Only a compact child may be part of a retiring receipt.
            entity.quarantineInvalidOwnershipReceipt();
            state.markUnhealthy(level);
            return;
        }
        if (targetRetiring || receipt.live() && !receiptChild.compact()) {
            entity.holdForOwnershipRecovery();
            state.enqueueRecovery(receipt.transactionId());
            return;
        }
        // Every other combination, for example a compact child of a LIVE receipt, is woken
        // directly; a failed wake quarantines only the entity, not the level.
        if (!entity.activateDormantVolumetric()) entity.quarantineInvalidOwnershipReceipt();
    }

    /**
     * Linear scan of the replacement list; the index returned is the slot later checked by
     * classifyEntityImage and restoreHeldExact.
     */
    private static int replacementSlot(SculptDetachedQuotaReceipt receipt, UUID uuid) {
        if (receipt == null || !receipt.hasTerminalWork() || uuid == null) return -1;
        List<SculptDetachedQuotaReceipt.Replacement> replacements =
                receipt.retirement().replacements();
        for (int slot = 0; slot < replacements.size(); slot++) {
            if (uuid.equals(replacements.get(slot).uuid())) return slot;
        }
        return -1;
    }

    enum TerminalItemJoinAction { HOLD, ALLOW, QUARANTINE }

    /// Decides how a joining replacement item is treated: mismatches and LIVE receipts quarantine,
    /// a retiring receipt holds, later phases hold a held image and allow any other.
    static TerminalItemJoinAction terminalItemJoinAction(SculptDetachedQuotaReceipt.Phase phase,
            SculptDetachedRetiringItems.ImageKind image) {
        // Examples: RETIRING with any image other than MISMATCH gives HOLD; any other phase except
        // LIVE gives HOLD for a HELD image and ALLOW for the rest; LIVE or a null argument always
        // gives QUARANTINE.
        if (phase == null || image == null || image == SculptDetachedRetiringItems.ImageKind.MISMATCH
                || phase == SculptDetachedQuotaReceipt.Phase.LIVE) return TerminalItemJoinAction.QUARANTINE;
        if (phase == SculptDetachedQuotaReceipt.Phase.RETIRING) return TerminalItemJoinAction.HOLD;
        return image == SculptDetachedRetiringItems.ImageKind.HELD
                ? TerminalItemJoinAction.HOLD : TerminalItemJoinAction.ALLOW;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Enqueues by chunk only when some level may have records or pending receipts and this
        // level's loaded state actually does; it never loads state.
        if ((!mayHaveFullRecords && !mayHaveReceiptWork) || !(event.getLevel() instanceof ServerLevel level)) return;
        State state = LEVELS.get(level);
        if (state == null || (!state.hasFullRecords() && !state.hasPendingReceipts())) return;
        state.enqueueChunk(event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Drains recovery only for levels already loaded, and only while the global flag says some
        // level has queued work.
        if (!mayHaveRecoveryWork || !(event.getLevel() instanceof ServerLevel level)) return;
        State state = LEVELS.get(level);
        if (state != null && state.hasRecoveryWork()) state.processRecovery(level);
    }

    static void onEntitySectionLoaded(ServerLevel level, ChunkPos chunk) {
        // Same gating as onChunkLoad, applied when an entity section loads, so receipt children in
        // that chunk get their transactions queued.
        if (!mayHaveFullRecords && !mayHaveReceiptWork) return;
        State state = LEVELS.get(level);
        if (state != null && (state.hasFullRecords() || state.hasPendingReceipts())) state.enqueueChunk(chunk);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Dropping the state discards in-memory checkpoints and retry data; a later state()
            // call rebuilds everything from the store.
            LEVELS.remove(level);
            SculptDetachedOwnershipSectionLoadBridge.unregister(level);
            refreshGlobalFastPaths();
        }
    }

    /**
     * Recomputes the three flags as an OR over every loaded level, stopping early once all three
     * are true.
     */
    private static void refreshGlobalFastPaths() {
        boolean fullRecords = false;
        boolean receiptWork = false;
        boolean recoveryWork = false;
        for (State state : LEVELS.values()) {
            if (state == null) continue;
            fullRecords |= state.hasFullRecords();
            receiptWork |= state.hasPendingReceipts();
            recoveryWork |= state.hasRecoveryWork();
            if (fullRecords && receiptWork && recoveryWork) break;
        }
        mayHaveFullRecords = fullRecords;
        mayHaveReceiptWork = receiptWork;
        mayHaveRecoveryWork = recoveryWork;
    }

    static boolean transientRecoveryRetryAllowed(int failureCount) {
        // Allows failure counts 1 through 8: 0 means no failure has happened yet, and 9 means the
        // budget is spent.
        return failureCount > 0 && failureCount <= MAX_TRANSIENT_RECOVERY_RETRIES;
    }

    /// Only RETRY outcomes accumulate failures; any other outcome resets the count.
    static int nextTransientRecoveryFailureCount(int previousFailures,
            SculptDetachedOwnershipRecoveryCoordinator.Outcome outcome) {
        // Example: a previous count of 3 with RETRY gives 4, and a previous 8 gives the capped 9.
        // A negative previous count is treated as 0.
        if (outcome != SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY) return 0;
        return Math.min(MAX_TRANSIENT_RECOVERY_RETRIES + 1, Math.max(0, previousFailures) + 1);
    }

    /// Next retry tick after a wait-for-load outcome, saturating instead of overflowing.
    static long waitForLoadRetryTick(long now) {
        // Example: now 100 gives 120, while a now within 20 of Long.MAX_VALUE gives Long.MAX_VALUE
        // instead of wrapping negative.
        return now > Long.MAX_VALUE - WAIT_FOR_LOAD_RETRY_TICKS ? Long.MAX_VALUE : now + WAIT_FOR_LOAD_RETRY_TICKS;
    }

    /**
     * Mutable per-level state reached only through the journal's static methods; the healthy flag
     * gates nearly every read and write.
     */
    private static final class State {
        final SculptDetachedOwnershipJournalStore store;
        /**
         * Insertion-ordered, so iteration and load-time enqueue order follow the scan order.
         */
        final Map<UUID, SculptDetachedOwnershipRecord> records = new LinkedHashMap<>();
        final Map<UUID, SculptDetachedQuotaReceipt> receipts = new LinkedHashMap<>();
        /**
         * Transactions prepared by a live caller in this process. Recovery skips them, and the
         * quota counts exclude their children.
         */
        final Set<UUID> runtimeTransactions = new HashSet<>();
        /**
         * recoveryQueue holds the order and queuedRecovery its membership, so a transaction is
         * never queued twice.
         */
        final ArrayDeque<UUID> recoveryQueue = new ArrayDeque<>();
        final Set<UUID> queuedRecovery = new HashSet<>();
        /**
         * retryNotBefore holds the earliest tick for the next attempt; retryAttempts counts
         * consecutive RETRY outcomes.
         */
        final Map<UUID, Long> retryNotBefore = new HashMap<>();
        final Map<UUID, Integer> retryAttempts = new HashMap<>();
        /**
         * The chunk-keyed indexes map ChunkPos.toLong to the transactions to queue when that chunk
         * loads; sourcePositions is keyed by BlockPos.asLong instead.
         */
        final Map<Long, Set<UUID>> sourceChunks = new HashMap<>();
        final Map<Long, Set<UUID>> childChunks = new HashMap<>();
        final Map<Long, Set<UUID>> sourcePositions = new HashMap<>();
        /**
         * childTransactions and receiptChildTransactions map an entity UUID to its owning
         * transaction.
         */
        final Map<UUID, UUID> childTransactions = new HashMap<>();
        final Map<Long, Set<UUID>> receiptChunks = new HashMap<>();
        final Map<UUID, UUID> receiptChildTransactions = new HashMap<>();
        /// Replacement item UUID to the transaction of the receipt whose retirement lists it.
        final Map<UUID, UUID> replacementTransactions = new HashMap<>();
        /// Non-durable recovery checkpoints, cleared with the transaction's recovery state.
        final Set<UUID> movementCheckpointed = new HashSet<>();
        final Set<UUID> movementStaleCheckpointed = new HashSet<>();
        final Set<UUID> retirementHeldCheckpointed = new HashSet<>();
        final Set<UUID> retirementCleanCheckpointed = new HashSet<>();
        /**
         * Starting at MIN_VALUE means the first real game time never equals it, so the first
         * admission and the first durability step both pass.
         */
        long lastAdmissionGameTime = Long.MIN_VALUE;
        long lastReceiptDurabilityGameTime = Long.MIN_VALUE;
        boolean healthy;
        /**
         * Cleared by any failed reconcileQuota and never set back within this class; only a new
         * State starts it true again.
         */
        boolean quotaHealthy = true;
        /**
         * Tracks whether this level currently holds a section-load bridge registration, so
         * register and unregister are each called once per change.
         */
        boolean sectionBridgeRegistered;

        private State(SculptDetachedOwnershipJournalStore store, boolean healthy) {
            this.store = store;
            this.healthy = healthy;
        }

        /**
         * Builds state from a store scan. A missing store or a scan that is not CLEAN gives an
         * unhealthy state, and duplicate transaction ids or overlapping claims between records and
         * receipts also leave it unhealthy.
         */
        static State load(ServerLevel level) {
            SculptDetachedOwnershipJournalStore store = SculptDetachedOwnershipJournalStore.forLevel(level);
            if (store == null) return new State(null, false);
            SculptDetachedOwnershipJournalStore.ScanResult scan = store.scan();
            State state = new State(store, scan.status()
                    == SculptDetachedOwnershipJournalStore.ScanStatus.CLEAN);
            if (!state.healthy) return state;
            for (SculptDetachedOwnershipRecord record : scan.records()) {
                if (state.records.put(record.transactionId(), record) != null) {
                    state.healthy = false;
                    state.records.clear();
                    break;
                }
            }
            for (SculptDetachedQuotaReceipt receipt : scan.receipts()) {
                if (state.receipts.put(receipt.transactionId(), receipt) != null) {
                    state.healthy = false;
                    state.receipts.clear();
                    break;
                }
            }
            if (state.healthy) {
                state.healthy = SculptDetachedOwnershipJournal.ownershipSetsAreDisjoint(
                        List.copyOf(state.records.values()), List.copyOf(state.receipts.values()));
            }
            if (state.healthy) {
                // Validate the quota union before indexing and queueing recovery.
                state.reconcileQuota(level);
                for (UUID transactionId : state.records.keySet()) {
                    state.indexRecord(state.records.get(transactionId));
                    // No record is runtime-owned right after load, so every loaded record is
                    // queued; receipts are queued only with pending movement or terminal work.
                    state.enqueueRecovery(transactionId);
                }
                for (SculptDetachedQuotaReceipt receipt : state.receipts.values()) {
                    state.indexReceipt(receipt);
                    if (receipt.hasPendingMovement() || receipt.hasTerminalWork()) {
                        state.enqueueRecovery(receipt.transactionId());
                    }
                }
            }
            return state;
        }

        /**
         * Sums owned entities and surface quads and asks SculptDetachedQuotaData to validate the
         * union. A negative sum, from overflow or a passed cap, fails without that call.
         */
        boolean reconcileQuota(ServerLevel level) {
            int count = ownedEntityCount();
            int quads = ownedSurfaceQuadCount();
            if (count < 0 || quads < 0) {
                quotaHealthy = false;
                return false;
            }
            boolean reconciled = SculptDetachedQuotaData.validateReceiptUnion(level, count, quads);
            if (!reconciled) quotaHealthy = false;
            return reconciled;
        }

        /**
         * Example: receipts totalling 3 entities plus a loaded record with 2 children give 5. A
         * runtime record's children are not counted, and anything over 256 returns -1.
         */
        int ownedEntityCount() {
            int count = receiptEntityCount();
            if (count < 0) return -1;
            try {
                for (SculptDetachedOwnershipRecord record : records.values()) {
                    if (runtimeTransactions.contains(record.transactionId())) continue;
                    count = Math.addExact(count, record.children().size());
                }
            } catch (ArithmeticException overflow) {
                return -1;
            }
            return count <= 256 ? count : -1;
        }

        /**
         * Same shape as ownedEntityCount, summing each child's surface quad weight against the cap
         * of 262144.
         */
        int ownedSurfaceQuadCount() {
            int quads = receiptSurfaceQuadCount();
            if (quads < 0) return -1;
            try {
                for (SculptDetachedOwnershipRecord record : records.values()) {
                    if (runtimeTransactions.contains(record.transactionId())) continue;
                    for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                        quads = Math.addExact(quads, child.surfaceQuadWeight());
                    }
                }
            } catch (ArithmeticException overflow) {
                return -1;
            }
            return quads <= 262144 ? quads : -1;
        }

        int receiptEntityCount() {
            int count = 0;
            try {
                for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                    count = Math.addExact(count, receipt.entityCount());
                }
            } catch (ArithmeticException overflow) {
                return -1;
            }
            return count <= 256 ? count : -1;
        }

        int receiptSurfaceQuadCount() {
            int quads = 0;
            try {
                for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                    quads = Math.addExact(quads, receipt.totalSurfaceQuads());
                }
            } catch (ArithmeticException overflow) {
                return -1;
            }
            return quads <= 262144 ? quads : -1;
        }

        /**
         * Child UUIDs must be unique within the candidate and unused by any receipt child, any
         * terminal replacement and any existing record child.
         */
        boolean childUuidsAvailable(SculptDetachedOwnershipRecord candidate) {
            if (candidate == null) return false;
            HashSet<UUID> ids = new HashSet<>();
            for (SculptDetachedOwnershipRecord.Child child : candidate.children()) {
                if (!ids.add(child.uuid())) return false;
            }
            for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
                    if (ids.contains(child.uuid())) return false;
                }
                if (receipt.hasTerminalWork()) {
                    for (SculptDetachedQuotaReceipt.Replacement replacement
                            : receipt.retirement().replacements()) {
                        if (ids.contains(replacement.uuid())) return false;
                    }
                }
            }
            for (SculptDetachedOwnershipRecord record : records.values()) {
                for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                    if (ids.contains(child.uuid())) return false;
                }
            }
            return true;
        }

        /**
         * Builds the reserved set from every record child and every other receipt, so the receipt
         * being replaced does not block its own UUIDs. A duplicate within the reserved set itself
         * also fails.
         */
        boolean receiptUuidsAvailable(SculptDetachedQuotaReceipt current, SculptDetachedQuotaReceipt candidate) {
            if (current == null || candidate == null
                    || !current.transactionId().equals(candidate.transactionId())) return false;
            HashSet<UUID> reserved = new HashSet<>();
            for (SculptDetachedOwnershipRecord record : records.values()) {
                for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                    if (!reserved.add(child.uuid())) return false;
                }
            }
            for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                if (receipt.transactionId().equals(current.transactionId())) continue;
                for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
                    if (!reserved.add(child.uuid())) return false;
                }
                if (receipt.hasTerminalWork()) {
                    for (SculptDetachedQuotaReceipt.Replacement replacement
                            : receipt.retirement().replacements()) {
                        if (!reserved.add(replacement.uuid())) return false;
                    }
                }
            }
            HashSet<UUID> local = new HashSet<>();
            for (SculptDetachedQuotaReceipt.Child child : candidate.children()) {
                if (!local.add(child.uuid()) || reserved.contains(child.uuid())) return false;
            }
            if (candidate.hasTerminalWork()) {
                for (SculptDetachedQuotaReceipt.Replacement replacement : candidate.retirement().replacements()) {
                    if (!local.add(replacement.uuid()) || reserved.contains(replacement.uuid())) return false;
                }
            }
            return true;
        }

        /**
         * Rejects duplicate positions within the candidate and any position already owned by an
         * indexed record.
         */
        boolean sourcePositionsAvailable(SculptDetachedOwnershipRecord candidate) {
            if (candidate == null) return false;
            HashSet<Long> local = new HashSet<>();
            for (SculptDetachedOwnershipRecord.Source source : candidate.sources()) {
                long position = source.pos().asLong();
                if (!local.add(position)) return false;
                Set<UUID> owners = sourcePositions.get(position);
                if (owners != null && !owners.isEmpty()) return false;
            }
            return true;
        }

        /**
         * The child entry is found by UUID in the indexed record; the image check accepts either
         * variant of ownershipJournalRecoveryMatches.
         */
        boolean matchesIndexedJournalChild(SculptDebrisEntity entity) {
            if (!healthy || entity == null || entity.isRemoved() || !entity.hasOwnershipJournal()) return false;
            UUID transactionId = childTransactions.get(entity.getUUID());
            if (transactionId == null || !transactionId.equals(entity.ownershipJournalTransactionId())) return false;
            SculptDetachedOwnershipRecord record = records.get(transactionId);
            if (record == null) return false;
            for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                if (child.uuid().equals(entity.getUUID())) {
                    boolean exact = entity.ownershipJournalRecoveryMatches(record, child, false)
                            || entity.ownershipJournalRecoveryMatches(record, child, true);
                    return SculptDetachedOwnershipJournal.journalChildIndexMatches(transactionId,
                            entity.ownershipJournalTransactionId(), record.generation(),
                            entity.ownershipJournalGeneration(), exact);
                }
            }
            return false;
        }

        /**
         * The item's marker must name the same transaction, the retirement's source entity and the
         * item itself. Its operation index must be a valid slot whose replacement UUID is the
         * item's.
         */
        boolean matchesIndexedReplacement(ItemEntity item) {
            if (!healthy || item == null || item.isRemoved()) return false;
            UUID transactionId = replacementTransactions.get(item.getUUID());
            if (transactionId == null) return false;
            SculptDetachedQuotaReceipt receipt = receipts.get(transactionId);
            if (receipt == null || !receipt.hasTerminalWork()) return false;
            SculptDetachedRetiringItemMarker.Marker marker =
                    SculptDetachedRetiringItemMarker.read(item.getItem()).orElse(null);
            if (marker == null || !transactionId.equals(marker.transactionId())
                    || !receipt.retirement().sourceUuid().equals(marker.sourceEntityId())
                    || !item.getUUID().equals(marker.itemId())) return false;
            int slot = marker.operationIndex();
            return slot >= 0 && slot < receipt.retirement().replacements().size()
                    && receipt.retirement().replacements().get(slot).uuid().equals(item.getUUID())
                    && SculptDetachedRetiringItems.exactHeldEntity(item, receipt, slot);
        }

        /**
         * Only recoverable transactions are queued: a record not runtime-owned, or a receipt with
         * pending movement or terminal work. Re-enqueueing an id that is already queued keeps its
         * place but clears its backoff.
         */
        void enqueueRecovery(UUID transactionId) {
            boolean recoverRecord = records.containsKey(transactionId) && !runtimeTransactions.contains(transactionId);
            SculptDetachedQuotaReceipt receipt = receipts.get(transactionId);
            boolean recoverReceipt = receipt != null && (receipt.hasPendingMovement() || receipt.hasTerminalWork());
            if (!healthy || transactionId == null || (!recoverRecord && !recoverReceipt)) return;
            // A fresh enqueue always clears any pending backoff.
            retryNotBefore.put(transactionId, Long.MIN_VALUE);
            if (queuedRecovery.add(transactionId)) {
                recoveryQueue.addLast(transactionId);
                refreshGlobalFastPaths();
            }
        }

        /**
         * Queues every transaction indexed under the chunk as a record source, a record child's
         * initial chunk or a receipt chunk; duplicates collapse in enqueueRecovery.
         */
        void enqueueChunk(ChunkPos chunk) {
            if (!healthy || chunk == null) return;
            Set<UUID> sources = sourceChunks.get(chunk.toLong());
            if (sources != null) for (UUID transactionId : List.copyOf(sources)) enqueueRecovery(transactionId);
            Set<UUID> children = childChunks.get(chunk.toLong());
            if (children != null) for (UUID transactionId : List.copyOf(children)) enqueueRecovery(transactionId);
            Set<UUID> receiptOwners = receiptChunks.get(chunk.toLong());
            if (receiptOwners != null) {
                for (UUID transactionId : List.copyOf(receiptOwners)) enqueueRecovery(transactionId);
            }
        }

        void processRecovery(ServerLevel level) {
            if (!healthy || recoveryQueue.isEmpty()) return;
            long now = level.getGameTime();
            // A constant batch of one bounds the recovery work done per tick.
            int budget = Math.min(MAX_RECOVERY_ATTEMPTS_PER_TICK, recoveryQueue.size());
            for (int attempt = 0; attempt < budget; attempt++) {
            // The entry leaves the queue before the checks, so a skipped transaction stays out
            // until something enqueues it again.
            UUID transactionId = recoveryQueue.removeFirst();
            queuedRecovery.remove(transactionId);
            SculptDetachedOwnershipRecord record = records.get(transactionId);
            SculptDetachedQuotaReceipt receipt = receipts.get(transactionId);
            // Skip records still owned by a runtime transaction and receipts with nothing left to do.
            if ((record != null && runtimeTransactions.contains(transactionId))
                    || (record == null && (receipt == null
                        || (!receipt.hasPendingMovement() && !receipt.hasTerminalWork())))) continue;
            // A transaction still in backoff goes to the back of the queue; with a budget of one,
            // this tick's attempt is spent on it.
            if (retryNotBefore.getOrDefault(transactionId, Long.MIN_VALUE) > now) {
                queuedRecovery.add(transactionId);
                recoveryQueue.addLast(transactionId);
                continue;
            }
            SculptDetachedOwnershipRecoveryCoordinator.Outcome outcome;
            // A record goes to the ownership recovery coordinator and a bare receipt to the
            // receipt coordinator; any exception becomes QUARANTINED.
            try {
                outcome = record != null
                        ? SculptDetachedOwnershipRecoveryCoordinator.attempt(level, record)
                        : SculptDetachedReceiptCoordinator.attempt(level, receipt);
            } catch (RuntimeException failure) {
                LOGGER.error("Detached ownership recovery threw for {} in {}; quarantining the journal "
                                + "without overwriting unknown terrain", transactionId,
                        level.dimension().location(), failure);
                outcome = SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
            }
            if (outcome == SculptDetachedOwnershipRecoveryCoordinator.Outcome.WAIT_FOR_LOAD) {
                // Waiting for a load is not a failure; retry after a fixed delay.
                retryAttempts.remove(transactionId);
                retryNotBefore.put(transactionId, waitForLoadRetryTick(now));
                if (queuedRecovery.add(transactionId)) recoveryQueue.addLast(transactionId);
            } else if (outcome == SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE) {
                // Progress was made; continue on the next tick.
                retryAttempts.remove(transactionId);
                retryNotBefore.put(transactionId, now + 1L);
                if (queuedRecovery.add(transactionId)) recoveryQueue.addLast(transactionId);
            } else if (outcome == SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY) {
                // Transient failures retry with capped exponential backoff until the budget is spent.
                int failures = nextTransientRecoveryFailureCount(retryAttempts.getOrDefault(transactionId, 0), outcome);
                if (!transientRecoveryRetryAllowed(failures)) {
                    markUnhealthy(level);
                    LOGGER.error("Quarantined detached ownership transaction {} in {} after {} bounded "
                                    + "transient recovery attempts; it remains dormant for event/admin recovery",
                            transactionId, level.dimension().location(),
                            failures - 1);
                    // The loop ends because the state is now unhealthy and no further attempts may
                    // run in it.
                    break;
                }
                retryAttempts.put(transactionId, failures);
                long delay = 1L << Math.min(8, failures - 1);
                retryNotBefore.put(transactionId, now + delay);
                if (queuedRecovery.add(transactionId)) recoveryQueue.addLast(transactionId);
            } else if (outcome == SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED) {
                // The transaction is not requeued, and markUnhealthy stops all further recovery in
                // this state.
                markUnhealthy(level);
                LOGGER.error("Quarantined detached ownership transaction {} in {} because loaded bytes "
                                + "no longer match its exact PRE/POST images", transactionId,
                        level.dimension().location());
            } else {
                // Recovery is finished; drop its retry metadata and checkpoints.
                removeRecovery(transactionId);
            }
            }
            // Runs once per batch, so the global tick flag drops as soon as every queue is empty.
            refreshGlobalFastPaths();
        }

        void removeRecovery(UUID transactionId) {
            // Clears every per-transaction recovery trace; ArrayDeque.remove scans the queue
            // linearly to find the id.
            queuedRecovery.remove(transactionId);
            retryNotBefore.remove(transactionId);
            retryAttempts.remove(transactionId);
            recoveryQueue.remove(transactionId);
            movementCheckpointed.remove(transactionId);
            movementStaleCheckpointed.remove(transactionId);
            retirementHeldCheckpointed.remove(transactionId);
            retirementCleanCheckpointed.remove(transactionId);
            refreshGlobalFastPaths();
        }

        /// Admits at most one receipt publication per game tick.
        boolean claimReceiptDurabilityStep(long gameTime) {
            // Example: the first call at tick 500 returns true, a second call at tick 500 returns
            // false, and tick 501 passes again.
            if (!healthy || lastReceiptDurabilityGameTime == gameTime) return false;
            lastReceiptDurabilityGameTime = gameTime;
            return true;
        }

        boolean hasFullRecords() {
            return healthy && !records.isEmpty();
        }

        boolean hasPendingReceipts() {
            if (!healthy) return false;
            for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                if (receipt.hasPendingMovement() || receipt.hasTerminalWork()) return true;
            }
            return false;
        }

        boolean hasRecoveryWork() {
            return healthy && !recoveryQueue.isEmpty();
        }

        void fullRecordSetChanged(ServerLevel level) {
            // The section-load bridge is registered only while records or pending receipts need it.
            boolean required = healthy && SculptDetachedOwnershipSectionLoadBridge.registrationRequired(
                    records.size() + pendingReceiptCount());
            if (required && !sectionBridgeRegistered) {
                sectionBridgeRegistered = SculptDetachedOwnershipSectionLoadBridge.register(level);
            } else if (!required && sectionBridgeRegistered) {
                SculptDetachedOwnershipSectionLoadBridge.unregister(level);
                sectionBridgeRegistered = false;
            }
            refreshGlobalFastPaths();
        }

        private int pendingReceiptCount() {
            int count = 0;
            for (SculptDetachedQuotaReceipt receipt : receipts.values()) {
                if (receipt.hasPendingMovement() || receipt.hasTerminalWork()) count++;
            }
            return count;
        }

        void markUnhealthy(ServerLevel level) {
            // Indexes and maps are kept; only the flag and the bridge change, so the healthy-gated
            // queries stop answering.
            healthy = false;
            if (sectionBridgeRegistered) {
                SculptDetachedOwnershipSectionLoadBridge.unregister(level);
                sectionBridgeRegistered = false;
            }
            refreshGlobalFastPaths();
        }

        /**
         * Indexes source chunks and positions and each child's initial chunk; childTransactions
         * keeps the last transaction written for a UUID.
         */
        void indexRecord(SculptDetachedOwnershipRecord record) {
            if (record == null) return;
            UUID transactionId = record.transactionId();
            for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
                addIndex(sourceChunks, new ChunkPos(source.pos()).toLong(), transactionId);
                addIndex(sourcePositions, source.pos().asLong(), transactionId);
            }
            for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                addIndex(childChunks, child.initialChunk().toLong(), transactionId);
                childTransactions.put(child.uuid(), transactionId);
            }
        }

        /**
         * Receipt children are indexed under every candidate chunk, and replacements only while
         * the receipt has terminal work, mirroring deindexReceipt.
         */
        void indexReceipt(SculptDetachedQuotaReceipt receipt) {
            if (receipt == null) return;
            UUID transactionId = receipt.transactionId();
            for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
                receiptChildTransactions.put(child.uuid(), transactionId);
                for (long candidate : child.candidateChunks()) addIndex(receiptChunks, candidate, transactionId);
            }
            if (receipt.hasTerminalWork()) {
                for (SculptDetachedQuotaReceipt.Replacement replacement : receipt.retirement().replacements()) {
                    replacementTransactions.put(replacement.uuid(), transactionId);
                    addIndex(receiptChunks, replacement.chunk().toLong(), transactionId);
                }
            }
        }

        void deindexReceipt(SculptDetachedQuotaReceipt receipt) {
            if (receipt == null) return;
            UUID transactionId = receipt.transactionId();
            for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
                // The two-argument remove drops the UUID only if it still points to this
                // transaction, so a newer owner's entry survives.
                receiptChildTransactions.remove(child.uuid(), transactionId);
                for (long candidate : child.candidateChunks()) removeIndex(receiptChunks, candidate, transactionId);
            }
            if (receipt.hasTerminalWork()) {
                for (SculptDetachedQuotaReceipt.Replacement replacement : receipt.retirement().replacements()) {
                    replacementTransactions.remove(replacement.uuid(), transactionId);
                    removeIndex(receiptChunks, replacement.chunk().toLong(), transactionId);
                }
            }
        }

        void deindexRecord(SculptDetachedOwnershipRecord record) {
            if (record == null) return;
            UUID transactionId = record.transactionId();
            for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
                removeIndex(sourceChunks, new ChunkPos(source.pos()).toLong(), transactionId);
                removeIndex(sourcePositions, source.pos().asLong(), transactionId);
            }
            for (SculptDetachedOwnershipRecord.Child child : record.children()) {
                removeIndex(childChunks, child.initialChunk().toLong(), transactionId);
                childTransactions.remove(child.uuid(), transactionId);
            }
        }

        private static void addIndex(Map<Long, Set<UUID>> index, long key, UUID transactionId) {
            index.computeIfAbsent(key, ignored -> new HashSet<>()).add(transactionId);
        }

        private static void removeIndex(Map<Long, Set<UUID>> index, long key, UUID transactionId) {
            // Empty sets are removed, so a containsKey check such as isIndexedFullWalSource means
            // at least one owner is present.
            Set<UUID> values = index.get(key);
            if (values == null) return;
            values.remove(transactionId);
            if (values.isEmpty()) index.remove(key);
        }
    }
}
