/*
 * Draws a falling cluster entity from the data tag it carries: a cut block tilting about a pivot,
 * plus any extra blocks stored as offsets. render reads the tag and first lets the compat hook
 * draw the entity if it can. Otherwise it applies the landing offset and tilt, then draws either
 * one fallback log or the cut mesh's upper part and bottom cap as triangles, followed by every
 * stored piece as a whole block. Triangles go through drawTri, which calls put for each vertex,
 * and computeNormal fills in missing normals; drawWireframe adds coloured outlines when debug mode
 * is on.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.client.compat.VrrwTreeClientCompat;
import com.draritix.objanim.client.tree.BakedModelMeshExtractor;
import com.draritix.objanim.client.tree.CutMeshCache;
import com.draritix.objanim.client.tree.CutMeshDebug;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class FallingBlockClusterRenderer extends EntityRenderer<FallingBlockClusterEntity> {
    public FallingBlockClusterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Returns without drawing when the tag is null or empty, or when the compat hook reports it
     * drew the entity. The hook runs before any push, so it receives the pose untouched.
     */
    @Override
    public void render(FallingBlockClusterEntity e, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        CompoundTag data = e.getDataTag();
        if (data == null || data.isEmpty()) return;
        if (VrrwTreeClientCompat.renderFalling(e, data, e.getAgeTicks(), partialTicks, pose, buffers, packedLight)) return;
        float ringY = data.getFloat("RingY");
        float yawRad = data.getFloat("Yaw");
        BlockState cutState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), data.getCompound("CutState"));
        float angle = FallingBlockClusterEntity.fallAnimationAngle(data, e.getAgeTicks(), partialTicks);
        // The push is paired with the pop in finally, so the pose stack stays balanced on the
        // early return in the log branch and if reading or drawing throws.
        pose.pushPose();
        try {
            net.minecraft.world.phys.Vec3 landingOffset = e.getLandingVisualOffset(partialTicks);
            // The transform order makes the tilt pivot on a horizontal axis through the block
            // centre at height RingY (the entity stands at the block's north-west corner), turned
            // to the fall yaw. It goes: landing offset, to the centre at RingY, yaw, tilt, un-yaw,
            // back. Reordering these moves the pivot or tilts in world axes instead of
            // yaw-aligned ones.
            pose.translate(landingOffset.x, landingOffset.y, landingOffset.z);
            pose.translate(0.5, ringY, 0.5);
            pose.mulPose(Axis.YP.rotation(yawRad));
            // fallAroundX picks which of the two yaw-aligned horizontal axes the tilt turns about:
            // X when true, Z otherwise.
            if (FallingBlockClusterEntity.fallAroundX(data)) {
                pose.mulPose(Axis.XP.rotation(angle));
            } else {
                pose.mulPose(Axis.ZP.rotation(angle));
            }
            pose.mulPose(Axis.YP.rotation(-yawRad));
            pose.translate(-0.5, -ringY, -0.5);
            // A tree tag without the procedural flag is drawn as one vanilla log and nothing else.
            // The cut mesh and pieces are skipped, and the return still pops the pose through
            // finally.
            if (data.getBoolean("VrrwTree") && !data.getBoolean("VrrwProcedural")) {
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    vrrwFallbackLog(data.getString("VrrwWood")), pose, buffers, packedLight,
                    OverlayTexture.NO_OVERLAY);
                return;
            }
            ListTag pieces = data.getList("Pieces", net.minecraft.nbt.Tag.TAG_COMPOUND);
            // The mesh is fetched by cut state and ring height. Only its upper part and bottom cap
            // are drawn below, so the part under RingY is absent from the falling entity.
            CutMeshCache.CutMesh cut = CutMeshCache.get(cutState, ringY);
            boolean debugMode = CutMeshDebug.isEnabled();
            // Mesh UVs index the block atlas, and this render type disables back-face culling, so
            // the triangles show from both sides.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            // Both matrices are captured after the tilt and before any per-piece push, so every
            // mesh triangle uses the tilted frame.
            Matrix4f mat = pose.last().pose();
            Matrix3f nmat = pose.last().normal();
            for (BakedModelMeshExtractor.Tri t : cut.upper) drawTri(vc, mat, nmat, t, packedLight);
            for (BakedModelMeshExtractor.Tri t : cut.capBottom) drawTri(vc, mat, nmat, t, packedLight);
            if (debugMode) {
                VertexConsumer lineVc = buffers.getBuffer(RenderType.lines());
                // The colour lookup gets group 1 for upper triangles and group 3 for cap
                // triangles, plus the triangle's index within its list.
                for (int i = 0; i < cut.upper.size(); i++) {
                    int color = CutMeshDebug.getColor(1, i);
                    drawWireframe(lineVc, mat, nmat, cut.upper.get(i), color);
                }
                for (int i = 0; i < cut.capBottom.size(); i++) {
                    int color = CutMeshDebug.getColor(3, i);
                    drawWireframe(lineVc, mat, nmat, cut.capBottom.get(i), color);
                }
            }
            BlockRenderDispatcher brd = Minecraft.getInstance().getBlockRenderer();
            for (int i = 0; i < pieces.size(); i++) {
                CompoundTag pt = pieces.getCompound(i);
                // Offsets are whole blocks from the entity origin inside the tilted frame, so
                // pieces tilt with the cut block. For example, dy = 2 places a block two above the
                // origin, and it swings about the same pivot.
                int dx = pt.getInt("dx"), dy = pt.getInt("dy"), dz = pt.getInt("dz");
                BlockState st = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), pt.getCompound("s"));
                // Each piece gets its own push and pop, so its translate does not add onto the
                // next piece's.
                pose.pushPose();
                pose.translate(dx, dy, dz);
                brd.renderSingleBlock(st, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Matches the wood name in lower case using Locale.ROOT, so "Dark_Oak", "dark_oak" and
     * "darkoak" all give the dark oak log. Null, empty or unknown names fall back to oak.
     */
    private static BlockState vrrwFallbackLog(String woodType) {
        String wood = woodType == null ? "" : woodType.toLowerCase(java.util.Locale.ROOT);
        return switch (wood) {
            case "spruce" -> Blocks.SPRUCE_LOG.defaultBlockState();
            case "birch" -> Blocks.BIRCH_LOG.defaultBlockState();
            case "jungle" -> Blocks.JUNGLE_LOG.defaultBlockState();
            case "acacia" -> Blocks.ACACIA_LOG.defaultBlockState();
            case "dark_oak", "darkoak" -> Blocks.DARK_OAK_LOG.defaultBlockState();
            case "mangrove" -> Blocks.MANGROVE_LOG.defaultBlockState();
            case "cherry" -> Blocks.CHERRY_LOG.defaultBlockState();
            default -> Blocks.OAK_LOG.defaultBlockState();
        };
    }

    @Override
    public boolean shouldRender(FallingBlockClusterEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        CompoundTag data = entity.getDataTag();
        // Entities flagged as trees skip the base check that uses the camera position and are
        // tested only against their culling box in the frustum.
        if (data != null && data.getBoolean("VrrwTree")) {
            return frustum.isVisible(entity.getBoundingBoxForCulling());
        }
        return super.shouldRender(entity, frustum, cameraX, cameraY, cameraZ);
    }

    // Emits the triangle as a degenerate quad by repeating the last vertex.
    private static void drawTri(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                BakedModelMeshExtractor.Tri t, int light) {
        // A triangle without its first normal gets its face normal. Missing second or third
        // normals reuse the first, which gives flat shading.
        float[] n1 = t.n1 != null ? t.n1 : computeNormal(t.p1, t.p2, t.p3);
        float[] n2 = t.n2 != null ? t.n2 : n1;
        float[] n3 = t.n3 != null ? t.n3 : n1;
        put(vc, mat, nmat, t.p1, t.uv1, n1, light);
        put(vc, mat, nmat, t.p2, t.uv2, n2, light);
        put(vc, mat, nmat, t.p3, t.uv3, n3, light);
        put(vc, mat, nmat, t.p3, t.uv3, n3, light);
    }

    private static void put(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                            float[] p, float[] uv, float[] n, int light) {
        // Transforms the normal by the pose's normal matrix, each output component being one
        // matrix row dotted with n, so lighting follows the tilt. The position is transformed
        // separately by addVertex with mat.
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];
        vc.addVertex(mat, p[0], p[1], p[2])
          .setColor(255, 255, 255, 255).setUv(uv[0], uv[1])
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
          .setNormal(tnx, tny, tnz);
    }

    private static void drawWireframe(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                      BakedModelMeshExtractor.Tri t, int color) {
        // The stored vertex normals are ignored here. Each edge is sent as a pair of vertices,
        // p1–p2, p2–p3 and p3–p1, all sharing one computed normal.
        float[] n = computeNormal(t.p1, t.p2, t.p3);
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];
        // Unpacks 0xRRGGBB; for example, 0xFF8000 gives r 255, g 128, b 0. Any top byte is ignored
        // and alpha is always 255.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        vc.addVertex(mat, t.p1[0], t.p1[1], t.p1[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p2[0], t.p2[1], t.p2[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p2[0], t.p2[1], t.p2[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p3[0], t.p3[1], t.p3[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p3[0], t.p3[1], t.p3[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
        vc.addVertex(mat, t.p1[0], t.p1[1], t.p1[2]).setColor(r, g, b, 255).setNormal(tnx, tny, tnz);
    }

    /**
     * Normalised cross product of (b−a) and (c−a), so the winding order sets its direction. For
     * example, a=(0,0,0), b=(1,0,0), c=(0,0,1) gives (0,−1,0). A near-zero length, as from
     * collinear points, returns straight up instead of dividing by it.
     */
    private static float[] computeNormal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) return new float[]{0, 1, 0};
        return new float[]{nx / len, ny / len, nz / len};
    }

    @Override
    public ResourceLocation getTextureLocation(FallingBlockClusterEntity entity) {
        // Returns the block atlas, the same texture the mesh triangles are bound to in render.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
