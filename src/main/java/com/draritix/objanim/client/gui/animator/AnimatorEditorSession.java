/*
 * Holds the playback state of one animator editor: a model path, the selected activity, an
 * elapsed-seconds clock and a playing flag. Callers drive the clock by passing nanosecond
 * timestamps to advanceTime or advance on each frame. Setters and seeks move or reset the clock.
 * Changes made through the setters, seeks and toggles increment revision, but advancing time does
 * not. Frame numbers are worked out from the elapsed seconds when asked for, at 20 fps unless a
 * caller supplies its own rate.
 */
package com.draritix.objanim.client.gui.animator;

public final class AnimatorEditorSession {
    private String modelPath;
    private String activity;
    private double elapsedSeconds;
    private boolean playing;
    /**
     * Zero means there is no timing baseline, so the next advance while playing only records the
     * timestamp and adds no time.
     */
    private long lastAdvanceNanos;
    /**
     * Counter bumped by markDirty, so a view can redraw only when it differs from the last value
     * it saw.
     */
    private long revision;

    public AnimatorEditorSession(String modelPath, String activity) {
        this.modelPath = normalize(modelPath, "");
        this.activity = normalize(activity, "idle");
    }

    public String modelPath() { return modelPath; }
    public String activity() { return activity; }
    public double seconds() { return elapsedSeconds; }
    /**
     * Fixed 20 fps: for example, 1.5 s gives playhead 30.0 and frame 30.
     */
    public double playhead() { return elapsedSeconds * 20.0D; }
    public int frame() { return Math.max(0, (int) Math.floor(playhead())); }
    public boolean playing() { return playing; }
    public long revision() { return revision; }

    public void replaceAsset(String newModelPath) {
        String normalized = normalize(newModelPath, "");
        if (!normalized.equals(modelPath)) {
            modelPath = normalized;
            markDirty();
        }
    }

    public void setActivity(String newActivity) {
        String normalized = normalize(newActivity, "idle");
        if (!normalized.equals(activity)) {
            activity = normalized;
            // A newly selected activity always starts from the beginning.
            seekSeconds(0.0D);
            markDirty();
        }
    }

    public void setPlaying(boolean value, long nowNanos) {
        if (playing != value) {
            playing = value;
            markDirty();
        }
        lastAdvanceNanos = nowNanos;
    }

    public void togglePlaying(long nowNanos) {
        setPlaying(!playing, nowNanos);
    }

    public void seek(double frame, int totalFrames) {
        // Frames here are expressed at 20 frames per second.
        seekFrame(frame, 20.0D, totalFrames);
    }

    /**
     * The frame is clamped to [0, total-1] and then divided by the rate. For example, frame 50 at
     * 24 fps with 40 frames clamps to 39, which is 1.625 s. A total of zero or less seeks to 0,
     * and an invalid fps falls back to 20.
     */
    public void seekFrame(double frame, double fps, int totalFrames) {
        double safeFps = validFps(fps);
        int safeTotal = Math.max(0, totalFrames);
        if (safeTotal == 0) {
            seekSeconds(0.0D);
        } else {
            seekSeconds(clamp(frame, 0.0D, safeTotal - 1.0D) / safeFps);
        }
    }

    /**
     * Moves the activity clock to a time in seconds. Non-finite or negative values
     * are treated as zero, and the next advance restarts its frame timing.
     */
    public void seekSeconds(double seconds) {
        double before = elapsedSeconds;
        elapsedSeconds = Double.isFinite(seconds) ? Math.max(0.0D, seconds) : 0.0D;
        lastAdvanceNanos = 0L;
        // Moves smaller than the tolerance do not bump revision, but the timing baseline is still
        // cleared.
        if (Math.abs(before - elapsedSeconds) > 1.0E-6D) markDirty();
    }

    /**
     * While paused, the baseline keeps tracking now, so resuming never counts the paused time. A
     * timestamp that is equal to or earlier than the baseline only re-baselines.
     */
    public void advanceTime(long nowNanos) {
        if (!playing) {
            lastAdvanceNanos = nowNanos;
            return;
        }
        if (lastAdvanceNanos != 0L && nowNanos > lastAdvanceNanos) {
            // Cap long frame gaps so playback does not jump far ahead in one step.
            double elapsed = Math.min(0.25D, (nowNanos - lastAdvanceNanos) / 1_000_000_000.0D);
            lastAdvanceNanos = nowNanos;
            // With the cap, a 2 s stall adds only 0.25 s.
            elapsedSeconds += elapsed;
        } else {
            lastAdvanceNanos = nowNanos;
        }
    }

    /**
     * Looping wraps with a positive modulo; otherwise the value is held at the last frame. For
     * example, 2.5 s at 20 fps is raw 50: with 40 frames, looping gives 10 and not looping gives
     * 39.
     */
    public double frameAt(double fps, int totalFrames, boolean loop) {
        int safeTotal = Math.max(0, totalFrames);
        if (safeTotal == 0) return 0.0D;
        double raw = elapsedSeconds * validFps(fps);
        return loop ? positiveModulo(raw, safeTotal) : clamp(raw, 0.0D, safeTotal - 1.0D);
    }

    /**
     * Always uses looping and floors to a whole frame, so the result is in [0, total-1], or 0 when
     * there are no frames.
     */
    public int advance(long nowNanos, double fps, int totalFrames) {
        advanceTime(nowNanos);
        return Math.max(0, (int) Math.floor(frameAt(fps, totalFrames, true)));
    }

    public void markDirty() { revision++; }

    private static String normalize(String value, String fallback) {
        // Null or blank gives the fallback and anything else is trimmed, so " walk " and "walk"
        // compare equal in the setters.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Java's % keeps the dividend's sign, so -3 % 10 gives -3, which is shifted to 7.
     */
    private static double positiveModulo(double value, double modulus) {
        double result = value % modulus;
        return result < 0.0D ? result + modulus : result;
    }

    private static double validFps(double fps) {
        return Double.isFinite(fps) && fps > 0.0D ? fps : 20.0D;
    }
}
