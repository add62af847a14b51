/*
 * Holds the fractal debris settings: global switches and fragment caps read from config.json, plus
 * a per-block table read from blocks.json and keyed by registry id, both in the
 * objanim/fractal_debris folder under the game config directory. One shared instance is created on
 * first use; it creates that folder and loads both files. A missing config.json is written from
 * the current field values, and a block table still empty after reading is filled with built-in
 * defaults and written back. Callers pass a BlockState, which is turned into its registry id
 * string and looked up in the concurrent map. setBlockConfig and removeBlockConfig rewrite
 * blocks.json at once, and reload re-reads both files while the map stays populated.
 */
package com.draritix.objanim.common.explosion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration manager for fractal debris explosions.
 * Allows per-block customization of debris behavior.
 */
public class FractalDebrisConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FractalDebrisConfig");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set once by getInstance and volatile, so under the double-checked locking there, a thread
     * that sees it non-null also sees the fully built object.
     */
    private static volatile FractalDebrisConfigManager instance;
    
    // Main configuration
    private final Map<String, BlockDebrisConfig> blockConfigs = new ConcurrentHashMap<>();
    /**
     * Global switches and caps, volatile because loads and reloads may write them on a different
     * thread from the readers; their initial values are what a fresh config.json is written with.
     */
    private volatile boolean enabled = true;
    private volatile boolean enableOnExplosion = true;
    private volatile boolean enableOnBreak = true;
    /**
     * Clamped to 1..64 after loading and again in its getter; maxTotalFragments is clamped to
     * 0..512, and 0 turns the whole feature off through isEnabled.
     */
    private volatile int maxFragmentsPerBlock = 12;
    private volatile int maxTotalFragments = 200;
    
    /**
     * Configuration for a specific block type.
     */
    public static class BlockDebrisConfig {
        /**
         * Registry id string such as minecraft:glass; it is also the map key, and entries read
         * from blocks.json without it are skipped.
         */
        public String blockId;
        /**
         * Per-block switch checked by shouldSpawnDebris; getBlockConfig returns the entry whatever
         * its value.
         */
        public boolean enabled = true;
        public int minFragments = 4;
        public int maxFragments = 8;
        public float minSize = 0.1f;
        public float maxSize = 0.3f;
        /**
         * Lifetime in game ticks; at the usual 20 ticks per second, 160 is 8 seconds.
         */
        public int lifetimeTicks = 160;
        public boolean canSplit = true;
        public float kickForceMultiplier = 1.0f;
        public float bounceStrength = 0.3f;
        public float gravity = 0.045f;
        
        /**
         * Gson uses this no-arg constructor when reading entries, so the field initializers supply
         * any value missing from a JSON entry.
         */
        public BlockDebrisConfig() {}
        
        public BlockDebrisConfig(String blockId) {
            this.blockId = blockId;
        }
    }
    
    /**
     * Private so only getInstance builds it; the folder is created first because both save paths
     * write into it.
     */
    private FractalDebrisConfigManager() {
        initializeDirectories();
        loadConfig();
    }
    
    public static FractalDebrisConfigManager getInstance() {
        if (instance == null) {
            synchronized (FractalDebrisConfigManager.class) {
                // The second check, made under the class lock, keeps two racing first callers from
                // each building an instance and each loading the files.
                if (instance == null) {
                    instance = new FractalDebrisConfigManager();
                }
            }
        }
        return instance;
    }
    
    private Path getConfigDir() {
        // Both JSON files live in this folder under the game config directory.
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("fractal_debris");
    }
    
    private Path getMainConfigPath() {
        return getConfigDir().resolve("config.json");
    }
    
    private Path getBlocksConfigPath() {
        return getConfigDir().resolve("blocks.json");
    }
    
    private void initializeDirectories() {
        try {
            // Creates missing parent folders as well and does nothing if the folder exists; a
            // failure is only logged, and later saves then fail and are logged in turn.
            Files.createDirectories(getConfigDir());
        } catch (IOException e) {
            LOGGER.error("Failed to create fractal debris config directory", e);
        }
    }
    
    /**
     * Merges file contents into the current state instead of replacing it, since block entries are
     * put onto whatever the map already holds. Defaults are made only when the map is still empty
     * after reading, for example with no blocks.json, an unreadable one, or one whose blocks array
     * is empty or holds only entries without blockId.
     */
    public void loadConfig() {
        loadMainConfig();
        loadBlockConfigs();
        
        if (blockConfigs.isEmpty()) {
            createDefaultBlockConfigs();
            saveBlockConfigs();
        }
    }
    
    private void loadMainConfig() {
        Path configPath = getMainConfigPath();
        // First run: the current field values, which are the initializers, are written out and
        // kept, and the clamp below is skipped.
        if (!Files.exists(configPath)) {
            saveMainConfig();
            return;
        }
        
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Each key is optional and keeps the field's present value when absent. Any parse or
            // type error, including an empty file that yields a null object, lands in the catch
            // and is only logged.
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            
            if (json.has("enabled")) {
                enabled = json.get("enabled").getAsBoolean();
            }
            if (json.has("enableOnExplosion")) {
                enableOnExplosion = json.get("enableOnExplosion").getAsBoolean();
            }
            if (json.has("enableOnBreak")) {
                enableOnBreak = json.get("enableOnBreak").getAsBoolean();
            }
            if (json.has("maxFragmentsPerBlock")) {
                maxFragmentsPerBlock = json.get("maxFragmentsPerBlock").getAsInt();
            }
            if (json.has("maxTotalFragments")) {
                maxTotalFragments = json.get("maxTotalFragments").getAsInt();
            }
            
            // Example: maxFragmentsPerBlock 100 becomes 64, and maxTotalFragments -5 becomes 0,
            // which then disables everything through isEnabled.
            maxFragmentsPerBlock = Math.max(1, Math.min(64, maxFragmentsPerBlock));
            maxTotalFragments = Math.max(0, Math.min(512, maxTotalFragments));
            
            LOGGER.info("Loaded fractal debris main config");
        } catch (Exception e) {
            LOGGER.error("Failed to load main config", e);
        }
    }
    
    private void saveMainConfig() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("enabled", enabled);
            json.addProperty("enableOnExplosion", enableOnExplosion);
            json.addProperty("enableOnBreak", enableOnBreak);
            json.addProperty("maxFragmentsPerBlock", maxFragmentsPerBlock);
            json.addProperty("maxTotalFragments", maxTotalFragments);
            
            // Overwrites the whole file with pretty-printed JSON; only IOException is caught here.
            Files.writeString(getMainConfigPath(), GSON.toJson(json), StandardCharsets.UTF_8);
            LOGGER.info("Saved fractal debris main config");
        } catch (IOException e) {
            LOGGER.error("Failed to save main config", e);
        }
    }
    
    private void loadBlockConfigs() {
        Path configPath = getBlocksConfigPath();
        // A missing file leaves the map untouched; loadConfig or reload then decides whether
        // defaults are needed.
        if (!Files.exists(configPath)) {
            return;
        }
        
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json.has("blocks")) {
                JsonArray blocksArray = json.getAsJsonArray("blocks");
                for (JsonElement element : blocksArray) {
                    // Each element becomes a new object, which lets reload tell re-read entries
                    // from old ones by identity; a later entry with the same blockId replaces an
                    // earlier one.
                    BlockDebrisConfig config = GSON.fromJson(element, BlockDebrisConfig.class);
                    if (config.blockId != null) {
                        blockConfigs.put(config.blockId, config);
                    }
                }
            }
            
            LOGGER.info("Loaded {} fractal debris block configs", blockConfigs.size());
        } catch (Exception e) {
            LOGGER.error("Failed to load block configs", e);
        }
    }
    
    private void saveBlockConfigs() {
        try {
            JsonObject json = new JsonObject();
            JsonArray blocksArray = new JsonArray();
            
            // Every current entry, its blockId included, goes into a single blocks array; the
            // order follows the map's iteration and is not fixed.
            for (BlockDebrisConfig config : blockConfigs.values()) {
                blocksArray.add(GSON.toJsonTree(config));
            }
            
            json.add("blocks", blocksArray);
            Files.writeString(getBlocksConfigPath(), GSON.toJson(json), StandardCharsets.UTF_8);
            LOGGER.info("Saved {} fractal debris block configs", blockConfigs.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save block configs", e);
        }
    }
    
    /**
     * Create comprehensive default configurations for vanilla blocks.
     */
    private void createDefaultBlockConfigs() {
        // Bamboo
        addBlockConfig("minecraft:bamboo", config -> {
            // Bamboo sets every field; entries that set fewer keep the class defaults for the
            // rest.
            config.minFragments = 1;
            config.maxFragments = 2;
            config.minSize = 0.6f;
            config.maxSize = 0.9f;
            config.lifetimeTicks = 200;
            config.canSplit = false;
            config.kickForceMultiplier = 2.0f;
            config.bounceStrength = 0.15f;
            config.gravity = 0.035f;
        });
        
        addBlockConfig("minecraft:bamboo_block", config -> {
            // gravity is left unset here, so bamboo_block keeps the default 0.045.
            config.minFragments = 2;
            config.maxFragments = 4;
            config.minSize = 0.2f;
            config.maxSize = 0.4f;
            config.lifetimeTicks = 200;
            config.canSplit = true;
            config.kickForceMultiplier = 1.8f;
            config.bounceStrength = 0.2f;
        });
        
        addBlockConfig("minecraft:bamboo_sapling", config -> {
            config.minFragments = 1;
            config.maxFragments = 1;
            config.minSize = 0.5f;
            config.maxSize = 0.7f;
            config.lifetimeTicks = 200;
            config.canSplit = false;
            config.kickForceMultiplier = 2.5f;
            config.gravity = 0.03f;
        });
        
        // Leaves - very light and easily blown away
        addBlockConfig("minecraft:oak_leaves", createLeavesConfig());
        addBlockConfig("minecraft:spruce_leaves", createLeavesConfig());
        addBlockConfig("minecraft:birch_leaves", createLeavesConfig());
        addBlockConfig("minecraft:jungle_leaves", createLeavesConfig());
        addBlockConfig("minecraft:acacia_leaves", createLeavesConfig());
        addBlockConfig("minecraft:dark_oak_leaves", createLeavesConfig());
        addBlockConfig("minecraft:mangrove_leaves", createLeavesConfig());
        addBlockConfig("minecraft:cherry_leaves", createLeavesConfig());
        addBlockConfig("minecraft:azalea_leaves", createLeavesConfig());
        
        // Glass - fragile and shatters
        addBlockConfig("minecraft:glass", config -> {
            config.minFragments = 8;
            config.maxFragments = 15;
            config.minSize = 0.05f;
            config.maxSize = 0.15f;
            config.lifetimeTicks = 100;
            config.canSplit = true;
            config.kickForceMultiplier = 2.0f;
            config.bounceStrength = 0.1f;
        });
        
        addBlockConfig("minecraft:terracotta", config -> {
            // Only counts, sizes and canSplit are set; lifetime 160, kick 1.0, bounce 0.3 and
            // gravity 0.045 come from the class defaults.
            config.minFragments = 5;
            config.maxFragments = 9;
            config.minSize = 0.12f;
            config.maxSize = 0.28f;
            config.canSplit = true;
        });
        
        // Wooden blocks
        addBlockConfig("minecraft:oak_planks", createPlanksConfig());
        addBlockConfig("minecraft:spruce_planks", createPlanksConfig());
        addBlockConfig("minecraft:birch_planks", createPlanksConfig());
        addBlockConfig("minecraft:jungle_planks", createPlanksConfig());
        addBlockConfig("minecraft:acacia_planks", createPlanksConfig());
        addBlockConfig("minecraft:dark_oak_planks", createPlanksConfig());
        addBlockConfig("minecraft:bamboo_planks", createPlanksConfig());
        addBlockConfig("minecraft:cherry_planks", createPlanksConfig());
        
        // Doors
        addBlockConfig("minecraft:oak_door", createDoorConfig());
        addBlockConfig("minecraft:spruce_door", createDoorConfig());
        addBlockConfig("minecraft:birch_door", createDoorConfig());
        addBlockConfig("minecraft:jungle_door", createDoorConfig());
        addBlockConfig("minecraft:acacia_door", createDoorConfig());
        addBlockConfig("minecraft:dark_oak_door", createDoorConfig());
        addBlockConfig("minecraft:mangrove_door", createDoorConfig());
        addBlockConfig("minecraft:cherry_door", createDoorConfig());
        addBlockConfig("minecraft:bamboo_door", createDoorConfig());
        addBlockConfig("minecraft:crimson_door", createDoorConfig());
        addBlockConfig("minecraft:warped_door", createDoorConfig());
        
        addBlockConfig("minecraft:iron_door", config -> {
            config.minFragments = 3;
            config.maxFragments = 6;
            config.minSize = 0.15f;
            config.maxSize = 0.35f;
            config.lifetimeTicks = 200;
            config.canSplit = false;
            config.kickForceMultiplier = 0.8f;
            config.bounceStrength = 0.4f;
            config.gravity = 0.06f;
        });
        
        // Trapdoors
        addBlockConfig("minecraft:oak_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:spruce_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:birch_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:jungle_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:acacia_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:dark_oak_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:mangrove_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:cherry_trapdoor", createTrapdoorConfig());
        addBlockConfig("minecraft:bamboo_trapdoor", createTrapdoorConfig());
        
        addBlockConfig("minecraft:iron_trapdoor", config -> {
            config.minFragments = 2;
            config.maxFragments = 4;
            config.minSize = 0.12f;
            config.maxSize = 0.25f;
            config.canSplit = false;
            config.gravity = 0.055f;
        });
        
        // Fence gates
        addBlockConfig("minecraft:oak_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:spruce_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:birch_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:jungle_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:acacia_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:dark_oak_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:mangrove_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:cherry_fence_gate", createFenceGateConfig());
        addBlockConfig("minecraft:bamboo_fence_gate", createFenceGateConfig());
        
        // Wool colors
        for (String color : new String[]{"white", "orange", "magenta", "light_blue", "yellow",
                "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            // Adds one entry per listed color, sixteen in all; the lambda runs once per call, so
            // each gets its own object.
            addBlockConfig("minecraft:" + color + "_wool", config -> {
                config.minFragments = 4;
                config.maxFragments = 8;
                config.minSize = 0.15f;
                config.maxSize = 0.35f;
                config.lifetimeTicks = 180;
                config.canSplit = true;
                config.kickForceMultiplier = 1.8f;
                config.bounceStrength = 0.15f;
                config.gravity = 0.03f;
            });
        }
        
        // Counts the whole map, so during reload it also includes older entries that are removed
        // afterwards.
        LOGGER.info("Created default fractal debris configs for {} blocks", blockConfigs.size());
    }
    
    /**
     * Template for the leaves ids; it returns a new instance on every call, as the planks, door,
     * trapdoor and fence gate factories below also do.
     */
    private BlockDebrisConfig createLeavesConfig() {
        BlockDebrisConfig config = new BlockDebrisConfig();
        config.minFragments = 4;
        config.maxFragments = 8;
        config.minSize = 0.08f;
        config.maxSize = 0.18f;
        config.lifetimeTicks = 140;
        config.canSplit = false;
        config.kickForceMultiplier = 2.0f;
        config.bounceStrength = 0.1f;
        config.gravity = 0.025f;
        return config;
    }
    
    /**
     * gravity is not set, so planks keep the class default of 0.045, as fence gates do below.
     */
    private BlockDebrisConfig createPlanksConfig() {
        BlockDebrisConfig config = new BlockDebrisConfig();
        config.minFragments = 5;
        config.maxFragments = 10;
        config.minSize = 0.1f;
        config.maxSize = 0.25f;
        config.lifetimeTicks = 160;
        config.canSplit = true;
        config.kickForceMultiplier = 1.2f;
        config.bounceStrength = 0.25f;
        return config;
    }
    
    private BlockDebrisConfig createDoorConfig() {
        BlockDebrisConfig config = new BlockDebrisConfig();
        config.minFragments = 4;
        config.maxFragments = 8;
        config.minSize = 0.12f;
        config.maxSize = 0.3f;
        config.lifetimeTicks = 200;
        config.canSplit = true;
        config.kickForceMultiplier = 1.3f;
        config.bounceStrength = 0.2f;
        config.gravity = 0.04f;
        return config;
    }
    
    private BlockDebrisConfig createTrapdoorConfig() {
        BlockDebrisConfig config = new BlockDebrisConfig();
        config.minFragments = 2;
        config.maxFragments = 5;
        config.minSize = 0.1f;
        config.maxSize = 0.22f;
        config.lifetimeTicks = 180;
        config.canSplit = false;
        config.kickForceMultiplier = 1.5f;
        config.bounceStrength = 0.25f;
        config.gravity = 0.042f;
        return config;
    }
    
    private BlockDebrisConfig createFenceGateConfig() {
        BlockDebrisConfig config = new BlockDebrisConfig();
        config.minFragments = 3;
        config.maxFragments = 6;
        config.minSize = 0.08f;
        config.maxSize = 0.2f;
        config.lifetimeTicks = 160;
        config.canSplit = false;
        config.kickForceMultiplier = 1.4f;
        config.bounceStrength = 0.2f;
        return config;
    }
    
    /**
     * Consumer form: starts from a config that already carries blockId and the class defaults,
     * lets the lambda override fields, then stores it, replacing any entry with the same id.
     */
    private void addBlockConfig(String blockId, Consumer<BlockDebrisConfig> configurer) {
        BlockDebrisConfig config = new BlockDebrisConfig(blockId);
        configurer.accept(config);
        blockConfigs.put(blockId, config);
    }
    
    /**
     * Template form: stamps the id onto the given object before storing it, so one object must not
     * be passed for two ids.
     */
    private void addBlockConfig(String blockId, BlockDebrisConfig config) {
        config.blockId = blockId;
        blockConfigs.put(blockId, config);
    }
    
    // Getters
    public boolean isEnabled() {
        // A cap of zero total fragments counts as disabled even when enabled is true.
        return enabled && maxTotalFragments > 0;
    }
    
    public boolean isEnabledOnExplosion() {
        return isEnabled() && enableOnExplosion;
    }
    
    public boolean isEnabledOnBreak() {
        return isEnabled() && enableOnBreak;
    }
    
    public boolean shouldSpawnDebris(BlockState state) {
        // Debris needs the global switch, a non-null state, an entry for the block and that
        // entry's own switch, so blocks without an entry never spawn debris.
        if (!isEnabled() || state == null) {
            return false;
        }
        
        String blockId = getBlockId(state);
        BlockDebrisConfig config = blockConfigs.get(blockId);
        return config != null && config.enabled;
    }
    
    public BlockDebrisConfig getBlockConfig(BlockState state) {
        // Unlike shouldSpawnDebris, this ignores both the global and the per-block switch and
        // returns null for unconfigured blocks.
        if (state == null) {
            return null;
        }
        String blockId = getBlockId(state);
        return blockConfigs.get(blockId);
    }
    
    public BlockDebrisConfig getBlockConfig(String blockId) {
        return blockConfigs.get(blockId);
    }
    
    /**
     * Sets the object's blockId to the key, replaces any earlier entry and rewrites all of
     * blocks.json at once; the object is stored as given, so later edits to it show through
     * lookups.
     */
    public void setBlockConfig(String blockId, BlockDebrisConfig config) {
        config.blockId = blockId;
        blockConfigs.put(blockId, config);
        saveBlockConfigs();
    }
    
    /**
     * Rewrites the file even when the id was absent; if this empties the table, the next
     * loadConfig or reload regenerates the defaults.
     */
    public void removeBlockConfig(String blockId) {
        blockConfigs.remove(blockId);
        saveBlockConfigs();
    }
    
    public Set<String> getConfiguredBlocks() {
        // Read-only view over the live key set, so it reflects later additions and removals.
        return Collections.unmodifiableSet(blockConfigs.keySet());
    }
    
    public int getMaxFragmentsPerBlock() {
        // Clamped again on read, with the same bounds as loading.
        return Math.max(1, Math.min(64, maxFragmentsPerBlock));
    }
    
    public int getMaxTotalFragments() {
        return Math.max(0, Math.min(512, maxTotalFragments));
    }
    
    private String getBlockId(BlockState state) {
        // Registry key in namespace:path form, the same form as the map keys, e.g.
        // minecraft:oak_door.
        ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return loc.toString();
    }
    
    /**
     * Reload all configurations from disk.
     */
    public void reload() {
        // Entries are replaced in place so lookups never see an empty map; entries not re-read
        // from disk still hold their previous object and are dropped afterwards.
        Map<String, BlockDebrisConfig> previous = new HashMap<>(blockConfigs);
        // Main settings are read over the current values; if config.json is gone, it is written
        // from them instead.
        loadMainConfig();
        loadBlockConfigs();
        // True when blocks.json supplied at least one entry, since each entry read is a new object
        // that differs from the one in the snapshot.
        boolean loadedAny = blockConfigs.entrySet().stream()
                .anyMatch(e -> e.getValue() != previous.get(e.getKey()));
        if (!loadedAny) {
            // Nothing was read: defaults are put over the old entries, giving the default ids new
            // objects, while custom ids outside the defaults keep their old objects and are
            // dropped below.
            createDefaultBlockConfigs();
        }
        // Example: before {glass→A, wool→B}, with a file that lists only glass, loading gives
        // glass→A2 and wool→B; loadedAny is true, no defaults are added, and wool is dropped here,
        // leaving {glass→A2}.
        blockConfigs.entrySet().removeIf(e -> e.getValue() == previous.get(e.getKey()));
        if (!loadedAny) {
            // Only generated defaults are written back; a file that was read is left as it is.
            saveBlockConfigs();
        }
        LOGGER.info("Reloaded fractal debris configuration");
    }
}
