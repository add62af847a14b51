/*
 * Runs the startup sequence once, in a fixed order on the calling thread: directories,
 * imported-model registration and config loading, client-only vanilla model blocking and OBJ model
 * loading, renderer preload, animation baking, client-only Model Apply setup, behavior handlers,
 * player model sync, and a final status log. Most steps run inside private helpers that catch
 * Exception and only log a warning, so a failing step does not stop the ones after it. bootstrap,
 * isInitialized, getBootTimeMs and reset share the INITIALIZED flag and START_TIME, and only reset
 * lets the sequence run again.
 */
package com.draritix.objanim.common.bootstrap;

import com.draritix.objanim.client.ModelOverrideHandler;
import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CentralModelRegistry;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.ImportFolderManager;
import com.draritix.objanim.common.ImportModelRegistrationBootLoader;
import com.draritix.objanim.common.ModelApplySystem;
import com.draritix.objanim.common.ModelConfigurationApplier;
import com.draritix.objanim.common.ModModelRegistry;
import com.draritix.objanim.common.ModelReplacementRegistry;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.VanillaModelBlocker;
import com.draritix.objanim.common.animation.AnimationStateCache;
import com.draritix.objanim.common.behavior.BehaviorEventHandler;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.network.PlayerModelSyncManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/** Central bootstrap manager - initializes all systems at game start */
public class CleanBootstrapManager {
    
    private static final Logger LOGGER = Logger.getLogger(CleanBootstrapManager.class.getName());
    
    /**
     * Volatile so isInitialized on another thread sees the write. It is set at the end of a run
     * even when that run failed.
     */
    private static volatile boolean INITIALIZED = false;
    /**
     * Stamped when a run starts; both the logged duration and getBootTimeMs measure from this
     * value.
     */
    private static long START_TIME = 0;
    
    private CleanBootstrapManager() {} // Prevent instantiation
    
