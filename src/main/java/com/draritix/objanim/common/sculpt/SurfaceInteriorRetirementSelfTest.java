/*
 * Checks SurfaceInteriorRetirementPolicy by running its execute and executeDetailed entry points
 * against an in-memory Harness that implements the policy's Operations callbacks. Each scenario
 * builds a fresh Harness, sets one or two failure flags, runs the policy once, then checks the
 * returned outcome, the four state fields (air, carrier, mass, cargo) and the recorded event list.
 * A harness starts as a carrier holding 37 mass units, with no air and no cargo. A full success
 * leaves air set, the carrier gone, mass 0 and cargo 37. Any failed check throws AssertionError,
 * so main stops at the first broken scenario and prints OK only when all of them pass.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency-free tests for the transaction order required by the interior-retirement compensator.
 * Minecraft/NeoForge (and JVM assertions) intentionally are not required on this path.
 */
public final class SurfaceInteriorRetirementSelfTest {
    private SurfaceInteriorRetirementSelfTest() {
    }

    /**
     * Scenarios share no state because each creates its own Harness, so their order does not
     * affect results.
     */
    public static void main(String[] args) {
        changedRequiresAirWithoutCarrier();
        failedAirWriteRestoresFullCarrierBeforeCargo();
        rejectedCargoAfterAirRestoresCarrier();
        reentrantCargoLossOfAirRollsBackBothOwners();
        postPublicationLossCannotReportChanged();
        publicationExceptionRollsBackBothOwners();
        failedCargoRollbackStillRestoresCarrier();
        System.out.println("SurfaceInteriorRetirementSelfTest: OK");
    }

    /**
     * On the clean path the event list must be exactly stage-air, commit-cargo, publish-air, so no
     * rollback or restore callback may run when the outcome is CHANGED.
     */
    private static void changedRequiresAirWithoutCarrier() {
        Harness harness = new Harness();
        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.CHANGED,
                "clean transaction did not change");
        require(harness.air && !harness.carrier && harness.cargo == 37,
                "CHANGED escaped without AIR/no-BE and exact cargo");

