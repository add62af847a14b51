/*
 * Keeps inflow configs in a static map keyed by model path and mirrors each model's list to one
 * JSON file under the game directory's config/objanim/inflow folder. init resolves and creates
 * that folder, then loadAll refills the map from every JSON file in it; saveForModel writes one
 * model's list back, or deletes its file when the list is absent or empty. addConfig and
 * removeConfig change only memory, so a change reaches disk only after saveForModel for that
 * model. parseConfig and configToJson read and write the same JSON keys, and parseConfig starts
 * from InflowConfig's defaults, so any key missing from a file keeps its default.
 */
package com.draritix.objanim.common.inflow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;

/**
 * Manages inflow configurations for models.
 * Saves/loads configurations as JSON files in config/objanim/inflow, one per model.
 */
public final class InflowConfigManager {
    
    private static final Logger LOGGER = Logger.getLogger("InflowConfigManager");
    /**
     * Pretty printing writes one key per line, so the saved files can be read and edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    // Store configs by model path
    private static final Map<String, List<InflowConfig>> CONFIGS = new ConcurrentHashMap<>();
    
    /**
     * Stays null until init resolves it; loadAll returns early while it is null, and saveForModel
     * calls init first in that case.
     */
    private static Path configDir;
    
    private InflowConfigManager() {}
    
