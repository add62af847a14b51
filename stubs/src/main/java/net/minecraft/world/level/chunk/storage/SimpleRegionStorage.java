// Stand-in for Minecraft's SimpleRegionStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

public class SimpleRegionStorage implements AutoCloseable {
    public void close() { }
}
