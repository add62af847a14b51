// Stand-in for Minecraft's ItemBlockRenderTypes (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
