/*
 * Keeps one value per owner, keyed by object identity and tagged with a revision key and the
 * weigher's weight, and holds the sum of weights at or below maxRetainedWeight. get returns a
 * value only for a matching revision and evicts the entry on a mismatch. put admits values by
 * weight. Revision eviction, replacement by a different value, removeIf, remove and clear all hand
 * the dropped value to the disposer. No locking is done here.
 */
package com.draritix.objanim.client.sculpt;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Reference-identity entity cache with a revision fence and a deterministic
 * global resource budget. Retained resources cannot exceed the supplied cap.
 */
final class WeakEntityRevisionCache<K, V> {
    private final IdentityHashMap<K, Entry<V>> values = new IdentityHashMap<>();
    private final long maxRetainedWeight;
    private final ToLongFunction<V> weigher;
    private final Consumer<V> disposer;

    WeakEntityRevisionCache(final long maxRetainedWeight,
                            final ToLongFunction<V> weigher,
                            final Consumer<V> disposer) {
        if (maxRetainedWeight <= 0L)
            throw new IllegalArgumentException("maxRetainedWeight must be positive");
        if (weigher == null) throw new IllegalArgumentException("weigher must not be null");
        if (disposer == null) throw new IllegalArgumentException("disposer must not be null");
        this.maxRetainedWeight = maxRetainedWeight;
        this.weigher = weigher;
        this.disposer = disposer;
    }

    /**
     * A revision mismatch removes and disposes the entry, so any later get returns null until put
     * stores a value again.
     */
    V get(final K owner, final long revisionKey) {
        final Entry<V> entry = values.get(owner);
        if (entry == null) return null;
        if (entry.revisionKey != revisionKey) {
            values.remove(owner);
            dispose(entry.value);
            return null;
        }
        return entry.value;
    }

    /** Retains the value only when all accepted live entities still fit the cap. */
    boolean put(final K owner,
                final long revisionKey,
                final V value) {
        if (owner == null) throw new IllegalArgumentException("owner must not be null");
        if (value == null) throw new IllegalArgumentException("value must not be null");
        final long weight = weigher.applyAsLong(value);
        if (weight <= 0L || weight > maxRetainedWeight) return false;
        final Entry<V> previous = values.get(owner);
        // The owner's current weight is left out so that a replacement only has to fit its own new
        // weight; for example, cap 10 and retained 7, of which the owner holds 3, with new weight
        // 6 gives 4 <= 10 - 6, admitted at a total of 10.
        final long retainedWithoutOwner =
                retainedWeight() - (previous != null ? previous.weight : 0L);
        // Written as a subtraction so that retained + weight cannot overflow; a rejected put
        // leaves any existing entry in place.
        if (retainedWithoutOwner > maxRetainedWeight - weight) return false;
        final Entry<V> replaced =
                values.put(owner, new Entry<>(revisionKey, value, weight));
        // The old value is disposed only when a different instance replaces it, so putting the
        // same object again keeps it alive.
        if (replaced != null && replaced.value != value) dispose(replaced.value);
        return true;
    }

    /** Side-effect free admission predicate. */
    boolean canFit(final K owner, final long weight) {
        if (owner == null || weight <= 0L || weight > maxRetainedWeight) return false;
        final Entry<V> previous = values.get(owner);
        final long retainedWithoutOwner =
                retainedWeight() - (previous != null ? previous.weight : 0L);
        return retainedWithoutOwner <= maxRetainedWeight - weight;
    }

    /**
     * The weights are summed on every call, so put and canFit take time linear in the entry count;
     * the sum saturates at Long.MAX_VALUE.
     */
    long retainedWeight() {
        long total = 0L;
        for (final Entry<V> entry : values.values()) {
            if (entry == null || total > Long.MAX_VALUE - entry.weight) return Long.MAX_VALUE;
            total += entry.weight;
        }
        return total;
    }

    void removeIf(final Predicate<K> remove) {
        if (remove == null) return;
        final Iterator<Map.Entry<K, Entry<V>>> iterator = values.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<K, Entry<V>> candidate = iterator.next();
            // Null keys are removed without asking the predicate.
            if (candidate.getKey() != null && !remove.test(candidate.getKey())) continue;
            final Entry<V> removed = candidate.getValue();
            iterator.remove();
            dispose(removed.value);
        }
    }

    void remove(final K owner) {
        final Entry<V> removed = values.remove(owner);
        if (removed != null) dispose(removed.value);
    }

    int size() {
        return values.size();
    }

    void clear() {
        for (final Entry<V> entry : values.values()) dispose(entry.value);
        values.clear();
    }

    /**
     * A RuntimeException from the disposer is swallowed so that removal and clearing still finish;
     * errors still propagate.
     */
    private void dispose(final V value) {
        try {
            disposer.accept(value);
        } catch (final RuntimeException ignored) {
        }
    }

    private record Entry<V>(long revisionKey, V value, long weight) {}
}
