/*
 * Calls ViewportFitScale.calculate for a unit cube, a very wide model, a half zoom and NaN input,
 * and checks that each result fits the viewport, applies the zoom once and stays finite. The first
 * failure throws an AssertionError.
 */
package com.draritix.objanim.client.gui.animator;

/** Protects the isometric fit scale from double application of zoom and the old 0.2 * 30 inflation. */
public final class ViewportFitScaleSelfTest {
    private ViewportFitScaleSelfTest() {
    }

    public static void main(String[] arguments) {
        final float unitScale = ViewportFitScale.calculate(600, 360, 1.0f, 1.0f, 1.0f, 1.0f, 0.1f, 10.0f);
        // The height axis limits here, so the projected diagonal must equal 360 × 0.85 = 306.
        final float unitProjected = (float) Math.hypot(1.0, 1.0) * unitScale;
        require(close(unitProjected, 306.0f), "unit cube did not fit the limiting viewport axis");
        require(unitScale < 300.0f, "unit cube retained the old 0.2 * 30 scale inflation");

        // X = 100 gives a projected width of about 100.005, which must fit 420 × 0.85 = 357, plus
        // a small tolerance.
        final float hostileScale = ViewportFitScale.calculate(420, 300, 100.0f, 2.0f, 1.0f, 1.0f, 0.1f, 10.0f);
        require((float) Math.hypot(100.0, 1.0) * hostileScale <= 357.01f, "large model is still clipped after Fit");

        final float zoomedScale = ViewportFitScale.calculate(600, 360, 1.0f, 1.0f, 1.0f, 0.5f, 0.1f, 10.0f);
        require(close(zoomedScale, unitScale * 0.5f), "user zoom was not applied once");

        // NaN bounds take the fallback, 43.2 for 600x360, and the NaN zoom becomes 1.0.
        final float invalidScale = ViewportFitScale.calculate(600, 360, Float.NaN, 1.0f, 1.0f, Float.NaN, 0.1f, 10.0f);
        require(Float.isFinite(invalidScale) && invalidScale > 0.0f, "invalid bounds produced a non-finite viewport scale");
        System.out.println("ViewportFitScaleSelfTest: OK");
    }

    private static boolean close(float left, float right) {
        return Math.abs(left - right) <= 0.001f;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
