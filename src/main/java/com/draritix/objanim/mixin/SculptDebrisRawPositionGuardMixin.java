package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SculptDebrisEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels raw position updates on sculpt debris when the debris entity
 * does not allow the target position.
 */
@Mixin(Entity.class)
public abstract class SculptDebrisRawPositionGuardMixin {
    @Inject(method = "setPosRaw", at = @At("HEAD"), cancellable = true)
    private void objanim$guardReceiptChunkMove(double x, double y, double z, CallbackInfo callback) {
        // Only x and z are checked; y plays no part in the decision. A cancelled call leaves the
        // position unchanged.
        if ((Object) this instanceof SculptDebrisEntity debris
                && !debris.objanim$allowReceiptRawPosition(x, z)) {
            callback.cancel();
        }
    }
}
