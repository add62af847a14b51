package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Texture batching optimization system.
 *
 * Groups model paths by the texture they use so that models sharing
 * a texture can be rendered together.
 */
public final class TextureBatchOptimizer {
    private static final Logger LOGGER = Logger.getLogger(TextureBatchOptimizer.class.getName());

    private TextureBatchOptimizer() {}

    // Texture batching groups
    public static class TextureBatch {
        public ResourceLocation texture;
        public List<OBJModel> models = new ArrayList<>();
        public List<String> modelPaths = new ArrayList<>();
        public long lastUsed;
        public int renderCount = 0;

        public TextureBatch(ResourceLocation tex) {
            this.texture = tex;
            this.lastUsed = System.currentTimeMillis();
        }

        public boolean isEmpty() {
            return models.isEmpty();
        }
    }

    // Mapping: texture -> batch
    private static final Map<String, TextureBatch> TEXTURE_BATCHES = new ConcurrentHashMap<>();

    // Mapping: model path -> texture
    private static final Map<String, ResourceLocation> MODEL_TEXTURE_CACHE = new ConcurrentHashMap<>();

    // Statistics
    private static long batchRenderCount = 0;
    private static long textureBindCount = 0;
    private static long textureCacheHits = 0;

    /**
     * Register which texture a model uses
     */
    public static synchronized void registerModelTexture(String modelPath, ResourceLocation texture) {
        if (modelPath == null || texture == null) return;

        // The latest registration wins for getModelTexture. A path registered under a second
        // texture is added to that batch too, and the first batch keeps it.
        MODEL_TEXTURE_CACHE.put(modelPath, texture);

        // Add to batch group
        String textureKey = texture.toString();
        // Batches are keyed by the texture's string form. A new batch starts with renderCount 0.
        TextureBatch batch = TEXTURE_BATCHES.computeIfAbsent(textureKey,
            k -> new TextureBatch(texture));

        // Registering the same path twice in one batch adds it only once.
        if (!batch.modelPaths.contains(modelPath)) {
            batch.modelPaths.add(modelPath);
        }
    }

    /**
     * Get texture for a model
     */
    public static ResourceLocation getModelTexture(String modelPath) {
        ResourceLocation tex = MODEL_TEXTURE_CACHE.get(modelPath);
        textureBindCount++;
        if (tex != null) {
            textureCacheHits++;
        }
        return tex;
    }

    /**
     * Get all models using a specific texture (for batched rendering)
     */
    public static synchronized List<String> getModelsByTexture(ResourceLocation texture) {
        String key = texture.toString();
        TextureBatch batch = TEXTURE_BATCHES.get(key);

        if (batch != null) {
            // Each lookup counts as one render of the batch, which drives
            // getTexturesBatchesByFrequency. The result is a copy. An unknown texture gives an
            // immutable empty list.
            batch.renderCount++;
            return new ArrayList<>(batch.modelPaths);
        }

        return Collections.emptyList();
    }

    /**
     * Get texture batches ordered by render count (most used first)
     */
    public static List<TextureBatch> getTexturesBatchesByFrequency() {
        List<TextureBatch> sorted = new ArrayList<>(TEXTURE_BATCHES.values());
        // Sorted by renderCount, highest first. The sort is stable, but ties follow the map's
        // unspecified iteration order.
        sorted.sort((a, b) -> Integer.compare(b.renderCount, a.renderCount));
        return sorted;
    }

    /**
     * Get predicted texture render order for next frame
     */
    public static List<ResourceLocation> getPredictedTextureOrder() {
        // The returned list is unmodifiable.
        return getTexturesBatchesByFrequency().stream()
            .map(b -> b.texture)
            .toList();
    }

    /**
     * Calculate texture binding reduction
     */
    public static double getTextureBindingReduction() {
        if (textureBindCount == 0) return 0.0;
        return (double) textureCacheHits / textureBindCount;
    }

    /**
     * Get statistics
     */
    public static String getStatistics() {
        int totalModels = MODEL_TEXTURE_CACHE.size();
        int totalTextures = TEXTURE_BATCHES.size();
        // Example: 6 models over 3 textures give 2.0.
        double avgModelsPerTexture = totalTextures > 0 ? (double) totalModels / totalTextures : 0.0;

        return String.format(
            "Texture Batching: %d models, %d textures, %.1f models/texture, %.1f%% cache hits",
            totalModels, totalTextures, avgModelsPerTexture,
            getTextureBindingReduction() * 100.0
        );
    }

    /**
     * Clear all caches
     */
    public static synchronized void clearCaches() {
        TEXTURE_BATCHES.clear();
        MODEL_TEXTURE_CACHE.clear();
        batchRenderCount = 0;
        textureBindCount = 0;
        textureCacheHits = 0;
    }
}
