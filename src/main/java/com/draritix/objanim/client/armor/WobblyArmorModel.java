package com.draritix.objanim.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Wobbly armor model for chestplate and leggings only.
 */
public class WobblyArmorModel {
    
    // Wobble state
    private float phase = 0;
    /**
     * Never below 0.3 after the first update, so pieces keep a slight idle wobble.
     */
    private float wobbleIntensity = 0;
    /**
     * Added on top of wobbleIntensity and decayed by 10% per tick of elapsed time.
     */
    private float impactIntensity = 0;
    private float lastVelocity = 0;
    private long lastUpdateNanos = 0;
    
    // Subdivisions per face edge
    private static final int GRID = 4;
    
    public void updateAnimation(float velocity, float verticalVelocity, float partialTick) {
        // Elapsed time in ticks (50 ms) since the previous call; the first call counts as one tick.
        long now = System.nanoTime();
        float dt = lastUpdateNanos == 0 ? 1.0f : (now - lastUpdateNanos) / 50_000_000.0f;
        lastUpdateNanos = now;
        
        // Each tick adds 0.2 rad plus twice the speed, so at 0.1 blocks per tick the step is 0.4.
        // The remainder keeps phase within one cycle for any step size.
        phase += (0.2f + velocity * 2.0f) * dt;
        phase %= (float)(Math.PI * 2);
        
        // Walking at 0.2 with no vertical speed gives a target of 1.0. Intensity moves 20% of the
        // way there per tick, then the 0.3 floor applies.
        float targetWobble = velocity * 5.0f + Math.abs(verticalVelocity) * 3.0f;
        wobbleIntensity = Mth.lerp(1.0f - (float)Math.pow(0.8, dt), wobbleIntensity, targetWobble);
        wobbleIntensity = Math.max(wobbleIntensity, 0.3f);
        
        impactIntensity *= (float)Math.pow(0.9, dt);
        // Snapping to zero ends the decay, and from the cap of 2 this takes about 51 ticks.
        if (impactIntensity < 0.01f) impactIntensity = 0;
        
        lastVelocity = velocity;
    }
    
    public void triggerImpact(float intensity) {
        // This replaces any impact still decaying rather than adding to it.
        this.impactIntensity = Math.min(2.0f, intensity);
    }
    
    /**
     * Front, back and bottom wobble along Z, the sides along X at half strength, and the top not
     * at all. The phase offsets are in radians.
     */
    public void renderChestplate(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color, float stiffness) {
        // Half extents of the torso box; UVs are fractions of a 64x64 armor texture
        float w = 0.28125f;
        float h = 0.40625f;
        float d = 0.15625f;
        
        // With stiffness of 1 or more the total is zero or negative, and applyWobble ignores any
        // intensity below 0.001, so the piece stays rigid.
        float flexibility = 1.0f - stiffness;
        float totalWobble = (wobbleIntensity + impactIntensity) * flexibility;
        
        // North (Front)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, -h, d, w, -h, d, w, h, d, -w, h, d,
            0, 0, 1, 20f/64f, 40f/64f, 28f/64f, 1f,
            totalWobble, phase, 2);
            
