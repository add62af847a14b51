package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * VBO Cache Manager.
 * Implements 3-tier storage hierarchy with automatic LRU eviction.
 *
 * Storage Tiers:
 * 1. TIER1 (HOT):  up to 100MB - Currently used models
 * 2. TIER2 (WARM): up to 500MB - Recently used models
 * 3. TIER3 (COLD): Disk cache index - Rarely used models
 */
public final class VBOCacheManager {
    private static final Logger LOGGER = Logger.getLogger(VBOCacheManager.class.getName());

    // Cache size limits (in MB)
    private static final float TIER1_MAX_MB = 100.0f;
    private static final float TIER2_MAX_MB = 500.0f;
    private static final float TIER3_MAX_MB = Float.MAX_VALUE; // Unlimited

    // Eviction threshold (80% = start evicting)
    private static final float EVICTION_THRESHOLD = 0.8f;

    // TIER1: HOT - Models currently in use
    private static final Map<String, BakedMeshBuffer> TIER1_CACHE = new LinkedHashMap<String, BakedMeshBuffer>(16, 0.75f, true) {
        // Runs after every put and drops at most one entry, the least recently accessed, once the
        // total passes 80 MB (100 × 0.8) and another entry is held. That entry is demoted through
        // evictLRUFromTier1, which removes it directly, so false is returned.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BakedMeshBuffer> eldest) {
            // Evict if we exceed 80% of TIER1_MAX
            if (size() > 1 && getCurrentTier1SizeMB() > (TIER1_MAX_MB * EVICTION_THRESHOLD)) {
                evictLRUFromTier1();
            }
            return false;
        }
    };

    // TIER2: WARM - Recently used models
    private static final Map<String, BakedMeshBuffer> TIER2_CACHE = new LinkedHashMap<>(16, 0.75f, true);

    // TIER3: COLD - Disk storage index (placeholder, no actual disk I/O)
    private static final Map<String, String> TIER3_CACHE = new ConcurrentHashMap<>();

    // Statistics
    private static int CACHE_HITS = 0;
    private static int CACHE_MISSES = 0;
    private static int TIER1_PROMOTIONS = 0;
    private static int TIER2_PROMOTIONS = 0;
    private static int EVICTIONS = 0;

    /**
     * Get or bake a VBO model for the given model id.
     * Implements cache hierarchy: TIER1 -> TIER2 -> TIER3 -> Bake
     */
    public static BakedMeshBuffer getOrBake(String modelId) {
        try {
            // Check TIER1 (HOT)
            BakedMeshBuffer hot = TIER1_CACHE.get(modelId);
            if (hot != null) {
                CACHE_HITS++;
                return hot;
            }

            // Check TIER2 (WARM)
            BakedMeshBuffer warm = TIER2_CACHE.get(modelId);
            if (warm != null) {
                CACHE_HITS++;
                promoteToTier1(modelId, warm);
                TIER1_PROMOTIONS++;
                return warm;
            }

            // Check TIER3 (COLD) - would load from disk
            if (TIER3_CACHE.containsKey(modelId)) {
                BakedMeshBuffer cold = loadFromDisk(modelId);
                if (cold != null) {
                    CACHE_HITS++;
                    promoteToTier2(modelId, cold);
                    TIER2_PROMOTIONS++;
                    return cold;
                }
            }

            // MISS - need to bake
            CACHE_MISSES++;
            // A null result is returned without being cached, so the next call for this id tries
            // to bake again.
            BakedMeshBuffer baked = VBOBaker.getBakedModel(modelId);
            if (baked == null) {
                return null;
            }

            // Store in TIER1 by default
            promoteToTier1(modelId, baked);
            TIER3_CACHE.remove(modelId);
            return baked;

        } catch (Exception e) {
            LOGGER.warning("⚠️ Cache retrieval error for " + modelId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Promote a model to TIER1 (HOT).
     */
    private static void promoteToTier1(String modelId, BakedMeshBuffer buffer) {
        // Check if we need to evict before adding
        float currentSize = getCurrentTier1SizeMB();
        // Only one entry is evicted, even if more room is needed. For example, 70 MB held plus a
        // 20 MB buffer gives 90 MB, which is over the 80 MB threshold, so one old entry goes.
        if (currentSize + buffer.estimatedMemoryMB > TIER1_MAX_MB * EVICTION_THRESHOLD) {
            evictLRUFromTier1();
        }

        // Removing the id from TIER2 keeps it in at most one of the two in-memory tiers.
        TIER1_CACHE.put(modelId, buffer);
        // Remove from TIER2 to maintain exclusivity
        TIER2_CACHE.remove(modelId);
    }

    /**
     * Promote a model to TIER2 (WARM).
     */
    private static void promoteToTier2(String modelId, BakedMeshBuffer buffer) {
        float currentSize = getCurrentTier2SizeMB();
        if (currentSize + buffer.estimatedMemoryMB > TIER2_MAX_MB * EVICTION_THRESHOLD) {
            evictLRUFromTier2();
        }

        TIER2_CACHE.put(modelId, buffer);
        // Removing the id from TIER3 keeps it out of the disk index once it is held in memory.
        TIER3_CACHE.remove(modelId);
    }

    /**
     * Evict least-recently-used model from TIER1 to TIER2, or to TIER3 when TIER2 is full.
     */
    private static void evictLRUFromTier1() {
        try {
            if (TIER1_CACHE.isEmpty()) return;

            // With access order, the first key in iteration is the least recently used one.
            String oldestKey = TIER1_CACHE.keySet().iterator().next();
            BakedMeshBuffer evicted = TIER1_CACHE.remove(oldestKey);

            if (evicted != null) {
                // Only move to TIER2 if it doesn't exceed size
                if (getCurrentTier2SizeMB() + evicted.estimatedMemoryMB <= TIER2_MAX_MB) {
                    TIER2_CACHE.put(oldestKey, evicted);
                } else {
                    // If TIER2 is full, move to disk (TIER3)
                    saveToDisk(oldestKey, evicted);
                    // TIER3 stores only a name derived from the id, e.g. "tree" maps to
                    // "tree.vbo". It holds no buffer.
                    TIER3_CACHE.put(oldestKey, oldestKey + ".vbo");
                }
                EVICTIONS++;
                LOGGER.fine("📤 Evicted " + oldestKey + " from TIER1 (LRU)");
            }
        } catch (Exception e) {
            LOGGER.warning("⚠️ Eviction error: " + e.getMessage());
        }
    }

    /**
     * Evict least-recently-used model from TIER2 to TIER3 (disk).
     */
    private static void evictLRUFromTier2() {
        try {
            if (TIER2_CACHE.isEmpty()) return;

            String oldestKey = TIER2_CACHE.keySet().iterator().next();
            BakedMeshBuffer evicted = TIER2_CACHE.remove(oldestKey);

            if (evicted != null) {
                saveToDisk(oldestKey, evicted);
                TIER3_CACHE.put(oldestKey, oldestKey + ".vbo");
                EVICTIONS++;
                LOGGER.fine("📤 Evicted " + oldestKey + " from TIER2 to TIER3 (disk)");
            }
        } catch (Exception e) {
            LOGGER.warning("⚠️ TIER2 eviction error: " + e.getMessage());
        }
    }

    /**
     * Save VBO to disk (TIER3).
     * Placeholder: only logs, no disk I/O is performed.
     */
    private static void saveToDisk(String modelId, BakedMeshBuffer buffer) {
        try {
            LOGGER.fine("💾 Saved " + modelId + " to disk cache");
        } catch (Exception e) {
            LOGGER.warning("⚠️ Disk save error for " + modelId + ": " + e.getMessage());
        }
    }

    /**
     * Load VBO from disk (TIER3).
     * Placeholder: only logs and always returns null.
     */
    private static BakedMeshBuffer loadFromDisk(String modelId) {
        try {
            LOGGER.fine("📥 Loaded " + modelId + " from disk cache");
            return null;
        } catch (Exception e) {
            LOGGER.warning("⚠️ Disk load error for " + modelId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Calculate total TIER1 cache size in MB.
     */
    private static float getCurrentTier1SizeMB() {
        float total = 0f;
        for (BakedMeshBuffer b : TIER1_CACHE.values()) {
            total += b.estimatedMemoryMB;
        }
        return total;
    }

    /**
     * Calculate total TIER2 cache size in MB.
     */
    private static float getCurrentTier2SizeMB() {
        float total = 0f;
        for (BakedMeshBuffer b : TIER2_CACHE.values()) {
            total += b.estimatedMemoryMB;
        }
        return total;
    }

    /**
     * Calculate total TIER3 cache size in MB (disk).
     */
    private static float getCurrentTier3SizeMB() {
        // Disk usage - estimate based on TIER3_CACHE size
        return TIER3_CACHE.size() * 0.5f; // Rough estimate
    }

    /**
     * Get comprehensive cache statistics.
     */
    public static Map<String, Object> getStats() {
        Map<String, Object> stats = new LinkedHashMap<>();

        float tier1Size = getCurrentTier1SizeMB();
        float tier2Size = getCurrentTier2SizeMB();
        float tier3Size = getCurrentTier3SizeMB();

        stats.put("tier1_hot_mb", String.format("%.2f / %.2f", tier1Size, TIER1_MAX_MB));
        stats.put("tier1_entries", TIER1_CACHE.size());

        stats.put("tier2_warm_mb", String.format("%.2f / %.2f", tier2Size, TIER2_MAX_MB));
        stats.put("tier2_entries", TIER2_CACHE.size());

        stats.put("tier3_cold_mb", String.format("%.2f (unlimited)", tier3Size));
        stats.put("tier3_entries", TIER3_CACHE.size());

        // The total includes the TIER3 estimate of 0.5 MB per index entry, even though TIER3 holds
        // no buffers.
        stats.put("total_cached_mb", String.format("%.2f", tier1Size + tier2Size + tier3Size));

        stats.put("cache_hits", CACHE_HITS);
        stats.put("cache_misses", CACHE_MISSES);
        // Math.max avoids dividing by zero, so with no lookups the ratio shows 0.0%. With 3 hits
        // and 1 miss it shows 75.0%.
        stats.put("hit_ratio", String.format("%.1f%%", CACHE_HITS * 100f / Math.max(CACHE_HITS + CACHE_MISSES, 1)));

        stats.put("tier1_promotions", TIER1_PROMOTIONS);
        stats.put("tier2_promotions", TIER2_PROMOTIONS);
        stats.put("total_evictions", EVICTIONS);

        return stats;
    }

    /**
     * Report cache statistics to log.
     */
    public static void reportStats() {
        Map<String, Object> stats = getStats();

        LOGGER.info("💾 [VBOCacheManager] Cache Statistics:");
        for (Map.Entry<String, Object> entry : stats.entrySet()) {
            LOGGER.info("  " + entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * Clear all caches and statistics.
     */
    public static void clearAll() {
        // Buffers are not released here; cleanup() calls buffer.cleanup() before clearing.
        TIER1_CACHE.clear();
        TIER2_CACHE.clear();
        TIER3_CACHE.clear();
        CACHE_HITS = 0;
        CACHE_MISSES = 0;
        TIER1_PROMOTIONS = 0;
        TIER2_PROMOTIONS = 0;
        EVICTIONS = 0;
        LOGGER.info("🧹 Cache cleared");
    }

    /**
     * Release all cached buffers and clear every tier.
     */
    public static void cleanup() {
        // Buffers are released before the maps are cleared, because afterwards they can no longer
        // be reached. TIER3 holds only names, so there is nothing to release. The statistics are
        // not reset here.
        for (BakedMeshBuffer buffer : TIER1_CACHE.values()) {
            buffer.cleanup();
        }

        for (BakedMeshBuffer buffer : TIER2_CACHE.values()) {
            buffer.cleanup();
        }

        TIER1_CACHE.clear();
        TIER2_CACHE.clear();
        TIER3_CACHE.clear();

        LOGGER.info("🗑️ VBO Cache Manager cleanup complete");
    }

    /**
     * Get suggested optimizations based on current usage patterns.
     */
    public static List<String> getOptimizationSuggestions() {
        List<String> suggestions = new ArrayList<>();

        // Utilization is computed against the full tier size, not the eviction threshold. For
        // example, 95 MB in TIER1 gives 0.95, which is reported.
        float tier1Util = getCurrentTier1SizeMB() / TIER1_MAX_MB;
        float tier2Util = getCurrentTier2SizeMB() / TIER2_MAX_MB;

        if (tier1Util > 0.9f) {
            suggestions.add("⚠️ TIER1 (HOT) is at " + (tier1Util * 100) + "% capacity - consider increasing TIER1_MAX");
        }

        if (tier2Util > 0.9f) {
            suggestions.add("⚠️ TIER2 (WARM) is at " + (tier2Util * 100) + "% capacity - consider increasing TIER2_MAX");
        }

        if (EVICTIONS > 100) {
            suggestions.add("⚠️ High eviction count (" + EVICTIONS + ") - tiers may be too small");
        }

        if (CACHE_MISSES > CACHE_HITS) {
            suggestions.add("⚠️ More cache misses than hits - consider pre-loading frequent models");
        }

        return suggestions;
    }
}
