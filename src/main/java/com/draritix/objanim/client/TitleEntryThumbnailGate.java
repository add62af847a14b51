/*
 * Registers a client-only listener for the post-init step of every screen; its body is empty, so
 * no screen is changed.
 */
package com.draritix.objanim.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class TitleEntryThumbnailGate {
    private TitleEntryThumbnailGate() {}

    // No-op listener
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
    }
}
