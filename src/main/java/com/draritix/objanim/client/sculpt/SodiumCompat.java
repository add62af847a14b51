package com.draritix.objanim.client.sculpt;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects if Sodium/Embeddium is loaded and provides compatibility information.
 */
public final class SodiumCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("SodiumCompat");
    
    /**
     * Null means not yet checked. After the first call the result is fixed for the rest of the
     * run.
     */
    private static Boolean sodiumLoaded = null;
    
    private SodiumCompat() {}
    
    /**
     * Check if Sodium or Embeddium is loaded.
     * Cached for performance.
     */
    public static boolean isSodiumLoaded() {
        if (sodiumLoaded == null) {
            // Any one of the three mod ids counts as loaded.
            sodiumLoaded = ModList.get().isLoaded("sodium") || 
                          ModList.get().isLoaded("embeddium") ||
                          ModList.get().isLoaded("rubidium");
            
            if (sodiumLoaded) {
                LOGGER.info("[SmoothTerrain] Sodium/Embeddium detected - using optimized renderer");
            }
        }
        return sodiumLoaded;
    }
    
    /**
     * Runs the Sodium detection check early.
     */
    public static void init() {
        // Trigger lazy load of the check
        isSodiumLoaded();
    }
}
