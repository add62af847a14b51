// Stand-in for Minecraft's Inventory (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
