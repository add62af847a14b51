/*
 * Caps how many falling block clusters move at once in each server level: every level gets its own
 * Pool, keyed by entity UUID, with up to eight active leases and a first-in first-out queue of up
 * to 256 waiters. An entity keeps a lease or queue place only by calling tryAcquire again before
 * it lapses after three game ticks, and release frees it at once. One lock guards all shared
 * static state, and the membership map remembers which level holds an entity's entry, so that a
 * level change releases the old entry first. Pool entries hold their owners weakly, so owners that
 * are garbage collected drop out through a reference queue.
 */
package com.draritix.objanim.common.tree;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Per-level budget limiting how many falling tree clusters may move at once. */
final class TreeMovingBudget {
    /**
     * Active leases per level; a ninth mover is queued or refused.
     */
    static final int MAX_ACTIVE = 8;
    /**
     * Queue bound per level; requests beyond it keep no entry at all.
     */
    static final int MAX_WAITING = 256;
    /**
     * A lease or queue place lapses once game time is this many ticks past its last renewal, e.g.
     * last seen at tick 10, expired from tick 13.
     */
    static final int LEASE_TICKS = 3;

    /**
     * Guards both maps and every Pool, since Pool itself does no synchronization.
     */
    private static final Object LOCK = new Object();
    /**
     * Weak keys let an unloaded level's pool go with it; empty pools are also removed eagerly
     * after a release.
     */
    private static final Map<ServerLevel, Pool<UUID, FallingBlockClusterEntity>> BY_LEVEL = new WeakHashMap<>();
    /**
     * Level in which each entity currently owns an entry, held weakly so this map does not keep a
     * level alive.
     */
    private static final Map<FallingBlockClusterEntity, WeakReference<ServerLevel>> MEMBERSHIP_LEVELS = new WeakHashMap<>();

    private TreeMovingBudget() {}

    /**
     * True only while the entity holds an active lease; false covers refused, queued, removed and
     * client-side entities alike.
     */
    static boolean tryAcquire(FallingBlockClusterEntity entity) {
        if (entity == null) return false;
        // A removed entity gives up any lease or queue place instead of acquiring.
        if (entity.isRemoved()) {
            release(entity);
            return false;
        }
        ServerLevel level = serverLevel(entity);
        if (level == null) return false;
        synchronized (LOCK) {
            WeakReference<ServerLevel> previousReference = MEMBERSHIP_LEVELS.get(entity);
            ServerLevel previousLevel = previousReference == null ? null : previousReference.get();
            // Also true when there was no previous record, so a first successful entry gets
            // recorded below.
            boolean membershipChanged = previousLevel != level;
            // The entity is now in another live level: free its place there so one entity never
            // holds entries in two pools.
            if (previousLevel != null && previousLevel != level) {
                Pool<UUID, FallingBlockClusterEntity> previousPool = BY_LEVEL.get(previousLevel);
                if (previousPool != null) {
                    long previousTime = previousLevel.getGameTime();
                    previousPool.release(entity.getUUID(), entity, previousTime);
                    if (previousPool.isEmpty(previousTime)) BY_LEVEL.remove(previousLevel);
                }
                MEMBERSHIP_LEVELS.remove(entity);
            } else if (previousReference != null && previousLevel == null) {
                MEMBERSHIP_LEVELS.remove(entity);
            }

            Pool<UUID, FallingBlockClusterEntity> pool = BY_LEVEL.computeIfAbsent(level, ignored ->
                new Pool<>(MAX_ACTIVE, MAX_WAITING, LEASE_TICKS));
            UUID id = entity.getUUID();
            long gameTime = level.getGameTime();
            boolean acquired = pool.tryAcquire(id, entity, gameTime);
            // Checked apart from acquired because a queued entity owns an entry without holding an
            // active lease.
            boolean ownsEntry = pool.ownsEntry(id, entity, gameTime);
            if (ownsEntry && membershipChanged) {
                MEMBERSHIP_LEVELS.put(entity, new WeakReference<>(level));
            } else if (!ownsEntry) {
                MEMBERSHIP_LEVELS.remove(entity);
            }
            return acquired;
        }
    }

