// Stand-in for Minecraft's ServerChunkCache (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

public class ServerChunkCache {
}
