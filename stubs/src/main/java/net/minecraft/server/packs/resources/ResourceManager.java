// Stand-in for Minecraft's ResourceManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
