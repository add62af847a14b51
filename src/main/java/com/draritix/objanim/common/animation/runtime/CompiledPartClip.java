/*
 * Turns a baked part animation into a form sampled by half-frame bucket, with an LRU cache of
 * PartPose objects like the bone clip's. compile takes one of two paths: a sparse animation is
 * wrapped and sampled through SparsePartAnimation, while a dense frame list is flattened into a
 * globals array and a parts array, nine floats per transform. writeGlobal and writePart dispatch
 * on which path was taken. Bucket normalization follows the play mode, and dense clips always
 * loop.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.bone.BoneKeyframe;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Part animation clip compiled from a baked animation, with a bucketed pose cache. */
public final class CompiledPartClip
{
    public static final int SUBSTEPS = 2;
    private static final int MAX_CACHED_POSES = 128;
    /**
     * Budgets for the dense path, checked before its arrays are allocated.
     */
    private static final int MAX_LEGACY_DENSE_FRAMES = 16_384;
    private static final int MAX_LEGACY_PARTS = 4_096;
    private static final long MAX_LEGACY_FLOATS = 16_777_216L;
    private final AnimationBaker.BakedAnimation source;
    private final float frameDurationTicks;
    private final int frameCount;
    private final int bucketCount;
    private final SparsePartAnimation sparse;
    private final String[] partNames;
    /**
     * Maps each part name to its index in partNames, which is also its slot in each frame's block
     * of parts.
     */
    private final Map<String, Integer> partIndices;
    private final float[] globals;
    /**
     * Dense layout: frame f and part p start at (f * partNames.length + p) * 9. Both arrays are
     * null on the sparse path.
     */
    private final float[] parts;
    private final Int2ObjectLinkedOpenHashMap<PartPose> poseBuckets =
        new Int2ObjectLinkedOpenHashMap<>(MAX_CACHED_POSES + 1);

    private CompiledPartClip(AnimationBaker.BakedAnimation source, float frameDurationTicks,
        int frameCount, SparsePartAnimation sparse, String[] partNames,
        Map<String, Integer> partIndices, float[] globals, float[] parts)
    {
        this.source = source;
        this.frameDurationTicks = frameDurationTicks;
        this.frameCount = frameCount;
        this.bucketCount = checkedBucketCount(frameCount);
        this.sparse = sparse;
        this.partNames = partNames;
        this.partIndices = partIndices;
        this.globals = globals;
        this.parts = parts;
    }

