// Stand-in for Minecraft's Slot (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public class Slot {
}
