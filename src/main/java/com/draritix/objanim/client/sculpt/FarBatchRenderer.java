/*
 * Builds and draws low-detail terrain for distant 64×64-block regions in Surface-Nets mode, one
 * height-field mesh per region, during the after-solid-blocks render stage. Each frame on the
 * render thread, manageAndRender evicts distant regions, uploads finished builds, spends a bounded
 * budget on live sampling and disk-grid preparation, resubmits dirty or mode-changed regions, and
 * then draws every visible region. A request moves from submitBuild to one of two places: live
 * point sampling on the render thread, or a disk read on a worker that feeds CLIENT_PREP_QUEUE for
 * block-id and sprite resolution. From there a worker builds the mesh (saving live grids first),
 * and applyCompleted uploads the result from COMPLETED. REGIONS, the PENDING ticket map and
 * BUILD_EPOCH are shared by all stages, and each stage rechecks requestCurrent so superseded work
 * is dropped. Columns already covered by full-detail sections are sunk or hidden per frame by
 * updateHandover.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.world.LoadedChunkAccess;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Far-terrain renderer for Surface-Nets mode.
 *
 * <p>Each Far region is 64×64 blocks (4×4 sections, aligned to the section
 * grid). A complete 17×17 height/color/light grid is sampled on the render
 * thread (or loaded from the disk cache) before the region mesh is built on a
 * worker. Freshly sampled grids are saved to the disk cache, and every request
 * carries epoch, ticket and generation fences through sampling, storage and
 * upload.</p>
 *
 * <p>The mesh is drawn as quads through the sequential index buffer with face
 * culling disabled, with skirts along each column group's edges and a
 * per-column index-range mask that sinks or hides columns already covered by
 * real smooth sections. Textured mode uses the same geometry with block-atlas
 * UVs. Vertices are region-local; the whole region shares one camera-relative
 * model matrix.</p>
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class FarBatchRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("FarBatch");

    /** Size of one Far region in sections (4×4 = 64×64 blocks). */
    public static final int REGION_SECTIONS = 4;
    /**
     * Region edge in blocks: 4 sections × 16 = 64.
     */
    private static final int REGION_BLOCKS = REGION_SECTIONS * 16;
    /** Source cell size: 4×4 blocks, 16×16 cells per region. */
    private static final int STEP = 4;
    /**
     * Sample points per axis: 64 / 4 + 1 = 17. The extra point gives the last cell its far corner,
     * so a full grid holds 17 × 17 = 289 samples.
     */
    private static final int GRID = REGION_BLOCKS / STEP + 1;
    /** Sub-areas per axis (4 → each covers one section-length 16×16 area). */
    private static final int CELLS_PER_COL = REGION_SECTIONS;
    /**
     * Number of column groups, 4 × 4 = 16, each covering one section footprint. Bit c of the
     * per-frame masks and pair c of columnRanges refer to group c.
     */
    private static final int COLS = CELLS_PER_COL * CELLS_PER_COL;
    /** Far mesh lift over the sampled block: opaque surfaces, and fluid
     *  surfaces. */
    private static final float SURFACE_LIFT = 0.7F;
    private static final float FLUID_SURFACE_LIFT = 1.0F;
    /** Drop applied to columns drawn sunken while they hand over to full meshes. */
    private static final float SUNKEN_DROP = 2.5F;
    /** Skirt wall extends this far below the lower corner. */
    private static final float SKIRT_DEPTH = 12.0F;
    /** Per-column hand-over hysteresis: a column hands over to its full mesh
     *  only after N consecutive covered frames *and* at least MIN_MS since the
     *  first one. */
    private static final int HANDOVER_FRAMES = 3;
    private static final long HANDOVER_MIN_MS = 100L;
    /** Regions that built empty re-check after this long. */
    private static final long EMPTY_RETRY_MS = 2000L;
    /** Upload throttle: each applied build uploads on the render thread, so cap
     *  it per frame. */
    private static final int MAX_UPLOADS_PER_FRAME = 8;
    /** Live point samples per frame; all world reads stay on the client thread. */
    private static final int MAX_LIVE_SAMPLES_PER_FRAME = 72;
    /**
     * Time budget for live sampling, 0.8 ms per frame. The sample-count cap and this deadline both
     * apply, and whichever is reached first ends the loop.
     */
    private static final long MAX_LIVE_CAPTURE_NS = 800_000L;
    /**
     * Disk-loaded grids whose block ids and sprites are resolved on the render thread per frame.
     * Stale grids dropped from the queue do not use up this count.
     */
    private static final int MAX_DISK_PREPARES_PER_FRAME = 4;

    // ---- toggles (commands can flip these live) ----------------------------
    /** Draws line boxes around the known regions. */
    public static volatile boolean DEBUG_BOXES = false;
    /** Skip texturing (position-color) for the fastest possible variant. */
    public static volatile boolean FLAT_DEBUG = false;
    /** Textured (position-color-tex-lightmap) Far rendering; off selects the
     *  leash-shaded untextured variant. Ignored while FLAT_DEBUG is set. */
    public static volatile boolean TEXTURED = true;

    /** Mode of a build / buffer, derived from the settings flags. */
    private static int currentMode() {
        // Mode 0 is position-color, mode 1 is color plus lightmap, and mode 2 is textured. Regions
        // and results remember the mode they were built for, so flipping a toggle makes existing
        // buffers mismatch and triggers rebuilds.
        return FLAT_DEBUG ? 0 : (TEXTURED ? 2 : 1);
    }

    // ---- stats -------------------------------------------------------------
    private static volatile int lastFrameDraws;
    /**
     * Counters that only feed statusLine.
     */
    private static final java.util.concurrent.atomic.AtomicLong buildsTotal = new java.util.concurrent.atomic.AtomicLong();
    /**
     * One counter per reason a build was submitted: dirty or mode change, new region, disk-to-live
     * upgrade, or retry of an empty region.
     */
    private static final java.util.concurrent.atomic.AtomicLong subDirty = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong subNew = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong subDiskUpgrade = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong subEmptyRetry = new java.util.concurrent.atomic.AtomicLong();
    /** Quads actually emitted into builds (post corner gating). */
    private static final java.util.concurrent.atomic.AtomicLong cellsEmittedTotal = new java.util.concurrent.atomic.AtomicLong();
    /** Cells skipped because a corner has no surface sample. */
    private static final java.util.concurrent.atomic.AtomicLong cellsSkipHeightTotal = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Two daemon worker threads just below normal priority. They run disk loads, grid saves and
     * mesh building; world state is never read on them.
     */
    private static final ExecutorService BUILD_POOL = Executors.newFixedThreadPool(2, task -> {
        Thread t = new Thread(task, "objanim-farbatch-builder");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Region key mapped to the newest ticket issued for it. Work counts only while its ticket is
     * the stored value. Removals use remove(key, ticket), so an older request can never clear a
     * newer one's entry.
     */
    private static final Map<Long, Long> PENDING = new ConcurrentHashMap<>();
    /**
     * Ticket source; each submitBuild takes the next value, so a newer request always has a larger
     * ticket.
     */
    private static final AtomicLong NEXT_TICKET = new AtomicLong();
    /**
     * Captures waiting for render-thread sampling. Only the head advances, so regions are sampled
     * one after another, each resuming at its cursor across frames.
     */
    private static final ConcurrentLinkedQueue<LiveCapture> LIVE_CAPTURE_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Disk-loaded grids waiting for the render thread to reparse block ids and resolve sprite UVs
     * before meshing.
     */
    private static final ConcurrentLinkedQueue<PreparedGrid> CLIENT_PREP_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Finished builds, with a mesh or empty, waiting for applyCompleted to upload them on the
     * render thread.
     */
    private static final ConcurrentLinkedQueue<BuildResult> COMPLETED = new ConcurrentLinkedQueue<>();
    /** Incremented by world/settings resets; stale async completions therefore
     * belong to older requests and can neither refill the current map nor upload. */
    private static final AtomicLong BUILD_EPOCH = new AtomicLong();
    /**
     * Known regions, keyed by the same packing as FarRegion.key. Regions are added by the draw
     * loop and removed by eviction or clearAll.
     */
    private static final Map<Long, FarRegion> REGIONS = new ConcurrentHashMap<>();
    /**
     * Level seen last frame; a different instance triggers clearAll and a fresh store context.
     */
    private static ClientLevel lastLevel;
    /**
     * Store context for lastLevel, reused by submissions and invalidations while the level stays
     * the same. It starts out built from a null level.
     */
    private static FarRegionStore.Context lastStoreContext = new FarRegionStore.Context(null);

    /** no-op kept for callers; handover is fully dynamic per frame. */
    public static void onSectionFarStateChanged(int secX, int secZ) {}

    /**
     * Per-region state, mostly touched on the render thread. dirty and activeRequest are volatile
     * because failRequest, which can run on a worker, also writes them.
     */
    private static final class FarRegion {
        final int regX, regZ;
        final long key;
        VertexBuffer vb;
        /** Flat [firstQuad, quadCount] pairs, 16 groups in column order (cx*4+cz). */
        int[] columnRanges;
        /** Per-column mesh top in section units, used by the handover check. */
        int[] colSurfSecY;
        /**
         * Index count of the uploaded mesh (quads × 6). It sizes the sequential index buffer bound
         * before drawing.
         */
        int totalIndexCount;
        /** Handover tracking: consecutive fully-covered frames + since-ms. */
        final byte[] colFullFrames = new byte[COLS];
        final long[] colFullSince = new long[COLS];
        /** Per-group bitmask: column still normal / already sunken. Updated every
         *  frame by the handover check. */
        int colNormalMask, colSunkenMask;
        /**
         * Total quad count of the mesh, skirts included. Interior regions draw this many quads in
         * a single call.
         */
        int normalQuads;
        /**
         * Lowest and highest valid sampled block heights; they bound the frustum test box
         * vertically.
         */
        int minSurfY, maxSurfY;
        volatile boolean dirty;
        /**
         * Set when the disk had no usable grid. It stops an unloaded region from resubmitting
         * until markRegionDirty or a live empty-retry clears it; applyCompleted only ever sets it.
         */
        boolean diskMissing;
        /** VB came from the disk cache, not live sampling. */
        boolean fromDisk;
        /**
         * lastSubmitMs drives the 2.5 s heartbeat for non-dirty submissions. builtAtMs records
         * when the last result was applied and drives the empty-region retry.
         */
        long lastSubmitMs, builtAtMs;
        /**
         * A value of -1 matches no mode, so a region that never got a buffer is never drawn.
         */
        int mode = -1;
        /** Newest live/disk/build lifecycle owner. Every stage checks this fence
         *  before publishing data or replacing the OpenGL buffer. */
        volatile BuildRequest activeRequest;

        FarRegion(int regX, int regZ) {
            this.regX = regX;
            this.regZ = regZ;
            // regX goes in the low 32 bits, masked so sign extension cannot overwrite the high
            // half, and regZ goes in the high 32 bits. For example, regX = -1 and regZ = 2 give
            // 0x2FFFFFFFF; applyCompleted recovers -1 with (int) key and 2 with key >> 32.
            this.key = (long) regX & 0xFFFFFFFFL | ((long) regZ << 32);
        }

        /**
         * Releases the GPU buffer and nulls it, so the draw loop skips the region until a new
         * upload arrives.
         */
        void free() {
            if (vb != null) {
                vb.close();
                vb = null;
            }
        }
    }

    /**
     * Output of one build, carrying the request's ticket, epoch and generation so applyCompleted
     * can recheck them. The mesh and backing belong to the result until it is uploaded or
     * discarded.
     */
    private static final class BuildResult {
        final long key, ticket, epoch, generation;
        final FarRegionStore.Context storeContext;
        final int mode;
        final MeshData mesh;
        final ByteBufferBuilder backing;
        final int[] columnRanges;
        final int[] colSurfSecY;
        final int totalIndexCount;
        final boolean diskMissing;
        final boolean fromDisk;
        /**
         * Filled in after construction only for non-empty meshes; empty results leave them at 0.
         */
        int minSurfY, maxSurfY, normalQuads;

        BuildResult(long key, long ticket, long epoch, long generation,
                    FarRegionStore.Context storeContext, int mode, MeshData mesh,
                    ByteBufferBuilder backing, int[] columnRanges, int[] colSurfSecY,
                    int totalIndexCount, boolean diskMissing, boolean fromDisk) {
            this.key = key;
            this.ticket = ticket;
            this.epoch = epoch;
            this.generation = generation;
            this.storeContext = storeContext;
            this.mode = mode;
            this.mesh = mesh;
            this.backing = backing;
            this.columnRanges = columnRanges;
            this.colSurfSecY = colSurfSecY;
            this.totalIndexCount = totalIndexCount;
            this.diskMissing = diskMissing;
            this.fromDisk = fromDisk;
        }

        /**
         * Frees the native mesh and builder memory of any result that will not be uploaded.
         */
        void discard() {
            if (mesh != null) mesh.close();
            if (backing != null) backing.close();
        }
    }

    /**
     * Cancel flag of one request. cancelRequest sets it while holding the fence's lock, and the
     * live-grid save holds the same lock and rechecks first. So once cancelRequest returns, no
     * save for that request is running or can start.
     */
    private static final class RequestFence {
        volatile boolean cancelled;
    }

    /**
     * Everything a stage needs, captured at submission: the level, the build height floor (minY),
     * the store context and its generation, the mode, and the region object itself, which lets
     * requestCurrent detect a replaced region.
     */
    private record BuildRequest(ClientLevel level, FarRegion region, RequestFence fence,
                                long key, long ticket, long epoch, int regX, int regZ,
                                int mode, int minY, FarRegionStore.Context storeContext,
                                long generation) {}

    /**
     * A complete 17×17 grid ready for meshing; fromDisk tells the worker to skip saving it back to
     * the store.
     */
    private record PreparedGrid(BuildRequest request, FarRegionStore.GridData data,
                                boolean fromDisk) {}

    /** Incremental main-thread capture state; no completed grid enters a worker
     * until every one of the 289 points was sampled here on the client thread. */
    private static final class LiveCapture {
        final BuildRequest request;
        /**
         * Stays private to this capture until it is handed to a worker after the last sample.
         */
        final FarRegionStore.GridData data = new FarRegionStore.GridData(GRID);
        final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        final int baseX;
        final int baseZ;
        /**
         * The last grid line (i = 16, at base + 64) is clamped to base + 63, so every sample stays
         * inside this region's own chunks.
         */
        final int maxSampleX;
        final int maxSampleZ;
        /**
         * Index of the next point, from 0 to 288, read row-major: i = cursor / 17 and j = cursor %
         * 17.
         */
        int cursor;

        LiveCapture(BuildRequest request) {
            this.request = request;
            this.baseX = request.regX * REGION_BLOCKS;
            this.baseZ = request.regZ * REGION_BLOCKS;
            this.maxSampleX = baseX + REGION_BLOCKS - 1;
            this.maxSampleZ = baseZ + REGION_BLOCKS - 1;
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private FarBatchRenderer() {}

    // ================= public API / commands ================================

    public static String statusLine() {
        // Builds the one-line diagnostic that manageAndRender logs every 10 s; it counts regions
        // that currently hold a GPU buffer.
        int nonEmpty = 0;
        for (FarRegion r : REGIONS.values()) {
            if (r.vb != null) nonEmpty++;
        }
        return "enabled=" + SmoothChunkMeshBuilder.FAR_BATCH_ENABLED
                + " aktiv=" + SmoothChunkMeshBuilder.farBatchActive()
                + " rdSec=" + SmoothChunkMeshBuilder.FAR_BATCH_RD_SEC
                + " fernSicht=" + SmoothChunkMeshBuilder.FAR_VIEW_SECS
                + " radius=" + SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS
                + " camValid=" + SmoothChunkMeshBuilder.isLodCamValid()
                + " regions=" + REGIONS.size()
                + " mitMesh=" + nonEmpty
                + " pending=" + PENDING.size()
                + " uploadQueue=" + COMPLETED.size()
                + " drawsLetzterFrame=" + lastFrameDraws
                + " builds=" + buildsTotal.get()
                + " sub[dirty=" + subDirty.get() + " neu=" + subNew.get() + " diskUp=" + subDiskUpgrade.get()
                + " leerRetry=" + subEmptyRetry.get() + "] zellenEmittiert=" + cellsEmittedTotal.get()
                + " skipHoehe=" + cellsSkipHeightTotal.get()
                + " modus=" + (FLAT_DEBUG ? "flat" : (TEXTURED ? "tex" : "color"));
    }

    /**
     * Rebuilds every region in place; existing buffers keep drawing until replacements arrive.
     * Results already in COMPLETED are left there, and applyCompleted discards them because their
     * epoch no longer matches.
     */
    public static void resetRegions() {
        // Supersede first so no in-flight builder can publish stale results.
        BUILD_EPOCH.incrementAndGet();
        for (FarRegion region : REGIONS.values()) {
            // Cancels the fence and clears the region's pending ticket, so queued captures, disk
            // reads and builds fail requestCurrent.
            cancelRequest(region);
        }
        PENDING.clear();
        LIVE_CAPTURE_QUEUE.clear();
        CLIENT_PREP_QUEUE.clear();
        // Rebuild in place next frame.
        for (FarRegion r : REGIONS.values()) {
            // Because dirty is set, next frame's submitBuild bypasses the heartbeat and the
            // pending check.
            r.dirty = true;
        }
    }

    /**
     * Cached UVs point into the previous atlas layout, so they are dropped before every region is
     * rebuilt and resolves sprites again.
     */
    public static void onAtlasChanged() {
        SPRITE_UV_CACHE.clear();
        resetRegions();
    }

    // ================= render path =========================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Terrain always renders in SURFACE_NETS mode; wrong mode ⇒ drop state.
        if (!SmoothChunkMeshBuilder.farBatchActive() || !SmoothTerrainManager.enabled
                || !SmoothTerrainManager.isSurfaceNetsMode()) {
            // Leaving the supported mode frees all regions, buffers and queued work once; later
            // frames return early while REGIONS stays empty.
            if (!REGIONS.isEmpty()) {
                clearAll();
            }
            return;
        }
        // Management, uploads and drawing all happen in the after-solid-blocks stage; debug boxes
        // are drawn after translucent blocks, and only while toggled on.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            manageAndRender(event);
        } else if (DEBUG_BOXES && event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            renderDebugBoxes(event);
        }
    }

    private static void manageAndRender(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        // A new level instance invalidates every region and request, and the store context is
        // captured again for it.
        if (level != lastLevel) {
            clearAll();
            lastLevel = level;
            lastStoreContext = FarRegionStore.captureContext(level);
        }
        // Mutation is owned by the single render/client thread.
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        // floorDiv rounds toward negative infinity, so x = -1 lands in section -1, not 0.
        int camSecX = Math.floorDiv((int) Math.floor(cam.x), SectionPos.SECTION_SIZE);
        int camSecZ = Math.floorDiv((int) Math.floor(cam.z), SectionPos.SECTION_SIZE);
        int nearR = SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS;
        int rdSec = mc.options.getEffectiveRenderDistance();
        // Far drawing reaches at least the vanilla render distance and further when FAR_VIEW_SECS
        // is larger.
        int viewSec = Math.max(rdSec, SmoothChunkMeshBuilder.FAR_VIEW_SECS);

        int camRegX = Math.floorDiv(camSecX, REGION_SECTIONS);
        int camRegZ = Math.floorDiv(camSecZ, REGION_SECTIONS);
        // Region radius of the draw loop; for example viewSec = 32 gives 32 / 4 + 1 = 9. Eviction
        // uses regReach + 1, so regions one step outside the loop are kept.
        int regReach = viewSec / REGION_SECTIONS + 1;
        // Evict regions well outside the view distance.
        Iterator<Map.Entry<Long, FarRegion>> it = REGIONS.entrySet().iterator();
        while (it.hasNext()) {
            FarRegion r = it.next().getValue();
            // Chebyshev distance in region units. An evicted region's request is cancelled before
            // its buffer is freed and the entry removed.
            if (Math.abs(r.regX - camRegX) > regReach + 1 || Math.abs(r.regZ - camRegZ) > regReach + 1) {
                cancelRequest(r);
                r.free();
                it.remove();
            }
        }

        // Finished builds are uploaded first, so results completed since the last frame are drawn
        // this frame; then queued captures and disk grids advance.
        applyCompleted();
        processClientBuildInputs(level);

        // Resubmit dirty regions and built regions whose mode changed.
        int mode = currentMode();
        for (FarRegion reg : REGIONS.values()) {
            if (reg.dirty || (reg.vb != null && reg.mode != mode)) {
                // A region counts as live only when all 16 of its chunks are fully loaded;
                // otherwise it is rebuilt from disk.
                boolean live = chunksLoaded(level, reg.regX, reg.regZ);
                // An unloaded region whose disk data is known to be missing waits for an
                // invalidation or for its chunks to load.
                if (!live && reg.diskMissing) {
                    continue;
                }
                subDirty.incrementAndGet();
                // Mode-only changes are not dirty, so submitBuild's heartbeat and pending check
                // limit them to one request in flight.
                submitBuild(level, reg, mode, live);
            }
        }

        // ---- render ---------------------------------------------------------
        ShaderInstance shader = switch (mode) {
            // Each shader matches the vertex format buildMesh uses for that mode: position-color
            // for 0, position-color-tex-lightmap for 2 and position-color-lightmap for 1.
            case 0 -> GameRenderer.getPositionColorShader();
            case 2 -> GameRenderer.getRendertypeTextShader();
            default -> GameRenderer.getRendertypeLeashShader();
        };
        // Shaders can still be missing early on; nothing is drawn then.
        if (shader == null) {
            return;
        }

        // Far meshes depth-test with LEQUAL and write depth against what is already drawn.
        // Blending is off, and culling is off because opposite skirts (west and east, north and
        // south) are wound the same way and so face the same side.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        if (mode != 0) {
            // Lightmap-using modes need the light texture layer on; it is turned off again after
            // the loop.
            mc.gameRenderer.lightTexture().turnOnLightLayer();
        }
        if (mode == 2) {
            // Textured mode samples the block atlas on unit 0, matching the UVs from
            // resolveSpriteUv.
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        }
        // The previous fog range is saved so it can be restored after drawing.
        float savedFogStart = RenderSystem.getShaderFogStart();
        float savedFogEnd = RenderSystem.getShaderFogEnd();
        // Far regions beyond the vanilla render distance get fog pushed out to
        // the far view distance (not in flat mode).
        boolean fogOverride = viewSec > rdSec && mode != 0;
        if (fogOverride) {
            float end = viewSec * 16.0F;
            RenderSystem.setShaderFogStart(end * 0.80F);
            RenderSystem.setShaderFogEnd(end);
        }

        Matrix4f proj = event.getProjectionMatrix();
        Matrix4f baseMv = event.getModelViewMatrix();
        Frustum frustum = event.getFrustum();

        // One timestamp per frame for handover timing and empty-region retries.
        long nowMs = System.currentTimeMillis();
        int draws = 0;
        // Scans the square of regions around the camera; this is also where unseen regions get
        // created.
        for (int regX = camRegX - regReach; regX <= camRegX + regReach; regX++) {
            for (int regZ = camRegZ - regReach; regZ <= camRegZ + regReach; regZ++) {
                int loSecX = regX * REGION_SECTIONS;
                int hiSecX = loSecX + REGION_SECTIONS - 1;
                int loSecZ = regZ * REGION_SECTIONS;
                int hiSecZ = loSecZ + REGION_SECTIONS - 1;
                // Render regions by near-edge distance (any column) so the whole
                // far↔full seam ring gets meshes.
                int nearestX = Math.max(loSecX, Math.min(hiSecX, camSecX));
                int nearestZ = Math.max(loSecZ, Math.min(hiSecZ, camSecZ));
                int nearestCheby = Math.max(Math.abs(nearestX - camSecX), Math.abs(nearestZ - camSecZ));
                // Regions whose nearest section lies beyond the view distance are neither created
                // nor drawn.
                if (nearestCheby > viewSec) {
                    continue;
                }
                long key = (long) regX & 0xFFFFFFFFL | ((long) regZ << 32);
                FarRegion r = REGIONS.get(key);
                // A new region is registered and submitted at once; it draws nothing until its
                // first result is uploaded.
                if (r == null) {
                    boolean live = chunksLoaded(level, regX, regZ);
                    r = new FarRegion(regX, regZ);
                    REGIONS.put(key, r);
                    subNew.incrementAndGet();
                    submitBuild(level, r, mode, live);
                } else if (r.fromDisk && !r.dirty && chunksLoaded(level, regX, regZ)) {
                    // Disk-built region whose chunks are now loaded: rebuild live.
                    subDiskUpgrade.incrementAndGet();
                    // Not dirty, so the heartbeat and pending check in submitBuild limit this
                    // upgrade to one request every 2.5 s until a live result clears fromDisk.
                    submitBuild(level, r, mode, true);
                } else if (r.vb == null && !r.dirty
                        && nowMs - r.builtAtMs > EMPTY_RETRY_MS) {
                    // A region with no buffer is retried once the 2 s window has passed since its
                    // last applied result.
                    boolean live = chunksLoaded(level, regX, regZ);
                    if (live) {
                        // Re-check live chunks so a region that first built
                        // empty can pick up real geometry.
                        r.diskMissing = false;
                        subEmptyRetry.incrementAndGet();
                        submitBuild(level, r, mode, true);
                    } else if (!r.diskMissing) {
                        subEmptyRetry.incrementAndGet();
                        submitBuild(level, r, mode, false);
                    }
                }
                // Nothing is drawn until the region holds a buffer built for the current mode, so
                // after a mode flip the region is hidden until it is rebuilt.
                if (r.vb == null || r.mode != mode) {
                    continue;
                }
                // Regions beyond the near band need no handover logic: every
                // column is drawn at normal height.
                int farthestX = Math.abs(loSecX - camSecX) > Math.abs(hiSecX - camSecX) ? loSecX : hiSecX;
                int farthestZ = Math.abs(loSecZ - camSecZ) > Math.abs(hiSecZ - camSecZ) ? loSecZ : hiSecZ;
                int farthestCheby = Math.max(Math.abs(farthestX - camSecX), Math.abs(farthestZ - camSecZ));
                // Handover band edge in sections: nearR + 3. For example nearR = 8 gives 11, so
                // regions whose nearest section is more than 11 sections away skip the per-column
                // checks.
                int boundaryOut = nearR + 2 + 1;
                boolean interiorFar = nearestCheby > boundaryOut;
                if (!interiorFar) {
                    updateHandover(r, loSecX, loSecZ, nowMs);
                } else {
                    // Resetting the counters makes hysteresis start fresh when the region
                    // re-enters the band; every column is drawn at normal height.
                    Arrays.fill(r.colFullFrames, (byte) 0);
                    r.colNormalMask = 0xFFFF;
                    r.colSunkenMask = 0;
                }
                if (frustum != null) {
                    // The world-space box spans from 13 blocks below the lowest sample to 2 above
                    // the highest, leaving room for the skirts below and the surface lift above.
                    AABB box = new AABB(regX * (double) REGION_BLOCKS,
                            r.minSurfY - SKIRT_DEPTH - 1.0, regZ * (double) REGION_BLOCKS,
                            regX * (double) REGION_BLOCKS + REGION_BLOCKS,
                            r.maxSurfY + 2.0, regZ * (double) REGION_BLOCKS + REGION_BLOCKS);
                    if (!frustum.isVisible(box)) {
                        continue;
                    }
                }
                // Every column has already handed over to full meshes, so the region draws
                // nothing.
                if (r.colNormalMask == 0 && r.colSunkenMask == 0) {
                    continue;
                }
                // Counts regions with at least one draw call; the total is reported as the last
                // frame's draw count.
                if (drawRegionRanges(r, baseMv, proj, shader, cam, interiorFar)) draws++;
            }
        }

        lastFrameDraws = draws;
        if (fogOverride) {
            RenderSystem.setShaderFogStart(savedFogStart);
            RenderSystem.setShaderFogEnd(savedFogEnd);
        }
        // Logs the status line at most once every 10 s.
        if (nowMs - lastStatusLogMs > 10000L) {
            lastStatusLogMs = nowMs;
            LOGGER.info("[FarBatch] {}", statusLine());
        }
        // Undoes the light layer and culling changes; the depth settings are left as set.
        if (mode != 0) {
            mc.gameRenderer.lightTexture().turnOffLightLayer();
        }
        RenderSystem.enableCull();
    }

    /**
     * Per-column hand-over hysteresis: a column whose surface section has a
     * full-detail mesh is drawn sunken until {@code colFullFrames[c]} reaches
     * {@link #HANDOVER_FRAMES} and {@link #HANDOVER_MIN_MS} have passed, then
     * it is no longer drawn. Columns without a full mesh stay at normal height
     * and reset the counter.
     */
    private static void updateHandover(FarRegion r, int loSecX, int loSecZ, long nowMs) {
        // Without column heights, handover cannot be judged, so all 16 columns stay normal.
        if (r.colSurfSecY == null) {
            r.colNormalMask = 0xFFFF;
            r.colSunkenMask = 0;
            return;
        }
        int normalMask = 0;
        int sunkenMask = 0;
        for (int c = 0; c < COLS; c++) {
            // Column order matches buildMesh, where c = cx * 4 + cz; for example c = 6 gives cx =
            // 1 and cz = 2.
            int secX = loSecX + (c >> 2);
            int secZ = loSecZ + (c & 3);
            int secY = r.colSurfSecY[c]; // highest mesh corner of the column
            // If a build is recorded for the section, the column counts as full when the value has
            // bit 4 clear. With no record, the column counts as full unless farBatchHidesSection
            // reports the section hidden.
            Integer built = SmoothChunkMeshBuilder.builtLodFor(SectionPos.asLong(secX, secY, secZ));
            boolean full = built != null
                    ? (built & 4) == 0
                    : !SmoothChunkMeshBuilder.farBatchHidesSection(secX, secY, secZ);
            // An uncovered column restarts its hysteresis and is drawn at normal height.
            if (!full) {
                r.colFullFrames[c] = 0;
                normalMask |= 1 << c;
                continue;
            }
            // The first covered frame records when coverage began.
            if (r.colFullFrames[c] == 0) {
                r.colFullSince[c] = nowMs;
            }
            // Saturates at 127 so a long-covered column cannot wrap back to a negative count.
            if (r.colFullFrames[c] < Byte.MAX_VALUE) {
                r.colFullFrames[c]++;
            }
            // Both conditions must hold. For example, covered frames at 0, 16 and 33 ms reach 3
            // frames but stay sunken until 100 ms have passed. A handed-over column is left out of
            // both masks and is not drawn.
            boolean handed = r.colFullFrames[c] >= HANDOVER_FRAMES
                    && nowMs - r.colFullSince[c] >= HANDOVER_MIN_MS;
            if (!handed) {
                sunkenMask |= 1 << c;
            }
        }
        r.colNormalMask = normalMask;
        r.colSunkenMask = sunkenMask;
    }

    /** Draws the surviving column groups; returns true if any group was drawn.
     *  @param all region beyond the near band: draw every quad at normal
     *  height. */
    private static boolean drawRegionRanges(FarRegion r, Matrix4f baseMv, Matrix4f proj,
                                            ShaderInstance shader, Vec3 cam, boolean all) {
        // Vertices are region-local in x and z but absolute in y. The translation uses the region
        // origin minus the camera, computed in double before the cast to keep precision at large
        // coordinates.
        double originX = r.regX * (double) REGION_BLOCKS;
        double originZ = r.regZ * (double) REGION_BLOCKS;
        Matrix4f mv = new Matrix4f(baseMv);
        mv.translate((float) (originX - cam.x), (float) (-cam.y), (float) (originZ - cam.z));

        // Quads are drawn through the shared sequential index buffer at 6 indices per quad, so
        // quad n starts at index 6n; it is bound for the region's full index count.
        r.vb.bind();
        RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        seq.bind(r.totalIndexCount);
        int glIndexType = seq.type().asGLType;
        // Needed to turn quad offsets into byte offsets into the index buffer.
        int bytesPerIndex = seq.type() == VertexFormat.IndexType.SHORT ? 2 : 4;

        boolean drew = false;
        if (r.columnRanges == null) {
            // No column ranges: draw the whole buffer.
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, mv, proj, Minecraft.getInstance().getWindow());
            shader.apply();
            GL11.glDrawElements(GL11.GL_TRIANGLES, r.totalIndexCount, glIndexType, 0L);
            shader.clear();
            drew = true;
        } else if (all) {
            // Interior region: draw every quad at normal height in one call.
            if (r.normalQuads > 0) {
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, mv, proj, Minecraft.getInstance().getWindow());
                shader.apply();
                GL11.glDrawElements(GL11.GL_TRIANGLES, r.normalQuads * 6, glIndexType, 0L);
                shader.clear();
                drew = true;
            }
        } else {
            // Normal columns must be drawn first, because the sunken pass changes mv in place by
            // translating it down.
            if (r.colNormalMask != 0) {
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, mv, proj, Minecraft.getInstance().getWindow());
                shader.apply();
                drew |= drawMaskGroup(r, r.colNormalMask, glIndexType, bytesPerIndex);
                shader.clear();
            }
            if (r.colSunkenMask != 0) {
                // Sunken columns reuse the same vertices, shifted down 2.5 blocks by the model
                // matrix.
                mv.translate(0.0F, -SUNKEN_DROP, 0.0F);
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, mv, proj, Minecraft.getInstance().getWindow());
                shader.apply();
                drew |= drawMaskGroup(r, r.colSunkenMask, glIndexType, bytesPerIndex);
                shader.clear();
            }
        }

        VertexBuffer.unbind();
        return drew;
    }

    /** Draws the range runs selected by a 16-column bit mask, merging adjacent
     *  columns into one draw call. */
    private static boolean drawMaskGroup(FarRegion r, int mask, int glIndexType, int bytesPerIndex) {
        // An empty mask draws nothing and reports false.
        if (mask == 0) {
            return false;
        }
        boolean drew = false;
        int runFirst = -1;
        int runEnd = -1;
        // Column ranges are contiguous in column order, so consecutive visible columns merge into
        // one draw. For example, with mask bits 0, 1 and 3 set, columns 0 and 1 become one call,
        // and column 3 gets its own. A hidden or empty column ends the current run.
        for (int c = 0; c < COLS; c++) {
            int first = r.columnRanges[c * 2];
            int count = r.columnRanges[c * 2 + 1];
            boolean visible = (mask & (1 << c)) != 0 && count > 0;
            if (visible) {
                if (runFirst < 0) {
                    runFirst = first;
                }
                runEnd = first + count;
            } else if (runFirst >= 0) {
                GL11.glDrawElements(GL11.GL_TRIANGLES,
                        (runEnd - runFirst) * 6, glIndexType, (long) runFirst * 6L * bytesPerIndex);
                drew = true;
                runFirst = -1;
            }
        }
        // Flushes a run that reaches the last column.
        if (runFirst >= 0) {
            GL11.glDrawElements(GL11.GL_TRIANGLES,
                    (runEnd - runFirst) * 6, glIndexType, (long) runFirst * 6L * bytesPerIndex);
            drew = true;
        }
        return drew;
    }

    /**
     * Section and chunk coordinates coincide horizontally, so the region's 4×4 chunks are checked;
     * a single chunk that is not fully loaded makes the region non-live.
     */
    private static boolean chunksLoaded(ClientLevel level, int regX, int regZ) {
        int c0x = regX * REGION_SECTIONS;
        int c0z = regZ * REGION_SECTIONS;
        for (int cx = 0; cx < REGION_SECTIONS; cx++) {
            for (int cz = 0; cz < REGION_SECTIONS; cz++) {
                if (!LoadedChunkAccess.hasFullChunk(level, c0x + cx, c0z + cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ================= invalidation =========================================

    /**
     * Marks the Far region(s) around a changed block dirty. Blocks within one
     * cell of a region edge also invalidate the neighbouring region.
     */
    public static void invalidateBlock(int blockX, int blockZ) {
        // Also dirties the neighbour when the block lies within one 4-block cell of either edge.
        // For example blockX = -3 gives regX = -1 and lx = 61, which is at least 60, so region 0
        // is dirtied too.
        FarRegionStore.Context context = captureInvalidationContext();
        int regX = Math.floorDiv(blockX, REGION_BLOCKS);
        int regZ = Math.floorDiv(blockZ, REGION_BLOCKS);
        markRegionDirty(context, regX, regZ);
        int lx = Math.floorMod(blockX, REGION_BLOCKS);
        int lz = Math.floorMod(blockZ, REGION_BLOCKS);
        if (lx < STEP) markRegionDirty(context, regX - 1, regZ);
        if (lx >= REGION_BLOCKS - STEP) markRegionDirty(context, regX + 1, regZ);
        if (lz < STEP) markRegionDirty(context, regX, regZ - 1);
        if (lz >= REGION_BLOCKS - STEP) markRegionDirty(context, regX, regZ + 1);
    }

    /**
     * Null or empty input does nothing. The toggle chooses between per-block invalidation and
     * collecting a set of region keys first, so each affected region is marked once.
     */
    public static void invalidateBlocks(Collection<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        if (!SurfacePerformanceToggles.farInvalidationBatchEnabled()) {
            for (BlockPos position : positions) {
                if (position != null) {
                    invalidateBlock(position.getX(), position.getZ());
                }
            }
            return;
        }
        FarRegionStore.Context context = captureInvalidationContext();
        LongOpenHashSet affectedRegions = new LongOpenHashSet();
        for (BlockPos pos : positions) {
            if (pos != null) {
                FarBatchInvalidationPolicy.addAffectedRegionKeys(
                        affectedRegions, pos.getX(), pos.getZ());
            }
        }
        for (long key : affectedRegions) {
            markRegionDirty(
                    context,
                    FarBatchInvalidationPolicy.regionX(key),
                    FarBatchInvalidationPolicy.regionZ(key));
        }
    }

    /**
     * Reuses the cached context while the level is unchanged; otherwise a context is captured for
     * the current level, even if it is null.
     */
    private static FarRegionStore.Context captureInvalidationContext() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null || level != lastLevel
                ? FarRegionStore.captureContext(level)
                : lastStoreContext;
    }

    /**
     * Invalidates the region in the store, then flags the in-memory region. Clearing diskMissing
     * lets an unloaded region try the disk again.
     */
    private static void markRegionDirty(FarRegionStore.Context context, int regX, int regZ) {
        FarRegionStore.invalidate(context, regX, regZ);
        FarRegion r = REGIONS.get((long) regX & 0xFFFFFFFFL | ((long) regZ << 32));
        if (r != null) {
            r.dirty = true;
            r.diskMissing = false;
        }
    }

    // ================= building ==============================================

    private static void submitBuild(ClientLevel level, FarRegion r, int mode, boolean live) {
        // Either supersedes the region's current request or, for non-dirty calls, may return
        // without doing anything.
        long nowMs = System.currentTimeMillis();
        boolean explicitDirty = r.dirty;
        // Steady-state non-dirty retries cannot invalidate an active/queued
        // identical request. Throttle them to a 2.5s heartbeat and drop them
        // while that exact key owns a pending ticket. Explicit dirty still
        // supersedes immediately.
        if (!explicitDirty && nowMs - r.lastSubmitMs < 2500L) {
            return;
        }
        if (!explicitDirty && PENDING.containsKey(r.key)) {
            return;
        }
        if (explicitDirty && r.activeRequest != null) {
            cancelRequest(r);
        }
        // Clearing dirty here is undone by failRequest if the request dies, so a failed build is
        // retried next frame.
        r.lastSubmitMs = nowMs;
        r.dirty = false;
        long ticket = NEXT_TICKET.incrementAndGet();
        // Epoch and store generation are snapshots taken now; requestCurrent and applyCompleted
        // compare them later to reject work that has been overtaken.
        long epoch = BUILD_EPOCH.get();
        FarRegionStore.Context context = level == lastLevel ? lastStoreContext
                : FarRegionStore.captureContext(level);
        long generation = FarRegionStore.generation(context, r.regX, r.regZ);
        BuildRequest request = new BuildRequest(level, r, new RequestFence(),
                r.key, ticket, epoch, r.regX, r.regZ, mode, level.getMinBuildHeight(),
                context, generation);
        r.activeRequest = request;
        // Overwrites any older ticket for the key, so that older request fails requestCurrent at
        // its next check.
        PENDING.put(r.key, ticket);
        // Live regions are sampled on the render thread; others go straight to a worker disk read.
        if (live) {
            LIVE_CAPTURE_QUEUE.add(new LiveCapture(request));
        } else {
            submitDiskRead(request);
        }
    }

    private static void submitDiskRead(BuildRequest request) {
        // Checks before and after the load because the request can be superseded while the worker
        // reads.
        BUILD_POOL.submit(() -> {
            try {
                if (!requestCurrent(request)) {
                    failRequest(request);
                    return;
                }
                FarRegionStore.GridData data = FarRegionStore.load(
                        request.storeContext, request.regX, request.regZ,
                        request.generation, request.minY);
                if (!requestCurrent(request)) {
                    failRequest(request);
                } else if (data != null && data.grid == GRID) {
                    CLIENT_PREP_QUEUE.add(new PreparedGrid(request, data, true));
                } else {
                    // The empty result passes through applyCompleted, which clears the buffer and
                    // sets diskMissing on the region.
                    COMPLETED.add(emptyResult(request, true, true));
                }
            } catch (Throwable t) {
                failRequest(request);
                LOGGER.warn("[FarBatch] Disk-Bau fehlgeschlagen fuer Region {},{}",
                        request.regX, request.regZ, t);
            }
        });
    }

    private static void processClientBuildInputs(ClientLevel level) {
        if (!RenderSystem.isOnRenderThread()) {
            // World and block-state reads below must happen on the client thread.
            throw new IllegalStateException("far-region client snapshot outside render thread");
        }
        // Main-thread-only world/block-state reads, bounded per frame by count
        // and time; captures resume from their cursor next frame.
        int liveSamples = 0;
        long deadline = System.nanoTime() + MAX_LIVE_CAPTURE_NS;
        // At 72 samples per frame, a 289-point grid needs at least 5 frames (289 / 72 rounds up to
        // 5); the time deadline can stretch this further.
        while (liveSamples < MAX_LIVE_SAMPLES_PER_FRAME
                && System.nanoTime() < deadline) {
            // peek, not poll: a capture stays at the head across frames until all its points are
            // sampled.
            LiveCapture capture = LIVE_CAPTURE_QUEUE.peek();
            if (capture == null) {
                break;
            }
            BuildRequest request = capture.request;
            // Captures that are superseded or belong to another level are dropped, and failRequest
            // marks the region for resubmission.
            if (!requestCurrent(request) || request.level != level) {
                LIVE_CAPTURE_QUEUE.poll();
                failRequest(request);
                continue;
            }
            // Checked before every sample, because chunks can unload partway through a capture.
            if (!chunksLoaded(level, request.regX, request.regZ)) {
                // Missing chunk data is not an empty dataset: fail the request
                // so it is retried later instead of persisting void samples.
                LIVE_CAPTURE_QUEUE.poll();
                failRequest(request);
                continue;
            }
            try {
                sampleLivePoint(level, capture);
                capture.cursor++;
                liveSamples++;
                // The last of the 289 points is done; the grid is handed to a worker only if the
                // request is still current.
                if (capture.cursor == GRID * GRID) {
                    LIVE_CAPTURE_QUEUE.poll();
                    if (!requestCurrent(request)) {
                        failRequest(request);
                    } else {
                        submitPreparedBuild(new PreparedGrid(request, capture.data, false));
                    }
                }
            } catch (Throwable t) {
                LIVE_CAPTURE_QUEUE.poll();
                failRequest(request);
                LOGGER.warn("[FarBatch] Client-Snapshot fehlgeschlagen fuer Region {},{}",
                        request.regX, request.regZ, t);
            }
        }

        int diskPrepares = 0;
        PreparedGrid prepared;
        while (diskPrepares < MAX_DISK_PREPARES_PER_FRAME
                && (prepared = CLIENT_PREP_QUEUE.poll()) != null) {
            BuildRequest request = prepared.request;
            if (!requestCurrent(request) || request.level != level) {
                failRequest(request);
                continue;
            }
            try {
                // Runs on the render thread so registry lookups and sprite resolution happen
                // before the grid reaches a worker.
                prepareDiskGrid(prepared.data, request.mode);
                submitPreparedBuild(prepared);
            } catch (Throwable t) {
                failRequest(request);
                LOGGER.warn("[FarBatch] Sprite-Vorbereitung fehlgeschlagen fuer Region {},{}",
                        request.regX, request.regZ, t);
            }
            diskPrepares++;
        }
    }

    private static void submitPreparedBuild(PreparedGrid prepared) {
        BuildRequest request = prepared.request;
        // On a worker: checks the fences, saves live grids to the store, checks again, then builds
        // the mesh.
        BUILD_POOL.submit(() -> {
            try {
                if (!requestCurrent(request)) {
                    failRequest(request);
                    return;
                }
                if (!prepared.fromDisk) {
                    // Holding the fence makes the check and the save atomic with respect to
                    // cancelRequest.
                    synchronized (request.fence) {
                        if (!requestCurrent(request)) {
                            failRequest(request);
                            return;
                        }
                        FarRegionStore.save(request.storeContext, request.regX,
                                request.regZ, request.generation, prepared.data, request.minY);
                    }
                }
                if (!requestCurrent(request)) {
                    failRequest(request);
                    return;
                }
                COMPLETED.add(buildMesh(request, prepared.data, prepared.fromDisk));
            } catch (Throwable t) {
                failRequest(request);
                LOGGER.warn("[FarBatch] Hintergrund-Bau fehlgeschlagen fuer Region {},{}",
                        request.regX, request.regZ, t);
            }
        });
    }

    /**
     * A request stays current only while all of these hold: it is not cancelled, it owns the
     * pending ticket, its region object is still registered, the epoch is unchanged and its store
     * generation is still current.
     */
    private static boolean requestCurrent(BuildRequest request) {
        Long newest = PENDING.get(request.key);
        return !request.fence.cancelled
                && newest != null && newest == request.ticket
                && REGIONS.get(request.key) == request.region
                && request.epoch == BUILD_EPOCH.get()
                && FarRegionStore.isCurrent(request.storeContext, request.regX,
                request.regZ, request.generation);
    }

    /** Drops a request that will not receive a BuildResult/PreparedGrid. */
    private static void failRequest(BuildRequest request) {
        // Only the request that still owns the pending ticket cleans up. Marking the region dirty
        // makes the next frame resubmit it with the dirty override.
        if (PENDING.remove(request.key, request.ticket)) {
            FarRegion region = REGIONS.get(request.key);
            if (region == request.region) {
                if (region.activeRequest == request) {
                    region.activeRequest = null;
                }
                region.dirty = true;
            }
        }
    }

    private static void cancelRequest(FarRegion region) {
        BuildRequest request = region.activeRequest;
        // With no active request, any leftover pending entry for the key is removed
        // unconditionally.
        if (request == null) {
            PENDING.remove(region.key);
            return;
        }
        // Taking the lock waits for a running live-grid save to finish before the flag is set.
        synchronized (request.fence) {
            request.fence.cancelled = true;
        }
        PENDING.remove(region.key, request.ticket);
        if (region.activeRequest == request) {
            region.activeRequest = null;
        }
    }

    /**
     * A result with no mesh, buffer or ranges; applying it leaves the region with no buffer.
     */
    private static BuildResult emptyResult(BuildRequest request, boolean diskMissing,
                                           boolean fromDisk) {
        return new BuildResult(request.key, request.ticket, request.epoch,
                request.generation, request.storeContext, request.mode, null, null,
                null, null, 0, diskMissing, fromDisk);
    }

    /** GPU upload of finished builds on the render thread, throttled per frame;
     *  uploads take a bigger bite when the queue grows large. */
    private static void applyCompleted() {
        // Uploads up to 8 results per frame, or 32 while more than 16 are queued.
        int cap = COMPLETED.size() > 16 ? 32 : MAX_UPLOADS_PER_FRAME;
        int uploads = 0;
        BuildResult res;
        while (uploads < cap && (res = COMPLETED.poll()) != null) {
            Long newest = PENDING.get(res.key);
            // The epoch, ticket and store generation must still match. Region coordinates are
            // recovered from the key: the low half is regX, the high half is regZ.
            if (res.epoch != BUILD_EPOCH.get() || newest == null || newest != res.ticket
                    || !FarRegionStore.isCurrent(res.storeContext,
                    (int) res.key, (int) (res.key >> 32), res.generation)) {
                PENDING.remove(res.key, res.ticket);
                res.discard();
                continue;
            }
            // The ticket is released before the region and mode checks, so a discarded result does
            // not leave PENDING blocked.
            PENDING.remove(res.key, res.ticket);
            FarRegion r = REGIONS.get(res.key);
            // A region evicted meanwhile or a build for an outdated mode is freed without upload.
            if (r == null || res.mode != currentMode()) {
                res.discard();
                continue;
            }
            if (r.activeRequest != null && r.activeRequest.ticket == res.ticket) {
                r.activeRequest = null;
            }
            // The new buffer is uploaded before the old one is closed; the backing builder is
            // released after the upload.
            VertexBuffer old = r.vb;
            if (res.mesh == null) {
                r.vb = null;
            } else {
                VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vb.bind();
                vb.upload(res.mesh);
                VertexBuffer.unbind();
                r.vb = vb;
            }
            if (res.backing != null) res.backing.close();
            if (old != null) old.close();
            r.columnRanges = res.columnRanges;
            r.colSurfSecY = res.colSurfSecY;
            r.totalIndexCount = res.totalIndexCount;
            r.minSurfY = res.minSurfY;
            r.maxSurfY = res.maxSurfY;
            // diskMissing is only ever set here; clearing happens in markRegionDirty and the live
            // empty-retry.
            if (res.diskMissing) {
                r.diskMissing = true;
            }
            // An empty disk result does not count as disk-built, so such a region goes through the
            // empty-retry path rather than the disk-upgrade path.
            r.fromDisk = res.fromDisk && res.mesh != null;
            r.normalQuads = res.normalQuads;
            r.builtAtMs = System.currentTimeMillis();
            r.mode = res.mode;
            uploads++;
        }
    }

    /** Sprite UV cache per block state; atlas changes clear the whole cache. */
    private static final ConcurrentHashMap<BlockState, float[]> SPRITE_UV_CACHE = new ConcurrentHashMap<>();

    /**
     * Returns {u0, v0, u1, v1} for the state's sprite, computed once per block state and shared
     * between threads through the concurrent map.
     */
    private static float[] resolveSpriteUv(BlockState state) {
        return SPRITE_UV_CACHE.computeIfAbsent(state, s -> {
            // Water and lava use their still sprites.
            ResourceLocation stillFluidSprite = s.is(Blocks.WATER)
                    ? ResourceLocation.withDefaultNamespace("block/water_still")
                    : s.is(Blocks.LAVA) ? ResourceLocation.withDefaultNamespace("block/lava_still") : null;
            if (stillFluidSprite != null) {
                TextureAtlasSprite sprite = Minecraft.getInstance()
                        .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(stillFluidSprite);
                return new float[]{sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1()};
            }
            // Every other state uses its model's particle sprite for the whole surface.
            TextureAtlasSprite sprite = Minecraft.getInstance().getBlockRenderer()
                    .getBlockModelShaper().getParticleIcon(s);
            return new float[]{sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1()};
        });
    }

    /**
     * Runs on the render thread: reparses every non-empty imported block id and
     * stores sprite UVs before the grid is handed to workers.
     */
    private static void prepareDiskGrid(FarRegionStore.GridData data, int mode) {
        // Stored ids are parsed again; unparsable or unregistered ids fall back to stone. Only the
        // default state is used, so surfaceKind reflects that state's fluid.
        for (int i = 0; i < data.grid; i++) {
            for (int j = 0; j < data.grid; j++) {
                if (data.blockId[i][j] == null) continue;
                ResourceLocation id = ResourceLocation.tryParse(data.blockId[i][j]);
                Block block = id != null
                        ? BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.STONE)
                        : Blocks.STONE;
                BlockState state = block.defaultBlockState();
                data.surfaceKind[i][j] = (byte) (state.getFluidState().isEmpty() ? 0 : 1);
                if (mode == 2) {
                    // Sprite UVs are resolved on the client thread.
                    data.spriteUv[i][j] = resolveSpriteUv(state);
                }
            }
        }
    }

    /**
     * Samples one grid point on the render thread: the topmost smoothable block
     * within 48 blocks below the motion-blocking height, with its color, sprite
     * and the light above it.
     */
    private static void sampleLivePoint(ClientLevel level, LiveCapture capture) {
        // Example: cursor 20 gives i = 1 and j = 3, so the sample is at base + 4, base + 12; i or
        // j equal to 16 is clamped to base + 63.
        int i = capture.cursor / GRID;
        int j = capture.cursor % GRID;
        int wx = Math.min(capture.baseX + i * STEP, capture.maxSampleX);
        int wz = Math.min(capture.baseZ + j * STEP, capture.maxSampleZ);
        int minY = capture.request.minY;
        BlockPos.MutableBlockPos mp = capture.mutablePos;
        FarRegionStore.GridData data = capture.data;
        // The heightmap value is one above the top motion-blocking block, so subtracting 1 starts
        // at that block.
        int by = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
        // At most 48 blocks are scanned downward for a smoothable block.
        int guard = 48;
        while (by >= minY && guard-- > 0) {
            mp.set(wx, by, wz);
            BlockState state = level.getBlockState(mp);
            if (SmoothTerrainConfigManager.isSmoothable(state)) {
                break;
            }
            by--;
        }
        // guard ends at -1 only after 48 non-smoothable blocks were scanned; a hit on the 48th
        // block leaves it at 0 and is accepted. A failed point gets a height below minY, and
        // buildMesh skips any cell touching it.
        if (by < minY || guard < 0) {
            data.h[i][j] = minY - 1; // void sentinel; below min build height
            return;
        }

        data.h[i][j] = by;
        mp.set(wx, by, wz);
        BlockState state = level.getBlockState(mp);
        // The registry id string is what the store saves and prepareDiskGrid reparses.
        data.blockId[i][j] = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        FluidState fluidState = state.getFluidState();
        data.surfaceKind[i][j] = (byte) (fluidState.isEmpty() ? 0 : 1);
        if (capture.request.mode == 2) {
            data.spriteUv[i][j] = resolveSpriteUv(state);
        }
        int tint;
        // Lava uses white, water uses the averaged biome water color, and every other block uses
        // its tint color; a negative tint becomes white.
        if (!fluidState.isEmpty()) {
            tint = fluidState.is(FluidTags.LAVA) ? 0xFFFFFF
                    : BiomeColors.getAverageWaterColor(level, mp);
        } else {
            tint = Minecraft.getInstance().getBlockColors().getColor(state, level, mp, 0);
        }
        data.tint[i][j] = tint >= 0 ? tint : 0xFFFFFF;
        MapColor mapColor = state.getMapColor(level, mp);
        // Falls back to gray when there is no map color or its id is 0.
        data.map[i][j] = mapColor != null && mapColor.id != 0 ? mapColor.col : 0x6E6E6E;
        mp.set(wx, by + 1, wz);
        // Light is read one block above the surface, where the lit face is.
        data.light[i][j] = LevelRenderer.getLightColor(level, mp);
    }

    /**
     * Runs on a worker and reads only the prepared grid, never the world.
     */
    private static BuildResult buildMesh(BuildRequest request, FarRegionStore.GridData d,
                                         boolean fromDisk) {
        int minY = request.minY;
        int mode = request.mode;
        int[][] h = d.h;
        // Textured mode multiplies the sprite by the block tint; the other modes use the map color
        // as the surface color.
        int[][] col = (mode == 2) ? d.tint : d.map;
        int[][] light = d.light;

        // Per-vertex lift above the sampled block: fluid surfaces sit higher
        // than opaque terrain.
        float[][] vertLift = new float[GRID][GRID];
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                boolean isFluid = d.surfaceKind[i][j] == 1;
                vertLift[i][j] = isFluid ? FLUID_SURFACE_LIFT : SURFACE_LIFT;
            }
        }
        float[][][] uvs = null;
        // Textured builds need a prepared sprite for every valid sample; a missing one throws, and
        // the worker's catch calls failRequest.
        if (mode == 2) {
            uvs = new float[GRID][GRID][];
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    if (h[i][j] >= minY && d.blockId[i][j] != null) {
                        uvs[i][j] = d.spriteUv[i][j];
                        if (uvs[i][j] == null) {
                            throw new IllegalStateException("unprepared far-region sprite " + d.blockId[i][j]);
                        }
                    }
                }
            }
        }

        // Starts at 64 KiB of native memory; the result owns it, and it is released on upload or
        // discard.
        ByteBufferBuilder backing = new ByteBufferBuilder(65536);
        VertexFormat.Mode drawMode = VertexFormat.Mode.QUADS;
        VertexFormat format = switch (mode) {
            case 0 -> DefaultVertexFormat.POSITION_COLOR;
            case 2 -> DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP;
            default -> DefaultVertexFormat.POSITION_COLOR_LIGHTMAP;
        };
        BufferBuilder bb = new BufferBuilder(backing, drawMode, format);

        buildsTotal.incrementAndGet();
        int[] columnRanges = new int[COLS * 2];
        int[] colSurfSecY = new int[COLS];
        int quads = 0;
        boolean any = false;
        // Groups are emitted in column order, with each group's first quad and count recorded, so
        // a group's quads form one contiguous range.
        for (int cx = 0; cx < CELLS_PER_COL; cx++) {
            for (int cz = 0; cz < CELLS_PER_COL; cz++) {
                int c = cx * CELLS_PER_COL + cz;
                columnRanges[c * 2] = quads;
                // Starting at minY means a group with no cells still gets a section Y.
                int maxBy = minY;
                // 4×4 cells inside a 16×16 area, read from the 5×5 corner grid
                // of the area. Neighboring areas/regions share corners.
                for (int i = cx * CELLS_PER_COL; i < (cx + 1) * CELLS_PER_COL; i++) {
                    for (int j = cz * CELLS_PER_COL; j < (cz + 1) * CELLS_PER_COL; j++) {
                        int h00 = h[i][j];
                        int h10 = h[i + 1][j];
                        int h11 = h[i + 1][j + 1];
                        int h01 = h[i][j + 1];
                        // A cell with any void corner is skipped entirely, skirts included.
                        if (h00 < minY || h10 < minY || h11 < minY || h01 < minY) {
                            cellsSkipHeightTotal.incrementAndGet();
                            continue;
                        }
                        maxBy = Math.max(maxBy, Math.max(Math.max(h00, h10), Math.max(h11, h01)));

                        // Surface normal from the corner heights.
                        float dzdx = (h10 - h00 + h11 - h01) * 0.5F / STEP;
                        float dzdz = (h01 - h00 + h11 - h10) * 0.5F / STEP;
                        float nlen = (float) Math.sqrt(dzdx * dzdx + 1.0F + dzdz * dzdz);
                        float shade = 0.55F + 0.45F * Math.max(0.0F, 1.0F / nlen);

                        float y00 = h00 + vertLift[i][j];
                        float y01 = h01 + vertLift[i][j + 1];
                        float y11 = h11 + vertLift[i + 1][j + 1];
                        float y10 = h10 + vertLift[i + 1][j];

                        // Positions are region-local, from 0 to 64 in x and z; drawRegionRanges
                        // adds the region origin.
                        float x0 = i * STEP;
                        float x1 = (i + 1) * STEP;
                        float z0 = j * STEP;
                        float z1 = (j + 1) * STEP;
                        // The whole 4×4 cell shows the complete sprite of its (i, j) corner
                        // sample.
                        float[] topUv = (mode == 2) ? uvs[i][j] : null;
                        float u0 = topUv != null ? topUv[0] : 0.0F;
                        float v0 = topUv != null ? topUv[1] : 0.0F;
                        float u1 = topUv != null ? topUv[2] : 0.0F;
                        float v1 = topUv != null ? topUv[3] : 0.0F;

                        // Corners (x0,z0), (x0,z1), (x1,z1), (x1,z0).
                        vert(bb, mode, x0, y00, z0, col[i][j], shade, light[i][j], u0, v0);
                        vert(bb, mode, x0, y01, z1, col[i][j + 1], shade, light[i][j + 1], u0, v1);
                        vert(bb, mode, x1, y11, z1, col[i + 1][j + 1], shade, light[i + 1][j + 1], u1, v1);
                        vert(bb, mode, x1, y10, z0, col[i + 1][j], shade, light[i + 1][j], u1, v0);
                        quads++;
                        any = true;
                        cellsEmittedTotal.incrementAndGet();

                        // Skirts hang below the surface along each column
                        // group's outer edges; inner cells get none.
                        boolean edgeW = i == cx * CELLS_PER_COL;
                        boolean edgeE = i == (cx + 1) * CELLS_PER_COL - 1;
                        boolean edgeN = j == cz * CELLS_PER_COL;
                        boolean edgeS = j == (cz + 1) * CELLS_PER_COL - 1;
                        if (edgeW) {
                            skirt(bb, mode, x0, y00, z0, col[i][j], light[i][j],
                                    x0, y01, z1, col[i][j + 1], light[i][j + 1], topUv);
                            quads++;
                        }
                        if (edgeE) {
                            skirt(bb, mode, x1, y10, z0, col[i + 1][j], light[i + 1][j],
                                    x1, y11, z1, col[i + 1][j + 1], light[i + 1][j + 1], topUv);
                            quads++;
                        }
                        if (edgeN) {
                            skirt(bb, mode, x0, y00, z0, col[i][j], light[i][j],
                                    x1, y10, z0, col[i + 1][j], light[i + 1][j], topUv);
                            quads++;
                        }
                        if (edgeS) {
                            skirt(bb, mode, x0, y01, z1, col[i][j + 1], light[i][j + 1],
                                    x1, y11, z1, col[i + 1][j + 1], light[i + 1][j + 1], topUv);
                            quads++;
                        }
                    }
                }
                // Quad count of this group, skirts included.
                columnRanges[c * 2 + 1] = quads - columnRanges[c * 2];
                // Arithmetic shift floors to a section Y; for example 70 gives 4 and -1 gives -1.
                colSurfSecY[c] = maxBy >> 4;
            }
        }

        // Equal to the total quad count; drawRegionRanges draws this many for interior regions.
        int normalQuads = quads;
        MeshData mesh = bb.build();
        // If no cell was emitted, the result carries no mesh and no ranges, only the backing,
        // which is closed on upload or discard.
        if (mesh == null || !any) {
            if (mesh != null) {
                mesh.close();
            }
            return new BuildResult(request.key, request.ticket, request.epoch,
                    request.generation, request.storeContext, mode, null, backing,
                    null, null, 0, false, fromDisk);
        }
        // Bounds over every valid sample, including samples whose cells were skipped.
        int minSurf = Integer.MAX_VALUE;
        int maxSurf = Integer.MIN_VALUE;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                if (h[i][j] >= minY) {
                    if (h[i][j] < minSurf) minSurf = h[i][j];
                    if (h[i][j] > maxSurf) maxSurf = h[i][j];
                }
            }
        }
        BuildResult res = new BuildResult(request.key, request.ticket, request.epoch,
                request.generation, request.storeContext, mode, mesh, backing,
                columnRanges, colSurfSecY, quads * 6, false, fromDisk);
        res.minSurfY = minSurf == Integer.MAX_VALUE ? minY : minSurf;
        res.maxSurfY = maxSurf == Integer.MIN_VALUE ? minY : maxSurf;
        res.normalQuads = normalQuads;
        return res;
    }

    /** Downward wall between two horizontally adjacent surface corners. */
    private static void skirt(VertexConsumer bb, int mode,
                              float xA, float yA, float zA, int colA, int lightA,
                              float xB, float yB, float zB, int colB, int lightB,
                              float[] uv) {
        // Skirts use a fixed 0.7 shade. The top edge takes v0 and the bottom takes v1, so one
        // sprite stretches over the wall.
        float shade = 0.7F;
        float u0 = uv != null ? uv[0] : 0.0F;
        float v0 = uv != null ? uv[1] : 0.0F;
        float u1 = uv != null ? uv[2] : 0.0F;
        float v1 = uv != null ? uv[3] : 0.0F;
        // The wall bottom is level, 12 blocks below the lower of the two top corners.
        float yBot = Math.min(yA, yB) - SKIRT_DEPTH;
        vert(bb, mode, xA, yA, zA, colA, shade, lightA, u0, v0);
        vert(bb, mode, xB, yB, zB, colB, shade, lightB, u1, v0);
        vert(bb, mode, xB, yBot, zB, colB, shade, lightB, u1, v1);
        vert(bb, mode, xA, yBot, zA, colA, shade, lightA, u0, v1);
    }

    private static void vert(VertexConsumer bb, int mode,
                             float x, float y, float z,
                             int rgb, float shade, int packedLight,
                             float u, float v) {
        // Each color channel is scaled by the shade and clamped to 255.
        int red = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
        int green = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
        int blue = Math.min(255, (int) ((rgb & 0xFF) * shade));
        VertexConsumer vc = bb.addVertex(x, y, z).setColor(red, green, blue, 255);
        if (mode == 2) {
            vc.setUv(u, v);
        }
        if (mode != 0) {
            // Packed light holds block light in the low 16 bits and sky light in the high 16 bits.
            vc.setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
        }
    }

    // ================= teardown =============================================

    private static void clearAll() {
        // World/dimension change: supersede every in-flight request and drop
        // stale results.
        BUILD_EPOCH.incrementAndGet();
        // Unlike resetRegions, this frees every buffer, forgets all regions, drains COMPLETED and
        // clears the sprite cache.
        for (FarRegion r : REGIONS.values()) {
            cancelRequest(r);
            r.free();
        }
        REGIONS.clear();
        PENDING.clear();
        LIVE_CAPTURE_QUEUE.clear();
        CLIENT_PREP_QUEUE.clear();
        BuildResult res;
        while ((res = COMPLETED.poll()) != null) {
            res.discard();
        }
        SPRITE_UV_CACHE.clear();
    }

    // ================= debug boxes ==========================================

    private static void renderDebugBoxes(RenderLevelStageEvent event) {
        // Draws a magenta line box per known region over a fixed y-range of 50 to 90, whether or
        // not the region holds a mesh.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        // Boxes are in world coordinates, so the pose is shifted by the camera position.
        pose.translate(-cam.x, -cam.y, -cam.z);
        for (FarRegion r : REGIONS.values()) {
            double minX = r.regX * (double) REGION_BLOCKS;
            double minZ = r.regZ * (double) REGION_BLOCKS;
            LevelRenderer.renderLineBox(pose, lines, minX, 50.0, minZ,
                    minX + REGION_BLOCKS, 90.0, minZ + REGION_BLOCKS,
                    1.0F, 0.0F, 1.0F, 1.0F);
        }
        pose.popPose();
        // Flushes the line batch right away so the boxes draw in this stage.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Time of the last status log; read and written only by manageAndRender on the render thread.
     */
    private static long lastStatusLogMs;
}
