// Stand-in for Minecraft's BlockStateProperties (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
