package com.draritix.objanim.common;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Model registry with lazy, non-blocking async discovery.
 */
public final class ModModelRegistry {

    private static final Logger LOGGER = Logger.getLogger(ModModelRegistry.class.getName());
    private static final String LOG_PREFIX = "[ModModelRegistry]";
    /**
     * Created when the class loads; getInstance always returns this instance.
     */
    private static final ModModelRegistry INSTANCE = new ModModelRegistry();

    public enum ModelCategory {
        ENTITY("entity", "Mob/Entity replacements"),
        BLOCK("block", "Block models"),
        ITEM("item", "Item/handheld models"),
        OTHER("other", "Custom models (Steve, etc.)");

        public final String folderName;
        public final String description;

        ModelCategory(String folderName, String description) {
            this.folderName = folderName;
            this.description = description;
        }
    }

    /**
     * Metadata about a discovered model.
     */
    public static class ModelMetadata {
        public String modelId;
        public String fileName;
        public String filePath;
        public ModelCategory category;
        public long discoveredTime;
        public OBJModel cachedModel;

        @Override
        public String toString() {
            return modelId + " (" + category.folderName + ")";
        }
    }

    /**
     * Registry state for discovery phases.
     */
    enum DiscoveryState {
        NOT_STARTED,
        DISCOVERING,
        COMPLETE
    }

    // State
    private final Map<String, ModelMetadata> modelCache = new ConcurrentHashMap<>();
    private final ResourceCache<OBJModel> modelObjectCache;
    private final Map<ModelCategory, DiscoveryState> discoveryStates = new ConcurrentHashMap<>();
    /**
     * Two pool threads are shared by discovery and preload tasks, so preloads wait behind pending
     * category scans.
     */
    private final ModelAsyncLoader asyncLoader = new ModelAsyncLoader();
    private boolean initialized = false;

    public ModModelRegistry() {
        this.modelObjectCache = new ResourceCache<>("ModModelRegistry", 500, true);
        // Seed every category so the state map has a key for each enum value from the start.
        for (ModelCategory cat : ModelCategory.values()) {
            discoveryStates.put(cat, DiscoveryState.NOT_STARTED);
        }
    }

    public static ModModelRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize registry (non-blocking, queues async discovery).
     */
    public void initialize() {
        // Calls after the first return at once. The flag is set only after all four discovery
        // tasks are queued.
        if (initialized) return;

        LOGGER.info(LOG_PREFIX + " Initializing (non-blocking)...");
        ImportFolderManager.ensureImportDirs();

        // Start async discovery for each category
        for (ModelCategory cat : ModelCategory.values()) {
            asyncLoader.discoverModelsAsync(cat, this);
        }

        LOGGER.info(LOG_PREFIX + " Initialization complete. Discovery running in background.");
        initialized = true;
    }

    /**
     * Get all discovered models in category.
     *
     * @param category Model category
     * @return List of model metadata
     */
    public List<ModelMetadata> getModelsInCategory(ModelCategory category) {
        // Scans every registered model and returns a new list on each call. The map defines no
        // order within a category.
        List<ModelMetadata> results = new ArrayList<>();
        for (ModelMetadata meta : modelCache.values()) {
            if (meta.category == category) {
                results.add(meta);
            }
        }
        return results;
    }

