/*
 * Builds collision geometry from a flat triangle array, nine floats per triangle (three vertices
 * of x, y, z), and indexes it with a bounding volume hierarchy stored as parallel arrays. The
 * constructor computes overall bounds, flags whether the mesh fits the unit cube within a small
 * tolerance, then recursively sorts triangle indices by centroid along the widest axis and splits
 * them in half until a range has eight or fewer. Nodes are recorded in preorder, so the root is
 * node 0. The triangle data itself is never reordered; triangleOrder maps each leaf's range to
 * triangle indices.
 */
package com.draritix.objanim.common.collision;

import java.util.ArrayList;
import java.util.List;

/**
 * Collision geometry with a triangle BVH and, optionally, connected mesh
 * components used to decide which triangles are physical.
 */
public final class ObjCollisionMesh {

    /**
     * A range of this many triangles or fewer becomes a leaf; larger ranges are split.
     */
    static final int LEAF_TRIANGLES = 8;

    /**
     * Triangle t occupies indices t*9 to t*9+8.
     */
    final float[] triangles;
    /**
     * Permutation of triangle indices; each leaf covers a contiguous slice of it.
     */
    final int[] triangleOrder;
    final float[] nodeMinX, nodeMinY, nodeMinZ, nodeMaxX, nodeMaxY, nodeMaxZ;
    /**
     * For an inner node these hold the left and right child node indices, both non-negative; a
     * negative nodeLeft marks a leaf.
     */
    final int[] nodeLeft, nodeRightOrCount;

    public final float minX, minY, minZ, maxX, maxY, maxZ;
    public final boolean unitBlockSpace;
    public final boolean foliageFiltered;
    private final boolean componentized;
    public final ObjMeshComponents.Layout components;

    /**
     * Has no nodes at all, unlike a mesh built from an empty array, which gets one root leaf with
     * zero triangles.
     */
    static final ObjCollisionMesh EMPTY = new ObjCollisionMesh();

    private ObjCollisionMesh() {
        triangles = new float[0];
        triangleOrder = new int[0];
        nodeMinX = nodeMinY = nodeMinZ = nodeMaxX = nodeMaxY = nodeMaxZ = new float[0];
        nodeLeft = nodeRightOrCount = new int[0];
        minX = minY = minZ = maxX = maxY = maxZ = 0.0f;
        unitBlockSpace = false;
        foliageFiltered = false;
        componentized = false;
        // Built even here so that components is non-null for every instance.
        components = ObjMeshComponents.build(triangles);
    }

    ObjCollisionMesh(float[] sourceTriangles, boolean foliageFiltered) {
        // With this constructor, componentization follows the foliage flag.
        this(sourceTriangles, foliageFiltered, foliageFiltered);
    }

