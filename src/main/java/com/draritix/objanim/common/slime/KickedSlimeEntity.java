/*
 * A slime block that was kicked becomes this entity, which moves through a per-tick phase machine:
 * rolling, settling, wobbling, aligning to the block grid, then done, when it discards itself and
 * places a slime block. tick applies gravity and the landing bounce first, then hands the updated
 * motion to the current phase method. Each phase method writes the motion back and calls move.
 * Visual values (morph, two roll angles, wobble, fall speed) live in synched entity data and are
 * read through the getters. Physics values are plain fields saved to and loaded from NBT, and
 * touching players push the entity and may restart its roll.
 */
package com.draritix.objanim.common.slime;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity representing a kicked slime block that rolls, rebounds, wobbles, and aligns
 * back onto the block grid.
 */
public class KickedSlimeEntity extends Entity {

    /**
     * Synched so values set on the server reach clients; the phase methods write them and the
     * public getters read them.
     */
    private static final EntityDataAccessor<Float> DATA_MORPH =
            SynchedEntityData.defineId(KickedSlimeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROTATION_X =
            SynchedEntityData.defineId(KickedSlimeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROTATION_Z =
            SynchedEntityData.defineId(KickedSlimeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WOBBLE =
            SynchedEntityData.defineId(KickedSlimeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_FALL_VELOCITY =
            SynchedEntityData.defineId(KickedSlimeEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Added to vertical motion while airborne in tick, and every tick in the settling, wobbling
     * and aligning phases whatever the ground state.
     */
    private static final float GRAVITY = -0.04f;
    private static final float FRICTION = 0.92f;
    /**
     * Fraction of the landing speed returned upward: landing at -0.6 bounces up at 0.06.
     */
    private static final float BOUNCE = 0.10f;
    /**
     * Multiplied by 15 in tickRolling, so 0.1 of z motion in one tick adds 30 degrees to the X
     * rotation.
     */
    private static final float ROLL_SPEED = 20.0f;
    private static final float ROLL_DISTANCE = 2.0f; // Blocks before rolling completes
    /**
     * Initial horizontal speed along the normalized kick direction.
     */
    private static final float KICK_VELOCITY = 0.18f;
    /**
     * Added along the kick direction on each grounded rolling tick where speed has dropped below
     * 0.04 before ROLL_DISTANCE is reached.
     */
    private static final float ROLL_FORCE = 0.04f;
    private static final float PUSH_FORCE = 0.06f;
    private static final float ALIGN_SPEED = 0.015f;

    // Phases
    private static final int PHASE_ROLLING = 0;
    private static final int PHASE_SETTLING = 1;
    private static final int PHASE_WOBBLING = 2;
    private static final int PHASE_ALIGNING = 3;
    private static final int PHASE_DONE = 4;

    /**
     * Stored as an int and saved under "Phase"; tick dispatches on it.
     */
    private int phase = PHASE_ROLLING;
    /**
     * Reset to 0 by a qualifying bounce and by a push once it exceeds 1, which replays the morph
     * cycle.
     */
    private float distanceTraveled = 0.0f;
    private float totalDistanceTraveled = 0.0f;
    private Vec3 kickDirection = Vec3.ZERO;
    private BlockPos originalPos;
    private float wobbleTime = 0.0f;
    /**
     * Ticks lived. Once it exceeds MAX_AGE (the 401st tick), the entity ends in whatever phase it
     * is in.
     */
    private int age = 0;
    private static final int MAX_AGE = 400;
    private boolean wasInAir = false;
    /**
     * Y of the last landing. The constructor seeds it one block above the kicked block, so the
     * first landing, on the block below at pos.y, measures a fall of 1.0 and bounces.
     */
    private double lastGroundY = 0;

    public KickedSlimeEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Keeps move() colliding with blocks.
        this.noPhysics = false;
    }

    public KickedSlimeEntity(Level level, BlockPos pos, Vec3 kickDir) {
        this(ModRegistries.KICKED_SLIME.get(), level);
        this.originalPos = pos.immutable();
        this.kickDirection = kickDir.normalize();
        this.lastGroundY = pos.getY() + 1;
        // Centred in the block's cell and raised 0.01, so the first tick starts airborne and falls
        // onto the block below.
        this.setPos(pos.getX() + 0.5, pos.getY() + 0.01, pos.getZ() + 0.5);
        this.setDeltaMovement(kickDirection.scale(KICK_VELOCITY));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MORPH, 0.0f);
        builder.define(DATA_ROTATION_X, 0.0f);
        builder.define(DATA_ROTATION_Z, 0.0f);
        builder.define(DATA_WOBBLE, 0.0f);
        builder.define(DATA_FALL_VELOCITY, 0.0f);
    }

    public float getMorphFactor() { return this.entityData.get(DATA_MORPH); }
    public float getRotationX() { return this.entityData.get(DATA_ROTATION_X); }
    public float getRotationZ() { return this.entityData.get(DATA_ROTATION_Z); }
    public float getWobbleIntensity() { return this.entityData.get(DATA_WOBBLE); }
    public float getFallVelocity() { return this.entityData.get(DATA_FALL_VELOCITY); }

    @Override
    public void tick() {
        super.tick();
        age++;
        // placeSlimeBlock reads blockPosition, which discard leaves unchanged, so the order is
        // harmless.
        if (age > MAX_AGE) { discard(); placeSlimeBlock(); return; }

        Vec3 motion = this.getDeltaMovement();
        // Reflects the previous tick's move, since this tick has not moved yet.
        boolean onGround = this.onGround();

        // Apply gravity when in air
        if (!onGround) {
            motion = motion.add(0, GRAVITY, 0);
            wasInAir = true;
        }

        // Track fall velocity for animation
        this.entityData.set(DATA_FALL_VELOCITY, (float) motion.y);

        // Bounce when landing
        if (onGround && wasInAir) {
            // Example: lastGroundY 65 and landing at 64 gives 1.0, which bounces; landing at 64.8
            // gives 0.2, which only records the new ground.
            double fallHeight = lastGroundY - this.getY();
            // Only bounce if we fell enough (slides won't bounce)
            if (fallHeight >= 0.5) {
                // Reset rolling when bouncing to roll again
                distanceTraveled = 0;
                // Forcing the phase back to rolling also rescues an entity that had begun settling
                // before it went over an edge.
                phase = PHASE_ROLLING;

                // Bounce with dampening + carry forward momentum (small boost)
                motion = new Vec3(
                    motion.x * 1.05 + kickDirection.x * 0.05,
                    Math.abs(motion.y) * BOUNCE,
                    motion.z * 1.05 + kickDirection.z * 0.05
                );
                // Keep squished during bounce
                this.entityData.set(DATA_MORPH, 0.5f);
            }
            wasInAir = false;
            // Updated on every landing, bounce or not, so fall heights are measured from the most
            // recent ground.
            lastGroundY = this.getY();
        }

        switch (phase) {
            case PHASE_ROLLING -> tickRolling(motion, onGround);
            case PHASE_SETTLING -> tickSettling(motion);
            case PHASE_WOBBLING -> tickWobbling(motion);
            case PHASE_ALIGNING -> tickAligning(motion);
            // tickAligning sets this phase; the block is placed on the following tick.
            case PHASE_DONE -> { discard(); placeSlimeBlock(); }
        }
    }

    private void tickRolling(Vec3 motion, boolean onGround) {
        // Measured from the motion before friction, so it is the distance covered by the previous
        // move.
        float horizDist = (float) motion.horizontalDistance();
        distanceTraveled += horizDist;
        totalDistanceTraveled += horizDist;

        // Rotate based on movement direction
        float rotX = this.entityData.get(DATA_ROTATION_X);
        float rotZ = this.entityData.get(DATA_ROTATION_Z);
        rotX += (float)motion.z * ROLL_SPEED * 15.0f;
        rotZ -= (float)motion.x * ROLL_SPEED * 15.0f;
        // Java's % keeps the sign, so the angles stay within -360 to 360.
        this.entityData.set(DATA_ROTATION_X, rotX % 360);
        this.entityData.set(DATA_ROTATION_Z, rotZ % 360);

        // Morph rises from 0 to 1 at the middle of the roll, then falls back to 0
        float rollProgress = Math.min(1.0f, distanceTraveled / ROLL_DISTANCE);
        // Triangle curve: 0.5 blocks gives progress 0.25 and morph 0.5, 1 block gives 1.0, 1.5
        // gives 0.5, and 2 or more gives 0.
        float morph;
        if (rollProgress < 0.5f) {
            morph = rollProgress * 2;
        } else {
            morph = (1 - rollProgress) * 2;
        }
        this.entityData.set(DATA_MORPH, morph);

        // Apply friction and simple movement
        if (onGround) {
            motion = new Vec3(motion.x * FRICTION, motion.y, motion.z * FRICTION);

            // Early roll boost - push if slow. A block stopped by a wall ends its roll instead.
            if (this.horizontalCollision) {
                // Jumping to ROLL_DISTANCE lets the stop check below run this same tick and
                // flattens the morph from the next tick.
                distanceTraveled = ROLL_DISTANCE;
            } else if (distanceTraveled < ROLL_DISTANCE && motion.horizontalDistance() < 0.04) {
                motion = motion.add(kickDirection.scale(ROLL_FORCE));
            }
        }

        // Check if reached end of roll distance
        if (distanceTraveled >= ROLL_DISTANCE && onGround) {
            // Look ahead 1 block for gaps
            BlockPos aheadPos = this.blockPosition().offset(
                (int) Math.signum(kickDirection.x), 0,
                (int) Math.signum(kickDirection.z));
            // Signum picks one of the eight neighbouring cells: a kick of (0.6, 0, -0.8) looks at
            // offset (1, 0, -1).
            BlockPos belowAhead = aheadPos.below();
            // Counts as a drop only when both the cell ahead and the one under it are air.
            boolean hasDropAhead = level().getBlockState(aheadPos).isAir()
                    && level().getBlockState(belowAhead).isAir();

            if (hasDropAhead) {
                // Push forward to fall off edge - don't stop
                motion = motion.add(kickDirection.scale(0.03));
            } else if (motion.horizontalDistance() < 0.015) {
                // Safe to stop
                phase = PHASE_SETTLING;
                // Settling restarts wobbleTime from zero, because its wobble envelope depends on
                // it.
                wobbleTime = 0;
            }
        }

        // Cap velocity
        if (motion.lengthSqr() > 1.0) {
            // Limits the speed to 1 block per tick.
            motion = motion.normalize();
        }

        // Stored before move so the next tick starts from this motion; move applies collisions and
        // refreshes onGround and horizontalCollision.
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
    }

    private void tickSettling(Vec3 motion) {
        // Morph back to flat - just smooth crossfade
        float morph = this.entityData.get(DATA_MORPH);
        // Shrinks by 15% per tick: a morph of 1.0 falls below 0.05 after 19 ticks.
        morph *= 0.85f;
        this.entityData.set(DATA_MORPH, morph);

        // Simple small wobble
        wobbleTime += 0.3f;
        // wobbleTime rises 0.3 per tick and the envelope reaches zero at 30. Negative samples are
        // clamped to 0, so only the upper half of the sine shows.
        float wobble = (float)Math.sin(wobbleTime * 3) * 0.3f * (1 - wobbleTime / 30f);
        this.entityData.set(DATA_WOBBLE, Math.max(0, wobble));

        // Fade roll rotation
        float rotX = this.entityData.get(DATA_ROTATION_X);
        float rotZ = this.entityData.get(DATA_ROTATION_Z);
        rotX *= 0.9f;
        rotZ *= 0.9f;
        this.entityData.set(DATA_ROTATION_X, rotX);
        this.entityData.set(DATA_ROTATION_Z, rotZ);

        // Horizontal speed is cut by 30% per tick.
        motion = new Vec3(motion.x * 0.7, motion.y + GRAVITY, motion.z * 0.7);

        // The time limit of 25 ends settling after at most 84 ticks, even if the entity is still
        // sliding.
        if (wobbleTime > 25 || (morph < 0.05f && motion.horizontalDistance() < 0.01)) {
            phase = PHASE_WOBBLING;
            wobbleTime = 0;
        }

        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
    }

    private void tickWobbling(Vec3 motion) {
        wobbleTime += 0.4f;
        // Decaying sine. wobbleTime grows 0.4 per tick, so the time limit below gives at most 88
        // ticks.
        float wobble = (float) Math.sin(wobbleTime * 4) * 0.15f * (float)Math.exp(-wobbleTime * 0.1);
        this.entityData.set(DATA_WOBBLE, wobble);

        // Fade out morph
        float morph = this.entityData.get(DATA_MORPH);
        morph *= 0.9f;
        // Floored at 0.05, so aligning always starts with some morph left to decay.
        this.entityData.set(DATA_MORPH, Math.max(0.05f, morph));

        // The amplitude test checks only the current sample, so a sample near a zero of the sine
        // also ends the phase.
        if (wobbleTime > 35 || Math.abs(wobble) < 0.005f) {
            phase = PHASE_ALIGNING;
            wobbleTime = 0;
        }

        // Halves horizontal speed each tick.
        motion = new Vec3(motion.x * 0.5, motion.y + GRAVITY, motion.z * 0.5);
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
    }

    private void tickAligning(Vec3 motion) {
        // The target is the centre of whichever cell the entity stands in now, not originalPos.
        BlockPos targetBlock = this.blockPosition();
        double targetX = targetBlock.getX() + 0.5;
        double targetZ = targetBlock.getZ() + 0.5;
        double currentX = this.getX();
        double currentZ = this.getZ();

        double dx = targetX - currentX;
        double dz = targetZ - currentZ;
        double distToCenter = Math.sqrt(dx * dx + dz * dz);

        // Get current rotation
        float rotX = this.entityData.get(DATA_ROTATION_X);
        float rotZ = this.entityData.get(DATA_ROTATION_Z);
        float morph = this.entityData.get(DATA_MORPH);

        // Per-tick lerp factors
        float posLerpFactor = 0.08f;  // Position lerp speed
        float rotLerpFactor = 0.12f;  // Rotation decay speed (higher = faster)
        float morphLerpFactor = 0.10f; // Morph decay speed

        // === POSITION LERP ===
        double newX = currentX + dx * posLerpFactor;
        double newZ = currentZ + dz * posLerpFactor;
        double moveX = newX - currentX;
        double moveZ = newZ - currentZ;
        double moveDist = Math.sqrt(moveX * moveX + moveZ * moveZ);

        // === ROTATION FROM MOVEMENT (rolling) ===
        if (moveDist > 0.0001) {
            // Roll based on movement direction
            float rollAccel = 10.0f;
            // Adds a small roll matching the alignment slide; decay below outweighs it as the step
            // shrinks.
            rotX += (float)moveZ * ROLL_SPEED * rollAccel;
            rotZ -= (float)moveX * ROLL_SPEED * rollAccel;
        }

        // Normalize rotation to -180 to 180 range
        while (rotX > 180) rotX -= 360;
        while (rotX < -180) rotX += 360;
        while (rotZ > 180) rotZ -= 360;
        while (rotZ < -180) rotZ += 360;

        // === DECAY TOWARDS ZERO (smooth lerp) ===
        rotX *= (1.0f - rotLerpFactor);
        rotZ *= (1.0f - rotLerpFactor);

        // Morph decays towards 0
        morph *= (1.0f - morphLerpFactor);

        // Wobble decays
        float wobble = this.entityData.get(DATA_WOBBLE);
        wobble *= 0.9f;

        // Apply values
        this.entityData.set(DATA_ROTATION_X, rotX);
        this.entityData.set(DATA_ROTATION_Z, rotZ);
        this.entityData.set(DATA_MORPH, morph);
        this.entityData.set(DATA_WOBBLE, wobble);

        // Move to new position
        this.setPos(newX, this.getY(), newZ);

        // === CHECK COMPLETION ===
        boolean positionAligned = distToCenter < 0.005;
        boolean rotationAligned = Math.abs(rotX) < 0.5f && Math.abs(rotZ) < 0.5f;
        boolean morphAligned = morph < 0.01f;

        // All three must hold together; the snap then zeroes the visual values so the placed block
        // matches the entity exactly.
        if (positionAligned && rotationAligned && morphAligned) {
            // Snap to final position
            this.setPos(targetX, this.getY(), targetZ);
            this.entityData.set(DATA_ROTATION_X, 0f);
            this.entityData.set(DATA_ROTATION_Z, 0f);
            this.entityData.set(DATA_MORPH, 0f);
            this.entityData.set(DATA_WOBBLE, 0f);
            phase = PHASE_DONE;
        }

        // Horizontal motion is dropped, because alignment moves by setPos instead.
        motion = new Vec3(0, motion.y + GRAVITY, 0);
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
    }

    private void placeSlimeBlock() {
        // Runs on the server side only.
        if (!level().isClientSide) {
            BlockPos targetPos = this.blockPosition();
            // Tries the entity's own cell and then the one above it; if neither is air, no block
            // is placed.
            if (level().getBlockState(targetPos).isAir()) {
                level().setBlock(targetPos, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                // If target is occupied (shouldn't be), try above
                BlockPos upPos = targetPos.above();
                if (level().getBlockState(upPos).isAir()) {
                    level().setBlock(upPos, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    // Use a bounding box that matches the blocky 1x1x1 shape, not the squished visual
    @Override
    protected AABB makeBoundingBox() {
        // The box is 1 wide, centred on x and z, with its bottom at the entity's y, which matches
        // the +0.5 placement in the constructor.
        double x = getX();
        double y = getY();
        double z = getZ();
        // Full 1x1x1 block bounding box
        return new AABB(x - 0.5, y, z - 0.5, x + 0.5, y + 1.0, z + 0.5);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // CompoundTag getters return zero or false for absent keys, so an entity with no saved
        // data restarts rolling at age 0.
        phase = tag.getInt("Phase");
        distanceTraveled = tag.getFloat("Distance");
        totalDistanceTraveled = tag.getFloat("TotalDistance");
        wobbleTime = tag.getFloat("WobbleTime");
        age = tag.getInt("Age");
        wasInAir = tag.getBoolean("WasInAir");
        lastGroundY = tag.getDouble("LastGroundY");
        if (tag.contains("KickX")) {
            // Y is not saved, so the loaded direction is horizontal.
            kickDirection = new Vec3(tag.getDouble("KickX"), 0, tag.getDouble("KickZ"));
        }
        if (tag.contains("OrigX")) {
            originalPos = new BlockPos(tag.getInt("OrigX"), tag.getInt("OrigY"), tag.getInt("OrigZ"));
        }
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Phase", phase);
        tag.putFloat("Distance", distanceTraveled);
        tag.putFloat("TotalDistance", totalDistanceTraveled);
        tag.putFloat("WobbleTime", wobbleTime);
        tag.putInt("Age", age);
        tag.putBoolean("WasInAir", wasInAir);
        tag.putDouble("LastGroundY", lastGroundY);
        // Always written, so a loaded entity keeps its kick direction, including a zero vector.
        tag.putDouble("KickX", kickDirection.x);
        tag.putDouble("KickZ", kickDirection.z);
        if (originalPos != null) {
            tag.putInt("OrigX", originalPos.getX());
            tag.putInt("OrigY", originalPos.getY());
            tag.putInt("OrigZ", originalPos.getZ());
        }
    }

    /**
     * Lets the entity be targeted and shoved by other entities.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return true; }

    /**
     * Shoves the entity 0.06 along the horizontal line from the player to it and makes that line
     * the new kick direction for boosts and the edge look-ahead. Rolling restarts only past 1
     * block of travel, so an early push just adds speed. The wobble value set here is overwritten
     * in every later phase.
     */
    public void push(Entity entity) {
        if (entity instanceof Player player) {
            Vec3 pushDir = this.position().subtract(player.position());
            pushDir = new Vec3(pushDir.x, 0, pushDir.z).normalize();
            
            Vec3 currentMotion = this.getDeltaMovement();
            this.setDeltaMovement(currentMotion.add(pushDir.scale(PUSH_FORCE * 1.0)));
            
            this.kickDirection = pushDir;
            if (distanceTraveled > 1.0f) {
                distanceTraveled = 0;
                phase = PHASE_ROLLING;
            }
            this.entityData.set(DATA_WOBBLE, 0.3f);
        }
    }

    /**
     * Called when the game reports a player touching this entity, so a player leaning on it pushes
     * it every tick.
     */
    @Override public void playerTouch(Player player) {
        push(player);
    }
}
