/*
 * Runs the model-configuration bootstrap for the mod. On the common-setup event it invokes two
 * other boot routines, then runs a chain of load, subsystem and validation phases on a background
 * task. On the load-complete event it waits for that task, then registers enabled models and
 * requests garbage collection. State lives in one lazily created instance whose initialized flag
 * and loadingFuture are shared between the two event handlers, so finalization does work only when
 * initialization ran first. Most phases read counts and entries from the ConfigManager and
 * ThumbnailConfigManager singletons and report them through java.util.logging rather than keeping
 * data of their own.
 */
package com.draritix.objanim.common.config;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.ThumbnailConfigManager;
import com.draritix.objanim.common.UnifiedBootLoader;
import com.draritix.objanim.common.bootstrap.CleanBootstrapManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Subscribes the static handlers below to the mod event bus for the "objanim" mod id, so the
 * loader takes part in setup without being registered by hand.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD)
public class ModelBootstrapLoader {
    private static final Logger LOGGER = Logger.getLogger(ModelBootstrapLoader.class.getName());
    /**
     * Lazily created shared instance; both event handlers reach the loader's state only through
     * getInstance.
     */
    private static ModelBootstrapLoader instance;
    /**
     * Set as soon as the background task is scheduled, not when it finishes; isInitialized
     * combines it with the future's completion.
     */
    private boolean initialized = false;
    /**
     * Handle for the asynchronous phase chain; it stays null until initializeBootstrap runs, and
     * while it is null finalizeBootstrap does nothing.
     */
    private CompletableFuture<Void> loadingFuture;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ModelBootstrapLoader getInstance() {
        if (instance == null) {
            instance = new ModelBootstrapLoader();
        }
        return instance;
    }
    
    /**
     * Runs during common setup: the two external bootstrap calls execute synchronously on the
     * calling thread in this order, and only after both return is the asynchronous phase chain
     * started.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("=== OBJAnim Model Bootstrap Starting ===");
        CleanBootstrapManager.bootstrap();
        UnifiedBootLoader.bootStrapAtStartup();
        getInstance().initializeBootstrap();
    }
    
    /**
     * Runs at load completion and blocks the event thread until the chain started during common
     * setup has finished.
     */
    @SubscribeEvent
    public static void onLoadComplete(FMLLoadCompleteEvent event) {
        getInstance().finalizeBootstrap();
    }
    
    /**
     * The guard turns a second call into a logged warning, so at most one loading future is
     * created per instance.
     */
    public void initializeBootstrap() {
        if (initialized) {
            LOGGER.warning("Bootstrap already initialized");
            return;
        }
        
        LOGGER.info("Starting model configuration bootstrap...");
        
        // runAsync without an executor runs the chain on the common ForkJoinPool. Phases run in
        // the listed order, and an Exception escaping any phase skips the remaining ones and is
        // logged here. The future therefore still completes normally, and finalizeBootstrap never
        // sees it as failed. The two thumbnail phases catch their own exceptions, so a failure
        // inside them does not stop the later phases.
        loadingFuture = CompletableFuture.runAsync(() -> {
            try {
                loadRegistryConfig();
                loadThumbnailConfig();
                loadAllModelConfigs();
                initializeSubsystems();
                initializeThumbnails();
                validateConfigurations();
                
                LOGGER.info("Bootstrap loading completed successfully");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Bootstrap loading failed", e);
            }
        });
        
        // Set on the calling thread right after scheduling, so getLoadingStatus can report
        // "Loading in progress..." while the task is still running.
        initialized = true;
    }
    
    /**
     * Waits on the future with get(), then registers models and triggers cache cleanup. If get()
     * throws, for example on interruption or cancellation, both follow-up steps are skipped and
     * only a severe log entry remains.
     */
    public void finalizeBootstrap() {
        if (loadingFuture != null) {
            try {
                loadingFuture.get();
                LOGGER.info("Bootstrap finalization completed");
                
                registerLoadedModels();
                optimizeCaches();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Bootstrap finalization failed", e);
            }
        }
    }
    
