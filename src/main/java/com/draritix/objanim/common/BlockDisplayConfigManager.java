/*
 * Serves display transforms per model path and context. get loads the model config but never reads
 * it, so every path returns a new Transform with zero floats and null arrays. setFromModel only
 * writes the loaded config back unchanged.
 */
package com.draritix.objanim.common;

import com.google.gson.JsonObject;

public final class BlockDisplayConfigManager {
    private BlockDisplayConfigManager() {}

    /**
     * Floats start at 0 and the arrays stay null unless a caller sets them.
     */
    public static class Transform {
        public float rotationX;
        public float rotationY;
        public float rotationZ;
        public float offsetX;
        public float offsetY;
        public float offsetZ;
        public float[] translation;
        public float[] rotation;
        public float[] scale;
    }

    /**
     * Only makes sure the config directories exist; any failure propagates to the caller.
     */
    public static void load() throws Exception {
        ConfigManager.initializeDirs();
    }

    public static void save() throws Exception {
        // No-op
    }

    public static Transform get(String modelPath, String context) {
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts != null) {
                // Load errors are swallowed and yield the same default Transform.
                ConfigManager.loadModel(parts[0], parts[1]);
                // Return default transform
                return new Transform();
            }
        } catch (Exception ignored) {}
        return new Transform();
    }

    // Re-saves the model config unchanged; context and model are not used
    public static void setFromModel(String modelPath, String context, Object model) {
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts != null) {
                JsonObject modelConfig = ConfigManager.loadModel(parts[0], parts[1]);
                ConfigManager.saveModel(parts[0], parts[1], modelConfig);
            }
        } catch (Exception ignored) {}
    }

    private static String[] extractCategoryAndName(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return null;
        String[] parts = modelPath.split("/");
        if (parts.length >= 2) {
            return new String[]{parts[parts.length - 2], parts[parts.length - 1]};
        }
        return null;
    }
}
