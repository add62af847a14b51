/*
 * Loads, normalizes and saves one JSON settings object, kept in the static CACHED instance. The
 * settings cover smooth terrain, surface texture variants, surface-net collision, far batching,
 * shockwave effects and combat toggles. Every public accessor calls load() first when LOADED is
 * false, so the file is read lazily on first use. load() and all setters are synchronized, while
 * getters read CACHED without locking. save() clears the per-block and per-fluid whitelist caches,
 * increments SMOOTHABLE_GENERATION, recomputes the derived collision values and writes the file,
 * whereas writeCachedConfig() only writes the file.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.sculpt.SurfaceNetCollisionMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds only static state and static methods; no instance fields are read anywhere in the class.
 */
public final class SmoothTerrainConfigManager {

    /**
     * Load and save failures are logged at SEVERE through this logger instead of being thrown to
     * callers.
     */
    private static final Logger LOGGER = Logger.getLogger("OBJAnim-SmoothTerrainConfig");
    /**
     * Pretty printing writes indented JSON with one field per line; the same instance both reads
     * and writes ConfigData.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * getFile() resolves this name inside the objanim folder of the loader's config directory.
     */
    private static final String FILE_NAME = "smooth_terrain.json";

    /**
     * Gson maps each public field to a JSON key of the same name. Because the class has a no-arg
     * constructor, keys absent from the file keep the initializer values here, and the save()
     * inside load() then writes those defaults back into the file.
     */
    public static class ConfigData {
        /**
         * Registry ids such as "minecraft:stone", compared as exact strings in
         * computeWhitelistedBlock; they are added on top of DEFAULT_BLOCKS when
         * useDefaultTerrainBlocks is true.
         */
        public Set<String> smoothableBlocks = new HashSet<>();
        /**
         * Registry ids of extra fluids; DEFAULT_FLUIDS is also consulted whatever
         * useDefaultTerrainBlocks holds.
         */
        public Set<String> smoothableFluids = new HashSet<>();

        /**
         * True = also include a small built-in vanilla "terrain-friendly" list.
         */
        public boolean useDefaultTerrainBlocks = true;

        /** Runtime surface texture variation controls. */
        public String surfaceTextureVariantPreset = "auto";
        public boolean surfaceTextureVariantsEnabled = true;
        /**
         * normalizeVariantConfig draws the replacement from 1 to Integer.MAX_VALUE - 1, so a seed
         * saved after a successful load is never 0; the load-failure path skips that step.
         */
        public int surfaceTextureVariantSeed = 0; // 0 = replaced by a random seed on load
        /**
         * Clamped to 0..1 on load and again by its getter.
         */
        public float surfaceTextureVariantChance = 0.55f;
        /**
         * Raised to at least 0.5 on load; also the lower bound used when a default size list is
         * built.
         */
        public float surfaceTextureVariantMinBlobBlocks = 1.25f;
        /**
         * Kept between the minimum and 8.0 on load.
         */
        public float surfaceTextureVariantMaxBlobBlocks = 8.0f;
        /**
         * Comma-separated blob sizes in blocks, e.g. "1,2,3,4,5,6,7,8".
         * Ranges such as "2-5" are accepted as well.
         */
        public String surfaceTextureVariantBlobSizeBlocks = "1,2,3,4,5,6,7,8";
        /**
         * Clamped to 0..1 on load and again by its getter.
         */
        public float surfaceTextureVariantOpacity = 1.0f;
        /**
         * Extra surface-net blob rendering distance in sections (clamped to 0..32).
         */
        public int surfaceBlobRenderDistanceSections = 10;

        /**
         * Sculpt/surface-net collision pipeline.
         *
         * Default = SDF local BVH collision.
         */
        public String sculptCollisionMode = "surface_top_heightfield"; // legacy toggle: surface top vs vanilla voxel shape
        /**
         * Parsed through SurfaceNetCollisionMode.fromConfig with SDF_LOCAL_BVH as the default
         * argument, then rewritten on load as that mode's configName().
         */
        public String collisionMode = "sdf_local_bvh";
        /**
         * Stored trimmed and lower-cased; a null or blank value becomes players_only.
         */
        public String collisionEntityScope = "players_only";
        /**
         * Negative values read as 0 through getSurfaceNetEntitySdfRadiusChunks.
         */
        public int entitySdfRadiusChunks = 3;
        /**
         * Trimmed and lower-cased like collisionEntityScope, with surface_top_heightfield used for
         * null or blank.
         */
        public String fallbackCollisionMode = "surface_top_heightfield";
        /**
         * Clamped to 1..8 on load and in the getter.
         */
        public int sdfMaxIterations = 4;
        /**
         * Clamped to 0.0001..0.05; a NaN or infinite value resets to 0.001.
         */
        public float collisionEpsilon = 0.001f;
        /**
         * Clamped to 32..4096 on load and in the getter.
         */
        public int collisionCacheMaxSections = 384;
        public boolean collisionDebug = false;
        /** Far terrain batching. Off by default. */
        public boolean farBatchEnabled = false;
        /**
         * Clamped to 1..32 by the getter and by setFarBatch.
         */
        public int farBatchNearRadius = 8;
        public boolean farBatchTextured = true;
        public boolean farBatchAutoTune = true;
        /** Far view distance (clamped to 8..32). */
        public int farViewDistance = 32;
        /**
         * Set to true by markInitialRenderDistanceApplied; no method in this class sets it back to
         * false.
         */
        public boolean initialRenderDistanceApplied = false;
        /**
         * Keyed by normalizeVariantTextureKey output, e.g. "stone" for "textures/block/Stone.png";
         * ensureSurfaceTextureVariantTextureConfig creates entries on demand.
         */
        public Map<String, SurfaceTextureVariantTextureConfig> surfaceTextureVariantTextures = new LinkedHashMap<>();
        /**
         * Per-family placement size in blocks, filled by
         * ensureSurfaceTextureVariantFamilyPlacementSize and clamped to 0.5..8 on load.
         */
        public Map<String, Float> surfaceTextureVariantFamilyPlacementSizes = new LinkedHashMap<>();