    /**
     * Frees the entity's lease or queue place; a second call finds no membership and no entry and
     * does nothing.
     */
    static void release(FallingBlockClusterEntity entity) {
        if (entity == null) return;
        synchronized (LOCK) {
            WeakReference<ServerLevel> membership = MEMBERSHIP_LEVELS.remove(entity);
            ServerLevel level = membership == null ? null : membership.get();
            // With no record, fall back to the current level in case an entry exists there.
            if (level == null) level = serverLevel(entity);
            if (level == null) return;
            Pool<UUID, FallingBlockClusterEntity> pool = BY_LEVEL.get(level);
            if (pool == null) return;
            long gameTime = level.getGameTime();
            pool.release(entity.getUUID(), entity, gameTime);
            if (pool.isEmpty(gameTime)) BY_LEVEL.remove(level);
        }
    }

    /**
     * Null for client-side levels or any level that is not a ServerLevel, which makes both callers
     * return without touching a pool.
     */
    private static ServerLevel serverLevel(FallingBlockClusterEntity entity) {
        if (entity == null || entity.level().isClientSide) return null;
        return entity.level() instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    /** Bounded active set and bounded weak FIFO queue with leased entries. */
    static final class Pool<K, V> {
        /**
         * Entry states; REMOVED marks an entry already unlinked so later removals of it do
         * nothing.
         */
        private static final byte ACTIVE = 1;
        private static final byte WAITING = 2;
        private static final byte REMOVED = 3;
        /**
         * Caps how many collected or expired waiting entries one cleanup pass removes, bounding
         * the work per call.
         */
        private static final int CLEANUP_BUDGET = 16;

        private final int capacity;
        private final int waitingCapacity;
        private final int leaseTicks;
        /**
         * Every Entry registers here, so entries whose owners the collector cleared are enqueued
         * for removal.
         */
        private final ReferenceQueue<V> collected = new ReferenceQueue<>();
        /**
         * Maps each key to its current entry in either list; removal uses remove(key, entry) so a
         * stale entry never evicts a newer one for the same key.
         */
        private final Map<K, Entry<K, V>> entries = new HashMap<>();
        /**
         * Ordered by last renewal with the oldest at the head, so expiry only needs to inspect the
         * head.
         */
        private Entry<K, V> activeHead;
        private Entry<K, V> activeTail;
        /**
         * Arrival order; only the head may be promoted.
         */
        private Entry<K, V> waitingHead;
        private Entry<K, V> waitingTail;
        private int activeCount;
        private int waitingCount;

        Pool(int capacity) {
            this(capacity, MAX_WAITING, LEASE_TICKS);
        }

        Pool(int capacity, int waitingCapacity) {
            this(capacity, waitingCapacity, LEASE_TICKS);
        }

        /**
         * A waiting capacity of zero is allowed: a full pool then refuses newcomers without
         * queuing them.
         */
        Pool(int capacity, int waitingCapacity, int leaseTicks) {
            if (capacity <= 0) throw new IllegalArgumentException("capacity");
            if (waitingCapacity < 0) throw new IllegalArgumentException("waitingCapacity");
            if (leaseTicks <= 0) throw new IllegalArgumentException("leaseTicks");
            this.capacity = capacity;
            this.waitingCapacity = waitingCapacity;
            this.leaseTicks = leaseTicks;
        }

        /**
         * After running maintain, a new key is activated or queued, a known key with the same
         * owner is renewed or promoted, and a key held by a different live owner is refused.
         */
        boolean tryAcquire(K key, V owner, long gameTime) {
            if (key == null || owner == null) return false;
            long now = safeTime(gameTime);
            maintain(now);

            Entry<K, V> entry = entries.get(key);
            if (entry != null) {
                V existingOwner = entry.get();
                if (existingOwner == null) {
                    // The old owner was collected, so the key is free and falls through to the
                    // new-request path.
                    removeEntry(entry);
                    entry = null;
                } else if (existingOwner != owner) {
                    return false;
                } else if (entry.state == ACTIVE) {
                    renewActive(entry, now);
                    return true;
                } else if (entry.state == WAITING) {
                    // Refreshes the queue lease without moving the entry, so its place in line is
                    // kept.
                    entry.lastSeenTick = now;
                    // Only the head is promoted: with capacity 2, owners 3 then 4 queued and one
                    // slot freed, a retry by 4 fails and a retry by 3 succeeds.
                    if (activeCount < capacity && entry == waitingHead) {
                        unlinkWaiting(entry);
                        appendActive(entry, now);
                        return true;
                    }
                    return false;
                }
            }

            // Newcomers may not skip a non-empty queue even when a slot is free.
            boolean canActivateImmediately = activeCount < capacity && waitingHead == null;
            // A refused overflow request stores nothing, so retained entries never exceed capacity
            // plus waitingCapacity.
            if (!canActivateImmediately && waitingCount >= waitingCapacity) return false;
            Entry<K, V> created = new Entry<>(key, owner, collected);
            entries.put(key, created);
            if (canActivateImmediately) {
                appendActive(created, now);
                return true;
            }
            appendWaiting(created, now);
            return false;
        }

        /**
         * Removes the entry whatever its state; an unknown key or a different live owner leaves
         * the pool unchanged.
         */
        void release(K key, V owner, long gameTime) {
            if (key == null || owner == null) return;
            maintain(safeTime(gameTime));
            Entry<K, V> entry = entries.get(key);
            if (entry == null) return;
            V existingOwner = entry.get();
            if (existingOwner == null) {
                removeEntry(entry);
                return;
            }
            if (existingOwner != owner) return;

            removeEntry(entry);
        }

        /**
         * True for both active and waiting entries of this owner.
         */
        boolean ownsEntry(K key, V owner, long gameTime) {
            if (key == null || owner == null) return false;
            maintain(safeTime(gameTime));
            Entry<K, V> entry = entries.get(key);
            return entry != null && entry.get() == owner && entry.state != REMOVED;
        }

        /**
         * Each count accessor runs maintain first, so expired and collected entries are left out
         * of the result.
         */
        int activeCount(long gameTime) {
            maintain(safeTime(gameTime));
            return activeCount;
        }

        int waitingCount(long gameTime) {
            maintain(safeTime(gameTime));
            return waitingCount;
        }

        int totalCount(long gameTime) {
            maintain(safeTime(gameTime));
            return entries.size();
        }

        boolean isEmpty(long gameTime) {
            maintain(safeTime(gameTime));
            return entries.isEmpty();
        }

        /** Test hook: simulates the garbage collector clearing and enqueuing this weak reference. */
        boolean clearReferenceForTest(K key) {
            Entry<K, V> entry = entries.get(key);
            if (entry == null) return false;
            entry.clear();
            // Enqueuing makes the next maintain call remove the entry through the reference queue.
            entry.enqueue();
            return true;
        }

        /**
         * Appending at the tail with the current tick keeps the active list sorted by
         * lastSeenTick.
         */
        private void appendActive(Entry<K, V> entry, long now) {
            entry.state = ACTIVE;
            entry.lastSeenTick = now;
            entry.previous = activeTail;
            if (activeTail == null) activeHead = entry;
            else activeTail.next = entry;
            activeTail = entry;
            activeCount++;
        }

        private void renewActive(Entry<K, V> entry, long now) {
            // Re-link at most once per game tick so the active list stays ordered by last renewal.
            if (entry.lastSeenTick == now) return;
            unlinkActive(entry);
            appendActive(entry, now);
        }

        /**
         * The entry must be in the active list; clearing its links lets it be appended to either
         * list afterwards.
         */
        private void unlinkActive(Entry<K, V> entry) {
            Entry<K, V> previous = entry.previous;
            Entry<K, V> next = entry.next;
            if (previous == null) activeHead = next;
            else previous.next = next;

            if (next == null) activeTail = previous;
            else next.previous = previous;

            entry.previous = null;
            entry.next = null;
            activeCount--;
        }

        private void appendWaiting(Entry<K, V> entry, long now) {
            entry.state = WAITING;
            entry.lastSeenTick = now;
            entry.previous = waitingTail;
            if (waitingTail == null) waitingHead = entry;
            else waitingTail.next = entry;
            waitingTail = entry;
            waitingCount++;
        }

        /**
         * Mirror of unlinkActive for the waiting list, also used when promoting the head.
         */
        private void unlinkWaiting(Entry<K, V> entry) {
            Entry<K, V> previous = entry.previous;
            Entry<K, V> next = entry.next;
            if (previous == null) waitingHead = next;
            else previous.next = next;

            if (next == null) waitingTail = previous;
            else next.previous = previous;

            entry.previous = null;
            entry.next = null;
            waitingCount--;
        }

        /**
         * Removes from the map and from whichever list the state names; a REMOVED entry, or one no
         * longer mapped under its key, is left alone, so repeated calls and stale queued
         * references have no effect.
         */
        private void removeEntry(Entry<K, V> entry) {
            if (entry == null || entry.state == REMOVED) return;
            if (!entries.remove(entry.key, entry)) return;
            if (entry.state == ACTIVE) unlinkActive(entry);
            else if (entry.state == WAITING) unlinkWaiting(entry);
            entry.state = REMOVED;
            entry.previous = null;
            entry.next = null;
        }

        /**
         * Runs before every read or change, so expiry happens only when the pool is used. The
         * active loop stops at the first live head because that list is sorted by renewal, and
         * retires at most capacity heads per call, e.g. eight leases all last seen at tick 0 all
         * go at tick 3 with leaseTicks 3.
         */
        private void maintain(long now) {
            cleanupCollected();

            for (int retired = 0; retired < capacity && activeHead != null; retired++) {
                if (!expired(activeHead, now)) break;
                removeEntry(activeHead);
            }
            // Waiters that stop retrying expire from the queue head so they cannot stall it.
            for (int retired = 0; retired < CLEANUP_BUDGET && waitingHead != null; retired++) {
                if (!expired(waitingHead, now)) break;
                removeEntry(waitingHead);
            }
        }

        /**
         * First drains up to 16 entries the collector has already enqueued.
         */
        private void cleanupCollected() {
            for (int cleaned = 0; cleaned < CLEANUP_BUDGET; cleaned++) {
                @SuppressWarnings("unchecked")
                Entry<K, V> entry = (Entry<K, V>) collected.poll();
                if (entry == null) break;
                removeEntry(entry);
            }

            // A collected waiter may not have reached the reference queue yet.
            // Prune a few cleared heads so they cannot block the next requester.
            for (int cleaned = 0;
                 cleaned < CLEANUP_BUDGET && waitingHead != null && waitingHead.get() == null;
                 cleaned++) {
                removeEntry(waitingHead);
            }
        }

        /**
         * With leaseTicks 3 and lastSeenTick 2, an entry is live at ticks 2 to 4 and expired from
         * tick 5.
         */
        private boolean expired(Entry<K, V> entry, long now) {
            // A clock that moved backwards never expires an entry.
            return now >= entry.lastSeenTick && now - entry.lastSeenTick >= leaseTicks;
        }

        /**
         * Negative game times are clamped to zero before any lease arithmetic.
         */
        private static long safeTime(long gameTime) {
            return Math.max(0L, gameTime);
        }

        /**
         * Weak reference to the owner carrying key, state and lease tick; previous and next serve
         * whichever list the state names, since an entry is in at most one list.
         */
        private static final class Entry<K, V> extends WeakReference<V> {
            private final K key;
            private byte state;
            private long lastSeenTick;
            private Entry<K, V> previous;
            private Entry<K, V> next;

            private Entry(K key, V owner, ReferenceQueue<V> queue) {
                super(owner, queue);
                this.key = key;
            }
        }
    }
}
