// Stand-in for Minecraft's MultiBufferSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements MultiBufferSource {
    }
}
