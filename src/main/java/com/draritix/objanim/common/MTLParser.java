package com.draritix.objanim.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Parses MTL (Material Template Library) files to extract texture mappings
 * Maps material names (e.g., "Mat001") to their diffuse texture locations
 *
 * Architecture Note:
 * - Translates MTL texture paths to Minecraft ResourceLocations relative to the MTL file's folder
 * - Uses ResourceManager to resolve MTL files from resource packs
 * - Files under "objanim:import/" are read from the config directory first
 */
public class MTLParser {
    private static final Logger LOGGER = Logger.getLogger(MTLParser.class.getName());
    private static final String LOG_PREFIX = "[MTLParser]";

    /**
     * Material data structure
     */
    public static class Material {
        public String name;
        public ResourceLocation diffuseTexture;
        /**
         * This is the ambient colour used when a material has no valid Ka line.
         */
        public float[] ambientColor = {0.2f, 0.2f, 0.2f};

        public Material(String name) {
            this.name = name;
        }
    }

    /**
     * Parse MTL file and return map of material names to texture locations
     *
     * @param mtlLocation ResourceLocation of the MTL file
     * @return Map of material names to texture ResourceLocations
     */
    public static Map<String, ResourceLocation> parseMTLTextures(ResourceLocation mtlLocation) {
        // This has the same behaviour as parseTextureMap.
        return parseTextureMap(mtlLocation);
    }

    /**
     * Parses texture mappings from an MTL file
     * @return Map of material name to full texture ResourceLocation
     */
    public static Map<String, ResourceLocation> parseTextureMap(ResourceLocation mtlLocation) {
        Map<String, ResourceLocation> textures = new HashMap<>();

        // If the file cannot be opened, openReader throws and the outer catch swallows it, so a
        // missing MTL gives an empty map, not an exception.
        try (BufferedReader reader = openReader(mtlLocation)) {
            String currentMaterial = null;
            String namespace = mtlLocation.getNamespace();
            // Get the folder path by removing the filename
            String folder = getFolderPath(mtlLocation.getPath());

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                if (line.startsWith("newmtl ")) {
                    // 7 is the length of "newmtl ". The name covers the rest of the line, spaces
                    // included. A later newmtl with the same name takes over its entries.
                    currentMaterial = line.substring(7).trim();
                } else if (line.startsWith("map_Kd ") && currentMaterial != null) {
                    // "map_Kd " is also 7 characters. A map_Kd line before any newmtl is skipped.
                    // A second map_Kd for the same material replaces the first.
                    String texPath = line.substring(7).trim();
                    try {
                        // The texture is resolved in the MTL's namespace, relative to its folder.
                        // For example, "objanim:models/entity/bird/" plus "skin.png" gives
                        // "objanim:models/entity/bird/skin.png".
                        String texRlStr = namespace + ":" + folder + texPath;
                        ResourceLocation texRl = ResourceLocation.parse(texRlStr);
                        textures.put(currentMaterial, texRl);
                        LOGGER.fine(LOG_PREFIX + " \ud83d\uddbc\ufe0f Material '" + currentMaterial + "' -> " + texRlStr);
                    } catch (Exception e) {
                        LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to parse texture path: " + texPath);
                    }
                }
            }

            if (!textures.isEmpty()) {
                LOGGER.info(LOG_PREFIX + " \u2705 Parsed " + textures.size() + " materials from " + mtlLocation);
            }

        } catch (Exception e) {
            LOGGER.fine(LOG_PREFIX + " Failed to parse MTL file: " + mtlLocation + " - " + e.getMessage());
        }

        // A read error partway through still returns the entries gathered before it.
        return textures;
    }

    /**
     * Enhanced MTL parsing - returns full Material objects instead of just texture paths
     *
     * @param mtlLocation ResourceLocation of the MTL file
     * @return Map of material names to Material objects with color data
     */
    public static Map<String, Material> parseMaterialsDetailed(ResourceLocation mtlLocation) {
        Map<String, Material> materials = new HashMap<>();

        try (BufferedReader reader = openReader(mtlLocation)) {
            Material currentMaterial = null;
            String namespace = mtlLocation.getNamespace();
            String folder = getFolderPath(mtlLocation.getPath());
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#")) continue;

                // New material definition
                if (line.startsWith("newmtl ")) {
                    String materialName = line.substring(7).trim();
                    currentMaterial = new Material(materialName);
                    // A repeated name replaces the earlier Material in the map. Later lines fill
                    // in the new object.
                    materials.put(materialName, currentMaterial);
                    continue;
                }

                // Lines before the first newmtl are ignored.
                if (currentMaterial != null) {
                    // Ambient color
                    if (line.startsWith("Ka ")) {
                        String[] parts = line.substring(3).trim().split("\\s+");
                        // With fewer than three values, or a non-numeric one, the earlier colour
                        // stays, which is the 0.2 grey default if no Ka came before.
                        if (parts.length >= 3) {
                            try {
                                currentMaterial.ambientColor = new float[]{Float.parseFloat(parts[0]),
                                        Float.parseFloat(parts[1]), Float.parseFloat(parts[2])};
                            } catch (NumberFormatException e) {
                                LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to parse Ka color");
                            }
                        }
                    }
                    // Diffuse texture
                    else if (line.startsWith("map_Kd ")) {
                        String texPath = line.substring(7).trim();
                        try {
                            String texRlStr = namespace + ":" + folder + texPath;
                            currentMaterial.diffuseTexture = ResourceLocation.parse(texRlStr);
                        } catch (Exception e) {
                            LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to parse map_Kd: " + texPath);
                        }
                    }
                }
            }

            if (!materials.isEmpty()) {
                LOGGER.info(LOG_PREFIX + " \u2705 Parsed " + materials.size() + " materials from " + mtlLocation);
            }

        } catch (Exception e) {
            LOGGER.fine(LOG_PREFIX + " Failed to parse MTL: " + mtlLocation + " - " + e.getMessage());
        }

        return materials;
    }

    /**
     * Opens a BufferedReader for an MTL file, checking config directory for imports first.
     */
    private static BufferedReader openReader(ResourceLocation rl) throws IOException {
        // Check config directory for imported files
        if ("objanim".equals(rl.getNamespace()) && rl.getPath() != null && rl.getPath().startsWith("import/")) {
            try {
                // For example, objanim:import/a/b.mtl maps to <config>/objanim/import/a/b.mtl. Any
                // failure here falls through to the resource manager.
                Path p = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(rl.getPath());
                File f = p.toFile();
                if (f.exists() && f.isFile()) {
                    LOGGER.fine(LOG_PREFIX + " Loading MTL from config import: " + rl);
                    return new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                LOGGER.fine(LOG_PREFIX + " Config import load failed for MTL " + rl);
            }
        }

        try {
            // This relies on the client Minecraft instance, so it only works client-side.
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            Resource res = rm.getResource(rl).orElse(null);
            if (res != null) {
                return new BufferedReader(new InputStreamReader(res.open(), StandardCharsets.UTF_8));
            }
            // This is thrown inside the try so it is logged as a warning like other failures, then
            // rethrown to the caller.
            throw new FileNotFoundException(rl.toString());
        } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " \u274c Failed to open MTL reader for " + rl + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * Extracts the folder path from a file path
     * Example: "models/entity/Pteranodon/Pteranodon.mtl" -> "models/entity/Pteranodon/"
     */
    private static String getFolderPath(String filePath) {
        int lastSlash = filePath.lastIndexOf('/');
        // A path with no slash gives "", so textures resolve from the namespace root.
        return lastSlash >= 0 ? filePath.substring(0, lastSlash + 1) : "";
    }
}
