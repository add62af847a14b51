/*
 * Draws a sculpted block entity as a textured, lit mesh into the solid block buffer. Rendering
 * stops early when Surface Nets mode is on, when there is no original state, or when that state's
 * block is itself a SculptedBlock. Otherwise the six per-face displacement arrays are collected
 * and one of two meshes is built. The first is the neighbour-aware mesh from SmoothTerrainHelper,
 * used only when the static flag is on, the level exists and the helper approves. The second is
 * the deformed cube from SculptMeshBuilder. Each quad's four vertices go through put, which
 * transforms the normal and writes position, colour, UV, overlay and light.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SculptedBlockRenderer implements BlockEntityRenderer<SculptedBlockEntity> {

    /** Toggle the neighborhood-aware smooth terrain mesh. */
    public static boolean smoothTerrainEnabled = false;

    public SculptedBlockRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(SculptedBlockEntity be, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Surface Nets 优先——由 SmoothTerrainManager 独立处理渲染。
        // 注意：此处故意不检查 smoothTerrainEnabled（Phong Shading 标志），
        // 以确保 Surface Nets 不受 Phong Shading 切换影响，可独立使用。
        if (SmoothTerrainManager.isSurfaceNetsMode()) {
            return;
        }

        // A null original state leaves nothing to texture or shape, so nothing is drawn.
        if (be.getOriginalState() == null) return;

        if (be.getOriginalState().getBlock() instanceof SculptedBlock) return;

        // Build per-face displacement arrays
        Map<Direction, float[]> displacements = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // The entity's arrays are passed through as they are. The mesh builder copies them
            // before averaging seams, so these arrays stay unchanged.
            displacements.put(d, be.getDisplacements(d));
        }

        // All sprites come from the block atlas, so one solid-sheet buffer serves every quad of
        // both mesh kinds.
        VertexConsumer vc = buffers.getBuffer(Sheets.solidBlockSheet());

        pose.pushPose();
        // The try/finally pops the pose even if mesh building throws, which keeps the caller's
        // PoseStack balanced.
        try {
            Matrix4f mat = pose.last().pose();
            // Transform vertex normals with the pose's normal matrix
            Matrix3f nmat = pose.last().normal();

            int light = packedLight;
            BlockPos pos = be.getBlockPos();
            // When a level exists, the incoming packedLight is replaced by light sampled at this
            // block. For example, block light 15 and sky light 0 are packed into one value that
            // every vertex shares.
            if (be.getLevel() != null) {
                int bl = be.getLevel().getBrightness(LightLayer.BLOCK, pos);
                int sl = be.getLevel().getBrightness(LightLayer.SKY, pos);
                light = LightTexture.pack(bl, sl);
            }

            BlockState originalState = be.getOriginalState();
            // If any of the three checks fails, the plain deformed cube is drawn instead.
            boolean useSmooth = smoothTerrainEnabled &&
                    be.getLevel() != null &&
                    SmoothTerrainHelper.shouldUseSmooth(be.getLevel(), pos, originalState);

            if (useSmooth) {
                // Smooth terrain mode: neighborhood-aware mesh
                List<SmoothTerrainHelper.SmoothQuad> smoothQuads =
                        SmoothTerrainHelper.buildSmoothMesh(
                                be.getLevel(), pos, originalState, displacements, SculptMeshBuilder.GRID_SIZE);
                for (SmoothTerrainHelper.SmoothQuad q : smoothQuads) {
                    drawSmoothQuad(vc, mat, nmat, q, light);
                }
            } else {
                // Standard Sculpt mode: deformed cube mesh
                List<SculptMeshBuilder.Quad> quads =
                        SculptMeshBuilder.buildDeformedCube(originalState, displacements);
                for (SculptMeshBuilder.Quad q : quads) {
                    drawQuad(vc, mat, nmat, q, light);
                }
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * SculptMeshBuilder stores its corners as BL, TL, TR, BR, and they are emitted in that order.
     */
    private static void drawQuad(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                 SculptMeshBuilder.Quad q, int light) {
        put(vc, mat, nmat, q.p1(), q.uv1(), q.n1(), light);
        put(vc, mat, nmat, q.p2(), q.uv2(), q.n2(), light);
        put(vc, mat, nmat, q.p3(), q.uv3(), q.n3(), light);
        put(vc, mat, nmat, q.p4(), q.uv4(), q.n4(), light);
    }

    private static void drawSmoothQuad(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                       SmoothTerrainHelper.SmoothQuad q, int light) {
        put(vc, mat, nmat, q.p1(), q.uv1(), q.n1(), light);
        put(vc, mat, nmat, q.p2(), q.uv2(), q.n2(), light);
        put(vc, mat, nmat, q.p3(), q.uv3(), q.n3(), light);
        put(vc, mat, nmat, q.p4(), q.uv4(), q.n4(), light);
    }

    /**
     * The normal is multiplied by the pose's normal matrix, giving row r of the matrix dotted with
     * n. The identity matrix leaves (0, 1, 0) unchanged. Position is transformed by mat inside
     * addVertex. Colour is always opaque white, so the sprite's texels are shown without tint.
     */
    private static void put(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                            float[] p, float[] uv, float[] n, int light) {
        // Multiply the normal by the normal matrix (JOML column-major elements)
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];
        vc.addVertex(mat, p[0], p[1], p[2])
                .setColor(255, 255, 255, 255)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(tnx, tny, tnz);
    }
}
