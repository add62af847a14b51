// Stand-in for Mojang's TextureTarget (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) { super(width, height); }
}
