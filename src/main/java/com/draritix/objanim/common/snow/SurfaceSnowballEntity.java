/*
 * A snowball entity that moves through three synced phases: flying under gravity, rolling over
 * snow, and settled at rest. tick() counts age, turns an old ball into items on the server, then
 * runs the method for the current phase. Each phase uses Verlet integration, so the velocity is
 * implied as position minus previousPosition. Every branch that moves the ball also resets
 * previousPosition so that implied velocity stays correct. Rolling looks for snow below, breaks or
 * slides on steep walls, and on the server gathers material into the synced mass. On both sides,
 * the mass sets the radius, the bounding box and the roll angles used for rendering.
 */
package com.draritix.objanim.common.snow;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SurfaceSnowballEntity extends Entity {
    public static final int PHASE_FLYING = 0;
    public static final int PHASE_ROLLING = 1;
    public static final int PHASE_SETTLED = 2;
    /**
     * Snow mass in eighths, which is the unit passed to SnowMaterialMath; it defaults to 2 and is
     * sanitized on every read and write.
     */
    private static final EntityDataAccessor<Integer> DATA_MASS = SynchedEntityData.defineId(SurfaceSnowballEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(SurfaceSnowballEntity.class, EntityDataSerializers.INT);
    /**
     * Accumulated roll angles in degrees, one per world axis, always wrapped into [-180, 180] by
     * updateRoll.
     */
    private static final EntityDataAccessor<Float> DATA_ROLL_X = SynchedEntityData.defineId(SurfaceSnowballEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROLL_Y = SynchedEntityData.defineId(SurfaceSnowballEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROLL_Z = SynchedEntityData.defineId(SurfaceSnowballEntity.class, EntityDataSerializers.FLOAT);
/**
 * Per-tick acceleration; rolling uses only its component along the surface plane.
 */
private static final Vec3 GRAVITY = new Vec3(0.0, -0.035, 0.0);
private static final double AIR_DAMPING = 0.985;
private static final double SNOW_DAMPING = 0.955;
private static final double MAX_SPEED = 1.65;
/**
 * Squared per-tick speed below which the ball counts as still, about 0.0067 blocks per tick.
 */
private static final double SETTLE_SPEED_SQR = 0.00004500;
/**
 * A settled ball starts rolling again only when the squared downhill pull exceeds this. That is
 * stricter than the 1.8e-5 used to settle, so a ball near the limit does not flip between phases
 * every tick.
 */
private static final double ROLL_WAKE_ACCEL_SQR = 0.00002200;
/**
 * Hit normals with a y component below this are treated as walls; flatter hits are ignored by the
 * wall logic.
 */
private static final double WALL_NORMAL_Y = 0.62;
private static final int SETTLE_TICKS = 28;
private static final int GATHER_INTERVAL = 3;
private static final int MAX_ROLL_SUPPORT_STEPS = 4;
/**
 * 6000 ticks, or 300 seconds at 20 ticks per second.
 */
private static final int MAX_AGE = 20 * 300;
private Vec3 previousPosition = Vec3.ZERO;
private boolean verletInitialized;
private Vec3 supportNormal = new Vec3(0.0, 1.0, 0.0);
/**
 * MIN_VALUE as a start value makes the first support block count as a new owner for gathering.
 */
private long lastGatherOwner = Long.MIN_VALUE;
private int gatherCooldown;
/**
 * Distance rolled since the last successful gather; once it reaches the gather threshold, a gather
 * can happen without changing owner.
 */
private double gatherDistance;
private int stillTicks;
private int age;
    public SurfaceSnowballEntity(EntityType<?> type, Level level) {
        // All movement goes through setPos after this class's own surface probes and raycasts.
        super(type, level);this.noPhysics = true;
    }

    public SurfaceSnowballEntity(Level level) {
        this(ModRegistries.SURFACE_SNOWBALL.get(), level);
    }
public void launchFrom(Player thrower) {
    // With the thrower still and looking level, velocity is (1.45, 0, 0) along the look direction.
    // The spawn point is 0.36 ahead of the eyes and dropped by a quarter of the radius.
    Vec3 look = thrower.getViewVector(1.0F).normalize();
    float radius = this.getRadius();
    Vec3 spawn = thrower.getEyePosition().add(look.scale(0.36)).add(0.0, -radius * 0.25, 0.0);
    // 32% of the thrower's own motion carries into the throw.
    Vec3 inherited = thrower.getDeltaMovement().scale(0.32);
    Vec3 velocity = look.scale(1.45).add(inherited);
    this.setPos(spawn.x, spawn.y, spawn.z);
    // Verlet integration derives velocity from the previous position.
    this.previousPosition = spawn.subtract(velocity);
    this.verletInitialized = true;
    this.setDeltaMovement(velocity);
    // Flight caps this at MAX_SPEED 1.65, so a running throw can be clamped on its first tick.
    this.setPhase(PHASE_FLYING);
}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(DATA_MASS, 2);
        data.define(DATA_PHASE, PHASE_FLYING);
        data.define(DATA_ROLL_X, 0.0F);
        data.define(DATA_ROLL_Y, 0.0F);
        data.define(DATA_ROLL_Z, 0.0F);
    }

    public int getMaterialEighths() {
        return SnowMaterialMath.sanitizeEighths(this.entityData.get(DATA_MASS));
    }

    public float getRadius() {
        return SnowMaterialMath.radiusForMass(this.getMaterialEighths());
    }

    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    public float getRollX() {
        return this.entityData.get(DATA_ROLL_X);
    }

    public float getRollY() {
        return this.entityData.get(DATA_ROLL_Y);
    }

    public float getRollZ() {
        return this.entityData.get(DATA_ROLL_Z);
    }

    /**
     * Clamps the phase to 0..2, so saved or out-of-range values always map to a valid phase.
     */
    private void setPhase(int phase) {
        this.entityData.set(DATA_PHASE, Math.max(PHASE_FLYING, Math.min(PHASE_SETTLED, phase)));
    }

    private void setMaterialEighths(int eighths) {
        // The bounds refresh at once here; clients refresh in onSyncedDataUpdated when the synced
        // mass arrives.
        this.entityData.set(DATA_MASS, SnowMaterialMath.sanitizeEighths(eighths));
        this.refreshDynamicBounds();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_MASS.equals(key)) this.refreshDynamicBounds();
    }

    @Override
    public void tick() {
        super.tick();
        this.age++;
        // Seeds the Verlet state from deltaMovement when the entity was not launched through
        // launchFrom, or when loaded Prev values were not finite. This keeps the motion it already
        // had.
        if (!this.verletInitialized || !finite(this.previousPosition)) {
            this.previousPosition = this.position().subtract(this.getDeltaMovement());
            this.verletInitialized = true;
        }
        // Only the server expires the ball; clients still count age but wait for the removal.
        if (!this.level().isClientSide && this.age > MAX_AGE) {
            this.dropAsItems(this.getDeltaMovement().scale(0.25));
            return;
        }
        // The default branch covers PHASE_FLYING.
        switch (this.getPhase()) {
            case PHASE_ROLLING -> this.tickRolling();
            case PHASE_SETTLED -> this.tickSettled();
            default -> this.tickFlying();
        }
    }
private void tickFlying() {
    Vec3 current = this.position();
    // Verlet step with gravity and air damping.
    Vec3 proposed = vec(SnowballPhysicsMath.integrateVerlet(vector(current), vector(this.previousPosition), vector(GRAVITY), AIR_DAMPING));
    // The displacement, not the position, is clamped to MAX_SPEED and then added back to current.
    proposed = vec(SnowballPhysicsMath.limit(vector(proposed).subtract(vector(current)), MAX_SPEED).add(vector(current)));
    Vec3 delta = proposed.subtract(current);
    double distance = delta.length();
    // A step under 1e-8 blocks clears the implied velocity, so the ball hangs in place rather than
    // creeping.
    if (distance < 1.0e-8) {
        this.previousPosition = current;
        this.setDeltaMovement(Vec3.ZERO);
        return;
    }
    float radius = this.getRadius();
    SnowSurfaceProbe.Contact snowHit = SnowSurfaceProbe.intersectSegment(this.level(), current, proposed, radius);
    // The terrain ray is extended by the radius, so it reports surfaces the ball's edge reaches
    // before its centre does.
    SurfaceNetCollisionCache.RayHit terrainHit = SurfaceNetCollisionCache.raycast(this.level(), current, delta, distance + radius, -1.0);
    // Landing on snow starts rolling; hitting bare terrain first splashes the ball.
    boolean snowFirst = snowHit != null && (terrainHit == null || snowHit.distanceAlongSegment() <= terrainHit.distance() + radius * 0.5);
    // Snow wins ties up to half a radius past the terrain hit. For example, with radius 0.2, snow
    // at 1.1 and terrain at 1.0 gives 1.1 <= 1.1, so the ball starts rolling.
    if (snowFirst) {
        Vec3 velocity = current.subtract(this.previousPosition);
        Vec3 normal = safeNormal(snowHit.normal());
        // The centre sits radius plus 0.003 off the snow along the normal, so the next downward
        // probe starts just above the surface.
        Vec3 settled = snowHit.surfacePosition().add(normal.scale(radius + 0.003));
        // Only the tangential part of the incoming velocity survives, scaled to 78%; the normal
        // part is lost on landing.
        Vec3 rollVelocity = projectTangent(velocity, normal).scale(0.78);
        this.previousPosition = settled.subtract(rollVelocity);
        this.supportNormal = normal;
        this.setPos(settled.x, settled.y, settled.z);
        this.setDeltaMovement(rollVelocity);
        this.setPhase(PHASE_ROLLING);
        this.stillTicks = 0;
        this.updateRoll(rollVelocity, radius, normal);
        return;
    }
    if (terrainHit != null) {
        Vec3 velocity = current.subtract(this.previousPosition);
        // The splash is spawned only on the server; both sides discard the ball.
        if (!this.level().isClientSide && this.level() instanceof ServerLevel level) {
            this.spawnSplash(level, terrainHit.position(), terrainHit.normal(), velocity);
        }
        this.discard();
        return;
    }
    // In free flight, the old position becomes the Verlet history and the raw step is exposed as
    // deltaMovement.
    this.previousPosition = current;
    this.setPos(proposed.x, proposed.y, proposed.z);
    this.setDeltaMovement(delta);
    this.updateRoll(delta, radius, new Vec3(0.0, 1.0, 0.0));
}
private void tickRolling() {
    Vec3 current = this.position();
    float radius = this.getRadius();
    // The probe starts radius plus 0.35 above the centre and searches 1.75 down.
    SnowSurfaceProbe.Contact support = SnowSurfaceProbe.findBelow(this.level(), current.x, current.y + radius + 0.35, current.z, 1.75);
    if (support == null) {
        // previousPosition is kept, so flight continues with the current implied velocity.
        this.setPhase(PHASE_FLYING);
        this.stillTicks = 0;
        return;
    }

    Vec3 normal = safeNormal(support.normal());
    // The downhill pull is gravity projected onto the support plane; on flat ground it is zero.
    Vec3 downhill = projectTangent(GRAVITY, normal);
    Vec3 proposedCentre = vec(SnowballPhysicsMath.integrateVerlet(vector(current), vector(this.previousPosition), vector(downhill), SNOW_DAMPING));
    Vec3 tangent = projectTangent(proposedCentre.subtract(current), normal);
    // The rolling step is capped at 0.62 blocks per tick.
    tangent = vec(SnowballPhysicsMath.limit(vector(tangent), 0.62));
    double speed = tangent.length();
    if (speed > 1.0e-8) {
        // Heavier balls lose less speed to rolling resistance.
        double relativeMass = Math.max(1.0, this.getMaterialEighths() / 2.0);
        // For example, 16 eighths gives relative mass 8 and cube root 2, so resistance is 0.0019.
        // Masses of 2 eighths or less all use 0.0038.
        double resistance = 0.0038 / Math.cbrt(relativeMass);
        double remainingSpeed = SnowballPhysicsMath.rollingResistance(speed, resistance);
        // If resistance uses up the whole speed, the step becomes zero instead of reversing.
        tangent = remainingSpeed > 0.0 ? tangent.scale(remainingSpeed / speed) : Vec3.ZERO;
    }

    double distance = tangent.length();
    if (distance > 1.0e-6) {
        // The ray starts 0.02 off the surface along the normal so it does not report the support
        // itself. It reaches 0.8 radius past the step.
        SurfaceNetCollisionCache.RayHit wall = SurfaceNetCollisionCache.raycast(this.level(), current.add(normal.scale(0.02)), tangent, distance + radius * 0.80, -1.0);
        // It only counts as a wall when the surface is steep and the ball moves into it with a dot
        // product below -0.2; glancing contacts fall through to normal rolling.
        if (wall != null && wall.normal().y < WALL_NORMAL_Y && tangent.normalize().dot(wall.normal()) < -0.20) {
            Vec3 wallNormal = safeNormal(wall.normal());
            double impactSpeed = SnowballPhysicsMath.normalImpactSpeed(vector(tangent), vector(wallNormal));
            if (impactSpeed >= SnowMaterialMath.breakImpactSpeed(this.getMaterialEighths())) {
                // The server turns the ball into items that bounce back off the wall; the client
                // just discards it.
                if (!this.level().isClientSide) this.dropAsItems(tangent.scale(-0.18).add(0.0, 0.08, 0.0));
                else this.discard();
                return;
            }
            Vec3 hitCentre = wall.position().add(wallNormal.scale(radius + 0.004));
            // The leftover motion slides along both the wall and the support plane at 32% of the
            // step.
            Vec3 slide = projectTangent(projectTangent(tangent, wallNormal), normal).scale(0.32);
            this.setPos(hitCentre.x, hitCentre.y, hitCentre.z);
            this.setDeltaMovement(slide);
            this.supportNormal = normal;
            this.updateRoll(slide, radius, normal);
            // A slide this slow settles at once with stillTicks preset, skipping the usual 28-tick
            // wait.
            if (slide.lengthSqr() < SETTLE_SPEED_SQR) {
                this.previousPosition = hitCentre;
                this.setPhase(PHASE_SETTLED);
                this.stillTicks = SETTLE_TICKS;
            } else {
                this.previousPosition = hitCentre.subtract(slide);
                this.stillTicks = 0;
            }
            return;
        }
    }

    Vec3 candidateCentre = current.add(tangent);
    SnowSurfaceProbe.Contact below = this.findSupportedRollingPath(current, candidateCentre, radius);
    // No snow along the path: the ball falls off an edge. It keeps its step as the implied Verlet
    // velocity.
    if (below == null) {
        this.previousPosition = current;
        this.setPos(candidateCentre.x, candidateCentre.y, candidateCentre.z);
        this.setDeltaMovement(tangent.add(GRAVITY));
        this.setPhase(PHASE_FLYING);
        this.stillTicks = 0;
        return;
    }

    Vec3 belowNormal = safeNormal(below.normal());
    Vec3 settled = below.surfacePosition().add(belowNormal.scale(radius + 0.003));
    // The velocity is the actual move, including the snap onto the surface, projected onto the new
    // plane. Vertical snapping therefore does not build up into a bounce.
    Vec3 contactVelocity = projectTangent(settled.subtract(current), belowNormal);
    this.previousPosition = settled.subtract(contactVelocity);
    this.supportNormal = belowNormal;
    this.setPos(settled.x, settled.y, settled.z);
    this.setDeltaMovement(contactVelocity);
    this.updateRoll(contactVelocity, radius, belowNormal);

    // Gathering changes the world and the synced mass, so it runs only on the server.
    if (!this.level().isClientSide && this.level() instanceof ServerLevel level) {
        this.gatherCooldown = Math.max(0, this.gatherCooldown - 1);
        this.gatherDistance += contactVelocity.length();
        long owner = below.topOwner().asLong();
        // For example, radius 0.5 gives a threshold of 1.075 blocks; small balls use at least
        // 0.34.
        double threshold = Math.max(0.34, this.getRadius() * 2.15);
        boolean newOwner = owner != this.lastGatherOwner;
        // A gather needs the cooldown to have expired, plus either a new support block or enough
        // distance rolled. The mass is capped at 512 eighths.
        if (this.gatherCooldown == 0 && (newOwner || this.gatherDistance >= threshold) && this.getMaterialEighths() < 512) {
            float beforeRadius = this.getRadius();
            int gathered = SnowMaterialHandler.gatherOneEighth(level, below.topOwner(), below.hitU(), below.hitV());
            // The owner and the cooldown update even when nothing was gathered, so the same block
            // is not retried every tick.
            this.lastGatherOwner = owner;
            this.gatherCooldown = GATHER_INTERVAL;
            if (gathered > 0) {
                this.setMaterialEighths(this.getMaterialEighths() + gathered);
                // Only the threshold is subtracted, so any extra distance counts toward the next
                // gather.
                this.gatherDistance = Math.max(0.0, this.gatherDistance - threshold);
                float afterRadius = this.getRadius();
                // Re-seat the grown ball on the surface so it does not sink into the snow.
                SnowSurfaceProbe.Contact grownSupport = SnowSurfaceProbe.findBelow(this.level(), settled.x, settled.y + afterRadius + 0.65, settled.z, 2.35);
                if (grownSupport != null) {
                    belowNormal = safeNormal(grownSupport.normal());
                    settled = grownSupport.surfacePosition().add(belowNormal.scale(afterRadius + 0.003));
                } else {
                    // Without a surface below, the centre is pushed out along the old normal by
                    // the growth in radius.
                    settled = settled.add(belowNormal.scale(afterRadius - beforeRadius));
                }
                // The velocity is re-projected because the normal may have changed after
                // re-seating.
                contactVelocity = projectTangent(contactVelocity, belowNormal);
                this.previousPosition = settled.subtract(contactVelocity);
                this.supportNormal = belowNormal;
                this.setPos(settled.x, settled.y, settled.z);
                this.setDeltaMovement(contactVelocity);
                level.playSound(null, this.blockPosition(), SoundEvents.SNOW_STEP, SoundSource.NEUTRAL, 0.18F, 0.82F + this.random.nextFloat() * 0.14F);
            } else if (newOwner) {
                // A failed gather on a new block caps the stored distance at half the threshold,
                // delaying the next attempt.
                this.gatherDistance = Math.min(this.gatherDistance, threshold * 0.5);
            }
        }
    }

    // Settling needs 28 ticks in a row of both slow motion and a nearly flat slope; any faster
    // tick resets the count.
    if (contactVelocity.lengthSqr() < SETTLE_SPEED_SQR && downhill.lengthSqr() < 1.8e-5) {
        this.stillTicks++;
        if (this.stillTicks >= SETTLE_TICKS) {
            this.setPhase(PHASE_SETTLED);
            this.previousPosition = settled;
            this.setDeltaMovement(Vec3.ZERO);
        }
    } else {
        this.stillTicks = 0;
    }
}
private void tickSettled() {
    float radius = this.getRadius();
    // The ball is re-seated every tick, so a settled ball follows the snow if it changes under it.
    SnowSurfaceProbe.Contact support = SnowSurfaceProbe.findBelow(this.level(), this.getX(), this.getY() + radius + 0.40, this.getZ(), 1.60);
    if (support == null) {
        // The implied velocity is zero, so the ball drops from rest under gravity.
        this.previousPosition = this.position();
        this.setPhase(PHASE_FLYING);
        return;
    }
    Vec3 normal = safeNormal(support.normal());
    Vec3 settled = support.surfacePosition().add(normal.scale(radius + 0.003));
    Vec3 downhill = projectTangent(GRAVITY, normal);
    this.supportNormal = normal;
    this.setPos(settled.x, settled.y, settled.z);
    if (downhill.lengthSqr() > ROLL_WAKE_ACCEL_SQR) {
        // The ball wakes with 72% of the downhill pull as its first rolling step.
        Vec3 wakeVelocity = downhill.scale(0.72);
        this.previousPosition = settled.subtract(wakeVelocity);
        this.setDeltaMovement(wakeVelocity);
        this.setPhase(PHASE_ROLLING);
        this.stillTicks = 0;
    } else {
        this.previousPosition = settled;
        this.setDeltaMovement(Vec3.ZERO);
    }
}
private SnowSurfaceProbe.Contact findSupportedRollingPath(Vec3 previousCentre, Vec3 candidateCentre, float radius) {
    Vec3 delta = candidateCentre.subtract(previousCentre);
    double distance = delta.length();
    double sampleDistance = Math.max(0.18, radius * 1.25);
    // Samples are evenly spaced, at most MAX_ROLL_SUPPORT_STEPS. For example, distance 0.5 with
    // radius 0.2 gives a spacing of 0.25, so there are 2 samples at halfway and at the end.
    int samples = Math.max(1, Math.min(MAX_ROLL_SUPPORT_STEPS, (int) Math.ceil(distance / sampleDistance)));
    SnowSurfaceProbe.Contact last = null;
    for (int sample = 1; sample <= samples; sample++) {
        double fraction = (double) sample / (double) samples;
        Vec3 point = previousCentre.add(delta.scale(fraction));
        last = SnowSurfaceProbe.findBelow(this.level(), point.x, point.y + radius + 0.65, point.z, 2.15);
        // Any gap along the path stops the search, so the ball cannot roll across a hole narrower
        // than one step.
        if (last == null) return null;
    }
    // This is the contact under the candidate centre, because the last sample is at fraction 1.
    return last;
}
private void updateRoll(Vec3 tangentVelocity, float radius, Vec3 surfaceNormal) {
    double distance = tangentVelocity.length();
    double safeRadius = Math.max(0.04, radius);
    // The negated comparison also returns early for a NaN distance.
    if (!(distance > 1.0e-8)) return;
    Vec3 direction = tangentVelocity.scale(1.0 / distance);
    // The axis is normal × direction, perpendicular to the motion within the surface. It is zero
    // when moving along the normal, such as falling straight down in flight.
    Vec3 axis = safeNormal(surfaceNormal).cross(direction);
    if (axis.lengthSqr() < 1.0e-10) return;
    axis = axis.normalize();
    // Rolling without slipping turns distance / radius radians. For example, 0.1 blocks at radius
    // 0.25 is 0.4 rad, about 22.9 degrees. The 0.04 radius floor limits the spin of tiny balls.
    float degrees = (float) Math.toDegrees(distance / safeRadius);
    this.entityData.set(DATA_ROLL_X, wrapDegrees(this.getRollX() + (float) axis.x * degrees));
    this.entityData.set(DATA_ROLL_Y, wrapDegrees(this.getRollY() + (float) axis.y * degrees));
    this.entityData.set(DATA_ROLL_Z, wrapDegrees(this.getRollZ() + (float) axis.z * degrees));
}

    private static float wrapDegrees(float degrees) {
        if (!Float.isFinite(degrees)) return 0.0F;
        // Java % keeps the sign, so for example 190 becomes -170, and -540 becomes -180 and is
        // kept.
        float wrapped = degrees % 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        else if (wrapped > 180.0F) wrapped -= 360.0F;
        return wrapped;
    }

    private void spawnSplash(ServerLevel level, Vec3 position, Vec3 normal, Vec3 velocity) {
        SnowSplashEntity splash = new SnowSplashEntity(level);
        // The splash sits 0.012 off the surface along the normal and receives the ball's mass.
        splash.initialize(position.add(safeNormal(normal).scale(0.012)), safeNormal(normal), this.getMaterialEighths());
        level.addFreshEntity(splash);
        level.playSound(null, BlockPos.containing(position), SoundEvents.SNOW_BREAK, SoundSource.NEUTRAL, 0.55F, 0.88F + this.random.nextFloat() * 0.14F);
    }

    private void dropAsItems(Vec3 velocity) {
        // Items and sound appear only on the server; the ball is discarded on either side.
        if (this.level() instanceof ServerLevel level) {
            SnowMaterialHandler.dropSnowMass(level, this.position(), this.getMaterialEighths(), velocity);
            this.level().playSound(null, this.blockPosition(), SoundEvents.SNOW_BREAK, SoundSource.NEUTRAL, 0.60F, 0.90F + this.random.nextFloat() * 0.12F);
        }
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients report the hit as handled without acting; the server drops the mass.
        if (this.level().isClientSide) return true;
        // Items fly away from the attacker at 0.12 plus 0.08 upward; with no attacker they only
        // pop up.
        Vec3 impulse = source.getEntity() == null
                ? new Vec3(0.0, 0.08, 0.0)
                : this.position().subtract(source.getEntity().position()).normalize().scale(0.12).add(0.0, 0.08, 0.0);
        this.dropAsItems(impulse);
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    private void refreshDynamicBounds() {
        this.refreshDimensions();
        // The radius-sized box is set after refreshDimensions so it matches the current mass.
        this.setBoundingBox(this.makeBoundingBox());
    }

    @Override
    protected AABB makeBoundingBox() {
        // A cube of side twice the radius, centred on the position, so the entity position is the
        // sphere centre.
        double radius = this.getRadius();
        return new AABB(this.getX() - radius, this.getY() - radius, this.getZ() - radius, this.getX() + radius, this.getY() + radius, this.getZ() + radius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Absent keys read as zero; mass and phase then go through the same sanitizing setters as
        // live updates.
        this.setMaterialEighths(tag.getInt("SnowMassEighths"));
        this.setPhase(tag.getInt("SnowPhase"));
        this.previousPosition = new Vec3(tag.getDouble("PrevX"), tag.getDouble("PrevY"), tag.getDouble("PrevZ"));
        // Non-finite saved history makes tick reseed it from deltaMovement.
        this.verletInitialized = finite(this.previousPosition);
        // A missing or zero saved normal falls back to straight up.
        this.supportNormal = safeNormal(new Vec3(tag.getDouble("NormalX"), tag.getDouble("NormalY"), tag.getDouble("NormalZ")));
        this.lastGatherOwner = tag.getLong("LastGatherOwner");
        this.gatherCooldown = tag.getInt("GatherCooldown");
        this.gatherDistance = Math.max(0.0, tag.getDouble("GatherDistance"));
        this.stillTicks = tag.getInt("StillTicks");
        this.age = tag.getInt("Age");
        this.entityData.set(DATA_ROLL_X, tag.getFloat("RollX"));
        this.entityData.set(DATA_ROLL_Y, tag.getFloat("RollY"));
        this.entityData.set(DATA_ROLL_Z, tag.getFloat("RollZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Keys match readAdditionalSaveData one for one; renaming one on only one side loses that
        // value on reload.
        tag.putInt("SnowMassEighths", this.getMaterialEighths());
        tag.putInt("SnowPhase", this.getPhase());
        tag.putDouble("PrevX", this.previousPosition.x);
        tag.putDouble("PrevY", this.previousPosition.y);
        tag.putDouble("PrevZ", this.previousPosition.z);
        tag.putDouble("NormalX", this.supportNormal.x);
        tag.putDouble("NormalY", this.supportNormal.y);
        tag.putDouble("NormalZ", this.supportNormal.z);
        tag.putLong("LastGatherOwner", this.lastGatherOwner);
        tag.putInt("GatherCooldown", this.gatherCooldown);
        tag.putDouble("GatherDistance", this.gatherDistance);
        tag.putInt("StillTicks", this.stillTicks);
        tag.putInt("Age", this.age);
        tag.putFloat("RollX", this.getRollX());
        tag.putFloat("RollY", this.getRollY());
        tag.putFloat("RollZ", this.getRollZ());
    }

    private static Vec3 projectTangent(Vec3 vector, Vec3 normal) {
        return vec(SnowballPhysicsMath.projectOntoTangent(vector(vector), vector(normal)));
    }

    /**
     * Converts to the physics helper's own vector type; vec converts the result back.
     */
    private static SnowballPhysicsMath.Vector vector(Vec3 value) {
        return new SnowballPhysicsMath.Vector(value.x, value.y, value.z);
    }

    private static Vec3 vec(SnowballPhysicsMath.Vector value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static Vec3 safeNormal(Vec3 normal) {
        // Non-finite or near-zero normals become straight up, so the projections and offsets
        // always get a unit vector.
        if (!finite(normal) || normal.lengthSqr() < 1.0e-8) return new Vec3(0.0, 1.0, 0.0);
        return normal.normalize();
    }

    private static boolean finite(Vec3 value) {
        // Treats null as not finite, so callers need no separate null check.
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
