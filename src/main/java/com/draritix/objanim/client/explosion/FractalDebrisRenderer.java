package com.draritix.objanim.client.explosion;

import com.draritix.objanim.common.explosion.FractalDebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the fragments of a debris batch as small textured boxes from the client simulation. The
 * number drawn per batch is bounded by the per-frame {@link FractalDebrisRenderBudget}.
 */
public class FractalDebrisRenderer extends EntityRenderer<FractalDebrisEntity> {
    /** Particle sprite per block state id; cleared on resource reload. */
    private static final Int2ObjectOpenHashMap<TextureAtlasSprite> SPRITES = new Int2ObjectOpenHashMap<>();

    /** Per face: the normal, then four corners as signs of the half extents. */
    private static final int[][] FACES = {
            {0, 1, 0, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1, -1},
            {0, -1, 0, -1, -1, 1, -1, -1, -1, 1, -1, -1, 1, -1, 1},
            {0, 0, -1, 1, 1, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1},
            {0, 0, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1},
            {-1, 0, 0, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1},
            {1, 0, 0, 1, 1, 1, 1, -1, 1, 1, -1, -1, 1, 1, -1}
    };

    public FractalDebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void invalidateSpriteCache() {
        SPRITES.clear();
    }

    @Override
    public void render(FractalDebrisEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        FractalDebrisEntity.ClientSimulation simulation = entity.clientSimulation();
        if (simulation == null) return;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        double distanceSquared = camera == null ? 0.0D : entity.distanceToSqr(camera);
        int granted = FractalDebrisRenderBudget.claim(simulation.activeCount(), distanceSquared);
        if (granted <= 0) return;

        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        int drawn = 0;
        for (int i = 0; i < simulation.count() && drawn < granted; i++) {
            if (!simulation.active(i)) continue;
            int alpha = (int) (simulation.alpha(i, partialTicks) * 255.0F);
            if (alpha <= 2) continue;
            // Fragment positions are relative to the controller, where the pose already sits.
            poseStack.pushPose();
            poseStack.translate(simulation.x(i, partialTicks), simulation.y(i, partialTicks),
                    simulation.z(i, partialTicks));
            poseStack.mulPose(Axis.XP.rotation(simulation.rotationX(i, partialTicks)));
            poseStack.mulPose(Axis.YP.rotation(simulation.rotationY(i, partialTicks)));
            poseStack.mulPose(Axis.ZP.rotation(simulation.rotationZ(i, partialTicks)));
            drawBox(vc, poseStack, simulation, i, sprite(simulation, i), alpha, packedLight);
            poseStack.popPose();
            drawn++;
        }
        FractalDebrisRenderBudget.releaseUnused(granted - drawn);
    }

    private static void drawBox(VertexConsumer vc, PoseStack poseStack, FractalDebrisEntity.ClientSimulation simulation,
                                int index, TextureAtlasSprite sprite, int alpha, int light) {
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        float hx = simulation.sizeX(index) * 0.5F;
        float hy = simulation.sizeY(index) * 0.5F;
        float hz = simulation.sizeZ(index) * 0.5F;
        // Each fragment shows half of the block's sprite, offset by its own uv start.
        float uSpan = sprite.getU1() - sprite.getU0();
        float vSpan = sprite.getV1() - sprite.getV0();
        float u0 = sprite.getU0() + simulation.uvX(index) * uSpan;
        float v0 = sprite.getV0() + simulation.uvY(index) * vSpan;
        float u1 = u0 + 0.5F * uSpan;
        float v1 = v0 + 0.5F * vSpan;
        float[] us = {u0, u0, u1, u1};
        float[] vs = {v0, v1, v1, v0};
        for (int[] face : FACES) {
            float nx = normal.m00() * face[0] + normal.m10() * face[1] + normal.m20() * face[2];
            float ny = normal.m01() * face[0] + normal.m11() * face[1] + normal.m21() * face[2];
            float nz = normal.m02() * face[0] + normal.m12() * face[1] + normal.m22() * face[2];
            for (int corner = 0; corner < 4; corner++) {
                int at = 3 + corner * 3;
                vc.addVertex(pose, face[at] * hx, face[at + 1] * hy, face[at + 2] * hz)
                        .setColor(255, 255, 255, alpha)
                        .setUv(us[corner], vs[corner])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(nx, ny, nz);
            }
        }
    }

    private static TextureAtlasSprite sprite(FractalDebrisEntity.ClientSimulation simulation, int index) {
        return SPRITES.computeIfAbsent(simulation.stateId(index), id -> {
            try {
                return Minecraft.getInstance().getBlockRenderer()
                        .getBlockModel(simulation.state(index)).getParticleIcon();
            } catch (Exception e) {
                return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                        .apply(ResourceLocation.withDefaultNamespace("block/stone"));
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(FractalDebrisEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
