/*
 * Holds one entity's animation state: whole-model and per-part keyframes per activity, animation
 * metadata, sparse frame numbers per part, a tick counter, an editor cursor, a sound
 * de-duplication record, and global and per-part transforms. The current activity name selects
 * which lists getCurrentKeyframes and getCurrentPartAnimations return, and ensureActivity creates
 * empty entries before switching. Most collection getters return the live stored objects rather
 * than copies, so callers that change them change this state. The bulk setters store copies of the
 * lists they receive, so later edits to the caller's list do not leak in.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holds per-entity runtime state for the OBJ model animation system and the
 * identity of the object model it was built from.
 */
public class OBJEntityData {

    private OBJModel currentModel;
    @Nullable
    private String currentModelKey;
    @Nullable
    private String sourceModelCategory;
    @Nullable
    private String sourceModelId;

    /**
     * Activity name to the whole-model keyframe list.
     */
    private final Map<String, List<Keyframe>> animations = new HashMap<>();
    private final Map<String, UnifiedModelConfig.AnimationData> animationMetadata = new HashMap<>();
    /**
     * Activity name, then part name, to that part's keyframe list.
     */
    private final Map<String, Map<String, List<Keyframe>>> partAnimations = new HashMap<>();
    /**
     * Activity, then part, to logical frame ids; kept separately from partAnimations, so replacing
     * a part's keyframes does not touch its frame ids.
     */
    private final Map<String, Map<String, List<Integer>>> partFrameNumbers = new HashMap<>();

    /**
     * Until setActivity or ensureActivity runs, current lookups use "idle", which is empty unless
     * keyframes were added under that name.
     */
    private String currentActivity = "idle";
    /**
     * Only increases through tick(); nothing here resets it, and as an int it wraps negative past
     * Integer.MAX_VALUE.
     */
    private int animationTick = 0;
    private int guiFrameCursor = 0;
    private final Map<String, Integer> lastSoundFrame = new HashMap<>();

    private float globalOffsetX;
    private float globalOffsetY;
    private float globalOffsetZ;

    /**
     * Global rotation and scale of the whole model.
     */
    private float globalRotationX;
    private float globalRotationY;
    private float globalRotationZ;
    /**
     * Scale starts at 1 and offsets and rotations at 0, so an entity whose transforms are never
     * set keeps the model unchanged.
     */
    private float globalScaleX = 1.0f;
    private float globalScaleY = 1.0f;
    private float globalScaleZ = 1.0f;

    /**
     * Per-part resting transforms, keyed by part name.
     */
    private final Map<String, float[]> partGlobalTransforms = new HashMap<>();

    public OBJModel getCurrentModel() { return currentModel; }
    public void setCurrentModel(OBJModel model) { this.currentModel = model; }

    @Nullable
    public String getCurrentModelKey() { return currentModelKey; }
    public void setCurrentModelKey(@Nullable String k) { this.currentModelKey = k; }

    @Nullable
    public String getSourceModelCategory() { return sourceModelCategory; }

    @Nullable
    public String getSourceModelId() { return sourceModelId; }

    /**
     * Stores the {@code (category, modelId)} pair of the source object model.
     * Both are cleared unless both values are non-null and non-blank.
     */
    public void setSourceModelIdentity(@Nullable String category, @Nullable String modelId) {
        // Example: ("entities", "  ") counts as incomplete, so both fields become null rather than
        // keeping one half of the pair.
        boolean complete = category != null && !category.isBlank()
                && modelId != null && !modelId.isBlank();
        this.sourceModelCategory = complete ? category : null;
        this.sourceModelId = complete ? modelId : null;
    }

    public void ensureActivity(String activity) {
        // computeIfAbsent keeps any keyframes already stored for the activity; only missing
        // entries are created.
        animations.computeIfAbsent(activity, k -> new ArrayList<>());
        partAnimations.computeIfAbsent(activity, k -> new HashMap<>());
        currentActivity = activity;
    }

    public List<Keyframe> getCurrentKeyframes() {
        // The fallback list is immutable, so adding to the result throws
        // UnsupportedOperationException when the activity has no entry.
        return animations.getOrDefault(currentActivity, Collections.emptyList());
    }

    public Map<String, List<Keyframe>> getAnimations() {
        return animations;
    }

    public Map<String, UnifiedModelConfig.AnimationData> getAllAnimationMetadata() {
        return animationMetadata;
    }

    public UnifiedModelConfig.AnimationData getAnimationMetadata(String activity) {
        return animationMetadata.get(activity);
    }

    public void setAnimationMetadata(String activity, UnifiedModelConfig.AnimationData metadata) {
        // A null or blank activity is ignored without error; otherwise the stored value is
        // whatever AnimationDocumentCodec.copyAnimationMetadata returns for it.
        if (activity == null || activity.isBlank()) {
            return;
        }
        animationMetadata.put(activity, AnimationDocumentCodec.copyAnimationMetadata(metadata, activity));
    }

    public void clearAnimationMetadata() {
        animationMetadata.clear();
    }

    public Map<String, List<Keyframe>> getCurrentPartAnimations() {
        return partAnimations.getOrDefault(currentActivity, Collections.emptyMap());
    }

    public Map<String, Map<String, List<Keyframe>>> getAllPartAnimations() {
        return partAnimations;
    }

    public List<Keyframe> getPartKeyframes(String activity, String part) {
        // Read-only lookup: a missing activity or part yields an immutable empty list, and nothing
        // is created.
        return partAnimations.getOrDefault(activity, Collections.emptyMap())
                .getOrDefault(part, Collections.emptyList());
    }

