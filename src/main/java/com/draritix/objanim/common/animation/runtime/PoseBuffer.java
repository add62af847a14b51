/*
 * Builds per-bone skin matrices (posed world times inverse bind) and 3x3 normal matrices for one
 * pose, then uses them to skin single vertices and normals. sample builds the pose from a compiled
 * bone clip at one bucket and the rig's rest heads. capture instead reads the world and inverse
 * bind matrices that a Skeleton's bones already hold. Both go through a CompiledRig, whose
 * VertexSkinWeights supply up to four bone influences found by a vertex's exact position.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

/**
 * Immutable skin matrices and normal matrices for one pose.
 */
public final class PoseBuffer {
    private final CompiledRig rig;
    private final float[] skinMatrices;
    /**
     * Stride 9 per bone, indexed in the same way as skinMatrices.
     */
    private final float[] normalMatrices;

    private PoseBuffer(CompiledRig rig, float[] skinMatrices, float[] normalMatrices) {
        this.rig = rig;
        this.skinMatrices = skinMatrices;
        this.normalMatrices = normalMatrices;
    }

    static PoseBuffer sample(CompiledBoneClip clip, int bucket) {
        CompiledRig rig = clip.rig();
        int count = rig.boneCount();
        float[] world = new float[Math.multiplyExact(count, 16)];
        float[] skin = new float[Math.multiplyExact(count, 16)];
        float[] normals = new float[Math.multiplyExact(count, 9)];
        float[] local = new float[16];
        float[] values = new float[9];
        // Two buckets per frame: bucket 5 samples frame 2.5.
        float frame = bucket / 2F;
        for (int i = 0; i < count; i++) {
            // values holds nine channels: slots 0 to 5 feed the local matrix after the
            // translation, and slots 6 to 8 offset the rest head.
            clip.sampleBone(i, frame, values);
            MatrixOps.local(local, 0,
                    rig.relativeHeadX(i) + values[6], rig.relativeHeadY(i) + values[7],
                    rig.relativeHeadZ(i) + values[8],
                    values[0], values[1], values[2], values[3], values[4], values[5]);
            int m = i * 16;
            int parent = rig.parent(i);
            if (parent < 0) {
                System.arraycopy(local, 0, world, m, 16);
            } else {
                // The parent's world row must already be written, so this depends on parents
                // having lower indices than their children.
                MatrixOps.multiply(world, m, world, parent * 16, local, 0);
            }
            // Skin is world times inverse bind, so a vertex given in bind space is carried into
            // the posed world.
            MatrixOps.multiply(skin, m, world, m, rig.inverseBindMatrices(), m);
            MatrixOps.normalMatrix(normals, i * 9, skin, m);
        }
        return new PoseBuffer(rig, skin, normals);
    }

    public static PoseBuffer capture(Skeleton skeleton) {
        if (skeleton == null) {
            return null;
        }
        // The nine pose channels are saved before computeBindPose and restored after it, matched
        // by position in getAllBones, so that iteration order must be the same both times.
        // updatePose then refreshes the world matrices from the restored values.
        if (!skeleton.isBindPoseComputed()) {
            float[] saved = new float[Math.multiplyExact(skeleton.getBoneCount(), 9)];
            int s = 0;
            for (Bone bone : skeleton.getAllBones()) {
                int o = s++ * 9;
                saved[o] = bone.getRotationX();
                saved[o + 1] = bone.getRotationY();
                saved[o + 2] = bone.getRotationZ();
                saved[o + 3] = bone.getScaleX();
                saved[o + 4] = bone.getScaleY();
                saved[o + 5] = bone.getScaleZ();
                saved[o + 6] = bone.getOffsetX();
                saved[o + 7] = bone.getOffsetY();
                saved[o + 8] = bone.getOffsetZ();
            }
            skeleton.computeBindPose();
            s = 0;
            for (Bone bone : skeleton.getAllBones()) {
                int o = s++ * 9;
                bone.setPose(saved[o], saved[o + 1], saved[o + 2],
                        saved[o + 3], saved[o + 4], saved[o + 5],
                        saved[o + 6], saved[o + 7], saved[o + 8]);
            }
            skeleton.updatePose();
        }
        // A fresh rig is compiled on every call, but the skin matrices come from each bone's own
        // world and inverse bind matrices, not from the rig's.
        CompiledRig rig = CompiledRig.compile(skeleton);
        float[] skin = new float[Math.multiplyExact(rig.boneCount(), 16)];
        float[] normals = new float[Math.multiplyExact(rig.boneCount(), 9)];
        for (int i = 0; i < rig.boneCount(); i++) {
            Bone bone = rig.sourceBone(i);
            int m = i * 16;
            MatrixOps.multiply(skin, m, bone.getWorldMatrix(), 0, bone.getInverseBindMatrix(), 0);
            MatrixOps.normalMatrix(normals, i * 9, skin, m);
        }
        return new PoseBuffer(rig, skin, normals);
    }

