/*
 * Runs a standalone main that exercises exact density extraction on SculptVolumeField, the
 * multi-owner SculptDetachedExtractionTransaction coordinator, the shared-carrier plan from
 * SculptDetachedFinalOwnership and the tail planner in SculptDetachedTerrainService. Each case
 * builds its own fields through activeField, fieldFromDensity or a fresh SculptVolumeField, so no
 * state passes between cases and their order in main only decides which failure surfaces first.
 * Callbacks handed to the coordinator write into one-element arrays that the case reads back
 * afterwards. TestOwner counts change notifications while ThrowingOwner throws from them. Every
 * assertion goes through check, which throws AssertionError, so the closing OK line prints only
 * when all cases pass.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.draritix.objanim.common.sculpt.SculptVolumeField.NodePatch;

import net.minecraft.nbt.CompoundTag;

/**
 * Plain-JVM contract for exact density/revision transactions.  It covers
 * exact extraction, composite rollback, and rejection of invalid or stale
 * patches before mutation.
 */
public final class SculptVolumeTransactionSelfTest {
    /**
     * Holds only static cases, so no instance is ever created.
     */
    private SculptVolumeTransactionSelfTest() {
    }

    /**
     * Calls each case in turn; the first failing check throws AssertionError out of main, skipping
     * the remaining cases and the OK line.
     */
    public static void main(String[] args) {
        exactExtractionAndRollback();
        mergedExtractionDoesNotCreateAClientRevisionGap();
        coordinatorCommitsExactMassWithOneRevisionPerOwner();
        secondSpawnFailureRestoresEveryOwnerAndDiscardsFirstEntity();
        acceptedExceptionRollsBackAndRetiresReplacement();
        throwingOwnerNotificationRestoresExactSnapshot();
        spawnCallbackCannotReenterAFieldMutation();
        dormantAdmissionAndValidatorPrecedeExtraction();
        harvestRemainderTransfersAtomically();
        tailPlannerAllowsTwoComponentsInOneCarrier();
        finalOwnershipSealsSharedCarrierOnce();
        sharedCarrierAcrossTwoComponentsTransfersRemainderOnce();
        externalEscrowCommitsAfterExactExtraction();
        rejectedExternalEscrowRollsBackAndCancels();
        revisionFenceRejectsStaleRestore();
        sharedBoundaryOwnersConserveTheirCombinedMass();
        invalidPatchNeverMutates();
        System.out.println("SculptVolumeTransactionSelfTest OK");
    }

