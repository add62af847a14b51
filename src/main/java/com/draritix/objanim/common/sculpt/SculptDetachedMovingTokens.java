/*
 * Keeps a fixed number of tokens for keys: a set of keys holding a token, an insertion-ordered
 * pending queue, and a count of reserved tokens not yet bound to any key. Reserved and moving
 * together form the occupied count that admission, reservation and polling check against capacity.
 * pollPending hands a token to the head key, and the caller then keeps it, takes it back with
 * rejectPolled, or sends the key to the tail with deferPolled.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Fixed-capacity token ledger with a FIFO pending queue. */
final class SculptDetachedMovingTokens<K> {
    private final int capacity;
    private final Set<K> moving = new LinkedHashSet<>();
    private final Set<K> pending = new LinkedHashSet<>();
    private int reserved;

    SculptDetachedMovingTokens(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    boolean admitMoving(K key) {
        if (key == null) return false;
        if (moving.contains(key)) return true;
        // A key may move only when a slot is free and no other key is ahead of it in the queue;
        // otherwise it is queued, keeping its place if already there. Example: capacity 8, 7
        // moving, queue [a, b]: b stays queued, a is admitted.
        if (occupiedCount() >= capacity || !isPendingHeadOrQueueEmpty(key)) {
            pending.add(key);
            return false;
        }
        pending.remove(key);
        moving.add(key);
        return true;
    }

    /** All-or-none reservation of unbound tokens; refused while anything is pending. */
    boolean tryReserve(int count) {
        // The long sum keeps a huge count from overflowing past the check. Example: capacity 8
        // with 5 moving, a count of 3 fits and 4 is refused.
        if (count <= 0 || !pending.isEmpty()
                || ((long) occupiedCount() + count) > capacity) {
            return false;
        }
        reserved += count;
        return true;
    }

    /** Binds one reserved token to the given key. */
    boolean claimReserved(K key) {
        // Needs no capacity check, since the slot was already counted while reserved.
        if (key == null || reserved <= 0 || moving.contains(key)) return false;
        pending.remove(key);
        reserved--;
        moving.add(key);
        return true;
    }

    /** Admits only when nothing is pending and capacity allows. */
    boolean tryAdmitImmediate(K key) {
        if (key == null) return false;
        if (moving.contains(key)) return true;
        if (!pending.isEmpty() || occupiedCount() >= capacity) return false;
        moving.add(key);
        return true;
    }

    void releaseReserved(int count) {
        // Throws rather than let the reserved count go negative.
        if (count < 0 || count > reserved) throw new IllegalArgumentException("reserved count");
        reserved -= count;
    }

    void markPending(K key) {
        // Re-adding a queued key does not move it, since insertion order ignores repeats.
        if (key != null && !moving.contains(key)) pending.add(key);
    }

    K pollPending() {
        if (occupiedCount() >= capacity) return null;
        Iterator<K> iterator = pending.iterator();
        if (!iterator.hasNext()) return null;
        K key = iterator.next();
        iterator.remove();
        moving.add(key);
        return key;
    }

    /** Drops a polled key that could not be woken. */
    void rejectPolled(K key) {
        moving.remove(key);
    }

    /** Returns a polled key to the back of the pending queue. */
    void deferPolled(K key) {
        moving.remove(key);
        // pollPending already took the key off the queue, so adding it here appends it at the
        // tail.
        if (key != null) pending.add(key);
    }

    void release(K key) {
        moving.remove(key);
    }

    void remove(K key) {
        moving.remove(key);
        pending.remove(key);
    }

    boolean isMoving(K key) {
        return moving.contains(key);
    }

    int movingCount() {
        return moving.size();
    }

    int pendingCount() {
        return pending.size();
    }

    int reservedCount() {
        return reserved;
    }

    private int occupiedCount() {
        return moving.size() + reserved;
    }

    private boolean isPendingHeadOrQueueEmpty(K key) {
        if (pending.isEmpty()) return true;
        Iterator<K> iterator = pending.iterator();
        return iterator.hasNext() && key.equals(iterator.next());
    }
}