    /**
     * Phase 1 only reports: it reads the registry's model, texture and sound counts and its
     * vanilla overrides, then logs them. A null registry yields a warning, and the chain moves on
     * to the next phase.
     */
    private void loadRegistryConfig() {
        LOGGER.info("[Bootstrap] Phase 1: Loading registry configuration...");
        
        ConfigManager manager = ConfigManager.getInstance();
        RegistryConfig registry = manager.getRegistryConfig();
        
        if (registry != null) {
            // The three registry maps and the category index are used without null checks. A null
            // here throws, and the catch in initializeBootstrap then skips every remaining phase.
            int modelCount = registry.getModelRegistry().size();
            int textureCount = registry.getTextureRegistry().size();
            int soundCount = registry.getSoundRegistry().size();
            
            LOGGER.info(String.format("[Bootstrap] Registry loaded: %d models, %d textures, %d sounds",
                modelCount, textureCount, soundCount));
            
            Map<String, String> overrides = registry.getCategoryIndex().getVanillaOverrides();
            if (!overrides.isEmpty()) {
                LOGGER.info("[Bootstrap] Found " + overrides.size() + " vanilla overrides");
            }
        } else {
            LOGGER.warning("[Bootstrap] No registry configuration found");
        }
    }
    
    /**
     * Phase 2 asks the ConfigManager to load every config, logs the per-kind counts, then walks
     * the registry's sorted models and preloads each one with a positive load priority.
     */
    private void loadAllModelConfigs() {
        LOGGER.info("[Bootstrap] Phase 2: Loading all model configurations...");
        
        ConfigManager manager = ConfigManager.getInstance();
        manager.bootstrapLoadAllConfigs();
        
        int blocks = manager.getBlockConfigs().size();
        int items = manager.getItemConfigs().size();
        int entities = manager.getEntityConfigs().size();
        int players = manager.getSteveConfigs().size();
        
        LOGGER.info(String.format("[Bootstrap] Loaded configs: %d blocks, %d items, %d entities, %d players",
            blocks, items, entities, players));
        
        RegistryConfig registry = manager.getRegistryConfig();
        if (registry != null) {
            // Preloading follows the order of the list returned by getSortedModels. Entries with
            // priority 0 or below are neither logged nor preloaded; for example, priorities 5, 0
            // and -1 lead to one preload.
            List<RegistryConfig.ModelRegistryEntry> priorityModels = registry.getSortedModels();
            for (RegistryConfig.ModelRegistryEntry entry : priorityModels) {
                if (entry.getLoadPriority() > 0) {
                    LOGGER.info("[Bootstrap] Priority loading: " + entry.getModelId() + 
                        " (priority: " + entry.getLoadPriority() + ")");
                    preloadModel(entry);
                }
            }
        }
    }
    
    /**
     * Phase 3 runs four counting steps in a fixed order, all against the same ConfigManager
     * instance.
     */
    private void initializeSubsystems() {
        LOGGER.info("[Bootstrap] Phase 3: Initializing subsystems...");
        
        ConfigManager manager = ConfigManager.getInstance();
        
        initializeAnimations(manager);
        initializeSounds(manager);
        initializeBehaviors(manager);
        initializeTextures(manager);
        
        LOGGER.info("[Bootstrap] All subsystems initialized");
    }
    
