/*
 * Runs an all-or-nothing extraction of terrain patches from volume owners into one or two detached
 * components. executeInternal first groups the planned patches by owner into one OwnerState per
 * owner and per field. It then takes a lease, snapshot and mass preview for each, and sums the
 * previewed mass per component. Next it asks the SpawnFactory to publish one dormant replacement
 * per component and runs the validator. Only then does it extract every patch and require the
 * removed mass to equal the preview. Failures after extraction go through rollback, which retires
 * the replacements and restores each extracted field from its snapshot. An optional
 * CommitParticipant is wrapped in a ParticipantGuard: it is committed last, and canceled on exit
 * unless it committed or a fallible window is still open.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Extracts the terrain patches of up to two detached components as one
 * transaction. Every patch is checked before the first mutation, and a failure
 * after extraction restores every changed carrier, including the first owners
 * extracted from a multi-carrier body.
 */
final class SculptDetachedExtractionTransaction {
    private SculptDetachedExtractionTransaction() {
    }

    /**
     * One owner's patch within a component. mergeIntoCurrentRevision decides whether that owner's
     * first extraction advances its revision. transferHarvestRemainder asks for the owner's
     * harvest remainder to move into the detached body, and at most one patch per owner may set
     * it.
     */
    record CarrierPatch(SculptVolumeOwner owner, SculptVolumeField.NodePatch patch,
                            boolean mergeIntoCurrentRevision, boolean transferHarvestRemainder) {
        CarrierPatch(final SculptVolumeOwner owner, final SculptVolumeField.NodePatch patch,
                     final boolean mergeIntoCurrentRevision) {
            // Defaults transferHarvestRemainder to false.
            this(owner, patch, mergeIntoCurrentRevision, false);
        }

        CarrierPatch {
            // Rejecting null, invalid or empty patches here means executeInternal never has to
            // check them.
            if (owner == null || patch == null || !patch.isValid() || patch.size() == 0) {
                throw new IllegalArgumentException("Invalid detached carrier patch");
            }
        }
    }

    record ComponentPlan(List<CarrierPatch> patches) {
        ComponentPlan {
            if (patches == null || patches.isEmpty()) {
                throw new IllegalArgumentException("Detached component has no carrier patches");
            }
            // List.copyOf yields an unmodifiable list and throws NullPointerException for a null
            // element.
            patches = List.copyOf(patches);
        }
    }

    /**
     * A published dormant replacement. discard returning false makes discardOnly and rollback
     * throw IllegalStateException.
     */
    interface Spawned {
        boolean accepted();
        boolean discard();
    }

    /**
     * Called once per component, in index order, with that component's previewed mass. A throw, a
     * null result or an unaccepted result discards the replacements already published, and the
     * transaction returns NONE.
     */
    @FunctionalInterface
    interface SpawnFactory {
        /** Returns null when no dormant replacement was published. */
        Spawned spawn(int componentIndex, int previewMassUnits);
    }

    /**
     * Final fallible gate after dormant entities have been accepted and before any
     * carrier revision changes. A false result retires every dormant replacement.
     */
    @FunctionalInterface
    interface PreCommitValidator {
        boolean validate();
    }

    /**
     * External ownership publication joined to the extraction. Commit and cancel
     * are mutually exclusive; a false or throwing commit rolls the extraction back.
     */
    interface CommitParticipant {
        boolean commit();
        /**
         * Through ParticipantGuard this runs at most once, and only when commit has not succeeded
         * and no fallible window is open.
         */
        void cancel();
    }

    /**
     * exactMassUnits is the summed extracted mass, entityCount is the number of published
     * replacements, and affectedOwners lists owners in the order they first appear in the plan.
     */
    record Result(boolean committed, int exactMassUnits, int entityCount,
                      List<SculptVolumeOwner> affectedOwners) {
        /**
         * Shared result for every rejection path; nothing committed, no mass, no owners.
         */
        static final Result NONE = new Result(false, 0, 0, List.of());

        Result {
            // A null owner list becomes empty, and the copy is unmodifiable.
            affectedOwners = affectedOwners == null ? List.of() : List.copyOf(affectedOwners);
        }
    }

