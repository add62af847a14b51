/*
 * Parses MTL material files and reads image dimensions from PNG and JPEG headers, keeping results
 * in concurrent maps keyed by absolute file path on one shared instance. loadMTL checks its cache
 * and otherwise calls parseMTLFile; getTextureMetadata does the same with analyzeTextureFile,
 * which picks the PNG or JPEG header reader by file extension. Any failure yields a fresh default
 * object that is not cached, so the next call tries again. getStatistics reports the cache sizes
 * and the summed size of analyzed texture files.
 */
package com.draritix.objanim.common;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Centralized management for textures, materials, and MTL files.
 * Provides caching of parsed materials and texture metadata.
 */
public final class ModTextureResourceManager {

    private static final Logger LOGGER = Logger.getLogger(ModTextureResourceManager.class.getName());
    private static final String LOG_PREFIX = "[ModTextureManager]";
    /**
     * Created eagerly; getInstance hands out this object, so every caller shares the same three
     * caches.
     */
    private static final ModTextureResourceManager INSTANCE = new ModTextureResourceManager();

    /**
     * MTL file metadata (material data).
     */
    public static class MTLData {
        /**
         * Insertion order follows the file; a repeated newmtl name replaces the earlier entry's
         * value but keeps its original position.
         */
        public Map<String, Material> materials = new LinkedHashMap<>();

        public static class Material {
            public String name;
            /**
             * These defaults stay in place whenever the file omits the matching key.
             */
            public float[] ka = {0.2f, 0.2f, 0.2f}; // Ambient
            public float[] kd = {0.8f, 0.8f, 0.8f}; // Diffuse
            public float[] ks = {1.0f, 1.0f, 1.0f}; // Specular
            public float ns = 32.0f; // Shininess
            /**
             * Filled from the "d" command, so "d 0.5" stores 0.5 here.
             */
            public float transparency = 1.0f;
            public String mapKa; // Ambient texture
            public String mapKd; // Diffuse texture
            public String mapKs; // Specular texture

            public Material(String name) {
                this.name = name;
            }
        }
    }

    /**
     * Texture metadata.
     */
    public static class TextureMetadata {
        public String filePath;
        public String fileName;
        /**
         * Chosen from the file extension only, not from the file's bytes.
         */
        public String format; // PNG, JPEG or UNKNOWN
        public int width;
        public int height;
        /**
         * Taken from File.length and summed by getStatistics.
         */
        public long fileSizeBytes;
        public long lastModified;

        /**
         * Zero sizes and UNKNOWN are also what callers receive when analysis fails.
         */
        public TextureMetadata() {
            this.width = 0;
            this.height = 0;
            this.format = "UNKNOWN";
        }

        @Override
        public String toString() {
            return fileName + " (" + format + ", " + width + "x" + height + ")";
        }
    }

    /**
     * Texture resource (location + file name).
     */
    public static class TextureResource {
        public ResourceLocation location;
        public String fileName;

        public TextureResource(ResourceLocation location, String fileName) {
            this.location = location;
            this.fileName = fileName;
        }
    }

    // Caches
    private final Map<String, MTLData> mtlCache = new ConcurrentHashMap<>();
    /**
     * Only its size is read here, reported as cachedTextures.
     */
    private final Map<String, TextureResource> textureCache = new ConcurrentHashMap<>();
    /**
     * Entries are never refreshed, so size and lastModified reflect the first analysis of each
     * path.
     */
    private final Map<String, TextureMetadata> metadataCache = new ConcurrentHashMap<>();

