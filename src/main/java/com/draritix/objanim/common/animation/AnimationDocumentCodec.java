/*
 * Turns JSON text into a validated UnifiedModelConfig and back, and converts keyframes between the
 * editor's shape and the stored shape. fromJson runs its checks in a fixed order: it parses the
 * text, checks nesting depth, rejects newer versions, rewrites legacy shapes in place on the raw
 * tree, binds the tree with Gson, and then validates the result. deepCopy reuses migrate on a
 * serialized tree. The encode and decode pairs transpose between activity → part → frames, used by
 * the editor, and part → activity → frames, used in storage. PersistedKeyframe carries stored-only
 * fields (frame number, interpolation, behavior trigger) through an edit, so a round trip does not
 * lose them.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The one reader and writer of model config documents (schema version 2). Reading migrates the
 * legacy shapes (animation lists of flat keyframes, the activity-first "partAnimations" map, the
 * STEP/SMOOTH bone interpolation names) and then validates the whole document with
 * AnimationValidation. It also converts between the editor's keyframe lists and the stored form.
 */
public final class AnimationDocumentCodec {
    public static final int CURRENT_VERSION = 2;

    /**
     * Compact output, used for toCompactJson and as the binder in fromJson; HTML escaping is off
     * so characters such as < and = stay literal in paths.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Copies keep non-finite numbers as they are; validation, not copying, rejects them. */
    private static final Gson COPY = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    /**
     * The indented writer used for files written by toJson and writeAtomic.
     */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private AnimationDocumentCodec() {}

    /** A detached copy sharing no mutable object with the source; null stays null. */
    public static UnifiedModelConfig deepCopy(UnifiedModelConfig config) {
        if (config == null) return null;
        // The copy is made by a round trip through a JSON tree, so nested lists, maps and vectors
        // come back as new objects.
        JsonObject tree = COPY.toJsonTree(config).getAsJsonObject();
        // The copy passes through the same migration as a loaded document, so it binds like one.
        migrate(tree);
        return COPY.fromJson(tree, UnifiedModelConfig.class);
    }

    public static LoadResult<UnifiedModelConfig> fromJson(String json) {
        return fromJson(json, false);
    }

    /**
     * Decodes, migrates and validates one document. {@code networkInput} asks for network-safe
     * resource paths (documents received from another player).
     */
    public static LoadResult<UnifiedModelConfig> fromJson(String json, boolean networkInput) {
        if (json == null) return LoadResult.failure("document is null", null);
        try {
            // Syntax errors throw here and are caught below; blank text parses to JSON null and is
            // rejected by the next check.
            JsonElement root = JsonParser.parseString(json);
            if (root == null || !root.isJsonObject()) {
                return LoadResult.failure("document is not a JSON object", null);
            }
            // Depth is checked before migrate walks the tree or Gson binds it, so a deeply nested
            // document fails as invalid rather than deep inside those steps.
            AnimationValidation.Result depth = AnimationValidation.validateJsonDepth(root);
            if (!depth.valid()) return LoadResult.failure(depth.message(), null);
            JsonObject tree = root.getAsJsonObject();
            // For example, version 3 is refused and version 1 goes on to migration. A version that
            // is not a number throws in getAsInt and ends as "malformed config".
            if (tree.has("version") && tree.get("version").isJsonPrimitive()
                    && tree.get("version").getAsInt() > CURRENT_VERSION) {
                return LoadResult.failure("unsupported config version " + tree.get("version"), null);
            }
            // Migration must come before binding: a legacy shape, such as an animation given as an
            // array, would not bind to the current fields.
            migrate(tree);
            UnifiedModelConfig config = GSON.fromJson(tree, UnifiedModelConfig.class);
            if (config == null) return LoadResult.failure("empty document", null);
            // networkInput is passed through to the validator, which decides what a network-safe
            // resource path is.
            AnimationValidation.Result valid = AnimationValidation.validateConfig(config, networkInput);
            if (!valid.valid()) return LoadResult.failure(valid.message(), null);
            return LoadResult.success(config);
        } catch (RuntimeException exception) {
            // The exception travels with the failure so callers can log the cause.
            return LoadResult.failure("malformed config: " + exception.getMessage(), exception);
        }
    }

    public static String toJson(UnifiedModelConfig config) {
        return PRETTY.toJson(config);
    }

    public static String toCompactJson(UnifiedModelConfig config) {
        return GSON.toJson(config);
    }

    public static SaveResult writeAtomic(Path target, UnifiedModelConfig config) {
        try {
            // Encoding errors from Gson come back as a failed SaveResult instead of being thrown
            // to the caller.
            return writeAtomic(target, toJson(config));
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to encode config: " + exception.getMessage(), target, exception);
        }
    }

