/*
 * Tessellates a unit sphere into an 8-by-16 latitude/longitude grid and draws it with the snow
 * block's sprite. Before drawing, render stacks three roll rotations and a uniform scale by the
 * radius onto the pose. It then emits one quad per grid cell, turning the cells that touch the
 * poles into triangles. Because every point lies on the unit sphere, emitVertex uses each position
 * as its own outward normal.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.snow.SurfaceSnowballEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a {@link SurfaceSnowballEntity} as a snow-textured sphere, rotated by
 * the entity's roll angles and scaled to its radius.
 */
public final class SurfaceSnowballRenderer extends EntityRenderer<SurfaceSnowballEntity> {
    private static final int LATITUDE_SEGMENTS = 8;
    private static final int LONGITUDE_SEGMENTS = 16;

    public SurfaceSnowballRenderer(EntityRendererProvider.Context context) {
        super(context);
        // This is the radius of the ground shadow drawn under the ball.
        this.shadowRadius = 0.16F;
    }

    @Override
    public void render(SurfaceSnowballEntity entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float radius = entity.getRadius();
        pose.pushPose();
        // The rotations compose as X·Y·Z, so a vertex is effectively turned about Z first, then Y,
        // then X. The uniform scale is applied last in the stack, which grows the unit sphere to
        // the entity's radius.
        pose.mulPose(Axis.XP.rotationDegrees(entity.getRollX()));
        pose.mulPose(Axis.YP.rotationDegrees(entity.getRollY()));
        pose.mulPose(Axis.ZP.rotationDegrees(entity.getRollZ()));
        pose.scale(radius, radius, radius);

        TextureAtlasSprite sprite = snowSprite();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normalMatrix = pose.last().normal();
        // Eight latitude bands times 16 longitude slices gives 128 cells per frame.
        for (int lat = 0; lat < LATITUDE_SEGMENTS; lat++) {
            float v0 = lat / (float) LATITUDE_SEGMENTS;
            float v1 = (lat + 1) / (float) LATITUDE_SEGMENTS;
            for (int lon = 0; lon < LONGITUDE_SEGMENTS; lon++) {
                float u0 = lon / (float) LONGITUDE_SEGMENTS;
                float u1 = (lon + 1) / (float) LONGITUDE_SEGMENTS;
                SphereVertex a = point(v0, u0, sprite);
                SphereVertex b = point(v1, u0, sprite);
                SphereVertex c = point(v1, u1, sprite);
                SphereVertex d = point(v0, u1, sprite);
                // In the bottom band the a and d corners are both the south pole, and in the top
                // band b and c are both the north pole. Each case drops the duplicate corner and
                // repeats a distinct one, so a triangle is emitted.
                if (lat == 0) emitQuad(consumer, matrix, normalMatrix, a, b, c, c, packedLight);
                else if (lat == LATITUDE_SEGMENTS - 1) emitQuad(consumer, matrix, normalMatrix, a, b, d, d, packedLight);
                else emitQuad(consumer, matrix, normalMatrix, a, b, c, d, packedLight);
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    /**
     * Here v is the fraction from the south pole (0) to the north pole (1), and u is the fraction
     * around the equator.
     */
    private static SphereVertex point(float v, float u, TextureAtlasSprite sprite) {
        float x;
        float y;
        float z;
        // The poles are pinned exactly so that every slice meeting there shares one point, rather
        // than relying on cos(±π/2) rounding to zero.
        if (v <= 0.0F) { x = 0.0F; y = -1.0F; z = 0.0F; }
        else if (v >= 1.0F) { x = 0.0F; y = 1.0F; z = 0.0F; }
        else {
            // The latitude runs from −π/2 to π/2. For example, v = 0.5 gives latitude 0, the
            // equator with y = 0, and u = 0.25 then gives z = 1.
            double latitude = -Math.PI * 0.5D + Math.PI * v;
            double longitude = Math.PI * 2.0D * u;
            float cosLatitude = (float) Math.cos(latitude);
            x = cosLatitude * (float) Math.cos(longitude);
            y = (float) Math.sin(latitude);
            z = cosLatitude * (float) Math.sin(longitude);
        }
        float atlasU = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u;
        // V is flipped so that the bottom of the sphere (v = 0) takes V1 and the top takes V0,
        // keeping the sprite upright.
        float atlasV = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (1.0F - v);
        return new SphereVertex(x, y, z, atlasU, atlasV);
    }

    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix, SphereVertex a, SphereVertex b, SphereVertex c, SphereVertex d, int light) {
        emitVertex(consumer, matrix, normalMatrix, a, light);
        emitVertex(consumer, matrix, normalMatrix, b, light);
        emitVertex(consumer, matrix, normalMatrix, c, light);
        emitVertex(consumer, matrix, normalMatrix, d, light);
    }

    private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix, SphereVertex vertex, int light) {
        // The normal matrix carries the rotations, and the renormalization below removes any
        // length change from the radius scale.
        float nx = normalMatrix.m00() * vertex.x + normalMatrix.m10() * vertex.y + normalMatrix.m20() * vertex.z;
        float ny = normalMatrix.m01() * vertex.x + normalMatrix.m11() * vertex.y + normalMatrix.m21() * vertex.z;
        float nz = normalMatrix.m02() * vertex.x + normalMatrix.m12() * vertex.y + normalMatrix.m22() * vertex.z;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0.0000001F) { nx /= length; ny /= length; nz /= length; } else { nx = 0.0F; ny = 1.0F; nz = 0.0F; }
        consumer.addVertex(matrix, vertex.x, vertex.y, vertex.z)
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u, vertex.v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    private static TextureAtlasSprite snowSprite() {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(Blocks.SNOW_BLOCK.defaultBlockState()).getParticleIcon();
    }

    @Override public ResourceLocation getTextureLocation(SurfaceSnowballEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }

    /**
     * This holds a unit-sphere position together with a UV that is already mapped into the atlas.
     */
    private record SphereVertex(float x, float y, float z, float u, float v) {}
}
