/*
 * Decides when a live preview should redraw: immediately when the revision changes, otherwise only
 * while playing and at most 30 times a second.
 */
package com.draritix.objanim.client.gui.animator;

public final class LivePreviewCadence {

    private static final long PLAYING_INTERVAL_NANOS = 1_000_000_000L / 30L;

    private long lastRefresh;
    private long lastRevision = Long.MIN_VALUE;

    public boolean shouldRefresh(long nowNanos, boolean playing, long revision) {
        // lastRefresh is 0 only before the first refresh, so the first call always refreshes.
        if (revision != lastRevision || lastRefresh == 0L) {
            lastRevision = revision;
            lastRefresh = nowNanos;
            return true;
        }
        if (!playing) return false;
        if (nowNanos - lastRefresh < PLAYING_INTERVAL_NANOS) return false;
        lastRefresh = nowNanos;
        return true;
    }
}
