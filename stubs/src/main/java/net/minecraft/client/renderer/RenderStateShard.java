// Stand-in for Minecraft's RenderStateShard (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
}
