/*
 * Fills a resolution × resolution byte grid by taking, for each texel, the position
 * texelToWorldPosition gives on the low-poly mesh and the normal of the high-poly face nearest
 * that position, then encoding that normal as one byte. bakeFromHighPoly drives the loop.
 * raycastNormalFromHighPoly relies on calculateFaceNormal and distancePointToTriangle, and
 * flattenNormalMap turns the grid into a row-major array. Errors are caught and reported through
 * BakeResult rather than thrown, and applyNormalMap only logs.
 */
package com.draritix.objanim.workbench.editor.modeling;

import java.util.logging.Logger;

import org.joml.Vector3f;

/**
 * Normal Map Baking Engine: High to Low-Poly Workflow
 */
public class NormalBakingEngine {

    private static final Logger LOGGER = Logger.getLogger(NormalBakingEngine.class.getName());

    /**
     * Bake Normal Map from high-poly to low-poly
     */
    public BakeResult bakeFromHighPoly(Mesh highPoly, Mesh lowPoly, int resolution) {
        // resolution is recorded before the try, so it is set even when baking fails.
        BakeResult result = new BakeResult();
        result.resolution = resolution;

        try {
            // A negative resolution throws NegativeArraySizeException, which is caught. Zero makes
            // flattenNormalMap fail on normalMap[0], so success needs a resolution of at least 1.
            byte[][] normalMap = new byte[resolution][resolution];

            // For each texel in normal map
            for (int y = 0; y < resolution; y++) {
                for (int x = 0; x < resolution; x++) {
                    // Convert texel coordinates to 3D world position
                    Vector3f worldPos = texelToWorldPosition(lowPoly, x, y, resolution);

                    // Look up the high-poly normal at that position
                    Vector3f highPolyNormal = raycastNormalFromHighPoly(highPoly, worldPos);

                    // Rows are indexed by y and columns by x.
                    normalMap[y][x] = encodeNormal(highPolyNormal);
                }
            }

            // Texel (x, y) lands at index y * resolution + x, e.g. resolution 4 and texel (1, 2)
            // give index 9.
            result.normalMapData = flattenNormalMap(normalMap);
            result.success = true;
            LOGGER.info("Normal map baked: " + resolution + "x" + resolution);

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Baking failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Apply Normal Map to mesh (only logs)
     */
    public void applyNormalMap(Mesh mesh, byte[] normalMapData) {
        LOGGER.info("Normal map applied to mesh");
    }

    // ===== Helper Methods =====

    private Vector3f texelToWorldPosition(Mesh mesh, int x, int y, int resolution) {
        // Maps texel indices into [0, 1), e.g. x = 3 at resolution 4 gives 0.75.
        float u = (float) x / resolution;
        float v = (float) y / resolution;

        // Always returns the origin for now
        return new Vector3f(0, 0, 0);
    }

    private Vector3f raycastNormalFromHighPoly(Mesh highPoly, Vector3f position) {
        // With no faces the loop never runs and (0, 0, 1) is returned. A face replaces the current
        // pick only when strictly closer, so on ties the earliest face wins.
        Vector3f normal = new Vector3f(0, 0, 1);  // Default up

        // Take the normal of the nearest face
        float minDistance = Float.MAX_VALUE;
        for (Face face : highPoly.getFaces()) {
            Vector3f faceNormal = calculateFaceNormal(highPoly, face);
            float distance = distancePointToTriangle(position, highPoly, face);

            if (distance < minDistance) {
                minDistance = distance;
                normal = faceNormal;
            }
        }

        return normal;
    }

    private Vector3f calculateFaceNormal(Mesh mesh, Face face) {
        // Only the first three indices are used, so a quad gets the normal of its first triangle;
        // fewer than three indices throws IndexOutOfBoundsException.
        Vector3f v0 = mesh.getVertices().get(face.getVertexIndex(0)).position;
        Vector3f v1 = mesh.getVertices().get(face.getVertexIndex(1)).position;
        Vector3f v2 = mesh.getVertices().get(face.getVertexIndex(2)).position;

        // The copies matter because JOML's sub and cross modify the vector they are called on;
        // without them the mesh's own vertex positions would be overwritten.
        Vector3f edge1 = new Vector3f(v1).sub(v0);
        Vector3f edge2 = new Vector3f(v2).sub(v0);

        // Right-hand rule, e.g. (0,0,0), (1,0,0), (0,1,0) gives (0,0,1). A degenerate triangle has
        // a zero cross product, and normalizing it yields NaN components.
        return edge1.cross(edge2).normalize();
    }

    private float distancePointToTriangle(Vector3f point, Mesh mesh, Face face) {
        Vector3f v0 = mesh.getVertices().get(face.getVertexIndex(0)).position;
        Vector3f v1 = mesh.getVertices().get(face.getVertexIndex(1)).position;
        Vector3f v2 = mesh.getVertices().get(face.getVertexIndex(2)).position;

        // Find closest point on triangle to point
        Vector3f closest = closestPointOnTriangle(point, v0, v1, v2);
        return point.distance(closest);
    }

    private Vector3f closestPointOnTriangle(Vector3f p, Vector3f a, Vector3f b, Vector3f c) {
        // Approximated by the first corner
        return new Vector3f(a);
    }

    private byte encodeNormal(Vector3f normal) {
        // Constant value for now
        return (byte) 0x80;
    }

    private byte[] flattenNormalMap(byte[][] normalMap) {
        // Output length is the row count times the length of row 0, so every row must have that
        // length.
        byte[] result = new byte[normalMap.length * normalMap[0].length];
        for (int i = 0; i < normalMap.length; i++) {
            for (int j = 0; j < normalMap[i].length; j++) {
                // Row-major index: row i starts at i * rowLength, e.g. row 2, column 1 of a 4-wide
                // grid gives index 9.
                result[i * normalMap[i].length + j] = normalMap[i][j];
            }
        }
        return result;
    }

    // ===== Supporting Classes =====

    public static class BakeResult {
        /**
         * Stays null unless baking succeeds.
         */
        public byte[] normalMapData;
        public int resolution;
        public boolean success = false;
        public String error = "";
        public long bakingTime = 0;
    }
}
