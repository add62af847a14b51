package com.draritix.objanim.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the server-authoritative contract that one accepted axe chop is
 * charged at most once: one use stat and, outside infinite materials, one
 * point of durability.
 */
final class AxeChopCostPolicy {
    private AxeChopCostPolicy() {}

    record Decision(boolean acceptedMutation, boolean consumeDurability, boolean awardItemUsedStat) {}

    /** Validates a reported sever-aggregate advance before durability is charged. */
    static boolean aggregateAdvanced(long before, long after) {
        // Exactly one step forward counts, so 7→8 is accepted, while a retry 8→8 or a jump 2→4 is
        // rejected. At before = Long.MAX_VALUE, before + 1L wraps negative and can never equal a
        // non-negative after.
        return before >= 0L && after >= 0L && after == before + 1L;
    }

    /**
     * Validates a reported ACTIVE-notch advance before durability is charged.
     * A zero-valued report never counts as an advance; a fresh notch at 1 or a
     * single step forward does.
     */
    static boolean activeNotchAdvanced(int before, int after, int maxProgress) {
        // maxProgress of 0 or 1 always fails closed, and after must be in 1..maxProgress.
        if (maxProgress <= 1 || before < 0 || before > maxProgress
                || after < 1 || after > maxProgress) {
            return false;
        }
        // after == 1 accepts a fresh notch from any before (5→1 passes). Widening to long keeps
        // before + 1 from wrapping at Integer.MAX_VALUE.
        return after == 1 || after == before + 1L;
    }

    /** Pure truth table for one stroke. */
    static Decision decide(boolean progressAdvanced, boolean authoritativeOwner, boolean infiniteMaterials) {
        boolean accepted = progressAdvanced && authoritativeOwner;
        // Infinite-material (creative) axes still award the use stat but take
        // no durability.
        boolean consumeDurability = accepted && !infiniteMaterials;
        // The use stat follows acceptance alone, so it is independent of infinite materials.
        return new Decision(accepted, consumeDurability, accepted);
    }

    /**
     * Retains the axe held at capture time. A later hotbar change cannot
     * redirect the durability cost to another stack.
     */
    static Pending capture(ServerPlayer player) {
        return capture((LivingEntity) player);
    }

    static Pending capture(LivingEntity worker) {
        if (worker == null) {
            return null;
        }
        ItemStack stack = worker.getMainHandItem();
        // Only an item in the axes tag is captured. Anything else yields null and no transaction.
        if (stack == null || stack.isEmpty() || !stack.is(ItemTags.AXES)) {
            return null;
        }
        return new Pending(stack, stack.getItem());
    }

    static final class Pending {
        private final ItemStack stack;
        private final Item item;
        private boolean committed;

        private Pending(ItemStack stack, Item item) {
            this.stack = stack;
            this.item = item;
        }

        /** Charges the captured axe at most once. */
        boolean commit(ServerPlayer player, boolean progressAdvanced, boolean authoritativeOwner) {
            return commit((LivingEntity) player, progressAdvanced, authoritativeOwner);
        }

        boolean commit(
                LivingEntity worker,
                boolean progressAdvanced,
                boolean authoritativeOwner) {
            // Identity comparison: only the very stack captured, still in the main hand, can be
            // charged. A rejected decision leaves committed false, so a later valid commit on the
            // same Pending may still charge once.
            if (committed || worker == null || worker.getMainHandItem() != stack
                    || stack.isEmpty() || !stack.is(ItemTags.AXES)) {
                return false;
            }
            Decision decision = decide(progressAdvanced, authoritativeOwner,
                    worker instanceof ServerPlayer player && player.hasInfiniteMaterials());
            if (!decision.acceptedMutation()) {
                return false;
            }
            // One transaction owns every externally visible cost of the vanilla
            // item-use event. The stat is accepted-only: a stale owner or
            // jumped packet performs no mutation and awards nothing.
            committed = true;
            if (decision.awardItemUsedStat() && worker instanceof ServerPlayer player) {
                player.awardStat(Stats.ITEM_USED.get(item));
            }
            if (decision.consumeDurability()) {
                // Once the axe breaks and is empty, any further commit on this Pending also fails
                // the isEmpty check.
                stack.hurtAndBreak(1, worker, EquipmentSlot.MAINHAND);
            }
            // The exact stack object is kept rather than a copy, so a later
            // stack of the same item in the slot does not match this transaction.
            return true;
        }
    }
}
