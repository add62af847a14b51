/*
 * An item that works as furnace fuel, returning one fixed burn time for every stack and recipe
 * type, including a null recipe type.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

public class HarvestItem extends Item {
	/** 1.5 seconds. */
	private static final int BURN_TICKS = 30;

	public HarvestItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
		return BURN_TICKS;
	}
}