    /**
     * Phase 4 loads each registry entry's config again through loadConfigForEntry and counts
     * problems. Each of these adds one warning: a missing config, an empty model path, an empty
     * main texture when a texture config exists, or an animation with a duration of zero or less.
     */
    private void validateConfigurations() {
        LOGGER.info("[Bootstrap] Phase 4: Validating configurations...");
        
        ConfigManager manager = ConfigManager.getInstance();
        RegistryConfig registry = manager.getRegistryConfig();
        
        if (registry == null) {
            LOGGER.warning("[Bootstrap] No registry to validate");
            return;
        }
        
        int errors = 0;
        int warnings = 0;
        
        // A missing config skips the remaining checks for that entry through continue, so it
        // counts as exactly one warning. By contrast, an entry with an empty model path and two
        // zero-duration animations adds three warnings.
        for (RegistryConfig.ModelRegistryEntry entry : registry.getModelRegistry().values()) {
            UnifiedModelConfig config = loadConfigForEntry(entry);
            
            if (config == null) {
                LOGGER.warning("[Bootstrap] Missing config for model: " + entry.getModelId());
                warnings++;
                continue;
            }
            
            if (config.getModelPath() == null || config.getModelPath().isEmpty()) {
                LOGGER.warning("[Bootstrap] No model path for: " + entry.getModelId());
                warnings++;
            }
            
            if (config.getTextureConfig() != null) {
                String mainTexture = config.getTextureConfig().getMainTexture();
                if (mainTexture == null || mainTexture.isEmpty()) {
                    LOGGER.warning("[Bootstrap] No main texture for: " + entry.getModelId());
                    warnings++;
                }
            }
            
            if (config.getAnimations() != null && !config.getAnimations().isEmpty()) {
                for (UnifiedModelConfig.AnimationData anim : config.getAnimations().values()) {
                    if (anim.getDuration() <= 0) {
                        LOGGER.warning("[Bootstrap] Invalid animation duration for: " + 
                            entry.getModelId() + " - " + anim.getAnimationName());
                        warnings++;
                    }
                }
            }
        }
        
        LOGGER.info(String.format("[Bootstrap] Validation complete: %d errors, %d warnings",
            errors, warnings));
        
        if (errors > 0) {
            LOGGER.severe("[Bootstrap] Critical errors found, some models may not load correctly");
        }
    }
    
    /**
     * Phase 1.5 logs the thumbnail totals and the size of each category when a config exists;
     * otherwise it asks the manager to create and save a default config. Any exception is logged
     * as a warning, and the chain continues.
     */
    private void loadThumbnailConfig() {
        LOGGER.info("[Bootstrap] Phase 1.5: Loading thumbnail configuration...");
        
        try {
            ThumbnailConfigManager thumbnailManager = ThumbnailConfigManager.getInstance();
            ThumbnailConfig config = thumbnailManager.getConfig();
            
            if (config != null) {
                int total = thumbnailManager.getThumbnailCount();
                int enabled = thumbnailManager.getEnabledCount();
                
                LOGGER.info(String.format("[Bootstrap] Thumbnail config loaded: %d total, %d enabled",
                    total, enabled));
                
                // Only the keys of this map are used. getOrDefault keeps the first entry seen for
                // each category, and LinkedHashMap keeps categories in first-seen order. For
                // example, entries in categories a, b, a produce the keys a then b.
                Map<String, ThumbnailConfig.ThumbnailEntry> byCategory = new LinkedHashMap<>();
                for (ThumbnailConfig.ThumbnailEntry entry : config.thumbnails.values()) {
                    String cat = entry.category;
                    byCategory.put(cat, byCategory.getOrDefault(cat, entry));
                }
                
                // The count for each category comes from config.getThumbnailsByCategory, not from
                // counting entries here.
                for (String category : byCategory.keySet()) {
                    Map<String, ThumbnailConfig.ThumbnailEntry> catEntries = 
                        config.getThumbnailsByCategory(category);
                    LOGGER.info(String.format("[Bootstrap] Thumbnails for %s: %d entries",
                        category, catEntries.size()));
                }
            } else {
                LOGGER.info("[Bootstrap] No thumbnail configuration found - creating default");
                ThumbnailConfigManager.getInstance().createDefaultAndSave();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Bootstrap] Error loading thumbnail config", e);
        }
    }
    
