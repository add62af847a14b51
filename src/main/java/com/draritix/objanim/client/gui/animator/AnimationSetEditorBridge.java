/*
 * Copies animation set data into new containers, checks it, and loads it either into an animator
 * entity buffer or, for bones, into the shared bone manager. fromLegacy turns a legacy template
 * into set data. prepare makes an independent copy, resolves the model path, picks a starting
 * activity and decodes bones into a PreparedSet. replaceBuffer then writes that set onto an
 * entity, and validateBuffer runs the same write against a throwaway entity. snapshotBones goes
 * the other way, turning the rig published in BoneAnimationManager back into config objects. The
 * transform helpers default rotation and translation to 0 and scale to 1.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.TypeTemplateManager;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Converts between animation set data and an animator buffer. */
public final class AnimationSetEditorBridge {
    /**
     * Private constructor, since the class only holds static helpers and nested records.
     */
    private AnimationSetEditorBridge() {}

    /**
     * Returns null for a null template; otherwise fills a new SetData from the template's fields,
     * setting neither source model identity nor animation metadata.
     */
    public static AnimationSetManager.SetData fromLegacy(String name, TypeTemplateManager.Template template) {
        if (template == null) return null;
        AnimationSetManager.SetData data = new AnimationSetManager.SetData();
        data.name = name;
        data.modelPath = template.modelPath;
        data.texturePath = template.texturePath;
        data.animations = copyAnimations(template.animations);
        data.partAnimations = copyPartAnimations(template.partAnimations);
        data.partPivots = copyFloatArrays(template.partPivots);
        data.materialTextures = template.materialTextures == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(template.materialTextures);
        // Returns null only when all nine template values are null; any single null falls back to
        // 0 for rotation and offset or 1 for scale.
        data.transform = transform(template.rotationX, template.rotationY, template.rotationZ,
                template.offsetX, template.offsetY, template.offsetZ,
                template.scaleX, template.scaleY, template.scaleZ);
        data.globalBaseTransform = transform(template.globalBaseRX, template.globalBaseRY,
                template.globalBaseRZ, template.globalBaseOX, template.globalBaseOY,
                template.globalBaseOZ, template.globalBaseSX, template.globalBaseSY,
                template.globalBaseSZ);
        // Entries with a null part name, a null array or fewer than nine floats are dropped;
        // elements past index 8 are ignored.
        if (template.partGlobalTransforms != null) {
            template.partGlobalTransforms.forEach((part, values) -> {
                if (part != null && values != null && values.length >= 9) {
                    // Autoboxed floats are never null, so this overload always yields a Transform,
                    // with non-finite numbers replaced by defaults.
                    data.partGlobalTransforms.put(part, transform(values));
                }
            });
        }
        // The skeleton config is shared by reference, and the new bone animation map still holds
        // the template's config objects.
        data.skeletonConfig = template.skeletonConfig;
        data.boneAnimations = template.boneAnimations == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(template.boneAnimations);
        return data;
    }

