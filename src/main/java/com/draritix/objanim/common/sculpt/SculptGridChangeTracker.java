/*
 * Keeps, for six faces of 17x17 displacement cells, one pending dirty rectangle per face, a local
 * revision counter, the highest server revision applied, and a full-sync flag. Callers capture a
 * grid's raw bits, mutate the floats, then call a record method, which clamps each cell in place
 * and widens the face's rectangle around every cell whose bits differ from the capture.
 * drainPatches later turns each dirty rectangle into a Patch and empties the rectangles.
 * applyServerPatches writes incoming patches over the grids and discards local pending rectangles.
 * The buffers from capture, captureFace, smoothingScratch and random are static per-thread objects
 * shared by every tracker on that thread, so each call reuses the storage of the previous result.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * Tracks per-face dirty rectangles over the 17x17 sculpt displacement grids, the revision state used for
 * server patch sync, and a per-thread deterministic random stream. Grid cells are exchanged as raw
 * {@code float} bit patterns after being clamped to the valid displacement range.
 */
public final class SculptGridChangeTracker {
	public static final int GRID_SIZE = 17;
	public static final int FACE_CELLS = GRID_SIZE * GRID_SIZE;
	public static final int FACE_COUNT = 6;
	/**
	 * 289 cells per face times 6 faces gives 1734; capture lays faces out back to back, so face k
	 * starts at k * 289.
	 */
	public static final int TOTAL_CELLS = FACE_CELLS * FACE_COUNT;
	public static final float MIN_DISPLACEMENT = 0f;
	public static final float MAX_DISPLACEMENT = 0.9f;

	/**
	 * Face index is the enum ordinal, and values() returns ordinal order, so capture and
	 * recordChanges walk faces in the same order and their offsets match.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();
	/**
	 * Reused per thread: a second capture on the same thread overwrites the array returned by the
	 * first one.
	 */
	private static final ThreadLocal<int[]> BEFORE_BITS = ThreadLocal.withInitial(() -> new int[TOTAL_CELLS]);
	private static final ThreadLocal<int[]> BEFORE_FACE_BITS = ThreadLocal.withInitial(() -> new int[FACE_CELLS]);
	private static final ThreadLocal<float[]> SMOOTHING_SCRATCH = ThreadLocal.withInitial(() -> new float[FACE_CELLS]);
	private static final ThreadLocal<DeterministicRandom> RANDOM = ThreadLocal.withInitial(DeterministicRandom::new);

	/**
	 * A face with no pending change holds minI = minJ = 17 and maxI = maxJ = -1; min values are
	 * read unsigned through & 0xFF, and max values are compared as signed bytes so that -1 stays
	 * below every index.
	 */
	private final byte[] minI = new byte[FACE_COUNT], minJ = new byte[FACE_COUNT];
	private final byte[] maxI = new byte[FACE_COUNT], maxJ = new byte[FACE_COUNT];
	private long revision;
	/**
	 * Starts at -1 so the first server revision of 0 or more is not treated as stale.
	 */
	private long lastAppliedServerRevision = -1L;
	private boolean fullSyncRequired;

	public SculptGridChangeTracker() {
		this.clearPending();
	}

	/**
	 * NaN, infinities, negatives and -0.0 all map to +0.0, and anything above 0.9 maps to 0.9; for
	 * example -0.5 gives 0, 1.2 gives 0.9, and 0.4 stays 0.4. Because of this, each cell has a
	 * single bit pattern.
	 */
	public static float sanitizeDisplacement(float value) {
		if (!Float.isFinite(value) || value <= MIN_DISPLACEMENT) return MIN_DISPLACEMENT;
		return Math.min(value, MAX_DISPLACEMENT);
	}

	/**
	 * Same clamp, applied to a wire bit pattern; the bits of -0.0f come back as the bits of +0.0f.
	 */
	public static int sanitizeDisplacementBits(int rawBits) {
		return Float.floatToRawIntBits(sanitizeDisplacement(Float.intBitsToFloat(rawBits)));
	}

