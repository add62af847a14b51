/*
 * Repacks the fragments in a server player's 36 main slots and first off-hand slot so that each
 * material's total mass becomes as many blocks as will fit plus canonical fragments. compact
 * copies those slots into a working list and collects the material ids that inspectCanonical
 * recognises. It then runs compactMaterial once per material, in order of the id string.
 * compactMaterial removes the material's fragments from a scratch copy, asks
 * FragmentMassCompactionPlanner for the shape of the output, and reinserts blocks, full fragments
 * and one partial. It writes the copy into the working list only when everything fit and something
 * differs. The live inventory is written once at the end, and inventory menus are synced
 * afterwards.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Normalises a whole player inventory without materialising unbounded fragment stacks.
 */
final class FragmentInventoryCompactor {
    /** 36 main slots plus the off-hand slot. */
    private static final int MAIN_SLOTS = 36;
    /**
     * Size of the working list. The off-hand stack sits at index MAIN_SLOTS, which is 36.
     */
    private static final int MANAGED_SLOTS = 37;

    private FragmentInventoryCompactor() {
    }

    static Result compact(ServerPlayer player) {
        // Returns NONE, leaving the inventory untouched, for null players, for client levels and
        // when called off the server thread.
        if (player == null || player.level().isClientSide()) return Result.NONE;
        MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread()) return Result.NONE;

        Inventory inventory = player.getInventory();
        // All work happens on copies. A material that fails partway therefore never touches the
        // player's real stacks.
        List<ItemStack> working = copyManagedInventory(inventory);
        LinkedHashSet<ResourceLocation> materials = new LinkedHashSet<>();
        for (ItemStack stack : working) {
            SurfaceMaterialFragment.inspectCanonical(stack)
                    .map(SurfaceMaterialFragment.Data::sourceId)
                    .ifPresent(materials::add);
        }
        if (materials.isEmpty()) return Result.NONE;

        List<ResourceLocation> orderedMaterials = new ArrayList<>(materials);
        // Sorting by the id string makes the order independent of slot order. The order matters
        // because each material takes empty slots that later materials can no longer use.
        orderedMaterials.sort(Comparator.comparing(ResourceLocation::toString));

        Map<ResourceLocation, Long> compactedByMaterial = new LinkedHashMap<>();
        long totalBlocks = 0L;
        boolean changed = false;
        for (ResourceLocation sourceId : orderedMaterials) {
            MaterialResult result = compactMaterial(working, sourceId);
            // A material can change without creating blocks, when its fragments are only repacked
            // into canonical form. It then counts as a change but stays out of the per-material
            // block map.
            if (!result.changed()) continue;

            changed = true;
            if (result.blocksCreated() > 0L) {
                compactedByMaterial.put(sourceId, result.blocksCreated());
                totalBlocks += result.blocksCreated();
            }
        }

        if (!changed) return Result.NONE;
        // Results are committed only after every material has been processed, and only the 37
        // managed slots are written back.
        for (int i = 0; i < MAIN_SLOTS; i++) {
            inventory.items.set(i, working.get(i));
        }
        inventory.offhand.set(0, working.get(MAIN_SLOTS));

