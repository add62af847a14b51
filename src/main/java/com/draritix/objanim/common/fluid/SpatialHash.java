/*
 * Buckets particles into a uniform grid of cube cells of side cellSize, using one long key per
 * cell, so that neighbor queries scan only nearby cells instead of every particle. insert files
 * each particle under the key of the cell holding its position at that moment. Both findNeighbors
 * variants visit a cube of cells around the query point and then keep only particles within the
 * radius, measured by squared distance. The particle and cell counters are reset only by clear, so
 * the grid is filled again from empty after each clear, and a particle that moves after insertion
 * stays in its old cell until then.
 */
package com.draritix.objanim.common.fluid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Spatial hash grid for efficient neighbor finding.
 * Uses integer cell coordinates for speed.
 */
public class SpatialHash {
    /**
     * Cell edge length, also used as the fixed search radius of the one-argument findNeighbors;
     * cell indices come from dividing by it, so it must be positive.
     */
    private final float cellSize;
    private final Map<Long, List<FluidParticle>> grid = new HashMap<>();
    private int totalParticles = 0;
    private int totalCells = 0;

    public SpatialHash(float cellSize) {
        this.cellSize = cellSize;
    }

    public void clear() {
        grid.clear();
        totalParticles = 0;
        totalCells = 0;
    }

    /**
     * Insert a particle into its spatial hash cell.
     */
    public void insert(FluidParticle particle) {
        long key = hashPosition(particle.position);
        // The factory runs only when the key has no list yet, so totalCells counts distinct keys
        // created since the last clear.
        List<FluidParticle> cell = grid.computeIfAbsent(key, k -> {
            totalCells++;
            return new ArrayList<>();
        });
        cell.add(particle);
        totalParticles++;
    }

    /**
     * Find all neighbors closer than one cell size.
     * Checks current cell + all 26 adjacent cells.
     */
    public List<FluidParticle> findNeighbors(Vec3 position) {
        List<FluidParticle> neighbors = new ArrayList<>();
        
        int cx = cellX(position);
        int cy = cellY(position);
        int cz = cellZ(position);

        // Check 3x3x3 grid of cells
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Distinct cells can produce the same XOR key, so a bucket may hold particles
                    // from a distant cell; the distance test below drops those.
                    long key = hashCell(cx + dx, cy + dy, cz + dz);
                    List<FluidParticle> cell = grid.get(key);
                    if (cell != null) {
                        for (FluidParticle p : cell) {
                            // Fast distance check
                            double distSq = p.position.distanceToSqr(position);
                            // The radius equals one cell size, so any particle within range lies
                            // in the query cell or one of its 26 adjacent cells.
                            if (distSq < cellSize * cellSize) {
                                neighbors.add(p);
                            }
                        }
                    }
                }
            }
        }

        return neighbors;
    }

    /**
     * Find neighbors with custom radius.
     */
    public List<FluidParticle> findNeighbors(Vec3 position, float radius) {
        List<FluidParticle> neighbors = new ArrayList<>();
        // The scan widens to cover the radius: with radius 1.2 and cellSize 0.5, ceil(2.4) gives
        // 3, so a 7x7x7 block of 343 cells is checked.
        int searchRange = (int) Math.ceil(radius / cellSize);
        
        int cx = cellX(position);
        int cy = cellY(position);
        int cz = cellZ(position);
        float radiusSq = radius * radius;

        for (int dx = -searchRange; dx <= searchRange; dx++) {
            for (int dy = -searchRange; dy <= searchRange; dy++) {
                for (int dz = -searchRange; dz <= searchRange; dz++) {
                    long key = hashCell(cx + dx, cy + dy, cz + dz);
                    List<FluidParticle> cell = grid.get(key);
                    if (cell != null) {
                        for (FluidParticle p : cell) {
                            double distSq = p.position.distanceToSqr(position);
                            if (distSq < radiusSq) {
                                neighbors.add(p);
                            }
                        }
                    }
                }
            }
        }

        return neighbors;
    }

    /**
     * Get particle count in a specific cell.
     */
    public int countInCell(Vec3 position) {
        // Uses the same key as insert, so this counts particles filed under the cell containing
        // the position, or returns 0 when that key has no list.
        long key = hashPosition(position);
        List<FluidParticle> cell = grid.get(key);
        return cell != null ? cell.size() : 0;
    }

    public String getStats() {
        // Guards against dividing by zero when nothing has been inserted since the last clear.
        float avgPerCell = totalCells > 0 ? (float) totalParticles / totalCells : 0;
        return String.format("SpatialHash: %d particles, %d cells, %.1f avg/cell", 
            totalParticles, totalCells, avgPerCell);
    }

    // ==================== HASHING ====================

    private int cellX(Vec3 pos) {
        // Floor rather than a plain cast keeps negative coordinates in the correct cell: with
        // cellSize 0.5, x = -0.2 gives floor(-0.4) = -1, where truncation would give 0 and share
        // cell 0 with positive x.
        return (int) Math.floor(pos.x / cellSize);
    }

    private int cellY(Vec3 pos) {
        return (int) Math.floor(pos.y / cellSize);
    }

    private int cellZ(Vec3 pos) {
        return (int) Math.floor(pos.z / cellSize);
    }

    private long hashPosition(Vec3 pos) {
        return hashCell(cellX(pos), cellY(pos), cellZ(pos));
    }

    /**
     * Spatial hash function - combines three integers into one long key.
     * Uses large primes for good distribution.
     */
    private long hashCell(int x, int y, int z) {
        // Large prime numbers for hashing
        final long p1 = 73856093L;
        final long p2 = 19349663L;
        final long p3 = 83492791L;
        
        // XOR the products together
        return ((long) x * p1) ^ ((long) y * p2) ^ ((long) z * p3);
    }
}