    ObjCollisionMesh(float[] sourceTriangles, boolean foliageFiltered, boolean componentized) {
        this.triangles = sourceTriangles;
        this.foliageFiltered = foliageFiltered;
        this.componentized = componentized;
        // A mesh that is not componentized still gets a layout, built from no triangles, so
        // component queries never meet a null field.
        this.components = componentized
                ? ObjMeshComponents.build(sourceTriangles)
                : ObjMeshComponents.build(new float[0]);
        // Trailing floats that do not make a whole triangle are ignored; a length of 20 gives 2
        // triangles.
        int triangleCount = sourceTriangles.length / 9;

        float loX = Float.POSITIVE_INFINITY;
        float loY = Float.POSITIVE_INFINITY;
        float loZ = Float.POSITIVE_INFINITY;
        float hiX = Float.NEGATIVE_INFINITY;
        float hiY = Float.NEGATIVE_INFINITY;
        float hiZ = Float.NEGATIVE_INFINITY;
        // Stepping by 3 visits every vertex of every whole triangle.
        for (int i = 0; i < triangleCount * 9; i += 3) {
            float x = sourceTriangles[i];
            float y = sourceTriangles[i + 1];
            float z = sourceTriangles[i + 2];
            loX = Math.min(loX, x); loY = Math.min(loY, y); loZ = Math.min(loZ, z);
            hiX = Math.max(hiX, x); hiY = Math.max(hiY, y); hiZ = Math.max(hiZ, z);
        }
        // With no triangles the minimums stay positive infinity and the maximums negative
        // infinity, which passes every test below, so an empty array yields unitBlockSpace true.
        this.minX = loX; this.minY = loY; this.minZ = loZ;
        this.maxX = hiX; this.maxY = hiY; this.maxZ = hiZ;
        // Tolerance for rounding at the cube faces: a vertex at 1.00005 still counts as inside,
        // one at 1.001 does not.
        float eps = 1.0e-4f;
        this.unitBlockSpace = loX >= -eps && loY >= -eps && loZ >= -eps
                && hiX <= 1.0f + eps && hiY <= 1.0f + eps && hiZ <= 1.0f + eps;

        int[] order = new int[triangleCount];
        for (int i = 0; i < triangleCount; i++) {
            order[i] = i;
        }
        // Only a capacity hint; the list grows as nodes are added.
        List<Node> nodes = new ArrayList<>(Math.max(1, triangleCount / 4));
        // The root is added before any child, so it always lands at index 0.
        buildNode(nodes, order, 0, triangleCount);
        this.triangleOrder = order;

        int count = nodes.size();
        nodeMinX = new float[count];
        nodeMinY = new float[count];
        nodeMinZ = new float[count];
        nodeMaxX = new float[count];
        nodeMaxY = new float[count];
        nodeMaxZ = new float[count];
        nodeLeft = new int[count];
        nodeRightOrCount = new int[count];
        for (int i = 0; i < count; i++) {
            Node n = nodes.get(i);
            nodeMinX[i] = n.minX; nodeMinY[i] = n.minY; nodeMinZ[i] = n.minZ;
            nodeMaxX[i] = n.maxX; nodeMaxY[i] = n.maxY; nodeMaxZ[i] = n.maxZ;
            nodeLeft[i] = n.left; nodeRightOrCount[i] = n.rightOrCount;
        }
    }

    public boolean isEmpty() { return triangles.length == 0; }
    public int triangleCount() { return triangles.length / 9; }
    public float[] triangleVerticesCopy() { return triangles.clone(); }

    public int componentForTriangle(int triangle) {
        return components.componentOfTriangle(triangle);
    }

    public int componentCount() {
        return components.componentCount();
    }

    public int rootComponent() {
        return components.rootComponent();
    }

    public long componentGeometrySignature() {
        return components.geometrySignature();
    }

    public ObjMeshComponents.Component component(int component) {
        return components.component(component);
    }

    boolean isPhysicalTriangle(int triangle) {
        // An index outside the mesh is never physical; with components on, a triangle whose
        // component id is negative is also excluded.
        return triangle >= 0 && triangle < triangleCount()
                && (!componentized || components.componentOfTriangle(triangle) >= 0);
    }

    private int buildNode(List<Node> nodes, int[] order, int from, int to) {
        Node node = bounds(order, from, to);
        int index = nodes.size();
        nodes.add(node);

        int count = to - from;
        if (count <= LEAF_TRIANGLES) {
            // Leaf: left holds -(first order index + 1), rightOrCount the triangle count.
            node.left = -(from + 1);
            node.rightOrCount = count;
            return index;
        }

        // The split axis is the one with the widest spread of box centers, with ties going to X,
        // then Y; spans of 2, 5 and 5 pick Y.
        float spanX = node.centroidMaxX - node.centroidMinX;
        float spanY = node.centroidMaxY - node.centroidMinY;
        float spanZ = node.centroidMaxZ - node.centroidMinZ;
        int axis = spanX >= spanY && spanX >= spanZ ? 0 : spanY >= spanZ ? 1 : 2;
        // Sorts the whole range on that axis, then splits at the middle index so the halves differ
        // by at most one; from 0 to 19 gives 9 and 10 triangles.
        sortByCentroid(order, from, to - 1, axis);
        int middle = (from + to) >>> 1;
        node.left = buildNode(nodes, order, from, middle);
        node.rightOrCount = buildNode(nodes, order, middle, to);
        return index;
    }

