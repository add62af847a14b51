package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Loads model configs from multiple category-based JSON directories.
 * 
 * Directory structure:
 * - config/objanim/models/entities/ -> Entity models
 * - config/objanim/models/blocks/ -> Block models
 * - config/objanim/models/items/ -> Item models
 * - config/objanim/models/players/ -> Player models
 * 
 * Each entity has its own JSON file: config/objanim/models/entities/minecraft_cow.json
 */
public final class MultiConfigLoader {
    private static final Logger LOGGER = Logger.getLogger(MultiConfigLoader.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private MultiConfigLoader() {}
    
    /**
     * Load entire models directory structure into cache.
     */
    public static void loadAllModels(UnifiedConfigManager.UnifiedData cache) {
        Path configDir = getModelsDirectory();
        
        if (!Files.exists(configDir)) {
            LOGGER.warning("[MultiConfigLoader] Models directory not found: " + configDir);
            LOGGER.info("[MultiConfigLoader] Run migration or create directory manually");
            return;
        }
        
        int loadedEntities = 0, loadedBlocks = 0, loadedItems = 0, loadedPlayers = 0;
        
        try {
            // Load entities
            loadedEntities = loadModelsFromCategory(
                configDir.resolve("entities"), "entity", cache.entityReplacements);
            
            // Load blocks
            loadedBlocks = loadModelsFromCategory(
                configDir.resolve("blocks"), "block", cache.blockReplacements);
            
            // Load items
            loadedItems = loadModelsFromCategory(
                configDir.resolve("items"), "item", cache.itemReplacements);
            
            // Load players
            loadedPlayers = loadModelsFromCategory(
                configDir.resolve("players"), "player", cache.playerReplacements);
            
            LOGGER.info("[MultiConfigLoader] ✅ Models loaded:");
            LOGGER.info("  - Entities: " + loadedEntities);
            LOGGER.info("  - Blocks: " + loadedBlocks);
            LOGGER.info("  - Items: " + loadedItems);
            LOGGER.info("  - Players: " + loadedPlayers);
            
        } catch (Exception e) {
            DebugLogger.logEx(e, "[MultiConfigLoader] Error loading models");
        }
    }
    
    /**
     * Load models from a category directory (entities/blocks/items/players).
     * Returns count of loaded models.
     */
    private static int loadModelsFromCategory(Path categoryDir, String categoryType, 
            Map<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> targetMap) 
            throws IOException {
        
        // A missing folder is normal before the first save, because ensureDirectoriesExist only
        // runs when something is written.
        if (!Files.exists(categoryDir)) {
            LOGGER.fine("[MultiConfigLoader] Category dir not found: " + categoryDir);
            return 0;  // Not an error, just doesn't exist yet
        }
        
        int count = 0;
        
        // Only names matching *.json are read. The listing order is not defined, so if two files
        // map to the same key, either one may win.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(categoryDir, "*.json")) {
            for (Path jsonFile : stream) {
                // Errors are caught per file, so one malformed or unreadable file does not stop
                // the rest of the category from loading.
                try {
                    String fileName = jsonFile.getFileName().toString();
                    
                    UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = 
                        loadModelFromJson(jsonFile);
                    
                    if (mapping != null && mapping.modelPath != null) {
                        // Key is the one saved in the file; only a file without it falls back to
                        // the filename: mod_id_name.json → "mod_id:name"
                        String modelKey = mapping.modelKey != null ? mapping.modelKey : fileNameToModelKey(fileName);
                        // A key seen again replaces the earlier mapping in targetMap.
                        targetMap.put(modelKey, mapping);
                        
                        LOGGER.fine("[MultiConfigLoader] ✅ Loaded " + categoryType + ": " + 
                            modelKey + " → " + mapping.modelPath);
                        count++;
                    } else {
                        LOGGER.warning("[MultiConfigLoader] Invalid model mapping in: " + fileName);
                    }
                    
                } catch (Exception e) {
                    LOGGER.warning("[MultiConfigLoader] Error loading " + categoryType + 
                        " from " + jsonFile.getFileName() + ": " + e.getMessage());
                }
            }
        }
        
        return count;
    }
    
