// Stand-in for Minecraft's RecipeType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
