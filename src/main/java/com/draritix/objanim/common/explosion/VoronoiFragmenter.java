package com.draritix.objanim.common.explosion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generates random fragment configurations for block destruction.
 * Fragments are smaller cubes with procedurally varied texture UV offsets.
 */
public class VoronoiFragmenter {

    // Fragmentation settings
    private static final int MIN_FRAGMENTS = 6;
    private static final int MAX_FRAGMENTS = 12;
    private static final float MIN_FRAGMENT_SIZE = 0.15f;
    /**
     * With the 0.7 to 1.3 axis jitter an edge ranges from 0.105 to 0.455, so the offset span in
     * fragmentBlock always stays positive.
     */
    private static final float MAX_FRAGMENT_SIZE = 0.35f;

    /**
     * Data class for a fragment from block destruction.
     */
    public record FragmentData(
            float sizeX,
            float sizeY,
            float sizeZ,
            float offsetX,
            float offsetY,
            float offsetZ,
            float uvOffsetX,
            float uvOffsetY,
            int generation) {
        /** Calculate fragment volume for physics */
        public float volume() {
            return sizeX * sizeY * sizeZ;
        }

        /** Check if this fragment can be further subdivided */
        public boolean canSplit() {
            // Fragments created with generation 3 never split; fragmentBlockWithConfig relies on
            // this limit staying at 3.
            return generation < 3 && // Max 3 levels of subdivision
                    Math.min(Math.min(sizeX, sizeY), sizeZ) > 0.05f;
        }
    }

    /**
     * Fragment a block into smaller pieces with procedural texture variation.
     * Fragments are uniform-ish cubes to avoid pancake shapes.
     */
    public static List<FragmentData> fragmentBlock(BlockPos pos, BlockState state,
            float explosionPower, RandomSource random) {
        List<FragmentData> fragments = new ArrayList<>();

        // Scale fragment count based on explosion power
        int fragmentCount = MIN_FRAGMENTS + random.nextInt(MAX_FRAGMENTS - MIN_FRAGMENTS + 1);
        // The power factor is capped at 2, so min() can only lower the count: power 1 turns 10
        // fragments into 5, power 2 or more leaves it unchanged, and power 0 or less yields an
        // empty list.
        fragmentCount = Math.min(fragmentCount, (int) (fragmentCount * Math.min(explosionPower / 2.0f, 2.0f)));

        // Generate fragments - all as roughly uniform cubes with subtle UV variation
        for (int i = 0; i < fragmentCount; i++) {
            // Base size for this fragment (all dimensions similar)
            float baseSize = MIN_FRAGMENT_SIZE + random.nextFloat() * (MAX_FRAGMENT_SIZE - MIN_FRAGMENT_SIZE);

            // Add slight variation per axis (0.7x to 1.3x)
            float sizeX = baseSize * (0.7f + random.nextFloat() * 0.6f);
            float sizeY = baseSize * (0.7f + random.nextFloat() * 0.6f);
            float sizeZ = baseSize * (0.7f + random.nextFloat() * 0.6f);

            // Position within the block (random but not at edges)
            float margin = 0.1f;
            // Each offset lies within half of (1 - size - 0.2), so |offset| + size/2 never exceeds
            // 0.4; e.g. size 0.3 allows offsets up to ±0.25.
            float offsetX = (random.nextFloat() - 0.5f) * (1.0f - sizeX - margin * 2);
            float offsetY = (random.nextFloat() - 0.5f) * (1.0f - sizeY - margin * 2);
            float offsetZ = (random.nextFloat() - 0.5f) * (1.0f - sizeZ - margin * 2);

            // Procedural UV offset - samples from different parts of the texture
            float uvOffsetX = random.nextFloat() * 0.5f;
            float uvOffsetY = random.nextFloat() * 0.5f;

            fragments.add(new FragmentData(
                    sizeX, sizeY, sizeZ,
                    offsetX, offsetY, offsetZ,
                    uvOffsetX, uvOffsetY,
                    0 // Generation 0 (original fragment)
            ));
        }

        return fragments;
    }