    /**
     * Runs with a validator that always passes and no commit participant.
     */
    static Result execute(final List<ComponentPlan> components,
                          final SpawnFactory spawnFactory) {
        return execute(components, spawnFactory, () -> true);
    }

    static Result execute(final List<ComponentPlan> components,
                          final SpawnFactory spawnFactory,
                          final PreCommitValidator postSpawnValidator) {
        return executeInternal(components, spawnFactory, postSpawnValidator, null);
    }

    static Result execute(final List<ComponentPlan> components,
                          final SpawnFactory spawnFactory,
                          final PreCommitValidator postSpawnValidator,
                          final CommitParticipant commitParticipant) {
        // This overload requires a participant and rejects a null one before any lease is taken,
        // instead of running without one.
        if (commitParticipant == null) {
            return Result.NONE;
        }
        final var guardedCommit = new ParticipantGuard(commitParticipant);
        try {
            return executeInternal(components, spawnFactory, postSpawnValidator, guardedCommit);
        } finally {
            // Cancels the participant when execution ends without a commit. Early rejections
            // before the fallible window leave cancellationSafe true, so they cancel. An
            // IllegalStateException thrown from discardOnly or rollback leaves it false, so cancel
            // is skipped.
            guardedCommit.cancelUnlessCommitted();
        }
    }

