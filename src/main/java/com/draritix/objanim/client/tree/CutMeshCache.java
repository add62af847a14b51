/*
 * Splits triangle meshes at a horizontal plane and closes the cut with flat cap triangles,
 * memoizing each result. Every public getter builds a string key from the block state or caller
 * key plus the exact float bits of its heights and cap region, then goes through cached, which
 * checks a shared least-recently-used map under its lock. A cut runs split on each triangle,
 * collecting the segments where triangles cross the plane, then caps welds those segments into
 * loops and fans each loop around its centre. Section cuts chain two cuts, feeding the upper part
 * of the first into the second.
 */
package com.draritix.objanim.client.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Meshes cut by horizontal planes: everything below and above the plane, plus the flat caps that
 * close the cut on each side. Cuts are cached by block state or caller key and cut height.
 */
public final class CutMeshCache {
    /** Cut heights snap to 1/32 block, the grid the server quantizes stump cuts to. */
    private static final float QUANTIZATION = 32.0f;
    /**
     * At most this many cuts stay cached; the insert that goes one over evicts the least recently
     * used entry.
     */
    private static final int MAX_ENTRIES = 256;
    /** Cap boundary points closer than this are one point when the cut loops are joined. */
    private static final float WELD = 1.0e-4f;
    /**
     * Normals for cap triangles; every cap vertex shares these two arrays.
     */
    private static final float[] UP = {0f, 1f, 0f};
    private static final float[] DOWN = {0f, -1f, 0f};

    /** Access order, so the eldest entry is the least recently used one. */
    private static final LinkedHashMap<String, CutMesh> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CutMesh> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private CutMeshCache() {}

    /** One cut. capTop closes the lower part and faces up; capBottom closes the upper part and faces down. */
    public static final class CutMesh {
        public final List<BakedModelMeshExtractor.Tri> lower;
        public final List<BakedModelMeshExtractor.Tri> upper;
        public final List<BakedModelMeshExtractor.Tri> capTop;
        public final List<BakedModelMeshExtractor.Tri> capBottom;
        /**
         * Height the mesh was cut at; for a section this is the lower height, from.
         */
        public final float ringY;

        CutMesh(List<BakedModelMeshExtractor.Tri> lower, List<BakedModelMeshExtractor.Tri> upper,
                List<BakedModelMeshExtractor.Tri> capTop, List<BakedModelMeshExtractor.Tri> capBottom, float ringY) {
            // Unmodifiable copies, so a cached mesh handed to several callers keeps its lists; the
            // triangles inside are shared, not copied.
            this.lower = List.copyOf(lower);
            this.upper = List.copyOf(upper);
            this.capTop = List.copyOf(capTop);
            this.capBottom = List.copyOf(capBottom);
            this.ringY = ringY;
        }
    }

    /**
     * Example: 0.51 * 32 = 16.32, which rounds to 16, giving 0.5. NaN and infinities pass through
     * unchanged rather than being turned into a number by Math.round.
     */
    public static float quantize(float y) {
        return Float.isFinite(y) ? Math.round(y * QUANTIZATION) / QUANTIZATION : y;
    }

    /** The block's model cut at the quantized ring height; the caps use the model's top texture. */
    public static CutMesh get(BlockState state, float ringY) {
        float y = quantize(ringY);
        return cached("state:" + state + "|" + Float.floatToIntBits(y), () -> {
            float[] region = capRegion(state);
            return cut(BakedModelMeshExtractor.extractForCutting(state), y, region[0], region[1], region[2], region[3]);
        });
    }

    /** Caller-owned triangles cut at the quantized height; the key must name the triangles. */
    public static CutMesh getExternal(String key, List<BakedModelMeshExtractor.Tri> tris, float y,
                                      float capU0, float capV0, float capScaleU, float capScaleV) {
        // Quantizing first lets nearby heights share one cache entry and one cut.
        return getExternalExact(key, tris, quantize(y), capU0, capV0, capScaleU, capScaleV);
    }

    /**
     * Uses y as given; when y is already on the 1/32 grid its key equals the one getExternal
     * builds, so both share the entry.
     */
    public static CutMesh getExternalExact(String key, List<BakedModelMeshExtractor.Tri> tris, float y,
                                           float capU0, float capV0, float capScaleU, float capScaleV) {
        // NaN fills the second-height slot of a single cut, keeping its key apart from section
        // keys with the same caller key and lower height.
        return cached(externalKey(key, y, Float.NaN, capU0, capV0, capScaleU, capScaleV),
                () -> cut(tris, y, capU0, capV0, capScaleU, capScaleV));
    }

