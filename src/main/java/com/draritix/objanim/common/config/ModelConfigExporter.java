/*
 * Reads every JSON model configuration held by ModelConfigurationRegistry, converts each into a
 * UnifiedModelConfig and writes pretty-printed files under configRoot: one file per model plus an
 * animation_data.json per type when it has animations, both in models/{type}/, and
 * models/thumbnail.json and models/registry.json covering all models. exportAllModelConfigs drives
 * the flow: groupConfigsByType builds a type-to-configs map, exportConfigType writes each group
 * and gathers its animation summaries, then the thumbnail and registry files are written from the
 * flattened list and a summary is logged. The instance counters totalExported and totalErrors are
 * raised along the way and persist across runs until reset() is called.
 */
package com.draritix.objanim.common.config;

import com.draritix.objanim.common.ModelConfigurationRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ModelConfigExporter - Strukturiert Model-Config Export
 *
 * Erstellt Export-Struktur unterhalb von configRoot:
 * models/
 * ├── {type}/
 * │   ├── {model_id}.json
 * │   └── animation_data.json
 * ├── thumbnail.json
 * └── registry.json
 */
public class ModelConfigExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelConfigExporter.class);
    /**
     * Base directory that every output path is resolved against; all files land under
     * configRoot/models.
     */
    private final Path configRoot;
    /**
     * Pretty-printing Gson shared by every file write and by the conversion of sub-configs into
     * JSON trees.
     */
    private final Gson gson;
    /**
     * Running counts across exports; only reset() clears them, so a second exportAllModelConfigs
     * call adds to the first run's totals.
     */
    private int totalExported = 0;
    private int totalErrors = 0;

    public ModelConfigExporter(Path configRoot) {
        this.configRoot = configRoot;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Exportiert alle geladenen Model-Configs strukturiert
     */
    public void exportAllModelConfigs() {
        LOGGER.info("🚀 Starte strukturierten Model-Config Export...");

        // All per-type files are written before thumbnail.json and registry.json. Any exception
        // escaping these steps, such as an IOException from the thumbnail or registry write, skips
        // the remaining steps including the summary and adds one error.
        try {
            // Gruppiere nach Type
            Map<String, List<UnifiedModelConfig>> configsByType = groupConfigsByType();

            // Exportiere pro Type
            for (Map.Entry<String, List<UnifiedModelConfig>> entry : configsByType.entrySet()) {
                String type = entry.getKey();
                List<UnifiedModelConfig> configs = entry.getValue();

                exportConfigType(type, configs);
            }

            // Erstelle Thumbnail-Metadaten
            exportThumbnailData(getAllConfigs(configsByType));

            // Erstelle Registry
            exportRegistry(getAllConfigs(configsByType));

            logExportSummary();

        } catch (Exception e) {
            LOGGER.error("❌ Fehler beim Export aller Configs", e);
            totalErrors++;
        }
    }

    /**
     * Gruppiert Configs nach Type
     */
    private Map<String, List<UnifiedModelConfig>> groupConfigsByType() {
        // Failures converting a single entry are logged and skipped without raising totalErrors; a
        // failure outside the per-entry handling returns the map as far as it was filled.
        Map<String, List<UnifiedModelConfig>> result = new HashMap<>();

        try {
            // Hole alle geladenen JSON-Configs
            Map<String, JsonObject> allJsonConfigs = ModelConfigurationRegistry.getAllConfigs();

            LOGGER.info("🔍 Lade {} Konfigurationen aus Registry...", allJsonConfigs.size());

            if (allJsonConfigs.isEmpty()) {
                LOGGER.warn("⚠️ Registry ist leer - keine Konfigurationen zum Exportieren");
                return result;
            }

            // Konvertiere JsonObject zu UnifiedModelConfig
            for (Map.Entry<String, JsonObject> entry : allJsonConfigs.entrySet()) {
                String key = entry.getKey(); // Format: "type/model_id"
                JsonObject jsonConfig = entry.getValue();

                try {
                    // A fresh pretty-printing Gson is built for every entry; only its
                    // JSON-to-object mapping is used here, so the printing setting has no effect.
                    Gson gsonConverter = new GsonBuilder().setPrettyPrinting().create();
                    UnifiedModelConfig config = gsonConverter.fromJson(jsonConfig, UnifiedModelConfig.class);

                    if (config != null) {
                        // Extrahiere Type aus Key
                        String type = extractTypeFromKey(key);
                        String modelId = config.getModelId();

                        // Falls modelId null ist, versuche getId()
                        if (modelId == null || modelId.isEmpty()) {
                            modelId = config.getId();
                        }

                        // Falls immer noch null, nutze Key
                        if (modelId == null || modelId.isEmpty()) {
                            modelId = extractModelNameFromKey(key);
                        }

                        // Nur hinzufügen wenn Model-ID vorhanden ist
                        if (modelId != null && !modelId.isEmpty()) {
                            // The resolved ID is written back into the config, so later steps,
                            // including file naming and the registry, see it through getModelId().
                            config.setModelId(modelId);
                            result.computeIfAbsent(type, k -> new ArrayList<>()).add(config);
                            LOGGER.debug("  ✓ Geladen: {} (Typ: {})", modelId, type);
                        } else {
                            LOGGER.warn("  ⚠️ Konnte modelId für Key nicht bestimmen: {}", key);
                        }
                    } else {
                        LOGGER.warn("  ⚠️ Config ist null für Key: {}", key);
                    }
                } catch (Exception e) {
                    LOGGER.error("  ❌ Fehler beim Konvertieren von {} zu UnifiedModelConfig", key, e);
                }
            }

            LOGGER.info("✅ Gruppierung abgeschlossen: {} Typen mit {} Modellen",
                result.size(), result.values().stream().mapToInt(List::size).sum());

        } catch (Exception e) {
            LOGGER.error("❌ Fehler beim Laden aus Registry", e);
        }

        return result;
    }

    /**
     * Returns the text before the first '/': "block/lamp" gives "block" and "a/b/c" gives "a".
     * Keys without '/' are grouped under "unknown".
     */
    private String extractTypeFromKey(String key) {
        // Key Format: "type/model_name"
        if (key.contains("/")) {
            return key.split("/")[0];
        }
        return "unknown";
    }

    /**
     * Returns only the second '/'-separated segment: "a/b/c" gives "b". A key with no '/' or with
     * nothing after it, such as "a/", which String.split reduces to one element, yields null.
     */
    private String extractModelNameFromKey(String key) {
        // Key Format: "type/model_name"
        if (key.contains("/")) {
            String[] parts = key.split("/");
            if (parts.length >= 2) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Flattens all groups into one list for the thumbnail and registry files; the order follows
     * HashMap iteration and is not fixed.
     */
    private List<UnifiedModelConfig> getAllConfigs(Map<String, List<UnifiedModelConfig>> configsByType) {
        return configsByType.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Exportiert Configs eines Type
     */
    private void exportConfigType(String type, List<UnifiedModelConfig> configs) {
        LOGGER.info("📁 Exportiere Typ: {} ({} Modelle)", type, configs.size());

        String typeDir = "models/" + type;
        // The type name is used as-is in the directory path, unlike model IDs, which are sanitized
        // before becoming file names.
        Path typePath = configRoot.resolve(typeDir);

        try {
            // Erstelle Verzeichnis
            Files.createDirectories(typePath);
            LOGGER.debug("  ✓ Verzeichnis erstellt: {}", typePath);

        } catch (IOException e) {
            // If the directory cannot be created, the whole type is skipped and counted as a
            // single error, however many models it holds.
            LOGGER.error("❌ Konnte Verzeichnis nicht erstellen: {}", typePath, e);
            totalErrors++;
            return;
        }

        // Exportiere jedes Model
        int typeCount = 0;
        // Gathers the animation summaries of every model in this type so one combined
        // animation_data.json can be written after the loop.
        Map<String, JsonArray> animationsByPart = new HashMap<>();

        for (UnifiedModelConfig config : configs) {
            try {
                // The counters are raised only after the model file is written; a model whose
                // write throws is counted in totalErrors and the loop moves on to the next model.
                exportSingleModel(config, typeDir, type);
                typeCount++;
                totalExported++;

                // Sammle Animation-Daten
                collectAnimationData(config, animationsByPart);

            } catch (Exception e) {
                LOGGER.error("❌ Fehler beim Export von Model: {}", config.getModelId(), e);
                totalErrors++;
            }
        }

        // Exportiere gesammelte Animation-Daten
        if (!animationsByPart.isEmpty()) {
            // animation_data.json is written only when at least one model in the type has
            // animations; otherwise no file is created for the type.
            try {
                exportAnimationData(typeDir, animationsByPart);
            } catch (IOException e) {
                LOGGER.error("❌ Fehler beim Export von Animation-Daten für Typ: {}", type, e);
                totalErrors++;
            }
        }

        LOGGER.info("✅ Typ '{}' exportiert: {} Models", type, typeCount);
    }

    /**
     * Exportiert einzelnes Model
     */
    private void exportSingleModel(UnifiedModelConfig config, String typeDir, String extractedType) throws IOException {
        // Erstelle Model JSON
        JsonObject modelJson = new JsonObject();

        // Basis-Daten
        modelJson.addProperty("id", config.getModelId());
        // The type written into each model file is the one taken from the registry key and passed
        // in by the caller, not config.getType(); the thumbnail and registry files use
        // config.getType().
        modelJson.addProperty("type", extractedType);
        modelJson.addProperty("model_path", config.getModelPath());
        modelJson.addProperty("registry_path", config.getRegistryPath());

        // Textur-Konfiguration
        if (config.getTextureConfig() != null) {
            // Each optional section is added only when non-null, converted by Gson's reflective
            // toJsonTree into a nested object under a snake_case key.
            JsonObject textureJson = gson.toJsonTree(config.getTextureConfig()).getAsJsonObject();
            modelJson.add("texture_config", textureJson);
        }

        // Sound-Konfiguration
        if (config.getSoundConfig() != null) {
            JsonObject soundJson = gson.toJsonTree(config.getSoundConfig()).getAsJsonObject();
            modelJson.add("sound_config", soundJson);
        }

        // Behavior-Konfiguration
        if (config.getBehaviorConfig() != null) {
            JsonObject behaviorJson = gson.toJsonTree(config.getBehaviorConfig()).getAsJsonObject();
            modelJson.add("behavior_config", behaviorJson);
        }

        // Render-Settings
        if (config.getRenderSettings() != null) {
            JsonObject renderJson = gson.toJsonTree(config.getRenderSettings()).getAsJsonObject();
            modelJson.add("render_settings", renderJson);
        }

        // Model-Teile
        if (!config.getModelParts().isEmpty()) {
            // Parts are keyed by their map key inside a model_parts object; the section is left
            // out entirely when the model has no parts.
            JsonObject partsJson = new JsonObject();
            for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry : config.getModelParts().entrySet()) {
                UnifiedModelConfig.ModelPartConfig part = entry.getValue();

                JsonObject partData = gson.toJsonTree(part).getAsJsonObject();
                partsJson.add(entry.getKey(), partData);
            }
            modelJson.add("model_parts", partsJson);
        }

        // Thumbnail
        if (config.getThumbnailPath() != null) {
            modelJson.addProperty("thumbnail_path", config.getThumbnailPath());
        }

        // Speichere Model-Datei
        // Format: models/{type}/{model_id}.json
        String filename = sanitizeFilename(config.getModelId()) + ".json";
        // The file name is the model ID with every character outside letters, digits, '.', '_' and
        // '-' replaced by '_', so "my lamp:v2" becomes "my_lamp_v2.json". IDs that differ only in
        // such characters map to the same file, and Files.writeString replaces an existing file,
        // so the later model's content is the one kept.
        Path targetFile = configRoot.resolve(typeDir).resolve(filename);

        // Stelle sicher, dass das Verzeichnis existiert
        Files.createDirectories(targetFile.getParent());

        String jsonString = gson.toJson(modelJson);
        Files.writeString(targetFile, jsonString);

        LOGGER.debug("  💾 Gespeichert: {}", targetFile.getFileName());
    }

    /**
     * Sammelt Animation-Daten für Export
     */
    private void collectAnimationData(UnifiedModelConfig config, Map<String, JsonArray> animationsByPart) {
        // Turns each named animation into a flat summary holding the owning model ID, the
        // animation name, duration, speed, priority and loop type as text; no other animation data
        // is written.
        Map<String, UnifiedModelConfig.AnimationData> animations = config.getAnimations();

        if (animations == null || animations.isEmpty()) {
            return;
        }

        // Speichere alle Animationen unter einer zentralen Kategorie
        for (Map.Entry<String, UnifiedModelConfig.AnimationData> entry : animations.entrySet()) {
            String animName = entry.getKey();
            UnifiedModelConfig.AnimationData animData = entry.getValue();

            JsonObject animJson = new JsonObject();
            animJson.addProperty("model_id", config.getModelId());
            animJson.addProperty("animation_name", animName);
            animJson.addProperty("duration", animData.getDuration());
            animJson.addProperty("speed", animData.getSpeed());
            animJson.addProperty("priority", animData.getPriority());
            animJson.addProperty("loop_type", animData.getLoopType().toString());

            // Gruppiere nach zentraler Kategorie
            String partKey = "animations";
            // Every entry goes under the single key "animations", so the map holds at most one
            // array per type, containing the animations of all models in that type.
            if (!animationsByPart.containsKey(partKey)) {
                animationsByPart.put(partKey, new JsonArray());
            }
            animationsByPart.get(partKey).add(animJson);
        }
    }

    /**
     * Exportiert Animation-Daten
     */
    private void exportAnimationData(String typeDir, Map<String, JsonArray> animationsByPart) throws IOException {
        // Copies each collected array into one object, producing a file shaped like {"animations":
        // [...]} in models/{type}/.
        JsonObject animDataJson = new JsonObject();

        for (Map.Entry<String, JsonArray> entry : animationsByPart.entrySet()) {
            animDataJson.add(entry.getKey(), entry.getValue());
        }

        // Speichere Animation-Datei in models/{type}/
        Path animFile = configRoot.resolve(typeDir).resolve("animation_data.json");

        // Stelle sicher, dass das Verzeichnis existiert
        Files.createDirectories(animFile.getParent());

        Files.writeString(animFile, gson.toJson(animDataJson));

        LOGGER.debug("  📊 Animation-Daten gespeichert: {}", animFile.getFileName());
    }

    /**
     * Exportiert Thumbnail-Daten
     */
    private void exportThumbnailData(List<UnifiedModelConfig> configs) throws IOException {
        // Only configs with a thumbnail path are listed, and total counts those entries: five
        // models of which two have thumbnails give total 2.
        JsonObject thumbnailJson = new JsonObject();
        JsonArray thumbnails = new JsonArray();

        for (UnifiedModelConfig config : configs) {
            if (config.getThumbnailPath() != null) {
                JsonObject thumbEntry = new JsonObject();
                thumbEntry.addProperty("model_id", config.getModelId());
                thumbEntry.addProperty("type", config.getType());
                thumbEntry.addProperty("path", config.getThumbnailPath());
                thumbnails.add(thumbEntry);
            }
        }

        thumbnailJson.add("thumbnails", thumbnails);
        thumbnailJson.addProperty("total", thumbnails.size());

        // models/thumbnail.json
        Path thumbFile = configRoot.resolve("models").resolve("thumbnail.json");

        // Stelle sicher, dass das Verzeichnis existiert
        Files.createDirectories(thumbFile.getParent());

        Files.writeString(thumbFile, gson.toJson(thumbnailJson));

        LOGGER.info("  🖼️ Thumbnail-Datei exportiert: {}", thumbFile.getFileName());
    }

    /**
     * Exportiert Registry
     */
    private void exportRegistry(List<UnifiedModelConfig> configs) throws IOException {
        // Every grouped config gets an entry here, whether or not its model file was written;
        // player_uuid is added only when present.
        JsonObject registryJson = new JsonObject();
        JsonArray registryEntries = new JsonArray();

        for (UnifiedModelConfig config : configs) {
            JsonObject entry = new JsonObject();
            entry.addProperty("model_id", config.getModelId());
            entry.addProperty("registry_path", config.getRegistryPath());
            entry.addProperty("type", config.getType());
            entry.addProperty("model_path", config.getModelPath());

            if (config.getPlayerUuid() != null) {
                entry.addProperty("player_uuid", config.getPlayerUuid());
            }

            entry.addProperty("network_sync", config.isNetworkSync());
            entry.addProperty("version", config.getVersion());
            registryEntries.add(entry);
        }

        registryJson.add("entries", registryEntries);
        registryJson.addProperty("total", registryEntries.size());
        // Export timestamp in milliseconds since the Unix epoch, taken when the registry object is
        // built.
        registryJson.addProperty("export_time", System.currentTimeMillis());

        // models/registry.json
        Path registryFile = configRoot.resolve("models").resolve("registry.json");

        // Stelle sicher, dass das Verzeichnis existiert
        Files.createDirectories(registryFile.getParent());

        Files.writeString(registryFile, gson.toJson(registryJson));

        LOGGER.info("  📋 Registry exportiert: {}", registryFile.getFileName());
    }

    /**
     * Bereinigt Dateinamen
     */
    private String sanitizeFilename(String filename) {
        // Ersetze ungültige Zeichen durch '_'
        return filename.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Logged Export-Zusammenfassung
     */
    private void logExportSummary() {
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOGGER.info("✅ STRUKTURIERTER MODEL-CONFIG EXPORT ABGESCHLOSSEN");
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOGGER.info("📊 STATISTIKEN:");
        LOGGER.info("   ├─ Exportierte Models: {} ✅", totalExported);
        LOGGER.info("   ├─ Fehler:             {} ❌", totalErrors);
        // The success rate is exported models over exported plus errors, e.g. 9 and 1 give "90.0";
        // the line is left out when both are zero to avoid a 0/0 division.
        if (totalExported + totalErrors > 0) {
            LOGGER.info("   └─ Erfolgsrate:        {}%",
                String.format("%.1f", (totalExported * 100.0) / (totalExported + totalErrors)));
        }
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOGGER.info("📁 Zielverzeichnis: {}", configRoot);
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /**
     * Reset Statistiken
     */
    public void reset() {
        // Clears both counters; call this before a new export to get a summary that covers only
        // that run.
        totalExported = 0;
        totalErrors = 0;
    }
}
