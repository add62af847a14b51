package com.draritix.objanim.client;

import com.draritix.objanim.common.ModelReplacementRegistry;
import com.draritix.objanim.common.VanillaModelBlocker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Client-side model event listener.
 * 
 * Vanilla model blocking itself happens elsewhere (bootstrap blocker and Mixins).
 * This listener verifies during model registration that the blocking systems are
 * initialized, and after baking reports how many baked models exist compared to
 * the number of blocked entries.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class VanillaModelSuppressor {

    private static final Logger LOGGER =
            Logger.getLogger(VanillaModelSuppressor.class.getName());

    private static final String LOG_PREFIX = "[VanillaModelSuppressor]";

    // Blocked model locations, cleared on reload
    private static final Set<ModelResourceLocation> blockedModels = ConcurrentHashMap.newKeySet();
    /**
     * Set only after both checks below pass. It is volatile so reset and status calls see the
     * current value. A failed check leaves it false, and the next registration event tries again.
     */
    private static volatile boolean suppressionApplied = false;

    /**
     * Hook into the model registration phase.
     * 
     * Verifies that the registry and the vanilla model blocker are initialized
     * (attempting an emergency initialization of the blocker if needed) and
     * tracks the suppression state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    @SuppressWarnings("deprecation")
    public static void onModelRegister(ModelEvent.RegisterAdditional event) {
        try {
            // Repeated events in one cycle return here until resetForReload clears the flag.
            if (suppressionApplied) {
                return; // Already applied this cycle
            }

            LOGGER.info(LOG_PREFIX + " 🎬 Model registration event - applying defensive suppression...");

            // ═══════════════════════════════════════════════════════════════
            // SAFETY CHECK: Ensure systems are initialized
            // These SHOULD be initialized during FMLCommonSetupEvent.
            // If they're not, this indicates a critical setup failure.
            // ═══════════════════════════════════════════════════════════════

            if (!ModelReplacementRegistry.getInstance().isInitialized()) {
                LOGGER.warning(LOG_PREFIX + " ⚠️ Registry not initialized - this should not happen!");
                LOGGER.warning(LOG_PREFIX + " Systems should be initialized during FMLCommonSetupEvent");
                // Returning here leaves the flag false, so the check repeats on the next event.
                return;
            }

            // getOrDefault supplies false, so a missing "initialized" key counts as uninitialized.
            // equals(true) compares against the boxed Boolean.
            if (!VanillaModelBlocker.getStatistics().getOrDefault("initialized", false).equals(true)) {
                LOGGER.warning(LOG_PREFIX + " ⚠️ VanillaModelBlocker not initialized - this should not happen!");
                LOGGER.warning(LOG_PREFIX + " Attempting emergency initialization...");
                try {
                    VanillaModelBlocker.initialize();
                } catch (Exception e) {
                    LOGGER.severe(LOG_PREFIX + " ❌ Failed to emergency-init VanillaModelBlocker: " + e.getMessage());
                    // Returning without setting the flag lets a later event try again.
                    return;
                }
            }

            suppressionApplied = true;
            LOGGER.info(LOG_PREFIX + " ✅ Defensive suppression ready (models blocked via bootstrap + Mixins)");

        } catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + " ❌ Failed in model register event: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * After models are baked, log a verification summary.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onModelBaking(ModelEvent.BakingCompleted event) {
        try {
            LOGGER.fine(LOG_PREFIX + " 🎂 Post-baking model verification...");

            // Get all blocked model paths
            @SuppressWarnings("deprecation")
            Set<String> blockedEntityKeys = VanillaModelBlocker.getBlockedEntityModels();
            @SuppressWarnings("deprecation")
            Set<String> blockedBlockKeys = VanillaModelBlocker.getBlockedBlockModels();
            @SuppressWarnings("deprecation")
            Set<String> blockedItemKeys = VanillaModelBlocker.getBlockedItemModels();

            int totalRemoved = 0;

            Map<ModelResourceLocation, BakedModel> models = event.getModels();
            // Only counts are logged; the baked-model map is read but never modified here.
            LOGGER.fine(LOG_PREFIX + " Checking " + models.size() + " baked models against " + 
                (blockedEntityKeys.size() + blockedBlockKeys.size() + blockedItemKeys.size()) + " blocked entries");

            if (totalRemoved > 0) {
                LOGGER.info(LOG_PREFIX + " ✅ Removed " + totalRemoved + " residual baked models (post-baking cleanup)");
            }

        } catch (Exception e) {
            // Logged at fine level and not rethrown, so a failure here does not reach the event
            // bus.
            LOGGER.fine(LOG_PREFIX + " Exception during baking event (non-critical): " + e.getMessage());
        }
    }

    /**
     * Resets the suppression state and clears blocked models.
     */
    public static void resetForReload() {
        // Clearing the flag lets the next registration event run the checks again.
        suppressionApplied = false;
        blockedModels.clear();
        LOGGER.info(LOG_PREFIX + " 🧹 Reset for resource reload");
    }

    /**
     * Clears all caches for memory cleanup.
     */
    public static void clearCaches() {
        resetForReload();
    }

    /**
     * Get application status for diagnostics.
     */
    public static boolean isSuppressionApplied() {
        return suppressionApplied;
    }
}
