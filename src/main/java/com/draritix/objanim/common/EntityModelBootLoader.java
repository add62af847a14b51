package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Process-wide registry of the configured world entities (entity id → model entry), filled once
 * by loadAllEntities, beside BlockModelBootLoader and ItemModelBootLoader.
 */
public final class EntityModelBootLoader {
    private static final Logger LOGGER = Logger.getLogger(EntityModelBootLoader.class.getName());
    private static final Map<String, WorldEntityManagement.Entry> LOADED_ENTITIES = new HashMap<>();
    private static volatile boolean LOADED = false;

    private EntityModelBootLoader() {}

    public static synchronized void loadAllEntities() {
        if (LOADED) {
            LOGGER.info("⏭️  Entities already loaded, skipping...");
            return;
        }
        // Set before any work, like the block and item loaders, so a failed load is not retried.
        LOADED = true;
        long startTime = System.currentTimeMillis();
        try {
            Map<String, WorldEntityManagement.Entry> entities = UnifiedConfigManager.getAllWorldEntities();
            LOGGER.info("Loading " + entities.size() + " entity models...");
            int failed = 0;
            for (Map.Entry<String, WorldEntityManagement.Entry> entry : entities.entrySet()) {
                WorldEntityManagement.Entry value = entry.getValue();
                // Only the id and model path are required, as for blocks and items.
                if (entry.getKey() == null || entry.getKey().isEmpty() || value == null
                        || value.modelPath == null || value.modelPath.isEmpty()) {
                    LOGGER.warning("❌ Invalid entity definition: " + entry.getKey());
                    failed++;
                } else {
                    LOADED_ENTITIES.put(entry.getKey(), value);
                }
            }
            LOGGER.info(String.format("✅ Entity loading complete: %d loaded, %d failed in %dms",
                    LOADED_ENTITIES.size(), failed, System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            LOGGER.severe("Entity loading failed: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public static int getLoadedEntityCount() { return LOADED_ENTITIES.size(); }
}
