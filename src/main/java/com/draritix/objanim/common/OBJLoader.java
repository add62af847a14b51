/*
 * Turns Wavefront OBJ geometry, with MTL materials and NeoForge JSON model wrappers, into OBJModel
 * triangle lists. loadStrict and loadWithMTLOrFallback drive loadInternal. loadInternal sends
 * objanim:import/ paths to loadFromFile, which reads them from the config folder, and reads
 * everything else through the resource manager in two passes over the OBJ: first for material
 * libraries and render hints, then for geometry. Textures come from MTL map_Kd entries, model JSON
 * texture maps and TextureBindingManager bindings, and the choices are seeded back into
 * TextureBindingManager per OBJ and per part. A thread-local strict flag decides whether
 * loadFailure throws or returns the debug cube, while UPDATED_MTL_KA keeps default Ka colors per
 * MTL across loads.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.client.ImportedTextureManager;
import com.draritix.objanim.common.animation.LoadResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

public class OBJLoader {

    private static final Logger LOGGER = Logger.getLogger(OBJLoader.class.getName());
    // Store MTL Ka colors per ResourceLocation (used when updating model)
    private static final Map<ResourceLocation, Map<String, float[]>> UPDATED_MTL_KA = new ConcurrentHashMap<>();
    /**
     * Per-thread flag read only by loadFailure. It is true while loadStrict runs on this thread,
     * so failures deep inside loadInternal or loadFromFile throw StrictLoadFailure instead of
     * quietly returning the debug cube. The false default keeps direct callers on the cube path.
     */
    private static final ThreadLocal<Boolean> STRICT_LOAD = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Used only as a template: recordUpdatedMtlKa stores a clone per material, so the stored maps
     * never share this array or each other's arrays.
     */
    private static final float[] DEFAULT_KA = new float[]{0.1f, 0.1f, 0.1f};
    
    static {
        // With the level at WARNING, the many info and fine messages in this class are dropped and
        // only warning and severe lines are emitted, unless the level is lowered again.
        LOGGER.setLevel(Level.WARNING);
    }

    /**
     * Record a set of material names seen in an MTL file.
     * Each material name is stored with a default gray Ka.
     */
    public static void recordUpdatedMtlKa(ResourceLocation mtl, Collection<String> materials) {
        // Null or empty input returns at once and leaves any earlier entry for this MTL in place.
        if (mtl == null || materials == null || materials.isEmpty()) return;
        // A fresh map is built per call and put under the MTL key, so a later call replaces the
        // whole material set for that MTL rather than merging into it.
        Map<String, float[]> m = new HashMap<>();
        for (String s : materials) {
            // Null or empty names are skipped; if every name is skipped, the guard below stores
            // nothing and the earlier entry survives.
            if (s == null || s.isEmpty()) continue;
        // Default Ka for newly seen materials in updated MTLs.
        m.put(s, DEFAULT_KA.clone());
        }
        if (!m.isEmpty()) UPDATED_MTL_KA.put(mtl, m);
    }

    /**
     * Return updated Ka map for a given MTL ResourceLocation (may be null).
     */
    public static Map<String, float[]> getUpdatedMtlKa(ResourceLocation mtl) {
        // Returns null both when the MTL was never recorded and when its map is empty. Otherwise
        // it returns a read-only view, but the float arrays inside are the stored ones, so writing
        // into an array changes the shared Ka value.
        Map<String, float[]> m = UPDATED_MTL_KA.get(mtl);
        return (m == null || m.isEmpty()) ? null : Collections.unmodifiableMap(m);
    }

    /**
     * Open an appropriate Reader for the given resource.
     * - If the resource points to imported config files under objanim:import/,
     *   prefer reading from the external config directory.
     * - Otherwise, load from the client resource manager.
     */
    private static BufferedReader openReader(ResourceLocation rl) throws IOException {
        // Prefer config path for imported assets if available
        if ("objanim".equals(rl.getNamespace()) && rl.getPath() != null && rl.getPath().startsWith("import/")) {
            try {
                // The whole resource path is appended under <config>/objanim, so
                // objanim:import/cars/a.obj is looked for at config/objanim/import/cars/a.obj.
                Path p = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(rl.getPath());
                // Only the last path segment is matched ignoring case; folders must match exactly.
                File f = resolveCaseInsensitiveFile(p);
                // A missing file, a directory, or any exception caught below falls through to the
                // resource manager, so an import path can still be served by a resource pack.
                if (f.exists() && f.isFile()) {
                    LOGGER.fine("Loading from config import: " + rl);
                    // The caller owns the returned reader and must close it; UTF-8 is used
                    // whatever the platform default is.
                    FileInputStream fis = new FileInputStream(f);
                    return new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                LOGGER.fine("Config import load failed for " + rl + ", falling back to resource: " + e.getMessage());
            }
        }
        // Resource-pack or mod asset
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // An absent resource becomes FileNotFoundException so callers handle it like any other IO
        // failure.
        Resource res = rm.getResource(rl).orElse(null);
        if (res == null) throw new FileNotFoundException(rl.toString());
        InputStream is;
        try {
            is = res.open();
        } catch (Exception e) {
            throw new IOException("Failed to open resource: " + rl, e);
        }
        // If building the reader throws, the already opened stream is closed before the exception
        // is rethrown, so it is not left open.
        try {
            return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (Exception e) {
            is.close();
            throw e;
        }
    }

    /**
     * Returns the exact path when it exists. Otherwise it lists the parent folder and returns a
     * child whose name equals the target ignoring case, such as Model.OBJ for model.obj. A missing
     * parent, a listing error or no match all return the exact File, whose exists() is then false
     * for the caller.
     */
    private static File resolveCaseInsensitiveFile(Path path) {
        File exact = path.toFile();
        if (exact.exists()) return exact;
        Path parent = path.getParent();
        Path fileName = path.getFileName();
        if (parent == null || fileName == null || !Files.isDirectory(parent)) return exact;
        String target = fileName.toString();
        // Files.list keeps a directory handle open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> children = Files.list(parent)) {
            return children
                .filter(child -> child.getFileName() != null && child.getFileName().toString().equalsIgnoreCase(target))
                .findFirst()
                .map(Path::toFile)
                .orElse(exact);
        } catch (Exception ignored) {
            return exact;
        }
    }

    private static String sanitizeResourcePath(String path) {
        if (path == null) return "";
        String lower = path.toLowerCase(Locale.ROOT).replace('\\', '/').replace(' ', '_');
        StringBuilder out = new StringBuilder(lower.length());
        boolean lastSlash = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '/' || c == '_' || c == '-' || c == '.';
            char next = ok ? c : '_';
            if (next == '/') {
                if (lastSlash) continue;
                lastSlash = true;
            } else {
                lastSlash = false;
            }
            out.append(next);
        }
        return out.toString();
    }

    /**
     * Maps a JSON render_type string to a RenderMode with substring tests in a fixed order.
     * cutout_mipped has to be tested before plain cutout because both contain "cutout":
     * "minecraft:cutout_mipped" gives CUTOUT, "minecraft:cutout" gives CUTOUT_NOCULL. The solid
     * and translucent tests need the exact bare word unless the text holds "opaque", "alpha" or
     * "transparent". Unmatched text returns def, or CUTOUT_NOCULL when def is null.
     */
    private static OBJModel.RenderMode mapRenderTypeToMode(String s, OBJModel.RenderMode def) {
        if (s == null) return def;
        // Trimming, lowercasing and turning spaces into underscores lets "Cutout Mipped" match as
        // cutout_mipped.
        String k = s.trim().toLowerCase(Locale.ROOT);
        k = k.replace(' ', '_');
        if (k.contains("cutout_mipped")) return OBJModel.RenderMode.CUTOUT;
        if (k.equals("cutout") || k.contains("cutout")) return OBJModel.RenderMode.CUTOUT_NOCULL;
        if (k.equals("solid") || k.contains("opaque")) return OBJModel.RenderMode.SOLID;
        if (k.equals("translucent") || k.contains("alpha") || k.contains("transparent")) return OBJModel.RenderMode.TRANSLUCENT;
        return def != null ? def : OBJModel.RenderMode.CUTOUT_NOCULL;
    }


    /**
     * Load OBJ model from file system (for importing custom models
     * from config/objanim/import/)
     */
    public static OBJModel loadFromFile(String absolutePath, String mtlPath) {
        try {
            // Loads an OBJ straight from disk. When mtlPath names an existing file it is parsed
            // before the OBJ, so its materials are in place before any face is read. The OBJ name
            // itself is matched ignoring case.
            File objFile = resolveCaseInsensitiveFile(new File(absolutePath).toPath());
            if (!objFile.exists()) {
                LOGGER.warning("OBJ file not found: " + absolutePath);
                return loadFailure("OBJ file not found: " + absolutePath, null);
            }

            LOGGER.info("[OBJLoader] Loading OBJ from file: " + absolutePath);
            // The OBJ's folder is the base for mtllib names and for texture lookups inside MTL
            // files.
            File parentDir = objFile.getParentFile();
            
            OBJModel model = new OBJModel();
            // Default imported model to cutout (no culling)
            model.setRenderMode(OBJModel.RenderMode.CUTOUT_NOCULL);
            
            List<float[]> verts = new ArrayList<>();
            List<float[]> uvs = new ArrayList<>();
            List<float[]> normals = new ArrayList<>();
            // Faces before any g or o line are placed in part "default", which the check after the
            // loop also adds to the parts list.
            String currentPart = "default";
            String currentMaterial = null;
            String mtlLibFile = null;
            
            // Load MTL file if specified
            Map<String, ResourceLocation> materialTextures = new HashMap<>();
            
            if (mtlPath != null) {
                File mtlFile = new File(mtlPath);
                if (mtlFile.exists()) {
                    parseMTLFileToResourceLocations(mtlFile, materialTextures, parentDir);
                    LOGGER.info("[OBJLoader] Loaded " + materialTextures.size() + " materials from MTL");
                }
            }

            // Parse OBJ file
            int faceCount = 0;
            int triangleCount = 0;
            
            try (BufferedReader reader = new BufferedReader(new FileReader(objFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    if (line.startsWith("mtllib ")) {
                        mtlLibFile = line.substring(7).trim();
                        // Once materialTextures holds any entry, from mtlPath or an earlier
                        // mtllib, further mtllib lines are recorded but not parsed. An MTL that
                        // mapped no texture leaves the map empty, so the next mtllib line is still
                        // tried.
                        if (materialTextures.isEmpty()) {
                            // The library name is resolved against the OBJ's folder, with its last
                            // segment matched ignoring case.
                            File mtlFile = resolveCaseInsensitiveFile(new File(parentDir, mtlLibFile).toPath());
                            if (mtlFile.exists()) {
                                parseMTLFileToResourceLocations(mtlFile, materialTextures, parentDir);
                                LOGGER.info("[OBJLoader] Loaded " + materialTextures.size() + " materials from referenced MTL");
                            }
                        }
                    } else if (line.startsWith("v ")) {
                        // Vertex position
                        String[] parts = line.split("\\s+");
                        // X and Y are negated and Z kept, so (1, 2, 3) is stored as (-1, -2, 3);
                        // loadInternal keeps positions as written. A v line with fewer than three
                        // numbers is dropped, which shifts the index of every later vertex.
                        if (parts.length >= 4) {
                            verts.add(new float[]{
                                -Float.parseFloat(parts[1]),
                                -Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])
                            });
                        }
                    } else if (line.startsWith("vt ")) {
                        // UV coordinate
                        String[] parts = line.split("\\s+");
                        // V is flipped to 1 - v, so (0.25, 0.25) is stored as (0.25, 0.75).
                        if (parts.length >= 3) {
                            uvs.add(new float[]{
                                Float.parseFloat(parts[1]),
                                1.0f - Float.parseFloat(parts[2])
                            });
                        }
                    } else if (line.startsWith("vn ")) {
                        // Vertex normal
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 4) {
                            normals.add(new float[]{
                                Float.parseFloat(parts[1]),
                                Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])
                            });
                        }
                    } else if (line.startsWith("g ") || line.startsWith("o ")) {
                        // Each g or o name is added to the model's parts and becomes the part name
                        // for the faces that follow.
                        currentPart = line.substring(2).trim();
                        if (currentPart.isEmpty()) currentPart = "default";
                        model.getParts().add(currentPart);
                    } else if (line.startsWith("usemtl ")) {
                        // usemtl only selects the texture for following faces; it never starts a
                        // new part.
                        currentMaterial = line.substring(7).trim();
                        // ✅ Don't add material parts separately - treat as single part
                    } else if (line.startsWith("f ")) {
                        // Face definition - parse and add to model
                        faceCount++;
                        // Triangles are counted as the change in the model's triangle list around
                        // each face, so a face that adds nothing, such as one with fewer than
                        // three vertices or a bad index, still counts as a face but adds zero
                        // triangles.
                        int trisBefore = getTriangleCount(model);
                        parseFaceAndAddToModel(line, verts, uvs, normals, currentMaterial, materialTextures, currentPart, model);
                        int trisAfter = getTriangleCount(model);
                        triangleCount += (trisAfter - trisBefore);
                    }
                }
            }

            // Ensure at least one default part
            if (model.getParts().isEmpty()) {
                // Makes sure a "default" part exists when the OBJ has no g or o lines, matching
                // the name the faces were given.
                model.getParts().add("default");
            }

            // Always use smooth shading.
            model.computeSmoothNormals(true);
            LOGGER.info("[OBJLoader] ✅ Applied smooth shading to model");

            LOGGER.info("[OBJLoader] ✅ Loaded model: " + verts.size() + " vertices, " + uvs.size() 
                + " UVs, " + normals.size() + " normals, " + faceCount + " faces, " 
                + triangleCount + " triangles, " + model.getParts().size() + " parts, " 
                + materialTextures.size() + " materials");
            return model;

        } catch (Exception e) {
            // Any exception, including a StrictLoadFailure thrown above for a missing file, lands
            // here. loadFailure then either throws a new strict failure with this one as its cause
            // or returns the debug cube.
            LOGGER.severe("Failed to load OBJ from file: " + absolutePath + " - " + e.getMessage());
            e.printStackTrace();
            return loadFailure("Failed to load OBJ from file: " + absolutePath, e);
        }
    }

    /**
     * Get triangle count from model by checking its size
     */
    private static int getTriangleCount(OBJModel model) {
        // Reads OBJModel's private tris list by reflection and returns its size. Any failure, such
        // as a missing field or a value that is not a List, returns 0, and the per-face triangle
        // counts in loadFromFile then all become 0.
        try {
            Field trisField = OBJModel.class.getDeclaredField("tris");
            trisField.setAccessible(true);
            List<?> tris = (List<?>) trisField.get(model);
            return tris != null ? tris.size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parse a face line and add triangles to model
     */
    private static void parseFaceAndAddToModel(String line, List<float[]> verts, List<float[]> uvs,
                                               List<float[]> normals, String material,
                                               Map<String, ResourceLocation> materialTextures, String partName,
                                               OBJModel model) {
        try {
            String[] tokens = line.trim().split("\\s+");
            // Fewer than three vertex tokens cannot form a triangle, so the face is ignored
            // without a warning.
            if (tokens.length < 4) return;

            // Parse vertices (f v/vt/vn ...)
            List<int[]> indices = new ArrayList<>();
            for (int i = 1; i < tokens.length; i++) {
                String[] parts = tokens[i].split("/");

                // Indices are read as 1-based and moved to 0-based. An empty vt or vn slot, as in
                // 5//2, becomes -1. A negative (relative) index also ends below zero and takes the
                // defaults below.
                int vi = Integer.parseInt(parts[0]) - 1;
                int ti = (parts.length > 1 && !parts[1].isEmpty()) ? Integer.parseInt(parts[1]) - 1 : -1;
                int ni = (parts.length > 2 && !parts[2].isEmpty()) ? Integer.parseInt(parts[2]) - 1 : -1;

                indices.add(new int[]{vi, ti, ni});
            }

            // Texture for material, or the placeholder texture if none is mapped
            ResourceLocation tex = null;
            // A material that no MTL mapped, or a face before any usemtl, leaves tex null and gets
            // the placeholder texture.
            if (material != null && materialTextures.containsKey(material)) {
                tex = materialTextures.get(material);
            }
            if (tex == null) {
                tex = ResourceLocation.parse("objanim:textures/entity/cube_front.png");
            }

            // Triangulate (fan triangulation)
            for (int i = 0; i < indices.size() - 2; i++) {
                int[] idx0 = indices.get(0);
                int[] idx1 = indices.get(i + 1);
                int[] idx2 = indices.get(i + 2);

                // An out-of-range vertex index becomes the origin and a missing UV becomes (0, 0),
                // so a bad index distorts the face instead of dropping it.
                float[] v0 = (idx0[0] >= 0 && idx0[0] < verts.size()) ? verts.get(idx0[0]) : new float[]{0,0,0};
                float[] v1 = (idx1[0] >= 0 && idx1[0] < verts.size()) ? verts.get(idx1[0]) : new float[]{0,0,0};
                float[] v2 = (idx2[0] >= 0 && idx2[0] < verts.size()) ? verts.get(idx2[0]) : new float[]{0,0,0};

                float[] uv0 = (idx0[1] >= 0 && idx0[1] < uvs.size()) ? uvs.get(idx0[1]) : new float[]{0,0};
                float[] uv1 = (idx1[1] >= 0 && idx1[1] < uvs.size()) ? uvs.get(idx1[1]) : new float[]{0,0};
                float[] uv2 = (idx2[1] >= 0 && idx2[1] < uvs.size()) ? uvs.get(idx2[1]) : new float[]{0,0};

                // Each missing normal stays null, which sends the whole triangle to addTriangle;
                // per-vertex normals are used only when all three corners have one.
                float[] n0 = (idx0[2] >= 0 && idx0[2] < normals.size()) ? normals.get(idx0[2]) : null;
                float[] n1 = (idx1[2] >= 0 && idx1[2] < normals.size()) ? normals.get(idx1[2]) : null;
                float[] n2 = (idx2[2] >= 0 && idx2[2] < normals.size()) ? normals.get(idx2[2]) : null;

                // ✅ Use addTriangleWithNormals if normals exist, otherwise use addTriangle
                if (n0 != null && n1 != null && n2 != null) {
                    model.addTriangleWithNormals(v0, uv0, n0, v1, uv1, n1, v2, uv2, n2, tex, partName);
                } else {
                    model.addTriangle(v0, uv0, v1, uv1, v2, uv2, tex, partName);
                }
            }
        } catch (Exception e) {
            // A non-numeric index such as f 1 a 3 throws while indices are parsed, before any
            // triangle is added. The face is then skipped with a warning and the file keeps
            // loading.
            LOGGER.warning("Failed to parse face: " + line + " - " + e.getMessage());
        }
    }

    /**
     * Parse MTL file and extract material textures as ResourceLocations
     * Uses ImportedTextureManager to properly resolve user-imported textures
     */
    private static void parseMTLFileToResourceLocations(File mtlFile, Map<String, ResourceLocation> materialTextures, File textureDir) {
        try (BufferedReader reader = new BufferedReader(new FileReader(mtlFile))) {
            String currentMaterial = null;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                if (line.startsWith("newmtl ")) {
                    // Each newmtl sets the target material; a map_Kd line before any newmtl is
                    // ignored.
                    currentMaterial = line.substring(7).trim();
                } else if (line.startsWith("map_Kd ") && currentMaterial != null) {
                    // Everything after map_Kd counts as the path, option flags included; only a
                    // surrounding pair of double quotes is removed.
                    String texturePath = line.substring(7).trim();
                    // Remove quotes if present
                    if (texturePath.startsWith("\"") && texturePath.endsWith("\"")) {
                        texturePath = texturePath.substring(1, texturePath.length() - 1);
                    }
                    // Resolve texture relative to the texture directory, then as given, then next to the MTL file
                    File textureFile = resolveCaseInsensitiveFile(new File(textureDir, texturePath).toPath());
                    if (!textureFile.exists()) {
                        textureFile = resolveCaseInsensitiveFile(new File(texturePath).toPath());
                    }
                    if (!textureFile.exists()) {
                        textureFile = resolveCaseInsensitiveFile(new File(mtlFile.getParentFile(), texturePath).toPath());
                    }
                    if (!textureFile.exists()) {
                        String fileName = new File(texturePath).getName();
                        textureFile = resolveCaseInsensitiveFile(new File(textureDir, fileName).toPath());
                    }
                    if (textureFile.exists()) {
                        // Detect category from file path
                        String category = detectCategoryFromPath(textureFile);
                        ImportedTextureId.Identity importedTextureId = ImportedTextureId.forFile(textureFile, category);
                        String texAbsPath = importedTextureId.canonicalPath().toString();

                        // Register file and bind to GL alias; fallback to stable alias if init/register isn't ready
                        ResourceLocation texLoc = null;
                        // Registration may throw, for instance when the texture manager is not
                        // ready. Throwable is caught so the MTL keeps loading and the alias below
                        // is used instead.
                        try {
                            ImportedTextureManager.init();
                            texLoc = ImportedTextureManager.registerTextureFromFile(textureFile, category);
                        } catch (Throwable t) {
                            LOGGER.fine("[OBJLoader] ImportedTextureManager not ready: " + t.getMessage());
                        }
                        // The alias-to-file binding is written whether or not registration worked,
                        // so the alias used as a fallback location can still be resolved to the
                        // file.
                        String importedKey = importedTextureId.canonicalAlias();
                        TextureBindingManager.set(importedKey, texAbsPath);
                        if (texLoc == null) {
                            texLoc = ResourceLocation.parse(importedKey);
                        }

                        // A later map_Kd for the same material replaces this entry, so the last
                        // one in the file wins.
                        materialTextures.put(currentMaterial, texLoc);
                        LOGGER.info("[OBJLoader] Material '" + currentMaterial + "' → texture: " + texturePath + " -> " + texLoc + " (abs: " + texAbsPath + ")");
                    } else {
                        LOGGER.warning("[OBJLoader] Texture not found for material '" + currentMaterial + "': " + texturePath);
                    }
                }
            }
        } catch (Exception e) {
            // Any IO or parse error stops reading this MTL but keeps the entries already put into
            // materialTextures.
            LOGGER.warning("Failed to parse MTL file: " + mtlFile.getAbsolutePath() + " - " + e.getMessage());
        }
    }

    /**
     * Parse MTL file and extract material textures
     */
    private static void parseMTLFile(File mtlFile, Map<String, String> materialTextures, File textureDir) {
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(mtlFile))) {
            String currentMaterial = null;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                if (line.startsWith("newmtl ")) {
                    currentMaterial = line.substring(7).trim();
                } else if (line.startsWith("map_Kd ") && currentMaterial != null) {
                    String texturePath = line.substring(7).trim();
                    // Remove quotes if present
                    if (texturePath.startsWith("\"") && texturePath.endsWith("\"")) {
                        texturePath = texturePath.substring(1, texturePath.length() - 1);
                    }
                    materialTextures.put(currentMaterial, texturePath);
                    LOGGER.info("Found texture " + texturePath + " for material " + currentMaterial);
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to parse MTL file: " + mtlFile.getAbsolutePath() + " - " + e.getMessage());
        }
    }

    /**
     * Detect texture category from file path
     */
    private static String detectCategoryFromPath(File file) {
        // Tests run in a fixed order on the lowercased absolute path, so /x/block/entity/a.png
        // gives "entity" because entity is checked first. Only whole folder names between slashes
        // match; a name with none of them gives "other".
        if (file == null) return "other";
        
        String path = file.getAbsolutePath().toLowerCase().replace('\\', '/');
        
        if (path.contains("/entity/")) return "entity";
        if (path.contains("/block/")) return "block";
        if (path.contains("/item/")) return "item";
        if (path.contains("/custommodels/")) return "custommodels";
        
        return "other";
    }

    public static LoadResult<OBJModel> loadStrict(ResourceLocation rl) {
        // A null location fails at once without touching the strict flag.
        if (rl == null) return LoadResult.failure("OBJ resource is null", null);
        // The earlier value is saved so a nested strict call, on finishing, leaves an outer strict
        // load still strict.
        boolean previous = Boolean.TRUE.equals(STRICT_LOAD.get());
        STRICT_LOAD.set(true);
        try {
            OBJModel model = loadInternal(rl);
            // A load that ends with no triangles also fails. One case: a JSON with no neoforge:obj
            // node is then read as OBJ text, which yields no faces.
            if (model == null || model.getTriangleCount() <= 0) {
                return LoadResult.failure("OBJ contains no renderable triangles: " + rl, null);
            }
            return LoadResult.success(model);
        } catch (StrictLoadFailure failure) {
            return LoadResult.failure(failure.getMessage(), failure.getCause());
        } catch (RuntimeException | LinkageError failure) {
            // Errors that were not turned into StrictLoadFailure, such as a LinkageError from a
            // class that cannot load, are reported as failures too.
            return LoadResult.failure("OBJ strict load failed: " + rl + ": " + failure.getMessage(), failure);
        } finally {
            // remove() is used rather than set(false) so the thread-local entry is dropped when no
            // outer strict load is active.
            if (previous) {
                STRICT_LOAD.set(true);
            } else {
                STRICT_LOAD.remove();
            }
        }
    }

    /**
     * Returns the strictly loaded model, or a fresh debug cube for any failure, including a model
     * with zero triangles.
     */
    public static OBJModel loadWithMTLOrFallback(ResourceLocation rl) {
        LoadResult<OBJModel> loaded = loadStrict(rl);
        return loaded.success() ? loaded.value() : debugCube();
    }

    private static OBJModel loadInternal(ResourceLocation rl) {
        try {
            // ✅ Special handling for imported model files (objanim:import/...)
            if ("objanim".equals(rl.getNamespace()) &&
                rl.getPath() != null &&
                rl.getPath().startsWith("import/")) {

                // Try to load directly from config directory
                try {
                    // Only objanim:import/ paths are tried on disk. When the file is not there,
                    // control continues to the resource manager code below with the same location.
                    Path importPath = FMLPaths.CONFIGDIR.get()
                        .resolve("objanim")
                        .resolve(rl.getPath());

                    File objFile = resolveCaseInsensitiveFile(importPath);

                    if (objFile.exists() && objFile.isFile()) {
                        LOGGER.info("[OBJLoader] Loading import model from config: " + objFile.getAbsolutePath());

                        // Try to find MTL file
                        String mtlPath = null;
                        // The MTL is looked for only beside a file whose name ends in lowercase
                        // .obj, as <base>.mtl, so car.obj looks for car.mtl; the case-insensitive
                        // lookup also accepts Car.MTL.
                        String baseName = objFile.getName();
                        if (baseName.endsWith(".obj")) {
                            String mtlName = baseName.substring(0, baseName.length() - 4) + ".mtl";
                            File mtlFile = resolveCaseInsensitiveFile(new File(objFile.getParentFile(), mtlName).toPath());
                            if (mtlFile.exists()) {
                                mtlPath = mtlFile.getAbsolutePath();
                            }
                        }

                        // Use loadFromFile for imports
                        return loadFromFile(objFile.getAbsolutePath(), mtlPath);
                    }
                } catch (StrictLoadFailure failure) {
                    // Strict failures from loadFromFile are rethrown so the warning below does not
                    // swallow them; any other exception is logged and resource loading is tried
                    // instead.
                    throw failure;
                } catch (Exception importEx) {
                    LOGGER.warning("[OBJLoader] Failed to load import model: " + rl + " - " + importEx.getMessage());
                }
            }

            // ===== RESOURCE-BASED LOADING (for pack assets) =====
            ResourceManager rm = Minecraft.getInstance().getResourceManager();

            // If the location points to a JSON model, resolve the real OBJ
            Map<String, ResourceLocation> jsonDirectTextures = new HashMap<>();
            // Starts at CUTOUT. The top-level JSON render_type, then the referenced node's
            // render_type, then translucency in any MTL may replace it in that order, so an MTL
            // with d below 0.999 wins over any JSON hint.
            OBJModel.RenderMode renderModeHint = OBJModel.RenderMode.CUTOUT;
            Resource res = rm.getResource(rl).orElse(null);
            if (res == null) {
                // A missing resource fails before any parsing is attempted.
                return loadFailure("OBJ resource is missing: " + rl, null);
            }

            // A .json location is unwrapped to the OBJ it references; any other path is read as
            // OBJ text directly.
            if (rl.getPath().endsWith(".json")) {
                try (InputStream is = res.open();
                     InputStreamReader rdr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(rdr);
                    if (root != null && root.isJsonObject()) {
                        JsonObject jobj = root.getAsJsonObject();
                        // Map top-level render_type if present
                        if (jobj.has("render_type") && jobj.get("render_type").isJsonPrimitive()) {
                            renderModeHint = mapRenderTypeToMode(jobj.get("render_type").getAsString(), renderModeHint);
                        }

                        // Walk to find neoforge:obj reference anywhere in JSON tree
                        AtomicReference<JsonObjRef> ref = new AtomicReference<>();
                        // An anonymous class rather than a lambda, because the walker calls its
                        // own accept on child nodes.
                        Consumer<JsonObject> walker = new Consumer<>() {
                            @Override public void accept(JsonObject node) {
                                if (node == null) return;
                                try {
                                    // Only the first neoforge:obj node is kept. Each node is
                                    // checked before its children, in JSON member order, and the
                                    // walk goes on after a match without replacing it.
                                    if (ref.get() == null && node.has("loader") && node.get("loader").isJsonPrimitive()) {
                                        String loader = node.get("loader").getAsString();
                                        if ("neoforge:obj".equals(loader) && node.has("model")) {
                                            JsonObjRef r = new JsonObjRef();
                                            r.model = node.get("model").getAsString();
                                            if (node.has("textures") && node.get("textures").isJsonObject()) {
                                                r.textures = node.getAsJsonObject("textures");
                                            }
                                            if (node.has("render_type") && node.get("render_type").isJsonPrimitive()) {
                                                r.renderType = node.get("render_type").getAsString();
                                            }
                                            ref.set(r);
                                        }
                                    }
                                } catch (Exception walkerRefEx) {
                                    LOGGER.fine("Error finding OBJ reference in JSON model: " + walkerRefEx.getMessage());
                                }
                                try {
                                    // Only a children value that is an object is walked; arrays
                                    // and other values are ignored.
                                    if (node.has("children") && node.get("children").isJsonObject()) {
                                        for (Map.Entry<String, JsonElement> e : node.getAsJsonObject("children").entrySet()) {
                                            if (e.getValue().isJsonObject()) accept(e.getValue().getAsJsonObject());
                                        }
                                    }
                                } catch (Exception walkerChildEx) {
                                    LOGGER.fine("Error recursing into JSON children: " + walkerChildEx.getMessage());
                                }
                            }
                        };
                        walker.accept(jobj);
                        if (ref.get() != null) {
                            JsonObjRef r = ref.get();
                            if (r.model != null) {
                                // Resolve OBJ resource id relative to this file's namespace
                                ResourceLocation objRl = r.model.contains(":") ? ResourceLocation.parse(r.model)
                                        : ResourceLocation.parse(rl.getNamespace() + ":" + r.model);
                                // A model value without a namespace is read in the JSON's
                                // namespace, so "models/obj/car.obj" inside mymod becomes
                                // mymod:models/obj/car.obj. From here on rl names the OBJ, so the
                                // MTL folder and every TextureBindingManager key use the OBJ path,
                                // not the JSON path.
                                rl = objRl; // dereference to the actual OBJ
                                res = rm.getResource(rl).orElse(null);
                                if (res == null) {
                                    return loadFailure("Referenced OBJ resource is missing: " + rl, null);
                                }

                                if (r.textures != null) {
                                    for (Map.Entry<String, JsonElement> te : r.textures.entrySet()) {
                                        String key = te.getKey();
                                        if (key != null && key.startsWith("#")) key = key.substring(1);
                                        String val = te.getValue().getAsString();
                                        ResourceLocation trl = resolveTextureStringToRL(rm, rl.getNamespace(), val);
                                        if (key != null && trl != null) {
                                            jsonDirectTextures.put(key, trl);
                                        }
                                    }
                                }
                                // The node's own render_type is applied after the top-level one
                                // and so takes precedence over it.
                                if (r.renderType != null) {
                                    renderModeHint = mapRenderTypeToMode(r.renderType, renderModeHint);
                                }
                            }
                        }
                    }
                } catch (Exception jsonParseEx) {
                    // If JSON parsing fails, treat rl as direct OBJ
                    LOGGER.fine("Failed to parse model JSON at " + rl + ": " + jsonParseEx.getMessage());
                }
            }

            // The folder keeps its trailing slash: models/obj/car.obj gives models/obj/, and
            // mtllib car.mtl then resolves to ns:models/obj/car.mtl. A path with no slash gives an
            // empty folder.
            String basePath = rl.getPath();
            int slash = basePath.lastIndexOf('/');
            String folder = (slash >= 0) ? basePath.substring(0, slash + 1) : "";
            String namespace = rl.getNamespace();

            // First pass: collect materials, MTL textures and translucency hints
            List<float[]> verts = new ArrayList<>();
            String currentPart = "";
            List<float[]> uvs = new ArrayList<>();
            String currentMtl = null;
            Map<String, ResourceLocation> mtlTextures = new HashMap<>();
            // Both sets collect across the whole OBJ and both passes. LinkedHashSet keeps
            // first-seen order and drops repeats. At the end every referenced MTL is recorded with
            // every material used anywhere, not only its own.
            Set<ResourceLocation> usedMtlsKa = new LinkedHashSet<>();
            Set<String> materialsKa = new LinkedHashSet<>();

        // The first pass reads material libraries, material names and hints; face lines are
        // skipped here.
        try (BufferedReader reader = openReader(rl)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    if (line.startsWith("mtllib ")) {
                        String mtlFile = line.substring(7).trim();
                        try {
                            ResourceLocation mtlRl = ResourceLocation.parse(namespace + ":" + folder + mtlFile);
                            // Textures from each mtllib are merged, so a material defined in two
                            // libraries keeps the texture from the later line.
                            mtlTextures.putAll(parseMTL(mtlRl, namespace, folder));
                            // Record MTL RL so its materials' Ka can be recorded after load
                            usedMtlsKa.add(mtlRl);
                            // Check if MTL declares translucency; if so, prefer TRANSLUCENT mode
                            try {
                                // Translucency in any one library makes the whole model
                                // TRANSLUCENT.
                                if (detectTranslucencyInMTL(mtlRl)) {
                                    renderModeHint = OBJModel.RenderMode.TRANSLUCENT;
                                }
                            } catch (Exception translucencyEx) {
                                // Ignore - translucency check is best-effort
                                LOGGER.fine("Translucency detection failed for MTL " + mtlRl + ": " + translucencyEx.getMessage());
                            }
                        } catch (Exception mtlEx) {
                            // Ignore - material loading is best-effort
                            LOGGER.fine("MTL parsing error for " + mtlFile + ": " + mtlEx.getMessage());
                        }
                    } else if (line.startsWith("usemtl ")) {
                        currentMtl = line.substring(7).trim();
                        if (currentMtl != null && !currentMtl.isEmpty()) {
                            materialsKa.add(currentMtl);
                        }
                    } else if (line.startsWith("v ")) {
                        // A v line with fewer than three numbers throws here, and the outer catch
                        // then ends the whole load.
                        String[] sp = line.split("\\s+");
                        verts.add(new float[]{
                                Float.parseFloat(sp[1]),
                                Float.parseFloat(sp[2]),
                                Float.parseFloat(sp[3])
                        });
                    } else if (line.startsWith("vt ")) {
                        String[] sp = line.split("\\s+");
                        float u = Float.parseFloat(sp[1]);
                        float v = Float.parseFloat(sp[2]);

                        // Transform UV using UVTransformer
                        try {
                            // transform returns the new (u, v) pair; if it throws, the raw pair is
                            // kept.
                            float[] transformed = UVTransformer.transform(u, v);
                            u = transformed[0];
                            v = transformed[1];
                        } catch (Exception e) {
                            // Log but don't fail if UV transform fails
                            LOGGER.fine("Failed to process UV coordinates: " + e.getMessage());
                        }

                        uvs.add(new float[]{u, v});
                    } else if (line.startsWith("o ") || line.startsWith("g ")) {
                        String name = line.substring(2).trim();
                        if (!name.isEmpty()) currentPart = name;
                    } else if (line.startsWith("f ")) {
                        // Faces are processed in the second pass
                    }
                }
        }

        // 3) Persist per-material textures into TextureBindingManager keyed by this OBJ
            try {
                // MTL textures are written to the OBJ's per-material bindings only where none
                // exists, so a binding stored by an earlier load or any other caller is never
                // replaced here.
                for (Map.Entry<String, ResourceLocation> e : mtlTextures.entrySet()) {
                    String mat = e.getKey();
                    ResourceLocation tx = e.getValue();
                    if (mat == null || tx == null) continue;
                    try {
                        // Only seed the mapping if no binding exists yet
                        String existing = TextureBindingManager.getForMaterial(rl.toString(), mat);
                        if (existing == null || existing.isEmpty()) {
                            TextureBindingManager.setForMaterial(rl.toString(), mat, tx.toString());
                        }
                    } catch (Exception texBindEx) {
                        LOGGER.fine("Failed to bind MTL texture for " + mat + ": " + texBindEx.getMessage());
                    }
                }
            } catch (Exception mtlPersistEx) {
                LOGGER.fine("MTL texture persistence failed: " + mtlPersistEx.getMessage());
            }

        // 3b) NeoForge JSON model.json → seed textures as a second fallback (direct "#name" or MTL)
            Map<String, ResourceLocation> jsonMatTextures = scanModelJsonsForObjTextures(rm, rl);
            try {
                for (Map.Entry<String, ResourceLocation> e : jsonMatTextures.entrySet()) {
                    String mat = e.getKey();
                    ResourceLocation tx = e.getValue();
                    if (mat == null || tx == null) continue;
                    try {
                        String existing = TextureBindingManager.getForMaterial(rl.toString(), mat);
                        if (existing == null || existing.isEmpty()) {
                            TextureBindingManager.setForMaterial(rl.toString(), mat, tx.toString());
                        }
                    } catch (Exception jsonTexEx) {
                        LOGGER.fine("Failed to bind JSON texture for " + mat + ": " + jsonTexEx.getMessage());
                    }
                }
            } catch (Exception jsonPersistEx) {
                LOGGER.fine("JSON texture persistence failed: " + jsonPersistEx.getMessage());
            }

            // 4) Second pass: iterate faces again and add triangles with the resolved texture
            verts.clear();
            uvs.clear();
            currentPart = "";
            // We'll parse triangles into our OBJModel
            OBJModel out = new OBJModel();
    // Track which parts have had a default texture binding seeded this load
    Set<String> partDefaults = new HashSet<>();

            try (BufferedReader reader = openReader(rl)) {
                String line;
                String currentMtl2 = null;
                // The smoothing state starts at s0 and is carried into the part name of each
                // following face.
                String currentSmooth = "s0"; // "s0"/off, or smoothing group like "s1","s2"
                // Filled line by line in this pass, so a face can only use materials from mtllib
                // lines above it.
                Map<String, ResourceLocation> mtlTextures2 = new HashMap<>();
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    if (line.startsWith("mtllib ")) {
                        String mtlFile = line.substring(7).trim();
                        ResourceLocation mtlRl = ResourceLocation.parse(namespace + ":" + folder + mtlFile);
                        // ResourceLocation.parse has no local catch here, so an mtllib name it
                        // rejects ends the whole load through the outer catch.
                        mtlTextures2.putAll(parseMTL(mtlRl, namespace, folder));
                        // Record every MTL file referenced
                        try { usedMtlsKa.add(mtlRl); } catch (Exception e) { LOGGER.fine("Failed to record used MTL: " + e.getMessage()); }
                    } else if (line.startsWith("usemtl ")) {
                        currentMtl2 = line.substring(7).trim();
                        try {
                            if (currentMtl2 != null && !currentMtl2.isEmpty()) materialsKa.add(currentMtl2);
                        } catch (Exception e) { LOGGER.fine("Failed to add material: " + e.getMessage()); }
                    } else if (line.startsWith("s ")) {
                        // Smoothing group (off/0 => sharp faces; any other => smooth group number)
                        String sg = line.substring(2).trim();
                        // "s off" and "s 0" both give s0, "s 1" gives s1, and any other text is
                        // copied after the s.
                        if (sg.equalsIgnoreCase("off") || sg.equals("0")) {
                            currentSmooth = "s0";
                        } else {
                            currentSmooth = "s" + sg;
                        }
                    } else if (line.startsWith("v ")) {
                        String[] sp = line.split("\\s+");
                        verts.add(new float[]{
                                Float.parseFloat(sp[1]),
                                Float.parseFloat(sp[2]),
                                Float.parseFloat(sp[3])
                        });
                    } else if (line.startsWith("vt ")) {
                        String[] sp = line.split("\\s+");
                        float u = Float.parseFloat(sp[1]);
                        float v = Float.parseFloat(sp[2]);
                        // Optional UV adjustments (debug toggles)
                        try {
                            // The config toggles run in the order flip U, flip V, wrap, clamp.
                            // With flip V and wrap on, v = 1.25 becomes -0.25 and then 0.75.
                            if (FPSConfigManager.isUvFlipU()) u = 1.0f - u;
                            if (FPSConfigManager.isUvFlipV()) v = 1.0f - v;
                            if (FPSConfigManager.isUvWrap()) { u = u - (float)Math.floor(u); v = v - (float)Math.floor(v); }
                            if (FPSConfigManager.isUvClamp01()) {
                                if (u < 0f) u = 0f; else if (u > 1f) u = 1f;
                                if (v < 0f) v = 0f; else if (v > 1f) v = 1f;
                            }
                        } catch (Exception e) { LOGGER.fine("Failed to process UV coordinates: " + e.getMessage()); }
                        uvs.add(new float[]{u, v});
                    } else if (line.startsWith("o ") || line.startsWith("g ")) {
                        String name = line.substring(2).trim();
                        if (!name.isEmpty()) currentPart = name;
                    } else if (line.startsWith("f ")) {
                        String[] sp = line.split("\\s+");
                        // An f line needs at least three vertex tokens; shorter ones are skipped.
                        if (sp.length < 4) continue; // invalid face
                        int n = sp.length - 1;
                        int[] vIdx = new int[n];
                        int[] vtIdx = new int[n]; // -1 if missing

                        for (int i = 0; i < n; i++) {
                            String[] parts = sp[i + 1].split("/");
                            int vi = Integer.parseInt(parts[0]);
                            // Positive indices are 1-based; negative ones count back from the
                            // vertices read so far, so with 10 vertices -1 is index 9 and 1 is
                            // index 0.
                            if (vi < 0) vi = verts.size() + vi; else vi -= 1;
                            int vti = -1;
                            if (parts.length > 1 && !parts[1].isEmpty()) {
                                int raw = Integer.parseInt(parts[1]);
                                // vt indices follow the same rule; a missing or empty vt slot
                                // gives -1, which later means no UV.
                                if (raw < 0) vti = uvs.size() + raw; else vti = raw - 1;
                            }
                            vIdx[i] = vi;
                            vtIdx[i] = vti;
                        }

                        // Resolve texture (prefer runtime binding when enabled)
                        ResourceLocation tex = null;
                        try {
                            if (currentMtl2 != null) {
                                // Mirror mode takes only the MTL texture; otherwise a binding
                                // stored for this OBJ and material wins over the MTL one.
                                if (FPSConfigManager.isEnforceOriginalMirror()) {
                                    // MIRROR MODE: always prefer MTL-provided texture
                                    tex = mtlTextures2.get(currentMtl2);
                                } else {
                                    // RUNTIME-FIRST MODE: honor user-bound textures over MTL when available
                                    ResourceLocation bound = TextureBindingManager.getAsRLForMaterial(rl.toString(), currentMtl2);
                                    if (bound != null) tex = bound; else tex = mtlTextures2.get(currentMtl2);
                                }
                            }
                        } catch (Throwable __) {
                            // ignore binding lookup errors
                        }
                        // Faces with no material, or whose material has no texture and no binding,
                        // get the placeholder texture.
                        if (tex == null) {
                            tex = ResourceLocation.parse("objanim:textures/entity/cube_front.png");
                        }

                        // Part name for triangles: part (or material), plus material and smoothing-group tags
                        String partNameTri = currentPart != null ? currentPart :
                                (currentMtl2 != null ? currentMtl2 : "");
                        String matTag = (currentMtl2 != null && !currentMtl2.isEmpty()) ? "|mtl:" + currentMtl2 : "";
                        String sgTag = (currentSmooth != null && !currentSmooth.isEmpty()) ? "|" + currentSmooth : "";
                        partNameTri = (partNameTri == null ? "" : partNameTri) + matTag + sgTag;

                        // Override default texture at part-level if a runtime binding exists for this partName
                        try {
                            // A binding keyed by the full tagged part name overrides the material
                            // texture, except in mirror mode.
                            if (partNameTri != null && !partNameTri.isEmpty() && !FPSConfigManager.isEnforceOriginalMirror()) {
                                ResourceLocation partBound = TextureBindingManager.getAsRLForMaterial(rl.toString(), partNameTri);
                                if (partBound != null) tex = partBound;
                            }
                        } catch (Throwable __) {
                            // ignore binding lookup errors
                        }

            // Persist a seeded default binding for the part to ensure UI + runtime consistency
            try {
                if (partNameTri != null && !partNameTri.isEmpty() && tex != null) {
                // partDefaults limits the seeding lookup to once per part name per load. The value
                // stored is the texture chosen for that part's first face, and it is written only
                // when the key has no binding yet.
                if (partDefaults.add(partNameTri)) {
                    String existPart = TextureBindingManager.getForMaterial(rl.toString(), partNameTri);
                    if (existPart == null || existPart.isEmpty()) {
                    TextureBindingManager.setForMaterial(rl.toString(), partNameTri, tex.toString());
                    }
                }
                }
            } catch (Throwable __) { /* ignore */ }
            // Debug toggles: force fan and/or ear-clipping triangulation
            boolean dbgFan = false;
            boolean dbgEar = false;
            try {
                // Both debug flags stay false when the config cannot be read.
                dbgFan = DebugConfigManager.forceFanTriangulation();
                dbgEar = DebugConfigManager.forceEarClipping();
            } catch (Throwable t) { /* keep defaults */ }
                // Forced fan triangulation takes priority over every other path, quads included.
                if (dbgFan && n >= 3) {
                    for (int i = 1; i < n - 1; i++) {
                        int a = 0, b = i, c = i + 1;
                        // An out-of-range vertex index throws here and ends the whole load through
                        // the outer catch, while an out-of-range UV index only falls back to (0,
                        // 0).
                        float[] v1 = verts.get(vIdx[a]);
                        float[] v2 = verts.get(vIdx[b]);
                        float[] v3 = verts.get(vIdx[c]);
                        // Planar UVs are generated only when none of the three corners has a vt
                        // index; with a partial set, the missing corners get (0, 0).
                        if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                            float[][] tf = generateFallbackUVs(v1, v2, v3);
                            out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                        } else {
                            float[] t1 = (vtIdx[a] >= 0 && vtIdx[a] < uvs.size()) ? uvs.get(vtIdx[a]) : new float[]{0f, 0f};
                            float[] t2 = (vtIdx[b] >= 0 && vtIdx[b] < uvs.size()) ? uvs.get(vtIdx[b]) : new float[]{0f, 0f};
                            float[] t3 = (vtIdx[c] >= 0 && vtIdx[c] < uvs.size()) ? uvs.get(vtIdx[c]) : new float[]{0f, 0f};
                            out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                        }
                    }
                } else if (n == 3) {
                            int a = 0, b = 1, c = 2;
                            float[] v1 = verts.get(vIdx[a]);
                            float[] v2 = verts.get(vIdx[b]);
                            float[] v3 = verts.get(vIdx[c]);
                            // If no UVs provided for this triangle, generate a planar fallback
                            if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                                float[][] tf = generateFallbackUVs(v1, v2, v3);
                                out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                            } else {
                                float[] t1 = (vtIdx[a] >= 0 && vtIdx[a] < uvs.size()) ? uvs.get(vtIdx[a]) : new float[]{0f, 0f};
                                float[] t2 = (vtIdx[b] >= 0 && vtIdx[b] < uvs.size()) ? uvs.get(vtIdx[b]) : new float[]{0f, 0f};
                                float[] t3 = (vtIdx[c] >= 0 && vtIdx[c] < uvs.size()) ? uvs.get(vtIdx[c]) : new float[]{0f, 0f};
                                out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                            }
            } else if (n == 4 && !dbgEar) {
                // Special-case quad: choose diagonal that minimizes total UV area
                            int a = 0, b = 1, c = 2, d = 3;
                            // The quad is split along whichever diagonal gives the smaller summed
                            // UV area (the larger one lies outside a concave face), and diagonal
                            // 0-2 wins ties. With forced ear clipping on,
                            // quads take the general path instead. Worked: a unit UV square gives
                            // 1.0 for both splits, so 0-2 is used. A quad without any vt has all
                            // UVs at (0,0) and also splits along 0-2.
                            float[] ta = (vtIdx[a] >= 0 && vtIdx[a] < uvs.size()) ? uvs.get(vtIdx[a]) : new float[]{0f, 0f};
                            float[] tb = (vtIdx[b] >= 0 && vtIdx[b] < uvs.size()) ? uvs.get(vtIdx[b]) : new float[]{0f, 0f};
                            float[] tc = (vtIdx[c] >= 0 && vtIdx[c] < uvs.size()) ? uvs.get(vtIdx[c]) : new float[]{0f, 0f};
                            float[] td = (vtIdx[d] >= 0 && vtIdx[d] < uvs.size()) ? uvs.get(vtIdx[d]) : new float[]{0f, 0f};

                            // Compute area helper in UV space
                            BiFunction<float[],float[],Float> cross2 = (p,q) -> (p[0]*q[1] - p[1]*q[0]);
                            Function<int[], Float> area = tri -> {
                                float[] t0 = (tri[0]==0?ta:(tri[0]==1?tb:(tri[0]==2?tc:td)));
                                float[] t1v = (tri[1]==0?ta:(tri[1]==1?tb:(tri[1]==2?tc:td)));
                                float[] t2v = (tri[2]==0?ta:(tri[2]==1?tb:(tri[2]==2?tc:td)));
                                float ux = t1v[0]-t0[0], uy = t1v[1]-t0[1];
                                float vx = t2v[0]-t0[0], vy = t2v[1]-t0[1];
                                return Math.abs(cross2.apply(new float[]{ux,uy}, new float[]{vx,vy})) * 0.5f;
                            };
                            // Each area is half the absolute 2D cross product of two edges. The
                            // 0-2 sum covers triangles 012 and 023, the 1-3 sum covers 013 and
                            // 123.
                            float areaAC = area.apply(new int[]{0,1,2}) + area.apply(new int[]{0,2,3});
                            float areaBD = area.apply(new int[]{0,1,3}) + area.apply(new int[]{1,2,3});

                            // UVs (0,0), (2,0), (1,0.5), (0,2) give 0.5 + 1 = 1.5 against 2 + 0.5
                            // = 2.5, so the cut runs 0-2, the diagonal ending at the reflex corner
                            // 2.
                            if (areaAC <= areaBD) {
                                // Split AC: (0,1,2) and (0,2,3)
                                float[] v1 = verts.get(vIdx[a]);
                                float[] v2 = verts.get(vIdx[b]);
                                float[] v3 = verts.get(vIdx[c]);
                                // Each half gets generated UVs only when its own three corners all
                                // lack vt; otherwise it uses ta to td, with (0, 0) for missing
                                // ones.
                                if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                                    float[][] tf = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                                } else {
                                    out.addTriangle(v1, ta, v2, tb, v3, tc, tex, partNameTri);
                                }
                                v1 = verts.get(vIdx[a]);
                                v2 = verts.get(vIdx[c]);
                                v3 = verts.get(vIdx[d]);
                                if (vtIdx[a] < 0 && vtIdx[c] < 0 && vtIdx[d] < 0) {
                                    float[][] tf2 = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tf2[0], v2, tf2[1], v3, tf2[2], tex, partNameTri);
                                } else {
                                    out.addTriangle(v1, ta, v2, tc, v3, td, tex, partNameTri);
                                }
                            } else {
                                // Split BD: (0,1,3) and (1,2,3)
                                float[] v1 = verts.get(vIdx[a]);
                                float[] v2 = verts.get(vIdx[b]);
                                float[] v3 = verts.get(vIdx[d]);
                                if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[d] < 0) {
                                    float[][] tf = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                                } else {
                                    out.addTriangle(v1, ta, v2, tb, v3, td, tex, partNameTri);
                                }
                                v1 = verts.get(vIdx[b]);
                                v2 = verts.get(vIdx[c]);
                                v3 = verts.get(vIdx[d]);
                                if (vtIdx[b] < 0 && vtIdx[c] < 0 && vtIdx[d] < 0) {
                                    float[][] tf2 = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tf2[0], v2, tf2[1], v3, tf2[2], tex, partNameTri);
                                } else {
                                    out.addTriangle(v1, tb, v2, tc, v3, td, tex, partNameTri);
                                }
                            }
                } else {
                    // General polygon: fan when UVs are degenerate, otherwise ear-clipping in UV space

                    // Helper: lấy UV của face vertices
                    List<Integer> poly = new ArrayList<>(n);
                    // poly holds positions within this face, 0 to n-1, not global indices;
                    // clipping removes entries from it while vIdx and vtIdx stay as they are.
                    for (int i = 0; i < n; i++) poly.add(i);
                    // Maps a face position to its UV, or to (0, 0) when the vt index is missing or
                    // out of range.
                    IntFunction<float[]> uvOf = (idx) -> {
                        int viuv = vtIdx[idx];
                        return (viuv >= 0 && viuv < uvs.size()) ? uvs.get(viuv) : new float[]{0f, 0f};
                    };

                    // Helper: cross product 2D để xác định winding và convexity
                    BiFunction<float[],float[],Float> cross2 = (p,q) -> (p[0]*q[1]-p[1]*q[0]);

                    // Xác định winding sign từ UV polygon
                    float winding = 0f;
                    {
                        // Shoelace sum over consecutive UV pairs, which equals twice the signed
                        // area and is positive for counter-clockwise order. The unit square (0,0),
                        // (1,0), (1,1), (0,1) sums to 2, so its sign is +1.
                        float[] prev = uvOf.apply(poly.get(poly.size()-1));
                        for (int ii = 0; ii < poly.size(); ii++) {
                            float[] cur = uvOf.apply(poly.get(ii));
                            winding += cross2.apply(prev, cur);
                            prev = cur;
                        }
                    }
                    float windingSign = winding >= 0 ? 1f : -1f; // +1: CCW, -1: CW
                    float eps = 1e-7f;

                    // Kiểm tra UV có ≥3 điểm distinct không (lượng tử hóa 1e-5)
                    int distinct = 0;
                    // UVs are rounded to 1e-5 and packed into one long key, x in the high half and
                    // y xored into the low half. Counting stops at three because that is all the
                    // test below needs.
                    HashSet<Long> uniq = new HashSet<>();
                    for (int ii = 0; ii < poly.size(); ii++) {
                        float[] t = uvOf.apply(poly.get(ii));
                        long qx = Math.round(t[0] * 100000.0);
                        long qy = Math.round(t[1] * 100000.0);
                        uniq.add((qx<<32) ^ (qy & 0xffffffffL));
                        if (uniq.size() >= 3) break;
                    }
                    distinct = uniq.size();

                    // Nhánh 1: UV trùng hoặc degenerate → quạt trên vIdx
                    if (distinct < 3) {
                        for (int i = 1; i < n - 1; i++) {
                            int a = 0, b = i, c = i + 1;
                            float[] v1 = verts.get(vIdx[a]);
                            float[] v2 = verts.get(vIdx[b]);
                            float[] v3 = verts.get(vIdx[c]);
                            // Nếu không có UV, generate fallback
                            if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                                float[][] tf = generateFallbackUVs(v1, v2, v3);
                                out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                            } else {
                                float[] t1 = uvOf.apply(a);
                                float[] t2 = uvOf.apply(b);
                                float[] t3 = uvOf.apply(c);
                                out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                            }
                        }
                    } else {
                        // UV có ≥3 điểm distinct, thử ear-clipping trên UV
                        Function<int[], Boolean> isConvex = (tri) -> {
                            float[] a = uvOf.apply(tri[0]);
                            float[] b = uvOf.apply(tri[1]);
                            float[] c = uvOf.apply(tri[2]);
                            float ux = b[0]-a[0], uy = b[1]-a[1];
                            float vx = c[0]-a[0], vy = c[1]-a[1];
                            float cr = cross2.apply(new float[]{ux,uy}, new float[]{vx,vy});
                            return (cr * windingSign) > eps; // convex theo hướng winding
                        };
                        // Area-sum test: the three sub-triangle cross magnitudes add up to the
                        // whole only when p is inside or on an edge, within 1e-5. A vertex on the
                        // candidate's edge therefore also blocks the ear.
                        BiFunction<int[], float[], Boolean> pointInTri = (tri, p) -> {
                            float[] a = uvOf.apply(tri[0]);
                            float[] b = uvOf.apply(tri[1]);
                            float[] c = uvOf.apply(tri[2]);
                            float ABC = Math.abs(cross2.apply(new float[]{b[0]-a[0], b[1]-a[1]}, new float[]{c[0]-a[0], c[1]-a[1]}));
                            if (ABC <= eps) return false; // degenerate search triangle
                            float PAB = Math.abs(cross2.apply(new float[]{p[0]-a[0], p[1]-a[1]}, new float[]{b[0]-a[0], b[1]-a[1]}));
                            float PBC = Math.abs(cross2.apply(new float[]{p[0]-b[0], p[1]-b[1]}, new float[]{c[0]-b[0], c[1]-b[1]}));
                            float PCA = Math.abs(cross2.apply(new float[]{p[0]-c[0], p[1]-c[1]}, new float[]{a[0]-c[0], a[1]-c[1]}));
                            // So khớp với ABC trong sai số nhỏ
                            return Math.abs((PAB + PBC + PCA) - ABC) <= 1e-5f;
                        };

                        int guard = 0;
                        boolean failed = false;
                        // Each round clips at most one ear, and guard caps the loop at 10000
                        // rounds.
                        while (poly.size() > 3 && guard < 10000) {
                            guard++;
                            boolean clipped = false;
                            for (int ii = 0; ii < poly.size(); ii++) {
                                // Neighbours wrap around, so the ear at position 0 uses the last
                                // and the second remaining vertex.
                                int ip = (ii - 1 + poly.size()) % poly.size();
                                int nextIdx = (ii + 1) % poly.size();
                                int aI = poly.get(ip);
                                int bI = poly.get(ii);
                                int cI = poly.get(nextIdx);
                                int[] tri = new int[]{aI, bI, cI};
                                if (!isConvex.apply(tri)) continue;
                                boolean contains = false;
                                for (int k = 0; k < poly.size(); k++) {
                                    // The candidate's own three corners are skipped; any other
                                    // remaining vertex inside it blocks the ear.
                                    if (k == ip || k == ii || k == nextIdx) continue;
                                    int idxP = poly.get(k);
                                    float[] p = uvOf.apply(idxP);
                                    if (pointInTri.apply(tri, p)) { contains = true; break; }
                                }
                                if (contains) continue;
                                // Emit triangle trên UV
                                float[] v1 = verts.get(vIdx[aI]);
                                float[] v2 = verts.get(vIdx[bI]);
                                float[] v3 = verts.get(vIdx[cI]);
                                if (vtIdx[aI] < 0 && vtIdx[bI] < 0 && vtIdx[cI] < 0) {
                                    float[][] tfFan = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tfFan[0], v2, tfFan[1], v3, tfFan[2], tex, partNameTri);
                                } else {
                                    float[] t1 = uvOf.apply(aI);
                                    float[] t2 = uvOf.apply(bI);
                                    float[] t3 = uvOf.apply(cI);
                                    out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                                }
                                // Removing the middle corner shrinks the polygon by one, and the
                                // next round scans again from the first entry.
                                poly.remove(ii);
                                clipped = true;
                                break;
                            }
                            // A full scan without an ear stops clipping and sends the face to the
                            // fan fallback.
                            if (!clipped) { failed = true; break; }
                        }
                        if (failed) {
                            // Nhánh 4: ear-clipping thất bại → quạt trên vIdx
                            for (int i = 1; i < n - 1; i++) {
                                int a = 0, b = i, c = i + 1;
                                float[] v1 = verts.get(vIdx[a]);
                                float[] v2 = verts.get(vIdx[b]);
                                float[] v3 = verts.get(vIdx[c]);
                                if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                                    float[][] tf = generateFallbackUVs(v1, v2, v3);
                                    out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                                } else {
                                    float[] t1 = uvOf.apply(a);
                                    float[] t2 = uvOf.apply(b);
                                    float[] t3 = uvOf.apply(c);
                                    out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                                }
                            }
                        } else if (poly.size() == 3) {
                            // Nhánh 3: ear-clipping thành công và đúng 3 đỉnh
                            int a = poly.get(0), b = poly.get(1), c = poly.get(2);
                            float[] v1 = verts.get(vIdx[a]);
                            float[] v2 = verts.get(vIdx[b]);
                            float[] v3 = verts.get(vIdx[c]);
                            if (vtIdx[a] < 0 && vtIdx[b] < 0 && vtIdx[c] < 0) {
                                float[][] tf = generateFallbackUVs(v1, v2, v3);
                                out.addTriangle(v1, tf[0], v2, tf[1], v3, tf[2], tex, partNameTri);
                            } else {
                                float[] t1 = uvOf.apply(a);
                                float[] t2 = uvOf.apply(b);
                                float[] t3 = uvOf.apply(c);
                                out.addTriangle(v1, t1, v2, t2, v3, t3, tex, partNameTri);
                            }
                        }
                    }
                }
                    }
                }
            }

            // Apply render-type hint
            try { out.setRenderMode(renderModeHint); } catch (Throwable t) { /* ignore */ }

            // Record the materials seen for each referenced MTL (with default Ka)
            try {
                // Every MTL referenced anywhere in the file is stored with the full material list
                // from both passes, each at the default Ka.
                if (usedMtlsKa != null && !usedMtlsKa.isEmpty() && materialsKa != null && !materialsKa.isEmpty()) {
                    for (ResourceLocation mtlRl : usedMtlsKa) {
                        try { recordUpdatedMtlKa(mtlRl, materialsKa); } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // Compute smooth normals.
            out.computeSmoothNormals(true);
            LOGGER.info("[OBJLoader] ✅ Applied smooth shading to model: " + rl);

            return out;

        } catch (Exception ex) {
            // Anything thrown in the body lands here, including a StrictLoadFailure rethrown from
            // the import branch or a bad number in a v or f line. loadFailure then rewraps it or
            // returns the debug cube.
            return loadFailure("OBJ parse failed: " + rl, ex);
        }
    }

    /**
     * In strict mode the failure is thrown as StrictLoadFailure for loadStrict to report;
     * otherwise the caller gets a new debug cube, so the non-strict path of loadInternal never
     * returns null.
     */
    private static OBJModel loadFailure(String message, Throwable cause) {
        if (Boolean.TRUE.equals(STRICT_LOAD.get())) {
            throw new StrictLoadFailure(message, cause);
        }
        return debugCube();
    }

    /**
     * Unchecked so it can pass through the loader's methods without throws clauses; a null or
     * blank message is replaced by a generic one.
     */
    private static final class StrictLoadFailure extends RuntimeException {
        private StrictLoadFailure(String message, Throwable cause) {
            super(message != null && !message.isBlank() ? message : "OBJ strict load failed", cause);
        }
    }

    /**
      * Parse MTL and map "newmtl" → texture ResourceLocation (namespace-aware)
      */
    private static Map<String, ResourceLocation> parseMTL(ResourceLocation mtlRl, String namespace, String folder) {
        // Builds a fresh map per call. Its keys are newmtl names that have a map_Kd line.
        Map<String, ResourceLocation> out = new HashMap<>();

        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // Read through openReader, so an MTL under objanim:import/ comes from the config
            // folder first.
            try (BufferedReader reader = openReader(mtlRl)) {
                String line;
                String current = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    if (line.startsWith("newmtl ")) {
                        current = line.substring(7).trim();
                    } else if (line.startsWith("map_Kd ") && current != null) {
                        String raw = line.substring(7);
                        // Always parse: last token that does NOT start with '-' as filename, strip quotes
                        String texPath = extractMapKdPath("map_Kd " + raw);
                        if (texPath != null) texPath = normalizePath(texPath);

                        // Texture resources are tried first, then a model JSON named by the path,
                        // then a model JSON at the path joined to the MTL's folder.
                        ResourceLocation resolved = resolveTextureResource(rm, namespace, folder, texPath);
                        if (resolved == null) {
                            // Some files may reference model JSONs instead of textures — sniff JSON for default texture
                            resolved = resolveTextureFromModelJson(rm, namespace, texPath);
                            if (resolved == null) {
                                String relModel = joinAndResolve(folder, texPath);
                                resolved = resolveTextureFromModelJson(rm, namespace, relModel);
                            }
                        }
                        // Every material with a map_Kd line gets an entry, the placeholder when
                        // nothing resolves.
                        if (resolved == null) resolved = ResourceLocation.parse("objanim:textures/entity/cube_front.png");
                        out.put(current, resolved);
                    }
                }
            }
        } catch (Exception ignored) { }

        // Errors are swallowed, so a missing or unreadable MTL returns whatever was mapped before
        // the error, often an empty map.
        return out;
    }

    /**
     * Public wrapper for map_Kd resolution, so other systems
     * can extract textures from MTL without duplicating logic.
     */
    public static Map<String, ResourceLocation> parseMTLPublic(ResourceLocation mtlRl) {
        try {
            String ns = mtlRl.getNamespace();
            String path = mtlRl.getPath();
            int slash = path.lastIndexOf('/');
            // The folder is the MTL's own directory with a trailing slash, matching how
            // loadInternal computes it for an OBJ. Any failure returns an immutable empty map.
            String folder = (slash >= 0) ? path.substring(0, slash + 1) : "";
            return parseMTL(mtlRl, ns, folder);
        } catch (Throwable t) {
            return Collections.emptyMap();
        }
    }

    /**
     * Detect if an MTL file declares translucency (d or Tr tokens).
     * Returns true if any material has d < 0.999 or Tr > 0.001.
     */
    private static boolean detectTranslucencyInMTL(ResourceLocation mtlRl) {
        // Stops at the first translucent value anywhere in the file, whatever the material: "d
        // 0.5" returns true, "d 1.0" and "Tr 0" do not. Unparseable values are skipped, and a read
        // error returns false.
        try {
            try (BufferedReader reader = openReader(mtlRl)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    // Check d (dissolve/opacity)
                    if (line.startsWith("d ")) {
                        try {
                            String[] sp = line.split("\\s+");
                            if (sp.length >= 2) {
                                float d = Float.parseFloat(sp[1]);
                                if (d < 0.999f) return true;
                            }
                        } catch (Exception ignored) {}
                    }
                    // Check Tr (transparency, inverse of d)
                    else if (line.startsWith("Tr ")) {
                        try {
                            String[] sp = line.split("\\s+");
                            if (sp.length >= 2) {
                                float tr = Float.parseFloat(sp[1]);
                                if (tr > 0.001f) return true;  // Tr > 0 means some transparency
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    private static ResourceLocation resolveTextureResource(ResourceManager rm, String namespace, String folder, String texPath) {
        try {
            if (texPath == null || texPath.isEmpty()) return null;

            // Check if texPath is already a fully qualified ResourceLocation (contains ':')
            if (texPath.contains(":")) {
                try {
                    ResourceLocation direct = ResourceLocation.parse(texPath);
                    if (rm.getResource(direct).isPresent()) {
                        return direct;
                    }
                    // Otherwise try the path with common image extensions
                    for (String v : withCommonImageExtensions(direct.getNamespace(), direct.getPath())) {
                        ResourceLocation cand = ResourceLocation.parse(direct.getNamespace() + ":" + v);
                        if (rm.getResource(cand).isPresent()) {
                            return cand;
                        }
                    }
                } catch (Exception e) {
                    // Invalid format: unresolved
                }
                return null;
            }

            // Candidates are tried in order, each with its extension variants, and the first
            // existing resource wins. For skin.png in folder models/obj/, the first two slots are
            // null and the order is textures/skin.png, textures/entity/skin.png,
            // textures/block/skin.png, textures/item/skin.png, then models/obj/skin.png.
            String relCandidate = joinAndResolve(folder, texPath);
            String[] bases = new String[]{
                    texPath.startsWith("textures/") ? texPath : null,
                    (texPath.contains("/") ? texPath : null),
                    "textures/" + texPath,
                    "textures/entity/" + texPath,
                    "textures/block/" + texPath,
                    "textures/item/" + texPath,
                    relCandidate
            };

            for (String c : bases) {
                if (c == null) continue;
                for (String v : withCommonImageExtensions(namespace, c)) {
                    try {
                        // A candidate that ResourceLocation.parse rejects, such as one with
                        // uppercase letters, is skipped and the search goes on.
                        ResourceLocation rl = ResourceLocation.parse(namespace + ":" + v);
                        if (rm.getResource(rl).isPresent()) {
                            return rl;
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static boolean hasPngExtension(String p) {
        return p != null && (p.endsWith(".png") || p.endsWith(".PNG"));
    }

    private static String appendPng(String p) {
        if (p == null) return null;
        return hasPngExtension(p) ? p : p + ".png";
    }

    private static ResourceLocation resolveTextureFromModelJson(ResourceManager rm, String namespace, String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return null;
        // Normalize once and remove any leading "models/" or trailing ".json"
        String mp = normalizePath(modelPath);
        // models/blocks/lamp.json is cut to blocks/lamp before the three prefixes are added back
        // on.
        if (mp.startsWith("models/")) mp = mp.substring("models/".length());
        if (mp.endsWith(".json")) mp = mp.substring(0, mp.length() - 5);

        // Try multiple canonical model subpaths
        String[] modelCandidates = new String[]{
                "models/" + mp + ".json",
                "models/blocks/" + mp + ".json",
                "models/items/" + mp + ".json"
        };

        for (String mcPath : modelCandidates) {
            try {
                ResourceLocation mrl = ResourceLocation.parse(namespace + ":" + mcPath);
                Resource res = rm.getResource(mrl).orElse(null);
                if (res == null) continue;

                try (InputStream is = res.open();
                     InputStreamReader rdr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(rdr);
                    if (!root.isJsonObject()) continue;
                    JsonObject json = root.getAsJsonObject();
                    if (!json.has("textures") || !json.get("textures").isJsonObject()) continue;

                    JsonObject texs = json.getAsJsonObject("textures");
                    // Prefer commonly used texture slots first, then any other
                    String[] pref = new String[]{"layer0", "all", "texture", "particle", "top", "side"};
                    String texVal = null;
                    for (String k : pref) {
                        // A non-string value makes getAsString throw, which moves on to the next
                        // model candidate.
                        if (texs.has(k)) { texVal = texs.get(k).getAsString(); break; }
                    }
                    if (texVal == null) {
                        for (Map.Entry<String, JsonElement> e : texs.entrySet()) {
                            texVal = e.getValue().getAsString();
                            break;
                        }
                    }
                    if (texVal != null) {
                        // A slot reference such as "#all" is passed on as it is; it does not form
                        // a valid path, so resolution returns null and the next candidate is
                        // tried.
                        ResourceLocation trl = resolveTextureStringToRL(rm, namespace, texVal);
                        if (trl != null) return trl;
                    }
                }
            } catch (Exception ignored) {
                // try next candidate
            }
        }

        return null;
    }

    /**
     * Resolve a Minecraft-style texture string (e.g. "namespace:path/to/tex" or "path/to/tex")
     * into a ResourceLocation using available common extensions. Returns null on resolution failure.
     */
    private static ResourceLocation resolveTextureStringToRL(ResourceManager rm, String namespace, String texVal) {
        try {
            if (texVal == null || texVal.isEmpty()) return null;

            // textures/ is added when missing, so minecraft:block/stone is looked up as
            // minecraft:textures/block/stone, then with .png, .jpg and .jpeg, and the first
            // resource that exists wins.
            if (texVal.contains(":")) {
                ResourceLocation rl = ResourceLocation.parse(texVal);
                String basePath = rl.getPath();
                if (!basePath.startsWith("textures/")) basePath = "textures/" + basePath;
                for (String variant : withCommonImageExtensions(rl.getNamespace(), basePath)) {
                    ResourceLocation out = ResourceLocation.parse(rl.getNamespace() + ":" + variant);
                    if (rm.getResource(out).isPresent()) return out;
                }
                return null;
            } else {
                String basePath = texVal;
                if (!basePath.startsWith("textures/")) basePath = "textures/" + basePath;
                for (String variant : withCommonImageExtensions(namespace, basePath)) {
                    ResourceLocation out = ResourceLocation.parse(namespace + ":" + variant);
                    if (rm.getResource(out).isPresent()) return out;
                }
                return null;
            }
        } catch (Exception e) {
            // A value that cannot be parsed, for example one with an invalid character, returns
            // null just as a missing resource does.
            return null;
        }
    }

    /**
     * Scan all model JSONs in the pack that reference the given OBJ (neoforge:obj) and collect
     * texture maps either as direct "#name" -> texture, or as MTL names -> texture.
     */
    private static Map<String, ResourceLocation> scanModelJsonsForObjTextures(ResourceManager rm, ResourceLocation objRl) {
        Map<String, ResourceLocation> out = new HashMap<>();
        try {
            String objStr = objRl.toString();
            // Lists every .json under models in every namespace, so each OBJ load parses every
            // model JSON in the loaded packs.
            Map<ResourceLocation, Resource> found = rm.listResources("models", rl -> rl.getPath().endsWith(".json"));
            for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
                ResourceLocation mrl = e.getKey();
                try (InputStream is = e.getValue().open();
                     InputStreamReader rdr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(rdr);
                    if (!root.isJsonObject()) continue;
                    JsonObject jobj = root.getAsJsonObject();
                    // Relative texture values resolve in the namespace of the JSON that holds
                    // them, not in the OBJ's namespace.
                    collectTexturesForObjNode(rm, mrl.getNamespace(), jobj, objStr, out);
                } catch (Exception ignored) { /* next */ }
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void collectTexturesForObjNode(ResourceManager rm, String namespace,
                                                  JsonObject node, String targetObj,
                                                  Map<String, ResourceLocation> acc) {
        try {
            // If this node targets the OBJ model, read its textures and map "name" -> texture
            if (node.has("loader") && node.get("loader").isJsonPrimitive()) {
                String loader = node.get("loader").getAsString();
                if ("neoforge:obj".equals(loader) && node.has("model")) {
                    String modelVal = node.get("model").getAsString();
                    // The model value must equal the OBJ's full namespace:path text exactly; a
                    // value written without a namespace does not match.
                    if (modelVal != null && modelVal.equals(targetObj)) {
                        if (node.has("textures") && node.get("textures").isJsonObject()) {
                            JsonObject texs = node.getAsJsonObject("textures");
                            for (Map.Entry<String, JsonElement> entry : texs.entrySet()) {
                                String key = entry.getKey();
                                String val = entry.getValue().getAsString();
                                if (key != null && key.startsWith("#")) key = key.substring(1);
                                ResourceLocation trl = resolveTextureStringToRL(rm, namespace, val);
                                // putIfAbsent keeps the first texture seen for each key across all
                                // scanned files, so later files never replace it.
                                if (key != null && trl != null) acc.putIfAbsent(key, trl);
                            }
                        }
                    }
                }
            }
            // Also accept textures attached to a node that names this OBJ as its model
            if (node.has("model") && node.get("model").isJsonPrimitive()
                    && targetObj.equals(node.get("model").getAsString())
                    && node.has("textures") && node.get("textures").isJsonObject()) {
                // This check matches any node whose model equals the OBJ, whatever its loader. A
                // neoforge:obj node passes both checks, which changes nothing because entries are
                // only added when absent.
                JsonObject texs = node.getAsJsonObject("textures");
                for (Map.Entry<String, JsonElement> entry : texs.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue().getAsString();
                    if (key != null && key.startsWith("#")) key = key.substring(1);
                    ResourceLocation trl = resolveTextureStringToRL(rm, namespace, val);
                    if (key != null && trl != null) acc.putIfAbsent(key, trl);
                }
            }
            // Recurse
            if (node.has("children") && node.get("children").isJsonObject()) {
                JsonObject children = node.getAsJsonObject("children");
                for (Map.Entry<String, JsonElement> child : children.entrySet()) {
                    if (child.getValue().isJsonObject()) {
                        collectTexturesForObjNode(rm, namespace, child.getValue().getAsJsonObject(), targetObj, acc);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private static String normalizePath(String p) {
        if (p == null) return null;
        // .\tex\\a.png becomes ./tex//a.png, then tex//a.png after the leading ./ is removed, then
        // tex/a.png.
        String s = p.replace("\\", "/");
        // Remove leading ./ segments
        while (s.startsWith("./")) s = s.substring(2);
        // Collapse duplicate slashes (simple pass)
        while (s.contains("//")) s = s.replace("//", "/");
        return s;
    }

    private static String joinAndResolve(String baseFolder, String relPath) {
        if (relPath == null) return null;
        String folder = baseFolder == null ? "" : baseFolder;

        // Ensure folder ends with '/' when not empty
        if (!folder.isEmpty() && !folder.endsWith("/")) folder = folder + "/";

        String combined;
        // A leading slash drops the folder and counts from the asset root.
        if (relPath.startsWith("/")) {
            // absolute within asset root
            combined = relPath.substring(1);
        } else {
            combined = folder + relPath;
        }

        combined = normalizePath(combined);

        // Now resolve dot segments ourselves
        Deque<String> stack = new ArrayDeque<>();
        // ".." removes one segment and is ignored at the root: folder models/obj/ with
        // ../textures/a.png gives models/textures/a.png, and ../../../a.png gives a.png.
        for (String seg : combined.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                if (!stack.isEmpty()) stack.removeLast(); // go up one folder if possible
                continue;
            }
            stack.addLast(seg);
        }
        StringBuilder sb = new StringBuilder();
        for (String seg : stack) {
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    private static String stripQuotes(String s) {
        if (s == null) return null;
        s = s.trim();
        // Removes one matching pair of double or single quotes after trimming; mismatched quotes
        // such as "a.png' are kept.
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** Extract map_Kd path: take the last token that does NOT start with '-', strip quotes. */
    private static String extractMapKdPath(String line) {
        // substring(6) removes the keyword and trim removes the space after it, so callers must
        // pass a full line starting with map_Kd.
        String rest = line.substring(6).trim(); // after 'map_Kd '
        if (rest.isEmpty()) return rest;
        String[] parts = rest.split("\\s+");
        // Scans from the end for the first token that does not start with '-': for -s 1 1 1
        // wood.png that is wood.png.
        for (int i = parts.length - 1; i >= 0; i--) {
            String tok = parts[i];
            if (tok == null || tok.isEmpty()) continue;
            if (tok.startsWith("-")) continue; // skip flags like -clamp on, -blendu on, -o, -s
            return stripQuotes(tok);
        }
        // Fallback: last token (even if it looks like a flag) without quotes
        return stripQuotes(parts[parts.length - 1]);
    }

    /**
     * Debug cube built programmatically.
     * 12 triangles, all faces bound to cube_front.png
     */
    public static OBJModel debugCube() {
        // A cube of side 1 centred on the origin. V[0] to V[3] lie at z = -0.5 and V[4] to V[7] at
        // z = +0.5, each group ordered (-,-), (+,-), (+,+), (-,+) in x and y. Every face uses the
        // four corner UVs and a null part name.
        OBJModel m = new OBJModel();
        ResourceLocation tex = ResourceLocation.parse("objanim:textures/entity/cube_front.png");

        float[][] V = new float[][]{
                {-0.5f, -0.5f, -0.5f},
                { 0.5f, -0.5f, -0.5f},
                { 0.5f,  0.5f, -0.5f},
                {-0.5f,  0.5f, -0.5f},
                {-0.5f, -0.5f,  0.5f},
                { 0.5f, -0.5f,  0.5f},
                { 0.5f,  0.5f,  0.5f},
                {-0.5f,  0.5f,  0.5f}
        };

        float[] t00 = new float[]{0, 0};
        float[] t10 = new float[]{1, 0};
        float[] t11 = new float[]{1, 1};
        float[] t01 = new float[]{0, 1};

    // Front (-Z)
    m.addTriangle(V[0], t00, V[1], t10, V[2], t11, tex, null);
    m.addTriangle(V[0], t00, V[2], t11, V[3], t01, tex, null);

    // Back (+Z)
    m.addTriangle(V[5], t10, V[4], t00, V[7], t01, tex, null);
    m.addTriangle(V[5], t10, V[7], t01, V[6], t11, tex, null);

    // Left (-X)
    m.addTriangle(V[0], t00, V[4], t10, V[7], t11, tex, null);
    m.addTriangle(V[0], t00, V[7], t11, V[3], t01, tex, null);

    // Right (+X)
    m.addTriangle(V[1], t00, V[2], t10, V[6], t11, tex, null);
    m.addTriangle(V[1], t00, V[6], t11, V[5], t01, tex, null);

    // Bottom (-Y)
    m.addTriangle(V[0], t00, V[1], t10, V[5], t11, tex, null);
    m.addTriangle(V[0], t00, V[5], t11, V[4], t01, tex, null);

    // Top (+Y)
    m.addTriangle(V[3], t00, V[7], t10, V[6], t11, tex, null);
    m.addTriangle(V[3], t00, V[6], t11, V[2], t01, tex, null);

        return m;
    }

    /** Generate simple planar UVs (0..1) from a triangle face (v1,v2,v3). */
    private static float[][] generateFallbackUVs(float[] v1, float[] v2, float[] v3) {
        // Compute triangle normal
        float ux = v2[0] - v1[0];
        float uy = v2[1] - v1[1];
        float uz = v2[2] - v1[2];
        float vx = v3[0] - v1[0];
        float vy = v3[1] - v1[1];
        float vz = v3[2] - v1[2];
        // The normal is the cross product of two edges. The axis with its largest component is
        // dropped, ties going to X and then Y, so the triangle is projected onto the plane it
        // faces most.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float anx = Math.abs(nx), any = Math.abs(ny), anz = Math.abs(nz);
        int drop; // 0: drop X (use Y,Z), 1: drop Y (use X,Z), 2: drop Z (use X,Y)
        if (anx >= any && anx >= anz) drop = 0; else if (any >= anz) drop = 1; else drop = 2;

        // Project positions to 2D for UV
        Function<float[], float[]> proj = p -> {
            if (drop == 0) return new float[]{p[1], p[2]};
            if (drop == 1) return new float[]{p[0], p[2]};
            return new float[]{p[0], p[1]};
        };
        float[] p1 = proj.apply(v1), p2 = proj.apply(v2), p3 = proj.apply(v3);
        // Compute bounds
        float minU = Math.min(p1[0], Math.min(p2[0], p3[0]));
        float minV = Math.min(p1[1], Math.min(p2[1], p3[1]));
        float maxU = Math.max(p1[0], Math.max(p2[0], p3[0]));
        float maxV = Math.max(p1[1], Math.max(p2[1], p3[1]));
        // A near-zero extent uses 1 as divisor, so a degenerate triangle still gets finite UVs.
        float du = maxU - minU; if (du < 1e-6f) du = 1f;
        float dv = maxV - minV; if (dv < 1e-6f) dv = 1f;
        // Map to 0..1
        float[] t1 = new float[]{(p1[0] - minU) / du, (p1[1] - minV) / dv};
        float[] t2 = new float[]{(p2[0] - minU) / du, (p2[1] - minV) / dv};
        float[] t3 = new float[]{(p3[0] - minU) / du, (p3[1] - minV) / dv};
        return new float[][]{t1, t2, t3};
    }

    // ===== Extension helpers to support common image formats (e.g., jpg) =====
    private static List<String> withCommonImageExtensions(String namespace, String path) {
        List<String> out = new ArrayList<>();
        if (path == null || path.isEmpty()) return out;
        // A path already ending in .png, .jpg or .jpeg, in any case, is tried only as written.
        // Otherwise textures/a is tried as textures/a, textures/a.png, textures/a.jpg and
        // textures/a.jpeg, in that order.
        if (hasImageExtension(path)) {
            out.add(path);
            return out;
        }
        out.add(path);
        out.add(appendExt(path, ".png"));
        out.add(appendExt(path, ".jpg"));
        out.add(appendExt(path, ".jpeg"));
        return out;
    }

    private static boolean hasImageExtension(String p) {
        if (p == null) return false;
        String s = p.toLowerCase(Locale.ROOT);
        return s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".jpeg");
    }

    private static String appendExt(String p, String ext) {
        if (p == null) return null;
        if (hasImageExtension(p)) return p;
        // A trailing slash is replaced by the extension, so textures/a/ becomes textures/a.png.
        if (p.endsWith("/")) {
            return p.substring(0, p.length() - 1) + ext;
        }
        return p + ext;
    }
}
