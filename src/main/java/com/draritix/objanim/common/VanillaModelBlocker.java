package com.draritix.objanim.common;

import com.draritix.objanim.client.render.CustomOBJEntityRenderer;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Vanilla Model Blocker for ObjAnim
 * 
 * This class prevents Minecraft from loading and rendering vanilla models
 * when custom OBJ models are configured for entities, blocks, or items.
 * 
 * Functions:
 * - Block vanilla block models from loading
 * - Block vanilla entity models from rendering
 * - Block vanilla item models from displaying
 * - Dynamically apply custom models when vanilla models are blocked
 */
public class VanillaModelBlocker {
    
    private static final Logger LOGGER = LogManager.getLogger("VanillaModelBlocker");
    
    // Store which vanilla models are blocked
    private static final Set<String> blockedEntityModels = ConcurrentHashMap.newKeySet();
    private static final Set<String> blockedBlockModels = ConcurrentHashMap.newKeySet();
    private static final Set<String> blockedItemModels = ConcurrentHashMap.newKeySet();
    private static final Set<String> blockedPlayerModels = ConcurrentHashMap.newKeySet();
    
    // Store model replacements
    private static final Map<String, String> entityModelMappings = new ConcurrentHashMap<>();
    private static final Map<String, String> blockModelMappings = new ConcurrentHashMap<>();
    private static final Map<String, String> itemModelMappings = new ConcurrentHashMap<>();
    private static final Map<String, String> playerModelMappings = new ConcurrentHashMap<>();
    
    // State tracking
    private static int totalBlocked = 0;
    private static int totalApplied = 0;
    private static int modelLoadAttempts = 0;
    private static boolean initialized = false;
    
    // ===== INITIALIZATION =====
    
    /**
     * Register entity to block from loading vanilla models
     */
    public static void registerEntityBlock(String entityKey) {
        blockedEntityModels.add(entityKey);
        // The default path turns every ":" into a directory separator, so "minecraft:zombie"
        // becomes "objanim:models/entities/minecraft/zombie.obj". putIfAbsent keeps any path that
        // is already mapped, including one loaded from config.
        String defaultPath = "objanim:models/entities/" + entityKey.replace(":", "/") + ".obj";
        // A later config load uses put, so a configured path replaces this default.
        entityModelMappings.putIfAbsent(entityKey, defaultPath);
        LOGGER.debug("Registered entity block: {}", entityKey);
    }
    
    /**
     * Register block to block from loading vanilla block models
     */
    public static void registerBlockBlock(String blockKey) {
        blockedBlockModels.add(blockKey);
        // "minecraft:stone" becomes "objanim:models/blocks/minecraft/stone.obj". An existing
        // mapping is kept.
        String defaultPath = "objanim:models/blocks/" + blockKey.replace(":", "/") + ".obj";
        blockModelMappings.putIfAbsent(blockKey, defaultPath);
        LOGGER.debug("Registered block block: {}", blockKey);
    }
    
    /**
     * Register item to block from loading vanilla item models
     */
    public static void registerItemBlock(String itemKey) {
        blockedItemModels.add(itemKey);
        // Same rule as for entities, but under models/items.
        String defaultPath = "objanim:models/items/" + itemKey.replace(":", "/") + ".obj";
        itemModelMappings.putIfAbsent(itemKey, defaultPath);
        LOGGER.debug("Registered item block: {}", itemKey);
    }
    
    /**
     * Register player model to block
     */
    public static void registerPlayerBlock(String playerKey) {
        blockedPlayerModels.add(playerKey);
        // Same rule as for entities, but under models/player.
        String defaultPath = "objanim:models/player/" + playerKey.replace(":", "/") + ".obj";
        playerModelMappings.putIfAbsent(playerKey, defaultPath);
        LOGGER.debug("Registered player block: {}", playerKey);
    }
    
    // ===== INITIALIZATION & SETUP =====
    
