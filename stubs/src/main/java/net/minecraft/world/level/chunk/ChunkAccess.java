// Stand-in for Minecraft's ChunkAccess (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter {
}
