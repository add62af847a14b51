/*
 * Describes a batch of block debris as a single synced compound tag and replays the fragment
 * physics independently on each client. The server builds the tag through initBatch, which clamps
 * every parameter. After that the server only discards the entity when the batch is invalid, the
 * feature is disabled, or the controller lifetime has passed. On the client, clientSimulation()
 * lazily builds a ClientSimulation from the tag using a BatchRandom seeded from the stored seed,
 * and tick advances it to the game time elapsed since the stored start. Any change to the synced
 * tag drops the simulation and the cached culling radius, so both are rebuilt from the new
 * payload.
 */
package com.draritix.objanim.common.explosion;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A controller entity for a batch of debris fragments. It is never saved, and on the logical server
 * it only tracks the batch lifetime. The client rebuilds every fragment from the synced batch data
 * and simulates it in a struct-of-arrays state, including splitting and restrained player contact.
 */
public class FractalDebrisEntity extends Entity {
    /**
     * isValidBatch rejects any tag whose version differs, including a tag with no version entry,
     * which reads as 0.
     */
    static final int BATCH_VERSION = 2;
    /**
     * initBatch and create both treat every mode value other than MODE_BREAK as an explosion.
     */
    static final int MODE_EXPLOSION = 0;
    static final int MODE_BREAK = 1;
    /**
     * Each source occupies four consecutive ints: block x, block y, block z, then the block state
     * id used for its fragments.
     */
    static final int SOURCE_STRIDE = 4;
    /**
     * Caps the fragment budgets, and also caps the raw source array length in sanitizeSources,
     * which allows 128 sources.
     */
    static final int ABSOLUTE_FRAGMENT_LIMIT = 512;

