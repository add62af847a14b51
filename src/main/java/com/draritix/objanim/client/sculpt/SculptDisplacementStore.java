package com.draritix.objanim.client.sculpt;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Stores per-block terrain displacement data.
 * Each block has 6 face displacements stored as floats clamped to 0.0..1.0.
 */
public final class SculptDisplacementStore {
    /**
     * One shared store. Entries are keyed by BlockPos.asLong, so two positions share an entry only
     * when all three coordinates match.
     */
    private static final SculptDisplacementStore INSTANCE = new SculptDisplacementStore();
    
    public static SculptDisplacementStore get() {
        return INSTANCE;
    }
    
    // Map from BlockPos (as long) to BlockDisplacement
    private final Map<Long, BlockDisplacement> displacements = new ConcurrentHashMap<>();
    
    private SculptDisplacementStore() {}
    
    /**
     * Represents displacement data for all 6 faces of a block.
     * Each face has a value from 0.0 (no displacement) to 1.0 (full block).
     */
    public static class BlockDisplacement {
        private final Map<Direction, Float> faces = new EnumMap<>(Direction.class);
        
        /**
         * Every face is pre-filled with 0, so a new entry reads as "no displacement" on all six
         * sides.
         */
        public BlockDisplacement() {
            for (Direction d : Direction.values()) {
                faces.put(d, 0f);
            }
        }
        
        public void setFace(Direction face, float amount) {
            // Clamps to 0..1. For example, 1.3 is stored as 1.0 and -0.2 as 0.0.
            faces.put(face, Math.max(0f, Math.min(1f, amount)));
        }
        
        public float getFace(Direction face) {
            return faces.getOrDefault(face, 0f);
        }
    }
    
    /**
     * Set displacement for a specific face of a block.
     * Automatically creates the displacement entry if needed.
     */
    public void setDisplacement(BlockPos pos, Direction face, float amount) {
        long key = pos.asLong();
        // Writing to a face creates the entry with all faces at zero first.
        BlockDisplacement bd = displacements.computeIfAbsent(key, k -> new BlockDisplacement());
        bd.setFace(face, amount);
        // Every write notifies the terrain manager, passing null as the first argument.
        SmoothTerrainManager.get().onBlockChanged(null, pos);
    }
    
    /**
     * Add displacement to a face (accumulative modification).
     */
    public void addDisplacement(BlockPos pos, Direction face, float delta) {
        long key = pos.asLong();
        BlockDisplacement bd = displacements.computeIfAbsent(key, k -> new BlockDisplacement());
        float current = bd.getFace(face);
        // A negative delta lowers the face, and setFace stops it at 0. For example, 0.7 + 0.5
        // gives 1.0 and 0.2 - 0.5 gives 0.0.
        bd.setFace(face, Math.min(1f, current + delta));
        SmoothTerrainManager.get().onBlockChanged(null, pos);
    }
    
    /**
     * Get displacement for a specific face.
     */
    public float getDisplacement(BlockPos pos, Direction face) {
        long key = pos.asLong();
        BlockDisplacement bd = displacements.get(key);
        // A missing entry reads as 0 and is not created by reading.
        return bd != null ? bd.getFace(face) : 0f;
    }
    
    /**
     * Get the average displacement over all faces of a block.
     */
    public float getAverageDisplacement(BlockPos pos) {
        long key = pos.asLong();
        BlockDisplacement bd = displacements.get(key);
        if (bd == null) return 0f;
        
        float sum = 0f;
        for (Direction d : Direction.values()) {
            sum += bd.getFace(d);
        }
        // Always divides by six. For example, a single face at 0.6 averages to 0.1.
        return sum / 6f;
    }
    
    /**
     * Check if a block has any displacement data.
     */
    public boolean hasDisplacement(BlockPos pos) {
        return displacements.containsKey(pos.asLong());
    }
    
    /**
     * Remove displacement data for a block.
     */
    public void removeDisplacement(BlockPos pos) {
        // Unlike the setters, removing an entry sends no onBlockChanged notification.
        displacements.remove(pos.asLong());
    }
    
    /**
     * Clear all displacement data.
     */
    public void clear() {
        // Clearing sends no onBlockChanged notification either.
        displacements.clear();
    }
}
