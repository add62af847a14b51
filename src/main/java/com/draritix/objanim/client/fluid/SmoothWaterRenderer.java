/*
 * Draws each water block entity as a translucent, softly rounded volume instead of a plain cube.
 * render reads the fill height and checks which of the six neighbours are also water, then hands
 * that set to renderRoundedWaterBlob. That method emits the top, bottom and four sides only where
 * no water neighbour touches them, plus quarter-circle corner fans where the sides meeting at a
 * corner are all exposed. Every face is emitted twice, with reversed winding and negated normals,
 * so it stays visible from inside or below. The only state kept between frames is the cached water
 * sprite.
 */
package com.draritix.objanim.client.fluid;

import com.draritix.objanim.common.fluid.RealisticWaterBlock;
import com.draritix.objanim.common.fluid.RealisticWaterBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Smooth 3D water renderer with seamless blending between water blocks.
 */
public class SmoothWaterRenderer implements BlockEntityRenderer<RealisticWaterBlockEntity> {
    
    /**
     * Number of cells along each edge of the top surface grid. 12 gives 13 x 13 height samples and
     * 144 cells, each drawn as two quads, so 1152 vertices per top face.
     */
    private static final int SEGMENTS = 12;
    /**
     * Wave height in block units. The top surface adds one wave of this size and one of half this
     * size, so its surface moves by at most 0.045.
     */
    private static final float WAVE_AMPLITUDE = 0.03F;
    /**
     * Used as the rounding amount for each exposed side, as the radius of the corner fans, and,
     * halved, as the 0.075 inset of the bottom face.
     */
    private static final float ROUNDNESS = 0.15F; // Spherical roundness at edges
    
    /**
     * Looked up in the constructor and again in render if still null. It supplies the UV bounds
     * for every face and the centre UV for the corners.
     */
    private TextureAtlasSprite waterSprite;
    
    /**
     * The context is not used. The sprite is resolved straight away through the client's block
     * atlas.
     */
    public SmoothWaterRenderer(BlockEntityRendererProvider.Context context) {
        initTextures();
    }
    
    /**
     * Resolves the still-water sprite in two steps: first the block texture atlas as a lookup
     * function, then the sprite for that texture within it.
     */
    private void initTextures() {
        Function<ResourceLocation, TextureAtlasSprite> atlas = 
                Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        waterSprite = atlas.apply(ResourceLocation.withDefaultNamespace("block/water_still"));
    }
    
    /**
     * Builds the whole shape from scratch every frame. Nothing is cached except the sprite, so
     * neighbour changes show up on the next frame.
     */
    @Override
    public void render(RealisticWaterBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Retries the lookup in case the atlas held no usable sprite when the constructor ran.
        if (waterSprite == null) {
            initTextures();
        }
        
        Level level = be.getLevel();
        // Without a level there are no neighbours to check, so nothing is drawn.
        if (level == null) return;
        
        BlockPos pos = be.getBlockPos();
        // This value is used directly as the Y of the top surface in block-local coordinates. A
        // level of zero or below means an empty block and draws nothing.
        float waterLevel = RealisticWaterBlock.getWaterLevelFloat(be.getBlockState());
        if (waterLevel <= 0) return;
        
        // Everything goes into the shared translucent buffer. The alpha below (175 of 255) lets
        // the blocks behind show through.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.translucent());
        
        // No transform is applied between push and pop. The matrix is simply the current pose,
        // which places block-local 0..1 coordinates at this block.
        poseStack.pushPose();
        Matrix4f matrix = poseStack.last().pose();
        
        // Ticks plus the partial tick keep the animation smooth between ticks. After 100 ticks
        // time is 5.0, and the top wave's phase (time * 2) advances 0.1 radians per tick.
        float time = (be.getTickCount() + partialTick) * 0.05F; // Smooth flow
        
        // Rich blue water color
        int r = 40, g = 120, b = 210, a = 175;
        
        // Check neighbors
        boolean hasWaterAbove = isWater(level, pos.above());
        boolean hasWaterBelow = isWater(level, pos.below());
        boolean hasWaterNorth = isWater(level, pos.north());
        boolean hasWaterSouth = isWater(level, pos.south());
        boolean hasWaterEast = isWater(level, pos.east());
        boolean hasWaterWest = isWater(level, pos.west());
        
        // Sprite bounds within the atlas. Most faces spread them across the full 0..1 span of the
        // face.
        float u0 = waterSprite.getU0(), u1 = waterSprite.getU1();
        float v0 = waterSprite.getV0(), v1 = waterSprite.getV1();
        
        // 1. Calculate rounding for each side: exposed sides get rounded, sides next to water stay flat
        float roundN = hasWaterNorth ? 0.0f : ROUNDNESS;
        float roundS = hasWaterSouth ? 0.0f : ROUNDNESS;
        float roundE = hasWaterEast ? 0.0f : ROUNDNESS;
        float roundW = hasWaterWest ? 0.0f : ROUNDNESS;
        float roundTop = hasWaterAbove ? 0.0f : ROUNDNESS;
        float roundBottom = hasWaterBelow ? 0.0f : ROUNDNESS;
        
        // 2. Render the blob volume
        renderRoundedWaterBlob(matrix, vc, waterLevel, time, r, g, b, a, 
                              u0, u1, v0, v1, packedLight, 
                              roundN, roundS, roundE, roundW,
                              roundTop, roundBottom,
                              hasWaterNorth, hasWaterSouth, hasWaterEast, hasWaterWest,
                              hasWaterAbove, hasWaterBelow);
        
        poseStack.popPose();
    }
    