    public boolean hasWeights() {
        return !rig.weights().isEmpty();
    }

    public int weightedVertexCount() {
        return rig.weights().size();
    }

    public int boneCount() {
        return rig.boneCount();
    }

    /** Writes a skinned position; vertices without weights are left unchanged. */
    public void transformPositionInto(float[] out, float x, float y, float z) {
        VertexSkinWeights weights = rig.weights();
        int slot = weights.lookup(x, y, z);
        // With no weight entry for this exact position, the vertex is copied through unskinned.
        if (slot < 0) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            return;
        }
        float ox = 0F;
        float oy = 0F;
        float oz = 0F;
        // Weighted sum over up to four influences, skipping empty slots. Weights are not
        // renormalized, so influences summing to 0.5 with identity matrices halve the position.
        for (int influence = 0; influence < 4; influence++) {
            int bone = weights.bone(slot, influence);
            float weight = weights.weight(slot, influence);
            if (bone < 0 || weight <= 0F) {
                continue;
            }
            int m = bone * 16;
            // Column-major 4x4 with translation in elements 12 to 14. Example: two influences of
            // 0.5, one identity and one moving x by 2, map (1, 0, 0) to (2, 0, 0).
            ox += (skinMatrices[m] * x + skinMatrices[m + 4] * y
                    + skinMatrices[m + 8] * z + skinMatrices[m + 12]) * weight;
            oy += (skinMatrices[m + 1] * x + skinMatrices[m + 5] * y
                    + skinMatrices[m + 9] * z + skinMatrices[m + 13]) * weight;
            oz += (skinMatrices[m + 2] * x + skinMatrices[m + 6] * y
                    + skinMatrices[m + 10] * z + skinMatrices[m + 14]) * weight;
        }
        out[0] = ox;
        out[1] = oy;
        out[2] = oz;
    }

    /** Writes the skinned unit normal. */
    public void transformNormalInto(float[] out, float vertexX, float vertexY, float vertexZ,
                                    float normalX, float normalY, float normalZ) {
        VertexSkinWeights weights = rig.weights();
        int slot = weights.lookup(vertexX, vertexY, vertexZ);
        if (slot < 0) {
            // Unweighted normals are still normalized.
            normalizeInto(out, normalX, normalY, normalZ);
            return;
        }
        float tx = 0F;
        float ty = 0F;
        float tz = 0F;
        for (int influence = 0; influence < 4; influence++) {
            int bone = weights.bone(slot, influence);
            float weight = weights.weight(slot, influence);
            if (bone < 0 || weight <= 0F) {
                continue;
            }
            // Column-major 3x3. The blend is normalized afterwards, so the sum of the weights does
            // not scale the result.
            int m = bone * 9;
            tx += (normalMatrices[m] * normalX + normalMatrices[m + 3] * normalY
                    + normalMatrices[m + 6] * normalZ) * weight;
            ty += (normalMatrices[m + 1] * normalX + normalMatrices[m + 4] * normalY
                    + normalMatrices[m + 7] * normalZ) * weight;
            tz += (normalMatrices[m + 2] * normalX + normalMatrices[m + 5] * normalY
                    + normalMatrices[m + 8] * normalZ) * weight;
        }
        normalizeInto(out, tx, ty, tz);
    }

    private static void normalizeInto(float[] out, float x, float y, float z) {
        float lengthSquared = x * x + y * y + z * z;
        // Near-zero results, such as opposing influences cancelling out, fall back to (0, 1, 0).
        if (lengthSquared > 1.0E-20F) {
            float inv = 1F / (float) Math.sqrt(lengthSquared);
            out[0] = x * inv;
            out[1] = y * inv;
            out[2] = z * inv;
        } else {
            out[0] = 0F;
            out[1] = 1F;
            out[2] = 0F;
        }
    }

    public float skinMatrixValue(int boneIndex, int matrixIndex) {
        // matrixIndex runs 0 to 15 in column-major order; both indices are used unchecked.
        return skinMatrices[boneIndex * 16 + matrixIndex];
    }
}
