package com.draritix.objanim.mixin;

import com.draritix.objanim.common.ModelApplySystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to intercept block model retrieval and return custom OBJ models.
 * Uses the BlockState-based method so rendering is state-specific.
 */
@Mixin(BlockModelShaper.class)
public abstract class BlockRendererMixin {

    private static final Logger LOGGER = LogManager.getLogger("BlockRendererMixin");

    /**
     * Cache for block ID strings to avoid repeated registry lookups.
     */
    @Unique
    private static final Map<Block, String> objanim$blockIdCache = new ConcurrentHashMap<>();

    /**
     * Runs after vanilla has chosen a model. The result is replaced only when the system is ready,
     * this block is overridden and a custom model exists.
     */
    @Inject(method = "getBlockModel(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/resources/model/BakedModel;", at = @At("RETURN"), cancellable = true)
    private void objanim$onGetBlockModel(BlockState blockState, CallbackInfoReturnable<BakedModel> cir) {
        // Any exception leaves the vanilla model as the return value.
        try {
            // 1. Fastest check: Are any block overrides active?
            if (!ModelApplySystem.isReady() || !ModelApplySystem.hasAnyBlockOverrides()) {
                return;
            }

            // 2. Check if this specific block is overridden
            String blockId = objanim$blockIdCache.computeIfAbsent(blockState.getBlock(), b -> {
                // Unregistered blocks fall back to toString. Each Block's id is computed once, and
                // the concurrent map lets several threads share the cache.
                ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(b);
                return rl != null ? rl.toString() : b.toString();
            });

            if (!ModelApplySystem.shouldBlockModel(blockId)) {
                return;
            }

            // 3. Get the custom model
            BakedModel customModel = ModelApplySystem.getCustomBlockModelFromState(blockState);
            // A null custom model keeps the vanilla model.
            if (customModel != null) {
                cir.setReturnValue(customModel);
            }
        } catch (Exception e) {
            // Silently fail to avoid block rendering crashes
        }
    }
}
