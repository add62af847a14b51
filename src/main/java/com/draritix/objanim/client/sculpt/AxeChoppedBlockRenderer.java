/*
 * Renders a chopped block from a cached triangle mesh, with a special path for VRRW tree
 * placements. render stops if there is no original state, then works out light from the block's
 * own position in the level. It then offers the block to the compat renderer, and only if that
 * declines does it fetch the mesh and emit each triangle. mesh() rebuilds from the notches only
 * when the static weak cache entry is stale. getRenderBoundingBox widens the cull box for VRRW
 * placements by their scale.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.compat.VrrwTreeClientCompat;
import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws an axe-chopped block from a mesh built out of its original state and
 * its notches, rendered through the solid block sheet. VRRW tree placements
 * are handed to the VRRW compat renderer first.
 */
public class AxeChoppedBlockRenderer implements BlockEntityRenderer<AxeChoppedBlockEntity> {

    /**
     * Client-only render cache, keyed weakly by the block entity. An entry is
     * reused while the mesh revision, the builder's cache epoch and the
     * original state are unchanged.
     */
    private static final Map<AxeChoppedBlockEntity, CachedMesh> RENDER_MESHES = new WeakHashMap<>();

    /**
     * The context is ignored; the renderer keeps no per-instance state because the cache is
     * static.
     */
    public AxeChoppedBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(AxeChoppedBlockEntity blockEntity) {
        // An ordinary chopped block culls against its own one-block cell.
        if (!blockEntity.isVrrwTree()) {
            return new AABB(blockEntity.getBlockPos());
        }
        return vrrwBounds(blockEntity.getBlockPos(), blockEntity.getVrrwScale());
    }

    private static AABB vrrwBounds(BlockPos pos, float scale) {
        // A scale below 1 is clamped to 1, giving 16 blocks around and 32 above. For scale 2 the
        // box spans x-32 to x+33, and from the block's y up to y+64; it never extends below the
        // block.
        double reach = 16.0 * Math.max(1.0f, scale);
        double above = 32.0 * Math.max(1.0f, scale);
        return new AABB(pos.getX() - reach, pos.getY(), pos.getZ() - reach,
                pos.getX() + 1.0 + reach, pos.getY() + above, pos.getZ() + 1.0 + reach);
    }

    @Override
    public void render(AxeChoppedBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState original = blockEntity.getOriginalState();
        // With no original state nothing is drawn and the cache is not touched.
        if (original == null) {
            return;
        }
        Level level = blockEntity.getLevel();
        BlockPos pos = blockEntity.getBlockPos();

        // Light the mesh from the block's own position rather than the packed light passed in.
        int light = packedLight;
        // Without a level, the renderer's packed light is used unchanged.
        if (level != null) {
            int blockLight = level.getBrightness(LightLayer.BLOCK, pos);
            int skyLight = level.getBrightness(LightLayer.SKY, pos);
            light = LightTexture.pack(blockLight, skyLight);
        }

        // VRRW-shaped placements are drawn by the compat layer when it handles them.
        if (VrrwTreeClientCompat.renderChopped(blockEntity, poseStack, bufferSource, light)) {
            return;
        }

        AxeChopMeshBuilder.ChopMesh mesh = mesh(blockEntity, original);
        VertexConsumer buffer = bufferSource.getBuffer(Sheets.solidBlockSheet());
        // Vertex positions and normals go through the current top of the pose stack unchanged.
        poseStack.pushPose();
        Matrix4f matrix = poseStack.last().pose();
        Matrix3f normalMatrix = poseStack.last().normal();
        for (BakedModelMeshExtractor.Tri t : mesh.tris) {
            drawTri(buffer, matrix, normalMatrix, t, light);
        }
        poseStack.popPose();
    }

