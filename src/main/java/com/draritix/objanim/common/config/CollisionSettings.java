/*
 * Holds the collision-detail policy: the props and tree modes, the plant, entity and
 * selection-raycast flags, and per-block overrides, all kept in Data snapshots that are replaced
 * as a whole and never edited once published. The local snapshot is loaded lazily from a JSON file
 * and saved after each local change. While a server snapshot is applied, every reader sees it
 * instead, through currentData. Writers go through mutate, which copies the local data, applies
 * the change, normalizes the result with freeze, and bumps two revision counters so callers can
 * tell when cached collision data is stale.
 */
package com.draritix.objanim.common.config;

import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted settings for collision detail.
 */
public final class CollisionSettings {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim-Collision");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * sanitizeBlockOverrides keeps at most this many overrides, taking the first ones in sorted
     * key order.
     */
    private static final int MAX_BLOCK_OVERRIDES = 4096;
    /**
     * Override keys longer than this are dropped before they are parsed.
     */
    private static final int MAX_BLOCK_ID_LENGTH = 256;

    /**
     * profileForMode maps these values to DISABLED, VANILLA_FALLBACK and FULL_STATIC profiles.
     */
    public enum Mode { OFF, PROXY, OBJ_BVH }
    public enum TreeMode { OFF, PROXY, OBJ_BVH }
    /**
     * INHERIT is stored as no map entry at all, OBJ_SHAPE as true and PROXY_CUSTOM as false.
     */
    public enum BlockOverride { INHERIT, OBJ_SHAPE, PROXY_CUSTOM }

    /**
     * Gson reads and writes this shape to collision.json. Gson builds it through the no-arg
     * constructor, so keys missing from the file keep the defaults below.
     */
    private static final class Data {
        boolean propsDetailed = true;
        /**
         * Stored as a string and read through mode(), which falls back on propsDetailed when the
         * string is blank or not a Mode name.
         */
        String propsMode = Mode.OBJ_BVH.name();
        boolean plantsDetailed = true;
        boolean branchesDetailed = true;
        boolean exactSelectionRaycast = true;
        boolean exactTreeSelectionRaycast = true;
        boolean entitiesDetailed = true;
        String treeMode = TreeMode.OBJ_BVH.name();
        Map<String, Boolean> blockOverrides = new LinkedHashMap<>();

        /**
         * The override map is copied into a new map so that edits to the copy never reach a
         * published snapshot; a null map becomes an empty one.
         */
        Data copy() {
            Data copy = new Data();
            copy.propsDetailed = propsDetailed;
            copy.propsMode = propsMode;
            copy.plantsDetailed = plantsDetailed;
            copy.branchesDetailed = branchesDetailed;
            copy.exactSelectionRaycast = exactSelectionRaycast;
            copy.exactTreeSelectionRaycast = exactTreeSelectionRaycast;
            copy.entitiesDetailed = entitiesDetailed;
            copy.treeMode = treeMode;
            copy.blockOverrides = blockOverrides == null ? new LinkedHashMap<>() : new LinkedHashMap<>(blockOverrides);
            return copy;
        }
    }

    /**
     * An explicit override wins. Otherwise plants follow plantsDetailed and other blocks need
     * props mode OBJ_BVH. For example, an override of false gives false even when the mode is
     * OBJ_BVH.
     */
    public static boolean detailedFor(String blockId, boolean plant) {
        Data snapshot = currentData();
        Boolean override = snapshot.blockOverrides == null ? null : snapshot.blockOverrides.get(blockId);
        if (override != null) return override;
        return plant ? snapshot.plantsDetailed : mode(snapshot) == Mode.OBJ_BVH;
    }

    /**
     * localData is what gets saved to disk; remoteData, when set, shadows it for every read.
     */
    private static volatile Data localData = new Data();
    /** Non-null while a server snapshot is applied. */
    private static volatile Data remoteData;
    /**
     * The flag for the double-checked load in ensureLoaded; volatile so the fast path sees the
     * published localData.
     */
    private static volatile boolean loaded;
    /**
     * Bumped when the plain-block policy changes; the handle counter is bumped separately when the
     * props mode or handle-relevant block overrides change.
     */
    private static final AtomicLong PLAIN_BLOCK_CONFIGURATION_REVISION = new AtomicLong(1L);
    private static final AtomicLong PLAIN_BLOCK_HANDLE_CONFIGURATION_REVISION = new AtomicLong(1L);

