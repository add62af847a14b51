// Stand-in for Minecraft's SectionCompiler (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.chunk;

public class SectionCompiler {
    public static final class Results {
        public void release() { }
    }
}
