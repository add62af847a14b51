package com.draritix.objanim.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Flat UI primitives built from solid fills: banded gradients, hard-offset
 * shadows, 1px edges and glow rings. Shared gadgets (cards, pills, buttons,
 * sections, panels) live here so panels draw the same rects the same way.
 *
 * The full backdrop is VrrwCosmos; the older layered backdrop is kept
 * beside it as drawFlatBackdrop.
 */
public final class VrrwUiKit {
    private VrrwUiKit() {
    }

    /** Top/bottom stops of the panel gradient. */
    public static final int PANEL_BG_TOP = 0x8A0F1828;
    public static final int PANEL_BG_BOTTOM = 0xA8050810;

    public static final int CARD_BG = 0xB4111A28;
    public static final int CARD_BG_HOVER = 0xDA18253A;
    public static final int CARD_BG_SELECT = 0xEA1F2F49;
    public static final int CARD_BORDER = 0xFF26354D;
    public static final int CARD_BORDER_HI = 0xFF3F587F;

    // Accent palette.
    public static final int ACCENT_GOLD = 0xFFFFD86A;
    public static final int ACCENT_CYAN = 0xFF6FE7FF;
    public static final int ACCENT_GREEN = 0xFF8EDB9A;
    public static final int ACCENT_RED = 0xFFFF8A8A;

    public static final int TEXT_PRIMARY = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFB8C8D8;
    public static final int TEXT_MUTED = 0xFF7F92A8;

    /** Band counts for the two gradient flavors. */
    private static final int DEFAULT_BANDS = 16;
    private static final int BACKDROP_BANDS = 48;

    /** Panel frame edges: light top/left, dark bottom/right. */
    private static final int BORDER_LIGHT = 0xFF2C4060;
    private static final int BORDER_DARK = 0xCC000000;

