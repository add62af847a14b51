/*
 * Adds a fixed-size button reading "Surface Collision: Locked" near the top right of any screen
 * whose class name ends in CreateWorldScreen, after that screen initializes. Its handler would
 * enable surface-sculpt collision, but the button is made inactive before it is added.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class SurfaceCollisionWorldCreateToggle {

    private SurfaceCollisionWorldCreateToggle() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (screen == null) {
            return;
        }

        String cls = screen.getClass().getName();
        // The match is by class-name suffix only, so any screen class whose name ends this way
        // qualifies.
        if (cls == null || !cls.endsWith("CreateWorldScreen")) {
            return;
        }

        try {
            int w = 142;
            int h = 20;
            // For a 400-wide screen, x = 400 - 142 - 4 = 254. On screens narrower than 150, x
            // clamps to 4.
            int x = Math.max(4, screen.width - w - 4);
            int y = 28;

            // A one-element array lets the click lambda refer to the button that is still being
            // built.
            final Button[] buttonRef = new Button[1];
            buttonRef[0] = Button.builder(label(), b -> {
                SmoothTerrainConfigManager.setSurfaceSculptCollisionEnabled(true);
                buttonRef[0].setMessage(label());
            })
                    .pos(x, y)
                    .size(w, h)
                    .build();

            // The button is shown locked and cannot be clicked.
            buttonRef[0].active = false;

            event.addListener(buttonRef[0]);
        } catch (Throwable t) {
            // Never break world creation UI.
        }
    }

    private static net.minecraft.network.chat.Component label() {
        return net.minecraft.network.chat.Component.literal("Surface Collision: Locked");
    }
}