    /**
     * Writes a temporary file beside the target and moves it over the target, so readers see
     * either the old or the new bytes. The temporary file never outlives the call.
     */
    public static SaveResult writeAtomic(Path target, String content) {
        if (target == null || content == null) return SaveResult.failure("nothing to write", target, null);
        Path temporary = null;
        try {
            // The path is made absolute first, so a bare file name still has a parent folder to
            // hold the temporary file.
            Path parent = target.toAbsolutePath().normalize().getParent();
            if (parent == null) return SaveResult.failure("target has no parent", target, null);
            Files.createDirectories(parent);
            // A random suffix keeps two writers of the same target from sharing one temporary
            // file.
            temporary = parent.resolve(target.getFileName() + ".tmp-" + UUID.randomUUID());
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            try {
                // REPLACE_EXISTING is needed for overwriting; without it the move fails when the
                // target already exists.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // On file systems that cannot move atomically, the plain replace is still one
                // move, but readers may briefly see neither version.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return SaveResult.success(target);
        } catch (IOException | RuntimeException exception) {
            // If the write or move fails, the target keeps its old bytes.
            return SaveResult.failure("failed to write " + target + ": " + exception.getMessage(), target, exception);
        } finally {
            if (temporary != null) {
                try {
                    // After a successful move this finds nothing; after a failure it removes the
                    // leftover file.
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best effort: the move already consumed it on success.
                }
            }
        }
    }

    public static Map<String, UnifiedModelConfig.AnimationData> encodeGlobalAnimations(
            Map<String, List<Keyframe>> tracks) {
        return encodeGlobalAnimations(tracks, null);
    }

    /** activity → frames, with each activity's playback settings taken from metadata when present. */
    public static Map<String, UnifiedModelConfig.AnimationData> encodeGlobalAnimations(
            Map<String, List<Keyframe>> tracks, Map<String, UnifiedModelConfig.AnimationData> metadata) {
        // Insertion order follows the input map, so the activities are saved in the editor's
        // order.
        Map<String, UnifiedModelConfig.AnimationData> result = new LinkedHashMap<>();
        if (tracks == null) return result;
        for (Map.Entry<String, List<Keyframe>> entry : tracks.entrySet()) {
            // An activity with no metadata entry gets the defaults of a new AnimationData, named
            // after the activity.
            UnifiedModelConfig.AnimationData data = copyAnimationMetadata(
                    metadata == null ? null : metadata.get(entry.getKey()), entry.getKey());
            data.setKeyframes(encodeFrames(entry.getValue()));
            result.put(entry.getKey(), data);
        }
        return result;
    }

    /**
     * Transposes the editor's activity → part → frames into the stored part → activity → frames.
     * Base parts keep their own settings (pivot, visibility, order); their tracks are replaced by
     * the given ones.
     */
    public static Map<String, UnifiedModelConfig.ModelPartConfig> encodePartAnimations(
            Map<String, Map<String, List<Keyframe>>> activities,
            Map<String, UnifiedModelConfig.ModelPartConfig> baseParts) {
        Map<String, UnifiedModelConfig.ModelPartConfig> result = new LinkedHashMap<>();
        if (baseParts != null) {
            // The base parts are copied through a temporary config with deepCopy, so editing the
            // returned parts never changes baseParts.
            UnifiedModelConfig carrier = new UnifiedModelConfig();
            carrier.setModelParts(new LinkedHashMap<>(baseParts));
            UnifiedModelConfig copy = deepCopy(carrier);
            copy.getModelParts().forEach((name, part) -> {
                if (part == null) return;
                // The old tracks are cleared, so an activity the editor removed does not survive
                // in storage. Null parts are dropped.
                part.setKeyframeAnimations(new LinkedHashMap<>());
                result.put(name, part);
            });
        }
        if (activities == null) return result;
        for (Map.Entry<String, Map<String, List<Keyframe>>> activity : activities.entrySet()) {
            if (activity.getValue() == null) continue;
            for (Map.Entry<String, List<Keyframe>> track : activity.getValue().entrySet()) {
                // A part that appears only in the editor's tracks is created with just its name
                // and defaults for everything else.
                UnifiedModelConfig.ModelPartConfig part = result.computeIfAbsent(track.getKey(), name -> {
                    UnifiedModelConfig.ModelPartConfig created = new UnifiedModelConfig.ModelPartConfig();
                    created.setPartName(name);
                    return created;
                });
                // A base part copied without a track map would otherwise cause a
                // NullPointerException on the put below.
                if (part.getKeyframeAnimations() == null) part.setKeyframeAnimations(new LinkedHashMap<>());
                part.getKeyframeAnimations().put(activity.getKey(), encodeFrames(track.getValue()));
            }
        }
        return result;
    }

    public static Map<String, List<Keyframe>> decodeGlobalAnimations(
            Map<String, UnifiedModelConfig.AnimationData> animations) {
        Map<String, List<Keyframe>> result = new LinkedHashMap<>();
        if (animations == null) return result;
        animations.forEach((activity, data) ->
                result.put(activity, decodeFrames(data == null ? null : data.getKeyframes())));
        return result;
    }

    /** part → activity → frames back into the editor's activity → part → frames. */
    public static Map<String, Map<String, List<Keyframe>>> decodePartAnimations(
            Map<String, UnifiedModelConfig.ModelPartConfig> parts) {
        Map<String, Map<String, List<Keyframe>>> result = new LinkedHashMap<>();
        if (parts == null) return result;
        parts.forEach((partName, part) -> {
            // Parts without tracks contribute nothing, so they vanish from the editor view.
            // encodePartAnimations restores them only if they are passed back in as base parts.
            if (part == null || part.getKeyframeAnimations() == null) return;
            // Example: part "arm" with {"walk": [a, b]} and part "leg" with {"walk": [c]} give
            // {"walk": {"arm": [a, b], "leg": [c]}}.
            part.getKeyframeAnimations().forEach((activity, frames) ->
                    result.computeIfAbsent(activity, ignored -> new LinkedHashMap<>())
                            .put(partName, decodeFrames(frames)));
        });
        return result;
    }

    /** Playback settings per activity, detached and without keyframes. */
    public static Map<String, UnifiedModelConfig.AnimationData> decodeAnimationMetadata(
            Map<String, UnifiedModelConfig.AnimationData> animations) {
        Map<String, UnifiedModelConfig.AnimationData> result = new LinkedHashMap<>();
        if (animations == null) return result;
        animations.forEach((activity, data) -> {
            // Null entries are left out, unlike decodeGlobalAnimations, which keeps their activity
            // with an empty list.
            if (data != null) result.put(activity, copyAnimationMetadata(data, activity));
        });
        return result;
    }

    /**
     * A new AnimationData named after the activity, carrying the source's duration, loop type,
     * speed, priority and blend time (defaults when the source is null) and no keyframes.
     */
    public static UnifiedModelConfig.AnimationData copyAnimationMetadata(
            UnifiedModelConfig.AnimationData source, String activity) {
        UnifiedModelConfig.AnimationData copy = new UnifiedModelConfig.AnimationData();
        copy.setAnimationName(activity);
        if (source != null) {
            copy.setDuration(source.getDuration());
            copy.setLoopType(source.getLoopType());
            copy.setSpeed(source.getSpeed());
            copy.setPriority(source.getPriority());
            copy.setBlendTime(source.getBlendTime());
        }
        return copy;
    }

    /** A persisted keyframe keeps its own frame; any other takes its list index. */
    public static UnifiedModelConfig.KeyframeData toData(Keyframe frame, int index) {
        UnifiedModelConfig.KeyframeData data = new UnifiedModelConfig.KeyframeData();
        // Example: a plain Keyframe at index 3 is saved as frame 3, while a PersistedKeyframe read
        // from frame 20 stays at 20 wherever it sits in the list.
        data.setFrame(frame instanceof PersistedKeyframe persisted ? persisted.frame : index);
        data.setRotation(new UnifiedModelConfig.Vector3f(frame.rotationX, frame.rotationY, frame.rotationZ));
        data.setPosition(new UnifiedModelConfig.Vector3f(frame.offsetX, frame.offsetY, frame.offsetZ));
        data.setScale(new UnifiedModelConfig.Vector3f(frame.scaleX, frame.scaleY, frame.scaleZ));
        data.setSoundPath(frame.soundPath);
        data.setSoundChance(frame.soundChance);
        data.setSoundMode(frame.soundMode);
        // Plain keyframes leave interpolation and behavior trigger at KeyframeData's own defaults.
        if (frame instanceof PersistedKeyframe persisted) {
            // A null interpolation is stored as LINEAR, matching what fromData reads back.
            data.setInterpolation(persisted.interpolation == null
                    ? UnifiedModelConfig.InterpolationType.LINEAR : persisted.interpolation);
            data.setBehaviorTrigger(persisted.behaviorTrigger);
        }
        return data;
    }

    /** Absent vectors read as the neutral pose (no rotation or offset, scale 1). */
    public static Keyframe fromData(UnifiedModelConfig.KeyframeData data) {
        // Returning PersistedKeyframe rather than Keyframe lets toData give back the stored frame,
        // interpolation and trigger.
        PersistedKeyframe frame = new PersistedKeyframe(data.getFrame());
        UnifiedModelConfig.Vector3f rotation = data.getRotation();
        if (rotation != null) {
            frame.rotationX = rotation.x; frame.rotationY = rotation.y; frame.rotationZ = rotation.z;
        }
        UnifiedModelConfig.Vector3f position = data.getPosition();
        if (position != null) {
            frame.offsetX = position.x; frame.offsetY = position.y; frame.offsetZ = position.z;
        }
        UnifiedModelConfig.Vector3f scale = data.getScale();
        if (scale != null) {
            frame.scaleX = scale.x; frame.scaleY = scale.y; frame.scaleZ = scale.z;
        }
        frame.soundPath = data.getSoundPath();
        frame.soundChance = data.getSoundChance();
        frame.soundMode = data.getSoundMode();
        frame.behaviorTrigger = data.getBehaviorTrigger();
        frame.interpolation = data.getInterpolation() == null
                ? UnifiedModelConfig.InterpolationType.LINEAR : data.getInterpolation();
        return frame;
    }

    /** Sorted by frame; of two keys on one frame the later in the list wins. */
    private static List<UnifiedModelConfig.KeyframeData> encodeFrames(List<? extends Keyframe> frames) {
        // Example: frames read from 0, 10 and 10 give two entries, and the second key at 10
        // replaces the first. A plain key at index 2 also collides with a persisted key stored at
        // frame 2.
        TreeMap<Integer, UnifiedModelConfig.KeyframeData> byFrame = new TreeMap<>();
        if (frames != null) {
            for (int index = 0; index < frames.size(); index++) {
                Keyframe frame = frames.get(index);
                // A null entry is skipped, but the index still advances, so later plain keyframes
                // keep their list positions as frame numbers.
                if (frame == null) continue;
                UnifiedModelConfig.KeyframeData data = toData(frame, index);
                byFrame.put(data.getFrame(), data);
            }
        }
        return new ArrayList<>(byFrame.values());
    }

    private static List<Keyframe> decodeFrames(List<UnifiedModelConfig.KeyframeData> frames) {
        List<Keyframe> result = new ArrayList<>();
        if (frames == null) return result;
        for (UnifiedModelConfig.KeyframeData data : frames) {
            // Null entries are dropped, so the editor list can be shorter than the stored one.
            if (data != null) result.add(fromData(data));
        }
        return result;
    }

    /** Rewrites the legacy shapes of a document tree in place into the version 2 form. */
    private static void migrate(JsonObject tree) {
        // Example: "animations": {"idle": [...]} becomes {"idle": {"animation_name": "idle",
        // "keyframes": [...]}}. Values that are already objects are left alone.
        if (tree.has("animations") && tree.get("animations").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject("animations").entrySet()) {
                if (!entry.getValue().isJsonArray()) continue;
                JsonObject data = new JsonObject();
                data.addProperty("animation_name", entry.getKey());
                data.add("keyframes", migrateFrames(entry.getValue().getAsJsonArray()));
                entry.setValue(data);
            }
        }
        if (tree.has("partAnimations")) {
            // The legacy key is always removed; a value that is not an object is simply dropped.
            JsonElement legacy = tree.remove("partAnimations");
            if (legacy.isJsonObject()) {
                // A model_parts value that is not an object is replaced by an empty one, losing
                // that value.
                if (!tree.has("model_parts") || !tree.get("model_parts").isJsonObject()) {
                    tree.add("model_parts", new JsonObject());
                }
                JsonObject parts = tree.getAsJsonObject("model_parts");
                for (Map.Entry<String, JsonElement> activity : legacy.getAsJsonObject().entrySet()) {
                    if (!activity.getValue().isJsonObject()) continue;
                    for (Map.Entry<String, JsonElement> track : activity.getValue().getAsJsonObject().entrySet()) {
                        if (!track.getValue().isJsonArray()) continue;
                        // A part that exists only in the legacy map is created with just its name.
                        if (!parts.has(track.getKey()) || !parts.get(track.getKey()).isJsonObject()) {
                            JsonObject created = new JsonObject();
                            created.addProperty("part_name", track.getKey());
                            parts.add(track.getKey(), created);
                        }
                        JsonObject part = parts.getAsJsonObject(track.getKey());
                        if (!part.has("keyframe_animations") || !part.get("keyframe_animations").isJsonObject()) {
                            part.add("keyframe_animations", new JsonObject());
                        }
                        // JsonObject.add replaces any existing track for this activity, so the
                        // legacy frames win over a track already under model_parts.
                        part.getAsJsonObject("keyframe_animations")
                                .add(activity.getKey(), migrateFrames(track.getValue().getAsJsonArray()));
                    }
                }
            }
        }
        if (tree.has("bone_animations") && tree.get("bone_animations").isJsonObject()) {
            // The values are edited in place through the live map views, so the renames land in
            // the tree being migrated.
            for (JsonElement animation : tree.getAsJsonObject("bone_animations").asMap().values()) {
                if (!animation.isJsonObject() || !animation.getAsJsonObject().has("bone_keyframes")
                        || !animation.getAsJsonObject().get("bone_keyframes").isJsonObject()) continue;
                for (JsonElement track : animation.getAsJsonObject().getAsJsonObject("bone_keyframes").asMap().values()) {
                    if (!track.isJsonArray()) continue;
                    for (JsonElement key : track.getAsJsonArray()) {
                        if (!key.isJsonObject() || !key.getAsJsonObject().has("interpolation")
                                || !key.getAsJsonObject().get("interpolation").isJsonPrimitive()) continue;
                        String name = key.getAsJsonObject().get("interpolation").getAsString();
                        // Only these two legacy names are rewritten; every other value, valid or
                        // not, is left for validation.
                        if ("STEP".equals(name)) key.getAsJsonObject().addProperty("interpolation", "CONSTANT");
                        else if ("SMOOTH".equals(name)) key.getAsJsonObject().addProperty("interpolation", "BEZIER");
                    }
                }
            }
        }
        // The version is stamped only when it is missing or lower, so a version that is not a
        // primitive is left as found. deepCopy's output always says 2 if the source had no
        // version.
        if (!tree.has("version") || (tree.get("version").isJsonPrimitive()
                && tree.get("version").getAsInt() < CURRENT_VERSION)) {
            tree.addProperty("version", CURRENT_VERSION);
        }
    }

