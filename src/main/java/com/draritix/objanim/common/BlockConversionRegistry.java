package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;

// Block conversions are stored and loaded through UnifiedConfigManager
public final class BlockConversionRegistry {
    private BlockConversionRegistry() {}

    public static class Mapping {
        public String modelPath;
        public String texturePath;
        public String collisionProfile = "full_static";
    }

    public static class Data {
        // Key: block id, Value: Mapping
        public Map<String, Mapping> bySourceBlock = new HashMap<>();
    }

    /**
     * Set before UnifiedConfigManager.load() runs, so a failed load is not retried.
     */
    private static boolean LOADED = false;

    public static synchronized void load() {
        if (LOADED) return;
        LOADED = true;
        UnifiedConfigManager.load();
    }

    public static synchronized void save() {
        // Does nothing until load() has run.
        if (!LOADED) return;
        UnifiedConfigManager.save();
    }

    /**
     * Returns a new map on every call. Mapping values are shared, while override values are copied
     * into new Mappings. Values of any other type, and those with no modelPath (as in get), are left out.
     */
    public static synchronized Map<String, Mapping> getAll() {
        load();
        // Entries may be conversion mappings or block override mappings; overrides are converted
        Map<String, ?> map = UnifiedConfigManager.getAllBlockConversionsMap();
        Map<String, Mapping> result = new HashMap<>();
        for (var entry : map.entrySet()) {
            if (entry.getValue() instanceof Mapping m && m.modelPath != null) {
                result.put(entry.getKey(), m);
            } else if (entry.getValue() instanceof BlockOverrideRegistry.Mapping o && o.modelPath != null) {
                Mapping m = new Mapping();
                m.modelPath = o.modelPath;
                m.texturePath = o.texturePath;
                m.collisionProfile = o.collisionProfile;
                result.put(entry.getKey(), m);
            }
        }
        return result;
    }

    public static synchronized void set(String sourceBlockId, String modelPath, String texturePath) {
        load();
        UnifiedConfigManager.setBlockConversion(sourceBlockId, modelPath, texturePath);
    }

    /**
     * Reads block overrides, not the conversions written by set(). Returns a new Mapping, or null
     * when there is no override or its modelPath is null.
     */
    public static synchronized Mapping get(String sourceBlockId) {
        load();
        // Look up the configured block override
        var configured = UnifiedConfigManager.getBlockOverride(sourceBlockId);
        if (configured != null && configured.modelPath != null) {
            Mapping m = new Mapping();
            m.modelPath = configured.modelPath;
            m.texturePath = configured.texturePath;
            m.collisionProfile = configured.collisionProfile;
            return m;
        }
        return null;
    }
}
