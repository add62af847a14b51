/*
 * Saves one working snapshot of a model's paths, activity and transform as pretty-printed JSON in
 * save_cage.json under the config folder's objanim/export, and lets it be copied to named files
 * that can be listed and loaded back. saveAsName copies the bytes of the working file, so it does
 * nothing until saveCurrent has run once. Names from listSnapshots can be passed straight to
 * loadByName. I/O failures are logged through DebugLogger and end in a silent return or a null
 * result rather than an exception.
 */
package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public class ExportSnapshotManager {
    public static class Snapshot {
        public String modelPath;
        public String texturePath;
        // per-material textures (material name -> texture path)
        public Map<String, String> materialTextures;
        public String activity;
        public float rotationX, rotationY, rotationZ;
        public float offsetX, offsetY, offsetZ;
        /**
         * Scales default to 1 because Gson runs the implicit no-arg constructor, so a JSON file
         * that omits these keys keeps them at 1; rotations and offsets default to 0.
         */
        public float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    }

    private final static Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static File getExportDir() {
        // Each call resolves the folder and creates it if absent; the File is returned even when
        // creation failed, so a later read or write fails and is logged there.
        Path dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export");
        File cfgDir = dir.toFile();
        if (!cfgDir.exists()) {
            boolean made = false;
            try { made = cfgDir.mkdirs(); } catch (Exception ex) { DebugLogger.logEx(ex, "Failed to create export directory"); }
            // mkdirs also returns false when the folder appeared in the meantime, so existence is
            // checked again before a failure is logged.
            if (!made && !cfgDir.exists()) { DebugLogger.log("Failed to create export directory: " + cfgDir); }
        }
        return cfgDir;
    }

    public static File getSaveCageFile() {
        return new File(getExportDir(), "save_cage.json");
    }

    public static void saveCurrent(Snapshot snap) {
        File f = getSaveCageFile();
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
        } catch (Exception ex) { DebugLogger.logEx(ex, "Failed to create export parent directory"); }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            GSON.toJson(snap, w);
        } catch (Exception e) { DebugLogger.logEx(e, "ExportSnapshotManager.saveCurrent failed for " + f); }
    }

    public static Snapshot loadSaveCage() {
        File f = getSaveCageFile();
        if (!f.exists()) return null;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Snapshot.class);
        } catch (Exception e) { DebugLogger.logEx(e, "ExportSnapshotManager.loadSaveCage failed for " + f); return null; }
    }

    public static void saveAsName(String name) {
        if (name == null || name.isBlank()) return;
        File src = getSaveCageFile();
        // Without a prior saveCurrent there is no working file, and the call returns without
        // writing anything.
        if (!src.exists()) return;
        File dst = new File(getExportDir(), sanitize(name) + ".json");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Copies raw bytes, so the named file is an exact duplicate of save_cage.json, and a
            // file of the same name is overwritten.
            in.transferTo(out);
        } catch (Exception e) { DebugLogger.logEx(e, "ExportSnapshotManager.saveAsName failed for dst=" + dst); }
    }

    public static List<String> listSnapshots() {
        File dir = getExportDir();
        // The suffix test is lowercased, so .JSON files are listed too, and save_cage.json itself
        // is among the results.
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".json"));
        List<String> names = new ArrayList<>();
        // listFiles yields null when the folder cannot be read, which leaves the returned list
        // empty.
        if (files != null) {
            for (File f : files) names.add(f.getName());
            names.sort(String::compareToIgnoreCase);
        }
        return names;
    }

    public static Snapshot loadByName(String fileName) {
        if (fileName == null || fileName.isBlank()) return null;
        // Accepts a bare name or one from listSnapshots: cage becomes cage.json, while cage.json
        // is used unchanged.
        File f = new File(getExportDir(), fileName.endsWith(".json") ? fileName : (fileName + ".json"));
        if (!f.exists()) return null;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Snapshot.class);
        } catch (Exception e) { DebugLogger.logEx(e, "ExportSnapshotManager.loadByName failed for " + f); return null; }
    }

    private static String sanitize(String s) {
        String out = s.trim();
        // Applied after trimming: ' My Cage! ' becomes My Cage!, then My_Cage_, and an empty
        // result falls back to snapshot.
        out = out.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (out.isEmpty()) out = "snapshot";
        return out;
    }
}
