// Stand-in for Minecraft's ItemRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
