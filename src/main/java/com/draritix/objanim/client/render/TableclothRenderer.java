/*
 * Draws a tablecloth as a 32 by 32 grid of textured quads built from a ClothSimulation's vertex
 * array, both for a placed block entity and for a falling entity. Each renderer pushes a pose,
 * calls renderClothMesh with an offset that moves the simulation's world-space positions into its
 * own local frame, and then pops the pose. renderClothMesh picks the wool sprite by dye id and
 * gets normals from the simulation's cache or computes smooth ones into a per-thread scratch
 * buffer. It then emits four vertices per cell through emitVertex. Vertex data is read with a
 * stride of seven floats per point, of which only the first three (the position) are used here;
 * normals use a stride of three.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.tablecloth.ClothSimulation;
import com.draritix.objanim.common.tablecloth.FallingTableclothEntity;
import com.draritix.objanim.common.tablecloth.TableclothBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderer for the physics-based tablecloth.
 * Uses float buffer, pre-computed normals, and UV interpolation table.
 */
public class TableclothRenderer {

    /**
     * The simulation's vertex array must hold at least 32 * 32 * 7 = 7168 floats, or emitVertex
     * and computeSmoothNormals index past its end.
     */
    private static final int GRID_SIZE = 32;
    /**
     * 1024 vertices, so each per-thread normals buffer holds 3072 floats.
     */
    private static final int VERTEX_COUNT = GRID_SIZE * GRID_SIZE;

    // Wool textures (cached)
    private static final ResourceLocation[] WOOL_TEXTURES = new ResourceLocation[16];

    // Pre-computed UV factors: UV_FACTORS[i] = i / (GRID_SIZE - 1)
    private static final float[] UV_FACTORS = new float[GRID_SIZE];

    // Thread-local buffer for computed normals
    private static final ThreadLocal<float[]> NORMALS_BUFFER =
            ThreadLocal.withInitial(() -> new float[VERTEX_COUNT * 3]);

    static {
        // Slots are indexed by dye id, so the 16 dye colors fill ids 0 to 15; each entry names a
        // sprite in the default namespace such as block/red_wool.
        for (DyeColor color : DyeColor.values()) {
            WOOL_TEXTURES[color.getId()] = ResourceLocation.withDefaultNamespace(
                    "block/" + color.getName() + "_wool");
        }

        // Pre-compute UV interpolation factors
        float invGridSize = 1.0f / (GRID_SIZE - 1);
        // Dividing by 31 rather than 32 makes factor 0 map to the sprite's first edge and factor
        // 31 to its last, so the texture stretches once across the whole cloth.
        for (int i = 0; i < GRID_SIZE; i++) {
            UV_FACTORS[i] = i * invGridSize;
        }
    }

    /**
     * Renderer for TableclothBlockEntity.
     */
    public static class BlockRenderer implements BlockEntityRenderer<TableclothBlockEntity> {

        public BlockRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(TableclothBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                           MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
            ClothSimulation simulation = blockEntity.getSimulation();
            DyeColor color = blockEntity.getColor();
            BlockPos pos = blockEntity.getBlockPos();

            poseStack.pushPose();

            // Counter block-entity's position (simulation vertices are in world space)
            poseStack.translate(-pos.getX(), -pos.getY(), -pos.getZ());

            // Zero offsets are correct here because the translate above already moved the origin
            // back from the block's position, so world-space simulation points land in place.
            renderClothMesh(simulation, color, poseStack, bufferSource, packedLight,
                    packedOverlay, 0, 0, 0);

            // Must pair with the push above so later renderers see the stack unchanged.
            poseStack.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(TableclothBlockEntity blockEntity) {
            // Returning true keeps the cloth drawn even when the block entity's own bounds are
            // outside the view, since the cloth can hang far past its block.
            return true; // Cloth can be visible from off-screen blocks
        }

        public int getViewDistance() {
            return 64; // View distance for large cloth
        }
    }

