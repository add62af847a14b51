/*
 * Moves one persisted detached quota receipt forward by at most one journal write per call and
 * reports the result as an Outcome. A live receipt takes the movement path: two checkpoints on its
 * single moving child, then a journal transition to a compact receipt. A retiring receipt retires
 * its source and checkpoints held replacement items before switching to the released form. A
 * released receipt clears reserved markers, checkpoints the items and finishes. Journal flags
 * checked at each stage make a repeated call resume at the first unfinished step.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;

/**
 * Advances one exact detached receipt through its persisted ownership phase.
 *
 * <p>Work only proceeds on the server thread; any call from elsewhere, or with a missing level or
 * receipt, is quarantined.</p>
 */
final class SculptDetachedReceiptCoordinator {
    private SculptDetachedReceiptCoordinator() {}

    /**
     * WAIT_FOR_LOAD means a needed entity or chunk is not loaded, CONTINUE means a step was
     * recorded or could not be claimed, RETRY passes on a retry request from a checkpoint, journal
     * write or retirement, and COMPLETED means the receipt's current path has finished.
     */
    static SculptDetachedOwnershipRecoveryCoordinator.Outcome attempt(
            ServerLevel level,
            SculptDetachedQuotaReceipt receipt
    ) {
        if (level == null || receipt == null || !level.getServer().isSameThread()) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        if (receipt.live()) return attemptMovement(level, receipt);
        // A non-live receipt whose retirement fails validation is quarantined before either
        // retirement path touches entities or the journal.
        if (SculptDetachedRetiringItems.validateRetirement(level, receipt) == null) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        return receipt.retiring()
                ? attemptRetiring(level, receipt)
                : attemptReleased(level, receipt);
    }

