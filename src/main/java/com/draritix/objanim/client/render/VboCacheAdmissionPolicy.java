package com.draritix.objanim.client.render;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small deterministic cache admission policy shared by animated VBO caches.
 * Full caches may still accept a key that is likely to miss by evicting only a
 * key that has not been used recently; arbitrary scans therefore settle into a
 * stable subset instead of continuously destroying and rebuilding GPU buffers.
 */
public final class VboCacheAdmissionPolicy {
    private VboCacheAdmissionPolicy() {}

    public static boolean mayBake(int currentEntries, long residentBytes,
                                  int maxEntries, long maxResidentBytes,
                                  boolean hasColdEntry, int bakesThisTick,
                                  int maxBakesPerTick) {
        // Negative counts or non-positive limits never allow a bake.
        if (currentEntries < 0 || residentBytes < 0L || maxEntries <= 0
                || maxResidentBytes <= 0L || bakesThisTick < 0
                || maxBakesPerTick <= 0) {
            return false;
        }
        // The per-tick limit is checked first, so even a cold entry cannot exceed it.
        if (bakesThisTick >= maxBakesPerTick) return false;
        // Filling free capacity is expected, but bounded by the tick limit.
        return currentEntries < maxEntries && residentBytes < maxResidentBytes
                || hasColdEntry;
    }

    public static boolean isCold(long nowGameTime, long lastUsedGameTime,
                                 long coldAfterGameTicks) {
        // A non-positive threshold makes every entry cold.
        if (coldAfterGameTicks <= 0L) return true;
        if (nowGameTime < lastUsedGameTime) return true; // world-time rewind
        // For example, now 100 and last use 60 with a threshold of 40 is cold, since 40 >= 40.
        return nowGameTime - lastUsedGameTime >= coldAfterGameTicks;
    }

    /**
     * A hard-oversize key is memoized only after it was drawn successfully and
     * exceeds the resident byte budget.
     */
    public static boolean memoizeOversize(boolean successfulDraw,
                                          long drawnBytes, long maxResidentBytes) {
        // Strictly greater: an entry exactly at the budget is not memoized.
        return successfulDraw && maxResidentBytes > 0L && drawnBytes > maxResidentBytes;
    }

    /**
     * Deterministic hot-path loop breaker. A cache-local generation lets an
     * undrawn byte-pressure rejection survive repeated ordinary hits without
     * requesting another oversized bake, while a real cache mutation forces
     * normal eligibility to be reconsidered. The ledger is a bounded LRU, so
     * rejections cannot accumulate without limit.
     */
    public static final class RejectionLedger<K> {
        private final int maxEntries;
        private final LinkedHashMap<K, Rejection> rejections;

        public RejectionLedger(int maxEntries) {
            if (maxEntries <= 0) throw new IllegalArgumentException("maxEntries");
            this.maxEntries = maxEntries;
            // Access-ordered, so the get() in shouldDefer refreshes a key; trimming drops the
            // record consulted least recently.
            rejections = new LinkedHashMap<>(maxEntries + 1, 0.75F, true);
        }

        public boolean shouldDefer(K key, long cacheGeneration, boolean hasColdEntry) {
            Rejection rejection = rejections.get(key);
            if (rejection == null) return false;
            // A changed generation, or a cold entry for a record that allows it, drops the record
            // so the key can be probed again.
            if (rejection.cacheGeneration != cacheGeneration
                    || rejection.releaseWhenCold && hasColdEntry) {
                rejections.remove(key);
                return false;
            }
            return true;
        }

        public void reject(K key, long cacheGeneration) {
            reject(key, cacheGeneration, true);
        }

        public void reject(K key, long cacheGeneration, boolean releaseWhenCold) {
            // Re-rejecting a key replaces its record with the new generation and release flag.
            rejections.put(key, new Rejection(cacheGeneration, releaseWhenCold));
            while (rejections.size() > maxEntries) {
                Iterator<Map.Entry<K, Rejection>> iterator =
                        rejections.entrySet().iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
        }

        public void clear() { rejections.clear(); }

        public int size() { return rejections.size(); }

        private record Rejection(long cacheGeneration, boolean releaseWhenCold) {}
    }
}