    /**
     * Fragment a block using a specific per-block configuration.
     * Uses the config's min/max fragments, sizes, and split settings.
     */
    public static List<FragmentData> fragmentBlockWithConfig(BlockPos pos, BlockState state,
            FractalDebrisConfigManager.BlockDebrisConfig config,
            RandomSource random) {
        List<FragmentData> fragments = new ArrayList<>();

        // Use config values for fragment count
        int fragmentCount = config.minFragments;
        // When maxFragments is not above minFragments the count is exactly minFragments; the guard
        // also keeps the nextInt bound positive.
        if (config.maxFragments > config.minFragments) {
            fragmentCount += random.nextInt(config.maxFragments - config.minFragments + 1);
        }

        // Generate fragments using config size range
        for (int i = 0; i < fragmentCount; i++) {
            // Base size for this fragment using config values
            float baseSize = config.minSize + random.nextFloat() * (config.maxSize - config.minSize);

            // Add slight variation per axis
            float sizeX = baseSize * (0.7f + random.nextFloat() * 0.6f);
            float sizeY = baseSize * (0.7f + random.nextFloat() * 0.6f);
            float sizeZ = baseSize * (0.7f + random.nextFloat() * 0.6f);

            // Position within the block
            float margin = 0.1f;
            // Clamping size at 0.5 keeps the span at 0.3 or more for large configured sizes, but
            // such fragments can reach past 0.4: size 0.8 allows ±0.15, reaching 0.55.
            float offsetX = (random.nextFloat() - 0.5f) * (1.0f - Math.min(sizeX, 0.5f) - margin * 2);
            float offsetY = (random.nextFloat() - 0.5f) * (1.0f - Math.min(sizeY, 0.5f) - margin * 2);
            float offsetZ = (random.nextFloat() - 0.5f) * (1.0f - Math.min(sizeZ, 0.5f) - margin * 2);

            // Procedural UV offset
            float uvOffsetX = random.nextFloat() * 0.5f;
            float uvOffsetY = random.nextFloat() * 0.5f;

            // If not splitable, set generation so it won't split
            int generation = config.canSplit ? 0 : 3; // 3 = max generation = no split

            fragments.add(new FragmentData(
                    sizeX, sizeY, sizeZ,
                    offsetX, offsetY, offsetZ,
                    uvOffsetX, uvOffsetY,
                    generation));
        }

        return fragments;
    }

    /**
     * Subdivide a fragment into smaller pieces.
     */
    public static List<FragmentData> splitFragment(FragmentData parent, RandomSource random) {
        List<FragmentData> children = new ArrayList<>();

        // A fragment that cannot split yields an empty list, never null.
        if (!parent.canSplit()) {
            return children;
        }

        // Split into 2-4 children
        int numChildren = 2 + random.nextInt(3);

        for (int i = 0; i < numChildren; i++) {
            // Child size is smaller
            float sizeFactor = 0.4f + random.nextFloat() * 0.3f;
            // One factor for all three axes keeps the parent's proportions; each child's volume is
            // 0.064 to 0.343 of the parent's, and children may overlap.
            float childSizeX = parent.sizeX * sizeFactor;
            float childSizeY = parent.sizeY * sizeFactor;
            float childSizeZ = parent.sizeZ * sizeFactor;

            // Child position relative to parent
            float childOffsetX = (random.nextFloat() - 0.5f) * parent.sizeX * 0.5f;
            float childOffsetY = (random.nextFloat() - 0.5f) * parent.sizeY * 0.5f;
            float childOffsetZ = (random.nextFloat() - 0.5f) * parent.sizeZ * 0.5f;

            // Slightly offset UV from parent
            float uvOffsetX = parent.uvOffsetX + (random.nextFloat() - 0.5f) * 0.1f;
            // UV offsets drift by up to ±0.05 per split and are not clamped, so they can leave the
            // 0 to 0.5 range of generation 0.
            float uvOffsetY = parent.uvOffsetY + (random.nextFloat() - 0.5f) * 0.1f;

            children.add(new FragmentData(
                    childSizeX, childSizeY, childSizeZ,
                    childOffsetX, childOffsetY, childOffsetZ,
                    uvOffsetX, uvOffsetY,
                    parent.generation + 1));
        }

        return children;
    }

    /**
     * Simple 3D noise function for procedural effects.
     */
    public static float noise3D(float x, float y, float z, long seed) {
        int ix = floor(x);
        int iy = floor(y);
        int iz = floor(z);

        float fx = x - ix;
        float fy = y - iy;
        float fz = z - iz;

        // Smoothstep
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);

        // Hash neighbors
        float n000 = hash3(ix, iy, iz, seed);
        float n100 = hash3(ix + 1, iy, iz, seed);
        float n010 = hash3(ix, iy + 1, iz, seed);
        float n110 = hash3(ix + 1, iy + 1, iz, seed);
        float n001 = hash3(ix, iy, iz + 1, seed);
        float n101 = hash3(ix + 1, iy, iz + 1, seed);
        float n011 = hash3(ix, iy + 1, iz + 1, seed);
        float n111 = hash3(ix + 1, iy + 1, iz + 1, seed);

        // Trilinear interpolation
        float nx00 = lerp(n000, n100, fx);
        float nx10 = lerp(n010, n110, fx);
        float nx01 = lerp(n001, n101, fx);
        float nx11 = lerp(n011, n111, fx);

        float nxy0 = lerp(nx00, nx10, fy);
        float nxy1 = lerp(nx01, nx11, fy);

        return lerp(nxy0, nxy1, fz);
    }

    private static int floor(float x) {
        // Exact negative integers step one too low, e.g. -2.0 gives -3 with fraction 1; smoothstep
        // keeps 1, so the sample still equals the lattice value at -2.
        return x >= 0 ? (int) x : (int) x - 1;
    }

    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    private static float hash3(int x, int y, int z, long seed) {
        long h = seed;
        h ^= x * 374761393L;
        h ^= y * 668265263L;
        h ^= z * 2147483647L;
        // The shift binds tighter than ^, so this is (h >> 13) ^ h; long arithmetic wraps without
        // error.
        h = (h >> 13 ^ h) * 1274126177L;
        // Masking leaves 0 to 2^31-1, so the result is in [0, 1] and depends only on the inputs.
        return (h & 0x7FFFFFFF) / (float) 0x7FFFFFFF;
    }
}
