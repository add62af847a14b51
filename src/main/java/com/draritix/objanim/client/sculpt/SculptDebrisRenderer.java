/*
 * Renders sculpted debris entities in one of two modes: a carved height-field surface drawn
 * through the entity buffer source, or volumetric debris whose payload is meshed once into a
 * per-entity cached vertex array and uploaded into retained GPU vertex buffers. For volumetric
 * debris, render finds or builds a CachedVolumeMesh under a key that mixes the entity's cache key
 * with a material-selection signature. It then refreshes per-quad light and tries the exact shader
 * path, then the fallback pipeline, and finally an opaque bounds box. Shared static state holds
 * the weak mesh cache, a probe of the solid shader's custom uniforms, a pending-clear flag and
 * optional runtime witnesses that record which paths drew. Cache changes and GPU work happen on
 * the render thread; calls from other threads are deferred with recordRenderCall.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.PerfCounters;
import com.draritix.objanim.common.sculpt.SculptDebrisEntity;
import com.draritix.objanim.common.sculpt.SculptDetachedVolumePayload;
import com.draritix.objanim.common.sculpt.SculptVolumeMesher;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SculptDebrisRenderer extends EntityRenderer<SculptDebrisEntity> {
    /**
     * Single-bit flags that are OR-combined into RuntimeWitness.seenDrawPaths, so one witness can
     * report several paths drawn for the same payload.
     */
    public static final int RUNTIME_WITNESS_EXACT = 1;
    public static final int RUNTIME_WITNESS_FALLBACK = 2;
    public static final int RUNTIME_WITNESS_BOUNDS = 4;

    /**
     * Floats per vertex in the cached array: 3 center-relative position, 3 normal, 2 face-local uv
     * and 9 encoded values (3 + 3 + 2 + 9 = 17).
     */
    private static final int VOLUME_VERTEX_STRIDE = 17;
    /**
     * Caps both the number of level light lookups in one refresh and the number of entries kept in
     * the per-mesh block-to-light memo.
     */
    private static final int MAX_LIGHT_QUERIES_PER_REFRESH = 1024;
    /**
     * Base and per-quad terms of the admission estimate in retainedBytesUpperBound; for 1000 quads
     * the estimate is 32768 + 768 * 1000 = 800768 bytes.
     */
    private static final long RETAINED_MESH_BASE_BYTES = 32L * 1024L;
    private static final long RETAINED_MESH_BYTES_PER_QUAD = 768L;
    /**
     * Total byte budget of the mesh cache: 200 * 1024 * 1024 = 209715200 bytes, measured with
     * CachedVolumeMesh.retainedBytes.
     */
    private static final long MAX_RETAINED_VOLUME_MESH_BYTES = 200L * 1024L * 1024L;
    /**
     * The shader instance last probed; the cached uniforms and ready flags below describe only
     * this instance, and a different instance triggers a new probe.
     */
    private static volatile ShaderInstance cachedAbiShader;
    private static volatile Uniform cachedAbiUniform;
    private static volatile Uniform cachedModelMatrixUniform;
    private static volatile Uniform cachedMaterialOffsetUniform;
    private static volatile boolean cachedAbiReady;
    /**
     * Set at probe time when a shader pack reports itself in use, or when that check cannot be
     * completed; while set, the exact path is never ready.
     */
    private static volatile boolean cachedForeignShaderPack;
    /**
     * Scratch matrix reused by both VBO draw methods for model-view times pose; it is overwritten
     * on each draw and is only touched on the render thread.
     */
    private static final Matrix4f DRAW_MODEL_VIEW = new Matrix4f();
    /**
     * A new JOML Matrix4f is the identity, so this is the neutral value written back into the
     * model-matrix uniform after an exact draw.
     */
    private static final Matrix4f IDENTITY_MODEL = new Matrix4f();
    /**
     * Set by requestVolumeMeshClear and consumed by drainRequestedVolumeMeshClear on the render
     * thread, so many requests collapse into one clear.
     */
    private static volatile boolean clearVolumeMeshesRequested;
    private static volatile boolean runtimeWitnessEnabled;
    /**
     * Latest witness per entity UUID; a concurrent map, because witnesses may be queried from a
     * thread other than the render thread.
     */
    private static final ConcurrentHashMap<UUID, RuntimeWitness> RUNTIME_WITNESSES =
            new ConcurrentHashMap<>();
    /**
     * Stamps each recorded draw with an increasing number; it is reset to 0 when witnesses are
     * disabled or cleared, so sequences compare only within one enabled session.
     */
    private static final AtomicLong RUNTIME_WITNESS_SEQUENCE = new AtomicLong();
    // Weakly keyed by entity and bounded by a total retained-byte budget; evicted meshes are closed.
    private static final WeakEntityRevisionCache<SculptDebrisEntity, CachedVolumeMesh> VOLUME_MESHES =
            new WeakEntityRevisionCache<>(MAX_RETAINED_VOLUME_MESH_BYTES,
                    CachedVolumeMesh::retainedBytes, CachedVolumeMesh::close);

    public SculptDebrisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Summary of the draw paths submitted for one volumetric entity. */
    public record RuntimeWitness(UUID entityId, long payloadRevision, long payloadContentHash,
            int surfaceEncodingVersion, boolean indexedSurfaceProvenance, int paletteSize,
            int seenDrawPaths, long sequence, long meshDrawSequence, long meshClientTick,
            double meshEntityX, double meshEntityY, double meshEntityZ,
            double meshMinX, double meshMinY, double meshMinZ,
            double meshMaxX, double meshMaxY, double meshMaxZ,
            long boundsDrawSequence) {
        /**
         * True when the exact bit is present in the paths accumulated for the witness's current
         * payload.
         */
        public boolean sawExactDraw() { return (seenDrawPaths & RUNTIME_WITNESS_EXACT) != 0; }
        public boolean sawFallbackDraw() {
            return (seenDrawPaths & RUNTIME_WITNESS_FALLBACK) != 0;
        }
        public boolean sawBoundsDraw() { return (seenDrawPaths & RUNTIME_WITNESS_BOUNDS) != 0; }
        /**
         * Compares the last mesh draw with a sequence taken from an earlier witness; for example,
         * an earlier sequence 10 and a later exact draw at 14 gives true. A draw that is only
         * bounds never advances meshDrawSequence.
         */
        public boolean sawMeshDrawAfter(long earlierSequence) {
            return meshDrawSequence > earlierSequence;
        }
    }

    /** Enables recording of runtime witnesses; toggling clears the recorded ones. */
    public static void setRuntimeWitnessEnabled(boolean enabled) {
        // Witnesses are cleared only on a real change, so setting the same state again keeps them;
        // disabling also restarts the sequence, so the next session begins at 1.
        boolean changed = runtimeWitnessEnabled != enabled;
        if (changed) RUNTIME_WITNESSES.clear();
        runtimeWitnessEnabled = enabled;
        if (!enabled) RUNTIME_WITNESS_SEQUENCE.set(0L);
    }

    public static boolean isRuntimeWitnessEnabled() { return runtimeWitnessEnabled; }

    /**
     * A null id returns null instead of reaching ConcurrentHashMap.get, which rejects null keys.
     */
    public static RuntimeWitness getRuntimeWitness(UUID entityId) {
        return entityId == null ? null : RUNTIME_WITNESSES.get(entityId);
    }

    public static void clearRuntimeWitnesses() {
        RUNTIME_WITNESSES.clear();
        RUNTIME_WITNESS_SEQUENCE.set(0L);
    }

    /**
     * Merges one draw into the entity's witness. Earlier path flags and mesh or bounds data carry
     * over only when the previous witness has the same payload revision and content hash; a
     * changed payload starts a fresh witness, so flags from old geometry don't leak into it.
     */
    private static void recordRuntimeWitness(SculptDebrisEntity entity,
            SculptDetachedVolumePayload payload, int drawPath) {
        if (!runtimeWitnessEnabled) return;
        UUID entityId = entity.getUUID();
        // The sequence and the entity snapshot are taken outside compute, so the remapping
        // function only combines values and each call consumes exactly one sequence number.
        long sequence = RUNTIME_WITNESS_SEQUENCE.incrementAndGet();
        long clientTick = entity.level().getGameTime();
        double entityX = entity.getX();
        double entityY = entity.getY();
        double entityZ = entity.getZ();
        AABB bounds = entity.getBoundingBox();
        // compute updates the entry for this UUID atomically, so two recordings for one entity
        // cannot lose each other's flags.
        RUNTIME_WITNESSES.compute(entityId, (ignored, previous) -> {
            int paths = drawPath;
            boolean samePayload = previous != null
                    && previous.payloadRevision() == payload.revision()
                    && previous.payloadContentHash() == payload.contentHash();
            // Example: the previous witness has EXACT (1), this draw is FALLBACK (2) and the
            // payload is unchanged, so paths becomes 3.
            if (samePayload) paths |= previous.seenDrawPaths();
            // Exact and fallback draws both count as mesh draws and restamp the mesh fields. A
            // draw that is only bounds keeps the previous mesh fields for the same payload, or
            // else uses the sentinels 0, Long.MIN_VALUE and NaN.
            boolean meshDraw = (drawPath & (RUNTIME_WITNESS_EXACT
                    | RUNTIME_WITNESS_FALLBACK)) != 0;
            long meshSequence = meshDraw ? sequence
                    : samePayload ? previous.meshDrawSequence() : 0L;
            long meshTick = meshDraw ? clientTick
                    : samePayload ? previous.meshClientTick() : Long.MIN_VALUE;
            double meshX = meshDraw ? entityX
                    : samePayload ? previous.meshEntityX() : Double.NaN;
            double meshY = meshDraw ? entityY
                    : samePayload ? previous.meshEntityY() : Double.NaN;
            double meshZ = meshDraw ? entityZ
                    : samePayload ? previous.meshEntityZ() : Double.NaN;
            double minX = meshDraw ? bounds.minX : samePayload ? previous.meshMinX() : Double.NaN;
            double minY = meshDraw ? bounds.minY : samePayload ? previous.meshMinY() : Double.NaN;
            double minZ = meshDraw ? bounds.minZ : samePayload ? previous.meshMinZ() : Double.NaN;
            double maxX = meshDraw ? bounds.maxX : samePayload ? previous.meshMaxX() : Double.NaN;
            double maxY = meshDraw ? bounds.maxY : samePayload ? previous.meshMaxY() : Double.NaN;
            double maxZ = meshDraw ? bounds.maxZ : samePayload ? previous.meshMaxZ() : Double.NaN;
            // The bounds sequence is stamped only when this call's path is exactly BOUNDS; every
            // caller passes a single flag.
            long boundsSequence = drawPath == RUNTIME_WITNESS_BOUNDS ? sequence
                    : samePayload ? previous.boundsDrawSequence() : 0L;
            return new RuntimeWitness(entityId, payload.revision(),
                    payload.contentHash(), payload.surfaceEncodingVersion(),
                    payload.hasIndexedSurfaceProvenance(), payload.surfacePaletteSize(), paths, sequence,
                    meshSequence, meshTick, meshX, meshY, meshZ, minX, minY, minZ,
                    maxX, maxY, maxZ, boundsSequence);
        });
    }

    /** Forgets the probed shader state and requests a clear of all cached meshes. */
    public static void invalidateVolumeMeshCaches() {
        // Nulling cachedAbiShader makes the next readiness check see a different instance and
        // probe again.
        cachedAbiShader = null;
        cachedAbiUniform = null;
        cachedModelMatrixUniform = null;
        cachedMaterialOffsetUniform = null;
        cachedAbiReady = false;
        cachedForeignShaderPack = false;
        requestVolumeMeshClear();
    }

    /** Drop one live debris mesh without waiting for the weak-key purge pass. */
    public static void releaseVolumeMesh(SculptDebrisEntity entity) {
        if (entity == null) return;
        // The cache is only changed on the render thread; other threads enqueue the removal to run
        // there.
        if (RenderSystem.isOnRenderThread()) {
            VOLUME_MESHES.remove(entity);
        } else {
            RenderSystem.recordRenderCall(() -> VOLUME_MESHES.remove(entity));
        }
    }

    /** Drop all volumetric render output for one level. */
    public static void releaseVolumeMeshesForLevel(Level level) {
        if (level == null) return;
        if (RenderSystem.isOnRenderThread()) {
            // Removes every mesh whose entity belongs to the given level, identified by reference;
            // the predicate also drops entries whose key reaches it as null.
            VOLUME_MESHES.removeIf(
                    entity -> entity == null || entity.level() == level);
        } else {
            RenderSystem.recordRenderCall(() -> VOLUME_MESHES.removeIf(
                    entity -> entity == null || entity.level() == level));
        }
    }

    /** Clears cached volume meshes now on the render thread, otherwise on the next render call. */
    public static void requestVolumeMeshClear() {
        // The flag is raised before dispatch, so a drain already queued, or the check at the top
        // of renderVolumetric, also performs the clear.
        clearVolumeMeshesRequested = true;
        if (RenderSystem.isOnRenderThread()) {
            drainRequestedVolumeMeshClear();
        } else {
            RenderSystem.recordRenderCall(SculptDebrisRenderer::drainRequestedVolumeMeshClear);
        }
    }

    private static void drainRequestedVolumeMeshClear() {
        // A drain that runs off the render thread re-queues itself instead of touching the cache.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(SculptDebrisRenderer::drainRequestedVolumeMeshClear);
            return;
        }
        // The flag is tested and then cleared, so several queued drains for one request clear the
        // cache only once.
        if (!clearVolumeMeshesRequested) return;
        clearVolumeMeshesRequested = false;
        VOLUME_MESHES.clear();
    }

    @Override
    public void render(SculptDebrisEntity entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // An empty data tag means there is nothing to draw in either mode.
        if (entity.getDataTag().isEmpty()) return;
        if (entity.isVolumetric()) {
            // Invisible volumetric debris returns without drawing anything, not even the bounds
            // box.
            if (!entity.isVolumetricVisible()) return;
            renderVolumetric(entity, partialTicks, pose, buffers, packedLight);
            return;
        }

        // Carved debris fades out; at alpha zero or below nothing is submitted.
        float alpha = entity.getFadeAlpha();
        if (alpha <= 0f) return;

        pose.pushPose();
        try {
            // Rotate around the center of the debris
            pose.translate(0, entity.getSize() / 2f, 0);

            pose.mulPose(Axis.XP.rotation(entity.getRotX()));
            pose.mulPose(Axis.YP.rotation(entity.getRotY()));
            pose.mulPose(Axis.ZP.rotation(entity.getRotZ()));

            pose.translate(0, -entity.getSize() / 2f, 0);

            BlockState state = entity.getOriginalState();
            Direction face = entity.getFace();
            TextureAtlasSprite sprite = getSprite(state, face);
            VertexConsumer vc = buffers.getBuffer(
                    RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));

            Matrix4f mat = pose.last().pose();
            Matrix3f nmat = pose.last().normal();
            // Alpha is truncated to 0..255; for example 0.5 gives 127.
            int alphaInt = (int)(alpha * 255);

            // Render carved 3D mesh
            renderCarvedMesh(vc, mat, nmat, entity, sprite, packedLight, alphaInt);
        } finally {
            pose.popPose();
        }
    }

    private void renderVolumetric(SculptDebrisEntity entity, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // A pending clear is drained before the cache lookup, so a mesh slated for clearing is not
        // reused in this frame.
        if (clearVolumeMeshesRequested) drainRequestedVolumeMeshClear();
        SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
        if (payload == null) return;

        // The signature folds in the settings that change material selection, so toggling any of
        // them produces a new key and a rebuild.
        int materialSignature = materialSelectionSignature(payload);
        // The 4-bit signature is rotated left by 41 and XORed in; for example signature 9 (0b1001)
        // lands on bits 41 and 44 of the key.
        long cacheKey = entity.volumetricCacheKey()
                ^ Long.rotateLeft(Integer.toUnsignedLong(materialSignature), 41);
        // When no mesh is returned for this entity and key, a new mesh is built from the payload.
        CachedVolumeMesh mesh = VOLUME_MESHES.get(entity, cacheKey);
        if (mesh == null) {
             // Release cached entries for entities no longer present before retaining the new mesh.
            VOLUME_MESHES.removeIf(candidate -> candidate.isRemoved()
                    || candidate.level() != entity.level());
             // Admit the mesh against its worst-case size before building it.
            long admittedUpperBound = retainedBytesUpperBound(payload.surfaceQuadCount());
            // If even the worst-case size does not fit the budget, the mesh is never built and the
            // entity draws as a bounds box.
            if (!VOLUME_MESHES.canFit(entity, admittedUpperBound)) {
                renderVolumetricBoundsFallback(entity, partialTick, pose, buffers,
                        packedLight, payload);
                recordRuntimeWitness(entity, payload, RUNTIME_WITNESS_BOUNDS);
                return;
            }
            mesh = buildVolumeMesh(payload);
            // The new mesh is discarded and closed when its quad count differs from the payload's
            // declared count, when its real size exceeds the admitted bound, or when the cache
            // refuses it; in each case the bounds box is drawn instead.
            if (mesh.sprites.length != payload.surfaceQuadCount()
                    || mesh.retainedBytes() > admittedUpperBound
                    || !VOLUME_MESHES.put(entity, cacheKey, mesh)) {
                mesh.close();
                renderVolumetricBoundsFallback(entity, partialTick, pose, buffers,
                        packedLight, payload);
                recordRuntimeWitness(entity, payload, RUNTIME_WITNESS_BOUNDS);
                return;
            }
        }
        // An empty mesh draws nothing, and so does a mesh whose array length disagrees with its
        // quad count; for example 10 quads need 10 * 4 * 17 = 680 floats.
        if (mesh.vertices.length == 0
                || mesh.vertices.length != mesh.sprites.length * 4 * VOLUME_VERTEX_STRIDE) return;

        // The camera position feeds the epoch check, which decides whether the encoded vertices
        // can be decoded without ambiguity from where the camera is.
        Vec3 cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The exact path needs the GPU blob field on, smoothing of all blocks and auto-smoothing
        // of opaque blocks off, a solid shader with all three custom uniforms and no shader pack,
        // and an unambiguous epoch range on every axis.
        boolean exactShaderReady = SmoothChunkMeshBuilder.USE_GPU_BLOB_FIELD
                && !SmoothTerrainHelper.smoothAllBlocks
                && !SmoothTerrainHelper.autoSmoothOpaqueBlocks
                && dynamicSurfaceShaderReady()
                && mesh.epochUnambiguous(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        boolean boundsFallback = false;

        pose.pushPose();
        try {
            // Interpolated rotation applied in Z, Y, X order; the bounds fallback applies the same
            // order, so the box matches the mesh orientation.
            pose.mulPose(Axis.ZP.rotation(entity.getRotZ(partialTick)));
            pose.mulPose(Axis.YP.rotation(entity.getRotY(partialTick)));
            pose.mulPose(Axis.XP.rotation(entity.getRotX(partialTick)));
            // The normal matrix rotates the quad centroids into world space for light lookups.
            Matrix3f normalMatrix = pose.last().normal();
            // Lights are refreshed before any upload, because uploads bake the per-quad light into
            // the VBO, and a changed lightRevision is what makes an existing VBO out of date.
            mesh.refreshQuadLights(entity, partialTick, normalMatrix, packedLight);
            // Each step runs only if the previous one succeeded: an exact VBO is built only when
            // the exact path is eligible, and drawn only when the build succeeded.
            boolean exactDrawn = exactShaderReady && mesh.abiVersion > 0 && mesh.hasExactQuads
                    && mesh.ensureExactVbo() && drawExactVolumeVbo(mesh, pose);
            if (exactDrawn) {
                recordRuntimeWitness(entity, payload, RUNTIME_WITNESS_EXACT);
                // The exact VBO holds only exact quads, so the other quads of a mixed mesh need
                // the fallback-only VBO; if that fails, the bounds box is drawn in addition to the
                // exact quads.
                if (mesh.hasFallbackQuads) {
                    if (mesh.ensureFallbackVbo(true)
                            && drawFallbackVolumeVbo(mesh, pose)) {
                        recordRuntimeWitness(entity, payload,
                                RUNTIME_WITNESS_FALLBACK);
                    } else {
                        boundsFallback = true;
                    }
                }
            } else if (mesh.ensureFallbackVbo(false)
                    && drawFallbackVolumeVbo(mesh, pose)) {
                // Reached when the exact path was not eligible or did not draw; the full fallback
                // VBO holds every quad, and building it closes any exact VBO.
                recordRuntimeWitness(entity, payload, RUNTIME_WITNESS_FALLBACK);
            } else {
                boundsFallback = true;
            }
        } finally {
            pose.popPose();
        }
        // The bounds box is drawn after popPose because renderVolumetricBoundsFallback pushes its
        // own rotation onto the pose.
        if (boundsFallback) {
            renderVolumetricBoundsFallback(entity, partialTick, pose, buffers, packedLight, payload);
            recordRuntimeWitness(entity, payload, RUNTIME_WITNESS_BOUNDS);
        }
    }

    /**
     * Draws the exact VBO with the solid render type's shader after setting the ABI version, model
     * matrix and material offset uniforms from the mesh. It returns false off the render thread,
     * without a VBO, or when the bound shader is not ready; any runtime or linkage error marks the
     * exact path failed and closes its VBO. The finally block restores neutral uniform values and
     * clears render state so that later solid draws do not inherit debris settings.
     */
    private static boolean drawExactVolumeVbo(CachedVolumeMesh mesh, PoseStack pose) {
        if (!RenderSystem.isOnRenderThread() || mesh.exactVbo == null) return false;
        RenderType renderType = RenderType.solid();
        boolean stateAttempted = false;
        Uniform abiUniform = null;
        Uniform modelUniform = null;
        Uniform materialOffsetUniform = null;
        try {
            // The flag is set before setup, so render state is cleared in finally even if
            // setupRenderState itself throws.
            stateAttempted = true;
            renderType.setupRenderState();
            ShaderInstance active = RenderSystem.getShader();
            // Readiness is checked again against the shader actually bound after setup, which can
            // differ from the solid shader checked in renderVolumetric.
            if (!activeDynamicSurfaceShaderReady(active)) return false;
            abiUniform = active.getUniform("SculptDebrisAbi");
            modelUniform = active.getUniform("SculptDebrisModelMat");
            materialOffsetUniform = active.getUniform("SculptDebrisMaterialOffset");
            if (abiUniform == null || modelUniform == null || materialOffsetUniform == null) {
                return false;
            }
            // The mesh's single resolved ABI version, 1 or 2, is uploaded; 0 never gets here
            // because renderVolumetric requires abiVersion > 0.
            abiUniform.set(mesh.abiVersion);
            modelUniform.set(pose.last().pose());
            materialOffsetUniform.set(
                    mesh.materialOffsetModuloX,
                    mesh.materialOffsetModuloY,
                    mesh.materialOffsetModuloZ);
            mesh.exactVbo.bind();
            // The draw uses model-view times pose, while the pose alone also goes to the
            // model-matrix uniform set above.
            Matrix4f modelView = DRAW_MODEL_VIEW
                    .set(RenderSystem.getModelViewMatrix())
                    .mul(pose.last().pose());
            long drawStart = PerfCounters.start();
            try {
                mesh.exactVbo.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), active);
            } finally {
                PerfCounters.end("sculpt_debris.vbo_draw", drawStart);
            }
            return true;
        } catch (RuntimeException | LinkageError incompatible) {
            // Mark the exact path failed and drop its VBO so the caller falls back.
            mesh.markExactVboFailed();
            mesh.closeExactVbo();
            return false;
        } finally {
            // The uniforms go back to 0, identity and a zero offset; each reset has its own try,
            // so one failing reset does not skip the others.
            if (abiUniform != null) try { abiUniform.set(0.0f); } catch (Throwable ignored) {}
            if (modelUniform != null) try { modelUniform.set(IDENTITY_MODEL); } catch (Throwable ignored) {}
            if (materialOffsetUniform != null) {
                try { materialOffsetUniform.set(0.0f, 0.0f, 0.0f); }
                catch (Throwable ignored) {}
            }
            try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
            if (stateAttempted) {
                try { renderType.clearRenderState(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Draws the fallback quads under the dedicated fallback shader. Any failure returns false
     * so the caller draws the opaque bounds instead.
     */
    private static boolean drawFallbackVolumeVbo(CachedVolumeMesh mesh, PoseStack pose) {
        // Same guards as the exact draw: render thread only, and a VBO must exist.
        if (!RenderSystem.isOnRenderThread() || mesh.fallbackVbo == null) return false;
        RenderType renderType = SculptDebrisFallbackPipeline.renderType();
        boolean stateAttempted = false;
        try {
            stateAttempted = true;
            renderType.setupRenderState();
            ShaderInstance active = RenderSystem.getShader();
            ShaderInstance expected = SculptDebrisFallbackPipeline.shader();
            // The fallback VBO is drawn only with the fallback pipeline's own shader instance. A
            // mismatch or a missing model uniform records the pipeline generation as rejected,
            // which blocks fallback uploads until the generation changes, and closes the VBO.
            if (active == null || expected == null || active != expected) {
                mesh.markFallbackProgramRejected(
                        SculptDebrisFallbackPipeline.generation());
                mesh.closeFallbackVbo();
                return false;
            }
            Uniform modelUniform = active.getUniform("SculptDebrisModelMat");
            if (modelUniform == null) {
                mesh.markFallbackProgramRejected(
                        SculptDebrisFallbackPipeline.generation());
                mesh.closeFallbackVbo();
                return false;
            }
            modelUniform.set(pose.last().pose());
            mesh.fallbackVbo.bind();
            Matrix4f modelView = DRAW_MODEL_VIEW
                    .set(RenderSystem.getModelViewMatrix())
                    .mul(pose.last().pose());
            long drawStart = PerfCounters.start();
            try {
                mesh.fallbackVbo.drawWithShader(
                        modelView, RenderSystem.getProjectionMatrix(), active);
            } finally {
                PerfCounters.end("sculpt_debris.vbo_fallback_draw", drawStart);
            }
            return true;
        } catch (RuntimeException | LinkageError incompatible) {
            // A runtime or linkage error during drawing is recorded against the current light
            // revision, so retrying follows the same policy as a failed upload.
            mesh.markFallbackVboFailed();
            mesh.closeFallbackVbo();
            return false;
        } finally {
            try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
            if (stateAttempted) {
                try { renderType.clearRenderState(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Meshes the payload block by block with SculptVolumeMesher.emitBlock. Each quad appends four
     * 17-float vertices plus one sprite and one ABI version, so the three lists stay parallel by
     * quad index. Payloads with indexed provenance replay their stored material per quad (ABI 2
     * when replayed); others pick a material face and encode the quad (ABI 1 when encodable). ABI
     * 0 quads can only be drawn by the fallback path.
     */
    private CachedVolumeMesh buildVolumeMesh(SculptDetachedVolumePayload payload) {
        int expectedQuads = payload.surfaceQuadCount();
        // Presize for the expected quad count.
        FloatArrayList vertices = new FloatArrayList(expectedQuads * 4 * VOLUME_VERTEX_STRIDE);
        // Example: 100 expected quads presize the vertex list to 100 * 4 * 17 = 6800 floats and
        // the sprite and ABI lists to 100.
        ObjectArrayList<TextureAtlasSprite> sprites = new ObjectArrayList<>(expectedQuads);
        IntArrayList abiVersions = new IntArrayList(expectedQuads);
        SculptDebrisSurfaceEncoding.EncodedVertex encoded =
                new SculptDebrisSurfaceEncoding.EncodedVertex();
        SmoothChunkMeshBuilder.DetachedMaterialQuad indexedMaterial =
                new SmoothChunkMeshBuilder.DetachedMaterialQuad();
        // Vertex positions are stored relative to the occupied center, so the pose rotation pivots
        // the debris around that center.
        float centerX = (float) payload.occupiedCenterX();
        float centerY = (float) payload.occupiedCenterY();
        float centerZ = (float) payload.occupiedCenterZ();

        // Origins go through fineOriginToBlock with a factor of 8, the same factor by which the
        // bounds fallback divides occupied coordinates.
        int originBlockX = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originX(), 8);
        int originBlockY = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originY(), 8);
        int originBlockZ = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originZ(), 8);
        // The section of the payload's middle block picks distance LOD; materialSelectionSignature
        // repeats this computation, so the cache key reflects the same choice made here.
        int centerSectionX = SectionPos.blockToSectionCoord(
                originBlockX + payload.blockSizeX() / 2);
        int centerSectionY = SectionPos.blockToSectionCoord(
                originBlockY + payload.blockSizeY() / 2);
        int centerSectionZ = SectionPos.blockToSectionCoord(
                originBlockZ + payload.blockSizeZ() / 2);
        boolean distanceLod = SmoothChunkMeshBuilder.materialDistLodForSection(
                centerSectionX, centerSectionY, centerSectionZ);
        // Distance LOD turns off both high detail and per-vertex material samples.
        boolean highDetail = SmoothTerrainManager.isSurfaceHighMode() && !distanceLod;
        boolean includeVertexSamples = !SmoothChunkMeshBuilder.MATERIAL_FACE_CENTER_ONLY
                && !distanceLod;
        boolean indexedProvenance = payload.surfaceProvenance().hasIndexedMaterials();
        // The replay is opened only for indexed provenance and closed by try-with-resources after
        // all blocks are meshed; a null resource is allowed and simply not closed.
        try (SmoothChunkMeshBuilder.DetachedMaterialReplay indexedReplay =
                indexedProvenance
                ? SmoothChunkMeshBuilder.beginDetachedMaterialReplay(
                        payload.surfaceProvenance(), payload.palette(), originBlockX, originBlockY, originBlockZ,
                        distanceLod)
                : null) {
            for (int blockZ = 0; blockZ < payload.blockSizeZ(); blockZ++) {
                for (int blockY = 0; blockY < payload.blockSizeY(); blockY++) {
                    for (int blockX = 0; blockX < payload.blockSizeX(); blockX++) {
                        // Final copies of the loop indices, captured by the quad callback below.
                        final int bx = blockX, by = blockY, bz = blockZ;
                        // The material is looked up once per block and shared by every quad that
                        // block emits.
                        BlockState state = payload.materialAtBlock(bx, by, bz);
                        SculptVolumeMesher.emitBlock(bx, by, bz, payload::sampleLocal,
                                (v0, v1, v2, v3, face) -> {
                            if (indexedProvenance) {
                                boolean replayed = indexedReplay != null
                                        && indexedReplay.replayQuad(state, face,
                                        v0, v1, v2, v3, indexedMaterial);
                                // Quads that can't be replayed use the plain atlas sprite on the fallback path.
                                TextureAtlasSprite sprite = replayed ? indexedMaterial.fallbackSprite
                                        : getSprite(state, face);
                                // Replayed quads get ABI 2 with the replayed vertex data; quads
                                // that were not replayed get ABI 0 and zeroed encoded floats.
                                int abiVersion = replayed ? 2 : 0;
                                sprites.add(sprite);
                                abiVersions.add(abiVersion);
                                appendVolumeVertex(vertices, v0, face, bx, by, bz,
                                        centerX, centerY, centerZ, abiVersion, 0,
                                        originBlockX, originBlockY, originBlockZ,
                                        replayed ? indexedMaterial.vertices[0] : null, encoded);
                                appendVolumeVertex(vertices, v1, face, bx, by, bz,
                                        centerX, centerY, centerZ, abiVersion, 0,
                                        originBlockX, originBlockY, originBlockZ,
                                        replayed ? indexedMaterial.vertices[1] : null, encoded);
                                appendVolumeVertex(vertices, v2, face, bx, by, bz,
                                        centerX, centerY, centerZ, abiVersion, 0,
                                        originBlockX, originBlockY, originBlockZ,
                                        replayed ? indexedMaterial.vertices[2] : null, encoded);
                                appendVolumeVertex(vertices, v3, face, bx, by, bz,
                                        centerX, centerY, centerZ, abiVersion, 0,
                                        originBlockX, originBlockY, originBlockZ,
                                        replayed ? indexedMaterial.vertices[3] : null, encoded);
                                return;
                            }
                            // Averages the four corners, where indices 0 to 2 are position and 3
                            // to 5 are normal, into one sample point and direction for
                            // material-face selection.
                            float avgX = (v0[0] + v1[0] + v2[0] + v3[0]) * 0.25f;
                            float avgY = (v0[1] + v1[1] + v2[1] + v3[1]) * 0.25f;
                            float avgZ = (v0[2] + v1[2] + v2[2] + v3[2]) * 0.25f;
                            float avgNx = (v0[3] + v1[3] + v2[3] + v3[3]) * 0.25f;
                            float avgNy = (v0[4] + v1[4] + v2[4] + v3[4]) * 0.25f;
                            float avgNz = (v0[5] + v1[5] + v2[5] + v3[5]) * 0.25f;
                            float normalLength = (float) Math.sqrt(
                                    avgNx * avgNx + avgNy * avgNy + avgNz * avgNz);
                             // Normalize the averaged normal when it isn't degenerate.
                            if (normalLength > 0.0001f) {
                                avgNx /= normalLength;
                                avgNy /= normalLength;
                                avgNz /= normalLength;
                            }
                            // The selected face may be null; the emitted face is then used for the
                            // sprite and the material id stays 0, which leaves the quad on the
                            // fallback path.
                            Direction materialFace = SmoothChunkMeshBuilder
                                    .selectUniformDebrisMaterialFace(
                                    payload.surfaceProvenance(), state, originBlockX, originBlockY,
                                    originBlockZ, originBlockX + avgX,
                                    originBlockY + avgY, originBlockZ + avgZ,
                                    avgNx, avgNy, avgNz, v0, v1, v2, v3,
                                    highDetail, includeVertexSamples);

                              // Use the v1 path only when every corner can be encoded and the
                              // GPU blob field is enabled; otherwise the quad stays on the fallback path.
                            TextureAtlasSprite sprite = getSprite(state,
                                    materialFace != null ? materialFace : face);
                            // Material id 0 means no exact encoding; a non-zero id is requested
                            // only when a face was selected and the GPU blob field is on.
                            int materialId = materialFace != null
                                    && SmoothChunkMeshBuilder.USE_GPU_BLOB_FIELD
                                    ? SurfaceBlobShaderTable.materialIdFor(sprite) : 0;
                            boolean quadEncodable = canEncodeVolumeVertex(materialId, v0)
                                    && canEncodeVolumeVertex(materialId, v1)
                                    && canEncodeVolumeVertex(materialId, v2)
                                    && canEncodeVolumeVertex(materialId, v3);
                            // One corner that cannot be encoded drops the whole quad to id 0, so
                            // all four vertices of a quad share one ABI version.
                            int effectiveMaterialId = quadEncodable ? materialId : 0;
                            // For an encodable quad, the id is registered against the texture
                            // family of this state and sprite.
                            if (effectiveMaterialId > 0) {
                                int familyId = SurfaceTextureVariantRegistry.familyId(
                                        state, sprite);
                                SurfaceBlobShaderTable.registerFamilyForMaterialId(
                                        effectiveMaterialId, familyId);
                            }
                            sprites.add(sprite);
                            abiVersions.add(effectiveMaterialId > 0 ? 1 : 0);
                            appendVolumeVertex(vertices, v0, face, bx, by, bz,
                                    centerX, centerY, centerZ, effectiveMaterialId > 0 ? 1 : 0,
                                    effectiveMaterialId, originBlockX, originBlockY, originBlockZ,
                                    null, encoded);
                            appendVolumeVertex(vertices, v1, face, bx, by, bz,
                                    centerX, centerY, centerZ, effectiveMaterialId > 0 ? 1 : 0,
                                    effectiveMaterialId, originBlockX, originBlockY, originBlockZ,
                                    null, encoded);
                            appendVolumeVertex(vertices, v2, face, bx, by, bz,
                                    centerX, centerY, centerZ, effectiveMaterialId > 0 ? 1 : 0,
                                    effectiveMaterialId, originBlockX, originBlockY, originBlockZ,
                                    null, encoded);
                            appendVolumeVertex(vertices, v3, face, bx, by, bz,
                                    centerX, centerY, centerZ, effectiveMaterialId > 0 ? 1 : 0,
                                    effectiveMaterialId, originBlockX, originBlockY, originBlockZ,
                                    null, encoded);
                        });
                    }
                }
            }
        }
        // Scans the per-quad versions; for example [1, 0, 1] sets both exact and fallback, and an
        // empty mesh leaves both false.
        int[] ids = abiVersions.toIntArray();
        boolean exact = false;
        boolean fallback = false;
        for (int id : ids) {
            exact |= id > 0;
            fallback |= id <= 0;
        }
        return new CachedVolumeMesh(vertices.toFloatArray(),
                sprites.toArray(new TextureAtlasSprite[0]), ids,
                originBlockX, originBlockY, originBlockZ,
                payload.blockSizeX(), payload.blockSizeY(), payload.blockSizeZ(),
                centerX, centerY, centerZ, exact, fallback);
    }

    /**
     * Example: 16384 quads give 32768 + 768 * 16384 = 12615680 bytes; a count of zero or anything
     * above 16384 returns Long.MAX_VALUE.
     */
    private static long retainedBytesUpperBound(int quadCount) {
        if (quadCount <= 0 || quadCount > 16384) {
            // An empty or oversized payload is never admitted and renders as bounds.
            return Long.MAX_VALUE;
        }
        return RETAINED_MESH_BASE_BYTES
                + RETAINED_MESH_BYTES_PER_QUAD * quadCount;
    }

    /**
     * Draws a cutout box over the payload's occupied range, placed relative to the same center as
     * the mesh, with the structural material's UP sprite on all six faces, opaque white and no
     * fade.
     */
    private void renderVolumetricBoundsFallback(SculptDebrisEntity entity, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight,
            SculptDetachedVolumePayload payload) {
         // Opaque box over the occupied bounds, used when the mesh can't be drawn.
        BlockState state = payload.structuralMaterial();
        TextureAtlasSprite sprite = getSprite(state, Direction.UP);
        VertexConsumer consumer = buffers.getBuffer(
                RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        float centerX = (float) payload.occupiedCenterX();
        float centerY = (float) payload.occupiedCenterY();
        float centerZ = (float) payload.occupiedCenterZ();
        // Occupied coordinates are divided by 8 and shifted by the center; for example
        // occupiedMinX 4 with centerX 1.5 gives 0.5 - 1.5 = -1.0.
        float minX = payload.occupiedMinX() / 8.0f - centerX;
        float minY = payload.occupiedMinY() / 8.0f - centerY;
        float minZ = payload.occupiedMinZ() / 8.0f - centerZ;
        float maxX = payload.occupiedMaxX() / 8.0f - centerX;
        float maxY = payload.occupiedMaxY() / 8.0f - centerY;
        float maxZ = payload.occupiedMaxZ() / 8.0f - centerZ;
        // An extent below 1/8 block is widened from its minimum, so a flat payload still shows a
        // box; for example min 0.2 and max 0.25 become 0.2 and 0.325.
        float minimumExtent = 0.125f;
        if (maxX - minX < minimumExtent) maxX = minX + minimumExtent;
        if (maxY - minY < minimumExtent) maxY = minY + minimumExtent;
        if (maxZ - minZ < minimumExtent) maxZ = minZ + minimumExtent;
        pose.pushPose();
        try {
            // Same interpolated rotation as the mesh path; normals use the resulting normal matrix.
            pose.mulPose(Axis.ZP.rotation(entity.getRotZ(partialTick)));
            pose.mulPose(Axis.YP.rotation(entity.getRotY(partialTick)));
            pose.mulPose(Axis.XP.rotation(entity.getRotX(partialTick)));
            Matrix4f matrix = pose.last().pose();
            Matrix3f normals = pose.last().normal();
            // Faces in order: up, down, north (-Z), south (+Z), west (-X), east (+X); each lists
            // its corners in the order that emitFallbackFace pairs with the sprite's uv corners.
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    0f, 1f, 0f, minX, maxY, minZ, minX, maxY, maxZ,
                    maxX, maxY, maxZ, maxX, maxY, minZ);
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    0f, -1f, 0f, minX, minY, minZ, maxX, minY, minZ,
                    maxX, minY, maxZ, minX, minY, maxZ);
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    0f, 0f, -1f, minX, minY, minZ, minX, maxY, minZ,
                    maxX, maxY, minZ, maxX, minY, minZ);
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    0f, 0f, 1f, minX, minY, maxZ, maxX, minY, maxZ,
                    maxX, maxY, maxZ, minX, maxY, maxZ);
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    -1f, 0f, 0f, minX, minY, minZ, minX, minY, maxZ,
                    minX, maxY, maxZ, minX, maxY, minZ);
            emitFallbackFace(consumer, matrix, normals, sprite, packedLight,
                    1f, 0f, 0f, maxX, minY, minZ, maxX, maxY, minZ,
                    maxX, maxY, maxZ, maxX, minY, maxZ);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Transforms the face normal once by the normal matrix, so all four vertices share it, and
     * maps the whole sprite onto the face: corner 0 to (U0, V0), 1 to (U0, V1), 2 to (U1, V1) and
     * 3 to (U1, V0).
     */
    private static void emitFallbackFace(VertexConsumer consumer, Matrix4f matrix,
            Matrix3f normalMatrix, TextureAtlasSprite sprite, int light,
            float nx, float ny, float nz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3) {
        float tx = normalMatrix.m00() * nx + normalMatrix.m10() * ny
                + normalMatrix.m20() * nz;
        float ty = normalMatrix.m01() * nx + normalMatrix.m11() * ny
                + normalMatrix.m21() * nz;
        float tz = normalMatrix.m02() * nx + normalMatrix.m12() * ny
                + normalMatrix.m22() * nz;
        emitFallbackVertex(consumer, matrix, light, tx, ty, tz, x0, y0, z0,
                sprite.getU0(), sprite.getV0());
        emitFallbackVertex(consumer, matrix, light, tx, ty, tz, x1, y1, z1,
                sprite.getU0(), sprite.getV1());
        emitFallbackVertex(consumer, matrix, light, tx, ty, tz, x2, y2, z2,
                sprite.getU1(), sprite.getV1());
        emitFallbackVertex(consumer, matrix, light, tx, ty, tz, x3, y3, z3,
                sprite.getU1(), sprite.getV0());
    }

    private static void emitFallbackVertex(VertexConsumer consumer, Matrix4f matrix, int light,
            float nx, float ny, float nz, float x, float y, float z, float u, float v) {
        // Opaque white with no overlay; the position is transformed by the consumer using the
        // given matrix.
        consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Requires at least 6 floats, because a vertex carries position and normal, and leaves the
     * range check on the position to the encoder.
     */
    private static boolean canEncodeVolumeVertex(int materialId, float[] vertex) {
        return vertex != null && vertex.length >= 6
                && SculptDebrisSurfaceEncoding.canEncodeVertex(
                materialId, vertex[0], vertex[1], vertex[2]);
    }

    private static void appendVolumeVertex(FloatArrayList out, float[] vertex, Direction face,
            int blockX, int blockY, int blockZ, float centerX, float centerY, float centerZ,
            int abiVersion, int materialId, int originBlockX, int originBlockY, int originBlockZ,
            SmoothChunkMeshBuilder.DetachedMaterialVertex indexed,
            SculptDebrisSurfaceEncoding.EncodedVertex encoded) {
         // Layout: position relative to the center, normal, face-local uv, then nine encoded floats.
        out.add(vertex[0] - centerX);
        out.add(vertex[1] - centerY);
        out.add(vertex[2] - centerZ);
        out.add(vertex[3]);
        out.add(vertex[4]);
        out.add(vertex[5]);
        // Face-local uv comes from the vertex offset inside its block, clamped to [0, 1]; for
        // example x 3.25 in block 3 gives 0.25, and a vertex on the far edge at 4.0 gives 1.0.
        float localX = clampUv(vertex[0] - blockX);
        float localY = clampUv(vertex[1] - blockY);
        float localZ = clampUv(vertex[2] - blockZ);
        // Picks two of the three local axes per face, flipping some so the fallback texture keeps
        // one orientation per face.
        switch (face) {
            case UP -> { out.add(localX); out.add(localZ); }
            case DOWN -> { out.add(localX); out.add(1f - localZ); }
            case NORTH -> { out.add(1f - localX); out.add(1f - localY); }
            case SOUTH -> { out.add(localX); out.add(1f - localY); }
            case EAST -> { out.add(1f - localZ); out.add(1f - localY); }
            case WEST -> { out.add(localZ); out.add(1f - localY); }
        }
        // ABI 2 copies the replayed values as they are and skips encoding.
        if (abiVersion == 2 && indexed != null) {
            out.add(indexed.packedU);
            out.add(indexed.packedV);
            out.add(indexed.packedNormalX);
            out.add(indexed.packedNormalY);
            out.add(indexed.packedNormalZ);
            out.add(indexed.colorR);
            out.add(indexed.colorG);
            out.add(indexed.colorB);
            out.add(indexed.colorA);
            return;
        }
        // Only ABI 1 is encoded here; ABI 0 and a failed encoding write nine zeros, so the stride
        // stays at 17 either way.
        boolean encodedOk = abiVersion == 1 && SculptDebrisSurfaceEncoding.encodeVertex(materialId,
                originBlockX, originBlockY, originBlockZ, vertex[0], vertex[1],
                vertex[2], vertex[3], vertex[4], vertex[5], encoded);
        out.add(encodedOk ? encoded.packedU : 0f);
        out.add(encodedOk ? encoded.packedV : 0f);
        out.add(encodedOk ? encoded.packedNormalX : 0f);
        out.add(encodedOk ? encoded.packedNormalY : 0f);
        out.add(encodedOk ? encoded.packedNormalZ : 0f);
        out.add(encodedOk ? encoded.colorR : 0f);
        out.add(encodedOk ? encoded.colorG : 0f);
        out.add(encodedOk ? 255f : 0f);
        out.add(encodedOk ? encoded.colorA : 0f);
    }

    /**
     * Limits a value to [0, 1].
     */
    private static float clampUv(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Reads the solid shader from GameRenderer and treats any runtime or linkage error, or a null
     * shader, as not ready; a probe runs only when the instance differs from the last one probed.
     */
    private static boolean dynamicSurfaceShaderReady() {
        ShaderInstance shader;
        try {
            GameRenderer gameRenderer = Minecraft.getInstance().gameRenderer;
            shader = GameRenderer.getRendertypeSolidShader();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
        if (shader == null) return false;
        if (shader != cachedAbiShader) probeDynamicSurfaceShader(shader);
        return cachedAbiReady && cachedAbiUniform != null && cachedModelMatrixUniform != null
                && cachedMaterialOffsetUniform != null && !cachedForeignShaderPack;
    }

    /**
     * Same readiness test as dynamicSurfaceShaderReady, applied to the shader actually bound for
     * the draw.
     */
    private static boolean activeDynamicSurfaceShaderReady(ShaderInstance shader) {
        if (shader == null) return false;
        if (shader != cachedAbiShader) probeDynamicSurfaceShader(shader);
        return cachedAbiReady && cachedAbiUniform != null && cachedModelMatrixUniform != null
                && cachedMaterialOffsetUniform != null && !cachedForeignShaderPack;
    }

    /**
     * Resets all cached probe results first, so a partial probe never leaves older uniforms
     * behind; readiness needs all three uniforms, and an active shader pack ends the probe before
     * any lookup.
     */
    private static void probeDynamicSurfaceShader(ShaderInstance shader) {
        cachedAbiShader = shader;
        cachedAbiUniform = null;
        cachedModelMatrixUniform = null;
        cachedMaterialOffsetUniform = null;
        cachedAbiReady = false;
        cachedForeignShaderPack = foreignShaderPackActive();
        if (cachedForeignShaderPack) return;
        try {
            Uniform abi = shader.getUniform("SculptDebrisAbi");
            Uniform model = shader.getUniform("SculptDebrisModelMat");
            Uniform materialOffset = shader.getUniform("SculptDebrisMaterialOffset");
            if (abi != null && model != null && materialOffset != null) {
                cachedAbiUniform = abi;
                cachedModelMatrixUniform = model;
                cachedMaterialOffsetUniform = materialOffset;
                cachedAbiReady = true;
            }
        } catch (RuntimeException | LinkageError incompatible) {
            cachedAbiUniform = null;
            cachedModelMatrixUniform = null;
            cachedMaterialOffsetUniform = null;
            cachedAbiReady = false;
        }
    }

    /**
     * Looks up two known class names of a shader-pack API without initializing them. A class that
     * is absent is skipped; a linkage error, a reflective error or a non-Boolean result counts as
     * a pack in use. Only when neither class exists is false returned.
     */
    private static boolean foreignShaderPackActive() {
        String[] apiNames = {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };
        for (String apiName : apiNames) {
            final Class<?> api;
            try {
                api = Class.forName(apiName, false,
                        SculptDebrisRenderer.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                continue;
            } catch (LinkageError broken) {
                return true;
            }
            try {
                Object instance = api.getMethod("getInstance").invoke(null);
                Object active = api.getMethod("isShaderPackInUse").invoke(instance);
                return !(active instanceof Boolean value) || value;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0 is high surface mode, bit 1 face-center-only sampling, bit 2 distance LOD for the
     * payload's middle section, bit 3 the GPU blob field; for example high mode with the blob
     * field on gives 1 | 8 = 9.
     */
    private static int materialSelectionSignature(SculptDetachedVolumePayload payload) {
        int originBlockX = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originX(), 8);
        int originBlockY = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originY(), 8);
        int originBlockZ = SculptDebrisSurfaceEncoding.fineOriginToBlock(payload.originZ(), 8);
        int sectionX = SectionPos.blockToSectionCoord(originBlockX + payload.blockSizeX() / 2);
        int sectionY = SectionPos.blockToSectionCoord(originBlockY + payload.blockSizeY() / 2);
        int sectionZ = SectionPos.blockToSectionCoord(originBlockZ + payload.blockSizeZ() / 2);
        int signature = SmoothTerrainManager.isSurfaceHighMode() ? 1 : 0;
        if (SmoothChunkMeshBuilder.MATERIAL_FACE_CENTER_ONLY) signature |= 1 << 1;
        if (SmoothChunkMeshBuilder.materialDistLodForSection(sectionX, sectionY, sectionZ)) {
            signature |= 1 << 2;
        }
        if (SmoothChunkMeshBuilder.USE_GPU_BLOB_FIELD) signature |= 1 << 3;
        return signature;
    }

    /**
     * Holds one built mesh: the flat vertex array, per-quad sprite, ABI version, light and
     * centroid, plus the exact and fallback VBOs built from them. Uploads are stamped with the
     * light revision, so a VBO is rebuilt only after a light change, and a failure blocks retries
     * as decided by SculptDebrisVboRefreshPolicy. The cache owns each instance; close releases
     * both VBOs and makes the ensure methods return false.
     */
    private static final class CachedVolumeMesh {
        private final float[] vertices;
        private final TextureAtlasSprite[] sprites;
        private final int[] abiVersions;
        private final int originBlockX;
        private final int originBlockY;
        private final int originBlockZ;
        private final int blockSizeX;
        private final int blockSizeY;
        private final int blockSizeZ;
        private final float centerX;
        private final float centerY;
        private final float centerZ;
        /**
         * The one non-zero ABI version shared by all exact quads, or 0 when there are none or
         * their versions differ.
         */
        private final int abiVersion;
        private final float materialOffsetModuloX;
        private final float materialOffsetModuloY;
        private final float materialOffsetModuloZ;
        private final boolean hasExactQuads;
        private final boolean hasFallbackQuads;
        private final int exactQuadCount;
        /**
         * Packed light per quad, written by refreshQuadLights and baked into every VBO upload.
         */
        private final int[] quadLights;
        private final float[] quadCentroids;
        /**
         * Per-refresh memo from block key to light; the default -1 marks a miss, because packed
         * light values are not negative.
         */
        private final Long2IntOpenHashMap lightByBlock;
        private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        /**
         * Signature of the inputs at the last light refresh; Long.MIN_VALUE means no refresh has
         * happened yet.
         */
        private long lightCacheSignature = Long.MIN_VALUE;
        /**
         * Advanced through the policy whenever a refresh changes at least one quad's light.
         */
        private long lightRevision;
        /**
         * Light revision at the last successful exact upload; Long.MIN_VALUE means nothing is
         * uploaded.
         */
        private long uploadedLightRevision = Long.MIN_VALUE;
        private long exactFailedLightRevision = Long.MIN_VALUE;
        private boolean exactUploadFailed;
        private VertexBuffer exactVbo;
        private long fallbackUploadedLightRevision = Long.MIN_VALUE;
        private long fallbackFailedLightRevision = Long.MIN_VALUE;
        /**
         * Records whether the failed fallback upload was the fallback-only variant, so a failure
         * of one variant does not block the other.
         */
        private boolean fallbackFailedOnly;
        private boolean fallbackUploadFailed;
        private VertexBuffer fallbackVbo;
        /**
         * True when the current fallback VBO holds only the non-exact quads rather than the whole
         * mesh.
         */
        private boolean fallbackVboOnly;
        /**
         * Fallback pipeline generation whose shader was rejected; uploads stay blocked while the
         * pipeline reports this generation.
         */
        private long fallbackRejectedProgramGeneration = Long.MIN_VALUE;
        private boolean closed;

        private CachedVolumeMesh(float[] vertices, TextureAtlasSprite[] sprites, int[] abiVersions,
                int originBlockX, int originBlockY, int originBlockZ,
                int blockSizeX, int blockSizeY, int blockSizeZ,
                float centerX, float centerY, float centerZ,
                boolean hasExactQuads, boolean hasFallbackQuads) {
            this.vertices = vertices;
            this.sprites = sprites;
            this.abiVersions = abiVersions;
            this.originBlockX = originBlockX;
            this.originBlockY = originBlockY;
            this.originBlockZ = originBlockZ;
            this.blockSizeX = blockSizeX;
            this.blockSizeY = blockSizeY;
            this.blockSizeZ = blockSizeZ;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            int resolvedAbi = 0;
            boolean mixedAbi = false;
            // Resolves a single version from the non-zero entries; for example [0, 1, 1] gives 1,
            // and [1, 2] is mixed and gives 0.
            for (int candidate : abiVersions) {
                if (candidate <= 0) continue;
                if (resolvedAbi == 0) resolvedAbi = candidate;
                else if (resolvedAbi != candidate) mixedAbi = true;
            }
             // Mixed exact ABI versions disable the exact path; the mesh then draws as fallback.
            this.abiVersion = mixedAbi ? 0 : resolvedAbi;
             // Reduce the world origin modulo 840 blocks so the offset stays small as a float.
            this.materialOffsetModuloX = Math.floorMod(originBlockX, 840) + centerX;
            // Each axis uses the same reduction; for example an origin of -5 becomes 835 and 845
            // becomes 5, before the float center is added.
            this.materialOffsetModuloY = Math.floorMod(originBlockY, 840) + centerY;
            this.materialOffsetModuloZ = Math.floorMod(originBlockZ, 840) + centerZ;
            this.hasExactQuads = hasExactQuads;
            this.hasFallbackQuads = hasFallbackQuads;
            int exactCount = 0;
            for (int candidate : abiVersions) if (candidate > 0) exactCount++;
            this.exactQuadCount = exactCount;
            this.quadLights = new int[sprites.length];
            this.quadCentroids = new float[sprites.length * 3];
            // Each centroid averages the four center-relative vertex positions, read at a stride
            // of 17 floats.
            for (int quad = 0; quad < sprites.length; quad++) {
                int vertexBase = quad * 4 * VOLUME_VERTEX_STRIDE;
                int centroidBase = quad * 3;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int source = vertexBase + vertex * VOLUME_VERTEX_STRIDE;
                    quadCentroids[centroidBase] += vertices[source] * 0.25f;
                    quadCentroids[centroidBase + 1] += vertices[source + 1] * 0.25f;
                    quadCentroids[centroidBase + 2] += vertices[source + 2] * 0.25f;
                }
            }
             // Sized between 16 entries and the per-refresh query cap.
            this.lightByBlock =
                    new Long2IntOpenHashMap(Math.max(16, Math.min(MAX_LIGHT_QUERIES_PER_REFRESH,
                            sprites.length)));
            this.lightByBlock.defaultReturnValue(-1);
        }

        /**
         * Estimates the heap arrays plus both possible VBOs: 4 KiB overhead, 8 bytes per sprite
         * reference, the light memo's table of long keys and int values, and for each VBO four
         * vertices and six 4-byte indices per quad.
         */
        private long retainedBytes() {
            int expectedMapEntries = Math.max(16, Math.min(MAX_LIGHT_QUERIES_PER_REFRESH,
                    sprites.length));
            // The memo table is sized to the power of two at or above entries / 0.75; for example
            // 100 quads give 100 entries, 134 required slots and a table of 256.
            int tableSize = 1;
             // Match fastutil's constructor sizing for the load factor used above.
            int required = (int) Math.ceil(expectedMapEntries / 0.75);
            while (tableSize < required) tableSize <<= 1;
            return 4L * 1024L
                    + (long) vertices.length * Float.BYTES
                    + (long) sprites.length * 8L
                    + (long) abiVersions.length * Integer.BYTES
                    + (long) quadLights.length * Integer.BYTES
                    + (long) quadCentroids.length * Float.BYTES
                    + (long) tableSize * (Long.BYTES + Integer.BYTES)
                    + (long) exactQuadCount * 4L * RenderType.solid().format().getVertexSize()
                    + (long) exactQuadCount * 6L * 4L
                    + (long) sprites.length * 4L
                            * SculptDebrisFallbackPipeline.renderType().format().getVertexSize()
                    + (long) sprites.length * 6L * 4L;
        }

        /**
         * Builds or reuses the exact VBO. It reuses it when the light revision is unchanged,
         * refuses after a failure unless the policy allows a retry, and otherwise rebuilds from
         * the exact quads only with their current per-quad light. Success clears the failure
         * record; any failure records the current light revision.
         */
        private boolean ensureExactVbo() {
            if (closed || exactQuadCount <= 0 || !RenderSystem.isOnRenderThread()) return false;
            if (exactVbo == null && !SculptDebrisVboRefreshPolicy.mayRetryAfterFailure(
                    exactUploadFailed, exactFailedLightRevision, lightRevision)) {
                return false;
            }
            if (!SculptDebrisVboRefreshPolicy.needsUpload(exactVbo != null,
                    uploadedLightRevision, lightRevision)) return true;
            // A full-mesh fallback VBO also contains the exact quads, so it is closed; a
            // fallback-only VBO stays, because it pairs with the exact VBO.
            if (fallbackVbo != null && !fallbackVboOnly) closeFallbackVbo();
            closeExactVbo();
            RenderType renderType = RenderType.solid();
            // Staging size is the exact quad count times 4 vertices times the solid format's
            // vertex size; a product above the int range minus 4096 is rejected as a failure.
            long estimatedBytes = exactQuadCount * 4L * renderType.format().getVertexSize();
            if (estimatedBytes <= 0 || estimatedBytes > Integer.MAX_VALUE - 4096L) {
                 // Reject sizes that don't fit the int-sized staging buffer.
                exactFailedLightRevision = lightRevision;
                exactUploadFailed = true;
                return false;
            }
            long bakeStart = PerfCounters.start();
            // The staging buffer is at least 4096 bytes and is freed when the try block ends.
            try (ByteBufferBuilder backing = new ByteBufferBuilder((int) Math.max(4096L, estimatedBytes))) {
                BufferBuilder builder = new BufferBuilder(backing, renderType.mode(), renderType.format());
                 // Emit only the exact quads, lit with their current per-quad light.
                int offset = 0;
                for (int quad = 0; quad < sprites.length; quad++) {
                    int vertexAbi = abiVersions[quad];
                    // A quad goes into this VBO only if its version matches the mesh's resolved
                    // version.
                    boolean exact = vertexAbi > 0 && vertexAbi == abiVersion;
                    for (int vertex = 0; vertex < 4; vertex++) {
                        // All 17 floats are read even for skipped quads, so the offset stays
                        // aligned with the next vertex.
                        float x = vertices[offset++];
                        float y = vertices[offset++];
                        float z = vertices[offset++];
                        float localNx = vertices[offset++];
                        float localNy = vertices[offset++];
                        float localNz = vertices[offset++];
                         // Skip the face-local uv.
                        offset += 2;
                        float encodedU = vertices[offset++];
                        float encodedV = vertices[offset++];
                        float encodedNx = vertices[offset++];
                        float encodedNy = vertices[offset++];
                        float encodedNz = vertices[offset++];
                        int colorR = (int) vertices[offset++];
                        int colorG = (int) vertices[offset++];
                        int colorB = (int) vertices[offset++];
                        int colorA = (int) vertices[offset++];
                        if (!exact) continue;
                        // The encoded values travel in the color, uv and normal slots; the colors
                        // come back from floats truncated to int.
                        builder.addVertex(x, y, z)
                                .setColor(colorR, colorG, colorB, colorA)
                                .setUv(encodedU, encodedV)
                                .setLight(vertexAbi == 2
                                        ? SmoothChunkMeshBuilder.packDetachedSurfaceNormalInLight(
                                                lightForQuad(quad, 0), localNx, localNy, localNz)
                                        : lightForQuad(quad, 0) & 0x00FF00FF)
                                .setNormal(encodedNx, encodedNy, encodedNz);
                    }
                }
                boolean uploadedOk;
                // The built mesh data is closed after upload; a null result, meaning nothing was
                // built, is recorded as a failure.
                try (MeshData data = builder.build()) {
                    if (data == null) {
                        exactFailedLightRevision = lightRevision;
                        exactUploadFailed = true;
                        return false;
                    }
                    VertexBuffer uploaded = null;
                    // owned marks when the new buffer has been handed to exactVbo; if binding or
                    // upload throws first, finally closes it and exactVbo stays null.
                    boolean owned = false;
                    try {
                        uploaded = new VertexBuffer(VertexBuffer.Usage.STATIC);
                        uploaded.bind();
                        uploaded.upload(data);
                        exactVbo = uploaded;
                        uploadedLightRevision = lightRevision;
                        exactFailedLightRevision = Long.MIN_VALUE;
                        exactUploadFailed = false;
                        owned = true;
                        uploadedOk = true;
                    } finally {
                        try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
                        if (!owned && uploaded != null) {
                            try { uploaded.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
                return uploadedOk;
            } catch (RuntimeException | LinkageError failed) {
                exactFailedLightRevision = lightRevision;
                exactUploadFailed = true;
                closeExactVbo();
                return false;
            } finally {
                PerfCounters.end("sculpt_debris.vbo_upload", bakeStart);
            }
        }

        /**
         * Uploads the fallback VBO: only the non-exact quads when {@code fallbackOnly},
         * otherwise the whole mesh.
         */
        private boolean ensureFallbackVbo(boolean fallbackOnly) {
            // Builds or reuses the fallback VBO under the same revision and failure rules as the
            // exact VBO, except that a recorded failure or an existing VBO counts only for the
            // same variant.
            if (closed || !RenderSystem.isOnRenderThread()) return false;
            // A program rejected in this pipeline generation blocks every fallback upload until
            // the generation changes.
            if (!SculptDebrisVboRefreshPolicy.mayRetryRejectedProgram(
                    fallbackRejectedProgramGeneration,
                    SculptDebrisFallbackPipeline.generation())) return false;
            // Example: a mesh of 10 quads with 7 exact gives 3 quads in fallback-only mode and 10
            // in full mode.
            int quadCount = fallbackOnly ? sprites.length - exactQuadCount : sprites.length;
            // Returns true without uploading anything when the variant has no quads.
            if (quadCount <= 0) return true;
            // A recorded failure blocks the retry only when it was for the variant now requested.
            if (fallbackVbo == null && fallbackFailedOnly == fallbackOnly
                    && !SculptDebrisVboRefreshPolicy.mayRetryAfterFailure(
                    fallbackUploadFailed, fallbackFailedLightRevision, lightRevision)) return false;
            // An existing VBO of the same variant whose light revision is current is reused as it
            // is.
            if (fallbackVbo != null && fallbackVboOnly == fallbackOnly
                    && !SculptDebrisVboRefreshPolicy.needsUpload(true,
                    fallbackUploadedLightRevision, lightRevision)) return true;
             // A full fallback mesh replaces the exact VBO.
            if (!fallbackOnly) closeExactVbo();
            // Any other fallback VBO is replaced, so at most one fallback variant exists at a
            // time.
            closeFallbackVbo();
            RenderType renderType = SculptDebrisFallbackPipeline.renderType();
            long estimatedBytes = quadCount * 4L * renderType.format().getVertexSize();
            if (estimatedBytes <= 0 || estimatedBytes > Integer.MAX_VALUE - 4096L) {
                fallbackFailedLightRevision = lightRevision;
                fallbackFailedOnly = fallbackOnly;
                fallbackUploadFailed = true;
                return false;
            }
            long bakeStart = PerfCounters.start();
            try (ByteBufferBuilder backing =
                    new ByteBufferBuilder((int) Math.max(4096L, estimatedBytes))) {
                BufferBuilder builder =
                        new BufferBuilder(backing, renderType.mode(), renderType.format());
                int offset = 0;
                for (int quad = 0; quad < sprites.length; quad++) {
                    // Full mode emits every quad; fallback-only mode emits only quads with ABI 0
                    // or below.
                    boolean emit = !fallbackOnly || abiVersions[quad] <= 0;
                    TextureAtlasSprite sprite = sprites[quad];
                    for (int vertex = 0; vertex < 4; vertex++) {
                        float x = vertices[offset++];
                        float y = vertices[offset++];
                        float z = vertices[offset++];
                        float nx = vertices[offset++];
                        float ny = vertices[offset++];
                        float nz = vertices[offset++];
                        float u = vertices[offset++];
                        float v = vertices[offset++];
                        // Skips the nine encoded floats (17 - 8), which the fallback shader does
                        // not use.
                        offset += VOLUME_VERTEX_STRIDE - 8;
                        if (!emit) continue;
                         // Map the face-local uv into the sprite's atlas region.
                        builder.addVertex(x, y, z)
                                .setColor(255, 255, 255, 255)
                                .setUv(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u,
                                        sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(lightForQuad(quad, 0))
                                .setNormal(nx, ny, nz);
                    }
                }
                boolean uploadedOk;
                try (MeshData data = builder.build()) {
                    if (data == null) {
                        fallbackFailedLightRevision = lightRevision;
                        fallbackFailedOnly = fallbackOnly;
                        fallbackUploadFailed = true;
                        return false;
                    }
                    VertexBuffer uploaded = null;
                    boolean owned = false;
                    try {
                        uploaded = new VertexBuffer(VertexBuffer.Usage.STATIC);
                        uploaded.bind();
                        uploaded.upload(data);
                        fallbackVbo = uploaded;
                        fallbackVboOnly = fallbackOnly;
                        fallbackUploadedLightRevision = lightRevision;
                        fallbackFailedLightRevision = Long.MIN_VALUE;
                        fallbackUploadFailed = false;
                        owned = true;
                        uploadedOk = true;
                    } finally {
                        try { VertexBuffer.unbind(); } catch (Throwable ignored) {}
                        if (!owned && uploaded != null) {
                            try { uploaded.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
                return uploadedOk;
            } catch (RuntimeException | LinkageError failed) {
                fallbackFailedLightRevision = lightRevision;
                fallbackFailedOnly = fallbackOnly;
                fallbackUploadFailed = true;
                closeFallbackVbo();
                return false;
            } finally {
                PerfCounters.end("sculpt_debris.vbo_fallback_upload", bakeStart);
            }
        }

        /**
         * Resetting the uploaded revision makes the next ensureExactVbo call upload again instead
         * of reusing.
         */
        private void closeExactVbo() {
            VertexBuffer buffer = exactVbo;
            exactVbo = null;
            uploadedLightRevision = Long.MIN_VALUE;
            if (buffer != null) {
                try { buffer.close(); } catch (Throwable ignored) {}
            }
        }

        /**
         * Records a failure at the current light revision without closing; callers close the VBO
         * themselves.
         */
        private void markExactVboFailed() {
            exactFailedLightRevision = lightRevision;
            exactUploadFailed = true;
        }

        private void closeFallbackVbo() {
            VertexBuffer buffer = fallbackVbo;
            fallbackVbo = null;
            fallbackUploadedLightRevision = Long.MIN_VALUE;
            // Also clears the variant flag, so a later fallback VBO is judged only by its own
            // upload.
            fallbackVboOnly = false;
            if (buffer != null) {
                try { buffer.close(); } catch (Throwable ignored) {}
            }
        }

        private void markFallbackVboFailed() {
            fallbackFailedLightRevision = lightRevision;
            fallbackFailedOnly = fallbackVboOnly;
            fallbackUploadFailed = true;
        }

        /** Blocks fallback uploads until the fallback pipeline generation changes. */
        private void markFallbackProgramRejected(long programGeneration) {
            fallbackRejectedProgramGeneration = programGeneration;
        }

        /**
         * Idempotent; after closing, the ensure methods return false, so a closed mesh never
         * uploads again.
         */
        private void close() {
            if (closed) return;
            closed = true;
            closeExactVbo();
            closeFallbackVbo();
        }

        /**
         * Recomputes per-quad light only when a signature of the light epoch, the floored block
         * position, the raw rotation bits and the masked entity light changes. On a change, each
         * centroid is rotated by the given matrix, offset by the interpolated entity position and
         * floored to a block, and the light of that block is looked up once and memoized for the
         * rest of the refresh.
         */
        private void refreshQuadLights(SculptDebrisEntity entity, float partialTick,
                Matrix3f rotation, int fallbackLight) {
            boolean sleeping = entity.isVolumetricSleeping();
            long gameTime = entity.level().getGameTime();
            long lightEpoch = SculptDebrisSurfaceEncoding.lightRefreshEpoch(
                    gameTime, entity.getId(), sleeping);
            long signature = lightEpoch;
            signature = signature * 31L + BlockPos.asLong(Mth.floor(entity.getX()),
                    Mth.floor(entity.getY()), Mth.floor(entity.getZ()));
            signature = signature * 31L + Float.floatToRawIntBits(entity.getRotX());
            signature = signature * 31L + Float.floatToRawIntBits(entity.getRotY());
            signature = signature * 31L + Float.floatToRawIntBits(entity.getRotZ());
            // Masking with 0x00FF00FF keeps only the low byte of each 16-bit half, so other bits
            // of the packed light do not change the signature.
            signature = signature * 31L + (fallbackLight & 0x00FF00FF);
            if (signature == lightCacheSignature) return;
            lightCacheSignature = signature;
            // Lookups use the interpolated position, while the signature above uses the current
            // position and the non-interpolated rotation.
            double entityX = Mth.lerp(partialTick, entity.xo, entity.getX());
            double entityY = Mth.lerp(partialTick, entity.yo, entity.getY());
            double entityZ = Mth.lerp(partialTick, entity.zo, entity.getZ());
            lightByBlock.clear();
            int lightQueries = 0;
            boolean changed = false;
            for (int quad = 0; quad < quadLights.length; quad++) {
                int centroid = quad * 3;
                float localX = quadCentroids[centroid];
                float localY = quadCentroids[centroid + 1];
                float localZ = quadCentroids[centroid + 2];
                // Multiplies the center-relative centroid by the rotation matrix, in the same
                // row-and-column order as emitFallbackFace uses for normals.
                float rotatedX = rotation.m00() * localX + rotation.m10() * localY
                        + rotation.m20() * localZ;
                float rotatedY = rotation.m01() * localX + rotation.m11() * localY
                        + rotation.m21() * localZ;
                float rotatedZ = rotation.m02() * localX + rotation.m12() * localY
                        + rotation.m22() * localZ;
                int worldX = Mth.floor(entityX + rotatedX);
                int worldY = Mth.floor(entityY + rotatedY);
                int worldZ = Mth.floor(entityZ + rotatedZ);
                long blockKey = BlockPos.asLong(worldX, worldY, worldZ);
                // A result of -1 means this block has not been looked up during this refresh.
                int light = lightByBlock.get(blockKey);
                if (light < 0) {
                    // At most 1024 lookups and 1024 memo entries per refresh; beyond either limit
                    // quads take the entity's own light.
                    boolean cacheSlotAvailable =
                            lightByBlock.size() < MAX_LIGHT_QUERIES_PER_REFRESH;
                    if (cacheSlotAvailable && lightQueries < MAX_LIGHT_QUERIES_PER_REFRESH) {
                        lightQueries++;
                        lightPos.set(worldX, worldY, worldZ);
                        try {
                            // Blocks in chunks that are not loaded, and lookups that throw, also
                            // use the entity's light.
                            light = entity.level().hasChunkAt(lightPos)
                                    ? LevelRenderer.getLightColor(entity.level(), lightPos)
                                    : fallbackLight;
                        } catch (RuntimeException unavailable) { light = fallbackLight; }
                    } else {
                        // Over the cache or query cap: use the entity's own light.
                        light = fallbackLight;
                    }
                    // Capped results are not memoized once the memo is full, so the entry count
                    // never passes the limit.
                    if (cacheSlotAvailable) lightByBlock.put(blockKey, light);
                }
                if (quadLights[quad] != light) {
                    quadLights[quad] = light;
                    changed = true;
                }
            }
            // The revision advances only through the policy, and only uploads stamped with an
            // older revision are rebuilt.
            lightRevision = SculptDebrisVboRefreshPolicy.advanceLightRevision(lightRevision, changed);
        }

        /**
         * An index out of range returns the given fallback; every caller in this file passes 0.
         */
        private int lightForQuad(int quad, int fallbackLight) {
            return quad >= 0 && quad < quadLights.length ? quadLights[quad] : fallbackLight;
        }

        /**
         * Checks each axis separately, with a padding of -0.25 on the origin, against the camera
         * coordinate; all three axes must pass.
         */
        private boolean epochUnambiguous(double cameraX, double cameraY, double cameraZ) {
            return SculptDebrisSurfaceEncoding.epochRangeUnambiguous(
                    originBlockX, -0.25, blockSizeX, cameraX)
                    && SculptDebrisSurfaceEncoding.epochRangeUnambiguous(
                    originBlockY, -0.25, blockSizeY, cameraY)
                    && SculptDebrisSurfaceEncoding.epochRangeUnambiguous(
                    originBlockZ, -0.25, blockSizeZ, cameraZ);
        }
    }

    /**
     * Draws carved debris as a height field: regionW by regionH grid points spaced 1/16 block
     * apart, each raised by its delta, plus a bottom copy shifted down to a base plane. Only cells
     * with at least one displaced corner are drawn, and side walls appear only on borders where
     * the neighboring cell is undisplaced or missing.
     */
    private void renderCarvedMesh(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                  SculptDebrisEntity entity, TextureAtlasSprite sprite,
                                  int light, int alpha) {
        int regionW = entity.getRegionW();
        int regionH = entity.getRegionH();
        float[] deltas = entity.getDeltas();
        // A grid without width or height, or without deltas, draws nothing.
        if (regionW <= 0 || regionH <= 0 || deltas.length == 0) return;

        float cellSize = 0.0625f; // blockSize / 16 = 1/16 = 0.0625
        // Centers the grid on the origin; for example regionW 16 gives halfW 0.5, so the points
        // span about -0.5 to 0.5.
        float halfW = (regionW * cellSize) / 2f;
        float halfH = (regionH * cellSize) / 2f;

        // Find max delta for base plane position
        float maxDelta = 0f;
        // maxDelta starts at 0, so negative deltas never lower it; with a largest delta of 0.2 the
        // base plane is at -0.21, and each bottom point sits 0.21 below its top point.
        for (float d : deltas) if (d > maxDelta) maxDelta = d;

        // Base plane Y — slightly below the lowest carved point
        float baseY = -maxDelta - 0.01f;

        // Pre-compute vertex positions for top and bottom faces
        float[][] posTop = new float[regionW * regionH][3];
        // One position per grid point, indexed j * regionW + i, for both the top and the bottom
        // surface.
        float[][] posBot = new float[regionW * regionH][3];

        for (int j = 0; j < regionH; j++) {
            for (int i = 0; i < regionW; i++) {
                int idx = j * regionW + i;
                // Grid points past the end of the deltas array are treated as undisplaced.
                float delta = idx < deltas.length ? deltas[idx] : 0f;
                // Points sit at cell centers; for example i 0 with regionW 16 gives 0 - 0.5 +
                // 0.03125 = -0.46875.
                float x = i * cellSize - halfW + cellSize / 2f;
                float z = j * cellSize - halfH + cellSize / 2f;

                posTop[idx] = new float[]{x, delta, z};
                posBot[idx] = new float[]{x, baseY + delta, z};
            }
        }

        // UV mapping: only the first ~30% of the sprite
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float uRange = u1 - u0;
        float vRange = v1 - v0;

        // Corners below 0.001 count as undisplaced for drawing cells and deciding side walls.
        final float minDelta = 0.001f;

        // Render each quad in the region
        for (int j = 0; j < regionH - 1; j++) {
            // Cells lie between adjacent grid points, so a grid with W points across has W - 1
            // cells, and a single column or row draws nothing.
            for (int i = 0; i < regionW - 1; i++) {
                int i00 = j * regionW + i;
                int i10 = j * regionW + (i + 1);
                int i01 = (j + 1) * regionW + i;
                int i11 = (j + 1) * regionW + (i + 1);

                float d00 = i00 < deltas.length ? deltas[i00] : 0f;
                float d10 = i10 < deltas.length ? deltas[i10] : 0f;
                float d01 = i01 < deltas.length ? deltas[i01] : 0f;
                float d11 = i11 < deltas.length ? deltas[i11] : 0f;

                // Quad has any displaced vertex?
                boolean hasDisp = d00 >= minDelta || d10 >= minDelta
                    || d01 >= minDelta || d11 >= minDelta;
                if (!hasDisp) continue;

                // UV coordinates for this quad (only first 30% of the sprite)
                float uA = u0 + ((float)i / (regionW - 1)) * uRange * 0.3f;
                // Example: with regionW 11, cell i 0 spans u0 to u0 + 0.1 * 0.3 * uRange, which is
                // 3% of the sprite width.
                float uB = u0 + ((float)(i + 1) / (regionW - 1)) * uRange * 0.3f;
                float vA = v0 + ((float)j / (regionH - 1)) * vRange * 0.3f;
                float vB = v0 + ((float)(j + 1) / (regionH - 1)) * vRange * 0.3f;

                // Top face — display texture
                float[] t00 = posTop[i00], t10 = posTop[i10];
                float[] t01 = posTop[i01], t11 = posTop[i11];
                // The top normal is the normalized cross product of the edges from t00 to t10 and
                // from t00 to t11.
                float[] nTop = computeNormal(t00, t10, t11);
                putVertex(vc, mat, nmat, t00, uA, vA, nTop, light, alpha);
                putVertex(vc, mat, nmat, t01, uA, vB, nTop, light, alpha);
                putVertex(vc, mat, nmat, t11, uB, vB, nTop, light, alpha);
                putVertex(vc, mat, nmat, t10, uB, vA, nTop, light, alpha);

                // Bottom face
                float[] b00 = posBot[i00], b10 = posBot[i10];
                float[] b01 = posBot[i01], b11 = posBot[i11];
                // The bottom passes its points in reversed order (b00, b11, b10), so its normal
                // points opposite to the top's.
                float[] nBot = computeNormal(b00, b11, b10);
                putVertex(vc, mat, nmat, b00, uA, vA, nBot, light, alpha);
                putVertex(vc, mat, nmat, b10, uB, vA, nBot, light, alpha);
                putVertex(vc, mat, nmat, b11, uB, vB, nBot, light, alpha);
                putVertex(vc, mat, nmat, b01, uA, vB, nBot, light, alpha);

                // Side faces — applied to edges with NO neighbor on that side

                // Check neighbors: does quad to the left/right/front/back exist with displacement?
                boolean leftEmpty = (i == 0) || !quadHasDisp(deltas, regionW, i - 1, j, minDelta);
                boolean rightEmpty = (i == regionW - 2) || !quadHasDisp(deltas, regionW, i + 1, j, minDelta);
                boolean frontEmpty = (j == 0) || !quadHasDisp(deltas, regionW, i, j - 1, minDelta);
                boolean backEmpty = (j == regionH - 2) || !quadHasDisp(deltas, regionW, i, j + 1, minDelta);

                // Left side (west) — no left neighbor, so create a left face
                if (leftEmpty && (d00 >= minDelta || d01 >= minDelta)) {
                    // A wall is drawn only when at least one of the two corners on that edge is
                    // displaced.
                    renderSideEdge(vc, mat, nmat, t00, t01, b00, b01,
                        d00, d01, minDelta, -1, 0, sprite, light, alpha);
                }

                // Right side (east)
                if (rightEmpty && (d10 >= minDelta || d11 >= minDelta)) {
                    renderSideEdge(vc, mat, nmat, t11, t10, b11, b10,
                        d11, d10, minDelta, 1, 0, sprite, light, alpha);
                }

                // Front side (north)
                if (frontEmpty && (d00 >= minDelta || d10 >= minDelta)) {
                    renderSideEdge(vc, mat, nmat, t10, t00, b10, b00,
                        d10, d00, minDelta, 0, -1, sprite, light, alpha);
                }

                // Back side (south)
                if (backEmpty && (d01 >= minDelta || d11 >= minDelta)) {
                    renderSideEdge(vc, mat, nmat, t01, t11, b01, b11,
                        d01, d11, minDelta, 0, 1, sprite, light, alpha);
                }
            }
        }
    }

    /**
     * Applies the same displaced-corner test as the main loop to cell (i, j); corners past the end
     * of the deltas array read as 0.
     */
    private boolean quadHasDisp(float[] deltas, int regionW, int i, int j, float minDelta) {
        int i00 = j * regionW + i;
        int i10 = j * regionW + (i + 1);
        int i01 = (j + 1) * regionW + i;
        int i11 = (j + 1) * regionW + (i + 1);
        float d00 = i00 < deltas.length ? deltas[i00] : 0f;
        float d10 = i10 < deltas.length ? deltas[i10] : 0f;
        float d01 = i01 < deltas.length ? deltas[i01] : 0f;
        float d11 = i11 < deltas.length ? deltas[i11] : 0f;
        return d00 >= minDelta || d10 >= minDelta || d01 >= minDelta || d11 >= minDelta;
    }

    /**
     * Draws the wall between a top edge and its bottom edge using the first 20% of the sprite.
     * When both ends are displaced the wall is a full quad; when only one end is, it tapers to a
     * triangle by repeating a midpoint vertex as the fourth vertex.
     */
    private void renderSideEdge(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                float[] t0, float[] t1, float[] b0, float[] b1,
                                float delta0, float delta1, float minDelta,
                                float nx, float nz,
                                TextureAtlasSprite sprite, int light, int alpha) {
        // The wall normal is horizontal, given by nx and nz.
        float[] normal = {nx, 0, nz};
        float u0 = sprite.getU0();
        // u1 and v1 cover 20% of the sprite's width and height, starting at its first corner.
        float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * 0.2f;
        float v0 = sprite.getV0();
        float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * 0.2f;
        float uMid = (u0 + u1) / 2f;
        float vMid = (v0 + v1) / 2f;

        if (delta0 >= minDelta && delta1 >= minDelta) {
            // Full side face — top edge to bottom edge
            putVertex(vc, mat, nmat, t0, u0, v0, normal, light, alpha);
            putVertex(vc, mat, nmat, b0, u0, v1, normal, light, alpha);
            putVertex(vc, mat, nmat, b1, u1, v1, normal, light, alpha);
            putVertex(vc, mat, nmat, t1, u1, v0, normal, light, alpha);
        } else if (delta0 >= minDelta) {
            // Half side — taper to the midpoint of the t1-b1 edge
            float[] mid = {t1[0], (t1[1] + b1[1]) / 2f, t1[2]};
            // Tapers toward the undisplaced end, which meets the wall at the point halfway between
            // its top and bottom.
            putVertex(vc, mat, nmat, t0, u0, v0, normal, light, alpha);
            putVertex(vc, mat, nmat, b0, u0, v1, normal, light, alpha);
            putVertex(vc, mat, nmat, mid, uMid, vMid, normal, light, alpha); putVertex(vc, mat, nmat, mid, uMid, vMid, normal, light, alpha); // degenerate
        } else if (delta1 >= minDelta) {
            // Half side — taper to the midpoint of the t0-b0 edge
            float[] mid = {t0[0], (t0[1] + b0[1]) / 2f, t0[2]};
            // The mirrored taper: the midpoint now replaces the t0-b0 end, so the triangle's full
            // edge is at t1 and b1.
            putVertex(vc, mat, nmat, mid, uMid, vMid, normal, light, alpha); putVertex(vc, mat, nmat, mid, uMid, vMid, normal, light, alpha); // degenerate
            putVertex(vc, mat, nmat, b1, u1, v1, normal, light, alpha);
            putVertex(vc, mat, nmat, t1, u1, v0, normal, light, alpha);
        }
    }

    /**
     * Returns the normalized cross product of (p1 - p0) and (p2 - p0); a length below 1e-6 returns
     * straight up.
     */
    private float[] computeNormal(float[] p0, float[] p1, float[] p2) {
        float ux = p1[0] - p0[0];
        float uy = p1[1] - p0[1];
        float uz = p1[2] - p0[2];
        float vx = p2[0] - p0[0];
        float vy = p2[1] - p0[1];
        float vz = p2[2] - p0[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate or collinear triangle, such as one on a completely flat patch, uses the up
        // vector.
        if (len < 1e-6f) return new float[]{0, 1, 0};
        return new float[]{nx / len, ny / len, nz / len};
    }

    /**
     * Transforms the normal by the normal matrix here, while the consumer transforms the position
     * by mat; the color is white with the given alpha.
     */
    private void putVertex(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                           float[] p, float u, float v, float[] n, int light, int alpha) {
        // Computes the product of the normal matrix and the normal by rows m0x, m1x and m2x.
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];
        vc.addVertex(mat, p[0], p[1], p[2])
            .setColor(255, 255, 255, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(tnx, tny, tnz);
    }

    /**
     * Uses the canonical sprite for this state and face, or the block atlas's stone texture when
     * there is none.
     */
    private TextureAtlasSprite getSprite(BlockState state, Direction face) {
        TextureAtlasSprite sprite = SmoothChunkMeshBuilder.getCanonicalSprite(state, face);
        return sprite != null ? sprite
            : Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/stone"));
    }

    @Override
    public ResourceLocation getTextureLocation(SculptDebrisEntity entity) {
        // Both draw modes sample the block atlas, so it is the texture for every debris entity.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
