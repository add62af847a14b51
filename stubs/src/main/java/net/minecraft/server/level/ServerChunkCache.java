// Stand-in for Minecraft's ServerChunkCache (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Every chunk of the level is loaded and full. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = level.createChunkMap(new net.minecraft.world.level.chunk.storage.SimpleRegionStorage(
                level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("region")));
    }

    @Override public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return this.level.getChunk(chunkX, chunkZ); }
}
