/*
 * Moves fragment material mass between a per-player pending ledger attachment and the player's
 * main inventory on the server thread. creditRejectedFragment adds a stack's parsed mass to the
 * ledger. deliverPending takes a delivery permit and walks a snapshot of ledger entries, inserting
 * block items and fragments and debiting the ledger only by the mass that actually landed. It then
 * syncs the open menus and drops the attachment once the ledger is empty. deliverThenCompact runs
 * delivery before compaction.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModAttachments;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server-side execution adapter around the player's pending fragment ledger. */
public final class PendingFragmentDeliveryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PendingFragmentDeliveryService.class);
    /**
     * Caps how many entries with a canonical block item one deliverPending call processes; later
     * entries wait in the ledger for a later call.
     */
    private static final int MAX_MATERIALS_PER_DELIVERY = 128;

    private PendingFragmentDeliveryService() {
    }

    /**
     * Credits the material mass of a rejected fragment to the player's pending ledger. It performs
     * no inventory mutation and returns whether the ledger accepted the credit.
     */
    public static boolean creditRejectedFragment(ServerPlayer player, ItemStack rejectedStack) {
        // Rejects a null player, the client side, or any thread other than the server's own before
        // the attachment is touched.
        if (!validServerCall(player)) return false;
        // Only stacks with a readable material mass are credited.
        Optional<FragmentAutoCompactApi.MaterialMass> parsed = FragmentAutoCompactApi.readMass(rejectedStack);
        if (parsed.isEmpty()) return false;
        FragmentAutoCompactApi.MaterialMass material = parsed.get();
        // There is no hasData check here, so the credit goes into whatever ledger getData returns
        // for this player.
        PendingFragmentDeliveryLedger ledger = player.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
        boolean credited = ledger.credit(material.sourceId(), material.massUnits());
        // A failed credit is only logged; the method never touched the inventory, so the caller
        // still owns the rejected stack.
        if (!credited) {
            LOGGER.error("Could not credit {} pending fragment mass units of {} for {}",
                material.massUnits(), material.sourceId(), player.getGameProfile().getName());
        }
        return credited;
    }

    /**
     * Returns NONE when nothing was inserted; otherwise the result carries only the inventory
     * mass, and the entity fields stay zero or false.
     */
    public static DeliveryResult deliverPending(ServerPlayer player) {
        if (!validServerCall(player)) return DeliveryResult.NONE;
        if (!player.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY)) return DeliveryResult.NONE;
        PendingFragmentDeliveryLedger ledger = player.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
        // Common empty path: nothing to deliver.
        if (ledger.isEmpty()) return DeliveryResult.NONE;
        PendingFragmentDeliveryLedger.DeliveryPermit permit = ledger.tryBeginDelivery();
        // With a null permit nothing runs; a granted permit is closed in the finally block on
        // every exit, including ArithmeticException from exact math or IllegalStateException from
        // commitDebit.
        if (permit == null) return DeliveryResult.NONE;
        try {
        // Entries are read from the snapshot while every debit goes to the ledger itself;
        // materialMass tracks what is still undelivered for the current entry.
        List<PendingFragmentDeliveryLedger.Entry> snapshot = ledger.snapshot();
        long inventoryMass = 0L;
        int materialsVisited = 0;
        boolean inventoryChanged = false;
        boolean autoCompact = FragmentAutoCompactApi.isEnabled(player);
        // Deliver pending mass into the main inventory as block items (when auto-compacting) and fragments.
        for (PendingFragmentDeliveryLedger.Entry entry : snapshot) {
            ResourceLocation materialId = entry.materialId();
            Block sourceBlock = BuiltInRegistries.BLOCK.getOptional(materialId).orElse(null);
            // Skipped entries stay in the ledger and do not count toward the cap.
            if (!SurfaceMaterialFragment.hasCanonicalBlockItem(sourceBlock)) continue;
            // Post-increment: the first 128 counted entries are processed, and the 129th ends the
            // loop.
            if (materialsVisited++ >= MAX_MATERIALS_PER_DELIVERY) break;
            long materialMass = entry.massUnits();
            // One block item carries 65536 mass units.
            if (autoCompact && materialMass >= SculptVolumeField.MASS_UNITS_PER_BLOCK) {
                ItemStack blockTemplate = new ItemStack(sourceBlock.asItem());
                // Capacity uses the same merge-then-empty-slot rules as insertIntoMainInventory,
                // so the planned block count should fit. Example: 3 blocks' worth plus 100 units
                // with capacity 2 plans 2 blocks.
                long capacity = compatibleMainInventoryCapacity(player.getInventory(), blockTemplate);
                long plannedBlocks = plannedDirectBlockItems(autoCompact, materialMass, capacity);
                while (plannedBlocks > 0L) {
                    // Each pass offers at most one full stack of block items.
                    int offeredCount = (int) Math.min(plannedBlocks, blockTemplate.getMaxStackSize());
                    ItemStack offeredBlocks = blockTemplate.copyWithCount(offeredCount);
                    int insertedBlocks = insertIntoMainInventory(player.getInventory(), offeredBlocks);
                    if (insertedBlocks <= 0) break;
                    long delivered = Math.multiplyExact((long) insertedBlocks,
                        SculptVolumeField.MASS_UNITS_PER_BLOCK);
                    commitDebit(ledger, materialId, delivered);
                    inventoryMass = Math.addExact(inventoryMass, delivered);
                    // Any mass left after the block passes falls through to the fragment path
                    // below.
                    materialMass -= delivered;
                    plannedBlocks -= insertedBlocks;
                    inventoryChanged = true;
                    // A partial insert means the inventory is full for this item, so retrying
                    // would fail.
                    if (insertedBlocks < offeredCount) break;
                }
            }
            // One full fragment carries 2048 mass units; the remainder goes into a single partial fragment.
            long fullFragments = materialMass / SculptVolumeField.FRAGMENT_MASS_UNITS;
            // Example: 5000 units gives 2 full fragments and a remainder of 904.
            int partialMass = (int) (materialMass % SculptVolumeField.FRAGMENT_MASS_UNITS);
            while (fullFragments > 0) {
                // Offers at most 64 fragments at a time, however large the fragment's own stack
                // size is.
                int offeredCount = (int) Math.min(64L, fullFragments);
                ItemStack offered = SurfaceMaterialFragment.create(sourceBlock.defaultBlockState(), offeredCount, 0);
                // An empty stack from create stops fragment delivery for this entry and leaves its
                // mass pending.
                if (offered.isEmpty()) break;
                int inserted = insertIntoMainInventory(player.getInventory(), offered);
                if (inserted > 0) {
                    long delivered = Math.multiplyExact((long) inserted, SculptVolumeField.FRAGMENT_MASS_UNITS);
                    commitDebit(ledger, materialId, delivered);
                    inventoryMass = Math.addExact(inventoryMass, delivered);
                    fullFragments -= inserted;
                    inventoryChanged = true;
                }
                // The loop stops as soon as any offered fragment fails to land, and the rest stay
                // pending.
                if (inventoryOfferLeavesPending(offeredCount, inserted)) break;
            }
            // The partial fragment is tried only after every full fragment landed. It is debited
            // only if exactly one item was inserted; otherwise it stays pending.
            if (fullFragments == 0 && partialMass > 0) {
                ItemStack offered = SurfaceMaterialFragment.create(sourceBlock.defaultBlockState(), 1, partialMass);
                if (!offered.isEmpty() && insertIntoMainInventory(player.getInventory(), offered) == 1) {
                    commitDebit(ledger, materialId, partialMass);
                    inventoryMass = Math.addExact(inventoryMass, partialMass);
                    inventoryChanged = true;
                }
            }
        }
        // Reconcile client containers after inventory insertions.
        if (inventoryChanged) syncInventoryMenus(player);
        // Removing the emptied attachment lets the hasData check return early on later calls.
        if (ledger.isEmpty()) player.removeData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
        if (inventoryMass == 0L) return DeliveryResult.NONE;
        return new DeliveryResult(inventoryMass, 0L, 0, false);
        } finally {
            permit.close();
        }
    }

    /**
     * Delivers pending inventory credit first, then compacts fragments if auto-compaction is enabled.
     */
    public static DeliveryResult deliverThenCompact(ServerPlayer player) {
        // Delivery comes first so compaction can see freshly inserted fragments; compaction runs
        // even when delivery returned NONE.
        DeliveryResult result = deliverPending(player);
        FragmentAutoCompactApi.compactIfEnabled(player);
        return result;
    }

    /**
     * Shrinks the offered stack in place and returns how many items moved. Example: of 64 offered,
     * 20 merge into a stack of 44, and the other 44 fill the first empty slot, which returns 64.
     */
    private static int insertIntoMainInventory(Inventory inventory, ItemStack offered) {
        if (inventory == null || offered == null || offered.isEmpty()) return 0;
        int before = offered.getCount();
        // Merge into partial compatible stacks first; never exceed vanilla's accepted stack bounds.
        for (ItemStack existing : inventory.items) {
            if (offered.isEmpty()) break;
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, offered)) continue;
            // The lower of the two stack limits bounds the merge.
            int limit = Math.min(existing.getMaxStackSize(), offered.getMaxStackSize());
            int moved = Math.min(offered.getCount(), Math.max(0, limit - existing.getCount()));
            if (moved > 0) {
                existing.grow(moved);
                offered.shrink(moved);
            }
        }
        for (int slot = 0; slot < inventory.items.size() && !offered.isEmpty(); slot++) {
            // Then fill empty main inventory slots.
            if (inventory.items.get(slot).isEmpty()) {
                int moved = Math.min(offered.getCount(), offered.getMaxStackSize());
                ItemStack inserted = offered.copyWithCount(moved);
                // Each newly placed stack gets a pop time of 5.
                inserted.setPopTime(5);
                inventory.items.set(slot, inserted);
                offered.shrink(moved);
            }
        }
        return before - offered.getCount();
    }

    /**
     * Sums room across the main inventory: a full template stack for each empty slot plus the
     * headroom in each matching stack. Example: one empty slot and a matching stack of 50 with
     * limit 64 give 64 + 14 = 78.
     */
    private static long compatibleMainInventoryCapacity(Inventory inventory, ItemStack template) {
        if (inventory == null || template == null || template.isEmpty()) return 0L;
        long capacity = 0L;
        int templateLimit = template.getMaxStackSize();
        for (ItemStack existing : inventory.items) {
            int room = 0;
            if (existing.isEmpty()) {
                room = templateLimit;
            } else if (ItemStack.isSameItemSameComponents(existing, template)) {
                room = Math.max(0, Math.min(existing.getMaxStackSize(), templateLimit) - existing.getCount());
            }
            // addExact throws rather than wrapping if the sum overflows.
            capacity = Math.addExact(capacity, room);
        }
        return capacity;
    }

    /** Number of whole block items to deliver directly, bounded by the compatible inventory capacity. */
    static long plannedDirectBlockItems(boolean autoCompact, long pendingMassUnits, long compatibleItemCapacity) {
        // Returns zero when auto-compaction is off or either input is zero or negative; otherwise
        // it takes the smaller of whole blocks and capacity.
        if (!autoCompact || pendingMassUnits <= 0L || compatibleItemCapacity <= 0L) return 0L;
        return Math.min(pendingMassUnits / SculptVolumeField.MASS_UNITS_PER_BLOCK,
            compatibleItemCapacity);
    }

    /** Mass stays pending unless every offered inventory item landed. */
    static boolean inventoryOfferLeavesPending(int offeredItems, int insertedItems) {
        // Offers of zero items and insert counts outside 0 to offered are rejected with an
        // exception.
        if (offeredItems <= 0 || insertedItems < 0 || insertedItems > offeredItems) {
            throw new IllegalArgumentException("Invalid inventory-only fragment offer");
        }
        return insertedItems < offeredItems;
    }

    /** A spawn counts only if it was added, not removed, and holds the exact stack. */
    static boolean acceptedSpawn(boolean addFreshEntityReturned, boolean removed, boolean exactStack) {
        // All three conditions must hold at once.
        return addFreshEntityReturned && !removed && exactStack;
    }

    private static void commitDebit(PendingFragmentDeliveryLedger ledger, ResourceLocation materialId,
            long deliveredMass) {
        // A failed debit throws out of deliverPending after the items are already in the
        // inventory, and the finally block still releases the permit.
        if (!ledger.debit(materialId, deliveredMass)) {
            throw new IllegalStateException("Pending fragment ledger changed during server delivery");
        }
    }

    private static boolean validServerCall(ServerPlayer player) {
        // Also fails when the server is null, which rules out calls before the player is attached
        // to a server.
        return player != null && !player.level().isClientSide
            && player.getServer() != null && player.getServer().isSameThread();
    }

    static void syncInventoryMenus(ServerPlayer player) {
        if (!validServerCall(player)) return;
        // Both vanilla menus derive their synchronized item list from the backing player inventory.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // The open container is broadcast separately only when it is not the inventory menu, so
        // that menu is not sent twice.
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
    }

    public record DeliveryResult(
        long inventoryMassUnits, long entityMassUnits, int entityStacks, boolean haltedBySpawnRejection
    ) {
        /**
         * The shared empty result that deliverPending returns whenever no mass landed.
         */
        private static final DeliveryResult NONE = new DeliveryResult(0L, 0L, 0, false);

        public DeliveryResult {
            // The compact constructor rejects negative counts; haltedBySpawnRejection is not
            // checked.
            if (inventoryMassUnits < 0 || entityMassUnits < 0 || entityStacks < 0) {
                throw new IllegalArgumentException("Invalid pending fragment delivery result");
            }
        }

        public boolean deliveredAnything() {
            // entityStacks is ignored here; only the two mass totals count.
            return inventoryMassUnits > 0 || entityMassUnits > 0;
        }
    }
}