    /**
     * Flat keyframes (rotationX, offsetY, soundPath, ... with the list index as frame) become
     * stored keyframes; entries already in the stored form pass through.
     */
    private static JsonArray migrateFrames(JsonArray frames) {
        JsonArray result = new JsonArray();
        for (int index = 0; index < frames.size(); index++) {
            JsonElement element = frames.get(index);
            // Entries that are not objects are kept unchanged, for validation to reject later.
            if (!element.isJsonObject()) {
                result.add(element);
                continue;
            }
            JsonObject source = element.getAsJsonObject();
            // A single stored-form vector key is enough to treat the entry as already migrated,
            // even if it also has flat fields.
            if (source.has("rotation") || source.has("position") || source.has("scale")) {
                result.add(source);
                continue;
            }
            JsonObject frame = new JsonObject();
            // The list index stands in for a missing frame; a frame that is not a number throws,
            // and fromJson reports that as malformed.
            frame.addProperty("frame", source.has("frame") ? source.get("frame").getAsInt() : index);
            frame.add("rotation", vector(source, "rotation", 0f));
            // The flat offset fields become the stored position vector, and missing scale axes
            // default to 1. Example: {"offsetY": 2} becomes position {x: 0, y: 2, z: 0} and scale
            // {1, 1, 1}.
            frame.add("position", vector(source, "offset", 0f));
            frame.add("scale", vector(source, "scale", 1f));
            // The camelCase keys are renamed to their snake_case forms, and values that are absent
            // or JSON null are not written.
            copy(source, "soundPath", frame, "sound_path");
            copy(source, "soundChance", frame, "sound_chance");
            copy(source, "soundMode", frame, "sound_mode");
            copy(source, "behaviorTrigger", frame, "behavior_trigger");
            copy(source, "interpolation", frame, "interpolation");
            result.add(frame);
        }
        return result;
    }

    private static JsonObject vector(JsonObject source, String prefix, float fallback) {
        JsonObject vector = new JsonObject();
        for (String axis : new String[] {"X", "Y", "Z"}) {
            JsonElement value = source.get(prefix + axis);
            // A missing or non-primitive axis takes the fallback; a primitive that is not a number
            // throws in getAsFloat.
            vector.addProperty(axis.toLowerCase(), value != null && value.isJsonPrimitive()
                    ? value.getAsFloat() : fallback);
        }
        return vector;
    }

    private static void copy(JsonObject source, String from, JsonObject target, String to) {
        // The element is shared, not cloned, between the old and new objects; the old frame object
        // is discarded afterwards.
        if (source.has(from) && !source.get(from).isJsonNull()) target.add(to, source.get(from));
    }
}
