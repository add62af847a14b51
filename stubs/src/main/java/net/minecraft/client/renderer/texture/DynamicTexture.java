// Stand-in for Minecraft's DynamicTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean useCalloc) { this(new NativeImage(width, height, useCalloc)); }

    public NativeImage getPixels() { return pixels; }

    public void upload() { }

    @Override
    public void close() { pixels.close(); }
}
