// Stand-in for Minecraft's RenderRegionCache (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
