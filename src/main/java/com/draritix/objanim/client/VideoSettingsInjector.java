/*
 * Hooks client screen events to place a 310-pixel-wide slider below the existing widgets of any
 * screen whose class name ends in VideoSettingsScreen, and to save the block render configuration
 * when such a screen closes. The slider maps its 0..1 position onto a distance from 1 to 256,
 * shows that number in its label, and passes each new value to BlockRenderConfigManager. The
 * closing handler then persists it with save(). Failures at each stage are logged at fine level
 * and swallowed, so the settings screen still opens and closes if injection or saving fails.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.BlockRenderConfigManager;

import java.util.logging.Logger;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds a slider to Minecraft Video Settings to control the render distance of
 * block-entity-based OBJ/animation renderers.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class VideoSettingsInjector {
                private static final Logger LOGGER = Logger.getLogger(VideoSettingsInjector.class.getName());

                private VideoSettingsInjector() {
                }

                @SubscribeEvent
                public static void onScreenInit(ScreenEvent.Init.Post e) {
                                Screen s = e.getScreen();
                                if (s == null)
                                                return;

                                String cls = s.getClass().getName();
                                // Matching on the end of the runtime class name, rather than on a
                                // type, means any screen class with that suffix, in any package,
                                // gets the slider.
                                if ((cls != null && cls.endsWith("VideoSettingsScreen"))) {
                                                try {
                                                                // Centres the 310-wide slider. On a 427-pixel-wide
                                                                // screen, left is 213 - 155 = 58, so the slider
                                                                // spans 58 to 368.
                                                                int left = s.width / 2 - 155;
                                                                int maxY = 0;
                                                                // Finds the lowest bottom edge among the widgets the
                                                                // screen's own init already added, so the slider
                                                                // lands below them instead of on top of them.
                                                                for (GuiEventListener ch : s.children()) {
                                                                                if (ch instanceof AbstractWidget aw) {
                                                                                                maxY = Math.max(maxY, aw.getY() + aw.getHeight());
                                                                                }
                                                                }
                                                                // Six pixels under the lowest widget, but never
                                                                // lower than 48 pixels above the bottom edge (a
                                                                // 20-high row plus a 28-pixel margin). With height
                                                                // 240 and maxY 190 the result is min(196, 192) =
                                                                // 192.
                                                                int y = Math.min(maxY + 6, s.height - 28 - 20);
                                                                int w = 310;
                                                                BlockEntityDistanceSlider slider = new BlockEntityDistanceSlider(left, y, w, 20);
                                                                try {
                                                                                // Registering through the event makes the slider a
                                                                                // child of the screen, so it is drawn and receives
                                                                                // input.
                                                                                e.addListener(slider);
                                                                } catch (Exception ex) {
                                                                                LOGGER.fine("Failed to add block entity distance slider: " + ex.getMessage());
                                                                }
                                                } catch (Exception ex) {
                                                                LOGGER.fine("Failed to inject video settings slider: " + ex.getMessage());
                                                }
                                }
                }

                @SubscribeEvent
                public static void onScreenClosing(ScreenEvent.Closing e) {
                                if (e.getScreen() == null)
                                                return;

                                String cls = e.getScreen().getClass().getName();
                                if ((cls != null && cls.endsWith("VideoSettingsScreen"))) {
                                                try {
                                                                // The slider only pushes values through
                                                                // setBlockEntityRenderDistance. Writing them out
                                                                // happens here, once, when the screen closes.
                                                                BlockRenderConfigManager.save();
                                                } catch (Exception ex) {
                                                                LOGGER.fine("Failed to save block render config: " + ex.getMessage());
                                                }
                                }
                }

                /**
                 * Slider whose 0..1 value stands for a render distance from 1 to 256. normalize
                 * and denormalize convert between the two, and both clamp to that range.
                 */
                private static class BlockEntityDistanceSlider extends AbstractSliderButton {
                                BlockEntityDistanceSlider(int x, int y, int w, int h) {
                                                // Starts at the currently configured distance.
                                                // updateMessage is called straight after because the
                                                // label passed to super is empty.
                                                super(x, y, w, h, Component.literal(""),
                                                                                normalize(BlockRenderConfigManager.getBlockEntityRenderDistance()));
                                                updateMessage();
                                }

                                private static double normalize(int dist) {
                                                // Clamps first, so 0 or a negative value gives 0.0
                                                // and anything over 256 gives 1.0. A distance of 64
                                                // gives 63 / 255 ≈ 0.247.
                                                int cl = Math.max(1, Math.min(256, dist));
                                                return (cl - 1) / 255.0;
                                }

                                private static int denormalize(double v) {
                                                // Inverse of normalize with rounding, so a round
                                                // trip returns the same number: 0.247 × 255 ≈ 63,
                                                // plus 1 gives 64. The clamps below bound values
                                                // that fall outside 0..1.
                                                int d = 1 + (int) Math.round(v * 255.0);
                                                if (d < 1)
                                                                d = 1;
                                                if (d > 256)
                                                                d = 256;
                                                return d;
                                }

                                @Override
                                protected void updateMessage() {
                                                int dist = denormalize(this.value);
                                                setMessage(Component.literal("Block entity render distance: " + dist));
                                }

                                @Override
                                protected void applyValue() {
                                                // Runs as the slider moves. If setting the value
                                                // fails, the failure is logged and the slider keeps
                                                // its position.
                                                int dist = denormalize(this.value);
                                                try {
                                                                BlockRenderConfigManager.setBlockEntityRenderDistance(dist);
                                                } catch (Exception ex) {
                                                                LOGGER.fine("Failed to set block entity render distance: " + ex.getMessage());
                                                }
                                }
                }
}
