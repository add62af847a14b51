package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ModelApplySystem: High-level interface for all model application operations.
 * 
 * This system manages:
 * - Applying custom entity (NPC) models
 * - Applying custom block models
 * - Applying custom item models
 * - Fallback counting and statistics
 * 
 * Design:
 * - Wraps CustomModelResolver for entity, block and item models
 * - Wraps VanillaModelBlocker for model blocking
 * - Provides unified access point for all model operations
 * 
 * Initialization state is held in AtomicBooleans.
 */
public class ModelApplySystem {

    private static final Logger LOGGER = LogManager.getLogger("ModelApplySystem");

    // Initialization state
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static AtomicBoolean modelBakeryReady = new AtomicBoolean(false);

    // Statistics
    private static int entityModelsApplied = 0;
    private static int blockModelsApplied = 0;
    private static int itemModelsApplied = 0;
    private static int animationsHandled = 0;
    private static int customRendersCalls = 0;
    private static int fallbacksUsed = 0;

    /**
     * Initialize the model apply system.
     */
    public static synchronized void initialize() {
        // getAndSet checks and marks in one step, so under the method lock only the first caller
        // gets past it; later calls log a warning and return without running
        // VanillaModelBlocker.initialize again.
        if (initialized.getAndSet(true)) {
            LOGGER.warn("[ModelApplySystem] Already initialized, skipping...");
            return;
        }

        try {
            LOGGER.info("[ModelApplySystem] ◆ INITIALIZING MODEL APPLY SYSTEM");

            // Initialize core systems
            LOGGER.debug("[ModelApplySystem] CustomModelResolver is ready");

            // Initialize vanilla model blocker
            VanillaModelBlocker.initialize();

            // Mark model bakery as ready since we assume models are pre-loaded
            modelBakeryReady.set(true);
            // The bakery flag is set here without waiting for onModelBakeryInitialized, so
            // isReady() returns true as soon as initialize() succeeds.
            LOGGER.info("[ModelApplySystem] ✅ Model Bakery marked as ready (models pre-loaded)");

            LOGGER.info("[ModelApplySystem] ✓ INITIALIZATION COMPLETE");
            logSystemStatus();

        } catch (Exception e) {
            LOGGER.error("[ModelApplySystem] ✗ INITIALIZATION FAILED", e);
            // The flag is cleared before rethrowing so a later initialize() call can retry instead
            // of being turned away by the guard above.
            initialized.set(false);
            throw new RuntimeException("Failed to initialize ModelApplySystem", e);
        }
    }

    /**
     * Mark model bakery as ready.
     */
    public static void onModelBakeryInitialized() {
        // Exceptions are logged and not rethrown; if one happens before the set below,
        // modelBakeryReady keeps its earlier value.
        try {
            LOGGER.info("[ModelApplySystem] ◆ Model Bakery initialized, preparing custom models...");

            // Pre-load common models
            preLoadCommonModels();

            modelBakeryReady.set(true);
            LOGGER.info("[ModelApplySystem] ✓ Model Bakery ready, custom models prepared");

        } catch (Exception e) {
            LOGGER.error("[ModelApplySystem] Failed to prepare models on bakery init", e);
        }
    }

    /**
     * Warm up the resolver before models are used.
     */
    private static void preLoadCommonModels() {
        // Errors are only logged at debug level, so a failed warm-up never stops the caller from
        // marking the bakery ready.
        try {
            // For now, just warm up the cache statistics
            CustomModelResolver.getCacheStatistics();
            LOGGER.debug("[ModelApplySystem] Pre-loading common models...");

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Could not pre-load common models: {}", e.getMessage());
        }
    }

    /**
     * Check if a specific model should be intercepted/replaced.
     */
    public static boolean shouldBlockModel(Object modelLocation) {
        // Before initialization every model is reported as not blocked, so the vanilla model is
        // always used.
        if (!initialized.get()) {
            return false;
        }

        if (modelLocation == null) {
            return false;
        }

        try {
            // Matching uses the string form of the location, so any object whose toString() equals
            // a blocked id is treated the same way.
            String modelId = modelLocation.toString();
            return VanillaModelBlocker.shouldBlockModel(modelId);

        } catch (Exception e) {
            // Errors from the blocker count as "don't block" rather than propagating into model
            // loading.
            LOGGER.debug("[ModelApplySystem] Error checking if model should be blocked", e);
            return false;
        }
    }

    /**
     * Get custom entity model override for an entity.
     */
    public static EntityModel<?> getCustomEntityModel(Entity entity) {
        // A null result means the caller keeps the vanilla model. The same null comes back when
        // not initialized, for a null entity, when there is no override, or when resolution
        // throws.
        if (!initialized.get()) {
            return null;
        }

        if (entity == null) {
            return null;
        }

        try {
            EntityModel<?> customModel = CustomModelResolver.resolveEntityModel(entity);

            if (customModel != null) {
                entityModelsApplied++;
                LOGGER.debug("[ModelApplySystem] Applied custom entity model for: {}", entity.getClass().getSimpleName());
            } else {
                // Fallbacks are counted only after the early guards pass; returns for an
                // uninitialized system or a null entity leave the statistics untouched.
                fallbacksUsed++;
            }

            return customModel;

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Failed to get custom entity model", e);
            fallbacksUsed++;
            return null;
        }
    }

    /**
     * Get custom block model override for a block.
     */
    public static BakedModel getCustomBlockModel(Object modelLocation) {
        if (!initialized.get()) {
            return null;
        }

        if (modelLocation == null) {
            return null;
        }

        try {
            // For now, return null to keep vanilla model
            fallbacksUsed++;
            return null;

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Failed to get custom block model", e);
            fallbacksUsed++;
            return null;
        }
    }