	/**
	 * Copies every face's raw bits into the shared buffer in ordinal order. A face that is missing
	 * or shorter than 289 is filled with zero bits, which equal the sanitized 0f.
	 */
	public int[] capture(Map<Direction, float[]> grids) {
		int[] before = BEFORE_BITS.get();
		int out = 0;
		for (Direction direction : DIRECTIONS) {
			float[] values = grids.get(direction);
			if (values != null && values.length >= FACE_CELLS) {
				for (int i = 0; i < FACE_CELLS; i++) {
					before[out++] = Float.floatToRawIntBits(values[i]);
				}
			} else {
				Arrays.fill(before, out, out + FACE_CELLS, 0);
				out += FACE_CELLS;
			}
		}
		return before;
	}

	/**
	 * Captures the raw bits of a single face into a per-thread buffer, or zeros if the face is missing or too
	 * short.
	 */
	public int[] captureFace(float[] values) {
		int[] before = BEFORE_FACE_BITS.get();
		if (values == null || values.length < FACE_CELLS) {
			Arrays.fill(before, 0);
			return before;
		}
		for (int i = 0; i < FACE_CELLS; i++) before[i] = Float.floatToRawIntBits(values[i]);
		return before;
	}

	/**
	 * before must have the captureFace layout, where index i is cell i. Returns true only when at
	 * least one sanitized cell differs from its captured bits.
	 */
	public boolean recordFaceChanges(Direction face, float[] values, int[] before, boolean authoritativeMutation) {
		if (face == null || values == null || values.length < FACE_CELLS
				|| before == null || before.length < FACE_CELLS) return false;
		boolean changed = false;
		int faceIndex = face.ordinal();
		for (int i = 0; i < FACE_CELLS; i++) {
			// Canonicalize through float before comparing/storing so the local change tracker and wire never
			// disagree about the same cell.
			float displacement = sanitizeDisplacement(values[i]);
			int bits = Float.floatToRawIntBits(displacement);
			// The array is written back only when sanitizing changed the bits, for example NaN or
			// 1.5 becoming 0 or 0.9, so the grid never keeps a value that is different from what
			// was compared.
			if (Float.floatToRawIntBits(values[i]) != bits) values[i] = displacement;
			if (bits == before[i]) continue;
			// Cell i sits at column i % 17 and row i / 17; for example i = 40 gives x = 6, y = 2.
			include(faceIndex, i % GRID_SIZE, i / GRID_SIZE);
			changed = true;
		}
		// The revision rises at most once per call, however many cells changed, and only for
		// authoritative mutations.
		if (changed && authoritativeMutation) revision++;
		return changed;
	}

	/**
	 * Records a rectangle whose cells are already sanitized, widening the face's pending dirty rectangle without
	 * comparing cell values.
	 */
	public boolean recordSanitizedFaceRegion(Direction face, int minI, int minJ, int maxI, int maxJ,
			boolean authoritativeMutation) {
		// Rejects empty, inverted or out-of-grid rectangles; a valid one is always reported as a
		// change, because cell values are not read.
		if (face == null || minI < 0 || minJ < 0 || maxI < minI || maxJ < minJ
				|| maxI >= GRID_SIZE || maxJ >= GRID_SIZE) return false;
		int faceIndex = face.ordinal();
		if (minI < (this.minI[faceIndex] & 0xFF)) this.minI[faceIndex] = (byte)minI;
		if (minJ < (this.minJ[faceIndex] & 0xFF)) this.minJ[faceIndex] = (byte)minJ;
		if (maxI > this.maxI[faceIndex]) this.maxI[faceIndex] = (byte)maxI;
		if (maxJ > this.maxJ[faceIndex]) this.maxJ[faceIndex] = (byte)maxJ;
		if (authoritativeMutation) revision++;
		return true;
	}

