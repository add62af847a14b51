/*
 * Thin synchronized front over UnifiedConfigManager for named animation sets: each read, write or
 * removal first calls load(), which loads the shared store at most once, then delegates. SetData
 * is the mutable carrier of one set's keyframes, per-part tracks, pivots, textures and transform
 * data. deepCopy detaches a caller's SetData before it is stored. Every public static locks the
 * class monitor, so the nested calls in getAllAnimationSets re-enter the same lock.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.AnimationSetRemovalResult;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Animation set helper backed by {@link UnifiedConfigManager}.
 */
public class AnimationSetManager {
    /**
     * Mutable holder for one animation set; its map fields start empty, and the outer key of
     * animations and partAnimations is an activity name, with partAnimations further keyed by
     * part.
     */
    public static class SetData {
        public String name;
        public String modelPath;
        public String sourceModelCategory;
        public String sourceModelId;
        public String texturePath;
        public Map<String, List<Keyframe>> animations = new HashMap<>();
        public Map<String, UnifiedModelConfig.AnimationData> animationMetadata = new HashMap<>();
        public Map<String, Map<String, List<Keyframe>>> partAnimations = new HashMap<>();
        public Map<String, float[]> partPivots = new HashMap<>();
        public Map<String, String> materialTextures = new HashMap<>();
        public UnifiedModelConfig.Transform transform;
        public UnifiedModelConfig.Transform globalBaseTransform;
        public Map<String, UnifiedModelConfig.Transform> partGlobalTransforms = new HashMap<>();
        public UnifiedModelConfig.SkeletonConfig skeletonConfig;
        public Map<String, UnifiedModelConfig.BoneAnimationConfig> boneAnimations = new HashMap<>();
    }

