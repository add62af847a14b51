/*
 * Shows blocking Swing file choosers for opening or saving OBJ and PNG files, some starting in
 * config/objanim/import or config/objanim/export. Public methods pass a title and an extension
 * filter to chooseFile or chooseSave, which return the selected File, or null when the user
 * cancels or the dialog throws. The folder helpers first make sure the start directory exists,
 * falling back to a path relative to the working directory when the loader's config path cannot be
 * resolved.
 */
package com.draritix.objanim.common;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.neoforged.fml.loading.FMLPaths;

public final class FileDialogs {
    private static final Logger LOGGER = Logger.getLogger(FileDialogs.class.getName());

    private FileDialogs() {}

    public static File openOBJ() {
        return chooseFile("Open OBJ", new FileNameExtensionFilter("Wavefront OBJ", "obj"), JFileChooser.FILES_ONLY, null);
    }

    public static File openPNG() {
        return chooseFile("Open PNG", new FileNameExtensionFilter("PNG Image", "png"), JFileChooser.FILES_ONLY, null);
    }

    public static File saveOBJ() {
        return chooseSave("Save OBJ", new FileNameExtensionFilter("Wavefront OBJ", "obj"), null);
    }

    // --- Helpers that open dialogs directly in config/objanim subfolders and ensure the directories exist ---
    public static File openOBJFromImportFolder() {
        File dir = ensureConfigSubdir("import");
        return chooseFile("Import OBJ (config/objanim/import)", new FileNameExtensionFilter("Wavefront OBJ", "obj"), JFileChooser.FILES_ONLY, dir);
    }

    public static File saveOBJToExportFolder() {
        File dir = ensureConfigSubdir("export");
        return chooseSave("Export OBJ (config/objanim/export)", new FileNameExtensionFilter("Wavefront OBJ", "obj"), dir);
    }

    public static File savePNGToExportFolder() {
        File dir = ensureConfigSubdir("export");
        return chooseSave("Export PNG (config/objanim/export)", new FileNameExtensionFilter("PNG Image", "png"), dir);
    }

    private static File ensureConfigSubdir(String name) {
        try {
            // Prefer the loader's config path if available
            Path cfg = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve(name);
            File d = cfg.toFile();
            if (!d.exists()) d.mkdirs();
            return d;
        } catch (Throwable t) {
            // Fallback: ./config/objanim/NAME relative to working dir
            File d = new File("config/objanim/" + name);
            if (!d.exists()) d.mkdirs();
            return d;
        }
    }

    // Optional start directory
    private static File chooseFile(String title, FileNameExtensionFilter filter, int mode, File startDir) {
        try {
            // A new chooser is built on each call with no parent component, and the modal dialog
            // blocks the calling thread until it closes.
            JFileChooser ch = new JFileChooser();
            ch.setDialogTitle(title);
            // A null startDir leaves the chooser's default directory in place.
            if (startDir != null) ch.setCurrentDirectory(startDir);
            // Every caller in this class passes FILES_ONLY, so a directory is never returned from
            // here.
            ch.setFileSelectionMode(mode);
            if (filter != null) ch.setFileFilter(filter);
            int res = ch.showOpenDialog(null);
            if (res != JFileChooser.APPROVE_OPTION) return null;
            return ch.getSelectedFile();
        } catch (Exception e) {
            // The failure is logged only at FINE level and reaches the caller as null, the same
            // result as a cancel.
            LOGGER.fine("Failed to open file dialog: " + e.getMessage());
            return null;
        }
    }

    private static File chooseSave(String title, FileNameExtensionFilter filter, File startDir) {
        try {
            JFileChooser ch = new JFileChooser();
            ch.setDialogTitle(title);
            if (startDir != null) ch.setCurrentDirectory(startDir);
            if (filter != null) ch.setFileFilter(filter);
            // Unlike chooseFile, no selection mode is set, and the returned File is whatever the
            // user typed or picked, without the filter's extension added.
            int res = ch.showSaveDialog(null);
            if (res != JFileChooser.APPROVE_OPTION) return null;
            return ch.getSelectedFile();
        } catch (Exception e) {
            LOGGER.fine("Failed to open save dialog: " + e.getMessage());
            return null;
        }
    }
}
