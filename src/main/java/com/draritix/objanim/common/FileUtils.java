package com.draritix.objanim.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Small folder helpers for the config subfolders (loader cage, import folders). */
final class FileUtils {
    private FileUtils() {}

    static void ensureDirectoryExists(File dir) {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            DebugLogger.log("Failed to create directory: " + dir);
        }
    }

    /** Regular files directly in dir whose name ends with the extension (any case), by name. */
    static List<File> listFilesWithExtension(File dir, String extension) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return new ArrayList<>();
        String suffix = extension.toLowerCase(Locale.ROOT);
        List<File> result = new ArrayList<>(Arrays.stream(files)
                .filter(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(suffix))
                .toList());
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /** The names, extension included, of listFilesWithExtension. */
    static List<String> listFileNamesWithExtension(File dir, String extension) {
        List<String> names = new ArrayList<>();
        for (File file : listFilesWithExtension(dir, extension)) names.add(file.getName());
        return names;
    }
}
