package com.draritix.objanim.common.inflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Configuration for a blob inflow emitter.
 * Defines where blobs spawn at the model's vertices and where they flow to.
 */
public class InflowConfig {
    public String id;                      // Unique identifier
    public String modelPath;               // Which model this belongs to
    public String mode;                    // Inflow mode
    /**
     * sourceVertexIndices and sourcePositions are parallel lists, so slot i of each describes the
     * same vertex. Every change must touch both lists together.
     */
    public List<Integer> sourceVertexIndices = new ArrayList<>(); // Vertices where blobs spawn
    public List<float[]> sourcePositions = new ArrayList<>();     // Actual source positions
    public float[] targetPosition;         // Where blobs flow to
    public float radius;                   // Acceptance radius around source vertices
    public float flowSpeed;                // How fast blobs flow
    public int blobsPerTick;               // How many blob particles to spawn per tick
    public float minBlobSize;              // Minimum blob size
    public float maxBlobSize;              // Maximum blob size
    public boolean active;                 // Whether this inflow is enabled
    public int[] color;                    // RGBA color override (may be null)
    
    public InflowConfig() {
        // Only the first eight characters of a random UUID are kept, so ids are short but not
        // guaranteed unique.
        this.id = UUID.randomUUID().toString().substring(0, 8);
        this.radius = 0.15f;
        this.flowSpeed = 2.5f;
        this.blobsPerTick = 3;
        this.minBlobSize = 0.25f;
        this.maxBlobSize = 0.4f;
        this.active = true;
        this.color = null;
        this.targetPosition = new float[]{0f, -1f, 0f};
    }
    
    public InflowConfig(String modelPath, String mode) {
        this();
        this.modelPath = modelPath;
        this.mode = mode;
    }
    
    /**
     * Add a source vertex
     */
    public void addSourceVertex(int index, float x, float y, float z) {
        // A duplicate index is ignored entirely, so both lists stay in step, but a re-added vertex
        // keeps its old position.
        if (!sourceVertexIndices.contains(index)) {
            sourceVertexIndices.add(index);
            sourcePositions.add(new float[]{x, y, z});
        }
    }
    
    /**
     * Remove a source vertex
     */
    public void removeSourceVertex(int index) {
        int idx = sourceVertexIndices.indexOf(index);
        if (idx >= 0) {
            // idx is an int, so this removes by list position rather than by value, at the same
            // slot in both lists.
            sourceVertexIndices.remove(idx);
            sourcePositions.remove(idx);
        }
    }
    
    /**
     * Clear all source vertices
     */
    public void clearSourceVertices() {
        sourceVertexIndices.clear();
        sourcePositions.clear();
    }
    
    /**
     * Set target position
     */
    public void setTargetPosition(float x, float y, float z) {
        this.targetPosition = new float[]{x, y, z};
    }
    
    /**
     * Get average source position
     */
    public float[] getAverageSourcePosition() {
        // An empty source list yields the origin instead of dividing by zero.
        if (sourcePositions.isEmpty()) return new float[]{0, 0, 0};
        
        float x = 0, y = 0, z = 0;
        for (float[] pos : sourcePositions) {
            x += pos[0];
            y += pos[1];
            z += pos[2];
        }
        int n = sourcePositions.size();
        // For example, sources (0,0,0) and (2,4,6) average to (1,2,3).
        return new float[]{x / n, y / n, z / n};
    }
    
    /**
     * Check if this config is valid for use
     */
    public boolean isValid() {
        // Only the index list is checked. sourcePositions may still be empty or a different
        // length.
        return !sourceVertexIndices.isEmpty() && targetPosition != null;
    }
    
    @Override
    public String toString() {
        return "InflowConfig{id=" + id + 
               ", model=" + modelPath + 
               ", sources=" + sourceVertexIndices.size() +
               ", target=" + Arrays.toString(targetPosition) + "}";
    }
}
