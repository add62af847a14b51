/*
 * A small dust entity that keeps its source block state and size in a synced tag, keeps its age in
 * synced data, and runs its own motion every tick. Each tick it ages, and on the server it is
 * discarded once past 240 ticks. It then takes kicks from nearby moving entities and applies drag
 * and gravity. Last, it checks the collision shapes of the blocks at and one below its next
 * position for ground. Velocity, rotation and ground state are local fields that are saved to NBT
 * but not synced. Renderers read size, original state and a fade alpha through the getters.
 */
package com.draritix.objanim.common.explosion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tiny settling dust mote. Moving entities kick it around; it settles on the
 * top surface of the block at or just below it and fades out after its
 * lifespan.
 */
public class DustParticleEntity extends Entity {

    /**
     * Synced tag holding the serialized original block state and the size; getOriginalState and
     * getSize read it on either side.
     */
    private static final EntityDataAccessor<CompoundTag> DATA =
            SynchedEntityData.defineId(DustParticleEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Synced age in ticks, so the client-side fade in getRenderAlpha follows the server count.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(DustParticleEntity.class, EntityDataSerializers.INT);

    // Physics state
    private Vec3 velocity = Vec3.ZERO;
    private boolean onGround = false;

    // Physics constants
    private static final float GRAVITY = 0.04F;
    private static final float FRICTION = 0.85F;
    private static final float AIR_RESISTANCE = 0.98F;
    private static final float KICK_FORCE = 0.15F;
    private static final float BOUNCE = 0.1F;

    // Lifespan
    private static final int LIFESPAN = 200;
    private static final int FADE_DURATION = 40;
    /**
     * 200 + 40 = 240 ticks before the server discards the mote.
     */
    private static final int MAX_AGE = LIFESPAN + FADE_DURATION;

    // Particle properties
    private float size = 0.03F;
    private float rotation = 0F;
    private float rotationSpeed = 0F;

    public DustParticleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    /**
     * Fills the synced tag, resets the age and sets the start position; without it the tag stays
     * empty and getOriginalState returns stone.
     */
    public void init(BlockState originalState, Vec3 position, Vec3 initialVelocity, float particleSize) {
        this.size = particleSize;
        this.velocity = initialVelocity;
        this.rotation = (float) (Math.random() * Math.PI * 2);
        this.rotationSpeed = (float) ((Math.random() - 0.5) * 0.3);

        CompoundTag tag = new CompoundTag();
        tag.put("OriginalState", NbtUtils.writeBlockState(originalState));
        tag.putFloat("Size", this.size);
        entityData.set(DATA, tag);
        entityData.set(AGE, 0);

        setPos(position.x, position.y, position.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA, new CompoundTag());
        builder.define(AGE, 0);
    }

    @Override
    public void tick() {
        super.tick();

        // Both sides increment the age locally each tick; the server value is the one that is
        // synced.
        int age = entityData.get(AGE) + 1;
        entityData.set(AGE, age);

        // Age 241 is the first to exceed MAX_AGE, so a mote lasts 240 ticks on the server.
        if (!level().isClientSide && age > MAX_AGE) {
            discard();
            return;
        }

        // Kicks run before physics so their added velocity is moved and ground-checked in the same
        // tick.
        checkForKicks();
        simulatePhysics();

        rotation += rotationSpeed;
        if (onGround) {
            rotationSpeed *= 0.9F;
        }
    }

    private void checkForKicks() {
        Level level = level();
        AABB kickBox = getBoundingBox().inflate(0.3);

        for (Entity entity : level.getEntities(this, kickBox)) {
            Vec3 entityVel = entity.getDeltaMovement();
            // Only entities moving horizontally faster than about 0.03 blocks per tick (squared
            // speed 0.001) kick the mote.
            if (entityVel.horizontalDistanceSqr() > 0.001) {
                Vec3 toMe = this.position().subtract(entity.position()).normalize();
                // The push direction blends away-from-the-entity with the entity's own heading.
                Vec3 kickDir = toMe.add(entityVel.normalize()).normalize();
                // Force scales with horizontal speed and is capped at 0.3; speed 1.0 gives 0.15,
                // and speed 2.5 would give 0.375, which is capped to 0.3.
                float force = KICK_FORCE * (float) Math.sqrt(entityVel.horizontalDistanceSqr());
                force = Math.min(force, 0.3F);
                // Each qualifying entity adds its own kick, so several nearby movers stack their
                // pushes; the upward hop is 0.05 to 0.1.
                velocity = velocity.add(kickDir.x * force, 0.05 + Math.random() * 0.05, kickDir.z * force);
                onGround = false;
                this.rotationSpeed = (float) ((Math.random() - 0.5) * 0.5);
            }
        }
    }

    private void simulatePhysics() {
        // Air resistance
        velocity = velocity.multiply(AIR_RESISTANCE, 1.0, AIR_RESISTANCE);
        velocity = velocity.add(0, -GRAVITY, 0);

        Vec3 newPos = this.position().add(velocity);
        // Ground state is recomputed from scratch each tick.
        onGround = false;

        int blockX = (int) Math.floor(newPos.x);
        int blockZ = (int) Math.floor(newPos.z);

        // Settle on top of a solid block at or one below the new position. Using the
        // block's real top surface keeps partial blocks (slabs/stairs/snow) correct.
        for (int checkY = (int) Math.floor(newPos.y); checkY >= (int) Math.floor(newPos.y) - 1; checkY--) {
            BlockPos checkPos = new BlockPos(blockX, checkY, blockZ);
            BlockState state = level().getBlockState(checkPos);

            if (state.isAir()) continue;

            // Use the collision shape so motes settle on the block's real top surface.
            VoxelShape shape = state.getCollisionShape(level(), checkPos);
            // Air and blocks with an empty collision shape are passed over, so the mote can fall
            // through them to the block below.
            if (shape.isEmpty()) continue;

            AABB bounds = shape.bounds().move(checkPos);
            // A 0.001 lift keeps the mote just above the surface; a full block at y=64 gives
            // 65.001, and a bottom slab there gives 64.501.
            float surfaceY = (float) bounds.maxY + 0.001F;

            // The first checked block, from the top, whose surface the mote has reached stops it;
            // a mote still above every surface keeps falling.
            if (newPos.y <= surfaceY) {
                newPos = new Vec3(newPos.x, surfaceY, newPos.z);
                // Faster falls bounce back at 10% speed, so -0.2 becomes 0.02; slower contacts
                // lose their vertical speed.
                if (velocity.y < -0.01) {
                    velocity = new Vec3(velocity.x * FRICTION, -velocity.y * BOUNCE, velocity.z * FRICTION);
                } else {
                    velocity = new Vec3(velocity.x * FRICTION, 0, velocity.z * FRICTION);
                }
                onGround = true;
                break;
            }
        }

        // Friction is applied again after the landing step, so a grounded tick scales horizontal
        // speed by 0.85 squared, about 0.72.
        if (onGround) {
            velocity = new Vec3(velocity.x * FRICTION, velocity.y, velocity.z * FRICTION);
            // Below 0.01 blocks per tick, horizontal drift is zeroed so the mote comes to rest.
            if (velocity.horizontalDistanceSqr() < 0.0001) {
                velocity = new Vec3(0, velocity.y, 0);
            }
        } else {
            onGround = false;
        }

        setPos(newPos.x, newPos.y, newPos.z);
    }

    @Override
    protected AABB makeBoundingBox() {
        // The box spans size*2 on each side and size*2 upward from the feet, so the default size
        // 0.03 gives 0.12 wide and 0.06 tall.
        float s = this.size * 2;
        return new AABB(-s, 0, -s, s, s, s).move(this.position());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read back as empty or zero, so rotation and ground state reset to defaults
        // while velocity and size keep their current values when absent.
        entityData.set(DATA, tag.getCompound("Data"));
        entityData.set(AGE, tag.getInt("Age"));
        if (tag.contains("VelX")) {
            this.velocity = new Vec3(tag.getDouble("VelX"), tag.getDouble("VelY"), tag.getDouble("VelZ"));
        }
        if (tag.contains("Size")) this.size = tag.getFloat("Size");
        this.rotation = tag.getFloat("Rotation");
        this.onGround = tag.getBoolean("OnGround");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Data", entityData.get(DATA));
        tag.putInt("Age", entityData.get(AGE));
        tag.putDouble("VelX", velocity.x);
        tag.putDouble("VelY", velocity.y);
        tag.putDouble("VelZ", velocity.z);
        tag.putFloat("Size", size);
        tag.putFloat("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
    }

    public CompoundTag getDataTag() {
        return entityData.get(DATA);
    }

    public int getAgeTicks() {
        return entityData.get(AGE);
    }

    /**
     * The synced tag is preferred because the local field holds only what init or loading set on
     * that side.
     */
    public float getSize() {
        CompoundTag tag = getDataTag();
        return tag.contains("Size") ? tag.getFloat("Size") : this.size;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public BlockState getOriginalState() {
        CompoundTag tag = getDataTag();
        if (tag.contains("OriginalState")) {
            return NbtUtils.readBlockState(
                    level().holderLookup(Registries.BLOCK),
                    tag.getCompound("OriginalState")
            );
        }
        // Falls back to stone when no original state was stored.
        return Blocks.STONE.defaultBlockState();
    }

    public float getRenderAlpha() {
        int age = getAgeTicks();
        if (age > LIFESPAN) {
            // Alpha falls linearly over the last 40 ticks; age 220 gives 1 - 20/40 = 0.5, and age
            // 240 gives 0.
            float fadeProgress = (age - LIFESPAN) / (float) FADE_DURATION;
            return 1.0F - fadeProgress;
        }
        return 1.0F;
    }

    public static int getLifespan() {
        return LIFESPAN;
    }
}