    /**
     * Throws IllegalArgumentException for a null source, when no model path can be resolved, or
     * when prepareBones rejects the bones, so a PreparedSet exists only after every check has
     * passed; nothing shared is modified here.
     */
    public static PreparedSet prepare(AnimationSetManager.SetData source, String fallbackModelPath) {
        if (source == null) throw new IllegalArgumentException("animation set is empty");
        AnimationSetManager.SetData copy = new AnimationSetManager.SetData();
        copy.name = source.name;
        copy.sourceModelCategory = source.sourceModelCategory;
        copy.sourceModelId = source.sourceModelId;
        // A null or blank source path uses the fallback, for example "  " with fallback
        // "models/a.obj" gives the fallback; if both are blank the next check throws.
        copy.modelPath = source.modelPath == null || source.modelPath.isBlank()
                ? fallbackModelPath : source.modelPath;
        if (copy.modelPath == null || copy.modelPath.isBlank()) {
            throw new IllegalArgumentException("animation set has no model path");
        }
        copy.texturePath = source.texturePath;
        copy.animations = copyAnimations(source.animations);
        // Metadata is stored in decoded form; replaceBuffer passes it through the same decoder
        // again when installing it.
        copy.animationMetadata = AnimationDocumentCodec.decodeAnimationMetadata(
                source.animationMetadata);
        copy.partAnimations = copyPartAnimations(source.partAnimations);
        copy.partPivots = copyFloatArrays(source.partPivots);
        copy.materialTextures = source.materialTextures == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(source.materialTextures);
        // Null stays null; a non-null source yields all three vectors, e.g. rotation null and
        // scale (2, NaN, 3) become rotation (0,0,0) and scale (2,1,3).
        copy.transform = copyTransform(source.transform);
        copy.globalBaseTransform = copyTransform(source.globalBaseTransform);
        // Unlike fromLegacy, blank part names are dropped here too.
        if (source.partGlobalTransforms != null) {
            source.partGlobalTransforms.forEach((part, value) -> {
                if (part != null && !part.isBlank() && value != null) {
                    copy.partGlobalTransforms.put(part, copyTransform(value));
                }
            });
        }
        copy.skeletonConfig = source.skeletonConfig;
        copy.boneAnimations = source.boneAnimations == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(source.boneAnimations);
        // The activity is chosen from the copy, after blank animation and part keys were already
        // dropped.
        String activity = chooseActivity(copy);
        // Runs last so bone errors abort the whole prepare; the bundle is only built, and the
        // caller must call install to publish it.
        BoneBundle bones = prepareBones(copy.modelPath, copy.skeletonConfig, copy.boneAnimations);
        return new PreparedSet(copy, activity, bones);
    }

    /**
     * Overwrites the target's animation state in place from the prepared data; each collection is
     * cleared before refilling so nothing from the previous set survives, and a null global
     * transform yields rotation 0, offset 0, scale 1 via the accessor defaults.
     */
    public static void replaceBuffer(OBJEntityData target, PreparedSet prepared) {
        if (target == null || prepared == null) throw new IllegalArgumentException("target/prepared");
        AnimationSetManager.SetData data = prepared.data();
        target.setSourceModelIdentity(data.sourceModelCategory, data.sourceModelId);
        target.getAnimations().clear();
        // Copied again so the entity gets new lists, letting the same PreparedSet be applied once
        // for validation and again for real.
        target.getAnimations().putAll(copyAnimations(data.animations));
        target.clearAnimationMetadata();
        AnimationDocumentCodec.decodeAnimationMetadata(data.animationMetadata)
                .forEach(target::setAnimationMetadata);
        target.getAllPartAnimations().clear();
        target.getAllPartAnimations().putAll(copyPartAnimations(data.partAnimations));
        // Frame numbers are derived from the part tracks, so they must be rebuilt only after the
        // new part animations are in place.
        target.clearAllPartFrameNumbers();
        target.getAllPartAnimations().forEach((activity, parts) -> parts.forEach((part, frames) ->
                target.setFrameNumbersForPart(activity, part, SparseKeyframeTrack.frameNumbers(frames))));

        UnifiedModelConfig.Transform global = data.globalBaseTransform;
        target.setGlobalRotation(rotationX(global), rotationY(global), rotationZ(global));
        target.setGlobalOffset(translationX(global), translationY(global), translationZ(global));
        target.setGlobalScale(scaleX(global), scaleY(global), scaleZ(global));
        target.clearPartGlobalTransforms();
        if (data.partGlobalTransforms != null) {
            data.partGlobalTransforms.forEach((part, value) -> {
                // Entries with a null part or value are skipped rather than reset.
                if (part == null || value == null) return;
                target.setPartGlobalTransform(part, rotationX(value), rotationY(value), rotationZ(value),
                        translationX(value), translationY(value), translationZ(value),
                        scaleX(value), scaleY(value), scaleZ(value));
            });
        }
        // Ensures the activity chosen in prepare exists and rewinds the GUI cursor to frame 0.
        target.ensureActivity(prepared.activity());
        target.setGuiFrameCursor(0);
    }

