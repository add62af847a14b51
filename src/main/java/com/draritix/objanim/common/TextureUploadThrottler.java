package com.draritix.objanim.common;

import java.util.logging.Logger;

/**
 * Texture upload throttling to prevent GPU overload.
 * Limits texture operations per frame.
 */
public final class TextureUploadThrottler {
    /**
     * The per-frame limit of 8 is written out in canUploadThisFrame, registerUpload and getStats,
     * so all three must change together.
     */
    private static final Logger LOGGER = Logger.getLogger(TextureUploadThrottler.class.getName());
    
    private static int uploadsThisFrame = 0;
    private static long totalUploadsQueued = 0;
    private static long totalUploadsDeferred = 0;
    private static long lastFrameResetTime = System.currentTimeMillis();
    
    private TextureUploadThrottler() {}
    
    /**
     * Call at start of each frame to reset throttle counter
     */
    public static synchronized void frameStart() {
        // Must run once per frame. Without it the counter stays at the limit and every later
        // request is refused.
        uploadsThisFrame = 0;
        long now = System.currentTimeMillis();
        // Time since the previous frameStart call, used only in the stats log.
        long frameTimeMs = now - lastFrameResetTime;
        lastFrameResetTime = now;
        
        // Log metrics when the queued total is a multiple of 100
        if (totalUploadsQueued % 100 == 0 && totalUploadsQueued > 0) {
            LOGGER.fine(String.format(
                "Texture throttle stats: queued=%d, deferred=%d, frame_ms=%d",
                totalUploadsQueued, totalUploadsDeferred, frameTimeMs
            ));
        }
    }
    
    /**
     * Request permission to upload a texture this frame
     * @return true if upload is allowed, false if throttled to next frame
     */
    public static synchronized boolean canUploadThisFrame() {
        int maxPerFrame = 8;
        boolean canUpload = uploadsThisFrame < maxPerFrame;
        
        if (!canUpload) {
            totalUploadsDeferred++;
            if (totalUploadsDeferred % 50 == 0) {
                LOGGER.fine("Texture uploads throttled this frame (reached " + maxPerFrame + " limit)");
            }
        }
        
        return canUpload;
    }
    
    /**
     * Register a texture upload this frame
     */
    public static synchronized void registerUpload(String textureName) {
        uploadsThisFrame++;
        totalUploadsQueued++;
        
        LOGGER.fine("Texture upload [" + uploadsThisFrame + "/8]: " + textureName);
    }
    
    /**
     * Try to upload a texture
     * @param textureName Texture name for logging
     * @param uploadTask Task to execute if allowed
     * @return true if uploaded immediately, false if deferred
     */
    public static synchronized boolean tryUpload(String textureName, Runnable uploadTask) {
        // A null task is refused without counting against the frame.
        if (uploadTask == null) return false;
        
        if (canUploadThisFrame()) {
            try {
                // The task runs while the class lock is held, so other callers wait until it ends.
                uploadTask.run();
                // Counted only after the task returns, so a task that throws does not use up a
                // slot.
                registerUpload(textureName);
                return true;
            } catch (Exception e) {
                LOGGER.severe("Texture upload failed for " + textureName + ": " + e.getMessage());
                return false;
            }
        } else {
            LOGGER.fine("Texture upload deferred (throttled): " + textureName);
            return false;
        }
    }
    
    /**
     * Get current throttle statistics
     */
    public static synchronized String getStats() {
        return String.format(
            "TextureThrottler: %d/%d this frame, %d total queued, %d deferred",
            uploadsThisFrame, 8,
            totalUploadsQueued, totalUploadsDeferred
        );
    }
}
