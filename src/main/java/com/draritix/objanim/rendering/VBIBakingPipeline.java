package com.draritix.objanim.rendering;

import com.draritix.objanim.common.OBJModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * VBI (Vertex-Buffer-Index) baking pipeline.
 * 
 * Uses an interleaved vertex format and flat index arrays.
 */
public class VBIBakingPipeline {
    private static final Logger LOGGER = Logger.getLogger(VBIBakingPipeline.class.getName());

    // Interleaved vertex format: Position(3f) + Normal(3f) + UV(2f) = 8 floats per vertex
    private static final int VERTEX_STRIDE = 8;
    /**
     * 8 floats of 4 bytes each give 32 bytes per vertex.
     */
    private static final int VERTEX_STRIDE_BYTES = VERTEX_STRIDE * 4; // bytes

    /**
     * Bake OBJModel to VBI format. Currently returns empty baked data.
     * 
     * @param model The source OBJ model
     * @return BakedVBIData containing vertex buffer and index arrays
     */
    public static BakedVBIData bakeModel(OBJModel model) {
        long startTime = System.currentTimeMillis();
        BakedVBIData bakedData = new BakedVBIData();

        try {
            LOGGER.info("[VBIBaking] Starting VBI baking...");

            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info("[VBIBaking] Framework bake complete in " + elapsed + "ms");
            return bakedData;

        } catch (Exception e) {
            LOGGER.severe("[VBIBaking] Error baking model: " + e.getMessage());
            e.printStackTrace();
            return bakedData;
        }
    }

    /**
     * Interleave vertex data: [Pos, Normal, UV] for each vertex.
     * Missing components are filled with zeros.
     */
    private static float[] interleaveVertexData(
            List<float[]> positions,
            List<float[]> normals,
            List<float[]> uvs) {

        int vertexCount = positions.size();
        // The vertex count comes from positions alone, and every position entry must be non-null.
        // Normal or UV lists shorter than positions, and short arrays, are padded with zeros.
        // Example: vertex 2 occupies data[16..23], with its normal at 19-21 and its UV at 22-23.
        float[] data = new float[vertexCount * VERTEX_STRIDE];

        for (int i = 0; i < vertexCount; i++) {
            int offset = i * VERTEX_STRIDE;

            // Position (3 floats): x, y, z
            float[] pos = positions.get(i);
            data[offset + 0] = pos.length > 0 ? pos[0] : 0f;
            data[offset + 1] = pos.length > 1 ? pos[1] : 0f;
            data[offset + 2] = pos.length > 2 ? pos[2] : 0f;

            // Normal (3 floats): nx, ny, nz
            float[] norm = normals.size() > i ? normals.get(i) : new float[]{0f, 0f, 0f};
            data[offset + 3] = norm.length > 0 ? norm[0] : 0f;
            data[offset + 4] = norm.length > 1 ? norm[1] : 0f;
            data[offset + 5] = norm.length > 2 ? norm[2] : 0f;

            // UV (2 floats): u, v
            float[] uv = uvs.size() > i ? uvs.get(i) : new float[]{0f, 0f};
            data[offset + 6] = uv.length > 0 ? uv[0] : 0f;
            data[offset + 7] = uv.length > 1 ? uv[1] : 0f;
        }

        return data;
    }

    /**
     * Convert face indices to a flat index array.
     */
    private static int[] flattenIndices(List<int[]> faces) {
        List<Integer> flat = new ArrayList<>();

        // Faces are concatenated in list order with no triangulation. The result is a triangle
        // index list only if every face has three indices. Example: [0,1,2] and [2,3,0] give
        // [0,1,2,2,3,0].
        for (int[] face : faces) {
            for (int index : face) {
                flat.add(index);
            }
        }

        int[] result = new int[flat.size()];
        for (int i = 0; i < flat.size(); i++) {
            result[i] = flat.get(i);
        }

        return result;
    }

    /**
     * Calculate bounding box for the model.
     */
    private static float[] calculateBounds(List<float[]> positions) {
        // Any real coordinate replaces these starting values. If no position has three or more
        // components, the result has min greater than max, which callers must treat as empty.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        for (float[] pos : positions) {
            if (pos.length >= 3) {
                minX = Math.min(minX, pos[0]);
                minY = Math.min(minY, pos[1]);
                minZ = Math.min(minZ, pos[2]);
                maxX = Math.max(maxX, pos[0]);
                maxY = Math.max(maxY, pos[1]);
                maxZ = Math.max(maxZ, pos[2]);
            }
        }

        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * Create per-part mesh info. Currently returns an empty map.
     */
    private static Map<String, PartMeshInfo> createPartMeshInfo(OBJModel model, List<int[]> indices) {
        Map<String, PartMeshInfo> partMeshes = new HashMap<>();

        return partMeshes;
    }

    /**
     * Baked VBI data container.
     */
    public static class BakedVBIData {
        public float[] interleavedVertexData;           // Position(3) Normal(3) UV(2) per vertex
        public int[] indexData;                         // Triangle indices (flat)
        public float[] bounds;                          // [minX, minY, minZ, maxX, maxY, maxZ]
        public int vertexCount;
        public int indexCount;
        public Map<String, PartMeshInfo> partMeshes;

        public BakedVBIData() {
            this.interleavedVertexData = new float[0];
            this.indexData = new int[0];
            // Bounds default to all zeros. An empty bake therefore reports a zero-size box at the
            // origin, not the inverted box calculateBounds returns for no positions.
            this.bounds = new float[6];
            this.vertexCount = 0;
            this.indexCount = 0;
            this.partMeshes = new HashMap<>();
        }

        @Override
        public String toString() {
            // Only the X extent, bounds[0] to bounds[3], is printed.
            return String.format("BakedVBIData{vertices=%d, indices=%d, parts=%d, bounds=%.2f-%.2f}",
                vertexCount, indexCount, partMeshes.size(), bounds[0], bounds[3]);
        }
    }

    /**
     * Index range of a single model part.
     */
    public static class PartMeshInfo {
        public String partName;
        /**
         * indexStart is an offset into indexData. The part covers indexStart through indexStart +
         * indexCount - 1.
         */
        public int indexStart;
        public int indexCount;

        @Override
        public String toString() {
            return String.format("PartMesh{%s, idx[%d+%d]}", partName, indexStart, indexCount);
        }
    }
}
