/*
 * Calls the surface-blob shader table at the start of every ShaderInstance apply, passing the
 * instance being applied. With require set to zero, a missing target method does not stop the game
 * from loading; the hook is simply absent.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.sculpt.SurfaceBlobShaderTable;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceSurfaceBlobMixin {
    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void objanim$prepareSurfaceBlobShader(CallbackInfo ci) {
        SurfaceBlobShaderTable.prepareForShaderApply((ShaderInstance) (Object) this);
    }
}
