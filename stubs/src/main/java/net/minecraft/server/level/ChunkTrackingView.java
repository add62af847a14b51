// Stand-in for Minecraft's ChunkTrackingView (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

@FunctionalInterface
public interface ChunkTrackingView {
    boolean contains(int chunkX, int chunkZ);

    default boolean contains(ChunkPos pos) { return this.contains(pos.x, pos.z); }
}