    /**
     * Save a single model config to its category file.
     * 
     * @param modelKey The model key (e.g., "minecraft:cow")
     * @param category Category: "entities", "blocks", "items", or "players"
     */
    public static void saveModelConfig(String modelKey, String modelPath, String scope, 
            JsonObject configData, String category) throws IOException {
        
        // Example: key "minecraft:cow" with category "entities" is written to
        // config/objanim/models/entities/minecraft_cow.json.
        Path categoryDir = getCategoryDirectory(category);
        // Only the four fixed category folders are created. Any other category name must already
        // exist as a folder, otherwise opening the file throws.
        ensureDirectoriesExist();
        
        String fileName = modelKeyToFileName(modelKey);
        Path filePath = categoryDir.resolve(fileName);
        
        // Build complete config JSON
        JsonObject fullConfig = new JsonObject();
        fullConfig.addProperty("modelPath", modelPath);
        fullConfig.addProperty("scope", scope);
        
        // configData is copied after modelPath and scope, so a "modelPath" or "scope" key inside
        // it replaces the values set above.
        if (configData != null) {
            // Copy all properties from configData
            for (String key : configData.keySet()) {
                fullConfig.add(key, configData.get(key));
            }
        }
        // The file name cannot tell "my_mod:cow" from "my:mod_cow", so the key itself is stored.
        fullConfig.addProperty("modelKey", modelKey);
        
        // Write to file
        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(filePath), StandardCharsets.UTF_8)) {
            GSON.toJson(fullConfig, writer);
        }
        
        LOGGER.info("[MultiConfigLoader] ✅ Saved model config: " + modelKey + " → " + filePath);
    }
    
    /**
     * Load a single model from JSON file.
     */
    public static UnifiedConfigManager.UnifiedData.ModelReplacementMapping loadModelFromJson(
            Path jsonFile) throws Exception {
        
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(jsonFile), StandardCharsets.UTF_8)) {
            
            // An empty file makes Gson return null, which leads to a null mapping here. Malformed
            // JSON throws, and the caller catches that per file.
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json == null) {
                return null;
            }
            
            UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = 
                new UnifiedConfigManager.UnifiedData.ModelReplacementMapping();
            
            // Read required fields
            if (!json.has("modelPath")) {
                LOGGER.warning("[MultiConfigLoader] Missing modelPath in: " + jsonFile);
                return null;
            }
            
            // getAsString throws if modelPath is an object or array. A JSON null counts as present
            // for has(), and get() then returns a JsonNull.
            mapping.modelPath = json.get("modelPath").getAsString();
            
            // Read optional scope field
            if (json.has("scope")) {
                String scopeStr = json.get("scope").getAsString();
                // Any value other than "all" (case-insensitive) becomes "single". When scope is
                // absent, the mapping keeps its own default.
                mapping.scope = "all".equalsIgnoreCase(scopeStr) ? "all" : "single";
            }
            
            // Read the model key written by saveModelConfig, if present
            if (json.has("modelKey")) {
                mapping.modelKey = json.get("modelKey").getAsString();
            }
            
            LOGGER.fine("[MultiConfigLoader] Loaded config for model: " + mapping.modelPath + 
                " (scope: " + mapping.scope + ") from " + jsonFile.getFileName());
            
            return mapping;
        }
    }

    /**
     * Convert filename (mod_id_name.json) back to model key (mod_id:name) for cache lookups.
     * Example: "minecraft_cow.json" → "minecraft:cow"
     */
    public static String fileNameToModelKey(String fileName) {
        // Only a trailing ".json" is stripped (5 characters). Other names pass through with their
        // extension.
        String nameWithoutExt = fileName.endsWith(".json") ? 
            fileName.substring(0, fileName.length() - 5) : fileName;

        // Split at first underscore to get mod_id:name format
        int underscoreIdx = nameWithoutExt.indexOf('_');
        // The split is at the first underscore only. "minecraft_cow_spawn.json" becomes
        // "minecraft:cow_spawn". A name starting with "_", or with no underscore at all (such as
        // "cow.json"), comes back without a colon.
        if (underscoreIdx > 0) {
            return nameWithoutExt.substring(0, underscoreIdx) + ":" + nameWithoutExt.substring(underscoreIdx + 1);
        }

        // Fallback: name without extension, unchanged
        return nameWithoutExt;
    }
    
    /**
     * Convert model key (mod_id:name) to filename (mod_id_name.json).
     * Example: "minecraft:cow" → "minecraft_cow.json"
     */
    public static String modelKeyToFileName(String modelKey) {
        // Every colon is replaced, not just the first.
        String name = modelKey.replace(":", "_");
        return name + ".json";
    }
    
    /**
     * Get the models directory (config/objanim/models/).
     */
    public static Path getModelsDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("models");
    }
    
    /**
     * Get the directory of the given category.
     */
    public static Path getCategoryDirectory(String category) {
        return getModelsDirectory().resolve(category);
    }
    
    /**
     * Ensure all category directories exist.
     */
    public static void ensureDirectoriesExist() throws IOException {
        String[] categories = {"entities", "blocks", "items", "players"};
        for (String category : categories) {
            Path categoryDir = getCategoryDirectory(category);
            Files.createDirectories(categoryDir);
        }
        LOGGER.info("[MultiConfigLoader] ✅ Created model directories");
    }
    
    /**
     * Get the keys of loaded models for a category.
     */
    public static List<String> getLoadedModelsForCategory(String category, 
            UnifiedConfigManager.UnifiedData cache) {
        
        Map<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> map = 
            switch (category) {
                case "entities" -> cache.entityReplacements;
                case "blocks" -> cache.blockReplacements;
                case "items" -> cache.itemReplacements;
                case "players" -> cache.playerReplacements;
                // An unknown category gives an empty list. The result is always a new list, so the
                // caller may change it without touching the cache.
                default -> new HashMap<>();
            };
        
        return new ArrayList<>(map.keySet());
    }
    
    /**
     * Print status report for loaded models.
     */
    public static void printLoadStatus(UnifiedConfigManager.UnifiedData cache) {
        LOGGER.info("=" .repeat(60));
        LOGGER.info("[MultiConfigLoader] STATUS REPORT");
        LOGGER.info("=" .repeat(60));
        
        LOGGER.info("Entities: " + cache.entityReplacements.size());
        LOGGER.info("Blocks: " + cache.blockReplacements.size());
        LOGGER.info("Items: " + cache.itemReplacements.size());
        LOGGER.info("Players: " + cache.playerReplacements.size());
        
        if (!cache.entityReplacements.isEmpty()) {
            LOGGER.info("\n📦 Entity Models:");
            cache.entityReplacements.forEach((k, v) -> 
                LOGGER.info("  - " + k + " → " + v.modelPath));
        }
        
        if (!cache.blockReplacements.isEmpty()) {
            LOGGER.info("\n🧱 Block Models:");
            cache.blockReplacements.forEach((k, v) -> 
                LOGGER.info("  - " + k + " → " + v.modelPath));
        }
        
        if (!cache.itemReplacements.isEmpty()) {
            LOGGER.info("\n⚔️ Item Models:");
            cache.itemReplacements.forEach((k, v) -> 
                LOGGER.info("  - " + k + " → " + v.modelPath));
        }
        
        if (!cache.playerReplacements.isEmpty()) {
            LOGGER.info("\n👤 Player Models:");
            cache.playerReplacements.forEach((k, v) -> 
                LOGGER.info("  - " + k + " → " + v.modelPath));
        }
        
        LOGGER.info("=" .repeat(60));
    }
}
