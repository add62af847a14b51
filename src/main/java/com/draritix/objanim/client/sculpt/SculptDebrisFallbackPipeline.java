/*
 * Builds one static render type whose shader state reads a volatile field, and reloads that shader
 * each time the shader-registration event is handled. The render type is created once, when the
 * class initialises, and is never rebuilt; its shader supplier is a method reference, so it always
 * reads the current field, which is null after a failed load. The generation value changes on
 * every clear and every install, so a caller holding an older value can tell that the shader was
 * reset or replaced.
 */
package com.draritix.objanim.client.sculpt;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ObjAnim-owned render type and shader for detached SurfaceNet fallback geometry.
 *
 * <p>Each shader registration clears the current shader and bumps the generation counter; a successful load installs
 * the new shader and bumps it again. A failed load is logged and leaves the shader unset.
 */
public final class SculptDebrisFallbackPipeline {
    private static final Logger LOGGER = LoggerFactory.getLogger(SculptDebrisFallbackPipeline.class);

    private static volatile ShaderInstance shader;
    /**
     * Starting from 0, a successful register leaves 2: one increment for the clear and one when
     * the install callback runs. A failed load leaves 1.
     */
    private static volatile long shaderGeneration;

    /**
     * Quads in the NEW_ENTITY format with a 1536-byte buffer; the crumbling flag is true and
     * sort-on-upload is false. The blocks atlas is bound without blur or mipmaps.
     */
    private static final RenderType RENDER_TYPE = RenderType.create("objanim_sculpt_debris_fallback",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            true,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(SculptDebrisFallbackPipeline::shader))
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(true));

    private SculptDebrisFallbackPipeline() {
    }

    public static void register(RegisterShadersEvent event) {
        // Clearing first means the render type sees null, not a shader from the previous resource
        // set, until the install callback runs or if the load fails.
        shader = null;
        shaderGeneration++;
        ShaderInstance loaded = null;
        try {
            loaded = new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath(
                    "objanim", "sculpt_debris_fallback"), DefaultVertexFormat.NEW_ENTITY);
            // The field is set only inside this callback, never directly from the loaded instance.
            event.registerShader(loaded, installed -> {
                shader = installed;
                shaderGeneration++;
            });
        } catch (IOException | RuntimeException | LinkageError failure) {
            // If the constructor succeeded but registration threw, the instance is closed here; if
            // the constructor threw, loaded is still null.
            if (loaded != null) loaded.close();
            LOGGER.error("Detached SurfaceNet fallback shader is unavailable; continuing with the visible bounds renderer",
                    failure);
        }
    }

    static RenderType renderType() {
        return RENDER_TYPE;
    }

    static ShaderInstance shader() {
        return shader;
    }

    static long generation() {
        return shaderGeneration;
    }
}
