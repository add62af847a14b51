/*
 * Checks the fragment mass plan outside a running game: it sets up the registries, tests the mass
 * arithmetic helpers, then drives Plan.commit and Plan.rollbackCommitted against a SimpleContainer
 * subclass that throws on, or silently empties the slot for, chosen setItem calls. Each failed
 * check throws AssertionError, and success prints one line.
 */
package com.draritix.objanim.common.sculpt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.LoadingModList;

public final class SurfaceFragmentMassPlanSelfTest {
    private SurfaceFragmentMassPlanSelfTest() {
    }

    public static void main(String[] arguments) {
        // An empty mod list and the vanilla bootstrap are set up before any Items constant or
        // ItemStack is touched.
        LoadingModList.of(List.of(), List.of(), List.of(), List.of(), Map.of());
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        final int full = 2048;

        // 7 × 2048 + 913 = 15249; a quotient of 7 with remainder 913 comes out only when
        // FRAGMENT_MASS_UNITS equals the local full.
        final long mass = 7L * full + 913L;
        require(SurfaceFragmentMassPlan.fullFragmentCount(mass) == 7L, "full fragment quotient changed");
        require(SurfaceFragmentMassPlan.partialMassUnits(mass) == 913, "partial fragment remainder changed");
        require(SurfaceFragmentMassPlan.adjustedMass(mass, -913L) == 7L * full, "exact debit changed");

        // Debiting 13 from 12 and adding 1 to Long.MAX_VALUE must both give the -1 sentinel.
        require(SurfaceFragmentMassPlan.adjustedMass(12L, -13L) == -1L,
                "insufficient cargo did not fail closed");
        require(SurfaceFragmentMassPlan.adjustedMass(Long.MAX_VALUE, 1L) == -1L,
                "overflow did not fail closed");
        require(SurfaceFragmentMassPlan.fullFragmentCount(-1L) == -1L
                        && SurfaceFragmentMassPlan.partialMassUnits(-1L) == -1,
                "negative mass admitted");
        commitRejectionRestoresExactBeforeImage();
        transformedCommitRestoresExactBeforeImage();
        failedCommitRestoreThrows();
        failedCommittedRollbackThrows();
        System.out.println("SurfaceFragmentMassPlanSelfTest: OK");
    }

    private static void commitRejectionRestoresExactBeforeImage() {
        final FaultContainer container = containerWithBeforeImage();
        final SurfaceFragmentMassPlan.Plan plan = plan(container);
        // Calls are counted from the container's first setItem: commit's writes to slots 0 and 1
        // are calls 1 and 2, so the second throws, and the restore's calls 3 and 4 put stone and
        // dirt back.
        container.throwOnAbsoluteCalls(2);
        require(!plan.commit(), "rejected cargo commit was accepted");
        requireBeforeImage(container, "rejected cargo commit did not restore exact image");
    }

    private static void transformedCommitRestoresExactBeforeImage() {
        // setItem can report success while inserting a different stack.
        final FaultContainer container = containerWithBeforeImage();
        final SurfaceFragmentMassPlan.Plan plan = plan(container);
        // Call 2 stores an empty stack instead of the diamond without throwing, so only commit's
        // readback catches it; the restore writes after it are untouched.
        container.transformOnAbsoluteCalls(2);
        require(!plan.commit(), "transformed cargo commit was accepted");
        requireBeforeImage(container, "transformed cargo commit did not restore exact image");
    }

    private static void failedCommitRestoreThrows() {
        final FaultContainer container = containerWithBeforeImage();
        final SurfaceFragmentMassPlan.Plan plan = plan(container);
        // Call 3 is the restore's write to slot 0, so slot 0 keeps the gold ingot, the
        // exact-restore check fails and commit throws.
        container.throwOnAbsoluteCalls(2, 3);
        requireThrows(plan::commit, "partial cargo commit with failed restore returned ordinary false");
    }

    private static void failedCommittedRollbackThrows() {
        final FaultContainer container = containerWithBeforeImage();
        final SurfaceFragmentMassPlan.Plan plan = plan(container);
        require(plan.commit(), "fault-free cargo commit failed");

        // Configure only the immediately following rollback write to fail; rollbackCommitted must throw.
        container.throwOnAbsoluteCalls(container.setCalls() + 1);
        requireThrows(plan::rollbackCommitted, "failed rollback of committed cargo did not propagate");
    }

    private static FaultContainer containerWithBeforeImage() {
        return new FaultContainer(stack(Items.STONE), stack(Items.DIRT));
    }

    /**
     * Builds the Plan directly rather than through capture and tryPlan; its before image equals
     * the container's contents, so the plan starts valid.
     */
    private static SurfaceFragmentMassPlan.Plan plan(FaultContainer container) {
        return new SurfaceFragmentMassPlan.Plan(
                container,
                List.of(stack(Items.STONE), stack(Items.DIRT)),
                List.of(stack(Items.GOLD_INGOT), stack(Items.DIAMOND)),
                container.getMaxStackSize()
        );
    }

    private static ItemStack stack(Item item) {
        return new ItemStack(item);
    }

    private static void requireBeforeImage(FaultContainer container, String message) {
        require(ItemStack.matches(container.getItem(0), stack(Items.STONE))
                && ItemStack.matches(container.getItem(1), stack(Items.DIRT)), message);
    }

    /**
     * Only IllegalStateException counts as the expected failure; a normal return fails the check
     * and other exceptions propagate.
     */
    private static void requireThrows(BooleanOperation operation, String message) {
        try {
            operation.run();
        } catch (IllegalStateException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    @FunctionalInterface
    private interface BooleanOperation {
        boolean run();
    }

    /**
     * SimpleContainer whose setItem counts every call and, by absolute call number, either throws
     * or stores EMPTY in place of the given stack.
     */
    private static final class FaultContainer extends SimpleContainer {
        private final Set<Integer> rejectedCalls = new HashSet<>();
        private final Set<Integer> transformedCalls = new HashSet<>();
        private int setCalls;

        private FaultContainer(ItemStack... before) {
            super(before);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            setCalls++;
            if (this.rejectedCalls.contains(setCalls)) {
                throw new IllegalStateException("injected setItem rejection " + setCalls);
            }
            if (this.transformedCalls.contains(setCalls)) {
                super.setItem(slot, ItemStack.EMPTY);
                return;
            }
            super.setItem(slot, stack);
        }

        private int setCalls() {
            return setCalls;
        }

        private void throwOnAbsoluteCalls(int... calls) {
            for (int call : calls) rejectedCalls.add(call);
        }

        private void transformOnAbsoluteCalls(int... calls) {
            for (int call : calls) transformedCalls.add(call);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