    private CollisionSettings() {}

    /**
     * Derived from the resolved mode rather than the stored propsDetailed flag.
     */
    public static boolean propsDetailed() { return propsMode() == Mode.OBJ_BVH; }
    public static Mode propsMode() { return mode(currentData()); }
    public static boolean plantsDetailed() { return currentData().plantsDetailed; }
    public static boolean branchesDetailed() { return treeMode() == TreeMode.OBJ_BVH; }
    public static boolean exactSelectionRaycast() { return currentData().exactSelectionRaycast; }
    public static boolean exactTreeSelectionRaycast() { return currentData().exactTreeSelectionRaycast; }
    public static boolean entitiesDetailed() { return currentData().entitiesDetailed; }

    /**
     * Whether an entity can use exact triangle collision. Spectators never do; non-players need the
     * entity policy and must be living entities or vehicles. Placed furniture and collapsing wood
     * clusters have their own solids, so they are excluded. On the client only locally controlled
     * entities qualify.
     */
    public static boolean appliesTriangleCollisionTo(Entity entity) {
        // Removed entities and entities with noPhysics are rejected before any type checks.
        if (entity == null || entity.isRemoved() || entity.noPhysics) return false;
        if (entity instanceof Player player && player.isSpectator()) return false;
        // Players skip the entity policy and the living or vehicle requirement.
        if (!(entity instanceof Player)) {
            if (!entitiesDetailed()) return false;
            if (!(entity instanceof LivingEntity) && !(entity instanceof VehicleEntity)) return false;
        }
        if (entity instanceof PlacedModelEntity || entity instanceof FallingBlockClusterEntity) return false;
        // On the server this always holds; on a client only an entity this instance controls
        // qualifies.
        return !entity.level().isClientSide || entity.isControlledByLocalInstance();
    }
    /**
     * Accepts "MESH" as another name for OBJ_BVH after trimming and upper-casing, so " mesh "
     * resolves to OBJ_BVH. Blank or unknown text makes valueOf throw and also falls back to
     * OBJ_BVH.
     */
    public static TreeMode treeMode() {
        Data snapshot = currentData();
        try {
            String value = snapshot.treeMode == null ? "" : snapshot.treeMode.trim().toUpperCase(Locale.ROOT);
            return "MESH".equals(value) ? TreeMode.OBJ_BVH : TreeMode.valueOf(value);
        } catch (IllegalArgumentException unknown) { return TreeMode.OBJ_BVH; }
    }

    /**
     * true maps to OBJ_BVH and false to PROXY, so this setter never selects OFF.
     */
    public static void setPropsDetailed(boolean value) { setPropsMode(value ? Mode.OBJ_BVH : Mode.PROXY); }
    /**
     * A null mode means OBJ_BVH. Overrides are untouched, so false is passed; a change of mode
     * still bumps the handle revision through publishRevisionChanges.
     */
    public static void setPropsMode(Mode mode) {
        mutate(next -> {
            Mode safe = mode == null ? Mode.OBJ_BVH : mode;
            next.propsMode = safe.name();
            next.propsDetailed = safe == Mode.OBJ_BVH;
        }, false);
    }
    public static void setPlantsDetailed(boolean value) { mutate(next -> next.plantsDetailed = value, false); }
    public static void setBranchesDetailed(boolean value) {
        setTreeMode(value ? TreeMode.OBJ_BVH : TreeMode.PROXY);
    }
    public static void setExactSelectionRaycast(boolean value) { mutate(next -> next.exactSelectionRaycast = value, false); }
    public static void setExactTreeSelectionRaycast(boolean value) { mutate(next -> next.exactTreeSelectionRaycast = value, false); }
    public static void setEntitiesDetailed(boolean value) { mutate(next -> next.entitiesDetailed = value, false); }

