package com.draritix.objanim.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * BakedMeshBuffer
 *
 * Holds a single baked mesh containing all model parts combined,
 * together with its GPU buffer ids and per-part metadata.
 *
 * Purpose:
 * - Combine all model parts into a single vertex buffer
 * - Store part transforms for reference during rendering
 * - Simplify cleanup and resource management
 */
public final class BakedMeshBuffer {
    /**
     * GPU ids use -1 to mean "not created". bind(), cleanup() and isValid() all test for that
     * value.
     */
    private static final Logger LOGGER = Logger.getLogger(BakedMeshBuffer.class.getName());

    // GPU Resources
    public int vertexBufferId = -1;       // VBO ID (combined vertex buffer)
    public int indexBufferId = -1;        // IBO ID (combined index buffer)
    public int vertexArrayObjectId = -1;  // VAO ID (vertex layout binding)

    // Vertex/Index metadata
    public int vertexCount = 0;           // Total vertices across all parts
    public int indexCount = 0;            // Total indices across all parts

    // Texture atlas
    public ResourceLocation texturePath;  // Where to load textures from
    public int textureBindUnit = 0;       // GL_TEXTURE0, GL_TEXTURE1, etc.

    // Part transforms (for reference during render)
    public Map<String, OBJModel.Transform> partTransforms = new ConcurrentHashMap<>();

    // Part vertex ranges in combined VBO, keyed by part name
    public Map<String, Integer> partVertexRanges = new ConcurrentHashMap<>();
    public Map<String, Integer> partVertexCounts = new ConcurrentHashMap<>();

    // Metadata
    public long bakedTimestamp = System.currentTimeMillis();
    public float estimatedMemoryMB = 0.0f;
    public boolean isOptimized = false;
    public int vertexFormatId = -1;
    public String modelSourcePath = "";

    /**
     * Bind this baked mesh for rendering.
     */
    public void bind() {
        // Skips ids that are still -1. The element buffer is bound after the VAO, so it becomes
        // part of that VAO's state.
        if (vertexArrayObjectId != -1) {
            GL30.glBindVertexArray(vertexArrayObjectId);
        }
        if (indexBufferId != -1) {
            GL30.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        }
    }

    /**
     * Unbind after rendering.
     */
    public void unbind() {
        GL30.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    /**
     * Clean up GPU resources.
     * MUST be called when this baked mesh is no longer needed.
     */
    public void cleanup() {
        // Each id is reset to -1 after deletion, so calling cleanup() again does nothing. GL calls
        // need a current GL context on this thread.
        if (vertexBufferId != -1) {
            GL30.glDeleteBuffers(vertexBufferId);
            vertexBufferId = -1;
        }
        if (indexBufferId != -1) {
            GL30.glDeleteBuffers(indexBufferId);
            indexBufferId = -1;
        }
        if (vertexArrayObjectId != -1) {
            GL30.glDeleteVertexArrays(vertexArrayObjectId);
            vertexArrayObjectId = -1;
        }
        LOGGER.fine("\ud83d\uddd1\ufe0f Cleaned up BakedMeshBuffer - freed GPU memory");
    }

    /**
     * Get total GPU memory used by this baked mesh in MB.
     */
    public float getMemoryUsageMB() {
        // Vertex data: 4 bytes per vertex
        int vertexMemory = vertexCount * 4;  // Assume packed format
        // Index data: 2 bytes per index (short)
        int indexMemory = indexCount * 2;

        // Example: 1000 vertices and 1500 indices give 4000 + 3000 = 7000 bytes, about 0.0067 MB.
        // Also caches the result in estimatedMemoryMB, which getStats() and toString() report.
        float totalBytes = (float)(vertexMemory + indexMemory);
        float totalMB = totalBytes / (1024.0f * 1024.0f);
        this.estimatedMemoryMB = totalMB;
        return totalMB;
    }

    /**
     * Check if this baked mesh is valid for rendering.
     */
    public boolean isValid() {
        // The VAO id is not part of this check.
        return vertexBufferId != -1 && indexBufferId != -1
                && vertexCount > 0 && indexCount > 0;
    }

    /**
     * Get transformation for a specific part (used during scene setup).
     */
    public OBJModel.Transform getPartTransform(String partName) {
        // An unknown part gets a new default Transform on each call, and nothing is stored in the
        // map.
        return partTransforms.getOrDefault(partName, new OBJModel.Transform());
    }

    /**
     * Get statistics about this baked mesh.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("vbo_id", vertexBufferId);
        stats.put("ibo_id", indexBufferId);
        stats.put("vao_id", vertexArrayObjectId);
        stats.put("vertex_count", vertexCount);
        stats.put("index_count", indexCount);
        // Last value cached by getMemoryUsageMB(). It stays 0.0 until that method runs.
        stats.put("memory_mb", estimatedMemoryMB);
        stats.put("part_count", partTransforms.size());
        stats.put("is_valid", isValid());
        return stats;
    }

    @Override
    public String toString() {
        return String.format("BakedMeshBuffer{vbo=%d, ibo=%d, vao=%d, vertices=%d, indices=%d, memory=%.2f MB, valid=%s}",
                vertexBufferId, indexBufferId, vertexArrayObjectId, vertexCount, indexCount,
                estimatedMemoryMB, isValid());
    }
}
