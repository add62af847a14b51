// Stand-in for Minecraft's CustomRecipe (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose matching and result are computed in code. */
public abstract class CustomRecipe {
    public CustomRecipe(CraftingBookCategory category) { }

    public abstract boolean matches(CraftingInput input, Level level);

    public abstract ItemStack assemble(CraftingInput input, HolderLookup.Provider registries);

    public abstract boolean canCraftInDimensions(int width, int height);

    public abstract RecipeSerializer<?> getSerializer();
}
