/*
 * Recovers one PREPARED or COMMITTED detachment record on the server thread. attempt checks every
 * child's stored volume payload against the record, classifies each source, chooses a plan and
 * inspects any loaded children. rollbackPrepared returns the sources to PRE, discards dormant
 * children, checkpoints, publishes and finishes the journal entry. rollForwardCommitted moves the
 * sources to POST, rebuilds missing children, checkpoints terrain, promotes children to quota
 * receipts, checkpoints their binding, installs and reconciles the receipt, then queues the
 * children. Each step is verified before the next, and any mismatch returns QUARANTINED rather
 * than continuing.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;

/** Deterministic owner for recovering prepared and committed detachment records. */
final class SculptDetachedOwnershipRecoveryCoordinator {
    enum Outcome { COMPLETED, CONTINUE, WAIT_FOR_LOAD, RETRY, QUARANTINED }
    enum Plan { ROLLBACK_PREPARED, ROLL_FORWARD_COMMITTED, WAIT, QUARANTINE }
    enum ReconstructionStatus { SUCCESS, MALFORMED, IDENTITY_REJECTED, JOIN_REJECTED }

    private SculptDetachedOwnershipRecoveryCoordinator() {}

    /**
     * A null argument, a call off the server thread or a LIVE record quarantines at once, before
     * the world is touched.
     */
    static Outcome attempt(ServerLevel level, SculptDetachedOwnershipRecord record) {
        if (level == null || record == null || !level.getServer().isSameThread()
                || record.phase() == SculptDetachedOwnershipRecord.Phase.LIVE) return Outcome.QUARANTINED;
        // Payloads are checked before any source is classified or written, so a record whose
        // stored child tags disagree with its own counts never changes the world.
        if (!childrenPayloadsMatch(level, record)) return Outcome.QUARANTINED;
        SculptDetachedOwnershipRecovery.SourceState[] states =
                new SculptDetachedOwnershipRecovery.SourceState[record.sources().size()];
        for (int index = 0; index < record.sources().size(); index++) {
            states[index] = SculptDetachedOwnershipRecovery.classifySource(level, record.sources().get(index));
        }
        Plan plan = plan(record.phase(), states);
        if (plan == Plan.WAIT) return Outcome.WAIT_FOR_LOAD;
        if (plan == Plan.QUARANTINE) return Outcome.QUARANTINED;
        List<SculptDebrisEntity> children =
                inspectLoadedChildren(level, record, plan == Plan.ROLLBACK_PREPARED);
        // null means a child's initial chunk has no loaded entities yet. A rejected child yields
        // List.of(), which has size 0 while the record has at least one child, so the size check
        // below quarantines it.
        if (children == null) return Outcome.WAIT_FOR_LOAD;
        if (children.size() != record.children().size()) return Outcome.QUARANTINED;
        return plan == Plan.ROLLBACK_PREPARED
                ? rollbackPrepared(level, record, children)
                : rollForwardCommitted(level, record, children);
    }

    /**
     * Sources are scanned in order and the first AMBIGUOUS, null or UNLOADED entry decides. For
     * example, [UNLOADED, AMBIGUOUS] gives WAIT, while [AMBIGUOUS, UNLOADED] gives QUARANTINE.
     * Only when every source is PRE or POST does the phase pick the direction.
     */
    static Plan plan(SculptDetachedOwnershipRecord.Phase phase,
                     SculptDetachedOwnershipRecovery.SourceState[] states) {
        if (phase == null || states == null || states.length == 0
                || phase == SculptDetachedOwnershipRecord.Phase.LIVE) return Plan.QUARANTINE;
        for (SculptDetachedOwnershipRecovery.SourceState state : states) {
            if (state == null || state == SculptDetachedOwnershipRecovery.SourceState.AMBIGUOUS) {
                return Plan.QUARANTINE;
            }
            if (state == SculptDetachedOwnershipRecovery.SourceState.UNLOADED) return Plan.WAIT;
        }
        return phase == SculptDetachedOwnershipRecord.Phase.PREPARED
                ? Plan.ROLLBACK_PREPARED : Plan.ROLL_FORWARD_COMMITTED;
    }

