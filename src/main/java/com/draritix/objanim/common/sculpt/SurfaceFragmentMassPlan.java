/*
 * Turns a container's canonical surface fragments into a per-block mass ledger and builds an
 * all-or-nothing rewrite of the container from signed mass changes. capture copies every slot and
 * sums mass by source block; tryPlan applies deltas to those sums, clears the affected fragments
 * in a copied image and repacks the new totals; Plan.commit writes only the differing slots and
 * then reads the container back. Snapshot and Plan both hold an exact slot image and refuse to act
 * once the live container no longer matches it. A failed commit or rollback restores the before
 * image or throws.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

final class SurfaceFragmentMassPlan {
    /**
     * Upper bound on the slots capture accepts; a larger or non-positive size makes capture return
     * null before any list is allocated.
     */
    private static final int MAX_CONTAINER_SLOTS = 4096;

    private SurfaceFragmentMassPlan() {
    }

    /**
     * Returns null instead of throwing for each rejection: null container, failing size or limit
     * queries, an out-of-range size, a slot whose count fails validStack, mass overflow, or a
     * container that reads differently on a second pass.
     */
    static Snapshot capture(Container container) {
        if (container == null) return null;
        final int size;
        final int containerLimit;
        try {
            size = container.getContainerSize();
            containerLimit = container.getMaxStackSize();
        } catch (RuntimeException rejected) {
            return null;
        }
        if (size <= 0 || size > MAX_CONTAINER_SLOTS || containerLimit <= 0) return null;
        final List<ItemStack> before = new ArrayList<>(size);
        final Map<Block, Long> mass = new IdentityHashMap<>();
        try {
            for (int slot = 0; slot < size; slot++) {
                final ItemStack stack = container.getItem(slot);
                if (!validStack(stack, containerLimit)) return null;
                // Copies are stored so later changes to the live stacks cannot alter the recorded
                // image that every validity check compares against.
                final ItemStack immutable = stack.copy();
                before.add(immutable);
                SurfaceMaterialFragment.inspectCanonical(immutable).ifPresent(data -> {
                    // Widened to long before multiplying; merging with addExact turns overflow
                    // into an ArithmeticException caught below, so the snapshot is dropped rather
                    // than wrapping.
                    final long stackMass = (long) data.massUnitsPerItem() * immutable.getCount();
                    mass.merge(data.sourceBlock(), stackMass, Math::addExact);
                });
            }
        } catch (RuntimeException rejected) {
            return null;
        }
        // A second full read must equal the copies, so a container whose contents change between
        // reads is rejected.
        if (!matches(container, before, size, containerLimit)) return null;
        return new Snapshot(container, before, mass, containerLimit);
    }

    /**
     * Returns null when the snapshot is stale, the delta map has null keys or values, sums
     * overflow, a total would fall below zero or exceed what the slots can hold, or the new
     * fragments do not fit; a returned Plan has not touched the container yet.
     */
    static Plan tryPlan(Snapshot snapshot, Map<Block, Long> signedMassDelta) {
        if (snapshot == null || signedMassDelta == null || !snapshot.remainsValid()) return null;
        final Map<Block, Long> deltas = new IdentityHashMap<>();
        try {
            for (Map.Entry<Block, Long> entry : signedMassDelta.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) return null;
                // Zero deltas are dropped so untouched materials keep their stacks as they are;
                // repeated keys are summed.
                if (entry.getValue() != 0L) deltas.merge(entry.getKey(), entry.getValue(), Math::addExact);
            }
        } catch (ArithmeticException overflow) {
            return null;
        }

        // A fresh copy is needed because insert grows resident stacks in place, and that must not
        // reach the snapshot's before image.
        final List<ItemStack> after = copyImage(snapshot.before);
        final Map<Block, Long> desired = new IdentityHashMap<>();
        try {
            for (Map.Entry<Block, Long> entry : deltas.entrySet()) {
                final long current = snapshot.availableMass(entry.getKey());
                final long next = Math.addExact(current, entry.getValue());
                // Example: 100 units held and a delta of -120 gives -20, so the plan is refused
                // instead of debiting below empty.
                if (next < 0L
                        || next > maximumRepresentableMass(snapshot.before.size(), snapshot.containerLimit)) return null;
                desired.put(entry.getKey(), next);
            }
        } catch (ArithmeticException overflow) {
            return null;
        }

        // Existing fragments of changed materials are cleared; their new totals are inserted below.
        for (int slot = 0; slot < after.size(); slot++) {
            final ItemStack stack = after.get(slot);
            final Optional<SurfaceMaterialFragment.Data> data = SurfaceMaterialFragment.inspectCanonical(stack);
            if (data.isPresent() && desired.containsKey(data.get().sourceBlock())) {
                after.set(slot, ItemStack.EMPTY);
            }
        }

        final List<Block> materials = new ArrayList<>(desired.keySet());
        // IdentityHashMap iteration has no defined order, so materials are repacked in
        // registry-name order to make slot placement repeatable for the same input.
        materials.sort(Comparator.comparing(block -> BuiltInRegistries.BLOCK.getKey(block).toString()));
        try {
            for (Block material : materials) {
                long remainingMass = desired.get(material);
                // With unit U, a total of 130U + 7 yields 130 full items, created as stacks of 64,
                // 64 and 2, followed by one item that carries the 7 leftover units.
                long fullItems = remainingMass / SculptVolumeField.FRAGMENT_MASS_UNITS;
                final int partialMass =
                        (int) (remainingMass % SculptVolumeField.FRAGMENT_MASS_UNITS);
                while (fullItems > 0L) {
                    final int amount = (int) Math.min(64L, fullItems);
                    final ItemStack stack =
                            SurfaceMaterialFragment.create(material.defaultBlockState(), amount, 0);
                    // A stack that cannot be created or fully placed fails the whole plan; nothing
                    // has been written to the container yet.
                    if (stack.isEmpty() || !insert(snapshot.container, after, stack, snapshot.containerLimit)) {
                        return null;
                    }
                    fullItems -= amount;
                }
                if (partialMass > 0) {
                    final ItemStack stack =
                            SurfaceMaterialFragment.create(material.defaultBlockState(), 1, partialMass);
                    if (stack.isEmpty() || !insert(snapshot.container, after, stack, snapshot.containerLimit)) {
                        return null;
                    }
                }
            }
        } catch (RuntimeException rejected) {
            return null;
        }
        // Rechecked after planning so a change made to the container meanwhile fails here rather
        // than surfacing at commit.
        if (!snapshot.remainsValid()) return null;
        return new Plan(snapshot.container, snapshot.before, after, snapshot.containerLimit);
    }

    /**
     * Returns the -1 sentinel when existing is negative, the sum is negative or the sum overflows
     * long; for example 12 and -13 give -1.
     */
    static long adjustedMass(long existing, long delta) {
        if (existing < 0L) return -1L;
        try {
            final long result = Math.addExact(existing, delta);
            return result < 0L ? -1L : result;
        } catch (ArithmeticException overflow) {
            return -1L;
        }
    }

    static long fullFragmentCount(long mass) {
        return mass < 0L ? -1L : mass / SculptVolumeField.FRAGMENT_MASS_UNITS;
    }

    static int partialMassUnits(long mass) {
        return mass < 0L
                ? -1
                : (int) (mass % SculptVolumeField.FRAGMENT_MASS_UNITS);
    }

    /**
     * Each slot counts as at most min(64, containerLimit) full fragments; example: 27 slots with
     * limit 64 allow 1728 full fragments' worth of units.
     */
    private static long maximumRepresentableMass(int slots, int containerLimit) {
        final long stacksPerSlot = Math.min(64, containerLimit);
        return (long) slots * stacksPerSlot * SculptVolumeField.FRAGMENT_MASS_UNITS;
    }

    /**
     * Places source into the after image, first topping up equal stacks and then filling empty
     * slots, each only where canPlaceItem allows; source shrinks as it moves, and true means all
     * of it was placed.
     */
    private static boolean insert(
            Container container,
            List<ItemStack> after,
            ItemStack source,
            int containerLimit
    ) {
        for (int slot = 0; slot < after.size() && !source.isEmpty(); slot++) {
            final ItemStack resident = after.get(slot);
            if (resident.isEmpty() || !ItemStack.isSameItemSameComponents(resident, source)) continue;
            if (!container.canPlaceItem(slot, source)) continue;
            // A slot holds no more than the smallest of the container limit and both stacks'
            // maximums; example: limit 64, maximum 16 and resident 10 let at most 6 move.
            final int accepted = Math.min(containerLimit, Math.min(resident.getMaxStackSize(), source.getMaxStackSize()));
            final int moved = Math.min(source.getCount(), Math.max(0, accepted - resident.getCount()));
            if (moved <= 0) continue;
            resident.grow(moved);
            source.shrink(moved);
        }
        for (int slot = 0; slot < after.size() && !source.isEmpty(); slot++) {
            if (!after.get(slot).isEmpty() || !container.canPlaceItem(slot, source)) continue;
            // Each empty slot takes up to min(containerLimit, max stack size), so a 64-item source
            // with limit 32 fills two slots.
            final int moved = Math.min(source.getCount(), Math.min(containerLimit, source.getMaxStackSize()));
            if (moved <= 0) continue;
            after.set(slot, source.copyWithCount(moved));
            source.shrink(moved);
        }
        return source.isEmpty();
    }

    private static boolean validStack(ItemStack stack, int containerLimit) {
        return stack != null
                && stack.getCount() >= 0
                && (stack.isEmpty() || stack.getCount() <= Math.min(containerLimit, stack.getMaxStackSize()));
    }

    private static List<ItemStack> copyImage(List<ItemStack> source) {
        final List<ItemStack> result = new ArrayList<>(source.size());
        for (ItemStack stack : source) result.add(stack.copy());
        return result;
    }

    /**
     * Size, limit and every slot's item, count and components must equal the image; any exception
     * from the container counts as a mismatch.
     */
    private static boolean matches(Container container, List<ItemStack> image, int size, int containerLimit) {
        try {
            if (container.getContainerSize() != size || container.getMaxStackSize() != containerLimit) return false;
            for (int slot = 0; slot < size; slot++) {
                final ItemStack actual = container.getItem(slot);
                if (!validStack(actual, containerLimit) || !ItemStack.matches(actual, image.get(slot))) return false;
            }
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Read-only record of a captured container: the slot copies, mass summed per block by
     * identity, and the stack limit seen at capture.
     */
    static final class Snapshot {
        private final Container container;
        private final List<ItemStack> before;
        private final Map<Block, Long> mass;
        private final int containerLimit;

        private Snapshot(Container container, List<ItemStack> before, Map<Block, Long> mass, int containerLimit) {
            this.container = container;
            this.before = List.copyOf(before);
            this.mass = new IdentityHashMap<>(mass);
            this.containerLimit = containerLimit;
        }

        long availableMass(Block block) {
            return block == null ? 0L : this.mass.getOrDefault(block, 0L);
        }

        boolean remainsValid() {
            return SurfaceFragmentMassPlan.matches(this.container, this.before, this.before.size(), this.containerLimit);
        }
    }

    /**
     * One-shot transaction over a container: it stays open until a commit succeeds or a restore
     * runs, and is marked committed only after a verified commit.
     */
    static final class Plan {
        private final Container container;
        private final List<ItemStack> before;
        private final List<ItemStack> after;
        private final int containerLimit;
        private boolean open = true;
        private boolean committed;

        Plan(Container container, List<ItemStack> before, List<ItemStack> after, int containerLimit) {
            this.container = container;
            // Both images are deep-copied so callers cannot change what commit writes or what a
            // restore compares against.
            this.before = List.copyOf(copyImage(before));
            this.after = List.copyOf(copyImage(after));
            this.containerLimit = containerLimit;
        }

        /**
         * Once the plan has closed this is false even if the container still matches.
         */
        boolean remainsValid() {
            return this.open && SurfaceFragmentMassPlan.matches(this.container, this.before, this.before.size(), this.containerLimit);
        }

        /**
         * Returns true only when the container reads back exactly as the after image; a write
         * failure or mismatched readback restores the before image and returns false, throwing
         * IllegalStateException if that restore is not exact. Example: a setItem that silently
         * stores an empty stack fails the readback and is rolled back.
         */
        boolean commit() {
            if (!remainsValid()) return false;
            boolean written = false;
            RuntimeException commitFailure = null;
            try {
                for (int slot = 0; slot < this.after.size(); slot++) {
                    // Unchanged slots are not written, and setChanged fires only if at least one
                    // slot was.
                    if (!ItemStack.matches(this.before.get(slot), this.after.get(slot))) {
                        this.container.setItem(slot, this.after.get(slot).copy());
                        written = true;
                    }
                }
                if (written) this.container.setChanged();
            } catch (RuntimeException rejected) {
                commitFailure = rejected;
            }
            if (commitFailure == null
                    && SurfaceFragmentMassPlan.matches(
                            this.container,
                            this.after,
                            this.after.size(),
                            this.containerLimit)) {
                this.open = false;
                this.committed = true;
                return true;
            }
            final RestoreOutcome restore = restoreBeforeExact();
            if (!restore.restored()) {
                throw cargoRollbackFailure(
                        "Container rejected leveling cargo commit and exact rollback failed",
                        commitFailure,
                        restore.failure()
                );
            }
            return false;
        }

        /**
         * Without a verified commit nothing is written and the result tells whether the before
         * image is still in place. After one, the restore runs only while the container still
         * holds the after image, so later changes are not overwritten; an inexact restore throws.
         */
        boolean rollbackCommitted() {
            if (!this.committed) {
                return SurfaceFragmentMassPlan.matches(
                        this.container,
                        this.before,
                        this.before.size(),
                        this.containerLimit
                );
            }
            if (!SurfaceFragmentMassPlan.matches(
                    this.container,
                    this.after,
                    this.after.size(),
                    this.containerLimit)) {
                return false;
            }
            final RestoreOutcome restore = restoreBeforeExact();
            if (!restore.restored()) {
                throw cargoRollbackFailure(
                        "Committed leveling cargo could not be restored exactly",
                        null,
                        restore.failure()
                );
            }
            return true;
        }

        /**
         * Writes every slot, not only changed ones, and keeps going after a failed write so later
         * slots are still restored; only the first failure is kept, and the plan closes whatever
         * the result.
         */
        private RestoreOutcome restoreBeforeExact() {
            RuntimeException setFailure = null;
            for (int slot = 0; slot < this.before.size(); slot++) {
                try {
                    this.container.setItem(slot, this.before.get(slot).copy());
                } catch (RuntimeException rejected) {
                    if (setFailure == null) setFailure = rejected;
                }
            }
            try {
                this.container.setChanged();
            } catch (RuntimeException rejected) {
                if (setFailure == null) setFailure = rejected;
            }
            final boolean restored = SurfaceFragmentMassPlan.matches(
                    this.container,
                    this.before,
                    this.before.size(),
                    this.containerLimit
            );
            this.open = false;
            this.committed = false;
            return new RestoreOutcome(restored, setFailure);
        }

        /**
         * The restore failure becomes the cause when present, else the commit failure; the commit
         * failure is also attached as suppressed when it is not the cause. Example: with both
         * present, the cause is the restore failure and the commit failure is suppressed.
         */
        private static IllegalStateException cargoRollbackFailure(
                String message,
                RuntimeException commitFailure,
                RuntimeException restoreFailure
        ) {
            final IllegalStateException failure = new IllegalStateException(
                    message,
                    restoreFailure != null ? restoreFailure : commitFailure
            );
            if (commitFailure != null && commitFailure != failure.getCause()) {
                failure.addSuppressed(commitFailure);
            }
            return failure;
        }

        private record RestoreOutcome(boolean restored, RuntimeException failure) {
        }
    }
}
