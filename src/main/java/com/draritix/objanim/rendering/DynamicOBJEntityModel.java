package com.draritix.objanim.rendering;

import com.draritix.objanim.common.BakedMeshBuffer;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.VBOCacheManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EntityModel for dynamic OBJ rendering.
 *
 * Looks up a baked VBO mesh and falls back to CPU-based rendering
 * through OBJModel when none is available.
 */
public class DynamicOBJEntityModel extends EntityModel<Entity> {
    private static final Logger LOGGER = LogManager.getLogger("DynamicOBJEntityModel");

    private final OBJModel objModel;
    private final String modelId;
    private BakedMeshBuffer bakedMesh;
    private boolean useVBO = true;

    public DynamicOBJEntityModel(OBJModel objModel, String modelId) {
        this.objModel = objModel;
        this.modelId = modelId;
        // The bake lookup happens only here. useVBO is never recomputed, so a mesh baked later is
        // not picked up by this instance.
        tryGetBakedMesh();
    }

    /**
     * Try to retrieve baked mesh from VBO system.
     * Falls back to CPU rendering if baking fails or system unavailable.
     */
    private void tryGetBakedMesh() {
        try {
            // Try to get cached baked mesh
            this.bakedMesh = VBOCacheManager.getOrBake(modelId);

            if (bakedMesh != null) {
                LOGGER.debug("[DynamicOBJEntityModel] Using GPU-optimized VBO for: {}", modelId);
                useVBO = true;
            } else {
                LOGGER.debug("[DynamicOBJEntityModel] VBO not available, will use CPU rendering for: {}", modelId);
                useVBO = false;
            }
        } catch (Exception e) {
            LOGGER.warn("[DynamicOBJEntityModel] Failed to get baked mesh, falling back to CPU render", e);
            useVBO = false;
            bakedMesh = null;
        }
    }

    public void setupAnim(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing to animate
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int customColor) {
        try {
            // Use the VBO path when a baked mesh is available
            if (useVBO && bakedMesh != null) {
                renderGPUPath(poseStack, vertexConsumer, packedLight, packedOverlay, customColor);
                return;
            }

            // Otherwise fall back to CPU-based rendering
            renderCPUPath(poseStack, vertexConsumer, packedLight, packedOverlay, customColor);

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failure stops only this model's draw.
            LOGGER.error("[DynamicOBJEntityModel] Error rendering model: {}", modelId, e);
        }
    }

    /**
     * VBO rendering path; currently delegates to the CPU path inside its own pose.
     */
    private void renderGPUPath(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            int packedLight,
            int packedOverlay,
            int customColor) {
        // Popping in finally keeps the pose stack balanced even if rendering throws.
        poseStack.pushPose();
        try {
            renderCPUPath(poseStack, vertexConsumer, packedLight, packedOverlay, customColor);

        } finally {
            poseStack.popPose();
        }
    }

    /**
     * CPU-based rendering using OBJModel.
     */
    private void renderCPUPath(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            int packedLight,
            int packedOverlay,
            int customColor) {

        try {
            // Drawing goes into the supplied vertexConsumer, tinted by customColor; the caller owns
            // its render type and decides when the batch is flushed.
            VertexConsumer tinted = customColor == -1 ? vertexConsumer : tint(vertexConsumer, customColor);
            MultiBufferSource bufferSource = renderType -> tinted;

            if (objModel != null) {
                // Direct CPU rendering through OBJModel
                objModel.render(poseStack, bufferSource, packedLight, packedOverlay);

                LOGGER.debug("[DynamicOBJEntityModel] Successfully rendered OBJ model: {}", modelId);
            } else {
                LOGGER.warn("[DynamicOBJEntityModel] OBJ model is null for: {}", modelId);
            }

        } catch (Exception e) {
            LOGGER.error("[DynamicOBJEntityModel] Error rendering OBJ model: {}", modelId, e);
        }
    }

    /** Multiplies each vertex colour by the ARGB color. */
    private static VertexConsumer tint(VertexConsumer delegate, int color) {
        return new ForwardingVertexConsumer(delegate) {
            @Override public VertexConsumer setColor(int r, int g, int b, int a) {
                return super.setColor(r * (color >> 16 & 0xFF) / 255, g * (color >> 8 & 0xFF) / 255,
                        b * (color & 0xFF) / 255, a * (color >>> 24) / 255);
            }
        };
    }

    /**
     * Get the OBJ model.
     */
    public OBJModel getOBJModel() {
        return objModel;
    }

    /**
     * Check if using VBO or fallback.
     */
    public boolean isUsingVBO() {
        // This is the same condition renderToBuffer uses to choose the VBO path.
        return useVBO && bakedMesh != null;
    }

    /**
     * Get model ID.
     */
    public String getModelId() {
        return modelId;
    }
}
