/*
 * Cuts V-shaped axe notches into a block's triangle mesh and caches each result. Active notches
 * are applied in list order: the current triangles are clipped against a wedge bounded by two
 * horizontal planes and three vertical planes around a strike direction, pieces outside the wedge
 * are kept, and the outline of the removed region is traced into closed loops. Each loop is closed
 * by a triangle fan to an apex set back from the surface by the notch depth, with UVs from a
 * per-loop projection mapped into a texture region. Results live in one shared access-ordered map,
 * keyed by mesh identity and notch parameters, bounded by entry and triangle counts and guarded by
 * its own lock; clearCache bumps an epoch so builds begun before a clear are returned but not
 * stored.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.client.tree.BakedModelMeshExtractor.Tri;
import com.draritix.objanim.client.tree.CutMeshCache;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a notched mesh: V-shaped notches cut around the block,
 * widening with ring progress and growing taller with depth.
 *
 * Multiple notches are cut one after another, each into the mesh
 * left by the previous cut.
 */
public final class AxeChopMeshBuilder {

    /**
     * Static helpers only; never instantiated.
     */
    private AxeChopMeshBuilder() {}

    /**
     * Smallest half-height of the wedge in Y, used by notchHalfHeight when depth is zero.
     */
    private static final float RING_HALF_HEIGHT = 0.03f;
    /**
     * Depth at which the wedge half-height reaches its 0.12 ceiling; larger depths are clamped to
     * the same height.
     */
    private static final float MAX_DEPTH = 0.45f;
    /**
     * Tolerance for treating a value as lying on a plane, both when clipping and when collecting
     * ring crossings.
     */
    private static final float CLIP_EPSILON = 1.0e-5f;

    /** Notch edge taper: maps progress → half-angle
     * at progress 1 (or less) → 18°,
     * at progress 8 (or more) → 62°. */
    private static final float MIN_NOTCH_HALF_ANGLE = (float) Math.toRadians(18.0);
    /**
     * Progress values in between are interpolated linearly by notchHalfAngle; progress 4 gives 18°
     * + 44° · 3/7 ≈ 36.9°.
     */
    private static final float MAX_NOTCH_HALF_ANGLE = (float) Math.toRadians(62.0);

    /** Per-notch descriptor for multi-notch building. */
    public static final class NotchData {
        /**
         * buildInternal reads faceAngle, not this field; notches made through atAngle or atPoint
         * carry NORTH here whatever their angle.
         */
        public final net.minecraft.core.Direction face;
        /**
         * Radians around the Y axis, with forward direction (cos, sin) in (X, Z): EAST is 0, SOUTH
         * π/2, WEST π, NORTH −π/2.
         */
        public final float faceAngle;
        /**
         * Vertical centre of the notch; quantized through CutMeshCache before it is used or put
         * into a cache key.
         */
        public final float hitY;
        /**
         * Zero or less makes the notch inactive; otherwise it sets the wedge half-angle through
         * notchHalfAngle.
         */
        public final int ringProgress;
        /**
         * Below 0.001 the notch is skipped; otherwise it sets the wedge half-height and how far
         * the cap apex sits behind the surface.
         */
        public final float currentDepth;
        /**
         * NaN unless built by atPoint. When both target coordinates are finite, the wedge is aimed
         * at this point from the ring centre and the cap apex is anchored on it.
         */
        public final float targetX;
        public final float targetZ;

        /**
         * Derives the angle from the face; no target point, so the wedge follows the face
         * direction.
         */
        public NotchData(net.minecraft.core.Direction face, float hitY,
                         int ringProgress, float currentDepth) {
            this.face = face;
            this.faceAngle = getFaceAngle(face);
            this.hitY = hitY;
            this.ringProgress = ringProgress;
            this.currentDepth = currentDepth;
            this.targetX = Float.NaN;
            this.targetZ = Float.NaN;
        }

        /**
         * Shared by the factories; the angle is wrapped into [−π, π] so equal directions produce
         * equal cache keys.
         */
        private NotchData(float faceAngle, float hitY, int ringProgress,
                          float currentDepth, float targetX, float targetZ) {
            this.face = net.minecraft.core.Direction.NORTH;
            this.faceAngle = normalizeAngle(faceAngle);
            this.hitY = hitY;
            this.ringProgress = ringProgress;
            this.currentDepth = currentDepth;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }

        /**
         * Notch along an arbitrary horizontal angle with no target point.
         */
        public static NotchData atAngle(float faceAngle, float hitY, int ringProgress, float currentDepth) {
            return new NotchData(faceAngle, hitY, ringProgress, currentDepth, Float.NaN, Float.NaN);
        }

        /**
         * Notch aimed at a specific (X, Z) point; faceAngle is still used for the cap's forward
         * axis.
         */
        public static NotchData atPoint(float faceAngle, float targetX,
                                        float targetZ, float hitY, int ringProgress,
                                        float currentDepth) {
            return new NotchData(faceAngle, hitY, ringProgress, currentDepth, targetX, targetZ);
        }

        /**
         * Copies the block entity's stored notch fields into a face-based descriptor.
         */
        public static NotchData from(AxeChoppedBlockEntity.Notch n) {
            return new NotchData(n.face, n.hitY, n.ringProgress, n.currentDepth);
        }
    }

    /**
     * Result of a build: the triangles plus ringY, which is the first notch's hitY, or 0.5 when no
     * notches are given.
     */
    public static final class ChopMesh {
        /**
         * Cached instances are shared across callers, so callers receive the same list object on a
         * cache hit.
         */
        public final List<Tri> tris;
        public final float ringY;
        public ChopMesh(List<Tri> tris, float ringY) {
            this.tris = tris;
            this.ringY = ringY;
        }
    }

    // ── Mesh cache (keyed by mesh key and notch list, access-ordered) ───
    private static final java.util.LinkedHashMap<String, ChopMesh> CACHE =
            new java.util.LinkedHashMap<>(64, 0.75f, true);
    /**
     * Entry limit for CACHE; eviction starts once it is exceeded.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * Limit on the summed triangle count of all cached meshes, checked alongside MAX_ENTRIES.
     */
    private static final int MAX_CACHED_TRIANGLES = 500_000;
    /**
     * Running sum of tris.size() over the cached entries; changed only while holding the CACHE
     * lock.
     */
    private static int cachedTriangles;

    /**
     * Clear the internal cache.
     */
    public static void clearCache() {
        // Clears the map, the triangle counter and the epoch together under one lock, so cached()
        // sees a consistent state.
        synchronized (CACHE) {
            CACHE.clear();
            cachedTriangles = 0;
            // Any build that read the old epoch before this point will skip storing its result.
            cacheEpoch++;
        }
    }

    /**
     * Written only under the CACHE lock; volatile lets cacheEpoch() read it without the lock.
     */
    private static volatile long cacheEpoch = 0L;

    /**
     * Rises by one on every clearCache call, so a changed value means all earlier cached meshes
     * were dropped.
     */
    public static long cacheEpoch() { return cacheEpoch; }

    /** Build a deterministic cache key from original state + all notches. */
    private static String cacheKey(BlockState originalState, List<NotchData> notches) {
        // The block state's string form stands in as the mesh identity for meshes extracted from
        // the block model.
        return cacheKey(originalState.toString(), notches);
    }

