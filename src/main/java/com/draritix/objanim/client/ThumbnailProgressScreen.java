/*
 * Pausing screen that shows thumbnail progress and also advances the job itself. Each tick it
 * counts up, and every 60th tick while the job runs it processes one model through
 * ThumbnailManager. Once no job is running it switches to nextScreen, so opening it without an
 * active job leaves it on the first tick. render draws the background, title, bar and count, then
 * its renderables with depth testing disabled.
 */
package com.draritix.objanim.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal screen window for generating progress of 3d thumbnails.
 */
public class ThumbnailProgressScreen extends Screen {
    /**
     * May be null; it is passed unchanged to setScreen when the job ends.
     */
    private final Screen nextScreen;
    private int tickCounter = 0;

    public ThumbnailProgressScreen() {
        super(Component.literal("Ressource generate progress"));
        this.nextScreen = null;
    }

    public ThumbnailProgressScreen(Screen nextScreen) {
        super(Component.literal("Ressource generate progress"));
        this.nextScreen = nextScreen;
    }

    @Override
    public boolean isPauseScreen() { return true; }

    @Override
    public void tick() {
        try {
            if (ThumbnailManager.isRunning()) {
                tickCounter++;
                // At the client's 20 ticks per second, this handles one model about every three
                // seconds.
                if (tickCounter >= 60) {
                    ThumbnailManager.tickIncrement(1);
                    tickCounter = 0;
                }
            } else {
                // Also taken when no job was ever started.
                Minecraft.getInstance().setScreen(nextScreen);
            }
        } catch (Throwable ignored) {}
    }

    /** Renders a centered progress bar with counts. */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // Default screen background
        this.renderBackground(gg, mouseX, mouseY, partialTick);
        int w = this.width;
        int h = this.height;

        Font font = Minecraft.getInstance().font;
        String title = "Ressource generate progress";
        int tw = font.width(title);
        int centerX = w / 2;
        int centerY = h / 2 - 20;

        gg.drawString(font, title, centerX - tw / 2, centerY - 20, 0xFFFFFF, false);

        // Half the screen width, clamped to 160..400, e.g. width 1000 gives 400 and width 200
        // gives 160.
        int barWidth = Math.min(400, Math.max(160, w / 2));
        int barHeight = 12;
        int barLeft = centerX - barWidth / 2;
        int barTop = centerY;

        int border = 0xFFFFFFFF;
        gg.fill(barLeft - 1, barTop - 1, barLeft + barWidth + 1, barTop, border);
        gg.fill(barLeft - 1, barTop + barHeight, barLeft + barWidth + 1, barTop + barHeight + 1, border);
        gg.fill(barLeft - 1, barTop, barLeft, barTop + barHeight, border);
        gg.fill(barLeft + barWidth, barTop, barLeft + barWidth + 1, barTop + barHeight, border);

        float p = Math.max(0f, Math.min(1f, ThumbnailManager.getProgress()));
        // Progress is clamped first, so the fill never extends past the border.
        int fillW = (int) (barWidth * p);
        gg.fill(barLeft, barTop, barLeft + fillW, barTop + barHeight, 0xFF3FB950);

        String sub = ThumbnailManager.getDone() + " / " + ThumbnailManager.getTotal();
        int sw = font.width(sub);
        gg.drawString(font, sub, centerX - sw / 2, barTop + barHeight + 6, 0xC0C0C0, false);

        this.renderEditorWidgets(gg, mouseX, mouseY, partialTick);
    }

    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Depth testing is turned off for the widgets and is not turned back on here.
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
        
    }
}
