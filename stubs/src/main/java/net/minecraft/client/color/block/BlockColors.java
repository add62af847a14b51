// Stand-in for Minecraft's BlockColors (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** No block is tinted here. */
public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { return -1; }
}
