/*
 * Holds a triangle mesh that is grouped by part and by texture, and draws it into Minecraft entity
 * buffers. It supports texture overrides, per-part transforms, optional animation and bone
 * skinning, and a CPU-rasterized thumbnail. Triangles are appended through addTriangle or
 * addTriangleWithNormals, which also record part names and per-part bounds; those bounds give the
 * default pivots. Rendering lazily groups triangles by part through getByPart. It resolves each
 * group's texture from part overrides, material overrides, the model-wide override and the
 * triangle's own texture, and normalizes it in the render paths before picking a cached
 * RenderType. Mutators drop derived caches and bump renderRevision and geometryRevision, which
 * callers can compare to detect staleness.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.client.ImportedTextureManager;
import com.draritix.objanim.common.animation.runtime.PartPose;
import com.draritix.objanim.common.animation.runtime.PoseBuffer;
import com.draritix.objanim.common.bone.Skeleton;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;

/**
 * OBJ model with multi-texture support and texture caching
 */
@SuppressWarnings({"unused", "Convert2MethodRef", "SpellCheckingInspection", "Duplicates"})
public class OBJModel {
    private static final Logger LOGGER = Logger.getLogger(OBJModel.class.getName());

    // Each mode maps to one entity render type in getRenderTypeForTexture.
    public enum RenderMode {CUTOUT_NOCULL, CUTOUT, SOLID, TRANSLUCENT}
    // Holds one triangle: three position arrays, three UV arrays, the texture it was added with,
    // its part tag, a unit face normal and one normal per corner. Position arrays are kept by
    // reference, so triangles built from the same array share that vertex, and
    // captureTriangleGeometry relies on that when counting source vertices.
    private static class Tri {
        float[] v1, v2, v3;
        float[] uv1, uv2, uv3;
        ResourceLocation tex;
        String part;
        float nx, ny, nz;
        float n1x, n1y, n1z;
        float n2x, n2y, n2z;
        float n3x, n3y, n3z;
        boolean hasVertexNormals = false;

        /**
         * Flat-shaded constructor: every corner normal is set to the face normal, and
         * hasVertexNormals stays false, so computeSmoothNormals may later replace these normals.
         */
        Tri(float[] a, float[] au, float[] b, float[] bu, float[] c, float[] cu, ResourceLocation t, String partName) {
            v1 = a;
            uv1 = au;
            v2 = b;
            uv2 = bu;
            v3 = c;
            uv3 = cu;
            tex = t;
            part = partName;
            computeFaceNormal();
            n1x = n2x = n3x = nx;
            n1y = n2y = n3y = ny;
            n1z = n2z = n3z = nz;
        }

        /**
         * Uses the supplied corner normals only when all three are non-null; if any one is
         * missing, the triangle falls back to flat shading exactly like the other constructor.
         */
        Tri(float[] a, float[] au, float[] an, float[] b, float[] bu, float[] bn, float[] c, float[] cu, float[] cn, ResourceLocation t, String partName) {
            v1 = a;
            uv1 = au;
            v2 = b;
            uv2 = bu;
            v3 = c;
            uv3 = cu;
            tex = t;
            part = partName;
            computeFaceNormal();
            if (an != null && bn != null && cn != null) {
                n1x = an[0];
                n1y = an[1];
                n1z = an[2];
                n2x = bn[0];
                n2y = bn[1];
                n2z = bn[2];
                n3x = cn[0];
                n3y = cn[1];
                n3z = cn[2];
                hasVertexNormals = true;
            } else {
                n1x = n2x = n3x = nx;
                n1y = n2y = n3y = ny;
                n1z = n2z = n3z = nz;
            }
        }

