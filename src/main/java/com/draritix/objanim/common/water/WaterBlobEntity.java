/*
 * Simulates a short-lived water blob on the server and mirrors its look to clients. Each server
 * tick takes the current velocity and adds gravity, which is reduced on walls. It then steers by
 * flocking with nearby blobs and by repulsion from living entities, and applies a landing bounce,
 * wall sliding or ground flow with friction before clamping and moving. Wobble, squish and build
 * progress decay every server tick and are pushed into synced data, which clients read through the
 * getters while advancing only the tumble rotation themselves. The horizontal flow direction is
 * set through initializeFlow or setFlowDirection; while it stays zero, ground steering, bounce
 * boost and forward cohesion add nothing.
 */
package com.draritix.objanim.common.water;

import com.draritix.objanim.common.ModRegistries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Traveling water blob with wobbly physics.
 *
 * Features:
 * - Continuous gravity-based flow with natural acceleration
 * - Boid flocking for cohesive movement
 * - Impact wobble on landing, collision, and hitting surfaces
 * - Wall flow support
 * - Entity displacement with wobble response
 */
public class WaterBlobEntity extends Entity {

    // ═══════════════════════════════════════════════════════════════════
    // SYNCED DATA (client-server)
    // ═══════════════════════════════════════════════════════════════════

