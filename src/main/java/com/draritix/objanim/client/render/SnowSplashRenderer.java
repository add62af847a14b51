/*
 * Draws a snow splash as a flat dome on whatever surface it hit, using the snow block's sprite
 * from the block atlas. The dome is built in a local frame from the entity's surface normal: a
 * tangent and a bitangent span the contact plane, and the normal lifts the geometry off it. Each
 * of the 16 angular segments emits a triangle fan piece for the crown and a quad for the sloping
 * skirt. SplashVertex carries per-vertex data, and withAtlas remaps its unit UV into the sprite's
 * sub-rectangle before emitVertex transforms the normal and writes the vertex.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.snow.SnowSplashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class SnowSplashRenderer extends EntityRenderer<SnowSplashEntity> {
    private static final int SEGMENTS = 16;
    private static final float SURFACE_BIAS = 0.003F;

    public SnowSplashRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A splash is flat decal-like geometry, so the renderer casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(SnowSplashEntity entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        Vec3 normal = entity.getSurfaceNormal();
        // The helper axis must not be nearly parallel to the normal, or the cross product
        // collapses toward zero; when |normal.y| reaches 0.88 the X axis is used instead of up.
        Vec3 reference = Math.abs(normal.y) < 0.88D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 tangent = reference.cross(normal).normalize();
        Vec3 bitangent = normal.cross(tangent).normalize();
        float radius = entity.getRadius();
        // The dome height is 31% of the radius with a floor of 0.045. For example, radius 0.5
        // gives 0.155, while radius 0.1 would give 0.031 and is clamped to 0.045.
        float height = Math.max(0.045F, radius * 0.31F);
        TextureAtlasSprite sprite = snowSprite();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normalMatrix = pose.last().normal();

        // A solid crown with an annular skirt, lifted slightly off the contact
        // plane along its normal.
        SplashVertex centre = vertexAt(normal.scale(SURFACE_BIAS + height), 0.5F, 0.5F, normal).withAtlas(sprite);
        // Each segment spans 2π/16, which is 22.5 degrees. Vertices on shared edges are recomputed
        // from the same angle, so neighbouring segments line up exactly.
        for (int segment = 0; segment < SEGMENTS; segment++) {
            double a0 = (Math.PI * 2.0D) * segment / SEGMENTS;
            double a1 = (Math.PI * 2.0D) * (segment + 1) / SEGMENTS;
            SplashVertex inner0 = ringVertex(tangent, bitangent, normal, radius * 0.52F, radius, SURFACE_BIAS + height * 0.62F, a0, sprite);
            SplashVertex inner1 = ringVertex(tangent, bitangent, normal, radius * 0.52F, radius, SURFACE_BIAS + height * 0.62F, a1, sprite);
            SplashVertex outer0 = ringVertex(tangent, bitangent, normal, radius, radius, SURFACE_BIAS, a0, sprite);
            SplashVertex outer1 = ringVertex(tangent, bitangent, normal, radius, radius, SURFACE_BIAS, a1, sprite);
            // The last vertex is repeated, so this quad collapses to the crown triangle centre,
            // inner0, inner1.
            emitQuad(consumer, matrix, normalMatrix, centre, inner0, inner1, inner1, packedLight);
            // This is the skirt quad between the inner ring, which sits at 52% of the radius and
            // 62% of the height, and the outer ring lying just above the surface.
            emitQuad(consumer, matrix, normalMatrix, inner0, outer0, outer1, inner1, packedLight);
        }

        pose.popPose();
        // The base renderer's handling runs after the pose has been restored.
        super.render(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    private static SplashVertex ringVertex(Vec3 tangent, Vec3 bitangent, Vec3 normal, float ringRadius, float textureRadius, float height, double angle, TextureAtlasSprite sprite) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 radial = tangent.scale(cos).add(bitangent.scale(sin));
        Vec3 position = radial.scale(ringRadius).add(normal.scale(height));
        // The normal is tilted 30% toward the radial direction, so the dome shades as slightly
        // rounded rather than flat.
        Vec3 smoothNormal = normal.scale(0.70D).add(radial.scale(0.30D)).normalize();
        // The texture is scaled to the full splash radius, so the outer ring reaches the sprite
        // edges: with cos = 1 and ringRadius = radius, u = 0.5 + radius/(2·radius) = 1.0. The
        // inner ring at 0.52 spans only 0.24 to 0.76. The tiny floor avoids division by zero for a
        // zero radius.
        float diameter = Math.max(textureRadius, 0.000001F) * 2.0F;
        float unitU = 0.5F + (float) cos * ringRadius / diameter;
        float unitV = 0.5F + (float) sin * ringRadius / diameter;
        return vertexAt(position, unitU, unitV, smoothNormal).withAtlas(sprite);
    }

    private static SplashVertex vertexAt(Vec3 position, float u, float v, Vec3 normal) {
        return new SplashVertex((float) position.x, (float) position.y, (float) position.z, u, v, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix, SplashVertex a, SplashVertex b, SplashVertex c, SplashVertex d, int light) {
        emitVertex(consumer, matrix, normalMatrix, a, light);
        emitVertex(consumer, matrix, normalMatrix, b, light);
        emitVertex(consumer, matrix, normalMatrix, c, light);
        emitVertex(consumer, matrix, normalMatrix, d, light);
    }

    private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix, SplashVertex vertex, int light) {
        // This multiplies the local normal by the pose's normal matrix and then renormalizes it. A
        // degenerate result falls back to straight up.
        float nx = normalMatrix.m00() * vertex.nx + normalMatrix.m10() * vertex.ny + normalMatrix.m20() * vertex.nz;
        float ny = normalMatrix.m01() * vertex.nx + normalMatrix.m11() * vertex.ny + normalMatrix.m21() * vertex.nz;
        float nz = normalMatrix.m02() * vertex.nx + normalMatrix.m12() * vertex.ny + normalMatrix.m22() * vertex.nz;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0.0000001F) {
            nx /= length;
            ny /= length;
            nz /= length;
        } else {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        }
        // addVertex applies the pose matrix to the position, while the normal has already been
        // transformed above.
        consumer.addVertex(matrix, vertex.x, vertex.y, vertex.z)
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u, vertex.v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    private static TextureAtlasSprite snowSprite() {
        // The snow block model's particle sprite lives on the block atlas, which matches the atlas
        // bound in the render type.
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(Blocks.SNOW_BLOCK.defaultBlockState()).getParticleIcon();
    }

    /**
     * This returns the block atlas, the same texture used for the buffer in render.
     */
    @Override public ResourceLocation getTextureLocation(SnowSplashEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }

    private record SplashVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        /**
         * This maps a unit UV into the sprite's rectangle on the atlas; for example, u = 0.5 lands
         * halfway between U0 and U1.
         */
        SplashVertex withAtlas(TextureAtlasSprite sprite) {
            return new SplashVertex(x, y, z,
                    sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u,
                    sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v,
                    nx, ny, nz);
        }
    }
}
