/*
 * Compiles a rig's per-bone keyframe lists into sorted, flat Track arrays and serves cached poses,
 * one per half-frame bucket. compile validates every key, derives the clip length and builds one
 * Track per bone, leaving null for bones with no keys. Callers ask poseForBucket for a bucket; a
 * miss builds a PoseBuffer through PoseBuffer.sample, which may read the clip back through
 * sampleBone. The pose cache is shared state guarded by its own lock and keeps at most
 * MAX_CACHED_POSES entries, dropping the least recently used.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Bone clip compiled against a rig into per-bone animation tracks, with a bucketed pose cache. */
public final class CompiledBoneClip
{
    /**
     * Each frame splits into this many buckets, so bucket 7 is frame 3.5.
     */
    public static final int SUBSTEPS = 2;
    private static final int MAX_CACHED_POSES = 128;
    /**
     * Limit on keys summed across all bones, enforced in compile before any Track arrays are
     * allocated.
     */
    private static final int MAX_AUTHORED_KEYS = 262_144;
    private final CompiledRig rig;
    private final BoneAnimationData source;
    private final long sourceRevision;
    private final int totalFrames;
    private final float fps;
    private final boolean loop;
    private final Track[] tracks;
    private final int bucketCount;
    /**
     * Insertion order doubles as recency order, because hits and inserts move the entry to the
     * end. Capacity is one over the limit because an insert briefly precedes the eviction.
     */
    private final Int2ObjectLinkedOpenHashMap<PoseBuffer> poseBuckets =
        new Int2ObjectLinkedOpenHashMap<>(MAX_CACHED_POSES + 1);

    private CompiledBoneClip(CompiledRig rig, BoneAnimationData source, long sourceRevision,
        int totalFrames, float fps, boolean loop, Track[] tracks)
    {
        this.rig = rig;
        this.source = source;
        this.sourceRevision = sourceRevision;
        this.totalFrames = totalFrames;
        this.fps = fps;
        this.loop = loop;
        this.tracks = tracks;
        this.bucketCount = checkedBucketCount(totalFrames);
    }

    public static CompiledBoneClip compile(CompiledRig rig, BoneAnimationData source)
    {
        if (rig == null || source == null)
            throw new IllegalArgumentException("rig/source");
        // Keys are counted in a long with checked addition, and the limit is tested after each
        // bone so one oversized bone fails before later bones are walked.
        long authoredKeys = 0L;
        int maximumFrame = 0;
        for (int i = 0; i < rig.boneCount(); i++) {
            List<BoneKeyframe> keyframes = source.getKeyframes(rig.boneName(i));
            authoredKeys = checkedAdd(authoredKeys, keyframes.size());
            if (authoredKeys > MAX_AUTHORED_KEYS)
                throw new IllegalArgumentException("bone animation has too many authored keys: " + authoredKeys);
            for (BoneKeyframe key : keyframes) {
                validateKey(key);
                maximumFrame = Math.max(maximumFrame, key.frame);
            }
        }
        // A clip must reach past its last key and last at least one frame, even when the source
        // states a shorter length. Example: last key at 39 and source total 30 give 40 frames,
        // which is 80 buckets.
        long requiredFrames = Math.max(1L, (long) maximumFrame + 1L);
        long requestedFrames = Math.max(
            requiredFrames,
            source.getTotalFrames());
        // Largest frame count whose substep bucket count still fits in an int.
        if (requestedFrames > 1_073_741_823L)
            throw new IllegalArgumentException(
                "bone clip duration exceeds checked bucket range: " + requestedFrames);
        Track[] tracks = new Track[rig.boneCount()];
        for (int i = 0; i < tracks.length; i++) {
            List<BoneKeyframe> keyframes = source.getKeyframes(rig.boneName(i));
            // A null track makes sampleBone write the rest pose for that bone.
            tracks[i] = keyframes.isEmpty() ? null : Track.compile(keyframes);
        }
        return new CompiledBoneClip(rig, source, source.getRevision(), (int) requestedFrames,
            Math.max(1.0F, source.getFps()), source.isLoop(), tracks);
    }