        // South (Back)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            w, -h, -d, -w, -h, -d, -w, h, -d, w, h, -d,
            0, 0, -1, 32f/64f, 40f/64f, 40f/64f, 1f,
            totalWobble, phase + 0.5f, 2);
            
        // Right Side
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            w, -h, d, w, -h, -d, w, h, -d, w, h, d,
            1, 0, 0, 28f/64f, 40f/64f, 32f/64f, 1f,
            totalWobble * 0.5f, phase + 0.25f, 0);
            
        // Left Side
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, -h, -d, -w, -h, d, -w, h, d, -w, h, -d,
            -1, 0, 0, 16f/64f, 40f/64f, 20f/64f, 1f,
            totalWobble * 0.5f, phase + 0.75f, 0);
            
        // Top (Neck) - no wobble
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, h, d, w, h, d, w, h, -d, -w, h, -d,
            0, 1, 0, 20f/64f, 32f/64f, 28f/64f, 40f/64f,
            0, 0, 0);
            
        // Bottom (Belly)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, -h, -d, w, -h, -d, w, -h, d, -w, -h, d,
            0, -1, 0, 28f/64f, 32f/64f, 36f/64f, 40f/64f,
            totalWobble * 0.3f, phase, 2);
    }
    
    public void renderLeggings(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color, float stiffness) {
        float flexibility = 1.0f - stiffness;
        float totalWobble = (wobbleIntensity + impactIntensity) * flexibility;
        
        // Half extents of each leg box
        float w = 0.15625f;
        float h = 0.40625f;
        float d = 0.15625f;
        
        // Left leg
        poseStack.pushPose();
        // Offsets are in torso space after the layer's 1.1 scale, centring each leg box 0.1 to the
        // side and 0.75 down; model space has Y pointing down.
        poseStack.translate(-0.1f, 0.75f, 0);
        renderLegBox(poseStack, buffer, packedLight, packedOverlay, color, w, h, d, totalWobble, phase, true);
        poseStack.popPose();
        
        // Right leg, wobbling in opposite phase
        poseStack.pushPose();
        poseStack.translate(0.1f, 0.75f, 0);
        // Adding π puts this leg's wave half a cycle away from the other leg.
        renderLegBox(poseStack, buffer, packedLight, packedOverlay, color, w, h, d, totalWobble, phase + (float)Math.PI, false);
        poseStack.popPose();
    }
    
    /**
     * Only the four side faces are drawn, so the leg box has no top or bottom.
     */
    private void renderLegBox(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color,
            float w, float h, float d, float wobble, float phase, boolean isLeft) {
        // North (Front)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, -h, d, w, -h, d, w, h, d, -w, h, d,
            0, 0, 1, 4f/64f, 40f/64f, 8f/64f, 1f,
            wobble, phase, 2);
        
        // South (Back)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            w, -h, -d, -w, -h, -d, -w, h, -d, w, h, -d,
            0, 0, -1, 12f/64f, 40f/64f, 16f/64f, 1f,
            wobble, phase + 0.5f, 2);
        
        // Sides (Right and Left)
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            w, -h, d, w, -h, -d, w, h, -d, w, h, d,
            1, 0, 0, 8f/64f, 40f/64f, 12f/64f, 1f,
            wobble * 0.5f, phase + 0.25f, 0);
            
        renderSubdividedFace(poseStack, buffer, packedLight, packedOverlay, color,
            -w, -h, -d, -w, -h, d, -w, h, d, -w, h, -d,
            -1, 0, 0, 0f/64f, 40f/64f, 4f/64f, 1f,
            wobble * 0.5f, phase + 0.75f, 0);
    }
    
    /**
     * Corner 0 sits at (s,t)=(0,0), 1 at (1,0), 2 at (1,1) and 3 at (0,1). UV (u0,v0) maps to
     * corner 0 and (u1,v1) to corner 2. Wobble depends only on (s,t), so neighbouring cells
     * compute identical shared corners and the face stays closed.
     */
    private void renderSubdividedFace(
            PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float nx, float ny, float nz,
            float u0, float v0, float u1, float v1,
            float wobbleIntensity, float wobblePhase, int wobbleAxis) {
        
        Matrix4f matrix = poseStack.last().pose();
        PoseStack.Pose pose = poseStack.last();
        
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = ((color >> 24) & 0xFF) / 255.0f;
        // A zero alpha byte, as in a plain 0xRRGGBB value, is drawn opaque instead of invisible.
        if (a == 0) a = 1.0f;
        
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                // With GRID 4 the cell edges fall at 0, 0.25, 0.5, 0.75 and 1.
                float s0 = gx / (float)GRID;
                float s1 = (gx + 1) / (float)GRID;
                float t0 = gy / (float)GRID;
                float t1 = (gy + 1) / (float)GRID;
                
                float[] bl = interpolateQuad(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, s0, t0);
                float[] br = interpolateQuad(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, s1, t0);
                float[] tr = interpolateQuad(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, s1, t1);
                float[] tl = interpolateQuad(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, s0, t1);
                
                applyWobble(bl, s0, t0, wobbleIntensity, wobblePhase, wobbleAxis);
                applyWobble(br, s1, t0, wobbleIntensity, wobblePhase, wobbleAxis);
                applyWobble(tr, s1, t1, wobbleIntensity, wobblePhase, wobbleAxis);
                applyWobble(tl, s0, t1, wobbleIntensity, wobblePhase, wobbleAxis);
                
                float su0 = Mth.lerp(s0, u0, u1);
                float su1 = Mth.lerp(s1, u0, u1);
                float tv0 = Mth.lerp(t0, v0, v1);
                float tv1 = Mth.lerp(t1, v0, v1);
                
                addVertex(buffer, matrix, pose, bl[0], bl[1], bl[2], su0, tv0, nx, ny, nz, r, g, b, a, packedLight, packedOverlay);
                addVertex(buffer, matrix, pose, br[0], br[1], br[2], su1, tv0, nx, ny, nz, r, g, b, a, packedLight, packedOverlay);
                // Each cell is written as one quad, bl-br-tr-tl.
                addVertex(buffer, matrix, pose, tr[0], tr[1], tr[2], su1, tv1, nx, ny, nz, r, g, b, a, packedLight, packedOverlay);
                addVertex(buffer, matrix, pose, tl[0], tl[1], tl[2], su0, tv1, nx, ny, nz, r, g, b, a, packedLight, packedOverlay);
            }
        }
    }
    
    /**
     * Bilinear interpolation, where s moves along edges 0→1 and 3→2, then t blends from the first
     * edge point toward the second.
     */
    private float[] interpolateQuad(float x0, float y0, float z0, float x1, float y1, float z1,
                                     float x2, float y2, float z2, float x3, float y3, float z3,
                                     float s, float t) {
        float bx = Mth.lerp(s, x0, x1);
        float by = Mth.lerp(s, y0, y1);
        float bz = Mth.lerp(s, z0, z1);
        float tx = Mth.lerp(s, x3, x2);
        float ty = Mth.lerp(s, y3, y2);
        float tz = Mth.lerp(s, z3, z2);
        return new float[] { Mth.lerp(t, bx, tx), Mth.lerp(t, by, ty), Mth.lerp(t, bz, tz) };
    }
    
    private void applyWobble(float[] pos, float s, float t, float intensity, float phase, int axis) {
        // Flat faces such as the chestplate top return here, and so do negative intensities.
        if (intensity < 0.001f) return;
        // Vertices further from the face center move more
        float edgeFactor = Math.max(Math.abs(s - 0.5f), Math.abs(t - 0.5f)) * 2.0f;
        float moveFactor = edgeFactor * edgeFactor;
        // The shift of 2 rad per unit of s and t makes the wave travel diagonally across the face.
        float wavePhase = phase + (s * 2.0f) + (t * 2.0f);
        float wave = Mth.sin(wavePhase) * intensity * moveFactor;
        // At intensity 1 a border vertex moves at most 0.08 units.
        float offset = wave * 0.08f;
        
        // 0: X, 1: Y, 2: Z
        if (axis == 0) pos[0] += offset;
        else if (axis == 1) pos[1] += offset;
        else pos[2] += offset;
    }
    
    private void addVertex(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose pose,
                           float x, float y, float z, float u, float v,
                           float nx, float ny, float nz,
                           float r, float g, float b, float a,
                           int packedLight, int packedOverlay) {
        buffer.addVertex(matrix, x, y, z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(packedOverlay)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }
}
