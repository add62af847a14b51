/*
 * Wraps UnifiedConfigManager to read and write block overrides keyed by baked key. Each accessor
 * first calls load(), which runs at most once, and every method synchronizes on the class.
 */
package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;

public final class BlockOverrideRegistry {
    private BlockOverrideRegistry() {}

    public static class Mapping { public String modelPath; public String texturePath; public String collisionProfile = "full_static"; }
    public static class Data { public Map<String, Mapping> overridesByBakedKey = new HashMap<>(); }

    private static boolean LOADED = false;

    public static synchronized void load() {
        if (LOADED) return;
        // The flag is set before delegating, so a failed load is not retried.
        LOADED = true;
        UnifiedConfigManager.load();
    }

    public static synchronized void save() { 
        // Nothing is saved until a load has run.
        if (!LOADED) {
            return;
        }
        UnifiedConfigManager.save();
    }

    public static synchronized Map<String, Mapping> getAllBakedKeyOverrides() { 
        load(); 
        // Returns a fresh map, so adding or removing entries leaves the manager's map unchanged.
        return new HashMap<>(UnifiedConfigManager.getAllBlockOverrides());
    }
    
    public static synchronized Mapping get(String bakedKey) { 
        load(); 
        return UnifiedConfigManager.getBlockOverride(bakedKey);
    }
    
    public static synchronized void setForBakedKey(String bakedKey, String modelPath, String texturePath) {
        load();
        UnifiedConfigManager.setBlockOverride(bakedKey, modelPath, texturePath);
    }

}
