// Stand-in for Minecraft's IOWorker (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

public class IOWorker implements AutoCloseable {
    public void close() { }
}