    private static final EntityDataAccessor<Float> DATA_SIZE =
        SynchedEntityData.defineId(WaterBlobEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Wobble intensity, phase, squish and build progress are written only by the server in
     * tickWobblePhysics and read on clients through the getters below; size is written by setSize.
     */
    private static final EntityDataAccessor<Float> DATA_WOBBLE_INTENSITY =
        SynchedEntityData.defineId(WaterBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WOBBLE_PHASE =
        SynchedEntityData.defineId(WaterBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SQUISH =
        SynchedEntityData.defineId(WaterBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BUILD_PROGRESS =
        SynchedEntityData.defineId(WaterBlobEntity.class, EntityDataSerializers.FLOAT);

    // ═══════════════════════════════════════════════════════════════════
    // PHYSICS & MOVEMENT CONSTANTS
    // ═══════════════════════════════════════════════════════════════════

    private static final float GRAVITY = -0.055f;
    /**
     * Target horizontal ground speed in blocks per tick; on the ground the velocity moves 30% of
     * the way toward flowDirection times 0.09 each tick.
     */
    private static final float FLOW_SPEED = 0.09f;
    private static final float FRICTION = 0.9f;
    /**
     * With no other input, an airborne horizontal speed of 0.1 becomes 0.0985 the next tick, while
     * on the ground FRICTION turns it into 0.09.
     */
    private static final float AIR_FRICTION = 0.985f;
    /**
     * Rebound vertical speed is the impact speed times 0.35, so landing at 0.4 bounces up at 0.14
     * and each later bounce is smaller again.
     */
    private static final float BOUNCE = 0.35f;
    private static final float FORWARD_BOUNCE = 0.6f;     // Forward momentum on bounce
    /**
     * Multiplied by 10 when applied, so a velocity component of 0.05 turns the blob by 11 degrees
     * per tick.
     */
    private static final float ROTATION_SPEED = 22.0f;

    // Wall flow — stick to walls and slide down
    private static final float WALL_STICK = 0.15f;        // Wall attraction
    /**
     * Fastest downward speed allowed while sliding on a wall, enforced in applyWallFlow.
     */
    private static final float WALL_FLOW_SPEED = 0.07f;

    // Boid flocking constants
    private static final float COHESION_RADIUS = 3.0f;
    /**
     * Smaller than the minimum blob half-width of 0.22, so separation acts only when two blob
     * centres almost coincide.
     */
    private static final float SEPARATION_RADIUS = 0.12f;
    private static final float COHESION_STRENGTH = 0.05f;
    private static final float SEPARATION_STRENGTH = 0.02f;
    private static final float ALIGNMENT_STRENGTH = 0.06f;
    /**
     * Scales each neighbour's pull by how far ahead of this blob it lies along flowDirection.
     */
    private static final float FORWARD_PULL = 0.03f;

    // Entity interaction
    private static final float ENTITY_REPEL_RADIUS = 1.2f;
    /**
     * Push strength falls linearly from 0.3 when the centres meet to 0 at ENTITY_REPEL_RADIUS.
     */
    private static final float ENTITY_REPEL_STRENGTH = 0.3f;

    // Wobble physics
    private static final float WOBBLE_DECAY = 0.91f;
    private static final float WOBBLE_FREQUENCY = 0.4f;
    /**
     * Upper bound for impact wobble; wall flow keeps intensity at no more than 30% of it.
     */
    private static final float MAX_WOBBLE = 0.28f;
    private static final int BUILD_DURATION_TICKS = 8;
    /**
     * 0.125 per server tick, so build progress goes from 0 to 1 in 8 ticks.
     */
    private static final float BUILD_SPEED = 1.0f / BUILD_DURATION_TICKS;

    // ═══════════════════════════════════════════════════════════════════
    // MOVEMENT STATE
    // ═══════════════════════════════════════════════════════════════════

    private Vec3 flowDirection = Vec3.ZERO;
    /**
     * Counts ground ticks on which both the block ahead and the block below it were air, not
     * blocks travelled; compared with MAX_FLOW_DISTANCE for removal.
     */
    private int flowDistance = 0;
    private static final int MAX_FLOW_DISTANCE = 8;

    // Ground state and vertical speed carried over from the previous server tick
    private boolean onGroundLastTick = false;
    /**
     * Vertical velocity handed to move on the previous tick; used as the impact speed when the
     * blob lands.
     */
    private double lastMoveY = 0;

    // Wall state
    private boolean onWall = false;
    private Vec3 wallNormal = Vec3.ZERO;
    /**
     * Consecutive airborne ticks on a wall; reset to 0 on any other tick, and drives the periodic
     * wall wobble.
     */
    private int wallFlowTicks = 0;

    // Visual rotation (for tumbling when moving)
    private float rotationX = 0f;
    private float rotationY = 0f;
    private float rotationZ = 0f;
    private float prevRotationX = 0f;
    /**
     * Previous-tick rotations, kept so renderers can interpolate between ticks.
     */
    private float prevRotationZ = 0f;

    // ═══════════════════════════════════════════════════════════════════
    // WOBBLE PHYSICS STATE
    // ═══════════════════════════════════════════════════════════════════

    private float wobbleIntensity = 0f;
    private float wobblePhase = 0f;
    private float squishY = 0f;
    private Vec3 lastImpactDir = Vec3.ZERO;

    // Spawn animation — unique random phase so blobs start at different
    // points in their bob cycle regardless of how many spawn at once
    private float spawnPhaseOffset = 0f;
    /**
     * Runs from 0 to 1 on the server and is synced for the spawn animation.
     */
    private float buildProgress = 0f;

    // ═══════════════════════════════════════════════════════════════════
    // LIFETIME & STATE
    // ═══════════════════════════════════════════════════════════════════

    private int age = 0;
    /**
     * Lifetime in ticks; age grows on both sides but only the server discards the blob.
     */
    private static final int MAX_AGE = 40;

    // Partner pairing
    private int partnerID = -1;
    /**
     * Counts landings faster than 0.08; ground removal needs more than three.
     */
    private int bounceCount = 0;  // How many times we've bounced (wear out eventually)

    // ═══════════════════════════════════════════════════════════════════
    // CONSTRUCTORS
    // ═══════════════════════════════════════════════════════════════════

    public WaterBlobEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        // Random start angle in [0, 6.28) radians, about one full cycle; wobblePhase starts there
        // so blobs spawned together do not pulse in step.
        this.spawnPhaseOffset = level.random.nextFloat() * 6.28f;
        this.wobblePhase = this.spawnPhaseOffset;
    }

    public WaterBlobEntity(Level level, double x, double y, double z, float size) {
        // Uses the registered blob type; the size passes through setSize and is clamped.
        this(ModRegistries.WATER_BLOB.get(), level);
        this.setPos(x, y, z);
        this.setSize(size);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default size, inside the 0.22 to 0.5 range that setSize enforces.
        builder.define(DATA_SIZE, 0.35f);
        builder.define(DATA_WOBBLE_INTENSITY, 0f);
        builder.define(DATA_WOBBLE_PHASE, 0f);
        builder.define(DATA_SQUISH, 0f);
        builder.define(DATA_BUILD_PROGRESS, 0f);
    }

    // ═══════════════════════════════════════════════════════════════════
    // SIZE ACCESSORS
    // ═══════════════════════════════════════════════════════════════════

    public void setSize(float size) {
        // Clamps to [0.22, 0.5], so 0.6 becomes 0.5 and 0.1 becomes 0.22; makeBoundingBox reads
        // this value for the collision box.
        this.entityData.set(DATA_SIZE, Math.max(0.22f,
                Math.min(0.5f, size)));
    }

    public float getBlobSize() {
        return this.entityData.get(DATA_SIZE);
    }

    public float getWobbleIntensity() {
        return this.entityData.get(DATA_WOBBLE_INTENSITY);
    }

    public float getWobblePhase() {
        return this.entityData.get(DATA_WOBBLE_PHASE);
    }

    public float getSquish() {
        return this.entityData.get(DATA_SQUISH);
    }

    public float getBuildProgress() {
        return this.entityData.get(DATA_BUILD_PROGRESS);
    }

    public float getRotationX(float partialTick) {
        // Linear blend between ticks: prev 10, current 20 and partialTick 0.5 give 15.
        return prevRotationX + (rotationX - prevRotationX) * partialTick;
    }

    public float getRotationZ(float partialTick) {
        return prevRotationZ + (rotationZ - prevRotationZ) * partialTick;
    }

    public float getSpawnPhaseOffset() {
        return spawnPhaseOffset;
    }

    public void setFlowDirection(Vec3 dir) {
        // Drops the vertical part and normalises; a purely vertical input gives Vec3's zero
        // vector, which turns off flow steering.
        this.flowDirection = new Vec3(dir.x, 0, dir.z).normalize();
    }

    public Vec3 getFlowDirection() {
        return flowDirection;
    }

    public void setPartner(int entityId) {
        // Stored and saved with the entity; the shown code reads it nowhere else.
        this.partnerID = entityId;
    }

    // ═══════════════════════════════════════════════════════════════════
    // MAIN TICK — ALL PHYSICS RUNS IN COMMON, GUARDED BY isClientSide
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void tick() {
        // Entity housekeeping runs before this blob's own logic, and age advances on both client
        // and server.
        super.tick();
        age++;

        // Copied before any change this tick so getRotationX and getRotationZ interpolate across
        // exactly one tick.
        prevRotationX = rotationX;
        prevRotationZ = rotationZ;

        // Client: only advance visual rotation, physics is server-derived
        if (this.level().isClientSide) {
            // Clients advance only the visual rotation and take position, velocity and wobble from
            // the server.
            tickClientWobble();
            return;
        }

        // ── Server-side physics ──

        if (age > MAX_AGE) {
            // Because age is checked after incrementing, the blob is removed on its 41st server
            // tick.
            discard();
            return;
        }

        Vec3 vel = getDeltaMovement();
        // Ground state as read on the previous tick, before that tick moved.
        boolean wasOnGround = onGroundLastTick;
        boolean wasOnWall = onWall;

        // Check if touching a wall (horizontal neighbour)
        checkWallContact();

        // ═══ APPLY GRAVITY ═══
        if (onWall) {
            // On walls: reduced gravity so water slides down
            vel = vel.add(0, GRAVITY * 0.4f, 0);
        } else {
            // Full gravity in air and on floor
            vel = vel.add(0, GRAVITY, 0);
        }

        // ═══ BOID FLOCKING ═══
        vel = applyBoidBehavior(vel);

        // ═══ ENTITY INTERACTION ═══
        vel = applyEntityRepulsion(vel);

        // ═══ BOUNCE PHYSICS (only when landing on actual ground) ═══
        // onGround() is true when the entity is physically resting on a block
        // (i.e., last move had vertical collision downward).
        boolean onGround = onGround();
        // Saved before the bounce logic so the next tick can detect a fresh landing.
        onGroundLastTick = onGround;
        // A landing from air always wobbles, with squish based on the previous vertical speed.
        if (onGround && !wasOnGround) {
            // Landing after a fall at -0.3 gives impact 0.3, a bounce of 0.105 upward and a
            // forward boost of 0.18 along the flow.
            float impactSpeed = (float) Math.abs(lastMoveY);
            triggerImpactWobble(impactSpeed, new Vec3(0, -1, 0));

            // Landings at 0.08 or slower only wobble and do not bounce, so repeated bouncing dies
            // out.
            if (impactSpeed > 0.08f) {
                bounceCount++;

                // new_y = old_y * BOUNCE ensures geometric decay to 0.
                float bounceY = impactSpeed * BOUNCE;

                // Forward boost from impact, proportional to impact speed
                float forwardBoost = FORWARD_BOUNCE * impactSpeed;

                // A zero flowDirection gives no boost, and the rebound keeps 80% of the lateral
                // speed.
                Vec3 forwardVel = flowDirection.scale(forwardBoost);
                vel = new Vec3(
                    vel.x * 0.80 + forwardVel.x,  // Retain some lateral
                    bounceY,                        // Guaranteed decay: after N bounces, ~impact * BOUNCE^N → 0
                    vel.z * 0.80 + forwardVel.z
                );
            }
        }

        // ═══ WALL FLOW ═══
        if (onWall && !onGround) {
            // checkWallContact returns early on the ground, so onWall is already false for a
            // grounded blob; this branch runs only in the air.
            vel = applyWallFlow(vel);
            wallFlowTicks++;
        } else {
            // Any tick spent on the ground or off a wall restarts the wall wobble cadence.
            wallFlowTicks = 0;
        }

        // ═══ HORIZONTAL MOVEMENT ═══
        if (onGround) {
            // Blend horizontal velocity toward the flow target
            if (flowDirection.lengthSqr() > 0.01) {
                // Blending 30% per tick with 70% carried over approaches 0.09 along the flow
                // within a few ticks.
                double targetVx = flowDirection.x * FLOW_SPEED;
                double targetVz = flowDirection.z * FLOW_SPEED;
                // Blend rather than replace: keep 70% of current momentum
                vel = new Vec3(
                    vel.x * 0.7 + targetVx * 0.3,
                    vel.y,
                    vel.z * 0.7 + targetVz * 0.3
                );
            }

            // The block ahead is picked from the dominant axis of flowDirection, so a diagonal
            // flow checks only one neighbour.
            BlockPos aheadPos = blockPosition().relative(getFlowDirectionAsDirection());
            BlockPos aheadBelow = aheadPos.below();

            // When the ground drops away ahead, the blob is pushed 0.04 further along the flow so
            // it tips over the edge, and the counter grows.
            if (this.level().getBlockState(aheadPos).isAir() &&
                this.level().getBlockState(aheadBelow).isAir()) {
                vel = vel.add(flowDirection.scale(0.04));
                flowDistance++;
            }

            // Surface nudges are added before friction, so they are also damped by 10% this tick.
            vel = adjustForSurface(vel);
            vel = new Vec3(vel.x * FRICTION, vel.y, vel.z * FRICTION);

            // Removal needs both many ticks at drop edges and more than three real bounces.
            if (flowDistance > MAX_FLOW_DISTANCE && bounceCount > 3) {
                discard();
                return;
            }
        } else if (!onWall) {
            // In air: gradual drag (don't flatten momentum as aggressively)
            vel = new Vec3(vel.x * AIR_FRICTION, vel.y, vel.z * AIR_FRICTION);
        }

        // ═══ VISUAL ROTATION ═══
        float horizSpeed = (float) vel.horizontalDistance();
        // Rotation is driven by horizontal velocity: z motion turns about x, and x motion turns
        // about z with the opposite sign.
        if (horizSpeed > 0.001f) {
            rotationX += (float) vel.z * ROTATION_SPEED * 10f;
            rotationZ -= (float) vel.x * ROTATION_SPEED * 10f;

            // Each rotation is pulled back by one full turn when it passes ±360 so it stays
            // bounded.
            if (rotationX > 360f) rotationX -= 360f;
            if (rotationX < -360f) rotationX += 360f;
            if (rotationZ > 360f) rotationZ -= 360f;
            if (rotationZ < -360f) rotationZ += 360f;
        }

        // ═══ WOBBLE PHYSICS ═══
        tickWobblePhysics();

        // Safety clamp
        if (vel.lengthSqr() > 0.5) {
            // A squared length above 0.5 means a speed above about 0.707; it is rescaled to 0.7,
            // so (0.6, -0.6, 0), about 0.85, becomes about (0.49, -0.49, 0).
            vel = vel.normalize().scale(0.7);
        }

        // The clamped velocity is stored before moving so the next tick and clients start from it.
        setDeltaMovement(vel);
        lastMoveY = vel.y;

        // Vanilla movement resolves block collisions and updates onGround and horizontalCollision
        // for the next tick.
        move(MoverType.SELF, vel);

        // Collision wobble (horizontal in-air bumps only —
        // ground/wall impacts are handled in the bounce section above)
        if (this.horizontalCollision && !onWall) {
            // The velocity handed to move is used, not the velocity left after the collision.
            Vec3 wallBounce = new Vec3(vel.x, 0, vel.z);
            if (wallBounce.lengthSqr() > 0.01) {
                float impactSpeed = (float) wallBounce.length();
                // Strength is 2.5 times the horizontal speed, so 0.1 gives 0.25, which adds 0.175
                // to the wobble up to the 0.28 cap; the direction points back out of the wall.
                triggerImpactWobble(impactSpeed * 2.5f, wallBounce.normalize().scale(-1));
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // WALL FLOW — Water sticks to adjacent walls and flows along them
    // ═══════════════════════════════════════════════════════════════════

    private void checkWallContact() {
        // Cleared each tick, so wall contact lasts only while a solid neighbour remains.
        onWall = false;
        wallNormal = Vec3.ZERO;

        // A grounded blob never counts as being on a wall.
        if (onGround()) return;

        // The first solid neighbour in the horizontal plane's iteration order decides the wall;
        // the rest are skipped.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos checkPos = blockPosition().relative(dir);
            BlockState adjState = this.level().getBlockState(checkPos);

            if (adjState.isSolidRender(this.level(), checkPos)) {
                onWall = true;
                // The normal points from the wall toward the blob, opposite the step taken to
                // reach the wall block.
                wallNormal = new Vec3(dir.getStepX(), 0, dir.getStepZ()).scale(-1);
                break;
            }
        }
    }

    /**
     * Subtracting the outward normal pulls the blob 0.15 toward the wall each tick.
     */
    private Vec3 applyWallFlow(Vec3 vel) {
        // Stick to wall
        vel = vel.add(wallNormal.scale(-WALL_STICK));

        // Gravity constrained: slides down the wall
        double constrainedGravity = Math.max(vel.y, -WALL_FLOW_SPEED);
        // Horizontal speed keeps 70% per tick, and falling speed is capped at 0.07, so -0.2
        // becomes -0.07 while upward speed is left alone.
        vel = new Vec3(vel.x * 0.7, constrainedGravity, vel.z * 0.7);

        // Slight wobble
        Vec3 wallTangent = new Vec3(-wallNormal.z, 0, wallNormal.x);
        // A sideways sway along the wall with amplitude 0.01, offset per blob by its spawn phase.
        float wobbleAmount = (float) Math.sin(age * 0.2f + spawnPhaseOffset) * 0.01f;
        vel = vel.add(wallTangent.scale(wobbleAmount));

        // Wall wobble effect
        if (wallFlowTicks % 10 == 0) {
            // Runs on the first wall tick and every tenth one after it, adding 0.02 up to 0.084;
            // an intensity already above 0.084 is set down to 0.084.
            wobbleIntensity = Math.min(MAX_WOBBLE * 0.3f, wobbleIntensity + 0.02f);
        }

        return vel;
    }

    // ═══════════════════════════════════════════════════════════════════
    // CLIENT-SIDE WOBBLE (for smooth rendering between packets)
    // ═══════════════════════════════════════════════════════════════════

    private void tickClientWobble() {
        // On client, synced data provides wobble phase/intensity.
        // We just advance rotation for smooth rendering.
        Vec3 vel = getDeltaMovement();
        // Uses the synced velocity, so client rotation follows the server motion without its own
        // physics.
        float horizSpeed = (float) vel.horizontalDistance();
        if (horizSpeed > 0.001f) {
            rotationX += (float) vel.z * ROTATION_SPEED * 10f;
            rotationZ -= (float) vel.x * ROTATION_SPEED * 10f;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // WOBBLE PHYSICS
    // ═══════════════════════════════════════════════════════════════════

    private void tickWobblePhysics() {
        // Phase advances 0.4 radians per tick, and intensity keeps 91% per tick, so 0.28 falls to
        // about 0.11 after ten ticks.
        wobblePhase += WOBBLE_FREQUENCY;
        wobbleIntensity *= WOBBLE_DECAY;
        squishY *= 0.87f;

        // Build progress only rises and stops at 1.
        if (buildProgress < 1.0f) {
            buildProgress = Math.min(1.0f, buildProgress + BUILD_SPEED);
        }

        // Written every server tick so clients always render the current wobble, squish and build
        // progress.
        entityData.set(DATA_WOBBLE_INTENSITY, wobbleIntensity);
        entityData.set(DATA_WOBBLE_PHASE, wobblePhase);
        entityData.set(DATA_SQUISH, squishY);
        entityData.set(DATA_BUILD_PROGRESS, buildProgress);
    }

    /**
     * Impact: blob gets displaced and wobbles.
     */
    private void triggerImpactWobble(float impactStrength, Vec3 impactDir) {
        // Intensity adds up to the 0.28 cap, while squish is replaced up to 0.35; an impact of 0.3
        // adds 0.21 intensity and sets squish to 0.18.
        wobbleIntensity = Math.min(MAX_WOBBLE, wobbleIntensity + impactStrength * 0.7f);
        squishY = Math.min(0.35f, impactStrength * 0.6f);
        lastImpactDir = impactDir;
    }

    // ═══════════════════════════════════════════════════════════════════
    // BOID FLOCKING — COHESION, SEPARATION, ALIGNMENT
    // ═══════════════════════════════════════════════════════════════════

    private Vec3 applyBoidBehavior(Vec3 vel) {
        // The search region is a box grown by 3 blocks, so its corners reach past COHESION_RADIUS;
        // the distance checks below trim it back to a sphere.
        List<WaterBlobEntity> nearby = this.level().getEntitiesOfClass(
            WaterBlobEntity.class,
            this.getBoundingBox().inflate(COHESION_RADIUS),
            e -> e != this && e.isAlive()
        );

        // With no neighbours the velocity is returned unchanged.
        if (nearby.isEmpty()) return vel;

        Vec3 cohesion = Vec3.ZERO;
        Vec3 separation = Vec3.ZERO;
        Vec3 alignment = Vec3.ZERO;
        Vec3 forwardCohesion = Vec3.ZERO;

        int cohesionCount = 0;
        int separationCount = 0;

        for (WaterBlobEntity other : nearby) {
            Vec3 toOther = other.position().subtract(this.position());
            double dist = toOther.length();

            // Weight grows as blobs get closer, as 1/(dist+0.1), and the 0.01 floor avoids
            // normalising a near-zero vector.
            if (dist < SEPARATION_RADIUS && dist > 0.01) {
                separation = separation.subtract(toOther.normalize().scale(1.0 / (dist + 0.1)));
                separationCount++;
            }

            if (dist < COHESION_RADIUS) {
                // Positions are summed here and averaged below to find the local centre.
                cohesion = cohesion.add(other.position());
                cohesionCount++;

                // The projection on the flow is positive only for blobs ahead; one 2 blocks
                // straight ahead pulls with 2 × 0.03 = 0.06 toward it.
                double aheadness = toOther.dot(flowDirection);
                if (aheadness > 0) {
                    forwardCohesion = forwardCohesion.add(
                        toOther.normalize().scale(aheadness * FORWARD_PULL)
                    );
                }
            }

            // Every neighbour in the box counts toward alignment, even those beyond the cohesion
            // radius.
            alignment = alignment.add(other.getDeltaMovement());
        }

        if (cohesionCount > 0) {
            // A centre 1 block east adds 0.05 east to the velocity.
            cohesion = cohesion.scale(1.0 / cohesionCount);
            Vec3 toCenterOfMass = cohesion.subtract(this.position());
            vel = vel.add(toCenterOfMass.scale(COHESION_STRENGTH));
        }

        if (separationCount > 0) {
            // The averaged push is scaled by 0.02.
            separation = separation.scale(1.0 / separationCount);
            vel = vel.add(separation.scale(SEPARATION_STRENGTH));
        }

        if (!nearby.isEmpty()) {
            // Steers 6% of the way toward the neighbours' mean velocity.
            alignment = alignment.scale(1.0 / nearby.size());
            Vec3 alignDiff = alignment.subtract(this.getDeltaMovement());
            vel = vel.add(alignDiff.scale(ALIGNMENT_STRENGTH));
        }

        // Forward pull is summed, not averaged, so it grows with the number of blobs ahead.
        vel = vel.add(forwardCohesion);
        return vel;
    }

    // ═══════════════════════════════════════════════════════════════════
    // ENTITY INTERACTION
    // ═══════════════════════════════════════════════════════════════════

    private Vec3 applyEntityRepulsion(Vec3 vel) {
        // Only living entities in a box grown by 1.2 blocks are considered.
        List<Entity> entities = this.level().getEntities(
            this,
            this.getBoundingBox().inflate(ENTITY_REPEL_RADIUS),
            e -> e instanceof LivingEntity && e.isAlive()
        );

        for (Entity entity : entities) {
            Vec3 awayFromEntity = entity.position().subtract(this.position());
            double dist = awayFromEntity.length();

            // Centres closer than 0.1 are skipped, which also avoids normalising a near-zero
            // vector.
            if (dist < ENTITY_REPEL_RADIUS && dist > 0.1) {
                // Negating the vector toward the entity gives a push away from it.
                Vec3 repel = awayFromEntity.normalize().scale(-1);
                // At distance 0.6 the factor is 0.5, adding 0.15 away from the entity.
                double strength = (ENTITY_REPEL_RADIUS - dist) / ENTITY_REPEL_RADIUS;
                vel = vel.add(repel.scale(ENTITY_REPEL_STRENGTH * strength));

                // Collision impact wobble
                if (dist < 0.7) {
                    // Wobble strength is how far inside 0.7 the entity is, so 0.4 gives 0.3.
                    triggerImpactWobble((float)(0.7 - dist), repel);
                }
            }
        }

        return vel;
    }

    // ═══════════════════════════════════════════════════════════════════
    // SURFACE ADJUSTMENT
    // ═══════════════════════════════════════════════════════════════════

    private Vec3 adjustForSurface(Vec3 vel) {
        // Only runs while the block below is not air; the checks look at the floor block's four
        // horizontal neighbours.
        BlockPos below = blockPosition().below();
        BlockState belowState = this.level().getBlockState(below);

        if (!belowState.isAir()) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos adjacent = below.relative(dir);
                BlockState adjState = this.level().getBlockState(adjacent);
                BlockState aboveAdj = this.level().getBlockState(adjacent.above());

                if (adjState.isAir()) {
                    BlockPos lowerAdj = adjacent.below();
                    // An air neighbour at floor level with a solid block beneath it is a one-block
                    // drop; when the flow points that way (dot above 0.2), it adds (dx × 0.025,
                    // -0.0075, dz × 0.025).
                    if (this.level().getBlockState(lowerAdj).isSolidRender(this.level(), lowerAdj)) {
                        // Slope — blend slightly down
                        Vec3 slopeDown = new Vec3(dir.getStepX(), -0.3, dir.getStepZ());
                        double alignment = flowDirection.dot(new Vec3(dir.getStepX(), 0, dir.getStepZ()));
                        if (alignment > 0.2) {
                            vel = vel.add(slopeDown.scale(0.025));
                        }
                    }
                }

                // A floor-level neighbour that is not air and has air above it adds 0.06 upward
                // when the flow points toward it (dot above 0.4).
                if (!adjState.isAir() && aboveAdj.isAir()) {
                    // Obstacle — gentle lift
                    Vec3 toObstacle = new Vec3(dir.getStepX(), 0, dir.getStepZ());
                    double alignment = flowDirection.dot(toObstacle);
                    if (alignment > 0.4) {
                        vel = vel.add(0, 0.06, 0);
                    }
                }
            }
        }

        return vel;
    }

    private Direction getFlowDirectionAsDirection() {
        // The dominant axis wins, and ties go to the z axis, so (0.6, 0, 0.8) gives SOUTH and a
        // zero flow gives NORTH.
        if (Math.abs(flowDirection.x) > Math.abs(flowDirection.z)) {
            return flowDirection.x > 0 ? Direction.EAST : Direction.WEST;
        } else {
            return flowDirection.z > 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    public void initializeFlow(Vec3 direction, float initialSpeed) {
        // Resets the drop-edge counter and gives a starting velocity along the flow; a speed of
        // 0.08 with flow east gives (0.08, 0, 0).
        this.flowDirection = new Vec3(direction.x, 0, direction.z).normalize();
        this.flowDistance = 0;
        this.setDeltaMovement(flowDirection.scale(initialSpeed));
    }

    @Override
    protected AABB makeBoundingBox() {
        // The box is 2 × size wide and deep and 2 × size tall from the feet, so size 0.35 gives a
        // 0.7 cube.
        float sz = getBlobSize();
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        return new AABB(x - sz, y, z - sz, x + sz, y + sz * 2, z + sz);
    }

    @Override
    public boolean isPickable() {
        // Player ray picking does not select the blob.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities can push the blob.
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        // Fluid currents move the blob.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only if present, so a missing key leaves the constructor's value.
        if (tag.contains("Age")) age = tag.getInt("Age");
        if (tag.contains("Size")) setSize(tag.getFloat("Size"));
        // The saved flow is used as stored, since it was normalised when it was set.
        if (tag.contains("FlowX")) this.flowDirection = new Vec3(
            tag.getDouble("FlowX"), 0, tag.getDouble("FlowZ")
        );
        if (tag.contains("Partner")) partnerID = tag.getInt("Partner");
        if (tag.contains("PhaseOffset")) spawnPhaseOffset = tag.getFloat("PhaseOffset");
        if (tag.contains("RotX")) rotationX = tag.getFloat("RotX");
        if (tag.contains("RotZ")) rotationZ = tag.getFloat("RotZ");
        if (tag.contains("Bounces")) bounceCount = tag.getInt("Bounces");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes the same keys that readAdditionalSaveData looks for.
        tag.putInt("Age", age);
        tag.putFloat("Size", getBlobSize());
        tag.putDouble("FlowX", this.flowDirection.x);
        tag.putDouble("FlowZ", this.flowDirection.z);
        tag.putInt("Partner", partnerID);
        tag.putFloat("PhaseOffset", spawnPhaseOffset);
        tag.putFloat("RotX", rotationX);
        tag.putFloat("RotZ", rotationZ);
        tag.putInt("Bounces", bounceCount);
    }
}
