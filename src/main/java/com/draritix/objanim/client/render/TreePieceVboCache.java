/*
 * Caches static GPU vertex buffers for tree pieces, each built from four triangle lists, and draws
 * them so the vertices are not emitted again every frame. renderCached is the entry point. It
 * checks the inputs, looks up a key made from the render type, atlas, resource epoch, mesh
 * signature, descriptor and light, and then draws the cached buffer. On a miss it first validates
 * the geometry, asks TreePieceVboBudgetPolicy whether the byte count fits, evicts
 * least-recently-used entries and bakes a new VBO. A false return tells the caller to render the
 * geometry some other way. The map, residentBytes and the shared lookup key are static state used
 * from the render thread, and clear requests from other threads are queued as render calls.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.client.tree.BakedModelMeshExtractor.Tri;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads tree pieces into cached static quad VBOs.
 */
public final class TreePieceVboCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreePieceVboCache");
    /**
     * Global switch. renderCached sets it to false after any throwable, and from then on every
     * call returns false until something sets it back.
     */
    public static volatile boolean USE_TREE_PIECE_VBO = true;

    /**
     * Entry-count cap. The access-ordered map keeps the least recently used key at the head of its
     * iteration order, and both eviction loops remove from there.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * Floor for the CPU-side backing buffer, so even a tiny mesh starts with 4096 bytes.
     */
    private static final int MIN_BUFFER_BYTES = 4096;
    /**
     * Per-entry and total byte limits, 64 MiB and 256 MiB, passed to TreePieceVboBudgetPolicy and
     * to the eviction loops.
     */
    private static final long MAX_ENTRY_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_RESIDENT_BYTES = 256L * 1024L * 1024L;
    /**
     * Layout a render type must match exactly, because emitVertex writes only a position, a
     * texture UV and a packed light for each vertex.
     */
    private static final VertexFormat STATIC_TREE_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV2", VertexFormatElement.UV2)
            .build();
    /**
     * Scratch matrix reused by every draw to avoid allocation, so draw must not run on two threads
     * at once.
     */
    private static final Matrix4f DRAW_MODEL_VIEW = new Matrix4f();
    /**
     * Mutable key overwritten on every lookup. It must never be stored in the map, which is why an
     * insert stores immutableCopy instead.
     */
    private static final Key LOOKUP = new Key();
    /**
     * The third argument, true, makes get and put move an entry to the tail, which turns iteration
     * order into LRU order.
     */
    private static final LinkedHashMap<Key, Entry> CACHE =
            new LinkedHashMap<>(MAX_ENTRIES + 4, 0.75F, true);
    /**
     * Sum of the residentBytes of every live entry. renderCached adds to it on insert, closeEntry
     * subtracts, and clearOnRenderThread resets it to zero.
     */
    private static long residentBytes;
    /**
     * Volatile because requestClear can set it from any thread, while the render thread reads it
     * at the start of renderCached.
     */
    private static volatile boolean clearRequested;
    private static boolean failureLogged;

    private TreePieceVboCache() {}

    public static boolean renderCached(
            PoseStack poseStack,
            RenderType renderType,
            ResourceLocation atlasTexture,
            long resourceEpoch,
            long meshSignature,
            Object descriptor,
            int packedLight,
            List<Tri> body,
            List<Tri> bottomCaps,
            List<Tri> topCaps,
            List<Tri> leaves
    ) {
        // Any null argument, a disabled switch, a call off the render thread or an incompatible
        // vertex layout returns false before the cache is touched.
        if (!USE_TREE_PIECE_VBO || poseStack == null || renderType == null
                || atlasTexture == null || descriptor == null
                || body == null || bottomCaps == null || topCaps == null || leaves == null
                || !RenderSystem.isOnRenderThread() || !supportsStaticTreeLayout(renderType)) {
            return false;
        }
        try {
            // A pending clear is applied before the lookup, so buffers from before the clear are
            // never drawn.
            if (clearRequested) drainRequestedClear();
            Key lookup = LOOKUP.set(renderType, atlasTexture, resourceEpoch, meshSignature,
                    descriptor, packedLight);
            Entry entry = CACHE.get(lookup);
            if (entry == null) {
                // Geometry is validated only on a miss. On a hit the lists are not read at all,
                // and the key alone decides what is drawn.
                if (!validGeometry(body) || !validGeometry(bottomCaps)
                        || !validGeometry(topCaps) || !validGeometry(leaves)) {
                    return false;
                }
                long byteCount = estimatedVertexBytes(renderType, body, bottomCaps, topCaps, leaves);
                if (!TreePieceVboBudgetPolicy.cacheable(byteCount, MAX_ENTRY_BYTES,
                        MAX_RESIDENT_BYTES)) return false;
                // Eviction runs before baking, so old buffers are closed before the new one is
                // allocated.
                evictUntilFits(byteCount);
                entry = bake(renderType, packedLight, byteCount, body, bottomCaps, topCaps, leaves);
                if (entry == null) return false;
                // The copy is needed because LOOKUP is overwritten on the next call, which would
                // corrupt the stored key.
                Entry replaced = CACHE.put(lookup.immutableCopy(), entry);
                if (replaced != null && replaced != entry) closeEntry(replaced);
                residentBytes += entry.residentBytes;
                // Enforces the caps again after the insert, because evictUntilFits can stop early
                // when the map is empty.
                trimToBudget();
            }
            // An empty entry, for example one baked from four empty lists, is cached with 0 bytes
            // and counts as a successful hit that draws nothing.
            if (entry.buffer == null) return true;
            draw(entry, poseStack);
            return true;
        } catch (Throwable t) {
            USE_TREE_PIECE_VBO = false;
            clearOnRenderThread();
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("[TreePieceVboCache] VBO path failed; using exact immediate tree rendering", t);
            }
            return false;
        }
    }

    /**
     * The flag stays set until the render thread drains it, so a queued drain and the check at the
     * start of renderCached both apply the clear, whichever runs first.
     */
    public static void requestClear() {
        clearRequested = true;
        if (RenderSystem.isOnRenderThread()) drainRequestedClear();
        else RenderSystem.recordRenderCall(TreePieceVboCache::drainRequestedClear);
    }

    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) requestClear();
        else clearOnRenderThread();
    }

    /**
     * Re-queues itself if it runs off the render thread. Checking the flag makes every drain after
     * the first one a no-op.
     */
    private static void drainRequestedClear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(TreePieceVboCache::drainRequestedClear);
            return;
        }
        if (clearRequested) clearOnRenderThread();
    }

    private static void clearOnRenderThread() {
        clearRequested = false;
        for (Entry entry : CACHE.values()) entry.close();
        CACHE.clear();
        residentBytes = 0L;
    }

    /**
     * Compares the mode, vertex size and element list with STATIC_TREE_FORMAT. Any mismatch would
     * desynchronise the vertices written by emitVertex.
     */
    private static boolean supportsStaticTreeLayout(RenderType renderType) {
        VertexFormat actual = renderType.format();
        return renderType.mode() == VertexFormat.Mode.QUADS
                && actual.getVertexSize() == STATIC_TREE_FORMAT.getVertexSize()
                && actual.getElements().equals(STATIC_TREE_FORMAT.getElements());
    }

    /**
     * Returns an empty entry when there are no triangles or no mesh, null when the byte count is
     * out of range, and otherwise an entry that owns a freshly uploaded static VertexBuffer.
     */
    private static Entry bake(RenderType renderType, int packedLight, long byteCount,
                              List<Tri> body, List<Tri> bottomCaps,
                              List<Tri> topCaps, List<Tri> leaves) {
        // The sum is taken as a long so that very large lists cannot overflow an int.
        long triangles = (long) body.size() + bottomCaps.size()
                + topCaps.size() + leaves.size();
        if (triangles == 0L) return Entry.empty(renderType);
        if (byteCount <= 0L || byteCount > MAX_ENTRY_BYTES) return null;
        // The int cast cannot overflow because byteCount was just checked against the 64 MiB
        // limit.
        int initialBytes = (int) Math.max(MIN_BUFFER_BYTES, byteCount);
        // The CPU-side builder memory is freed when this block ends, and only the uploaded GPU
        // copy outlives it.
        try (ByteBufferBuilder backing = new ByteBufferBuilder(initialBytes)) {
            BufferBuilder builder = new BufferBuilder(backing,
                    renderType.mode(), renderType.format());
            emit(builder, body, packedLight);
            emit(builder, bottomCaps, packedLight);
            emit(builder, topCaps, packedLight);
            emit(builder, leaves, packedLight);
            try (MeshData mesh = builder.build()) {
                if (mesh == null) return Entry.empty(renderType);
                VertexBuffer buffer = null;
                // Ownership flag. The finally block closes the buffer unless an Entry has taken
                // it, so a failed bind or upload does not leak the GPU buffer.
                boolean entryOwnsBuffer = false;
                try {
                    buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(mesh);
                    Entry entry = new Entry(renderType, buffer, byteCount);
                    entryOwnsBuffer = true;
                    return entry;
                } finally {
                    try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
                    if (!entryOwnsBuffer && buffer != null) {
                        try { buffer.close(); } catch (Throwable ignored) {}
                    }
                }
            }
        }
    }

    private static long estimatedVertexBytes(RenderType renderType, List<Tri> body,
                                             List<Tri> bottomCaps, List<Tri> topCaps,
                                             List<Tri> leaves) {
        long triangles = (long) body.size() + bottomCaps.size()
                + topCaps.size() + leaves.size();
        return TreePieceVboBudgetPolicy.vertexBytes(
                triangles, renderType.format().getVertexSize());
    }

    /**
     * Asks the budget policy before each removal and takes the LRU head. The empty-map break
     * guarantees that the loop ends.
     */
    private static void evictUntilFits(long incomingBytes) {
        while (TreePieceVboBudgetPolicy.mustEvictBeforeInsert(
                CACHE.size(), residentBytes, incomingBytes,
                MAX_ENTRIES, MAX_RESIDENT_BYTES)) {
            Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
            if (!iterator.hasNext()) break;
            Entry eldest = iterator.next().getValue();
            iterator.remove();
            closeEntry(eldest);
        }
    }

    /**
     * The newest entry sits at the tail, so it is removed last. If it alone is over the byte cap,
     * it is removed as well.
     */
    private static void trimToBudget() {
        while ((CACHE.size() > MAX_ENTRIES || residentBytes > MAX_RESIDENT_BYTES)
                && !CACHE.isEmpty()) {
            Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
            Entry eldest = iterator.next().getValue();
            iterator.remove();
            closeEntry(eldest);
        }
    }

    private static void closeEntry(Entry entry) {
        if (entry == null) return;
        // The subtraction is clamped at zero so residentBytes never goes negative.
        residentBytes = Math.max(0L, residentBytes - entry.residentBytes);
        entry.close();
    }

    /**
     * The render types use QUADS mode, so each triangle is written as a degenerate quad by
     * repeating its third vertex. For example, 100 triangles produce 400 vertices.
     */
    private static void emit(BufferBuilder builder, List<Tri> triangles, int packedLight) {
        for (Tri triangle : triangles) {
            emitVertex(builder, triangle.p1, triangle.uv1, packedLight);
            emitVertex(builder, triangle.p2, triangle.uv2, packedLight);
            emitVertex(builder, triangle.p3, triangle.uv3, packedLight);
            emitVertex(builder, triangle.p3, triangle.uv3, packedLight);
        }
    }

    private static void emitVertex(BufferBuilder builder, float[] position,
                                   float[] uv, int packedLight) {
        builder.addVertex(position[0], position[1], position[2])
                .setUv(uv[0], uv[1])
                .setLight(packedLight);
    }

    private static boolean validGeometry(List<Tri> triangles) {
        for (Tri triangle : triangles) {
            if (triangle == null
                    || !validVector(triangle.p1, 3) || !validVector(triangle.p2, 3)
                    || !validVector(triangle.p3, 3) || !validVector(triangle.uv1, 2)
                    || !validVector(triangle.uv2, 2) || !validVector(triangle.uv3, 2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean validVector(float[] values, int count) {
        if (values == null || values.length < count) return false;
        for (int i = 0; i < count; i++) {
            if (!Float.isFinite(values[i])) return false;
        }
        return true;
    }

    private static void draw(Entry entry, PoseStack poseStack) {
        // The flag is set before setupRenderState, so clearRenderState also runs when the setup
        // throws partway through.
        boolean stateAttempted = false;
        try {
            stateAttempted = true;
            entry.renderType.setupRenderState();
            entry.buffer.bind();
            // The final model-view is the global model-view matrix multiplied by the pose, and it
            // is written into the shared scratch matrix.
            Matrix4f modelView = DRAW_MODEL_VIEW.set(RenderSystem.getModelViewMatrix())
                    .mul(poseStack.last().pose());
            entry.buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(),
                    RenderSystem.getShader());
        } finally {
            try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
            if (stateAttempted) {
                try { entry.renderType.clearRenderState(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The render type is compared by identity and the other fields by value. The descriptor goes
     * through Objects.equals and Objects.hashCode, so its own equals and hashCode decide cache
     * hits.
     */
    private static final class Key {
        RenderType renderType; ResourceLocation atlasTexture; long resourceEpoch;
        long meshSignature; Object descriptor; int light;
        Key set(RenderType rt, ResourceLocation atlas, long epoch, long meshSig,
                Object descriptor, int light) {
            renderType = rt; atlasTexture = atlas; resourceEpoch = epoch;
            meshSignature = meshSig; this.descriptor = descriptor; this.light = light;
            return this;
        }
        Key immutableCopy() {
            return new Key().set(renderType, atlasTexture, resourceEpoch, meshSignature,
                    descriptor, light);
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key key)) return false;
            // atlasTexture is dereferenced without a null check here. That holds because
            // renderCached rejects a null atlas before building any key.
            return renderType == key.renderType && resourceEpoch == key.resourceEpoch
                    && meshSignature == key.meshSignature && light == key.light
                    && atlasTexture.equals(key.atlasTexture)
                    && Objects.equals(descriptor, key.descriptor);
        }
        @Override public int hashCode() {
            // identityHashCode matches the == comparison used for the render type in equals.
            int hash = System.identityHashCode(renderType);
            hash = 31 * hash + atlasTexture.hashCode();
            hash = 31 * hash + Long.hashCode(resourceEpoch);
            hash = 31 * hash + Long.hashCode(meshSignature);
            hash = 31 * hash + Objects.hashCode(descriptor);
            hash = 31 * hash + light;
            return hash;
        }
    }

    /**
     * Owns at most one VertexBuffer. residentBytes is the estimated byte count charged against the
     * budget, and it is zero for empty entries.
     */
    private static final class Entry {
        final RenderType renderType;
        final VertexBuffer buffer;
        final long residentBytes;
        private boolean closed;

        Entry(RenderType renderType, VertexBuffer buffer, long residentBytes) {
            this.renderType = renderType;
            this.buffer = buffer;
            this.residentBytes = Math.max(0L, residentBytes);
        }

        static Entry empty(RenderType renderType) {
            return new Entry(renderType, null, 0L);
        }

        /**
         * Idempotent, so an entry closed by both closeEntry and clearOnRenderThread releases its
         * buffer only once.
         */
        void close() {
            if (closed) return;
            closed = true;
            if (buffer == null) return;
            try { buffer.close(); } catch (Throwable ignored) {}
        }
    }
}