    /**
     * The whole batch travels as one tag, so any write to it replaces the batch and triggers
     * onSyncedDataUpdated on clients.
     */
    private static final EntityDataAccessor<CompoundTag> BATCH_DATA = SynchedEntityData.defineId(
            FractalDebrisEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * These keys name entries in the synced batch tag only; addAdditionalSaveData writes nothing
     * to disk.
     */
    private static final String NBT_VERSION = "BatchVersion";
    private static final String NBT_MODE = "Mode";
    private static final String NBT_SEED = "Seed";
    private static final String NBT_START = "StartGameTime";
    private static final String NBT_SOURCES = "Sources";
    private static final String NBT_POWER = "Power";
    private static final String NBT_INITIAL_BUDGET = "InitialBudget";
    private static final String NBT_FRAGMENT_BUDGET = "FragmentBudget";
    private static final String NBT_LIFETIME = "Lifetime";
    private static final String NBT_MIN_FRAGMENTS = "MinFragments";
    private static final String NBT_MAX_FRAGMENTS = "MaxFragments";
    private static final String NBT_MIN_SIZE = "MinSize";
    private static final String NBT_MAX_SIZE = "MaxSize";
    private static final String NBT_CAN_SPLIT = "CanSplit";
    private static final String NBT_GRAVITY = "Gravity";
    private static final String NBT_BOUNCE = "Bounce";
    private static final String NBT_KICK = "Kick";

    /**
     * Velocity multiplier applied once per tick after gravity; after 20 ticks with no other
     * forces, about 0.739 of the speed remains.
     */
    private static final float AIR_RESISTANCE = 0.985F;
    /**
     * Per-tick multiplier for spin while a fragment is not resting; resting fragments use
     * GROUND_FRICTION instead.
     */
    private static final float AIR_ANGULAR_DAMPING = 0.96F;
    /**
     * Scales horizontal velocity on each ground contact, and also damps the spin of fragments
     * resting on the ground.
     */
    private static final float GROUND_FRICTION = 0.7F;

    /**
     * A splittable fragment splits between SPLIT_MIN_DELAY and SPLIT_MIN_DELAY + SPLIT_DELAY_RANGE
     * - 1 ticks after birth, so between 10 and 34 ticks.
     */
    static final int SPLIT_MIN_DELAY = 10;
    static final int SPLIT_DELAY_RANGE = 25;
    /**
     * Generation at which fragments stop splitting; fragments of a non-splitting batch start at
     * this value.
     */
    static final int MAX_SPLIT_GENERATION = 3;

    /**
     * Set by readAdditionalSaveData, which also discards the entity, so a loaded instance is
     * flagged and removed at once.
     */
    private boolean loadedFromLegacySave;
    @Nullable
    private transient ClientSimulation clientSimulation;
    /**
     * NaN marks the radius as not yet computed for the current payload.
     */
    private transient float cachedCullingRadius = Float.NaN;

    public FractalDebrisEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends FractalDebrisEntity>) type, level);
        // The controller itself does not move or collide; fragment positions are simulated
        // separately, as offsets from its position.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The empty default tag has no version or sources, so an entity that was never initialised
        // fails isValidBatch and gets discarded by the server.
        builder.define(BATCH_DATA, new CompoundTag());
    }

    /**
     * Places the controller at the origin and stores the clamped batch parameters in the synced data.
     */
    void initBatch(int mode,
                   Vec3 origin,
                   long seed,
                   long startGameTime,
                   int[] sources,
                   float power,
                   int initialBudget,
                   int fragmentBudget,
                   int debrisLifetime,
                   int minFragments,
                   int maxFragments,
                   float minFragmentSize,
                   float maxFragmentSize,
                   boolean canSplit,
                   float gravity,
                   float bounce,
                   float playerForce) {
        // The position must be set first, because each client turns the absolute source
        // coordinates into fragment offsets from this point.
        this.setPos(origin.x, origin.y, origin.z);
        CompoundTag data = new CompoundTag();
        data.putInt(NBT_VERSION, BATCH_VERSION);
        // Normalises the mode to one of the two known values, so an unknown mode is stored as an
        // explosion.
        data.putInt(NBT_MODE, mode == MODE_BREAK ? MODE_BREAK : MODE_EXPLOSION);
        data.putLong(NBT_SEED, seed);
        data.putLong(NBT_START, startGameTime);
        // Source records are trimmed to whole four-int records; for example, a raw length of 10
        // keeps 8 ints, which is two sources.
        data.putIntArray(NBT_SOURCES, sanitizeSources(sources));
        data.putFloat(NBT_POWER, finite(power, 1.0F, 32.0F));
        // The initial budget may exceed the fragment budget here; create later limits it to the
        // fragment budget, which becomes the array capacity.
        data.putInt(NBT_INITIAL_BUDGET, clamp(initialBudget, 1, ABSOLUTE_FRAGMENT_LIMIT));
        data.putInt(NBT_FRAGMENT_BUDGET, clamp(fragmentBudget, 1, ABSOLUTE_FRAGMENT_LIMIT));
        data.putInt(NBT_LIFETIME, FractalDebrisBatchPolicy.lifetimeTicks(debrisLifetime));
        // The minimum and maximum are clamped independently, so max can end up below min; create
        // raises the maximum to the minimum when reading.
        data.putInt(NBT_MIN_FRAGMENTS, clamp(minFragments, 1, 64));
        data.putInt(NBT_MAX_FRAGMENTS, clamp(maxFragments, 1, 64));
        data.putFloat(NBT_MIN_SIZE, finite(minFragmentSize, 0.02F, 1.0F));
        data.putFloat(NBT_MAX_SIZE, finite(maxFragmentSize, 0.02F, 1.5F));
        data.putBoolean(NBT_CAN_SPLIT, canSplit);
        data.putFloat(NBT_GRAVITY, finite(gravity, 0.0F, 0.25F));
        data.putFloat(NBT_BOUNCE, finite(bounce, 0.0F, 0.95F));
        data.putFloat(NBT_KICK, finite(playerForce, 0.0F, 8.0F));
        // Writing the tag sends it to clients, where onSyncedDataUpdated discards any simulation
        // built from an older payload.
        this.entityData.set(BATCH_DATA, data);
    }

    /**
     * The server only checks validity, config and lifetime. The client advances the simulation to the
     * elapsed game time, so a late joiner sees the debris where it would be by now.
     */
    @Override
    public void tick() {
        super.tick();
        CompoundTag data = entityData.get(BATCH_DATA);
        // The client only returns, leaving removal of an invalid batch to the server-side discard.
        if (!isValidBatch(data)) {
            if (!level().isClientSide) discard();
            return;
        }
        // Disabling the feature frees the client arrays at once; the client keeps the entity until
        // the server removes it.
        if (!FractalDebrisConfigManager.getInstance().isEnabled()) {
            clientSimulation = null;
            if (!level().isClientSide) discard();
            return;
        }

        // Elapsed time comes from the shared game time, not a local counter, so each client lands
        // at the same simulation age however late it saw the entity.
        int elapsed = elapsedTicks(data);
        if (!level().isClientSide) {
            // The server never simulates fragments; it keeps the controller alive only for the
            // lifetime that FractalDebrisBatchPolicy gives for this batch.
            if (elapsed >= controllerLifetime(data)) discard();
            return;
        }

        ClientSimulation simulation = clientSimulation();
        // advanceTo steps only forward from the simulation's current age, so calling it every tick
        // costs one step once the simulation has caught up.
        if (simulation != null) simulation.advanceTo(level(), this, elapsed);
    }

    /** Lazily reconstruct deterministic source-region state after each synced data transition. */
    @Nullable
    public ClientSimulation clientSimulation() {
        // Returns null on the server and whenever the feature is disabled, so callers must handle
        // a missing simulation.
        if (!level().isClientSide || !FractalDebrisConfigManager.getInstance().isEnabled()) return null;
        if (clientSimulation == null) {
            CompoundTag data = entityData.get(BATCH_DATA);
            if (!isValidBatch(data)) return null;
            // Building from the tag alone yields the same initial fragments on every client,
            // because the layout depends only on the synced seed and parameters.
            clientSimulation = ClientSimulation.create(this, data);
            FractalDebrisTelemetry.clientBatchBuilt(clientSimulation.capacity(), clientSimulation.activeCount());
            // A freshly built simulation starts at age 0 and is fast-forwarded here to the current
            // elapsed time before the first caller sees it.
            clientSimulation.advanceTo(level(), this, elapsedTicks(data));
        }
        return clientSimulation;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only a change to the batch tag invalidates the client state; other synced entity data
        // leaves it alone.
        if (BATCH_DATA.equals(key)) {
            clientSimulation = null;
            cachedCullingRadius = Float.NaN;
        }
    }

    public int fragmentBudget() {
        CompoundTag data = entityData.get(BATCH_DATA);
        // Unlike initBatch, this allows 0, which a missing budget entry reads as.
        return clamp(data.getInt(NBT_FRAGMENT_BUDGET), 0, ABSOLUTE_FRAGMENT_LIMIT);
    }

    /**
     * Returns the render radius around the controller origin. Sources are stored in absolute world
     * coordinates; the bound is computed once per synced payload and cached.
     */
    public float cullingRadius() {
        // Float.isFinite rejects the NaN sentinel, so the scan runs once per payload. It also runs
        // again if the policy ever returns a non-finite value.
        if (Float.isFinite(cachedCullingRadius)) return cachedCullingRadius;
        CompoundTag data = entityData.get(BATCH_DATA);
        double maximumSourceDistanceSquared = 0.0D;
        int[] sources = data.getIntArray(NBT_SOURCES);
        // The bound at + SOURCE_STRIDE - 1 < length visits only complete records, ignoring any
        // trailing partial record.
        for (int at = 0; at + SOURCE_STRIDE - 1 < sources.length; at += SOURCE_STRIDE) {
            // Distances run to block centres, hence the 0.5 offset on each integer coordinate.
            double dx = sources[at] + 0.5D - getX();
            double dy = sources[at + 1] + 0.5D - getY();
            double dz = sources[at + 2] + 0.5D - getZ();
            maximumSourceDistanceSquared = Math.max(maximumSourceDistanceSquared, dx * dx + dy * dy + dz * dz);
        }
        float sourceRadius = (float) Math.sqrt(maximumSourceDistanceSquared);
        // FractalDebrisBatchPolicy turns the farthest source distance and the stored power into
        // the final radius.
        cachedCullingRadius = FractalDebrisBatchPolicy.cullingRadius(sourceRadius, data.getFloat(NBT_POWER));
        return cachedCullingRadius;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the controller's small box by the culling radius, so the entity is not culled
        // while fragments far from its position may still be on screen.
        return getBoundingBox().inflate(cullingRadius());
    }

    @Override
    public boolean isPickable() {
        // Keeps players from targeting or interacting with the invisible controller.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Any instance read from saved data is flagged and removed immediately rather than
        // rebuilt, since no batch data is ever written.
        loadedFromLegacySave = true;
        discard();
    }

    boolean wasLoadedFromLegacySave() {
        return loadedFromLegacySave;
    }

    @Override
    public boolean shouldBeSaved() {
        // Together with the discard on load, this keeps batches from surviving a save and reload.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Returns whole ticks since the stored start game time, measured in the level's game time.
     */
    private int elapsedTicks(CompoundTag data) {
        long start = data.getLong(NBT_START);
        long elapsed = level().getGameTime() - start;
        // When the start lies in the future, for example because a client's game time is behind
        // the server's, the entity's own tick count is used instead.
        if (elapsed < 0L) return tickCount;
        // Saturates to Integer.MAX_VALUE rather than wrapping to a negative age.
        return (int) Math.min(Integer.MAX_VALUE, elapsed);
    }

    static int controllerLifetime(CompoundTag data) {
        // Shared by the server's discard check and the client's advanceTo limit, so both stop at
        // the same age.
        return FractalDebrisBatchPolicy.controllerLifetime(data.getInt(NBT_LIFETIME), data.getBoolean(NBT_CAN_SPLIT));
    }

    private static boolean isValidBatch(@Nullable CompoundTag data) {
        // A batch counts as valid only with the current version, at least one full source record
        // and a positive fragment budget.
        return data != null
                && data.getInt(NBT_VERSION) == BATCH_VERSION
                && data.getIntArray(NBT_SOURCES).length >= SOURCE_STRIDE
                && data.getInt(NBT_FRAGMENT_BUDGET) > 0;
    }

    private static int[] sanitizeSources(@Nullable int[] raw) {
        // Null or shorter than one record yields an empty array, which later fails isValidBatch.
        if (raw == null || raw.length < SOURCE_STRIDE) return new int[0];
        // First truncates to a multiple of SOURCE_STRIDE, then caps at ABSOLUTE_FRAGMENT_LIMIT
        // ints; since 512 is a multiple of 4, the cap also keeps whole records.
        int length = Math.min(raw.length - (raw.length % SOURCE_STRIDE), ABSOLUTE_FRAGMENT_LIMIT);
        int result[] = new int[length];
        System.arraycopy(raw, 0, result, 0, length);
        return result;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float finite(float value, float minimum, float maximum) {
        // NaN and infinities fall back to the minimum rather than being clamped.
        if (!Float.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** Fixed-width SoA state machine. Every potentially large array is allocated once on the client. */
    public static final class ClientSimulation {
        private final int capacity;
        private final int lifetime;
        private final float gravity;
        private final float bounce;
        private final float kick;
        private final boolean canSplit;
        /**
         * Number of slots handed out so far. It only grows, because deactivated slots are never
         * reused, so splits can use only the capacity left after the initial fragments.
         */
        private int count;
        /**
         * Counts slots whose active byte is nonzero; advanceTo stops stepping once it reaches
         * zero.
         */
        private int activeCount;
        /**
         * Number of steps simulated so far; it is the timeline that birthAge, splitAge and
         * lastKickAge are measured against.
         */
        private int age;

        /**
         * Per-slot state: 0 means removed, 1 means moving, 2 means resting on the ground after a
         * contact with too little downward speed to bounce.
         */
        private final byte[] active;
        private final byte[] generation;
        private final int[] stateId;
        /**
         * Age at which the slot was created: 0 for initial fragments, the split age for children.
         * Lifetime and fade are measured from it.
         */
        private final int[] birthAge;
        /**
         * Age at which the fragment splits, or -1 when it never will.
         */
        private final int[] splitAge;
        private final int[] lastKickAge;
        /**
         * Per-fragment seed for the jitter in kicks, ground bounces and splits, so these do not
         * consume the batch generator.
         */
        private final long[] randomState;
        private final float[] sizeX;
        private final float[] sizeY;
        private final float[] sizeZ;
        /**
         * Positions are float offsets from the controller position, not world coordinates;
         * collision code adds the controller position back.
         */
        private final float[] x;
        private final float[] y;
        private final float[] z;
        /**
         * Values from the start of the current step, used with the partial tick to interpolate
         * between steps.
         */
        private final float[] previousX;
        private final float[] previousY;
        private final float[] previousZ;
        private final float[] velocityX;
        private final float[] velocityY;
        private final float[] velocityZ;
        private final float[] rotationX;
        private final float[] rotationY;
        private final float[] rotationZ;
        private final float[] previousRotationX;
        private final float[] previousRotationY;
        private final float[] previousRotationZ;
        private final float[] angularX;
        private final float[] angularY;
        private final float[] angularZ;
        /**
         * Texture offsets in the range 0 to 0.5 for initial fragments; split children drift by up
         * to 0.05 and are clamped to 0 to 0.9.
         */
        private final float[] uvX;
        private final float[] uvY;
        /**
         * A single reused mutable position for block lookups, so collision checks allocate nothing
         * per fragment.
         */
        private final BlockPos.MutableBlockPos collisionPos = new BlockPos.MutableBlockPos();

        private ClientSimulation(int capacity, int lifetime, float gravity, float bounce, float kick, boolean canSplit) {
            this.capacity = capacity;
            this.lifetime = lifetime;
            this.gravity = gravity;
            this.bounce = bounce;
            this.kick = kick;
            this.canSplit = canSplit;
            active = new byte[capacity];
            generation = new byte[capacity];
            stateId = new int[capacity];
            birthAge = new int[capacity];
            splitAge = new int[capacity];
            lastKickAge = new int[capacity];
            // Half of Integer.MIN_VALUE, so age - lastKickAge is large and positive for an
            // unkicked fragment without overflowing, which lets the first kick pass the cooldown.
            Arrays.fill(lastKickAge, Integer.MIN_VALUE / 2);
            randomState = new long[capacity];
            sizeX = new float[capacity];
            sizeY = new float[capacity];
            sizeZ = new float[capacity];
            x = new float[capacity];
            y = new float[capacity];
            z = new float[capacity];
            previousX = new float[capacity];
            previousY = new float[capacity];
            previousZ = new float[capacity];
            velocityX = new float[capacity];
            velocityY = new float[capacity];
            velocityZ = new float[capacity];
            rotationX = new float[capacity];
            rotationY = new float[capacity];
            rotationZ = new float[capacity];
            previousRotationX = new float[capacity];
            previousRotationY = new float[capacity];
            previousRotationZ = new float[capacity];
            angularX = new float[capacity];
            angularY = new float[capacity];
            angularZ = new float[capacity];
            uvX = new float[capacity];
            uvY = new float[capacity];
        }

        /**
         * Re-applies every range from initBatch when reading, so the simulation stays within
         * bounds whatever tag arrives. The number and order of random draws below fix every
         * fragment, so all clients match only while that order stays the same.
         */
        private static ClientSimulation create(FractalDebrisEntity entity, CompoundTag data) {
            // Capacity equals the fragment budget. For example, a budget of 256 with an initial
            // budget of 128 leaves 128 slots for split children.
            int capacity = clamp(data.getInt(NBT_FRAGMENT_BUDGET), 1, ABSOLUTE_FRAGMENT_LIMIT);
            int initialBudget = clamp(data.getInt(NBT_INITIAL_BUDGET), 1, capacity);
            int lifetime = FractalDebrisBatchPolicy.lifetimeTicks(data.getInt(NBT_LIFETIME));
            float gravity = finite(data.getFloat(NBT_GRAVITY), 0.0F, 0.25F);
            float bounce = finite(data.getFloat(NBT_BOUNCE), 0.0F, 0.95F);
            float kick = finite(data.getFloat(NBT_KICK), 0.0F, 8.0F);
            boolean canSplit = data.getBoolean(NBT_CAN_SPLIT);
            ClientSimulation simulation = new ClientSimulation(capacity, lifetime, gravity, bounce, kick, canSplit);

            int mode = data.getInt(NBT_MODE) == MODE_BREAK ? MODE_BREAK : MODE_EXPLOSION;
            float power = finite(data.getFloat(NBT_POWER), 1.0F, 32.0F);
            int minFragments = clamp(data.getInt(NBT_MIN_FRAGMENTS), 1, 64);
            // Forces the maximum up to at least the minimum, so the range passed to nextInt is
            // never negative.
            int maxFragments = clamp(data.getInt(NBT_MAX_FRAGMENTS), minFragments, 64);
            float minSize = finite(data.getFloat(NBT_MIN_SIZE), 0.02F, 1.0F);
            // Same rule for sizes: maxSize is never below minSize.
            float maxSize = Math.max(minSize, finite(data.getFloat(NBT_MAX_SIZE), minSize, 1.5F));
            int[] sources = data.getIntArray(NBT_SOURCES);
            BatchRandom random = new BatchRandom(data.getLong(NBT_SEED));

            // The shared initialBudget check ends both loops early, so sources later in the array
            // may get no fragments once the budget is used.
            for (int at = 0; at + SOURCE_STRIDE - 1 < sources.length && simulation.count < initialBudget; at += SOURCE_STRIDE) {
                int sourceX = sources[at];
                int sourceY = sources[at + 1];
                int sourceZ = sources[at + 2];
                int sourceState = sources[at + 3];
                int fragmentCount;
                if (mode == MODE_EXPLOSION) {
                    // Explosions draw 6 to 12 fragments per source and ignore the configured
                    // fragment range.
                    fragmentCount = 6 + random.nextInt(7);
                    // Power below 2 scales the count down. For example, 10 fragments at power 1
                    // give (int)(10 * 0.5) = 5. At power 2 or more the factor is at least 1, so
                    // the count stays 10.
                    fragmentCount = Math.min(fragmentCount, Math.max(1, (int) (fragmentCount * Math.min(power / 2.0F, 2.0F))));
                } else {
                    // Break mode draws from min to max inclusive; when they are equal, nextInt(1)
                    // returns 0 and the count is exactly the minimum.
                    fragmentCount = minFragments + random.nextInt(maxFragments - minFragments + 1);
                }

                for (int fragment = 0; fragment < fragmentCount && simulation.count < initialBudget; fragment++) {
                    // Each axis is the base size times a factor from 0.7 to 1.3, giving uneven
                    // boxes.
                    float baseSize = minSize + random.nextFloat() * (maxSize - minSize);
                    float sx = baseSize * (0.7F + random.nextFloat() * 0.6F);
                    float sy = baseSize * (0.7F + random.nextFloat() * 0.6F);
                    float sz = baseSize * (0.7F + random.nextFloat() * 0.6F);
                    float margin = 0.1F;
                    // Keeps the fragment centre inside the block, with a 0.1 margin. For sx = 0.3,
                    // the spread is 1 - 0.3 - 0.2 = 0.5, so ox lies in [-0.25, 0.25).
                    float ox = (random.nextFloat() - 0.5F) * (1.0F - Math.min(sx, 0.5F) - margin * 2.0F);
                    float oy = (random.nextFloat() - 0.5F) * (1.0F - Math.min(sy, 0.5F) - margin * 2.0F);
                    float oz = (random.nextFloat() - 0.5F) * (1.0F - Math.min(sz, 0.5F) - margin * 2.0F);
                    // Converts the block-local point into an offset from the controller, matching
                    // how all positions are stored.
                    float px = (float) (sourceX + 0.5D + ox - entity.getX());
                    float py = (float) (sourceY + 0.5D + oy - entity.getY());
                    float pz = (float) (sourceZ + 0.5D + oz - entity.getZ());

                    // Non-splitting batches start fragments at MAX_SPLIT_GENERATION, so add gives
                    // them no split age.
                    int index = simulation.add(sourceState, sx, sy, sz, px, py, pz,
                            canSplit ? 0 : MAX_SPLIT_GENERATION, 0, random.nextLong());
                    simulation.uvX[index] = random.nextFloat() * 0.5F;
                    simulation.uvY[index] = random.nextFloat() * 0.5F;
                    if (mode == MODE_EXPLOSION) {
                        simulation.initializeExplosionVelocity(index, random, power);
                    } else {
                        simulation.initializeBreakVelocity(index, random);
                    }
                }
            }
            return simulation;
        }

        private int add(int blockStateId, float sx, float sy, float sz,
                        float px, float py, float pz, int splitGeneration, int born, long fragmentSeed) {
            // No capacity check here; callers guarantee count < capacity, through initialBudget in
            // create and through the free-slot check in split.
            int index = count++;
            active[index] = 1;
            activeCount++;
            this.stateId[index] = blockStateId;
            sizeX[index] = sx;
            sizeY[index] = sy;
            sizeZ[index] = sz;
            // Previous values start equal to the current ones, so the first interpolated frame
            // does not streak from zero.
            previousX[index] = x[index] = px;
            previousY[index] = y[index] = py;
            previousZ[index] = z[index] = pz;
            generation[index] = (byte) splitGeneration;
            birthAge[index] = born;
            randomState[index] = fragmentSeed;
            // A split is scheduled only for splittable batches, generations below the maximum and
            // fragments whose smallest axis exceeds 0.05. The delay comes from the fragment seed
            // rather than the batch generator.
            splitAge[index] = canSplit && splitGeneration < MAX_SPLIT_GENERATION
                    && Math.min(sx, Math.min(sy, sz)) > 0.05F
                    ? born + SPLIT_MIN_DELAY + positiveMod(fragmentSeed, SPLIT_DELAY_RANGE)
                    : -1;
            return index;
        }

        private void initializeExplosionVelocity(int index, BatchRandom random, float power) {
            float dx = x[index];
            float dy = y[index];
            float dz = z[index];
            // The direction is the fragment's offset from the controller origin, so fragments fly
            // outward from where the batch was placed.
            float lengthSquared = dx * dx + dy * dy + dz * dz;
            // A fragment within 0.01 of the origin gets a random horizontal direction instead,
            // because normalising a near-zero vector would be unstable.
            if (lengthSquared < 0.0001F) {
                dx = random.nextFloat() - 0.5F;
                dy = 0.5F;
                dz = random.nextFloat() - 0.5F;
                lengthSquared = dx * dx + dy * dy + dz * dz;
            }
            // Only dx and dz are normalised, using the full 3D length, so height shortens the
            // horizontal push. For example, an offset of (1, 1, 0) gives dx of about 0.707.
            float inverse = Mth.invSqrt(Math.max(lengthSquared, 1.0e-6F));
            dx *= inverse;
            dz *= inverse;

            // Power raises the speed by 0.08 per unit, within 0.75 to 1.45. For example, power 4
            // gives 1.07, and power 9 would give 1.47, which is capped at 1.45.
            float speedScale = Mth.clamp(0.75F + power * 0.08F, 0.75F, 1.45F);
            float speed = (0.4F + random.nextFloat() * 0.5F) * speedScale;
            velocityX[index] = dx * speed + (random.nextFloat() - 0.5F) * 0.15F;
            // Upward speed is drawn independently of the outward direction, so every explosion
            // fragment starts rising.
            velocityY[index] = (0.35F + random.nextFloat() * 0.4F) * speedScale;
            velocityZ[index] = dz * speed + (random.nextFloat() - 0.5F) * 0.15F;
            initializeRotation(index, random, 0.3F);
        }

        /**
         * Break fragments get a small random drift and a slight upward pop instead of an outward
         * throw.
         */
        private void initializeBreakVelocity(int index, BatchRandom random) {
            velocityX[index] = (random.nextFloat() - 0.5F) * 0.1F;
            velocityY[index] = 0.05F + random.nextFloat() * 0.1F;
            velocityZ[index] = (random.nextFloat() - 0.5F) * 0.1F;
            initializeRotation(index, random, 0.15F);
        }

        /**
         * Starts each axis at a random angle in [0, 2π), with spin rates in plus or minus half of
         * angularRange per tick.
         */
        private void initializeRotation(int index, BatchRandom random, float angularRange) {
            float tau = (float) (Math.PI * 2.0D);
            previousRotationX[index] = rotationX[index] = random.nextFloat() * tau;
            previousRotationY[index] = rotationY[index] = random.nextFloat() * tau;
            previousRotationZ[index] = rotationZ[index] = random.nextFloat() * tau;
            angularX[index] = (random.nextFloat() - 0.5F) * angularRange;
            angularY[index] = (random.nextFloat() - 0.5F) * angularRange;
            angularZ[index] = (random.nextFloat() - 0.5F) * angularRange;
        }

        private void advanceTo(Level level, FractalDebrisEntity controller, int targetAge) {
            // The limit is re-read from the tag on every call, so stepping never goes past the age
            // at which the server discards the controller.
            int maximum = controllerLifetime(controller.entityData.get(FractalDebrisEntity.BATCH_DATA));
            int clampedTarget = clamp(targetAge, 0, maximum);
            // Stops early once no fragments remain, so a finished batch costs nothing to advance.
            while (age < clampedTarget && activeCount > 0) {
                age++;
                // During catch-up only every eighth step samples contacts, and the last eight
                // steps before the target always do. With a target of 100, steps 8, 16, …, 88 and
                // 93 to 100 sample.
                boolean contacts = clampedTarget - age < 8 || (age & 7) == 0;
                step(level, controller, contacts);
            }
        }

        private void step(Level level, FractalDebrisEntity controller, boolean contacts) {
            // The player search runs only on contact steps; on other steps the kick and distance
            // checks are skipped.
            Player nearbyPlayer = contacts ? nearestPlayer(level, controller, 128.0D) : null;
            double playerDistanceSquared = nearbyPlayer != null ? nearbyPlayer.distanceToSqr(controller) : Double.POSITIVE_INFINITY;
            boolean nearPlayer = playerDistanceSquared <= 1024.0D;
            // World sampling runs every step within 32 blocks of the nearest player, every second
            // step within 64 blocks, and every fourth step otherwise.
            int contactInterval = nearPlayer ? 1 : (playerDistanceSquared <= 4096.0D ? 2 : 4);
            boolean sampleWorld = contacts && (age % contactInterval) == 0;
            // Kicks apply only within 32 blocks and with a nonzero kick strength, using the player
            // box grown by 0.2 on every side.
            AABB kickBounds = nearPlayer && kick > 0.0F ? nearbyPlayer.getBoundingBox().inflate(0.2D) : null;
            Vec3 playerMotion = nearbyPlayer != null ? nearbyPlayer.getDeltaMovement() : Vec3.ZERO;
            // Wall collisions are checked only near a player, while ground contact is checked on
            // every sampled step.
            boolean detailedContacts = sampleWorld && nearPlayer;

            // Children spawned by a split during this step are first moved on the next step.
            int end = count;
            for (int index = 0; index < end; index++) {
                if (active[index] == 0) continue;
                // Lifetime counts from each fragment's own birth, so split children get a full
                // lifetime starting at the split.
                if (age - birthAge[index] > lifetime) {
                    deactivate(index);
                    continue;
                }

                previousX[index] = x[index];
                previousY[index] = y[index];
                previousZ[index] = z[index];
                previousRotationX[index] = rotationX[index];
                previousRotationY[index] = rotationY[index];
                previousRotationZ[index] = rotationZ[index];

                // Gravity is applied before drag, and the position moves by the new velocity, with
                // no world collision until the checks below.
                velocityY[index] -= gravity;
                velocityX[index] *= AIR_RESISTANCE;
                velocityY[index] *= AIR_RESISTANCE;
                velocityZ[index] *= AIR_RESISTANCE;
                x[index] += velocityX[index];
                y[index] += velocityY[index];
                z[index] += velocityZ[index];

                if (detailedContacts) resolveHorizontal(level, controller, index);
                if (sampleWorld) resolveGround(level, controller, index);
                // A kick needs the player to move faster than about 0.032 blocks per tick.
                if (kickBounds != null && playerMotion.lengthSqr() > 0.001D) {
                    applyKick(controller, index, kickBounds, playerMotion);
                }

                // Resting fragments lose spin faster, using GROUND_FRICTION instead of air
                // damping.
                float damping = active[index] == 2 ? GROUND_FRICTION : AIR_ANGULAR_DAMPING;
                rotationX[index] += angularX[index];
                rotationY[index] += angularY[index];
                rotationZ[index] += angularZ[index];
                angularX[index] *= damping;
                angularY[index] *= damping;
                angularZ[index] *= damping;

                // The split fires only on the exact tick stored in splitAge and only for a moving
                // fragment; a fragment resting on that tick keeps its size.
                if (splitAge[index] == age && active[index] == 1) split(index);
            }
            FractalDebrisTelemetry.clientFragmentsSimulated(activeCount);
        }

        @Nullable
        private static Player nearestPlayer(Level level, FractalDebrisEntity controller, double radius) {
            // Starts the search at the radius, so it returns null when no non-spectator player is
            // strictly within it.
            double best = radius * radius;
            Player nearest = null;
            for (Player player : level.players()) {
                if (player == null || player.isSpectator()) continue;
                double dx = player.getX() - controller.getX();
                double dy = player.getY() - controller.getY();
                double dz = player.getZ() - controller.getZ();
                double distance = dx * dx + dy * dy + dz * dz;
                if (distance < best) {
                    best = distance;
                    nearest = player;
                }
            }
            return nearest;
        }

        private void applyKick(FractalDebrisEntity controller, int index, AABB playerBounds, Vec3 playerMotion) {
            // A fragment can be kicked at most once every 3 ticks.
            if (age - lastKickAge[index] < 3) return;
            double worldX = controller.getX() + x[index];
            double worldY = controller.getY() + y[index];
            double worldZ = controller.getZ() + z[index];
            double hx = sizeX[index] * 0.5D;
            double hy = sizeY[index] * 0.5D;
            double hz = sizeZ[index] * 0.5D;
            // Axis-aligned overlap test between the fragment's box and the inflated player box;
            // fragments that do not overlap are skipped.
            if (worldX + hx < playerBounds.minX || worldX - hx > playerBounds.maxX
                    || worldY + hy < playerBounds.minY || worldY - hy > playerBounds.maxY
                    || worldZ + hz < playerBounds.minZ || worldZ - hz > playerBounds.maxZ) return;

            // Horizontal offset from the player box centre to the fragment, so fragments are
            // pushed away from the player.
            double awayX = worldX - (playerBounds.minX + playerBounds.maxX) * 0.5D;
            double awayZ = worldZ - (playerBounds.minZ + playerBounds.maxZ) * 0.5D;
            double motionLengthSquared = playerMotion.x * playerMotion.x + playerMotion.z * playerMotion.z;
            double awayLengthSquared = awayX * awayX + awayZ * awayZ;
            // A fragment almost exactly above the box centre keeps a near-zero away vector, and
            // the player's motion alone sets the direction.
            if (awayLengthSquared > 1.0e-8D) {
                double inverse = 1.0D / Math.sqrt(awayLengthSquared);
                awayX *= inverse;
                awayZ *= inverse;
            }
            double motionX = 0.0D;
            double motionZ = 0.0D;
            if (motionLengthSquared > 1.0e-8D) {
                double inverse = 1.0D / Math.sqrt(motionLengthSquared);
                motionX = playerMotion.x * inverse;
                motionZ = playerMotion.z * inverse;
            }
            double directionX = awayX + motionX;
            double directionZ = awayZ + motionZ;
            double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            // When the away and motion directions cancel out, the fragment gets no kick at all.
            if (directionLength <= 1.0e-8D) return;
            directionX /= directionLength;
            directionZ /= directionLength;

            float sizeFactor = 1.0F / Math.max(0.05F, sizeX[index] + sizeY[index] + sizeZ[index]);
            // Small fragments are pushed harder, up to 0.5 × kick. For example, with kick 1, a
            // speed of 0.2 and a size sum of 0.6: 0.15 × 0.2 × 1.667 = 0.05.
            float force = Math.min(0.5F * kick,
                    0.15F * (float) Math.sqrt(playerMotion.lengthSqr()) * sizeFactor * kick);
            velocityX[index] += (float) directionX * force;
            // Every kick adds at least 0.08 upward, so fragments hop instead of sliding.
            velocityY[index] += 0.08F + force * 0.12F;
            velocityZ[index] += (float) directionZ * force;
            // The spin jitter comes from the fragment seed and the current age, so it does not
            // disturb any other random stream.
            BatchRandom random = new BatchRandom(randomState[index] ^ age ^ 0x4B1D5EEDL);
            angularX[index] += (random.nextFloat() - 0.5F) * 0.3F;
            angularY[index] += (random.nextFloat() - 0.5F) * 0.2F;
            angularZ[index] += (random.nextFloat() - 0.5F) * 0.3F;
            // A kick wakes a resting fragment so it moves again.
            active[index] = 1;
            lastKickAge[index] = age;
        }

        private void resolveHorizontal(Level level, FractalDebrisEntity controller, int index) {
            // Nearly still fragments skip the wall test, which keeps slow sliding fragments from
            // costing block lookups.
            if (Math.abs(velocityX[index]) > 0.015F) resolveAxisContact(level, controller, index, Direction.Axis.X);
            if (Math.abs(velocityZ[index]) > 0.015F) resolveAxisContact(level, controller, index, Direction.Axis.Z);
        }

        private void resolveAxisContact(Level level, FractalDebrisEntity controller, int index, Direction.Axis axis) {
            double worldX = controller.getX() + x[index];
            double worldY = controller.getY() + y[index];
            double worldZ = controller.getZ() + z[index];
            double hx = sizeX[index] * 0.5D;
            double hy = sizeY[index] * 0.5D;
            double hz = sizeZ[index] * 0.5D;
            double velocity = axis == Direction.Axis.X ? velocityX[index] : velocityZ[index];
            // Samples at the leading face along the axis of motion, on the side the fragment is
            // moving toward.
            double leadingX = worldX + (axis == Direction.Axis.X ? Math.copySign(hx, velocity) : 0.0D);
            double leadingZ = worldZ + (axis == Direction.Axis.Z ? Math.copySign(hz, velocity) : 0.0D);
            // Only one block is checked, at the fragment's centre height, so a wall that touches
            // only the box's top or bottom is missed.
            collisionPos.set(Mth.floor(leadingX), Mth.floor(worldY), Mth.floor(leadingZ));
            BlockState state = level.getBlockState(collisionPos);
            VoxelShape shape = state.getCollisionShape(level, collisionPos);
            if (shape.isEmpty()) return;

            // Uses the bounding extents of the collision shape, so shapes such as stairs act as
            // their full bounding box.
            double shapeMinX = collisionPos.getX() + shape.min(Direction.Axis.X);
            double shapeMaxX = collisionPos.getX() + shape.max(Direction.Axis.X);
            double shapeMinY = collisionPos.getY() + shape.min(Direction.Axis.Y);
            double shapeMaxY = collisionPos.getY() + shape.max(Direction.Axis.Y);
            double shapeMinZ = collisionPos.getZ() + shape.min(Direction.Axis.Z);
            double shapeMaxZ = collisionPos.getZ() + shape.max(Direction.Axis.Z);
            // Returns unless the fragment box actually overlaps the shape's bounds on all three
            // axes.
            if (worldY + hy <= shapeMinY || worldY - hy >= shapeMaxY
                    || worldX + hx <= shapeMinX || worldX - hx >= shapeMaxX
                    || worldZ + hz <= shapeMinZ || worldZ - hz >= shapeMaxZ) return;

            if (axis == Direction.Axis.X) {
                // Places the fragment 0.001 outside the face it hit, so the next check starts
                // clear of the block.
                worldX = velocity > 0.0D ? shapeMinX - hx - 0.001D : shapeMaxX + hx + 0.001D;
                x[index] = (float) (worldX - controller.getX());
                // Reverses the axis velocity at half the bounce factor. For example, 0.2 with a
                // bounce of 0.5 becomes -0.05.
                velocityX[index] = (float) (-velocity * bounce * 0.5D);
            } else {
                worldZ = velocity > 0.0D ? shapeMinZ - hz - 0.001D : shapeMaxZ + hz + 0.001D;
                z[index] = (float) (worldZ - controller.getZ());
                velocityZ[index] = (float) (-velocity * bounce * 0.5D);
            }
        }

        private void resolveGround(Level level, FractalDebrisEntity controller, int index) {
            // A rising fragment is marked as moving and skips the ground test.
            if (velocityY[index] > 0.02F) {
                active[index] = 1;
                return;
            }
            double worldX = controller.getX() + x[index];
            double worldY = controller.getY() + y[index];
            double worldZ = controller.getZ() + z[index];
            double bottom = worldY - sizeY[index] * 0.5D;
            // Samples the block just beneath the fragment's bottom face.
            collisionPos.set(Mth.floor(worldX), Mth.floor(bottom - 0.001D), Mth.floor(worldZ));
            BlockState state = level.getBlockState(collisionPos);
            VoxelShape shape = state.getCollisionShape(level, collisionPos);
            if (shape.isEmpty()) {
                active[index] = 1;
                return;
            }
            double top = collisionPos.getY() + shape.max(Direction.Axis.Y);
            // Treats the fragment as airborne when its bottom is more than 0.01 above the shape
            // top, or when the whole fragment is below the sampled block.
            if (bottom > top + 0.01D || worldY + sizeY[index] * 0.5D < collisionPos.getY()) {
                active[index] = 1;
                return;
            }
            // Snaps the fragment so its bottom sits 0.001 above the shape top.
            y[index] = (float) (top - controller.getY() + sizeY[index] * 0.5D + 0.001D);
            // Faster falls bounce. For example, -0.3 with a bounce of 0.4 becomes 0.12, and
            // horizontal speed drops to 70%.
            if (velocityY[index] < -0.05F) {
                velocityX[index] *= GROUND_FRICTION;
                velocityY[index] = -velocityY[index] * bounce;
                velocityZ[index] *= GROUND_FRICTION;
                BatchRandom random = new BatchRandom(randomState[index] ^ age);
                angularX[index] += (random.nextFloat() - 0.5F) * 0.1F;
                angularZ[index] += (random.nextFloat() - 0.5F) * 0.1F;
                active[index] = 1;
            } else {
                velocityX[index] *= GROUND_FRICTION;
                velocityY[index] = 0.0F;
                velocityZ[index] *= GROUND_FRICTION;
                // Slower contacts stop vertical motion and mark the fragment as resting, which
                // switches it to ground spin damping.
                active[index] = 2;
            }
        }

        private void split(int parent) {
            // Clearing splitAge means a refused split is never tried again.
            if (!canSplit || count >= capacity || generation[parent] >= MAX_SPLIT_GENERATION) {
                splitAge[parent] = -1;
                return;
            }
            // Seeded from the parent seed and the age shifted into the high bits, so the same
            // parent gives the same children on every client.
            BatchRandom random = new BatchRandom(randomState[parent] ^ ((long) age << 32));
            // Up to 4 children, limited by free slots. For example, 3 free slots with a draw of 4
            // gives 3 children, while a single free slot cancels the split.
            int children = Math.min(2 + random.nextInt(3), capacity - count);
            if (children < 2) {
                splitAge[parent] = -1;
                return;
            }
            byte parentActive = active[parent];
            // The parent's slot is cleared but its arrays keep their values; the loop below still
            // reads them.
            deactivate(parent);
            for (int childNumber = 0; childNumber < children; childNumber++) {
                // Each child is 40% to 70% of the parent's size on every axis.
                float factor = 0.4F + random.nextFloat() * 0.3F;
                float sx = sizeX[parent] * factor;
                float sy = sizeY[parent] * factor;
                float sz = sizeZ[parent] * factor;
                // Children are scattered within a quarter of the parent's size on each side of its
                // centre.
                float px = x[parent] + (random.nextFloat() - 0.5F) * sizeX[parent] * 0.5F;
                float py = y[parent] + (random.nextFloat() - 0.5F) * sizeY[parent] * 0.5F;
                float pz = z[parent] + (random.nextFloat() - 0.5F) * sizeZ[parent] * 0.5F;
                // The generation increases by one, so a chain can split at most
                // MAX_SPLIT_GENERATION times. add schedules the child's own split from its birth
                // at the current age.
                int child = add(stateId[parent], sx, sy, sz, px, py, pz, generation[parent] + 1, age, random.nextLong());
                velocityX[child] = velocityX[parent] + (random.nextFloat() - 0.5F) * 0.25F;
                velocityY[child] = velocityY[parent] + random.nextFloat() * 0.15F;
                velocityZ[child] = velocityZ[parent] + (random.nextFloat() - 0.5F) * 0.25F;
                angularX[child] = angularX[parent] + (random.nextFloat() - 0.5F) * 0.2F;
                angularY[child] = angularY[parent] + (random.nextFloat() - 0.5F) * 0.2F;
                angularZ[child] = angularZ[parent] + (random.nextFloat() - 0.5F) * 0.2F;
                previousRotationX[child] = rotationX[child] = rotationX[parent];
                previousRotationY[child] = rotationY[child] = rotationY[parent];
                previousRotationZ[child] = rotationZ[child] = rotationZ[parent];
                uvX[child] = Mth.clamp(uvX[parent] + (random.nextFloat() - 0.5F) * 0.1F, 0.0F, 0.9F);
                uvY[child] = Mth.clamp(uvY[parent] + (random.nextFloat() - 0.5F) * 0.1F, 0.0F, 0.9F);
                // Children of a resting parent start moving, so gravity and ground contact settle
                // them again.
                active[child] = parentActive == 2 ? (byte) 1 : parentActive;
            }
        }

        private void deactivate(int index) {
            // Safe to call twice in a row on the same slot: activeCount drops only when the slot
            // was still active.
            if (active[index] != 0) {
                active[index] = 0;
                activeCount--;
            }
        }

        public int capacity() { return capacity; }
        public int count() { return count; }
        public int activeCount() { return activeCount; }
        /**
         * Only this accessor checks bounds; the others index the arrays directly and expect index
         * < count.
         */
        public boolean active(int index) { return index >= 0 && index < count && active[index] != 0; }
        public int stateId(int index) { return stateId[index]; }
        public BlockState state(int index) {
            // An id with no matching state falls back to stone, so fragments always have a state
            // to draw.
            BlockState state = Block.stateById(stateId[index]);
            return state != null ? state : Blocks.STONE.defaultBlockState();
        }
        public float sizeX(int index) { return sizeX[index]; }
        public float sizeY(int index) { return sizeY[index]; }
        public float sizeZ(int index) { return sizeZ[index]; }
        /**
         * partial runs from 0 to 1 between the previous and current step.
         */
        public float x(int index, float partial) { return Mth.lerp(partial, previousX[index], x[index]); }
        public float y(int index, float partial) { return Mth.lerp(partial, previousY[index], y[index]); }
        public float z(int index, float partial) { return Mth.lerp(partial, previousZ[index], z[index]); }
        public float rotationX(int index, float partial) { return Mth.lerp(partial, previousRotationX[index], rotationX[index]); }
        public float rotationY(int index, float partial) { return Mth.lerp(partial, previousRotationY[index], rotationY[index]); }
        public float rotationZ(int index, float partial) { return Mth.lerp(partial, previousRotationZ[index], rotationZ[index]); }
        public float uvX(int index) { return uvX[index]; }
        public float uvY(int index) { return uvY[index]; }
        public float alpha(int index, float partial) {
            // Fully opaque for the first 60% of the lifetime, then fades linearly. For example, a
            // lifetime of 100 at local age 80 gives 1 - 20/40 = 0.5.
            float localAge = age + partial - birthAge[index];
            float fadeStart = lifetime * 0.6F;
            return localAge <= fadeStart ? 1.0F : Mth.clamp(1.0F - (localAge - fadeStart) / Math.max(1.0F, lifetime - fadeStart), 0.0F, 1.0F);
        }
        public float kickMultiplier() { return kick; }
    }

    /**
     * A small deterministic generator: the same seed yields the same sequence on every machine,
     * which keeps client layouts identical.
     */
    static final class BatchRandom {
        private long state;

        BatchRandom(long seed) {
            // A zero seed is replaced with a fixed nonzero constant.
            this.state = seed != 0L ? seed : 0x9E3779B97F4A7C15L;
        }

        long nextLong() {
            // Each call adds a fixed increment to the state and mixes the result with xor-shifts
            // and multiplications.
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        float nextFloat() {
            // Uses the top 24 bits, giving values in [0, 1) that fit exactly in a float.
            return (nextLong() >>> 40) * 0x1.0p-24f;
        }

        int nextInt(int bound) {
            if (bound <= 1) return 0;
            // Shifting out the sign bit keeps the value nonnegative before the modulo, so results
            // run from 0 to bound - 1.
            return (int) ((nextLong() >>> 1) % bound);
        }
    }

    private static int positiveMod(long value, int divisor) {
        // floorMod gives 0 to divisor - 1 even for negative seeds, and the divisor is never below
        // 1.
        return (int) Math.floorMod(value, (long) Math.max(1, divisor));
    }
}
