/*
 * Renders a cut tree stump block entity. Unless the compat renderer claims the stump, it fetches a
 * mesh split at the stump's ring height from CutMeshCache and draws the lower piece and top cap in
 * place. Once a cut start time is set, it tilts the upper piece, the bottom cap and the attached
 * block pieces about the ring over 20 ticks. A debug mode outlines each triangle's bounding box in
 * a colour chosen per group and index. drawTri and put emit the textured vertices, and
 * computeNormal supplies a flat normal wherever a triangle has none.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.client.compat.VrrwTreeClientCompat;
import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.client.tree.CutMeshCache;
import com.draritix.objanim.client.tree.CutMeshDebug;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class CutStumpBlockEntityRenderer implements BlockEntityRenderer<CutStumpBlockEntity> {

    /**
     * The provider context is accepted but not kept, so the renderer holds no state of its own.
     */
    public CutStumpBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public AABB getRenderBoundingBox(CutStumpBlockEntity blockEntity) {
        // Only stumps that report a vrrw tree get the enlarged box; all others are culled by their
        // own block cell.
        if (!blockEntity.isVrrwTree()) {
            return new AABB(blockEntity.getBlockPos());
        }
        // Provide a large bounding box so the fall animation and tree meshes are not culled early
        BlockPos pos = blockEntity.getBlockPos();
        // Scale is floored at 1, so smaller trees never shrink the box: scale 0.5 gives radius 16
        // and height 32, while scale 2 gives radius 32 and height 64, measured out from the cell's
        // sides and up from its base.
        double radius = 16 * Math.max(1.0f, blockEntity.getVrrwScale());
        double height = 32 * Math.max(1.0f, blockEntity.getVrrwScale());
        return new AABB(
            pos.getX() - radius, pos.getY(), pos.getZ() - radius,
            pos.getX() + 1 + radius, pos.getY() + height, pos.getZ() + 1 + radius);
    }

    @Override
    public void render(CutStumpBlockEntity be, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Without the original block state there is no model to cut, so nothing is drawn.
        if (be.getOriginalState() == null) return;
        
        // The compat renderer takes over completely when it handles this stump
        if (VrrwTreeClientCompat.renderStump(be, poseStack, buffers, packedLight)) {
            return;
        }

        float ringY = be.getRingY();
        // The mesh is looked up by block state and ring height, and its ringY field is later used
        // as the pivot height for the fall.
        CutMeshCache.CutMesh mesh = CutMeshCache.get(be.getOriginalState(), ringY);
        
        boolean debugMode = CutMeshDebug.isEnabled();

        // The no-cull cutout type on the block atlas draws both sides of each face, so the open
        // cut faces show from any angle.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));

        // Every push is popped in a finally block, so the caller's pose stack stays balanced even
        // if drawing throws.
        poseStack.pushPose();
        try {
            Matrix4f mat = poseStack.last().pose();
            
            // Use the level's light at the block position when a level is available
            int light = packedLight;
            BlockPos pos = be.getBlockPos();
            if (be.getLevel() != null) {
                int bl = be.getLevel().getBrightness(LightLayer.BLOCK, pos);
                int sl = be.getLevel().getBrightness(LightLayer.SKY, pos);
                // Packs sky light into bits 20 and up and block light into bits 4 and up; sky 15
                // with block 7 gives 0xF00070. The incoming packedLight is only used when there is
                // no level.
                light = (sl << 20) | (bl << 4);
            }

            Matrix3f nmat = poseStack.last().normal();

            // Draw lower piece
            for (int i = 0; i < mesh.lower.size(); i++) {
                // Lower and top-cap triangles use the unmodified pose, so they stay fixed while
                // the upper part falls.
                drawTri(vc, mat, nmat, mesh.lower.get(i), light);
            }
            // Draw cap top
            for (int i = 0; i < mesh.capTop.size(); i++) {
                drawTri(vc, mat, nmat, mesh.capTop.get(i), light);
            }

            // Debug: outline each triangle's bounding box
            if (debugMode) {
                // Boxes are drawn in a separate lines buffer and only when debug mode is on, so
                // normal rendering is unaffected.
                VertexConsumer lineVc = buffers.getBuffer(RenderType.lines());
                // Lower Piece = 0
                for (int i = 0; i < mesh.lower.size(); i++) {
                    // The first argument selects the group (0 lower, 1 upper, 2 top cap, 3 bottom
                    // cap) and i the triangle within it.
                    int color = CutMeshDebug.getColor(0, i);
                    // Unpacks 0xRRGGBB into 0..1 floats, ignoring any alpha byte; 0xFF8000 gives r
                    // 1, g about 0.502, b 0.
                    float r = ((color >> 16) & 0xFF) / 255f;
                    float g = ((color >> 8) & 0xFF) / 255f;
                    float b = (color & 0xFF) / 255f;
                    BakedModelMeshExtractor.Tri t = mesh.lower.get(i);
                    // Padding of 0.001 on each side keeps a flat, axis-aligned triangle from
                    // producing a zero-thickness box.
                    float minX = Math.min(t.p1[0], Math.min(t.p2[0], t.p3[0])) - 0.001f;
                    float minY = Math.min(t.p1[1], Math.min(t.p2[1], t.p3[1])) - 0.001f;
                    float minZ = Math.min(t.p1[2], Math.min(t.p2[2], t.p3[2])) - 0.001f;
                    float maxX = Math.max(t.p1[0], Math.max(t.p2[0], t.p3[0])) + 0.001f;
                    float maxY = Math.max(t.p1[1], Math.max(t.p2[1], t.p3[1])) + 0.001f;
                    float maxZ = Math.max(t.p1[2], Math.max(t.p2[2], t.p3[2])) + 0.001f;
                    LevelRenderer.renderLineBox(poseStack, lineVc, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
                }
                // Cap Top = 2
                for (int i = 0; i < mesh.capTop.size(); i++) {
                    int color = CutMeshDebug.getColor(2, i);
                    float r = ((color >> 16) & 0xFF) / 255f;
                    float g = ((color >> 8) & 0xFF) / 255f;
                    float b = (color & 0xFF) / 255f;
                    BakedModelMeshExtractor.Tri t = mesh.capTop.get(i);
                    float minX = Math.min(t.p1[0], Math.min(t.p2[0], t.p3[0])) - 0.001f;
                    float minY = Math.min(t.p1[1], Math.min(t.p2[1], t.p3[1])) - 0.001f;
                    float minZ = Math.min(t.p1[2], Math.min(t.p2[2], t.p3[2])) - 0.001f;
                    float maxX = Math.max(t.p1[0], Math.max(t.p2[0], t.p3[0])) + 0.001f;
                    float maxY = Math.max(t.p1[1], Math.max(t.p2[1], t.p3[1])) + 0.001f;
                    float maxZ = Math.max(t.p1[2], Math.max(t.p2[2], t.p3[2])) + 0.001f;
                    LevelRenderer.renderLineBox(poseStack, lineVc, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
                }
            }

            // Animation progress
            float angle = 0f;
            // Angle stays 0 without a level or while the start time is 0 or less, and the falling
            // part is then not drawn at all.
            if (be.getLevel() != null) {
                long now = be.getLevel().getGameTime();
                long start = be.getCutStartGameTime();
                if (start > 0) {
                    // Use 20 ticks (1 second) for cut animation
                    float tt = Math.min(1f, Math.max(0f, (now - start) / 20f));
                    angle = (float) (Math.toRadians(90.0) * tt); // Rotate 90 degrees to fall
                }
            }

            // Draw upper piece falling around Y ringY
            if (angle > 0f) {
                poseStack.pushPose();
                try {
                    // pivot around (0,ringY,0)
                    poseStack.translate(0.0, mesh.ringY, 0.0);
                    
                    // Turning by yaw, tilting about X and turning back tilts the piece about a
                    // horizontal axis set by the fall yaw. The outer translations move the pivot
                    // to height ringY at local x 0, z 0.
                    float yaw = be.getFallYawRad();
                    // Skipping a zero yaw only saves two identity rotations; the result is the
                    // same.
                    if (yaw != 0f) poseStack.mulPose(Axis.YP.rotation(yaw));
                    
                    poseStack.mulPose(Axis.XP.rotation(angle));
                    
                    if (yaw != 0f) poseStack.mulPose(Axis.YP.rotation(-yaw));
                    
                    poseStack.translate(0.0, -mesh.ringY, 0.0);

                    Matrix4f mat2 = poseStack.last().pose();
                    Matrix3f nmat2 = poseStack.last().normal();
                    // The buffer is fetched again after the pose change because the debug lines
                    // buffer may have been requested in between.
                    vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
                    
                    // Upper triangles and the bottom cap share the tilted matrices, so the cut
                    // face travels with the falling trunk.
                    for (int i = 0; i < mesh.upper.size(); i++) {
                        drawTri(vc, mat2, nmat2, mesh.upper.get(i), light);
                    }
                    // Draw cap Bottom
                    for (int i = 0; i < mesh.capBottom.size(); i++) {
                        drawTri(vc, mat2, nmat2, mesh.capBottom.get(i), light);
                    }

                    // Debug: outline each upper triangle's bounding box
                    if (debugMode) {
                        VertexConsumer lineVc = buffers.getBuffer(RenderType.lines());
                        // Upper Piece = 1
                        for (int i = 0; i < mesh.upper.size(); i++) {
                            int color = CutMeshDebug.getColor(1, i);
                            float r = ((color >> 16) & 0xFF) / 255f;
                            float g = ((color >> 8) & 0xFF) / 255f;
                            float b = (color & 0xFF) / 255f;
                            BakedModelMeshExtractor.Tri t = mesh.upper.get(i);
                            float minX = Math.min(t.p1[0], Math.min(t.p2[0], t.p3[0])) - 0.001f;
                            float minY = Math.min(t.p1[1], Math.min(t.p2[1], t.p3[1])) - 0.001f;
                            float minZ = Math.min(t.p1[2], Math.min(t.p2[2], t.p3[2])) - 0.001f;
                            float maxX = Math.max(t.p1[0], Math.max(t.p2[0], t.p3[0])) + 0.001f;
                            float maxY = Math.max(t.p1[1], Math.max(t.p2[1], t.p3[1])) + 0.001f;
                            float maxZ = Math.max(t.p1[2], Math.max(t.p2[2], t.p3[2])) + 0.001f;
                            LevelRenderer.renderLineBox(poseStack, lineVc, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
                        }
                        // Cap Bottom = 3
                        for (int i = 0; i < mesh.capBottom.size(); i++) {
                            int color = CutMeshDebug.getColor(3, i);
                            float r = ((color >> 16) & 0xFF) / 255f;
                            float g = ((color >> 8) & 0xFF) / 255f;
                            float b = (color & 0xFF) / 255f;
                            BakedModelMeshExtractor.Tri t = mesh.capBottom.get(i);
                            float minX = Math.min(t.p1[0], Math.min(t.p2[0], t.p3[0])) - 0.001f;
                            float minY = Math.min(t.p1[1], Math.min(t.p2[1], t.p3[1])) - 0.001f;
                            float minZ = Math.min(t.p1[2], Math.min(t.p2[2], t.p3[2])) - 0.001f;
                            float maxX = Math.max(t.p1[0], Math.max(t.p2[0], t.p3[0])) + 0.001f;
                            float maxY = Math.max(t.p1[1], Math.max(t.p2[1], t.p3[1])) + 0.001f;
                            float maxZ = Math.max(t.p1[2], Math.max(t.p2[2], t.p3[2])) + 0.001f;
                            LevelRenderer.renderLineBox(poseStack, lineVc, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, 1.0f);
                        }
                    }

                    // Draw the attached falling blocks with the upper piece's transform
                    BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
                    // Each piece is offset by its dx, dy, dz from the block-entity origin under
                    // the tilted pose, so it falls with the trunk. Its own push and pop keep one
                    // offset from adding to the next, and all pieces use the stump's light.
                    for (CutStumpBlockEntity.Piece p : be.getPieces()) {
                        poseStack.pushPose();
                        poseStack.translate(p.dx(), p.dy(), p.dz());
                        br.renderSingleBlock(p.state(), poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
                        poseStack.popPose();
                    }
                } finally {
                    // Pops only the fall transform; the outer finally pops the pose pushed at the
                    // start.
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    private static void drawTri(VertexConsumer vc, Matrix4f mat, Matrix3f nmat, BakedModelMeshExtractor.Tri t, int light) {
        // A missing first normal falls back to the flat face normal, and missing second or third
        // normals reuse the first.
        float[] n1 = t.n1 != null ? t.n1 : computeNormal(t.p1, t.p2, t.p3);
        float[] n2 = t.n2 != null ? t.n2 : n1;
        float[] n3 = t.n3 != null ? t.n3 : n1;
        
        // Four vertices are emitted with the third repeated, so a quad-based entity buffer
        // receives a collapsed quad that renders as this triangle.
        put(vc, mat, nmat, t.p1, t.uv1, n1, light);
        put(vc, mat, nmat, t.p2, t.uv2, n2, light);
        put(vc, mat, nmat, t.p3, t.uv3, n3, light);
        put(vc, mat, nmat, t.p3, t.uv3, n3, light);
    }

    private static void put(VertexConsumer vc, Matrix4f mat, Matrix3f nmat, float[] p, float[] uv, float[] n, int light) {
        // Transform normal by the pose's normal matrix
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];

        // White vertex colour and no overlay leave the atlas texture unchanged, shaded only by the
        // packed light.
        vc.addVertex(mat, p[0], p[1], p[2])
          .setColor(255, 255, 255, 255)
          .setUv(uv[0], uv[1])
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light)
          .setNormal(tnx, tny, tnz);
    }

    /**
     * Writes the three edges as vertex pairs p1–p2, p2–p3 and p3–p1 for a line buffer, using one
     * flat normal for all six vertices and alpha fixed at 255.
     */
    private static void drawWireframe(VertexConsumer vc, Matrix4f mat, Matrix3f nmat, BakedModelMeshExtractor.Tri t, int color) {
        float[] n = computeNormal(t.p1, t.p2, t.p3);
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = 255;

        vc.addVertex(mat, t.p1[0], t.p1[1], t.p1[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p2[0], t.p2[1], t.p2[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p2[0], t.p2[1], t.p2[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p3[0], t.p3[1], t.p3[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p3[0], t.p3[1], t.p3[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p1[0], t.p1[1], t.p1[2]).setColor(r, g, b, a).setNormal(tnx, tny, tnz);
    }

    /**
     * Returns the normalised cross product (b−a)×(c−a), so the winding order sets the direction.
     * For a=(0,0,0), b=(1,0,0) and c=(0,0,1) it gives (0,−1,0).
     */
    private static float[] computeNormal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0];
        float uy = b[1] - a[1];
        float uz = b[2] - a[2];
        float vx = c[0] - a[0];
        float vy = c[1] - a[1];
        float vz = c[2] - a[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear or repeated points give a near-zero length, so an upward normal is returned
        // instead of dividing by it.
        if (len < 1.0e-6f) return new float[] { 0f, 1f, 0f };
        return new float[] { nx / len, ny / len, nz / len };
    }
}
