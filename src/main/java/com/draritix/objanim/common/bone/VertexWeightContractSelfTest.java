/*
 * Checks, as a plain `main` program, the vertex-weight and rig-revision rules that `Skeleton`,
 * `Bone`, `VertexWeightKey` and `PoseBuffer` keep. Each check builds its own skeleton and throws
 * `AssertionError` on the first broken rule. A run that reaches the end prints one success line.
 * The checks share no state, so their order in `main` does not matter.
 */
package com.draritix.objanim.common.bone;

import com.draritix.objanim.common.animation.runtime.PoseBuffer;

import java.util.List;
import java.util.Set;

/** Runtime contract regressions reachable without test-only dependencies. */
public final class VertexWeightContractSelfTest {
    private VertexWeightContractSelfTest() {}

    /**
     * Runs every check in sequence; the first failure ends the run with its message.
     */
    public static void main(String[] args) {
        canonicalKeysNormalizeLegacySpellings();
        exclusivePaintAndAutoWeightStayNormalized();
        compiledAndCompatibilityTopFourMatch();
        poseChangesDoNotInvalidateRigCompilation();
        editorBoneNamesAndCapacityFailClosed();
        System.out.println("VertexWeightContractSelfTest OK");
    }

    private static void canonicalKeysNormalizeLegacySpellings() {
        // Keys round to four decimals, and negative zero collapses to the same spelling as zero,
        // so -0.00004 maps to the all-zero key.
        require("0.0000,0.0000,0.0000".equals(VertexWeightKey.of(-0.0f, 0.0f, -0.00004f)),
                "negative zero was persisted as a distinct key");
        require("0.0001,-0.0001,1.2346".equals(VertexWeightKey.of(0.00006f, -0.00006f, 1.23456f)),
                "fixed-four rounding changed");

        Bone bone = new Bone("legacy");
        String raw = "-0.0000,0.0000,0.0000";
        String canonical = "0.0000,0.0000,0.0000";
        // If `put` succeeds, the `AssertionError` thrown inside the try is not caught, because
        // only `UnsupportedOperationException` is.
        try {
            bone.getAllVertexWeights().put(raw, 0.25f);
            throw new AssertionError("weight map exposes mutable rig state");
        } catch (UnsupportedOperationException expected) {
            bone.setVertexWeight(raw, 0.75f);
            require(bone.getAllVertexWeights().size() == 1
                    && close(bone.getVertexWeight(canonical), 0.75f)
                    && close(bone.getVertexWeight(raw), 0.75f),
                    "legacy key was not migrated atomically");
        }
    }

