package com.draritix.objanim.common.bone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a complete skeletal rig for an OBJ model.
 * Manages the bone hierarchy, inverse bind matrices, and weight data.
 */
public class Skeleton {

    private String name;
    private List<Bone> rootBones;
    private Map<String, Bone> bonesByName;
    private boolean bindPoseComputed;
    /**
     * This increases by one on every structural change, through markRigDirty.
     */
    private long rigRevision = 1L;

    public Skeleton(String name) {
        this.name = name;
        this.rootBones = new ArrayList<>();
        // Insertion order fixes iteration order for weighting, copying and getAllBones.
        this.bonesByName = new LinkedHashMap<>();
        this.bindPoseComputed = false;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Creates and adds a new bone to the skeleton.
     */
    public Bone createBone(String boneName) {
        // Both checks run before any mutation, so a rejected call leaves the bones and the
        // revision unchanged.
        requireUniqueName(boneName);
        requireBoneCapacity();
        Bone bone = new Bone(boneName);
        attachBone(bone);
        bonesByName.put(boneName, bone);
        // New bones start as roots; setParent moves them.
        rootBones.add(bone);
        markRigDirty();
        return bone;
    }

    /**
     * Creates and adds a new bone with explicit HEAD/TAIL.
     */
    public Bone createBone(String boneName, float hx, float hy, float hz,
                           float tx, float ty, float tz) {
        requireUniqueName(boneName);
        requireBoneCapacity();
        Bone bone = new Bone(boneName, hx, hy, hz, tx, ty, tz);
        attachBone(bone);
        bonesByName.put(boneName, bone);
        rootBones.add(bone); // Will be moved if parent is set
        markRigDirty();
        return bone;
    }

    /**
     * Adds an existing bone to the skeleton.
     */
    public void addBone(Bone bone) {
        if (bone == null) return;
        Bone existing = bonesByName.get(bone.getName());
        if (existing != null && existing != bone) {
            throw new IllegalArgumentException("Duplicate bone name: " + bone.getName());
        }
        // Re-adding the same instance is allowed and does not count against the limit.
        if (existing == null) requireBoneCapacity();
        attachBone(bone);
        bonesByName.put(bone.getName(), bone);
        if (bone.getParent() == null && !rootBones.contains(bone)) {
            rootBones.add(bone);
        }
        markRigDirty();
    }

    /**
     * Removes a bone by name. Re-parents children to the removed bone's parent.
     */
    public void removeBone(String boneName) {
        Bone bone = bonesByName.remove(boneName);
        if (bone != null) {
            rootBones.remove(bone);

            // Re-parent children
            if (bone.getParent() != null) {
                bone.getParent().getChildren().remove(bone);
            }
            // Iterate over a copy because setParent can change this bone's child list. Children
            // move to the removed bone's parent, or become roots if it had none.
            for (Bone child : new ArrayList<>(bone.getChildren())) {
                child.setParent(bone.getParent());
                if (bone.getParent() == null) {
                    rootBones.add(child);
                }
            }
        }
        markRigDirty();
    }

    /**
     * Sets the parent of a bone by name.
     */
    public void setParent(String childName, String parentName) {
        Bone child = bonesByName.get(childName);
        // An unknown parent name yields null, which makes the child a root.
        Bone parent = parentName != null ? bonesByName.get(parentName) : null;
        if (child != null) {
            child.setParent(parent);
            // Removing first keeps the child in the root list at most once; a child that stays a
            // root moves to the end of the root order.
            rootBones.remove(child);
            if (parent == null) {
                rootBones.add(child);
            }
        }
        markRigDirty();
    }

    public Bone getBone(String name) { return bonesByName.get(name); }
    /**
     * Returns the live list, not a copy.
     */
    public List<Bone> getRootBones() { return rootBones; }
    public Collection<Bone> getAllBones() { return bonesByName.values(); }
    public int getBoneCount() { return bonesByName.size(); }

    /** Returns first {@code Bone_N} (from {@code Bone_1}) that is not already taken. */
    public String nextAvailableBoneName(String prefix) {
        String base = prefix == null || prefix.isBlank() ? "Bone_" : prefix;
        // There are size + 1 candidates and at most size taken names, so one is always free and
        // the throw below is not reached. Example: with Bone_1 and Bone_3 taken, this returns
        // Bone_2.
        for (int suffix = 1; suffix <= bonesByName.size() + 1; suffix++) {
            String candidate = base + suffix;
            if (!bonesByName.containsKey(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to allocate a unique bone name");
    }

    public boolean canAddBone() { return bonesByName.size() < 512; }
    public long getRigRevision() { return rigRevision; }

    private void requireUniqueName(String boneName) {
        // Blank names are rejected as well as null ones.
        if (boneName == null || boneName.isBlank()) {
            throw new IllegalArgumentException("Bone name must not be empty");
        }
        if (bonesByName.containsKey(boneName)) {
            throw new IllegalArgumentException("Duplicate bone name: " + boneName);
        }
    }

    private void requireBoneCapacity() {
        if (!canAddBone()) {
            throw new IllegalStateException("Bone limit reached (512)");
        }
    }

    private void attachBone(Bone bone) {
        // Edits made on the bone report back here and advance this skeleton's revision.
        bone.setRigDirtyCallback(this::markRigDirty);
    }

    /**
     * Any structural change both invalidates the inverse bind matrices and advances the revision.
     */
    private void markRigDirty() {
        bindPoseComputed = false;
        rigRevision++;
    }

    /**
     * Returns all bones in dependency order (parents before children).
     * Uses depth-first traversal from root bones.
     */
    public List<Bone> getBonesInOrder() {
        List<Bone> result = new ArrayList<>();
        for (Bone root : rootBones) {
            collectBonesDepthFirst(root, result);
        }
        return result;
    }

    /**
     * Preorder traversal: each bone precedes its descendants, and recursion depth equals hierarchy
     * depth.
     */
    private void collectBonesDepthFirst(Bone bone, List<Bone> list) {
        list.add(bone);
        for (Bone child : bone.getChildren()) {
            collectBonesDepthFirst(child, list);
        }
    }

    /**
     * Computes inverse bind matrices for all bones.
     * Must be called after all bones are created and hierarchy is established.
     * The bind pose is the current rest pose (without offsets/pose transforms).
     */
    public void computeBindPose() {
        // Update world matrices from rest pose
        for (Bone bone : bonesByName.values()) {
            // Pose values are cleared so that the bind pose is the rest pose. Local matrices must
            // be current before world matrices combine them.
            bone.resetPoseValues();
            bone.updateLocalMatrix();
        }
        // World matrices are built from the roots down, so each parent is ready before its
        // children.
        for (Bone root : rootBones) {
            root.updateWorldMatrix();
        }

        // Compute inverse bind matrices
        for (Bone bone : bonesByName.values()) {
            // Inverse bind matrices are taken only after every world matrix is final.
            bone.computeInverseBindMatrix();
        }

        bindPoseComputed = true;
    }

    /**
     * Updates all bone world matrices based on current offsets and pose transforms.
     * Call this before transforming vertices.
     */
    public void updatePose() {
        // First update all local matrices
        for (Bone bone : bonesByName.values()) {
            // All local matrices are updated first, so the root-down pass below reads current
            // values for every bone.
            bone.updateLocalMatrix();
        }
        // Then update world matrices (from roots down)
        for (Bone root : rootBones) {
            root.updateWorldMatrix();
        }
    }

    /**
     * Resets the entire skeleton to its rest (bind) pose.
     */
    public void resetPose() {
        for (Bone bone : bonesByName.values()) {
            bone.resetPoseValues();
        }
        updatePose();
    }

    public boolean isBindPoseComputed() { return bindPoseComputed; }

    /**
     * Performs automatic weight assignment based on proximity to bone segments.
     * A bone within the radius gets {@code 1 - (distance / radius)^falloff},
     * and the candidate weights are then normalized per vertex.
     *
     * @param vertices     list of vertex positions as [x, y, z] triplets
     * @param influenceRadius radius of influence for each bone
     * @param falloff      falloff exponent
     */
    public void autoWeightVertices(List<float[]> vertices, float influenceRadius, float falloff) {
        // Candidate index i follows the name map's insertion order.
        List<Bone> bones = new ArrayList<>(bonesByName.values());
        // This array is reused for each vertex; every slot is rewritten before it is read, so no
        // reset is needed.
        float[] candidateWeights = new float[bones.size()];

        for (float[] v : vertices) {
            if (v == null || v.length < 3) continue;
            // Positions that map to the same key share one weight entry.
            String vKey = VertexWeightKey.of(v[0], v[1], v[2]);
            float totalWeight = 0f;

            for (int i = 0; i < bones.size(); i++) {
                Bone b = bones.get(i);
                // Remove every stale owner before adding the selected
                // candidate set. Auto weights, like paint, are always one
                // normalized responsibility across the entire rig.
                b.setVertexWeight(vKey, 0f);
                float dist = distanceToSegment(v[0], v[1], v[2],
                        b.getHeadX(), b.getHeadY(), b.getHeadZ(),
                        b.getTailX(), b.getTailY(), b.getTailZ());
                float weight = 0f;
                // Only distances strictly inside the radius count, so a radius of 0 or less gives
                // every bone zero. Example: radius 2, falloff 2 and distance 1 give 1 - 0.5^2 =
                // 0.75. Together with a bone at distance 0 (weight 1), normalizing yields about
                // 0.571 and 0.429.
                if (dist < influenceRadius) {
                    weight = 1f - (float) Math.pow(dist / influenceRadius, falloff);
                    if (weight <= 0.001f) weight = 0f;
                }
                candidateWeights[i] = weight;
                totalWeight += weight;
            }

            // A vertex that no bone reaches keeps no owner, because every bone was zeroed above.
            if (totalWeight > 0.001f) {
                for (int i = 0; i < bones.size(); i++) {
                    float weight = candidateWeights[i];
                    if (weight > 0f) bones.get(i).setVertexWeight(vKey, weight / totalWeight);
                }
            }
        }
    }

    /**
     * Assigns one vertex to one bone across the complete skeleton, replacing
     * every prior owner. This is intentionally not proximity-based.
     */
    public boolean assignVertexExclusive(String targetBoneName, String vertexKey) {
        Bone target = bonesByName.get(targetBoneName);
        // Returns false without changes for an unknown bone or a null key.
        if (target == null || vertexKey == null) return false;
        String canonical = VertexWeightKey.canonicalize(vertexKey);
        for (Bone bone : bonesByName.values()) {
            bone.setVertexWeight(canonical, bone == target ? 1f : 0f);
        }
        return true;
    }

    /**
     * Paints one bone's contribution and distributes the remaining influence
     * proportionally among the skeleton's other owners. Multiple bones are
     * therefore always normalized by the runtime weight model, even when a tool
     * requests a convenient fractional blend such as 0.5 and 0.5.
     */
    public boolean setVertexWeightNormalized(String targetBoneName, String vertexKey, float requestedWeight) {
        Bone target = bonesByName.get(targetBoneName);
        if (target == null || vertexKey == null) return false;
        String canonical = VertexWeightKey.canonicalize(vertexKey);
        // Non-finite requests count as 0, and all other requests are clamped to [0, 1].
        float value = Float.isFinite(requestedWeight)
                ? Math.max(0f, Math.min(1f, requestedWeight))
                : 0f;

        float otherCurrent = 0f;
        for (Bone bone : bonesByName.values()) {
            if (bone != target) otherCurrent += Math.max(0f, bone.getVertexWeight(canonical));
        }
        // The other owners are rescaled to share whatever the target leaves. Example: if the
        // target asks for 0.5 and the one other owner holds 0.2, that owner is scaled by 0.5 / 0.2
        // = 2.5, to 0.5.
        float remaining = 1f - value;
        float otherTarget = otherCurrent > 0f ? remaining / otherCurrent : 0f;
        for (Bone bone : bonesByName.values()) {
            if (bone != target) {
                bone.setVertexWeight(canonical, bone.getVertexWeight(canonical) * otherTarget);
            }
        }
        target.setVertexWeight(canonical, value);
        // With no other owner the scale factor is 0, and this pass raises a lone nonzero target to
        // 1. A sole owner therefore stays at full weight whatever value is requested.
        normalizeVertexWeights(canonical);
        return true;
    }

    /**
     * Brush-relative default subtract: lower the selected bone by one delta and
     * renormalize all other current owners. When no other owner exists, store
     * an absolute zero-weight assignment instead of normalizing the value back
     * into a silent no-op.
     */
    public boolean subtractVertexWeightNormalized(String targetBoneName, String vertexKey, float amount) {
        Bone target = bonesByName.get(targetBoneName);
        if (target == null || vertexKey == null) return false;
        String canonical = VertexWeightKey.canonicalize(vertexKey);
        float current = Math.max(0f, target.getVertexWeight(canonical));
        // A target that already holds no weight is left unchanged but still reported as handled.
        if (current <= 0.001f) return true;
        float otherCurrent = 0f;
        for (Bone bone : bonesByName.values()) {
            if (bone != target) otherCurrent += Math.max(0f, bone.getVertexWeight(canonical));
        }
        // Routing a sole owner through setVertexWeightNormalized would snap it back to 1. It is
        // zeroed directly instead, leaving the vertex with no weight.
        if (otherCurrent <= 0.001f) {
            target.setVertexWeight(canonical, 0f);
            return true;
        }
        float delta = Float.isFinite(amount) ? Math.max(0f, amount) : 0f;
        // Example: target 0.6, other 0.4 and amount 0.25 store 0.35 and rescale the other owner to
        // 0.65.
        return setVertexWeightNormalized(targetBoneName, canonical,
                Math.max(0f, current - delta));
    }

    /**
     * Normalizes one vertex's per-bone weights so they sum to 1.0.
     */
    public void normalizeVertexWeights(String vertexKey) {
        String canonical = VertexWeightKey.canonicalize(vertexKey);
        float rawTotal = 0f;
        for (Bone bone : bonesByName.values()) {
            rawTotal += Math.max(0f, bone.getVertexWeight(canonical));
        }
        // A vertex whose total weight is negligible loses every owner rather than being inflated
        // from noise.
        if (rawTotal <= 0.001f) {
            for (Bone bone : bonesByName.values()) {
                bone.setVertexWeight(canonical, 0f);
            }
            return;
        }

        // Shares at or below 0.1% of the total are dropped, and the remaining weights are rescaled
        // to sum to 1. Example: raw 0.5, 0.5 and 0.0005 give a total of 1.0005. The third share is
        // under 0.001, so it becomes 0 and the other two become 0.5 each.
        float eligibleTotal = 0f;
        for (Bone bone : bonesByName.values()) {
            float raw = Math.max(0f, bone.getVertexWeight(canonical));
            if (raw / rawTotal > 0.001f) eligibleTotal += raw;
        }
        // When every share is at or below the threshold, the weights are left as they are.
        if (eligibleTotal <= 0f) return;

        for (Bone bone : bonesByName.values()) {
            float raw = Math.max(0f, bone.getVertexWeight(canonical));
            float normalized = raw / rawTotal;
            bone.setVertexWeight(canonical, normalized > 0.001f ? raw / eligibleTotal : 0f);
        }
    }

    private float distanceToSegment(float px, float py, float pz,
                                    float ax, float ay, float az,
                                    float bx, float by, float bz) {
        float abx = bx - ax, aby = by - ay, abz = bz - az;
        float apx = px - ax, apy = py - ay, apz = pz - az;
        float ab2 = abx * abx + aby * aby + abz * abz;
        // A head and tail closer than 1e-4 apart are treated as a single point, to avoid dividing
        // by a near-zero length.
        if (ab2 < 1e-8f) {
            return (float) Math.sqrt(apx * apx + apy * apy + apz * apz);
        }
        // Clamping t to [0, 1] measures the distance to the segment, not to the infinite line
        // through it.
        float t = Math.max(0, Math.min(1, (apx * abx + apy * aby + apz * abz) / ab2));
        float cx = ax + t * abx, cy = ay + t * aby, cz = az + t * abz;
        float dx = px - cx, dy = py - cy, dz = pz - cz;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Per-thread scratch lets concurrent threads transform vertices without sharing buffers.
     */
    private static final ThreadLocal<float[]> TRANSFORM_SCRATCH =
            ThreadLocal.withInitial(() -> new float[3]);

    private static final ThreadLocal<LegacyInfluenceScratch> LEGACY_INFLUENCES =
            ThreadLocal.withInitial(LegacyInfluenceScratch::new);

    /**
     * Compatibility transform for callers that do not use a compiled
     * {@code PoseBuffer}. It blends the four strongest bone influences of the
     * vertex, normalized by their total weight.
     */
    public float[] transformVertex(float vx, float vy, float vz) {
        // This allocates a fresh array per call; transformVertexInto avoids that.
        float[] result = new float[3];
        transformVertexInto(result, vx, vy, vz);
        return result;
    }

    /** Compatibility transform into caller-owned output storage. */
    public void transformVertexInto(float[] result, float vx, float vy, float vz) {
        String vKey = VertexWeightKey.of(vx, vy, vz);
        // The scratch storage is per thread and must be reset here, since it still holds the
        // previous call's influences.
        LegacyInfluenceScratch influences = LEGACY_INFLUENCES.get();
        influences.reset();
        for (Bone root : rootBones) {
            collectLegacyInfluences(root, vKey, influences);
        }

        // Only the four strongest weights count, normalized by their own sum. Example: weights
        // 0.4, 0.3, 0.2, 0.05 and 0.05 keep the first four, totalling 0.95, so the first bone
        // contributes 0.4 / 0.95, about 0.421.
        float totalWeight = influences.weights[0] + influences.weights[1]
                + influences.weights[2] + influences.weights[3];
        // A vertex without usable weights passes through at its input position.
        if (totalWeight <= 0.001f) {
            result[0] = vx;
            result[1] = vy;
            result[2] = vz;
            return;
        }

        float outX = 0f, outY = 0f, outZ = 0f;
        float[] v = TRANSFORM_SCRATCH.get();
        float inverseTotal = 1.0f / totalWeight;

        for (int i = 0; i < 4; i++) {
            Bone bone = influences.bones[i];
            // Slots stay null when fewer than four bones influence the vertex.
            if (bone == null) continue;
            float normalized = influences.weights[i] * inverseTotal;
            bone.transformVertexInto(v, vx, vy, vz, 1.0f);
            outX += v[0] * normalized;
            outY += v[1] * normalized;
            outZ += v[2] * normalized;
        }

        result[0] = outX;
        result[1] = outY;
        result[2] = outZ;
    }

    private static void collectLegacyInfluences(Bone bone, String key, LegacyInfluenceScratch result) {
        float weight = bone.getVertexWeight(key);
        // Non-finite and near-zero weights never become influences.
        if (Float.isFinite(weight) && weight > 0.001f) {
            // Insertion into a four-slot list kept in descending weight order; a weight not above
            // any slot is dropped.
            for (int i = 0; i < 4; i++) {
                // Strict comparison: a bone with an equal weight is placed
                // after the one already collected, so earlier bones in
                // traversal order win ties.
                if (weight > result.weights[i]) {
                    // Shifting down discards whatever was in the last slot.
                    for (int j = 3; j > i; j--) {
                        result.weights[j] = result.weights[j - 1];
                        result.bones[j] = result.bones[j - 1];
                    }
                    result.weights[i] = weight;
                    result.bones[i] = bone;
                    break;
                }
            }
        }
        for (Bone child : bone.getChildren()) {
            collectLegacyInfluences(child, key, result);
        }
    }

    private static final class LegacyInfluenceScratch {
        private final Bone[] bones = new Bone[4];
        private final float[] weights = new float[4];

        private void reset() {
            Arrays.fill(bones, null);
            Arrays.fill(weights, 0f);
        }
    }

    /**
     * Creates a deep copy of this skeleton.
     */
    public Skeleton copy() {
        Skeleton copy = new Skeleton(name);
        Map<Bone, Bone> boneMap = new HashMap<>();

        // First pass: create all bone copies without parent relationships
        for (Bone orig : bonesByName.values()) {
            // Copies are created in a first pass because name order need not put parents first;
            // parents are linked in the second pass.
            Bone copyBone = new Bone(orig.getName(),
                    orig.getHeadX(), orig.getHeadY(), orig.getHeadZ(),
                    orig.getTailX(), orig.getTailY(), orig.getTailZ());
            copyBone.setRotation(orig.getRotationX(), orig.getRotationY(), orig.getRotationZ());
            copyBone.setScale(orig.getScaleX(), orig.getScaleY(), orig.getScaleZ());

            // Copy vertex weights
            for (Map.Entry<String, Float> we : orig.getAllVertexWeights().entrySet()) {
                copyBone.setVertexWeight(we.getKey(), we.getValue());
            }

            boneMap.put(orig, copyBone);
            copy.attachBone(copyBone);
            copy.bonesByName.put(copyBone.getName(), copyBone);
        }

        // Second pass: establish parent relationships
        for (Bone orig : bonesByName.values()) {
            Bone copyBone = boneMap.get(orig);
            if (orig.getParent() != null) {
                Bone copyParent = boneMap.get(orig.getParent());
                copyBone.setParent(copyParent);
            } else {
                // Roots are added in name-map order, which can differ from this skeleton's root
                // order.
                copy.rootBones.add(copyBone);
            }
        }

        // Compute bind pose on the copy
        if (bindPoseComputed) {
            // The copy's bind pose is rebuilt only when the source had one.
            copy.computeBindPose();
        }

        return copy;
    }

    /**
     * Clears all bones from this skeleton.
     */
    public void clear() {
        rootBones.clear();
        bonesByName.clear();
        markRigDirty();
    }
}