    /**
     * Returns both the triangles' combined bounding box and the box around their own box centers,
     * which buildNode uses to pick the split axis.
     */
    private Node bounds(int[] order, int from, int to) {
        Node n = new Node();
        n.minX = n.minY = n.minZ = Float.POSITIVE_INFINITY;
        n.maxX = n.maxY = n.maxZ = Float.NEGATIVE_INFINITY;
        n.centroidMinX = n.centroidMinY = n.centroidMinZ = Float.POSITIVE_INFINITY;
        n.centroidMaxX = n.centroidMaxY = n.centroidMaxZ = Float.NEGATIVE_INFINITY;
        for (int p = from; p < to; p++) {
            int base = order[p] * 9;
            float triMinX = min3(triangles[base], triangles[base + 3], triangles[base + 6]);
            float triMinY = min3(triangles[base + 1], triangles[base + 4], triangles[base + 7]);
            float triMinZ = min3(triangles[base + 2], triangles[base + 5], triangles[base + 8]);
            float triMaxX = max3(triangles[base], triangles[base + 3], triangles[base + 6]);
            float triMaxY = max3(triangles[base + 1], triangles[base + 4], triangles[base + 7]);
            float triMaxZ = max3(triangles[base + 2], triangles[base + 5], triangles[base + 8]);
            n.minX = Math.min(n.minX, triMinX); n.minY = Math.min(n.minY, triMinY); n.minZ = Math.min(n.minZ, triMinZ);
            n.maxX = Math.max(n.maxX, triMaxX); n.maxY = Math.max(n.maxY, triMaxY); n.maxZ = Math.max(n.maxZ, triMaxZ);
            float cx = (triMinX + triMaxX) * 0.5f, cy = (triMinY + triMaxY) * 0.5f, cz = (triMinZ + triMaxZ) * 0.5f;
            n.centroidMinX = Math.min(n.centroidMinX, cx); n.centroidMinY = Math.min(n.centroidMinY, cy); n.centroidMinZ = Math.min(n.centroidMinZ, cz);
            n.centroidMaxX = Math.max(n.centroidMaxX, cx); n.centroidMaxY = Math.max(n.centroidMaxY, cy); n.centroidMaxZ = Math.max(n.centroidMaxZ, cz);
        }
        return n;
    }

    /**
     * Quicksort on an inclusive range, hi included, comparing the vertex averages from centroid;
     * the swap loop leaves j and i as the ends of the two subranges to recurse on.
     */
    private void sortByCentroid(int[] order, int lo, int hi, int axis) {
        int i = lo, j = hi;
        float pivot = centroid(order[(lo + hi) >>> 1], axis);
        while (i <= j) {
            while (centroid(order[i], axis) < pivot) i++;
            while (centroid(order[j], axis) > pivot) j--;
            if (i <= j) {
                int tmp = order[i]; order[i] = order[j]; order[j] = tmp;
                i++; j--;
            }
        }
        if (lo < j) sortByCentroid(order, lo, j, axis);
        if (i < hi) sortByCentroid(order, i, hi, axis);
    }

    private float centroid(int triangle, int axis) {
        // Adding the axis, 0 to 2, to the triangle's base picks x, y or z of the first vertex;
        // offsets 3 and 6 give the same coordinate of the other two.
        int b = triangle * 9 + axis;
        return (triangles[b] + triangles[b + 3] + triangles[b + 6]) * 0.33333334f;
    }

    private static float min3(float a, float b, float c) { return Math.min(a, Math.min(b, c)); }
    private static float max3(float a, float b, float c) { return Math.max(a, Math.max(b, c)); }

    /**
     * Mutable working node used while building; the constructor copies these fields into the
     * parallel arrays and then discards it.
     */
    private static final class Node {
        float minX, minY, minZ, maxX, maxY, maxZ;
        float centroidMinX, centroidMinY, centroidMinZ, centroidMaxX, centroidMaxY, centroidMaxZ;
        int left, rightOrCount;
    }
}
