/*
 * Adds trace logging at the start of LivingEntity.travel for players, only while
 * SurfaceNetHybridStep.STUCK_TRACE is set. It logs the player's velocity before travel moves it,
 * the travel input vector and the vanilla jumping flag. The hook cancels nothing and returns no
 * value.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceNetHybridStep;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class SurfaceNetTravelProbeMixin {
    /**
     * Vanilla jump flag, read only for trace logging when {@link LivingEntity#travel} is entered.
     */
    @Shadow
    protected boolean jumping;

    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void objanim$recordPreAccelerationVelocity(Vec3 travelVector, CallbackInfo ci) {
        // With tracing off, this check is all the hook costs.
        if (!SurfaceNetHybridStep.STUCK_TRACE) {
            return;
        }
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player) {
            // At HEAD, getDeltaMovement is still the velocity before travel applies acceleration.
            SurfaceNetHybridStep.logTravelEntry(player, player.getDeltaMovement(), travelVector);
            SurfaceNetHybridStep.logLocomotionAtTravel(player, jumping);
        }
    }
}
