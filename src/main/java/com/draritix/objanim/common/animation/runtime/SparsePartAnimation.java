/*
 * Compiles authored keyframe lists into one optional global track and one track per named part,
 * then samples those tracks and dispatches keyframe events during playback. compile checks limits,
 * works out frame count, speed and loop mode, and builds each Track; every Track appends its sound
 * or behavior events to one shared list, which is then sorted by frame. writeGlobal and writePart
 * binary-search a track and blend the two keys around the requested frame into a nine-float
 * transform. visitEvents maps a raw frame range onto the loop mode's cycles and hands each event
 * found to a consumer, capped by a per-scan budget. After compile the state is only read.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Immutable sparse animation contract for the cached VBO entity path.
 *
 * <p>Each compiled bone track stores only authored keyframes.</p>
 */
public final class SparsePartAnimation {
    /**
     * Each stored key and each output holds nine floats: rotation at 0-2, position at 3-5 and
     * scale at 6-8, matching the offsets used by writeVector and identity.
     */
    private static final int VALUE_WIDTH = 9;
    private static final int MAX_TRACKS = 4096;
    private static final int MAX_AUTHORED_KEYS = 262_144;
    /**
     * Tolerance for frame comparisons in event windows, so an event exactly on a window edge is
     * not lost to double rounding.
     */
    private static final double EVENT_EPSILON = 1.0e-9D;
    /**
     * Upper bound, in whole periods, on how far back visitEvents looks when the range spans many
     * cycles.
     */
    private static final int MAX_EVENT_CATCHUP_PERIODS = 4;
    /**
     * Maximum consumer calls in one visitEvents call; any further events in that range are not
     * delivered.
     */
    private static final int MAX_EVENT_VISITS_PER_SCAN = 64;

    private final String name;
    private final int frameCount;
    private final float speed;
    private final PlaybackClock.Mode mode;
    private final Track globalTrack;
    /**
     * Part names in sorted order, because they come from a TreeSet; partTracks uses the same
     * indices and partIndices maps each name back to its index.
     */
    private final String[] partNames;
    private final Track[] partTracks;
    private final Map<String, Integer> partIndices;
    /**
     * Sorted by frame, then by authoredOrder; the binary searches in the event visitors depend on
     * this order.
     */
    private final AnimationEvent[] events;

    private SparsePartAnimation(
            String name,
            int frameCount,
            float speed,
            PlaybackClock.Mode mode,
            Track globalTrack,
            String[] partNames,
            Track[] partTracks,
            Map<String, Integer> partIndices,
            AnimationEvent[] events
    ) {
        this.name = name;
        this.frameCount = frameCount;
        this.speed = speed;
        this.mode = mode;
        this.globalTrack = globalTrack;
        this.partNames = partNames;
        this.partTracks = partTracks;
        this.partIndices = partIndices;
        this.events = events;
    }

    /**
     * Returns null when neither the metadata nor any part has a non-null key. Part entries with a
     * null or blank name, or with no non-null key, are skipped. Throws if there are more than
     * MAX_TRACKS part entries (counted before skipping), if any key has a negative frame, or if
     * the total key count exceeds MAX_AUTHORED_KEYS.
     */
    public static SparsePartAnimation compile(
            String name,
            UnifiedModelConfig.AnimationData metadata,
            Map<String, List<UnifiedModelConfig.KeyframeData>> parts
    ) {
        List<UnifiedModelConfig.KeyframeData> global =
                metadata == null ? List.of() : safe(metadata.getKeyframes());
        Map<String, List<UnifiedModelConfig.KeyframeData>> safeParts =
                parts == null ? Map.of() : parts;
        if (safeParts.size() > MAX_TRACKS) {
            throw new IllegalArgumentException("animation has too many part tracks: " + safeParts.size());
        }

        long authoredKeys = countKeys(global);
        int maxFrame = maxFrame(global);
        TreeSet<String> names = new TreeSet<>();
        for (Map.Entry<String, List<UnifiedModelConfig.KeyframeData>> entry : safeParts.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) {
                continue;
            }
            List<UnifiedModelConfig.KeyframeData> keys = safe(entry.getValue());
            int keyCount = countKeys(keys);
            if (keyCount == 0) {
                continue;
            }
            names.add(entry.getKey());
            authoredKeys = checkedAdd(authoredKeys, keyCount);
            maxFrame = Math.max(maxFrame, maxFrame(keys));
        }
        if (authoredKeys == 0L) {
            return null;
        }
        if (authoredKeys > MAX_AUTHORED_KEYS) {
            throw new IllegalArgumentException("animation has too many authored keys: " + authoredKeys);
        }

