package com.draritix.objanim.common.animation.runtime;

/**
 * Animated part transforms of a compiled part clip at one bucket.
 */
public final class PartPose {
    private final CompiledPartClip clip;
    private final int bucket;

    PartPose(CompiledPartClip clip, int bucket) {
        this.clip = clip;
        this.bucket = bucket;
    }

    /**
     * @param out array of at least 9 floats receiving the transform
     */
    public void writeGlobal(float[] out) {
        requireOutput(out);
        clip.writeGlobal(bucket, out);
    }

    public boolean writePart(String partName, float[] out) {
        requireOutput(out);
        return clip.writePart(partName, bucket, out);
    }

    public CompiledPartClip clip() {
        return clip;
    }

    public int bucket() {
        return bucket;
    }

    /**
     * A null or too-short array is rejected before the clip sees it. Longer arrays are accepted.
     */
    private static void requireOutput(float[] out) {
        if (out == null || out.length < 9) {
            throw new IllegalArgumentException("transform output must have 9 floats");
        }
    }
}