    /**
     * Traces the paint tools. First, `other` 0.2 and `near` set to 0.5: the other owners share a
     * remaining 0.5, so `other` scales by 0.5/0.2 = 2.5 to 0.5.
     */
    private static void exclusivePaintAndAutoWeightStayNormalized() {
        Skeleton skeleton = new Skeleton("weights");
        Bone near = skeleton.createBone("near", 0f, 0f, 0f, 0f, 1f, 0f);
        Bone other = skeleton.createBone("other", 1f, 0f, 0f, 1f, 1f, 0f);
        Bone stale = skeleton.createBone("stale", 100f, 0f, 0f, 100f, 1f, 0f);
        String key = VertexWeightKey.of(0f, 0.5f, 0f);

        other.setVertexWeight(key, 0.2f);
        near.setVertexWeight(key, 0.5f);
        skeleton.setVertexWeightNormalized("near", key, 0.5f);
        require(close(near.getVertexWeight(key), 0.5f)
                && close(other.getVertexWeight(key), 0.5f)
                && close(sum(skeleton, key), 1f),
                "paint update stored a sub-normalized blend");

        skeleton.assignVertexExclusive("stale", key);
        require(close(stale.getVertexWeight(key), 1f)
                && close(sum(skeleton, key), 1f),
                "exclusive assignment retained old owners");

        // With radius 2 and falloff 2, `near` (distance 0) gets 1 and `other` (distance 1) gets 1
        // - 0.25 = 0.75. `stale` at distance 100 gets nothing and is zeroed first, so the sum is
        // 1.75 before normalizing.
        skeleton.autoWeightVertices(List.of(new float[]{0f, 0.5f, 0f}), 2f, 2f);
        require(close(stale.getVertexWeight(key), 0f)
                && close(sum(skeleton, key), 1f),
                "Auto Weight retained a stale previous owner");

        other.setVertexWeight(key, 0f);
        stale.setVertexWeight(key, 0f);
        near.setVertexWeight(key, 1f);
        // A sole owner set to 0.5 normalizes back to 1, since no other bone can take the remaining
        // 0.5; repeating the call must give the same 1.
        skeleton.setVertexWeightNormalized("near", key, 0.5f);
        skeleton.setVertexWeightNormalized("near", key, 0.5f);
        require(close(near.getVertexWeight(key), 1f) && close(sum(skeleton, key), 1f),
                "repeated sole-owner SET depended on input event count");
        // With no other owner, subtract stores an absolute 0 instead of going through
        // normalization.
        skeleton.subtractVertexWeightNormalized("near", key, 0.5f);
        require(close(near.getVertexWeight(key), 0f) && close(sum(skeleton, key), 0f),
                "sole-owner default SUBTRACT was normalized back into a no-op");
        skeleton.setVertexWeightNormalized("near", key, 0.2f);
        require(close(near.getVertexWeight(key), 1f) && close(sum(skeleton, key), 1f),
                "new sole ownership was not stored with normalized runtime semantics");

        other.setVertexWeight(key, 0.4f);
        near.setVertexWeight(key, 0.6f);
        // Target 0.6 - 0.25 = 0.35; `other` scales by 0.65/0.4 = 1.625 to 0.65, and the sum stays
        // 1.
        skeleton.subtractVertexWeightNormalized("near", key, 0.25f);
        require(close(near.getVertexWeight(key), 0.35f) && close(sum(skeleton, key), 1f),
                "multi-owner SUBTRACT did not preserve the selected value and normalized sum");
    }

    /**
     * Six bones tie at weight 1, so only the tie-break decides which four blend. `child_first`
     * comes first in insertion order but second in hierarchy order once reparented. The
     * compatibility path therefore picks `root_second`, `child_first`, `root_0` and `root_1`, and
     * the result from `PoseBuffer` must agree within 0.0001 on each axis.
     */
    private static void compiledAndCompatibilityTopFourMatch() {
        Skeleton skeleton = new Skeleton("top-four");
        Bone childCreatedFirst = skeleton.createBone("child_first", 0f, 0f, 0f, 0f, 1f, 0f);
        Bone root = skeleton.createBone("root_second", 0f, 0f, 0f, 0f, 1f, 0f);
        Bone[] remaining = new Bone[4];
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = skeleton.createBone("root_" + i, 0f, 0f, 0f, 0f, 1f, 0f);
        }
        skeleton.setParent(childCreatedFirst.getName(), root.getName());
        String key = VertexWeightKey.of(0f, 1f, 0f);
        for (Bone bone : skeleton.getAllBones()) {
            bone.setVertexWeight(key, 1f);
        }
        skeleton.computeBindPose();
        int offset = 1;
        // Distinct X offsets, following depth-first order, make every selected bone move the
        // vertex differently, so a different top four would change the result.
        for (Bone bone : skeleton.getBonesInOrder()) {
            bone.setOffset(offset++, 0f, 0f);
        }
        skeleton.updatePose();

