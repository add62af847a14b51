package com.draritix.objanim.common;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Advanced rendering optimization strategies
 * Distance-based culling and LOD
 */
public final class AdvancedRenderOptimizer {
    
    private AdvancedRenderOptimizer() {}
    
    private static final Logger LOGGER =
        Logger.getLogger(AdvancedRenderOptimizer.class.getName());
    
    // ==================== LEVEL OF DETAIL ====================
    
    public enum MeshResolution {
        /**
         * lodLevel runs from 4 (nearest) to 0 (farthest). The vertex factors used below are
         * separate literals and do not read detailLevel.
         */
        ULTRA_HIGH(1.0f, 4),    // Full model
        HIGH(0.9f, 3),
        MEDIUM(0.7f, 2),
        LOW(0.5f, 1),
        ULTRA_LOW(0.25f, 0);
        
        public final float detailLevel;
        public final int lodLevel;
        
        MeshResolution(float detail, int level) {
            this.detailLevel = detail;
            this.lodLevel = level;
        }
    }
    
    /**
     * Calculate mesh resolution based on distance
     * 
     * @param entity Entity to calculate for
     * @return Recommended resolution
     */
    public static MeshResolution getMeshResolution(Entity entity) {
        // A null entity, a missing camera or any failure counts as nearest. The result is full
        // detail and an update on every frame.
        if (entity == null) return MeshResolution.ULTRA_HIGH;
        
        try {
            Minecraft mc = Minecraft.getInstance();
            Entity camera = mc.getCameraEntity();
            if (camera == null) return MeshResolution.ULTRA_HIGH;
            
            // Distance is Euclidean, in blocks. The bands are below 8, 16, 32 and 48, with
            // everything from 48 onward ULTRA_LOW.
            double dist = Math.sqrt(camera.distanceToSqr(entity));
            
            if (dist < 8) return MeshResolution.ULTRA_HIGH;
            if (dist < 16) return MeshResolution.HIGH;
            if (dist < 32) return MeshResolution.MEDIUM;
            if (dist < 48) return MeshResolution.LOW;
            return MeshResolution.ULTRA_LOW;
        } catch (Exception e) {
            return MeshResolution.ULTRA_HIGH;
        }
    }
    
    // ==================== ANIMATION CULLING ====================
    
    private static final Map<Entity, Integer> animationSkipCounters = new ConcurrentHashMap<>();
    
    /**
     * Skip animation updates for far-away entities
     * 
     * @param entity Entity to check
     * @param frameCount Current frame count
     * @return true if animation should be updated
     */
    public static boolean shouldUpdateAnimation(Entity entity, long frameCount) {
        if (entity == null) return true;
        
        MeshResolution res = getMeshResolution(entity);
        
        // Different update rates for different distances
        return switch (res) {
            case ULTRA_HIGH -> true;                // every frame
            case HIGH -> frameCount % 2 == 0;       // every 2nd frame
            case MEDIUM -> frameCount % 4 == 0;     // every 4th frame
            case LOW -> frameCount % 8 == 0;        // every 8th frame
            case ULTRA_LOW -> frameCount % 16 == 0; // every 16th frame
        };
    }
    
    /**
     * Get animation update skip count
     * 
     * @param entity Entity
     * @return Frames to skip
     */
    public static int getAnimationSkipCount(Entity entity) {
        MeshResolution res = getMeshResolution(entity);
        
        // The skip count is always the update interval of shouldUpdateAnimation minus one, so both
        // switches must change together.
        return switch (res) {
            case ULTRA_HIGH -> 0;
            case HIGH -> 1;
            case MEDIUM -> 3;
            case LOW -> 7;
            case ULTRA_LOW -> 15;
        };
    }
    
    // ==================== VERTEX CULLING ====================
    
    private static final Map<String, Integer> vertexCountCache = new ConcurrentHashMap<>();
    
    /**
     * Estimate vertex count for culling decisions
     * 
     * @param entity Entity
     * @param baseVertexCount Base model vertex count
     * @return Estimated vertex count to render
     */
    public static int estimateVertexCount(Entity entity, int baseVertexCount) {
        if (entity == null) return baseVertexCount;
        
        MeshResolution res = getMeshResolution(entity);
        
        float detailFactor = switch (res) {
            case ULTRA_HIGH -> 1.0f;
            case HIGH -> 0.85f;
            case MEDIUM -> 0.6f;
            case LOW -> 0.3f;
            case ULTRA_LOW -> 0.1f;
        };
        
        // The cast truncates. For example, 1000 at MEDIUM gives 600, and 3 at LOW gives 0.9, which
        // becomes 0.
        return (int) (baseVertexCount * detailFactor);
    }
    
    /**
     * Get triangle count preview
     * 
     * @param entity Entity
     * @param baseTriangleCount Base model triangle count
     * @return Estimated triangles to render
     */
    public static int estimateTriangleCount(Entity entity, int baseTriangleCount) {
        // Triangle counts are scaled by the same distance factors as vertices.
        return estimateVertexCount(entity, baseTriangleCount); // Same logic
    }
    
    // ==================== BATCH RENDERING ====================
    
