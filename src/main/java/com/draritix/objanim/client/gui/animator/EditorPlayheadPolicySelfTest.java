/*
 * Runs standalone checks of EditorPlayheadPolicy.mappedFrame from a main method with no test
 * framework. Each check throws AssertionError on failure, and the OK line is printed only after
 * all three pass. They cover long looping playback, the terminal modes at a huge elapsed time, and
 * the frame cap when no duration is known.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.animation.runtime.PlaybackClock;

public final class EditorPlayheadPolicySelfTest {
    private EditorPlayheadPolicySelfTest() {}

    public static void main(String[] args) {
        longLoopPlaybackStaysInsideAuthoredDuration();
        terminalModesStayInsideAuthoredDuration();
        emptyDraftGrowthIsBounded();
        System.out.println("EditorPlayheadPolicySelfTest: OK");
    }

    private static void longLoopPlaybackStaysInsideAuthoredDuration() {
        // 3600.275 s at 20 fps is raw frame 72005.5; wrapping by 12 leaves 5.5, which floors to 5.
        int frame = EditorPlayheadPolicy.mappedFrame(3_600.275D, 20.0D, 12, PlaybackClock.Mode.LOOP);
        require(frame == 5, "one hour of loop playback mapped to " + frame);
        require(frame >= 0 && frame < 12, "loop frame escaped authored duration");
    }

    private static void terminalModesStayInsideAuthoredDuration() {
        // 1,000,000 s at 60 fps runs far past 7 frames, so HOLD and ONCE must settle on the last
        // frame, 6.
        int hold = EditorPlayheadPolicy.mappedFrame(1_000_000D, 60.0D, 7, PlaybackClock.Mode.HOLD);
        int once = EditorPlayheadPolicy.mappedFrame(1_000_000D, 60.0D, 7, PlaybackClock.Mode.ONCE);
        int pingPong = EditorPlayheadPolicy.mappedFrame(1_000_000D, 60.0D, 7, PlaybackClock.Mode.PING_PONG);
        require(hold == 6 && once == 6, "terminal playback did not clamp to frame 6");
        require(pingPong >= 0 && pingPong < 7, "ping-pong frame escaped duration");
    }

    private static void emptyDraftGrowthIsBounded() {
        // With no duration, raw frame 1.2e11 is capped at MAX_EDITOR_FRAME.
        int frame = EditorPlayheadPolicy.mappedFrame(1_000_000_000D, 120.0D, 0, PlaybackClock.Mode.LOOP);
        require(frame == EditorPlayheadPolicy.MAX_EDITOR_FRAME,
                "empty draft exceeded or missed the editor frame cap: " + frame);
        // A NaN elapsed time is treated as 0 s and gives frame 0.
        require(EditorPlayheadPolicy.mappedFrame(Double.NaN, 20.0D, 0, PlaybackClock.Mode.LOOP) == 0,
                "non-finite playhead was not reset");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
