// Stand-in for Minecraft's LevelChunk (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
