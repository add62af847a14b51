// Stand-in for Minecraft's ChunkMap (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

public class ChunkMap {
}
