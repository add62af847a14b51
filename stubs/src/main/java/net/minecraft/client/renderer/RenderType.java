// Stand-in for Minecraft's RenderType (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public abstract class RenderType extends RenderStateShard {
    public static final class CompositeState {
    }
}
