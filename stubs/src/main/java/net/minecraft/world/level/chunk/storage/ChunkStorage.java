// Stand-in for Minecraft's ChunkStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

/** Chunk tags in region storage; writes reach the folder at once, so the worker has nothing queued. */
public class ChunkStorage implements AutoCloseable {
    public void close() { }

    protected IOWorker worker = new IOWorker();
    protected final SimpleRegionStorage storage;

    public ChunkStorage(SimpleRegionStorage storage) { this.storage = storage; }
}