    /**
     * Emits one triangle as a quad whose last vertex repeats the third.
     * Missing per-vertex normals fall back to the triangle's face normal.
     */
    private static void drawTri(VertexConsumer buffer, Matrix4f matrix, Matrix3f normalMatrix,
                                BakedModelMeshExtractor.Tri t, int packedLight) {
        // n2 and n3 fall back to n1, which is the supplied first normal when present, so the face
        // normal is only used when n1 is absent.
        float[] n1 = t.n1 != null ? t.n1 : computeNormal(t.p1, t.p2, t.p3);
        float[] n2 = t.n2 != null ? t.n2 : n1;
        float[] n3 = t.n3 != null ? t.n3 : n1;
        put(buffer, matrix, normalMatrix, t.p1, t.uv1, n1, packedLight);
        put(buffer, matrix, normalMatrix, t.p2, t.uv2, n2, packedLight);
        put(buffer, matrix, normalMatrix, t.p3, t.uv3, n3, packedLight);
        // The solid block sheet takes quads, so repeating the third vertex collapses the quad onto
        // the triangle.
        put(buffer, matrix, normalMatrix, t.p3, t.uv3, n3, packedLight);
    }

    private static void put(VertexConsumer buffer, Matrix4f matrix, Matrix3f normalMatrix,
                            float[] p, float[] uv, float[] n, int packedLight) {
        // Multiplies the normal by the normal matrix by hand (JOML mCR is column C, row R); the
        // result is not renormalised.
        float tnx = normalMatrix.m00() * n[0] + normalMatrix.m10() * n[1] + normalMatrix.m20() * n[2];
        float tny = normalMatrix.m01() * n[0] + normalMatrix.m11() * n[1] + normalMatrix.m21() * n[2];
        float tnz = normalMatrix.m02() * n[0] + normalMatrix.m12() * n[1] + normalMatrix.m22() * n[2];
        // Opaque white colour and no overlay leave the texture colours as they are.
        buffer.addVertex(matrix, p[0], p[1], p[2])
                .setColor(0xFF, 0xFF, 0xFF, 0xFF)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(tnx, tny, tnz);
    }

    private static float[] computeNormal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0];
        float uy = b[1] - a[1];
        float uz = b[2] - a[2];
        float vx = c[0] - a[0];
        float vy = c[1] - a[1];
        float vz = c[2] - a[2];
        // Cross product of (b-a) and (c-a), so the winding order sets the direction. For
        // a=(0,0,0), b=(1,0,0), c=(0,0,1) it gives (0,-1,0).
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear or coincident points give a near-zero length; these get an upward normal
        // instead of dividing by it.
        if (len < 1.0e-6f) {
            return new float[]{0f, 1f, 0f};
        }
        return new float[]{nx / len, ny / len, nz / len};
    }

    private static AxeChopMeshBuilder.ChopMesh mesh(AxeChoppedBlockEntity blockEntity, BlockState original) {
        long revision = blockEntity.getMeshRevision();
        long atlasEpoch = AxeChopMeshBuilder.cacheEpoch();
        CachedMesh cached = RENDER_MESHES.get(blockEntity);
        // The original state is compared by reference, so only the same state instance counts as a
        // match.
        if (cached != null && cached.revision == revision && cached.epoch == atlasEpoch
                && cached.originalState == original) {
            return cached.mesh;
        }
        // On a miss, every notch is converted and the whole mesh is rebuilt; nothing is patched
        // incrementally.
        List<AxeChopMeshBuilder.NotchData> data = new ArrayList<>(blockEntity.getNotches().size());
        for (AxeChoppedBlockEntity.Notch notch : blockEntity.getNotches()) {
            data.add(AxeChopMeshBuilder.NotchData.from(notch));
        }
        AxeChopMeshBuilder.ChopMesh built = AxeChopMeshBuilder.build(original, data);
        // put replaces any stale entry for this entity. Weak keys let an entry go once its block
        // entity is no longer referenced.
        RENDER_MESHES.put(blockEntity, new CachedMesh(revision, atlasEpoch, original, built));
        return built;
    }

    private record CachedMesh(long revision, long epoch, BlockState originalState,
                              AxeChopMeshBuilder.ChopMesh mesh) {
    }
}