    /**
     * Get model by ID with lazy loading.
     *
     * @param modelId Model identifier (e.g., "entity/pig" or "block/cube")
     * @return OBJModel or null
     */
    public OBJModel getModel(String modelId) {
        ModelMetadata meta = modelCache.get(modelId);
        if (meta == null) {
            LOGGER.warning(LOG_PREFIX + " Model not found: " + modelId);
            return null;
        }

        if (meta.cachedModel != null) {
            return meta.cachedModel;
        }

        // Lazy load on demand
        try {
            // The file discovery found, under the config folder's objanim/import/<folder>.
            java.nio.file.Path filePath = java.nio.file.Paths.get(meta.filePath);

            // A missing file is not cached, so a later call checks again.
            if (!java.nio.file.Files.exists(filePath)) {
                LOGGER.warning(LOG_PREFIX + " Model file not found: " + filePath);
                return null;
            }

            OBJModel model = OBJLoader.loadFromFile(meta.filePath, null);

            // Cache the model
            meta.cachedModel = model;
            LOGGER.info(LOG_PREFIX + " Lazy-loaded: " + modelId);
            return model;
        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " Failed to load: " + modelId + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * Get model metadata without loading.
     *
     * @param modelId Model identifier
     * @return Metadata or null
     */
    public ModelMetadata getModelMetadata(String modelId) {
        return modelCache.get(modelId);
    }

    /**
     * Trigger async preload of models (non-blocking).
     *
     * @param modelId Model to preload
     */
    public void preloadModel(String modelId) {
        asyncLoader.preloadAsync(modelId, this);
    }

    /**
     * Get statistics for debugging/monitoring.
     *
     * @return Statistics map
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        // Per-category counts are longs from the stream, while totalModels is an int from the map
        // size.
        stats.put("totalModels", modelCache.size());
        stats.put("initialized", initialized);

        for (ModelCategory cat : ModelCategory.values()) {
            long count = modelCache.values().stream()
                .filter(m -> m.category == cat)
                .count();
            stats.put("category_" + cat.folderName, count);
        }

        Map<String, Object> cacheStats = new LinkedHashMap<>();
        cacheStats.put("hits", modelObjectCache.getHits());
        cacheStats.put("misses", modelObjectCache.getMisses());
        cacheStats.put("hitRate", modelObjectCache.getHitRate());
        stats.put("cache", cacheStats);

        return stats;
    }

    /**
     * Called by async loader when model discovered.
     *
     * @param category Category
     * @param file Model file
     * @param modelId Model ID
     */
    protected void registerModel(ModelCategory category, File file, String modelId) {
        ModelMetadata meta = new ModelMetadata();
        meta.modelId = modelId;
        meta.fileName = file.getName();
        meta.filePath = file.getAbsolutePath();
        meta.category = category;
        meta.discoveredTime = System.currentTimeMillis();

        // A second registration with the same ID replaces the earlier entry and drops any model
        // cached on it.
        modelCache.put(modelId, meta);
        LOGGER.fine(LOG_PREFIX + " Registered: " + modelId);
    }

    /**
     * Mark discovery phase complete for category.
     *
     * @param category Category
     * @param count Models found
     */
    protected void markDiscoveryComplete(ModelCategory category, int count) {
        // Called only after every registerModel for the category, so a caller that sees COMPLETE
        // also sees all of that category's entries.
        discoveryStates.put(category, DiscoveryState.COMPLETE);
        LOGGER.info(LOG_PREFIX + " Discovery complete for " + category.folderName + " (" + count + " models)");
    }

    /**
     * Check if discovery is complete for category.
     *
     * @param category Category
     * @return True if discovery finished
     */
    public boolean isDiscoveryComplete(ModelCategory category) {
        return discoveryStates.getOrDefault(category, DiscoveryState.NOT_STARTED) == DiscoveryState.COMPLETE;
    }

    // ===== Async Model Loader =====

    /**
     * Async model discovery and loading (background thread).
     */
    private static class ModelAsyncLoader {
        private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

        /**
         * Discover models in category (async, non-blocking).
         * Registers metadata for each .obj file found but does NOT load OBJ data.
         */
        void discoverModelsAsync(ModelCategory category, ModModelRegistry registry) {
            executor.submit(() -> {
                try {
                    java.io.File categoryDir = new java.io.File(
                        ImportFolderManager.getBaseImportDir(),
                        category.folderName
                    );

                    // A missing category folder counts as complete with zero models.
                    if (!categoryDir.exists()) {
                        registry.markDiscoveryComplete(category, 0);
                        return;
                    }

                    // Scan for .obj files WITHOUT trying to load them
                    java.io.File[] objFiles = categoryDir.listFiles((dir, name) -> name.endsWith(".obj"));
                    // listFiles gives null on an I/O error or when the path is not a directory;
                    // that is treated as no files.
                    if (objFiles == null) objFiles = new java.io.File[0];

                    // Register metadata for each file found
                    for (java.io.File objFile : objFiles) {
                        // Example: pig.obj in the entity folder becomes entity/pig. The .obj
                        // filter is case-sensitive.
                        String name = objFile.getName();
                        String modelId = category.folderName + "/" + name.substring(0, name.length() - ".obj".length());
                        registry.registerModel(category, objFile, modelId);
                    }

                    registry.markDiscoveryComplete(category, objFiles.length);
                } catch (Exception e) {
                    // A failed scan never marks the category COMPLETE, so waitForDiscovery for it
                    // returns only on timeout or interrupt.
                    LOGGER.severe(LOG_PREFIX + " Discovery failed for " + category.folderName + ": " + e.getMessage());
                }
            });
        }

        /**
         * Trigger background preload.
         *
         * @param modelId Model to preload
         */
        void preloadAsync(String modelId, ModModelRegistry registry) {
            executor.submit(() -> {
                try {
                    // Runs getModel on a pool thread. Its result is dropped, and getModel logs its
                    // own failures.
                    registry.getModel(modelId); // Trigger lazy load
                } catch (Exception e) {
                    LOGGER.warning(LOG_PREFIX + " Preload failed: " + modelId);
                }
            });
        }
    }
}