    /** Stages and validates a load without installing it on the shared live model entity. */
    public static void validateBuffer(PreparedSet prepared) {
        // Any exception from replaceBuffer reaches the caller while the real entity stays as it
        // was; bones are neither built nor installed by this call.
        replaceBuffer(new OBJEntityData(), prepared);
    }

    /**
     * Inverse of prepareBones: no published rig gives a null skeleton and an empty map; bones keep
     * skeleton order, while animations and bone tracks are sorted by name so repeated snapshots
     * match.
     */
    public static BoneSnapshot snapshotBones(String modelPath) {
        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        BoneAnimationManager.ModelRigSnapshot rig = manager.getModelSnapshot(modelPath);
        Skeleton skeleton = rig == null ? null : rig.skeleton();
        UnifiedModelConfig.SkeletonConfig skeletonConfig = null;
        if (skeleton != null) {
            skeletonConfig = new UnifiedModelConfig.SkeletonConfig();
            skeletonConfig.setName(skeleton.getName());
            List<UnifiedModelConfig.BoneConfig> bones = new ArrayList<>();
            for (Bone bone : skeleton.getBonesInOrder()) {
                UnifiedModelConfig.BoneConfig encoded = new UnifiedModelConfig.BoneConfig();
                encoded.setName(bone.getName());
                // Roots get a null parent, which prepareBones treats as no parent when rebuilding.
                encoded.setParent(bone.getParent() == null ? null : bone.getParent().getName());
                encoded.setHead(new UnifiedModelConfig.Vector3f(bone.getHeadX(), bone.getHeadY(), bone.getHeadZ()));
                encoded.setTail(new UnifiedModelConfig.Vector3f(bone.getTailX(), bone.getTailY(), bone.getTailZ()));
                // Weights go into a new map so later edits to the config do not reach the live
                // bone.
                encoded.setVertexWeights(new LinkedHashMap<>(bone.getAllVertexWeights()));
                bones.add(encoded);
            }
            skeletonConfig.setBones(bones);
        }
        Map<String, UnifiedModelConfig.BoneAnimationConfig> animations = new LinkedHashMap<>();
        Map<String, BoneAnimationData> publishedAnimations = rig == null ? Map.of() : rig.animations();
        publishedAnimations.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    BoneAnimationData source = entry.getValue();
                    // A null animation value is left out of the result entirely.
                    if (source == null) return;
                    UnifiedModelConfig.BoneAnimationConfig encoded = new UnifiedModelConfig.BoneAnimationConfig();
                    encoded.setName(source.getName());
                    encoded.setTotalFrames(source.getTotalFrames());
                    encoded.setFps(source.getFps());
                    encoded.setLoop(source.isLoop());
                    Map<String, List<UnifiedModelConfig.BoneKeyframeConfig>> tracks = new LinkedHashMap<>();
                    source.getAnimatedBones().stream().sorted().forEach(boneName -> {
                        List<UnifiedModelConfig.BoneKeyframeConfig> frames = new ArrayList<>();
                        for (BoneKeyframe frame : source.getKeyframes(boneName)) {
                            UnifiedModelConfig.BoneKeyframeConfig key = new UnifiedModelConfig.BoneKeyframeConfig();
                            key.setFrame(frame.frame);
                            key.setRotation(new UnifiedModelConfig.Vector3f(frame.rotationX, frame.rotationY, frame.rotationZ));
                            key.setScale(new UnifiedModelConfig.Vector3f(frame.scaleX, frame.scaleY, frame.scaleZ));
                            key.setPosition(new UnifiedModelConfig.Vector3f(frame.positionX, frame.positionY, frame.positionZ));
                            // A missing interpolation is written as "LINEAR"; otherwise the enum
                            // constant's name is used.
                            key.setInterpolation(frame.interpolation == null ? "LINEAR" : frame.interpolation.name());
                            frames.add(key);
                        }
                        tracks.put(boneName, frames);
                    });
                    encoded.setBoneKeyframes(tracks);
                    // Keyed by the manager's map key, which is what prepareBones later uses as the
                    // animation name.
                    animations.put(entry.getKey(), encoded);
                });
        return new BoneSnapshot(skeletonConfig, animations);
    }

    /**
     * Builds a Skeleton and decoded animations without touching the shared manager and throws
     * IllegalArgumentException on any invalid input; a null skeleton config gives a null skeleton.
     */
    public static BoneBundle prepareBones(String modelPath,
            UnifiedModelConfig.SkeletonConfig skeletonConfig,
            Map<String, UnifiedModelConfig.BoneAnimationConfig> animationConfigs) {
        // Runs first so duplicate names, unknown parents and cycles are rejected before any Bone
        // is created.
        validateParents(skeletonConfig);
        Skeleton skeleton = null;
        Set<String> boneNames = new LinkedHashSet<>();
        if (skeletonConfig != null) {
            // A null or blank skeleton name falls back to the model path.
            skeleton = new Skeleton(skeletonConfig.getName() == null || skeletonConfig.getName().isBlank()
                    ? modelPath : skeletonConfig.getName());
            List<UnifiedModelConfig.BoneConfig> configs = skeletonConfig.getBones() == null
                    ? List.of() : skeletonConfig.getBones();
            for (UnifiedModelConfig.BoneConfig config : configs) {
                if (config == null || config.getName() == null || config.getName().isBlank()) {
                    throw new IllegalArgumentException("bone name is empty");
                }
                if (config.getHead() == null || config.getTail() == null) {
                    throw new IllegalArgumentException("bone endpoints are missing: " + config.getName());
                }
                Bone bone = skeleton.createBone(config.getName(),
                        config.getHead().getX(), config.getHead().getY(), config.getHead().getZ(),
                        config.getTail().getX(), config.getTail().getY(), config.getTail().getZ());
                // Null or non-finite weights are skipped and the rest clamped to [0,1], e.g. 1.4
                // becomes 1, -0.2 becomes 0, NaN is skipped.
                if (config.getVertexWeights() != null) {
                    config.getVertexWeights().forEach((vertex, weight) -> {
                        if (vertex != null && weight != null && Float.isFinite(weight)) {
                            bone.setVertexWeight(vertex, Math.max(0f, Math.min(1f, weight)));
                        }
                    });
                }
                boneNames.add(config.getName());
            }
            // Parents are linked in a second pass so a child may be listed before its parent;
            // every bone exists by now.
            for (UnifiedModelConfig.BoneConfig config : configs) {
                if (config != null && config.getParent() != null && !config.getParent().isBlank()) {
                    skeleton.setParent(config.getName(), config.getParent());
                }
            }
            // The bind pose is computed only after all parent links are set.
            skeleton.computeBindPose();
        }

        Map<String, BoneAnimationData> animations = new LinkedHashMap<>();
        if (animationConfigs != null) {
            // All keys and values are checked before any decoding, so one bad entry fails before
            // work is done on the others.
            for (Map.Entry<String, UnifiedModelConfig.BoneAnimationConfig> entry
                    : animationConfigs.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                    throw new IllegalArgumentException("invalid staged bone animation");
                }
            }
            // Decoded in key order, so the result map's iteration order is alphabetical.
            animationConfigs.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        BoneAnimationData decoded = UnifiedConfigManager.decodeBoneAnimationConfig(
                                entry.getKey(), entry.getValue());
                        if (decoded == null) {
                            throw new IllegalArgumentException("bone animation could not be decoded: " + entry.getKey());
                        }
                        // The bone name check only applies when the skeleton defined at least one
                        // bone; with no skeleton any bone names pass.
                        if (!boneNames.isEmpty()) {
                            for (String animatedBone : decoded.getAnimatedBones()) {
                                if (!boneNames.contains(animatedBone)) {
                                    throw new IllegalArgumentException("animation references missing bone: " + animatedBone);
                                }
                            }
                        }
                        animations.put(entry.getKey(), decoded);
                    });
        }
        return new BoneBundle(skeleton, animations);
    }

    /**
     * Rejects null or blank names, duplicates, parents that name no bone, and cycles; for example
     * A with parent B and B with parent A walks A, B, then A again and throws "bone parent cycle
     * at A".
     */
    private static void validateParents(UnifiedModelConfig.SkeletonConfig skeleton) {
        if (skeleton == null || skeleton.getBones() == null) return;
        Map<String, String> parents = new LinkedHashMap<>();
        for (UnifiedModelConfig.BoneConfig bone : skeleton.getBones()) {
            if (bone == null || bone.getName() == null || bone.getName().isBlank()) {
                throw new IllegalArgumentException("bone name is empty");
            }
            if (parents.containsKey(bone.getName())) {
                throw new IllegalArgumentException("duplicate bone: " + bone.getName());
            }
            parents.put(bone.getName(), bone.getParent());
        }
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            String parent = entry.getValue();
            if (parent != null && !parent.isBlank() && !parents.containsKey(parent)) {
                throw new IllegalArgumentException("missing parent '" + parent + "' for " + entry.getKey());
            }
            Set<String> path = new HashSet<>();
            String cursor = entry.getKey();
            // The walk stops at a null or blank parent, or at a name absent from the map, where
            // parents.get returns null.
            while (cursor != null && !cursor.isBlank()) {
                if (!path.add(cursor)) {
                    throw new IllegalArgumentException("bone parent cycle at " + cursor);
                }
                cursor = parents.get(cursor);
            }
        }
    }

    /**
     * Returns "idle" if any source has it, else the first name in the order animations, metadata,
     * parts, bone animations, or "idle" when all are empty; e.g. animations {walk} and bone
     * animations {attack} give "walk".
     */
    private static String chooseActivity(AnimationSetManager.SetData data) {
        LinkedHashSet<String> activities = new LinkedHashSet<>();
        if (data.animations != null) activities.addAll(data.animations.keySet());
        if (data.animationMetadata != null) activities.addAll(data.animationMetadata.keySet());
        if (data.partAnimations != null) activities.addAll(data.partAnimations.keySet());
        if (data.boneAnimations != null) activities.addAll(data.boneAnimations.keySet());
        if (activities.contains("idle")) return "idle";
        return activities.isEmpty() ? "idle" : activities.iterator().next();
    }

    /**
     * Returns keys sorted by name with null or blank keys dropped; a null list becomes empty, null
     * keyframes are skipped, and each copy gets its frame from frameOf with the list position
     * passed in.
     */
    private static Map<String, List<Keyframe>> copyAnimations(Map<String, List<Keyframe>> source) {
        Map<String, List<Keyframe>> result = new LinkedHashMap<>();
        if (source == null) return result;
        source.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            if (entry.getKey() == null || entry.getKey().isBlank()) return;
            List<Keyframe> frames = new ArrayList<>();
            if (entry.getValue() != null) {
                for (int index = 0; index < entry.getValue().size(); index++) {
                    Keyframe frame = entry.getValue().get(index);
                    if (frame != null) {
                        frames.add(SparseKeyframeTrack.copy(frame, SparseKeyframeTrack.frameOf(frame, index)));
                    }
                }
            }
            // Normalized and sorted after copying, so tracks come out in a consistent order
            // whatever the input order.
            SparseKeyframeTrack.normalizeAndSort(frames);
            result.put(entry.getKey(), frames);
        });
        return result;
    }

    /**
     * Each part track is wrapped in a one-entry map under "track" so it gets exactly the keyframe
     * handling of copyAnimations; an activity with a null part map is kept with an empty one.
     */
    private static Map<String, Map<String, List<Keyframe>>> copyPartAnimations(
            Map<String, Map<String, List<Keyframe>>> source) {
        Map<String, Map<String, List<Keyframe>>> result = new LinkedHashMap<>();
        if (source == null) return result;
        source.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(activity -> {
            if (activity.getKey() == null || activity.getKey().isBlank()) return;
            Map<String, List<Keyframe>> parts = new LinkedHashMap<>();
            if (activity.getValue() != null) {
                activity.getValue().entrySet().stream()
                        .filter(part -> part.getKey() != null && !part.getKey().isBlank())
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(part -> {
                            Map<String, List<Keyframe>> one = copyAnimations(
                                    Map.of("track", part.getValue() == null ? List.of() : part.getValue()));
                            parts.put(part.getKey(), one.get("track"));
                        });
            }
            result.put(activity.getKey(), parts);
        });
        return result;
    }

    /**
     * Arrays are cloned so edits to the copy do not reach the source; null names or arrays are
     * dropped.
     */
    private static Map<String, float[]> copyFloatArrays(Map<String, float[]> source) {
        Map<String, float[]> copy = new LinkedHashMap<>();
        if (source != null) source.forEach((name, values) -> {
            if (name != null && values != null) copy.put(name, values.clone());
        });
        return copy;
    }

    /**
     * Reads rotation xyz, offset xyz, scale xyz from indexes 0 to 8; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static UnifiedModelConfig.Transform transform(float[] values) {
        return transform(values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], values[7], values[8]);
    }

    /**
     * Only an all-null call returns null; for example only sx = 2 gives rotation (0,0,0),
     * translation (0,0,0), scale (2,1,1).
     */
    public static UnifiedModelConfig.Transform transform(Float rx, Float ry, Float rz,
            Float ox, Float oy, Float oz, Float sx, Float sy, Float sz) {
        if (rx == null && ry == null && rz == null && ox == null && oy == null && oz == null
                && sx == null && sy == null && sz == null) return null;
        UnifiedModelConfig.Transform value = new UnifiedModelConfig.Transform();
        value.rotation = new UnifiedModelConfig.Vector3f(or(rx, 0), or(ry, 0), or(rz, 0));
        value.translation = new UnifiedModelConfig.Vector3f(or(ox, 0), or(oy, 0), or(oz, 0));
        value.scale = new UnifiedModelConfig.Vector3f(or(sx, 1), or(sy, 1), or(sz, 1));
        return value;
    }

    private static UnifiedModelConfig.Transform copyTransform(UnifiedModelConfig.Transform source) {
        if (source == null) return null;
        return transform(rotationX(source), rotationY(source), rotationZ(source),
                translationX(source), translationY(source), translationZ(source),
                scaleX(source), scaleY(source), scaleZ(source));
    }

    /**
     * These accessors return 0 for rotation and translation and 1 for scale when the transform or
     * its vector is null.
     */
    public static float rotationX(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.rotation, 0, 0f);
    }
    public static float rotationY(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.rotation, 1, 0f);
    }
    public static float rotationZ(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.rotation, 2, 0f);
    }
    public static float translationX(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.translation, 0, 0f);
    }
    public static float translationY(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.translation, 1, 0f);
    }
    public static float translationZ(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.translation, 2, 0f);
    }
    public static float scaleX(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.scale, 0, 1f);
    }
    public static float scaleY(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.scale, 1, 1f);
    }
    public static float scaleZ(UnifiedModelConfig.Transform value) {
        return vector(value == null ? null : value.scale, 2, 1f);
    }

    /**
     * Component 0 selects x, 1 selects y, and any other value selects z.
     */
    private static float vector(UnifiedModelConfig.Vector3f value, int component, float fallback) {
        if (value == null) return fallback;
        return component == 0 ? value.x : component == 1 ? value.y : value.z;
    }

    /**
     * Null, NaN and infinite values all become the fallback.
     */
    private static float or(Float value, float fallback) {
        return value == null || !Float.isFinite(value) ? fallback : value;
    }

    /**
     * Output of prepare and input of replaceBuffer; the activity is the one the buffer will ensure
     * and start on.
     */
    public record PreparedSet(AnimationSetManager.SetData data, String activity, BoneBundle bones) {}
    public record BoneBundle(Skeleton skeleton, Map<String, BoneAnimationData> animations) {
        /**
         * Replaces the shared manager's skeleton and animations for modelPath; replaceBuffer does
         * not do this, so it is a separate step.
         */
        public void install(String modelPath) {
            BoneAnimationManager.getInstance().replaceModelData(modelPath, skeleton, animations);
        }
    }
    /**
     * Output of snapshotBones, in the same config form that prepareBones accepts.
     */
    public record BoneSnapshot(UnifiedModelConfig.SkeletonConfig skeleton,
            Map<String, UnifiedModelConfig.BoneAnimationConfig> animations) {}
}
