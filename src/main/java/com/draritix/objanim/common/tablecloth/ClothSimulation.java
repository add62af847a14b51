/*
 * Simulates a square cloth as a grid of particles held in one flat float array. Each step uses
 * Verlet-style integration, then repeated distance-constraint passes, then block-top collision,
 * then a clamp that stops each particle rising above the lowest height it has reached. Callers
 * place the grid with initializeFlat or initializeDraped, then call simulate once per tick until
 * the cloth reports itself settled. After that simulate does nothing until resetSettled. Positions
 * can be exported and restored as packed x,y,z triples, and a caller-supplied normals array is
 * cached until the next step, reset or reload clears it.
 */
package com.draritix.objanim.common.tablecloth;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Position Based Dynamics (PBD) cloth physics solver.
 * Simulates a 32x32 grid of cloth particles with distance constraints.
 */
public class ClothSimulation {
    
    /** Grid size (32x32 vertices) */
    public static final int GRID_SIZE = 32;
    
    /** Total vertex count */
    public static final int VERTEX_COUNT = GRID_SIZE * GRID_SIZE;
    
    /** Cloth dimensions in world units */
    public static final float CLOTH_WIDTH = 2.0f;
    public static final float CLOTH_HEIGHT = 2.0f;
    
    /** Physics constants */
    private static final float GRAVITY = -0.008f;
    /**
     * Fraction of the previous step's velocity kept each step: a particle moving 0.1 per step
     * moves 0.095 in the next step, before gravity is added.
     */
    private static final float DAMPING = 0.95f;
    private static final float STIFFNESS = 1.0f;
    /**
     * A single pass only partly reconciles neighbours that share particles, so repeated passes let
     * corrections spread across the grid.
     */
    private static final int SOLVER_ITERATIONS = 6;
    /**
     * Gap kept between a particle and the top of the collision shape beneath it, so the cloth
     * rests just above the surface.
     */
    private static final float COLLISION_OFFSET = 0.06f;
    
    /** 7 floats per vertex: x, y, z, prevX, prevY, prevZ, invMass */
    private final float[] vertices;
    /**
     * Spacing between adjacent grid points is 2.0 / 31, about 0.0645, along each axis, and about
     * 0.0912 across a cell diagonal.
     */
    private final float restLengthHorizontal;
    private final float restLengthVertical;
    private final float restLengthDiagonal;
    
    /**
     * settled becomes true after more than SETTLE_THRESHOLD consecutive quiet steps, and
     * settledFrames counts those steps.
     */
    private boolean settled = false;
    private int settledFrames = 0;
    private static final int SETTLE_THRESHOLD = 30;
    
    /**
     * Lowest y each particle has reached. simulate pulls a particle back to it if the particle
     * ends a step more than 0.01 above it, so the cloth can fall or slide but not move upward.
     */
    private final float[] lowestY;
    /**
     * Reused for every block lookup in solveCollisions instead of creating a position per query.
     */
    private final BlockPos.MutableBlockPos mutableBlockPos = new BlockPos.MutableBlockPos();
    /**
     * Normals supplied through setCachedNormals; set back to null by each simulate step, by
     * initializeFlat, by resetSettled and by deserializePositions.
     */
    private float[] cachedNormals = null;
    
    /**
     * Every particle starts free (inverse mass 1) with its position at zero, which isInitialized
     * reads as not yet placed. lowestY starts at Float.MAX_VALUE so the height clamp cannot fire
     * before placement.
     */
    public ClothSimulation() {
        this.vertices = new float[VERTEX_COUNT * 7];
        this.lowestY = new float[VERTEX_COUNT];
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            lowestY[i] = Float.MAX_VALUE;
            vertices[i * 7 + 6] = 1.0f;
        }
        
