/*
 * Gathers the model and texture assignments for world entities into a map of Entry records kept by
 * UnifiedConfigManager. load() runs once per reload and fills a local map from that store, adds
 * the legacy model_assignments.json entries when the store has fewer than three, then adds
 * reserved "__preview" and "__bind:" entries and writes every entry back. get, set, remove and
 * listKeys each call load() first and then go straight to UnifiedConfigManager.
 */
package com.draritix.objanim.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.fml.loading.FMLPaths;

public class WorldEntityManagement {
    /**
     * The Float fields may be null; the three-argument set leaves all six rotation and offset
     * fields null.
     */
    public static class Entry {
        public String modelPath;
        public String texturePath;
        public Float rotationX;
        public Float rotationY;
        public Float rotationZ;
        public Float offsetX;
        public Float offsetY;
        public Float offsetZ;
    }

    private static Map<String, Entry> ENTRIES;
    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) return;
        // The flag is set before any work, so a failure partway through is not retried until
        // reload() clears it.
        loaded = true;

        UnifiedConfigManager.load();

        // This is a working copy; its changes reach the store only through setWorldEntity and
        // removeWorldEntity.
        ENTRIES = new HashMap<>(UnifiedConfigManager.getAllWorldEntities());

        // Fall back to the legacy model_assignments.json when few entries are present
        if (ENTRIES.isEmpty() || ENTRIES.size() < 3) {
            try { 
                loadFromModelAssignments(); 
            } catch (Throwable ignored) {}
        }

        mergePreviewAndBindings();

        // Reserved preview and binding keys are written too, so get and listKeys can see them.
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
            UnifiedConfigManager.setWorldEntity(e.getKey(), e.getValue());
        }
    }

    private static void loadFromModelAssignments() {
        try {
            File configDir = new File(FMLPaths.CONFIGDIR.get().toFile(), "objanim");
            File modelAssignmentsFile = new File(configDir, "model_assignments.json");
            
            if (!modelAssignmentsFile.exists()) {
                return;
            }
            
            String content = new String(Files.readAllBytes(modelAssignmentsFile.toPath()));
            JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
            
            if (obj.has("entities")) {
                JsonObject entities = obj.getAsJsonObject("entities");
                for (String entityKey : entities.keySet()) {
                    // Each value under "entities" must be a JSON string; any other shape throws,
                    // and the catch below abandons the rest of the import.
                    String modelPath = entities.get(entityKey).getAsString();
                    Entry e = new Entry();
                    e.modelPath = modelPath;
                    // The store lists its entries by file name, e.g. "minecraft_zombie".
                    if (!ENTRIES.containsKey(ConfigManager.sanitizeFileName(entityKey))) {
                        // The entry is stored under the key as written in the JSON, while the
                        // presence check above used the sanitized name.
                        ENTRIES.putIfAbsent(entityKey, e);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static synchronized void save() {
        // Does nothing until load() has run at least once.
        if (!loaded) return;
        UnifiedConfigManager.save();
    }

    private static void mergePreviewAndBindings() {
        // Drop stale preview and binding entries before re-adding them
        try {
            // removeIf on the key-set view removes the key from the working map, and the lambda
            // also removes it from the store, so a preview or binding that is no longer configured
            // does not linger.
            ENTRIES.keySet().removeIf(k -> {
                boolean stale = k != null && (k.startsWith("__preview") || k.startsWith("__bind:"));
                if (stale) UnifiedConfigManager.removeWorldEntity(k);
                return stale;
            });
        } catch (Throwable ignored) {}

        // Preview model
        try {
            PreviewConfigManager.load();
            PreviewConfigManager.PreviewData prev = PreviewConfigManager.get();
            if (prev != null && prev.modelPath != null && !prev.modelPath.isEmpty()) {
                Entry e = new Entry();
                e.modelPath = prev.modelPath;
                ENTRIES.put("__preview", e);
            }
        } catch (Throwable ignored) {}

        // Model-to-texture bindings
        try {
            TextureBindingManager.load();
            java.util.Map<String,String> all = TextureBindingManager.getAll();
            if (all != null) {
                for (java.util.Map.Entry<String,String> be : all.entrySet()) {
                    if (be.getKey() != null && !be.getKey().isEmpty() && be.getValue() != null && !be.getValue().isEmpty()) {
                        Entry e = new Entry();
                        e.modelPath = be.getKey();
                        e.texturePath = be.getValue();
                        // There is one entry per bound model, e.g. "__bind:objanim:models/a.obj",
                        // holding both the model path and its texture path.
                        ENTRIES.put("__bind:" + be.getKey(), e);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized Entry get(String entityTypeKey) {
        load();
        // Reads from the store, so entries written with set() after loading are returned as well.
        return UnifiedConfigManager.getWorldEntity(entityTypeKey);
    }

    public static synchronized void set(String entityTypeKey, String modelPath, String texturePath) {
        set(entityTypeKey, modelPath, texturePath, null, null, null, null, null, null);
    }

    public static synchronized void set(String entityTypeKey, String modelPath, String texturePath, 
                                        Float rotationX, Float rotationY, Float rotationZ,
                                        Float offsetX, Float offsetY, Float offsetZ) {
        load();
        Entry e = new Entry();
        e.modelPath = modelPath;
        e.texturePath = texturePath;
        e.rotationX = rotationX;
        e.rotationY = rotationY;
        e.rotationZ = rotationZ;
        e.offsetX = offsetX;
        e.offsetY = offsetY;
        e.offsetZ = offsetZ;
        // A new Entry replaces the old one whole, so any field passed as null is cleared.
        UnifiedConfigManager.setWorldEntity(entityTypeKey, e);
    }

    public static synchronized void remove(String entityTypeKey) {
        load();
        UnifiedConfigManager.removeWorldEntity(entityTypeKey);
    }

    public static synchronized Set<String> listKeys() {
        load();
        // Returns a sorted copy, which includes the reserved "__preview" and "__bind:" keys.
        return new TreeSet<>(UnifiedConfigManager.getAllWorldEntities().keySet());
    }
}
