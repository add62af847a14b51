/*
 * On the server, an item entity whose stack carries the reserved marker is held in place. Its tick
 * is skipped, it refuses to merge, it reports a pickup delay and player touches are ignored, so it
 * neither moves, combines nor gets collected while marked. Client-side entities are never
 * affected.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SculptDetachedRetiringItemMarker;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
public abstract class DetachedRetiringItemEntityMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void objanim$holdRetiringTick(CallbackInfo callback) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!self.level().isClientSide
                && SculptDetachedRetiringItemMarker.hasReservedMarker(self.getItem())) {
            // Velocity is zeroed as well as the tick skipped, so once the marker is gone the
            // entity resumes from rest instead of carrying its old motion.
            self.setDeltaMovement(Vec3.ZERO);
            callback.cancel();
        }
    }

    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void objanim$holdRetiringMerge(CallbackInfoReturnable<Boolean> callback) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!self.level().isClientSide
                && SculptDetachedRetiringItemMarker.hasReservedMarker(self.getItem())) {
            // Returning false stops this entity from merging with nearby item stacks.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "hasPickUpDelay", at = @At("HEAD"), cancellable = true)
    private void objanim$holdRetiringMobPickup(CallbackInfoReturnable<Boolean> callback) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!self.level().isClientSide
                && SculptDetachedRetiringItemMarker.hasReservedMarker(self.getItem())) {
            // Reporting a delay blocks any pickup path that checks it, while the entity keeps
            // existing.
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void objanim$holdRetiringPlayerPickup(Player player, CallbackInfo callback) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (!self.level().isClientSide
                && SculptDetachedRetiringItemMarker.hasReservedMarker(self.getItem())) {
            // Player pickup goes through playerTouch, so cancelling it keeps the stack out of
            // inventories.
            callback.cancel();
        }
    }
}
