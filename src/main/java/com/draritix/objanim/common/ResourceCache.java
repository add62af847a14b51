package com.draritix.objanim.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Generic resource cache with LRU eviction and statistics tracking.
 * Reduces memory allocations and improves performance by reusing loaded resources.
 */
public class ResourceCache<T> {
    private static final Logger LOGGER = Logger.getLogger(ResourceCache.class.getName());
    
    private final int maxSize;
    private final String cacheName;
    private final Map<ResourceLocation, T> cache;
    private final AtomicLong hits = new AtomicLong(0);
    private final AtomicLong misses = new AtomicLong(0);
    private final AtomicLong evictions = new AtomicLong(0);
    
    /**
     * Creates a new resource cache.
     * 
     * @param cacheName Name for logging and diagnostics
     * @param maxSize Maximum number of entries before eviction
     * @param threadSafe If true, uses ConcurrentHashMap; otherwise LinkedHashMap
     */
    public ResourceCache(String cacheName, int maxSize, boolean threadSafe) {
        this.cacheName = cacheName;
        this.maxSize = maxSize;
        
        // With threadSafe, entries are never evicted and maxSize is only the initial capacity, so
        // evictions stays 0.
        if (threadSafe) {
            this.cache = new ConcurrentHashMap<>(maxSize);
        } else {
            // LRU cache using LinkedHashMap
            this.cache = Collections.synchronizedMap(
                new LinkedHashMap<ResourceLocation, T>(maxSize, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<ResourceLocation, T> eldest) {
                        // The true flag selects access order, so get moves an entry to the end and
                        // the eldest is the least recently used. This also makes get a write,
                        // which is why the map is wrapped in a lock. Example: with maxSize 2,
                        // putting A and B, getting A, then putting C evicts B.
                        boolean shouldRemove = size() > maxSize;
                        if (shouldRemove) {
                            evictions.incrementAndGet();
                            LOGGER.fine(cacheName + " cache evicted: " + eldest.getKey());
                        }
                        return shouldRemove;
                    }
                }
            );
        }
    }
    
    /**
     * Get a cached resource, or null if not found.
     */
    public T get(ResourceLocation key) {
        // Only get counts hits and misses. contains counts neither and does not change LRU order.
        T value = cache.get(key);
        if (value != null) {
            hits.incrementAndGet();
        } else {
            misses.incrementAndGet();
        }
        return value;
    }
    
    /**
     * Put a resource into the cache.
     */
    public void put(ResourceLocation key, T value) {
        // Null keys and values are dropped, so a null from get always means the key is absent.
        if (key == null || value == null) return;
        cache.put(key, value);
    }
    
    /**
     * Check if resource is cached.
     */
    public boolean contains(ResourceLocation key) {
        return cache.containsKey(key);
    }
    
    /**
     * Remove a resource from the cache.
     */
    public T remove(ResourceLocation key) {
        // Removals do not count as evictions.
        return cache.remove(key);
    }
    
    /**
     * Clear all cached entries.
     */
    public void clear() {
        int size = cache.size();
        cache.clear();
        LOGGER.fine(cacheName + " cache cleared (" + size + " entries)");
    }
    
    /**
     * Get current cache size.
     */
    public int size() {
        return cache.size();
    }
    
    /**
     * Get max capacity.
     */
    public int getMaxSize() {
        return maxSize;
    }
    
    /**
     * Get cache hit count.
     */
    public long getHits() {
        return hits.get();
    }
    
    /**
     * Get cache miss count.
     */
    public long getMisses() {
        return misses.get();
    }
    
    /**
     * Get hit rate as a ratio (0.0-1.0).
     */
    public double getHitRate() {
        long hitsVal = hits.get();
        long missesVal = misses.get();
        long total = hitsVal + missesVal;
        return total == 0 ? 0.0 : (double) hitsVal / total;
    }
    
    /**
     * Get statistics string.
     */
    public String getStats() {
        long hitsVal = hits.get();
        long missesVal = misses.get();
        long evictionsVal = evictions.get();
        long total = hitsVal + missesVal;
        // Given in percent, unlike getHitRate. Example: 30 hits and 10 misses give 75.0.
        double hitRate = total == 0 ? 0.0 : (hitsVal * 100.0) / total;
        
        return String.format(
            "%s: %d/%d entries, %.1f%% hit rate (%d hits, %d misses, %d evictions)",
            cacheName, size(), maxSize, hitRate, hitsVal, missesVal, evictionsVal
        );
    }
    
    /**
     * Reset statistics.
     */
    public void resetStats() {
        // Cached entries are kept.
        hits.set(0);
        misses.set(0);
        evictions.set(0);
    }
    
    /**
     * Log statistics.
     */
    public void logStats() {
        LOGGER.info(getStats());
    }
}