    public static class RenderBatch {
        public String modelPath;
        public java.util.List<Entity> entities = new java.util.ArrayList<>();
        public java.util.List<PoseStack> transformStack = new java.util.ArrayList<>();
        public long lastRenderTime;
    }
    
    private static final Map<String, RenderBatch> renderBatchPool = new ConcurrentHashMap<>();
    
    /**
     * Get or create render batch
     * Groups entities by model
     * 
     * @param modelPath Model identifier
     * @return Batch object
     */
    public static RenderBatch getRenderBatch(String modelPath) {
        // There is one batch per modelPath, created on first request. lastRenderTime is set only
        // when the batch is created.
        return renderBatchPool.computeIfAbsent(modelPath, k -> {
            RenderBatch batch = new RenderBatch();
            batch.modelPath = k;
            batch.lastRenderTime = System.currentTimeMillis();
            return batch;
        });
    }
    
    /**
     * Add entity to render batch
     * 
     * @param modelPath Model identifier
     * @param entity Entity to render
     * @param poseStack Transform for entity
     */
    public static void addToBatch(String modelPath, Entity entity, PoseStack poseStack) {
        RenderBatch batch = getRenderBatch(modelPath);
        // entities and transformStack are parallel lists in which index i of each belongs
        // together, so they must always grow and shrink as a pair.
        batch.entities.add(entity);
        batch.transformStack.add(poseStack);
    }
    
    /**
     * Clear batch after rendering
     * 
     * @param modelPath Model identifier
     */
    public static void clearBatch(String modelPath) {
        RenderBatch batch = renderBatchPool.get(modelPath);
        if (batch != null) {
            // The batch stays in the pool and only its lists are emptied. An unknown modelPath is
            // ignored.
            batch.entities.clear();
            batch.transformStack.clear();
        }
    }
    
    // ==================== FRUSTUM CULLING ====================
    
    private static final Map<Entity, Boolean> frustumCache = new ConcurrentHashMap<>();
    private static long frustumCacheTime = 0;
    
    
    /**
     * Check if entity is likely visible (distance test, cached for 100ms)
     * 
     * @param entity Entity
     * @return true if likely visible
     */
    public static boolean isEntityVisible(Entity entity) {
        if (entity == null) return false;
        
        long now = System.currentTimeMillis();
        // The whole cache is dropped at once every 100 ms, so a cached answer can be up to 100 ms
        // old.
        if (now - frustumCacheTime > 100) {
            frustumCache.clear();
            frustumCacheTime = now;
        }
        
        return frustumCache.computeIfAbsent(entity, e -> {
            // Distance test
            try {
                Minecraft mc = Minecraft.getInstance();
                Entity camera = mc.getCameraEntity();
                if (camera == null) return true;
                
                double dist = Math.sqrt(camera.distanceToSqr(e));
                // Only distance is tested, with anything over 256 blocks counted as hidden. A
                // missing camera or any exception counts as visible.
                if (dist > 256) return false; // Too far
                
                return true;
            } catch (Exception ex) {
                return true;
            }
        });
    }
    
    // ==================== STATISTICS ====================
    
    private static long framesOptimized = 0;
    private static long entitiesSkipped = 0;
    private static long verticesOmitted = 0;
    
    /**
     * Record optimization stats
     * 
     * @param entity Entity
     * @param baseVertices Base model vertex count
     * @param skipped Was the entity skipped
     */
    public static void recordOptimization(Entity entity, int baseVertices, boolean skipped) {
        framesOptimized++;
        if (skipped) entitiesSkipped++;
        
        MeshResolution res = getMeshResolution(entity);
        if (res != MeshResolution.ULTRA_HIGH) {
            float baseFloat = baseVertices;
            float detailFactor = switch (res) {
                case ULTRA_HIGH -> 1.0f;
                case HIGH -> 0.85f;
                case MEDIUM -> 0.6f;
                case LOW -> 0.3f;
                case ULTRA_LOW -> 0.1f;
            };
            // Example: 1000 base vertices at MEDIUM add 1000 × 0.4 = 400 omitted vertices.
            int reduction = (int)(baseFloat * (1.0f - detailFactor));
            verticesOmitted += reduction;
        }
    }
    
    /**
     * Get optimization statistics
     * 
     * @return Stats summary
     */
    public static String getOptimizationStats() {
        return String.format(
            "Advanced Optimization: %d frames, %d entities skipped, %d vertices omitted",
            framesOptimized, entitiesSkipped, verticesOmitted
        );
    }
    
    /**
     * Get performance improvement estimate
     * 
     * @return Omitted vertices per frame, scaled by 1/10000
     */
    public static double getPerformanceImprovement() {
        if (framesOptimized == 0) return 0.0;
        
        // Example: 50000 omitted over 5 frames gives 50000 / 50000 = 1.0.
        return verticesOmitted / (double)(framesOptimized * 10000);
    }
    
    /**
     * Clear all caches
     */
    public static synchronized void clearCaches() {
        // Only the maps are cleared. The statistics counters keep counting.
        vertexCountCache.clear();
        frustumCache.clear();
        animationSkipCounters.clear();
        renderBatchPool.clear();
    }
}