        // Shockwave effects.
        public boolean shockwaveEnabled = true;
        /**
         * Clamped to 0..2 by its getter and setter but not on load, so a file may hold an
         * out-of-range value that reads back clamped.
         */
        public float shockwaveIntensity = 1.0f;
        public boolean shockwaveCracks = true;
        public boolean shockwaveCameraShake = true;
        public boolean shockwaveParticles = true;
        public boolean shockwaveKnockback = true;
        public boolean shockwaveFromExplosions = true;

        // ------------------------------------------------------------------
        // Combat system toggles.
        //
        // combatEnabled is the master switch; the sub-feature toggles below
        // are additionally gated by it in their accessors.
        // ------------------------------------------------------------------
        public boolean combatEnabled = true;          // master switch

        /**
         * Takes effect only while combatEnabled is true. The stored value is kept while the master
         * switch is off, so turning the switch back on restores each sub-feature's previous
         * setting.
         */
        public boolean combatFooting = true;
        /**
         * Clamped to 0..2 in the getter and the setter.
         */
        public float combatFootingStrength = 1.0f;
        /**
         * Unlike the other combat sub-toggles, its accessor does not check combatEnabled.
         */
        public boolean combatFootingDebug = false;

        public boolean combatParry = true;

        public boolean combatShieldTiers = true;

        public boolean combatTerrainPiercing = true;

        public boolean combatDodge = true;

        public boolean combatSwordBlock = true;

        public boolean combatGrapple = true;

        public boolean combatClash = true;
    }

    /**
     * One instance per normalized texture name in surfaceTextureVariantTextures.
     */
    public static class SurfaceTextureVariantTextureConfig {
        public boolean enabled = true;
        /**
         * Variant blob size for this source-texture family; 0 or less is replaced
         * by a size picked from the configured options.
         */
        public float blobSizeBlocks = 0.0f;
    }

    /**
     * The single live config, null until the first load(). It is not volatile: unsynchronized
     * getters see it through the volatile write of LOADED that follows every assignment in load().
     */
    private static ConfigData CACHED = null;
    /**
     * Every accessor checks this without locking and load() checks it again under the lock, so
     * concurrent first calls read the file only once.
     */
    private static volatile boolean LOADED = false;
    /**
     * Sorted blob size options parsed from surfaceTextureVariantBlobSizeBlocks;
     * normalizeVariantConfig rebuilds it, and getSurfaceTextureVariantBlobSizeOptions fills it
     * lazily when it is still null.
     */
    private static float[] CACHED_VARIANT_BLOB_SIZES = null;

    /**
     * Filled once in the static initializer and only read afterwards; consulted only while
     * useDefaultTerrainBlocks is true.
     */
    private static final Set<String> DEFAULT_BLOCKS = new HashSet<>();
    /**
     * Fluid ids accepted by computeWhitelistedFluid whatever the config says.
     */
    private static final Set<String> DEFAULT_FLUIDS = new HashSet<>();

    static {
        // Written as full namespaced ids so they compare directly with registry keys converted to
        // strings.
        String[] blocks = {
            "minecraft:stone",
            "minecraft:granite",
            "minecraft:diorite",
            "minecraft:andesite",
            "minecraft:deepslate",
            "minecraft:grass_block",
            "minecraft:dirt",
            "minecraft:coarse_dirt",
            "minecraft:podzol",
            "minecraft:rooted_dirt",
            "minecraft:mud",
            "minecraft:muddy_mangrove_roots",
            "minecraft:mycelium",
            "minecraft:crimson_nylium",
            "minecraft:warped_nylium",
            "minecraft:sand",
            "minecraft:red_sand",
            "minecraft:gravel",
            "minecraft:clay",
            "minecraft:coal_ore",
            "minecraft:iron_ore",
            "minecraft:copper_ore",
            "minecraft:gold_ore",
            "minecraft:redstone_ore",
            "minecraft:emerald_ore",
            "minecraft:lapis_ore",
            "minecraft:diamond_ore",
            "minecraft:deepslate_coal_ore",
            "minecraft:deepslate_iron_ore",
            "minecraft:deepslate_copper_ore",
            "minecraft:deepslate_gold_ore",
            "minecraft:deepslate_redstone_ore",
            "minecraft:deepslate_emerald_ore",
            "minecraft:deepslate_lapis_ore",
            "minecraft:deepslate_diamond_ore",
            "minecraft:nether_gold_ore",
            "minecraft:nether_quartz_ore",
            "minecraft:ancient_debris",
            "minecraft:terracotta",
            "minecraft:white_terracotta",
            "minecraft:orange_terracotta",
            "minecraft:yellow_terracotta",
            "minecraft:light_gray_terracotta",
            "minecraft:brown_terracotta",
            "minecraft:red_terracotta",
            // Sandstone family
            "minecraft:sandstone",
            "minecraft:red_sandstone",
            // Other natural stones
            "minecraft:tuff",
            "minecraft:calcite",
            "minecraft:dripstone_block",
            "minecraft:amethyst_block",
            "minecraft:budding_amethyst",
            "minecraft:sculk",
            // Nether
            "minecraft:netherrack",
            "minecraft:soul_sand",
            "minecraft:soul_soil",
            "minecraft:basalt",
            "minecraft:smooth_basalt",
            "minecraft:blackstone",
            "minecraft:nether_wart_block",
            "minecraft:warped_wart_block",
            // End
            "minecraft:end_stone",
            // Snow / ice
            "minecraft:snow",
            "minecraft:snow_block",
            "minecraft:powder_snow",
            "minecraft:ice",
            "minecraft:packed_ice",
            "minecraft:blue_ice",
            "minecraft:magma_block",
            "minecraft:moss_block",
            "minecraft:bedrock",
            // Infested stones
            "minecraft:infested_stone",
            "minecraft:infested_deepslate"
        };
        for (String b : blocks) DEFAULT_BLOCKS.add(b);
        // Still and flowing ids are listed separately because each is its own Fluid, looked up and
        // cached on its own.
        DEFAULT_FLUIDS.add("minecraft:water");
        DEFAULT_FLUIDS.add("minecraft:flowing_water");
        DEFAULT_FLUIDS.add("minecraft:lava");
        DEFAULT_FLUIDS.add("minecraft:flowing_lava");
    }

