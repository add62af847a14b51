/*
 * Reads every configuration held by ModelConfigurationRegistry and turns two of its sections into
 * rendering state. Per-part pivot points are set on a cached or freshly loaded OBJModel, and
 * per-part textures are bound through TextureBindingManager, both keyed by the model path.
 * applyAllConfigurations takes a snapshot of the registry and sends each "category/modelName"
 * entry through applyModelConfiguration, which hands each recognised JSON section to its own
 * helper. The keyframe, part animation, partTextures, sounds and behavior helpers only walk their
 * entries and log them, storing nothing. Each helper catches its own exceptions, so a failure
 * inside one section is logged there and the later sections for that key still run.
 */
package com.draritix.objanim.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Applies model configurations to loaded models.
 * This is the bridge between JSON configuration files and the actual rendering system.
 */
public final class ModelConfigurationApplier {
    
    /**
     * This is a java.util.logging logger, so the per-item FINE messages below only appear if the
     * level is lowered from the default INFO.
     */
    private static final Logger LOGGER = Logger.getLogger("OBJAnim-ConfigApplier");

    /**
     * All members are static, so the constructor is private.
     */
    private ModelConfigurationApplier() {
    }

    /**
     * Apply all registered model configurations to loaded models.
     */
    public static void applyAllConfigurations() {
        // The outer catch handles anything that escapes the loop, such as a failure while reading
        // the registry. It prints the stack trace instead of rethrowing, so callers never see an
        // exception from this method.
        try {
            LOGGER.info("════════════════════════════════════════════════════");
            LOGGER.info("  🎨 APPLYING MODEL CONFIGURATIONS");
            LOGGER.info("════════════════════════════════════════════════════");

            long startTime = System.currentTimeMillis();
            // getAllConfigs returns a HashMap copy, so registrations made during the loop do not
            // disturb iteration. The order in which keys are applied follows HashMap iteration and
            // is unspecified.
            Map<String, JsonObject> allConfigs = ModelConfigurationRegistry.getAllConfigs();
            int appliedConfigs = 0;

            for (var entry : allConfigs.entrySet()) {
                String key = entry.getKey();
                JsonObject config = entry.getValue();

                // appliedConfigs counts every key whose call returned without throwing. That
                // includes keys rejected for a bad format (which return early) and keys whose
                // helpers caught their own failures.
                try {
                    applyModelConfiguration(key, config);
                    appliedConfigs++;
                } catch (Exception e) {
                    LOGGER.warning("Failed to apply configuration for " + key + ": " + e.getMessage());
                }
            }

            // This is wall-clock time in milliseconds for the whole loop.
            long duration = System.currentTimeMillis() - startTime;
            LOGGER.info("✓ Applied " + appliedConfigs + " configurations (" + duration + "ms)");
            LOGGER.info("════════════════════════════════════════════════════");

        } catch (Exception e) {
            LOGGER.severe("✗ Failed to apply model configurations!");
            e.printStackTrace();
        }
    }

    /**
     * Apply a single model configuration.
     */
    private static void applyModelConfiguration(String key, JsonObject config) {
        // The key must split into exactly two parts. "entities/wolf" gives ["entities","wolf"].
        // "a/b/c" gives three parts and "wolf" gives one, so both are rejected. "entities/" also
        // gives one part, because split drops trailing empty strings.
        String[] parts = key.split("/");
        if (parts.length != 2) {
            LOGGER.warning("Invalid configuration key format: " + key);
            return;
        }

        String category = parts[0];
        String modelName = parts[1];
        // modelPath stays null when neither path key is present. That null blocks the model_parts
        // and texture_config steps below.
        String modelPath = null;

        // Extract model path
        if (config.has("model_path")) {
            // "model_path" wins over "modelPath" when both exist. A value that is not a JSON
            // primitive makes getAsString throw, and that throw escapes to the per-key catch in
            // applyAllConfigurations, skipping all remaining sections for this key.
            modelPath = config.get("model_path").getAsString();
            // An empty path only suppresses the log line. It is still non-null, so it is still
            // passed to the pivot and texture steps.
            if (!modelPath.isEmpty()) {
                LOGGER.fine("  - Model path: " + modelPath);
            }
        } else if (config.has("modelPath")) {
            modelPath = config.get("modelPath").getAsString();
            if (!modelPath.isEmpty()) {
                LOGGER.fine("  - Model path: " + modelPath);
            }
        }

        // Apply model parts (pivot points) if modelPath is available
        if (config.has("model_parts") && modelPath != null) {
            // getAsJsonObject throws if the section is not an object. This call runs outside the
            // helper's try, so the throw ends the whole key.
            applyPivotPoints(modelPath, config.getAsJsonObject("model_parts"));
        }

        // Apply texture config (part texture mapping) if modelPath is available
        if (config.has("texture_config") && modelPath != null) {
            // The snake_case sections are applied by model path, while the camelCase sections
            // below are keyed by category and model name.
            JsonObject textureConfig = config.getAsJsonObject("texture_config");
            if (textureConfig.has("part_textures")) {
                applyPartTexturesFromConfig(modelPath, textureConfig.getAsJsonObject("part_textures"));
            }
        }

        // Apply keyframe animations
        if (config.has("keyframeAnimations")) {
            applyKeyframeAnimations(category, modelName, config.getAsJsonObject("keyframeAnimations"));
        }

        // Apply part animations
        if (config.has("partAnimations")) {
            applyPartAnimations(category, modelName, config.getAsJsonObject("partAnimations"));
        }

        // Apply textures
        if (config.has("partTextures")) {
            applyPartTextures(category, modelName, config.getAsJsonObject("partTextures"));
        }

        // Apply sounds
        if (config.has("sounds")) {
            applySounds(category, modelName, config.getAsJsonObject("sounds"));
        }

        // Apply behavior
        if (config.has("behavior")) {
            applyBehavior(category, modelName, config.getAsJsonObject("behavior"));
        }
    }

