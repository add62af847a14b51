/*
 * Keeps one process-wide thumbnail configuration, read from thumbnails_config.json in an objanim
 * folder under the loader's config directory and written back as pretty-printed JSON. The lazily
 * created singleton loads the file in its constructor and falls back to an unsaved default when
 * the file is missing or unreadable; reload repeats this later. The query and edit helpers
 * delegate to the held ThumbnailConfig and answer with empty, false, zero or null when it is null,
 * which only setConfig can cause. Edits stay in memory until save or saveConfig writes the file.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.config.ThumbnailConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.neoforged.fml.loading.FMLPaths;

public final class ThumbnailConfigManager {
    private static final Logger LOGGER = Logger.getLogger("OBJAnim-ThumbnailManager");
    /**
     * Shared by loads and saves; pretty printing keeps the file indented, and serializeNulls
     * writes null fields explicitly instead of leaving them out.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .create();

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile ThumbnailConfigManager instance;
    /**
     * Not guarded by any lock; reload, setConfig, addThumbnail and createDefaultAndSave replace
     * it, and every helper reads it fresh on each call.
     */
    private ThumbnailConfig config;

    private static final String CONFIG_FILE = "thumbnails_config.json";

    private ThumbnailConfigManager() {
        this.config = loadConfig();
        if (this.config == null) {
            this.config = createDefaultConfig();
        }
    }

    /**
     * The first check skips the lock once the instance exists; the second check inside the lock
     * keeps two racing threads from both constructing, so the file is read once per process.
     */
    public static ThumbnailConfigManager getInstance() {
        if (instance == null) {
            synchronized (ThumbnailConfigManager.class) {
                if (instance == null) {
                    instance = new ThumbnailConfigManager();
                }
            }
        }
        return instance;
    }

    private static Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get().resolve("objanim");
    }

    private static Path getConfigFile() {
        return getConfigDir().resolve(CONFIG_FILE);
    }

    /**
     * Returns the parsed config without storing it, so callers other than the constructor and
     * reload must pass the result to setConfig. A missing file gives null without an error; any
     * exception while reading, parsing or building the statistics is logged as severe and also
     * gives null.
     */
    public ThumbnailConfig loadConfig() {
        try {
            Path configFile = getConfigFile();

            if (!Files.exists(configFile)) {
                LOGGER.info("⚠️ Thumbnail-Config nicht vorhanden: " + configFile);
                return null;
            }

            String json = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
            ThumbnailConfig loaded = GSON.fromJson(json, ThumbnailConfig.class);

            LOGGER.info("✅ Thumbnail-Config geladen: " + configFile);
            LOGGER.info(loaded.getStatistics());
            return loaded;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "❌ Fehler beim Laden der Thumbnail-Config", e);
            return null;
        }
    }

    /**
     * Creates the objanim folder first so that the first save on a fresh install can write, then
     * overwrites the whole file. Failures are only logged, so the caller gets no sign that nothing
     * was written.
     */
    public void saveConfig(ThumbnailConfig config) {
        try {
            Files.createDirectories(getConfigDir());

            String json = GSON.toJson(config);
            Path configFile = getConfigFile();
            Files.write(configFile, json.getBytes(StandardCharsets.UTF_8));

            LOGGER.info("✅ Thumbnail-Config gespeichert: " + configFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "❌ Fehler beim Speichern der Thumbnail-Config", e);
        }
    }

    public void save() {
        saveConfig(config);
    }

    /**
     * Builds a fresh in-memory ThumbnailConfig with its own defaults and writes nothing, so a
     * missing file stays missing until save or createDefaultAndSave runs.
     */
    private ThumbnailConfig createDefaultConfig() {
        LOGGER.info("📋 Erstelle Standard Thumbnail-Konfiguration...");
        ThumbnailConfig defaultConfig = new ThumbnailConfig();

        return defaultConfig;
    }

    /**
     * Discards the held config, including unsaved edits, and overwrites the file with defaults.
     */
    public void createDefaultAndSave() {
        config = createDefaultConfig();
        saveConfig(config);
        LOGGER.info("✅ Standard Thumbnail-Config erstellt und gespeichert");
    }

    // === HELPER METHODS ===

    public boolean hasThumbnail(String registryId) {
        return config != null && config.hasThumbnail(registryId);
    }

    public String getThumbnailPath(String registryId) {
        if (config == null) return null;
        return config.getThumbnailPath(registryId);
    }

    public boolean shouldSuppressLegacy(String registryId) {
        if (config == null) return false;
        return config.shouldSuppressLegacyModel(registryId);
    }

    public boolean isGloballyEnabled() {
        return config != null && config.globalSettings.enabledGlobally;
    }

    public boolean shouldFallbackToVanilla() {
        return config != null && config.globalSettings.fallbackToVanilla;
    }

    /**
     * The only mutator that creates a default config when none is held, so adding still works
     * after setConfig(null); the change is not saved.
     */
    public void addThumbnail(String registryId, String category, String path) {
        if (config == null) {
            config = createDefaultConfig();
        }
        config.addThumbnail(registryId, category, path);
    }

    /**
     * Does nothing while no config is held, and nothing is saved.
     */
    public void enableThumbnail(String registryId) {
        if (config != null) {
            config.enableThumbnail(registryId);
        }
    }

    public void disableThumbnail(String registryId) {
        if (config != null) {
            config.disableThumbnail(registryId);
        }
    }

    public Map<String, ThumbnailConfig.ThumbnailEntry> getEnabledThumbnails() {
        if (config == null) return new LinkedHashMap<>();
        return config.getEnabledThumbnails();
    }

    public Map<String, ThumbnailConfig.ThumbnailEntry> getThumbnailsByCategory(String category) {
        if (config == null) return new LinkedHashMap<>();
        return config.getThumbnailsByCategory(category);
    }

    // === GETTERS ===

    public ThumbnailConfig getConfig() {
        return config;
    }

    public void setConfig(ThumbnailConfig config) {
        this.config = config;
    }

    // === RELOAD ===

    public void reload() {
        // Unlike calling loadConfig alone, this replaces unsaved in-memory edits with the file
        // contents, or with defaults when the file is missing or cannot be read.
        this.config = loadConfig();
        if (this.config == null) {
            this.config = createDefaultConfig();
        }
        LOGGER.info("🔄 Thumbnail-Config neu geladen");
    }

    // === STATS ===

    public void printStatistics() {
        if (config != null) {
            LOGGER.info(config.getStatistics());
        }
    }

    public int getThumbnailCount() {
        return config == null ? 0 : config.thumbnails.size();
    }

    public int getEnabledCount() {
        if (config == null) return 0;
        // Counts over the raw thumbnails map rather than calling getEnabledThumbnails; the result
        // is the number of entries whose enabled flag is true.
        return (int) config.thumbnails.values().stream()
            .filter(t -> t.enabled)
            .count();
    }

    // === DEBUGGING ===

    public String getDebugInfo() {
        // The report repeats the global flags and reuses getThumbnailCount and getEnabledCount for
        // the totals before appending the config's own statistics text.
        if (config == null) {
            return "❌ Keine Konfiguration geladen";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("=== THUMBNAIL CONFIG DEBUG ===\n");
        sb.append("Version: ").append(config.version).append("\n");
        sb.append("Global Enabled: ").append(config.globalSettings.enabledGlobally).append("\n");
        sb.append("Suppress Legacy: ").append(config.globalSettings.suppressLegacyModels).append("\n");
        sb.append("Fallback to Vanilla: ").append(config.globalSettings.fallbackToVanilla).append("\n");
        sb.append("Total Thumbnails: ").append(getThumbnailCount()).append("\n");
        sb.append("Enabled Thumbnails: ").append(getEnabledCount()).append("\n");
        sb.append(config.getStatistics());

        return sb.toString();
    }
}
