package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Central registry that loads all models at game start and manages assignments
 * for blocks, items, entities, and players throughout the game session.
 */
public final class CentralModelRegistry {
    
    private static final Logger LOGGER = Logger.getLogger(CentralModelRegistry.class.getName());
    
    // Storage for all loaded models
    private static final ConcurrentHashMap<String, OBJModel> ALL_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> BLOCK_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> ITEM_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> ENTITY_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, String> PLAYER_MODELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, TransientPlayerModel> TRANSIENT_PLAYER_MODELS = new ConcurrentHashMap<>();

    /**
     * accepted tells whether the candidate was stored. previous is the entry it replaced, and is
     * null when there was none or when the candidate was rejected.
     */
    public record TransientPublication(boolean accepted, TransientPlayerModel previous) {}
    /**
     * This is a per-player model published at runtime. It is checked before persisted assignments
     * and defaults.
     */
    public static final class TransientPlayerModel {
        private final OBJModel model; private final UnifiedModelConfig config;
        private final String runtimeModelKey; private final String defaultAnimation;
        private final long revision; private final String hash;
        private TransientPlayerModel(OBJModel model, UnifiedModelConfig config, String runtimeModelKey,
                                     long revision, String hash) { this.model=model; this.config=config;
            // The default animation is read once here, so later changes to the caller's config do
            // not affect it.
            this.runtimeModelKey=runtimeModelKey; this.defaultAnimation=config.getDefaultAnimation();
            this.revision=revision; this.hash=hash; }
        public OBJModel model() { return model; }
        public String runtimeModelKey() { return runtimeModelKey; }
        public String defaultAnimation() { return defaultAnimation; }
        public long revision() { return revision; }
        public String hash() { return hash; }
        /**
         * Each call returns a new deepCopy, not the stored config instance.
         */
        public UnifiedModelConfig configSnapshot() { return AnimationDocumentCodec.deepCopy(config); }
    }
    
    // Default models if no assignment exists
    private static String DEFAULT_BLOCK_MODEL = null;
    private static String DEFAULT_ITEM_MODEL = null;
    private static String DEFAULT_ENTITY_MODEL = null;
    private static String DEFAULT_PLAYER_MODEL = "minecraft:steve";
    
    // Initialization state
    private static boolean INITIALIZED = false;
    private static boolean LOADING = false;
    private static CountDownLatch LOADING_LATCH = null;
    private static long TOTAL_LOAD_TIME_MS = 0;
    private static int FAILED_LOADS = 0;
    
    private CentralModelRegistry() {}
    
    public static Map<String, String> getAllEntityModels() {
        // The copy lets callers change the map without touching the registry.
        return new HashMap<>(ENTITY_MODELS);
    }
    
    /**
     * Get all block model assignments.
     * 
     * @return Map of block IDs to model IDs
     */
    public static Map<String, String> getAllBlockModels() {
        return new HashMap<>(BLOCK_MODELS);
    }

    public static Map<String, String> getAllItemModels() {
        return new HashMap<>(ITEM_MODELS);
    }

