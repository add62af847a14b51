/*
 * On its first call, this deletes saved import configs whose OBJ file is gone, then goes through
 * every import category except OTHER and registers each file that ImportFolderManager.list returns
 * for it. For each file it renames the OBJ, and its MTL, when the name contains spaces. It then
 * looks up a matching texture and MTL next to the model, builds a default JSON config, stores the
 * definition in the in-memory map and writes the config under config/objanim/imported/<category>.
 * The REGISTERED flag makes later calls return at once. A failure in one file or category is
 * logged and skipped, so the rest still get registered.
 */
package com.draritix.objanim.common;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Import Model Registration BootLoader
 * 
 * - Scans the import categories and registers discovered models
 * - Creates default configurations for models
 * - Removes imported configurations whose OBJ file no longer exists
 */
public final class ImportModelRegistrationBootLoader {
    private static final Logger LOGGER = Logger.getLogger(ImportModelRegistrationBootLoader.class.getName());
    
    /**
     * Keyed by importId; a second model that yields the same importId replaces the earlier entry.
     */
    private static final Map<String, ImportModelDefinition> IMPORTED_MODELS = new HashMap<>();
    private static volatile boolean REGISTERED = false;
    
    /**
     * Filled in by registerSingleModel. category holds the plural folder name (for example
     * "entities"), while importId is built from the lowercased enum name (for example "entity").
     */
    public static class ImportModelDefinition {
        public String importId;
        public String category;
        public String originalFileName;
        public String modelPath;
        public String absoluteFilePath;
        public String texturePath;
        public String mtlPath;
        public long fileSize;
        public long lastModified;
        public JsonObject autoConfig;
    }
    
    /**
     * Holds only static members, so it cannot be instantiated.
     */
    private ImportModelRegistrationBootLoader() {
    }
    
