/*
 * Caches GPU vertex buffers of translucent collision-shell triangles and draws them from the
 * render thread. Both public render methods turn color, glow, opacity and offset into clamped
 * values and put them in a reusable lookup key. On a miss they size the mesh, evict the least
 * recently accessed entries, bake and upload a buffer, insert it under a copied key and trim
 * again; on a hit they only draw. The access-ordered map, the resident byte total and the
 * failure-logged flag are changed only after a render-thread check. requestClear sets a volatile
 * flag that the render thread acts on in drainRequestedClear or at the start of the next render
 * call.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of tree collision-shell vertex buffers, keyed by geometry descriptor, visual revision,
 * color, alpha and normal offset.
 *
 * <p>Each entry stores already-expanded triangle vertices. At draw time the current model-view
 * matrix is combined with the pose stack's top matrix.
 *
 * <p>The cache is resident GPU memory, so it is both byte-budgeted and count-budgeted; the least
 * recently drawn entries are evicted first. Every VBO creation/upload and every draw occurs on the
 * Minecraft render thread. Any unexpected GPU/API failure removes all resident entries and the
 * caller is told to fall back.
 *
 * <p>All mutable cache state is confined to the Minecraft render thread. Clearing from other
 * threads goes through {@link #requestClear()}.
 */
