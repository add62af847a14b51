/*
 * Draws a water blob entity as a translucent, water-textured sphere that grows in from the bottom
 * and wobbles. A static initializer normalizes the icosahedron corners to unit length and points
 * the sphere arrays at them. Each frame, render reads the blob's size, wobble, squish, phase
 * offset and build progress from the entity, then positions, rotates and squashes the pose. For
 * every triangle it asks getVertexBuildFactor how far each corner has grown, and asks
 * applyWobbleWithBuild for the displaced position. It then emits the triangle with a per-face
 * normal, scrolling UVs and an alpha that fades in with the least-built corner.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.water.WaterBlobEntity;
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

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the growing water blob as a procedurally generated icosphere
 * with wobble and build-up animation.
 */
public class WaterBlobRenderer extends EntityRenderer<WaterBlobEntity> {

    /**
     * UVs below are mapped into this sprite's sub-rectangle of the block atlas, so the sprite is
     * looked up in that atlas each frame.
     */
    private static final ResourceLocation WATER_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/water_still");

    // ── Icosphere geometry ────────────────────────────────────────────────────

    private static final float PHI = 1.618034F;

    /**
     * Unit-length corners, filled by the static block because they are derived from raw.
     */
    private static final float[][] ICO_VERTS;

    /**
     * Twenty triangles indexing ICO_VERTS; their winding sets which way the cross-product normal
     * in render points.
     */
    private static final int[][] ICO_FACES = {
        {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},
        {1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},
        {3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},
        {4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1},
    };

    static {
        // Each raw corner has length sqrt(1 + PHI²) ≈ 1.902, and dividing by it puts it on the
        // unit sphere. The UV mapping and the build factor both rely on coordinates lying in [-1,
        // 1].
        float[][] raw = {
            {-1, PHI,  0}, { 1, PHI,  0}, {-1,-PHI,  0}, { 1,-PHI,  0},
            { 0,-1,  PHI}, { 0, 1,  PHI}, { 0,-1, -PHI}, { 0, 1, -PHI},
            { PHI,  0,-1}, { PHI,  0, 1}, {-PHI,  0,-1}, {-PHI,  0, 1},
        };
        ICO_VERTS = new float[raw.length][3];
        for (int i = 0; i < raw.length; i++) {
            float len = (float) Math.sqrt(
                    raw[i][0]*raw[i][0] + raw[i][1]*raw[i][1] + raw[i][2]*raw[i][2]);
            ICO_VERTS[i][0] = raw[i][0] / len;
            ICO_VERTS[i][1] = raw[i][1] / len;
            ICO_VERTS[i][2] = raw[i][2] / len;
        }
        // Must run after ICO_VERTS is assigned, since it reads that array.
        subdivideIcosahedron();
    }

    /**
     * These fields have no initializer, so the static block's assignment stands; an initializer
     * here would run after the block and overwrite it.
     */
    private static float[][] SPHERE_VERTS;
    private static int[][] SPHERE_FACES;

