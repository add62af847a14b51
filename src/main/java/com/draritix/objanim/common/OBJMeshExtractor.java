/*
 * Reads an OBJ text stream once and splits it into named meshes. Each mesh records its material
 * and the inclusive range of 'v' position lines that came after its group or object line.
 * extractMeshes gets the stream from openReader, which tries a file under the config directory
 * before the game's resource manager. It then fills an OBJMeshData whose list and name map share
 * indices. setMeshTexture and applyMTLTextures work on that result afterwards, writing
 * overrideTexture, and whichever runs last wins for a mesh.
 */
package com.draritix.objanim.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Extracts meshes and their properties from OBJ files.
 * 
 * Supports per-mesh texture overrides, either set directly
 * or taken from MTL material textures.
 */
public class OBJMeshExtractor {
    private static final Logger LOGGER = Logger.getLogger(OBJMeshExtractor.class.getName());
    private static final String LOG_PREFIX = "[MeshExtractor]";

    public static class Mesh {
        public String name;
        public String materialName;
        /**
         * Indices count 'v' lines from zero across the whole file, not per mesh.
         */
        public int vertexStart;      // First vertex index
        /**
         * Inclusive; a mesh with no vertices ends at vertexStart - 1, so its vertexCount comes out
         * as 0.
         */
        public int vertexEnd;        // Last vertex index
        /**
         * Stays 0 until the mesh is finalized by the next group line or the end of the file.
         */
        public int vertexCount;      // Number of vertices
        public ResourceLocation overrideTexture; // Optional texture override

        public Mesh(String name) {
            this.name = name;
            this.vertexStart = 0;
            this.vertexEnd = 0;
        }

        @Override
        public String toString() {
            return String.format("Mesh[%s, mat=%s, v:%d-%d (%d verts), tex=%s]",
                name, materialName, vertexStart, vertexEnd, vertexCount,
                overrideTexture != null ? overrideTexture : "none");
        }
    }

    public static class OBJMeshData {
        public String filename;
        public List<Mesh> meshes = new ArrayList<>();
        /**
         * Maps a name to its index in meshes; a repeated name adds another mesh to the list, but
         * the map keeps only the latest index.
         */
        public Map<String, Integer> meshNameMap = new LinkedHashMap<>();

        public Mesh getMesh(String name) {
            Integer idx = meshNameMap.get(name);
            // Returns null for an unknown name.
            return idx != null ? meshes.get(idx) : null;
        }

        public List<Mesh> getMeshesByMaterial(String materialName) {
            List<Mesh> result = new ArrayList<>();
            for (Mesh m : meshes) {
                // Called on the argument, so a null materialName throws instead of matching meshes
                // that have no material.
                if (materialName.equals(m.materialName)) {
                    result.add(m);
                }
            }
            return result;
        }
    }

