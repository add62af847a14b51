package com.draritix.objanim.common.bone;

import com.draritix.objanim.common.animation.runtime.MatrixOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One bone of a skeleton: rest HEAD/TAIL, a pose (rotation in degrees, scale, offset added to the
 * head) and per-vertex weights keyed by VertexWeightKey. Matrices are column-major float[16] and
 * are built with MatrixOps, the same way CompiledRig and PoseBuffer build them.
 */
public class Bone {
    private final String name;
    private Bone parent;
    private final List<Bone> children = new ArrayList<>();

    private float headX, headY, headZ;
    private float tailX, tailY = 1, tailZ;

    private float rotationX, rotationY, rotationZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float offsetX, offsetY, offsetZ;

    private final float[] localMatrix = identity();
    private final float[] worldMatrix = identity();
    private final float[] inverseBindMatrix = identity();

    private final Map<String, Float> vertexWeights = new LinkedHashMap<>();
    /** Reports structural edits (head, tail, weights) to the owning skeleton. */
    private Runnable rigDirtyCallback;

    public Bone(String name) {
        this.name = name;
    }

    public Bone(String name, float hx, float hy, float hz, float tx, float ty, float tz) {
        this.name = name;
        this.headX = hx; this.headY = hy; this.headZ = hz;
        this.tailX = tx; this.tailY = ty; this.tailZ = tz;
    }

    public String getName() { return name; }

    public Bone getParent() { return parent; }

    /**
     * Moves this bone under the given parent (null makes it a root). A parent that is this bone
     * or one of its descendants is refused before anything changes.
     */
    public void setParent(Bone newParent) {
        for (Bone p = newParent; p != null; p = p.parent) {
            if (p == this) throw new IllegalArgumentException("Bone parent cycle: " + name);
        }
        if (parent != null) parent.children.remove(this);
        parent = newParent;
        if (newParent != null && !newParent.children.contains(this)) newParent.children.add(this);
    }

    /** The live child list. */
    public List<Bone> getChildren() { return children; }

    public float getHeadX() { return headX; }
    public float getHeadY() { return headY; }
    public float getHeadZ() { return headZ; }
    public float getTailX() { return tailX; }
    public float getTailY() { return tailY; }
    public float getTailZ() { return tailZ; }

    public void setHead(float x, float y, float z) {
        headX = x; headY = y; headZ = z;
        markRigDirty();
    }

    public void setTail(float x, float y, float z) {
        tailX = x; tailY = y; tailZ = z;
        markRigDirty();
    }

    public float getRotationX() { return rotationX; }
    public float getRotationY() { return rotationY; }
    public float getRotationZ() { return rotationZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }

    // Pose edits never touch the rig revision: they only change what is sampled.
    public void setRotation(float x, float y, float z) { rotationX = x; rotationY = y; rotationZ = z; }
    public void setScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; }
    public void setOffset(float x, float y, float z) { offsetX = x; offsetY = y; offsetZ = z; }

    public void setPoseValues(float rx, float ry, float rz, float sx, float sy, float sz,
                              float ox, float oy, float oz) {
        setRotation(rx, ry, rz);
        setScale(sx, sy, sz);
        setOffset(ox, oy, oz);
    }

    /** Sets the pose values and rebuilds the local matrix. */
    public void setPose(float rx, float ry, float rz, float sx, float sy, float sz,
                        float ox, float oy, float oz) {
        setPoseValues(rx, ry, rz, sx, sy, sz, ox, oy, oz);
        updateLocalMatrix();
    }

    public void resetPoseValues() {
        setPoseValues(0, 0, 0, 1, 1, 1, 0, 0, 0);
    }

    public void resetPose() {
        resetPoseValues();
        updateLocalMatrix();
    }

    /** local = T(head - parent head + offset) * R * S. */
    public void updateLocalMatrix() {
        float px = parent == null ? 0F : parent.headX;
        float py = parent == null ? 0F : parent.headY;
        float pz = parent == null ? 0F : parent.headZ;
        MatrixOps.local(localMatrix, 0, headX - px + offsetX, headY - py + offsetY, headZ - pz + offsetZ,
                rotationX, rotationY, rotationZ, scaleX, scaleY, scaleZ);
    }

    /** world = parent world * local, then the same for every descendant. */
    public void updateWorldMatrix() {
        if (parent == null) {
            System.arraycopy(localMatrix, 0, worldMatrix, 0, 16);
        } else {
            MatrixOps.multiply(worldMatrix, 0, parent.worldMatrix, 0, localMatrix, 0);
        }
        for (Bone child : children) {
            child.updateWorldMatrix();
        }
    }

    public void computeInverseBindMatrix() {
        MatrixOps.invert(inverseBindMatrix, 0, worldMatrix, 0);
    }

    /** The live matrix; callers must not write to it. */
    public float[] getWorldMatrix() { return worldMatrix; }

    public float[] getInverseBindMatrix() { return inverseBindMatrix; }

    /** A weight of zero or less removes the vertex from this bone. */
    public void setVertexWeight(String vertexKey, float weight) {
        String key = VertexWeightKey.canonicalize(vertexKey);
        boolean changed;
        if (weight > 0F) {
            Float previous = vertexWeights.put(key, weight);
            changed = previous == null || previous != weight;
        } else {
            changed = vertexWeights.remove(key) != null;
        }
        if (changed) markRigDirty();
    }

    public float getVertexWeight(String vertexKey) {
        Float weight = vertexWeights.get(VertexWeightKey.canonicalize(vertexKey));
        return weight == null ? 0F : weight;
    }

    public Map<String, Float> getAllVertexWeights() {
        return Collections.unmodifiableMap(vertexWeights);
    }

    /** Removes the given vertices; the rig is marked dirty once, and only if one was present. */
    public int removeVertexWeights(Set<String> vertexKeys) {
        int removed = 0;
        for (String key : vertexKeys) {
            if (vertexWeights.remove(VertexWeightKey.canonicalize(key)) != null) removed++;
        }
        if (removed > 0) markRigDirty();
        return removed;
    }

    public void clearVertexWeights() {
        if (vertexWeights.isEmpty()) return;
        vertexWeights.clear();
        markRigDirty();
    }

    /** out = world * inverseBind * (x, y, z, w), the xyz part. */
    public void transformVertexInto(float[] out, float x, float y, float z, float w) {
        float[] b = inverseBindMatrix;
        float bx = b[0] * x + b[4] * y + b[8] * z + b[12] * w;
        float by = b[1] * x + b[5] * y + b[9] * z + b[13] * w;
        float bz = b[2] * x + b[6] * y + b[10] * z + b[14] * w;
        float bw = b[3] * x + b[7] * y + b[11] * z + b[15] * w;
        float[] m = worldMatrix;
        out[0] = m[0] * bx + m[4] * by + m[8] * bz + m[12] * bw;
        out[1] = m[1] * bx + m[5] * by + m[9] * bz + m[13] * bw;
        out[2] = m[2] * bx + m[6] * by + m[10] * bz + m[14] * bw;
    }

    public float[] transformVertex(float x, float y, float z, float w) {
        float[] out = new float[3];
        transformVertexInto(out, x, y, z, w);
        return out;
    }

    public void setRigDirtyCallback(Runnable callback) {
        this.rigDirtyCallback = callback;
    }

    private void markRigDirty() {
        if (rigDirtyCallback != null) rigDirtyCallback.run();
    }

    private static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1F;
        return m;
    }
}
