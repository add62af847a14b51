package com.draritix.objanim.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Asynchronous OBJ model loading with thread pool
 * Loads models on background threads to prevent game freezing
 */
public final class AsyncModelLoader {
    
    private AsyncModelLoader() {}
    
    private static final Logger LOGGER =
        Logger.getLogger(AsyncModelLoader.class.getName());
    
    // Dedicated thread pool for async model loading
    private static final ExecutorService LOADER_POOL = new ThreadPoolExecutor(
        2, 2, 60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(50),
        r -> {
            Thread t = new Thread(r, "OBJAsyncModelLoader-" + System.nanoTime());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        },
        new ThreadPoolExecutor.CallerRunsPolicy()
    );
    
    private static int tasksCompletedThisFrame = 0;
    private static final int MAX_COMPLETIONS_PER_FRAME = 4;
    
    /**
     * Load OBJ model asynchronously
     * 
     * @param modelKey Unique path identifier
     * @param rl Resource location to load
     * @return CompletableFuture that resolves to loaded model
     */
    public static CompletableFuture<OBJModel> loadAsync(
        String modelKey,
        ResourceLocation rl
    ) {
        if (modelKey == null || rl == null) {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException("null key or RL"));
        }
        
        // Exceptions inside the load are caught and turned into a null result, so this future
        // completes normally. Callers must check for null rather than rely on exceptional
        // completion.
        return CompletableFuture.supplyAsync(() -> {
            try {
                LOGGER.fine("AsyncLoader: starting load of " + modelKey);
                OBJModel model = OBJLoader.loadWithMTLOrFallback(rl);
                
                if (model != null) {
                    LOGGER.fine("AsyncLoader: completed load of " + modelKey);
                    // Cache in background
                    ModelCacheManager.put(modelKey, model);
                } else {
                    LOGGER.warning("AsyncLoader: model is null for " + modelKey);
                }
                
                return model;
            } catch (Exception e) {
                LOGGER.severe("AsyncLoader failed to load " + modelKey +
                    ": " + e.getMessage());
                // Resolve with null instead of failing the future
                return null;
            }
        }, LOADER_POOL);
    }
    
    /**
     * Load model with callback instead of future
     * 
     * @param modelKey Unique path identifier
     * @param rl Resource location
     * @param onSuccess Callback receiving the model, or null on failure
     */
    public static void loadAsyncWithCallback(
        String modelKey,
        ResourceLocation rl,
        Consumer<OBJModel> onSuccess
    ) {
        if (onSuccess == null) return;
        
        loadAsync(modelKey, rl)
            .thenAccept(onSuccess)
            .exceptionally(ex -> {
                LOGGER.severe("AsyncLoader callback failed for " + modelKey +
                    ": " + ex.getMessage());
                onSuccess.accept(null);
                return null;
            });
    }
    
    /**
     * Return the model if the async load has completed, without blocking
     * 
     * @param future CompletableFuture to check
     * @param modelKey Key for logging
     * @param timeoutMs Unused
     * @return Model, or null if still loading or on error
     */
    public static OBJModel getOrWait(
        CompletableFuture<OBJModel> future,
        String modelKey,
        long timeoutMs
    ) {
        if (future == null) {
            return null;
        }
        
        try {
            if (future.isDone()) {
                // get() returns at once because the future is done. timeoutMs is never read.
                return future.get();
            }
            
            // Don't block the render thread - return null and let the async loader catch up
            LOGGER.fine("Model " + modelKey + " still loading...");
            return null;
        } catch (Exception e) {
            LOGGER.warning("Error getting async result for " + modelKey + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Reset the per-frame completion counter
     */
    public static synchronized void tickProcessPending() {
        tasksCompletedThisFrame = 0;
    }
    
    /**
     * Graceful shutdown with timeout
     */
    public static void shutdown() {
        try {
            LOGGER.fine("Shutting down AsyncModelLoader");
            LOADER_POOL.shutdown();
            // The pool waits up to 5 seconds for running loads, then interrupts them.
            if (!LOADER_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warning("AsyncModelLoader shutdown timeout - forcing termination");
                LOADER_POOL.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warning("AsyncModelLoader shutdown interrupted: " + e.getMessage());
            LOADER_POOL.shutdownNow();
        }
    }
    
    /**
     * Get executor pool status
     */
    public static synchronized String getExecutorStats() {
        if (LOADER_POOL instanceof ThreadPoolExecutor tpe) {
            return String.format(
                "AsyncLoader: %d active, %d completed, queue size %d",
                tpe.getActiveCount(),
                tpe.getCompletedTaskCount(),
                tpe.getQueue().size()
            );
        }
        return "AsyncLoader: stats unavailable";
    }
}