    public static CompiledPartClip compile(AnimationBaker.BakedAnimation animation)
    {
        if (animation == null || animation.frames == null || animation.frames.isEmpty())
            throw new IllegalArgumentException("animation has no frames");
        if (animation.sparse != null) {
            SparsePartAnimation sparse = animation.sparse;
            String[] names = new String[sparse.partCount()];
            // Sparse clips take their part order from the sparse data and are not sorted.
            Map<String, Integer> indices = new HashMap<>(Math.max(4, names.length * 2));
            for (int i = 0; i < names.length; i++) {
                names[i] = sparse.partName(i);
                indices.put(names[i], i);
            }
            return new CompiledPartClip(animation, sparse.frameDurationTicks(), sparse.frameCount(),
                sparse, names, Map.copyOf(indices), null, null);
        }

        if (animation.frames.size() > MAX_LEGACY_DENSE_FRAMES)
            throw new IllegalArgumentException(
                "legacy dense animation exceeds runtime budget: " + animation.frames.size());
        // TreeSet keeps part indices in sorted name order and drops names repeated across frames
        // and groups.
        Set<String> names = new TreeSet<>();
        for (AnimationBaker.BakedFrame frame : animation.frames)
            if (frame != null && frame.partTransforms != null)
                for (Map<String, OBJModel.Transform> group : frame.partTransforms.values())
                    if (group != null)
                        names.addAll(group.keySet());
        String[] partNames = names.toArray(String[]::new);
        if (partNames.length > MAX_LEGACY_PARTS)
            throw new IllegalArgumentException(
                "legacy dense animation has too many part tracks: " + partNames.length);
        Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < partNames.length; i++)
            indices.put(partNames[i], i);
        int frameCount = animation.frames.size();
        long globalValueCount = (long) frameCount * 9L;
        long partValueCount = (long) frameCount * partNames.length * 9L;
        long totalValueCount = globalValueCount + partValueCount;
        // Checked before allocation so the int casts below cannot overflow. Example: 1,000 frames
        // and 100 parts need 9,000 + 900,000 floats, well under 16,777,216.
        if (totalValueCount > MAX_LEGACY_FLOATS)
            throw new IllegalArgumentException(
                "legacy dense animation exceeds primitive value budget: " + totalValueCount);
        float[] globals = new float[(int) globalValueCount];
        float[] parts = new float[(int) partValueCount];
        for (int frame = 0; frame < frameCount; frame++) {
            // Every slot starts as identity, so null frames and parts absent from a frame keep
            // identity values.
            identity(globals, frame * 9);
            for (int part = 0; part < partNames.length; part++)
                identity(parts, (frame * partNames.length + part) * 9);
            AnimationBaker.BakedFrame baked = animation.frames.get(frame);
            if (baked == null)
                continue;
            if (baked.globalTransform != null) {
                // Only the entry under the key "__global__" feeds the global track.
                OBJModel.Transform global = baked.globalTransform.get("__global__");
                if (global != null) copy(global, globals, frame * 9);
            }
            if (baked.partTransforms == null)
                continue;
            for (Map<String, OBJModel.Transform> group : baked.partTransforms.values()) {
                if (group == null)
                    continue;
                for (Map.Entry<String, OBJModel.Transform> entry : group.entrySet()) {
                    Integer part = indices.get(entry.getKey());
                    if (part != null && entry.getValue() != null)
                        copy(entry.getValue(), parts,
                            (frame * partNames.length + part) * 9);
                }
            }
        }
        // A non-finite or non-positive frame duration falls back to 1 tick.
        float duration = Float.isFinite(animation.frameDurationTicks) &&
            animation.frameDurationTicks > 0.0F ? animation.frameDurationTicks : 1.0F;
        return new CompiledPartClip(animation, duration, frameCount, null,
            partNames, Map.copyOf(indices), globals, parts);
    }

    public PartPose poseForBucket(int bucket)
    {
        int normalized = normalizeBucket(bucket);
        synchronized (poseBuckets) {
            PartPose pose = poseBuckets.getAndMoveToLast(normalized);
            if (pose != null)
                return pose;
            pose = new PartPose(this, normalized);
            poseBuckets.putAndMoveToLast(normalized, pose);
            if (poseBuckets.size() > MAX_CACHED_POSES)
                poseBuckets.removeFirst();
            AnimationRuntime.recordPoseBuild();
            return pose;
        }
    }

    void writeGlobal(int bucket, float[] out)
    {
        // Sparse data is sampled at a fractional frame, for example bucket 7 becomes frame 3.5.
        if (sparse != null) sparse.writeGlobal((float) bucket / SUBSTEPS, out);
        else interpolate(globals, -1, bucket, out);
    }

    boolean writePart(String name, int bucket, float[] out)
    {
        if (sparse != null) return sparse.writePart(name, (float) bucket / SUBSTEPS, out);
        Integer index = partIndices.get(name);
        // An unknown part name returns false and leaves out unchanged.
        if (index == null) return false;
        interpolate(parts, index, bucket, out);
        return true;
    }

    private void interpolate(float[] values, int part, int bucket, float[] out)
    {
        // Example: bucket 7 gives frame a = 3, substep 1 and t = 0.5, blending frames 3 and 4. For
        // the last frame, b wraps to frame 0.
        int a = bucket / SUBSTEPS;
        int substep = bucket % SUBSTEPS;
        int b = (a + 1) % frameCount;
        float t = (float) substep / SUBSTEPS;
        // A negative part selects the globals layout; any other value uses the per-part layout.
        int ao = part < 0 ? a * 9
            : (a * partNames.length + part) * 9;
        int bo = part < 0 ? b * 9
            : (b * partNames.length + part) * 9;
        out[0] = BoneKeyframe.lerpAngle(values[ao], values[bo], t);
        out[1] = BoneKeyframe.lerpAngle(values[ao + 1], values[bo + 1], t);
        out[2] = BoneKeyframe.lerpAngle(values[ao + 2], values[bo + 2], t);
        for (int i = 3; i < 9; i++)
            out[i] = values[ao + i] + (values[bo + i] - values[ao + i]) * t;
    }

    private static void identity(float[] values, int offset)
    {
        // Identity for this layout: rotation and offset zero, scale one.
        values[offset] = values[offset + 1] = values[offset + 2] = 0.0F;
        values[offset + 3] = values[offset + 4] = values[offset + 5] = 0.0F;
        values[offset + 6] = values[offset + 7] = values[offset + 8] = 1.0F;
    }

    private static void copy(OBJModel.Transform value, float[] values, int offset)
    {
        // Dense order is rotation, offset, scale, matching identity and interpolate.
        values[offset] = value.rx; values[offset + 1] = value.ry; values[offset + 2] = value.rz;
        values[offset + 3] = value.ox; values[offset + 4] = value.oy; values[offset + 5] = value.oz;
        values[offset + 6] = value.sx; values[offset + 7] = value.sy; values[offset + 8] = value.sz;
    }

    public AnimationBaker.BakedAnimation source() { return source; }
    public float frameDurationTicks() { return frameDurationTicks; }
    public int frameCount() { return frameCount; }
    public int bucketCount() { return bucketCount; }
    /**
     * Dense clips carry no speed or mode of their own, so they report 1 and LOOP.
     */
    public float speed() { return sparse == null ? 1.0F : sparse.speed(); }
    public PlaybackClock.Mode mode() { return sparse == null ? PlaybackClock.Mode.LOOP : sparse.mode(); }
    public SparsePartAnimation sparse() { return sparse; }

    public int cachedPoseCount()
    {
        synchronized (poseBuckets) {
            return poseBuckets.size();
        }
    }

    public static int maxCachedPoses() { return MAX_CACHED_POSES; }

    private int normalizeBucket(int bucket)
    {
        // Loop mode wraps the bucket; other modes clamp it to the first or last bucket.
        if (mode() == PlaybackClock.Mode.LOOP) return Math.floorMod(bucket, bucketCount);
        return Math.max(0, Math.min(bucketCount - 1, bucket));
    }

    private static int checkedBucketCount(int frames)
    {
        if (frames <= 0 || frames > 1_073_741_823)
            throw new IllegalArgumentException(
                "part clip duration exceeds checked bucket range: " + frames);
        return frames * SUBSTEPS;
    }
}
