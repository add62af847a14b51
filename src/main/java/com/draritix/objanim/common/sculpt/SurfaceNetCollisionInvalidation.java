/*
 * Collects changed block positions per level as packed long keys in one shared identity map, so
 * repeated changes to a position collapse into one entry while first-insertion order is kept.
 * `enqueue` adds under a single lock. `flush` detaches one level's set and passes it to the
 * collision cache as a batch, `drain` returns it merged with caller positions instead, and
 * `discard` drops it. A volatile flag lets those three skip the lock when nothing is queued for
 * any level, and each removal recomputes it from the map.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/// Deduplicates changed coordinates per level until they are flushed, drained or discarded.
final class SurfaceNetCollisionInvalidation {
    private static final Object PENDING_LOCK = new Object();
    /**
     * Keys compare by identity, not `equals`, so two distinct level objects never share a pending
     * set.
     */
    private static final IdentityHashMap<BlockGetter, LinkedHashSet<Long>> PENDING = new IdentityHashMap<>();
    /**
     * Read without the lock as a fast path; it is written only while `PENDING_LOCK` is held.
     */
    private static volatile boolean hasPending;

    private SurfaceNetCollisionInvalidation() {}

    static void enqueue(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) return;
        long posKey = pos.asLong();
        synchronized (PENDING_LOCK) {
            PENDING.computeIfAbsent(level, ignored -> new LinkedHashSet<>()).add(posKey);
            hasPending = true;
        }
    }

    static boolean flush(BlockGetter level) {
        if (level == null || !hasPending) return false;
        Set<Long> detached;
        synchronized (PENDING_LOCK) {
            // Removing the whole set detaches it, so positions enqueued after this point start a
            // fresh set for the next flush.
            detached = PENDING.remove(level);
            hasPending = !PENDING.isEmpty();
        }
        // The batch invalidation runs outside the lock, so `enqueue` calls from other threads are
        // not blocked while the cache works.
        if (detached == null || detached.isEmpty()) return false;
        SurfaceNetCollisionCache.invalidateBatchNow(level, toPositions(detached));
        return true;
    }

    /**
     * Caller positions go in first and pending ones are appended, with duplicates collapsed;
     * caller [A] plus pending {A, B} yields [A, B].
     */
    static List<BlockPos> drain(BlockGetter level, Iterable<? extends BlockPos> additionalPositions) {
        LinkedHashSet<Long> merged = new LinkedHashSet<>();
        if (additionalPositions != null) {
            for (BlockPos pos : additionalPositions) {
                if (pos != null) merged.add(pos.asLong());
            }
        }
        if (level == null || !hasPending) {
            return toPositions(merged);
        }
        synchronized (PENDING_LOCK) {
            Set<Long> pending = PENDING.remove(level);
            if (pending != null) merged.addAll(pending);
            hasPending = !PENDING.isEmpty();
        }
        return toPositions(merged);
    }

    static void discard(BlockGetter level) {
        if (level == null || !hasPending) return;
        synchronized (PENDING_LOCK) {
            PENDING.remove(level);
            hasPending = !PENDING.isEmpty();
        }
    }

    private static List<BlockPos> toPositions(Set<Long> keys) {
        if (keys == null || keys.isEmpty()) {
            // Empty input yields an unmodifiable list, while non-empty input yields a new
            // `ArrayList`.
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>(keys.size());
        for (long key : keys) {
            positions.add(BlockPos.of(key));
        }
        return positions;
    }
}
