/*
 * Creates and reads the OBJ import tree under the config folder's objanim/import. ensureImportDirs
 * builds the base folder and one subfolder per category, and list maps a Category to the same
 * subfolder name and returns its .obj files. Failures are logged and never thrown; list answers
 * with an empty list instead.
 */
package com.draritix.objanim.common;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Manages the OBJ import folder layout under <config>/objanim/import/
 * Categories are: entity, block, item, custommodels, other. Provides scanning utilities.
 */
public final class ImportFolderManager {
    private ImportFolderManager() {}

    public enum Category { ENTITY, BLOCK, ITEM, CUSTOMMODELS, OTHER }

    public static File getBaseImportDir() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("import");
        return dir.toFile();
    }

    public static void ensureImportDirs() {
        try {
            File base = getBaseImportDir();
            if (!base.exists()) { base.mkdirs(); }
            ensure(base, "entity");
            ensure(base, "block");
            ensure(base, "item");
            ensure(base, "custommodels");
            ensure(base, "other");
        } catch (Throwable t) {
            DebugLogger.logEx(t, "ensureImportDirs failed");
        }
    }

    /**
     * A README is written only when the subfolder did not exist on entry, so an existing folder
     * without one is left as it is; the custommodels text differs from the generic per-category
     * text.
     */
    private static void ensure(File base, String name) {
        File d = new File(base, name);
        if (!d.exists()) {
            // A failed mkdirs is logged, but the README attempt still runs, and any failure there
            // is logged separately.
            try { d.mkdirs(); } catch (Exception ex) { DebugLogger.logEx(ex, "Failed to create import subdir: " + name); }
            // drop a tiny README to explain the folder
            try {
                File readme = new File(d, "README.txt");
                if (!readme.exists()) {
                    String txt;
                    if ("custommodels".equals(name)) {
                        txt = "Place .obj files here to import into Workbench (Import UI shows only this folder).";
                    } else {
                        txt = "Place .obj files for category '" + name + "' here.";
                    }
                    try (FileOutputStream out = new FileOutputStream(readme)) {
                        out.write(txt.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception ex2) { DebugLogger.logEx(ex2, "Failed to create import README for: " + name); }
        }
    }

    public static List<File> list(Category cat) {
        try {
            File base = getBaseImportDir();
            // These names must match the ones passed to ensure in ensureImportDirs, or list would
            // look in a folder that is never created.
            String sub = switch (cat) {
                case ENTITY -> "entity";
                case BLOCK -> "block";
                case ITEM -> "item";
                case CUSTOMMODELS -> "custommodels";
                case OTHER -> "other";
            };
            File d = new File(base, sub);
            return FileUtils.listFilesWithExtension(d, ".obj");
        } catch (Throwable t) {
            DebugLogger.logEx(t, "ImportFolderManager.list failed");
            return Collections.emptyList();
        }
    }
}
