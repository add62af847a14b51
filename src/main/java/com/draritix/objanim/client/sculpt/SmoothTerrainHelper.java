package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Density field evaluation and legacy blocky mesh helpers for Surface Nets.
 */
public final class SmoothTerrainHelper {

    /**
     * Corner densities at or above this value count as inside the surface.
     */
    public static final float ISOLEVEL = 0.5f;
    private static final float HELPER_GAUSSIAN_SIGMA = 0.75f;

    private SmoothTerrainHelper() {}

    // 8 corners of a unit cube ---------------------------------------------------------------

    private static final int[][] CORNER_OFFSETS = {
            {0, 0, 0}, // 0: min, min, min
            {1, 0, 0}, // 1: max, min, min
            {1, 0, 1}, // 2: max, min, max
            {0, 0, 1}, // 3: min, min, max
            {0, 1, 0}, // 4: min, max, min
            {1, 1, 0}, // 5: max, max, min
            {1, 1, 1}, // 6: max, max, max
            {0, 1, 1}  // 7: min, max, max
    };

    /**
     * Global flag set from config: smooth ALL non-air blocks.
     */
    public static volatile boolean smoothAllBlocks = false;

    /**
     * Global flag set from config: auto-smooth any opaque full block.
     */
    public static volatile boolean autoSmoothOpaqueBlocks = false;

    /**
     * Returns true if the given block should use the smooth pipeline.
     */
    public static boolean shouldUseSmooth(BlockGetter level, BlockPos pos, BlockState state) {
        // With smoothAllBlocks set, only air is excluded, and the whitelist is never consulted.
        if (smoothAllBlocks) {
            return !state.isAir();
        }
        return isSmoothable(state);
    }

    // ==============================================================================================
    // Smoothable-only (binary) evaluation — base blocks only
    // ==============================================================================================

    /**
     * Returns true if this block state counts as solid in smoothable-only (binary) evaluation.
     *
     * Includes:
     *   - Any non-air block when smoothAllBlocks is set
     *   - SculptedBlock and ShovelSculptedBlock instances
     *   - Config-whitelisted blocks and fluids
     *   - Full opaque blocks when autoSmoothOpaqueBlocks is set
     *
     * Air and null are never smoothable.
     */
    public static boolean isSmoothable(BlockState state) {
        if (state == null) return false;
        // Air is never smoothable
        if (state.isAir()) return false;
        if (smoothAllBlocks) {
            return true;
        }
        if (isWhitelistedBaseBlock(state)) {
            return true;
        }
        if (autoSmoothOpaqueBlocks && isFullOpaqueBlock(state)) {
            return true;
        }
        return false;
    }

