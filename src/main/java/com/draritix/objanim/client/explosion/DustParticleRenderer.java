/*
 * Draws each dust entity as a two-sided flat square textured with a small patch of its source
 * block's particle sprite, faded by the entity's render alpha. render builds the pose (a 90 degree
 * X tilt when on the ground, then the entity's Z spin), gets the sprite from getSprite, derives a
 * UV window from the entity id, and sends eight vertices through putVertex into the translucent
 * block-atlas buffer. The push/pop pair around this leaves the pose stack as it was for later
 * renderers.
 */
package com.draritix.objanim.client.explosion;

import com.draritix.objanim.common.explosion.DustParticleEntity;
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
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderer for dust particles - flat textured planes using an entity RenderType.
 */
public class DustParticleRenderer extends EntityRenderer<DustParticleEntity> {

    public DustParticleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(DustParticleEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float alpha = entity.getRenderAlpha();
        // Nearly invisible entities are skipped; at alpha 0.01 the vertex alpha would only be
        // (int)2.55 = 2 anyway.
        if (alpha <= 0.01f) return;

        float size = entity.getSize();
        float rotation = entity.getRotation();

        poseStack.pushPose();

        // Plane is horizontal by default, vertical when on the ground
        if (entity.isOnGround()) {
            poseStack.mulPose(Axis.XP.rotationDegrees(90f));
        }
        // Takes radians, not degrees. Because it is multiplied after the X tilt, it acts first on
        // the quad's local coordinates.
        poseStack.mulPose(Axis.ZP.rotation(rotation));

        // Get sprite from original block state
        BlockState state = entity.getOriginalState();
        TextureAtlasSprite sprite = this.getSprite(state);

        // The translucent entity type blends by vertex alpha, and the UVs from getSprite are
        // coordinates in this same block atlas.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f mat = poseStack.last().pose();
        Matrix3f nmat = poseStack.last().normal();

        // Use alpha in vertex color for per-entity transparency
        int alphaInt = (int)(alpha * 255);

        // Sample a small region of the sprite, chosen by entity ID
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        // The window covers 15% of the sprite's width and height.
        float uRange = (sprite.getU1() - sprite.getU0()) * 0.15f;
        float vRange = (sprite.getV1() - sprite.getV0()) * 0.15f;

        // Use different parts of texture for variety
        float uOffset = (float)(entity.getId() * 17 % 100) / 100.0f * 0.85f;
        // For a non-negative id, (id * k % 100) lies in 0..99, scaled to 0..0.85, so offset plus
        // the 0.15 window stays inside the sprite. For id 5, u gives 85 → 0.7225 and v gives 155 %
        // 100 = 55 → 0.4675.
        float vOffset = (float)(entity.getId() * 31 % 100) / 100.0f * 0.85f;

        // Converts the fractional offset into atlas coordinates by scaling it with the sprite's
        // full UV span.
        float u1 = u0 + uOffset * (sprite.getU1() - sprite.getU0());
        float v1 = v0 + vOffset * (sprite.getV1() - sprite.getV0());
        float u2 = u1 + uRange;
        float v2 = v1 + vRange;

        // Draw quad facing UP (normal +Y)
        float hs = size; // Full size
        // hs equals size, so each side of the square is 2 * size long. The second quad reuses
        // these corners in reverse winding with a flipped normal, so the plane stays visible and
        // lit from both sides.
        this.putVertex(vc, mat, nmat, -hs, 0, -hs, u1, v1, 0, 1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, -hs, 0, hs, u1, v2, 0, 1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, hs, 0, hs, u2, v2, 0, 1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, hs, 0, -hs, u2, v1, 0, 1, 0, packedLight, 255, 255, 255, alphaInt);

        // Draw quad facing DOWN (normal -Y)
        this.putVertex(vc, mat, nmat, -hs, 0, hs, u1, v2, 0, -1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, -hs, 0, -hs, u1, v1, 0, -1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, hs, 0, -hs, u2, v1, 0, -1, 0, packedLight, 255, 255, 255, alphaInt);
        this.putVertex(vc, mat, nmat, hs, 0, hs, u2, v2, 0, -1, 0, packedLight, 255, 255, 255, alphaInt);

        // Matches the pushPose above; without it the tilt and spin would leak into later
        // rendering.
        poseStack.popPose();
    }

    /**
     * The position goes to addVertex together with mat, which applies the pose to it. The normal
     * is multiplied by nmat here (row r of the result = m0r*nx + m1r*ny + m2r*nz). Colour, UV, no
     * overlay, light and normal are then set on the vertex.
     */
    private void putVertex(VertexConsumer vc, Matrix4f mat, Matrix3f nmat,
                          float x, float y, float z, float u, float v,
                          float nx, float ny, float nz, int light, int r, int g, int b, int alpha) {
        // Transform normal by the normal matrix
        float tnx = nmat.m00() * nx + nmat.m10() * ny + nmat.m20() * nz;
        float tny = nmat.m01() * nx + nmat.m11() * ny + nmat.m21() * nz;
        float tnz = nmat.m02() * nx + nmat.m12() * ny + nmat.m22() * nz;

        vc.addVertex(mat, x, y, z)
            .setColor(r, g, b, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(tnx, tny, tnz);
    }

    /**
     * Uses the particle icon of the state's baked block model. If that lookup throws any
     * exception, it falls back to the stone texture from the block atlas.
     */
    private TextureAtlasSprite getSprite(BlockState state) {
        try {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            return model.getParticleIcon();
        } catch (Exception e) {
            return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.withDefaultNamespace("block/stone"));
        }
    }

    @Override
    public ResourceLocation getTextureLocation(DustParticleEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
