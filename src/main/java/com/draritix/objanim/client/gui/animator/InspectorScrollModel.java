/*
 * Keeps the scroll state for a vertical viewport over taller content: a fractional pixel offset
 * held within 0..contentHeight-viewportHeight. It maps that offset to and from a scrollbar thumb's
 * size and position on a track. configure must run whenever the sizes change so the offset is
 * clamped again.
 */
package com.draritix.objanim.client.gui.animator;

public final class InspectorScrollModel {

    private int viewportHeight;
    private int contentHeight;
    private double offset;

    public void configure(int viewportHeight, int contentHeight) {
        this.viewportHeight = Math.max(0, viewportHeight);
        this.contentHeight = Math.max(0, contentHeight);
        // Re-clamping keeps the current offset valid when the content shrinks, instead of
        // resetting it to the top.
        offset = clamp(offset, 0, maxOffset());
    }

    public int offset() {
        return (int) Math.round(offset);
    }

    public int maxOffset() {
        return Math.max(0, contentHeight - viewportHeight);
    }

    public boolean canScroll() {
        return maxOffset() > 0;
    }

    public boolean scrollBy(double pixels) {
        double before = offset;
        offset = clamp(offset + pixels, 0, maxOffset());
        // Returns whether the offset actually moved, so a scroll already pinned at either end
        // reports false.
        return Math.abs(before - offset) > 0.001;
    }

    public void setFromThumb(double pointerY, int trackY, int trackHeight, int thumbHeight) {
        int travel = Math.max(1, trackHeight - thumbHeight);
        // Centres the thumb on the pointer; for a track at y=0, 100 high, with a 25-high thumb,
        // pointer 50 gives (50-12.5)/75 = 0.5, i.e. half of maxOffset.
        double normalized = clamp((pointerY - trackY - thumbHeight * 0.5) / travel, 0, 1);
        offset = normalized * maxOffset();
    }

    public int thumbHeight(int trackHeight) {
        if (!canScroll() || contentHeight <= 0) {
            return Math.max(0, trackHeight);
        }
        // Thumb length follows the visible fraction: track 100, viewport 100, content 400 gives
        // round(100*0.25) = 25, limited to at least 12 and at most the track.
        int exact = (int) Math.round(trackHeight * (viewportHeight / (double) contentHeight));
        return Math.max(12, Math.min(trackHeight, exact));
    }

    public int thumbY(int trackY, int trackHeight) {
        int thumb = thumbHeight(trackHeight);
        int travel = Math.max(0, trackHeight - thumb);
        // With that 25 thumb the travel is 75, so offset 150 of maxOffset 300 puts the thumb at
        // trackY + round(37.5) = trackY + 38.
        return trackY + (maxOffset() == 0 ? 0 : (int) Math.round(travel * offset / maxOffset()));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
