/*
 * Uploads the triangle meshes of OBJ models to OpenGL as a vertex buffer, an index buffer and a
 * vertex array, and keeps the resulting handles in a static map keyed by a category prefix plus a
 * name or player id. bakeAllModels walks the registry's entity, block, item and player
 * replacements through bakeOBJModelToGPU, while bakePlayerModel bakes a single model on demand
 * from ModelCacheManager. bakeOBJModelToGPU reads each triangle's fields by reflection and
 * flattens them into interleaved 8-float vertices with sequential indices. When the mesh is empty
 * or unreadable it substitutes a two-triangle quad. Shared static counters and an error list feed
 * getCacheStats, and cleanup releases the cached buffers and empties the map; the GL calls need a
 * current OpenGL context on the calling thread.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;

/**
 * [VBOBaker]
 *
 * Baking infrastructure for GPU-cached models.
 * Uploads OBJ models into VBO/IBO/VAO buffers.
 */
public final class VBOBaker {

    private static final Logger LOGGER = Logger.getLogger(VBOBaker.class.getName());

    // Cache of baked models by cache key
    private static final Map<String, BakedMeshBuffer> BAKED_MODELS = new ConcurrentHashMap<>();

    // Baking statistics
    private static long BAKING_START_TIME = 0;
    /**
     * Incremented by every successful bakeOBJModelToGPU call, including those made from
     * bakePlayerModel, and never reset by cleanup, so it can be larger than the current map size.
     */
    private static int TOTAL_MODELS_BAKED = 0;
    /**
     * Running sum of each baked buffer's estimatedMemoryMB, in megabytes; like the model count it
     * only grows.
     */
    private static float TOTAL_MEMORY_BAKED = 0.0f;
    /**
     * Set only after a full pass finishes without an exception, so a failed pass leaves it false
     * and the next bakeAllModels call tries again.
     */
    private static boolean BAKING_COMPLETE = false;
    /**
     * Holds one "path: message" entry per failed upload; only its size is exposed, through
     * getCacheStats.
     */
    private static final List<String> BAKING_ERRORS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Pre-bake all registered models into GPU buffers.
     */
    public static synchronized void bakeAllModels() {
        // Repeat calls after a successful pass return at once, and because the method is
        // synchronized, concurrent callers wait rather than baking twice.
        if (BAKING_COMPLETE) {
            return;
        }

        BAKING_START_TIME = System.currentTimeMillis();
        LOGGER.info("🍰 [VBOBaker] Starting VBO baking process...");

        try {
            // Bake from ModelReplacementRegistry
            bakeAllCachedModels();

            // Measured from BAKING_START_TIME, so the logged time covers all four registry loops.
            long elapsed = System.currentTimeMillis() - BAKING_START_TIME;
            LOGGER.info(String.format(
                "🍰 [VBOBaker] ✅ COMPLETE - %d models baked, %.2f MB total in %dms",
                TOTAL_MODELS_BAKED, TOTAL_MEMORY_BAKED, elapsed));

            // Reached only when bakeAllCachedModels returns normally; a single model that fails to
            // upload does not stop the pass, because that failure returns null instead of
            // throwing.
            BAKING_COMPLETE = true;

        } catch (Exception e) {
            // The exception is logged and swallowed, so callers of bakeAllModels never see a
            // failure; isBakingComplete staying false is the only signal.
            LOGGER.warning("❌ VBO Baking error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Bake all cached models from ModelReplacementRegistry
     */
    private static void bakeAllCachedModels() {
        try {
            LOGGER.info("🍰 [VBOBaker] Loading models from ModelReplacementRegistry...");

            ModelReplacementRegistry registry = ModelReplacementRegistry.getInstance();

            // Counts only this pass's cache insertions, unlike TOTAL_MODELS_BAKED, which also
            // includes player bakes.
            int bakedCount = 0;

            // Bake entity models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllEntityReplacements()) {
                // Replacements without a model path are skipped silently, as are those whose
                // getModel returns null on the next check.
                if (replacement != null && replacement.modelPath != null) {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        // The "entity_" prefix keeps an entity and a block with the same name from
                        // overwriting each other in the shared map.
                        String cacheKey = "entity_" + replacement.name;
                        BakedMeshBuffer baked = bakeOBJModelToGPU(model, replacement.modelPath.toString());
                        // A null result means the upload failed and was already recorded in
                        // BAKING_ERRORS, so nothing is cached and the count is unchanged.
                        if (baked != null) {
                            BAKED_MODELS.put(cacheKey, baked);
                            bakedCount++;
                            LOGGER.info(String.format("✅ [VBOBaker] Baked entity model: %s (%.2f MB)",
                                replacement.name, baked.estimatedMemoryMB));
                        }
                    }
                }
            }

            // Bake block models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllBlockReplacements()) {
                // Same filtering as the entity loop; only the "block_" key prefix differs.
                if (replacement != null && replacement.modelPath != null) {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        String cacheKey = "block_" + replacement.name;
                        BakedMeshBuffer baked = bakeOBJModelToGPU(model, replacement.modelPath.toString());
                        if (baked != null) {
                            BAKED_MODELS.put(cacheKey, baked);
                            bakedCount++;
                            LOGGER.info(String.format("✅ [VBOBaker] Baked block model: %s (%.2f MB)",
                                replacement.name, baked.estimatedMemoryMB));
                        }
                    }
                }
            }

            // Bake item models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllItemReplacements()) {
                if (replacement != null && replacement.modelPath != null) {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        String cacheKey = "item_" + replacement.name;
                        BakedMeshBuffer baked = bakeOBJModelToGPU(model, replacement.modelPath.toString());
                        if (baked != null) {
                            BAKED_MODELS.put(cacheKey, baked);
                            bakedCount++;
                            LOGGER.info(String.format("✅ [VBOBaker] Baked item model: %s (%.2f MB)",
                                replacement.name, baked.estimatedMemoryMB));
                        }
                    }
                }
            }

            // Bake player models
            for (ModelReplacementRegistry.OBJModelReplacement replacement : registry.getAllPlayerReplacements()) {
                if (replacement != null && replacement.modelPath != null) {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                        // These keys share the "player_" prefix with bakePlayerModel's per-UUID
                        // keys, so a replacement name equal to a player UUID makes that later call
                        // treat the player as already baked.
                        String cacheKey = "player_" + replacement.name;
                        BakedMeshBuffer baked = bakeOBJModelToGPU(model, replacement.modelPath.toString());
                        if (baked != null) {
                            BAKED_MODELS.put(cacheKey, baked);
                            bakedCount++;
                            LOGGER.info(String.format("✅ [VBOBaker] Baked player model: %s (%.2f MB)",
                                replacement.name, baked.estimatedMemoryMB));
                        }
                    }
                }
            }

            LOGGER.info(String.format("✅ [VBOBaker] Successfully baked %d models from ModelReplacementRegistry",
                bakedCount));

        } catch (Exception e) {
            LOGGER.warning("❌ Error baking cached models: " + e.getMessage());
            e.printStackTrace();
            // Rethrown so that bakeAllModels skips setting BAKING_COMPLETE; models cached before
            // the failure stay in the map.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert OBJModel to GPU buffers (VBO/IBO/VAO).
     * Extracts vertex data from OBJModel and uploads it to the GPU.
     *
     * Vertex format (interleaved):
     * - Position: 3 floats (x, y, z)
     * - UV: 2 floats (u, v)
     * - Normal: 3 floats (nx, ny, nz)
     * Total: 8 floats per vertex = 32 bytes
     */
    private static BakedMeshBuffer bakeOBJModelToGPU(OBJModel model, String modelPath) {
        // Any exception below this point, whether thrown by GL calls or from a malformed vertex
        // array, is caught at the end and turned into a null return.
        try {
            BakedMeshBuffer baked = new BakedMeshBuffer();
            baked.modelSourcePath = modelPath;

            // One 8-float array per emitted vertex; no vertices are shared between triangles, so
            // every triangle contributes three entries.
            List<float[]> vertices = new ArrayList<>();
            List<Integer> indices = new ArrayList<>();

            try {
                // Access OBJModel's 'tris' list field via reflection
                Field trisField = OBJModel.class.getDeclaredField("tris");
                // OBJModel exposes no accessor for its triangles here, so the private list is read
                // directly; a missing field throws and the whole model switches to the fallback
                // quad.
                trisField.setAccessible(true);
                List<?> tris = (List<?>) trisField.get(model);

                // A null or empty triangle list is not an error: it is logged as a warning and
                // replaced by the fallback quad.
                if (tris != null && !tris.isEmpty()) {
                    // Grows by three per triangle, so the indices come out as 0,1,2,3,4,5,... and
                    // simply replay the vertex list in order.
                    int vertexIndex = 0;

                    // Extract triangle data from tris list
                    for (Object triObj : tris) {
                        // Read the triangle fields via reflection
                        Class<?> triClass = triObj.getClass();
                        // Fields are looked up on each triangle's runtime class, so triangles of
                        // different classes still work as long as each one declares all nine
                        // names.
                        Field v1Field = triClass.getDeclaredField("v1");
                        Field v2Field = triClass.getDeclaredField("v2");
                        Field v3Field = triClass.getDeclaredField("v3");
                        Field uv1Field = triClass.getDeclaredField("uv1");
                        Field uv2Field = triClass.getDeclaredField("uv2");
                        Field uv3Field = triClass.getDeclaredField("uv3");
                        Field nxField = triClass.getDeclaredField("nx");
                        Field nyField = triClass.getDeclaredField("ny");
                        Field nzField = triClass.getDeclaredField("nz");

                        v1Field.setAccessible(true);
                        v2Field.setAccessible(true);
                        v3Field.setAccessible(true);
                        uv1Field.setAccessible(true);
                        uv2Field.setAccessible(true);
                        uv3Field.setAccessible(true);
                        nxField.setAccessible(true);
                        nyField.setAccessible(true);
                        nzField.setAccessible(true);

                        // Extract values
                        float[] v1 = (float[]) v1Field.get(triObj);
                        float[] v2 = (float[]) v2Field.get(triObj);
                        float[] v3 = (float[]) v3Field.get(triObj);
                        float[] uv1 = (float[]) uv1Field.get(triObj);
                        float[] uv2 = (float[]) uv2Field.get(triObj);
                        float[] uv3 = (float[]) uv3Field.get(triObj);
                        // The normal is a single value per triangle and is copied into all three
                        // of its vertices, which gives flat shading.
                        float nx = nxField.getFloat(triObj);
                        float ny = nyField.getFloat(triObj);
                        float nz = nzField.getFloat(triObj);

                        // Vertex 1: pos(x,y,z) + uv(u,v) + normal(nx,ny,nz)
                        vertices.add(new float[]{v1[0], v1[1], v1[2], uv1[0], uv1[1], nx, ny, nz});

                        // Vertex 2
                        vertices.add(new float[]{v2[0], v2[1], v2[2], uv2[0], uv2[1], nx, ny, nz});

                        // Vertex 3
                        vertices.add(new float[]{v3[0], v3[1], v3[2], uv3[0], uv3[1], nx, ny, nz});

                        // Triangle indices
                        indices.add(vertexIndex++);
                        indices.add(vertexIndex++);
                        indices.add(vertexIndex++);
                    }

                    // For example, a 100-triangle model logs 300 vertices and 100 triangles.
                    LOGGER.fine("✅ Extracted " + vertices.size() + " vertices, " + (indices.size() / 3) + " triangles from OBJModel");
                } else {
                    LOGGER.warning("⚠️ OBJModel has no triangles - using fallback cube");
                    vertices = createFallbackCubeVertices();
                    indices = createFallbackCubeIndices();
                }

            } catch (Exception reflectionEx) {
                // Reassigning both lists discards any triangles already extracted, so a single bad
                // triangle replaces the whole mesh with the quad.
                LOGGER.warning("⚠️ Failed to extract mesh data via reflection: " + reflectionEx.getMessage());
                // Fallback to simple placeholder geometry
                vertices = createFallbackCubeVertices();
                indices = createFallbackCubeIndices();
            }

            // Pack vertex data into FloatBuffer
            // Format: pos(3) + uv(2) + normal(3) = 8 floats per vertex
            int vertexFloatCount = vertices.size() * 8;
            // For example, 300 vertices give 2400 floats, which is 9600 bytes in the vertex
            // buffer.
            float[] vertexData = new float[vertexFloatCount];
            int offset = 0;
            for (float[] vertex : vertices) {
                // Every vertex array must hold at least 8 floats; a shorter one throws, and that
                // exception reaches the outer catch and yields null.
                System.arraycopy(vertex, 0, vertexData, offset, 8);
                offset += 8;
            }

            // Convert indices to array for IntBuffer
            int[] indexData = new int[indices.size()];
            for (int i = 0; i < indices.size(); i++) {
                indexData[i] = indices.get(i);
            }

            // Create GPU buffers
            int vbo = org.lwjgl.opengl.GL30.glGenBuffers();
            // The buffer is direct, as GL uploads require, and flip resets the position to zero so
            // the upload covers the whole array rather than nothing.
            FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(vertexData.length);
            vertexBuffer.put(vertexData).flip();

            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
            org.lwjgl.opengl.GL30.glBufferData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vertexBuffer, org.lwjgl.opengl.GL15.GL_STATIC_DRAW);
            // Unbinding afterwards keeps this buffer from being changed by unrelated GL calls
            // before the vertex array is configured.
            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);

            int ibo = org.lwjgl.opengl.GL30.glGenBuffers();
            IntBuffer indexBuffer = BufferUtils.createIntBuffer(indexData.length);
            indexBuffer.put(indexData).flip();

            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
            org.lwjgl.opengl.GL30.glBufferData(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, org.lwjgl.opengl.GL15.GL_STATIC_DRAW);
            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, 0);

            // Create VAO
            int vao = org.lwjgl.opengl.GL30.glGenVertexArrays();
            org.lwjgl.opengl.GL30.glBindVertexArray(vao);

            // Setup vertex attributes: pos(3) + uv(2) + normal(3)
            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
            // The element buffer is bound while the vertex array is bound so that the array
            // records it; drawing with this VAO then uses these indices without rebinding.
            org.lwjgl.opengl.GL30.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);

            // Eight floats of 4 bytes each gives 32 bytes from one vertex to the next.
            int stride = 8 * Float.BYTES; // 32 bytes per vertex

            // Position attribute (location 0)
            org.lwjgl.opengl.GL30.glEnableVertexAttribArray(0);
            org.lwjgl.opengl.GL30.glVertexAttribPointer(0, 3, org.lwjgl.opengl.GL11.GL_FLOAT, false, stride, 0L);

            // UV attribute (location 1)
            org.lwjgl.opengl.GL30.glEnableVertexAttribArray(1);
            // The UV pair starts after the three position floats, at byte offset 12.
            org.lwjgl.opengl.GL30.glVertexAttribPointer(1, 2, org.lwjgl.opengl.GL11.GL_FLOAT, false, stride, 3 * Float.BYTES);

            // Normal attribute (location 2)
            org.lwjgl.opengl.GL30.glEnableVertexAttribArray(2);
            // The normal starts after position and UV, at byte offset 20 (5 floats).
            org.lwjgl.opengl.GL30.glVertexAttribPointer(2, 3, org.lwjgl.opengl.GL11.GL_FLOAT, false, stride, 5 * Float.BYTES);

            // The element buffer is not unbound before this line, because doing so while the VAO
            // is still bound would remove it from the VAO.
            org.lwjgl.opengl.GL30.glBindVertexArray(0);

            // Store buffer IDs and metadata
            baked.vertexBufferId = vbo;
            baked.indexBufferId = ibo;
            baked.vertexArrayObjectId = vao;
            baked.vertexCount = vertices.size();
            baked.indexCount = indexData.length;
            // The return value is discarded; estimatedMemoryMB is read from this buffer right
            // afterwards for the log line and for the running total.
            baked.getMemoryUsageMB();
            baked.isOptimized = true;

            // These counters are updated without a lock, and bakePlayerModel reaches this point
            // outside the synchronized bakeAllModels.
            TOTAL_MODELS_BAKED++;
            TOTAL_MEMORY_BAKED += baked.estimatedMemoryMB;

            return baked;

        } catch (Exception e) {
            LOGGER.warning("❌ VBO creation failed: " + e.getMessage());
            e.printStackTrace();
            // Keyed by source path rather than cache key, so an error entry does not say which
            // category the model came from.
            BAKING_ERRORS.add(modelPath + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Create fallback vertices used when the OBJ mesh cannot be extracted.
     * Returns list of vertex data in format: [x, y, z, u, v, nx, ny, nz]
     */
    private static List<float[]> createFallbackCubeVertices() {
        List<float[]> vertices = new ArrayList<>();

        // Only the front face of a unit cube at origin (4 vertices)
        vertices.add(new float[]{-0.5f, -0.5f, -0.5f, 0f, 0f, 0f, 0f, -1f});
        // The quad lies in the plane z = -0.5, with UVs covering 0..1 and every normal pointing
        // along -z.
        vertices.add(new float[]{0.5f, -0.5f, -0.5f, 1f, 0f, 0f, 0f, -1f});
        vertices.add(new float[]{0.5f, 0.5f, -0.5f, 1f, 1f, 0f, 0f, -1f});
        vertices.add(new float[]{-0.5f, 0.5f, -0.5f, 0f, 1f, 0f, 0f, -1f});

        return vertices;
    }

    /**
     * Create indices for the fallback face (2 triangles)
     */
    private static List<Integer> createFallbackCubeIndices() {
        List<Integer> indices = new ArrayList<>();

        // Front face (2 triangles from 4 vertices)
        indices.add(0); indices.add(1); indices.add(2);
        // Two triangles, 0-1-2 and 2-3-0, cover the quad by sharing the diagonal from vertex 0 to
        // vertex 2.
        indices.add(2); indices.add(3); indices.add(0);

        return indices;
    }

    /**
     * Bake a player model, cached per player UUID.
     */
    public static void bakePlayerModel(String playerUuid, UnifiedModelConfig config) {
        try {
            // A null config or path only logs a warning, so nothing is cached and a later call can
            // try again.
            if (config == null || config.getModelPath() == null) {
                LOGGER.warning("⚠️ Cannot bake player model - invalid config for: " + playerUuid);
                return;
            }

            // One entry per player UUID, so players who share a model path still get separate GPU
            // buffers.
            String cacheKey = "player_" + playerUuid;

            // Check if already baked
            if (BAKED_MODELS.containsKey(cacheKey)) {
                // The check and the later put are separate steps, and this method is not
                // synchronized.
                LOGGER.fine("  Player model already baked: " + playerUuid);
                return;
            }

            // Load OBJ model from cache
            try {
                // The path string is used both as the ModelCacheManager lookup key and as the
                // baked buffer's recorded source path.
                OBJModel model = ModelCacheManager.get(config.getModelPath());
                if (model != null) {
                    // Create baked mesh buffer
                    BakedMeshBuffer baked = bakeOBJModelToGPU(model, config.getModelPath());
                    // On a null result the failure is already recorded in BAKING_ERRORS and no
                    // cache entry is made, so the next call retries the upload.
                    if (baked != null) {
                        BAKED_MODELS.put(cacheKey, baked);
                        LOGGER.info("✅ Player model baked: " + playerUuid + " (" +
                            baked.estimatedMemoryMB + " MB)");
                    }
                } else {
                    LOGGER.warning("⚠️ OBJ model not found for player: " + playerUuid);
                }
            } catch (Exception e) {
                LOGGER.warning("⚠️ Failed to load OBJ model for player: " + playerUuid +
                    " - " + e.getMessage());
            }

        } catch (Exception e) {
            LOGGER.warning("❌ Failed to bake player model: " + playerUuid + " - " +
                e.getMessage());
        }
    }

    /**
     * Retrieve a baked model by cache key.
     */
    public static BakedMeshBuffer getBakedModel(String cacheKey) {
        // Returns null for keys that were never baked, failed to bake, or were removed by cleanup.
        return BAKED_MODELS.get(cacheKey);
    }

    /**
     * Get baking statistics.
     */
    public static Map<String, Object> getCacheStats() {
        // A new map on every call; its insertion order fixes the order of the keys when the stats
        // are printed.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("baking_complete", BAKING_COMPLETE);
        stats.put("total_models_baked", TOTAL_MODELS_BAKED);
        stats.put("total_memory_mb", TOTAL_MEMORY_BAKED);
        stats.put("cached_models", BAKED_MODELS.size());
        stats.put("baking_errors", BAKING_ERRORS.size());
        return stats;
    }

    /**
     * Clear baker cache and free GPU memory.
     */
    public static void cleanup() {
        // Each buffer releases its own GL objects here, so this must run on a thread that has the
        // GL context current.
        for (BakedMeshBuffer buffer : BAKED_MODELS.values()) {
            buffer.cleanup();
        }
        // BAKING_COMPLETE and the counters are left unchanged, so a later bakeAllModels call
        // returns without rebaking anything.
        BAKED_MODELS.clear();
        LOGGER.info("🗑️ VBO Baker cleanup complete - freed all GPU memory");
    }

    /**
     * Check if baking is complete.
     */
    public static boolean isBakingComplete() {
        // True only after a pass of bakeAllModels has finished without an exception.
        return BAKING_COMPLETE;
    }

    /**
     * Get total baked models count.
     */
    public static int getTotalBakedModels() {
        // This is the cumulative upload count, not the number of entries currently cached.
        return TOTAL_MODELS_BAKED;
    }
}
