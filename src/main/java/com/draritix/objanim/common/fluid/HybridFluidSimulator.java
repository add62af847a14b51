/*
 * Runs a water simulation on its own daemon thread, combining per-chunk grid fields with a shared
 * list of free particles. Each pass applies gravity, advects grid and particles with a FLIP/PIC
 * blend, projects pressure per chunk with Jacobi sweeps, corrects particle density with
 * position-based constraints, then updates levels, clamps boundaries and culls particles. Chunks
 * live in a concurrent map under a packed 64-bit key, and the public water calls route block
 * positions through that same key. Water calls for a chunk not yet registered have no effect, and
 * splashes spawn only while at least one chunk is registered.
 */
package com.draritix.objanim.common.fluid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridFluidSimulator {
    private static final Logger LOGGER = LoggerFactory.getLogger("HybridFluid");
    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a partly
     * constructed simulator.
     */
    private static volatile HybridFluidSimulator instance;

    // Configuration
    public static final int CELLS_PER_BLOCK = 2;
    public static final int CHUNK_SIZE = 16;
    /**
     * Cells per chunk side: 16 blocks times 2 cells gives 32.
     */
    public static final int GRID_SIZE = CHUNK_SIZE * CELLS_PER_BLOCK; // 32
    public static final float GRAVITY = -9.81f;
    public static final float WATER_DENSITY = 1000.0f;
    public static final float VISCOSITY = 0.001f;
    public static final float SURFACE_TENSION = 0.0728f;
    /**
     * Only manageParticles reads this, to age particles; the loop itself steps with the measured
     * dt.
     */
    public static final float TIME_STEP = 0.05f; // 20 TPS
    public static final int PRESSURE_ITERATIONS = 20;

    // PBF Configuration
    public static final int PBF_ITERATIONS = 3;
    public static final float PARTICLE_RADIUS = 0.1f;
    /**
     * 0.3 blocks, the neighbour range for the density kernels and the spatial hash.
     */
    public static final float KERNEL_RADIUS = PARTICLE_RADIUS * 3.0f;
    /**
     * Multiplied by the number of active chunks in spawnSplash, so with no chunks the particle cap
     * is zero.
     */
    public static final int MAX_PARTICLES_PER_CHUNK = 500;

    // State
    private final Map<Long, FluidChunk> activeChunks = new ConcurrentHashMap<>();
    /**
     * The wrapper locks single calls only, so every loop here also holds the list's own monitor.
     */
    private final List<FluidParticle> particles = Collections.synchronizedList(new ArrayList<>());
    private Thread simulationThread;
    private volatile boolean running = false;
    private long lastSimTime = 0;
    /**
     * Nanosecond moving average written by the sim thread and read without a lock by
     * getPerformanceInfo.
     */
    private float avgSimTime = 0;

    private HybridFluidSimulator() {}

    public static HybridFluidSimulator getInstance() {
        if (instance == null) {
            synchronized (HybridFluidSimulator.class) {
                if (instance == null) {
                    instance = new HybridFluidSimulator();
                }
            }
        }
        return instance;
    }

    public void start() {
        // A second call while running returns early, so only one loop thread is started.
        if (running) return;
        running = true;
        simulationThread = new Thread(() -> {
            LOGGER.info("Hybrid Fluid Simulator started");
            long lastTick = System.nanoTime();

            while (running) {
                long now = System.nanoTime();
                // Seconds since the previous pass; near zero on the first pass.
                float dt = (now - lastTick) / 1_000_000_000.0f;
                lastTick = now;
                // Stops a stall from making a huge step: after a 300 ms pause dt is 0.1, not 0.3.
                dt = Math.min(dt, 0.1f); // Cap timestep

                try {
                    long simStart = System.nanoTime();
                    simulateStep(dt);
                    lastSimTime = System.nanoTime() - simStart;
                    // Exponential average with weight 0.05: average 2 ms and a 4 ms step give 2.1
                    // ms.
                    avgSimTime = avgSimTime * 0.95f + lastSimTime * 0.05f;
                } catch (Exception e) {
                    LOGGER.error("Fluid simulation error", e);
                }

                // Sleep to maintain 20 TPS (50ms per tick)
                try {
                    long elapsed = System.nanoTime() - now;
                    // Elapsed counts from the start of this pass, so a 12 ms step sleeps 38 ms; a
                    // step over 50 ms does not sleep.
                    long sleepMs = 50 - elapsed / 1_000_000L;
                    if (sleepMs > 0) Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    // stop() interrupts the sleep, so the loop ends at once rather than at the
                    // next running check.
                    break;
                }
            }
            LOGGER.info("Hybrid Fluid Simulator stopped");
        }, "HybridFluidSim");
        // Daemon so the thread never keeps the JVM alive on its own.
        simulationThread.setDaemon(true);
        simulationThread.start();
    }

    public void stop() {
        running = false;
        if (simulationThread != null) {
            simulationThread.interrupt();
        }
    }

    /**
     * Order matters: old grid velocities are stored in step 2 before particles sample them, and
     * particle positions are saved there before step 4 derives velocity from them.
     */
    private void simulateStep(float dt) {
        // 1. Apply external forces (Marker particles)
        applyExternalForces(dt);

        // 2. Advection (FLIP)
        advectVelocityFLIP(dt);

        // 3. Pressure Projection (Eulerian)
        solvePressure();

        // 4. PBF Constraint Solving (Lagrangian)
        solvePBFConstraints();

        // 5. Update Fluid Level (from incompressible flow)
        updateWaterLevels(dt);

        // 6. Boundary Enforcement
        enforceBoundaries();

        // 7. Particle Management
        manageParticles();
    }

    private void applyExternalForces(float dt) {
        // Apply gravity
        for (FluidChunk chunk : activeChunks.values()) {
            chunk.applyGravity(GRAVITY, dt);
            chunk.applyBuoyancy(WATER_DENSITY, dt);
        }

        // Apply to Lagrangian particles
        synchronized (particles) {
            for (FluidParticle p : particles) {
                p.velocity = p.velocity.add(0, GRAVITY * dt, 0);
            }
        }
    }

    private void advectVelocityFLIP(float dt) {
        // Weight of the FLIP update; the remaining 0.05 pulls particles toward the grid velocity
        // and damps noise.
        float flipRatio = 0.95f; // 95% FLIP, 5% PIC

        // 1. Grid Advection
        for (FluidChunk chunk : activeChunks.values()) {
            // Must run before advection so the particle loop can take gridVel minus oldGridVel as
            // this pass's grid change.
            chunk.storeOldVelocities();
            chunk.advectSemiLagrangian(dt);
        }

        // 2. Particle Advection
        synchronized (particles) {
            for (FluidParticle p : particles) {
                // Sample current and previous grid velocity
                Vec3 gridVel = sampleVelocity(p.position);
                Vec3 oldGridVel = sampleOldVelocity(p.position);

                // FLIP: Add grid velocity delta
                Vec3 flipVel = p.velocity.add(gridVel.subtract(oldGridVel));

                // PIC: Direct grid velocity
                Vec3 picVel = gridVel;

                // Blend
                p.velocity = flipVel.scale(flipRatio).add(picVel.scale(1.0f - flipRatio));

                // Update position
                p.oldPosition = p.position;
                // oldPosition, saved just above, is the start point that solvePBFConstraints later
                // turns into a velocity.
                p.position = p.position.add(p.velocity.scale(dt));
            }
        }
    }

    private void solvePressure() {
        for (FluidChunk chunk : activeChunks.values()) {
            chunk.calculateDivergence();

            // Jacobi iteration for pressure
            for (int iter = 0; iter < PRESSURE_ITERATIONS; iter++) {
                chunk.jacobiPressureIteration();
            }

            // Apply pressure gradient to velocity
            chunk.subtractPressureGradient();
        }
    }

    private void solvePBFConstraints() {
        // Cheap check outside the lock; the loops below run under it.
        if (particles.isEmpty()) return;

        synchronized (particles) {
            // Build spatial hash
            SpatialHash hash = new SpatialHash(KERNEL_RADIUS);
            for (FluidParticle p : particles) {
                hash.insert(p);
            }

            // PBF Iterations
            for (int iter = 0; iter < PBF_ITERATIONS; iter++) {
                // Calculate lambda (SPH density constraint)
                for (FluidParticle p : particles) {
                    // Each particle's lambda is finished for all particles before any correction
                    // reads pj.lambda.
                    List<FluidParticle> neighbors = hash.findNeighbors(p.position);
                    p.lambda = calculateLambda(p, neighbors);
                }

                // Calculate position corrections
                for (FluidParticle p : particles) {
                    List<FluidParticle> neighbors = hash.findNeighbors(p.position);
                    Vec3 deltaP = calculatePositionCorrection(p, neighbors);
                    // Stored, not applied, so every correction in this iteration is computed from
                    // the same positions.
                    p.deltaPosition = deltaP;
                }

                // Apply corrections
                for (FluidParticle p : particles) {
                    p.position = p.position.add(p.deltaPosition);
                }
            }

            // Derive velocity from the position change
            for (FluidParticle p : particles) {
                // Scaling by 20 divides by the fixed 0.05 s step: a 0.01 block move since
                // advection gives 0.2 blocks per second.
                Vec3 newVel = p.position.subtract(p.oldPosition).scale(20.0); // Derived from position update
                p.velocity = newVel.scale(0.999f); // Minimal damping
            }

            // Vorticity Confinement
            applyVorticityConfinement();
        }
    }

    private float calculateLambda(FluidParticle pi, List<FluidParticle> neighbors) {
        float density = 0;
        float gradientSum = 0;
        Vec3 gradientI = Vec3.ZERO;

        for (FluidParticle pj : neighbors) {
            Vec3 r = pi.position.subtract(pj.position);
            float dist = (float) r.length();
            // Skips neighbours beyond the kernel and coincident points, including the particle
            // itself; its self term is added separately with poly6Kernel(0).
            if (dist < KERNEL_RADIUS && dist > 0.0001f) {
                density += poly6Kernel(dist);

                // Gradient with respect to pi
                Vec3 grad = spikyGradient(r, dist);
                gradientI = gradientI.add(grad);

                // Sum of squared gradients with respect to pj
                gradientSum += (float) grad.lengthSqr();
            }
        }

        // Add self-density
        density += poly6Kernel(0);

        // Density constraint value. A lone particle has only the self term, about 58 with h = 0.3,
        // so C is about 58/1000 - 1 = -0.942.
        float C = (density / WATER_DENSITY) - 1.0f;
        // Adds the squared gradient with respect to pi to the per-neighbour terms already summed.
        gradientSum += (float) gradientI.lengthSqr();

        // Relaxation term that keeps the division finite when no neighbours exist: the lone
        // particle above gets lambda = 0.942 / 100, about 0.0094.
        float epsilon = 100.0f; // CFM parameter for relaxation
        return -C / (gradientSum + epsilon);
    }

    private Vec3 calculatePositionCorrection(FluidParticle pi, List<FluidParticle> neighbors) {
        Vec3 correction = Vec3.ZERO;

        for (FluidParticle pj : neighbors) {
            Vec3 r = pi.position.subtract(pj.position);
            float dist = (float) r.length();
            if (dist < KERNEL_RADIUS && dist > 0.0001f) {
                // Anti-clustering (S_corr)
                float scorr = artificialPressure(dist);
                Vec3 grad = spikyGradient(r, dist);

                // Symmetric pair weight: both lambdas plus the anti-clustering term scale the
                // spiky gradient.
                correction = correction.add(grad.scale(pi.lambda + pj.lambda + scorr));
            }
        }

        // Divides by rest density 1000, matching the units used for C.
        return correction.scale(1.0f / WATER_DENSITY); // Scale by inverse rest density
    }

    private float artificialPressure(float dist) {
        float k = 0.1f; // Tensile strength
        float n = 4.0f;
        float deltaq = 0.09f;
        // Kernel value at 0.09 blocks, the reference distance: at dist = 0.09 the ratio is 1 and
        // scorr is -0.1, and it grows with the fourth power closer in.
        float wq = poly6Kernel(deltaq);
        float w = poly6Kernel(dist);
        return -k * (float)Math.pow(w / wq, n);
    }

    private void applyVorticityConfinement() {
        // Simple vorticity confinement to keep particles swirly
        float vorticityStrength = 0.01f;
        for (FluidParticle p : particles) {
            // Calculate curl of velocity (omega)
            Vec3 vorticity = estimateVorticity(p);
            if (vorticity.lengthSqr() > 0.0001) {
                // Gradient of vorticity magnitude
                Vec3 N = estimateVorticityGradient(p).normalize();
                Vec3 force = N.cross(vorticity).scale(vorticityStrength);
                p.velocity = p.velocity.add(force);
            }
        }
    }

    // --- Kernels ---

    private float poly6Kernel(float r) {
        // At r equal to h the difference term is already zero, so the cutoff keeps the kernel
        // continuous.
        if (r > KERNEL_RADIUS) return 0;
        float h = KERNEL_RADIUS;
        float coeff = 315.0f / (64.0f * (float)Math.PI * (float)Math.pow(h, 9));
        float diff = h * h - r * r;
        return coeff * diff * diff * diff;
    }

    private Vec3 spikyGradient(Vec3 r, float dist) {
        // Zero at coincident points avoids normalizing a zero vector.
        if (dist > KERNEL_RADIUS || dist < 0.0001f) return Vec3.ZERO;
        float h = KERNEL_RADIUS;
        // Negative coefficient: with r = pi - pj, the result points from pi toward pj with size
        // 45/(pi h^6) times (h - dist) squared.
        float coeff = -45.0f / ((float)Math.PI * (float)Math.pow(h, 6));
        float diff = h - dist;
        return r.normalize().scale(coeff * diff * diff);
    }

    private void updateWaterLevels(float dt) {
        for (FluidChunk chunk : activeChunks.values()) {
            chunk.updateWaterLevels(dt);
        }
    }

    private void enforceBoundaries() {
        for (FluidChunk chunk : activeChunks.values()) {
            chunk.enforceBoundaries();
        }

        // Particle collisions (simple plane)
        synchronized (particles) {
            for (FluidParticle p : particles) {
                // Flat floor at world y = 0: the particle is placed on it and its vertical speed
                // is reversed at 30%, so -2 becomes 0.6.
                if (p.position.y < 0) {
                    p.position = new Vec3(p.position.x, 0, p.position.z);
                    p.velocity = new Vec3(p.velocity.x, -p.velocity.y * 0.3f, p.velocity.z);
                }
            }
        }
    }

    private void manageParticles() {
        synchronized (particles) {
            // Removal happens before aging, so a particle whose lifetime reaches zero now is
            // removed on the next pass.
            particles.removeIf(p -> p.lifetime <= 0 || p.position.y < -10);

            // Age particles
            for (FluidParticle p : particles) {
                // Fixed 0.05 per pass, so a lifetime of 2 to 3 lasts 40 to 60 passes whatever the
                // real dt.
                p.lifetime -= TIME_STEP;
            }
        }
    }

    // --- Helpers ---

    private Vec3 sampleVelocity(Vec3 pos) {
        // Positions outside any registered chunk read as still water.
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            return chunk.sampleVelocity(pos);
        }
        return Vec3.ZERO;
    }

    private Vec3 sampleOldVelocity(Vec3 pos) {
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            return chunk.sampleOldVelocity(pos);
        }
        return Vec3.ZERO;
    }

    private Vec3 estimateVorticity(FluidParticle p) {
        return Vec3.ZERO; // Placeholder
    }

    private Vec3 estimateVorticityGradient(FluidParticle p) {
        return new Vec3(0, 1, 0); // Placeholder
    }

    // Chunk Management
    public void registerChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        // Re-registering an existing chunk keeps its current state instead of replacing it.
        if (!activeChunks.containsKey(key)) {
            activeChunks.put(key, new FluidChunk(chunkX, chunkZ));
            LOGGER.debug("Registered fluid chunk at ({}, {})", chunkX, chunkZ);
        }
    }

    public void unregisterChunk(int chunkX, int chunkZ) {
        // Drops that chunk's grid state; particles over it stay in the list.
        activeChunks.remove(chunkKey(chunkX, chunkZ));
    }

    // Water Operations
    public void addWater(BlockPos pos, float amount) {
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            chunk.addWater(pos, amount);
        }
    }

    public void removeWater(BlockPos pos, float amount) {
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            chunk.removeWater(pos, amount);
        }
    }

    public float getWaterLevel(BlockPos pos) {
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            return chunk.getWaterLevel(pos);
        }
        return 0;
    }

    public Vec3 getWaterVelocity(BlockPos pos) {
        FluidChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            return chunk.getVelocityAt(pos);
        }
        return Vec3.ZERO;
    }

    public void spawnSplash(Vec3 position, Vec3 velocity, int count) {
        synchronized (particles) {
            for (int i = 0; i < count; i++) {
                // Checked per particle, so with 2 chunks spawning stops once the list holds 1000.
                if (particles.size() < MAX_PARTICLES_PER_CHUNK * activeChunks.size()) { // limit
                    FluidParticle p = new FluidParticle();
                    // Jitter of plus or minus 0.1 horizontally and 0 to 0.1 upward around the
                    // spawn point.
                    p.position = position.add((Math.random()-0.5)*0.2, Math.random()*0.1, (Math.random()-0.5)*0.2);
                    p.oldPosition = p.position;
                    p.velocity = velocity.add((Math.random()-0.5)*0.5, Math.random()*0.5, (Math.random()-0.5)*0.5);
                    // Lifetime between 2 and 3.
                    p.lifetime = 2.0f + (float)Math.random();
                    particles.add(p);
                }
            }
        }
    }

    public List<FluidParticle> getParticles() {
        synchronized (particles) {
            // Copy taken under the lock so callers can iterate without it; the particle objects
            // inside are still the live ones.
            return Collections.unmodifiableList(new ArrayList<>(particles));
        }
    }

    public String getPerformanceInfo() {
        // Average is kept in nanoseconds, so it is divided by a million for milliseconds.
        return String.format("Fluid Sim: %.2fms avg, %d chunks, %d particles",
                avgSimTime / 1_000_000f, activeChunks.size(), particles.size());
    }

    // Helpers
    private FluidChunk getChunkAt(Vec3 pos) {
        // Floor rather than truncation so negative coordinates map correctly: x = -0.5 gives chunk
        // -1, not 0.
        int chunkX = (int) Math.floor(pos.x / 16.0);
        int chunkZ = (int) Math.floor(pos.z / 16.0);
        return activeChunks.get(chunkKey(chunkX, chunkZ));
    }

    private FluidChunk getChunkAt(BlockPos pos) {
        // Arithmetic shift floors negatives too, so x = -1 gives chunk -1, matching the Vec3
        // overload.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        return activeChunks.get(chunkKey(chunkX, chunkZ));
    }

    private long chunkKey(int x, int z) {
        // x fills the high 32 bits and z is masked into the low 32 so a negative z cannot
        // sign-extend over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
