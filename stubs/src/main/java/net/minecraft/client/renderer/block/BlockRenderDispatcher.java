// Stand-in for Minecraft's BlockRenderDispatcher (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
