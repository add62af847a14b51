/*
 * Draws every loaded client-side slime block within 48 blocks of the camera as a translucent,
 * rounded and jiggling cube, replacing nothing and adding on top of the world after translucent
 * blocks. Chunk load and unload events and notifyBlockChange fill a shared position set, which the
 * render handler walks each frame, evicting stale entries. A static initializer bakes one beveled
 * 4x4-subdivided cube into vertex, normal and UV tables that every block reuses. Blocks with an
 * active wobble or dent are deformed and streamed per frame; idle blocks are collected and drawn
 * afterwards from one shared vertex buffer, with a per-session fallback to the streamed path if
 * that buffer fails.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.slime.SlimeWobbleManager;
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
 * Renders slime blocks with procedural blob physics - like balloons filled with water!
 * Uses a subdivided mesh so faces deform organically.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class SlimeBlockRenderer {

    /**
     * Sprite looked up in the block atlas each frame; its U0..U1 and V0..V1 bounds remap the 0-1
     * grid UVs onto the atlas.
     */
    private static final ResourceLocation SLIME_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/slime_block");

    /**
     * Quads per face edge, so each face has (4+1)*(4+1) = 25 grid vertices and 16 quads;
     * DEFORM_SCRATCH is sized for exactly 25 vertices, so both must change together.
     */
    private static final int GRID_SIZE = 4;
    /**
     * Scales how far corner vertices are pulled toward the inner sphere in applyBevel and how much
     * the spherical direction tilts normals in calculateBeveledNormal.
     */
    private static final float BEVEL_AMOUNT = 0.12f;

    // Pre-computed vertex positions on unit cube (0-1 range)
    private static float[][][] CUBE_VERTICES; // [face][vertexIndex][xyz]
    /**
     * Written once by generateRoundedCube from the static initializer and only read afterwards;
     * indices match CUBE_VERTICES so a grid index selects the same point in all three tables.
     */
    private static float[][][] CUBE_NORMALS;  // [face][vertexIndex][xyz]
    /**
     * Raw 0-1 grid coordinates, not atlas coordinates; renderFace maps them into the sprite's
     * bounds.
     */
    private static float[][][] CUBE_UVS;      // [face][vertexIndex][uv]

    // Ambient idle wobble parameters
    private static final float AMBIENT_WOBBLE_SPEED = 0.08f;
    /**
     * Peak ambient offset factor; multiplied by an offset from centre of at most about 0.5, the
     * ambient sway stays under about 0.0075 blocks per axis.
     */
    private static final float AMBIENT_WOBBLE_INTENSITY = 0.015f;

    // ================================================================
    // EVENT-DRIVEN POSITION CACHE
    // ================================================================
    private static final Set<BlockPos> SLIME_POSITIONS = ConcurrentHashMap.newKeySet();

    // ================================================================
    // IDLE VBO FAST PATH: blocks without an active wobble or dent
    // share one baked block mesh in a VertexBuffer, drawn once per
    // block with that block's own transform.
    // ================================================================
    public static volatile boolean OPT_IDLE_VBO = true;
    /**
     * Filled and emptied within one onRenderLevel call on the render thread, so it never carries
     * positions across frames.
     */
    private static final ArrayList<BlockPos> IDLE_DRAW_LIST = new ArrayList<>();

    // ---- Cached mesh ----
    private static VertexBuffer idleVbo;
    /**
     * Compared by exact float equality with the frame's globalTime; NaN never equals anything, so
     * the first frame always bakes.
     */
    private static float idleMeshTime = Float.NaN;  // globalTime the mesh was built at
    /**
     * Cleared when a bake yields no mesh or the fast path throws, forcing a rebuild or stopping
     * use of idleVbo.
     */
    private static boolean idleMeshValid = false;

    /**
     * Both identity matrices bake the idle mesh in block-local space; per-block placement is
     * applied later through the draw matrix instead of the vertices.
     */
    private static final Matrix4f IDENTITY_POSE = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();

    /**
     * Keeps the position set in step with single block edits: a slime block appearing adds its
     * position, a slime block being replaced removes it, and any other change is ignored.
     */
    public static void notifyBlockChange(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        // Copied to an immutable position because the set hashes by coordinates; a mutable
        // position changed after insertion could never be found or removed again.
        BlockPos immutable = pos.immutable();
        if (newState.is(Blocks.SLIME_BLOCK)) {
            SLIME_POSITIONS.add(immutable);
        } else if (oldState != null && oldState.is(Blocks.SLIME_BLOCK)) {
            SLIME_POSITIONS.remove(immutable);
        }
    }

    /**
     * Scans a freshly loaded client chunk and records every slime block it holds; server-side
     * loads are ignored since only the client draws.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!event.getLevel().isClientSide()) return;
        ChunkAccess chunk = event.getChunk();
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSection();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();

        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            // Null or all-air sections are skipped, and maybeHas lets a section whose palette
            // cannot contain slime skip the 4096-block scan.
            if (section == null || section.hasOnlyAir()) continue;
            if (!section.maybeHas((state) -> state.is(Blocks.SLIME_BLOCK))) continue;
            // Converts the section index to a world Y; with minSectionY = -4 and s = 5 the section
            // starts at (−4 + 5) * 16 = 16.
            int baseY = (minSectionY + s) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        if (section.getBlockState(x, y, z).is(Blocks.SLIME_BLOCK))
                            SLIME_POSITIONS.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                    }
        }
    }

    /**
     * Drops every cached position whose chunk matches the unloaded one, so the set does not grow
     * with chunks the client no longer holds.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().isClientSide()) return;
        ChunkPos cp = event.getChunk().getPos();
        // Shifting by 4 is a floor division by 16, so negative coordinates map correctly, e.g. x =
        // −1 gives chunk −1, not 0.
        SLIME_POSITIONS.removeIf((pos) -> (pos.getX() >> 4) == cp.x && (pos.getZ() >> 4) == cp.z);
    }

    /**
     * Empties the whole set; afterwards only new chunk loads or notifyBlockChange calls repopulate
     * it.
     */
    public static void clearCache() {
        SLIME_POSITIONS.clear();
    }

    static {
        generateRoundedCube();
    }

    /**
     * Fills the three lookup tables for all six faces, row by row with gx fastest, so vertex index
     * = gy * 5 + gx; renderFace relies on this layout to find each quad's corners.
     */
    private static void generateRoundedCube() {
        int vertsPerFace = (GRID_SIZE + 1) * (GRID_SIZE + 1);
        CUBE_VERTICES = new float[6][vertsPerFace][3];
        CUBE_NORMALS = new float[6][vertsPerFace][3];
        CUBE_UVS = new float[6][vertsPerFace][2];

        // Face definitions: [nx, ny, nz] for the axis the face points along
        float[][] faceNormals = {
            {0, 0, -1},  // 0: North (-Z)
            {0, 0, 1},   // 1: South (+Z)
            {-1, 0, 0},  // 2: West (-X)
            {1, 0, 0},   // 3: East (+X)
            {0, 1, 0},   // 4: Up (+Y)
            {0, -1, 0}   // 5: Down (-Y)
        };
        
        // Face order 0-5 is north, south, west, east, up, down, and each face's table row uses
        // this order.
        for (int face = 0; face < 6; face++) {
            float nx = faceNormals[face][0];
            float ny = faceNormals[face][1];
            float nz = faceNormals[face][2];
            
            int idx = 0;
            for (int gy = 0; gy <= GRID_SIZE; gy++) {
                for (int gx = 0; gx <= GRID_SIZE; gx++) {
                    float u = (float) gx / GRID_SIZE;
                    float v = (float) gy / GRID_SIZE;
                    
                    // Calculate base position on face (0-1 range)
                    float[] pos = getFacePosition(face, u, v);
                    
                    // Apply beveling - push corners/edges towards sphere
                    pos = applyBevel(pos);
                    
                    CUBE_VERTICES[face][idx][0] = pos[0];
                    CUBE_VERTICES[face][idx][1] = pos[1];
                    CUBE_VERTICES[face][idx][2] = pos[2];
                    
                    // Calculate beveled normal
                    float[] normal = calculateBeveledNormal(pos, nx, ny, nz);
                    CUBE_NORMALS[face][idx][0] = normal[0];
                    CUBE_NORMALS[face][idx][1] = normal[1];
                    CUBE_NORMALS[face][idx][2] = normal[2];
                    
                    // UV
                    CUBE_UVS[face][idx][0] = u;
                    CUBE_UVS[face][idx][1] = v;
                    
                    idx++;
                }
            }
        }
    }

    /**
     * Maps a grid coordinate on a face to a point on the unit cube surface; south, east and down
     * use 1 − u or 1 − v so their grid runs the opposite way along one axis compared with their
     * opposite faces.
     */
    private static float[] getFacePosition(int face, float u, float v) {
        float x = 0, y = 0, z = 0;
        
        switch (face) {
            case 0: // North (-Z): u=X, v=Y
                x = u;
                y = v;
                z = 0;
                break;
            case 1: // South (+Z): u=X, v=Y
                x = 1 - u;
                y = v;
                z = 1;
                break;
            case 2: // West (-X): u=Z, v=Y
                x = 0;
                y = v;
                z = u;
                break;
            case 3: // East (+X): u=Z, v=Y
                x = 1;
                y = v;
                z = 1 - u;
                break;
            case 4: // Up (+Y): u=X, v=Z
                x = u;
                y = 1;
                z = v;
                break;
            case 5: // Down (-Y): u=X, v=Z
                x = u;
                y = 0;
                z = 1 - v;
                break;
        }
        
        return new float[]{x, y, z};
    }

    /**
     * Pulls each point radially toward a sphere of radius 0.44 around the cube centre, more
     * strongly near corners. A corner at distance 0.866 gets factor 1, target 0.44 + 0.426 * (1 −
     * 0.24) ≈ 0.764, scale ≈ 0.882, so (0,0,0) moves to about 0.059 on each axis. A face centre at
     * distance 0.5 gets factor ≈ 0.333, target ≈ 0.495, barely moving it inward by about 0.005.
     */
    private static float[] applyBevel(float[] pos) {
        float x = pos[0];
        float y = pos[1];
        float z = pos[2];
        
        // Center of cube
        float cx = 0.5f, cy = 0.5f, cz = 0.5f;
        
        // Distance from center
        float dx = x - cx;
        float dy = y - cy;
        float dz = z - cz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // Maximum distance is at corners: sqrt(0.5^2 + 0.5^2 + 0.5^2) = 0.866
        float maxDist = 0.866f;
        
        // Bevel amount increases towards edges and corners
        // Use a power curve to make the bevel more pronounced at corners
        float cornerFactor = dist / maxDist; // 0 at center, 1 at corners
        // Squaring keeps the pull small on flat middles and concentrates it at corners.
        cornerFactor = cornerFactor * cornerFactor; // Square for more pronounced corners
        
        // Only bevel if we're far from center (near edges/corners)
        if (dist > 0.01f) {
            // Target sphere radius (slightly smaller than cube to create contact)
            float sphereRadius = 0.44f;
            
            // Lerp towards sphere surface
            float targetDist = sphereRadius + (dist - sphereRadius) * (1 - cornerFactor * BEVEL_AMOUNT * 2);
            
            // Scaling along the centre-to-point direction keeps the point on its original ray, so
            // only its distance from the centre changes.
            float scale = targetDist / dist;
            x = cx + dx * scale;
            y = cy + dy * scale;
            z = cz + dz * scale;
        }
        
        return new float[]{x, y, z};
    }

    /**
     * Tilts the flat face normal toward the centre-to-vertex direction, weighted by the squared
     * relative distance times BEVEL_AMOUNT; at a corner the weight is 1 * 0.12, so the normal is
     * 88% face and 12% spherical before normalising.
     */
    private static float[] calculateBeveledNormal(float[] pos, float nx, float ny, float nz) {
        // Center of cube
        float cx = 0.5f, cy = 0.5f, cz = 0.5f;
        
        // Direction from center to this vertex
        float dx = pos[0] - cx;
        float dy = pos[1] - cy;
        float dz = pos[2] - cz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // A point essentially at the centre has no usable direction, so the plain face normal is
        // returned.
        if (dist < 0.01f) {
            return new float[]{nx, ny, nz};
        }
        
        // Spherical normal (normalized direction from center)
        float sx = dx / dist;
        float sy = dy / dist;
        float sz = dz / dist;
        
        // Blend between face normal and spherical normal based on distance
        float cornerFactor = dist / 0.866f;
        cornerFactor = cornerFactor * cornerFactor * BEVEL_AMOUNT;
        
        float blendNx = nx * (1 - cornerFactor) + sx * cornerFactor;
        float blendNy = ny * (1 - cornerFactor) + sy * cornerFactor;
        float blendNz = nz * (1 - cornerFactor) + sz * cornerFactor;
        
        // Normalize
        float len = (float) Math.sqrt(blendNx * blendNx + blendNy * blendNy + blendNz * blendNz);
        // Skips normalising a near-zero vector to avoid division blowing it up; otherwise the
        // result has unit length.
        if (len > 0.01f) {
            blendNx /= len;
            blendNy /= len;
            blendNz /= len;
        }
        
        return new float[]{blendNx, blendNy, blendNz};
    }

    /**
     * Runs once per frame at the after-translucent stage: streams deforming blocks, ends that
     * batch, then draws idle blocks from the shared buffer.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage returns immediately, so the work happens exactly once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || mc.player == null) return;

        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        
        // Colour is a fixed green tint with alpha 190 of 255, and full-bright light ignores world
        // lighting.
        TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(SLIME_TEXTURE);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));

        int r = 120, g = 200, b = 100, a = 190;
        int packedLight = LightTexture.FULL_BRIGHT;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Scaled game time drives the ambient sway; partialTick makes it change smoothly between
        // ticks and thus differ nearly every frame.
        float globalTime = (mc.level.getGameTime() + partialTick) * AMBIENT_WOBBLE_SPEED;

        // The key set comes from a ConcurrentHashMap, whose iterator is weakly consistent, so
        // removing the current position during iteration does not throw.
        for (BlockPos pos : SLIME_POSITIONS) {
            double distSq = pos.distToCenterSqr(cameraPos);
            // Skips blocks whose centre is more than 48 blocks away, i.e. squared distance above
            // 2304.
            if (distSq > 48 * 48) continue;

            // Evict positions that no longer hold a slime block.
            if (!level.getBlockState(pos).is(Blocks.SLIME_BLOCK)) {
                // Catches slime blocks that disappeared without a block-change notification; the
                // set self-heals when a position is next checked within range.
                SLIME_POSITIONS.remove(pos);
                continue;
            }

            SlimeWobbleManager.WobbleState wobbleState = SlimeWobbleManager.getWobbleState(pos);

            // Idle path: drawn afterwards from one shared pre-baked mesh.
            if (OPT_IDLE_VBO && isIdle(wobbleState)) {
                IDLE_DRAW_LIST.add(pos);
                continue;
            }

            // Only non-idle blocks, or all blocks once the fast path is disabled, go through the
            // streamed per-vertex path.
            renderSlimeBlock(poseStack, consumer, sprite, pos, cameraPos, wobbleState,
                    globalTime, r, g, b, a, packedLight);
        }

        // Flush the wobbling blocks before drawing the idle mesh
        bufferSource.endBatch();

        // The list holds only this frame's idle blocks and is cleared here after drawing, whether
        // the fast path succeeded or fell back.
        if (!IDLE_DRAW_LIST.isEmpty()) {
            drawIdleBlocks(poseStack, sprite, cameraPos, globalTime, r, g, b, a,
                    packedLight, consumer, bufferSource);
            IDLE_DRAW_LIST.clear();
        }
    }

    /**
     * Null or both values at or below 0.01 count as idle; deformVertexInto uses the same 0.01
     * thresholds, so an idle block baked without wobble or dent looks identical to one streamed.
     */
    private static boolean isIdle(SlimeWobbleManager.WobbleState s) {
        return s == null || (s.intensity <= 0.01f && s.dentY <= 0.01f);
    }

    /**
     * Draws all idle slime blocks from one shared mesh baked without wobble or dent,
     * one draw call per block with its own translation.
     *
     * globalTime drives the ambient wobble, which is baked into the vertex data,
     * so the mesh is rebuilt whenever globalTime changes.
     */
    private static void drawIdleBlocks(PoseStack poseStack, TextureAtlasSprite sprite,
            Vec3 cameraPos, float globalTime, int r, int g, int b, int a, int packedLight,
            VertexConsumer legacyConsumer, MultiBufferSource.BufferSource bufferSource) {
        // Same render type as the streamed path, so both share shader, texture and blending.
        RenderType renderType = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        try {
            // The mesh depends on globalTime through the ambient sway, so it is rebuilt whenever
            // the time differs from the one it was baked at.
            if (!idleMeshValid || idleMeshTime != globalTime) {
                // Bake one block at the origin with no wobble and no dent
                ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
                try {
                    // 6 faces * 16 quads * 4 vertices = 384 vertices are written into a buffer
                    // that starts at 65536 bytes.
                    BufferBuilder builder = new BufferBuilder(bytes, renderType.mode(), renderType.format());
                    for (int face = 0; face < 6; face++) {
                        renderFace(builder, IDENTITY_POSE, IDENTITY_NORMAL, sprite, face,
                                0.0f, 0.0f, 0.0f, globalTime, r, g, b, a, packedLight);
                    }
                    MeshData mesh = builder.build();
                    // No mesh marks the cache invalid and skips idle drawing for this frame.
                    if (mesh == null) { idleMeshValid = false; return; }
                    // The vertex buffer is created lazily once and reused, with each rebuild
                    // uploading new data into it.
                    if (idleVbo == null) idleVbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                    idleVbo.bind();
                    idleVbo.upload(mesh);
                    VertexBuffer.unbind();
                    idleMeshTime = globalTime;
                    idleMeshValid = true;
                } finally {
                    bytes.close();
                }
            }

            // Guards against drawing when no mesh has ever been baked successfully.
            if (idleVbo == null || !idleMeshValid) return;

            // Combines the global model-view with the event's pose so the per-block translation
            // lands in the same space as the streamed blocks.
            Matrix4f base = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            Matrix4f scratch = new Matrix4f();

            renderType.setupRenderState();
            idleVbo.bind();
            for (int i = 0, n = IDLE_DRAW_LIST.size(); i < n; i++) {
                BlockPos pos = IDLE_DRAW_LIST.get(i);
                // Camera-relative translation per block, matching renderSlimeBlock, keeps float
                // precision at large world coordinates.
                scratch.set(base).translate(
                        (float)(pos.getX() - cameraPos.x),
                        (float)(pos.getY() - cameraPos.y),
                        (float)(pos.getZ() - cameraPos.z));
                // The shader comes from whatever setupRenderState installed for this render type.
                idleVbo.drawWithShader(scratch, projection, RenderSystem.getShader());
            }
            VertexBuffer.unbind();
            renderType.clearRenderState();
        } catch (Throwable t) {
            // Any GL/compat hiccup => kill the fast path for the session and
            // draw this frame's idle blocks the legacy way so the world
            // doesn't go blank.
            OPT_IDLE_VBO = false;
            // After this the next frame sees OPT_IDLE_VBO false, so all blocks take the streamed
            // path from then on.
            idleMeshValid = false;
            LoggerFactory.getLogger("SlimeBlockRenderer")
                    .warn("[SlimeBlockRenderer] Idle-VBO path failed \u2014 using legacy path", t);
            // The batch was already ended, so fetch a fresh buffer for the fallback
            legacyConsumer = bufferSource.getBuffer(renderType);
            // Drawn with null wobble state, matching the idle state these blocks were classified
            // with.
            for (BlockPos pos : IDLE_DRAW_LIST) {
                renderSlimeBlock(poseStack, legacyConsumer, sprite, pos, cameraPos, null,
                        globalTime, r, g, b, a, packedLight);
            }
            // Ended here because the main batch in onRenderLevel was already flushed before this
            // method ran.
            bufferSource.endBatch();
        }
    }

    /**
     * Streams one block's 96 quads into the consumer, translated relative to the camera; the push
     * and pop keep the caller's pose stack unchanged.
     */
    private static void renderSlimeBlock(PoseStack poseStack, VertexConsumer consumer,
            TextureAtlasSprite sprite, BlockPos pos, Vec3 cameraPos,
            SlimeWobbleManager.WobbleState wobbleState, float globalTime,
            int r, int g, int b, int a, int packedLight) {

        poseStack.pushPose();
        
        double dx = pos.getX() - cameraPos.x;
        double dy = pos.getY() - cameraPos.y;
        double dz = pos.getZ() - cameraPos.z;
        poseStack.translate(dx, dy, dz);

        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        // A null state means no wobble and no dent, so only the ambient sway remains.
        float wobbleIntensity = wobbleState != null ? wobbleState.intensity : 0;
        float wobblePhase = wobbleState != null ? wobbleState.phase : 0;
        float dentY = wobbleState != null ? wobbleState.dentY : 0;

        // Per-block phase shift so neighbouring wobbling blocks do not move in lockstep; for
        // (1,2,3) it is (1.7 + 4.6 + 5.7) % 6.28 = 5.72. Java's remainder keeps the sign, so
        // negative coordinates give negative offsets.
        float phaseOffset = (pos.getX() * 1.7f + pos.getY() * 2.3f + pos.getZ() * 1.9f) % 6.28f;

        for (int face = 0; face < 6; face++) {
            renderFace(consumer, pose, normal, sprite, face,
                    wobbleIntensity, wobblePhase + phaseOffset, dentY, globalTime, r, g, b, a, packedLight);
        }

        poseStack.popPose();
    }

    /**
     * Deforms a face's 25 vertices once into the shared scratch array, then emits 16 quads from
     * them, taking normals and UVs straight from the undeformed tables.
     */
    private static void renderFace(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            TextureAtlasSprite sprite, int face,
            float wobbleIntensity, float wobblePhase, float dentY, float globalTime,
            int r, int g, int b, int a, int packedLight) {

        int vertsPerRow = GRID_SIZE + 1;
        int vertCount = vertsPerRow * vertsPerRow;

        // Deform each vertex once so neighbouring quads share their
        // endpoints exactly.
        for (int i = 0; i < vertCount; i++) {
            // Each vertex is deformed once into its own slot, so quads sharing a corner read the
            // same deformed point instead of recomputing it.
            deformVertexInto(CUBE_VERTICES[face][i], wobbleIntensity, wobblePhase, dentY, globalTime, DEFORM_SCRATCH[i]);
        }

        for (int gy = 0; gy < GRID_SIZE; gy++) {
            for (int gx = 0; gx < GRID_SIZE; gx++) {
                // Quad corners walk the grid cell in order bottom-left, bottom-right, top-right,
                // top-left; for gy = 0, gx = 0 they are indices 0, 1, 6, 5.
                int i0 = gy * vertsPerRow + gx;
                int i1 = gy * vertsPerRow + gx + 1;
                int i2 = (gy + 1) * vertsPerRow + gx + 1;
                int i3 = (gy + 1) * vertsPerRow + gx;

                float[] p0 = DEFORM_SCRATCH[i0];
                float[] p1 = DEFORM_SCRATCH[i1];
                float[] p2 = DEFORM_SCRATCH[i2];
                float[] p3 = DEFORM_SCRATCH[i3];

                float[] n0 = CUBE_NORMALS[face][i0];
                float[] n1 = CUBE_NORMALS[face][i1];
                float[] n2 = CUBE_NORMALS[face][i2];
                float[] n3 = CUBE_NORMALS[face][i3];

                float[] uv0 = CUBE_UVS[face][i0];
                float[] uv1 = CUBE_UVS[face][i1];
                float[] uv2 = CUBE_UVS[face][i2];
                float[] uv3 = CUBE_UVS[face][i3];

                // Linear remap into the sprite's atlas region, e.g. grid u = 0.5 lands halfway
                // between U0 and U1.
                float u0 = sprite.getU0() + uv0[0] * (sprite.getU1() - sprite.getU0());
                float t0 = sprite.getV0() + uv0[1] * (sprite.getV1() - sprite.getV0());
                float u1 = sprite.getU0() + uv1[0] * (sprite.getU1() - sprite.getU0());
                float t1 = sprite.getV0() + uv1[1] * (sprite.getV1() - sprite.getV0());
                float u2 = sprite.getU0() + uv2[0] * (sprite.getU1() - sprite.getU0());
                float t2 = sprite.getV0() + uv2[1] * (sprite.getV1() - sprite.getV0());
                float u3 = sprite.getU0() + uv3[0] * (sprite.getU1() - sprite.getU0());
                float t3 = sprite.getV0() + uv3[1] * (sprite.getV1() - sprite.getV0());

                // Four vertices per quad, matching the quad mode of the entity translucent render
                // type.
                consumer.addVertex(pose, p0[0], p0[1], p0[2])
                        .setColor(r, g, b, a).setUv(u0, t0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(n0[0], n0[1], n0[2]);

                consumer.addVertex(pose, p1[0], p1[1], p1[2])
                        .setColor(r, g, b, a).setUv(u1, t1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(n1[0], n1[1], n1[2]);

                consumer.addVertex(pose, p2[0], p2[1], p2[2])
                        .setColor(r, g, b, a).setUv(u2, t2)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(n2[0], n2[1], n2[2]);

                consumer.addVertex(pose, p3[0], p3[1], p3[2])
                        .setColor(r, g, b, a).setUv(u3, t3)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(n3[0], n3[1], n3[2]);
            }
        }
    }

    // Scratch buffer for pre-deforming the face verts (single-threaded render thread)
    private static final float[][] DEFORM_SCRATCH = new float[25][3];

    /**
     * Writes the deformed position of one base vertex into out, applying ambient sway, then
     * optional wobble, then optional dent, each reading the values left by the previous step.
     */
    private static void deformVertexInto(float[] vertex, float wobbleIntensity, float wobblePhase, float dentY, float globalTime, float[] out) {
        float x = vertex[0];
        float y = vertex[1];
        float z = vertex[2];
        
        // Get position relative to center (0.5, 0.5, 0.5)
        float cx = x - 0.5f;
        float cy = y - 0.5f;
        float cz = z - 0.5f;
        
        // Horizontal distance from the vertical centre axis, taken before any deformation, is
        // reused by the wobble and dent terms.
        float distFromCenter = (float) Math.sqrt(cx * cx + cz * cz);
        
        // Ambient idle wobble
        float ambientWave1 = (float) Math.sin(globalTime * 2.3f + x * 4 + z * 3) * AMBIENT_WOBBLE_INTENSITY;
        float ambientWave2 = (float) Math.sin(globalTime * 3.1f + z * 5 - x * 2) * AMBIENT_WOBBLE_INTENSITY * 0.7f;
        float ambientWave3 = (float) Math.cos(globalTime * 1.7f + y * 4) * AMBIENT_WOBBLE_INTENSITY * 0.5f;
        
        // Horizontal sway scales with the offset from centre, so points near the axis barely move,
        // while vertical sway shifts the whole block up and down.
        x += ambientWave1 * cx;
        y += ambientWave3 * 0.5f;
        z += ambientWave2 * cz;
        
        // Jiggle from an active wobble
        if (wobbleIntensity > 0.01f) {
            // Three waves with different phase rates mixed 0.4 / 0.35 / 0.25 give at most a
            // unit-sized pattern, then scaled by the wobble intensity.
            float wave1 = (float) Math.sin(wobblePhase * 3.0f + cx * 5 + cy * 4);
            float wave2 = (float) Math.sin(wobblePhase * 4.0f + cz * 6 - cy * 3);
            float wave3 = (float) Math.cos(wobblePhase * 2.5f + distFromCenter * 8);
            float wavePattern = wave1 * 0.4f + wave2 * 0.35f + wave3 * 0.25f;
            
            float displacement = wavePattern * wobbleIntensity;
            
            x += cx * displacement * 0.8f;
            y += cy * displacement * 0.6f;
            z += cz * displacement * 0.8f;
            
            // Sideways shear that is strongest near the centre planes and fades to 50% at the
            // faces where |cx| or |cz| is 0.5.
            float tangentDisp = (float) Math.sin(wobblePhase * 5 + y * 8) * wobbleIntensity * 0.15f;
            x += tangentDisp * (1 - Math.abs(cx));
            z += tangentDisp * (1 - Math.abs(cz));
        }
        
        // Dent pressed into the upper part of the block
        if (dentY > 0.01f && y > 0.3f) {
            float dentFactor = (y - 0.3f) / 0.7f;
            // Falls from 1 on the axis to 0 at 0.5 horizontal distance and is squared; the
            // top-centre vertex with dentY = 0.4 drops by 0.4 * 1 * 1 * 0.5 = 0.2.
            float centerFactor = 1.0f - distFromCenter * 2.0f;
            centerFactor = Math.max(0, centerFactor);
            centerFactor = centerFactor * centerFactor;
            
            float dentAmount = dentY * dentFactor * centerFactor;
            y -= dentAmount * 0.5f;
            
            // Pushes the dented region's outer ring outward horizontally; zero on the axis where
            // centerFactor is 1, and skipped when the point is on the axis since it has no outward
            // direction.
            float bulge = dentAmount * 0.3f * (1.0f - centerFactor);
            float bulgeDist = (float) Math.sqrt(cx * cx + cz * cz);
            if (bulgeDist > 0.01f) {
                x += (cx / bulgeDist) * bulge;
                z += (cz / bulgeDist) * bulge;
            }
            
            // A small ripple of amplitude 0.05 * dentY that moves with the wobble phase, strongest
            // away from the dent centre.
            float ripple = (float) Math.sin(distFromCenter * 12.0f - wobblePhase * 2.0f) * dentY * 0.05f;
            y += ripple * (1.0f - centerFactor);
        }
        
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }
}
