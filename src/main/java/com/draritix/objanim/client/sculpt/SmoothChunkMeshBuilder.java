/*
 * Turns one render section's blocks into Surface Net quads during NeoForge's section-geometry
 * event. renderIntoContext derives LOD bits from the camera and the switches, then asks
 * SmoothMeshCache whether to replay, skip or build. A SectionBuild then captures the block window
 * into the thread's MaterialSampleGrid, samples a 20³ density lattice and emits one quad per
 * lattice edge that crosses the surface. In high detail it adds fine meshes for active sculpt
 * volumes, then flushes merged up-facing quads, then lays snow sheets. Every vertex leaves through
 * emitQuad and putVertex, into the cache recorder or the solid chunk buffer. Static maps hold
 * per-section scan results, the last built LOD, pending diagnostic causes and per-state sprites,
 * which the clear and evict methods reset.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.client.waterfall.WaterfallCompileTicket;
import com.draritix.objanim.client.waterfall.WaterfallPanelCompiler;
import com.draritix.objanim.common.PerfCounters;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SculptDetachedSurfaceProvenance;
import com.draritix.objanim.common.sculpt.SculptFineCoverage;
import com.draritix.objanim.common.sculpt.SculptFineMacroOutsidePreproof;
import com.draritix.objanim.common.sculpt.SculptVolumeField;
import com.draritix.objanim.common.sculpt.SculptVolumeMesher;
import com.draritix.objanim.common.sculpt.SculptVolumeOwner;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowCompressionMath;
import com.draritix.objanim.common.sculpt.SnowOverlayMath;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetBoundaryQuadSynthesis;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.sculpt.SurfaceNetSculptGridStabilizer;
import com.draritix.objanim.common.world.LoadedChunkAccess;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.joml.Matrix4f;

/**
 * Builds the Surface Net mesh of one render section inside vanilla's section compile.
 *
 * <p>The block states, sculpt volumes and legacy corner displacements of the section and its
 * FineCoverage halo are captured first ({@link MaterialSampleGrid}); the macro lattice, the fine
 * active-volume meshes and the material choice all read that capture, so one compile never mixes
 * two revisions of a carrier. Geometry is cached per section in {@link SmoothMeshCache} and
 * replayed while the section's revision is unchanged.
 */
public final class SmoothChunkMeshBuilder {

    // -- Render tuning switches (/sndebug, LOD settings screen) -------------------------------

    public static volatile boolean FAR_BATCH_ENABLED = SmoothTerrainConfigManager.isFarBatchEnabled();
    /** Sections around the camera that keep full detail while the far batch is active. */
    public static volatile int FAR_BATCH_NEAR_RADIUS = SmoothTerrainConfigManager.getFarBatchNearRadius();
    /** Render distance in sections, taken with the LOD camera. */
    public static volatile int FAR_BATCH_RD_SEC = 12;
    /**
     * Read from SmoothTerrainConfigManager when the class loads. Like the other switches here it
     * is volatile, so a change made from another thread is seen by the next compile.
     */
    public static volatile int FAR_VIEW_SECS = SmoothTerrainConfigManager.getFarViewDistance();
    /** Merge flat up-facing quads on the encoded path. */
    public static volatile boolean GREEDY_MERGE_UP = true;
    /** Also merge near-flat quads from GREEDY_AGG_START_R sections out, within the AGG limits. */
    public static volatile boolean GREEDY_AGGRESSIVE = false;
    /**
     * Aggressive merging starts at this many sections from the LOD camera, measured as the larger
     * of the x and z distances.
     */
    public static volatile int GREEDY_AGG_START_R = 8;
    /**
     * A near-flat candidate needs every one of its corner normals to have a y component of at
     * least this value.
     */
    public static volatile float GREEDY_AGG_NY_MIN = 0.70f;
    /**
     * Two near-flat candidates merge only when the dot product of their first corner normals
     * reaches this value.
     */
    public static volatile float GREEDY_AGG_NORMAL_DOT_MIN = 0.95f;
    /**
     * In aggressive mode this is the tolerance, in blocks, on candidate corner positions and on
     * the height difference between merged near-flat quads.
     */
    public static volatile float GREEDY_AGG_PLANE_EPS = 0.45f;
    /** Distant sections choose materials at the face centre and skip the variant families. */
    public static volatile boolean LOD_CHEAP_MATERIAL = true;
    /**
     * When on, PerfCounters records an event for every emitted quad and every kernel vote.
     */
    public static volatile boolean HOT_KERNEL_COUNTERS = false;
    /** A material kernel whose eight blocks agree skips the vote. */
    public static volatile boolean FACE_KERNEL_FASTPATH = true;
    /** Only the baseline material, no kernel and no variant blobs. */
    public static volatile boolean FORCE_SINGLE_MATERIAL = false;
    /**
     * Sets LOD_FACE_CENTER for every section. Material then skips the single-owner lookup in
     * macroMaterial and goes straight to the baseline or the kernel.
     */
    public static volatile boolean MATERIAL_FACE_CENTER_ONLY = false;
    /** Near-flat merges keep the section's border cells, so decimated seams stay closed. */
    public static volatile boolean COARSE_STITCH = true;
    /** Terrain vertices carry the SculptVis material encoding read by the surface blob shader. */
    public static volatile boolean USE_GPU_BLOB_FIELD = true;

    /**
     * Counts quads that had a material id but had a vertex outside the encoding's range, so they
     * used the sprite UV path.
     */
    public static final AtomicLong EXACTUV_PRIMARY_FALLBACKS = new AtomicLong();
    /**
     * Counts quads whose sprite got no material id from SurfaceBlobShaderTable.
     */
    public static final AtomicLong EXACTUV_SLOT_OVERFLOWS = new AtomicLong();
    /**
     * Counts kernel lookups answered by the uniform fast path without a vote.
     */
    public static final AtomicLong FACEFAST_HITS = new AtomicLong();

    /**
     * LOD bits. lodBitsFor ORs them into one word, and that word goes to the cache decision, to
     * BUILT_LOD and to the fragment cache probe.
     */
    static final int LOD_GREEDY = 1;
    static final int LOD_AGGRESSIVE = 2;
    /** The far batch draws this section; FarBatchRenderer reads this bit. */
    static final int LOD_FAR_HIDDEN = 4;
    /**
     * Set for sections at least MATERIAL_LOD_START_SECTIONS from the camera. It turns off variant
     * families and makes material choice centre-only.
     */
    static final int LOD_CHEAP_MATERIAL_BIT = 8;
    /**
     * The fine active-volume meshes are built only when this bit is set.
     */
    static final int LOD_HIGH_DETAIL = 16;
    /**
     * Skips the kernel vote. A quad with no owner and no baseline material then becomes stone.
     */
    static final int LOD_SINGLE_MATERIAL = 32;
    static final int LOD_FACE_CENTER = 64;
    /**
     * Selects the encoded vertex path. Merge candidates are accepted only with it.
     */
    static final int LOD_GPU_FIELD = 128;
    /**
     * Each quad is written a second time with reversed winding, so it shows from both sides.
     */
    static final int LOD_NO_CULL = 256;

    /** Distance in sections from which LOD_CHEAP_MATERIAL applies. */
    private static final int MATERIAL_LOD_START_SECTIONS = 6;
    /**
     * Bound on remembered diagnostic causes. Beyond it the map drops its oldest entry.
     */
    private static final int MAX_DIAGNOSTIC_CAUSES = 2_048;
    private static final float ISOLEVEL = SurfaceNetDensityField.ISOLEVEL;
    /** Light and material are sampled half a block in front of the surface. */
    private static final float LIGHT_SAMPLE_OFFSET = 0.5f;
    /** Snow sheets are lifted this far along their normal. */
    private static final float SNOW_SHEET_OFFSET = 1.0f / 512.0f;
    /**
     * A sculpt detail quad is split into an 8x8 grid: 81 vertices and 64 sub-quads.
     */
    private static final int SCULPT_DETAIL_SUBDIVISIONS = 8;
    /**
     * The detail probe samples a 5x5 grid of points, steps 0..4 inclusive, across each quad.
     */
    private static final int SCULPT_DETAIL_PROBE_STEPS = 4;
    /**
     * A displacement larger than this, in blocks, makes a probe point count as sculpt detail.
     */
    private static final float SCULPT_DISPLACEMENT_EPSILON = 0.004f;
    /**
     * Merged quads stay inside the encoding's local range of eight blocks: seven cells span seven
     * blocks, starting half a block into their origin block.
     */
    private static final int MAX_MERGE_CELLS = 7;

    // Captured block window, local -4..19: the FineCoverage scan range of the section.
    private static final int CAPTURE_MIN = -4;
    /**
     * 24 blocks per axis: the section's 16 plus 4 on each side, which is 13,824 blocks per
     * capture.
     */
    private static final int CAPTURE_DIM = 24;
    private static final int CAPTURE_VOLUME = CAPTURE_DIM * CAPTURE_DIM * CAPTURE_DIM;
    // Lattice points -2..17 give cell vertices for cells -2..16, the closure ring and its quads.
    private static final int LATTICE_MIN = -2;
    /**
     * 20 lattice points per axis, covering local -2..17.
     */
    private static final int LATTICE_DIM = 20;
    /**
     * 19 cells per axis, 6,859 cells in all. A cell spans lattice points i and i+1.
     */
    private static final int CELL_DIM = LATTICE_DIM - 1;

    /**
     * What each kind adds to a lattice point: empty adds 0, solid adds 1, an active volume adds
     * its snapshot corner, and a legacy carrier adds 1 minus its corner displacement.
     */
    private static final byte KIND_EMPTY = 0;
    private static final byte KIND_SOLID = 1;
    private static final byte KIND_ACTIVE_VOLUME = 2;
    private static final byte KIND_LEGACY = 3;

    /**
     * Snow support samples the live continuous density of the level, not this compile's capture.
     */
    private static final SnowOverlayMath.TerrainDensitySampler<BlockGetter> SNOW_SUPPORT_SAMPLER =
            (level, x, y, z) -> SurfaceNetDensityField.sampleContinuousDensity(level, x, y, z);