        this.restLengthHorizontal = CLOTH_WIDTH / (GRID_SIZE - 1);
        this.restLengthVertical = CLOTH_HEIGHT / (GRID_SIZE - 1);
        this.restLengthDiagonal = (float) Math.sqrt(
            restLengthHorizontal * restLengthHorizontal + restLengthVertical * restLengthVertical
        );
    }
    
    /**
     * Lays the grid flat at height centerY, centred on (centerX, centerZ), with i running along x
     * and j along z. For example, centre (10, 64, 5) puts vertex (0,0) at (9, 64, 4) and vertex
     * (31,31) at (11, 64, 6). The previous position equals the current one, so velocity is zero,
     * and every particle is unpinned.
     */
    public void initializeFlat(double centerX, double centerY, double centerZ) {
        float startX = (float) centerX - CLOTH_WIDTH / 2;
        float startZ = (float) centerZ - CLOTH_HEIGHT / 2;
        
        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                int idx = (j * GRID_SIZE + i) * 7;
                
                float x = startX + (i / (float)(GRID_SIZE - 1)) * CLOTH_WIDTH;
                float y = (float) centerY;
                float z = startZ + (j / (float)(GRID_SIZE - 1)) * CLOTH_HEIGHT;
                
                vertices[idx + 0] = x;
                vertices[idx + 1] = y;
                vertices[idx + 2] = z;
                vertices[idx + 3] = x;
                vertices[idx + 4] = y;
                vertices[idx + 5] = z;
                vertices[idx + 6] = 1.0f;
                
                int vertexIndex = j * GRID_SIZE + i;
                // Seeding lowestY with the start height makes the clamp in simulate work from the
                // first step.
                lowestY[vertexIndex] = y;
            }
        }
        
        settled = false;
        settledFrames = 0;
        cachedNormals = null;
    }
    
    /**
     * Runs 60 steps from flat so the cloth already hangs over the blocks below. It then marks the
     * cloth settled whether or not motion has stopped, so later simulate calls leave that shape
     * unchanged.
     */
    public void initializeDraped(Level level, double centerX, double centerY, double centerZ) {
        initializeFlat(centerX, centerY, centerZ);
        
        for (int i = 0; i < 60; i++) {
            simulate(level, centerX, centerY, centerZ);
        }
        
        settled = true;
    }
    
    /**
     * One step, in this order: integrate the free particles, run the constraint passes, apply
     * collision, apply the lowest-height clamp, then update the settle counter. The origin
     * arguments are not read, and the method returns at once when the cloth is settled.
     */
    public void simulate(Level level, double originX, double originY, double originZ) {
        if (settled) {
            return;
        }
        
        // Positions are about to change, so normals cached for the previous shape are dropped.
        cachedNormals = null;
        float maxMovement = 0;
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int idx = i * 7;
            float invMass = vertices[idx + 6];
            
            if (invMass > 0) {
                float x = vertices[idx + 0];
                float y = vertices[idx + 1];
                float z = vertices[idx + 2];
                float prevX = vertices[idx + 3];
                float prevY = vertices[idx + 4];
                float prevZ = vertices[idx + 5];
                
                // Velocity is the current position minus the previous one. Damping shrinks it and
                // gravity adds -0.008 to y. For example, a particle at rest gets vy = -0.008, and
                // in the next step vy = -0.008 * 0.95 - 0.008 = -0.0156.
                float vx = (x - prevX) * DAMPING;
                float vy = (y - prevY) * DAMPING + GRAVITY;
                float vz = (z - prevZ) * DAMPING;
                
                // The current position becomes the previous one before the move, which is what
                // carries velocity into the next step.
                vertices[idx + 3] = x;
                vertices[idx + 4] = y;
                vertices[idx + 5] = z;
                
                vertices[idx + 0] = x + vx;
                vertices[idx + 1] = y + vy;
                vertices[idx + 2] = z + vz;
                
                // Squared speed without this step's gravity. The 0.00001 threshold below is a
                // speed of about 0.0032 per step.
                float movement = vx * vx + (vy - GRAVITY) * (vy - GRAVITY) + vz * vz;
                if (movement > maxMovement) {
                    maxMovement = movement;
                }
            }
        }
        
        // Constraints run before collision, so a particle pulled below a block top by its
        // neighbours is lifted back onto it before the step ends.
        for (int iter = 0; iter < SOLVER_ITERATIONS; iter++) {
            solveConstraints();
        }
        
        // With no level, particles get no block collision and keep falling.
        if (level != null) {
            solveCollisions(level);
        }
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int idx = i * 7;
            float invMass = vertices[idx + 6];
            
            if (invMass > 0) {
                // Records a new low, then snaps back any particle more than 0.01 above its low,
                // setting the previous y too so no upward velocity remains. With a low of 63.0, a
                // y of 63.02 becomes 63.0 and a y of 63.005 is left as is. This also undoes any
                // lift from solveCollisions larger than 0.01.
                float currentY = vertices[idx + 1];
                if (currentY < lowestY[i]) {
                    lowestY[i] = currentY;
                }
                
                if (currentY > lowestY[i] + 0.01f) {
                    vertices[idx + 1] = lowestY[i];
                    vertices[idx + 4] = lowestY[i];
                }
            }
        }
        
        // A step counts as quiet when the fastest free particle's squared speed is below the
        // threshold. The 31st quiet step in a row sets settled, and any faster step restarts the
        // count.
        if (maxMovement < 0.00001f) {
            settledFrames++;
            if (settledFrames > SETTLE_THRESHOLD) {
                settled = true;
            }
        } else {
            settledFrames = 0;
        }
    }
    
    /**
     * Applies each structural link once, in four sweeps: row neighbours along x, column neighbours
     * along z, and both cell diagonals, which resist shear. That is 31*32 links in each of the
     * first two sweeps and 31*31 in each diagonal sweep. Links are corrected in place one after
     * another, so sweep order affects the result of a single pass.
     */
    private void solveConstraints() {
        for (int j = 0; j < GRID_SIZE; j++) {
            for (int i = 0; i < GRID_SIZE - 1; i++) {
                solveDistanceConstraint(j * GRID_SIZE + i, j * GRID_SIZE + i + 1, restLengthHorizontal);
            }
        }
        
        for (int j = 0; j < GRID_SIZE - 1; j++) {
            for (int i = 0; i < GRID_SIZE; i++) {
                solveDistanceConstraint(j * GRID_SIZE + i, (j + 1) * GRID_SIZE + i, restLengthVertical);
            }
        }
        
        for (int j = 0; j < GRID_SIZE - 1; j++) {
            for (int i = 0; i < GRID_SIZE - 1; i++) {
                solveDistanceConstraint(j * GRID_SIZE + i, (j + 1) * GRID_SIZE + i + 1, restLengthDiagonal);
            }
        }
        
        for (int j = 0; j < GRID_SIZE - 1; j++) {
            for (int i = 1; i < GRID_SIZE; i++) {
                solveDistanceConstraint(j * GRID_SIZE + i, (j + 1) * GRID_SIZE + i - 1, restLengthDiagonal);
            }
        }
    }
    
    /**
     * Moves two particles along the line between them so their distance becomes restLength, shared
     * in proportion to inverse mass; a pinned end stays put and the free end takes the whole
     * correction. The link is skipped when both ends are pinned or the particles coincide. For
     * example, both ends free with rest 0.0645 and distance 0.0745: each end moves 0.005 toward
     * the other.
     */
    private void solveDistanceConstraint(int idx1, int idx2, float restLength) {
        int i1 = idx1 * 7;
        int i2 = idx2 * 7;
        
        float invMass1 = vertices[i1 + 6];
        float invMass2 = vertices[i2 + 6];
        float totalInvMass = invMass1 + invMass2;
        
        if (totalInvMass < 0.0001f) return;
        
        float dx = vertices[i2 + 0] - vertices[i1 + 0];
        float dy = vertices[i2 + 1] - vertices[i1 + 1];
        float dz = vertices[i2 + 2] - vertices[i1 + 2];
        
        float distSq = dx * dx + dy * dy + dz * dz;
        if (distSq < 0.00000001f) return;
        
        float invDist = fastInvSqrt(distSq);
        // dist equals distSq times 1/dist. diff is scaled by invDist, so multiplying it by dx, dy
        // and dz gives a vector of length dist - restLength pointing from the first particle to
        // the second.
        float dist = distSq * invDist;
        float diff = (dist - restLength) * invDist;
        float correction = diff * STIFFNESS;
        
        float w1 = invMass1 / totalInvMass;
        float w2 = invMass2 / totalInvMass;
        
        vertices[i1 + 0] += dx * correction * w1;
        vertices[i1 + 1] += dy * correction * w1;
        vertices[i1 + 2] += dz * correction * w1;
        
        vertices[i2 + 0] -= dx * correction * w2;
        vertices[i2 + 1] -= dy * correction * w2;
        vertices[i2 + 2] -= dz * correction * w2;
    }
    
    /**
     * Approximates 1/sqrt(x) from the float's bit pattern and then applies one Newton refinement
     * step, so the result is close to the exact value but not equal to it.
     */
    private static float fastInvSqrt(float x) {
        float xhalf = 0.5f * x;
        int i = Float.floatToRawIntBits(x);
        i = 0x5f3759df - (i >> 1);
        float y = Float.intBitsToFloat(i);
        y = y * (1.5f - xhalf * y * y);
        return y;
    }
    
    /**
     * For each free particle, scans the block column under it, from its own block down two blocks,
     * and stops at the first non-empty collision shape whose top plus COLLISION_OFFSET is at or
     * above the particle. The particle is then placed at that height with no vertical velocity,
     * and x and z are left unchanged. Only the bounding box top is used, so a partial shape acts
     * as flat at its highest point. For example, y 64.03 over a full block at 63 (top 64) becomes
     * 64.06.
     */
    private void solveCollisions(Level level) {
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int idx = i * 7;
            
            if (vertices[idx + 6] <= 0) continue;
            
            float x = vertices[idx + 0];
            float y = vertices[idx + 1];
            float z = vertices[idx + 2];
            
            int blockX = (int) Math.floor(x);
            int blockZ = (int) Math.floor(z);
            
            // The loop bounds come from the particle's y before any change, so exactly three block
            // layers are checked.
            for (int checkY = (int) Math.floor(y); checkY >= (int) Math.floor(y) - 2; checkY--) {
                mutableBlockPos.set(blockX, checkY, blockZ);
                BlockState state = level.getBlockState(mutableBlockPos);
                
                if (!state.isAir()) {
                    VoxelShape shape = state.getCollisionShape(level, mutableBlockPos);
                    if (!shape.isEmpty()) {
                        AABB bounds = shape.bounds().move(mutableBlockPos);
                        float topY = (float) bounds.maxY;
                        
                        if (y <= topY + COLLISION_OFFSET) {
                            float surfaceY = topY + COLLISION_OFFSET;
                            vertices[idx + 1] = surfaceY;
                            vertices[idx + 4] = surfaceY;
                            // Stops at the highest layer that caught the particle, so lower blocks
                            // cannot move it again.
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Inverse mass 0 freezes a vertex: integration, collision and the clamp skip it, and
     * constraints move only its free neighbour. Out-of-range indices are ignored.
     */
    public void pinVertex(int i, int j) {
        if (i >= 0 && i < GRID_SIZE && j >= 0 && j < GRID_SIZE) {
            int idx = (j * GRID_SIZE + i) * 7;
            vertices[idx + 6] = 0.0f;
        }
    }
    
    /**
     * Restores inverse mass 1; indices outside the grid are ignored as in pinVertex.
     */
    public void unpinVertex(int i, int j) {
        if (i >= 0 && i < GRID_SIZE && j >= 0 && j < GRID_SIZE) {
            int idx = (j * GRID_SIZE + i) * 7;
            vertices[idx + 6] = 1.0f;
        }
    }
    
    /**
     * Unlike pinVertex, the indices are not range-checked here.
     */
    public Vec3 getVertexPosition(int i, int j) {
        int idx = (j * GRID_SIZE + i) * 7;
        return new Vec3(vertices[idx], vertices[idx + 1], vertices[idx + 2]);
    }
    
    /**
     * Sets the previous position too, so the vertex has no velocity after the move; lowestY is not
     * updated.
     */
    public void setVertexPosition(int i, int j, float x, float y, float z) {
        int idx = (j * GRID_SIZE + i) * 7;
        vertices[idx + 0] = x;
        vertices[idx + 1] = y;
        vertices[idx + 2] = z;
        vertices[idx + 3] = x;
        vertices[idx + 4] = y;
        vertices[idx + 5] = z;
    }
    
    /**
     * Returns the live array itself with a stride of 7 floats per vertex, so writes through it
     * change the simulation directly.
     */
    public float[] getVertices() {
        return vertices;
    }
    
    public boolean isSettled() {
        return settled;
    }
    
    public float[] getCachedNormals() {
        return cachedNormals;
    }
    
    /**
     * Stores a copy of the array; a null argument leaves the current cache unchanged.
     */
    public void setCachedNormals(float[] normals) {
        if (normals != null) {
            cachedNormals = new float[normals.length];
            System.arraycopy(normals, 0, cachedNormals, 0, normals.length);
        }
    }
    
    /**
     * Wakes the cloth and sets each lowestY to the current height, so the clamp works from where
     * the cloth is now rather than from any earlier low.
     */
    public void resetSettled() {
        settled = false;
        settledFrames = 0;
        cachedNormals = null;
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int idx = i * 7;
            lowestY[i] = vertices[idx + 1];
        }
    }
    
    /**
     * Packs x, y, z for each vertex in grid order (row j, then column i), giving 3072 floats.
     */
    public float[] serializePositions() {
        float[] positions = new float[VERTEX_COUNT * 3];
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int srcIdx = i * 7;
            int dstIdx = i * 3;
            positions[dstIdx + 0] = vertices[srcIdx + 0];
            positions[dstIdx + 1] = vertices[srcIdx + 1];
            positions[dstIdx + 2] = vertices[srcIdx + 2];
        }
        
        return positions;
    }
    
    /**
     * An array of the wrong length is ignored completely. Otherwise positions are restored with
     * zero velocity, lowestY is taken from them, and the cloth is marked settled so it keeps this
     * shape without stepping.
     */
    public void deserializePositions(float[] positions) {
        if (positions.length != VERTEX_COUNT * 3) {
            return;
        }
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int srcIdx = i * 3;
            int dstIdx = i * 7;
            
            vertices[dstIdx + 0] = positions[srcIdx + 0];
            vertices[dstIdx + 1] = positions[srcIdx + 1];
            vertices[dstIdx + 2] = positions[srcIdx + 2];
            vertices[dstIdx + 3] = positions[srcIdx + 0];
            vertices[dstIdx + 4] = positions[srcIdx + 1];
            vertices[dstIdx + 5] = positions[srcIdx + 2];
            
            lowestY[i] = positions[srcIdx + 1];
        }
        
        settled = true;
        cachedNormals = null;
    }
    
    /**
     * Treats the grid as unplaced while the centre vertex (16,16) sits exactly at the origin, as
     * it does after construction.
     */
    public boolean isInitialized() {
        int centerIdx = ((GRID_SIZE / 2) * GRID_SIZE + (GRID_SIZE / 2)) * 7;
        return vertices[centerIdx] != 0.0f || vertices[centerIdx + 1] != 0.0f || vertices[centerIdx + 2] != 0.0f;
    }
    
    /**
     * Before placement, returns a fixed 2 by 1 by 2 box around the origin; afterwards, the tight
     * box around all current positions.
     */
    public AABB getBounds() {
        if (!isInitialized()) {
            return new AABB(-1, -0.5, -1, 1, 0.5, 1);
        }
        
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        
        for (int i = 0; i < VERTEX_COUNT; i++) {
            int idx = i * 7;
            float x = vertices[idx + 0];
            float y = vertices[idx + 1];
            float z = vertices[idx + 2];
            
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }
        
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
