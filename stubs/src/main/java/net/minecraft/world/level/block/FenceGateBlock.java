// Stand-in for Minecraft's FenceGateBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