    /**
     * Each thread reuses one BuildScratch across compiles, so two builds running at once on one
     * thread would share its arrays.
     */
    private static final ThreadLocal<BuildScratch> SCRATCH = ThreadLocal.withInitial(BuildScratch::new);
    /**
     * Sprites and tint indices per block state, filled lazily by spriteSet and emptied by
     * clearMaterialCaches.
     */
    private static final ConcurrentHashMap<BlockState, SpriteSet> CANONICAL_SPRITES = new ConcurrentHashMap<>();
    /**
     * Starts at 1, and 0 is skipped on wrap, so 0 never names a live epoch.
     */
    private static final AtomicInteger MATERIAL_CACHE_EPOCH = new AtomicInteger(1);
    /** Section key to (scan version << 1 | result); valid while the section's revision holds. */
    private static final ConcurrentHashMap<Long, Long> SECTION_SCAN_CACHE = new ConcurrentHashMap<>();
    /**
     * Section key to the LOD bits of its last compile. It is written even when the compile throws.
     */
    private static final ConcurrentHashMap<Long, Integer> BUILT_LOD = new ConcurrentHashMap<>();
    /**
     * The constructor's false selects insertion order, so the eldest entry is the cause recorded
     * first. Every access goes through a synchronized block on the map.
     */
    private static final Map<Long, DiagnosticCause> DIAGNOSTIC_CAUSES = new LinkedHashMap<>(64, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, DiagnosticCause> eldest) {
            return size() > MAX_DIAGNOSTIC_CAUSES;
        }
    };

    /**
     * Set by updateLodCamera. Until a finite position arrives, every camera distance is -1, so no
     * distance-based LOD or far-batch hiding applies.
     */
    private static volatile boolean lodCamValid;
    private static volatile int lodCamSectionX;
    private static volatile int lodCamSectionZ;

    private SmoothChunkMeshBuilder() {
    }

    // -- LOD camera and far batch --------------------------------------------------------------

    /** The camera the LOD decisions measure from; set once per client tick. */
    static void updateLodCamera(double x, double y, double z, int renderDistanceSections) {
        // A non-finite x or z invalidates the camera. y is not checked because the LOD decisions
        // only measure horizontal distance.
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            lodCamValid = false;
            return;
        }
        // blockToSectionCoord floors to sections of 16, so x -1.5 falls in section -1 and x 15.9
        // in section 0.
        lodCamSectionX = SectionPos.blockToSectionCoord(x);
        lodCamSectionZ = SectionPos.blockToSectionCoord(z);
        FAR_BATCH_RD_SEC = renderDistanceSections;
        lodCamValid = true;
    }

    public static boolean isLodCamValid() {
        return lodCamValid;
    }

    public static boolean farBatchActive() {
        return FAR_BATCH_ENABLED && lodCamValid;
    }

    /** Horizontal distance in sections from the LOD camera, or -1 without a camera. */
    private static int cameraSectionDistance(int sectionX, int sectionZ) {
        if (!lodCamValid) return -1;
        // Takes the larger of the x and z distances. Camera section (0,0) and section (3,-5) are 5
        // apart.
        return Math.max(Math.abs(sectionX - lodCamSectionX), Math.abs(sectionZ - lodCamSectionZ));
    }

    public static boolean farBatchHidesSection(int sectionX, int sectionY, int sectionZ) {
        // The test uses horizontal distance only. With a near radius of 4, a section 5 or more
        // away in x or z is left to the far batch.
        return farBatchActive() && cameraSectionDistance(sectionX, sectionZ) > FAR_BATCH_NEAR_RADIUS;
    }

    public static boolean materialDistLodForSection(int sectionX, int sectionY, int sectionZ) {
        // For example, a section 6 sections away on either horizontal axis takes cheap materials,
        // and one 5 away does not.
        return LOD_CHEAP_MATERIAL && cameraSectionDistance(sectionX, sectionZ) >= MATERIAL_LOD_START_SECTIONS;
    }

    /** LOD bits of the section's last compile, or null when it was never built. */
    public static Integer builtLodFor(long sectionKey) {
        return BUILT_LOD.get(sectionKey);
    }

    private static int lodBitsFor(SectionPos section, boolean requiresPerSectionDetail) {
        // Each bit is read from the current switches and manager modes at compile time. A section
        // that needs its own detail is never handed to the far batch.
        int bits = 0;
        if (GREEDY_MERGE_UP) bits |= LOD_GREEDY;
        if (GREEDY_AGGRESSIVE && cameraSectionDistance(section.x(), section.z()) >= GREEDY_AGG_START_R) {
            bits |= LOD_AGGRESSIVE;
        }
        if (!requiresPerSectionDetail && farBatchHidesSection(section.x(), section.y(), section.z())) {
            bits |= LOD_FAR_HIDDEN;
        }
        if (materialDistLodForSection(section.x(), section.y(), section.z())) bits |= LOD_CHEAP_MATERIAL_BIT;
        if (SmoothTerrainManager.isSurfaceHighMode()) bits |= LOD_HIGH_DETAIL;
        if (FORCE_SINGLE_MATERIAL) bits |= LOD_SINGLE_MATERIAL;
        if (MATERIAL_FACE_CENTER_ONLY) bits |= LOD_FACE_CENTER;
        if (USE_GPU_BLOB_FIELD) bits |= LOD_GPU_FIELD;
        if (SmoothTerrainManager.isDebugNoCull()) bits |= LOD_NO_CULL;
        return bits;
    }

    // -- Section scans ---------------------------------------------------------------------------

    private static boolean isSmoothableState(BlockState state) {
        // Counts as smoothable for the section scans: whitelisted blocks, both sculpt carrier
        // block types and visual snow overlays.
        return SmoothTerrainHelper.isSmoothable(state)
                || state.getBlock() instanceof SculptedBlock
                || state.getBlock() instanceof ShovelSculptedBlock
                || SurfaceNetDensityField.isVisualSnowOverlay(state);
    }

    /** The palette section of a loaded chunk, or null outside the level or in an unloaded chunk. */
    private static LevelChunkSection loadedSection(Level level, SectionPos section) {
        // Returns null for a null level, for sections outside the min..max build range, and for
        // columns whose chunk is not fully loaded.
        if (level == null || section.y() < level.getMinSection() || section.y() >= level.getMaxSection()) return null;
        if (!LoadedChunkAccess.hasFullChunk(level, section.x(), section.z())) return null;
        LevelChunkSection[] sections = level.getChunk(section.x(), section.z()).getSections();
        // The sections array counts from the level's lowest section. An index outside the array
        // also gives null.
        int index = section.y() - level.getMinSection();
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    /** Palette test, cached until the section's mesh revision or the whitelist changes. */
    public static boolean sectionMayHaveSmoothableBlocks(Level level, SectionPos section) {
        // The version packs the whitelist generation in the high 32 bits and the section's mesh
        // revision in the low 32. The stored value is that version, with bit 63 cleared and
        // shifted left one, plus the result in bit 0. For example, version 0x2_00000005 with
        // result true is stored as 0x4_0000000B.
        long key = section.asLong();
        long version = ((long) SmoothTerrainConfigManager.SMOOTHABLE_GENERATION << 32)
                | (SmoothMeshCache.versionOf(key) & 0xFFFF_FFFFL);
        Long cached = SECTION_SCAN_CACHE.get(key);
        if (cached != null && (cached >>> 1) == (version & Long.MAX_VALUE >>> 1)) return (cached & 1L) != 0L;
        LevelChunkSection chunkSection = loadedSection(level, section);
        // An unloaded section is not remembered, so it is scanned again once it loads.
        if (chunkSection == null) return false;
        // An all-air section is false at once. maybeHas tests the palette, so a true result means
        // the section may hold such a block, not that one is placed.
        boolean result = !chunkSection.hasOnlyAir() && chunkSection.maybeHas(SmoothChunkMeshBuilder::isSmoothableState);
        SECTION_SCAN_CACHE.put(key, ((version & Long.MAX_VALUE >>> 1) << 1) | (result ? 1L : 0L));
        return result;
    }

    /** A section without smoothable blocks still closes the surface of a smoothable neighbour. */
    public static boolean sectionOrNeighborMayHaveSmoothableBlocks(Level level, SectionPos section) {
        // Covers 27 sections, this one included. The first section that may hold smoothable blocks
        // ends the search.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (sectionMayHaveSmoothableBlocks(level, section.offset(dx, dy, dz))) return true;
                }
            }
        }
        return false;
    }

    /** Which sections of the 5x5x5 neighbourhood exist to emit their own halo cells. */
    public static SurfaceNetBoundaryPolicy.Snapshot captureBoundaryAvailability(Level level, SectionPos section) {
        // Covers every offset from -RADIUS to RADIUS on all three axes, one entry per section.
        int radius = SurfaceNetBoundaryPolicy.Snapshot.RADIUS;
        boolean[] available = new boolean[SurfaceNetBoundaryPolicy.Snapshot.entryCount()];
        boolean all = true;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int y = section.y() + dy;
                    // Outside the build height nobody emits, so no surface closes the world's floor.
                    boolean present = y < level.getMinSection() || y >= level.getMaxSection()
                            || LoadedChunkAccess.hasFullChunk(level, section.x() + dx, section.z() + dz);
                    available[SurfaceNetBoundaryPolicy.Snapshot.index(dx, dy, dz)] = present;
                    all &= present;
                }
            }
        }
        // When every entry is present the allAvailable form is used, and the array is not passed
        // on.
        return all ? SurfaceNetBoundaryPolicy.Snapshot.allAvailable(section.x(), section.y(), section.z())
                : new SurfaceNetBoundaryPolicy.Snapshot(section.x(), section.y(), section.z(), available);
    }

    private static boolean sectionPaletteMayHaveSculptCarrier(Level level, SectionPos section) {
        if (section.y() < level.getMinSection() || section.y() >= level.getMaxSection()) return false;
        if (!LoadedChunkAccess.hasFullChunk(level, section.x(), section.z())) return false;
        LevelChunkSection chunkSection = level.getChunk(section.x(), section.z())
                .getSections()[section.y() - level.getMinSection()];
        // Only the two sculpt carrier block types count here. Snow overlays are tested on the
        // section itself by the caller.
        return chunkSection != null && !chunkSection.hasOnlyAir()
                && chunkSection.maybeHas(state -> state.getBlock() instanceof SculptedBlock
                        || state.getBlock() instanceof ShovelSculptedBlock);
    }

    /**
     * Whether the section needs its own detailed compile: a sculpt carrier anywhere in its loaded
     * FineCoverage halo (the 26 neighbours and itself) or a visual snow overlay in it.
     */
    public static boolean captureRequiresPerSectionDetail(Level level, SectionPos section) {
        LevelChunkSection own = loadedSection(level, section);
        // A snow overlay only matters in the section itself, while sculpt carriers matter anywhere
        // in the 27 sections.
        if (own != null && own.maybeHas(state -> SurfaceNetDensityField.isVisualSnowOverlay(state))) return true;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    SectionPos neighbor = section.offset(dx, dy, dz);
                    if (sectionPaletteMayHaveSculptCarrier(level, neighbor)) return true;
                }
            }
        }
        // The section itself is checked last, after its 26 neighbours.
        return sectionPaletteMayHaveSculptCarrier(level, section);
    }

    /**
     * True when the section and all 26 neighbours hold only plain solid surface blocks, so no
     * lattice edge of the section can cross the surface.
     */
    public static boolean capturePaletteProvesBuried(Level level, SectionPos section) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // An unloaded neighbour proves nothing, so it makes the answer false, and so
                    // does any palette entry that is not buried-solid.
                    LevelChunkSection chunkSection = loadedSection(level, section.offset(dx, dy, dz));
                    if (chunkSection == null || chunkSection.maybeHas(state -> !isBuriedSolid(state))) return false;
                }
            }
        }
        return true;
    }

    private static boolean isBuriedSolid(BlockState state) {
        // Sculpt carrier blocks never count as buried, whatever their solidity.
        return SurfaceNetDensityField.isSurfaceSolid(state)
                && !(state.getBlock() instanceof SculptedBlock)
                && !(state.getBlock() instanceof ShovelSculptedBlock);
    }

    public static void clearSectionScanCache() {
        // Drops every scan result. The next sectionMayHaveSmoothableBlocks call for each section
        // reads its palette again.
        SECTION_SCAN_CACHE.clear();
    }

    /** Forgets scan results, built LOD and causes of a chunk column that (re)loads or unloads. */
    public static void evictChunkRuntimeState(int chunkX, int chunkZ, int minSectionY, int maxSectionY) {
        // Each section of the column loses its scan result, its built LOD and any pending
        // diagnostic cause.
        for (int y = minSectionY; y <= maxSectionY; y++) {
            long key = SectionPos.asLong(chunkX, y, chunkZ);
            SECTION_SCAN_CACHE.remove(key);
            BUILT_LOD.remove(key);
            synchronized (DIAGNOSTIC_CAUSES) {
                DIAGNOSTIC_CAUSES.remove(key);
            }
        }
        // Neighbour scans included this column's palettes.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Scan keys of the 3x3 block of columns around this one are dropped, from one
                // section below the range to one above it.
                for (int y = minSectionY - 1; y <= maxSectionY + 1; y++) {
                    SECTION_SCAN_CACHE.remove(SectionPos.asLong(chunkX + dx, y, chunkZ + dz));
                }
            }
        }
    }

    // -- Diagnostics -----------------------------------------------------------------------------

    private record DiagnosticCause(long session, long correlation, SmoothMeshCache.DiagnosticStamp stamp) {}

    /**
     * Remembers the cause of an invalidation for the compile that picks it up. The cause is bound
     * to the section's live attachment and revisions, so only the compile of exactly that state
     * reports it.
     */
    public static void recordDiagnosticCause(long sectionKey, long diagnosticSession, long diagnosticCorrelation) {
        // A zero session or correlation means no diagnostic is running, so nothing is stored.
        if (diagnosticSession == 0L || diagnosticCorrelation == 0L) return;
        SmoothMeshCache.DiagnosticStamp stamp = SmoothMeshCache.diagnosticStampOf(sectionKey);
        // A section without a stamp has no cache state to bind the cause to.
        if (stamp == null) return;
        synchronized (DIAGNOSTIC_CAUSES) {
            // A newer cause for the same section replaces the older one but keeps its place in the
            // eviction order.
            DIAGNOSTIC_CAUSES.put(sectionKey, new DiagnosticCause(diagnosticSession, diagnosticCorrelation, stamp));
        }
    }

    private static DiagnosticCause consumeDiagnosticCause(long sectionKey, long diagnosticSession,
            SmoothMeshCache.DiagnosticStamp compileStamp) {
        // With no session or no compile stamp there is nothing to report.
        if (diagnosticSession == 0L || compileStamp == null) return null;
        synchronized (DIAGNOSTIC_CAUSES) {
            DiagnosticCause cause = DIAGNOSTIC_CAUSES.get(sectionKey);
            // A cause from another session or for a different stamp stays in the map for the
            // compile it belongs to.
            if (cause == null || cause.session() != diagnosticSession || !cause.stamp().equals(compileStamp)) {
                return null;
            }
            // Removed on a match, so each cause is reported by one compile only.
            DIAGNOSTIC_CAUSES.remove(sectionKey);
            return cause;
        }
    }

    // -- Section compile ---------------------------------------------------------------------------

    /**
     * Emits the section's Surface Net geometry into the compile context: a cache hit replays, a
     * miss builds and, when the handle admits it, captures the mesh for the next compile.
     */
    public static void renderIntoContext(AddSectionGeometryEvent.SectionRenderingContext context, SectionPos section,
            SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability, boolean paletteProvesBuried,
            boolean requiresPerSectionDetail, boolean fineCoverageProvenEmpty,
            SmoothMeshCache.Handle cacheHandle, WaterfallCompileTicket waterfallTicket) {
        long diagnosticSession = SurfaceDiagnosticApi.currentSessionId();
        DiagnosticCause cause = consumeDiagnosticCause(section.asLong(), diagnosticSession,
                SmoothMeshCache.diagnosticStampOf(cacheHandle));
        // Timing starts only when a cause will be reported. Otherwise started stays 0 and no event
        // is sent.
        long started = cause == null ? 0L : System.nanoTime();
        int lodBits = lodBitsFor(section, requiresPerSectionDetail);
        // Stays "cpu_exception" if compile throws, so the finally block still has an outcome to
        // report.
        String diagnosticOutcome = "cpu_exception";
        try {
            diagnosticOutcome = compile(context, section, boundaryAvailability, paletteProvesBuried,
                    requiresPerSectionDetail, fineCoverageProvenEmpty, cacheHandle, waterfallTicket, lodBits);
        } finally {
            // Recorded even when compile throws, so builtLodFor reflects the LOD that was
            // attempted.
            BUILT_LOD.put(section.asLong(), lodBits);
            if (cause != null) {
                SurfaceDiagnosticApi.timedEventForSession(cause.session(), "mesh", "section_compile",
                        cause.correlation(), System.nanoTime() - started,
                        "section=" + section.x() + "," + section.y() + "," + section.z()
                                + ";outcome=" + diagnosticOutcome + ";lod=" + lodBits
                                + ";gpuUploadObserved=false");
            }
        }
    }

    private static String compile(AddSectionGeometryEvent.SectionRenderingContext context, SectionPos section,
            SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability, boolean paletteProvesBuried,
            boolean requiresPerSectionDetail, boolean fineCoverageProvenEmpty,
            SmoothMeshCache.Handle cacheHandle, WaterfallCompileTicket waterfallTicket, int lodBits) {
        // A copy of the current pose matrix. Replay, the recorder and the direct path all
        // transform through this copy.
        Matrix4f pose = new Matrix4f(context.getPoseStack().last().pose());
        SmoothTerrainManager manager = SmoothTerrainManager.get();
        // The hot-sculpt policy compares the current client tick with the section's last sculpt
        // edit tick. Its answer, negated, goes to decideGeometry as the third argument.
        boolean hotSculpt = SurfacePerformanceToggles.fullMeshCaptureHotSculptBypassEnabled()
                && HotSculptMeshCapturePolicy.shouldBypassCapture(requiresPerSectionDetail,
                        manager.currentClientTick(), manager.lastSculptEditTick(section.asLong()));
        // With the cache disabled every compile is DIRECT: it writes straight into the buffer and
        // stores nothing.
        SmoothMeshCache.Decision decision = SmoothMeshCache.ENABLED
                ? SmoothMeshCache.decideGeometry(cacheHandle, lodBits, !hotSculpt) : null;
        SmoothMeshCache.DecisionKind kind = decision == null ? SmoothMeshCache.DecisionKind.DIRECT : decision.kind;
        // STALE emits no geometry and reports "stale".
        if (kind == SmoothMeshCache.DecisionKind.STALE) return "stale";
        if (kind == SmoothMeshCache.DecisionKind.HIT) {
            SmoothMeshCache.Entry entry = decision.entry;
            // A hit replays the stored solid mesh through this compile's pose.
            SmoothMeshCache.replay(entry.solid, context.getOrCreateChunkBuffer(RenderType.solid()), pose);
            // A hit still answers an open waterfall request with the empty payload, just as a
            // capture does.
            if (SmoothMeshCache.needsWaterfallHarvest(cacheHandle, waterfallTicket)) {
                SmoothMeshCache.publishWaterfalls(cacheHandle, waterfallTicket, WaterfallPanelCompiler.emptyPayload());
            }
            return "cache_hit";
        }
        boolean capture = kind == SmoothMeshCache.DecisionKind.CAPTURE;
        // Only CAPTURE gets a recorder. With DIRECT the recorder is null, and putVertex writes
        // straight to the solid buffer.
        SmoothMeshCache.Recorder recorder = capture
                ? new SmoothMeshCache.Recorder(() -> context.getOrCreateChunkBuffer(RenderType.solid()), pose)
                : null;
        SectionBuild build = new SectionBuild(context, pose, recorder, section, lodBits, cacheHandle);
        // A far-hidden section builds no geometry, but a capture still stores the recorder's empty
        // mesh with its LOD bits.
        if ((lodBits & LOD_FAR_HIDDEN) == 0) {
            build.run(boundaryAvailability, paletteProvesBuried, fineCoverageProvenEmpty);
        }
        if (!capture) return "cpu_direct";
        SmoothMeshCache.CapturedMesh solid = recorder.toMesh();
        // This builder meshes no fluids, so every demand epoch gets the empty waterfall payload.
        boolean stored = SmoothMeshCache.putAndPublish(cacheHandle, solid, null, null, lodBits,
                SurfaceGrassCells.NO_PUBLICATION, waterfallTicket, WaterfallPanelCompiler.emptyPayload());
        // A false result from putAndPublish is reported as a stale capture.
        return stored ? "cpu_captured" : "cpu_stale_capture";
    }

    /** State of one section compile: the capture, the vertex sink and the merge candidates. */
    private static final class SectionBuild {
        final AddSectionGeometryEvent.SectionRenderingContext context;
        final Matrix4f pose;
        final SmoothMeshCache.Recorder recorder;
        final BlockAndTintGetter region;
        final SectionPos section;
        final int baseX;
        final int baseY;
        final int baseZ;
        final int lodBits;
        final SmoothMeshCache.Handle cacheHandle;
        /**
         * The compiling thread's scratch. The grid and arrays below belong to this build until it
         * ends.
         */
        final BuildScratch scratch = SCRATCH.get();
        final MaterialSampleGrid materialGrid;
        final boolean encoded;
        final boolean variants;
        final boolean centerOnlyMaterial;
        /**
         * Fetched on the first direct vertex, so a section that emits nothing never creates a
         * solid buffer.
         */
        VertexConsumer solidBuffer;

        SectionBuild(AddSectionGeometryEvent.SectionRenderingContext context, Matrix4f pose,
                SmoothMeshCache.Recorder recorder, SectionPos section, int lodBits,
                SmoothMeshCache.Handle cacheHandle) {
            this.context = context;
            this.pose = pose;
            this.recorder = recorder;
            this.region = context.getRegion();
            this.section = section;
            // The section's minimum block corner. Every local coordinate in the build is relative
            // to it.
            this.baseX = section.minBlockX();
            this.baseY = section.minBlockY();
            this.baseZ = section.minBlockZ();
            this.lodBits = lodBits;
            this.cacheHandle = cacheHandle;
            this.materialGrid = scratch.grid;
            // encoded follows LOD_GPU_FIELD. Variant families need neither the single-material nor
            // the cheap-material bit. Centre-only material follows either the face-centre or the
            // cheap-material bit.
            this.encoded = (lodBits & LOD_GPU_FIELD) != 0;
            this.variants = (lodBits & (LOD_SINGLE_MATERIAL | LOD_CHEAP_MATERIAL_BIT)) == 0;
            this.centerOnlyMaterial = (lodBits & (LOD_FACE_CENTER | LOD_CHEAP_MATERIAL_BIT)) != 0;
        }

        void run(SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability, boolean paletteProvesBuried,
                boolean fineCoverageProvenEmpty) {
            // The capture comes first because the lattice, the fine meshes and material choice all
            // read it.
            captureSection(materialGrid, region, section, scratch.stateGrid, fineCoverageProvenEmpty);
            try {
                // A section proven buried skips all surface meshing but still gets its snow
                // sheets.
                if (!paletteProvesBuried) {
                    emitMacroSurface(boundaryAvailability);
                    if ((lodBits & LOD_HIGH_DETAIL) != 0) {
                        FineRenderDensityContext density = scratch.fineDensity;
                        // The density is bound to the lattice that emitMacroSurface has just
                        // filled, so the fine pass must run after it.
                        density.bind(region, materialGrid, scratch.solidDensityGrid, baseX, baseY, baseZ);
                        emitActiveVolumeMeshes(this, materialGrid, density, scratch.fineEmitter);
                    }
                    // Fine quads go straight through emitQuad. Only macro up-facing quads wait
                    // here, so the merged ones are written last.
                    flushMergeCandidates();
                }
                emitSnowSheets();
            } finally {
                // Releasing clears the block entity references and snapshots held in the thread's
                // scratch before the next compile.
                materialGrid.release();
            }
        }

        // -- Macro surface --

        private void emitMacroSurface(SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability) {
            long tDensity = PerfCounters.start();
            float[][][] solidDensityGrid = scratch.solidDensityGrid;
            SurfaceNetDensityField.maybeClearThreadMemo();
            boolean anyInside = false;
            boolean anyOutside = false;
            for (int x = 0; x < LATTICE_DIM; x++) {
                for (int y = 0; y < LATTICE_DIM; y++) {
                    for (int z = 0; z < LATTICE_DIM; z++) {
                        // Lattice index x maps to world baseX+x-2, so indices 0..19 cover local
                        // -2..17.
                        float density = materialGrid.capturedSolidLatticeDensity(
                                baseX + x + LATTICE_MIN, baseY + y + LATTICE_MIN, baseZ + z + LATTICE_MIN);
                        solidDensityGrid[x][y][z] = density;
                        if (SurfaceNetDensityField.isInside(density)) anyInside = true;
                        else anyOutside = true;
                    }
                }
            }
            PerfCounters.end("mb_density", tDensity);
            // The merge count is reset before the early return, so no candidates from an earlier
            // build remain.
            scratch.greedyCount = 0;
            // If every point is inside or every point is outside, no edge can cross the surface
            // and no quads result.
            if (!anyInside || !anyOutside) return;
            long tMesh = PerfCounters.start();
            float[] corners = scratch.corners;
            float[] vertex = scratch.vertex;
            boolean[] present = scratch.cellPresent;
            float[] cellVertices = scratch.cellVertices;
            for (int cx = 0; cx < CELL_DIM; cx++) {
                for (int cy = 0; cy < CELL_DIM; cy++) {
                    for (int cz = 0; cz < CELL_DIM; cz++) {
                        // Cells are flattened x-major: cell (1,2,3) has index (1*19+2)*19+3 = 402,
                        // and its six floats start at 402*6.
                        int cell = (cx * CELL_DIM + cy) * CELL_DIM + cz;
                        // Corners 0..3 form the lower ring at cy, in the order (0,0), (1,0),
                        // (1,1), (0,1) over x and z. Corners 4..7 repeat that ring one step up.
                        corners[0] = solidDensityGrid[cx][cy][cz];
                        corners[1] = solidDensityGrid[cx + 1][cy][cz];
                        corners[2] = solidDensityGrid[cx + 1][cy][cz + 1];
                        corners[3] = solidDensityGrid[cx][cy][cz + 1];
                        corners[4] = solidDensityGrid[cx][cy + 1][cz];
                        corners[5] = solidDensityGrid[cx + 1][cy + 1][cz];
                        corners[6] = solidDensityGrid[cx + 1][cy + 1][cz + 1];
                        corners[7] = solidDensityGrid[cx][cy + 1][cz + 1];
                        // The vertex comes back as a position inside the cell plus a normal. A
                        // cell with no surface crossing is marked absent and keeps stale data,
                        // which is never read.
                        present[cell] = SurfaceNets.computeSurfaceVertexInto(corners, ISOLEVEL, vertex);
                        if (!present[cell]) continue;
                        int offset = cell * 6;
                        // The cell's x is cx-2 plus its offset. For example, cx 2 with offset 0.5
                        // puts the vertex at local 0.5, the centre of block 0.
                        cellVertices[offset] = cx + LATTICE_MIN + vertex[0];
                        cellVertices[offset + 1] = cy + LATTICE_MIN + vertex[1];
                        cellVertices[offset + 2] = cz + LATTICE_MIN + vertex[2];
                        cellVertices[offset + 3] = vertex[3];
                        cellVertices[offset + 4] = vertex[4];
                        cellVertices[offset + 5] = vertex[5];
                    }
                }
            }
            // Coverage is only applied in high detail, where the fine meshes that replace covered
            // macro quads are actually emitted.
            SculptFineCoverage coverage = (lodBits & LOD_HIGH_DETAIL) != 0 ? materialGrid.fineCoverage : null;
            // Lattice edges start at the closure ring -1..16; the boundary policy decides which of
            // the halo ones this section emits.
            for (int lx = -1; lx <= 16; lx++) {
                for (int ly = -1; ly <= 16; ly++) {
                    for (int lz = -1; lz <= 16; lz++) {
                        if (!SurfaceNetBoundaryPolicy.shouldEmitLocalCell(lx, ly, lz, boundaryAvailability)) continue;
                        // Each lattice point tests its +x, +y and +z edges. With lx up to 16, lx+1
                        // reaches lattice point 17, the last one stored.
                        boolean solid = SurfaceNetDensityField.isInside(latticeAt(lx, ly, lz));
                        if (SurfaceNetDensityField.isInside(latticeAt(lx + 1, ly, lz)) != solid) {
                            emitMacroEdge(coverage, lx, ly, lz, Direction.Axis.X, solid);
                        }
                        if (SurfaceNetDensityField.isInside(latticeAt(lx, ly + 1, lz)) != solid) {
                            emitMacroEdge(coverage, lx, ly, lz, Direction.Axis.Y, solid);
                        }
                        if (SurfaceNetDensityField.isInside(latticeAt(lx, ly, lz + 1)) != solid) {
                            emitMacroEdge(coverage, lx, ly, lz, Direction.Axis.Z, solid);
                        }
                    }
                }
            }
            PerfCounters.end("mb_macro_mesh", tMesh);
        }

        private float latticeAt(int lx, int ly, int lz) {
            // Converts a local lattice coordinate to an array index: local -2 is index 0 and 17 is
            // index 19.
            return scratch.solidDensityGrid[lx - LATTICE_MIN][ly - LATTICE_MIN][lz - LATTICE_MIN];
        }

        /**
         * Cell lx has index lx+2. Cells outside -2..16, or without a surface vertex, report false
         * and leave out untouched.
         */
        private boolean copyCellVertex(int lx, int ly, int lz, float[] out) {
            int cx = lx - LATTICE_MIN;
            int cy = ly - LATTICE_MIN;
            int cz = lz - LATTICE_MIN;
            if (cx < 0 || cy < 0 || cz < 0 || cx >= CELL_DIM || cy >= CELL_DIM || cz >= CELL_DIM) return false;
            int cell = (cx * CELL_DIM + cy) * CELL_DIM + cz;
            if (!scratch.cellPresent[cell]) return false;
            // Copies the six floats: the local position, then the normal.
            System.arraycopy(scratch.cellVertices, cell * 6, out, 0, 6);
            return true;
        }

        /**
         * One crossing lattice edge: the quad joins the vertices of the four cells around it.
         * Where the fine mesh covers all four cells, that mesh owns the surface.
         */
        private void emitMacroEdge(SculptFineCoverage coverage, int lx, int ly, int lz, Direction.Axis axis,
                boolean solid) {
            // Around an X edge the cells are (lx,ly,lz), (lx,ly-1,lz), (lx,ly-1,lz-1) and
            // (lx,ly,lz-1). Around a Y edge they step back in x and z, and around a Z edge in x
            // and y. The quad corners follow that order.
            int x01 = axis == Direction.Axis.X ? lx : lx - 1;
            int y01 = axis == Direction.Axis.X ? ly - 1 : ly;
            int x11 = axis == Direction.Axis.X ? lx : lx - 1;
            int y11 = axis == Direction.Axis.Y ? ly : ly - 1;
            int z11 = axis == Direction.Axis.Z ? lz : lz - 1;
            int y10 = axis == Direction.Axis.Z ? ly - 1 : ly;
            int z10 = axis == Direction.Axis.Z ? lz : lz - 1;
            // If any of the four cells is uncovered, the macro quad is still drawn.
            if (coverage != null && coverage.coversLocal(lx, ly, lz) && coverage.coversLocal(x01, y01, lz)
                    && coverage.coversLocal(x11, y11, z11) && coverage.coversLocal(lx, y10, z10)) return;
            float[][] quad = scratch.quad;
            int presentMask = 0;
            if (copyCellVertex(lx, ly, lz, quad[0])) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q00_PRESENT;
            if (copyCellVertex(x01, y01, lz, quad[1])) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q01_PRESENT;
            if (copyCellVertex(x11, y11, z11, quad[2])) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q11_PRESENT;
            if (copyCellVertex(lx, y10, z10, quad[3])) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q10_PRESENT;
            // With no cell vertex present there is nothing to build or repair the quad from.
            if (presentMask == 0) return;
            // The face points from the solid end to the empty end. A solid lower lattice point
            // faces the positive direction of the axis.
            Direction face = switch (axis) {
                case X -> solid ? Direction.EAST : Direction.WEST;
                case Y -> solid ? Direction.UP : Direction.DOWN;
                case Z -> solid ? Direction.SOUTH : Direction.NORTH;
            };
            // When some corners are missing, the synthesis rebuilds them from the present ones
            // around the edge. If it fails, the quad is dropped.
            if (presentMask != SurfaceNetBoundaryQuadSynthesis.ALL_PRESENT) {
                float cellX = lx;
                float cellY = ly;
                float cellZ = lz;
                if (!boundarySynthesisTargetsInRendererBounds(cellX, cellY, cellZ)) return;
                // single is true when just one corner is present and a legacy carrier was
                // captured.
                boolean single = Integer.bitCount(presentMask) == 1 && materialGrid.sculptedNearby;
                boolean repaired = switch (axis) {
                    case X -> SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(Direction.Axis.X,
                            cellX, cellY, cellZ, face.getStepX(), face.getStepY(), face.getStepZ(),
                            presentMask, single, quad[0], quad[1], quad[2], quad[3]);
                    case Y -> SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(Direction.Axis.Y,
                            cellX, cellY, cellZ, face.getStepX(), face.getStepY(), face.getStepZ(),
                            presentMask, single, quad[0], quad[1], quad[2], quad[3]);
                    case Z -> SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(Direction.Axis.Z,
                            cellX, cellY, cellZ, face.getStepX(), face.getStepY(), face.getStepZ(),
                            presentMask, single, quad[0], quad[1], quad[2], quad[3]);
                };
                if (!repaired) return;
            }
            // The world block at the solid end of the edge: the lattice point's block when it is
            // inside, otherwise its neighbour one step along the axis.
            int solidX = baseX + (axis == Direction.Axis.X && !solid ? lx + 1 : lx);
            int solidY = baseY + (axis == Direction.Axis.Y && !solid ? ly + 1 : ly);
            int solidZ = baseZ + (axis == Direction.Axis.Z && !solid ? lz + 1 : lz);
            // Legacy displacement can only exist where a legacy carrier was captured. The probe
            // then decides quad by quad.
            if (materialGrid.sculptedNearby && quadHasSculptDetail(quad)) {
                emitSculptDetailQuad(quad, face, solidX, solidY, solidZ);
                return;
            }
            BlockState material = macroMaterial(quad[0], quad[1], quad[2], quad[3], face, solidX, solidY, solidZ);
            // Only up-facing quads of core edges (0..15 on every axis) may wait for merging.
            // Closure-ring quads are emitted at once.
            if (axis == Direction.Axis.Y && solid && lx >= 0 && lx < 16 && lz >= 0 && lz < 16 && ly >= 0 && ly < 16
                    && offerMergeCandidate(quad, lx, ly, lz, material)) return;
            emitQuad(quad[0], quad[1], quad[2], quad[3], face, material, true, LIGHT_SAMPLE_OFFSET);
        }

        /** The one-cell closure repair only targets cells the section's vertex grid holds. */
        private static boolean boundarySynthesisTargetsInRendererBounds(float cellX, float cellY, float cellZ) {
            return cellX >= -1.5f && cellX < 17.5f
                    && cellY >= -1.5f && cellY < 17.5f
                    && cellZ >= -1.5f && cellZ < 17.5f;
        }

        // -- Legacy face displacement --

        private boolean quadHasSculptDetail(float[][] quad) {
            // Probes a 5x5 grid of points spread bilinearly over the quad and stops at the first
            // point displaced by more than the epsilon.
            int steps = SCULPT_DETAIL_PROBE_STEPS;
            for (int sy = 0; sy <= steps; sy++) {
                for (int sx = 0; sx <= steps; sx++) {
                    float[] probe = scratch.probeVertex;
                    SurfaceNetsRaycast.bilerpRaycastVertexInto(quad[0], quad[1], quad[2], quad[3],
                            (float) sx / steps, (float) sy / steps, probe);
                    // Probe positions are local, so the section base is added to reach world
                    // coordinates.
                    if (SurfaceNetDensityField.sampleSculptDisplacementMagnitudeAt(region,
                            baseX + probe[0], baseY + probe[1], baseZ + probe[2]) > SCULPT_DISPLACEMENT_EPSILON) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Near legacy face displacement the quad becomes an 8x8 grid, displaced and relaxed once by
         * the stabiliser that collision and the legacy raycast share, with its border pinned.
         */
        private void emitSculptDetailQuad(float[][] quad, Direction face, int solidX, int solidY, int solidZ) {
            int steps = SCULPT_DETAIL_SUBDIVISIONS;
            int stride = steps + 1;
            float[][] grid = scratch.detailGrid;
            float[][] snapshot = scratch.detailSnapshot;
            // Each of the 81 vertices is placed bilinearly, moved by the legacy displacement in
            // world space, then brought back to local coordinates.
            for (int sy = 0; sy <= steps; sy++) {
                for (int sx = 0; sx <= steps; sx++) {
                    float[] out = grid[sy * stride + sx];
                    SurfaceNetsRaycast.bilerpRaycastVertexInto(quad[0], quad[1], quad[2], quad[3],
                            (float) sx / steps, (float) sy / steps, out);
                    out[0] += baseX;
                    out[1] += baseY;
                    out[2] += baseZ;
                    SurfaceNetDensityField.applySculptDisplacementToWorldVertex(region, out);
                    out[0] -= baseX;
                    out[1] -= baseY;
                    out[2] -= baseZ;
                }
            }
            // The snapshot makes every interior point relax from unrelaxed neighbours, not from
            // points already moved in this pass.
            for (int i = 0; i < stride * stride; i++) System.arraycopy(grid[i], 0, snapshot[i], 0, 3);
            // Only the interior points 1..7 move. The border keeps its displaced bilinear
            // positions, so neighbouring detail quads meet along shared edges.
            for (int y = 1; y < steps; y++) {
                for (int x = 1; x < steps; x++) {
                    int index = y * stride + x;
                    SurfaceNetSculptGridStabilizer.stabilizePoint(snapshot[index], 0, snapshot[index - 1], 0,
                            snapshot[index + 1], 0, snapshot[index - stride], 0, snapshot[index + stride], 0,
                            grid[index], 0);
                }
            }
            // 64 sub-quads wound a, b, c, d like the source quad, each choosing its own material.
            for (int sy = 0; sy < steps; sy++) {
                for (int sx = 0; sx < steps; sx++) {
                    float[] a = grid[sy * stride + sx];
                    float[] b = grid[(sy + 1) * stride + sx];
                    float[] c = grid[(sy + 1) * stride + sx + 1];
                    float[] d = grid[sy * stride + sx + 1];
                    emitQuad(a, b, c, d, face, macroMaterial(a, b, c, d, face, solidX, solidY, solidZ),
                            true, LIGHT_SAMPLE_OFFSET);
                }
            }
        }

        // -- Material --

        /**
         * The block behind a quad that lies wholly in one physical block is its material; a quad
         * spanning several takes the baseline winner of its solid lattice endpoint.
         */
        private BlockState macroMaterial(float[] v0, float[] v1, float[] v2, float[] v3, Direction face,
                int solidX, int solidY, int solidZ) {
            SurfaceExcavationTargets.BaselineSelection baseline = scratch.baseline;
            // Block coordinates are scaled by UNIFIED_SUBDIVISIONS to name the fine node at the
            // solid endpoint's block corner.
            SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(region,
                    solidX * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS,
                    solidY * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS,
                    solidZ * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS, false, baseline);
            // Only a TARGETABLE baseline, with per-block material allowed, looks for a single
            // physical owner block.
            if (baseline.kind() == SurfaceExcavationTargets.BaselineKind.TARGETABLE && !centerOnlyMaterial) {
                float[][] world = scratch.world;
                toWorld(v0, world[0]);
                toWorld(v1, world[1]);
                toWorld(v2, world[2]);
                toWorld(v3, world[3]);
                BlockPos owner = SurfaceExcavationTargets.singularQuadPhysicalSolidSideOwner(
                        world[0], world[1], world[2], world[3], face, baseline.targetAnchor(),
                        baseline.physicalMask());
                if (owner != null) {
                    BlockState ownerMaterial = materialGrid.materialAt(owner.getX(), owner.getY(), owner.getZ());
                    // A null owner material, meaning the owner is outside the capture, falls
                    // through to the baseline.
                    if (ownerMaterial != null) return ownerMaterial;
                }
            }
            // The fallback order is: the single owner, then the baseline display state, then the
            // kernel vote unless single-material is set, and stone last.
            if (baseline.displayState() != null) return baseline.displayState();
            BlockState voted = (lodBits & LOD_SINGLE_MATERIAL) != 0 ? null
                    : materialGrid.kernelMaterial(solidX, solidY, solidZ);
            return voted != null ? voted : Blocks.STONE.defaultBlockState();
        }

        private void toWorld(float[] local, float[] out) {
            out[0] = baseX + local[0];
            out[1] = baseY + local[1];
            out[2] = baseZ + local[2];
        }

        // -- Greedy merge of up-facing quads --

        /**
         * Flat (or, with the aggressive LOD, near-flat) up-facing quads of the core wait in the
         * merge grid; they are emitted by {@link #flushMergeCandidates()}.
         */
        private boolean offerMergeCandidate(float[][] quad, int lx, int ly, int lz, BlockState material) {
            // Requires the encoded path, a greedy bit and a free slot. The 4,096 slots hold one
            // candidate for every core lattice point.
            if (!encoded || (lodBits & (LOD_GREEDY | LOD_AGGRESSIVE)) == 0 || scratch.greedyCount >= BuildScratch.MAX_GREEDY) {
                return false;
            }
            boolean aggressive = (lodBits & LOD_AGGRESSIVE) != 0;
            // Flat mode needs agreement within 1e-4. Aggressive mode accepts corner positions off
            // by up to GREEDY_AGG_PLANE_EPS blocks.
            float tolerance = aggressive ? GREEDY_AGG_PLANE_EPS : 1.0e-4f;
            // Corners sit at the cell centres around the edge, half a block off the lattice point.
            if (!near(quad[0][0], lx + 0.5f, tolerance) || !near(quad[0][2], lz + 0.5f, tolerance)
                    || !near(quad[2][0], lx - 0.5f, tolerance) || !near(quad[2][2], lz - 0.5f, tolerance)) {
                return false;
            }
            boolean flat = true;
            for (float[] v : quad) {
                // Flat means all four heights are within 1e-4 of the first corner's height. In
                // aggressive mode every corner normal must still be mostly upward.
                flat &= near(v[1], quad[0][1], 1.0e-4f);
                if (aggressive && v[4] < GREEDY_AGG_NY_MIN) return false;
            }
            if (!flat && !aggressive) return false;
            TextureAtlasSprite sprite = spriteFor(material, Direction.UP);
            int materialId = sprite == null ? 0 : SurfaceBlobShaderTable.materialIdFor(sprite);
            // A quad whose sprite has no material id is not held for merging and is emitted on its
            // own.
            if (materialId == 0) return false;
            int slot = scratch.greedyCount++;
            // The cell is packed as y<<8 | x<<4 | z, each field 0..15. For example, (x3,y2,z5)
            // packs to 0x235.
            scratch.greedyCells[slot] = (ly << 8) | (lx << 4) | lz;
            scratch.lightPos.set(baseX + lx, baseY + ly, baseZ + lz);
            // Light is sampled once at the lattice block. Merging later requires exact equality of
            // this value between cells.
            scratch.greedyLights[slot] = LevelRenderer.getLightColor(region, scratch.lightPos);
            scratch.greedyMaterials[slot] = material;
            scratch.greedyFlat[slot] = flat;
            for (int i = 0; i < 4; i++) System.arraycopy(quad[i], 0, scratch.greedyVertices[slot][i], 0, 6);
            return true;
        }

        private static boolean near(float value, float expected, float tolerance) {
            return Math.abs(value - expected) <= tolerance;
        }

        /** Grows rectangles along x, then z, over equal materials and lights, at most 7 cells a side. */
        private void flushMergeCandidates() {
            int count = scratch.greedyCount;
            if (count == 0) return;
            int[] index = scratch.greedyIndex;
            // Maps a packed cell to its candidate slot, or -1 where the cell has none.
            Arrays.fill(index, -1);
            for (int i = 0; i < count; i++) index[scratch.greedyCells[i]] = i;
            boolean[] used = scratch.greedyUsed;
            Arrays.fill(used, 0, count, false);
            for (int i = 0; i < count; i++) {
                if (used[i]) continue;
                int packed = scratch.greedyCells[i];
                int ly = packed >>> 8;
                int x0 = (packed >>> 4) & 15;
                int z0 = packed & 15;
                // The width grows along +x first. Each further row along +z must then match across
                // the full width. For example, a 3x2 rectangle seeded at (5,5) covers x 5..7 and z
                // 5..6.
                int width = 1;
                while (width < MAX_MERGE_CELLS && mergeable(i, index, ly, x0 + width, z0, used)) width++;
                int depth = 1;
                // Leaves both loops at the first row that fails anywhere across the width.
                grow:
                while (depth < MAX_MERGE_CELLS) {
                    for (int dx = 0; dx < width; dx++) {
                        if (!mergeable(i, index, ly, x0 + dx, z0 + depth, used)) break grow;
                    }
                    depth++;
                }
                for (int dx = 0; dx < width; dx++) {
                    // Every cell of the rectangle is marked used, so later seeds skip those cells.
                    for (int dz = 0; dz < depth; dz++) used[index[(ly << 8) | ((x0 + dx) << 4) | (z0 + dz)]] = true;
                }
                emitMergedRectangle(i, index, ly, x0, z0, width, depth);
            }
            scratch.greedyCount = 0;
        }

        /**
         * Flat quads at one height always merge; near-flat ones only with the aggressive LOD, and
         * with COARSE_STITCH never on the section's border cells.
         */
        private boolean mergeable(int first, int[] index, int ly, int x, int z, boolean[] used) {
            // Beyond local 15 there is no candidate. Growth only runs toward +x and +z, so no
            // lower bound is needed.
            if (x > 15 || z > 15) return false;
            int other = index[(ly << 8) | (x << 4) | z];
            // The candidate must carry the same material instance and exactly the same packed
            // light as the seed.
            if (other < 0 || used[other] || scratch.greedyMaterials[other] != scratch.greedyMaterials[first]
                    || scratch.greedyLights[other] != scratch.greedyLights[first]) return false;
            float[][] a = scratch.greedyVertices[first];
            float[][] b = scratch.greedyVertices[other];
            // Heights are compared with the seed, not with the neighbour, so every merged cell
            // lies within tolerance of the first.
            if (scratch.greedyFlat[first] && scratch.greedyFlat[other]) return near(a[0][1], b[0][1], 1.0e-4f);
            if ((lodBits & LOD_AGGRESSIVE) == 0) return false;
            int firstCell = scratch.greedyCells[first];
            // With COARSE_STITCH, near-flat merges neither start from nor take in a border cell,
            // so edge vertices keep full resolution.
            if (COARSE_STITCH && (onBorder((firstCell >>> 4) & 15, firstCell & 15) || onBorder(x, z))) return false;
            // Dot product of the first corner normals of the seed and the candidate.
            float dot = a[0][3] * b[0][3] + a[0][4] * b[0][4] + a[0][5] * b[0][5];
            return dot >= GREEDY_AGG_NORMAL_DOT_MIN && near(a[0][1], b[0][1], GREEDY_AGG_PLANE_EPS);
        }

        private static boolean onBorder(int x, int z) {
            return x == 0 || z == 0 || x == 15 || z == 15;
        }

        /** The rectangle keeps the true outer corners of its corner quads. */
        private void emitMergedRectangle(int first, int[] index, int ly, int x0, int z0, int width, int depth) {
            if (width == 1 && depth == 1) {
                float[][] q = scratch.greedyVertices[first];
                emitQuad(q[0], q[1], q[2], q[3], Direction.UP, scratch.greedyMaterials[first], true, LIGHT_SAMPLE_OFFSET);
                return;
            }
            // The merged corners are written into scratch.quad, which holds no pending macro quad
            // at flush time.
            float[][] merged = scratch.quad;
            // Corners are taken from the extreme cells. quad[0] comes from the far-x, far-z cell,
            // quad[1] from the near-x, far-z cell, quad[2] from the seed and quad[3] from the
            // far-x, near-z cell, matching the per-cell winding.
            System.arraycopy(cornerOf(index, ly, x0 + width - 1, z0 + depth - 1)[0], 0, merged[0], 0, 6);
            System.arraycopy(cornerOf(index, ly, x0, z0 + depth - 1)[1], 0, merged[1], 0, 6);
            System.arraycopy(cornerOf(index, ly, x0, z0)[2], 0, merged[2], 0, 6);
            System.arraycopy(cornerOf(index, ly, x0 + width - 1, z0)[3], 0, merged[3], 0, 6);
            emitQuad(merged[0], merged[1], merged[2], merged[3], Direction.UP, scratch.greedyMaterials[first],
                    true, LIGHT_SAMPLE_OFFSET);
        }

        private float[][] cornerOf(int[] index, int ly, int x, int z) {
            return scratch.greedyVertices[index[(ly << 8) | (x << 4) | z]];
        }

        // -- Snow overlays --

        /**
         * Visual snow overlays are hidden blocks; their sheet rests on the Surface Net below,
         * raised by the snow's visible height at each corner.
         */
        private void emitSnowSheets() {
            BlockPos.MutableBlockPos pos = scratch.pos;
            float[][] quad = scratch.quad;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Visits every core block with y innermost and reads each state from the live
                    // region.
                    for (int y = 0; y < 16; y++) {
                        pos.set(baseX + x, baseY + y, baseZ + z);
                        BlockState state = region.getBlockState(pos);
                        if (!SurfaceNetDensityField.isVisualSnowOverlay(region, pos, state)) continue;
                        pos.set(baseX + x, baseY + y + 1, baseZ + z);
                        // A sheet is drawn only on the top overlay of a stack; an overlay with
                        // another overlay above it is skipped.
                        if (SurfaceNetDensityField.isVisualSnowOverlay(region, pos, region.getBlockState(pos))) continue;
                        // Vanilla soft snow and snow carriers map to their vanilla state. Any
                        // other overlay shows as a default snow layer.
                        BlockState visual = SnowSculptedBlock.isVanillaSoftSnow(state)
                                || state.getBlock() instanceof SnowSculptedBlock
                                ? SnowSculptedBlock.vanillaStateFor(state) : Blocks.SNOW.defaultBlockState();
                        int layers = SnowSculptedBlock.snowLayers(visual);
                        // The corners sit at block corners and are wound like a macro up quad:
                        // +x+z, +x, the origin, then +z.
                        snowCorner(quad[0], x + 1, y, z + 1, layers);
                        snowCorner(quad[1], x + 1, y, z, layers);
                        snowCorner(quad[2], x, y, z, layers);
                        snowCorner(quad[3], x, y, z + 1, layers);
                        // With solidPass false, the vertices are output at the offset point,
                        // lifted 1/512 along their upward normal, and light is sampled at that
                        // same point.
                        emitQuad(quad[0], quad[1], quad[2], quad[3], Direction.UP, visual, false, SNOW_SHEET_OFFSET);
                    }
                }
            }
        }

        private void snowCorner(float[] out, int lx, int ly, int lz, int layers) {
            // Finds terrain support in the live density near the block's floor. With support, the
            // top sits on it by the layer height. Without support, the sheet rests on the block
            // floor plus the compressed surface height.
            float support = SnowOverlayMath.findTerrainSupport(region, SNOW_SUPPORT_SAMPLER, baseY + ly,
                    baseX + lx, baseZ + lz, ISOLEVEL);
            float top = SnowOverlayMath.hasTerrainSupport(support)
                    ? SnowOverlayMath.visibleTop(support, layers, 0.0f)
                    : baseY + ly + SnowCompressionMath.surfaceHeight(layers);
            out[0] = lx;
            out[1] = top - baseY;
            out[2] = lz;
            // The sheet normal is always straight up.
            out[3] = 0.0f;
            out[4] = 1.0f;
            out[5] = 0.0f;
        }

        // -- Vertex output --

        /**
         * Emits one quad (section-local vertices, {x,y,z,nx,ny,nz}) with the material's sprite for
         * the face its normal points to, wound to face outward.
         */
        void emitQuad(float[] v0, float[] v1, float[] v2, float[] v3, Direction face, BlockState material,
                boolean solidPass, float normalOffset) {
            // The geometric normal is (v1-v0)×(v2-v0). When it points against the face, swapping
            // v1 and v3 reverses the winding.
            float ax = v1[0] - v0[0], ay = v1[1] - v0[1], az = v1[2] - v0[2];
            float bx = v2[0] - v0[0], by = v2[1] - v0[1], bz = v2[2] - v0[2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            if (nx * face.getStepX() + ny * face.getStepY() + nz * face.getStepZ() < 0.0f) {
                float[] swap = v1;
                v1 = v3;
                v3 = swap;
            }
            // The unnormalised sum of the vertex normals picks the sprite face. For example, (0.2,
            // 3.9, 0.1) picks UP. A sum near zero keeps the given face.
            float avgNx = v0[3] + v1[3] + v2[3] + v3[3];
            float avgNy = v0[4] + v1[4] + v2[4] + v3[4];
            float avgNz = v0[5] + v1[5] + v2[5] + v3[5];
            Direction materialFace = avgNx * avgNx + avgNy * avgNy + avgNz * avgNz > 1.0e-8f
                    ? Direction.getNearest(avgNx, avgNy, avgNz) : face;
            TextureAtlasSprite sprite = spriteFor(material, materialFace);
            if (sprite == null) return;
            int materialId = 0;
            if (encoded) {
                materialId = SurfaceBlobShaderTable.materialIdFor(sprite);
                // Material id 0 means the shader table has no slot, so the quad goes down the
                // sprite UV path.
                if (materialId == 0) {
                    EXACTUV_SLOT_OVERFLOWS.incrementAndGet();
                } else if (variants) {
                    // The variant family is registered only when variants are allowed at this LOD.
                    SurfaceBlobShaderTable.registerFamilyForMaterialId(materialId,
                            SurfaceTextureVariantRegistry.familyId(material, sprite));
                }
            }
            int tint = tintFor(material, materialFace);
            // The encoding stores positions relative to the quad's lowest block corner.
            int originX = baseX + floor(Math.min(Math.min(v0[0], v1[0]), Math.min(v2[0], v3[0])));
            int originY = baseY + floor(Math.min(Math.min(v0[1], v1[1]), Math.min(v2[1], v3[1])));
            int originZ = baseZ + floor(Math.min(Math.min(v0[2], v1[2]), Math.min(v2[2], v3[2])));
            // If any vertex falls outside the encoding's range, the whole quad uses the UV path,
            // so its four vertices never mix paths.
            if (materialId != 0 && !(encodable(materialId, v0, originX, originY, originZ)
                    && encodable(materialId, v1, originX, originY, originZ)
                    && encodable(materialId, v2, originX, originY, originZ)
                    && encodable(materialId, v3, originX, originY, originZ))) {
                EXACTUV_PRIMARY_FALLBACKS.incrementAndGet();
                materialId = 0;
            }
            // The texture origins are computed once per quad, so all four vertices share them.
            float refU = refCoordinate(v0, v1, v2, v3, materialFace, true);
            float refV = refCoordinate(v0, v1, v2, v3, materialFace, false);
            emitVertex(v0, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
            emitVertex(v1, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
            emitVertex(v2, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
            emitVertex(v3, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
            // The extra copy is wound v0, v3, v2, v1, the reverse of the first.
            if ((lodBits & LOD_NO_CULL) != 0) {
                emitVertex(v0, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
                emitVertex(v3, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
                emitVertex(v2, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
                emitVertex(v1, sprite, materialFace, refU, refV, tint, materialId, originX, originY, originZ, solidPass, normalOffset);
            }
            if (HOT_KERNEL_COUNTERS) PerfCounters.event("mb_quad");
        }

        private boolean encodable(int materialId, float[] v, int originX, int originY, int originZ) {
            // Positions relative to the quad's origin block, in blocks.
            return SculptDebrisSurfaceEncoding.canEncodeVertex(materialId,
                    baseX + v[0] - originX, baseY + v[1] - originY, baseZ + v[2] - originZ);
        }

        /**
         * Texture origin of the quad on the face plane: the block holding it, or the quad's own
         * lowest corner when it spans a block boundary (a macro quad around a lattice edge).
         */
        private static float refCoordinate(float[] v0, float[] v1, float[] v2, float[] v3, Direction face, boolean u) {
            int axis = planeAxis(face, u);
            float min = Math.min(Math.min(v0[axis], v1[axis]), Math.min(v2[axis], v3[axis]));
            float max = Math.max(Math.max(v0[axis], v1[axis]), Math.max(v2[axis], v3[axis]));
            // The +1e-4 puts 2.99995 into block 3. For example, u 2.2..2.9 maps to block 2, giving
            // local 0.2..0.9. A quad spanning 2.5..3.5 exceeds one block past 2, so its own
            // minimum 2.5 becomes the origin and local runs 0..1.
            float block = (float) Math.floor(min + 1.0e-4f);
            return max - block > 1.0001f ? min : block;
        }

        private static int planeAxis(Direction face, boolean u) {
            // Top and bottom faces use x and z, east and west use z and y, and north and south use
            // x and y.
            return switch (face.getAxis()) {
                case Y -> u ? 0 : 2;
                case X -> u ? 2 : 1;
                case Z -> u ? 0 : 1;
            };
        }

        private void emitVertex(float[] v, TextureAtlasSprite sprite, Direction face, float refU, float refV,
                int tint, int materialId, int originX, int originY, int originZ, boolean solidPass,
                float normalOffset) {
            float nx = v[3];
            float ny = v[4];
            float nz = v[5];
            // The light sample is pushed along the vertex normal by normalOffset. For example, a
            // vertex at y 3.2 with normal (0,1,0) samples y 3.7.
            float sampleWorldX = surfaceLightSampleCoordinate(v[0], nx, normalOffset);
            float sampleWorldY = surfaceLightSampleCoordinate(v[1], ny, normalOffset);
            float sampleWorldZ = surfaceLightSampleCoordinate(v[2], nz, normalOffset);
            // Solid passes output the surface position itself. The snow pass outputs the offset
            // position.
            float worldX = solidPass ? v[0] : sampleWorldX;
            float worldY = solidPass ? v[1] : sampleWorldY;
            float worldZ = solidPass ? v[2] : sampleWorldZ;
            BlockPos.MutableBlockPos lightPos = scratch.lightPos;
            lightPos.set(floor(baseX + sampleWorldX), floor(baseY + sampleWorldY), floor(baseZ + sampleWorldZ));
            int light = LevelRenderer.getLightColor(region, lightPos);
            int color;
            float u;
            float texV;
            float outNx = nx;
            float outNy = ny;
            float outNz = nz;
            SculptDebrisSurfaceEncoding.EncodedVertex encodedVertex = scratch.encodedVertex;
            if (materialId != 0 && SculptDebrisSurfaceEncoding.encodeVertex(materialId, originX, originY, originZ,
                    baseX + worldX - originX, baseY + worldY - originY, baseZ + worldZ - originZ,
                    nx, ny, nz, encodedVertex)) {
                u = encodedVertex.packedU;
                texV = encodedVertex.packedV;
                color = (encodedVertex.colorA << 24) | (encodedVertex.colorR << 16)
                        | (encodedVertex.colorG << 8) | SculptDebrisSurfaceEncoding.MARKER_COLOR_B;
                outNx = encodedVertex.packedNormalX;
                outNy = encodedVertex.packedNormalY;
                outNz = encodedVertex.packedNormalZ;
                // Encoded vertices keep bits 0-7 and 16-23 of packed light, where the block and
                // sky values sit, and clear bytes 8-15 and 24-31.
                light &= 0x00FF00FF;
            } else {
                // Vanilla's face layout: u runs against the face on north and east, v downward on
                // every face but the top.
                float localU = SurfaceNetDensityField.clamp01(v[planeAxis(face, true)] - refU);
                float localV = SurfaceNetDensityField.clamp01(v[planeAxis(face, false)] - refV);
                u = sprite.getU(face == Direction.NORTH || face == Direction.EAST ? 1.0f - localU : localU);
                texV = sprite.getV(face == Direction.UP ? localV : 1.0f - localV);
                // CPU shading and tint apply only on the UV path. The encoded path carries its own
                // colour bytes.
                float shade = directionalShade(nx, ny, nz);
                int r = (int) (((tint >> 16) & 0xFF) * shade);
                int g = (int) (((tint >> 8) & 0xFF) * shade);
                int b = (int) ((tint & 0xFF) * shade);
                color = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            putVertex(worldX, worldY, worldZ, color, u, texV, 0, light, outNx, outNy, outNz, nx, ny, nz);
            // Every emitted vertex also goes to FineCoreFragmentCache.captureVertex, with the same
            // values passed to putVertex.
            FineCoreFragmentCache.captureVertex(worldX, worldY, worldZ, color, u, texV, 0, light,
                    outNx, outNy, outNz, nx, ny, nz);
        }

        /** Replays a cached fine core vertex; its light is sampled again. */
        void replayFineVertex(float x, float y, float z, int color, float u, float v, int overlay,
                float shadeNx, float shadeNy, float shadeNz, float lightNx, float lightNy, float lightNz) {
            BlockPos.MutableBlockPos lightPos = scratch.lightPos;
            // Light is sampled again in the current region, half a block along the light normal,
            // instead of being taken from the fragment.
            lightPos.set(floor(baseX + surfaceLightSampleCoordinate(x, lightNx, LIGHT_SAMPLE_OFFSET)),
                    floor(baseY + surfaceLightSampleCoordinate(y, lightNy, LIGHT_SAMPLE_OFFSET)),
                    floor(baseZ + surfaceLightSampleCoordinate(z, lightNz, LIGHT_SAMPLE_OFFSET)));
            int light = LevelRenderer.getLightColor(region, lightPos);
            // On the encoded path, a negative u is treated as an encoded vertex and gets the same
            // light masking as in emitVertex.
            if (encoded && u < 0.0f) light &= 0x00FF00FF;
            putVertex(x, y, z, color, u, v, overlay, light, shadeNx, shadeNy, shadeNz, lightNx, lightNy, lightNz);
        }

        /** One vertex to the recorder, or through the pose straight into the solid buffer. */
        private void putVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                float shadeNx, float shadeNy, float shadeNz, float lightNx, float lightNy, float lightNz) {
            // The light normal travels through SmoothMeshCache's thread-local array, not through
            // the call arguments.
            float[] lightNormal = SmoothMeshCache.LIGHT_NORMAL.get();
            lightNormal[0] = lightNx;
            lightNormal[1] = lightNy;
            lightNormal[2] = lightNz;
            if (recorder != null) {
                // The recorder takes pre-pose positions, and replay applies the pose later.
                recorder.captureCompletePrePose(x, y, z, color, u, v, overlay, light, shadeNx, shadeNy, shadeNz);
            } else {
                if (solidBuffer == null) solidBuffer = context.getOrCreateChunkBuffer(RenderType.solid());
                // The direct path applies the column-major pose by hand: matrix × (x, y, z, 1).
                float tx = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
                float ty = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
                float tz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
                solidBuffer.addVertex(tx, ty, tz, color, u, v, overlay, light, shadeNx, shadeNy, shadeNz);
            }
        }

        private int tintFor(BlockState material, Direction face) {
            SpriteSet sprites = spriteSet(material);
            // A missing sprite set, or a face without a tint index (-1), gives white.
            if (sprites == null || sprites.tintIndex[face.ordinal()] < 0) return 0xFFFFFF;
            // Tint is sampled once at the section's centre block, so all quads of one material in
            // a section share it.
            scratch.pos.set(baseX + 8, baseY + 8, baseZ + 8);
            return Minecraft.getInstance().getBlockColors().getColor(material, region, scratch.pos,
                    sprites.tintIndex[face.ordinal()]);
        }
    }

    /** Captures the section's block window for one compile. */
    private static void captureSection(MaterialSampleGrid materialGrid, BlockGetter region, SectionPos section,
            BlockState[] stateGrid, boolean fineCoverageProvenEmpty) {
        long tCapture = PerfCounters.start();
        materialGrid.prepare(region, section.minBlockX(), section.minBlockY(), section.minBlockZ(),
                stateGrid,
                fineCoverageProvenEmpty);
        PerfCounters.end("mb_capture", tCapture);
    }

    private static float surfaceLightSampleCoordinate(float canonicalCoordinate, float normalCoordinate,
            float normalOffset) {
        return canonicalCoordinate + normalCoordinate * normalOffset;
    }

    /** Vanilla's face shades (up 1.0, down 0.5, north/south 0.8, east/west 0.6) blended by the normal. */
    private static float directionalShade(float nx, float ny, float nz) {
        float lengthSq = nx * nx + ny * ny + nz * nz;
        if (lengthSq < 1.0e-8f) return 1.0f;
        // Each face weight is a squared normal component over the squared length. For example,
        // normal (0.6, 0.8, 0) gives 0.36*0.6 + 0.64*1.0 = 0.856.
        float inv = 1.0f / lengthSq;
        return (nx * nx * 0.6f + nz * nz * 0.8f + ny * ny * (ny > 0.0f ? 1.0f : 0.5f)) * inv;
    }

    private static int floor(float value) {
        return (int) Math.floor(value);
    }

    // -- Captured blocks ---------------------------------------------------------------------------

    /**
     * The section's block window captured once per compile: the density kind of each block, the
     * effective material, and the sculpt volume or legacy corner snapshot of each carrier.
     */
    static final class MaterialSampleGrid {
        /**
         * Flat arrays over the capture window, indexed (x*24+y)*24+z.
         */
        final byte[] sculptDensityKind = new byte[CAPTURE_VOLUME];
        final BlockEntity[] carriers = new BlockEntity[CAPTURE_VOLUME];
        final BlockState[] materials = new BlockState[CAPTURE_VOLUME];
        /**
         * Whether a carrier's original material counts as structural. Only structural active
         * volumes add density, and only structural ones count for the kernel.
         */
        final boolean[] structural = new boolean[CAPTURE_VOLUME];
        /**
         * Identity maps: entries are keyed by the block entity object itself.
         */
        final IdentityHashMap<BlockEntity, SculptVolumeField.Snapshot> sculptVolumeSnapshots = new IdentityHashMap<>();
        final IdentityHashMap<BlockEntity, float[]> legacyCornerSnapshots = new IdentityHashMap<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockGetter region;
        int baseX;
        int baseY;
        int baseZ;
        boolean hasActiveVolumeSnapshots;
        /**
         * Set when any legacy carrier is captured. It enables detail probing and single-corner
         * synthesis.
         */
        boolean sculptedNearby;
        SculptFineCoverage fineCoverage;

        void prepare(BlockGetter region, int baseX, int baseY, int baseZ, BlockState[] stateGrid,
                boolean fineCoverageProvenEmpty) {
            this.region = region;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            // The flags are reset on each prepare because the grid is reused by the thread's next
            // compile.
            hasActiveVolumeSnapshots = false;
            sculptedNearby = false;
            for (int x = 0; x < CAPTURE_DIM; x++) {
                for (int y = 0; y < CAPTURE_DIM; y++) {
                    for (int z = 0; z < CAPTURE_DIM; z++) {
                        int idx = (x * CAPTURE_DIM + y) * CAPTURE_DIM + z;
                        pos.set(baseX + x + CAPTURE_MIN, baseY + y + CAPTURE_MIN, baseZ + z + CAPTURE_MIN);
                        BlockState state = region.getBlockState(pos);
                        stateGrid[idx] = state;
                        // Every slot is overwritten, so nothing from the previous compile survives
                        // in the arrays.
                        carriers[idx] = null;
                        materials[idx] = state;
                        structural[idx] = false;
                        byte kind;
                        // Null, air and any state holding fluid are empty, even a waterlogged
                        // solid block.
                        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
                            kind = KIND_EMPTY;
                        } else if (state.getBlock() instanceof SculptedBlock
                                || state.getBlock() instanceof ShovelSculptedBlock) {
                            kind = captureCarrier(state, idx);
                        } else if (SurfaceNetDensityField.isVisualSnowOverlay(state)) {
                            // Plain snow overlays are empty for the density. emitSnowSheets draws
                            // them separately.
                            kind = KIND_EMPTY;
                        } else {
                            kind = SurfaceNetDensityField.isSurfaceSolid(state) ? KIND_SOLID : KIND_EMPTY;
                        }
                        sculptDensityKind[idx] = kind;
                    }
                }
            }
            // The coverage scan is skipped only when the caller proved it empty and no active
            // volume appeared in this capture.
            boolean skipFineCoverageScan = fineCoverageProvenEmpty && !hasActiveVolumeSnapshots;
            fineCoverage = SculptFineCoverage.build(baseX, baseY, baseZ,
                    skipFineCoverageScan ? null : this::hasActiveVolumeAt);
        }

        /** A sculpted block: its material, density kind and frozen volume, read under its monitor. */
        private byte captureCarrier(BlockState state, int idx) {
            // pos still holds this block's position from prepare, so no coordinates are passed in.
            BlockEntity be = region.getBlockEntity(pos);
            boolean rawSculpted = be instanceof SculptedBlockEntity || be instanceof ShovelSculptedBlockEntity;
            BlockState origState = null;
            boolean snowOverlay = false;
            SculptVolumeField.Snapshot volume = null;
            if (rawSculpted) {
                SculptVolumeOwner owner = (SculptVolumeOwner) be;
                synchronized (be) {
                    origState = be instanceof SculptedBlockEntity sculpted ? sculpted.getOriginalState()
                            : ((ShovelSculptedBlockEntity) be).getOriginalState();
                    snowOverlay = be instanceof ShovelSculptedBlockEntity shovel && shovel.isSnowOverlay();
                    // Snow-overlay carriers and carriers without an original state get no volume
                    // snapshot.
                    if (origState != null && !snowOverlay) volume = captureFineVolumeSnapshot(be, owner);
                }
            }
            // A snow carrier is empty, and a carrier without an original state is solid. Any other
            // carrier records its original state as material, becoming an active volume when its
            // snapshot is active and legacy otherwise.
            boolean visualSnow = snowOverlay || state.getBlock() instanceof SnowSculptedBlock && origState == null;
            if (visualSnow) return KIND_EMPTY;
            if (origState == null) return KIND_SOLID;
            carriers[idx] = be;
            materials[idx] = origState;
            structural[idx] = SurfaceExcavationTargets.isStructuralCarrierMaterial(origState);
            if (volume != null && volume.isActive()) return KIND_ACTIVE_VOLUME;
            sculptedNearby = true;
            return KIND_LEGACY;
        }

        /** The FineCoverage probe: a captured active volume on a carrier the collision also counts. */
        boolean hasActiveVolumeAt(int x, int y, int z) {
            int idx = index(x, y, z);
            // Outside the capture the index is -1, which answers false.
            return idx >= 0 && sculptDensityKind[idx] == KIND_ACTIVE_VOLUME
                    && SurfaceNetDensityField.isFineCoverageCarrier(carriers[idx]);
        }

        private int index(int x, int y, int z) {
            // Converts world coordinates to window coordinates: world baseX-4 becomes 0 and
            // baseX+19 becomes 23. Anything outside gives -1.
            int lx = x - baseX - CAPTURE_MIN;
            int ly = y - baseY - CAPTURE_MIN;
            int lz = z - baseZ - CAPTURE_MIN;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= CAPTURE_DIM || ly >= CAPTURE_DIM || lz >= CAPTURE_DIM) return -1;
            return (lx * CAPTURE_DIM + ly) * CAPTURE_DIM + lz;
        }

        /**
         * Lattice density at a world lattice point from the captured blocks: the plain average of
         * the corner densities of its eight blocks, capped by the largest legacy displacement.
         */
        float capturedSolidLatticeDensity(int latticeX, int latticeY, int latticeZ) {
            float sum = 0.0f;
            float maxSculptDisplacement = 0.0f;
            // The eight blocks sharing lattice point P are those from P-1 to P on each axis.
            for (int ox = -1; ox <= 0; ox++) {
                for (int oy = -1; oy <= 0; oy++) {
                    for (int oz = -1; oz <= 0; oz++) {
                        int idx = index(latticeX + ox, latticeY + oy, latticeZ + oz);
                        // If any of the eight blocks lies outside the capture, the point is
                        // unknown (NaN) rather than empty.
                        if (idx < 0) return Float.NaN;
                        switch (sculptDensityKind[idx]) {
                            case KIND_SOLID -> sum += 1.0f;
                            case KIND_ACTIVE_VOLUME -> {
                                SculptVolumeField.Snapshot snapshot = sculptVolumeSnapshots.get(carriers[idx]);
                                // Non-structural volumes, and volumes without a snapshot, add
                                // nothing.
                                if (structural[idx] && snapshot != null) {
                                    // The block at offset -1 sees the point at its far corner,
                                    // CELL_COUNT, and the block at offset 0 sees its near corner,
                                    // 0.
                                    sum += snapshot.getUnsigned(-ox * SculptVolumeField.CELL_COUNT,
                                            -oy * SculptVolumeField.CELL_COUNT,
                                            -oz * SculptVolumeField.CELL_COUNT) / 255.0f;
                                }
                            }
                            case KIND_LEGACY -> {
                                float[] corners = legacyCornerSnapshots.get(carriers[idx]);
                                // Offset -1 selects corner 1 on that axis, so block (-1,0,-1)
                                // reads corner 0b101 = 5. A missing snapshot counts as no
                                // displacement.
                                float displacement = corners == null ? 0.0f
                                        : corners[((-ox) << 2) | ((-oy) << 1) | (-oz)];
                                sum += Math.max(0.0f, 1.0f - displacement);
                                maxSculptDisplacement = Math.max(maxSculptDisplacement, displacement);
                            }
                            default -> { }
                        }
                    }
                }
            }
            float value = sum / 8.0f;
            // For example, seven solid blocks and one legacy block with displacement 0.6 give sum
            // 7.4 and average 0.925, capped to 0.4.
            if (maxSculptDisplacement > 0.0f) value = Math.min(value, Math.max(0.0f, 1.0f - maxSculptDisplacement));
            return value;
        }

        /** Whether a captured block counts as solid for the material kernel. */
        private float solidDensityAt(int x, int y, int z) {
            int idx = index(x, y, z);
            // A block outside the capture counts as not solid.
            if (idx < 0) return 0.0f;
            return switch (sculptDensityKind[idx]) {
                case KIND_SOLID, KIND_LEGACY -> 1.0f;
                case KIND_ACTIVE_VOLUME -> structural[idx] ? 1.0f : 0.0f;
                default -> 0.0f;
            };
        }

        /** Effective material of a captured block (the original state of a carrier). */
        BlockState materialAt(int x, int y, int z) {
            int idx = index(x, y, z);
            return idx < 0 ? null : materials[idx];
        }

        /**
         * The most common material among the solid blocks around a lattice point; ties go to the
         * first in x, y, z order. A uniform kernel skips the vote with the face fast path.
         */
        BlockState kernelMaterial(int latticeX, int latticeY, int latticeZ) {
            if (HOT_KERNEL_COUNTERS) PerfCounters.event("mb_material_kernel");
            // A fresh array of up to eight candidates on every call.
            BlockState[] candidates = new BlockState[8];
            int count = 0;
            for (int ox = -1; ox <= 0; ox++) {
                for (int oy = -1; oy <= 0; oy++) {
                    for (int oz = -1; oz <= 0; oz++) {
                        if (solidDensityAt(latticeX + ox, latticeY + oy, latticeZ + oz) <= 0.0f) continue;
                        candidates[count++] = materialAt(latticeX + ox, latticeY + oy, latticeZ + oz);
                    }
                }
            }
            if (count == 0) return null;
            if (FACE_KERNEL_FASTPATH) {
                boolean uniform = true;
                // States are compared by identity, since each block state is a single shared
                // instance.
                for (int i = 1; i < count && uniform; i++) uniform = candidates[i] == candidates[0];
                if (uniform) {
                    FACEFAST_HITS.incrementAndGet();
                    return candidates[0];
                }
            }
            BlockState best = null;
            int bestVotes = 0;
            for (int i = 0; i < count; i++) {
                int votes = 0;
                // Counts votes over at most eight entries. The strict > keeps the first state to
                // reach the best count, so A, B, B, A gives A.
                for (int j = 0; j < count; j++) if (candidates[j] == candidates[i]) votes++;
                if (votes > bestVotes) {
                    best = candidates[i];
                    bestVotes = votes;
                }
            }
            return best;
        }

        /** Freezes the volume, or the legacy corner displacements of an inactive one, with the monitor held. */
        private SculptVolumeField.Snapshot captureFineVolumeSnapshot(BlockEntity blockEntity, SculptVolumeOwner owner) {
            // Java monitors are reentrant, so this lock nests inside captureCarrier's lock on the
            // same entity.
            synchronized (blockEntity) {
                SculptVolumeField volume = owner.getSculptVolume();
                SculptVolumeField.Snapshot snapshot = volume == null ? null : volume.snapshot();
                // Inactive snapshots are stored too. Only an active one turns the block into an
                // active volume.
                if (snapshot != null) sculptVolumeSnapshots.put(blockEntity, snapshot);
                if (snapshot != null && snapshot.isActive()) {
                    hasActiveVolumeSnapshots = true;
                    return snapshot;
                }
                // With an inactive or absent volume, the legacy corners are frozen instead, and
                // the inactive snapshot is still returned.
                float[] legacyCorners = computeAggregatedSculptCorners(blockEntity);
                legacyCornerSnapshots.put(blockEntity, legacyCorners);
                return snapshot;
            }
        }

        /**
         * Witness of one fine core for the fragment cache: the captured corner lattice of the 27
         * blocks around it, their materials and the active volumes within three blocks.
         */
        FineCoreFragmentCache.Probe fineCoreFragmentProbe(SmoothMeshCache.Handle handle, int worldX, int worldY,
                int worldZ, int lodBits) {
            if (!SurfacePerformanceToggles.fineCoreFragmentCacheEnabled()) {
                FineCoreFragmentCache.bypass();
                return null;
            }
            // The core is packed y<<8 | z<<4 | x, a different order from the merge grid's y<<8 |
            // x<<4 | z.
            int packedCore = ((worldY - baseY) << 8) | ((worldZ - baseZ) << 4) | (worldX - baseX);
            FineCoreFragmentCache.Probe probe = FineCoreFragmentCache.beginProbe(
                    SectionPos.asLong(baseX >> 4, baseY >> 4, baseZ >> 4),
                    SmoothMeshCache.attachmentGeneration(handle), packedCore, lodBits,
                    MATERIAL_CACHE_EPOCH.get(), SmoothTerrainConfigManager.SMOOTHABLE_GENERATION,
                    FineCoreFragmentCache.ALGORITHM_EPOCH);
            int slot = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int x = worldX + dx;
                        int y = worldY + dy;
                        int z = worldZ + dz;
                        // Each of the 27 blocks hashes its material identity and the raw bits of
                        // its eight corner densities, so a material or lattice change alters the
                        // witness. In the corner index, bit 0 is x, bit 1 is y and bit 2 is z.
                        int bits = System.identityHashCode(materialAt(x, y, z));
                        for (int corner = 0; corner < 8; corner++) {
                            bits = bits * 31 + Float.floatToRawIntBits(capturedSolidLatticeDensity(
                                    x + (corner & 1), y + ((corner >> 1) & 1), z + ((corner >> 2) & 1)));
                        }
                        probe.macroRawBits(slot++, bits);
                    }
                }
            }
            int radius = FineCoreFragmentCache.TOPOLOGY_RADIUS;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int idx = index(worldX + dx, worldY + dy, worldZ + dz);
                        if (idx < 0 || sculptDensityKind[idx] != KIND_ACTIVE_VOLUME) continue;
                        SculptVolumeField.Snapshot snapshot = sculptVolumeSnapshots.get(carriers[idx]);
                        // The slot flattens the offset over TOPOLOGY_DIM per axis, x-major.
                        int topologySlot = ((dx + radius) * FineCoreFragmentCache.TOPOLOGY_DIM + dy + radius)
                                * FineCoreFragmentCache.TOPOLOGY_DIM + dz + radius;
                        // The |1 keeps the identity value non-zero. A volume without a snapshot
                        // reports revision -1.
                        probe.addActiveVolume(topologySlot, System.identityHashCode(carriers[idx]) | 1L,
                                snapshot == null ? -1L : snapshot.revision());
                    }
                }
            }
            // Returns null when the probe cannot finish, and the caller then meshes the core
            // without caching it.
            return probe.finish() ? probe : null;
        }

        /** Drops the references of this compile so no block entity outlives it in the scratch. */
        void release() {
            Arrays.fill(carriers, null);
            sculptVolumeSnapshots.clear();
            legacyCornerSnapshots.clear();
            region = null;
            fineCoverage = null;
        }
    }

    /**
     * Legacy face displacement reach at the eight corners of a carrier, indexed x << 2 | y << 1 |
     * z, as the legacy raycast aggregates it but without its memo; an active volume has none.
     */
    private static float[] computeAggregatedSculptCorners(BlockEntity blockEntity) {
        float[] corners = new float[8];
        // An active volume has no legacy displacement, so all eight corners stay 0.
        if (blockEntity instanceof SculptVolumeOwner owner && owner.getSculptVolume() != null
                && owner.getSculptVolume().isActive()) return corners;
        int size = SurfaceNetsRaycast.sculptGridSize(blockEntity);
        // A face grid with fewer than two samples gives no reach, and all corners stay 0.
        if (size < 2) return corners;
        int max = size - 1;
        for (int cx = 0; cx <= 1; cx++) {
            for (int cy = 0; cy <= 1; cy++) {
                for (int cz = 0; cz <= 1; cz++) {
                    // Each corner takes the largest reach of the three faces that meet at it. Each
                    // face is read at that corner's grid position, 0 or size-1 per axis, mirrored
                    // where the face's grid runs the other way.
                    float reach = SurfaceNetsRaycast.tentMaxOnFace(
                            SurfaceNetsRaycast.sculptFaceGrid(blockEntity, cy == 1 ? Direction.UP : Direction.DOWN),
                            size, cx * max, cy == 1 ? cz * max : max - cz * max);
                    reach = Math.max(reach, SurfaceNetsRaycast.tentMaxOnFace(
                            SurfaceNetsRaycast.sculptFaceGrid(blockEntity, cz == 1 ? Direction.SOUTH : Direction.NORTH),
                            size, cz == 1 ? cx * max : max - cx * max, max - cy * max));
                    reach = Math.max(reach, SurfaceNetsRaycast.tentMaxOnFace(
                            SurfaceNetsRaycast.sculptFaceGrid(blockEntity, cx == 1 ? Direction.EAST : Direction.WEST),
                            size, cx == 1 ? max - cz * max : cz * max, max - cy * max));
                    corners[(cx << 2) | (cy << 1) | cz] = reach;
                }
            }
        }
        return corners;
    }

    // -- Fine active-volume meshes -------------------------------------------------------------------

    /**
     * Owner-aware density for the fine mesher, read from this compile's capture: the macro
     * baseline comes from the captured lattice and carrier volumes from their frozen snapshots.
     */
    private static final class FineRenderDensityContext implements SculptVolumeMesher.ProvenanceDensitySampler,
            SculptFineCoverage.MacroLatticeSampler, SurfaceNetDensityField.SculptVolumeSnapshotResolver {
        private BlockGetter region;
        private MaterialSampleGrid grid;
        private float[][][] lattice;
        private int baseX;
        private int baseY;
        private int baseZ;

        void bind(BlockGetter region, MaterialSampleGrid grid, float[][][] lattice, int baseX, int baseY, int baseZ) {
            this.region = region;
            this.grid = grid;
            this.lattice = lattice;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
        }

        @Override
        public float sample(double worldX, double worldY, double worldZ, SculptVolumeMesher.OwnerTies owners) {
            // Continuous density reads the live region and uses this context to resolve captured
            // snapshots and the baseline lattice.
            return SurfaceNetDensityField.sampleContinuousDensity(region, worldX, worldY, worldZ, this, owners);
        }

        @Override
        public float sample(int x, int y, int z) {
            return sampleCapturedPreparedDensity(x, y, z);
        }

        @Override
        public SculptVolumeField.Snapshot resolve(BlockEntity blockEntity) {
            // Returns the snapshot taken in this compile's capture, or null for entities that were
            // not captured.
            return grid.sculptVolumeSnapshots.get(blockEntity);
        }

        /** Trilinear captured lattice density; NaN (unknown) outside the capture. */
        @Override
        public float capturedBaselineDensity(double x, double y, double z) {
            // The integer part selects the cell and the fraction the weight. For example, x 3.25
            // weights lattice x 3 by 0.75 and x 4 by 0.25.
            int cellX = (int) Math.floor(x);
            int cellY = (int) Math.floor(y);
            int cellZ = (int) Math.floor(z);
            float dx = (float) (x - cellX);
            float dy = (float) (y - cellY);
            float dz = (float) (z - cellZ);
            float c00 = lerp(sampleCapturedPreparedDensity(cellX, cellY, cellZ),
                    sampleCapturedPreparedDensity(cellX + 1, cellY, cellZ), dx);
            float c10 = lerp(sampleCapturedPreparedDensity(cellX, cellY + 1, cellZ),
                    sampleCapturedPreparedDensity(cellX + 1, cellY + 1, cellZ), dx);
            float c01 = lerp(sampleCapturedPreparedDensity(cellX, cellY, cellZ + 1),
                    sampleCapturedPreparedDensity(cellX + 1, cellY, cellZ + 1), dx);
            float c11 = lerp(sampleCapturedPreparedDensity(cellX, cellY + 1, cellZ + 1),
                    sampleCapturedPreparedDensity(cellX + 1, cellY + 1, cellZ + 1), dx);
            return lerp(lerp(c00, c10, dy), lerp(c01, c11, dy), dz);
        }

        /** The macro lattice of this compile, from the capture where the prepared grid ends. */
        float sampleCapturedPreparedDensity(int x, int y, int z) {
            // Points inside -2..17 read the lattice computed this compile. Points beyond it are
            // averaged again from the capture, and are NaN where their blocks leave the window.
            int lx = x - baseX - LATTICE_MIN;
            int ly = y - baseY - LATTICE_MIN;
            int lz = z - baseZ - LATTICE_MIN;
            if (lx >= 0 && ly >= 0 && lz >= 0 && lx < LATTICE_DIM && ly < LATTICE_DIM && lz < LATTICE_DIM) {
                return lattice[lx][ly][lz];
            }
            return grid.capturedSolidLatticeDensity(x, y, z);
        }

        private static float lerp(float a, float b, float t) {
            return a + (b - a) * t;
        }
    }

    /**
     * The fine mesh of every covered core block, its transition cells blended onto the macro dual
     * vertices. A core whose macro corners prove it empty is skipped.
     */
    private static void emitActiveVolumeMeshes(SectionBuild build, MaterialSampleGrid materialGrid,
            FineRenderDensityContext density, FineMeshEmitter emitter) {
        SculptFineCoverage coverage = materialGrid.fineCoverage;
        // Without coverage, or with empty coverage, there is nothing fine to emit.
        if (coverage == null || coverage.isEmpty()) return;
        long tFine = PerfCounters.start();
        SculptFineCoverage.MacroLatticeSampler macroLattice = density;
        SculptVolumeMesher.CellVertexTransform transition = coverage.transition(macroLattice);
        // With the toggle off, null is passed to provesNoSurface in place of the sampler.
        SculptFineCoverage.MacroLatticeSampler preproof =
                SurfacePerformanceToggles.fineMacroOutsidePreproofEnabled() ? density : null;
        emitter.bind(build, materialGrid);
        try (SculptVolumeMesher.OrderedBatch batch = SculptVolumeMesher.beginOrderedBatch(
                build.baseX, build.baseY, build.baseZ, density)) {
            for (int i = 0; i < coverage.coreCount(); i++) {
                int packed = coverage.coreAnchor(i);
                // Core anchors pack x in bits 0-3, z in bits 4-7 and y in bits 8-11.
                int worldX = build.baseX + (packed & 0xF);
                int worldZ = build.baseZ + ((packed >>> 4) & 0xF);
                int worldY = build.baseY + ((packed >>> 8) & 0xF);
                if (SculptFineMacroOutsidePreproof.provesNoSurface(preproof, worldX, worldY, worldZ)) continue;
                FineCoreFragmentCache.Probe probe = materialGrid.fineCoreFragmentProbe(build.cacheHandle,
                        worldX, worldY, worldZ, build.lodBits);
                // A cached fragment is replayed through replayFineVertex, which samples light
                // again.
                FineCoreFragmentCache.Fragment cached = probe == null ? null : FineCoreFragmentCache.lookup(probe);
                if (cached != null) {
                    FineCoreFragmentCache.replay(cached, build::replayFineVertex);
                    continue;
                }
                // A capture is opened only when a probe exists. It is committed only after the
                // whole core has been emitted; otherwise abortCapture discards it.
                FineCoreFragmentCache.Capture capture = probe == null ? null : FineCoreFragmentCache.beginCapture();
                try {
                    emitter.beginCore(worldX, worldY, worldZ);
                    batch.emitBlock(worldX, worldY, worldZ, transition, emitter);
                    if (capture != null) {
                        FineCoreFragmentCache.finishCapture(capture);
                        FineCoreFragmentCache.commit(build.cacheHandle, probe, capture);
                        // Set to null after the commit, so the finally block does not abort a
                        // committed capture.
                        capture = null;
                    }
                } finally {
                    if (capture != null) FineCoreFragmentCache.abortCapture(capture);
                }
            }
        } finally {
            // The emitter's references are cleared even when meshing throws.
            emitter.release();
            PerfCounters.end("mb_fine_mesh", tFine);
        }
    }

    /** Scratch for resolving fine quad materials. */
    private static final class FineMaterialOwnerScratch {
        final SurfaceExcavationTargets.BaselineSelection baseline = new SurfaceExcavationTargets.BaselineSelection();
        final float[][] local = new float[4][6];
    }

    /**
     * Fine quads take the material of their solid endpoint's sculpt owner; without one, the
     * baseline winner at that node, and stone where the node has no material at all.
     */
    private static final class FineMeshEmitter implements SculptVolumeMesher.EndpointProvenanceQuadConsumer {
        private final FineMaterialOwnerScratch scratch = new FineMaterialOwnerScratch();
        private SectionBuild build;
        private MaterialSampleGrid grid;
        /**
         * Material of the core block being meshed, set by beginCore before each core.
         */
        private BlockState coreMaterial;

        void bind(SectionBuild build, MaterialSampleGrid grid) {
            this.build = build;
            this.grid = grid;
        }

        void beginCore(int worldX, int worldY, int worldZ) {
            coreMaterial = grid.materialAt(worldX, worldY, worldZ);
        }

        void release() {
            build = null;
            grid = null;
            coreMaterial = null;
        }

        @Override
        public void accept(float[] v0, float[] v1, float[] v2, float[] v3, Direction side,
                SculptVolumeMesher.OwnerTies owners, int solidFineX, int solidFineY, int solidFineZ) {
            BlockState material = null;
            // The owner comes from the first tie, unless the tie set overflowed, in which case the
            // baseline decides.
            if (!owners.overflowed() && owners.count() > 0) {
                long owner = owners.owner(0);
                material = grid.materialAt(BlockPos.getX(owner), BlockPos.getY(owner), BlockPos.getZ(owner));
            }
            if (material == null) {
                SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(build.region, solidFineX, solidFineY,
                        solidFineZ, false, scratch.baseline);
                material = scratch.baseline.displayState();
            }
            // Last resort: the core's own material when it is structural and not air, otherwise
            // stone.
            if (material == null) material = coreMaterial != null && coreMaterial != Blocks.AIR.defaultBlockState()
                    && SurfaceExcavationTargets.isStructuralCarrierMaterial(coreMaterial)
                    ? coreMaterial : Blocks.STONE.defaultBlockState();
            float[][] local = scratch.local;
            toLocal(v0, local[0]);
            toLocal(v1, local[1]);
            toLocal(v2, local[2]);
            toLocal(v3, local[3]);
            // Fine vertices arrive in world coordinates and are made section-local before going
            // through emitQuad.
            build.emitQuad(local[0], local[1], local[2], local[3], side, material, true, LIGHT_SAMPLE_OFFSET);
        }

        private void toLocal(float[] world, float[] out) {
            out[0] = world[0] - build.baseX;
            out[1] = world[1] - build.baseY;
            out[2] = world[2] - build.baseZ;
            out[3] = world[3];
            out[4] = world[4];
            out[5] = world[5];
        }
    }

    /** Per-thread buffers of one section compile. */
    private static final class BuildScratch {
        /**
         * 4,096 = 16³, one slot per core lattice point.
         */
        static final int MAX_GREEDY = 16 * 16 * 16;
        final MaterialSampleGrid grid = new MaterialSampleGrid();
        final BlockState[] stateGrid = new BlockState[CAPTURE_VOLUME];
        final float[][][] solidDensityGrid = new float[LATTICE_DIM][LATTICE_DIM][LATTICE_DIM];
        final float[] cellVertices = new float[CELL_DIM * CELL_DIM * CELL_DIM * 6];
        final boolean[] cellPresent = new boolean[CELL_DIM * CELL_DIM * CELL_DIM];
        final float[] corners = new float[8];
        final float[] vertex = new float[6];
        final float[] probeVertex = new float[6];
        final float[][] quad = new float[4][6];
        final float[][] world = new float[4][3];
        final float[][] detailGrid = new float[(SCULPT_DETAIL_SUBDIVISIONS + 1) * (SCULPT_DETAIL_SUBDIVISIONS + 1)][6];
        final float[][] detailSnapshot = new float[(SCULPT_DETAIL_SUBDIVISIONS + 1) * (SCULPT_DETAIL_SUBDIVISIONS + 1)][3];
        final SurfaceExcavationTargets.BaselineSelection baseline = new SurfaceExcavationTargets.BaselineSelection();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        final SculptDebrisSurfaceEncoding.EncodedVertex encodedVertex = new SculptDebrisSurfaceEncoding.EncodedVertex();
        final FineRenderDensityContext fineDensity = new FineRenderDensityContext();
        final FineMeshEmitter fineEmitter = new FineMeshEmitter();
        final int[] greedyCells = new int[MAX_GREEDY];
        final int[] greedyLights = new int[MAX_GREEDY];
        final BlockState[] greedyMaterials = new BlockState[MAX_GREEDY];
        final boolean[] greedyFlat = new boolean[MAX_GREEDY];
        /**
         * Each candidate holds four corners of six floats: position and normal.
         */
        final float[][][] greedyVertices = new float[MAX_GREEDY][4][6];
        final int[] greedyIndex = new int[MAX_GREEDY];
        final boolean[] greedyUsed = new boolean[MAX_GREEDY];
        int greedyCount;
    }

    // -- Materials and sprites ---------------------------------------------------------------------

    /** Sprite and tint index of each face of a block model, taken from its first quad on that face. */
    private record SpriteSet(TextureAtlasSprite[] sprites, int[] tintIndex) {}

    private static SpriteSet spriteSet(BlockState state) {
        // A null state has no sprites, and callers then skip the quad or use white.
        if (state == null) return null;
        return CANONICAL_SPRITES.computeIfAbsent(state, SmoothChunkMeshBuilder::loadSpriteSet);
    }

    private static SpriteSet loadSpriteSet(BlockState state) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[6];
        int[] tints = new int[6];
        // The fixed seed 42 makes a model with random variants give the same first quad every
        // time.
        RandomSource random = RandomSource.create(42L);
        for (Direction face : Direction.values()) {
            List<BakedQuad> quads = model == null ? List.of() : model.getQuads(state, face, random);
            BakedQuad quad = quads.isEmpty() ? null : quads.get(0);
            // A face with no quads falls back to the particle icon, with no tint. A missing model
            // gives null.
            sprites[face.ordinal()] = quad != null ? quad.getSprite() : model == null ? null : model.getParticleIcon();
            tints[face.ordinal()] = quad != null ? quad.getTintIndex() : -1;
        }
        return new SpriteSet(sprites, tints);
    }

    private static TextureAtlasSprite spriteFor(BlockState state, Direction face) {
        SpriteSet sprites = spriteSet(state);
        return sprites == null ? null : sprites.sprites()[face.ordinal()];
    }

    /** The sprite the smooth terrain shows for a face of a block, or null without a model. */
    public static TextureAtlasSprite getCanonicalSprite(BlockState state, Direction face) {
        return face == null ? null : spriteFor(state, face);
    }

    /** Called when the atlas, the variant families or the whitelist change. */
    public static void clearMaterialCaches() {
        CANONICAL_SPRITES.clear();
        // Epoch 0 marks a witness that is never cacheable, so the counter skips it.
        if (MATERIAL_CACHE_EPOCH.incrementAndGet() == 0) MATERIAL_CACHE_EPOCH.incrementAndGet();
        SurfaceBlobShaderTable.clearMaterialFamilies();
    }

    static boolean isMaterialCacheEpochCurrent(int epoch) {
        // Epoch 0 never matches.
        return epoch != 0 && epoch == MATERIAL_CACHE_EPOCH.get();
    }

    // -- Waterfall endpoints -----------------------------------------------------------------------

    /**
     * Endpoint flags of a waterfall panel from the falling-fluid corner masks of its cell and of
     * the cells above and below: 0x1 lip and 0x2 impact where nothing falls on that side, 0x4 and
     * 0x8 where the fall continues up or down.
     */
    static int waterfallPanelFlagsFromMasks(int ownerMask, int aboveMask, int belowMask) {
        if (ownerMask == 0) return 0;
        // For example, a falling cell with falling water above it and none below gives 0x4 | 0x2 =
        // 0x6.
        return (aboveMask != 0 ? 0x4 : 0x1) | (belowMask != 0 ? 0x8 : 0x2);
    }

    // -- Detached debris material replay -----------------------------------------------------------

    /** Vertex payload of a replayed debris quad, laid out like the terrain encoding. */
    public static final class DetachedMaterialVertex {
        /**
         * The fields mirror EncodedVertex. Vertices that were not encoded hold zeros.
         */
        public float packedU;
        public float packedV;
        public float packedNormalX;
        public float packedNormalY;
        public float packedNormalZ;
        public int colorR;
        public int colorG;
        public int colorB;
        public int colorA;
    }

    public static final class DetachedMaterialQuad {
        /**
         * The canonical sprite of the chosen face, set whenever replayQuad succeeds.
         */
        public TextureAtlasSprite fallbackSprite;
        public final DetachedMaterialVertex[] vertices = {
                new DetachedMaterialVertex(), new DetachedMaterialVertex(),
                new DetachedMaterialVertex(), new DetachedMaterialVertex()};
    }

    /**
     * Replays the terrain's material choice on a detached payload: each quad takes the indexed
     * palette material of the block behind it, as the terrain did before it broke off.
     */
    public static final class DetachedMaterialReplay implements AutoCloseable {
        private final SculptDetachedSurfaceProvenance provenance;
        private final List<BlockState> palette;
        private final int originX;
        private final int originY;
        private final int originZ;
        private final boolean distanceLod;
        private final SculptDebrisSurfaceEncoding.EncodedVertex encoded = new SculptDebrisSurfaceEncoding.EncodedVertex();

        private DetachedMaterialReplay(SculptDetachedSurfaceProvenance provenance, List<BlockState> palette,
                int originX, int originY, int originZ, boolean distanceLod) {
            this.provenance = provenance;
            this.palette = palette;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.distanceLod = distanceLod;
        }

        /** False when the quad has no indexed material; the caller then uses its own sprite. */
        public boolean replayQuad(BlockState state, Direction face, float[] v0, float[] v1, float[] v2, float[] v3,
                DetachedMaterialQuad out) {
            // The centre is pulled 0.01 against the face, so it lands in the block behind the
            // quad. For example, an up face at y 5.0 samples y 4.99, which is block 4.
            float cx = (v0[0] + v1[0] + v2[0] + v3[0]) * 0.25f - face.getStepX() * 0.01f;
            float cy = (v0[1] + v1[1] + v2[1] + v3[1]) * 0.25f - face.getStepY() * 0.01f;
            float cz = (v0[2] + v1[2] + v2[2] + v3[2]) * 0.25f - face.getStepZ() * 0.01f;
            int index = provenance.materialPaletteIndexAtRelativeBlock(floor(cx), floor(cy), floor(cz));
            if (index < 0 || index >= palette.size()) return false;
            BlockState material = palette.get(index);
            // A top face under a block that is not open above shows the NORTH side sprite.
            Direction materialFace = face == Direction.UP
                    && !provenance.openAboveAtRelativeBlock(floor(cx), floor(cy), floor(cz)) ? Direction.NORTH : face;
            TextureAtlasSprite sprite = getCanonicalSprite(material, materialFace);
            if (sprite == null) return false;
            out.fallbackSprite = sprite;
            // Encoding is used only with the GPU field on and no distance LOD. Otherwise id 0
            // leaves every vertex zeroed.
            int materialId = USE_GPU_BLOB_FIELD && !distanceLod ? SurfaceBlobShaderTable.materialIdFor(sprite) : 0;
            fill(out.vertices[0], materialId, v0);
            fill(out.vertices[1], materialId, v1);
            fill(out.vertices[2], materialId, v2);
            fill(out.vertices[3], materialId, v3);
            return true;
        }

        private void fill(DetachedMaterialVertex out, int materialId, float[] v) {
            // A failed or skipped encoding zeroes every field, including the marker blue.
            boolean ok = materialId != 0 && SculptDebrisSurfaceEncoding.encodeVertex(materialId, originX, originY,
                    originZ, v[0], v[1], v[2], v[3], v[4], v[5], encoded);
            out.packedU = ok ? encoded.packedU : 0.0f;
            out.packedV = ok ? encoded.packedV : 0.0f;
            out.packedNormalX = ok ? encoded.packedNormalX : 0.0f;
            out.packedNormalY = ok ? encoded.packedNormalY : 0.0f;
            out.packedNormalZ = ok ? encoded.packedNormalZ : 0.0f;
            out.colorR = ok ? encoded.colorR : 0;
            out.colorG = ok ? encoded.colorG : 0;
            out.colorB = ok ? SculptDebrisSurfaceEncoding.MARKER_COLOR_B : 0;
            out.colorA = ok ? encoded.colorA : 0;
        }

        @Override
        public void close() {
        }
    }

    public static DetachedMaterialReplay beginDetachedMaterialReplay(SculptDetachedSurfaceProvenance provenance,
            List<BlockState> palette, int originBlockX, int originBlockY, int originBlockZ, boolean distanceLod) {
        // Returns null when the provenance has no indexed materials, and callers then keep their
        // own sprites.
        if (provenance == null || palette == null || !provenance.hasIndexedMaterials()) return null;
        return new DetachedMaterialReplay(provenance, palette, originBlockX, originBlockY, originBlockZ, distanceLod);
    }

    /**
     * The face whose sprite a uniform-material debris quad shows: the face its normal points to,
     * the side texture for a top face covered in the payload's provenance. With vertex samples, a
     * quad whose corner normals disagree keeps the face only in high detail.
     */
    public static Direction selectUniformDebrisMaterialFace(SculptDetachedSurfaceProvenance provenance,
            BlockState state, int originBlockX, int originBlockY, int originBlockZ,
            float centerX, float centerY, float centerZ, float nx, float ny, float nz,
            float[] v0, float[] v1, float[] v2, float[] v3, boolean highDetail, boolean includeVertexSamples) {
        if (state == null || nx * nx + ny * ny + nz * nz < 1.0e-8f) return null;
        Direction face = Direction.getNearest(nx, ny, nz);
        // In low detail with vertex samples, any corner normal nearest another face makes the quad
        // non-uniform, so null is returned.
        if (includeVertexSamples && !highDetail) {
            for (float[] v : new float[][]{v0, v1, v2, v3}) {
                if (Direction.getNearest(v[3], v[4], v[5]) != face) return null;
            }
        }
        // The centre is shifted 0.01 down on every axis before flooring, then made relative to the
        // origin block.
        if (face == Direction.UP && provenance != null
                && !provenance.openAboveAtRelativeBlock(floor(centerX - 0.01f) - originBlockX,
                        floor(centerY - 0.01f) - originBlockY, floor(centerZ - 0.01f) - originBlockZ)) {
            face = Direction.NORTH;
        }
        // Returns null when that face has no sprite.
        return getCanonicalSprite(state, face) == null ? null : face;
    }

    /**
     * Packs the octahedral surface normal into the unused bytes of packed light (bits 8-15 and
     * 24-31), which the detached shader path reads back.
     */
    public static int packDetachedSurfaceNormalInLight(int packedLight, float nx, float ny, float nz) {
        int oct = SculptDebrisSurfaceEncoding.encodeOctNormal(nx, ny, nz);
        // For example, light 0x00F000F0 with oct 0x1234 gives 0x12F034F0.
        return (packedLight & 0x00FF00FF) | ((oct & 0xFF) << 8) | (((oct >>> 8) & 0xFF) << 24);
    }
}
