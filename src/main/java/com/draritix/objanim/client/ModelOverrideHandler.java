package com.draritix.objanim.client;

import com.draritix.objanim.common.ModelReplacementRegistry;
import com.draritix.objanim.common.OBJModel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderItemInFrameEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Intercepts and replaces vanilla entity model rendering with OBJ models.
 * Uses VBO caching for high-performance rendering.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "objanim")
public class ModelOverrideHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ModelOverrideHandler.class.getName());
    /**
     * Keyed by replacement name. An entry may hold either a full "namespace:path" id or a bare
     * path, because onRenderLivingPre tries both. A null name makes put throw, which the per-entry
     * catch logs as a failed pre-load.
     */
    private static final Map<String, OBJModel> ENTITY_MODELS = new ConcurrentHashMap<>();
    private static final Map<String, OBJModel> BLOCK_MODELS = new ConcurrentHashMap<>();
    private static final Map<String, OBJModel> ITEM_MODELS = new ConcurrentHashMap<>();
    
    /**
     * Initialize all model caches at bootstrap; failures are logged and skipped.
     */
    public static void initializeAtBootstrap() {
        LOGGER.info("[ModelOverrideHandler] Loading all OBJ models at bootstrap...");
        
        // The outer catch covers failures in getInstance or in fetching the lists. Any models
        // already stored stay in the maps.
        try {
            ModelReplacementRegistry registry = ModelReplacementRegistry.getInstance();
            
            // Pre-load all entity models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllEntityReplacements()) {
                // Each replacement has its own try, so one failing model does not stop the rest
                // from loading. A null model is skipped without any log line.
                try {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        // A later replacement with the same name replaces the earlier one.
                        ENTITY_MODELS.put(replacement.name, model);
                        LOGGER.fine("Pre-loaded entity model: " + replacement.name);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to pre-load entity model " + replacement.name + ": " + e.getMessage());
                }
            }
            
            // Pre-load all block models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllBlockReplacements()) {
                try {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        BLOCK_MODELS.put(replacement.name, model);
                        LOGGER.fine("Pre-loaded block model: " + replacement.name);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to pre-load block model " + replacement.name + ": " + e.getMessage());
                }
            }
            
            // Pre-load all item models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllItemReplacements()) {
                try {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        ITEM_MODELS.put(replacement.name, model);
                        LOGGER.fine("Pre-loaded item model: " + replacement.name);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to pre-load item model " + replacement.name + ": " + e.getMessage());
                }
            }
            
            LOGGER.info("[ModelOverrideHandler] ✅ Pre-loaded " + ENTITY_MODELS.size() + " entity, " + 
                       BLOCK_MODELS.size() + " block, " + ITEM_MODELS.size() + " item models");
        } catch (Exception e) {
            LOGGER.severe("[ModelOverrideHandler] Failed to initialize: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Intercept entity rendering before it happens.
     * Priority HIGHEST to run before other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Skips the registry lookup for every rendered entity when no entity overrides were
        // loaded.
        if (ENTITY_MODELS.isEmpty()) return; // No entity overrides loaded
        
        // Entities that are not LivingEntity are left to vanilla rendering.
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        
        try {
            ResourceLocation entityRL = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
            if (entityRL == null) return;
            
            String entityKey = entityRL.toString();
            // The full id is tried first, then the bare path. For an id such as
            // "minecraft:zombie", an entry under that full key wins over one under "zombie".
            OBJModel model = ENTITY_MODELS.get(entityKey);
            
            // Also try just the path without namespace
            if (model == null) {
                model = ENTITY_MODELS.get(entityRL.getPath());
            }
            
            // Vanilla is cancelled whether or not the OBJ draw succeeds, since renderOBJEntity
            // catches its own exceptions.
            if (model != null) {
                // Cancel vanilla rendering
                event.setCanceled(true);
                
                // Render OBJ model with VBO caching for performance
                renderOBJEntity(living, model, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            }
        } catch (Exception e) {
            // Logged and not rethrown, so rendering continues. This can fire once per frame for
            // the same entity.
            LOGGER.warning("[ModelOverrideHandler] Entity render error: " + e.getMessage());
        }
    }
    
    /**
     * Render OBJ model for a living entity.
     * Uses VBO caching for optimal performance.
     */
    private static void renderOBJEntity(LivingEntity entity, OBJModel model, PoseStack poseStack, 
                                       MultiBufferSource bufferSource, int packedLight) {
        try {
            // The model is centred at half the bounding-box height and mirrored on Y and Z. Push
            // and pop keep these transforms out of the caller's pose stack.
            poseStack.pushPose();
            
            // Position at entity location
            poseStack.translate(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
            
            // Apply OBJ-specific orientation
            poseStack.scale(1.0F, -1.0F, -1.0F);
            
            // Try cached VBO rendering first, fall back to immediate mode
            if (com.draritix.objanim.client.render.OBJModelVboCache.renderCached(
                model, poseStack, packedLight)) {
                // Cached rendering succeeded
            } else {
                // Fall back to immediate-mode rendering
                model.render(poseStack, bufferSource, packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            }
            
        } catch (Exception e) {
            LOGGER.warning("[ModelOverrideHandler] Failed to render OBJ entity: " + e.getMessage());
        } finally {
            poseStack.popPose();
        }
    }
    
    /**
     * Block screen-effect hook; currently does nothing.
     */
    @SubscribeEvent
    public static void onRenderBlockPre(RenderBlockScreenEffectEvent event) {
        // Block rendering is not overridden here
    }
    
    /**
     * Item-frame rendering hook; currently does nothing.
     */
    @SubscribeEvent
    public static void onRenderItemInFrame(RenderItemInFrameEvent event) {
        // Item rendering is not overridden here
    }
    
}
