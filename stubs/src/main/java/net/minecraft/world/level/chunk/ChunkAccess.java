// Stand-in for Minecraft's ChunkAccess (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    protected final ChunkPos chunkPos;
    /**
     * Unlike Minecraft, nothing here reads the unsaved flag, so it never causes a save.
     */
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return this.chunkPos; }
    public abstract LevelChunkSection[] getSections();
    public abstract int getMinSection();
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}
