// Stand-in for Minecraft's ItemStack (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public final class ItemStack {
}
