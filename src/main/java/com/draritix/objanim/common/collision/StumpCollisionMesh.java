/*
 * Builds and caches grounded stump collision meshes keyed by model, cut height snapped to 1/32,
 * removed components and encoded component intervals. Every get and getOrBuild overload funnels
 * into one method. That method normalizes these inputs into a record key and, under a single lock,
 * either returns the cached mesh or asks FelledTrunkCollisionMesh for the stump section and stores
 * its mesh in a 64-entry least-recently-used map. A weak map keeps, for each built mesh, the
 * canonical model component of every stump triangle, which canonicalComponent looks up. Empty
 * results are cached as well but returned as null.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Canonical stationary stump geometry for one model and quantized cut.
 */
public final class StumpCollisionMesh {
    /**
     * Cuts snap to multiples of 1/32. For example, ringY 1.51 becomes bucket round(48.32) = 48 and
     * cut 1.5.
     */
    public static final float CUT_QUANTIZATION = 32.0F;
    public static final int MAX_ENTRIES = 64;

    /**
     * Guards both CACHE and the weak owner map, since neither map is synchronized on its own.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * The map is access-ordered (third argument true), so each get moves an entry to the end and
     * iteration starts at the least recently used entry.
     */
    private static final LinkedHashMap<CacheKey, ObjCollisionMesh> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    /** Clipped stump triangle -> canonical model component, kept outside collision data. */
    private static final Map<ObjCollisionMesh, int[]> CANONICAL_COMPONENT_BY_TRIANGLE =
            new WeakHashMap<>();

    private StumpCollisionMesh() {}

    public static float quantizeCut(float ringY) {
        // Non-finite input gives NaN instead of a snapped cut.
        if (!Float.isFinite(ringY)) return Float.NaN;
        return cutBucket(ringY) / CUT_QUANTIZATION;
    }

    public static int cutBucket(float ringY) {
        // Integer.MIN_VALUE marks a non-finite cut. Math.round also clamps very large negative
        // finite values to that same value, which get then rejects too.
        if (!Float.isFinite(ringY)) return Integer.MIN_VALUE;
        return Math.round(ringY * CUT_QUANTIZATION);
    }

    /**
     * These shorter overloads, and every getOrBuild, pass physical and selectable as true and
     * missing arrays as null, so they share the same cache keys.
     */
    public static ObjCollisionMesh get(String modelPath, float ringY) {
        return get(modelPath, ringY, true, true, null, null);
    }

    public static ObjCollisionMesh get(String modelPath, float ringY, int[] removedComponents) {
        return get(modelPath, ringY, true, true, removedComponents, null);
    }

    public static ObjCollisionMesh get(String modelPath, float ringY, int[] removedComponents,
                                       int[] componentIntervals) {
        return get(modelPath, ringY, true, true, removedComponents, componentIntervals);
    }

    public static ObjCollisionMesh getOrBuild(String modelPath, float ringY) {
        return get(modelPath, ringY, true, true, null, null);
    }

    public static ObjCollisionMesh getOrBuild(String modelPath, float ringY,
                                              int[] removedComponents) {
        return get(modelPath, ringY, true, true, removedComponents, null);
    }

    public static ObjCollisionMesh getOrBuild(String modelPath, float ringY,
                                              int[] removedComponents,
                                              int[] componentIntervals) {
        return get(modelPath, ringY, true, true, removedComponents, componentIntervals);
    }

    public static ObjCollisionMesh get(String modelPath, float ringY,
                                       boolean physical, boolean selectable) {
        return get(modelPath, ringY, physical, selectable, null, null);
    }

    public static ObjCollisionMesh get(String modelPath, float ringY,
                                       boolean physical, boolean selectable,
                                       int[] removedComponents) {
        return get(modelPath, ringY, physical, selectable, removedComponents, null);
    }

    public static ObjCollisionMesh get(String modelPath, float ringY,
                                       boolean physical, boolean selectable,
                                       int[] removedComponents,
                                       int[] componentIntervals) {
        // Invalid requests return null before the cache is touched.
        if (!requiresMesh(physical, selectable)) return null;
        int bucket = cutBucket(ringY);
        if (bucket == Integer.MIN_VALUE) return null;
        String cacheKey = ObjCollisionMeshCache.resolvedCollisionKey(modelPath);
        if (cacheKey.isEmpty()) return null;
        // Removed ids are reduced to sorted, distinct, non-negative values, and intervals go
        // through normalizeEncoded, so equal sets written in different orders share one key.
        int[] removed = normalizedComponents(removedComponents);
        int[] cuts = TreeComponentFragments.normalizeEncoded(componentIntervals);
        // The record compares its lists element by element, so two keys built from equal arrays
        // find the same entry.
        CacheKey key = new CacheKey(cacheKey, bucket, boxed(removed), boxed(cuts));
        synchronized (CACHE_LOCK) {
            ObjCollisionMesh cached = CACHE.get(key);
            // An EMPTY mesh is cached as a placeholder so a stump that produced no geometry is not
            // rebuilt, while callers still see null.
            if (cached != null) return cached.isEmpty() ? null : cached;
            // The build runs while the lock is held, so concurrent misses wait instead of building
            // the same stump twice. It uses the snapped cut bucket / 32, so every ringY inside one
            // bucket yields identical geometry.
            FelledTrunkCollisionMesh.Section stump =
                    FelledTrunkCollisionMesh.getGroundedStumpSectionForPath(
                            cacheKey, bucket / CUT_QUANTIZATION, removed, cuts);
            ObjCollisionMesh mesh = stump == null ? ObjCollisionMesh.EMPTY : stump.mesh();
            // Owner tables are recorded only for non-empty meshes, before the mesh is returned to
            // any caller.
            if (!mesh.isEmpty()) rememberCanonicalOwners(mesh, stump);
            putBounded(key, mesh);
            return mesh.isEmpty() ? null : mesh;
        }
    }

