package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.animation.runtime.PlaybackClock;

/**
 * Converts an editor elapsed time into a bounded authored frame. With a known duration the frame stays
 * inside it; without one it is capped at {@link #MAX_EDITOR_FRAME}.
 */
public final class EditorPlayheadPolicy {
    /** Largest frame the editor will represent. */
    public static final int MAX_EDITOR_FRAME = 1_000_000;

    private EditorPlayheadPolicy() {}

    /**
     * NaN or negative seconds count as 0, and a non-finite or non-positive fps falls back to 20.
     * With no duration, the raw frame grows only up to MAX_EDITOR_FRAME.
     */
    public static int mappedFrame(double elapsedSeconds, double fps, int totalFrames, PlaybackClock.Mode mode) {
        double safeSeconds = Double.isFinite(elapsedSeconds) ? Math.max(0.0D, elapsedSeconds) : 0.0D;
        double safeFps = Double.isFinite(fps) && fps > 0.0D ? fps : 20.0D;
        double raw = safeSeconds * safeFps;
        // An overflowing product, such as a huge time times a huge fps, restarts at frame 0.
        if (!Double.isFinite(raw)) raw = 0.0D;
        int duration = Math.max(0, totalFrames);
        double mapped = duration > 0
                ? PlaybackClock.mapFrame(raw, duration, mode)
                : Math.min(raw, MAX_EDITOR_FRAME);
        return boundedFrame(mapped, duration);
    }

    public static int boundedFrame(double mappedFrame, int totalFrames) {
        double safeMapped = Double.isFinite(mappedFrame) ? Math.max(0.0D, mappedFrame) : 0.0D;
        int frame = (int) Math.floor(Math.min(MAX_EDITOR_FRAME, safeMapped));
        int duration = Math.max(0, totalFrames);
        // A duration of 12 allows frames 0 to 11. A duration of 0 allows frames up to
        // MAX_EDITOR_FRAME.
        int durationMaximum = duration > 0 ? Math.min(MAX_EDITOR_FRAME, duration - 1) : MAX_EDITOR_FRAME;
        return Math.max(0, Math.min(durationMaximum, frame));
    }
}