    /**
     * Creates config/objanim when it is missing, so the file stream opened in writeCachedConfig
     * has an existing parent directory.
     */
    private static File getFile() {
        Path cfg = FMLPaths.CONFIGDIR.get().resolve("objanim");
        File dir = cfg.toFile();
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILE_NAME);
    }

    /**
     * After the first completed call this returns at once. The check repeats the unsynchronized
     * one in callers so that threads that were waiting on the lock return once another thread has
     * loaded the file.
     */
    public static synchronized void load() {
        if (LOADED) return;
        // Set on every exit once CACHED holds a config, so a failed or partial load is never
        // retried. Later calls keep whatever defaults were installed below.

        File f = getFile();
        // First run: starts from defaults plus example modded ids that show the id format,
        // normalizes them (which also picks a random seed) and writes the new file.
        if (!f.exists()) {
            CACHED = new ConfigData();
            CACHED.smoothableBlocks.add("examplemod:custom_dirt");
            CACHED.smoothableFluids.add("examplemod:custom_fluid");
            CACHED.smoothableFluids.add("examplemod:flowing_custom_fluid");
            // Must run before save(), so the written file already holds the random seed and the
            // normalized values.
            normalizeVariantConfig();
            save();
            LOADED = true;
            return;
        }

        // A successful read is normalized and written straight back, so missing keys, a zero seed
        // or out-of-range values are stored in their corrected form.
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            CACHED = GSON.fromJson(r, ConfigData.class);
            // Gson returns null for an empty file; defaults are used in that case.
            if (CACHED == null) CACHED = new ConfigData();
            normalizeVariantConfig();
            save();
            LOADED = true;
        } catch (Exception e) {
            // On a read or parse error, the defaults are used without normalization and nothing is
            // written, so the existing file stays as it is. recomputeDerivedConfig still runs, so
            // the collision getters see derived values.
            LOGGER.log(Level.SEVERE, "Failed to load smooth terrain config", e);
            CACHED = new ConfigData();
            recomputeDerivedConfig();
            LOADED = true;
        }
    }

    /**
     * Also runs during load() before LOADED is set, since it does not check LOADED; it only needs
     * CACHED to be non-null.
     */
    public static synchronized void save() {
        if (CACHED == null) return;
        // Whitelist answers may depend on the lists just changed, so cached per-Block and
        // per-Fluid results are dropped before the generation bump tells consumers to query again.
        WHITELIST_CACHE.clear();
        WHITELIST_FLUID_CACHE.clear();
        // The increment is not atomic on its own, but it runs only inside this synchronized
        // method.
        SMOOTHABLE_GENERATION++;
        recomputeDerivedConfig();
        writeCachedConfig();
    }

    /**
     * Writes CACHED as JSON without clearing caches or bumping the generation; the setters that
     * call it directly change only values that feed neither the whitelist nor the derived
     * collision fields. On failure the error is logged and the in-memory values stay in effect.
     */
    private static void writeCachedConfig() {
        File f = getFile();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            GSON.toJson(CACHED, w);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to save smooth terrain config", e);
        }
    }

    /**
     * Clamped to 0..32 on read because load() does not clamp this field.
     */
    public static int getSurfaceBlobRenderDistanceSections() {
        if (!LOADED) load();
        return Math.max(0, Math.min(32, CACHED.surfaceBlobRenderDistanceSections));
    }

    public static boolean isShockwaveEnabled() { if (!LOADED) load(); return CACHED.shockwaveEnabled; }

    /**
     * Every setter follows this pattern: load if needed, return without writing when the value is
     * unchanged, otherwise store the value and write the file.
     */
    public static synchronized void setShockwaveEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveEnabled == value) return;
        CACHED.shockwaveEnabled = value;
        writeCachedConfig();
    }

    /**
     * Clamped on read, e.g. a hand-edited 3.5 reads back as 2.0.
     */
    public static float getShockwaveIntensity() { if (!LOADED) load(); return Math.max(0.0f, Math.min(2.0f, CACHED.shockwaveIntensity)); }

    public static synchronized void setShockwaveIntensity(float value) {
        if (!LOADED) load();
        // The comparison uses the clamped value, so setShockwaveIntensity(5) writes nothing when
        // 2.0 is already stored.
        float clamped = Math.max(0.0f, Math.min(2.0f, value));
        if (CACHED.shockwaveIntensity == clamped) return;
        CACHED.shockwaveIntensity = clamped;
        writeCachedConfig();
    }

    public static boolean areShockwaveCracksEnabled() { if (!LOADED) load(); return CACHED.shockwaveCracks; }

    public static synchronized void setShockwaveCracksEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveCracks == value) return;
        CACHED.shockwaveCracks = value;
        writeCachedConfig();
    }

    public static boolean isShockwaveCameraShakeEnabled() { if (!LOADED) load(); return CACHED.shockwaveCameraShake; }

    public static synchronized void setShockwaveCameraShakeEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveCameraShake == value) return;
        CACHED.shockwaveCameraShake = value;
        writeCachedConfig();
    }

    public static boolean areShockwaveParticlesEnabled() { if (!LOADED) load(); return CACHED.shockwaveParticles; }

    public static synchronized void setShockwaveParticlesEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveParticles == value) return;
        CACHED.shockwaveParticles = value;
        writeCachedConfig();
    }

    public static boolean isShockwaveKnockbackEnabled() { if (!LOADED) load(); return CACHED.shockwaveKnockback; }

    public static synchronized void setShockwaveKnockbackEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveKnockback == value) return;
        CACHED.shockwaveKnockback = value;
        writeCachedConfig();
    }

    public static boolean isShockwaveFromExplosionsEnabled() { if (!LOADED) load(); return CACHED.shockwaveFromExplosions; }

    public static synchronized void setShockwaveFromExplosionsEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.shockwaveFromExplosions == value) return;
        CACHED.shockwaveFromExplosions = value;
        writeCachedConfig();
    }

    // ------------------------------------------------------------------
    // Combat gates / tunables. Feature accessors are gated by the master
    // switch (combatEnabled). Setters persist immediately via writeCachedConfig().
    // ------------------------------------------------------------------
    public static boolean isCombatEnabled() { if (!LOADED) load(); return CACHED.combatEnabled; }

    public static synchronized void setCombatEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatEnabled == value) return;
        CACHED.combatEnabled = value;
        writeCachedConfig();
    }

    /**
     * Returns false whenever combatEnabled is false, whatever combatFooting holds; the other gated
     * combat getters work the same way.
     */
    public static boolean isCombatFootingEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatFooting; }

    public static synchronized void setCombatFootingEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatFooting == value) return;
        CACHED.combatFooting = value;
        writeCachedConfig();
    }

    public static float getCombatFootingStrength() { if (!LOADED) load(); return Math.max(0.0f, Math.min(2.0f, CACHED.combatFootingStrength)); }

    public static synchronized void setCombatFootingStrength(float value) {
        if (!LOADED) load();
        float clamped = Math.max(0.0f, Math.min(2.0f, value));
        if (CACHED.combatFootingStrength == clamped) return;
        CACHED.combatFootingStrength = clamped;
        writeCachedConfig();
    }

    public static boolean isCombatFootingDebugEnabled() { if (!LOADED) load(); return CACHED.combatFootingDebug; }

    public static synchronized void setCombatFootingDebugEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatFootingDebug == value) return;
        CACHED.combatFootingDebug = value;
        writeCachedConfig();
    }

    public static boolean isCombatParryEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatParry; }

    public static synchronized void setCombatParryEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatParry == value) return;
        CACHED.combatParry = value;
        writeCachedConfig();
    }

    public static boolean isCombatShieldTiersEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatShieldTiers; }

    public static synchronized void setCombatShieldTiersEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatShieldTiers == value) return;
        CACHED.combatShieldTiers = value;
        writeCachedConfig();
    }

    public static boolean isCombatTerrainPiercingEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatTerrainPiercing; }

    public static synchronized void setCombatTerrainPiercingEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatTerrainPiercing == value) return;
        CACHED.combatTerrainPiercing = value;
        writeCachedConfig();
    }

    public static boolean isCombatDodgeEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatDodge; }

    public static synchronized void setCombatDodgeEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatDodge == value) return;
        CACHED.combatDodge = value;
        writeCachedConfig();
    }

    public static boolean isCombatSwordBlockEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatSwordBlock; }

    public static synchronized void setCombatSwordBlockEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatSwordBlock == value) return;
        CACHED.combatSwordBlock = value;
        writeCachedConfig();
    }

    public static boolean isCombatGrappleEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatGrapple; }

    public static synchronized void setCombatGrappleEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatGrapple == value) return;
        CACHED.combatGrapple = value;
        writeCachedConfig();
    }

    public static boolean isCombatClashEnabled() { if (!LOADED) load(); return CACHED.combatEnabled && CACHED.combatClash; }

    public static synchronized void setCombatClashEnabled(boolean value) {
        if (!LOADED) load();
        if (CACHED.combatClash == value) return;
        CACHED.combatClash = value;
        writeCachedConfig();
    }

    public static synchronized void setSurfaceBlobRenderDistanceSections(int sections) {
        if (!LOADED) load();
        // Same clamp as the getter, e.g. 40 stores 32 and -3 stores 0.
        int clamped = Math.max(0, Math.min(32, sections));
        if (CACHED.surfaceBlobRenderDistanceSections == clamped) return;
        CACHED.surfaceBlobRenderDistanceSections = clamped;
        writeCachedConfig();
    }

    // Per-block / per-fluid whitelist decisions; cleared on every save().
    private static final ConcurrentHashMap<Block, Boolean> WHITELIST_CACHE = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by Block or Fluid type, not by state, so every state of one block shares
     * a single decision; ConcurrentHashMap lets callers on several threads query without the class
     * lock.
     */
    private static final ConcurrentHashMap<Fluid, Boolean> WHITELIST_FLUID_CACHE = new ConcurrentHashMap<>();
    // Bumped on every save() so consumers can detect that the whitelist/config changed.
    public static volatile int SMOOTHABLE_GENERATION = 0;

    /**
     * Null and air are rejected before the cache, so they never take up entries.
     */
    public static boolean isWhitelistedBlock(BlockState state) {
        if (!LOADED) load();
        if (state == null || state.isAir()) return false;
        // computeIfAbsent computes the answer at most once per Block until the next save() clears
        // the map.
        return WHITELIST_CACHE.computeIfAbsent(state.getBlock(), SmoothTerrainConfigManager::computeWhitelistedBlock);
    }

    /**
     * Reads CACHED directly, so it may run only after load(); isWhitelistedBlock calls load()
     * first.
     */
    private static boolean computeWhitelistedBlock(Block block) {
        // Pointed dripstone is always excluded, even when listed in the config.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String idStr = id.toString();
        if ("minecraft:pointed_dripstone".equals(idStr)) return false;
        // useDefaultTerrainBlocks gates only the built-in block list; the user list applies either
        // way.
        if (CACHED.useDefaultTerrainBlocks && DEFAULT_BLOCKS.contains(idStr)) return true;
        return CACHED.smoothableBlocks.contains(idStr);
    }

    public static boolean isWhitelistedFluid(FluidState state) {
        if (!LOADED) load();
        if (state == null || state.isEmpty()) return false;
        return WHITELIST_FLUID_CACHE.computeIfAbsent(state.getType(), SmoothTerrainConfigManager::computeWhitelistedFluid);
    }

    /**
     * Water and flowing water are separate Fluid types, so each has its own cache entry and its
     * own id check.
     */
    private static boolean computeWhitelistedFluid(Fluid fluid) {
        ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(fluid);
        String fluidIdStr = fluidId.toString();
        return DEFAULT_FLUIDS.contains(fluidIdStr) || CACHED.smoothableFluids.contains(fluidIdStr);
    }

    /**
     * The block id is checked first; otherwise the fluid state decides, so a waterlogged block
     * whose own id is not listed still counts through its water.
     */
    public static boolean isSmoothable(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (isWhitelistedBlock(state)) return true;
        return isWhitelistedFluid(state.getFluidState());
    }

    // ------------------------------------------------------------------
    // Surface texture variant settings.
    // ------------------------------------------------------------------
    public static boolean areSurfaceTextureVariantsEnabled() { if (!LOADED) load(); return CACHED.surfaceTextureVariantsEnabled; }
    /**
     * Not 0 after a successful normalizeVariantConfig; after the load-failure path it can still be
     * 0.
     */
    public static int getSurfaceTextureVariantSeed() { if (!LOADED) load(); return CACHED.surfaceTextureVariantSeed; }
    public static float getSurfaceTextureVariantChance() { if (!LOADED) load(); return clamp01(CACHED.surfaceTextureVariantChance); }
    /**
     * The 0.5 floor is applied again here because the load-failure path skips normalization.
     */
    public static float getSurfaceTextureVariantMinBlobBlocks() { if (!LOADED) load(); return Math.max(0.5f, CACHED.surfaceTextureVariantMinBlobBlocks); }
    /**
     * At least the minimum; the 8.0 cap comes only from normalizeVariantConfig.
     */
    public static float getSurfaceTextureVariantMaxBlobBlocks() { if (!LOADED) load(); return Math.max(getSurfaceTextureVariantMinBlobBlocks(), CACHED.surfaceTextureVariantMaxBlobBlocks); }

    /**
     * Returns the shared cached array itself, not a copy, so callers must not modify it. The lazy
     * fill covers the case where normalization never ran, such as after a load failure.
     */
    public static float[] getSurfaceTextureVariantBlobSizeOptions() {
        if (!LOADED) load();
        if (CACHED_VARIANT_BLOB_SIZES == null) {
            CACHED_VARIANT_BLOB_SIZES = parseVariantBlobSizes(CACHED.surfaceTextureVariantBlobSizeBlocks,
                    CACHED.surfaceTextureVariantMinBlobBlocks, CACHED.surfaceTextureVariantMaxBlobBlocks);
        }
        return CACHED_VARIANT_BLOB_SIZES;
    }

    public static float getSurfaceTextureVariantOpacity() { if (!LOADED) load(); return clamp01(CACHED.surfaceTextureVariantOpacity); }

    /** True when the collision mode is SDF_LOCAL_BVH or HEIGHTFIELD_ONLY. */
    public static boolean useSurfaceFlatSculptCollision() {
        // Reads the derived mode, so it reflects the value from the last recomputeDerivedConfig
        // and not an unsaved edit to collisionMode.
        if (!LOADED) load();
        SurfaceNetCollisionMode mode = getSurfaceNetCollisionMode();
        return mode == SurfaceNetCollisionMode.SDF_LOCAL_BVH
                || mode == SurfaceNetCollisionMode.HEIGHTFIELD_ONLY;
    }

    /**
     * Writes both the legacy string and collisionMode: true maps to SDF_LOCAL_BVH and false maps
     * to VANILLA_VOXEL_SHAPE.
     */
    public static synchronized void setSurfaceSculptCollisionEnabled(boolean enabled) {
        if (!LOADED) load();
        CACHED.sculptCollisionMode = enabled ? "surface_top_heightfield" : "vanilla_voxel_shape";
        CACHED.collisionMode = enabled ? SurfaceNetCollisionMode.SDF_LOCAL_BVH.configName() : SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE.configName();
        // save() also clears the whitelist caches, bumps SMOOTHABLE_GENERATION and recomputes the derived mode.
        save();
    }

    /**
     * Derived copies of the collision settings, recomputed on each save() and on load failure, so
     * the getters do not parse strings on every call.
     */
    private static volatile SurfaceNetCollisionMode DERIVED_MODE;
    private static volatile String DERIVED_ENTITY_SCOPE;
    private static volatile String DERIVED_FALLBACK_MODE;

    /**
     * Applies the same string rules as normalizeVariantConfig but writes only these volatile
     * fields and leaves CACHED untouched; when CACHED is null, the previous values stay.
     */
    private static void recomputeDerivedConfig() {
        if (CACHED == null) return;
        DERIVED_MODE = SurfaceNetCollisionMode.fromConfig(CACHED.collisionMode, SurfaceNetCollisionMode.SDF_LOCAL_BVH);
        DERIVED_ENTITY_SCOPE = CACHED.collisionEntityScope == null || CACHED.collisionEntityScope.isBlank()
                ? "players_only" : CACHED.collisionEntityScope.trim().toLowerCase(Locale.ROOT);
        DERIVED_FALLBACK_MODE = CACHED.fallbackCollisionMode == null || CACHED.fallbackCollisionMode.isBlank()
                ? "surface_top_heightfield" : CACHED.fallbackCollisionMode.trim().toLowerCase(Locale.ROOT);
    }

    public static SurfaceNetCollisionMode getSurfaceNetCollisionMode() {
        if (!LOADED) load();
        SurfaceNetCollisionMode m = DERIVED_MODE;
        // Guards against a null derived field by returning the same default used in
        // recomputeDerivedConfig.
        return m != null ? m : SurfaceNetCollisionMode.SDF_LOCAL_BVH;
    }

    public static String getSurfaceNetCollisionEntityScope() {
        if (!LOADED) load();
        String s = DERIVED_ENTITY_SCOPE;
        return s != null ? s : "players_only";
    }

    public static int getSurfaceNetEntitySdfRadiusChunks() {
        if (!LOADED) load();
        // Only the lower bound is enforced; no upper clamp is applied.
        return Math.max(0, CACHED.entitySdfRadiusChunks);
    }

    public static String getSurfaceNetFallbackCollisionMode() {
        if (!LOADED) load();
        String s = DERIVED_FALLBACK_MODE;
        return s != null ? s : "surface_top_heightfield";
    }

    public static int getSdfMaxIterations() {
        if (!LOADED) load();
        return Math.max(1, Math.min(8, CACHED.sdfMaxIterations));
    }

    public static float getCollisionEpsilon() {
        if (!LOADED) load();
        // Needed because Math.max and Math.min pass NaN through, so clamping alone would return
        // NaN.
        if (Float.isNaN(CACHED.collisionEpsilon) || Float.isInfinite(CACHED.collisionEpsilon)) return 0.001f;
        return Math.max(0.0001f, Math.min(0.05f, CACHED.collisionEpsilon));
    }

    public static int getCollisionCacheMaxSections() {
        if (!LOADED) load();
        return Math.max(32, Math.min(4096, CACHED.collisionCacheMaxSections));
    }

    public static boolean isCollisionDebugEnabled() {
        if (!LOADED) load();
        return CACHED.collisionDebug;
    }

    public static boolean isFarBatchEnabled() { if (!LOADED) load(); return CACHED.farBatchEnabled; }
    public static int getFarBatchNearRadius() { if (!LOADED) load(); return Math.max(1, Math.min(32, CACHED.farBatchNearRadius)); }

    /**
     * Both values go through the full save(), which also clears the whitelist caches and bumps
     * SMOOTHABLE_GENERATION.
     */
    public static synchronized void setFarBatch(boolean enabled, int nearRadius) {
        if (!LOADED) load();
        CACHED.farBatchEnabled = enabled;
        CACHED.farBatchNearRadius = Math.max(1, Math.min(32, nearRadius));
        save();
    }

    public static boolean isFarBatchTextured() { if (!LOADED) load(); return CACHED.farBatchTextured; }

    public static synchronized void setFarBatchTextured(boolean textured) {
        if (!LOADED) load();
        CACHED.farBatchTextured = textured;
        save();
    }

    public static boolean isFarBatchAutoTune() { if (!LOADED) load(); return CACHED.farBatchAutoTune; }

    public static synchronized void setFarBatchAutoTune(boolean auto) {
        if (!LOADED) load();
        CACHED.farBatchAutoTune = auto;
        save();
    }

    public static int getFarViewDistance() {
        if (!LOADED) load();
        return Math.max(8, Math.min(32, CACHED.farViewDistance));
    }

    public static synchronized void setFarViewDistance(int sections) {
        if (!LOADED) load();
        // Clamped like the getter, e.g. 4 stores 8 and 48 stores 32.
        CACHED.farViewDistance = Math.max(8, Math.min(32, sections));
        save();
    }

    public static boolean isInitialRenderDistanceApplied() { if (!LOADED) load(); return CACHED.initialRenderDistanceApplied; }

    public static synchronized void markInitialRenderDistanceApplied() {
        if (!LOADED) load();
        CACHED.initialRenderDistanceApplied = true;
        save();
    }

    /**
     * Returns an unmodifiable snapshot of the keys, so a list already handed out is not affected
     * by later insertions from ensureSurfaceTextureVariantTextureConfig.
     */
    public static synchronized List<String> surfaceTextureVariantKeys() {
        if (!LOADED) load();
        if (CACHED.surfaceTextureVariantTextures == null) return List.of();
        return List.copyOf(CACHED.surfaceTextureVariantTextures.keySet());
    }

    /**
     * Returns the live entry stored in CACHED, so caller edits change the in-memory config but
     * reach the file only on a later save. A missing entry gets a random blob size from the
     * current options and is saved at once; an existing entry is saved only if normalization
     * changed it.
     */
    public static synchronized SurfaceTextureVariantTextureConfig ensureSurfaceTextureVariantTextureConfig(String textureName) {
        if (!LOADED) load();
        if (CACHED.surfaceTextureVariantTextures == null) CACHED.surfaceTextureVariantTextures = new LinkedHashMap<>();
        // Different spellings of one texture path share an entry, e.g. "Block/Stone.PNG" and
        // "stone" both become "stone".
        String key = normalizeVariantTextureKey(textureName);
        SurfaceTextureVariantTextureConfig cfg = CACHED.surfaceTextureVariantTextures.get(key);
        if (cfg == null) {
            cfg = new SurfaceTextureVariantTextureConfig();
            cfg.enabled = true;
            cfg.blobSizeBlocks = pickInitialVariantBlobSize();
            CACHED.surfaceTextureVariantTextures.put(key, cfg);
            save();
        } else if (normalizeVariantTextureConfig(cfg)) {
            save();
        }
        return cfg;
    }

    /**
     * Returns the remembered placement size for a source-texture family,
     * storing the clamped initial size when none (or an invalid one) is configured.
     */
    public static synchronized float ensureSurfaceTextureVariantFamilyPlacementSize(String familyName, float initialSizeBlocks) {
        if (!LOADED) load();
        if (CACHED.surfaceTextureVariantFamilyPlacementSizes == null)
            CACHED.surfaceTextureVariantFamilyPlacementSizes = new LinkedHashMap<>();
        String key = normalizeVariantTextureKey(familyName);
        // Non-finite input becomes 1.0 before clamping, e.g. NaN gives 1.0 and 12 gives 8.0.
        float fallback = clampVariantBlobSize(Float.isFinite(initialSizeBlocks) ? initialSizeBlocks : 1.0f);
        // A blank key, from null or from a name that ends in a slash, is answered without storing
        // anything.
        if (key.isBlank()) return fallback;
        Float configured = CACHED.surfaceTextureVariantFamilyPlacementSizes.get(key);
        // Missing, zero, negative or non-finite entries are replaced by the fallback and written
        // out; a positive stored value is kept but clamped.
        if (configured == null || !Float.isFinite(configured) || configured <= 0.0f) {
            CACHED.surfaceTextureVariantFamilyPlacementSizes.put(key, fallback);
            writeCachedConfig();
            return fallback;
        }
        float normalized = clampVariantBlobSize(configured);
        // Rewrites only when clamping moved the value by more than the tolerance, e.g. a stored
        // 9.5 becomes 8.0.
        if (Math.abs(normalized - configured) > 0.0001f) {
            CACHED.surfaceTextureVariantFamilyPlacementSizes.put(key, normalized);
            writeCachedConfig();
        }
        return normalized;
    }

    /**
     * Repairs CACHED in place after a read or on first run; load() calls it under the class lock
     * and before save(), which then writes the corrected values.
     */
    private static void normalizeVariantConfig() {
        if (CACHED.surfaceTextureVariantPreset == null || CACHED.surfaceTextureVariantPreset.isBlank()) CACHED.surfaceTextureVariantPreset = "auto";
        // The upper bound is exclusive, so seeds fall in 1..Integer.MAX_VALUE - 1 and never
        // reproduce the 0 marker.
        if (CACHED.surfaceTextureVariantSeed == 0) CACHED.surfaceTextureVariantSeed = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        CACHED.surfaceTextureVariantChance = clamp01(CACHED.surfaceTextureVariantChance);
        CACHED.surfaceTextureVariantOpacity = clamp01(CACHED.surfaceTextureVariantOpacity);
        CACHED.surfaceTextureVariantMinBlobBlocks = Math.max(0.5f, CACHED.surfaceTextureVariantMinBlobBlocks);
        // The maximum is raised to the minimum first and then capped at 8. For example, min 1.25
        // with max 0.8 gives max 1.25, while min 10 gives max 8, below the minimum.
        CACHED.surfaceTextureVariantMaxBlobBlocks = Math.min(8.0f, Math.max(CACHED.surfaceTextureVariantMinBlobBlocks, CACHED.surfaceTextureVariantMaxBlobBlocks));
        // A null or blank size list is rebuilt from the whole numbers between the minimum and the
        // maximum.
        if (CACHED.surfaceTextureVariantBlobSizeBlocks == null || CACHED.surfaceTextureVariantBlobSizeBlocks.isBlank())
            CACHED.surfaceTextureVariantBlobSizeBlocks = makeDefaultVariantBlobSizeList(CACHED.surfaceTextureVariantMinBlobBlocks, CACHED.surfaceTextureVariantMaxBlobBlocks);
        if (CACHED.sculptCollisionMode == null || CACHED.sculptCollisionMode.isBlank()) CACHED.sculptCollisionMode = "surface_top_heightfield";
        SurfaceNetCollisionMode mode = SurfaceNetCollisionMode.fromConfig(CACHED.collisionMode,
                SurfaceNetCollisionMode.SDF_LOCAL_BVH);
        CACHED.collisionMode = mode.configName();
        if (CACHED.collisionEntityScope == null || CACHED.collisionEntityScope.isBlank())
            CACHED.collisionEntityScope = "players_only";
        else
            CACHED.collisionEntityScope = CACHED.collisionEntityScope.trim().toLowerCase(Locale.ROOT);
        if (CACHED.fallbackCollisionMode == null || CACHED.fallbackCollisionMode.isBlank())
            CACHED.fallbackCollisionMode = "surface_top_heightfield";
        else
            CACHED.fallbackCollisionMode = CACHED.fallbackCollisionMode.trim().toLowerCase(Locale.ROOT);
        CACHED.sdfMaxIterations = Math.max(1, Math.min(8, CACHED.sdfMaxIterations));
        if (Float.isNaN(CACHED.collisionEpsilon) || Float.isInfinite(CACHED.collisionEpsilon))
            CACHED.collisionEpsilon = 0.001f;
        else
            CACHED.collisionEpsilon = Math.max(0.0001f, Math.min(0.05f, CACHED.collisionEpsilon));
        CACHED.collisionCacheMaxSections = Math.max(32, Math.min(4096, CACHED.collisionCacheMaxSections));
        // Parsed before the per-texture loop below, because normalizeVariantTextureConfig may call
        // pickInitialVariantBlobSize, which draws from this array.
        CACHED_VARIANT_BLOB_SIZES = parseVariantBlobSizes(CACHED.surfaceTextureVariantBlobSizeBlocks,
                CACHED.surfaceTextureVariantMinBlobBlocks, CACHED.surfaceTextureVariantMaxBlobBlocks);
        if (CACHED.surfaceTextureVariantTextures == null) CACHED.surfaceTextureVariantTextures = new LinkedHashMap<>();
        else for (SurfaceTextureVariantTextureConfig cfg : CACHED.surfaceTextureVariantTextures.values()) normalizeVariantTextureConfig(cfg);
        if (CACHED.surfaceTextureVariantFamilyPlacementSizes == null) CACHED.surfaceTextureVariantFamilyPlacementSizes = new LinkedHashMap<>();
        else CACHED.surfaceTextureVariantFamilyPlacementSizes.replaceAll((k, v) -> v == null || !Float.isFinite(v) ? 1.0f : clampVariantBlobSize(v));
    }

    private static float clamp01(float value) { return Math.max(0.0f, Math.min(1.0f, value)); }

    /**
     * Lists the whole numbers between the rounded bounds, capped at 8. For example, min 1.25 and
     * max 8 give "1,2,3,4,5,6,7,8", and min 3.6 and max 5.4 give "4,5".
     */
    private static String makeDefaultVariantBlobSizeList(float min, float max) {
        int from = Math.max(1, Math.round(min));
        int to = Math.max(from, Math.min(8, Math.round(max)));
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        return sb.length() > 0 ? sb.toString() : "1,2,3,4,5,6,7,8";
    }

    /**
     * Accepts commas, semicolons or spaces as separators, drops duplicates through the set, then
     * sorts ascending and clamps to 0.5..8. For example, "3; 1 2-4" becomes "3,,1,2-4", the empty
     * token is skipped, and the result is 1, 2, 3, 4.
     */
    private static float[] parseVariantBlobSizes(String raw, float min, float max) {
        LinkedHashSet<Float> values = new LinkedHashSet<>();
        if (raw != null) {
            String normalized = raw.replace(';', ',').replace(' ', ',');
            for (String token : normalized.split(",")) addVariantBlobSizeToken(values, token.trim());
        }
        // Input with nothing parseable, e.g. "abc", falls back to the default list for the given
        // minimum and maximum.
        if (values.isEmpty()) {
            String fallback = makeDefaultVariantBlobSizeList(min, max);
            for (String token : fallback.split(",")) addVariantBlobSizeToken(values, token.trim());
        }
        ArrayList<Float> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        float[] out = new float[Math.max(1, sorted.size())];
        for (int i = 0; i < out.length; i++) out[i] = clampVariantBlobSize(sorted.get(i));
        return out;
    }

    /**
     * A dash after the first character marks a range whose ends are rounded to whole numbers and
     * walked in either direction. For example, "5-2" adds 5, 4, 3, 2 and "1.5-3.5" adds 2, 3, 4. A
     * leading dash, as in "-3", is read as one number and clamped to 0.5.
     */
    private static void addVariantBlobSizeToken(Set<Float> values, String token) {
        if (token == null || token.isBlank()) return;
        int dash = token.indexOf('-');
        if (dash > 0 && dash + 1 < token.length()) {
            try {
                int from = Math.round(Float.parseFloat(token.substring(0, dash).trim()));
                int to = Math.round(Float.parseFloat(token.substring(dash + 1).trim()));
                int step = from <= to ? 1 : -1;
                for (int v = from; v != to + step; v += step) values.add(clampVariantBlobSize(v));
                return;
            } catch (NumberFormatException ignored) {}
        }
        // When the range ends fail to parse, the token is tried as a plain number; a token that is
        // neither is ignored.
        try { values.add(clampVariantBlobSize(Float.parseFloat(token))); } catch (NumberFormatException ignored) {}
    }

    /**
     * Bounds shared by every blob size: 0.5 to 8 blocks.
     */
    private static float clampVariantBlobSize(float value) { return Math.max(0.5f, Math.min(8.0f, value)); }

    /**
     * Returns whether anything changed, so callers write the file only then. Non-positive or
     * non-finite sizes get a fresh random pick; others are clamped, e.g. 12 becomes 8.
     */
    private static boolean normalizeVariantTextureConfig(SurfaceTextureVariantTextureConfig cfg) {
        if (cfg == null) return false;
        boolean changed = false;
        if (cfg.blobSizeBlocks <= 0.0f || Float.isNaN(cfg.blobSizeBlocks) || Float.isInfinite(cfg.blobSizeBlocks)) {
            cfg.blobSizeBlocks = pickInitialVariantBlobSize();
            changed = true;
        }
        float clamped = clampVariantBlobSize(cfg.blobSizeBlocks);
        if (Math.abs(clamped - cfg.blobSizeBlocks) > 0.0001f) {
            cfg.blobSizeBlocks = clamped;
            changed = true;
        }
        return changed;
    }

    /**
     * Uses the cached options when present. Otherwise it parses them from CACHED, or from built-in
     * defaults when CACHED is null, without storing the result.
     */
    private static float pickInitialVariantBlobSize() {
        float[] options = CACHED_VARIANT_BLOB_SIZES;
        if (options == null || options.length == 0) options = parseVariantBlobSizes(CACHED != null ? CACHED.surfaceTextureVariantBlobSizeBlocks : "1,2,3,4,5,6,7,8",
                CACHED != null ? CACHED.surfaceTextureVariantMinBlobBlocks : 1.0f, CACHED != null ? CACHED.surfaceTextureVariantMaxBlobBlocks : 8.0f);
        int idx = ThreadLocalRandom.current().nextInt(options.length);
        return clampVariantBlobSize(options[idx]);
    }

    /**
     * Lower-cases, turns backslashes into slashes, keeps the part after the last slash and strips
     * a trailing .png, e.g. "Textures\Block\Stone.PNG" becomes "stone"; null becomes the empty
     * string.
     */
    private static String normalizeVariantTextureKey(String textureName) {
        if (textureName == null) return "";
        String key = textureName.toLowerCase(Locale.ROOT).replace('\\', '/');
        int slash = key.lastIndexOf('/');
        if (slash >= 0) key = key.substring(slash + 1);
        if (key.endsWith(".png")) key = key.substring(0, key.length() - 4);
        return key.trim();
    }
}
