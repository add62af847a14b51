/*
 * Writes model configs as one JSON file per model in the players, entities, blocks and items
 * directories resolved by MultiConfigLoader, and removes or lists those files. Single-model saves
 * hand a JsonObject to ConfigManager.applyModelConfig with the matching ModelType and wrap its
 * outcome in an ApplyResult naming the reported file. The map-driven bulk save loops over those
 * methods, while the scan-driven one re-reads every stored file, decodes it with
 * AnimationDocumentCodec and saves it again through ConfigManager.saveConfigResult. Undo deletes a
 * file under the name ConfigManager.sanitizeFileName produces, after checking that it stays inside
 * its category directory.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Saves model configs as individual JSON files through {@link ConfigManager}.
 */
public final class ApplyToAllManager {
    private static final Logger LOGGER = Logger.getLogger(ApplyToAllManager.class.getName());

    /**
     * Eagerly created single instance; the class has no instance fields, so callers share nothing
     * beyond the logger.
     */
    private static final ApplyToAllManager INSTANCE = new ApplyToAllManager();

    private ApplyToAllManager() {}

    public static ApplyToAllManager getInstance() {
        return INSTANCE;
    }

    /**
     * Outcome of one operation; appliedTo lists category-relative file paths and is empty, not
     * null, when built with the two-argument constructor.
     */
    public static class ApplyResult {
        public boolean success;
        public String message;
        public List<String> appliedTo;

        public ApplyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.appliedTo = new ArrayList<>();
        }

