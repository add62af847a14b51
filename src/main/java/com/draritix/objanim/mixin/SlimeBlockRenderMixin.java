/*
 * Replaces the models that BlockModelShaper hands out for slime and honey blocks with
 * EmptySlimeBakedModel wrappers, each built once from the vanilla model and kept in a static
 * field.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.render.EmptySlimeBakedModel;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * ObjAnim: replaces the slime and honey block models with empty-slime models.
 */
@Mixin(value = BlockModelShaper.class)
public class SlimeBlockRenderMixin {

    /**
     * Built lazily from the first model getBlockModel returns for a slime block, then reused for
     * every slime block state in all later calls.
     */
    private static EmptySlimeBakedModel emptySlimeModel = null;
    private static EmptySlimeBakedModel emptyHoneyModel = null;

    /**
     * Runs on return so the vanilla model is there to wrap; any other block state keeps its
     * vanilla result.
     */
    @Inject(method = "getBlockModel", at = @At("RETURN"), cancellable = true)
    private void objanim$replaceSlimeBlockModel(BlockState state,
                                                CallbackInfoReturnable<BakedModel> cir) {
        if (state.is(Blocks.SLIME_BLOCK)) {
            if (emptySlimeModel == null) {
                emptySlimeModel = new EmptySlimeBakedModel(cir.getReturnValue());
            }
            cir.setReturnValue(emptySlimeModel);
        } else if (state.is(Blocks.HONEY_BLOCK)) {
            if (emptyHoneyModel == null) {
                emptyHoneyModel = new EmptySlimeBakedModel(cir.getReturnValue());
            }
            cir.setReturnValue(emptyHoneyModel);
        }
    }
}
