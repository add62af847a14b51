/*
 * Stores animation templates, keyed either by entity type or by a chosen name, inside the shared
 * store that UnifiedConfigManager loads and saves. Every method that touches the store is
 * synchronized on the class and calls load first, so the store is read once before any lookup or
 * write. The setters build a fresh Template, copy keyframes through the animation codec, clone
 * pivot and transform arrays, and hand the result to UnifiedConfigManager; nothing reaches disk
 * until save is called. Named templates share the same key space under a fixed prefix, which
 * listNamed strips and listKeys keeps.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public class TypeTemplateManager {
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(TypeTemplateManager.class.getName());
    /**
     * Plain mutable holder for one template: boxed Float fields stay null when a snapshot value
     * was not supplied, and the map fields start empty so the setters can putAll without null
     * checks.
     */
    public static class Template {
        public String modelPath;
        public String texturePath; // optional external texture path
        // Optional: material names to texture identifiers
        public Map<String, String> materialTextures = new HashMap<>();
        // Optional: part pivots (part name -> [px,py,pz])
        public Map<String, float[]> partPivots = new HashMap<>();
        // Optional: rotation/offset snapshot
        public Float rotationX, rotationY, rotationZ;
        public Float offsetX, offsetY, offsetZ;
        // Optional: scale snapshot
        public Float scaleX, scaleY, scaleZ;
        // Optional: global base transform
        public Float globalBaseRX, globalBaseRY, globalBaseRZ;
        public Float globalBaseOX, globalBaseOY, globalBaseOZ;
        public Float globalBaseSX, globalBaseSY, globalBaseSZ;
        // Optional: part transform snapshots
        public Map<String, float[]> partGlobalTransforms = new HashMap<>();
        /**
         * Whole-model tracks, keyed by the track names the caller supplied.
         */
        public Map<String, List<Keyframe>> animations = new HashMap<>();
        /**
         * Per-part tracks: the outer key is the part and the inner key is the track name, as
         * setTemplateWithParts and deepCopy build them.
         */
        public Map<String, Map<String, List<Keyframe>>> partAnimations = new HashMap<>();

        // Bone-Animation Templates
        public UnifiedModelConfig.SkeletonConfig skeletonConfig;  // Bone-Hierarchie
        public Map<String, UnifiedModelConfig.BoneAnimationConfig> boneAnimations = new HashMap<>();  // Bone-Animationen
    }

    /**
     * Read and written only inside the synchronized load and save; it is never reset, so once
     * true, later load calls return at once.
     */
    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) return;

        // The flag is set before UnifiedConfigManager.load runs, so if that call throws, later
        // calls do not retry the load.
        loaded = true;
        UnifiedConfigManager.load();
    }

    public static synchronized void save() {
        // Does nothing until some call has loaded the store.
        if (!loaded) return;

        UnifiedConfigManager.save();
    }

    /**
     * The new Template holds only the model path and whole-model tracks; texture, snapshot, part
     * and bone fields stay empty or null, and nothing is merged from an existing entry here.
     */
    public static synchronized void setTemplate(String entityTypeKey, String modelPath, Map<String, List<Keyframe>> animations) {
        load();
        Template t = new Template();
        t.modelPath = modelPath;
        // A null animations map throws at this point, before anything is stored.
        for (Map.Entry<String, List<Keyframe>> e : animations.entrySet()) {
            t.animations.put(e.getKey(), copyKeyframes(e.getValue()));
        }
        UnifiedConfigManager.setEntityTemplate(entityTypeKey, t);
        // persistence on demand: caller may invoke TypeTemplateManager.save()
    }

    public static synchronized void setTemplateWithParts(String entityTypeKey, String modelPath,
                                                         Map<String, List<Keyframe>> animations,
                                                         Map<String, Map<String, List<Keyframe>>> partAnimations) {
        load();
        Template t = new Template();
        t.modelPath = modelPath;
        for (Map.Entry<String, List<Keyframe>> e : animations.entrySet()) {
            t.animations.put(e.getKey(), copyKeyframes(e.getValue()));
        }
        // Each part gets a newly built inner map, so the stored template shares no map with the
        // caller.
        for (Map.Entry<String, Map<String, List<Keyframe>>> e : partAnimations.entrySet()) {
            Map<String, List<Keyframe>> inner = new HashMap<>();
            for (Map.Entry<String, List<Keyframe>> ee : e.getValue().entrySet()) {
                inner.put(ee.getKey(), copyKeyframes(ee.getValue()));
            }
            t.partAnimations.put(e.getKey(), inner);
        }
        UnifiedConfigManager.setEntityTemplate(entityTypeKey, t);
        // persistence on demand
    }

    /**
     * Variante, die zusätzlich einen Snapshot (Model/Rotation/Offset/Texture) speichert.
     */
    public static synchronized void setTemplateWithPartsAndSnapshot(String entityTypeKey, String modelPath,
                                                                    Map<String, List<Keyframe>> animations,
                                                                    Map<String, Map<String, List<Keyframe>>> partAnimations,
                                                                    String texturePath,
                                                                    Float rotationX, Float rotationY, Float rotationZ,
                                                                    Float offsetX, Float offsetY, Float offsetZ) {
        // Delegates with a null material map, so the stored template's materialTextures stays
        // empty.
        setTemplateWithPartsAndSnapshot(entityTypeKey, modelPath, animations, partAnimations, texturePath, null,
            rotationX, rotationY, rotationZ, offsetX, offsetY, offsetZ);
    }

    public static synchronized void setTemplateWithPartsAndSnapshot(String entityTypeKey, String modelPath,
                                                                    Map<String, List<Keyframe>> animations,
                                                                    Map<String, Map<String, List<Keyframe>>> partAnimations,
                                                                    String texturePath,
                                                                    Map<String, String> materialTextures,
                                                                    Float rotationX, Float rotationY, Float rotationZ,
                                                                    Float offsetX, Float offsetY, Float offsetZ) {
        load();
        Template t = new Template();
        t.modelPath = modelPath;
        t.texturePath = texturePath;
        t.rotationX = rotationX;
        t.rotationY = rotationY;
        t.rotationZ = rotationZ;
        t.offsetX = offsetX;
        t.offsetY = offsetY;
        t.offsetZ = offsetZ;
        for (Map.Entry<String, List<Keyframe>> e : animations.entrySet()) {
            t.animations.put(e.getKey(), copyKeyframes(e.getValue()));
        }
        for (Map.Entry<String, Map<String, List<Keyframe>>> e : partAnimations.entrySet()) {
            Map<String, List<Keyframe>> inner = new HashMap<>();
            for (Map.Entry<String, List<Keyframe>> ee : e.getValue().entrySet()) {
                inner.put(ee.getKey(), copyKeyframes(ee.getValue()));
            }
            t.partAnimations.put(e.getKey(), inner);
        }
        // The null check lets the shorter overload pass no materials; if putAll fails, the failure
        // is logged at fine level and the template is still stored without those entries.
        if (materialTextures != null) {
            try {
                t.materialTextures.putAll(materialTextures);
            } catch (Exception e) {
                LOGGER.fine("Failed to set material textures: " + e.getMessage());
            }
        }
        UnifiedConfigManager.setEntityTemplate(entityTypeKey, t);
        // persistence on demand
    }

    // --- Named templates ---
    public static synchronized void setNamedTemplateWithPartsAndSnapshot(String name, String modelPath,
                         Map<String, List<Keyframe>> animations,
                         Map<String, Map<String, List<Keyframe>>> partAnimations,
                         String texturePath,
                         Float rotationX, Float rotationY, Float rotationZ,
                         Float offsetX, Float offsetY, Float offsetZ) {
        // Passes null for materials, pivots and all three scale values, so the named template gets
        // no pivots and null scales.
        setNamedTemplateWithPartsAndSnapshot(name, modelPath, animations, partAnimations, texturePath, null, null,
            rotationX, rotationY, rotationZ, offsetX, offsetY, offsetZ, null, null, null);
    }

    public static synchronized void setNamedTemplateWithPartsAndSnapshot(String name, String modelPath,
                         Map<String, List<Keyframe>> animations,
                         Map<String, Map<String, List<Keyframe>>> partAnimations,
                                 String texturePath,
                     Map<String, String> materialTextures,
                     Map<String, float[]> partPivots,
                         Float rotationX, Float rotationY, Float rotationZ,
                         Float offsetX, Float offsetY, Float offsetZ,
                                                         Float scaleX, Float scaleY, Float scaleZ) {
        load();
        Template t = new Template();
        t.modelPath = modelPath;
        t.texturePath = texturePath;
        t.rotationX = rotationX;
        t.rotationY = rotationY;
        t.rotationZ = rotationZ;
        t.offsetX = offsetX;
        t.offsetY = offsetY;
        t.offsetZ = offsetZ;
            t.scaleX = scaleX;
            t.scaleY = scaleY;
            t.scaleZ = scaleZ;
        for (Map.Entry<String, List<Keyframe>> e : animations.entrySet()) {
            t.animations.put(e.getKey(), copyKeyframes(e.getValue()));
        }
        for (Map.Entry<String, Map<String, List<Keyframe>>> e : partAnimations.entrySet()) {
            Map<String, List<Keyframe>> inner = new HashMap<>();
            for (Map.Entry<String, List<Keyframe>> ee : e.getValue().entrySet()) {
                inner.put(ee.getKey(), copyKeyframes(ee.getValue()));
            }
            t.partAnimations.put(e.getKey(), inner);
        }
        if (materialTextures != null) {
            try {
                t.materialTextures.putAll(materialTextures);
            } catch (Exception e) {
                LOGGER.fine("Failed to set named template material textures: " + e.getMessage());
            }
        }
            if (partPivots != null) {
                try {
                    // Pivot arrays are cloned: if the caller later changes an arm pivot from
                    // [1,2,3] to [1,5,3], the stored pivot stays [1,2,3].
                    t.partPivots.putAll(copyFloatArrays(partPivots));
                } catch (Exception e) {
                    LOGGER.fine("Failed to set named template part pivots: " + e.getMessage());
                }
            }
        // Named templates go into the same store as entity types with the prefix added; for
        // example, name door is stored as __named:door, which getNamed and listNamed rely on.
        UnifiedConfigManager.setEntityTemplate("__named:" + name, t);
        // persistence on demand
    }

    /**
     * Same as the previous overload, and also records the global base rotation, offset and scale
     * plus the per-part global transform arrays.
     */
    public static synchronized void setNamedTemplateWithPartsAndSnapshotAndGlobalBase(String name, String modelPath,
                         Map<String, List<Keyframe>> animations,
                         Map<String, Map<String, List<Keyframe>>> partAnimations,
                                           String texturePath,
                                           Map<String, String> materialTextures,
                                           Map<String, float[]> partPivots,
                         Float rotationX, Float rotationY, Float rotationZ,
                         Float offsetX, Float offsetY, Float offsetZ,
                                           Float scaleX, Float scaleY, Float scaleZ,
                                           Float globalBaseRX, Float globalBaseRY, Float globalBaseRZ,
                                           Float globalBaseOX, Float globalBaseOY, Float globalBaseOZ,
                                             Float globalBaseSX, Float globalBaseSY, Float globalBaseSZ,
                                             Map<String, float[]> partGlobalTransforms) {
        load();
        Template t = new Template();
        t.modelPath = modelPath;
        t.texturePath = texturePath;
        t.rotationX = rotationX;
        t.rotationY = rotationY;
        t.rotationZ = rotationZ;
        t.offsetX = offsetX;
        t.offsetY = offsetY;
        t.offsetZ = offsetZ;
        t.scaleX = scaleX;
        t.scaleY = scaleY;
        t.scaleZ = scaleZ;
        t.globalBaseRX = globalBaseRX;
        t.globalBaseRY = globalBaseRY;
        t.globalBaseRZ = globalBaseRZ;
        t.globalBaseOX = globalBaseOX;
        t.globalBaseOY = globalBaseOY;
        t.globalBaseOZ = globalBaseOZ;
                t.globalBaseSX = globalBaseSX;
                t.globalBaseSY = globalBaseSY;
                t.globalBaseSZ = globalBaseSZ;
        for (Map.Entry<String, List<Keyframe>> e : animations.entrySet()) {
            t.animations.put(e.getKey(), copyKeyframes(e.getValue()));
        }
        for (Map.Entry<String, Map<String, List<Keyframe>>> e : partAnimations.entrySet()) {
            Map<String, List<Keyframe>> inner = new HashMap<>();
            for (Map.Entry<String, List<Keyframe>> ee : e.getValue().entrySet()) {
                inner.put(ee.getKey(), copyKeyframes(ee.getValue()));
            }
            t.partAnimations.put(e.getKey(), inner);
        }
        if (materialTextures != null) {
            try {
                t.materialTextures.putAll(materialTextures);
            } catch (Exception e) {
                LOGGER.fine("Failed to set material textures: " + e.getMessage());
            }
        }
            if (partPivots != null) {
                try {
                    t.partPivots.putAll(copyFloatArrays(partPivots));
                } catch (Exception e) {
                    LOGGER.fine("Failed to set part pivots: " + e.getMessage());
                }
            }
            // Cloned like the pivots; a null map leaves the field empty.
            if (partGlobalTransforms != null) {
                try {
                    t.partGlobalTransforms.putAll(copyFloatArrays(partGlobalTransforms));
                } catch (Exception e) {
                    LOGGER.fine("Failed to set part global transforms: " + e.getMessage());
                }
            }
        UnifiedConfigManager.setEntityTemplate("__named:" + name, t);
        // persistence on demand
    }

    public static synchronized Template getNamed(String name) {
        load();
        // No copy is made here, unlike setTemplateResult, which stores a deep copy.
        return UnifiedConfigManager.getEntityTemplate("__named:" + name);
    }

    public static synchronized List<String> listNamed() {
        load();
        // Keeps only prefixed keys, strips the prefix and sorts the result; for example, keys
        // __named:b, zombie and __named:a give [a, b].
        List<String> out = new ArrayList<>();
        for (String k : UnifiedConfigManager.getAllEntityTemplates().keySet()) {
            if (k != null && k.startsWith(PREFIX_NAMED)) out.add(k.substring(PREFIX_NAMED.length()));
        }
        Collections.sort(out);
        return out;
    }

    public static synchronized Set<String> listKeys() {
        load();
        // Returns every raw key in sorted order, named templates included with their prefix, in a
        // new TreeSet that the caller may modify without touching the store.
        return new TreeSet<>(UnifiedConfigManager.getAllEntityTemplates().keySet());
    }

    public static synchronized void removeTemplate(String entityTypeKey) {
        load();
        UnifiedConfigManager.removeEntityTemplate(entityTypeKey);
        // persistence on demand
    }

    // Return the stored template (if any)
    public static synchronized Template getTemplate(String entityTypeKey) {
        load();
        return UnifiedConfigManager.getEntityTemplate(entityTypeKey);
    }

    public static synchronized SaveResult setTemplateResult(String entityTypeKey, Template template) {
        load();
        // Stores a deep copy, so the caller can keep editing its own Template without changing the
        // stored one.
        return UnifiedConfigManager.setEntityTemplateResult(entityTypeKey, deepCopy(template));
    }

    public static synchronized boolean removeTemplateResult(String entityTypeKey) {
        load();
        return UnifiedConfigManager.removeEntityTemplateResult(entityTypeKey);
    }

    /**
     * Not synchronized and does not load the store; it only reads the given object. Strings and
     * boxed Floats are shared because they are immutable, maps are rebuilt, float arrays are
     * cloned and keyframes go through copyKeyframes, while null material, pivot, transform and
     * track maps on the source become empty maps on the copy.
     */
    public static Template deepCopy(Template source) {
        if (source == null) {
            return null;
        }
        Template copy = new Template();
        copy.modelPath = source.modelPath;
        copy.texturePath = source.texturePath;
        copy.rotationX = source.rotationX;
        copy.rotationY = source.rotationY;
        copy.rotationZ = source.rotationZ;
        copy.offsetX = source.offsetX;
        copy.offsetY = source.offsetY;
        copy.offsetZ = source.offsetZ;
        copy.scaleX = source.scaleX;
        copy.scaleY = source.scaleY;
        copy.scaleZ = source.scaleZ;
        copy.globalBaseRX = source.globalBaseRX;
        copy.globalBaseRY = source.globalBaseRY;
        copy.globalBaseRZ = source.globalBaseRZ;
        copy.globalBaseOX = source.globalBaseOX;
        copy.globalBaseOY = source.globalBaseOY;
        copy.globalBaseOZ = source.globalBaseOZ;
        copy.globalBaseSX = source.globalBaseSX;
        copy.globalBaseSY = source.globalBaseSY;
        copy.globalBaseSZ = source.globalBaseSZ;
        copy.materialTextures.putAll(source.materialTextures == null ? Map.of() : source.materialTextures);
        copy.partPivots.putAll(copyFloatArrays(source.partPivots));
        copy.partGlobalTransforms.putAll(copyFloatArrays(source.partGlobalTransforms));
        if (source.animations != null) {
            source.animations.forEach((name, frames) -> copy.animations.put(name, copyKeyframes(frames)));
        }
        if (source.partAnimations != null) {
            source.partAnimations.forEach((part, tracks) -> {
                Map<String, List<Keyframe>> trackCopies = new HashMap<>();
                if (tracks != null) {
                    tracks.forEach((name, frames) -> trackCopies.put(name, copyKeyframes(frames)));
                }
                copy.partAnimations.put(part, trackCopies);
            });
        }
        // Wraps the bone data in a temporary UnifiedModelConfig so that the codec's deep copy of
        // skeleton and bone animations can be reused, then takes both fields back out.
        UnifiedModelConfig boneHolder = new UnifiedModelConfig();
        boneHolder.setSkeletonConfig(source.skeletonConfig);
        boneHolder.setBoneAnimations(source.boneAnimations);
        UnifiedModelConfig boneCopy = AnimationDocumentCodec.deepCopy(boneHolder);
        copy.skeletonConfig = boneCopy.getSkeletonConfig();
        copy.boneAnimations = boneCopy.getBoneAnimations();
        return copy;
    }

    /**
     * Copies each frame by encoding it with toData and decoding it with fromData. A null list
     * gives an empty list and null frames are dropped, but the index passed to toData is the
     * position in the source: for [a, null, b], frame b is encoded with index 2 and lands at
     * position 1 of the result.
     */
    private static java.util.List<Keyframe> copyKeyframes(java.util.List<Keyframe> source) {
        java.util.List<Keyframe> copy = new java.util.ArrayList<>();
        if (source == null) {
            return copy;
        }
        for (int index = 0; index < source.size(); index++) {
            Keyframe frame = source.get(index);
            if (frame != null) {
                copy.add(AnimationDocumentCodec.fromData(AnimationDocumentCodec.toData(frame, index)));
            }
        }
        return copy;
    }

    /**
     * Clones each array so the result shares no array with the source; a null map gives an empty
     * map, and null values stay null.
     */
    private static Map<String, float[]> copyFloatArrays(Map<String, float[]> source) {
        Map<String, float[]> copy = new HashMap<>();
        if (source != null) {
            source.forEach((key, value) -> copy.put(key, value == null ? null : value.clone()));
        }
        return copy;
    }

    /**
     * A compile-time constant, so it is usable before its declaration; the named setters and
     * getNamed spell the same literal inline, so a change here must be made there too.
     */
    private static final String PREFIX_NAMED = "__named:";
}
