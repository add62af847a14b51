/*
 * Runs an interior retirement as a fixed sequence over caller-supplied operations: stage air and
 * prove it, commit cargo, prove air again, then publish and prove once more. A failure before
 * cargo is committed restores only the carrier. Any later failure rolls back cargo and carrier
 * together and reports ROLLBACK_FAILED if either undo fails. A carrier restore that fails during
 * staging throws instead of returning.
 */
package com.draritix.objanim.common.sculpt;

final class SurfaceInteriorRetirementPolicy {
    enum Outcome {
        DEFERRED,
        CHANGED
    }

    enum DetailedOutcome {
        CHANGED,
        STAGE_FAILED,
        CARGO_FAILED,
        AIR_POSTCONDITION_FAILED,
        PUBLICATION_FAILED,
        ROLLBACK_FAILED
    }

    interface Operations {
        boolean stageAir();

        boolean airPostcondition();

        boolean commitCargo();

        boolean rollbackCommittedCargo();

        boolean restoreCarrier();

        void publishAir();
    }

    private SurfaceInteriorRetirementPolicy() {
    }

    /**
     * Every outcome other than CHANGED, including ROLLBACK_FAILED, maps to DEFERRED; exceptions
     * still propagate.
     */
    static Outcome execute(Operations operations) {
        return executeDetailed(operations) == DetailedOutcome.CHANGED ? Outcome.CHANGED : Outcome.DEFERRED;
    }

    static DetailedOutcome executeDetailed(Operations operations) {
        // A null argument reports STAGE_FAILED without calling anything.
        if (operations == null) return DetailedOutcome.STAGE_FAILED;
        final boolean staged;
        try {
            staged = operations.stageAir() && operations.airPostcondition();
        } catch (RuntimeException fault) {
            try {
                // The exception requireRestore throws is caught by the handler below as well, so
                // in both cases the staging fault is attached as suppressed to the restore
                // failure.
                requireRestore(operations.restoreCarrier(), "failed AIR stage");
            } catch (RuntimeException restoreFailure) {
                throw appendFailure(restoreFailure, fault);
            }
            return DetailedOutcome.STAGE_FAILED;
        }
        if (!staged) {
            // Here staging returned false without throwing, so a failed restore throws directly
            // with no earlier fault attached.
            requireRestore(operations.restoreCarrier(), "failed AIR stage");
            return DetailedOutcome.STAGE_FAILED;
        }
        boolean cargoCommitted;
        try {
            cargoCommitted = operations.commitCargo();
        } catch (RuntimeException fault) {
            // From here on, every failure rolls back both cargo and carrier, including a cargo
            // commit that threw or returned false.
            if (!restoreBothOwners(operations, "failed cargo commit", fault)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.CARGO_FAILED;
        }
        if (!cargoCommitted) {
            if (!restoreBothOwners(operations, "rejected cargo commit", null)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.CARGO_FAILED;
        }

        boolean committedAir;
        try {
            // The air proof is repeated after the cargo commit because that commit runs between
            // the two checks.
            committedAir = operations.airPostcondition();
        } catch (RuntimeException fault) {
            if (!restoreBothOwners(operations, "failed AIR proof", fault)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.AIR_POSTCONDITION_FAILED;
        }
        if (!committedAir) {
            if (!restoreBothOwners(operations, "lost AIR postcondition", null)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.AIR_POSTCONDITION_FAILED;
        }
        boolean publishedAir;
        try {
            operations.publishAir();
            // Publication counts as done only if the air proof still holds after it.
            publishedAir = operations.airPostcondition();
        } catch (RuntimeException fault) {
            if (!restoreBothOwners(operations, "failed publication", fault)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.PUBLICATION_FAILED;
        }
        if (!publishedAir) {
            if (!restoreBothOwners(operations, "post-publication proof", null)) return DetailedOutcome.ROLLBACK_FAILED;
            return DetailedOutcome.PUBLICATION_FAILED;
        }
        return DetailedOutcome.CHANGED;
    }

    /**
     * Both undo steps are always attempted, even when the first throws or returns false; failures
     * are gathered into one exception, but only the boolean leaves this method.
     */
    private static boolean restoreBothOwners(Operations operations, String phase, RuntimeException trigger) {
        RuntimeException failure = null;
        try {
            if (!operations.rollbackCommittedCargo()) {
                failure = appendFailure(
                        failure,
                        new IllegalStateException("cargo rollback returned false")
                );
            }
        } catch (RuntimeException rollbackFailure) {
            failure = appendFailure(failure, rollbackFailure);
        }
        try {
            if (!operations.restoreCarrier()) {
                failure = appendFailure(
                        failure,
                        new IllegalStateException("carrier rollback returned false")
                );
            }
        } catch (RuntimeException rollbackFailure) {
            failure = appendFailure(failure, rollbackFailure);
        }
        if (failure != null) {
            return false;
        }
        return true;
    }

    /**
     * The first failure becomes the aggregate and later ones are suppressed under it; the identity
     * check avoids suppressing an exception into itself, which Throwable.addSuppressed rejects.
     */
    private static RuntimeException appendFailure(RuntimeException aggregate, RuntimeException failure) {
        if (aggregate == null) return failure;
        if (aggregate != failure) aggregate.addSuppressed(failure);
        return aggregate;
    }

    private static void requireRestore(boolean restored, String phase) {
        if (restored) return;
        throw new IllegalStateException(
                "SurfaceNet interior transaction could not restore " + phase);
    }
}
