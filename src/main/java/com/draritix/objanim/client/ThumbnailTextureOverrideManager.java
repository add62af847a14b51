package com.draritix.objanim.client;

import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.TextureUploadThrottler;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;

/**
 * Manages texture overrides for thumbnail-generated PNG models.
 * 
 * The configured thumbnail folder under config/objanim contains PNG renders
 * of models, named after the model path (e.g. minecraft__apple.png).
 * 
 * This manager:
 * 1. Registers all thumbnails as dynamic textures
 * 2. Maps model paths (e.g., "mymod:models/substance_die") to ResourceLocations
 * 3. Provides lookup API for UI and item rendering
 */
public final class ThumbnailTextureOverrideManager {

    private ThumbnailTextureOverrideManager() {}

    // Decoded model path (safeName) → ResourceLocation mapping
    private static final Map<String, ResourceLocation> MODEL_TO_OVERRIDE_TEXTURE = new ConcurrentHashMap<>();
    
    // Model path → DynamicTexture
    private static final Map<String, DynamicTexture> LOADED_TEXTURES = new ConcurrentHashMap<>();
    
    // Track if initialized to prevent double-initialization
    private static boolean INITIALIZED = false;

    /**
     * Initialize all thumbnail texture overrides.
     * Loads all PNG files from the configured thumbnail directory and registers them.
     */
    public static synchronized void initialize() {
        // synchronized, together with this check, keeps concurrent callers from loading the
        // directory twice.
        if (INITIALIZED) {
            return;
        }
        
        // The flag is set before any work, so a disabled config or a failed load is not retried by
        // later calls; only reload() clears it and loads again.
        INITIALIZED = true;
        
        try {
            // Load config
            UnifiedConfigManager.load();
            
            // Config is loaded before this check, so the enabled flag reflects the file at call
            // time.
            if (!UnifiedConfigManager.isTextureOverridesEnabled()) {
                DebugLogger.log("[TEXTURE_OVERRIDE] Texture overrides disabled in config");
                return;
            }
            
            DebugLogger.log("[TEXTURE_OVERRIDE] Initializing texture override system...");
            
            // Load all PNG files from thumbnail directory
            loadAllThumbnailOverrides();
            
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] initialize failed");
        }
    }

    /**
     * Load all PNG files from the configured thumbnail directory and register them.
     */
    private static void loadAllThumbnailOverrides() {
        try {
            String thumbnailDir = UnifiedConfigManager.getThumbnailDir();
            Path uiDirPath = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(thumbnailDir);
            File dir = uiDirPath.toFile();
            
            if (!dir.exists()) {
                DebugLogger.log("[TEXTURE_OVERRIDE] Thumbnail directory does not exist: " + dir);
                return;
            }
            
            // The suffix test is case-insensitive, so ".PNG" files are included. listFiles returns
            // null when the path is not a readable directory.
            File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
            if (files == null || files.length == 0) {
                DebugLogger.log("[TEXTURE_OVERRIDE] No thumbnail PNGs found in: " + dir);
                return;
            }
            
            int loaded = 0;
            for (File pngFile : files) {
                try {
                    String modelPath = safeName(pngFile.getName());
                    ResourceLocation textureLoc = registerThumbnailTexture(pngFile, modelPath);
                    if (textureLoc != null) {
                        MODEL_TO_OVERRIDE_TEXTURE.put(modelPath, textureLoc);
                        loaded++;
                    }
                } catch (Exception e) {
                    // A failing file is only logged, and the loop continues with the rest. The
                    // summary compares successes against all matched files.
                    DebugLogger.log("[TEXTURE_OVERRIDE] Failed to load thumbnail: " + pngFile.getName());
                }
            }
            
            DebugLogger.log("[TEXTURE_OVERRIDE] Loaded " + loaded + " texture overrides from " + files.length + " files");
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] loadAllThumbnailOverrides failed");
        }
    }

    /**
     * Register a single thumbnail PNG as a dynamic texture.
     * 
     * @param pngFile The PNG file to register
     * @param modelPath The model path (e.g., "mymod:models/substance_die")
     * @return ResourceLocation for the registered texture, or null if failed
     */
    private static ResourceLocation registerThumbnailTexture(File pngFile, String modelPath) {
        try {
            // Check if already registered
            DynamicTexture existing = LOADED_TEXTURES.get(modelPath);
            if (existing != null) {
                // Entries are keyed by decoded model path, so two files decoding to the same path
                // share the first texture. For example, "a__b.png" and "a%3Ab.png" both decode to
                // "a:b".
                return ResourceLocation.parse("objanim:texture/thumbnail/" + modelPath.replace(':', '/'));
            }
            
            // Load PNG using STB
            java.nio.ByteBuffer imageBuffer = null;
            try {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer w = stack.mallocInt(1);
                    IntBuffer h = stack.mallocInt(1);
                    IntBuffer comp = stack.mallocInt(1);
                    
                    // Read file into byte array
                    java.io.FileInputStream fis = new java.io.FileInputStream(pngFile);
                    byte[] fileData = fis.readAllBytes();
                    fis.close();
                    
                    // Convert to ByteBuffer for STB
                    java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocateDirect(fileData.length);
                    buf.put(fileData);
                    buf.flip();
                    
                    // Asking for 4 channels makes STB return 4 bytes per pixel even for grey or
                    // RGB files. comp receives the file's own channel count and is not used.
                    imageBuffer = STBImage.stbi_load_from_memory(buf, w, h, comp, 4);
                    
                    if (imageBuffer == null) {
                        DebugLogger.log("[TEXTURE_OVERRIDE] Failed to load PNG: " + pngFile.getName());
                        return null;
                    }
                    
                    int width = w.get(0);
                    int height = h.get(0);
                    
                    // Convert RGBA bytes to ABGR int pixels
                    // STB returns bytes in RGBA order, but setPixelRGBA needs ABGR order for int array
                    int[] pixelData = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Each pixel takes 4 bytes. With width 16, pixel (x=3, y=2) starts at
                            // byte (2*16+3)*4 = 140.
                            int idx = (y * width + x) * 4;
                            int r = imageBuffer.get(idx) & 0xFF;
                            int g = imageBuffer.get(idx + 1) & 0xFF;
                            int b = imageBuffer.get(idx + 2) & 0xFF;
                            int a = imageBuffer.get(idx + 3) & 0xFF;
                            
                            // Pack RGBA bytes into an ABGR int
                            int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                            // Row-major pixel index
                            pixelData[y * width + x] = abgr;
                        }
                    }
                    
                    // Create NativeImage and fill with pixel data
                    NativeImage nativeImage = null;
                    try {
                        nativeImage = new NativeImage(width, height, true);
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                nativeImage.setPixelRGBA(x, y, pixelData[y * width + x]);
                            }
                        }
                    } catch (Exception e) {
                        // If image creation fails, the DynamicTexture below is a blank texture of
                        // the same size, so the path still maps to a location.
                        DebugLogger.log("[TEXTURE_OVERRIDE] NativeImage creation failed, using fallback");
                    }
                    
                    // Create DynamicTexture
                    DynamicTexture dynamicTexture = nativeImage != null ?
                        new DynamicTexture(nativeImage) :
                        new DynamicTexture(width, height, true);
                    
                    // Register texture
                    Minecraft minecraft = Minecraft.getInstance();
                    // The location is built from the decoded model path and must parse as a
                    // ResourceLocation. A path that does not parse throws, and the outer catch
                    // returns null.
                    ResourceLocation textureLoc = ResourceLocation.parse("objanim:texture/thumbnail/" + modelPath.replace(':', '/'));
                    // Centralized throttled upload
                    TextureUploadThrottler.tryUpload(textureLoc.toString(), () -> {
                        minecraft.getTextureManager().register(textureLoc, dynamicTexture);
                    });
                    
                    LOADED_TEXTURES.put(modelPath, dynamicTexture);
                    
                    // Free the image buffer
                    STBImage.stbi_image_free(imageBuffer);
                    
                    DebugLogger.log("[TEXTURE_OVERRIDE] Registered texture: " + textureLoc + " (" + width + "x" + height + ")");
                    return textureLoc;
                }
            } catch (Exception e) {
                // The buffer is freed here only if decoding already produced it. The rethrow lets
                // the outer catch log the error and return null.
                if (imageBuffer != null) {
                    STBImage.stbi_image_free(imageBuffer);
                }
                throw e;
            }
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] registerThumbnailTexture(" + modelPath + ")");
            return null;
        }
    }

    /**
     * Gets the texture override ResourceLocation for a model path.
     * 
     * @param modelPath The model ResourceLocation path (e.g., "mymod:models/substance_die")
     * @return ResourceLocation of the thumbnail texture, or null if not found
     */
    public static ResourceLocation getTextureOverride(String modelPath) {
        // ConcurrentHashMap rejects null keys, so null has to be filtered before the lookup. Empty
        // strings are treated the same way.
        if (modelPath == null || modelPath.isEmpty()) {
            return null;
        }
        // Keys are decoded file names, so the path is brought into the same form (see safeName).
        return MODEL_TO_OVERRIDE_TEXTURE.get(safeName(modelPath));
    }

    /**
     * Checks if a texture override exists for a model path.
     * 
     * @param modelPath The model ResourceLocation path
     * @return true if texture override exists
     */
    public static boolean hasTextureOverride(String modelPath) {
        // The null test guards containsKey, which throws on a null key in ConcurrentHashMap.
        return modelPath != null && MODEL_TO_OVERRIDE_TEXTURE.containsKey(safeName(modelPath));
    }

    /**
     * Checks if texture override system is enabled via config.
     */
    public static boolean isEnabled() {
        // Each call re-reads the config, including calls from getStatistics.
        UnifiedConfigManager.load();
        return UnifiedConfigManager.isTextureOverridesEnabled();
    }

    /**
     * Gets the texture override for an item stack dynamically.
     * Uses the item's OBJ model path to look up the thumbnail texture.
     * 
     * @param stack The item stack
     * @return ResourceLocation of the thumbnail texture, or null if not found
     */
    public static ResourceLocation getTextureOverrideForItem(net.minecraft.world.item.ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            
            // Get the item's OBJ model path
            String objModelPath = ItemDisplayAPI.getObjModelPath(stack);
            if (objModelPath == null) {
                return null;
            }
            
            // Look up the thumbnail texture for this model
            return getTextureOverride(objModelPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the texture override for a block dynamically.
     * Converts block ID to expected OBJ model path and looks up the thumbnail texture.
     * 
     * @param block The block
     * @return ResourceLocation of the thumbnail texture, or null if not found
     */
    public static ResourceLocation getTextureOverrideForBlock(net.minecraft.world.level.block.Block block) {
        try {
            if (block == null) {
                return null;
            }
            
            // Get the block's ResourceLocation
            net.minecraft.resources.ResourceLocation blockKey = 
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            if (blockKey == null) {
                return null;
            }
            
            // Convert block ID to model path format
            // minecraft:apple -> minecraft:models/block/apple
            String modelPath = blockKey.getNamespace() + ":models/block/" + blockKey.getPath();
            
            // Look up the thumbnail texture for this model
            return getTextureOverride(modelPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a thumbnail filename, or a model path being looked up, to the map's key form.
     * Example: minecraft__apple.png -> minecraft:apple
     * 
     * @param fileName The thumbnail filename or model path
     * @return The model path (namespace:path) with every underscore as a slash
     */
    private static String safeName(String fileName) {
        // Remove .png extension
        if (fileName.toLowerCase().endsWith(".png")) {
            // Removes the 4-character suffix, which the check above matched case-insensitively.
            fileName = fileName.substring(0, fileName.length() - 4);
        }

        // Convert URL-encoded back to normal form
        fileName = fileName.replace("%3A", ":");
        fileName = fileName.replace("%2F", "/");

        // "__" represents ":" and "_" represents "/".
        // The double underscore must be handled before single underscores.
        //
        // Example: mymod__models_substance_die.png
        // Result:  mymod:models/substance/die

        fileName = fileName.replace("__", ":");  // double-underscore → colon
        // Ordering matters: "__" must become ":" before single "_" becomes "/". With three
        // underscores, "a___b" becomes "a:_b" and then "a:/b". Every remaining "_" becomes "/", so
        // no decoded path can contain an underscore; lookups pass the real path through here too,
        // so "mymod:models/substance_die" finds this file. Only the upper-case escapes "%3A" and
        // "%2F" are decoded.
        fileName = fileName.replace("_", "/");   // underscore → slash

        return fileName;
    }


    /**
     * Clears all loaded texture overrides.
     */
    public static synchronized void clear() {
        try {
            MODEL_TO_OVERRIDE_TEXTURE.clear();
            
            Minecraft minecraft = Minecraft.getInstance();
            
            for (Map.Entry<String, DynamicTexture> entry : LOADED_TEXTURES.entrySet()) {
                try {
                    ResourceLocation textureLoc = ResourceLocation.parse("objanim:texture/thumbnail/" + entry.getKey().replace(':', '/'));
                    minecraft.getTextureManager().release(textureLoc);
                    entry.getValue().close();
                } catch (Exception e) {
                    DebugLogger.log("[TEXTURE_OVERRIDE] Failed to unregister texture: " + entry.getKey());
                }
            }
            
            // Emptying this map lets the next registration build new textures instead of returning
            // early at 130.
            LOADED_TEXTURES.clear();
            DebugLogger.log("[TEXTURE_OVERRIDE] Cleared all texture overrides");
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] clear failed");
        }
    }

    /**
     * Resets and reloads all texture overrides.
     */
    public static synchronized void reload() {
        try {
            // clear runs first and the flag is reset second; without the reset, initialize() would
            // return immediately. The lock is reentrant, so the nested synchronized calls do not
            // block.
            clear();
            INITIALIZED = false;
            initialize();
            DebugLogger.log("[TEXTURE_OVERRIDE] Reloaded all texture overrides");
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] reload failed");
        }
    }

    /**
     * Gets diagnostic statistics for debugging.
     */
    public static Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("initialized", INITIALIZED);
        stats.put("enabled", isEnabled());
        stats.put("textureCount", MODEL_TO_OVERRIDE_TEXTURE.size());
        stats.put("loadedTextures", LOADED_TEXTURES.size());
        stats.put("cachedModels", new java.util.ArrayList<>(MODEL_TO_OVERRIDE_TEXTURE.keySet()));
        return stats;
    }
}
