/*
 * Computes a viewport scale that makes a model's bounds fill 85% of the limiting screen axis in an
 * isometric-style projection. The projected width is the hypotenuse of X and Z, and the projected
 * height the hypotenuse of Y and Z. The fit is clamped and then multiplied once by the bounded
 * user zoom. A non-positive viewport, a NaN or negative dimension, or a non-finite fit falls back
 * to a scale based on viewport size.
 */
package com.draritix.objanim.client.gui.animator;

/**
 * Computes the viewport scale that fits a model's projected bounds, with the user zoom applied once.
 */
public final class ViewportFitScale {
    private static final float WIDTH_FILL = 0.85f;
    private static final float HEIGHT_FILL = 0.85f;
    private static final float MIN_SPAN = 0.0001f;
    private static final float MIN_SCALE = 0.00001f;
    private static final float MAX_SCALE = 1_000_000.0f;

    private ViewportFitScale() {
    }

    public static float calculate(int width, int height, float dimensionX, float dimensionY,
                                  float dimensionZ, float zoom, float minZoom, float maxZoom) {
        final float clampedZoom = boundedZoom(zoom, minZoom, maxZoom);
        if (width <= 0 || height <= 0
                || !validSpan(dimensionX) || !validSpan(dimensionY) || !validSpan(dimensionZ)) {
            return fallback(width, height) * clampedZoom;
        }

        // For a unit cube both spans are √2 ≈ 1.414. In a 600x360 viewport, 510 / 1.414 ≈ 360.6
        // and 306 / 1.414 ≈ 216.4, so the height limits the fit to about 216.4.
        final float worldWidth = (float) Math.hypot(Math.max(MIN_SPAN, dimensionX), Math.max(MIN_SPAN, dimensionZ));
        final float worldHeight = (float) Math.hypot(Math.max(MIN_SPAN, dimensionY), Math.max(MIN_SPAN, dimensionZ));
        float fit = Math.min(width * WIDTH_FILL / worldWidth, height * HEIGHT_FILL / worldHeight);
        if (!Float.isFinite(fit) || fit <= 0.0f) {
            fit = fallback(width, height);
        }
        fit = Math.max(MIN_SCALE, Math.min(MAX_SCALE, fit));
        return fit * clampedZoom;
    }

    private static boolean validSpan(float value) {
        return Float.isFinite(value) && value >= 0.0f;
    }

    private static float boundedZoom(float zoom, float configuredMinimum, float configuredMaximum) {
        // An invalid or non-positive minimum becomes 0.1. A maximum below the minimum collapses to
        // the minimum, which pins the zoom there. A NaN zoom is treated as 1.0.
        final float minimum = Float.isFinite(configuredMinimum) && configuredMinimum > 0.0f ? configuredMinimum : 0.1f;
        final float maximum = Float.isFinite(configuredMaximum) && configuredMaximum >= minimum ? configuredMaximum : minimum;
        final float requested = Float.isFinite(zoom) ? zoom : 1.0f;
        return Math.max(minimum, Math.min(maximum, requested));
    }

    private static float fallback(int width, int height) {
        // The fallback is 12% of the smaller side, clamped to 20..60: 360 gives 43.2.
        final int smaller = Math.max(1, Math.min(Math.max(1, width), Math.max(1, height)));
        return Math.max(20.0f, Math.min(60.0f, smaller * 0.12f));
    }
}
