/*
 * Holds two process-wide static caches for rendering: per-entity animation state keyed by any
 * object, and metadata keyed by animation name. The entity map is a synchronized WeakHashMap, so
 * an entry disappears once its key object is no longer strongly reachable elsewhere. Metadata
 * stays in a ConcurrentHashMap until clearAllCaches. Callers get state through getState, switch
 * animations with updateEntityAnimation, which drops that entity's part transforms, and store or
 * read transforms on the returned state.
 */
package com.draritix.objanim.common.animation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Caches per-entity animation state and per-animation metadata for use in
 * the render loop.
 */
public class AnimationStateCache {
    private static final Logger LOGGER = Logger.getLogger(AnimationStateCache.class.getName());

    // Per-entity animation state cache
    private static final Map<Object, CachedAnimationState> entityCache =
            Collections.synchronizedMap(new WeakHashMap<>());

    // Global animation metadata cache (for repeated animation lookups)
    private static final Map<String, AnimationMetadata> metadataCache = new ConcurrentHashMap<>();

    /**
     * Per-entity cached animation state structure.
     */
    public static class CachedAnimationState {
        /**
         * Because this starts empty, switching to any non-empty name counts as a change, while ""
         * does not.
         */
        public String currentAnimation = "";
        public long lastUpdateTime = 0;
        /**
         * Holds one transform per part name; it is emptied whenever the entity's animation
         * changes.
         */
        public Map<String, CachedTransform> transformCache = new HashMap<>();

        public void invalidateTransformCache() {
            transformCache.clear();
        }

        public void cacheTransform(String partName, CachedTransform transform) {
            transformCache.put(partName, transform);
        }

        public CachedTransform getTransform(String partName) {
            return transformCache.get(partName);
        }
    }

    /**
     * Cached transform state for a model part.
     */
    public static class CachedTransform {
        public float rx, ry, rz;  // Rotation values
        public float ox, oy, oz;  // Translation values
        public long cacheTime;

        public CachedTransform(float rx, float ry, float rz, float ox, float oy, float oz) {
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            // Age for isStale is measured from this construction time.
            this.cacheTime = System.currentTimeMillis();
        }

        public boolean isStale(long maxAgeMs) {
            // The comparison is strict: an age exactly equal to maxAgeMs is not stale.
            return (System.currentTimeMillis() - cacheTime) > maxAgeMs;
        }
    }

    /**
     * Animation metadata for amortized lookup.
     */
    public static class AnimationMetadata {
        public String animationName;
        public float duration = 0.0f;
        public int frameCount = 0;
        public long cacheTime = 0;

        public boolean isCached() {
            // A cacheTime of 0 means the entry was never stamped and always reads as not cached.
            return cacheTime > 0 && (System.currentTimeMillis() - cacheTime) < 3600000; // 1 hour
        }
    }

    /**
     * Gets or creates cached animation state for an entity.
     */
    public static CachedAnimationState getState(Object entityKey) {
        // Entries are matched by the key's equals and hashCode, and any entry created here is kept
        // only while the key stays reachable.
        return entityCache.computeIfAbsent(entityKey, k -> new CachedAnimationState());
    }

    /**
     * Updates entity animation and invalidates cache if changed.
     */
    public static void updateEntityAnimation(Object entityKey, String animationName) {
        // Creates the state if missing, so this call alone adds an entity entry.
        CachedAnimationState state = getState(entityKey);
        // animationName must not be null. Setting the same name again leaves the cached transforms
        // in place.
        if (!animationName.equals(state.currentAnimation)) {
            state.currentAnimation = animationName;
            state.lastUpdateTime = System.currentTimeMillis();
            state.invalidateTransformCache();
        }
    }

    /**
     * Gets or creates cached metadata for an animation.
     */
    public static AnimationMetadata getAnimationMetadata(String animationName) {
        // Each name is created once with zero duration and frameCount until a caller fills them
        // in. Its cacheTime is never refreshed and the entry is not replaced when isCached turns
        // false; only clearAllCaches removes it.
        return metadataCache.computeIfAbsent(animationName, name -> {
            AnimationMetadata meta = new AnimationMetadata();
            meta.animationName = name;
            meta.cacheTime = System.currentTimeMillis();
            return meta;
        });
    }

    /**
     * Clears all caches.
     */
    public static void clearAllCaches() {
        entityCache.clear();
        metadataCache.clear();
        LOGGER.info("[AnimationStateCache] Cleared all caches");
    }

    /**
     * Returns cache statistics for monitoring.
     */
    public static CacheStats getStats() {
        CacheStats stats = new CacheStats();
        // The entity count can shrink between calls as weakly held keys are collected.
        stats.entityCacheSize = entityCache.size();
        stats.metadataCacheSize = metadataCache.size();
        return stats;
    }

    public static class CacheStats {
        public int entityCacheSize = 0;
        public int metadataCacheSize = 0;

        @Override
        public String toString() {
            return String.format("CacheStats{entity=%d, metadata=%d}", entityCacheSize, metadataCacheSize);
        }
    }
}