    public List<Keyframe> getOrCreatePartKeyframes(String activity, String part) {
        // Creates both map levels when needed and returns the mutable list held in the map, so
        // adding to it stores the keyframes.
        return partAnimations.computeIfAbsent(activity, a -> new HashMap<>())
                .computeIfAbsent(part, p -> new ArrayList<>());
    }

    public void addPartKeyframe(String activity, String part, Keyframe kf) {
        partAnimations.computeIfAbsent(activity, a -> new HashMap<>())
                .computeIfAbsent(part, p -> new ArrayList<>())
                .add(kf);
    }

    public void clearAndAddPartKeyframes(String activity, String part, List<Keyframe> list) {
        // Replaces only this part's list with a copy; other parts of the activity stay as they
        // were.
        partAnimations.computeIfAbsent(activity, a -> new HashMap<>())
                .put(part, new ArrayList<>(list));
    }

    public void addKeyframe(String activity, Keyframe kf) {
        animations.computeIfAbsent(activity, k -> new ArrayList<>()).add(kf);
    }

    public void clearAndAddKeyframes(String activity, List<Keyframe> list) {
        // Replaces the activity's list with a copy whether or not one existed.
        animations.put(activity, new ArrayList<>(list));
    }

    public List<Keyframe> getOrCreateKeyframes(String activity) {
        return animations.computeIfAbsent(activity, k -> new ArrayList<>());
    }

    /**
     * Unlike ensureActivity this creates no entries, so the current lookups fall back to empty
     * results.
     */
    public void setActivity(String a) { currentActivity = a; }
    public String getCurrentActivity() { return currentActivity; }

    public void tick() { animationTick++; }
    public int getAnimationTick() { return animationTick; }

    /** Editor playback cursor; never negative. */
    public int getGuiFrameCursor() { return guiFrameCursor; }

    public void setGuiFrameCursor(int cursor) {
        // Negative values clamp to zero, so -3 is stored as 0.
        this.guiFrameCursor = Math.max(0, cursor);
    }

    public boolean shouldTriggerSoundFor(String activity, int frameIndex) {
        // Suppresses a repeat of the same frame for an activity. Example: frames 4, 4, 5, 4 give
        // true, false, true, true, and the first call for an activity is always true.
        Integer prev = lastSoundFrame.get(activity);
        // prev is unboxed for the comparison with the int, so values are compared, not Integer
        // references.
        if (prev != null && prev == frameIndex) return false;
        lastSoundFrame.put(activity, frameIndex);
        return true;
    }

    /** Per-part logical frame ids for sparse timelines. */
    public void setFrameNumbersForPart(String activity, String part, List<Integer> frameNumbers) {
        // Stores a copy of the caller's list.
        partFrameNumbers.computeIfAbsent(activity, a -> new HashMap<>())
                .put(part, new ArrayList<>(frameNumbers));
    }

    public List<Integer> getFrameNumbersForPart(String activity, String part) {
        return partFrameNumbers.getOrDefault(activity, Collections.emptyMap())
                .getOrDefault(part, Collections.emptyList());
    }

    /** Clears per-part frame id metadata. */
    public void clearAllPartFrameNumbers() {
        // Only the frame ids are cleared; the part keyframes themselves stay.
        partFrameNumbers.clear();
    }

    public float getGlobalOffsetX() { return globalOffsetX; }
    public float getGlobalOffsetY() { return globalOffsetY; }
    public float getGlobalOffsetZ() { return globalOffsetZ; }
    public float getGlobalRotationX() { return globalRotationX; }
    public float getGlobalRotationY() { return globalRotationY; }
    public float getGlobalRotationZ() { return globalRotationZ; }
    public float getGlobalScaleX() { return globalScaleX; }
    public float getGlobalScaleY() { return globalScaleY; }
    public float getGlobalScaleZ() { return globalScaleZ; }

    /**
     * None of these setters validate input, so a zero or negative scale is stored as given.
     */
    public void setGlobalOffset(float x, float y, float z) {
        this.globalOffsetX = x;
        this.globalOffsetY = y;
        this.globalOffsetZ = z;
    }

    public void setGlobalRotation(float x, float y, float z) {
        this.globalRotationX = x;
        this.globalRotationY = y;
        this.globalRotationZ = z;
    }

    public void setGlobalScale(float x, float y, float z) {
        this.globalScaleX = x;
        this.globalScaleY = y;
        this.globalScaleZ = z;
    }

    /**
     * Sets the resting transform (rx, ry, rz, ox, oy, oz, sx, sy, sz) for a specific part.
     */
    public void setPartGlobalTransform(String part,
                                       float rx, float ry, float rz,
                                       float ox, float oy, float oz,
                                       float sx, float sy, float sz) {
        // The array is laid out as rotation (indices 0-2), offset (3-5) and scale (6-8), and
        // replaces any earlier array for the part.
        partGlobalTransforms.put(part,
                new float[]{rx, ry, rz, ox, oy, oz, sx, sy, sz});
    }

    /**
     * Part transform: {rx, ry, rz, ox, oy, oz, sx, sy, sz}, or null if none is set for the part.
     */
    public float[] getPartGlobalTransform(String part) {
        // The stored array itself is returned, so writing into it changes the part's transform.
        return partGlobalTransforms.get(part);
    }

    /** Returns all per-part global transform overrides. */
    public Map<String, float[]> getAllPartGlobalTransforms() {
        // The live map is returned; entries put or removed through it change the stored
        // transforms.
        return partGlobalTransforms;
    }

    /** Clears all per-part transform overrides. */
    public void clearPartGlobalTransforms() {
        partGlobalTransforms.clear();
    }
}
