package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.compat.VrrwTreeCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Converts represented tree volume into log and small-piece stacks, and spawns them as vanilla
 * item entities.
 */
public final class TreeHarvest {
    /** Volume of one log. Harvest volume is measured in this unit. */
    public static final float VOLUME_PER_LOG = 1f;
    /** Small pieces (bark/wood pieces) use this fraction of a log; 10 of them form one log-equivalent. */
    public static final float VOLUME_PER_SMALL_ITEM = 0.1f;
    /** Largest represented mass that may move directly as a portable item entity. */
    public static final float PORTABLE_LIMIT = 1.5f;

    /** Harvest units are tenths of one log-equivalent: one unit equals 0.1 logs. */
    public static final int UNITS_PER_LOG = 10;

    private TreeHarvest() {}

    /** True only for finite, positive volume up to and including the portable limit. */
    public static boolean isPortable(float volume) {
        return Float.isFinite(volume) && volume > 0f && volume <= PORTABLE_LIMIT;
    }

    /**
     * Converts represented material mass to floor(material / 0.1) units.
     * Non-finite and non-positive volumes yield zero; partial tenths are dropped.
     */
    public static int toHarvestUnits(float volume) {
        if (!Float.isFinite(volume)
                || volume <= 0f) return 0;
        // The cast truncates, and volume is positive here, so this is a floor. For example, 1.45f
        // / 0.1f is about 14.5, which gives 14 units. Huge volumes saturate at Integer.MAX_VALUE.
        return (int) (volume / VOLUME_PER_SMALL_ITEM);
    }

    /** Reconstructs represented volume from persisted harvest units. */
    public static float volumeFromHarvestUnits(int harvestUnits) {
        // Negative units count as zero. For example, 14 units give about 1.4; the dropped partial
        // tenth is not recovered.
        return Math.max(0, harvestUnits) * VOLUME_PER_SMALL_ITEM;
    }

    public static UnitBreakdown breakdown(int harvestUnits) {
        int units = Math.max(0, harvestUnits);
        // For example, 27 units give 2 logs and 7 small items, and -10 gives 0 and 0.
        return new UnitBreakdown(units / UNITS_PER_LOG, units % UNITS_PER_LOG);
    }

    /** Full logs plus leftover small-piece items. */
    public record UnitBreakdown(int logs, int smallItems) {}

    public static List<ItemStack> toStacks(TreeWood wood, float volume, RandomSource random) {
        return toStacks(
                wood,
                toHarvestUnits(volume),
                random);
    }

    public static List<ItemStack> toStacks(
            TreeWood wood,
            int harvestUnits,
            RandomSource random) {
        // Capacity 3 covers the most this can add: one log, one bark and one wood-piece stack.
        List<ItemStack> stacks = new ArrayList<>(3);
        UnitBreakdown breakdown = breakdown(harvestUnits);
        int logs = breakdown.logs();
        int small = breakdown.smallItems();
        if (logs > 0) stacks.add(new ItemStack(wood.log(), logs));
        // With zero units this returns before wood is touched, so a null wood is accepted in that
        // case.
        if (small <= 0) return stacks;
        int bark = 0;
        // Each small piece is independently bark or wood piece with even odds, so the two counts
        // always sum to small.
        for (int i = 0; i < small; i++) if (random.nextBoolean()) bark++;
        addSmall(
                stacks,
                ModRegistries.BARK_ITEMS.get(wood),
                bark);
        addSmall(
                stacks,
                ModRegistries.WOOD_PIECE_ITEMS.get(wood),
                small - bark);
        return stacks;
    }

    private static void addSmall(
            List<ItemStack> stacks,
            DeferredHolder<Item,
                    Item> holder,
            int count) {
        // A wood type with no registered item of this kind emits nothing for that share.
        if (count > 0 && holder != null) stacks
            .add(new ItemStack(holder.get(), count));
    }

    public static float volumeBetween(
            String woodType,
            int variantId,
            boolean procedural,
            float fromY,
            float toY) {
        return VrrwTreeCompat.volumeBetween(woodType, variantId, procedural, fromY, toY);
    }

    /**
     * An all-or-nothing vanilla item-entity spawn. Rollback discards all spawned entities; commit keeps them.
     */
    public static final class DropTransaction {
        private final List<SpawnedDrop> spawned;
        private boolean open = true;

        /**
         * Copied so that later changes to the builder's list cannot alter what commit or rollback
         * covers.
         */
        private DropTransaction(List<SpawnedDrop> spawned) { this.spawned = List.copyOf(spawned); }

