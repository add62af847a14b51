/*
 * Self-checks for bone math, run from main, which stops with an AssertionError at the first wrong
 * value. The checks cover parent-to-child world matrices and compiled skinning of positions and
 * normals. They also compare a compiled clip's matrices with matrices captured from a live-posed
 * skeleton, check that added keyframes are copies and interpolate by the shortest angle, and check
 * that transform calls return fresh arrays. Expected numbers come from small hand-traceable rigs
 * with one or two bones.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;

public final class BoneRuntimeSelfTest {
    private BoneRuntimeSelfTest() {}

    public static void main(String[] args) {
        hierarchyIsColumnMajorAndLinear();
        compiledSkinningTransformsPositionsAndNormals();
        compiledMatricesMatchCompatibilityPose();
        keyframesAreOwnedAndUseShortestAngles();
        transformResultsDoNotAlias();
        System.out.println("BoneRuntimeSelfTest: OK");
    }

    /**
     * With its head at (1,0,0), the child under a root rotated 90 degrees about Z should land at
     * (0,1,0). That is read from elements 12 and 13, the translation slots of a column-major 4x4
     * matrix.
     */
    private static void hierarchyIsColumnMajorAndLinear() {
        Skeleton skeleton = new Skeleton("hierarchy");
        Bone root = skeleton.createBone("root", 0, 0, 0, 0, 1, 0);
        Bone child = skeleton.createBone("child", 1, 0, 0, 2, 0, 0);
        skeleton.setParent("child", "root"); skeleton.computeBindPose();
        root.setRotation(0f, 0f, 90f); skeleton.updatePose();
        close(0f, child.getWorldMatrix()[12], 1e-5f, "child world x");
        close(1f, child.getWorldMatrix()[13], 1e-5f, "child world y");
    }

    private static void compiledSkinningTransformsPositionsAndNormals() {
        Skeleton skeleton = new Skeleton("skin");
        Bone root = skeleton.createBone("root", 0, 0, 0, 0, 1, 0);
        // Both vertices are weighted fully to root; their keys are coordinate strings at four
        // decimals.
        root.setVertexWeight("2.0000,0.0000,0.0000", 1f);
        root.setVertexWeight("0.0000,0.0000,0.0000", 1f);
        skeleton.computeBindPose();

        BoneAnimationData rotate = new BoneAnimationData("rotate"); rotate.setTotalFrames(2);
        BoneKeyframe r = new BoneKeyframe(0); r.rotationZ = 90f; rotate.addKeyframe("root", r);
        // A single key at frame 0 rotates 90 about Z, so bucket 0 maps (2,0,0) to (0,2,0).
        PoseBuffer rotated = CompiledBoneClip.compile(CompiledRig.compile(skeleton), rotate).poseForBucket(0);
        float[] out = new float[3]; rotated.transformPositionInto(out, 2f, 0f, 0f);
        close(0f, out[0], 1e-4f, "rotated position x"); close(2f, out[1], 1e-4f, "rotated position y");

        BoneAnimationData scale = new BoneAnimationData("scale"); scale.setTotalFrames(2);
        BoneKeyframe s = new BoneKeyframe(0); s.scaleX = 2f; scale.addKeyframe("root", s);
        PoseBuffer scaled = CompiledBoneClip.compile(CompiledRig.compile(skeleton), scale).poseForBucket(0);
        float invSqrt2 = 1f / (float) Math.sqrt(2d);
        // Normals need the inverse transpose: scale diag(2,1,1) inverts to diag(0.5,1,1), so
        // (0.7071,0.7071,0) becomes (0.3536,0.7071,0), then normalized by its length 0.7906 gives
        // (1/sqrt5, 2/sqrt5).
        scaled.transformNormalInto(out, 0f, 0f, 0f, invSqrt2, invSqrt2, 0f);
        close(1f / (float) Math.sqrt(5d), out[0], 1e-4f, "inverse-transpose normal x");
        close(2f / (float) Math.sqrt(5d), out[1], 1e-4f, "inverse-transpose normal y");
    }

    private static void keyframesAreOwnedAndUseShortestAngles() {
        BoneAnimationData animation = new BoneAnimationData("owned");
        animation.setTotalFrames(100);
        // Changing a to 123 after adding it must not affect the track, because interpolation is
        // expected to still use 350.
        BoneKeyframe a = new BoneKeyframe(0); a.rotationY = 350f; animation.addKeyframe("root", a); a.rotationY = 123f;
        BoneKeyframe b = new BoneKeyframe(10); b.rotationY = 10f; animation.addKeyframe("root", b);
        // Adding a key at frame 10 must not shrink the explicit length of 100.
        if (animation.getTotalFrames() != 100) fail("explicit duration was unexpectedly shortened");
        // Frame 5 is halfway between keys at 0 and 10, so 350 to 10 by the short path gives 360
        // rather than 180.
        BoneKeyframe first = animation.interpolate("root", 5f), second = animation.interpolate("root", 5f);
        if (first == second) fail("interpolate returned an aliased result");
        close(360f, first.rotationY, 1e-4f, "shortest-angle interpolation");
    }

    /**
     * The same rotation, scale and translation are applied once through setPose, updatePose and
     * capture, and once through a compiled bucket-0 key. All 16 elements of bone 0's skin matrix
     * must agree within 2e-5.
     */
    private static void compiledMatricesMatchCompatibilityPose() {
        Skeleton skeleton = new Skeleton("matrix-parity");
        Bone root = skeleton.createBone("root", 1, 2, 3, 1, 3, 3);
        root.setVertexWeight("2.0000,3.0000,4.0000", 1f);
        skeleton.computeBindPose();
        root.setPose(23f, -37f, 81f, 1.3f, 0.7f, 1.8f, 0.25f, -0.5f, 0.75f);
        skeleton.updatePose();
        PoseBuffer compatibility = PoseBuffer.capture(skeleton);

        BoneAnimationData animation = new BoneAnimationData("matrix-parity"); animation.setTotalFrames(2);
        BoneKeyframe key = new BoneKeyframe(0);
        key.rotationX = 23f; key.rotationY = -37f; key.rotationZ = 81f;
        key.scaleX = 1.3f; key.scaleY = 0.7f; key.scaleZ = 1.8f;
        key.positionX = 0.25f; key.positionY = -0.5f; key.positionZ = 0.75f;
        animation.addKeyframe("root", key);
        PoseBuffer compiled = CompiledBoneClip.compile(CompiledRig.compile(skeleton), animation).poseForBucket(0);
        for (int element = 0; element < 16; element++) {
            close(compatibility.skinMatrixValue(0, element), compiled.skinMatrixValue(0, element), 2e-5f,
                    "compiled/compatibility matrix element " + element);
        }
    }

    private static void transformResultsDoNotAlias() {
        Skeleton skeleton = new Skeleton("alias");
        Bone root = skeleton.createBone("root", 0, 0, 0, 0, 1, 0);
        root.setVertexWeight("1.0000,0.0000,0.0000", 1f); skeleton.computeBindPose();
        // Two calls with the same input must return different arrays, so a caller can keep one
        // result while requesting another.
        float[] first = skeleton.transformVertex(1, 0, 0), second = skeleton.transformVertex(1, 0, 0);
        if (first == second) fail("Skeleton.transformVertex results alias");
        float[] boneFirst = root.transformVertex(1, 0, 0, 1), boneSecond = root.transformVertex(1, 0, 0, 1);
        if (boneFirst == boneSecond) fail("Bone.transformVertex results alias");
    }

    private static void close(float expected, float actual, float epsilon, String label) {
        // The isFinite test is needed because a NaN actual makes the difference comparison false
        // and would otherwise pass.
        if (!Float.isFinite(actual) || Math.abs(expected - actual) > epsilon) {
            fail(label + ": expected " + expected + ", got " + actual);
        }
    }
    /**
     * AssertionError is thrown directly, so checks fail whether or not JVM assertions are enabled.
     */
    private static void fail(String message) { throw new AssertionError(message); }
}
