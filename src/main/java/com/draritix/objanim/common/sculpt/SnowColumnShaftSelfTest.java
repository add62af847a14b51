package com.draritix.objanim.common.sculpt;

/**
 * Pressing a body into a real snow column.
 *
 * <p>Headless checks that a body sinks into a snow column by a sensible amount, that the
 * sink responds smoothly to pressure, and that thin snow still takes footprints.</p>
 */
public final class SnowColumnShaftSelfTest {

    // Body tuning values pinned for these checks.
    private static final float BODY_TARGET_DEEP = 0.96F;
    /**
     * Must stay between surfaceHeight(1) = 0.25 and surfaceHeight(2) ≈ 0.357, as
     * checkBodyCavityThresholdMatchesCurve enforces.
     */
    private static final float BODY_CAVITY_START_THICKNESS = 0.31F;
    /**
     * With BODY_TARGET_DEEP at 0.96 this cap takes over above about 1.146 blocks of snow. A
     * 1-block column asks for 0.96, a 3-block column for 1.10.
     */
    private static final float BODY_MAX_SINK = 1.10F;

    private SnowColumnShaftSelfTest() {
    }

    /**
     * The first failing check throws AssertionError and the remaining checks do not run.
     */
    public static void main(String[] args) {
        checkDeepColumnSwallowsBody();
        checkShaftScalesWithColumnDepth();
        checkSingleCellIsNotOverPressed();
        checkThinSnowStillGetsFootprints();
        checkBodyCavityThresholdMatchesCurve();
        checkAdjacentShaftsMeetAtTheSameLevel();
        checkShaftDepthIsContinuousInPressure();
        checkSinkRequestRoundTrips();
        checkShovelCanStillCarveWholeStack();
        System.out.println("SnowColumnShaftSelfTest: OK");
    }

    private static void checkAdjacentShaftsMeetAtTheSameLevel() {
        // Shaft roofs of columns half a block apart in depth must not step by more than
        // half a block.
        float previousRoof = Float.NaN;
        // Steps of 0.5 are exact in binary floating point, so the loop visits 1.5 to 5.0 with no
        // drift.
        for (float depth = 1.5F; depth <= 5.0F; depth += 0.5F) {
            float shaft = shaftDepth(depth, 8);
            float roof = depth - shaft;
            if (!Float.isNaN(previousRoof)) {
                float step = Math.abs(roof - previousRoof);
                // The 0.0001 slack lets an exact half-block step pass despite rounding.
                require(step <= 0.5001F,
                        "trail floors step by " + step + " blocks between column depths "
                                + "half a block apart; that is a cliff at the join, not a slope");
            }
            previousRoof = roof;
        }
    }

    private static void checkShaftDepthIsContinuousInPressure() {
        // Sink depth must grow monotonically and linearly with stored compression.
        float depth = 3.0F;
        float maximum = SnowCompressionMath.maxCompression(8);
        int steps = 64;
        // Each loop step raises stored compression by exactly this amount.
        float pressureStep = maximum / steps;

        float previous = SnowOverlayMath.effectiveCompression(8, depth, 0.0F);
        float firstDelta = Float.NaN;
        for (int i = 1; i <= steps; i++) {
            float stored = maximum * i / steps;
            float sink = SnowOverlayMath.effectiveCompression(8, depth, stored);
            float delta = sink - previous;
            require(delta >= -1.0e-6F, "shaft depth is not monotonic in applied pressure");
            if (Float.isNaN(firstDelta)) {
                firstDelta = delta;
            } else {
                require(Math.abs(delta - firstDelta) < 1.0e-4F,
                        "shaft depth is not linear in pressure: step " + i + " moved " + delta
                                + " against " + firstDelta + " earlier. A changing slope puts a "
                                + "visible edge between two footfalls");
            }
            previous = sink;
        }
        // The slope spreads the same pressure over the column's accumulated depth.
        float accumulatedFill = depth - SnowCompressionMath.surfaceHeight(8);
        // Worked example: maxCompression(8) = 0.90 and surfaceHeight(8) = 1.0. At depth 3 the fill
        // is 2.0 and the slope is 0.0140625 × (1 + 2.0 / 0.90) = 0.0453125 per step. Full pressure
        // therefore sinks 0.90 + 2.0 = 2.9 blocks.
        float expectedSlope = pressureStep * (1.0F + accumulatedFill / maximum);
        require(Math.abs(firstDelta - expectedSlope) < 1.0e-4F,
                "pressure response is " + firstDelta + " per step, expected " + expectedSlope
                        + "; effectiveCompression no longer spreads pressure across the column");
    }

    private static void checkDeepColumnSwallowsBody() {
        // A body in a deep column must sink noticeably, but not through most of the stack.
        float sink = shaftDepth(3.0F, 8);
        // At 3 blocks the request is min(1.10, 2.88) = 1.10, so the realised sink should land near
        // 1.10.
        require(sink > 0.8F,
                "a body in a 3-block snow column only sinks " + sink + " blocks; deep snow "
                        + "should give way underfoot");
        require(sink < 2.0F,
                "a body in a 3-block column sank " + sink + " blocks, taking the roof with it; "
                        + "stacked blocks are substance, not support-pocket fill");
    }

