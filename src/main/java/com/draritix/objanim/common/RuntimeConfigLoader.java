/*
 * Finds a model's JSON config file through MultiConfigLoader, reads it into a Gson JsonObject, and
 * offers static parse methods that each pull one top-level section out of that object. Callers
 * first get the object from loadModelJSON and then pass it to whichever parse methods they need.
 * Every parse method accepts a null object and then returns an empty map, null, "single" or a
 * default Transform. Most of them catch their own parse errors, log a warning and fall back the
 * same way. The only shared state is the static logger and Gson instance.
 */
package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Runtime Config Loader Utility
 * 
 * Utility for loading and parsing model JSON configurations at runtime.
 */
public final class RuntimeConfigLoader {
    
    /**
     * Successful loads and parses are logged at fine, failures at warning, and the two debug dumps
     * at info.
     */
    private static final Logger LOGGER = Logger.getLogger(RuntimeConfigLoader.class.getName());
    /**
     * Pretty printing only changes how Gson writes JSON, so it has no effect on the reading done
     * here.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Holds only static methods, so no instances are created.
     */
    private RuntimeConfigLoader() {}
    
    /**
     * Load model JSON from multi-config file system
     * 
     * @param modelKey Model key (e.g., "mod:model_name")
     * @param category Category folder
     * @return JsonObject or null if not found
     */
    public static JsonObject loadModelJSON(String modelKey, String category) {
        // The file is looked up by joining the category directory and a file name built from the
        // model key, so both depend on MultiConfigLoader's naming scheme.
        Path categoryDir = MultiConfigLoader.getCategoryDirectory(category);
        String fileName = MultiConfigLoader.modelKeyToFileName(modelKey);
        Path filePath = categoryDir.resolve(fileName);
        
        // A missing file returns null just as a failed parse does, so callers cannot tell the two
        // cases apart from the return value.
        if (!Files.exists(filePath)) {
            LOGGER.fine("[RuntimeConfigLoader] No config found for " + modelKey + " at " + filePath);
            return null;
        }
        
        // Try-with-resources closes the reader and its stream even when parsing throws, and the
        // text is decoded as UTF-8 instead of the platform default.
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(filePath), 
                StandardCharsets.UTF_8)) {
            
            // An empty file makes Gson return null here without a warning, while malformed JSON or
            // a top-level array throws and is handled below.
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            LOGGER.fine("[RuntimeConfigLoader] \u2705 Loaded JSON for: " + modelKey);
            return json;
            
        } catch (Exception e) {
            // The broad catch covers both I/O errors and JSON syntax errors, and only the
            // exception message is logged.
            LOGGER.warning("[RuntimeConfigLoader] \u274c Failed to load JSON for " + modelKey + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse animations section
     */
    public static Map<String, Object> parseAnimations(JsonObject json) {
        Map<String, Object> result = new HashMap<>();
        
        if (json == null || !json.has("animations")) {
            return result;
        }
        
        try {
            // If "animations" is not an object, the cast throws and is caught below, so the caller
            // gets an empty map.
            JsonObject animObj = json.getAsJsonObject("animations");
            
            for (String animName : animObj.keySet()) {
                JsonElement element = animObj.get(animName);
                // The value is kept as a raw JsonElement of whatever kind (object, array or
                // string), so callers must interpret it themselves.
                result.put(animName, element);
                
                LOGGER.fine("[RuntimeConfigLoader] Parsed animation: " + animName);
            }
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse animations: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Parse partAnimations section
     * 
     * Format: { "partName": { "animName": ..., ... }, ... }
     */
    public static Map<String, Map<String, Object>> parsePartAnimations(JsonObject json) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        
        if (json == null || !json.has("partAnimations")) {
            return result;
        }
        
        try {
            // A non-object "partAnimations" value fails the cast, and the caller gets an empty
            // map.
            JsonObject partAnimObj = json.getAsJsonObject("partAnimations");
            
            for (String partName : partAnimObj.keySet()) {
                JsonElement partElement = partAnimObj.get(partName);
                
                // Bad entries are skipped one by one instead of failing the whole section; for
                // example {"arm":{...},"leg":5} yields only "arm".
                if (!partElement.isJsonObject()) {
                    LOGGER.warning("[RuntimeConfigLoader] Part animation is not object: " + partName);
                    continue;
                }
                
                JsonObject partData = partElement.getAsJsonObject();
                Map<String, Object> animMap = new HashMap<>();
                
                for (String animName : partData.keySet()) {
                    // Inner values are stored as raw JsonElements, exactly as in parseAnimations.
                    animMap.put(animName, partData.get(animName));
                }
                
                // A part with an empty object still gets an entry whose inner map is empty.
                result.put(partName, animMap);
                LOGGER.fine("[RuntimeConfigLoader] Parsed part animations for: " + partName + " (" + animMap.size() + " animations)");
            }
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse part animations: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Parse soundEffect
     */
    public static String parseSoundEffect(JsonObject json) {
        if (json == null || !json.has("soundEffect")) {
            return null;
        }
        
        try {
            // A number is returned as its text (5 becomes "5"), while an object or an explicit
            // JSON null passes has() but makes getAsString throw, so the method returns null.
            String sound = json.get("soundEffect").getAsString();
            LOGGER.fine("[RuntimeConfigLoader] Parsed sound: " + sound);
            return sound;
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse soundEffect: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse behavior
     */
    public static String parseBehavior(JsonObject json) {
        if (json == null || !json.has("behavior")) {
            return null;
        }
        
        try {
            String behavior = json.get("behavior").getAsString();
            LOGGER.fine("[RuntimeConfigLoader] Parsed behavior: " + behavior);
            return behavior;
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse behavior: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse soundTriggers
     * 
     * Format: { "attack": [{ keyframe, sound, volume, pitch }, ...], ... }
     */
    public static Map<String, List<SoundTrigger>> parseSoundTriggers(JsonObject json) {
        Map<String, List<SoundTrigger>> result = new HashMap<>();
        
        if (json == null || !json.has("soundTriggers")) {
            return result;
        }
        
        try {
            // If "soundTriggers" is not an object, the cast fails and the caller gets an empty
            // map.
            JsonObject triggersObj = json.getAsJsonObject("soundTriggers");
            
            for (String activity : triggersObj.keySet()) {
                JsonElement actElement = triggersObj.get(activity);
                
                // Activities whose value is not an array are skipped without a log line, unlike
                // non-object parts in parsePartAnimations.
                if (!actElement.isJsonArray()) {
                    continue;
                }
                
                JsonArray triggerArray = actElement.getAsJsonArray();
                List<SoundTrigger> triggers = new ArrayList<>();
                
                for (JsonElement trigElem : triggerArray) {
                    // Non-object array items are dropped, so a list can be shorter than its array,
                    // and an empty array still maps to an empty list.
                    if (!trigElem.isJsonObject()) {
                        continue;
                    }
                    
                    JsonObject trigObj = trigElem.getAsJsonObject();
                    // Keys missing from the JSON leave the defaults: keyframe 0, sound null,
                    // volume and pitch 1.0.
                    SoundTrigger trigger = new SoundTrigger();
                    
                    if (trigObj.has("keyframe")) {
                        // A value that cannot be converted throws out of both loops and ends the
                        // whole parse; for example, if "attack" parses fully and then "walk" has
                        // "volume":"loud", the result holds only "attack".
                        trigger.keyframe = trigObj.get("keyframe").getAsInt();
                    }
                    if (trigObj.has("sound")) {
                        trigger.sound = trigObj.get("sound").getAsString();
                    }
                    if (trigObj.has("volume")) {
                        trigger.volume = trigObj.get("volume").getAsFloat();
                    }
                    if (trigObj.has("pitch")) {
                        trigger.pitch = trigObj.get("pitch").getAsFloat();
                    }
                    
                    triggers.add(trigger);
                }
                
                // An activity's list is stored only after all of its items parse, so a failed
                // activity leaves no partial list.
                result.put(activity, triggers);
            }
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse sound triggers: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Simple class for sound trigger data
     */
    public static class SoundTrigger {
        /**
         * Zero when the trigger object has no "keyframe" key.
         */
        public int keyframe;
        public String sound;
        /**
         * Volume and pitch default to 1.0 so that a trigger that gives only a sound still gets
         * usable values.
         */
        public float volume = 1.0f;
        public float pitch = 1.0f;
    }
    
    /**
     * Parse displayConfig (rotation and offset)
     */
    public static OBJModel.Transform parseDisplayConfig(JsonObject json) {
        // The Transform is created up front so that every exit, including the missing-section one,
        // returns a usable object.
        OBJModel.Transform t = new OBJModel.Transform();
        
        if (json == null || !json.has("displayConfig")) {
            LOGGER.fine("[RuntimeConfigLoader] No displayConfig found, using defaults");
            return t;
        }
        
        try {
            JsonObject dc = json.getAsJsonObject("displayConfig");
            
            // When displayConfig is present, each missing key is set to 0 explicitly; if a later
            // key fails to convert (for example "rotationY":"abc"), rx is already set, the
            // remaining fields keep the Transform's initial values, and that partly filled object
            // is returned.
            t.rx = dc.has("rotationX") ? dc.get("rotationX").getAsFloat() : 0.0f;
            t.ry = dc.has("rotationY") ? dc.get("rotationY").getAsFloat() : 0.0f;
            t.rz = dc.has("rotationZ") ? dc.get("rotationZ").getAsFloat() : 0.0f;
            t.ox = dc.has("offsetX") ? dc.get("offsetX").getAsFloat() : 0.0f;
            t.oy = dc.has("offsetY") ? dc.get("offsetY").getAsFloat() : 0.0f;
            t.oz = dc.has("offsetZ") ? dc.get("offsetZ").getAsFloat() : 0.0f;
            
            LOGGER.fine("[RuntimeConfigLoader] Parsed displayConfig: R(" + t.rx + "," + t.ry + "," + t.rz + ") O(" + t.ox + "," + t.oy + "," + t.oz + ")");
            
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse displayConfig: " + e.getMessage());
        }
        
        return t;
    }
    
    /**
     * Parse textureBinding section
     * 
     * Format: { "groupName": "texture/file.png", ... }
     */
    public static Map<String, String> parseTextureBinding(JsonObject json) {
        Map<String, String> result = new HashMap<>();
        
        if (json == null || !json.has("textureBinding")) {
            return result;
        }
        
        try {
            // A non-object "textureBinding" value fails the cast, and the caller gets an empty
            // map.
            JsonObject tb = json.getAsJsonObject("textureBinding");
            
            for (String key : tb.keySet()) {
                // An object or array value throws and stops the loop, so bindings read before it
                // stay in the result and later ones are lost.
                String texturePath = tb.get(key).getAsString();
                result.put(key, texturePath);
                
                LOGGER.fine("[RuntimeConfigLoader] Parsed texture binding: " + key + " \u2192 " + texturePath);
            }
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse textureBinding: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Parse texturePath
     */
    public static String parseTexturePath(JsonObject json) {
        if (json == null || !json.has("texturePath")) {
            return null;
        }
        
        try {
            String path = json.get("texturePath").getAsString();
            LOGGER.fine("[RuntimeConfigLoader] Parsed texturePath: " + path);
            return path;
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse texturePath: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get modelPath from config
     */
    public static String parseModelPath(JsonObject json) {
        if (json == null || !json.has("modelPath")) {
            return null;
        }
        // There is no try/catch here, so an exception from getAsString (for example on an object
        // value or explicit null) reaches the caller.
        return json.get("modelPath").getAsString();
    }
    
    /**
     * Get scope (single or all)
     */
    public static String parseScope(JsonObject json) {
        if (json == null || !json.has("scope")) {
            // "single" is both the default and the fallback for any value other than "all".
            return "single";
        }
        String scope = json.get("scope").getAsString();
        // The value is normalized: "ALL" becomes "all", and any other text, including an empty
        // string, becomes "single".
        return "all".equalsIgnoreCase(scope) ? "all" : "single";
    }
    
    /**
     * Get current activity
     */
    public static String parseCurrentActivity(JsonObject json) {
        if (json == null || !json.has("currentActivity")) {
            return null;
        }
        // As in parseModelPath, any exception from getAsString reaches the caller.
        return json.get("currentActivity").getAsString();
    }
    
    /**
     * Parse customSounds
     * 
     * Format: { "attack": "audio/file.ogg", ... }
     */
    public static Map<String, String> parseCustomSounds(JsonObject json) {
        Map<String, String> result = new HashMap<>();
        
        if (json == null || !json.has("customSounds")) {
            return result;
        }
        
        try {
            JsonObject soundsObj = json.getAsJsonObject("customSounds");
            
            for (String soundType : soundsObj.keySet()) {
                // As in parseTextureBinding, the first object or array value ends the loop and
                // keeps the sounds read so far.
                String audioPath = soundsObj.get(soundType).getAsString();
                result.put(soundType, audioPath);
                
                LOGGER.fine("[RuntimeConfigLoader] Parsed custom sound: " + soundType + " \u2192 " + audioPath);
            }
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse customSounds: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Parse thumbnail info
     */
    public static JsonObject parseThumbnail(JsonObject json) {
        if (json == null || !json.has("thumbnail")) {
            return null;
        }
        
        try {
            JsonObject thumbnail = json.getAsJsonObject("thumbnail");
            LOGGER.fine("[RuntimeConfigLoader] Parsed thumbnail config");
            return thumbnail;
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse thumbnail: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get thumbnail path
     */
    public static String parseThumbnailPath(JsonObject json) {
        // Because this reuses parseThumbnail, a non-object thumbnail logs a warning there and
        // yields null here, while a non-string cachePath throws to the caller.
        JsonObject thumb = parseThumbnail(json);
        if (thumb != null && thumb.has("cachePath")) {
            return thumb.get("cachePath").getAsString();
        }
        return null;
    }
    
    /**
     * Parse model registry
     */
    public static JsonObject parseModelRegistry(JsonObject json) {
        if (json == null || !json.has("modelRegistry")) {
            return null;
        }
        
        try {
            JsonObject registry = json.getAsJsonObject("modelRegistry");
            LOGGER.fine("[RuntimeConfigLoader] Parsed model registry info");
            return registry;
        } catch (Exception e) {
            LOGGER.warning("[RuntimeConfigLoader] Failed to parse modelRegistry: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get registry name
     */
    public static String parseRegistryName(JsonObject json) {
        // Same pattern as parseThumbnailPath: a missing or non-object registry gives null, and a
        // bad registryName value throws to the caller.
        JsonObject registry = parseModelRegistry(json);
        if (registry != null && registry.has("registryName")) {
            return registry.get("registryName").getAsString();
        }
        return null;
    }
    
    /**
     * Debug: Print JSON structure
     */
    public static void logJsonStructure(String modelKey, JsonObject json) {
        if (json == null) {
            LOGGER.info("[RuntimeConfigLoader] JSON is NULL for: " + modelKey);
            return;
        }
        
        // The separator is a box-drawing character repeated 60 times, and String.repeat needs Java
        // 11 or later.
        LOGGER.info("\u2550".repeat(60));
        LOGGER.info("[RuntimeConfigLoader] JSON Structure for: " + modelKey);
        LOGGER.info("\u2550".repeat(60));
        
        for (String key : json.keySet()) {
            JsonElement elem = json.get(key);
            
            // Only top-level keys are described; nested objects and arrays show their size without
            // being walked.
            if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                LOGGER.info("  " + key + ": {object with " + obj.size() + " keys}");
            } else if (elem.isJsonArray()) {
                JsonArray arr = elem.getAsJsonArray();
                LOGGER.info("  " + key + ": [array with " + arr.size() + " elements]");
            } else {
                // JsonNull is checked first because getAsString throws on it, and other primitives
                // print as text.
                LOGGER.info("  " + key + ": " + (elem.isJsonNull() ? "null" : elem.getAsString()));
            }
        }
        
        LOGGER.info("\u2550".repeat(60));
    }
    
    /**
     * Debug: Print all available data
     */
    public static void printDataAvailability(String modelKey, JsonObject json) {
        // Unlike logJsonStructure, a null object logs nothing here.
        if (json == null) {
            return;
        }
        
        LOGGER.info("[RuntimeConfigLoader] Data availability for: " + modelKey);
        // has() is also true for a key whose value is an explicit JSON null, so YES means the key
        // is present, not that its value is usable, and every line carries the check mark whatever
        // the answer.
        LOGGER.info("  \u2705 modelPath: " + (json.has("modelPath") ? "YES" : "NO"));
        LOGGER.info("  \u2705 scope: " + (json.has("scope") ? "YES" : "NO"));
        LOGGER.info("  \u2705 texturePath: " + (json.has("texturePath") ? "YES" : "NO"));
        LOGGER.info("  \u2705 animations: " + (json.has("animations") ? "YES" : "NO"));
        LOGGER.info("  \u2705 partAnimations: " + (json.has("partAnimations") ? "YES" : "NO"));
        LOGGER.info("  \u2705 textureBinding: " + (json.has("textureBinding") ? "YES" : "NO"));
        LOGGER.info("  \u2705 displayConfig: " + (json.has("displayConfig") ? "YES" : "NO"));
        LOGGER.info("  \u2705 soundEffect: " + (json.has("soundEffect") ? "YES" : "NO"));
        LOGGER.info("  \u2705 soundTriggers: " + (json.has("soundTriggers") ? "YES" : "NO"));
        LOGGER.info("  \u2705 behavior: " + (json.has("behavior") ? "YES" : "NO"));
        LOGGER.info("  \u2705 customSounds: " + (json.has("customSounds") ? "YES" : "NO"));
        LOGGER.info("  \u2705 thumbnail: " + (json.has("thumbnail") ? "YES" : "NO"));
        LOGGER.info("  \u2705 modelRegistry: " + (json.has("modelRegistry") ? "YES" : "NO"));
        LOGGER.info("  \u2705 currentActivity: " + (json.has("currentActivity") ? "YES" : "NO"));
    }
}
