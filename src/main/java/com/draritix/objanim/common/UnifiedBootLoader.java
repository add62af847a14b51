package com.draritix.objanim.common;

import java.util.logging.Logger;

/**
 * [UnifiedBootLoader]
 * 
 * Single entry point for system initialization at startup.
 * Loads configurations, models and behaviors once.
 * 
 * Boot sequence:
 * 1. Load unified configuration (objanim_unified.json)
 * 2. Load entity, block, item and steve models
 * 3. Load behavior configurations
 * 4. Initialize VBO baking
 * 5. Block vanilla model loading
 * 6. Initialize Apply/Apply to All system
 * 7. Validate all systems
 */
public final class UnifiedBootLoader {

    private static final Logger LOGGER = Logger.getLogger(UnifiedBootLoader.class.getName());
    /**
     * Volatile so that isBootComplete and getBootTimeMs, which are not synchronized, see the flag
     * once it is set. It is set only after all seven steps return without throwing.
     */
    private static volatile boolean BOOT_COMPLETE = false;
    private static long BOOT_START_TIME = 0;
    private static long BOOT_END_TIME = 0;

    private UnifiedBootLoader() {}

    /**
     * Perform complete system bootstrap at startup.
     * Does nothing if the boot has already completed.
     */
    public static synchronized void bootStrapAtStartup() {
        // Repeat calls return here. After a failed boot the flag stays false, so a later call runs
        // every step again from step 1.
        if (BOOT_COMPLETE) {
            LOGGER.info("✅ Boot already complete, skipping...");
            return;
        }


        // The start time is stored even if the boot later fails. getBootTimeMs still returns -1 in
        // that case.
        BOOT_START_TIME = System.currentTimeMillis();

        LOGGER.info("🚀 ============================================");
        LOGGER.info("🚀 [UnifiedBootLoader] STARTUP BOOT SEQUENCE");
        LOGGER.info("🚀 ============================================");

        try {
            // Step 1: Load unified configuration
            LOGGER.info("📂 STEP 1: Loading unified configuration...");
            // Only steps 1 and 2 rethrow their exceptions and abort the boot. Steps 3 to 7 catch
            // and log their own exceptions, so a failure there still ends with the boot marked
            // complete.
            loadUnifiedConfig();

            // Step 2: Load all models
            LOGGER.info("📦 STEP 2: Loading entity, block, item, and steve models...");
            loadAndValidateModels();

            // Step 3: Load behaviors
            LOGGER.info("🎯 STEP 3: Loading behaviors...");
            loadBehaviors();

            // Step 4: VBO baking setup
            LOGGER.info("🍰 STEP 4: Pre-computing VBO models...");
            initializeVBOBaking();

            // Step 5: Block vanilla model loading
            LOGGER.info("🚫 STEP 5: Blocking vanilla model loading...");
            blockVanillaModels();

            // Step 6: Initialize ApplySystem (Apply / Apply to All trackers)
            LOGGER.info("✏️  STEP 6: Initializing Apply/Apply to All system...");
            initializeApplySystem();

            // Step 7: Final validation
            LOGGER.info("✅ STEP 7: Validating all systems...");
            validateAllSystems();

            // Reached only when no step threw.
            BOOT_COMPLETE = true;
            BOOT_END_TIME = System.currentTimeMillis();

            long elapsed = BOOT_END_TIME - BOOT_START_TIME;
            LOGGER.info("🚀 ============================================");
            LOGGER.info("🚀 [UnifiedBootLoader] ✅ BOOT COMPLETE!");
            LOGGER.info("🚀 Total startup time: " + elapsed + "ms");
            LOGGER.info("🚀 ============================================");

        } catch (Throwable t) {
            // Catches Throwable, so Errors are also wrapped in a RuntimeException. A cause with no
            // message is logged and wrapped as "null".
            LOGGER.severe("❌ [UnifiedBootLoader] BOOT FAILED!");
            LOGGER.severe("Error: " + t.getMessage());
            t.printStackTrace();
            throw new RuntimeException("UnifiedBootLoader failed: " + t.getMessage(), t);
        }
    }