    /** The section between two heights: upper is the body, capBottom closes from, capTop closes to. */
    public static CutMesh getExternalSection(String key, List<BakedModelMeshExtractor.Tri> tris, float from,
                                             float to, float capU0, float capV0, float capScaleU, float capScaleV) {
        return getExternalSectionExact(key, tris, quantize(from), quantize(to), capU0, capV0, capScaleU, capScaleV);
    }

    public static CutMesh getExternalSectionExact(String key, List<BakedModelMeshExtractor.Tri> tris, float from,
                                                  float to, float capU0, float capV0, float capScaleU,
                                                  float capScaleV) {
        // The second cut only sees what lies above from, so its lower part is the body between the
        // heights and its upper part, above to, is dropped. Example: from 0.25 and to 0.75 on a
        // unit cube give lower 0..0.25, body 0.25..0.75, a down-facing cap at 0.25 and an
        // up-facing cap at 0.75.
        return cached(externalKey(key, from, to, capU0, capV0, capScaleU, capScaleV), () -> {
            CutMesh bottom = cut(tris, from, capU0, capV0, capScaleU, capScaleV);
            CutMesh top = cut(bottom.upper, to, capU0, capV0, capScaleU, capScaleV);
            return new CutMesh(bottom.lower, top.lower, top.capTop, bottom.capBottom, from);
        });
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private static String externalKey(String key, float from, float to, float u0, float v0, float su, float sv) {
        return "external:" + key + "|" + Float.floatToIntBits(from) + "|" + Float.floatToIntBits(to)
                + "|" + Float.floatToIntBits(u0) + "," + Float.floatToIntBits(v0)
                + "," + Float.floatToIntBits(su) + "," + Float.floatToIntBits(sv);
    }

    /** The build runs outside the lock; when two threads race, the first inserted mesh wins. */
    private static CutMesh cached(String key, Supplier<CutMesh> factory) {
        synchronized (CACHE) {
            CutMesh hit = CACHE.get(key);
            if (hit != null) return hit;
        }
        // Built outside the lock so a slow cut does not hold up other lookups; two threads may
        // build the same mesh, and only the first one inserted is kept and returned to both.
        CutMesh built = factory.get();
        synchronized (CACHE) {
            CutMesh raced = CACHE.putIfAbsent(key, built);
            return raced != null ? raced : built;
        }
    }

    /** u0, v0, scaleU, scaleV of the model's up-facing sprite, else of its particle sprite. */
    private static float[] capRegion(BlockState state) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        TextureAtlasSprite sprite = model.getParticleIcon();
        // A fixed seed makes the quad picked, and so the cap texture, the same on every build of
        // this state's cut.
        List<BakedQuad> top = model.getQuads(state, Direction.UP, RandomSource.create(0L));
        if (top != null && !top.isEmpty() && top.get(0).getSprite() != null) sprite = top.get(0).getSprite();
        // With no sprite the cap spans the whole 0..1 uv range.
        if (sprite == null) return new float[] {0f, 0f, 1f, 1f};
        // Region as origin plus size, e.g. a sprite spanning u 0.25..0.5 gives u0 0.25 and scaleU
        // 0.25.
        return new float[] {sprite.getU0(), sprite.getV0(), sprite.getU1() - sprite.getU0(),
                sprite.getV1() - sprite.getV0()};
    }

    private static CutMesh cut(List<BakedModelMeshExtractor.Tri> tris, float y,
                               float capU0, float capV0, float capScaleU, float capScaleV) {
        List<BakedModelMeshExtractor.Tri> lower = new ArrayList<>();
        List<BakedModelMeshExtractor.Tri> upper = new ArrayList<>();
        List<float[][]> segments = new ArrayList<>();
        // Null input gives a cut with no triangles and no caps.
        if (tris != null) {
            for (BakedModelMeshExtractor.Tri tri : tris) split(tri, y, lower, upper, segments);
        }
        List<BakedModelMeshExtractor.Tri> capTop = new ArrayList<>();
        List<BakedModelMeshExtractor.Tri> capBottom = new ArrayList<>();
        caps(segments, y, capU0, capV0, capScaleU, capScaleV, capTop, capBottom);
        return new CutMesh(lower, upper, capTop, capBottom, y);
    }

