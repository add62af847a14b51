// Stand-in for Minecraft's LevelRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