    /** Boolean form; a value equal to the inherited default clears the override. */
    public static void setBlockOverride(String blockId, boolean plant, boolean detailed) {
        // Compares against the current inherited value. With plantsDetailed true, a plant set to
        // true clears its entry, while false stores PROXY_CUSTOM.
        setBlockOverride(blockId, plant,
                detailed == (plant ? plantsDetailed() : propsMode() == Mode.OBJ_BVH) ? BlockOverride.INHERIT
                : detailed ? BlockOverride.OBJ_SHAPE : BlockOverride.PROXY_CUSTOM);
    }

    /**
     * One override map serves both plants and other blocks, keyed by id alone. A stored true reads
     * as OBJ_SHAPE and a stored false as PROXY_CUSTOM.
     */
    public static BlockOverride blockOverride(String blockId, boolean plant) {
        if (blockId == null || blockId.isBlank()) return BlockOverride.INHERIT;
        Data snapshot = currentData();
        if (snapshot.blockOverrides == null || !snapshot.blockOverrides.containsKey(blockId)) return BlockOverride.INHERIT;
        return Boolean.TRUE.equals(snapshot.blockOverrides.get(blockId)) ? BlockOverride.OBJ_SHAPE : BlockOverride.PROXY_CUSTOM;
    }

    /**
     * Blank ids are ignored and a null override clears the entry. The flag passed to mutate is
     * !plant, so only changes to non-plant overrides can bump the handle revision.
     */
    public static void setBlockOverride(String blockId, boolean plant, BlockOverride override) {
        if (blockId == null || blockId.isBlank()) return;
        BlockOverride safe = override == null ? BlockOverride.INHERIT : override;
        mutate(next -> {
            if (next.blockOverrides == null) next.blockOverrides = new LinkedHashMap<>();
            switch (safe) {
                case INHERIT -> next.blockOverrides.remove(blockId);
                case OBJ_SHAPE -> next.blockOverrides.put(blockId, true);
                case PROXY_CUSTOM -> next.blockOverrides.put(blockId, false);
            }
        }, !plant);
    }

    /**
     * Passes true, so removing any entry bumps the handle revision as well.
     */
    public static void clearBlockOverrides() {
        mutate(next -> {
            if (next.blockOverrides == null) next.blockOverrides = new LinkedHashMap<>();
            else next.blockOverrides.clear();
        }, true);
    }

    /**
     * Choosing OBJ_BVH also forces exactTreeSelectionRaycast on; the other modes leave that flag
     * as it is.
     */
    public static void setTreeMode(TreeMode mode) {
        mutate(next -> {
            TreeMode safe = mode == null ? TreeMode.OBJ_BVH : mode;
            next.treeMode = safe.name();
            next.branchesDetailed = safe == TreeMode.OBJ_BVH;
            if (safe == TreeMode.OBJ_BVH) next.exactTreeSelectionRaycast = true;
        }, false);
    }

    /** Shortcut for the full OBJ_BVH global preset. */
    public static void enableTrianglesEverywhere() {
        setGlobalPreset(Mode.OBJ_BVH);
    }

    /**
     * Sets props and tree modes together, makes both selection raycasts follow the preset, forces
     * entitiesDetailed on only for OBJ_BVH, leaves plantsDetailed alone and empties all overrides.
     * For example, PROXY gives props PROXY and tree PROXY, turns both raycasts off and keeps the
     * entity flag unchanged.
     */
    public static void setGlobalPreset(Mode preset) {
        Mode safe = preset == null ? Mode.OBJ_BVH : preset;
        mutate(next -> {
            next.propsMode = safe.name();
            next.propsDetailed = safe == Mode.OBJ_BVH;
            TreeMode trees = switch (safe) {
                case OFF -> TreeMode.OFF;
                case PROXY -> TreeMode.PROXY;
                case OBJ_BVH -> TreeMode.OBJ_BVH;
            };
            next.treeMode = trees.name();
            next.branchesDetailed = trees == TreeMode.OBJ_BVH;
            next.exactSelectionRaycast = safe == Mode.OBJ_BVH;
            next.exactTreeSelectionRaycast = trees == TreeMode.OBJ_BVH;
            // A full ObjAnim preset also enables exact contact for mobs and vehicles.
            if (safe == Mode.OBJ_BVH) next.entitiesDetailed = true;
            if (next.blockOverrides == null) next.blockOverrides = new LinkedHashMap<>();
            else next.blockOverrides.clear();
        }, true);
    }

