// Stand-in for Minecraft's Items (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class Items {
}
