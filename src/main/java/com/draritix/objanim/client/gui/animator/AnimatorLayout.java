/*
 * Computes pixel rectangles for the animator screen from the window size: a left hierarchy panel,
 * a central viewport with a timeline beneath it, a right inspector, and a toolbar across the
 * bottom. compute picks the margin and bar heights from size thresholds and sizes the side panels
 * as fractions of the width. It then shrinks the side panels when the viewport would be narrower
 * than 96 pixels. Static helpers place list rows, scrollbars and inspector tabs inside a given
 * panel.
 */
package com.draritix.objanim.client.gui.animator;

import java.util.ArrayList;
import java.util.List;

/** Pure responsive geometry for the animator screen. No Minecraft types are used. */
public final class AnimatorLayout {
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        public boolean contains(double px, double py) {
            // Half-open bounds: the right and bottom edges are excluded, so rectangles that touch
            // do not both claim the shared pixel.
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }

    public final int margin;
    public final Rect hierarchy;
    public final Rect viewport;
    public final Rect inspector;
    public final Rect timeline;
    public final Rect toolbar;

    private AnimatorLayout(int margin, Rect hierarchy, Rect viewport, Rect inspector, Rect timeline, Rect toolbar) {
        this.margin = margin;
        this.hierarchy = hierarchy;
        this.viewport = viewport;
        this.inspector = inspector;
        this.timeline = timeline;
        this.toolbar = toolbar;
    }

    public static AnimatorLayout compute(int width, int height) {
        // The wider 8 px margin is used only when the window is at least 420 wide and 260 tall.
        int m = width >= 420 && height >= 260 ? 8 : 4;
        int toolbarH = height < 260 ? 42 : 48;
        int timelineH = height < 220 ? 14 : 18;
        // Puts the timeline directly above the toolbar, with a floor at m+54 so the content area
        // never collapses on short windows. For 800x480: m=8, toolbar 48, timeline 18, so
        // timelineY = 480-8-48-18 = 406.
        int timelineY = Math.max(m + 54, height - m - toolbarH - timelineH);
        int contentBottom = Math.max(m + 48, timelineY - 4);
        // Side panels are a sixth and a quarter of the width, within bounds. At width 800, left is
        // 133, right is 200, and viewport = 800-133-200-32 = 435.
        int left = clamp(width / 6, width < 420 ? 62 : 86, 168);
        int right = clamp(width / 4, width < 420 ? 108 : 132, 244);
        int viewport = width - left - right - m * 4;
        // Left gives up the larger half of the shortfall but stays at least 54, and right gives up
        // the rest but stays at least 96. For width 250: left 62, right 108, viewport 64, missing
        // 32; left drops 8 to 54, right drops 12 to 96, giving a viewport of 84.
        if (viewport < 96) {
            int missing = 96 - viewport;
            int takeLeft = Math.min(missing / 2 + missing % 2, Math.max(0, left - 54));
            left -= takeLeft;
            missing -= takeLeft;
            right -= Math.min(missing, Math.max(0, right - 96));
            viewport = Math.max(72, width - left - right - m * 4);
        }

        // Each column is separated by one margin: the hierarchy sits at m, the viewport at
        // m+left+m, and the inspector one margin past the viewport.
        int vx = m * 2 + left;
        int ix = vx + viewport + m;
        Rect hierarchy = new Rect(m, m, left, Math.max(36, timelineY + timelineH - m));
        Rect view = new Rect(vx, m, viewport, Math.max(40, contentBottom - m));
        Rect inspector = new Rect(ix, m, Math.max(64, width - ix - m), Math.max(36, timelineY + timelineH - m));
        Rect timeline = new Rect(vx, timelineY, viewport, timelineH);
        // The toolbar starts 2 px below the timeline and fills down to the bottom margin, with a
        // height of at least 20.
        Rect toolbar = new Rect(m, timelineY + timelineH + 2, Math.max(40, width - m * 2), Math.max(20, height - (timelineY + timelineH + 2) - m));
        return new AnimatorLayout(m, hierarchy, view, inspector, timeline, toolbar);
    }

    /** A compact live inset in the top-right corner of the viewport. */
    public Rect liveInset() {
        int maxW = Math.max(48, viewport.width - 12);
        // The width is 28% of the viewport, kept within [72, 220] but never more than the viewport
        // width minus 12. The height is three quarters of the width, capped at the viewport height
        // minus 30, with a floor of 36. For a 435-wide viewport: w=122, h=92.
        int w = clamp(Math.round(viewport.width * 0.28F), Math.min(72, maxW), Math.min(220, maxW));
        int h = Math.max(36, Math.min(Math.round(w * 0.75F), Math.max(36, viewport.height - 30)));
        return new Rect(viewport.right() - w - 5, viewport.y + 23, w, h);
    }

    public static int clamp(int value, int min, int max) {
        // When the bounds cross, the upper bound wins, floored at zero, instead of the lower one.
        if (max < min) return Math.max(0, max);
        return Math.max(min, Math.min(max, value));
    }

    /** Row width that keeps list rows inside the panel with room for the scrollbar. */
    public static int selectionListRowWidth(int panelWidth) {
        return Math.max(1, panelWidth - 8);
    }

    public static int selectionListScrollbarX(int panelX, int panelWidth) {
        return panelX + Math.max(0, panelWidth - 6);
    }

    /**
     * Centers the row inside the panel, so the hit rectangle matches the painted rectangle.
     */
    public static int selectionListRowLeft(int panelX, int panelWidth) {
        // For example, a 100 px panel gives a 92 px row starting 4 px in.
        return panelX + (panelWidth - selectionListRowWidth(panelWidth)) / 2;
    }

    /** Splits the panel width into adjacent tabs, spreading leftover pixels over the later tabs. */
    public static List<Rect> inspectorTabs(Rect panel, int count) {
        if (panel == null || count <= 0) {
            return List.of();
        }
        int gap = 1;
        int x = panel.x() + 1;
        // Width is left after a 1 px border on each side and 1 px gaps, but at least one pixel per
        // tab. For width 101 and 3 tabs, available is 97 and the tabs are 32, 32 and 33.
        int available = Math.max(count, panel.width() - 2 - gap * (count - 1));
        List<Rect> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int remaining = count - index;
            int width = Math.max(1, available / remaining);
            available -= width;
            result.add(new Rect(x, panel.y() + 1, width, 16));
            x += width + gap;
        }
        return List.copyOf(result);
    }
}
