/*
 * Holds a 9×9×9 grid of unsigned byte densities for one block, where an inactive field reads as
 * completely solid. Carves, node extractions, whole-array replacement and legacy face migration
 * lower densities, keep a node-weighted running sum so remaining mass is read without a rescan,
 * and widen a dirty box that drainPatch later copies into a patch. Server patches and snapshots
 * come back in through revision-gated apply methods, and several mutators take an expected
 * revision and refuse stale callers. Transactional and persistent snapshots restore, compare or
 * preview state, and while a detached transaction lease is open the ordinary mutators refuse to
 * act so only lease holders may change the field. Removed mass is turned into whole harvest
 * fragments with a carried remainder, and the field saves to and loads from NBT tags.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Authoritative 9x9x9 density field for a sculpted block.
 *
 * Each node stores an unsigned density from 0 (empty) to 255 (solid). An inactive field behaves as a
 * fully solid block. A node-weighted running sum tracks the remaining volume so mass queries do not
 * need to rescan all 729 nodes.
 */
public final class SculptVolumeField {
    /**
     * Nine nodes per axis bound eight cells, so node i lies at i * CELL_SIZE = i / 8 block and
     * node 8 sits on the far face of the block.
     */
    public static final int GRID_SIZE = 9;
    public static final int CELL_COUNT = GRID_SIZE - 1;
    /**
     * 9 * 9 * 9 = 729 nodes; every density array handled here must have exactly this length.
     */
    public static final int NODE_COUNT = GRID_SIZE * GRID_SIZE * GRID_SIZE;
    public static final int FULL_DENSITY = 255;
    /**
     * Threshold shared by isCollisionCellSolid and hasVisibleSolid; a node at 128 or more counts
     * as visibly solid.
     */
    public static final int ISO_DENSITY = 128;
    /**
     * With FULL_WEIGHTED_DENSITY = 1,044,480, one interior node (weight 8) emptied from 255
     * removes 255 * 8 * 65536 / 1044480 = 128 units, and a corner node (weight 1) removes 16.
     */
    public static final int MASS_UNITS_PER_BLOCK = 65_536;
    /**
     * 2048 units is 1/32 of a block, which is the mass of sixteen fully emptied interior nodes.
     */
    public static final int FRAGMENT_MASS_UNITS = 2_048;
    public static final float CELL_SIZE = 1.0F / CELL_COUNT;

    private static final String NBT_VERSION = "CarveVolumeVersion";
    private static final String NBT_DENSITY = "CarveVolume";
    private static final String NBT_REVISION = "CarveVolumeRevision";
    private static final String NBT_HARVEST_REMAINDER = "CarveHarvestRemainder";
    private static final int FORMAT_VERSION = 1;
    /**
     * Read once when the class loads; when true, sampleDensity skips interpolation for points that
     * land exactly on a node.
     */
    private static final boolean FAST_ALIGNED_SAMPLING = Boolean.parseBoolean(System.getProperty(
            "objanim.surface.performance.alignedVolumeSampling", "true"));

    // Sum of all node weights (16^3) at full density.
    private static final long FULL_WEIGHTED_DENSITY = 1_044_480L;

    /**
     * Node (x, y, z) is stored at index(x, y, z), with x varying fastest, so a run of x values for
     * fixed y and z is contiguous.
     */
    private final byte[] density = new byte[NODE_COUNT];
    /**
     * active and revision are volatile because isActive and revision read them without taking the
     * lock.
     */
    private volatile boolean active;
    private volatile long revision;
    /**
     * -1 means no server revision has been applied yet, so applyServerPatch accepts server
     * revision 0.
     */
    private long lastAppliedServerRevision = -1L;
    /**
     * Kept in the range 0 to FRAGMENT_MASS_UNITS - 1 by the modulo in creditHarvestMass and the
     * clamp in load.
     */
    private int harvestRemainderUnits;
    /**
     * Equals the sum over all nodes of density * nodeWeight; it starts at the full value because
     * the constructor fills every node with 255.
     */
    private long weightedDensitySum = FULL_WEIGHTED_DENSITY;

    /**
     * An empty dirty box is encoded as min = GRID_SIZE and max = -1; includeDirty widens it with
     * min/max so this encoding needs no special case.
     */
    private int dirtyMinX = GRID_SIZE;
    private int dirtyMinY = GRID_SIZE;
    private int dirtyMinZ = GRID_SIZE;
    private int dirtyMaxX = -1;
    private int dirtyMaxY = -1;
    private int dirtyMaxZ = -1;
    private boolean fullSyncRequired;
    /**
     * Non-null while a detached transaction is open; ownership is checked by reference identity
     * against the lease's token.
     */
    private Object detachedTransactionToken;

    public SculptVolumeField() {
        // Fills the array to match the full weightedDensitySum, so an inactive field's bytes and
        // sum agree with its implicit solid state.
        Arrays.fill(this.density, (byte) FULL_DENSITY);
    }

    public boolean isActive() { return this.active; }
    public long revision() { return this.revision; }

    public int getUnsigned(int x, int y, int z) {
        // An inactive field answers 255 regardless of what the array holds.
        if (!this.active) return FULL_DENSITY;
        // Coordinates outside the grid read as solid rather than throwing.
        if (x < 0 || y < 0 || z < 0 || x >= GRID_SIZE || y >= GRID_SIZE || z >= GRID_SIZE) return FULL_DENSITY;
        return this.density[index(x, y, z)] & 0xFF;
    }

    /** A cell is solid when its eight corner nodes average at least the iso density. */
    public boolean isCollisionCellSolid(int cellX, int cellY, int cellZ) {
        if (!this.active) return true;
        if (cellX < 0 || cellY < 0 || cellZ < 0
                || cellX >= CELL_COUNT || cellY >= CELL_COUNT || cellZ >= CELL_COUNT) return true;
        // Sums the eight corner nodes of the cell; every index is in range because the cell
        // coordinates were checked to be below CELL_COUNT.
        int sum = getUnsigned(cellX, cellY, cellZ) + getUnsigned(cellX + 1, cellY, cellZ)
                + getUnsigned(cellX, cellY + 1, cellZ) + getUnsigned(cellX + 1, cellY + 1, cellZ)
                + getUnsigned(cellX, cellY, cellZ + 1) + getUnsigned(cellX + 1, cellY, cellZ + 1)
                + getUnsigned(cellX, cellY + 1, cellZ + 1) + getUnsigned(cellX + 1, cellY + 1, cellZ + 1);
        // Average of at least 128 means a sum of at least 1024: four corners at 255 and four at 0
        // give 1020, so that cell is not solid.
        return sum >= ISO_DENSITY * 8;
    }

    public float sample(float localX, float localY, float localZ) {
        // Reads the live array without the lock, unlike snapshot().
        return sampleDensity(this.density, this.active, localX, localY, localZ);
    }

    public synchronized Snapshot snapshot() {
        // The density is cloned only when active; an inactive snapshot carries null and its
        // readers then report full density.
        return new Snapshot(this.active, this.active ? this.density.clone() : null, this.revision);
    }

    /**
     * Captures the exact state needed to roll back a transaction.
     *
     * <p>Unlike {@link #snapshot()}, this also captures the dirty bounds and {@code fullSyncRequired}
     * so that a restore puts patch tracking back exactly as it was.
     */
    public synchronized TransactionalSnapshot transactionalSnapshot() {
        // Passes the live array; the TransactionalSnapshot constructor clones it, so later edits
        // do not alter the captured state.
        return new TransactionalSnapshot(this.active, this.density, this.revision,
                this.lastAppliedServerRevision, this.harvestRemainderUnits, this.weightedDensitySum,
                this.dirtyMinX, this.dirtyMinY, this.dirtyMinZ, this.dirtyMaxX, this.dirtyMaxY, this.dirtyMaxZ,
                this.fullSyncRequired);
    }

    /**
     * Activates a pristine, revision-zero field as completely empty.
     *
     * <p>Fails without changes if the field is already active, has a revision, a harvest remainder,
     * pending changes, a pending full sync, or an open detached transaction.</p>
     */
    synchronized boolean initializeEmptyForLeveling(long expectedRevision) {
        // Every precondition is checked before any write, so a false result leaves the field
        // exactly as it was.
        if (this.detachedTransactionToken != null || expectedRevision != this.revision
                || this.revision != 0L || this.active || this.harvestRemainderUnits != 0
                || this.weightedDensitySum != FULL_WEIGHTED_DENSITY || hasPendingChanges()
                || this.fullSyncRequired) {
            return false;
        }
        // Emptying every node makes the weighted sum zero, which is set directly instead of being
        // recomputed.
        Arrays.fill(this.density, (byte) 0);
        this.weightedDensitySum = 0L;
        this.active = true;
        return true;
    }

