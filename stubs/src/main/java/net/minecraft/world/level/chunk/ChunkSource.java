// Stand-in for Minecraft's ChunkSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    public abstract ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return (LevelChunk) this.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false); }
}
