// Stand-in for Minecraft's ServerLevel (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
}