    /**
     * Uses the global mode only; per-block overrides are ignored here, unlike propsProfileFor.
     */
    public static ObjCollisionProfile propsProfile() {
        return profileForMode(propsMode());
    }

    /**
     * Increments whenever the props mode, plant or entity policy, or block overrides change.
     * Tree mode and selection raycast changes are not counted.
     */
    public static long plainBlockConfigurationRevision() {
        return PLAIN_BLOCK_CONFIGURATION_REVISION.get();
    }

    /**
     * Increments when the props mode changes or when block overrides that may affect handles change.
     */
    public static long plainBlockHandleConfigurationRevision() {
        return PLAIN_BLOCK_HANDLE_CONFIGURATION_REVISION.get();
    }

    /**
     * An override of true gives FULL_STATIC and false gives VANILLA_FALLBACK. Blank ids or absent
     * entries fall through to the global mode's profile.
     */
    public static ObjCollisionProfile propsProfileFor(String blockId) {
        Data snapshot = currentData();
        Boolean override = blockId == null || blockId.isBlank() || snapshot.blockOverrides == null ? null : snapshot.blockOverrides.get(blockId);
        if (Boolean.TRUE.equals(override)) return ObjCollisionProfile.FULL_STATIC;
        if (Boolean.FALSE.equals(override)) return ObjCollisionProfile.VANILLA_FALLBACK;
        return profileForMode(mode(snapshot));
    }

    private static ObjCollisionProfile profileForMode(Mode mode) {
        return switch (mode) {
            case OFF -> ObjCollisionProfile.DISABLED;
            case PROXY -> ObjCollisionProfile.VANILLA_FALLBACK;
            case OBJ_BVH -> ObjCollisionProfile.FULL_STATIC;
        };
    }

    /** Applies the server's authoritative policy without saving it locally. */
    public static void applyServerSnapshot(Mode propsMode, TreeMode treeMode, boolean exactSelection,
                                           boolean exactTreeSelection, boolean felledTrunksDetailed,
                                           boolean entitiesDetailed,
                                           boolean plantsDetailed,
                                           Map<String, Boolean> blockOverrides) {
        // Locks the same monitor as the static synchronized methods mutate and
        // clearServerSnapshot, so a snapshot cannot interleave with a local edit.
        synchronized (CollisionSettings.class) {
            // Loads first so that the file cannot later overwrite localData and so that the copy
            // below starts from the saved values.
            ensureLoaded();
            Data snapshot = localData.copy();
            Mode safeProps = propsMode == null ? Mode.OBJ_BVH : propsMode;
            TreeMode safeTrees = treeMode == null ? TreeMode.OBJ_BVH : treeMode;
            snapshot.propsMode = safeProps.name();
            snapshot.propsDetailed = safeProps == Mode.OBJ_BVH;
            snapshot.treeMode = safeTrees.name();
            snapshot.branchesDetailed = safeTrees == TreeMode.OBJ_BVH && felledTrunksDetailed;
            snapshot.exactSelectionRaycast = exactSelection;
            snapshot.exactTreeSelectionRaycast = exactTreeSelection;
            snapshot.entitiesDetailed = entitiesDetailed;
            snapshot.plantsDetailed = plantsDetailed;
            snapshot.blockOverrides = blockOverrides == null ? new LinkedHashMap<>() : new LinkedHashMap<>(blockOverrides);
            // Captured before remoteData is replaced, so the revision comparison starts from what
            // readers last saw, local or the previous remote.
            Data before = currentData();
            Data next = freeze(snapshot);
            // A repeated identical snapshot leaves the revisions untouched.
            if (remoteData != null && sameData(remoteData, next)) return;
            remoteData = next;
            // Server snapshots always count override differences as affecting handles.
            publishRevisionChanges(before, next, true);
        }
    }