    private static void checkShaftScalesWithColumnDepth() {
        // The same body on progressively deeper snow always leaves more standing above
        // its head.
        float previousRoof = -1.0F;
        for (float depth = 1.0F; depth <= 5.0F; depth += 0.5F) {
            float sink = shaftDepth(depth, 8);
            // The small tolerance absorbs float error when the request equals the full thickness.
            require(sink <= depth + 1.0e-4F,
                    "the shaft at depth " + depth + " sank " + sink + " blocks, deeper than "
                            + "the snow is thick");
            float roof = depth - sink;
            // Strictly greater: two depths that leave the same roof fail the check.
            require(roof > previousRoof,
                    "the remaining snow above a body stopped growing with the column at "
                            + "depth " + depth + "; deeper snow must leave more standing");
            previousRoof = roof;
        }
    }

    private static void checkSingleCellIsNotOverPressed() {
        // A single block under a full body sinks more than half, but never completely.
        float sink = shaftDepth(1.0F, 8);
        require(sink < 1.0F, "a single snow block was pressed completely away");
        require(sink > 0.5F, "a single snow block barely dents under a full body");
    }

    private static void checkThinSnowStillGetsFootprints() {
        // One to three layers must still leave room for footprints.
        for (int layers = 1; layers <= 3; layers++) {
            // One layer gives 0.25 − 0.015625 = 0.234375, only just above the 0.2 floor. More
            // layers give more budget.
            float budget = SnowCompressionMath.maxCompression(layers);
            require(budget > 0.2F,
                    "layer " + layers + " has only " + budget + " blocks of footprint budget; "
                            + "tracks will not read");
        }
    }

    private static void checkBodyCavityThresholdMatchesCurve() {
        // The body cavity threshold lies between the one-layer and two-layer surface heights.
        require(BODY_CAVITY_START_THICKNESS
                        > SnowCompressionMath.surfaceHeight(1),
                "the body cavity now triggers on a single layer; a dusting should only take "
                        + "boot prints");
        require(BODY_CAVITY_START_THICKNESS
                        < SnowCompressionMath.surfaceHeight(2),
                "the body cavity threshold sits above two layers; wading through real snow "
                        + "would never press a body cavity");
    }

    /** Returns how far a body sinks into a column of the given thickness. */
    private static float shaftDepth(float restingThickness, int topLayers) {
        // Request the target sink, then realise it through the effective compression.
        float desiredSink = Math.min(BODY_MAX_SINK, restingThickness * BODY_TARGET_DEEP);
        // Returns the realised sink, not the request, so the checks also see any saturation.
        float stored = SnowOverlayMath.storedCompressionForSink(
                topLayers, restingThickness, desiredSink);
        return SnowOverlayMath.effectiveCompression(topLayers, restingThickness, stored);
    }

    /**
     * Reachable sink requests must round-trip through {@code storedCompressionForSink} and
     * {@code effectiveCompression}; larger requests must saturate at the reachable sink.
     */
    private static void checkSinkRequestRoundTrips() {
        for (float depth = 0.5F; depth <= 5.0F; depth += 0.25F) {
            // The sink at full stored compression is the most any request can reach on this
            // column.
            float reachable = SnowOverlayMath.effectiveCompression(
                    8, depth, SnowCompressionMath.maxCompression(8));
            // Requests stop below both the column depth and 1.5 blocks.
            for (float wanted = 0.05F; wanted < Math.min(depth, 1.5F); wanted += 0.05F) {
                float stored = SnowOverlayMath.storedCompressionForSink(8, depth, wanted);
                float actual = SnowOverlayMath.effectiveCompression(8, depth, stored);
                if (wanted <= reachable) {
                    require(Math.abs(actual - wanted) < 1.0e-3F,
                            "asked for a " + wanted + " block sink on a " + depth
                                    + " block column and got " + actual);
                } else {
                    // Past the reachable sink, the result must clamp to it from both sides within
                    // 0.001.
                    require(actual <= reachable + 1.0e-3F,
                            "an over-large request on a " + depth + " block column returned "
                                    + actual + ", past the reachable " + reachable);
                    require(actual > reachable - 1.0e-3F,
                            "an over-large request on a " + depth
                                    + " block column returned " + actual
                                    + " instead of saturating at " + reachable);
                }
            }
        }
    }

    private static void checkShovelCanStillCarveWholeStack() {
        // Full compression on a single-layer top must carve nearly the whole stack.
        float depth = 2.125F;
        float full = SnowCompressionMath.maxCompression(1);
        float carved = SnowOverlayMath.effectiveColumnCompression(1, depth, full);
        require(carved > depth - 0.1F,
                "full-pressure compression only removed " + carved + " of a " + depth
                        + " block stack; the shovel can no longer clear stacked snow");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
