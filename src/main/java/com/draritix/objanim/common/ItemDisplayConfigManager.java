package com.draritix.objanim.common;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Item Display Configuration Manager (Stub)
 * 
 * Manages display configuration for 3D items in inventory and hand.
 * 
 * Currently returns default transforms. Use ConfigManager for actual model logic.
 */
public final class ItemDisplayConfigManager {
    
    private ItemDisplayConfigManager() {}
    
    /**
     * Transform configuration for item display contexts (stub classes)
     */
    public static class Transform {
        public float rotationX, rotationY, rotationZ;
        public float offsetX, offsetY, offsetZ;
        public float[] translation, rotation, scale;
    }
    
    /**
     * Load Item Display Config (stub)
     */
    public static void load() throws Exception {
        // Loading only makes sure the config directories exist.
        ConfigManager.initializeDirs();
    }
    
    /**
     * Save Item Display Config (stub - no-op)
     */
    public static void save() throws Exception {
    }
    
    /**
     * Get Transform for specific context (stub)
     */
    public static Transform get(String modelPath, String context) {
        // Always returns a new Transform with zero floats and null arrays. The model load does not
        // affect the result, and its errors are ignored.
        try {
            String[] pathInfo = extractCategoryAndName(modelPath);
            if (pathInfo != null) {
                ConfigManager.loadModel(pathInfo[0], pathInfo[1]);
            }
        } catch (Exception ignored) {}
        return new Transform();
    }
    
    /**
     * Update Transform for specific context (stub)
     */
    public static void setFromModel(String modelPath, String context, Object transform) {
        // context and transform are not used. The loaded config is saved back as read, and errors
        // are ignored.
        try {
            String[] pathInfo = extractCategoryAndName(modelPath);
            if (pathInfo != null) {
                JsonObject config = ConfigManager.loadModel(pathInfo[0], pathInfo[1]);
                ConfigManager.saveModel(pathInfo[0], pathInfo[1], config);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Get all vanilla transform contexts
     */
    public static List<String> getVanillaContexts() {
        // A new mutable list is built on each call, so callers may change it.
        List<String> contexts = new ArrayList<>();
        contexts.add("GUI");
        contexts.add("GROUND");
        contexts.add("FIXED");
        contexts.add("THIRDPERSON_RIGHT");
        contexts.add("THIRDPERSON_LEFT");
        contexts.add("FIRSTPERSON_RIGHT");
        contexts.add("FIRSTPERSON_LEFT");
        return contexts;
    }
    
    /**
     * Helper: Extract category and name from model path
     * E.g., "items/white" → ["items", "white"]
     */
    private static String[] extractCategoryAndName(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return null;
        // Only the last two segments are used: "a/items/white" gives ["items", "white"]. A path
        // without a slash gives null.
        String[] parts = modelPath.split("/");
        if (parts.length >= 2) {
            return new String[]{parts[parts.length - 2], parts[parts.length - 1]};
        }
        return null;
    }
}