    /** A vertex being clipped: position, uv and an optional normal. */
    private record Vertex(float[] p, float[] uv, float[] n) {
        Vertex lerp(Vertex o, float t) {
            return new Vertex(mix(p, o.p, t), mix(uv, o.uv, t), n == null || o.n == null ? null : mix(n, o.n, t));
        }
    }

    private static float[] mix(float[] a, float[] b, float t) {
        float[] r = new float[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] + (b[i] - a[i]) * t;
        return r;
    }

    /** Clips one triangle at the plane; the crossing edge becomes a cap segment. */
    private static void split(BakedModelMeshExtractor.Tri tri, float y, List<BakedModelMeshExtractor.Tri> lower,
                              List<BakedModelMeshExtractor.Tri> upper, List<float[][]> segments) {
        Vertex[] v = {new Vertex(tri.p1, tri.uv1, tri.n1), new Vertex(tri.p2, tri.uv2, tri.n2),
                new Vertex(tri.p3, tri.uv3, tri.n3)};
        // A vertex exactly on the plane counts as above, so a triangle resting on the plane from
        // above goes whole to upper and adds no segment.
        boolean[] below = {v[0].p[1] < y, v[1].p[1] < y, v[2].p[1] < y};
        if (below[0] && below[1] && below[2]) {
            lower.add(tri);
            return;
        }
        if (!below[0] && !below[1] && !below[2]) {
            upper.add(tri);
            return;
        }
        // Walk the edges in order, so both polygons keep the triangle's winding.
        List<Vertex> under = new ArrayList<>(4);
        List<Vertex> over = new ArrayList<>(4);
        List<float[]> crossing = new ArrayList<>(2);
        for (int i = 0; i < 3; i++) {
            Vertex a = v[i];
            Vertex b = v[(i + 1) % 3];
            (below[i] ? under : over).add(a);
            // The two ends lie on different sides, so b.p[1] - a.p[1] is never zero here. A
            // straddling triangle changes side on exactly two edges: with only v0 below, under
            // becomes v0, c01, c20 and over becomes c01, v1, v2, c20.
            if (below[i] != below[(i + 1) % 3]) {
                Vertex c = a.lerp(b, (y - a.p[1]) / (b.p[1] - a.p[1]));
                // Pins the crossing exactly to the plane so float error in the lerp cannot lift
                // cap points off the cut height.
                c.p[1] = y;
                under.add(c);
                over.add(c);
                // The same position array is shared by both polygons and the cap segment.
                crossing.add(c.p);
            }
        }
        fan(under, lower);
        fan(over, upper);
        if (crossing.size() == 2) segments.add(new float[][] {crossing.get(0), crossing.get(1)});
    }

