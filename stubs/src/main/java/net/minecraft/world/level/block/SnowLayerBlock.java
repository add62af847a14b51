// Stand-in for Minecraft's SnowLayerBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class SnowLayerBlock extends Block {
}
