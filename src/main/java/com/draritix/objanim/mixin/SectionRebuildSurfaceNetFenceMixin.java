/*
 * Throws away a chunk-section compile result when a surface-net fence among the rebuild task's
 * extra section renderers is stale, and rebuilds the section. The check runs inside doTask after
 * compiling, just before its second updateGlobalBlockEntities call. When a stale fence is found,
 * the compiled results are released, this task is cancelled, the fence is asked for an urgent
 * replacement, and doTask runs again on the same buffers. The future from that run is what this
 * call returns.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.sculpt.SurfaceNetSectionCompileFence;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$RebuildTask")
public abstract class SectionRebuildSurfaceNetFenceMixin {
    /**
     * Renderers added through AddSectionGeometryEvent, which the stale check scans; only the first
     * stale fence it returns gets a replacement request.
     */
    @Shadow @Final private List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers;

    @Shadow
    public abstract void cancel();

    @Shadow
    public abstract CompletableFuture<?> doTask(SectionBufferBuilderPack buffers);

    @Inject(method = "doTask(Lnet/minecraft/client/renderer/SectionBufferBuilderPack;)Ljava/util/concurrent/CompletableFuture;",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;updateGlobalBlockEntities(Ljava/util/Collection;)V",
                     ordinal = 1),
            cancellable = true)
    private void objanim$rejectStaleSurfaceNetResult(SectionBufferBuilderPack buffers,
                                                     CallbackInfoReturnable<CompletableFuture<?>> cir,
                                                     @Local(ordinal = 0) SectionCompiler.Results results) {
        SurfaceNetSectionCompileFence stale =
                SurfaceNetSectionCompileFence.firstStale(additionalRenderers);
        if (stale == null) {
            return;
        }

        // Drop the stale compile result and rebuild the section again
        results.release();
        cancel();
        stale.requestUrgentReplacement();
        cir.setReturnValue(doTask(buffers));
    }
}
