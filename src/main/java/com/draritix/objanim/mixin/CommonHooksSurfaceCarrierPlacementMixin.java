/*
 * Wraps NeoForge's CommonHooks.onPlaceItemIntoWorld in a placement scope: begin opens it from the
 * use context before placement, finish receives the original result and returns the final one, and
 * close runs in finally, so the scope ends even if placement or finish throws.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceCarrierPlacementFinalizer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = CommonHooks.class, remap = false)
public abstract class CommonHooksSurfaceCarrierPlacementMixin {

    /**
     * require = 1 makes the mixin fail to apply unless exactly this target is found.
     */
    @WrapMethod(method = "onPlaceItemIntoWorld", require = 1)
    private static InteractionResult objanim$finalizeSurfaceCarrierPlacement(
            UseOnContext context,
            Operation<InteractionResult> original
    ) {
        SurfaceCarrierPlacementFinalizer.Scope scope = SurfaceCarrierPlacementFinalizer.begin(context);
        try {
            return SurfaceCarrierPlacementFinalizer.finish(scope, original.call(context));
        } finally {
            SurfaceCarrierPlacementFinalizer.close(scope);
        }
    }
}
