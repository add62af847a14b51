/*
 * Feeds SurfaceDiagnosticApi from the client game event bus while that API reports itself active.
 * On each render frame and client tick it measures the time since the previous one and records a
 * timed event when the gap reaches a threshold. Each client tick it also records one text sample
 * of the local player's position, velocity and collision state, if the API tracks that player. The
 * timing fields reset whenever recording is inactive, so the first frame or tick after activation
 * only sets a baseline.
 */
package com.draritix.objanim.client.diagnostic;

import com.draritix.objanim.api.SurfaceDiagnosticApi;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Client-side frame, tick and player samples for the surface diagnostic recorder. */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class SurfaceDiagnosticClientEvents {
    private static final long SLOW_FRAME_NANOS = 30_000_000L; // below 33.3 FPS
    private static final long SLOW_TICK_NANOS = 75_000_000L; // below 13.3 TPS
    /**
     * A value of zero means there is no baseline yet, and the next event only stores the current
     * time.
     */
    private static long previousFrameNanos;
    private static long previousTickNanos;
    /**
     * Long.MIN_VALUE marks that no player sample has been taken since recording became active.
     */
    private static long lastPlayerSampleTick = Long.MIN_VALUE;

    private SurfaceDiagnosticClientEvents() {}

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        if (!SurfaceDiagnosticApi.isActive()) {
            previousFrameNanos = 0L;
            return;
        }
        long now = System.nanoTime();
        long previous = previousFrameNanos;
        previousFrameNanos = now;
        // Skipping the first frame keeps a pause that happened before activation from being
        // reported as a long frame.
        if (previous == 0L) return;
        long delta = now - previous;
        // Frames 40 ms apart give a delta of 40,000,000, which is at least 30,000,000, so an event
        // is recorded; frames 16.7 ms apart record nothing.
        if (delta >= SLOW_FRAME_NANOS) {
            SurfaceDiagnosticApi.timedEvent("frame",
                    "long_frame", 0L, delta, "thresholdNs=" + SLOW_FRAME_NANOS);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!SurfaceDiagnosticApi.isActive()) {
            previousTickNanos = 0L;
            lastPlayerSampleTick = Long.MIN_VALUE;
            return;
        }
        long now = System.nanoTime();
        long previous = previousTickNanos;
        previousTickNanos = now;
        // The tick timing is recorded before the player checks, so it still runs when no player or
        // level exists.
        if (previous != 0L && now - previous >= SLOW_TICK_NANOS) {
            SurfaceDiagnosticApi.timedEvent("client_tick",
                    "long_tick", 0L, now - previous, "thresholdNs=" + SLOW_TICK_NANOS);
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.level == null) return;
        if (!SurfaceDiagnosticApi.tracks(player.getUUID())) return;
        // The level's game time keys the sample, not the wall clock.
        long localTick = minecraft.level.getGameTime();
        // At most one player sample per game tick.
        if (localTick == lastPlayerSampleTick) return;
        lastPlayerSampleTick = localTick;
        Vec3 velocity = player.getDeltaMovement();
        // The payload is semicolon-separated key=value text, with comma-separated vector
        // components.
        SurfaceDiagnosticApi.event("player", "client_tick", 0L,
                "tick=" + localTick
                        + ";pos=" + player.getX() + "," + player.getY() + "," + player.getZ()
                        + ";vel=" + velocity.x + "," + velocity.y + "," + velocity.z
                        + ";onGround=" + player.onGround()
                        + ";sprint=" + player.isSprinting()
                        + ";movementSpeed=" + player.getAttributeValue(Attributes.MOVEMENT_SPEED)
                        + ";pose=" + player.getPose()
                        + ";horizontalCollision=" + player.horizontalCollision
                        + ";verticalCollision=" + player.verticalCollision
                        + ";fallDistance=" + player.fallDistance);
    }
}