    /**
     * A conservative "solid cube" predicate for base blocks like stone/dirt.
     * Intentionally excludes flora and non-cube families.
     */
    private static boolean isFullOpaqueBlock(BlockState state) {
        // Blocks with block entities and the listed technical blocks are excluded even when they
        // occlude, so enabling auto-smooth never hides them.
        if (state == null || state.isAir()) return false;
        // For our purposes, only blocks that occlude and have no block entity.
        if (!state.canOcclude()) return false;
        if (state.hasBlockEntity()) return false;
        // Exclude special-case functional blocks.
        if (state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.LIGHT)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the block is part of the smooth system's whitelist:
     * sculpted blocks or config-listed base blocks or fluids.
     */
    public static boolean isWhitelistedBaseBlock(BlockState state) {
        if (state == null) return false;
        return (state.getBlock() instanceof SculptedBlock)
                || (state.getBlock() instanceof ShovelSculptedBlock)
                || SmoothTerrainConfigManager.isWhitelistedBlock(state)
                || SmoothTerrainConfigManager.isWhitelistedFluid(state.getFluidState());
    }

    /**
     * Returns true if this block state should have its model visibly hidden in the world.
     * Sculpted terrain and every anchor belonging to a snow overlay are data-driven; their
     * surviving contribution is the Surface Net itself, not a second vanilla model.
     * Non-smooth blocks only become hidden when they are explicitly whitelisted or when
     * auto-smooth opaque anchors are enabled.
     * Air is never hidden.
     */
    public static boolean shouldHideOriginalBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        // Snow overlay anchors are hidden first, before any smoothing flag is consulted.
        if (SurfaceNetDensityField.isVisualSnowOverlay(state)) return true;

        // Sculpted blocks are always hidden — they have their own mesh
        if (state.getBlock() instanceof SculptedBlock
                || state.getBlock() instanceof ShovelSculptedBlock) return true;

        // When smoothing all blocks, hide every non-air block
        if (smoothAllBlocks) return true;

        // Hide config-listed blocks or opaque autosmooth anchors
        boolean isBlockWhitelisted = SmoothTerrainConfigManager.isWhitelistedBlock(state);
        boolean isFluidWhitelisted = SmoothTerrainConfigManager.isWhitelistedFluid(state.getFluidState());
        if (isBlockWhitelisted) return true;
        if (autoSmoothOpaqueBlocks && isFullOpaqueBlock(state)) return true;

        // Hide water/lava blocks if their fluid is whitelisted
        if (isFluidWhitelisted) {
            // Only the water and lava blocks themselves are hidden by a whitelisted fluid; other
            // blocks that merely carry that fluid state are not.
            if (state.getBlock() == Blocks.WATER || state.getBlock() == Blocks.LAVA) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if this state is something the smooth pipeline can interpret when filtering
     * neighbor blocks in per-corner evaluation.
     */
    public static boolean isSmoothableOrAir(BlockState state) {
        // Unlike isSmoothable, this does not accept a null state.
        return state.isAir() || isSmoothable(state);
    }

    // ==============================================================================================
    // Density field
    // ==============================================================================================

    /**
     * Sample the density at each of the 8 cube corners from the neighborhood.
     * Each corner's density combines the 8 blocks surrounding that corner
     * (see {@link #sampleCornerDensity}).
     */
    public static float[] sampleDensities(BlockGetter level, BlockPos pos) {
        float[] densities = new float[8];
        for (int i = 0; i < 8; i++) {
            int[] off = CORNER_OFFSETS[i];
            densities[i] = sampleCornerDensity(level, pos, off[0], off[1], off[2]);
        }
        return densities;
    }

    /**
     * Calculate density at a corner using Gaussian distance-weighted contribution
     * from the 8 surrounding blocks (cornerX-1..cornerX, cornerY-1..cornerY, cornerZ-1..cornerZ).
     */
    private static float sampleCornerDensity(BlockGetter level, BlockPos cell,
                                             int cornerX, int cornerY, int cornerZ) {
        // With sigma 0.75 this is 2 * 0.75 * 0.75 = 1.125.
        float twoSigmaSq = 2f * HELPER_GAUSSIAN_SIGMA * HELPER_GAUSSIAN_SIGMA;
        float emptyProbability = 1f;

        for (int ox = -1; ox <= 0; ox++) {
            for (int oy = -1; oy <= 0; oy++) {
                for (int oz = -1; oz <= 0; oz++) {
                    BlockPos samplePos = cell.offset(cornerX + ox, cornerY + oy, cornerZ + oz);
                    BlockState neighbor = level.getBlockState(samplePos);
                    // A visual snow overlay never counts as solid, even when smoothAllBlocks is
                    // set.
                    boolean isSolid = !SurfaceNetDensityField.isVisualSnowOverlay(level, samplePos, neighbor)
                            && (smoothAllBlocks ? !neighbor.isAir() : isSmoothable(neighbor));
                    if (isSolid) {
                        // Every one of the 8 neighbours is offset by ±0.5 on each axis, so distSq
                        // is always 0.75 and each solid block contributes exp(-0.75 / 1.125) ≈
                        // 0.513.
                        float cx = ox + 0.5f;
                        float cy = oy + 0.5f;
                        float cz = oz + 0.5f;
                        float distSq = cx * cx + cy * cy + cz * cz;
                        float contribution = (float) Math.exp(-distSq / twoSigmaSq);
                        // Solid neighbours combine as independent probabilities. With one solid,
                        // density is about 0.513, just above the isolevel; with two, it is 1 -
                        // 0.487² ≈ 0.763; with all eight, it is about 0.997.
                        emptyProbability *= (1.0f - Math.max(0.0f, Math.min(1.0f, contribution)));
                    }
                }
            }
        }

        // An all-empty neighbourhood gives exactly 0.
        return Math.max(0f, Math.min(1f, 1f - emptyProbability));
    }

    /**
     * Apply pushpull displacement values to corner densities.
     * For each face with a displacement grid, average the displacement values
     * and subtract half of it from the density of the 4 corners on that face.
     */
    public static float[] applyDisplacements(float[] baseDensities,
                                             Map<Direction, float[]> displacements,
                                             int gridSize) {
        // The input array is left unchanged; only the copy is displaced.
        float[] result = new float[8];
        System.arraycopy(baseDensities, 0, result, 0, 8);

        for (Direction face : Direction.values()) {
            float[] disp = displacements.get(face);
            // Faces without a grid are skipped. A present grid must be non-empty, since an empty
            // one divides 0 by 0 and gives NaN.
            if (disp == null) continue;

            // Average the displacement grid values
            float avgDisp = 0f;
            for (float d : disp) avgDisp += d;
            avgDisp /= disp.length;

            // Subtract from the 4 corners on this face
            int[] corners = getCornersForFace(face);
            for (int c : corners) {
                // A positive displacement lowers density and so pulls the surface inward. An
                // average of 0.4 lowers each of the four corners by 0.2, and a corner shared by
                // three displaced faces is lowered three times.
                result[c] -= avgDisp * 0.5f;
            }
        }

        return result;
    }

    /**
     * Indices follow CORNER_OFFSETS: DOWN and UP are the y = 0 and y = 1 corners, NORTH and SOUTH
     * are z = 0 and z = 1, and WEST and EAST are x = 0 and x = 1.
     */
    private static int[] getCornersForFace(Direction face) {
        return switch (face) {
            case DOWN  -> new int[]{0, 1, 2, 3};
            case UP    -> new int[]{4, 5, 6, 7};
            case NORTH -> new int[]{0, 1, 4, 5};
            case SOUTH -> new int[]{2, 3, 6, 7};
            case WEST  -> new int[]{0, 3, 4, 7};
            case EAST  -> new int[]{1, 2, 5, 6};
        };
    }

    // ==============================================================================================
    // Surface Nets mesh building
    // ==============================================================================================

    /**
     * Per-quad record with 4 vertices, each having position (x,y,z), UV (u,v), and normal (nx,ny,nz).
     */
    public record SmoothQuad(
            float[] p1, float[] uv1, float[] n1,
            float[] p2, float[] uv2, float[] n2,
            float[] p3, float[] uv3, float[] n3,
            float[] p4, float[] uv4, float[] n4
    ) {}

    /**
     * Build legacy mesh quads from the Surface Nets vertex of this cell.
     *
     * Up to 3 quads are emitted, one per axis whose edge from corner 0 crosses the isosurface;
     * all 4 vertices of each quad share the same surface vertex position.
     *
     * @param level Minecraft world
     * @param pos origin block position
     * @param originalState block state for texture sprite
     * @param displacements per-face displacement maps (e.g. from push/pull)
     * @param gridSize displacement grid size (currently unused)
     * @return list of quads with UV and normal data
     */
    public static List<SmoothQuad> buildSmoothMesh(BlockGetter level,
            BlockPos pos,
            BlockState originalState,
            Map<Direction, float[]> displacements,
            int gridSize) {
        float[] baseDensities = sampleDensities(level, pos);
        float[] densities = applyDisplacements(baseDensities, displacements, gridSize);
        float[] sv = SurfaceNets.computeSurfaceVertex(densities, ISOLEVEL);
        // A cell with no surface vertex yields no quads.
        if (sv == null) return List.of();

        TextureAtlasSprite sprite = getSprite(originalState);
        List<SmoothQuad> quads = new ArrayList<>();

        // Corners 1, 4 and 3 are corner 0's neighbours along x, y and z respectively, so each
        // comparison below tests one axis edge.
        boolean c0 = densities[0] >= ISOLEVEL;
        boolean c1 = densities[1] >= ISOLEVEL;
        boolean c3 = densities[3] >= ISOLEVEL;
        boolean c4 = densities[4] >= ISOLEVEL;

        // Surface Nets vertex and normal ---------------------------------------------------------
        float vx = sv[0], vy = sv[1], vz = sv[2];
        float nx = sv[3], ny = sv[4], nz = sv[5];

        // Only emit a quad where corner 0 is on a different side than its neighbor along that axis
        if (c0 != c1) {
            float[] p = {vx, vy, vz};
            // The vertex x and z become the UV; atlasUV clamps them to 0..1, so positions outside
            // the unit cell land on the sprite edge.
            float[] uv = atlasUV(sprite, vx, vz);
            float[] n = {c0 ? -1f : 1f, 0f, 0f};
            quads.add(new SmoothQuad(p, uv, n, p, uv, n, p, uv, n, p, uv, n));
        }
        if (c0 != c4) {
            float[] p = {vx, vy, vz};
            float[] uv = atlasUV(sprite, vx, vz);
            float[] n = {0f, c0 ? -1f : 1f, 0f};
            quads.add(new SmoothQuad(p, uv, n, p, uv, n, p, uv, n, p, uv, n));
        }
        if (c0 != c3) {
            float[] p = {vx, vy, vz};
            float[] uv = atlasUV(sprite, vx, vz);
            float[] n = {0f, 0f, c0 ? -1f : 1f};
            quads.add(new SmoothQuad(p, uv, n, p, uv, n, p, uv, n, p, uv, n));
        }

        return quads;
    }

    // ==============================================================================================
    // UV helpers
    // ==============================================================================================

    private static TextureAtlasSprite getSprite(BlockState state) {
        // If the model lookup throws, the stone sprite is used so that quads always get a texture.
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            return model.getParticleIcon();
        } catch (Exception e) {
            Minecraft mc = Minecraft.getInstance();
            return mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(ResourceLocation.withDefaultNamespace("block/stone"));
        }
    }

    private static float[] atlasUV(TextureAtlasSprite sprite, float u, float v) {
        // Clamping keeps the result inside this sprite's region of the atlas; for example, u = 1.3
        // maps to getU1().
        u = Math.max(0f, Math.min(1f, u));
        v = Math.max(0f, Math.min(1f, v));
        return new float[]{
                sprite.getU0() + u * (sprite.getU1() - sprite.getU0()),
                sprite.getV0() + v * (sprite.getV1() - sprite.getV0())
        };
    }
}
