/*
 * Turns per-face displacement grids into a textured, smooth-shaded cube mesh, and snow compression
 * values into a snow-layer surface with side walls. For the cube, buildDeformedCube copies each
 * face's 17x17 displacements, using zeros for a missing face, averages the cells that two or three
 * faces share, pushes each face's flat grid inward along its normal, and emits 16x16 quads per
 * face with averaged vertex normals. For snow, buildSnowOverlay sets each top vertex's height from
 * the layer count and that vertex's compression, derives normals by finite differences and drops a
 * skirt from each horizontal border to y=0. Both read their sprites from the block state's baked
 * model.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SnowCompressionMath;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;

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
 * Builds deformed block meshes from per-face displacements.
 * Each face uses a 17x17 vertex grid; shared edges and corners are averaged
 * so neighbouring faces stay connected. The snow overlay uses a 17x17 top grid.
 */
public final class ShovelMeshBuilder {

    /**
     * Vertices per side of a grid, giving 16 cells per side; grids are row-major with index j *
     * GRID_SIZE + i, so each face holds 289 values.
     */
    public static final int GRID_SIZE = 17;
    /**
     * Last grid index; vertex i sits at i / 16 of the face, so i = 4 lies at 0.25.
     */
    private static final int MAX_IDX = 16;
    private ShovelMeshBuilder() {}

    /**
     * One output quad: four vertices, each with a block-space position, an atlas UV pair and a
     * unit normal. The builders emit a cell's vertices in the order (i,j), (i,j+1), (i+1,j+1),
     * (i+1,j), and neighbouring quads share the same position and normal arrays.
     */
    public record Quad(
            float[] p1, float[] uv1, float[] n1,
            float[] p2, float[] uv2, float[] n2,
            float[] p3, float[] uv3, float[] n3,
            float[] p4, float[] uv4, float[] n4) {}

    public static List<Quad> buildDeformedCube(BlockState originalState,
                                               Map<Direction, float[]> displacements) {
        // Step 1: Ensure all faces exist
        float[][] effectiveDisp = new float[6][GRID_SIZE * GRID_SIZE];
        // Each present array must hold at least 289 entries or the copy throws. Values are copied
        // into new arrays, so the averaging below never writes into the caller's map.
        for (Direction face : Direction.values()) {
            float[] src = displacements.get(face);
            if (src == null) src = new float[GRID_SIZE * GRID_SIZE];
            System.arraycopy(src, 0, effectiveDisp[face.ordinal()], 0, GRID_SIZE * GRID_SIZE);
        }

        // Step 2: Average displacements along shared edges and corners
        averageEdgeDisplacements(effectiveDisp);

        // Step 3: Build 17x17 grid per face
        // Each face uses effectiveDisp which now has edges averaged
        Map<Direction, float[][]> faceGridPositions = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            faceGridPositions.put(face, computeFaceGrid(face, effectiveDisp[face.ordinal()]));
        }

