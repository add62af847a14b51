/*
 * Listens for each screen's post-init step on the client and returns without changing the screen,
 * whatever its class. A private helper starts incremental thumbnail generation and, when work is
 * reported, opens a progress screen that is handed the title screen.
 */
package com.draritix.objanim.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class TitleThumbButtonInjector {
    private TitleThumbButtonInjector() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        // No button is added to any screen
        Screen s = e.getScreen();
        if (s == null) return;
        String cls = s.getClass().getName();
        if (cls != null && cls.endsWith("TitleScreen")) return;
    }

    private static void openProgressScreen(Screen titleScreen, Button button) {
        try {
            int total = ThumbnailManager.beginIncrementalGeneration();
            // A total of zero or less means nothing to generate, so the current screen stays open.
            if (total <= 0) return;
            Minecraft.getInstance().setScreen(new ThumbnailProgressScreen(titleScreen));
        } catch (Throwable ignored) {}
    }
}
