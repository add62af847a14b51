package com.draritix.objanim.common.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Represents a fluid simulation grid for a chunk (16x16 blocks).
 * Uses a staggered MAC (Marker-And-Cell) grid for Navier-Stokes solving.
 * 
 * Coordinate system:
 * - Water levels: cell centers (32x128x32)
 * - U velocity (X): X-faces (33x128x32)
 * - V velocity (Y): Y-faces (32x129x32)
 * - W velocity (Z): Z-faces (32x128x33)
 * - Pressure: cell centers (32x128x32)
 */
public class FluidChunk {
    // Chunk position in the world
    public final int chunkX;
    public final int chunkZ;

    // Grid resolution: 2 cells per block in X and Z
    private static final int GRID_SIZE = 32; // X and Z
    /**
     * worldToCell maps block Y straight to cell Y, so BlockPos methods reach world Y 0 to 127
     * only; other heights are ignored or read as 0.
     */
    private static final int HEIGHT = 256; // Height in blocks
    private static final int CELLS_PER_BLOCK = 2;

    // ========== Primary Fields ==========
    // Water fill level (0.0 = empty, 1.0 = full water block)
    private final float[][][] waterLevel;

    // Velocity field (MAC grid)
    private final float[][][] velocityU; // X-component at X-faces
    private final float[][][] velocityV; // Y-component at Y-faces
    private final float[][][] velocityW; // Z-component at Z-faces

    // ========== Secondary Fields ==========
    // Pressure field (cell-centered)
    private final float[][][] pressure;

    // Divergence field (cell-centered)
    private final float[][][] divergence;

    // Cell type: 0 = air, 1 = fluid, 2 = solid
    private final byte[][][] cellType;

    // ========== Temporary Fields ==========
    private final float[][][] oldVelocityU;
    private final float[][][] oldVelocityV;
    private final float[][][] oldVelocityW;
    private final float[][][] pressureTemp;

    // Cell type constants
    public static final byte CELL_AIR = 0;
    public static final byte CELL_FLUID = 1;
    public static final byte CELL_SOLID = 2;

    public FluidChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;

        int gridHeight = HEIGHT / CELLS_PER_BLOCK; // 128 for 256 blocks

        // Primary fields
        this.waterLevel = new float[GRID_SIZE][gridHeight][GRID_SIZE];
        this.pressure = new float[GRID_SIZE][gridHeight][GRID_SIZE];
        this.pressureTemp = new float[GRID_SIZE][gridHeight][GRID_SIZE];
        this.divergence = new float[GRID_SIZE][gridHeight][GRID_SIZE];
        this.cellType = new byte[GRID_SIZE][gridHeight][GRID_SIZE];

        // Velocity fields (staggered)
        this.velocityU = new float[GRID_SIZE + 1][gridHeight][GRID_SIZE];
        this.velocityV = new float[GRID_SIZE][gridHeight + 1][GRID_SIZE];
        this.velocityW = new float[GRID_SIZE][gridHeight][GRID_SIZE + 1];

