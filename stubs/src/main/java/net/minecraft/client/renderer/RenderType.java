// Stand-in for Minecraft's RenderType (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A named vertex format and draw mode; its GL state does nothing here. */
public class RenderType extends RenderStateShard {
    /**
     * Render types here keep only a name, vertex format and mode, and entity types are cached by
     * kind plus texture text.
     */
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Buffer size, crumbling and sort flags and the composite state are dropped here, unlike
        // Minecraft's create, which keeps them in the render type it returns.
        return new RenderType(name, format, mode, bufferSize);
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent(kind + "[" + texture + "]",
                name -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536));
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType lines() { return LINES; }
    public static RenderType entitySolid(ResourceLocation texture) { return entity("entity_solid", texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return entity("armor_cutout_no_cull", texture); }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public static final class CompositeState {
        private CompositeState() { }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            /**
             * Every setter and createCompositeState ignore their argument in this stub, unlike
             * Minecraft's builder, which records each shard.
             */
            public Builder setShaderState(RenderStateShard.ShaderStateShard state) { return this; }
            public Builder setTextureState(RenderStateShard.TextureStateShard state) { return this; }
            public Builder setTransparencyState(RenderStateShard.TransparencyStateShard state) { return this; }
            public Builder setCullState(RenderStateShard.CullStateShard state) { return this; }
            public Builder setDepthTestState(RenderStateShard.DepthTestStateShard state) { return this; }
            public Builder setWriteMaskState(RenderStateShard.WriteMaskStateShard state) { return this; }
            public Builder setLightmapState(RenderStateShard.LightmapStateShard state) { return this; }
            public Builder setOverlayState(RenderStateShard.OverlayStateShard state) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
