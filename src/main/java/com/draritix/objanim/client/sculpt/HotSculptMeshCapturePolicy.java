package com.draritix.objanim.client.sculpt;

/** Decides whether smooth sculpt mesh capture is skipped shortly after a sculpt edit. */
final class HotSculptMeshCapturePolicy {
    static final int QUIET_TICKS_BEFORE_CAPTURE = 10;

    private HotSculptMeshCapturePolicy() {
    }

    static boolean shouldBypassCapture(boolean smooth, long currentClientTick, long lastSculptEditTick) {
        // Long.MIN_VALUE stands for an unknown tick; with it, or with a clock earlier than the
        // edit, capture is never bypassed.
        if (!smooth
            || currentClientTick == Long.MIN_VALUE
            || lastSculptEditTick == Long.MIN_VALUE
            || currentClientTick < lastSculptEditTick) {
            return false;
        }
        // E.g. an edit at tick 100 bypasses capture at ticks 100-109, and capture resumes at tick
        // 110.
        long quietTicks = currentClientTick - lastSculptEditTick;
        // [0, QUIET_TICKS_BEFORE_CAPTURE) quiet ticks bypass capture; from N quiet ticks on, capture proceeds.
        return quietTicks >= 0L && quietTicks < QUIET_TICKS_BEFORE_CAPTURE;
    }
}
