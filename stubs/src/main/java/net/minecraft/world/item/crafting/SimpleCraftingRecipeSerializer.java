// Stand-in for Minecraft's SimpleCraftingRecipeSerializer (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
}