    /**
     * Apply custom pivot points from model_parts configuration to an OBJ model.
     * This allows models to have part-specific pivot points defined via JSON.
     */
    private static void applyPivotPoints(String modelPath, JsonObject modelParts) {
        try {
            // An empty object returns before any cache lookup or model load happens.
            if (modelParts.size() == 0) {
                return;
            }

            // Try to get the cached OBJ model
            OBJModel objModel = ModelCacheManager.get(modelPath);
            // On a cache miss the model is loaded and cached. Later configurations that name the
            // same path therefore reuse this instance and see pivots already set on it.
            if (objModel == null) {
                // If not in cache, try to load it
                try {
                    // ResourceLocation.parse throws on an invalid location string. That case is
                    // logged and the pivot step ends.
                    ResourceLocation modelLoc = ResourceLocation.parse(modelPath);
                    objModel = OBJLoader.loadWithMTLOrFallback(modelLoc);
                    if (objModel != null) {
                        ModelCacheManager.put(modelPath, objModel);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to load model for pivot application: " + modelPath);
                    return;
                }
            }

            // This catches both a cache miss followed by a loader that returned null.
            if (objModel == null) {
                LOGGER.warning("OBJModel is null, cannot apply pivot points: " + modelPath);
                return;
            }

            int appliedPivots = 0;
            for (var entry : modelParts.entrySet()) {
                String partName = entry.getKey();
                // Each part value must be a JSON object. A non-object throws to the outer catch,
                // which stops the remaining parts, while pivots already set stay on the model.
                JsonObject partConfig = entry.getValue().getAsJsonObject();
                
                if (partConfig.has("pivot_point")) {
                    JsonObject pivotObj = partConfig.getAsJsonObject("pivot_point");
                    // A missing axis defaults to zero, so {"y": 1.5} gives the pivot (0, 1.5, 0).
                    float x = pivotObj.has("x") ? pivotObj.get("x").getAsFloat() : 0f;
                    float y = pivotObj.has("y") ? pivotObj.get("y").getAsFloat() : 0f;
                    float z = pivotObj.has("z") ? pivotObj.get("z").getAsFloat() : 0f;
                    
                    objModel.setPartPivot(partName, x, y, z);
                    appliedPivots++;
                    LOGGER.fine("  Set pivot for part '" + partName + "': (" + x + ", " + y + ", " + z + ")");
                }
            }

            LOGGER.fine("  ✓ Applied " + appliedPivots + " pivot points to " + modelPath);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply pivot points for " + modelPath + ": " + e.getMessage());
        }
    }

    /**
     * Apply part textures from texture_config to an OBJ model.
     * This allows models to define which texture goes to each part via JSON.
     */
    private static void applyPartTexturesFromConfig(String modelPath, JsonObject partTextures) {
        try {
            if (partTextures.size() == 0) {
                return;
            }

            int appliedTextures = 0;
            for (var entry : partTextures.entrySet()) {
                String partName = entry.getKey();
                // A non-string value throws and stops the loop, and bindings made before it
                // remain. Empty strings are skipped and are not counted.
                String texturePath = entry.getValue().getAsString();
                
                if (texturePath != null && !texturePath.isEmpty()) {
                    // The binding is stored under the model path and part name, so it covers that
                    // part wherever this model path is rendered.
                    TextureBindingManager.setForMaterial(modelPath, partName, texturePath);
                    appliedTextures++;
                    LOGGER.fine("  Set texture for part '" + partName + "': " + texturePath);
                }
            }

            LOGGER.fine("  ✓ Applied " + appliedTextures + " part textures to " + modelPath);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply part textures for " + modelPath + ": " + e.getMessage());
        }
    }

    private static void applyKeyframeAnimations(String category, String modelName, JsonObject keyframes) {
        try {
            if (keyframes.size() == 0) {
                return;
            }

            // If any entry is not an object, the loop stops at it and the summary line is not
            // logged.
            for (var entry : keyframes.entrySet()) {
                String animationName = entry.getKey();
                // Only validates that the entry is an object; nothing is stored
                entry.getValue().getAsJsonObject();

                LOGGER.fine("  Registered keyframe animation: " + animationName + " for " + modelName);
            }

            // This reports the size of the whole object rather than a running count. It is reached
            // only when every entry passed the check.
            LOGGER.fine("  ✓ Applied " + keyframes.size() + " keyframe animations to " + modelName);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply keyframe animations for " + modelName + ": " + e.getMessage());
        }
    }

    private static void applyPartAnimations(String category, String modelName, JsonObject partAnims) {
        try {
            if (partAnims.size() == 0) {
                return;
            }

            for (var entry : partAnims.entrySet()) {
                String partName = entry.getKey();
                // As with keyframes, each value must be an object or the loop stops with a
                // warning.
                entry.getValue().getAsJsonObject();

                LOGGER.fine("  Registered part animation: " + partName + " for " + modelName);
            }

            LOGGER.fine("  ✓ Applied " + partAnims.size() + " part animations to " + modelName);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply part animations for " + modelName + ": " + e.getMessage());
        }
    }

    private static void applyPartTextures(String category, String modelName, JsonObject textures) {
        try {
            if (textures.size() == 0) {
                return;
            }

            for (var entry : textures.entrySet()) {
                String partName = entry.getKey();
                // Each value must be string-like. The first value that is not stops the loop and
                // falls through to the warning.
                String texturePath = entry.getValue().getAsString();

                LOGGER.fine("  Registered texture: " + texturePath + " for part " + partName);
            }

            LOGGER.fine("  ✓ Applied " + textures.size() + " textures to " + modelName);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply textures for " + modelName + ": " + e.getMessage());
        }
    }

    private static void applySounds(String category, String modelName, JsonObject sounds) {
        try {
            if (sounds.size() == 0) {
                return;
            }

            for (var entry : sounds.entrySet()) {
                String soundName = entry.getKey();
                // A non-primitive sound value stops the remaining entries.
                String soundPath = entry.getValue().getAsString();

                LOGGER.fine("  Registered sound: " + soundPath + " for " + soundName);
            }

            LOGGER.fine("  ✓ Applied " + sounds.size() + " sounds to " + modelName);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply sounds for " + modelName + ": " + e.getMessage());
        }
    }

    private static void applyBehavior(String category, String modelName, JsonObject behavior) {
        try {
            if (behavior.size() == 0) {
                return;
            }

            // Unlike the other sections, behavior accepts values of any JSON type, since none is
            // converted.
            for (var entry : behavior.entrySet()) {
                String behaviorName = entry.getKey();
                JsonElement behaviorValue = entry.getValue();

                LOGGER.fine("  Registered behavior: " + behaviorName + " for " + modelName);
            }

            LOGGER.fine("  ✓ Applied " + behavior.size() + " behaviors to " + modelName);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply behavior for " + modelName + ": " + e.getMessage());
        }
    }

    /**
     * Debug: Print all registered configurations.
     */
    public static void printAllConfigurations() {
        // This reads the same snapshot copy as applyAllConfigurations and changes nothing.
        Map<String, JsonObject> allConfigs = ModelConfigurationRegistry.getAllConfigs();

        LOGGER.info("════════════════════════════════════════════════════");
        LOGGER.info("  📋 REGISTERED MODEL CONFIGURATIONS");
        LOGGER.info("════════════════════════════════════════════════════");

        for (var entry : allConfigs.entrySet()) {
            String key = entry.getKey();
            JsonObject config = entry.getValue();

            // Using one builder per key makes each configuration come out as a single multi-line
            // log record.
            StringBuilder sb = new StringBuilder();
            sb.append("  ").append(key).append(":\n");

            if (config.has("keyframeAnimations")) {
                // Only the five camelCase sections are counted. This method has no catch, so a
                // section that is not an object throws out to the caller.
                int count = config.getAsJsonObject("keyframeAnimations").size();
                sb.append("    - Keyframe Animations: ").append(count).append("\n");
            }
            if (config.has("partAnimations")) {
                int count = config.getAsJsonObject("partAnimations").size();
                sb.append("    - Part Animations: ").append(count).append("\n");
            }
            if (config.has("partTextures")) {
                int count = config.getAsJsonObject("partTextures").size();
                sb.append("    - Part Textures: ").append(count).append("\n");
            }
            if (config.has("sounds")) {
                int count = config.getAsJsonObject("sounds").size();
                sb.append("    - Sounds: ").append(count).append("\n");
            }
            if (config.has("behavior")) {
                int count = config.getAsJsonObject("behavior").size();
                sb.append("    - Behaviors: ").append(count).append("\n");
            }

            LOGGER.info(sb.toString());
        }

        LOGGER.info("════════════════════════════════════════════════════");
    }
}
