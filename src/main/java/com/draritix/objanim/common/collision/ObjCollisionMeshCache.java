/*
 * Turns a model path into a collision triangle soup, cached per resolved OBJ key and collision
 * profile. getOrLoad canonicalizes the path with canonicalKey. resolveFinalObjKey then runs a
 * breadth-first walk through blockstate and model JSON until it reaches an .obj key. load reads
 * that file through open, and parse triangulates it into packed floats for ObjCollisionMesh. The
 * mesh cache, negative cache, resolution memo and triangle total are static state guarded by
 * CACHE_LOCK. Nothing in this class removes loaded meshes, so the budgets below fill up over the
 * process lifetime.
 */
package com.draritix.objanim.common.collision;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and helpers; the private constructor prevents instances.
 */
public final class ObjCollisionMeshCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim/ObjCollision");
    /**
     * Guards CACHE, NEGATIVE_CACHE, RESOLVED_KEYS and cachedTriangles. The resolution walk reads
     * JSON files without holding it, but every mesh load runs while holding it.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Insertion-ordered and only ever added to, so a cached mesh is returned for the rest of the
     * process once it is stored.
     */
    private static final Map<CacheKey, ObjCollisionMesh> CACHE = new LinkedHashMap<>();
    /**
     * Keys whose load came back empty or exceeded a budget. The set is insertion-ordered so
     * rememberNegative drops the oldest first; a dropped key is loaded again on its next request.
     */
    private static final LinkedHashSet<CacheKey> NEGATIVE_CACHE = new LinkedHashSet<>();
    /**
     * Built with access order (third argument true), so iteration starts at the least recently
     * read or written alias and rememberResolution evicts in least-recently-used order. An empty
     * value records a failed resolution.
     */
    private static final Map<String, String> RESOLVED_KEYS = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Sum of triangleCount over every mesh in CACHE; it only grows, because entries are never
     * removed.
     */
    private static int cachedTriangles;

    public static final int MAX_CACHE_ENTRIES = 128;
    public static final int MAX_NEGATIVE_ENTRIES = 64;
    public static final int MAX_RESOLVED_ALIASES = 256;
    /**
     * Total triangle budget across all cached meshes; for example, four meshes of 250,000
     * triangles use it up exactly.
     */
    public static final int MAX_CACHED_TRIANGLES = 1_000_000;
    /**
     * Enforced twice: parse throws as soon as the face count would pass it, and getOrLoad checks
     * the finished mesh again.
     */
    public static final int MAX_TRIANGLES_PER_MESH = 250_000;
    /**
     * Counts only accepted "v" lines; parse throws and the whole file falls back to empty once the
     * count is reached.
     */
    public static final int MAX_VERTICES_PER_MESH = 500_000;

    /**
     * Any vertex component outside plus or minus this bound rejects the entire file rather than
     * one vertex.
     */
    private static final float MAX_ABS_COORDINATE = 1_000_000.0F;

    private ObjCollisionMeshCache() {
    }

    public static ObjCollisionMesh getOrLoad(String modelPath) {
        return getOrLoad(modelPath, ObjCollisionProfile.FULL_STATIC);
    }

    /**
     * A null profile means FULL_STATIC. Profiles without detailed bind pose get EMPTY without any
     * file access. Path resolution happens before taking the lock, while the lookup and the load
     * both happen under it. Concurrent callers therefore wait for one another, and each key is
     * parsed at most once until its negative entry ages out.
     */
    public static ObjCollisionMesh getOrLoad(String modelPath, ObjCollisionProfile profile) {
        ObjCollisionProfile safeProfile = profile == null
                ? ObjCollisionProfile.FULL_STATIC
                : profile;
        if (!safeProfile.usesDetailedBindPose()) {
            return ObjCollisionMesh.EMPTY;
        }
        String input = canonicalKey(modelPath);
        if (input.isEmpty()) {
            return ObjCollisionMesh.EMPTY;
        }
        String objKey = resolveFinalObjKey(input);
        if (objKey == null || objKey.isEmpty()) {
            return ObjCollisionMesh.EMPTY;
        }

        // The profile is part of the key because grounding and foliage filtering change the
        // triangles, so one OBJ can be cached once per profile.
        CacheKey cacheKey = new CacheKey(objKey, safeProfile);
        synchronized (CACHE_LOCK) {
            ObjCollisionMesh ready = CACHE.get(cacheKey);
            if (ready != null) return ready;
            if (NEGATIVE_CACHE.contains(cacheKey)) return ObjCollisionMesh.EMPTY;

            // load catches every Throwable and returns EMPTY, so the lock is always released
            // through the synchronized block, and failures become negative entries.
            ObjCollisionMesh loaded = load(objKey, safeProfile);
            int triangles = loaded.triangleCount();
            if (loaded.isEmpty()) {
                rememberNegative(cacheKey);
                return ObjCollisionMesh.EMPTY;
            }
            // Example: with 900,000 triangles cached, a 150,000-triangle mesh gives 1,050,000,
            // which is over budget. It is logged, negatively cached and reported as EMPTY, even
            // though it parsed successfully.
            if (CACHE.size() >= MAX_CACHE_ENTRIES
                    || triangles > MAX_TRIANGLES_PER_MESH
                    || cachedTriangles + triangles > MAX_CACHED_TRIANGLES) {
                LOGGER.warn("OBJ-Kollisionscache-Budget erschoepft; {} nutzt "
                                + "Vanilla-Fallback (entries={}/{}, triangles={}/{}, requested={})",
                        objKey, CACHE.size(), MAX_CACHE_ENTRIES,
                        cachedTriangles, MAX_CACHED_TRIANGLES, triangles);
                rememberNegative(cacheKey);
                return ObjCollisionMesh.EMPTY;
            }
            CACHE.put(cacheKey, loaded);
            cachedTriangles += triangles;
            return loaded;
        }
    }

    public static boolean isReady(String modelPath) {
        return isReady(modelPath, ObjCollisionProfile.FULL_STATIC);
    }

    /**
     * Never loads a mesh; it reports true only when getOrLoad has already stored a non-empty mesh
     * for this key and profile. Unlike getOrLoad it does not check usesDetailedBindPose, though
     * resolving the key may still read descriptor JSON.
     */
    public static boolean isReady(String modelPath, ObjCollisionProfile profile) {
        String input = canonicalKey(modelPath);
        String resolved = input.isEmpty() ? null : resolveFinalObjKey(input);
        if (resolved == null) {
            return false;
        }
        synchronized (CACHE_LOCK) {
            ObjCollisionMesh mesh = CACHE.get(new CacheKey(resolved,
                    profile == null ? ObjCollisionProfile.FULL_STATIC : profile));
            return mesh != null && !mesh.isEmpty();
        }
    }

    /**
     * Returns "" when the path cannot be canonicalized or no .obj is reachable; the answer is
     * memoized in RESOLVED_KEYS.
     */
    public static String resolvedCollisionKey(String modelPath) {
        String input = canonicalKey(modelPath);
        if (input.isEmpty()) return "";
        String resolved = resolveFinalObjKey(input);
        return resolved == null ? "" : resolved;
    }

    @Deprecated(forRemoval = false)
    public static void clear() {
        // Collision caches are restart-locked; this is intentionally a no-op.
        LOGGER.warn("Live OBJ collision-cache clear ignored; collision assets are restart-locked");
    }

    /**
     * True for keys under objanim:import/, either directly or after resolution. When canonicalKey
     * rejects the input, it falls back to whether the trimmed raw text looks like an absolute
     * path, so an absolute path outside the import root still reports true.
     */
    public static boolean isExternalSource(String modelPath) {
        String input = canonicalKey(modelPath);
        if (input.isEmpty()) return looksAbsolute(modelPath == null ? "" : modelPath.trim());
        if (isImportKey(input)) return true;
        String resolved = resolveFinalObjKey(input);
        return resolved != null && isImportKey(resolved);
    }

    /**
     * Produces "namespace:path", with objanim as the default namespace, or "" on rejection.
     * Example: "mymod:models/./block/../item/x.obj" becomes "mymod:models/item/x.obj", and
     * "block/tree.obj" becomes "objanim:block/tree.obj". Paths that are blank, longer than 1024
     * characters, contain control characters, or climb above their root with ".." yield "".
     */
    public static String canonicalKey(String modelPath) {
        if (modelPath == null) return "";
        String raw = modelPath.trim().replace('\\', '/');
        if (raw.isEmpty() || raw.length() > 1024 || hasControlCharacter(raw)) return "";
        // Absolute file paths are accepted only when they lie inside the import directory, and
        // they are rewritten as objanim:import/ keys.
        if (looksAbsolute(raw)) return canonicalImportedAbsolute(raw);

        int colon = raw.indexOf(':');
        String namespace = colon > 0 ? raw.substring(0, colon) : "objanim";
        String resourcePath = colon > 0 ? raw.substring(colon + 1) : raw;
        String normalizedPath = normalizeResourcePath(resourcePath);
        if (normalizedPath == null || normalizedPath.isEmpty())
            return "";

        // tryBuild returns null for characters a resource location does not allow, which turns the
        // whole key into "".
        ResourceLocation key = ResourceLocation.tryBuild(namespace, normalizedPath);
        if (key == null) return "";
        String canonical = key.toString();
        // Import keys are passed through their real filesystem path, so different spellings or
        // links to one file share a single cache key.
        if (isImportKey(canonical)) return canonicalImportedResource(canonical);
        return canonical;
    }

    /**
     * A missing reader, a file with no usable faces, and any exception (including the vertex and
     * triangle limits thrown by parse) all end as EMPTY, which getOrLoad then records in the
     * negative cache. The reader is closed by try-with-resources on every path.
     */
    private static ObjCollisionMesh load(String key, ObjCollisionProfile profile) {
        try (BufferedReader reader = open(key)) {
            if (reader == null) {
                LOGGER.warn("Kein serverseitig lesbares OBJ-Kollisionsasset fuer {}", key);
                return ObjCollisionMesh.EMPTY;
            }
            // Import keys get the axis flip and plain fan triangulation; packaged assets get
            // UV-guided triangulation.
            Parsed parsed = parse(reader, key, usesImportedFileTransform(key), profile);
            if (parsed.triangles.length == 0) {
                LOGGER.warn("OBJ-Kollisionsasset {} enthaelt keine nutzbaren Flaechen", key);
                return ObjCollisionMesh.EMPTY;
            }
            ObjCollisionMesh mesh = new ObjCollisionMesh(
                    parsed.triangles,
                    parsed.foliageFiltered,
                    profile == ObjCollisionProfile.TREE_TRUNK_STATIC);
            LOGGER.info("OBJ-Kollisions-BVH {} [{}]: {} Dreiecke{}",
                    key, profile.serializedName(), mesh.triangleCount(),
                    mesh.foliageFiltered
                            ? ", explizite Baum-Foliage ausgeschlossen"
                            : "");
            return mesh;
        } catch (Throwable t) {
            LOGGER.warn("OBJ-Kollisionsasset {} nutzt Vanilla-Fallback: {}", key, t.toString());
            return ObjCollisionMesh.EMPTY;
        }
    }

    /**
     * Returns the first .obj key reachable from the input, or null. The memo check takes the lock,
     * but the search itself does not, so two threads may search the same input at once and the
     * later rememberResolution write stands. Failures are memoized as "" and are never retried
     * until evicted from the 256-entry memo.
     */
    private static String resolveFinalObjKey(String input) {
        synchronized (CACHE_LOCK) {
            String cached = RESOLVED_KEYS.get(input);
            if (cached != null) return cached.isEmpty() ? null : cached;
        }

        // A direct .obj key is memoized as itself without checking that the file exists; a missing
        // file is handled later by load and the negative cache.
        if (looksLikeObj(input)) {
            rememberResolution(input, input);
            return input;
        }

        ArrayDeque<ResolutionStep> queue = new ArrayDeque<>();
        if (looksLikeDescriptor(input)) {
            queue.add(new ResolutionStep(input, 0));
        } else {
            // A bare registry key such as "mymod:oak_trunk" becomes three depth-0 candidates tried
            // in order: mymod:blockstates/oak_trunk.json, mymod:models/block/oak_trunk.json and
            // mymod:models/item/oak_trunk.json.
            queue.add(new ResolutionStep(descriptor(input, "blockstates/", false), 0));
            queue.add(new ResolutionStep(descriptor(input, "models/block/", false), 0));
            queue.add(new ResolutionStep(descriptor(input, "models/item/", false), 0));
        }

        LinkedHashSet<String> visited = new LinkedHashSet<>();
        while (!queue.isEmpty()) {
            ResolutionStep step = queue.removeFirst();
            String current = step.key();
            // The visited set stops parent cycles such as A -> B -> A, and the depth cap stops
            // chains deeper than eight reference hops.
            if (current == null || current.isEmpty() || step.depth() > 8 || !visited.add(current)) {
                continue;
            }
            if (looksLikeObj(current)) {
                rememberResolution(input, current);
                return current;
            }
            // A candidate that is neither .obj nor JSON-like cannot be opened as a descriptor, so
            // it is dropped.
            if (!looksLikeDescriptor(current)) continue;

            // An .obj reference returns at once, ahead of any descriptors already waiting in the
            // queue; JSON references are queued one level deeper.
            for (String reference : resolveModelReferences(current)) {
                if (looksLikeObj(reference)) {
                    rememberResolution(input, reference);
                    return reference;
                }
                queue.addLast(new ResolutionStep(reference, step.depth() + 1));
            }
        }
        // Memoizes the failure so later calls skip the file reads.
        rememberResolution(input, "");
        return null;
    }

    /**
     * Parses one descriptor and returns its references as canonical keys, qualified with the
     * descriptor's own namespace. A missing file, malformed JSON or any other error gives an empty
     * list, which simply ends that branch of the walk.
     */
    private static List<String> resolveModelReferences(String descriptor) {
        try (BufferedReader reader = open(descriptor)) {
            if (reader == null) return List.of();
            JsonElement root = JsonParser.parseReader(reader);
            ArrayList<String> raw = new ArrayList<>();
            findModelStrings(root, null, raw);
            int colon = descriptor.indexOf(':');
            String namespace = colon > 0 ? descriptor.substring(0, colon) : "objanim";
            ArrayList<String> resolved = new ArrayList<>(raw.size());
            for (String value : raw) {
                String key = modelReference(namespace, value);
                if (!key.isEmpty()) resolved.add(key);
            }
            return resolved;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Walks the whole JSON tree. It collects every string ending in .obj wherever it appears, plus
     * strings whose nearest enclosing object key is "model" or "parent". Arrays pass that key
     * down, so {"model": ["a", "b"]} yields both entries, and variant maps such as {"variants":
     * {"": {"model": "m:block/x"}}} are reached through nested objects.
     */
    private static void findModelStrings(
            JsonElement element, String field, List<String> output) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (looksLikeObj(value)
                    || "model".equals(field)
                    || "parent".equals(field)) {
                output.add(value);
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                findModelStrings(child, field, output);
            }
            return;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                findModelStrings(entry.getValue(), entry.getKey(), output);
            }
        }
    }

    /**
     * Maps a JSON reference to a loadable key. Example: "block/oak" found in namespace mymod
     * becomes "mymod:block/oak", and then "mymod:models/block/oak.json"; "mymod:custom/thing"
     * becomes "mymod:models/custom/thing.json". Values already ending in .obj or .json, or
     * containing "models/", are returned after canonicalization only.
     */
    private static String modelReference(String defaultNamespace, String value) {
        if (value == null || value.isBlank()) return "";
        // Absolute values go through the import-root check in canonicalKey, so they end either
        // under objanim:import/ or as "".
        if (looksAbsolute(value)) return canonicalKey(value);

        String qualified = value.indexOf(':') >= 0
                ? value
                : defaultNamespace + ":" + value;
        String canonical = canonicalKey(qualified);
        if (canonical.isEmpty() || looksLikeObj(canonical)
                || looksLikeDescriptor(canonical)) {
            return canonical;
        }

        int colon = canonical.indexOf(':');
        String namespace = canonical.substring(0, colon);
        String path = canonical.substring(colon + 1);
        if (path.startsWith("block/")
                || path.startsWith("item/")
                || path.startsWith("entity/")) {
            return canonicalKey(namespace + ":models/" + path + ".json");
        }
        if (path.startsWith("models/")) {
            return canonicalKey(canonical + ".json");
        }
        return canonicalKey(namespace + ":models/" + path + ".json");
    }

    /**
     * Inserts the prefix after the namespace and appends .json unless preserveExtension is set or
     * the path already ends in it; keys without a namespace give "".
     */
    private static String descriptor(String registryKey, String prefix, boolean preserveExtension) {
        int colon = registryKey.indexOf(':');
        if (colon <= 0) return "";
        String namespace = registryKey.substring(0, colon);
        String path = registryKey.substring(colon + 1);
        if (!preserveExtension && !path.endsWith(".json")) path = path + ".json";
        return canonicalKey(namespace + ":" + prefix + path);
    }

    /**
     * Returns null when nothing readable exists, and every caller treats null as a missing asset.
     * objanim:import/ keys read only from the config import directory. Other keys try the mod file
     * whose id equals the namespace, then the classpath under assets/<namespace>/<path>.
     */
    private static BufferedReader open(String key) throws IOException {
        int colon = key.indexOf(':');
        String namespace = colon > 0 ? key.substring(0, colon) : "objanim";
        String resourcePath = colon > 0 ? key.substring(colon + 1) : key;

        if ("objanim".equals(namespace)
                && resourcePath.startsWith("import/")) {
            Path importRoot = FMLPaths.CONFIGDIR.get()
                    .resolve("objanim")
                    .resolve("import")
                    .toAbsolutePath()
                    .normalize();
            // The lexical startsWith check rejects "../" escapes; the real-path comparison below
            // also rejects symlinks that lead outside the import root.
            Path imported = importRoot
                    .resolve(resourcePath.substring(
                            "import/".length()))
                    .toAbsolutePath()
                    .normalize();
            // Reject files that resolve outside the import root, including
            // through symlinks.
            if (imported.startsWith(importRoot) && Files.isRegularFile(imported)) {
                Path realRoot = importRoot.toRealPath();
                Path realImported = imported.toRealPath();
                if (!realImported.startsWith(realRoot)) return null;
                return Files.newBufferedReader(realImported, StandardCharsets.UTF_8);
            }
            return null;
        }

        try {
            // Any failure in the mod-file lookup is swallowed so the classpath lookup still runs.
            IModFileInfo modFile = ModList.get().getModFileById(namespace);
            if (modFile != null) {
                Path asset = modFile.getFile().findResource(
                        "assets", namespace, resourcePath);
                if (Files.isRegularFile(asset)) {
                    return Files.newBufferedReader(asset, StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable ignored) {}
        String classpath = "assets/" + namespace + "/" + resourcePath;
        InputStream stream = ObjCollisionMeshCache.class.getClassLoader()
                .getResourceAsStream(classpath);
        return stream == null ? null : new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    private static boolean usesImportedFileTransform(String key) {
        return isImportKey(key);
    }

    /**
     * Single pass over the lines, then triangulation. Vertex and texture indices are checked
     * against the counts read so far, so a face that refers to a later vertex is dropped. The
     * current object, group and material names persist from their last "o", "g" or "usemtl" line
     * until replaced, and decide foliage filtering for every face that follows. Output is a packed
     * array of nine floats per triangle.
     */
    private static Parsed parse(
            BufferedReader reader,
            String path,
            boolean importedFan,
            ObjCollisionProfile profile)
            throws IOException {
        List<float[]> vertices = new ArrayList<>();
        List<float[]> texcoords = new ArrayList<>();
        List<RawFace> faces = new ArrayList<>();
        String object = "";
        String group = "";
        String material = "";
        int triangleCapacity = 0;
        boolean foliageFiltered = false;

        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int split = firstWhitespace(line);
            String op = split < 0 ? line : line.substring(0, split);
            String rest = split < 0 ? "" : line.substring(split).trim();
            switch (op) {
                case "v" -> {
                    String[] p = rest.split("\\s+");
                    // Lines with fewer than three components are skipped, and unparsable numbers
                    // are dropped by the catch below; neither adds a vertex.
                    if (p.length < 3) continue;
                    try {
                        float x = Float.parseFloat(p[0]);
                        float y = Float.parseFloat(p[1]);
                        float z = Float.parseFloat(p[2]);
                        // Non-finite or extreme coordinates abort the whole file through the
                        // thrown IOException.
                        if (!Float.isFinite(x) || !Float.isFinite(y)
                                || !Float.isFinite(z)
                                || Math.abs(x) > MAX_ABS_COORDINATE
                                || Math.abs(y) > MAX_ABS_COORDINATE
                                || Math.abs(z) > MAX_ABS_COORDINATE) {
                            throw new IOException("ungueltige/extreme OBJ-Koordinate");
                        }
                        if (vertices.size() >= MAX_VERTICES_PER_MESH) {
                            throw new IOException("OBJ-Vertexlimit "
                                    + MAX_VERTICES_PER_MESH + " ueberschritten");
                        }
                        // For imported files X and Y are negated, which is a 180 degree rotation
                        // about the Z axis.
                        vertices.add(new float[] {
                                importedFan ? -x : x, importedFan ? -y : y, z
                        });
                    } catch (NumberFormatException ignored) {}
                }
                case "vt" -> {
                    String[] p = rest.split("\\s+");
                    if (p.length < 2) continue;
                    try {
                        float u = Float.parseFloat(p[0]);
                        float v = Float.parseFloat(p[1]);
                        // Invalid UVs are still stored, as (0,0), so later texture indices keep
                        // pointing at the right entries.
                        texcoords.add(Float.isFinite(u) && Float.isFinite(v)
                                ? new float[] { u, v } : new float[] { 0.0F, 0.0F });
                    } catch (NumberFormatException ignored) {
                        texcoords.add(new float[] { 0.0F, 0.0F });
                    }
                }
                case "o" -> object = rest;
                case "g" -> group = rest;
                case "usemtl" -> material = rest;
                case "f" -> {
                    String[] refs = rest.split("\\s+");
                    if (refs.length < 3) continue;
                    // Matched against the combined object, group and material names; for example
                    // "o Tree_Leaves" hits "leaves".
                    boolean foliage = containsFoliageToken(object + " "
                            + group + " " + material);
                    // Filtered faces are only flagged and never stored, so they add no triangles
                    // and do not count against the triangle limit.
                    if (profile.filtersFoliage() && foliage) {
                        foliageFiltered = true;
                        continue;
                    }

                    int[] vertexRefs = new int[refs.length];
                    int[] textureRefs = new int[refs.length];
                    boolean valid = true;
                    for (int i = 0; i < refs.length; i++) {
                        // The -1 limit keeps empty fields, so "3//5" splits into "3", "" and "5",
                        // and the missing texture becomes -1 instead of shifting the normal into
                        // its place.
                        String[] fields = refs[i].split("/", -1);
                        vertexRefs[i] = vertexIndex(fields[0], vertices.size());
                        textureRefs[i] = fields.length > 1 && !fields[1].isEmpty()
                                ? textureIndex(fields[1], texcoords.size()) : -1;
                        // A bad vertex reference drops the whole face; a bad texture reference
                        // only marks that corner with -1.
                        valid &= vertexRefs[i] >= 0;
                    }
                    if (!valid) continue;
                    // A face with n corners produces at most n - 2 triangles under every
                    // triangulation path below, so this sizes the packed array as an upper bound.
                    int added = refs.length - 2;
                    if (triangleCapacity + added > MAX_TRIANGLES_PER_MESH) {
                        throw new IOException("OBJ-Dreieckslimit "
                                + MAX_TRIANGLES_PER_MESH
                                + " ueberschritten");
                    }
                    triangleCapacity += added;
                    faces.add(new RawFace(vertexRefs, textureRefs));
                }
                default -> {
                    // Other statements are ignored.
                }
            }
        }

        // Grounding happens after all vertices are read and before any triangle is written, so
        // every emitted triangle sees the shifted Y values.
        if (profile == ObjCollisionProfile.TREE_TRUNK_STATIC) {
            groundTreeVertices(vertices);
        }

        // Nine floats per triangle: x, y and z for each of three corners.
        float[] packed = new float[triangleCapacity * 9];
        int out = 0;
        for (RawFace face : faces) {
            int n = face.vertices.length;
            // Tree trunks, imported files and plain triangles use a simple
            // fan; other packaged faces are triangulated below.
            if (profile == ObjCollisionProfile.TREE_TRUNK_STATIC
                    || importedFan
                    || n == 3) {
                // Fan from the first corner: a pentagon 0..4 gives (0,1,2), (0,2,3) and (0,3,4).
                for (int i = 1; i + 1 < n; i++) {
                    out = appendTriangle(packed, out, vertices,
                            face.vertices[0], face.vertices[i], face.vertices[i + 1],
                            profile);
                }
                continue;
            }

            // Quads are split along the diagonal with the smaller UV area;
            // larger n-gons are ear-clipped on their texture map (or in the
            // dominant 3D projection when no usable UVs exist).
            if (n == 4) {
                // Each sum is the UV-space area covered by one diagonal split. For a convex layout
                // both are equal and the 0-2 diagonal wins the tie. For UVs A(0,0) B(2,1) C(0,2)
                // D(0.5,1), where D is reflex, the A-C split sums to 2.5 and the B-D split to 1.5,
                // which is the true area, so B-D is used. Missing UVs read as (0,0), which gives
                // zero for both sums and again picks 0-2.
                float areaAC = uvTriangleArea(texcoords, face.texcoords, 0, 1, 2)
                        + uvTriangleArea(texcoords, face.texcoords, 0, 2, 3);
                float areaBD = uvTriangleArea(texcoords, face.texcoords, 0, 1, 3)
                        + uvTriangleArea(texcoords, face.texcoords, 1, 2, 3);
                if (areaAC <= areaBD) {
                    out = appendTriangle(packed, out, vertices,
                            face.vertices[0], face.vertices[1], face.vertices[2], profile);
                    out = appendTriangle(packed, out, vertices,
                            face.vertices[0], face.vertices[2], face.vertices[3], profile);
                } else {
                    out = appendTriangle(packed, out, vertices,
                            face.vertices[0], face.vertices[1], face.vertices[3], profile);
                    out = appendTriangle(packed, out, vertices,
                            face.vertices[1], face.vertices[2], face.vertices[3], profile);
                }
                continue;
            }
            // Returns indices local to the face, or null when ear clipping fails. A single such
            // face rejects the whole file through the IOException, while an empty index array just
            // contributes nothing.
            int[] localTriangles = triangulatePackagedNgon(face, vertices, texcoords);
            if (localTriangles == null) {
                throw new IOException("packaged OBJ n-gon kann nicht sicher trianguliert werden: "
                        + path + " (" + n + " Ecken)");
            }
            for (int i = 0; i < localTriangles.length; i += 3) {
                out = appendTriangle(packed, out, vertices,
                        face.vertices[localTriangles[i]],
                        face.vertices[localTriangles[i + 1]],
                        face.vertices[localTriangles[i + 2]],
                        profile);
            }
        }

        // Skipped degenerate triangles and compacted n-gon corners can leave fewer triangles than
        // were budgeted, so the unused tail is trimmed.
        if (out != packed.length) packed = Arrays.copyOf(packed, out);
        return new Parsed(packed, foliageFiltered);
    }

    // Package-private entry for self-tests: parses a packaged OBJ without
    // touching the cache.
    static ObjCollisionMesh parsePackagedForSelfTest(
            BufferedReader reader, String path) throws IOException {
        // Uses FULL_STATIC, so degenerate triangles are dropped and no grounding happens.
        return parsePackagedForSelfTest(
                reader, path, ObjCollisionProfile.FULL_STATIC);
    }

    // Package-private entry for self-tests with an explicit profile.
    static ObjCollisionMesh parsePackagedForSelfTest(
            BufferedReader reader,
            String path,
            ObjCollisionProfile profile)
            throws IOException {
        // importedFan is false here, so this exercises the packaged path: no axis flip, with
        // UV-guided quads and n-gons.
        Parsed parsed = parse(reader, path, false, profile);
        return parsed.triangles.length == 0
                ? ObjCollisionMesh.EMPTY
                : new ObjCollisionMesh(
                parsed.triangles,
                parsed.foliageFiltered,
                profile == ObjCollisionProfile.TREE_TRUNK_STATIC);
    }

    /**
     * Shifts every parsed vertex so the lowest Y becomes 0; for example, a minimum of -0.25 raises
     * all vertices by 0.25. Vertices used only by filtered or invalid faces also count toward the
     * minimum. An empty list leaves minY infinite, and the method returns without changes.
     */
    private static void groundTreeVertices(List<float[]> vertices) {
        float minY = Float.POSITIVE_INFINITY;
        for (float[] vertex : vertices) {
            minY = Math.min(minY, vertex[1]);
        }
        if (!Float.isFinite(minY) || minY == 0.0F) return;
        for (float[] vertex : vertices) {
            vertex[1] -= minY;
        }
    }

    /**
     * Writes nine floats at offset out and returns the new offset, or returns out unchanged when
     * the triangle is skipped. The caller sized packed using n - 2 triangles per face, which
     * bounds every write.
     */
    private static int appendTriangle(
            float[] packed,
            int out,
            List<float[]> vertices,
            int ai, int bi, int ci,
            ObjCollisionProfile profile) {
        float[] a = vertices.get(ai);
        float[] b = vertices.get(bi);
        float[] c = vertices.get(ci);
        // Tree trunks keep degenerate triangles.
        if (profile != ObjCollisionProfile.TREE_TRUNK_STATIC
                && degenerate(a, b, c)) {
            return out;
        }
        packed[out++] = a[0];
        packed[out++] = a[1];
        packed[out++] = a[2];
        packed[out++] = b[0];
        packed[out++] = b[1];
        packed[out++] = b[2];
        packed[out++] = c[0];
        packed[out++] = c[1];
        packed[out++] = c[2];
        return out;
    }

    /**
     * Returns triples of positions within face.vertices, not global vertex indices. A boundary
     * that collapses below three corners, or one with no usable projection, yields an empty array.
     * Only a failed clip in the 3D projection yields null.
     */
    private static int[] triangulatePackagedNgon(
            RawFace face, List<float[]> vertices, List<float[]> texcoords) {
        int[] boundary = compactDegenerateBoundary(face, vertices);
        if (boundary.length < 3) return EMPTY_INDICES;

        // Prefer the texture layout; when UVs are absent or cannot be
        // clipped, project the polygon along its dominant normal.
        Projection2D uvProjection = projectUvBoundary(face, boundary, texcoords);
        if (uvProjection != null) {
            // A UV clip that fails falls through to the spatial projection, not to an error.
            int[] uvTriangles = earClip(boundary, uvProjection);
            if (uvTriangles != null) return uvTriangles;
        }
        Projection2D spatialProjection = projectDominant3dBoundary(
                face, boundary, vertices);
        if (spatialProjection == null) return EMPTY_INDICES;
        return earClip(boundary, spatialProjection);
    }

    /**
     * Removes one redundant corner per pass and then rescans from the start, stopping at three
     * corners. A repeated or straight-through corner would lie on the edge of a neighbouring ear,
     * and insideOrOnTriangle would then block that ear. Example: a square with an extra corner
     * halfway along one side compacts to the four true corners.
     */
    private static int[] compactDegenerateBoundary(RawFace face, List<float[]> vertices) {
        int[] boundary = new int[face.vertices.length];
        for (int i = 0; i < boundary.length; i++) boundary[i] = i;
        int size = boundary.length;
        boolean changed;
        do {
            changed = false;
            if (size <= 3) break;
            for (int i = 0; i < size; i++) {
                int previous = boundary[(i + size - 1) % size];
                int current = boundary[i];
                int next = boundary[(i + 1) % size];
                float[] a = vertices.get(face.vertices[previous]);
                float[] b = vertices.get(face.vertices[current]);
                float[] c = vertices.get(face.vertices[next]);
                if (redundantBoundaryPoint(a, b, c)) {
                    System.arraycopy(boundary, i + 1, boundary, i, size - i - 1);
                    size--;
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return size == boundary.length ? boundary : Arrays.copyOf(boundary, size);
    }

    /**
     * Redundant means b coincides with a neighbour, or b lies on the line through a and c between
     * them. Example: a(0,0,0), b(1,0,0), c(2,0,0) gives a dot product of (1,0,0)·(-1,0,0) = -1, so
     * b is removed. A collinear spike where b lies past c gives a positive dot product and is
     * kept.
     */
    private static boolean redundantBoundaryPoint(float[] a, float[] b, float[] c) {
        if (samePoint(a, b) || samePoint(b, c)) return true;
        if (!degenerate(a, b, c)) return false;
        double apx = b[0] - a[0];
        double apy = b[1] - a[1];
        double apz = b[2] - a[2];
        double cpx = b[0] - c[0];
        double cpy = b[1] - c[1];
        double cpz = b[2] - c[2];
        return apx * cpx + apy * cpy + apz * cpz <= 0.0;
    }

    /**
     * Squared distance below 1e-20, which means the points are closer than 1e-10.
     */
    private static boolean samePoint(float[] a, float[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        return dx * dx + dy * dy + dz * dz < 1e-20;
    }

    /**
     * The coordinate arrays are indexed by position within the face and sized to the full face,
     * and only boundary positions are filled. If any remaining corner lacks a valid texture index,
     * the method returns null and triangulation falls back to the 3D projection.
     */
    private static Projection2D projectUvBoundary(RawFace face,
            int[] boundary, List<float[]> texcoords) {
        double[] x = new double[face.vertices.length];
        double[] y = new double[face.vertices.length];
        for (int i = 0; i < boundary.length; i++) {
            int localIndex = boundary[i];
            int textureIndex = face.texcoords[localIndex];
            if (textureIndex < 0 || textureIndex >= texcoords.size()) {
                return null;
            }
            float[] uv = texcoords.get(textureIndex);
            x[localIndex] = uv[0];
            y[localIndex] = uv[1];
        }
        return projection(x, y, boundary);
    }

    /**
     * Projects onto the two axes that remain after dropping the largest component of the polygon
     * normal; for a polygon lying in the plane y = 5, Y is dropped and (x, z) is used. When the
     * summed normal nearly cancels, as in a self-overlapping outline, the largest cross product of
     * consecutive corner triples is used instead. If that is also near zero, the method returns
     * null.
     */
    private static Projection2D projectDominant3dBoundary(RawFace face,
            int[] boundary, List<float[]> vertices) {
        double nx = 0.0;
        double ny = 0.0;
        double nz = 0.0;
        for (int i = 0; i < boundary.length; i++) {
            float[] a = vertices.get(face.vertices[boundary[i]]);
            float[] b = vertices.get(face.vertices[boundary[(i + 1) % boundary.length]]);
            double ax = a[0];
            double ay = a[1];
            double az = a[2];
            double bx = b[0];
            double by = b[1];
            double bz = b[2];
            // Newell's method for the polygon normal.
            nx += (ay - by) * (az + bz);
            ny += (az - bz) * (ax + bx);
            nz += (ax - bx) * (ay + by);
        }

        double anx = Math.abs(nx);
        double any = Math.abs(ny);
        double anz = Math.abs(nz);
        if (nx * nx + ny * ny + nz * nz < 1e-14) {
            double bestSquared = 0.0;
            for (int i = 0; i < boundary.length; i++) {
                float[] a = vertices.get(face.vertices[boundary[(i
                        + boundary.length - 1) % boundary.length]]);
                float[] b = vertices.get(face.vertices[boundary[i]]);
                float[] c = vertices.get(face.vertices[boundary[(i + 1)
                        % boundary.length]]);
                double ux = (double) b[0] - a[0];
                double uy = (double) b[1] - a[1];
                double uz = (double) b[2] - a[2];
                double vx = (double) c[0] - a[0];
                double vy = (double) c[1] - a[1];
                double vz = (double) c[2] - a[2];
                double tx = uy * vz - uz * vy;
                double ty = uz * vx - ux * vz;
                double tz = ux * vy - uy * vx;
                double squared = tx * tx + ty * ty + tz * tz;
                if (squared > bestSquared) {
                    bestSquared = squared;
                    nx = tx;
                    ny = ty;
                    nz = tz;
                }
            }
            if (bestSquared < 1e-14) return null;
            anx = Math.abs(nx);
            any = Math.abs(ny);
            anz = Math.abs(nz);
        }
        // Ties prefer X, then Y; for example a normal of (1,1,0) drops X.
        int droppedAxis = anx >= any && anx >= anz ? 0 : (any >= anz ? 1 : 2);
        double[] x = new double[face.vertices.length];
        double[] y = new double[face.vertices.length];
        for (int i = 0; i < boundary.length; i++) {
            int localIndex = boundary[i];
            float[] vertex = vertices.get(face.vertices[localIndex]);
            if (droppedAxis == 0) {
                x[localIndex] = vertex[1];
                y[localIndex] = vertex[2];
            } else if (droppedAxis == 1) {
                x[localIndex] = vertex[0];
                y[localIndex] = vertex[2];
            } else {
                x[localIndex] = vertex[0];
                y[localIndex] = vertex[1];
            }
        }
        return projection(x, y, boundary);
    }

    /**
     * Computes twice the signed shoelace area. Its sign becomes windingSign, so convex corners
     * test positive whatever the input orientation. The tolerance grows with the square of the
     * extent, with a floor of 1e-12; an extent of 2 gives 4e-10. Collapsed or non-finite outlines
     * return null.
     */
    private static Projection2D projection(double[] x, double[] y, int[] boundary) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double areaTwice = 0.0;
        for (int i = 0; i < boundary.length; i++) {
            int current = boundary[i];
            int next = boundary[(i + 1) % boundary.length];
            areaTwice += x[current] * y[next] - y[current] * x[next];
            minX = Math.min(minX, x[current]);
            maxX = Math.max(maxX, x[current]);
            minY = Math.min(minY, y[current]);
            maxY = Math.max(maxY, y[current]);
        }
        double extent = Math.max(maxX - minX, maxY - minY);
        double epsilon = Math.max(1e-12, extent * extent * 1e-10);
        if (!Double.isFinite(areaTwice) || Math.abs(areaTwice) <= epsilon) return null;
        return new Projection2D(x, y, areaTwice > 0.0 ? 1.0 : -1.0, epsilon);
    }

    /**
     * Each outer pass clips one ear: a corner that turns in the winding direction by more than
     * epsilon and has no other remaining corner inside or on its triangle. A pass that clips
     * nothing returns null, and so does a final triangle that is not strictly convex. A pentagon
     * yields exactly three triangles, nine local indices.
     */
    private static int[] earClip(int[] boundary, Projection2D projection) {
        int size = boundary.length;
        if (size == 3) return new int[] { boundary[0], boundary[1], boundary[2] };

        int[] polygon = Arrays.copyOf(boundary, size);
        int[] result = new int[(size - 2) * 3];
        int out = 0;
        int remainingIterations = size;
        while (size > 3 && remainingIterations-- > 0) {
            boolean clipped = false;
            for (int i = 0; i < size; i++) {
                int previousIndex = (i + size - 1) % size;
                int nextIndex = (i + 1) % size;
                int a = polygon[previousIndex];
                int b = polygon[i];
                int c = polygon[nextIndex];
                if (projection.windingSign * cross(projection, a, b, c)
                        <= projection.epsilon) {
                    continue;
                }
                boolean containsPoint = false;
                for (int candidateIndex = 0; candidateIndex < size; candidateIndex++) {
                    if (candidateIndex == previousIndex || candidateIndex == i
                            || candidateIndex == nextIndex) continue;
                    if (insideOrOnTriangle(projection, a, b, c,
                            polygon[candidateIndex])) {
                        containsPoint = true;
                        break;
                    }
                }
                if (containsPoint) continue;
                result[out++] = a;
                result[out++] = b;
                result[out++] = c;
                // Removing the ear tip closes the polygon between its two neighbours for the next
                // pass.
                System.arraycopy(polygon, i + 1, polygon, i, size - i - 1);
                size--;
                clipped = true;
                break;
            }
            if (!clipped) return null;
        }
        if (size != 3 || projection.windingSign * cross(projection,
                polygon[0], polygon[1], polygon[2]) <= projection.epsilon) {
            return null;
        }
        result[out++] = polygon[0];
        result[out++] = polygon[1];
        result[out++] = polygon[2];
        // Succeeds only with exactly size - 2 triangles, one per slot in result.
        return out == result.length ? result : null;
    }

    /**
     * Points on an edge count as inside because of the negative tolerance, so an ear is rejected
     * even when another corner merely touches it.
     */
    private static boolean insideOrOnTriangle(Projection2D p,
            int a, int b, int c, int point) {
        double sign = p.windingSign;
        double tolerance = -p.epsilon;
        return sign * cross(p, a, b, point) >= tolerance
                && sign * cross(p, b, c, point) >= tolerance
                && sign * cross(p, c, a, point) >= tolerance;
    }

    /**
     * Two-dimensional cross product of (b - a) and (c - a); it is positive when a, b, c turn
     * counter-clockwise in the projection.
     */
    private static double cross(Projection2D p, int a, int b, int c) {
        return (p.x[b] - p.x[a]) * (p.y[c] - p.y[a])
                - (p.y[b] - p.y[a]) * (p.x[c] - p.x[a]);
    }

    /**
     * Unsigned UV triangle area, with missing texture references read as (0,0).
     */
    private static float uvTriangleArea(List<float[]> texcoords, int[] refs, int ai, int bi, int ci) {
        float[] a = uv(texcoords, refs[ai]);
        float[] b = uv(texcoords, refs[bi]);
        float[] c = uv(texcoords, refs[ci]);
        return Math.abs((b[0] - a[0]) * (c[1] - a[1])
                - (b[1] - a[1]) * (c[0] - a[0])) * 0.5F;
    }

    private static float[] uv(List<float[]> texcoords, int index) {
        return index >= 0 && index < texcoords.size() ? texcoords.get(index) : ZERO_UV;
    }

    private static final float[] ZERO_UV = new float[] { 0.0F, 0.0F };
    private static final int[] EMPTY_INDICES = new int[0];

    /**
     * True when the squared length of the cross product is below 1e-14, that is when twice the
     * area is under 1e-7. A right triangle with legs of 1e-4 gives 1e-16 and is treated as
     * degenerate.
     */
    private static boolean degenerate(float[] a, float[] b, float[] c) {
        double ux = b[0] - a[0];
        double uy = b[1] - a[1];
        double uz = b[2] - a[2];
        double vx = c[0] - a[0];
        double vy = c[1] - a[1];
        double vz = c[2] - a[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        return nx * nx + ny * ny + nz * nz < 1.0e-14;
    }

    private static int vertexIndex(String ref, int count) {
        return objIndex(ref, count);
    }

    private static int textureIndex(String ref, int count) {
        return objIndex(ref, count);
    }

    /**
     * OBJ indices start at 1, and negative ones count back from the entries read so far. With ten
     * entries, "1" gives 0, "10" and "-1" give 9, and "0", "11" or non-numeric text give -1.
     */
    private static int objIndex(String token, int count) {
        try {
            int raw = Integer.parseInt(token);
            int index = raw > 0 ? raw - 1 : count + raw;
            return index >= 0 && index < count ? index : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static int firstWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return i;
        }
        return -1;
    }

    private static boolean looksLikeObj(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".obj");
    }

    /**
     * Any key containing "models/" counts, even without a .json suffix.
     */
    private static boolean looksLikeDescriptor(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".json") || lower.contains("models/");
    }

    private static boolean looksLikeObjOrDescriptor(String path) {
        return looksLikeObj(path) || looksLikeDescriptor(path);
    }

    /**
     * Case-insensitive substring test; "leaves" has to be listed separately because it does not
     * contain "leaf".
     */
    private static boolean containsFoliageToken(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        return s.contains("leaf") || s.contains("leaves") || s.contains("foliage")
                || s.contains("canopy") || s.contains("needle") || s.contains("frond");
    }

    /**
     * Recognizes Unix-style roots, double-slash network paths and drive-letter paths such as
     * "C:/", after converting backslashes to slashes.
     */
    private static boolean looksAbsolute(String value) {
        if (value == null || value.isEmpty()) return false;
        String s = value.replace('\\', '/');
        return s.startsWith("/") || s.startsWith("//")
                || (s.length() >= 3 && Character.isLetter(s.charAt(0))
                && s.charAt(1) == ':' && s.charAt(2) == '/');
    }

    /**
     * Accepts only paths inside the import root, both lexically and after resolving links when the
     * files exist, and re-enters canonicalKey with the relative path as an objanim:import/ key.
     * Any exception yields "".
     */
    private static String canonicalImportedAbsolute(String raw) {
        try {
            Path importRoot = FMLPaths.CONFIGDIR.get()
                    .resolve("objanim")
                    .resolve("import")
                    .toAbsolutePath()
                    .normalize();
            Path candidate = Path.of(raw).toAbsolutePath().normalize();
            if (!candidate.startsWith(importRoot)) return "";

            Path identityRoot = Files.exists(importRoot)
                    ? importRoot.toRealPath() : importRoot;
            Path identityFile = Files.exists(candidate)
                    ? candidate.toRealPath() : candidate;
            if (!identityFile.startsWith(identityRoot)) return "";
            String relative = identityRoot.relativize(identityFile)
                    .toString()
                    .replace('\\', '/');
            return canonicalKey("objanim:import/" + relative);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * An existing file is keyed by its real path relative to the real import root, so several
     * links to one file collapse to one key. A path that escapes the root, or a relative path that
     * is not a valid resource path, yields "".
     */
    private static String canonicalImportedResource(String key) {
        try {
            String relative = key.substring("objanim:import/".length());
            Path importRoot = FMLPaths.CONFIGDIR.get()
                    .resolve("objanim")
                    .resolve("import")
                    .toAbsolutePath()
                    .normalize();
            Path candidate = importRoot.resolve(relative)
                    .toAbsolutePath()
                    .normalize();
            // Missing files keep their key; the reader rejects unsafe paths
            // when opening.
            if (!candidate.startsWith(importRoot)) return "";
            if (!Files.exists(importRoot) || !Files.exists(candidate)) return key;

            Path realRoot = importRoot.toRealPath();
            Path realCandidate = candidate.toRealPath();
            if (!realCandidate.startsWith(realRoot)) return "";
            String realRelative = realRoot.relativize(realCandidate)
                    .toString()
                    .replace('\\', '/');
            ResourceLocation realKey = ResourceLocation.tryBuild(
                    "objanim",
                    "import/" + realRelative);
            return realKey == null ? "" : realKey.toString();
        } catch (Throwable ignored) {
            // Unresolvable links or permission errors yield no key.
            return "";
        }
    }

    /**
     * Example: "a//b/./c/../d" becomes "a/b/d". A ".." with nothing left to remove returns null,
     * which canonicalKey treats as a rejected path.
     */
    private static String normalizeResourcePath(String path) {
        String[] segments = path.replace('\\', '/').split("/");
        ArrayList<String> normalized = new ArrayList<>(segments.length);
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment)) continue;
            if ("..".equals(segment)) {
                if (normalized.isEmpty()) return null;
                normalized.remove(normalized.size() - 1);
            } else {
                normalized.add(segment);
            }
        }
        return String.join("/", normalized);
    }

    private static boolean hasControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    private static boolean isImportKey(String key) {
        return key != null && key.startsWith("objanim:import/");
    }

    /**
     * Only called while getOrLoad holds CACHE_LOCK. Re-adding a key that is already present keeps
     * its original position, so eviction follows first insertion.
     */
    private static void rememberNegative(CacheKey key) {
        NEGATIVE_CACHE.add(key);
        while (NEGATIVE_CACHE.size() > MAX_NEGATIVE_ENTRIES) {
            Iterator<CacheKey> iterator = NEGATIVE_CACHE.iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Takes the lock itself because resolveFinalObjKey calls it without holding it. Entries beyond
     * 256 are removed from the least recently used end.
     */
    private static void rememberResolution(String input, String resolved) {
        synchronized (CACHE_LOCK) {
            // An empty string marks a failed resolution.
            RESOLVED_KEYS.put(input, resolved == null ? "" : resolved);
            while (RESOLVED_KEYS.size() > MAX_RESOLVED_ALIASES) {
                Iterator<Map.Entry<String, String>> iterator =
                        RESOLVED_KEYS.entrySet().iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Depth counts the reference hops from the initial candidates; resolveFinalObjKey stops
     * following past eight.
     */
    private record ResolutionStep(String key, int depth) {}

    /**
     * Parallel arrays of zero-based indices, one entry per face corner, with -1 for a missing
     * texture reference.
     */
    private record RawFace(int[] vertices, int[] texcoords) {}

    /**
     * x and y are indexed by position within the face. windingSign is +1 or -1 from the signed
     * area, and epsilon is the area tolerance computed in projection.
     */
    private record Projection2D(double[] x, double[] y,
            double windingSign, double epsilon) {}

    /**
     * triangles holds nine floats per triangle; foliageFiltered records that at least one face was
     * skipped by the foliage filter.
     */
    private record Parsed(float[] triangles, boolean foliageFiltered) {}

    /**
     * Record equality compares both fields, so one OBJ cached under two profiles occupies two
     * entries.
     */
    private record CacheKey(String model, ObjCollisionProfile profile) {}
}