        // The save/reload round trip copies all four fields into a new Harness, so the reloaded
        // mass of 0 also proves that the constructor default of 37 does not come back.
        SavedImage saved = harness.save();
        Harness reloaded = Harness.reload(saved);
        require(reloaded.air && !reloaded.carrier && reloaded.mass == 0 && reloaded.cargo == 37,
                "save/reload rebuilt a retired carrier or lost exact cargo");
        require(harness.events.equals(List.of("stage-air", "commit-cargo", "publish-air")),
                "transaction order changed: " + harness.events);
    }

    /**
     * The failed stage sets mass to 0 but leaves air false and carrier true, so mass can only
     * return to 37 if the policy calls restoreCarrier; cargo must never be committed.
     */
    private static void failedAirWriteRestoresFullCarrierBeforeCargo() {
        Harness harness = new Harness();
        harness.airStageSucceeds = false;

        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.DEFERRED,
                "failed AIR write was reported changed");
        require(!harness.air && harness.carrier && harness.mass == 37 && harness.cargo == 0,
                "failed AIR write lost carrier mass or touched cargo");
        require(!harness.events.contains("commit-cargo"), "cargo ran after failed AIR write");
    }

    /**
     * Air is staged successfully and then the cargo commit returns false, so the carrier must be
     * restored and publishAir must never be reached.
     */
    private static void rejectedCargoAfterAirRestoresCarrier() {
        Harness harness = new Harness();
        harness.cargoCommitSucceeds = false;

        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.DEFERRED,
                "rejected cargo was reported changed");
        require(!harness.air && harness.carrier && harness.mass == 37 && harness.cargo == 0,
                "cargo rejection did not restore exact carrier image");
        require(!harness.events.contains("publish-air"), "rejected transaction was externally published");
    }

    /**
     * commitCargo succeeds with cargo 37 and then clears air, so airPostcondition fails
     * afterwards; cargo must return to 0 through rollbackCommittedCargo and the carrier must be
     * restored.
     */
    private static void reentrantCargoLossOfAirRollsBackBothOwners() {
        Harness harness = new Harness();
        harness.loseAirDuringCargoCommit = true;

        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.DEFERRED,
                "lost AIR postcondition was reported changed");
        require(!harness.air && harness.carrier && harness.mass == 37 && harness.cargo == 0,
                "reentrant loss did not roll back cargo and carrier exactly");
    }

    /**
     * publishAir clears air after it records its event, so the outcome can be DEFERRED only if the
     * postcondition is checked again after publication.
     */
    private static void postPublicationLossCannotReportChanged() {
        Harness harness = new Harness();
        harness.loseAirDuringPublication = true;

        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.DEFERRED,
                "post-publication loss was reported changed");
        require(!harness.air && harness.carrier && harness.mass == 37 && harness.cargo == 0,
                "post-publication loss did not roll back both owners");
    }

    /**
     * The IllegalStateException thrown by publishAir must be absorbed into a DEFERRED outcome,
     * with both owners restored, instead of leaving execute.
     */
    private static void publicationExceptionRollsBackBothOwners() {
        Harness harness = new Harness();
        harness.throwDuringPublication = true;

        SurfaceInteriorRetirementPolicy.Outcome outcome = SurfaceInteriorRetirementPolicy.execute(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.Outcome.DEFERRED,
                "publication exception escaped as success");
        require(!harness.air && harness.carrier && harness.mass == 37 && harness.cargo == 0,
                "publication exception did not restore both exact owners");
    }

    /**
     * Both rollback-cargo and restore-carrier must appear even though the cargo rollback returns
     * false; cargo is not checked because the failed rollback leaves it at 37.
     */
    private static void failedCargoRollbackStillRestoresCarrier() {
        Harness harness = new Harness();
        harness.loseAirDuringCargoCommit = true;
        harness.cargoRollbackSucceeds = false;

        SurfaceInteriorRetirementPolicy.DetailedOutcome outcome =
                SurfaceInteriorRetirementPolicy.executeDetailed(harness);
        require(outcome == SurfaceInteriorRetirementPolicy.DetailedOutcome.ROLLBACK_FAILED,
                "failed rollback was not explicit");
        require(harness.events.contains("rollback-cargo") && harness.events.contains("restore-carrier"),
                "cargo rollback failure short-circuited carrier restoration");
        require(!harness.air && harness.carrier && harness.mass == 37,
                "carrier/world was not restored after cargo rollback failure");
    }

    /**
     * Fake world and cargo store that records each callback name in events; the boolean flags
     * choose which step fails, returns false or throws.
     */
    private static final class Harness implements SurfaceInteriorRetirementPolicy.Operations {
        private final List<String> events = new ArrayList<>();
        private boolean air;
        private boolean carrier = true;
        /**
         * 37 is the carrier's full mass, and it is also the cargo amount that commitCargo writes
         * and rollbackCommittedCargo expects to find.
         */
        private int mass = 37;
        private int cargo;
        private boolean airStageSucceeds = true;
        private boolean cargoCommitSucceeds = true;
        private boolean cargoRollbackSucceeds = true;
        private boolean loseAirDuringCargoCommit;
        private boolean loseAirDuringPublication;
        private boolean throwDuringPublication;

        private SavedImage save() {
            return new SavedImage(air, carrier, mass, cargo);
        }

        private static Harness reload(SavedImage saved) {
            Harness restored = new Harness();
            restored.air = saved.air;
            restored.carrier = saved.carrier;
            restored.mass = saved.mass;
            restored.cargo = saved.cargo;
            return restored;
        }

        @Override
        public boolean stageAir() {
            events.add("stage-air");
            // Air stays false and carrier stays true here, so only a real restoreCarrier call can
            // distinguish this state from a restored one: it puts mass back.
            if (!airStageSucceeds) {
                mass = 0; // deliberately park post-drain truth before recovery
                return false;
            }
            air = true;
            carrier = false;
            mass = 0;
            return true;
        }

        @Override
        public boolean airPostcondition() {
            // Both loss flags break this by clearing air while the carrier stays false.
            return air && !carrier;
        }

        @Override
        public boolean commitCargo() {
            events.add("commit-cargo");
            if (!cargoCommitSucceeds) {
                return false;
            }
            cargo = 37;
            if (loseAirDuringCargoCommit) {
                air = false; // reentrant/external world mutation under test
            }
            return true;
        }

        @Override
        public boolean rollbackCommittedCargo() {
            events.add("rollback-cargo");
            if (!cargoRollbackSucceeds) {
                return false;
            }
            // A rollback with no committed cargo (cargo still 0) reports failure instead of
            // succeeding as a no-op.
            if (cargo != 37) {
                return false;
            }
            cargo = 0;
            return true;
        }

        @Override
        public boolean restoreCarrier() {
            events.add("restore-carrier");
            // Restoration always succeeds and overwrites air, carrier and mass whatever their
            // prior values, but it never touches cargo.
            air = false;
            carrier = true;
            mass = 37;
            return true;
        }

        @Override
        public void publishAir() {
            events.add("publish-air");
            if (throwDuringPublication) {
                throw new IllegalStateException("synthetic publication");
            }
            if (loseAirDuringPublication) {
                air = false;
            }
        }
    }

    /**
     * Snapshot of the four persisted fields used by save and reload.
     */
    private record SavedImage(boolean air, boolean carrier, int mass, int cargo) {
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
