// Stand-in for Minecraft's TextureAtlasSprite (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

/** A sprite that spans its whole atlas; its pixels are not loaded. */
public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) { this.contents = contents; }

    public SpriteContents contents() { return contents; }
    public float getU0() { return 0.0F; }
    public float getU1() { return 1.0F; }
    public float getV0() { return 0.0F; }
    public float getV1() { return 1.0F; }
    public float getU(float fraction) { return getU0() + (getU1() - getU0()) * fraction; }
    public float getV(float fraction) { return getV0() + (getV1() - getV0()) * fraction; }
    public int getPixelRGBA(int frame, int x, int y) { return 0; }
}
