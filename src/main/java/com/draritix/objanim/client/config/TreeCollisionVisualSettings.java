package com.draritix.objanim.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the client's tree-collision visual settings as one Data snapshot in a volatile field,
 * loaded lazily from a JSON file under the config directory on the first read or write. Getters
 * read the current snapshot. Every setter goes through mutate, which edits a copy, sanitizes it,
 * and replaces the snapshot and rewrites the file only when a value really changed. REVISION
 * counts changes to the four fields compared by sameVertexData; changes to mode and onlyWithAxe
 * leave it unchanged.
 */
public final class TreeCollisionVisualSettings {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("ObjAnim-TreeCollisionVisual");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts at 1 and only grows. Reading it through revision() also forces the file to load
     * first.
     */
    private static final AtomicLong REVISION = new AtomicLong(1L);

    public enum Mode { OFF, PROXY_HYBRID, EXACT_OBJ }

    private static final class Data {
        String mode = Mode.EXACT_OBJ.name();
        int colorRgb = 0x31E7FF;
        float opacity = 0.32F;
        float glow = 0.25F;
        float shellOffset = 0.02F;
        boolean onlyWithAxe = true;

        /**
         * mutate edits this copy, never the published snapshot, so a reader holding an older
         * snapshot keeps seeing consistent values.
         */
        Data copy() {
            Data value = new Data();
            value.mode = mode;
            value.colorRgb = colorRgb;
            value.opacity = opacity;
            value.glow = glow;
            value.shellOffset = shellOffset;
            value.onlyWithAxe = onlyWithAxe;
            return value;
        }
    }

    /**
     * Snapshots are replaced whole and never modified after publication. volatile makes a
     * replacement visible to readers that take no lock.
     */
    private static volatile Data data = new Data();
    /**
     * Checked once without the lock and again inside it, so after the first load readers skip
     * synchronization.
     */
    private static volatile boolean loaded;

    private TreeCollisionVisualSettings() {}

    public static Mode mode() { return mode(snapshot()); }
    public static int colorRgb() { return snapshot().colorRgb & 0xFFFFFF; }
    public static float opacity() { return snapshot().opacity; }
    public static float glow() { return snapshot().glow; }
    public static float shellOffset() { return snapshot().shellOffset; }
    public static boolean onlyWithAxe() { return snapshot().onlyWithAxe; }
    public static long revision() { ensureLoaded(); return REVISION.get(); }

    public static void setMode(Mode value) {
        mutate(next -> next.mode = (value == null ? Mode.OFF : value).name());
    }

    public static void setColorRgb(int value) {
        mutate(next -> next.colorRgb = value & 0xFFFFFF);
    }

