/*
 * Keeps a sculpted block's original block state and two shape representations: six 17×17 per-face
 * displacement grids and a voxel volume field. Face hits change the grids through applyHit. It
 * copies edge cells to the neighbouring faces, smooths the hit area and records the diff in a
 * change tracker. carveVolume first migrates the grids into the volume and then carves it. Every
 * change marks the cached mesh and collision shape dirty. The mesh is rebuilt lazily from the
 * grids only. On the server, publishOrCollectSculptUpdate chooses between a full block update, a
 * volume or grid delta packet, or a batch entry. On the client, deltas and snapshots are accepted
 * only when their epoch and revision checks pass.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.client.sculpt.ClientSculptVolumeSync;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.SculptGridDeltaPacket;
import com.draritix.objanim.network.SculptVolumeBatchPacket;
import com.draritix.objanim.network.SculptVolumeDeltaPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Most mutators are synchronized on this entity, so the grids, volume, tracker and cache flags
 * change under one lock. The cache getters, recomputeCachedMesh and the public flush methods are
 * not synchronized.
 */
public class SculptedBlockEntity extends BlockEntity implements SculptVolumeOwner {

    /**
     * Tag keys shared by saveAdditional, loadAdditional, the update tag and
     * applyDetachedOwnershipImage. Renaming one means tags written under the old key are no longer
     * read.
     */
    private static final String NBT_ORIG = "OrigState";
    private static final String NBT_GRIDS = "FaceGrids";
    private static final String NBT_REVISION = "SculptRevision";
    private static final String NBT_VOLUME_EPOCH = "CarveVolumeEpoch";
    private static final String NBT_STABILITY_VERSION = "SculptStabilityVersion";
    /**
     * Samples per face side, indexed 0..16 and stored row-major at j * 17 + i (289 floats). Face
     * coordinates 0..1 scale by 16, so index 16 is the far edge.
     */
    private static final int GRID_SIZE = 17;
    /**
     * Enum values() returns a fresh array on every call, so it is read once here and reused by the
     * per-face loops.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Null until setOriginal, setOriginalSilently, a load or a server snapshot sets it. While
     * null, full-snapshot and removal batch entries are not produced.
     */
    private BlockState originalState;
    /**
     * Holds one array for every Direction, created in the constructor. The arrays are never
     * replaced: loadAdditional and all edits write into them in place, so references handed out by
     * getDisplacements stay live.
     */
    private final java.util.Map<Direction, float[]> faceDisplacements = new java.util.EnumMap<>(Direction.class);
    private final SculptVolumeField sculptVolume = new SculptVolumeField();
    /**
     * Flat vertex data of the last rebuilt mesh. It is reset to null on most change paths and
     * refilled by recomputeCachedMesh.
     */
    private float[] cachedMeshData = null;
    /**
     * Holds the grid revision, pending grid patches, the full-sync flag, the deterministic noise
     * source and the smoothing scratch buffer used by this class.
     */
    private final SculptGridChangeTracker changeTracker = new SculptGridChangeTracker();
    /**
     * Set by loadAdditional when migrateLegacyFaces reports that saved grids were converted.
     * onLoad consumes and clears it.
     */
    private boolean legacyVolumeNeedsSave;
    /**
     * Zero means no epoch has been assigned yet. The field is volatile because getVolumeEpoch
     * reads it without taking the lock.
     */
    private volatile long volumeEpoch;
    private boolean volumeEpochNeedsSave;
    /**
     * Starts at 1. Loaded values are clamped to at least 0, and markStabilityCurrent raises
     * anything below 1 back to 1.
     */
    private int stabilityVersion = 1;

