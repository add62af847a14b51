/*
 * Self-checks for the animation runtime's caches, input limits and revision counters, run from
 * main, which throws an AssertionError with a labelled message at the first broken expectation.
 * Each check builds its own skeleton, bone animation or baked part animation. It compiles that
 * input through CompiledRig, CompiledBoneClip or CompiledPartClip and compares the resulting
 * poses, counts or exceptions against worked values. The pose-sharing check clears
 * AnimationRuntime's shared caches and counters before it counts builds through the global stats.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AnimationRuntimeCacheSelfTest {
    private AnimationRuntimeCacheSelfTest() {}

    public static void main(String[] args) {
        onePoseBuildServesManyEntities();
        invalidBoneTracksFailClosedBeforeAllocation();
        legacyDensePrimitiveBudgetIsChecked();
        partBucketsAreFiniteAndInterpolated();
        poseChangesDoNotInvalidateGeometry();
        System.out.println("AnimationRuntimeCacheSelfTest: OK");
    }

    /**
     * A single bone track is pushed past the key budget, and a single key is made non-finite, and
     * each compile must then throw IllegalArgumentException.
     */
    private static void invalidBoneTracksFailClosedBeforeAllocation() {
        Skeleton skeleton = new Skeleton("limits"); skeleton.createBone("root", 0, 0, 0, 0, 1, 0); skeleton.computeBindPose();
        CompiledRig rig = CompiledRig.compile(skeleton);
        BoneAnimationData rotation = new BoneAnimationData("oversized");
        // 8 * 256 * 128 is 262,144, so the extra key puts this track one key over that count;
        // nCopies repeats one keyframe instance rather than allocating each entry.
        rotation.getAllKeyframes().put("root", Collections.nCopies(8 * 256 * 128 + 1, new BoneKeyframe(0)));
        expectIllegalArgument(() -> CompiledBoneClip.compile(rig, rotation), "oversized bone key budget");
        BoneAnimationData invalid = new BoneAnimationData("invalid");
        // A NaN in one scale component is enough for the key to count as non-finite.
        BoneKeyframe key = new BoneKeyframe(0); key.scaleX = Float.NaN;
        invalid.getAllKeyframes().put("root", Collections.singletonList(key));
        expectIllegalArgument(() -> CompiledBoneClip.compile(rig, invalid), "non-finite bone key");
    }

    private static void legacyDensePrimitiveBudgetIsChecked() {
        AnimationBaker.BakedFrame frame = new AnimationBaker.BakedFrame("dense", 0);
        Map<String, OBJModel.Transform> parts = new HashMap<>();
        // 114 parts on each of 16,384 frames give 1,867,776 part transforms, which compile must
        // reject; every frame is the same instance through nCopies.
        for (int i = 0; i < 114; i++) parts.put("part_" + i, transform(0, 0));
        frame.partTransforms.put("dense", parts);
        AnimationBaker.BakedAnimation animation = new AnimationBaker.BakedAnimation("dense", 16384);
        animation.frames = java.util.Collections.nCopies(16384, frame);
        expectIllegalArgument(() -> CompiledPartClip.compile(animation), "legacy dense primitive budget");
    }

    private static void onePoseBuildServesManyEntities() {
        Skeleton skeleton = new Skeleton("cache");
        Bone root = skeleton.createBone("root", 0, 0, 0, 0, 1, 0);
        root.setVertexWeight("1.0000,0.0000,0.0000", 1f);
        skeleton.computeBindPose();

        BoneAnimationData animation = new BoneAnimationData("cache");
        animation.setTotalFrames(1000);
        BoneKeyframe a = new BoneKeyframe(0);
        BoneKeyframe b = new BoneKeyframe(10); b.rotationZ = 90f;
        animation.addKeyframe("root", a); animation.addKeyframe("root", b);

        // Clearing first means poseBuilds counts only builds triggered below, so the first request
        // for bucket 7 should be build number one.
        AnimationRuntime.clearCaches();
        AnimationRuntime.resetStats();
        CompiledRig rig = AnimationRuntime.compiledRig(skeleton);
        CompiledBoneClip clip = AnimationRuntime.compiledBoneClip(rig, animation);
        PoseBuffer first = clip.poseForBucket(7);
        // 10,000 further requests plus the first make 10,001 consumers that must all receive the
        // same instance, with no further build.
        for (int i = 0; i < 10_000; i++) {
            if (clip.poseForBucket(7) != first) fail("same bucket did not share its PoseBuffer");
        }
        if (AnimationRuntime.stats().poseBuilds() != 1L) {
            fail("expected one pose build for 10,001 consumers, got " + AnimationRuntime.stats().poseBuilds());
        }
        // A bucket index one full loop past 7 must wrap back to bucket 7 and return the cached
        // instance.
        if (clip.poseForBucket(7 + clip.bucketCount()) != first) fail("loop bucket was not canonicalized");

        // Touching 2,000 bucket indices must still leave the cache no larger than maxCachedPoses.
        for (int bucket = 0; bucket < 2000; bucket++) clip.poseForBucket(bucket);
        if (clip.cachedPoseCount() > CompiledBoneClip.maxCachedPoses()) {
            fail("bone pose cache exceeded bound: " + clip.cachedPoseCount());
        }
        // Point (1,0,0) goes through the first pose before and after another bucket is built, and
        // the two results must match exactly (epsilon 0), so a later build must not write into an
        // existing PoseBuffer.
        float[] before = new float[3]; first.transformPositionInto(before, 1, 0, 0);
        clip.poseForBucket(20);
        float[] after = new float[3]; first.transformPositionInto(after, 1, 0, 0);
        close(before[0], after[0], 0f, "immutable cached pose x");
        close(before[1], after[1], 0f, "immutable cached pose y");
    }

    /**
     * Two one-tick frames: global rotation X goes from 350 to 10 and arm offset X from 0 to 2.
     * Bucket 1 is expected halfway, at 360 by the short path through 0 (not 180) and at offset 1.
     */
    private static void partBucketsAreFiniteAndInterpolated() {
        AnimationBaker.BakedAnimation animation = new AnimationBaker.BakedAnimation("part", 2);
        animation.frameDurationTicks = 1f;
        AnimationBaker.BakedFrame f0 = new AnimationBaker.BakedFrame("part", 0);
        AnimationBaker.BakedFrame f1 = new AnimationBaker.BakedFrame("part", 1);
        OBJModel.Transform g0 = transform(350, 0), g1 = transform(10, 0);
        f0.globalTransform.put("__global__", g0); f1.globalTransform.put("__global__", g1);
        f0.partTransforms.put("part", new HashMap<>(Map.of("arm", transform(0, 0))));
        f1.partTransforms.put("part", new HashMap<>(Map.of("arm", transform(0, 2))));
        animation.frames.add(f0); animation.frames.add(f1);
        CompiledPartClip clip = CompiledPartClip.compile(animation);
        PartPose middle = clip.poseForBucket(1);
        if (middle != clip.poseForBucket(1 + clip.bucketCount())) fail("part bucket was not canonicalized");
        // The test reads rotation X from index 0 and offset X from index 3 of the nine-value
        // array.
        float[] globals = new float[9]; middle.writeGlobal(globals);
        close(360f, globals[0], 1e-4f, "part shortest-angle interpolation");
        if (!middle.writePart("arm", globals)) fail("compiled arm track missing");
        close(1f, globals[3], 1e-4f, "part offset interpolation");
        // An unknown part name must return false instead of writing values.
        if (middle.writePart("missing", globals)) fail("missing part unexpectedly resolved");
    }

    private static OBJModel.Transform transform(float rx, float ox) {
        OBJModel.Transform transform = new OBJModel.Transform(); transform.rx = rx; transform.ox = ox; return transform;
    }

    /**
     * A rotation change must raise only the render revision, while switching the render mode must
     * also raise the geometry revision.
     */
    private static void poseChangesDoNotInvalidateGeometry() {
        OBJModel model = new OBJModel();
        long geometry = model.getGeometryRevision(), render = model.getRenderRevision();
        model.setRotation(12f, 0f, 0f);
        if (model.getGeometryRevision() != geometry) fail("pose changed geometry revision");
        if (model.getRenderRevision() <= render) fail("pose did not change render revision");
        model.setRenderMode(OBJModel.RenderMode.SOLID);
        if (model.getGeometryRevision() <= geometry) fail("material mode did not change geometry revision");
    }

    private static void close(float expected, float actual, float epsilon, String label) {
        // The isFinite test is needed because a NaN actual makes the difference comparison false
        // and would otherwise pass.
        if (!Float.isFinite(actual) || Math.abs(expected - actual) > epsilon) {
            fail(label + ": expected " + expected + ", got " + actual);
        }
    }
    private static void expectIllegalArgument(Runnable action, String label) {
        // Only IllegalArgumentException counts as success; a normal return fails, and any other
        // exception propagates.
        try { action.run(); } catch (IllegalArgumentException expected) { return; }
        fail(label + " was accepted");
    }
    /**
     * AssertionError is thrown directly, so checks fail whether or not JVM assertions are enabled.
     */
    private static void fail(String message) { throw new AssertionError(message); }
}
