/*
 * Holds at most one live retry entry per long key, each with a value, a ready time, an attempt
 * count and a sequence number. A hash map holds the current entry for each key, and a priority
 * queue orders entries by ready time, then by sequence. Replacing an entry leaves the old node in
 * the queue; pollReady discards such nodes when they reach the head, by checking identity against
 * the map. The queue is rebuilt from the map when it grows past twice the capacity, and after
 * removeIf.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.Predicate;

/** Small bounded retry index keyed by long, polled in ready-time then sequence order. */
final class SculptStabilityPendingIndex<V> {
	private static final Comparator<Entry<?>> ORDER = Comparator.<Entry<?>>comparingLong(Entry::readyAt)
			.thenComparingLong(Entry::sequence);

	record Entry<V>(long key, V value, long readyAt, int attempts, long sequence) {}

	private final int capacity;
	private final Map<Long, Entry<V>> byKey = new HashMap<>();
	private final PriorityQueue<Entry<V>> byTime = new PriorityQueue<>(ORDER);

	SculptStabilityPendingIndex(int capacity) {
		if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
		this.capacity = capacity;
	}

	/**
	 * A null value or a negative attempt count is rejected. An offer that keeps the same value and
	 * is not ready earlier is refused. A new key is refused once the map holds capacity entries,
	 * but an existing key can always be replaced.
	 */
	boolean offer(long key, V value, long readyAt, int attempts, long sequence) {
		if (value == null || attempts < 0) return false;
		Entry<V> current = byKey.get(key);
		if (current != null && Objects.equals(current.value, value) && current.readyAt <= readyAt) return false;
		if (current == null && byKey.size() >= capacity) return false;
		Entry<V> replacement = new Entry<>(key, value, readyAt, attempts, sequence);
		byKey.put(key, replacement);
		byTime.add(replacement);
		// With capacity 4, adding the 9th queue node triggers a rebuild down to the live entries.
		compactIfNeeded();
		return true;
	}

	Entry<V> pollReady(long now) {
		discardStaleHead();
		Entry<V> next = byTime.peek();
		if (next == null || next.readyAt > now) return null;
		byTime.remove();
		// The two-argument remove deletes the mapping only if it still equals the polled entry.
		byKey.remove(next.key, next);
		return next;
	}

	void removeIf(Predicate<? super V> predicate) {
		if (predicate == null) return;
		byKey.values().removeIf(entry -> predicate.test(entry.value));
		rebuildHeap();
	}

	int size() { return byKey.size(); }
	/**
	 * Counts queue nodes, including superseded ones that have not yet been discarded.
	 */
	int storedNodeCount() { return byTime.size(); }
	boolean isEmpty() { return byKey.isEmpty(); }

	// Replaced entries stay in the heap until they reach the head; drop them there.
	private void discardStaleHead() {
		while (!byTime.isEmpty() && byKey.get(byTime.peek().key) != byTime.peek()) {
			byTime.remove();
		}
	}

	private void compactIfNeeded() {
		if (byTime.size() > capacity * 2) rebuildHeap();
	}

	private void rebuildHeap() {
		byTime.clear();
		byTime.addAll(byKey.values());
	}
}
