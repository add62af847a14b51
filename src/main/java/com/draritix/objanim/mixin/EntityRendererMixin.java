/*
 * Intercepts the start of every living-entity render. Types whose id is not blocked get the
 * surface tilt and then fall through to the vanilla renderer. Blocked types resolve an OBJ model,
 * choose an activity string, and resolve and prepare its animation; the model is then drawn inside
 * a pushed pose and the vanilla render is cancelled. The id cache and the log-once set are static
 * concurrent collections shared by every renderer instance.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.common.CustomModelResolver;
import com.draritix.objanim.common.ModelApplySystem;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.PerfCounters;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders living entities whose vanilla model is blocked with their OBJ model instead.
 * All other living entities only receive the surface tilt before the vanilla render.
 */

@Mixin(LivingEntityRenderer.class)
public abstract class EntityRendererMixin {

    private static final Logger LOGGER = LogManager.getLogger("EntityRendererMixin");
    /**
     * Holds one key per logged message, so each notice appears once per entity type; the NO_OBJ:
     * prefix keeps the missing-model warning apart from the render notice.
     */
    private static final java.util.Set<String> loggedEntityTypes = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Caches entity type id strings so the registry lookup and toString() happen once per type.
     */
    @Unique private static final Map<EntityType<?>, String> objanim$typeIdCache = new java.util.concurrent.ConcurrentHashMap<>();

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true)
    private void objanim$onEntityRender(LivingEntity entity, float entityYaw, float partialTicks,
                                         PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                         CallbackInfo ci) {
        try {
            // Uses the registry key when one exists, otherwise the type's toString(); either
            // result is built once per type and reused.
            String entityTypeId = objanim$typeIdCache.computeIfAbsent(entity.getType(), t -> {
                ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(t);
                return rl != null ? rl.toString() : t.toString();
            });

            // The tilt is applied without pushPose, so it stays on the stack for the vanilla
            // render that runs after this return.
            if (!ModelApplySystem.shouldBlockModel(entityTypeId)) {
                long tTilt = PerfCounters.start();
                com.draritix.objanim.client.sculpt.SurfaceNetEntityTilt.apply(poseStack, entity, partialTicks);
                PerfCounters.end("entity_tilt", tTilt);
                return;
            }

            OBJModel objModel = CustomModelResolver.resolveEntityOBJModel(entity);
            // Returning without cancelling lets the vanilla renderer draw the entity, and no tilt
            // has been applied on this path.
            if (objModel == null) {
                if (loggedEntityTypes.add("NO_OBJ:" + entityTypeId)) {
                    LOGGER.warn("[EntityRendererMixin] ⚠ No OBJ model available for: {}", entityTypeId);
                }
                return;
            }

            if (loggedEntityTypes.add(entityTypeId)) {
                LOGGER.debug("[EntityRendererMixin] ✅ RENDERING OBJ MODEL for: {} ({})",
                        entity.getClass().getSimpleName(), entityTypeId);
            }

            // Resolve and prepare the animation before pushing the render pose.
            long tAnim = PerfCounters.start();
            String activity = objanim$determineEntityActivity(entity);
            String modelPath = com.draritix.objanim.common.VanillaModelBlocker.getCustomModelMapping(entityTypeId);
            com.draritix.objanim.common.AnimationBaker.BakedAnimation partAnimation =
                    com.draritix.objanim.common.animation.runtime.AnimationRuntime.resolvePartAnimation(
                            modelPath, entityTypeId, activity);
            net.minecraft.world.entity.Entity camera = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
            // Passed to prepare; with no camera entity it is 0, the same as an entity at the
            // camera.
            float distanceSquared = camera == null ? 0f : (float) entity.distanceToSqr(camera);
            com.draritix.objanim.common.animation.runtime.AnimationRuntime.PreparedAnimation prepared =
                    com.draritix.objanim.common.animation.runtime.AnimationRuntime.prepare(
                            entity, modelPath, activity, partAnimation,
                            entity.level().getGameTime(), partialTicks, distanceSquared);
            PerfCounters.end("entity_anim", tAnim);

            // The finally block pops this pose, so the tilt, yaw and flip below never reach later
            // renders, even when drawing throws.
            poseStack.pushPose();
            try {
                long tTilt2 = PerfCounters.start();
                com.draritix.objanim.client.sculpt.SurfaceNetEntityTilt.apply(poseStack, entity, partialTicks);
                PerfCounters.end("entity_tilt", tTilt2);

                // rotLerp takes the shorter arc: yBodyRotO 350, yBodyRot 10 and partialTicks 0.5
                // give 350 + 0.5 × 20 = 360, not 180.
                float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
                poseStack.mulPose(Axis.YN.rotationDegrees(bodyYaw));

                // The translate below runs in this flipped frame, so it moves the model 1.501
                // units along positive Y of the unflipped frame.
                poseStack.scale(1f, -1f, -1f);
                poseStack.translate(0.0, -1.501, 0.0);

                // The VBO cache is tried first; the geometry is drawn through bufferSource only
                // when it returns false.
                if (!OBJModelVboCache.renderCached(objModel, poseStack, packedLight,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, null, prepared)) {
                    com.draritix.objanim.common.animation.runtime.AnimationRuntime.renderGeometry(
                            objModel, poseStack, bufferSource, packedLight,
                            net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, prepared);
                }
                // Cancelling only after a successful draw means an exception above lets the
                // vanilla model render.
                ci.cancel();
            } catch (Exception e) {
                LOGGER.error("[EntityRendererMixin] ❌ Error rendering OBJ model: {}", e.getMessage(), e);
            } finally {
                poseStack.popPose();
            }

        } catch (Exception e) {
            LOGGER.error("[EntityRendererMixin] ❌ Critical error in entity render mixin", e);
        }
    }

    @Unique
    private String objanim$determineEntityActivity(LivingEntity entity) {
        // The first matching check wins: a dying entity that still has hurtTime reports death, and
        // a sprinting entity in water reports swimming.
        if (entity.isDeadOrDying()) return "death";
        if (entity.hurtTime > 0) return "hurt";
        if (entity.isSwimming() || entity.isInWater()) return "swimming";
        if (entity.isSprinting()) return "running";
        if (entity.walkDist > entity.walkDistO) return "walking";
        if (entity instanceof net.minecraft.world.entity.Mob mob && mob.isAggressive()) return "aggressive";
        return "idle";
    }
}
