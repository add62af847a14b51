/*
 * Renders an entity type whose model is replaced by an OBJ model from the replacement registry,
 * keyed by entityKey. Each render and each texture query re-reads the registry. When the model,
 * path or texture has changed, it swaps the cached values and asks the VBO cache to drop the old
 * model. Rendering picks an activity name, either one set from outside or one derived from the
 * entity's state, prepares the matching part animation, and draws through the VBO cache or
 * directly. The texture comes from the replacement, or failing that from a path built from the key
 * under the minecraft textures/entity folder.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.ModelReplacementRegistry;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("null")
public class CustomOBJEntityRenderer extends EntityRenderer<Entity> {

    private static final Logger LOGGER = LogManager.getLogger("CustomOBJEntityRenderer");

    /**
     * The key is fixed for this renderer's life; the cached fields below mirror the registry entry
     * for it as of the last refresh.
     */
    private final String entityKey;
    private OBJModel cachedModel;
    private ResourceLocation cachedTexture;
    private String modelPath;
    private String currentAnimationName;
    private ModelReplacementRegistry.OBJModelReplacement cachedReplacement;

    public CustomOBJEntityRenderer(EntityRendererProvider.Context context, String entityKey) {
        super(context);
        this.entityKey = entityKey;
        LOGGER.info("[CustomOBJEntityRenderer] Created renderer for entity: {}", entityKey);
        // The constructor fills the model, path and replacement but not the texture; that is first
        // set by a refresh or a texture lookup.
        loadModel();
    }

    private void loadModel() {
        try {
            ModelReplacementRegistry.OBJModelReplacement replacement = ModelReplacementRegistry.getInstance()
                    .getEntityReplacement(entityKey);
            cachedReplacement = replacement;
            if (replacement != null) {
                cachedModel = replacement.getModel();
                if (cachedModel != null) {
                    modelPath = replacement.modelPath != null ? replacement.modelPath.toString() : null;
                    LOGGER.info("[CustomOBJEntityRenderer] ✅ Loaded OBJ model for: {}", entityKey);
                } else {
                    LOGGER.warn("[CustomOBJEntityRenderer] ⚠ Model is null for entity: {}", entityKey);
                }
            } else {
                LOGGER.warn("[CustomOBJEntityRenderer] ⚠ No replacement found for entity: {}", entityKey);
            }
        } catch (Exception e) {
            LOGGER.error("[CustomOBJEntityRenderer] ❌ Failed to load model for entity: {}", entityKey, e);
        }
    }

    private void refreshReplacement() {
        try {
            ModelReplacementRegistry.OBJModelReplacement replacement = ModelReplacementRegistry.getInstance()
                    .getEntityReplacement(entityKey);
            OBJModel nextModel = replacement == null ? null : replacement.getModel();
            String nextPath = replacement != null && replacement.modelPath != null
                    ? replacement.modelPath.toString()
                    : null;
            ResourceLocation nextTexture = replacement == null ? null : replacement.texturePath;
            // The model is compared by identity, while the path and texture are compared by
            // equality. When nothing changed, only the replacement reference is updated and the
            // VBO cache is left alone.
            if (nextModel == cachedModel
                    && Objects.equals(nextPath, modelPath)
                    && Objects.equals(nextTexture, cachedTexture)) {
                cachedReplacement = replacement;
                return;
            }
            OBJModel previousModel = cachedModel;
            cachedReplacement = replacement;
            cachedModel = nextModel;
            modelPath = nextPath;
            cachedTexture = nextTexture;
            // Invalidation is requested only for a model that existed; going from no model to a
            // model asks for nothing.
            if (previousModel != null) {
                OBJModelVboCache.requestInvalidateModel(previousModel);
            }
        } catch (RuntimeException failure) {
            LOGGER.debug("[CustomOBJEntityRenderer] Replacement refresh failed: {}", failure.getMessage());
        }
    }

    @Override
    public void render(Entity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                      MultiBufferSource bufferSource, int packedLight) {
        refreshReplacement();
        // Without a model nothing is drawn, not even the default entity rendering.
        if (cachedModel == null) {
            return;
        }

        poseStack.pushPose();
        try {
            // This moves the origin from the entity's feet up to the middle of its bounding box.
            poseStack.translate(0, entity.getBbHeight() / 2.0, 0);
            poseStack.scale(1.0f, 1.0f, 1.0f);
            // An activity set through setCurrentAnimation overrides the one derived from the
            // entity's state.
            String activity = currentAnimationName != null
                    ? currentAnimationName
                    : determineActivity(entity);
            AnimationBaker.BakedAnimation partAnimation =
                    AnimationRuntime.resolvePartAnimation(modelPath, entityKey, activity);
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // With no camera entity the distance is given as 0; the squared distance is passed to
            // prepare along with game time and partial ticks.
            float distanceSquared = camera == null ? 0.0f : (float) entity.distanceToSqr(camera);
            AnimationRuntime.PreparedAnimation prepared = AnimationRuntime.prepare(
                    entity, modelPath, activity, partAnimation,
                    entity.level().getGameTime(), partialTicks, distanceSquared);
            
            // A null texture argument goes to the VBO cache here, unlike the block renderer, which
            // passes its texture path.
            if (!OBJModelVboCache.renderCached(cachedModel, poseStack,
                    packedLight, OverlayTexture.NO_OVERLAY, null, prepared)) {
                AnimationRuntime.renderGeometry(cachedModel, poseStack, bufferSource,
                        packedLight, OverlayTexture.NO_OVERLAY, prepared);
            }
        } catch (Exception e) {
            // A render error is logged and the frame goes on, and the pose is still popped in
            // finally.
            LOGGER.error("[CustomOBJEntityRenderer] ❌ Failed to render entity: {}", entityKey, e);
        } finally {
            poseStack.popPose();
        }
    }

    public void setCurrentAnimation(String animName) {
        // Passing null or a blank name clears the override, so the activity is derived from the
        // entity's state again.
        this.currentAnimationName = animName != null && !animName.isBlank() ? animName : null;
    }
    
    /**
     * The checks run in priority order and the first match wins. For example, a dying entity in
     * water reports "death", and a sprinting swimmer reports "swimming". "walking" means walkDist
     * grew since the previous tick, and anything that is not a living entity is always "idle".
     */
    private static String determineActivity(Entity entity) {
        if (entity instanceof LivingEntity living) {
            if (living.isDeadOrDying()) return "death";
            if (living.hurtTime > 0) return "hurt";
            if (living.isSwimming() || living.isInWater()) return "swimming";
            if (living.isSprinting()) return "running";
            if (living.walkDist > living.walkDistO) return "walking";
            if (living instanceof Mob mob && mob.isAggressive()) return "aggressive";
        }
        return "idle";
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        refreshReplacement();
        // A null texture after the refresh means the replacement gave none. The registry is then
        // asked once more before falling back.
        if (cachedTexture != null) {
            return cachedTexture;
        }
        
        try {
            ModelReplacementRegistry.OBJModelReplacement replacement = ModelReplacementRegistry.getInstance()
                    .getEntityReplacement(entityKey);
            if (replacement != null && replacement.texturePath != null) {
                cachedTexture = replacement.texturePath;
                return cachedTexture;
            }
        } catch (Exception e) {
            LOGGER.debug("[CustomOBJEntityRenderer] Could not get texture from replacement: {}", e.getMessage());
        }
        
        // Fallback: infer Minecraft entity texture path
        String entityName = entityKey.contains(":") ? entityKey.split(":")[1] : entityKey;
        entityName = entityName.replace("_", "");
        cachedTexture = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/entity/" + entityName + "/" + entityName + ".png");
        return cachedTexture;
    }
}
