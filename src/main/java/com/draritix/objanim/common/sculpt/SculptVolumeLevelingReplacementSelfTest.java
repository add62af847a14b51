/*
 * Drives SculptVolumeField through leveling replacements, each guarded by an expected revision.
 * Every replacement must report the mass before and after and the new revision. Restoring a
 * transactional snapshot must bring back the prior density, and a stale revision must be rejected
 * without change. A separate scenario checks that rollback also brings back the dirty box and
 * full-sync flags.
 */
package com.draritix.objanim.common.sculpt;

/** Proves the atomic replacement/rollback contract for leveling. */
public final class SculptVolumeLevelingReplacementSelfTest {
    private SculptVolumeLevelingReplacementSelfTest() {
    }

    public static void main(String[] args) {
        // This runs on its own fresh field, so its revisions do not interact with the main
        // sequence.
        restoresPriorDirtyAndFullSyncMetadata();

        SculptVolumeField field = new SculptVolumeField();
        SculptVolumeField.TransactionalSnapshot pristine = field.transactionalSnapshot();

        byte[] empty = FlatGradeDensityPlanner.emptyDensity();
        // A fresh field must report mass 65,536. Replacing it with empty density at expected
        // revision 0 gives mass 0 and revision 1.
        SculptVolumeField.DensityReplacement removed =
                field.replaceDensityForLeveling(empty, 0L, true);
        require(removed.applied() && removed.massBefore() == 65_536
                        && removed.massAfter() == 0
                        && removed.resultingRevision() == 1L,
                "full-to-empty replacement broke mass/revision contract");
        // The second argument is the field's current revision, 1 after the single replacement.
        // Restore must then reproduce the pristine state exactly.
        require(field.restoreTransactional(pristine, 1L)
                        && pristine.sameTransactionState(field.transactionalSnapshot()),
                "exact replacement rollback failed");

        // Resetting to an empty baseline at revision 0 makes the next deposit start from mass 0.
        require(field.initializeEmptyForLeveling(0L), "fresh AIR baseline rejected");
        SculptVolumeField.DensityReplacement deposited = field.replaceDensityForLeveling(
                FlatGradeDensityPlanner.fullDensity(), 0L, true);
        require(deposited.applied() && deposited.massBefore() == 0
                        && deposited.massAfter() == 65_536
                        && deposited.resultingRevision() == 1L,
                "empty-to-full replacement broke mass/revision contract");
        SculptVolumeField.TransactionalSnapshot after = field.transactionalSnapshot();

        // The field is now at revision 1, so expecting 0 is stale. The call must return
        // REVISION_MISMATCH and leave the snapshot state intact.
        SculptVolumeField.DensityReplacement stale =
                field.replaceDensityForLeveling(empty, 0L, true);
        require(stale.status() == SculptVolumeField.DensityReplacementStatus.REVISION_MISMATCH
                        && after.sameTransactionState(field.transactionalSnapshot()),
                "revision mismatch changed density");
        require(field.restoreTransactional(pristine, 1L), "deposition rollback failed");
        System.out.println("SculptVolumeLevelingReplacementSelfTest: OK");
    }

    /**
     * The snapshot is taken while a dirty box is pending and a full sync is required. Draining the
     * patch and completing the sync then clear both. After an intervening edit, restore must bring
     * both flags back along with the density.
     */
    private static void restoresPriorDirtyAndFullSyncMetadata() {
        SculptVolumeField field = new SculptVolumeField();
        SculptVolumeField.DensityReplacement first = field.replaceDensityForLeveling(
                FlatGradeDensityPlanner.emptyDensity(), 0L, true);
        require(first.applied() && field.hasPendingChanges(),
                "metadata rollback setup did not create a dirty box");
        field.requireFullSync();
        SculptVolumeField.TransactionalSnapshot before = field.transactionalSnapshot();
        require(field.drainPatch() != null, "metadata rollback setup did not drain its patch");
        field.fullSyncCompleted();

        SculptVolumeField.DensityReplacement intervening = field.replaceDensityForLeveling(
                FlatGradeDensityPlanner.fullDensity(), first.resultingRevision(), true);
        require(intervening.applied(), "metadata rollback intervening edit failed");
        require(field.restoreTransactional(before, intervening.resultingRevision()),
                "dirty/full-sync metadata rollback was rejected");
        require(before.sameTransactionState(field.transactionalSnapshot())
                        && field.fullSyncRequired() && field.hasPendingChanges(),
                "dirty box or full-sync ownership was lost during density rollback");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