    private static SculptDetachedOwnershipRecoveryCoordinator.Outcome attemptMovement(
            ServerLevel level,
            SculptDetachedQuotaReceipt receipt
    ) {
        // Exactly one child may be non-compact: a second one quarantines here, and having none is
        // caught by the null check below.
        SculptDetachedQuotaReceipt.Child moving = null;
        for (SculptDetachedQuotaReceipt.Child child : receipt.children()) {
            if (child.compact()) continue;
            if (moving != null) return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
            moving = child;
        }
        // The moving child must list exactly two candidate chunks; the one at index 1 becomes the
        // winner if the child has been removed.
        if (moving == null || moving.candidateChunks().size() != 2) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        Entity candidate = level.getEntity(moving.uuid());
        // An unloaded child is not an error; the caller is told to wait until its chunk loads.
        if (candidate == null) return SculptDetachedOwnershipRecoveryCoordinator.Outcome.WAIT_FOR_LOAD;
        // The child must be a live SculptDebrisEntity bound to this receipt, inside one of its
        // candidate chunks, and neither riding nor carrying passengers.
        if (!(candidate instanceof SculptDebrisEntity child)
                || child.isRemoved()
                || !moving.containsChunk(new ChunkPos(child.blockPosition()))
                || !child.quotaReceiptIdentityMatches(receipt)
                || child.isPassenger()
                || !child.getPassengers().isEmpty()) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        // The child is held on every attempt that gets this far, including ones that stop early
        // below.
        child.holdForOwnershipRecovery();
        UUID transactionId = receipt.transactionId();
        // First phase: checkpoint the child's actual state, mark it in the journal, and return
        // CONTINUE so the stale checkpoint waits for a later call.
        if (!SculptDetachedOwnershipJournal.movementCheckpointed(level, transactionId)) {
            // Without a granted durability step nothing is written and the call returns CONTINUE;
            // since the journal flag stays unset, the next call retries this same phase.
            if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
            }
            SculptDetachedDurabilityCheckpoint.Result checkpoint =
                    SculptDetachedDurabilityCheckpoint.checkpointReceiptMovementActual(
                            level,
                            receipt,
                            child
                    );
            if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
                return checkpointOutcome(checkpoint);
            }
            SculptDetachedOwnershipJournal.markMovementCheckpointed(level, transactionId);
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        // Second phase: the stale checkpoint runs only once the actual one is recorded, and again
        // ends the call with CONTINUE after marking.
        if (!SculptDetachedOwnershipJournal.movementStaleCheckpointed(level, transactionId)) {
            if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
            }
            SculptDetachedDurabilityCheckpoint.Result checkpoint =
                    SculptDetachedDurabilityCheckpoint.checkpointReceiptMovementStale(
                            level,
                            receipt,
                            child
                    );
            if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
                return checkpointOutcome(checkpoint);
            }
            SculptDetachedOwnershipJournal.markMovementStaleCheckpointed(level, transactionId);
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        // If the child has been removed by now, the second candidate chunk is the winner;
        // otherwise it is the chunk the child currently stands in.
        ChunkPos winner = child.isRemoved()
                ? new ChunkPos(moving.candidateChunks().get(1).longValue())
                : new ChunkPos(child.blockPosition());
        // A null compact receipt quarantines before any journal write is attempted.
        SculptDetachedQuotaReceipt compact = receipt.compactCandidate(moving.uuid(), winner);
        if (compact == null) return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        SculptDetachedOwnershipJournal.ReceiptStatus status =
                SculptDetachedOwnershipJournal.transitionReceipt(level, receipt, compact);
        if (status != SculptDetachedOwnershipJournal.ReceiptStatus.VERIFIED) {
            return receiptOutcome(status);
        }
        // The transition is stored first; a surviving child is reactivated only after it verifies,
        // and a failed reactivation quarantines even though the compact receipt is already
        // written.
        if (!child.isRemoved() && !child.activateDormantVolumetric()) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        return SculptDetachedOwnershipRecoveryCoordinator.Outcome.COMPLETED;
    }

    /**
     * Stages run in order: every item resolves as held, the source entity is gone, the held items
     * are checkpointed, and only then is the receipt switched to its released form; each stage
     * returns early so a later call resumes at the first unfinished one.
     */
    private static SculptDetachedOwnershipRecoveryCoordinator.Outcome attemptRetiring(
            ServerLevel level,
            SculptDetachedQuotaReceipt receipt
    ) {
        // Nothing is judged until the output chunk's entities are loaded, so an unloaded item is
        // not rebuilt and an unloaded source is not taken as retired.
        if (!level.areEntitiesLoaded(receipt.retirement().outputChunk().toLong())) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.WAIT_FOR_LOAD;
        }
        // Neither clean nor absent items are allowed: every slot must end up as a HELD item, with
        // missing ones reconstructed.
        ItemResolution resolved = resolveItems(level, receipt, false, false);
        if (resolved.outcome != SculptDetachedOwnershipRecoveryCoordinator.Outcome.COMPLETED) {
            return resolved.outcome;
        }
        // A present source must match the receipt and stand in the output chunk before it is asked
        // to retire; an absent one is treated as already retired.
        Entity sourceEntity = level.getEntity(receipt.retirement().sourceUuid());
        if (sourceEntity != null) {
            if (!(sourceEntity instanceof SculptDebrisEntity source)
                    || !source.quotaReceiptIdentityMatches(receipt)
                    || !new ChunkPos(source.blockPosition()).equals(receipt.retirement().outputChunk())
                    || source.isPassenger()
                    || !source.getPassengers().isEmpty()) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
            }
            source.holdForOwnershipRecovery();
            // A refused retirement is retried later, not quarantined.
            if (!source.retireForQuotaReceipt(receipt)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY;
            }
        }
        // Re-checked after retiring: while getEntity still finds the source, the call returns
        // RETRY and no checkpoint is written.
        Entity finalSource = level.getEntity(receipt.retirement().sourceUuid());
        if (finalSource != null) return SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY;
        UUID transactionId = receipt.transactionId();
        // Held phase: checkpoint the resolved items with true as the last argument (the released
        // path passes false), mark the journal, and stop with CONTINUE.
        if (!SculptDetachedOwnershipJournal.retirementHeldCheckpointed(level, transactionId)) {
            if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
            }
            SculptDetachedDurabilityCheckpoint.Result checkpoint =
                    SculptDetachedDurabilityCheckpoint.checkpointRetirementItems(
                            level,
                            receipt,
                            resolved.items,
                            true
                    );
            if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
                return checkpointOutcome(checkpoint);
            }
            SculptDetachedOwnershipJournal.markRetirementHeldCheckpointed(level, transactionId);
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        // A RuntimeException from releaseRetiring is treated as a malformed receipt and
        // quarantined instead of reaching the caller.
        final SculptDetachedQuotaReceipt released;
        try {
            released = receipt.releaseRetiring();
        } catch (RuntimeException malformed) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        }
        SculptDetachedOwnershipJournal.ReceiptStatus status =
                SculptDetachedOwnershipJournal.transitionReceipt(level, receipt, released);
        // A verified switch to the released form returns CONTINUE, not COMPLETED, because the
        // released path still has to run on a later call.
        return status == SculptDetachedOwnershipJournal.ReceiptStatus.VERIFIED
                ? SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE
                : receiptOutcome(status);
    }

    /**
     * Finishing is guarded by the clean-checkpoint flag, so once items are checkpointed a retried
     * call goes straight to finishReceipt without touching items again.
     */
    private static SculptDetachedOwnershipRecoveryCoordinator.Outcome attemptReleased(
            ServerLevel level,
            SculptDetachedQuotaReceipt receipt
    ) {
        UUID transactionId = receipt.transactionId();
        if (SculptDetachedOwnershipJournal.retirementCleanCheckpointed(level, transactionId)) {
            if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
            }
            return receiptOutcome(SculptDetachedOwnershipJournal.finishReceipt(level, receipt));
        }
        // null quarantines, PENDING waits for load, FRESH skips item resolution; any other state
        // falls through to resolving and releasing the items.
        SculptDetachedDurabilityCheckpoint.EntityChunkState outputState =
                SculptDetachedDurabilityCheckpoint.retirementOutputChunkState(level, receipt);
        if (outputState == null) return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        if (outputState == SculptDetachedDurabilityCheckpoint.EntityChunkState.PENDING) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.WAIT_FOR_LOAD;
        }
        // A FRESH output chunk is checkpointed without resolving any items, then the clean flag is
        // marked and the receipt finished in the same call.
        if (outputState == SculptDetachedDurabilityCheckpoint.EntityChunkState.FRESH) {
            if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
            }
            SculptDetachedDurabilityCheckpoint.Result checkpoint =
                    SculptDetachedDurabilityCheckpoint.checkpointReleasedFreshOutput(level, receipt);
            if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
                return checkpointOutcome(checkpoint);
            }
            SculptDetachedOwnershipJournal.markRetirementCleanCheckpointed(level, transactionId);
            return receiptOutcome(SculptDetachedOwnershipJournal.finishReceipt(level, receipt));
        }
        // Clean and absent items are both allowed here, so slots may be null; the list keeps one
        // entry per replacement, so its indexes still match the receipt's slot numbers used by
        // releaseExact.
        ItemResolution resolved = resolveItems(level, receipt, true, true);
        if (resolved.outcome != SculptDetachedOwnershipRecoveryCoordinator.Outcome.COMPLETED) {
            return resolved.outcome;
        }
        if (!SculptDetachedOwnershipJournal.claimReceiptDurabilityStep(level)) {
            return SculptDetachedOwnershipRecoveryCoordinator.Outcome.CONTINUE;
        }
        // Only items still carrying the reserved marker are released; clean or null slots are
        // skipped, and a failed exact release quarantines before any checkpoint.
        for (int slot = 0; slot < resolved.items.size(); slot++) {
            ItemEntity item = resolved.items.get(slot);
            if (item != null
                    && SculptDetachedRetiringItemMarker.hasReservedMarker(item.getItem())
                    && !SculptDetachedRetiringItems.releaseExact(item, receipt, slot)) {
                return SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
            }
        }
        // The checkpoint runs after the releases above; the clean flag is then marked before
        // finishing, so a finish that asks for a retry resumes directly at finishReceipt next
        // time.
        SculptDetachedDurabilityCheckpoint.Result checkpoint =
                SculptDetachedDurabilityCheckpoint.checkpointRetirementItems(
                        level,
                        receipt,
                        resolved.items,
                        false
                );
        if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
            return checkpointOutcome(checkpoint);
        }
        SculptDetachedOwnershipJournal.markRetirementCleanCheckpointed(level, transactionId);
        return receiptOutcome(SculptDetachedOwnershipJournal.finishReceipt(level, receipt));
    }

    /**
     * Resolves each replacement uuid, in slot order, to a live ItemEntity; with allowAbsent a
     * missing one becomes null, otherwise it is rebuilt from the receipt and spawned. Any failure
     * returns an outcome with an empty list, so callers read items only after COMPLETED.
     */
    private static ItemResolution resolveItems(
            ServerLevel level,
            SculptDetachedQuotaReceipt receipt,
            boolean allowClean,
            boolean allowAbsent
    ) {
        List<ItemEntity> result =
                new ArrayList<>(receipt.retirement().replacements().size());
        for (int slot = 0; slot < receipt.retirement().replacements().size(); slot++) {
            SculptDetachedQuotaReceipt.Replacement replacement =
                    receipt.retirement().replacements().get(slot);
            Entity existing = level.getEntity(replacement.uuid());
            if (existing == null) {
                if (allowAbsent) {
                    result.add(null);
                    continue;
                }
                ItemEntity reconstructed = SculptDetachedRetiringItems.reconstructHeldEntity(
                        level,
                        receipt,
                        slot
                );
                if (reconstructed == null) return ItemResolution.quarantined();
                try {
                    level.addFreshEntity(reconstructed);
                } catch (RuntimeException ignored) {
                    // The entity lookup below decides the outcome.
                }
                // Still missing after the spawn attempt means RETRY rather than quarantine.
                existing = level.getEntity(replacement.uuid());
                if (existing == null) return ItemResolution.retry();
            }
            // Anything under the replacement uuid that is not a live ItemEntity quarantines,
            // including a reconstructed entity that turns out otherwise.
            if (!(existing instanceof ItemEntity item) || item.isRemoved()) {
                return ItemResolution.quarantined();
            }
            // Marker-free items skip image classification entirely; outside the output chunk they
            // still keep their slot, as null.
            if (allowClean && !SculptDetachedRetiringItemMarker.hasReservedMarker(item.getItem())) {
                // A clean item only counts while it still lies in the output chunk.
                result.add(new ChunkPos(item.blockPosition())
                        .equals(receipt.retirement().outputChunk()) ? item : null);
                continue;
            }
            // A MISMATCH image always quarantines; without allowClean, only a HELD image is
            // accepted.
            SculptDetachedRetiringItems.ImageKind kind =
                    SculptDetachedRetiringItems.classifyEntityImage(item, receipt, slot);
            if (kind == SculptDetachedRetiringItems.ImageKind.MISMATCH
                    || (!allowClean
                    && kind != SculptDetachedRetiringItems.ImageKind.HELD)) {
                return ItemResolution.quarantined();
            }
            // Only HELD images are hardened; other accepted kinds are added unchanged.
            if (kind == SculptDetachedRetiringItems.ImageKind.HELD) {
                SculptDetachedRetiringItemMarker.hardenHeld(item);
            }
            result.add(item);
        }
        // The result is copied into an unmodifiable list, so callers cannot alter the null
        // placeholders or the slot order.
        return new ItemResolution(
                SculptDetachedOwnershipRecoveryCoordinator.Outcome.COMPLETED,
                Collections.unmodifiableList(new ArrayList<>(result))
        );
    }

    /**
     * Callers pass only non-VERIFIED results; RETRY maps to RETRY and every other result
     * quarantines.
     */
    private static SculptDetachedOwnershipRecoveryCoordinator.Outcome checkpointOutcome(
            SculptDetachedDurabilityCheckpoint.Result result
    ) {
        return result == SculptDetachedDurabilityCheckpoint.Result.RETRY
                ? SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY
                : SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
    }

    /**
     * The switch has no default, so adding a ReceiptStatus constant stops compilation until it is
     * mapped here.
     */
    private static SculptDetachedOwnershipRecoveryCoordinator.Outcome receiptOutcome(
            SculptDetachedOwnershipJournal.ReceiptStatus status
    ) {
        return switch (status) {
            case VERIFIED -> SculptDetachedOwnershipRecoveryCoordinator.Outcome.COMPLETED;
            case RETRY -> SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY;
            case REJECTED, MOVED_UNCERTAIN ->
                    SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED;
        };
    }

    /**
     * Pairs a resolution outcome with its items; the failure factories carry an empty list, which
     * callers never index because they return on any outcome other than COMPLETED.
     */
    private record ItemResolution(
            SculptDetachedOwnershipRecoveryCoordinator.Outcome outcome,
            List<ItemEntity> items
    ) {
        private static ItemResolution retry() {
            return new ItemResolution(
                    SculptDetachedOwnershipRecoveryCoordinator.Outcome.RETRY,
                    List.of()
            );
        }

        private static ItemResolution quarantined() {
            return new ItemResolution(
                    SculptDetachedOwnershipRecoveryCoordinator.Outcome.QUARANTINED,
                    List.of()
            );
        }
    }
}
