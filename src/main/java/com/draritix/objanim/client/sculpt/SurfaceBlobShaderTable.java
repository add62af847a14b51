/*
 * Keeps two GPU textures for surface-blob terrain and binds them to solid terrain shaders each
 * frame. The first is a 256x11 float table of variant families, material UV rects and
 * material-to-family mappings. The second is a gutter atlas of family sprites, each repeated 3x3
 * inside a guard band. Material ids, rects and family mappings are published through atomic arrays
 * and concurrent queues, while every GL step runs on the render thread under apply. A change
 * either queues a single-texel write or raises a requested generation; apply rebuilds both
 * textures with retry backoff when that generation is ahead of the uploaded one, and otherwise
 * drains the queues. Atlas stitches, reported by event or detected by watching a reference sprite,
 * refresh the rects and force a rebuild, and the generation bound in a frame with a camera upload
 * is what isSectionRebuildReady checks.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.shockwave.ShockwaveUniforms;
import com.draritix.objanim.common.PerfCounters;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the static handlers on the client only: onRenderLevel drives the per-frame table work,
 * and onClientTick finishes a pending standalone section rebuild.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class SurfaceBlobShaderTable {
    private static final Logger LOGGER = LoggerFactory.getLogger("SurfaceBlobShaderTable");

    /**
     * At most eight families are stored, one table row each; rebuild puts family id n in row n-1,
     * so only ids 1 to 8 are kept.
     */
    public static final int MAX_FAMILIES = 8;
    /**
     * Caps the members read per family; with a two-texel header and two texels per member, a full
     * family fills columns 0 to 17 of its row.
     */
    public static final int MAX_MEMBERS = 8;

    /**
     * Sampler names the shader must declare; apply binds the table and the gutter atlas under
     * these names only when both textures exist.
     */
    public static final String SAMPLER_NAME = "SurfaceBlobTable";
    public static final String GUTTER_ATLAS_SAMPLER_NAME = "SurfaceBlobGutterAtlas";

    /**
     * Each tile is repeated this many times per axis, so a gutter region is three tiles wide and
     * three tiles high before the guard band.
     */
    private static final int GUTTER_COPY_GRID = 3;
    // Guard band around each repeated region in the gutter atlas.
    private static final int GUTTER_PACK_GUARD_PIXELS = 4;
    /**
     * The larger side of a tile is limited to this many pixels before any budget scaling; a
     * 1024x1024 sprite becomes a 256x256 tile.
     */
    private static final int GUTTER_MAX_TILE_SIDE_PIXELS = 256;
    /**
     * Upper bound on width times height of the gutter atlas base level, which at four bytes per
     * pixel is 48 MiB before mipmaps; buildGutterAtlas shrinks tiles until the packed atlas fits
     * under it.
     */
    private static final long GUTTER_MAX_BASE_PIXELS = 12_582_912L;

    /**
     * Row layout of the table: rows 0 to 7 hold families and row 8 is CAMOFF_ROW.
     * MATERIAL_MAP_START_ROW and MAT_RECT_START_ROW both resolve to 9 because MATERIAL_MAP_NLOGS
     * is 0, the family-by-id row is 10, and so ROWS is 11.
     */
    private static final int FAMILY_ROWS = MAX_FAMILIES;
    private static final int CAMOFF_ROW = FAMILY_ROWS;
    private static final int MATERIAL_MAP_DIM = 256;
    private static final int MATERIAL_MAP_NLOGS = 0;
    private static final int MATERIAL_MAP_START_ROW = CAMOFF_ROW + 1;

    /**
     * Width of every table row; material id n uses column n-1 of its row, so ids 1 to 255 need
     * only one row.
     */
    private static final int COLS = 256;
    private static final int MAT_RECT_START_ROW = MATERIAL_MAP_START_ROW + MATERIAL_MAP_NLOGS * MATERIAL_MAP_DIM;
    private static final int MAT_RECT_ROWS = 1;
    /**
     * Material ids run from 1 to MAT_RECT_MAX-1, with 0 meaning no material; the arrays are sized
     * so that an id indexes them directly.
     */
    private static final int MAT_RECT_MAX = 256;

    private static final int FAMILY_BY_ID_START_ROW = MAT_RECT_START_ROW + MAT_RECT_ROWS;
    private static final int FAMILY_BY_ID_ROWS = 1;

    /**
     * ROWS is 11, so the table texture is 256 x 11 RGBA32F texels: 11264 floats, or 45056 bytes.
     */
    private static final int ROWS = FAMILY_BY_ID_START_ROW + FAMILY_BY_ID_ROWS;
    /**
     * Marks a material id registered to two different families; the texel written for such an id
     * is 0, the same as for an unmapped id.
     */
    private static final int AMBIGUOUS_FAMILY = -1;

    // Legacy tile-keyed family map; nothing fills it any more.
    private static final Map<Integer, Integer> MATERIAL_FAMILY_BY_TILE = new ConcurrentHashMap<>();

    /**
     * Holds the per-id family mappings plus the ids whose mapping changed since the last drain.
     * clearMaterialFamilies swaps in a new object rather than clearing this one, so a writer or
     * drainer still holding the old one sees retired and stops touching the live table.
     */
    private static final class MaterialFamilyState {
        /**
         * Indexed by material id: 0 means unmapped, 1 to 8 means a single family, and
         * AMBIGUOUS_FAMILY means a conflict.
         */
        private final AtomicIntegerArray mappings = new AtomicIntegerArray(MAT_RECT_MAX);
        /**
         * Ids waiting for a single-texel write by drainPendingFamilyByIdUpdates; an id may appear
         * more than once, and each write reads the mapping as it stands at that moment.
         */
        private final ConcurrentLinkedQueue<Integer> pending = new ConcurrentLinkedQueue<>();
        /**
         * Set once when the state is replaced and never cleared.
         */
        private volatile boolean retired;
    }

    /**
     * Callers copy this to a local first, so that one operation works on a single state even if it
     * is swapped meanwhile.
     */
    private static volatile MaterialFamilyState materialFamilyState = new MaterialFamilyState();

    /**
     * Records that a material id belongs to a family, using compare-and-set without locks. A
     * mapping only moves from 0 to a family, or from a family to AMBIGUOUS_FAMILY. Example:
     * material 5 registered for family 2 stores 2, a later registration for family 3 turns it into
     * -1, and any further registration leaves -1 in place.
     */
    public static void registerFamilyForMaterialId(int matId, int familyId) {
        // Accepts material ids 1 to 255 and family ids 1 to 8; anything else is ignored.
        if (matId <= 0 || matId >= MAT_RECT_MAX
                || familyId <= 0 || familyId > MAX_FAMILIES) return;
        while (true) {
            MaterialFamilyState state = materialFamilyState;
            // A retired state is about to be replaced, so the loop rereads materialFamilyState
            // until the new one is published.
            if (state.retired) continue;
            while (true) {
                int previous = state.mappings.get(matId);
                // A mapping that already equals the family, or is already ambiguous, needs no
                // change and is not queued again.
                if (previous != familyId && previous != AMBIGUOUS_FAMILY) {
                    int replacement = previous == 0 ? familyId : AMBIGUOUS_FAMILY;
                    // Another thread changed the slot between get and compareAndSet, so the value
                    // is reread and the decision made again.
                    if (!state.mappings.compareAndSet(matId, previous, replacement)) {
                        continue;
                    }
                    // The id is queued only after a successful change, so the drain writes the new
                    // value.
                    state.pending.add(matId);
                }
                break;
            }
            // A state retired meanwhile is retried against its replacement.
            if (!state.retired) return;
        }
    }

    // Material ids are assigned once per sprite name; 0 means "no material".
    private static final Map<ResourceLocation, Integer> MATERIAL_ID_BY_SPRITE = new ConcurrentHashMap<>();
    /**
     * UV rect halves per material id: UV01 packs u0 and v0, and UV23 packs u1 and v1, each as raw
     * float bits in one long. READY is 0 while a slot is being written, and readers skip such
     * slots.
     */
    private static final AtomicLongArray MATERIAL_RECT_UV01 = new AtomicLongArray(MAT_RECT_MAX);
    private static final AtomicLongArray MATERIAL_RECT_UV23 = new AtomicLongArray(MAT_RECT_MAX);
    private static final AtomicIntegerArray MATERIAL_RECT_READY = new AtomicIntegerArray(MAT_RECT_MAX);
    /**
     * Next id to hand out. It starts at 1 so that id 0 stays "no material", and materialIdCount is
     * this value minus one.
     */
    private static final AtomicInteger MATERIAL_ID_COUNTER = new AtomicInteger(1);
    /**
     * Material ids whose rect must be written into the live table by drainPendingMatRectUpdates; a
     * duplicate id simply rewrites the same texel.
     */
    private static final ConcurrentLinkedQueue<Integer> PENDING_MAT_RECT_UPDATES = new ConcurrentLinkedQueue<>();
    // Tile updates are never written to the GPU; the drain only clears this queue.
    private static final ConcurrentLinkedQueue<long[]> PENDING_TILE_UPDATES = new ConcurrentLinkedQueue<>();
    /**
     * Raised by every change that needs a full table. It starts at 1 while
     * uploadedRebuildGeneration starts at 0, so the first apply always sees a rebuild pending.
     */
    private static final AtomicLong REQUESTED_REBUILD_GENERATION = new AtomicLong(1L);
    // Generation of the table and gutter atlas last uploaded together.
    private static volatile long uploadedRebuildGeneration;
    /**
     * -1 means no texture has been uploaded yet; rebuild replaces both ids together.
     */
    private static volatile int textureId = -1;
    private static volatile int gutterAtlasTextureId = -1;
    /**
     * Generation whose upload failed most recently, used with the backoff deadline and the capped
     * failure count kept by scheduleRebuildRetry; MIN_VALUE means no generation is failing.
     */
    private static volatile long failedRebuildGeneration = Long.MIN_VALUE;
    private static volatile long nextRebuildRetryNanos;
    private static int rebuildFailureCount;

    /**
     * Set by onBlockAtlasStitched and cleared only when a rebuild from that same atlas succeeds;
     * activeBlockAtlas is the atlas used to resolve sprite rects.
     */
    private static volatile TextureAtlas pendingStitchedBlockAtlas;
    private static volatile TextureAtlas activeBlockAtlas;
    /**
     * Counts atlas stitches so that materialIdFor can notice a stitch that happens while it is
     * publishing an id.
     */
    private static final AtomicLong ATLAS_GENERATION = new AtomicLong();
    /**
     * Ensures the table-full warning is logged only once.
     */
    private static final AtomicBoolean MATERIAL_ID_OVERFLOW_LOGGED = new AtomicBoolean();

    /**
     * Backoff deadline and capped failure count for the rect refresh in enableAtlasAnisotropy.
     */
    private static volatile long nextAtlasRefreshRetryNanos;
    private static int atlasRefreshFailureCount;
    // Shader and generation last bound together with a ready camera frame.
    private static volatile ShaderInstance boundShaderGeneration;
    /**
     * MIN_VALUE means nothing has been bound since the last invalidation; isSectionRebuildReady
     * requires this to equal uploadedRebuildGeneration.
     */
    private static volatile long boundRebuildGeneration = Long.MIN_VALUE;
    /**
     * Set when families were cleared and no external coordinator took over the section rebuild;
     * onClientTick then calls allChanged once the table is ready.
     */
    private static volatile boolean standaloneSectionRebuildPending;
    /**
     * Cached reflective handle to an optional external coordinator; the lookup flag stays true
     * after the first attempt, whether or not the method was found.
     */
    private static volatile Method vrrwRebuildRequestMethod;
    private static volatile boolean vrrwRebuildRequestLookupDone;

    /**
     * Static members only; the class is never instantiated.
     */
    private SurfaceBlobShaderTable() {}

    /**
     * Snapshot of the five GL unpack parameters that beginCanonicalUnpack changes, so
     * restoreUnpack can put them back.
     */
    private static final class PixelStoreState {
        final int alignment;
        final int rowLength;
        final int skipRows;
        final int skipPixels;
        final int swapBytes;

        PixelStoreState(int alignment, int rowLength, int skipRows,
                        int skipPixels, int swapBytes) {
            this.alignment = alignment;
            this.rowLength = rowLength;
            this.skipRows = skipRows;
            this.skipPixels = skipPixels;
            this.swapBytes = swapBytes;
        }
    }

    /**
     * Saves the current unpack state and sets the defaults every upload here expects: 4-byte
     * alignment, tightly packed rows, no skipped rows or pixels, and no byte swapping. A row
     * length or skip left by other rendering code would otherwise make glTexImage2D and
     * glTexSubImage2D read the buffers at the wrong offsets.
     */
    private static PixelStoreState beginCanonicalUnpack() {
        PixelStoreState state = new PixelStoreState(
                GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
                GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),
                GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
                GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
                GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES));
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
        return state;
    }

    /**
     * Null means beginCanonicalUnpack never ran because the failure came earlier, so there is
     * nothing to restore.
     */
    private static void restoreUnpack(PixelStoreState state) {
        if (state == null) return;
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, state.alignment);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, state.rowLength);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, state.skipRows);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, state.skipPixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, state.swapBytes);
    }

    /**
     * Binds a texture on unit 0 for parameter and pixel edits and returns what must be restored:
     * the previously active unit in the high 32 bits and unit 0's previous binding in the low 32
     * bits. Callers pair it with restoreTexture0AfterEdit in a finally block.
     */
    private static long bindTexture0ForEdit(int texture) {
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Passing through unit 1 makes GlStateManager's cached active unit differ from unit 0, so
        // the switch to unit 0 is not skipped as already current.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int previousTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Bind directly and through GlStateManager so its binding cache stays in sync.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GlStateManager._bindTexture(texture);
        // toUnsignedLong stops a binding id from sign-extending into the high half that holds the
        // active unit.
        return ((long) previousActiveTexture << 32) | Integer.toUnsignedLong(previousTexture0);
    }

    /**
     * Undoes bindTexture0ForEdit: it rebinds unit 0's previous texture and then reactivates the
     * unit that was active before.
     */
    private static void restoreTexture0AfterEdit(long packedState) {
        // An unsigned shift followed by int casts splits the two packed halves apart again.
        int previousActiveTexture = (int) (packedState >>> 32);
        int previousTexture0 = (int) packedState;
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture0);
        GlStateManager._bindTexture(previousTexture0);
        GlStateManager._activeTexture(previousActiveTexture);
    }

    /**
     * Invalidates everything derived from the atlas and the shader. It forces anisotropy and rects
     * to be reapplied, drops the cached BlobCamPos lookup, forgets the bound generation and
     * requests a full rebuild. Queued incremental writes are dropped because the rebuild rewrites
     * every slot from the CPU-side arrays.
     */
    public static void markDirty() {
        lastAnisoAtlasId = -1;
        atlasRectsNeedRefresh = true;
        nextAtlasRefreshRetryNanos = 0L;
        atlasRefreshFailureCount = 0;
        cachedBlobCamShader = null;
        cachedBlobCamUniform = null;
        nextBlobCamLookupRetryNanos = 0L;
        blobCamLookupWarningEmitted = false;
        boundShaderGeneration = null;
        boundRebuildGeneration = Long.MIN_VALUE;
        PENDING_TILE_UPDATES.clear();
        PENDING_MAT_RECT_UPDATES.clear();
        requestFullRebuild();
    }

    /**
     * Forgets all material-to-family mappings by publishing a fresh MaterialFamilyState and
     * requesting a full rebuild, which then writes an empty family-by-id row. When Surface Nets
     * mode is active and a level is loaded, sections already built must be rebuilt too: the
     * external coordinator is asked first, and the standalone rebuild in onClientTick is armed if
     * it does not respond.
     */
    public static synchronized void clearMaterialFamilies() {
        MATERIAL_FAMILY_BY_TILE.clear();
        PENDING_TILE_UPDATES.clear();
        MaterialFamilyState oldState = materialFamilyState;
        // The old state is retired before the new one is published, so a registration or drain
        // still holding it either moves to the new state or stops.
        oldState.retired = true;
        materialFamilyState = new MaterialFamilyState();
        requestFullRebuild();
        Minecraft minecraft = Minecraft.getInstance();
        // Outside Surface Nets mode no section rebuild is needed and any pending standalone one is
        // cancelled; with no level loaded the flag is left as it is.
        boolean runtimeSurfaceNets = SmoothTerrainManager.enabled
                && SmoothTerrainManager.isSurfaceNetsMode();
        if (!runtimeSurfaceNets) {
            standaloneSectionRebuildPending = false;
        } else if (minecraft.level != null) {
            boolean coordinated = requestVrrwSectionRebuild();
            // Without the VRRW coordinator, sections are rebuilt here on a later tick.
            standaloneSectionRebuildPending = !coordinated;
        }
    }

    /**
     * Calls requestExternalMaterialRebuild on an optional coordinator class found by reflection
     * and returns true only when the call went through. The class is loaded without
     * initialization, and the lookup runs once under the class lock with a double-checked flag. A
     * failed lookup or call clears the handle, so later calls return false at once.
     */
    private static boolean requestVrrwSectionRebuild() {
        try {
            Method method = vrrwRebuildRequestMethod;
            if (!vrrwRebuildRequestLookupDone) {
                synchronized (SurfaceBlobShaderTable.class) {
                    if (!vrrwRebuildRequestLookupDone) {
                        Class<?> coordinator = Class.forName(
                                "net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator",
                                false, SurfaceBlobShaderTable.class.getClassLoader());
                        method = coordinator.getMethod("requestExternalMaterialRebuild");
                        vrrwRebuildRequestMethod = method;
                        vrrwRebuildRequestLookupDone = true;
                    }
                }
            }
            // The volatile field is reread because another thread may have finished the lookup
            // while this one waited for the lock, leaving the local copy null.
            method = vrrwRebuildRequestMethod;
            if (method == null) return false;
            // The target is a static method, so no receiver is passed.
            method.invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Lookup or call failed: stop trying and use the standalone rebuild.
            vrrwRebuildRequestLookupDone = true;
            vrrwRebuildRequestMethod = null;
            return false;
        }
    }

    public static void registerMaterialFamily(int tileU, int tileV, int nLog, int familyId) {
        // Tile-keyed family registration is ignored.
    }

    /**
     * A tile write is queued only while a table exists and is current; otherwise the change is
     * folded into a full rebuild.
     */
    private static void queueTileUpdate(int key, int value) {
        if (textureId >= 0 && !fullRebuildPending()) {
            PENDING_TILE_UPDATES.add(new long[]{key, value});
        } else {
            requestFullRebuild();
        }
    }

    /**
     * Number of ids handed out so far, from 0 to 255; the counter stops at 256 because
     * allocateMaterialId never increments it past MAT_RECT_MAX.
     */
    public static int materialIdCount() {
        return MATERIAL_ID_COUNTER.get() - 1;
    }

    /**
     * Looks an id up without allocating one; returns 0 for a null sprite, a sprite without
     * contents, or a name that has no id.
     */
    public static int existingMaterialId(TextureAtlasSprite sprite) {
        if (sprite == null || sprite.contents() == null) return 0;
        Integer id = MATERIAL_ID_BY_SPRITE.get(sprite.contents().name());
        return id != null ? id : 0;
    }

    /**
     * Returns the material id for a sprite's name, allocating one and storing its UV rect on first
     * use. computeIfAbsent makes the allocation happen once per name even under concurrent calls.
     * Once the table is full, a new name is mapped to 0 and keeps returning 0.
     */
    public static int materialIdFor(TextureAtlasSprite sprite) {
        if (sprite == null || sprite.contents() == null) return 0;
        ResourceLocation key = sprite.contents().name();
        Integer existing = MATERIAL_ID_BY_SPRITE.get(key);
        if (existing != null) return existing;

        // If the atlas was restitched while the id was being published, store
        // the rect from the current atlas again.
        long generation = ATLAS_GENERATION.get();
        // The rect comes from the live atlas when it holds this sprite, and from the sprite passed
        // in otherwise; the UVs are read before computeIfAbsent runs.
        TextureAtlasSprite rectSprite = resolveCurrentAtlasSprite(key, sprite);
        float u0 = rectSprite.getU0(), v0 = rectSprite.getV0();
        float u1 = rectSprite.getU1(), v1 = rectSprite.getV1();
        int id = MATERIAL_ID_BY_SPRITE.computeIfAbsent(key, k -> {
            int allocated = allocateMaterialId();
            if (allocated == 0) return 0;
            // The rect is stored before the id becomes visible in the map, so any reader that sees
            // the id finds its slot filled.
            storeMaterialRect(allocated, u0, v0, u1, v1);
            // Queued for a single-texel write, or turned into a full rebuild when no table exists
            // yet.
            queueMatRectUpdate(allocated);
            return allocated;
        });
        if (id == 0) return 0;
        // Example: a stitch raises ATLAS_GENERATION from 4 to 5 after the UVs above were read. The
        // rect stored under the new id may then describe the old atlas, so it is read again from
        // activeBlockAtlas and queued again.
        if (ATLAS_GENERATION.get() != generation) {
            TextureAtlasSprite current = resolveCurrentAtlasSprite(key, sprite);
            storeMaterialRect(id, current.getU0(), current.getV0(),
                    current.getU1(), current.getV1());
            queueMatRectUpdate(id);
        }
        return id;
    }

    /**
     * Prefers the sprite with this name in activeBlockAtlas. A lookup result whose name differs,
     * such as a fallback sprite returned for an unknown name, is rejected and the given sprite is
     * used instead.
     */
    private static TextureAtlasSprite resolveCurrentAtlasSprite(ResourceLocation key,
                                                                TextureAtlasSprite fallback) {
        TextureAtlas liveAtlas = activeBlockAtlas;
        if (liveAtlas != null) {
            TextureAtlasSprite liveSprite = liveAtlas.getSprite(key);
            if (liveSprite != null && liveSprite.contents() != null
                    && key.equals(liveSprite.contents().name())) {
                return liveSprite;
            }
        }
        return fallback;
    }

    /**
     * Hands out ids 1 to 255 with a compare-and-set loop, so concurrent callers never receive the
     * same id. Once the counter reaches MAT_RECT_MAX it returns 0 and logs a single warning.
     */
    private static int allocateMaterialId() {
        while (true) {
            int next = MATERIAL_ID_COUNTER.get();
            if (next >= MAT_RECT_MAX) {
                if (MATERIAL_ID_OVERFLOW_LOGGED.compareAndSet(false, true)) {
                    LOGGER.warn("[SurfaceBlobShaderTable] 8-bit material table is full ({} IDs); new materials fall back to the legacy path",
                            MAT_RECT_MAX - 1);
                }
                return 0;
            }
            if (MATERIAL_ID_COUNTER.compareAndSet(next, next + 1)) return next;
        }
    }

    /**
     * Ids outside 1 to 255 are ignored.
     */
    private static void storeMaterialRect(int id, float u0, float v0, float u1, float v1) {
        if (id <= 0 || id >= MAT_RECT_MAX) return;
        // Mark the slot not ready while its two halves are written.
        MATERIAL_RECT_READY.set(id, 0);
        MATERIAL_RECT_UV01.set(id, packFloats(u0, v0));
        MATERIAL_RECT_UV23.set(id, packFloats(u1, v1));
        // The ready flag returns to 1 only after both halves are written.
        MATERIAL_RECT_READY.set(id, 1);
    }

    /**
     * Packs two floats into one long by their raw bit patterns, the first in the high 32 bits and
     * the second in the low 32 bits. The mask stops a negative second value, whose int bits would
     * sign-extend, from overwriting the first.
     */
    private static long packFloats(float first, float second) {
        return ((long) Float.floatToRawIntBits(first) << 32)
                | (Float.floatToRawIntBits(second) & 0xFFFF_FFFFL);
    }

    /**
     * Inverse of packFloats for the high half.
     */
    private static float unpackFirst(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    /**
     * Low half; the int cast drops the high 32 bits.
     */
    private static float unpackSecond(long packed) {
        return Float.intBitsToFloat((int) packed);
    }

    /**
     * With no table yet, the id's rect is picked up by the first rebuild, so a rebuild is
     * requested instead of a queued write.
     */
    private static void queueMatRectUpdate(int id) {
        if (textureId < 0) {
            requestFullRebuild();
        } else {
            PENDING_MAT_RECT_UPDATES.add(id);
        }
    }

    /**
     * Each call moves the target generation forward, so a rebuild already running for the old
     * generation still leaves the table pending afterwards. The zeroed deadline lets the next
     * apply try at once.
     */
    private static void requestFullRebuild() {
        REQUESTED_REBUILD_GENERATION.incrementAndGet();
        nextRebuildRetryNanos = 0L;
    }

    /**
     * True while either texture is missing or the uploaded generation lags behind the requested
     * one; the incremental queues are drained only when this is false.
     */
    private static boolean fullRebuildPending() {
        return textureId < 0 || gutterAtlasTextureId < 0
                || uploadedRebuildGeneration != REQUESTED_REBUILD_GENERATION.get();
    }

    /**
     * Runs at the AFTER_SKY stage only and times the table work under the blob_table counter.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        PerfCounters.maybeLog();
        // Nothing is prepared unless smooth terrain is enabled in Surface Nets mode.
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) return;
        ShaderInstance shader = solidShader();
        if (shader == null) return;
        long tBlob = PerfCounters.start();
        prepareForShaderApply(shader);
        PerfCounters.end("blob_table", tBlob);
    }

    /**
     * Entry point for binding the table to a shader. It works only on the render thread, only in
     * Surface Nets mode, and only for shaders whose name ends in one of the three solid names. It
     * refreshes atlas rects and anisotropy, runs apply, and then uploads the shockwave uniforms to
     * the same shader.
     */
    public static void prepareForShaderApply(ShaderInstance shader) {
        if (shader == null || !RenderSystem.isOnRenderThread()) return;
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) return;
        // Only solid terrain shaders are recognized by name.
        try {
            String name = shader.getName();
            if (name == null || (!name.endsWith("rendertype_solid")
                    && !name.endsWith("pbr_solid")
                    && !name.endsWith("pbr_solid_material"))) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        enableAtlasAnisotropy();
        apply(shader);
        ShockwaveUniforms.upload(shader);
    }

    /**
     * Public tuning switches: ENABLE_ATLAS_ANISO turns off all anisotropy writes, and ATLAS_ANISO
     * is the requested level for the block atlas and, clamped to 2 to 4, for the gutter atlas.
     */
    public static volatile boolean ENABLE_ATLAS_ANISO = true;
    public static volatile float ATLAS_ANISO = 1.0f;
    /**
     * Parameter and query enums of the anisotropic filtering extension, which GL11 does not name.
     */
    private static final int GL_TEXTURE_MAX_ANISOTROPY = 34046;
    private static final int GL_MAX_TEXTURE_MAX_ANISOTROPY = 34047;
    /**
     * Bounds used by configuredGutterAnisotropy for the gutter atlas.
     */
    private static final float GUTTER_MIN_ANISO = 2.0f;
    private static final float GUTTER_MAX_ANISO = 4.0f;

    /**
     * Clamps the request to 1 to 16, so 32 becomes 16 and 0.5 becomes 1.
     */
    public static void setAtlasAniso(float v) {
        ATLAS_ANISO = Math.max(1.0f, Math.min(16.0f, v));
        lastAnisoAtlasId = -1; // erzwingt Neu-Apply beim naechsten Frame
    }

    /**
     * NaN means the driver has not been queried yet; a finite value is the cached driver maximum,
     * or 1 when the extension is absent.
     */
    private static volatile float supportedMaxAnisotropy = Float.NaN;
    /**
     * Touched on the render thread only; -1 makes enableAtlasAnisotropy do its work again on the
     * next frame.
     */
    private static int lastAnisoAtlasId = -1;

    /**
     * Queries the driver limit once and caches it. Without the extension the limit is 1, which
     * turns off anisotropy writes. An exception returns 1 without caching, so the query is tried
     * again next time.
     */
    private static float supportedMaxAnisotropy() {
        float cached = supportedMaxAnisotropy;
        if (Float.isFinite(cached)) return cached;
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            if (capabilities == null || !capabilities.GL_EXT_texture_filter_anisotropic) {
                supportedMaxAnisotropy = 1.0f;
                return 1.0f;
            }
            float reported = GL11.glGetFloat(GL_MAX_TEXTURE_MAX_ANISOTROPY);
            float supported = Float.isFinite(reported) ? Math.max(1.0f, reported) : 1.0f;
            supportedMaxAnisotropy = supported;
            return supported;
        } catch (RuntimeException | LinkageError unavailable) {
            return 1.0f;
        }
    }

    /**
     * Writes anisotropy to whichever texture is bound to GL_TEXTURE_2D on the active unit, so
     * callers must bind first. The request is clamped between 1 and the driver limit: asking for
     * 16 on a driver reporting 8 writes 8.
     */
    private static void applyBoundTextureAnisotropy(float requested) {
        if (!ENABLE_ATLAS_ANISO) return;
        float supported = supportedMaxAnisotropy();
        if (supported <= 1.0f) return;
        float value = Math.max(1.0f, Math.min(requested, supported));
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY, value);
    }

    /**
     * Example: an ATLAS_ANISO of 1 gives 2, 3 gives 3, and 16 gives 4.
     */
    private static float configuredGutterAnisotropy() {
        return Math.max(GUTTER_MIN_ANISO, Math.min(GUTTER_MAX_ANISO, ATLAS_ANISO));
    }

    /**
     * Called when the block atlas has been stitched. It raises ATLAS_GENERATION, marks the rects
     * stale, clears the anisotropy and bind bookkeeping, and requests a full rebuild. The GL work
     * itself happens later, in enableAtlasAnisotropy and apply on the render thread.
     */
    public static void onBlockAtlasStitched(TextureAtlas atlas) {
        if (atlas == null) return;
        pendingStitchedBlockAtlas = atlas;
        activeBlockAtlas = atlas;
        ATLAS_GENERATION.incrementAndGet();
        atlasRectsNeedRefresh = true;
        lastAnisoAtlasId = -1;
        nextAtlasRefreshRetryNanos = 0L;
        atlasRefreshFailureCount = 0;
        boundShaderGeneration = null;
        boundRebuildGeneration = Long.MIN_VALUE;
        requestFullRebuild();
    }

    // Refreshes the material rects after an atlas change and applies
    // anisotropy to the block atlas and the gutter atlas.
    private static void enableAtlasAnisotropy() {
        // This touches GL state, so only the render thread may run it.
        if (!RenderSystem.isOnRenderThread()) return;
        try {
            TextureAtlas stitchedAtlas = pendingStitchedBlockAtlas;
            // Fast path: no new stitch, rects current, and anisotropy already applied to some
            // atlas.
            if (stitchedAtlas == null && !atlasRectsNeedRefresh && lastAnisoAtlasId >= 0) return;

            // Atlas preference: a freshly stitched atlas first, then the active one, then the
            // block atlas from the model manager.
            TextureAtlas atlas = stitchedAtlas != null ? stitchedAtlas
                    : (activeBlockAtlas != null ? activeBlockAtlas
                    : Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS));
            if (atlas == null) return;
            activeBlockAtlas = atlas;

            int atlasId = atlas.getId();
            // Same atlas and nothing to refresh means anisotropy is already set on it.
            if (atlasId == lastAnisoAtlasId && !atlasRectsNeedRefresh) return;
            // -1 means a first run or a forced reapply, which does not count as an atlas change.
            boolean atlasChanged = lastAnisoAtlasId != -1 && atlasId != lastAnisoAtlasId;
            boolean refreshRects = atlasRectsNeedRefresh || atlasChanged;
            // Recorded before the refresh; if the refresh is deferred, atlasRectsNeedRefresh stays
            // true, so the next frame still gets past the early returns.
            lastAnisoAtlasId = atlasId;

            if (refreshRects) {
                long now = System.nanoTime();
                // During backoff nothing more runs this frame, including the anisotropy writes.
                if (now < nextAtlasRefreshRetryNanos) return;
                if (refreshMaterialRectsAfterAtlasChange(atlas)) {
                    nextAtlasRefreshRetryNanos = 0L;
                    atlasRefreshFailureCount = 0;
                    rememberAtlasReference(atlas);
                    FarBatchRenderer.onAtlasChanged();
                } else {
                    // Backoff: the failure count is capped at 7 and the shift at 5, so the delays
                    // are 50, 100, 200, 400 and 800 ms, then 1600 ms for every further failure.
                    atlasRefreshFailureCount = Math.min(atlasRefreshFailureCount + 1, 7);
                    long delayMillis = Math.min(2000L, 50L << Math.min(atlasRefreshFailureCount - 1, 5));
                    nextAtlasRefreshRetryNanos = now + delayMillis * 1_000_000L;
                }
            }


            // Rects are refreshed even when anisotropy is disabled; only the parameter writes stop
            // here.
            if (!ENABLE_ATLAS_ANISO) return;

            // The block atlas gets the requested level, and the previous binding is restored even
            // if the write throws.
            long textureState = bindTexture0ForEdit(atlasId);
            try {
                applyBoundTextureAnisotropy(ATLAS_ANISO);
            } finally {
                restoreTexture0AfterEdit(textureState);
            }
            int gutterId = gutterAtlasTextureId;
            // The gutter atlas exists only after the first rebuild; until then only the block
            // atlas is set.
            if (gutterId >= 0) {
                textureState = bindTexture0ForEdit(gutterId);
                try {
                    applyBoundTextureAnisotropy(configuredGutterAnisotropy());
                } finally {
                    restoreTexture0AfterEdit(textureState);
                }
            }
        } catch (Throwable ignored) {}
    }


    /**
     * Returns the game renderer's solid shader, or null when it cannot be obtained; onRenderLevel
     * skips the frame on null.
     */
    private static ShaderInstance solidShader() {
        try {
            GameRenderer gameRenderer = Minecraft.getInstance().gameRenderer;
            return GameRenderer.getRendertypeSolidShader();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Last seen UV origin of the stone reference sprite used by checkAtlasRestitch; NaN means no
     * baseline has been taken yet.
     */
    private static float lastRefU0 = Float.NaN;
    private static float lastRefV0 = Float.NaN;
    // Starts true so the first apply publishes the current atlas rects.
    private static volatile boolean atlasRectsNeedRefresh = true;
    /**
     * Earliest time checkAtlasRestitch may look again, one second after its last look.
     */
    private static long nextAtlasFallbackCheckNanos;
    private static final long ATLAS_FALLBACK_CHECK_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Detects a restitch that did not go through onBlockAtlasStitched by watching one sprite's UV
     * origin. The first check only records a baseline; a later move of more than 1e-7 in u0 or v0
     * is handled exactly like onBlockAtlasStitched.
     */
    private static void checkAtlasRestitch() {
        // A stitched atlas is already pending.
        if (pendingStitchedBlockAtlas != null) return;

        // Compare one vanilla reference sprite at most once per interval.
        long now = System.nanoTime();
        if (now < nextAtlasFallbackCheckNanos) return;
        // The deadline is pushed forward before the lookup, so a lookup that throws is also
        // retried only once per second.
        nextAtlasFallbackCheckNanos = now + ATLAS_FALLBACK_CHECK_INTERVAL_NANOS;
        try {
            TextureAtlas atlas = Minecraft.getInstance().getModelManager()
                    .getAtlas(InventoryMenu.BLOCK_ATLAS);
            if (atlas == null) return;
            TextureAtlasSprite ref = atlas.getSprite(ResourceLocation.withDefaultNamespace("block/stone"));
            if (ref == null || ref.contents() == null) return;
            float u0 = ref.getU0(), v0 = ref.getV0();
            if (!Float.isNaN(lastRefU0) &&
                    (Math.abs(u0 - lastRefU0) > 1e-7f || Math.abs(v0 - lastRefV0) > 1e-7f)) {
                // Atlas wurde neu gestitcht -> UVs im Shader-Table sind veraltet.
                onBlockAtlasStitched(atlas);
                LOGGER.info("[SurfaceBlobShaderTable] Atlas-Restitch per Fallback erkannt (IDs stabil)");
                return;
            }
            // No change was seen, so the baseline is refreshed.
            lastRefU0 = u0;
            lastRefV0 = v0;
        } catch (Throwable ignored) {}
    }

    // Atlas-erneuerbarer Reset: setzt den Restitch-Vergleichswert zurueck, damit der
    // Fallback die NEUE Atlas-Referenz uebernimmt statt gegen die alte zu vergleichen.
    // Ruft markDirty (Rebuild aus Atlas-UVs) + clearMaterialFamilies.
    public static void fullAtlasReset() {
        markDirty();
        clearMaterialFamilies();
        lastRefU0 = Float.NaN;
        lastRefV0 = Float.NaN;
        // A zero deadline lets the next apply check the atlas at once rather than up to a second
        // later.
        nextAtlasFallbackCheckNanos = 0L;
    }

    /**
     * With the feature off, section rebuilds never wait. Otherwise they wait until both textures
     * exist, no stitch or rect refresh is outstanding, the requested generation is uploaded, and
     * that generation was bound to a shader in a frame whose camera uniform was uploaded.
     */
    public static boolean isSectionRebuildReady() {
        if (!SmoothTerrainManager.enabled || !SmoothTerrainManager.isSurfaceNetsMode()) return true;
        // Ready once the current generation is uploaded and has been bound.
        return textureId >= 0 && gutterAtlasTextureId >= 0
                && pendingStitchedBlockAtlas == null
                && !atlasRectsNeedRefresh
                && uploadedRebuildGeneration == REQUESTED_REBUILD_GENERATION.get()
                && boundRebuildGeneration == uploadedRebuildGeneration
                && boundShaderGeneration != null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!standaloneSectionRebuildPending) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            standaloneSectionRebuildPending = false;
            return;
        }
        if (minecraft.levelRenderer == null || !isSectionRebuildReady()) return;
        try {
            minecraft.levelRenderer.allChanged();
            standaloneSectionRebuildPending = false;
            LOGGER.info("[SurfaceBlobShaderTable] Rebuilt loaded sections after standalone atlas reload");
        } catch (RuntimeException failure) {
            LOGGER.warn("[SurfaceBlobShaderTable] Standalone section rebuild failed; keeping it pending", failure);
        }
    }

    /**
     * Does the per-frame table work on the render thread. It checks for a silent restitch, then
     * either runs a due full rebuild with retry backoff or drains the incremental queues, uploads
     * the camera and fade uniforms, and binds both samplers. A successful bind in a frame with a
     * camera upload records the shader and generation that isSectionRebuildReady checks. Any
     * exception is logged and the frame goes on.
     */
    private static void apply(ShaderInstance shader) {
        if (!RenderSystem.isOnRenderThread()) return;
        try {
            checkAtlasRestitch();
            if (fullRebuildPending()) {
                // Snapshot of the target; requests that arrive during the rebuild raise the
                // requested generation past it and keep a rebuild pending.
                long targetGeneration = REQUESTED_REBUILD_GENERATION.get();
                long now = System.nanoTime();
                // A new target generation starts with a fresh backoff, so delays from an older
                // failed generation do not hold it back.
                if (failedRebuildGeneration != targetGeneration) {
                    failedRebuildGeneration = targetGeneration;
                    rebuildFailureCount = 0;
                    nextRebuildRetryNanos = 0L;
                }
                // Wait until the material rects have been refreshed for the atlas.
                boolean atlasRectsHeld = atlasRectsNeedRefresh;
                if (!atlasRectsHeld && now >= nextRebuildRetryNanos) {
                    // The pending stitched atlas wins over the active one, so the upload uses the
                    // atlas that caused the rebuild.
                    TextureAtlas uploadAtlas = pendingStitchedBlockAtlas != null
                            ? pendingStitchedBlockAtlas : activeBlockAtlas;
                    if (uploadAtlas == null) {
                        uploadAtlas = Minecraft.getInstance().getModelManager()
                                .getAtlas(InventoryMenu.BLOCK_ATLAS);
                        // The atlas found through the model manager also becomes the active atlas
                        // for later rect lookups.
                        activeBlockAtlas = uploadAtlas;
                    }
                    if (uploadAtlas != null) {
                        try {
                            rebuild(uploadAtlas);
                            uploadedRebuildGeneration = targetGeneration;
                            failedRebuildGeneration = Long.MIN_VALUE;
                            rebuildFailureCount = 0;
                            nextRebuildRetryNanos = 0L;
                            // The pending atlas is cleared only if no newer stitch replaced it
                            // during the rebuild.
                            if (pendingStitchedBlockAtlas == uploadAtlas) {
                                pendingStitchedBlockAtlas = null;
                            }
                        } catch (Throwable uploadFailure) {
                            scheduleRebuildRetry(targetGeneration, uploadFailure);
                        }
                    }
                }
            } else {
                // With the table current, only single-texel changes remain, and they are written
                // without reallocating either texture.
                drainPendingTileUpdates();
                drainPendingMatRectUpdates();
                drainPendingFamilyByIdUpdates();
            }
            // The camera upload result controls both the blob fade enable flag and whether a bound
            // generation is recorded.
            boolean cameraFrameReady = updateCameraOffset(shader);
            updateBlobFade(shader, cameraFrameReady);
            // The shader keeps its previous samplers until both textures exist.
            if (textureId >= 0 && gutterAtlasTextureId >= 0) {
                shader.setSampler(SAMPLER_NAME, textureId);
                shader.setSampler(GUTTER_ATLAS_SAMPLER_NAME, gutterAtlasTextureId);
                if (cameraFrameReady) {
                    boundShaderGeneration = shader;
                    boundRebuildGeneration = uploadedRebuildGeneration;
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("[SurfaceBlobShaderTable] Failed to bind blob table", t);
        }
    }

    /**
     * Records a failed upload of a generation and schedules the next attempt with the same 50 to
     * 1600 ms capped backoff as the rect refresh; the Throwable is logged as the cause of the
     * warning.
     */
    private static void scheduleRebuildRetry(long generation, Throwable failure) {
        failedRebuildGeneration = generation;
        rebuildFailureCount = Math.min(rebuildFailureCount + 1, 7);
        long delayMillis = Math.min(2000L, 50L << Math.min(rebuildFailureCount - 1, 5));
        nextRebuildRetryNanos = System.nanoTime() + delayMillis * 1_000_000L;
        LOGGER.warn("[SurfaceBlobShaderTable] GPU table upload failed; retrying generation {} in {} ms",
                generation, delayMillis, failure);
    }

    private static final FloatBuffer TILE_TEXEL = BufferUtils.createFloatBuffer(4);

    private static void drainPendingTileUpdates() {
        // Tile writes are not used; drop anything queued.
        PENDING_TILE_UPDATES.clear();
    }

    /**
     * Reused scratch texel, touched only on the render thread inside the drain.
     */
    private static final FloatBuffer MAT_RECT_TEXEL = BufferUtils.createFloatBuffer(4);

    /**
     * Writes each queued material rect as one RGBA float texel: id n goes to column n-1 of row 9,
     * so id 1 lands at (0, 9) holding u0, v0, u1 and v1. The texture is bound lazily on the first
     * valid id, so an empty or fully skipped queue touches no GL state. An exception, or a GL
     * error afterwards, requests a full rebuild.
     */
    private static void drainPendingMatRectUpdates() {
        if (textureId < 0 || PENDING_MAT_RECT_UPDATES.isEmpty()) return;
        boolean bound = false, failed = false;
        long textureState = 0L; PixelStoreState unpackState = null;
        try { Integer id;
              while ((id = PENDING_MAT_RECT_UPDATES.poll()) != null) {
                  // Skips ids out of range and slots whose ready flag is 0.
                  if (id <= 0 || id >= MAT_RECT_MAX || MATERIAL_RECT_READY.get(id) == 0) continue;
                  int idx = id - 1;
                  int row = MAT_RECT_START_ROW + (idx / COLS);
                  int col = idx % COLS;
                  long uv01 = MATERIAL_RECT_UV01.get(id);
                  long uv23 = MATERIAL_RECT_UV23.get(id);
                  // Errors queued by other code are cleared first, so validateIncrementalWrites
                  // reports only errors from these writes.
                  if (!bound) { clearQueuedGlErrors(); textureState = bindTexture0ForEdit(textureId);
                                unpackState = beginCanonicalUnpack(); bound = true;
                  }
                  MAT_RECT_TEXEL.clear();
                  MAT_RECT_TEXEL.put(unpackFirst(uv01)).put(unpackSecond(uv01))
                          .put(unpackFirst(uv23)).put(unpackSecond(uv23));
                  MAT_RECT_TEXEL.flip();
                  GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, col, row,
                          1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, MAT_RECT_TEXEL);
              }
        } catch (RuntimeException | LinkageError failure) { failed = true;
                                                           incrementalWriteFailed("material-rect", failure);
        } finally { restoreUnpack(unpackState);
                    if (bound) restoreTexture0AfterEdit(textureState);
        }
        // Errors are checked only when something was written and no exception has already queued a
        // rebuild.
        if (bound && !failed) validateIncrementalWrites("material-rect");
    }

    /**
     * Re-reads the UV rect of every known material from the given atlas while keeping the ids
     * stable. A sprite whose name does not match still supplies its rect, and a missing sprite
     * gets an all-zero rect. On success it requests a full rebuild and clears
     * atlasRectsNeedRefresh; on any exception it returns false and the caller backs off.
     */
    private static boolean refreshMaterialRectsAfterAtlasChange(TextureAtlas atlas) {
        try {
            int refreshed = 0, missing = 0;
            for (var e : MATERIAL_ID_BY_SPRITE.entrySet()) {
                TextureAtlasSprite s = atlas.getSprite(e.getKey());
                if (s != null && s.contents() != null && e.getKey().equals(s.contents().name())) {
                    storeMaterialRect(e.getValue(), s.getU0(), s.getV0(), s.getU1(), s.getV1());
                    refreshed++;
                } else {
                    // The material keeps its ID but must not retain a stale rect.
                    if (s != null) storeMaterialRect(e.getValue(), s.getU0(), s.getV0(),
                            s.getU1(), s.getV1());
                    else storeMaterialRect(e.getValue(), 0.0f, 0.0f, 0.0f, 0.0f);
                    missing++;
                }
            }
            requestFullRebuild();
            atlasRectsNeedRefresh = false;
            LOGGER.info("[SurfaceBlobShaderTable] Atlas neu gestitcht -> {} Material-Rects aufgefrischt, {} fehlen",
                    refreshed, missing);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[SurfaceBlobShaderTable] Rect-Refresh nach Atlas-Wechsel fehlgeschlagen", t);
            return false;
        }
    }

    /**
     * Records the stone sprite's UV origin in the refreshed atlas as the new baseline, so
     * checkAtlasRestitch does not report this same atlas as another stitch.
     */
    private static void rememberAtlasReference(TextureAtlas atlas) {
        try {
            TextureAtlasSprite ref = atlas.getSprite(ResourceLocation.withDefaultNamespace("block/stone"));
            if (ref == null || ref.contents() == null) return;
            lastRefU0 = ref.getU0();
            lastRefV0 = ref.getV0();
        } catch (Throwable ignored) {
            // Leave the previous fallback state unchanged.
        }
    }

    /**
     * Reused scratch texel for family-by-id writes on the render thread.
     */
    private static final FloatBuffer FAMILY_ID_TEXEL = BufferUtils.createFloatBuffer(4);

    /**
     * Writes the queued family mappings of the current MaterialFamilyState into row 10, one texel
     * per material id with the family id in red. The loop stops as soon as the state is retired
     * and leaves the rest to the full rebuild that clearMaterialFamilies requested. Errors and
     * exceptions fall back to a full rebuild, as in the material-rect drain.
     */
    private static void drainPendingFamilyByIdUpdates() {
        MaterialFamilyState state = materialFamilyState;
        if (textureId < 0 || state.retired || state.pending.isEmpty()) return;
        boolean bound = false, failed = false;
        long textureState = 0L; PixelStoreState unpackState = null;
        try { Integer id;
              while (!state.retired && (id = state.pending.poll()) != null) {
                  // Ids out of range read as unmapped and are skipped.
                  int fam = id > 0 && id < MAT_RECT_MAX ? state.mappings.get(id) : 0;
                  if (fam == 0) continue;
                  int idx = id - 1;
                  if (idx < 0 || idx >= MAT_RECT_MAX) continue;
                  int row = FAMILY_BY_ID_START_ROW + (idx / COLS);
                  int col = idx % COLS;
                  if (!bound) { clearQueuedGlErrors(); textureState = bindTexture0ForEdit(textureId);
                                unpackState = beginCanonicalUnpack(); bound = true;
                  }
                  FAMILY_ID_TEXEL.clear();
                  // AMBIGUOUS_FAMILY is written as 0, so the shader sees a conflicting id the same
                  // way as an unmapped one.
                  FAMILY_ID_TEXEL.put(fam > 0 ? fam : 0.0f).put(0.0f).put(0.0f).put(0.0f);
                  FAMILY_ID_TEXEL.flip();
                  GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, col, row,
                          1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, FAMILY_ID_TEXEL);
              }
        } catch (RuntimeException | LinkageError failure) { failed = true;
                                                           incrementalWriteFailed("family-by-id", failure);
        } finally { restoreUnpack(unpackState);
                    if (bound) restoreTexture0AfterEdit(textureState);
        }
        if (bound && !failed) validateIncrementalWrites("family-by-id");
    }

    private static void clearQueuedGlErrors() {
        // Incremental texSubImage paths must attribute errors to their edit.
        while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // Discard unrelated queued driver errors before validating this edit.
        }
    }

    /**
     * Reads a single pending error; any error means some texels may be missing, so the next apply
     * rebuilds the whole table.
     */
    private static void validateIncrementalWrites(String tablePart) {
        int error = GL11.glGetError();
        if (error == GL11.GL_NO_ERROR) return;
        // A driver/host error may have skipped part of the planned edit. Prefer
        // an atomic full replacement over retaining a partially mutated table.
        requestFullRebuild();
        LOGGER.warn("[SurfaceBlobShaderTable] OpenGL error 0x{} updating {}; full rebuild queued",
                Integer.toHexString(error), tablePart);
    }

    /**
     * An exception during an incremental write gets the same full-rebuild fallback as a GL error.
     */
    private static void incrementalWriteFailed(String tablePart, Throwable failure) {
        requestFullRebuild();
        LOGGER.warn("[SurfaceBlobShaderTable] Incremental {} update failed; full rebuild queued", tablePart, failure);
    }

    // -- BlobCamPos, BlobCamEpoch and BlobFadeParams: per-frame shader
    // uniforms. Lookups are cached per shader; a missing BlobCamPos is looked
    // up again after a delay.
    private static ShaderInstance cachedBlobCamShader = null;
    private static Uniform cachedBlobCamUniform = null;
    private static long nextBlobCamLookupRetryNanos = 0L;
    /**
     * Limits the missing-or-failed BlobCamPos warning to one per shader.
     */
    private static boolean blobCamLookupWarningEmitted = false;
    private static ShaderInstance cachedBlobFadeShader = null;
    private static Uniform cachedBlobFadeUniform = null;
    /**
     * Per-shader flag that stops BlobFadeParams lookups after one failure, until a different
     * shader comes through.
     */
    private static boolean cachedBlobFadeLookupFailed = false;
    /**
     * Uploads the camera position, centered through SurfaceBlobMath, as BlobCamPos, and the
     * per-axis camera epoch as BlobCamEpoch. Only the BlobCamPos result is returned, so an epoch
     * failure does not make the frame unready.
     */
    private static boolean updateCameraOffset(ShaderInstance shader) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float bx = SurfaceBlobMath.centeredWorldCoordinate(cam.x);
        float by = SurfaceBlobMath.centeredWorldCoordinate(cam.y);
        float bz = SurfaceBlobMath.centeredWorldCoordinate(cam.z);
        boolean uploaded = setBlobCamUniform(shader, bx, by, bz);
        setBlobEpochUniform(shader,
                SurfaceBlobMath.cameraEpoch(cam.x),
                SurfaceBlobMath.cameraEpoch(cam.y),
                SurfaceBlobMath.cameraEpoch(cam.z));
        return uploaded;
    }

    private static ShaderInstance cachedBlobEpochShader = null;
    private static Uniform cachedBlobEpochUniform = null;
    private static boolean cachedBlobEpochLookupFailed = false;
    /**
     * Uploads the epoch as x, y and z with w set to 0, looking the uniform up once per shader. A
     * missing uniform is logged once per shader name, and a failed upload stops further uploads
     * for that shader until another shader is passed.
     */
    private static void setBlobEpochUniform(ShaderInstance shader, int x, int y, int z) {
        if (shader == null) return;
        try {
            if (shader != cachedBlobEpochShader) {
                cachedBlobEpochShader = shader;
                cachedBlobEpochUniform = null;
                cachedBlobEpochLookupFailed = false;
            }
            if (cachedBlobEpochUniform == null) {
                if (cachedBlobEpochLookupFailed) return;
                cachedBlobEpochUniform = shader.getUniform("BlobCamEpoch");
                if (cachedBlobEpochUniform == null) {
                    // Warn once per shader that lacks the epoch uniform.
                    cachedBlobEpochLookupFailed = true;
                    warnMissingEpochUniform(shader);
                    return;
                }
            }
            cachedBlobEpochUniform.setSafe(x, y, z, 0.0F);
        } catch (Throwable failure) {
            // The shader declares the epoch but the upload failed, so its cell
            // identity stays period-folded.
            cachedBlobEpochUniform = null;
            cachedBlobEpochLookupFailed = true;
            LOGGER.warn("[SurfaceBlobShaderTable] BlobCamEpoch upload failed; cell identity stays period-folded", failure);
        }
    }

    /**
     * Names of shaders already warned about; reached only from the render-thread path through
     * apply.
     */
    private static final Set<String> EPOCH_UNIFORM_WARNED = new HashSet<>();
    /**
     * Reused CPU copy of the whole table, allocated on the first rebuild.
     */
    private static FloatBuffer tableBuf;

    /**
     * Logs once per shader name; a shader whose name cannot be read is not reported.
     */
    private static void warnMissingEpochUniform(ShaderInstance shader) {
        String name;
        try {
            name = shader.getName();
        } catch (Throwable ignored) {
            return;
        }
        if (name != null && EPOCH_UNIFORM_WARNED.add(name)) {
            LOGGER.warn("[SurfaceBlobShaderTable] {} does not declare BlobCamEpoch. Its "
                    + "cell identities stay period-folded and will disagree with the "
                    + "shaders that do declare it, which makes blobs shift when a "
                    + "surface is drawn by the other pass. Add the uniform to that "
                    + "shader's JSON and unfold its blobCellFrame.", name);
        }
    }

    /**
     * Uploads BlobCamPos with w set to 1 and returns whether it worked. The uniform is looked up
     * once per shader. If it is missing or the upload throws, the lookup is retried after one
     * second and false is returned, which turns blob fading off for the frame and withholds the
     * bound generation.
     */
    private static boolean setBlobCamUniform(ShaderInstance shader, float x, float y, float z) {
        if (shader == null) return false;
        try {
            if (shader != cachedBlobCamShader) {
                cachedBlobCamShader = shader;
                cachedBlobCamUniform = null;
                nextBlobCamLookupRetryNanos = 0L;
                blobCamLookupWarningEmitted = false;
            }
            if (cachedBlobCamUniform == null) {
                long now = System.nanoTime();
                if (now < nextBlobCamLookupRetryNanos) return false;
                cachedBlobCamUniform = shader.getUniform("BlobCamPos");
                if (cachedBlobCamUniform == null) {
                    nextBlobCamLookupRetryNanos = now + 1_000_000_000L;
                    if (!blobCamLookupWarningEmitted) {
                        blobCamLookupWarningEmitted = true;
                        LOGGER.warn("[SurfaceBlobShaderTable] BlobCamPos missing in {}; blobs fail closed and retry",
                                shader.getName());
                    }
                    return false;
                }
            }
            cachedBlobCamUniform.setSafe(x, y, z, 1.0f);
            // A success clears any pending retry delay.
            nextBlobCamLookupRetryNanos = 0L;
            return true;
        } catch (Throwable failure) {
            cachedBlobCamUniform = null;
            nextBlobCamLookupRetryNanos = System.nanoTime() + 1_000_000_000L;
            if (!blobCamLookupWarningEmitted) {
                blobCamLookupWarningEmitted = true;
                LOGGER.warn("[SurfaceBlobShaderTable] BlobCamPos upload failed; blobs fail closed and retry", failure);
            }
            return false;
        }
    }

    /**
     * Sets BlobFadeParams to a start distance, an end distance and an enable flag. Example: 8
     * sections give 64 and 128 blocks, while 3 sections give 0 and 48 blocks because the start is
     * clamped at 0. A missing uniform or a throw stops further uploads for that shader.
     */
    private static void updateBlobFade(ShaderInstance shader, boolean cameraFrameReady) {
        if (shader == null) return;
        try {
            if (shader != cachedBlobFadeShader) {
                cachedBlobFadeShader = shader;
                cachedBlobFadeUniform = null;
                cachedBlobFadeLookupFailed = false;
            }
            if (cachedBlobFadeLookupFailed) return;
            if (cachedBlobFadeUniform == null) {
                cachedBlobFadeUniform = shader.getUniform("BlobFadeParams");
                if (cachedBlobFadeUniform == null) {
                    cachedBlobFadeLookupFailed = true;
                    return;
                }
            }
            int sections = SmoothTerrainConfigManager.getSurfaceBlobRenderDistanceSections();
            float endBlocks = sections * 16.0f;
            float startBlocks = Math.max(0.0f, endBlocks - 64.0f);
            // Blobs are switched off while the distance is zero or the camera
            // uniform was not uploaded.
            cachedBlobFadeUniform.set(startBlocks, endBlocks,
                    sections > 0 && cameraFrameReady ? 1.0f : 0.0f);
        } catch (Throwable ignored) {
            cachedBlobFadeLookupFailed = true;
        }
    }

    // One sprite in the gutter atlas: its tile repeated 3x3 inside a periodic
    // guard band, padded to a 16-pixel grid.
    private static final class GutterSprite {
        final ResourceLocation id;
        final TextureAtlasSprite sprite;
        final int sourceWidth;
        final int sourceHeight;
        /**
         * Size of one repeated tile after downscaling, at least 1 pixel on each side.
         */
        final int tileWidth;
        final int tileHeight;
        /**
         * Filled by preparePixels only after packing succeeds, so failed budget passes never
         * resample.
         */
        int[] tilePixels;
        /**
         * Gutter region size: three tiles plus a guard band on both sides, rounded up to a
         * multiple of 16.
         */
        final int packedWidth;
        final int packedHeight;
        /**
         * Top-left corner assigned by packShelves and overwritten on each packing attempt.
         */
        int packedX;
        int packedY;

        /**
         * Sizes the tile. At budgetScale 1, a 1024x1024 sprite gets sideScale 0.25, a 256x256 tile
         * and a 3*256+8 = 776 pixel side aligned to 784; a 16x32 sprite keeps 16x32 and packs as
         * 64x112. The scale never enlarges a sprite, and never shrinks its larger side below one
         * pixel.
         */
        GutterSprite(ResourceLocation id, TextureAtlasSprite sprite, double budgetScale) {
            this.id = id;
            this.sprite = sprite;
            sourceWidth = sprite.contents().width();
            sourceHeight = sprite.contents().height();
            // Choose the downsample factor from the sprite size alone; pixels
            // are only resampled once the final packing is known.
            double sideScale = Math.min(1.0, (double) GUTTER_MAX_TILE_SIDE_PIXELS
                    / Math.max(sourceWidth, sourceHeight));
            double scale = Math.min(1.0, Math.max(
                    1.0 / Math.max(sourceWidth, sourceHeight),
                    sideScale * budgetScale));
            // floor(x+0.5) rounds halves up, and max(1, ...) keeps the smaller side of an extreme
            // aspect ratio from reaching 0.
            tileWidth = Math.max(1, (int) Math.floor(sourceWidth * scale + 0.5));
            tileHeight = Math.max(1, (int) Math.floor(sourceHeight * scale + 0.5));
            long rawWidth = 3L * tileWidth + 2L * GUTTER_PACK_GUARD_PIXELS;
            long rawHeight = 3L * tileHeight + 2L * GUTTER_PACK_GUARD_PIXELS;
            // Checked in long so a huge tile cannot overflow the int sizes.
            if (rawWidth > Integer.MAX_VALUE || rawHeight > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Surface-blob sprite is too large: " + id);
            }
            packedWidth = alignUp((int) rawWidth, 16);
            packedHeight = alignUp((int) rawHeight, 16);
        }

        /**
         * Reads frame 0 of the sprite and downsamples it to the tile size.
         */
        void preparePixels() {
            tilePixels = resampleVisibleFrame(sprite, sourceWidth, sourceHeight,
                    tileWidth, tileHeight);
        }
    }

    /**
     * UVs of the 3x3 region inside the guard band, normalized to the gutter atlas size.
     */
    private record GutterRect(float u0, float v0, float u1, float v1) {}
    /**
     * Result of buildGutterAtlas; the caller owns pixels and must free it with MemoryUtil.
     */
    private record GutterAtlasBuild(int width, int height, ByteBuffer pixels,
                                    Map<ResourceLocation, GutterRect> rects,
                                    int spriteCount) {}

    /**
     * Builds the CPU image of the gutter atlas from the sprites of the first MAX_MEMBERS members
     * of each family. Each sprite becomes a GutterSprite, and the list is shelf-packed at growing
     * widths. If the packed atlas exceeds GUTTER_MAX_BASE_PIXELS, every tile is shrunk and packing
     * restarts, for up to 12 passes. Only then are pixels resampled and written with the tile
     * repeated into its guard band, and each region is returned as normalized UVs.
     */
    private static GutterAtlasBuild buildGutterAtlas(TextureAtlas atlas,
                                                     List<SurfaceTextureVariantRegistry.GpuFamily> families) {
        int maxTextureSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        // A non-positive answer from the driver falls back to 16384.
        if (maxTextureSize <= 0) maxTextureSize = 16384;
        // Keeps the first occurrence of each sprite id, so a sprite shared by several families is
        // packed once.
        Map<ResourceLocation, TextureAtlasSprite> unique = new LinkedHashMap<>();
        for (SurfaceTextureVariantRegistry.GpuFamily family : families) {
            int limit = Math.min(family.members().size(), MAX_MEMBERS);
            for (int memberIndex = 0; memberIndex < limit; memberIndex++) {
                ResourceLocation id = family.members().get(memberIndex).spriteId();
                if (unique.containsKey(id)) continue;
                TextureAtlasSprite sprite = atlas.getSprite(id);
                // Sprites that are missing, resolve to another name or have no pixels get no
                // gutter region, and rebuild then leaves that member out of its family row.
                if (sprite == null || sprite.contents() == null
                        || !id.equals(sprite.contents().name())
                        || sprite.contents().width() <= 0
                        || sprite.contents().height() <= 0) {
                    continue;
                }
                unique.put(id, sprite);
            }
        }

        if (unique.isEmpty()) {
            // No usable sprites still yields a valid 1x1 texture, which memCalloc zeroes to
            // transparent black.
            return new GutterAtlasBuild(1, 1, MemoryUtil.memCalloc(4), Map.of(), 0);
        }

        List<GutterSprite> packed = List.of();
        int atlasWidth = 1;
        int atlasHeight = 1;
        double budgetScale = 1.0;
        budgetLoop:
        for (int budgetPass = 0; budgetPass < 12; budgetPass++) {
            List<GutterSprite> candidate = new ArrayList<>(unique.size());
            for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : unique.entrySet()) {
                GutterSprite source = new GutterSprite(entry.getKey(),
                        entry.getValue(), budgetScale);
                // A single region wider or taller than the GPU limit cannot fit at any atlas
                // width, so the build fails at once.
                if (source.packedWidth > maxTextureSize
                        || source.packedHeight > maxTextureSize) {
                    throw new IllegalStateException(
                            "Surface-blob repeat region exceeds GPU limit "
                                    + maxTextureSize + ": " + source.id
                                    + " (" + source.packedWidth
                                    + "x" + source.packedHeight + ")");
                }
                candidate.add(source);
            }
            // Sorted tallest first, then widest, then by id, so the same sprites always pack the
            // same way.
            candidate.sort(Comparator
                    .comparingInt((GutterSprite source) -> source.packedHeight)
                    .reversed()
                    .thenComparing(Comparator.comparingInt((GutterSprite source) ->
                            source.packedWidth).reversed())
                    .thenComparing(source -> source.id.toString()));
            // Exact arithmetic throws on overflow instead of wrapping the area.
            long totalArea = 0L;
            int widest = 1;
            for (GutterSprite source : candidate) {
                totalArea = Math.addExact(totalArea,
                        Math.multiplyExact((long) source.packedWidth, source.packedHeight));
                widest = Math.max(widest, source.packedWidth);
            }

            // Start near a square and widen the shelves until everything fits.
            int candidateWidth = alignUp(Math.max(widest,
                    (int) Math.min(maxTextureSize, Math.ceil(Math.sqrt(totalArea)))),
                    16);
            // Example: 1000 regions of 64x64 have an area of 4,096,000, whose square root of about
            // 2024 aligns to 2032. Each shelf then holds 31 regions, 33 shelves give a height of
            // 2112, and 2032x2112 is under the pixel budget.
            candidateWidth = Math.min(candidateWidth, maxTextureSize);
            while (true) {
                int usedHeight = packShelves(candidate, candidateWidth, maxTextureSize);
                // A failed pack returns Integer.MAX_VALUE; the width then grows by half, or by at
                // least 16, aligned to 16, until it reaches the GPU limit.
                if (usedHeight <= 0 || usedHeight > maxTextureSize) {
                    if (candidateWidth >= maxTextureSize) {
                        throw new IllegalStateException(
                                "Surface-blob repeat atlas exceeds GPU limit "
                                        + maxTextureSize + " (" + candidate.size()
                                        + " sprites)");
                    }
                    // Example: 2032 grows to 3048, which aligns to 3056.
                    long grown = Math.max(candidateWidth + 16L,
                            (long) Math.ceil(candidateWidth * 1.5));
                    candidateWidth = Math.min(maxTextureSize,
                            alignUp((int) Math.min(grown, maxTextureSize),
                                    16));
                    continue;
                }
                int candidateHeight = Math.min(maxTextureSize,
                        alignUp(usedHeight, 16));
                long candidatePixels = (long) candidateWidth * candidateHeight;
                // The successful packing is kept even when it is over budget, so the check after
                // the loop sees the last attempt.
                packed = candidate;
                atlasWidth = candidateWidth;
                atlasHeight = candidateHeight;
                // Stops when the atlas is within budget, or when every tile is already 1x1 and
                // cannot shrink further.
                if (candidatePixels <= GUTTER_MAX_BASE_PIXELS
                        || candidate.stream().allMatch(source -> source.tileWidth == 1
                        && source.tileHeight == 1)) {
                    break budgetLoop;
                }

                // Over the pixel budget: shrink every tile and repack.
                budgetScale *= Math.max(0.10,
                        Math.sqrt((double) GUTTER_MAX_BASE_PIXELS / candidatePixels) * 0.96);
                // Example: an atlas twice the budget gives a factor of sqrt(0.5)*0.96, about 0.68;
                // the factor never drops below 0.10.
                continue budgetLoop;
            }
        }

        long packedPixels = (long) atlasWidth * atlasHeight;
        // Still over budget after 12 passes, the build fails and apply retries later.
        if (packedPixels > GUTTER_MAX_BASE_PIXELS) {
            throw new IllegalStateException("Surface-blob repeat atlas budget did not converge: "
                    + atlasWidth + "x" + atlasHeight + " > " + GUTTER_MAX_BASE_PIXELS
                    + " pixels");
        }
        // Pixels are resampled only for the final packing.
        for (GutterSprite source : packed) source.preparePixels();
        // Width times height times 4 bytes, checked for overflow and against the int capacity of a
        // ByteBuffer.
        long byteCount = Math.multiplyExact(Math.multiplyExact((long) atlasWidth, atlasHeight), 4L);
        if (byteCount > Integer.MAX_VALUE) {
            throw new IllegalStateException("Surface-blob repeat atlas needs " + byteCount
                    + " bytes; Java upload buffers are limited to " + Integer.MAX_VALUE);
        }
        ByteBuffer pixels = MemoryUtil.memCalloc((int) byteCount);
        Map<ResourceLocation, GutterRect> rects = new LinkedHashMap<>();
        try {
            float invWidth = 1.0f / atlasWidth;
            float invHeight = 1.0f / atlasHeight;
            for (GutterSprite source : packed) {
                // Example with a 16-pixel tile: dy 0 to 3 read tile rows 12 to 15 and dy 4 reads
                // row 0, so the guard band holds the tile's opposite edge and the region stays
                // periodic across its border. Padding added by the 16-pixel alignment is filled in
                // the same way.
                for (int dy = 0; dy < source.packedHeight; dy++) {
                    // Wrap source coordinates so the guard band repeats the tile.
                    int sy = Math.floorMod(dy - GUTTER_PACK_GUARD_PIXELS,
                            source.tileHeight);
                    for (int dx = 0; dx < source.packedWidth; dx++) {
                        int sx = Math.floorMod(dx - GUTTER_PACK_GUARD_PIXELS,
                                source.tileWidth);
                        // Tile pixels keep red in the low byte, so writing bytes from low to high
                        // gives R, G, B, A, as the GL_RGBA upload expects.
                        int rgba = source.tilePixels[sy * source.tileWidth + sx];
                        // Absolute puts leave the buffer position unchanged during the fill.
                        int pixelOffset = ((source.packedY + dy) * atlasWidth + source.packedX + dx) * 4;
                        pixels.put(pixelOffset, (byte) (rgba & 0xFF));
                        pixels.put(pixelOffset + 1, (byte) ((rgba >>> 8) & 0xFF));
                        pixels.put(pixelOffset + 2, (byte) ((rgba >>> 16) & 0xFF));
                        pixels.put(pixelOffset + 3, (byte) ((rgba >>> 24) & 0xFF));
                    }
                }
                // The returned rect skips the guard band. Example: packedX 0 and a 16-pixel tile
                // in a 2048-wide atlas give u0 = 4/2048 and u1 = 52/2048.
                int regionX = source.packedX + GUTTER_PACK_GUARD_PIXELS;
                int regionY = source.packedY + GUTTER_PACK_GUARD_PIXELS;
                int regionWidth = GUTTER_COPY_GRID * source.tileWidth;
                int regionHeight = GUTTER_COPY_GRID * source.tileHeight;
                rects.put(source.id, new GutterRect(
                        regionX * invWidth,
                        regionY * invHeight,
                        (regionX + regionWidth) * invWidth,
                        (regionY + regionHeight) * invHeight));
            }
            // Rewind so the upload reads the buffer from the start.
            pixels.position(0);
            pixels.limit(pixels.capacity());
            // copyOf hands the caller an unmodifiable map.
            return new GutterAtlasBuild(atlasWidth, atlasHeight, pixels,
                    Map.copyOf(rects), packed.size());
        } catch (Throwable failure) {
            // The pixels are owned by the caller only on success.
            MemoryUtil.memFree(pixels);
            throw failure;
        }
    }

    /**
     * Returns frame 0 of a sprite at the target size as RGBA ints with red in the low byte. Equal
     * sizes copy the pixels directly, a smaller target uses an area filter, and a larger one
     * throws.
     */
    private static int[] resampleVisibleFrame(TextureAtlasSprite sprite,
                                              int sourceWidth, int sourceHeight,
                                              int targetWidth, int targetHeight) {
        int[] result = new int[Math.multiplyExact(targetWidth, targetHeight)];
        if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            for (int y = 0; y < targetHeight; y++) {
                for (int x = 0; x < targetWidth; x++) {
                    result[y * targetWidth + x] = sprite.getPixelRGBA(0, x, y);
                }
            }
            return result;
        }
        if (targetWidth > sourceWidth || targetHeight > sourceHeight) {
            throw new IllegalArgumentException(
                    "Surface-blob area filter only supports downscaling: "
                            + sourceWidth + "x" + sourceHeight + " -> "
                            + targetWidth + "x" + targetHeight);
        }

        // Read the frame once, then area-filter it with alpha-weighted colour.
        // A target texel always spans at least one whole source texel.
        int[] source = new int[Math.multiplyExact(sourceWidth, sourceHeight)];
        for (int y = 0; y < sourceHeight; y++) {
            for (int x = 0; x < sourceWidth; x++) {
                source[y * sourceWidth + x] = sprite.getPixelRGBA(0, x, y);
            }
        }
        // Each target texel covers the source span [y*sh/th, (y+1)*sh/th), and partly covered
        // source texels count by their overlap. Example: scaling 3 source columns to 2 gives
        // target 0 the span 0 to 1.5, which weights column 0 by 1 and column 1 by 0.5.
        for (int y = 0; y < targetHeight; y++) {
            double sourceY0 = y * (double) sourceHeight / targetHeight;
            double sourceY1 = (y + 1) * (double) sourceHeight / targetHeight;
            int firstSourceY = Math.max(0, (int) Math.floor(sourceY0));
            int lastSourceY = Math.min(sourceHeight - 1, (int) Math.ceil(sourceY1) - 1);
            for (int x = 0; x < targetWidth; x++) {
                double sourceX0 = x * (double) sourceWidth / targetWidth;
                double sourceX1 = (x + 1) * (double) sourceWidth / targetWidth;
                int firstSourceX = Math.max(0, (int) Math.floor(sourceX0));
                int lastSourceX = Math.min(sourceWidth - 1, (int) Math.ceil(sourceX1) - 1);
                double totalWeight = 0.0;
                double alphaWeight = 0.0;
                double redAlpha = 0.0;
                double greenAlpha = 0.0;
                double blueAlpha = 0.0;
                for (int sourceY = firstSourceY; sourceY <= lastSourceY; sourceY++) {
                    double yWeight = Math.min(sourceY1, sourceY + 1.0)
                            - Math.max(sourceY0, sourceY);
                    if (yWeight <= 0.0) continue;
                    int row = sourceY * sourceWidth;
                    for (int sourceX = firstSourceX; sourceX <= lastSourceX; sourceX++) {
                        double xWeight = Math.min(sourceX1, sourceX + 1.0)
                                - Math.max(sourceX0, sourceX);
                        if (xWeight <= 0.0) continue;
                        double weight = xWeight * yWeight;
                        int rgba = source[row + sourceX];
                        int alpha = (rgba >>> 24) & 0xFF;
                        // Colours are weighted by alpha so that transparent texels do not pull the
                        // colour toward black. Example: a 2x2 block with one opaque red texel and
                        // three fully transparent ones gives alpha round(255/4) = 64 and red 255.
                        double premultipliedWeight = weight * alpha;
                        totalWeight += weight;
                        alphaWeight += premultipliedWeight;
                        redAlpha += (rgba & 0xFF) * premultipliedWeight;
                        greenAlpha += ((rgba >>> 8) & 0xFF) * premultipliedWeight;
                        blueAlpha += ((rgba >>> 16) & 0xFF) * premultipliedWeight;
                    }
                }

                // A span with no weight yields 0, and colour with no alpha yields black.
                int alpha = totalWeight > 0.0
                        ? clampByte((int) Math.round(alphaWeight / totalWeight)) : 0;
                int red = alphaWeight > 0.0
                        ? clampByte((int) Math.round(redAlpha / alphaWeight)) : 0;
                int green = alphaWeight > 0.0
                        ? clampByte((int) Math.round(greenAlpha / alphaWeight)) : 0;
                int blue = alphaWeight > 0.0
                        ? clampByte((int) Math.round(blueAlpha / alphaWeight)) : 0;
                result[y * targetWidth + x] = red | (green << 8)
                        | (blue << 16) | (alpha << 24);
            }
        }
        return result;
    }

    /**
     * Keeps a rounded channel value within 0 to 255.
     */
    private static int clampByte(int value) { return Math.max(0, Math.min(255, value)); }

    /**
     * Greedy shelf packing in the given order: sprites are placed left to right, and a new shelf
     * starts below the tallest sprite of the current one when the next sprite would overflow the
     * width. It writes packedX and packedY into each sprite and returns the used height. It
     * returns Integer.MAX_VALUE when a sprite is wider than the atlas or the height would pass
     * maxHeight.
     */
    private static int packShelves(List<GutterSprite> sprites, int atlasWidth, int maxHeight) {
        int x = 0, y = 0, shelfHeight = 0;
        for (GutterSprite source : sprites) {
            if (source.packedWidth > atlasWidth) return Integer.MAX_VALUE;
            // An empty shelf always takes the sprite, so no empty shelf is ever closed.
            if (x > 0 && x + source.packedWidth > atlasWidth) {
                y += shelfHeight;
                x = 0;
                shelfHeight = 0;
            }
            // Long addition keeps a large height from wrapping past the check.
            if ((long) y + source.packedHeight > maxHeight) return Integer.MAX_VALUE;
            source.packedX = x;
            source.packedY = y;
            x += source.packedWidth;
            shelfHeight = Math.max(shelfHeight, source.packedHeight);
        }
        return y + shelfHeight;
    }

    /**
     * Rounds up to a multiple of alignment in long arithmetic, for example 56 to 64 and 776 to
     * 784; a result beyond int range throws.
     */
    private static int alignUp(int value, int alignment) {
        long aligned = ((long) value + alignment - 1L) / alignment * alignment;
        if (aligned > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Aligned texture dimension overflows int: " + value);
        }
        return (int) aligned;
    }

    /**
     * Uploads the gutter image into a new texture with trilinear mipmaps, edge clamping and the
     * clamped gutter anisotropy. The new texture is returned only if the upload and mipmap
     * generation raise no GL error. Otherwise it is deleted and the exception propagates, leaving
     * the live texture untouched.
     */
    private static int uploadGutterAtlas(GutterAtlasBuild build) {
        int replacement = GlStateManager._genTexture();
        boolean succeeded = false;
        long textureState = bindTexture0ForEdit(replacement);
        PixelStoreState unpackState = null;
        try {
            // Drop queued errors so the check below only sees this upload.
            clearQueuedGlErrors();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            applyBoundTextureAnisotropy(configuredGutterAnisotropy());
            unpackState = beginCanonicalUnpack();
            // Rewound so that the upload starts at byte 0.
            build.pixels().rewind();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                    build.width(), build.height(), 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, build.pixels());
            // Mipmaps are generated before the error check, so a failure here also deletes the
            // texture.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("OpenGL error 0x" + Integer.toHexString(error)
                        + " while uploading SurfaceBlobGutterAtlas");
            }
            succeeded = true;
            return replacement;
        } finally {
            restoreUnpack(unpackState);
            restoreTexture0AfterEdit(textureState);
            if (!succeeded) GlStateManager._deleteTexture(replacement);
        }
    }

    /**
     * Uploads the whole 256 x 11 float table into a new RGBA32F texture with nearest filtering and
     * edge clamping; on a GL error the new texture is deleted and the exception propagates.
     */
    private static int uploadTableTexture(FloatBuffer buf) {
        int replacement = GlStateManager._genTexture();
        boolean succeeded = false;
        long textureState = bindTexture0ForEdit(replacement);
        PixelStoreState unpackState = null;
        try {
            clearQueuedGlErrors();
            // NEAREST verhindert Filter-Blur ueber die Texel-Grenzen.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            unpackState = beginCanonicalUnpack();
            buf.rewind();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                    COLS, ROWS, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, buf);
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("OpenGL error 0x" + Integer.toHexString(error)
                        + " while uploading SurfaceBlobTable");
            }
            succeeded = true;
            return replacement;
        } finally {
            restoreUnpack(unpackState);
            restoreTexture0AfterEdit(textureState);
            if (!succeeded) GlStateManager._deleteTexture(replacement);
        }
    }

    /**
     * Deletes the texture of the previous generation, unless GL handed the same id to one of the
     * new textures, in which case deleting it would destroy the new generation.
     */
    private static void deleteRetiredTexture(int retired, int replacementTable,
                                             int replacementGutter, String label) {
        if (retired < 0) return;
        if (retired == replacementTable || retired == replacementGutter) {
            LOGGER.warn("[SurfaceBlobShaderTable] GL recycled {} texture id {}; preserving the new generation",
                    label, retired);
            return;
        }
        GlStateManager._deleteTexture(retired);
    }

    /**
     * Performs a full rebuild from the atlas. It builds the gutter image and fills the CPU table
     * with family rows, material rects and material-to-family mappings. It then uploads both
     * textures, publishes their ids and deletes the old ones. Any exception leaves the previous
     * pair bound, and the gutter image is freed in every case.
     */
    private static void rebuild(TextureAtlas atlas) {
        List<SurfaceTextureVariantRegistry.GpuFamily> families =
                SurfaceTextureVariantRegistry.gpuFamilies();
        GutterAtlasBuild gutterBuild = buildGutterAtlas(atlas, families);
        try {
        // Allocated once and reused: 256*11*4 floats.
        if (tableBuf == null) tableBuf = BufferUtils.createFloatBuffer(COLS * ROWS * 4);
        FloatBuffer buf = tableBuf;
        buf.clear();
        // Zero the whole table; every section is written again below.
        for (int i = 0; i < COLS * ROWS * 4; i++) buf.put(0.0f);
        // Flipping at a full position sets the limit to the capacity and the position to 0; the
        // writes below use absolute indices.
        buf.flip();
        int canonicalMembers = 0;
        int uploadedMembers = 0;
        // 1. Family rows. The member count is rewritten once the members that
        // have a gutter rect are known.
        for (SurfaceTextureVariantRegistry.GpuFamily family : families) {
            // Family id 1 uses row 0, and ids outside 1 to 8 are skipped.
            int row = family.id() - 1;
            if (row < 0 || row >= MAX_FAMILIES) continue;
            int memberLimit = Math.min(family.members().size(), MAX_MEMBERS);
            canonicalMembers += memberLimit;
            int memberCount = 0;
            int seed = family.seed();
            // Header texel: member count, the seed split into two 16-bit halves, and MAX_MEMBERS.
            // Each half is at most 65535, which a 32-bit float holds exactly, unlike a full 32-bit
            // seed.
            put(buf, 0, row, memberCount, seed & 0xFFFF, (seed >>> 16) & 0xFFFF, MAX_MEMBERS);
            // Second texel: chance, opacity and placement size.
            put(buf, 1, row, family.chance(), family.opacity(), family.placementSizeBlocks(), 0f);
            for (int m = 0; m < memberLimit; m++) {
                SurfaceTextureVariantRegistry.GpuFamilyMember member = family.members().get(m);
                GutterRect rect = gutterBuild.rects().get(member.spriteId());
                // Members without a gutter region are skipped and the rest move up, keeping the
                // columns contiguous. Example: members A, B and C with B missing put A in columns
                // 2 and 3 and C in columns 4 and 5, with a count of 2.
                if (rect == null) continue;
                put(buf, 2 + 2 * memberCount, row,
                        rect.u0(), rect.v0(), rect.u1(), rect.v1());
                put(buf, 3 + 2 * memberCount, row, member.sizeBlocks(), 0f, 0f, 0f);
                memberCount++;
            }
            // The header is rewritten now that the uploaded member count is known.
            put(buf, 0, row, memberCount, seed & 0xFFFF, (seed >>> 16) & 0xFFFF, MAX_MEMBERS);
            uploadedMembers += memberCount;
        }
        // 2. Legacy tile-keyed family map (nothing fills it).
        int materialMappings = 0;
        for (Map.Entry<Integer, Integer> e : MATERIAL_FAMILY_BY_TILE.entrySet()) {
            int key = e.getKey();
            int familyId = e.getValue() == null ? 0 : e.getValue();
            if (familyId <= 0 || familyId > MAX_FAMILIES) continue;
            int u = key & 0xFF;
            int v = (key >> 8) & 0xFF;
            int nl = (key >> 16) & 0xF;
            if (nl < 0 || nl >= MATERIAL_MAP_NLOGS) continue;
            int row = MATERIAL_MAP_START_ROW + nl * MATERIAL_MAP_DIM + v;
            if (row < 0 || row >= ROWS) continue;
            put(buf, u, row, familyId, 0f, 0f, 0f);
            materialMappings++;
        }
        // 3. AtlasSprite-UV-Rects fuer die 256 Material-Slots.
        for (int id = 1; id < MAT_RECT_MAX; id++) {
            // Slots never stored, or in the middle of a write, stay zero.
            if (MATERIAL_RECT_READY.get(id) == 0) continue;
            int idx = id - 1;
            // Id n lands at column n-1 of row 9, the same place drainPendingMatRectUpdates writes
            // it.
            int rrow = MAT_RECT_START_ROW + (idx / COLS);
            int rcol = idx % COLS;
            long uv01 = MATERIAL_RECT_UV01.get(id);
            long uv23 = MATERIAL_RECT_UV23.get(id);
            put(buf, rcol, rrow, unpackFirst(uv01), unpackSecond(uv01),
                    unpackFirst(uv23), unpackSecond(uv23));
        }
        // 4. Material-ID -> runtime Familie.
        MaterialFamilyState familyState = materialFamilyState;
        int exactFamilyMappings = 0;
        for (int id = 1; id < MAT_RECT_MAX; id++) {
            // Ambiguous ids are written as 0, and only positive ids count as exact mappings in the
            // log.
            int familyId = familyState.mappings.get(id);
            if (familyId == 0) continue;
            int idx = id - 1;
            int rrow = FAMILY_BY_ID_START_ROW + (idx / COLS);
            int rcol = idx % COLS;
            put(buf, rcol, rrow, familyId > 0 ? familyId : 0f, 0f, 0f, 0f);
            if (familyId > 0) exactFamilyMappings++;
        }
        // 5. Upload
        buf.rewind();
        // The gutter is uploaded first; if the table upload then fails, the new gutter is deleted
        // and both old textures stay in use.
        int replacementGutter = uploadGutterAtlas(gutterBuild);
        int replacementTable;
        try {
            replacementTable = uploadTableTexture(buf);
        } catch (Throwable tableFailure) {
            // The previous complete generation stays bound.
            GlStateManager._deleteTexture(replacementGutter);
            throw tableFailure;
        }
        int previousTable = textureId;
        int previousGutter = gutterAtlasTextureId;
        // Publish only after both textures have been uploaded.
        gutterAtlasTextureId = replacementGutter;
        textureId = replacementTable;
        deleteRetiredTexture(previousTable, replacementTable,
                replacementGutter, "table");
        deleteRetiredTexture(previousGutter, replacementTable,
                replacementGutter, "gutter-atlas");
        // Base size in KiB; the mip estimate multiplies by 4/3 with integer rounding, so 16384 KiB
        // logs as 21846 KiB.
        long baseKiB = (long) gutterBuild.width() * gutterBuild.height() * 4L / 1024L;
        LOGGER.info("[SurfaceBlobShaderTable] Uploaded {} families, {}/{} canonical members, {} exact material-family mappings ({} legacy); repeat atlas {}x{}, {} unique sprites, {} KiB base (about {} KiB incl. mips)",
                families.size(), uploadedMembers, canonicalMembers,
                exactFamilyMappings, materialMappings, gutterBuild.width(),
                gutterBuild.height(), gutterBuild.spriteCount(),
                baseKiB, (baseKiB * 4L + 2L) / 3L);
        } finally {
            // The CPU image is freed whether or not the upload succeeded, since GL keeps its own
            // copy after glTexImage2D.
            MemoryUtil.memFree(gutterBuild.pixels());
        }
    }

    /**
     * Writes one RGBA texel at an absolute index without moving the buffer position. Example:
     * column 3 of row 2 starts at float (2*256+3)*4 = 2060.
     */
    private static void put(FloatBuffer buf, int col, int row, float r, float g, float b, float a) {
        int base = (row * COLS + col) * 4;
        buf.put(base, r);
        buf.put(base + 1, g);
        buf.put(base + 2, b);
        buf.put(base + 3, a);
    }
}