    /**
     * Initialize the model blocker
     * Loads all model mappings and blocks from config manager
     */
    public static synchronized void initialize() {
        // The flag is set only after every step returns. A thrown exception leaves it false, so a
        // later call runs the whole setup again.
        if (initialized) {
            LOGGER.warn("[VanillaModelBlocker] Already initialized, skipping...");
            return;
        }
        
        // Both load steps catch their own exceptions. Initialization still completes with whatever
        // mappings were read before a failure.
        try {
            LOGGER.debug("[VanillaModelBlocker] ◆ INITIALIZING VANILLA MODEL BLOCKER");
            
            // Load model mappings from config manager
            loadModelMappingsFromConfig();
            
            // Register blocked models based on mappings
            registerBlockedModels();
            
            // Log the Mixin setup
            verifyMixinInjection();
            
            initialized = true;
            LOGGER.debug("[VanillaModelBlocker] ✓ INITIALIZATION COMPLETE");
            // Player mappings are not counted in this sum.
            LOGGER.debug("[VanillaModelBlocker] Total blocked: {} | Registered mappings: {} (E:{} + B:{} + I:{})",
                totalBlocked,
                entityModelMappings.size() + blockModelMappings.size() + itemModelMappings.size(),
                entityModelMappings.size(),
                blockModelMappings.size(),
                itemModelMappings.size()
            );
        } catch (Exception e) {
            LOGGER.error("[VanillaModelBlocker] ✗ INITIALIZATION FAILED", e);
            throw new RuntimeException("Failed to initialize VanillaModelBlocker", e);
        }
    }
    
    /**
     * Load all model mappings from ConfigManager registries
     * This populates blockModelMappings, entityModelMappings, etc.
     */
    private static void loadModelMappingsFromConfig() {
        try {
            LOGGER.debug("[VanillaModelBlocker] 📥 Loading model mappings from Config System...");
            
            // Load block model mappings
            Map<String, UnifiedModelConfig> blockConfigs = ConfigManager.getInstance().getBlockConfigs();
            for (Map.Entry<String, UnifiedModelConfig> entry : blockConfigs.entrySet()) {
                String blockName = entry.getKey();  // blockName may already be in format "objanim:blockName"
                UnifiedModelConfig config = entry.getValue();
                // Entries with no config or an empty model path are skipped. They get no mapping,
                // so registerBlockedModels does not block them.
                if (config != null && config.getModelPath() != null && !config.getModelPath().isEmpty()) {
                    // Ensure key is in canonical format
                    String canonicalKey = blockName.contains(":") ? blockName : blockName.replaceFirst("_", ":");
                    // put replaces a default path set earlier by registerBlockBlock for the same
                    // key.
                    blockModelMappings.put(canonicalKey, config.getModelPath());
                    LOGGER.debug("[VanillaModelBlocker] ✅ Block: {} -> {}", canonicalKey, config.getModelPath());
                }
            }
            
            // Load entity model mappings
            Map<String, UnifiedModelConfig> entityConfigs = ConfigManager.getInstance().getEntityConfigs();
            for (Map.Entry<String, UnifiedModelConfig> entry : entityConfigs.entrySet()) {
                String entityName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config != null && config.getModelPath() != null && !config.getModelPath().isEmpty()) {
                    String canonicalKey = entityName.contains(":") ? entityName : entityName.replaceFirst("_", ":");
                    entityModelMappings.put(canonicalKey, config.getModelPath());
                    LOGGER.debug("[VanillaModelBlocker] ✅ Entity: {} -> {}", canonicalKey, config.getModelPath());
                }
            }
            
            // Load item model mappings
            Map<String, UnifiedModelConfig> itemConfigs = ConfigManager.getInstance().getItemConfigs();
            for (Map.Entry<String, UnifiedModelConfig> entry : itemConfigs.entrySet()) {
                String itemName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config != null && config.getModelPath() != null && !config.getModelPath().isEmpty()) {
                    String canonicalKey = itemName.contains(":") ? itemName : itemName.replaceFirst("_", ":");
                    itemModelMappings.put(canonicalKey, config.getModelPath());
                    LOGGER.debug("[VanillaModelBlocker] ✅ Item: {} -> {}", canonicalKey, config.getModelPath());
                }
            }
            