    /** True when either the physical or the selectable consumer needs the stump. */
    public static boolean requiresMesh(boolean physical, boolean selectable) {
        return physical || selectable;
    }

    public static int cacheSize() {
        synchronized (CACHE_LOCK) {
            return CACHE.size();
        }
    }

    /**
     * Only the stump cache is cleared; owner arrays stay in the weak map until their meshes are no
     * longer strongly referenced.
     */
    public static void clear() {
        synchronized (CACHE_LOCK) {
            CACHE.clear();
        }
    }

    static ObjCollisionMesh clipForSelfTest(ObjCollisionMesh source, float rawCut) {
        return clipForSelfTest(source, rawCut, null, null);
    }

    static ObjCollisionMesh clipForSelfTest(ObjCollisionMesh source, float rawCut,
                                            int[] removedComponents) {
        return clipForSelfTest(source, rawCut, removedComponents, null);
    }

    /** Builds an uncached grounded stump from a source mesh for self-tests. */
    static ObjCollisionMesh clipForSelfTest(ObjCollisionMesh source, float rawCut,
                                            int[] removedComponents,
                                            int[] componentIntervals) {
        // Invalid input gives EMPTY here rather than null.
        if (source == null || source.isEmpty() || !Float.isFinite(rawCut)) {
            return ObjCollisionMesh.EMPTY;
        }
        FelledTrunkCollisionMesh.Section section =
                FelledTrunkCollisionMesh.buildGroundedStumpSectionForTest(
                        source, quantizeCut(rawCut), removedComponents, componentIntervals);
        if (section == null || section.isEmpty()) return ObjCollisionMesh.EMPTY;
        ObjCollisionMesh mesh = section.mesh();
        // This path skips the stump cache but still records owners under the lock, because the
        // weak map is shared with get.
        synchronized (CACHE_LOCK) {
            rememberCanonicalOwners(mesh, section);
        }
        return mesh;
    }

    /** Canonical model component behind a clipped stump triangle. */
    public static int canonicalComponent(ObjCollisionMesh clippedMesh, int triangle) {
        // Returns -1 for a null mesh, a negative triangle, a mesh with no recorded owners, or a
        // triangle beyond the owner table.
        if (clippedMesh == null || triangle < 0) return -1;
        synchronized (CACHE_LOCK) {
            int[] owners = CANONICAL_COMPONENT_BY_TRIANGLE.get(clippedMesh);
            return owners == null || triangle >= owners.length ? -1 : owners[triangle];
        }
    }

    private static void rememberCanonicalOwners(ObjCollisionMesh mesh,
                                                FelledTrunkCollisionMesh.Section section) {
        // One entry per mesh triangle, taken from the section's own canonical mapping. Both
        // callers hold CACHE_LOCK when calling this.
        int[] owners = new int[mesh.triangleCount()];
        for (int triangle = 0; triangle < owners.length; triangle++) {
            owners[triangle] = section.canonicalComponent(triangle);
        }
        CANONICAL_COMPONENT_BY_TRIANGLE.put(mesh, owners);
    }

    /**
     * Inserts the entry, then removes the iterator head (the least recently accessed key) until at
     * most MAX_ENTRIES remain. Owner arrays of evicted meshes are left for the weak map to drop.
     */
    private static void putBounded(CacheKey key, ObjCollisionMesh mesh) {
        CACHE.put(key, mesh);
        while (CACHE.size() > MAX_ENTRIES) {
            Iterator<Map.Entry<CacheKey, ObjCollisionMesh>> oldest = CACHE.entrySet().iterator();
            if (!oldest.hasNext()) break;
            oldest.next();
            oldest.remove();
        }
    }

    private static int[] normalizedComponents(int[] components) {
        // For example, {3, -1, 3, 1} becomes {1, 3}.
        if (components == null || components.length == 0) return new int[0];
        return Arrays.stream(components)
                .filter(component -> component >= 0)
                .sorted()
                .distinct()
                .toArray();
    }

    private static List<Integer> boxed(int[] values) {
        // Null and empty arrays both map to the same empty list, so they produce equal keys.
        return values == null || values.length == 0
                ? List.of()
                : Arrays.stream(values).boxed().toList();
    }

    /** Part identity is part of cut identity; changing it must not reuse an old stump. */
    private record CacheKey(String modelPath, int cutBucket, List<Integer> removedComponents,
                            List<Integer> componentIntervals) {}
}
