// Stand-in for Minecraft's RenderStateShard (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of GL state; setting it up does nothing here. */
public abstract class RenderStateShard {
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);

    protected final String name;

    protected RenderStateShard(String name) { this.name = name; }

    public void setupRenderState() { }

    public void clearRenderState() { }

    @Override
    public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * The supplier is dropped, so no shader is ever bound; Minecraft's shard keeps it and
         * makes it the active shader on setup.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader"); }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture[" + texture + "]"); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull[" + cull + "]"); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The function argument is ignored; Minecraft's shard passes it to the GL depth test on
         * setup.
         */
        public DepthTestStateShard(String name, int function) { super("depth_test[" + name + "]"); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask[" + color + ", " + depth + "]"); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap[" + lightmap + "]"); }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay[" + overlay + "]"); }
    }
}
