package com.draritix.objanim.client.sculpt;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a high-resolution deformed cube mesh from per-face displacement data
 * plus the original block's texture information.
 *
 * <p>For each of the 6 faces, we compute a 17×17 grid of vertex positions
 * (16×16 quads). The base position for each grid point is on the cube surface,
 * then displaced inward along the face normal by the stored displacement value.
 * UV coords map back to the actual block texture atlas so the deformed mesh
 * shows the real block texture.</p>
 */
public final class SculptMeshBuilder {

    /** Grid resolution per face = GRID_SIZE × GRID_SIZE vertices (16×16 quads). */
    public static final int GRID_SIZE = 17;
    /** Maximum index in a grid axis. */
    private static final int MAX_IDX = GRID_SIZE - 1; // 16

    /** A single deformed quad ready for rendering. */
    public record Quad(
            float[] p1, float[] uv1, float[] n1,
            float[] p2, float[] uv2, float[] n2,
            float[] p3, float[] uv3, float[] n3,
            float[] p4, float[] uv4, float[] n4
    ) {}

    private SculptMeshBuilder() {}

    /**
     * Build the deformed cube mesh for a sculpted block.
     *
     * @param originalState the original block state (for texture lookup)
     * @param displacements per-face displacement arrays (17×17 each, local coords)
     * @return list of quads covering the entire deformed cube surface
     */
    public static List<Quad> buildDeformedCube(BlockState originalState,
                                                Map<Direction, float[]> displacements) {
        // Work on copies so the caller's arrays are not modified.
        float[][] effectiveDisp = new float[6][GRID_SIZE * GRID_SIZE];
        // effectiveDisp is indexed by Direction ordinal, so it needs one slot per enum constant
        // (six). A missing face copies an all-zero array, which gives an undisplaced face. A
        // source array shorter than 289 (17×17) entries makes arraycopy throw, and entries past
        // 289 are ignored.
        for (Direction face : Direction.values()) {
            float[] src = displacements.get(face);
            if (src == null) {
                src = new float[GRID_SIZE * GRID_SIZE];
            }
            System.arraycopy(src, 0, effectiveDisp[face.ordinal()], 0, GRID_SIZE * GRID_SIZE);
        }

        // Must run before the grids are computed. computeFaceGrid reads these averaged values, and
        // that is what makes the border vertices of neighboring faces land on the same point.
        averageEdgeDisplacements(effectiveDisp);

        // Pre-compute the 17×17 vertex positions for each face
        Map<Direction, float[][]> faceGridPositions = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            faceGridPositions.put(face, computeFaceGrid(face, effectiveDisp[face.ordinal()]));
        }

