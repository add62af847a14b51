// Stand-in for Minecraft's TextureAtlas (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends AbstractTexture {
}
