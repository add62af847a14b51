/*
 * Turns a held pickaxe or shovel into a tier from 0 to 4 and picks that tier's base strength,
 * radius and cooldown. The base is scaled to three times its nominal mass. effectiveImpact then
 * applies caller-supplied multipliers and clamps strength and radius to the fixed caps. Callers
 * take pickaxeImpact or shovelImpact first and pass the result through effectiveImpact.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Single source for per-tap mass and the absolute effective sculpt-brush envelope.
 *
 * <p>Each tier's impact carries three times the original nominal mass. Server
 * packets and skill stats pass through {@link #effectiveImpact}; otherwise skill
 * multipliers could exceed the configured depth/radius limit.</p>
 */
public final class SculptToolStats {
    /**
     * Mass is treated as depth times radius squared, as the self test computes, so a depth factor
     * of 2 times a squared radius factor of 1.5 gives 3.
     */
    static final float DEPTH_SCALE = 2f;
    static final float RADIUS_SCALE = 1.2247449f; // sqrt(1.5): with doubled depth, 3x mass.

    /** Configured hard caps in block units. */
    public static final float MAX_EFFECTIVE_RADIUS = 0.43f;
    /**
     * Strength is clamped against this depth cap. The largest scaled base, shovel tier 4 (0.27
     * strength, about 0.3735 radius), sits below both caps, so only multipliers above 1 reach
     * them.
     */
    public static final float MAX_EFFECTIVE_DEPTH = 0.374f;

    private SculptToolStats() {
    }

    public record Impact(float strength, float radius, int cooldownTicks) {}

    public static Impact pickaxeImpact(ItemStack stack) {
        return pickaxeImpactForTier(toolTier(stack, true));
    }

    static Impact pickaxeImpactForTier(int tier) {
        // Tiers outside 0–4 are clamped first, so tier -3 uses row 0 and tier 9 falls to the
        // default row.
        Impact base = switch (clampTier(tier)) {
            case 0 -> new Impact(0.042f, 0.135f, 5);
            case 1 -> new Impact(0.054f, 0.16f, 5);
            case 2 -> new Impact(0.067f, 0.19f, 5);
            case 3 -> new Impact(0.082f, 0.22f, 4);
            default -> new Impact(0.092f, 0.24f, 4);
        };
        // Example for pickaxe tier 0: 0.042 × 2 = 0.084 strength, 0.135 × 1.2247449 ≈ 0.1653
        // radius, and the cooldown stays 5.
        return tripleMassImpact(base);
    }

    public static Impact shovelImpact(ItemStack stack) {
        return shovelImpactForTier(toolTier(stack, false));
    }

    static Impact shovelImpactForTier(int tier) {
        Impact base = switch (clampTier(tier)) {
            case 0 -> new Impact(0.074f, 0.18f, 5);
            case 1 -> new Impact(0.088f, 0.21f, 5);
            case 2 -> new Impact(0.102f, 0.24f, 5);
            case 3 -> new Impact(0.118f, 0.275f, 4);
            default -> new Impact(0.135f, 0.305f, 4);
        };
        return tripleMassImpact(base);
    }

    /**
     * Applies the final multipliers exactly once and clamps to the fixed brush
     * envelope. Non-finite or non-positive results collapse to zero.
     */
    public static Impact effectiveImpact(Impact base, double strengthMultiplier, double radiusMultiplier) {
        // A null base yields an all-zero impact, including a zero cooldown.
        if (base == null) {
            return new Impact(0f, 0f, 0);
        }
        // Example: shovel tier 4 strength 0.27 × 1.5 = 0.405 is clamped to 0.374. A NaN or
        // negative multiplier gives 0.
        float strength = positiveFiniteCapped(base.strength() * strengthMultiplier, MAX_EFFECTIVE_DEPTH);
        float radius = positiveFiniteCapped(base.radius() * radiusMultiplier, MAX_EFFECTIVE_RADIUS);
        return new Impact(strength, radius, base.cooldownTicks());
    }

    /**
     * Durability is only consumed when terrain changed, and never for creative
     * players.
     */
    public static boolean shouldConsumeDurability(boolean terrainChanged, boolean creative) {
        return terrainChanged && !creative;
    }

    private static Impact tripleMassImpact(Impact base) {
        return new Impact(
            base.strength() * DEPTH_SCALE,
            base.radius() * RADIUS_SCALE,
            base.cooldownTicks()
        );
    }

    /**
     * The product is formed in double and narrowed only after capping. NaN, infinities, zero and
     * negatives all return 0.
     */
    private static float positiveFiniteCapped(double value, float maximum) {
        if (!Double.isFinite(value) || value <= 0.0) {
            return 0f;
        }
        return (float) Math.min(value, maximum);
    }

    private static int clampTier(int tier) {
        return Math.max(0, Math.min(4, tier));
    }

    /**
     * Vanilla items are matched by identity, with golden tools sharing tier 2 with iron. Anything
     * else falls back to substring checks on the lowercased description id, tested from netherite
     * down. For example, a diamond shovel passed with pickaxe=true misses every pickaxe check and
     * reaches tier 3 through "diamond".
     */
    private static int toolTier(ItemStack stack, boolean pickaxe) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        Item item = stack.getItem();
        if (pickaxe) {
            if (item == Items.WOODEN_PICKAXE) return 0;
            if (item == Items.STONE_PICKAXE) return 1;
            if (item == Items.IRON_PICKAXE || item == Items.GOLDEN_PICKAXE) return 2;
            if (item == Items.DIAMOND_PICKAXE) return 3;
            if (item == Items.NETHERITE_PICKAXE) return 4;
        } else {
            if (item == Items.WOODEN_SHOVEL) return 0;
            if (item == Items.STONE_SHOVEL) return 1;
            if (item == Items.IRON_SHOVEL || item == Items.GOLDEN_SHOVEL) return 2;
            if (item == Items.DIAMOND_SHOVEL) return 3;
            if (item == Items.NETHERITE_SHOVEL) return 4;
        }

        String id = stack.getDescriptionId().toLowerCase(Locale.ROOT);
        if (id.contains("netherite")) return 4;
        if (id.contains("diamond")) return 3;
        if (id.contains("iron") || id.contains("gold")) return 2;
        if (id.contains("stone")) return 1;
        return 0;
    }
}
