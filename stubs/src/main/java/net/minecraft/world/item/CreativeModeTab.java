// Stand-in for Minecraft's CreativeModeTab (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