    /**
     * Dispatches the faces. Each side face receives the rounding of the two sides at its ends:
     * north and south get west/east, west and east get north/south. Each of the eight corners is
     * drawn only if both of its horizontal sides and its top or bottom are exposed.
     */
    private void renderRoundedWaterBlob(Matrix4f matrix, VertexConsumer vc, float waterLevel, float time,
                                       int r, int g, int b, int a, float u0, float u1, float v0, float v1, int light,
                                       float roundN, float roundS, float roundE, float roundW,
                                       float roundTop, float roundBottom,
                                       boolean hasN, boolean hasS, boolean hasE, boolean hasW,
                                       boolean hasAbove, boolean hasBelow) {
        
        // Draw individual faces only if there's no neighbor
        
        // TOP FACE with bulge
        if (!hasAbove) {
            // Skipped when water is above, so a column of water has no internal surfaces between
            // its blocks.
            renderBulgedTopSurface(matrix, vc, waterLevel, time, r, g, b, a, 
                                  u0, u1, v0, v1, light, 
                                  roundN, roundS, roundE, roundW);
        }
        
        // BOTTOM FACE
        if (!hasBelow) {
            // The bottom face does not depend on the water level. It always lies at y = 0.
            renderBulgedBottomSurface(matrix, vc, r, g, b, a, 
                                     u0, u1, v0, v1, light,
                                     roundN, roundS, roundE, roundW);
        }
        
        // SIDE FACES with curves
        // NORTH
        if (!hasN) {
            // fixedCoord 0 with normal (0,0,-1) places this face on the z = 0 plane. The south
            // face below uses z = 1.
            renderCurvedSideFace(matrix, vc, waterLevel, time, r, g, b, a, u0, u1, v0, v1, light, 
                                0, 
                                roundW, roundE, roundTop, roundBottom,
                                0, 0, -1);
        }
        
        // SOUTH
        if (!hasS) {
            renderCurvedSideFace(matrix, vc, waterLevel, time, r, g, b, a, u0, u1, v0, v1, light, 
                                1, 
                                roundW, roundE, roundTop, roundBottom,
                                0, 0, 1);
        }
        
        // WEST
        if (!hasW) {
            // West lies on the x = 0 plane and east on the x = 1 plane, both using the north/south
            // rounding along their length.
            renderCurvedSideFace(matrix, vc, waterLevel, time, r, g, b, a, u0, u1, v0, v1, light, 
                                0, 
                                roundN, roundS, roundTop, roundBottom,
                                -1, 0, 0);
        }
        
        // EAST
        if (!hasE) {
            renderCurvedSideFace(matrix, vc, waterLevel, time, r, g, b, a, u0, u1, v0, v1, light, 
                                1, 
                                roundN, roundS, roundTop, roundBottom,
                                1, 0, 0);
        }
        
        // CORNERS (if exposed)
        if (!hasN && !hasW && !hasAbove) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 0, 0, -1, -1, 1);
        // Arguments are corner X and Z (0 or 1), the signs that point the quarter circle toward
        // the block edges, and dirY. A dirY of +1 puts the fan at the water level; -1 puts it at y
        // = 0.
        if (!hasN && !hasE && !hasAbove) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 1, 0, 1, -1, 1);
        if (!hasS && !hasW && !hasAbove) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 0, 1, -1, 1, 1);
        if (!hasS && !hasE && !hasAbove) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 1, 1, 1, 1, 1);
        
        // The same four corners again, now on the bottom plane, each gated on no water below.
        if (!hasN && !hasW && !hasBelow) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 0, 0, -1, -1, -1);
        if (!hasN && !hasE && !hasBelow) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 1, 0, 1, -1, -1);
        if (!hasS && !hasW && !hasBelow) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 0, 1, -1, 1, -1);
        if (!hasS && !hasE && !hasBelow) renderCorner(matrix, vc, waterLevel, time, r, g, b, a, light, 1, 1, 1, 1, -1);
    }
    
    /**
     * Render top surface with smooth bulge as a subdivided grid
     */
    private void renderBulgedTopSurface(Matrix4f matrix, VertexConsumer vc, float waterLevel, float time,
                                       int r, int g, int b, int a, 
                                       float u0, float u1, float v0, float v1, int light,
                                       float roundN, float roundS, float roundE, float roundW) {
        float y = waterLevel;
        int gridSize = SEGMENTS;
        
        // Generate bulged grid
        float[][] heights = new float[gridSize + 1][gridSize + 1];
        // Samples are taken at grid vertices rather than per cell, so neighbouring cells read the
        // same height and offset and the surface has no cracks.
        float[][] bulgeX = new float[gridSize + 1][gridSize + 1];
        float[][] bulgeZ = new float[gridSize + 1][gridSize + 1];
        
        for (int xi = 0; xi <= gridSize; xi++) {
            for (int zi = 0; zi <= gridSize; zi++) {
                // Grid position as a fraction of the block, from 0 to 1 inclusive.
                float x = (float)xi / gridSize;
                float z = (float)zi / gridSize;
                
                // Two overlapping sine waves
                float wave = (float)(Math.sin(time * 2.0 + x * 5 + z * 4) * WAVE_AMPLITUDE + 
                                    Math.sin(time * 1.5 + x * 7 - z * 3) * WAVE_AMPLITUDE * 0.5);
                
                float edgeDistX = Math.min(x, 1.0f - x) * 2.0f;
                float edgeDistZ = Math.min(z, 1.0f - z) * 2.0f;
                float edgeDist = Math.min(edgeDistX, edgeDistZ);
                
                // Rounding grows towards exposed edges
                float roundFactor = 0.0f;
                // The rounding ramps linearly from zero at the centre line to the full side value
                // at that edge. The larger of the X-side and Z-side values wins. With roundW 0.15:
                // x = 0 gives 0.15, x = 0.25 gives 0.075.
                if (x < 0.5f) {
                    float t = 1.0f - x * 2.0f;
                    roundFactor = Math.max(roundFactor, roundW * t);
                } else {
                    float t = (x - 0.5f) * 2.0f;
                    roundFactor = Math.max(roundFactor, roundE * t);
                }
                if (z < 0.5f) {
                    float t = 1.0f - z * 2.0f;
                    roundFactor = Math.max(roundFactor, roundN * t);
                } else {
                    float t = (z - 0.5f) * 2.0f;
                    roundFactor = Math.max(roundFactor, roundS * t);
                }
                
                // Spherical rounding
                float roundedHeight = (float)Math.sqrt(Math.max(0, 1 - (roundFactor * roundFactor * 4)));
                
                // Blend between flat and rounded for subtler effect
                float heightMod = 1.0f - (1.0f - roundedHeight) * 0.3f;
                
                // Spherical term sqrt(1 - 4f^2), then blended at 30%. At f = 0.15 this gives
                // sqrt(0.91) ≈ 0.954 and heightMod ≈ 0.986, so the surface dips about 1.4% at an
                // exposed edge before the wave is added.
                heights[xi][zi] = y * heightMod + wave;
                
                // Calculate bulge displacement
                bulgeX[xi][zi] = 0;
                bulgeZ[xi][zi] = 0;
                
                // Pull vertices near exposed edges inward
                if (roundW > 0 && x < roundW) bulgeX[xi][zi] = (roundW - x) * 0.5f;
                // Vertices within the rounding band are pulled toward the centre by half their
                // depth into the band. With 0.15, x = 0 moves to 0.075 and x = 1/12 moves to about
                // 0.117, so the order of vertices is kept. East mirrors this: x = 1 moves to
                // 0.925. A value of zero, meaning water next door, leaves that edge flush.
                if (roundE > 0 && x > (1.0f - roundE)) bulgeX[xi][zi] = -(x - (1.0f - roundE)) * 0.5f;
                if (roundN > 0 && z < roundN) bulgeZ[xi][zi] = (roundN - z) * 0.5f;
                if (roundS > 0 && z > (1.0f - roundS)) bulgeZ[xi][zi] = -(z - (1.0f - roundS)) * 0.5f;
            }
        }
        
        // Render bulged quads
        for (int xi = 0; xi < gridSize; xi++) {
            for (int zi = 0; zi < gridSize; zi++) {
                // Each corner takes the offset stored for its own sample, not the cell's first
                // sample. This keeps shared edges of adjacent cells at identical positions.
                float x0 = (float)xi / gridSize + bulgeX[xi][zi];
                float x1 = (float)(xi + 1) / gridSize + bulgeX[xi + 1][zi];
                float z0 = (float)zi / gridSize + bulgeZ[xi][zi];
                float z1 = (float)(zi + 1) / gridSize + bulgeZ[xi][zi + 1];
                // Using specific corners for double-sided quad logic
                float x0z1 = (float)xi / gridSize + bulgeX[xi][zi+1];
                float x1z1 = (float)(xi+1) / gridSize + bulgeX[xi+1][zi+1];
                float z0x1 = (float)zi / gridSize + bulgeZ[xi+1][zi];
                float z1x1 = (float)(zi+1) / gridSize + bulgeZ[xi+1][zi+1];
                
                float h00 = heights[xi][zi];
                float h10 = heights[xi + 1][zi];
                float h01 = heights[xi][zi + 1];
                float h11 = heights[xi + 1][zi + 1];
                
                // Calculate normal for this quad
                float nx = (h00 - h10 + h01 - h11) * 2.0f;
                float nz = (h00 - h01 + h10 - h11) * 2.0f;
                float ny = 1.0f;
                float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx /= len; ny /= len; nz /= len;
                
                // UVs come from the undisplaced grid fraction, so the pull at the edges does not
                // stretch the texture. The whole sprite spans the block once.
                float uA = u0 + (u1 - u0) * ((float)xi / gridSize);
                float uB = u0 + (u1 - u0) * ((float)(xi + 1) / gridSize);
                float vA = v0 + (v1 - v0) * ((float)zi / gridSize);
                float vB = v0 + (v1 - v0) * ((float)(zi + 1) / gridSize);
                
                // Front Face
                addVertex(vc, matrix, x0, h00, z0, r, g, b, a, uA, vA, light, nx, ny, nz);
                addVertex(vc, matrix, x0z1, h01, z1, r, g, b, a, uA, vB, light, nx, ny, nz);
                addVertex(vc, matrix, x1z1, h11, z1x1, r, g, b, a, uB, vB, light, nx, ny, nz);
                addVertex(vc, matrix, x1, h10, z0x1, r, g, b, a, uB, vA, light, nx, ny, nz);
                
                // Back Face (Double Sided)
                addVertex(vc, matrix, x0, h00, z0, r, g, b, a, uA, vA, light, -nx, -ny, -nz); 
                // Same four points in reverse order with the normal flipped. This makes the
                // surface visible from underneath even when back faces are culled.
                addVertex(vc, matrix, x1, h10, z0x1, r, g, b, a, uB, vA, light, -nx, -ny, -nz);
                addVertex(vc, matrix, x1z1, h11, z1x1, r, g, b, a, uB, vB, light, -nx, -ny, -nz);
                addVertex(vc, matrix, x0z1, h01, z1, r, g, b, a, uA, vB, light, -nx, -ny, -nz);
            }
        }
    }
    
    /**
     * Render flat, inset bottom surface
     */
    private void renderBulgedBottomSurface(Matrix4f matrix, VertexConsumer vc, int r, int g, int b, int a,
                                          float u0, float u1, float v0, float v1, int light,
                                          float roundN, float roundS, float roundE, float roundW) {
        // A flat square from 0.075 to 0.925 on both axes at y = 0, mapped to the whole sprite,
        // facing down with a matching upward copy.
        float inset = ROUNDNESS * 0.5f;
        
        float x0 = inset, x1 = 1 - inset;
        float z0 = inset, z1 = 1 - inset;
        
        // Front (down)
        addVertex(vc, matrix, x0, 0, z0, r, g, b, a, u0, v0, light, 0, -1, 0); // 0,0
        addVertex(vc, matrix, x0, 0, z1, r, g, b, a, u0, v1, light, 0, -1, 0); // 0,1
        addVertex(vc, matrix, x1, 0, z1, r, g, b, a, u1, v1, light, 0, -1, 0); // 1,1
        addVertex(vc, matrix, x1, 0, z0, r, g, b, a, u1, v0, light, 0, -1, 0); // 1,0
        
        // Back (up)
        addVertex(vc, matrix, x0, 0, z0, r, g, b, a, u0, v0, light, 0, 1, 0); // 0,0
        addVertex(vc, matrix, x1, 0, z0, r, g, b, a, u1, v0, light, 0, 1, 0); // 1,0
        addVertex(vc, matrix, x1, 0, z1, r, g, b, a, u1, v1, light, 0, 1, 0); // 1,1
        addVertex(vc, matrix, x0, 0, z1, r, g, b, a, u0, v1, light, 0, 1, 0); // 0,1
    }
    
    /**
     * Render side face with rounded edges
     */
    private void renderCurvedSideFace(Matrix4f matrix, VertexConsumer vc, float waterLevel, float time,
                                     int r, int g, int b, int a, 
                                     float u0, float u1, float v0, float v1, int light,
                                     float fixedCoord, // 0 for X=0 or Z=0, 1 for X=1 or Z=1
                                     float round1, float round2, // rounding amounts
                                     float roundTop, float roundBottom,
                                     float nx, float ny, float nz) {
        // The face is cut into six vertical strips along its horizontal axis.
        int segs = 6;
        // The normal tells which axis the face runs along. A non-zero Z normal means the face runs
        // along X at a fixed Z.
        boolean isZFace = (nz != 0); // True if face varies along X axis (North/South)
        
        // Render curved side face with vertical segments
        for (int i = 0; i < segs; i++) {
            // Strip edges as fractions along the face, from 0 to 1.
            float t0 = (float)i / segs;
            float t1 = (float)(i + 1) / segs;
            
            // Calculate rounding for this segment
            float r0 = (t0 < 0.5f) ? round1 * (1 - t0 * 2) : round2 * ((t0 - 0.5f) * 2);
            // Rounding is largest at the face ends and zero at the middle: round1 at t = 0 and
            // round2 at t = 1. With round1 0.15, t = 1/6 gives 0.15 * 2/3 = 0.1.
            float r1 = (t1 < 0.5f) ? round1 * (1 - t1 * 2) : round2 * ((t1 - 0.5f) * 2);
            
            // Bulge outward towards the middle of the face
            float bulge0 = (float)Math.sin(t0 * Math.PI) * 0.08f;
            // Outward bulge following a half sine: zero at both ends, 0.08 at the middle (t =
            // 0.5).
            float bulge1 = (float)Math.sin(t1 * Math.PI) * 0.08f;
            
            // Subtle wave for slight movement
            float wave0 = (float)Math.sin(time * 2.0f + t0 * 5) * WAVE_AMPLITUDE * 0.5f;
            float wave1 = (float)Math.sin(time * 2.0f + t1 * 5) * WAVE_AMPLITUDE * 0.5f;
            
            // Vary height based on rounding
            float topH0 = waterLevel * (1.0f - roundTop * (1.0f - (float)Math.sin(t0 * Math.PI)));
            // When the top is exposed, the upper edge sags toward the face ends. With waterLevel 1
            // and roundTop 0.15 it sits at 0.85 at t = 0, 0.9 at t = 1/6 and 1.0 at the middle.
            // With water above it stays at waterLevel.
            float topH1 = waterLevel * (1.0f - roundTop * (1.0f - (float)Math.sin(t1 * Math.PI)));
            // Lifts the lower edge to 0.015 when the bottom is exposed; otherwise it stays at 0.
            float botH = roundBottom * 0.1f;
            
            // The sign points outward: negative for a face at 0, positive for a face at 1. The
            // offset is then scaled by 0.1, so at the middle of the face the side moves at most
            // 0.008 out of the block.
            float offset0 = (fixedCoord == 0 ? -1 : 1) * (bulge0 - r0 * 0.3f);
            float offset1 = (fixedCoord == 0 ? -1 : 1) * (bulge1 - r1 * 0.3f);
            
            // U runs along the face. V0 is used at the top edge and v1 at the bottom, so the
            // texture is upright.
            float uT0 = u0 + (u1 - u0) * t0;
            float uT1 = u0 + (u1 - u0) * t1;
            
            // North and south faces use t as X and the displaced value as Z. The else branch swaps
            // these roles for east and west.
            if (isZFace) {
                // Varying X, Fixed Z (N/S Face)
                float z = fixedCoord + offset0 * 0.1f;
                float z2 = fixedCoord + offset1 * 0.1f;
                
                // Front Face
                addVertex(vc, matrix, t0, botH, z, r, g, b, a, uT0, v1, light, nx, ny, nz);
                addVertex(vc, matrix, t0, topH0 + wave0, z, r, g, b, a, uT0, v0, light, nx, ny, nz);
                addVertex(vc, matrix, t1, topH1 + wave1, z2, r, g, b, a, uT1, v0, light, nx, ny, nz);
                addVertex(vc, matrix, t1, botH, z2, r, g, b, a, uT1, v1, light, nx, ny, nz);
                
                // Back Face (Double Sided) - Reverse winding order
                addVertex(vc, matrix, t0, botH, z, r, g, b, a, uT0, v1, light, -nx, -ny, -nz);
                addVertex(vc, matrix, t1, botH, z2, r, g, b, a, uT1, v1, light, -nx, -ny, -nz);
                addVertex(vc, matrix, t1, topH1 + wave1, z2, r, g, b, a, uT1, v0, light, -nx, -ny, -nz);
                addVertex(vc, matrix, t0, topH0 + wave0, z, r, g, b, a, uT0, v0, light, -nx, -ny, -nz);
            } else {
                // Fixed X, Varying Z (E/W Face)
                float x = fixedCoord + offset0 * 0.1f;
                float x2 = fixedCoord + offset1 * 0.1f;
                
                // Front Face
                addVertex(vc, matrix, x, botH, t0, r, g, b, a, uT0, v1, light, nx, ny, nz);
                addVertex(vc, matrix, x, topH0 + wave0, t0, r, g, b, a, uT0, v0, light, nx, ny, nz);
                addVertex(vc, matrix, x2, topH1 + wave1, t1, r, g, b, a, uT1, v0, light, nx, ny, nz);
                addVertex(vc, matrix, x2, botH, t1, r, g, b, a, uT1, v1, light, nx, ny, nz);
                
                // Back Face (Double Sided) - Reverse winding order
                addVertex(vc, matrix, x, botH, t0, r, g, b, a, uT0, v1, light, -nx, -ny, -nz);
                addVertex(vc, matrix, x2, botH, t1, r, g, b, a, uT1, v1, light, -nx, -ny, -nz);
                addVertex(vc, matrix, x2, topH1 + wave1, t1, r, g, b, a, uT1, v0, light, -nx, -ny, -nz);
                addVertex(vc, matrix, x, topH0 + wave0, t0, r, g, b, a, uT0, v0, light, -nx, -ny, -nz);
            }
        }
    }
    
    /**
     * Render corner piece for smooth connection
     */
    private void renderCorner(Matrix4f matrix, VertexConsumer vc, float waterLevel, float time,
                             int r, int g, int b, int a, int light,
                             float cornerX, float cornerZ, int dirX, int dirZ, int dirY) {
        // Fans a quarter disc of radius ROUNDNESS around a point inset from the corner. Its
        // normals lean half vertical and half outward.
        float rad = ROUNDNESS;
        int segs = 4;
        // Top corners sit at the current water height and bottom corners at the block floor.
        float baseY = (dirY > 0) ? waterLevel : 0;
        // Every corner vertex uses the centre of the sprite, so the fan takes one texel's colour
        // instead of a stretched patch of texture.
        float uMid = (waterSprite.getU0() + waterSprite.getU1()) * 0.5f;
        float vMid = (waterSprite.getV0() + waterSprite.getV1()) * 0.5f;
        // The fan centre is inset by the radius: corner (0,0) gives (0.15, 0.15) and corner (1,1)
        // gives (0.85, 0.85).
        float cx = (cornerX == 0) ? rad : (1 - rad);
        float cz = (cornerZ == 0) ? rad : (1 - rad);
        
        for (int i = 0; i < segs; i++) {
            // Four steps of pi/8 cover a quarter turn.
            float a0 = (float)(Math.PI / 2 * i / segs);
            float a1 = (float)(Math.PI / 2 * (i + 1) / segs);
            
            // The direction signs point the arc toward the block edges. For the corner at (0,0)
            // with both signs -1: at angle 0 the point is (0, 0.15), and at pi/2 it is (0.15, 0).
            // The arc touches both edges.
            float x0 = cx + (float)Math.cos(a0) * rad * dirX;
            float z0 = cz + (float)Math.sin(a0) * rad * dirZ;
            float x1 = cx + (float)Math.cos(a1) * rad * dirX;
            float z1 = cz + (float)Math.sin(a1) * rad * dirZ;
            
            // Add center point for fan
            addVertex(vc, matrix, cx, baseY, cz, r, g, b, a, uMid, vMid, light, 0, dirY, 0);
            
            // Approx normals
            float nx0 = (float)Math.cos(a0) * dirX;
            float nz0 = (float)Math.sin(a0) * dirZ;
            float nx1 = (float)Math.cos(a1) * dirX;
            float nz1 = (float)Math.sin(a1) * dirZ;
            
            // Each segment writes four vertices: the centre, two arc points, and the last arc
            // point again. A quad-based buffer therefore receives one triangle per segment.
            addVertex(vc, matrix, x0, baseY, z0, r, g, b, a, uMid, vMid, light, nx0, dirY * 0.5f, nz0);
            addVertex(vc, matrix, x1, baseY, z1, r, g, b, a, uMid, vMid, light, nx1, dirY * 0.5f, nz1);
            addVertex(vc, matrix, x1, baseY, z1, r, g, b, a, uMid, vMid, light, nx1, dirY * 0.5f, nz1); // Degenerate quad/triangle
        }
    }
    
    /**
     * Transforms the position by the pose matrix and fills every attribute the translucent format
     * uses. No overlay is applied, and the same light value is used for all vertices.
     */
    private void addVertex(VertexConsumer vc, Matrix4f matrix, float x, float y, float z, 
                          int r, int g, int b, int a, float u, float v, int light, float nx, float ny, float nz) {
        vc.addVertex(matrix, x, y, z)
          .setColor(r, g, b, a)
          .setUv(u, v)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light)
          .setNormal(nx, ny, nz);
    }
    
    /**
     * Only blocks of this mod's water type count as water. Any other block, other fluids included,
     * leaves the side exposed and drawn.
     */
    private boolean isWater(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof RealisticWaterBlock;
    }
    
    /**
     * Asks the game to keep rendering this block entity even when its bounds fall outside the view
     * frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(RealisticWaterBlockEntity blockEntity) {
        return true;
    }
    
    /**
     * Reports 64 as this renderer's view distance.
     */
    public int getViewDistance() {
        return 64;
    }
}
