/*
 * Serializes in-memory Keyframe objects into Gson JSON trees at three nesting levels: a flat list,
 * a map of animation name to keyframe array, and a map of animation name to part ID to keyframe
 * array. Every level hands each element to keyframeToJson, which writes rotation, position and a
 * fixed scale as three-element arrays plus optional sound fields, and drops null keyframes.
 * Separate helpers pull a reference token out of a string, check that a JSON element carries a set
 * of required keyframe keys, and log conversion counts with a success percentage. All members are
 * static and share only the logger.
 */
package com.draritix.objanim.common.config;

import com.draritix.objanim.common.Keyframe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyframeConverter - Konvertiert Keyframes und Keyframe-Animationen zu JSON
 */
public class KeyframeConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyframeConverter.class);

    /**
     * Konvertiert Keyframe zu JsonObject
     */
    public static JsonObject keyframeToJson(Keyframe keyframe) {
        // A null keyframe yields null instead of an object; every caller in this class checks for
        // null and skips the element, so null entries vanish from the output arrays rather than
        // appearing as JSON null.
        if (keyframe == null) {
            LOGGER.warn("Keyframe ist null, überspringe...");
            return null;
        }

        JsonObject json = new JsonObject();
        try {
            // Rotationen
            JsonArray rotArray = new JsonArray();
            // Each value is rounded to four decimal places by scaling by 10000, rounding to the
            // nearest long and scaling back: 1.234567 becomes 12345.67, rounds to 12346 and is
            // written as 1.2346. The three offsets below use the same rounding.
            rotArray.add(Math.round(keyframe.rotationX * 10000.0) / 10000.0);
            rotArray.add(Math.round(keyframe.rotationY * 10000.0) / 10000.0);
            rotArray.add(Math.round(keyframe.rotationZ * 10000.0) / 10000.0);
            json.add("rotation", rotArray);

            // Positionen
            JsonArray posArray = new JsonArray();
            posArray.add(Math.round(keyframe.offsetX * 10000.0) / 10000.0);
            posArray.add(Math.round(keyframe.offsetY * 10000.0) / 10000.0);
            posArray.add(Math.round(keyframe.offsetZ * 10000.0) / 10000.0);
            json.add("position", posArray);

            // Scale
            JsonArray scaleArray = new JsonArray();
            // Scale is not read from the keyframe; every output gets the constant [1.0, 1.0, 1.0],
            // so the object still carries a scale array next to rotation and position.
            scaleArray.add(1.0);
            scaleArray.add(1.0);
            scaleArray.add(1.0);
            json.add("scale", scaleArray);

            // Sound-Referenzen
            if (keyframe.soundPath != null && !keyframe.soundPath.isEmpty()) {
                // Sound fields are written only when a non-empty path exists, with a missing
                // chance or mode falling back to 1.0 and "ANY"; a keyframe without a path gets
                // none of the three keys.
                json.addProperty("soundPath", keyframe.soundPath);
                json.addProperty("soundChance", keyframe.soundChance != null ? keyframe.soundChance : 1.0f);
                json.addProperty("soundMode", keyframe.soundMode != null ? keyframe.soundMode : "ANY");
            }

            LOGGER.debug("✅ Keyframe konvertiert: Rotation [{}, {}, {}]",
                keyframe.rotationX, keyframe.rotationY, keyframe.rotationZ);

        } catch (Exception e) {
            // On an exception the partly filled object is still returned rather than null, so
            // callers add whatever keys were written before the failure.
            LOGGER.error("❌ Fehler beim Konvertieren von Keyframe", e);
        }

        return json;
    }

    /**
     * Konvertiert Keyframe-Liste zu JsonArray
     */
    public static JsonArray keyframesToJsonArray(List<Keyframe> keyframes) {
        JsonArray array = new JsonArray();

        // Null and empty lists both return a new empty array, so the caller always gets a non-null
        // result.
        if (keyframes == null || keyframes.isEmpty()) {
            LOGGER.warn("Keine Keyframes zum Konvertieren");
            return array;
        }

        for (Keyframe kf : keyframes) {
            JsonObject jsonKf = keyframeToJson(kf);
            if (jsonKf != null) {
                array.add(jsonKf);
            }
        }

        LOGGER.info("✅ {} Keyframes zu JSON-Array konvertiert", array.size());
        return array;
    }

    /**
     * Konvertiert Keyframe-Animationen zu JSON
     */
    public static JsonObject convertKeyframeAnimations(
        Map<String, Keyframe[]> keyframeMap) {

        JsonObject result = new JsonObject();

        if (keyframeMap == null || keyframeMap.isEmpty()) {
            LOGGER.warn("Keine Keyframe-Animationen zum Konvertieren");
            return result;
        }

        for (Map.Entry<String, Keyframe[]> entry : keyframeMap.entrySet()) {
            String animName = entry.getKey();
            Keyframe[] keyframes = entry.getValue();

            JsonArray animArray = new JsonArray();

            // A null array still produces the animation's key below, mapped to an empty array, so
            // every map key appears in the output.
            if (keyframes != null) {
                for (Keyframe kf : keyframes) {
                    JsonObject jsonKf = keyframeToJson(kf);
                    if (jsonKf != null) {
                        animArray.add(jsonKf);
                    }
                }
            }

            result.add(animName, animArray);
            LOGGER.debug("✅ Animation '{}' konvertiert: {} Keyframes", animName, animArray.size());
        }

        return result;
    }

    /**
     * Konvertiert Keyframe-Animationen für Teile
     */
    public static JsonObject convertPartAnimations(
        Map<String, Map<String, Keyframe[]>> partAnimMap) {

        JsonObject result = new JsonObject();

        if (partAnimMap == null || partAnimMap.isEmpty()) {
            LOGGER.warn("Keine Teil-Animationen zum Konvertieren");
            return result;
        }

        for (Map.Entry<String, Map<String, Keyframe[]>> animEntry : partAnimMap.entrySet()) {
            String animName = animEntry.getKey();
            Map<String, Keyframe[]> partsInAnim = animEntry.getValue();

            JsonObject animParts = new JsonObject();

            // Adds a second level of nesting: the result maps animation name to an object that
            // maps part ID to that part's keyframe array, e.g. {"walk": {"leg": [...]}}. Null
            // keyframe arrays become empty arrays, as in convertKeyframeAnimations.
            for (Map.Entry<String, Keyframe[]> partEntry : partsInAnim.entrySet()) {
                String partId = partEntry.getKey();
                Keyframe[] keyframes = partEntry.getValue();

                JsonArray partAnimArray = new JsonArray();

                if (keyframes != null) {
                    for (Keyframe kf : keyframes) {
                        JsonObject jsonKf = keyframeToJson(kf);
                        if (jsonKf != null) {
                            partAnimArray.add(jsonKf);
                        }
                    }
                }

                animParts.add(partId, partAnimArray);
                LOGGER.debug("✅ Teil '{}' in Animation '{}' konvertiert: {} Keyframes",
                    partId, animName, partAnimArray.size());
            }

            result.add(animName, animParts);
        }

        return result;
    }

    /**
     * Parsed Keyframe-Referenzen: liefert den Text zwischen dem ersten '@' und dem ersten ']'.
     * Jeder Fund wird als Warnung geloggt.
     */
    public static String parseKeyframeReference(String referenceString) {
        // Strings that do not contain the literal text Keyframe are rejected before any index
        // search, so a bare "@x]" returns null.
        if (referenceString == null || !referenceString.contains("Keyframe")) {
            return null;
        }

        int atIndex = referenceString.indexOf('@');
        int closeIndex = referenceString.indexOf(']');

        // Both indexes are first occurrences; '@' must not be the first character and the first
        // ']' must lie after it. "Keyframe@ab12]" gives atIndex 8 and closeIndex 13 and returns
        // "ab12"; in "[Keyframe]@x]" the first ']' at 9 precedes '@' at 10, so null is returned.
        if (atIndex > 0 && closeIndex > atIndex) {
            String hash = referenceString.substring(atIndex + 1, closeIndex);
            LOGGER.warn("⚠️ Keyframe-Referenz gefunden: {}", hash);
            return hash;
        }

        return null;
    }

    /**
     * Validiert Keyframe-JSON
     */
    public static boolean validateJsonKeyframe(JsonElement jsonKeyframe) {
        if (!jsonKeyframe.isJsonObject()) {
            return false;
        }

        JsonObject obj = jsonKeyframe.getAsJsonObject();

        // Prüfe benötigte Felder
        boolean hasFrameIndex = obj.has("frameIndex") && obj.get("frameIndex").isJsonPrimitive();
        // All five keys must exist with the right kind: frameIndex and frameTime as primitives,
        // position, rotation and scale as arrays; array lengths and element types are not checked.
        boolean hasFrameTime = obj.has("frameTime") && obj.get("frameTime").isJsonPrimitive();
        boolean hasPosition = obj.has("position") && obj.get("position").isJsonArray();
        boolean hasRotation = obj.has("rotation") && obj.get("rotation").isJsonArray();
        boolean hasScale = obj.has("scale") && obj.get("scale").isJsonArray();

        return hasFrameIndex && hasFrameTime && hasPosition && hasRotation && hasScale;
    }

    /**
     * Protokolliere Konvertierungsprozess
     */
    public static void logConversionStatus(int totalKeyframes, int convertedCount, int failedCount) {
        LOGGER.info("📊 Keyframe-Konvertierungsstatus:");
        LOGGER.info("   ├─ Gesamt:       {} Keyframes", totalKeyframes);
        LOGGER.info("   ├─ Konvertiert:  {} ✅", convertedCount);
        LOGGER.info("   ├─ Fehler:       {} ❌", failedCount);
        // The rate is converted over total as a percentage with one decimal, e.g. 3 of 4 prints
        // "75.0"; a zero total prints "0.0" instead of dividing by zero. failedCount is logged but
        // does not enter the rate.
        LOGGER.info("   └─ Erfolgsrate:  {}%", String.format("%.1f", totalKeyframes > 0 ? (convertedCount * 100.0) / totalKeyframes : 0.0));
    }
}
