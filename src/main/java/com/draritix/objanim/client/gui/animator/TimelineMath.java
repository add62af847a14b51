/*
 * Maps timeline frames to pixel x positions and back, with frame 0 at x and the last frame at x +
 * width - 1, and picks a tick stride for the frame labels.
 */
package com.draritix.objanim.client.gui.animator;

/** Pure frame/pixel conversions used by the timeline and its tests. */
public final class TimelineMath {
    private TimelineMath() {
    }

    public static int xForFrame(int frame, int frameCount, int x, int width) {
        if (width <= 1 || frameCount <= 1) {
            return x;
        }
        final int clamped = Math.max(0, Math.min(frameCount - 1, frame));
        // With 11 frames and width 101, frame 5 lands at x + 50; frames outside the range clamp to
        // the ends.
        return x + (int) Math.round(clamped * (width - 1.0) / (frameCount - 1.0));
    }

    public static int frameForX(double mouseX, int x, int width, int frameCount) {
        if (width <= 1 || frameCount <= 0) {
            return 0;
        }
        // The ratio is clamped, so clicks past either end snap to the first or last frame. A
        // single frame always gives 0.
        final double ratio = Math.max(0.0, Math.min(1.0, (mouseX - x) / (width - 1.0)));
        return (int) Math.round(ratio * (frameCount - 1.0));
    }

    /** Chooses a frame stride whose ticks are at least minimumPixelSpacing apart. */
    public static int tickStep(int frameCount, int width, int minimumPixelSpacing) {
        if (frameCount <= 1 || width <= 0) {
            return 1;
        }
        // Width 300 with 50-pixel spacing allows 6 ticks, so 100 frames get a stride of ceil(100 /
        // 6) = 17.
        final int targetTicks = Math.max(1, width / Math.max(1, minimumPixelSpacing));
        return Math.max(1, (int) Math.ceil(frameCount / (double) targetTicks));
    }
}
