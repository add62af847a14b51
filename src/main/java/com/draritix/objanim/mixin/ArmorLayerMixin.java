/*
 * Tilts every armor piece drawn by HumanoidArmorLayer with a swing driven by the wall clock. The
 * HEAD injection pushes a pose and rotates it, and the RETURN injection pops it, so the rotation
 * covers only this layer's drawing. The objanim$pushedPose flag pairs the two, so a pop happens
 * only after this code's own push.
 */
package com.draritix.objanim.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to animate armor pieces.
 * Uses PoseStack modification with proper push/pop around rendering.
 */
@Mixin(HumanoidArmorLayer.class)
public class ArmorLayerMixin<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {

    /**
     * Kept per layer instance and reset at each render start, so a stale true from an earlier call
     * cannot cause an extra pop.
     */
    @Unique
    private boolean objanim$pushedPose = false;

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("HEAD"))
    private void objanim$onRenderStart(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        this.objanim$pushedPose = false;

        // Apply animation
        poseStack.pushPose();
        objanim$pushedPose = true;

        // Maps the current millisecond within a 2000 ms window onto 0 to 2π, giving one full swing
        // every two seconds regardless of ticks or partialTick. At 500 ms time is π/2, so angle is
        // 20 degrees about X and 14 degrees about Z.
        float time = (System.currentTimeMillis() % 2000) / 2000.0f * (float) Math.PI * 2.0f;
        float angle = (float) Math.sin(time) * 20.0f;

        // The rotations are applied to the caller's pose stack, so every vertex the layer emits
        // before the matching pop inherits them.
        poseStack.mulPose(Axis.XP.rotationDegrees(angle));
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle * 0.7f));
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("RETURN"))
    private void objanim$onRenderEnd(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (objanim$pushedPose) {
            poseStack.popPose();
            objanim$pushedPose = false;
        }
    }
}