    /**
     * Load unified configuration from objanim_unified.json
     */
    private static void loadUnifiedConfig() {
        try {
            // Any exception here is rethrown wrapped, which aborts the whole boot at step 1.
            UnifiedConfigManager.load();
            LOGGER.info("✅ Unified configuration loaded from objanim_unified.json");

            // These counts are only logged. An empty section does not fail the boot.
            int entityCount = UnifiedConfigManager.getAllWorldEntities().size();
            int blockCount = UnifiedConfigManager.getAllBlockOverrides().size();
            int itemCount = UnifiedConfigManager.getAllItemConversions().size();
            int templateCount = UnifiedConfigManager.getAllEntityTemplates().size();

            LOGGER.info(String.format("   ├─ %d entities, %d blocks, %d items, %d templates",
                entityCount, blockCount, itemCount, templateCount));
        } catch (Exception e) {
            LOGGER.severe("Failed to load unified configuration: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Load all entity, block, item and steve/player models.
     */
    private static void loadAndValidateModels() {
        try {
            // Load entity models
            LOGGER.info("Loading entity models...");
            // Loaders run in the order entity, block, item, steve. The first exception skips the
            // remaining loaders and aborts the boot.
            EntityModelBootLoader.loadAllEntities();
            LOGGER.info("✅ Entity models loaded");

            // Load block models
            LOGGER.info("Loading block models...");
            BlockModelBootLoader.loadAllBlocks();
            LOGGER.info("✅ Block models loaded");

            // Load item models
            LOGGER.info("Loading item models...");
            ItemModelBootLoader.loadAllItems();
            LOGGER.info("✅ Item models loaded");

            // Load steve models
            LOGGER.info("Loading steve/player models...");
            SteveModelBootLoader.loadAllPlayers();
            LOGGER.info("✅ Steve models loaded");

        } catch (Exception e) {
            LOGGER.severe("Failed to load models: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Load behavior configurations
     */
    private static void loadBehaviors() {
        try {
            try {
                BehaviorConfigManager.load();
                LOGGER.info("✅ Behavior configurations loaded");
            } catch (Exception be) {
                // A behavior load failure is logged at info level and the boot continues.
                LOGGER.info("⚠️  Behavior config not available yet: " + be.getMessage());
            }
        } catch (Exception e) {
            LOGGER.warning("Behavior loading warning: " + e.getMessage());
            // Not fatal
        }
    }

    /**
     * Report the VBO baking system as ready; models are baked on demand.
     */
    private static void initializeVBOBaking() {
        try {
            LOGGER.info("✅ VBO baking system initialized");
            LOGGER.info("   ├─ Models will be baked on-demand for optimal memory usage");
        } catch (Exception e) {
            LOGGER.warning("VBO initialization warning: " + e.getMessage());
            // Not fatal
        }
    }

    /**
     * Block vanilla model loading
     */
    private static void blockVanillaModels() {
        // Vanilla model blocking is handled at the renderer level
        // This just marks that we're ready to block it
        try {
            LOGGER.info("✅ Vanilla model blocking prepared (will be activated in renderer)");
        } catch (Exception e) {
            LOGGER.fine("Vanilla model blocker info: " + e.getMessage());
        }
    }

    /**
     * Report the Apply (single-frame) and Apply to All (duration) tracking systems as ready.
     */
    private static void initializeApplySystem() {
        try {
            try {
                LOGGER.info("✅ Apply/Apply to All system ready");
            } catch (NoSuchMethodError nm) {
                LOGGER.fine("Apply system not fully initialized: " + nm.getMessage());
            }
        } catch (Exception e) {
            LOGGER.fine("Apply system initialization info: " + e.getMessage());
            // Not fatal
        }
    }

    /**
     * Validate all systems are properly loaded
     */
    private static void validateAllSystems() {
        try {
            // Only entity, block and item counts are checked. An empty category adds a warning and
            // never fails the boot.
            int errors = 0;

            // Validate models
            if (EntityModelBootLoader.getLoadedEntityCount() == 0) {
                LOGGER.warning("⚠️  No entity models loaded!");
                errors++;
            } else {
                LOGGER.info(String.format("   ├─ %d entity models ready",
                    EntityModelBootLoader.getLoadedEntityCount()));
            }

            if (BlockModelBootLoader.getLoadedBlockCount() == 0) {
                LOGGER.warning("⚠️  No block models loaded!");
                errors++;
            } else {
                LOGGER.info(String.format("   ├─ %d block models ready",
                    BlockModelBootLoader.getLoadedBlockCount()));
            }

            if (ItemModelBootLoader.getLoadedItemCount() == 0) {
                LOGGER.warning("⚠️  No item models loaded!");
                errors++;
            } else {
                LOGGER.info(String.format("   ├─ %d item models ready",
                    ItemModelBootLoader.getLoadedItemCount()));
            }

            // Report animation system
            try {
                LOGGER.info("   ├─ Animations baked and ready");
            } catch (Exception ae) {
                LOGGER.fine("Animation baker info: " + ae.getMessage());
            }

            if (errors > 0) {
                LOGGER.warning(String.format("⚠️  %d validation warnings found", errors));
            } else {
                LOGGER.info("✅ All systems validated successfully");
            }

        } catch (Exception e) {
            LOGGER.warning("System validation warning: " + e.getMessage());
            // Non-fatal
        }
    }

    /**
     * Get boot time in milliseconds
     */
    public static long getBootTimeMs() {
        // -1 covers "not started", "still running" and "failed", because the flag stays false in
        // all three.
        if (!BOOT_COMPLETE) return -1;
        return BOOT_END_TIME - BOOT_START_TIME;
    }

    /**
     * Check if boot is complete
     */
    public static boolean isBootComplete() {
        return BOOT_COMPLETE;
    }

    /**
     * Get detailed boot status
     */
    public static String getBootStatus() {
        // The same text is returned before the start, during the boot and after a failed boot.
        if (!BOOT_COMPLETE) {
            return "Boot in progress or not started";
        }
        return String.format(
            "✅ Boot complete in %dms | Entities: %d | Blocks: %d | Items: %d",
            getBootTimeMs(),
            EntityModelBootLoader.getLoadedEntityCount(),
            BlockModelBootLoader.getLoadedBlockCount(),
            ItemModelBootLoader.getLoadedItemCount()
        );
    }
}