        // Collect all quads for all 6 faces
        List<Quad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            TextureAtlasSprite sprite = getFaceSprite(originalState, face);
            buildFaceQuads(faceGridPositions.get(face), sprite, quads);
        }

        return quads;
    }

    // ---- Grid computation ----

    /**
     * Force the 12 edges and 8 corners shared by adjacent faces to use identical
     * displacement samples, so neighboring faces do not open visible seams
     * around the block.
     */
    private static void averageEdgeDisplacements(float[][] disp) {
        // The literals 0 and 16 are the first and last grid index (MAX_IDX). Each call pairs one
        // border row or column of faceA with one of faceB. reverse is set where the two faces walk
        // their shared edge in opposite directions. These tables depend on the corner orders in
        // getFaceCorners, so changing an order there means updating them here.
        avgEdge(disp, Direction.UP, 0, true, Direction.WEST, 0, false);
        avgEdge(disp, Direction.UP, 16, true, Direction.EAST, 0, false, true);
        avgEdge(disp, Direction.UP, 0, false, Direction.NORTH, 0, false, true);
        avgEdge(disp, Direction.UP, 16, false, Direction.SOUTH, 0, false);

        avgEdge(disp, Direction.DOWN, 0, true, Direction.WEST, 16, false, true);
        avgEdge(disp, Direction.DOWN, 16, true, Direction.EAST, 16, false);
        avgEdge(disp, Direction.DOWN, 0, false, Direction.SOUTH, 16, false);
        avgEdge(disp, Direction.DOWN, 16, false, Direction.NORTH, 16, false, true);

        avgEdge(disp, Direction.NORTH, 0, true, Direction.EAST, 16, true);
        avgEdge(disp, Direction.NORTH, 16, true, Direction.WEST, 0, true);
        avgEdge(disp, Direction.SOUTH, 0, true, Direction.WEST, 16, true);
        avgEdge(disp, Direction.SOUTH, 16, true, Direction.EAST, 0, true);

        // Corners go last because the edge passes above can leave a corner's three face copies
        // with different values. Averaging them afterwards gives all three faces one final shared
        // value.
        averageCorners(disp);
    }

    private static void averageCorners(float[][] disp) {
        avgCorner(disp, Direction.UP, 0, 0, Direction.NORTH, 16, 0, Direction.WEST, 0, 0);
        avgCorner(disp, Direction.UP, 16, 0, Direction.NORTH, 0, 0, Direction.EAST, 16, 0);
        avgCorner(disp, Direction.UP, 16, 16, Direction.SOUTH, 16, 0, Direction.EAST, 0, 0);
        avgCorner(disp, Direction.UP, 0, 16, Direction.SOUTH, 0, 0, Direction.WEST, 16, 0);
        avgCorner(disp, Direction.DOWN, 0, 0, Direction.SOUTH, 0, 16, Direction.WEST, 16, 16);
        avgCorner(disp, Direction.DOWN, 16, 0, Direction.SOUTH, 16, 16, Direction.EAST, 0, 16);
        avgCorner(disp, Direction.DOWN, 16, 16, Direction.NORTH, 0, 16, Direction.EAST, 16, 16);
        avgCorner(disp, Direction.DOWN, 0, 16, Direction.NORTH, 16, 16, Direction.WEST, 0, 16);
    }

    /**
     * Grid index is j * GRID_SIZE + i. For example, (i=16, j=16) gives 16*17+16 = 288, the last
     * sample. All three samples are overwritten with their mean.
     */
    private static void avgCorner(float[][] disp, Direction faceA, int iA, int jA,
                                  Direction faceB, int iB, int jB,
                                  Direction faceC, int iC, int jC) {
        int idxA = jA * GRID_SIZE + iA;
        int idxB = jB * GRID_SIZE + iB;
        int idxC = jC * GRID_SIZE + iC;
        float avg = (disp[faceA.ordinal()][idxA] + disp[faceB.ordinal()][idxB] + disp[faceC.ordinal()][idxC]) / 3f;
        disp[faceA.ordinal()][idxA] = avg;
        disp[faceB.ordinal()][idxB] = avg;
        disp[faceC.ordinal()][idxC] = avg;
    }

    private static void avgEdge(float[][] disp, Direction faceA, int edgeA, boolean edgeAisI,
                                Direction faceB, int edgeB, boolean edgeBisI) {
        avgEdge(disp, faceA, edgeA, edgeAisI, faceB, edgeB, edgeBisI, false);
    }

    /**
     * edgeAisI true means the edge is the column i == edgeA, walked along j. False means the row j
     * == edgeA, walked along i. The same holds for B. With reverse, B is walked from 16 down to 0,
     * so each k pairs the same physical point on both faces.
     */
    private static void avgEdge(float[][] disp, Direction faceA, int edgeA, boolean edgeAisI,
                                Direction faceB, int edgeB, boolean edgeBisI, boolean reverse) {
        float[] arrA = disp[faceA.ordinal()];
        float[] arrB = disp[faceB.ordinal()];
        for (int k = 0; k < GRID_SIZE; k++) {
            int kB = reverse ? (MAX_IDX - k) : k;
            // For example, edgeA=16, edgeAisI=true, k=3 gives idxA = 3*17+16 = 67.
            int idxA = edgeAisI ? (k * GRID_SIZE + edgeA) : (edgeA * GRID_SIZE + k);
            int idxB = edgeBisI ? (kB * GRID_SIZE + edgeB) : (edgeB * GRID_SIZE + kB);
            float avg = (arrA[idxA] + arrB[idxB]) * 0.5f;
            arrA[idxA] = avg;
            arrB[idxB] = avg;
        }
    }

    /**
     * Compute the deformed 17×17 vertex grid for one face.
     * Returns float[17*17][3] positions.
     */
    private static float[][] computeFaceGrid(Direction face, float[] faceDisp) {
        // Get the 4 unit-cube corners of this face (local block coords 0-1)
        float[][] corners = getFaceCorners(face);

        // Normal (outward)
        float[] normal = {face.getStepX(), face.getStepY(), face.getStepZ()};

        // Linear interpolation across the face:
        //   corners[0] = BL, corners[1] = BR, corners[2] = TR, corners[3] = TL
        //   P(u,v) = BL + u*(BR-BL) + v*(TL-BL)
        float[] bl = corners[0];
        float[] br = corners[1];
        float[] tl = corners[3];

        float[] uAxis = {br[0] - bl[0], br[1] - bl[1], br[2] - bl[2]}; // BL→BR  (u direction)
        float[] vAxis = {tl[0] - bl[0], tl[1] - bl[1], tl[2] - bl[2]}; // BL→TL  (v direction)

        float[][] grid = new float[GRID_SIZE * GRID_SIZE][3];

        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                // u and v run from 0 to 1 in steps of 1/16. For example, i=8 gives u=0.5, the
                // middle of the BL→BR edge.
                float u = i / (float) MAX_IDX;
                float v = j / (float) MAX_IDX;

                // Base position on the cube surface
                float bx = bl[0] + uAxis[0] * u + vAxis[0] * v;
                float by = bl[1] + uAxis[1] * u + vAxis[1] * v;
                float bz = bl[2] + uAxis[2] * u + vAxis[2] * v;

                // Apply displacement inward along face normal
                int idx = j * GRID_SIZE + i;
                // A positive displacement moves the vertex against the outward normal, into the
                // block, and a negative one pushes it out. For example, on the UP face d=0.25
                // gives y = 1 - 0.25 = 0.75.
                float d = faceDisp[idx];
                // Each vertex gets its own array, but the quads built later hold references to
                // these same arrays. Up to four neighboring quads share one, so changing a Quad's
                // position array also moves its neighbors.
                grid[idx] = new float[]{
                        bx - normal[0] * d,
                        by - normal[1] * d,
                        bz - normal[2] * d
                };
            }
        }

        return grid;
    }

    // ---- Quad building ----

    private static void buildFaceQuads(float[][] grid, TextureAtlasSprite sprite,
                                        List<Quad> quads) {
        // Compute smooth normals for all 17×17 grid points
        float[][] normals = computeSmoothNormals(grid);

        // The loops stop at MAX_IDX because each quad spans i..i+1 and j..j+1. That gives 16×16 =
        // 256 quads per face and 1536 per cube.
        for (int j = 0; j < MAX_IDX; j++) {
            for (int i = 0; i < MAX_IDX; i++) {
                int i00 = j * GRID_SIZE + i;             // BL
                int i10 = j * GRID_SIZE + (i + 1);       // BR
                int i01 = (j + 1) * GRID_SIZE + i;       // TL
                int i11 = (j + 1) * GRID_SIZE + (i + 1); // TR

                float u0 = i / (float) MAX_IDX;
                float u1 = (i + 1) / (float) MAX_IDX;
                float v0 = j / (float) MAX_IDX;
                float v1 = (j + 1) / (float) MAX_IDX;

                // Vertices are emitted in BL, TL, TR, BR order, and the renderer sends them on in
                // exactly this order as one quad.
                quads.add(new Quad(
                        grid[i00], atlasUV(sprite, u0, v0), normals[i00], // BL
                        grid[i01], atlasUV(sprite, u0, v1), normals[i01], // TL
                        grid[i11], atlasUV(sprite, u1, v1), normals[i11], // TR
                        grid[i10], atlasUV(sprite, u1, v0), normals[i10]  // BR
                ));
            }
        }
    }

    /**
     * Compute smooth vertex normals by averaging the geometric normals
     * of all adjacent quads sharing each vertex.
     */
    private static float[][] computeSmoothNormals(float[][] grid) {
        // Normals are averaged only within this face's grid. A vertex on a block edge therefore
        // gets a separate normal on each of the two faces, even though its positions match after
        // edge averaging.
        float[][] normals = new float[GRID_SIZE * GRID_SIZE][3];

        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                int idx = j * GRID_SIZE + i;
                float nx = 0, ny = 0, nz = 0;
                // count ends at 1 for grid corners, 2 along borders and 4 inside. The unit normals
                // are summed here and renormalized below.
                int count = 0;

                // Gather normals from up to 4 adjacent quads

                // Quad at (i, j) — this vertex is BL
                if (i < MAX_IDX && j < MAX_IDX) {
                    float[] nn = quadNormal(grid[idx], grid[idx+GRID_SIZE], grid[idx+GRID_SIZE+1], grid[idx+1]);
                    nx += nn[0]; ny += nn[1]; nz += nn[2]; count++;
                }
                // Quad at (i-1, j) — this vertex is BR
                if (i > 0 && j < MAX_IDX) {
                    float[] nn = quadNormal(grid[idx-1], grid[idx+GRID_SIZE-1], grid[idx+GRID_SIZE], grid[idx]);
                    nx += nn[0]; ny += nn[1]; nz += nn[2]; count++;
                }
                // Quad at (i-1, j-1) — this vertex is TR
                if (i > 0 && j > 0) {
                    float[] nn = quadNormal(grid[idx-GRID_SIZE-1], grid[idx-1], grid[idx], grid[idx-GRID_SIZE]);
                    nx += nn[0]; ny += nn[1]; nz += nn[2]; count++;
                }
                // Quad at (i, j-1) — this vertex is TL
                if (i < MAX_IDX && j > 0) {
                    float[] nn = quadNormal(grid[idx-GRID_SIZE], grid[idx], grid[idx+1], grid[idx-GRID_SIZE+1]);
                    nx += nn[0]; ny += nn[1]; nz += nn[2]; count++;
                }

                if (count > 0) {
                    float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // Opposing normals can cancel to near zero, so fall back to +Y instead of
                    // dividing by almost nothing.
                    if (len > 1e-6f) {
                        normals[idx] = new float[]{nx / len, ny / len, nz / len};
                    } else {
                        normals[idx] = new float[]{0, 1, 0};
                    }
                } else {
                    normals[idx] = new float[]{0, 1, 0};
                }
            }
        }

        return normals;
    }

    /**
     * Compute the geometric normal of a quad defined by its 4 vertices in winding order.
     * Returns a unit normal via the cross product of two edge vectors.
     */
    private static float[] quadNormal(float[] v0, float[] v1, float[] v2, float[] v3) {
        // Edge vectors
        float ux = v1[0] - v0[0], uy = v1[1] - v0[1], uz = v1[2] - v0[2];
        // Only v0, v1 and v3 are used, because the normal is cross(v1-v0, v3-v0). v2 has no effect
        // on a non-planar quad's normal.
        float wx = v3[0] - v0[0], wy = v3[1] - v0[1], wz = v3[2] - v0[2];
        // Cross product
        float nx = uy * wz - uz * wy;
        float ny = uz * wx - ux * wz;
        float nz = ux * wy - uy * wx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collapsed edges give a near-zero cross product, so +Y is returned in that case.
        if (len < 1e-6f) return new float[]{0, 1, 0};
        return new float[]{nx / len, ny / len, nz / len};
    }

    // ---- Helpers ----

    private static TextureAtlasSprite getFaceSprite(BlockState state, Direction face) {
        try {
            // Long arithmetic avoids int overflow. For example, hashCode 10 and face ordinal 2
            // give 10*31+2 = 312. A fixed seed per state and face makes any random model choice
            // repeat identically on every call.
            long seed = state.hashCode() * 31L + face.ordinal();
            RandomSource rand = RandomSource.create(seed);
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            List<BakedQuad> faceQuads = model.getQuads(state, face, rand);
            if (!faceQuads.isEmpty()) {
                return faceQuads.get(0).getSprite();
            }
            // Fallback: check null-face quads for one facing this direction
            rand = RandomSource.create(seed);
            List<BakedQuad> nullQuads = model.getQuads(state, null, rand);
            for (BakedQuad q : nullQuads) {
                if (q.getDirection() == face) {
                    return q.getSprite();
                }
            }
            // When no quad faces this direction, the particle sprite stands in.
            return model.getParticleIcon();
        } catch (Exception e) {
            return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.withDefaultNamespace("block/stone"));
        }
    }

    /**
     * Returns the 4 corner positions of a face in local block coords (0-1).
     * Order: [BL, BR, TR, TL].
     */
    private static float[][] getFaceCorners(Direction face) {
        // Only BL, BR and TL feed computeFaceGrid: BL→BR sets grid axis i and BL→TL sets axis j,
        // and the edge and corner tables rely on both. The switch covers every Direction, so no
        // default is needed.
        return switch (face) {
            case UP -> new float[][]{
                    {0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
            case DOWN -> new float[][]{
                    {0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}};
            case NORTH -> new float[][]{     // Z=0
                    {1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}};
            case SOUTH -> new float[][]{     // Z=1
                    {0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}};
            case EAST -> new float[][]{      // X=1
                    {1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}};
            case WEST -> new float[][]{      // X=0
                    {0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}};
        };
    }

    /**
     * Maps face-local 0..1 linearly into the sprite's atlas rectangle. For example, u=0.5 gives
     * the midpoint between U0 and U1.
     */
    private static float[] atlasUV(TextureAtlasSprite sprite, float u, float v) {
        return new float[]{
                sprite.getU0() + u * (sprite.getU1() - sprite.getU0()),
                sprite.getV0() + v * (sprite.getV1() - sprite.getV0())
        };
    }

}
