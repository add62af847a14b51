/*
 * Static helpers that turn game ticks into animation frames. rawFrame gives an unbounded frame
 * position, and mapFrame folds it into the clip's range by play mode. quantizedBucket snaps a
 * mapped frame to an integer bucket, and finished reports when a ONCE clip has run past its end.
 */
package com.draritix.objanim.common.animation.runtime;

/**
 * Pure integer/float time mapping.
 */
public final class PlaybackClock {
    private PlaybackClock() {
    }

    public enum Mode { LOOP, ONCE, HOLD, PING_PONG }

    public static double rawFrame(double nowTick, double activityStartTick, float framesPerTick) {
        // Ticks before the start give frame 0, and a non-finite or non-positive rate falls back to
        // 1. Example: now 30, start 10, rate 0.5 gives 10.
        double elapsed = Math.max(0D, nowTick - activityStartTick);
        float finiteRate = Float.isFinite(framesPerTick) && framesPerTick > 0F ? framesPerTick : 1F;
        return elapsed * finiteRate;
    }

    public static double mapFrame(double rawFrame, int frameCount, Mode mode) {
        int count = Math.max(1, frameCount);
        // Non-finite or negative input maps to frame 0, and a null mode acts as LOOP.
        double raw = Double.isFinite(rawFrame) ? Math.max(0D, rawFrame) : 0D;
        Mode effective = mode == null ? Mode.LOOP : mode;
        if (count == 1) {
            return 0D;
        }
        return switch (effective) {
            case LOOP -> positiveModulo(raw, count);
            case ONCE, HOLD -> Math.min(count - 1D, raw);
            case PING_PONG -> {
                // With 4 frames, end is 3 and the period is 6: raw 7 gives phase 1, while raw 4
                // gives 6 - 4 = 2.
                double end = count - 1D;
                double phase = positiveModulo(raw, end * 2D);
                yield phase <= end ? phase : end * 2D - phase;
            }
        };
    }

    /**
     * Quantizes continuous mapped frames to a mode-neutral bucket.
     */
    public static int quantizedBucket(double mappedFrame, int bucketCount, int substeps, int lodQuantum) {
        int count = Math.max(1, bucketCount);
        int steps = Math.max(1, substeps);
        int quantum = Math.max(1, lodQuantum);
        double finite = Double.isFinite(mappedFrame) ? Math.max(0D, mappedFrame) : 0D;
        // Example: frame 2.7 with 2 substeps and quantum 2 gives floor(5.4) = 5, then floorDiv
        // gives 4, which is then clamped to count - 1.
        long raw = (long) Math.floor(finite * steps);
        long quantized = Math.floorDiv(raw, quantum) * quantum;
        return (int) Math.max(0L, Math.min(count - 1L, quantized));
    }

    public static boolean finished(double rawFrame, int frameCount, Mode mode) {
        // Compares against the full frame count, not the last index, and is never true for HOLD or
        // any other mode.
        return mode == Mode.ONCE && Double.isFinite(rawFrame) && rawFrame >= Math.max(1, frameCount);
    }

    private static double positiveModulo(double value, double divisor) {
        if (divisor <= 0D || !Double.isFinite(divisor)) {
            return 0D;
        }
        double result = value % divisor;
        return result < 0D ? result + divisor : result;
    }
}
