/*
 * On the server, records vertical pushes that players get through Entity.push, handing the
 * external impulse state the vertical velocity from before the push.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceNetExternalImpulseState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class SurfaceNetEntityImpulseMixin {
    @Inject(method = "push(DDD)V", at = @At("TAIL"))
    private void objanim$proveServerVerticalPush(double x, double y, double z, CallbackInfo ci) {
        // Injected at TAIL, so the delta movement already includes y. For example, a velocity of
        // 0.5 after a push of 0.4 gives 0.1.
        if ((Object) this instanceof ServerPlayer player) {
            // Passes the vertical velocity as it was before this push
            SurfaceNetExternalImpulseState.recordIfPositiveIncrease(
                    player,
                    player.getDeltaMovement().y - y);
        }
    }
}
