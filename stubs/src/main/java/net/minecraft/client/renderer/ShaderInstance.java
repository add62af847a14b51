// Stand-in for Minecraft's ShaderInstance (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    public void close() { }
}
