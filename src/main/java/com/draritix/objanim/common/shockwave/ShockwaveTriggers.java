/*
 * Spawns waves from two game events, a player landing with a mace in hand and an explosion
 * detonating, both on the server only. Each computes a strength from the event and passes it
 * through scaled, which multiplies in the global intensity before ServerShockwaveDispatcher.spawn
 * applies its own enable check.
 */
package com.draritix.objanim.common.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.level.Explosion;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Vanilla gameplay hooks that reuse {@link ServerShockwaveDispatcher}. */
@EventBusSubscriber(modid = "objanim")
public final class ShockwaveTriggers {

    private ShockwaveTriggers() {
    }

    /** Fall distance at which a mace landing starts a wave, and at which it reaches full strength. */
    private static final float MACE_GROUND_MIN_FALL = 3.0f;
    private static final float MACE_GROUND_FULL_FALL = 14.0f;

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // Only players trigger; other mace-holding mobs are ignored.
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Only the main hand counts; a mace in the offhand starts no wave.
        if (!(player.getMainHandItem().getItem() instanceof MaceItem)) {
            return;
        }
        float distance = event.getDistance();
        if (distance < MACE_GROUND_MIN_FALL) {
            return;
        }
        // Quadratic ramp: falling 8.5 blocks gives t = 0.5 and strength 0.35 + 1.15 * 0.25 = 0.64;
        // 14 blocks or more gives 1.5.
        float t = Math.min(1f, (distance - MACE_GROUND_MIN_FALL) / (MACE_GROUND_FULL_FALL - MACE_GROUND_MIN_FALL));
        float strength = 0.35f + 1.15f * t * t;
        ServerShockwaveDispatcher.spawn(level, player.position(), ShockwaveKind.MACE_GROUND, scaled(strength));
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Separate from the global shockwave switch, which spawn checks on its own.
        if (!SmoothTerrainConfigManager.isShockwaveFromExplosionsEnabled()) {
            return;
        }
        Explosion explosion = event.getExplosion();
        Entity source = explosion.getDirectSourceEntity();
        // Explosions whose direct source is a wind charge start no BLAST wave.
        if (source instanceof AbstractWindCharge) {
            return;
        }
        // Radius 4 gives strength 1.0; small radii bottom out at 0.2 (radius 0.5 would give
        // 0.125).
        float strength = Math.max(0.2f, explosion.radius() / 4f);
        ServerShockwaveDispatcher.spawn(level, explosion.center(), ShockwaveKind.BLAST, scaled(strength));
    }

    /** Folds the global shockwave-intensity config into a trigger's computed strength. */
    public static float scaled(float strength) {
        // Intensity 0 yields 0, which Shockwave still clamps up to 0.15.
        return strength * SmoothTerrainConfigManager.getShockwaveIntensity();
    }
}
