/*
 * Turns a mutable Skeleton into fixed arrays addressed by topology index. compile walks the
 * skeleton's ordered bones once and checks them. For each index it records the name, parent index,
 * head offset from the parent and an inverse bind matrix, plus vertex skin weights built from the
 * same bone array. Index i names the same bone in every array. PoseBuffer reads the
 * package-private bone, inverse-bind and weight accessors to build skin matrices for a pose.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable, validated bill of materials. Rest hierarchy/bind matrices are
 * derived once; every fast-path operation references a contiguous topology
 * index.
 */
public final class CompiledRig {
    /**
     * Rigs with more bones are rejected before any array is sized.
     */
    private static final int MAX_RUNTIME_BONES = 512;

    private final Skeleton source;
    /**
     * Snapshot of getRigRevision taken at compile time; it is not refreshed afterwards.
     */
    private final long sourceRevision;
    private final Bone[] bones;
    private final String[] boneNames;
    /**
     * Parent topology index per bone, or -1 for a root or for a parent that is not in the ordered
     * list.
     */
    private final int[] parents;
    /**
     * Stride 3: x, y, z of bone i start at i*3. Each value is the bone's head minus its parent's
     * head, or the absolute head for a root.
     */
    private final float[] relativeHeads;
    private final float[] inverseBindMatrices;
    private final Map<String, Integer> indexByName;
    private final VertexSkinWeights weights;

    private CompiledRig(Skeleton source, long sourceRevision, Bone[] bones, String[] boneNames,
                        int[] parents, float[] relativeHeads, float[] inverseBindMatrices,
                        Map<String, Integer> indexByName, VertexSkinWeights weights) {
        this.source = source;
        this.sourceRevision = sourceRevision;
        this.bones = bones;
        this.boneNames = boneNames;
        this.parents = parents;
        this.relativeHeads = relativeHeads;
        this.inverseBindMatrices = inverseBindMatrices;
        this.indexByName = indexByName;
        this.weights = weights;
    }

    public static CompiledRig compile(Skeleton skeleton) {
        if (skeleton == null) {
            throw new IllegalArgumentException("skeleton");
        }
        if (skeleton.getBoneCount() > MAX_RUNTIME_BONES) {
            throw new IllegalArgumentException(
                    "rig exceeds runtime bone budget: " + skeleton.getBoneCount());
        }
        List<Bone> ordered = skeleton.getBonesInOrder();
        // An identity set, so two distinct but equal bones are not merged. A null entry, or the
        // same bone object appearing twice as a cyclic walk would produce, fails here.
        IdentityHashMap<Bone, Boolean> unique = new IdentityHashMap<>();
        for (Bone bone : ordered) {
            if (bone == null || unique.put(bone, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Bone hierarchy contains a duplicate/cycle");
            }
        }
        // A list shorter than the reported count means some bones were not reached by the
        // ordering, for example detached ones.
        if (ordered.size() != skeleton.getBoneCount()) {
            throw new IllegalArgumentException("Bone hierarchy contains a detached or cyclic bone");
        }
        Bone[] bones = ordered.toArray(Bone[]::new);
        if (bones.length > MAX_RUNTIME_BONES) {
            throw new IllegalArgumentException("rig exceeds runtime bone budget: " + bones.length);
        }
        String[] names = new String[bones.length];
        int[] parents = new int[bones.length];
        float[] relativeHeads = new float[Math.multiplyExact(bones.length, 3)];
        float[] bindWorld = new float[Math.multiplyExact(bones.length, 16)];
        float[] inverseBind = new float[Math.multiplyExact(bones.length, 16)];
        IdentityHashMap<Bone, Integer> byBone = new IdentityHashMap<>();
        Map<String, Integer> byName = new LinkedHashMap<>();
        // Names must be unique because boneIndex maps each name to exactly one index.
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            names[i] = bone.getName();
            if (byName.put(names[i], i) != null) {
                throw new IllegalArgumentException("Duplicate bone name: " + names[i]);
            }
            byBone.put(bone, i);
        }
        float[] local = new float[16];
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            Bone parent = bone.getParent();
            // A parent missing from byBone is treated as no parent: the index becomes -1 and the
            // head is measured from the origin.
            Integer parentIndex = parent == null ? null : byBone.get(parent);
            parents[i] = parentIndex == null ? -1 : parentIndex;
            // Example: head (1, 2, 3) with parent head (1, 0, 0) gives relative head (0, 2, 3).
            float x = bone.getHeadX() - (parentIndex == null ? 0F : parent.getHeadX());
            float y = bone.getHeadY() - (parentIndex == null ? 0F : parent.getHeadY());
            float z = bone.getHeadZ() - (parentIndex == null ? 0F : parent.getHeadZ());
            int h = i * 3;
            relativeHeads[h] = x;
            relativeHeads[h + 1] = y;
            relativeHeads[h + 2] = z;
            // The bind local matrix takes only the relative head from the bone. The remaining
            // arguments are fixed constants, not the bone's current rotation or scale.
            MatrixOps.local(local, 0, x, y, z, 0F, 0F, 0F, 1F, 1F, 1F);
            int m = i * 16;
            if (parentIndex == null) {
                System.arraycopy(local, 0, bindWorld, m, 16);
            } else {
                // Reads the parent's bind world row, which is filled only if the parent's index is
                // lower than this bone's. This relies on the order that getBonesInOrder returns.
                MatrixOps.multiply(bindWorld, m, bindWorld, parentIndex * 16, local, 0);
            }
            // The inverse is stored per bone so that sampling can map a posed world matrix back
            // through the bind pose.
            MatrixOps.invert(inverseBind, m, bindWorld, m);
        }
        // Map.copyOf gives an unmodifiable map whose iteration order need not follow bone order.
        // It is only used for lookups by name.
        return new CompiledRig(
                skeleton,
                skeleton.getRigRevision(),
                bones,
                names,
                parents,
                relativeHeads,
                inverseBind,
                Map.copyOf(byName),
                VertexSkinWeights.compile(bones));
    }

    public Skeleton source() {
        return source;
    }

    public long sourceRevision() {
        return sourceRevision;
    }

    public int boneCount() {
        return bones.length;
    }

    public String boneName(int index) {
        return boneNames[index];
    }

    /**
     * Returns -1 for a name that is not in the rig.
     */
    public int boneIndex(String name) {
        return indexByName.getOrDefault(name, -1);
    }

    public int parent(int index) {
        return parents[index];
    }

    public float relativeHeadX(int index) {
        return relativeHeads[index * 3];
    }

    public float relativeHeadY(int index) {
        return relativeHeads[index * 3 + 1];
    }

    public float relativeHeadZ(int index) {
        return relativeHeads[index * 3 + 2];
    }

    Bone sourceBone(int index) {
        return bones[index];
    }

    /**
     * Returns the backing array itself, so callers must not write into it; every pose sampled from
     * this rig reads it.
     */
    float[] inverseBindMatrices() {
        return inverseBindMatrices;
    }

    VertexSkinWeights weights() {
        return weights;
    }
}