    /**
     * Guarded by the class monitor; once true, load() never delegates again.
     */
    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) { return; }
        // The flag is set before delegating, so a call that re-enters load() during
        // UnifiedConfigManager.load() returns at once.
        loaded = true;
        UnifiedConfigManager.load();
    }

    public static synchronized void save() {
        // A save before anything has been loaded does nothing.
        if (!loaded) { return; }
        UnifiedConfigManager.save();
    }

    public static synchronized void set(String name, String modelPath, Map<String, List<Keyframe>> animations, Map<String, Map<String, List<Keyframe>>> partAnimations) {
        // Same as setResult, but the SaveResult is dropped, so a failed save is silent to the
        // caller.
        setResult(name, modelPath, animations, partAnimations);
    }

    public static synchronized SaveResult setResult(String name, String modelPath, Map<String, List<Keyframe>> animations, Map<String, Map<String, List<Keyframe>>> partAnimations) {
        load();
        return UnifiedConfigManager.setAnimationSetResult(name, modelPath, animations, partAnimations);
    }

    public static synchronized SaveResult setResult(String name, SetData data) {
        load();
        try {
            // The store receives a detached copy, so later edits to the caller's data, keyframes
            // or transforms do not change what was stored.
            return UnifiedConfigManager.setAnimationSetResult(name, deepCopy(data));
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to copy animation-set data: " + exception.getMessage(), null, exception);
        }
    }

    public static synchronized Set<String> listNames() {
        load();
        return UnifiedConfigManager.listAnimationSetNames();
    }

    public static synchronized SetData get(String name) {
        load();
        return UnifiedConfigManager.getAnimationSet(name);
    }

    public static synchronized Map<String, Map<String, Object>> getAllAnimationSets() {
        load();
        Map<String, Map<String, Object>> result = new HashMap<>();
        Set<String> names = listNames();
        // Each name is fetched again with get(); a name whose set is null is left out, and
        // "global" is null when the set has no "__global__" activity.
        for (String name : names) {
            SetData data = get(name);
            if (data != null) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("modelPath", data.modelPath);
                entry.put("texturePath", data.texturePath);
                entry.put("global", data.animations.get("__global__"));
                entry.put("metadata", data.animationMetadata);
                entry.put("parts", data.partAnimations);
                result.put(name, entry);
            }
        }
        return result;
    }

    public static synchronized void remove(String name) {
        // The result is discarded; use removeResult or removeDetailedResult to learn whether
        // anything was removed.
        removeResult(name);
    }

    public static synchronized boolean removeResult(String name) {
        return removeDetailedResult(name).success();
    }

    public static synchronized AnimationSetRemovalResult removeDetailedResult(String name) {
        load();
        return UnifiedConfigManager.removeAnimationSetDetailedResult(name);
    }

    public static SetData deepCopy(SetData source) {
        // Null in gives null out; null maps in the source leave the copy's matching maps empty
        // rather than null.
        if (source == null) { return null; }
        SetData copy = new SetData();
        copy.name = source.name;
        copy.modelPath = source.modelPath;
        copy.sourceModelCategory = source.sourceModelCategory;
        copy.sourceModelId = source.sourceModelId;
        copy.texturePath = source.texturePath;
        if (source.animations != null) {
            source.animations.forEach((activity, frames) -> copy.animations.put(activity, copyFrames(frames)));
        }
        if (source.partAnimations != null) {
            source.partAnimations.forEach((activity, parts) -> {
                Map<String, List<Keyframe>> copiedParts = new HashMap<>();
                // A null part map under an activity becomes an empty map, so the activity key is
                // kept.
                if (parts != null) {
                    parts.forEach((part, frames) -> copiedParts.put(part, copyFrames(frames)));
                }
                copy.partAnimations.put(activity, copiedParts);
            });
        }
        if (source.partPivots != null) {
            // Each pivot array is cloned; a null pivot stays null.
            source.partPivots.forEach((part, pivot) -> copy.partPivots.put(part, pivot == null ? null : pivot.clone()));
        }
        if (source.materialTextures != null) { copy.materialTextures.putAll(source.materialTextures); }
        // The config-typed fields are packed into a throwaway UnifiedModelConfig so
        // AnimationDocumentCodec.deepCopy can detach them together, then unpacked into the copy.
        UnifiedModelConfig carrier = new UnifiedModelConfig();
        carrier.transform = source.transform;
        carrier.setAnimations(source.animationMetadata);
        carrier.setGlobalBaseTransform(source.globalBaseTransform);
        carrier.setPartGlobalTransforms(source.partGlobalTransforms);
        carrier.setSkeletonConfig(source.skeletonConfig);
        carrier.setBoneAnimations(source.boneAnimations);
        UnifiedModelConfig detached = AnimationDocumentCodec.deepCopy(carrier);
        copy.transform = detached.transform;
        // Metadata is read back through decodeAnimationMetadata to rebuild the AnimationData map
        // from the detached carrier.
        copy.animationMetadata.putAll(AnimationDocumentCodec.decodeAnimationMetadata(detached.getAnimations()));
        copy.globalBaseTransform = detached.getGlobalBaseTransform();
        copy.partGlobalTransforms.putAll(detached.getPartGlobalTransforms());
        copy.skeletonConfig = detached.getSkeletonConfig();
        copy.boneAnimations.putAll(detached.getBoneAnimations());
        return copy;
    }

    /**
     * Copies each keyframe by encoding it with toData and decoding it with fromData; a null list
     * gives an empty list and null frames are dropped.
     */
    private static List<Keyframe> copyFrames(List<Keyframe> source) {
        List<Keyframe> copy = new ArrayList<>();
        if (source == null) { return copy; }
        for (int index = 0; index < source.size(); index++) {
            Keyframe frame = source.get(index);
            if (frame != null) {
                // The index passed is the frame's position in the source list, counting skipped
                // nulls: for [a, null, b], b is encoded with index 2 but lands at position 1 of
                // the copy.
                copy.add(AnimationDocumentCodec.fromData(AnimationDocumentCodec.toData(frame, index)));
            }
        }
        return copy;
    }
}
