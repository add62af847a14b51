/*
 * Finds groups of sculpt lattice nodes inside a bounded box that no anchor holds in place. analyze
 * turns each seed into a linear index and runs a breadth-first search over 26 neighbours. It
 * samples each node once through the caller's Probe and caches the result. A component counts as
 * anchored if it reaches the box edge, touches an anchoring kind, or holds a node that is not
 * ACTIVE or has no owners. Up to two unanchored components are copied into Component snapshots,
 * with the owner nodes of each carrier grouped into CarrierPatch lists. Any probe failure or size
 * limit makes it return a fail-closed Result.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded 26-connectivity analysis that finds sculpt components not anchored to solid, unloaded or out-of-bounds nodes. */
public final class SculptDetachedTopology {
	public static final int LATTICE_PER_BLOCK = 8;
	public static final int MAX_ANALYZED_NODES = 16384;
	public static final int MAX_CARRIERS = 32;
	public static final int MAX_DETACHED_COMPONENTS = 2;
	private static final byte UNKNOWN = 0;
	private static final byte VISITED = 1;

	private SculptDetachedTopology() {
	}

	@FunctionalInterface
	public interface Probe {
		NodeSample sample(int x, int y, int z);
	}

	public enum Kind {
		ACTIVE,
		EMPTY,
		UNEDITED_SOLID,
		UNLOADED,
		MISSING,
		BUILD_BOTTOM
	}

	public record Ownership(int carrierId, int localNodeIndex) {
		public Ownership {
			// Uses the same rule as addOwner, so an Ownership built here is never dropped later
			// when passed to active.
			if (carrierId < 0 || localNodeIndex < 0 || localNodeIndex >= 729) {
				throw new IllegalArgumentException("Invalid sculpt-node ownership");
			}
		}
	}

	public static final class NodeSample {
		private final Kind kind;
		private final int density;
		/**
		 * The owners live in eight fixed fields, not an array. ownerCount says how many of them
		 * are valid, and they stay in ascending unsigned packed order.
		 */
		private int ownerCount;
		private long owner0;
		private long owner1;
		private long owner2;
		private long owner3;
		private long owner4;
		private long owner5;
		private long owner6;
		private long owner7;

		private NodeSample(Kind kind, int density) {
			// A null kind becomes MISSING, and density is clamped, so 300 is stored as 255 and -5
			// as 0.
			this.kind = kind == null ? Kind.MISSING : kind;
			this.density = Math.max(0, Math.min(255, density));
		}

		public static NodeSample active(int density, Ownership... owners) {
			NodeSample sample = new NodeSample(Kind.ACTIVE, density);
			if (owners != null) for (Ownership owner : owners) if (owner != null) sample.addOwner(owner.carrierId(), owner.localNodeIndex());
			return sample;
		}

		static NodeSample activePacked(int density, int count,
				long packed0, long packed1, long packed2, long packed3,
				long packed4, long packed5, long packed6, long packed7) {
			// A count outside 0..8 marks the whole sample MISSING. analyze treats MISSING as an
			// anchor, so a bad sample keeps its component from being reported as detached.
			if (count < 0 || count > LATTICE_PER_BLOCK)
				return NodeSample.of(Kind.MISSING);
			NodeSample sample = new NodeSample(Kind.ACTIVE, density);
			for (int i = 0; i < count; i++) {
				long packed = switch (i) {
					case 0 -> packed0;
					case 1 -> packed1;
					case 2 -> packed2;
					case 3 -> packed3;
					case 4 -> packed4;
					case 5 -> packed5;
					case 6 -> packed6;
					default -> packed7;
				};
				int carrierId = (int) (packed >>> 32);
				int localIndex = (int) packed;
				// One bad packed owner turns the whole sample into MISSING rather than silently
				// skipping it.
				if (carrierId < 0 || localIndex < 0 || localIndex >= 729)
					return NodeSample.of(Kind.MISSING);
				sample.addOwner(carrierId, localIndex);
			}
			return sample;
		}

		public static NodeSample of(Kind kind) {
			return new NodeSample(kind, 0);
		}

		public Kind kind() {
			return kind;
		}

		public int density() {
			return density;
		}

		public int ownerCount() {
			return ownerCount;
		}

		public int carrierId(int index) {
			return (int) (ownerPacked(index) >>> 32);
		}

		public int localNodeIndex(int index) {
			return (int) ownerPacked(index);
		}

		public Ownership[] owners() {
			Ownership[] result = new Ownership[ownerCount];
			for (int i = 0; i < ownerCount; i++)
				result[i] = new Ownership(carrierId(i), localNodeIndex(i));
			return result;
		}