    /**
     * Extract all meshes from an OBJ file
     */
    public static OBJMeshData extractMeshes(ResourceLocation objLocation) {
        OBJMeshData data = new OBJMeshData();
        data.filename = objLocation.getPath();

        try (BufferedReader reader = openReader(objLocation)) {
            String line;
            String currentMesh = "default";
            String currentMaterial = null;
            int vertexCount = 0;
            // Always equals data.meshes.size(), so meshIndex - 1 is the previous mesh.
            int meshIndex = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // Group/object
                if (line.startsWith("g ") || line.startsWith("o ")) {
                    // The rest of the trimmed line becomes the name, inner spaces included.
                    String meshName = line.substring(2).trim();
                    
                    // Finalize previous mesh
                    if (meshIndex > 0) {
                        Mesh prevMesh = data.meshes.get(meshIndex - 1);
                        // Example: with start 0 and 8 'v' lines read so far, end is 7 and the
                        // count is 8.
                        prevMesh.vertexEnd = vertexCount - 1;
                        prevMesh.vertexCount = prevMesh.vertexEnd - prevMesh.vertexStart + 1;
                    }

                    Mesh newMesh = new Mesh(meshName);
                    newMesh.vertexStart = vertexCount;
                    // Inherits the last usemtl seen, which may be null or may come from an earlier
                    // group.
                    newMesh.materialName = currentMaterial;
                    data.meshes.add(newMesh);
                    data.meshNameMap.put(meshName, meshIndex);
                    
                    currentMesh = meshName;
                    meshIndex++;
                }
                // Material
                else if (line.startsWith("usemtl ")) {
                    currentMaterial = line.substring(7).trim();
                    if (!data.meshes.isEmpty()) {
                        // A later usemtl inside the same group replaces the group's material, so
                        // only the last one per mesh is kept.
                        data.meshes.get(data.meshes.size() - 1).materialName = currentMaterial;
                    }
                }
                // Vertices
                else if (line.startsWith("v ")) {
                    // The trailing space keeps vt and vn lines out of the count; faces are not
                    // examined.
                    vertexCount++;
                }
            }

            // Finalize last mesh
            if (!data.meshes.isEmpty()) {
                Mesh lastMesh = data.meshes.get(data.meshes.size() - 1);
                lastMesh.vertexEnd = vertexCount - 1;
                lastMesh.vertexCount = lastMesh.vertexEnd - lastMesh.vertexStart + 1;
            }

            // If no groups found, create default mesh
            if (data.meshes.isEmpty()) {
                // Without any g or o lines, one mesh covers every vertex; an empty file gives end
                // -1 and count 0.
                Mesh defaultMesh = new Mesh("default");
                defaultMesh.vertexStart = 0;
                defaultMesh.vertexEnd = vertexCount - 1;
                defaultMesh.vertexCount = vertexCount;
                defaultMesh.materialName = currentMaterial;
                data.meshes.add(defaultMesh);
                data.meshNameMap.put("default", 0);
            }

            LOGGER.info(LOG_PREFIX + " ✅ Extracted " + data.meshes.size() + " meshes from " + data.filename);
            if (!data.meshes.isEmpty()) {
                for (Mesh m : data.meshes) {
                    LOGGER.fine(LOG_PREFIX + "   " + m);
                }
            }

        } catch (Exception e) {
            // Any failure, including a failed open, is only logged. The caller gets whatever
            // meshes were read before it, and the last of them keeps an unfinalized range.
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to extract meshes from " + objLocation + ": " + e.getMessage());
        }

        return data;
    }

    /**
     * Assign texture to specific mesh
     */
    public static void setMeshTexture(OBJMeshData data, String meshName, ResourceLocation textureOverride) {
        Mesh mesh = data.getMesh(meshName);
        if (mesh != null) {
            // Passing null clears an existing override.
            mesh.overrideTexture = textureOverride;
            LOGGER.fine(LOG_PREFIX + " Set texture override for mesh '" + meshName + "' -> " + textureOverride);
        } else {
            LOGGER.warning(LOG_PREFIX + " ❌ Mesh not found: " + meshName);
        }
    }

    /**
     * Apply MTL material textures to their meshes
     */
    public static void applyMTLTextures(OBJMeshData data, Map<String, ResourceLocation> mtlTextures) {
        int applied = 0;
        for (Mesh mesh : data.meshes) {
            // Meshes with no material, or with a material missing from the map, keep their current
            // override.
            if (mesh.materialName != null && mtlTextures.containsKey(mesh.materialName)) {
                mesh.overrideTexture = mtlTextures.get(mesh.materialName);
                applied++;
            }
        }
        LOGGER.fine(LOG_PREFIX + " Applied MTL textures to " + applied + " meshes");
    }

    // ═══════════════════════════════════════════════════════════════════
    // Utilities
    // ═══════════════════════════════════════════════════════════════════

    private static BufferedReader openReader(ResourceLocation rl) throws IOException {
        // Try config import
        if ("objanim".equals(rl.getNamespace()) && rl.getPath() != null && 
            rl.getPath().startsWith("import/")) {
            try {
                // The resource path already starts with import/, so the file lives at
                // config/objanim/import/....
                Path p = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(rl.getPath());
                File f = p.toFile();
                if (f.exists() && f.isFile()) {
                    return new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // Any failure here falls through to the resource manager lookup.
                LOGGER.fine(LOG_PREFIX + " Config import load failed for " + rl);
            }
        }

        // Try resource manager
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // An empty Optional becomes FileNotFoundException, so a missing resource goes through
            // the same catch as other errors.
            Resource res = rm.getResource(rl).orElse(null);
            if (res == null) {
                throw new FileNotFoundException(rl.toString());
            }
            return new BufferedReader(new InputStreamReader(
                res.open(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to open OBJ: " + rl);
            // Rethrown after logging, so extractMeshes still sees the failure and returns its
            // empty result.
            throw e;
        }
    }
}
