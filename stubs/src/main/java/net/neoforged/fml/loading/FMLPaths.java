// Stand-in for NeoForge's FMLPaths (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;

// GAMEDIR is the working directory; CONFIGDIR is its config folder, or the folder named by the
// system property objanim.configdir. loadAbsolutePaths moves both under another game folder.
public enum FMLPaths {
    GAMEDIR, CONFIGDIR, MODSDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();
    private static Path configDir = System.getProperty("objanim.configdir") != null
            ? Path.of(System.getProperty("objanim.configdir")).toAbsolutePath() : null;

    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
        configDir = null;
    }

    public Path get() {
        return switch (this) {
            case GAMEDIR -> gameDir;
            case MODSDIR -> gameDir.resolve("mods");
            case CONFIGDIR -> {
                Path dir = configDir != null ? configDir : gameDir.resolve("config");
                try {
                    Files.createDirectories(dir);
                } catch (java.io.IOException ignored) {
                    // The callers' own writes report the failure.
                }
                yield dir;
            }
        };
    }
}
