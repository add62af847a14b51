// Stand-in for Minecraft's LightTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
