package com.draritix.objanim.client.sculpt;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Procedural pixel-brush mask textures.
 *
 * Each brush is a 16x16 white image whose alpha channel holds the mask,
 * stored in a DynamicTexture, with a CPU-side opacity lookup for per-pixel
 * blend weight computation.
 */
public final class BrushMaskRegistry {

    private BrushMaskRegistry() {}

    /** Number of distinct brush masks available. */
    public static final int BRUSH_COUNT = 8;

    /** Size of each brush mask (NxN). */
    public static final int BRUSH_SIZE = 16;

    private static final NativeImage[] brushImages = new NativeImage[BRUSH_COUNT];
    private static final DynamicTexture[] brushTextures = new DynamicTexture[BRUSH_COUNT];
    private static final ResourceLocation[] brushLocations = new ResourceLocation[BRUSH_COUNT];

    // CPU-side opacity cache (0-255 per pixel)
    private static final int[][] brushOpacityCache = new int[BRUSH_COUNT][BRUSH_SIZE * BRUSH_SIZE];

    private static boolean initialized = false;

    /**
     * Initialize all brush mask textures. Does nothing if already initialized.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;

        // Needs a running client, since each mask is registered with its texture manager.
        TextureManager texManager = Minecraft.getInstance().getTextureManager();

        for (int i = 0; i < BRUSH_COUNT; i++) {
            // Every pixel is written below, so the image is not zero-filled first.
            brushImages[i] = new NativeImage(BRUSH_SIZE, BRUSH_SIZE, false);
            generateBrushPattern(brushImages[i], i);
            cacheBrushOpacity(brushImages[i], i);

            brushTextures[i] = new DynamicTexture(brushImages[i]);
            brushLocations[i] = texManager.register(
                "objanim/brush/mask_" + i,
                brushTextures[i]
            );
        }
    }

    /**
     * Generate a brush mask. Each brush has a distinct pattern, seeded by its index.
     */
    private static void generateBrushPattern(NativeImage img, int brushIndex) {
        // The fixed per-index seed makes each mask identical on every run. Only brushes 3 and 6
        // draw from it, and they draw in row-major order inside the disc. Changing the loop order
        // or the disc test changes those patterns.
        Random rng = new Random(brushIndex * 31337L);

        // Center and radius for this brush
        int cx = BRUSH_SIZE / 2;
        int cy = BRUSH_SIZE / 2;
        float maxDist = BRUSH_SIZE / 2f;

        for (int y = 0; y < BRUSH_SIZE; y++) {
            for (int x = 0; x < BRUSH_SIZE; x++) {
                int alpha = computeBrushAlpha(x, y, cx, cy, maxDist, brushIndex, rng);
                // White with alpha for mask
                int pixel = (alpha << 24) | 0xFFFFFF;
                img.setPixelRGBA(x, y, pixel);
            }
        }
    }

    /**
     * Compute alpha value for a brush pixel based on brush type.
     */
    private static int computeBrushAlpha(int x, int y, int cx, int cy, float maxDist,
                                          int brushIndex, Random rng) {
        float dx = x - cx;
        float dy = y - cy;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float normDist = dist / maxDist;

        return switch (brushIndex) {
            // Brush 0: Soft circle
            case 0 -> {
                if (normDist > 1.0f) yield 0;
                float falloff = 1.0f - (normDist * normDist);
                yield (int)(falloff * 180);
            }

            // Brush 1: Circle with steep falloff
            case 1 -> {
                if (normDist > 1.0f) yield 0;
                float falloff = (float) Math.pow(1.0f - normDist, 2.5);
                yield (int)(falloff * 200);
            }

            // Brush 2: Ring / donut
            case 2 -> {
                if (normDist > 1.0f) yield 0;
                if (normDist < 0.3f) yield 0;
                // The ring peaks at 0.65 and reaches zero about 0.33 either side. At the 0.3 inner
                // cut, 1 - 0.35 * 3 = -0.05, which Math.max clamps to 0.
                float ringFalloff = 1.0f - Math.abs(normDist - 0.65f) * 3.0f;
                yield Math.max(0, (int)(ringFalloff * 160));
            }

            // Brush 3: Random noise cloud
            case 3 -> {
                if (normDist > 1.0f) yield 0;
                float noise = rng.nextFloat();
                float base = 1.0f - normDist;
                yield (int)(base * noise * 220);
            }

            // Brush 4: Checkerboard with density
            case 4 -> {
                if (normDist > 1.0f) yield 0;
                boolean checker = ((x + y) & 1) == 0;
                float base = 1.0f - normDist * normDist;
                yield checker ? (int)(base * 200) : (int)(base * 80);
            }

            // Brush 5: Radial stripes
            case 5 -> {
                if (normDist > 1.0f) yield 0;
                float angle = (float) Math.atan2(dy, dx);
                // sin(6θ) gives six stripes around the centre, shifted from -1..1 into 0..1.
                float radial = (float) (Math.sin(angle * 6.0f) * 0.5 + 0.5);
                float base = 1.0f - normDist;
                yield (int)(base * radial * 180);
            }

            // Brush 6: Sine/cosine wave pattern with random noise
            case 6 -> {
                if (normDist > 1.0f) yield 0;
                float noise1 = (float) Math.sin(x * 0.8f) * (float) Math.cos(y * 0.8f);
                float noise2 = rng.nextFloat() * 0.3f;
                float base = 1.0f - normDist;
                // noise1 lies in -1..1 and noise2 in 0..0.3, so the multiplier stays between 0.2
                // and 1.1. Alpha therefore stays between 0 and 176.
                yield (int)(base * (0.5f + noise1 * 0.3f + noise2) * 160);
            }

            // Brush 7: Half-tone
            case 7 -> {
                if (normDist > 1.0f) yield 0;
                // Ordered dithering pattern
                int dotPattern = (x / 2 + y / 2) % 3;
                float base = 1.0f - normDist * normDist;
                float mult = dotPattern == 0 ? 1.0f : (dotPattern == 1 ? 0.5f : 0.2f);
                yield (int)(base * mult * 200);
            }

            default -> 0;
        };
    }