        float[] compatibility = new float[3];
        float[] compiled = new float[3];
        skeleton.transformVertexInto(compatibility, 0f, 1f, 0f);
        PoseBuffer.capture(skeleton).transformPositionInto(compiled, 0f, 1f, 0f);
        require(close(compatibility[0], compiled[0])
                && close(compatibility[1], compiled[1])
                && close(compatibility[2], compiled[2]),
                "compatibility and compiled top-four/tie normalization diverge");
    }

    /**
     * The rig revision must stay put under rotation, scale, offset and pose setters, and must rise
     * when head or weights are authored through a bone's dirty callback.
     */
    private static void poseChangesDoNotInvalidateRigCompilation() {
        Skeleton skeleton = new Skeleton("revisions");
        Bone bone = skeleton.createBone("bone");
        long structural = skeleton.getRigRevision();
        bone.setRotation(1f, 2f, 3f);
        bone.setScale(1.1f, 0.9f, 1f);
        bone.setOffset(0.2f, 0.3f, 0.4f);
        bone.setPose(2f, 3f, 4f, 1f, 1f, 1f, 0f, 0f, 0f);
        bone.resetPose();
        skeleton.updatePose();
        require(skeleton.getRigRevision() == structural,
                "sampling/pose setters invalidated the structural rig revision");
        bone.setHead(1f, 0f, 0f);
        require(skeleton.getRigRevision() > structural,
                "head authoring did not invalidate rig");
        long afterHead = skeleton.getRigRevision();
        bone.setVertexWeight(VertexWeightKey.of(0f, 0f, 0f), 1f);
        require(skeleton.getRigRevision() > afterHead,
                "weight authoring did not invalidate rig");
        long afterWeight = skeleton.getRigRevision();
        String key = VertexWeightKey.of(0f, 0f, 0f);
        // Removing a key the bone does not hold returns 0 and leaves the revision alone; removing
        // one held key returns 1 and bumps the revision exactly once.
        require(bone.removeVertexWeights(Set.of("9.0000,9.0000,9.0000")) == 0
                        && skeleton.getRigRevision() == afterWeight,
                "no-op bulk removal invalidated the rig");
        require(bone.removeVertexWeights(Set.of(key)) == 1
                        && skeleton.getRigRevision() == afterWeight + 1,
                "bulk removal did not invalidate the rig exactly once");
    }

    private static void editorBoneNamesAndCapacityFailClosed() {
        Skeleton skeleton = new Skeleton("editor-names");
        skeleton.createBone("Bone_1");
        skeleton.createBone("Bone_3");
        // The suffix search tries 1, 2 and 3 in turn and returns the first free name, `Bone_2`,
        // rather than the count plus one.
        require("Bone_2".equals(skeleton.nextAvailableBoneName("Bone_")),
                "sparse editor names collided with an existing count+1 name");

        int suffix = 0;
        // Fills the skeleton to the 512-bone limit: the two named bones plus 510 generated ones.
        while (skeleton.canAddBone()) {
            skeleton.createBone("capacity_" + suffix++);
        }
        int count = skeleton.getBoneCount();
        long revision = skeleton.getRigRevision();
        try {
            // Creation must fail in the capacity check before the bone is stored or the revision
            // bumped, leaving both unchanged.
            skeleton.createBone("overflow");
            throw new AssertionError("bone authoring exceeded the runtime validation limit");
        } catch (IllegalStateException expected) {
            require(count == 512 && skeleton.getBoneCount() == count
                            && skeleton.getRigRevision() == revision,
                    "capacity rejection partially mutated the skeleton");
        }
    }

    /**
     * Adds raw stored weights without clamping, so a normalized vertex sums to 1 and a cleared one
     * to 0.
     */
    private static float sum(Skeleton skeleton, String key) {
        float result = 0f;
        for (Bone bone : skeleton.getAllBones()) result += bone.getVertexWeight(key);
        return result;
    }

    /**
     * Absolute tolerance of 0.0001, enough for the float rounding in the traced weights.
     */
    private static boolean close(float left, float right) {
        return Math.abs(left - right) < 0.0001f;
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
