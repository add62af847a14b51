/*
 * Builds a new mesh from two input meshes for union, difference and intersection, each returning a
 * BooleanResult that carries either the result mesh with success set, or success false with the
 * exception message. All three operations follow the same sequence: collect intersection points,
 * choose faces to drop, assemble a fresh Mesh from the inputs' vertex and face lists, then pass it
 * through a finishing step. Exceptions from any step are caught and logged rather than thrown, and
 * the input meshes are only read.
 */
package com.draritix.objanim.workbench.editor.modeling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Boolean Operations Engine: Union, Difference, Intersection
 */
public class BooleanOperationEngine {

    private static final Logger LOGGER = Logger.getLogger(BooleanOperationEngine.class.getName());

    /**
     * Union Operation: Combine two meshes
     */
    public BooleanResult union(Mesh meshA, Mesh meshB) {
        // The result starts with success false and an empty error, so the catch block only has to
        // fill in the message.
        BooleanResult result = new BooleanResult();

        // Any exception from the steps below ends up in result.error via getMessage(), replacing
        // the empty default.
        try {
            // Find intersections
            List<IntersectionPoint> intersections = findIntersections(meshA, meshB);

            // Merge geometry
            Mesh unionMesh = mergeGeometry(meshA, meshB, intersections);

            // Remove internal faces
            unionMesh = removeInternalFaces(unionMesh, meshA, meshB);

            // resultMesh is assigned only on this path, so on failure it stays null.
            result.resultMesh = unionMesh;
            result.success = true;
            // removeInternalFaces returns the merged mesh as given, so the count is the sum of
            // both inputs, e.g. 8 + 8 = 16 vertices.
            LOGGER.info("Union operation completed: " + unionMesh.getVertices().size() + " vertices");

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Union operation failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Difference Operation: Subtract meshB from meshA
     */
    public BooleanResult difference(Mesh meshA, Mesh meshB) {
        BooleanResult result = new BooleanResult();

        try {
            // Find intersections
            List<IntersectionPoint> intersections = findIntersections(meshA, meshB);

            // Identify faces to remove
            Set<Integer> facesToRemove = identifyInternalFaces(meshA, meshB);

            // Remove internal geometry
            Mesh diffMesh = createMeshWithoutFaces(meshA, facesToRemove);

            // Add intersection geometry
            diffMesh = addIntersectionGeometry(diffMesh, meshB, intersections);

            // diffMesh holds all of meshA's vertices and those meshA faces whose index is not in
            // facesToRemove; addIntersectionGeometry hands it back as given.
            result.resultMesh = diffMesh;
            result.success = true;
            LOGGER.info("Difference operation completed");

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Difference operation failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Intersection Operation: Keep only overlapping geometry
     */
    public BooleanResult intersection(Mesh meshA, Mesh meshB) {
        BooleanResult result = new BooleanResult();

        try {
            // Find intersections
            List<IntersectionPoint> intersections = findIntersections(meshA, meshB);

            // Identify internal faces of both meshes
            identifyInternalFaces(meshA, meshB);
            identifyInternalFaces(meshB, meshA);

            // Create intersection mesh
            Mesh intersectionMesh = new Mesh();
            // meshA's vertices come first, then meshB's, so meshB's vertex i sits at meshA's
            // vertex count + i.
            intersectionMesh.getVertices().addAll(meshA.getVertices());
            intersectionMesh.getVertices().addAll(meshB.getVertices());

            // Add intersection geometry
            intersectionMesh = addIntersectionGeometry(intersectionMesh, meshA, intersections);

            // At this point the mesh holds the vertices of both inputs and no faces.
            result.resultMesh = intersectionMesh;
            result.success = true;
            LOGGER.info("Intersection operation completed");

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Intersection operation failed: " + e.getMessage());
        }

        return result;
    }

    // ===== Helper Methods =====

    private List<IntersectionPoint> findIntersections(Mesh meshA, Mesh meshB) {
        List<IntersectionPoint> intersections = new ArrayList<>();

        // No intersection detection yet: always empty
        return intersections;
    }

    private Set<Integer> identifyInternalFaces(Mesh meshA, Mesh meshB) {
        Set<Integer> internalFaces = new HashSet<>();

        // No inside test yet: always empty
        return internalFaces;
    }

    /**
     * Appends meshA's vertices and faces before meshB's, e.g. two 8-vertex inputs give 16 vertices
     * with meshA's at 0..7.
     */
    private Mesh mergeGeometry(Mesh meshA, Mesh meshB, List<IntersectionPoint> intersections) {
        Mesh merged = new Mesh();

        // Combine vertices
        merged.getVertices().addAll(meshA.getVertices());
        merged.getVertices().addAll(meshB.getVertices());

        // Combine faces
        merged.getFaces().addAll(meshA.getFaces());
        merged.getFaces().addAll(meshB.getFaces());

        return merged;
    }

    private Mesh removeInternalFaces(Mesh mesh, Mesh meshA, Mesh meshB) {
        // Returns the mesh unchanged
        return mesh;
    }

    /**
     * Copies every vertex so the indices held by kept faces still point at the same positions, and
     * keeps the surviving faces in their original order, e.g. 6 faces with {1, 4} removed leaves
     * faces 0, 2, 3, 5.
     */
    private Mesh createMeshWithoutFaces(Mesh mesh, Set<Integer> facesToRemove) {
        Mesh newMesh = new Mesh();
        newMesh.getVertices().addAll(mesh.getVertices());

        // An index in facesToRemove that is negative or not below the face count matches no face
        // and has no effect.
        for (int i = 0; i < mesh.getFaces().size(); i++) {
            if (!facesToRemove.contains(i)) {
                newMesh.getFaces().add(mesh.getFaces().get(i));
            }
        }

        return newMesh;
    }

    private Mesh addIntersectionGeometry(Mesh mesh, Mesh other, List<IntersectionPoint> intersections) {
        // Returns the mesh unchanged
        return mesh;
    }

    // ===== Supporting Classes =====

    public static class BooleanResult {
        public Mesh resultMesh;
        public boolean success = false;
        public String error = "";
        public List<IntersectionPoint> intersections = new ArrayList<>();
    }

    /**
     * A 3D point with face indices from each mesh and u, v; the constructor sets only x, y, z,
     * leaving the other fields at 0.
     */
    public static class IntersectionPoint {
        public float x, y, z;
        public int faceIndexA, faceIndexB;
        public float u, v;

        public IntersectionPoint(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