    private static long checkedAdd(long left, long right)
    {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("bone animation key count overflow", overflow);
        }
    }

    private static void validateKey(BoneKeyframe key)
    {
        if (key == null)
            throw new IllegalArgumentException("null bone keyframe");
        if (key.frame < 0)
            throw new IllegalArgumentException("negative bone animation frame");
        if (!Float.isFinite(key.rotationX) || !Float.isFinite(key.rotationY) ||
            !Float.isFinite(key.rotationZ) || !Float.isFinite(key.scaleX) ||
            !Float.isFinite(key.scaleY) || !Float.isFinite(key.scaleZ) ||
            !Float.isFinite(key.positionX) || !Float.isFinite(key.positionY) ||
            !Float.isFinite(key.positionZ))
            throw new IllegalArgumentException("non-finite bone keyframe transform at frame " + key.frame);
    }

    public PoseBuffer poseForBucket(int bucket)
    {
        // The bucket is normalized before the lookup so that equivalent buckets, such as -1 and 79
        // in an 80-bucket looping clip, share one cache entry.
        int normalized = normalizeBucket(bucket);
        synchronized (poseBuckets) {
            PoseBuffer existing = poseBuckets.getAndMoveToLast(normalized);
            if (existing != null)
                return existing;
            // The pose is built while the lock is held, so two threads missing on the same bucket
            // cannot both insert a pose for it.
            existing = PoseBuffer.sample(this, normalized);
            poseBuckets.putAndMoveToLast(normalized, existing);
            if (poseBuckets.size() > MAX_CACHED_POSES)
                poseBuckets.removeFirst();
            AnimationRuntime.recordPoseBuild();
            return existing;
        }
    }

    public int normalizeBucket(int bucket)
    {
        int count = bucketCount;
        // Looping clips wrap the bucket, for example -1 becomes 79 with 80 buckets. Other clips
        // clamp it to the range 0 through 79.
        if (loop)
            return Math.floorMod(bucket, count);
        return Math.max(0, Math.min(count - 1, bucket));
    }

    /** Writes the bone's pose into out as rx, ry, rz, sx, sy, sz, px, py, pz. */
    void sampleBone(int bone, float frame, float[] out)
    {
        // bone indexes tracks directly and must be below the rig's bone count; out needs at least
        // nine slots.
        Track track = tracks[bone];
        if (track == null)
            rest(out);
        else
            track.sample(frame, totalFrames, loop, out);
    }

    private static void rest(float[] out)
    {
        // Rest pose: zero rotation and position, unit scale.
        out[2] = out[1] = out[0] = out[8] = out[7] = out[6] = 0.0F;
        out[5] = out[4] = out[3] = 1.0F;
    }

    public CompiledRig rig() { return rig; }
    public BoneAnimationData source() { return source; }
    public long sourceRevision() { return sourceRevision; }
    public int totalFrames() { return totalFrames; }
    public float fps() { return fps; }
    public boolean loop() { return loop; }
    public int bucketCount() { return bucketCount; }

    public int cachedPoseCount()
    {
        synchronized (poseBuckets) {
            return poseBuckets.size();
        }
    }

    public static int maxCachedPoses() { return MAX_CACHED_POSES; }

    private static int checkedBucketCount(int frames)
    {
        // Rejects zero and negative frame counts as well, so bucketCount is always at least
        // SUBSTEPS.
        if (frames <= 0 || frames > 1_073_741_823)
            throw new IllegalArgumentException(
                "bone clip duration exceeds checked bucket range: " + frames);
        return frames * SUBSTEPS;
    }

    /**
     * One bone's keys in parallel arrays, sorted by frame: frames[i] pairs with nine floats in
     * values starting at i * 9 and with one interpolation byte.
     */
    private static final class Track
    {
        final int[] frames;
        final float[] values;
        final byte[] interpolation;

        private Track(int[] frames, float[] values, byte[] interpolation)
        {
            this.frames = frames;
            this.values = values;
            this.interpolation = interpolation;
        }

        static Track compile(List<BoneKeyframe> source)
        {
            // Sorts a copy, so the caller's list keeps its order. The sort is stable, so keys
            // sharing a frame stay in authored order.
            List<BoneKeyframe> ordered = new ArrayList<>(source);
            ordered.sort(Comparator.comparingInt(keyframe -> keyframe.frame));
            int n = ordered.size();
            int[] frames = new int[n];
            float[] values = new float[n * 9];
            byte[] interpolation = new byte[n];
            for (int i = 0; i < n; i++) {
                BoneKeyframe key = ordered.get(i);
                frames[i] = key.frame;
                int o = i * 9;
                values[o] = key.rotationX; values[o + 1] = key.rotationY; values[o + 2] = key.rotationZ;
                values[o + 3] = key.scaleX; values[o + 4] = key.scaleY; values[o + 5] = key.scaleZ;
                values[o + 6] = key.positionX; values[o + 7] = key.positionY; values[o + 8] = key.positionZ;
                // A missing interpolation type is stored as LINEAR; the byte holds the enum
                // ordinal.
                BoneKeyframe.InterpolationType type = key.interpolation == null ? BoneKeyframe.InterpolationType.LINEAR : key.interpolation;
                interpolation[i] = (byte) type.ordinal();
            }
            return new Track(frames, values, interpolation);
        }

        void sample(float frame, int totalFrames, boolean loop, float[] out)
        {
            int n = frames.length;
            if (n == 1) {
                copy(0, out);
                return;
            }
            // Binary search for the last key whose frame is at or before the sample frame;
            // previous stays -1 when the frame precedes every key.
            int low = 0, high = n - 1, previous = -1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (frames[mid] <= frame) {
                    previous = mid;
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            if (previous < 0) {
                // Before the first key, a looping clip interpolates from the
                // final key across the frame-zero wrap.
                if (loop) {
                    previous = n - 1;
                    int next = 0;
                    // Span of the wrap from the last key, past the clip end, to the first key.
                    // Example: 20 frames, keys at 5 and 15, frame 2: distance 20 - 15 + 5 = 10,
                    // elapsed 2 + 20 - 15 = 7, so t is 0.7 before easing.
                    float distance = totalFrames - frames[previous] + frames[next];
                    float elapsed = frame + totalFrames - frames[previous];
                    if (distance > 0.0F) {
                        float t = BoneKeyframe.applyInterpolation(
                            clamp(elapsed / distance), interpolationType(previous));
                        interpolate(previous, next, t, out);
                        return;
                    }
                }
                // Otherwise blend from the rest pose towards the first key.
                float t = frames[0] > 0 ? frame / frames[0] : 0.0F;
                interpolateRestTo(0, t, out);
                return;
            }
            int next = previous + 1;
            float distance, elapsed;
            if (next >= n) {
                // A non-looping clip holds its last key after that key.
                if (!loop) { copy(previous, out); return; }
                next = 0;
                // Same wrap span as above, measured forward from the last key. Example: 20 frames,
                // keys at 5 and 15, frame 18 gives distance 10 and elapsed 3, so t is 0.3.
                distance = totalFrames - frames[previous] + frames[0];
                elapsed = frame - frames[previous];
            } else {
                distance = frames[next] - frames[previous];
                elapsed = frame - frames[previous];
            }
            // A zero span would divide by zero, so the earlier key is copied instead.
            if (distance <= 0.0F) { copy(previous, out); return; }
            float t = BoneKeyframe.applyInterpolation(
                clamp(elapsed / distance), interpolationType(previous));
            interpolate(previous, next, t, out);
        }

        private void interpolateRestTo(int b, float rawT, float[] out)
        {
            // Easing from the rest pose always uses LINEAR, whatever the target key's type.
            float t = BoneKeyframe.applyInterpolation(clamp(rawT), BoneKeyframe.InterpolationType.LINEAR);
            int bo = b * 9;
            out[0] = BoneKeyframe.lerpAngle(0.0F, values[bo], t);
            out[1] = BoneKeyframe.lerpAngle(0.0F, values[bo + 1], t);
            out[2] = BoneKeyframe.lerpAngle(0.0F, values[bo + 2], t);
            out[3] = 1.0F + (values[bo + 3] - 1.0F) * t;
            out[4] = 1.0F + (values[bo + 4] - 1.0F) * t;
            out[5] = 1.0F + (values[bo + 5] - 1.0F) * t;
            out[6] = values[bo + 6] * t;
            out[7] = values[bo + 7] * t;
            out[8] = values[bo + 8] * t;
        }

        private void interpolate(int a, int b, float t, float[] out)
        {
            int ao = a * 9, bo = b * 9;
            out[0] = BoneKeyframe.lerpAngle(values[ao], values[bo], t);
            out[1] = BoneKeyframe.lerpAngle(values[ao + 1], values[bo + 1], t);
            out[2] = BoneKeyframe.lerpAngle(values[ao + 2], values[bo + 2], t);
            // Scale and position blend linearly; only the three rotations go through lerpAngle.
            for (int i = 3; i < 9; i++)
                out[i] = values[ao + i] + (values[bo + i] - values[ao + i]) * t;
        }

        private void copy(int index, float[] out)
        {
            System.arraycopy(values, index * 9, out, 0, 9);
        }

        private BoneKeyframe.InterpolationType interpolationType(int index)
        {
            BoneKeyframe.InterpolationType[] values = BoneKeyframe.InterpolationType.values();
            // The byte is masked to read as unsigned, and an unknown ordinal falls back to LINEAR.
            int ordinal = interpolation[index] & 0xFF;
            return ordinal < values.length
                ? values[ordinal] : BoneKeyframe.InterpolationType.LINEAR;
        }

        private static float clamp(float value)
        {
            return Math.max(0.0F, Math.min(1.0F, value));
        }
    }
}
