package com.draritix.objanim.common.shockwave;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown Shockwave Charge. The expanding wave is spawned server-side at the impact point;
 * this projectile creates no real explosion or block damage of its own.
 */
public class ShockwaveChargeEntity extends ThrowableItemProjectile {

    /** Base wave strength of an impact, before the intensity config is applied. */
    private static final float CHARGE_STRENGTH = 1.35f;

    public ShockwaveChargeEntity(EntityType<? extends ShockwaveChargeEntity> type, Level level) {
        super(type, level);
    }

    public ShockwaveChargeEntity(Level level, LivingEntity thrower) {
        super(ModRegistries.SHOCKWAVE_CHARGE_ENTITY.get(), thrower, level);
    }

    @Override
    protected Item getDefaultItem() {
        return ModRegistries.SHOCKWAVE_CHARGE_ITEM.get();
    }

    @Override
    protected double getDefaultGravity() {
        // Per-tick gravity for the throw arc.
        return 0.015;
    }

    @Override
    protected void onHit(HitResult result) {
        // super runs first so the normal hit handling is kept.
        super.onHit(result);
        // Only the server spawns the wave; spawn broadcasts it, so clients must not spawn their
        // own.
        if (level().isClientSide) {
            return;
        }
        // Spawn at the impact point before the projectile is discarded.
        Vec3 at = result.getLocation();
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, at.x, at.y, at.z, SoundEvents.WIND_CHARGE_BURST.value(),
                    SoundSource.NEUTRAL, 1.4f, 0.65f);
            // Base 1.35 times the intensity config. The result is still clamped to [0.15, 3] in
            // Shockwave.
            ServerShockwaveDispatcher.spawn(serverLevel, at, ShockwaveKind.SHOCKWAVE_CHARGE,
                    ShockwaveTriggers.scaled(CHARGE_STRENGTH));
        }
        // The projectile is removed after any server-side hit.
        discard();
    }
}