    /**
     * Replaces the complete density array after a revision check.
     *
     * <p>The revision advances only when {@code advanceRevision} is set; an identical array reports
     * {@code NONE} without changes.</p>
     */
    synchronized DensityReplacement replaceDensityForLeveling(byte[] nextDensity, long expectedRevision,
            boolean advanceRevision) {
        // Rejected while a lease is open or when the array is missing or not 729 long; such input
        // yields INVALID with revision -1.
        if (this.detachedTransactionToken != null || nextDensity == null
                || nextDensity.length != NODE_COUNT) return DensityReplacement.invalid();
        // The mismatch result carries the current revision so the caller can retry against it.
        if (expectedRevision != this.revision) return DensityReplacement.revisionMismatch(this.revision);
        // Mass is captured before any write so the result can report the before and after values.
        int massBefore = remainingMassUnits();
        int minX = GRID_SIZE;
        int minY = GRID_SIZE;
        int minZ = GRID_SIZE;
        int maxX = -1;
        int maxY = -1;
        int maxZ = -1;
        long nextWeighted = 0L;
        int changed = 0;
        // Decodes the flat index back into coordinates: index 262 gives x = 262 % 9 = 1, then 29 %
        // 9 = 2 for y and 29 / 9 = 3 for z.
        for (int index = 0; index < NODE_COUNT; index++) {
            int x = index % GRID_SIZE;
            int yz = index / GRID_SIZE;
            int y = yz % GRID_SIZE;
            int z = yz / GRID_SIZE;
            // An inactive field is compared as if every node were 255.
            int old = this.active ? this.density[index] & 0xFF : FULL_DENSITY;
            int next = nextDensity[index] & 0xFF;
            // Every node, changed or not, is added, so nextWeighted becomes the new running sum
            // outright rather than a delta.
            nextWeighted += next * (long) nodeWeight(x, y, z);
            if (old == next) continue;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            changed++;
        }
        // With no differing node nothing is written; an inactive field given an all-255 array
        // therefore stays inactive here.
        if (changed == 0) return new DensityReplacement(DensityReplacementStatus.NONE, massBefore, massBefore, 0, this.revision);
        long nextRevision = this.revision;
        if (advanceRevision) {
            // Overflow is detected before the array copy, so an INVALID result here also leaves
            // the field untouched.
            try {
                nextRevision = Math.addExact(this.revision, 1L);
            } catch (ArithmeticException overflow) {
                return DensityReplacement.invalid();
            }
        }
        // Copies the caller's array instead of keeping it, so later caller edits do not leak into
        // the field.
        System.arraycopy(nextDensity, 0, this.density, 0, NODE_COUNT);
        this.active = true;
        this.weightedDensitySum = nextWeighted;
        this.revision = nextRevision;
        // Only the bounding box of differing nodes is marked dirty; fullSyncRequired is not
        // raised.
        includeDirty(minX, minY, minZ, maxX, maxY, maxZ);
        int massAfter = remainingMassUnits();
        return new DensityReplacement(DensityReplacementStatus.APPLIED, massBefore, massAfter,
                changed, this.revision);
    }

    /**
     * Static mass calculation for an arbitrary array, returning -1 for a null or wrong-length
     * array.
     */
    static int densityMassUnits(byte[] density) {
        if (density == null || density.length != NODE_COUNT) return -1;
        long weighted = 0L;
        for (int z = 0; z < GRID_SIZE; z++) for (int y = 0; y < GRID_SIZE; y++)
            for (int x = 0; x < GRID_SIZE; x++)
                weighted += (density[index(x, y, z)] & 0xFF) * (long) nodeWeight(x, y, z);
        // Adding half the divisor before dividing rounds to the nearest unit, and the result is
        // clamped to 0..65536.
        return (int) Math.max(0L, Math.min(MASS_UNITS_PER_BLOCK,
                (weighted * MASS_UNITS_PER_BLOCK + FULL_WEIGHTED_DENSITY / 2L) / FULL_WEIGHTED_DENSITY));
    }

    public synchronized PersistentSnapshot persistentSnapshot() {
        // The PersistentSnapshot constructor clones the array and checks the revision and
        // remainder ranges.
        return new PersistentSnapshot(this.active, this.density, this.revision, this.harvestRemainderUnits);
    }

    /** Derives the post-transaction durable image without touching the live field. */
    synchronized PersistentSnapshot previewDetachedPersistentSnapshot(List<NodePatch> patches,
            boolean advanceManifestRevision, boolean consumeHarvestRemainder, DetachedTransactionLease lease) {
        // Works on a clone, so the live field is never changed; any null or empty patch list or a
        // non-owned lease yields null.
        if (!owns(lease) || patches == null || patches.isEmpty()) return null;
        byte[] post = this.density.clone();
        boolean changed = false;
        for (NodePatch patch : patches) {
            // One null, invalid or empty patch in the list makes the whole preview null.
            if (patch == null || !patch.valid || patch.indices.length == 0) return null;
            for (int index : patch.indices) {
                if (index < 0 || index >= NODE_COUNT) return null;
                // Compares raw bytes, so any non-zero node counts as holding density and is zeroed
                // once even if several patches name it.
                if (post[index] != 0) {
                    post[index] = 0;
                    changed = true;
                }
            }
        }
        // Checked after the loop, so a bad patch returns null whether or not the field is active;
        // null also means nothing would change.
        if (!this.active || !changed) return null;
        long postRevision;
        try {
            // Overflow of the revision counter returns null instead of wrapping.
            postRevision = advanceManifestRevision ? Math.addExact(this.revision, 1L) : this.revision;
        } catch (ArithmeticException overflow) {
            return null;
        }
        // With consumeHarvestRemainder the preview reports a zero remainder, as if it had been
        // drained in the same step.
        return new PersistentSnapshot(true, post, postRevision,
                consumeHarvestRemainder ? 0 : this.harvestRemainderUnits);
    }

    /**
     * Installs a durable image. An active result marks the whole field dirty and requests a full
     * sync; an inactive result clears the dirty bounds.
     */
    synchronized boolean applyPersistentSnapshot(PersistentSnapshot snapshot) {
        // Refused while a lease is open; a null snapshot returns false with no change.
        if (snapshot == null || this.detachedTransactionToken != null) return false;
        // The snapshot constructor guarantees 729 bytes, so this copy cannot run past either
        // array.
        System.arraycopy(snapshot.density, 0, this.density, 0, NODE_COUNT);
        this.active = snapshot.active;
        this.revision = snapshot.revision;
        // Recording the installed revision as last applied makes any server patch at or below it
        // STALE.
        this.lastAppliedServerRevision = snapshot.revision;
        this.harvestRemainderUnits = snapshot.harvestRemainderUnits;
        // The persistent image carries no weighted sum, so it is rebuilt from the copied bytes.
        recomputeWeightedDensitySum();
        // Raised even for an inactive image, while the dirty box below is cleared in that case.
        this.fullSyncRequired = true;
        if (this.active) {
            // Marks the whole grid dirty; the max values use CELL_COUNT because 8 is the last node
            // index on each axis.
            this.dirtyMinX = 0; this.dirtyMinY = 0; this.dirtyMinZ = 0;
            this.dirtyMaxX = CELL_COUNT; this.dirtyMaxY = CELL_COUNT; this.dirtyMaxZ = CELL_COUNT;
        } else clearDirty();
        return true;
    }

    /** Byte-for-byte persistent-state equality. */
    synchronized boolean matchesPersistentSnapshot(PersistentSnapshot expected) {
        // Compares revision, remainder and all 729 bytes, not a fingerprint.
        return expected != null
                && this.active == expected.active
                && this.revision == expected.revision
                && this.harvestRemainderUnits == expected.harvestRemainderUnits
                && Arrays.equals(this.density, expected.density);
    }

    /**
     * Empties the given nodes after checking the expected revision.
     *
     * <p>A stale revision returns {@code REVISION_MISMATCH} without changes. If no selected node
     * holds any density, the result is {@code NONE} and the revision is not advanced.
     */
    public synchronized Extraction extractNodes(NodePatch patch, long expectedRevision, boolean advanceRevision) {
        // The public paths refuse while any lease is open, even the holder's; the holder uses
        // extractNodesForDetachedTransaction.
        if (this.detachedTransactionToken != null) return Extraction.INVALID;
        return extractNodesInternal(patch, expectedRevision, advanceRevision);
    }

    /** Empties the given nodes without advancing the revision. */
    public synchronized Extraction extractNodesIntoCurrentRevision(NodePatch patch, long expectedRevision) {
        if (this.detachedTransactionToken != null) return Extraction.INVALID;
        // Always passes false for advanceRevision, so a caller can batch several extractions under
        // one revision.
        return extractNodesInternal(patch, expectedRevision, false);
    }

    /** Node extraction permitted only for the holder of the detached transaction lease. */
    synchronized Extraction extractNodesForDetachedTransaction(NodePatch patch, long expectedRevision,
            boolean advanceRevision, DetachedTransactionLease lease) {
        // Only the current, unclosed lease of this field may extract during the transaction.
        if (!owns(lease)) return Extraction.INVALID;
        return extractNodesInternal(patch, expectedRevision, advanceRevision);
    }

    /**
     * Working copy that lets a lease holder measure, patch by patch, how much mass would be
     * removed without writing the live field.
     */
    static final class DetachedMassPreview {
        private final boolean active;
        private final byte[] density;
        private long weightedDensitySum;

        private DetachedMassPreview(boolean active, byte[] density, long weightedDensitySum) {
            this.active = active;
            // Clones the array so apply can zero nodes freely.
            this.density = density.clone();
            this.weightedDensitySum = weightedDensitySum;
        }

        /**
         * Returns the mass removed by this patch alone; repeated calls accumulate, so a node
         * already zeroed by an earlier patch removes nothing more.
         */
        int apply(NodePatch patch) {
            if (!this.active || patch == null || !patch.valid || patch.indices.length == 0) return 0;
            int before = massUnits(this.weightedDensitySum);
            // NodePatch factories only build in-range, deduplicated indices, so no bounds check is
            // done here.
            for (int index : patch.indices) {
                int old = this.density[index] & 0xFF;
                // Zero nodes are skipped so they do not reduce the sum twice.
                if (old == 0) continue;
                this.density[index] = 0;
                int x = index % GRID_SIZE;
                int yz = index / GRID_SIZE;
                int y = yz % GRID_SIZE;
                int z = yz / GRID_SIZE;
                this.weightedDensitySum -= old * (long) nodeWeight(x, y, z);
            }
            this.weightedDensitySum = Math.max(0L, this.weightedDensitySum);
            // Measures the difference of rounded masses: emptying one interior node from 255 moves
            // the sum by 2040 and reports 128 units.
            return Math.max(0, before - massUnits(this.weightedDensitySum));
        }

        private static int massUnits(long weighted) {
            return (int) Math.max(0L, Math.min(MASS_UNITS_PER_BLOCK,
                    (weighted * MASS_UNITS_PER_BLOCK + FULL_WEIGHTED_DENSITY / 2L) / FULL_WEIGHTED_DENSITY));
        }
    }

    /** Copies the current density so mass removal can be previewed without touching the live field. */
    synchronized DetachedMassPreview detachedMassPreview(DetachedTransactionLease lease) {
        // Returns null for a lease this field does not own.
        return owns(lease) ? new DetachedMassPreview(this.active, this.density, this.weightedDensitySum) : null;
    }