        /** True while all accepted non-empty drops are still present and exactly what was emitted. */
        public boolean remainsValid() {
            if (!open) return false;
            for (SpawnedDrop drop : spawned) {
                ItemEntity entity = drop.entity();
                ItemStack actual = entity.getItem();
                ItemStack expected = drop.expected();
                // A merge, pickup or component change on any one drop invalidates the whole
                // transaction.
                if (entity.isRemoved()
                        || actual.getCount() != expected.getCount()
                        || !ItemStack
                            .isSameItemSameComponents(actual,
                                expected))
                    return false;
            }
            return true;
        }

        /**
         * Committing only closes the transaction and keeps the entities. Afterwards remainsValid
         * is false and rollback does nothing.
         */
        public void commit() { open = false; }

        public void rollback() {
            // Rollback runs at most once and never after commit, so committed drops are never
            // discarded.
            if (!open) return;
            open = false;
            for (SpawnedDrop drop : spawned)
                drop.entity().discard();
        }
    }

    private record SpawnedDrop(ItemEntity entity, ItemStack expected) {}

    /**
     * Emits the vanilla item entities immediately. Returns null, with nothing left spawned, if any non-empty
     * stack was not accepted unchanged.
     */
    public static DropTransaction beginDrop(
            Level level,
            Vec3 where,
            List<ItemStack> stacks) {
        return beginDrop(level, where, stacks, false);
    }

    /**
     * Like beginDrop, but clears the pickup delay so the items can be collected at once.
     */
    public static DropTransaction beginImmediatePickup(
            Level level,
            Vec3 where,
            List<ItemStack> stacks) {
        return beginDrop(level, where, stacks, true);
    }

    private static DropTransaction beginDrop(
            Level level,
            Vec3 where,
            List<ItemStack> stacks,
            boolean immediatePickup) {
        // Client side and a missing position return null, the same signal as a rejected spawn.
        if (level == null
                || level.isClientSide
                || where == null)
            return null;
        // Non-finite coordinates are rejected before any entity is created.
        if (!Double
                .isFinite(where.x)
                || !Double.isFinite(
                    where.y)
                || !Double
                    .isFinite(where.z))
            return null;
        List<SpawnedDrop> accepted = new ArrayList<>();
        // A null list is an empty, successful transaction, not a failure.
        if (stacks == null) return new DropTransaction(accepted);
        for (ItemStack source : stacks) {
            if (source == null || source.isEmpty()) continue;
            // The baseline is copied before spawning, and the entity gets its own copy. Later
            // changes to the caller's stack or to the entity item therefore cannot shift the
            // comparison.
            ItemStack expected = source.copy();
            ItemEntity entity = new ItemEntity(level, where.x, where.y, where.z, expected.copy());
            if (immediatePickup) entity.setNoPickUpDelay();
            else entity.setDefaultPickUpDelay();
            // On a rejection, this entity and every earlier one are discarded, so no partial batch
            // remains.
            if (!level.addFreshEntity(entity)) {
                entity.discard();
                discard(accepted);
                return null;
            }
            ItemStack actual = entity.getItem();
            // This is checked straight after adding. An entity already removed or changed at spawn
            // counts as not accepted.
            if (entity.isRemoved() || actual.getCount() != expected.getCount()
                    || !ItemStack.isSameItemSameComponents(actual, expected)) {
                entity.discard();
                discard(accepted);
                return null;
            }
            accepted
                    .add(new SpawnedDrop(
                        entity,
                        expected));
        }
        return new DropTransaction(accepted);
    }

    private static void discard(
            List<SpawnedDrop> spawned) {
        for (SpawnedDrop drop : spawned)
            drop.entity().discard();
    }

    /** Spawns the drops and commits at once; a failed spawn is not reported to the caller. */
    public static void drop(
            Level level,
            Vec3 where,
            List<ItemStack> stacks) {
        DropTransaction transaction = beginDrop(level, where, stacks);
        // A null result means nothing stayed spawned, so there is nothing to commit.
        if (transaction != null) transaction.commit();
    }

    public static void drop(
            Level level,
            BlockPos pos,
            List<ItemStack> stacks) {
        // Drops at the block centre.
        drop(
                level,
                new Vec3(pos.getX() + 0.5, pos
                    .getY() + 0.5, pos
                        .getZ() + 0.5),
                stacks);
    }
}
