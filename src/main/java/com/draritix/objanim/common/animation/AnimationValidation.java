/*
 * Checks a parsed model and animation configuration against fixed count, size, numeric-range and
 * path rules, and reports the first problem as a Result with a reason. validateJsonDepth can be
 * run on the raw Gson tree to bound nesting and key length. validateConfig then runs a fixed
 * sequence of checks: strings, animations, model parts and their baked-sample budget, skeleton,
 * bone animations, transforms, material textures, texture, sound, behavior and render settings. A
 * three-slot counter array is passed through the animation, part, skeleton and bone-animation
 * checks, so the track, keyframe and vertex-weight limits apply to the whole config rather than to
 * each list. When requireNetworkSafePaths is set, path values are also tested with
 * isSafeNetworkPath.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnimationValidation {
    /**
     * Depth is counted from 0 at the root, and each array element or object value adds one. The
     * limit is checked before the element's type, so even a primitive sitting at depth 33 is
     * rejected.
     */
    public static final int MAX_JSON_DEPTH = 32;
    public static final int MAX_STRING = 512;
    public static final int MAX_IDENTIFIER = 128;
    public static final int MAX_PARTS = 2048;
    public static final int MAX_ANIMATIONS = 512;
    public static final int MAX_TRACKS = 8192;
    public static final int MAX_KEYFRAMES = 100000;
    public static final int MAX_BONES = 512;
    public static final int MAX_VERTEX_WEIGHTS = 250000;
    /**
     * Besides keyframe frames, this bound is also used for durations, blend time, priority
     * magnitude, render order and behavior tick intervals.
     */
    public static final int MAX_FRAME = 20000;
    /**
     * Compared against the sum, over each distinct part-track name, of the longest track duration
     * multiplied by the number of parts carrying that name.
     */
    public static final long MAX_BAKED_PART_SAMPLES = 250_000L;
    /**
     * Compared against the sum, over all bone animations, of totalFrames multiplied by the bone
     * count used for posing.
     */
    public static final long MAX_BONE_POSE_SAMPLES = 250_000L;

    /**
     * Every vector and pivot component must be finite and no larger than this in magnitude.
     */
    private static final float MAX_ABS_VECTOR_COMPONENT = 1_000_000.0f;
    private static final float MAX_TEXTURE_SCALE = 1_000_000.0f;
    private static final float MAX_SOUND_VOLUME = 1024.0f;
    private static final float MAX_SOUND_PITCH = 16.0f;
    private static final float MAX_SOUND_RANGE = 1_000_000.0f;
    private static final float MAX_BEHAVIOR_RADIUS = 4096.0f;
    private static final int MAX_BEHAVIOR_SECONDS = 315_360_000;

    private AnimationValidation() {
    }

    /**
     * Carries the outcome of a check. ok always uses the message "ok", while reject carries the
     * reason returned to the caller.
     */
    public record Result(boolean valid, String message) {
        public static Result ok() {
            return new Result(true, "ok");
        }

        public static Result reject(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Starts the walk at depth 0. Besides nesting, it also rejects object keys longer than
     * MAX_STRING or keys containing a NUL character.
     */
    public static Result validateJsonDepth(JsonElement root) {
        return validateJsonDepth(root, 0);
    }

    /**
     * A null element, JsonNull and primitives are leaves and pass. Arrays and objects recurse with
     * depth + 1, and the first failing child result is returned unchanged.
     */
    private static Result validateJsonDepth(JsonElement element, int depth) {
        if (depth > MAX_JSON_DEPTH) {
            return Result.reject("JSON nesting exceeds " + MAX_JSON_DEPTH);
        }
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return Result.ok();
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                Result childResult = validateJsonDepth(child, depth + 1);
                if (!childResult.valid()) {
                    return childResult;
                }
            }
            return Result.ok();
        }
        // Anything that is not null, a primitive or an array is treated as a JsonObject, the only
        // remaining Gson element kind.
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (!validString(entry.getKey(), MAX_STRING)) {
                return Result.reject("JSON key is too long");
            }
            Result childResult = validateJsonDepth(entry.getValue(), depth + 1);
            if (!childResult.valid()) {
                return childResult;
            }
        }
        return Result.ok();
    }

    /**
     * Returns the first failing Result, so later sections are not examined once one fails.
     * Versions above 2 are rejected, and there is no lower bound on the version.
     */
    public static Result validateConfig(UnifiedModelConfig config, boolean requireNetworkSafePaths) {
        if (config == null) {
            return Result.reject("config is null");
        }
        if (config.getVersion() > 2) {
            return Result.reject("unsupported config version " + config.getVersion());
        }

        Result stringResult = strings(config, requireNetworkSafePaths);
        if (!stringResult.valid()) {
            return stringResult;
        }

        // Slot 0 counts tracks, slot 1 keyframes and slot 2 vertex weights. The array is shared
        // with keyframes, skeleton and boneAnimations so they all add to the same running totals.
        int[] tracks = new int[3]; // animationTracks, keyframes, weights
        Map<String, int[]> partAnimationBudgets = new HashMap<>();
        Map<String, UnifiedModelConfig.AnimationData> animations = config.getAnimations();
        if (animations != null) {
            if (animations.size() > MAX_ANIMATIONS) return Result.reject("too many animations");
            // Each named animation counts as one track. The MAX_TRACKS check happens only when
            // part or bone tracks are added later, which is safe because this count is at most
            // 512.
            tracks[0] += animations.size();
            for (Map.Entry<String, UnifiedModelConfig.AnimationData> entry : animations.entrySet()) {
                if (!validIdentifier(entry.getKey())) return Result.reject("invalid animation id");
                UnifiedModelConfig.AnimationData data = entry.getValue();
                if (data == null) return Result.reject("null animation");
                if (data.getAnimationName() != null && !validIdentifier(data.getAnimationName())) return Result.reject("invalid animation name");
                if (data.getDuration() < 0 || data.getDuration() > MAX_FRAME) return Result.reject("invalid animation duration");
                if (!finite(data.getSpeed()) || !finite(data.getBlendTime())) return Result.reject("non-finite animation metadata");
                // Casting the priority to long before Math.abs keeps the most negative int from
                // staying negative, so it is rejected instead of slipping under the bound.
                if (data.getSpeed() < 0.0f || data.getSpeed() > 1000.0f || data.getBlendTime() < 0.0f || data.getBlendTime() > MAX_FRAME || Math.abs((long) data.getPriority()) > MAX_FRAME) {
                    return Result.reject("animation metadata outside supported range");
                }
                // The animation's own keyframe list adds to the shared keyframe counter, in the
                // same way part tracks do.
                Result keyframeResult = keyframes(data.getKeyframes(), tracks, requireNetworkSafePaths);
                if (!keyframeResult.valid()) return keyframeResult;
            }
        }

        Map<String, UnifiedModelConfig.ModelPartConfig> parts = config.getModelParts();
        if (parts != null) {
            if (parts.size() > MAX_PARTS) return Result.reject("too many model parts");
            for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry : parts.entrySet()) {
                if (!validIdentifier(entry.getKey())) return Result.reject("invalid part id");
                UnifiedModelConfig.ModelPartConfig part = entry.getValue();
                if (part == null) return Result.reject("null model part");
                if (part.getPartName() != null && !validIdentifier(part.getPartName())) return Result.reject("invalid part name");
                // The long cast plays the same role as for the animation priority: it keeps an
                // extreme negative value from passing the check.
                if (Math.abs((long) part.getRenderOrder()) > MAX_FRAME) return Result.reject("invalid render order");
                Result vectorResult = vector(part.getPivotPoint());
                if (!vectorResult.valid()) return vectorResult;
                Map<String, List<UnifiedModelConfig.KeyframeData>> partTracks = part.getKeyframeAnimations();
                // A part with no keyframe animations adds nothing to the track count or to the
                // baked budget.
                if (partTracks == null) continue;
                tracks[0] += partTracks.size();
                if (tracks[0] > MAX_TRACKS) return Result.reject("too many animation tracks");
                for (Map.Entry<String, List<UnifiedModelConfig.KeyframeData>> track : partTracks.entrySet()) {
                    if (!validIdentifier(track.getKey())) return Result.reject("invalid track id");
                    Result keyframeResult = keyframes(track.getValue(), tracks, requireNetworkSafePaths);
                    if (!keyframeResult.valid()) return keyframeResult;
                    // Empty or null tracks do not enter the baked budget. For each track name,
                    // budget[0] keeps the longest duration seen and budget[1] counts the parts
                    // that carry that name.
                    if (track.getValue() != null && !track.getValue().isEmpty()) {
                        // This relies on keyframes() having just confirmed the frames are strictly
                        // ascending, so the last entry holds the largest frame. Because frames are
                        // at most 20000, adding 1 cannot overflow. For example, a track named walk
                        // ending at frame 19 on one part and at frame 39 on another gives a budget
                        // of {40, 2}.
                        int duration = track.getValue().get(track.getValue().size() - 1).getFrame() + 1;
                        int[] budget = partAnimationBudgets.computeIfAbsent(track.getKey(), ignored -> new int[2]);
                        budget[0] = Math.max(budget[0], duration);
                        budget[1]++;
                    }
                }
            }
        }
        // The total is summed in a long and checked after each name. For example, 10 parts sharing
        // a track of 25,001 frames give 250,010 samples, which exceeds 250,000 and is rejected.
        long partAnimationSamples = 0;
        for (int[] budget : partAnimationBudgets.values()) {
            partAnimationSamples += (long) budget[0] * budget[1];
            if (partAnimationSamples > MAX_BAKED_PART_SAMPLES) {
                return Result.reject("baked part animation budget exceeded");
            }
        }

        // skeleton validates bone names, the parent graph and vertex weights, adding the weight
        // count to slot 2.
        Result skeletonResult = skeleton(config.getSkeletonConfig(), tracks);
        if (!skeletonResult.valid()) return skeletonResult;

        // The bone list has already passed the skeleton checks, so this count is at most
        // MAX_BONES. It is 0 when no skeleton or bone list is present.
        int boneCount = config.getSkeletonConfig() != null && config.getSkeletonConfig().getBones() != null
                ? config.getSkeletonConfig().getBones().size() : 0;
        Result boneAnimationResult = boneAnimations(config.getBoneAnimations(), tracks, boneCount);
        if (!boneAnimationResult.valid()) return boneAnimationResult;

        // The legacy transform field, the global base transform and each per-part base transform
        // all get the same vector bounds check.
        Result transformResult = transform(config.transform);
        if (!transformResult.valid()) return transformResult;
        transformResult = transform(config.getGlobalBaseTransform());
        if (!transformResult.valid()) return transformResult;
        if (config.getPartGlobalTransforms() != null) {
            if (config.getPartGlobalTransforms().size() > MAX_PARTS) return Result.reject("too many part base transforms");
            for (Map.Entry<String, UnifiedModelConfig.Transform> entry : config.getPartGlobalTransforms().entrySet()) {
                if (!validIdentifier(entry.getKey())) return Result.reject("invalid part base transform id");
                transformResult = transform(entry.getValue());
                if (!transformResult.valid()) return transformResult;
            }
        }

        // Texture values may be null or blank. Under strict paths, only non-blank values must pass
        // isSafeNetworkPath.
        if (config.getMaterialTextures() != null) {
            if (config.getMaterialTextures().size() > MAX_PARTS) return Result.reject("too many material textures");
            for (Map.Entry<String, String> entry : config.getMaterialTextures().entrySet()) {
                if (!validIdentifier(entry.getKey()) || !validOptional(entry.getValue())) {
                    return Result.reject("invalid material texture");
                }
                if (requireNetworkSafePaths && entry.getValue() != null && !entry.getValue().isBlank()
                        && !isSafeNetworkPath(entry.getValue())) {
                    return Result.reject("unsafe material texture path");
                }
            }
        }

        Result textureConfig = texture(config.getTextureConfig(), requireNetworkSafePaths);
        if (!textureConfig.valid()) return textureConfig;
        Result soundConfig = sound(config.getSoundConfig(), requireNetworkSafePaths);
        if (!soundConfig.valid()) return soundConfig;
        Result behaviorConfig = behavior(config.getBehaviorConfig());
        if (!behaviorConfig.valid()) return behaviorConfig;
        Result renderConfig = render(config.getRenderSettings());
        if (!renderConfig.valid()) return renderConfig;
        return Result.ok();
    }

    /**
     * Identifier-like fields may be null but otherwise must be at most MAX_IDENTIFIER characters
     * with no NUL. Path fields may be up to MAX_STRING characters.
     */
    private static Result strings(UnifiedModelConfig config, boolean strictPaths) {
        String[] strings = {
                config.getModelId(), config.getRegistryPath(), config.getPlayerUuid(), config.getId(),
                config.getType(), config.getAnimationSetId(), config.getTemplateId(),
                config.getDefaultAnimation(), config.getCollisionProfile(),
                config.getSourceModelCategory(), config.getSourceModelId()
        };
        for (String value : strings) {
            if (value != null && !validString(value, MAX_IDENTIFIER)) return Result.reject("identifier is too long");
        }
        String[] paths = {config.getModelPath(), config.getMtlPath(), config.getTexturePath(), config.getThumbnailPath()};
        for (String value : paths) {
            if (value != null && !validString(value, MAX_STRING)) return Result.reject("path is too long");
            // isSafeNetworkPath rejects blank strings, so under strict paths a blank model, MTL,
            // texture or thumbnail path fails here. validPath elsewhere lets blank values through.
            if (strictPaths && value != null && !isSafeNetworkPath(value)) {
                return Result.reject("unsafe path: " + value);
            }
        }
        // A blank value counts as absent. Category and id must be both present or both absent, and
        // a present category must be one of AnimationModelIdentity.MODEL_CATEGORIES.
        boolean hasSourceCategory = config.getSourceModelCategory() != null
                && !config.getSourceModelCategory().isBlank();
        boolean hasSourceId = config.getSourceModelId() != null && !config.getSourceModelId().isBlank();
        if (hasSourceCategory != hasSourceId) {
            return Result.reject("source model category and id must be supplied together");
        }
        if (hasSourceCategory && !AnimationModelIdentity.MODEL_CATEGORIES.contains(config.getSourceModelCategory())) {
            return Result.reject("invalid source model category");
        }
        if (config.getAbsoluteFilePath() != null && !validString(config.getAbsoluteFilePath(), MAX_STRING)) {
            return Result.reject("absolute file path is too long");
        }
        // Under strict paths, the absolute file path must be null or blank, whatever its content.
        if (strictPaths && config.getAbsoluteFilePath() != null && !config.getAbsoluteFilePath().isBlank()) {
            return Result.reject("absolute_file_path is not network-safe");
        }
        return Result.ok();
    }

    /**
     * A null list passes. The full list size is added to counters[1] before any entry is checked,
     * so the limit uses the total across every list validated so far.
     */
    private static Result keyframes(List<UnifiedModelConfig.KeyframeData> keyframes, int[] counters, boolean strictPaths) {
        if (keyframes == null) return Result.ok();
        counters[1] += keyframes.size();
        if (counters[1] > MAX_KEYFRAMES) return Result.reject("too many keyframes");
        int previousFrame = -1;
        Set<Integer> seenFrames = new HashSet<>();
        for (UnifiedModelConfig.KeyframeData keyframe : keyframes) {
            if (keyframe == null) return Result.reject("null keyframe");
            if (keyframe.getFrame() < 0 || keyframe.getFrame() > MAX_FRAME) return Result.reject("invalid keyframe frame");
            // The duplicate check and the order check together require strictly ascending frames.
            // For example, [0, 5, 5] fails as a duplicate and [0, 5, 3] fails as unsorted.
            if (!seenFrames.add(keyframe.getFrame())) return Result.reject("duplicate keyframe frame");
            if (keyframe.getFrame() < previousFrame) return Result.reject("unsorted keyframes");
            previousFrame = keyframe.getFrame();
            Result result = vector(keyframe.getRotation());
            if (!result.valid()) return result;
            result = vector(keyframe.getPosition());
            if (!result.valid()) return result;
            result = vector(keyframe.getScale());
            if (!result.valid()) return result;
            Float chance = keyframe.getSoundChance();
            // A null chance means unset. Otherwise it must be a finite probability between 0 and
            // 1, inclusive.
            if (chance != null && (!finite(chance) || chance < 0.0f || chance > 1.0f)) return Result.reject("invalid sound chance");
            String sound = keyframe.getSoundPath();
            // A sound path must be at most MAX_STRING characters with no NUL. Under strict paths
            // it must also pass isSafeNetworkPath, so a blank sound path fails in strict mode.
            if (sound != null && (!validString(sound, MAX_STRING) || (strictPaths && !isSafeNetworkPath(sound)))) {
                return Result.reject("unsafe sound path");
            }
            if (!validOptional(keyframe.getSoundTrigger()) || !validOptional(keyframe.getSoundMode())
                    || !validOptional(keyframe.getBehaviorTrigger())) {
                return Result.reject("trigger string is too long");
            }
        }
        return Result.ok();
    }

    /**
     * A null or blank parent marks a root bone. Every other parent must name a bone in the same
     * list, and the parent links must not form a cycle.
     */
    private static Result skeleton(UnifiedModelConfig.SkeletonConfig skeleton, int[] counters) {
        if (skeleton == null) return Result.ok();
        if (skeleton.getName() != null && !validIdentifier(skeleton.getName())) return Result.reject("invalid skeleton name");
        List<UnifiedModelConfig.BoneConfig> bones = skeleton.getBones();
        if (bones == null) return Result.ok();
        if (bones.size() > MAX_BONES) return Result.reject("too many bones");
        Map<String, String> parentByName = new HashMap<>();
        for (UnifiedModelConfig.BoneConfig bone : bones) {
            if (bone == null || !validIdentifier(bone.getName())) return Result.reject("invalid bone");
            if (bone.getParent() != null && !bone.getParent().isBlank()
                    && !validIdentifier(bone.getParent())) {
                return Result.reject("invalid bone parent");
            }
            // Bone names must be unique, because the map keyed by name drives both the parent
            // lookup and the cycle walk.
            if (parentByName.containsKey(bone.getName())) return Result.reject("duplicate bone name");
            parentByName.put(bone.getName(), bone.getParent());
            Result result = vector(bone.getHead());
            if (!result.valid()) return result;
            result = vector(bone.getTail());
            if (!result.valid()) return result;
            Map<String, Float> weights = bone.getVertexWeights();
            if (weights == null) continue;
            // Weights are counted in the shared slot 2 across all bones. Each weight needs a key
            // of at most MAX_IDENTIFIER characters and a non-null finite value between 0 and 1.
            counters[2] += weights.size();
            if (counters[2] > MAX_VERTEX_WEIGHTS) return Result.reject("too many vertex weights");
            for (Map.Entry<String, Float> weight : weights.entrySet()) {
                if (!validString(weight.getKey(), MAX_IDENTIFIER) || weight.getValue() == null
                        || !finite(weight.getValue()) || weight.getValue() < 0.0f || weight.getValue() > 1.0f) {
                    return Result.reject("invalid vertex weight");
                }
            }
        }
        // Parent existence is checked first, so each walk either reaches a root or revisits a
        // bone. For example, with A's parent B and B's parent A, the walk from A adds A and then
        // B, and meets A again, which is a cycle. With at most 512 bones, this costs at most about
        // 512² steps.
        for (Map.Entry<String, String> entry : parentByName.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isBlank()
                    && !parentByName.containsKey(entry.getValue())) {
                return Result.reject("missing bone parent");
            }
            Set<String> chain = new HashSet<>();
            String current = entry.getKey();
            while (current != null && !current.isBlank()) {
                if (!chain.add(current)) return Result.reject("bone parent cycle");
                current = parentByName.get(current);
            }
        }
        return Result.ok();
    }

    /**
     * skeletonBoneCount is the validated skeleton's bone count, or 0 when there is no skeleton. It
     * sizes the pose budget so that every bone is posed on every frame.
     */
    private static Result boneAnimations(Map<String, UnifiedModelConfig.BoneAnimationConfig> animations, int[] counters, int skeletonBoneCount) {
        if (animations == null) return Result.ok();
        if (animations.size() > MAX_ANIMATIONS) return Result.reject("too many bone animations");
        long poseSamples = 0;
        for (Map.Entry<String, UnifiedModelConfig.BoneAnimationConfig> entry : animations.entrySet()) {
            if (!validIdentifier(entry.getKey()) || entry.getValue() == null) return Result.reject("invalid bone animation");
            UnifiedModelConfig.BoneAnimationConfig animation = entry.getValue();
            if (animation.getName() != null && !validIdentifier(animation.getName())) return Result.reject("invalid bone animation name");
            // totalFrames must be between 1 and MAX_FRAME. fps must be finite and greater than 0,
            // up to 1000.
            if (animation.getTotalFrames() < 1 || animation.getTotalFrames() > MAX_FRAME || !finite(animation.getFps())
                    || animation.getFps() <= 0.0f || animation.getFps() > 1000.0f) {
                return Result.reject("invalid bone animation timing");
            }
            Map<String, List<UnifiedModelConfig.BoneKeyframeConfig>> tracks = animation.getBoneKeyframes();
            // The skeleton's bone count is used when available, otherwise the number of tracks,
            // and at least 1. For example, 100 frames with a 64-bone skeleton add 6,400 samples to
            // a budget of 250,000 shared by all bone animations.
            int poseBoneCount = Math.max(1, skeletonBoneCount > 0 ? skeletonBoneCount
                    : tracks == null ? 0 : tracks.size());
            poseSamples += (long) animation.getTotalFrames() * poseBoneCount;
            if (poseSamples > MAX_BONE_POSE_SAMPLES) return Result.reject("bone pose budget exceeded");
            if (tracks == null) continue;
            counters[0] += tracks.size();
            if (counters[0] > MAX_TRACKS) return Result.reject("too many animation tracks");
            for (Map.Entry<String, List<UnifiedModelConfig.BoneKeyframeConfig>> track : tracks.entrySet()) {
                // Unlike part tracks, a null bone-track list is rejected rather than skipped.
                if (!validIdentifier(track.getKey()) || track.getValue() == null) return Result.reject("invalid bone track");
                counters[1] += track.getValue().size();
                if (counters[1] > MAX_KEYFRAMES) return Result.reject("too many keyframes");
                int previousFrame = -1;
                Set<Integer> frames = new HashSet<>();
                for (UnifiedModelConfig.BoneKeyframeConfig keyframe : track.getValue()) {
                    // Each frame must be at least 0 and below this animation's totalFrames, and
                    // frames must be unique. Together with the order check that follows, this
                    // requires strictly ascending frames inside the timeline.
                    if (keyframe == null || keyframe.getFrame() < 0 || keyframe.getFrame() >= animation.getTotalFrames()
                            || keyframe.getFrame() > MAX_FRAME || !frames.add(keyframe.getFrame())) {
                        return Result.reject("invalid bone keyframe");
                    }
                    if (keyframe.getFrame() < previousFrame) return Result.reject("unsorted bone keyframes");
                    previousFrame = keyframe.getFrame();
                    Result result = vector(keyframe.getRotation());
                    if (!result.valid()) return result;
                    result = vector(keyframe.getPosition());
                    if (!result.valid()) return result;
                    result = vector(keyframe.getScale());
                    if (!result.valid()) return result;
                    // Only the six exact uppercase names are accepted, so a null or lowercase
                    // interpolation value fails.
                    if (!validBoneInterpolation(keyframe.getInterpolation())) {
                        return Result.reject("invalid bone interpolation");
                    }
                }
            }
        }
        return Result.ok();
    }

    /**
     * The lower bound Float.MIN_NORMAL makes zero, negative and subnormal scales fail. Each
     * texture path is optional and is tested with validPath.
     */
    private static Result texture(UnifiedModelConfig.TextureConfig config, boolean strictPaths) {
        if (config == null) return Result.ok();
        if (!inRange(config.getTextureScale(), Float.MIN_NORMAL, MAX_TEXTURE_SCALE)) {
            return Result.reject("invalid texture scale");
        }
        if (!validPath(config.getMainTexture(), strictPaths) || !validPath(config.getEmissionTexture(), strictPaths)
                || !validPath(config.getNormalMap(), strictPaths) || !validPath(config.getSpecularMap(), strictPaths)) {
            return Result.reject("invalid texture path");
        }
        Map<String, String> parts = config.getPartTextures();
        if (parts == null) return Result.ok();
        if (parts.size() > MAX_PARTS) return Result.reject("too many part textures");
        for (Map.Entry<String, String> entry : parts.entrySet()) {
            if (!validIdentifier(entry.getKey()) || !validPath(entry.getValue(), strictPaths)) {
                return Result.reject("invalid part texture");
            }
        }
        return Result.ok();
    }

    /**
     * Volume, pitch and range must be finite and between zero and their limits. The sound path
     * maps are then checked in order, and the result of the interaction map is returned.
     */
    private static Result sound(UnifiedModelConfig.SoundConfig config, boolean strictPaths) {
        if (config == null) return Result.ok();
        if (!inRange(config.getVolume(), 0.0f, MAX_SOUND_VOLUME)
                || !inRange(config.getPitch(), 0.0f, MAX_SOUND_PITCH)
                || !inRange(config.getRange(), 0.0f, MAX_SOUND_RANGE)) {
            return Result.reject("invalid sound settings");
        }
        if (!validPath(config.getAmbientSound(), strictPaths)) return Result.reject("invalid ambient sound path");
        Result animationSounds = pathMap(config.getAnimationSounds(), strictPaths, "animation sound");
        if (!animationSounds.valid()) return animationSounds;
        return pathMap(config.getInteractionSounds(), strictPaths, "interaction sound");
    }

    /**
     * A map may hold at most MAX_TRACKS entries. kind is used only to build the rejection message.
     */
    private static Result pathMap(Map<String, String> values, boolean strictPaths, String kind) {
        if (values == null) return Result.ok();
        if (values.size() > MAX_TRACKS) return Result.reject("too many " + kind + " entries");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!validIdentifier(entry.getKey()) || !validPath(entry.getValue(), strictPaths)) {
                return Result.reject("invalid " + kind + " path");
            }
        }
        return Result.ok();
    }

    /**
     * Null fields mean unset and pass. Emotion activities are capped at MAX_BONES entries, and
     * each must be a non-blank identifier.
     */
    private static Result behavior(UnifiedModelConfig.BehaviorConfig config) {
        if (config == null) return Result.ok();
        for (String activity : new String[]{config.getDrinkActivity(), config.getSleepActivity(),
                config.getEatActivity(), config.getLieActivity()}) {
            if (activity != null && !validIdentifier(activity)) return Result.reject("invalid behavior activity");
        }
        List<String> emotions = config.getEmotionActivities();
        if (emotions != null) {
            if (emotions.size() > MAX_BONES) return Result.reject("too many emotion activities");
            for (String emotion : emotions) {
                if (!validIdentifier(emotion)) return Result.reject("invalid emotion activity");
            }
        }
        // Priorities must be between 0 and 1, tick intervals between 1 and MAX_FRAME, depletion
        // times between 1 and MAX_BEHAVIOR_SECONDS, and the search radius between 0 and
        // MAX_BEHAVIOR_RADIUS.
        if (!optionalRange(config.getDrinkPriority(), 0.0f, 1.0f) || !optionalRange(config.getSleepPriority(), 0.0f, 1.0f)
                || !optionalRange(config.getEmotionPriority(), 0.0f, 1.0f)) {
            return Result.reject("invalid behavior priority");
        }
        if (!optionalRange(config.getDrinkTickInterval(), 1, MAX_FRAME)
                || !optionalRange(config.getSleepTickInterval(), 1, MAX_FRAME)
                || !optionalRange(config.getEmotionTickInterval(), 1, MAX_FRAME)) {
            return Result.reject("invalid behavior tick interval");
        }
        if (!optionalRange(config.getHungerDepleteSeconds(), 1, MAX_BEHAVIOR_SECONDS)
                || !optionalRange(config.getThirstDepleteSeconds(), 1, MAX_BEHAVIOR_SECONDS)) {
            return Result.reject("invalid behavior depletion time");
        }
        if (!optionalRange(config.getSearchRadius(), 0.0f, MAX_BEHAVIOR_RADIUS)) {
            return Result.reject("invalid behavior search radius");
        }
        return Result.ok();
    }

    /**
     * Scale, offset and rotation get the vector bounds check. Transparency must be between 0 and
     * 1. A render layer, when present, must be a non-blank identifier.
     */
    private static Result render(UnifiedModelConfig.RenderSettings settings) {
        if (settings == null) return Result.ok();
        Result result = vector(settings.getScale());
        if (!result.valid()) return result;
        result = vector(settings.getOffset());
        if (!result.valid()) return result;
        result = vector(settings.getRotation());
        if (!result.valid()) return result;
        if (!inRange(settings.getTransparency(), 0.0f, 1.0f)) return Result.reject("invalid transparency");
        if (settings.getRenderLayer() != null && !validIdentifier(settings.getRenderLayer())) {
            return Result.reject("invalid render layer");
        }
        return Result.ok();
    }

    /**
     * The translation, rotation and scale fields are read directly, and each may be null.
     */
    private static Result transform(UnifiedModelConfig.Transform transform) {
        if (transform == null) return Result.ok();
        Result result = vector(transform.translation);
        if (!result.valid()) return result;
        result = vector(transform.rotation);
        if (!result.valid()) return result;
        return vector(transform.scale);
    }

    /**
     * A null vector passes. Otherwise each component must be finite and no larger than
     * MAX_ABS_VECTOR_COMPONENT in magnitude.
     */
    private static Result vector(UnifiedModelConfig.Vector3f vector) {
        if (vector == null) return Result.ok();
        return bounded(vector.x) && bounded(vector.y) && bounded(vector.z)
                ? Result.ok() : Result.reject("vector outside supported range");
    }

    /**
     * Applies the same bounds as the Vector3f overload, but gives a pivot-specific message.
     */
    private static Result vector(UnifiedModelConfig.PivotPoint pivot) {
        if (pivot == null) return Result.ok();
        return bounded(pivot.x) && bounded(pivot.y) && bounded(pivot.z)
                ? Result.ok() : Result.reject("pivot outside supported range");
    }

    /**
     * Rejects null, blank and overlong values, NUL characters and backslashes, and paths starting
     * with / or ~ or with a drive-letter prefix. It then rejects any "." or ".." segment and
     * finally allows only letters, digits and _ . : / -. For example, "ns:textures/a.png" passes
     * and "a/../b" fails. An empty segment, as in "a//b", is not rejected by the segment loop.
     */
    public static boolean isSafeNetworkPath(String value) {
        if (value == null || value.isBlank() || value.length() > MAX_STRING
                || value.indexOf('\0') >= 0 || value.indexOf('\\') >= 0
                || value.startsWith("/") || value.startsWith("~")
                || value.matches("^[A-Za-z]:.*")) {
            return false;
        }
        for (String segment : value.split("/")) {
            if (segment.equals("..") || segment.equals(".")) {
                return false;
            }
        }
        return value.matches("[A-Za-z0-9_.:/-]+");
    }

    /**
     * Requires a non-null, non-blank value of at most MAX_IDENTIFIER characters with no NUL.
     */
    private static boolean validIdentifier(String value) {
        return value != null && !value.isBlank() && validString(value, MAX_IDENTIFIER);
    }

    /**
     * A null value passes. Otherwise the value must be at most MAX_STRING characters with no NUL.
     */
    private static boolean validOptional(String value) {
        return value == null || validString(value, MAX_STRING);
    }

    /**
     * Under strict paths, null and blank values still pass. Only non-blank values must satisfy
     * isSafeNetworkPath.
     */
    private static boolean validPath(String value, boolean strictPaths) {
        if (!validOptional(value)) return false;
        return !strictPaths || value == null || value.isBlank() || isSafeNetworkPath(value);
    }

    private static boolean validBoneInterpolation(String value) {
        return "LINEAR".equals(value) || "BEZIER".equals(value) || "CONSTANT".equals(value)
                || "EASE_IN".equals(value) || "EASE_OUT".equals(value) || "EASE_IN_OUT".equals(value);
    }

    /**
     * Length is counted in UTF-16 chars. A null value always fails, so callers that allow null
     * check for it first.
     */
    private static boolean validString(String value, int maximum) {
        return value != null && value.length() <= maximum && value.indexOf('\0') < 0;
    }

    private static boolean finite(float value) {
        return Float.isFinite(value);
    }

    private static boolean bounded(float value) {
        return finite(value) && Math.abs(value) <= MAX_ABS_VECTOR_COMPONENT;
    }

    /**
     * finite is tested first, so NaN and infinities fail regardless of the bounds.
     */
    private static boolean inRange(float value, float minimum, float maximum) {
        return finite(value) && value >= minimum && value <= maximum;
    }

    private static boolean optionalRange(Float value, float minimum, float maximum) {
        return value == null || inRange(value, minimum, maximum);
    }

    /**
     * The Integer is unboxed only after the null check. Both bounds are inclusive.
     */
    private static boolean optionalRange(Integer value, int minimum, int maximum) {
        return value == null || value >= minimum && value <= maximum;
    }
}