    private Extraction extractNodesInternal(NodePatch patch, long expectedRevision, boolean advanceRevision) {
        // The revision is tested first: a stale revision reports REVISION_MISMATCH even when the
        // patch is also null or invalid, and INVALID is only reported when the revision matches.
        if (patch == null || !patch.valid || expectedRevision != this.revision) {
            return expectedRevision == this.revision ? Extraction.INVALID : Extraction.REVISION_MISMATCH;
        }
        // An inactive field or an empty patch yields NONE without touching the revision.
        if (!this.active || patch.indices.length == 0) return Extraction.NONE;
        int massBefore = remainingMassUnits();
        int changed = 0;
        int minX = GRID_SIZE, minY = GRID_SIZE, minZ = GRID_SIZE;
        int maxX = -1, maxY = -1, maxZ = -1;
        for (int index : patch.indices) {
            // Indices are unique, so each node's density is subtracted from the running sum at
            // most once.
            int old = this.density[index] & 0xFF;
            if (old == 0) continue;
            this.density[index] = 0;
            int x = index % GRID_SIZE;
            int yz = index / GRID_SIZE;
            int y = yz % GRID_SIZE, z = yz / GRID_SIZE;
            this.weightedDensitySum -= old * (long) nodeWeight(x, y, z);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            changed++;
        }
        // When every selected node was already zero the revision is not advanced.
        if (changed == 0) return Extraction.NONE;
        // Clamps the sum at zero before mass is read.
        this.weightedDensitySum = Math.max(0L, this.weightedDensitySum);
        includeDirty(minX, minY, minZ, maxX, maxY, maxZ);
        // The revision is bumped after the writes, so the APPLIED result reports the new value.
        if (advanceRevision) this.revision += 1L;
        // Removed mass is the drop in rounded remaining mass, clamped at zero.
        int postedMass = Math.max(0, massBefore - remainingMassUnits());
        return new Extraction(ExtractionStatus.APPLIED, postedMass, changed, this.revision);
    }

    /**
     * Checks whether the lease holder could restore the snapshot: the lease must be owned and the
     * current revision must match the expected one.
     */
    synchronized boolean canRestoreDetachedTransaction(TransactionalSnapshot snapshot,
            long expectedCurrentRevision, DetachedTransactionLease lease) {
        // Same checks restoreTransactionalInternal performs, without writing, so a caller can test
        // before committing.
        return owns(lease) && snapshot != null && expectedCurrentRevision == this.revision
                && snapshot.density.length == NODE_COUNT;
    }

    synchronized boolean restoreDetachedTransaction(TransactionalSnapshot snapshot,
            long expectedCurrentRevision, DetachedTransactionLease lease) {
        // Restores only for the current lease holder; the lease stays open afterwards.
        return owns(lease) && restoreTransactionalInternal(snapshot, expectedCurrentRevision);
    }

    /**
     * Rollback is revision-checked so an older snapshot never overwrites a newer state.
     */
    public synchronized boolean restoreTransactional(TransactionalSnapshot snapshot, long expectedCurrentRevision) {
        // Refused while a lease is open; the holder uses restoreDetachedTransaction.
        if (this.detachedTransactionToken != null) return false;
        return restoreTransactionalInternal(snapshot, expectedCurrentRevision);
    }

    private boolean restoreTransactionalInternal(TransactionalSnapshot snapshot, long expectedCurrentRevision) {
        // The current revision must equal the caller's expectation, so a snapshot is not applied
        // over edits the caller did not see.
        if (snapshot == null || expectedCurrentRevision != this.revision
                || snapshot.density.length != NODE_COUNT) return false;
        // Every mutable field including the dirty box and weighted sum is restored verbatim, so no
        // recomputation is needed.
        System.arraycopy(snapshot.density, 0, this.density, 0, NODE_COUNT);
        this.active = snapshot.active;
        this.revision = snapshot.revision;
        this.lastAppliedServerRevision = snapshot.lastAppliedServerRevision;
        this.harvestRemainderUnits = snapshot.harvestRemainderUnits;
        this.weightedDensitySum = snapshot.weightedDensitySum;
        this.dirtyMinX = snapshot.dirtyMinX; this.dirtyMinY = snapshot.dirtyMinY; this.dirtyMinZ = snapshot.dirtyMinZ;
        this.dirtyMaxX = snapshot.dirtyMaxX; this.dirtyMaxY = snapshot.dirtyMaxY; this.dirtyMaxZ = snapshot.dirtyMaxZ;
        this.fullSyncRequired = snapshot.fullSyncRequired;
        return true;
    }

    synchronized DetachedTransactionLease tryBeginDetachedTransaction() {
        // Only one lease may be open at a time; a second request gets null instead of blocking.
        if (this.detachedTransactionToken != null) return null;
        // A fresh object gives each lease a distinct identity, so a closed lease cannot match a
        // later transaction's token.
        Object token = new Object();
        this.detachedTransactionToken = token;
        return new DetachedTransactionLease(this, token);
    }

    private synchronized void endDetachedTransaction(DetachedTransactionLease lease) {
        // Called from the lease's close; a lease that no longer owns the field throws instead of
        // clearing another transaction's token.
        if (!owns(lease)) throw new IllegalStateException("Foreign detached transaction lease");
        this.detachedTransactionToken = null;
        // Marking the lease closed makes later owns checks and repeated close calls on it no-ops.
        lease.closed = true;
    }

    private boolean owns(DetachedTransactionLease lease) {
        // Requires an open lease, made by this field, whose token is the one currently installed.
        return lease != null && !lease.closed && lease.field == this && this.detachedTransactionToken == lease.token;
    }

    /**
     * Full-density snapshot for network publication. An inactive field has no network form;
     * active volumes, including revision zero, publish a copy of their density.
     */
    public synchronized NetworkSnapshot networkSnapshot() {
        // A null result means no network form: either a transaction is open or the field is
        // inactive.
        if (this.detachedTransactionToken != null) return null;
        if (!this.active) return null;
        // The full grid is published as a 9×9×9 patch over a fresh clone.
        return new NetworkSnapshot(this.revision, Patch.owned(0, 0, 0, GRID_SIZE, GRID_SIZE, GRID_SIZE,
                this.density.clone()));
    }

    /**
     * Points outside the unit cube, and every point of an inactive field, sample as fully solid
     * (1.0).
     */
    private static float sampleDensity(byte[] density, boolean active, float localX, float localY, float localZ) {
        if (!active || density == null || localX < 0.0F || localY < 0.0F || localZ < 0.0F
                || localX > 1.0F || localY > 1.0F || localZ > 1.0F) return 1.0F;
        // Scales local coordinates to node units, so local 1.0 becomes 8.0, the last node.
        float gx = clamp01(localX) * CELL_COUNT;
        float gy = clamp01(localY) * CELL_COUNT;
        float gz = clamp01(localZ) * CELL_COUNT;

        // Exact-node shortcut: local 0.5 scales to 4.0, which equals its truncation, so node 4 is
        // read directly.
        if (FAST_ALIGNED_SAMPLING) {
            int exactX = (int) gx;
            int exactY = (int) gy;
            int exactZ = (int) gz;
            if (gx == exactX && gy == exactY && gz == exactZ) {
                return unsignedAt(density, exactX, exactY, exactZ) / 255.0F;
            }
        }

        // Clamping to CELL_COUNT keeps local 1.0 inside the grid: x0 = 8, x1 = 8 and tx = 0.
        int x0 = Math.min(CELL_COUNT, (int) Math.floor(gx));
        int y0 = Math.min(CELL_COUNT, (int) Math.floor(gy));
        int z0 = Math.min(CELL_COUNT, (int) Math.floor(gz));
        int x1 = Math.min(CELL_COUNT, x0 + 1);
        int y1 = Math.min(CELL_COUNT, y0 + 1);
        int z1 = Math.min(CELL_COUNT, z0 + 1);
        // Fractional position inside the cell: local 0.3 gives gx = 2.4, so nodes 2 and 3 are
        // blended with tx = 0.4.
        float tx = gx - x0;
        float ty = gy - y0;
        float tz = gz - z0;
        float d000 = unsignedAt(density, x0, y0, z0) / 255.0F;
        float d100 = unsignedAt(density, x1, y0, z0) / 255.0F;
        float d010 = unsignedAt(density, x0, y1, z0) / 255.0F;
        float d110 = unsignedAt(density, x1, y1, z0) / 255.0F;
        float d001 = unsignedAt(density, x0, y0, z1) / 255.0F;
        float d101 = unsignedAt(density, x1, y0, z1) / 255.0F;
        float d011 = unsignedAt(density, x0, y1, z1) / 255.0F;
        float d111 = unsignedAt(density, x1, y1, z1) / 255.0F;
        // Trilinear interpolation: four blends along x, then two along y, then one along z.
        float d00 = lerp(d000, d100, tx);
        float d10 = lerp(d010, d110, tx);
        float d01 = lerp(d001, d101, tx);
        float d11 = lerp(d011, d111, tx);
        return lerp(lerp(d00, d10, ty), lerp(d01, d11, ty), tz);
    }

    /** Carves along the outward normal of the given face. */
    public synchronized Change carve(float hitX, float hitY, float hitZ, Direction outwardFace,
            float toolRadiusBlocks, float expectedDepthBlocks, boolean advanceRevision) {
        // The face's unit step vector is used as the outward normal.
        if (outwardFace == null) return Change.NONE;
        return carve(hitX, hitY, hitZ, outwardFace.getStepX(), outwardFace.getStepY(), outwardFace.getStepZ(),
                toolRadiusBlocks, expectedDepthBlocks, advanceRevision);
    }

