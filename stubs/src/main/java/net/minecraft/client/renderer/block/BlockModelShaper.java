// Stand-in for Minecraft's BlockModelShaper (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
}
