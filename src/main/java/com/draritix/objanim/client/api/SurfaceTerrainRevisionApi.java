/*
 * Keeps per-chunk revision numbers and a deduplicated FIFO of changed chunk keys, all under one
 * lock. Publishing stamps a chunk from a global clock and queues its key once, and polling
 * dequeues it. If the map or the queue reaches its bound, or the clock would wrap, everything is
 * cleared and the change epoch rises, which signals that queued changes were lost.
 */
package com.draritix.objanim.client.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Bounded invalidation feed of changed terrain chunks. */
public final class SurfaceTerrainRevisionApi {
    public static final long NO_CHANGED_CHUNK = Long.MIN_VALUE;
    public static final int MAX_TRACKED_CHUNKS = 16_384;
    public static final int MAX_PENDING_CHUNK_CHANGES = 8_192;

    private static final Object MUTATION_LOCK = new Object();
    private static final Map<Long, Long> REVISIONS = new HashMap<>();
    private static final ArrayDeque<Long> CHANGED_QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED_KEYS = new HashSet<>();
    private static long revisionClock;
    private static long changeEpoch;

    private SurfaceTerrainRevisionApi() {
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // Packs x into the high 32 bits and z into the low 32; the mask stops z's sign extension
        // from filling the high half. For example, (1, -1) gives 0x00000001_FFFFFFFF, which chunkX
        // and chunkZ split back into 1 and -1.
        return ((long) chunkX << 32) | (chunkZ & 0xffff_ffffL);
    }

    public static int chunkX(long chunkKey) {
        return (int) (chunkKey >> 32);
    }

    public static int chunkZ(long chunkKey) {
        return (int) chunkKey;
    }

    public static long getChunkRevision(int chunkX, int chunkZ) {
        synchronized (MUTATION_LOCK) {
            // A result of 0 means the chunk was never published, or was forgotten or dropped by an
            // overflow; published revisions start at 1.
            return REVISIONS.getOrDefault(chunkKey(chunkX, chunkZ), 0L);
        }
    }

    public static long pollChangedChunkKey() {
        synchronized (MUTATION_LOCK) {
            Long key = CHANGED_QUEUE.pollFirst();
            if (key == null) {
                return NO_CHANGED_CHUNK;
            }
            QUEUED_KEYS.remove(key);
            return key;
        }
    }

    public static long getChangeEpoch() {
        synchronized (MUTATION_LOCK) {
            return changeEpoch;
        }
    }

    public static void publishChangedChunk(int chunkX, int chunkZ) {
        synchronized (MUTATION_LOCK) {
            publishChangedChunkLocked(chunkKey(chunkX, chunkZ));
        }
    }

    /** Invalidates the block's chunk together with a one-chunk halo around it. */
    public static void publishChangedBlock(int blockX, int blockZ) {
        // The arithmetic shift floors negative coordinates, so block -1 maps to chunk -1, not 0.
        // The loops then publish the 3x3 chunks centred on that chunk.
        int centerChunkX = blockX >> 4;
        int centerChunkZ = blockZ >> 4;
        synchronized (MUTATION_LOCK) {
            for (int chunkX = centerChunkX - 1; chunkX <= centerChunkX + 1; ++chunkX) {
                for (int chunkZ = centerChunkZ - 1; chunkZ <= centerChunkZ + 1; ++chunkZ) {
                    publishChangedChunkLocked(chunkKey(chunkX, chunkZ));
                }
            }
        }
    }

    public static void forgetChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        synchronized (MUTATION_LOCK) {
            REVISIONS.remove(key);
            // The set is checked first so the linear ArrayDeque.remove scan runs only when the key
            // is actually queued.
            if (QUEUED_KEYS.remove(key)) {
                CHANGED_QUEUE.remove(key);
            }
        }
    }

    public static void clearAll() {
        synchronized (MUTATION_LOCK) {
            REVISIONS.clear();
            CHANGED_QUEUE.clear();
            QUEUED_KEYS.clear();
            ++changeEpoch;
        }
    }

    private static void publishChangedChunkLocked(long key) {
        // A new key arriving at the size cap forces a full reset rather than the eviction of one
        // entry.
        if (!REVISIONS.containsKey(key) && REVISIONS.size() >= MAX_TRACKED_CHUNKS) {
            overflowLocked();
        }
        REVISIONS.put(key, nextRevisionLocked());
        // When the key is already queued, its revision was still bumped above, but the key keeps
        // its existing queue position.
        if (QUEUED_KEYS.contains(key)) {
            return;
        }
        if (CHANGED_QUEUE.size() >= MAX_PENDING_CHUNK_CHANGES) {
            overflowLocked();
            // The overflow just cleared the revision written above, so the chunk is stamped again
            // before it is queued.
            REVISIONS.put(key, nextRevisionLocked());
        }
        CHANGED_QUEUE.addLast(key);
        QUEUED_KEYS.add(key);
    }

    private static long nextRevisionLocked() {
        if (revisionClock == Long.MAX_VALUE) {
            overflowLocked();
            revisionClock = 0L;
        }
        return ++revisionClock;
    }

    private static void overflowLocked() {
        REVISIONS.clear();
        CHANGED_QUEUE.clear();
        QUEUED_KEYS.clear();
        ++changeEpoch;
    }
}