		/** Carrier id in the high 32 bits, local node index in the low 32 bits. */
		static long packOwner(int carrierId, int localNodeIndex) {
			// The mask keeps the sign bits of the local index out of the high half. For example,
			// carrier 3 with index 10 packs to 0x0000_0003_0000_000A.
			return (long) carrierId << 32 | (localNodeIndex & 0xFFFF_FFFFL);
		}

		private void addOwner(int carrierId, int localNodeIndex) {
			if (carrierId < 0 || localNodeIndex < 0 ||
					localNodeIndex >= 729)
				return;
			long packed = packOwner(carrierId, localNodeIndex);
			int insert = 0;
			// This is a sorted insert. If the stored owners are (1,5) and (2,0), adding (1,7)
			// stops at position 1, and (2,0) moves up to position 2.
			while (insert < ownerCount && Long.compareUnsigned(ownerPacked(insert), packed) < 0)
				insert++;
			// A duplicate owner is ignored. Once eight distinct owners are stored, any further
			// owner is dropped without error.
			if (insert < ownerCount && ownerPacked(insert) == packed)
				return;
			if (ownerCount >= LATTICE_PER_BLOCK)
				return;
			// Entries are shifted from the top down so no value is overwritten before it has
			// moved.
			for (int i = ownerCount; i > insert; i--)
				setOwnerPacked(i, ownerPacked(i - 1));
			setOwnerPacked(insert, packed);
			ownerCount++;
		}

		private long ownerPacked(int index) {
			if (index < 0 || index >= ownerCount)
				throw new IndexOutOfBoundsException(index);
			// index has already been checked against ownerCount, so the default branch can only
			// mean slot 7.
			return switch (index) {
				case 0 -> owner0;
				case 1 -> owner1;
				case 2 -> owner2;
				case 3 -> owner3;
				case 4 -> owner4;
				case 5 -> owner5;
				case 6 -> owner6;
				default -> owner7;
			};
		}

		private void setOwnerPacked(int index, long packed) {
			switch (index) {
				case 0 -> owner0 = packed;
				case 1 -> owner1 = packed;
				case 2 -> owner2 = packed;
				case 3 -> owner3 = packed;
				case 4 -> owner4 = packed;
				case 5 -> owner5 = packed;
				case 6 -> owner6 = packed;
				case 7 -> owner7 = packed;
				default -> throw new IndexOutOfBoundsException(index);
			}
		}
	}