    /**
     * Appends one segment per notch in list order, so the same notches in another order get a
     * different key. The angle is stored as round(angle·2048), the same grid quantizeAngle uses;
     * π/2 becomes 3217. floatToIntBits maps every NaN to one canonical pattern, so all targetless
     * notches encode their target identically.
     */
    private static String cacheKey(String meshKey, List<NotchData> notches) {
        StringBuilder sb = new StringBuilder(meshKey);
        for (NotchData n : notches) {
            sb.append("|")
              .append(Math.round(n.faceAngle * 2048.0f))
              .append(",")
              .append(CutMeshCache.quantize(n.hitY))
              .append(",")
              .append(n.ringProgress)
              .append(",")
              .append(n.currentDepth)
              .append(",")
              .append(Float.floatToIntBits(n.targetX))
              .append(",")
              .append(Float.floatToIntBits(n.targetZ));
        }
        return sb.toString();
    }

    /**
     * Build a notched mesh for a single notch.
     */
    public static ChopMesh build(BlockState originalState,
                                 Direction chopFace, float hitY,
                                 int ringProgress, float currentDepth) {
        // Wraps one face-based notch into a list and uses the multi-notch path, including its
        // cache.
        List<NotchData> notches = List.of(
            new NotchData(chopFace, hitY, ringProgress, currentDepth)
        );
        return build(originalState, notches);
    }

    /**
     * Build a notched mesh cutting all given notches in order, each one
     * into the mesh produced by the previous cuts.
     */
    public static ChopMesh build(BlockState originalState, List<NotchData> notches) {
        // With no notches the base mesh is returned as a fresh copy with ringY 0.5, and nothing is
        // cached.
        if (notches.isEmpty()) {
            List<Tri> baseTris = BakedModelMeshExtractor.extractForCutting(originalState);
            return new ChopMesh(new ArrayList<>(baseTris), 0.5f);
        }

        // Key depends on the block state and every notch, so any change in a notch leads to a
        // separate build.
        String key = cacheKey(originalState, notches);
        return cached(key, () -> buildInternal(originalState, notches));
    }

    public static ChopMesh buildExternal(String meshKey,
                                         List<Tri> baseTris,
                                         List<NotchData> notches,
                                         float capU0,
                                         float capV0,
                                         float capScaleU,
                                         float capScaleV) {
        // Null or empty base mesh yields an empty mesh, not cached.
        if (baseTris == null || baseTris.isEmpty()) {
            return new ChopMesh(List.of(), 0.5f);
        }
        // No notches: copy of the input triangles, not cached.
        if (notches == null || notches.isEmpty()) {
            return new ChopMesh(new ArrayList<>(baseTris), 0.5f);
        }

        // The prefix keeps caller-supplied mesh keys apart from block-state keys in the shared
        // cache.
        String key = cacheKey("external:" + meshKey, notches);
        // Cap textures go into this caller-given region instead of a block sprite.
        UvRegion capUv = new UvRegion(capU0, capV0, capScaleU, capScaleV);
        return cached(key, () -> buildInternal(baseTris, notches, capUv));
    }

    /**
     * Checks the cache under the lock, builds outside it, then stores under the lock again. Two
     * threads may build the same key at once; only the first to store wins.
     */
    private static ChopMesh cached(String key, Supplier<ChopMesh> factory) {
        long epoch;
        synchronized (CACHE) {
            // Captured with the lookup so a clear that happens during the build can be detected
            // later.
            epoch = cacheEpoch;
            ChopMesh hit = CACHE.get(key);
            // Because the map is access-ordered, this get also moves the entry to the most
            // recently used end.
            if (hit != null) return hit;
        }
        // Built without the lock so long builds do not block other cache users.
        ChopMesh built = factory.get();
        synchronized (CACHE) {
            // The cache was cleared while building; the mesh is still returned but not stored,
            // since it may be based on data that was cleared.
            if (epoch != cacheEpoch) return built;
            ChopMesh raced = CACHE.get(key);
            // Another thread stored this key first; its instance is returned so all callers share
            // one mesh.
            if (raced != null) return raced;
            CACHE.put(key, built);
            cachedTriangles += built.tris.size();
            // Iteration starts from the least recently used entry, so eviction removes the oldest
            // accesses first.
            java.util.Iterator<java.util.Map.Entry<String, ChopMesh>> iterator = CACHE.entrySet().iterator();
            // Evicts until both limits hold, but always leaves one entry; the entry just stored
            // sits at the newest end and survives. A single 600,000-triangle mesh therefore stays
            // cached alone.
            while ((CACHE.size() > MAX_ENTRIES || cachedTriangles > MAX_CACHED_TRIANGLES) && CACHE.size() > 1 && iterator.hasNext()) {
                Map.Entry<String, ChopMesh> eldest = iterator.next();
                cachedTriangles -= eldest.getValue().tris.size();
                iterator.remove();
            }
            return built;
        }
    }

    // ── incremental notched mesh ────────────────────────────────────
    private static ChopMesh buildInternal(BlockState originalState,
                                          List<NotchData> notches) {
        // Base triangles come from the block's baked model; this and the sprite lookup need the
        // client to be running.
        List<Tri> baseTris = BakedModelMeshExtractor.extractForCutting(originalState);
        // The particle sprite's atlas bounds become the UV region for the cut faces.
        TextureAtlasSprite sprite = getBlockSprite(originalState);
        // The region is the sprite's U0/V0 corner plus its width and height in atlas coordinates.
        return buildInternal(baseTris, notches, new UvRegion(
            sprite.getU0(), sprite.getV0(),
            sprite.getU1() - sprite.getU0(), sprite.getV1() - sprite.getV0()
        ));
    }

