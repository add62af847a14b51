package com.draritix.objanim.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The full backdrop: the flat navy backdrop of VrrwUiKit with a fixed field of stars over it.
 * The stars come from a fixed seed, so they stay in place from frame to frame and only scale
 * with the screen size.
 */
public final class VrrwCosmos {
    private VrrwCosmos() {
    }

    private static final int STAR_COUNT = 140;
    private static final long SEED = 0x5EED_C05A05L;

    public static void draw(GuiGraphics g, int width, int height) {
        if (width <= 0 || height <= 0) return;
        VrrwUiKit.drawFlatBackdrop(g, width, height);
        long s = SEED;
        for (int i = 0; i < STAR_COUNT; i++) {
            s = s * 6364136223846793005L + 1442695040888963407L;
            int x = (int) ((s >>> 40) % width);
            int y = (int) (((s >>> 16) & 0xFFFFFF) % height);
            // Every eighth star is a brighter 2px one; the rest are dim single pixels.
            boolean big = (i & 7) == 0;
            int alpha = big ? 0xD0 : 0x50 + (int) ((s >>> 8) & 0x5F);
            int color = (alpha << 24) | (big ? 0xFFF4D8 : 0xB8C8D8);
            g.fill(x, y, x + (big ? 2 : 1), y + (big ? 2 : 1), color);
        }
    }
}
