/*
 * Provides static helpers over keyframe lists in which each key is identified by a frame number: a
 * PersistedKeyframe carries an explicit frame, and any other Keyframe falls back to its list
 * index. getOrCreate, put and remove first call normalizeAndSort. That call leaves only
 * PersistedKeyframe entries, sorted by frame with one per frame, which the casts and the
 * sorted-insert loops rely on. The read helpers do not normalize and work on the list as given.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.animation.PersistedKeyframe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Pure sparse-frame operations on keyframe lists. */
public final class SparseKeyframeTrack {
    private SparseKeyframeTrack() {
    }

    /**
     * Negative frames and negative indices both clamp to 0.
     */
    public static int frameOf(Keyframe keyframe, int indexFallback) {
        return keyframe instanceof PersistedKeyframe persisted
                ? Math.max(0, persisted.frame)
                : Math.max(0, indexFallback);
    }

    /**
     * The duration is the highest frame plus one: keys at 3 and 47 give 48. A list holding only
     * nulls gives 0.
     */
    public static int durationFrames(List<? extends Keyframe> keyframes) {
        if (keyframes == null || keyframes.isEmpty()) {
            return 0;
        }
        int maximum = -1;
        for (int index = 0; index < keyframes.size(); index++) {
            final Keyframe keyframe = keyframes.get(index);
            if (keyframe != null) {
                maximum = Math.max(maximum, frameOf(keyframe, index));
            }
        }
        return maximum < 0 ? 0 : maximum + 1;
    }

    /**
     * Nulls are skipped and list order is kept, so the result may be unsorted or contain repeats.
     */
    public static List<Integer> frameNumbers(List<? extends Keyframe> keyframes) {
        if (keyframes == null || keyframes.isEmpty()) {
            return List.of();
        }
        final ArrayList<Integer> frames = new ArrayList<>(keyframes.size());
        for (int index = 0; index < keyframes.size(); index++) {
            final Keyframe keyframe = keyframes.get(index);
            if (keyframe != null) {
                frames.add(frameOf(keyframe, index));
            }
        }
        return frames;
    }

    /** Returns the storage index of an exact frame, or -1 when the frame has no authored key. */
    public static int exactIndex(List<? extends Keyframe> keyframes, int frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            return -1;
        }
        // The target is clamped the same way frameOf clamps, so frame -4 matches a key stored at
        // 0. The first match wins.
        final int target = Math.max(0, frame);
        for (int index = 0; index < keyframes.size(); index++) {
            final Keyframe keyframe = keyframes.get(index);
            if (keyframe != null && frameOf(keyframe, index) == target) {
                return index;
            }
        }
        return -1;
    }

    public static Keyframe exact(List<? extends Keyframe> keyframes, int frame) {
        final int index = exactIndex(keyframes, frame);
        return index < 0 ? null : keyframes.get(index);
    }

    /**
     * Creates the first sparse key for this channel/frame by copying the current interpolated transform.
     * Existing exact keys are returned unchanged. No interpolation seed is inserted.
     */
    public static PersistedKeyframe getOrCreate(List<Keyframe> keyframes, int frame, Keyframe interpolatedSeed) {
        // Normalizing first makes the cast below and the insertion loop valid. The loop keeps the
        // list sorted: with keys at 0 and 10, target 5 is inserted at index 1. A null seed yields
        // a key with default values.
        if (keyframes == null) {
            throw new IllegalArgumentException("frames");
        }
        normalizeAndSort(keyframes);
        final int target = Math.max(0, frame);
        final int existing = exactIndex(keyframes, target);
        if (existing >= 0) {
            return (PersistedKeyframe) keyframes.get(existing);
        }
        final PersistedKeyframe created = copy(interpolatedSeed, target);
        int insertAt = 0;
        while (insertAt < keyframes.size()
                && ((PersistedKeyframe) keyframes.get(insertAt)).frame < target) {
            insertAt++;
        }
        keyframes.add(insertAt, created);
        return created;
    }

    /** Inserts a frame number bound to a supplied state, replacing the same frame without adding neighbors. */
    public static PersistedKeyframe put(List<Keyframe> keyframes, int frame, Keyframe state) {
        if (keyframes == null) {
            throw new IllegalArgumentException("frames");
        }
        normalizeAndSort(keyframes);
        final int target = Math.max(0, frame);
        // The list stores a fresh copy, never the caller's state object, so later edits to that
        // object do not reach the track.
        final PersistedKeyframe replacement = copy(state, target);
        final int existing = exactIndex(keyframes, target);
        if (existing >= 0) {
            keyframes.set(existing, replacement);
            return replacement;
        }
        int insertAt = 0;
        while (insertAt < keyframes.size()
                && ((PersistedKeyframe) keyframes.get(insertAt)).frame < target) {
            insertAt++;
        }
        keyframes.add(insertAt, replacement);
        return replacement;
    }

    /**
     * The frame is clamped inside exactIndex, so a negative frame removes the key at 0.
     */
    public static boolean remove(List<Keyframe> keyframes, int frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            return false;
        }
        normalizeAndSort(keyframes);
        final int index = exactIndex(keyframes, frame);
        if (index < 0) {
            return false;
        }
        keyframes.remove(index);
        return true;
    }

    /**
     * A non-persisted key is given its current index as its frame, counted before the nulls are
     * removed. The sort is stable, and the duplicate pass runs backwards and removes the earlier
     * key of each equal pair. As a result, the last key in list order wins for each frame: for
     * three keys on frame 2, index 1 goes and then index 0, leaving the third. Running backwards
     * keeps the remaining indices valid.
     */
    public static void normalizeAndSort(List<Keyframe> keyframes) {
        if (keyframes == null) {
            return;
        }
        for (int index = 0; index < keyframes.size(); index++) {
            final Keyframe keyframe = keyframes.get(index);
            if (keyframe != null && !(keyframe instanceof PersistedKeyframe)) {
                keyframes.set(index, copy(keyframe, index));
            }
        }
        keyframes.removeIf(Objects::isNull);
        keyframes.sort(Comparator.comparingInt(keyframe -> ((PersistedKeyframe) keyframe).frame));
        for (int index = keyframes.size() - 2; index >= 0; index--) {
            if (((PersistedKeyframe) keyframes.get(index)).frame
                    == ((PersistedKeyframe) keyframes.get(index + 1)).frame) {
                keyframes.remove(index);
            }
        }
    }

    /**
     * The frame is clamped to 0 or more. Transform and sound fields are copied from any Keyframe,
     * but interpolation and behaviorTrigger only from a PersistedKeyframe; otherwise they keep
     * their defaults.
     */
    public static PersistedKeyframe copy(Keyframe source, int frame) {
        final PersistedKeyframe copy = new PersistedKeyframe(Math.max(0, frame));
        if (source == null) {
            return copy;
        }
        copy.rotationX = source.rotationX;
        copy.rotationY = source.rotationY;
        copy.rotationZ = source.rotationZ;
        copy.offsetX = source.offsetX;
        copy.offsetY = source.offsetY;
        copy.offsetZ = source.offsetZ;
        copy.scaleX = source.scaleX;
        copy.scaleY = source.scaleY;
        copy.scaleZ = source.scaleZ;
        copy.soundPath = source.soundPath;
        copy.soundChance = source.soundChance;
        copy.soundMode = source.soundMode;
        if (source instanceof PersistedKeyframe persisted) {
            copy.interpolation = persisted.interpolation;
            copy.behaviorTrigger = persisted.behaviorTrigger;
        }
        return copy;
    }
}