	/**
	 * before must come from capture, which uses 289 entries per face in ordinal order. A face that
	 * is missing or short is skipped without being marked dirty, even when its captured slots are
	 * zero.
	 */
	public boolean recordChanges(Map<Direction, float[]> grids, int[] before, boolean authoritativeMutation) {
		boolean changed = false;
		int base = 0;
		for (Direction direction : DIRECTIONS) {
			int faceIndex = direction.ordinal();
			float[] values = grids.get(direction);
			if (values != null && values.length >= FACE_CELLS) {
				for (int i = 0; i < FACE_CELLS; i++) {
					// Canonicalize through float before comparing/storing so the local change tracker and wire
					// never disagree about the same cell.
					float displacement = sanitizeDisplacement(values[i]);
					int bits = Float.floatToRawIntBits(displacement);
					if (Float.floatToRawIntBits(values[i]) != bits) values[i] = displacement;
					// base + i addresses the same cell in the flat capture buffer, since base
					// advances by 289 per face even for skipped faces.
					if (bits == before[base + i]) continue;
					int x = i % GRID_SIZE, y = i / GRID_SIZE;
					include(faceIndex, x, y);
					changed = true;
				}
			}
			base += FACE_CELLS;
		}
		if (changed && authoritativeMutation) revision++;
		return changed;
	}

	public float[] smoothingScratch() {
		return SMOOTHING_SCRATCH.get();
	}

	/**
	 * Reseeds the single per-thread instance on every call, so equal seeds give equal sequences,
	 * and a later call on the same thread resets any stream already handed out.
	 */
	public DeterministicRandom random(long seed) {
		DeterministicRandom random = RANDOM.get();
		random.setSeed(seed);
		return random;
	}

	public long revision() {
		return revision;
	}

	/** Package-private transaction boundary: copies the full tracker metadata. */
	synchronized TransactionalSnapshot transactionalSnapshot() {
		// The snapshot constructor clones the four rectangle arrays, so later tracker changes do
		// not reach it.
		return new TransactionalSnapshot(revision, lastAppliedServerRevision, minI, minJ, maxI, maxJ, fullSyncRequired);
	}

	/**
	 * Exact rollback of metadata/revision state. The caller must pass the current revision observed before rollback
	 * begins; if the revision has moved since, the restore is refused.
	 */
	synchronized boolean restoreTransactional(TransactionalSnapshot snapshot, long expectedCurrentRevision) {
		// Refuses when the revision has moved away from the value the caller saw, which leaves
		// every field untouched.
		if (snapshot == null || revision != expectedCurrentRevision) return false;
		revision = snapshot.revision;
		lastAppliedServerRevision = snapshot.lastAppliedServerRevision;
		System.arraycopy(snapshot.minI, 0, minI, 0, FACE_COUNT);
		System.arraycopy(snapshot.minJ, 0, minJ, 0, FACE_COUNT);
		System.arraycopy(snapshot.maxI, 0, maxI, 0, FACE_COUNT);
		System.arraycopy(snapshot.maxJ, 0, maxJ, 0, FACE_COUNT);
		fullSyncRequired = snapshot.fullSyncRequired;
		return true;
	}

	/**
	 * Negative input is clamped to 0. Setting the server high-water mark to the same value makes
	 * server patches at or below this revision stale.
	 */
	public void setRevision(long revision) {
		this.revision = Math.max(0L, revision);
		this.lastAppliedServerRevision = this.revision;
	}

	public void requireFullSync() {
		this.fullSyncRequired = true;
	}

	public boolean fullSyncRequired() {
		return fullSyncRequired;
	}

	/** Clears the full-sync flag and drops all pending dirty rectangles, which the full sync has covered. */
	public void fullSyncCompleted() {
		this.fullSyncRequired = false;
		this.clearPending();
	}