    private static ChopMesh buildInternal(List<Tri> baseTris,
                                          List<NotchData> notches,
                                          UvRegion capUv) {
        // Nothing to cut into; empty result with ringY 0.5.
        if (baseTris.isEmpty()) {
            return new ChopMesh(List.of(), 0.5f);
        }
        // A notch counts as active only with positive progress and depth above 0.001.
        boolean anyActive = false;
        for (NotchData n : notches) {
            if (n.ringProgress > 0 && n.currentDepth > 0.001f) {
                anyActive = true;
                break;
            }
        }
        if (!anyActive) {
            // Without an active notch the base mesh is returned as a copy, ringY still taken from
            // the first notch.
            return new ChopMesh(new ArrayList<>(baseTris), notches.get(0).hitY);
        }

        // Compute mesh params once from the original model.
        // Mesh-specific center so the notch stays centered relative to this model.
        float[] meshParams = computeMeshParams(baseTris);
        // Working mesh; each successful notch replaces it with the retained pieces plus that
        // notch's caps.
        List<Tri> currentTris = new ArrayList<>(baseTris);

        // Each notch cuts into the mesh left by the previous ones, so order changes the outcome
        // where notches overlap.
        for (NotchData n : notches) {
            // Inactive notches are skipped individually, while the others are still applied.
            if (n.ringProgress <= 0 || n.currentDepth < 0.001f) continue;
            float hitY = CutMeshCache.quantize(n.hitY);

            // For example, depth 0.225 gives t = 0.5 and half-height 0.03 + 0.09 · 0.5 = 0.075, so
            // the wedge spans hitY ± 0.075.
            float halfHeight = notchHalfHeight(n.currentDepth);
            float ringTop = hitY + halfHeight;
            float ringBottom = hitY - halfHeight;

            // Snapped to 1/2048-radian steps to match the cache key grid.
            float depthAngle = quantizeAngle(n.faceAngle);
            float arcHalf = notchHalfAngle(n.ringProgress);

            // Centre and radius are measured on the unnotched base mesh at hitY, so earlier
            // notches do not shift later ones; the whole-mesh parameters serve when the slice is
            // unusable.
            float[] notchParams = computeRingParams(baseTris, hitY, meshParams);
            float cx = notchParams[0];
            float cz = notchParams[1];
            float outerRadius = notchParams[2];
            // The target point is used only when both coordinates are finite.
            boolean exactTarget = Float.isFinite(n.targetX) && Float.isFinite(n.targetZ);
            float sectorAngle = depthAngle;
            if (exactTarget) {
                float dx = n.targetX - cx;
                float dz = n.targetZ - cz;
                // A target within 1e-5 of the centre gives no usable direction, so the face angle
                // is kept.
                if (dx * dx + dz * dz > 1.0e-10F) {
                    // atan2(dz, dx) uses the same convention as the forward vector (cos, sin) in
                    // (X, Z).
                    sectorAngle = quantizeAngle((float) Math.atan2(dz, dx));
                }
            }

            // Removes the wedge from the current mesh and returns the outline loops of the hole.
            CutSection cut = cutKerfVolumeDetailed(
                currentTris,
                ringBottom,
                ringTop,
                sectorAngle,
                arcHalf,
                cx,
                cz
            );
            // Nothing removed or an unusable outline: this notch leaves the mesh unchanged.
            if (!cut.valid || cut.apertureLoops.isEmpty()) continue;

            // The cap's forward axis comes from the face angle, while the removed wedge may follow
            // the target direction.
            KerfCaps caps = buildNotchCaps(
                cut.apertureLoops,
                hitY,
                depthAngle,
                n.currentDepth,
                capUv,
                cx,
                cz,
                outerRadius,
                exactTarget ? n.targetX : Float.NaN,
                exactTarget ? n.targetZ : Float.NaN
            );
            // If any loop cannot be capped, the notch is dropped entirely so no open hole is left.
            if (!caps.valid) continue;

            // Sized exactly for retained pieces plus caps.
            List<Tri> refined = new ArrayList<>(cut.retained.size() + caps.triangles.size());
            refined.addAll(cut.retained);
            refined.addAll(caps.triangles);
            currentTris = refined;
        }

        // ringY reports the first notch's original hitY, not its quantized value.
        return new ChopMesh(currentTris, notches.get(0).hitY);
    }

    /** Find the ring centre and radius where the mesh crosses the horizontal plane at planeY. */
    private static float[] computeRingParams(List<Tri> triangles,
                                             float planeY, float[] fallback) {
        // Keyed by quantized position, so crossing points shared by neighbouring triangles are
        // counted once.
        Map<BoundaryPoint, float[]> points = new HashMap<>();
        for (Tri triangle : triangles) {
            collectPlaneEdge(points, triangle.p1, triangle.p2, planeY);
            collectPlaneEdge(points, triangle.p2, triangle.p3, planeY);
            collectPlaneEdge(points, triangle.p3, triangle.p1, planeY);
        }
        // Fewer than three distinct points cannot outline a cross-section.
        if (points.size() < 3) return fallback;

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (float[] point : points.values()) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minZ = Math.min(minZ, point[2]);
            maxZ = Math.max(maxZ, point[2]);
        }
        // Centre of the bounding box of the crossing points, so dense vertices on one side do not
        // pull it over.
        float cx = (minX + maxX) * 0.5f;
        float cz = (minZ + maxZ) * 0.5f;