    /** Linear per-channel lerp between two ARGB colors. alpha is lerped too. */
    public static int lerpColor(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // The unsigned shift keeps the alpha byte from sign-extending. Because t is clamped, each
        // rounded channel stays within 0..255 and cannot spill into the next channel.
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Vertical gradient painted as solid horizontal bands, using the
     * default band count. Each band takes the color sampled at its middle.
     */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
        if (h <= 0 || w <= 0) return;
        drawVerticalGradient(g, x, y, w, h, topColor, bottomColor, DEFAULT_BANDS);
    }

    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h,
                                            int topColor, int bottomColor, int bands) {
        if (h <= 0 || w <= 0) return;
        // Integer division fixes the band height, and bands <= 0 is treated as 1. For example,
        // h=100 and bands=16 give step 6, which paints 17 bands with the last one 4px tall. If h
        // is less than bands, each row becomes its own band.
        int step = Math.max(1, h / Math.max(1, bands));
        for (int i = 0; i < h; i += step) {
            // The color is sampled at the band's middle. With step 6 and h 100, the first band
            // uses t = 3/100.
            float t = (i + step * 0.5f) / h;
            // Math.min clips the final band so it never paints below y + h.
            g.fill(x, y + i, x + w, y + Math.min(h, i + step), lerpColor(topColor, bottomColor, t));
        }
    }

    /**
     * Horizontal gradient painted as solid vertical bands. Used for the
     * panel's 3px accent edge.
     */
    public static void drawHorizontalGradient(GuiGraphics g, int x, int y, int w, int h,
                                              int leftColor, int rightColor) {
        if (w <= 0 || h <= 0) return;
        // The band count is fixed here at DEFAULT_BANDS. For example, w=40 gives step 2 and 20
        // bands.
        int step = Math.max(1, w / DEFAULT_BANDS);
        for (int i = 0; i < w; i += step) {
            float t = (i + step * 0.5f) / w;
            g.fill(x + i, y, x + Math.min(w, i + step), y + h, lerpColor(leftColor, rightColor, t));
        }
    }

    /**
     * Three 1px translucent rings around a rect, fading outward, used for
     * hover/selection around cards and pills. Ring alpha steps down by a
     * third per ring.
     */
    public static void drawGlowRect(GuiGraphics g, int x, int y, int w, int h, int color, float intensity) {
        intensity = Mth.clamp(intensity, 0f, 1f);
        int rgb = color & 0x00FFFFFF;
        for (int i = 1; i <= 3; i++) {
            // The alpha of the passed color is discarded and replaced. At intensity 1 the rings
            // get alpha 60, 40 and 20 from inside out. At 0.55 they get 33, 22 and 11.
            int c = (Math.round(60f * intensity * (4 - i) / 3f) << 24) | rgb;
            // Ring i sits i pixels outside the rect, so it never covers the rect itself.
            g.fill(x - i, y - i, x + w + i, y - i + 1, c);    // top
            g.fill(x - i, y + h + i - 1, x + w + i, y + h + i, c); // bottom
            g.fill(x - i, y - i, x - i + 1, y + h + i, c);    // left
            g.fill(x + w + i - 1, y - i, x + w + i, y + h + i, c); // right
        }
    }

    /**
     * Card surface: an offset drop shadow, a vertical gradient fill, a 1px
     * top highlight, a border with darker bottom/right edges, and an accent
     * stripe on the left. Hover/selection add a 25%/55% glow ring.
     */
    public static void drawCard(GuiGraphics g, int x, int y, int w, int h, int accent, boolean hovered, boolean selected) {
        // Offset drop shadow.
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);
        // Background gradient, darkening toward the bottom.
        int bgTop = selected ? CARD_BG_SELECT : hovered ? CARD_BG_HOVER : CARD_BG;
        // The fill darkens 55% toward opaque black. The alpha also rises toward 0xFF, so the
        // bottom of the card is more opaque than the top.
        int bgBot = lerpColor(bgTop, 0xFF000000, 0.55f);
        drawVerticalGradient(g, x, y, w, h, bgTop, bgBot);
        // Top highlight line — "light from above".
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);
        // Border — top/left in the border color, bottom/right darker.
        int border = (selected || hovered) ? CARD_BORDER_HI : CARD_BORDER;
        g.fill(x, y, x + w, y + 1, border);
        // The bottom and right edges use the border color moved 40% toward black.
        g.fill(x, y + h - 1, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));
        // Accent stripe, lighter at its top.
        int stripW = selected ? 4 : 3;
        // The stripe is drawn after the border, so it covers the left border line.
        g.fill(x, y, x + stripW, y + h, accent);
        g.fill(x, y, x + stripW, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.4f));
        // Hover/selection glow ring around the card.
        if (selected) {
            // The glow is drawn last because it lies outside the card rect.
            drawGlowRect(g, x, y, w, h, accent, 0.55f);
        } else if (hovered) {
            drawGlowRect(g, x, y, w, h, accent, 0.25f);
        }
    }

    /**
     * Tool button. Pass gradTop==gradBot for a solid fill, different stops
     * for a gradient. With glow set, an accent glow ring is drawn around it.
     */
    public static void drawPill(GuiGraphics g, int x, int y, int w, int h, int gradTop, int gradBot, boolean glow, int accent) {
        // Offset shadow.
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x66000000);
        // Gradient fill.
        drawVerticalGradient(g, x, y, w, h, gradTop, gradBot);
        // Top highlight line.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x55FFFFFF);
        // Side borders.
        g.fill(x, y, x + 1, y + h, 0x44000000);
        g.fill(x + w - 1, y, x + w, y + h, 0x44000000);
        // Bottom depth line.
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x55000000);
        // Accent ring-glow.
        if (glow) {
            drawGlowRect(g, x, y, w, h, accent, 0.6f);
        }
    }

    /** The shared full backdrop — delegates to {@link VrrwCosmos}. */
    public static void drawBackdrop(GuiGraphics g, int width, int height) {
        VrrwCosmos.draw(g, width, height);
    }

    /**
     * The older backdrop: a dark navy base gradient, a faint blue haze
     * fading downward over the top third, and a dark floor over the bottom
     * quarter.
     */
    public static void drawFlatBackdrop(GuiGraphics g, int width, int height) {
        // Both bands are at least 1px tall, so tiny heights still get a haze and a floor.
        int h3 = Math.max(1, height / 3);
        int h4 = Math.max(1, height / 4);
        // The base is painted first. The translucent haze and floor then blend over it.
        drawVerticalGradient(g, 0, 0, width, height, 0xFF0E1828, 0xFF03060B, BACKDROP_BANDS);
        drawVerticalGradient(g, 0, 0, width, h3, 0x111C7AE0, 0x00000000, BACKDROP_BANDS);
        drawVerticalGradient(g, 0, height * 3 / 4, width, h4, 0x00000000, 0x99000000, BACKDROP_BANDS);
    }

    // --- Shared button atom ---------------------------------------------------

    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress) {
        // The default button height is 20px, and the accent defaults to cyan.
        return button(x, y, w, 20, label, onPress, ACCENT_CYAN);
    }

    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress, int accent) {
        return button(x, y, w, 20, label, onPress, accent);
    }

    public static VrrwButton button(int x, int y, int w, int h, String label, Button.OnPress onPress, int accent) {
        return new VrrwButton(x, y, w, h, Component.literal(label), onPress, accent);
    }

    // --- Section & panel containers ------------------------------------------

    /** Card-styled group header with a colored title line. */
    public static void section(GuiGraphics g, Font font, int x, int y, int w, int h, String title, int accent) {
        drawCard(g, x, y, w, h, accent, false, false);
        if (title != null && !title.isEmpty()) {
            // The 8px inset keeps the title clear of the 3–4px accent stripe.
            g.drawString(font, title, x + 8, y + 5, accent, false);
        }
    }

    /**
     * Panel — offset drop shadow + the PANEL gradient + 1px frame (light
     * top/left, dark bottom/right) + a 3px gold-to-cyan accent edge on top.
     */
    public static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // Hard shadow below the panel.
        g.fill(x + 4, y + 4, x + w + 4, y + h + 4, 0x99000000);
        // Panel gradient fill.
        drawVerticalGradient(g, x, y, w, h, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        // Frame — light top/left, dark bottom/right.
        g.fill(x, y, x + w, y + 1, BORDER_LIGHT);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DARK);
        g.fill(x, y, x + 1, y + h, BORDER_LIGHT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DARK);
        // Accent edge along the top, spanning the panel width.
        drawHorizontalGradient(g, x, y, w, 3, ACCENT_GOLD, ACCENT_CYAN);
    }

}