    /**
     * Renderer for FallingTableclothEntity.
     */
    public static class EntityRendererImpl extends EntityRenderer<FallingTableclothEntity> {

        public EntityRendererImpl(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public void render(FallingTableclothEntity entity, float entityYaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
            ClothSimulation simulation = entity.getSimulation();
            DyeColor color = entity.getColor();

            poseStack.pushPose();

            // Subtracting the entity's position makes the world-space vertices relative to the
            // entity origin; for example, a vertex at x = 100.5 with the entity at x = 100.0 is
            // drawn 0.5 blocks out.
            if (simulation.isInitialized()) {
                renderClothMesh(simulation, color, poseStack, bufferSource, packedLight,
                        OverlayTexture.NO_OVERLAY,
                        (float) entity.getX(), (float) entity.getY(), (float) entity.getZ());
            } else {
                // Fallback: just render a flat quad
                TextureAtlasSprite sprite = Minecraft.getInstance()
                        .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                        .apply(WOOL_TEXTURES[color.getId()]);

                VertexConsumer consumer = bufferSource.getBuffer(
                        RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));

                Matrix4f pose = poseStack.last().pose();
                // Size is a half-extent, so the fallback quad spans -1 to 1, two blocks on each
                // side, at the entity's own height.
                float size = 1.0f;
                float y = 0;

                // Corners go (-,-), (-,+), (+,+), (+,-), the same walk the mesh uses per cell, and
                // together they cover the whole sprite once.
                consumer.addVertex(pose, -size, y, -size)
                        .setColor(255, 255, 255, 255).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(0, 1, 0);
                consumer.addVertex(pose, -size, y, size)
                        .setColor(255, 255, 255, 255).setUv(sprite.getU0(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(0, 1, 0);
                consumer.addVertex(pose, size, y, size)
                        .setColor(255, 255, 255, 255).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(0, 1, 0);
                consumer.addVertex(pose, size, y, -size)
                        .setColor(255, 255, 255, 255).setUv(sprite.getU1(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(0, 1, 0);
            }

            // Popping on both branches keeps the push at the top balanced.
            poseStack.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(FallingTableclothEntity entity) {
            // All sprites drawn here come from the block atlas, so the whole atlas is the texture.
            return TextureAtlas.LOCATION_BLOCKS;
        }
    }

    /**
     * Render the cloth mesh from simulation data.
     * Reads directly from the float buffer and uses pre-computed normals.
     */
    private static void renderClothMesh(ClothSimulation simulation, DyeColor color,
                                        PoseStack poseStack, MultiBufferSource bufferSource,
                                        int packedLight, int packedOverlay,
                                        float offsetX, float offsetY, float offsetZ) {
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(WOOL_TEXTURES[color.getId()]);

        // The no-cull type shows both faces of each quad, so the cloth is visible from above and
        // below whatever its winding.
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));

        Matrix4f pose = poseStack.last().pose();
        // The normal matrix goes to emitVertex so the normals turn with the pose.
        Matrix3f normalMat = poseStack.last().normal();

        // Direct float buffer access
        float[] vertices = simulation.getVertices();

        // Use cached normals if settled, otherwise compute new ones
        float[] normals = simulation.getCachedNormals();
        // With no cache, normals are rebuilt on every frame while the cloth is moving.
        if (normals == null) {
            normals = computeSmoothNormals(vertices);
            // Cache normals if cloth is settled; copy, since the computed array is a shared buffer
            if (simulation.isSettled()) {
                // Without this copy, the next cloth computed on the same thread would overwrite
                // the buffer and silently change this cloth's cached normals.
                normals = normals.clone();
                simulation.setCachedNormals(normals);
            }
        }

        float spriteU0 = sprite.getU0();
        float spriteV0 = sprite.getV0();
        // A texture coordinate is start + factor * range; for x = 0 that is U0 and for x = 31 it
        // is exactly U0 + range, which is U1.
        float spriteURange = sprite.getU1() - spriteU0;
        float spriteVRange = sprite.getV1() - spriteV0;

        // Generate quads for each grid cell
        for (int z = 0; z < GRID_SIZE - 1; z++) {
            // The V pair depends only on the row, so it is worked out once per row; for z = 0 it
            // is V0 and V0 + range / 31.
            float v0 = spriteV0 + UV_FACTORS[z] * spriteVRange;
            float v1 = spriteV0 + UV_FACTORS[z + 1] * spriteVRange;

            // The 31 * 31 = 961 cells give 3844 emitted vertices.
            for (int x = 0; x < GRID_SIZE - 1; x++) {
                // Grid indices
                int idx00 = z * GRID_SIZE + x;
                // The grid is row-major: for z = 2 and x = 5, idx00 is 69, idx10 is 70, idx01 is
                // 101 and idx11 is 102.
                int idx10 = z * GRID_SIZE + x + 1;
                int idx01 = (z + 1) * GRID_SIZE + x;
                int idx11 = (z + 1) * GRID_SIZE + x + 1;

                float u0 = spriteU0 + UV_FACTORS[x] * spriteURange;
                float u1 = spriteU0 + UV_FACTORS[x + 1] * spriteURange;

                // Emit 4 vertices (quad)
                emitVertex(consumer, pose, normalMat, vertices, normals, idx00, u0, v0, packedLight, packedOverlay, offsetX, offsetY, offsetZ);
                // The order 00, 01, 11, 10 walks around the cell's edge, which a quad needs; an
                // inner grid point is emitted once for each of the four cells it touches.
                emitVertex(consumer, pose, normalMat, vertices, normals, idx01, u0, v1, packedLight, packedOverlay, offsetX, offsetY, offsetZ);
                emitVertex(consumer, pose, normalMat, vertices, normals, idx11, u1, v1, packedLight, packedOverlay, offsetX, offsetY, offsetZ);
                emitVertex(consumer, pose, normalMat, vertices, normals, idx10, u1, v0, packedLight, packedOverlay, offsetX, offsetY, offsetZ);
            }
        }
    }

    /**
     * Emit a single vertex.
     */
    private static void emitVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normalMatrix,
                                   float[] vertices, float[] normals, int idx,
                                   float u, float v, int packedLight, int packedOverlay,
                                   float offsetX, float offsetY, float offsetZ) {
        // Vertex position
        int vi = idx * 7;
        // The seven-float stride is fixed by the simulation's layout; subtracting the offset turns
        // world space into the caller's local frame.
        float x = vertices[vi] - offsetX;
        float y = vertices[vi + 1] - offsetY;
        float z = vertices[vi + 2] - offsetZ;

        // Pre-computed normal for this vertex
        int ni = idx * 3;
        // Normals share vertex indices but use a stride of three.
        float nx = normals[ni];
        float ny = normals[ni + 1];
        float nz = normals[ni + 2];

        // Transform normal by the pose's normal matrix
        float tnx = normalMatrix.m00() * nx + normalMatrix.m10() * ny + normalMatrix.m20() * nz;
        // These three lines multiply the matrix by the normal (JOML names entries column first);
        // the result is not renormalized afterwards.
        float tny = normalMatrix.m01() * nx + normalMatrix.m11() * ny + normalMatrix.m21() * nz;
        float tnz = normalMatrix.m02() * nx + normalMatrix.m12() * ny + normalMatrix.m22() * nz;

        // Opaque white leaves the wool texture's colors unchanged.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(tnx, tny, tnz);
    }

    /**
     * Compute smooth normals by averaging adjacent quad normals.
     * Uses fast inverse square root and integer loop.
     */
    private static float[] computeSmoothNormals(float[] vertices) {
        // The same array comes back on every call on this thread, so a caller must copy it to keep
        // it past the next call.
        final float[] normals = NORMALS_BUFFER.get();

        // Initialize sums to zero
        for (int i = 0; i < VERTEX_COUNT; i++) {
            // The buffer keeps the last call's results, so without this pass new sums would pile
            // onto old normals.
            int ni = i * 3;
            normals[ni] = 0;
            // Sums start at zero, so each vertex's normal comes only from the face normals of the
            // cells it touches.
            normals[ni + 1] = 0;
            normals[ni + 2] = 0;
        }

        // Accumulate face normals for each quad using index formulas
        final int max = GRID_SIZE - 1;
        for (int z = 0; z < max; z++) {
            for (int x = 0; x < max; x++) {
                // Calculate vertex indices
                int idx00 = z * GRID_SIZE + x;
                int idx10 = z * GRID_SIZE + x + 1;
                int idx01 = (z + 1) * GRID_SIZE + x;
                int idx11 = (z + 1) * GRID_SIZE + x + 1;

                // Get positions
                int i0 = idx00 * 7;
                int i1 = idx10 * 7;
                // The face normal uses only the two edges from corner 00, so the idx11 corner's
                // position never affects it, even when the cell is not flat.
                int i3 = idx01 * 7;

                // Compute edge vectors
                float ux = vertices[i1] - vertices[i0];
                float uy = vertices[i1 + 1] - vertices[i0 + 1];
                float uz = vertices[i1 + 2] - vertices[i0 + 2];

                float vx = vertices[i3] - vertices[i0];
                float vy = vertices[i3 + 1] - vertices[i0 + 1];
                float vz = vertices[i3 + 2] - vertices[i0 + 2];

                // Cross product (face normal)
                float qnx = uz * vy - uy * vz;
                // This is the row edge crossed with the column edge; for a flat cell with u = (d,
                // 0, 0) and v = (0, 0, d), the y part is d * d, which points up. It is not
                // normalized, so larger cells weigh more in the average.
                float qny = ux * vz - uz * vx;
                float qnz = uy * vx - ux * vy;

                // Accumulate to all 4 vertices of the quad
                int n00 = idx00 * 3;
                int n10 = idx10 * 3;
                int n01 = idx01 * 3;
                int n11 = idx11 * 3;

                // Grid corners get one contribution, edge points two and inner points four.
                normals[n00] += qnx; normals[n00 + 1] += qny; normals[n00 + 2] += qnz;
                normals[n10] += qnx; normals[n10 + 1] += qny; normals[n10 + 2] += qnz;
                normals[n01] += qnx; normals[n01 + 1] += qny; normals[n01 + 2] += qnz;
                normals[n11] += qnx; normals[n11 + 1] += qny; normals[n11 + 2] += qnz;
            }
        }

        // Normalize all vertex normals using fast inverse square root
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int ni = i * 3;
            float nx = normals[ni];
            float ny = normals[ni + 1];
            float nz = normals[ni + 2];

            float lenSq = nx * nx + ny * ny + nz * nz;
            // Near-zero sums, for example when face normals cancel, would divide
            // by almost nothing, so they fall back to straight up.
            if (lenSq > 1e-12f) {
                // One refinement step gives roughly 1/sqrt, so normals come out close to unit
                // length but not exactly; for lenSq = 4 the factor is near 0.5.
                float invLen = fastInvSqrt(lenSq);
                normals[ni] = nx * invLen;
                normals[ni + 1] = ny * invLen;
                normals[ni + 2] = nz * invLen;
            } else {
                // Fallback to up vector if degenerate
                normals[ni] = 0;
                normals[ni + 1] = 1;
                normals[ni + 2] = 0;
            }
        }

        // This is the shared per-thread buffer, not a fresh array.
        return normals;
    }

    /**
     * Fast inverse square root (Quake III algorithm).
     */
    private static float fastInvSqrt(float x) {
        float xhalf = 0.5f * x;
        // The float's bits are read as an integer, so the shift below acts on the exponent and the
        // mantissa together. Input must be positive, which the caller's threshold ensures.
        int i = Float.floatToRawIntBits(x);
        i = 0x5f3759df - (i >> 1);
        float y = Float.intBitsToFloat(i);
        // One Newton-Raphson step refines the first guess for 1/sqrt(x).
        y = y * (1.5f - xhalf * y * y);
        return y;
    }
}
