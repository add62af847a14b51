/*
 * Gives any holder of a SculptVolumeField default operations for detached-node extraction and
 * transactional restore, each forwarding to the field returned by getSculptVolume. Operations that
 * change the field call onSculptVolumeTransactionChanged, a no-op unless overridden, only when the
 * field reports the change as applied or restored; the drain and can-restore methods forward
 * without calling it.
 */
package com.draritix.objanim.common.sculpt;

public interface SculptVolumeOwner {
    /**
     * Every default method below forwards to the field this returns.
     */
    SculptVolumeField getSculptVolume();

    /**
     * With advanceRevision true the patch goes through extractNodes with a revision advance; with
     * false it is extracted into the current revision. Either way expectedRevision is passed on
     * for the field to check.
     */
    default SculptVolumeField.Extraction extractDetachedNodes(SculptVolumeField.NodePatch patch,
                                                              long expectedRevision,
                                                              boolean advanceRevision) {
        SculptVolumeField.Extraction extraction = advanceRevision
                ? getSculptVolume().extractNodes(patch, expectedRevision, true)
                : getSculptVolume().extractNodesIntoCurrentRevision(patch, expectedRevision);
        if (extraction.applied()) {
            onSculptVolumeTransactionChanged();
        }
        return extraction;
    }

    /**
     * The lease overload passes advanceRevision and lease straight to the field's
     * detached-transaction extraction instead of choosing between methods here.
     */
    default SculptVolumeField.Extraction extractDetachedNodes(SculptVolumeField.NodePatch patch,
                                                              long expectedRevision,
                                                              boolean advanceRevision,
                                                              SculptVolumeField.DetachedTransactionLease lease) {
        SculptVolumeField.Extraction extraction = getSculptVolume().extractNodesForDetachedTransaction(
                patch, expectedRevision, advanceRevision, lease);
        if (extraction.applied()) {
            onSculptVolumeTransactionChanged();
        }
        return extraction;
    }

    default boolean restoreDetachedTransaction(SculptVolumeField.TransactionalSnapshot snapshot,
                                               long expectedCurrentRevision) {
        boolean restored = getSculptVolume().restoreTransactional(snapshot, expectedCurrentRevision);
        if (restored) {
            onSculptVolumeTransactionChanged();
        }
        return restored;
    }

    /**
     * Returns what the field drains from its harvest remainder for the lease, without calling the
     * change hook.
     */
    default int transferHarvestRemainderToDetached(SculptVolumeField.DetachedTransactionLease lease) {
        return getSculptVolume().drainHarvestRemainderForDetachedTransaction(lease);
    }

    /**
     * Only queries the field, so the change hook is not called.
     */
    default boolean canRestoreDetachedTransaction(SculptVolumeField.TransactionalSnapshot snapshot,
                                                  long expectedCurrentRevision,
                                                  SculptVolumeField.DetachedTransactionLease lease) {
        return getSculptVolume().canRestoreDetachedTransaction(snapshot, expectedCurrentRevision, lease);
    }

    default boolean restoreDetachedTransaction(SculptVolumeField.TransactionalSnapshot snapshot,
                                               long expectedCurrentRevision,
                                               SculptVolumeField.DetachedTransactionLease lease) {
        boolean restored = getSculptVolume().restoreDetachedTransaction(
                snapshot, expectedCurrentRevision, lease);
        if (restored) {
            onSculptVolumeTransactionChanged();
        }
        return restored;
    }

    /**
     * Override to react after a successful extraction or restore.
     */
    default void onSculptVolumeTransactionChanged() {
    }
}
