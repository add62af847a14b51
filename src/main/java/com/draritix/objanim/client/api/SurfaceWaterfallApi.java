/*
 * Exposes a versioned, capability-flagged front over SurfaceWaterfallPublications. A caller opens
 * a consumer token, then passes it to each query for section waterfall data, change polling,
 * epochs and key snapshots, and closes it when done. Each query method forwards the token and
 * arguments unchanged.
 */
package com.draritix.objanim.client.api;

import com.draritix.objanim.client.waterfall.SurfaceWaterfallPublications;

/**
 * Per-consumer snapshot queries for published waterfall sections.
 */
public final class SurfaceWaterfallApi {
    public static final int ABI_VERSION = 2;
    public static final long CAP_SECTION_SNAPSHOTS = 1L;
    public static final long CAP_CHANGE_QUEUE = 1L << 1;
    public static final long CAP_SNAPSHOT_KEYS = 1L << 2;
    /**
     * ORing the three flag bits gives 0b111 = 7, so a caller can test a feature with
     * (capabilities() & CAP_CHANGE_QUEUE) != 0.
     */
    public static final long CAPABILITIES = CAP_SECTION_SNAPSHOTS | CAP_CHANGE_QUEUE | CAP_SNAPSHOT_KEYS;
    public static final long NO_CHANGED_SECTION = Long.MIN_VALUE;
    public static final int PAYLOAD_MAGIC = 0x57463101;
    public static final int HEADER_INTS = 4;
    public static final int RECORD_INTS = 8;
    public static final int MAX_RECORDS = 256;
    public static final int HEADER_TRUNCATED = 1;
    /**
     * The HEADER_ and PANEL_ constants form separate bit sets in which each flag is a distinct
     * power of two, so several flags can be ORed into one int.
     */
    public static final int HEADER_GEOMETRY_DERIVED = 1 << 1;
    public static final int PANEL_LIP = 1;
    public static final int PANEL_IMPACT = 1 << 1;
    public static final int PANEL_UPPER_CONTINUATION = 1 << 2;
    public static final int PANEL_LOWER_CONTINUATION = 1 << 3;
    public static final int PANEL_FREE_EDGE = 1 << 4;
    public static final int PANEL_GEOMETRY_DERIVED = 1 << 5;
    public static final int PANEL_FALLING = 1 << 6;

    private SurfaceWaterfallApi() {
    }

    /**
     * Constants are inlined into callers at compile time; these methods report the values of the
     * class actually loaded at run time.
     */
    public static int abiVersion() {
        return ABI_VERSION;
    }

    public static long capabilities() {
        return CAPABILITIES;
    }

    public static long openConsumer() {
        return SurfaceWaterfallPublications.openConsumer();
    }

    public static void closeConsumer(long token) {
        SurfaceWaterfallPublications.closeConsumer(token);
    }

    public static long getDemandEpoch(long token) {
        return SurfaceWaterfallPublications.getDemandEpoch(token);
    }

    public static int[] getSectionWaterfalls(long token, int sx, int sy, int sz) {
        return SurfaceWaterfallPublications.getSectionWaterfalls(token, sx, sy, sz);
    }

    public static long pollChangedSectionKey(long token) {
        return SurfaceWaterfallPublications.pollChangedSectionKey(token);
    }

    public static long getChangeEpoch(long token) {
        return SurfaceWaterfallPublications.getChangeEpoch(token);
    }

    public static long[] snapshotPublishedSectionKeys(long token) {
        return SurfaceWaterfallPublications.snapshotPublishedSectionKeys(token);
    }
}