            // Load player model mappings
            Map<String, UnifiedModelConfig> playerConfigs = ConfigManager.getInstance().getSteveConfigs();
            for (Map.Entry<String, UnifiedModelConfig> entry : playerConfigs.entrySet()) {
                String playerName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config != null && config.getModelPath() != null && !config.getModelPath().isEmpty()) {
                    // Player keys are stored exactly as configured, with no underscore-to-colon
                    // conversion.
                    playerModelMappings.put(playerName, config.getModelPath());
                    LOGGER.debug("[VanillaModelBlocker] ✅ Player: {} -> {}", playerName, config.getModelPath());
                }
            }
            
            LOGGER.debug("[VanillaModelBlocker] 📊 Loaded: {} entities, {} blocks, {} items, {} players",
                entityModelMappings.size(),
                blockModelMappings.size(),
                itemModelMappings.size(),
                playerModelMappings.size()
            );
        } catch (Exception e) {
            // Categories read before the failure stay loaded. Later categories stay empty.
            LOGGER.error("[VanillaModelBlocker] ❌ Failed to load model mappings: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Register all blocked models based on current mappings
     */
    private static void registerBlockedModels() {
        // This must run after loadModelMappingsFromConfig, because each blocked set is filled from
        // the mapping keys. Keys added earlier through the register methods remain in the sets
        // too.
        try {
            LOGGER.debug("[VanillaModelBlocker] Registering blocked vanilla models...");
            
            // Register all unique entity mappings
            blockedEntityModels.addAll(entityModelMappings.keySet());
            // The full set size is added, including keys registered before initialize. Because
            // initialize runs once, each key is counted once.
            totalBlocked += blockedEntityModels.size();
            
            // Register all unique block mappings
            blockedBlockModels.addAll(blockModelMappings.keySet());
            totalBlocked += blockedBlockModels.size();
            
            // Register all unique item mappings
            blockedItemModels.addAll(itemModelMappings.keySet());
            totalBlocked += blockedItemModels.size();
            
            // Register all unique player mappings
            blockedPlayerModels.addAll(playerModelMappings.keySet());
            totalBlocked += blockedPlayerModels.size();
            
            LOGGER.debug("[VanillaModelBlocker] Blocked {} total vanilla models (E:{} B:{} I:{} P:{})",
                totalBlocked,
                blockedEntityModels.size(),
                blockedBlockModels.size(),
                blockedItemModels.size(),
                blockedPlayerModels.size()
            );
        } catch (Exception e) {
            LOGGER.warn("[VanillaModelBlocker] Failed to register blocked models: {}", e.getMessage());
        }
    }
    
    /**
     * Log the Mixin setup
     * Mixins are configured in objanim.mixins.json
     */
    private static void verifyMixinInjection() {
        LOGGER.debug("[VanillaModelBlocker] ✓ Mixin system ready (configured in objanim.mixins.json)");
        LOGGER.debug("[VanillaModelBlocker] Mixins: EntityRendererMixin, BlockRendererMixin, ItemRendererMixin, ModelBakeryMixin");
    }
    
    // ===== MODEL BLOCKING LOGIC =====
    
    /**
     * Check if a vanilla model should be blocked
     */
    public static boolean shouldBlockModel(String modelId) {
        // Null is never blocked.
        if (modelId == null) {
            return false;
        }
        
        // Direct match first
        if (blockedEntityModels.contains(modelId) || 
            blockedBlockModels.contains(modelId) || 
            blockedItemModels.contains(modelId) ||
            blockedPlayerModels.contains(modelId)) {
            // Only positive matches are counted, once per call.
            modelLoadAttempts++;
            return true;
        }
        
        // Try normalized comparison - check if modelId matches any blocked key in canonical format
        String canonicalKey = normalizeToCanonicalKey(modelId);
        // When the canonical form equals the input, it was already checked above, so the second
        // lookup is skipped.
        if (canonicalKey != null && !canonicalKey.equals(modelId)) {
            // ModelId was not canonical, check canonical version
            if (blockedEntityModels.contains(canonicalKey) || 
                blockedBlockModels.contains(canonicalKey) || 
                blockedItemModels.contains(canonicalKey) ||
                blockedPlayerModels.contains(canonicalKey)) {
                modelLoadAttempts++;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Get the custom model path for a vanilla model
     * Returns the configured path, or null if none is configured
     * Checks both ConfigManager format (underscore) and canonical format (colon)
     */
    public static String getCustomModelMapping(String vanillaModelId) {
        if (vanillaModelId == null) {
            return null;
        }
        
        // Try exact match first
        String mapping = entityModelMappings.get(vanillaModelId);
        if (mapping == null) mapping = blockModelMappings.get(vanillaModelId);
        if (mapping == null) mapping = itemModelMappings.get(vanillaModelId);
        if (mapping == null) mapping = playerModelMappings.get(vanillaModelId);
        
        // If not found, try canonical key format (minecraft_block -> minecraft:block)
        if (mapping == null) {
            String canonicalKey = normalizeToCanonicalKey(vanillaModelId);
            if (canonicalKey != null && !canonicalKey.equals(vanillaModelId)) {
                // ModelId was not canonical, check canonical version
                mapping = entityModelMappings.get(canonicalKey);
                if (mapping == null) mapping = blockModelMappings.get(canonicalKey);
                if (mapping == null) mapping = itemModelMappings.get(canonicalKey);
                if (mapping == null) mapping = playerModelMappings.get(canonicalKey);
            }
        }
        
        // No auto-mapping - only explicit mappings are used
        
        if (mapping != null) {
            // This counts every successful lookup, not distinct models. Repeated queries for one
            // model increase it each time.
            totalApplied++;
        }
        return mapping;
    }
    
    /**
     * Convert underscore format to canonical colon format
     * Examples:
     *   "minecraft_block" -> "minecraft:block"
     *   "minecraft:block" -> "minecraft:block" (already canonical)
     *   "custom:obj_entity" -> "custom:obj_entity"
     */
    private static String normalizeToCanonicalKey(String key) {
        if (key == null) {
            return null;
        }
        
        // Already in canonical format (contains colon)
        if (key.contains(":")) {
            return key;
        }
        
        // In underscore format, convert to canonical
        if (key.contains("_")) {
            return key.replaceFirst("_", ":");
        }
        
        // Simple block name (no namespace), assume minecraft
        return "minecraft:" + key;
    }
    
    // ===== UTILITY METHODS =====
    
    /**
     * Check if any blocks have custom models configured
     */
    public static boolean hasAnyBlockOverrides() {
        // This is also true for keys added through registerBlockBlock, even if they have no config
        // entry.
        return !blockedBlockModels.isEmpty();
    }
    
    /**
     * Get unmodifiable views of blocked models
     */
    public static Set<String> getBlockedBlockModels() {
        // The view is backed by the live concurrent set, so later registrations show through it.
        return Collections.unmodifiableSet(blockedBlockModels);
    }
    
    public static Set<String> getBlockedEntityModels() {
        return Collections.unmodifiableSet(blockedEntityModels);
    }
    
    public static Set<String> getBlockedItemModels() {
        return Collections.unmodifiableSet(blockedItemModels);
    }
    
    /**
     * Get statistics for debugging/display
     */
    public static Map<String, Object> getStatistics() {
        // LinkedHashMap keeps the insertion order, so the display order is fixed.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("initialized", initialized);
        stats.put("totalBlocked", totalBlocked);
        stats.put("totalApplied", totalApplied);
        stats.put("modelLoadAttempts", modelLoadAttempts);
        stats.put("blockedEntities", blockedEntityModels.size());
        stats.put("blockedBlocks", blockedBlockModels.size());
        stats.put("blockedItems", blockedItemModels.size());
        // Coverage is the entity, block and item mapping count times 100, divided by totalBlocked.
        // For example, 3 mappings and 4 blocked gives "75.0%". Math.max avoids division by zero
        // before anything is blocked. Player mappings add to totalBlocked but not to the
        // numerator, and the value can exceed 100%.
        stats.put("mappingCoverage", String.format("%.1f%%", 
            (entityModelMappings.size() + blockModelMappings.size() + itemModelMappings.size()) * 100.0 / Math.max(totalBlocked, 1)
        ));
        return stats;
    }
    
    /**
     * Get detailed debug information
     */
    public static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n================== VANILLA MODEL BLOCKER DEBUG INFO ==================\n");
        sb.append("Status: ").append(initialized ? "ACTIVE" : "INACTIVE").append("\n");
        sb.append("Total Vanilla Models Blocked: ").append(totalBlocked).append("\n");
        sb.append("Total Models Applied: ").append(totalApplied).append("\n");
        sb.append("Model Load Attempts: ").append(modelLoadAttempts).append("\n");
        
        sb.append("\nBlocked Models:\n");
        sb.append("  Entities: ").append(blockedEntityModels.size()).append("\n");
        sb.append("  Blocks: ").append(blockedBlockModels.size()).append("\n");
        sb.append("  Items: ").append(blockedItemModels.size()).append("\n");
        
        sb.append("\nModel Mappings:\n");
        sb.append("  Entity Mappings: ").append(entityModelMappings.size()).append("\n");
        sb.append("  Block Mappings: ").append(blockModelMappings.size()).append("\n");
        sb.append("  Item Mappings: ").append(itemModelMappings.size()).append("\n");
        sb.append("=====================================================================\n");
        
        return sb.toString();
    }
    
    // ===== CUSTOM ENTITY RENDERER REGISTRATION =====
    
    /**
     * Register CustomOBJEntityRenderer for all blocked entities
     * 
     * This uses NeoForge's EntityRenderersEvent.RegisterRenderers to hook into
     * the entity renderer registration process
     * 
     * @param event The RegisterRenderers event from NeoForge
     */
    public static void registerCustomEntityRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        LOGGER.debug("[VanillaModelBlocker] 🎨 Registering custom entity renderers for {} blocked entities...", blockedEntityModels.size());
        
        int registered = 0;
        
        // Only keys present in the set when the event fires get a renderer. Keys loaded by
        // initialize are included only if it ran before this event.
        for (String entityKey : blockedEntityModels) {
            // Each key is handled on its own, so one failing key is logged and skipped without
            // stopping the rest.
            try {
                // Parse entity key to ResourceLocation
                // Format: "minecraft:creeper" or "zombies_player_unit" -> "zombies:player_unit"
                net.minecraft.resources.ResourceLocation entityRL = parseEntityKey(entityKey);
                
                if (entityRL == null) {
                    LOGGER.warn("[VanillaModelBlocker] ⚠ Could not parse entity key: {}", entityKey);
                    continue;
                }
                
                // Get entity type from registry
                net.minecraft.world.entity.EntityType<?> entityType = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(entityRL);
                
                if (entityType == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(entityRL)) {
                    LOGGER.warn("[VanillaModelBlocker] ⚠ Entity type not found in registry: {}", entityRL);
                    continue;
                }
                
                // Register CustomOBJEntityRenderer for this entity
                // Use inline renderer factory that captures entityKey in closure
                event.registerEntityRenderer(
                    entityType,
                    (net.minecraft.client.renderer.entity.EntityRendererProvider.Context ctx) -> {
                        // Each factory captures its own loop key, so every renderer is told which
                        // entity config it serves.
                        return new CustomOBJEntityRenderer(ctx, entityKey);
                    }
                );
                
                registered++;
                LOGGER.debug("[VanillaModelBlocker] ✅ Registered custom renderer for: {} ({})", entityKey, entityRL);
                
            } catch (Exception e) {
                LOGGER.error("[VanillaModelBlocker] ❌ Failed to register renderer for entity: {}", entityKey, e);
            }
        }
        
        LOGGER.debug("[VanillaModelBlocker] ✅ Registered {} custom entity renderers", registered);
    }
    
    /**
     * Parse entity key to ResourceLocation
     * Supports formats:
     *   - "minecraft:creeper" -> "minecraft:creeper"
     *   - "zombies_player_unit" -> "zombies:player_unit"
     *   - "creeper" -> "minecraft:creeper"
     */
    private static net.minecraft.resources.ResourceLocation parseEntityKey(String entityKey) {
        try {
            // If already in minecraft: or similar format, use directly
            if (entityKey.contains(":")) {
                return net.minecraft.resources.ResourceLocation.parse(entityKey);
            }
            
            // Otherwise, assume format "namespace_path"
            // Split at first underscore
            if (entityKey.contains("_")) {
                // Splitting with a limit of 2 keeps later underscores in the path:
                // "zombies_player_unit" becomes "zombies:player_unit".
                String[] parts = entityKey.split("_", 2);
                if (parts.length == 2) {
                    return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]);
                }
            }
            
            // Fallback: assume minecraft namespace
            return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", entityKey);
            
        } catch (Exception e) {
            // ResourceLocation rejects invalid namespace or path characters by throwing. The null
            // returned here makes the caller skip the key.
            LOGGER.error("[VanillaModelBlocker] Failed to parse entity key: {}", entityKey, e);
            return null;
        }
    }
}
