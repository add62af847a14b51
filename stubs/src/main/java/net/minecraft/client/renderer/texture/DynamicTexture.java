// Stand-in for Minecraft's DynamicTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
