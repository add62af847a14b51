package com.draritix.objanim.client.render;

import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.PerfCounters;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VertexBuffer cache for entity renderers.
 *
 * <p>Geometry is captured once per stable model/animation/state key and replayed with one buffer
 * bind and one draw call per render type.</p>
 *
 * <h3>Contracts</h3>
 * <ul>
 *   <li>Public request methods may be called from any thread; GL work always runs on the render thread.</li>
 *   <li>Entries cache only model-local geometry. The caller's live {@link PoseStack} is applied
 *       per draw via the {@link VertexBuffer#drawWithShader} model-view matrix.</li>
 *   <li>Lighting/overlay are applied per draw with the {@code objanim/obj_entity_vbo} shader,
 *       registered through {@code RegisterShadersEvent}.</li>
 *   <li>Bake and draw times are reported to {@link PerfCounters} as {@code vbo_bake} and
 *       {@code vbo_draw}.</li>
 * </ul>
 */
public final class OBJModelVboCache {

    private OBJModelVboCache() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("OBJModelVboCache");

    /** Shader ABI revision written to the {@code ObjEntityAbi} uniform. */
    private static final float SHADER_ABI = 1.0f;

    private static final int MAX_ENTRIES = 512;
    /**
     * 256 MiB, i.e. 268,435,456 bytes.
     */
    private static final long MAX_CACHE_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_BAKES_PER_TICK = 16;
    /**
     * Measured in the ticks returned by currentRenderTick.
     */
    private static final long COLD_AFTER_TICKS = 40L;
    /** Capacity of the rejected-key ledger. */
    private static final int MAX_REJECTED_KEYS = 1024;

    /**
     * Global switch for the entity VBO path. When {@code false}, {@code renderCached} always
     * returns {@code false} and callers fall back to immediate rendering.
     */
    public static volatile boolean USE_ENTITY_VBO = true;

    private static volatile ShaderInstance shader;
    private static volatile Uniform abiUniform;
    private static volatile Uniform normalUniform;
    private static volatile Uniform lightUniform;
    private static volatile Uniform overlayUniform;
    /** Increments whenever the shader is re-registered or installed. */
    private static volatile long shaderGeneration;
    /** Session failure flag; cleared only by shader registration. */
    private static volatile boolean sessionFailed;
    /** Set while a cache drain is pending on the render thread. */
    private static volatile boolean clearRequested;

    /**
     * Shared scratch matrices, usable only from the render thread.
     */
    private static final Matrix4f DRAW_MODEL_VIEW = new Matrix4f();
    private static final Matrix4f DRAW_NORMAL = new Matrix4f();
    private static final Matrix4f IDENTITY = new Matrix4f();

    /** Captured geometry for one model/frame/state key. */
    private static final class Entry {
        private final List<RenderType> types = new ArrayList<>(2);
        private final List<VertexBuffer> buffers = new ArrayList<>(2);
        private long bytes;
        private long lastUseTick;

        private void close() {
            for (VertexBuffer buffer : buffers) {
                try {
                    buffer.close();
                } catch (RuntimeException ignored) {
                    // Never mask the caller's primary failure.
                }
            }
            buffers.clear();
            types.clear();
        }
    }

    private static final class Key {
        private OBJModel model;
        private Object animation;
        private Object boneAnimation;
        private long frame;
        private long modelRevision;
        private Object stateKey;

        private Key(OBJModel model, Object animation, Object boneAnimation,
                    long frame, long modelRevision, Object stateKey) {
            set(model, animation, boneAnimation, frame, modelRevision, stateKey);
        }

        private Key set(OBJModel model, Object animation, Object boneAnimation,
                        long frame, long modelRevision, Object stateKey) {
            this.model = model;
            this.animation = animation;
            this.boneAnimation = boneAnimation;
            this.frame = frame;
            this.modelRevision = modelRevision;
            this.stateKey = stateKey;
            return this;
        }

        private Key immutableCopy() {
            return new Key(model, animation, boneAnimation, frame, modelRevision, stateKey);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Key key) {
                return key.model == model
                        && key.animation == animation
                        && key.boneAnimation == boneAnimation
                        && key.frame == frame
                        && key.modelRevision == modelRevision
                        && Objects.equals(key.stateKey, stateKey);
            }
            return false;
        }

        /**
         * Identity hashes for the model and clip fields match the reference comparison in equals.
         * Only stateKey uses value equality, so it needs its own consistent equals/hashCode.
         */
        @Override
        public int hashCode() {
            int hash = System.identityHashCode(model);
            hash = hash * 31 + System.identityHashCode(animation);
            hash = hash * 31 + System.identityHashCode(boneAnimation);
            hash = hash * 31 + Long.hashCode(frame);
            hash = hash * 31 + Long.hashCode(modelRevision);
            return hash * 31 + Objects.hashCode(stateKey);
        }
    }

    private static long currentBytes;
    private static long peakBytes;
    private static long hits;
    private static long misses;
    private static long bakes;
    private static long evictions;
    private static long failures;
    private static long admissionDeferrals;
    private static long bakeTick = Long.MIN_VALUE;
    private static int bakesThisTick;
    /** Bumped whenever the set of resident entries changes. */
    private static long residencyGeneration;
    /**
     * Recently rejected keys. Rejection is not permanent: the ledger decides, based on the
     * residency generation and whether the eldest resident is cold, when a key may be retried.
     */
    private static final VboCacheAdmissionPolicy.RejectionLedger<Key> REJECTED_KEYS =
            new VboCacheAdmissionPolicy.RejectionLedger<>(MAX_REJECTED_KEYS);
    /** Render-thread-only allocation-free lookup probe. It never enters the cache or rejection map. */
    private static final Key LOOKUP_KEY = new Key(null, null, null, 0L, 0L, null);

    /** Immutable cache statistics snapshot. */
    public record CacheStats(
            int entries,
            long currentBytes,
            long peakBytes,
            long hits,
            long misses,
            long bakes,
            long evictions,
            long failures,
            long admissionDeferrals,
            long shaderGeneration,
            boolean shaderReady) {
    }

    /**
     * Access-ordered map: get() moves a hit to the tail, so iteration runs from least to most
     * recently used. eldestEntry and the eviction loop in cache() rely on this order.
     */
    private static final LinkedHashMap<Key, Entry> CACHE =
            new LinkedHashMap<>(MAX_ENTRIES + 4, 0.75f, true);

    public static void registerShader(RegisterShadersEvent event) {
        // Drop every handle to the previous shader before attempting the replacement, so a
        // failed reload cannot leave the old program in use.
        shader = null;
        overlayUniform = null;
        lightUniform = null;
        normalUniform = null;
        abiUniform = null;
        // Bumped here and again when the callback installs the shader, so one successful reload
        // advances it twice.
        shaderGeneration++;
        sessionFailed = false;
        requestClear();

        ShaderInstance pending = null;
        try {
            pending = new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("objanim", "obj_entity_vbo"),
                    DefaultVertexFormat.NEW_ENTITY
            );
            // Uniforms are resolved from the instance passed to the callback, and the shader is
            // published only when all four exist.
            event.registerShader(pending, installed -> {
                Uniform installedAbi = installed.getUniform("ObjEntityAbi");
                Uniform installedNormal = installed.getUniform("ObjEntityNormalMat");
                Uniform installedLight = installed.getUniform("ObjPackedLight");
                Uniform installedOverlay = installed.getUniform("ObjPackedOverlay");
                if (installedAbi == null || installedNormal == null
                        || installedLight == null || installedOverlay == null) {
                    shader = null;
                    overlayUniform = null;
                    lightUniform = null;
                    normalUniform = null;
                    abiUniform = null;
                    sessionFailed = true;
                    failures++;
                    LOGGER.error("Entity VBO shader ABI is incomplete; using immediate rendering");
                    return;
                }
                abiUniform = installedAbi;
                normalUniform = installedNormal;
                lightUniform = installedLight;
                overlayUniform = installedOverlay;
                shader = installed;
                sessionFailed = false;
                shaderGeneration++;
                requestClear();
            });
        } catch (IOException | RuntimeException | LinkageError e) {
            // Release a partially-constructed shader's resources before clearing the references.
            if (pending != null) {
                pending.close();
            }
            shader = null;
            overlayUniform = null;
            lightUniform = null;
            normalUniform = null;
            abiUniform = null;
            sessionFailed = true;
            failures++;
            LOGGER.error("Entity VBO shader unavailable; using correct immediate rendering", e);
        }
    }

    public static boolean renderCached(OBJModel model, PoseStack pose, int packedLight) {
        return renderCached(model, pose, packedLight, OverlayTexture.NO_OVERLAY, null);
    }

    public static boolean renderCached(OBJModel model, PoseStack pose, int packedLight,
            int packedOverlay, Object stateKey) {
        return renderCachedInternal(model, pose, packedLight, packedOverlay, stateKey, null);
    }

    /**
     * Renders using a prepared animation descriptor instead of the model's last applied
     * animation state.
     */
    public static boolean renderCached(OBJModel model, PoseStack pose, int packedLight,
            int packedOverlay, Object stateKey, AnimationRuntime.PreparedAnimation prepared) {
        return renderCachedInternal(model, pose, packedLight, packedOverlay, stateKey, prepared);
    }

    private static boolean renderCachedInternal(OBJModel model, PoseStack pose,
            int packedLight, int packedOverlay, Object stateKey,
            AnimationRuntime.PreparedAnimation preparedAnimation) {
        // The shader is read once so the readiness check and the draw use the same instance even
        // if a reload swaps the field meanwhile.
        ShaderInstance activeShader = shader;
        if (!USE_ENTITY_VBO || sessionFailed || activeShader == null
                || model == null || !RenderSystem.isOnRenderThread()) {
            return false;
        }
        try {
            if (clearRequested) {
                drainRequestedClear();
            }
            if (!shaderAbiReady(activeShader)) {
                return false;
            }

            Object animation;
            Object boneAnimation = null;
            long frameForKey;
            long geometryKey;
            Key lookupKey;
            Entry entry;
            boolean miss;
            long renderTick;
            if (preparedAnimation == null) {
                // Key on the model's last applied animation state.
                animation = model.lastAppliedAnimation;
                frameForKey = model.lastAppliedFrame;
                // Without an animation the render revision keys the entry. With one, the geometry
                // revision plus the frame does.
                geometryKey = animation == null ? model.getRenderRevision() : model.getGeometryRevision();
            } else {
                animation = preparedAnimation.partClip();
                boneAnimation = preparedAnimation.boneClip();
                frameForKey = preparedAnimation.poseKey();
                geometryKey = model.getRenderRevision();
            }
            // LOOKUP_KEY is reused for every lookup to avoid allocation. This holds only because
            // the render-thread check above keeps it single-threaded, and it must be copied before
            // it is stored anywhere.
            lookupKey = LOOKUP_KEY.set(model, animation, boneAnimation, frameForKey, geometryKey, stateKey);
            entry = CACHE.get(lookupKey);
            miss = entry == null;

            renderTick = currentRenderTick();
            long timerStart;
            if (miss) {
                misses++;
                if (!admitBake(lookupKey, renderTick)) {
                    admissionDeferrals++;
                    return false;
                }
                timerStart = PerfCounters.start();
                entry = bake(model, preparedAnimation);
                PerfCounters.end("vbo_bake", timerStart);
                bakes++;
                entry.lastUseTick = renderTick;
            } else {
                hits++;
                entry.lastUseTick = renderTick;
            }

            boolean drawn;
            try {
                drawn = draw(entry, pose, packedLight, packedOverlay, activeShader);
            } catch (RuntimeException | LinkageError drawFailure) {
                // Only a miss owns the entry here. A hit entry still belongs to CACHE and is
                // closed by eviction or clear.
                if (miss) {
                    // Close the uncached entry so its GL buffers do not leak.
                    entry.close();
                }
                throw drawFailure;
            }
            if (miss) {
                // A miss that did not draw, or whose single entry exceeds the whole byte budget,
                // is never cached. memoizeOversize decides whether the key also goes into the
                // rejection ledger.
                if (!drawn || entry.bytes > MAX_CACHE_BYTES) {
                    if (VboCacheAdmissionPolicy.memoizeOversize(drawn, entry.bytes, MAX_CACHE_BYTES)) {
                        // The copy is needed because LOOKUP_KEY is overwritten on the next lookup.
                        REJECTED_KEYS.reject(lookupKey.immutableCopy(), residencyGeneration, false);
                        admissionDeferrals++;
                    }
                    entry.close();
                } else {
                    // The mutable lookup key is copied before it can escape into CACHE.
                    cache(lookupKey.immutableCopy(), entry, renderTick);
                }
            }
            return drawn;
        } catch (RuntimeException | LinkageError e) {
            failures++;
            sessionFailed = true;
            clear();
            LOGGER.warn("Entity VBO path failed; using correct immediate rendering until shader reload", e);
            return false;
        }
    }

    private static boolean draw(Entry result, PoseStack pose, int packedLight,
            int packedOverlay, ShaderInstance activeShader) {
        if (result.buffers.isEmpty()) {
            // A model that baked to zero vertices has nothing to draw; treat it as drawn.
            return true;
        }
        Uniform abi = abiUniform;
        Uniform normal = normalUniform;
        Uniform light = lightUniform;
        Uniform overlay = overlayUniform;
        // The identity check catches a shader swapped after renderCachedInternal took its
        // snapshot. Returning false sends the caller to immediate rendering and the miss entry is
        // not cached.
        if (activeShader != shader || abi == null || normal == null || light == null || overlay == null) {
            // The shader was replaced or its uniforms are missing; fall back to immediate rendering.
            return false;
        }
        abi.set(SHADER_ABI);
        normal.set(DRAW_NORMAL.set(pose.last().normal()));
        // Packed light and overlay are passed as their low/high 16-bit halves.
        light.set(packedLight & 0xFFFF, (packedLight >>> 16) & 0xFFFF);
        overlay.set(packedOverlay & 0xFFFF, (packedOverlay >>> 16) & 0xFFFF);

        // Baked geometry is model-local; the caller's pose is applied through the model-view matrix.
        Matrix4f modelView = DRAW_MODEL_VIEW.set(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        long t0 = PerfCounters.start();
        try {
            for (int i = 0; i < result.buffers.size(); i++) {
                var renderType = result.types.get(i);
                // The flag is raised before setupRenderState so that a setup that throws partway
                // still gets clearRenderState in the finally block.
                boolean stateSet = false;
                try {
                    stateSet = true;
                    renderType.setupRenderState();
                    VertexBuffer buffer = result.buffers.get(i);
                    buffer.bind();
                    buffer.drawWithShader(modelView, projection, activeShader);
                } finally {
                    VertexBuffer.unbind();
                    if (stateSet) {
                        renderType.clearRenderState();
                    }
                }
            }
            return true;
        } finally {
            PerfCounters.end("vbo_draw", t0);
            try {
                // Runs even when a draw throws, leaving the normal uniform at identity after every
                // draw.
                normal.set(IDENTITY);
            } catch (RuntimeException ignored) {
                // Best-effort reset of the normal matrix.
            }
        }
    }

    /** Captures model-local geometry into one static VertexBuffer per render type. */
    private static Entry bake(OBJModel model, AnimationRuntime.PreparedAnimation prepared) {
        Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        List<ByteBufferBuilder> backing = new ArrayList<>(2);
        MultiBufferSource capture = rt -> {
            // The shader is built for NEW_ENTITY, so any other format aborts the bake. The
            // exception reaches renderCachedInternal, which disables the VBO path for the session.
            if (rt.format() != DefaultVertexFormat.NEW_ENTITY) {
                throw new IllegalStateException(
                        "unsupported entity VBO vertex format: " + rt.format());
            }
            return builders.computeIfAbsent(rt, type -> {
                // Initial staging capacity is 1 << 18 = 262,144 bytes per render type.
                ByteBufferBuilder source = new ByteBufferBuilder(1 << 18);
                backing.add(source);
                return new BufferBuilder(source, type.mode(), type.format());
            });
        };

        Entry result = new Entry();
        try {
            // Baking under an identity pose with full-bright light and no overlay keeps the
            // geometry independent of the caller. The real pose, light and overlay come from the
            // draw-time matrix and uniforms.
            PoseStack identity = new PoseStack();
            if (prepared == null) {
                model.render(identity, capture, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY);
            } else {
                AnimationRuntime.renderGeometry(model, identity, capture,
                        net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, prepared);
            }

            for (Map.Entry<RenderType, BufferBuilder> render : builders.entrySet()) {
                MeshData mesh = render.getValue().build();
                // build() gives null for a render type that received no vertices, and such types
                // get no buffer. A model with none ends up as an empty entry that draw treats as
                // drawn.
                if (mesh == null) {
                    continue;
                }
                boolean owned = false;
                VertexBuffer buffer = null;
                try {
                    // Size is taken from the CPU-side mesh before upload and counts vertex plus
                    // index bytes. This is the figure charged against MAX_CACHE_BYTES.
                    long sourceBytes = mesh.vertexBuffer().remaining();
                    if (mesh.indexBuffer() != null) {
                        sourceBytes += mesh.indexBuffer().remaining();
                    }
                    buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.bind();
                    buffer.upload(mesh);
                    result.types.add(render.getKey());
                    result.buffers.add(buffer);
                    // addExact throws ArithmeticException on overflow, and the outer catch treats
                    // that like any bake failure by closing every buffer uploaded so far.
                    result.bytes = Math.addExact(result.bytes, sourceBytes);
                    owned = true;
                } finally {
                    VertexBuffer.unbind();
                    if (!owned) {
                        if (buffer != null) {
                            try { buffer.close(); } catch (RuntimeException ignored) {}
                        }
                    }
                    mesh.close();
                }
            }
            return result;
        } catch (RuntimeException | Error e) {
            result.close();
            throw e;
        } finally {
            // The staging builders are closed on every outcome; after upload the data lives in the
            // GL buffers.
            for (ByteBufferBuilder source : backing) {
                try { source.close(); } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Also false when the shader field changed since the caller took its snapshot.
     */
    private static boolean shaderAbiReady(ShaderInstance activeShader) {
        return activeShader == shader && abiUniform != null && normalUniform != null
                && lightUniform != null && overlayUniform != null;
    }

    /**
     * Applies the per-tick bake limit and the occupancy limits for a cache miss. A full cache only
     * admits a new bake when its eldest entry has been untouched for {@link #COLD_AFTER_TICKS};
     * recently rejected keys are deferred according to the rejection ledger.
     */
    private static boolean admitBake(Key candidate, long renderTick) {
        // bakeTick starts at Long.MIN_VALUE and clear() resets it there, so the first miss after
        // start or after a clear always begins a fresh budget.
        if (renderTick != bakeTick) {
            bakeTick = renderTick;
            bakesThisTick = 0;
        }
        Entry eldest = eldestEntry();
        boolean eldestCold = eldest != null
                && VboCacheAdmissionPolicy.isCold(renderTick, eldest.lastUseTick, COLD_AFTER_TICKS);
        if (REJECTED_KEYS.shouldDefer(candidate, residencyGeneration, eldestCold)) {
            return false;
        }
        if (!VboCacheAdmissionPolicy.mayBake(
                CACHE.size(), currentBytes, MAX_ENTRIES, MAX_CACHE_BYTES,
                eldestCold, bakesThisTick, MAX_BAKES_PER_TICK)) {
            return false;
        }
        bakesThisTick++;
        return true;
    }

    private static Entry eldestEntry() {
        Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
        return iterator.hasNext() ? iterator.next().getValue() : null;
    }

    private static long currentRenderTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded the tick is the shader generation, which stays fixed between shader
        // reloads. During that time the per-tick bake budget is not refreshed and entries do not
        // age cold.
        return minecraft.level == null ? shaderGeneration : minecraft.level.getGameTime();
    }

    private static void cache(Key key, Entry entry, long renderTick) {
        Entry previous = CACHE.put(key, entry);
        boolean residentSetChanged = previous != null;
        if (previous != null) {
            currentBytes -= previous.bytes;
            previous.close();
        }
        currentBytes = Math.addExact(currentBytes, entry.bytes);
        peakBytes = Math.max(peakBytes, currentBytes);

        // Evict eldest entries only while they are cold; stop at the first hot entry or at the
        // entry just published.
        var iterator = CACHE.entrySet().iterator();
        // Iteration is least-recent first, so once a hot entry is reached everything after it is
        // hotter and the loop stops. The new entry sits at the tail and is never evicted by its
        // own insertion.
        while ((CACHE.size() > MAX_ENTRIES || currentBytes > MAX_CACHE_BYTES) && iterator.hasNext()) {
            Map.Entry<Key, Entry> candidate = iterator.next();
            if (candidate.getValue() == entry
                    || !VboCacheAdmissionPolicy.isCold(renderTick, candidate.getValue().lastUseTick, COLD_AFTER_TICKS)) {
                break;
            }
            iterator.remove();
            currentBytes -= candidate.getValue().bytes;
            candidate.getValue().close();
            evictions++;
            residentSetChanged = true;
        }

        // Reaching here means the new entry stays resident, so the resident set changed.
        if (CACHE.size() <= MAX_ENTRIES && currentBytes <= MAX_CACHE_BYTES) {
            residencyGeneration++;
            return;
        }

        // Still over the limits: drop the new entry again and remember the key as rejected.
        Entry removed = CACHE.remove(key);
        if (removed != null) {
            currentBytes -= removed.bytes;
            removed.close();
            admissionDeferrals++;
            if (residentSetChanged) {
                residencyGeneration++;
            }
            REJECTED_KEYS.reject(key, residencyGeneration, true);
        }
        // Clamp keeps the byte counter from going negative.
        if (currentBytes < 0L) currentBytes = 0L;
    }

    /**
     * Requests a cache drain. On the render thread the drain runs within this call; otherwise it is
     * queued as a render call.
     */
    public static void requestClear() {
        // The flag is raised before scheduling so renderCachedInternal drains the cache on its
        // next call even if the queued render call has not run yet.
        clearRequested = true;
        AnimationRuntime.clearCaches();
        if (RenderSystem.isOnRenderThread()) {
            drainRequestedClear();
        } else {
            RenderSystem.recordRenderCall(OBJModelVboCache::drainRequestedClear);
        }
    }

    /** Removes all entries of one model; off-thread requests are queued as a render call. */
    public static void requestInvalidateModel(OBJModel model) {
        if (model == null) return;
        if (RenderSystem.isOnRenderThread()) {
            invalidateModel(model);
        } else {
            RenderSystem.recordRenderCall(() -> invalidateModel(model));
        }
    }

    /** Render-thread-only. Normal callers should use {@link #requestClear()}. */
    public static void clear() {
        // Statistics and peakBytes survive a clear; only residency, the ledger and the bake budget
        // are reset.
        clearRequested = false;
        for (Entry entry : CACHE.values()) {
            entry.close();
        }
        CACHE.clear();
        REJECTED_KEYS.clear();
        currentBytes = 0L;
        residencyGeneration++;
        bakeTick = Long.MIN_VALUE;
        bakesThisTick = 0;
    }

    private static void drainRequestedClear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(OBJModelVboCache::drainRequestedClear);
            return;
        }
        if (clearRequested) clear();
    }

    private static void invalidateModel(OBJModel model) {
        // Re-queues itself when reached off the render thread, because it closes GL buffers.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> invalidateModel(model));
            return;
        }
        boolean removed = false;
        var iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getKey().model != model) continue;
            iterator.remove();
            currentBytes -= entry.getValue().bytes;
            entry.getValue().close();
            removed = true;
        }
        // Only an actual removal changes residency, which the rejection ledger consults.
        if (removed) residencyGeneration++;
        if (currentBytes < 0L) currentBytes = 0L;
    }

    public static CacheStats stats() {
        return new CacheStats(CACHE.size(), currentBytes, peakBytes,
                hits, misses, bakes, evictions, failures, admissionDeferrals,
                shaderGeneration, shader != null && !sessionFailed);
    }
}
