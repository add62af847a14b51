/*
 * Builds PNG thumbnails for the OBJ models listed by ModelIndex, stores them in a folder under the
 * config directory, and registers them as dynamic textures keyed by model path.
 * beginIncrementalGeneration collects the model paths, counts those whose PNG already exists (or
 * that may not be generated) as done, and queues the rest. tickIncrement then drains that queue a
 * few entries at a time through loadOrGenerate, which bakes a 3D image and falls back to an
 * outlined placeholder. Freshly written PNGs are not registered during the job; the lookup methods
 * load them from disk on demand, but only while no job is running. All state is static and guarded
 * by the class lock, since every public method that touches it is synchronized.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.TextureUploadThrottler;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Generates and manages thumbnail textures for models.
 */
public final class ThumbnailManager {

    /**
     * Static-only holder; no instances.
     */
    private ThumbnailManager(){}

    /**
     * Model path to registered texture id. Entries are added only by registerTextureFromFile and
     * removed only all at once by clear, so a model whose PNG changes keeps its old texture until
     * clear is called.
     */
    private static final Map<String, ResourceLocation> MODEL_TO_TEXTURE = new HashMap<>();
    /**
     * Pending model paths of the current job; null until the first beginIncrementalGeneration,
     * which is harmless because tickIncrement returns early while RUNNING is false.
     */
    private static java.util.ArrayDeque<String> QUEUE;
    /**
     * TOTAL counts every distinct model of the job, including skipped ones; DONE counts skipped
     * plus processed ones, and getProgress divides the two.
     */
    private static int TOTAL = 0;
    private static int DONE = 0;
    private static boolean RUNNING = false;
    /**
     * Set by beginIncrementalGeneration so that tickIncrement writes to the same folder for the
     * whole job, even if the configured folder changes midway.
     */
    private static java.io.File WORK_DIR = null;

    /** Clears the cached model-to-texture mapping. */
    public static synchronized void clear() {
        try { MODEL_TO_TEXTURE.clear(); } catch (Throwable ignored) {}
    }