    /**
     * Carves a smoothed ellipsoid oriented along the outward normal: the tool radius spans the
     * lateral axes and the expected depth the axial one. Density only ever decreases.
     */
    public synchronized Change carve(float hitX, float hitY, float hitZ,
            float normalX, float normalY, float normalZ, float toolRadiusBlocks,
            float expectedDepthBlocks, boolean advanceRevision) {
        // Refused while a lease is open; non-finite input or a non-positive radius or depth
        // returns NONE without change.
        if (this.detachedTransactionToken != null) return Change.NONE;
        if (!Float.isFinite(hitX) || !Float.isFinite(hitY) || !Float.isFinite(hitZ)
                || !Float.isFinite(toolRadiusBlocks) || !Float.isFinite(expectedDepthBlocks)
                || !Float.isFinite(normalX) || !Float.isFinite(normalY) || !Float.isFinite(normalZ)
                || toolRadiusBlocks <= 0.0F || expectedDepthBlocks <= 0.0F) return Change.NONE;
        // Mass is captured before any node is written so the removed amount can be reported.
        int massBefore = remainingMassUnits();

        float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        // A near-zero normal cannot be normalized, so no carve happens.
        if (normalLength <= 1.0E-6F) return Change.NONE;
        float nx = normalX / normalLength;
        float ny = normalY / normalLength;
        float nz = normalZ / normalLength;

        // Floors of 0.09 block laterally and 0.06875 axially keep tiny tools from producing an
        // ellipsoid smaller than a cell; depth is also scaled by 1.15.
        float lateralRadius = Math.max(CELL_SIZE * 0.72F, toolRadiusBlocks);
        float inwardDepth = Math.max(CELL_SIZE * 0.55F, expectedDepthBlocks * 1.15F);
        // Center the ellipsoid slightly below the hit point so each impression cuts into the solid.
        float centerInset = inwardDepth * 0.62F;
        // Example: a hit at (0.5, 1.0, 0.5) on an up face with depth 0.1 gives inwardDepth 0.115,
        // inset 0.0713 and centre y 0.9287.
        float cx = hitX - nx * centerInset;
        float cy = hitY - ny * centerInset;
        float cz = hitZ - nz * centerInset;
        // Half-width of the smooth density transition around the ellipsoid surface.
        float blend = CELL_SIZE * 0.42F;
        // Squared radii feed the normalized ellipsoid distance below.
        float lateralSq = lateralRadius * lateralRadius;
        float axialSq = inwardDepth * inwardDepth;
        // Half-extent of the ellipsoid along each world axis, widened by the blend; for an up
        // normal the x and z extents are the lateral radius and the y extent is the depth.
        float query2X = (float) Math.sqrt(lateralSq * (1.0F - nx * nx) + axialSq * nx * nx) + blend;
        float query2Y = (float) Math.sqrt(lateralSq * (1.0F - ny * ny) + axialSq * ny * ny) + blend;
        float query2Z = (float) Math.sqrt(lateralSq * (1.0F - nz * nz) + axialSq * nz * nz) + blend;

        // Grid search box: floor and ceil of the extents in node units, clamped to 0..8; the
        // example's y range is floor(6.09) = 6 to ceil(8.77) = 9, clamped to 8.
        int minX = clampGrid((int) Math.floor((cx - query2X) * CELL_COUNT));
        int minY = clampGrid((int) Math.floor((cy - query2Y) * CELL_COUNT));
        int minZ = clampGrid((int) Math.floor((cz - query2Z) * CELL_COUNT));
        int maxX = clampGrid((int) Math.ceil((cx + query2X) * CELL_COUNT));
        int maxY = clampGrid((int) Math.ceil((cy + query2Y) * CELL_COUNT));
        int maxZ = clampGrid((int) Math.ceil((cz + query2Z) * CELL_COUNT));

        boolean changed = false;
        int changedMinX = GRID_SIZE;
        int changedMinY = GRID_SIZE;
        int changedMinZ = GRID_SIZE;
        int changedMaxX = -1;
        int changedMaxY = -1;
        int changedMaxZ = -1;
        // Only nodes in the search box are visited; outside it the target would be 255 and could
        // not lower any node.
        for (int z = minZ; z <= maxZ; z++) {
            float pz = z * CELL_SIZE;
            for (int y = minY; y <= maxY; y++) {
                float py = y * CELL_SIZE;
                for (int x = minX; x <= maxX; x++) {
                    float px = x * CELL_SIZE;
                    float dx = px - cx;
                    float dy = py - cy;
                    float dz = pz - cz;
                    // Splits the offset into a component along the normal and a squared lateral
                    // component by Pythagoras, clamped at zero against rounding.
                    float axialDistance = dx * nx + dy * ny + dz * nz;
                    float lateralSqDistance = Math.max(0.0F,
                            dx * dx + dy * dy + dz * dz - axialDistance * axialDistance);
                    // Normalized ellipsoid radius: 1 on the surface, below 1 inside.
                    float normalized = (float) Math.sqrt(lateralSqDistance / lateralSq
                            + axialDistance * axialDistance / axialSq);
                    // Approximates a signed distance in blocks by scaling by the smaller radius;
                    // negative is inside the ellipsoid.
                    float signedDistanceBlocks = (normalized - 1.0F) * Math.min(lateralRadius, inwardDepth);
                    // In the example, node (4, 8, 4) has normalized 0.62 and distance -0.0437, so
                    // t = 0.0838 and the target rounds to 5; deep inside gives 0, outside the
                    // blend 255.
                    int target = Math.round(smoothstep(-blend, blend, signedDistanceBlocks) * FULL_DENSITY);
                    int index = index(x, y, z);
                    int old = this.density[index] & 0xFF;
                    // An inactive field treats every node as 255 regardless of the stored bytes.
                    if (!this.active) old = FULL_DENSITY;
                    // Density is only ever lowered, so overlapping carves keep the deepest cut.
                    if (target < old) {
                        this.density[index] = (byte) target;
                        // The running sum is updated by the drop at this node, avoiding a full
                        // rescan.
                        this.weightedDensitySum -= (old - target) * (long) nodeWeight(x, y, z);
                        changed = true;
                        if (x < changedMinX) changedMinX = x;
                        if (y < changedMinY) changedMinY = y;
                        if (z < changedMinZ) changedMinZ = z;
                        if (x > changedMaxX) changedMaxX = x;
                        if (y > changedMaxY) changedMaxY = y;
                        if (z > changedMaxZ) changedMaxZ = z;
                    }
                }
            }
        }
        // With no node lowered, nothing was written, the field stays inactive if it was, and the
        // revision is unchanged.
        if (!changed) return Change.NONE;
        // A carve that lowers anything activates the field, so the untouched nodes now read as
        // their stored full values.
        this.active = true;
        includeDirty(changedMinX, changedMinY, changedMinZ, changedMaxX, changedMaxY, changedMaxZ);
        // The revision is bumped after the writes, so callers can group edits by passing false.
        if (advanceRevision) this.revision += 1L;
        int postedMass = Math.max(0, massBefore - remainingMassUnits());
        // The change box covers only nodes actually lowered, matching what was added to the dirty
        // box.
        return new Change(true, postedMass, changedMinX, changedMinY, changedMinZ,
                changedMaxX, changedMaxY, changedMaxZ);
    }

    /** Side-effect-free check whether the same carve would lower any node's density. */
    public boolean wouldCarve(float hitX, float hitY, float hitZ, float normalX, float normalY,
            float normalZ, float toolRadiusBlocks, float expectedDepthBlocks) {
        // Passes null for an inactive field, which wouldCarveDensity treats as all 255.
        return wouldCarveDensity(this.active ? this.density : null, hitX, hitY, hitZ, normalX, normalY,
                normalZ, toolRadiusBlocks, expectedDepthBlocks);
    }

    /**
     * Answers for a fresh, fully solid block without needing a field instance.
     */
    public static boolean wouldCarveFull(float hitX, float hitY, float hitZ,
            float normalX, float normalY, float normalZ, float toolRadiusBlocks, float expectedDepthBlocks) {
        return wouldCarveDensity(null, hitX, hitY, hitZ, normalX, normalY, normalZ,
                toolRadiusBlocks, expectedDepthBlocks);
    }

