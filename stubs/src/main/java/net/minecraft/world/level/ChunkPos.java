// Stand-in for Minecraft's ChunkPos (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public class ChunkPos {
}
