// Stand-in for Minecraft's ChunkStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

public class ChunkStorage implements AutoCloseable {
    public void close() { }

    private IOWorker worker;
}
