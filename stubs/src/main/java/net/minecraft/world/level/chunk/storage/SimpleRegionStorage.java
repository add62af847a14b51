// Stand-in for Minecraft's SimpleRegionStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Region storage held in memory: a write of null removes the chunk. */
public class SimpleRegionStorage implements AutoCloseable {
    private final Map<ChunkPos, CompoundTag> chunks = new HashMap<>();

    public synchronized CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        CompoundTag tag = chunks.get(pos);
        return CompletableFuture.completedFuture(tag == null ? Optional.empty() : Optional.of(tag.copy()));
    }

    public synchronized CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        if (tag == null) chunks.remove(pos);
        else chunks.put(pos, tag.copy());
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    public void close() { }
}
