/*
 * Holds one process-wide Settings object that Gson reads from a JSON file under the game's config
 * folder. load must run before the getters mean anything, because the getters do not call it and
 * return the defaults (all false) until it has run. setFpsEnabled is the only member that writes:
 * it changes the in-memory value and then rewrites the whole file. Every method is synchronized on
 * the class, so a load running on one thread cannot interleave with reads or the write on another.
 */
package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Debug switches for the FPS overlay and OBJ import (UV handling, triangulation), kept in
 * config/objanim/debug/debug_config.json. Every switch is off unless the file turns it on;
 * FPSConfigManager is the facade most callers use.
 */
public final class DebugConfigManager {
    private static final Logger LOGGER = Logger.getLogger(DebugConfigManager.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced wholesale by load when the file parses; until then every switch reads false.
     */
    private static Settings settings = new Settings();
    private static boolean loaded = false;

    private static final class Settings {
        @SerializedName("fps_enabled") boolean fpsEnabled;
        @SerializedName("enforce_original_mirror") boolean enforceOriginalMirror;
        @SerializedName("uv_flip_u") boolean uvFlipU;
        @SerializedName("uv_wrap") boolean uvWrap;
        @SerializedName("uv_clamp01") boolean uvClamp01;
        @SerializedName("force_fan_triangulation") boolean forceFanTriangulation;
        @SerializedName("force_ear_clipping") boolean forceEarClipping;
    }

    private DebugConfigManager() {}

    /** Reads the file on the first call only; later calls are free, since callers poll often. */
    public static synchronized void load() {
        if (loaded) return;
        // Set before the read, so a missing, empty or broken file is tried once and the defaults
        // stay for the whole session.
        loaded = true;
        Path file = file();
        if (!Files.exists(file)) return;
        try {
            Settings read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Settings.class);
            // Gson returns null for blank text, which keeps the defaults; keys absent from the
            // file come out as false.
            if (read != null) settings = read;
        } catch (Exception e) {
            LOGGER.warning("Failed to read " + file + ": " + e.getMessage());
        }
    }

    public static synchronized boolean isFpsEnabled() { return settings.fpsEnabled; }

    public static synchronized void setFpsEnabled(boolean enabled) {
        // The new value is kept in memory even when the write below fails.
        settings.fpsEnabled = enabled;
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Serializes every switch, not only this one, so the file always holds the full
            // current set.
            Files.writeString(file, GSON.toJson(settings), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warning("Failed to write " + file + ": " + e.getMessage());
        }
    }

    public static synchronized boolean isEnforceOriginalMirror() { return settings.enforceOriginalMirror; }
    public static synchronized boolean uvFlipU() { return settings.uvFlipU; }
    public static synchronized boolean uvWrap() { return settings.uvWrap; }
    public static synchronized boolean uvClamp01() { return settings.uvClamp01; }
    public static synchronized boolean forceFanTriangulation() { return settings.forceFanTriangulation; }
    public static synchronized boolean forceEarClipping() { return settings.forceEarClipping; }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("debug").resolve("debug_config.json");
    }
}
