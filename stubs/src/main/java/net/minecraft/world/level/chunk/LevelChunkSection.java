// Stand-in for Minecraft's LevelChunkSection (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
