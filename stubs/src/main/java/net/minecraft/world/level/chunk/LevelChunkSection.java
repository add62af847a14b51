// Stand-in for Minecraft's LevelChunkSection (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A view over the 16x16x16 blocks of one section of a chunk. */
public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    public LevelChunkSection(LevelChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** Local coordinates, each 0 to 15. */
    public BlockState getBlockState(int x, int y, int z) {
        return this.chunk.getBlockState(new BlockPos(this.chunk.getPos().getMinBlockX() + x, (this.sectionY << 4) + y,
                this.chunk.getPos().getMinBlockZ() + z));
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            if (predicate.test(this.getBlockState(x, y, z))) return true;
        }
        return false;
    }

    public boolean hasOnlyAir() { return !this.maybeHas(state -> !state.isAir()); }
}
