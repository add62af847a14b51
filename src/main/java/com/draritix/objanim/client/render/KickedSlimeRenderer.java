package com.draritix.objanim.client.render;

import com.draritix.objanim.common.slime.KickedSlimeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class KickedSlimeRenderer extends EntityRenderer<KickedSlimeEntity> {
    
    private static final ResourceLocation SLIME_TEXTURE = ResourceLocation.withDefaultNamespace("block/slime_block");
    
    private static final int U_SEGMENTS = 14;
    private static final int V_SEGMENTS = 10;
    private static float[][] SPHERE_VERTS;
    private static int[][] SPHERE_QUADS;  // 4 vertex indices per quad for UV projection
    
    // Fully rounded cube vertices (always rounded corners)
    private static float[][] CUBE_VERTS;
    
    static {
        generateSphere();
        // generateRoundedCube reads SPHERE_VERTS, so it must run after generateSphere.
        generateRoundedCube();
    }
    
    private static void generateSphere() {
        // One extra column and one extra row: column u=U repeats the position of u=0, and each
        // pole row holds U+1 copies of one point, giving 15 × 11 = 165 vertices.
        int vertCount = (U_SEGMENTS + 1) * (V_SEGMENTS + 1);
        SPHERE_VERTS = new float[vertCount][3];
        
        int idx = 0;
        for (int v = 0; v <= V_SEGMENTS; v++) {
            float theta = (float)(v * Math.PI / V_SEGMENTS);
            float sinTheta = (float)Math.sin(theta);
            float cosTheta = (float)Math.cos(theta);
            
            for (int u = 0; u <= U_SEGMENTS; u++) {
                float phi = (float)(u * 2 * Math.PI / U_SEGMENTS);
                float sinPhi = (float)Math.sin(phi);
                float cosPhi = (float)Math.cos(phi);
                
                SPHERE_VERTS[idx][0] = 0.5f * sinTheta * cosPhi;
                // v=0 gives theta 0, the top pole at y=1, and v=V gives the bottom pole at y=0, so
                // the sphere spans y 0 to 1 with diameter 1.
                SPHERE_VERTS[idx][1] = 0.5f * cosTheta + 0.5f;
                SPHERE_VERTS[idx][2] = 0.5f * sinTheta * sinPhi;
                idx++;
            }
        }
        
        // Generate quad indices [v0, v1, v2, v3] for each quad
        int quadCount = U_SEGMENTS * V_SEGMENTS;
        SPHERE_QUADS = new int[quadCount][4];
        idx = 0;
        
        for (int v = 0; v < V_SEGMENTS; v++) {
            for (int u = 0; u < U_SEGMENTS; u++) {
                // Row stride is U+1 because of the repeated column. For v=0, u=0 the quad is {0,
                // 1, 16, 15}: two neighbours on this row, then the same two one row down in
                // reverse, so every quad has the same winding.
                int i0 = v * (U_SEGMENTS + 1) + u;
                int i1 = i0 + 1;
                int i2 = i0 + U_SEGMENTS + 2;
                int i3 = i0 + U_SEGMENTS + 1;
                
                SPHERE_QUADS[idx][0] = i0;
                SPHERE_QUADS[idx][1] = i1;
                SPHERE_QUADS[idx][2] = i2;
                SPHERE_QUADS[idx][3] = i3;
                idx++;
            }
        }
    }
    
    /**
     * Generates a fully rounded cube. The cube always has rounded corners,
     * blending between a perfect cube and a sphere based on position.
     */
    private static void generateRoundedCube() {
        // Same length and index order as SPHERE_VERTS, because getDeformedVertex blends the two
        // arrays by index.
        CUBE_VERTS = new float[SPHERE_VERTS.length][3];
        
        for (int i = 0; i < SPHERE_VERTS.length; i++) {
            // Start from sphere position (centered at origin, then offset by 0.5 to Y)
            float x = SPHERE_VERTS[i][0];
            float y = SPHERE_VERTS[i][1] - 0.5f; // Center at origin
            float z = SPHERE_VERTS[i][2];
            
            // Normalize to get direction from center
            float len = (float)Math.sqrt(x * x + y * y + z * z);
            // Every sphere vertex lies 0.5 from the centre, so this only keeps the divisions below
            // from dividing by a zero length.
            if (len < 0.001f) {
                CUBE_VERTS[i][0] = 0;
                CUBE_VERTS[i][1] = 0.5f;
                CUBE_VERTS[i][2] = 0;
                continue;
            }
            
            float nx = x / len;
            float ny = y / len;
            float nz = z / len;
            
            // Find the dominant axis to project to a cube face
            float maxCoord = Math.max(Math.abs(nx), Math.max(Math.abs(ny), Math.abs(nz)));
            
            // Project onto cube surface (at 0.5 distance)
            float cubeX = (nx / maxCoord) * 0.5f;
            // Dividing by the largest component pushes that component to ±0.5; direction (0.577,
            // 0.577, 0.577) becomes (0.5, 0.5, 0.5).
            float cubeY = (ny / maxCoord) * 0.5f;
            float cubeZ = (nz / maxCoord) * 0.5f;
            
            // Always apply rounding - blend between cube and sphere-like position
            // Corner rounding factor: how "corner-like" this vertex is
            float bevelAmount = 0.15f; // 0 = no bevel, 1 = maximum rounding
            
            // Check if we're near a corner (all coordinates are large)
            float cornerFactor = (float) Math.sqrt(Math.max(0, Math.abs(cubeX) - 0.3f) * Math.max(0, Math.abs(cubeX) - 0.3f) +
                                                   Math.max(0, Math.abs(cubeY) - 0.3f) * Math.max(0, Math.abs(cubeY) - 0.3f) +
                                                   Math.max(0, Math.abs(cubeZ) - 0.3f) * Math.max(0, Math.abs(cubeZ) - 0.3f));
            // Only coordinates beyond 0.3 contribute. Corner (0.5, 0.5, 0.5) gives sqrt(3 × 0.04)
            // ≈ 0.35, times 3 ≈ 1.04, clamped to 1; a face centre gives 0.6.
            cornerFactor = Math.min(1f, cornerFactor * 3f);
            
            // Apply rounding: blend towards the normalized position
            float blendX = cubeX * (1f - cornerFactor * bevelAmount) + nx * 0.5f * cornerFactor * bevelAmount;
            // At full cornerFactor the result is 85% cube and 15% sphere, so a corner moves from
            // 0.5 to about 0.468 on each axis.
            float blendY = cubeY * (1f - cornerFactor * bevelAmount) + ny * 0.5f * cornerFactor * bevelAmount;
            float blendZ = cubeZ * (1f - cornerFactor * bevelAmount) + nz * 0.5f * cornerFactor * bevelAmount;
            
            CUBE_VERTS[i][0] = blendX;
            // Restores the 0 to 1 vertical span of SPHERE_VERTS, so both meshes share one origin
            // when blended.
            CUBE_VERTS[i][1] = blendY + 0.5f; // Move up so bottom is at y=0
            CUBE_VERTS[i][2] = blendZ;
        }
    }
    
    public KickedSlimeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    public void render(KickedSlimeEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        
        float morph = entity.getMorphFactor();
        float rotX = entity.getRotationX();
        float rotZ = entity.getRotationZ();
        float wobble = entity.getWobbleIntensity();
        float fallVelocity = entity.getFallVelocity();
        // Interpolated tick count keeps the waves in getDeformedVertex moving smoothly between
        // ticks.
        float time = (float) entity.tickCount + partialTick;
        
        // Fall stretch calculation (falling = more stretched)
        float fallStretch = Math.max(0, -fallVelocity * 3.0f); // Stretch when falling down
        
        // Force fullbright light level
        int fullBrightLight = LightTexture.FULL_BRIGHT;
        
        poseStack.pushPose();
        
        // Move to center of Y in local space
        poseStack.translate(0, 0.5, 0);
        
        // Apply rotation around center
        // Reduce rotation when falling
        float rotReduction = 1.0f - fallStretch * 0.7f;
        // The mesh is shifted back down by half its height after the scale, so rotation and scale
        // pivot at the mesh's centre. fallVelocity -0.1 gives fallStretch 0.3, which scales the
        // rotation by 0.79.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotX * rotReduction));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ * rotReduction));
        
        // Fall stretch - elongate when falling
        float stretchX = 1.0f, stretchY = 1.0f, stretchZ = 1.0f;
        // Falling takes precedence, and the roll squash applies only when not falling. With
        // fallStretch 0.3, Y becomes 1.24 and X and Z 0.94.
        if (fallStretch > 0.01f) {
            stretchY = 1.0f + fallStretch * 0.8f; // Stretch vertically
            stretchX = 1.0f - fallStretch * 0.2f; // Compress horizontally
            stretchZ = 1.0f - fallStretch * 0.2f;
        } else if (morph > 0.1f) {
            // Subtle squash stretch while rolling
            float rollStretch = 0.15f * morph;
            stretchX = 1.0f + rollStretch;
            stretchY = 1.0f - rollStretch * 0.5f;
            stretchZ = 1.0f + rollStretch * 0.3f;
        }
        
        // Wobble squash/stretch
        stretchY *= 1.0f - Math.abs(wobble) * 0.25f;
        // abs makes the squash independent of the sign of wobble; wobble 1 scales Y by 0.75 and X
        // and Z by 1.12, on top of the stretch above.
        stretchX *= 1.0f + Math.abs(wobble) * 0.12f;
        stretchZ *= 1.0f + Math.abs(wobble) * 0.12f;
        
        poseStack.scale(stretchX, stretchY, stretchZ);
        
        // Move back down so the mesh's 0 to 1 span is centred on the pivot
        poseStack.translate(0, -0.5, 0);
        
        // Get texture atlas sprite for proper UV mapping
        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
            .apply(SLIME_TEXTURE);
        
        // Get buffer
        com.mojang.blaze3d.vertex.VertexConsumer consumer = bufferSource.getBuffer(RenderType.translucent());
        // Taken after every transform, so the vertices written in renderQuad carry the rotation
        // and scale.
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        
        // Slime color
        int r = 140, g = 220, b = 120, a = 200;
        
        // Render all quads with UV projection for all shapes
        for (int[] quad : SPHERE_QUADS) {
            // FULL_BRIGHT packs block and sky light at 15, so world lighting never darkens the slime.
            renderQuad(consumer, pose, normal, sprite, quad, morph, wobble, fallStretch, time, r, g, b, a, fullBrightLight);
        }
        
        poseStack.popPose();
    }
    
    private void renderQuad(com.mojang.blaze3d.vertex.VertexConsumer consumer, Matrix4f pose, Matrix3f normal, 
                           TextureAtlasSprite sprite, int[] quad, float morph, float wobble, float fallStretch, 
                           float time, int r, int g, int b, int a, int packedLight) {
        
        // Get deformed positions for all 4 vertices
        float[] v0 = getDeformedVertex(quad[0], morph, wobble, fallStretch, time);
        float[] v1 = getDeformedVertex(quad[1], morph, wobble, fallStretch, time);
        float[] v2 = getDeformedVertex(quad[2], morph, wobble, fallStretch, time);
        float[] v3 = getDeformedVertex(quad[3], morph, wobble, fallStretch, time);
        
        // Calculate face normal from quad
        float[] edge1 = {v1[0] - v0[0], v1[1] - v0[1], v1[2] - v0[2]};
        float[] edge2 = {v3[0] - v0[0], v3[1] - v0[1], v3[2] - v0[2]};
        
        // Flat normal from the cross product of the edges v0→v1 and v0→v3; all four vertices share
        // it.
        float nx = edge1[1] * edge2[2] - edge1[2] * edge2[1];
        float ny = edge1[2] * edge2[0] - edge1[0] * edge2[2];
        float nz = edge1[0] * edge2[1] - edge1[1] * edge2[0];
        float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // In the top row v0 and v1 are the same pole point, so the cross product is zero and this
        // guard leaves a zero normal instead of dividing by zero.
        if (nLen > 0.001f) {
            nx /= nLen;
            ny /= nLen;
            nz /= nLen;
        }
        
        // Project UVs based on the dominant axis of each vertex position
        float[] uv0 = getCubeProjectedUV(sprite, v0);
        float[] uv1 = getCubeProjectedUV(sprite, v1);
        float[] uv2 = getCubeProjectedUV(sprite, v2);
        float[] uv3 = getCubeProjectedUV(sprite, v3);
        
        consumer.addVertex(pose, v0[0], v0[1], v0[2]).setColor(r, g, b, a).setUv(uv0[0], uv0[1])
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        consumer.addVertex(pose, v1[0], v1[1], v1[2]).setColor(r, g, b, a).setUv(uv1[0], uv1[1])
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        consumer.addVertex(pose, v2[0], v2[1], v2[2]).setColor(r, g, b, a).setUv(uv2[0], uv2[1])
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        consumer.addVertex(pose, v3[0], v3[1], v3[2]).setColor(r, g, b, a).setUv(uv3[0], uv3[1])
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
    }
    
    /**
     * Generates UV coordinates by projecting the vertex position onto the cube face
     * with the dominant axis, mapped into the sprite's atlas region.
     */
    private float[] getCubeProjectedUV(TextureAtlasSprite sprite, float[] v) {
        // Vertex position in local space (range roughly -0.5 to 0.5)
        // We center for projection: y is offset so shape is centered at y=0
        float x = v[0];
        float y = v[1] - 0.5f; // Center at origin for projection
        float z = v[2];
        
        // Determine dominant axis for cube projection
        float absX = Math.abs(x);
        float absY = Math.abs(y);
        float absZ = Math.abs(z);
        
        float u, projV; // UV coordinates before mapping
        
        // Ties go to Y first, then X, so diagonal vertices always pick the same face.
        if (absY >= absX && absY >= absZ) {
            // Top or bottom face - dominant Y
            // Use X and Z for UV
            u = x + 0.5f;
            projV = z + 0.5f;
        } else if (absX >= absZ) {
            // Dominant X
            // Use Z and Y for UV
            u = z + 0.5f;
            projV = y + 0.5f;
        } else {
            // Dominant Z
            // Use X and Y for UV
            u = x + 0.5f;
            projV = y + 0.5f;
        }
        
        // Clamp UV to [0, 1] range
        u = Math.max(0f, Math.min(1f, u));
        // Deformation can move vertices past ±0.5; clamping keeps the UV inside this sprite's
        // region of the atlas.
        projV = Math.max(0f, Math.min(1f, projV));
        
        // Maps 0 to 1 onto the sprite's rectangle in the block atlas, which is why
        // getTextureLocation returns the atlas itself.
        return new float[] {
            sprite.getU0() + u * (sprite.getU1() - sprite.getU0()),
            sprite.getV0() + projV * (sprite.getV1() - sprite.getV0())
        };
    }
    
    /**
     * Returns a new array per call, so a grid vertex shared by several quads is deformed once for
     * each of them, always with the same inputs.
     */
    private float[] getDeformedVertex(int index, float morph, float wobble, float fallStretch, float time) {
        float[] sphereV = SPHERE_VERTS[index];
        float[] cubeV = CUBE_VERTS[index];
        
        // Blend between cube and sphere
        float x = cubeV[0] * (1 - morph) + sphereV[0] * morph;
        // morph 0 gives the rounded cube and 1 the sphere.
        float y = cubeV[1] * (1 - morph) + sphereV[1] * morph;
        float z = cubeV[2] * (1 - morph) + sphereV[2] * morph;
        
        // Position relative to center (Y offset by 0.5 since we're at local origin)
        float cx = x; // X is already centered
        float cy = y - 0.5f; // Y needs offset to be centered
        float cz = z; // Z is already centered
        
        // Distance from vertical axis
        float distFromCenter = (float) Math.sqrt(cx * cx + cz * cz);
        
        // === FALLING STRETCH EFFECT ===
        if (fallStretch > 0.02f) {
            // Drop the top vertices lower (gravity)
            float topFactor = (cy + 0.5f); // 0 at bottom, 1 at top
            // cy + 0.5 is 0 at the bottom and 1 at the top, so the bottom drops by fallStretch ×
            // 0.4 and the top not at all; fallStretch 0.5 lowers the bottom by 0.2.
            float dropAmount = fallStretch * (1 - topFactor) * 0.4f;
            y -= dropAmount;
            
            // Side bulge outward
            float bulgeFactor = fallStretch * (1 - Math.abs(cy)) * 0.15f;
            // The bulge peaks at the equator (cy = 0) at fallStretch × 0.15 and is zero at the
            // poles.
            x += cx * bulgeFactor;
            z += cz * bulgeFactor;
            
            // Elongated wobble during fall
            float ripple = (float) Math.sin(time * 0.5f + cy * 8.0f + distFromCenter * 4.0f) * fallStretch * 0.08f;
            x += ripple * cx;
            z += ripple * cz;
            
            // Drip effect at bottom when falling fast
            if (cy < -0.2f && fallStretch > 0.15f) {
                // Applies only below cy = -0.2; at the bottom pole the intensity is 0.3 ×
                // fallStretch × 1.5, and combinedDrip stays within 0 to 1.
                float dripIntensity = (-cy - 0.2f) * fallStretch * 1.5f;
                float drip1 = (float) Math.sin(cx * 5.0f + cz * 7.0f) * 0.5f + 0.5f;
                float drip2 = (float) Math.cos(cx * 6.0f - cz * 4.0f) * 0.5f + 0.5f;
                float combinedDrip = (drip1 + drip2) * 0.5f;
                y -= dripIntensity * combinedDrip * 0.3f;
                // Narrow at bottom
                x *= 1 - dripIntensity * combinedDrip * 0.2f;
                z *= 1 - dripIntensity * combinedDrip * 0.2f;
            }
        }
        
        // === WOBBLE EFFECT ===
        if (Math.abs(wobble) > 0.01f || morph > 0.1f) {
            // morph alone can enter this block; with wobble 0 only wave3 adds anything.
            float wave1 = (float) Math.sin(time * 0.3f + cx * 5.0f + cy * 4.0f) * wobble * 0.15f;
            float wave2 = (float) Math.sin(time * 0.4f + cz * 6.0f - cy * 3.0f) * wobble * 0.12f;
            float wave3 = (float) Math.cos(time * 0.25f + cx * 3.0f + cz * 4.0f) * morph * 0.08f;
            
            x += wave1 + wave3;
            y += wave2 * 0.5f;
            z += wave2 + wave3;
        }
        
        // === LANDING RIPPLE ===
        if (wobble > 0.05f && fallStretch < 0.05f) {
            float ripplePhase = time * 0.8f;
            float rippleDist = distFromCenter * 8.0f - ripplePhase;
            // The weight falls to zero at 0.5 from the vertical axis, and the phase moves outward
            // as time grows.
            float landingRipple = (float) Math.sin(rippleDist) * wobble * 0.1f * Math.max(0, 1 - distFromCenter * 2);
            y += landingRipple * (1 - Math.abs(cy));
        }
        
        return new float[] { x, y, z };
    }
    
    @Override
    public ResourceLocation getTextureLocation(KickedSlimeEntity entity) {
        // Sprite UVs point into the block atlas, so the atlas is this renderer's texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
