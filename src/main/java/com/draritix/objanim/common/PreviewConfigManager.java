package com.draritix.objanim.common;

import com.google.gson.JsonObject;

/**
 * Manager for preview/item thumbnail configuration.
 */
public final class PreviewConfigManager {
    private PreviewConfigManager() {}

    public static class PreviewData {
        public String thumbnailDir = "thumbnails";
        public int thumbnailSize = 256;
        public boolean generateIfMissing = true;

        public String modelPath = "";
        public Object animations = new JsonObject();
        public Object partAnimations = new JsonObject();
        public String currentActivity = "idle";
    }

    private static PreviewData cachedData = new PreviewData();

    public static void load() throws Exception {
        // Delegates to ConfigManager, then copies the thumbnail settings it read
        try {
            JsonObject config = ConfigManager.loadThumbnailsConfig();
            // The three thumbnail fields are copied into cachedData; a field absent from the file
            // gets its default. If loading throws, the current values are left as they are.
            cachedData.thumbnailDir = config.has("thumbnailDir") ? config.get("thumbnailDir").getAsString() : "thumbnails";
            cachedData.thumbnailSize = config.has("thumbnailSize") ? config.get("thumbnailSize").getAsInt() : 256;
            cachedData.generateIfMissing = config.has("generateIfMissing") ? config.get("generateIfMissing").getAsBoolean() : true;
        } catch (Exception e) {
            // Silently fail
        }
    }

    public static void save() throws Exception {
        // Delegates to ConfigManager
        try {
            // Only the three thumbnail fields are written; modelPath, animations, partAnimations
            // and currentActivity are not persisted.
            JsonObject config = new JsonObject();
            config.addProperty("thumbnailDir", cachedData.thumbnailDir);
            config.addProperty("thumbnailSize", cachedData.thumbnailSize);
            config.addProperty("generateIfMissing", cachedData.generateIfMissing);
            ConfigManager.saveThumbnailsConfig(config);
        } catch (Exception e) {
            // Propagate to the caller
            throw e;
        }
    }

    public static PreviewData get() {
        // Returns the shared live instance. Changes made by callers take effect without a save.
        return cachedData;
    }

    public static void set(Object data) {
        // Any other type, including null, is ignored silently. The reference is stored as given,
        // not copied.
        if (data instanceof PreviewData) {
            cachedData = (PreviewData) data;
            try {
                save();
            } catch (Exception e) {
                // Silently fail
            }
        }
    }
}