    public static ModTextureResourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Load MTL file (with caching).
     *
     * @param modelId Model ID (e.g., "entity/pig")
     * @param mtlFile MTL file
     * @return Parsed MTL data
     */
    public MTLData loadMTL(String modelId, File mtlFile) {
        // Keyed by file path rather than modelId, so two models pointing at the same .mtl share
        // one MTLData; modelId appears only in log messages.
        String cacheKey = mtlFile.getAbsolutePath();

        MTLData cached = mtlCache.get(cacheKey);
        if (cached != null) {
            LOGGER.fine(LOG_PREFIX + " MTL cache hit: " + modelId);
            return cached;
        }

        try {
            // A malformed number anywhere makes parseMTLFile throw, and the catch below discards
            // every material parsed so far.
            MTLData mtlData = parseMTLFile(mtlFile);
            mtlCache.put(cacheKey, mtlData);
            LOGGER.info(LOG_PREFIX + " Loaded MTL: " + modelId + " (" + mtlData.materials.size() + " materials)");
            return mtlData;
        } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " Failed to load MTL: " + modelId + " (" + e.getMessage() + ")");
            // The empty result is not put in the cache, so a later call re-reads the file.
            return new MTLData();
        }
    }

    /**
     * Get texture metadata without binding.
     *
     * @param textureFile Texture file
     * @return Metadata
     */
    public TextureMetadata getTextureMetadata(File textureFile) {
        String path = textureFile.getAbsolutePath();

        TextureMetadata cached = metadataCache.get(path);
        if (cached != null) {
            return cached;
        }

        try {
            // Dimension errors are absorbed inside analyzeTextureFile, so a partly read texture is
            // still cached with zero width and height.
            TextureMetadata metadata = analyzeTextureFile(textureFile);
            metadataCache.put(path, metadata);
            LOGGER.fine(LOG_PREFIX + " Analyzed texture: " + textureFile.getName() + " (" +
                metadata.width + "x" + metadata.height + ")");
            return metadata;
        } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " Failed to analyze texture: " + textureFile.getName());
            return new TextureMetadata();
        }
    }

    /**
     * Get statistics.
     *
     * @return Stats map
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("cachedMTLs", mtlCache.size());
        stats.put("cachedTextures", textureCache.size());
        stats.put("cachedMetadata", metadataCache.size());

        // Estimate total texture size
        long totalTextureSize = metadataCache.values().stream()
            .mapToLong(m -> m.fileSizeBytes)
            .sum();
        stats.put("totalTextureSize", formatBytes(totalTextureSize));

        return stats;
    }

    /**
     * Reads line by line; each keyword line updates the material most recently opened by newmtl.
     */
    private MTLData parseMTLFile(File mtlFile) throws Exception {
        MTLData data = new MTLData();

        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(mtlFile))) {
            MTLData.Material currentMaterial = null;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Trimming first lets indented comments and whitespace-only lines be skipped too.
                if (line.isEmpty() || line.startsWith("#")) continue;

                // Splitting on runs of whitespace means "Kd  0.5   0.5 0.5" still yields four
                // tokens.
                String[] parts = line.split("\\s+");
                if (parts.length == 0) continue;

                String command = parts[0];

                // Keywords without a case, such as illum or Ni, fall through the switch and are
                // ignored.
                switch (command) {
                    case "newmtl":
                        if (parts.length > 1) {
                            // Lines that come before the first newmtl leave currentMaterial null
                            // and are dropped by every case below.
                            currentMaterial = new MTLData.Material(parts[1]);
                            data.materials.put(parts[1], currentMaterial);
                        }
                        break;
                    case "Ka":
                        // Needs three values; extra tokens are ignored, and fewer leave the
                        // default color unchanged.
                        if (currentMaterial != null && parts.length >= 4) {
                            currentMaterial.ka = new float[]{
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])
                            };
                        }
                        break;
                    case "Kd":
                        if (currentMaterial != null && parts.length >= 4) {
                            currentMaterial.kd = new float[]{
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])
                            };
                        }
                        break;
                    case "Ks":
                        if (currentMaterial != null && parts.length >= 4) {
                            currentMaterial.ks = new float[]{
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])
                            };
                        }
                        break;
                    case "Ns":
                        if (currentMaterial != null && parts.length > 1) {
                            currentMaterial.ns = Float.parseFloat(parts[1]);
                        }
                        break;
                    case "map_Kd":
                        if (currentMaterial != null && parts.length > 1) {
                            // Only the first token after the keyword is stored as the texture
                            // name.
                            currentMaterial.mapKd = parts[1];
                        }
                        break;
                    case "map_Ka":
                        if (currentMaterial != null && parts.length > 1) {
                            currentMaterial.mapKa = parts[1];
                        }
                        break;
                    case "map_Ks":
                        if (currentMaterial != null && parts.length > 1) {
                            currentMaterial.mapKs = parts[1];
                        }
                        break;
                    case "d":
                        if (currentMaterial != null && parts.length > 1) {
                            currentMaterial.transparency = Float.parseFloat(parts[1]);
                        }
                        break;
                }
            }
        }

        return data;
    }

    private TextureMetadata analyzeTextureFile(File textureFile) throws Exception {
        TextureMetadata meta = new TextureMetadata();
        meta.filePath = textureFile.getAbsolutePath();
        meta.fileName = textureFile.getName();
        meta.fileSizeBytes = textureFile.length();
        meta.lastModified = textureFile.lastModified();

        // Try to detect dimensions (simplified)
        try {
            // Lower-casing makes the check case-insensitive, so "Stone.PNG" is read as PNG.
            String name = textureFile.getName().toLowerCase();
            if (name.endsWith(".png")) {
                meta.format = "PNG";
                // Read PNG header for dimensions
                parsePNGDimensions(textureFile, meta);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                meta.format = "JPEG";
                parseJPEGDimensions(textureFile, meta);
            } else {
                meta.format = "UNKNOWN";
            }
        } catch (Exception e) {
            // The format set above is kept; only the dimensions are reset to zero.
            LOGGER.fine(LOG_PREFIX + " Could not parse dimensions: " + textureFile.getName());
            meta.width = 0;
            meta.height = 0;
        }

        return meta;
    }

    private void parsePNGDimensions(File file, TextureMetadata meta) throws Exception {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            // Skip PNG magic bytes (8 bytes)
            byte[] sig = new byte[8];
            // The signature bytes are not compared; the seek below positions the reader regardless
            // of what they held.
            raf.read(sig);

            // Read IHDR chunk: length(4) + type(4) + data
            raf.seek(16); // Skip magic + chunk length + chunk type
            // Combines four bytes big-endian: bytes 00 00 01 00 give 256.
            meta.width = (raf.read() << 24) | (raf.read() << 16) |
                         (raf.read() << 8) | raf.read();
            meta.height = (raf.read() << 24) | (raf.read() << 16) |
                          (raf.read() << 8) | raf.read();
        }
    }

    private void parseJPEGDimensions(File file, TextureMetadata meta) throws Exception {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            // Scan for a start-of-frame marker (0xFFC0..0xFFCF except DHT, JPG and DAC)
            raf.seek(0);

            while (raf.getFilePointer() < raf.length()) {
                // Two bytes form the marker big-endian, so FF D8 becomes 0xFFD8.
                int marker = (raf.read() << 8) | raf.read();

                // SOI has no length field
                if (marker == 0xFFD8) {
                    continue;
                }

                // The mask keeps markers in the 0xFFC0 to 0xFFCF range, and the three comparisons
                // exclude the non-frame codes named in the comment above.
                if ((marker & 0xFFF0) == 0xFFC0
                        && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC) { // SOFn
                    raf.readShort(); // Length
                    raf.readByte();  // Precision
                    // The frame header stores height before width, each as an unsigned 16-bit
                    // value, so bytes 01 E0 give 480.
                    meta.height = raf.readUnsignedShort();
                    meta.width = raf.readUnsignedShort();
                    return;
                }

                // A value without a leading 0xFF byte skips nothing, and the loop simply reads the
                // next two bytes.
                if ((marker & 0xFF00) == 0xFF00) { // Other marker
                    // The segment length counts its own two bytes, so a length of 16 skips the 14
                    // bytes that follow.
                    int length = raf.readUnsignedShort();
                    if (length > 2) {
                        raf.skipBytes(length - 2);
                    }
                }
            }
        }
    }

    private String formatBytes(long bytes) {
        // Covers zero, which would make log10 below undefined, and any negative total.
        if (bytes <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        // Floor of the base-1024 logarithm picks the unit: 1536 gives about 1.06, so 1, printed as
        // "1.50 KB"; 500 gives 0 and "500.00 B".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format("%.2f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }
}
