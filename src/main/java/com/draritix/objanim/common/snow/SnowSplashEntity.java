/*
 * Represents a stationary, non-colliding snow mound on a surface, keeping its mass in eighths and
 * a unit surface normal in synchronized entity data. The server sets both through initialize,
 * which clamps the mass, repairs the normal and rebuilds the bounding box. Clients rebuild the
 * same box whenever any of the four values arrives. The box is an axis-aligned envelope of a disk
 * tilted to the normal, sized from SnowMaterialMath.radiusForMass. Damage on the server passes the
 * mass to SnowMaterialHandler.dropSnowMass, plays a sound and removes the entity, and save data
 * round-trips the mass and normal through NBT.
 */
package com.draritix.objanim.common.snow;

import com.draritix.objanim.common.ModRegistries;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A stationary snow mound holding a snow mass. Mass and surface normal are synchronized data, so
 * every client derives the same size and orientation.
 */
public class SnowSplashEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_MASS =
            SynchedEntityData.defineId(SnowSplashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_NORMAL_X =
            SynchedEntityData.defineId(SnowSplashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_NORMAL_Y =
            SynchedEntityData.defineId(SnowSplashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_NORMAL_Z =
            SynchedEntityData.defineId(SnowSplashEntity.class, EntityDataSerializers.FLOAT);

    public SnowSplashEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The entity is an oriented visual shell; its bounding box is rebuilt from the synchronized
        // data and it does not take part in physics.
        this.noPhysics = true;
    }

    public SnowSplashEntity(Level level) {
        this(ModRegistries.SNOW_SPLASH.get(), level);
    }

    /**
     * Sets the position before the synced values, so the box rebuilt at the end is centred on the
     * new position; the mass is clamped to 0..512 and a bad normal becomes straight up.
     */
    public void initialize(Vec3 position, Vec3 surfaceNormal, int materialEighths) {
        Vec3 safeNormal = safeNormal(surfaceNormal);
        setPos(position.x, position.y, position.z);
        this.entityData.set(DATA_MASS, SnowMaterialMath.sanitizeEighths(materialEighths));
        this.entityData.set(DATA_NORMAL_X, (float) safeNormal.x);
        this.entityData.set(DATA_NORMAL_Y, (float) safeNormal.y);
        this.entityData.set(DATA_NORMAL_Z, (float) safeNormal.z);
        refreshDynamicBounds();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults are one snowball of mass and an upward normal, the same fallback that
        // safeNormal uses.
        builder.define(DATA_MASS, SnowMaterialMath.EIGHTHS_PER_SNOWBALL);
        builder.define(DATA_NORMAL_X, 0.0f);
        builder.define(DATA_NORMAL_Y, 1.0f);
        builder.define(DATA_NORMAL_Z, 0.0f);
    }

    public int getMaterialEighths() {
        return SnowMaterialMath.sanitizeEighths(this.entityData.get(DATA_MASS));
    }

    public float getRadius() {
        // Scales the mass radius by 1.55: two eighths give 0.115 * 1.55, about 0.178 blocks, and
        // the 0.58 cap limits the result to about 0.9.
        return Math.max(0.14f, SnowMaterialMath.radiusForMass(getMaterialEighths()) * 1.55f);
    }

    public Vec3 getSurfaceNormal() {
        return safeNormal(new Vec3(
                this.entityData.get(DATA_NORMAL_X),
                this.entityData.get(DATA_NORMAL_Y),
                this.entityData.get(DATA_NORMAL_Z)));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Only the four mass and normal keys trigger a rebuild, so a client that receives new
        // values derives the same box the server computed.
        if (DATA_MASS.equals(accessor)
                || DATA_NORMAL_X.equals(accessor)
                || DATA_NORMAL_Y.equals(accessor)
                || DATA_NORMAL_Z.equals(accessor)) {
            refreshDynamicBounds();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is zeroed every tick, so nothing accumulated from other sources can move the
        // mound.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Removing the splash drops its snow mass instead of destroying it.
        if (this.level().isClientSide) {
            // Clients report the hit as handled but leave the drop and the removal to the server.
            return true;
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            Vec3 normal = getSurfaceNormal();
            SnowMaterialHandler.dropSnowMass(
                    serverLevel, position(), getMaterialEighths(), normal.scale(0.08));
            serverLevel.playSound(null, blockPosition(), SoundEvents.SNOW_BREAK,
                    SoundSource.NEUTRAL, 0.48f, 0.95f + random.nextFloat() * 0.12f);
        }
        discard();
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
        // Dimensions are refreshed first and the oriented box is set afterwards, so the custom
        // extents are the ones left in place.
        refreshDimensions();
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected AABB makeBoundingBox() {
        double radius = getRadius();
        Vec3 normal = getSurfaceNormal();
        // Orientation-aware AABB: a flat disk of radius r with normal n has half-extent
        // r*sqrt(1-n_axis^2) on each axis; the mound height adds |n_axis|*height along the normal.
        double shellTip = Math.max(0.045, radius * 0.31);
        double moundPadding = 0.02;
        // For an upward normal (0,1,0) and radius 0.178, the X and Z extents equal the radius, and
        // Y is shellTip 0.055 plus 0.02, about 0.075; the box is centred on the position, so it
        // reaches equally far below.
        double extentX = radius * Math.sqrt(Math.max(0.0, 1.0 - normal.x * normal.x))
                + Math.abs(normal.x) * (shellTip + moundPadding);
        double extentY = radius * Math.sqrt(Math.max(0.0, 1.0 - normal.y * normal.y))
                + Math.abs(normal.y) * (shellTip + moundPadding);
        double extentZ = radius * Math.sqrt(Math.max(0.0, 1.0 - normal.z * normal.z))
                + Math.abs(normal.z) * (shellTip + moundPadding);
        return new AABB(getX() - extentX, getY() - extentY, getZ() - extentZ,
                getX() + extentX, getY() + extentY, getZ() + extentZ);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        Vec3 normal = new Vec3(
                tag.getDouble("NormalX"), tag.getDouble("NormalY"), tag.getDouble("NormalZ"));
        // Uses the position already loaded for this entity; missing keys read as 0, so the normal
        // falls back to straight up and the mass to 0.
        initialize(position(), normal, tag.getInt("SnowMassEighths"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        Vec3 normal = getSurfaceNormal();
        tag.putInt("SnowMassEighths", getMaterialEighths());
        tag.putDouble("NormalX", normal.x);
        tag.putDouble("NormalY", normal.y);
        tag.putDouble("NormalZ", normal.z);
    }

    private static Vec3 safeNormal(Vec3 normal) {
        if (normal == null
                || !Double.isFinite(normal.x)
                || !Double.isFinite(normal.y)
                || !Double.isFinite(normal.z)
                || normal.lengthSqr() < 1.0e-8) {
            // Null, non-finite or near-zero normals, with length under 0.0001, become straight up,
            // so normalize never works on a zero vector.
            return new Vec3(0.0, 1.0, 0.0);
        }
        return normal.normalize();
    }
}