        // Temp arrays
        this.oldVelocityU = new float[GRID_SIZE + 1][gridHeight][GRID_SIZE];
        this.oldVelocityV = new float[GRID_SIZE][gridHeight + 1][GRID_SIZE];
        this.oldVelocityW = new float[GRID_SIZE][gridHeight][GRID_SIZE + 1];
    }

    // ========== Simulation Methods ==========

    /**
     * Apply gravity to the velocity field.
     */
    public void applyGravity(float gravity, float dt) {
        // Apply gravity to V velocities (Y-direction)
        int gridHeight = velocityV[0].length;
        for (int i = 0; i < GRID_SIZE; i++) {
            // The top face j = 128 is included; the cell above it is outside the grid, so only the
            // cell below decides.
            for (int j = 1; j < gridHeight; j++) { // Skip ground faces
                for (int k = 0; k < GRID_SIZE; k++) {
                    // Only apply to faces adjacent to fluid
                    if (isCellFluid(i, j, k) || isCellFluid(i, j - 1, k)) {
                        // The sign comes from the caller; a negative gravity speeds faces toward
                        // lower j.
                        velocityV[i][j][k] += gravity * dt;
                    }
                }
            }
        }
    }

    /**
     * Apply buoyancy force.
     * Buoyancy is not applied; this method does nothing.
     */
    public void applyBuoyancy(float baseDensity, float dt) {
    }

    /**
     * Store the current velocities as the old velocities.
     */
    public void storeOldVelocities() {
        // Copies into the existing arrays; sampleOldVelocity reads them until the next call.
        copyArray(velocityU, oldVelocityU);
        copyArray(velocityV, oldVelocityV);
        copyArray(velocityW, oldVelocityW);
    }

    /**
     * Semi-Lagrangian advection of velocity field.
     */
    public void advectSemiLagrangian(float dt) {
        // 128 cells, since the V array is one taller than the cell grid.
        int gridHeight = velocityV[0].length - 1;

        // Create new velocity arrays
        float[][][] newU = new float[GRID_SIZE + 1][gridHeight][GRID_SIZE];
        // Results go to separate arrays so every sample in this pass reads the pre-advection
        // field; writing in place would mix updated and old values.
        float[][][] newV = new float[GRID_SIZE][gridHeight + 1][GRID_SIZE];
        float[][][] newW = new float[GRID_SIZE][gridHeight][GRID_SIZE + 1];

        // Advect U velocities (stored at X-faces)
        for (int i = 0; i <= GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    // Trace back position (U is at face, so offset by 0.5 in Y,Z)
                    float x = i;
                    float y = j + 0.5f;
                    float z = k + 0.5f;

                    // Sample velocity at current position
                    Vec3 vel = sampleVelocityAt(x, y, z);

                    // Trace back - scale by CELLS_PER_BLOCK for grid coordinates
                    float px = x - (float) vel.x * dt * CELLS_PER_BLOCK;
                    // Velocity is in blocks per unit time and the grid has 2 cells per block, e.g.
                    // 1.0 with dt 0.05 traces back 0.1 cells.
                    float py = y - (float) vel.y * dt * CELLS_PER_BLOCK;
                    float pz = z - (float) vel.z * dt * CELLS_PER_BLOCK;

                    // Sample U at the traced-back position
                    newU[i][j][k] = sampleU(px, py, pz);
                }
            }
        }

        // Advect V velocities (stored at Y-faces)
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j <= gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    float x = i + 0.5f;
                    float y = j;
                    float z = k + 0.5f;

                    Vec3 vel = sampleVelocityAt(x, y, z);
                    float px = x - (float) vel.x * dt * CELLS_PER_BLOCK;
                    float py = y - (float) vel.y * dt * CELLS_PER_BLOCK;
                    float pz = z - (float) vel.z * dt * CELLS_PER_BLOCK;

                    newV[i][j][k] = sampleV(px, py, pz);
                }
            }
        }

        // Advect W velocities (stored at Z-faces)
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k <= GRID_SIZE; k++) {
                    float x = i + 0.5f;
                    float y = j + 0.5f;
                    float z = k;

                    Vec3 vel = sampleVelocityAt(x, y, z);
                    float px = x - (float) vel.x * dt * CELLS_PER_BLOCK;
                    float py = y - (float) vel.y * dt * CELLS_PER_BLOCK;
                    float pz = z - (float) vel.z * dt * CELLS_PER_BLOCK;

                    newW[i][j][k] = sampleW(px, py, pz);
                }
            }
        }

        // Copy back to velocity fields
        copyArray(newU, velocityU);
        copyArray(newV, velocityV);
        copyArray(newW, velocityW);
    }

    /**
     * Calculate divergence (for incompressibility).
     */
    public void calculateDivergence() {
        int gridHeight = divergence[0].length;
        float invDx = CELLS_PER_BLOCK; // 1 / (1/CELLS_PER_BLOCK) = CELLS_PER_BLOCK

        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    // Only fluid cells carry divergence; the rest are zeroed so the pressure solve
                    // sees no source there.
                    if (cellType[i][j][k] != CELL_FLUID) {
                        divergence[i][j][k] = 0;
                        continue;
                    }

                    // Divergence = dU/dx + dV/dy + dW/dz
                    float du = velocityU[i + 1][j][k] - velocityU[i][j][k];
                    float dv = velocityV[i][j + 1][k] - velocityV[i][j][k];
                    float dw = velocityW[i][j][k + 1] - velocityW[i][j][k];

                    divergence[i][j][k] = (du + dv + dw) * invDx;
                }
            }
        }
    }

    /**
     * Solve pressure Poisson equation using Jacobi iteration.
     */
    public void jacobiPressureIteration() {
        int gridHeight = pressure[0].length;

        // Reads only pressure and writes only pressureTemp, so sweep order does not matter; new
        // values take effect at the copy after the loop.
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    // Non-fluid cells hold zero pressure, which air neighbours then contribute to
                    // the average.
                    if (cellType[i][j][k] != CELL_FLUID) {
                        pressureTemp[i][j][k] = 0;
                        continue;
                    }

                    float sum = 0;
                    int count = 0;

                    // Check neighbors (solid neighbors are skipped)
                    if (i > 0 && cellType[i - 1][j][k] != CELL_SOLID) {
                        sum += pressure[i - 1][j][k];
                        count++;
                    }
                    if (i < GRID_SIZE - 1 && cellType[i + 1][j][k] != CELL_SOLID) {
                        sum += pressure[i + 1][j][k];
                        count++;
                    }
                    if (j > 0 && cellType[i][j - 1][k] != CELL_SOLID) {
                        sum += pressure[i][j - 1][k];
                        count++;
                    }
                    if (j < gridHeight - 1 && cellType[i][j + 1][k] != CELL_SOLID) {
                        sum += pressure[i][j + 1][k];
                        count++;
                    }
                    if (k > 0 && cellType[i][j][k - 1] != CELL_SOLID) {
                        sum += pressure[i][j][k - 1];
                        count++;
                    }
                    if (k < GRID_SIZE - 1 && cellType[i][j][k + 1] != CELL_SOLID) {
                        sum += pressure[i][j][k + 1];
                        count++;
                    }

                    if (count > 0) {
                        // count is the number of in-grid, non-solid neighbours, e.g. 4 for a cell
                        // in a grid corner column away from the top and bottom.
                        pressureTemp[i][j][k] = (sum - divergence[i][j][k]) / count;
                    }
                }
            }
        }

        // Copy the new pressure values back
        copyArray(pressureTemp, pressure);
    }

    /**
     * Subtract pressure gradient from velocity (make incompressible).
     */
    public void subtractPressureGradient() {
        int gridHeight = pressure[0].length;

        // Update U velocities
        for (int i = 1; i < GRID_SIZE; i++) {
            // Border faces i = 0 and i = GRID_SIZE are never adjusted here; the V and W loops
            // likewise skip their first and last faces.
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    // Only faces bordering at least one fluid cell change; faces between two
                    // non-fluid cells keep their velocity.
                    if (cellType[i][j][k] == CELL_FLUID || cellType[i - 1][j][k] == CELL_FLUID) {
                        velocityU[i][j][k] -= (pressure[i][j][k] - pressure[i - 1][j][k]) * 0.5f;
                    }
                }
            }
        }

        // Update V velocities
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 1; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    if (cellType[i][j][k] == CELL_FLUID || cellType[i][j - 1][k] == CELL_FLUID) {
                        velocityV[i][j][k] -= (pressure[i][j][k] - pressure[i][j - 1][k]) * 0.5f;
                    }
                }
            }
        }

        // Update W velocities
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 1; k < GRID_SIZE; k++) {
                    if (cellType[i][j][k] == CELL_FLUID || cellType[i][j][k - 1] == CELL_FLUID) {
                        velocityW[i][j][k] -= (pressure[i][j][k] - pressure[i][j][k - 1]) * 0.5f;
                    }
                }
            }
        }
    }

    /**
     * Update cell types from water levels.
     * Water levels themselves are not modified.
     */
    public void updateWaterLevels(float dt) {
        int gridHeight = waterLevel[0].length;

        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    if (cellType[i][j][k] == CELL_SOLID) {
                        continue;
                    }
                    // Uses the same 0.01 threshold as removeWater, so both agree on when a cell
                    // counts as fluid.
                    if (waterLevel[i][j][k] > 0.01f) {
                        cellType[i][j][k] = CELL_FLUID;
                    } else {
                        cellType[i][j][k] = CELL_AIR;
                    }
                }
            }
        }
    }

    /**
     * Apply boundary conditions.
     */
    public void enforceBoundaries() {
        int gridHeight = velocityV[0].length - 1;

        // No-slip at solid walls
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < gridHeight; j++) {
                for (int k = 0; k < GRID_SIZE; k++) {
                    // A solid cell zeroes all six of its faces, including faces it shares with
                    // fluid neighbours.
                    if (cellType[i][j][k] == CELL_SOLID) {
                        velocityU[i][j][k] = 0;
                        velocityU[i + 1][j][k] = 0;
                        velocityV[i][j][k] = 0;
                        velocityV[i][j + 1][k] = 0;
                        velocityW[i][j][k] = 0;
                        velocityW[i][j][k + 1] = 0;
                    }
                }
            }
        }

        // Floor boundary (no vertical velocity at the bottom plane)
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int k = 0; k < GRID_SIZE; k++) {
                velocityV[i][0][k] = 0;
            }
        }
    }

    // ========== Query Methods ==========

    /**
     * Sample velocity at world position using trilinear interpolation.
     */
    public Vec3 sampleVelocity(Vec3 worldPos) {
        // Convert world to grid coordinates
        float gx = (float) (worldPos.x - chunkX * 16) * CELLS_PER_BLOCK;
        // World to grid: subtract the chunk origin and scale by 2, e.g. chunkX 1 and x 20.25 give
        // (20.25 - 16) * 2 = 8.5; Y is scaled by 2 as well.
        float gy = (float) worldPos.y * CELLS_PER_BLOCK;
        float gz = (float) (worldPos.z - chunkZ * 16) * CELLS_PER_BLOCK;

        return sampleVelocityAt(gx, gy, gz);
    }

    /**
     * Sample OLD (stored) velocity at world position.
     */
    public Vec3 sampleOldVelocity(Vec3 worldPos) {
        float gx = (float) (worldPos.x - chunkX * 16) * CELLS_PER_BLOCK;
        float gy = (float) worldPos.y * CELLS_PER_BLOCK;
        float gz = (float) (worldPos.z - chunkZ * 16) * CELLS_PER_BLOCK;

        // Sample from oldVelocityU, oldVelocityV, oldVelocityW
        return new Vec3(
                sampleOldU(gx, gy, gz),
                sampleOldV(gx, gy, gz),
                sampleOldW(gx, gy, gz));
    }

    /**
     * Takes grid coordinates, not world coordinates; callers convert first.
     */
    private Vec3 sampleVelocityAt(float x, float y, float z) {
        return new Vec3(
                sampleU(x, y, z),
                sampleV(x, y, z),
                sampleW(x, y, z));
    }

    /**
     * Shifts grid coordinates into array index space: U[i][j][k] sits at grid point (i, j + 0.5, k
     * + 0.5); sampleV and sampleW shift their other two axes the same way.
     */
    private float sampleU(float x, float y, float z) {
        // U is at X-faces, so Y,Z are at cell centers
        return trilinearSample(velocityU, x, y - 0.5f, z - 0.5f);
    }

    private float sampleV(float x, float y, float z) {
        // V is at Y-faces, so X,Z are at cell centers
        return trilinearSample(velocityV, x - 0.5f, y, z - 0.5f);
    }

    private float sampleW(float x, float y, float z) {
        // W is at Z-faces, so X,Y are at cell centers
        return trilinearSample(velocityW, x - 0.5f, y - 0.5f, z);
    }

    // OLD velocity samplers
    private float sampleOldU(float x, float y, float z) {
        return trilinearSample(oldVelocityU, x, y - 0.5f, z - 0.5f);
    }

    private float sampleOldV(float x, float y, float z) {
        return trilinearSample(oldVelocityV, x - 0.5f, y, z - 0.5f);
    }

    private float sampleOldW(float x, float y, float z) {
        return trilinearSample(oldVelocityW, x - 0.5f, y - 0.5f, z);
    }

    /**
     * Positions outside the array clamp to the edge, so sampling beyond the chunk returns border
     * values rather than throwing.
     */
    private float trilinearSample(float[][][] data, float x, float y, float z) {
        int maxI = data.length - 1;
        int maxJ = data[0].length - 1;
        int maxK = data[0][0].length - 1;

        // Clamp to valid range
        x = Math.max(0, Math.min(x, maxI));
        y = Math.max(0, Math.min(y, maxJ));
        z = Math.max(0, Math.min(z, maxK));

        int i0 = (int) Math.floor(x);
        int j0 = (int) Math.floor(y);
        int k0 = (int) Math.floor(z);
        int i1 = Math.min(i0 + 1, maxI);
        int j1 = Math.min(j0 + 1, maxJ);
        // At the upper edge i1 equals i0 and the fraction is 0, so the index never passes the end.
        int k1 = Math.min(k0 + 1, maxK);

        float fx = x - i0;
        float fy = y - j0;
        float fz = z - k0;

        float c00 = data[i0][j0][k0] * (1 - fx) + data[i1][j0][k0] * fx;
        float c01 = data[i0][j0][k1] * (1 - fx) + data[i1][j0][k1] * fx;
        float c10 = data[i0][j1][k0] * (1 - fx) + data[i1][j1][k0] * fx;
        float c11 = data[i0][j1][k1] * (1 - fx) + data[i1][j1][k1] * fx;

        float c0 = c00 * (1 - fy) + c10 * fy;
        float c1 = c01 * (1 - fy) + c11 * fy;

        return c0 * (1 - fz) + c1 * fz;
    }

    /**
     * Add water at a world position.
     */
    public void addWater(BlockPos pos, float amount) {
        int[] cell = worldToCell(pos);
        if (isValidCell(cell)) {
            // The level is capped at 1.0, and the cell is marked fluid whatever amount is added.
            waterLevel[cell[0]][cell[1]][cell[2]] = Math.min(1.0f, waterLevel[cell[0]][cell[1]][cell[2]] + amount);
            cellType[cell[0]][cell[1]][cell[2]] = CELL_FLUID;
        }
    }

    /**
     * Remove water at a world position.
     */
    public void removeWater(BlockPos pos, float amount) {
        int[] cell = worldToCell(pos);
        if (isValidCell(cell)) {
            waterLevel[cell[0]][cell[1]][cell[2]] = Math.max(0, waterLevel[cell[0]][cell[1]][cell[2]] - amount);
            // Same 0.01 threshold as updateWaterLevels.
            if (waterLevel[cell[0]][cell[1]][cell[2]] < 0.01f) {
                cellType[cell[0]][cell[1]][cell[2]] = CELL_AIR;
            }
        }
    }

    /**
     * Get water level at world position.
     */
    public float getWaterLevel(BlockPos pos) {
        int[] cell = worldToCell(pos);
        if (isValidCell(cell)) {
            return waterLevel[cell[0]][cell[1]][cell[2]];
        }
        // Cells outside this chunk's grid read as empty.
        return 0;
    }

    /**
     * Get interpolated velocity at the center of a block position.
     */
    public Vec3 getVelocityAt(BlockPos pos) {
        // sampleVelocity expects world coords and scales Y by CELLS_PER_BLOCK, while worldToCell
        // maps a block's Y to its cell one to one, so Y is divided back to reach the block's cell.
        Vec3 local = new Vec3(pos.getX() + 0.5, (pos.getY() + 0.5) / CELLS_PER_BLOCK, pos.getZ() + 0.5);
        return sampleVelocity(local);
    }

    /**
     * Mark a cell as solid (e.g., when a block is placed).
     */
    public void setSolid(BlockPos pos) {
        int[] cell = worldToCell(pos);
        if (isValidCell(cell)) {
            cellType[cell[0]][cell[1]][cell[2]] = CELL_SOLID;
            // A solid cell holds no water.
            waterLevel[cell[0]][cell[1]][cell[2]] = 0;
        }
    }

    /**
     * Clear solid at a position (e.g., when block breaks).
     */
    public void clearSolid(BlockPos pos) {
        int[] cell = worldToCell(pos);
        // Only solid cells are cleared, so calling this on fluid or air leaves them untouched.
        if (isValidCell(cell) && cellType[cell[0]][cell[1]][cell[2]] == CELL_SOLID) {
            cellType[cell[0]][cell[1]][cell[2]] = CELL_AIR;
        }
    }

    // ========== Utility Methods ==========

    private int[] worldToCell(BlockPos pos) {
        int localX = pos.getX() - chunkX * 16;
        // X and Z map to the lower of the two cells in each block, e.g. local x 3 gives cell 6;
        // odd cells are never addressed from a BlockPos.
        int localZ = pos.getZ() - chunkZ * 16;
        // X and Z use CELLS_PER_BLOCK cells per block; Y maps to the world Y directly

        return new int[] { localX * CELLS_PER_BLOCK, pos.getY() * CELLS_PER_BLOCK / 2, localZ * CELLS_PER_BLOCK };
    }

    private boolean isValidCell(int[] cell) {
        // Negative results from positions in other chunks fail here, so every BlockPos method
        // ignores them.
        return cell[0] >= 0 && cell[0] < GRID_SIZE &&
                cell[1] >= 0 && cell[1] < waterLevel[0].length &&
                cell[2] >= 0 && cell[2] < GRID_SIZE;
    }

    private boolean isCellFluid(int i, int j, int k) {
        // Out-of-grid neighbours count as non-fluid, so callers can probe one past the border.
        if (i < 0 || i >= GRID_SIZE || j < 0 || j >= cellType[0].length || k < 0 || k >= GRID_SIZE) {
            return false;
        }
        return cellType[i][j][k] == CELL_FLUID;
    }

    private void copyArray(float[][][] src, float[][][] dst) {
        // Copies values into the existing destination, which must be at least as large as src in
        // every dimension; references to dst stay valid.
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < src[i].length; j++) {
                System.arraycopy(src[i][j], 0, dst[i][j], 0, src[i][j].length);
            }
        }
    }
}
