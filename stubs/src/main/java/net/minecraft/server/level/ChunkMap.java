// Stand-in for Minecraft's ChunkMap (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Chunk storage: the stand-in keeps no chunks on disk, so a read finds nothing. */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** The players whose view holds the chunk (onlyOnWatchDistanceEdge is not modelled). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        return this.level.players().stream().filter(p -> p.getChunkTrackingView().contains(pos)).toList();
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }

    public void flushWorker() {
    }

    boolean save(ChunkAccess chunk) { return false; }
}
