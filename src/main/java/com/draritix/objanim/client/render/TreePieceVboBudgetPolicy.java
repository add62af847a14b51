package com.draritix.objanim.client.render;

/** Pure budget accounting rules for tree piece VBO caching. */
final class TreePieceVboBudgetPolicy {
    private TreePieceVboBudgetPolicy() {}

    /**
     * Bytes needed for four vertices per triangle. Returns -1 for invalid input or when either
     * multiplication overflows.
     */
    static long vertexBytes(long triangles, int vertexSizeBytes) {
        if (triangles < 0L || vertexSizeBytes <= 0) return -1L;
        try {
            // Four vertices per triangle; 10 triangles at 24 bytes each take 10 * 4 * 24 = 960
            // bytes.
            long vertices = Math.multiplyExact(triangles, 4L);
            return Math.multiplyExact(vertices, (long) vertexSizeBytes);
        } catch (ArithmeticException overflow) {
            return -1L;
        }
    }

    /** An entry is cacheable iff it fits fully inside both the per-entry and resident budgets */
    static boolean cacheable(long entryBytes, long maxEntryBytes, long maxResidentBytes) {
        // Negative sizes or budgets are never cacheable.
        return entryBytes >= 0L && maxEntryBytes >= 0L && maxResidentBytes >= 0L
                && entryBytes <= maxEntryBytes
                && entryBytes <= maxResidentBytes;
    }

    /**
     * Evict before inserting whenever the count budget is already full or the insertion would
     * otherwise exceed the byte budget. Exactly reaching the byte budget is allowed; negative
     * sizes always require eviction. An empty cache never requires eviction.
     */
    static boolean mustEvictBeforeInsert(int residentEntries,
                                         long residentBytes,
                                         long entryBytes,
                                         int maxEntries,
                                         long maxResidentBytes) {
        // An empty cache never evicts, so caller eviction loops cannot spin.
        if (residentEntries <= 0) return false;
        // A maxEntries below 1 counts as 1.
        if (residentEntries >= Math.max(1, maxEntries)) return true;
        // Written as residentBytes > max - entryBytes to avoid overflow. Budget 128 with entry 8
        // keeps 120 resident but evicts at 121.
        return residentBytes < 0L || entryBytes < 0L || maxResidentBytes < 0L
                || residentBytes > maxResidentBytes - entryBytes;
    }
}