    /**
     * Accepts an optional leading '#' and exactly six hex digits; for example " #31e7ff " becomes
     * 0x31E7FF. The sign check exists because Integer.parseInt accepts a leading '+' or '-', so
     * "-12345" would otherwise parse to a negative value. Invalid input returns false and changes
     * nothing.
     */
    public static boolean setColorHex(String value) {
        if (value == null) return false;
        String normalized = value.trim();
        if (normalized.startsWith("#")) normalized = normalized.substring(1);
        if (normalized.length() != 6 || normalized.charAt(0) == '+' || normalized.charAt(0) == '-') return false;
        try {
            setColorRgb(Integer.parseInt(normalized, 16));
            return true;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /**
     * Zero-padded uppercase, so 0x00FF00 yields "#00FF00".
     */
    public static String colorHex() {
        return String.format(Locale.ROOT, "#%06X", colorRgb());
    }

    public static void setOpacity(float value) {
        mutate(next -> next.opacity = clamp(value, 0.05F, 0.90F));
    }

    public static void setGlow(float value) {
        mutate(next -> next.glow = clamp(value, 0.0F, 1.0F));
    }

    public static void setShellOffset(float value) {
        mutate(next -> next.shellOffset = clamp(value, 0.0F, 0.03F));
    }

    public static void setOnlyWithAxe(boolean value) {
        mutate(next -> next.onlyWithAxe = value);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("tree_collision_visual.json");
    }

    private static Data snapshot() {
        ensureLoaded();
        return data;
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Locks the same class monitor as the static synchronized mutate, so a load cannot
        // interleave with a mutation.
        synchronized (TreeCollisionVisualSettings.class) {
            if (loaded) return;
            Path path = file();
            // With no file, the defaults stay in memory and nothing is written until the first
            // real change.
            if (Files.isRegularFile(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Data value = GSON.fromJson(reader, Data.class);
                    // A null result, as Gson returns for an empty file, keeps the defaults.
                    if (value != null) data = sanitize(value);
                } catch (IOException | RuntimeException failure) {
                    LOGGER.warn("Could not read {}; using visual defaults", path, failure);
                }
            }
            // Set even after a read failure, so a broken file is not retried; the next change
            // overwrites it.
            loaded = true;
        }
    }

    /**
     * Serializes the whole read-copy-replace step against other mutations, while readers stay
     * lock-free.
     */
    private static synchronized void mutate(Consumer<Data> change) {
        ensureLoaded();
        Data next = data.copy();
        change.accept(next);
        next = sanitize(next);
        // A change that sanitizes back to the current values, such as setting opacity 2.0 when it
        // is already 0.90, neither bumps the revision nor writes the file.
        if (same(data, next)) return;
        boolean vertexRelevantChanged = !sameVertexData(data, next);
        data = next;
        // The in-memory value and revision are already updated before save, and a failed write
        // does not undo them.
        if (vertexRelevantChanged) REVISION.incrementAndGet();
        save(next);
    }

    /**
     * Returns a fresh copy, so the input is never changed. An unknown mode string becomes "OFF". A
     * non-finite shellOffset resets to the 0.02 default, while clamp would have given 0.0.
     */
    private static Data sanitize(Data source) {
        Data clean = source == null ? new Data() : source.copy();
        clean.mode = mode(clean).name();
        clean.colorRgb &= 0xFFFFFF;
        clean.opacity = clamp(clean.opacity, 0.05F, 0.90F);
        clean.glow = clamp(clean.glow, 0.0F, 1.0F);
        clean.shellOffset = Float.isFinite(clean.shellOffset)
                ? clamp(clean.shellOffset, 0.0F, 0.03F) : 0.02F;
        return clean;
    }

    /**
     * Given null, the mode falls back to EXACT_OBJ. " proxy_hybrid " parses as PROXY_HYBRID, and
     * any unrecognized text maps to OFF.
     */
    private static Mode mode(Data source) {
        try {
            return Mode.valueOf(source.mode == null
                    ? Mode.EXACT_OBJ.name()
                    : source.mode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return Mode.OFF;
        }
    }

    /**
     * Any non-finite value, positive infinity included, becomes the minimum; for example NaN
     * opacity gives 0.05.
     */
    private static float clamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean same(Data first, Data second) {
        return mode(first) == mode(second)
                && sameVertexData(first, second)
                && first.onlyWithAxe == second.onlyWithAxe;
    }

    /**
     * Compares raw bit patterns, so two NaN values count as equal here, unlike with ==.
     */
    private static boolean sameVertexData(Data first, Data second) {
        return first.colorRgb == second.colorRgb
                && Float.floatToIntBits(first.opacity) == Float.floatToIntBits(second.opacity)
                && Float.floatToIntBits(first.glow) == Float.floatToIntBits(second.glow)
                && Float.floatToIntBits(first.shellOffset)
                == Float.floatToIntBits(second.shellOffset);
    }

    /**
     * Rewrites the whole snapshot each time. Failures are only logged, and the caller never learns
     * of them.
     */
    private static void save(Data value) {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Could not write {}", path, failure);
        }
    }
}
