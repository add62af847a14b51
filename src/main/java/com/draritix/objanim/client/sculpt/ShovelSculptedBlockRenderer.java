/*
 * Draws a sculpted block entity's deformed block into the solid block sheet buffer, and draws
 * nothing while surface-nets mode is active. render first picks the source state: the snow
 * snapshot's state for snow overlays, otherwise the entity's original state. It then gathers one
 * displacement array per direction and recomputes light from the level. It picks one of three mesh
 * paths: a snow overlay, a smooth mesh when the static toggle and SmoothTerrainHelper both allow
 * it, or a deformed cube. Every path emits four-vertex quads through put, which transforms the
 * normal and writes one white, opaque vertex.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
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

/**
 * BlockEntityRenderer der verformte Bodenblöcke zeichnet, die von der Schaufel
 * sculptet wurden. Zeichnet in den Solid-Block-Buffer.
 */
public class ShovelSculptedBlockRenderer implements BlockEntityRenderer<ShovelSculptedBlockEntity> {

    /** Globaler Toggle für Smooth Terrain Mesh-Rendering. */
    public static boolean smoothTerrainEnabled = false;

    /**
     * Keeps no per-instance state, so the provider context is not used.
     */
    public ShovelSculptedBlockRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(ShovelSculptedBlockEntity be, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Im Surface-Nets-Modus ersetzt der Smooth Terrain Renderer das Block-basierte Rendering
        if (SmoothTerrainManager.isSurfaceNetsMode()) return;
        BlockState originalState = be.getOriginalState();
        // Stays null outside the snow path, and the later snowSnapshot != null check uses that to
        // choose the snow mesh.
        ShovelSculptedBlockEntity.SnowCompressionSnapshot snowSnapshot = null;
        if (be.isSnowOverlay()) {
            // The state and the compression both come from this one copy, so the overlay never
            // mixes values from two reads; a null copy means nothing is drawn.
            snowSnapshot = be.copySnowCompressionSnapshot();
            if (snowSnapshot == null) {
                return;
            }
            originalState = snowSnapshot.originalState();
        } else if (originalState == null || originalState.getBlock() instanceof ShovelSculptedBlock) {
            return;
        }

        // Displacements von Clientseite der BE holen
        Map<Direction, float[]> displacements = new EnumMap<>(Direction.class);
        // Every one of the six directions gets an entry, so the mesh builders can look up any face
        // without a missing key.
        for (Direction d : Direction.values()) {
            displacements.put(d, be.getDisplacements(d));
        }

        // Solid-Buffer
        VertexConsumer vc = buffers.getBuffer(Sheets.solidBlockSheet());

        // The pop sits in finally, so the early return on the snow path and any exception both
        // leave the caller's pose stack balanced.
        pose.pushPose();
        try {
            // Nothing is pushed onto the stack before these reads, so these are the caller's
            // current model and normal matrices.
            Matrix4f mat = pose.last().pose();
            Matrix3f nmat = pose.last().normal();

            // Beleuchtung direkt am Block-Level mit LightTexture.pack() berechnen
            int light = packedLight;
            BlockPos pos = be.getBlockPos();
            if (be.getLevel() != null) {
                int bl = be.getLevel().getBrightness(LightLayer.BLOCK, pos);
                int sl = be.getLevel().getBrightness(LightLayer.SKY, pos);
                light = LightTexture.pack(bl, sl);
            }

            // The snow overlay replaces the smooth and cube paths entirely, which is why this
            // branch returns straight after drawing.
            if (snowSnapshot != null) {
                List<ShovelMeshBuilder.Quad> snowQuads = ShovelMeshBuilder.buildSnowOverlay(
                        snowSnapshot.originalState(), snowSnapshot.compression());
                for (ShovelMeshBuilder.Quad q : snowQuads) {
                    drawQuad(vc, mat, nmat, q, light);
                }
                return;
            }

            // Smooth Terrain Mesh-Rendering (nur wenn aktiviert)
            boolean useSmooth = smoothTerrainEnabled
                    && be.getLevel() != null
                    && SmoothTerrainHelper.shouldUseSmooth(be.getLevel(), pos, originalState);

            if (useSmooth) {
                List<SmoothTerrainHelper.SmoothQuad> smoothQuads =
                        SmoothTerrainHelper.buildSmoothMesh(be.getLevel(), pos, originalState,
                                displacements, 17);
                for (SmoothTerrainHelper.SmoothQuad q : smoothQuads) {
                    drawSmoothQuad(vc, mat, nmat, q, light);
                }
            } else {
                // This is the fallback path, taken whenever the toggle is off, the level is
                // missing, or the helper declines.
                List<ShovelMeshBuilder.Quad> quads = ShovelMeshBuilder.buildDeformedCube(originalState, displacements);
                for (ShovelMeshBuilder.Quad q : quads) {
                    drawQuad(vc, mat, nmat, q, light);
                }
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Emits the vertices in p1 to p4 order, keeping the quad's winding exactly as the mesh builder
     * produced it.
     */
    private static void drawQuad(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                 ShovelMeshBuilder.Quad q, int light) {
        put(vc, mat, nmat, q.p1(), q.uv1(), q.n1(), light);
        put(vc, mat, nmat, q.p2(), q.uv2(), q.n2(), light);
        put(vc, mat, nmat, q.p3(), q.uv3(), q.n3(), light);
        put(vc, mat, nmat, q.p4(), q.uv4(), q.n4(), light);
    }

    /**
     * Same vertex order as drawQuad; it is a separate method only because SmoothQuad is a
     * different record type.
     */
    private static void drawSmoothQuad(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                                       SmoothTerrainHelper.SmoothQuad q, int light) {
        put(vc, mat, nmat, q.p1(), q.uv1(), q.n1(), light);
        put(vc, mat, nmat, q.p2(), q.uv2(), q.n2(), light);
        put(vc, mat, nmat, q.p3(), q.uv3(), q.n3(), light);
        put(vc, mat, nmat, q.p4(), q.uv4(), q.n4(), light);
    }

    /**
     * The position goes through mat inside addVertex, while the normal is multiplied by nmat here
     * and is not renormalised. With an identity normal matrix, (0, 1, 0) stays (0, 1, 0).
     */
    private static void put(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                            float[] p, float[] uv, float[] n, int light) {
        // Normale mit der Normalenmatrix der Pose transformieren
        float tnx = nmat.m00() * n[0] + nmat.m10() * n[1] + nmat.m20() * n[2];
        float tny = nmat.m01() * n[0] + nmat.m11() * n[1] + nmat.m21() * n[2];
        float tnz = nmat.m02() * n[0] + nmat.m12() * n[1] + nmat.m22() * n[2];

        // White, opaque colour leaves the texture's colours unchanged, and NO_OVERLAY keeps the
        // hurt and flash tint off.
        vc.addVertex(mat, p[0], p[1], p[2])
                .setColor(255, 255, 255, 255)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(tnx, tny, tnz);
    }
}
