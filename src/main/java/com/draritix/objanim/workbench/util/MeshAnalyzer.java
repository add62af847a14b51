/*
 * MeshAnalyzer answers size, quality and UV questions about a single mesh by scanning its
 * vertices, faces and uvs lists each time a method is called, so nothing is cached and results
 * reflect the mesh as it is at that moment. Faces are read as triangles through their a, b and c
 * vertex indices. getEdgeCount and findNonManifoldEdges both key edges by a sorted index pair.
 * getStatistics runs every check in turn and gathers the counts into one MeshStatistics object.
 */
package com.draritix.objanim.workbench.util;

import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Mesh analysis and inspection tools
 */
public class MeshAnalyzer {

    /**
     * Held by reference, not copied, so edits made to the mesh's lists after construction show up
     * in later calls.
     */
    private final Mesh mesh;

    public MeshAnalyzer(Mesh mesh) {
        this.mesh = mesh;
    }

    // ────────────────────────────────────────────────────────────────
    // BASIC STATISTICS
    // ────────────────────────────────────────────────────────────────

    public int getVertexCount() {
        return mesh.vertices.size();
    }

    public int getFaceCount() {
        return mesh.faces.size();
    }

    /**
     * Counts undirected edges, so an edge shared by two faces is counted once. For example, faces
     * (0,1,2) and (1,0,3) give 6 edge visits but only 5 keys, because "0-1" repeats.
     */
    public int getEdgeCount() {
        Set<String> edges = new HashSet<>();
        for (Face f : mesh.faces) {
            addEdge(edges, f.a, f.b);
            addEdge(edges, f.b, f.c);
            addEdge(edges, f.c, f.a);
        }
        return edges.size();
    }

    /**
     * Returns the same number as getFaceCount, since every face is read here as one triangle.
     */
    public int getTriangleCount() {
        return mesh.faces.size();
    }

    public int getUVCount() {
        return mesh.uvs.size();
    }

    // ────────────────────────────────────────────────────────────────
    // BOUNDING BOX
    // ────────────────────────────────────────────────────────────────

    public static class BoundingBox {
        /**
         * Origin defaults make an empty mesh give a zero-size box at the origin rather than null.
         */
        public Vector3f min = new Vector3f(0, 0, 0);
        public Vector3f max = new Vector3f(0, 0, 0);

        public BoundingBox() {
        }

        /**
         * Copies the inputs, so later changes to the caller's vectors do not move the box.
         */
        public BoundingBox(Vector3f min, Vector3f max) {
            this.min = new Vector3f(min);
            this.max = new Vector3f(max);
        }

        public Vector3f getCenter() {
            return new Vector3f(
                    (min.x + max.x) / 2f,
                    (min.y + max.y) / 2f,
                    (min.z + max.z) / 2f
            );
        }

        public Vector3f getSize() {
            return new Vector3f(
                    max.x - min.x,
                    max.y - min.y,
                    max.z - min.z
            );
        }

        /**
         * Half the diagonal length. For a 2x2x2 box the size length is sqrt(12), about 3.46, so
         * the radius is about 1.73, which reaches every corner from getCenter.
         */
        public float getRadius() {
            Vector3f size = getSize();
            return size.length() * 0.5f;
        }
    }

    public BoundingBox getBoundingBox() {
        // Without this early return the seed values below would be returned unchanged, with min
        // greater than max.
        if (mesh.vertices.isEmpty()) {
            return new BoundingBox();
        }

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // Uses -MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive float and
        // would wrongly clamp all-negative coordinates.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        for (Vertex v : mesh.vertices) {
            minX = Math.min(minX, v.pos.x);
            minY = Math.min(minY, v.pos.y);
            minZ = Math.min(minZ, v.pos.z);
            maxX = Math.max(maxX, v.pos.x);
            maxY = Math.max(maxY, v.pos.y);
            maxZ = Math.max(maxZ, v.pos.z);
        }