public final class TreeCollisionShellVboCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeCollisionShellVboCache");

    /**
     * Position-and-color triangles with translucent blending and no face culling. Depth is tested
     * with LEQUAL but only color is written, so a shell never hides geometry drawn after it. Its
     * mode and format shape every builder, its vertex size feeds estimatedBytes, and its setup and
     * clear calls bracket each draw.
     */
    private static final RenderType RENDER_TYPE = RenderType.create(
            "objanim_tree_collision_shell",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * The count cap. evictUntilFits keeps a slot free before each insert, so the map never holds
     * more than this many entries.
     */
    private static final int MAX_ENTRIES = 24;
    private static final int MIN_BUFFER_BYTES = 4096;
    /**
     * A single mesh whose estimate is above 16 MiB is refused with false before any allocation.
     * Because this is half of MAX_RESIDENT_BYTES, any accepted entry can always fit once older
     * entries are evicted.
     */
    private static final long MAX_ENTRY_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_RESIDENT_BYTES = 32L * 1024L * 1024L;
    /**
     * Upper clamp for the distance vertices are pushed along their face normal; values below zero
     * clamp to 0.
     */
    private static final float MAX_OFFSET = 0.05f;

    /**
     * The third argument turns on access order, so get and put move an entry to the tail and
     * iteration starts at the least recently drawn entry, which eviction removes first. A capacity
     * of 28 becomes a 32-slot table whose 0.75 threshold is 24, which matches MAX_ENTRIES.
     */
    private static final LinkedHashMap<Key, Entry> CACHE = new LinkedHashMap<>(28, 0.75f, true);
    /**
     * A scratch matrix overwritten on every draw; it may only be shared because all draws run on
     * the render thread.
     */
    private static final Matrix4f DRAW_MODEL_VIEW = new Matrix4f();
    /**
     * A mutable probe key reused for every lookup. It is never stored; insertion stores
     * immutableCopy() because this instance changes on the next call and would break the stored
     * hash.
     */
    private static final Key LOOKUP = new Key();

    /**
     * Sum of the estimated byte sizes of the cached entries, not a measured GPU figure; closeEntry
     * and clearOnRenderThread keep it in step with the map.
     */
    private static long residentBytes;
    /**
     * Volatile so that a request made on another thread is seen by the render thread's check at
     * the start of the next render call.
     */
    private static volatile boolean clearRequested;
    /**
     * Lets only the first failure be logged. A render-call failure clears the cache, which resets
     * this flag, and then sets it back to true, so only a clear through requestClear makes a later
     * failure log again.
     */
    private static boolean failureLogged;

    private TreeCollisionShellVboCache() {}

    /**
     * Draw a cached exact collision shell if it fits the safety budgets
     * @return true when this method took ownership of the request. false means the caller should use
     * its immediate fallback instead.
     */
    public static boolean renderCached(PoseStack pose,
                                       Object geometryDescriptor,
                                       long visualRevision,
                                       int colorRgb,
                                       float opacity,
                                       float glow,
                                       float normalOffset,
                                       List<BakedModelMeshExtractor.Tri> triangles) {
        // Off the render thread or with missing inputs, nothing is touched and the caller draws
        // its fallback.
        if (pose == null || geometryDescriptor == null || triangles == null
                || !RenderSystem.isOnRenderThread()) return false;
        try {
            // A pending clear is applied before the lookup, so buffers scheduled for release are
            // not drawn or reused.
            if (clearRequested) drainRequestedClear();
            int safeColor = liftedColor(colorRgb, glow);
            // Alpha is never 0. For example, opacity 0.5 gives round(127.5) = 128, while opacity 0
            // or NaN clamps to 0 and then rises to 1.
            int safeAlpha = Math.max(1, Math.min(255, Math.round(clamp(opacity, 0f, 1f) * 255f)));
            float safeNormalOffset = clamp(normalOffset, 0f, MAX_OFFSET);
            // The key uses the clamped values, so inputs that clamp to the same numbers share one
            // entry; for example, offsets of 0.2 and 0.05 both store 0.05.
            Key key = LOOKUP.set(geometryDescriptor, visualRevision, safeColor, safeAlpha,
                    safeNormalOffset);
            // On the access-ordered map this lookup also marks a hit as the most recently used.
            Entry entry = CACHE.get(key);
            if (entry == null) {
                long bytes = estimatedBytes(triangles.size());
                // A result of -1 means overflow; it and any mesh over the per-entry cap go to the
                // fallback.
                if (bytes < 0L || bytes > MAX_ENTRY_BYTES) return false;
                // Room is made before baking, so the new upload does not add to the old entries'
                // memory beyond the budget.
                evictUntilFits(bytes);
                entry = bake(triangles, safeColor, safeAlpha, safeNormalOffset, bytes);
                // A null result means some triangle had a null or non-finite point. Nothing is
                // cached, so later calls with the same key try the bake again.
                if (entry == null) return false;
                // After a missed get, put normally returns null; closeEntry accepts null, and it
                // would release a replaced entry and subtract its bytes.
                Entry previous = CACHE.put(key.immutableCopy(), entry);
                closeEntry(previous);
                residentBytes += entry.residentBytes;
                // A backstop after insertion, using strict limits.
                trimToBudget();
            }
            // An empty entry has no buffer and is cached as a hit that draws nothing. Returning
            // true stops the caller from drawing a fallback for an empty mesh.
            if (entry.buffer == null) return true;
            draw(entry, pose);
            return true;
        } catch (Throwable t) {
            // The flag is read before clearOnRenderThread resets it, so the warning is logged only
            // when no failure has been logged since the last requested clear.
            boolean alreadyLogged = failureLogged;
            clearOnRenderThread();
            failureLogged = true;
            if (!alreadyLogged) {
                LOGGER.warn("Exact tree collision shell VBO failed; hiding optional overlay", t);
            }
            return false;
        }
    }

    /**
     * Draw an exact collision shell of a placed collision instance; its vertices are baked in
     * world space through the instance's local-to-world transform.
     */
    public static boolean renderCachedWorldInstance(PoseStack pose,
                                                    Object geometryDescriptor,
                                                    long visualRevision,
                                                    int colorRgb,
                                                    float opacity,
                                                    float glow,
                                                    float normalOffset,
                                                    ObjCollisionInstance instance) {
        // An instance with no mesh or an empty mesh is refused here, before any key or cache work.
        if (pose == null || geometryDescriptor == null || instance == null
                || instance.mesh == null || instance.mesh.isEmpty()
                || !RenderSystem.isOnRenderThread()) return false;
        try {
            if (clearRequested) drainRequestedClear();
            int safeColor = liftedColor(colorRgb, glow);
            int safeAlpha = Math.max(1, Math.min(255, Math.round(clamp(opacity, 0f, 1f) * 255f)));
            float safeNormalOffset = clamp(normalOffset, 0f, MAX_OFFSET);
            Key key = LOOKUP.set(geometryDescriptor, visualRevision, safeColor, safeAlpha,
                    safeNormalOffset);
            Entry entry = CACHE.get(key);
            if (entry == null) {
                // The size estimate comes from the mesh's own triangle count.
                long bytes = estimatedBytes(instance.mesh.triangleCount());
                if (bytes < 0L || bytes > MAX_ENTRY_BYTES) return false;
                evictUntilFits(bytes);
                // The key holds no transform, so a hit reuses world positions baked for an earlier
                // placement; the descriptor or revision must change when the instance moves.
                entry = bakeWorldInstance(instance, safeColor, safeAlpha,
                        safeNormalOffset, bytes);
                if (entry == null) return false;
                Entry previous = CACHE.put(key.immutableCopy(), entry);
                closeEntry(previous);
                residentBytes += entry.residentBytes;
                trimToBudget();
            }
            if (entry.buffer == null) return true;
            draw(entry, pose);
            return true;
        } catch (Throwable t) {
            boolean alreadyLogged = failureLogged;
            clearOnRenderThread();
            failureLogged = true;
            if (!alreadyLogged) {
                LOGGER.warn("Rigid exact tree collision shell VBO failed; hiding optional overlay", t);
            }
            return false;
        }
    }

    /** schedule all resident GPU buffers for release on the owning render thread */
    public static void requestClear() {
        // The flag is set first, so a drain that runs on the render thread sees the request even
        // when it was queued from another thread.
        clearRequested = true;
        if (RenderSystem.isOnRenderThread()) {
            drainRequestedClear();
        } else {
            // Queues the drain to run on the render thread, which owns the buffers.
            RenderSystem.recordRenderCall(TreeCollisionShellVboCache::drainRequestedClear);
        }
    }

    private static Entry bake(List<BakedModelMeshExtractor.Tri> triangles, int color, int alpha,
                              float normalOffset, long expectedBytes) {
        // An empty list is cached as a bufferless entry, so it is not rebuilt on every frame.
        if (triangles.isEmpty()) return Entry.empty();
        // The int cast is within range because callers pass at most MAX_ENTRY_BYTES; the 4096-byte
        // floor covers tiny meshes.
        int initial = (int) Math.max(MIN_BUFFER_BYTES, expectedBytes);
        // Unpacks the 0xRRGGBB color into channels; each vertex gets the same color and alpha.
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;

        // The CPU-side backing memory is released when this block exits, whether by return or by
        // exception.
        try (ByteBufferBuilder backing = new ByteBufferBuilder(initial)) {
            BufferBuilder builder =
                    new BufferBuilder(backing, RENDER_TYPE.mode(), RENDER_TYPE.format());
            for (BakedModelMeshExtractor.Tri triangle : triangles) {
                // One invalid triangle abandons the whole bake, so a shell is never cached with
                // some faces missing.
                if (!validTriangle(triangle)) return null;
                float[] normal = faceNormal(triangle);
                emit(builder, triangle.p1, normal, normalOffset, red, green, blue, alpha);
                emit(builder, triangle.p2, normal, normalOffset, red, green, blue, alpha);
                emit(builder, triangle.p3, normal, normalOffset, red, green, blue, alpha);
            }
            // build() can return null, as when no vertex was added; that case is cached as an
            // empty entry.
            try (MeshData mesh = builder.build()) {
                if (mesh == null) return Entry.empty();
                VertexBuffer buffer = null;
                // Until the entry takes over the buffer, the finally block closes it. This way a
                // failing bind or upload does not leave a GPU buffer behind, and the exception
                // still reaches the caller's catch.
                boolean ownershipTransferred = false;
                try {
                    buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(mesh);
                    Entry entry = new Entry(buffer, expectedBytes);
                    ownershipTransferred = true;
                    return entry;
                } finally {
                    // The buffer is always unbound, so later draws do not inherit this binding.
                    try { VertexBuffer.unbind(); } catch (Throwable ignored) { /* best effort */ }
                    if (!ownershipTransferred && buffer != null) {
                        try { buffer.close(); } catch (Throwable ignored) { /* best effort */ }
                    }
                }
            }
        }
    }

    private static Entry bakeWorldInstance(ObjCollisionInstance instance, int color, int alpha,
                                           float normalOffset, long expectedBytes) {
        int triangles = instance.mesh.triangleCount();
        if (triangles == 0) return Entry.empty();
        int initial = (int) Math.max(MIN_BUFFER_BYTES, expectedBytes);
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;
        // The mesh is a flat array of 9 floats per triangle, three xyz points in local space.
        float[] localVertices = instance.mesh.triangleVerticesCopy();
        try (ByteBufferBuilder backing = new ByteBufferBuilder(initial)) {
            BufferBuilder builder =
                    new BufferBuilder(backing, RENDER_TYPE.mode(), RENDER_TYPE.format());
            // The cursor + 8 bound skips a trailing group of fewer than 9 floats.
            for (int cursor = 0; cursor + 8 < localVertices.length; cursor += 9) {
                Vec3 a = instance.localPointToWorld(new Vec3(localVertices[cursor],
                        localVertices[cursor + 1], localVertices[cursor + 2]));
                Vec3 b = instance.localPointToWorld(new Vec3(localVertices[cursor + 3],
                        localVertices[cursor + 4], localVertices[cursor + 5]));
                Vec3 c = instance.localPointToWorld(new Vec3(localVertices[cursor + 6],
                        localVertices[cursor + 7], localVertices[cursor + 8]));
                // The unit normal is (b - a) × (c - a); a degenerate or non-finite triangle gets a
                // zero normal and so no offset.
                Vec3 cross = b.subtract(a).cross(c.subtract(a));
                double length = cross.length();
                Vec3 normal = Double.isFinite(length) && length > 1.0e-12D
                        ? cross.scale(1.0D / length) : Vec3.ZERO;
                // Normal offsets are applied after the rigid transform
                emitWorld(builder, a, normal, normalOffset, red, green, blue, alpha);
                emitWorld(builder, b, normal, normalOffset, red, green, blue, alpha);
                emitWorld(builder, c, normal, normalOffset, red, green, blue, alpha);
            }
            try (MeshData mesh = builder.build()) {
                if (mesh == null) return Entry.empty();
                VertexBuffer buffer = null;
                boolean ownershipTransferred = false;
                try {
                    buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(mesh);
                    Entry entry = new Entry(buffer, expectedBytes);
                    ownershipTransferred = true;
                    return entry;
                } finally {
                    try { VertexBuffer.unbind(); } catch (Throwable ignored) { /* best effort */ }
                    if (!ownershipTransferred && buffer != null) {
                        try { buffer.close(); } catch (Throwable ignored) { /* best effort */ }
                    }
                }
            }
        }
    }

    private static void emit(BufferBuilder builder, float[] vertex, float[] normal,
                             float normalOffset, int red, int green, int blue, int alpha) {
        // Pushes the vertex along the normal. For example, vertex (1, 2, 3) with normal (0, 1, 0)
        // and offset 0.05 becomes (1, 2.05, 3).
        builder.addVertex(vertex[0] + normal[0] * normalOffset,
                        vertex[1] + normal[1] * normalOffset,
                        vertex[2] + normal[2] * normalOffset)
                .setColor(red, green, blue, alpha);
    }

    private static void emitWorld(BufferBuilder builder, Vec3 vertex, Vec3 normal,
                                  float normalOffset, int red, int green, int blue, int alpha) {
        // The offset is added in double precision and the result is then narrowed to float for the
        // vertex buffer.
        builder.addVertex((float) (vertex.x + normal.x * normalOffset),
                        (float) (vertex.y + normal.y * normalOffset),
                        (float) (vertex.z + normal.z * normalOffset))
                .setColor(red, green, blue, alpha);
    }

    private static float[] faceNormal(BakedModelMeshExtractor.Tri triangle) {
        // The normal is (p2 - p1) × (p3 - p1), so winding decides which side it points to. For p1
        // (0,0,0), p2 (1,0,0) and p3 (0,1,0) the result is (0, 0, 1).
        double ux = triangle.p2[0] - triangle.p1[0];
        double uy = triangle.p2[1] - triangle.p1[1];
        double uz = triangle.p2[2] - triangle.p1[2];
        double vx = triangle.p3[0] - triangle.p1[0];
        double vy = triangle.p3[1] - triangle.p1[1];
        double vz = triangle.p3[2] - triangle.p1[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate or overflowing triangle gets a zero normal, so its vertices are left in
        // place rather than pushed.
        if (!Double.isFinite(length) || length < 1.0e-12D) return new float[] {0f, 0f, 0f};
        return new float[] {(float) (nx / length), (float) (ny / length), (float) (nz / length)};
    }

    private static boolean validTriangle(BakedModelMeshExtractor.Tri triangle) {
        return triangle != null
                && validPoint(triangle.p1) && validPoint(triangle.p2) && validPoint(triangle.p3);
    }

    private static boolean validPoint(float[] point) {
        // A point must have at least three components and all of them finite; extra components are
        // ignored.
        return point != null && point.length >= 3
                && Float.isFinite(point[0]) && Float.isFinite(point[1]) && Float.isFinite(point[2]);
    }

    /**
     * Counts three vertices per triangle. It returns -1 for a negative count or on overflow, and
     * callers treat that as not cacheable.
     */
    private static long estimatedBytes(int triangles) {
        if (triangles < 0) return -1L;
        try {
            long vertices = Math.multiplyExact((long) triangles, 3L);
            return Math.multiplyExact(vertices,
                    (long) RENDER_TYPE.format().getVertexSize());
        } catch (ArithmeticException e) {
            return -1L;
        }
    }

    private static int liftedColor(int colorRgb, float glow) {
        // Glow moves each channel up to 55% of the way toward 255. For example, channel 100 at
        // glow 1 becomes round(100 + 155 × 0.55) = 185; at glow 0 the color is unchanged apart
        // from bits above 24, which are dropped.
        float amount = clamp(glow, 0f, 1f) * 0.55f;
        int red = lift((colorRgb >>> 16) & 0xFF, amount);
        int green = lift((colorRgb >>> 8) & 0xFF, amount);
        int blue = lift(colorRgb & 0xFF, amount);
        return (red << 16) | (green << 8) | blue;
    }

    private static int lift(int channel, float amount) {
        return Math.max(0, Math.min(255, Math.round(channel + (255 - channel) * amount)));
    }

    private static float clamp(float value, float min, float max) {
        // NaN and infinities, positive ones too, map to min, so a bad value falls back to the
        // lowest setting.
        if (!Float.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    private static void draw(Entry entry, PoseStack pose) {
        boolean stateSetupAttempted = false;
        try {
            // Set before setup, so clearRenderState still runs if setup throws partway through.
            stateSetupAttempted = true;
            RENDER_TYPE.setupRenderState();
            entry.buffer.bind();
            // The global model-view is multiplied by the pose top each draw, so cached vertices
            // follow the current camera and pose without being rebuilt.
            Matrix4f modelView = DRAW_MODEL_VIEW.set(RenderSystem.getModelViewMatrix())
                    .mul(pose.last().pose());
            // Uses the shader that setupRenderState just installed for this render type.
            entry.buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(),
                    RenderSystem.getShader());
        } finally {
            try { VertexBuffer.unbind(); } catch (Throwable ignored) { /* best effort */ }
            if (stateSetupAttempted) {
                try { RENDER_TYPE.clearRenderState(); } catch (Throwable ignored) { /* best effort */ }
            }
        }
    }

    private static void evictUntilFits(long incomingBytes) {
        // The count test uses >= so that one slot is free for the insert. The isEmpty guard ends
        // the loop even if the budget cannot be met.
        while ((CACHE.size() >= MAX_ENTRIES
                || residentBytes + incomingBytes > MAX_RESIDENT_BYTES)
                && !CACHE.isEmpty()) {
            Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
            // The head of the access-ordered map is the least recently used entry.
            Entry eldest = iterator.next().getValue();
            iterator.remove();
            closeEntry(eldest);
        }
    }

    private static void trimToBudget() {
        while ((CACHE.size() > MAX_ENTRIES || residentBytes > MAX_RESIDENT_BYTES)
                && !CACHE.isEmpty()) {
            Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
            Entry eldest = iterator.next().getValue();
            iterator.remove();
            closeEntry(eldest);
        }
    }

    private static void drainRequestedClear() {
        // When called off the render thread, the drain queues itself again rather than touching
        // the map.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(TreeCollisionShellVboCache::drainRequestedClear);
            return;
        }
        // The flag check makes a second queued drain do nothing once one has already cleared the
        // cache.
        if (clearRequested) clearOnRenderThread();
    }

    private static void clearOnRenderThread() {
        // Closes every buffer, empties the map, zeroes the byte total and lets the next failure be
        // logged again.
        clearRequested = false;
        for (Entry entry : CACHE.values()) entry.close();
        CACHE.clear();
        residentBytes = 0L;
        failureLogged = false;
    }

    private static void closeEntry(Entry entry) {
        if (entry == null) return;
        // Clamped at 0, so the total never goes negative; null comes from a put that replaced
        // nothing.
        residentBytes = Math.max(0L, residentBytes - entry.residentBytes);
        entry.close();
    }

    /**
     * A buffer of null marks an empty mesh; residentBytes is the estimate charged to the budget
     * and is never negative.
     */
    private static final class Entry {
        final VertexBuffer buffer;
        final long residentBytes;
        boolean closed;

        Entry(VertexBuffer buffer, long residentBytes) {
            this.buffer = buffer;
            this.residentBytes = Math.max(0L, residentBytes);
        }

        static Entry empty() { return new Entry(null, 0L); }

        void close() {
            // Closing is idempotent, so an entry closed by eviction and again by a clear releases
            // its buffer only once.
            if (closed) return;
            closed = true;
            if (buffer != null) {
                try { buffer.close(); } catch (Throwable t) { /* render-thread best effort */ }
            }
        }
    }

    private static final class Key {
        Object descriptor;
        long revision;
        int color;
        int alpha;
        /**
         * The offset is held as raw float bits, so equality is exact bit equality, with no
         * tolerance.
         */
        int offsetBits;

        Key set(Object descriptor, long revision, int color, int alpha, float offset) {
            this.descriptor = descriptor;
            this.revision = revision;
            this.color = color;
            this.alpha = alpha;
            this.offsetBits = Float.floatToIntBits(offset);
            return this;
        }

        Key immutableCopy() {
            return new Key().set(descriptor, revision, color, alpha,
                    Float.intBitsToFloat(offsetBits));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key key)) return false;
            return revision == key.revision
                    && color == key.color
                    && alpha == key.alpha
                    && offsetBits == key.offsetBits
                    && Objects.equals(descriptor, key.descriptor);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, so equal keys always fall into the same
            // bucket.
            int result = Objects.hashCode(descriptor);
            result = 31 * result + Long.hashCode(revision);
            result = 31 * result + color;
            result = 31 * result + alpha;
            return 31 * result + offsetBits;
        }
    }
}
