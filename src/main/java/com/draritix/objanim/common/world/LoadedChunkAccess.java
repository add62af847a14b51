package com.draritix.objanim.common.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Tiny chunk-readiness guard.
 *
 * This helper never loads or generates a chunk; it only reports whether a
 * full chunk is already present.
 */
public final class LoadedChunkAccess {
    private LoadedChunkAccess() {
    }

    /**
     * A null level yields false, and neither path loads or generates the chunk.
     */
    public static boolean hasFullChunk(Level level, int chunkX, int chunkZ) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
        }
        return level != null
            && level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) != null;
    }
}
