package com.draritix.objanim.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Batch animation processing and caching
 * Groups similar animations for efficient processing
 * Caches computed transformations between frames
 */
public final class BatchAnimationProcessor {
    
    private BatchAnimationProcessor() {}
    
    private static final Logger LOGGER =
        Logger.getLogger(BatchAnimationProcessor.class.getName());
    
    // ==================== CACHED ANIMATION DATA ====================
    
    public static class CachedAnimationFrame {
        public int frameIndex;
        public float interpolation;
        public Map<String, OBJModel.Transform> cachedTransforms;
        public Map<String, java.util.List<Keyframe>> partAnimations;
        public java.util.List<Keyframe> globalKeyframes;
        public long timestamp;
        
        public CachedAnimationFrame(int frame, float interp) {
            this.cachedTransforms = new HashMap<>();
            this.frameIndex = frame;
            this.interpolation = interp;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    public static class AnimationBatch {
        public String animationSetName;
        public java.util.List<OBJEntityData> entities;
        public CachedAnimationFrame cachedFrame;
        public long lastUpdate;
        
        public AnimationBatch(String setName) {
            this.animationSetName = setName;
            this.entities = new java.util.ArrayList<>();
            this.lastUpdate = 0;
            this.cachedFrame = null;
        }
        
        /**
         * lastUpdate starts at 0 and is not set in this class, so the 50 ms window counts from
         * whatever a caller writes there.
         */
        public boolean isCacheValid(long currentTime) {
            return cachedFrame != null && (currentTime - lastUpdate) < 50; // 50ms cache
        }
    }
    
    // ==================== BATCH MANAGEMENT ====================
    
    private static final Map<String, AnimationBatch> ANIMATION_BATCHES =
        new ConcurrentHashMap<>();
    
    private static final Map<String, CachedAnimationFrame> FRAME_CACHE =
        new ConcurrentHashMap<>();
    
    private static final ThreadLocal<StringBuilder> CACHE_KEY_BUILDER =
        ThreadLocal.withInitial(() -> new StringBuilder(64));
    
    private static long totalBatchOperations = 0;
    private static long totalEntitiesProcessed = 0;
    private static long totalFramesComputed = 0;
    
    /**
     * Register entity for batch animation processing
     * Groups entities by animation set for efficient processing
     * 
     * @param data OBJEntityData to register
     */
    public static synchronized void registerEntity(OBJEntityData data) {
        if (data == null) return;
        String animSetName = data.getCurrentActivity();
        if (animSetName == null || animSetName.isEmpty()) return;
        
        // Entities are grouped by their activity at registration. A later registration under a new
        // activity adds the entity to that batch as well, without removing it from the old one.
        AnimationBatch batch = ANIMATION_BATCHES.computeIfAbsent(
            animSetName, k -> new AnimationBatch(animSetName)
        );
        
        // The duplicate check is a linear scan over the batch list.
        if (!batch.entities.contains(data)) {
            batch.entities.add(data);
        }
    }
    
    /**
     * Unregister entity from batch
     * 
     * @param data OBJEntityData to unregister
     */
    public static synchronized void unregisterEntity(OBJEntityData data) {
        if (data == null) return;
        
        // The entity is removed from every batch, because its activity may have changed since
        // registration.
        for (AnimationBatch batch : ANIMATION_BATCHES.values()) {
            batch.entities.remove(data);
        }
    }
    
    /**
     * Process animation batch for multiple entities
     * Uses cached frames if available
     * 
     * @param animationSetName Animation set
     * @param globalKeyframes Global animation keyframes
     * @param partAnimations Part-specific keyframes
     * @param currentFrame Current animation frame
     * @param interpolation Frame interpolation (0-1)
     * @param gameTime Current game time
     * @return Cached frame to apply to all entities
     */
    public static CachedAnimationFrame processBatch(
        String animationSetName,
        java.util.List<Keyframe> globalKeyframes,
        Map<String, java.util.List<Keyframe>> partAnimations,
        int currentFrame,
        float interpolation,
        long gameTime
    ) {
        long startTime = System.nanoTime();
        
        // Try cache first
        StringBuilder sb = CACHE_KEY_BUILDER.get();
        sb.setLength(0);
        // The key is the set name, the frame and the interpolation truncated to hundredths, e.g.
        // "walk_12_37" for t = 0.375, followed by hash codes of the keyframe lists. Every t in the
        // same hundredth reuses the first computed frame for the same keyframes.
        sb.append(animationSetName).append('_').append(currentFrame)
          .append('_').append((int)(interpolation * 100))
          .append('_').append(java.util.Objects.hashCode(globalKeyframes))
          .append('_').append(java.util.Objects.hashCode(partAnimations));
        String cacheKey = sb.toString();
        
        CachedAnimationFrame cached = FRAME_CACHE.get(cacheKey);
        
        if (cached != null
            && java.util.Objects.equals(cached.globalKeyframes, globalKeyframes)
            && java.util.Objects.equals(cached.partAnimations, partAnimations)) {
            totalBatchOperations++;
            return cached;
        }
        
        // Compute new frame
        CachedAnimationFrame frame = new CachedAnimationFrame(currentFrame, interpolation);
        frame.globalKeyframes = globalKeyframes;
        frame.partAnimations = partAnimations;
        
        // Pre-compute transforms for this frame
        computeFrameTransforms(frame, globalKeyframes, partAnimations, currentFrame, interpolation);
        
        // Cache the computed frame
        FRAME_CACHE.put(cacheKey, frame);
        
        // Clean old cache entries
        if (FRAME_CACHE.size() > 1000) {
            long now = System.currentTimeMillis();
            java.util.Iterator<Map.Entry<String, CachedAnimationFrame>> iter =
                FRAME_CACHE.entrySet().iterator();
            int removed = 0;
            while (iter.hasNext()) {
                Map.Entry<String, CachedAnimationFrame> entry = iter.next();
                if (now - entry.getValue().timestamp > 5000) {
                    // Release pooled transforms before removing
                    CachedAnimationFrame oldFrame = entry.getValue();
                    for (OBJModel.Transform t : oldFrame.cachedTransforms.values()) {
                        // The transforms go back to AnimationBaker's pool, so a frame removed here
                        // must not be read afterwards.
                        AnimationBaker.releaseTransform(t);
                    }
                    iter.remove();
                    removed++;
                }
            }
        }
        
        totalBatchOperations++;
        totalFramesComputed++;
        
        long elapsed = System.nanoTime() - startTime;
        if (elapsed > 1_000_000) { // > 1ms
            LOGGER.fine("Slow batch animation: " + animationSetName +
                " (" + (elapsed / 1_000_000) + "ms)");
        }
        
        return frame;
    }
    
    /**
     * Apply batch to multiple entities efficiently
     * 
     * @param entities Entities to animate
     * @param model OBJ model to animate
     * @param frame Current animation frame index
     * @param interpolation Frame interpolation (0-1)
     */
    public static void processBatchEntities(
        java.util.List<OBJEntityData> entities,
        OBJModel model,
        int frame,
        float interpolation
    ) {
        if (entities == null || entities.isEmpty()) return;
        
        // Get first entity for animation info (all share same set in batch)
        OBJEntityData first = entities.get(0);
        if (first == null) return;
        
        String setName = first.getCurrentActivity();
        if (setName == null || setName.isEmpty()) return;
        
        // Get animation data
        java.util.List<Keyframe> global = first.getCurrentKeyframes();
        Map<String, java.util.List<Keyframe>> parts = first.getCurrentPartAnimations();
        
        if (parts == null) parts = new HashMap<>();
        
        // Process batch once
        CachedAnimationFrame cached = processBatch(
            setName, global, parts, frame, interpolation, 0 // gameTime not used for cache
        );
        
        if (cached == null) return;
        
        // Apply cached frame to all entities
        for (OBJEntityData data : entities) {
            if (data == null) continue;
            
            applyBatchFrameToEntity(data, model, cached);
            totalEntitiesProcessed++;
        }
    }
    
    /**
     * Compute transforms for frame and part animations
     */
    private static void computeFrameTransforms(
        CachedAnimationFrame frame,
        java.util.List<Keyframe> globalKeyframes,
        Map<String, java.util.List<Keyframe>> partAnimations,
        int frameIdx,
        float t
    ) {
        // Compute global transform
        if (globalKeyframes != null && !globalKeyframes.isEmpty()) {
            // Indices wrap, so with 10 keyframes, frame 9 blends keyframe 9 into keyframe 0.
            // frameIdx must be non-negative, because Java's % keeps the sign and a negative index
            // would throw.
            Keyframe a = globalKeyframes.get(frameIdx % globalKeyframes.size());
            Keyframe b = globalKeyframes.get((frameIdx + 1) % globalKeyframes.size());
            
            OBJModel.Transform gt = interpolateTransform(a, b, t);
            // "__global__" shares a map with part names, so a part of that name written below
            // replaces the global transform.
            frame.cachedTransforms.put("__global__", gt);
        }
        
        // Compute part transforms
        if (partAnimations != null && !partAnimations.isEmpty()) {
            for (Map.Entry<String, java.util.List<Keyframe>> entry : partAnimations.entrySet()) {
                java.util.List<Keyframe> list = entry.getValue();
                if (list == null || list.isEmpty()) continue;
                
                Keyframe a = list.get(frameIdx % list.size());
                Keyframe b = list.get((frameIdx + 1) % list.size());
                
                OBJModel.Transform pt = interpolateTransform(a, b, t);
                frame.cachedTransforms.put(entry.getKey(), pt);
            }
        }
    }
    
    /**
     * Linear interpolation between keyframes
     */
    private static OBJModel.Transform interpolateTransform(Keyframe a, Keyframe b, float t) {
        // With one keyframe null, the other is copied unchanged. With both null, the pooled
        // transform is returned without being written.
        OBJModel.Transform result = AnimationBaker.acquireTransform();
        
        if (a == null || b == null) {
            if (a != null) {
                result.rx = a.rotationX;
                result.ry = a.rotationY;
                result.rz = a.rotationZ;
                result.ox = a.offsetX;
                result.oy = a.offsetY;
                result.oz = a.offsetZ;
            }
            return result;
        }
        
        // Example: rotation 0 to 90 at t = 0.25 gives 22.5.
        result.rx = a.rotationX + (b.rotationX - a.rotationX) * t;
        result.ry = a.rotationY + (b.rotationY - a.rotationY) * t;
        result.rz = a.rotationZ + (b.rotationZ - a.rotationZ) * t;
        result.ox = a.offsetX + (b.offsetX - a.offsetX) * t;
        result.oy = a.offsetY + (b.offsetY - a.offsetY) * t;
        result.oz = a.offsetZ + (b.offsetZ - a.offsetZ) * t;
        
        return result;
    }
    
    /**
     * Apply cached frame to entity via model
     */
    private static void applyBatchFrameToEntity(
        OBJEntityData data,
        OBJModel model,
        CachedAnimationFrame frame
    ) {
        // data is not read. Every entity in a batch writes the same cached values onto the shared
        // model.
        if (model == null || frame == null) return;
        
        try {
            // Apply global
            OBJModel.Transform gt = frame.cachedTransforms.get("__global__");
            if (gt != null) {
                model.setRotation(gt.rx, gt.ry, gt.rz);
                model.setOffset(gt.ox, gt.oy, gt.oz);
            }
            
            // Apply parts
            for (String part : model.getParts()) {
                OBJModel.Transform pt = frame.cachedTransforms.get(part);
                if (pt != null) {
                    model.setPartTransform(part, pt.rx, pt.ry, pt.rz,
                        pt.ox, pt.oy, pt.oz);
                }
            }
        } catch (Exception e) {
            // Any failure is logged at fine level and the remaining parts are skipped.
            LOGGER.fine("Failed to apply batch frame: " + e.getMessage());
        }
    }
    
    /**
     * Clear all caches and batches
     */
    public static synchronized void clearCaches() {
        // The statistics counters are left untouched.
        ANIMATION_BATCHES.clear();
        // Release all pooled transforms before clearing
        for (CachedAnimationFrame frame : FRAME_CACHE.values()) {
            for (OBJModel.Transform t : frame.cachedTransforms.values()) {
                AnimationBaker.releaseTransform(t);
            }
        }
        FRAME_CACHE.clear();
    }
    
    /**
     * Get processing statistics
     * 
     * @return String with stats
     */
    public static String getStatistics() {
        return String.format(
            "Batch Animation: %d batches, %d entities processed, %d frames computed",
            ANIMATION_BATCHES.size(),
            totalEntitiesProcessed,
            totalFramesComputed
        );
    }
    
    /**
     * Get cache efficiency
     * 
     * @return Cached frames per batch operation
     */
    public static double getBatchEfficiency() {
        if (totalBatchOperations == 0) return 0.0;
        // Example: 200 cached frames over 1000 operations gives 0.2.
        return FRAME_CACHE.size() / (double) totalBatchOperations;
    }
}