    /**
     * Repeats carve's geometry step for step but stops at the first node whose target falls below
     * the base density; the two must stay in step for the answer to match carve.
     */
    private static boolean wouldCarveDensity(byte[] baseDensity, float hitX, float hitY, float hitZ,
            float normalX, float normalY, float normalZ, float toolRadiusBlocks, float expectedDepthBlocks) {
        if (!Float.isFinite(hitX) || !Float.isFinite(hitY) || !Float.isFinite(hitZ)
                || !Float.isFinite(toolRadiusBlocks) || !Float.isFinite(expectedDepthBlocks)
                || !Float.isFinite(normalX) || !Float.isFinite(normalY) || !Float.isFinite(normalZ)
                || toolRadiusBlocks <= 0.0F || expectedDepthBlocks <= 0.0F) return false;
        float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (normalLength <= 1.0E-6F) return false;
        float nx = normalX / normalLength;
        float ny = normalY / normalLength;
        float nz = normalZ / normalLength;
        float lateralRadius = Math.max(CELL_SIZE * 0.72F, toolRadiusBlocks);
        float inwardDepth = Math.max(CELL_SIZE * 0.55F, expectedDepthBlocks * 1.15F);
        float centerInset = inwardDepth * 0.62F;
        float cx = hitX - nx * centerInset;
        float cy = hitY - ny * centerInset;
        float cz = hitZ - nz * centerInset;
        float blend = CELL_SIZE * 0.42F;
        float lateralSq = lateralRadius * lateralRadius;
        float axialSq = inwardDepth * inwardDepth;
        float query2X = (float) Math.sqrt(lateralSq * (1.0F - nx * nx) + axialSq * nx * nx) + blend;
        float query2Y = (float) Math.sqrt(lateralSq * (1.0F - ny * ny) + axialSq * ny * ny) + blend;
        float query2Z = (float) Math.sqrt(lateralSq * (1.0F - nz * nz) + axialSq * nz * nz) + blend;
        int minX = clampGrid((int) Math.floor((cx - query2X) * CELL_COUNT));
        int minY = clampGrid((int) Math.floor((cy - query2Y) * CELL_COUNT));
        int minZ = clampGrid((int) Math.floor((cz - query2Z) * CELL_COUNT));
        int maxX = clampGrid((int) Math.ceil((cx + query2X) * CELL_COUNT));
        int maxY = clampGrid((int) Math.ceil((cy + query2Y) * CELL_COUNT));
        int maxZ = clampGrid((int) Math.ceil((cz + query2Z) * CELL_COUNT));
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    float dx = x * CELL_SIZE - cx;
                    float dy = y * CELL_SIZE - cy;
                    float dz = z * CELL_SIZE - cz;
                    float axialDistance = dx * nx + dy * ny + dz * nz;
                    float lateralSqDistance = Math.max(0.0F,
                            dx * dx + dy * dy + dz * dz - axialDistance * axialDistance);
                    float normalized = (float) Math.sqrt(lateralSqDistance / lateralSq
                            + axialDistance * axialDistance / axialSq);
                    float signedDistanceBlocks = (normalized - 1.0F) * Math.min(lateralRadius, inwardDepth);
                    int target = Math.round(smoothstep(-blend, blend, signedDistanceBlocks) * FULL_DENSITY);
                    // A null base density stands for a fully solid block.
                    int old = baseDensity == null ? FULL_DENSITY : baseDensity[index(x, y, z)] & 0xFF;
                    if (target < old) return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts the previous six-face carve depth maps into initial density. Each node keeps the
     * minimum of the per-face results, so it is solid only where no face has carved past it. Faces
     * without a map, or with no depth at the projected point, leave the node untouched.
     */
    public synchronized boolean migrateLegacyFaces(Map<Direction, float[]> legacyFaceDepthsBlocks,
            int legacyMapResolution) {
        if (this.detachedTransactionToken != null) return false;
        // Only an inactive field with a map resolution of at least two is migrated, and a lease
        // blocks it.
        if (this.active || legacyFaceDepthsBlocks == null || legacyMapResolution < 2) return false;
        boolean any = false;
        // Scans for any finite depth above 0.0001; if no face has one, nothing is migrated and the
        // field stays inactive.
        for (float[] face : legacyFaceDepthsBlocks.values()) {
            if (face == null) continue;
            for (float depth : face)
                if (Float.isFinite(depth) && depth > 0.0001F) { any = true; break; }
            if (any) break;
        }
        if (!any) return false;
        // Starting from full density matters because nodes untouched by every face keep 255.
        Arrays.fill(this.density, (byte) FULL_DENSITY);
        float blend = CELL_SIZE * 0.42F;
        for (int z = 0; z < GRID_SIZE; z++) {
            float pz = z * CELL_SIZE;
            for (int y = 0; y < GRID_SIZE; y++) {
                float py = y * CELL_SIZE;
                for (int x = 0; x < GRID_SIZE; x++) {
                    float px = x * CELL_SIZE;
                    float keep = 1.0F;
                    // Each node takes the minimum keep value across the six faces, so a node is
                    // removed if any face's depth reaches it.
                    for (Direction direction : Direction.values()) {
                        float[] depths = legacyFaceDepthsBlocks.get(direction);
                        // Faces with no map or a map shorter than resolution squared are skipped.
                        if (depths == null || depths.length < legacyMapResolution * legacyMapResolution) continue;
                        FacePoint point = project(direction, px, py, pz);
                        float projectedBlocks = sampleFace(depths, legacyMapResolution, point.u, point.v);
                        if (projectedBlocks <= 0.0001F) continue;
                        // Negative when the node is shallower than the carved depth: an east-face
                        // node at x = 1 has inward 0, so a depth of 0.25 gives -0.25 and density
                        // 0.
                        float signedBlocks = point.inward - projectedBlocks;
                        keep = Math.min(keep, smoothstep(-blend, blend, signedBlocks));
                    }
                    // keep in 0..1 becomes a byte density, rounded to the nearest of 0..255.
                    this.density[index(x, y, z)] = (byte) Math.round(clamp01(keep) * FULL_DENSITY);
                }
            }
        }
        this.active = true;
        // The sum is recomputed because the whole array was rewritten.
        recomputeWeightedDensitySum();
        // The revision is raised to at least 1, so a migrated field never reports revision zero.
        this.revision = Math.max(1L, this.revision);
        this.fullSyncRequired = true;
        // Marks the whole grid dirty alongside the full-sync request.
        includeDirty(0, 0, 0, CELL_COUNT, CELL_COUNT, CELL_COUNT);
        return true;
    }

    public int remainingMassUnits() {
        // An inactive field counts as a whole block of mass.
        if (!this.active) return MASS_UNITS_PER_BLOCK;
        // Rounded conversion of the running sum: a sum of 522,240, half of full, gives 32,768
        // units.
        return (int) Math.max(0L, Math.min(MASS_UNITS_PER_BLOCK,
                (this.weightedDensitySum * MASS_UNITS_PER_BLOCK + FULL_WEIGHTED_DENSITY / 2L) / FULL_WEIGHTED_DENSITY));
    }

    public boolean hasVisibleSolid() {
        // Any node at or above the iso density makes the field visibly solid; an inactive field
        // counts as solid.
        if (!this.active) return true;
        for (byte value : this.density) if ((value & 0xFF) >= ISO_DENSITY) return true;
        return false;
    }

    /** Distinguishes a genuinely exhausted field from the implicit full-density absence state. */
    public synchronized boolean hasStoredDensity() {
        if (!this.active) return true;
        // Any non-zero byte counts as stored density, even one well below the iso density.
        for (byte value : this.density) if (value != 0) return true;
        return false;
    }

    /** Empties every node of an active field in a single change. */
    public synchronized Change removeAll(boolean advanceRevision) {
        if (this.detachedTransactionToken != null) return Change.NONE;
        // An already empty or inactive field yields NONE with no revision change.
        if (!this.active || this.weightedDensitySum <= 0L) return Change.NONE;
        int massBefore = remainingMassUnits();
        boolean changed = false;
        for (int i = 0; i < this.density.length; i++) {
            // Only non-zero nodes are written; changed stays false only if every byte was already
            // zero.
            if (this.density[i] == 0) continue;
            this.density[i] = 0;
            changed = true;
        }
        if (!changed) return Change.NONE;
        // Every node is zero now, so the sum is set to zero directly.
        this.weightedDensitySum = 0L;
        includeDirty(0, 0, 0, CELL_COUNT, CELL_COUNT, CELL_COUNT);
        if (advanceRevision) this.revision += 1L;
        // All remaining mass is reported removed, and the change box is the whole grid.
        return new Change(true, massBefore, 0, 0, 0, CELL_COUNT, CELL_COUNT, CELL_COUNT);
    }

    /** Accumulates removed material so sub-block carves do not vanish through integer loot rounding. */
    public synchronized int creditHarvestMass(int removedMassUnits) {
        if (this.detachedTransactionToken != null) return 0;
        // Zero or negative credits change nothing and yield no fragments.
        if (removedMassUnits <= 0) return 0;
        // Summed in long so a large credit cannot overflow; a remainder of 1500 plus 3000 gives
        // 4500, which is 2 fragments and a new remainder of 404.
        long total = this.harvestRemainderUnits + (long) removedMassUnits;
        int fragments = (int) (total / FRAGMENT_MASS_UNITS);
        this.harvestRemainderUnits = (int) (total % FRAGMENT_MASS_UNITS);
        return fragments;
    }

    /** Clears the remainder, yielding one fragment if it reached half a fragment. */
    public synchronized int drainRoundedHarvestFragment() {
        if (this.detachedTransactionToken != null) return 0;
        // Rounds the leftover to the nearest fragment: 1024 or more yields one fragment, less
        // yields none, and either way the remainder is cleared.
        if (this.harvestRemainderUnits < FRAGMENT_MASS_UNITS / 2) {
            this.harvestRemainderUnits = 0;
            return 0;
        }
        this.harvestRemainderUnits = 0;
        return 1;
    }

    public synchronized int drainHarvestRemainderUnits() {
        if (this.detachedTransactionToken != null) return 0;
        // Returns the raw leftover units and clears them, for callers that handle rounding
        // themselves.
        int remainder = this.harvestRemainderUnits;
        this.harvestRemainderUnits = 0;
        return remainder;
    }

    /** Deterministic FNV-1a fingerprint of the complete dense field; never zero for a non-null field. */
    public synchronized long densityFingerprint() {
        // Fingerprints the live array even when the field is inactive.
        return fingerprintDensity(this.density);
    }

    static long fingerprintDensity(byte[] density) {
        if (density == null) return 0L;
        // FNV-1a over every byte, with the array length mixed into the offset basis so arrays of
        // different lengths start from different states.
        long hash = 0xcbf29ce484222325L ^ density.length;
        for (byte value : density) {
            hash ^= value & 0xFFL;
            hash *= 0x100000001b3L;
        }
        // A zero hash is replaced with a fixed non-zero constant, so zero is left to mean a null
        // array.
        return hash == 0L ? 0x9e3779b97f4a7c15L : hash;
    }

    synchronized int drainHarvestRemainderForDetachedTransaction(DetachedTransactionLease lease) {
        // Returns -1 for a non-owner so a failure can be told apart from a genuine zero remainder.
        if (!owns(lease)) return -1;
        int remainder = this.harvestRemainderUnits;
        this.harvestRemainderUnits = 0;
        return remainder;
    }

    /**
     * Every path that changes the dirty box sets all six bounds together, so checking dirtyMinX
     * alone is enough.
     */
    public boolean hasPendingChanges() { return this.dirtyMinX < GRID_SIZE; }
    public boolean fullSyncRequired() { return this.fullSyncRequired; }
    public synchronized void requireFullSync() {
        if (this.detachedTransactionToken != null) return;
        // An inactive field has no network form, so no full sync is requested for it.
        if (this.active) this.fullSyncRequired = true;
    }

    public synchronized void fullSyncCompleted() {
        if (this.detachedTransactionToken != null) return;
        this.fullSyncRequired = false;
        // Completing a full sync also discards pending dirty edits, since the full image already
        // covers them.
        clearDirty();
    }

    /** Drains pending edits into the smallest rectangular patch covering all dirty nodes. */
    public synchronized Patch drainPatch() {
        // Refused while a lease is open, and null when nothing is dirty.
        if (this.detachedTransactionToken != null) return null;
        if (!hasPendingChanges()) return null;
        // Box sizes are inclusive: dirty x from 2 to 4 gives width 3.
        int width = this.dirtyMaxX - this.dirtyMinX + 1;
        int height = this.dirtyMaxY - this.dirtyMinY + 1;
        int depth = this.dirtyMaxZ - this.dirtyMinZ + 1;
        byte[] values = new byte[width * height * depth];
        int out = 0;
        for (int z = this.dirtyMinZ; z <= this.dirtyMaxZ; z++) {
            for (int y = this.dirtyMinY; y <= this.dirtyMaxY; y++) {
                // Because x is contiguous in the layout, each (y, z) row of the box is a single
                // array copy starting at index(dirtyMinX, y, z).
                int start = index(this.dirtyMinX, y, z);
                System.arraycopy(this.density, start, values, out, width);
                out += width;
            }
        }
        Patch patch = Patch.owned(this.dirtyMinX, this.dirtyMinY, this.dirtyMinZ, width, height, depth, values);
        // Draining clears the box, so the same edits are not sent twice.
        clearDirty();
        return patch;
    }

    /**
     * Applies a server patch idempotently. The server revision is the ordering and duplicate gate:
     * an already-applied revision is stale, a revision more than one ahead is a gap, and an accepted
     * revision is recorded even when the patch is missing, invalid or changes nothing.
     */
    public synchronized ApplyResult applyServerPatch(long serverRevision, Patch patch) {
        // GAP is used as the refusal while a lease is open.
        if (this.detachedTransactionToken != null) return ApplyResult.GAP;
        // With last applied and current revision both 5, revision 5 is STALE, 7 is a GAP, and 6 is
        // accepted.
        if (serverRevision <= this.lastAppliedServerRevision) return ApplyResult.STALE;
        if (serverRevision > this.revision + 1L) return ApplyResult.GAP;
        this.lastAppliedServerRevision = serverRevision;
        // The local revision never moves backwards, even if it is ahead of the server.
        this.revision = Math.max(this.revision, serverRevision);
        // An accepted revision is recorded before the patch is checked, so a later retry of the
        // same revision is STALE.
        if (patch == null || !patch.isValid()) return ApplyResult.MATCHED;

        // Activating an inactive field counts as a change even if no byte differs.
        boolean changed = !this.active;
        this.active = true;
        int source = 0;
        for (int z = 0; z < patch.depth; z++) {
            for (int y = 0; y < patch.height; y++) {
                // Index of the patch row's first node in the grid; x runs contiguously from there.
                int target = index(patch.minX, patch.minY + y, patch.minZ + z);
                for (int x = 0; x < patch.width; x++) {
                    byte value = patch.values[source++];
                    if (this.density[target + x] == value) continue;
                    int nodeX = patch.minX + x;
                    int nodeY = patch.minY + y;
                    int nodeZ = patch.minZ + z;
                    int old = this.density[target + x] & 0xFF;
                    int next = value & 0xFF;
                    this.density[target + x] = value;
                    // The delta may be negative or positive, since server patches can raise
                    // density as well as lower it.
                    this.weightedDensitySum += (next - old) * (long) nodeWeight(nodeX, nodeY, nodeZ);
                    changed = true;
                }
            }
        }
        // Clearing the dirty box keeps server-applied data from being drained back out by
        // drainPatch.
        clearDirty();
        return changed ? ApplyResult.CHANGED : ApplyResult.MATCHED;
    }

    public synchronized ApplyResult applyServerSnapshot(long serverRevision, Patch snapshot) {
        if (this.detachedTransactionToken != null) return ApplyResult.GAP;
        // Only a valid full-grid 9×9×9 patch with a non-negative revision is accepted; anything
        // else reports GAP.
        if (serverRevision < 0L || snapshot == null || !snapshot.isValid()
                || snapshot.minX != 0 || snapshot.minY != 0 || snapshot.minZ != 0
                || snapshot.width != GRID_SIZE || snapshot.height != GRID_SIZE || snapshot.depth != GRID_SIZE
                || snapshot.values.length != NODE_COUNT) return ApplyResult.GAP;
        // Change is decided before the copy by comparing the full arrays.
        boolean changed = !this.active || !Arrays.equals(this.density, snapshot.values);
        System.arraycopy(snapshot.values, 0, this.density, 0, NODE_COUNT);
        this.active = true;
        recomputeWeightedDensitySum();
        // Unlike applyServerPatch, the snapshot's revision replaces the local one even when lower.
        this.revision = serverRevision;
        this.lastAppliedServerRevision = serverRevision;
        // A full snapshot resets the local harvest rounding remainder.
        this.harvestRemainderUnits = 0;
        // The snapshot is itself the full state, so no full sync or pending patch remains.
        this.fullSyncRequired = false;
        clearDirty();
        return changed ? ApplyResult.CHANGED : ApplyResult.MATCHED;
    }

    public synchronized void save(CompoundTag tag) {
        // An inactive field writes nothing and leaves any existing keys in the tag as they are.
        if (!this.active) return;
        tag.putInt(NBT_VERSION, FORMAT_VERSION);
        tag.putByteArray(NBT_DENSITY, this.density.clone());
        tag.putLong(NBT_REVISION, this.revision);
        // A zero remainder is not written; save does not remove a key already present.
        if (this.harvestRemainderUnits > 0) tag.putInt(NBT_HARVEST_REMAINDER, this.harvestRemainderUnits);
    }

    /** Writes the exact prepared image without falling through to {@link #save(CompoundTag)}'s live read. */
    static void writePersistentSnapshotToTag(CompoundTag tag, PersistentSnapshot snapshot) {
        // Only an active image can be written; anything else throws.
        if (tag == null || snapshot == null || !snapshot.active())
            throw new IllegalArgumentException("Invalid persistent sculpt snapshot tag");
        tag.putInt(NBT_VERSION, FORMAT_VERSION);
        tag.putByteArray(NBT_DENSITY, snapshot.densityCopy());
        tag.putLong(NBT_REVISION, snapshot.revision());
        // A zero remainder removes the key, so the tag reflects the snapshot exactly.
        if (snapshot.harvestRemainderUnits() > 0)
            tag.putInt(NBT_HARVEST_REMAINDER, snapshot.harvestRemainderUnits());
        else tag.remove(NBT_HARVEST_REMAINDER);
    }

    static boolean tagMatchesPersistentSnapshot(CompoundTag tag, PersistentSnapshot snapshot) {
        // Checks the version, the density bytes and the revision with their exact tag types before
        // the remainder.
        if (tag == null || snapshot == null || !snapshot.active() || !tag.contains(NBT_VERSION, Tag.TAG_INT)
                || tag.getInt(NBT_VERSION) != FORMAT_VERSION || !tag.contains(NBT_DENSITY, Tag.TAG_BYTE_ARRAY)
                || !tag.contains(NBT_REVISION, Tag.TAG_LONG)
                || tag.getLong(NBT_REVISION) != snapshot.revision()
                || !Arrays.equals(tag.getByteArray(NBT_DENSITY), snapshot.densityCopy())) return false;
        int remainder = snapshot.harvestRemainderUnits();
        // A zero remainder requires the key to be absent, matching writePersistentSnapshotToTag.
        return remainder == 0
                ? !tag.contains(NBT_HARVEST_REMAINDER)
                : tag.contains(NBT_HARVEST_REMAINDER, Tag.TAG_INT)
                && tag.getInt(NBT_HARVEST_REMAINDER) == remainder;
    }

    public synchronized boolean load(CompoundTag tag) {
        if (this.detachedTransactionToken != null) return false;
        // State is reset before parsing, so any early false return leaves a pristine, inactive,
        // fully solid field.
        Arrays.fill(this.density, (byte) FULL_DENSITY);
        this.active = false;
        this.revision = 0L;
        this.lastAppliedServerRevision = -1L;
        this.harvestRemainderUnits = 0;
        this.weightedDensitySum = FULL_WEIGHTED_DENSITY;
        this.fullSyncRequired = false;
        clearDirty();
        // CompoundTag.getInt returns 0 for a missing key, so a tag without a version fails this
        // check.
        if (tag == null || tag.getInt(NBT_VERSION) < FORMAT_VERSION || !tag.contains(NBT_DENSITY)) return false;
        byte[] stored = tag.getByteArray(NBT_DENSITY);
        if (stored.length != NODE_COUNT) return false;
        System.arraycopy(stored, 0, this.density, 0, NODE_COUNT);
        this.active = true;
        recomputeWeightedDensitySum();
        // A negative stored revision is raised to zero, and the revision also becomes the last
        // applied server revision.
        this.revision = Math.max(0L, tag.getLong(NBT_REVISION));
        this.lastAppliedServerRevision = this.revision;
        // The remainder is clamped to 0..2047, the range creditHarvestMass keeps.
        this.harvestRemainderUnits = Math.max(0, Math.min(FRAGMENT_MASS_UNITS - 1,
                tag.getInt(NBT_HARVEST_REMAINDER)));
        return true;
    }

    public static boolean hasEncodedVolume(CompoundTag tag) {
        // Uses the same version, presence and length checks as load, without copying into a field.
        return tag != null && tag.getInt(NBT_VERSION) >= FORMAT_VERSION && tag.contains(NBT_DENSITY)
                && tag.getByteArray(NBT_DENSITY).length == NODE_COUNT;
    }

    /** Returns the durable volume revision without decoding the dense node array. */
    public static long encodedRevision(CompoundTag tag) {
        // Returns -1 when the tag holds no usable volume.
        return hasEncodedVolume(tag) ? Math.max(0L, tag.getLong(NBT_REVISION)) : -1L;
    }

    /**
     * Widens the dirty box to include the given box; it never shrinks it.
     */
    private void includeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.dirtyMinX = Math.min(this.dirtyMinX, minX);
        this.dirtyMinY = Math.min(this.dirtyMinY, minY);
        this.dirtyMinZ = Math.min(this.dirtyMinZ, minZ);
        this.dirtyMaxX = Math.max(this.dirtyMaxX, maxX);
        this.dirtyMaxY = Math.max(this.dirtyMaxY, maxY);
        this.dirtyMaxZ = Math.max(this.dirtyMaxZ, maxZ);
    }

