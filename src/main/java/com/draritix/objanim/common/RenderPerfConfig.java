package com.draritix.objanim.common;

/**
 * Render performance optimization - settings and constants
 */
public final class RenderPerfConfig {
    
    // Batch rendering - groups faces by texture for fewer draw calls
    public static final boolean ENABLE_BATCH_BY_TEXTURE = true;
    
    // Geometry cleanup
    public static final boolean ENABLE_TRIANGLE_ONLY_RENDERING = false;
    
    // Culling - skips rendering models outside the camera's view
    public static final boolean ENABLE_FRUSTUM_CULLING = true;
    public static final boolean ENABLE_BOUNDS_CULLING = true;
    
    // Texture upload pacing
    public static final int MAX_TEXTURE_UPLOADS_PER_FRAME = 8;
    
    // Cache maintenance interval
    public static final int CACHE_CLEANUP_INTERVAL = 300;
    
    // Max cached models
    public static final int MAX_CACHED_MODELS = 200;
    
    // Texture group cache - pre-grouping vertices by texture ID
    public static final boolean ENABLE_TEXTURE_GROUP_CACHE = true;
    
    // RenderType cache size
    public static final int RENDERTYPE_CACHE_SIZE = 128;
    
    // ============================================================
    // Distance-based Performance Optimizations
    // ============================================================
    
    // Enable distance-based Level-of-Detail (LOD)
    public static final boolean ENABLE_DISTANCE_LOD = true;
    
    // Squared distance thresholds
    public static final float LOD_NEAR_DISTANCE_SQ = 16 * 16;     // ~16 blocks (Full Quality)
    /**
     * Squared thresholds are compared with squared distances to avoid a square root, for example
     * 48 * 48 = 2304. They must stay ordered NEAR < MID < FAR.
     */
    public static final float LOD_MID_DISTANCE_SQ = 48 * 48;      // ~48 blocks (High Quality)
    public static final float LOD_FAR_DISTANCE_SQ = 96 * 96;      // ~96 blocks (Medium Quality)

    // Animation frame skip for distant models
    public static final int ANIMATION_FRAME_SKIP_NEAR = 1;   // Every frame (Full Quality)
    /**
     * A value of N means one animation update per N frames: 1 updates every frame, 8 updates one
     * frame in eight.
     */
    public static final int ANIMATION_FRAME_SKIP_MID = 2;    // Every 2nd frame (High Quality)
    public static final int ANIMATION_FRAME_SKIP_FAR = 4;    // Every 4th frame (Medium Quality)
    public static final int ANIMATION_FRAME_SKIP_VERY_FAR = 8; // Every 8th frame (Low Quality)

    // Animation/Behavior cache limits
    public static final int MAX_ANIMATION_CACHE_SIZE = 512;                    // Max cached animation states
    /**
     * Kept below MAX_ANIMATION_CACHE_SIZE so cleanup starts before the hard limit of 512 is
     * reached.
     */
    public static final int ANIMATION_CACHE_CLEANUP_THRESHOLD = 400;           // Cleanup when exceeding this
    public static final int BEHAVIOR_UPDATE_INTERVAL = 4;                      // Update far behaviors every N ticks
    /**
     * At the standard 20 ticks per second, 100 ticks is five seconds and an update interval of 4
     * ticks is five updates per second.
     */
    public static final int BEHAVIOR_CACHE_LIFETIME_TICKS = 100;               // Remove from cache after N ticks

    private RenderPerfConfig() {}
}