    private static Outcome rollbackPrepared(ServerLevel level,
                                            SculptDetachedOwnershipRecord record,
                                            List<SculptDebrisEntity> children) {
        // A failed write stops the loop; classifyFailure then decides between waiting, retrying
        // and quarantining based on where the sources now stand.
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            if (!SculptDetachedOwnershipRecovery.applySource(
                    level, source, SculptDetachedOwnershipRecovery.Target.PRE)) {
                return classifyFailure(level, record);
            }
        }
        // After all writes, every source is reclassified and must still read PRE, not just the
        // last one written.
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            SculptDetachedOwnershipRecovery.SourceState state =
                    SculptDetachedOwnershipRecovery.classifySource(level, source);
            if (state == SculptDetachedOwnershipRecovery.SourceState.UNLOADED) {
                return Outcome.WAIT_FOR_LOAD;
            }
            if (state != SculptDetachedOwnershipRecovery.SourceState.PRE) return Outcome.QUARANTINED;
        }
        for (SculptDebrisEntity child : children) {
            // Children absent from the level are null here and skipped; each present child must
            // accept the discard.
            if (child != null && !child.discardUncommittedDormant()) return Outcome.QUARANTINED;
        }
        // The rollback checkpoint must verify before the rollback is published and the journal
        // entry is finished.
        SculptDetachedDurabilityCheckpoint.Result checkpoint =
                SculptDetachedDurabilityCheckpoint.checkpointPreparedRollback(level, record);
        if (checkpoint == SculptDetachedDurabilityCheckpoint.Result.RETRY) return Outcome.RETRY;
        if (checkpoint != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
            return Outcome.QUARANTINED;
        }
        SculptDetachedOwnershipRecoverySync.publishPreparedRollback(level, record);
        return SculptDetachedOwnershipJournal.finishPreparedRecovery(level, record.transactionId())
                ? Outcome.COMPLETED : Outcome.QUARANTINED;
    }

    private static Outcome rollForwardCommitted(ServerLevel level,
                                                SculptDetachedOwnershipRecord record,
                                                List<SculptDebrisEntity> inspectedChildren) {
        // POST is written before any child is rebuilt, so a failure here leaves no new entities
        // behind.
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            if (!SculptDetachedOwnershipRecovery.applySource(
                    level, source, SculptDetachedOwnershipRecovery.Target.POST)) {
                return classifyFailure(level, record);
            }
        }
        // inspectedChildren holds one entry per record child in the same order, so index lines
        // each image up with its observed entity.
        List<SculptDebrisEntity> children = new ArrayList<>(record.children().size());
        for (int index = 0; index < record.children().size(); index++) {
            SculptDetachedOwnershipRecord.Child image = record.children().get(index);
            SculptDebrisEntity child = inspectedChildren.get(index);
            // A missing child is rebuilt from its stored tag. A child that already holds a quota
            // receipt must match it unchanged. Otherwise its journal is finalized as committed and
            // then rechecked.
            if (child == null) {
                Reconstruction reconstruction = reconstructChild(level, record, image);
                if (reconstruction.status() != ReconstructionStatus.SUCCESS) {
                    return outcomeForReconstruction(reconstruction.status());
                }
                child = reconstruction.child();
            } else if (child.hasQuotaReceipt()) {
                SculptDetachedQuotaReceipt expected =
                        SculptDetachedQuotaReceipt.fromCommitted(record);
                if (!child.quotaReceiptEnvelopeMatches(expected)
                        || !child.journalImmutableRecoveryImageMatches(image)) {
                    return Outcome.QUARANTINED;
                }
            } else {
                child.finalizeCommittedOwnershipJournal(record.transactionId(),
                        record.generation(), image.surfaceQuadWeight(), true);
                if (!child.ownershipJournalRecoveryMatches(record, image, true)) {
                    return Outcome.QUARANTINED;
                }
            }
            // Every child, however it was obtained, must sit in its recorded initial chunk and be
            // the entity the level returns for its UUID.
            if (!new ChunkPos(child.blockPosition()).equals(image.initialChunk())
                    || level.getEntity(child.getUUID()) != child) {
                return Outcome.QUARANTINED;
            }
            children.add(child);
        }
        // The sources are rechecked after the children are handled and must all still read POST.
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            SculptDetachedOwnershipRecovery.SourceState state =
                    SculptDetachedOwnershipRecovery.classifySource(level, source);
            if (state == SculptDetachedOwnershipRecovery.SourceState.UNLOADED) {
                return Outcome.WAIT_FOR_LOAD;
            }
            if (state != SculptDetachedOwnershipRecovery.SourceState.POST) return Outcome.QUARANTINED;
        }
        // Queue capacity is checked before any checkpoint is taken, so a full queue causes a retry
        // with nothing promoted.
        if (!SculptDetachedPublicationQueue.canQueueRecovered(level, children.size())) {
            return Outcome.RETRY;
        }
        SculptDetachedDurabilityCheckpoint.Result terrain =
                SculptDetachedDurabilityCheckpoint.checkpointTerrain(level, record);
        if (terrain == SculptDetachedDurabilityCheckpoint.Result.RETRY) return Outcome.RETRY;
        if (terrain != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
            return Outcome.QUARANTINED;
        }
        SculptDetachedQuotaReceipt receipt =
                SculptDetachedQuotaReceipt.fromCommitted(record);
        // Children already carrying this receipt are left alone. Every other child must first be
        // marked checkpointed for this transaction and generation, then promoted; either step
        // failing quarantines.
        for (SculptDebrisEntity child : children) {
            if (!child.quotaReceiptEnvelopeMatches(receipt)
                    && (!child.markOwnershipCheckpointed(
                            record.transactionId(), record.generation())
                            || !child.promoteOwnershipToQuotaReceipt(receipt))) {
                return Outcome.QUARANTINED;
            }
        }
        // The binding of the receipt to these children must be durably verified before the receipt
        // is installed in the journal.
        SculptDetachedDurabilityCheckpoint.Result entities =
                SculptDetachedDurabilityCheckpoint.checkpointReceiptBinding(
                        level, record, receipt, children);
        if (entities == SculptDetachedDurabilityCheckpoint.Result.RETRY) return Outcome.RETRY;
        if (entities != SculptDetachedDurabilityCheckpoint.Result.VERIFIED) {
            return Outcome.QUARANTINED;
        }
        SculptDetachedOwnershipJournal.ReceiptStatus install =
                SculptDetachedOwnershipJournal.installReceipt(level, receipt);
        Outcome installOutcome = outcomeForReceiptInstall(install);
        if (installOutcome != Outcome.COMPLETED) return installOutcome;
        // A false reconcile quarantines, and no children are queued.
        if (!SculptDetachedOwnershipJournal.reconcileRecoveredReceipt(level)) {
            return Outcome.QUARANTINED;
        }
        // Children are queued only after the receipt is installed and reconciled, and a refused
        // queue quarantines the record.
        return SculptDetachedPublicationQueue.queueRecovered(level, children)
                ? Outcome.COMPLETED : Outcome.QUARANTINED;
    }

    /**
     * Returns null if any child's initial chunk has no loaded entities, and List.of() to reject.
     * Otherwise the list holds one entry per child image, with null for a UUID the level does not
     * know.
     */
    private static List<SculptDebrisEntity> inspectLoadedChildren(
            ServerLevel level, SculptDetachedOwnershipRecord record, boolean prepared) {
        List<SculptDebrisEntity> result = new ArrayList<>(record.children().size());
        for (SculptDetachedOwnershipRecord.Child image : record.children()) {
            if (!level.areEntitiesLoaded(image.initialChunk().toLong())) return null;
            Entity existing = level.getEntity(image.uuid());
            if (existing == null) {
                result.add(null);
                continue;
            }
            if (!(existing instanceof SculptDebrisEntity child)
                    || !new ChunkPos(child.blockPosition()).equals(image.initialChunk())) {
                return List.of();
            }
            // A prepared record accepts only a journal that has not been finalized. A committed
            // record accepts either journal state, or a matching quota receipt together with an
            // unchanged recovery image.
            if (prepared) {
                if (!child.ownershipJournalRecoveryMatches(record, image, false)) return List.of();
            } else {
                SculptDetachedQuotaReceipt receipt =
                        SculptDetachedQuotaReceipt.fromCommitted(record);
                boolean journal = child.ownershipJournalRecoveryMatches(record, image, false)
                        || child.ownershipJournalRecoveryMatches(record, image, true);
                boolean receiptState = child.quotaReceiptEnvelopeMatches(receipt)
                        && child.journalImmutableRecoveryImageMatches(image);
                if (!journal && !receiptState) return List.of();
            }
            result.add(child);
        }
        return result;
    }

    /**
     * Loads the entity from the stored tag and checks its type, UUID, unfinalized journal and
     * chunk. It then finalizes the journal as committed and holds the entity for recovery before
     * adding it. Any rejected entity is discarded and no child is returned.
     */
    private static Reconstruction reconstructChild(
            ServerLevel level,
            SculptDetachedOwnershipRecord record,
            SculptDetachedOwnershipRecord.Child image) {
        CompoundTag tag = image.entityTagCopy();
        Entity loaded;
        try {
            loaded = EntityType.loadEntityRecursive(tag, level, Function.identity());
        } catch (RuntimeException malformed) {
            return new Reconstruction(ReconstructionStatus.MALFORMED, null);
        }
        if (!(loaded instanceof SculptDebrisEntity child)
                || !child.getUUID().equals(image.uuid())
                || !child.ownershipJournalRecoveryMatches(record, image, false)
                || !new ChunkPos(child.blockPosition()).equals(image.initialChunk())) {
            if (loaded != null) loaded.discard();
            return new Reconstruction(ReconstructionStatus.IDENTITY_REJECTED, null);
        }
        child.finalizeCommittedOwnershipJournal(record.transactionId(), record.generation(),
                image.surfaceQuadWeight(), true);
        // The entity is held before addFreshEntity, so it joins the level already held for
        // recovery.
        child.holdForOwnershipRecovery();
        // The committed journal is checked both before and after joining, and the joined entity
        // must be the one the level returns for the UUID, not removed and in its initial chunk.
        if (!child.ownershipJournalRecoveryMatches(record, image, true)
                || !level.addFreshEntity(child)
                || level.getEntity(image.uuid()) != child || child.isRemoved()
                || !new ChunkPos(child.blockPosition()).equals(image.initialChunk())
                || !child.ownershipJournalRecoveryMatches(record, image, true)) {
            if (!child.isRemoved()) child.discard();
            return new Reconstruction(ReconstructionStatus.JOIN_REJECTED, null);
        }
        return new Reconstruction(ReconstructionStatus.SUCCESS, child);
    }

    /**
     * Only SUCCESS maps to COMPLETED; malformed, identity and join rejections all quarantine
     * rather than retry.
     */
    static Outcome outcomeForReconstruction(ReconstructionStatus status) {
        return status == ReconstructionStatus.SUCCESS ? Outcome.COMPLETED : Outcome.QUARANTINED;
    }

    /**
     * VERIFIED continues, RETRY retries, and every other install status quarantines.
     */
    static Outcome outcomeForReceiptInstall(SculptDetachedOwnershipJournal.ReceiptStatus status) {
        return status == SculptDetachedOwnershipJournal.ReceiptStatus.VERIFIED
                ? Outcome.COMPLETED
                : status == SculptDetachedOwnershipJournal.ReceiptStatus.RETRY
                        ? Outcome.RETRY : Outcome.QUARANTINED;
    }

    /**
     * Each child tag must carry a Data compound holding DetachedVolume. The decoded payload's
     * revision, content hash, exact mass and surface quad count must all equal the record's values
     * for that child; a decode that throws or yields nothing fails.
     */
    private static boolean childrenPayloadsMatch(
            ServerLevel level, SculptDetachedOwnershipRecord record) {
        for (SculptDetachedOwnershipRecord.Child child : record.children()) {
            CompoundTag data = child.entityTagCopy();
            if (!data.contains("Data", Tag.TAG_COMPOUND)) return false;
            CompoundTag custom = data.getCompound("Data");
            if (!custom.contains("DetachedVolume", Tag.TAG_COMPOUND)) return false;
            SculptDetachedVolumePayload payload;
            try {
                payload = SculptDetachedVolumePayload.fromTag(
                        custom.getCompound("DetachedVolume"),
                        level.holderLookup(Registries.BLOCK)).orElse(null);
            } catch (RuntimeException malformed) {
                return false;
            }
            if (payload == null || payload.revision() != child.payloadRevision()
                    || payload.contentHash() != child.payloadHash()
                    || payload.exactMassUnits() != child.exactMassUnits()
                    || payload.surfaceQuadCount() != child.surfaceQuadWeight()) return false;
        }
        return true;
    }

    /**
     * Sources are scanned in order and the first UNLOADED or AMBIGUOUS one decides. If every
     * source reads PRE or POST, the failed write is treated as retryable.
     */
    private static Outcome classifyFailure(ServerLevel level,
                                           SculptDetachedOwnershipRecord record) {
        for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
            SculptDetachedOwnershipRecovery.SourceState state =
                    SculptDetachedOwnershipRecovery.classifySource(level, source);
            if (state == SculptDetachedOwnershipRecovery.SourceState.UNLOADED) {
                return Outcome.WAIT_FOR_LOAD;
            }
            if (state == SculptDetachedOwnershipRecovery.SourceState.AMBIGUOUS) {
                return Outcome.QUARANTINED;
            }
        }
        return Outcome.RETRY;
    }

    /**
     * Enforces that a SUCCESS result carries a child and that every other status carries none.
     */
    private record Reconstruction(ReconstructionStatus status, SculptDebrisEntity child) {
        Reconstruction {
            if (status == null || (status == ReconstructionStatus.SUCCESS) != (child != null)) {
                throw new IllegalArgumentException("invalid detached child reconstruction result");
            }
        }
    }
}
