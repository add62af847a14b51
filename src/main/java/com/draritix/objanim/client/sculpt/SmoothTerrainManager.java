package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.client.api.SurfaceTerrainRevisionApi;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side owner of smooth terrain: the sculpt mode, the rebuild requests that follow block,
 * block-entity, snow-overlay and chunk changes, and their dispatch to vanilla's section compiles.
 *
 * <p>A change bumps the {@link SmoothMeshCache} revision of every section whose density sources
 * reach the block at once, so an in-flight compile of the old data fails its fence, and queues a
 * {@link PendingRebuild} that {@link #tick()} later marks dirty in the render sections.
 */
public final class SmoothTerrainManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SmoothTerrainManager");

    /** Master switch for smooth terrain rendering. */
    public static volatile boolean enabled = true;
    public static volatile SculptMode sculptMode = SculptMode.SURFACE_HIGH;
    private static volatile boolean debugNoCull;

    /** Requests dispatched per client tick. */
    private static final int MAX_DISPATCH_PER_TICK = 48;
    /** Ticks a non-urgent request waits, so a burst of edits to one section coalesces. */
    private static final int DEBOUNCE_TICKS = 2;
    /** A section that stays unmapped is retried this often before its request is dropped. */
    private static final int MAX_ATTEMPTS = 40;
    /** Requests within this many sections of the camera move to the near lanes. */
    private static final int NEAR_SECTIONS = 3;
    private static final int MAX_NEAR_PROMOTIONS_PER_TICK = 256;

    private static final SmoothTerrainManager INSTANCE = new SmoothTerrainManager();

    public enum SculptMode {
        /** Sculpted blocks draw their own per-block meshes; no Surface Nets. */
        BLOCKY("Blocky"),
        /** Surface Nets at block resolution. */
        SURFACE_LOW("Surface Nets (Low)"),
        /** Surface Nets with the fine active-volume meshes and per-vertex material samples. */
        SURFACE_HIGH("Surface Nets (High)");

        private final String displayName;

        SculptMode(String displayName) {
            this.displayName = displayName;
        }
    }

    /** Why a section is rebuilt; the scheduler gives each kind its own lane. */
    public enum RebuildKind {
        MUTATION,
        GAP,
        LIFECYCLE
    }

    /** One queued section rebuild; the instance in {@code pendingRebuilds} is the live one. */
    static final class PendingRebuild {
        private final long key;
        private final RebuildKind kind;
        private final boolean urgent;
        private final long queuedAt;
        private volatile boolean nearPriority;
        private volatile long lastAttemptTick = Long.MIN_VALUE;
        private int attempts;

        PendingRebuild(long key, RebuildKind kind, boolean urgent, long queuedAt) {
            this.key = key;
            this.kind = kind;
            this.urgent = urgent;
            this.queuedAt = queuedAt;
        }

        long key() { return key; }
        RebuildKind kind() { return kind; }
        boolean urgent() { return urgent; }
        boolean nearPriority() { return nearPriority; }
        long lastAttemptTick() { return lastAttemptTick; }
        long queuedAt() { return queuedAt; }

        /** True only on the first promotion. */
        boolean promoteNear() {
            if (nearPriority) return false;
            nearPriority = true;
            return true;
        }

        /** Whether a new request for the same section should replace this one. */
        private boolean weakerThan(PendingRebuild other) {
            if (other.urgent && !urgent) return true;
            return other.kind.ordinal() < kind.ordinal();
        }
    }

    private final ConcurrentHashMap<Long, PendingRebuild> pendingRebuilds = new ConcurrentHashMap<>();
    private final SmoothTerrainRebuildScheduler pendingRebuildScheduler = new SmoothTerrainRebuildScheduler();
    /** Client tick of the last sculpt edit per section, read by the mesh capture policy. */
    private final ConcurrentHashMap<Long, Long> lastSculptEditTicks = new ConcurrentHashMap<>();
    private volatile long clientTick;
    private Level trackedLevel;

    private SmoothTerrainManager() {
    }

    public static SmoothTerrainManager get() {
        return INSTANCE;
    }

    // -- Modes and switches ----------------------------------------------------------------

    public static boolean isSurfaceNetsMode() {
        return enabled && (sculptMode == SculptMode.SURFACE_LOW || sculptMode == SculptMode.SURFACE_HIGH);
    }

    public static boolean isSurfaceHighMode() {
        return enabled && sculptMode == SculptMode.SURFACE_HIGH;
    }

    /** Cycles Blocky, Surface Low, Surface High and rebuilds every loaded section. */
    public static void toggleSculptMode() {
        SculptMode[] modes = SculptMode.values();
        sculptMode = modes[(sculptMode.ordinal() + 1) % modes.length];
        LOGGER.info("[SmoothTerrain] Sculpt mode: {}", sculptMode.displayName);
        forceAllChunksRebuild();
    }

    public static String getCurrentModeName() {
        return sculptMode.displayName;
    }

    /** The debug view also emits the back faces of every Surface Net quad. */
    public static void toggleDebugNoCull() {
        debugNoCull = !debugNoCull;
        SmoothMeshCache.clearAll();
    }

    public static boolean isDebugNoCull() {
        return debugNoCull;
    }

    /** Drops every cached mesh and asks the level renderer to recompile all sections. */
    public static void forceAllChunksRebuild() {
        SmoothMeshCache.clearAll();
        SmoothChunkMeshBuilder.clearSectionScanCache();
        INSTANCE.clearPending();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    public static void initializeBrushes() {
        BrushMaskRegistry.initialize();
    }

    // -- Tick ------------------------------------------------------------------------------

    /** Client tick: promotes requests near the camera and marks due sections dirty. */
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            if (trackedLevel != null) clear();
            return;
        }
        // A level switch normally clears through SmoothMeshCache.beginLevel; this catches the rest.
        if (trackedLevel != null && level != trackedLevel) clear();
        trackedLevel = level;
        long now = ++clientTick;
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        SmoothChunkMeshBuilder.updateLodCamera(camera.x, camera.y, camera.z,
                minecraft.options.getEffectiveRenderDistance());
        if (!isSurfaceNetsMode()) {
            if (!pendingRebuilds.isEmpty()) clearPending();
            return;
        }
        promoteNearCamera(camera);
        for (int dispatched = 0; dispatched < MAX_DISPATCH_PER_TICK; dispatched++) {
            PendingRebuild request = pendingRebuildScheduler.pollNext(pendingRebuilds, now, DEBOUNCE_TICKS);
            if (request == null) break;
            dispatch(minecraft, level, request, now);
        }
    }

    private void promoteNearCamera(Vec3 camera) {
        int camX = SectionPos.blockToSectionCoord(camera.x);
        int camY = SectionPos.blockToSectionCoord(camera.y);
        int camZ = SectionPos.blockToSectionCoord(camera.z);
        int promoted = 0;
        for (PendingRebuild request : pendingRebuilds.values()) {
            if (promoted >= MAX_NEAR_PROMOTIONS_PER_TICK) break;
            if (request.nearPriority()) continue;
            long key = request.key();
            if (Math.abs(SectionPos.x(key) - camX) <= NEAR_SECTIONS
                    && Math.abs(SectionPos.y(key) - camY) <= NEAR_SECTIONS
                    && Math.abs(SectionPos.z(key) - camZ) <= NEAR_SECTIONS) {
                pendingRebuildScheduler.promoteNear(request);
                promoted++;
            }
        }
    }

    private void dispatch(Minecraft minecraft, Level level, PendingRebuild request, long now) {
        long key = request.key();
        SectionPos section = SectionPos.of(key);
        if (!isSectionLoaded(level, section)) {
            pendingRebuilds.remove(key, request);
            return;
        }
        request.lastAttemptTick = now;
        if (RenderSectionDirtyGuard.markIfMapped(minecraft, section.x(), section.y(), section.z(),
                request.urgent())) {
            pendingRebuilds.remove(key, request);
            if (request.kind() == RebuildKind.GAP) GapRepairQueue.markSectionProcessed(section);
            return;
        }
        // An unmapped section (outside the view area for now) is retried a bounded number of times.
        if (++request.attempts < MAX_ATTEMPTS) {
            pendingRebuildScheduler.requeue(request);
        } else {
            pendingRebuilds.remove(key, request);
            if (request.kind() == RebuildKind.GAP) GapRepairQueue.markSectionProcessed(section);
        }
    }

    // -- Notifications ---------------------------------------------------------------------

    public void onBlockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        onBlockChanged(level, pos);
    }

    /** A block's density source changed; a null level stands for the client's current level. */
    public void onBlockChanged(Level level, BlockPos pos) {
        if (pos == null) return;
        Level target = level != null ? level : Minecraft.getInstance().level;
        contentChanged(target, pos, false, true, 0L, 0L);
    }

    /** A neighbour's occlusion changed: only the material choice of the surface around it. */
    public void onMaterialHaloChanged(Level level, BlockPos pos) {
        if (pos == null || !isSurfaceNetsMode()) return;
        forEachAffectedSection(pos, key -> {
            SmoothMeshCache.bumpMaterialRevision(key);
            queueRebuild(key, RebuildKind.MUTATION, false);
        });
    }

    public void onBlockEntityDataChanged(Level level, BlockPos pos) {
        onBlockEntityDataChanged(level, pos, 0L, 0L);
    }

    /** A sculpt carrier's volume or displacement changed, optionally under a diagnostic cause. */
    public void onBlockEntityDataChanged(Level level, BlockPos pos, long diagnosticSession,
            long diagnosticCorrelation) {
        if (pos == null) return;
        contentChanged(level, pos, true, true, diagnosticSession, diagnosticCorrelation);
    }

    public void onSnowOverlayDataChanged(Level level, BlockPos pos) {
        onSnowOverlayDataChanged(level, pos, 0L, 0L);
    }

    /** Snow overlays are visual only; their sections rebuild without the urgent lane. */
    public void onSnowOverlayDataChanged(Level level, BlockPos pos, long diagnosticSession,
            long diagnosticCorrelation) {
        if (pos == null) return;
        contentChanged(level, pos, false, false, diagnosticSession, diagnosticCorrelation);
    }

    /** Coalesces a batch of carrier changes: every affected section is bumped and queued once. */
    public void onBlockEntityDataBatchChanged(Level level, ArrayList<BlockPos> positions,
            long diagnosticSession, long diagnosticCorrelation) {
        if (positions == null || positions.isEmpty()) return;
        LongOpenHashSet sections = new LongOpenHashSet();
        for (BlockPos pos : positions) {
            if (pos == null) continue;
            forEachAffectedSection(pos, sections::add);
            noteSculptEdit(pos);
            SurfaceTerrainRevisionApi.publishChangedBlock(pos.getX(), pos.getZ());
            VrrwTreeShadowCompat.onTerrainChanged(level, pos);
        }
        SurfaceNetDensityField.advanceMemoEpoch();
        for (long key : sections) {
            SmoothMeshCache.bumpContentRevisionAndClearFineFragments(key);
            recordCause(key, diagnosticSession, diagnosticCorrelation);
            queueRebuild(key, RebuildKind.MUTATION, true);
        }
        FarBatchRenderer.invalidateBlocks(positions);
    }

    /**
     * Attaches a cause to sections whose geometry already matches (a confirmed prediction), so the
     * next compile of those sections reports it without a new invalidation.
     */
    public void attachDiagnosticCauseForBlock(Level level, BlockPos pos, long diagnosticSession,
            long diagnosticCorrelation) {
        if (pos == null || diagnosticCorrelation == 0L) return;
        forEachAffectedSection(pos, key -> recordCause(key, diagnosticSession, diagnosticCorrelation));
    }

    private void contentChanged(Level level, BlockPos pos, boolean sculptEdit, boolean urgent,
            long diagnosticSession, long diagnosticCorrelation) {
        SurfaceNetDensityField.advanceMemoEpoch();
        if (sculptEdit) noteSculptEdit(pos);
        forEachAffectedSection(pos, key -> {
            if (sculptEdit) SmoothMeshCache.bumpContentRevisionAndClearFineFragments(key);
            else SmoothMeshCache.bumpContentRevision(key);
            recordCause(key, diagnosticSession, diagnosticCorrelation);
            queueRebuild(key, RebuildKind.MUTATION, urgent);
        });
        SurfaceTerrainRevisionApi.publishChangedBlock(pos.getX(), pos.getZ());
        FarBatchRenderer.invalidateBlock(pos.getX(), pos.getZ());
        VrrwTreeShadowCompat.onTerrainChanged(level, pos);
    }

    private static void recordCause(long sectionKey, long diagnosticSession, long diagnosticCorrelation) {
        if (diagnosticCorrelation == 0L || !SurfaceDiagnosticApi.isActive()) return;
        SmoothChunkMeshBuilder.recordDiagnosticCause(sectionKey, diagnosticSession, diagnosticCorrelation);
    }

    private void noteSculptEdit(BlockPos pos) {
        long now = clientTick;
        forEachAffectedSection(pos, key -> lastSculptEditTicks.put(key, now));
    }

    /** Client tick of the last sculpt edit reaching the section, or Long.MIN_VALUE when unknown. */
    long lastSculptEditTick(long sectionKey) {
        Long tick = lastSculptEditTicks.get(sectionKey);
        return tick == null ? Long.MIN_VALUE : tick;
    }

    long currentClientTick() {
        return clientTick;
    }

    /**
     * Every section whose density sources (local blocks -3..19) reach the block. Example: block
     * 19 is local 3 of section 1 and local 19 of section 0, so both rebuild.
     */
    private static void forEachAffectedSection(BlockPos pos, java.util.function.LongConsumer action) {
        int minX = minAffectedSection(pos.getX());
        int maxX = maxAffectedSection(pos.getX());
        int minY = minAffectedSection(pos.getY());
        int maxY = maxAffectedSection(pos.getY());
        int minZ = minAffectedSection(pos.getZ());
        int maxZ = maxAffectedSection(pos.getZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    action.accept(SectionPos.asLong(x, y, z));
                }
            }
        }
    }

    private static int minAffectedSection(int block) {
        return Math.ceilDiv(block - (SurfaceNetBoundaryPolicy.DENSITY_SOURCE_MAX_EXCLUSIVE - 1), 16);
    }

    private static int maxAffectedSection(int block) {
        return Math.floorDiv(block - SurfaceNetBoundaryPolicy.DENSITY_SOURCE_MIN, 16);
    }

    // -- Chunk lifecycle ---------------------------------------------------------------------

    /**
     * A new chunk changes which section owns the halo cells along its border, so the smoothable
     * neighbourhood of each of its smoothable sections is rebuilt.
     */
    public void onClientChunkAttached(ClientLevel level, int chunkX, int chunkZ, int minSectionY,
            int maxSectionY, BitSet smoothableSections) {
        queueLifecycleNeighbours(chunkX, chunkZ, minSectionY, maxSectionY, smoothableSections);
    }

    /** The neighbours take over the halo cells of the unloaded chunk; its own requests go. */
    public void onClientChunkDetached(ClientLevel level, int chunkX, int chunkZ, int minSectionY,
            int maxSectionY, BitSet smoothableSections) {
        Iterator<PendingRebuild> it = pendingRebuilds.values().iterator();
        while (it.hasNext()) {
            long key = it.next().key();
            if (SectionPos.x(key) == chunkX && SectionPos.z(key) == chunkZ) it.remove();
        }
        lastSculptEditTicks.keySet().removeIf(key -> SectionPos.x(key) == chunkX && SectionPos.z(key) == chunkZ);
        queueLifecycleNeighbours(chunkX, chunkZ, minSectionY, maxSectionY, smoothableSections);
    }

    private void queueLifecycleNeighbours(int chunkX, int chunkZ, int minSectionY, int maxSectionY,
            BitSet smoothableSections) {
        if (!isSurfaceNetsMode() || smoothableSections == null) return;
        for (int bit = smoothableSections.nextSetBit(0); bit >= 0; bit = smoothableSections.nextSetBit(bit + 1)) {
            int sectionY = minSectionY + bit;
            for (int dy = -1; dy <= 1; dy++) {
                int y = sectionY + dy;
                if (y < minSectionY || y > maxSectionY) continue;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        queueRebuild(SectionPos.asLong(chunkX + dx, y, chunkZ + dz), RebuildKind.LIFECYCLE,
                                false);
                    }
                }
            }
        }
    }

    /**
     * The live lifecycle request of a section whose vanilla compile is being set up, or null. A
     * current publication of that compile retires it.
     */
    PendingRebuild captureLifecycleCompileTicket(SectionPos section) {
        if (section == null) return null;
        PendingRebuild request = pendingRebuilds.get(section.asLong());
        return request != null && request.kind() == RebuildKind.LIFECYCLE ? request : null;
    }

    /** Removes the ticket only while it is still the live request of the section. */
    void retireLifecycleCompileTicket(SectionPos section, PendingRebuild ticket) {
        if (section == null || ticket == null) return;
        pendingRebuilds.remove(section.asLong(), ticket);
    }

    /**
     * Called by the compile fence when a finished compile turned out stale. The request is only
     * queued for the level it was compiled for and while the section is still loaded.
     */
    public void requestUrgentCompileReplacement(Level expectedLevel, SectionPos section) {
        Minecraft minecraft = Minecraft.getInstance();
        if (expectedLevel == null || section == null || minecraft.level != expectedLevel) return;
        if (!isSectionLoaded(expectedLevel, section)) return;
        queueCompileReplacement(section);
    }

    private void queueCompileReplacement(SectionPos section) {
        queueRebuild(section.asLong(), RebuildKind.MUTATION, true);
    }

    /** GapRepairQueue reports a section whose mesh showed holes. */
    public void queueRebuildFromGap(SectionPos section) {
        if (section == null) return;
        queueRebuild(section.asLong(), RebuildKind.GAP, false);
    }

    /**
     * One live request per section. A stronger request (urgent, or a more important kind)
     * replaces a weaker one; the replaced instance is skipped by the scheduler because it is no
     * longer live.
     */
    private PendingRebuild queueRebuild(long key, RebuildKind kind, boolean urgent) {
        PendingRebuild request = new PendingRebuild(key, kind, urgent, clientTick);
        while (true) {
            PendingRebuild existing = pendingRebuilds.putIfAbsent(key, request);
            if (existing == null) {
                pendingRebuildScheduler.enqueue(request);
                return request;
            }
            if (!existing.weakerThan(request)) return existing;
            if (pendingRebuilds.replace(key, existing, request)) {
                pendingRebuildScheduler.enqueue(request);
                return request;
            }
        }
    }

    private static boolean isSectionLoaded(Level level, SectionPos section) {
        return section.y() >= level.getMinSection()
                && section.y() < level.getMaxSection()
                && LoadedChunkAccess.hasFullChunk(level, section.x(), section.z());
    }

    /** Number of sections waiting for a rebuild. */
    int pendingRebuildCount() {
        return pendingRebuilds.size();
    }

    private void clearPending() {
        pendingRebuilds.clear();
        pendingRebuildScheduler.clear();
    }

    /** Forgets all requests and edit ticks, e.g. when the level changes. */
    public void clear() {
        clearPending();
        lastSculptEditTicks.clear();
        trackedLevel = null;
        GapRepairQueue.clearQueue();
    }
}
