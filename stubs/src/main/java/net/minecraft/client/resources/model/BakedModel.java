// Stand-in for Minecraft's BakedModel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * getTransforms has a default of no transforms here, whereas Minecraft's interface leaves it to
 * each model.
 */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random);

    boolean useAmbientOcclusion();

    boolean isGui3d();

    boolean usesBlockLight();

    boolean isCustomRenderer();

    TextureAtlasSprite getParticleIcon();

    ItemOverrides getOverrides();

    default ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
}
