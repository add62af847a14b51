// Stand-in for Minecraft's Blocks (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class Blocks {
}
