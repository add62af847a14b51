// Stand-in for Minecraft's ModelManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** No models are baked here: every block and item shows the empty missing model. */
public class ModelManager {
    /**
     * Atlases are made on first request and cached per location.
     */
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private final BakedModel missingModel = new BakedModel() {
        // The missing model has no quads here, unlike Minecraft's, which draws a cube.
        @Override public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) { return List.of(); }
        @Override public boolean useAmbientOcclusion() { return false; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return false; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno")); }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    };

    public TextureAtlas getAtlas(ResourceLocation location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }

    public BakedModel getMissingModel() { return missingModel; }
}
