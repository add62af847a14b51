/*
 * Shows delayed hover tooltips for registered widgets and rectangular screen regions. Each frame,
 * render looks for the hovered target, checking visible widgets first and then regions in the
 * order they were registered. The box is drawn only after the same target has stayed under the
 * cursor for 450 ms. Hover state lives in lastHovered and hoverStartTime and is reset whenever
 * nothing is hovered. The box is placed next to the cursor, kept on screen and drawn above other
 * elements.
 */
package com.draritix.objanim.client.gui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

public class TooltipHelper {
    private static final long HOVER_DELAY_MS = 450;
    private static final int TOOLTIP_BG = 0xEE1A1A1A;
    private static final int TOOLTIP_BORDER = 0xFF555555;
    private static final int TOOLTIP_TEXT = 0xFFFFFFFF;
    private static final int PADDING = 4;
    private static final int OFFSET_X = 12;
    private static final int OFFSET_Y = -8;

    /**
     * Registering the same widget again replaces its text. HashMap order means that, when widgets
     * overlap, the one that wins is not defined.
     */
    private final Map<Object, String> tooltips = new HashMap<>();
    /**
     * LinkedHashMap keeps region order, so the earliest-registered region wins where regions
     * overlap. Equal rectangles share one key, and the last text wins.
     */
    private final Map<Region, String> regionTooltips = new LinkedHashMap<>();
    private Object lastHovered = null;
    private long hoverStartTime = 0;
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    public void register(AbstractWidget widget, String tooltip) {
        tooltips.put(widget, tooltip);
    }

    public void registerRegion(int x, int y, int w, int h, String tooltip) {
        regionTooltips.put(new Region(x, y, w, h), tooltip);
    }

    public void clearRegions() {
        regionTooltips.clear();
    }

    /**
     * Also resets hover timing, so the next hover starts its delay from zero.
     */
    public void clear() {
        tooltips.clear();
        regionTooltips.clear();
        lastHovered = null;
        hoverStartTime = 0;
    }

    public void update(int mouseX, int mouseY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    public void render(GuiGraphics gg, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        String tooltip = null;
        Object currentHovered = null;

        for (Map.Entry<Object, String> e : tooltips.entrySet()) {
            if (e.getKey() instanceof AbstractWidget w) {
                if (w.visible && w.isMouseOver(mouseX, mouseY)) {
                    tooltip = e.getValue();
                    currentHovered = w;
                    break;
                }
            }
        }

        if (tooltip == null) {
            for (Map.Entry<Region, String> e : regionTooltips.entrySet()) {
                Region r = e.getKey();
                if (r.contains(mouseX, mouseY)) {
                    tooltip = e.getValue();
                    currentHovered = r;
                    break;
                }
            }
        }

        // Leaving every target resets the timer, so returning to a target waits the full delay
        // again.
        if (tooltip == null || currentHovered == null) {
            lastHovered = null;
            hoverStartTime = 0;
            return;
        }

        // Region is a record compared by value, so a region re-registered each frame with the same
        // coordinates counts as the same target and its timer keeps running.
        if (!Objects.equals(currentHovered, lastHovered)) {
            lastHovered = currentHovered;
            hoverStartTime = now;
        }

        // For example, if hovering started at t=1000 ms, the tooltip first appears on the frame at
        // or after t=1450 ms.
        if (now - hoverStartTime < HOVER_DELAY_MS) return;

        drawTooltip(gg, mouseX, mouseY, tooltip);
    }

    /**
     * Box size comes from the widest line and the line count, each line taking lineHeight + 1. For
     * example, two lines with lineHeight 9 give textH 18 and boxH 26.
     */
    private void drawTooltip(GuiGraphics gg, int mouseX, int mouseY, String text) {
        Font font = Minecraft.getInstance().font;
        int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();

        String[] lines = text.split("\n");
        int maxW = 0;
        for (String line : lines) {
            int w = font.width(line);
            if (w > maxW) maxW = w;
        }
        int textH = lines.length * (font.lineHeight + 1);
        int boxW = maxW + PADDING * 2;
        int boxH = textH + PADDING * 2;

        int x = mouseX + OFFSET_X;
        int y = mouseY + OFFSET_Y;

        // If the box would pass the right edge (less 4 pixels), it flips to the left of the
        // cursor. The y and x clamps then keep it at least 4 pixels inside the top and left edges.
        if (x + boxW > screenW - 4) x = mouseX - boxW - 4;
        if (y + boxH > screenH - 4) y = screenH - boxH - 4;
        if (y < 4) y = 4;
        if (x < 4) x = 4;

        gg.pose().pushPose();
        // The z offset of 400 raises the box above other drawn elements. The push/pop pair
        // restores the transform for later drawing.
        gg.pose().translate(0, 0, 400);

        // The border is a fill 1 pixel larger than the box, painted first and then mostly covered
        // by the background.
        gg.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, TOOLTIP_BORDER);
        gg.fill(x, y, x + boxW, y + boxH, TOOLTIP_BG);

        int ty = y + PADDING;
        for (String line : lines) {
            gg.drawString(font, line, x + PADDING, ty, TOOLTIP_TEXT, false);
            ty += font.lineHeight + 1;
        }

        gg.pose().popPose();
    }

    private record Region(int x, int y, int width, int height) {
        private boolean contains(int px, int py) {
            // Ranges are half-open: a point on the right or bottom edge is outside.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
}
