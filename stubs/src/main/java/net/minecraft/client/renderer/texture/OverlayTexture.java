// Stand-in for Minecraft's OverlayTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) { return u | v << 16; }
}