    /** Generates thumbnails for all known models at startup (blocking). */
    public static synchronized void generateAllThumbnailsAtStartup() {
        try {
            int total = beginIncrementalGeneration();
            if (total <= 0) return;
            // Holding the class lock here keeps every other thread's lookup blocked until the
            // whole queue is drained; isRunning and tickIncrement re-enter the same lock.
            while (isRunning()) {
                tickIncrement(10);
                try { Thread.sleep(1); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) { DebugLogger.logEx(t, "[THUMBS] generateAllThumbnailsAtStartup failed"); }
    }

    /** Starts an incremental generation job; call tickIncrement(n) from the client render/tick loop. */
    public static synchronized int beginIncrementalGeneration() {
        try {
            // Reloads the config so that toggles changed on disk apply to this job.
            UnifiedConfigManager.load();
            if (!UnifiedConfigManager.isGuiThumbnailsEnabled()) return 0;
            java.nio.file.Path uiDirPath = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(UnifiedConfigManager.getThumbnailDir());
            java.io.File dir = uiDirPath.toFile();
            WORK_DIR = dir;
            DebugLogger.log("[THUMBS] begin incremental. dir=" + dir.getAbsolutePath());
            if (!dir.exists()) {
                // A failed mkdirs is only logged; the job still proceeds.
                boolean ok = false; try { ok = dir.mkdirs(); } catch (Throwable ignored) {}
                if (!ok && !dir.exists()) DebugLogger.log("[THUMBS] Failed to create directory: " + dir);
            }
            // The LinkedHashSet keeps first-seen order and drops models listed by more than one
            // source, so each is counted once in TOTAL; each source is read in its own try so one
            // failing list does not drop the others.
            java.util.LinkedHashSet<String> allModels = new java.util.LinkedHashSet<>();
            try { for (ResourceLocation rl : ModelIndex.getAllObjItemModelPaths()) if (rl != null) allModels.add(rl.toString()); } catch (Throwable ignored) {}
            try { for (ResourceLocation rl : ModelIndex.getAllObjBlockModelPaths()) if (rl != null) allModels.add(rl.toString()); } catch (Throwable ignored) {}
            try { for (ResourceLocation rl : ModelIndex.getAllObjEntityModelPaths()) if (rl != null) allModels.add(rl.toString()); } catch (Throwable ignored) {}

            QUEUE = new java.util.ArrayDeque<>();
            DONE = 0; TOTAL = allModels.size();
            boolean gen = UnifiedConfigManager.isGenerateThumbnailsIfMissing();
            for (String modelPath : allModels) {
                try {
                    java.io.File png = new java.io.File(dir, safeName(modelPath));
                    // Example: 5 models, 2 PNGs already present, generation on: DONE=2, 3 queued,
                    // TOTAL=5, so progress starts at 0.4; with generation off all 5 count as done
                    // and nothing is queued.
                    if (png.exists()) { DONE++; continue; }
                    if (gen) QUEUE.add(modelPath); else DONE++;
                } catch (Throwable ignoredEach) { DONE++; }
            }
            // Returns TOTAL rather than the queue size, and 0 when nothing is queued, which
            // callers treat as "no job".
            RUNNING = !QUEUE.isEmpty();
            return RUNNING ? TOTAL : 0;
        } catch (Throwable ex) {
            DebugLogger.logEx(ex, "[THUMBS] beginIncrementalGeneration failed");
            RUNNING = false; return 0;
        }
    }

    public static synchronized boolean isRunning() { return RUNNING; }
    public static synchronized int getTotal() { return TOTAL; }
    /**
     * Clamped because DONE could otherwise exceed TOTAL.
     */
    public static synchronized int getDone() { return Math.min(DONE, TOTAL); }
    /**
     * With no models, progress reports 1.0 instead of dividing by zero.
     */
    public static synchronized float getProgress() { return TOTAL <= 0 ? 1.0f : (float) getDone() / (float) TOTAL; }

    /** Processes up to maxPerTick queued models; stops the job once the queue is empty. */
    public static synchronized void tickIncrement(int maxPerTick) {
        if (!RUNNING) return;
        // At least one entry is processed per call, so tickIncrement(0) still makes progress.
        int n = Math.max(1, maxPerTick);
        java.io.File dir = WORK_DIR != null ? WORK_DIR : FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(UnifiedConfigManager.getThumbnailDir()).toFile();
        for (int i = 0; i < n; i++) {
            // pollFirst returns null once the queue is empty, which ends the batch early.
            String modelPath = QUEUE.pollFirst(); if (modelPath == null) break;
            // The finally counts failed entries as done too, so progress always reaches TOTAL.
            try { loadOrGenerate(modelPath, dir); }
            catch (Throwable ex) { DebugLogger.logEx(ex, "[THUMBS] incremental error for " + modelPath); }
            finally { DONE++; }
        }
        // The job ends only after the queue is empty, and never by reaching a count.
        if (QUEUE.isEmpty()) RUNNING = false;
    }

    /**
     * Maps a model path to a flat file name, e.g. "objanim:models/item/foo.obj" becomes
     * "objanim_models_item_foo.obj.png"; paths differing only in ':', '/' or '\' share one file
     * name.
     */
    private static String safeName(String modelPath) {
        String s = modelPath == null ? "unknown" : modelPath;
        s = s.replace(':', '_').replace('/', '_').replace('\\', '_');
        return s + ".png";
    }
    

    private static synchronized void loadOrGenerate(String modelPath, java.io.File dir) throws Exception {
        if (modelPath == null || modelPath.isEmpty()) return;
        // Skips models that already have a registered texture.
        if (MODEL_TO_TEXTURE.containsKey(modelPath)) return;

        java.io.File png = new java.io.File(dir, safeName(modelPath));
        // A PNG present on disk is loaded instead of rebaked.
        if (png.exists()) { // Load existing thumbnail
            DebugLogger.log("[THUMBS] loading existing PNG for " + modelPath + " -> " + png.getName());
            registerTextureFromFile(modelPath, png);
            return;
        }
        if (!UnifiedConfigManager.isGenerateThumbnailsIfMissing()) { // Generation disabled
            DebugLogger.log("[THUMBS] generation disabled, skip missing " + modelPath); return; }

        // --- Create thumbnail ---
        int requested = UnifiedConfigManager.getThumbnailSize();
        // Clamps the size to 16..256 and turns 0 or negative values into 32, e.g. 500 becomes 256
        // and 8 becomes 16.
        int size = Math.max(16, Math.min(256, requested <= 0 ? 32 : requested));
        DebugLogger.log("[THUMBS] bake 3D thumbnail for " + modelPath + " size=" + size + " (requested=" + requested + ")");
        boolean baked=false; // true if bake succeeded
        try { // Attempt bake
            // bakeModelThumbnail writes the PNG itself; the texture is registered later by a
            // lookup after the job ends.
            bakeModelThumbnail(modelPath, png, size);
            baked = true;
        } catch (Throwable bakeEx) { // Fallback on error
            DebugLogger.logEx(bakeEx, "[THUMBS] bake failed for " + modelPath + ", falling back to placeholder");
        }
        // Any bake exception leads here, so a PNG is still attempted at the same path.
        if (!baked) generatePlaceholderThumbnail(modelPath, png, size); // Fallback branch
    }

    /** Registers an existing PNG file as a dynamic texture for a model path. */
    private static void registerTextureFromFile(String modelPath, java.io.File png) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance, nothing is read or registered.
        if (mc == null) return;
        NativeImage img;
        // The stream is closed by try-with-resources; the decoded image is then handed to the
        // DynamicTexture.
        try (java.io.FileInputStream in = new java.io.FileInputStream(png)) { img = NativeImage.read(in); }
        DynamicTexture tex = new DynamicTexture(img);
        // ResourceLocation.parse throws on characters that a resource location does not allow. The
        // exception propagates to the caller, which logs it (tickIncrement) or ignores it
        // (ensureLoadedFromDiskIfExists).
        ResourceLocation rl = ResourceLocation.parse("objanim:uielements/" + safeName(modelPath));
        // The mapping below is stored right after the call, whatever tryUpload does with the
        // registration.
        TextureUploadThrottler.tryUpload(rl.toString(), () -> mc.getTextureManager().register(rl, tex));
        MODEL_TO_TEXTURE.put(modelPath, rl);
        DebugLogger.log("[THUMBS] registered texture " + rl + " for " + modelPath);
    }

    /** Generates a simple placeholder thumbnail (outline) when 3D bake is unavailable. */
    private static void generatePlaceholderThumbnail(String modelPath, java.io.File png, int size) throws Exception {
        // Same clamp as loadOrGenerate, so direct calls also stay within 16..256.
        int s = Math.max(16, Math.min(256, size <= 0 ? 32 : size));
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, s, s, true);
        // Fully transparent background, then a 1-pixel white frame on all four edges.
        for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) img.setPixelRGBA(x, y, 0x00000000);
        int white = 0xFFFFFFFF;
        for (int x = 0; x < s; x++) { img.setPixelRGBA(x, 0, white); img.setPixelRGBA(x, s-1, white); }
        for (int y = 0; y < s; y++) { img.setPixelRGBA(0, y, white); img.setPixelRGBA(s-1, y, white); }
        // atomic write: tmp + move
        java.io.File tmp = new java.io.File(png.getParentFile(), png.getName() + ".tmp");
        try { img.writeToFile(tmp); } finally { img.close(); }
        try { java.nio.file.Files.move(tmp.toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
        catch (Throwable moveEx) { // fallback non-atomic
            try { java.nio.file.Files.move(tmp.toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); } catch (Throwable ignored) {}
        }
    }

    /** Ensures texture is registered for a model if its baked PNG exists on disk. */
    private static synchronized void ensureLoadedFromDiskIfExists(String modelPath) {
        try {
            // Lookups do no disk loading while a job runs, so during generation they return only
            // already-cached textures.
            if (RUNNING) return; // don't interfere with incremental generation
            if (modelPath == null || MODEL_TO_TEXTURE.containsKey(modelPath)) return;
            // Resolves the folder from the current config instead of WORK_DIR.
            java.io.File dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(UnifiedConfigManager.getThumbnailDir()).toFile();
            java.io.File png = new java.io.File(dir, safeName(modelPath));
            if (png.exists()) registerTextureFromFile(modelPath, png);
        } catch (Throwable ignored) {}
    }

    /** Returns the texture for a model (default size) or null if not available. */
    public static synchronized ResourceLocation getTextureForModel(String modelPath) {
        ensureLoadedFromDiskIfExists(modelPath);
        // Returns null when there is no PNG or loading it failed.
        return MODEL_TO_TEXTURE.get(modelPath);
    }

    /** Returns the texture for a model (size hint ignored at runtime). */
    public static synchronized ResourceLocation getTextureForModel(String modelPath, int size) {
        // The size argument is not used; this behaves exactly like the one-argument overload.
        ensureLoadedFromDiskIfExists(modelPath);
        return MODEL_TO_TEXTURE.get(modelPath);
    }

    /** No-op. */
    public static void openUI() { }

    /** No-op. */
    public static void closeUI() { }

    /** Returns the thumbnail texture for an OBJ ItemStack if present. */
    public static synchronized ResourceLocation getTextureForItem(ItemStack stack) {
        // A null model path means the stack has no OBJ model, so there is nothing to look up.
        String mp = ItemDisplayAPI.getObjModelPath(stack);
        if (mp == null) return null;
        ensureLoadedFromDiskIfExists(mp);
        return MODEL_TO_TEXTURE.get(mp);
    }
    
    // --- 3D bake ---
    private static void bakeModelThumbnail(String modelPath, java.io.File png, int size) throws Exception {
        // Load model first to check type
        com.draritix.objanim.common.OBJModel model = null;
        // For imported models the full file path is the key used for texture-binding lookups.
        String textureBindingKey = modelPath; // Default key for texture binding
        
        // Check if this is an imported model (file path)
        if (modelPath.contains(":\\") || modelPath.contains(":/")) {
            // Absolute file path - imported model
            File modelFile = new File(modelPath);
            // If the absolute file is missing, model stays null and the path is parsed as a
            // ResourceLocation below, which will most likely throw.
            if (modelFile.exists()) {
                model = com.draritix.objanim.common.OBJLoader.loadFromFile(modelPath, null);
                textureBindingKey = modelPath; // Use full path for texture binding
                DebugLogger.log("[THUMBS] Loading imported model from: " + modelPath);
            }
        }
        
        // If not loaded yet, try as ResourceLocation
        if (model == null) {
            ResourceLocation rl = ResourceLocation.parse(modelPath);
            model = com.draritix.objanim.common.OBJLoader.loadWithMTLOrFallback(rl);
        }
        
        // This exception reaches loadOrGenerate, which then writes the placeholder.
        if (model == null) {
            throw new IllegalStateException("Model not loaded: " + modelPath);
        }
        
        // The same path test as above decides how textures are applied.
        if (!modelPath.contains(":\\") && !modelPath.contains(":/")) {
            // ResourceLocation-based model - apply bound or suggested texture
            try {
                // An explicit binding wins; otherwise the suggested texture from ModelIndex is
                // used, and either is applied only when the model uses a single texture.
                ResourceLocation bound = com.draritix.objanim.common.TextureBindingManager.getAsRL(modelPath);
                if (bound == null) {
                    // Try suggested texture from ModelIndex
                    String s = ModelIndex.getSuggestedTextureForModel(modelPath);
                    if (s != null && !s.isEmpty()) {
                        try { bound = ResourceLocation.parse(s); } catch (Throwable ignored) {}
                    }
                }
                try { if (bound != null && !model.hasMultipleTextures()) model.setOverrideTexture(bound); } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        } else {
            // IMPORTED model - look up TextureBindingManager with file path key (logged only)
            try {
                // For imported models, the bindings found are only logged; the model's textures
                // are left unchanged.
                for (String part : model.getParts()) {
                    String materialTexture = com.draritix.objanim.common.TextureBindingManager.getForMaterial(textureBindingKey, part);
                    if (materialTexture != null && !materialTexture.isEmpty()) {
                        // Material has a specific texture binding
                        File textureFile = new File(materialTexture);
                        if (textureFile.exists()) {
                            DebugLogger.log("[THUMBS] Found texture for part " + part + ": " + materialTexture);
                        }
                    }
                }
                
                // Fallback: check for global texture binding
                String globalTexture = com.draritix.objanim.common.TextureBindingManager.get(textureBindingKey);
                if (globalTexture != null && !globalTexture.isEmpty()) {
                    File textureFile = new File(globalTexture);
                    if (textureFile.exists() && !model.hasMultipleTextures()) {
                        DebugLogger.log("[THUMBS] Using global texture: " + globalTexture);
                    }
                }
            } catch (Throwable t) {
                DebugLogger.log("[THUMBS] Failed to bind imported model textures: " + t.getMessage());
            }
        }
        try { 
            // Pivots are applied before baking so that they affect the rendered image; any failure
            // is ignored.
            UnifiedConfigManager.applyPivots(modelPath, model); 
        } catch (Throwable ignored) {}

        NativeImage baked = null; 
        NativeImage finalImg = null;
        try {
            baked = model.bakeThumbnailImage(size);
            
            // Ensure we have an image of the requested size
            int target = Math.max(16, Math.min(256, size <= 0 ? 32 : size));
            // Setting baked to null hands ownership to finalImg, so the outer finally does not
            // close the image that is about to be written.
            if (baked.getWidth() == target && baked.getHeight() == target) {
                finalImg = baked; baked = null;
            } else {
                // The source is closed right after resizing because only the resized copy is
                // written.
                finalImg = resizeImage(baked, target, target);
                try { baked.close(); } catch (Throwable ignored) {}
            }
            // atomic write: tmp + move
            java.io.File tmp = new java.io.File(png.getParentFile(), png.getName() + ".tmp");
            try { finalImg.writeToFile(tmp); }
            finally { try { finalImg.close(); } catch (Throwable ignored) {} }
            // Same tmp-then-move write as the placeholder, with a non-atomic fallback.
            try { java.nio.file.Files.move(tmp.toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
            catch (Throwable moveEx) { try { java.nio.file.Files.move(tmp.toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); } catch (Throwable ignored2) {} }
        } finally {
            // Closes the baked image only when an exception struck before its ownership moved.
            if (baked != null) { try { baked.close(); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Nearest-neighbour scaling that samples each output pixel's centre. E.g. sw=64, w=32: x=0
     * reads column floor(0.5*2)=1 and x=31 reads floor(31.5*2)=63; the clamps keep edge indices
     * inside the source.
     */
    private static NativeImage resizeImage(NativeImage src, int w, int h) {
        NativeImage out = new NativeImage(NativeImage.Format.RGBA, w, h, true);
        int sw = src.getWidth(), sh = src.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (int) Math.floor((x + 0.5) * sw / w);
                int sy = (int) Math.floor((y + 0.5) * sh / h);
                if (sx < 0) sx = 0; if (sx >= sw) sx = sw - 1;
                if (sy < 0) sy = 0; if (sy >= sh) sy = sh - 1;
                int argb = src.getPixelRGBA(sx, sy);
                out.setPixelRGBA(x, y, argb);
            }
        }
        return out;
    }
}