    private static void fan(List<Vertex> polygon, List<BakedModelMeshExtractor.Tri> out) {
        // Fans from the first vertex, so a four-vertex polygon becomes (0,1,2) and (0,2,3);
        // slivers, such as when a crossing lands on a vertex, are skipped.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            Vertex a = polygon.get(0);
            Vertex b = polygon.get(i);
            Vertex c = polygon.get(i + 1);
            if (area2(a.p, b.p, c.p) < 1.0e-12f) continue;
            // Normals are kept only when all three vertices have one; lerp yields null when either
            // end lacks one.
            out.add(a.n == null || b.n == null || c.n == null
                    ? new BakedModelMeshExtractor.Tri(a.p, a.uv, b.p, b.uv, c.p, c.uv)
                    : new BakedModelMeshExtractor.Tri(a.p, a.uv, a.n, b.p, b.uv, b.n, c.p, c.uv, c.n));
        }
    }

    /**
     * Squared length of the edge cross product, i.e. four times the squared area; against 1e-12 it
     * drops triangles with area below about 5e-7.
     */
    private static float area2(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        return nx * nx + ny * ny + nz * nz;
    }

    /**
     * Joins the cut segments into connected loops and fans each loop from its centre. The cap
     * texture is fitted to the cut's square bounds inside the given region.
     */
    private static void caps(List<float[][]> segments, float y, float u0, float v0, float su, float sv,
                             List<BakedModelMeshExtractor.Tri> capTop, List<BakedModelMeshExtractor.Tri> capBottom) {
        if (segments.isEmpty()) return;
        Map<Long, Integer> points = new HashMap<>();
        int[] parent = new int[segments.size() * 2];
        int[][] ends = new int[segments.size()][2];
        float minX = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (int s = 0; s < segments.size(); s++) {
            for (int e = 0; e < 2; e++) {
                float[] p = segments.get(s)[e];
                // Endpoints are welded on x and z only, since all lie at the cut height: each
                // coordinate is rounded to a multiple of WELD and the two ints are packed into one
                // long, e.g. x 0.5 becomes 5000 in the high half.
                long key = ((long) Math.round(p[0] / WELD) << 32) ^ (Math.round(p[2] / WELD) & 0xFFFFFFFFL);
                Integer id = points.get(key);
                if (id == null) {
                    id = points.size();
                    points.put(key, id);
                    // A newly seen point starts as its own set.
                    parent[id] = id;
                }
                ends[s][e] = id;
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minZ = Math.min(minZ, p[2]);
                maxZ = Math.max(maxZ, p[2]);
            }
            // Linking both ends puts every segment of one connected loop into one set.
            union(parent, ends[s][0], ends[s][1]);
        }
        // Loop centres: the mean of the segment end points of each connected loop.
        Map<Integer, double[]> centres = new HashMap<>();
        for (int s = 0; s < segments.size(); s++) {
            // Each segment adds both endpoints; on a closed loop every point belongs to two
            // segments and so counts twice, which leaves the mean unchanged.
            double[] sum = centres.computeIfAbsent(find(parent, ends[s][0]), k -> new double[3]);
            for (float[] p : segments.get(s)) {
                sum[0] += p[0];
                sum[1] += p[2];
                sum[2]++;
            }
        }
        // The larger of width and depth keeps the texture's aspect ratio; the floor avoids
        // dividing by zero when every point coincides.
        float extent = Math.max(Math.max(maxX - minX, maxZ - minZ), 1.0e-6f);
        float midX = (minX + maxX) * 0.5f;
        float midZ = (minZ + maxZ) * 0.5f;
        for (int s = 0; s < segments.size(); s++) {
            double[] sum = centres.get(find(parent, ends[s][0]));
            float[] c = {(float) (sum[0] / sum[2]), y, (float) (sum[1] / sum[2])};
            float[] a = segments.get(s)[0];
            float[] b = segments.get(s)[1];
            // The y of the normal of (c, a, b); a negative one means the triangle faces down.
            float upward = (a[2] - c[2]) * (b[0] - c[0]) - (a[0] - c[0]) * (b[2] - c[2]);
            // A segment in line with the centre would give a flat triangle and is skipped.
            if (Math.abs(upward) < 1.0e-12f) continue;
            // After the swap the normal of (c, a, b) points to +y for capTop, and capBottom lists
            // b before a for the opposite winding.
            if (upward < 0) {
                float[] swap = a;
                a = b;
                b = swap;
            }
            float[] uc = capUv(c, midX, midZ, extent, u0, v0, su, sv);
            float[] ua = capUv(a, midX, midZ, extent, u0, v0, su, sv);
            float[] ub = capUv(b, midX, midZ, extent, u0, v0, su, sv);
            capTop.add(new BakedModelMeshExtractor.Tri(c, uc, UP, a, ua, UP, b, ub, UP));
            capBottom.add(new BakedModelMeshExtractor.Tri(c, uc, DOWN, b, ub, DOWN, a, ua, DOWN));
        }
    }

    private static float[] capUv(float[] p, float midX, float midZ, float extent,
                                 float u0, float v0, float su, float sv) {
        // Example: for a cut spanning x 0..1 and z 0..0.5, extent is 1, midX 0.5 and midZ 0.25, so
        // point (1, 0.5) maps to u 1 and v 0.75 before scaling into the region.
        float u = Math.max(0f, Math.min(1f, 0.5f + (p[0] - midX) / extent));
        float v = Math.max(0f, Math.min(1f, 0.5f + (p[2] - midZ) / extent));
        return new float[] {u0 + u * su, v0 + v * sv};
    }

    /**
     * Path halving: each step points a node at its grandparent, shortening later finds.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        // The smaller index becomes the root, so each set's root is its lowest point id.
        if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
    }
}