    private void clearDirty() {
        this.dirtyMinX = GRID_SIZE; this.dirtyMinY = GRID_SIZE; this.dirtyMinZ = GRID_SIZE;
        this.dirtyMaxX = -1; this.dirtyMaxY = -1; this.dirtyMaxZ = -1;
    }

    private static int unsignedAt(byte[] values, int x, int y, int z) {
        return values[index(x, y, z)] & 0xFF;
    }

    /**
     * Maps a node to a face's (inward distance, u, v); for EAST a node at x = 1 lies on the face,
     * with inward distance 0.
     */
    private static FacePoint project(Direction face, float x, float y, float z) {
        return switch (face) {
            case EAST -> new FacePoint(1.0F - x, 1.0F - z, 1.0F - y);
            case WEST -> new FacePoint(x, z, 1.0F - y);
            case UP -> new FacePoint(1.0F - y, x, z);
            case DOWN -> new FacePoint(y, x, 1.0F - z);
            case SOUTH -> new FacePoint(1.0F - z, x, 1.0F - y);
            case NORTH -> new FacePoint(z, 1.0F - x, 1.0F - y);
        };
    }

    /**
     * Bilinear lookup in a square row-major map: u and v in 0..1 are scaled to mapSize - 1, so u =
     * 0.5 on a 5-wide map lands exactly on column 2.
     */
    private static float sampleFace(float[] values, int mapSize, float u, float v) {
        float gx = clamp01(u) * (mapSize - 1);
        float gy = clamp01(v) * (mapSize - 1);
        // Indices are clamped to the map, so u = 1.0 gives x0 = x1 = mapSize - 1 and tx = 0.
        int x0 = Math.max(0, Math.min(mapSize - 1, (int) Math.floor(gx)));
        int y0 = Math.max(0, Math.min(mapSize - 1, (int) Math.floor(gy)));
        int x1 = Math.min(mapSize - 1, x0 + 1);
        int y1 = Math.min(mapSize - 1, y0 + 1);
        float tx = gx - x0;
        float ty = gy - y0;
        // Row v, column u: the value at (u, v) sits at v * mapSize + u.
        float a = lerp(values[y0 * mapSize + x0], values[y0 * mapSize + x1], tx);
        float b = lerp(values[y1 * mapSize + x0], values[y1 * mapSize + x1], tx);
        // Negative interpolated depths are treated as no depth.
        return Math.max(0.0F, lerp(a, b, ty));
    }

