package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Block Model Boot Loader
 *
 * Pre-loads all blocks from UnifiedConfigManager.
 *
 * Features:
 * - Loads all block definitions in one pass
 * - Stores in memory for O(1) lookup
 * - Collects animation names, sound config and world entity transform per block
 *
 * Architecture:
 * 1. Load all blocks into memory
 * 2. Block definitions cached with animations
 * 3. Lookup happens at O(1) via HashMap
 * 4. After load, blocks are never re-loaded
 */
public final class BlockModelBootLoader {
    /**
     * All blocks come from UnifiedConfigManager.getAllBlockOverrides(). Lookups after loading only
     * read LOADED_BLOCKS.
     */
    private static final Logger LOGGER = Logger.getLogger(BlockModelBootLoader.class.getName());

    // In-memory block cache
    private static final Map<String, BlockDefinition> LOADED_BLOCKS = new HashMap<>();

    /**
     * Set to true before loading starts. After a failed load, later calls still return early with
     * whatever was cached.
     */
    private static volatile boolean LOADED = false;

    private BlockModelBootLoader() {
    }

    /**
     * Block definition loaded at startup.
     */
    public static class BlockDefinition {
        public String blockTypeId;           // e.g., "objanim:blue/dilophosaurus"
        public String modelPath;             // OBJ file path
        public String texturePath;           // Texture path
        public Map<String, Animation> animations;  // All animations
        public CustomSoundConfig sounds;     // Sound overrides
        public OBJModel.Transform transform;         // World entity transform
        public Map<String, BlockDisplayConfigManager.Transform> displays;  // Custom display transforms
    }

    /**
     * Animation definition.
     */
    public static class Animation {
        public String name;
        public List<Keyframe> keyframes = new ArrayList<>();

        public Animation(String name) {
            this.name = name;
        }
    }

    /**
     * Custom sound configuration.
     */
    public static class CustomSoundConfig {
        public Map<String, List<RuntimeConfigLoader.SoundTrigger>> triggersByActivity;
    }

    /**
     * Load all blocks.
     * Only the first call does any work.
     *
     * Load order:
     * 1. Read all block definitions from unified config
     * 2. Validate each block
     * 3. Cache in memory
     */
    public static synchronized void loadAllBlocks() {
        if (LOADED) {
            LOGGER.info("\u23ed\ufe0f  Blocks already loaded, skipping...");
            return;
        }

        // Set before the try, so an exception from the config manager is rethrown once and never
        // retried.
        LOADED = true;
        long startTime = System.currentTimeMillis();

        try {
            // Get all blocks from unified config
            Map<String, BlockOverrideRegistry.Mapping> overrides = UnifiedConfigManager.getAllBlockOverrides();

            LOGGER.info("Loading " + overrides.size() + " block models...");

            int loaded = 0;
            int failed = 0;

            // A failure in one block is logged and counted without stopping the rest.
            for (String blockTypeId : overrides.keySet()) {
                try {
                    BlockOverrideRegistry.Mapping mapping = overrides.get(blockTypeId);

                    BlockDefinition def = createDefinitionFromMapping(blockTypeId, mapping);

                    if (validateDefinition(def)) {
                        // Only definitions that pass validateDefinition are cached. getBlock
                        // returns null for the rest.
                        LOADED_BLOCKS.put(blockTypeId, def);
                        LOGGER.fine("\u2705 Loaded block: " + blockTypeId);
                        loaded++;
                    } else {
                        LOGGER.warning("\u274c Invalid block definition: " + blockTypeId);
                        failed++;
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to load block " + blockTypeId + ": " + e.getMessage());
                    failed++;
                }
            }

            long elapsed = System.currentTimeMillis() - startTime;

            LOGGER.info(String.format("\u2705 Block loading complete: %d loaded, %d failed in %dms",
                loaded, failed, elapsed));

        } catch (Exception e) {
            LOGGER.severe("Block loading failed: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Create block definition from mapping.
     */
    private static BlockDefinition createDefinitionFromMapping(String blockTypeId,
                                                               BlockOverrideRegistry.Mapping mapping) {
        BlockDefinition def = new BlockDefinition();
        def.blockTypeId = blockTypeId;
        def.modelPath = mapping.modelPath;
        def.texturePath = mapping.texturePath;

        // Get animations
        Map<String, AnimationSetManager.SetData> animSets = UnifiedConfigManager.getAllAnimationSets();
        def.animations = new HashMap<>();

        if (animSets.containsKey(blockTypeId)) {
            AnimationSetManager.SetData setData = animSets.get(blockTypeId);
            if (setData.animations != null) {
                for (String name : setData.animations.keySet()) {
                    def.animations.put(name, new Animation(name));
                }
            }
        }

        // Get sounds
        def.sounds = loadCustomSounds(blockTypeId);

        // Get transform
        Map<String, WorldEntityManagement.Entry> entries = UnifiedConfigManager.getAllWorldEntities();
        if (entries.containsKey(blockTypeId)) {
            WorldEntityManagement.Entry entry = entries.get(blockTypeId);
            def.transform = new OBJModel.Transform();
            // Missing offsets and rotations default to 0. Scale is not read from the entry and
            // keeps the Transform default.
            def.transform.ox = entry.offsetX != null ? entry.offsetX.floatValue() : 0f;
            def.transform.oy = entry.offsetY != null ? entry.offsetY.floatValue() : 0f;
            def.transform.oz = entry.offsetZ != null ? entry.offsetZ.floatValue() : 0f;
            def.transform.rx = entry.rotationX != null ? entry.rotationX.floatValue() : 0f;
            def.transform.ry = entry.rotationY != null ? entry.rotationY.floatValue() : 0f;
            def.transform.rz = entry.rotationZ != null ? entry.rotationZ.floatValue() : 0f;
        } else {
            def.transform = new OBJModel.Transform();
        }

        // Get display overrides
        def.displays = new HashMap<>();

        return def;
    }

    /**
     * Load custom sound configuration for a block.
     */
    private static CustomSoundConfig loadCustomSounds(String blockTypeId) {
        // Always returns an empty trigger map for every block.
        try {
            CustomSoundConfig config = new CustomSoundConfig();
            config.triggersByActivity = new HashMap<>();
            return config;
        } catch (Exception e) {
            LOGGER.fine("No custom sounds for " + blockTypeId);
            return null;
        }
    }

    /**
     * Validate block definition.
     */
    private static boolean validateDefinition(BlockDefinition def) {
        // Only the id and model path are required. texturePath may be null or empty.
        if (def == null) return false;
        if (def.blockTypeId == null || def.blockTypeId.isEmpty()) return false;
        if (def.modelPath == null || def.modelPath.isEmpty()) return false;
        return true;
    }

    /**
     * Get loaded block count.
     */
    public static int getLoadedBlockCount() {
        return LOADED_BLOCKS.size();
    }

    /**
     * Get block definition by ID.
     * O(1) lookup.
     */
    public static BlockDefinition getBlock(String blockTypeId) {
        // Returns null for unknown, invalid or failed blocks, and for every id before
        // loadAllBlocks() runs.
        return LOADED_BLOCKS.get(blockTypeId);
    }

    /**
     * Check if block is loaded.
     */
    public static boolean hasBlock(String blockTypeId) {
        return LOADED_BLOCKS.containsKey(blockTypeId);
    }

    /**
     * Get all loaded blocks.
     */
    public static Map<String, BlockDefinition> getAllBlocks() {
        // Copies only the map. The BlockDefinition objects inside are shared with the cache.
        return new HashMap<>(LOADED_BLOCKS);  // Return copy for safety
    }
}