        // Step 4: Generate quads per face
        List<Quad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            // The sprite is looked up per face, so a block with different side textures keeps
            // them, and each face stretches its one sprite across all 16x16 cells.
            TextureAtlasSprite sprite = getFaceSprite(originalState, face);
            buildFaceQuads(faceGridPositions.get(face), sprite, quads);
        }
        // Six faces of 16 * 16 cells give 1536 quads.
        return quads;
    }

    /**
     * A null or short topCompressions array leaves the missing vertices at compression 0, the
     * uncompressed height for the given layer count.
     */
    public static List<Quad> buildSnowOverlay(BlockState originalSnow, float[] topCompressions) {
        int layers = SnowSculptedBlock.snowLayers(originalSnow);
        float[][] top = new float[GRID_SIZE * GRID_SIZE][3];
        for (int j = 0; j < GRID_SIZE; j++) {
            // Row j = 0 is the z = 0 (north) edge and column i = 0 the x = 0 (west) edge;
            // appendSnowSkirt indexes the border rows and columns on this layout.
            float z = j / (float) MAX_IDX;
            for (int i = 0; i < GRID_SIZE; i++) {
                float x = i / (float) MAX_IDX;
                int index = j * GRID_SIZE + i;
                float compression = topCompressions != null && index < topCompressions.length ? topCompressions[index] : 0f;
                float y = SnowCompressionMath.visibleHeight(layers, compression);
                top[index] = new float[]{x, y, z};
            }
        }

        TextureAtlasSprite topSprite = getFaceSprite(originalSnow, Direction.UP);
        // Normals read neighbouring heights, so the whole height grid must be filled before this
        // call.
        float[][] normals = computeSnowTopNormals(top);
        // Capacity 289 + 68 covers the 256 top quads plus 4 * 16 skirt quads.
        List<Quad> quads = new ArrayList<>(GRID_SIZE * GRID_SIZE + GRID_SIZE * 4);
        for (int j = 0; j < MAX_IDX; j++) {
            for (int i = 0; i < MAX_IDX; i++) {
                int i00 = j * GRID_SIZE + i;
                int i10 = i00 + 1;
                int i01 = i00 + GRID_SIZE;
                int i11 = i01 + 1;

                float u0 = i / (float) MAX_IDX;
                float u1 = (i + 1) / (float) MAX_IDX;
                float v0 = j / (float) MAX_IDX;
                float v1 = (j + 1) / (float) MAX_IDX;

                quads.add(new Quad(
                        top[i00], atlasUV(topSprite, u0, v0), normals[i00],
                        top[i01], atlasUV(topSprite, u0, v1), normals[i01],
                        top[i11], atlasUV(topSprite, u1, v1), normals[i11],
                        top[i10], atlasUV(topSprite, u1, v0), normals[i10]));
            }
        }

        // Each skirt adds 16 quads, so the overlay holds 256 + 64 = 320 quads.
        appendSnowSkirt(quads, top, originalSnow, Direction.NORTH);
        appendSnowSkirt(quads, top, originalSnow, Direction.SOUTH);
        appendSnowSkirt(quads, top, originalSnow, Direction.EAST);
        appendSnowSkirt(quads, top, originalSnow, Direction.WEST);
        return quads;
    }

    /**
     * Treats the top as a height field y = h(x, z) and returns, per vertex, the normalised
     * (-dh/dx, 1, -dh/dz).
     */
    private static float[][] computeSnowTopNormals(float[][] top) {
        float[][] normals = new float[GRID_SIZE * GRID_SIZE][3];
        float cell = 1f / MAX_IDX;
        for (int j = 0; j < GRID_SIZE; j++) {
            int jm = Math.max(0, j - 1);
            int jp = Math.min(MAX_IDX, j + 1);
            // Inside the grid the difference is central over two cells (2/16 = 0.125); on a border
            // row or column it is one-sided over one cell, and Math.max keeps the divisor at least
            // one cell.
            float dz = Math.max(cell, (jp - jm) * cell);
            for (int i = 0; i < GRID_SIZE; i++) {
                int im = Math.max(0, i - 1);
                int ip = Math.min(MAX_IDX, i + 1);
                float dx = Math.max(cell, (ip - im) * cell);
                float dhdx = (top[j * GRID_SIZE + ip][1] - top[j * GRID_SIZE + im][1]) / dx;
                float dhdz = (top[jp * GRID_SIZE + i][1] - top[jm * GRID_SIZE + i][1]) / dz;
                // Example: if the height falls by 0.125 from i-1 to i+1, dhdx = -0.125 / 0.125 =
                // -1 and the normal is (1, 1, 0) / √2 ≈ (0.707, 0.707, 0), tilted downhill.
                float nx = -dhdx;
                float ny = 1f;
                float nz = -dhdz;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                normals[j * GRID_SIZE + i] = new float[]{nx / length, ny / length, nz / length};
            }
        }
        return normals;
    }

    /**
     * Builds 16 wall quads under one border of the top grid, reusing the border top vertices and
     * adding bottom vertices at y = 0 directly below them. Texture v runs from 0 at the top edge
     * to 1 at the floor, so the full sprite height spans the wall whatever the snow height.
     */
    private static void appendSnowSkirt(List<Quad> quads, float[][] top, BlockState originalSnow, Direction direction) {
        TextureAtlasSprite sprite = getFaceSprite(originalSnow, direction);
        // Walls are flat, so one horizontal normal from the direction step, for example (0, 0, -1)
        // for NORTH, serves every vertex.
        float[] normal = {direction.getStepX(), 0f, direction.getStepZ()};
        for (int k = 0; k < MAX_IDX; k++) {
            float[] topA, topB, bottomA, bottomB;
            float u0 = k / (float) MAX_IDX;
            float u1 = (k + 1) / (float) MAX_IDX;
            switch (direction) {
                case NORTH -> {
                    // NORTH walks row j = 0 (z = 0), taking k + 1 before k so that A lies at the
                    // larger x; each case picks A and B in its own order along its border.
                    topA = top[k + 1];
                    topB = top[k];
                    bottomA = new float[]{topA[0], 0f, 0f};
                    bottomB = new float[]{topB[0], 0f, 0f};
                }
                case SOUTH -> {
                    topA = top[MAX_IDX * GRID_SIZE + k];
                    topB = top[MAX_IDX * GRID_SIZE + k + 1];
                    bottomA = new float[]{topA[0], 0f, 1f};
                    bottomB = new float[]{topB[0], 0f, 1f};
                }
                case EAST -> {
                    topA = top[(k + 1) * GRID_SIZE + MAX_IDX];
                    topB = top[k * GRID_SIZE + MAX_IDX];
                    bottomA = new float[]{1f, 0f, topA[2]};
                    bottomB = new float[]{1f, 0f, topB[2]};
                }
                case WEST -> {
                    topA = top[k * GRID_SIZE];
                    topB = top[(k + 1) * GRID_SIZE];
                    bottomA = new float[]{0f, 0f, topA[2]};
                    bottomB = new float[]{0f, 0f, topB[2]};
                }
                // Reached only for UP or DOWN, which buildSnowOverlay never passes.
                default -> throw new IllegalArgumentException("Snow skirt requires a horizontal face");
            }
            quads.add(new Quad(
                    topA, atlasUV(sprite, u0, 0f), normal,
                    bottomA, atlasUV(sprite, u0, 1f), normal,
                    bottomB, atlasUV(sprite, u1, 1f), normal,
                    topB, atlasUV(sprite, u1, 0f), normal));
        }
    }

    // ===================== Edge Adjacency & Averaging =====================

    private static void averageEdgeDisplacements(float[][] disp) {
        // === Face-face edge average ===  (corner cells are handled by averageCorners below)
        // MC cube face-face edges map: UP↔WEST, UP↔EAST, UP↔NORTH, UP↔SOUTH
        avgEdge(disp, Direction.UP,   0, true,  Direction.WEST,  0, false);            // UP.i0↔WEST.j0
        // The eight-argument form reverses B when the faces index the shared edge in opposite
        // directions: UP's x = 1 column runs z from 0 to 1, while EAST's top row runs z from 1 to
        // 0.
        avgEdge(disp, Direction.UP,   16, true, Direction.EAST,  0, false, true);       // UP.i16↔EAST.j0 reversed
        avgEdge(disp, Direction.UP,   0, false, Direction.NORTH, 0, false, true);       // UP.j0↔NORTH.j0 reversed
        avgEdge(disp, Direction.UP,   16, false, Direction.SOUTH, 0, false);             // UP.j16↔SOUTH.j0
        // DOWN ↔ horizontal
        avgEdge(disp, Direction.DOWN, 0, true,  Direction.WEST,  16, false, true);      // DOWN.i0↔WEST.j16 reversed
        avgEdge(disp, Direction.DOWN, 16, true, Direction.EAST,  16, false);             // DOWN.i16↔EAST.j16
        avgEdge(disp, Direction.DOWN, 0, false, Direction.SOUTH, 16, false);              // DOWN.j0↔SOUTH.j16
        avgEdge(disp, Direction.DOWN, 16, false, Direction.NORTH, 16, false, true);       // DOWN.j16↔NORTH.j16 reversed
        // Vertical edges between horizontal faces
        avgEdge(disp, Direction.NORTH, 0, true, Direction.EAST,  16, true);  // NORTH.i0 ↔ EAST.i16
        avgEdge(disp, Direction.NORTH, 16, true, Direction.WEST,  0, true);  // NORTH.i16 ↔ WEST.i0
        avgEdge(disp, Direction.SOUTH, 0, true, Direction.WEST, 16, true);   // SOUTH.i0 ↔ WEST.i16
        avgEdge(disp, Direction.SOUTH, 16, true, Direction.EAST,  0, true);  // SOUTH.i16 ↔ EAST.i0

        // === 3-way corner average ===
        averageCorners(disp);
    }

    /** Average corner cells where 3 faces meet. */
    private static void averageCorners(float[][] disp) {
        // 8 cube corners: (dir1, i1, j1, dir2, i2, j2, dir3, i3, j3)
        avgCorner(disp, Direction.UP,   0, 0, Direction.NORTH, 16, 0, Direction.WEST,  0,  0);
        // The edge passes already mixed these corner cells pairwise, so each triple is averaged
        // from those updated values; for example 0.3, 0, 0 become 0.1 on all three.
        avgCorner(disp, Direction.UP,  16, 0, Direction.NORTH,  0, 0, Direction.EAST, 16,  0);
        avgCorner(disp, Direction.UP,  16, 16, Direction.SOUTH, 16, 0, Direction.EAST,  0,  0);
        avgCorner(disp, Direction.UP,   0, 16, Direction.SOUTH,  0, 0, Direction.WEST, 16,  0);
        avgCorner(disp, Direction.DOWN, 0, 0, Direction.SOUTH, 0, 16, Direction.WEST,  16, 16);
        avgCorner(disp, Direction.DOWN, 16, 0, Direction.SOUTH, 16, 16, Direction.EAST, 0, 16);
        avgCorner(disp, Direction.DOWN, 16, 16, Direction.NORTH, 0, 16, Direction.EAST, 16, 16);
        avgCorner(disp, Direction.DOWN, 0, 16, Direction.NORTH, 16, 16, Direction.WEST,  0, 16);
    }

    /**
     * Writes one mean to the cells (i,j) of three faces; the order of the faces does not change
     * the result.
     */
    private static void avgCorner(float[][] disp,
                                   Direction f1, int i1, int j1,
                                   Direction f2, int i2, int j2,
                                   Direction f3, int i3, int j3) {
        int idx1 = j1 * GRID_SIZE + i1;
        int idx2 = j2 * GRID_SIZE + i2;
        int idx3 = j3 * GRID_SIZE + i3;
        float avg = (disp[f1.ordinal()][idx1] + disp[f2.ordinal()][idx2] + disp[f3.ordinal()][idx3]) / 3f;
        disp[f1.ordinal()][idx1] = avg;
        disp[f2.ordinal()][idx2] = avg;
        disp[f3.ordinal()][idx3] = avg;
    }

    /**
     * Shorthand for the case where both faces run along the edge in the same direction.
     */
    private static void avgEdge(float[][] disp, Direction faceA, int edgeA, boolean edgeAisI,
                                 Direction faceB, int edgeB, boolean edgeBisI) {
        avgEdge(disp, faceA, edgeA, edgeAisI, faceB, edgeB, edgeBisI, false);
    }

    /**
     * With edgeAisI true the edge is column i = edgeA walked by j, otherwise row j = edgeA walked
     * by i; all 17 cells are walked, including both ends. Example: UP, 16, true against EAST, 0,
     * false reversed pairs UP cell (16, k) with EAST cell (16 - k, 0), so k = 0 meets EAST (16,
     * 0).
     */
    private static void avgEdge(float[][] disp, Direction faceA, int edgeA, boolean edgeAisI,
                                 Direction faceB, int edgeB, boolean edgeBisI, boolean reverse) {
        float[] arrA = disp[faceA.ordinal()];
        float[] arrB = disp[faceB.ordinal()];
        for (int k = 0; k < GRID_SIZE; k++) {
            int kB = reverse ? MAX_IDX - k : k;
            int idxA = edgeAisI ? k * GRID_SIZE + edgeA : edgeA * GRID_SIZE + k;
            int idxB = edgeBisI ? kB * GRID_SIZE + edgeB : edgeB * GRID_SIZE + kB;
            float avg = (arrA[idxA] + arrB[idxB]) * 0.5f;
            arrA[idxA] = avg;
            arrB[idxB] = avg;
        }
    }

    // ===================== Grid Computation =====================

    private static float[][] computeFaceGrid(Direction face, float[] faceDisp) {
        // Positions are linear from corner 0, with u along corner 1 - corner 0 and v along corner
        // 3 - corner 0; corner 2 is not read.
        float[][] corners = getFaceCorners(face);
        float[] normal = {face.getStepX(), face.getStepY(), face.getStepZ()};
        float[] uAxis = {
            corners[1][0] - corners[0][0],
            corners[1][1] - corners[0][1],
            corners[1][2] - corners[0][2]
        };
        float[] vAxis = {
            corners[3][0] - corners[0][0],
            corners[3][1] - corners[0][1],
            corners[3][2] - corners[0][2]
        };

        float[][] grid = new float[GRID_SIZE * GRID_SIZE][3];
        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                float u = i / (float) MAX_IDX, v = j / (float) MAX_IDX;
                float x = corners[0][0] + uAxis[0] * u + vAxis[0] * v;
                float y = corners[0][1] + uAxis[1] * u + vAxis[1] * v;
                float z = corners[0][2] + uAxis[2] * u + vAxis[2] * v;
                int idx = j * GRID_SIZE + i;
                float d = faceDisp[idx];
                // Subtracting the outward normal times d makes a positive displacement push
                // inward. Example: UP at i = 8, j = 4 starts at (0.5, 1, 0.25); with d = 0.1 it
                // moves to (0.5, 0.9, 0.25).
                grid[idx] = new float[]{
                    x - normal[0] * d,
                    y - normal[1] * d,
                    z - normal[2] * d
                };
            }
        }
        return grid;
    }

    /**
     * Texture coordinates follow grid i and j directly, so the sprite spans the face once however
     * the grid is deformed.
     */
    private static void buildFaceQuads(float[][] grid, TextureAtlasSprite sprite,
                                       List<Quad> quads) {
        float[][] normals = computeSmoothNormals(grid);
        for (int j = 0; j < MAX_IDX; j++) {
            for (int i = 0; i < MAX_IDX; i++) {
                int i00 = j * GRID_SIZE + i;
                int i10 = j * GRID_SIZE + (i + 1);
                int i01 = (j + 1) * GRID_SIZE + i;
                int i11 = (j + 1) * GRID_SIZE + (i + 1);
                float u0 = i / (float) MAX_IDX, u1 = (i + 1) / (float) MAX_IDX;
                float v0 = j / (float) MAX_IDX, v1 = (j + 1) / (float) MAX_IDX;
                quads.add(new Quad(
                        grid[i00], atlasUV(sprite, u0, v0), normals[i00],
                        grid[i01], atlasUV(sprite, u0, v1), normals[i01],
                        grid[i11], atlasUV(sprite, u1, v1), normals[i11],
                        grid[i10], atlasUV(sprite, u1, v0), normals[i10]
                ));
            }
        }
    }

    /** Smooth-shaded normals from all adjacent quads average */
    private static float[][] computeSmoothNormals(float[][] grid) {
        // Sums the unit normals of the cells touching each vertex (four inside, two on a border,
        // one at a corner) and normalises the sum. With getFaceCorners' layout a flat UP grid
        // gives u = +x and v = +z, and +z × +x = +y, so normals point out of the cube.
        float[][] normals = new float[GRID_SIZE * GRID_SIZE][3];
        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                int idx = j * GRID_SIZE + i;
                float nx = 0, ny = 0, nz = 0;
                int count = 0;
                if (i < MAX_IDX && j < MAX_IDX) {
                    float[] n = quadNormal(grid[idx], grid[idx+1], grid[idx+GRID_SIZE+1], grid[idx+GRID_SIZE]);
                    nx += n[0]; ny += n[1]; nz += n[2]; count++;
                }
                if (i > 0 && j < MAX_IDX) {
                    float[] n = quadNormal(grid[idx-1], grid[idx], grid[idx+GRID_SIZE], grid[idx+GRID_SIZE-1]);
                    nx += n[0]; ny += n[1]; nz += n[2]; count++;
                }
                if (i > 0 && j > 0) {
                    float[] n = quadNormal(grid[idx-GRID_SIZE-1], grid[idx-GRID_SIZE], grid[idx], grid[idx-1]);
                    nx += n[0]; ny += n[1]; nz += n[2]; count++;
                }
                if (i < MAX_IDX && j > 0) {
                    float[] n = quadNormal(grid[idx-GRID_SIZE], grid[idx-GRID_SIZE+1], grid[idx+1], grid[idx]);
                    nx += n[0]; ny += n[1]; nz += n[2]; count++;
                }
                if (count > 0) {
                    float len = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
                    // Opposite cell normals can cancel to a near-zero sum; the vertex then falls
                    // back to straight up.
                    normals[idx] = len > 1e-6f ? new float[]{nx/len, ny/len, nz/len}
                                               : new float[]{0, 1, 0};
                } else {
                    normals[idx] = new float[]{0, 1, 0};
                }
            }
        }
        return normals;
    }

    // ===================== Helpers =====================

    private static TextureAtlasSprite getFaceSprite(BlockState state, Direction face) {
        try {
            // The seed depends only on the state's hash and the face, so repeated builds for one
            // state get the same random sequence from getQuads.
            long seed = state.hashCode() * 31L + face.ordinal();
            RandomSource rand = RandomSource.create(seed);
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            List<BakedQuad> faceQuads = model.getQuads(state, face, rand);
            if (!faceQuads.isEmpty()) return faceQuads.get(0).getSprite();
            // Recreated from the same seed so the unculled query starts from the same random state
            // as the face query.
            rand = RandomSource.create(seed);
            List<BakedQuad> nullQuads = model.getQuads(state, null, rand);
            for (BakedQuad q : nullQuads)
                if (q.getDirection() == face) return q.getSprite();
            // Used when no quad, culled or unculled, belongs to this face.
            return model.getParticleIcon();
        } catch (Exception e) {
            // Any exception while reading the model falls back to the stone sprite from the block
            // atlas, so mesh building still gets a sprite.
            return Minecraft.getInstance()
                    .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.withDefaultNamespace("block/stone"));
        }
    }

    /**
     * Corner 0 → 1 gives a face's u axis and 0 → 3 its v axis; on side faces corner 0 is at y = 1,
     * so v grows downward. The grid indices in averageEdgeDisplacements and averageCorners are
     * written for this layout.
     */
    private static float[][] getFaceCorners(Direction face) {
        return switch (face) {
            case NORTH -> new float[][]{{1,1,0},{0,1,0},{0,0,0},{1,0,0}};
            case SOUTH -> new float[][]{{0,1,1},{1,1,1},{1,0,1},{0,0,1}};
            case EAST  -> new float[][]{{1,1,1},{1,1,0},{1,0,0},{1,0,1}};
            case WEST  -> new float[][]{{0,1,0},{0,1,1},{0,0,1},{0,0,0}};
            case UP    -> new float[][]{{0,1,0},{1,1,0},{1,1,1},{0,1,1}};
            case DOWN  -> new float[][]{{0,0,1},{1,0,1},{1,0,0},{0,0,0}};
        };
    }

    /**
     * Maps a 0–1 coordinate into the sprite's atlas rectangle; with U0 = 0.25, U1 = 0.3125 and u =
     * 0.5 the result is 0.28125.
     */
    private static float[] atlasUV(TextureAtlasSprite sprite, float u, float v) {
        return new float[]{sprite.getU0() + u*(sprite.getU1()-sprite.getU0()),
                           sprite.getV0() + v*(sprite.getV1()-sprite.getV0())};
    }

    /**
     * Only c0, c1 and c3 are used: the result is (c3 - c0) × (c1 - c0) normalised, or straight up
     * when that product is degenerate.
     */
    private static float[] quadNormal(float[] c0, float[] c1, float[] c2, float[] c3) {
        float ux=c1[0]-c0[0], uy=c1[1]-c0[1], uz=c1[2]-c0[2];
        float vx=c3[0]-c0[0], vy=c3[1]-c0[1], vz=c3[2]-c0[2];
        float nx=uz*vy-uy*vz, ny=ux*vz-uz*vx, nz=uy*vx-ux*vy;
        float len=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
        return len<1e-6f ? new float[]{0,1,0} : new float[]{nx/len,ny/len,nz/len};
    }
}