	public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		public boolean valid() {
			if (maxX < minX || maxY < minY || maxZ < minZ)
				return false;
			// The sizes are computed in long so that extreme int bounds cannot wrap. Checking
			// sx*sy first keeps the triple product within long range. For example, 16x16x64 =
			// 16384 is valid, but 16x16x65 is not.
			long sx = (long) maxX - minX + 1L;
			long sy = (long) maxY - minY + 1L;
			long sz = (long) maxZ - minZ + 1L;
			return sx > 0L && sy > 0L && sz > 0L && sx * sy <= MAX_ANALYZED_NODES
					&& sx * sy * sz <= MAX_ANALYZED_NODES;
		}
	}

	public record Seed(int x, int y, int z) {
	}

	public record CarrierPatch(int carrierId, int[] localNodeIndices) {
		public CarrierPatch {
			// The array is copied both on the way in and on the way out, so callers cannot change
			// a patch after it is built.
			localNodeIndices = localNodeIndices == null ? new int[0] : localNodeIndices.clone();
		}

		@Override
		public int[] localNodeIndices() {
			return localNodeIndices.clone();
		}
	}

	public static final class Component {
		/**
		 * Holds the coordinates as flat x,y,z triples, so node i sits at offsets 3i..3i+2.
		 * Densities are stored as bytes and read back unsigned.
		 */
		private final int[] xyz;
		private final byte[] density;
		private final List<CarrierPatch> patches;

		Component(int[] xyz, byte[] density, List<CarrierPatch> patches) {
			this.xyz = xyz.clone();
			this.density = density.clone();
			this.patches = List.copyOf(patches);
		}

		public int nodeCount() {
			return density.length;
		}

		public int x(int index) {
			return xyz[index * 3];
		}

		public int y(int index) {
			return xyz[index * 3 + 1];
		}

		public int z(int index) {
			return xyz[index * 3 + 2];
		}

		public int density(int index) {
			return density[index] & 0xFF;
		}

		public int[] coordinatesCopy() {
			return xyz.clone();
		}

		public byte[] densitiesCopy() {
			return density.clone();
		}

		public List<CarrierPatch> patches() {
			return patches;
		}
	}

	public record Result(List<Component> detached, int anchoredComponents, int sampledNodes,
			int carriers, boolean failClosed) {
		public Result {
			// List.copyOf rejects null elements, so detached lists may not contain nulls.
			detached = detached == null ? List.of() : List.copyOf(detached);
		}

		/**
		 * A fail-closed result carries no components and zero counts. Callers should rely on the
		 * failClosed flag, not on an empty list.
		 */
		public static Result failed() {
			return new Result(List.of(), 0, 0, 0, true);
		}
	}

	public static Result analyze(Bounds bounds, List<Seed> rawSeeds, Probe probe) {
		if (bounds == null || !bounds.valid() || rawSeeds == null || rawSeeds.isEmpty() || probe == null)
			return Result.failed();
		int sx = bounds.maxX - bounds.minX + 1;
		int sy = bounds.maxY - bounds.minY + 1;
		int sz = bounds.maxZ - bounds.minZ + 1;
		// Bounds.valid has already capped this product at MAX_ANALYZED_NODES, so the int
		// arithmetic and the array sizes stay bounded.
		int capacity = sx * sy * sz;
		byte[] visited = new byte[capacity];
		NodeSample[] samples = new NodeSample[capacity];
		// These are one-element arrays so that the static sample helper can update the count and
		// the failure flag seen here.
		int[] sampleCount = {0};
		boolean[] providerFailed = {false};
		// Seeds outside the box or null are dropped. Duplicates collapse to one index, and sorting
		// makes the search order depend only on positions, not on list order.
		int[] seeds = rawSeeds.stream()
				.filter(s -> s != null && contains(bounds, s.x, s.y, s.z))
				.mapToInt(s -> index(bounds, sx, sy, s.x, s.y, s.z))
				.distinct().sorted().toArray();
		if (seeds.length == 0) return Result.failed();
		List<Component> detached = new ArrayList<>(MAX_DETACHED_COMPONENTS);
		int anchored = 0;
		IntSet carriers = new IntSet(MAX_CARRIERS + 1);
		int[] queue = new int[capacity];
		int[] componentIndices = new int[capacity];
		for (int seedIndex : seeds) {
			if (visited[seedIndex] != UNKNOWN) continue;
			NodeSample seed = sample(bounds, sx, sy, seedIndex, samples, sampleCount, providerFailed, probe);
			if (providerFailed[0]) return Result.failed();
			// A seed that is not solid ACTIVE matter starts no component and adds to neither
			// count.
			if (!inside(seed)) { visited[seedIndex] = VISITED; continue; }
			int head = 0, tail = 0, componentSize = 0;
			boolean componentAnchored = false;
			queue[tail++] = seedIndex;
			visited[seedIndex] = VISITED;
			while (head < tail) {
				int current = queue[head++];
				componentIndices[componentSize++] = current;
				if (componentSize > MAX_ANALYZED_NODES) return Result.failed();
				NodeSample currentSample = samples[current];
				// A node that joined through inside() is always ACTIVE, so in practice this fires
				// only for nodes without owners.
				if (currentSample.kind != Kind.ACTIVE || currentSample.ownerCount == 0)
					componentAnchored = true;
				for (int ownerIndex = 0; ownerIndex < currentSample.ownerCount; ownerIndex++) {
					carriers.add(currentSample.carrierId(ownerIndex));
				}
				// The carrier set is shared across every component, so the limit of 32 applies to
				// the whole analysis.
				if (carriers.size > MAX_CARRIERS) return Result.failed();
				// Decodes the linear index with x varying fastest. With sx=4 and sy=3, index 17
				// gives x=1, yz=4, y=1, z=1.
				int localX = current % sx;
				int yz = current / sx;
				int localY = yz % sy;
				int localZ = yz / sy;
				for (int dz = -1; dz <= 1; dz++)
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++) {
							if ((dx | dy | dz) == 0) continue;
							int nx = localX + dx, ny = localY + dy, nz = localZ + dz;
							// A neighbour outside the box cannot be examined, so the component is
							// treated as possibly attached and counted as anchored.
							if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) {
								componentAnchored = true;
								continue;
							}
							int neighbor = (nz * sy + ny) * sx + nx;
							NodeSample neighborSample = sample(bounds, sx, sy, neighbor, samples, sampleCount, providerFailed, probe);
							if (providerFailed[0] || sampleCount[0] > MAX_ANALYZED_NODES) return Result.failed();
							// Anchoring neighbours are never queued. EMPTY and low-density ACTIVE
							// neighbours neither anchor nor join, so they act as separators.
							if (anchors(neighborSample.kind)) {
								componentAnchored = true;
								continue;
							}
							if (inside(neighborSample) && visited[neighbor] == UNKNOWN) {
								visited[neighbor] = VISITED;
								queue[tail++] = neighbor;
							}
						}
			}
			// Once two detached components have been collected, any further unanchored component
			// is added to the anchored count instead.
			if (componentAnchored) anchored++;
			else if (detached.size() < MAX_DETACHED_COMPONENTS)
				detached.add(buildComponent(bounds, sx, sy, componentIndices, componentSize, samples));
			else anchored++;
		}
		return new Result(detached, anchored, sampleCount[0], carriers.size, false);
	}

	private static Component buildComponent(Bounds bounds, int sx, int sy, int[] componentIndices, int count,
			NodeSample[] samples) {
		int[] ordered = Arrays.copyOf(componentIndices, count);
		// Sorting the linear indices orders the output nodes by z, then y, then x, whatever order
		// the search found them in.
		Arrays.sort(ordered);
		int[] xyz = new int[count * 3];
		byte[] density = new byte[count];
		Map<Integer, IntSet> patchSets = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			int index = ordered[i];
			int lx = index % sx;
			int yz = index / sx;
			int ly = yz % sy;
			int lz = yz / sy;
			xyz[i * 3] = bounds.minX + lx;
			xyz[i * 3 + 1] = bounds.minY + ly;
			xyz[i * 3 + 2] = bounds.minZ + lz;
			NodeSample sample = samples[index];
			density[i] = (byte) sample.density;
			for (int ownerIndex = 0; ownerIndex < sample.ownerCount; ownerIndex++) {
				int carrierId = sample.carrierId(ownerIndex);
				// An IntSet per carrier removes repeated local indices. Patches are then sorted by
				// carrier id and their indices sorted ascending.
				patchSets.computeIfAbsent(carrierId,
						ignored -> new IntSet(729))
						.add(sample.localNodeIndex(ownerIndex));
			}
		}
		List<CarrierPatch> patches = patchSets.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.map(entry -> new CarrierPatch(entry.getKey(), entry.getValue().sortedValues()))
				.toList();
		return new Component(xyz, density, patches);
	}

	private static NodeSample sample(Bounds bounds, int sx, int sy, int index, NodeSample[] samples, int[] sampleCount,
			boolean[] failed, Probe probe) {
		NodeSample cached = samples[index];
		// Each node is probed at most once. Neighbour checks from different nodes reuse the cached
		// sample.
		if (cached != null) return cached;
		int lx = index % sx;
		int yz = index / sx;
		int ly = yz % sy;
		int lz = yz / sy;
		try {
			cached = probe.sample(bounds.minX + lx, bounds.minY + ly, bounds.minZ + lz);
		} catch (RuntimeException exception) {
			failed[0] = true;
			cached = NodeSample.of(Kind.MISSING);
		}
		if (cached == null) {
			failed[0] = true;
			cached = NodeSample.of(Kind.MISSING);
		}
		samples[index] = cached;
		sampleCount[0]++;
		return cached;
	}

	private static boolean inside(NodeSample sample) {
		// Only ACTIVE nodes with density of at least 128 belong to a component. Lower densities
		// are treated like empty space.
		return sample != null && sample.kind == Kind.ACTIVE && sample.density >= 128;
	}

	private static boolean anchors(Kind kind) {
		// ACTIVE and EMPTY are the only kinds that do not anchor.
		return kind == Kind.UNEDITED_SOLID || kind == Kind.UNLOADED || kind == Kind.MISSING || kind == Kind.BUILD_BOTTOM;
	}

	private static boolean contains(Bounds bounds, int x, int y, int z) {
		return x >= bounds.minX && x <= bounds.maxX && y >= bounds.minY && y <= bounds.maxY
				&& z >= bounds.minZ && z <= bounds.maxZ;
	}

	private static int index(Bounds bounds, int sx, int sy, int x, int y, int z) {
		// This must use the same x-fastest layout as the decoding in analyze, sample and
		// buildComponent.
		return ((z - bounds.minZ) * sy + (y - bounds.minY)) * sx + (x - bounds.minX);
	}

	/**
	 * A small insertion-ordered set with linear lookup. It fits the bounded sizes used here, since
	 * a set only grows past its starting capacity by doubling.
	 */
	private static final class IntSet {
		private int[] values;
		private int size;

		private IntSet(int initialCapacity) {
			values = new int[Math.max(1, initialCapacity)];
		}

		private boolean add(int value) {
			if (contains(value)) return false;
			// The initial capacity is at least 1, so doubling always makes room.
			if (size == values.length) values = Arrays.copyOf(values, values.length * 2);
			values[size++] = value;
			return true;
		}

		private boolean contains(int value) {
			for (int i = 0; i < size; i++) if (values[i] == value) return true;
			return false;
		}

		private int[] sortedValues() {
			int[] out = Arrays.copyOf(values, size);
			Arrays.sort(out);
			return out;
		}
	}
}
