package com.draritix.objanim.client.render;

import com.draritix.objanim.common.honey.HoneyWobbleManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * Immersive honey block renderer with liquid-like wobble.
 * Features:
 * - Entity wrap physics with real-time deformation
 * - Multi-axis stretch and squash
 * - Sinking effect when entities move through honey
 * - Flowing honey texture animation
 * - Smooth ambient wobble when idle
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class HoneyBlockRenderer {

    private static final ResourceLocation HONEY_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/honey_block_top");
    
    private static final ResourceLocation HONEY_SIDE_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/honey_block_side");

    // Grid resolution for cube surface
    private static final int GRID_SIZE = 5;
    private static final float BEVEL_AMOUNT = 0.08f;
    
    // Vertex positions for the deformable cube surface
    private static float[][][] CUBE_VERTICES;  // [face][index][xyz]
    private static float[][][] CUBE_NORMALS;   // [face][index][xyz]
    private static float[][][] CUBE_UVS;       // [face][index][xy]

    // Ambient animation settings
    private static final float AMBIENT_WOBBLE_SPEED = 0.04f;
    private static final float AMBIENT_WOBBLE_INTENSITY = 0.008f;
    private static final float FLOW_ANIMATION_SPEED = 0.02f;

    // Honey color
    private static final int COLOR_R = 235;
    private static final int COLOR_G = 175;
    private static final int COLOR_B = 50;
    private static final int COLOR_A = 210;

    private static final Set<BlockPos> HONEY_POSITIONS = ConcurrentHashMap.newKeySet();

    public static void notifyBlockChange(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        // A mutable position passed in could change later and corrupt the set's hashing, so an
        // immutable copy is stored.
        BlockPos immutable = pos.immutable();
        if (newState.is(Blocks.HONEY_BLOCK)) {
            HONEY_POSITIONS.add(immutable);
        } else if (oldState != null && oldState.is(Blocks.HONEY_BLOCK)) {
            HONEY_POSITIONS.remove(immutable);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // The cache only feeds the client renderer; server-side chunk events are ignored.
        if (!event.getLevel().isClientSide()) return;
        ChunkAccess chunk = event.getChunk();
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSection();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();

        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            if (section == null || section.hasOnlyAir()) continue;
            // A false result proves the section holds no honey and skips 4096 reads; a true result
            // may be a false positive, hence the full scan.
            if (!section.maybeHas(state -> state.is(Blocks.HONEY_BLOCK))) continue;
            // Section index to block Y; for example minSection -4 and s = 0 give -64.
            int baseY = (minSectionY + s) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (section.getBlockState(x, y, z).is(Blocks.HONEY_BLOCK)) {
                            HONEY_POSITIONS.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().isClientSide()) return;
        ChunkPos cp = event.getChunk().getPos();
        // The arithmetic shift floors for negatives, so x = -1 maps to chunk -1, matching
        // ChunkPos. removeIf scans the whole set on every unload.
        HONEY_POSITIONS.removeIf(pos -> (pos.getX() >> 4) == cp.x && (pos.getZ() >> 4) == cp.z);
    }

    public static void clearCache() {
        HONEY_POSITIONS.clear();
    }

    static {
        // Static initialisers run in textual order; this only touches compile-time constants and
        // the arrays declared above, since fields declared further down still hold defaults at
        // this point.
        generateRoundedCube();
    }

    private static void generateRoundedCube() {
        // With GRID_SIZE 5 this is 6 * 6 = 36 vertices and 25 quads per face.
        int vertsPerFace = (GRID_SIZE + 1) * (GRID_SIZE + 1);
        CUBE_VERTICES = new float[6][vertsPerFace][3];
        CUBE_NORMALS = new float[6][vertsPerFace][3];
        CUBE_UVS = new float[6][vertsPerFace][2];

        float[][] faceNormals = {
            {0, 0, -1},   // FRONT
            {0, 0, 1},    // BACK
            {-1, 0, 0},   // LEFT
            {1, 0, 0},    // RIGHT
            {0, 1, 0},    // TOP
            {0, -1, 0}    // BOTTOM
        };

        for (int face = 0; face < 6; face++) {
            float nx = faceNormals[face][0];
            float ny = faceNormals[face][1];
            float nz = faceNormals[face][2];

            int idx = 0;
            // Vertices are stored row-major, idx = gy * (GRID_SIZE + 1) + gx; renderFace computes
            // its quad corners with the same layout.
            for (int gy = 0; gy <= GRID_SIZE; gy++) {
                for (int gx = 0; gx <= GRID_SIZE; gx++) {
                    float u = (float) gx / GRID_SIZE;
                    float v = (float) gy / GRID_SIZE;

                    float[] pos = getFacePosition(face, u, v);
                    pos = applyBevel(pos);

                    CUBE_VERTICES[face][idx][0] = pos[0];
                    CUBE_VERTICES[face][idx][1] = pos[1];
                    CUBE_VERTICES[face][idx][2] = pos[2];

                    float[] normal = calculateBeveledNormal(pos, nx, ny, nz);
                    CUBE_NORMALS[face][idx][0] = normal[0];
                    CUBE_NORMALS[face][idx][1] = normal[1];
                    CUBE_NORMALS[face][idx][2] = normal[2];

                    CUBE_UVS[face][idx][0] = u;
                    CUBE_UVS[face][idx][1] = v;
                    idx++;
                }
            }
        }
    }

    private static float[] getFacePosition(int face, float u, float v) {
        float x = 0, y = 0, z = 0;
        switch (face) {
            case 0 -> { x = u; y = v; z = 0; }      // FRONT
            case 1 -> { x = 1f - u; y = v; z = 1f; } // BACK
            case 2 -> { x = 0; y = v; z = u; }       // LEFT
            case 3 -> { x = 1f; y = v; z = 1f - u; } // RIGHT
            case 4 -> { x = u; y = 1f; z = v; }      // TOP
            case 5 -> { x = u; y = 0; z = 1f - v; }  // BOTTOM
        }
        return new float[]{x, y, z};
    }

    private static float[] applyBevel(float[] pos) {
        float x = pos[0], y = pos[1], z = pos[2];
        float cx = 0.5f, cy = 0.5f, cz = 0.5f;

        float dx = x - cx, dy = y - cy, dz = z - cz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Distance from the cube centre to a corner, sqrt(3) / 2. cornerFactor then runs from
        // about 0.33 at a face centre to 1 at a corner.
        float maxDist = 0.866f;
        float cornerFactor = dist / maxDist;
        cornerFactor *= cornerFactor;

        if (dist > 0.01f) {
            float sphereRadius = 0.46f;
            // Corner: 0.46 + (0.866 - 0.46) * (1 - 0.16) = 0.801, pulled in from 0.866. Face
            // centre: 0.46 + 0.04 * 0.947 = 0.498, almost unchanged.
            float targetDist = sphereRadius + (dist - sphereRadius) * (1f - cornerFactor * BEVEL_AMOUNT * 2);
            float scale = targetDist / dist;
            x = cx + dx * scale;
            y = cy + dy * scale;
            z = cz + dz * scale;
        }

        return new float[]{x, y, z};
    }

    private static float[] calculateBeveledNormal(float[] pos, float nx, float ny, float nz) {
        float cx = 0.5f, cy = 0.5f, cz = 0.5f;
        float dx = pos[0] - cx, dy = pos[1] - cy, dz = pos[2] - cz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        if (dist < 0.01f) return new float[]{nx, ny, nz};

        float rx = dx / dist, ry = dy / dist, rz = dz / dist;
        float cornerFactor = dist / 0.866f;
        // The radial share of the normal is at most BEVEL_AMOUNT; with post-bevel corner positions
        // it is about (0.801 / 0.866)^2 * 0.08 = 0.068.
        cornerFactor = cornerFactor * cornerFactor * BEVEL_AMOUNT;

        float blendNx = nx * (1 - cornerFactor) + rx * cornerFactor;
        float blendNy = ny * (1 - cornerFactor) + ry * cornerFactor;
        float blendNz = nz * (1 - cornerFactor) + rz * cornerFactor;

        float len = (float) Math.sqrt(blendNx * blendNx + blendNy * blendNy + blendNz * blendNz);
        if (len > 0.01f) {
            blendNx /= len;
            blendNy /= len;
            blendNz /= len;
        }

        return new float[]{blendNx, blendNy, blendNz};
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || mc.player == null) return;

        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(HONEY_TEXTURE);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));

        // All honey is drawn at full brightness whatever the world light is.
        int packedLight = LightTexture.FULL_BRIGHT;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Game time in ticks plus the partial tick keeps the animation smooth between ticks; 1000
        // ticks give 40 units.
        float globalTime = ((mc.level.getGameTime() + partialTick) * AMBIENT_WOBBLE_SPEED);

        for (BlockPos pos : HONEY_POSITIONS) {
            double distSq = pos.distToCenterSqr(cameraPos);
            // 2304 = 48 * 48, so only blocks whose centre is within 48 blocks of the camera are
            // drawn.
            if (distSq > 2304.0) continue;

            if (!level.getBlockState(pos).is(Blocks.HONEY_BLOCK)) {
                // Removing from a ConcurrentHashMap key set during iteration is allowed and does
                // not throw; stale positions are pruned here lazily.
                HONEY_POSITIONS.remove(pos);
                continue;
            }

            HoneyWobbleManager.HoneyWobbleState wobbleState = HoneyWobbleManager.getWobbleState(pos);

            // Idle blocks are deformed CPU-side and are identical for every block
            // (no entity brings them into motion). Baking them into a shared VBO
            // and drawing it per block with only a translation keeps large
            // concentrations of resting blocks off the per-quad-upload hot path.
            if (OPT_IDLE_VBO && isIdle(wobbleState)) {
                IDLE_DRAW_LIST.add(pos);
                continue;
            }

            // Active block: per-frame immediate-mode path (deformation depends
            // on live entity motion, so the mesh cannot be cached).
            renderHoneyBlock(poseStack, consumer, sprite, pos, cameraPos, wobbleState, globalTime, packedLight);
        }

        // Flush the deformed blocks once.
        bufferSource.endBatch();

        // Shared-mesh path for the resting blocks. Isolated try/catch: if anything in the
        // VBO route misbehaves, we fall back to the per-block path so the honey never
        // silently disappears and no exception reaches the render loop.
        if (!IDLE_DRAW_LIST.isEmpty()) {
            drawIdleBlocks(poseStack, sprite, cameraPos, globalTime, packedLight, consumer, bufferSource);
            // The list is static and reused, so it must be emptied after each frame's draw.
            IDLE_DRAW_LIST.clear();
        }
    }

    // ===== shared-mesh idle path ============================================

    /**
     * True when the block is at rest. That state is a pure function of vertex
     * position + global time (every per-vertex term keys off vertex position or
     * absolute time, never off the block), so all idle blocks share one mesh.
     *
     * NOTE: keyed to the fields of {@link HoneyWobbleManager.HoneyWobbleState}
     * (wobbleIntensity, wrapIntensity, sinkDepth, stretchX/Z, flowSpeed).
     * A null state means nothing is animating.
     */
    private static boolean isIdle(HoneyWobbleManager.HoneyWobbleState s) {
        // The thresholds mirror the gates in deformVertexInto: wobble, wrap and sink effects only
        // run above 0.01, so at or below it they add nothing. Stretch and flow below 0.001 still
        // move a vertex slightly (stretch at most 0.001 * 0.3 = 0.0003 block), which the shared
        // mesh baked with zeros ignores.
        if (s == null) return true;
        return s.wobbleIntensity <= 0.01f
            && s.wrapIntensity <= 0.01f
            && s.sinkDepth <= 0.01f
            && Math.abs(s.stretchX) < 0.001f
            && Math.abs(s.stretchZ) < 0.001f
            && s.flowSpeed < 0.001f;
    }

    /** Switch for the idle VBO path; turned off automatically if that path fails. */
    public static volatile boolean OPT_IDLE_VBO = true;

    /** World positions of the resting blocks collected during the current frame. */
    private static final ArrayList<BlockPos> IDLE_DRAW_LIST = new ArrayList<>();

    /** Shared VBO holding the unit-cube mesh of the resting-honey shape + the time it was built. */
    private static VertexBuffer idleVbo;
    private static float idleMeshTime = Float.NaN;
    private static boolean idleMeshValid = false;

    /** Reused, allocation-free transforms for the per-instance draw. */
    private static final Matrix4f IDENTITY_POSE = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();

    /**
     * Shared-mesh render: bake ONE unit-cube mesh (origin at the block corner, the same
     * space {@link #renderFace} renders in), then draw it for every idle block with just
     * a translate matrix passed as the model-view.
     *
     * Any failure falls back to the draw-it-immediately path so the visual behaviour is
     * never lost; the path is then disabled so it does not re-throw every frame if the
     * local GL setup turns out to be incompatible.
     */
    private static void drawIdleBlocks(PoseStack poseStack, TextureAtlasSprite sprite, Vec3 cameraPos,
                                       float globalTime, int packedLight, VertexConsumer legacyConsumer,
                                       MultiBufferSource.BufferSource bufferSource) {
        RenderType renderType = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        try {
            // NaN never equals any float, so the first call always builds. Afterwards the mesh is
            // rebuilt whenever globalTime changes (it includes the partial tick), but only once
            // per frame for all idle blocks together.
            if (!idleMeshValid || idleMeshTime != globalTime) {
                // One mesh is 6 faces * 25 quads * 4 = 600 vertices; at 36 bytes each in the
                // entity vertex format that is 21,600 bytes.
                ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
                try {
                    BufferBuilder builder = new BufferBuilder(bytes, renderType.mode(), renderType.format());
                    for (int face = 0; face < 6; face++) {
                        renderFace(builder, IDENTITY_POSE, IDENTITY_NORMAL, sprite, face,
                                0f, 0f, 0f, Vec3.ZERO, 0f, 0f, 0f, 0f, globalTime, packedLight);
                    }
                    MeshData mesh = builder.build();
                    if (mesh == null) {
                        idleMeshValid = false;
                        // Returning here still runs the finally block, so the native buffer is
                        // released.
                        return; // nothing was built
                    }
                    if (idleVbo == null) {
                        // DYNAMIC because the buffer is re-uploaded whenever the time changes.
                        idleVbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    }
                    idleVbo.bind();
                    idleVbo.upload(mesh);
                    VertexBuffer.unbind();
                    idleMeshTime = globalTime;
                    idleMeshValid = true;
                } finally {
                    // The mesh is uploaded before this runs, so freeing the builder's memory here
                    // does not lose the vertex data.
                    bytes.close();
                }
            }

            if (idleVbo == null || !idleMeshValid) return;

            // Full model-view for the shader = vanilla per-frame value * our delta pose.
            Matrix4f base = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            Matrix4f scratch = new Matrix4f();

            // The VBO draw bypasses the buffer source, so the render type's texture, shader and
            // blend state must be set here and cleared after the loop.
            renderType.setupRenderState();
            idleVbo.bind();
            for (int i = 0; i < IDLE_DRAW_LIST.size(); i++) {
                BlockPos pos = IDLE_DRAW_LIST.get(i);
                // Same camera-relative offset as renderHoneyBlock, so a block lands in the same
                // spot on either path.
                scratch.set(base).translate(
                        (float) (pos.getX() - cameraPos.x),
                        (float) (pos.getY() - cameraPos.y),
                        (float) (pos.getZ() - cameraPos.z));
                // The shader returned here is the one setupRenderState just selected for the
                // entity-translucent type.
                idleVbo.drawWithShader(scratch, projection, RenderSystem.getShader());
            }
            VertexBuffer.unbind();
            renderType.clearRenderState();
        } catch (Throwable t) {
            // VBO path failed in this GL environment — fall back permanently and finish
            // the frame the slow way so nothing disappears.
            OPT_IDLE_VBO = false;
            idleMeshValid = false;
            LoggerFactory.getLogger("HoneyBlockRenderer")
                    .warn("[HoneyBlockRenderer] Idle-VBO path failed \u2014 using legacy path", t);
            // The batch was already ended, so fetch a fresh buffer for the fallback
            legacyConsumer = bufferSource.getBuffer(renderType);
            for (BlockPos pos : IDLE_DRAW_LIST) {
                // A null state draws with every effect at zero, which matches what isIdle accepted
                // to within its thresholds.
                renderHoneyBlock(poseStack, legacyConsumer, sprite, pos, cameraPos, null, globalTime, packedLight);
            }
            // The caller already flushed its batch, so these fallback vertices need their own
            // flush.
            bufferSource.endBatch();
        }
    }

    private static void renderHoneyBlock(PoseStack poseStack, VertexConsumer consumer,
                                          TextureAtlasSprite sprite, BlockPos pos,
                                          Vec3 cameraPos,
                                          HoneyWobbleManager.HoneyWobbleState wobbleState,
                                          float globalTime, int packedLight) {
        poseStack.pushPose();

        double dx = pos.getX() - cameraPos.x;
        double dy = pos.getY() - cameraPos.y;
        double dz = pos.getZ() - cameraPos.z;
        // Subtracting in double before the pose converts to float keeps precision far from the
        // world origin.
        poseStack.translate(dx, dy, dz);

        var pose = poseStack.last().pose();
        var normal = poseStack.last().normal();

        // Get interaction state
        float wobbleIntensity = wobbleState != null ? wobbleState.wobbleIntensity : 0f;
        float wobblePhase = wobbleState != null ? wobbleState.wobblePhase : 0f;
        float wrapIntensity = wobbleState != null ? wobbleState.wrapIntensity : 0f;
        Vec3 wrapCenter = wobbleState != null ? wobbleState.wrapCenter : Vec3.ZERO;
        float sinkDepth = wobbleState != null ? wobbleState.sinkDepth : 0f;
        float stretchX = wobbleState != null ? wobbleState.stretchX : 0f;
        float stretchZ = wobbleState != null ? wobbleState.stretchZ : 0f;
        float flowSpeed = wobbleState != null ? wobbleState.flowSpeed : 0f;

        // Java's % keeps the sign, so the offset lies in [0, 6.28) for non-negative sums and
        // (-6.28, 0] otherwise. Example: (1, 2, 3) gives 1.3 + 4.2 + 5.1 = 10.6, and 10.6 % 6.28 =
        // 4.32.
        float phaseOffset = (pos.getX() * 1.3f + pos.getY() * 2.1f + pos.getZ() * 1.7f) % 6.28f;

        for (int face = 0; face < 6; face++) {
            renderFace(consumer, pose, normal, sprite, face,
                    wobbleIntensity, wobblePhase + phaseOffset, wrapIntensity, wrapCenter,
                    sinkDepth, stretchX, stretchZ, flowSpeed,
                    globalTime, packedLight);
        }

        poseStack.popPose();
    }

    /** Scratch deformed positions (one per grid vertex, 6x6 = 36) reused across every
     *  face so the hot path allocates no per-vertex {@code float[]}. Safe: rendering is
     *  single-threaded on the client render thread, and each face's quads are fully
     *  consumed before the next face overwrites this buffer. */
    private static final float[][] DEFORM_SCRATCH = new float[(GRID_SIZE + 1) * (GRID_SIZE + 1)][3];

    private static void renderFace(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                    TextureAtlasSprite sprite, int face,
                                    float wobbleIntensity, float wobblePhase,
                                    float wrapIntensity, Vec3 wrapCenter,
                                    float sinkDepth, float stretchX, float stretchZ, float flowSpeed,
                                    float globalTime, int packedLight) {
        int vertsPerRow = GRID_SIZE + 1;

        // Pass 1: deform every vertex of the face exactly once into the scratch grid;
        // each interior grid vertex is then shared by the four quads referencing it.
        for (int i = 0; i < vertsPerRow * vertsPerRow; i++) {
            deformVertexInto(CUBE_VERTICES[face][i], wobbleIntensity, wobblePhase, wrapIntensity,
                    wrapCenter, sinkDepth, stretchX, stretchZ, flowSpeed, globalTime, DEFORM_SCRATCH[i]);
        }

        // Pass 2: render quads.
        for (int gy = 0; gy < GRID_SIZE; gy++) {
            for (int gx = 0; gx < GRID_SIZE; gx++) {
                int i0 = gy * vertsPerRow + gx;
                int i1 = gy * vertsPerRow + gx + 1;
                int i2 = (gy + 1) * vertsPerRow + gx + 1;
                int i3 = (gy + 1) * vertsPerRow + gx;

                float[] v0 = DEFORM_SCRATCH[i0];
                float[] v1 = DEFORM_SCRATCH[i1];
                float[] v2 = DEFORM_SCRATCH[i2];
                float[] v3 = DEFORM_SCRATCH[i3];

                // Base normals/UVs are static grid data — safe to read the packed arrays directly.
                float[] n0 = CUBE_NORMALS[face][i0];
                float[] n1 = CUBE_NORMALS[face][i1];
                float[] n2 = CUBE_NORMALS[face][i2];
                float[] n3 = CUBE_NORMALS[face][i3];

                float[] uv0 = CUBE_UVS[face][i0];
                float[] uv1 = CUBE_UVS[face][i1];
                float[] uv2 = CUBE_UVS[face][i2];
                float[] uv3 = CUBE_UVS[face][i3];

                // Flow animation (texture scrolling)
                float flowOffset = globalTime * FLOW_ANIMATION_SPEED * (1.0f + flowSpeed);

                float u0 = sprite.getU0() + uv0[0] * (sprite.getU1() - sprite.getU0());
                // % 1.0 wraps the scrolled V back into the sprite's own region so it never samples
                // a neighbouring atlas tile.
                float t0 = sprite.getV0() + ((uv0[1] + flowOffset) % 1.0f) * (sprite.getV1() - sprite.getV0());

                float u1 = sprite.getU0() + uv1[0] * (sprite.getU1() - sprite.getU0());
                float t1 = sprite.getV0() + ((uv1[1] + flowOffset) % 1.0f) * (sprite.getV1() - sprite.getV0());

                float u2 = sprite.getU0() + uv2[0] * (sprite.getU1() - sprite.getU0());
                float t2 = sprite.getV0() + Math.min(((uv0[1] + flowOffset) % 1.0f) + (uv2[1] - uv0[1]), 1.0f) * (sprite.getV1() - sprite.getV0());

                float u3 = sprite.getU0() + uv3[0] * (sprite.getU1() - sprite.getU0());
                float t3 = sprite.getV0() + Math.min(((uv0[1] + flowOffset) % 1.0f) + (uv3[1] - uv0[1]), 1.0f) * (sprite.getV1() - sprite.getV0());

                // Corners go i0, i1, i2, i3 around the cell. The normals are the undeformed base
                // normals.
                consumer.addVertex(pose, v0[0], v0[1], v0[2])
                        .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
                        .setUv(u0, t0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(n0[0], n0[1], n0[2]);

                consumer.addVertex(pose, v1[0], v1[1], v1[2])
                        .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
                        .setUv(u1, t1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(n1[0], n1[1], n1[2]);

                consumer.addVertex(pose, v2[0], v2[1], v2[2])
                        .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
                        .setUv(u2, t2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(n2[0], n2[1], n2[2]);

                consumer.addVertex(pose, v3[0], v3[1], v3[2])
                        .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
                        .setUv(u3, t3)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(n3[0], n3[1], n3[2]);
            }
        }
    }

    /**
     * Deforms a vertex and writes the result into {@code out} (a reused scratch {@code float[3]}).
     */
    private static void deformVertexInto(float[] vertex, float wobbleIntensity, float wobblePhase,
                                          float wrapIntensity, Vec3 wrapCenter,
                                          float sinkDepth, float stretchX, float stretchZ,
                                          float flowSpeed, float globalTime, float[] out) {
        float x = vertex[0];
        float y = vertex[1];
        float z = vertex[2];

        // Distance from center for effects
        float cx = x - 0.5f;
        float cy = y - 0.5f;
        float cz = z - 0.5f;
        // Horizontal distance only (x and z); it reaches about 0.71 at the vertical edges.
        float distFromCenter = (float) Math.sqrt(cx * cx + cz * cz);

        // === AMBIENT MOVEMENT (always active, subtle) ===
        // Creates a living, breathing honey effect
        float ambientWave1 = (float) Math.sin(globalTime * 1.5f + x * 3f + z * 2f) * AMBIENT_WOBBLE_INTENSITY;
        float ambientWave2 = (float) Math.sin(globalTime * 2.0f + z * 4f - x * 1.5f) * AMBIENT_WOBBLE_INTENSITY * 0.6f;
        float ambientWave3 = (float) Math.cos(globalTime * 1.2f + y * 3f) * AMBIENT_WOBBLE_INTENSITY * 0.4f;

        // Apply ambient deformation based on distance from center
        x += ambientWave1 * cx * 0.5f;
        y += ambientWave3 * 0.3f;
        z += ambientWave2 * cz * 0.5f;

        // === STRETCH EFFECT (horizontal shift, strongest at mid-height) ===
        x += stretchX * (1f - Math.abs(cy)) * 0.3f;
        z += stretchZ * (1f - Math.abs(cy)) * 0.3f;

        // === WOBBLE EFFECT (entities walking on honey) ===
        if (wobbleIntensity > 0.01f) {
            // Multi-layered organic wobble
            float wave1 = (float) Math.sin(wobblePhase * 1.5f + cx * 4f + cy * 3f);
            float wave2 = (float) Math.sin(wobblePhase * 2.0f + cz * 5f - cy * 2f);
            float wave3 = (float) Math.cos(wobblePhase * 1.2f + distFromCenter * 6f);
            
            // The weights sum to 1, so displacement stays within plus or minus wobbleIntensity.
            float displacement = (wave1 * 0.35f + wave2 * 0.35f + wave3 * 0.3f) * wobbleIntensity;
            
            // Radial displacement
            x += cx * displacement * 0.6f;
            y += cy * displacement * 0.4f;
            z += cz * displacement * 0.6f;
        }

        // === WRAP EFFECT (entities falling into honey) ===
        if (wrapIntensity > 0.01f) {
            float wcx = (float) wrapCenter.x;
            float wcy = (float) wrapCenter.y;
            float wcz = (float) wrapCenter.z;

            // Distance to wrap center
            float toWrapX = cx - wcx;
            // wrapCenter is treated as an offset from the block centre in block units.
            float toWrapY = cy - wcy;
            float toWrapZ = cz - wcz;
            float distToWrap = (float) Math.sqrt(toWrapX * toWrapX + toWrapY * toWrapY + toWrapZ * toWrapZ);

            // The lower bound avoids dividing by a near-zero distance below.
            if (distToWrap < 0.8f && distToWrap > 0.01f) {
                // Factor is 1 at the wrap centre and 0 at 0.8; at 0.4 it gives 0.5^2 = 0.25 times
                // the intensity.
                float wrapFactor = (0.8f - distToWrap) / 0.8f;
                wrapFactor = wrapFactor * wrapFactor * wrapIntensity;

                // Push vertices along the direction from the wrap center
                float pushDist = wrapFactor * 0.25f;
                x += (toWrapX / distToWrap) * pushDist;
                y += (toWrapY / distToWrap) * pushDist * 0.5f;
                z += (toWrapZ / distToWrap) * pushDist;

                // Add droop effect
                float drape = wrapFactor * 0.1f * (1f - Math.abs(toWrapY));
                y -= drape;
            }

            // Bulge outward based on overall wrap
            if (distToWrap > 0.6f) {
                // Full 0.15 * intensity at 0.6, falling linearly to 0 at 1.0; negative values past
                // 1.0 are clamped next.
                float bulgeFactor = wrapIntensity * 0.15f * (1f - (distToWrap - 0.6f) / 0.4f);
                bulgeFactor = Math.max(0f, bulgeFactor);
                float bulgeDir = distFromCenter > 0.01f ? 1f : 0f;
                
                x += cx * bulgeFactor * bulgeDir;
                z += cz * bulgeFactor * bulgeDir;
            }
        }

        // === SINKING EFFECT (entities in honey) ===
        // Visual sinking when entity is submerged
        if (sinkDepth > 0.01f && y > 0.2f) {
            // Calculate sink based on height (higher = more sink)
            float sinkFactor = (y - 0.2f) / 0.8f;
            
            // Center sinks more than edges (bowl effect)
            float centerFactor = 1f - distFromCenter * 1.8f;
            centerFactor = Math.max(0f, centerFactor);
            centerFactor = centerFactor * centerFactor;
            
            // Apply sink
            float sinkAmount = sinkDepth * sinkFactor * centerFactor;
            // The largest drop is 0.4 * sinkDepth, at the top centre.
            y -= sinkAmount * 0.4f;
            
            // Raise the surface around the sink area
            float rippleFactor = sinkDepth * 0.2f * (1f - centerFactor);
            y += rippleFactor * (y > 0.5f ? 1f : 0.3f);
            
            // Ring around the sink area
            float ringEffect = (float) Math.sin(distFromCenter * 8f - wobblePhase * 0.5f) * sinkDepth * 0.03f;
            y += ringEffect * (1f - centerFactor);
        }

        // === FLOW EFFECT (honey dripping/flowing) ===
        // Subtle vertical variation for flowing appearance
        float flowDrip = (float) Math.sin(globalTime * 0.5f + x * 2f + z * 2f) * flowSpeed * 0.02f;
        // Weight is 1 at the bottom (y = 0) and 0 at the top; the amplitude is at most 0.02 *
        // flowSpeed.
        y += flowDrip * (1f - y); // More droop at bottom

        out[0] = x;
        out[1] = y;
        out[2] = z;
    }
}
