/*
 * Draws a panel with a progress bar and a done/total count over each screen after it renders,
 * while a ThumbnailManager job runs and GUI thumbnails are enabled. ThumbnailProgressScreen is
 * skipped because it draws its own bar. It only reads progress and never advances the job.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.UnifiedConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws a small progress bar as overlay while thumbnails are generated in background.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class ThumbnailProgressOverlay {

    private ThumbnailProgressOverlay() {}

    /** Renders a thumbnail generation progress panel near the top of any open screen. */
    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post e) {
        try {
            // Only draw when thumbnails are enabled
            if (!UnifiedConfigManager.isGuiThumbnailsEnabled()) return;
            if (!ThumbnailManager.isRunning()) return; // only while running

            Screen scr = e.getScreen();
            GuiGraphics gg = e.getGuiGraphics();
            if (scr == null || gg == null) return;
            // Skipped so the bar is not drawn twice on that screen.
            if (scr instanceof ThumbnailProgressScreen) return; // that screen draws its own bar

            int w = scr.width;
            int h = scr.height;
            // Bar width is a third of the screen, clamped to 120..300, e.g. width 600 gives 200
            // and width 300 gives 120.
            int barWidth = Math.min(300, Math.max(120, w / 3));
            int barHeight = 10;
            int pad = 6;
            int centerX = w / 2;
            // Placed a sixth of the way down, but at least 20 pixels from the top so that the
            // panel's 20-pixel title area stays on screen.
            int topY = Math.max(20, h / 6); // slightly below the top center

            // The panel extends pad pixels beyond the bar on each side, and 16 pixels below it for
            // the count text.
            int panelLeft = centerX - barWidth / 2 - pad;
            int panelRight = centerX + barWidth / 2 + pad;
            int panelTop = topY - 20;
            int panelBottom = topY + barHeight + 16;

            // Panel
            gg.fill(panelLeft, panelTop, panelRight, panelBottom, 0xAA000000);

            // Title
            Font font = Minecraft.getInstance().font;
            String title = "Ressource generate progress";
            int tw = font.width(title);
            gg.drawString(font, title, centerX - tw / 2, panelTop + 4, 0xFFFFFF, false);

            // Progress
            int barLeft = centerX - barWidth / 2;
            int barTop = topY;
            int borderColor = 0xFFFFFFFF;
            // Border
            gg.fill(barLeft - 1, barTop - 1, barLeft + barWidth + 1, barTop, borderColor);
            gg.fill(barLeft - 1, barTop + barHeight, barLeft + barWidth + 1, barTop + barHeight + 1, borderColor);
            gg.fill(barLeft - 1, barTop, barLeft, barTop + barHeight, borderColor);
            gg.fill(barLeft + barWidth, barTop, barLeft + barWidth + 1, barTop + barHeight, borderColor);

            float p = Math.max(0f, Math.min(1f, ThumbnailManager.getProgress()));
            // E.g. barWidth 200 at progress 0.4 fills 80 pixels.
            int fillW = (int) (barWidth * p);
            int fillColor = 0xFF3FB950; // light green
            gg.fill(barLeft, barTop, barLeft + fillW, barTop + barHeight, fillColor);

            // Text
            int done = ThumbnailManager.getDone();
            int total = ThumbnailManager.getTotal();
            String sub = done + " / " + total;
            int sw = font.width(sub);
            gg.drawString(font, sub, centerX - sw / 2, barTop + barHeight + 4, 0xC0C0C0, false);
        } catch (Throwable ex) {
            // Errors are logged so that a failing overlay never breaks the screen underneath.
            DebugLogger.logEx(ex, "ThumbnailProgressOverlay.onScreenRenderPost");
        }
    }
}
