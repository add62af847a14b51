// Stand-in for Mojang's RenderTarget (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.pipeline;

/** Keeps its size and a colour texture id; binding and clearing do nothing. */
public abstract class RenderTarget {
    public int width;
    public int height;
    private final int colorTextureId = com.mojang.blaze3d.platform.GlStateManager._genTexture();

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float red, float green, float blue, float alpha) { }
    public void clear(boolean onOsx) { }
    public void bindWrite(boolean setViewport) { }
    public int getColorTextureId() { return colorTextureId; }
    public void destroyBuffers() { }
}