    /**
     * Scans + registriert alle Import-Modelle automatisch
     */
    public static synchronized void registerAllImportModels() {
        // Nothing in this class resets the flag, so every call after the first only logs and
        // returns.
        if (REGISTERED) {
            LOGGER.info("⏭️  Import models already registered");
            return;
        }
        
        // The flag is set before the try block, so a run that throws part way still counts as done
        // and is never retried.
        REGISTERED = true;
        long startTime = System.currentTimeMillis();
        
        try {
            LOGGER.info("═══════════════════════════════════════════════════");
            LOGGER.info("🎯 IMPORT MODEL REGISTRATION START");
            LOGGER.info("═══════════════════════════════════════════════════");
            
            // Cleanup: Entferne verwaiste JSON-Configs
            cleanupOrphanedImportConfigs();
            
            int totalRegistered = 0;
            
            // Scanne + registriere jede Kategorie
            for (ImportFolderManager.Category cat : ImportFolderManager.Category.values()) {
                // OTHER is never scanned; cleanup likewise only visits the four folders entities,
                // blocks, items and players.
                if (cat == ImportFolderManager.Category.OTHER) continue;
                
                LOGGER.info("[Import] Scanning category: " + cat.name());
                // Adds only the files for which registerSingleModel returned true.
                int registered = scanAndRegisterCategory(cat);
                totalRegistered += registered;
                LOGGER.info("[Import] ✅ Category " + cat.name() + ": " + registered + " models registered");
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info("═══════════════════════════════════════════════════");
            LOGGER.info("✅ IMPORT MODEL REGISTRATION COMPLETE");
            LOGGER.info("   Total registered: " + totalRegistered);
            LOGGER.info("   Time: " + elapsed + "ms");
            LOGGER.info("═══════════════════════════════════════════════════");
            
        } catch (Exception e) {
            LOGGER.severe("[Import] Registration failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Scannt + registriert Modelle einer Kategorie
     */
    private static int scanAndRegisterCategory(ImportFolderManager.Category category) {
        // Returns how many files registered successfully. If listing the category throws, it
        // returns 0. The per-file try keeps one bad file from stopping the rest of the category.
        try {
            List<File> objFiles = ImportFolderManager.list(category);
            int registered = 0;
            
            for (File objFile : objFiles) {
                try {
                    if (registerSingleModel(category, objFile)) {
                        registered++;
                    }
                } catch (Exception e) {
                    LOGGER.warning("[Import] Failed to register " + objFile.getName() + ": " + e.getMessage());
                }
            }
            
            return registered;
        } catch (Exception e) {
            LOGGER.warning("[Import] Category scan failed for " + category.name() + ": " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Registriert + speichert ein einzelnes Modell
     */
    private static boolean registerSingleModel(ImportFolderManager.Category category, File objFile) {
        // Steps run in a fixed order: rename first, so that the id, resource path, texture and MTL
        // lookups and the saved absolute path all use the final file name. Returns false instead
        // of throwing on any exception.
        try {
            // SCHRITT 1: Renaming - '.obj'-Dateien mit Leerzeichen umbenennen
            if (objFile.getName().contains(" ")) {
                // Example: "My Model.obj" becomes "My_Model.obj" in the same directory.
                String sanitizedFileName = objFile.getName().replace(" ", "_");
                File renamedFile = new File(objFile.getParent(), sanitizedFileName);
                
                // Renames only when no file with the target name exists yet. If the rename is
                // refused, processing goes on with the original name, and the spaces are replaced
                // later when the id is built.
                if (!renamedFile.exists() && objFile.renameTo(renamedFile)) {
                    LOGGER.info("[Import] ✅ Renamed file: " + objFile.getName() + " → " + sanitizedFileName);
                    // Read before objFile is reassigned, so it still holds the name with spaces.
                    String originalObjName = objFile.getName();
                    objFile = renamedFile; // Verwende umbenannte Datei fortan
                    
                    // Auch '.mtl'-Datei mit derselben Logik umbenennen
                    String baseName = objFile.getName().replace(".obj", "");
                    // The old MTL name is taken from the original OBJ file name.
                    // The MTL is only renamed when the target name is still free.
                    String originalBaseName = originalObjName.replace(".obj", ""); // Rückgängig für Suche
                    // Example: "My Model.obj" leads to "My Model.mtl" being moved to
                    // "My_Model.mtl". replace removes every ".obj" in the name and is
                    // case-sensitive, so a name ending in ".OBJ" keeps its extension here.
                    File oldMtlFile = new File(objFile.getParent(), originalBaseName + ".mtl");
                    File newMtlFile = new File(objFile.getParent(), baseName + ".mtl");
                    
                    if (oldMtlFile.exists() && !newMtlFile.exists()) {
                        if (oldMtlFile.renameTo(newMtlFile)) {
                            LOGGER.info("[Import] ✅ Renamed MTL: " + oldMtlFile.getName() + " → " + newMtlFile.getName());
                        }
                    }
                } else {
                    // Also reached when the target already exists; the file keeps its old name and
                    // is still registered.
                    LOGGER.warning("[Import] ⚠️ Failed to rename file: " + objFile.getName());
                }
            }
            
            // SCHRITT 2: Stelle sicher, dass category = "entities" statt "ENTITY"
            String categoryName = category.name().toLowerCase();
            // The plural name chooses the folder the config is saved to and, through
            // getModelTypeForCategory, the model_type. Categories not listed here keep their plain
            // lowercased enum name.
            if (category == ImportFolderManager.Category.ENTITY) {
                categoryName = "entities";
            } else if (category == ImportFolderManager.Category.BLOCK) {
                categoryName = "blocks";
            } else if (category == ImportFolderManager.Category.ITEM) {
                categoryName = "items";
            } else if (category == ImportFolderManager.Category.CUSTOMMODELS) {
                categoryName = "players";
            }
            
            // Generiere: importId (aus bereinigtem Dateinamen)
            String modelName = objFile.getName().replace(".obj", "").replace(" ", "_");
            // Example: ENTITY with "My_Model.obj" gives "import_entity_my_model". The enum name is
            // used here, not the plural categoryName.
            String importId = "import_" + category.name().toLowerCase() + "_" + sanitizeFileName(modelName);
            
            LOGGER.fine("[Import] Processing: " + importId);
            
            // SCHRITT 3: Erstelle Resource-Location mit 'objanim:import/...'-Pfad
            String sanitizedObjName = objFile.getName().replace(" ", "_").replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase();
            // Keeps the ".obj" extension and any dots and hyphens. Example:
            // "objanim:import/entity/my_model.obj".
            String resourceLocationPath = "objanim:import/" + category.name().toLowerCase() + "/" + sanitizedObjName;
            
            // Erstelle Definition
            ImportModelDefinition def = new ImportModelDefinition();
            def.importId = importId;
            def.category = categoryName;
            def.originalFileName = objFile.getName();
            def.modelPath = resourceLocationPath;
            // cleanupOrphanedImportConfigs later checks this path to decide whether the saved
            // config is orphaned.
            def.absoluteFilePath = objFile.getAbsolutePath();
            def.fileSize = objFile.length();
            def.lastModified = objFile.lastModified();
            
            // Suche zugehörige Textur + MTL-Datei (mit aktualisiertem Namen)
            def.texturePath = findAssociatedTexture(objFile);
            // Both lookups run on the renamed file, so they search for the new base name.
            def.mtlPath = findAssociatedMTL(objFile);
            
            // SCHRITT 4: Erstelle JSON-Objekt mit exaktem Pfad einschließlich '.obj'
            def.autoConfig = createAutoConfiguration(def);
            
            // Speichere in Memory + Disk
            IMPORTED_MODELS.put(importId, def);
            // A failed save is only logged inside saveImportModelAsJson, so the model stays in
            // memory and this method still returns true.
            saveImportModelAsJson(categoryName, importId, def.autoConfig);
            
            LOGGER.fine("[Import] ✅ Registered: " + importId + " from " + objFile.getName());
            return true;
            
        } catch (Exception e) {
            LOGGER.warning("[Import] Registration failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Erstellt automatische Konfiguration für importiertes Modell
     */
    private static JsonObject createAutoConfiguration(ImportModelDefinition def) {
        // Builds a fixed default config: identity transform (zero translation and rotation, unit
        // scale), empty parts and animations, and null placeholders for the optional sections.
        // Only the ids, paths, type, texture, MTL and metadata come from the definition.
        JsonObject config = new JsonObject();
        
        // ===== ROOT-LEVEL PROPERTIES =====
        config.addProperty("model_id", def.importId);
        // model_type and type both hold the same value, derived from the plural category.
        config.addProperty("model_type", getModelTypeForCategory(def.category));
        config.addProperty("model_path", def.modelPath);
        config.addProperty("absolute_file_path", def.absoluteFilePath);
        config.addProperty("registry_path", "objanim:" + def.importId);
        config.add("player_uuid", JsonNull.INSTANCE);
        // cleanupOrphanedImportConfigs only ever deletes configs that carry this flag as true.
        config.addProperty("imported_model", true);
        config.addProperty("id", def.importId);
        config.addProperty("type", getModelTypeForCategory(def.category));
        
        // ===== TRANSFORM =====
        JsonObject transform = new JsonObject();
        JsonObject translation = new JsonObject();
        translation.addProperty("x", 0f);
        translation.addProperty("y", 0f);
        translation.addProperty("z", 0f);
        
        JsonObject rotation = new JsonObject();
        rotation.addProperty("x", 0f);
        rotation.addProperty("y", 0f);
        rotation.addProperty("z", 0f);
        
        JsonObject scale = new JsonObject();
        scale.addProperty("x", 1f);
        scale.addProperty("y", 1f);
        scale.addProperty("z", 1f);
        
        transform.add("translation", translation);
        transform.add("rotation", rotation);
        transform.add("scale", scale);
        config.add("transform", transform);
        
        // ===== MTL PATH (ROOT-LEVEL) =====
        if (def.mtlPath != null) {
            config.addProperty("mtl_path", def.mtlPath);
        }
        
        // ===== MODEL PARTS =====
        config.add("model_parts", new JsonObject());
        
        // ===== TEXTURE CONFIG =====
        JsonObject textureConfig = new JsonObject();
        // An empty texture path is treated like a missing one and written as null.
        if (def.texturePath != null && !def.texturePath.isEmpty()) {
            textureConfig.addProperty("main_texture", def.texturePath);
        } else {
            textureConfig.add("main_texture", JsonNull.INSTANCE);
        }
        textureConfig.add("part_textures", new JsonObject());
        textureConfig.add("emission_texture", JsonNull.INSTANCE);
        textureConfig.add("normal_map", JsonNull.INSTANCE);
        textureConfig.add("specular_map", JsonNull.INSTANCE);
        textureConfig.addProperty("texture_scale", 1.0f);
        config.add("texture_config", textureConfig);
        
        // ===== ANIMATIONS =====
        config.add("animations", new JsonObject());
        config.add("default_animation", JsonNull.INSTANCE);
        
        // ===== OPTIONAL =====
        config.add("sound_config", JsonNull.INSTANCE);
        config.add("behavior_config", JsonNull.INSTANCE);
        config.add("thumbnail_path", JsonNull.INSTANCE);
        config.add("render_settings", JsonNull.INSTANCE);
        
        // ===== SYNC & META =====
        config.addProperty("network_sync", true);
        config.addProperty("version", 1);
        
        // ===== METADATA =====
        config.addProperty("category", def.category);
        config.addProperty("originalFileName", def.originalFileName);
        config.addProperty("fileSize", def.fileSize);
        
        return config;
    }
    
    /**
     * Mappt Kategorie auf ModelType String
     */
    private static String getModelTypeForCategory(String category) {
        // Expects the plural names set in registerSingleModel. "players" maps to "STEVE", and any
        // other name, including a lowercased enum name without a plural mapping, falls back to
        // "ENTITY".
        switch (category.toLowerCase()) {
            case "blocks": return "BLOCK";
            case "items": return "ITEM";
            case "entities": return "ENTITY";
            case "players": return "STEVE";
            default: return "ENTITY";
        }
    }
    
    /**
     * Findet zugehörige Textur-Datei
     * Sucht: model_name.png, model_name_texture.png, etc.
     */
    private static String findAssociatedTexture(File objFile) {
        // Returns the absolute path of the first existing candidate, or null. Plain base names in
        // every format come before any suffixed name. Example: for "rock.obj" with both
        // "rock_diffuse.png" and "rock.jpg" present, "rock.jpg" wins.
        try {
            File dir = objFile.getParentFile();
            String baseName = objFile.getName().replace(".obj", "");
            
            // Suche: [basename].png
            String[] textureFormats = {".png", ".jpg", ".jpeg", ".bmp", ".tga"};
            for (String format : textureFormats) {
                File textureFile = new File(dir, baseName + format);
                if (textureFile.exists()) {
                    LOGGER.fine("[Import] Found texture: " + textureFile.getName());
                    return textureFile.getAbsolutePath();
                }
            }
            
            // Suche: [basename]_texture.ext, [basename]_diffuse.ext, etc.
            String[] suffixes = {"_texture", "_diffuse", "_color", "_main", "_base"};
            // The outer loop is the suffix, so "_texture" in any format beats "_diffuse.png".
            for (String suffix : suffixes) {
                for (String format : textureFormats) {
                    File textureFile = new File(dir, baseName + suffix + format);
                    if (textureFile.exists()) {
                        LOGGER.fine("[Import] Found texture with suffix: " + textureFile.getName());
                        return textureFile.getAbsolutePath();
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.fine("[Import] Texture search failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Findet zugehörige MTL-Datei
     */
    private static String findAssociatedMTL(File objFile) {
        // Tries "<base>.mtl" first, then the variants in order, and returns the first one that
        // exists as an absolute path, or null.
        try {
            File dir = objFile.getParentFile();
            String baseName = objFile.getName().replace(".obj", "");
            
            // Suche: [basename].mtl
            File mtlFile = new File(dir, baseName + ".mtl");
            if (mtlFile.exists()) {
                LOGGER.fine("[Import] Found MTL file: " + mtlFile.getName());
                return mtlFile.getAbsolutePath();
            }
            
            // Auch Varianten (Großschreibung, Suffixe, gemeinsame Datei)
            String[] mtlVariants = {baseName + ".MTL", baseName + "_mat.mtl", baseName + "_material.mtl", "materials.mtl"};
            // "materials.mtl" is not tied to the model name, so any OBJ in the folder without a
            // more specific MTL picks it up.
            for (String variant : mtlVariants) {
                File variantFile = new File(dir, variant);
                if (variantFile.exists()) {
                    LOGGER.fine("[Import] Found MTL file variant: " + variantFile.getName());
                    return variantFile.getAbsolutePath();
                }
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.fine("[Import] MTL search failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Bereinigt Dateinamen
     */
    private static String sanitizeFileName(String fileName) {
        // Replaces disallowed characters, then collapses runs of underscores; hyphens are not
        // collapsed. Example: "Tree--Big (2)" gives "Tree--Big__2_", then "Tree--Big_2_", then
        // "tree--big_2_".
        return fileName
            .replaceAll("[^a-zA-Z0-9_-]", "_")
            .replaceAll("_+", "_")
            .toLowerCase();
    }
    
    /**
     * Speichert importiertes Modell als JSON
     */
    private static void saveImportModelAsJson(String category, String modelId, JsonObject config) {
        try {
            // Target is config/objanim/imported/<category>/<modelId>.json. Files.write with
            // default options truncates an existing file, so each registration overwrites an
            // earlier config for the same id with fresh defaults.
            Path importedDir = FMLPaths.CONFIGDIR.get()
                .resolve("objanim")
                .resolve("imported")
                .resolve(category);
            
            // Erstelle Verzeichnis
            Files.createDirectories(importedDir);
            
            // Speichere JSON
            Path configPath = importedDir.resolve(modelId + ".json");
            String json = new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(config);
            
            Files.write(configPath, json.getBytes(StandardCharsets.UTF_8));
            LOGGER.fine("[Import] ✅ Saved JSON config to: " + configPath);
            
        } catch (Exception e) {
            LOGGER.warning("[Import] ❌ Failed to save JSON for " + modelId + ": " + e.getMessage());
        }
    }
    
    /**
     * Bereinigt verwaiste Import-Konfigurationen
     * Löscht JSON-Dateien, deren OBJ-Dateien nicht mehr existieren
     */
    private static void cleanupOrphanedImportConfigs() {
        // Runs before registration, so configs are only dropped for OBJ files that are already
        // gone. Errors are logged at fine level and never propagate.
        try {
            String[] categories = {"entities", "blocks", "items", "players"};
            // A one-element array, because the forEach lambda cannot assign to a local counter.
            int[] removed = {0};
            
            Path importedBaseDir = FMLPaths.CONFIGDIR.get()
                .resolve("objanim")
                .resolve("imported");
            
            // If nothing was ever saved there is nothing to clean.
            if (!Files.exists(importedBaseDir)) {
                return;
            }
            
            // Durchsuche alle Import-Kategorien
            for (String category : categories) {
                Path categoryDir = importedBaseDir.resolve(category);
                if (!Files.exists(categoryDir)) {
                    continue;
                }
                
                // try-with-resources closes the directory stream that Files.list opens.
                try (Stream<Path> stream = Files.list(categoryDir)) {
                    stream
                        .filter(p -> p.toString().endsWith(".json"))
                        .forEach(configPath -> {
                            try {
                                // Lade JSON
                                String content = new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
                                // A file that is not a JSON object throws here; the per-file catch
                                // logs it and keeps the file.
                                JsonObject config = JsonParser.parseString(content).getAsJsonObject();
                                
                                // Prüfe, ob Import-Modell
                                if (config.has("imported_model") && config.get("imported_model").getAsBoolean()) {
                                    // Prüfe, ob OBJ-Datei noch existiert
                                    if (config.has("absolute_file_path")) {
                                        String objPath = config.get("absolute_file_path").getAsString();
                                        File objFile = new File(objPath);
                                        
                                        // A config is deleted only when it is flagged as imported,
                                        // records a path, and that file no longer exists. Configs
                                        // without absolute_file_path are kept.
                                        if (!objFile.exists()) {
                                            // OBJ-Datei fehlt, Config ist verwaist
                                            Files.delete(configPath);
                                            removed[0]++;
                                            LOGGER.fine("[Import] 🧹 Cleanup: Removed orphaned config: " + configPath.getFileName());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LOGGER.fine("[Import] Cleanup error for " + configPath.getFileName() + ": " + e.getMessage());
                            }
                        });
                } catch (Exception e) {
                    LOGGER.fine("[Import] Cleanup failed for category " + category + ": " + e.getMessage());
                }
            }
            
            if (removed[0] > 0) {
                LOGGER.info("[Import] 🧹 Cleanup: Removed " + removed[0] + " orphaned import configs");
            }
            
        } catch (Exception e) {
            LOGGER.fine("[Import] Cleanup failed: " + e.getMessage());
        }
    }
}
