// Stand-in for Minecraft's Renderable (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public interface Renderable {
}
