package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Manages texture mapping for OBJ models via UnifiedConfigManager.
 * Supports backward compatibility + per-material texture mapping.
 */
public class TextureBindingManager {
    /**
     * Volatile so the unlocked check in load() sees a load completed by another thread.
     */
    private static volatile boolean loaded = false;
    private static final Object LOAD_LOCK = new Object();

    static {
        // Load bindings when the class is first used
        try { 
            // A failure leaves loaded false, so the next load() call tries again.
            load(); 
        } catch (Exception e) {
            Logger.getLogger(TextureBindingManager.class.getName()).warning("Failed to load texture bindings: " + e.getMessage());
        }
    }

    public static void load() {
        if (loaded) return;
        synchronized (LOAD_LOCK) {
            // Second check under the lock, so two threads passing the first check run
            // UnifiedConfigManager.load() only once.
            if (loaded) return;
            // UnifiedConfigManager handles all loading
            UnifiedConfigManager.load();
            // Set only after the load returns normally.
            loaded = true;
        }
    }

    public static synchronized void save() {
        // UnifiedConfigManager handles saving
        UnifiedConfigManager.save();
    }

    // ===== Legacy API (backward compatibility) =====
    // These methods operate on the "default" material for single-material models

    public static void set(String modelPath, String texturePath) {
        UnifiedConfigManager.setTexture(modelPath, texturePath);
    }

    public static String get(String modelPath) {
        return UnifiedConfigManager.getTexture(modelPath);
    }

    public static ResourceLocation getAsRL(String modelPath) {
        String s = get(modelPath);
        // An empty or missing binding gives null, as does a string ResourceLocation cannot parse.
        if (s == null || s.isEmpty()) return null;
        try { return ResourceLocation.parse(s); } catch (Exception ignored) { return null; }
    }

    // ===== New per-material API =====

    /**
     * Set texture for a specific material in a model.
     * @param modelPath Model file path
     * @param material Material name (e.g., "koppen", "hoepje", "kleding")
     * @param texturePath Texture path (mod:path, "auto", or "")
     */
    public static void setForMaterial(String modelPath, String material, String texturePath) {
        UnifiedConfigManager.setTextureForMaterial(modelPath, material, texturePath);
    }

    /**
     * Get texture for a specific material.
     * @param modelPath Model file path
     * @param material Material name
     * @return Texture path or empty string
     */
    public static String getForMaterial(String modelPath, String material) {
        return UnifiedConfigManager.getTextureForMaterial(modelPath, material);
    }

    /**
     * Get texture as ResourceLocation for a specific material.
     */
    public static ResourceLocation getAsRLForMaterial(String modelPath, String material) {
        String s = getForMaterial(modelPath, material);
        if (s == null || s.isEmpty()) return null;
        try { return ResourceLocation.parse(s); } catch (Exception ignored) { return null; }
    }

    /**
     * Get all material textures for a model.
     * @return Map of materialName -> texturePath
     */
    public static Map<String, String> getAllForModel(String modelPath) {
        // A copy, so callers can modify the result without touching the config.
        return new HashMap<>(UnifiedConfigManager.getAllTexturesForModel(modelPath));
    }

    public static Map<String, String> getAll() {
        return new HashMap<>(UnifiedConfigManager.getAllSingleTextures());
    }
}
