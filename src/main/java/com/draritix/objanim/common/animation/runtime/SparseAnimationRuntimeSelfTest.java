/*
 * Runs standalone checks of sparse keyframe animation playback: compiling part tracks from
 * keyframe metadata, sampling them, mapping time through the playback clock, visiting timed
 * events, and bounding the pose cache. The main method runs each check in a fixed order and prints
 * a success line only if none of them threw. Each check builds its own inputs through the metadata
 * and key helpers and shares no state with the others. Any mismatch stops the run through an
 * AssertionError that carries a label and the values seen.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Focused runtime invariant check for sparse, bounded part playback. */
public final class SparseAnimationRuntimeSelfTest {
    private SparseAnimationRuntimeSelfTest() {}

    /**
     * Stops at the first failing check, so a later check only runs once every earlier one has
     * passed.
     */
    public static void main(String[] args) {
        tenMillionFrameGapStaysSparse();
        playbackModesUseActivityEpoch();
        repeatingPlaybackUsesActivityEpoch();
        wrappedEventsAreVisitedExactlyOnce();
        staleEventCatchupIsBounded();
        poseCacheIsBounded();
        System.out.println("SparseAnimationRuntimeSelfTest: OK");
    }

    /**
     * Keys 10 million frames apart must be interpolated from the two keys alone, without storing
     * every frame in between.
     */
    private static void tenMillionFrameGapStaysSparse() {
        var first = key(0, 350F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        var last = key(10_000_000, 10F, 10F, UnifiedModelConfig.InterpolationType.LINEAR);
        var metadata = metadata(10_000_001, UnifiedModelConfig.LoopType.HOLD, 1F, List.of());
        var sparse = SparsePartAnimation.compile("sparse", metadata, Map.of("arm", List.of(first, last)));
        // A null compile result is handled here too, because compile can return null.
        if (sparse == null || sparse.frameCount() != 10_000_001) fail("sparse duration lost");

        float[] sampled = new float[9];
        if (!sparse.writePart("arm", 5_000_000F, sampled)) fail("arm track missing");
        // The test reads index 0 as rotation x and index 3 as position x. Halfway from 350 to 10
        // degrees by the short way is 360, not the 180 a plain linear blend would give.
        close(360.0, sampled[0], 0.001F, "shortest-angle interpolation");
        close(5.0, sampled[3], 0.001F, "sparse position interpolation");

        // The same key object is changed and then compiled again. The check only passes if the
        // start key's STEP type holds its value until the next key, so one frame before the end
        // the position is still 0.
        first.setInterpolation(UnifiedModelConfig.InterpolationType.STEP);
        sparse = SparsePartAnimation.compile("step", metadata, Map.of("arm", List.of(first, last)));
        sparse.writePart("arm", 9_999_999F, sampled);
        close(0.0, sampled[3], 0.0, "authored STEP interpolation");

        // With LOOP over 20 frames, frame 0 falls between key 15 and key 5 wrapped to frame 25.
        // That is 5 of a 10-frame span, so the position is 10.
        var loopA = key(5, 0F, 5F, UnifiedModelConfig.InterpolationType.LINEAR);
        var loopB = key(15, 0F, 15F, UnifiedModelConfig.InterpolationType.LINEAR);
        sparse = SparsePartAnimation.compile("wrap-interpolation",
            metadata(20, UnifiedModelConfig.LoopType.LOOP, 1F, List.of()),
            Map.of("arm", List.of(loopA, loopB)));
        sparse.writePart("arm", 0F, sampled);
        close(10.0, sampled[3], 0.0001, "wrapped last-to-first interpolation");
    }

    private static void playbackModesUseActivityEpoch() {
        // The raw frame counts from the activity start, so asking at the start time gives 0 even
        // when the absolute time is large.
        close(0.0, PlaybackClock.rawFrame(12345.5, 12345.5, 1F), 0.0, "activity entry frame");
        // Worked values: LOOP maps 6 into 4 frames as 6 mod 4 = 2. ONCE clamps 99 to the last
        // frame, 3.
        close(2.0, PlaybackClock.mapFrame(6.0, 4, PlaybackClock.Mode.LOOP), 0.0, "loop mapping");
        close(3.0, PlaybackClock.mapFrame(99.0, 4, PlaybackClock.Mode.ONCE), 0.0, "once clamp");
        if (!PlaybackClock.finished(4.0, 4, PlaybackClock.Mode.ONCE)) fail("ONCE did not finish after its duration");
        if (PlaybackClock.finished(4.0, 4, PlaybackClock.Mode.HOLD)) fail("HOLD unexpectedly finished");
        // PING_PONG turns back at the last frame, so raw 4 in a 4-frame clip goes 0,1,2,3 and then
        // back to 2.
        close(2.0, PlaybackClock.mapFrame(4.0, 4, PlaybackClock.Mode.PING_PONG), 0.0, "ping-pong reverse");
    }

    private static void repeatingPlaybackUsesActivityEpoch() {
        double start = 123_456.25;
        // Both modes get the same raw value from the same epoch, and each must map the entry
        // moment to frame 0.
        double loopRaw = PlaybackClock.rawFrame(start, start, 1F);
        double pingRaw = PlaybackClock.rawFrame(start, start, 1F);
        close(0.0, PlaybackClock.mapFrame(loopRaw, 20_000, PlaybackClock.Mode.LOOP),
            0.0, "loop activity entry");
        close(0.0, PlaybackClock.mapFrame(pingRaw, 20_000, PlaybackClock.Mode.PING_PONG),
            0.0, "ping-pong activity entry");

        var first = key(0, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        var last = key(19_999, 90F, 1F, UnifiedModelConfig.InterpolationType.LINEAR);
        var sparse = SparsePartAnimation.compile("epoch-cache",
            metadata(20_000, UnifiedModelConfig.LoopType.LOOP, 1F, List.of()),
            Map.of("arm", List.of(first, last)));
        var baked = new AnimationBaker.BakedAnimation("epoch-cache", sparse.frameCount());
        baked.sparse = sparse;
        baked.frameDurationTicks = sparse.frameDurationTicks();
        // Collections.nCopies gives a list of frameCount null entries without storing a separate
        // pose for each frame.
        baked.frames = Collections.nCopies(sparse.frameCount(), null);
        CompiledPartClip clip = CompiledPartClip.compile(baked);
        // Ten thousand entities starting one tick apart reach many different buckets. The cache
        // must still stay within its fixed maximum.
        for (int entityEpoch = 0; entityEpoch < 10_000; entityEpoch++) {
            double raw = PlaybackClock.rawFrame(start + entityEpoch, start, 1F);
            int bucket = PlaybackClock.quantizedBucket(
                PlaybackClock.mapFrame(raw, sparse.frameCount(), PlaybackClock.Mode.LOOP),
                clip.bucketCount(), 2, 1);
            clip.poseForBucket(bucket);
        }
        if (clip.cachedPoseCount() > CompiledPartClip.maxCachedPoses()) {
            fail("activity-relative pose cache exceeded bound: " + clip.cachedPoseCount());
        }
    }

    private static void wrappedEventsAreVisitedExactlyOnce() {
        var zero = key(0, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        zero.setSoundPath("zero.ogg");
        var two = key(2, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        two.setBehaviorTrigger("two");
        var loop = SparsePartAnimation.compile("loop",
            metadata(4, UnifiedModelConfig.LoopType.LOOP, 1F, List.of(zero, two)), Map.of());
        var occurrences = new ArrayList<String>();
        // Scans cover the range above the lower bound up to and including the upper bound. The
        // first call picks up frame 0 at raw 0, and the second call must not repeat it. Each loop
        // pass then adds the event at 2 and the wrapped frame 0 at 4, 8 and so on.
        loop.visitEvents(-0.000001, 0.0, (event, raw) -> occurrences.add(event.frame() + "@" + (int) raw));
        loop.visitEvents(0.0, 10.0, (event, raw) -> occurrences.add(event.frame() + "@" + (int) raw));
        var expected = List.of("0@0", "2@2", "0@4", "2@6", "0@8", "2@10");
        if (!occurrences.equals(expected)) fail("loop event cursor mismatch: " + occurrences);

        var one = key(1, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        one.setSoundPath("one.ogg");
        var ping = SparsePartAnimation.compile("ping",
            metadata(4, UnifiedModelConfig.LoopType.PING_PONG, 1F, List.of(one)), Map.of());
        occurrences.clear();
        // With a period of 6, raw frames 0 to 7 map to 0,1,2,3,2,1,0,1. So event frame 1 fires at
        // raw 1, 5 and 7.
        ping.visitEvents(-0.000001, 7.0, (event, raw) -> occurrences.add(Integer.toString((int) raw)));
        if (!occurrences.equals(List.of("1", "5", "7")))
            fail("ping-pong event cursor mismatch: " + occurrences);
    }

    private static void staleEventCatchupIsBounded() {
        var zero = key(0, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        zero.setSoundPath("zero.ogg");
        var two = key(2, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        two.setSoundPath("two.ogg");
        var loop = SparsePartAnimation.compile("stale-loop",
            metadata(4, UnifiedModelConfig.LoopType.LOOP, 1F, List.of(zero, two)), Map.of());
        var occurrences = new ArrayList<Double>();
        double current = 1_000_000.0;
        // A scan across a million frames has to skip old cycles. It must still deliver recent
        // events, stay within the visit budget, and start after the allowed catch-up window.
        loop.visitEvents(0.0, current, (event, raw) -> occurrences.add(raw));
        if (occurrences.isEmpty()) fail("bounded catch-up dropped the recent event window");
        if (occurrences.size() > SparsePartAnimation.maxEventVisitsPerScan())
            fail("stale catch-up exceeded visit budget: " + occurrences.size());
        double oldestAllowed = current - loop.frameCount() * SparsePartAnimation.maxEventCatchupPeriods();
        if (occurrences.get(0) <= oldestAllowed)
            fail("stale catch-up replayed an old complete cycle: " + occurrences.get(0));

        var crowded = new ArrayList<UnifiedModelConfig.KeyframeData>();
        // 128 events share frame 1. Requiring exactly the cap in visits means the cap can be no
        // more than 128 for this check to pass.
        for (int i = 0; i < 128; i++) {
            var event = key(1, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
            event.setSoundPath("crowded-" + i + ".ogg");
            crowded.add(event);
        }
        var crowdedLoop = SparsePartAnimation.compile("crowded-loop",
            metadata(4, UnifiedModelConfig.LoopType.LOOP, 1F, crowded), Map.of());
        // A one-element array lets the lambda change the count, because a captured local variable
        // cannot be reassigned.
        final int[] visits = {0};
        crowdedLoop.visitEvents(0.0, 2.0, (event, raw) -> visits[0]++);
        if (visits[0] != SparsePartAnimation.maxEventVisitsPerScan())
            fail("per-scan event hard cap mismatch: " + visits[0]);
    }

    private static void poseCacheIsBounded() {
        var first = key(0, 0F, 0F, UnifiedModelConfig.InterpolationType.LINEAR);
        var last = key(1_000_000, 90F, 1F, UnifiedModelConfig.InterpolationType.LINEAR);
        var sparse = SparsePartAnimation.compile("cache",
            metadata(1_000_001, UnifiedModelConfig.LoopType.LOOP, 1F, List.of()),
            Map.of("arm", List.of(first, last)));
        var baked = new AnimationBaker.BakedAnimation("cache", sparse.frameCount());
        baked.sparse = sparse;
        baked.frameDurationTicks = sparse.frameDurationTicks();
        baked.frames = Collections.nCopies(sparse.frameCount(), null);
        CompiledPartClip clip = CompiledPartClip.compile(baked);
        // Asks for 1429 spread-out buckets, 0 through 9996 in steps of 7. That is more distinct
        // poses than a bounded cache should keep.
        for (int bucket = 0; bucket < 10_000; bucket += 7) clip.poseForBucket(bucket);
        if (clip.cachedPoseCount() > CompiledPartClip.maxCachedPoses())
            fail("part pose cache exceeded bound: " + clip.cachedPoseCount());
    }

    private static UnifiedModelConfig.AnimationData metadata(
            int duration, UnifiedModelConfig.LoopType loop, float speed,
            List<UnifiedModelConfig.KeyframeData> global) {
        var result = new UnifiedModelConfig.AnimationData();
        result.setDuration(duration);
        result.setLoopType(loop);
        result.setSpeed(speed);
        result.setKeyframes(global);
        return result;
    }

    /**
     * Sets only rotation x and position x, and keeps scale at 1. That way each check can read a
     * single channel.
     */
    private static UnifiedModelConfig.KeyframeData key(int frame, float rotationX, float positionX,
            UnifiedModelConfig.InterpolationType interpolation) {
        var result = new UnifiedModelConfig.KeyframeData();
        result.setFrame(frame);
        result.setRotation(new UnifiedModelConfig.Vector3f(rotationX, 0F, 0F));
        result.setPosition(new UnifiedModelConfig.Vector3f(positionX, 0F, 0F));
        result.setScale(new UnifiedModelConfig.Vector3f(1F, 1F, 1F));
        result.setInterpolation(interpolation);
        return result;
    }

    private static void close(double expected, double actual, double epsilon, String label) {
        // NaN would pass a plain tolerance check, since a comparison with NaN is false. So values
        // that are not finite fail on their own.
        if (!Double.isFinite(actual) || Math.abs(expected - actual) > epsilon)
            fail(label + ": expected " + expected + ", got " + actual);
    }

    private static void fail(String message) {
        // Throws directly instead of using assert, so the checks run even without the -ea flag.
        throw new AssertionError(message);
    }
}