    public static void loadFromConfig() {
        try {
            Path configPath = FMLPaths.CONFIGDIR.get().resolve("objanim/model_registry.json");
            if (Files.exists(configPath)) {
                LOGGER.info("Loading model registry from: " + configPath);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to load model config: " + e.getMessage());
        }
    }
    
    public static void saveToConfig() {
        try {
            Path configPath = FMLPaths.CONFIGDIR.get().resolve("objanim/model_registry.json");
            Files.createDirectories(configPath.getParent());
            LOGGER.fine("Saving model registry to: " + configPath);
        } catch (Exception e) {
            LOGGER.warning("Failed to save model config: " + e.getMessage());
        }
    }

    /**
     * Initialize registry at game start - loads ALL models from config files.
     */
    public static void initializeAtGameStart() {
        if (INITIALIZED) {
            LOGGER.info("🔄 Model registry already initialized");
            return;
        }
        
        // A waiting caller returns after the latch opens or after 30 seconds, without checking
        // whether loading succeeded.
        if (LOADING) {
            LOGGER.warning("⏳ Model loading already in progress, waiting...");
            try {
                if (LOADING_LATCH != null) {
                    boolean completed = LOADING_LATCH.await(30, TimeUnit.SECONDS);
                    if (!completed) {
                        LOGGER.warning("⏰ Timeout waiting for model loading to complete");
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        
        // LOADING and the latch are set before any work starts, so concurrent callers wait on the
        // latch instead of loading a second time.
        LOADING = true;
        LOADING_LATCH = new CountDownLatch(1);
        long startTime = System.currentTimeMillis();
        
        try {
            LOGGER.info("🌟 ==============================");
            LOGGER.info("🌟 INITIALIZING CENTRAL MODEL REGISTRY");
            LOGGER.info("🌟 ==============================");
            
            // Load all models from individual config files
            loadAllModelsFromSources();
            
            // Calculate total loading time
            TOTAL_LOAD_TIME_MS = System.currentTimeMillis() - startTime;
            // INITIALIZED is only set when loading returns without throwing. After an exception it
            // stays false, so a later call runs the full load again.
            INITIALIZED = true;
            
            LOGGER.info("✅ ==============================");
            LOGGER.info("✅ MODEL REGISTRY INITIALIZATION COMPLETE");
            LOGGER.info("✅ Total models loaded: " + ALL_MODELS.size());
            LOGGER.info("✅ Failed loads: " + FAILED_LOADS);
            LOGGER.info("✅ Total time: " + TOTAL_LOAD_TIME_MS + "ms");
            LOGGER.info("✅ ==============================");
            
        } catch (Exception e) {
            LOGGER.severe("❌ Fatal error during model initialization: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // This is in finally so waiters are released on failure too. Clearing LOADING lets a
            // later call retry.
            LOADING = false;
            if (LOADING_LATCH != null) {
                LOADING_LATCH.countDown();
            }
        }
    }
    
    /**
     * Load all models from individual config files in all categories.
     */
    private static void loadAllModelsFromSources() {
        LOGGER.info("📂 Loading models from individual config files...");
        
        // Load models from each category in parallel
        CompletableFuture<Void> blocksFuture = CompletableFuture.runAsync(() -> 
            loadModelsFromCategory("blocks"));
        CompletableFuture<Void> itemsFuture = CompletableFuture.runAsync(() -> 
            loadModelsFromCategory("items"));
        CompletableFuture<Void> entitiesFuture = CompletableFuture.runAsync(() -> 
            loadModelsFromCategory("entities"));
        CompletableFuture<Void> playersFuture = CompletableFuture.runAsync(() -> 
            loadModelsFromCategory("players"));
        
        // Wait for all categories to complete
        try {
            // This blocks the initializing thread until all four category tasks finish.
            CompletableFuture.allOf(blocksFuture, itemsFuture, entitiesFuture, playersFuture)
                .join();
            LOGGER.info("✅ All model categories loaded successfully (parallel)");
        } catch (Exception e) {
            LOGGER.warning("⚠️ Some model categories failed to load: " + e.getMessage());
        }
    }

    /**
     * Load all models from a specific category (blocks, items, entities, players).
     * 
     * @param category The category to load from
     */
    private static void loadModelsFromCategory(String category) {
        LOGGER.info("📁 Loading models from category: " + category);
        
        try {
            List<String> modelNames = ConfigManager.listModels(category);
            LOGGER.info("  Found " + modelNames.size() + " models in " + category);
            
            for (String modelName : modelNames) {
                // Each model is tried separately, so one model that throws is counted and skipped
                // while the rest of the category still loads.
                try {
                    UnifiedModelConfig config = ConfigManager.loadConfig(category, modelName);
                    
                    if (config != null && config.getModelPath() != null) {
                        // Load the OBJ model
                        OBJModel objModel = null;
                        
                        // Check if this is an imported model (file path) or built-in model (ResourceLocation)
                        if (config.isImportedModel() && new File(config.getModelPath()).exists()) {
                            String mtlPath = config.getMtlPath();
                            objModel = OBJLoader.loadFromFile(config.getModelPath(), mtlPath);
                            LOGGER.fine("  Loaded imported model from file: " + config.getModelPath());
                        } else {
                            // Try to load as ResourceLocation
                            try {
                                ResourceLocation modelLoc = ResourceLocation.parse(config.getModelPath());
                                objModel = OBJLoader.loadWithMTLOrFallback(modelLoc);
                            } catch (Exception e) {
                                LOGGER.warning("  Failed to parse ResourceLocation: " + config.getModelPath());
                            }
                        }
                        
                        // A null model is skipped silently. It is not registered and not counted
                        // in FAILED_LOADS, which counts only exceptions.
                        if (objModel != null) {
                            // Store in central registry
                            String modelId = category + ":" + modelName;
                            ALL_MODELS.put(modelId, objModel);
                            
                            // Register based on category and assignment
                            registerModelAssignment(category, modelName, modelId, config);
                            
                            LOGGER.fine("  ✅ Loaded: " + modelId + " (" + objModel.getTriangleCount() + " tris)");
                        }
                    }
                } catch (Exception e) {
                    synchronized (CentralModelRegistry.class) {
                        FAILED_LOADS++;
                    }
                    LOGGER.warning("  ❌ Failed to load " + category + "/" + modelName + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to load category " + category + ": " + e.getMessage());
        }
    }

    /**
     * Register model assignments based on category and configuration.
     * 
     * @param category Model category (blocks, items, entities, players)
     * @param modelName Name of the model
     * @param modelId Full model ID (category:name)
     * @param config Model configuration
     */
    private static void registerModelAssignment(String category, String modelName, 
                                               String modelId, UnifiedModelConfig config) {
        try {
            switch (category) {
                case "blocks":
                    // The registry path, when set, replaces the model name as the key. Lookups use
                    // getDescriptionId(), so a key only matches when it has that form.
                    String blockId = config.getRegistryPath() != null ? 
                        config.getRegistryPath() : modelName;
                    BLOCK_MODELS.put(blockId, modelId);
                    LOGGER.fine("    Registered block: " + blockId + " -> " + modelId);
                    break;
                    
                case "items":
                    String itemId = config.getRegistryPath() != null ? 
                        config.getRegistryPath() : modelName;
                    ITEM_MODELS.put(itemId, modelId);
                    LOGGER.fine("    Registered item: " + itemId + " -> " + modelId);
                    break;
                    
                case "entities":
                    String entityType = config.getRegistryPath() != null ? 
                        config.getRegistryPath() : modelName;
                    ENTITY_MODELS.put(entityType, modelId);
                    LOGGER.fine("    Registered entity: " + entityType + " -> " + modelId);
                    break;
                    
                case "players":
                    // A player config with a missing or malformed UUID still puts its model in
                    // ALL_MODELS, but assigns it to no player.
                    if (config.getPlayerUuid() != null && !config.getPlayerUuid().isEmpty()) {
                        try {
                            UUID playerUuid = UUID.fromString(config.getPlayerUuid());
                            PLAYER_MODELS.put(playerUuid, modelId);
                            LOGGER.fine("    Registered player: " + playerUuid + " -> " + modelId);
                        } catch (IllegalArgumentException e) {
                            LOGGER.warning("    Invalid player UUID: " + config.getPlayerUuid());
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to register assignment for " + modelId + ": " + e.getMessage());
        }
    }

    /**
     * Check if the registry is fully initialized and ready for use.
     * 
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return INITIALIZED;
    }
    
    /**
     * Wait for initialization to complete (blocking, up to 30 seconds).
     */
    public static void waitForInitialization() {
        // This returns at once when loading never started (no latch). It also returns after 30
        // seconds even if loading is still running.
        if (INITIALIZED) {
            return;
        }
        
        if (LOADING_LATCH != null) {
            try {
                LOGGER.fine("Waiting for model registry initialization...");
                LOADING_LATCH.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.warning("Interrupted while waiting for initialization");
                Thread.currentThread().interrupt();
            }
        }
    }
    
    // === Model Getters ===
    
    /**
     * Get the OBJ model for a specific block.
     * 
     * @param block The block to get model for
     * @return The OBJ model, or null if no model assigned
     */
    public static OBJModel getModelForBlock(Block block) {
        if (block == null) return null;
        
        String blockId = block.getDescriptionId();
        String modelId = BLOCK_MODELS.get(blockId);
        
        // The default block, item and entity models start as null, so an unassigned type returns
        // null.
        if (modelId == null && DEFAULT_BLOCK_MODEL != null) {
            modelId = DEFAULT_BLOCK_MODEL;
        }
        
        return modelId != null ? ALL_MODELS.get(modelId) : null;
    }
    
    /**
     * Get the OBJ model for a specific item.
     * 
     * @param item The item to get model for
     * @return The OBJ model, or null if no model assigned
     */
    public static OBJModel getModelForItem(Item item) {
        if (item == null) return null;
        
        String itemId = item.getDescriptionId();
        String modelId = ITEM_MODELS.get(itemId);
        
        if (modelId == null && DEFAULT_ITEM_MODEL != null) {
            modelId = DEFAULT_ITEM_MODEL;
        }
        
        return modelId != null ? ALL_MODELS.get(modelId) : null;
    }
    
    /**
     * Get the OBJ model for a specific entity type.
     * Players are delegated to getModelForPlayer().
     * 
     * @param entity The entity to get model for
     * @return The OBJ model, or null if no model assigned
     */
    public static OBJModel getModelForEntity(Entity entity) {
        if (entity == null) return null;
        
        // Special handling for players (they have UUID)
        if (entity instanceof Player player) {
            return getModelForPlayer(player);
        }
        
        String entityType = entity.getType().getDescriptionId();
        String modelId = ENTITY_MODELS.get(entityType);
        
        if (modelId == null && DEFAULT_ENTITY_MODEL != null) {
            modelId = DEFAULT_ENTITY_MODEL;
        }
        
        return modelId != null ? ALL_MODELS.get(modelId) : null;
    }
    
    /**
     * Get the OBJ model for a specific player.
     * 
     * @param player The player to get model for
     * @return The OBJ model, or null if no model assigned
     */
    public static OBJModel getModelForPlayer(Player player) {
        if (player == null) return null;
        return getModelForPlayer(player.getUUID());
    }
    
    /**
     * Get the OBJ model for a specific player UUID.
     * 
     * @param playerId The player's UUID
     * @return The OBJ model, or null if no model assigned
     */
    public static OBJModel getModelForPlayer(UUID playerId) {
        if (playerId == null) return null;
        
        // Transient model takes priority over persisted assignments
        TransientPlayerModel transientModel = TRANSIENT_PLAYER_MODELS.get(playerId);
        if (transientModel != null) return transientModel.model();
        
        String modelId = PLAYER_MODELS.get(playerId);
        
        // The default resolves only if ALL_MODELS holds that exact id. Otherwise this returns
        // null.
        if (modelId == null && DEFAULT_PLAYER_MODEL != null) {
            modelId = DEFAULT_PLAYER_MODEL;
        }
        
        return modelId != null ? ALL_MODELS.get(modelId) : null;
    }

    public static TransientPlayerModel getTransientPlayerModel(UUID playerId) {
        return playerId == null ? null : TRANSIENT_PLAYER_MODELS.get(playerId);
    }

    public static TransientPublication publishTransientPlayerModel(
            UUID playerId, OBJModel model, UnifiedModelConfig config, String runtimeModelKey,
            long revision, String hash) {
        Objects.requireNonNull(playerId, "player id");
        Objects.requireNonNull(model, "player model");
        Objects.requireNonNull(config, "player config");
        if (runtimeModelKey == null || runtimeModelKey.isBlank())
            throw new IllegalArgumentException("runtime model key is blank");
        // Revisions start at 1, so 0 or a negative value never identifies a publication.
        if (revision < 1L || hash == null || hash.isBlank())
            throw new IllegalArgumentException("invalid transient player revision/hash");
        TransientPlayerModel candidate = new TransientPlayerModel(
                model, AnimationDocumentCodec.deepCopy(config), runtimeModelKey,
                revision, hash);
        // These are one-element arrays because the lambda can only capture effectively final
        // locals. They are filled inside compute so the outcome can be reported after it returns.
        final TransientPlayerModel[] previous = new TransientPlayerModel[1];
        final boolean[] accepted = new boolean[1];
        // Reject older revisions and same-revision publications with a different hash
        TRANSIENT_PLAYER_MODELS.compute(playerId, (ignored, current) -> {
            if (current != null && (current.revision() > revision
                    || current.revision() == revision && !current.hash().equals(hash)))
                return current;
            previous[0] = current;
            accepted[0] = true;
            return candidate;
        });
        // On rejection this returns accepted=false and previous=null, even though an entry exists.
        return new TransientPublication(accepted[0], previous[0]);
    }

    public static TransientPlayerModel removeTransientPlayerModel(UUID playerId) {
        return playerId == null ? null : TRANSIENT_PLAYER_MODELS.remove(playerId);
    }

    public static List<TransientPlayerModel> drainTransientPlayerModels() {
        // The snapshot is taken before clearing so the caller receives the entries that are being
        // removed.
        List<TransientPlayerModel> removed = new ArrayList<>(TRANSIENT_PLAYER_MODELS.values());
        TRANSIENT_PLAYER_MODELS.clear();
        return removed;
    }

    public static int getTransientPlayerModelCount() { return TRANSIENT_PLAYER_MODELS.size(); }
    
    // === Model Assignment Methods ===
    
    /**
     * Set a custom model for a specific player.
     * This overrides the default assignment from config files.
     * 
     * @param player The player
     * @param modelId The full model ID (category:name)
     */
    public static void setPlayerModel(Player player, String modelId) {
        if (player == null || modelId == null) return;
        
        // Verify model exists
        if (!ALL_MODELS.containsKey(modelId)) {
            LOGGER.warning("Model not found: " + modelId);
            return;
        }
        
        UUID playerId = player.getUUID();
        // This changes only the in-memory map and replaces any assignment loaded from config
        // files.
        PLAYER_MODELS.put(playerId, modelId);
        LOGGER.info("Set model for player " + player.getName().getString() + ": " + modelId);
    }
    
    /**
     * Remove custom model assignment for a player.
     * They will revert to the default model.
     * 
     * @param player The player
     */
    public static void removePlayerModel(Player player) {
        if (player == null) return;
        
        UUID playerId = player.getUUID();
        // If the player had no assignment there is nothing to log. Later lookups fall back to the
        // transient model or the default.
        String previousModel = PLAYER_MODELS.remove(playerId);
        
        if (previousModel != null) {
            LOGGER.info("Removed custom model for player " + player.getName().getString() + 
                       " (was: " + previousModel + ")");
        }
    }
    
    /**
     * Set model for a specific block type (all instances will use this model).
     * 
     * @param blockId Block description ID
     * @param modelId Full model ID (category:name)
     */
    public static void setBlockModel(String blockId, String modelId) {
        if (blockId == null || modelId == null) return;
        
        // Verify model exists
        if (!ALL_MODELS.containsKey(modelId)) {
            LOGGER.warning("Model not found: " + modelId);
            return;
        }
        
        BLOCK_MODELS.put(blockId, modelId);
        LOGGER.info("Set model for block " + blockId + ": " + modelId);
    }
    
    /**
     * Set model for a specific item type.
     * 
     * @param itemId Item description ID
     * @param modelId Full model ID (category:name)
     */
    public static void setItemModel(String itemId, String modelId) {
        if (itemId == null || modelId == null) return;
        
        if (!ALL_MODELS.containsKey(modelId)) {
            LOGGER.warning("Model not found: " + modelId);
            return;
        }
        
        ITEM_MODELS.put(itemId, modelId);
        LOGGER.info("Set model for item " + itemId + ": " + modelId);
    }
    
    /**
     * Set model for a specific entity type.
     * 
     * @param entityType Entity description ID
     * @param modelId Full model ID (category:name)
     */
    public static void setEntityModel(String entityType, String modelId) {
        if (entityType == null || modelId == null) return;
        
        if (!ALL_MODELS.containsKey(modelId)) {
            LOGGER.warning("Model not found: " + modelId);
            return;
        }
        
        ENTITY_MODELS.put(entityType, modelId);
        LOGGER.info("Set model for entity " + entityType + ": " + modelId);
    }
    
    // === Utility Methods ===

    public static OBJModel getModel(String modelId) {
        return modelId != null ? ALL_MODELS.get(modelId) : null;
    }
    
    /**
     * Get all loaded model IDs.
     * 
     * @return Set of all model IDs
     */
    public static Set<String> getAllModelIds() {
        // This is a read-only view of the live key set, so it reflects later loads and cleanup.
        return Collections.unmodifiableSet(ALL_MODELS.keySet());
    }
    
    /**
     * Get statistics about the model registry.
     * 
     * @return Human-readable statistics string
     */
    public static String getStatistics() {
        return String.format(
            "Central Model Registry Statistics:\n" +
            "  - Initialized: %s\n" +
            "  - Total Models: %d\n" +
            "  - Block Assignments: %d\n" +
            "  - Item Assignments: %d\n" +
            "  - Entity Assignments: %d\n" +
            "  - Player Assignments: %d\n" +
            "  - Transient Player Models: %d\n" +
            "  - Failed Loads: %d\n" +
            "  - Load Time: %dms\n" +
            "  - Estimated Memory: %d MB",
            INITIALIZED,
            ALL_MODELS.size(),
            BLOCK_MODELS.size(),
            ITEM_MODELS.size(),
            ENTITY_MODELS.size(),
            PLAYER_MODELS.size(),
            TRANSIENT_PLAYER_MODELS.size(),
            FAILED_LOADS,
            TOTAL_LOAD_TIME_MS,
            estimateMemoryUsage()
        );
    }
    
    private static long estimateMemoryUsage() {
        long totalTriangles = 0;
        for (OBJModel model : ALL_MODELS.values()) {
            totalTriangles += model.getTriangleCount();
        }
        for (TransientPlayerModel model : TRANSIENT_PLAYER_MODELS.values()) {
            // Transient models are counted separately because they are not in ALL_MODELS.
            totalTriangles += model.model().getTriangleCount();
        }
        // Rough estimate: 100 bytes per triangle
        return (totalTriangles * 100) / (1024 * 1024);
    }
    
    /**
     * Clear all models and assignments.
     * WARNING: This will remove all loaded models!
     */
    public static void cleanup() {
        LOGGER.info("Cleaning up Central Model Registry...");
        
        ALL_MODELS.clear();
        BLOCK_MODELS.clear();
        ITEM_MODELS.clear();
        ENTITY_MODELS.clear();
        PLAYER_MODELS.clear();
        TRANSIENT_PLAYER_MODELS.clear();
        
        // Resetting these flags and the latch lets initializeAtGameStart run a full load again.
        INITIALIZED = false;
        LOADING = false;
        LOADING_LATCH = null;
        FAILED_LOADS = 0;
        TOTAL_LOAD_TIME_MS = 0;
        
        LOGGER.info("Model Registry cleaned up");
    }
}