        public ApplyResult(boolean success, String message, List<String> appliedTo) {
            this.success = success;
            this.message = message;
            // The caller's list is stored as is, not copied.
            this.appliedTo = appliedTo;
        }
    }

    /**
     * Save entity config to individual JSON file.
     */
    public ApplyResult applyEntityToAll(String modelName, JsonObject configData) {
        // Exceptions thrown while saving are caught here and turned into a failure result, so this
        // method does not throw.
        try {
            LOGGER.info("[ApplyToAll] 💾 Saving Entity: " + modelName + " to individual JSON...");
            // The reported path uses modelName exactly as given, while the file and undoApply use
            // the saved file name: "My Mob" reports "entities/My Mob.json" for "entities/My_Mob.json".
            ApplyResult result = ConfigManager.getInstance().applyModelConfig(modelName, UnifiedModelConfig.ModelType.ENTITY, configData, false);
            if (result.success) {
                LOGGER.info("[ApplyToAll] ✅ Entity saved: " + modelName);
                List<String> applied = new ArrayList<>();
                applied.add("entities/" + modelName + ".json");
                return new ApplyResult(true, result.message, applied);
            } else {
                LOGGER.warning("[ApplyToAll] ⚠️ Error saving entity: " + result.message);
                return new ApplyResult(false, result.message);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error saving entity: " + e.getMessage());
            return new ApplyResult(false, "Error saving entity: " + e.getMessage());
        }
    }

    /**
     * Save block config to individual JSON file.
     */
    public ApplyResult applyBlockToAll(String modelName, JsonObject configData) {
        // Works like the entity save with ModelType.BLOCK; the reported path is "blocks/" plus
        // modelName as given, not the sanitized file name.
        try {
            LOGGER.info("[ApplyToAll] 💾 Saving Block: " + modelName + " to individual JSON...");
            ApplyResult result = ConfigManager.getInstance().applyModelConfig(modelName, UnifiedModelConfig.ModelType.BLOCK, configData, false);
            if (result.success) {
                LOGGER.info("[ApplyToAll] ✅ Block saved: " + modelName);
                List<String> applied = new ArrayList<>();
                applied.add("blocks/" + modelName + ".json");
                return new ApplyResult(true, result.message, applied);
            } else {
                LOGGER.warning("[ApplyToAll] ⚠️ Error saving block: " + result.message);
                return new ApplyResult(false, result.message);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error saving block: " + e.getMessage());
            return new ApplyResult(false, "Error saving block: " + e.getMessage());
        }
    }

    /**
     * Save item config to individual JSON file.
     */
    public ApplyResult applyItemToAll(String modelName, JsonObject configData) {
        // Same flow as the block save with ModelType.ITEM, reporting "items/" plus modelName as
        // given.
        try {
            LOGGER.info("[ApplyToAll] 💾 Saving Item: " + modelName + " to individual JSON...");
            ApplyResult result = ConfigManager.getInstance().applyModelConfig(modelName, UnifiedModelConfig.ModelType.ITEM, configData, false);
            if (result.success) {
                LOGGER.info("[ApplyToAll] ✅ Item saved: " + modelName);
                List<String> applied = new ArrayList<>();
                applied.add("items/" + modelName + ".json");
                return new ApplyResult(true, result.message, applied);
            } else {
                LOGGER.warning("[ApplyToAll] ⚠️ Error saving item: " + result.message);
                return new ApplyResult(false, result.message);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error saving item: " + e.getMessage());
            return new ApplyResult(false, "Error saving item: " + e.getMessage());
        }
    }

    /**
     * Save player config to individual JSON file.
     */
    public ApplyResult applySinglePlayer(String playerKey, JsonObject configData) {
        // Players are saved with ModelType.STEVE under the given key; the reported path is
        // "players/" plus the key.
        try {
            LOGGER.info("[ApplyToAll] 💾 Saving Player: " + playerKey + " to individual JSON...");
            ApplyResult result = ConfigManager.getInstance().applyModelConfig(playerKey, UnifiedModelConfig.ModelType.STEVE, configData, false);
            if (result.success) {
                LOGGER.info("[ApplyToAll] ✅ Player saved: " + playerKey);
                List<String> applied = new ArrayList<>();
                applied.add("players/" + playerKey + ".json");
                return new ApplyResult(true, result.message, applied);
            } else {
                LOGGER.warning("[ApplyToAll] ⚠️ Error saving player: " + result.message);
                return new ApplyResult(false, result.message);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error saving player: " + e.getMessage());
            return new ApplyResult(false, "Error saving player: " + e.getMessage());
        }
    }

    /**
     * Save a single player by UUID, filling in the model path if the config lacks one.
     */
    public ApplyResult applySinglePlayer(String playerUuid, String modelPath, JsonObject configData) {
        try {
            // A null or blank UUID falls back to the key "unknown"; a non-blank UUID is used
            // untrimmed, so " abc " stays " abc ".
            String playerKey = playerUuid;
            if (playerKey == null || playerKey.trim().isEmpty()) {
                playerKey = "unknown";
            }
            // Adds modelPath only when the config has none and one is given; this mutates the
            // caller's JsonObject. A null configData throws here and is reported as a failure.
            if (!configData.has("modelPath") && modelPath != null) {
                configData.addProperty("modelPath", modelPath);
            }
            return applySinglePlayer(playerKey, configData);
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error saving player (UUID): " + e.getMessage());
            return new ApplyResult(false, "Error saving player: " + e.getMessage());
        }
    }

    /**
     * Bulk save mode: apply all models to individual JSON files.
     */
    public ApplyResult applyAllModels(Map<String, Map<String, JsonObject>> allModelsData) {
        // Categories run in a fixed order: entities, blocks, items, then players. Keys other than
        // "entity", "block", "item" and "player" are ignored.
        try {
            LOGGER.info("[ApplyToAll] 🚀 Applying ALL models to individual JSONs...");
            List<String> appliedFiles = new ArrayList<>();

            // Apply entities
            if (allModelsData.containsKey("entity")) {
                Map<String, JsonObject> entities = allModelsData.get("entity");
                for (Map.Entry<String, JsonObject> entry : entities.entrySet()) {
                    ApplyResult result = applyEntityToAll(entry.getKey(), entry.getValue());
                    // A failed model is skipped; its error was already logged by the per-model
                    // method, and the overall result stays successful.
                    if (result.success) appliedFiles.addAll(result.appliedTo);
                }
            }

            // Apply blocks
            if (allModelsData.containsKey("block")) {
                Map<String, JsonObject> blocks = allModelsData.get("block");
                for (Map.Entry<String, JsonObject> entry : blocks.entrySet()) {
                    ApplyResult result = applyBlockToAll(entry.getKey(), entry.getValue());
                    if (result.success) appliedFiles.addAll(result.appliedTo);
                }
            }

            // Apply items
            if (allModelsData.containsKey("item")) {
                Map<String, JsonObject> items = allModelsData.get("item");
                for (Map.Entry<String, JsonObject> entry : items.entrySet()) {
                    ApplyResult result = applyItemToAll(entry.getKey(), entry.getValue());
                    if (result.success) appliedFiles.addAll(result.appliedTo);
                }
            }

            // Apply players
            if (allModelsData.containsKey("player")) {
                Map<String, JsonObject> players = allModelsData.get("player");
                for (Map.Entry<String, JsonObject> entry : players.entrySet()) {
                    // Uses the two-argument overload, so a blank player key is not replaced with
                    // "unknown".
                    ApplyResult result = applySinglePlayer(entry.getKey(), entry.getValue());
                    if (result.success) appliedFiles.addAll(result.appliedTo);
                }
            }

            LOGGER.info("[ApplyToAll] ✅ All models applied successfully to individual JSONs");
            // The count covers only successful saves: 3 entities with 1 failure gives "Applied 2
            // model files". A null category map throws into the catch below and the whole call
            // reports failure, though models saved before it stay saved.
            return new ApplyResult(true, "Applied " + appliedFiles.size() + " model files", appliedFiles);
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error applying all models: " + e.getMessage());
            return new ApplyResult(false, "Error applying all models: " + e.getMessage());
        }
    }

    /**
     * Scan storage and apply all existing model files to individual JSONs.
     * Reads each JSON file in the category directories and saves it again.
     */
    public ApplyResult applyAllModels() {
        try {
            LOGGER.info("[ApplyToAll] 🚀 Applying ALL available models to individual JSONs...");
            List<String> appliedFiles = new ArrayList<>();
            // A one-element array so the lambda below can increment it; it counts every .json file
            // seen, whether or not that file was saved.
            int[] attemptedCount = new int[]{0};

            // Scan all category directories
            String[] categories = {"players", "entities", "blocks", "items"};
            for (String category : categories) {
                try {
                    Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
                    if (Files.exists(categoryDir)) {
                        final String cat = category;
                        // Files.list holds a directory handle until the stream is closed, hence
                        // the try-with-resources; the listing is not recursive.
                        try (Stream<Path> listing = Files.list(categoryDir)) {
                        listing
                            .filter(p -> p.toString().endsWith(".json"))
                            .forEach(p -> {
                                attemptedCount[0]++;
                                try {
                                    String content = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                                    // The stored document is decoded as it is and saved again
                                    // under its own file name, so it keeps its own values.
                                    LoadResult<UnifiedModelConfig> config = AnimationDocumentCodec.fromJson(content);
                                    // A file that does not decode is counted as attempted and
                                    // skipped without a log line.
                                    if (config.success()) {
                                        // The model name is the file name without ".json", so the
                                        // save targets the same name the file was read from.
                                        String modelName = p.getFileName().toString().replace(".json", "");
                                        if (ConfigManager.saveConfigResult(cat, modelName, config.value()).success()) {
                                            appliedFiles.add(cat + "/" + modelName + ".json");
                                        }
                                    }
                                } catch (Exception e) {
                                    // A read or save error on one file is logged and the scan
                                    // moves on to the next file.
                                    LOGGER.warning("[ApplyToAll] Error processing file: " + p + " - " + e.getMessage());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failure to resolve or list one category is logged, and the other
                    // categories are still scanned.
                    LOGGER.warning("[ApplyToAll] Error reading category " + category + ": " + e.getMessage());
                }
            }

            // Zero saved files is reported as failure, including when files were found but none
            // decoded or saved.
            if (appliedFiles.isEmpty()) {
                LOGGER.info("[ApplyToAll] ℹ️ No models found to apply (" + attemptedCount[0] + " attempted)");
                return new ApplyResult(false, "No models found to apply");
            } else {
                LOGGER.info("[ApplyToAll] ✅ Applied " + appliedFiles.size() + " model files successfully");
                return new ApplyResult(true, "Applied " + appliedFiles.size() + " model files", appliedFiles);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error applying all models: " + e.getMessage());
            return new ApplyResult(false, "Error applying all models: " + e.getMessage());
        }
    }

    /**
     * Undo "Apply to All" for a specific model (deletes JSON file).
     */
    public ApplyResult undoApply(String category, String modelName) {
        try {
            LOGGER.info("[ApplyToAll] ↩️  Undoing apply for: " + category + "/" + modelName);
            // The scan and clear methods pass plural directory names such as "blocks" here, unlike
            // the singular keys of the map-driven bulk save.
            Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
            // The save's file name: "minecraft:zombie" becomes "minecraft_zombie.json".
            String fileName = ConfigManager.sanitizeFileName(modelName) + ".json";
            Path file = categoryDir.resolve(fileName);
            // A file name that normalizes to a path outside categoryDir is refused before anything
            // is deleted.
            if (!isInsideDirectory(categoryDir, file)) {
                return new ApplyResult(false, "Invalid model name: " + modelName);
            }
            // A missing file gives a failure result, not an exception.
            if (Files.exists(file)) {
                Files.delete(file);
                LOGGER.info("[ApplyToAll] ✅ Deleted: " + file);
                return new ApplyResult(true, "Deleted " + fileName);
            }
            return new ApplyResult(false, "File not found: " + fileName);
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error undoing apply: " + e.getMessage());
            return new ApplyResult(false, "Error undoing apply: " + e.getMessage());
        }
    }

    /**
     * Undo apply for a model by name (searches all categories).
     */
    public ApplyResult undoApply(String modelName) {
        try {
            LOGGER.info("[ApplyToAll] ↩️  Undoing apply for: " + modelName + " (searching all categories)");
            // The name is sanitized once, and that same file name is tried in each category.
            String fileName = ConfigManager.sanitizeFileName(modelName) + ".json";
            String[] categories = {"players", "entities", "blocks", "items"};
            boolean found = false;

            // Every category is checked and each match is deleted, so a name present under both
            // players and entities loses both files.
            for (String category : categories) {
                try {
                    Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
                    Path file = categoryDir.resolve(fileName);
                    // A name that resolves outside a category directory is skipped for that
                    // category rather than failing the whole call.
                    if (!isInsideDirectory(categoryDir, file)) {
                        continue;
                    }
                    if (Files.exists(file)) {
                        Files.delete(file);
                        LOGGER.info("[ApplyToAll] ✅ Deleted: " + file);
                        found = true;
                    }
                } catch (Exception e) {
                    // Errors for one category are logged only at FINE level, and the search
                    // continues.
                    LOGGER.fine("[ApplyToAll] Category " + category + " not checked: " + e.getMessage());
                }
            }

            if (found) {
                // The message says "all categories" whenever at least one file was deleted.
                return new ApplyResult(true, "Deleted " + fileName + " from all categories");
            } else {
                return new ApplyResult(false, "File not found in any category: " + fileName);
            }
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error undoing apply: " + e.getMessage());
            return new ApplyResult(false, "Error undoing apply: " + e.getMessage());
        }
    }

    /**
     * Deletes all JSON files in the player, entity, block and item directories.
     */
    public ApplyResult clearAll() {
        // Only .json files directly inside each directory are deleted; other files and
        // subdirectories stay.
        try {
            LOGGER.info("[ApplyToAll] 🗑️  Clearing all model configs...");
            int[] deletedCount = new int[]{0};

            String[] categories = {"players", "entities", "blocks", "items"};
            for (String category : categories) {
                // There is no per-category catch here: if resolving or listing one category
                // throws, the outer catch returns failure and later categories are not cleared,
                // while files already deleted stay deleted.
                Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
                if (Files.exists(categoryDir)) {
                    try (Stream<Path> listing = Files.list(categoryDir)) {
                    listing
                        .filter(p -> p.toString().endsWith(".json"))
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                                deletedCount[0]++;
                            } catch (Exception e) {
                                // A file that cannot be deleted is logged, not counted, and the
                                // loop continues with the next file.
                                LOGGER.warning("[ApplyToAll] Error deleting: " + p);
                            }
                        });
                    }
                }
            }

            LOGGER.info("[ApplyToAll] ✅ Cleared " + deletedCount[0] + " model JSON files");
            // Success is returned even when nothing was deleted, with a count of 0.
            return new ApplyResult(true, "Deleted " + deletedCount[0] + " model files");
        } catch (Exception e) {
            LOGGER.warning("[ApplyToAll] ⚠️ Error clearing all: " + e.getMessage());
            return new ApplyResult(false, "Error clearing all: " + e.getMessage());
        }
    }

    /**
     * Lists the JSON file names present in each category directory.
     */
    public Map<String, Object> getAppliedMappings() {
        // Maps each category name to a List<String> of its .json file names; categories with no
        // such files, or no directory, are omitted.
        Map<String, Object> mappings = new HashMap<>();
        try {
            String[] categories = {"players", "entities", "blocks", "items"};
            for (String category : categories) {
                Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
                if (Files.exists(categoryDir)) {
                    List<String> files = new ArrayList<>();
                    try (Stream<Path> listing = Files.list(categoryDir)) {
                        listing
                            .filter(p -> p.toString().endsWith(".json"))
                            .forEach(p -> files.add(p.getFileName().toString()));
                    }
                    if (!files.isEmpty()) {
                        mappings.put(category, files);
                    }
                }
            }
        } catch (Exception e) {
            // On an error the map built so far is still returned, so later categories may be
            // missing with no signal to the caller.
            LOGGER.warning("[ApplyToAll] Error getting applied mappings: " + e.getMessage());
        }
        return mappings;
    }

    /**
     * Both paths are made absolute and normalized before the component-wise Path.startsWith test,
     * so "../x.json" is rejected and "/cfg/blocks2/x.json" does not count as inside "/cfg/blocks";
     * a path equal to the directory itself is also rejected.
     */
    private static boolean isInsideDirectory(Path directory, Path file) {
        Path root = directory.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        return !target.equals(root) && target.startsWith(root);
    }

    /**
     * No-op: configs are stored as individual JSON files.
     */
    public void load() {
        LOGGER.fine("[ApplyToAll] load() - no-op (configs are stored as individual JSONs)");
    }

    /**
     * No-op: configs are stored as individual JSON files.
     */
    public void save() {
        LOGGER.fine("[ApplyToAll] save() - no-op (configs are stored as individual JSONs)");
    }
}