        return new BoundingBox(
                new Vector3f(minX, minY, minZ),
                new Vector3f(maxX, maxY, maxZ)
        );
    }

    /**
     * This method and getSize each rescan every vertex. A caller that needs both can call
     * getBoundingBox once instead.
     */
    public Vector3f getCenter() {
        BoundingBox bb = getBoundingBox();
        return bb.getCenter();
    }

    public Vector3f getSize() {
        BoundingBox bb = getBoundingBox();
        return bb.getSize();
    }

    // ────────────────────────────────────────────────────────────────
    // NON-MANIFOLD DETECTION
    // ────────────────────────────────────────────────────────────────

    public static class EdgeIssue {
        public String description;
        public int count;

        public EdgeIssue(String description, int count) {
            this.description = description;
            this.count = count;
        }
    }

    /**
     * Counts how many faces use each undirected edge. Border edges (count 1) are not reported.
     * Results come out in HashMap order, which is not fixed.
     */
    public List<EdgeIssue> findNonManifoldEdges() {
        List<EdgeIssue> issues = new ArrayList<>();
        Map<String, Integer> edgeCount = new HashMap<>();

        for (Face f : mesh.faces) {
            countEdge(edgeCount, f.a, f.b);
            countEdge(edgeCount, f.b, f.c);
            countEdge(edgeCount, f.c, f.a);
        }

        // Edges with more than 2 faces are non-manifold
        for (Map.Entry<String, Integer> entry : edgeCount.entrySet()) {
            if (entry.getValue() > 2) {
                // The key reads like "1-4", and count is the number of faces that share that edge.
                issues.add(new EdgeIssue("Non-manifold edge: " + entry.getKey(), entry.getValue()));
            }
        }

        return issues;
    }

    /**
     * Returns the indices of faces whose area is below an absolute 1e-6. Collinear points such as
     * (0,0,0), (1,0,0), (2,0,0) have area 0, and a right triangle with legs of 0.001 has area
     * 5e-7, so both are listed.
     */
    public List<Integer> findDegenerateFaces() {
        List<Integer> degenerate = new ArrayList<>();

        for (int i = 0; i < mesh.faces.size(); i++) {
            Face f = mesh.faces.get(i);
            float area = computeTriangleArea(
                    mesh.vertices.get(f.a).pos,
                    mesh.vertices.get(f.b).pos,
                    mesh.vertices.get(f.c).pos
            );

            if (area < 1e-6f) {
                degenerate.add(i);
            }
        }

        return degenerate;
    }

    public List<Integer> findFlippedFaces() {
        List<Integer> flipped = new ArrayList<>();
        // The bounding box centre is computed once, before the loop, and tested against every
        // face.
        Vector3f center = getCenter();

        for (int i = 0; i < mesh.faces.size(); i++) {
            Face f = mesh.faces.get(i);
            Vector3f v0 = mesh.vertices.get(f.a).pos;
            Vector3f v1 = mesh.vertices.get(f.b).pos;
            Vector3f v2 = mesh.vertices.get(f.c).pos;

            // Compute normal using cross product
            Vector3f edge1 = new Vector3f(v1).sub(v0);
            Vector3f edge2 = new Vector3f(v2).sub(v0);
            Vector3f normal = new Vector3f();
            // The normal follows the a→b→c winding order, so swapping b and c reverses it.
            edge1.cross(edge2, normal);

            // Vector from vertex to mesh center
            Vector3f toCenter = new Vector3f(center).sub(v0);

            // If pointing away from center, it's flipped
            if (normal.dot(toCenter) < 0) {
                flipped.add(i);
            }
        }

        return flipped;
    }

    // ────────────────────────────────────────────────────────────────
    // UV VALIDATION
    // ────────────────────────────────────────────────────────────────

    public static class UVOverlap {
        public String position;
        public int count;

        public UVOverlap(String position, int count) {
            this.position = position;
            this.count = count;
        }
    }

    public List<UVOverlap> findUVOverlaps() {
        List<UVOverlap> overlaps = new ArrayList<>();
        Map<String, List<Integer>> uvMap = new HashMap<>();

        for (int i = 0; i < mesh.uvs.size(); i++) {
            // Rounds to three decimals, so 0.1234 and 0.1231 share the key "0.123". String.format
            // uses the default locale, so some locales write the decimal mark as a comma inside
            // the key.
            String key = String.format("%.3f,%.3f", mesh.uvs.get(i).uv.x, mesh.uvs.get(i).uv.y);
            uvMap.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }

        for (Map.Entry<String, List<Integer>> entry : uvMap.entrySet()) {
            // Only keys shared by two or more UVs are reported, with count equal to the number of
            // UVs at that position.
            if (entry.getValue().size() > 1) {
                overlaps.add(new UVOverlap(entry.getKey(), entry.getValue().size()));
            }
        }

        return overlaps;
    }

    public List<Integer> findIsolatedVertices() {
        List<Integer> isolated = new ArrayList<>();
        // Flags vertex indices that no face references. A face index outside the vertex list
        // throws an ArrayIndexOutOfBoundsException.
        boolean[] used = new boolean[mesh.vertices.size()];

        for (Face f : mesh.faces) {
            used[f.a] = true;
            used[f.b] = true;
            used[f.c] = true;
        }

        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                isolated.add(i);
            }
        }

        return isolated;
    }

    // ────────────────────────────────────────────────────────────────
    // SURFACE AREA
    // ────────────────────────────────────────────────────────────────

    public float getTotalSurfaceArea() {
        // Sums the area of each face independently, so a duplicated face adds its area twice.
        float totalArea = 0;
        for (Face f : mesh.faces) {
            Vector3f v0 = mesh.vertices.get(f.a).pos;
            Vector3f v1 = mesh.vertices.get(f.b).pos;
            Vector3f v2 = mesh.vertices.get(f.c).pos;
            totalArea += computeTriangleArea(v0, v1, v2);
        }
        return totalArea;
    }

    // ────────────────────────────────────────────────────────────────
    // COMPREHENSIVE ANALYSIS
    // ────────────────────────────────────────────────────────────────

    public static class MeshStatistics {
        public int vertices;
        public int faces;
        public int edges;
        public int uvs;
        public float surfaceArea;
        public int degenerateFaces;
        public int nonManifoldEdges;
        public int isolatedVertices;
        public int uvOverlaps;
        public BoundingBox boundingBox;

        @Override
        public String toString() {
            // The bounding box field is left out of this text.
            return String.format(
                    "Vertices: %d | Faces: %d | Edges: %d | UVs: %d\n" +
                            "Surface Area: %.2f | Issues: Degenerate=%d | NonManifold=%d | Isolated=%d | UVOverlap=%d",
                    vertices, faces, edges, uvs, surfaceArea, degenerateFaces,
                    nonManifoldEdges, isolatedVertices, uvOverlaps
            );
        }
    }

    /**
     * Each check rescans the whole mesh, and only list sizes are kept here, not the face or vertex
     * indices.
     */
    public MeshStatistics getStatistics() {
        MeshStatistics stats = new MeshStatistics();
        stats.vertices = getVertexCount();
        stats.faces = getFaceCount();
        stats.edges = getEdgeCount();
        stats.uvs = getUVCount();
        stats.surfaceArea = getTotalSurfaceArea();
        stats.degenerateFaces = findDegenerateFaces().size();
        stats.nonManifoldEdges = findNonManifoldEdges().size();
        stats.isolatedVertices = findIsolatedVertices().size();
        stats.uvOverlaps = findUVOverlaps().size();
        stats.boundingBox = getBoundingBox();
        return stats;
    }

    // ────────────────────────────────────────────────────────────────
    // HELPER METHODS
    // ────────────────────────────────────────────────────────────────

    private void addEdge(Set<String> edges, int a, int b) {
        // Putting the smaller index first makes direction irrelevant: (5,2) and (2,5) both give
        // "2-5". The hyphen keeps 1-23 distinct from 12-3.
        String key = Math.min(a, b) + "-" + Math.max(a, b);
        edges.add(key);
    }

    private void countEdge(Map<String, Integer> edgeCount, int a, int b) {
        String key = Math.min(a, b) + "-" + Math.max(a, b);
        // An edge seen for the first time gets 0 + 1 = 1.
        edgeCount.put(key, edgeCount.getOrDefault(key, 0) + 1);
    }

    private float computeTriangleArea(Vector3f v0, Vector3f v1, Vector3f v2) {
        Vector3f edge1 = new Vector3f(v1).sub(v0);
        Vector3f edge2 = new Vector3f(v2).sub(v0);
        Vector3f cross = new Vector3f();
        edge1.cross(edge2, cross);
        // Half the cross product length of two edges from v0, i.e. half the parallelogram area.
        // For (0,0,0), (1,0,0), (0,1,0) the cross product is (0,0,1), giving 0.5.
        return cross.length() * 0.5f;
    }
}