    /**
     * Reads fall back to localData; the revisions are bumped only if the local policy differs from
     * the dropped snapshot.
     */
    public static synchronized void clearServerSnapshot() {
        if (remoteData == null) return;
        Data before = remoteData;
        remoteData = null;
        publishRevisionChanges(before, localData, true);
    }

    /**
     * Returns the current snapshot's own map, not a copy.
     */
    public static Map<String, Boolean> blockOverridesSnapshot() { return currentData().blockOverrides; }

    /**
     * The path is objanim/collision.json under the loader's config directory.
     */
    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("collision.json"); }

    /**
     * On a read error or malformed JSON, a warning is logged and the defaults are kept. An empty
     * file parses to null and also keeps the defaults. loaded is set either way, so a failed read
     * is never retried.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (CollisionSettings.class) {
            if (loaded) return;
            Path path = file();
            if (Files.isRegularFile(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Data parsed = GSON.fromJson(reader, Data.class);
                    if (parsed != null) localData = freeze(parsed);
                } catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Could not read {}; using defaults", path, failure);
                }
            }
            loaded = true;
        }
    }

    private static Data currentData() {
        ensureLoaded();
        // remoteData is read once into a local variable, so a concurrent clear cannot make this
        // return null between the check and the return.
        Data remote = remoteData;
        return remote == null ? localData : remote;
    }

    private static Mode mode(Data snapshot) {
        // A blank or unrecognized mode falls back on the boolean. For example, "bvh" with
        // propsDetailed false resolves to PROXY.
        if (snapshot.propsMode == null || snapshot.propsMode.isBlank()) return snapshot.propsDetailed ? Mode.OBJ_BVH : Mode.PROXY;
        try { return Mode.valueOf(snapshot.propsMode.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException unknown) { return snapshot.propsDetailed ? Mode.OBJ_BVH : Mode.PROXY; }
    }

    /**
     * Edits always start from localData, never from the remote snapshot. When a snapshot is active
     * and the call comes from the server thread, the result replaces both, so the server sees its
     * own change.
     */
    private static synchronized void mutate(Consumer<Data> change, boolean blockOverrideMayAffectHandles) {
        ensureLoaded();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        boolean onServerThread = server != null && server.isSameThread();
        // On a thread other than the server thread while a server snapshot is active, the change
        // is dropped silently.
        if (!CollisionSettingsMutationPolicy.mayMutate(remoteData != null, onServerThread)) return;
        // before is what readers currently see, so the revisions compare visible policy rather
        // than just the local data.
        Data before = remoteData == null ? localData : remoteData;
        Data next = localData.copy();
        change.accept(next);
        next = freeze(next);
        boolean localChanged = !sameData(localData, next);
        boolean remoteChanged = remoteData != null && !sameData(remoteData, next);
        // A change that matches the existing data neither saves nor bumps a revision.
        if (!localChanged && !remoteChanged) return;
        localData = next; // Keep an independent local anchor for clean disconnection / singleplayer.
        if (remoteData != null) remoteData = next;
        // The file is written only when the local data differs, not when only the remote copy
        // changed.
        if (localChanged) save(next);
        publishRevisionChanges(before, next, blockOverrideMayAffectHandles);
    }

    /**
     * Normalizes a snapshot. Blank modes get defaults, mode strings are rewritten to canonical
     * enum names, the boolean mirrors are recomputed from the modes, and the overrides are
     * sanitized. For example, propsMode "obj_bvh" with propsDetailed false becomes "OBJ_BVH" with
     * propsDetailed true.
     */
    private static Data freeze(Data source) {
        Data frozen = source == null ? new Data() : source.copy();
        if (frozen.propsMode == null || frozen.propsMode.isBlank()) frozen.propsMode = frozen.propsDetailed ? Mode.OBJ_BVH.name() : Mode.PROXY.name();
        if (frozen.treeMode == null || frozen.treeMode.isBlank()) frozen.treeMode = TreeMode.OBJ_BVH.name();
        frozen.propsMode = mode(frozen).name();
        frozen.propsDetailed = mode(frozen) == Mode.OBJ_BVH;
        frozen.treeMode = treeMode(frozen).name();
        frozen.branchesDetailed = treeMode(frozen) == TreeMode.OBJ_BVH;
        frozen.blockOverrides = sanitizeBlockOverrides(frozen.blockOverrides);
        return frozen;
    }

    private static TreeMode treeMode(Data snapshot) {
        try {
            String value = snapshot.treeMode == null ? "" : snapshot.treeMode.trim().toUpperCase(Locale.ROOT);
            return "MESH".equals(value) ? TreeMode.OBJ_BVH : TreeMode.valueOf(value);
        } catch (IllegalArgumentException unknown) { return TreeMode.OBJ_BVH; }
    }

    /**
     * Drops null keys and values, overlong ids and ids ResourceLocation cannot parse, and rewrites
     * keys in canonical form, so "stone" becomes "minecraft:stone". If two keys collapse to one
     * id, the later entry wins. The TreeMap sorts the keys, which decides which ones survive the
     * cap. The result cannot be modified, and an empty result is Map.of().
     */
    private static Map<String, Boolean> sanitizeBlockOverrides(Map<String, Boolean> source) {
        if (source == null || source.isEmpty()) return Map.of();
        TreeMap<String, Boolean> sorted = new TreeMap<>();
        for (Map.Entry<String, Boolean> entry : source.entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();
            if (key == null || key.length() > MAX_BLOCK_ID_LENGTH || value == null) continue;
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) sorted.put(id.toString(), value);
        }
        if (sorted.isEmpty()) return Map.of();
        LinkedHashMap<String, Boolean> sanitized = new LinkedHashMap<>(Math.min(sorted.size(), MAX_BLOCK_OVERRIDES));
        for (Map.Entry<String, Boolean> entry : sorted.entrySet()) {
            if (sanitized.size() >= MAX_BLOCK_OVERRIDES) break;
            sanitized.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(sanitized);
    }

    private static void publishRevisionChanges(Data before, Data after, boolean blockOverrideMayAffectHandles) {
        // The general revision follows the static policy only: props mode, plant and entity flags,
        // and overrides.
        if (!sameStaticPolicy(before, after)) PLAIN_BLOCK_CONFIGURATION_REVISION.incrementAndGet();
        boolean modeChanged = mode(before) != mode(after);
        // Override differences count toward the handle revision only when the caller says they may
        // affect handles; a change of mode always counts.
        boolean relevantOverridesChanged = blockOverrideMayAffectHandles
                && !before.blockOverrides.equals(after.blockOverrides);
        if (modeChanged || relevantOverridesChanged) {
            PLAIN_BLOCK_HANDLE_CONFIGURATION_REVISION.incrementAndGet();
        }
    }

    private static boolean sameStaticPolicy(Data first, Data second) {
        // Compares resolved modes, so two differently spelled strings that resolve to the same
        // Mode are equal. Tree mode and raycast flags are left out to match
        // plainBlockConfigurationRevision.
        return mode(first) == mode(second)
                && first.plantsDetailed == second.plantsDetailed
                && first.entitiesDetailed == second.entitiesDetailed
                && first.blockOverrides.equals(second.blockOverrides);
    }

    private static boolean sameData(Data first, Data second) {
        // Adds the tree and raycast settings to the static policy. branchesDetailed and
        // propsDetailed are not compared because freeze derives them from the modes.
        return sameStaticPolicy(first, second) && treeMode(first) == treeMode(second)
                && first.exactSelectionRaycast == second.exactSelectionRaycast
                && first.exactTreeSelectionRaycast == second.exactTreeSelectionRaycast;
    }

    private static void save(Data snapshot) {
        Path path = file();
        try {
            // Creates the objanim folder on first save. A write failure is only logged, and the
            // in-memory change still stands.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(snapshot, writer);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Could not write {}", path, failure);
        }
    }
}
