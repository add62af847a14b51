package com.draritix.objanim.common;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Keeps per-entity animation data. Uses a WeakHashMap so entries are dropped
 * once their entities are garbage collected.
 */
public class OBJEntityManager {
    private static final Map<Entity, OBJEntityData> MAP = new WeakHashMap<>();
    
    /**
     * Buffer instance for GUI rendering when no entity is available.
     */
    public static OBJEntityData GUI_BUFFER = new OBJEntityData();

    public static synchronized OBJEntityData getOrCreate(Entity e) {
        // Locks because a WeakHashMap is not thread-safe. An entry lasts only while something else
        // still holds the entity.
        return MAP.computeIfAbsent(e, k -> new OBJEntityData());
    }

    public static synchronized OBJEntityData getData(Entity e) {
        // Null for an entity never passed to getOrCreate, or one whose entry was already dropped.
        return MAP.get(e);
    }
    
    /**
     * Returns the number of currently tracked entities (for debugging/monitoring)
     */
    public static synchronized int getTrackedCount() {
        return MAP.size();
    }
}