        // The radius is the distance to the farthest rim point.
        float radius = 0.0f;
        for (float[] point : points.values()) {
            radius = Math.max(radius, radialDistance(point, cx, cz));
        }
        // Radii below 0.05 or non-finite fall back to the whole-mesh parameters.
        return Float.isFinite(radius) && radius >= 0.05f
            ? new float[] { cx, cz, radius }
            : fallback;
    }

    /**
     * Adds points where edge ab meets the plane y = planeY: each endpoint lying on the plane, plus
     * an interpolated point when the edge strictly crosses it.
     */
    private static void collectPlaneEdge(Map<BoundaryPoint, float[]> points,
                                         float[] a, float[] b, float planeY) {
        float da = a[1] - planeY;
        float db = b[1] - planeY;
        if (Math.abs(da) <= CLIP_EPSILON) putPlanePoint(points, a, planeY);
        if (Math.abs(db) <= CLIP_EPSILON) putPlanePoint(points, b, planeY);
        if ((da < -CLIP_EPSILON && db > CLIP_EPSILON)
                || (da > CLIP_EPSILON && db < -CLIP_EPSILON)) {
            // Fraction along ab where Y reaches the plane; with a.y 0.4, b.y 0.8 and plane 0.5, da
            // = −0.1, db = 0.3, t = 0.25.
            float t = da / (da - db);
            putPlanePoint(points, new float[] {
                a[0] + (b[0] - a[0]) * t,
                planeY,
                a[2] + (b[2] - a[2]) * t
            }, planeY);
        }
    }

    /**
     * Y is snapped to the plane so quantized keys differ only in X and Z.
     */
    private static void putPlanePoint(Map<BoundaryPoint, float[]> points, float[] point, float planeY) {
        float[] canonical = new float[] { point[0], planeY, point[2] };
        // The first array seen for a key is kept.
        points.putIfAbsent(BoundaryLoopCollector.point(canonical), canonical);
    }

    /**
     * Horizontal (XZ) distance only; Y is ignored.
     */
    private static float radialDistance(float[] point, float cx, float cz) {
        float dx = point[0] - cx;
        float dz = point[2] - cz;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    /** Compute mesh-specific [cx, cz, radius] from extracted triangles. */
    private static float[] computeMeshParams(List<Tri> tris) {
        // Empty mesh falls back to the unit block centre with radius 0.5.
        if (tris.isEmpty()) return new float[]{0.5f, 0.5f, 0.5f};
        // Averages every vertex occurrence per triangle, so a vertex shared by several triangles
        // weighs that many times.
        float sumX = 0, sumZ = 0;
        int count = 0;
        for (Tri tri : tris) {
            sumX += tri.p1[0] + tri.p2[0] + tri.p3[0];
            sumZ += tri.p1[2] + tri.p2[2] + tri.p3[2];
            count += 3;
        }
        float cx = sumX / count;
        float cz = sumZ / count;
        // Radius is the farthest vertex from this average in XZ.
        float maxR = 0;
        for (Tri tri : tris) {
            for (float[] p : new float[][]{tri.p1, tri.p2, tri.p3}) {
                float dx = p[0] - cx;
                float dz = p[2] - cz;
                float r = (float) Math.sqrt(dx * dx + dz * dz);
                if (r > maxR) maxR = r;
            }
        }
        // A near-zero radius is replaced by 0.5.
        if (maxR < 0.1f) maxR = 0.5f;
        return new float[]{cx, cz, maxR};
    }

    /**
     * Keep geometry outside the angular sector around faceAngle. The sector
     * is symmetric around the strike direction.
     */
    private static List<Tri> cutMiddleSection(List<Tri> middleTris,
                                              float faceAngle, float halfAngle,
                                              float cx, float cz) {
        // Keeps only the retained triangles and discards the aperture loops.
        return cutMiddleSectionDetailed(middleTris, faceAngle, halfAngle, cx, cz).retained;
    }

    /**
     * Same wedge with no Y limits, so the sector extends through the whole height of the mesh.
     */
    private static CutSection cutMiddleSectionDetailed(List<Tri> middleTris,
                                                       float faceAngle, float halfAngle,
                                                       float cx, float cz) {
        // This angular-only entry leaves the vertical kerf axis open.
        // Build paths use cutKerfVolumeDetailed() with the ring's Y bounds.
        return cutKerfVolumeDetailed(middleTris,
            Float.NEGATIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            faceAngle,
            halfAngle,
            cx,
            cz);
    }

    /**
     * Splits each triangle by the five wedge planes. A triangle that loses a piece with area is
     * replaced by its outside pieces; others are kept whole. The removed pieces feed the aperture
     * collector, whose loops are returned.
     */
    private static CutSection cutKerfVolumeDetailed(List<Tri> triangles,
                                                    float ringBottom,
                                                    float ringTop,
                                                    float faceAngle,
                                                    float halfAngle,
                                                    float cx,
                                                    float cz) {
        // Forward points from the centre toward the struck side; tangent is forward rotated by 90°
        // in XZ.
        float forwardX = (float) Math.cos(faceAngle);
        float forwardZ = (float) Math.sin(faceAngle);
        float tangentX = -forwardZ;
        float tangentZ = forwardX;
        // Inside the volume means every plane distance is at most CLIP_EPSILON: Y between
        // ringBottom and ringTop, forward offset non-negative, and |tangent offset| ≤
        // tan(halfAngle) · forward offset. With a 45° half-angle the wedge is |t| ≤ f, measured
        // from the axis through (cx, cz).
        float tangentLimit = (float) Math.tan(halfAngle);
        CutPlane[] volume = {
            vertex -> vertex.position[1] - ringTop,
            vertex -> ringBottom - vertex.position[1],
            vertex -> -(forwardX * (vertex.position[0] - cx) + forwardZ * (vertex.position[2] - cz)),
            vertex -> tangentX * (vertex.position[0] - cx) + tangentZ * (vertex.position[2] - cz)
                - tangentLimit * (forwardX * (vertex.position[0] - cx) + forwardZ * (vertex.position[2] - cz)),
            vertex -> -(tangentX * (vertex.position[0] - cx) + tangentZ * (vertex.position[2] - cz))
                - tangentLimit * (forwardX * (vertex.position[0] - cx) + forwardZ * (vertex.position[2] - cz))
        };

        // Capacity allows about one extra triangle per eight for the added pieces.
        ArrayList<Tri> result = new ArrayList<>(triangles.size() + triangles.size() / 8);
        BoundaryLoopCollector aperture = new BoundaryLoopCollector();
        for (Tri triangle : triangles) {
            // Used in place of any missing vertex normal.
            float[] fallbackNormal = triangleNormal(triangle.p1, triangle.p2, triangle.p3);
            List<CutVertex> candidate = new ArrayList<>(3);
            candidate.add(CutVertex.of(triangle.p1, triangle.uv1, triangle.n1, fallbackNormal));
            candidate.add(CutVertex.of(triangle.p2, triangle.uv2, triangle.n2, fallbackNormal));
            candidate.add(CutVertex.of(triangle.p3, triangle.uv3, triangle.n3, fallbackNormal));

            // Pieces of this triangle lying outside at least one plane already processed; these
            // are kept if the triangle is cut.
            List<List<CutVertex>> retainedPolygons = new ArrayList<>();
            for (CutPlane plane : volume) {
                // Pieces retained so far are split by each later plane too. Both halves stay
                // retained; the split only adds the crossing points as vertices.
                if (!retainedPolygons.isEmpty()) {
                    List<List<CutVertex>> refined = new ArrayList<>(retainedPolygons.size() * 2);
                    for (List<CutVertex> retained : retainedPolygons) {
                        PolygonSplit retainedSplit = split(retained, plane);
                        if (polygonHasArea(retainedSplit.inside)) refined.add(retainedSplit.inside);
                        if (polygonHasArea(retainedSplit.outside)) refined.add(retainedSplit.outside);
                    }
                    retainedPolygons = refined;
                }
                // The part outside this plane is finished and retained; only the inside part is
                // clipped further.
                PolygonSplit split = split(candidate, plane);
                if (polygonHasArea(split.outside)) retainedPolygons.add(split.outside);
                candidate = split.inside;
                // Once the candidate has collapsed, later planes cannot remove anything from it.
                if (candidate.size() < 3) break;
            }

            // Only a triangle whose removed part has area gets fragmented; one that merely touches
            // the volume is kept whole, and its retained pieces are discarded.
            if (polygonHasArea(candidate)) {
                for (List<CutVertex> retained : retainedPolygons) {
                    triangulate(retained, result);
                }
                aperture.add(candidate);
            } else {
                result.add(triangle);
            }
        }
        // Traces the outline of all removed pieces into closed loops.
        BoundaryLoops boundary = aperture.closedLoops();
        // Something was removed but the outline is not a clean set of loops, so the whole cut is
        // rejected and the input is returned unchanged.
        if (boundary.removed && (!boundary.valid || boundary.loops.isEmpty())) {
            return new CutSection(List.copyOf(triangles), List.of(), false);
        }
        // When nothing was removed, result holds every input triangle and the loop list is empty.
        return new CutSection(List.copyOf(result), boundary.loops, true);
    }

    /**
     * Package-private entry that turns a Direction into an angle and cuts with no Y limits.
     */
    static List<Tri> cutMiddleSectionForTest(List<Tri> triangles, Direction face,
                                             float halfAngle, float cx, float cz) {
        return cutMiddleSection(triangles, getFaceAngle(face), halfAngle, cx, cz);
    }

    /**
     * Splits a polygon by one plane into an inside part (distance ≤ CLIP_EPSILON) and an outside
     * part. Each edge that crosses the plane adds one interpolated vertex to both parts.
     */
    private static PolygonSplit split(List<CutVertex> polygon, CutPlane plane) {
        if (polygon.size() < 3) return PolygonSplit.EMPTY;
        ArrayList<CutVertex> inside = new ArrayList<>(polygon.size() + 1);
        ArrayList<CutVertex> outside = new ArrayList<>(polygon.size() + 1);
        CutVertex previous = polygon.get(polygon.size() - 1);
        float previousDistance = plane.distance(previous);
        // Starts with the closing edge from the last vertex to the first, so every edge is visited
        // exactly once.
        boolean previousInside = previousDistance <= CLIP_EPSILON;

        for (CutVertex current : polygon) {
            float currentDistance = plane.distance(current);
            boolean currentInside = currentDistance <= CLIP_EPSILON;
            // Only a change of side produces an intersection; vertices within the tolerance count
            // as inside and are not duplicated.
            if (currentInside != previousInside) {
                float denominator = previousDistance - currentDistance;
                // Nearly equal distances on both sides give no stable ratio, so the midpoint is
                // used.
                float t = Math.abs(denominator) <= CLIP_EPSILON
                    ? 0.5f
                    : previousDistance / denominator;
                // Clamped because the tolerance band can push t slightly outside [0, 1].
                CutVertex intersection = CutVertex.lerp(previous, current, Math.max(0.0f, Math.min(1.0f, t)));
                inside.add(intersection);
                outside.add(intersection);
            }
            (currentInside ? inside : outside).add(current);
            previous = current;
            previousDistance = currentDistance;
            previousInside = currentInside;
        }
        return new PolygonSplit(inside, outside);
    }

    /**
     * Fan from the first vertex; clipped pieces of a triangle are convex, so the fan covers them.
     */
    private static void triangulate(List<CutVertex> polygon, List<Tri> output) {
        if (polygon.size() < 3) return;
        CutVertex first = polygon.get(0);
        for (int i = 1; i + 1 < polygon.size(); i++) {
            CutVertex second = polygon.get(i);
            CutVertex third = polygon.get(i + 1);
            // Skips slivers whose squared cross product is below 1e-12, about area 5e-7.
            if (triangleAreaSquared(first.position, second.position, third.position) < 1.0e-12f) {
                continue;
            }
            output.add(new Tri(
                first.position, first.uv, first.normal,
                second.position, second.uv, second.normal,
                third.position, third.uv, third.normal
            ));
        }
    }

    /**
     * True if any fan triangle from the first vertex has area above the same threshold triangulate
     * uses.
     */
    private static boolean polygonHasArea(List<CutVertex> polygon) {
        if (polygon == null || polygon.size() < 3) return false;
        float[] origin = polygon.get(0).position;
        for (int index = 1; index + 1 < polygon.size(); index++) {
            if (triangleAreaSquared(origin, polygon.get(index).position, polygon.get(index + 1).position) > 1.0e-12f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signed distance; a positive value beyond CLIP_EPSILON means outside the volume.
     */
    @FunctionalInterface private interface CutPlane { float distance(CutVertex vertex); }
    /**
     * EMPTY is returned for inputs with fewer than three vertices.
     */
    private record PolygonSplit(List<CutVertex> inside, List<CutVertex> outside) {
        private static final PolygonSplit EMPTY = new PolygonSplit(List.of(), List.of());
    }
    /**
     * retained holds the triangles to keep, apertureLoops the outlines of the hole, and valid is
     * false when the cut was rejected.
     */
    private record CutSection(List<Tri> retained, List<List<float[]>> apertureLoops, boolean valid) {}
    /**
     * removed records whether any piece was cut away; valid is false for open or branching
     * outlines.
     */
    private record BoundaryLoops(List<List<float[]>> loops, boolean removed, boolean valid) {}

    /**
     * Squared length of AB × AC, which equals (2 · area)².
     */
    private static float triangleAreaSquared(float[] a, float[] b, float[] c) {
        float abx = b[0] - a[0];
        float aby = b[1] - a[1];
        float abz = b[2] - a[2];
        float acx = c[0] - a[0];
        float acy = c[1] - a[1];
        float acz = c[2] - a[2];
        float x = aby * acz - abz * acy;
        float y = abz * acx - abx * acz;
        float z = abx * acy - aby * acx;
        return x * x + y * y + z * z;
    }

    /** Polygon vertex carrying position, UV and normal through clipping. */
    private static final class CutVertex {
        /**
         * Shared with the source triangle for original vertices; new arrays only for
         * intersections.
         */
        private final float[] position;
        private final float[] uv;
        private final float[] normal;

        /**
         * Holds references, not copies.
         */
        private CutVertex(float[] position, float[] uv, float[] normal) {
            this.position = position;
            this.uv = uv;
            this.normal = normal;
        }

        /**
         * Substitutes the face normal when the triangle has no vertex normal.
         */
        private static CutVertex of(float[] position, float[] uv, float[] normal, float[] fallbackNormal) {
            return new CutVertex(position, uv, normal != null ? normal : fallbackNormal);
        }

        /**
         * Interpolates position, UV and normal linearly by t; the normal is renormalized because
         * blending two unit vectors shortens it.
         */
        private static CutVertex lerp(CutVertex from, CutVertex to, float t) {
            float[] p = {
                from.position[0] + (to.position[0] - from.position[0]) * t,
                from.position[1] + (to.position[1] - from.position[1]) * t,
                from.position[2] + (to.position[2] - from.position[2]) * t
            };
            float[] uv = {
                from.uv[0] + (to.uv[0] - from.uv[0]) * t,
                from.uv[1] + (to.uv[1] - from.uv[1]) * t
            };
            float nx = from.normal[0] + (to.normal[0] - from.normal[0]) * t;
            float ny = from.normal[1] + (to.normal[1] - from.normal[1]) * t;
            float nz = from.normal[2] + (to.normal[2] - from.normal[2]) * t;
            return new CutVertex(p, uv, normalized(nx, ny, nz));
        }
    }

    /** Collects the outline edges of removed polygons and traces them into
     *  closed loops; branching or open outlines mark the result invalid. */
    private static final class BoundaryLoopCollector {
        /**
         * Positions are snapped to a 1e-5 grid, so points closer than that join into one boundary
         * point.
         */
        private static final double QUANTIZATION = 100_000.0;
        /**
         * Undirected edges of the removed region's outline.
         */
        private final Set<BoundaryEdge> edges = new HashSet<>();
        /**
         * First exact position seen for each snapped point, used when emitting loops.
         */
        private final Map<BoundaryPoint, float[]> positions = new HashMap<>();
        /**
         * Set once any polygon with area has been added, even if its edges later cancel out.
         */
        private boolean removed;

        /**
         * Adds every edge of a removed polygon, cancelling edges shared with earlier polygons.
         */
        void add(List<CutVertex> polygon) {
            if (polygon == null || polygon.size() < 3) return;
            float[] origin = polygon.get(0).position;
            boolean area = false;
            for (int index = 1; index + 1 < polygon.size(); index++) {
                if (triangleAreaSquared(origin, polygon.get(index).position, polygon.get(index + 1).position) > 1.0e-12f) {
                    area = true;
                    break;
                }
            }
            // Degenerate polygons add no edges and do not set removed.
            if (!area) return;
            removed = true;
            CutVertex previous = polygon.get(polygon.size() - 1);
            for (CutVertex current : polygon) {
                BoundaryPoint a = point(previous.position);
                BoundaryPoint b = point(current.position);
                // Edges whose ends snap to the same point are dropped.
                if (!a.equals(b)) {
                    positions.putIfAbsent(a, previous.position.clone());
                    positions.putIfAbsent(b, current.position.clone());
                    BoundaryEdge edge = new BoundaryEdge(a, b);
                    // An edge seen a third time is added again, so membership follows whether the
                    // edge was seen an odd number of times.
                    if (!edges.add(edge)) {
                        // An edge shared by two removed polygons lies inside
                        // the aperture and is not part of its outline.
                        edges.remove(edge);
                    }
                }
                previous = current;
            }
        }

        /**
         * Groups outline points into connected components and accepts only components in which
         * every point has exactly two neighbours, each ordered into one loop.
         */
        BoundaryLoops closedLoops() {
            // Nothing removed is a valid, empty result.
            if (!removed) return new BoundaryLoops(List.of(), false, true);
            // Fewer than three edges cannot close a loop.
            if (edges.size() < 3) return new BoundaryLoops(List.of(), true, false);

            // Insertion-ordered neighbour sets; ordering the walk itself uses ORDER.
            Map<BoundaryPoint, LinkedHashSet<BoundaryPoint>> neighbours = new HashMap<>();
            for (BoundaryEdge edge : edges) {
                neighbours.computeIfAbsent(edge.a, ignored -> new LinkedHashSet<>()).add(edge.b);
                neighbours.computeIfAbsent(edge.b, ignored -> new LinkedHashSet<>()).add(edge.a);
            }

            // Sorted so the start of each component, and so each loop's first point and direction,
            // does not depend on hash order.
            TreeSet<BoundaryPoint> unvisited = new TreeSet<>(BoundaryPoint.ORDER);
            unvisited.addAll(neighbours.keySet());
            ArrayList<List<float[]>> loops = new ArrayList<>();
            boolean valid = true;
            // Breadth-first search collects one connected component per pass.
            while (!unvisited.isEmpty()) {
                BoundaryPoint start = unvisited.first();
                ArrayDeque<BoundaryPoint> queue = new ArrayDeque<>();
                ArrayList<BoundaryPoint> component = new ArrayList<>();
                queue.add(start);
                unvisited.remove(start);
                boolean closed = true;
                while (!queue.isEmpty()) {
                    BoundaryPoint current = queue.removeFirst();
                    component.add(current);
                    Set<BoundaryPoint> links = neighbours.get(current);
                    // Every boundary point must belong to exactly one
                    // closed ring. Branches and dangling arcs prove ambiguity.
                    if (links == null || links.size() != 2) closed = false;
                    if (links == null) continue;
                    for (BoundaryPoint next : links) {
                        if (unvisited.remove(next)) queue.addLast(next);
                    }
                }
                // Components with a branch, a dangling end or fewer than three points make the
                // whole result invalid but are skipped so the rest are still traced.
                if (!closed || component.size() < 3) {
                    valid = false;
                    continue;
                }
                // The component was already checked to be a simple ring; the walk puts its points
                // in order.
                List<BoundaryPoint> ordered = orderLoop(start, component.size(), neighbours);
                if (ordered.isEmpty()) {
                    valid = false;
                    continue;
                }
                ArrayList<float[]> loop = new ArrayList<>(ordered.size());
                for (BoundaryPoint point : ordered) {
                    float[] position = positions.get(point);
                    if (position == null) {
                        position = new float[] {
                            (float) (point.x / QUANTIZATION),
                            (float) (point.y / QUANTIZATION),
                            (float) (point.z / QUANTIZATION)
                        };
                    }
                    // Copies so the stored positions are not shared with the caller's loop.
                    loop.add(position.clone());
                }
                loops.add(List.copyOf(loop));
            }
            // Valid only if every component became a loop and at least one loop exists.
            return new BoundaryLoops(List.copyOf(loops), true, valid && !loops.isEmpty());
        }

        /**
         * Walks the ring starting at start, first toward its lower-ordered neighbour. Returns
         * empty if the walk dead-ends, revisits a point early, or ends with a count other than
         * expected.
         */
        private static List<BoundaryPoint> orderLoop(BoundaryPoint start,
                                                     int expected,
                                                     Map<BoundaryPoint, LinkedHashSet<BoundaryPoint>> neighbours) {
            // Sorted so the first step goes to the lower-ordered of the two neighbours.
            ArrayList<BoundaryPoint> firstLinks = new ArrayList<>(neighbours.get(start));
            firstLinks.sort(BoundaryPoint.ORDER);
            // Walk the ring from start, always stepping to the lowest-ordered
            // neighbour other than the point just left; the walk must return
            // to start after visiting every point exactly once.
            BoundaryPoint previous = null;
            BoundaryPoint current = start;
            BoundaryPoint next = firstLinks.get(0);
            ArrayList<BoundaryPoint> ordered = new ArrayList<>(expected);
            HashSet<BoundaryPoint> seen = new HashSet<>();
            while (true) {
                // A point seen twice before returning to start ends the walk, which then fails the
                // final check.
                if (!seen.add(current)) break;
                ordered.add(current);
                previous = current;
                current = next;
                // Back at start: the ring is closed.
                if (current.equals(start)) break;
                next = null;
                // With exactly two neighbours per point, this picks the one not just left.
                for (BoundaryPoint candidate : neighbours.get(current)) {
                    if (candidate.equals(previous)) continue;
                    if (next == null || BoundaryPoint.ORDER.compare(candidate, next) < 0) {
                        next = candidate;
                    }
                }
                if (next == null) return List.of();
            }
            // The walk must close and cover the whole component.
            return current.equals(start) && ordered.size() == expected ? List.copyOf(ordered) : List.of();
        }

        /**
         * Rounds each coordinate to the 1e-5 grid; 0.123456 becomes 12346.
         */
        private static BoundaryPoint point(float[] position) {
            return new BoundaryPoint(
                Math.round(position[0] * QUANTIZATION),
                Math.round(position[1] * QUANTIZATION),
                Math.round(position[2] * QUANTIZATION)
            );
        }
    }

    /**
     * Integer grid point; ORDER compares x, then y, then z.
     */
    private record BoundaryPoint(long x, long y, long z) {
        private static final java.util.Comparator<BoundaryPoint> ORDER =
            java.util.Comparator.comparingLong(BoundaryPoint::x)
                .thenComparingLong(BoundaryPoint::y)
                .thenComparingLong(BoundaryPoint::z);
    }

    /**
     * The ends are stored in ORDER, so edge (a, b) equals edge (b, a) for set membership.
     */
    private record BoundaryEdge(BoundaryPoint a, BoundaryPoint b) {
        /**
         * A compact constructor may reassign its parameters; the swapped values become the stored
         * fields.
         */
        private BoundaryEdge {
            if (BoundaryPoint.ORDER.compare(a, b) > 0) {
                BoundaryPoint swap = a;
                a = b;
                b = swap;
            }
        }
    }

    /** Cap triangles and whether every aperture loop could be capped. */
    private record KerfCaps(List<Tri> triangles, boolean valid) {}

    /** Build a triangle fan from each closed aperture loop to the notch apex. */
    private static KerfCaps buildNotchCaps(List<List<float[]>> loops, float hitY,
                                           float faceAngle, float depth,
                                           UvRegion capUv,
                                           float cx, float cz,
                                           float outerRadius,
                                           float targetX,
                                           float targetZ) {
        // Collects fan triangles for all loops; any loop failing returns an empty, invalid result.
        ArrayList<Tri> caps = new ArrayList<>();
        // Same forward and tangent convention as the cut volume, here from the face angle.
        float forwardX = (float) Math.cos(faceAngle);
        float forwardZ = (float) Math.sin(faceAngle);
        float tangentX = -forwardZ;
        float tangentZ = forwardX;
        // A finite target anchors the apex on the strike point instead of on the loop.
        boolean exactTarget = Float.isFinite(targetX) && Float.isFinite(targetZ);
        for (List<float[]> loop : loops) {
            // A loop with fewer than three points cannot form a fan.
            if (loop == null || loop.size() < 3) return new KerfCaps(List.of(), false);
            float frontSupport = Float.NEGATIVE_INFINITY;
            double weightedTangent = 0.0;
            double perimeter = 0.0;
            for (int index = 0; index < loop.size(); index++) {
                float[] a = loop.get(index);
                float[] b = loop.get((index + 1) % loop.size());
                // Largest forward projection of any loop point, measured from the world origin
                // like centerForward below.
                frontSupport = Math.max(frontSupport, a[0] * forwardX + a[2] * forwardZ);
                double dx = b[0] - a[0];
                double dy = b[1] - a[1];
                double dz = b[2] - a[2];
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length <= 1.0e-8 || !Double.isFinite(length)) continue;
                // Tangent coordinate of the edge midpoint; weighting by edge length gives the
                // loop's perimeter-weighted centre across the wedge.
                double midpointTangent = ((a[0] + b[0]) * 0.5) * tangentX
                    + ((a[2] + b[2]) * 0.5) * tangentZ;
                weightedTangent += midpointTangent * length;
                perimeter += length;
            }
            // Zero perimeter or no finite point means the loop cannot be capped.
            if (perimeter <= 1.0e-7 || !Float.isFinite(frontSupport)) {
                return new KerfCaps(List.of(), false);
            }

            // Measure from the strike point when one is given, otherwise
            // from the loop's farthest extent along the forward direction.
            float surfaceForward = exactTarget
                ? targetX * forwardX + targetZ * forwardZ
                : frontSupport;
            // Forward coordinate of the ring centre; the difference to the surface gives the
            // forward radius.
            float centerForward = cx * forwardX + cz * forwardZ;
            float forwardRadius = surfaceForward - centerForward;
            // Non-positive or non-finite radius falls back to the ring radius, at least 0.05.
            if (!(forwardRadius > 0.0001f) || !Float.isFinite(forwardRadius)) {
                forwardRadius = Math.max(0.05f, outerRadius);
            }

            // Depth is capped at 90% of the forward radius; with radius 0.5, depth 0.6 becomes
            // 0.45.
            float effectiveDepth = Math.min(Math.max(0.0f, depth), forwardRadius * 0.90f);
            // A depth of 0.0001 or less would put the apex on the surface, so the cap fails.
            if (!(effectiveDepth > 0.0001f)) return new KerfCaps(List.of(), false);

            // Apex sideways position: the target's tangent coordinate, or the loop's weighted
            // centre.
            double tangentAnchor = exactTarget
                ? targetX * tangentX + targetZ * tangentZ
                : weightedTangent / perimeter;
            // The apex lies effectiveDepth behind the surface along forward, at the notch's centre
            // height.
            float apexForward = surfaceForward - effectiveDepth;

            float[] apex = {
                forwardX * apexForward + tangentX * (float) tangentAnchor,
                hitY,
                forwardZ * apexForward + tangentZ * (float) tangentAnchor
            };
            // Chooses a UV projection for this loop; null means every candidate leaves some fan
            // triangle too thin in UV.
            KerfUvFrame uvFrame = KerfUvFrame.create(
                loop, apex, forwardX, forwardZ, tangentX, tangentZ, capUv
            );
            if (uvFrame == null) return new KerfCaps(List.of(), false);

            // One triangle per loop edge, from the edge to the apex, including the closing edge.
            for (int index = 0; index < loop.size(); index++) {
                float[] a = loop.get(index);
                float[] b = loop.get((index + 1) % loop.size());
                Tri triangle = kerfTriangle(a, b, apex, forwardX, forwardZ, uvFrame);
                // A degenerate fan triangle invalidates the whole cap.
                if (triangle == null) return new KerfCaps(List.of(), false);
                caps.add(triangle);
            }
        }
        // Triangles from all loops together.
        return new KerfCaps(List.copyOf(caps), true);
    }

    /**
     * Package-private variant with a 0–1 UV region and no target; returns an empty list when
     * capping fails.
     */
    static List<Tri> buildNotchCapsForTest(List<List<float[]>> loops, float hitY,
                                           float faceAngle, float depth,
                                           float cx, float cz, float outerRadius) {
        KerfCaps result = buildNotchCaps(
            loops, hitY, faceAngle, depth, new UvRegion(0, 0, 1, 1),
            cx, cz, outerRadius, Float.NaN, Float.NaN
        );
        return result.valid ? result.triangles : List.of();
    }

    /**
     * Builds one cap triangle with a flat normal, ordered so the normal's horizontal part points
     * along forward, toward the open side of the notch.
     */
    private static Tri kerfTriangle(float[] first, float[] second, float[] apex,
                                    float forwardX, float forwardZ,
                                    KerfUvFrame uvFrame) {
        // Degenerate in 3D.
        if (triangleAreaSquared(first, second, apex) < 1.0e-12f) return null;
        float[] normal = triangleNormal(first, second, apex);
        float[] a = first;
        float[] b = second;
        // Reversing the edge order flips the normal to face forward.
        if (normal[0] * forwardX + normal[2] * forwardZ < 0.0f) {
            a = second;
            b = first;
            normal = triangleNormal(a, b, apex);
        }
        float[] uvA = uvFrame.uv(a);
        float[] uvB = uvFrame.uv(b);
        float[] uvApex = uvFrame.uv(apex);
        // Reject triangles whose UVs collapse, which would stretch the texture.
        if (uvAreaSquared(uvA, uvB, uvApex) < 1.0e-14f) return null;
        // One face normal for all three corners gives a flat-shaded cap.
        return new Tri(a, uvA, normal, b, uvB, normal, apex, uvApex, normal);
    }

    /** Linear projection of a 3D point onto (u, v). */
    private record UvProjection(float ux, float uy, float uz, float vx, float vy, float vz) {
        /**
         * Dot product with the U axis.
         */
        float u(float[] point) {
            return ux * point[0] + uy * point[1] + uz * point[2];
        }

        /**
         * Dot product with the V axis.
         */
        float v(float[] point) {
            return vx * point[0] + vy * point[1] + vz * point[2];
        }
    }

    /** A centred, scaled UV frame for one notch cap. */
    private record KerfUvFrame(UvProjection projection, float centerU, float centerV,
                               float scale, UvRegion region) {
        /**
         * Scores each candidate projection by the smallest fan-triangle UV area divided by the
         * bounding-box area, keeps the best, and centres and scales it to fit the region.
         */
        private static KerfUvFrame create(List<float[]> loop,
                                          float[] apex,
                                          float forwardX,
                                          float forwardZ,
                                          float tangentX,
                                          float tangentZ,
                                          UvRegion region) {
            // Candidate projections; the one whose thinnest fan triangle keeps
            // the largest relative UV area wins.
            List<UvProjection> candidates = List.of(
                new UvProjection(tangentX, 0, tangentZ, 0, 1, 0),
                new UvProjection(tangentX, 0, tangentZ, forwardX, 0, forwardZ),
                new UvProjection(0, 1, 0, forwardX, 0, forwardZ),
                new UvProjection(tangentX + 0.173f * forwardX, 0, tangentZ + 0.173f * forwardZ,
                    0.231f * forwardX, 1, 0.231f * forwardZ)
            );
            // Tracks the best candidate and its UV bounds for centring.
            UvProjection best = null;
            float bestScore = -1.0f;
            float bestMinU = 0, bestMaxU = 0, bestMinV = 0, bestMaxV = 0;
            // Bounds include the apex as well as the loop points.
            for (UvProjection candidate : candidates) {
                float minU = candidate.u(apex);
                float maxU = minU;
                float minV = candidate.v(apex);
                float maxV = minV;
                for (float[] point : loop) {
                    float u = candidate.u(point);
                    float v = candidate.v(point);
                    minU = Math.min(minU, u);
                    maxU = Math.max(maxU, u);
                    minV = Math.min(minV, v);
                    maxV = Math.max(maxV, v);
                }
                // Dividing by the bounding-box area makes the score independent of the
                // projection's scale.
                float areaScale = Math.max(1.0e-12f, (maxU - minU) * (maxV - minV));
                float minimumArea = Float.POSITIVE_INFINITY;
                for (int index = 0; index < loop.size(); index++) {
                    float[] a = loop.get(index);
                    float[] b = loop.get((index + 1) % loop.size());
                    // Twice the signed UV area of the fan triangle (a, b, apex).
                    float cross = (candidate.u(b) - candidate.u(a)) * (candidate.v(apex) - candidate.v(a))
                        - (candidate.v(b) - candidate.v(a)) * (candidate.u(apex) - candidate.u(a));
                    minimumArea = Math.min(minimumArea, Math.abs(cross) / areaScale);
                }
                // Strict comparison, so on a tie the earlier candidate is kept.
                if (minimumArea > bestScore) {
                    best = candidate;
                    bestScore = minimumArea;
                    bestMinU = minU;
                    bestMaxU = maxU;
                    bestMinV = minV;
                    bestMaxV = maxV;
                }
            }
            // No candidate keeps every fan triangle above the threshold.
            if (best == null || bestScore <= 1.0e-10f) return null;
            // The larger side decides the scale, so the aspect ratio is preserved.
            float extent = Math.max(bestMaxU - bestMinU, bestMaxV - bestMinV);
            if (extent <= 1.0e-7f || !Float.isFinite(extent)) return null;
            // The larger extent spans eighty percent of the region, centred.
            return new KerfUvFrame(best, (bestMinU + bestMaxU) * 0.5f,
                (bestMinV + bestMaxV) * 0.5f, 0.8f / extent, region);
        }

        /**
         * Maps the frame centre to 0.5; with extent 0.2 the scale is 4, so a point 0.1 past centre
         * lands at 0.9 before atlas mapping.
         */
        private float[] uv(float[] point) {
            return atlasUV(region,
                0.5f + (projection.u(point) - centerU) * scale,
                0.5f + (projection.v(point) - centerV) * scale);
        }
    }

    /**
     * Squared 2D cross product, equal to (2 · UV area)².
     */
    private static float uvAreaSquared(float[] a, float[] b, float[] c) {
        float cross = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        return cross * cross;
    }

    /** Half-angle of the notch edge taper, driven by ring progress. */
    private static float notchHalfAngle(int ringProgress) {
        // Progress 1 or less gives t = 0 and 18°; progress 8 gives t = 1 and 62°.
        float t = (Math.max(1, ringProgress) - 1) / 7.0f;
        // Clamps progress beyond 8 to the maximum angle.
        t = Math.max(0.0f, Math.min(1.0f, t));
        return MIN_NOTCH_HALF_ANGLE + (MAX_NOTCH_HALF_ANGLE - MIN_NOTCH_HALF_ANGLE) * t;
    }

    /** Half-height of the notch vertical extent, growing from 0.03 to 0.12
     * as depth approaches MAX_DEPTH. */
    private static float notchHalfHeight(float depth) {
        // Depth 0.45 or more gives the full 0.12; depth 0 gives 0.03.
        float t = Math.max(0.0f, Math.min(1.0f, depth / MAX_DEPTH));
        return RING_HALF_HEIGHT + (0.12f - RING_HALF_HEIGHT) * t;
    }

    /**
     * Unit normal of a→b→c by the right-hand rule; degenerate triangles get +Y.
     */
    private static float[] triangleNormal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0];
        float uy = b[1] - a[1];
        float uz = b[2] - a[2];
        float vx = c[0] - a[0];
        float vy = c[1] - a[1];
        float vz = c[2] - a[2];
        return normalized(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
    }

    private static float[] normalized(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // The negated comparison also sends NaN lengths to the +Y default.
        if (!(length > 1.0e-8f)) return new float[] { 0.0f, 1.0f, 0.0f };
        return new float[] { x / length, y / length, z / length };
    }

    /** Compute face angle from face direction. */
    private static float getFaceAngle(net.minecraft.core.Direction face) {
        // Matches the forward vector (cos, sin) in (X, Z): EAST is +X, SOUTH +Z. UP and DOWN fall
        // to 0, the same as EAST.
        return switch (face) {
            case EAST -> 0.0f;
            case WEST -> (float) Math.PI;
            case SOUTH -> (float) (Math.PI / 2);
            case NORTH -> (float) (-Math.PI / 2);
            default -> 0.0f;
        };
    }

    /**
     * Wraps by whole turns; 4 rad becomes 4 − 2π ≈ −2.283.
     */
    private static float normalizeAngle(float angle) {
        while (angle > Math.PI) angle = (float) (angle - 2.0 * Math.PI);
        while (angle < -Math.PI) angle = (float) (angle + 2.0 * Math.PI);
        return angle;
    }

    /**
     * Rounds to 1/2048-radian steps; 0.7854 becomes 1608/2048 = 0.78515625.
     */
    private static float quantizeAngle(float angle) {
        int q = Math.round(normalizeAngle(angle) * 2048.0f);
        return q / 2048.0f;
    }

    /** Get the particle sprite of a block's model. */
    private static TextureAtlasSprite getBlockSprite(BlockState state) {
        // Uses the client's block renderer, so this needs a running Minecraft client.
        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = blockRenderer.getBlockModel(state);
        // Only the particle sprite is used, so caps take that one texture.
        return model.getParticleIcon();
    }

    /**
     * Clamps frame coordinates to 0–1 so points outside the frame land on the region's edge, then
     * maps them into atlas space.
     */
    private static float[] atlasUV(UvRegion region, float u01, float v01) {
        u01 = Math.max(0.0f, Math.min(1.0f, u01));
        v01 = Math.max(0.0f, Math.min(1.0f, v01));
        float u = region.u0 + u01 * region.scaleU;
        float v = region.v0 + v01 * region.scaleV;
        return new float[] { u, v };
    }

    /**
     * Atlas rectangle given as origin plus width and height, not as two corners.
     */
    private record UvRegion(float u0, float v0, float scaleU, float scaleV) {}
}
