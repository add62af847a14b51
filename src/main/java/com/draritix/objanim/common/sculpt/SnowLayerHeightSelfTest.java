package com.draritix.objanim.common.sculpt;

/**
 * Dependency-free checks of the layer → height contract.
 */
public final class SnowLayerHeightSelfTest {

    /** The old rest height of a single layer (1/8 block). */
    private static final float LEGACY_THIN_HEIGHT = 2f / 16f;

    /** Minimum compression budget needed for a footprint to be visible. */
    private static final float VISIBLE_TRACK_DEPTH = 0.18f;

    private SnowLayerHeightSelfTest() {
    }

    /**
     * Runs standalone with no test framework. The first failed check throws AssertionError and the
     * later checks are skipped.
     */
    public static void main(String[] args) {
        checkFullBlockIsExact();
        checkThinLayerIsThickEnoughToShowTracks();
        checkMonotonic();
        checkBounds();
        checkCompressionBudget();
        checkEncodingRoundTrip();
        checkVisibleHeightNeverCollapses();
        System.out.println("SnowLayerHeightSelfTest: OK");
    }

    /**
     * The full block and an undisturbed stack of 8 single layers are the same
     * shape and must therefore be at the same height, or a seam appears every
     * time snow reaches a full block.
     */
    private static void checkFullBlockIsExact() {
        // Exact float equality is deliberate; a near miss still leaves a seam.
        require(SnowCompressionMath.surfaceHeight(8) == 1f,
                "a full snow block is no longer exactly 1.0 high; every snow-to-block border will show a seam");
    }

    private static void checkThinLayerIsThickEnoughToShowTracks() {
        float thin = SnowCompressionMath.surfaceHeight(1);
        require(thin > LEGACY_THIN_HEIGHT,
                "layer 1 is back at or below the old 1/8; footprints will be invisible again");

        float budget = SnowCompressionMath.maxCompression(1);
        require(budget >= VISIBLE_TRACK_DEPTH,
                "a footprint in single-layer snow can only sink " + budget
                        + " blocks, which is below the visibility threshold of "
                        + VISIBLE_TRACK_DEPTH);
    }

    private static void checkMonotonic() {
        // Starting at -1 lets layer 1 pass with any non-negative height.
        float previous = -1f;
        for (int layers = 1; layers <= 8; layers++) {
            float height = SnowCompressionMath.surfaceHeight(layers);
            require(height > previous,
                    "snow height is not strictly increasing at layer " + layers);
            previous = height;
        }
    }

    private static void checkBounds() {
        require(SnowCompressionMath.surfaceHeight(-5)
                        == SnowCompressionMath.surfaceHeight(1),
                "a negative layer count does not clamp to the minimum");
        require(SnowCompressionMath.surfaceHeight(99)
                        == SnowCompressionMath.surfaceHeight(8),
                "an oversized layer count does not clamp to the maximum");
        // Layer 0 must clamp up like negative counts.
        require(SnowCompressionMath.surfaceHeight(0)
                        == SnowCompressionMath.surfaceHeight(1),
                "layer 0 does not clamp; the unused table slot would leak a zero height");
    }

    private static void checkCompressionBudget() {
        for (int layers = 1; layers <= 8; layers++) {
            float max = SnowCompressionMath.maxCompression(layers);
            require(max > 0f, "layer " + layers + " has no compression budget at all");
            // 0.9 is the storage ceiling every layer's budget must stay under.
            require(max <= 0.9f,
                    "layer " + layers + " exceeds the storage compression ceiling");
            require(max <= SnowCompressionMath.surfaceHeight(layers),
                    "layer " + layers + " can compress deeper than it is tall");
        }
    }

    /**
     * The byte must round-trip to within one and a half quantisation steps,
     * otherwise the surface floats above or sinks below the recorded hollow.
     */
    private static void checkEncodingRoundTrip() {
        for (int layers = 1; layers <= 8; layers++) {
            float max = SnowCompressionMath.maxCompression(layers);
            // One step is the budget split across the 255 byte codes. The 1.5-step tolerance
            // allows half a step of rounding plus float error.
            float step = max / 255f;
            // Seventeen evenly spaced samples, including both 0 and the full budget.
            for (int i = 0; i <= 16; i++) {
                float value = max * i / 16f;
                byte encoded = SnowCompressionMath.encodeCompression(layers, value);
                float decoded = SnowCompressionMath.decodeCompression(layers, encoded);
                require(Math.abs(decoded - value) <= step * 1.5f,
                        "compression round trip drifted at layer " + layers
                                + ": " + value + " -> " + decoded);
            }
        }
    }

    /** Even a maximally compressed thin layer must render a real box. */
    private static void checkVisibleHeightNeverCollapses() {
        for (int layers = 1; layers <= 8; layers++) {
            // Going past 0.9 checks that overshooting compression is clamped rather than
            // collapsing the box.
            for (float compression = 0f; compression <= 1.2f; compression += 0.05f) {
                float visible = SnowCompressionMath.visibleHeight(layers, compression);
                // 0.015625 is 1/64 block, the thinnest box allowed.
                require(visible >= 0.015625f,
                        "layer " + layers + " collapsed below the minimum visible thickness");
                // The 1e-6 slack absorbs float rounding when nothing is compressed.
                require(visible <= SnowCompressionMath.surfaceHeight(layers) + 1e-6f,
                        "layer " + layers + " is taller compressed than at rest");
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