    /**
     * Cache the opacity values for CPU-side lookup.
     */
    private static void cacheBrushOpacity(NativeImage img, int brushIndex) {
        for (int y = 0; y < BRUSH_SIZE; y++) {
            for (int x = 0; x < BRUSH_SIZE; x++) {
                int pixel = img.getPixelRGBA(x, y);
                // The mask and 0xFF undo sign extension from the shift, since high alpha makes the
                // pixel negative.
                int alpha = (pixel >> 24) & 0xFF;
                brushOpacityCache[brushIndex][y * BRUSH_SIZE + x] = alpha;
            }
        }
    }

    /**
     * Get the opacity value (0-255) for a specific UV position in a brush mask.
     *
     * @param brushIndex The brush mask index (0 to BRUSH_COUNT-1)
     * @param u UV x coordinate (0-1, wrapping)
     * @param v UV y coordinate (0-1, wrapping)
     * @return Opacity 0-255
     */
    public static int getOpacity(int brushIndex, float u, float v) {
        // Wrap UV to brush resolution
        int px = (int)(u * BRUSH_SIZE) & (BRUSH_SIZE - 1);
        int py = (int)(v * BRUSH_SIZE) & (BRUSH_SIZE - 1);
        return getOpacity(brushIndex, px, py);
    }

    /**
     * Get the opacity value (0-255) for a specific pixel in a brush mask.
     *
     * @param brushIndex The brush mask index
     * @param x Pixel x (wrapped to 0 to BRUSH_SIZE-1)
     * @param y Pixel y (wrapped to 0 to BRUSH_SIZE-1)
     * @return Opacity 0-255, or 0 for an invalid brush index
     */
    public static int getOpacity(int brushIndex, int x, int y) {
        // This never triggers initialisation. Before initialize, or after cleanup, the cache still
        // holds its last contents, which are zeros if it was never filled.
        if (brushIndex < 0 || brushIndex >= BRUSH_COUNT) return 0;
        int px = x & (BRUSH_SIZE - 1);
        int py = y & (BRUSH_SIZE - 1);
        return brushOpacityCache[brushIndex][py * BRUSH_SIZE + px];
    }

    /**
     * Get the opacity as a float (0-1) for blending computation.
     *
     * @param brushIndex The brush mask index
     * @param u UV x coordinate (0-1)
     * @param v UV y coordinate (0-1)
     * @return Opacity as float 0-1
     */
    public static float getOpacityNormalized(int brushIndex, float u, float v) {
        return getOpacity(brushIndex, u, v) / 255.0f;
    }

    /**
     * Get the ResourceLocation for a brush mask texture, initializing the masks if needed.
     */
    public static ResourceLocation getBrushLocation(int brushIndex) {
        // Initialisation is lazy here, unlike getOpacity. An out-of-range index returns null.
        if (!initialized) initialize();
        if (brushIndex < 0 || brushIndex >= BRUSH_COUNT) return null;
        return brushLocations[brushIndex];
    }

    /**
     * Select a brush index based on world position.
     * Creates a varied but consistent pattern across the terrain.
     *
     * @param worldX Block world X
     * @param worldY Block world Y
     * @param worldZ Block world Z
     * @return Brush index 0-7
     */
    public static int selectBrushForPosition(int worldX, int worldY, int worldZ) {
        // Hash-based selection for deterministic randomness
        int hash = (worldX * 73856093) ^ (worldY * 19349663) ^ (worldZ * 83492791);
        return Math.abs(hash) % BRUSH_COUNT;
    }

    /**
     * Select a brush for a specific position and layer.
     * Different layers get different brush patterns to break uniformity.
     *
     * @param worldX Block world X
     * @param worldY Block world Y
     * @param worldZ Block world Z
     * @param layer Extra value mixed into the hash
     * @return Brush index 0-7
     */
    public static int selectBrushForPositionVaried(int worldX, int worldY, int worldZ, int layer) {
        int hash = (worldX * 73856093) ^ (worldY * 19349663) ^ (worldZ * 83492791) ^ (layer * 48611);
        return Math.abs(hash) % BRUSH_COUNT;
    }

    /**
     * Cleanup brush textures.
     */
    public static void cleanup() {
        // Clearing the flag lets a later getBrushLocation build fresh textures. The opacity cache
        // is left as it was.
        for (int i = 0; i < BRUSH_COUNT; i++) {
            if (brushTextures[i] != null) {
                brushTextures[i].close();
                brushTextures[i] = null;
            }
            if (brushImages[i] != null) {
                brushImages[i].close();
                brushImages[i] = null;
            }
            brushLocations[i] = null;
        }
        initialized = false;
    }
}
