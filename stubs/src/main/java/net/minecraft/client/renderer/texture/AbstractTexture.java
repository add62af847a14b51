// Stand-in for Minecraft's AbstractTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void close() { }
}
