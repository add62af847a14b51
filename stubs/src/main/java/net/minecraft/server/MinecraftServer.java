// Stand-in for Minecraft's MinecraftServer (Minecraft is not served here): only what objanim calls.
package net.minecraft.server;

public class MinecraftServer {
}
