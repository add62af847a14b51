/*
 * Converts between the editor's JSON payload and the animation and model-part maps of
 * UnifiedModelConfig, sending both directions through AnimationDocumentCodec so the editor and
 * stored documents share one encoding. write encodes the maps and puts them into the caller's
 * object under "animations" and "model_parts". read copies those keys into a version-2 carrier,
 * parses it with fromJson, and wraps the resulting maps in Decoded.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes and encodes the editor's animation payload (global animations and model parts)
 * in the canonical v2 document form.
 */
public final class EditorAnimationPayloadCodec {
    /**
     * serializeNulls makes null fields in the encoded objects appear as explicit JSON nulls
     * instead of being omitted.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private EditorAnimationPayloadCodec() {}

    /**
     * Mutates target in place and leaves its other keys untouched; a null baseParts is treated as
     * an empty map, while the other maps go to the codec as given.
     */
    public static void write(JsonObject target, Map<String, List<Keyframe>> globalAnimations,
            Map<String, UnifiedModelConfig.AnimationData> metadata,
            Map<String, Map<String, List<Keyframe>>> partAnimations,
            Map<String, UnifiedModelConfig.ModelPartConfig> baseParts) {
        if (target == null) {
            throw new IllegalArgumentException("editor payload is null");
        }
        Map<String, UnifiedModelConfig.AnimationData> encodedGlobal =
                AnimationDocumentCodec.encodeGlobalAnimations(globalAnimations, metadata);
        Map<String, UnifiedModelConfig.ModelPartConfig> encodedParts =
                AnimationDocumentCodec.encodePartAnimations(partAnimations,
                        baseParts == null ? Map.of() : baseParts);
        target.add("animations", GSON.toJsonTree(encodedGlobal));
        target.add("model_parts", GSON.toJsonTree(encodedParts));
        // Drop the legacy key so only the canonical form is written.
        target.remove("partAnimations");
    }

    public static LoadResult<Decoded> read(JsonObject source) {
        if (source == null) {
            return LoadResult.failure("editor payload is null", null);
        }
        // A fresh carrier keeps unrelated source keys away from the parser, and deepCopy keeps the
        // parse from sharing elements with the caller's object.
        JsonObject carrier = new JsonObject();
        carrier.addProperty("version", Integer.valueOf(2));
        if (source.has("animations")) {
            carrier.add("animations", source.get("animations").deepCopy());
        }
        // When both forms are present, "model_parts" wins and the legacy "partAnimations" key is
        // ignored.
        if (source.has("model_parts")) {
            carrier.add("model_parts", source.get("model_parts").deepCopy());
        } else if (source.has("partAnimations")) {
            carrier.add("partAnimations", source.get("partAnimations").deepCopy());
        }
        LoadResult<UnifiedModelConfig> decoded = AnimationDocumentCodec.fromJson(carrier.toString());
        if (!decoded.success()) {
            return LoadResult.failure("invalid editor animation payload: " + decoded.message(),
                    decoded.cause());
        }
        UnifiedModelConfig value = decoded.value();
        return LoadResult.success(new Decoded(new LinkedHashMap<>(value.getAnimations()),
                new LinkedHashMap<>(value.getModelParts())));
    }

    public record Decoded(Map<String, UnifiedModelConfig.AnimationData> animations,
            Map<String, UnifiedModelConfig.ModelPartConfig> modelParts) {
        /**
         * Null maps become empty. The maps are stored as unmodifiable copies that keep the
         * insertion order of the given maps.
         */
        public Decoded {
            animations = Collections.unmodifiableMap(
                    new LinkedHashMap<>(animations == null ? Map.of() : animations));
            modelParts = Collections.unmodifiableMap(
                    new LinkedHashMap<>(modelParts == null ? Map.of() : modelParts));
        }
    }
}
