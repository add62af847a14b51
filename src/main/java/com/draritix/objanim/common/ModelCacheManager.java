package com.draritix.objanim.common;

import com.draritix.objanim.client.render.OBJModelVboCache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Thread-safe OBJ model cache.
 *
 * - LRU cache with max 200 entries (automatic eviction of least recently used)
 * - FAILED_KEYS is ConcurrentHashMap.newKeySet() for concurrent negative caching
 */
public final class ModelCacheManager {
    private static final Logger LOGGER = Logger.getLogger(ModelCacheManager.class.getName());

    // Maximum number of models to cache
    private static final int MAX_CACHED_MODELS = 200;

    // LRU cache with access-order tracking (accessOrder=true makes it LRU-like)
    private static final LinkedHashMap<String, CachedModel> CACHE = new LinkedHashMap<String, CachedModel>(
        MAX_CACHED_MODELS + 5, 0.75f, true) {
        // This runs after every put. Returning true once size exceeds 200 drops the entry accessed
        // longest ago, so the map holds at most 200 models. Adding a 201st distinct key evicts one
        // entry.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedModel> eldest) {
            boolean shouldRemove = size() > MAX_CACHED_MODELS;
            if (shouldRemove) {
                // size() still counts the eldest entry at this point, so one is subtracted to log
                // the size after removal.
                LOGGER.fine("Cache eviction: LRU removed " + eldest.getKey() + 
                           ", cache size now " + (size() - 1));
            }
            return shouldRemove;
        }
    };

    /**
     * Wrapper to track model loading time and access frequency for diagnostics.
     */
    private static class CachedModel {
        /**
         * The mutable fields are only changed while holding the CACHE lock.
         */
        final OBJModel model;
        final long loadTimeMs;
        long lastAccessTime;
        int accessCount;

        CachedModel(OBJModel model) {
            this.model = model;
            this.loadTimeMs = System.currentTimeMillis();
            this.lastAccessTime = this.loadTimeMs;
            this.accessCount = 0;
        }
    }

    // Models that failed to load; negative-cache to avoid repeated attempts
    // ConcurrentHashMap.newKeySet() is thread-safe for concurrent access
    private static final Set<String> FAILED_KEYS = ConcurrentHashMap.newKeySet();

    private ModelCacheManager() {}

    /**
     * Return the cached OBJModel or load it (using loadWithMTLOrFallback) and cache the result.
     * THREAD-SAFE: uses synchronized block on CACHE to prevent concurrent mutation of LRU LinkedHashMap.
     * Updates last-access time on every access.
     */
    public static OBJModel getOrLoad(final String modelKey, final ResourceLocation rl) {
        if (modelKey == null || rl == null) {
            LOGGER.warning("getOrLoad: null key or RL");
            return null;
        }

        // Fast path: already cached (synchronized for consistency with CACHE access)
        synchronized (CACHE) {
            // Because the map is in access order, get() reorders it, so reads need the same lock
            // as writes.
            CachedModel cached = CACHE.get(modelKey);
            if (cached != null) {
                // Update access time
                cached.lastAccessTime = System.currentTimeMillis();
                cached.accessCount++;
                return cached.model;
            }
        }

        // Fast negative-cache path: previously failed to load
        if (FAILED_KEYS.contains(modelKey)) {
            return null;
        }

        // Cache miss: synchronize on CACHE and load
        synchronized (CACHE) {
            // Double-check in case another thread cached it
            CachedModel cached = CACHE.get(modelKey);
            if (cached != null) {
                cached.lastAccessTime = System.currentTimeMillis();
                cached.accessCount++;
                return cached.model;
            }

            // Load model (expensive)
            try {
                LOGGER.fine("Cache MISS: loading " + modelKey);
                // The load runs while holding the CACHE lock, so lookups of any key on other
                // threads wait until it finishes.
                OBJModel model = OBJLoader.loadWithMTLOrFallback(rl);
                if (model != null) {
                    CachedModel entry = new CachedModel(model);
                    CACHE.put(modelKey, entry);
                    LOGGER.fine("Cached new model: " + modelKey + " (cache size: " + CACHE.size() + "/" + MAX_CACHED_MODELS + ")");
                } else {
                    // A null result is recorded as a failure, just like an exception, so the
                    // loader is not called again for this key.
                    FAILED_KEYS.add(modelKey);
                }
                return model;
            } catch (Exception ex) {
                LOGGER.severe("Failed to load model " + modelKey + ": " + ex.getMessage());
                FAILED_KEYS.add(modelKey);
                return null;
            }
        }
    }

    /**
     * Put a model into the cache.
     * THREAD-SAFE: synchronized on CACHE to prevent concurrent LRU map corruption.
     */
    public static void put(final String modelKey, final OBJModel model) {
        // Null models are never stored; use remove() to drop an entry.
        if (modelKey == null || model == null) return;
        
        synchronized (CACHE) {
            CachedModel entry = new CachedModel(model);
            CACHE.put(modelKey, entry);
        }
        // A model supplied directly overrides an earlier load failure for the same key.
        FAILED_KEYS.remove(modelKey);
        LOGGER.fine("Cached model (direct): " + modelKey);
    }

    /**
     * Get a model from the cache without loading.
     * THREAD-SAFE: synchronized on CACHE.
     */
    public static OBJModel get(final String modelKey) {
        if (modelKey == null) return null;
        synchronized (CACHE) {
            CachedModel cached = CACHE.get(modelKey);
            if (cached != null) {
                cached.lastAccessTime = System.currentTimeMillis();
                cached.accessCount++;
                return cached.model;
            }
        }
        return null;
    }

    /**
     * Clear entire cache. Forces reload of all models.
     * THREAD-SAFE: synchronized on CACHE to prevent mutation during iteration.
     */
    public static void clear() {
        synchronized (CACHE) {
            LOGGER.fine("Cache cleared: removed " + CACHE.size() + " entries");
            CACHE.clear();
        }
        FAILED_KEYS.clear();
        // Request VBO cleanup; any failure is ignored.
        try {
            // Any Throwable from the VBO cache is ignored, so the model cache and failure set are
            // cleared regardless.
            OBJModelVboCache.requestClear();
        } catch (Throwable ignored) {}
    }

    /**
     * Remove a specific model from cache.
     * THREAD-SAFE: synchronized on CACHE.
     */
    public static void remove(final String modelKey) {
        synchronized (CACHE) {
            CachedModel removed = CACHE.remove(modelKey);
            if (removed != null) {
                LOGGER.fine("Removed cache entry: " + modelKey);
            }
        }
        // The concurrent key set rejects null, so a null key is guarded here; removing null from
        // the map just returns null.
        if (modelKey != null) FAILED_KEYS.remove(modelKey);
    }
}
