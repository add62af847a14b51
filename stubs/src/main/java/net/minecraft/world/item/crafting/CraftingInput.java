// Stand-in for Minecraft's CraftingInput (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
