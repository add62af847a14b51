/*
 * Admits at most one tree-planning owner per server level per game tick, and queues refused owners
 * in arrival order so each gets a later turn. tryClaim finds or creates the level's TickGate in a
 * weak map under one global lock and passes it the level's game time. The gate holds a claim for
 * just that tick and keeps a bounded waiting queue keyed by owner. An owner keeps its queue place
 * only by retrying within the lease window.
 */
package com.draritix.objanim.common.tree;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Weak-level, per-tick FIFO admission gate for tree planning. */
final class TreePlanningBudget {
    static final int MAX_WAITING = 256;
    static final int LEASE_TICKS = 3;

    private static final Object LOCK = new Object();
    /**
     * Weak keys let a level's gate go once the level is unreachable. WeakHashMap is not
     * thread-safe, so every access happens under LOCK.
     */
    private static final Map<ServerLevel, TickGate<UUID>> BY_LEVEL = new WeakHashMap<>();

    private TreePlanningBudget() {}

    static boolean tryClaim(ServerLevel level, UUID stableOwner) {
        if (level == null || stableOwner == null) {
            return false;
        }
        synchronized (LOCK) {
            TickGate<UUID> gate = BY_LEVEL.computeIfAbsent(level, ignored -> new TickGate<>());
            return gate.tryClaim(level.getGameTime(), stableOwner);
        }
    }

    /**
     * Bounded state machine exposed separately so its timing, fairness,
     * ownership and overflow behavior can be tested without creating
     * Minecraft levels. Level gates are accessed under the shared lock.
     */
    static final class TickGate<K> {
        private final int maximumWaiting;
        private final int leaseTicks;
        private final ArrayDeque<Entry<K>> waiting = new ArrayDeque<>();
        private final Map<K, Entry<K>> membership = new HashMap<>();
        private boolean claimed;
        private long claimedTick;
        /**
         * Held weakly, so the gate does not keep the owner alive. If the owner is collected, later
         * calls in the same tick are refused rather than letting a second owner in.
         */
        private WeakReference<K> claimedOwner = new WeakReference<>(null);
        /**
         * Separates "no call yet" from a real tick of zero, so rewind detection compares only
         * against a tick actually seen.
         */
        private boolean observedTick;
        private long lastObservedTick;

        TickGate() {
            this(MAX_WAITING, LEASE_TICKS);
        }

        TickGate(int maximumWaiting, int leaseTicks) {
            // Non-positive limits become 1, so the queue can hold an owner and a head survives at
            // least one idle tick.
            this.maximumWaiting = Math.max(1, maximumWaiting);
            this.leaseTicks = Math.max(1, leaseTicks);
        }

        boolean tryClaim(long gameTick, K stableOwner) {
            if (stableOwner == null) {
                // Returning before the clock bookkeeping means a null owner changes no state and
                // uses no slot.
                return false;
            }
            // A backwards clock jump starts a fresh epoch so no old
            // claim/reservation is stranded in a future tick.
            if (observedTick && gameTick < lastObservedTick) {
                waiting.clear();
                membership.clear();
                claimed = false;
                claimedOwner.clear();
            }
            observedTick = true;
            lastObservedTick = gameTick;

            // Same tick as the live claim: the holder gets true again, and anyone else is queued
            // or refreshed for a later tick.
            if (claimed && gameTick == claimedTick) {
                K currentOwner = claimedOwner.get();
                if (currentOwner == null) {
                    return false;
                }
                if (Objects.equals(currentOwner, stableOwner)) {
                    return true; // idempotent retry by the current owner
                }
                touchWaiting(gameTick, stableOwner);
                return false;
            }

            // A claim ends at the tick boundary. The slot then goes to the queue head, after heads
            // that stopped retrying are expired.
            claimed = false;
            claimedOwner.clear();
            expireStale(gameTick);

            Entry<K> entry = touchWaiting(gameTick, stableOwner);
            // Null means the queue is full and this owner is not in it, so it gets no place.
            if (entry == null) {
                return false;
            }
            // Only the head may claim. For example, an owner who held tick 1 and retries at tick 2
            // sits behind one queued at tick 1.
            if (waiting.peekFirst() != entry) {
                return false;
            }
            waiting.removeFirst();
            membership.remove(entry.owner);
            claimed = true;
            claimedTick = gameTick;
            claimedOwner = new WeakReference<>(stableOwner);
            return true;
        }

        private Entry<K> touchWaiting(long gameTick, K stableOwner) {
            Entry<K> entry = membership.get(stableOwner);
            if (entry == null) {
                // Capacity limits only new owners. Members just refresh lastAttemptTick, which
                // keeps them from expiring.
                if (waiting.size() >= maximumWaiting) {
                    return null;
                }
                entry = new Entry<>(stableOwner, gameTick);
                membership.put(stableOwner, entry);
                waiting.addLast(entry);
            } else {
                entry.lastAttemptTick = gameTick;
            }
            return entry;
        }

        private void expireStale(long gameTick) {
            while (!waiting.isEmpty()) {
                Entry<K> head = waiting.peekFirst();
                long elapsed = gameTick - head.lastAttemptTick;
                // With a lease of 3, a head last seen at tick 0 survives ticks 1 to 3 and is
                // dropped at tick 4. elapsed < 0 catches overflow: a last attempt at
                // Long.MIN_VALUE with the current tick at Long.MAX_VALUE gives -1. Stale entries
                // behind a live head stay until they reach the front.
                boolean stale = gameTick > head.lastAttemptTick
                        && (elapsed < 0L || elapsed > leaseTicks);
                if (!stale) {
                    break;
                }
                waiting.removeFirst();
                membership.remove(head.owner);
            }
        }

        /**
         * Acts as if the claimed owner had been garbage collected.
         */
        void clearOwnerForTest() {
            claimedOwner.clear();
        }

        private static final class Entry<K> {
            final K owner;
            long lastAttemptTick;

            Entry(K owner, long lastAttemptTick) {
                this.owner = owner;
                this.lastAttemptTick = lastAttemptTick;
            }
        }
    }
}
