/*
 * Cancels a client-side left click on a block whenever
 * ContinuousSurfaceSculptHandler.trySculptOnce(true) returns true; otherwise the click goes on
 * unchanged.
 */
package com.draritix.objanim.client.sculpt;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ShovelSculptHandler {
    private ShovelSculptHandler() {
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide() && ContinuousSurfaceSculptHandler.trySculptOnce(true)) {
            event.setCanceled(true);
        }
    }
}