    /**
     * Commits one component that spans two owners: the bitten owner's patch has the merge flag set
     * (the flag onePatch calls merge) and the neighbour's does not. The checks require one
     * committed entity, a reported mass equal both to the combined drop in remaining mass and to
     * the value the spawn callback received, no revision change on the merged owner, exactly one
     * revision step on the other, and one change notification per owner.
     */
    private static void coordinatorCommitsExactMassWithOneRevisionPerOwner() {
        TestOwner bitten = new TestOwner(activeField());
        TestOwner untouchedNeighbor = new TestOwner(activeField());
        long bittenRevision = bitten.field.revision();
        long neighborRevision = untouchedNeighbor.field.revision();
        // Summing both owners before and after lets one delta cover the mass taken from each
        // patch.
        int beforeMass = bitten.field.remainingMassUnits() + untouchedNeighbor.field.remainingMassUnits();
        SculptDetachedExtractionTransaction.ComponentPlan plan = new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
            new SculptDetachedExtractionTransaction.CarrierPatch(bitten, NodePatch.ofCoordinates(0, 0, 0), true),
            new SculptDetachedExtractionTransaction.CarrierPatch(untouchedNeighbor, NodePatch.ofCoordinates(8, 0, 0), false)));
        // A one-element array lets the lambda record the spawned mass, since a captured local must
        // stay effectively final.
        int[] spawnedMass = new int[]{0};
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(List.of(plan),
            (component, mass) -> {
                spawnedMass[0] = mass;
                return acceptedHandle(null);
            });
        int afterMass = bitten.field.remainingMassUnits() + untouchedNeighbor.field.remainingMassUnits();
        check(result.committed() && result.entityCount() == 1, "coordinator rejected a valid exact extraction");
        check(result.exactMassUnits() == beforeMass - afterMass
                && spawnedMass[0] == result.exactMassUnits(),
            "replacement payload did not receive the exact static mass delta");
        check(bitten.field.revision() == bittenRevision,
            "same-bite owner advanced beyond its one unpublished carve revision");
        check(untouchedNeighbor.field.revision() == neighborRevision + 1L,
            "untouched neighbour did not advance exactly once");
        check(bitten.changeNotifications == 1 && untouchedNeighbor.changeNotifications == 1,
            "derived owner caches were not invalidated once per patch");
    }

    /**
     * Two components, each on its own owner; the spawner accepts component 0 and rejects component
     * 1. The transaction must not commit, both handles must be discarded, including the one
     * already accepted, and both owners must compare equal to their pre-transaction snapshots.
     */
    private static void secondSpawnFailureRestoresEveryOwnerAndDiscardsFirstEntity() {
        TestOwner first = new TestOwner(activeField());
        TestOwner second = new TestOwner(activeField());
        // Crediting harvest mass first puts a nonzero remainder into the snapshots, so the final
        // comparison also covers remainder restoration.
        first.field.creditHarvestMass(117);
        second.field.creditHarvestMass(223);
        SculptVolumeField.TransactionalSnapshot firstBefore = first.field.transactionalSnapshot();
        SculptVolumeField.TransactionalSnapshot secondBefore = second.field.transactionalSnapshot();
        boolean[] firstDiscarded = new boolean[]{false};
        boolean[] rejectedDiscarded = new boolean[]{false};
        SculptDetachedExtractionTransaction.ComponentPlan firstPlan = new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
            new SculptDetachedExtractionTransaction.CarrierPatch(first,
                NodePatch.ofCoordinates(0, 0, 0), true)));
        SculptDetachedExtractionTransaction.ComponentPlan secondPlan = new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
            new SculptDetachedExtractionTransaction.CarrierPatch(second,
                NodePatch.ofCoordinates(8, 8, 8), false)));
        // The component index passed to the callback picks the handle, so only the second spawn
        // fails.
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(
            List.of(firstPlan, secondPlan),
            (component, mass) -> component == 0
                ? acceptedHandle(firstDiscarded) : rejectedHandle(rejectedDiscarded));
        check(!result.committed(), "failed second spawn committed a partial extraction");
        check(firstDiscarded[0] && rejectedDiscarded[0],
            "failed transaction retained a replacement entity");
        check(sameTransaction(first.field.transactionalSnapshot(), firstBefore)
                && sameTransaction(second.field.transactionalSnapshot(), secondBefore),
            "spawn failure did not restore exact density/mass/revision/remainder state");
    }

    /**
     * Builds a handle that reports itself accepted; discard marks the array when one is given, and
     * callers pass null when they do not track discards.
     */
    private static SculptDetachedExtractionTransaction.Spawned acceptedHandle(boolean[] discarded) {
        return new SculptDetachedExtractionTransaction.Spawned() {
            @Override
            public boolean accepted() {
                return true;
            }

            @Override
            public boolean discard() {
                if (discarded != null) discarded[0] = true;
                return true;
            }
        };
    }

    /**
     * Builds a handle that reports rejection; discard writes into the array without a null test,
     * so callers that ignore the result still pass new boolean[1].
     */
    private static SculptDetachedExtractionTransaction.Spawned rejectedHandle(boolean[] discarded) {
        return new SculptDetachedExtractionTransaction.Spawned() {
            @Override
            public boolean accepted() {
                return false;
            }

            @Override
            public boolean discard() {
                discarded[0] = true;
                return true;
            }
        };
    }

    /**
     * The handle's accepted() throws instead of answering. The coordinator must treat that as a
     * failed admission: no commit, the handle discarded, and the owner's density, mass, revision
     * and remainder back at the snapshot.
     */
    private static void acceptedExceptionRollsBackAndRetiresReplacement() {
        TestOwner owner = new TestOwner(activeField());
        SculptVolumeField.TransactionalSnapshot before = owner.field.transactionalSnapshot();
        boolean[] discarded = new boolean[]{false};
        SculptDetachedExtractionTransaction.ComponentPlan plan = onePatch(owner, 0, 0, 0, true);
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(List.of(plan),
            (component, mass) -> new SculptDetachedExtractionTransaction.Spawned() {
                @Override
                public boolean accepted() {
                    throw new IllegalStateException("synthetic admission callback failure");
                }

                @Override
                public boolean discard() {
                    discarded[0] = true;
                    return true;
                }
            });
        check(!result.committed() && discarded[0],
            "accepted() exception leaked a replacement handle");
        check(sameTransaction(owner.field.transactionalSnapshot(), before),
            "accepted() exception leaked extracted static mass");
    }

    /**
     * The owner's change notification throws after the field has been mutated. The check requires
     * the transaction to fail, discard the accepted handle and leave the field's transactional
     * state equal to the snapshot taken before execute.
     */
    private static void throwingOwnerNotificationRestoresExactSnapshot() {
        ThrowingOwner owner = new ThrowingOwner(activeField());
        SculptVolumeField.TransactionalSnapshot before = owner.field.transactionalSnapshot();
        boolean[] discarded = new boolean[]{false};
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(
            List.of(new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                    NodePatch.ofCoordinates(0, 0, 0), true)))),
            (component, mass) -> acceptedHandle(discarded));
        check(!result.committed() && discarded[0],
            "throwing owner notification retained dormant replacement");
        check(owner.field.transactionalSnapshot().sameTransactionState(before),
            "throwing owner notification lost mutated density/revision/remainder bytes");
    }

    /**
     * Inside the spawn callback the test tries a carve on the same field and requires it to report
     * no change and leave the revision unchanged while the transaction holds the field. The
     * callback then returns a rejected handle so the transaction must roll back to the snapshot.
     */
    private static void spawnCallbackCannotReenterAFieldMutation() {
        TestOwner owner = new TestOwner(activeField());
        SculptVolumeField.TransactionalSnapshot before = owner.field.transactionalSnapshot();
        // Starts at -1 so a value of zero or more afterwards proves the callback actually ran.
        long[] revisionDuringCallback = new long[]{-1L};
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(List.of(
            onePatch(owner, 0, 0, 0, true)), (component, mass) -> {
                long lockedRevision = owner.field.revision();
                SculptVolumeField.Change reentrant = owner.field.carve(
                    0.5F, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, 0.35F, 0.22F, true);
                check(!reentrant.changed() && owner.field.revision() == lockedRevision,
                    "spawn callback mutated a leased density field");
                revisionDuringCallback[0] = lockedRevision;
                return rejectedHandle(new boolean[1]);
            });
        check(!result.committed() && revisionDuringCallback[0] >= 0L,
            "reentrant spawn regression did not execute");
        check(sameTransaction(owner.field.transactionalSnapshot(), before),
            "failed reentrant admission did not restore the leased field");
    }

    /**
     * Passes a validator as a third argument that always returns false. The spawn callback records
     * whether the field still matched its snapshot when the replacement was admitted; the checks
     * then require that it did, that the validator ran, that the accepted handle was discarded,
     * and that the field is unchanged.
     */
    private static void dormantAdmissionAndValidatorPrecedeExtraction() {
        TestOwner owner = new TestOwner(activeField());
        SculptVolumeField.TransactionalSnapshot before = owner.field.transactionalSnapshot();
        boolean[] admittedWhileStatic = new boolean[]{false};
        boolean[] discarded = new boolean[]{false};
        boolean[] validatorRan = new boolean[]{false};
        SculptDetachedExtractionTransaction.Result result = SculptDetachedExtractionTransaction.execute(List.of(
            onePatch(owner, 0, 0, 0, true)), (component, mass) -> {
                admittedWhileStatic[0] = owner.field.transactionalSnapshot().sameTransactionState(before);
                return acceptedHandle(discarded);
            }, () -> {
                validatorRan[0] = true;
                return false;
            });
        check(!result.committed() && admittedWhileStatic[0]
                && validatorRan[0] && discarded[0],
            "replacement was not dormant-admitted/revalidated before extraction");
        check(owner.field.transactionalSnapshot().sameTransactionState(before),
            "failed post-admission validator mutated static mass");
    }

    /**
     * Two halves: with the fourth CarrierPatch flag set, a committed transaction must leave the
     * owner's harvest remainder at 0, and a rejected one on a second owner must restore the full
     * snapshot including its credited remainder.
     */
    private static void harvestRemainderTransfersAtomically() {
        TestOwner committedOwner = new TestOwner(activeField());
        committedOwner.field.creditHarvestMass(317);
        SculptDetachedExtractionTransaction.ComponentPlan transferPlan =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(committedOwner,
                    NodePatch.ofCoordinates(0, 0, 0), true, true)));
        SculptDetachedExtractionTransaction.Result committed =
            SculptDetachedExtractionTransaction.execute(List.of(transferPlan),
                (component, mass) -> acceptedHandle(null));
        check(committed.committed()
                && committedOwner.field.transactionalSnapshot().harvestRemainderUnits() == 0,
            "committed detached owner retained duplicated harvest remainder");

        TestOwner rolledBackOwner = new TestOwner(activeField());
        rolledBackOwner.field.creditHarvestMass(211);
        SculptVolumeField.TransactionalSnapshot before =
            rolledBackOwner.field.transactionalSnapshot();
        SculptDetachedExtractionTransaction.ComponentPlan rollbackPlan =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(rolledBackOwner,
                    NodePatch.ofCoordinates(0, 0, 0), true, true)));
        SculptDetachedExtractionTransaction.Result rejected =
            SculptDetachedExtractionTransaction.execute(List.of(rollbackPlan),
                (component, mass) -> rejectedHandle(new boolean[1]));
        check(!rejected.committed()
                && rolledBackOwner.field.transactionalSnapshot().sameTransactionState(before),
            "failed detached admission lost harvest remainder ownership");
    }

    /**
     * One owner is split into two components that between them cover every nonzero density node,
     * and only the first patch sets the fourth flag. Both must be admitted, the field must end
     * with no stored density, and the remainder must end at 0.
     */
    private static void sharedCarrierAcrossTwoComponentsTransfersRemainderOnce() {
        TestOwner owner = new TestOwner(activeField());
        owner.field.creditHarvestMass(377);
        // Works on a copy of the density bytes, so partitioning cannot alter the field.
        byte[] density = owner.field.transactionalSnapshot().densityCopy();
        ArrayList<Integer> left = new ArrayList<>();
        ArrayList<Integer> right = new ArrayList<>();
        boolean toggle = false;
        // Nonzero nodes alternate between lists starting with right, because toggle starts false:
        // with nonzero indices a, b, c, right gets a and c and left gets b.
        for (int index = 0; index < density.length; index++) {
            // Masking with 255 reads the byte as unsigned 0..255, so values above 127 still count
            // as nonzero density.
            if ((density[index] & 255) != 0) {
                (toggle ? left : right).add(index);
                toggle = !toggle;
            }
        }
        // The split needs at least two nonzero nodes; with one, a list would stay empty and a
        // component would have no patch.
        check(!left.isEmpty() && !right.isEmpty(),
            "test carrier did not contain two detachable scalar partitions");
        int[] leftIndices = left.stream().mapToInt(Integer::intValue).toArray();
        int[] rightIndices = right.stream().mapToInt(Integer::intValue).toArray();
        SculptDetachedExtractionTransaction.ComponentPlan first =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                    NodePatch.ofIndices(leftIndices), true, true)));
        SculptDetachedExtractionTransaction.ComponentPlan second =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                    NodePatch.ofIndices(rightIndices), true, false)));
        int[] admitted = new int[]{0};
        SculptDetachedExtractionTransaction.Result result =
            SculptDetachedExtractionTransaction.execute(List.of(first, second),
                (component, mass) -> {
                    admitted[0]++;
                    return acceptedHandle(null);
                });
        check(result.committed() && admitted[0] == 2
                && !owner.field.hasStoredDensity()
                && owner.field.transactionalSnapshot().harvestRemainderUnits() == 0,
            "two components did not jointly empty one carrier with one remainder transfer");
    }

    /**
     * Two components each list carrier 3, and the parallel per-carrier arrays set only index 3, to
     * true and 377. The checks require both components to see carrier 3 as removed with an
     * expected remainder of 0, and only component 0 to own the old remainder.
     */
    private static void finalOwnershipSealsSharedCarrierOnce() {
        SculptDetachedFinalOwnership.Plan plan =
            SculptDetachedFinalOwnership.seal(
                new int[][]{new int[]{3}, new int[]{3}},
                new boolean[]{false, false, false, true},
                new int[]{0, 0, 0, 377});
        check(plan != null, "shared-carrier final ownership plan was rejected");
        check(plan.removedForFence(0, 3) && plan.removedForFence(1, 3),
            "both component fences did not observe the globally empty carrier");
        check(plan.expectedRemainderForFence(0, 3) == 0
                && plan.expectedRemainderForFence(1, 3) == 0,
            "shared-carrier fences disagree about the final remainder");
        check(plan.ownsRemainder(0, 3) && !plan.ownsRemainder(1, 3),
            "old remainder was not assigned exactly once and deterministically");
    }

    /**
     * Builds a 9 by 9 by 9 field with two full nodes and a weaker node between them, lists the two
     * full nodes as separate components on carrier 0, and runs the production tail planner. The
     * weaker node must join the first component only. The planned result is then pushed through a
     * transaction that the commit participant rejects and through one that commits.
     */
    private static void tailPlannerAllowsTwoComponentsInOneCarrier() {
        // With x varying fastest, (2,2,2) gives (2*9+2)*9+2 = 182, (4,4,4) gives 364 and (6,6,6)
        // gives 546.
        int firstIndex = localNodeIndex(2, 2, 2);
        int tailIndex = localNodeIndex(4, 4, 4);
        int secondIndex = localNodeIndex(6, 6, 6);
        // 729 is 9*9*9, one byte for every local index localNodeIndex can produce.
        byte[] density = new byte[729];
        density[firstIndex] = (byte) 255;
        density[tailIndex] = 64;
        density[secondIndex] = (byte) 255;
        CompoundTag encoded = new CompoundTag();
        encoded.putInt("CarveVolumeVersion", 1);
        encoded.putByteArray("CarveVolume", density);
        encoded.putLong("CarveVolumeRevision", 7L);
        SculptVolumeField field = new SculptVolumeField();
        // The same keys and revision as fieldFromDensity; a failed load stops the case before
        // planning.
        check(field.load(encoded), "shared-carrier tail fixture failed to load");
        SculptDetachedTopology.Component first =
            new SculptDetachedTopology.Component(
                new int[]{2, 2, 2}, new byte[]{(byte) 255},
                List.of(new SculptDetachedTopology.CarrierPatch(0, new int[]{firstIndex})));
        SculptDetachedTopology.Component second =
            new SculptDetachedTopology.Component(
                new int[]{6, 6, 6}, new byte[]{(byte) 255},
                List.of(new SculptDetachedTopology.CarrierPatch(0, new int[]{secondIndex})));
        List<SculptDetachedTopology.Component> planned =
            SculptDetachedTerrainService
                .includeInvisibleCarrierTailsForTest(
                    field.transactionalSnapshot(), List.of(first, second));
        check(planned != null && planned.size() == 2,
            "production tail planner rejected two disjoint components in one carrier");
        // First component 182 plus the tail 364 gives 2 nodes; the second keeps only 546.
        check(planned.get(0).nodeCount() == 2 && planned.get(1).nodeCount() == 1,
            "sub-ISO tail was not assigned to exactly the first deterministic component");
        check(patchContains(planned.get(0), tailIndex)
                && !patchContains(planned.get(1), tailIndex),
            "sub-ISO tail patch was duplicated or lost across shared-carrier components");
        // Sums the planned component densities and zeroes every patched node in a copy of the
        // input.
        int detachedDensity = 0;
        byte[] finalDensity = density.clone();
        for (SculptDetachedTopology.Component component : planned) {
            for (byte value : component.densitiesCopy()) detachedDensity += value & 255;
            for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
                for (int index : patch.localNodeIndices()) finalDensity[index] = 0;
            }
        }
        // 255 + 64 + 255 = 574, so the planned densities must hold each input byte exactly once.
        check(detachedDensity == 574,
            "tail planner changed or duplicated exact component scalar density");
        // A zero sum means the patches reach every nonzero input node, the tail included.
        check(Arrays.stream(toUnsigned(finalDensity)).sum() == 0,
            "final admitted patches retained invisible scalar ownership");

        // A fresh owner from the same bytes, so the rollback case starts from the planned input.
        TestOwner rollbackOwner = new TestOwner(fieldFromDensity(density));
        SculptVolumeField.TransactionalSnapshot rollbackBefore =
            rollbackOwner.field.transactionalSnapshot();
        boolean[] discarded = new boolean[]{false};
        SculptDetachedExtractionTransaction.Result rejected =
            SculptDetachedExtractionTransaction.execute(
                transactionPlans(rollbackOwner, planned),
                (component, mass) -> acceptedHandle(discarded),
                () -> true,
                new SculptDetachedExtractionTransaction.CommitParticipant() {
                    @Override public boolean commit() { return false; }
                    @Override public void cancel() { }
                });
        check(!rejected.committed() && discarded[0]
                && rollbackOwner.field.transactionalSnapshot()
                .sameTransactionState(rollbackBefore),
            "activation/ownership rejection did not restore exact tail fingerprint and mass");

        // Another fresh owner for the committing run; the rejected run above does not affect it.
        TestOwner committedOwner = new TestOwner(fieldFromDensity(density));
        int committedBeforeMass = committedOwner.field.remainingMassUnits();
        int[] spawnedMass = new int[]{0};
        SculptDetachedExtractionTransaction.Result committed =
            SculptDetachedExtractionTransaction.execute(
                transactionPlans(committedOwner, planned),
                (component, mass) -> {
                    // Math.addExact sums mass across both components and throws
                    // ArithmeticException on int overflow instead of wrapping.
                    spawnedMass[0] = Math.addExact(spawnedMass[0], mass);
                    return acceptedHandle(null);
                });
        check(committed.committed() && !committedOwner.field.hasStoredDensity()
                && committedOwner.field.remainingMassUnits() == 0
                && committed.exactMassUnits() == committedBeforeMass
                && spawnedMass[0] == committedBeforeMass,
            "committed tail did not become one exact debris payload and zero carrier");
    }

    /**
     * Converts planned topology components into transaction plans in the same order, mapping every
     * topology patch onto the one given owner with the merge flag set, whatever carrier index the
     * patch names.
     */
    private static List<SculptDetachedExtractionTransaction.ComponentPlan> transactionPlans(
            TestOwner owner, List<SculptDetachedTopology.Component> components) {
        ArrayList<SculptDetachedExtractionTransaction.ComponentPlan> plans =
            new ArrayList<>();
        for (SculptDetachedTopology.Component component : components) {
            ArrayList<SculptDetachedExtractionTransaction.CarrierPatch> patches =
                new ArrayList<>();
            for (SculptDetachedTopology.CarrierPatch patch
                    : component.patches()) {
                patches.add(
                    new SculptDetachedExtractionTransaction.CarrierPatch(
                        owner, NodePatch.ofIndices(patch.localNodeIndices()),
                        true));
            }
            plans.add(
                new SculptDetachedExtractionTransaction.ComponentPlan(patches));
        }
        return plans;
    }

    /**
     * Widens each byte to its unsigned value 0..255 so the density sum cannot go negative.
     */
    private static int[] toUnsigned(byte[] values) {
        int[] result = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = values[index] & 255;
        }
        return result;
    }

    /**
     * Wraps density bytes in the version-1 encoding with revision 7 and loads them into a new
     * field; a rejected load fails through check.
     */
    private static SculptVolumeField fieldFromDensity(byte[] density) {
        CompoundTag encoded = new CompoundTag();
        encoded.putInt("CarveVolumeVersion", 1);
        encoded.putByteArray("CarveVolume", density);
        encoded.putLong("CarveVolumeRevision", 7L);
        SculptVolumeField field = new SculptVolumeField();
        check(field.load(encoded), "tail transaction fixture failed to load");
        return field;
    }

    /**
     * Maps x, y and z in 0..8 to one index with x varying fastest: (4,4,4) gives (4*9+4)*9+4 =
     * 364.
     */
    private static int localNodeIndex(int x, int y, int z) {
        return (z * 9 + y) * 9 + x;
    }

    /**
     * Scans every patch of the component for the index and returns on the first match; false when
     * no patch has it.
     */
    private static boolean patchContains(SculptDetachedTopology.Component component,
            int localIndex) {
        for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
            for (int candidate : patch.localNodeIndices()) {
                if (candidate == localIndex) return true;
            }
        }
        return false;
    }

    /**
     * The commit participant runs inside the transaction and checks that the owner's harvest
     * remainder is already 0 when it is called, so escrow commits only after the field extraction.
     * The outer check requires one commit, no cancel and no discard of the accepted handle.
     */
    private static void externalEscrowCommitsAfterExactExtraction() {
        TestOwner owner = new TestOwner(activeField());
        owner.field.creditHarvestMass(271);
        boolean[] discarded = new boolean[]{false};
        int[] commits = new int[]{0};
        int[] cancels = new int[]{0};
        SculptDetachedExtractionTransaction.ComponentPlan plan =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                    NodePatch.ofCoordinates(0, 0, 0), true, true)));
        SculptDetachedExtractionTransaction.Result result =
            SculptDetachedExtractionTransaction.execute(List.of(plan),
                (component, mass) -> acceptedHandle(discarded),
                () -> true,
                new SculptDetachedExtractionTransaction.CommitParticipant() {
                    @Override
                    public boolean commit() {
                        // The counter proves commit ran once; a second call would leave commits at
                        // 2 and fail the outer check.
                        commits[0]++;
                        check(owner.field.transactionalSnapshot()
                                .harvestRemainderUnits() == 0,
                            "escrow published before field remainder extraction");
                        return true;
                    }

                    @Override
                    public void cancel() {
                        cancels[0]++;
                    }
                });
        check(result.committed() && commits[0] == 1 && cancels[0] == 0
                && !discarded[0],
            "exact external escrow did not commit once as the final transaction step");
    }

    /**
     * The commit participant is called and returns false. The checks require exactly one commit
     * attempt and one cancel, the accepted handle discarded, and the field, remainder included,
     * equal to its snapshot.
     */
    private static void rejectedExternalEscrowRollsBackAndCancels() {
        TestOwner owner = new TestOwner(activeField());
        owner.field.creditHarvestMass(193);
        SculptVolumeField.TransactionalSnapshot before =
            owner.field.transactionalSnapshot();
        boolean[] discarded = new boolean[]{false};
        int[] commits = new int[]{0};
        int[] cancels = new int[]{0};
        SculptDetachedExtractionTransaction.ComponentPlan plan =
            new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
                new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                    NodePatch.ofCoordinates(0, 0, 0), true, true)));
        SculptDetachedExtractionTransaction.Result result =
            SculptDetachedExtractionTransaction.execute(List.of(plan),
                (component, mass) -> acceptedHandle(discarded),
                () -> true,
                new SculptDetachedExtractionTransaction.CommitParticipant() {
                    @Override
                    public boolean commit() {
                        commits[0]++;
                        return false;
                    }

                    @Override
                    public void cancel() {
                        cancels[0]++;
                    }
                });
        check(!result.committed() && commits[0] == 1 && cancels[0] == 1
                && discarded[0],
            "rejected external escrow was not canceled after retiring replacement");
        check(owner.field.transactionalSnapshot().sameTransactionState(before),
            "rejected external escrow did not restore exact terrain/remainder state");
    }

    /**
     * Builds a one-patch plan for a single node of the owner, with the given merge flag.
     */
    private static SculptDetachedExtractionTransaction.ComponentPlan onePatch(
        TestOwner owner,
        int x,
        int y,
        int z,
        boolean merge
    ) {
        return new SculptDetachedExtractionTransaction.ComponentPlan(List.of(
            new SculptDetachedExtractionTransaction.CarrierPatch(owner,
                NodePatch.ofCoordinates(x, y, z), merge)));
    }

    /**
     * Compares two snapshots by transaction state only, through sameTransactionState.
     */
    private static boolean sameTransaction(
        SculptVolumeField.TransactionalSnapshot left,
        SculptVolumeField.TransactionalSnapshot right) {
        return left.sameTransactionState(right);
    }

    /**
     * Owner used by most cases, which reads back its change count after execute.
     */
    private static final class TestOwner implements SculptVolumeOwner {
        private final SculptVolumeField field;
        /**
         * Incremented by each change notification; the coordinator case expects exactly 1 per
         * owner.
         */
        private int changeNotifications;

        private TestOwner(SculptVolumeField field) {
            this.field = field;
        }

        @Override
        public SculptVolumeField getSculptVolume() {
            return field;
        }

        @Override
        public void onSculptVolumeTransactionChanged() {
            changeNotifications++;
        }
    }

    /**
     * Owner whose change notification always throws, letting a case fail the transaction after the
     * field has been mutated.
     */
    private static final class ThrowingOwner implements SculptVolumeOwner {
        private final SculptVolumeField field;

        private ThrowingOwner(SculptVolumeField field) {
            this.field = field;
        }

        @Override
        public SculptVolumeField getSculptVolume() {
            return field;
        }

        @Override
        public void onSculptVolumeTransactionChanged() {
            throw new IllegalStateException("synthetic derived-cache invalidation failure");
        }
    }

    /**
     * extractNodesIntoCurrentRevision must apply without moving the revision, while extractNodes
     * on a second field, called with the last flag true, must move it by exactly one.
     */
    private static void mergedExtractionDoesNotCreateAClientRevisionGap() {
        SculptVolumeField field = activeField();
        long revisionAfterBite = field.revision();
        SculptVolumeField.Extraction extraction =
            field.extractNodesIntoCurrentRevision(NodePatch.ofCoordinates(0, 0, 0), revisionAfterBite);
        check(extraction.applied() && field.revision() == revisionAfterBite,
            "same-bite extraction introduced an unpublishable client revision gap");
        SculptVolumeField untouchedNeighbor = activeField();
        long beforeNeighbor = untouchedNeighbor.revision();
        SculptVolumeField.Extraction neighborExtraction = untouchedNeighbor.extractNodes(
            NodePatch.ofCoordinates(0, 0, 0), beforeNeighbor, true);
        check(neighborExtraction.applied()
                && untouchedNeighbor.revision() == beforeNeighbor + 1L,
            "untouched neighbor did not advance by exactly one revision");
    }

    /**
     * Extracts two nodes, checks that the revision moves by one, the reported mass equals the
     * field's delta and the credited remainder of 321 stays untouched, then restores with the
     * extraction's revision and requires revision, mass, remainder and the density at (0,0,0) back
     * at their earlier values.
     */
    private static void exactExtractionAndRollback() {
        SculptVolumeField field = activeField();
        field.creditHarvestMass(321);
        SculptVolumeField.TransactionalSnapshot before = field.transactionalSnapshot();
        int beforeMass = field.remainingMassUnits();
        long beforeRevision = field.revision();
        // Three coordinate triples, (0,0,0) twice and (1,0,0) once, so a de-duplicating patch
        // holds 2 nodes.
        NodePatch patch = NodePatch.ofCoordinates(0, 0, 0, 0, 0, 0, 1, 0, 0);
        check(patch.isValid() && patch.size() == 2, "node patch did not de-duplicate");
        SculptVolumeField.Extraction extraction = field.extractNodes(patch, beforeRevision, true);
        check(extraction.applied(), "valid extraction was rejected");
        check(extraction.resultingRevision() == beforeRevision + 1L,
            "authoritative extraction revision did not advance exactly once");
        check(extraction.removedMassUnits() == beforeMass - field.remainingMassUnits(),
            "reported extraction mass differs from exact field delta");
        check(field.transactionalSnapshot().harvestRemainderUnits() == 321,
            "moving mass was mixed into harvest credit");
        // The restore is fenced on the revision the extraction produced; it must succeed while
        // nothing else has changed the field.
        check(field.restoreTransactional(before, extraction.resultingRevision()),
            "unpublished extraction rollback failed");
        check(field.revision() == beforeRevision
                && field.remainingMassUnits() == beforeMass,
            "rollback did not restore mass/revision");
        check(field.transactionalSnapshot().harvestRemainderUnits() == 321,
            "rollback did not restore harvest remainder");
        check(field.transactionalSnapshot().getUnsigned(0, 0, 0) == before.getUnsigned(0, 0, 0),
            "rollback did not restore density bytes");
    }

    /**
     * After an extraction, a carve makes a second edit. A restore fenced on the extraction's
     * revision must then be refused, and an extraction that names the original snapshot revision
     * must return REVISION_MISMATCH.
     */
    private static void revisionFenceRejectsStaleRestore() {
        SculptVolumeField field = activeField();
        SculptVolumeField.TransactionalSnapshot snapshot = field.transactionalSnapshot();
        SculptVolumeField.Extraction extraction = field.extractNodes(
            NodePatch.ofCoordinates(0, 0, 0), snapshot.revision(), true);
        check(extraction.applied(), "precondition extraction failed");
        field.carve(0.5F, 0.9F, 0.5F, 0.0F, 1.0F, 0.0F, 0.22F, 0.16F, true);
        check(!field.restoreTransactional(snapshot, extraction.resultingRevision()),
            "stale rollback overwrote a later editor");
        check(field.extractNodes(NodePatch.ofCoordinates(1, 0, 0), snapshot.revision(), true).status()
            == SculptVolumeField.ExtractionStatus.REVISION_MISMATCH,
            "stale extraction revision was accepted");
    }

    /**
     * Two fields touching at a shared boundary each extract their side: x=8 on the left, the
     * highest index an axis allows, and x=0 on the right. The two reported masses must add up to
     * the combined drop, and restoring both, right first, must bring the combined mass back.
     */
    private static void sharedBoundaryOwnersConserveTheirCombinedMass() {
        SculptVolumeField left = activeField();
        SculptVolumeField right = activeField();
        SculptVolumeField.TransactionalSnapshot leftBefore = left.transactionalSnapshot();
        SculptVolumeField.TransactionalSnapshot rightBefore = right.transactionalSnapshot();
        int combinedBefore = left.remainingMassUnits() + right.remainingMassUnits();
        SculptVolumeField.Extraction leftExtraction = left.extractNodes(
            NodePatch.ofCoordinates(8, 0, 0), leftBefore.revision(), true);
        SculptVolumeField.Extraction rightExtraction = right.extractNodes(
            NodePatch.ofCoordinates(0, 0, 0), rightBefore.revision(), true);
        check(leftExtraction.applied() && rightExtraction.applied(),
            "shared boundary patch did not reach every owner");
        int combinedAfter = left.remainingMassUnits() + right.remainingMassUnits();
        check(leftExtraction.removedMassUnits() + rightExtraction.removedMassUnits()
            == combinedBefore - combinedAfter,
            "shared boundary mass was lost or double-reported");
        check(right.restoreTransactional(rightBefore, rightExtraction.resultingRevision())
                && left.restoreTransactional(leftBefore, leftExtraction.resultingRevision()),
            "multi-owner rollback failed");
        check(left.remainingMassUnits() + right.remainingMassUnits() == combinedBefore,
            "multi-owner rollback leaked mass");
    }

    /**
     * Coordinate 9 is one past the 0..8 range that a 9-node axis allows, so the patch must be
     * invalid, extraction must report INVALID, and revision and mass must stay as they were.
     */
    private static void invalidPatchNeverMutates() {
        SculptVolumeField field = activeField();
        SculptVolumeField.TransactionalSnapshot before = field.transactionalSnapshot();
        NodePatch invalid = NodePatch.ofCoordinates(9, 0, 0);
        check(!invalid.isValid(), "out-of-range coordinate accepted");
        check(field.extractNodes(invalid, before.revision(), true).status()
            == SculptVolumeField.ExtractionStatus.INVALID, "invalid patch status is wrong");
        check(field.revision() == before.revision()
                && field.remainingMassUnits() == before.remainingMassUnits(),
            "invalid patch mutated the field");
    }

    /**
     * Carves a fresh field so it has density to extract; a carve that reports no change fails the
     * case at once.
     */
    private static SculptVolumeField activeField() {
        SculptVolumeField field = new SculptVolumeField();
        SculptVolumeField.Change change = field.carve(
            0.5F, 1.0F, 0.5F, 0.0F, 1.0F, 0.0F, 0.18F, 0.10F, true);
        check(change.changed(), "test field did not activate");
        return field;
    }

    /**
     * Throws AssertionError with the message, independent of the JVM -ea flag that governs assert
     * statements.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
