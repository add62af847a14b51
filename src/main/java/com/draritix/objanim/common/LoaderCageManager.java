/*
 * Manages a folder of JSON files at objanim/loadercage under the game config directory: it lists
 * them, copies outside files in under a free name, and parses one into a LoadedData holder. load
 * recognises three layouts, tried in a fixed order: animation maps, then texture and transform
 * values, then animations with a current activity. copyIntoCage and load report failure by
 * returning null rather than throwing, logging through DebugLogger when they catch an exception.
 */
package com.draritix.objanim.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public class LoaderCageManager {
    /**
     * Holds the result of load. Rotation and offset fields are boxed, so null means the key was
     * absent or not numeric, whereas keyframe fields fall back to 0. animations maps a name to its
     * keyframes; partAnimations maps an activity to part names and then to keyframes.
     */
    public static class LoadedData {
        public String modelPath;
        public String texturePath;
        public Float rotationX, rotationY, rotationZ;
        public Float offsetX, offsetY, offsetZ;
        public Map<String, List<Keyframe>> animations = new HashMap<>();
        public Map<String, Map<String, List<Keyframe>>> partAnimations = new HashMap<>();
    }

    /**
     * Resolved from FMLPaths.CONFIGDIR on every call and passed to FileUtils.ensureDirectoryExists
     * before use.
     */
    private static File getDir() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("loadercage");
        File cfgDir = dir.toFile();
        FileUtils.ensureDirectoryExists(cfgDir);
        return cfgDir;
    }

    public static List<String> listFiles() {
        File dir = getDir();
        return FileUtils.listFileNamesWithExtension(dir, ".json");
    }

    /**
     * Returns the new file, or null when the source is null or missing or the copy throws. The
     * loop picks the first free name, so an existing file in the cage is never overwritten.
     */
    public static File copyIntoCage(File src) {
        if (src == null || !src.exists()) return null;
        File dir = getDir();
        String base = src.getName();
        String name = base;
        int i = 1;
        // Append a numeric suffix until the name is free
        while (new File(dir, name).exists()) {
            // Stem and extension are split from the original name on each pass, so suffixes
            // replace each other rather than stack. With walk.json and walk_1.json present, the
            // copy becomes walk_2.json, and a name with no dot such as model becomes model_1.
            int dot = base.lastIndexOf('.');
            String stem = dot >= 0 ? base.substring(0, dot) : base;
            String ext = dot >= 0 ? base.substring(dot) : "";
            name = stem + "_" + i + ext;
            ++i;
        }
        File dst = new File(dir, name);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            in.transferTo(out);
            return dst;
        } catch (Exception e) {
            DebugLogger.logEx(e, "LoaderCageManager.copyIntoCage failed for src=" + src);
            return null;
        }
    }

    /**
     * Returns null for a blank name, a missing file, a root that is not a JSON object, a document
     * that matches no layout, or any read or parse error.
     */
    public static LoadedData load(String fileName) {
        if (fileName == null || fileName.isBlank()) return null;
        File f = new File(getDir(), fileName);
        if (!f.exists()) return null;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();
            LoadedData out = new LoadedData();

            // Animation data; on any failure fall through to the other formats
            if (obj.has("animations") || obj.has("partAnimations")) {
                try {
                    TypeToken.getParameterized(Map.class, String.class, List.class).getType();

                    if (obj.has("modelPath")) {
                        out.modelPath = getAsStringSafe(obj.get("modelPath"));
                    }
                    // A non-array value makes parseKeyframeList return null, and that animation
                    // name is left out.
                    if (obj.has("animations") && obj.get("animations").isJsonObject()) {
                        JsonObject aobj = obj.getAsJsonObject("animations");
                        for (Map.Entry<String, JsonElement> e : aobj.entrySet()) {
                            List<Keyframe> list = parseKeyframeList(e.getValue());
                            if (list != null) out.animations.put(e.getKey(), list);
                        }
                    }
                    // An activity whose value is not an object is still recorded, with an empty
                    // part map.
                    if (obj.has("partAnimations") && obj.get("partAnimations").isJsonObject()) {
                        JsonObject pobj = obj.getAsJsonObject("partAnimations");
                        for (Map.Entry<String, JsonElement> e : pobj.entrySet()) {
                            String act = e.getKey();
                            Map<String, List<Keyframe>> inner = new HashMap<>();
                            if (e.getValue().isJsonObject()) {
                                for (Map.Entry<String, JsonElement> pe : e.getValue().getAsJsonObject().entrySet()) {
                                    List<Keyframe> list = parseKeyframeList(pe.getValue());
                                    if (list != null) inner.put(pe.getKey(), list);
                                }
                            }
                            out.partAnimations.put(act, inner);
                        }
                    }
                    if (obj.has("texturePath")) {
                            out.texturePath = getAsStringSafe(obj.get("texturePath"));
                    }
                    // Returning here means any transform keys in the same file are ignored when
                    // animation parsing succeeds.
                    return out;
                } catch (Exception ignored) {
                }
            }

            // Texture and transform data
            if (obj.has("texturePath") || obj.has("rotationX") || obj.has("offsetX")) {
                // If the animation attempt threw, out may already hold fields it filled before
                // failing; this branch keeps them and overwrites only the texture and the
                // transform keys present. Only texturePath, rotationX or offsetX selects this
                // layout, not the other four keys.
                out.texturePath = obj.has("texturePath") ? getAsStringSafe(obj.get("texturePath")) : null;
                if (obj.has("rotationX")) out.rotationX = safeFloat(obj.get("rotationX"));
                if (obj.has("rotationY")) out.rotationY = safeFloat(obj.get("rotationY"));
                if (obj.has("rotationZ")) out.rotationZ = safeFloat(obj.get("rotationZ"));
                if (obj.has("offsetX")) out.offsetX = safeFloat(obj.get("offsetX"));
                if (obj.has("offsetY")) out.offsetY = safeFloat(obj.get("offsetY"));
                if (obj.has("offsetZ")) out.offsetZ = safeFloat(obj.get("offsetZ"));
                return out;
            }

            // Reached only when the first attempt threw and no selecting transform key is present.
            // The parsing here has no inner catch, so an error goes to the outer handler and load
            // returns null.
            if (obj.has("animations") && obj.has("currentActivity")) {
                if (obj.has("modelPath")) {
                    out.modelPath = getAsStringSafe(obj.get("modelPath"));
                }
                if (obj.has("animations") && obj.get("animations").isJsonObject()) {
                    JsonObject aobj = obj.getAsJsonObject("animations");
                    for (Map.Entry<String, JsonElement> e : aobj.entrySet()) {
                        List<Keyframe> list = parseKeyframeList(e.getValue());
                        if (list != null) out.animations.put(e.getKey(), list);
                    }
                }
                if (obj.has("partAnimations") && obj.get("partAnimations").isJsonObject()) {
                    JsonObject pobj = obj.getAsJsonObject("partAnimations");
                    for (Map.Entry<String, JsonElement> e : pobj.entrySet()) {
                        String act = e.getKey();
                        Map<String, List<Keyframe>> inner = new HashMap<>();
                        if (e.getValue().isJsonObject()) {
                            for (Map.Entry<String, JsonElement> pe : e.getValue().getAsJsonObject().entrySet()) {
                                List<Keyframe> list = parseKeyframeList(pe.getValue());
                                if (list != null) inner.put(pe.getKey(), list);
                            }
                        }
                        out.partAnimations.put(act, inner);
                    }
                }
                return out;
            }

            return null;
        } catch (Exception e) {
            DebugLogger.logEx(e, "LoaderCageManager.load failed for file=" + f);
            return null;
        }
    }

    /**
     * JSON null gives null, and so does any element that cannot be read as a string, instead of
     * throwing.
     */
    private static String getAsStringSafe(JsonElement el) {
        try {
            return el.isJsonNull() ? null : el.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips non-object items and reads only the six rotation and offset values, leaving scale and
     * sound at the Keyframe defaults. For example, [{"rotationX":"abc","offsetY":2}] gives one
     * keyframe with rotationX 0 and offsetY 2.
     */
    private static List<Keyframe> parseKeyframeList(JsonElement el) {
        if (el == null || !el.isJsonArray()) return null;
        List<Keyframe> list = new ArrayList<>();
        for (JsonElement je : el.getAsJsonArray()) {
            if (!je.isJsonObject()) continue;
            JsonObject o = je.getAsJsonObject();
            Keyframe k = new Keyframe();
            try { k.rotationX = getFloat(o, "rotationX"); } catch (Exception ignored) {}
            try { k.rotationY = getFloat(o, "rotationY"); } catch (Exception ignored) {}
            try { k.rotationZ = getFloat(o, "rotationZ"); } catch (Exception ignored) {}
            try { k.offsetX = getFloat(o, "offsetX"); } catch (Exception ignored) {}
            try { k.offsetY = getFloat(o, "offsetY"); } catch (Exception ignored) {}
            try { k.offsetZ = getFloat(o, "offsetZ"); } catch (Exception ignored) {}
            list.add(k);
        }
        return list;
    }

    /**
     * Returns 0 both for an absent key and for an unreadable value, so the two look the same in
     * the result.
     */
    private static float getFloat(JsonObject o, String key) {
        if (!o.has(key)) return 0f;
        try {
            return o.get(key).getAsFloat();
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Unlike getFloat, keeps absence visible: a missing, JSON null or non-numeric element gives
     * null.
     */
    private static Float safeFloat(JsonElement el) {
        try {
            return el == null || el.isJsonNull() ? null : el.getAsFloat();
        } catch (Exception e) {
            return null;
        }
    }
}
