/*
 * Draws an animated OBJ block entity. It looks up the model by the block entity's path in the
 * shared model cache, and on a miss loads it, applies pivots and caches it. It then sets a
 * per-draw texture override, places the model in the block, applies an idle baked animation by
 * game time, and draws through the VBO cache, falling back to direct rendering. Most failures are
 * logged and skipped, so one bad model does not abort the frame. clearCaches empties the shared
 * cache, so later renders load their models again.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.ModelCacheManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.logging.Logger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;

public class AnimatedObjBlockEntityRenderer implements BlockEntityRenderer<AnimatedObjBlockEntity> {
    
    private static final Logger LOGGER = Logger.getLogger(AnimatedObjBlockEntityRenderer.class.getName());
    
    /**
     * Exceptions from the cache clear are only logged at fine level and are not passed to the
     * caller.
     */
    public static void clearCaches() {
        try {
            ModelCacheManager.clear();
        } catch (Exception e) {
            LOGGER.fine("Failed to clear model caches: " + e.getMessage());
        }
    }
    
    @SuppressWarnings("unused")
    public AnimatedObjBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    @SuppressWarnings("null")
    public void render(AnimatedObjBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        String modelPath = be.getModelPath();
        if (modelPath == null || modelPath.isEmpty()) return;

        OBJModel model = ModelCacheManager.get(modelPath);
        // Only a model that loads is cached. A failed load leaves nothing behind, so it is tried
        // again on the next render.
        if (model == null) {
            try {
                ResourceLocation rl = ResourceLocation.parse(modelPath);
                model = OBJLoader.loadWithMTLOrFallback(rl);
                if (model != null) {
                    try {
                        // A pivot failure does not stop caching; the model is stored without those
                        // pivots.
                        UnifiedConfigManager.applyPivots(modelPath, model);
                    } catch (Exception pivotEx) {
                        LOGGER.fine("Failed to apply pivots for model: " + modelPath + " - " + pivotEx.getMessage());
                    }
                    ModelCacheManager.put(modelPath, model);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to load model: " + modelPath + " - " + e.getMessage());
            }
        }
        if (model == null) return;

        String tex = be.getTexturePath();
        // The override is written to the model shared by every block using this path, so it holds
        // for this block's draw only and the model's own is put back after it. Models with several
        // textures keep their own.
        ResourceLocation modelTexture = model.getOverrideTexture();
        if (tex != null && !tex.isEmpty() && !model.hasMultipleTextures()) {
            try {
                model.setOverrideTexture(ResourceLocation.parse(tex));
            } catch (Exception texEx) {
                LOGGER.fine("Failed to set texture override: " + tex + " - " + texEx.getMessage());
            }
        }

        // This runs before the VBO cache and direct draw below.
        model.ensureOptimized();

        pose.pushPose();
        try {
            try {
                OBJModel.Bounds b = model.getOverallBounds();
                // A model whose bounds fit inside the 0..1 cube, with a 1e-4 tolerance, is taken
                // as already in block space. Any other model is shifted to the block centre. For
                // example, bounds of -0.5..0.5 fail the minX test because -0.5 < -0.0001, so a
                // translate of 0.5 is applied.
                boolean unit = false;
                if (b != null && b.isValid()) {
                    float eps = 1e-4f;
                    unit = b.minX >= -eps && b.maxX <= 1.0f + eps &&
                           b.minY >= -eps && b.maxY <= 1.0f + eps &&
                           b.minZ >= -eps && b.maxZ <= 1.0f + eps;
                }
                if (!unit) {
                    pose.translate(0.5, 0.5, 0.5);
                }
            } catch (Exception boundsEx) {
                LOGGER.fine("Failed to compute model bounds, using default positioning - " + boundsEx.getMessage());
                pose.translate(0.5, 0.5, 0.5);
            }

            // With no level, the time is 0, so the animation shows the frame for time 0.
            long gameTime = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
            applyBakedBlockAnimation(model, "objanim:animated_obj_block", gameTime, partialTick);
            
            try {
                model.setRenderMode(OBJModel.RenderMode.CUTOUT_NOCULL);
            } catch (Exception renderEx) {
                LOGGER.fine("Failed to set render mode - " + renderEx.getMessage());
            }
            // The texture path is passed along with the model to renderCached; if it reports that
            // it did not draw, the model draws itself into the buffers.
            if (!OBJModelVboCache.renderCached(model, pose, packedLight, packedOverlay, tex)) {
                model.render(pose, buffers, packedLight, packedOverlay);
            }
        } finally {
            // Popping the pose and restoring the texture sit in finally, so a render failure
            // cannot leave the shared model or the pose stack altered.
            pose.popPose();
            model.setOverrideTexture(modelTexture);
        }
    }

    /**
     * Candidate names are tried in order, and the first one found wins. For
     * "objanim:animated_obj_block" the order is "objanim_animated_obj_block_idle",
     * "animated_obj_block_idle", "objanim_animated_obj_block", then "animated_obj_block". An
     * animation with no frames is not applied, and any exception is swallowed, so the model draws
     * unanimated.
     */
    private void applyBakedBlockAnimation(OBJModel model, String blockId, long gameTime, float partialTick) {
        try {
            String blockName = blockId.replace(":", "_");
            AnimationBaker.BakedAnimation bakedAnim = AnimationBaker.getBlockAnimation(blockName + "_idle");
            if (bakedAnim == null && blockId.contains(":")) {
                String shortName = blockId.substring(blockId.indexOf(':') + 1);
                bakedAnim = AnimationBaker.getBlockAnimation(shortName + "_idle");
            }
            if (bakedAnim == null) {
                bakedAnim = AnimationBaker.getBlockAnimation(blockName);
            }
            if (bakedAnim == null && blockId.contains(":")) {
                String shortName = blockId.substring(blockId.indexOf(':') + 1);
                bakedAnim = AnimationBaker.getBlockAnimation(shortName);
            }
            
            if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                AnimationBaker.applyBakedFrame(model, bakedAnim, bakedAnim.frameAt(gameTime, partialTick));
            }
        } catch (Exception ignored) {}
    }

    public boolean shouldRender(AnimatedObjBlockEntity be, Frustum frustum, double x, double y, double z) {
        try {
            // If the visibility test throws, true is returned, so the block still draws.
            return frustum.isVisible(be.getRenderBoundingBox());
        } catch (Exception e) {
            LOGGER.fine("Frustum culling failed: " + e.getMessage());
            return true;
        }
    }
    
    @Override
    public int getViewDistance() {
        // The view distance is fixed, so it is the same for every block entity of this type.
        return 64;
    }
}