    private static Result executeInternal(final List<ComponentPlan> components,
                                          final SpawnFactory spawnFactory,
                                          final PreCommitValidator postSpawnValidator,
                                          final ParticipantGuard commitParticipant) {
        // More than two components, or any missing argument, is rejected before any state is
        // built.
        if (components == null || components.isEmpty() || spawnFactory == null
                || postSpawnValidator == null || components.size() > 2) {
            return Result.NONE;
        }
        // Identity maps compare owners and fields by reference, so two equal but distinct objects
        // are tracked separately.
        final var states = new IdentityHashMap<SculptVolumeOwner, OwnerState>();
        final var fields = new IdentityHashMap<SculptVolumeField, OwnerState>();
        final var ordered = new ArrayList<OwnerState>();
        try {
            for (final var component : components) {
                if (component == null) {
                    return Result.NONE;
                }
                for (final var plannedPatch : component.patches()) {
                    var state = states.get(plannedPatch.owner());
                    if (state == null) {
                        final var field = plannedPatch.owner().getSculptVolume();
                        // Two different owners that return the same field are rejected, since each
                        // field must get exactly one lease and one snapshot.
                        if (field == null || fields.containsKey(field)) {
                            return Result.NONE;
                        }
                        state = new OwnerState(plannedPatch.owner(), field,
                                plannedPatch.mergeIntoCurrentRevision());
                        states.put(plannedPatch.owner(), state);
                        fields.put(field, state);
                        ordered.add(state);
                    } else if (state.mergeIntoCurrentRevision
                            != plannedPatch.mergeIntoCurrentRevision()) {
                        // An owner that appears in several patches, even across components, must
                        // use the same merge flag in all of them.
                        return Result.NONE;
                    }
                    if (plannedPatch.transferHarvestRemainder()) {
                        // A second remainder-transfer request for the same owner rejects the whole
                        // plan.
                        if (state.transferHarvestRemainder) {
                            return Result.NONE;
                        }
                        state.transferHarvestRemainder = true;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Any runtime failure while planning, such as from getSculptVolume, rejects before any
            // lease exists.
            return Result.NONE;
        }

        // Every owner must grant a lease, otherwise the whole extraction is
        // rejected. The snapshot taken here backs the later revision checks
        // and the rollback.
        for (final var state : ordered) {
            state.lease = state.field.tryBeginDetachedTransaction();
            if (state.lease == null) {
                // Closes the leases already granted to earlier owners; later states still hold
                // null and are skipped.
                closeLeases(ordered);
                return Result.NONE;
            }
            // The snapshot revision seeds currentRevision, which the first extraction must match.
            state.snapshot = state.field.transactionalSnapshot();
            state.currentRevision = state.snapshot.revision();
            state.preview = state.field.detachedMassPreview(state.lease);
            if (state.preview == null) {
                closeLeases(ordered);
                return Result.NONE;
            }
        }
        try {
            // Preview pass: computes each component's mass without extracting.
            final var sourceDensity = new int[components.size()];
            // sourceDensity holds each component's previewed mass, which is passed to spawn and
            // later compared against the mass actually extracted; total is the sum of those
            // masses.
            var total = 0;
            for (var componentIndex = 0; componentIndex < components.size(); componentIndex++) {
                var componentMass = 0;
                for (final var plannedPatch : components.get(componentIndex).patches()) {
                    final var state = states.get(plannedPatch.owner());
                    try {
                        // Example: patches previewing 40 and 60 give a component mass of 100.
                        // Overflow or a throwing preview rejects the plan.
                        componentMass = Math.addExact(componentMass,
                                state.preview.apply(plannedPatch.patch()));
                    } catch (RuntimeException ignored) {
                        return Result.NONE;
                    }
                }
                // Every component must preview positive mass, so an all-empty component never
                // spawns.
                if (componentMass <= 0) {
                    return Result.NONE;
                }
                sourceDensity[componentIndex] = componentMass;
                try {
                    total = Math.addExact(total, componentMass);
                } catch (final ArithmeticException ignored) {
                    return Result.NONE;
                }
            }

            // Replacements are kept in spawn order so that discarding can walk them newest first.
            final var spawned = new ArrayList<Spawned>(components.size());
            if (commitParticipant != null) {
                // From here on cancellation waits until rollback and
                // retirement have finished.
                commitParticipant.beginFallibleOwnershipWindow();
            }
            for (var componentIndex = 0; componentIndex < components.size(); componentIndex++) {
                try {
                    final var published = spawnFactory.spawn(componentIndex, sourceDensity[componentIndex]);
                    if (published == null) {
                        discardOnly(spawned, commitParticipant);
                        return Result.NONE;
                    }
                    // Added before the accepted check, so an unaccepted replacement is discarded
                    // along with the earlier ones.
                    spawned.add(published);
                    if (!published.accepted()) {
                        discardOnly(spawned, commitParticipant);
                        return Result.NONE;
                    }
                } catch (RuntimeException ignored) {
                    discardOnly(spawned, commitParticipant);
                    return Result.NONE;
                }
            }

            // Last fallible check before any carrier is mutated; every failure
            // retires the dormant replacements.
            boolean admissionStillValid;
            try {
                admissionStillValid = postSpawnValidator.validate();
            } catch (SculptDetachedOwnershipJournal.UncertainWriteException sealResult) {
                discardOnly(spawned, commitParticipant);
                throw sealResult;
            } catch (RuntimeException ignored) {
                discardOnly(spawned, commitParticipant);
                return Result.NONE;
            }
            if (!admissionStillValid) {
                discardOnly(spawned, commitParticipant);
                return Result.NONE;
            }

            var exact = 0;
            for (var componentIndex = 0; componentIndex < components.size(); componentIndex++) {
                final var component = components.get(componentIndex);
                var componentMass = 0;
                for (final var plannedPatch : component.patches()) {
                    final var state = states.get(plannedPatch.owner());
                    // Only a non-merging owner's first extraction advances the revision. Example:
                    // with revision 7 and two patches, the first call passes 7 and true; if it
                    // returns 8, the second passes 8 and false.
                    final var advanceRevision = !state.mergeIntoCurrentRevision
                            && !state.extracted;
                    final SculptVolumeField.Extraction extraction;
                    try {
                        extraction = state.field.extractNodesForDetachedTransaction(
                                plannedPatch.patch(), state.currentRevision,
                                advanceRevision, state.lease);
                    } catch (RuntimeException ignored) {
                        rollback(spawned, ordered, commitParticipant);
                        return Result.NONE;
                    }
                    // A null, unapplied or negatively versioned extraction counts as a failure,
                    // even though nothing was thrown.
                    if (extraction == null || !extraction.applied()
                            || extraction.resultingRevision() < 0) {
                        rollback(spawned, ordered, commitParticipant);
                        return Result.NONE;
                    }
                    state.currentRevision = extraction.resultingRevision();
                    // Set only after a successful extraction, so rollback restores exactly the
                    // owners that changed.
                    state.extracted = true;
                    try {
                        // The owner is notified after each change; a failing notification rolls
                        // back everything.
                        state.owner.onSculptVolumeTransactionChanged();
                    } catch (RuntimeException ignored) {
                        rollback(spawned, ordered, commitParticipant);
                        return Result.NONE;
                    }
                    try {
                        componentMass = Math.addExact(componentMass,
                                extraction.removedMassUnits());
                    } catch (final ArithmeticException ignored) {
                        rollback(spawned, ordered, commitParticipant);
                        return Result.NONE;
                    }
                }
                if (componentMass <= 0) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
                // Extracted mass must equal the preview exactly. Example: a preview of 100 with 99
                // removed rolls back, so the spawned replacement's mass always matches the terrain
                // removed.
                if (componentMass != sourceDensity[componentIndex]) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
                try {
                    exact = Math.addExact(exact, componentMass);
                } catch (final ArithmeticException ignored) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
            }
            // Remainder transfers run only after every patch has been extracted. Each must move
            // exactly the remainder recorded in the owner's snapshot.
            for (final var state : ordered) {
                if (!state.transferHarvestRemainder) {
                    continue;
                }
                final int transferred;
                try {
                    transferred = state.owner.transferHarvestRemainderToDetached(state.lease);
                } catch (RuntimeException ignored) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
                if (transferred != state.snapshot.harvestRemainderUnits()) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
            }
            // Final cross-check of the summed extracted mass against the summed preview.
            if (exact != total) {
                rollback(spawned, ordered, commitParticipant);
                return Result.NONE;
            }
            final var affected = new ArrayList<SculptVolumeOwner>(ordered.size());
            for (final var state : ordered) {
                affected.add(state.owner);
            }
            if (commitParticipant != null) {
                final boolean published;
                try {
                    // The guard returns false if the participant has already been committed or
                    // canceled; both a false result and a throw roll back.
                    published = commitParticipant.commit();
                } catch (RuntimeException ignored) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
                if (!published) {
                    rollback(spawned, ordered, commitParticipant);
                    return Result.NONE;
                }
            }
            // entityCount equals the number of components, because each one had to publish an
            // accepted replacement to get here.
            return new Result(true, exact, spawned.size(), affected);
        } finally {
            // Leases close in reverse order on every exit from the mass pass, including rollback
            // and rethrown exceptions.
            closeLeases(ordered);
        }
    }

    /**
     * Used only before any carrier is changed, so there is no terrain to restore. A failed discard
     * throws before the window is marked complete, which keeps the guard from canceling.
     */
    private static void discardOnly(final List<Spawned> spawned,
                                    final ParticipantGuard participant) {
        for (var index = spawned.size() - 1; index >= 0; index--) {
            if (!spawned.get(index).discard()) {
                throw new IllegalStateException(
                        "Dormant detached replacement could not be retired after failed admission");
            }
        }
        if (participant != null) {
            participant.markRollbackAndRetireComplete();
        }
    }

    /**
     * Rollback runs in phases. A preflight first confirms that every extracted owner can still
     * restore, so a lost fence throws before anything is undone. Replacements are then retired
     * newest first, and fields restored in reverse order. Owners are notified last.
     */
    private static void rollback(final List<Spawned> spawned,
                                 final List<OwnerState> states,
                                 final ParticipantGuard commitParticipant) {
        for (final var state : states) {
            if (state.extracted && !state.owner.canRestoreDetachedTransaction(
                    state.snapshot, state.currentRevision, state.lease)) {
                throw new IllegalStateException(
                        "Detached terrain rollback lost its exclusive revision fence");
            }
        }
        for (var index = spawned.size() - 1; index >= 0; index--) {
            if (!spawned.get(index).discard()) {
                throw new IllegalStateException(
                        "Detached replacement could not be retired before static rollback");
            }
        }
        for (var index = states.size() - 1; index >= 0; index--) {
            final var state = states.get(index);
            if (state.extracted && !state.field.restoreDetachedTransaction(
                    state.snapshot, state.currentRevision, state.lease)) {
                throw new IllegalStateException(
                        "Detached terrain rollback failed after successful preflight");
            }
        }
        for (final var state : states) {
            if (!state.extracted) {
                continue;
            }
            try {
                // Notification failures are ignored here because the terrain has already been
                // restored.
                state.owner.onSculptVolumeTransactionChanged();
            } catch (RuntimeException ignored) {
            }
        }
        // Every replacement is retired and every carrier restored, so
        // cancellation is safe again.
        if (commitParticipant != null) {
            commitParticipant.markRollbackAndRetireComplete();
        }
    }

    /**
     * Setting the lease to null makes a repeated close of the same state a no-op.
     */
    private static void closeLeases(final List<OwnerState> states) {
        for (var index = states.size() - 1; index >= 0; index--) {
            final var state = states.get(index);
            if (state.lease != null) {
                state.lease.close();
                state.lease = null;
            }
        }
    }

    /**
     * Per-owner transaction state shared by the planning, extraction, rollback and lease-closing
     * steps.
     */
    private static final class OwnerState {
        final SculptVolumeOwner owner;
        final SculptVolumeField field;
        final boolean mergeIntoCurrentRevision;
        SculptVolumeField.TransactionalSnapshot snapshot;
        SculptVolumeField.DetachedMassPreview preview;
        SculptVolumeField.DetachedTransactionLease lease;
        /**
         * The revision the next extraction expects, then the revision that restore checks against.
         */
        long currentRevision;
        boolean extracted;
        boolean transferHarvestRemainder;

        OwnerState(final SculptVolumeOwner owner, final SculptVolumeField field,
                   final boolean mergeIntoCurrentRevision) {
            this.owner = owner;
            this.field = field;
            this.mergeIntoCurrentRevision = mergeIntoCurrentRevision;
        }
    }

    /**
     * Keeps commit and cancel mutually exclusive. It also blocks cancel while replacements or
     * extracted terrain are still pending retirement or restore.
     */
    private static final class ParticipantGuard {
        private final CommitParticipant participant;
        private boolean committed;
        private boolean canceled;
        /**
         * Starts true so that rejections before the fallible window still cancel the participant.
         */
        private boolean cancellationSafe = true;

        ParticipantGuard(final CommitParticipant participant) {
            this.participant = participant;
        }

        /**
         * committed is set only on a true result, so a false commit leaves cancel possible once
         * rollback completes.
         */
        boolean commit() {
            if (committed || canceled) {
                return false;
            }
            final var published = participant.commit();
            if (published) {
                committed = true;
            }
            return published;
        }

        void beginFallibleOwnershipWindow() {
            cancellationSafe = false;
        }

        void markRollbackAndRetireComplete() {
            cancellationSafe = true;
        }

        void cancelUnlessCommitted() {
            if (committed || canceled || !cancellationSafe) {
                return;
            }
            canceled = true;
            participant.cancel();
        }
    }
}
