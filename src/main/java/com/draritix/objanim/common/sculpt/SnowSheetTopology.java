package com.draritix.objanim.common.sculpt;

import java.util.Arrays;

/**
 * Snow nodes in a bounded box, each with its own support and top height,
 * grouped into connected components with a union-find.
 *
 * <p>Use it as: begin, add nodes, connect, then read.</p>
 */
public final class SnowSheetTopology {
    private final int capacity;

    /**
     * Maps a dense cell index inside the current box to a node id, or -1. Only the first `volume`
     * entries are meaningful.
     */
    private final int[] nodeAt;
    private final int[] nodeX;
    private final int[] nodeY;
    private final int[] nodeZ;
    private final int[] parent;
    private final float[] support;
    private final float[] top;

    private int minX;
    private int minY;
    private int minZ;
    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int volume;
    private int nodeCount;

    public SnowSheetTopology(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
        this.nodeAt = new int[capacity];
        this.nodeX = new int[capacity];
        this.nodeY = new int[capacity];
        this.nodeZ = new int[capacity];
        this.parent = new int[capacity];
        this.support = new float[capacity];
        this.top = new float[capacity];
        Arrays.fill(nodeAt, -1);
    }

    /** Start a fresh pass over the given box. */
    public void begin(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("topology dimensions must be positive");
        }
        // Multiplies in long so large boxes cannot overflow before the capacity check, e.g. 2000^3
        // exceeds the int range.
        long requested = (long) sizeX * sizeY * sizeZ;
        if (requested > capacity) {
            throw new IllegalArgumentException("topology volume " + requested
                    + " exceeds capacity " + capacity);
        }

        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // Safe to narrow because requested is at most capacity, which is an int.
        this.volume = (int) requested;
        this.nodeCount = 0;
        // Only the part of the index used by this box needs clearing.
        Arrays.fill(nodeAt, 0, this.volume, -1);
    }

    /**
     * Add a node at the given cell, or return the one already there.
     * Returns -1 outside the box, when full, or for invalid heights.
     */
    public int add(int x, int y, int z, float supportY, float topY) {
        int denseIndex = denseIndex(x, y, z);
        if (denseIndex < 0) return -1;
        int existing = nodeAt[denseIndex];
        // A repeated add returns the existing node and keeps its first heights, even if the new
        // heights are invalid.
        if (existing >= 0) return existing;
        if (nodeCount >= capacity) return -1;
        if (!Float.isFinite(supportY) || !Float.isFinite(topY) || topY < supportY) return -1;

        int node = nodeCount++;
        nodeAt[denseIndex] = node;
        nodeX[node] = x;
        nodeY[node] = y;
        nodeZ[node] = z;
        support[node] = supportY;
        top[node] = topY;
        parent[node] = node;
        return node;
    }

    /**
     * Join nodes with their neighbours above in the same column and in the
     * +x and +z columns within the given vertical distance. Nodes more than one
     * level apart are only joined when their snow sheets can blend.
     */
    public void connect(int maxVerticalDistance) {
        // A negative distance acts as 0: only same-level +x and +z neighbours are joined.
        int vertical = Math.max(0, maxVerticalDistance);
        for (int node = 0; node < nodeCount; node++) {
            int x = nodeX[node];
            int y = nodeY[node];
            int z = nodeZ[node];
            // Nodes above in the same column.
            for (int dy = 1; dy <= vertical; dy++) {
                connectIfBlendable(node, nodeAt(x, y + dy, z));
            }

            // Neighbouring columns in +x and +z.
            connectColumn(node, x + 1, z, y, vertical);
            connectColumn(node, x, z + 1, y, vertical);
        }
    }

    private void connectColumn(int node, int x, int z, int centerY, int vertical) {
        for (int dy = -vertical; dy <= vertical; dy++) {
            connectIfBlendable(node, nodeAt(x, centerY + dy, z));
        }
    }

    private void connectIfBlendable(int first, int second) {
        if (first < 0 || second < 0 || first == second) return;
        // Nodes at most one level apart always join; larger steps need blendable sheets.
        boolean directLogicalNeighbor = Math.abs(nodeY[first] - nodeY[second]) <= 1;
        if (!directLogicalNeighbor
                && !SnowOverlayMath.canBlendSnowSheets(
                        support[first], top[first], support[second], top[second])) {
            return;
        }
        union(first, second);
    }

    /** Join two components; the lower root index becomes the root. */
    private void union(int first, int second) {
        int rootA = find(first);
        int rootB = find(second);
        if (rootA == rootB) return;
        // Keeping the lower index as root makes component ids independent of link order.
        if (rootA < rootB) parent[rootB] = rootA;
        else parent[rootA] = rootB;
    }

    private int find(int node) {
        // Out-of-range ids give -1, so componentOf(-1) is -1.
        if (node < 0 || node >= nodeCount) return -1;
        int root = node;
        while (parent[root] != root) root = parent[root];
        // Path compression: every node on the walked path now points straight at the root.
        while (parent[node] != node) {
            int next = parent[node];
            parent[node] = root;
            node = next;
        }
        return root;
    }

    public int componentOf(int node) {
        return find(node);
    }

    public int nodeAt(int x, int y, int z) {
        int index = denseIndex(x, y, z);
        return index >= 0 ? nodeAt[index] : -1;
    }

    /**
     * Return the node of the given component in column x/z with the highest
     * top; ties go to the higher y, then the lower node index.
     */
    public int canonicalNodeInColumn(int component, int x, int z) {
        // Any node of the component works here, not only its root.
        int root = find(component);
        if (root < 0 || x < minX || x >= minX + sizeX
                || z < minZ || z >= minZ + sizeZ) return -1;

        int best = -1;
        float bestTop = Float.NEGATIVE_INFINITY;
        int bestY = Integer.MIN_VALUE;
        for (int y = minY; y < minY + sizeY; y++) {
            int node = nodeAt(x, y, z);
            if (node < 0 || find(node) != root) continue;
            float candidateTop = top[node];
            if (best < 0
                    || candidateTop > bestTop + 1.0E-7F
                    || (Math.abs(candidateTop - bestTop) <= 1.0E-7F
                            && (nodeY[node] > bestY
                                    || (nodeY[node] == bestY && node < best)))) {
                best = node;
                bestTop = candidateTop;
                bestY = nodeY[node];
            }
        }
        return best;
    }

    public int nodeCount() {
        return nodeCount;
    }

    public int xOf(int node) {
        // Invalid nodes read as coordinate 0 and height NaN; a 0 coordinate alone does not prove
        // the node is valid.
        return validNode(node) ? nodeX[node] : 0;
    }

    public int yOf(int node) {
        return validNode(node) ? nodeY[node] : 0;
    }

    public int zOf(int node) {
        return validNode(node) ? nodeZ[node] : 0;
    }

    public float supportOf(int node) {
        return validNode(node) ? support[node] : Float.NaN;
    }

    public float topOf(int node) {
        return validNode(node) ? top[node] : Float.NaN;
    }

    private boolean validNode(int node) {
        return node >= 0 && node < nodeCount;
    }

    private int denseIndex(int x, int y, int z) {
        int localX = x - minX;
        int localY = y - minY;
        int localZ = z - minZ;
        if (localX < 0 || localX >= sizeX
                || localY < 0 || localY >= sizeY
                || localZ < 0 || localZ >= sizeZ) return -1;
        // Layout is y-major, then z, then x. For size 4x3x5, local (1,2,0) gives (2*5+0)*4+1 = 41.
        return (localY * sizeZ + localZ) * sizeX + localX;
    }
}
