// Stand-in for Minecraft's RecipeSerializer (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
