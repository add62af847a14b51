/*
 * Decides whether a list of item stacks fits completely into a container without touching it, then
 * applies or undoes that insertion as one checked transaction. tryPlan copies every slot twice and
 * fills the second copy through insert, which tops up matching stacks before it uses empty slots.
 * A Plan is returned only when every output fits and the live container still equals the first
 * copy. The Plan writes the simulated slots through commit and can restore the original slots
 * through rollbackCommitted, each step first checking that the container holds the state it
 * expects.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Plans inserting outputs into a {@link Container} by simulating on copies of its slots.
 *
 * <p>The plan only commits or rolls back while the container still matches the snapshot it was
 * made from; any container failure makes planning return {@code null}.</p>
 */
final class SurfaceFragmentContainerPlan {
    /** Largest container size that is planned. */
    private static final int MAX_CONTAINER_SLOTS = 4096;

    private SurfaceFragmentContainerPlan() {}

    /**
     * Returns null instead of a partial plan when an input, a container read or any output fails.
     * All outputs go into one simulation, so later outputs only see the space that earlier ones
     * left.
     */
    static Plan tryPlan(Container container, List<ItemStack> outputs) {
        if (container == null || outputs == null) {
            return null;
        }
        final int size;
        final int containerLimit;
        // Size and stack limit are read inside try because a container implementation may throw;
        // both values are kept and rechecked by every later match.
        try {
            size = container.getContainerSize();
            containerLimit = container.getMaxStackSize();
        } catch (RuntimeException ignored) {
            return null;
        }
        // The slot bound caps the size of the two snapshot lists allocated below.
        if (size <= 0 || size > MAX_CONTAINER_SLOTS || containerLimit <= 0) {
            return null;
        }

        List<ItemStack> before = new ArrayList<>(size);
        List<ItemStack> after = new ArrayList<>(size);
        try {
            for (int slot = 0; slot < size; slot++) {
                ItemStack stack = container.getItem(slot);
                // A slot is refused when its stack is null, has a negative count, or holds more
                // than the smaller of the container limit and the item's own maximum; for example,
                // 20 items of a kind capped at 16 makes planning fail.
                if (stack == null || stack.getCount() < 0
                        || !stack.isEmpty()
                        && stack.getCount() > Math.min(containerLimit, stack.getMaxStackSize())) {
                    return null;
                }
                // before and after get separate copies, so growing and shrinking stacks in after
                // never alters the snapshot or the live container.
                ItemStack expected = stack.copy();
                before.add(expected);
                after.add(expected.copy());
            }
            // Every output must fit completely into the simulated slots.
            for (ItemStack output : outputs) {
                if (output == null || output.isEmpty()) {
                    continue;
                }
                // Works on a copy so the caller's output stacks stay unchanged; an output larger
                // than its own maximum stack size is refused rather than split.
                ItemStack remaining = output.copy();
                if (remaining.getCount() <= 0 || remaining.getCount() > remaining.getMaxStackSize()) {
                    return null;
                }
                insert(container, after, remaining, containerLimit);
                if (!remaining.isEmpty()) {
                    return null;
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        // The container is read again after the simulation, which also called canPlaceItem, so a
        // container that changed in the meantime produces no plan.
        if (!matches(container, before, size, containerLimit)) {
            return null;
        }
        return new Plan(container, before, after, containerLimit);
    }

    /**
     * Mutates both slots and remaining in place; the list index is passed to canPlaceItem, so it
     * must line up with the container's slot numbers.
     */
    private static void insert(Container container, List<ItemStack> slots, ItemStack remaining,
            int containerLimit) {
        // The first pass merges into non-empty stacks of the same item and components, capped by
        // the smallest of the container limit and both stacks' maxima; for example, a stack of 63
        // with limit 64 takes 1 of 2 items, leaving 1.
        for (int slot = 0; slot < slots.size() && !remaining.isEmpty(); slot++) {
            ItemStack current = slots.get(slot);
            if (current.isEmpty()
                    || !ItemStack.isSameItemSameComponents(current, remaining)
                    || !container.canPlaceItem(slot, remaining)) {
                continue;
            }
            int limit = Math.min(containerLimit,
                    Math.min(current.getMaxStackSize(), remaining.getMaxStackSize()));
            int transferred = transferableToExisting(current.getCount(), remaining.getCount(), limit);
            if (transferred <= 0) {
                continue;
            }
            current.grow(transferred);
            remaining.shrink(transferred);
        }
        // The second pass puts what is left into empty slots in order, at most one limit per slot,
        // so 65 items with limit 64 place 64 in one slot and 1 in the next.
        for (int slot = 0; slot < slots.size() && !remaining.isEmpty(); slot++) {
            if (!slots.get(slot).isEmpty() || !container.canPlaceItem(slot, remaining)) {
                continue;
            }
            int transferred = transferableToEmpty(remaining.getCount(),
                    Math.min(containerLimit, remaining.getMaxStackSize()));
            if (transferred > 0) {
                slots.set(slot, remaining.copyWithCount(transferred));
                remaining.shrink(transferred);
            }
        }
    }

    /**
     * Free space is the limit minus the existing count, clamped at zero so an over-full stack
     * takes nothing; invalid counts or limits give 0.
     */
    static int transferableToExisting(int existingCount, int remainingCount, int limit) {
        if (existingCount < 0 || remainingCount <= 0 || limit <= 0) {
            return 0;
        }
        return Math.min(remainingCount, Math.max(0, limit - existingCount));
    }

    /**
     * Gives 0 for a non-positive count or limit, so an empty slot never receives a zero or
     * negative stack.
     */
    static int transferableToEmpty(int remainingCount, int limit) {
        if (remainingCount <= 0 || limit <= 0) {
            return 0;
        }
        return Math.min(remainingCount, limit);
    }

    /**
     * Compares size, limit and every slot with ItemStack.matches, which checks item, count and
     * components; any exception counts as a mismatch.
     */
    private static boolean matches(Container container, List<ItemStack> expected, int expectedSize,
            int expectedLimit) {
        try {
            if (container.getContainerSize() != expectedSize || container.getMaxStackSize() != expectedLimit) {
                return false;
            }
            for (int slot = 0; slot < expectedSize; slot++) {
                ItemStack actual = container.getItem(slot);
                if (actual == null || !ItemStack.matches(actual, expected.get(slot))) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** One validated transaction. Rollback validates current == after and restores before. */
    static final class Plan {
        private final Container container;
        private final List<ItemStack> before;
        private final List<ItemStack> after;
        private final int containerLimit;
        /**
         * open stays true until a commit succeeds or a restore runs, so a plan commits
         * successfully at most once.
         */
        private boolean open = true;
        /**
         * Set only after a commit has been verified; rollbackCommitted clears it once the original
         * slots are back.
         */
        private boolean committed;

        private Plan(Container container, List<ItemStack> before, List<ItemStack> after,
                int containerLimit) {
            this.container = container;
            // List.copyOf fixes the list contents, and every write to the container uses a copy of
            // these stacks, so the container never holds the snapshot's own objects.
            this.before = List.copyOf(before);
            this.after = List.copyOf(after);
            this.containerLimit = containerLimit;
        }

        boolean remainsValid() {
            return open && matches(container, before, before.size(), containerLimit);
        }

        boolean commit() {
            // A stale snapshot fails before anything is written.
            if (!remainsValid()) {
                return false;
            }
            boolean changed = false;
            try {
                // Only slots whose simulated stack differs are written, and setChanged is called
                // only if at least one was.
                for (int slot = 0; slot < after.size(); slot++) {
                    if (!ItemStack.matches(before.get(slot), after.get(slot))) {
                        container.setItem(slot, after.get(slot).copy());
                        changed = true;
                    }
                }
                if (changed) {
                    container.setChanged();
                }
                // The container is read back after writing; if any slot differs from the
                // simulation, the original slots are written back and the plan closes.
                if (!matches(container, after, after.size(), containerLimit)) {
                    restoreBefore();
                    return false;
                }
                open = false;
                committed = true;
                return true;
            } catch (RuntimeException ignored) {
                restoreBefore();
                return false;
            }
        }

        boolean rollbackCommitted() {
            if (!committed) {
                // Without a commit there is nothing to undo, so this succeeds only while the
                // container is still untouched.
                return matches(container, before, before.size(), containerLimit);
            }
            // Undo refuses to overwrite a container that changed after the commit.
            if (!matches(container, after, after.size(), containerLimit)) {
                return false;
            }
            try {
                // Every slot is rewritten here, not only the ones commit changed.
                for (int slot = 0; slot < before.size(); slot++) {
                    container.setItem(slot, before.get(slot).copy());
                }
                container.setChanged();
                if (!matches(container, before, before.size(), containerLimit)) {
                    return false;
                }
                // open stays false, so a plan that was rolled back cannot be committed again.
                committed = false;
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * Used after a failed commit; it writes every original slot and closes the plan even when
         * a write throws.
         */
        private void restoreBefore() {
            try {
                for (int slot = 0; slot < before.size(); slot++) {
                    container.setItem(slot, before.get(slot).copy());
                }
                container.setChanged();
            } catch (RuntimeException ignored) {
                // Best effort; the plan is closed either way.
            }
            open = false;
            committed = false;
        }
    }
}
