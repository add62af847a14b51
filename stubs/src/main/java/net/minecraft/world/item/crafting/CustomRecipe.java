// Stand-in for Minecraft's CustomRecipe (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe {
}
