package com.draritix.objanim.common;

/**
 * BlockRenderConfigManager -- holds the block entity render distance setting.
 */
public final class BlockRenderConfigManager {
    
    private BlockRenderConfigManager() {}
    
    /**
     * The default is 256. The value lives only in memory, because load and save do nothing.
     */
    private static int blockEntityRenderDistance = 256;
    
    /**
     * Load block render config. Currently a no-op; the default value is used.
     */
    public static void load() throws Exception {
    }
    
    /**
     * Save block render config. Currently a no-op.
     */
    public static void save() throws Exception {
    }
    
    /**
     * Get current block entity render distance.
     */
    public static int getBlockEntityRenderDistance() {
        return blockEntityRenderDistance;
    }
    
    /**
     * Set block entity render distance and call save().
     */
    public static void setBlockEntityRenderDistance(int distance) throws Exception {
        // No range check is applied, so any int, including a negative one, is stored as given.
        blockEntityRenderDistance = distance;
        save();
    }
}