    /**
     * Initialize the config manager
     */
    public static void init() {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            configDir = gameDir.resolve("config").resolve("objanim").resolve("inflow");
            // Creates any missing parent folders and does nothing if the folder already exists.
            Files.createDirectories(configDir);
            
            loadAll();
            // The count is of models, not of inflows; one model may hold several inflows.
            LOGGER.info("[InflowConfigManager] Initialized, loaded " + CONFIGS.size() + " model configs");
        } catch (Exception e) {
            LOGGER.severe("[InflowConfigManager] Failed to initialize: " + e.getMessage());
        }
    }
    
    /**
     * Load all configs from disk
     */
    public static void loadAll() {
        // Clearing first means a model whose file was deleted drops out of memory, and the map
        // stays empty when the folder is missing.
        CONFIGS.clear();
        
        if (configDir == null || !Files.exists(configDir)) {
            return;
        }
        
        // Only top-level files ending in .json are read; subfolders are not searched.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDir, "*.json")) {
            for (Path file : stream) {
                try {
                    String json = Files.readString(file);
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    
                    // A file without modelPath files its inflows under the empty-string key.
                    String modelPath = root.has("modelPath") ? root.get("modelPath").getAsString() : "";
                    List<InflowConfig> configs = new ArrayList<>();
                    
                    if (root.has("inflows")) {
                        JsonArray arr = root.getAsJsonArray("inflows");
                        for (JsonElement elem : arr) {
                            InflowConfig cfg = parseConfig(elem.getAsJsonObject());
                            // The file-level modelPath overwrites whatever model path each entry
                            // would otherwise carry.
                            cfg.modelPath = modelPath;
                            configs.add(cfg);
                        }
                    }
                    
                    // A file with no inflows adds nothing; if two files name the same modelPath,
                    // the one read later replaces the earlier, and the directory stream's order is
                    // not specified.
                    if (!configs.isEmpty()) {
                        CONFIGS.put(modelPath, configs);
                        LOGGER.info("[InflowConfigManager] Loaded " + configs.size() + " inflows for " + modelPath);
                    }
                } catch (Exception e) {
                    // Catching per file lets one malformed file be skipped while the rest still
                    // load.
                    LOGGER.warning("[InflowConfigManager] Failed to load " + file.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.severe("[InflowConfigManager] Error scanning config directory: " + e.getMessage());
        }
    }
    
    /**
     * Parse InflowConfig from JSON
     */
    private static InflowConfig parseConfig(JsonObject obj) {
        // Starts from the no-argument constructor, so a fresh random id and the default radius,
        // speed, sizes and target apply unless the JSON overrides them.
        InflowConfig cfg = new InflowConfig();
        
        if (obj.has("id")) cfg.id = obj.get("id").getAsString();
        if (obj.has("mode")) cfg.mode = obj.get("mode").getAsString();
        if (obj.has("radius")) cfg.radius = obj.get("radius").getAsFloat();
        if (obj.has("flowSpeed")) cfg.flowSpeed = obj.get("flowSpeed").getAsFloat();
        if (obj.has("blobsPerTick")) cfg.blobsPerTick = obj.get("blobsPerTick").getAsInt();
        if (obj.has("minBlobSize")) cfg.minBlobSize = obj.get("minBlobSize").getAsFloat();
        if (obj.has("maxBlobSize")) cfg.maxBlobSize = obj.get("maxBlobSize").getAsFloat();
        if (obj.has("active")) cfg.active = obj.get("active").getAsBoolean();
        
        // Source vertices
        if (obj.has("sourceIndices")) {
            JsonArray arr = obj.getAsJsonArray("sourceIndices");
            for (JsonElement e : arr) {
                // Indices and positions are read as separate arrays and paired only by their order
                // in the file.
                cfg.sourceVertexIndices.add(e.getAsInt());
            }
        }
        if (obj.has("sourcePositions")) {
            JsonArray arr = obj.getAsJsonArray("sourcePositions");
            for (JsonElement e : arr) {
                JsonArray pos = e.getAsJsonArray();
                cfg.sourcePositions.add(new float[]{
                    pos.get(0).getAsFloat(),
                    pos.get(1).getAsFloat(),
                    pos.get(2).getAsFloat()
                });
            }
        }
        
        // Target position
        if (obj.has("targetPosition")) {
            JsonArray arr = obj.getAsJsonArray("targetPosition");
            cfg.targetPosition = new float[]{
                arr.get(0).getAsFloat(),
                arr.get(1).getAsFloat(),
                arr.get(2).getAsFloat()
            };
        }
        
        // Color
        if (obj.has("color")) {
            JsonArray arr = obj.getAsJsonArray("color");
            // A three-element color gets alpha 190, so [255, 0, 0] becomes [255, 0, 0, 190];
            // elements past the fourth are ignored.
            cfg.color = new int[]{
                arr.get(0).getAsInt(),
                arr.get(1).getAsInt(),
                arr.get(2).getAsInt(),
                arr.size() > 3 ? arr.get(3).getAsInt() : 190
            };
        }
        
        return cfg;
    }
    
    /**
     * Save all configs for a model
     */
    public static void saveForModel(String modelPath) {
        if (configDir == null) {
            // init also runs loadAll, which replaces the in-memory map with what is on disk, so
            // entries held in memory are put back over it before the lookup below.
            Map<String, List<InflowConfig>> pending = new ConcurrentHashMap<>(CONFIGS);
            init();
            // For a model present both on disk and in memory, the in-memory list wins; models
            // found only on disk are kept.
            CONFIGS.putAll(pending);
        }
        
        List<InflowConfig> configs = CONFIGS.get(modelPath);
        // Deleting the file when nothing is configured stops the next loadAll from bringing back
        // inflows that were removed in memory.
        if (configs == null || configs.isEmpty()) {
            // Delete file if no configs
            try {
                Path file = getFileForModel(modelPath);
                Files.deleteIfExists(file);
            } catch (Exception e) {
                LOGGER.warning("[InflowConfigManager] Failed to delete config: " + e.getMessage());
            }
            return;
        }
        
        try {
            JsonObject root = new JsonObject();
            root.addProperty("modelPath", modelPath);
            
            JsonArray arr = new JsonArray();
            for (InflowConfig cfg : configs) {
                arr.add(configToJson(cfg));
            }
            root.add("inflows", arr);
            
            Path file = getFileForModel(modelPath);
            // Replaces the whole file, so the saved list is exactly the current in-memory list.
            Files.writeString(file, GSON.toJson(root));
            LOGGER.info("[InflowConfigManager] Saved " + configs.size() + " inflows for " + modelPath);
        } catch (Exception e) {
            LOGGER.severe("[InflowConfigManager] Failed to save: " + e.getMessage());
        }
    }
    
    /**
     * Convert InflowConfig to JSON
     */
    private static JsonObject configToJson(InflowConfig cfg) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", cfg.id);
        // A null mode is stored as a JSON null value.
        obj.addProperty("mode", cfg.mode);
        obj.addProperty("radius", cfg.radius);
        obj.addProperty("flowSpeed", cfg.flowSpeed);
        obj.addProperty("blobsPerTick", cfg.blobsPerTick);
        obj.addProperty("minBlobSize", cfg.minBlobSize);
        obj.addProperty("maxBlobSize", cfg.maxBlobSize);
        obj.addProperty("active", cfg.active);
        
        // Source vertices
        JsonArray indices = new JsonArray();
        for (int idx : cfg.sourceVertexIndices) {
            indices.add(idx);
        }
        obj.add("sourceIndices", indices);
        
        JsonArray positions = new JsonArray();
        for (float[] pos : cfg.sourcePositions) {
            JsonArray p = new JsonArray();
            p.add(pos[0]);
            p.add(pos[1]);
            p.add(pos[2]);
            positions.add(p);
        }
        obj.add("sourcePositions", positions);
        
        // Target position
        JsonArray target = new JsonArray();
        // Requires a non-null target with at least three elements.
        target.add(cfg.targetPosition[0]);
        target.add(cfg.targetPosition[1]);
        target.add(cfg.targetPosition[2]);
        obj.add("targetPosition", target);
        
        // Color
        if (cfg.color != null) {
            JsonArray color = new JsonArray();
            // Writes every element of the array; on load, only the first four are read.
            for (int c : cfg.color) {
                color.add(c);
            }
            obj.add("color", color);
        }
        
        return obj;
    }
    
    /**
     * Get file path for a model's config
     */
    private static Path getFileForModel(String modelPath) {
        // Sanitize path for filename
        String safeName = modelPath.replaceAll("[^a-zA-Z0-9._-]", "_");
        // For example, models/tree.obj becomes models_tree.obj.json, because each character
        // outside letters, digits, dot, underscore and hyphen turns into an underscore.
        return configDir.resolve(safeName + ".json");
    }
    
    /**
     * Get configs for a specific model
     */
    public static List<InflowConfig> getConfigsForModel(String modelPath) {
        // For a model with no entry, the returned list is a new list that is not held in the map,
        // so adding to it stores nothing; use addConfig instead.
        return CONFIGS.getOrDefault(modelPath, new ArrayList<>());
    }
    
    /**
     * Add a config to a model
     */
    public static void addConfig(String modelPath, InflowConfig config) {
        config.modelPath = modelPath;
        // The model's list is created on the first add, and the config's own modelPath is
        // overwritten so it matches the key it is filed under.
        CONFIGS.computeIfAbsent(modelPath, k -> new ArrayList<>()).add(config);
    }
    
    /**
     * Remove a config
     */
    public static void removeConfig(String modelPath, String configId) {
        List<InflowConfig> list = CONFIGS.get(modelPath);
        if (list != null) {
            // Removes every config with that id, in memory only; call saveForModel to update the
            // file.
            list.removeIf(c -> c.id.equals(configId));
        }
    }
    
    /**
     * Get all configured models
     */
    public static Set<String> getAllConfiguredModels() {
        // Returns a copy, so later adds or loads do not change a set the caller already holds.
        return new HashSet<>(CONFIGS.keySet());
    }
    
    /**
     * Check if a model has active inflows
     */
    public static boolean hasActiveInflows(String modelPath) {
        List<InflowConfig> list = CONFIGS.get(modelPath);
        if (list == null) return false;
        // Counts only configs that are enabled and valid, meaning they have at least one source
        // index and a non-null target.
        return list.stream().anyMatch(c -> c.active && c.isValid());
    }
}