    /**
     * Run complete bootstrap sequence
     */
    public static synchronized void bootstrap() {
        // Because the method is synchronized, a concurrent second caller waits and then returns
        // here. Once the flag is set, later calls do nothing until reset clears it.
        if (INITIALIZED) {
            LOGGER.info("[CleanBootstrap] Already initialized, skipping");
            return;
        }
        
        START_TIME = System.currentTimeMillis();

        try {
            LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.info("🚀 CLEAN BOOTSTRAP START");
            LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            
            // 1. Ensure directories
            LOGGER.info("📁 STEP 1: Ensuring directory structure...");
            // Directory failures are only logged, so later steps still run even if the folders
            // could not be created.
            ensureDirectories();
            
            // 2. Load configuration
            LOGGER.info("📝 STEP 2: Loading configuration...");
            // Imported models are registered before configurations are read, and the ConfigManager
            // cache is filled last. The helper stops at the first failing phase, prints the stack
            // trace and returns normally.
            loadConfiguration();
            
            // 3. Initialize vanilla model blocking AFTER config is loaded (client-only)
            if (FMLEnvironment.dist == Dist.CLIENT) {
                LOGGER.info("🚫 STEP 3: Initializing VanillaModelBlocker...");
                // Unlike the other steps, this call has no local try. An exception here reaches
                // the outer catch, skips steps 4 to 11 and still marks the bootstrap as done.
                VanillaModelBlocker.initialize();
            } else {
                LOGGER.info("STEP 3: Vanilla model blocking skipped on dedicated server");
            }
            
            // 4. Load models
            LOGGER.info("📦 STEP 4: Loading OBJ models...");
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // On a dedicated server no render models are loaded, so the configuration-apply,
                // save and registry-rebuild phases inside loadModels are skipped as well.
                loadModels();
            } else {
                LOGGER.info("STEP 4: OBJ render-model registry skipped on dedicated server; authoritative collision BVHs remain available");
            }
            
            // 5. Legacy direct model-to-VBO baking is skipped.
            LOGGER.info("🍰 STEP 5: Legacy VBO baking skipped; active renderer cache is on-demand");
            
            // 6. Initialize renderer
            LOGGER.info("🎨 STEP 6: Pre-loading models for renderer...");
            // initializeRenderer checks the side again itself, so on a server it only logs that it
            // skipped.
            initializeRenderer();
            
            // 7. Initialize animation system
            LOGGER.info("⚙️  STEP 7: Initializing animation engine...");
            initializeAnimationEngine();
            
            // 8. Initialize Model Apply System (client-only)
            if (FMLEnvironment.dist == Dist.CLIENT) {
                LOGGER.info("🎭 STEP 8: Initializing Model Apply System...");
                initializeModelApplySystem();
            } else {
                LOGGER.info("STEP 8: Model Apply System skipped on dedicated server");
            }
            
            // 9. Initialize Behavior System
            LOGGER.info("🎯 STEP 9: Initializing Behavior System...");
            initializeBehaviorSystem();

            LOGGER.info("👤 STEP 10: Initializing Player Model Sync System...");
            initializePlayerModelSync();

            // 11. Verify systems
            LOGGER.info("✅ STEP 11: Validating systems...");
            // Validation only logs animation cache statistics and checks nothing that could fail
            // the bootstrap.
            validateAll();
            
            // Reached only when no exception escaped. The elapsed time logged below is the
            // duration of this run.
            INITIALIZED = true;
            long elapsedTime = System.currentTimeMillis() - START_TIME;
            
            LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.info("✅ BOOTSTRAP COMPLETE in " + elapsedTime + "ms");
            LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            
        } catch (Exception e) {
            // The stack trace goes to standard error rather than through the logger.
            LOGGER.severe("[CleanBootstrap] FATAL ERROR: " + e.getMessage());
            e.printStackTrace();
            INITIALIZED = true; // Mark as done to prevent retry
        }
    }
    
    private static void ensureDirectories() throws Exception {
        try {
            // Resolved under the loader's config directory. createDirectories also creates missing
            // parents and does nothing if the folder already exists.
            Path configPath = FMLPaths.CONFIGDIR.get().resolve("objanim");
            Files.createDirectories(configPath.resolve("customsound"));
            ImportFolderManager.ensureImportDirs();
            LOGGER.info("✅ Directory structure ensured");
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Directory creation warning: " + e.getMessage());
        }
    }
    
    private static void loadConfiguration() throws Exception {
        try {
            // PHASE 1: Register imported models from import folder FIRST
            LOGGER.info("🎯 Registering imported models from import folder...");
            ImportModelRegistrationBootLoader.registerAllImportModels();
            ModModelRegistry.getInstance().initialize();
            LOGGER.info("✅ Imported models registered");
            
            // PHASE 2: Load all model configurations from disk into in-memory registry
            ConfigDataBootstrapLoader.loadAllConfigurations();
            LOGGER.info("✅ Model configurations loaded into registry");
            
            // PHASE 3: Bootstrap-load all configs from disk into ConfigManager cache
            LOGGER.info("📥 Loading all configs into ConfigManager cache...");
            ConfigManager.getInstance().bootstrapLoadAllConfigs();
            LOGGER.info("✅ ConfigManager cache populated");
            
            // NOTE: Model settings are applied by ModelConfigurationApplier after models are loaded
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Configuration loading warning: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private static void loadModels() throws Exception {
        try {
            // PHASE 1: Initialize model replacement registry
            ModelReplacementRegistry.getInstance().initialize();
            LOGGER.info("✅ ModelReplacementRegistry initialized");
            
            // PHASE 2: Load models into central model storage/registry
            CentralModelRegistry.initializeAtGameStart();
            LOGGER.info("✅ Models loaded via CentralModelRegistry");
            
            // PHASE 3: Apply model configurations to loaded models
            ModelConfigurationApplier.applyAllConfigurations();
            LOGGER.info("✅ Model configurations applied to loaded models");
            
            // PHASE 4: Save unified config for any changes made during model initialization
            UnifiedConfigManager.save();
            LOGGER.info("✅ Unified config saved with loaded models");
            
            // PHASE 5: Rebuild registry config so it stays in sync with unified config
            ConfigManager.getInstance().rebuildRegistry();
            LOGGER.info("✅ Registry config rebuilt with loaded models");
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Model loading warning: " + e.getMessage());
        }
    }
    
    private static void initializeRenderer() throws Exception {
        try {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ModelOverrideHandler.initializeAtBootstrap();
                LOGGER.info("✅ Renderer initialized with pre-loaded models");
            } else {
                LOGGER.info("⏭️  Skipping renderer init on server side");
            }
        } catch (Exception e) {
            LOGGER.warning("⚠️  Renderer initialization warning: " + e.getMessage());
        }
    }
    
    private static void initializeAnimationEngine() throws Exception {
        try {
            // Initialize animation state cache
            AnimationStateCache.clearAllCaches();
            LOGGER.info("✅ Animation state cache initialized");
            
            // PHASE: Bake all animations from configs into the animation baker
            LOGGER.info("🍰 Baking all animations from configs...");
            AnimationBaker.bakeAllAnimations();
            LOGGER.info("✅ Animation baking complete");
            
            LOGGER.info("✅ Keyframe animation engine ready");
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Animation engine warning: " + e.getMessage());
        }
    }
    
    private static void initializeModelApplySystem() throws Exception {
        try {
            // Initialize the Model Apply System
            ModelApplySystem.initialize();
            
            ModelApplySystem.getStatistics();
            LOGGER.info("✅ Model Apply System initialized - ready for runtime injection");
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Model Apply System warning: " + e.getMessage());
        }
    }
    
    private static void initializeBehaviorSystem() throws Exception {
        try {
            // Initialize the Behavior System
            BehaviorEventHandler.initialize();
            
            LOGGER.info("✅ Behavior System initialized");
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Behavior System warning: " + e.getMessage());
        }
    }

    private static void initializePlayerModelSync() throws Exception {
        try {
            // Initialize PlayerModelSyncManager
            PlayerModelSyncManager.getInstance();
            LOGGER.info("✅ PlayerModelSyncManager initialized");

            // Load existing player models from config folder
            int[] playerModelsLoaded = {0};
            try {
                // This path is relative to the process working directory and is not resolved
                // through FMLPaths like the directories in ensureDirectories.
                Path playersDir = Paths.get("config/objanim/models/players");
                if (Files.exists(playersDir)) {
                    // Depth 1 visits the directory itself and its direct children only.
                    // Try-with-resources closes the stream and its directory handles.
                    try (Stream<Path> walk = Files.walk(playersDir, 1)) {
                        walk
                            .filter(p -> p.toString().endsWith(".json"))
                            .forEach(p -> {
                                try {
                                    // Load player model from disk and inject via PlayerModelSyncManager
                                    String fileName = p.getFileName().toString();
                                    // The file name without ".json" is passed on as the player id,
                                    // so "abc.json" gives "abc". replace removes every occurrence,
                                    // not only the suffix.
                                    String playerUuid = fileName.replace(".json", "");
                                    // Every file is loaded with the STEVE model type.
                                    UnifiedModelConfig config =
                                        ConfigManager.getInstance().loadModelConfig(playerUuid,
                                            UnifiedModelConfig.ModelType.STEVE);
                                    // A null config is skipped without a warning and is not
                                    // counted.
                                    if (config != null) {
                                        PlayerModelSyncManager.getInstance()
                                            .receivePlayerModelFromServer(playerUuid, config);
                                        playerModelsLoaded[0]++;
                                        LOGGER.fine("  Loaded player model: " + playerUuid);
                                    }
                                } catch (Exception e) {
                                    // A failure is logged per file, and the walk continues with
                                    // the remaining files.
                                    LOGGER.warning("  Failed to load player model: " + p + " - " + e.getMessage());
                                }
                            });
                    }
                    // Counts only configs that loaded non-null and were handed to the sync
                    // manager.
                    LOGGER.info("✅ Loaded " + playerModelsLoaded[0] + " player models from config");
                } else {
                    LOGGER.info("  No player models directory found (will be created on first save)");
                }
            } catch (Exception e) {
                // Reached when the walk itself fails; the loaded count is then not logged.
                LOGGER.warning("  Failed to load player models: " + e.getMessage());
            }

        } catch (Exception e) {
            LOGGER.warning("⚠️  Player Model Sync warning: " + e.getMessage());
        }
    }
    
    private static void validateAll() throws Exception {
        try {
            StringBuilder status = new StringBuilder();
            status.append("\n📊 BOOTSTRAP STATUS:\n");
            status.append("  Animation Cache: ").append(AnimationStateCache.getStats()).append("\n");
            
            LOGGER.info(status.toString());
            
        } catch (Exception e) {
            LOGGER.warning("⚠️  Validation warning: " + e.getMessage());
        }
    }
    
    /**
     * Check if bootstrap is complete
     */
    public static boolean isInitialized() {
        return INITIALIZED;
    }
    
    /**
     * Get boot time in milliseconds
     */
    public static long getBootTimeMs() {
        // Returns the time since the last run began, which keeps growing after completion rather
        // than equaling the logged duration. It returns 0 until the flag is set.
        return INITIALIZED ? System.currentTimeMillis() - START_TIME : 0;
    }
    
    /**
     * Reset bootstrap state
     */
    public static void reset() {
        // Clears the flag and start time and empties the animation caches, so the next bootstrap
        // call runs every step again.
        INITIALIZED = false;
        START_TIME = 0;
        AnimationStateCache.clearAllCaches();
    }
}
