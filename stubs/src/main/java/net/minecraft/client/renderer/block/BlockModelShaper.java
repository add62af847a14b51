// Stand-in for Minecraft's BlockModelShaper (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every state gets the missing model here, while Minecraft looks up each state's baked model.
 */
public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) { this.modelManager = modelManager; }

    public BakedModel getBlockModel(BlockState state) { return modelManager.getMissingModel(); }

    public TextureAtlasSprite getParticleIcon(BlockState state) { return getBlockModel(state).getParticleIcon(); }
}
