package com.draritix.objanim.client.combat;

import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.network.DodgeRollPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side source of dodge-roll input, polled once per tick from the Dodge Roll binding.
 *
 * <p>Each press captures the local movement heading at that instant (WASD held = direction) and
 * sends it once, so the roll commits immediately and never waits on a server round trip.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class DodgeInput {

    private DodgeInput() {}

    /** Minimum gap between two dodge packets. */
    private static final long MIN_SEND_GAP_MILLIS = 250L;

    /**
     * Starts at 0, so the first press after launch is never throttled.
     */
    private static long lastSentMillis = 0L;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        KeyMapping key = ClientModBus.DODGE_ROLL;
        if (key == null) {
            return; // client bus has not registered the binding yet
        }
        // Disabled = silent: swallow the edge so a stale press can't fire later when the feature
        // is turned on, but send nothing.
        if (!SmoothTerrainConfigManager.isCombatDodgeEnabled()) {
            while (key.consumeClick()) {
                // drain
            }
            return;
        }
        boolean pressed = false;
        // Several presses queued in one tick collapse into a single roll.
        while (key.consumeClick()) {
            pressed = true; // drain the queue but act on at most one press per tick
        }
        if (!pressed) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The press was already consumed above, so a press made inside a GUI never rolls after the
        // GUI closes.
        if (player == null || mc.screen != null) {
            return; // only roll in gameplay, not inside a GUI/chat
        }
        long now = System.currentTimeMillis();
        // A throttled press is dropped, not deferred. With a 250 ms gap and 50 ms ticks, at most
        // one roll is sent every five ticks.
        if (now - lastSentMillis < MIN_SEND_GAP_MILLIS) {
            return;
        }
        lastSentMillis = now;

        Vec3 heading = movementHeading(player);
        // When no movement key is held the heading is (0, 0), and it is sent as-is.
        DodgeRollPacket.send((float) heading.x, (float) heading.z);
    }

    /**
     * The horizontal unit heading selected by the movement keys, in world space. Computed from the
     * strafe/forward impulses against the player's yaw, so it is relative to where the player
     * faces; (0, 0) if no movement key is held.
     */
    private static Vec3 movementHeading(LocalPlayer player) {
        float forward = player.input.forwardImpulse;
        float strafe = player.input.leftImpulse;
        // Impulses this close to zero count as no movement input.
        if (Math.abs(forward) < 1.0e-4 && Math.abs(strafe) < 1.0e-4) {
            return Vec3.ZERO;
        }
        // Forward-only example: yaw 0 gives (0, 1), i.e. +Z; yaw 90 gives (-1, 0).
        float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        // Vanilla facing vector is (-sin, _, cos); right is (-cos, _, -sin).
        double x = forward * -sin + strafe * cos;
        double z = forward * cos + strafe * sin;
        double length = Math.sqrt(x * x + z * z);
        // Guards the division below against a zero length.
        if (length < 1.0e-6) {
            return Vec3.ZERO;
        }
        // Normalised so a diagonal is no longer than a straight move: forward 1 with strafe 1 has
        // length √2, giving components of about 0.707.
        return new Vec3(x / length, 0.0, z / length);
    }
}
