/*
 * Groups pure static checks used when rebinding reloaded tree data and when trimming historical
 * sources. The class keeps no state; each method derives its answer from its arguments and the
 * three budget constants.
 */
package com.draritix.objanim.client.compat;

import java.util.Objects;

/** Small pure guards for tree reloading and history budgets. */
final class VrrwTreeReloadPolicy {

    static final int MAX_HISTORICAL_SOURCES = 16;
    /**
     * 96 MiB, that is 96 * 1,048,576 = 100,663,296 bytes.
     */
    static final long MAX_HISTORICAL_BYTES = 96L << 20;
    static final long MAX_HISTORICAL_TRIANGLES = 500_000L;

    private VrrwTreeReloadPolicy() {
    }

    /**
     * A stored signature of 0 allows binding only when the data does not depend on topology; any
     * other stored signature must equal the actual one.
     */
    static boolean mayBind(long storedSignature, long actualSignature, boolean topologyDependent) {
        if (storedSignature == 0L) {
            return !topologyDependent;
        }
        return storedSignature == actualSignature;
    }

    /**
     * True when any topology feature is present: a removal, an explicit mask, interval values, a
     * root component of 0 or more, or a component notch.
     */
    static boolean topologyStateUsesComponentIds(int removedCount,
            boolean hasExplicitIncludedMask, int intervalValueCount,
            int rootComponent, boolean hasComponentNotch) {
        return removedCount > 0 || hasExplicitIncludedMask
                || intervalValueCount > 0 || rootComponent >= 0 || hasComponentNotch;
    }

    static boolean canUseLegacyNotchNearest(long notchSignature, int componentId) {
        return notchSignature == 0L && componentId < 0;
    }

    /**
     * Limits are inclusive: 16 sources pass and 17 exceed the budget; any single limit exceeded is
     * enough.
     */
    static boolean historyBudgetExceeded(int sourceCount, long bytes, long triangles) {
        return sourceCount > MAX_HISTORICAL_SOURCES
                || bytes > MAX_HISTORICAL_BYTES
                || triangles > MAX_HISTORICAL_TRIANGLES;
    }

    /** Returns the first entry in iteration order that is not the protected one, or null. */
    static <T> T eldestEvictable(Iterable<T> accessOrder, T protectedEntry) {
        // Objects.equals is used, so a null protected entry makes null entries unevictable, and a
        // null iterable gives null.
        if (accessOrder == null) {
            return null;
        }
        for (T candidate : accessOrder) {
            if (!Objects.equals(candidate, protectedEntry)) {
                return candidate;
            }
        }
        return null;
    }
}
