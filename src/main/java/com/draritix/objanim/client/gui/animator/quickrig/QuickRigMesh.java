package com.draritix.objanim.client.gui.animator.quickrig;

import java.util.Arrays;

/**
 * Immutable, bounded indexed mesh consumed by quick-rig analysis.
 */
public final class QuickRigMesh {
    /** Absolute vertex cap. */
    public static final int MAX_VERTICES = 100_000;
    /** Absolute triangle cap. */
    public static final int MAX_TRIANGLES = 200_000;
    /** Absolute index-array cap. */
    public static final int MAX_INDEX_VALUES = 600_000;

    /**
     * Flat xyz, three floats per vertex. Neither array ever leaves the object; accessors return
     * elements or copies.
     */
    private final float[] positions;
    private final int[] triangleIndices;

    /**
     * Stores the arrays as given. Only of() calls this, passing freshly copied and validated
     * arrays.
     */
    private QuickRigMesh(float[] positions, int[] triangleIndices) {
        this.positions = positions;
        this.triangleIndices = triangleIndices;
    }

    /**
     * Creates a defensively-copied mesh.
     *
     * @param xyz flat xyz positions; length must be a non-zero multiple of 3
     * @param triangleIndices vertex indices, three per triangle
     * @return validated immutable mesh
     */
    public static QuickRigMesh of(float[] xyz, int[] triangleIndices) {
        if (xyz == null || triangleIndices == null) {
            throw new IllegalArgumentException("positions and triangle indices are required");
        }
        // An empty mesh is rejected, so vertexCount() is always at least 1.
        if (xyz.length == 0 || (xyz.length % 3) != 0) {
            throw new IllegalArgumentException("positions must contain complete xyz triples");
        }
        int vertexCount = xyz.length / 3;
        // The caps are checked before anything is copied, so oversized input fails without extra
        // allocation.
        if (vertexCount > MAX_VERTICES) {
            throw new IllegalArgumentException("vertex limit exceeded: " + vertexCount);
        }
        if (triangleIndices.length == 0 || (triangleIndices.length % 3) != 0) {
            throw new IllegalArgumentException("indices must contain complete triangles");
        }
        int triangleCount = triangleIndices.length / 3;
        if (triangleCount > MAX_TRIANGLES) {
            throw new IllegalArgumentException("triangle limit exceeded: " + triangleCount);
        }
        // Validation runs on the copies. Later changes to the caller's arrays cannot alter what
        // was checked.
        float[] safePositions = Arrays.copyOf(xyz, xyz.length);
        for (float value : safePositions) {
            // Rejects NaN and both infinities.
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("mesh contains a non-finite coordinate");
            }
        }
        int[] safeIndices = Arrays.copyOf(triangleIndices, triangleIndices.length);
        for (int index : safeIndices) {
            // Only the range is enforced. Repeated corners in one triangle and vertices that no
            // triangle uses are accepted.
            if (index < 0 || index >= vertexCount) {
                throw new IllegalArgumentException("triangle index out of range: " + index);
            }
        }
        return new QuickRigMesh(safePositions, safeIndices);
    }

    /** @return number of vertices */
    public int vertexCount() {
        return positions.length / 3;
    }

    /** @return number of triangles */
    public int triangleCount() {
        return triangleIndices.length / 3;
    }

    /** @return vertex x coordinate */
    public float x(int vertexIndex) {
        checkVertex(vertexIndex);
        return positions[vertexIndex * 3];
    }

    /** @return vertex y coordinate */
    public float y(int vertexIndex) {
        checkVertex(vertexIndex);
        return positions[vertexIndex * 3 + 1];
    }

    /** @return vertex z coordinate */
    public float z(int vertexIndex) {
        checkVertex(vertexIndex);
        return positions[vertexIndex * 3 + 2];
    }

    /** @return one logical triangle corner index */
    public int triangleVertex(int triangleIndex, int corner) {
        // Checking the triangle and the corner separately stops a bad corner from reading a
        // neighbouring triangle's index.
        if (triangleIndex < 0 || triangleIndex >= triangleCount()) {
            throw new IndexOutOfBoundsException("triangle " + triangleIndex);
        }
        if (corner < 0 || corner > 2) {
            throw new IndexOutOfBoundsException("corner " + corner);
        }
        return triangleIndices[triangleIndex * 3 + corner];
    }

    /** @return defensive copy of flat xyz positions */
    public float[] copyPositions() {
        return Arrays.copyOf(positions, positions.length);
    }

    /** @return defensive copy of triangle indices */
    public int[] copyTriangleIndices() {
        return Arrays.copyOf(triangleIndices, triangleIndices.length);
    }

    /**
     * Reports the vertex index itself rather than a raw flat-array offset.
     */
    private void checkVertex(int vertexIndex) {
        if (vertexIndex < 0 || vertexIndex >= vertexCount()) {
            throw new IndexOutOfBoundsException("vertex " + vertexIndex);
        }
    }
}