    /**
     * Get custom block model override for a specific BlockState.
     */
    public static BakedModel getCustomBlockModelFromState(Object blockState) {
        if (!initialized.get()) {
            return null;
        }

        if (blockState == null) {
            return null;
        }

        try {
            BakedModel customModel = CustomModelResolver.resolveBlockModel(blockState);

            if (customModel != null) {
                blockModelsApplied++;
            } else {
                fallbacksUsed++;
            }

            return customModel;

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Failed to get custom block model from state", e);
            fallbacksUsed++;
            return null;
        }
    }

    /**
     * Get custom item model override for an item.
     */
    public static BakedModel getCustomItemModel(ItemStack itemStack) {
        if (!initialized.get()) {
            return null;
        }

        // An empty stack is rejected like null and is not counted as a fallback.
        if (itemStack == null || itemStack.isEmpty()) {
            return null;
        }

        try {
            BakedModel customModel = CustomModelResolver.resolveItemModel(itemStack);

            if (customModel != null) {
                itemModelsApplied++;
                LOGGER.debug("[ModelApplySystem] Applied custom item model for: {}", itemStack.getItem().toString());
            } else {
                fallbacksUsed++;
            }

            return customModel;

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Failed to get custom item model", e);
            fallbacksUsed++;
            return null;
        }
    }

    /**
     * Setup custom animation for an entity.
     * Custom animations are not handled here; always returns false.
     */
    public static boolean setupCustomAnimation(Entity entity, EntityModel<?> model, float limbSwing,
                                               float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                               float headPitch) {
        if (!initialized.get()) {
            return false;
        }

        if (entity == null || model == null) {
            return false;
        }

        return false;
    }

    /**
     * Handle custom model rendering during item sprite handling.
     * Only counts the call; always returns false.
     */
    public static boolean handleCustomItemRendering(Object atlasSprite, Object modelLists, boolean leftHanded, boolean isGuiRender) {
        if (!initialized.get()) {
            return false;
        }

        try {
            // Every call after initialization is counted, whatever the arguments, while the method
            // always returns false.
            customRendersCalls++;

            return false;

        } catch (Exception e) {
            LOGGER.debug("[ModelApplySystem] Error handling custom item rendering", e);
            return false;
        }
    }

    /**
     * Get current system statistics.
     */
    public static Map<String, Object> getStatistics() {
        // A new map is built on each call, so it is a snapshot and changing it does not affect the
        // counters.
        Map<String, Object> stats = new HashMap<>();
        stats.put("initialized", initialized.get());
        stats.put("modelBakeryReady", modelBakeryReady.get());
        stats.put("entityModelsApplied", entityModelsApplied);
        stats.put("blockModelsApplied", blockModelsApplied);
        stats.put("itemModelsApplied", itemModelsApplied);
        stats.put("animationsHandled", animationsHandled);
        stats.put("customRenderCalls", customRendersCalls);
        stats.put("fallbacksUsed", fallbacksUsed);
        // The total covers only entity, block and item applications; fallbacks and render calls
        // are excluded. For example, 3 entity, 2 block and 5 item models give 10.
        stats.put("totalModelsApplied", entityModelsApplied + blockModelsApplied + itemModelsApplied);
        return stats;
    }

    /**
     * Get detailed debug information for troubleshooting.
     */
    public static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n===================== MODEL APPLY SYSTEM DEBUG INFO =====================\n");
        sb.append("Status: ").append(initialized.get() ? "ACTIVE" : "INACTIVE").append("\n");
        sb.append("Model Bakery Ready: ").append(modelBakeryReady.get()).append("\n");
        sb.append("\nModels Applied:\n");
        sb.append("  Entities: ").append(entityModelsApplied).append("\n");
        sb.append("  Blocks: ").append(blockModelsApplied).append("\n");
        sb.append("  Items: ").append(itemModelsApplied).append("\n");
        sb.append("  Total: ").append(entityModelsApplied + blockModelsApplied + itemModelsApplied).append("\n");
        sb.append("\nOperations:\n");
        sb.append("  Animations Handled: ").append(animationsHandled).append("\n");
        sb.append("  Custom Render Calls: ").append(customRendersCalls).append("\n");
        sb.append("  Fallbacks Used: ").append(fallbacksUsed).append("\n");
        sb.append("=======================================================================\n");
        return sb.toString();
    }

    /**
     * Log system status information.
     */
    private static void logSystemStatus() {
        LOGGER.info("[ModelApplySystem] ========== MODEL APPLY SYSTEM STATUS ==========");
        LOGGER.info("[ModelApplySystem] Initialized: {}", initialized.get());
        LOGGER.info("[ModelApplySystem] Model Bakery Ready: {}", modelBakeryReady.get());
        LOGGER.info("[ModelApplySystem] ================================================");
    }

    /**
     * Check if system is ready for use.
     */
    public static boolean isReady() {
        // Both flags must be true. After a successful initialize() both are set, and only a failed
        // initialize() clears the first one.
        return initialized.get() && modelBakeryReady.get();
    }

    /**
     * Check if there are any block model overrides.
     */
    public static boolean hasAnyBlockOverrides() {
        // This delegates without checking initialization, unlike the lookup methods above.
        return VanillaModelBlocker.hasAnyBlockOverrides();
    }

    /**
     * Clear all caches and reset statistics.
     */
    public static void reset() {
        // Only caches and counters are reset; the initialized and bakery flags keep their values,
        // so the system stays usable afterwards.
        CustomModelResolver.clearAllCaches();
        entityModelsApplied = 0;
        blockModelsApplied = 0;
        itemModelsApplied = 0;
        animationsHandled = 0;
        customRendersCalls = 0;
        fallbacksUsed = 0;
        LOGGER.info("[ModelApplySystem] System reset - all caches cleared and statistics reset");
    }
}
