/*
 * Classifies block states as tree trunks or branches. A trunk matches a namespaced tree_trunks
 * tag, the vanilla logs tag, or a registry path containing "trunk". A branch matches only a path
 * containing "branch" or "bough".
 */
package com.draritix.objanim.common.tree;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockNameHelper {
	private BlockNameHelper() {
	}

	private static final TagKey<Block> VRRW_TREE_TRUNKS =
			BlockTags.create(ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "tree_trunks"));

	private static final TagKey<Block> LOGS = BlockTags.LOGS;

	/**
	 * Tag membership is checked before the registry lookup. In the name fallback, any lowercased
	 * path containing "trunk" counts as a trunk, so "stem" alone is not enough.
	 */
	public static boolean isTrunk(BlockState state) {
		if (state.is(VRRW_TREE_TRUNKS)) {
			return true;
		}
		if (state.is(LOGS)) {
			return true;
		}
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT);
		return id.contains("trunk")
				|| id.contains("log_trunk")
				|| id.contains("stem") && id.contains("trunk");
	}

	/**
	 * Decided by the registry name alone, with no tag check.
	 */
	public static boolean isBranch(BlockState state) {
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT);
		return id.contains("branch") || id.contains("bough");
	}

	public static boolean isTreeCandidate(BlockState state) {
		return isTrunk(state) || isBranch(state);
	}
}
