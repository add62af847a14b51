// Stand-in for Minecraft's OverlayTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
