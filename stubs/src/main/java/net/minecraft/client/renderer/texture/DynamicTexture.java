// Stand-in for Minecraft's DynamicTexture (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean useCalloc) { this(new NativeImage(width, height, useCalloc)); }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) { this.pixels = pixels; }

    public void upload() { }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        releaseId();
    }
}
