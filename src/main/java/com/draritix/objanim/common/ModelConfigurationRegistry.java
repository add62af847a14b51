package com.draritix.objanim.common;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Central registry of all model configurations.
 * Model definitions are stored as JSON files in config/objanim/models/
 */
public final class ModelConfigurationRegistry {
    
    private static final Logger LOGGER = Logger.getLogger("OBJAnim-ModelConfigRegistry");

    // Cache of loaded model configurations, keyed by "category/modelName"
    private static final Map<String, JsonObject> modelConfigs = new ConcurrentHashMap<>();
    
    // Names of categories that have been loaded
    private static final Set<String> loadedCategories = ConcurrentHashMap.newKeySet();

    private ModelConfigurationRegistry() {}

    // ============ Public API ============

    /**
     * Get a specific model configuration.
     * @param category Model category
     * @param modelName Model name
     * @return JSON configuration or null if not found
     */
    public static JsonObject getModelConfig(String category, String modelName) {
        String key = category + "/" + modelName;
        // Returns null when the key is absent.
        return modelConfigs.getOrDefault(key, null);
    }

    /**
     * Get all model configurations for a category.
     * @param category Model category
     * @return Map of model name to configuration
     */
    public static Map<String, JsonObject> getCategoryConfigs(String category) {
        // Linear scan over every key. The result is a new map, so changes to it do not reach the
        // registry.
        Map<String, JsonObject> result = new HashMap<>();
        // The prefix includes the slash, so category "item" does not match "items/..." keys.
        String prefix = category + "/";
        
        modelConfigs.forEach((key, config) -> {
            if (key.startsWith(prefix)) {
                String modelName = key.substring(prefix.length());
                result.put(modelName, config);
            }
        });
        
        return result;
    }

    /**
     * Register a model configuration (in memory).
     * @param category Model category
     * @param modelName Model name
     * @param config JSON configuration
     */
    public static void registerModelConfig(String category, String modelName, JsonObject config) {
        String key = category + "/" + modelName;
        // Replaces any existing config under the same key. ConcurrentHashMap rejects null values,
        // so a null config throws NullPointerException.
        modelConfigs.put(key, config);
        LOGGER.info("Registered model config: " + key);
    }

    /**
     * Unregister a model configuration.
     * @param category Model category
     * @param modelName Model name
     * @return true if found and removed, false if not found
     */
    public static boolean unregisterModelConfig(String category, String modelName) {
        // Without this check a null would be concatenated as the text "null" and could remove a
        // key built that way.
        if (category == null || modelName == null) {
            return false;
        }
        String key = category + "/" + modelName;
        boolean removed = modelConfigs.remove(key) != null;
        if (removed) {
            LOGGER.info("Unregistered model config: " + key);
        }
        return removed;
    }

    /**
     * Check if a model configuration exists.
     * @param category Model category
     * @param modelName Model name
     * @return true if configuration exists
     */
    public static boolean hasModelConfig(String category, String modelName) {
        String key = category + "/" + modelName;
        return modelConfigs.containsKey(key);
    }

    /**
     * Get all registered model configurations.
     * @return Copy of all configurations
     */
    public static Map<String, JsonObject> getAllConfigs() {
        // This is a shallow copy. Callers may iterate it while the registry changes, but the
        // JsonObjects are the same instances.
        return new HashMap<>(modelConfigs);
    }

    /**
     * Check if a category has been loaded.
     * @param category Category name
     * @return true if loaded
     */
    public static boolean isCategoryLoaded(String category) {
        return loadedCategories.contains(category);
    }

    /**
     * Mark a category as loaded.
     * @param category Category name
     */
    public static void markCategoryLoaded(String category) {
        // Only records the name; it loads nothing.
        loadedCategories.add(category);
    }

    // ============ Loading Operations ============

    /**
     * Load all model configurations from the config directory.
     * @throws IOException if loading fails
     */
    public static void loadAllConfigurations() throws IOException {
        LOGGER.info("Loading all model configurations from disk...");

        // Only these four subdirectories are read; any other folder under models is ignored.
        String[] categories = {"entities", "items", "blocks", "players"};

        for (String category : categories) {
            // An IOException from listing one category stops the remaining categories.
            loadCategoryConfigurations(category);
        }

        // Loading never clears first. Existing keys are overwritten, and entries whose files are
        // gone remain until clear() is called.
        int totalConfigs = modelConfigs.size();
        LOGGER.info("✓ Loaded " + totalConfigs + " model configurations");
    }

    /**
     * Load configurations for a specific category.
     * @param category Category name
     * @throws IOException if loading fails
     */
    public static void loadCategoryConfigurations(String category) throws IOException {
        Path categoryDir = getConfigDir().resolve("models").resolve(category);

        // A missing directory is not an error, but the category is then not marked as loaded.
        if (!Files.exists(categoryDir)) {
            LOGGER.info("Category directory not found: " + category + " (this is ok if no models are configured)");
            return;
        }

        // Load all .json files in the category directory
        try (Stream<Path> stream = Files.list(categoryDir)) {
            // Files.list is not recursive, so only files directly in the category folder are read.
            stream.filter(p -> p.toString().endsWith(".json"))
                  .forEach(jsonPath -> {
                      try {
                          // For example, "zombie.json" gives the model name "zombie".
                          String modelName = jsonPath.getFileName().toString().replace(".json", "");
                          JsonObject config = ConfigManager.loadModel(category, modelName);
                          registerModelConfig(category, modelName, config);
                      } catch (IOException | RuntimeException e) {
                          LOGGER.warning("Failed to load config for " + category + ": " + e.getMessage());
                      }
                  });
        }

        markCategoryLoaded(category);
        // The count comes from a prefix scan, so it also includes configs registered for this
        // category before this load.
        int categorySize = getCategoryConfigs(category).size();
        LOGGER.info("✓ Loaded " + categorySize + " model configurations for category: " + category);
    }

    /**
     * Get the config directory path.
     */
    private static Path getConfigDir() {
        // Resolves to <game config dir>/objanim; category folders sit under its "models"
        // subfolder.
        return FMLPaths.CONFIGDIR.get().resolve("objanim");
    }

    /**
     * Clear all loaded configurations.
     */
    public static void clear() {
        modelConfigs.clear();
        loadedCategories.clear();
        LOGGER.info("Cleared all model configurations");
    }

    /**
     * Log statistics about loaded configurations.
     */
    public static void printStatistics() {
        LOGGER.info("=== Model Configuration Registry Statistics ===");
        LOGGER.info("Total configurations: " + modelConfigs.size());
        loadedCategories.forEach(cat -> {
            int count = getCategoryConfigs(cat).size();
            LOGGER.info("  - " + cat + ": " + count);
        });
    }
}
