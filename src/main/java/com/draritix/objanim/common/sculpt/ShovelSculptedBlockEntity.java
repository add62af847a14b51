/*
 * Holds the sculpted shape of one block that a shovel has dug or pressed. Ordinary blocks keep a
 * 17×17 displacement grid for each face, with a volume field layered over them. Snow overlays keep
 * only a compression grid on the UP face, plus a ledger of snow material counted in eighths.
 * Mutating methods update that data, mark the cached mesh and collision shape stale, and then
 * either publish the change or only mark the entity changed. On the server,
 * publishOrCollectSculptUpdate chooses between a full-state block update, a volume snapshot or
 * patch, and per-face grid patches. On the client, the applyServer* methods accept those deltas
 * only when the epoch and revision checks pass.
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
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class ShovelSculptedBlockEntity extends BlockEntity implements SculptVolumeOwner {
    /**
     * NBT keys shared by saveAdditional and loadAdditional, which also feed getUpdateTag; renaming
     * any of them stops previously stored or synced data from being read back.
     */
    private static final String NBT_ORIG = "OrigState";
    private static final String NBT_GRIDS = "FaceGrids";
    private static final String NBT_REVISION = "SculptRevision";
    private static final String NBT_VOLUME_EPOCH = "CarveVolumeEpoch";
    private static final String NBT_STABILITY_VERSION = "SculptStabilityVersion";
    private static final String NBT_SNOW_VERSION = "SnowCompressionVersion";
    private static final String NBT_SNOW_COMPRESSION = "SnowCompression";
    private static final String NBT_SNOW_MATERIAL_EIGHTHS = "SnowMaterialEighths";
    private static final String NBT_SNOW_LOOSE_FILL = "SnowLooseFill";
    /**
     * loadAdditional decodes the snow byte array with decodeCompression when the stored version is
     * at least this value, with decodeLegacyV1Compression when it is 1, and otherwise leaves the
     * surface flat.
     */
    private static final int SNOW_FORMAT_VERSION = 2;
    /**
     * Each face grid has 17 samples per axis, indices 0..16, stored row-major as j * 17 + i in a
     * 289-float array; a hit coordinate u in [0,1] maps to grid index u * 16.
     */
    private static final int GRID_SIZE = 17;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Surface-nets threshold: a corner whose density is at least 0.5 counts as solid.
     */
    private static final float ISOLEVEL = 0.5f;

    /**
     * Volatile because getOriginalState reads it without taking the instance lock that the
     * mutators hold.
     */
    private volatile BlockState originalState;
    /**
     * For a dedicated snow block only UP is present, so get(face) can return null for the other
     * five faces; every reader here checks for that.
     */
    private final Map<Direction, float[]> faceDisplacements = new EnumMap<>(Direction.class);
    private final SculptVolumeField sculptVolume = new SculptVolumeField();
    /**
     * Flattened mesh, six floats per vertex; set to null whenever derived data goes stale and
     * rebuilt lazily by getCachedMeshData.
     */
    private float[] cachedMeshData = null;
    private final SculptGridChangeTracker changeTracker = new SculptGridChangeTracker();
    /**
     * Set by loadAdditional when legacy face grids were migrated into the volume; onLoad consumes
     * it to assign an epoch and mark the data for saving.
     */
    private boolean legacyVolumeNeedsSave;
    /**
     * Identifies the current volume lineage; 0 means not yet assigned. Incoming volume deltas with
     * a different epoch are answered with GAP instead of being applied.
     */
    private volatile long volumeEpoch;
    private boolean volumeEpochNeedsSave;
    private int stabilityVersion = 1;
    /**
     * -1 means the ledger has not been seeded; ensureSnowMaterialLedger then fills it from the
     * current snow layer count.
     */
    private int snowMaterialEighths = -1;
    /**
     * Snow volume, in block units where one eighth layer is 0.125, that has been added but not yet
     * used to fill compression; the ledger clamps it to [0, 0.999875].
     */
    private float snowLooseFillVolume = 0.0F;
    /**
     * Marks a generic snow overlay that was recognised on load from a SNOW_BLOCK original with
     * snow payload; setOriginal and setOriginalSilently clear it.
     */
    private boolean legacySnowOverlay;

    public ShovelSculptedBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.SHOVEL_SCULPTED_BE.get(), pos, state);
        // A dedicated snow block only ever stores compression on its top surface, so it allocates
        // just the UP grid; other blocks get all six.
        boolean dedicatedSnow = state.getBlock() instanceof SnowSculptedBlock;
        for (Direction d : DIRECTIONS) {
            if (!dedicatedSnow || d == Direction.UP) {
                faceDisplacements.put(d, new float[GRID_SIZE * GRID_SIZE]);
            }
        }
    }

    /**
     * Replaces the original block state, forces a full resync and publishes it immediately.
     */
    public synchronized void setOriginal(BlockState state) {
        this.originalState = state;
        this.legacySnowOverlay = false;
        changeTracker.requireFullSync();
        flushSculptUpdate();
    }

    /**
     * Same as setOriginal, but does not publish; it only marks the owning chunk unsaved, leaving
     * the full-sync flag for a later flush or batch collection.
     */
    public synchronized void setOriginalSilently(BlockState state) {
        this.originalState = state;
        this.legacySnowOverlay = false;
        changeTracker.requireFullSync();
        markLevelingBatchPersistenceDirty();
    }

    public BlockState getOriginalState() {
        return originalState;
    }

    public float[] getDisplacements(Direction face) {
        return faceDisplacements.get(face);
    }

    @Override
    public SculptVolumeField getSculptVolume() {
        return sculptVolume;
    }

    @Override
    public synchronized void onSculptVolumeTransactionChanged() { markDerivedDataDirty(); setChanged(); }

    /**
     * Leveling-batch variant: instead of setChanged it marks only the chunk unsaved, so no
     * block-entity change notification is triggered here.
     */
    synchronized void onLevelingBatchTransactionChanged() { markDerivedDataDirty(); markLevelingBatchPersistenceDirty(); }

    synchronized SculptGridChangeTracker.TransactionalSnapshot captureLevelingGridTransaction() { return changeTracker.transactionalSnapshot(); }

    /**
     * True only when the tracker's current transactional state equals the captured snapshot; a
     * null snapshot never matches.
     */
    synchronized boolean matchesLevelingGridTransaction(SculptGridChangeTracker.TransactionalSnapshot snapshot) {
        return snapshot != null && snapshot.sameTransactionState(changeTracker.transactionalSnapshot());
    }

    /**
     * Restores the grid tracker to a captured snapshot, but only if the tracker's revision still
     * equals expectedCurrentRevision. It then reports whether the restored state really equals the
     * snapshot.
     */
    synchronized boolean restoreLevelingGridTransaction(
            SculptGridChangeTracker.TransactionalSnapshot snapshot, long expectedCurrentRevision) {
        if (!changeTracker.restoreTransactional(snapshot, expectedCurrentRevision)) return false;
        markDerivedDataDirty(); markLevelingBatchPersistenceDirty();
        return snapshot.sameTransactionState(changeTracker.transactionalSnapshot());
    }

    /**
     * Marks the chunk unsaved without calling setChanged. getChunkNow does not load chunks, so
     * nothing happens when the chunk is absent, when this entity is no longer the one at its
     * position, or on the client.
     */
    private void markLevelingBatchPersistenceDirty() {
        if (level instanceof ServerLevel serverLevel) {
            LevelChunk chunk = serverLevel.getChunkSource()
                    .getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
            if (chunk != null && chunk.getBlockEntity(worldPosition) == this) chunk.setUnsaved(true);
            return;
        }
    }
    public long getVolumeEpoch() { return volumeEpoch; }
    synchronized int getStabilityVersion() { return stabilityVersion; }
    /**
     * Compare-and-set: succeeds only when the caller's observed epoch and volume revision are
     * still current, so a stability result computed from older data is discarded. Snow overlays
     * always fail.
     */
    synchronized boolean markStabilityCurrent(long expectedEpoch, long expectedRevision) {
        if (isSnowOverlay() || volumeEpoch != expectedEpoch || sculptVolume.revision() != expectedRevision) {
            return false;
        }
        // Raises the version to 1 and saves only when it was lower, so repeated calls after the
        // first do not dirty the entity again.
        if (stabilityVersion < 1) {
            stabilityVersion = 1;
            setChanged();
        }
        return true;
    }
    /**
     * Lazily assigns a random epoch. The loop rejects 0 because 0 is the "unassigned" marker
     * checked by applyServerVolumeDelta and onLoad.
     */
    private synchronized long ensureVolumeEpoch() {
        if (volumeEpoch == 0L) {
            do volumeEpoch = ThreadLocalRandom.current().nextLong();
            while (volumeEpoch == 0L);
        }
        return volumeEpoch;
    }

    /**
     * Carves the volume from a hit on a face. Snow overlays ignore it, and derived data is only
     * invalidated when the field reports a change.
     */
    public synchronized SculptVolumeField.Change carveVolume(
            float localHitX, float localHitY, float localHitZ, Direction face, float radius, float depth,
            boolean authoritative) {
        if (isSnowOverlay()) return SculptVolumeField.Change.NONE;
        // Converts any existing face displacements into the volume before the first carve, so the
        // carve builds on the current shape instead of a fresh block.
        ensureVolumeRepresentation();
        SculptVolumeField.Change change = sculptVolume.carve(
                localHitX, localHitY, localHitZ, face, radius, depth, authoritative);
        if (change.changed()) { markDerivedDataDirty(); setChanged(); }
        return change;
    }

    /**
     * Same as the face-based carve, but the direction is an arbitrary normal vector instead of a
     * block face.
     */
    public synchronized SculptVolumeField.Change carveVolume(
            float localHitX, float localHitY, float localHitZ, float normalX, float normalY, float normalZ,
            float radius, float depth, boolean authoritative) {
        if (isSnowOverlay()) return SculptVolumeField.Change.NONE;
        ensureVolumeRepresentation();
        SculptVolumeField.Change change = sculptVolume.carve(
                localHitX, localHitY, localHitZ, normalX, normalY, normalZ,
                radius, depth, authoritative);
        if (change.changed()) { markDerivedDataDirty(); setChanged(); }
        return change;
    }

    /**
     * Runs the migration at most while the volume is inactive; once migrated, the face grids are
     * no longer the source of truth.
     */
    private void ensureVolumeRepresentation() {
        if (isSnowOverlay() || sculptVolume.isActive()) return;
        sculptVolume.migrateLegacyFaces(faceDisplacements, GRID_SIZE);
    }

    public int getGridSize() { return GRID_SIZE; }

    /**
     * Returns null for non-snow blocks. Otherwise each of the 289 samples is clamped for the
     * current layer count into a fresh copy, and the largest clamped value travels with the
     * tracker revision so readers can tell which edit state they saw.
     */
    public synchronized SnowCompressionSnapshot copySnowCompressionSnapshot() {
        if (!isSnowOverlay()) return null;
        BlockState snowState = snowOriginalState(); int layers = SnowSculptedBlock.snowLayers(snowState);
        float[] source = faceDisplacements.get(Direction.UP), copy = new float[GRID_SIZE * GRID_SIZE]; float maxCompression = 0.0F;
        // The copy is always 289 long; a shorter source leaves the trailing samples at 0.
        if (source != null) for (int i = 0, length = Math.min(source.length, copy.length); i < length; i++) {
            float value = SnowCompressionMath.sanitizeCompression(layers, source[i]); copy[i] = value; maxCompression = Math.max(maxCompression, value);
        }
        return new SnowCompressionSnapshot(snowState, copy, GRID_SIZE, changeTracker.revision(), maxCompression);
    }

    public record SnowCompressionSnapshot(
            BlockState originalState, float[] compression, int gridSize, long revision,
            float maxCompression) {
        /**
         * Normalises inputs: a state that is not layered snow is mapped through vanillaStateFor, a
         * null array becomes empty, a negative gridSize becomes 0, and a NaN or negative maximum
         * becomes 0. The array itself is stored as given.
         */
        public SnowCompressionSnapshot {
            if (originalState == null || !originalState.is(Blocks.SNOW)) {
                originalState = SnowSculptedBlock.vanillaStateFor(originalState);
            }
            compression = compression == null ? new float[0] : compression;
            gridSize = Math.max(0, gridSize);
            maxCompression = Float.isFinite(maxCompression) && maxCompression >= 0.0F
                    ? maxCompression
                    : 0.0F;
        }
    }

    /**
     * A block counts as a snow overlay either by being the dedicated snow block or by having
     * layered snow, powder snow or the legacy marker as its original.
     */
    public boolean isSnowOverlay() {
        return getBlockState().getBlock() instanceof SnowSculptedBlock
                || isGenericSnowOverlayMaterial(originalState, legacySnowOverlay);
    }

    static boolean isGenericSnowOverlayMaterial(BlockState originalState, boolean legacyMarker) {
        return isGenericSnowOverlayMaterial(originalState != null && originalState.is(Blocks.SNOW),
                originalState != null && originalState.is(Blocks.POWDER_SNOW), legacyMarker);
    }

    /**
     * Split out so callers holding only flags can apply the same rule without a BlockState.
     */
    static boolean isGenericSnowOverlayMaterial(boolean vanillaLayeredSnow, boolean powderSnow,
            boolean legacyMarker) {
        return vanillaLayeredSnow || powderSnow || legacyMarker;
    }

    /**
     * Chooses the snow state used for layer counts: the live dedicated block first, then a
     * soft-snow original, and finally whatever vanillaStateFor makes of the live state.
     */
    private BlockState snowOriginalState() {
        BlockState liveState = getBlockState();
        if (liveState.getBlock() instanceof SnowSculptedBlock) {
            return SnowSculptedBlock.vanillaStateFor(liveState);
        }
        if (SnowSculptedBlock.isVanillaSoftSnow(originalState)) {
            return SnowSculptedBlock.vanillaStateFor(originalState);
        }
        return SnowSculptedBlock.vanillaStateFor(liveState);
    }

    public synchronized BlockState getSnowOriginalState() {
        return isSnowOverlay() ? snowOriginalState() : null;
    }

    private int snowLayers() {
        return SnowSculptedBlock.snowLayers(snowOriginalState());
    }

    /**
     * Resets the overlay to pristine snow: the ledger is set to the new state's layers, loose fill
     * is emptied, every present grid is zeroed, and pending patches are discarded in favour of a
     * full sync. Calls that are not snow overlays, or whose state is not soft snow, are ignored.
     */
    public synchronized void initializeSnowOverlay(BlockState snowState, boolean notify) {
        if (!isSnowOverlay() || !SnowSculptedBlock.isVanillaSoftSnow(snowState)) {
            return;
        }
        originalState = SnowSculptedBlock.vanillaStateFor(snowState);
        snowMaterialEighths = SnowSculptedBlock.snowLayers(snowState);
        snowLooseFillVolume = 0.0F;
        for (Direction direction : DIRECTIONS) {
            float[] values = faceDisplacements.get(direction);
            if (values != null) {
                Arrays.fill(values, 0.0F);
            }
        }
        // Pending patches are cleared before requiring a full sync, so no stale partial patch is
        // sent after the reset.
        changeTracker.clearPending();
        changeTracker.requireFullSync();
        markDerivedDataDirty();
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
    }

    public record SnowRefillResult(
            boolean accepted, boolean visualChanged, float compressionVolumeFilled,
            int looseWholeLayerEighths) {
    }

    /**
     * Keeps the ledger in range: a non-snow block holds none, an unseeded count comes from the
     * layer state, and the count is capped at 512 eighths, i.e. 64 full layers.
     */
    private void ensureSnowMaterialLedger() {
        if (!isSnowOverlay()) {
            snowMaterialEighths = 0;
            snowLooseFillVolume = 0.0F;
            return;
        }
        if (snowMaterialEighths < 0) {
            snowMaterialEighths = snowLayers();
        }
        snowMaterialEighths = Math.max(0, Math.min(8 * 64, snowMaterialEighths));
        if (!Float.isFinite(snowLooseFillVolume) || snowLooseFillVolume < 0.0F) {
            snowLooseFillVolume = 0.0F;
        }
        // Loose fill is held below one whole block of snow volume.
        snowLooseFillVolume = Math.min(0.999875F, snowLooseFillVolume);
    }

    public synchronized int getSnowMaterialEighths() {
        if (!isSnowOverlay()) return 0;
        ensureSnowMaterialLedger();
        return snowMaterialEighths;
    }

    /**
     * Material not shown as visible layers. For example, 12 eighths held with 8 visible gives 4,
     * while 6 held with 8 visible gives 0 rather than -2.
     */
    public synchronized int getUnassignedSnowMaterialEighths(int visibleLayers) {
        if (!isSnowOverlay()) return 0;
        ensureSnowMaterialLedger();
        int safeVisible = SnowCompressionMath.sanitizeLayers(visibleLayers);
        return Math.max(0, snowMaterialEighths - safeVisible);
    }

    public synchronized int getLooseSnowLayerEighths() {
        if (!isSnowOverlay()) {
            return 0;
        }
        ensureSnowMaterialLedger();
        // Converts loose volume to whole eighths, rounding down. The 1e-6 bias keeps a value such
        // as 0.2499999 counting as 2 eighths instead of 1.
        return Math.max(0, (int) Math.floor((snowLooseFillVolume + 1.0e-6F)
                / 0.125F));
    }

    /**
     * Integrates compression over the unit face with the trapezoid rule: edge samples weigh 0.5,
     * corners 0.25, and each cell covers 1/256. For a uniform compression c the weights sum to 16
     * × 16 = 256, so the result is exactly c.
     */
    public synchronized float getSnowCompressionVolume() {
        if (!isSnowOverlay()) return 0.0F;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return 0.0F;
        int layers = snowLayers();
        int maxIndex = GRID_SIZE - 1;
        double total = 0.0;
        for (int j = 0; j <= maxIndex; j++) {
            double qz = j == 0 || j == maxIndex ? 0.5 : 1.0;
            for (int i = 0; i <= maxIndex; i++) {
                double qx = i == 0 || i == maxIndex ? 0.5 : 1.0;
                float compression = SnowCompressionMath.sanitizeCompression(layers,
                        top[j * GRID_SIZE + i]);
                total += qx * qz * compression / ((double) maxIndex * maxIndex);
            }
        }
        return (float) Math.max(0.0, total);
    }

    /**
     * Predicts whether loose fill plus the added eighths would cover all current compression
     * volume; a negative addition returns false.
     */
    public synchronized boolean wouldBeFlatAfterRefill(int addedEighths) {
        if (!isSnowOverlay() || addedEighths < 0) return false;
        ensureSnowMaterialLedger();
        float available = snowLooseFillVolume
                + addedEighths * 0.125F;
        return available + 1.0e-6F >= getSnowCompressionVolume();
    }

    /**
     * Zeroes every compression sample. If anything changed it records the whole 17×17 region and
     * forces a full sync; with no change it returns false and publishes nothing.
     */
    public synchronized boolean clearSnowCompression(boolean notify) {
        if (!isSnowOverlay()) return false;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return false;
        boolean changed = false;
        for (int i = 0; i < top.length; i++) {
            if (Math.abs(top[i]) > 1.0e-7F) {
                top[i] = 0.0F;
                changed = true;
            }
        }
        if (!changed) return false;
        // The tracker is told whether the edit happened on the server, the authoritative side.
        boolean authoritative = level != null && !level.isClientSide();
        changeTracker.recordSanitizedFaceRegion(Direction.UP, 0, 0,
                GRID_SIZE - 1, GRID_SIZE - 1, authoritative);
        changeTracker.requireFullSync();
        markDerivedDataDirty();
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
        return true;
    }

    /**
     * Takes up to `requested` whole eighths out of the loose fill and returns how many were taken.
     * For example, 0.3 loose gives 2 available; a request of 5 consumes 2 and leaves about 0.05.
     */
    public synchronized int consumeLooseSnowLayerEighths(int requested, boolean notify) {
        if (!isSnowOverlay() || requested <= 0) return 0;
        ensureSnowMaterialLedger();
        int available = getLooseSnowLayerEighths();
        int consumed = Math.min(requested, available);
        if (consumed <= 0) return 0;
        snowLooseFillVolume = Math.max(0.0F, snowLooseFillVolume
                - consumed * 0.125F);
        changeTracker.requireFullSync();
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
        return consumed;
    }

    /**
     * Discards loose fill that has not been placed, without touching the material count or the
     * compression grid.
     */
    public synchronized void clearLooseSnowFill(boolean notify) {
        if (!isSnowOverlay()) return;
        ensureSnowMaterialLedger();
        if (snowLooseFillVolume <= 1.0e-7F) return;
        snowLooseFillVolume = 0.0F;
        changeTracker.requireFullSync();
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
    }

    /**
     * Adds snow material and spends it on compression: first near the hit with a smooth falloff,
     * then evenly across the face, and whatever is still unused stays as loose fill. Refills that
     * would push the ledger past 512 eighths are rejected whole.
     */
    public synchronized SnowRefillResult refillSnow(
            float hitU, float hitV, int addedEighths, float radius, boolean notify) {
        if (!isSnowOverlay() || addedEighths <= 0 || !Float.isFinite(hitU)
                || !Float.isFinite(hitV) || !Float.isFinite(radius) || radius <= 0.0F) {
            return new SnowRefillResult(false, false, 0.0F,
                    getLooseSnowLayerEighths());
        }
        ensureSnowMaterialLedger();
        int remainingCapacity = (8 * 64)
                - snowMaterialEighths;
        // All-or-nothing check: with 510 eighths held, adding 4 exceeds the remaining 2, so
        // nothing is accepted and the ledger is unchanged.
        if (addedEighths > remainingCapacity) {
            return new SnowRefillResult(false, false, 0.0F,
                    getLooseSnowLayerEighths());
        }
        int accepted = addedEighths;
        snowMaterialEighths += accepted;
        // The budget includes earlier loose fill, so small refills accumulate until they are large
        // enough to fill compression.
        float availableVolume = snowLooseFillVolume
                + accepted * 0.125F;
        float localFilled = fillSnowCompressionVolume(
                hitU, hitV, radius, availableVolume);
        float remaining = Math.max(0.0F, availableVolume - localFilled);
        // Only the volume left after the local fill is spread across the whole face.
        float globalFilled = fillAllSnowCompressionVolume(remaining);
        float filled = localFilled + globalFilled;
        snowLooseFillVolume = Math.max(0.0F, remaining - globalFilled);
        changeTracker.requireFullSync();
        markDerivedDataDirty();
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
        // Visual change is reported only when some compression volume was actually filled; a
        // refill that all went into loose fill is still accepted.
        return new SnowRefillResult(
                true, filled > 1.0e-7F, filled, getLooseSnowLayerEighths());
    }

    /**
     * Removes up to `requested` eighths from the material count and returns how many. The same
     * amount of loose volume is drained when available: removing 3 eighths with 0.5 loose takes
     * 0.375 and leaves 0.125.
     */
    public synchronized int removeSnowMaterialEighths(int requested, boolean notify) {
        if (!isSnowOverlay() || requested <= 0) return 0;
        ensureSnowMaterialLedger();
        int removed = Math.min(requested, snowMaterialEighths);
        if (removed <= 0) return 0;
        snowMaterialEighths -= removed;
        float hidden = Math.min(snowLooseFillVolume,
                removed * 0.125F);
        snowLooseFillVolume -= hidden;
        changeTracker.requireFullSync();
        if (notify) { flushSculptUpdate(); } else { setChanged(); }
        return removed;
    }

    /**
     * The maximum compression depends on the layer count, so after the live snow state changes the
     * original state is re-derived and every sample is clamped again.
     */
    public synchronized void onSnowLayerStateChanged(boolean notify) {
        if (!isSnowOverlay()) return;
        originalState = SnowSculptedBlock.vanillaStateFor(getBlockState());
        sanitizeSnowCompressionGrid();
        changeTracker.requireFullSync();
        markDerivedDataDirty();
        if (notify) { flushSculptUpdate(); } else { setChanged(); }
    }

    /**
     * Fills compression near (hitU, hitV) from the available volume and returns how much was used.
     * The first pass measures how much compression volume sits under a smoothstep footprint; the
     * second reduces each sample by kernel × scale of its value, so the removed amounts add up to
     * the filled volume.
     */
    private float fillSnowCompressionVolume(
            float hitU, float hitV, float radius, float availableVolume) {
        if (!(availableVolume > 1.0e-7F)) return 0.0F;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return 0.0F;
        int layers = snowLayers();
        int maxIndex = GRID_SIZE - 1;
        // The radius is clamped to between one grid step (1/16) and 1.5 block widths, so a tiny or
        // huge radius still covers a sensible footprint.
        float safeRadius = Math.max(1.0F / maxIndex, Math.min(1.5F, radius));
        int minI = Math.max(0, (int) Math.floor((hitU - safeRadius) * maxIndex));
        int maxI = Math.min(maxIndex, (int) Math.ceil((hitU + safeRadius) * maxIndex));
        int minJ = Math.max(0, (int) Math.floor((hitV - safeRadius) * maxIndex));
        int maxJ = Math.min(maxIndex, (int) Math.ceil((hitV + safeRadius) * maxIndex));
        double capacity = 0.0;
        for (int j = minJ; j <= maxJ; j++) {
            float v = (float) j / maxIndex;
            double qz = j == 0 || j == maxIndex ? 0.5 : 1.0;
            for (int i = minI; i <= maxI; i++) {
                float u = (float) i / maxIndex;
                float dx = u - hitU;
                float dz = v - hitV;
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                if (distance >= safeRadius) continue;
                float t = 1.0F - distance / safeRadius;
                // Smoothstep kernel: 1 at the centre, 0 at the radius, and 0.5 at half the radius,
                // where t = 0.5 gives 0.25 × 2.
                float kernel = t * t * (3.0F - 2.0F * t);
                float compression = SnowCompressionMath.sanitizeCompression(layers,
                        top[j * GRID_SIZE + i]);
                double qx = i == 0 || i == maxIndex ? 0.5 : 1.0;
                double area = qx * qz / ((double) maxIndex * maxIndex);
                capacity += area * compression * kernel;
            }
        }
        // No fillable compression under the footprint means nothing is consumed; the whole budget
        // falls through to the global fill.
        if (!(capacity > 1.0e-9)) return 0.0F;
        float filled = (float) Math.min(availableVolume, capacity);
        // When the budget covers the capacity, scale is 1 and the centre sample (kernel 1) goes to
        // 0. With half the capacity available, every sample loses half of its kernel-weighted
        // share.
        float scale = (float) Math.min(1.0, filled / capacity);
        boolean touched = false;
        for (int j = minJ; j <= maxJ; j++) {
            float v = (float) j / maxIndex;
            for (int i = minI; i <= maxI; i++) {
                float u = (float) i / maxIndex;
                float dx = u - hitU;
                float dz = v - hitV;
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                if (distance >= safeRadius) continue;
                float t = 1.0F - distance / safeRadius;
                float kernel = t * t * (3.0F - 2.0F * t);
                int index = j * GRID_SIZE + i;
                float oldValue = SnowCompressionMath.sanitizeCompression(layers, top[index]);
                float newValue = SnowCompressionMath.sanitizeCompression(layers,
                        oldValue * (1.0F - kernel * scale));
                if (Math.abs(newValue - oldValue) > 1.0e-7F) {
                    top[index] = newValue;
                    touched = true;
                }
            }
        }
        if (touched) {
            boolean authoritative = level != null && !level.isClientSide();
            changeTracker.recordSanitizedFaceRegion(Direction.UP, minI, minJ, maxI, maxJ,
                    authoritative);
        }
        // Reports filled volume only when at least one sample really changed, so the refill ledger
        // does not count volume lost to clamping.
        return touched ? filled : 0.0F;
    }
    /**
     * Spreads the remaining budget evenly by scaling all compression by one factor. For example,
     * capacity 0.2 with 0.05 available fills 0.05 and leaves every sample at 0.75 of its value. A
     * budget that covers the capacity zeroes the grid.
     */
    private float fillAllSnowCompressionVolume(float availableVolume) {
        if (!(availableVolume > 1.0e-7F)) return 0.0F;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return 0.0F;
        int layers = snowLayers();
        int maxIndex = GRID_SIZE - 1;
        double capacity = 0.0;
        for (int j = 0; j <= maxIndex; j++) {
            double qz = j == 0 || j == maxIndex ? 0.5 : 1.0;
            for (int i = 0; i <= maxIndex; i++) {
                double qx = i == 0 || i == maxIndex ? 0.5 : 1.0;
                float compression = SnowCompressionMath.sanitizeCompression(layers,
                        top[j * GRID_SIZE + i]);
                capacity += qx * qz * compression / ((double) maxIndex * maxIndex);
            }
        }
        if (!(capacity > 1.0e-9)) return 0.0F;
        float filled = (float) Math.min(availableVolume, capacity);
        // The 1e-7 tolerance treats a budget that falls short of the capacity only by rounding as
        // covering it, so the grid is cleared fully instead of left at tiny residues.
        float remainingFraction = availableVolume + 1.0e-7F >= capacity
                ? 0.0F : (float) Math.max(0.0, 1.0 - filled / capacity);
        boolean touched = false;
        for (int index = 0; index < top.length; index++) {
            float oldValue = SnowCompressionMath.sanitizeCompression(layers, top[index]);
            float newValue = remainingFraction == 0.0F ? 0.0F
                    : SnowCompressionMath.sanitizeCompression(layers, oldValue * remainingFraction);
            if (Math.abs(newValue - oldValue) > 1.0e-7F) {
                top[index] = newValue;
                touched = true;
            }
        }
        if (touched) {
            boolean authoritative = level != null && !level.isClientSide();
            changeTracker.recordSanitizedFaceRegion(Direction.UP, 0, 0,
                    maxIndex, maxIndex, authoritative);
        }
        return touched ? filled : 0.0F;
    }

    /**
     * Interpolated compression at a face point, computed by SnowCompressionMath from the UP grid
     * and the current layer count.
     */
    public synchronized float getSnowCompression(float u, float v) {
        if (!isSnowOverlay()) return 0.0F;
        return SnowCompressionMath.sampleCompression(
                faceDisplacements.get(Direction.UP), GRID_SIZE, snowLayers(), u, v);
    }

    public synchronized float getSnowCompressionAtCorner(int cornerX, int cornerZ) {
        if (!isSnowOverlay()) return 0.0F;
        // Any coordinate ≤ 0 selects sample index 0 and anything else selects 16, so callers can
        // pass 0/1 or signed values.
        int i = cornerX <= 0 ? 0 : GRID_SIZE - 1;
        int j = cornerZ <= 0 ? 0 : GRID_SIZE - 1;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return 0.0F;
        return SnowCompressionMath.sanitizeCompression(snowLayers(),
                top[j * GRID_SIZE + i]);
    }

    /**
     * The corner's world X/Z (block position plus 0 or 1) is passed along, so the visible
     * thickness can depend on position as well as on compression.
     */
    public synchronized float getSnowVisualDensityAtCorner(int cornerX, int cornerZ) {
        BlockPos pos = getBlockPos();
        return SnowOverlayMath.visibleThickness(snowLayers(),
                getSnowCompressionAtCorner(cornerX, cornerZ),
                pos.getX() + (cornerX <= 0 ? 0.0 : 1.0),
                pos.getZ() + (cornerZ <= 0 ? 0.0 : 1.0));
    }

    public synchronized float getMaxSnowCompression() {
        if (!isSnowOverlay()) return 0.0F;
        int layers = snowLayers();
        float max = 0.0F;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return 0.0F;
        for (float value : top) {
            max = Math.max(max, SnowCompressionMath.sanitizeCompression(layers, value));
        }
        return max;
    }

    public void applyHit(Direction face, float hitU, float hitV, float strength, float radius) {
        // Convenience overload that always publishes the change.
        applyHit(face, hitU, hitV, strength, radius, true);
    }

    /**
     * Pushes displacement into a face around the hit with quadratic falloff and noise, copies
     * shared edge values onto neighbour faces, smooths the area, and returns true only when the
     * tracker recorded an actual change. Snow overlays are redirected to top-surface compression.
     */
    public synchronized boolean applyHit(Direction face, float hitU, float hitV, float strength,
                                         float radius, boolean notify) {
        if (isSnowOverlay()) {
            return applySnowCompression(face, hitU, hitV, strength, radius, notify);
        }
        if (face == null || !Float.isFinite(hitU) || !Float.isFinite(hitV)
                || !Float.isFinite(strength) || !Float.isFinite(radius) || radius <= 0.0F
                || strength == 0.0F) {
            return false;
        }
        float[] displacements = faceDisplacements.get(face);
        if (displacements == null) {
            return false;
        }

        // Bit patterns captured before editing let recordChanges diff exactly which samples
        // changed, including any written on neighbour faces.
        int[] beforeBits = changeTracker.capture(faceDisplacements);
        // Hit coordinates map to grid indices by ×16: hitU 0.5 lands on column 8.
        int centerI = Math.round(hitU * 16);
        int centerJ = Math.round(hitV * 16);
        float radiusInGrid = radius * 16;
        // Radius too small to reach any grid sample.
        if (radiusInGrid <= 1.0e-6F) {
            return false;
        }
        float radiusSq = radiusInGrid * radiusInGrid;
        // One cell beyond the rounded radius is scanned, so samples within the radius are not
        // missed after the centre was rounded.
        int searchRadius = (int) Math.ceil(radiusInGrid) + 1;

        // The noise seed depends on the face ordinal and centre cell. For UP (ordinal 1) at column
        // 8, row 8 it is 1000 + 800 + 8 = 1808, so a repeated hit at the same spot gets the same
        // seed.
        SculptGridChangeTracker.DeterministicRandom random = changeTracker.random(face.ordinal() * 1000L + centerI * 100L + centerJ);
        boolean touchedGrid = false;

        for (int di = -searchRadius; di <= searchRadius; di++) {
            for (int dj = -searchRadius; dj <= searchRadius; dj++) {
                int i = centerI + di;
                int j = centerJ + dj;
                if (i < 0 || i >= GRID_SIZE || j < 0 || j >= GRID_SIZE) continue;

                float distSq = di * di + dj * dj;
                if (distSq > radiusSq) continue;

                float dist = (float) Math.sqrt(distSq);
                // Quadratic falloff. With radius 0.25 (4 cells), a sample 2 cells away gets (1 −
                // 0.5)² = 0.25 of the strength before noise.
                float falloff = 1.0f - (dist / radiusInGrid);
                falloff *= falloff;

                // Noise scales each delta by a factor between 0.7 and 1.3.
                float noise = 0.7f + random.nextFloat() * 0.6f;
                float delta = strength * falloff * noise;

                int idx = j * GRID_SIZE + i;
                float oldVal = SculptGridChangeTracker.sanitizeDisplacement(displacements[idx]);
                float newVal = SculptGridChangeTracker.sanitizeDisplacement(oldVal + delta);
                displacements[idx] = newVal;
                touchedGrid = true;

                // Shared edge and corner samples must hold the same value on every face that meets
                // there; without this the corner densities in getCornerDisplacementFromFaces would
                // disagree between faces.
                propagateToAdjacentFaces(face, i, j, newVal);
            }
        }

        if (!touchedGrid) return false;

        // The smoothing window is the scanned square clamped to the grid; smoothHitRegion widens
        // it by one more cell.
        smoothHitRegion(face,
                Math.max(0, centerI - searchRadius),
                Math.min(16, centerI + searchRadius),
                Math.max(0, centerJ - searchRadius),
                Math.min(16, centerJ + searchRadius));

        boolean authoritative = level != null && !level.isClientSide();
        // Returns false when every edit was clamped back to the previous bits, so an ineffective
        // hit neither dirties caches nor syncs.
        if (!changeTracker.recordChanges(faceDisplacements, beforeBits, authoritative)) {
            return false;
        }
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        if (notify) {
            flushSculptUpdate();
        } else {
            setChanged();
        }
        return true;
    }

    /**
     * Snow presses only act on the top face. Each sample in the footprint gains strength ×
     * falloff, capped at the layer-dependent maximum, and the bounding box of changed samples is
     * the region handed to the tracker.
     */
    private synchronized boolean applySnowCompression(
            Direction face, float hitU, float hitV, float strength, float radius, boolean notify) {
        if (face != Direction.UP || !Float.isFinite(hitU) || !Float.isFinite(hitV)
                || !Float.isFinite(strength) || !Float.isFinite(radius)
                || radius <= 0.0F || strength <= 0.0F) {
            return false;
        }
        int layers = snowLayers();
        float maxCompression = SnowCompressionMath.maxCompression(layers);
        // Snow too thin to compress has a maximum of 0, so the press is ignored.
        if (maxCompression <= 1.0e-7F) return false;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return false;
        // Hits farther than one radius outside the face cannot reach any sample and are rejected
        // before the loops.
        if (hitU < -radius || hitU > 1.0F + radius
                || hitV < -radius || hitV > 1.0F + radius) {
            return false;
        }
        int maxIndex = GRID_SIZE - 1;
        int minI = Math.max(0, (int) Math.floor((hitU - radius) * maxIndex));
        int maxI = Math.min(maxIndex, (int) Math.ceil((hitU + radius) * maxIndex));
        int minJ = Math.max(0, (int) Math.floor((hitV - radius) * maxIndex));
        int maxJ = Math.min(maxIndex, (int) Math.ceil((hitV + radius) * maxIndex));
        boolean touched = false;
        // The bounding box starts inverted (min 17, max -1) and grows only over samples that
        // really changed.
        int dirtyMinI = GRID_SIZE, dirtyMinJ = GRID_SIZE, dirtyMaxI = -1, dirtyMaxJ = -1;
        for (int j = minJ; j <= maxJ; j++) {
            float sampleV = (float) j / maxIndex;
            for (int i = minI; i <= maxI; i++) {
                float sampleU = (float) i / maxIndex;
                float falloff = SnowCompressionMath.footprintFalloff(
                        sampleU, sampleV, hitU, hitV, radius);
                if (falloff <= 0.0F) {
                    continue;
                }
                int index = j * GRID_SIZE + i;
                float oldValue = SnowCompressionMath.sanitizeCompression(layers, top[index]);
                float newValue = Math.min(
                        maxCompression, oldValue + strength * falloff);
                if (Math.abs(newValue - oldValue) > 1.0e-7F) {
                    top[index] = newValue;
                    touched = true;
                    if (i < dirtyMinI) dirtyMinI = i;
                    if (j < dirtyMinJ) dirtyMinJ = j;
                    if (i > dirtyMaxI) dirtyMaxI = i;
                    if (j > dirtyMaxJ) dirtyMaxJ = j;
                }
            }
        }
        if (!touched) return false;
        boolean authoritative = level != null && !level.isClientSide();
        if (!changeTracker.recordSanitizedFaceRegion(
                Direction.UP, dirtyMinI, dirtyMinJ, dirtyMaxI, dirtyMaxJ, authoritative)) {
            return false;
        }
        markDerivedDataDirty();
        if (notify) flushSculptUpdate(); else setChanged();
        return true;
    }

    /**
     * Presses a capsule-shaped body footprint into the snow. Unlike applySnowCompression it never
     * adds: each sample becomes the larger of its current value and target × falloff, so the same
     * body resting in place does not dig deeper.
     */
    public synchronized boolean applySnowBodyCompression(
            float centerU, float centerV, float axisU, float axisV, float halfLength,
            float radius, float targetCompression, boolean notify) {
        if (!isSnowOverlay() || !Float.isFinite(centerU) || !Float.isFinite(centerV)
                || !Float.isFinite(axisU) || !Float.isFinite(axisV)
                || !Float.isFinite(halfLength) || !Float.isFinite(radius)
                || !Float.isFinite(targetCompression) || halfLength < 0.0F
                || radius <= 0.0F || targetCompression <= 0.0F) {
            return false;
        }
        int layers = snowLayers();
        float target = SnowCompressionMath.sanitizeCompression(layers, targetCompression);
        if (target <= 1.0e-7F) return false;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return false;
        // The capsule reaches at most halfLength + radius from its centre, which bounds both the
        // early rejection and the scanned index range.
        float envelope = halfLength + radius;
        if (centerU < -envelope || centerU > 1.0F + envelope
                || centerV < -envelope || centerV > 1.0F + envelope) {
            return false;
        }
        int maxIndex = GRID_SIZE - 1;
        int minI = Math.max(0, (int) Math.floor((centerU - envelope) * maxIndex));
        int maxI = Math.min(maxIndex, (int) Math.ceil((centerU + envelope) * maxIndex));
        int minJ = Math.max(0, (int) Math.floor((centerV - envelope) * maxIndex));
        int maxJ = Math.min(maxIndex, (int) Math.ceil((centerV + envelope) * maxIndex));
        boolean touched = false;
        int dirtyMinI = GRID_SIZE, dirtyMinJ = GRID_SIZE, dirtyMaxI = -1, dirtyMaxJ = -1;
        for (int j = minJ; j <= maxJ; j++) {
            float sampleV = (float) j / maxIndex;
            for (int i = minI; i <= maxI; i++) {
                float sampleU = (float) i / maxIndex;
                float falloff = SnowCompressionMath.orientedCapsuleFalloff(
                        sampleU, sampleV, centerU, centerV, axisU, axisV,
                        halfLength, radius);
                if (falloff <= 0.0F) continue;
                int index = j * GRID_SIZE + i;
                float oldValue = SnowCompressionMath.sanitizeCompression(layers, top[index]);
                // For example, target 0.3 at falloff 0.5 raises a sample only if it is below 0.15.
                float newValue = Math.max(oldValue, target * falloff);
                if (Math.abs(newValue - oldValue) > 1.0e-7F) {
                    top[index] = newValue;
                    touched = true;
                    if (i < dirtyMinI) dirtyMinI = i;
                    if (j < dirtyMinJ) dirtyMinJ = j;
                    if (i > dirtyMaxI) dirtyMaxI = i;
                    if (j > dirtyMaxJ) dirtyMaxJ = j;
                }
            }
        }
        if (!touched) return false;
        boolean authoritative = level != null && !level.isClientSide();
        if (!changeTracker.recordSanitizedFaceRegion(
                Direction.UP, dirtyMinI, dirtyMinJ, dirtyMaxI, dirtyMaxJ, authoritative)) {
            return false;
        }
        markDerivedDataDirty();
        if (notify) flushSculptUpdate(); else setChanged();
        return true;
    }

    /**
     * Lets compression spring back by `step` per call, snapping values at or below the step to 0.
     * Returns true once every sample is 0, and also when there is no top grid.
     */
    public synchronized boolean relaxSnowCompression(float step, boolean notify) {
        if (!isSnowOverlay() || step <= 0.0F || !Float.isFinite(step)) return false;
        float[] top = faceDisplacements.get(Direction.UP);
        if (top == null) return true;
        int layers = snowLayers();
        boolean arrived = true;
        int dirtyMinI = GRID_SIZE;
        int dirtyMinJ = GRID_SIZE;
        int dirtyMaxI = -1;
        int dirtyMaxJ = -1;
        for (int index = 0; index < top.length; index++) {
            // Changes are detected on raw bits, so a clamp that rewrites the same value does not
            // widen the dirty box.
            int oldBits = Float.floatToRawIntBits(top[index]);
            float current = SnowCompressionMath.sanitizeCompression(layers, top[index]);
            final float next;
            if (current <= step) {
                next = 0.0F;
            } else {
                next = current - step;
                arrived = false;
            }
            top[index] = next;
            if (Float.floatToRawIntBits(next) != oldBits) {
                int i = index % GRID_SIZE;
                int j = index / GRID_SIZE;
                if (i < dirtyMinI) dirtyMinI = i;
                if (j < dirtyMinJ) dirtyMinJ = j;
                if (i > dirtyMaxI) dirtyMaxI = i;
                if (j > dirtyMaxJ) dirtyMaxJ = j;
            }
        }
        boolean authoritative = level != null && !level.isClientSide();
        // Derived data and syncing are touched only when the tracker reports that the region
        // changed.
        if (changeTracker.recordSanitizedFaceRegion(
                Direction.UP, dirtyMinI, dirtyMinJ, dirtyMaxI, dirtyMaxJ, authoritative)) {
            markDerivedDataDirty();
            if (notify) flushSculptUpdate(); else setChanged();
        }
        return arrived;
    }

    /**
     * Snow overlays use only the top grid; any side-face data is cleared.
     */
    private void clearSnowSideFaces() {
        for (Direction direction : DIRECTIONS) {
            float[] values = faceDisplacements.get(direction);
            if (direction != Direction.UP && values != null) {
                Arrays.fill(values, 0.0F);
            }
        }
    }

    /**
     * Marks mesh and collision shape stale and drops the mesh array. getCachedMeshData rebuilds on
     * next use, and getCachedCollisionShape returns null until a new shape is set.
     */
    private void markDerivedDataDirty() {
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        cachedMeshData = null;
    }

    /**
     * Moves every sample of a face toward `target` by at most `step` and returns true when all
     * have reached it. For example, 0.1 with target 0 and step 0.03 becomes 0.07. Snow overlays
     * relax compression instead, and only for UP.
     */
    public synchronized boolean relaxTowards(Direction face, float target, float step) {
        if (isSnowOverlay()) return face == Direction.UP && relaxSnowCompression(step, true);
        float[] displacements = faceDisplacements.get(face);
        // `!(step > 0)` also rejects a NaN step, which a plain `step <= 0` test would let through.
        if (displacements == null || !Float.isFinite(target) || !(step > 0.0F)) {
            return false;
        }
        int[] beforeBits = changeTracker.capture(faceDisplacements);
        boolean arrived = true;
        for (int idx = 0; idx < displacements.length; idx++) {
            float current = SculptGridChangeTracker.sanitizeDisplacement(displacements[idx]);
            float delta = target - current;
            if (Math.abs(delta) <= step) {
                displacements[idx] = SculptGridChangeTracker.sanitizeDisplacement(target);
            } else {
                displacements[idx] = SculptGridChangeTracker.sanitizeDisplacement(
                        current + Math.copySign(step, delta));
                arrived = false;
            }
        }
        boolean authoritative = level != null && !level.isClientSide();
        if (changeTracker.recordChanges(faceDisplacements, beforeBits, authoritative)) {
            cachedMeshDirty = true;
            cachedShapeDirty = true;
            // A recorded change is always published here; there is no silent variant.
            flushSculptUpdate();
        }
        return arrived;
    }

    /**
     * These cache fields are accessed without the instance lock.
     */
    private boolean cachedMeshDirty = true;
    private transient VoxelShape cachedCollisionShape;
    private transient boolean cachedShapeDirty = true;

    /**
     * Null while the shape is stale: the caller is expected to compute a shape and pass it to
     * setCachedCollisionShape, which clears the flag.
     */
    public VoxelShape getCachedCollisionShape() {
        return cachedShapeDirty ? null : cachedCollisionShape;
    }

    public void setCachedCollisionShape(VoxelShape shape) {
        this.cachedCollisionShape = shape;
        this.cachedShapeDirty = false;
    }

    public float[] getCachedMeshData() {
        if (cachedMeshDirty) {
            // The flag is cleared before rebuilding, so the rebuild itself is not repeated by
            // reentrant reads.
            cachedMeshDirty = false;
            recomputeCachedMesh();
        }
        return cachedMeshData;
    }

    /**
     * Forces a rebuild if stale; snow overlays always yield an empty array and therefore false.
     */
    public boolean hasCachedMesh() {
        float[] mesh = getCachedMeshData();
        return mesh != null && mesh.length > 0;
    }

    /**
     * Builds a surface-nets mesh for the block. One vertex is placed in each of 2×2×2 half-size
     * cells from sub-corner densities. Whole-cube corner densities then decide which cube edges
     * the surface crosses, and each crossing becomes a quad of four cell vertices. The result is
     * stored as six floats per vertex, four consecutive vertices per quad.
     */
    public void recomputeCachedMesh() {
        if (isSnowOverlay()) {
            cachedMeshData = new float[0];
            return;
        }
        float[][][][] surfaceVerts = new float[2][2][2][];
        float[] densities = new float[8];

        for (int cx = 0; cx < 2; cx++) {
            for (int cy = 0; cy < 2; cy++) {
                for (int cz = 0; cz < 2; cz++) {
                    // Corner order 0..7 follows CORNER_OFFSETS: the bottom four corners
                    // counterclockwise from the origin, then the matching top four. Sub-corner
                    // indices run 0..2 across the block.
                    densities[0] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx, cy, cz);
                    densities[1] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx + 1, cy, cz);
                    densities[2] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx + 1, cy, cz + 1);
                    densities[3] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx, cy, cz + 1);
                    densities[4] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx, cy + 1, cz);
                    densities[5] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx + 1, cy + 1, cz);
                    densities[6] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx + 1, cy + 1, cz + 1);
                    densities[7] = SculptedBlockEntity.computeSubCornerDensity(faceDisplacements, cx, cy + 1, cz + 1);

                    // Compute vertex in [0, 0.5] range (so cx=0 -> 0, cx=1 -> 0.5)
                    surfaceVerts[cx][cy][cz] = computeSurfaceVertex(densities, cx * 0.5f, cy * 0.5f, cz * 0.5f);
                }
            }
        }

        // Whole-cube corner densities, used to decide the cube-edge crossings and the centre
        // normal.
        densities[0] = computeCornerDensity(0, 0, 0);
        densities[1] = computeCornerDensity(1, 0, 0);
        densities[2] = computeCornerDensity(1, 0, 1);
        densities[3] = computeCornerDensity(0, 0, 1);
        densities[4] = computeCornerDensity(0, 1, 0);
        densities[5] = computeCornerDensity(1, 1, 0);
        densities[6] = computeCornerDensity(1, 1, 1);
        densities[7] = computeCornerDensity(0, 1, 1);

        List<float[]> quads = new ArrayList<>();
        polygonizeSurfaceNets(densities, ISOLEVEL, quads, surfaceVerts);

        // Each list entry is one vertex of six floats: position xyz then normal xyz.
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

    /**
     * Returns the averaged edge-crossing point of one cell, scaled to half-block size and shifted
     * by the cell offset, plus a gradient normal. It is null when all corners are on one side.
     * Example: only corner 0 solid (1, others 0) gives crossings (0.5,0,0), (0,0,0.5), (0,0.5,0);
     * their average 1/6 each becomes 1/12 after scaling.
     */
    private float[] computeSurfaceVertex(float[] densities, float offsetX, float offsetY, float offsetZ) {
        int mask = 0;
        for (int i = 0; i < 8; i++) {
            if (densities[i] >= ISOLEVEL) mask |= (1 << i);
        }
        // Masks 0 and 255 mean the cell is entirely empty or entirely solid, so it has no surface
        // vertex.
        if (mask == 0 || mask == 255) return null;

        float sumX = 0, sumY = 0, sumZ = 0;
        int edgeCount = 0;

        for (int[] edge : EDGE_VERTICES) {
            int c0 = edge[0], c1 = edge[1];
            boolean inside0 = densities[c0] >= ISOLEVEL;
            boolean inside1 = densities[c1] >= ISOLEVEL;

            if (inside0 != inside1) {
                // Interpolate the edge crossing
                float t = (ISOLEVEL - densities[c0]) / (densities[c1] - densities[c0]);
                t = Math.max(0, Math.min(1, t));

                float[] p0 = CORNER_OFFSETS[c0];
                float[] p1 = CORNER_OFFSETS[c1];
                sumX += p0[0] + t * (p1[0] - p0[0]);
                sumY += p0[1] + t * (p1[1] - p0[1]);
                sumZ += p0[2] + t * (p1[2] - p0[2]);
                edgeCount++;
            }
        }

        if (edgeCount == 0) return null;

        // Average edge crossings, scale to voxel coordinates, then add cell offset
        float vx = offsetX + (sumX / edgeCount) * 0.5f;
        float vy = offsetY + (sumY / edgeCount) * 0.5f;
        float vz = offsetZ + (sumZ / edgeCount) * 0.5f;

        float[] normal = computeGradientNormal(densities, sumX / edgeCount, sumY / edgeCount, sumZ / edgeCount);

        return new float[]{vx, vy, vz, normal[0], normal[1], normal[2]};
    }

    /**
     * The cube's centre vertex is computed at unit scale (×2 undoes the 0.5 scaling) and only its
     * normal is read here. Each of the three cube edges leaving corner 0 — along x to corner 1, y
     * to corner 4, z to corner 3 — emits one quad when it crosses the surface.
     */
    private void polygonizeSurfaceNets(float[] densities, float isolevel, List<float[]> outQuads, float[][][][] surfaceVerts) {
        float[] center = computeSurfaceVertex(densities, 0, 0, 0);
        if (center == null) {
            // With no crossing the fallback is the block centre with an upward normal.
            center = new float[]{0.5f, 0.5f, 0.5f, 0, 1, 0};
        } else {
            center[0] *= 2.0f;
            center[1] *= 2.0f;
            center[2] *= 2.0f;
        }

        boolean c0 = densities[0] >= isolevel;
        boolean c1 = densities[1] >= isolevel;
        boolean c3 = densities[3] >= isolevel;
        boolean c4 = densities[4] >= isolevel;

        float[] normal = {center[3], center[4], center[5]};

        if (c0 != c1) {
            float[] v00 = getOrDefault(surfaceVerts, 0, 0, 0, 0.25f, 0.25f, 0.25f, normal);
            float[] v01 = getOrDefault(surfaceVerts, 0, 1, 0, 0.25f, 0.75f, 0.25f, normal);
            float[] v11 = getOrDefault(surfaceVerts, 0, 1, 1, 0.25f, 0.75f, 0.75f, normal);
            float[] v10 = getOrDefault(surfaceVerts, 0, 0, 1, 0.25f, 0.25f, 0.75f, normal);

            // Winding depends on which end of the edge is solid, so the quad faces away from the
            // solid side.
            if (c0) {
                outQuads.add(v00); outQuads.add(v10); outQuads.add(v11); outQuads.add(v01);
            } else {
                outQuads.add(v00); outQuads.add(v01); outQuads.add(v11); outQuads.add(v10);
            }
        }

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
     * Missing cell vertices are replaced by the cell centre (0.25 or 0.75 on each axis) carrying
     * the shared normal, so a quad always has four points.
     */
    private float[] getOrDefault(float[][][][] verts, int x, int y, int z, float dx, float dy, float dz, float[] normal) {
        if (x < 2 && y < 2 && z < 2 && verts[x][y][z] != null) {
            return verts[x][y][z];
        }
        return new float[]{dx, dy, dz, normal[0], normal[1], normal[2]};
    }

    /**
     * Density is 1 minus the deepest displacement, floored at 0. A displacement of 0.3 gives 0.7
     * (solid); 0.6 gives 0.4 (empty).
     */
    private float computeCornerDensity(int cx, int cy, int cz) {
        float baseDisp = getCornerDisplacementFromFaces(cx, cy, cz);
        return Math.max(0.0f, 1.0f - baseDisp);
    }

    /**
     * Each cube corner touches three faces, and the deepest of those three corner samples wins.
     * The index flips (maxIdx − …) follow each face's own orientation. For example, NORTH is
     * mirrored in i, DOWN in k, and the side faces in j (j = 0 is their top row).
     */
    private float getCornerDisplacementFromFaces(int cx, int cy, int cz) {
        float maxDisp = 0;
        int maxIdx = GRID_SIZE - 1;
        int gridI = cx * maxIdx;
        // Example for corner (1,1,0): UP index 0×17+16 = 16, NORTH index 0×17+(16−16) = 0, EAST
        // index 0×17+(16−0) = 16.
        int gridJ = maxIdx - cy * maxIdx;
        int gridK = cz * maxIdx;

        if (cy == 1) {
            float[] upDisp = faceDisplacements.get(Direction.UP);
            if (upDisp != null) {
                int idx = gridK * GRID_SIZE + gridI;
                if (idx >= 0 && idx < upDisp.length) maxDisp = Math.max(maxDisp, upDisp[idx]);
            }
        } else {
            float[] downDisp = faceDisplacements.get(Direction.DOWN);
            if (downDisp != null) {
                int idx = (maxIdx - gridK) * GRID_SIZE + gridI;
                if (idx >= 0 && idx < downDisp.length) maxDisp = Math.max(maxDisp, downDisp[idx]);
            }
        }

        if (cz == 1) {
            float[] southDisp = faceDisplacements.get(Direction.SOUTH);
            if (southDisp != null) {
                int idx = gridJ * GRID_SIZE + gridI;
                if (idx >= 0 && idx < southDisp.length) maxDisp = Math.max(maxDisp, southDisp[idx]);
            }
        } else {
            float[] northDisp = faceDisplacements.get(Direction.NORTH);
            if (northDisp != null) {
                int idx = gridJ * GRID_SIZE + (maxIdx - gridI);
                if (idx >= 0 && idx < northDisp.length) maxDisp = Math.max(maxDisp, northDisp[idx]);
            }
        }

        if (cx == 1) {
            float[] eastDisp = faceDisplacements.get(Direction.EAST);
            if (eastDisp != null) {
                int idx = gridJ * GRID_SIZE + (maxIdx - gridK);
                if (idx >= 0 && idx < eastDisp.length) maxDisp = Math.max(maxDisp, eastDisp[idx]);
            }
        } else {
            float[] westDisp = faceDisplacements.get(Direction.WEST);
            if (westDisp != null) {
                int idx = gridJ * GRID_SIZE + gridK;
                if (idx >= 0 && idx < westDisp.length) maxDisp = Math.max(maxDisp, westDisp[idx]);
            }
        }

        return maxDisp;
    }

    /**
     * Unit-cube positions of corners 0..7, in the same order as the density arrays.
     */
    private static final float[][] CORNER_OFFSETS = {
            {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1},
            {0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}
    };

    /**
     * The twelve cube edges: four bottom, four top, and four vertical ones joining corner n to
     * n+4.
     */
    private static final int[][] EDGE_VERTICES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Central differences of the trilinear density with a 0.01 step. The lower sample minus the
     * upper one points toward lower density, away from the solid side. A zero gradient falls back
     * to straight up.
     */
    private float[] computeGradientNormal(float[] densities, float x, float y, float z) {
        float d = 0.01f;
        float nx = sampleDensity(densities, x - d, y, z) - sampleDensity(densities, x + d, y, z);
        float ny = sampleDensity(densities, x, y - d, z) - sampleDensity(densities, x, y + d, z);
        float nz = sampleDensity(densities, x, y, z - d) - sampleDensity(densities, x, y, z + d);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 0.000001f) return new float[]{0, 1, 0};
        return new float[]{nx / len, ny / len, nz / len};
    }

    /**
     * Trilinear interpolation of the eight corner densities, with the position clamped to the unit
     * cube.
     */
    private float sampleDensity(float[] densities, float x, float y, float z) {
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));
        z = Math.max(0, Math.min(1, z));
        float x0 = 1 - x, x1 = x;
        float y0 = 1 - y, y1 = y;
        float z0 = 1 - z, z1 = z;
        return densities[0] * x0 * y0 * z0 + densities[1] * x1 * y0 * z0 +
                densities[2] * x1 * y0 * z1 + densities[3] * x0 * y0 * z1 +
                densities[4] * x0 * y1 * z0 + densities[5] * x1 * y1 * z0 +
                densities[6] * x1 * y1 * z1 + densities[7] * x0 * y1 * z1;
    }

    /**
     * Copies a sample that lies on a face's border onto the neighbour face sharing that edge. Side
     * faces count j = 0 as their top row while UP and DOWN do not, so top and bottom are swapped
     * for horizontal faces. Corner samples are also written to the third face there.
     */
    private void propagateToAdjacentFaces(Direction face, int i, int j, float value) {
        int maxIdx = GRID_SIZE - 1;
        boolean sideFace = face.getAxis().isHorizontal();

        if (i == 0) {
            EdgeMapping m = getLeftEdgeMapping(face, j);
            if (m != null) setDisplacement(m.face, m.i, m.j, value);
        }
        if (i == maxIdx) {
            EdgeMapping m = getRightEdgeMapping(face, j);
            if (m != null) setDisplacement(m.face, m.i, m.j, value);
        }

        if (j == 0) {
            EdgeMapping m = sideFace ? getTopEdgeMapping(face, i) : getBottomEdgeMapping(face, i);
            if (m != null) setDisplacement(m.face, m.i, m.j, value);
        }
        if (j == maxIdx) {
            EdgeMapping m = sideFace ? getBottomEdgeMapping(face, i) : getTopEdgeMapping(face, i);
            if (m != null) setDisplacement(m.face, m.i, m.j, value);
        }

        propagateCorner(face, i, j, value);
    }

    /**
     * Only the four corner samples qualify; each is written onto the two other faces meeting at
     * that block corner.
     */
    private void propagateCorner(Direction face, int i, int j, float value) {
        int maxIdx = GRID_SIZE - 1;
        boolean sideFace = face.getAxis().isHorizontal();
        boolean isLeft = (i == 0);
        boolean isRight = (i == maxIdx);
        boolean isBottom = sideFace ? (j == maxIdx) : (j == 0);
        boolean isTop = sideFace ? (j == 0) : (j == maxIdx);

        if (!((isLeft || isRight) && (isBottom || isTop))) return;

        CornerMapping cm = getCornerMapping(face, isLeft, isBottom);
        if (cm != null) {
            setDisplacement(cm.face2, cm.i2, cm.j2, value);
            setDisplacement(cm.face3, cm.i3, cm.j3, value);
        }
    }

    private record CornerMapping(Direction face2, int i2, int j2, Direction face3, int i3, int j3) {}

    /**
     * Example: the UP sample at i=0, j=0 maps to NORTH (16,0) and WEST (0,0), the same points the
     * UP left and bottom edge mappings give at that position.
     */
    private CornerMapping getCornerMapping(Direction face, boolean isLeft, boolean isBottom) {
        int maxIdx = GRID_SIZE - 1;
        return switch (face) {
            case UP -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.NORTH, maxIdx, 0, Direction.WEST, 0, 0);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.NORTH, 0, 0, Direction.EAST, maxIdx, 0);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.SOUTH, maxIdx, 0, Direction.EAST, 0, 0);
                yield new CornerMapping(Direction.SOUTH, 0, 0, Direction.WEST, maxIdx, 0);
            }
            case DOWN -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.SOUTH, 0, maxIdx, Direction.WEST, maxIdx, maxIdx);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.SOUTH, maxIdx, maxIdx, Direction.EAST, 0, maxIdx);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.NORTH, 0, maxIdx, Direction.EAST, maxIdx, maxIdx);
                yield new CornerMapping(Direction.NORTH, maxIdx, maxIdx, Direction.WEST, 0, maxIdx);
            }
            case NORTH -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.WEST, maxIdx, maxIdx, Direction.DOWN, 0, maxIdx);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.EAST, 0, maxIdx, Direction.DOWN, maxIdx, maxIdx);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.EAST, 0, 0, Direction.UP, maxIdx, 0);
                yield new CornerMapping(Direction.WEST, maxIdx, 0, Direction.UP, 0, 0);
            }
            case SOUTH -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.EAST, maxIdx, maxIdx, Direction.DOWN, maxIdx, 0);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.WEST, 0, maxIdx, Direction.DOWN, 0, 0);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.WEST, 0, 0, Direction.UP, 0, maxIdx);
                yield new CornerMapping(Direction.EAST, maxIdx, 0, Direction.UP, maxIdx, maxIdx);
            }
            case EAST -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.SOUTH, maxIdx, maxIdx, Direction.DOWN, maxIdx, 0);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.NORTH, 0, maxIdx, Direction.DOWN, maxIdx, maxIdx);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.NORTH, 0, 0, Direction.UP, maxIdx, 0);
                yield new CornerMapping(Direction.SOUTH, maxIdx, 0, Direction.UP, maxIdx, maxIdx);
            }
            case WEST -> {
                if (isLeft && isBottom) yield new CornerMapping(Direction.NORTH, maxIdx, maxIdx, Direction.DOWN, 0, maxIdx);
                if (!isLeft && isBottom) yield new CornerMapping(Direction.SOUTH, 0, maxIdx, Direction.DOWN, 0, 0);
                if (!isLeft && !isBottom) yield new CornerMapping(Direction.SOUTH, 0, 0, Direction.UP, 0, maxIdx);
                yield new CornerMapping(Direction.NORTH, maxIdx, 0, Direction.UP, 0, 0);
            }
        };
    }

    /**
     * Silently skips faces without a grid (snow) and indices outside 0..16. The value is written
     * as given, without sanitising.
     */
    private void setDisplacement(Direction face, int i, int j, float value) {
        float[] disp = faceDisplacements.get(face);
        if (disp != null && i >= 0 && i < GRID_SIZE && j >= 0 && j < GRID_SIZE) {
            disp[j * GRID_SIZE + i] = value;
        }
    }

    /**
     * Smooths one cell beyond the edited window. Every output reads from a copy taken before the
     * pass, so writes do not feed into their neighbours. Weights are 4 for the centre, 2 for edge
     * neighbours and 1 for diagonals; neighbours outside the grid are left out of the weight.
     */
    private void smoothHitRegion(Direction face, int minI, int maxI, int minJ, int maxJ) {
        float[] disp = faceDisplacements.get(face);
        if (disp == null) return;

        int loI = Math.max(0, minI - 1);
        int hiI = Math.min(16, maxI + 1);
        int loJ = Math.max(0, minJ - 1);
        int hiJ = Math.min(16, maxJ + 1);

        // The scratch buffer comes from the tracker and is overwritten on every call.
        float[] before = changeTracker.smoothingScratch();
        System.arraycopy(disp, 0, before, 0, disp.length);

        for (int j = loJ; j <= hiJ; j++) {
            for (int i = loI; i <= hiI; i++) {
                int idx = j * GRID_SIZE + i;
                float center = before[idx];
                float sum = center * 4;
                float weight = 4;

                for (int oj = -1; oj <= 1; oj++) {
                    int sj = j + oj;
                    if (sj < 0 || sj >= GRID_SIZE) continue;
                    for (int oi = -1; oi <= 1; oi++) {
                        int si = i + oi;
                        if (si < 0 || si >= GRID_SIZE || (oi == 0 && oj == 0)) continue;
                        float w = (oi != 0 && oj != 0) ? 1 : 2;
                        sum += before[sj * GRID_SIZE + si] * w;
                        weight += w;
                    }
                }

                float avg = sum / weight;
                // Peaks more than 0.16 above their neighbourhood are pulled in harder. Example:
                // centre 0.5 with all eight neighbours 0.1 gives avg (2.0 + 0.8 + 0.4) / 16 = 0.2,
                // blend 0.32, result 0.404.
                float blend = center > avg + 0.16f ? 0.32f : 0.18f;
                float smoothed = center + (avg - center) * blend;
                disp[idx] = SculptGridChangeTracker.sanitizeDisplacement(smoothed);
                // Smoothed border samples are copied to neighbour faces as well, keeping shared
                // edges equal.
                propagateToAdjacentFaces(face, i, j, disp[idx]);
            }
        }
    }

    private record EdgeMapping(Direction face, int i, int j) {}

    /**
     * Maps a sample on a face's i = 0 edge to the matching sample on the neighbour face; for
     * example UP (0, j) matches WEST (j, 0).
     */
    private EdgeMapping getLeftEdgeMapping(Direction face, int j) {
        int maxIdx = GRID_SIZE - 1;
        return switch (face) {
            case UP -> new EdgeMapping(Direction.WEST, j, 0);
            case DOWN -> new EdgeMapping(Direction.WEST, maxIdx - j, maxIdx);
            case NORTH -> new EdgeMapping(Direction.WEST, maxIdx, j);
            case SOUTH -> new EdgeMapping(Direction.EAST, maxIdx, j);
            case EAST -> new EdgeMapping(Direction.SOUTH, maxIdx, j);
            case WEST -> new EdgeMapping(Direction.NORTH, maxIdx, j);
        };
    }

    private EdgeMapping getRightEdgeMapping(Direction face, int j) {
        int maxIdx = GRID_SIZE - 1;
        return switch (face) {
            case UP -> new EdgeMapping(Direction.EAST, maxIdx - j, 0);
            case DOWN -> new EdgeMapping(Direction.EAST, j, maxIdx);
            case NORTH -> new EdgeMapping(Direction.EAST, 0, j);
            case SOUTH -> new EdgeMapping(Direction.WEST, 0, j);
            case EAST -> new EdgeMapping(Direction.NORTH, 0, j);
            case WEST -> new EdgeMapping(Direction.SOUTH, 0, j);
        };
    }

    private EdgeMapping getTopEdgeMapping(Direction face, int i) {
        int maxIdx = GRID_SIZE - 1;
        return switch (face) {
            case UP -> new EdgeMapping(Direction.SOUTH, i, 0);
            case DOWN -> new EdgeMapping(Direction.NORTH, maxIdx - i, maxIdx);
            case NORTH -> new EdgeMapping(Direction.UP, maxIdx - i, 0);
            case SOUTH -> new EdgeMapping(Direction.UP, i, maxIdx);
            case EAST -> new EdgeMapping(Direction.UP, maxIdx, maxIdx - i);
            case WEST -> new EdgeMapping(Direction.UP, 0, i);
        };
    }

    private EdgeMapping getBottomEdgeMapping(Direction face, int i) {
        int maxIdx = GRID_SIZE - 1;
        return switch (face) {
            case UP -> new EdgeMapping(Direction.NORTH, maxIdx - i, 0);
            case DOWN -> new EdgeMapping(Direction.SOUTH, i, maxIdx);
            case NORTH -> new EdgeMapping(Direction.DOWN, maxIdx - i, maxIdx);
            case SOUTH -> new EdgeMapping(Direction.DOWN, i, 0);
            case EAST -> new EdgeMapping(Direction.DOWN, maxIdx, i);
            case WEST -> new EdgeMapping(Direction.DOWN, 0, maxIdx - i);
        };
    }

    /**
     * Publishes immediately; nothing is collected for a batch.
     */
    private void setChangedAndNotify(boolean invalidateCollision) {
        publishOrCollectSculptUpdate(
                invalidateCollision, false, 0L, 0L);
    }

    private SculptVolumeBatchPacket.Entry publishOrCollectSculptUpdate(
            boolean invalidateCollision, boolean collectVolumePatch) {
        return publishOrCollectSculptUpdate(invalidateCollision, collectVolumePatch, 0L, 0L);
    }

    /**
     * On the server it sends one of three kinds of update. A pending full sync goes out as a
     * snapshot entry when collecting, otherwise as a block update carrying the full tag. A pending
     * volume patch is returned or sent as a volume delta. Otherwise, for snow or an inactive
     * volume, face-grid patches are sent. On the client it only refreshes smooth terrain. It
     * returns an entry only when collecting a volume change.
     */
    private SculptVolumeBatchPacket.Entry publishOrCollectSculptUpdate(
            boolean invalidateCollision, boolean collectVolumePatch, long diagnosticSession,
            long diagnosticCorrelation) {
        // setChanged comes first, so the change is saved even when there is no level or nothing
        // ends up sent.
        setChanged();
        if (level == null) {
            return null;
        }
        level.blockEntityChanged(getBlockPos());
        if (invalidateCollision) {
            invalidateSurfaceCollision();
        }
        if (level instanceof ServerLevel serverLevel) {
            if (changeTracker.fullSyncRequired() || sculptVolume.fullSyncRequired()) {
                // Collecting a snapshot requires a non-snow block with a known original; otherwise
                // this falls back to the block update below.
                SculptVolumeField.NetworkSnapshot snapshot = collectVolumePatch && !isSnowOverlay()
                        && originalState != null ? sculptVolume.networkSnapshot() : null;
                if (snapshot != null) {
                    SculptVolumeBatchPacket.Entry entry = SculptVolumeBatchPacket.Entry.fullSnapshot(
                            getBlockPos(), originalState, ensureVolumeEpoch(), snapshot.revision(),
                            snapshot.patch());
                    changeTracker.fullSyncCompleted();
                    sculptVolume.fullSyncCompleted();
                    return entry;
                }
                BlockState state = getBlockState();
                // sendBlockUpdated leads clients to receive getUpdatePacket, whose tag is the full
                // saveAdditional output.
                level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_ALL);
                // Both trackers are marked synced, because the full tag carries grids and volume
                // together.
                changeTracker.fullSyncCompleted();
                sculptVolume.fullSyncCompleted();
            } else {
                SculptVolumeField.Patch volumePatch = isSnowOverlay() ? null : sculptVolume.drainPatch();
                if (volumePatch != null) {
                    SculptVolumeBatchPacket.Entry entry = new SculptVolumeBatchPacket.Entry(
                            getBlockPos(), ensureVolumeEpoch(), sculptVolume.revision(), volumePatch);
                    if (collectVolumePatch) {
                        return entry;
                    }
                    PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(getBlockPos()),
                            new SculptVolumeDeltaPacket(entry.pos(), (byte) 1,
                                    entry.epoch(), entry.revision(), entry.patch()));
                } else if (isSnowOverlay() || !sculptVolume.isActive()) {
                    SculptGridChangeTracker.Patch[] patches = changeTracker.drainPatches(faceDisplacements);
                    if (patches.length > 0) {
                        PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(getBlockPos()),
                                new SculptGridDeltaPacket(getBlockPos(),
                                        isSnowOverlay() ? (byte) 2 : (byte) 1,
                                        changeTracker.revision(), patches, diagnosticSession, diagnosticCorrelation));
                    }
                }
            }
        } else if (level.isClientSide()) {
            notifySmoothTerrain();
        }
        return null;
    }
 
    public synchronized void flushSculptUpdate() {
        flushSculptUpdate(true);
    }

    /**
     * Publishes only when there are pending or full-sync changes. Volume changes count only for
     * non-snow blocks, since snow overlays never use the volume.
     */
    public synchronized void flushSculptUpdate(long diagnosticSession, long diagnosticCorrelation) {
        if ((!isSnowOverlay() && (sculptVolume.hasPendingChanges()
                || sculptVolume.fullSyncRequired()))
                || changeTracker.hasPendingChanges()
                || changeTracker.fullSyncRequired()) {
            publishOrCollectSculptUpdate(true, false,
                    diagnosticSession, diagnosticCorrelation);
        }
    }

    public synchronized void flushSculptUpdateWithoutCollisionInvalidation() {
        flushSculptUpdate(false);
    }

    /**
     * Returns an entry for the caller to batch. It returns null when nothing is pending, and also
     * when the update went out directly as a grid patch or a block update.
     */
    public synchronized SculptVolumeBatchPacket.Entry flushSculptUpdateForBatchWithoutCollisionInvalidation() {
        if ((!isSnowOverlay() && (sculptVolume.hasPendingChanges()
                || sculptVolume.fullSyncRequired()))
                || changeTracker.hasPendingChanges()
                || changeTracker.fullSyncRequired()) {
            return publishOrCollectSculptUpdate(false, true);
        }
        return null;
    }

    /**
     * Collects a volume update for a leveling batch without calling setChanged or sending
     * anything; the caller ships the entry. Snow overlays, the client, and a block without a known
     * original yield null. Grid-only changes with no volume patch also yield null.
     */
    synchronized SculptVolumeBatchPacket.Entry collectLevelingBatchSculptUpdate() {
        if (isSnowOverlay() || !sculptVolume.hasPendingChanges() && !sculptVolume.fullSyncRequired()
                && !changeTracker.hasPendingChanges() && !changeTracker.fullSyncRequired()) {
            return null;
        }
        markLevelingBatchPersistenceDirty();
        if (!(level instanceof ServerLevel) || originalState == null) return null;
        if (changeTracker.fullSyncRequired() || sculptVolume.fullSyncRequired()) {
            SculptVolumeField.NetworkSnapshot snapshot = sculptVolume.networkSnapshot();
            if (snapshot == null) return null;
            SculptVolumeBatchPacket.Entry entry = SculptVolumeBatchPacket.Entry.fullSnapshot(
                    getBlockPos(), originalState, ensureVolumeEpoch(), snapshot.revision(), snapshot.patch());
            changeTracker.fullSyncCompleted(); sculptVolume.fullSyncCompleted();
            return entry;
        }
        SculptVolumeField.Patch volumePatch = sculptVolume.drainPatch();
        if (volumePatch == null) return null;
        return new SculptVolumeBatchPacket.Entry(getBlockPos(), ensureVolumeEpoch(),
                sculptVolume.revision(), volumePatch);
    }
    /**
     * Builds a batch entry describing this block's removal, carrying its original state, epoch and
     * current volume revision.
     */
    public synchronized SculptVolumeBatchPacket.Entry removalEntryForBatch() {
        if (isSnowOverlay() || originalState == null) return null;
        return SculptVolumeBatchPacket.Entry.removal(getBlockPos(), originalState,
                ensureVolumeEpoch(), sculptVolume.revision());
    }
    private void flushSculptUpdate(boolean invalidateCollision) {
        if ((!isSnowOverlay() && (sculptVolume.hasPendingChanges()
                || sculptVolume.fullSyncRequired()))
                || changeTracker.hasPendingChanges()
                || changeTracker.fullSyncRequired()) {
            setChangedAndNotify(invalidateCollision);
        }
    }

    /**
     * Client entry point for a volume delta; also invalidates nearby collision.
     */
    public synchronized SculptVolumeField.ApplyResult applyServerVolumeDelta(long epoch, long revision,
                                                                             SculptVolumeField.Patch patch) {
        return applyServerVolumeDelta(epoch, revision, patch, true);
    }

    public synchronized SculptVolumeField.ApplyResult applyServerVolumeDeltaForBatch(long epoch, long revision,
                                                                                      SculptVolumeField.Patch patch) { return applyServerVolumeDelta(epoch, revision, patch, false); }
    /**
     * A delta is applied only to a known, matching epoch; a zero or different epoch gives GAP.
     * Results other than CHANGED return without touching caches; a change schedules a deferred
     * visual refresh rather than an immediate remesh.
     */
    private SculptVolumeField.ApplyResult applyServerVolumeDelta(long epoch, long revision, SculptVolumeField.Patch patch, boolean invalidateCollision) {
        if (isSnowOverlay()) return SculptVolumeField.ApplyResult.STALE;
        if (epoch == 0L || volumeEpoch == 0L || epoch != volumeEpoch) {
            return SculptVolumeField.ApplyResult.GAP;
        }
        SculptVolumeField.ApplyResult result = sculptVolume.applyServerPatch(revision, patch);
        if (result != SculptVolumeField.ApplyResult.CHANGED) return result;
        markDerivedDataDirty();
        if (invalidateCollision) invalidateSurfaceCollision();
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
    /**
     * Installs a full volume snapshot. Within the same epoch, an older revision than the active
     * field's is STALE. A different epoch or original state is accepted and adopted even when the
     * volume data itself is unchanged, in which case CHANGED is still reported.
     */
    private SculptVolumeField.ApplyResult applyServerVolumeSnapshot(BlockState snapshotOriginalState, long epoch, long revision, SculptVolumeField.Patch patch, boolean invalidateCollision) {
        if (isSnowOverlay() || snapshotOriginalState == null || epoch == 0L || revision < 0L) {
            return SculptVolumeField.ApplyResult.GAP;
        }
        boolean sameEpoch = volumeEpoch != 0L && volumeEpoch == epoch;
        if (sameEpoch && sculptVolume.isActive() && revision < sculptVolume.revision()) {
            return SculptVolumeField.ApplyResult.STALE;
        }
        // BlockState instances are shared per state, so identity comparison detects a different
        // original.
        boolean metadataChanged = volumeEpoch != epoch || originalState != snapshotOriginalState;
        SculptVolumeField.ApplyResult result = sculptVolume.applyServerSnapshot(revision, patch);
        if (result == SculptVolumeField.ApplyResult.GAP) return result;
        volumeEpoch = epoch;
        originalState = snapshotOriginalState;
        // The snapshot supersedes any grid resync request.
        changeTracker.fullSyncCompleted();
        if (!metadataChanged && result != SculptVolumeField.ApplyResult.CHANGED) return result;
        markDerivedDataDirty();
        if (invalidateCollision) invalidateSurfaceCollision();
        ClientSculptVolumeSync.deferVisualRefresh(this);
        return SculptVolumeField.ApplyResult.CHANGED;
    }
    public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(long revision, SculptGridChangeTracker.Patch[] patches) {
        return applyServerDelta(revision, patches, true);
    }

    /**
     * Applies face-grid patches from the server. Snow compression is clamped again after every
     * attempt, even when nothing changed.
     */
    public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(long revision, SculptGridChangeTracker.Patch[] patches, boolean notifyTerrain) {
        SculptGridChangeTracker.ApplyResult result = changeTracker.applyServerPatches(faceDisplacements, revision, patches);
        if (isSnowOverlay()) sanitizeSnowCompressionGrid();
        if (result != SculptGridChangeTracker.ApplyResult.CHANGED) {
            return result;
        }
        markDerivedDataDirty();
        invalidateSurfaceCollision();
        if (notifyTerrain) {
            notifySmoothTerrain();
        }
        return result;
    }

    /**
     * Replaces this entity's data with a stored image, but only on the server, and only when the
     * tag's id, position, original state, epoch and volume snapshot all match what the caller
     * expects. After decoding it checks the loaded state once more and, on success, forces full
     * syncs of both grid and volume.
     */
    synchronized boolean applyDetachedOwnershipImage(
            CompoundTag exactTag,
            SculptVolumeField.PersistentSnapshot snapshot,
            BlockState expectedOriginal,
            long expectedEpoch) {
        if (!(level instanceof ServerLevel)
                || isSnowOverlay()
                || exactTag == null
                || exactTag.isEmpty()
                || snapshot == null
                || expectedOriginal == null
                || expectedOriginal.isAir()
                || expectedEpoch == 0L
                || !exactTag.contains("id", Tag.TAG_STRING)
                || !"objanim:shovel_sculpted_block"
                .equals(exactTag.getString("id"))
                || exactTag.getInt("x") != getBlockPos().getX()
                || exactTag.getInt("y") != getBlockPos().getY()
                || exactTag.getInt("z") != getBlockPos().getZ()
                || !exactTag.contains("OrigState", Tag.TAG_COMPOUND)
                || !NbtUtils.writeBlockState(expectedOriginal)
                .equals(exactTag.getCompound("OrigState"))
                || exactTag.getLong("CarveVolumeEpoch") != expectedEpoch
                || !SculptVolumeField.tagMatchesPersistentSnapshot(
                exactTag, snapshot)) {
            return false;
        }

        // Decode through the regular load path.
        loadAdditional(exactTag.copy(), level.registryAccess());
        if (isSnowOverlay()
                || volumeEpoch != expectedEpoch
                || !expectedOriginal.equals(originalState)
                || !sculptVolume.matchesPersistentSnapshot(snapshot)) {
            return false;
        }

        sculptVolume.requireFullSync();
        changeTracker.requireFullSync();
        markDerivedDataDirty();
        setChanged();
        invalidateSurfaceCollision();
        return true;
    }

    @Override
    protected synchronized void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Snow overlays always persist the normalised snow state, not the raw field.
        BlockState persistedOriginal = isSnowOverlay() ? snowOriginalState() : originalState;
        if (persistedOriginal != null) {
            tag.put(NBT_ORIG, NbtUtils.writeBlockState(persistedOriginal));
        }
        tag.putLong(NBT_REVISION, changeTracker.revision());
        if (!isSnowOverlay()) {
            // Saving assigns an epoch if there was none, so every saved or synced non-snow tag has
            // a nonzero epoch.
            tag.putLong(NBT_VOLUME_EPOCH, ensureVolumeEpoch());
            tag.putInt(NBT_STABILITY_VERSION, stabilityVersion);
        } else {
            // Removing these keys keeps snow tags free of volume metadata even if the tag passed
            // in already held them.
            tag.remove(NBT_VOLUME_EPOCH);
            tag.remove(NBT_STABILITY_VERSION);
        }
        if (isSnowOverlay()) {
            tag.putInt(NBT_SNOW_VERSION, SNOW_FORMAT_VERSION);
            // Snow compression is quantised to one byte per sample, 289 bytes in all, relative to
            // the current layer count.
            byte[] encoded = new byte[GRID_SIZE * GRID_SIZE];
            float[] top = faceDisplacements.get(Direction.UP);
            int layers = snowLayers();
            for (int i = 0; i < encoded.length; i++) {
                encoded[i] = SnowCompressionMath.encodeCompression(layers, top[i]);
            }
            tag.putByteArray(NBT_SNOW_COMPRESSION, encoded);
            ensureSnowMaterialLedger();
            tag.putInt(NBT_SNOW_MATERIAL_EIGHTHS, snowMaterialEighths);
            tag.putFloat(NBT_SNOW_LOOSE_FILL, snowLooseFillVolume);
        } else {
            // Face grids are written only while they are the source of truth; once the volume is
            // active, it alone is saved and the old grid key is removed.
            if (!sculptVolume.isActive()) {
                CompoundTag gridsTag = new CompoundTag();
                for (Direction d : DIRECTIONS) {
                    float[] arr = faceDisplacements.get(d);
                    int[] rawBits = new int[arr.length];
                    for (int i = 0; i < arr.length; i++) {
                        // Raw float bits make the stored grids round-trip exactly.
                        rawBits[i] = Float.floatToRawIntBits(
                                SculptGridChangeTracker.sanitizeDisplacement(arr[i]));
                    }
                    gridsTag.putIntArray(d.getName(), rawBits);
                }
                tag.put(NBT_GRIDS, gridsTag);
            } else {
                tag.remove(NBT_GRIDS);
            }
            sculptVolume.save(tag);
        }
    }

    /**
     * Rebuilds all state from a tag, both when loading from disk and when a network update is
     * accepted. Flags and grids are reset first, so anything missing from the tag reads as flat or
     * unset.
     */
    @Override
    protected synchronized void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        legacyVolumeNeedsSave = false;
        volumeEpochNeedsSave = false;
        originalState = null;
        if (tag.contains(NBT_ORIG)) {
            originalState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(NBT_ORIG));
        }
        // Without the dedicated snow block, a vanilla snow original marks a generic snow overlay.
        legacySnowOverlay = !(getBlockState().getBlock() instanceof SnowSculptedBlock)
                && originalState != null && (originalState.is(Blocks.SNOW)
                || originalState.is(Blocks.POWDER_SNOW)
                || originalState.is(Blocks.SNOW_BLOCK)
                && hasLegacySnowOverlayPayload(tag));
        long loadedVolumeEpoch = isSnowOverlay() ? 0L : tag.getLong(NBT_VOLUME_EPOCH);
        volumeEpoch = loadedVolumeEpoch;
        // Snow overlays always have version 1; a negative stored value is raised to 0.
        stabilityVersion = isSnowOverlay() ? 1
                : Math.max(0, tag.getInt(NBT_STABILITY_VERSION));
        // A missing epoch reads as 0; flag it so onLoad assigns and persists one.
        if (!isSnowOverlay() && loadedVolumeEpoch == 0L) volumeEpochNeedsSave = true;
        cachedMeshDirty = true;
        cachedShapeDirty = true;
        changeTracker.setRevision(tag.getLong(NBT_REVISION));
        // Pending local patches are dropped because the loaded revision now defines the state.
        changeTracker.clearPending();
        if (isSnowOverlay() && !SnowSculptedBlock.isVanillaSoftSnow(originalState)) {
            originalState = SnowSculptedBlock.vanillaStateFor(getBlockState());
        } else if (isSnowOverlay()) {
            originalState = SnowSculptedBlock.vanillaStateFor(originalState);
        }
        for (Direction direction : DIRECTIONS) {
            float[] values = faceDisplacements.get(direction);
            if (values != null) Arrays.fill(values, 0.0F);
        }
        CompoundTag gridsTag = tag.contains(NBT_GRIDS, Tag.TAG_COMPOUND)
                ? tag.getCompound(NBT_GRIDS) : null;
        if (isSnowOverlay()) {
            // A missing material count loads as -1, so ensureSnowMaterialLedger reseeds it from
            // the layers.
            snowMaterialEighths = tag.contains(NBT_SNOW_MATERIAL_EIGHTHS, Tag.TAG_INT)
                    ? tag.getInt(NBT_SNOW_MATERIAL_EIGHTHS) : -1;
            snowLooseFillVolume = tag.contains(NBT_SNOW_LOOSE_FILL, Tag.TAG_FLOAT)
                    ? tag.getFloat(NBT_SNOW_LOOSE_FILL) : 0.0F;
            ensureSnowMaterialLedger();
            int layers = snowLayers();
            float[] top = faceDisplacements.get(Direction.UP);
            Arrays.fill(top, 0.0F);
            int snowVersion = tag.getInt(NBT_SNOW_VERSION);
            if (snowVersion >= SNOW_FORMAT_VERSION && tag.contains(NBT_SNOW_COMPRESSION, Tag.TAG_BYTE_ARRAY)) {
                byte[] encoded = tag.getByteArray(NBT_SNOW_COMPRESSION);
                for (int i = 0; i < Math.min(encoded.length, top.length); i++) {
                    top[i] = SnowCompressionMath.decodeCompression(layers, encoded[i]);
                }
            } else if (snowVersion == 1 && tag.contains(NBT_SNOW_COMPRESSION, Tag.TAG_BYTE_ARRAY)) {
                byte[] encoded = tag.getByteArray(NBT_SNOW_COMPRESSION);
                for (int i = 0; i < Math.min(encoded.length, top.length); i++) {
                    top[i] = SnowCompressionMath.decodeLegacyV1Compression(layers, encoded[i]);
                }
            } else if (gridsTag != null) {
                Arrays.fill(top, 0.0F);
            }
        } else if (gridsTag != null) {
            for (Direction direction : DIRECTIONS) {
                loadLegacyFace(gridsTag, direction, faceDisplacements.get(direction));
            }
        }
        // A tag without encoded volume falls back to migrating the loaded face grids. Its
        // full-sync flag is cleared, and legacyVolumeNeedsSave records whether migration happened
        // so onLoad can save it.
        if (!isSnowOverlay() && !sculptVolume.load(tag)) {
            legacyVolumeNeedsSave = sculptVolume.migrateLegacyFaces(faceDisplacements, GRID_SIZE);
            sculptVolume.fullSyncCompleted();
        }
        if (isSnowOverlay()) sanitizeSnowCompressionGrid();
        cachedMeshData = null;
        cachedMeshDirty = true;
    }

    /**
     * && binds tighter than ||: a grid compound counts as snow payload only when the tag has no
     * volume epoch.
     */
    private static boolean hasLegacySnowOverlayPayload(CompoundTag tag) {
        return tag.contains(NBT_SNOW_VERSION) || tag.contains(NBT_SNOW_COMPRESSION)
                || tag.contains(NBT_SNOW_MATERIAL_EIGHTHS)
                || tag.contains(NBT_GRIDS, Tag.TAG_COMPOUND)
                && !tag.contains(NBT_VOLUME_EPOCH);
    }

    @Override
    public synchronized void onLoad() {
        super.onLoad();
        if (level == null) {
            return;
        }
        // Only the server assigns epochs to migrated or epoch-less data and marks it for saving;
        // both flags are cleared on either side.
        if (!level.isClientSide() && (legacyVolumeNeedsSave || volumeEpochNeedsSave)) {
            ensureVolumeEpoch(); setChanged();
        }
        legacyVolumeNeedsSave = false;
        volumeEpochNeedsSave = false;
        // Only non-snow blocks on a server level continue to the reconciliation scheduling below.
        if (level.isClientSide() || isSnowOverlay() || !(level instanceof ServerLevel serverLevel)) return;
        SurfaceZeroCarrierRetirement.scheduleLoadedZeroCarrier(
                serverLevel, worldPosition, getBlockState(), this, (byte) 1);
        SculptStabilityReconciliation.enqueueLoaded(
                serverLevel, worldPosition, getBlockState(), this, (byte) 1);
    }

    /**
     * Reads either format of stored grid: an int array of raw float bits, or a list of floats.
     * Shorter data leaves the remaining samples at their current values; extra entries are
     * ignored.
     */
    private static void loadLegacyFace(CompoundTag gridsTag, Direction direction, float[] target) {
        if (target == null) {
            return;
        }
        if (gridsTag.contains(direction.getName(), Tag.TAG_INT_ARRAY)) {
            int[] rawBits = gridsTag.getIntArray(direction.getName());
            for (int i = 0; i < Math.min(rawBits.length, target.length); i++) {
                target[i] = SculptGridChangeTracker.sanitizeDisplacement(Float.intBitsToFloat(rawBits[i]));
            }
        } else if (gridsTag.contains(direction.getName(), Tag.TAG_LIST)) {
            ListTag list = gridsTag.getList(direction.getName(), Tag.TAG_FLOAT);
            for (int i = 0; i < Math.min(list.size(), target.length); i++) {
                target[i] = SculptGridChangeTracker.sanitizeDisplacement(list.getFloat(i));
            }
        }
    }

    /**
     * Clamps each top sample to the range allowed by the current layer count and clears side
     * faces.
     */
    private void sanitizeSnowCompressionGrid() {
        if (!isSnowOverlay()) {
            return;
        }
        int layers = snowLayers();
        float[] top = faceDisplacements.get(Direction.UP);
        if (top != null) for (int i = 0; i < top.length; i++) {
            top[i] = SnowCompressionMath.sanitizeCompression(layers, top[i]);
        }
        clearSnowSideFaces();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Reuses the save format, so a full sync can assign a new epoch just like a disk save.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Decides acceptance and snapshot kind before loading, using the entity's current snow
        // status.
        boolean accepted = shouldAcceptNetworkVolumeSnapshot(tag);
        boolean volumeSnapshot = accepted && !isSnowOverlay() && SculptVolumeField.hasEncodedVolume(tag);
        if (accepted) {
            loadAdditional(tag, provider);
            invalidateSurfaceCollision();
        }
        // Replay volume deltas that were queued for this block entity.
        SculptVolumeDeltaPacket.replayPending(this);
        // Volume snapshots refresh visuals later through the sync helper; other accepted tags
        // notify the smooth terrain manager right away.
        if (volumeSnapshot) ClientSculptVolumeSync.deferVisualRefresh(this);
        else if (accepted) notifySmoothTerrain();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            boolean accepted = shouldAcceptNetworkVolumeSnapshot(tag);
            boolean volumeSnapshot = accepted && !isSnowOverlay()
                    && SculptVolumeField.hasEncodedVolume(tag);
            if (accepted) {
                loadAdditional(tag, provider);
                invalidateSurfaceCollision();
            }
            SculptVolumeDeltaPacket.replayPending(this);
            if (volumeSnapshot) ClientSculptVolumeSync.deferVisualRefresh(this);
            else if (accepted) notifySmoothTerrain();
        }
    }

    /**
     * Snow overlays and entities without a level accept every tag. Otherwise the decision is made
     * by SculptDetachedOwnershipRecoverySync from both epochs, both revisions and the
     * forced-recovery marker.
     */
    private boolean shouldAcceptNetworkVolumeSnapshot(CompoundTag tag) {
        if (level == null || isSnowOverlay()) return true;
        long incomingEpoch = tag.getLong(NBT_VOLUME_EPOCH);
        return SculptDetachedOwnershipRecoverySync.acceptsSnapshot(
                level.isClientSide(), sculptVolume.isActive(), volumeEpoch,
                sculptVolume.revision(), incomingEpoch,
                SculptVolumeField.encodedRevision(tag),
                SculptDetachedOwnershipRecoverySync.isForcedRecoverySnapshot(tag));
    }

    /**
     * Snow overlays have no surface-net collision, so only other blocks clear the shared cache
     * around this position.
     */
    private void invalidateSurfaceCollision() {
        if (level != null && !isSnowOverlay()) {
            SurfaceNetCollisionCache.invalidateAround(level, getBlockPos());
        }
    }

    /**
     * Client only. Snow overlays and sculpted blocks use different refresh entry points, and any
     * exception from the manager is swallowed.
     */
    private void notifySmoothTerrain() {
        if (level != null && level.isClientSide()) {
            try {
                BlockPos pos = getBlockPos();
                SmoothTerrainManager manager = SmoothTerrainManager.get();
                if (isSnowOverlay()) {
                    manager.onSnowOverlayDataChanged(level, pos);
                } else {
                    manager.onBlockEntityDataChanged(level, pos);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
