/*
 * Declares the single block tag key for waterfall guide blocks, created once on class load in the
 * block registry from the namespace and path below.
 */
package com.draritix.objanim.client.waterfall;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag marking waterfall guide blocks.
 */
public final class WaterfallTags {
    public static final TagKey<Block> GUIDES = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "waterfall_guides"));

    private WaterfallTags() {
    }
}