        /**
         * The face normal is the normalized cross product (v2 - v1) x (v3 - v1), so it points
         * toward the side from which the corners run counterclockwise. Example: v1=(0,0,0),
         * v2=(1,0,0), v3=(0,1,0) give u=(1,0,0), v=(0,1,0) and normal (0,0,1).
         */
        private void computeFaceNormal() {
            float ux = v2[0] - v1[0];
            float uy = v2[1] - v1[1];
            float uz = v2[2] - v1[2];
            float vx = v3[0] - v1[0];
            float vy = v3[1] - v1[1];
            float vz = v3[2] - v1[2];
            float nnx = uy * vz - uz * vy;
            float nny = uz * vx - ux * vz;
            float nnz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nnx * nnx + nny * nny + nnz * nnz);
            // Collinear or coincident corners give a near-zero length, and dividing by it would
            // yield NaN or huge values, so such triangles get +Y as their normal.
            if (len > 1e-6f) {
                nx = nnx / len;
                ny = nny / len;
                nz = nnz / len;
            } else {
                nx = 0;
                ny = 1;
                nz = 0;
            }
        }
    }

    // Triangles in insertion order. Face indices from getAllFaceIndices and getFacesForGroup, and
    // triangle indices in geometry snapshots, are positions in this list.
    private final List<Tri> tris = new ArrayList<>();
    // Model-wide transform used by every GPU render path before part transforms: translate by the
    // offset, then rotate in degrees about X, then Y, then Z, then scale.
    private float rotationX, rotationY, rotationZ;
    private float offsetX, offsetY, offsetZ;
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    // renderRevision moves on any visible change, transforms included. geometryRevision moves only
    // on geometry, texture, pivot, render mode or normal changes. Both are volatile so a reader on
    // another thread sees the latest value without locking.
    private volatile long renderRevision = 1;
    private volatile long geometryRevision = 1;

    // Texture given to triangles added without one, and the last fallback in the render and
    // thumbnail paths when a triangle's texture is null.
    private ResourceLocation defaultTexture = ResourceLocation.parse("objanim:textures/entity/cube_front.png");

    // Memo of the last animation and frame applied to this model. clearAnimationMemo resets both
    // whenever a model or part transform changes; -1 means no frame is recorded.
    public transient Object lastAppliedAnimation;
    public transient int lastAppliedFrame = -1;

    // Static per-part transforms keyed by the full part tag, with the empty string for untagged
    // triangles. Parts without an entry render without a stored transform.
    private final Map<String, Transform> partTransforms = new HashMap<>();
    // Sorted set of the part tags seen by the add methods; null parts appear as the empty string.
    private final Set<String> parts = new TreeSet<>();
    // Per-part axis-aligned bounds, grown by every added vertex. Their centres are the default
    // pivots for part transforms.
    private final Map<String, Bounds> partBounds = new HashMap<>();

    // Axis-aligned box that starts inverted, with min at +infinity and max at -infinity. The first
    // include therefore sets both ends, and an untouched box fails isValid.
    public static class Bounds {
        public float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        public float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

        public void include(float[] v) {
            if (v[0] < minX) minX = v[0];
            if (v[0] > maxX) maxX = v[0];
            if (v[1] < minY) minY = v[1];
            if (v[1] > maxY) maxY = v[1];
            if (v[2] < minZ) minZ = v[2];
            if (v[2] > maxZ) maxZ = v[2];
        }
        public boolean isValid() {
            return minX <= maxX && minY <= maxY && minZ <= maxZ;
        }
    }

    // Whole-model box, filled either by getOverallBounds from part bounds or by calculateBounds
    // from raw vertices. The valid flag is cleared when triangles are added or the render caches
    // are invalidated.
    private Bounds overallBoundsCache = null;
    private boolean overallBoundsCacheValid = false;
    // Explicit pivot points per part tag. When present they take precedence over the bounds centre
    // in applyPartTransform and writeResolvedPartPivot.
    private final Map<String, float[]> partPivotOverrides = new HashMap<>();
    // Model-wide replacement texture. The render paths apply it only when hasMultipleTextures is
    // false, while the thumbnail applies it to any triangle that has no part or material override.
    private ResourceLocation overrideTexture = null;
    // Texture per material name. The render paths match it against the '|mtl:' segment of a part
    // tag; the thumbnail matches it against extractMaterialFromPartNameInternal.
    private final Map<String, ResourceLocation> materialOverrides = new HashMap<>();
    // Texture per full part tag; it outranks material overrides both in determinePartTexture and
    // in the thumbnail.
    private final Map<String, ResourceLocation> partTextureOverrides = new HashMap<>();
    // Texture-to-triangles grouping built by optimizeForRendering; modelOptimized records that
    // this grouping has been done.
    private Map<ResourceLocation, List<Tri>> textureGroups = null;
    private boolean modelOptimized = false;
    private Map<String, Map<ResourceLocation, List<Tri>>> cachedTextureGroups = null;
    // Access-ordered, so the least recently used render type is dropped once more than 128
    // textures are cached. Keys are textures only, so setRenderMode clears it.
    private final Map<ResourceLocation, RenderType> renderTypeCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceLocation, RenderType> eldest) {
            return size() > 128;
        }
    };
    // Default render mode; changing it rebuilds the cached render types.
    private RenderMode renderMode = RenderMode.CUTOUT_NOCULL;

    // Lazy part-to-triangles grouping from getByPart, dropped whenever triangles are added or
    // render caches are invalidated.
    private Map<String, List<Tri>> byPartCache = null;
    // Memo for hasMultipleTextures; null means the answer is not computed yet.
    private Boolean multiTexture = null;
    // Per-part texture grouping memo used by renderBatchedTriangles when no part or material
    // override fixes one texture. It is keyed by part tag only, so setOverrideTexture clears it.
    private Map<String, Map<ResourceLocation, List<Tri>>> partTextureGroupCache = null;
    private PoseStack.Pose lastPoseCache = null;
    // Incremented at the start of render, renderWithSkeleton and renderWithRuntimePose.
    private int frameCounter = 0;

    // Per-thread nine-float scratch for PartPose output, laid out as rx, ry, rz, ox, oy, oz, sx,
    // sy, sz. Animated rendering therefore allocates nothing per part: one array holds the global
    // pose first, then each part in turn.
    private static final ThreadLocal<float[]> RUNTIME_TRANSFORM =
            ThreadLocal.withInitial(() -> new float[9]);
    // Per-thread position and normal output buffers for putSkinned, reused for every skinned
    // vertex.
    private static final ThreadLocal<SkinScratch> SKIN_SCRATCH =
            ThreadLocal.withInitial(SkinScratch::new);
    // Process-wide memo from a requested texture to its resolved texture, shared by all models and
    // synchronized for concurrent use. It is access-ordered and capped at 256 entries, evicting
    // the least recently used. clearTextureNormalizeCache empties it so resource changes are
    // picked up.
    private static final Map<ResourceLocation, ResourceLocation> NORMALIZE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ResourceLocation, ResourceLocation> eldest) {
                    return size() > 256;
                }
            });

    public void setRenderMode(RenderMode mode) {
        // Ignores null and the current mode. Render types are cached per texture for the active
        // mode, so the cache must be emptied, or later draws would keep the old mode.
        if (mode == null || mode == renderMode) return;
        this.renderMode = mode;
        renderTypeCache.clear();
        renderRevision++;
        geometryRevision++;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }
    public void setTexture(ResourceLocation tex) {
        // The add methods store the current default on each triangle added without a texture.
        // Changing it here therefore does not retexture triangles already added, but it still
        // serves as the fallback for null triangle textures.
        if (!Objects.equals(defaultTexture, tex)) {
            this.defaultTexture = tex;
            renderRevision++;
            geometryRevision++;
        }
    }
    public String getTexturePath() {
        return defaultTexture.toString();
    }

    public void setOverrideTexture(ResourceLocation tex) {
        if (!Objects.equals(overrideTexture, tex)) {
            this.overrideTexture = tex;
            // Clears the per-part texture groups because getOrComputeTextureGroups bakes this
            // override into them when the model has one texture.
            partTextureGroupCache = null;
            renderRevision++;
            geometryRevision++;
        }
    }
    public ResourceLocation getOverrideTexture() {
        return overrideTexture;
    }

    public void setOverrideTextureForMaterial(String material, ResourceLocation tex) {
        // Ignores null or empty names and null textures. Map.put returns the previous texture, so
        // the revisions move only when the mapping actually changes; setting the same texture
        // again costs nothing.
        if (material == null || material.isEmpty() || tex == null) return;
        if (!Objects.equals(materialOverrides.put(material, tex), tex)) {
            renderRevision++;
            geometryRevision++;
        }
    }
    public void clearMaterialOverrides() {
        if (!materialOverrides.isEmpty()) {
            materialOverrides.clear();
            renderRevision++;
            geometryRevision++;
        }
    }
    public void setOverrideTextureForPart(String partName, ResourceLocation tex) {
        // Same change detection as setOverrideTextureForMaterial, keyed by the full part tag.
        if (partName == null || partName.isEmpty() || tex == null) return;
        if (!Objects.equals(partTextureOverrides.put(partName, tex), tex)) {
            renderRevision++;
            geometryRevision++;
        }
    }

    public void clearPartTextureOverrides() {
        if (!partTextureOverrides.isEmpty()) {
            partTextureOverrides.clear();
            renderRevision++;
            geometryRevision++;
        }
    }
    public boolean hasPartTextureOverrides() {
        return !partTextureOverrides.isEmpty();
    }

    public boolean hasMultipleTextures() {
        // Scans triangles until two textures differ, then memoizes the answer. Example: textures
        // A, A, B stop at the third triangle with true; an empty model, or one texture throughout,
        // gives false. addTriangle and invalidateRenderCache drop the memo.
        if (multiTexture != null) return multiTexture;
        ResourceLocation first = null;
        boolean multi = false;
        for (Tri t : tris) {
            ResourceLocation tex = t.tex != null ? t.tex : defaultTexture;
            if (first == null) {
                first = tex;
            } else if (!first.equals(tex)) {
                multi = true;
                break;
            }
        }
        multiTexture = multi;
        return multi;
    }

    /**
     * Adds a triangle to the model.
     */
    public void addTriangle(float[] v1, float[] uv1, float[] v2, float[] uv2, float[] v3, float[] uv3, ResourceLocation tex, String part) {
        // The triangle keeps the given texture, or the current default when none is given; its
        // position arrays are stored by reference, not copied.
        tris.add(new Tri(v1, uv1, v2, uv2, v3, uv3, tex != null ? tex : defaultTexture, part));
        String p = part == null ? "" : part;
        parts.add(p);
        Bounds b = partBounds.computeIfAbsent(p, k -> new Bounds());
        b.include(v1);
        b.include(v2);
        b.include(v3);
        // Every cache derived from the triangle list is dropped, so the next render, bounds query
        // or texture check sees the new triangle.
        byPartCache = null;
        partTextureGroupCache = null;
        multiTexture = null;
        overallBoundsCacheValid = false;
        cachedTextureGroups = null;
        renderRevision++;
        geometryRevision++;
    }

    /**
     * Adds a triangle with vertex normals.
     */
    public void addTriangleWithNormals(
            float[] v1, float[] uv1, float[] n1,
            float[] v2, float[] uv2, float[] n2,
            float[] v3, float[] uv3, float[] n3,
            ResourceLocation tex, String part) {
        // Same bookkeeping as addTriangle; the corner normals are used only if all three arrays
        // are non-null.
        tris.add(new Tri(v1, uv1, n1, v2, uv2, n2, v3, uv3, n3, tex != null ? tex : defaultTexture, part));
        String p = part == null ? "" : part;
        parts.add(p);
        Bounds b = partBounds.computeIfAbsent(p, k -> new Bounds());
        b.include(v1);
        b.include(v2);
        b.include(v3);
        byPartCache = null;
        partTextureGroupCache = null;
        multiTexture = null;
        overallBoundsCacheValid = false;
        cachedTextureGroups = null;
        renderRevision++;
        geometryRevision++;
    }

    public Set<String> getParts() {
        // Returns the live sorted set, not a copy.
        return parts;
    }

    public void setPartTransform(String part, float rx, float ry, float rz, float ox, float oy, float oz) {
        // Creates an identity transform for a new part, then overwrites rotation (in degrees) and
        // offset, keeping any existing scale. Only renderRevision moves because triangles and
        // textures are unchanged.
        Transform t = partTransforms.computeIfAbsent(part, k -> new Transform());
        t.rx = rx;
        t.ry = ry;
        t.rz = rz;
        t.ox = ox;
        t.oy = oy;
        t.oz = oz;
        clearAnimationMemo();
        renderRevision++;
    }
    public void setPartScale(String part, float sx, float sy, float sz) {
        // Overwrites only the scale, keeping any rotation and offset already set for the part.
        Transform t = partTransforms.computeIfAbsent(part, k -> new Transform());
        t.sx = sx;
        t.sy = sy;
        t.sz = sz;
        clearAnimationMemo();
        renderRevision++;
    }

    public void clearPartTransforms() {
        if (!partTransforms.isEmpty()) {
            partTransforms.clear();
            clearAnimationMemo();
            renderRevision++;
        }
    }

    public Transform getPartTransformCopy(String part) {
        // Returns a detached copy; an unknown part yields the identity, with zero rotation and
        // offset and unit scale.
        Transform src = partTransforms.get(part);
        Transform c = new Transform();
        if (src != null) {
            c.rx = src.rx;
            c.ry = src.ry;
            c.rz = src.rz;
            c.ox = src.ox;
            c.oy = src.oy;
            c.oz = src.oz;
            c.sx = src.sx;
            c.sy = src.sy;
            c.sz = src.sz;
        } else {
            c.rx = c.ry = c.rz = c.ox = c.oy = c.oz = 0f;
            c.sx = c.sy = c.sz = 1f;
        }
        return c;
    }

    /**
     * Copies one part's nine local transform values without allocating.
     */
    public void writePartTransform(String part, float[] out) {
        // out receives rx, ry, rz, ox, oy, oz, sx, sy, sz in that order. A missing part writes the
        // identity: six zeros, then three ones.
        if (out == null || out.length < 9) {
            throw new IllegalArgumentException("nine transform values required");
        }
        Transform src = partTransforms.get(part == null ? "" : part);
        if (src == null) {
            Arrays.fill(out, 0, 6, 0f);
            out[6] = out[7] = out[8] = 1f;
        } else {
            out[0] = src.rx;
            out[1] = src.ry;
            out[2] = src.rz;
            out[3] = src.ox;
            out[4] = src.oy;
            out[5] = src.oz;
            out[6] = src.sx;
            out[7] = src.sy;
            out[8] = src.sz;
        }
    }

    public Bounds getPartBounds(String part) {
        // Returns the live Bounds for the part, or null if no triangle was added under it; null
        // maps to the untagged part.
        return partBounds.get(part == null ? "" : part);
    }
    public Map<String, Bounds> getAllPartBounds() {
        return partBounds;
    }

    public Bounds getOverallBounds() {
        // Unions all valid part boxes; the first valid box seeds the result so the infinities
        // never mix in. With no valid part the result stays inverted and fails isValid, yet it is
        // still cached.
        if (overallBoundsCacheValid && overallBoundsCache != null) {
            return overallBoundsCache;
        }
        Bounds out = new Bounds();
        boolean any = false;
        for (Bounds b : partBounds.values()) {
            if (b == null || !b.isValid()) continue;
            if (!any) {
                out.minX = b.minX;
                out.minY = b.minY;
                out.minZ = b.minZ;
                out.maxX = b.maxX;
                out.maxY = b.maxY;
                out.maxZ = b.maxZ;
                any = true;
            } else {
                if (b.minX < out.minX) out.minX = b.minX;
                if (b.minY < out.minY) out.minY = b.minY;
                if (b.minZ < out.minZ) out.minZ = b.minZ;
                if (b.maxX > out.maxX) out.maxX = b.maxX;
                if (b.maxY > out.maxY) out.maxY = b.maxY;
                if (b.maxZ > out.maxZ) out.maxZ = b.maxZ;
            }
        }
        overallBoundsCache = out;
        overallBoundsCacheValid = true;
        return out;
    }

    public void setPartPivot(String part, float x, float y, float z) {
        // Stores a fixed model-space pivot for the part, replacing the bounds-centre default used
        // by part transforms; null maps to the untagged part.
        if (part == null) part = "";
        partPivotOverrides.put(part, new float[]{x, y, z});
        renderRevision++;
        geometryRevision++;
    }

    public float[] getPartPivotCopy(String part) {
        // Returns a copy of the stored pivot, or null when the part has no explicit pivot; bounds
        // centres are not consulted here.
        if (part == null) part = "";
        float[] p = partPivotOverrides.get(part);
        return p == null ? null : new float[]{p[0], p[1], p[2]};
    }

    /**
     * Writes one part pivot to a three-float buffer without allocating.
     */
    public boolean writeResolvedPartPivot(String part, float[] out) {
        // Resolution order matches applyPartTransform: explicit pivot, then bounds centre, then
        // the origin, and it returns false only in the last case. Example: bounds from x -1 to 3
        // give a pivot x of 1.
        if (out == null || out.length < 3) {
            throw new IllegalArgumentException("three pivot values required");
        }
        String key = part == null ? "" : part;
        float[] override = partPivotOverrides.get(key);
        if (override != null && override.length >= 3) {
            out[0] = override[0];
            out[1] = override[1];
            out[2] = override[2];
            return true;
        }
        Bounds bounds = partBounds.get(key);
        if (bounds != null && bounds.isValid()) {
            out[0] = (bounds.minX + bounds.maxX) * 0.5f;
            out[1] = (bounds.minY + bounds.maxY) * 0.5f;
            out[2] = (bounds.minZ + bounds.maxZ) * 0.5f;
            return true;
        }
        out[0] = out[1] = out[2] = 0f;
        return false;
    }

    public List<float[]> getVerticesForPart(String part) {
        // Collects the distinct vertex positions of one part, comparing coordinates rounded to six
        // decimals, so copies held in different arrays merge. Example: (0.1, 0, 0) and (0.1000001,
        // 0, 0) both format to 0.100000 and yield one entry. The returned arrays are fresh copies.
        List<float[]> out = new ArrayList<>();
        if (part == null) part = "";
        HashSet<String> seen = new HashSet<>();
        for (Tri t : tris) {
            String p = t.part == null ? "" : t.part;
            if (!p.equals(part)) continue;
            float[][] vs = new float[][]{t.v1, t.v2, t.v3};
            for (float[] v : vs) {
                if (v == null) continue;
                String key = String.format(Locale.ROOT, "%.6f,%.6f,%.6f", v[0], v[1], v[2]);
                if (seen.add(key)) out.add(new float[]{v[0], v[1], v[2]});
            }
        }
        return out;
    }

    /**
     * Captures the triangle geometry without limits.
     */
    public TriangleGeometrySnapshot captureTriangleGeometry() {
        return captureTriangleGeometry(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Captures only when triangle and exact source-vertex limits are respected.
     */
    public TriangleGeometrySnapshot captureTriangleGeometry(
            int maxTriangles, int maxSourceVertices) {
        // Negative limits are rejected outright, and the triangle count is checked before anything
        // is allocated.
        if (maxTriangles < 0 || maxSourceVertices < 0) {
            throw new IllegalArgumentException("geometry limits must be non-negative");
        }
        if (tris.size() > maxTriangles) {
            throw new IllegalArgumentException("triangle limit exceeded: " + tris.size());
        }

        // Vertices are deduplicated by array identity, not by value. Corners sharing one float[]
        // map to one source vertex, while equal coordinates in separate arrays stay distinct.
        // Example: triangles (a,b,c) and (a,c,d) give source ids 0,1,2 and 0,2,3, four source
        // vertices in all.
        IdentityHashMap<float[], Integer> sourceIds =
                new IdentityHashMap<>();
        // Initial capacity is bounded by the vertex limit and by 16384, so a large limit or a
        // large model does not preallocate a huge list.
        ArrayList<float[]> sourceVertices =
                new ArrayList<>(Math.min(maxSourceVertices, Math.min(tris.size() * 3, 16_384)));
        int[] cornerSourceVertices = new int[tris.size() * 3];
        String[] snapshotParts = new String[tris.size()];
        int cornerOffset = 0;
        for (int triangle = 0; triangle < tris.size(); triangle++) {
            Tri tri = tris.get(triangle);
            snapshotParts[triangle] = tri.part == null ? "" : tri.part;
            float[][] vertices = new float[][]{tri.v1, tri.v2, tri.v3};
            for (float[] vertex : vertices) {
                Integer sourceId = sourceIds.get(vertex);
                if (sourceId == null) {
                    // Throws as soon as a new source vertex would exceed the limit; a limit of 0
                    // fails on the first triangle.
                    if (sourceVertices.size() >= maxSourceVertices) {
                        throw new IllegalArgumentException(
                                "source vertex limit exceeded: more than " + maxSourceVertices);
                    }
                    sourceId = sourceVertices.size();
                    sourceIds.put(vertex, sourceId);
                    sourceVertices.add(vertex);
                }
                cornerSourceVertices[cornerOffset++] = sourceId;
            }
        }
        // Flattens source positions into x, y, z triples, so id i occupies indices 3i to 3i+2.
        float[] sourceXyz = new float[sourceVertices.size() * 3];
        for (int vertex = 0; vertex < sourceVertices.size(); vertex++) {
            float[] position = sourceVertices.get(vertex);
            sourceXyz[vertex * 3] = position[0];
            sourceXyz[vertex * 3 + 1] = position[1];
            sourceXyz[vertex * 3 + 2] = position[2];
        }
        return new TriangleGeometrySnapshot(
                sourceXyz, cornerSourceVertices, snapshotParts);
    }

    /**
     * Returns every triangle index accepted by {@link #captureTriangleGeometry()}.
     */
    public List<Integer> getAllFaceIndices() {
        // Returns 0 through count-1, the same triangle order that the geometry snapshot uses.
        List<Integer> faceIndices = new ArrayList<>();
        for (int i = 0; i < tris.size(); i++) {
            faceIndices.add(i);
        }
        return faceIndices;
    }

    /**
     * Returns triangle indices for a specific group name.
     */
    public List<Integer> getFacesForGroup(String groupName) {
        List<Integer> faceIndices = new ArrayList<>();
        // Null and untagged parts both match the empty string; each call scans the whole triangle
        // list.
        if (groupName == null) groupName = "";

        for (int i = 0; i < tris.size(); i++) {
            Tri t = tris.get(i);
            String part = t.part == null ? "" : t.part;
            if (part.equals(groupName)) {
                faceIndices.add(i);
            }
        }

        return faceIndices;
    }

    /**
     * Gets all unique group names in the model.
     */
    public Set<String> getGroupNames() {
        // Recomputed from the triangles on each call, unlike getParts, and returned as a new
        // sorted set.
        Set<String> groupNames = new TreeSet<>();
        for (Tri t : tris) {
            String part = t.part == null ? "" : t.part;
            groupNames.add(part);
        }
        return groupNames;
    }

    /**
     * Gets the total number of triangles in the model.
     */
    public int getTriangleCount() {
        return tris.size();
    }

    /**
     * Calculates bounds for the entire model.
     */
    public void calculateBounds() {
        // Builds a fresh box from every non-null vertex of every triangle and marks it valid,
        // replacing whatever getOverallBounds cached; with no triangles the box stays inverted.
        overallBoundsCache = new Bounds();
        for (Tri t : tris) {
            if (t.v1 != null) overallBoundsCache.include(t.v1);
            if (t.v2 != null) overallBoundsCache.include(t.v2);
            if (t.v3 != null) overallBoundsCache.include(t.v3);
        }
        overallBoundsCacheValid = true;
    }

    /**
     * Gets cached bounds or calculates them if needed.
     */
    public Bounds getBounds() {
        // Shares its cache with getOverallBounds; when that cache is invalid, the box is rebuilt
        // from raw vertices.
        if (!overallBoundsCacheValid) {
            calculateBounds();
        }
        return overallBoundsCache;
    }

    public void renderWithAnimation(float partialTicks) {
    }

    private Map<String, List<Tri>> getByPart() {
        // Groups triangles by part in first-seen order, which becomes the per-part draw order; the
        // result is cached until the triangles change.
        if (byPartCache != null) return byPartCache;
        Map<String, List<Tri>> grouped = new LinkedHashMap<>();
        for (Tri t : tris) {
            String p = t.part == null ? "" : t.part;
            grouped.computeIfAbsent(p, k -> new ArrayList<>()).add(t);
        }
        byPartCache = grouped;
        return byPartCache;
    }

    private static String extractMaterialFromPartTag(String partTag) {
        // Returns the text between '|mtl:' and the next '|' or the end of the tag. Examples:
        // 'arm|mtl:steel|x' and 'arm|mtl:steel' both give 'steel', while 'arm|mtl:' gives null
        // because the segment is empty.
        if (partTag == null) return null;
        int idx = partTag.indexOf("|mtl:");
        if (idx < 0) return null;
        int start = idx + 5;
        int end = partTag.indexOf('|', start);
        if (end < 0) end = partTag.length();
        if (start < 0 || start >= end) return null;
        String m = partTag.substring(start, end);
        return m.isEmpty() ? null : m;
    }

    /**
     * Optimizes the model for rendering by grouping triangles by texture.
     */
    public synchronized void optimizeForRendering() {
        // Runs only until modelOptimized is set; invalidateModelCache and invalidateRenderCache
        // clear it. An empty model stays unoptimized, so each render tries again.
        if (modelOptimized) return;
        if (tris.isEmpty()) return;
        try {
            textureGroups = new HashMap<>();
            boolean multi = hasMultipleTextures();

            for (Tri t : tris) {
                // Each triangle lands in the group of its effective, normalized texture.
                ResourceLocation tex = determineTriangleTexture(t, multi);
                textureGroups.computeIfAbsent(tex, k -> new ArrayList<>()).add(t);
            }

            modelOptimized = true;
            LOGGER.fine("Model optimized: " + textureGroups.size() + " texture groups, " + tris.size() + " triangles");
        } catch (Exception e) {
            // On failure the partial grouping is discarded and modelOptimized stays false, so the
            // next render retries.
            LOGGER.warning("Model optimization failed: " + e.getMessage());
            textureGroups = null;
            modelOptimized = false;
        }
    }

    private ResourceLocation determineTriangleTexture(Tri tri, boolean multi) {
        // The model-wide override wins only for single-texture models. Otherwise the triangle's
        // texture is used unless its part tag names a material with an override. The result is
        // normalized so group keys match the render type cache.
        if (overrideTexture != null && !multi) return overrideTexture;

        ResourceLocation tex = tri.tex != null ? tri.tex : defaultTexture;

        if (tri.part != null) {
            String matName = extractMaterialFromPartTag(tri.part);
            if (matName != null) {
                ResourceLocation matOverride = materialOverrides.get(matName);
                if (matOverride != null) {
                    tex = matOverride;
                }
            }
        }

        return normalizeTexture(tex);
    }

    /**
     * Emits one vertex into a Blaze3D buffer.
     */
    private void emitVertex(BufferBuilder buffer, float[] pos, float[] uv, int color, float nx, float ny, float nz) {
        // Writes raw model-space data without pose or normal transforms, unlike put, and sets no
        // overlay or light.
        buffer.addVertex(pos[0], pos[1], pos[2])
                .setUv(uv[0], uv[1])
                .setColor(color)
                .setNormal(nx, ny, nz);
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        frameCounter++;
        // Lazily groups triangles on first use, then draws with the static model and part
        // transforms only.
        if (!modelOptimized) optimizeForRendering();
        renderOptimized(pose, buffers, light, overlay);
    }

    /**
     * Renders the model using the supplied pose as the authoritative skeleton.
     */
    public void renderWithSkeleton(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                   Skeleton skeleton) {
        frameCounter++;
        if (!modelOptimized) optimizeForRendering();
        // Without bones the static path is used, so an empty skeleton renders exactly like render.
        if (skeleton == null || skeleton.getBoneCount() == 0) {
            renderOptimized(pose, buffers, light, overlay);
            return;
        }
        // Captures the skeleton into a PoseBuffer on each call and renders with no part animation;
        // renderWithRuntimePose increments frameCounter again.
        renderWithRuntimePose(
                pose, buffers, light, overlay, null, PoseBuffer.capture(skeleton));
    }

    /**
     * Renders with the part animation and runtime skeleton in one push/pop.
     */
    public void renderWithRuntimePose(PoseStack pose, MultiBufferSource buffers,
                                      int light, int overlay, PartPose partPose,
                                      PoseBuffer bonePose) {
        frameCounter++;
        if (!modelOptimized) optimizeForRendering();
        // partPose and bonePose may each be null; renderRuntime then skips animation or skinning
        // respectively.
        renderRuntime(pose, buffers, light, overlay, partPose, bonePose);
    }

    private void renderRuntime(PoseStack pose, MultiBufferSource buffers,
                               int light, int overlay, PartPose partPose,
                               PoseBuffer bonePose) {
        // The outer push is popped in finally, so an exception while drawing still leaves the
        // caller's PoseStack balanced.
        pose.pushPose();
        try {
            float[] animated = RUNTIME_TRANSFORM.get();
            float grx = rotationX;
            float gry = rotationY;
            float grz = rotationZ;
            float gox = offsetX;
            float goy = offsetY;
            float goz = offsetZ;
            float gsx = scaleX;
            float gsy = scaleY;
            float gsz = scaleZ;
            // Global animation is layered on the model transform: rotations and offsets add,
            // scales multiply. Example: rotationY 90 with animated ry 15 gives 105 degrees, and
            // scale 2 with animated scale 0.5 gives 1.
            if (partPose != null) {
                partPose.writeGlobal(animated);
                grx += animated[0];
                gry += animated[1];
                grz += animated[2];
                gox += animated[3];
                goy += animated[4];
                goz += animated[5];
                gsx *= animated[6];
                gsy *= animated[7];
                gsz *= animated[8];
            }
            // The order is translate, rotate X, Y, Z, then scale, so rotation and scale act about
            // the translated origin.
            pose.translate(gox, goy, goz);
            pose.mulPose(Axis.XP.rotationDegrees(grx));
            pose.mulPose(Axis.YP.rotationDegrees(gry));
            pose.mulPose(Axis.ZP.rotationDegrees(grz));
            if (gsx != 1f || gsy != 1f || gsz != 1f) pose.scale(gsx, gsy, gsz);

            boolean multi = hasMultipleTextures();
            boolean useBatching = true;
            // Skinning is used only when a pose buffer is present and reports weights; otherwise
            // triangles are drawn with the pose matrix alone.
            boolean skin = bonePose != null && bonePose.hasWeights();

            for (Map.Entry<String, List<Tri>> entry : getByPart().entrySet()) {
                String part = entry.getKey();
                Transform base = partTransforms.get(part);
                // writePart overwrites the scratch array that held the global values; those were
                // copied into locals above, so nothing is lost.
                boolean hasAnimatedPart = partPose != null && partPose.writePart(part, animated);
                pose.pushPose();
                try {
                    // A part with neither a stored transform nor animation gets no extra matrix.
                    // Otherwise stored and animated values combine like the global ones: rotation
                    // and offset add, scale multiplies.
                    if (base != null || hasAnimatedPart) {
                        float rx = (base == null ? 0f : base.rx)
                                + (hasAnimatedPart ? animated[0] : 0f);
                        float ry = (base == null ? 0f : base.ry)
                                + (hasAnimatedPart ? animated[1] : 0f);
                        float rz = (base == null ? 0f : base.rz)
                                + (hasAnimatedPart ? animated[2] : 0f);
                        float ox = (base == null ? 0f : base.ox)
                                + (hasAnimatedPart ? animated[3] : 0f);
                        float oy = (base == null ? 0f : base.oy)
                                + (hasAnimatedPart ? animated[4] : 0f);
                        float oz = (base == null ? 0f : base.oz)
                                + (hasAnimatedPart ? animated[5] : 0f);
                        float sx = (base == null ? 1f : base.sx)
                                * (hasAnimatedPart ? animated[6] : 1f);
                        float sy = (base == null ? 1f : base.sy)
                                * (hasAnimatedPart ? animated[7] : 1f);
                        float sz = (base == null ? 1f : base.sz)
                                * (hasAnimatedPart ? animated[8] : 1f);
                        applyPartTransform(
                                pose, part, rx, ry, rz, ox, oy, oz, sx, sy, sz);
                    }
                    PoseStack.Pose lastPose = pose.last();
                    // The material name is taken from the part tag, so part and material overrides
                    // can pick one texture for all of the part's triangles.
                    String matName = extractMaterialFromPartTag(part);
                    if (skin) {
                        renderPoseTransformedTriangles(lastPose, entry.getValue(), part,
                                matName, multi, buffers, light, overlay, bonePose);
                    } else if (useBatching) {
                        renderBatchedTriangles(lastPose, entry.getValue(), part,
                                matName, multi, buffers, light, overlay);
                    } else {
                        renderSequentialTriangles(lastPose, entry.getValue(), part,
                                matName, multi, buffers, light, overlay);
                    }
                } finally {
                    pose.popPose();
                }
            }
        } finally {
            pose.popPose();
        }
    }

    private void renderWithBoneTransforms(PoseStack pose, MultiBufferSource buffers, int light,
                                          int overlay, Skeleton skeleton) {
        // Works like renderOptimized but skins every vertex with a pose buffer captured from the
        // skeleton. Part transforms use stored values only, and the stack is pushed and popped
        // without try/finally.
        PoseBuffer legacyPose = PoseBuffer.capture(skeleton);

        pose.pushPose();
        pose.translate(offsetX, offsetY, offsetZ);
        pose.mulPose(Axis.XP.rotationDegrees(rotationX));
        pose.mulPose(Axis.YP.rotationDegrees(rotationY));
        pose.mulPose(Axis.ZP.rotationDegrees(rotationZ));
        if (scaleX != 1f || scaleY != 1f || scaleZ != 1f) pose.scale(scaleX, scaleY, scaleZ);

        boolean multi = hasMultipleTextures();

        for (Map.Entry<String, List<Tri>> entry : getByPart().entrySet()) {
            String part = entry.getKey();
            Transform pt = partTransforms.get(part);

            pose.pushPose();
            if (pt != null) {
                applyPartTransform(pose, part, pt);
            }

            PoseStack.Pose lastPose = pose.last();
            String matName = extractMaterialFromPartTag(part);

            renderBoneTransformedTriangles(lastPose, entry.getValue(), part, matName, multi,
                    buffers, light, overlay, legacyPose);

            pose.popPose();
        }

        pose.popPose();
    }

    /**
     * Renders triangles with bone transformations applied.
     */
    private void renderPoseTransformedTriangles(PoseStack.Pose lastPose, List<Tri> triangles,
                                                String partName, String matName, boolean multi,
                                                MultiBufferSource buffers, int light, int overlay,
                                                PoseBuffer bonePose) {
        if (triangles == null || triangles.isEmpty()) return;

        // The texture is resolved once per part when a part or material override applies, or from
        // the model-wide override for single-texture models. Otherwise each triangle uses its own
        // texture or the default.
        ResourceLocation partTex = determinePartTexture(partName, matName, multi);
        if (partTex == null && overrideTexture != null && !multi) {
            partTex = overrideTexture;
        }

        ResourceLocation currentTex = null;
        VertexConsumer vc = null;

        for (Tri t : triangles) {
            ResourceLocation useTex = partTex != null ? partTex : (t.tex != null ? t.tex : defaultTexture);
            ResourceLocation normalized = normalizeTexture(useTex);

            // The vertex consumer is fetched again only when the normalized texture changes, so
            // runs of triangles sharing a texture reuse one buffer.
            if (currentTex == null || !currentTex.equals(normalized)) {
                currentTex = normalized;
                RenderType rt = getRenderTypeForTexture(currentTex);
                vc = buffers.getBuffer(rt);
            }

            putSkinned(vc, lastPose, bonePose,
                    t.v1, t.uv1, light, overlay, t.n1x, t.n1y, t.n1z);
            putSkinned(vc, lastPose, bonePose,
                    t.v2, t.uv2, light, overlay, t.n2x, t.n2y, t.n2z);
            putSkinned(vc, lastPose, bonePose,
                    t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
            // Each triangle is sent as a quad whose fourth corner repeats the third, the
            // degenerate quad that the quad-based entity render types accept.
            putSkinned(vc, lastPose, bonePose,
                    t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
        }
    }

    private void putSkinned(VertexConsumer vc, PoseStack.Pose lastPose,
                            PoseBuffer bonePose, float[] vertex, float[] uv,
                            int light, int overlay, float nx, float ny, float nz) {
        // The bone-space position and normal go into per-thread scratch, then put applies the
        // part's pose and normal matrices; the next vertex overwrites the scratch.
        SkinScratch scratch = SKIN_SCRATCH.get();
        bonePose.transformPositionInto(
                scratch.position, vertex[0], vertex[1], vertex[2]);
        bonePose.transformNormalInto(
                scratch.normal, vertex[0], vertex[1], vertex[2], nx, ny, nz);
        put(vc, lastPose, scratch.position, uv, light, overlay,
                scratch.normal[0], scratch.normal[1], scratch.normal[2]);
    }

    /**
     * Renders triangles with bone transformations applied.
     */
    private void renderBoneTransformedTriangles(PoseStack.Pose lastPose, List<Tri> triangles,
                                                String partName, String matName, boolean multi,
                                                MultiBufferSource buffers, int light, int overlay,
                                                PoseBuffer bonePose) {
        // Same texture resolution and quad emission as renderPoseTransformedTriangles.
        if (triangles == null || triangles.isEmpty()) return;

        ResourceLocation partTex = determinePartTexture(partName, matName, multi);
        if (partTex == null && overrideTexture != null && !multi) {
            partTex = overrideTexture;
        }

        ResourceLocation currentTex = null;
        VertexConsumer vc = null;

        for (Tri t : triangles) {
            ResourceLocation useTex = partTex != null ? partTex : (t.tex != null ? t.tex : defaultTexture);

            if (currentTex == null || !currentTex.equals(useTex)) {
                currentTex = normalizeTexture(useTex);
                RenderType rt = getRenderTypeForTexture(currentTex);
                vc = buffers.getBuffer(rt);
            }

            putSkinned(vc, lastPose, bonePose,
                    t.v1, t.uv1, light, overlay, t.n1x, t.n1y, t.n1z);
            putSkinned(vc, lastPose, bonePose,
                    t.v2, t.uv2, light, overlay, t.n2x, t.n2y, t.n2z);
            putSkinned(vc, lastPose, bonePose,
                    t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
            putSkinned(vc, lastPose, bonePose,
                    t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
        }
    }

    private void renderOptimized(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Static path: the model transform first, then each part's stored transform inside its own
        // push and pop, so parts do not affect one another.
        pose.pushPose();
        pose.translate(offsetX, offsetY, offsetZ);
        pose.mulPose(Axis.XP.rotationDegrees(rotationX));
        pose.mulPose(Axis.YP.rotationDegrees(rotationY));
        pose.mulPose(Axis.ZP.rotationDegrees(rotationZ));
        if (scaleX != 1f || scaleY != 1f || scaleZ != 1f) pose.scale(scaleX, scaleY, scaleZ);

        boolean multi = hasMultipleTextures();
        boolean useBatching = true;

        for (Map.Entry<String, List<Tri>> entry : getByPart().entrySet()) {
            String part = entry.getKey();
            Transform pt = partTransforms.get(part);

            pose.pushPose();
            if (pt != null) {
                applyPartTransform(pose, part, pt);
            }

            PoseStack.Pose lastPose = pose.last();
            String matName = extractMaterialFromPartTag(part);

            if (useBatching) {
                renderBatchedTriangles(lastPose, entry.getValue(), part, matName, multi, buffers, light, overlay);
            } else {
                renderSequentialTriangles(lastPose, entry.getValue(), part, matName, multi, buffers, light, overlay);
            }

            pose.popPose();
        }

        pose.popPose();
    }

    private void put(VertexConsumer vc, PoseStack.Pose last, float[] v, float[] uv,
                     int light, int overlay, float nx, float ny, float nz) {
        // Multiplies the normal by the pose's normal matrix. Each output component is one matrix
        // row dotted with (nx, ny, nz), using JOML's column-then-row accessor names.
        Matrix3f normalMatrix = last.normal();
        float tnx = normalMatrix.m00() * nx + normalMatrix.m10() * ny + normalMatrix.m20() * nz;
        float tny = normalMatrix.m01() * nx + normalMatrix.m11() * ny + normalMatrix.m21() * nz;
        float tnz = normalMatrix.m02() * nx + normalMatrix.m12() * ny + normalMatrix.m22() * nz;

        float lenSq = tnx * tnx + tny * tny + tnz * tnz;
        // Renormalizes because scaling in the pose stretches normals; a near-zero result is left
        // as it is rather than dividing by almost nothing.
        if (lenSq > 1e-12f) {
            float invLen = 1.0f / (float) Math.sqrt(lenSq);
            tnx *= invLen;
            tny *= invLen;
            tnz *= invLen;
        }

        // addVertex with the pose applies the position matrix; the colour is opaque white, so the
        // texture shows unchanged apart from light and overlay.
        vc.addVertex(last, v[0], v[1], v[2])
                .setColor(255, 255, 255, 255)
                .setUv(uv[0], uv[1])
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(tnx, tny, tnz);
    }

    private void applyPartTransform(PoseStack pose, String part, Transform pt) {
        // The pivot is the explicit pivot, else the part's bounds centre, else the origin.
        // translate(pivot + offset), rotate X, Y, Z, scale, then translate(-pivot) rotates and
        // scales about the pivot and shifts by the offset. Example: pivot (0,1,0) and rz 90 take
        // (1,1,0) to relative (1,0,0), rotate it to (0,1,0), and return (0,2,0).
        Bounds b = getPartBounds(part);
        float[] pivotOverride = partPivotOverrides.get(part);
        float cx, cy, cz;
        if (pivotOverride != null && pivotOverride.length >= 3) {
            cx = pivotOverride[0];
            cy = pivotOverride[1];
            cz = pivotOverride[2];
        } else if (b != null && b.isValid()) {
            cx = (b.minX + b.maxX) * 0.5f;
            cy = (b.minY + b.maxY) * 0.5f;
            cz = (b.minZ + b.maxZ) * 0.5f;
        } else {
            cx = cy = cz = 0f;
        }

        float px = cx + pt.ox, py = cy + pt.oy, pz = cz + pt.oz;
        pose.translate(px, py, pz);
        pose.mulPose(Axis.XP.rotationDegrees(pt.rx));
        pose.mulPose(Axis.YP.rotationDegrees(pt.ry));
        pose.mulPose(Axis.ZP.rotationDegrees(pt.rz));
        // Scale is skipped when each factor is within 1e-6 of one, saving a matrix multiply for
        // near-identity scales.
        if (Math.abs(pt.sx - 1f) > 1e-6f || Math.abs(pt.sy - 1f) > 1e-6f || Math.abs(pt.sz - 1f) > 1e-6f) {
            pose.scale(pt.sx, pt.sy, pt.sz);
        }
        pose.translate(-cx, -cy, -cz);
    }

    private void applyPartTransform(PoseStack pose, String part,
                                    float rx, float ry, float rz,
                                    float ox, float oy, float oz,
                                    float sx, float sy, float sz) {
        // Same pivot logic as the Transform overload, taking the combined stored and animated
        // values directly.
        Bounds b = getPartBounds(part);
        float[] pivotOverride = partPivotOverrides.get(part);
        float cx, cy, cz;
        if (pivotOverride != null && pivotOverride.length >= 3) {
            cx = pivotOverride[0];
            cy = pivotOverride[1];
            cz = pivotOverride[2];
        } else if (b != null && b.isValid()) {
            cx = (b.minX + b.maxX) * 0.5f;
            cy = (b.minY + b.maxY) * 0.5f;
            cz = (b.minZ + b.maxZ) * 0.5f;
        } else {
            cx = cy = cz = 0f;
        }

        float px = cx + ox, py = cy + oy, pz = cz + oz;
        pose.translate(px, py, pz);
        pose.mulPose(Axis.XP.rotationDegrees(rx));
        pose.mulPose(Axis.YP.rotationDegrees(ry));
        pose.mulPose(Axis.ZP.rotationDegrees(rz));
        if (Math.abs(sx - 1f) > 1e-6f || Math.abs(sy - 1f) > 1e-6f || Math.abs(sz - 1f) > 1e-6f) {
            pose.scale(sx, sy, sz);
        }
        pose.translate(-cx, -cy, -cz);
    }

    private void renderTrianglesForPart(PoseStack pose, String part, List<Tri> triangles,
                                        int light, int overlay) {
        if (triangles == null || triangles.isEmpty()) return;
    }

    private void renderBatchedTriangles(PoseStack.Pose lastPose, List<Tri> triangles, String partName,
                                        String matName, boolean multi, MultiBufferSource buffers,
                                        int light, int overlay) {
        if (triangles == null || triangles.isEmpty()) return;

        // When an override fixes the part's texture, all its triangles go to one buffer; otherwise
        // they are grouped per texture, and each group gets its own buffer.
        ResourceLocation partTex = determinePartTexture(partName, matName, multi);

        if (partTex != null) {
            ResourceLocation texKey = normalizeTexture(partTex);
            RenderType rt = getRenderTypeForTexture(texKey);
            VertexConsumer vc = buffers.getBuffer(rt);

            for (Tri t : triangles) {
                put(vc, lastPose, t.v1, t.uv1, light, overlay, t.n1x, t.n1y, t.n1z);
                put(vc, lastPose, t.v2, t.uv2, light, overlay, t.n2x, t.n2y, t.n2z);
                put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
                put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
            }
            return;
        }

        // Grouping is cached per part tag, so after the first frame a part's texture split is not
        // recomputed.
        Map<ResourceLocation, List<Tri>> groups = getOrComputeTextureGroups(partName, triangles, matName, multi);

        for (Map.Entry<ResourceLocation, List<Tri>> ge : groups.entrySet()) {
            ResourceLocation texKey = normalizeTexture(ge.getKey());
            RenderType rt = getRenderTypeForTexture(texKey);
            VertexConsumer vc = buffers.getBuffer(rt);

            List<Tri> triList = ge.getValue();
            if (triList.isEmpty()) continue;

            for (Tri t : triList) {
                put(vc, lastPose, t.v1, t.uv1, light, overlay, t.n1x, t.n1y, t.n1z);
                put(vc, lastPose, t.v2, t.uv2, light, overlay, t.n2x, t.n2y, t.n2z);
                put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
                put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
            }
        }
    }

    private void renderSequentialTriangles(PoseStack.Pose lastPose, List<Tri> triangles, String partName,
                                           String matName, boolean multi, MultiBufferSource buffers,
                                           int light, int overlay) {
        // Emits triangles in list order, switching buffers whenever the texture changes. Priority
        // is a part or material override, then the single-texture model override, then the
        // triangle's own texture.
        if (triangles == null || triangles.isEmpty()) return;

        ResourceLocation currentTex = null;
        VertexConsumer vc = null;
        ResourceLocation partTex = determinePartTexture(partName, matName, multi);

        for (Tri t : triangles) {
            ResourceLocation useTex;
            if (partTex != null) {
                useTex = partTex;
            } else if (overrideTexture != null && !multi) {
                useTex = overrideTexture;
            } else {
                useTex = t.tex;
            }

            if (currentTex == null || !currentTex.equals(useTex)) {
                currentTex = normalizeTexture(useTex);
                RenderType rt = getRenderTypeForTexture(currentTex);
                vc = buffers.getBuffer(rt);
            }

            put(vc, lastPose, t.v1, t.uv1, light, overlay, t.n1x, t.n1y, t.n1z);
            put(vc, lastPose, t.v2, t.uv2, light, overlay, t.n2x, t.n2y, t.n2z);
            put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
            put(vc, lastPose, t.v3, t.uv3, light, overlay, t.n3x, t.n3y, t.n3z);
        }
    }

    private ResourceLocation determinePartTexture(String partName, String matName, boolean multi) {
        // Priority 1: Part-specific texture override (highest priority)
        if (partName != null && !partTextureOverrides.isEmpty()) {
            ResourceLocation partTex = partTextureOverrides.get(partName);
            if (partTex != null) {
                return partTex;
            }
        }

        // Priority 2: Material override
        if (matName != null && !materialOverrides.isEmpty()) {
            ResourceLocation matTex = materialOverrides.get(matName);
            if (matTex != null) {
                return matTex;
            }
        }

        // Null tells callers to fall back to per-triangle textures.
        return null;
    }

    private String extractMaterialFromPartNameInternal(String partName) {
        // Thumbnail variant of the material lookup. A '|mtl:' segment counts only if a closing '|'
        // follows; otherwise the name before the first '.' and then the first '|' is used,
        // trimmed. Examples: 'arm|mtl:steel|' gives 'steel'; 'arm.001|mtl:steel' has no closing
        // pipe and gives 'arm'.
        if (partName == null || partName.isEmpty()) {
            return null;
        }

        int mtlStart = partName.indexOf("|mtl:");
        if (mtlStart >= 0) {
            int mtlEnd = partName.indexOf("|", mtlStart + 5);
            if (mtlEnd > mtlStart) {
                return partName.substring(mtlStart + 5, mtlEnd);
            }
        }

        String baseName = partName;
        int dotIndex = baseName.indexOf('.');
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }

        int pipeIndex = baseName.indexOf('|');
        if (pipeIndex > 0) {
            baseName = baseName.substring(0, pipeIndex);
        }

        return baseName.trim();
    }

    public void setRotation(float x, float y, float z) {
        // Exact float comparison, so only a real change clears the animation memo and moves
        // renderRevision.
        if (rotationX != x || rotationY != y || rotationZ != z) {
            rotationX = x;
            rotationY = y;
            rotationZ = z;
            clearAnimationMemo();
            renderRevision++;
        }
    }

    public void setOffset(float x, float y, float z) {
        if (offsetX != x || offsetY != y || offsetZ != z) {
            offsetX = x;
            offsetY = y;
            offsetZ = z;
            clearAnimationMemo();
            renderRevision++;
        }
    }

    public void setScale(float x, float y, float z) {
        if (scaleX != x || scaleY != y || scaleZ != z) {
            scaleX = x;
            scaleY = y;
            scaleZ = z;
            clearAnimationMemo();
            renderRevision++;
        }
    }

    private void clearAnimationMemo() {
        // Returns the animation memo to its empty state after a transform change.
        lastAppliedAnimation = null;
        lastAppliedFrame = -1;
    }

    public long getRenderRevision() {
        return renderRevision;
    }

    public long getGeometryRevision() {
        return geometryRevision;
    }

    public float getRotationX() {
        return rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void computeSmoothNormals() {
        // Leaves triangles that came with their own vertex normals untouched.
        computeSmoothNormals(false);
    }

    public void computeSmoothNormals(boolean force) {
        // Averages the face normals of all triangles that meet at the same quantized position,
        // then gives each corner the normalized average. With force false, triangles carrying
        // imported normals keep them; with force true, those are overwritten too.
        if (tris.isEmpty()) return;

        Map<Long, float[]> normalAccum = new HashMap<>();
        Map<Long, Integer> normalCount = new HashMap<>();

        // Rounds each coordinate to 1/10000 and packs x into the high bits, with the low 20 bits
        // of y and of z below it. Example: (0.5, 1.0, 0) gives qx 5000, qy 10000, qz 0, so the key
        // is 5000 shifted left 40 plus 10000 shifted left 20.
        Function<float[], Long> quantize = v -> {
            int qx = Math.round(v[0] * 10000);
            int qy = Math.round(v[1] * 10000);
            int qz = Math.round(v[2] * 10000);
            return ((long) qx << 40) | ((long) (qy & 0xFFFFF) << 20) | (qz & 0xFFFFF);
        };

        // Each triangle adds its unit face normal to every corner, so large and small faces weigh
        // equally.
        for (Tri t : tris) {
            float[] fn = {t.nx, t.ny, t.nz};
            for (float[] v : new float[][]{t.v1, t.v2, t.v3}) {
                Long key = quantize.apply(v);
                float[] acc = normalAccum.computeIfAbsent(key, k -> new float[]{0, 0, 0});
                acc[0] += fn[0];
                acc[1] += fn[1];
                acc[2] += fn[2];
                normalCount.merge(key, 1, Integer::sum);
            }
        }

        // A sum near zero, as when opposite faces meet, is left unnormalized.
        for (Map.Entry<Long, float[]> e : normalAccum.entrySet()) {
            float[] acc = e.getValue();
            float len = (float) Math.sqrt(acc[0] * acc[0] + acc[1] * acc[1] + acc[2] * acc[2]);
            if (len > 1e-6f) {
                acc[0] /= len;
                acc[1] /= len;
                acc[2] /= len;
            }
        }

        for (Tri t : tris) {
            if (!force && t.hasVertexNormals) continue;

            Long k1 = quantize.apply(t.v1);
            Long k2 = quantize.apply(t.v2);
            Long k3 = quantize.apply(t.v3);

            float[] sn1 = normalAccum.get(k1);
            float[] sn2 = normalAccum.get(k2);
            float[] sn3 = normalAccum.get(k3);

            // Every corner key was added in the first pass, so these lookups find an entry for
            // each corner.
            if (sn1 != null) {
                t.n1x = sn1[0];
                t.n1y = sn1[1];
                t.n1z = sn1[2];
            }
            if (sn2 != null) {
                t.n2x = sn2[0];
                t.n2y = sn2[1];
                t.n2z = sn2[2];
            }
            if (sn3 != null) {
                t.n3x = sn3[0];
                t.n3y = sn3[1];
                t.n3z = sn3[2];
            }
        }

        // Normals feed vertex data, so both revisions move.
        renderRevision++;
        geometryRevision++;
        LOGGER.fine("Computed smooth normals for " + tris.size() + " triangles, " +
                normalAccum.size() + " unique vertices" + (force ? " (forced)" : ""));
    }

    public synchronized void invalidateModelCache() {
        // Forces the next render to regroup textures and rebuild every derived cache.
        modelOptimized = false;
        textureGroups = null;
        invalidateRenderCache();
    }

    public synchronized void ensureOptimized() {
        if (!modelOptimized) {
            optimizeForRendering();
        }
    }

    public static void clearTextureNormalizeCache() {
        NORMALIZE_CACHE.clear();
    }

    private static ResourceLocation normalizeTexture(ResourceLocation rl) {
        // Maps a requested texture to one that exists. Imported textures go through
        // ImportedTextureManager; other locations are looked up in the resource manager with a
        // 'textures/' prefix and '.png' suffix added where missing. Anything unresolved becomes
        // the built-in cube texture, and results, fallbacks included, are memoized. Example:
        // 'objanim:entity/body' is tried as 'objanim:textures/entity/body.png'.
        final ResourceLocation safe = ResourceLocation.parse("objanim:textures/entity/cube_front.png");

        // Null input is treated as the fallback texture itself.
        if (rl == null) rl = safe;
        try {
            ResourceLocation cached = NORMALIZE_CACHE.get(rl);
            if (cached != null) return cached;
        } catch (Exception e) {
            LOGGER.fine("Failed to get normalized texture cache: " + e.getMessage());
        }

        ResourceLocation result = rl;
        try {
            String ns = rl.getNamespace();
            String path = rl.getPath();

            if ("objanim".equals(ns) && (path.startsWith("imported_texture/") || path.startsWith("objanim_import/"))) {
                // Paths under objanim_import/ are returned as given, without a resource check.
                if (path.startsWith("objanim_import/")) {
                    NORMALIZE_CACHE.put(rl, rl);
                    return rl;
                }

                try {
                    // If the manager returns nothing new or throws, the location continues through
                    // the resource lookup below.
                    ImportedTextureManager.init();
                    ResourceLocation resolved = ImportedTextureManager.resolveTexture(rl);
                    if (resolved != null && !resolved.equals(rl)) {
                        NORMALIZE_CACHE.put(rl, resolved);
                        return resolved;
                    }
                } catch (Exception e) {
                    LOGGER.fine("Failed to resolve imported texture: " + e.getMessage());
                }
            }

            ResourceManager rm = Minecraft.getInstance().getResourceManager();

            // For paths already under textures/, only a missing .png suffix is added; a candidate
            // replaces the input only if that resource exists.
            if (path.startsWith("textures/")) {
                String p = path.endsWith(".png") ? path : path + ".png";
                ResourceLocation cand = ResourceLocation.parse(ns + ":" + p);
                if (rm.getResource(cand).isPresent()) {
                    result = cand;
                }
            } else {
                String base = path;
                if (!base.startsWith("textures/")) base = "textures/" + base;
                if (!base.endsWith(".png")) base = base + ".png";
                ResourceLocation cand2 = ResourceLocation.parse(ns + ":" + base);
                if (rm.getResource(cand2).isPresent()) {
                    result = cand2;
                }
            }

            try {
                // Checked last: if neither the candidate nor the original exists, the fallback
                // texture is used.
                if (result == null || rm.getResource(result).isEmpty()) result = safe;
            } catch (Exception e) {
                LOGGER.fine("Failed to check texture existence: " + e.getMessage());
                result = safe;
            }
        } catch (Exception e) {
            LOGGER.fine("Failed to normalize texture: " + e.getMessage());
            result = safe;
        }

        try {
            NORMALIZE_CACHE.put(rl, result);
        } catch (Exception e) {
            LOGGER.fine("Failed to cache normalized texture: " + e.getMessage());
        }

        return result;
    }

    public NativeImage bakeThumbnailImage(int targetSize) {
        // Software-renders the model: triangles are rotated, viewed from a fixed camera and
        // perspective-projected. Each is back-face culled, rasterized with barycentric weights and
        // a depth buffer, nearest-sampled and shaded by its face normal. The canvas is then
        // reduced to 256 by 256. targetSize only sizes the canvas: 128 gives 512 pixels, 400 gives
        // 800.
        final int outSize = Math.max(256, targetSize);
        final int renderSize = Math.max(512, outSize * 2);

        NativeImage img = new NativeImage(renderSize, renderSize, false);

        // The canvas starts fully transparent, so uncovered pixels stay transparent in the
        // thumbnail.
        int bg = 0x00000000;
        for (int y = 0; y < renderSize; y++) {
            for (int x = 0; x < renderSize; x++) {
                img.setPixelRGBA(x, y, bg);
            }
        }

        // Loads each texture once per bake and remembers failed loads as null so they are not
        // retried; every loaded image is closed after rasterizing.
        Map<ResourceLocation, NativeImage> texCache = new HashMap<>();
        Function<ResourceLocation, NativeImage> loadTex = rl -> {
            if (rl == null) return null;
            if (texCache.containsKey(rl)) return texCache.get(rl);
            try {
                ResourceManager rm = Minecraft.getInstance().getResourceManager();
                Optional<Resource> opt = rm.getResource(rl);
                if (opt.isPresent()) {
                    Resource res = opt.get();
                    try (InputStream in = res.open()) {
                        var ni = NativeImage.read(in);
                        texCache.put(rl, ni);
                        return ni;
                    }
                }
            } catch (Throwable ignored) {
            }
            texCache.put(rl, null);
            return null;
        };

        // The model is centred on its bounds. Each span is at least 1e-4, or 1 when the bounds are
        // invalid, so the view distance below stays positive.
        Bounds b = getOverallBounds();
        float cx = 0, cy = 0, cz = 0, spanX = 1, spanY = 1, spanZ = 1;
        if (b != null && b.isValid()) {
            cx = (b.minX + b.maxX) * 0.5f;
            cy = (b.minY + b.maxY) * 0.5f;
            cz = (b.minZ + b.maxZ) * 0.5f;
            spanX = Math.max(1e-4f, (b.maxX - b.minX));
            spanY = Math.max(1e-4f, (b.maxY - b.minY));
            spanZ = Math.max(1e-4f, (b.maxZ - b.minZ));
        }
        float diag = (float) Math.sqrt(spanX * spanX + spanY * spanY + spanZ * spanZ);

        float yaw = (float) Math.toRadians(35f);
        float pitch = (float) Math.toRadians(15f);
        float fov = (float) Math.toRadians(30f);
        float near = 0.05f;
        float far = 1000f;
        float aspect = 1f;
        // Distance at which the bounding diagonal fills the 30-degree view, plus a 30 percent
        // margin. Example: diag 2 gives 2 / (2 tan 15 deg) ≈ 3.73, times 1.3 ≈ 4.85.
        float viewDist = (float) (diag / (2.0 * Math.tan(fov / 2.0)));
        viewDist *= 1.3f;

        float cosY = (float) Math.cos(yaw), sinY = (float) Math.sin(yaw);
        float cosP = (float) Math.cos(pitch), sinP = (float) Math.sin(pitch);

        // Holds camera depth per pixel; smaller values are nearer.
        float[] zbuf = new float[renderSize * renderSize];
        Arrays.fill(zbuf, Float.POSITIVE_INFINITY);

        for (Tri t : tris) {
            ResourceLocation rlTex = null;

            // Texture choice: part override, then material override via
            // extractMaterialFromPartNameInternal, then the model-wide override (applied here even
            // to multi-texture models), then the triangle texture or default. Locations are loaded
            // as given, without normalizeTexture.
            if (t.part != null && !partTextureOverrides.isEmpty()) {
                rlTex = partTextureOverrides.get(t.part);
            }

            if (rlTex == null && t.part != null && !materialOverrides.isEmpty()) {
                String matName = extractMaterialFromPartNameInternal(t.part);
                if (matName != null) {
                    rlTex = materialOverrides.get(matName);
                }
            }

            if (rlTex == null) {
                rlTex = overrideTexture != null ? overrideTexture : (t.tex != null ? t.tex : defaultTexture);
            }

            NativeImage timg = loadTex.apply(rlTex);
            // Triangles whose texture cannot be loaded are not drawn.
            if (timg == null) continue;

            float[][] vs = new float[][]{t.v1, t.v2, t.v3};
            float[][] uvs = new float[][]{t.uv1, t.uv2, t.uv3};

            @SuppressWarnings("InnerClassMayBeStatic")
            class V {
                float x, y, z;
                float u, v;
                NativeImage tex;
            }
            V[] vv = new V[3];
            for (int i = 0; i < 3; i++) {
                // Each corner is centred, then rotated by the model rotation about Z, then X, then
                // Y; the model offset and scale are not applied here.
                float x = vs[i][0] - cx, y = vs[i][1] - cy, z = vs[i][2] - cz;
                float rx = (float) Math.toRadians(rotationX);
                float ry = (float) Math.toRadians(rotationY);
                float rz = (float) Math.toRadians(rotationZ);
                float c = (float) Math.cos(rz), s = (float) Math.sin(rz);
                float x1 = x * c - y * s, y1 = x * s + y * c, z1 = z;
                c = (float) Math.cos(rx);
                s = (float) Math.sin(rx);
                float y2 = y1 * c - z1 * s, z2 = y1 * s + z1 * c, x2 = x1;
                c = (float) Math.cos(ry);
                s = (float) Math.sin(ry);
                float x3 = x2 * c + z2 * s, z3 = -x2 * s + z2 * c;
                float y3 = y2;

                // Fixed camera: yaw of 35 degrees about Y, then pitch of 15 degrees about X, then
                // a push of viewDist along +Z so the model sits in front.
                float x4 = x3 * cosY + z3 * sinY, z4 = -x3 * sinY + z3 * cosY;
                float y4 = y3;

                float y5 = y4 * cosP - z4 * sinP;
                float z5 = y4 * sinP + z4 * cosP + viewDist;
                float x5 = x4;

                // Perspective divide, clamped to the near distance so points behind the camera do
                // not divide by zero or flip sign; multiplying by 1/tan(fov/2) maps the view cone
                // to -1..1.
                float xp = (x5 / Math.max(near, z5)) * (1f / (float) Math.tan(fov / 2f));
                float yp = (y5 / Math.max(near, z5)) * (1f / (float) Math.tan(fov / 2f));

                // Maps -1..1 to pixel columns and rows, flipping y so that up points toward row 0.
                int sx = (int) (((xp * 0.5f) + 0.5f) * (renderSize - 1));
                int sy = (int) (((-yp * 0.5f) + 0.5f) * (renderSize - 1));

                V pv = new V();
                pv.x = sx;
                pv.y = sy;
                pv.z = z5;
                pv.u = uvs[i][0];
                pv.v = uvs[i][1];
                pv.tex = timg;
                vv[i] = pv;
            }

            float ax = vv[1].x - vv[0].x, ay = vv[1].y - vv[0].y;
            float bx = vv[2].x - vv[0].x, by = vv[2].y - vv[0].y;
            float cross = ax * by - ay * bx;
            // Signed screen-space area. Only negative values, one winding in the y-down image, are
            // drawn; this culls back faces and zero-area triangles.
            if (cross >= 0) continue;

            // Pixel box around the triangle, clamped to the canvas; triangles entirely off the
            // canvas are skipped.
            int minX = (int) Math.max(0, Math.floor(Math.min(vv[0].x, Math.min(vv[1].x, vv[2].x))));
            int maxX = (int) Math.min(renderSize - 1, Math.ceil(Math.max(vv[0].x, Math.max(vv[1].x, vv[2].x))));
            int minY = (int) Math.max(0, Math.floor(Math.min(vv[0].y, Math.min(vv[1].y, vv[2].y))));
            int maxY = (int) Math.min(renderSize - 1, Math.ceil(Math.max(vv[0].y, Math.max(vv[1].y, vv[2].y))));
            if (minX > maxX || minY > maxY) continue;

            // Barycentric denominator; a near-zero value means a degenerate projection.
            float denom = (vv[1].y - vv[2].y) * (vv[0].x - vv[2].x) + (vv[2].x - vv[1].x) * (vv[0].y - vv[2].y);
            if (Math.abs(denom) < 1e-6) continue;

            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    // Each weight is tested as soon as it is computed, so pixels outside the
                    // triangle are rejected early; three non-negative weights mean the pixel lies
                    // inside or on an edge.
                    float w1 = ((vv[1].y - vv[2].y) * (px - vv[2].x) + (vv[2].x - vv[1].x) * (py - vv[2].y)) / denom;
                    if (w1 < 0) continue;
                    float w2 = ((vv[2].y - vv[0].y) * (px - vv[2].x) + (vv[0].x - vv[2].x) * (py - vv[2].y)) / denom;
                    if (w2 < 0) continue;
                    float w3 = 1f - w1 - w2;
                    if (w3 < 0) continue;

                    float z = w1 * vv[0].z + w2 * vv[1].z + w3 * vv[2].z;
                    int idx = py * renderSize + px;
                    // Depth test: farther or equal samples are discarded.
                    if (z >= zbuf[idx]) continue;

                    float u = w1 * vv[0].u + w2 * vv[1].u + w3 * vv[2].u;
                    float v = w1 * vv[0].v + w2 * vv[1].v + w3 * vv[2].v;

                    NativeImage tin = vv[0].tex;
                    if (tin == null) continue;
                    int tw = tin.getWidth(), th = tin.getHeight();
                    // floorMod wraps UVs so textures repeat. Example: u 1.25 on a 16-pixel texture
                    // gives floor(20) mod 16 = 4; v is used without flipping.
                    int tu = Math.floorMod((int) Math.floor(u * tw), tw);
                    int tv = Math.floorMod((int) Math.floor(v * th), th);

                    int argb = tin.getPixelRGBA(tu, tv);
                    // Fixed-light factor from the face normal, clamped to 0.2..1. Example: an
                    // upward face (ny 1, nz 0) gets 0.5 + 0.7 * 0.6 = 0.92.
                    float ndotl = Math.max(0.2f, Math.min(1.0f, 0.5f + 0.7f * (0.6f * t.ny - 0.4f * t.nz)));

                    // Alpha is kept, and each of the three colour bytes is scaled by the same
                    // factor, so their order within the int does not affect the result.
                    int a = (argb >>> 24) & 0xFF;
                    int r = (int) (((argb >>> 16) & 0xFF) * ndotl);
                    int g = (int) (((argb >>> 8) & 0xFF) * ndotl);
                    int bl = (int) (((argb) & 0xFF) * ndotl);
                    int out = (a << 24) | (r << 16) | (g << 8) | bl;

                    // Nearly transparent texels, with alpha below 16, neither colour the pixel nor
                    // write depth, so surfaces behind them show through cutouts.
                    if (a >= 16) {
                        img.setPixelRGBA(px, py, out);
                        zbuf[idx] = z;
                    }
                }
            }
        }

        for (NativeImage e : texCache.values()) {
            if (e != null) {
                try {
                    e.close();
                } catch (Exception ex) {
                    LOGGER.fine("Failed to close texture: " + ex.getMessage());
                }
            }
        }

        int finalSize = 256;
        NativeImage out = new NativeImage(finalSize, finalSize, false);

        // Downsampling ratio from canvas to output. Example: a 512 canvas gives 2, so each output
        // pixel averages the 2x2 block at twice its coordinates; larger canvases still average
        // only a 2x2 block at the scaled position.
        float sx = (float) renderSize / finalSize;
        float sy = (float) renderSize / finalSize;

        for (int y = 0; y < finalSize; y++) {
            for (int x = 0; x < finalSize; x++) {
                int sx0 = (int) Math.floor(x * sx), sy0 = (int) Math.floor(y * sy);
                int sx1 = Math.min(renderSize - 1, sx0 + 1);
                int sy1 = Math.min(renderSize - 1, sy0 + 1);

                int c00 = img.getPixelRGBA(sx0, sy0);
                int c10 = img.getPixelRGBA(sx1, sy0);
                int c01 = img.getPixelRGBA(sx0, sy1);
                int c11 = img.getPixelRGBA(sx1, sy1);

                // Per-channel average of four samples: the bytes are summed, then shifted right by
                // 2.
                int a = (((c00 >>> 24) & 0xFF) + ((c10 >>> 24) & 0xFF) +
                        ((c01 >>> 24) & 0xFF) + ((c11 >>> 24) & 0xFF)) >> 2;
                int r = (((c00 >>> 16) & 0xFF) + ((c10 >>> 16) & 0xFF) +
                        ((c01 >>> 16) & 0xFF) + ((c11 >>> 16) & 0xFF)) >> 2;
                int g = (((c00 >>> 8) & 0xFF) + ((c10 >>> 8) & 0xFF) +
                        ((c01 >>> 8) & 0xFF) + ((c11 >>> 8) & 0xFF)) >> 2;
                int bl = (((c00) & 0xFF) + ((c10) & 0xFF) +
                        ((c01) & 0xFF) + ((c11) & 0xFF)) >> 2;

                out.setPixelRGBA(x, y, (a << 24) | (r << 16) | (g << 8) | bl);
            }
        }

        try {
            // The working canvas is released; only the 256-pixel image is returned.
            img.close();
        } catch (Exception e) {
            LOGGER.fine("Failed to close image: " + e.getMessage());
        }
        return out;
    }

    private Map<ResourceLocation, List<Tri>> getOrComputeTextureGroups(
            String part, List<Tri> tris, String matName, boolean multi) {

        // Splits one part's triangles by effective texture: the model-wide override for
        // single-texture models, else the part's material override, else each triangle's own
        // texture. Groups follow first occurrence, and textures are normalized later, when drawn.
        if (partTextureGroupCache == null) {
            partTextureGroupCache = new HashMap<>();
        }

        Map<ResourceLocation, List<Tri>> cached = partTextureGroupCache.get(part);
        if (cached != null) return cached;

        Map<ResourceLocation, List<Tri>> groups = new LinkedHashMap<>();
        for (Tri t : tris) {
            ResourceLocation eff;
            if (overrideTexture != null && !multi) {
                eff = overrideTexture;
            } else {
                ResourceLocation mtex = matName != null ? materialOverrides.get(matName) : null;
                eff = mtex != null ? mtex : t.tex;
            }
            groups.computeIfAbsent(eff, k -> new ArrayList<>()).add(t);
        }

        partTextureGroupCache.put(part, groups);
        return groups;
    }

    private RenderType getRenderTypeForTexture(ResourceLocation texKey) {
        // One render type per normalized texture for the current mode; setRenderMode clears the
        // cache.
        RenderType cached = renderTypeCache.get(texKey);
        if (cached != null) return cached;

        RenderType rt = switch (renderMode) {
            case CUTOUT_NOCULL -> RenderType.entityCutoutNoCull(texKey);
            case CUTOUT -> RenderType.entityCutout(texKey);
            case SOLID -> RenderType.entitySolid(texKey);
            case TRANSLUCENT -> RenderType.entityTranslucent(texKey);
        };

        renderTypeCache.put(texKey, rt);
        return rt;
    }

    public void invalidateRenderCache() {
        // Drops every derived cache, including the optimized grouping and the render types, and
        // moves both revisions; triangles, transforms and overrides are kept.
        partTextureGroupCache = null;
        byPartCache = null;
        multiTexture = null;
        overallBoundsCacheValid = false;
        cachedTextureGroups = null;
        renderTypeCache.clear();
        textureGroups = null;
        modelOptimized = false;
        renderRevision++;
        geometryRevision++;
    }

    public void cleanup() {
        // Invalidates caches first, then empties the triangles and all per-part and override maps.
        // Render mode, model transform, default texture and the model-wide override are kept.
        invalidateRenderCache();
        tris.clear();
        parts.clear();
        partBounds.clear();
        partTransforms.clear();
        partPivotOverrides.clear();
        materialOverrides.clear();
        partTextureOverrides.clear();
    }

    // Per-part local transform: rotation in degrees, offset and scale, with identity defaults.
    public static class Transform {
        public float rx, ry, rz, ox, oy, oz;
        public float sx = 1f, sy = 1f, sz = 1f;
    }

    /**
     * Lightweight face representation.
     */
    public static class Face {
        public int[][] idx;
        public ResourceLocation texture;

        public Face(int[][] idx, ResourceLocation texture) {
            this.idx = idx;
            this.texture = texture;
        }
    }

    // Output buffers for one skinned vertex; there is one instance per thread.
    private static final class SkinScratch {
        final float[] position = new float[3];
        final float[] normal = new float[3];
    }

    /**
     * Immutable read-only triangle topology and coordinates in model space.
     */
    public static final class TriangleGeometrySnapshot {
        /**
         * sourceXyz holds deduplicated positions as x, y, z triples, and cornerSourceVertices
         * holds three source ids per triangle. parts holds each triangle's tag, with null stored
         * as the empty string.
         */
        private final float[] sourceXyz;
        private final int[] cornerSourceVertices;
        private final String[] parts;
        private TriangleGeometrySnapshot(
                float[] sourceXyz, int[] cornerSourceVertices, String[] parts) {
            this.sourceXyz = sourceXyz;
            this.cornerSourceVertices = cornerSourceVertices;
            this.parts = parts;
        }
        /**
         * parts has one entry per triangle, so its length is the triangle count.
         */
        public int triangleCount() { return parts.length; }
        public int sourceVertexCount() { return sourceXyz.length / 3; }
        public float x(int triangle, int corner) {
            return coordinate(triangle, corner, 0);
        }
        public float y(int triangle, int corner) {
            return coordinate(triangle, corner, 1);
        }
        public float z(int triangle, int corner) {
            return coordinate(triangle, corner, 2);
        }
        public int sourceVertex(int triangle, int corner) {
            // Bounds-checked lookup of a corner's source id. Example: triangle 2, corner 1 reads
            // offset 7.
            return cornerSourceVertices[cornerOffset(triangle, corner)];
        }
        public float sourceX(int sourceVertex) {
            return sourceCoordinate(sourceVertex, 0);
        }
        public float sourceY(int sourceVertex) {
            return sourceCoordinate(sourceVertex, 1);
        }
        public float sourceZ(int sourceVertex) {
            return sourceCoordinate(sourceVertex, 2);
        }
        public String part(int triangle) {
            if (triangle < 0 || triangle >= parts.length) {
                throw new IndexOutOfBoundsException("triangle " + triangle);
            }
            return parts[triangle];
        }
        private float coordinate(int triangle, int corner, int axis) {
            // Corner coordinates are read through the source vertex, so corners sharing a source
            // vertex report the same position.
            return sourceCoordinate(sourceVertex(triangle, corner), axis);
        }
        private int cornerOffset(int triangle, int corner) {
            if (triangle < 0 || triangle >= parts.length) {
                throw new IndexOutOfBoundsException("triangle " + triangle);
            }
            if (corner < 0 || corner > 2) {
                throw new IndexOutOfBoundsException("corner " + corner);
            }
            return triangle * 3 + corner;
        }
        private float sourceCoordinate(int sourceVertex, int axis) {
            if (sourceVertex < 0 || sourceVertex >= sourceVertexCount()) {
                throw new IndexOutOfBoundsException("source vertex " + sourceVertex);
            }
            return sourceXyz[sourceVertex * 3 + axis];
        }
    }
}
