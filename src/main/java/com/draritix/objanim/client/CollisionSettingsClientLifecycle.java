/*
 * Listens on the game bus, where client logout events are posted, and resets the collision
 * settings snapshot received from the server when the player disconnects.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.config.CollisionSettings;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Clears the server's collision settings snapshot when the client logs out. */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class CollisionSettingsClientLifecycle {
    /**
     * The constructor is private because the class holds only a static handler.
     */
    private CollisionSettingsClientLifecycle() {
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CollisionSettings.clearServerSnapshot();
    }
}