	public boolean hasPendingChanges() {
		// Only minI is checked, because include and recordSanitizedFaceRegion always set all four
		// bounds together.
		for (int i = 0; i < FACE_COUNT; i++) if ((minI[i] & 0xFF) < GRID_SIZE) return true;
		return false;
	}

	/**
	 * Each dirty face needs a grid of at least 289 cells in the map. Faces are emitted in ordinal
	 * order, and the revision is left unchanged.
	 */
	public Patch[] drainPatches(Map<Direction, float[]> grids) {
		int count = 0;
		for (int i = 0; i < FACE_COUNT; i++) if ((minI[i] & 0xFF) < GRID_SIZE) count++;
		if (count == 0) return Patch.EMPTY_ARRAY;
		Patch[] patches = new Patch[count];
		int out = 0;
		for (Direction direction : DIRECTIONS) {
			int face = direction.ordinal();
			int min = minI[face] & 0xFF;
			if (min >= GRID_SIZE) continue;
			int minimumJ = minJ[face] & 0xFF, maximumI = maxI[face] & 0xFF, maximumJ = maxJ[face] & 0xFF;
			// Bounds are inclusive; for example minI 2 and maxI 6 give width 5.
			int width = maximumI - min + 1, height = maximumJ - minimumJ + 1;
			int[] rawBits = new int[width * height];
			float[] source = grids.get(direction);
			int p = 0;
			for (int y = minimumJ; y <= maximumJ; y++) {
				int row = y * GRID_SIZE + min;
				for (int x = 0; x < width; x++) {
					int grid = row + x;
					float displacement = sanitizeDisplacement(source[grid]);
					// Sanitizes the source in place, so the local grid matches the bits sent in
					// the patch.
					source[grid] = displacement;
					rawBits[p++] = Float.floatToRawIntBits(displacement);
				}
			}
			patches[out++] = new Patch(direction, min, minimumJ, width, height, rawBits);
		}
		// The rectangles are emptied only after every patch has been built.
		clearPending();
		return patches;
	}

	/**
	 * Applies an authoritative patch set. Revisions at or below the last applied server revision are reported as
	 * stale and ignored; otherwise pending local changes are cleared.
	 */
	public ApplyResult applyServerPatches(Map<Direction, float[]> grids, long serverRevision, Patch[] patches) {
		// Equal revisions count as stale too, so a repeated server message is ignored without
		// touching grids or pending state.
		if (serverRevision <= lastAppliedServerRevision) return ApplyResult.STALE;
		lastAppliedServerRevision = serverRevision;
		// The local revision never moves backward when the server is behind it.
		revision = Math.max(revision, serverRevision);
		boolean visualChange = false;
		if (patches != null) for (Patch patch : patches) {
			// Invalid patches and faces with no full-size grid are skipped one by one; the rest of
			// the set still applies.
			if (patch == null || !patch.isValid()) continue;
			float[] values = grids.get(patch.face());
			if (values == null || values.length < FACE_CELLS) continue;
			int p = 0;
			for (int y = 0; y < patch.height(); y++) {
				int row = (patch.minJ() + y) * GRID_SIZE + patch.minI();
				for (int x = 0; x < patch.width(); x++) {
					// Incoming bits are clamped first, so a grid compared with them holds only
					// sanitized values.
					int rawBits = sanitizeDisplacementBits(patch.rawBits()[p++]);
					int grid = row + x;
					if (Float.floatToRawIntBits(values[grid]) != rawBits) {
						values[grid] = Float.intBitsToFloat(rawBits);
						visualChange = true;
					}
				}
			}
		}
		// All local pending rectangles are dropped, including those on faces that no patch
		// touched.
		clearPending();
		// MATCHED_PREDICTION means every patched cell already held exactly the incoming bits,
		// including when there were no usable patches.
		return visualChange ? ApplyResult.CHANGED : ApplyResult.MATCHED_PREDICTION;
	}

