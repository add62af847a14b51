// Stand-in for Minecraft's SectionRenderDispatcher (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public static class RenderSection {
    }
}