    /**
     * Points the sphere arrays at the same base arrays, so render and getVertexBuildFactor work on
     * 12 vertices and 20 faces.
     */
    private static void subdivideIcosahedron() {
        SPHERE_VERTS = ICO_VERTS;
        SPHERE_FACES = ICO_FACES;
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public WaterBlobRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    // ── render() ─────────────────────────────────────────────────────────────

    @Override
    public void render(WaterBlobEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float size = entity.getBlobSize();
        float wobbleIntensity = entity.getWobbleIntensity();
        float wobblePhase = entity.getWobblePhase();
        float squish = entity.getSquish();
        float phaseOffset = entity.getSpawnPhaseOffset();
        float buildProgress = entity.getBuildProgress();

        // Below 1% progress nothing is pushed or drawn.
        if (buildProgress < 0.01f) return;

        poseStack.pushPose();

        // Lifts the centre by the radius so a fully built sphere's bottom rests at the entity
        // origin, and rotation and squash pivot on the centre.
        poseStack.translate(0, size, 0);

        float rotX = entity.getRotationX(partialTick);
        float rotZ = entity.getRotationZ(partialTick);
        poseStack.mulPose(Axis.XP.rotationDegrees(rotX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotZ));

        // For example, squish 0.4 gives 1.2 times width on X and Z and 0.88 times height on Y.
        float squishScale = 1.0f + squish * 0.5f;
        float invSquish = 1.0f - squish * 0.3f;
        poseStack.scale(squishScale, invSquish, squishScale);

        // ── Procedural icosphere ──────────────────────────────────────────────

        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(WATER_TEXTURE);

        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        // Vertex colour tints the water sprite; alpha 185 is the most a fully built face reaches.
        int r = 70, g = 130, b = 230, a = 185;

        // Advances 0.02 per tick, so the texture scrolls one full tile along U every 50 ticks.
        float time = (entity.tickCount + partialTick) * 0.02f;
        int totalVerts = SPHERE_VERTS.length;

        for (int i = 0; i < SPHERE_FACES.length; i++) {
            int[] face = SPHERE_FACES[i];
            float[] v0 = SPHERE_VERTS[face[0]];
            float[] v1 = SPHERE_VERTS[face[1]];
            float[] v2 = SPHERE_VERTS[face[2]];

            float build0 = getVertexBuildFactor(face[0], totalVerts, buildProgress, phaseOffset);
            float build1 = getVertexBuildFactor(face[1], totalVerts, buildProgress, phaseOffset);
            float build2 = getVertexBuildFactor(face[2], totalVerts, buildProgress, phaseOffset);

            // Faces whose three corners have all yet to grow are skipped entirely.
            if (build0 < 0.01f && build1 < 0.01f && build2 < 0.01f) continue;

            // The spawn phase offset shifts the wobble so blobs with different offsets do not move
            // in step.
            float[] d0 = applyWobbleWithBuild(v0, size, wobbleIntensity, wobblePhase + phaseOffset, build0);
            float[] d1 = applyWobbleWithBuild(v1, size, wobbleIntensity, wobblePhase + phaseOffset, build1);
            float[] d2 = applyWobbleWithBuild(v2, size, wobbleIntensity, wobblePhase + phaseOffset, build2);

            // The face normal is the cross product (d1 - d0) × (d2 - d0) of the displaced corners,
            // so shading follows the wobble; the length guard leaves near-zero normals
            // unnormalized.
            float nx = (d1[1]-d0[1])*(d2[2]-d0[2]) - (d1[2]-d0[2])*(d2[1]-d0[1]);
            float ny = (d1[2]-d0[2])*(d2[0]-d0[0]) - (d1[0]-d0[0])*(d2[2]-d0[2]);
            float nz = (d1[0]-d0[0])*(d2[1]-d0[1]) - (d1[1]-d0[1])*(d2[0]-d0[0]);
            float nLen = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
            if (nLen > 0.001f) { nx /= nLen; ny /= nLen; nz /= nLen; }

            // Multiplies the normal by the pose's normal matrix by hand so lighting follows the
            // rotation and squash.
            float tnx = normal.m00()*nx + normal.m10()*ny + normal.m20()*nz;
            float tny = normal.m01()*nx + normal.m11()*ny + normal.m21()*nz;
            float tnz = normal.m02()*nx + normal.m12()*ny + normal.m22()*nz;

            // UVs come from the undisplaced unit vertex, so x*0.5+0.5 and z*0.5+0.5 stay within
            // [0,1] and the texture does not slide with the wobble.
            // The three corners wrap together, so a face that crosses the tile edge ends there
            // instead of running the sprite backwards.
            float uWrap = (float) Math.floor(Math.min(v0[0], Math.min(v1[0], v2[0]))*0.5f + 0.5f + time);
            float u0 = sprite.getU0() + Math.min(v0[0]*0.5f + 0.5f + time - uWrap, 1.0f) * (sprite.getU1() - sprite.getU0());
            float uv0 = sprite.getV0() + ( (v0[2]*0.5f + 0.5f) ) * (sprite.getV1() - sprite.getV0());
            float u1 = sprite.getU0() + Math.min(v1[0]*0.5f + 0.5f + time - uWrap, 1.0f) * (sprite.getU1() - sprite.getU0());
            float uv1 = sprite.getV0() + ( (v1[2]*0.5f + 0.5f) ) * (sprite.getV1() - sprite.getV0());
            float u2 = sprite.getU0() + Math.min(v2[0]*0.5f + 0.5f + time - uWrap, 1.0f) * (sprite.getU1() - sprite.getU0());
            float uv2 = sprite.getV0() + ( (v2[2]*0.5f + 0.5f) ) * (sprite.getV1() - sprite.getV0());

            float minBuild = Math.min(build0, Math.min(build1, build2));
            // The face fades with its least-built corner: minBuild 0.4 gives 0.6 × 185 = 111, and
            // full alpha is reached at minBuild 2/3.
            int faceAlpha = (int)(a * Math.min(1.0f, minBuild * 1.5f));

            // Triangle emitted as a quad by repeating the last vertex
            consumer.addVertex(pose, d0[0], d0[1], d0[2])
                    .setColor(r, g, b, faceAlpha).setUv(u0, uv0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(tnx, tny, tnz);
            consumer.addVertex(pose, d1[0], d1[1], d1[2])
                    .setColor(r, g, b, faceAlpha).setUv(u1, uv1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(tnx, tny, tnz);
            consumer.addVertex(pose, d2[0], d2[1], d2[2])
                    .setColor(r, g, b, faceAlpha).setUv(u2, uv2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(tnx, tny, tnz);
            consumer.addVertex(pose, d2[0], d2[1], d2[2])
                    .setColor(r, g, b, faceAlpha).setUv(u2, uv2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(tnx, tny, tnz);
        }

        poseStack.popPose();
    }

    /**
     * Returns 0 to 1 for how far a vertex has grown, rising in a band from the bottom with a wavy
     * spiral edge. Any progress of 1 or more returns 1 at once.
     */
    private float getVertexBuildFactor(int vertexIndex, int totalVerts,
                                        float buildProgress, float phaseOffset) {
        if (buildProgress >= 1.0f) return 1.0f;

        float[] vert = SPHERE_VERTS[vertexIndex];
        float vertexY = vert[1];
        // Maps y from [-1, 1] to [0, 1], so lower vertices get smaller thresholds and grow first.
        float normalizedY = (vertexY + 1.0f) / 2.0f;

        float angle = (float) Math.atan2(vert[2], vert[0]);
        // Shifts thresholds by up to ±0.15, with two waves around the vertical axis, turned by the
        // phase offset.
        float spiralOffset = (float) Math.sin(angle * 2.0f + phaseOffset) * 0.15f;

        float vertexThreshold = normalizedY * 0.7f + spiralOffset +
                (float) vertexIndex / (float) totalVerts * 0.3f;
        vertexThreshold = Math.max(0f, Math.min(1f, vertexThreshold));

        // Each vertex grows over a 0.3 window of progress starting at 0.8 × threshold. For
        // example, threshold 0.5 at progress 0.5 gives (0.5 - 0.4) / 0.3 ≈ 0.333.
        float relativeProgress = (buildProgress - vertexThreshold * 0.8f) / 0.3f;
        relativeProgress = Math.max(0f, Math.min(1f, relativeProgress));

        // Smoothstep eases the start and end, so 0.333 becomes 0.111 × (3 - 0.667) ≈ 0.259.
        return relativeProgress * relativeProgress * (3f - 2f * relativeProgress);
    }

    /**
     * Scales the unit vertex by size times its build factor, then adds radial and sideways wave
     * offsets. Each call returns a new array.
     */
    private float[] applyWobbleWithBuild(float[] v, float size, float wobbleIntensity,
                                          float wobblePhase, float buildFactor) {
        float scaledSize = size * buildFactor;
        float x = v[0] * scaledSize;
        float y = v[1] * scaledSize;
        float z = v[2] * scaledSize;

        // Vertices under half built, or wobble near zero, stay on the plain sphere.
        if (wobbleIntensity < 0.01f || buildFactor < 0.5f)
            return new float[]{ x, y, z };

        float effectiveWobble = wobbleIntensity * buildFactor;
        float wave1 = (float) Math.sin(wobblePhase * 2.5f + v[0] * 4.0f + v[1] * 3.0f);
        float wave2 = (float) Math.sin(wobblePhase * 3.2f + v[2] * 5.0f - v[1] * 2.0f);
        float wave3 = (float) Math.cos(wobblePhase * 1.8f + v[0] * 3.0f + v[2] * 4.0f);

        // Weights 0.5, 0.3 and 0.2 sum to 1, so the radial push never exceeds effectiveWobble in
        // either direction.
        float displacement = (wave1 * 0.5f + wave2 * 0.3f + wave3 * 0.2f) * effectiveWobble;

        x += v[0] * displacement;
        y += v[1] * displacement;
        z += v[2] * displacement;

        // Uses the already displaced y, so the sideways sway varies with height and size.
        float tangentX = (float) Math.sin(wobblePhase * 4.0f + y * 6.0f) * effectiveWobble * 0.3f;
        float tangentZ = (float) Math.cos(wobblePhase * 3.5f + y * 5.0f) * effectiveWobble * 0.3f;
        // Scaling by 1 - |component| fades the sway out where a vertex lies on that axis, for
        // example to zero at x = ±1.
        x += tangentX * (1.0f - Math.abs(v[0]));
        z += tangentZ * (1.0f - Math.abs(v[2]));

        return new float[]{ x, y, z };
    }

    /**
     * Matches the atlas bound by the translucent render type used in render.
     */
    @Override
    public ResourceLocation getTextureLocation(WaterBlobEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
