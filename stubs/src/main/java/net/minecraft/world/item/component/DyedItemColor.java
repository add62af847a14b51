// Stand-in for Minecraft's DyedItemColor (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
