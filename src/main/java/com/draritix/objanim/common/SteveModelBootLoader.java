/*
 * Builds an in-memory map from player UUID to PlayerDefinition at startup from two sources read in
 * order. The first is the UnifiedConfigManager steve-model entries whose values are
 * UnifiedModelConfig; the second is the subfolders of config/objanim/models/players that are named
 * by a UUID and hold both model.obj and texture.png. A later source replaces an earlier entry for
 * the same UUID, and registerPlayerModel replaces entries at runtime. loadAllPlayers does its work
 * only on its first call, and the accessors read the shared map directly.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Boot-phase loader for player (Steve) custom models.
 * Scans: config/objanim/models/players/<UUID>/
 * 
 * Usage:
 *   1. Call loadAllPlayers()
 *   2. Each player model is automatically loaded
 *   3. Invalid models are skipped with logging
 */
public final class SteveModelBootLoader {
    
    private static final Logger LOGGER = Logger.getLogger(SteveModelBootLoader.class.getName());
    
    private SteveModelBootLoader() {}
    
    // Steve model definition structure
    public static class PlayerDefinition {
        public UUID playerUUID;
        public String playerName;
        /**
         * Holds whatever string the config returns for config entries, and an absolute file path
         * for local folders.
         */
        public String modelPath;
        public String texturePath;
        /**
         * Set to an empty map on every creation path in this class.
         */
        public Map<String, Animation> animations;
        /**
         * Set only for players loaded from local folders; null for config entries and runtime
         * registrations.
         */
        public CustomSoundConfig sounds;
        public OBJModel.Transform transform;
        /**
         * The model file's modification time for local folders, and the load time otherwise.
         */
        public long lastModified;
    }
    
    public static class CustomSoundConfig {
        public Map<String, List<RuntimeConfigLoader.SoundTrigger>> triggersByActivity;
    }
    
    public static class Animation {
        public String name;
        public List<Keyframe> keyframes = new ArrayList<>();
        
        public Animation(String name) {
            this.name = name;
        }
    }
    
    /**
     * One entry per UUID; put replaces any earlier definition.
     */
    private static final Map<UUID, PlayerDefinition> LOADED_PLAYERS = new HashMap<>();
    private static volatile boolean LOADED = false;
    
