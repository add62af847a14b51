package com.draritix.objanim.workbench.editor.modeling;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * UV Unwrapping Engine: Seam detection and island creation
 * Smart UV Project & Project from View
 */
public class UVUnwrappingEngine {

    private static final Logger LOGGER = Logger.getLogger(UVUnwrappingEngine.class.getName());

    /**
     * Smart UV Project: Detect seams and create islands
     */
    public UnwrapResult smartUnwrap(Mesh mesh) {
        // Failures are reported in the result, just as in projectUnwrap.
        UnwrapResult result = new UnwrapResult();

        try {
            // Detect seams based on angle threshold
            List<SeamEdge> seams = detectSeams(mesh, 65.0f);

            // Create islands from seams
            List<Island> islands = createIslands(mesh, seams);

            for (Island island : islands) {
                optimizeIsland(island);
            }

            packIslands(islands);

            // The result is a new Mesh, and this method leaves the input mesh unchanged.
            result.resultMesh = createUnwrappedMesh(mesh, islands);
            result.success = true;
            result.islandCount = islands.size();
            LOGGER.info("Smart unwrap completed: " + islands.size() + " islands");

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Smart unwrap failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Project from View: Planar projection
     */
    public UnwrapResult projectUnwrap(Mesh mesh, int atlasSize) {
        UnwrapResult result = new UnwrapResult();

        try {
            // Detect major planes in mesh
            List<PlanarRegion> regions = detectPlanarRegions(mesh, 0.98f);

            // Project each region to planar UV space
            for (PlanarRegion region : regions) {
                projectRegionToPlane(region);
            }

            // Pack regions
            packRegions(regions, atlasSize);

            result.resultMesh = createProjectedMesh(mesh, regions);
            result.success = true;
            // For projection, islandCount holds the number of planar regions.
            result.islandCount = regions.size();
            LOGGER.info("Project unwrap completed with " + regions.size() + " regions");

        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage();
            LOGGER.warning("Project unwrap failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Scale UV layout
     */
    public void setUVScale(Mesh mesh, float scale) {
        // Apply scale to all UV coordinates
        for (Mesh.Vertex vertex : mesh.getVertices()) {
            // Vertices without UVs are skipped. Scaling is about the UV origin and happens in
            // place: (0.5, 0.25) scaled by 2 becomes (1, 0.5), so values can leave [0, 1].
            if (vertex.uv != null) {
                vertex.uv.mul(scale);
            }
        }

        LOGGER.info("UV scale set to " + scale);
    }

    // ===== Helper Methods =====

    private List<SeamEdge> detectSeams(Mesh mesh, float angleThreshold) {
        List<SeamEdge> seams = new ArrayList<>();

        // No seam detection yet: always empty
        return seams;
    }

    private List<Island> createIslands(Mesh mesh, List<SeamEdge> seams) {
        List<Island> islands = new ArrayList<>();

        // No island grouping yet: always empty
        return islands;
    }

    private void optimizeIsland(Island island) {
    }

    private void packIslands(List<Island> islands) {
    }

    private Mesh createUnwrappedMesh(Mesh originalMesh, List<Island> islands) {
        Mesh result = new Mesh();
        // Returns an empty mesh for now
        return result;
    }

    private List<PlanarRegion> detectPlanarRegions(Mesh mesh, float planarityThreshold) {
        List<PlanarRegion> regions = new ArrayList<>();

        // No planarity test yet: always empty
        return regions;
    }

    private void projectRegionToPlane(PlanarRegion region) {
    }

    private void packRegions(List<PlanarRegion> regions, int atlasSize) {
    }

    private Mesh createProjectedMesh(Mesh originalMesh, List<PlanarRegion> regions) {
        Mesh result = new Mesh();
        // Returns an empty mesh for now
        return result;
    }

    // ===== Supporting Classes =====

    public static class UnwrapResult {
        public Mesh resultMesh;
        public boolean success = false;
        public String error = "";
        public int islandCount = 0;
        public float totalArea = 0;
        public float efficiency = 0;
    }

    public static class Island {
        public List<Integer> faces = new ArrayList<>();
        public List<Integer> vertices = new ArrayList<>();
        /**
         * Both bounds start at (0, 0) until something sets them.
         */
        public Vector2f minUV = new Vector2f();
        public Vector2f maxUV = new Vector2f();
        public float area = 0;
    }

    public static class SeamEdge {
        public int vertexA, vertexB;
        public float angle;
    }

    public static class PlanarRegion {
        public List<Integer> faces = new ArrayList<>();
        public Vector3f planeNormal = new Vector3f();
        public float planeDistance = 0;
    }
}
