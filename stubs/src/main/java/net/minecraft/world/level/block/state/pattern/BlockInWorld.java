// Stand-in for Minecraft's BlockInWorld (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A position in a level whose state is read once, when first asked. */
public class BlockInWorld {
    private final LevelReader level;
    private final BlockPos pos;
    private BlockState state;

    public BlockInWorld(LevelReader level, BlockPos pos, boolean loadChunks) {
        this.level = level;
        this.pos = pos;
    }

    public BlockState getState() {
        if (state == null) state = level.getBlockState(pos);
        return state;
    }
}