    /**
     * Each face starts as a zeroed 289-float grid, meaning no displacement anywhere.
     */
    public SculptedBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.SCULPTED_BLOCK_BE.get(), pos, state);
        for (Direction d : DIRECTIONS) {
            faceDisplacements.put(d, new float[GRID_SIZE * GRID_SIZE]);
        }
    }

    /** Store the original block state and flush a sculpt update. */
    public synchronized void setOriginal(BlockState state) {
        this.originalState = state;
        // Forcing a full sync makes the next flush send the whole entity or a full snapshot,
        // because a delta cannot carry a new original state.
        this.changeTracker.requireFullSync();
        flushSculptUpdate();
    }

    /** Store the original block state without sending an update; only the chunk is marked unsaved. */
    public synchronized void setOriginalSilently(BlockState state) {
        this.originalState = state;
        this.changeTracker.requireFullSync();
        // Records the new state for saving without calling setChanged or sending anything to
        // clients.
        markLevelingBatchPersistenceDirty();
    }

    public BlockState getOriginalState() {
        return originalState;
    }

    /**
     * Returns the live grid, not a copy. Writes made through it skip the change tracker and the
     * cache dirty flags.
     */
    public float[] getDisplacements(Direction face) {
        return faceDisplacements.get(face);
    }

    @Override
    public SculptVolumeField getSculptVolume() {
        return sculptVolume;
    }

    /**
     * Drops both caches and marks the entity changed. Nothing is sent; a later flush publishes the
     * volume changes.
     */
    @Override
    public synchronized void onSculptVolumeTransactionChanged() {
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        setChanged();
    }

    /**
     * Same cache reset as onSculptVolumeTransactionChanged, but persistence is requested only by
     * flagging the chunk unsaved instead of calling setChanged.
     */
    synchronized void onLevelingBatchTransactionChanged() {
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        markLevelingBatchPersistenceDirty();
    }

    /**
     * The snapshot captures the tracker's transactional state so a batch can later compare against
     * it or roll back to it.
     */
    synchronized SculptGridChangeTracker.TransactionalSnapshot captureLevelingGridTransaction() {
        return changeTracker.transactionalSnapshot();
    }

    synchronized boolean matchesLevelingGridTransaction(
            SculptGridChangeTracker.TransactionalSnapshot snapshot) {
        // A null snapshot never matches. Otherwise the tracker's current state is captured again
        // and compared with the given one.
        return snapshot != null && snapshot.sameTransactionState(changeTracker.transactionalSnapshot());
    }

    synchronized boolean restoreLevelingGridTransaction(
            SculptGridChangeTracker.TransactionalSnapshot snapshot,
            long expectedCurrentRevision) {
        // The tracker refuses the restore when its revision is not expectedCurrentRevision. In
        // that case caches and persistence are left untouched and false is returned.
        if (!changeTracker.restoreTransactional(snapshot, expectedCurrentRevision)) {
            return false;
        }
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        markLevelingBatchPersistenceDirty();
        // After restoring, the tracker is captured again, so true means the restored state really
        // equals the snapshot.
        return snapshot.sameTransactionState(changeTracker.transactionalSnapshot());
    }

    /**
     * Server only. getChunkNow returns null for a chunk that is not loaded, so this never loads a
     * chunk.
     */
    private void markLevelingBatchPersistenceDirty() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Arithmetic shift maps block to chunk coordinates with floor rounding, e.g. x = -1 gives
        // chunk -1 and x = 17 gives chunk 1.
        LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(
                worldPosition.getX() >> 4,
                worldPosition.getZ() >> 4);
        // The identity check keeps a chunk from being flagged for an entity that was already
        // replaced at this position.
        if (chunk != null && chunk.getBlockEntity(worldPosition) == this) {
            chunk.setUnsaved(true);
        }
    }

    public long getVolumeEpoch() {
        return volumeEpoch;
    }

    synchronized int getStabilityVersion() {
        return stabilityVersion;
    }

    /**
     * Succeeds only if neither the epoch nor the volume revision moved since the caller read them.
     * It returns true even when no change is made, and setChanged runs only when the version is
     * actually raised to 1.
     */
    synchronized boolean markStabilityCurrent(long expectedEpoch, long expectedRevision) {
        if (volumeEpoch != expectedEpoch || sculptVolume.revision() != expectedRevision) {
            return false;
        }
        if (stabilityVersion < 1) {
            stabilityVersion = 1;
            setChanged();
        }
        return true;
    }

    /**
     * Assigns an epoch lazily. The loop redraws on 0 because 0 means unassigned everywhere in this
     * class. Once assigned, only loadAdditional or a server snapshot replaces it.
     */
    private synchronized long ensureVolumeEpoch() {
        if (volumeEpoch == 0L) {
            do {
                volumeEpoch = java.util.concurrent.ThreadLocalRandom.current().nextLong();
            } while (volumeEpoch == 0L);
        }
        return volumeEpoch;
    }

    public synchronized SculptVolumeField.Change carveVolume(float localHitX, float localHitY, float localHitZ,
                                                             Direction face, float radius, float depth,
                                                             boolean authoritative) {
        // Grid sculpting is converted into the volume before the first carve, so carving always
        // works on the volume representation.
        ensureVolumeRepresentation();
        SculptVolumeField.Change change = sculptVolume.carve(
                localHitX, localHitY, localHitZ, face, radius, depth, authoritative);
        // Caches are dropped and setChanged is called only when the carve changed something.
        // Nothing is sent here; the caller must flush.
        if (change.changed()) {
            cachedMeshDirty = true;
            cachedShapeDirty = true;
            cachedMeshData = null;
            setChanged();
        }
        return change;
    }

    public synchronized SculptVolumeField.Change carveVolume(float localHitX, float localHitY, float localHitZ,
                                                             float normalX, float normalY, float normalZ,
                                                             float radius, float depth,
                                                             boolean authoritative) {
        // Same flow as the face-based overload, with an arbitrary carve normal instead of a face
        // direction.
        ensureVolumeRepresentation();
        SculptVolumeField.Change change = sculptVolume.carve(
                localHitX, localHitY, localHitZ, normalX, normalY, normalZ, radius, depth, authoritative);
        if (change.changed()) {
            cachedMeshDirty = true;
            cachedShapeDirty = true;
            cachedMeshData = null;
            setChanged();
        }
        return change;
    }

    private void ensureVolumeRepresentation() {
        // migrateLegacyFaces runs only while the volume is inactive. Its return value is ignored
        // here, unlike in loadAdditional.
        if (!sculptVolume.isActive()) {
            sculptVolume.migrateLegacyFaces(faceDisplacements, GRID_SIZE);
        }
    }

    /**
     * Describes the hit rectangle minI..maxI by minJ..maxJ, inclusive. regionSize is its width,
     * and deltas are stored at (j - minJ) * regionSize + (i - minI). Deltas hold the raw hit
     * change before smoothing and edge propagation; cells outside the radius stay 0.
     */
    public record HitResult(int minI, int minJ, int maxI, int maxJ, int regionSize, float[] deltas) {}

    public HitResult applyHit(Direction face, float hitU, float hitV, float strength, float radius) {
        return applyHit(face, hitU, hitV, strength, radius, true);
    }

    /**
     * Returns null for a null face, non-finite input, radius at or below zero, or zero strength.
     * Negative strength is allowed and lowers displacement.
     */
    public synchronized HitResult applyHit(Direction face, float hitU, float hitV, float strength, float radius,
                                           boolean notify) {
        if (face == null
                || !Float.isFinite(hitU) || !Float.isFinite(hitV)
                || !Float.isFinite(strength) || !Float.isFinite(radius)
                || radius <= 0f || strength == 0f) {
            return null;
        }
        float[] d = faceDisplacements.get(face);
        if (d == null) return null;
        // The bit-level snapshot is taken before any write, so recordChanges can diff everything
        // touched: the hit face, the smoothed cells and the propagated neighbour cells.
        int[] beforeBits = changeTracker.capture(faceDisplacements);

        // No clamp is applied. For example, hitU 0.53 gives round(8.48) = 8, and hitU 2.0 gives
        // 32, which lies off the grid.
        int centerI = Math.round(hitU * (GRID_SIZE - 1));
        int centerJ = Math.round(hitV * (GRID_SIZE - 1));

        // Radius is converted to grid cells, e.g. radius 0.25 gives 4.0 cells. The search box
        // reaches ceil(4.0) + 1 = 5 cells each way.
        float radiusInGrid = radius * (GRID_SIZE - 1);
        if (radiusInGrid <= 1.0e-6f) {
            return null;
        }
        float radiusSq = radiusInGrid * radiusInGrid;
        int searchRadius = (int) Math.ceil(radiusInGrid) + 1;

        int minI = Math.max(0, centerI - searchRadius);
        int maxI = Math.min(GRID_SIZE - 1, centerI + searchRadius);
        int minJ = Math.max(0, centerJ - searchRadius);
        int maxJ = Math.min(GRID_SIZE - 1, centerJ + searchRadius);

        // The window is empty only when the centre lies far outside the grid. For example, centre
        // 32 with search 5 gives minI = 27, which is greater than maxI = 16, so null is returned.
        if (minI > maxI || minJ > maxJ) {
            return null;
        }

        int regionW = maxI - minI + 1;
        int regionH = maxJ - minJ + 1;
        float[] deltas = new float[regionW * regionH];
        // The seed is built from the face ordinal and the centre cell. For example, UP (ordinal 1)
        // at centre (8, 8) gives 1000 + 800 + 8 = 1808.
        SculptGridChangeTracker.DeterministicRandom random = changeTracker.random(
                face.ordinal() * 1000L + centerI * 100L + centerJ);

        // Quadratic falloff with slight deterministic noise.
        for (int di = -searchRadius; di <= searchRadius; di++) {
            for (int dj = -searchRadius; dj <= searchRadius; dj++) {
                int i = centerI + di;
                int j = centerJ + dj;
                if (i < 0 || i >= GRID_SIZE || j < 0 || j >= GRID_SIZE) {
                    continue;
                }

                // Squared integer distances are compared with the squared radius. With a radius of
                // 4 cells, offset (3, 3) has distSq 18 > 16 and is skipped.
                float distSq = di * di + dj * dj;
                if (distSq > radiusSq) {
                    continue;
                }

                float dist = (float) Math.sqrt(distSq);
                // A cell 2 cells from centre with a radius of 4 gives 1 - 0.5 = 0.5, squared to
                // 0.25. With strength 0.1 and noise 1.0 that cell's delta is 0.025.
                float falloff = 1f - (dist / radiusInGrid);
                // Smooth falloff: 1 at center, 0 at edge
                falloff = falloff * falloff;

                float noise = 0.7f + random.nextFloat() * 0.6f; // 0.7 - 1.3
                float delta = strength * falloff * noise;

                int idx = j * GRID_SIZE + i;
                // Old and new values both pass through sanitizeDisplacement. The recorded delta is
                // the change actually stored, and it equals strength × falloff × noise only when
                // sanitizing leaves the sum unchanged.
                float oldVal = SculptGridChangeTracker.sanitizeDisplacement(d[idx]);
                float newVal = SculptGridChangeTracker.sanitizeDisplacement(oldVal + delta);
                d[idx] = newVal;
                deltas[(j - minJ) * regionW + (i - minI)] = newVal - oldVal;

                // Every written cell is pushed to its twin on the neighbouring faces at once, so
                // border samples shared by two or three faces keep the same value.
                propagateToAdjacentFaces(face, i, j, newVal);
            }
        }

        // Smoothing covers the search window plus one cell, and it propagates its own results to
        // the neighbouring faces too.
        smoothHitRegion(face, minI, maxI, minJ, maxJ);

        // Only a server world counts as authoritative. On the client, or with no level, the
        // changes are recorded as non-authoritative.
        boolean authoritative = level != null && !level.isClientSide();
        // If the tracker reports no recordable change, null is returned. The cache flags and
        // notifications are skipped, even though the grid arrays were already written.
        if (!changeTracker.recordChanges(faceDisplacements, beforeBits, authoritative)) {
            return null;
        }
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        // With notify set, the flush sends packets on the server or refreshes terrain on the
        // client. Otherwise only setChanged runs, and the caller must flush later.
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }

        return new HitResult(minI, minJ, maxI, maxJ, regionW, deltas);
    }

    /**
     * Starts dirty so the first getCachedMeshData call builds the mesh.
     */
    private boolean cachedMeshDirty = true;
    /**
     * This class never computes the shape. Callers build it and hand it back through
     * setCachedCollisionShape.
     */
    private transient net.minecraft.world.phys.shapes.VoxelShape cachedCollisionShape;
    private transient boolean cachedShapeDirty = true;

    public net.minecraft.world.phys.shapes.VoxelShape getCachedCollisionShape() {
        // Returns null while dirty so the caller regenerates lazily.
        return cachedShapeDirty ? null : cachedCollisionShape;
    }

    /**
     * Storing a shape clears the dirty flag, so later getCachedCollisionShape calls return it
     * until the next change sets the flag again.
     */
    public void setCachedCollisionShape(net.minecraft.world.phys.shapes.VoxelShape shape) {
        this.cachedCollisionShape = shape;
        this.cachedShapeDirty = false;
    }

    public float[] getCachedMeshData() {
        // The flag is cleared before the rebuild, so recomputeCachedMesh itself does not loop back
        // here.
        if (cachedMeshDirty) {
            cachedMeshDirty = false;
            recomputeCachedMesh();
        }
        return cachedMeshData;
    }

    /**
     * Calling this can trigger a full mesh rebuild, because it goes through getCachedMeshData.
     */
    public boolean hasCachedMesh() {
        float[] mesh = getCachedMeshData();
        return mesh != null && mesh.length > 0;
    }

    /**
     * Builds the mesh from the six face grids only; the voxel volume is not read here. The output
     * is flat, with six floats per vertex (position, then normal) and four consecutive vertices
     * per quad.
     */
    public void recomputeCachedMesh() {
        final float isolevel = 0.5f;

        // The block is split into 2×2×2 half-size sub-cells. Each sub-cell gets at most one dual
        // vertex, or null where no surface crosses it.
        float[][][][] surfaceVerts = new float[2][2][2][];
        float[] densities = new float[8];

        for (int cx = 0; cx < 2; cx++) {
            for (int cy = 0; cy < 2; cy++) {
                for (int cz = 0; cz < 2; cz++) {
                    // Corners are sampled at half resolution, 0..2 per axis, in CORNER_OFFSETS
                    // order: 0..3 around the bottom and 4..7 directly above them.
                    densities[0] = computeSubCornerDensity(faceDisplacements, cx, cy, cz);
                    densities[1] = computeSubCornerDensity(faceDisplacements, cx + 1, cy, cz);
                    densities[2] = computeSubCornerDensity(faceDisplacements, cx + 1, cy, cz + 1);
                    densities[3] = computeSubCornerDensity(faceDisplacements, cx, cy, cz + 1);
                    densities[4] = computeSubCornerDensity(faceDisplacements, cx, cy + 1, cz);
                    densities[5] = computeSubCornerDensity(faceDisplacements, cx + 1, cy + 1, cz);
                    densities[6] = computeSubCornerDensity(faceDisplacements, cx + 1, cy + 1, cz + 1);
                    densities[7] = computeSubCornerDensity(faceDisplacements, cx, cy + 1, cz + 1);

                    // The sub-cell origin in block units is its index times 0.5, so sub-cell (1,
                    // 0, 1) starts at (0.5, 0, 0.5).
                    surfaceVerts[cx][cy][cz] = computeSurfaceVertex(densities, cx * 0.5f, cy * 0.5f, cz * 0.5f);
                }
            }
        }

        // Whole-block corner densities decide which quads are emitted and supply the fallback
        // normal. They do not place the sub-cell vertices.
        densities[0] = computeCornerDensity(0, 0, 0);
        densities[1] = computeCornerDensity(1, 0, 0);
        densities[2] = computeCornerDensity(1, 0, 1);
        densities[3] = computeCornerDensity(0, 0, 1);
        densities[4] = computeCornerDensity(0, 1, 0);
        densities[5] = computeCornerDensity(1, 1, 0);
        densities[6] = computeCornerDensity(1, 1, 1);
        densities[7] = computeCornerDensity(0, 1, 1);

        // Surface Nets cells are reconstructed from sampled edges instead of classic exact tables.
        List<float[]> quads = new ArrayList<>();
        polygonizeSurfaceNets(densities, isolevel, quads, surfaceVerts);

        // Each list entry is one 6-float vertex, so the array length is six times the vertex
        // count. At most three quads, 12 vertices or 72 floats, can be produced.
        cachedMeshData = new float[quads.size() * 6];
        for (int i = 0; i < quads.size(); i++) {
            float[] v = quads.get(i);
            cachedMeshData[i * 6] = v[0];
            cachedMeshData[i * 6 + 1] = v[1];
            cachedMeshData[i * 6 + 2] = v[2];
            cachedMeshData[i * 6 + 3] = v[3];
            cachedMeshData[i * 6 + 4] = v[4];
            cachedMeshData[i * 6 + 5] = v[5];
        }
    }

    private float[] computeSurfaceVertex(float[] densities, float offsetX, float offsetY, float offsetZ) {
        final float isolevel = 0.5f;

        // Bit i is set when corner i is at or above 0.5. A mask of 0 (all outside) or 255 (all
        // inside) means no surface crosses the cell.
        int mask = 0;
        for (int i = 0; i < 8; i++) {
            if (densities[i] >= isolevel) {
                mask |= (1 << i);
            }
        }

        if (mask == 0 || mask == 255) {
            return null;
        }

        float sumX = 0, sumY = 0, sumZ = 0;
        int edgeCount = 0;

        for (int[] edge : EDGE_VERTICES) {
            int c0 = edge[0];
            int c1 = edge[1];

            boolean inside0 = densities[c0] >= isolevel;
            boolean inside1 = densities[c1] >= isolevel;

            if (inside0 != inside1) {
                // The corners lie on opposite sides of 0.5, so the denominator cannot be zero. For
                // example, densities 1.0 and 0.25 give t = -0.5 / -0.75 ≈ 0.667.
                float t = (isolevel - densities[c0]) / (densities[c1] - densities[c0]);
                t = Math.max(0, Math.min(1, t));

                float[] offset0 = CORNER_OFFSETS[c0];
                float[] offset1 = CORNER_OFFSETS[c1];
                sumX += offset0[0] + t * (offset1[0] - offset0[0]);
                sumY += offset0[1] + t * (offset1[1] - offset0[1]);
                sumZ += offset0[2] + t * (offset1[2] - offset0[2]);
                edgeCount++;
            }
        }

        if (edgeCount == 0) {
            return null;
        }

        // Dual vertex: average the sampled surface crossings instead of using cell corners.
        float vx = offsetX + (sumX / edgeCount) * 0.5f;
        float vy = offsetY + (sumY / edgeCount) * 0.5f;
        float vz = offsetZ + (sumZ / edgeCount) * 0.5f;

        // The normal is taken from the trilinear density field at the unscaled mean crossing.
        float[] normal = computeGradientNormal(densities, sumX / edgeCount, sumY / edgeCount, sumZ / edgeCount);

        return new float[]{vx, vy, vz, normal[0], normal[1], normal[2]};
    }

    private void polygonizeSurfaceNets(float[] densities, float isolevel, List<float[]> outQuads, float[][][][] surfaceVerts) {
        // Offset 0 and the doubling below undo the 0.5 sub-cell scaling, giving block units. When
        // no surface crosses the block, an up-facing default at the centre supplies the normal
        // used by fallback vertices.
        float[] center = computeSurfaceVertex(densities, 0, 0, 0);
        if (center == null) {
            center = new float[]{0.5f, 0.5f, 0.5f, 0, 1, 0};
        } else {
            center[0] *= 2;
            center[1] *= 2;
            center[2] *= 2;
        }

        // Only the three cube edges leaving corner 0 are tested: 0-1 along x, 0-4 along y and 0-3
        // along z. A sign change on each one emits one quad.
        boolean c0 = densities[0] >= isolevel;
        boolean c1 = densities[1] >= isolevel;
        boolean c3 = densities[3] >= isolevel;
        boolean c4 = densities[4] >= isolevel;

        float[] normal = new float[]{center[3], center[4], center[5]};

        // An x edge crossing is closed by the four x = 0 sub-cells around it.
        if (c0 != c1) {
            float[] v00 = getOrDefault(surfaceVerts, 0, 0, 0, 0.25f, 0.25f, 0.25f, normal);
            float[] v01 = getOrDefault(surfaceVerts, 0, 1, 0, 0.25f, 0.75f, 0.25f, normal);
            float[] v11 = getOrDefault(surfaceVerts, 0, 1, 1, 0.25f, 0.75f, 0.75f, normal);
            float[] v10 = getOrDefault(surfaceVerts, 0, 0, 1, 0.25f, 0.25f, 0.75f, normal);

            // The winding flips with which end is solid, so the quad faces away from the solid
            // side.
            if (c0) {
                outQuads.add(v00); outQuads.add(v10); outQuads.add(v11); outQuads.add(v01);
            } else {
                outQuads.add(v00); outQuads.add(v01); outQuads.add(v11); outQuads.add(v10);
            }
        }

        // A y edge crossing uses the four y = 0 sub-cells, with the same winding rule.
        if (c0 != c4) {
            float[] v00 = getOrDefault(surfaceVerts, 0, 0, 0, 0.25f, 0.25f, 0.25f, normal);
            float[] v01 = getOrDefault(surfaceVerts, 1, 0, 0, 0.75f, 0.25f, 0.25f, normal);
            float[] v11 = getOrDefault(surfaceVerts, 1, 0, 1, 0.75f, 0.25f, 0.75f, normal);
            float[] v10 = getOrDefault(surfaceVerts, 0, 0, 1, 0.25f, 0.25f, 0.75f, normal);

            if (c0) {
                outQuads.add(v00); outQuads.add(v01); outQuads.add(v11); outQuads.add(v10);
            } else {
                outQuads.add(v00); outQuads.add(v10); outQuads.add(v11); outQuads.add(v01);
            }
        }

        // A z edge crossing uses the four z = 0 sub-cells.
        if (c0 != c3) {
            float[] v00 = getOrDefault(surfaceVerts, 0, 0, 0, 0.25f, 0.25f, 0.25f, normal);
            float[] v01 = getOrDefault(surfaceVerts, 1, 0, 0, 0.75f, 0.25f, 0.25f, normal);
            float[] v11 = getOrDefault(surfaceVerts, 1, 1, 0, 0.75f, 0.75f, 0.25f, normal);
            float[] v10 = getOrDefault(surfaceVerts, 0, 1, 0, 0.25f, 0.75f, 0.25f, normal);

            if (c0) {
                outQuads.add(v00); outQuads.add(v01); outQuads.add(v11); outQuads.add(v10);
            } else {
                outQuads.add(v00); outQuads.add(v10); outQuads.add(v11); outQuads.add(v01);
            }
        }
    }

    /**
     * Returns the stored sub-cell vertex. Where that sub-cell had no surface, or an index is 2 or
     * more, it returns a new vertex at the given point with the shared normal.
     */
    private float[] getOrDefault(float[][][][] verts, int x, int y, int z, float dx, float dy, float dz, float[] normal) {
        if (x >= 2 || y >= 2 || z >= 2) {
            return new float[]{dx, dy, dz, normal[0], normal[1], normal[2]};
        }
        float[] v = verts[x][y][z];
        return v != null ? v : new float[]{dx, dy, dz, normal[0], normal[1], normal[2]};
    }

    private float computeCornerDensity(int cx, int cy, int cz) {
        // Density 1 is fully solid; displacement lowers it, clamped at 0.
        float baseDisp = getCornerDisplacementFromFaces(cx, cy, cz);
        // The largest displacement found starts from 0, so density stays within 0..1. For example,
        // displacement 0.3 gives 0.7, and anything at or above 1 gives 0.
        return Math.max(0, 1 - baseDisp);
    }

    /**
     * Half-resolution corner (0..2 per axis) of a block's face grids. A coordinate of 0 or 2 lies
     * on a cube face; 1 lies inside the cube on that axis, so that face is not consulted. Side
     * faces count j down from the top row, so gj is flipped. ShovelSculptedBlockEntity's face
     * grids have the same layout and use this too.
     */
    static float computeSubCornerDensity(java.util.Map<Direction, float[]> faceDisplacements, int hx, int hy, int hz) {
        final int maxIdx = GRID_SIZE - 1;
        // Half-resolution indices map to 0, 8 or 16. For example, (hx, hy, hz) = (2, 0, 1) reads
        // DOWN at (16, 8) and EAST at (8, 16), and skips NORTH and SOUTH because hz is 1.
        int gi = hx * maxIdx / 2, gj = maxIdx - hy * maxIdx / 2, gk = hz * maxIdx / 2;
        float maxDisp = 0;
        if (hy != 1) maxDisp = Math.max(maxDisp, faceSample(faceDisplacements, hy == 2 ? Direction.UP : Direction.DOWN, gi, hy == 2 ? gk : maxIdx - gk));
        if (hz != 1) maxDisp = Math.max(maxDisp, faceSample(faceDisplacements, hz == 2 ? Direction.SOUTH : Direction.NORTH, hz == 2 ? gi : maxIdx - gi, gj));
        if (hx != 1) maxDisp = Math.max(maxDisp, faceSample(faceDisplacements, hx == 2 ? Direction.EAST : Direction.WEST, hx == 2 ? maxIdx - gk : gk, gj));
        return Math.max(0, 1 - maxDisp);
    }

    private static float faceSample(java.util.Map<Direction, float[]> faceDisplacements, Direction face, int i, int j) {
        float[] disp = faceDisplacements.get(face);
        int idx = j * GRID_SIZE + i;
        // A missing face or an out-of-range index counts as no displacement.
        return disp != null && idx >= 0 && idx < disp.length ? disp[idx] : 0.0f;
    }

    /**
     * Each corner reads one face per axis and keeps the largest displacement. DOWN flips k, NORTH
     * flips i, EAST flips k and the side faces flip j (j = 0 is their top row), so that each
     * face's own i, j orientation is honoured.
     */
    private float getCornerDisplacementFromFaces(int cx, int cy, int cz) {
        float maxDisp = 0;

        // Sample every face adjacent to this corner in block-local corner coordinates.
        final int maxIdx = GRID_SIZE - 1;

        // Face coordinates live in 0..16, and each extreme corner maps to 0 or maxIdx.
        int gridI = cx * maxIdx;
        int gridJ = maxIdx - cy * maxIdx;
        int gridK = cz * maxIdx;

        if (cy == 1) {
            float[] upDisp = faceDisplacements.get(Direction.UP);
            if (upDisp != null) {
                int idx = gridK * GRID_SIZE + gridI;
                if (idx >= 0 && idx < upDisp.length) {
                    maxDisp = Math.max(maxDisp, upDisp[idx]);
                }
            }
        } else {
            float[] downDisp = faceDisplacements.get(Direction.DOWN);
            if (downDisp != null) {
                int idx = (maxIdx - gridK) * GRID_SIZE + gridI;
                if (idx >= 0 && idx < downDisp.length) {
                    maxDisp = Math.max(maxDisp, downDisp[idx]);
                }
            }
        }

        if (cz == 1) {
            float[] southDisp = faceDisplacements.get(Direction.SOUTH);
            if (southDisp != null) {
                int idx = gridJ * GRID_SIZE + gridI;
                if (idx >= 0 && idx < southDisp.length) {
                    maxDisp = Math.max(maxDisp, southDisp[idx]);
                }
            }
        } else {
            float[] northDisp = faceDisplacements.get(Direction.NORTH);
            if (northDisp != null) {
                int idx = gridJ * GRID_SIZE + (maxIdx - gridI);
                if (idx >= 0 && idx < northDisp.length) {
                    maxDisp = Math.max(maxDisp, northDisp[idx]);
                }
            }
        }

        if (cx == 1) {
            float[] eastDisp = faceDisplacements.get(Direction.EAST);
            if (eastDisp != null) {
                int idx = gridJ * GRID_SIZE + (maxIdx - gridK);
                if (idx >= 0 && idx < eastDisp.length) {
                    maxDisp = Math.max(maxDisp, eastDisp[idx]);
                }
            }
        } else {
            float[] westDisp = faceDisplacements.get(Direction.WEST);
            if (westDisp != null) {
                int idx = gridJ * GRID_SIZE + gridK;
                if (idx >= 0 && idx < westDisp.length) {
                    maxDisp = Math.max(maxDisp, westDisp[idx]);
                }
            }
        }

        return maxDisp;
    }

    /**
     * Corner i + 4 sits directly above corner i. This order must match the densities arrays and
     * the weights in sampleDensity.
     */
    private static final float[][] CORNER_OFFSETS = {
        {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1},  // Bottom corners
        {0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}   // Top corners
    };

    /**
     * Twelve cube edges: the bottom ring, the top ring, then the four verticals joining corner i
     * to corner i + 4.
     */
    private static final int[][] EDGE_VERTICES = {
        {0, 1}, {1, 2}, {2, 3}, {3, 0},
        {4, 5}, {5, 6}, {6, 7}, {7, 4},
        {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Uses a central difference with a step of 0.01, taking lower minus higher density, so the
     * normal points out of the solid. Near cell bounds the clamp in sampleDensity makes it
     * one-sided. A flat field falls back to straight up.
     */
    private float[] computeGradientNormal(float[] densities, float x, float y, float z) {
        float d = 0.01f;

        float nx = sampleDensity(densities, x - d, y, z) - sampleDensity(densities, x + d, y, z);
        float ny = sampleDensity(densities, x, y - d, z) - sampleDensity(densities, x, y + d, z);
        float nz = sampleDensity(densities, x, y, z - d) - sampleDensity(densities, x, y, z + d);

        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) {
            return new float[]{0, 1, 0};
        }

        return new float[]{nx / len, ny / len, nz / len};
    }

    /**
     * Trilinear interpolation with weights that sum to 1. At (0.5, 0.5, 0.5) every corner weighs
     * 0.125, giving the plain average.
     */
    private float sampleDensity(float[] densities, float x, float y, float z) {
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));
        z = Math.max(0, Math.min(1, z));

        float x0 = 1 - x, x1 = x;
        float y0 = 1 - y, y1 = y;
        float z0 = 1 - z, z1 = z;

        return densities[0] * x0 * y0 * z0 +
               densities[1] * x1 * y0 * z0 +
               densities[2] * x1 * y0 * z1 +
               densities[3] * x0 * y0 * z1 +
               densities[4] * x0 * y1 * z0 +
               densities[5] * x1 * y1 * z0 +
               densities[6] * x1 * y1 * z1 +
               densities[7] * x0 * y1 * z1;
    }

    /**
     * For example, UP cell (3, 0) copies to NORTH (13, 0). Side faces count j downward, so their
     * row 0 is the top edge, while on UP and DOWN row 0 uses the bottom mapping. A corner cell
     * hits two edge cases here and a third face in propagateCorner.
     */
    private void propagateToAdjacentFaces(Direction face, int i, int j, float value) {
        // Side faces share neighboring vertical edges with UP/DOWN.
        final int maxIdx = GRID_SIZE - 1;

        boolean sideFace = face.getAxis().isHorizontal();

        if (i == 0) {
            EdgeMapping mapping = getLeftEdgeMapping(face, j);
            if (mapping != null) {
                setDisplacement(mapping.face, mapping.i, mapping.j, value);
            }
        }

        if (i == maxIdx) {
            EdgeMapping mapping = getRightEdgeMapping(face, j);
            if (mapping != null) {
                setDisplacement(mapping.face, mapping.i, mapping.j, value);
            }
        }

        if (j == 0) {
            EdgeMapping mapping = sideFace
                ? getTopEdgeMapping(face, i)
                : getBottomEdgeMapping(face, i);
            if (mapping != null) {
                setDisplacement(mapping.face, mapping.i, mapping.j, value);
            }
        }

        if (j == maxIdx) {
            EdgeMapping mapping = sideFace
                ? getBottomEdgeMapping(face, i)
                : getTopEdgeMapping(face, i);
            if (mapping != null) {
                setDisplacement(mapping.face, mapping.i, mapping.j, value);
            }
        }

        propagateCorner(face, i, j, value);
    }

    private void propagateCorner(Direction face, int i, int j, float value) {
        // Corners need a third face so all three adjacent faces seal correctly.
        final int maxIdx = GRID_SIZE - 1;

        boolean sideFace = face.getAxis().isHorizontal();

        boolean isLeft = (i == 0);
        boolean isRight = (i == maxIdx);
        // Top and bottom swap with the face kind, matching the edge choice in
        // propagateToAdjacentFaces.
        boolean isBottom = sideFace ? (j == maxIdx) : (j == 0);
        boolean isTop = sideFace ? (j == 0) : (j == maxIdx);

        // Only the four corner cells of a face go on; edge and interior cells return here.
        if ((!isLeft && !isRight) || (!isBottom && !isTop)) {
            return;
        }

        CornerMapping cornerMapping = getCornerMapping(face, isLeft, isBottom);
        if (cornerMapping != null) {
            setDisplacement(cornerMapping.face2, cornerMapping.i2, cornerMapping.j2, value);
            setDisplacement(cornerMapping.face3, cornerMapping.i3, cornerMapping.j3, value);
        }
    }

    /**
     * For each face corner, gives the two other faces meeting there and their cells. For example,
     * UP (i = 0, j = 0) maps to NORTH (16, 0) and WEST (0, 0).
     */
    private CornerMapping getCornerMapping(Direction face, boolean isLeft, boolean isBottom) {
        final int maxIdx = GRID_SIZE - 1;

        return switch (face) {
            case UP -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.NORTH, maxIdx, 0, Direction.WEST, 0, 0);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.NORTH, 0, 0, Direction.EAST, maxIdx, 0);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.SOUTH, maxIdx, 0, Direction.EAST, 0, 0);
                } else {
                    yield new CornerMapping(Direction.SOUTH, 0, 0, Direction.WEST, maxIdx, 0);
                }
            }
            case DOWN -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.SOUTH, 0, maxIdx, Direction.WEST, maxIdx, maxIdx);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.SOUTH, maxIdx, maxIdx, Direction.EAST, 0, maxIdx);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.NORTH, 0, maxIdx, Direction.EAST, maxIdx, maxIdx);
                } else {
                    yield new CornerMapping(Direction.NORTH, maxIdx, maxIdx, Direction.WEST, 0, maxIdx);
                }
            }
            case NORTH -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.WEST, maxIdx, maxIdx, Direction.DOWN, 0, maxIdx);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.EAST, 0, maxIdx, Direction.DOWN, maxIdx, maxIdx);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.EAST, 0, 0, Direction.UP, maxIdx, 0);
                } else {
                    yield new CornerMapping(Direction.WEST, maxIdx, 0, Direction.UP, 0, 0);
                }
            }
            case SOUTH -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.EAST, maxIdx, maxIdx, Direction.DOWN, maxIdx, 0);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.WEST, 0, maxIdx, Direction.DOWN, 0, 0);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.WEST, 0, 0, Direction.UP, 0, maxIdx);
                } else {
                    yield new CornerMapping(Direction.EAST, maxIdx, 0, Direction.UP, maxIdx, maxIdx);
                }
            }
            case EAST -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.SOUTH, maxIdx, maxIdx, Direction.DOWN, maxIdx, 0);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.NORTH, 0, maxIdx, Direction.DOWN, maxIdx, maxIdx);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.NORTH, 0, 0, Direction.UP, maxIdx, 0);
                } else {
                    yield new CornerMapping(Direction.SOUTH, maxIdx, 0, Direction.UP, maxIdx, maxIdx);
                }
            }
            case WEST -> {
                if (isLeft && isBottom) {
                    yield new CornerMapping(Direction.NORTH, maxIdx, maxIdx, Direction.DOWN, 0, maxIdx);
                } else if (!isLeft && isBottom) {
                    yield new CornerMapping(Direction.SOUTH, 0, maxIdx, Direction.DOWN, 0, 0);
                } else if (!isLeft && !isBottom) {
                    yield new CornerMapping(Direction.SOUTH, 0, 0, Direction.UP, 0, maxIdx);
                } else {
                    yield new CornerMapping(Direction.NORTH, maxIdx, 0, Direction.UP, 0, 0);
                }
            }
        };
    }

    private record CornerMapping(Direction face2, int i2, int j2, Direction face3, int i3, int j3) {}

    /**
     * Out-of-range cells and missing faces are ignored. No sanitizing happens here because both
     * callers pass values that were already sanitized.
     */
    private void setDisplacement(Direction face, int i, int j, float value) {
        float[] d = faceDisplacements.get(face);
        if (d != null && i >= 0 && i < GRID_SIZE && j >= 0 && j < GRID_SIZE) {
            d[j * GRID_SIZE + i] = value;
        }
    }

    /**
     * Reads from a copy of the whole face, so every cell blends original neighbour values and
     * cells already smoothed in this pass do not feed back. The scratch buffer comes from the
     * tracker and is reused on each call.
     */
    private void smoothHitRegion(Direction face, int minI, int maxI, int minJ, int maxJ) {
        float[] d = faceDisplacements.get(face);
        if (d == null) {
            return;
        }

        int loI = Math.max(0, minI - 1);
        int hiI = Math.min(GRID_SIZE - 1, maxI + 1);
        int loJ = Math.max(0, minJ - 1);
        int hiJ = Math.min(GRID_SIZE - 1, maxJ + 1);

        float[] before = changeTracker.smoothingScratch();
        System.arraycopy(d, 0, before, 0, d.length);

        for (int j = loJ; j <= hiJ; j++) {
            for (int i = loI; i <= hiI; i++) {
                int idx = j * GRID_SIZE + i;
                float center = before[idx];
                // The centre weighs 4, edge neighbours 2 and diagonals 1, so a full interior
                // neighbourhood totals 16. At the grid border the missing neighbours are simply
                // left out of the weight.
                float sum = center * 4f;
                float weight = 4f;
                for (int oj = -1; oj <= 1; oj++) {
                    int sj = j + oj;
                    if (sj < 0 || sj >= GRID_SIZE) continue;
                    for (int oi = -1; oi <= 1; oi++) {
                        int si = i + oi;
                        if (si < 0 || si >= GRID_SIZE || oi == 0 && oj == 0) continue;
                        float w = oi == 0 || oj == 0 ? 2f : 1f;
                        sum += before[sj * GRID_SIZE + si] * w;
                        weight += w;
                    }
                }

                float avg = sum / weight;
                // Points well above the neighbourhood average are smoothed harder.
                float blend = center > avg + 0.16f ? 0.32f : 0.18f;
                float smoothed = center + (avg - center) * blend;
                d[idx] = SculptGridChangeTracker.sanitizeDisplacement(smoothed);
                // Smoothed border cells are copied out as well, so neighbouring faces keep
                // matching the smoothed values.
                propagateToAdjacentFaces(face, i, j, d[idx]);
            }
        }
    }

    // Edge mappings convert face-local (i, j) to adjacent-face coordinates.
    private record EdgeMapping(Direction face, int i, int j) {}

    /**
     * Maps column i = 0 to the neighbouring face. For example, DOWN row 3 maps to WEST (13, 16).
     */
    private EdgeMapping getLeftEdgeMapping(Direction face, int j) {
        final int maxIdx = GRID_SIZE - 1;

        return switch (face) {
            case UP -> new EdgeMapping(Direction.WEST, j, 0);
            case DOWN -> new EdgeMapping(Direction.WEST, maxIdx - j, maxIdx);
            case NORTH -> new EdgeMapping(Direction.WEST, maxIdx, j);
            case SOUTH -> new EdgeMapping(Direction.EAST, maxIdx, j);
            case EAST -> new EdgeMapping(Direction.SOUTH, maxIdx, j);
            case WEST -> new EdgeMapping(Direction.NORTH, maxIdx, j);
        };
    }

    /**
     * Maps column i = 16. For example, UP row j maps to EAST (16 - j, 0).
     */
    private EdgeMapping getRightEdgeMapping(Direction face, int j) {
        final int maxIdx = GRID_SIZE - 1;

        return switch (face) {
            case UP -> new EdgeMapping(Direction.EAST, maxIdx - j, 0);
            case DOWN -> new EdgeMapping(Direction.EAST, j, maxIdx);
            case NORTH -> new EdgeMapping(Direction.EAST, 0, j);
            case SOUTH -> new EdgeMapping(Direction.WEST, 0, j);
            case EAST -> new EdgeMapping(Direction.NORTH, 0, j);
            case WEST -> new EdgeMapping(Direction.SOUTH, 0, j);
        };
    }

    /**
     * Used for row 0 of side faces and row 16 of UP and DOWN. For example, NORTH column 4 maps to
     * UP (12, 0).
     */
    private EdgeMapping getTopEdgeMapping(Direction face, int i) {
        final int maxIdx = GRID_SIZE - 1;

        return switch (face) {
            case UP -> new EdgeMapping(Direction.SOUTH, i, 0);
            case DOWN -> new EdgeMapping(Direction.NORTH, maxIdx - i, maxIdx);
            case NORTH -> new EdgeMapping(Direction.UP, maxIdx - i, 0);
            case SOUTH -> new EdgeMapping(Direction.UP, i, maxIdx);
            case EAST -> new EdgeMapping(Direction.UP, maxIdx, maxIdx - i);
            case WEST -> new EdgeMapping(Direction.UP, 0, i);
        };
    }

    /**
     * Used for row 16 of side faces and row 0 of UP and DOWN. For example, EAST column i maps to
     * DOWN (16, i).
     */
    private EdgeMapping getBottomEdgeMapping(Direction face, int i) {
        final int maxIdx = GRID_SIZE - 1;

        return switch (face) {
            case UP -> new EdgeMapping(Direction.NORTH, maxIdx - i, 0);
            case DOWN -> new EdgeMapping(Direction.SOUTH, i, maxIdx);
            case NORTH -> new EdgeMapping(Direction.DOWN, maxIdx - i, maxIdx);
            case SOUTH -> new EdgeMapping(Direction.DOWN, i, 0);
            case EAST -> new EdgeMapping(Direction.DOWN, maxIdx, i);
            case WEST -> new EdgeMapping(Direction.DOWN, 0, maxIdx - i);
        };
    }

    public int getGridSize() {
        return GRID_SIZE;
    }

    /**
     * Runs the publishing path and discards the batch entry it would return.
     */
    private void setChangedAndNotify(boolean invalidateCollision) {
        publishOrCollectSculptUpdate(invalidateCollision, false);
    }

    /**
     * Checks run in a fixed order: a full sync first, then a pending volume patch, then a stop if
     * the volume is active, and only then grid patches. With collectVolumePatch set, a full
     * snapshot or volume patch is returned instead of sent. Grid patches are always sent directly.
     */
    private SculptVolumeBatchPacket.Entry publishOrCollectSculptUpdate(
            boolean invalidateCollision,
            boolean collectVolumePatch) {
        // setChanged runs on both sides and before any level check.
        setChanged();
        if (level == null) {
            return null;
        }
        level.blockEntityChanged(getBlockPos());
        if (invalidateCollision) {
            SurfaceNetCollisionCache.invalidateAround(level, getBlockPos());
        }
        // Client worlds only refresh smooth terrain; nothing is sent from there.
        if (!(level instanceof ServerLevel serverLevel)) {
            if (level.isClientSide()) {
                notifySmoothTerrain();
            }
            return null;
        }

        // The flags of the tracker and of the volume are cleared together on both full-sync paths.
        // A pending full sync therefore also replaces any queued deltas.
        if (changeTracker.fullSyncRequired() || sculptVolume.fullSyncRequired()) {
            SculptVolumeField.NetworkSnapshot snapshot = collectVolumePatch && originalState != null
                    ? sculptVolume.networkSnapshot()
                    : null;
            if (snapshot != null) {
                SculptVolumeBatchPacket.Entry entry = SculptVolumeBatchPacket.Entry.fullSnapshot(
                        getBlockPos(), originalState, ensureVolumeEpoch(),
                        snapshot.revision(), snapshot.patch());
                changeTracker.fullSyncCompleted();
                sculptVolume.fullSyncCompleted();
                return entry;
            }
            // If no snapshot is collected, for example when originalState is null or collecting is
            // off, a full block update is sent. It carries this entity's update packet to clients.
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_ALL);
            changeTracker.fullSyncCompleted();
            sculptVolume.fullSyncCompleted();
            return null;
        }
        SculptVolumeField.Patch volumePatch = sculptVolume.drainPatch();
        if (volumePatch != null) {
            // Ensuring the epoch here means every delta leaves the server with a nonzero epoch,
            // which the client requires before applying it.
            SculptVolumeBatchPacket.Entry entry = new SculptVolumeBatchPacket.Entry(
                    getBlockPos(), ensureVolumeEpoch(), sculptVolume.revision(), volumePatch);
            if (collectVolumePatch) {
                return entry;
            }
            PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(getBlockPos()),
                    new SculptVolumeDeltaPacket(entry.pos(), (byte) 0,
                            entry.epoch(), entry.revision(), entry.patch()));
            return null;
        }
        // While the volume is active, grid patches are not sent at all.
        if (sculptVolume.isActive()) {
            return null;
        }
        SculptGridChangeTracker.Patch[] patches = changeTracker.drainPatches(faceDisplacements);
        if (patches.length > 0) {
            PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(getBlockPos()),
                    new SculptGridDeltaPacket(getBlockPos(), (byte) 0,
                            changeTracker.revision(), patches));
        }
        return null;
    }

    public void flushSculptUpdate() {
        flushSculptUpdate(true);
    }

    public void flushSculptUpdateWithoutCollisionInvalidation() {
        flushSculptUpdate(false);
    }

    /**
     * Returns null at once when nothing is pending. Otherwise it publishes in collecting mode,
     * which on the client still only refreshes terrain and returns null.
     */
    public SculptVolumeBatchPacket.Entry flushSculptUpdateForBatchWithoutCollisionInvalidation() {
        if (!sculptVolume.hasPendingChanges() && !sculptVolume.fullSyncRequired()
                && !changeTracker.hasPendingChanges() && !changeTracker.fullSyncRequired()) {
            return null;
        }
        return publishOrCollectSculptUpdate(false, true);
    }

    /**
     * Unlike publishOrCollectSculptUpdate, this skips setChanged and sends nothing. When the level
     * is not a server or originalState is null, it returns null before draining, so the pending
     * changes stay queued. Pending grid changes alone produce no entry.
     */
    synchronized SculptVolumeBatchPacket.Entry collectLevelingBatchSculptUpdate() {
        if (!sculptVolume.hasPendingChanges() && !sculptVolume.fullSyncRequired()
                && !changeTracker.hasPendingChanges() && !changeTracker.fullSyncRequired()) {
            return null;
        }
        markLevelingBatchPersistenceDirty();
        if (!(level instanceof ServerLevel) || originalState == null) {
            return null;
        }
        if (changeTracker.fullSyncRequired() || sculptVolume.fullSyncRequired()) {
            SculptVolumeField.NetworkSnapshot snapshot = sculptVolume.networkSnapshot();
            // Without a snapshot the full-sync flags stay set, so a later call can retry.
            if (snapshot == null) {
                return null;
            }
            SculptVolumeBatchPacket.Entry entry = SculptVolumeBatchPacket.Entry.fullSnapshot(
                    getBlockPos(), originalState, ensureVolumeEpoch(),
                    snapshot.revision(), snapshot.patch());
            changeTracker.fullSyncCompleted();
            sculptVolume.fullSyncCompleted();
            return entry;
        }
        SculptVolumeField.Patch volumePatch = sculptVolume.drainPatch();
        if (volumePatch == null) {
            return null;
        }
        return new SculptVolumeBatchPacket.Entry(
                getBlockPos(), ensureVolumeEpoch(), sculptVolume.revision(), volumePatch);
    }

    /**
     * Needs originalState so the receiver can restore the block. The epoch is assigned here if
     * still unset.
     */
    public synchronized SculptVolumeBatchPacket.Entry removalEntryForBatch() {
        if (originalState == null) {
            return null;
        }
        return SculptVolumeBatchPacket.Entry.removal(getBlockPos(), originalState,
                ensureVolumeEpoch(), sculptVolume.revision());
    }

    /**
     * Skips setChanged and notification entirely when neither the volume nor the grid tracker has
     * anything pending.
     */
    private void flushSculptUpdate(boolean invalidateCollision) {
        if (sculptVolume.hasPendingChanges() || sculptVolume.fullSyncRequired()
                || changeTracker.hasPendingChanges() || changeTracker.fullSyncRequired()) {
            setChangedAndNotify(invalidateCollision);
        }
    }

    public synchronized SculptVolumeField.ApplyResult applyServerVolumeDelta(
            long epoch, long revision, SculptVolumeField.Patch patch) {
        return applyServerVolumeDelta(epoch, revision, patch, true);
    }

    /**
     * Batch application skips collision invalidation per entity.
     */
    public synchronized SculptVolumeField.ApplyResult applyServerVolumeDeltaForBatch(
            long epoch, long revision, SculptVolumeField.Patch patch) {
        return applyServerVolumeDelta(epoch, revision, patch, false);
    }

    private SculptVolumeField.ApplyResult applyServerVolumeDelta(
            long epoch, long revision, SculptVolumeField.Patch patch, boolean invalidateCollision) {
        // Both epochs must be nonzero and equal. An entity that never received a snapshot, or one
        // from an older epoch, reports GAP instead of applying the patch.
        if (epoch == 0L || volumeEpoch == 0L || epoch != volumeEpoch) {
            return SculptVolumeField.ApplyResult.GAP;
        }
        SculptVolumeField.ApplyResult result = sculptVolume.applyServerPatch(revision, patch);
        // Any result other than CHANGED returns without touching caches or scheduling a refresh.
        if (result != SculptVolumeField.ApplyResult.CHANGED) {
            return result;
        }

        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        if (invalidateCollision) {
            invalidateSurfaceCollision();
        }
        ClientSculptVolumeSync.deferVisualRefresh(this);
        return result;
    }

    public synchronized SculptVolumeField.ApplyResult applyServerVolumeSnapshot(
            BlockState snapshotOriginalState, long epoch, long revision,
            SculptVolumeField.Patch patch) {
        return applyServerVolumeSnapshot(snapshotOriginalState, epoch, revision, patch, true);
    }

    public synchronized SculptVolumeField.ApplyResult applyServerVolumeSnapshotForBatch(
            BlockState snapshotOriginalState, long epoch, long revision,
            SculptVolumeField.Patch patch) {
        return applyServerVolumeSnapshot(snapshotOriginalState, epoch, revision, patch, false);
    }

    private SculptVolumeField.ApplyResult applyServerVolumeSnapshot(
            BlockState snapshotOriginalState, long epoch, long revision,
            SculptVolumeField.Patch patch, boolean invalidateCollision) {
        // Rejects snapshots without an original state, with epoch 0 or with a negative revision.
        if (snapshotOriginalState == null || epoch == 0L || revision < 0L) {
            return SculptVolumeField.ApplyResult.GAP;
        }
        boolean sameEpoch = volumeEpoch != 0L && volumeEpoch == epoch;
        // Within the same epoch, an active volume never goes back to a lower revision.
        if (sameEpoch && sculptVolume.isActive() && revision < sculptVolume.revision()) {
            return SculptVolumeField.ApplyResult.STALE;
        }
        // Computed before the fields are overwritten. A new epoch or original state forces a
        // refresh even when the volume data itself is unchanged.
        boolean metadataChanged = volumeEpoch != epoch
                || originalState != snapshotOriginalState;
        SculptVolumeField.ApplyResult result = sculptVolume.applyServerSnapshot(revision, patch);
        // A GAP from the volume returns before the epoch or original state is changed.
        if (result == SculptVolumeField.ApplyResult.GAP) {
            return result;
        }

        volumeEpoch = epoch;
        originalState = snapshotOriginalState;
        // The server snapshot replaces any pending grid full sync on this side.
        changeTracker.fullSyncCompleted();
        // For example, the same epoch and state with an unchanged volume returns the volume result
        // and skips the refresh. A new epoch with the same volume returns CHANGED.
        if (!metadataChanged && result != SculptVolumeField.ApplyResult.CHANGED) {
            return result;
        }

        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        if (invalidateCollision) {
            invalidateSurfaceCollision();
        }
        ClientSculptVolumeSync.deferVisualRefresh(this);
        return SculptVolumeField.ApplyResult.CHANGED;
    }

    public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(
            long revision,
            SculptGridChangeTracker.Patch[] patches) {
        return applyServerDelta(revision, patches, true);
    }

    public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(
            long revision,
            SculptGridChangeTracker.Patch[] patches,
            boolean notifyTerrain) {
        // The tracker checks the revision and writes the patches straight into the face grids.
        SculptGridChangeTracker.ApplyResult result = changeTracker.applyServerPatches(
                faceDisplacements, revision, patches);
        if (result != SculptGridChangeTracker.ApplyResult.CHANGED) {
            return result;
        }

        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        // Grid deltas always invalidate collision; only the terrain refresh is optional.
        invalidateSurfaceCollision();
        if (notifyTerrain) {
            notifySmoothTerrain();
        }
        return result;
    }

    synchronized boolean applyDetachedOwnershipImage(CompoundTag exactTag,
                                                     SculptVolumeField.PersistentSnapshot snapshot,
                                                     BlockState expectedOriginal,
                                                     long expectedEpoch) {
        // Cheap identity checks come first: server world, non-empty tag, non-air original, nonzero
        // epoch, the expected id string and this exact position.
        if (!(level instanceof ServerLevel)
                || exactTag == null || exactTag.isEmpty() || snapshot == null
                || expectedOriginal == null || expectedOriginal.isAir() || expectedEpoch == 0L
                || !exactTag.contains("id", Tag.TAG_STRING)
                || !"objanim:sculpted_block".equals(exactTag.getString("id"))
                || exactTag.getInt("x") != getBlockPos().getX()
                || exactTag.getInt("y") != getBlockPos().getY()
                || exactTag.getInt("z") != getBlockPos().getZ()) {
            return false;
        }
        // Compare the serialized original state rather than a re-read one.
        if (!exactTag.contains(NBT_ORIG, Tag.TAG_COMPOUND)
                || !NbtUtils.writeBlockState(expectedOriginal).equals(exactTag.getCompound(NBT_ORIG))
                || exactTag.getLong(NBT_VOLUME_EPOCH) != expectedEpoch
                || !SculptVolumeField.tagMatchesPersistentSnapshot(exactTag, snapshot)) {
            return false;
        }

        // Loads from a copy of the tag. A false result after this point comes after this entity's
        // state was already replaced by the tag.
        loadAdditional(exactTag.copy(), level.registryAccess());
        if (volumeEpoch != expectedEpoch
                || !expectedOriginal.equals(originalState)
                || !sculptVolume.matchesPersistentSnapshot(snapshot)) {
            return false;
        }
        // Both full-sync flags are set so the next flush resends the whole restored state to
        // clients.
        sculptVolume.requireFullSync();
        changeTracker.requireFullSync();
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
        setChanged();
        invalidateSurfaceCollision();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (originalState != null) {
            tag.put(NBT_ORIG, NbtUtils.writeBlockState(originalState));
        }
        // Saving can assign the epoch, through ensureVolumeEpoch, as a side effect.
        tag.putLong(NBT_REVISION, changeTracker.revision());
        // The epoch is written whether or not the voxel volume is active.
        tag.putLong(NBT_VOLUME_EPOCH, ensureVolumeEpoch());
        tag.putInt(NBT_STABILITY_VERSION, stabilityVersion);

        // Grids are written only while the volume is inactive. Once the volume holds the shape,
        // the grid key is removed. Raw int bits keep each sanitized float exact across save and
        // load.
        if (!sculptVolume.isActive()) {
            CompoundTag gridsTag = new CompoundTag();
            for (Direction d : DIRECTIONS) {
                float[] arr = faceDisplacements.get(d);
                int[] rawBits = new int[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    rawBits[i] = Float.floatToRawIntBits(SculptGridChangeTracker.sanitizeDisplacement(arr[i]));
                }
                gridsTag.putIntArray(d.getName(), rawBits);
            }
            tag.put(NBT_GRIDS, gridsTag);
        } else {
            tag.remove(NBT_GRIDS);
        }
        sculptVolume.save(tag);
    }

    @Override
    protected synchronized void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        legacyVolumeNeedsSave = false;
        volumeEpochNeedsSave = false;
        // A missing epoch reads as 0 and leaves the epoch unassigned; onLoad assigns and saves one
        // later.
        long loadedVolumeEpoch = tag.getLong(NBT_VOLUME_EPOCH);
        volumeEpoch = loadedVolumeEpoch;
        // Negative saved values are clamped to 0, which markStabilityCurrent later raises to 1.
        stabilityVersion = Math.max(0, tag.getInt(NBT_STABILITY_VERSION));
        if (loadedVolumeEpoch == 0L) {
            volumeEpochNeedsSave = true;
        }
        // loadAdditional can run before onLoad, so cached collision/mesh data must be invalidated here.
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        changeTracker.setRevision(tag.getLong(NBT_REVISION));
        // Patches pending before the load are dropped; the loaded revision becomes the new
        // baseline.
        changeTracker.clearPending();
        originalState = null;
        if (tag.contains(NBT_ORIG)) {
            // Block states are resolved through the built-in block registry, not through the
            // provider passed in.
            originalState = NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(NBT_ORIG));
        }

        CompoundTag gridsTag = tag.contains(NBT_GRIDS, Tag.TAG_COMPOUND)
                ? tag.getCompound(NBT_GRIDS)
                : null;
        // Each grid is zeroed first, so a missing face, a short array or a shorter list leaves
        // zeros. Entries beyond 289 are ignored. Both an int-array form and a float-list form are
        // read.
        for (Direction d : DIRECTIONS) {
            float[] arr = faceDisplacements.get(d);
            Arrays.fill(arr, 0f);
            if (gridsTag != null) {
                if (gridsTag.contains(d.getName(), Tag.TAG_INT_ARRAY)) {
                    int[] rawBits = gridsTag.getIntArray(d.getName());
                    for (int i = 0; i < Math.min(rawBits.length, arr.length); i++) {
                        arr[i] = SculptGridChangeTracker.sanitizeDisplacement(
                                Float.intBitsToFloat(rawBits[i]));
                    }
                } else if (gridsTag.contains(d.getName(), Tag.TAG_LIST)) {
                    ListTag list = gridsTag.getList(d.getName(), Tag.TAG_FLOAT);
                    for (int i = 0; i < Math.min(list.size(), arr.length); i++) {
                        arr[i] = SculptGridChangeTracker.sanitizeDisplacement(list.getFloat(i));
                    }
                }
            }
        }
        // When the tag holds no volume, the loaded grids are migrated into it and marked as
        // synced, so no full sync is requested for the migration itself.
        if (!sculptVolume.load(tag)) {
            legacyVolumeNeedsSave = sculptVolume.migrateLegacyFaces(faceDisplacements, GRID_SIZE);
            sculptVolume.fullSyncCompleted();
        }
        cachedMeshData = null;
        cachedMeshDirty = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null) {
            return;
        }
        // On the server, a load that migrated grids or lacked an epoch assigns an epoch and calls
        // setChanged so the result is saved. The flags are cleared on both sides afterwards.
        if (!level.isClientSide() && (legacyVolumeNeedsSave || volumeEpochNeedsSave)) {
            ensureVolumeEpoch();
            setChanged();
        }
        legacyVolumeNeedsSave = false;
        volumeEpochNeedsSave = false;
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Both follow-up tasks are queued for server worlds only, each with the flag byte 0.
            SurfaceZeroCarrierRetirement.scheduleLoadedZeroCarrier(
                    serverLevel, worldPosition, getBlockState(), this, (byte) 0);
            // Stability reconciliation is queued rather than run during load.
            SculptStabilityReconciliation.enqueueLoaded(
                    serverLevel, worldPosition, getBlockState(), this, (byte) 0);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The update tag holds the full saved content, so building it can also assign the epoch.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Acceptance is decided before loading. A rejected tag leaves the state untouched, but
        // pending deltas are still replayed below.
        boolean accepted = shouldAcceptNetworkVolumeSnapshot(tag);
        boolean volumeSnapshot = accepted && SculptVolumeField.hasEncodedVolume(tag);
        if (accepted) {
            loadAdditional(tag, provider);
            invalidateSurfaceCollision();
        }
        SculptVolumeDeltaPacket.replayPending(this);
        // Tags carrying an encoded volume defer their visual refresh. Other accepted tags refresh
        // smooth terrain at once.
        if (volumeSnapshot) {
            // Defer the visual refresh instead of rebuilding meshes here.
            ClientSculptVolumeSync.deferVisualRefresh(this);
        } else if (accepted) {
            notifySmoothTerrain();
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider provider) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag is ignored entirely, including the replay of pending deltas that
        // handleUpdateTag always performs.
        if (tag != null) {
            boolean accepted = shouldAcceptNetworkVolumeSnapshot(tag);
            boolean volumeSnapshot = accepted && SculptVolumeField.hasEncodedVolume(tag);
            if (accepted) {
                loadAdditional(tag, provider);
                invalidateSurfaceCollision();
            }
            SculptVolumeDeltaPacket.replayPending(this);
            if (volumeSnapshot) {
                // Defer the visual refresh instead of rebuilding meshes here.
                ClientSculptVolumeSync.deferVisualRefresh(this);
            } else if (accepted) {
                notifySmoothTerrain();
            }
        }
    }

    private boolean shouldAcceptNetworkVolumeSnapshot(CompoundTag tag) {
        // With no level yet, the tag is accepted unconditionally.
        if (level == null) {
            return true;
        }

        // The decision compares the local epoch and volume revision with those encoded in the tag,
        // and takes into account whether the tag is marked as a forced recovery snapshot.
        return SculptDetachedOwnershipRecoverySync.acceptsSnapshot(
                level.isClientSide(),
                sculptVolume.isActive(),
                volumeEpoch,
                sculptVolume.revision(),
                tag.getLong(NBT_VOLUME_EPOCH),
                SculptVolumeField.encodedRevision(tag),
                SculptDetachedOwnershipRecoverySync.isForcedRecoverySnapshot(tag));
    }

    private void invalidateSurfaceCollision() {
        if (level != null) {
            SurfaceNetCollisionCache.invalidateAround(level, getBlockPos());
        }
    }

    /**
     * Runs on the client only. Any exception from the terrain manager is swallowed, so it never
     * reaches the caller.
     */
    private void notifySmoothTerrain() {
        if (level != null && level.isClientSide()) {
            try {
                BlockPos pos = getBlockPos();
                SmoothTerrainManager.get().onBlockEntityDataChanged(level, pos);
            } catch (Exception ignored) {
            }
        }
    }
}
