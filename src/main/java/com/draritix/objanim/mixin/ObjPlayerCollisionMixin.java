package com.draritix.objanim.mixin;

import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;
import com.draritix.objanim.common.placement.PlacedModelEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A placed model's coarse entity box is dropped for a mover whose joint OBJ snapshot already clips
 * against that model's triangles.
 */
@Mixin(Entity.class)
public abstract class ObjPlayerCollisionMixin {
    @Inject(method = "canCollideWith(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void objanim$suppressPlacedModelProxy(Entity other, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (other instanceof PlacedModelEntity placed
                && EntityMoveCollisionCoordinator.maySuppressObjProxy(self, placed)) {
            cir.setReturnValue(false);
        }
    }
}