    /**
     * Flat index with x fastest: node (1, 2, 3) maps to (3 * 9 + 2) * 9 + 1 = 262.
     */
    private static int index(int x, int y, int z) {
        return (z * GRID_SIZE + y) * GRID_SIZE + x;
    }


    /**
     * Per axis, boundary nodes weigh 1 and the other seven weigh 2, a total of 16; the product
     * gives corners 1, edges 2, faces 4 and interior nodes 8, summing to 16^3 = 4096.
     */
    private static int nodeWeight(int x, int y, int z) {
        int wx = (x == 0 || x == CELL_COUNT) ? 1 : 2;
        int wy = (y == 0 || y == CELL_COUNT) ? 1 : 2;
        int wz = (z == 0 || z == CELL_COUNT) ? 1 : 2;
        return wx * wy * wz;
    }


    /**
     * Full rescan used when the whole array has been replaced.
     */
    private void recomputeWeightedDensitySum() {
        long weighted = 0L;
        for (int z = 0; z < GRID_SIZE; z++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int x = 0; x < GRID_SIZE; x++) {
                    weighted += (this.density[index(x, y, z)] & 0xFF) * (long) nodeWeight(x, y, z);
                }
            }
        }
        // Clamped to 0..FULL_WEIGHTED_DENSITY, the range the mass formulas assume.
        this.weightedDensitySum = Math.max(0L, Math.min(FULL_WEIGHTED_DENSITY, weighted));
    }

    /**
     * Clamps to valid node indices 0..8.
     */
    private static int clampGrid(int value) { return Math.max(0, Math.min(CELL_COUNT, value)); }
    private static float clamp01(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Degenerate edges turn the curve into a step at edge1.
        if (edge1 <= edge0) return value >= edge1 ? 1.0F : 0.0F;
        // Hermite smoothstep: 0 at edge0, 1 at edge1, and 0.5 at the midpoint.
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * inward is the distance from the face into the block; u and v are the map coordinates on that
     * face.
     */
    private record FacePoint(float inward, float u, float v) {}
    /**
     * Inclusive node box of the lowered nodes plus the mass removed by the operation.
     */
    public record Change(boolean changed, int removedMassUnits,
                         int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * The box max values of -1 mark an empty box.
         */
        public static final Change NONE = new Change(false, 0, 0, 0, 0, -1, -1, -1);
    }

    public enum ExtractionStatus { APPLIED, NONE, REVISION_MISMATCH, INVALID }

    enum DensityReplacementStatus { APPLIED, NONE, REVISION_MISMATCH, INVALID }

    /**
     * Result of replaceDensityForLeveling; resultingRevision is -1 for invalid input and the
     * current revision otherwise.
     */
    record DensityReplacement(DensityReplacementStatus status, int massBefore, int massAfter,
                              int changedNodes, long resultingRevision) {
        static DensityReplacement invalid() {
            return new DensityReplacement(DensityReplacementStatus.INVALID, 0, 0, 0, -1L);
        }

        static DensityReplacement revisionMismatch(long currentRevision) {
            return new DensityReplacement(DensityReplacementStatus.REVISION_MISMATCH, 0, 0, 0,
                    currentRevision);
        }

        boolean applied() { return this.status == DensityReplacementStatus.APPLIED; }
    }

    /** Result of a node extraction. */
    public record Extraction(ExtractionStatus status, int removedMassUnits, int changedNodes,
                             long resultingRevision) {
        /**
         * Shared non-applied results; their resultingRevision is -1, unlike APPLIED results.
         */
        private static final Extraction NONE = new Extraction(ExtractionStatus.NONE, 0, 0, -1L);
        private static final Extraction REVISION_MISMATCH =
                new Extraction(ExtractionStatus.REVISION_MISMATCH, 0, 0, -1L);
        private static final Extraction INVALID = new Extraction(ExtractionStatus.INVALID, 0, 0, -1L);

        public boolean applied() { return this.status == ExtractionStatus.APPLIED; }
    }

    /** Ownership token for an exclusive detached transaction; closing it releases the field. */
    static final class DetachedTransactionLease implements AutoCloseable {
        /**
         * The field that issued the lease; owns compares it by reference.
         */
        private final SculptVolumeField field;
        private final Object token;
        /**
         * Set by endDetachedTransaction; once set, the lease no longer owns the field.
         */
        private boolean closed;

        private DetachedTransactionLease(SculptVolumeField field, Object token) {
            this.field = field;
            this.token = token;
        }

        @Override public void close() {
            // Closing twice is a no-op, so try-with-resources and an explicit close can both run.
            if (!this.closed) this.field.endDetachedTransaction(this);
        }
    }

    /**
     * Holds node indices that are in range, sorted and unique, plus a validity flag; an invalid
     * patch always has no indices.
     */
    public static final class NodePatch {
        private final int[] indices;
        private final boolean valid;
        private NodePatch(int[] indices, boolean valid) { this.indices = indices; this.valid = valid; }

        public static NodePatch ofIndices(int... indices) {
            // Null or empty input is a valid empty patch, which extraction treats as NONE.
            if (indices == null || indices.length == 0) return new NodePatch(new int[0], true);
            int[] sorted = indices.clone();
            Arrays.sort(sorted);
            int unique = 0;
            int previous = -1;
            for (int index : sorted) {
                // One out-of-range index makes the whole patch invalid and empty.
                if (index < 0 || index >= NODE_COUNT) return new NodePatch(new int[0], false);
                // Deduplicates in place after sorting: input {5, 3, 5} becomes {3, 5}.
                if (unique == 0 || index != previous) sorted[unique++] = previous = index;
            }
            return new NodePatch(Arrays.copyOf(sorted, unique), true);
        }

        public static NodePatch ofCoordinates(int... xyzTriples) {
            // Unlike ofIndices, null input is invalid, as is a length not divisible by three.
            if (xyzTriples == null || xyzTriples.length % 3 != 0) return new NodePatch(new int[0], false);
            int[] indices = new int[xyzTriples.length / 3];
            for (int i = 0; i < indices.length; i++) {
                int x = xyzTriples[i * 3], y = xyzTriples[i * 3 + 1], z = xyzTriples[i * 3 + 2];
                if (x < 0 || y < 0 || z < 0 || x >= GRID_SIZE || y >= GRID_SIZE || z >= GRID_SIZE)
                    return new NodePatch(new int[0], false);
                indices[i] = index(x, y, z);
            }
            // Routes through ofIndices so coordinate patches are sorted and deduplicated too.
            return ofIndices(indices);
        }

        public boolean isValid() { return this.valid; }
        public int size() { return this.indices.length; }
        /**
         * Returns a copy so callers cannot reorder or alter the stored indices.
         */
        public int[] indicesCopy() { return this.indices.clone(); }
    }

    /** Immutable undo state including every mutable field restored by transactional rollback. */
    public static final class TransactionalSnapshot {
        private final boolean active;
        private final byte[] density;
        private final long revision;
        private final long lastAppliedServerRevision;
        private final int harvestRemainderUnits;
        private final long weightedDensitySum;
        private final int dirtyMinX;
        private final int dirtyMinY;
        private final int dirtyMinZ;
        private final int dirtyMaxX;
        private final int dirtyMaxY;
        private final int dirtyMaxZ;
        private final boolean fullSyncRequired;

        private TransactionalSnapshot(boolean active, byte[] density, long revision,
                                      long lastAppliedServerRevision, int harvestRemainderUnits,
                                      long weightedDensitySum, int dirtyMinX, int dirtyMinY,
                                      int dirtyMinZ, int dirtyMaxX, int dirtyMaxY, int dirtyMaxZ,
                                      boolean fullSyncRequired) {
            this.active = active;
            // The density is cloned so the snapshot does not follow later edits to the source
            // array.
            this.density = density.clone();
            this.revision = revision;
            this.lastAppliedServerRevision = lastAppliedServerRevision;
            this.harvestRemainderUnits = harvestRemainderUnits;
            this.weightedDensitySum = weightedDensitySum;
            this.dirtyMinX = dirtyMinX;
            this.dirtyMinY = dirtyMinY;
            this.dirtyMinZ = dirtyMinZ;
            this.dirtyMaxX = dirtyMaxX;
            this.dirtyMaxY = dirtyMaxY;
            this.dirtyMaxZ = dirtyMaxZ;
            this.fullSyncRequired = fullSyncRequired;
        }

        public boolean active() { return this.active; }
        public long revision() { return this.revision; }
        public int harvestRemainderUnits() { return this.harvestRemainderUnits; }
        public PersistentSnapshot persistentSnapshot() {
            // Drops the dirty box and full-sync flag; may throw if the stored values break
            // PersistentSnapshot's range checks.
            return new PersistentSnapshot(this.active, this.density, this.revision, this.harvestRemainderUnits);
        }

        /** Pure simulation of {@link SculptVolumeField#extractNodes} against this snapshot, never the live field. */
        PersistentSnapshot previewDetachedPersistentSnapshot(List<NodePatch> patches,
                                                             boolean advanceRevision,
                                                             boolean consumeHarvestRemainder) {
            // Unlike the field's version, activity is checked first and no lease is needed, since
            // only this snapshot's copy is read.
            if (!this.active || patches == null || patches.isEmpty()) return null;
            byte[] post = this.density.clone();
            boolean changed = false;
            for (NodePatch patch : patches) {
                // A single null, invalid or empty patch makes the whole preview null, and so does
                // a preview that would change nothing.
                if (patch == null || !patch.valid || patch.indices.length == 0) return null;
                for (int index : patch.indices) {
                    if (index < 0 || index >= NODE_COUNT) return null;
                    if (post[index] != 0) {
                        post[index] = 0;
                        changed = true;
                    }
                }
            }
            if (!changed) return null;
            long nextRevision;
            try {
                nextRevision = advanceRevision ? Math.addExact(this.revision, 1L) : this.revision;
            } catch (ArithmeticException overflow) {
                return null;
            }
            return new PersistentSnapshot(true, post, nextRevision,
                    consumeHarvestRemainder ? 0 : this.harvestRemainderUnits);
        }

        /** Complete transactional-state equality. */
        public boolean sameTransactionState(TransactionalSnapshot other) {
            // Compares every captured field and all 729 bytes, so two snapshots match only if a
            // restore would produce identical state.
            return other != null &&
                    this.active == other.active &&
                    this.revision == other.revision &&
                    this.lastAppliedServerRevision == other.lastAppliedServerRevision &&
                    this.harvestRemainderUnits == other.harvestRemainderUnits &&
                    this.weightedDensitySum == other.weightedDensitySum &&
                    this.dirtyMinX == other.dirtyMinX &&
                    this.dirtyMinY == other.dirtyMinY &&
                    this.dirtyMinZ == other.dirtyMinZ &&
                    this.dirtyMaxX == other.dirtyMaxX &&
                    this.dirtyMaxY == other.dirtyMaxY &&
                    this.dirtyMaxZ == other.dirtyMaxZ &&
                    this.fullSyncRequired == other.fullSyncRequired &&
                    Arrays.equals(this.density, other.density);
        }

        public int remainingMassUnits() {
            if (!this.active) return MASS_UNITS_PER_BLOCK;
            // Uses the captured running sum rather than rescanning the bytes.
            return (int) Math.max(0L, Math.min(MASS_UNITS_PER_BLOCK,
                    (this.weightedDensitySum * MASS_UNITS_PER_BLOCK + FULL_WEIGHTED_DENSITY / 2L)
                            / FULL_WEIGHTED_DENSITY));
        }
        public byte[] densityCopy() { return this.density.clone(); }
        public int getUnsigned(int x, int y, int z) {
            if (!this.active) return FULL_DENSITY;
            if (x < 0 || y < 0 || z < 0 || x >= GRID_SIZE || y >= GRID_SIZE || z >= GRID_SIZE) return FULL_DENSITY;
            return this.density[index(x, y, z)] & 0xFF;
        }
    }

    /**
     * Immutable durable restoration image. Unlike {@link TransactionalSnapshot}, this does not carry
     * dirty bounds or {@code fullSyncRequired}.
     */
    public static final class PersistentSnapshot {
        private final boolean active;
        private final byte[] density;
        private final long revision;
        private final int harvestRemainderUnits;

        private PersistentSnapshot(boolean active, byte[] density, long revision, int harvestRemainderUnits) {
            // Rejects images that could not have come from a field: a wrong-length array, a
            // negative revision or a remainder outside 0..2047.
            if (density == null || density.length != NODE_COUNT || revision < 0L
                    || harvestRemainderUnits < 0 || harvestRemainderUnits >= FRAGMENT_MASS_UNITS)
                throw new IllegalArgumentException("Invalid persistent sculpt snapshot");
            this.active = active;
            // Cloned so the snapshot cannot be changed through the caller's array.
            this.density = density.clone();
            this.revision = revision;
            this.harvestRemainderUnits = harvestRemainderUnits;
        }

        static PersistentSnapshot create(boolean active, byte[] density, long revision,
                                         int harvestRemainderUnits) {
            return new PersistentSnapshot(active, density, revision, harvestRemainderUnits);
        }

        public boolean active() { return this.active; }
        public byte[] densityCopy() { return this.density.clone(); }
        public long revision() { return this.revision; }
        public int harvestRemainderUnits() { return this.harvestRemainderUnits; }
        public long densityFingerprint() { return fingerprintDensity(this.density); }

        /**
         * No running sum is stored here, so mass is recomputed from the bytes on every call.
         */
        public int remainingMassUnits() {
            if (!this.active) return MASS_UNITS_PER_BLOCK;
            long weighted = 0L;
            for (int z = 0; z < GRID_SIZE; z++) for (int y = 0; y < GRID_SIZE; y++)
                for (int x = 0; x < GRID_SIZE; x++)
                    weighted += (this.density[index(x, y, z)] & 0xFF) * (long) nodeWeight(x, y, z);
            return (int) Math.max(0L, Math.min(MASS_UNITS_PER_BLOCK,
                    (weighted * MASS_UNITS_PER_BLOCK + FULL_WEIGHTED_DENSITY / 2L) / FULL_WEIGHTED_DENSITY));
        }

        /** Presence, revision, remainder and density equality. */
        public boolean samePersistentState(PersistentSnapshot other) {
            // Same comparison as matchesPersistentSnapshot, between two images.
            return other != null
                    && this.active == other.active
                    && this.revision == other.revision
                    && this.harvestRemainderUnits == other.harvestRemainderUnits
                    && Arrays.equals(this.density, other.density);
        }
    }

    /**
     * Read-only view of density and revision for sampling off the live field.
     */
    public static final class Snapshot {
        private final boolean active;
        private final byte[] density;
        private final long revision;

        private Snapshot(boolean active, byte[] density, long revision) {
            // Stores the array as given; snapshot() passes a fresh clone or null.
            this.active = active; this.density = density; this.revision = revision;
        }

        public boolean isActive() { return this.active; }
        public long revision() { return this.revision; }
        public int getUnsigned(int x, int y, int z) {
            // A null array, which snapshot() produces for an inactive field, reads as full
            // density.
            if (!this.active || this.density == null) return FULL_DENSITY;
            if (x < 0 || y < 0 || z < 0 || x >= GRID_SIZE || y >= GRID_SIZE || z >= GRID_SIZE) return FULL_DENSITY;
            return unsignedAt(this.density, x, y, z);
        }
        public float sample(float localX, float localY, float localZ) {
            return sampleDensity(this.density, this.active, localX, localY, localZ);
        }
    }

    /**
     * Box-shaped block of densities with x fastest, then y, then z, matching the field's layout so
     * rows copy directly.
     */
    public static final class Patch {
        private final int minX, minY, minZ, width, height, depth;
        private final byte[] values;
        public Patch(int minX, int minY, int minZ, int width, int height, int depth, byte[] values) {
            // The public constructor clones the values so a caller cannot change a patch after
            // building it.
            this(minX, minY, minZ, width, height, depth, values == null ? null : values.clone(), true);
        }
        /**
         * Stores the array as given; used only by owned for arrays built inside this class.
         */
        private Patch(int minX, int minY, int minZ, int width, int height, int depth, byte[] values, boolean owned) {
            this.minX = minX; this.minY = minY; this.minZ = minZ; this.width = width; this.height = height;
            this.depth = depth; this.values = values;
        }
        private static Patch owned(int minX, int minY, int minZ, int width, int height, int depth, byte[] values) {
            return new Patch(minX, minY, minZ, width, height, depth, values, true);
        }
        public int minX() { return this.minX; }
        public int minY() { return this.minY; }
        public int minZ() { return this.minZ; }
        public int width() { return this.width; }
        public int height() { return this.height; }
        public int depth() { return this.depth; }
        /**
         * Hands out a copy so readers cannot change the patch's data.
         */
        public byte[] values() { return this.values == null ? null : this.values.clone(); }
        public int valueCount() { return this.values == null ? 0 : this.values.length; }

        /**
         * The box must fit inside the 9-node grid and the value count must equal width * height *
         * depth; applyServerPatch only writes patches that pass.
         */
        public boolean isValid() {
            return this.minX >= 0 && this.minY >= 0 && this.minZ >= 0
                    && this.width > 0 && this.height > 0 && this.depth > 0
                    && this.minX + this.width <= GRID_SIZE
                    && this.minY + this.height <= GRID_SIZE
                    && this.minZ + this.depth <= GRID_SIZE
                    && this.values != null && this.values.length == this.width * this.height * this.depth;
        }
    }

    /** Immutable revisioned full-density snapshot for network publication. */
    public record NetworkSnapshot(long revision, Patch patch) {}

    /**
     * STALE means the revision was already applied; GAP also covers refusal during a lease and
     * invalid snapshots; MATCHED means accepted with no byte changed.
     */
    public enum ApplyResult { STALE, GAP, MATCHED, CHANGED }
}
