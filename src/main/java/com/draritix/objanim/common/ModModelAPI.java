package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Unified high-level API for model and MTL operations.
 * Provides simple interface to ModModelRegistry and ModTextureResourceManager.
 */
public final class ModModelAPI {

    private static final Logger LOGGER = Logger.getLogger(ModModelAPI.class.getName());
    private static final String LOG_PREFIX = "[ModModelAPI]";

    /**
     * Only static methods; every call goes through the registry and texture-manager singletons, so
     * this class keeps no state of its own.
     */
    private ModModelAPI() {
        // Utility class
    }

    /**
     * Load a model by ID.
     * Example: loadModel("entity/pig") or loadModel("block/custom_cube")
     *
     * @param modelId Model identifier
     * @return Loaded model, or null if not found or loading failed
     */
    public static OBJModel loadModel(String modelId) {
        // Never throws. A missing ID and an exception both give null, and only the log level
        // (WARNING or SEVERE) tells them apart.
        try {
            ModModelRegistry registry = ModModelRegistry.getInstance();
            OBJModel model = registry.getModel(modelId);

            if (model != null) {
                LOGGER.info(LOG_PREFIX + " Loaded model: " + modelId);
            } else {
                LOGGER.warning(LOG_PREFIX + " Model not found: " + modelId);
            }

            return model;
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " Failed to load model: " + modelId + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * List all discovered models in a category.
     *
     * @param category Model category
     * @return List of model metadata
     */
    public static List<ModModelRegistry.ModelMetadata> listModels(ModModelRegistry.ModelCategory category) {
        return ModModelRegistry.getInstance().getModelsInCategory(category);
    }

    /**
     * Find models matching pattern.
     *
     * @param pattern Pattern to search for (case-insensitive substring match)
     * @return Matching model metadata
     */
    public static List<ModModelRegistry.ModelMetadata> findModels(String pattern) {
        // A null pattern throws here, and an empty pattern matches every model. Results follow
        // enum category order, while order within a category is whatever the registry's map
        // yields. Each metadata has one category, so no entry appears twice.
        final String searchPattern = pattern.toLowerCase();
        List<ModModelRegistry.ModelMetadata> results = new ArrayList<>();
        ModModelRegistry registry = ModModelRegistry.getInstance();

        for (ModModelRegistry.ModelCategory cat : ModModelRegistry.ModelCategory.values()) {
            for (ModModelRegistry.ModelMetadata meta : registry.getModelsInCategory(cat)) {
                if (meta.modelId.toLowerCase().contains(searchPattern)) {
                    results.add(meta);
                }
            }
        }

        return results;
    }

    /**
     * Trigger preload of a model (non-blocking).
     *
     * @param modelId Model ID
     */
    public static void preloadModel(String modelId) {
        ModModelRegistry.getInstance().preloadModel(modelId);
        // Logged as soon as the task is queued on the registry's pool, before any load runs, so
        // this line does not mean the load succeeded.
        LOGGER.info(LOG_PREFIX + " Preload queued: " + modelId);
    }

    /**
     * Trigger preload of multiple models.
     *
     * @param modelIds Model IDs
     */
    public static void preloadModels(Collection<String> modelIds) {
        // Each ID is queued separately; an empty collection does nothing.
        for (String modelId : modelIds) {
            preloadModel(modelId);
        }
    }

    /**
     * Load MTL data for a model (material/texture info).
     *
     * @param modelId Model ID
     * @return MTL data
     */
    public static ModTextureResourceManager.MTLData loadMTL(String modelId) {
        // Always returns an MTLData, never null: unknown models and failures give an empty one.
        try {
            ModModelRegistry.ModelMetadata meta = ModModelRegistry.getInstance().getModelMetadata(modelId);
            if (meta == null) {
                LOGGER.warning(LOG_PREFIX + " Model not found: " + modelId);
                return new ModTextureResourceManager.MTLData();
            }

            // Try to find corresponding .mtl file
            java.io.File modelFile = new java.io.File(meta.filePath);
            // The .mtl is expected beside the .obj with the same base name, e.g. /x/entity/pig.obj
            // gives /x/entity/pig.mtl. The file need not exist; the texture manager then returns
            // an empty MTLData that it does not cache.
            java.io.File mtlFile = new java.io.File(modelFile.getParent(),
                    modelFile.getName().replace(".obj", ".mtl"));

            ModTextureResourceManager.MTLData mtl = ModTextureResourceManager.getInstance()
                    .loadMTL(modelId, mtlFile);

            LOGGER.info(LOG_PREFIX + " Loaded MTL: " + modelId);
            return mtl;
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " Failed to load MTL: " + modelId);
            return new ModTextureResourceManager.MTLData();
        }
    }

    /**
     * Get texture metadata (dimensions, format, etc.).
     *
     * @param textureFile Texture file
     * @return Texture metadata
     */
    public static ModTextureResourceManager.TextureMetadata getTextureMetadata(java.io.File textureFile) {
        return ModTextureResourceManager.getInstance().getTextureMetadata(textureFile);
    }

    /**
     * Check if discovery is complete for a category.
     *
     * @param category Model category
     * @return True if discovery finished
     */
    public static boolean isDiscoveryComplete(ModModelRegistry.ModelCategory category) {
        return ModModelRegistry.getInstance().isDiscoveryComplete(category);
    }

    /**
     * Wait for discovery to complete (blocking, with timeout).
     *
     * @param category Model category
     * @param timeoutMs Timeout in milliseconds (0 = no timeout)
     * @return True if complete, false if timeout
     */
    public static boolean waitForDiscovery(ModModelRegistry.ModelCategory category, long timeoutMs) {
        // A timeoutMs of 0 or less means no deadline. Polling every 50 ms means completion can be
        // noticed up to 50 ms late.
        long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;

        while (!isDiscoveryComplete(category)) {
            if (System.currentTimeMillis() > deadline) {
                LOGGER.warning(LOG_PREFIX + " Discovery timeout: " + category);
                return false;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so callers further up still see it, and report
                // not-complete.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;
    }

    /**
     * Get statistics from all managers.
     *
     * @return Statistics map
     */
    public static Map<String, Object> getSystemStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();

        stats.put("modelRegistry", ModModelRegistry.getInstance().getStatistics());
        stats.put("textureManager", ModTextureResourceManager.getInstance().getStatistics());

        return stats;
    }

    /**
     * Print system statistics to log.
     */
    public static void printStatistics() {
        Map<String, Object> stats = getSystemStatistics();

        LOGGER.info(LOG_PREFIX + " === SYSTEM STATISTICS ===");
        LOGGER.info(LOG_PREFIX + " ModelRegistry:");
        // Both managers' getStatistics return Map<String, Object>, which is what makes these casts
        // hold.
        @SuppressWarnings("unchecked")
        Map<String, Object> regStats = (Map<String, Object>) stats.get("modelRegistry");
        for (Map.Entry<String, Object> entry : regStats.entrySet()) {
            LOGGER.info(LOG_PREFIX + "   " + entry.getKey() + ": " + entry.getValue());
        }
        LOGGER.info(LOG_PREFIX + " TextureManager:");
        @SuppressWarnings("unchecked")
        Map<String, Object> texStats = (Map<String, Object>) stats.get("textureManager");
        for (Map.Entry<String, Object> entry : texStats.entrySet()) {
            LOGGER.info(LOG_PREFIX + "   " + entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * Get all models across all categories.
     *
     * @return All model metadata
     */
    public static List<ModModelRegistry.ModelMetadata> getAllModels() {
        List<ModModelRegistry.ModelMetadata> all = new ArrayList<>();
        for (ModModelRegistry.ModelCategory cat : ModModelRegistry.ModelCategory.values()) {
            all.addAll(listModels(cat));
        }
        return all;
    }

    /**
     * Count models in category.
     *
     * @param category Model category
     * @return Model count
     */
    public static int countModels(ModModelRegistry.ModelCategory category) {
        return listModels(category).size();
    }

    /**
     * Count total models.
     *
     * @return Total model count
     */
    public static int countTotalModels() {
        // Builds the full list only to count it; equals the sum of countModels over all
        // categories.
        return getAllModels().size();
    }

    /**
     * Get model categories summary.
     *
     * @return Category -> count mapping
     */
    public static Map<String, Integer> getCategorySummary() {
        // LinkedHashMap keeps enum order, keyed by folder name, e.g. {entity=3, block=0, item=1,
        // other=0}.
        Map<String, Integer> summary = new LinkedHashMap<>();
        for (ModModelRegistry.ModelCategory cat : ModModelRegistry.ModelCategory.values()) {
            int count = countModels(cat);
            summary.put(cat.folderName, count);
        }
        return summary;
    }
}
