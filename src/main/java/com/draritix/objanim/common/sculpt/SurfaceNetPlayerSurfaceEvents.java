/*
 * NeoForge game-bus handlers that run per-player surface-net updates each tick and retry a spawn
 * snap after login, respawn or dimension change. Each level tick advances the density field's memo
 * epoch. Each player tick runs the fall, stamina and slope-slide updates, then uses up one retry
 * from a shared pending-snap counter. Login, respawn and dimension change set that counter and try
 * one snap at once, and logout removes it. Large falls and newly started tracking feed the
 * downhill fall state.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SurfaceNetPlayerSurfaceEvents {
    /**
     * Player ticks a spawn snap keeps retrying before it is given up.
     */
    private static final int SPAWN_SNAP_RETRY_TICKS = 40;
    /**
     * Compared against distance times damage multiplier, e.g. a 4-block fall at multiplier 1.0
     * gives 4 > 3 and triggers; 3 blocks does not.
     */
    private static final float FALL_PRONE_DISTANCE = 3.0F;
    /**
     * Maps each player to remaining snap retries; weak keys let an entry go once the player object
     * is no longer referenced.
     */
    private static final Map<Player, Integer> PENDING_SPAWN_SNAPS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SurfaceNetPlayerSurfaceEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Pre event) {
        SurfaceNetDensityField.advanceMemoEpoch();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        SurfaceNetDownhillFallState.tick(event.getEntity());
        SurfaceNetPlayerCollision.tickSurfaceStamina(event.getEntity());
        SurfaceNetPlayerCollision.tickSteepSlopeSlide(event.getEntity());

        Player player = event.getEntity();
        // With a counter of 40, each stationary tick whose snap fails stores one less, and the
        // tick that reads 1 removes it, so there are at most 40 tick attempts. Any movement drops
        // the request at once.
        Integer pending = PENDING_SPAWN_SNAPS.get(player);
        if (pending == null) {
            return;
        }
        boolean activelyMoving = isActivelyMoving(player);
        // Short-circuit: the snap is tried only while the player is still.
        boolean snapped = !activelyMoving
                && SurfaceNetPlayerCollision.snapPlayerToSafeSpawnSurface(player);
        if (activelyMoving || snapped || pending <= 1) {
            PENDING_SPAWN_SNAPS.remove(player);
        } else {
            PENDING_SPAWN_SNAPS.put(player, pending - 1);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Only players count, and a cancelled fall is ignored.
        if (!(event.getEntity() instanceof Player player) || event.isCanceled()) {
            return;
        }
        if (event.getDistance() * event.getDamageMultiplier() > FALL_PRONE_DISTANCE) {
            SurfaceNetDownhillFallState.triggerExternalFall(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        requestSpawnSnap(event.getEntity());
        // The immediate result is ignored, so the next player tick tries the snap again even if
        // this attempt succeeded.
        snapImmediatelyIfStationary(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        requestSpawnSnap(event.getEntity());
        snapImmediatelyIfStationary(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        requestSpawnSnap(event.getEntity());
        snapImmediatelyIfStationary(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_SPAWN_SNAPS.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Send the target's active fall phase to the new tracker right away.
        if (event.getEntity() instanceof ServerPlayer tracker
                && event.getTarget() instanceof Player target) {
            SurfaceNetDownhillFallState.syncActivePhaseTo(tracker, target);
        }
    }

    private static void requestSpawnSnap(Player player) {
        if (player != null) {
            // Overwrites any existing counter, restarting the full retry window.
            PENDING_SPAWN_SNAPS.put(player, SPAWN_SNAP_RETRY_TICKS);
        }
    }

    private static void snapImmediatelyIfStationary(Player player) {
        if (player != null && !isActivelyMoving(player)) {
            SurfaceNetPlayerCollision.snapPlayerToSafeSpawnSurface(player);
        }
    }

    /**
     * Counts as moving on any strafe or forward input above 1.0e-4, a squared horizontal position
     * change over 1.0e-6 (about 0.001 blocks), or a squared horizontal velocity over 1.0e-5 (about
     * 0.003 blocks per tick). Vertical motion never counts.
     */
    private static boolean isActivelyMoving(Player player) {
        double movedX = player.getX() - player.xOld;
        double movedZ = player.getZ() - player.zOld;
        double horizontalVelocity = player.getDeltaMovement().x * player.getDeltaMovement().x
                + player.getDeltaMovement().z * player.getDeltaMovement().z;
        boolean movementInput = Math.abs(player.xxa) > 1.0e-4D
                || Math.abs(player.zza) > 1.0e-4D;
        return movementInput
                || movedX * movedX + movedZ * movedZ > 1.0e-6D
                || horizontalVelocity > 1.0e-5D;
    }
}
