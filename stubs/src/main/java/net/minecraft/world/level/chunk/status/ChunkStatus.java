// Stand-in for Minecraft's ChunkStatus (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();
}
