/*
 * Hooks LivingEntity's ground jump and knockback so the surface-net sculpt code sees both. After
 * vanilla sets the jump velocity, SurfaceNetPlayerCollision.adjustJump works on it, and server
 * players then start a jump in SurfaceNetJumpIntentState. Knockback is bracketed by two hooks. The
 * head hook stores the vertical velocity before vanilla changes it, and the tail hook passes that
 * value to SurfaceNetExternalImpulseState for server players.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceNetExternalImpulseState;
import com.draritix.objanim.common.sculpt.SurfaceNetJumpIntentState;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class SurfaceNetLivingJumpMixin {
    /**
     * Vertical velocity from the head of the current knockback call; every call overwrites it, so
     * it is only valid between the head and tail hooks of one call.
     */
    @Unique
    private double objanim$beforeKnockbackY;

    /**
     * Runs after the vanilla jump velocity is applied, so adjustJump works on that result. A
     * server player's recorded jump intent then becomes the active arc with that velocity.
     */
    @Inject(method = "jumpFromGround()V", at = @At("TAIL"))
    private void objanim$surfaceNetSlopeJump(CallbackInfo ci) {
        SurfaceNetPlayerCollision.adjustJump((LivingEntity) (Object) this);
        // Going through Object lets the instanceof test compile against the mixin class, which at
        // runtime is the target entity.
        Object entity = this;
        if (entity instanceof ServerPlayer player) {
            SurfaceNetJumpIntentState.beginServerJump(player);
        }
    }

    @Inject(method = "knockback(DDD)V", at = @At("HEAD"))
    private void objanim$captureKnockbackVelocity(double strength, double x, double z, CallbackInfo ci) {
        objanim$beforeKnockbackY = ((LivingEntity) (Object) this).getDeltaMovement().y();
    }

    @Inject(method = "knockback(DDD)V", at = @At("TAIL"))
    private void objanim$proveServerKnockback(double strength, double x, double z, CallbackInfo ci) {
        Object entity = this;
        if (entity instanceof ServerPlayer player) {
            // The stored pre-knockback Y is the baseline for the increase test; a non-player
            // entity records nothing.
            SurfaceNetExternalImpulseState.recordIfPositiveIncrease(player, objanim$beforeKnockbackY);
        }
    }
}
