package com.draritix.objanim.workbench.editor.modeling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.joml.Vector3f;

/**
 * Sculpting Engine: Brush-based mesh modification
 * Smooth, Grab, Crease, Flatten, Draw
 */
public class SculptingEngine {

    private static final Logger LOGGER = Logger.getLogger(SculptingEngine.class.getName());

    /**
     * Smooth Brush: Average neighboring vertex positions
     */
    public void smooth(Mesh mesh, Vector3f brushPos, float brushRadius, float strength) {
        // Find vertices within brush radius
        List<Integer> affectedVertices = getVerticesInRadius(mesh, brushPos, brushRadius);

        // Vertices change inside this loop, so a later vertex averages neighbours that may already
        // have moved. The result depends on vertex order.
        for (int vertexIdx : affectedVertices) {
            Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);

            // Calculate average position of neighbors
            Vector3f smoothedPos = calculateAverageNeighborPosition(mesh, vertexIdx);

            // Lerp towards smoothed position
            vertex.position.lerp(smoothedPos, strength * 0.1f);
        }

        LOGGER.fine("Smooth: affected " + affectedVertices.size() + " vertices");
    }

    /**
     * Grab Brush: Move vertices by an offset (with falloff)
     */
    public void grab(Mesh mesh, Vector3f brushPos, float brushRadius, Vector3f offset) {
        List<Integer> affectedVertices = getVerticesInRadius(mesh, brushPos, brushRadius);

        for (int vertexIdx : affectedVertices) {
            Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);

            // Calculate falloff (1 at center, 0 at radius edge)
            float distance = brushPos.distance(vertex.position);
            // A vertex at distance 0.5 inside radius 2 gets falloff 0.75. Selected vertices always
            // lie within the radius, so falloff stays in [0, 1].
            float falloff = Math.max(0, 1.0f - distance / brushRadius);

            // Apply offset with falloff
            Vector3f scaledOffset = new Vector3f(offset).mul(falloff);
            // Falloff is measured from the vertex's position before it moves.
            vertex.position.add(scaledOffset);
        }

        LOGGER.fine("Grab: affected " + affectedVertices.size() + " vertices");
    }

    /**
     * Crease Brush: Push vertices away from their neighbour average to sharpen features
     */
    public void crease(Mesh mesh, Vector3f brushPos, float brushRadius, float strength) {
        List<Integer> affectedVertices = getVerticesInRadius(mesh, brushPos, brushRadius);

        for (int vertexIdx : affectedVertices) {
            Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);

            float distance = brushPos.distance(vertex.position);
            float falloff = Math.max(0, 1.0f - distance / brushRadius);

            // Push away from smoothed position
            Vector3f smoothPos = calculateAverageNeighborPosition(mesh, vertexIdx);
            // This vector points from the neighbour average to the vertex. If a vertex sits 1
            // above its average, falloff 0.5 and strength 0.2 move it 0.1 further out.
            Vector3f crease = new Vector3f(vertex.position).sub(smoothPos);
            
            vertex.position.add(crease.mul(falloff * strength));
        }

        LOGGER.fine("Crease: affected " + affectedVertices.size() + " vertices");
    }

    /**
     * Flatten Brush: Reduce height variations
     */
    public void flatten(Mesh mesh, Vector3f brushPos, float brushRadius, float height) {
        List<Integer> affectedVertices = getVerticesInRadius(mesh, brushPos, brushRadius);

        for (int vertexIdx : affectedVertices) {
            Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);

            float distance = brushPos.distance(vertex.position);
            float falloff = Math.max(0, 1.0f - distance / brushRadius);

            // Move towards target height
            vertex.position.y = vertex.position.y * (1.0f - falloff) + height * falloff;
        }

        LOGGER.fine("Flatten: affected " + affectedVertices.size() + " vertices");
    }

    /**
     * Draw Brush: Move vertices along a direction (with falloff)
     */
    public void draw(Mesh mesh, Vector3f brushPos, float brushRadius, Vector3f direction, float strength) {
        List<Integer> affectedVertices = getVerticesInRadius(mesh, brushPos, brushRadius);

        for (int vertexIdx : affectedVertices) {
            Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);

            float distance = brushPos.distance(vertex.position);
            float falloff = Math.max(0, 1.0f - distance / brushRadius);

            // Move vertex along brush direction
            Vector3f scaledDirection = new Vector3f(direction).mul(falloff * strength);
            vertex.position.add(scaledDirection);
        }
    }

    /**
     * Helper: Get vertices within brush radius
     */
    private List<Integer> getVerticesInRadius(Mesh mesh, Vector3f center, float radius) {
        List<Integer> vertices = new ArrayList<>();

        for (int i = 0; i < mesh.getVertices().size(); i++) {
            Mesh.Vertex vertex = mesh.getVertices().get(i);
            // The test is inclusive, so vertices exactly on the radius count. Indices come out in
            // ascending order.
            if (center.distance(vertex.position) <= radius) {
                vertices.add(i);
            }
        }

        return vertices;
    }

    /**
     * Helper: Calculate average position of neighboring vertices
     */
    private Vector3f calculateAverageNeighborPosition(Mesh mesh, int vertexIdx) {
        Mesh.Vertex vertex = mesh.getVertices().get(vertexIdx);
        List<Integer> neighbors = getNeighboringVertices(mesh, vertexIdx);

        Vector3f average = new Vector3f(0, 0, 0);
        if (neighbors.isEmpty()) {
            // This returns the vertex's own position object, not a copy. Callers must not mutate
            // it. The lerp toward it leaves the vertex in place, and crease gets a zero vector.
            return vertex.position;
        }

        for (int neighborIdx : neighbors) {
            average.add(mesh.getVertices().get(neighborIdx).position);
        }

        average.mul(1.0f / neighbors.size());
        return average;
    }

    /**
     * Helper: Get neighboring vertices via mesh topology
     */
    private List<Integer> getNeighboringVertices(Mesh mesh, int vertexIdx) {
        // The set keeps a vertex shared by several faces from counting twice in the average. Every
        // call scans all faces.
        Set<Integer> neighbors = new HashSet<>();

        // Find all faces containing this vertex
        for (Face face : mesh.getFaces()) {
            if (face.containsVertex(vertexIdx)) {
                // Add all other vertices in this face
                for (int i = 0; i < face.getVertexCount(); i++) {
                    int vi = face.getVertexIndex(i);
                    if (vi != vertexIdx) {
                        neighbors.add(vi);
                    }
                }
            }
        }

        return new ArrayList<>(neighbors);
    }

    /**
     * Normal recalculation after sculpting (only logs for now)
     */
    public void recalculateNormals(Mesh mesh) {
        LOGGER.fine("Normals recalculated");
    }
}
