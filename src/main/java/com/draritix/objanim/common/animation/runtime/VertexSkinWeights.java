/*
 * Compiles per-bone vertex weights into a fixed hash table keyed by quantized vertex position,
 * holding up to four bone influences per vertex with weights scaled to sum to one. compile gathers
 * every bone's entries into one Accumulator per Coord, then the private constructor sizes a
 * power-of-two table and inserts each vertex by linear probing. lookup quantizes a query position
 * with the same VertexWeightKey.quantize used when parsing keys, so equal positions land on the
 * same slot. The slot it returns indexes bone and weight, which read the four influences stored at
 * slot * 4. Nothing changes the table after construction.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.VertexWeightKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class VertexSkinWeights {
    private static final int MAX_RUNTIME_VERTICES = 250_000;

    private final int mask;
    private final int vertexCount;
    private final boolean[] used;
    private final int[] qx;
    private final int[] qy;
    private final int[] qz;
    private final int[] boneIndices;
    private final float[] weights;

    private VertexSkinWeights(int count, Map<Coord, Accumulator> source) {
        if (count < 0 || count > MAX_RUNTIME_VERTICES)
            throw new IllegalArgumentException("rig exceeds runtime weight budget: " + count);
        int capacity = 1;
        // The capacity is at least twice the vertex count, so the table is at most half full and
        // every probe run ends at an unused slot; for example, count 3 needs 6, giving capacity 8
        // and mask 7, and count 0 still gets 4 empty slots.
        int required = Math.max(4, Math.multiplyExact(count, 2));
        while (capacity < required)
            capacity = Math.multiplyExact(capacity, 2);
        mask = capacity - 1;
        used = new boolean[capacity];
        qx = new int[capacity];
        qy = new int[capacity];
        qz = new int[capacity];
        boneIndices = new int[capacity * 4];
        weights = new float[capacity * 4];
        // Influence slots that never receive a bone keep -1 as their bone index and 0 as their
        // weight.
        Arrays.fill(boneIndices, -1);
        vertexCount = count;
        for (Map.Entry<Coord, Accumulator> entry : source.entrySet()) {
            Coord c = entry.getKey();
            // Each Coord is a distinct map key, so there is no existing entry to match and the
            // first free slot in the probe run is taken.
            int slot = findEmpty(c.x, c.y, c.z);
            used[slot] = true;
            qx[slot] = c.x;
            qy[slot] = c.y;
            qz[slot] = c.z;
            entry.getValue().writeNormalized(boneIndices, weights, slot * 4);
        }
    }

    /**
     * A weight that is null, NaN, infinite or at most 0.001 is dropped, and so is an unparsable
     * key. The budget is checked inside the loop, so the map stops growing as soon as it passes
     * the limit.
     */
    static VertexSkinWeights compile(Bone[] bones) {
        Map<Coord, Accumulator> vertices = new HashMap<>();
        for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
            for (Map.Entry<String, Float> entry : bones[boneIndex].getAllVertexWeights().entrySet()) {
                Coord c = parse(entry.getKey());
                float weight = entry.getValue() == null ? 0f : entry.getValue();
                if (c == null || !Float.isFinite(weight) || weight <= 0.001f)
                    continue;
                vertices.computeIfAbsent(c, ignored -> new Accumulator()).add(boneIndex, weight);
                if (vertices.size() > MAX_RUNTIME_VERTICES)
                    throw new IllegalArgumentException("rig exceeds runtime weight budget");
            }
        }
        return new VertexSkinWeights(vertices.size(), vertices);
    }

    public boolean isEmpty() {
        return vertexCount == 0;
    }

    public int size() {
        return vertexCount;
    }

    /**
     * Returns -1 when the probe reaches an unused slot without matching all three quantized
     * coordinates.
     */
    int lookup(float x, float y, float z) {
        int ix = quantize(x), iy = quantize(y), iz = quantize(z);
        // open addressing with linear probing
        for (int slot = mix(ix, iy, iz) & mask; used[slot]; slot = (slot + 1) & mask) {
            if (qx[slot] == ix && qy[slot] == iy && qz[slot] == iz)
                return slot;
        }
        return -1;
    }

    /**
     * influence ranges from 0 to 3, with 0 the strongest after sorting by Accumulator.add.
     */
    int bone(int slot, int influence) {
        return boneIndices[slot * 4 + influence];
    }

    float weight(int slot, int influence) {
        return weights[slot * 4 + influence];
    }

    private int findEmpty(int x, int y, int z) {
        int slot = mix(x, y, z) & mask;
        while (used[slot])
            slot = (slot + 1) & mask;
        return slot;
    }

    private static int quantize(float value) {
        return VertexWeightKey.quantize(value);
    }

    /**
     * The final xor folds the high bits into the low bits, because the mask keeps only the low
     * bits.
     */
    private static int mix(int x, int y, int z) {
        int h = x * 0x9e3779b9;
        h = Integer.rotateLeft(h, 13) ^ (y * 0x85ebca6b);
        h = Integer.rotateLeft(h, 11) ^ (z * 0xc2b2ae35);
        return h ^ (h >>> 16);
    }

    /**
     * Accepts "x,y,z" with three non-empty parts, for example "1.5,2,-3". A leading comma,
     * adjacent commas or a trailing comma fails the index checks, and a fourth part makes the last
     * parseFloat throw, which also yields null.
     */
    private static Coord parse(String key) {
        if (key == null)
            return null;
        int a = key.indexOf(',');
        int b = a < 0 ? -1 : key.indexOf(',', a + 1);
        if (a < 1 || b <= a + 1 || b >= key.length() - 1)
            return null;
        try {
            return new Coord(quantize(Float.parseFloat(key.substring(0, a))),
                    quantize(Float.parseFloat(key.substring(a + 1, b))),
                    quantize(Float.parseFloat(key.substring(b + 1))));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private record Coord(int x, int y, int z) {
    }

    private static final class Accumulator {
        private final int[] bones = { -1, -1, -1, -1 };
        private final float[] values = new float[4];

        /**
         * Keeps the four largest values in descending order by insertion. For example, [0.5, 0.3,
         * 0, 0] plus 0.4 shifts to [0.5, 0.4, 0.3, 0]. A value that beats none of the four is
         * dropped, and because the test is strict, an equal value lands after the existing one.
         */
        void add(int bone, float value) {
            for (int i = 0; i < 4; i++) {
                if (value > values[i]) {
                    for (int j = 3; j > i; j--) {
                        values[j] = values[j - 1];
                        bones[j] = bones[j - 1];
                    }
                    values[i] = value;
                    bones[i] = bone;
                    return;
                }
            }
        }

        void writeNormalized(int[] outBones, float[] outWeights, int offset) {
            float sum = values[0] + values[1] + values[2] + values[3];
            // If the sum is that small, nothing is written, so the slot keeps bone -1 and weight
            // 0.
            if (sum <= 1.0e-8f)
                return;
            float inv = 1.0f / sum;
            for (int i = 0; i < 4; i++) {
                outBones[offset + i] = bones[i];
                outWeights[offset + i] = values[i] * inv;
            }
        }
    }
}