    /**
     * Load all player models from config.
     * Only the first call does any work.
     */
    public static synchronized void loadAllPlayers() {
        if (LOADED) {
            LOGGER.info("\u23ed\ufe0f  Steve models already loaded, skipping...");
            return;
        }
        // Set before any scanning, so a run that throws is not retried by later calls.
        LOADED = true;
        
        long startTime = System.currentTimeMillis();
        
        try {
            LOGGER.info("Scanning for custom player models in config/objanim/models/players/...");
            
            int loaded = 0;
            int failed = 0;
            
            // Step 1: Load from UnifiedConfigManager
            Map<String, ?> steveConfig = UnifiedConfigManager.getSteveModels();
            // A null or empty config skips straight to the local folder scan.
            if (steveConfig != null && !steveConfig.isEmpty()) {
                for (String uuidStr : steveConfig.keySet()) {
                    try {
                        // A key that is not a UUID throws IllegalArgumentException here and is
                        // counted as failed; values of other types are skipped without counting as
                        // loaded or failed.
                        UUID playerUUID = UUID.fromString(uuidStr);
                        Object configObj = steveConfig.get(uuidStr);
                        if (configObj instanceof UnifiedModelConfig config) {
                            PlayerDefinition def = new PlayerDefinition();
                            def.playerUUID = playerUUID;
                            // Config entries carry no name, so the UUID text is used.
                            def.playerName = playerUUID.toString();
                            def.modelPath = config.getModelPath();
                            def.texturePath = config.getTexturePath();
                            def.transform = new OBJModel.Transform(); // Empty transform for player models
                            def.lastModified = System.currentTimeMillis();
                            def.animations = new HashMap<>();
                            
                            LOADED_PLAYERS.put(playerUUID, def);
                            LOGGER.fine("\u2705 Loaded steve model for: " + uuidStr);
                            loaded++;
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Failed to load steve model for " + uuidStr + ": " + e.getMessage());
                        failed++;
                    }
                }
            }
            
            // Step 2: Also scan the local players folder
            int localLoaded = loadLocalPlayerCustomizations();
            loaded += localLoaded;
            if (localLoaded > 0) {
                LOGGER.info("Loaded " + localLoaded + " additional steve models from local storage");
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info(String.format("\u2705 Steve loading complete: %d loaded, %d failed in %dms",
                loaded, failed, elapsed));
            
        } catch (Exception e) {
            LOGGER.severe("Steve loading failed: " + e.getMessage());
            // Local scan errors are caught inside loadLocalPlayerCustomizations, so they do not
            // reach this rethrow.
            throw new RuntimeException(e); // Fail-fast for critical startup
        }
    }
    
    /**
     * Load local player customizations from config/objanim/models/players/
     */
    private static int loadLocalPlayerCustomizations() {
        int loaded = 0;
        try {
            // Resolves to objanim/models/players under the loader's config directory.
            File baseDir = new File(FMLPaths.CONFIGDIR.get().toFile(), "objanim/models/players");
            if (!baseDir.exists()) {
                LOGGER.fine("No local steve customizations directory found");
                return 0;
            }
            
            // The filter keeps only subdirectories; listFiles returns null if the path is not a
            // readable directory.
            File[] playerDirs = baseDir.listFiles(File::isDirectory);
            if (playerDirs == null || playerDirs.length == 0) {
                LOGGER.fine("No player directories found in players folder");
                return 0;
            }
            
            for (File playerDir : playerDirs) {
                try {
                    // Parse UUID from folder name
                    UUID playerUUID = UUID.fromString(playerDir.getName());
                    
                    // The file names are fixed, and a folder missing either file is skipped
                    // without logging.
                    File modelFile = new File(playerDir, "model.obj");
                    File textureFile = new File(playerDir, "texture.png");
                    
                    // Check if both files exist
                    if (modelFile.exists() && textureFile.exists()) {
                        PlayerDefinition def = new PlayerDefinition();
                        def.playerUUID = playerUUID;
                        def.playerName = playerDir.getName();
                        def.modelPath = modelFile.getAbsolutePath();
                        def.texturePath = textureFile.getAbsolutePath();
                        def.transform = new OBJModel.Transform(); // Empty transform for player models
                        def.lastModified = modelFile.lastModified();
                        def.animations = new HashMap<>();
                        def.sounds = loadCustomSounds(playerUUID.toString());
                        
                        LOADED_PLAYERS.put(playerUUID, def);
                        LOGGER.fine("\u2705 Loaded local steve model for: " + playerUUID);
                        loaded++;
                    }
                } catch (IllegalArgumentException e) {
                    // Skip directories that aren't valid UUIDs
                    LOGGER.fine("Skipping non-UUID directory: " + playerDir.getName());
                }
            }
        } catch (Exception e) {
            // Any other exception ends the scan early, and the players added so far stay loaded
            // and counted.
            LOGGER.warning("Failed to load local steve customizations: " + e.getMessage());
        }
        return loaded;
    }
    
    /**
     * Create the custom sound configuration for a player
     */
    private static CustomSoundConfig loadCustomSounds(String playerUUID) {
        // Always returns a config with an empty trigger map; the UUID is used only in the log
        // message.
        try {
            // Starts with an empty trigger map
            CustomSoundConfig config = new CustomSoundConfig();
            config.triggersByActivity = new HashMap<>();
            return config;
        } catch (Exception e) {
            LOGGER.fine("No custom sounds for player " + playerUUID);
            return null;
        }
    }
    
    // ========== Accessor Methods ==========
    
    public static int getLoadedPlayerCount() {
        return LOADED_PLAYERS.size();
    }

    
    public static PlayerDefinition getPlayer(UUID playerUUID) {
        // Returns null for a UUID with no definition.
        return LOADED_PLAYERS.get(playerUUID);
    }
    
    public static boolean hasPlayerModel(UUID playerUUID) {
        return LOADED_PLAYERS.containsKey(playerUUID);
    }
    
    public static Map<UUID, PlayerDefinition> getAllPlayers() {
        // A new map over the same PlayerDefinition objects, so changes to a definition are visible
        // through the shared map.
        return new HashMap<>(LOADED_PLAYERS);
    }
    
    /**
     * Register a custom player model at runtime.
     */
    public static void registerPlayerModel(UUID playerUUID, String modelPath, String texturePath) {
        // Works whether or not loadAllPlayers has run; if it runs afterwards, a definition for the
        // same UUID from config or a local folder replaces this one. sounds stays null.
        PlayerDefinition def = new PlayerDefinition();
        def.playerUUID = playerUUID;
        def.playerName = playerUUID.toString();
        def.modelPath = modelPath;
        def.texturePath = texturePath;
        def.transform = new OBJModel.Transform();
        def.lastModified = System.currentTimeMillis();
        def.animations = new HashMap<>();
        
        LOADED_PLAYERS.put(playerUUID, def);
        LOGGER.info("\u2705 Registered custom steve model for player: " + playerUUID);
    }
}
