/*
 * After a wind charge hits an entity, spawns a WIND_CHARGE shockwave at that entity's position
 * with trigger scale 1.0, on the server only. Client-side runs, null hit results and hits without
 * an entity spawn nothing. require = 0 lets loading continue if onHitEntity is not matched.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;
import com.draritix.objanim.common.shockwave.ShockwaveTriggers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractWindCharge.class)
public abstract class WindChargeHitShockwaveMixin {
    @Inject(method = "onHitEntity", at = @At("TAIL"), require = 0)
    private void objanim$windChargeRipple(EntityHitResult hit, CallbackInfo ci) {
        AbstractWindCharge self = (AbstractWindCharge) (Object) this;
        // The ServerLevel pattern both filters out client runs and binds the level for the spawn
        // call.
        if (!(self.level() instanceof ServerLevel level)
                || hit == null || hit.getEntity() == null) {
            return;
        }
        // Runs at TAIL, so the position is read after vanilla's hit handling has finished.
        ServerShockwaveDispatcher.spawn(
                level,
                hit.getEntity().position(),
                ShockwaveKind.WIND_CHARGE,
                ShockwaveTriggers.scaled(1.0f));
    }
}