        PendingFragmentDeliveryService.syncInventoryMenus(player);
        // The compacted mass is derived from the block count, which matches the check in the
        // Result constructor.
        return new Result(
                true,
                totalBlocks,
                totalBlocks * SculptVolumeField.MASS_UNITS_PER_BLOCK,
                Map.copyOf(compactedByMaterial)
        );
    }

    private static MaterialResult compactMaterial(List<ItemStack> working, ResourceLocation sourceId) {
        long totalMass = 0L;
        Block sourceBlock = null;
        List<Integer> sourceSlots = new ArrayList<>();

        // Adds up the mass of every canonical stack of this material in all managed slots and
        // remembers the slots it took that mass from.
        for (int slot = 0; slot < working.size(); slot++) {
            ItemStack stack = working.get(slot);
            Optional<SurfaceMaterialFragment.Data> dataOptional = SurfaceMaterialFragment.inspectCanonical(stack);
            if (dataOptional.isEmpty() || !dataOptional.get().sourceId().equals(sourceId)) {
                continue;
            }

            SurfaceMaterialFragment.Data data = dataOptional.get();
            try {
                // Stack count times mass per item is computed exactly. Any overflow gives up on
                // the whole material and leaves its stacks as they were.
                totalMass = Math.addExact(totalMass, Math.multiplyExact(
                        (long) stack.getCount(),
                        data.massUnitsPerItem()
                ));
            } catch (ArithmeticException ignored) {
                // Mass overflow: refuse rather than clipping mass.
                return MaterialResult.NONE;
            }
            // The block of the last matching slot is used for both the block template and the
            // fragment templates.
            sourceBlock = data.sourceBlock();
            sourceSlots.add(slot);
        }

        if (sourceBlock == null || sourceSlots.isEmpty()) return MaterialResult.NONE;

        ItemStack blockTemplate = new ItemStack(sourceBlock.asItem());
        // This template is inserted for full fragments, and its maximum stack size is the fragment
        // limit given to the planner.
        ItemStack fragmentTemplate = SurfaceMaterialFragment.create(sourceBlock.defaultBlockState(), 1, 0);
        if (blockTemplate.isEmpty() || fragmentTemplate.isEmpty()) return MaterialResult.NONE;

        List<ItemStack> candidate = copyStacks(working);
        for (int slot : sourceSlots) {
            // Clearing the source slots makes them count as empty, so the output can go back into
            // the space the fragments took up.
            candidate.set(slot, ItemStack.EMPTY);
        }

        int emptySlots = countEmpty(candidate);
        // Blocks may be split across partial same-item stacks left by ordinary stacking.
        long spareBlockCapacity = existingCapacity(candidate, blockTemplate);
        FragmentMassCompactionPlanner.Plan plan = FragmentMassCompactionPlanner.maximumPlan(
                totalMass,
                emptySlots,
                spareBlockCapacity,
                blockTemplate.getMaxStackSize(),
                fragmentTemplate.getMaxStackSize()
        );

        long blockCount;
        long fullFragments;
        int partialMass;
        FragmentMassCompactionPlanner.Remainder display;
        // When the planner finds no block count that fits, the mass is still split canonically
        // into full fragments and one partial, so scattered fragments get repacked anyway.
        if (plan.changed()) {
            blockCount = plan.blockCount();
            fullFragments = plan.fullFragmentCount();
            partialMass = plan.partialMassUnits();
            display = null;
        } else {
            blockCount = 0L;
            display = FragmentMassCompactionPlanner.canonicalRemainder(totalMass);
            fullFragments = display.fullFragmentCount();
            partialMass = display.partialMassUnits();
        }

        // Blocks go in first, then full fragments, then the single partial. Each insert tops up
        // matching stacks, then fills the freed source slots, then any empty slot.
        long remainingBlocks = insert(candidate, blockTemplate, blockCount, sourceSlots);
        long remainingFragments = insert(candidate, fragmentTemplate, fullFragments, sourceSlots);
        long remainingPartial = 0L;
        if (partialMass > 0) {
            ItemStack partialTemplate = SurfaceMaterialFragment.create(
                    sourceBlock.defaultBlockState(),
                    1,
                    partialMass
            );
            remainingPartial = insert(candidate, partialTemplate, 1L, sourceSlots);
        }

        // Any amount left over means the output did not fit. The candidate is thrown away so that
        // no mass is lost.
        if (remainingBlocks != 0L || remainingFragments != 0L || remainingPartial != 0L) {
            // Never commit a plan where a planner/capacity bug would have destroyed content.
            return MaterialResult.NONE;
        }

        // When repacking reproduces the exact same stacks, NONE is returned so that nothing is
        // written and no change is reported.
        if (sameStacks(working, candidate)) return MaterialResult.NONE;
        for (int i = 0; i < working.size(); i++) {
            working.set(i, candidate.get(i));
        }
        return new MaterialResult(true, blockCount);
    }

    private static List<ItemStack> copyManagedInventory(Inventory inventory) {
        List<ItemStack> stacks = new ArrayList<>(MANAGED_SLOTS);
        for (ItemStack stack : inventory.items) {
            stacks.add(copyStack(stack));
        }
        stacks.add(copyStack(inventory.offhand.get(0)));
        return stacks;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            copy.add(copyStack(stack));
        }
        return copy;
    }

    private static ItemStack copyStack(ItemStack stack) {
        // A null or empty stack becomes ItemStack.EMPTY, and every other stack is copied, so no
        // working list shares stacks with the inventory.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    private static int countEmpty(List<ItemStack> stacks) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) count++;
        }
        return count;
    }

    private static long existingCapacity(List<ItemStack> stacks, ItemStack template) {
        long capacity = 0L;
        for (ItemStack stack : stacks) {
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template)) continue;
            // Adds the room left in each stack that matches the template in both item and
            // components.
            capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
        }
        return capacity;
    }

    /**
     * Inserts the requested amount, filling matching stacks first, then the preferred empty slots,
     * then any empty slot, and returns whatever did not fit.
     */
    private static long insert(
            List<ItemStack> stacks,
            ItemStack template,
            long requestedCount,
            List<Integer> preferredEmptySlots
    ) {
        // A zero or negative request returns 0, and an empty template returns the whole request as
        // not placed.
        if (template.isEmpty() || requestedCount <= 0L) return Math.max(0L, requestedCount);

        long remaining = requestedCount;
        for (ItemStack stack : stacks) {
            if (remaining <= 0L) break;
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template)) continue;
            int available = Math.max(0, stack.getMaxStackSize() - stack.getCount());
            // The cast is safe because the value is at most available, which is an int.
            int moved = (int) Math.min(remaining, available);
            if (moved > 0) {
                stack.grow(moved);
                remaining -= moved;
            }
        }

        // Preferred slots that are out of range or no longer empty are skipped.
        if (preferredEmptySlots != null) {
            for (int slot : preferredEmptySlots) {
                if (remaining <= 0L) break;
                if (slot < 0 || slot >= stacks.size() || !stacks.get(slot).isEmpty()) continue;
                // Each new stack holds at most the template's maximum stack size. With 150 items
                // and a limit of 64, slots get 64, 64 and then 22.
                int moved = (int) Math.min(remaining, template.getMaxStackSize());
                stacks.set(slot, template.copyWithCount(moved));
                remaining -= moved;
            }
        }

        // Fallback pass that uses any empty slot in list order.
        for (int slot = 0; slot < stacks.size() && remaining > 0L; slot++) {
            if (!stacks.get(slot).isEmpty()) continue;
            int moved = (int) Math.min(remaining, template.getMaxStackSize());
            stacks.set(slot, template.copyWithCount(moved));
            remaining -= moved;
        }
        return remaining;
    }

    private static boolean sameStacks(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            // Comparison uses ItemStack.matches, slot by slot.
            if (!ItemStack.matches(first.get(i), second.get(i))) return false;
        }
        return true;
    }

    /**
     * Outcome for one material. changed is true also when blocksCreated is 0 but the stacks were
     * repacked.
     */
    private record MaterialResult(boolean changed, long blocksCreated) {
        private static final MaterialResult NONE = new MaterialResult(false, 0L);
    }

    record Result(
            boolean changed,
            long blocksCreated,
            long massCompactedUnits,
            Map<ResourceLocation, Long> blocksByMaterial
    ) {
        private static final Result NONE = new Result(false, 0L, 0L, Map.of());

        Result {
            // The map is copied into an immutable one, with null treated as empty. The constructor
            // also requires non-negative counts and a mass equal to blocks times
            // MASS_UNITS_PER_BLOCK.
            blocksByMaterial = blocksByMaterial == null ? Map.of() : Map.copyOf(blocksByMaterial);
            if (blocksCreated < 0L || massCompactedUnits < 0L
                    || massCompactedUnits != blocksCreated * SculptVolumeField.MASS_UNITS_PER_BLOCK) {
                throw new IllegalArgumentException("Invalid fragment inventory result");
            }
        }
    }
}