        int configuredDuration = metadata == null ? 0 : metadata.getDuration();
        // The frame count covers the last key and is never below the configured duration. For
        // example, a last key at frame 20 needs 21 frames; a configured duration of 40 raises that
        // to 40, while a configured duration of 10 is ignored.
        long requiredFrames = Math.max(1L, (long) maxFrame + 1L);
        long requestedFrames = Math.max(requiredFrames, configuredDuration);
        // Rejects frame counts above this bound, so the cast to int below cannot overflow.
        if (requestedFrames > 1073741823L) {
            throw new IllegalArgumentException("animation duration exceeds checked bucket range: " + requestedFrames);
        }
        int frameCount = (int) requestedFrames;
        // A missing, non-finite, zero or negative configured speed falls back to 1.
        float speed = metadata == null || !Float.isFinite(metadata.getSpeed()) || metadata.getSpeed() <= 0.0F
                ? 1.0F
                : metadata.getSpeed();
        PlaybackClock.Mode mode = toMode(metadata == null ? null : metadata.getLoopType());
        // One list is shared by every Track.compile call, so authoredOrder numbers global events
        // first and then part events in sorted name order. That order breaks ties between events
        // on the same frame.
        ArrayList<AnimationEvent> eventList = new ArrayList<>();
        // This can be null when the global list is empty or holds only nulls; writeGlobal handles
        // that case. Part tracks are never null, because each kept part has at least one non-null
        // key.
        Track globalTrack = Track.compile(global, eventList);
        String[] partNames = names.toArray(String[]::new);
        Track[] partTracks = new Track[partNames.length];
        Map<String, Integer> indices = new HashMap<>(Math.max(4, partNames.length * 2));
        for (int i = 0; i < partNames.length; i++) {
            indices.put(partNames[i], i);
            partTracks[i] = Track.compile(safeParts.get(partNames[i]), eventList);
        }
        eventList.sort(Comparator.comparingInt(AnimationEvent::frame)
                .thenComparingInt(AnimationEvent::authoredOrder));
        return new SparsePartAnimation(
                name,
                frameCount,
                speed,
                mode,
                globalTrack,
                partNames,
                partTracks,
                Map.copyOf(indices),
                eventList.toArray(AnimationEvent[]::new)
        );
    }

    /** Writes the global transform. Returns false when the animation has no global key. */
    public boolean writeGlobal(float frame, float[] out) {
        requireOutput(out);
        if (globalTrack == null) {
            identity(out);
            return false;
        }
        // Only LOOP mode blends across the end of the timeline back to the first key. In the other
        // modes, frames past the last key hold that key's values, and frames before the first key
        // hold the first key's values.
        globalTrack.sample(frame, frameCount, mode == PlaybackClock.Mode.LOOP, out);
        return true;
    }

    /** Writes one authored part transform. Returns false only when the part has no key. */
    public boolean writePart(String partName, float frame, float[] out) {
        requireOutput(out);
        // An unknown part name returns false and leaves out untouched.
        Integer index = partIndices.get(partName);
        if (index == null) {
            return false;
        }
        partTracks[index].sample(frame, frameCount, mode == PlaybackClock.Mode.LOOP, out);
        return true;
    }

    /**
     * Visits events in the half-open raw-frame range {@code (from, to]}. Passing a
     * negative previous frame for the first sampled tick includes frame zero.
     */
    public void visitEvents(double previousRawFrame, double currentRawFrame, EventConsumer consumer) {
        if (consumer == null || events.length == 0) {
            return;
        }
        double from = Double.isFinite(previousRawFrame) ? previousRawFrame : -1.0e-6D;
        double to = Double.isFinite(currentRawFrame) ? currentRawFrame : 0.0D;
        if (to < 0.0D || to + EVENT_EPSILON < from) {
            return;
        }
        // Clamping to just below zero means a negative start (the first tick) still includes frame
        // 0 but nothing earlier.
        from = Math.max(-1.0e-6D, from);
        EventBudget budget = new EventBudget(consumer, MAX_EVENT_VISITS_PER_SCAN);
        switch (mode) {
            // ONCE and HOLD play one pass, so the window is capped at the last frame and events
            // never repeat. For example, with 20 frames and a range of (15, 35], only frames 16 to
            // 19 qualify.
            case ONCE, HOLD -> visitForwardWindow(from, Math.min(to, frameCount - 1.0D), 0.0D, budget);
            case LOOP -> visitLoopWindows(from, to, budget);
            case PING_PONG -> visitPingPongWindows(from, to, budget);
        }
    }

    /**
     * Splits the range into cycles of length frameCount and shifts each into local frames. Example
     * with 20 frames and range (15, 25]: cycle 0 yields frames 16-19 at raw 16-19, and cycle 1
     * (base 20, local (-5, 5]) yields frames 0-5 at raw 20-25.
     */
    private void visitLoopWindows(double from, double to, EventBudget budget) {
        double period = frameCount;
        from = boundedCatchupStart(from, to, period);
        long firstCycle = Math.max(0L, (long) Math.floor(Math.max(0.0D, from) / period));
        long lastCycle = Math.max(firstCycle, (long) Math.floor(Math.max(0.0D, to) / period));
        for (long cycle = firstCycle; cycle <= lastCycle && !budget.exhausted(); cycle++) {
            double base = cycle * period;
            visitForwardWindow(from - base, to - base, base, budget);
            // Stops before cycle++ could overflow.
            if (cycle == Long.MAX_VALUE) {
                break;
            }
        }
    }

    /**
     * One ping-pong period is 2 × (frameCount − 1). An event at frame f fires at base + f going
     * forward and at base + period − f coming back. Example with 11 frames: the period is 20, so
     * an event at frame 4 fires at raw 4 and 16 in each cycle.
     */
    private void visitPingPongWindows(double from, double to, EventBudget budget) {
        // With at most one frame the period would be zero, so plain loop stepping is used instead.
        if (frameCount <= 1) {
            visitLoopWindows(from, to, budget);
            return;
        }
        double end = frameCount - 1.0D;
        double period = end * 2.0D;
        from = boundedCatchupStart(from, to, period);
        long firstCycle = Math.max(0L, (long) Math.floor(Math.max(0.0D, from) / period));
        long lastCycle = Math.max(firstCycle, (long) Math.floor(Math.max(0.0D, to) / period));
        for (long cycle = firstCycle; cycle <= lastCycle && !budget.exhausted(); cycle++) {
            double base = cycle * period;
            // Forward occurrences.
            visitForwardWindow(from - base, to - base, base, budget);

            // Backward occurrences. Iterating by descending frame visits them in
            // ascending time order; the end frames are skipped.
            double localFrom = from - base;
            double localTo = to - base;
            // These bounds pick the events whose mirrored occurrence, base + period − frame, can
            // fall inside the window. The exact check against from and to is done below.
            int first = firstFrameAtLeast(period - localTo - EVENT_EPSILON);
            int last = firstFrameAtLeast(period - localFrom - EVENT_EPSILON) - 1;
            for (int i = Math.min(last, events.length - 1); i >= first && !budget.exhausted(); i--) {
                AnimationEvent event = events[i];
                // On the backward pass, frame 0 is skipped because it coincides with the next
                // cycle's forward frame 0. The last frame is skipped because its backward
                // occurrence equals its forward one.
                if (event.frame() <= 0 || event.frame() >= frameCount - 1) {
                    continue;
                }
                double occurrence = base + period - event.frame();
                if (occurrence > from + EVENT_EPSILON && occurrence <= to + EVENT_EPSILON) {
                    budget.accept(event, occurrence);
                }
            }
            if (cycle == Long.MAX_VALUE) {
                break;
            }
        }
    }

    /**
     * Emits the events whose frame lies in (localFrom, localTo] and reports each at base + frame,
     * so consumers get unwrapped raw frames.
     */
    private void visitForwardWindow(double localFrom, double localTo, double base, EventBudget budget) {
        if (localTo + EVENT_EPSILON <= localFrom + EVENT_EPSILON) {
            return;
        }
        // Searching for frames strictly after localFrom keeps the window open at its start, so an
        // event is not fired twice by consecutive scans.
        int first = firstFrameAfter(localFrom + EVENT_EPSILON);
        double maximum = localTo + EVENT_EPSILON;
        for (int i = first; i < events.length && !budget.exhausted(); i++) {
            AnimationEvent event = events[i];
            if (event.frame() > maximum) {
                break;
            }
            double occurrence = base + event.frame();
            budget.accept(event, occurrence);
        }
    }

    /**
     * Limits catch-up work when the dispatch range spans many periods by
     * reducing it to a bounded number of trailing cycles.
     */
    private static double boundedCatchupStart(double from, double to, double period) {
        double horizon = period * MAX_EVENT_CATCHUP_PERIODS;
        if (!Double.isFinite(horizon) || to - from <= horizon) {
            return from;
        }
        return Math.max(from, to - horizon);
    }

    /**
     * Binary search for the index of the first event whose frame is strictly greater than the
     * argument; returns events.length if there is none.
     */
    private int firstFrameAfter(double frame) {
        int low = 0;
        int high = events.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (events[mid].frame() <= frame) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Same search, but finds the first event whose frame is greater than or equal to the argument.
     */
    private int firstFrameAtLeast(double frame) {
        int low = 0;
        int high = events.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (events[mid].frame() < frame) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public String name() { return name; }
    public int frameCount() { return frameCount; }
    public float speed() { return speed; }
    public PlaybackClock.Mode mode() { return mode; }
    public float frameDurationTicks() { return 1.0F; }
    public int partCount() { return partNames.length; }
    public String partName(int index) { return partNames[index]; }
    public int eventCount() { return events.length; }
    static int maxEventCatchupPeriods() { return MAX_EVENT_CATCHUP_PERIODS; }
    static int maxEventVisitsPerScan() { return MAX_EVENT_VISITS_PER_SCAN; }

    /**
     * A missing loop type plays as LOOP.
     */
    private static PlaybackClock.Mode toMode(UnifiedModelConfig.LoopType mode) {
        if (mode == null) {
            return PlaybackClock.Mode.LOOP;
        }
        return switch (mode) {
            case ONCE -> PlaybackClock.Mode.ONCE;
            case LOOP -> PlaybackClock.Mode.LOOP;
            case PING_PONG -> PlaybackClock.Mode.PING_PONG;
            case HOLD -> PlaybackClock.Mode.HOLD;
        };
    }

    /**
     * Null keys are ignored; an empty or all-null list gives 0.
     */
    private static int maxFrame(List<UnifiedModelConfig.KeyframeData> keys) {
        int maximum = 0;
        for (UnifiedModelConfig.KeyframeData key : keys) {
            if (key != null) {
                maximum = Math.max(maximum, key.getFrame());
            }
        }
        return maximum;
    }

    /**
     * Counts only non-null keys and throws on the first negative frame, so the sampling and event
     * code only ever sees frames of zero or more.
     */
    private static int countKeys(List<UnifiedModelConfig.KeyframeData> keys) {
        int count = 0;
        for (UnifiedModelConfig.KeyframeData key : keys) {
            if (key == null) {
                continue;
            }
            if (key.getFrame() < 0) {
                throw new IllegalArgumentException("negative animation frame");
            }
            count++;
        }
        return count;
    }

    /**
     * Overflow check that holds for the non-negative counts passed in here: a wrapped sum comes
     * out below left.
     */
    private static long checkedAdd(long left, long right) {
        long result = left + right;
        if (result < left) {
            throw new IllegalArgumentException("key count overflow");
        }
        return result;
    }

    private static List<UnifiedModelConfig.KeyframeData> safe(List<UnifiedModelConfig.KeyframeData> keys) {
        return keys == null ? List.of() : keys;
    }

    private static void requireOutput(float[] out) {
        if (out == null || out.length < VALUE_WIDTH) {
            throw new IllegalArgumentException("transform output must have 9 floats");
        }
    }

    private static void identity(float[] out) {
        Arrays.fill(out, 0, VALUE_WIDTH, 0.0F);
        out[6] = out[7] = out[8] = 1.0F;
    }

    /**
     * Receives each event with its unwrapped raw frame. For example, frame 5 in the fourth loop of
     * a 20-frame animation arrives as 65.
     */
    @FunctionalInterface
    public interface EventConsumer {
        void accept(AnimationEvent event, double occurrenceFrame);
    }

    /**
     * authoredOrder is the event's position in the shared list at the time it was added during
     * compile.
     */
    public record AnimationEvent(
            int frame,
            String soundPath,
            float soundChance,
            String soundMode,
            String behaviorTrigger,
            int authoredOrder
    ) {
    }

    /**
     * Wraps the consumer and counts down remaining calls. Once the count reaches zero, accept
     * drops further events, and the visitor loops check exhausted so they can stop early.
     */
    private static final class EventBudget {
        private final EventConsumer delegate;
        private int remaining;

        private EventBudget(EventConsumer delegate, int remaining) {
            this.delegate = delegate;
            this.remaining = remaining;
        }

        private boolean exhausted() {
            return remaining <= 0;
        }

        private void accept(AnimationEvent event, double rawOccurrenceFrame) {
            if (remaining <= 0) {
                return;
            }
            remaining--;
            delegate.accept(event, rawOccurrenceFrame);
        }
    }

    /**
     * frames is strictly ascending with no duplicates. values holds nine floats per entry in
     * frames. interpolation holds the enum ordinal of the easing used from that key to the next.
     */
    private static final class Track {
        private final int[] frames;
        private final float[] values;
        private final byte[] interpolation;

        private Track(int[] frames, float[] values, byte[] interpolation) {
            this.frames = frames;
            this.values = values;
            this.interpolation = interpolation;
        }

        /**
         * Returns null when the list is empty or holds only nulls. Events come from every non-null
         * key, including keys later dropped as duplicate frames. The sound path is preferred over
         * the sound trigger. The chance defaults to 1 when null or non-finite, and is clamped to
         * [0, 1] otherwise.
         */
        static Track compile(
                List<UnifiedModelConfig.KeyframeData> source,
                List<AnimationEvent> events
        ) {
            if (source == null || source.isEmpty()) {
                return null;
            }
            ArrayList<IndexedKey> ordered = new ArrayList<>(source.size());
            for (int i = 0; i < source.size(); i++) {
                UnifiedModelConfig.KeyframeData key = source.get(i);
                if (key == null) {
                    continue;
                }
                ordered.add(new IndexedKey(key, i));

                String sound = nonBlank(key.getSoundPath()) ? key.getSoundPath() : key.getSoundTrigger();
                String behavior = key.getBehaviorTrigger();
                if (nonBlank(sound) || nonBlank(behavior)) {
                    float chance = key.getSoundChance() == null || !Float.isFinite(key.getSoundChance())
                            ? 1.0F
                            : Math.max(0.0F, Math.min(1.0F, key.getSoundChance()));
                    events.add(new AnimationEvent(
                            key.getFrame(),
                            sound,
                            chance,
                            key.getSoundMode(),
                            behavior,
                            events.size()
                    ));
                }
            }
            if (ordered.isEmpty()) {
                return null;
            }
            // Ordering by frame and then by source index puts the last authored key last within
            // each run of equal frames.
            ordered.sort(Comparator.comparingInt((IndexedKey item) -> item.key.getFrame())
                    .thenComparingInt(item -> item.sourceIndex));

            // Counts distinct frames: an item counts only when the next item has a different
            // frame, or when it is the last item.
            int unique = 0;
            for (int i = 0; i < ordered.size(); i++) {
                if (i + 1 == ordered.size()
                        || ordered.get(i + 1).key.getFrame() != ordered.get(i).key.getFrame()) {
                    unique++;
                }
            }

            int[] frames = new int[unique];
            // multiplyExact throws instead of silently wrapping the array size.
            float[] values = new float[Math.multiplyExact(unique, VALUE_WIDTH)];
            byte[] interpolation = new byte[unique];
            int target = 0;
            for (int i = 0; i < ordered.size(); i++) {
                IndexedKey indexed = ordered.get(i);
                // Last authored key wins for identical timestamps.
                if (i + 1 < ordered.size()
                        && ordered.get(i + 1).key.getFrame() == indexed.key.getFrame()) {
                    continue;
                }
                UnifiedModelConfig.KeyframeData key = indexed.key;
                frames[target] = key.getFrame();
                int offset = target * VALUE_WIDTH;
                writeVector(values, offset, key.getRotation(), 0.0F);
                writeVector(values, offset + 3, key.getPosition(), 0.0F);
                writeVector(values, offset + 6, key.getScale(), 1.0F);
                UnifiedModelConfig.InterpolationType type = key.getInterpolation();
                // A missing interpolation is stored as LINEAR.
                interpolation[target] = (byte) (type == null
                        ? UnifiedModelConfig.InterpolationType.LINEAR.ordinal()
                        : type.ordinal());
                target++;
            }
            return new Track(frames, values, interpolation);
        }

        /**
         * A single key is copied as is. Otherwise the binary search finds previous, the last key
         * at or before the frame, and the segment from it to the next key is blended.
         */
        void sample(float frame, int duration, boolean loop, float[] out) {
            int count = frames.length;
            if (count == 1) {
                copy(0, out);
                return;
            }
            int low = 0;
            int high = count - 1;
            int previous = -1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (frames[mid] <= frame) {
                    previous = mid;
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            if (previous < 0) {
                // Before the first key in loop mode, the segment runs from the last key, across
                // the duration end, to the first key. Example: duration 20, keys at 5 and 15,
                // frame 2: distance 10, elapsed 7, t 0.7.
                if (loop) {
                    previous = count - 1;
                    int next = 0;
                    float distance = duration - frames[previous] + frames[next];
                    float elapsed = frame + duration - frames[previous];
                    if (distance > 0.0F) {
                        float t = applyInterpolation(Math.max(0.0F, Math.min(1.0F, elapsed / distance)),
                                interpolationType(previous));
                        interpolate(previous, next, t, out);
                        return;
                    }
                }
                copy(0, out);
                return;
            }
            int next = previous + 1;
            float distance;
            float elapsed;
            // Past the last key, non-loop playback holds that key. Loop playback blends toward key
            // 0; with the keys above, frame 18 gives distance 10, elapsed 3, t 0.3.
            if (next >= count) {
                if (!loop) {
                    copy(previous, out);
                    return;
                }
                next = 0;
                distance = duration - frames[previous] + frames[0];
                elapsed = frame - frames[previous];
            } else {
                distance = frames[next] - frames[previous];
                elapsed = frame - frames[previous];
            }
            // Written as a negation so that a zero or NaN distance also falls back to copying the
            // earlier key.
            if (!(distance > 0.0F)) {
                copy(previous, out);
                return;
            }
            // t is clamped to [0, 1] before easing, and the easing comes from the segment's
            // starting key.
            float t = applyInterpolation(
                    Math.max(0.0F, Math.min(1.0F, elapsed / distance)),
                    interpolationType(previous)
            );
            interpolate(previous, next, t, out);
        }

        /**
         * Rotation channels go through BoneKeyframe.lerpAngle; position and scale are blended
         * linearly.
         */
        private void interpolate(int fromIndex, int toIndex, float t, float[] out) {
            int ao = fromIndex * VALUE_WIDTH;
            int bo = toIndex * VALUE_WIDTH;
            out[0] = BoneKeyframe.lerpAngle(values[ao], values[bo], t);
            out[1] = BoneKeyframe.lerpAngle(values[ao + 1], values[bo + 1], t);
            out[2] = BoneKeyframe.lerpAngle(values[ao + 2], values[bo + 2], t);
            for (int i = 3; i < VALUE_WIDTH; i++) {
                out[i] = values[ao + i] + (values[bo + i] - values[ao + i]) * t;
            }
        }

        private void copy(int index, float[] out) {
            System.arraycopy(values, index * VALUE_WIDTH, out, 0, VALUE_WIDTH);
        }

        /**
         * Reads the stored byte as unsigned. An ordinal outside the enum falls back to LINEAR.
         */
        private UnifiedModelConfig.InterpolationType interpolationType(int index) {
            UnifiedModelConfig.InterpolationType[] types = UnifiedModelConfig.InterpolationType.values();
            int ordinal = interpolation[index] & 0xFF;
            return ordinal < types.length ? types[ordinal] : UnifiedModelConfig.InterpolationType.LINEAR;
        }

        /**
         * STEP always returns 0, so a segment holds its starting key until the next key. SMOOTH is
         * the smoothstep curve 3t² − 2t³. BEZIER uses the quintic 6t⁵ − 15t⁴ + 10t³. All three map
         * 0 to 0, and SMOOTH and BEZIER map 1 to 1.
         */
        private static float applyInterpolation(float t, UnifiedModelConfig.InterpolationType interpolation) {
            return switch (interpolation) {
                case STEP -> 0.0F;
                case SMOOTH -> t * t * (3.0F - 2.0F * t);
                case BEZIER -> t * t * t * (t * (6.0F * t - 15.0F) + 10.0F);
                case LINEAR -> t;
            };
        }

        /**
         * A null vector fills all three slots with the fallback: 0 for rotation and position, 1
         * for scale. Otherwise each non-finite component is replaced one by one.
         */
        private static void writeVector(float[] target, int offset,
                                        UnifiedModelConfig.Vector3f value,
                                        float fallback) {
            if (value == null) {
                target[offset] = target[offset + 1] = target[offset + 2] = fallback;
                return;
            }
            target[offset] = finite(value.x, fallback);
            target[offset + 1] = finite(value.y, fallback);
            target[offset + 2] = finite(value.z, fallback);
        }

        private static float finite(float value, float fallback) {
            return Float.isFinite(value) ? value : fallback;
        }

        private static boolean nonBlank(String value) {
            return value != null && !value.isBlank();
        }

        private record IndexedKey(UnifiedModelConfig.KeyframeData key, int sourceIndex) {
        }
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }
}
