package com.draritix.objanim.client.combat;

import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.network.BladeClashPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side source of clash input, polled from the Blade Clash binding each tick.
 *
 * <p>A tap within {@link #TAP_MAX_MILLIS} is a clash commit; as soon as the hold passes that
 * threshold it becomes a guard hold, re-asserted periodically so the server's guard flag tracks a
 * held key rather than a single press edge.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class ClashInput {

    private ClashInput() {}

    /** A press released before this is a clash commit; beyond it, it is a guard hold. */
    private static final long TAP_MAX_MILLIS = 200L;

    /** How often a held key re-asserts the guard. */
    private static final long GUARD_REFRESH_MILLIS = 200L;

    /** Minimum gap between two clash packets. */
    private static final long CLASH_MIN_GAP_MILLIS = 1_200L;

    /**
     * Edge state carried across ticks. keyWasDown holds last tick's gated state, so if the key
     * stops being usable mid-hold, the next tick reads it as a release.
     */
    private static boolean keyWasDown = false;
    private static long pressedAtMillis = 0L;
    private static long lastGuardSentMillis = 0L;
    private static long lastClashSentMillis = 0L;

    /** Whether this press has graduated into a guard hold, so release only sends when it must. */
    private static boolean guardActive = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        KeyMapping key = ClientModBus.BLADE_CLASH;
        if (key == null) {
            return; // client bus has not registered the binding yet
        }

        Minecraft mc = Minecraft.getInstance();
        boolean usable = mc.player != null
            && mc.screen == null
            && SmoothTerrainConfigManager.isCombatClashEnabled();

        // The click queue is emptied every tick and the held state is read from isDown; a queued
        // click only stands in for a tap that was pressed and released between two ticks.
        boolean clicked = false;
        while (key.consumeClick()) {
            clicked = true;
            // Drain the edge queue so it can never burst once the feature re-enables; while disabled
            // the held state is deliberately zeroed instead, so a press taken in chat/menu is inert.
        }
        // Gated by usability. Opening a screen or disabling the feature while the key is held ends
        // the press: a short press sends CLASH and an active guard sends GUARD_RELEASE.
        boolean down = usable && key.isDown();
        long now = System.currentTimeMillis();

        final boolean pressEdge = down && !keyWasDown;
        if (pressEdge) {
            pressedAtMillis = now;
        }

        // With 50 ms ticks, a hold that starts at t=0 sends GUARD_HOLD at about 200, 400, 600 ms
        // and so on.
        if (down) {
            // Held: graduate to a guard hold once it is no longer a plausible tap.
            if (now - pressedAtMillis >= TAP_MAX_MILLIS && now - lastGuardSentMillis >= GUARD_REFRESH_MILLIS) {
                lastGuardSentMillis = now;
                guardActive = true;
                BladeClashPacket.send(BladeClashPacket.Action.GUARD_HOLD);
                ClashPose.onGuardHeld();
            }
        } else if (keyWasDown) {
            // Released: a short press is a clash commit; releasing a guard hold drops the stance.
            boolean wasTap = (now - pressedAtMillis) < TAP_MAX_MILLIS;
            // A tap never has guardActive set, because a press must be held 200 ms to graduate. So
            // a tap inside the 1200 ms gap sends nothing at all.
            if (wasTap && now - lastClashSentMillis >= CLASH_MIN_GAP_MILLIS) {
                lastClashSentMillis = now;
                BladeClashPacket.send(BladeClashPacket.Action.CLASH);
                ClashPose.onLocalCommit();
            } else if (guardActive) {
                BladeClashPacket.send(BladeClashPacket.Action.GUARD_RELEASE);
                ClashPose.onGuardReleased();
            }
            // Cleared on every release so the next press starts as a possible tap.
            guardActive = false;
        } else if (usable && clicked && now - lastClashSentMillis >= CLASH_MIN_GAP_MILLIS) {
            // Pressed and released between ticks: isDown never saw it, so it is a tap.
            lastClashSentMillis = now;
            BladeClashPacket.send(BladeClashPacket.Action.CLASH);
            ClashPose.onLocalCommit();
        }

        keyWasDown = down;
    }
}
