// Stand-in for Minecraft's HopperBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class HopperBlock extends BaseEntityBlock {
}
