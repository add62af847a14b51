/*
 * Holds, per server level, positions that became air and still owe neighbour notifications, and
 * sends them later in small batches. Callers test for room with canAdmit and add entries with
 * enqueue. A periodic flush drains up to 64 entries and requeues any position whose surrounding
 * chunks are not loaded, with a raised attempt count. It notifies a position only if it is still
 * air and has no block entity. Map access happens under the class lock, while the world calls in
 * flush run outside it; clear drops a level's whole queue.
 */
package com.draritix.objanim.common.sculpt;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Batched neighbour updates for committed air positions. Queue state is
 * bounded per level; the live world is checked again at flush time.
 */
final class SurfaceCommittedAirNeighborQueue {
    static final int MAX_PENDING_PER_LEVEL = 4_096;
    static final int MAX_FLUSH_PER_TICK = 64;
    static final int MAX_UNLOADED_RETRIES = 40;

    /**
     * Keyed by level identity; each inner map is keyed by BlockPos.asLong and keeps insertion
     * order, which sets the flush order.
     */
    private static final IdentityHashMap<ServerLevel, LinkedHashMap<Long, Pending>> PENDING =
        new IdentityHashMap<>();

    private SurfaceCommittedAirNeighborQueue() {
    }

    static synchronized boolean canAdmit(ServerLevel level, int additional) {
        if (level == null || additional < 0 || additional > MAX_PENDING_PER_LEVEL) return false;
        LinkedHashMap<Long, Pending> queue = PENDING.get(level);
        int current = queue == null ? 0 : queue.size();
        return capacityAllows(current, additional);
    }

    static synchronized boolean enqueue(ServerLevel level, BlockPos pos, Block sourceBlock) {
        if (level == null || pos == null || sourceBlock == null) return false;
        LinkedHashMap<Long, Pending> queue =
            PENDING.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        long key = pos.asLong();
        // Enqueueing a position that is already queued replaces its entry, resets attempts to 0,
        // keeps its place in order and needs no extra capacity; a new key needs one free slot.
        if (!queue.containsKey(key) && !capacityAllows(queue.size(), 1)) return false;
        queue.put(key, new Pending(pos.immutable(), sourceBlock, 0));
        return true;
    }

    static void flush(ServerLevel level) {
        if (level == null) return;
        LinkedHashMap<Long, Pending> work = new LinkedHashMap<>();
        synchronized (SurfaceCommittedAirNeighborQueue.class) {
            LinkedHashMap<Long, Pending> queued = PENDING.get(level);
            if (queued == null || queued.isEmpty()) return;
            Iterator<Map.Entry<Long, Pending>> iterator = queued.entrySet().iterator();
            // Entries leave the shared map before processing, so a position enqueued during the
            // world calls below is queued for a later flush rather than this batch.
            while (iterator.hasNext() && work.size() < MAX_FLUSH_PER_TICK) {
                Map.Entry<Long, Pending> entry = iterator.next();
                work.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
            if (queued.isEmpty()) PENDING.remove(level);
        }

        for (Pending pending : work.values()) {
            if (!loadedHalo(level, pending.pos)) {
                if (retryAllowed(pending.attempts)) requeue(level, pending.retry());
                continue;
            }
            // The live state is read again here, so a position refilled or given a block entity
            // since it was enqueued is dropped without any notification.
            if (!level.getBlockState(pending.pos).isAir()
                || level.getBlockEntity(pending.pos) != null) {
                continue;
            }
            level.blockUpdated(pending.pos, pending.sourceBlock);
            level.updateNeighbourForOutputSignal(pending.pos, Blocks.AIR);
        }
    }

    static synchronized void clear(ServerLevel level) {
        if (level != null) PENDING.remove(level);
    }

    private static synchronized void requeue(ServerLevel level, Pending pending) {
        LinkedHashMap<Long, Pending> queue =
            PENDING.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        // When the queue is full the retry is dropped, unless the same position was queued again
        // meanwhile; in that case the retry record replaces that entry.
        if (capacityAllows(queue.size(), 1) || queue.containsKey(pending.pos.asLong())) {
            queue.put(pending.pos.asLong(), pending);
        }
    }

    static boolean capacityAllows(int current, int additional) {
        // Comparing current with MAX minus additional avoids int overflow from current +
        // additional. For example, current 4096 passes with additional 0 and fails with 1.
        return current >= 0 && additional >= 0 && additional <= MAX_PENDING_PER_LEVEL
            && current <= MAX_PENDING_PER_LEVEL - additional;
    }

    static boolean retryAllowed(int completedRetries) {
        // Attempts start at 0 and a retry is allowed only below 39, so an entry whose chunks stay
        // unloaded is examined 40 times in all and then dropped.
        return completedRetries >= 0 && completedRetries < MAX_UNLOADED_RETRIES - 1;
    }

    private static boolean loadedHalo(ServerLevel level, BlockPos pos) {
        // Arithmetic shift gives floor chunk indices, so x = 0 spans chunks -1 and 0 and x = 16
        // spans 0 and 1. A null from getChunkNow for any of the up to four chunks fails the check.
        int minChunkX = (pos.getX() - 1) >> 4, maxChunkX = (pos.getX() + 1) >> 4;
        int minChunkZ = (pos.getZ() - 1) >> 4, maxChunkZ = (pos.getZ() + 1) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    private record Pending(BlockPos pos, Block sourceBlock, int attempts) {
        private Pending retry() {
            return new Pending(pos, sourceBlock, attempts + 1);
        }
    }
}
