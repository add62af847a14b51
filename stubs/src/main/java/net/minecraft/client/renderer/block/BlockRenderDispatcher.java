// Stand-in for Minecraft's BlockRenderDispatcher (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Draws nothing; models come from the block model shaper. */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) { this.blockModelShaper = blockModelShaper; }

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }

    public BakedModel getBlockModel(BlockState state) { return blockModelShaper.getBlockModel(state); }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) { }
}