    /**
     * Phase 3.5 returns early when there is no config or the global enable flag is off. Otherwise
     * it may run legacy-suppression logging, then logs the enabled thumbnail count, then logs
     * which GUI targets are switched on.
     */
    private void initializeThumbnails() {
        LOGGER.info("[Bootstrap] Phase 3.5: Initializing thumbnail system...");
        
        try {
            ThumbnailConfigManager thumbnailManager = ThumbnailConfigManager.getInstance();
            ThumbnailConfig config = thumbnailManager.getConfig();
            
            if (config == null || !config.globalSettings.enabledGlobally) {
                LOGGER.info("[Bootstrap] Thumbnail system disabled");
                return;
            }
            
            if (config.globalSettings.suppressLegacyModels) {
                LOGGER.info("[Bootstrap] Suppressing legacy models in GUIs for thumbnails...");
                suppressLegacyModelRendering(thumbnailManager);
            }
            
            Map<String, ThumbnailConfig.ThumbnailEntry> allThumbnails = 
                thumbnailManager.getEnabledThumbnails();
            
            LOGGER.info(String.format("[Bootstrap] Registered %d thumbnails for GUI rendering",
                allThumbnails.size()));
            
            initializeGuiRendering(thumbnailManager);
            
            LOGGER.info("[Bootstrap] Thumbnail system initialized successfully");
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Bootstrap] Error initializing thumbnail system", e);
        }
    }
    
    /**
     * Changes no rendering state and only logs. Each entry that is both enabled and marked
     * disabledInGui is logged at fine level, and the same filter is counted again for the summary
     * line.
     */
    private void suppressLegacyModelRendering(ThumbnailConfigManager thumbnailManager) {
        try {
            ThumbnailConfig config = thumbnailManager.getConfig();
            
            for (ThumbnailConfig.ThumbnailEntry entry : config.thumbnails.values()) {
                if (entry.enabled && entry.disabledInGui) {
                    LOGGER.fine("[Bootstrap] Disabling UI rendering for legacy model: " + 
                        entry.registryId);
                }
            }
            
            LOGGER.info(String.format("[Bootstrap] Suppressed legacy models: %d items have " +
                    "thumbnails and will use them in GUIs", 
                config.thumbnails.values().stream()
                    .filter(entry -> entry.enabled && entry.disabledInGui)
                    .count()));
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Bootstrap] Error suppressing legacy models", e);
        }
    }
    
    /**
     * The four render flags are checked independently, so any combination produces between zero
     * and four log lines.
     */
    private void initializeGuiRendering(ThumbnailConfigManager thumbnailManager) {
        try {
            ThumbnailConfig config = thumbnailManager.getConfig();
            
            if (config.globalSettings.renderInGui) {
                LOGGER.info("[Bootstrap] Thumbnails enabled for GUIs");
            }
            
            if (config.globalSettings.renderInInventory) {
                LOGGER.info("[Bootstrap] Thumbnails enabled for Inventory");
            }
            
            if (config.globalSettings.renderInCrafting) {
                LOGGER.info("[Bootstrap] Thumbnails enabled for Crafting Table");
            }
            
            if (config.globalSettings.renderInShops) {
                LOGGER.info("[Bootstrap] Thumbnails enabled for Shops");
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Bootstrap] Error initializing GUI rendering", e);
        }
    }
    
    /**
     * Maps the entry's type string to a ModelType and delegates to ConfigManager.loadModelConfig.
     * Validation and preloading both go through here, so both load configs the same way.
     */
    private UnifiedModelConfig loadConfigForEntry(RegistryConfig.ModelRegistryEntry entry) {
        ConfigManager manager = ConfigManager.getInstance();
        
        UnifiedModelConfig.ModelType type = getModelTypeFromString(entry.getModelType());
        
        return manager.loadModelConfig(entry.getModelId(), type);
    }
    
    /**
     * Matching ignores case: "Player" and "steve" both become STEVE, and any unrecognized string
     * such as "mob" falls back to ENTITY. A null string throws NullPointerException from
     * toLowerCase.
     */
    private UnifiedModelConfig.ModelType getModelTypeFromString(String typeStr) {
        switch (typeStr.toLowerCase()) {
            case "block": return UnifiedModelConfig.ModelType.BLOCK;
            case "item": return UnifiedModelConfig.ModelType.ITEM;
            case "entity": return UnifiedModelConfig.ModelType.ENTITY;
            case "steve":
            case "player": return UnifiedModelConfig.ModelType.STEVE;
            default: return UnifiedModelConfig.ModelType.ENTITY;
        }
    }
    
    /**
     * Loads the entry's config, then hands it to caching and, when present, to texture and sound
     * preloading. Any exception is logged for that model alone, so one bad entry does not stop the
     * priority loop in loadAllModelConfigs.
     */
    private void preloadModel(RegistryConfig.ModelRegistryEntry entry) {
        try {
            UnifiedModelConfig config = loadConfigForEntry(entry);
            if (config != null) {
                cacheModelData(config);
                
                if (config.getTextureConfig() != null) {
                    preloadTextures(config.getTextureConfig());
                }
                
                if (config.getSoundConfig() != null) {
                    preloadSounds(config.getSoundConfig());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to preload model: " + entry.getModelId(), e);
        }
    }
    
    /**
     * Stores nothing and only writes a fine-level log line.
     */
    private void cacheModelData(UnifiedModelConfig config) {
        LOGGER.fine("[Bootstrap] Caching model data for: " + config.getModelId());
    }
    
    /**
     * Logs the main texture when it is set, then every part texture; the part-texture map is
     * iterated without a null check.
     */
    private void preloadTextures(UnifiedModelConfig.TextureConfig textureConfig) {
        if (textureConfig.getMainTexture() != null) {
            LOGGER.fine("[Bootstrap] Preloading texture: " + textureConfig.getMainTexture());
        }
        
        for (String texture : textureConfig.getPartTextures().values()) {
            LOGGER.fine("[Bootstrap] Preloading part texture: " + texture);
        }
    }
    
    /**
     * Logs the ambient sound when it is set, then every animation sound; the animation-sound map
     * is iterated without a null check.
     */
    private void preloadSounds(UnifiedModelConfig.SoundConfig soundConfig) {
        if (soundConfig.getAmbientSound() != null) {
            LOGGER.fine("[Bootstrap] Preloading sound: " + soundConfig.getAmbientSound());
        }
        
        for (String sound : soundConfig.getAnimationSounds().values()) {
            LOGGER.fine("[Bootstrap] Preloading animation sound: " + sound);
        }
    }
    
    /**
     * Sums over all four config maps: each config adds its animation count and its keyframe total.
     * For example, two block configs with 3 and 1 animations add 4 to animationCount.
     */
    private void initializeAnimations(ConfigManager manager) {
        LOGGER.info("[Bootstrap] Initializing animation system...");
        
        int animationCount = 0;
        int keyframeCount = 0;
        
        for (UnifiedModelConfig config : manager.getBlockConfigs().values()) {
            animationCount += processAnimations(config);
            keyframeCount += countKeyframes(config);
        }
        
        for (UnifiedModelConfig config : manager.getItemConfigs().values()) {
            animationCount += processAnimations(config);
            keyframeCount += countKeyframes(config);
        }
        
        for (UnifiedModelConfig config : manager.getEntityConfigs().values()) {
            animationCount += processAnimations(config);
            keyframeCount += countKeyframes(config);
        }
        
        for (UnifiedModelConfig config : manager.getSteveConfigs().values()) {
            animationCount += processAnimations(config);
            keyframeCount += countKeyframes(config);
        }
        
        LOGGER.info(String.format("[Bootstrap] Animation system initialized: %d animations, %d keyframes",
            animationCount, keyframeCount));
    }
    
    /**
     * Logs each animation name, then returns the animation map's size; a null map counts as 0.
     */
    private int processAnimations(UnifiedModelConfig config) {
        if (config.getAnimations() == null) {
            return 0;
        }
        
        for (UnifiedModelConfig.AnimationData anim : config.getAnimations().values()) {
            LOGGER.fine("[Bootstrap] Processing animation: " + 
                anim.getAnimationName() + " for " + config.getModelId());
        }
        
        return config.getAnimations().size();
    }
    
    /**
     * Counts keyframes across every part and every animation within each part. For example, one
     * part with animations of 3 and 5 frames plus a part with none gives 8. A null parts map, or a
     * null animation map on a part, adds 0.
     */
    private int countKeyframes(UnifiedModelConfig config) {
        if (config.getModelParts() == null) {
            return 0;
        }
        
        int count = 0;
        for (UnifiedModelConfig.ModelPartConfig part : config.getModelParts().values()) {
            if (part.getKeyframeAnimations() != null) {
                for (List<UnifiedModelConfig.KeyframeData> frames : 
                     part.getKeyframeAnimations().values()) {
                    count += frames.size();
                }
            }
        }
        
        return count;
    }
    
    /**
     * Only logs the sound registry size; nothing is logged when the registry or its sound map is
     * null.
     */
    private void initializeSounds(ConfigManager manager) {
        LOGGER.info("[Bootstrap] Initializing sound system...");
        
        RegistryConfig registry = manager.getRegistryConfig();
        if (registry != null && registry.getSoundRegistry() != null) {
            int soundCount = registry.getSoundRegistry().size();
            LOGGER.info("[Bootstrap] Sound system initialized with " + soundCount + " sounds");
        }
    }
    
    /**
     * Counts entity configs that have a non-null behavior config; block, item and player configs
     * are not counted.
     */
    private void initializeBehaviors(ConfigManager manager) {
        LOGGER.info("[Bootstrap] Initializing behavior system...");
        
        int behaviorCount = 0;
        
        for (UnifiedModelConfig config : manager.getEntityConfigs().values()) {
            if (config.getBehaviorConfig() != null) {
                behaviorCount++;
            }
        }
        
        LOGGER.info("[Bootstrap] Behavior system initialized with " + behaviorCount + " behaviors");
    }
    
    /**
     * Only logs the texture registry size; nothing is logged when the registry or its texture map
     * is null.
     */
    private void initializeTextures(ConfigManager manager) {
        LOGGER.info("[Bootstrap] Initializing texture system...");
        
        RegistryConfig registry = manager.getRegistryConfig();
        if (registry != null && registry.getTextureRegistry() != null) {
            int textureCount = registry.getTextureRegistry().size();
            LOGGER.info("[Bootstrap] Texture system initialized with " + textureCount + " textures");
        }
    }
    
    /**
     * Passes every model from registry.getEnabledModels to registerModel, then logs the total;
     * with no registry it returns without logging a count.
     */
    private void registerLoadedModels() {
        LOGGER.info("[Bootstrap] Registering loaded models...");
        
        ConfigManager manager = ConfigManager.getInstance();
        RegistryConfig registry = manager.getRegistryConfig();
        
        if (registry == null) {
            return;
        }
        
        List<RegistryConfig.ModelRegistryEntry> enabledModels = registry.getEnabledModels();
        
        for (RegistryConfig.ModelRegistryEntry entry : enabledModels) {
            registerModel(entry);
        }
        
        LOGGER.info("[Bootstrap] Registered " + enabledModels.size() + " models");
    }
    
    /**
     * Writes a fine-level log line with the model id and registry path, and nothing else.
     */
    private void registerModel(RegistryConfig.ModelRegistryEntry entry) {
        LOGGER.fine("[Bootstrap] Registering model: " + entry.getModelId() + 
            " as " + entry.getRegistryPath());
    }
    
    /**
     * System.gc only requests a collection, which the JVM may ignore. It runs on whatever thread
     * fires the load-complete event.
     */
    private void optimizeCaches() {
        LOGGER.info("[Bootstrap] Optimizing caches...");
        System.gc();
        LOGGER.info("[Bootstrap] Cache optimization completed");
    }
    
    /**
     * True only once initializeBootstrap has run and the future is done. Before setup it is false,
     * and during loading it is also false even though initialized is already true.
     */
    public boolean isInitialized() {
        return initialized && (loadingFuture == null || loadingFuture.isDone());
    }
    
    /**
     * The checks are ordered so the not-initialized case wins. "Loading complete" also covers a
     * chain whose phases logged a failure, because the catch lets the future complete normally.
     */
    public String getLoadingStatus() {
        if (!initialized) {
            return "Not initialized";
        }
        if (loadingFuture == null) {
            return "No loading task";
        }
        if (loadingFuture.isDone()) {
            return "Loading complete";
        }
        return "Loading in progress...";
    }
}