	/**
	 * Sets the empty sentinel described on the bound fields.
	 */
	public void clearPending() {
		Arrays.fill(minI, (byte)GRID_SIZE);
		Arrays.fill(minJ, (byte)GRID_SIZE);
		Arrays.fill(maxI, (byte)-1);
		Arrays.fill(maxJ, (byte)-1);
	}

	/**
	 * Widens the face's inclusive rectangle to cover (x, y); the first call on an empty face
	 * collapses it to that single cell.
	 */
	private void include(int face, int x, int y) {
		if (x < (minI[face] & 0xFF)) minI[face] = (byte)x;
		if (y < (minJ[face] & 0xFF)) minJ[face] = (byte)y;
		if (x > maxI[face]) maxI[face] = (byte)x;
		if (y > maxJ[face]) maxJ[face] = (byte)y;
	}

	/** Immutable copy of the tracker's revisions, pending rectangles and full-sync flag. */
	static final class TransactionalSnapshot {
		private final long revision;
		private final long lastAppliedServerRevision;
		private final byte[] minI;
		private final byte[] minJ;
		private final byte[] maxI;
		private final byte[] maxJ;
		private final boolean fullSyncRequired;

		private TransactionalSnapshot(long revision, long lastAppliedServerRevision,
				byte[] minI, byte[] minJ, byte[] maxI, byte[] maxJ, boolean fullSyncRequired) {
			this.revision = revision;
			this.lastAppliedServerRevision = lastAppliedServerRevision;
			this.minI = minI.clone();
			this.minJ = minJ.clone();
			this.maxI = maxI.clone();
			this.maxJ = maxJ.clone();
			this.fullSyncRequired = fullSyncRequired;
		}

		long revision() {
			return revision;
		}

		/**
		 * Compares every captured field, with element-wise array equality for the rectangles.
		 */
		boolean sameTransactionState(TransactionalSnapshot other) {
			return other != null && revision == other.revision
					&& lastAppliedServerRevision == other.lastAppliedServerRevision
					&& fullSyncRequired == other.fullSyncRequired
					&& Arrays.equals(minI, other.minI)
					&& Arrays.equals(minJ, other.minJ)
					&& Arrays.equals(maxI, other.maxI)
					&& Arrays.equals(maxJ, other.maxJ);
		}
	}

	public enum ApplyResult { STALE, MATCHED_PREDICTION, CHANGED }

	public record Patch(Direction face, int minI, int minJ, int width, int height, int[] rawBits) {
		private static final Patch[] EMPTY_ARRAY = new Patch[0];
		/**
		 * Requires the rectangle to fit the grid and the bits to fill it exactly; for example minI
		 * 2 with width 5 ends at 7, within 17, and needs 25 values when height is 5.
		 */
		public boolean isValid() {
			return face != null && minI >= 0 && minJ >= 0 && width > 0 && height > 0
					&& minI + width <= GRID_SIZE && minJ + height <= GRID_SIZE
					&& rawBits != null && rawBits.length == width * height;
		}
	}

	/** Deterministic, dependency-free stream with the 48-bit linear-congruential seeding contract. */
	public static final class DeterministicRandom {
		private static final long MULTIPLIER = 0x5DEECE66DL;
		private static final long ADDEND = 0xBL;
		private static final long MASK = (1L << 48) - 1L;
		private long seed;

		/**
		 * The seed is XORed with the multiplier, and only its low 48 bits are kept.
		 */
		private void setSeed(long seed) { this.seed = (seed ^ MULTIPLIER) & MASK; }
		private int next(int bits) {
			// One linear congruential step modulo 2^48; the top bits of the state are returned.
			seed = (seed * MULTIPLIER + ADDEND) & MASK;
			return (int)(seed >>> (48 - bits));
		}
		/**
		 * 24 random bits divided by 2^24 give a value in [0, 1) in steps of 1/16777216.
		 */
		public float nextFloat() { return next(24) / 16777216.0f; }
	}
}
