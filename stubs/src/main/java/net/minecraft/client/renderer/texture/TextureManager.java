// Stand-in for Minecraft's TextureManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
