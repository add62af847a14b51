/*
 * Manages the JSON model configurations stored under the objanim config folder. It keeps four
 * per-type caches (blocks, items, entities, players), a static lazy-load cache and a registry, all
 * kept in step with the files on disk. The singleton's constructor creates the folder tree and
 * then rebuilds the registry by scanning the imported and models folders, which also fills the
 * per-type caches; the static entry points call getInstance first so that this setup has run.
 * Loads ask CanonicalConfigStorage which copy of an id is active, and fall back to the imported
 * folder, the models folder and then ModelConfigurationRegistry only when no copy is declared.
 * Saves publish through the same storage, then refresh the caches, clear the listing cache and, on
 * the client, ask AnimationBaker to rebuild. Editor payloads are turned into UnifiedModelConfig
 * objects, and missing pieces are filled with defaults taken from the OBJ model's parts, bounds
 * and material textures.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.AnimationValidation;
import com.draritix.objanim.common.animation.CanonicalConfigStorage;
import com.draritix.objanim.common.animation.EditorAnimationPayloadCodec;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.config.RegistryConfig;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Consolidated config manager.
 * 
 * Unified configuration management system that handles:
 * - Directory structure initialization (config/objanim)
 * - Model JSON configs (config/objanim/models/)
 * - Registry JSON (config/objanim/registry/registry.json)
 * - Thumbnails JSON (config/objanim/thumbnails/thumbnails.json)
 * - Model-specific animations, textures, and behaviors
 * - Category-based organization (entities, items, blocks, players)
 */
public final class ConfigManager {

    /**
     * The static block below caps this logger at WARNING, so the many info and fine messages in
     * this class are dropped unless the level is lowered elsewhere; warnings and severe failures
     * still reach the log.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("OBJAnim-ConfigManager");
    /**
     * Shared Gson used to write the registry, thumbnails and raw model JSON, and to read editor
     * sub-objects such as textureConfig, soundConfig and the behavior config into model classes.
     * serializeNulls writes null fields as explicit nulls instead of leaving them out.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() {
                @Override
                public JsonObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // A JsonObject-typed value holding JSON null becomes an empty object instead
                    // of null, so code reading such fields needs no null check; any other
                    // non-object value makes getAsJsonObject throw IllegalStateException.
                    if (json.isJsonNull()) return new JsonObject();
                    return json.getAsJsonObject();
                }
            })
            .create();

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built manager;
     * without it another thread could see the reference before the constructor's directory and
     * registry work had finished.
     */
    private static volatile ConfigManager instance;

    static {
        // Static initializers run in source order, so LOGGER is already assigned when this block
        // runs.
        LOGGER.setLevel(java.util.logging.Level.WARNING);
    }

    private static final String CONFIG_BASE_PATH = "config/objanim";
    private static final String MODELS_PATH = CONFIG_BASE_PATH + "/models";
    private static final String REGISTRY_PATH = CONFIG_BASE_PATH + "/registry";
    private static final String THUMBNAILS_PATH = CONFIG_BASE_PATH + "/thumbnails";

    /**
     * Per-type caches keyed by modelId. They are filled by registry population, bootstrap loading,
     * loadModelConfig and both save paths. They are concurrent maps because applyToAllOfType saves
     * into a map while iterating over it, and because static methods reach them through the shared
     * singleton.
     */
    private final Map<String, UnifiedModelConfig> blockConfigs = new ConcurrentHashMap<>();
    private final Map<String, UnifiedModelConfig> itemConfigs = new ConcurrentHashMap<>();
    private final Map<String, UnifiedModelConfig> entityConfigs = new ConcurrentHashMap<>();
    private final Map<String, UnifiedModelConfig> steveConfigs = new ConcurrentHashMap<>();

    /**
     * Replaced with a new object on construction and in rebuildRegistry rather than cleared, so a
     * caller still holding an earlier result of getRegistryConfig keeps the old registry after a
     * rebuild.
     */
    private RegistryConfig registryConfig;
    
    // Lazy-load cache: track which configs have been loaded (static for reuse)
    private static final Map<String, UnifiedModelConfig> loadedConfigCache = new ConcurrentHashMap<>();
    /**
     * Keys that loadConfig has already logged. Success keys are plain "category/modelId", and
     * not-found keys carry a "NOTFOUND:" prefix, so each message is logged once until
     * clearConfigCache or deleteConfig removes the key.
     */
    private static final java.util.Set<String> loggedConfigLoads = ConcurrentHashMap.newKeySet();

    /**
     * Folders are created before the registry rebuild because the rebuild scans the category
     * folders and then writes registry.json.
     */
    private ConfigManager() {
        initializeDirectories();
        loadRegistryConfig();
    }
    
    /**
     * The first check, done without the lock, keeps the common path lock-free. The second check,
     * under the class lock, stops two threads from both building a manager. Construction does file
     * I/O and a full registry scan, so the first call can be slow.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Get config by category and model ID
     */
    public UnifiedModelConfig getConfigByCategory(String category, String name) {
        // Only these four category names are recognised, and the match is case-sensitive; any
        // other category, or an id not yet cached, gives null. Only the in-memory caches are read,
        // never the disk.
        if ("entities".equals(category)) {
            return entityConfigs.get(name);
        } else if ("blocks".equals(category)) {
            return blockConfigs.get(name);
        } else if ("items".equals(category)) {
            return itemConfigs.get(name);
        } else if ("players".equals(category)) {
            return steveConfigs.get(name);
        }
        return null;
    }
    
    // ==========================================
    // DIRECTORY MANAGEMENT
    // ==========================================

    /**
     * Configuration directory paths - Using FMLPaths
     */
    private static Path getConfigDir() {
        // Every path in this class hangs off the loader's config directory, giving
        // <config>/objanim.
        return FMLPaths.CONFIGDIR.get().resolve("objanim");
    }
    
    private static Path getModelsDir() {
        return getConfigDir().resolve("models");
    }
    
    private static Path getCategoryDir(String category) {
        return getModelsDir().resolve(category);
    }
    
    /**
     * Example: category "entities" and name "minecraft:zombie" give
     * <config>/objanim/models/entities/minecraft_zombie.json.
     */
    private static Path getModelJsonPath(String category, String modelName) {
        String safeModelName = sanitizeFileName(modelName);
        return getCategoryDir(category).resolve(safeModelName + ".json");
    }

    private static CanonicalConfigStorage.Paths getStoragePaths(String category, String modelName) {
        // The name is sanitized the same way as in getModelJsonPath, so the canonical storage
        // paths and the legacy models path use the same file name for an id.
        return CanonicalConfigStorage.paths(getConfigDir(), category, sanitizeFileName(modelName));
    }

    /**
     * Initialize all required directories
     */
    public static void initializeDirs() throws IOException {
        // Used by the static save paths, which may run before anything else has made the folders.
        // Unlike initializeDirectories, it lets IOException reach the caller and creates only the
        // four category folders.
        Files.createDirectories(getCategoryDir("entities"));
        Files.createDirectories(getCategoryDir("items"));
        Files.createDirectories(getCategoryDir("blocks"));
        Files.createDirectories(getCategoryDir("players"));
    }

    private void initializeDirectories() {
        // A failure is logged and swallowed so that construction goes on; the registry rebuild
        // that follows then scans whatever folders already exist.
        try {
            // Create model config directories
            Files.createDirectories(getCategoryDir("blocks"));
            Files.createDirectories(getCategoryDir("items"));
            Files.createDirectories(getCategoryDir("entities"));
            Files.createDirectories(getCategoryDir("players"));
            
            // Create helper directories
            Files.createDirectories(getConfigDir().resolve("registry"));
            Files.createDirectories(getConfigDir().resolve("thumbnails"));
            Files.createDirectories(getConfigDir().resolve("customsound"));
            
            LOGGER.info("Model config directories initialized");
        } catch (IOException e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Failed to create config directories", e);
        }
    }
    
    /**
     * Load registry configuration and populate from existing model configs
     */
    private void loadRegistryConfig() {
        // The existing registry.json is never read. A fresh RegistryConfig is filled from the
        // model files and written over the old file, so registry.json mirrors the model files
        // found at startup.
        Path registryPath = getConfigDir().resolve("registry").resolve("registry.json");
        
        // Always rebuild from scratch at startup
        LOGGER.info("[Registry] \ud83d\udd04 Building registry from model configs...");
        registryConfig = new RegistryConfig();
        
        // Populate registry from existing configs
        populateRegistryFromConfigs();
        
        // Save the rebuilt registry
        saveRegistryConfig();
        LOGGER.info("[Registry] \u2705 Registry config built and saved to: " + registryPath);
    }
    
    /**
     * Populate registry.json from existing model configs in config/objanim/models/
     */
    private void populateRegistryFromConfigs() {
        try {
            LOGGER.info("[Registry] Starting registry population from existing configs...");
            
            // Categories are scanned in this order. Each populateRegistryCategory call catches its
            // own errors, so a failure in one category does not stop the others. totalAdded counts
            // only configs that passed selection, decoding and validation.
            int totalAdded = 0;
            totalAdded += populateRegistryCategory("blocks", UnifiedModelConfig.ModelType.BLOCK);
            totalAdded += populateRegistryCategory("items", UnifiedModelConfig.ModelType.ITEM);
            totalAdded += populateRegistryCategory("entities", UnifiedModelConfig.ModelType.ENTITY);
            totalAdded += populateRegistryCategory("players", UnifiedModelConfig.ModelType.STEVE);
            
            LOGGER.info("[Registry] \u2713 Registry population complete: " + totalAdded + " models added");
            
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "[Registry] Failed to populate registry from configs", e);
        }
    }
    
    /**
     * Populate registry for a specific category from NEW JSON config files
     * Loads from BOTH regular config folders AND imported folders
     */
    private int populateRegistryCategory(String category, UnifiedModelConfig.ModelType type) {
        int count = 0;
        try {
            // First, check imported folder for this category
            Path importedCategoryDir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("imported").resolve(category);
            if (Files.exists(importedCategoryDir)) {
                count += loadConfigsFromDirectory(importedCategoryDir, category, type);
            }
            
            // Then check regular config folder
            // BUT: Skip import_* models to avoid duplicates (they're already in imported/)
            Path categoryDir = getCategoryDir(category);
            // With the flag set, files named import_* in models/ are dropped, because those ids
            // are read from imported/.
            if (Files.exists(categoryDir)) {
                // Pass flag to skip import configs
                count += loadConfigsFromDirectory(categoryDir, category, type, true);
            }
            
            LOGGER.info("[Registry] Total " + count + " entries added from category '" + category + "'");
            
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "[Registry] Failed to populate registry for category: " + category, e);
        }
        return count;
    }
    
    /**
     * Load configs from a specific directory
     */
    private int loadConfigsFromDirectory(Path directory, String category, UnifiedModelConfig.ModelType type) {
        // Delegates without the import_ filter; used for the imported folder, where every json
        // file is a candidate.
        return loadConfigsFromDirectory(directory, category, type, false);
    }
    
    /**
     * Load configs from a specific directory
     * @param skipImportConfigs If true, skip configs that start with "import_" (for models/ folder)
     */
    private int loadConfigsFromDirectory(Path directory, String category, UnifiedModelConfig.ModelType type, boolean skipImportConfigs) {
        int count = 0;
        try {
            // Paths are collected first so the directory stream is closed before any file is read.
            // Files.list is not recursive, so subfolders are ignored.
            List<Path> jsonFiles = new ArrayList<>();
            try (Stream<Path> stream = Files.list(directory)) {
                stream
                    .filter(p -> p.toString().endsWith(".json"))
                    .filter(p -> {
                        // Skip import_* configs in models/ folder (they're already in imported/)
                        if (skipImportConfigs) {
                            String fileName = p.getFileName().toString();
                            if (fileName.startsWith("import_")) {
                                LOGGER.fine("[Registry] \u23ed\ufe0f Skipping import config in models folder: " + fileName);
                                return false;
                            }
                        }
                        return true;
                    })
                    .forEach(jsonFiles::add);
            }
            
            LOGGER.info("[Registry] \ud83d\udd0d Scanning directory: " + directory);
            LOGGER.info("[Registry] Found " + jsonFiles.size() + " .json files");
            
            for (Path jsonFile : jsonFiles) {
                try {
                    // The model name is the file name without ".json"; for example cat.json gives
                    // cat, which is then resolved through canonical storage.
                    String modelName = jsonFile.getFileName().toString().replace(".json", "");
                    CanonicalConfigStorage.Selection selection = CanonicalConfigStorage.select(
                            getStoragePaths(category, modelName));
                    // A file is used only when canonical storage selects this exact file for its
                    // id, compared as normalized absolute paths. An invalid selection, a
                    // tombstoned id, or a selection pointing at the other store's copy skips the
                    // file, so each id is processed from one store only.
                    if (!selection.valid() || selection.deleted() || selection.path() == null
                            || !selection.path().toAbsolutePath().normalize()
                            .equals(jsonFile.toAbsolutePath().normalize())) {
                        continue;
                    }
                    
                    // Read JSON file fresh each time
                    LoadResult<UnifiedModelConfig> decoded = readConfigFile(jsonFile);
                    // Decode failures are logged with the codec's message and the file is skipped;
                    // nothing is added to the registry or caches for it.
                    if (!decoded.success()) {
                        LOGGER.warning("[Registry] Rejected config " + jsonFile.getFileName() + ": " + decoded.message());
                        continue;
                    }
                    
                    UnifiedModelConfig config = decoded.value();
                    // The type comes from the folder being scanned and overrides whatever type the
                    // file declares.
                    config.setModelType(type);
                    String modelId = config.getModelId();
                    // Id precedence is modelId, then id, then the file name. A file cat.json with
                    // neither field, or with blank values, ends up with modelId cat.
                    if (modelId == null || modelId.isEmpty()) {
                        modelId = config.getId();
                    }
                    if (modelId == null || modelId.isBlank()) {
                        modelId = modelName;
                    }
                    // Written back so that the cached config and the registry entry carry the
                    // resolved id.
                    config.setModelId(modelId);

                    // Validation runs after the type and id have been filled in, so a config is
                    // rejected here if the derived values fail the checks.
                    AnimationValidation.Result finalValidation =
                            AnimationValidation.validateConfig(config, false);
                    if (!finalValidation.valid()) {
                        LOGGER.warning("[Registry] Rejected derived config " + jsonFile.getFileName() + ": "
                                + finalValidation.message());
                        continue;
                    }
                    
                    // Extract registry path from modelId (e.g., "minecraft_zombie" -> "minecraft:zombie")
                    String registryPath = config.getRegistryPath();
                    // When the config has no registry path, one is derived from the id by
                    // splitting at the first underscore only. Examples: "minecraft_zombie" gives
                    // "minecraft:zombie", "my_mod_thing" gives "my:mod_thing", and "zombie" (no
                    // underscore) stays "zombie".
                    if (registryPath == null || registryPath.isEmpty()) {
                        // Try to derive from modelId
                        if (modelId != null && modelId.contains("_")) {
                            String[] parts = modelId.split("_", 2);
                            registryPath = parts[0] + ":" + parts[1];
                        } else {
                            registryPath = modelId;
                        }
                    }
                    String modelTypeStr = type.getKey();
                    String thumbnailPath = config.getThumbnailPath();
                    String modelPath = config.getModelPath();  // Add model path
                    
                    LOGGER.info("[Registry] \ud83d\udce6 Processing: " + modelId + " | type=" + type + " | model_path=" + modelPath);
                    
                    // Add to current session registry
                    registryConfig.addModelEntry(modelId, registryPath, modelTypeStr, thumbnailPath, modelPath);
                    
                    // Also add to in-memory instance cache (for UI display)
                    Map<String, UnifiedModelConfig> targetCache = getCacheForType(type);
                    LOGGER.info("[Registry] \ud83d\udd11 Cache type: " + type + " | targetCache null? " + (targetCache == null) + " | size before: " + (targetCache != null ? targetCache.size() : "N/A"));
                    if (targetCache != null) {
                        // An entry already in the cache is kept, so a rebuild never replaces a
                        // config that is already in memory; for a given id, the first folder
                        // scanned wins.
                        if (!targetCache.containsKey(modelId)) {
                            targetCache.put(modelId, config);
                            LOGGER.info("[Registry] \u2705 Added to " + type + " cache: " + modelId + " (cache size now: " + targetCache.size() + ")");
                        } else {
                            LOGGER.info("[Registry] \u26a0\ufe0f Already in cache: " + modelId);
                        }
                    } else {
                        LOGGER.warning("[Registry] \u274c targetCache is NULL for type: " + type);
                    }
                    
                    // The count rises for every config that reached the registry, including ones
                    // whose id was already cached.
                    count++;
                    
                } catch (Exception e) {
                    // One bad file is logged and skipped, and the loop goes on with the remaining
                    // files.
                    LOGGER.log(java.util.logging.Level.WARNING, "[Registry] Failed to process config file: " + jsonFile.getFileName(), e);
                }
            }
            
            LOGGER.info("[Registry] \u2705 Loaded " + count + " configs from " + directory);
            
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "[Registry] Failed to load configs from directory: " + directory, e);
        }
        return count;
    }
    
    /**
     * Save registry configuration
     */
    public void saveRegistryConfig() {
        try {
            Path registryDir = getConfigDir().resolve("registry");
            Files.createDirectories(registryDir);
            Path registryPath = registryDir.resolve("registry.json");
            
            // A failed SaveResult is turned into an IOException only so that it shares the logging
            // in the catch. This method never throws, so callers learn of a failed write only from
            // the log.
            SaveResult result = AnimationDocumentCodec.writeAtomic(registryPath, GSON.toJson(registryConfig));
            if (!result.success()) throw new IOException(result.message(), result.cause());
            LOGGER.info("Registry config saved to: " + registryPath);
        } catch (IOException e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Failed to save registry config", e);
        }
    }
    
    /**
     * Get current registry configuration
     */
    public RegistryConfig getRegistryConfig() {
        return registryConfig;
    }
    
    /**
     * Rebuild registry from all loaded configs
     */
    public void rebuildRegistry() {
        // Replaces the registry object and rescans the disk, but leaves the type caches alone.
        // Registry entries come from freshly read files, while configs that are already cached are
        // not replaced; only ids new on disk are added to the caches.
        LOGGER.info("[Registry] \ud83d\udd04 Rebuilding registry from loaded configs...");
        
        // Create new empty registry
        registryConfig = new RegistryConfig();
        
        // Populate from existing configs
        populateRegistryFromConfigs();
        
        // Save the rebuilt registry
        saveRegistryConfig();
        
        LOGGER.info("[Registry] \u2705 Registry rebuilt successfully");
    }
    
    // ==========================================
    // THUMBNAILS MANAGEMENT
    // ==========================================
    
    /**
     * Load thumbnails config
     */
    public static JsonObject loadThumbnailsConfig() throws IOException {
        // Calling getInstance here, as in the other static entry points, makes sure the
        // constructor has created the folders and rebuilt the registry before any path is used.
        getInstance();
        Path thumbnailsPath = getConfigDir().resolve("thumbnails").resolve("thumbnails.json");
        // A missing file gives an empty object. An existing file that holds malformed JSON, or
        // JSON that is not an object, throws instead of returning empty.
        if (Files.exists(thumbnailsPath)) {
            String content = new String(Files.readAllBytes(thumbnailsPath), StandardCharsets.UTF_8);
            return JsonParser.parseString(content).getAsJsonObject();
        }
        return new JsonObject();
    }
    
    /**
     * Save thumbnails config
     */
    public static void saveThumbnailsConfig(JsonObject config) throws IOException {
        // initializeDirs creates only the category folders and may throw before anything is
        // written; the thumbnails folder is created separately below.
        initializeDirs();
        getInstance();
        Path thumbnailsDir = getConfigDir().resolve("thumbnails");
        Files.createDirectories(thumbnailsDir);
        Path thumbnailsPath = thumbnailsDir.resolve("thumbnails.json");
        
        // A failed atomic write reaches the caller as an IOException carrying the codec's message
        // and cause.
        SaveResult result = AnimationDocumentCodec.writeAtomic(thumbnailsPath, GSON.toJson(config));
        if (!result.success()) throw new IOException(result.message(), result.cause());
        LOGGER.info("Thumbnails config saved to: " + thumbnailsPath);
    }
    
    /**
     * Get thumbnails.json file path
     */
    public static String getThumbnailsJsonPath() {
        getInstance();
        // Only builds the location; the file may not exist yet.
        return getConfigDir().resolve("thumbnails").resolve("thumbnails.json").toString();
    }
    
    /**
     * Get registry.json file path
     */
    public static String getRegistryJsonPath() {
        getInstance();
        return getConfigDir().resolve("registry").resolve("registry.json").toString();
    }
    
    // ==========================================
    // MODEL CONFIG FILE MANAGEMENT
    // ==========================================
    
    /**
     * Load model config by category and model name
     */
    public static JsonObject loadModel(String category, String modelName) throws IOException {
        // Raw-JSON counterpart of loadConfig. An invalid storage state fails with the storage
        // error. An id with no declaration and no canonical file falls back to the legacy imported
        // file and then the models file. Otherwise only the canonical file is read.
        CanonicalConfigStorage.Selection canonical =
                CanonicalConfigStorage.select(getStoragePaths(category, modelName));
        if (!canonical.valid()) {
            throw new IOException(canonical.error());
        }
        if (!canonical.declared() && canonical.path() == null) {
            // First try imported folder
            try {
                Path importedPath = FMLPaths.CONFIGDIR.get()
                    .resolve("objanim")
                    .resolve("imported")
                    .resolve(category)
                    .resolve(sanitizeFileName(modelName) + ".json");
                
                // Any error while reading or parsing the imported file, not just a missing file,
                // is caught and logged at FINE, so a broken imported file falls through to the
                // models folder.
                if (Files.exists(importedPath)) {
                    String content = new String(Files.readAllBytes(importedPath), StandardCharsets.UTF_8);
                    return JsonParser.parseString(content).getAsJsonObject();
                }
            } catch (Exception e) {
                LOGGER.fine("Could not load from imported folder: " + e.getMessage());
            }
            
            // Fallback to normal location
            Path path = getModelJsonPath(category, modelName);
            // With no file anywhere, callers get the skeleton from createEmptyModelConfig rather
            // than null. Read or parse errors in the models file, however, propagate to the
            // caller.
            if (!Files.exists(path)) {
                return createEmptyModelConfig();
            }
            String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            return JsonParser.parseString(content).getAsJsonObject();
        }
        // A declared id that is tombstoned, or whose selected file has gone, is also treated as
        // empty rather than falling back to the legacy folders, so a deleted id does not come back
        // from a leftover legacy file.
        if (canonical.deleted() || canonical.path() == null
                || !Files.exists(canonical.path())) {
            return createEmptyModelConfig();
        }
        return JsonParser.parseString(Files.readString(canonical.path(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
    
    /**
     * Save model config
     */
    public static void saveModel(String category, String modelName, JsonObject config) throws IOException {
        // Never save import_* configs to the models/ folder
        if (modelName != null && modelName.startsWith("import_")) {
            // import_ names are refused with only a warning and the method returns normally, so
            // saveModel, applySingleModel and applyToAllModels give no error for them.
            LOGGER.warning("\u26a0\ufe0f Blocked: Import configs must not be saved to models/ folder: " + modelName);
            return;
        }
        
        initializeDirs();
        // The whole JsonObject is written through the pretty-printing Gson and published to the
        // MODELS store, whatever its content.
        String json = GSON.toJson(config);
        CanonicalConfigStorage.PublishResult published = CanonicalConfigStorage.publishJson(
                getStoragePaths(category, modelName), CanonicalConfigStorage.Store.MODELS, json);
        SaveResult result = published.result();
        // A failed publish throws before any cache is touched, so the caches keep their previous
        // state.
        if (!result.success()) throw new IOException(result.message(), result.cause());
        
        // A failure to clean up the other store's copy is only logged; the save itself still
        // counts as successful.
        logInactiveCleanup(category, modelName, published);
        
        // Invalidate in-memory cache so the client reloads fresh data
        loadedConfigCache.remove(category + "/" + modelName);
        // After a successful write, the lazy cache entry for category/modelName is removed and the
        // listing cache is cleared, so the next loadConfig or listModels reads the disk again. The
        // per-type instance caches are not updated by this raw-JSON path.
        invalidateListedModelsCache();
        LOGGER.info("Saved model config: " + category + "/" + modelName);
    }
    
    /**
     * Create empty model config structure
     */
    public static JsonObject createEmptyModelConfig() {
        // Default skeleton: an empty modelPath, scope "single", and empty objects for the five
        // sections that the JSON accessors and applyToAllModels read. A new object is built on
        // every call, so callers may change it freely.
        JsonObject obj = new JsonObject();
        obj.addProperty("modelPath", "");
        obj.addProperty("scope", "single");  // Default scope: single model
        obj.add("keyframeAnimations", new JsonObject());
        obj.add("partAnimations", new JsonObject());
        obj.add("partTextures", new JsonObject());
        obj.add("behavior", new JsonObject());
        obj.add("sounds", new JsonObject());
        return obj;
    }
    
    /**
     * Load model config from file (instance method)
     */
    public UnifiedModelConfig loadModelConfig(String modelId, UnifiedModelConfig.ModelType type) {
        // The per-type cache is checked first, so a config loaded or saved earlier is returned
        // without reading disk even if the file has changed since. clearConfigCache does not empty
        // these caches.
        UnifiedModelConfig cached = getFromCache(modelId, type);
        if (cached != null) {
            return cached;
        }

        String category = getCategoryFromType(type);
        CanonicalConfigStorage.Selection selection = CanonicalConfigStorage.select(
                getStoragePaths(category, modelId));
        // Unlike loadConfig, only the canonical selection is consulted. An invalid state, or an id
        // with no canonical file, returns null without trying the legacy folders or
        // ModelConfigurationRegistry.
        if (!selection.valid()) {
            LOGGER.warning("Failed to select model config " + category + "/" + modelId
                    + ": " + selection.error());
            return null;
        }
        Path configPath = selection.path();
        if (!selection.deleted() && configPath != null && Files.exists(configPath)) {
            LoadResult<UnifiedModelConfig> decoded = readConfigFile(configPath);
            if (decoded.success()) {
                UnifiedModelConfig config = decoded.value();
                // On success the config goes into the type cache and its part textures are pushed
                // to TextureBindingManager; the static lazy-load cache is left unchanged.
                updateCache(config);
                loadPartTexturesIntoCache(config);
                return config;
            }
            LOGGER.warning("Failed to load model config " + modelId + ": " + decoded.message());
        }
        return null;
    }

    /**
     * Save model config using strict canonical JSON validation and atomic replacement.
     */
    public boolean saveModelConfig(UnifiedModelConfig config) {
        // Boolean view of saveModelConfigResult; the failure message is only logged there.
        return saveModelConfigResult(config).success();
    }

    /** Canonical save entry point that propagates exact failure diagnostics. */
    public SaveResult saveModelConfigResult(UnifiedModelConfig config) {
        // A null config, a missing type or a blank id fails at once with no I/O, and the result
        // carries a null path and cause.
        if (config == null || config.getModelType() == null || config.getModelId() == null
                || config.getModelId().isBlank()) {
            return SaveResult.failure("model type/id is required", null, null);
        }
        Path configPath = null;
        try {
            String category = getCategoryFromType(config.getModelType());
            CanonicalConfigStorage.Paths paths =
                    getStoragePaths(category, config.getModelId());
            // The imported flag or an "import_" id prefix sends the save to the IMPORTED store;
            // every other config goes to MODELS. For example, "import_chair" goes to IMPORTED even
            // when its imported flag is false.
            CanonicalConfigStorage.Store store =
                    config.isImportedModel() || config.getModelId().startsWith("import_")
                    ? CanonicalConfigStorage.Store.IMPORTED
                    : CanonicalConfigStorage.Store.MODELS;
            // configPath is used only in the success log and in failure results.
            configPath = paths.forStore(store);
            // The object that is published, cached and registered is the snapshot, which carries
            // version 2; this method does not set a version on the caller's config object.
            UnifiedModelConfig snapshot = AnimationDocumentCodec.deepCopy(config);
            snapshot.setVersion(2);
            CanonicalConfigStorage.PublishResult published =
                    CanonicalConfigStorage.publish(paths, store, snapshot);
            SaveResult result = published.result();
            if (result.success()) {
                logInactiveCleanup(category, config.getModelId(), published);

                // After a successful publish the snapshot becomes the cached config in both the
                // type cache and the lazy-load cache. The registry gets the entry in memory only,
                // and registry.json is not rewritten here. The listing cache is cleared and, on
                // the client, the renderer is asked to rebuild. On failure nothing in memory
                // changes.
                UnifiedModelConfig committed = snapshot;
                updateCache(committed);
                loadedConfigCache.put(category + "/" + config.getModelId(), committed);
                updateRegistry(committed);
                invalidateListedModelsCache();
                LOGGER.info("Model config saved: " + config.getModelId() + " to " +
                        configPath);
                notifyAnimationPublication();
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE,
                        "Failed to save model config: " + config.getModelId(), result.cause());
            }
            return result;
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to save model config: " + exception.getMessage(),
                    configPath, exception);
        }
    }


    /**
     * Cleared on every save, delete, bootstrap file deletion and cache clear; otherwise listModels
     * would keep returning a list that lacks new ids or still holds deleted ones.
     */
    private static void invalidateListedModelsCache() {
        listedModelsCache.clear();
    }

    private static void notifyAnimationPublication() {
        // Only the client dist has the renderer-side baker; on a dedicated server this returns at
        // once.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            // The class is looked up by name with initialize=false, so this common class has no
            // compile-time link to AnimationBaker. Its static invalidateAndRebuild() is then
            // called with a null target.
            Class<?> baker = Class.forName("com.draritix.objanim.common.AnimationBaker", false,
                    ConfigManager.class.getClassLoader());
            baker.getMethod("invalidateAndRebuild").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Failures never reach the caller, because the config is already on disk by this
            // point. An InvocationTargetException is unwrapped so that the log shows the baker's
            // own exception.
            Throwable reported = failure instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : failure;
            LOGGER.log(java.util.logging.Level.WARNING,
                    "Animation config was published, but AnimationBaker refresh failed", reported);
        }
    }

    private static void logInactiveCleanup(String category, String modelId,
            CanonicalConfigStorage.PublishResult published) {
        // Called only after a successful publish. A non-null cleanupFailure means the new copy is
        // active but cleanup of the inactive copy failed; the warning reports that copy as
        // tombstoned at inactivePath.
        if (published != null && published.cleanupFailure() != null) {
            LOGGER.log(java.util.logging.Level.WARNING,
                    "Saved canonical config " + category + "/" + modelId
                            + "; inactive copy remains tombstoned at " + published.inactivePath(),
                    published.cleanupFailure());
        }
    }
    
    /**
     * LAZY LOAD: Load config from JSON by category and modelId (static for convenience)
     * This is the primary loading method used for on-demand config loading.
     * Creates the singleton instance if it does not exist yet.
     */
    public static UnifiedModelConfig loadConfig(String category, String modelId) {
        // getInstance is required here because the branches below call
        // instance.loadPartTexturesIntoCache. The cache key has the form "category/modelId", for
        // example "entities/minecraft_zombie".
        getInstance();
        String cacheKey = category + "/" + modelId;
        
        // Check if already in lazy-load cache
        UnifiedModelConfig cachedConfig = loadedConfigCache.get(cacheKey);
        // A cache hit returns the same object on every call, so all callers share it. The entry
        // changes only when clearConfigCache, a save or a delete touches that key.
        if (cachedConfig != null) {
            return cachedConfig;
        }
        
        CanonicalConfigStorage.Selection canonical =
                CanonicalConfigStorage.select(getStoragePaths(category, modelId));
        // An invalid canonical state is logged with its error and returns null without trying any
        // legacy location.
        if (!canonical.valid()) {
            LOGGER.warning("Rejected canonical storage for " + cacheKey + ": " + canonical.error());
            return null;
        }
        // With no declaration and no canonical file, the legacy sources are tried in order: the
        // imported folder, the models folder, then ModelConfigurationRegistry. The first one that
        // decodes is cached under the key.
        if (!canonical.declared() && canonical.path() == null) {
            // Try loading from imported folder first (for newly imported models and any modelId)
            try {
                Path importedConfigPath = FMLPaths.CONFIGDIR.get()
                        .resolve("objanim")
                        .resolve("imported")
                        .resolve(category)
                        .resolve(sanitizeFileName(modelId) + ".json");
                
                if (Files.exists(importedConfigPath)) {
                    LoadResult<UnifiedModelConfig> decoded = readConfigFile(importedConfigPath);
                    if (decoded.success()) {
                        UnifiedModelConfig config = decoded.value();
                        if (loggedConfigLoads.add(cacheKey)) {
                            LOGGER.info("\u2705 Loaded imported config: " + category + "/" + modelId + " from imported/");
                        }
                        instance.loadPartTexturesIntoCache(config);
                        loadedConfigCache.put(cacheKey, config);
                        return config;
                    }
                    // A decode failure in the imported file is logged and the models folder is
                    // tried next; an exception while checking the folder is logged at FINE and
                    // handled the same way.
                    LOGGER.warning("Rejected imported config " + importedConfigPath + ": " + decoded.message());
                }
            } catch (Exception e) {
                LOGGER.log(java.util.logging.Level.FINE, "Error checking imported folder: " + e.getMessage());
            }
            
            // Never load import_* configs from models/ folder
            // They are ONLY stored in imported/ folder
            if (modelId == null || !modelId.startsWith("import_")) {
                Path configPath = getModelJsonPath(category, modelId);
                if (Files.exists(configPath)) {
                    LoadResult<UnifiedModelConfig> decoded = readConfigFile(configPath);
                    if (decoded.success()) {
                        UnifiedModelConfig config = decoded.value();
                        if (loggedConfigLoads.add(cacheKey)) {
                            LOGGER.info("\u2705 Loaded config: " + category + "/" + modelId + " from models/");
                        }
                        instance.loadPartTexturesIntoCache(config);
                        loadedConfigCache.put(cacheKey, config);
                        return config;
                    }
                    LOGGER.warning("Rejected config " + configPath + ": " + decoded.message());
                }
            }
            
            // FALLBACK: Try to load from ModelConfigurationRegistry (JSON editor format)
            try {
                JsonObject jsonConfig = ModelConfigurationRegistry.getModelConfig(category, modelId);
                if (jsonConfig != null) {
                    // The registry entry is turned back into JSON text and decoded by the same
                    // codec as the files. Unlike the file branches, a decode failure here returns
                    // null at once, without the not-found warning.
                    LoadResult<UnifiedModelConfig> decoded =
                            AnimationDocumentCodec.fromJson(GSON.toJson(jsonConfig));
                    if (!decoded.success()) {
                        LOGGER.warning("Rejected registry config " + category + "/" + modelId
                                + ": " + decoded.message());
                        return null;
                    }
                    UnifiedModelConfig config = decoded.value();
                    if (loggedConfigLoads.add(cacheKey)) {
                        LOGGER.info("\u2705 Loaded config: " + category + "/" + modelId + " from ModelConfigurationRegistry");
                    }
                    instance.loadPartTexturesIntoCache(config);
                    loadedConfigCache.put(cacheKey, config);
                    return config;
                }
            } catch (Exception e) {
                LOGGER.log(java.util.logging.Level.FINE, "Failed to load from ModelConfigurationRegistry: " + e.getMessage());
            }
            
            // Config not found - warn only once per key
            if (loggedConfigLoads.add("NOTFOUND:" + cacheKey)) {
                LOGGER.warning("Config file not found: " + modelId + " in " + category);
            }
            return null;
        }

        // A declared id that is tombstoned, or whose selected file has gone, returns null without
        // logging. Nothing is cached, so the next call checks the storage again.
        if (canonical.deleted() || canonical.path() == null
                || !Files.exists(canonical.path())) {
            return null;
        }
        // The canonical file is decoded and, on success, logged once with the store it came from,
        // registered with TextureBindingManager and cached.
        LoadResult<UnifiedModelConfig> decoded = readConfigFile(canonical.path());
        if (!decoded.success()) {
            LOGGER.warning("Rejected canonical config " + canonical.path() + ": " + decoded.message());
            return null;
        }
        UnifiedModelConfig config = decoded.value();
        if (loggedConfigLoads.add(cacheKey)) {
            LOGGER.info("Loaded canonical config: " + cacheKey + " from " + canonical.store());
        }
        instance.loadPartTexturesIntoCache(config);
        loadedConfigCache.put(cacheKey, config);
        return config;
    }
    
    /**
     * LAZY LOAD: Clear lazy-load cache (call when config files are modified externally)
     */
    public static void clearConfigCache() {
        // Empties only the static caches. The per-type instance caches and the registry are kept,
        // so loadModelConfig and getConfigByCategory may still return earlier objects.
        loadedConfigCache.clear();
        loggedConfigLoads.clear();
        invalidateListedModelsCache();
        LOGGER.info("Config cache cleared");
    }
    
    /**
     * Static convenience method: Save config directly
     */
    public static void saveConfig(String category, String modelId, UnifiedModelConfig config) {
        SaveResult result = saveConfigResult(category, modelId, config);
        // Failures are only logged; callers that need the reason use saveConfigResult.
        if (!result.success()) {
            LOGGER.log(java.util.logging.Level.WARNING,
                    "Failed to save config " + category + "/" + modelId + ": " + result.message(),
                    result.cause());
        }
    }

    /** Static wrapper returning the canonical save result. */
    public static SaveResult saveConfigResult(String category, String modelId, UnifiedModelConfig config) {
        getInstance();
        // Null or blank arguments fail before any I/O or storage lookup.
        if (category == null || category.isBlank() || modelId == null || modelId.isBlank() || config == null) {
            return SaveResult.failure("category, model id and config are required", null, null);
        }
        // Ids containing "__bind" anywhere are refused, matching bootstrap loading, which treats
        // __bind files as texture bindings rather than models.
        if (modelId.contains("__bind")) {
            return SaveResult.failure("texture binding ids are not model configs", null, null);
        }
        Path configPath = null;
        try {
            CanonicalConfigStorage.Paths paths = getStoragePaths(category, modelId);
            // The store is chosen from the config's imported flag or an "import_" prefix on the
            // modelId argument. That argument, not the config's own id, is used for the storage
            // paths and the cache key.
            CanonicalConfigStorage.Store store =
                    config.isImportedModel() || modelId.startsWith("import_")
                    ? CanonicalConfigStorage.Store.IMPORTED
                    : CanonicalConfigStorage.Store.MODELS;
            if (config.isImportedModel() || modelId.startsWith("import_")) {
                String safeModelName = sanitizeFileName(modelId);
                configPath = FMLPaths.CONFIGDIR.get()
                    .resolve("objanim")
                    .resolve("imported")
                    .resolve(category)
                    .resolve(safeModelName + ".json");
            } else {
                configPath = getModelJsonPath(category, modelId);
            }
            configPath = paths.forStore(store);
            // As in saveModelConfigResult, the published and cached object is the snapshot with
            // version 2.
            UnifiedModelConfig snapshot = AnimationDocumentCodec.deepCopy(config);
            snapshot.setVersion(2);
            CanonicalConfigStorage.PublishResult published =
                    CanonicalConfigStorage.publish(paths, store, snapshot);
            SaveResult result = published.result();
            // Unlike saveModelConfigResult, this path adds no registry entry; the caches, the
            // listing cache and the renderer are updated in the same way.
            if (result.success()) {
                logInactiveCleanup(category, modelId, published);

                UnifiedModelConfig committed = snapshot;
                instance.updateCache(committed);
                loadedConfigCache.put(category + "/" + modelId, committed);
                invalidateListedModelsCache();
                LOGGER.info("Config saved: " + category + "/" + modelId + " to " + configPath);
                notifyAnimationPublication();
            }
            return result;
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to save config: " + exception.getMessage(),
                    configPath, exception);
        }
    }
    
    // ==========================================
    // MODEL CONFIGURATION MANAGEMENT
    // ==========================================
    
    /**
     * Get model path from config
     */
    public static String getModelPath(JsonObject config) {
        // A missing key gives "", the same value the skeleton uses.
        return config.has("modelPath") ? config.get("modelPath").getAsString() : "";
    }
    
    /**
     * Set model path in config
     */
    public static void setModelPath(JsonObject config, String path) {
        config.addProperty("modelPath", path);
    }
    
    /**
     * Get scope from config (single or all)
     */
    public static String getScope(JsonObject config) {
        // A missing scope gives "single", matching the skeleton's default.
        return config.has("scope") ? config.get("scope").getAsString() : "single";
    }
    
    /**
     * Set scope in config
     */
    public static void setScope(JsonObject config, String scope) {
        config.addProperty("scope", scope);
    }
    
    /**
     * Get keyframe animations from config
     */
    public static JsonObject getKeyframeAnimations(JsonObject config) {
        // When the key is present, the nested object itself is returned, so edits to it change the
        // config. When it is absent, a new detached object is returned, and edits to it are lost
        // unless passed back through setKeyframeAnimations. The same rule holds for the other
        // section getters below.
        return config.has("keyframeAnimations") 
            ? config.getAsJsonObject("keyframeAnimations") 
            : new JsonObject();
    }
    
    /**
     * Set keyframe animations in config
     */
    public static void setKeyframeAnimations(JsonObject config, JsonObject keyframes) {
        // add replaces any existing value under the key.
        config.add("keyframeAnimations", keyframes);
    }
    
    /**
     * Get part animations from config
     */
    public static JsonObject getPartAnimations(JsonObject config) {
        // Same live-or-detached result as getKeyframeAnimations.
        return config.has("partAnimations") 
            ? config.getAsJsonObject("partAnimations") 
            : new JsonObject();
    }
    
    /**
     * Set part animations in config
     */
    public static void setPartAnimations(JsonObject config, JsonObject partAnims) {
        config.add("partAnimations", partAnims);
    }
    
    /**
     * Get part textures from config
     */
    public static JsonObject getPartTextures(JsonObject config) {
        // Same live-or-detached result as getKeyframeAnimations; the values here are the raw
        // partTextures section.
        return config.has("partTextures") 
            ? config.getAsJsonObject("partTextures") 
            : new JsonObject();
    }
    
    /**
     * Set part textures in config
     */
    public static void setPartTextures(JsonObject config, JsonObject textures) {
        config.add("partTextures", textures);
    }
    
    /**
     * Get behavior from config
     */
    public static JsonObject getBehavior(JsonObject config) {
        // Same live-or-detached result; this reads only the camelCase "behavior" section, not
        // behavior_config.
        return config.has("behavior") 
            ? config.getAsJsonObject("behavior") 
            : new JsonObject();
    }
    
    /**
     * Set behavior in config
     * Also converts to behavior_config format
     */
    public static void setBehavior(JsonObject config, JsonObject behavior) {
        // Save BLOCK 3 format (original)
        config.add("behavior", behavior);
        
        // Convert BLOCK 3 -> behavior_config format
        JsonObject behaviorConfig = new JsonObject();
        // preserve_vanilla_behaviors is always written as true, and the priority and tick-interval
        // values below are fixed constants that do not come from the source.
        behaviorConfig.addProperty("preserve_vanilla_behaviors", true);
        
        // Map BLOCK 3 behavior -> behavior_config
        if (behavior.has("canDrink")) {
            // Each mapped value is copied only when its camelCase source key exists, so an absent
            // key leaves the snake_case key absent as well.
            behaviorConfig.addProperty("can_drink", behavior.get("canDrink").getAsBoolean());
        }
        if (behavior.has("drinkActivity")) {
            behaviorConfig.addProperty("drink_activity", behavior.get("drinkActivity").getAsString());
        }
        // The drink priority 0.5 and interval 20 are written even when canDrink is absent.
        behaviorConfig.addProperty("drink_priority", 0.5f);
        behaviorConfig.addProperty("drink_tick_interval", 20);
        
        if (behavior.has("sleepAtNight")) {
            behaviorConfig.addProperty("sleep_at_night", behavior.get("sleepAtNight").getAsBoolean());
        }
        if (behavior.has("sleepActivity")) {
            behaviorConfig.addProperty("sleep_activity", behavior.get("sleepActivity").getAsString());
        }
        // The sleep priority 0.8 and interval 20 are likewise always written.
        behaviorConfig.addProperty("sleep_priority", 0.8f);
        behaviorConfig.addProperty("sleep_tick_interval", 20);
        
        if (behavior.has("canEat")) {
            behaviorConfig.addProperty("can_eat", behavior.get("canEat").getAsBoolean());
        }
        if (behavior.has("eatActivity")) {
            behaviorConfig.addProperty("eat_activity", behavior.get("eatActivity").getAsString());
        }
        
        if (behavior.has("canLie")) {
            behaviorConfig.addProperty("can_lie", behavior.get("canLie").getAsBoolean());
        }
        if (behavior.has("lieActivity")) {
            behaviorConfig.addProperty("lie_activity", behavior.get("lieActivity").getAsString());
        }
        
        // Emotion behavior
        behaviorConfig.addProperty("emotion_behavior_enabled", false);
        // Emotion settings are fixed: disabled, an empty activity list, priority 0.3 and interval
        // 1.
        behaviorConfig.add("emotion_activities", new JsonArray());
        behaviorConfig.addProperty("emotion_priority", 0.3f);
        behaviorConfig.addProperty("emotion_tick_interval", 1);
        
        // Hunger/thirst settings are only added when present in the source behavior
        if (behavior.has("hungerEnabled")) {
            behaviorConfig.addProperty("hunger_enabled", behavior.get("hungerEnabled").getAsBoolean());
        }
        if (behavior.has("hungerDepleteSeconds")) {
            behaviorConfig.addProperty("hunger_deplete_seconds", behavior.get("hungerDepleteSeconds").getAsInt());
        }
        if (behavior.has("thirstEnabled")) {
            behaviorConfig.addProperty("thirst_enabled", behavior.get("thirstEnabled").getAsBoolean());
        }
        if (behavior.has("thirstDepleteSeconds")) {
            behaviorConfig.addProperty("thirst_deplete_seconds", behavior.get("thirstDepleteSeconds").getAsInt());
        }
        if (behavior.has("killOnDeplete")) {
            behaviorConfig.addProperty("kill_on_deplete", behavior.get("killOnDeplete").getAsBoolean());
        }
        // search_radius is always present, either from the source or as 8.0. Example: a behavior
        // of {"canEat":true} gives can_eat true and search_radius 8.0, plus the fixed drink, sleep
        // and emotion fields.
        if (behavior.has("searchRadius")) {
            behaviorConfig.addProperty("search_radius", behavior.get("searchRadius").getAsFloat());
        } else {
            behaviorConfig.addProperty("search_radius", 8.0f);
        }
        
        // The derived object replaces any earlier behavior_config, so the two keys match only when
        // behavior is written through this method.
        config.add("behavior_config", behaviorConfig);
        
        // hasModBehavior only chooses the word in the log line; it is true when any of canEat,
        // canDrink, sleepAtNight or canLie is true.
        boolean hasModBehavior = (behavior.has("canEat") && behavior.get("canEat").getAsBoolean()) ||
                                 (behavior.has("canDrink") && behavior.get("canDrink").getAsBoolean()) ||
                                 (behavior.has("sleepAtNight") && behavior.get("sleepAtNight").getAsBoolean()) ||
                                 (behavior.has("canLie") && behavior.get("canLie").getAsBoolean());
        LOGGER.info("\u2705 Converted behavior config: " + (hasModBehavior ? "mod_behavior" : "vanilla"));
    }
    
    /**
     * Get sounds from config
     */
    public static JsonObject getSounds(JsonObject config) {
        // Same live-or-detached result as the other section getters.
        return config.has("sounds") 
            ? config.getAsJsonObject("sounds") 
            : new JsonObject();
    }
    
    /**
     * Set sounds in config
     */
    public static void setSounds(JsonObject config, JsonObject sounds) {
        config.add("sounds", sounds);
    }
    
    // ==========================================
    // APPLY MODES (Single vs All)
    // ==========================================
    
    /**
     * Apply config to a single model only
     */
    public static void applySingleModel(String category, String modelName, JsonObject config) throws IOException {
        // Follows saveModel's rules, including the silent refusal of import_ names.
        saveModel(category, modelName, config);
        LOGGER.info("Applied config to single model: " + modelName);
    }
    
    /**
     * Apply config to ALL models in a category
     * WARNING: This will override all existing configs
     */
    public static void applyToAllModels(String category, JsonObject sourceConfig) throws IOException {
        initializeDirs();
        // Only files in models/<category> are visited, so models that exist only in the imported
        // folder are not reached. A missing folder returns without logging.
        Path categoryDir = getCategoryDir(category);
        if (!Files.exists(categoryDir)) return;
        
        try (Stream<Path> stream = Files.list(categoryDir)) {
        stream
            .filter(p -> p.toString().endsWith(".json"))
            .forEach(p -> {
                try {
                    // Each config is read through loadModel, which may return the canonical or
                    // imported copy instead of this file, and gives the empty skeleton when
                    // nothing is found.
                    String modelName = p.getFileName().toString().replace(".json", "");
                    JsonObject config = loadModel(category, modelName);
                    
                    // Merge source config (don't override modelPath)
                    if (sourceConfig.has("keyframeAnimations")) {
                        // Only the five sections checked here are replaced. modelPath and scope of
                        // each target are kept, and a section missing from sourceConfig leaves the
                        // target's section untouched.
                        config.add("keyframeAnimations", sourceConfig.get("keyframeAnimations"));
                    }
                    if (sourceConfig.has("partAnimations")) {
                        config.add("partAnimations", sourceConfig.get("partAnimations"));
                    }
                    if (sourceConfig.has("partTextures")) {
                        config.add("partTextures", sourceConfig.get("partTextures"));
                    }
                    if (sourceConfig.has("behavior")) {
                        config.add("behavior", sourceConfig.get("behavior"));
                    }
                    if (sourceConfig.has("sounds")) {
                        config.add("sounds", sourceConfig.get("sounds"));
                    }
                    
                    // saveModel skips import_ names. An IOException for one file is logged and the
                    // loop goes on, while an unchecked exception such as a JSON parse error stops
                    // the stream and reaches the caller.
                    saveModel(category, modelName, config);
                } catch (IOException e) {
                    LOGGER.warning("Failed to apply to model: " + p.getFileName() + " - " + e.getMessage());
                }
            });
        }
        
        LOGGER.info("Applied config to all models in category: " + category);
    }
    
    /**
     * Apply model config using UnifiedModelConfig
     */
    public ApplyToAllManager.ApplyResult applyModelConfig(String modelId, UnifiedModelConfig.ModelType type,
                                         JsonObject editorData, boolean applyToAll) {
        // Any exception, including the IllegalArgumentException raised for a rejected editor
        // animation payload, is turned into a failed ApplyResult with its message.
        try {
            // Create UnifiedModelConfig from editor data
            UnifiedModelConfig config = createConfigFromEditorData(modelId, type, editorData);
            
            if (applyToAll) {
                return applyToAllOfType(config);
            } else {
                boolean saved = saveModelConfig(config);
                if (saved) {
                    return new ApplyToAllManager.ApplyResult(true, "Model config saved: " + modelId);
                } else {
                    return new ApplyToAllManager.ApplyResult(false, "Failed to save model config: " + modelId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Error applying model config", e);
            return new ApplyToAllManager.ApplyResult(false, "Error: " + e.getMessage());
        }
    }
    
    /**
     * The template is applied to every config already in its type's cache. The template's own id
     * is written only when that cache is empty.
     */
    private ApplyToAllManager.ApplyResult applyToAllOfType(UnifiedModelConfig templateConfig) {
        List<String> appliedModels = new ArrayList<>();
        
        // Get all models of this type
        Map<String, UnifiedModelConfig> targetConfigs = getCacheForType(templateConfig.getModelType());
        
        // An unknown type gets a fresh empty map from getCacheForType and so takes this branch.
        if (targetConfigs.isEmpty()) {
            // Cache is empty, just save this config directly
            LOGGER.info("Cache is empty for type " + templateConfig.getModelType() + ", saving template config directly");
            if (saveModelConfig(templateConfig)) {
                appliedModels.add(templateConfig.getModelId());
                return new ApplyToAllManager.ApplyResult(true, "Created new config for " + templateConfig.getModelId(), appliedModels);
            } else {
                return new ApplyToAllManager.ApplyResult(false, "Failed to save config for " + templateConfig.getModelId());
            }
        }
        
        // Apply to all existing configs of this type
        for (Map.Entry<String, UnifiedModelConfig> entry : targetConfigs.entrySet()) {
            // saveModelConfig puts the committed snapshot back into this same map during
            // iteration; ConcurrentHashMap allows that without a ConcurrentModificationException.
            UnifiedModelConfig targetConfig = entry.getValue();
            copyConfigData(templateConfig, targetConfig);
            
            if (saveModelConfig(targetConfig)) {
                appliedModels.add(targetConfig.getModelId());
            }
        }
        
        // success is true in this branch; the count and appliedModels cover only ids whose save
        // returned true.
        return new ApplyToAllManager.ApplyResult(true, "Applied to " + appliedModels.size() + " models", appliedModels);
    }

    /**
     * Per-category listing cache holding immutable lists; it is cleared by every save, delete,
     * bootstrap file deletion and clearConfigCache.
     */
    private static final Map<String, List<String>> listedModelsCache = new ConcurrentHashMap<>();

    /**
     * List all models in a category
     */
    public static List<String> listModels(String category) {
        List<String> cached = listedModelsCache.get(category);
        // A hit is copied into a new ArrayList so that callers may change the result without
        // altering the cached list.
        if (cached != null) return new ArrayList<>(cached);

        List<String> models = new ArrayList<>();
        Path categoryDir = getCategoryDir(category);

        // 1. Add models from config/objanim/models/<category>/
        if (Files.exists(categoryDir) && Files.isDirectory(categoryDir)) {
            try (Stream<Path> stream = Files.list(categoryDir)) {
                stream
                    .filter(p -> p.toString().endsWith(".json"))
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        // Removes the five characters of ".json"; for example "cat.json" gives
                        // "cat".
                        models.add(name.substring(0, name.length() - 5));
                    });
            } catch (IOException e) {
                LOGGER.log(java.util.logging.Level.WARNING, "Failed to list models in category: " + category, e);
            }
        }

        // 2. Add imported models from config/objanim/imported/<category>/
        try {
            Path importedCategoryDir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("imported").resolve(category);
            if (Files.exists(importedCategoryDir) && Files.isDirectory(importedCategoryDir)) {
                try (Stream<Path> stream = Files.list(importedCategoryDir)) {
                    stream
                        .filter(p -> p.toString().endsWith(".json"))
                        .forEach(p -> {
                            String name = p.getFileName().toString();
                            String importedModelId = name.substring(0, name.length() - 5);
                            // The contains check keeps names unique across the three sources, with
                            // models/ names first, then imported, then registry-only ids.
                            if (!models.contains(importedModelId)) {
                                models.add(importedModelId);
                            }
                        });
                }
                LOGGER.fine("[ConfigManager] \u2705 Added imported models from imported/" + category);
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.FINE, "Failed to list imported models: " + e.getMessage());
        }

        // 3. Add models from ModelConfigurationRegistry
        try {
            // ModelConfigurationRegistry can add ids that have no file at all.
            Map<String, JsonObject> categoryConfigs = com.draritix.objanim.common.ModelConfigurationRegistry.getCategoryConfigs(category);
            if (categoryConfigs != null) {
                for (String modelId : categoryConfigs.keySet()) {
                    if (!models.contains(modelId)) {
                        models.add(modelId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.FINE, "Failed to get models from ModelConfigurationRegistry: " + e.getMessage());
        }

        // Final filter: ids whose canonical state is invalid or tombstoned are dropped, as are ids
        // declared in storage whose selected file is not a regular file. Ids with no declaration
        // stay, so legacy and registry-only entries survive.
        models.removeIf(modelId -> {
            CanonicalConfigStorage.Selection selection = CanonicalConfigStorage.select(
                    getStoragePaths(category, modelId));
            return !selection.valid() || selection.deleted()
                    || selection.declared() && (selection.path() == null
                    || !Files.isRegularFile(selection.path()));
        });

        // String.compareTo sorts by character code, so the order is case-sensitive with uppercase
        // names before lowercase ones.
        models.sort(String::compareTo);
        // The cache stores an immutable copy made by List.copyOf; the list returned to the caller
        // is a separate, modifiable list.
        listedModelsCache.put(category, List.copyOf(models));
        return models;
    }
    
    /**
     * Get list of models in a category
     */
    public static List<String> getModelsInCategory(String category) throws IOException {
        // A further copy, so each call returns its own list.
        return new ArrayList<>(listModels(category));
    }
    
    /**
     * Check if config exists for a model
     */
    public static boolean configExists(String category, String modelId) {
        if (category == null || modelId == null) return false;
        CanonicalConfigStorage.Selection selection = CanonicalConfigStorage.select(
                getStoragePaths(category, modelId));
        // True only for a valid, non-tombstoned selection whose path is an existing regular file.
        return selection.valid() && !selection.deleted() && selection.path() != null
                && Files.isRegularFile(selection.path());
    }


    /** Whether any split-store record or marker exists for the id, including tombstones. */
    public static boolean hasConfigStorageRecord(String category, String modelId) {
        if (category == null || category.isBlank() || modelId == null || modelId.isBlank()) {
            return false;
        }
        CanonicalConfigStorage.Paths paths = getStoragePaths(category, modelId);
        // Unlike configExists, this only checks whether any of the three paths exists, with no
        // selection or validity check, so it can be true where configExists is false.
        return Files.exists(paths.models()) || Files.exists(paths.imported())
                || Files.exists(paths.marker());
    }
    
    /**
     * Check if model config exists (alias for configExists)
     */
    public static boolean modelExists(String category, String modelName) {
        return configExists(category, modelName);
    }
    
    /**
     * Delete model config (void variant of deleteConfig)
     */
    public static void deleteModel(String category, String modelName) throws IOException {
        // deleteConfig's boolean result is discarded.
        deleteConfig(category, modelName);
    }
    
    /**
     * Delete model config and update caches
     */
    public static boolean deleteConfig(String category, String modelName) throws IOException {
        // Null arguments return false without touching disk.
        if (category == null || modelName == null) return false;
        CanonicalConfigStorage.DeleteResult result = CanonicalConfigStorage.delete(
                getStoragePaths(category, modelName));
        // The in-memory cleanup runs whenever a tombstone was published, even if the delete as a
        // whole reports failure; the exception is raised only after the caches, the registry entry
        // and the ModelConfigurationRegistry entry have been cleared.
        if (result.tombstonePublished()) {
            loadedConfigCache.remove(category + "/" + modelName);
            loggedConfigLoads.remove(category + "/" + modelName);
            loggedConfigLoads.remove("NOTFOUND:" + category + "/" + modelName);

            // instance may still be null if no manager has been created yet; the static caches are
            // cleared either way. The registry entry is removed by name in memory only, and
            // registry.json is not rewritten here.
            if (instance != null) instance.removeFromInstanceCache(category, modelName);
            if (instance != null && instance.registryConfig != null) instance.registryConfig.removeModelEntry(modelName);

            com.draritix.objanim.common.ModelConfigurationRegistry.unregisterModelConfig(category, modelName);
            invalidateListedModelsCache();
            LOGGER.info("Deleted/tombstoned model config: " + category + "/" + modelName);
            notifyAnimationPublication();
        }
        // A successful delete that published no tombstone returns false.
        if (!result.success()) throw new IOException(result.message(), result.cause());
        return result.tombstonePublished();
    }
    
    /**
     * Bootstrap load all existing configs from disk
     * Loads configs from the models/ and imported/ folders
     */
    public void bootstrapLoadAllConfigs() {
        LOGGER.info("Starting bootstrap loading of all model configs...");
        
        try {
            // Load configs from each category
            loadCategoryConfigs("blocks");
            loadCategoryConfigs("items");
            loadCategoryConfigs("entities");
            loadCategoryConfigs("players");
            
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Error loading configs during bootstrap", e);
        }
        
        // The sizes are those of the whole type caches, so they include configs cached earlier,
        // such as those added by registry population in the constructor.
        LOGGER.info("Bootstrap loading completed. Loaded: " + 
                   blockConfigs.size() + " blocks, " + 
                   itemConfigs.size() + " items, " + 
                   entityConfigs.size() + " entities, " + 
                   steveConfigs.size() + " players");
    }
    
    /**
     * Load all configs for a specific category
     */
    private void loadCategoryConfigs(String category) {
        try {
            Path categoryDir = getCategoryDir(category);
            Path importedCategoryDir = getConfigDir().resolve("imported").resolve(category);
            // Both the models and the imported folders are read; the category is skipped only when
            // neither folder exists.
            if (!Files.isDirectory(categoryDir) && !Files.isDirectory(importedCategoryDir)) {
                LOGGER.info("Category directories not found: " + category);
                return;
            }

            List<Path> jsonFiles = new ArrayList<>();
            if (Files.isDirectory(categoryDir)) {
                try (Stream<Path> stream = Files.list(categoryDir)) {
                    // Only models/ has the animation_data.json exclusion; every json file in the
                    // imported folder is listed.
                    stream
                        .filter(p -> p.toString().endsWith(".json"))
                        // Exclude animation_data.json - this is animation metadata, not model config
                        .filter(p -> !p.getFileName().toString().equals("animation_data.json"))
                        .forEach(jsonFiles::add);
                }
            }
            if (Files.isDirectory(importedCategoryDir)) {
                try (Stream<Path> stream = Files.list(importedCategoryDir)) {
                    stream.filter(path -> path.toString().endsWith(".json")).forEach(jsonFiles::add);
                }
            }
            
            LOGGER.info("Loading " + jsonFiles.size() + " configs from category: " + category);
            
            for (Path jsonFile : jsonFiles) {
                try {
                    String modelName = jsonFile.getFileName().toString().replace(".json", "");
                    CanonicalConfigStorage.Selection selection = CanonicalConfigStorage.select(
                            getStoragePaths(category, modelName));
                    // Same rule as registry population: the file must be the copy that canonical
                    // storage selects for its id, and tombstoned or invalid ids are skipped.
                    if (!selection.valid() || selection.deleted() || selection.path() == null
                            || !selection.path().toAbsolutePath().normalize()
                            .equals(jsonFile.toAbsolutePath().normalize())) {
                        continue;
                    }
                    
                    // Skip invalid config files (texture bindings whose name starts with __bind)
                    if (modelName.startsWith("__bind")) {
                        // This runs only after the selection check, so a __bind file is deleted
                        // only when storage selects it. The deletion goes straight to the file
                        // system, not through canonical storage, and clears the listing cache.
                        LOGGER.warning("\u26a0\ufe0f Skipping invalid config file: " + modelName + " (texture binding, not a model)");
                        // Try to remove the invalid file
                        try {
                            Files.delete(jsonFile);
                            invalidateListedModelsCache();
                            LOGGER.info("\ud83d\uddd1\ufe0f Deleted invalid config: " + jsonFile.getFileName());
                        } catch (Exception deleteEx) {
                            LOGGER.fine("Could not delete invalid config: " + deleteEx.getMessage());
                        }
                        continue;
                    }
                    
                    LoadResult<UnifiedModelConfig> decoded = readConfigFile(jsonFile);
                    if (!decoded.success()) {
                        LOGGER.warning("Rejected bootstrap config " + jsonFile.getFileName()
                                + ": " + decoded.message());
                        continue;
                    }
                    UnifiedModelConfig config = decoded.value();
                    // The folder sets the type, and a blank id falls back to the file name. Unlike
                    // registry population, the config's separate id field is not consulted.
                    config.setModelType(mapCategoryToType(category));
                    if (config.getModelId() == null || config.getModelId().isBlank()) {
                        config.setModelId(modelName);
                    }
                    // Validation runs after the type and id have been filled in, so a config is
                    // rejected if the derived values fail the checks.
                    AnimationValidation.Result finalValidation =
                            AnimationValidation.validateConfig(config, false);
                    if (!finalValidation.valid()) {
                        LOGGER.warning("Rejected derived bootstrap config " + jsonFile.getFileName()
                                + ": " + finalValidation.message());
                        continue;
                    }

                    // Textures are registered before caching. Unlike registry population, this
                    // replaces any existing entry in the type cache. The lazy-load key uses the
                    // file name, not the resolved modelId.
                    loadPartTexturesIntoCache(config);
                    updateCache(config);
                    loadedConfigCache.put(category + "/" + modelName, config);
                    LOGGER.fine("Loaded from disk: " + category + "/" + modelName);
                    
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.WARNING, "Failed to load config: " + jsonFile.getFileName(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Failed to load category configs: " + category, e);
        }
    }
    
    /**
     * Map category string to ModelType enum
     */
    private UnifiedModelConfig.ModelType mapCategoryToType(String category) {
        // Case-insensitive; any unknown category maps to ENTITY.
        switch (category.toLowerCase()) {
            case "blocks": return UnifiedModelConfig.ModelType.BLOCK;
            case "items": return UnifiedModelConfig.ModelType.ITEM;
            case "entities": return UnifiedModelConfig.ModelType.ENTITY;
            case "players": return UnifiedModelConfig.ModelType.STEVE;
            default: return UnifiedModelConfig.ModelType.ENTITY;
        }
    }
    
    // ==========================================
    // HELPER METHODS
    // ==========================================
    
    /**
     * Update in-memory cache with config
     */
    private void updateCache(UnifiedModelConfig config) {
        // Configs without an id or type are ignored and so never cached; a type not listed in the
        // switch is not cached either.
        if (config == null || config.getModelId() == null || config.getModelType() == null) {
            return;
        }
        
        switch (config.getModelType()) {
            case BLOCK:
                blockConfigs.put(config.getModelId(), config);
                break;
            case ITEM:
                itemConfigs.put(config.getModelId(), config);
                break;
            case ENTITY:
                entityConfigs.put(config.getModelId(), config);
                break;
            case STEVE:
                steveConfigs.put(config.getModelId(), config);
                break;
        }
    }
    
    /**
     * Remove config from instance cache by category and model name
     */
    private void removeFromInstanceCache(String category, String modelId) {
        // Category names are case-sensitive here, unlike mapCategoryToType; an unknown name does
        // nothing.
        switch (category) {
            case "blocks":
                blockConfigs.remove(modelId);
                break;
            case "items":
                itemConfigs.remove(modelId);
                break;
            case "entities":
                entityConfigs.remove(modelId);
                break;
            case "players":
                steveConfigs.remove(modelId);
                break;
        }
    }
    
    /**
     * Get config from in-memory cache
     */
    private UnifiedModelConfig getFromCache(String modelId, UnifiedModelConfig.ModelType type) {
        // Unknown types give null. A null type throws NullPointerException from the switch.
        switch (type) {
            case BLOCK:
                return blockConfigs.get(modelId);
            case ITEM:
                return itemConfigs.get(modelId);
            case ENTITY:
                return entityConfigs.get(modelId);
            case STEVE:
                return steveConfigs.get(modelId);
            default:
                return null;
        }
    }
    
    /**
     * Get cache map for specific model type
     */
    private Map<String, UnifiedModelConfig> getCacheForType(UnifiedModelConfig.ModelType type) {
        // Unknown types get a new throwaway HashMap, so anything written to it is lost and it
        // always reads as empty.
        switch (type) {
            case BLOCK:
                return blockConfigs;
            case ITEM:
                return itemConfigs;
            case ENTITY:
                return entityConfigs;
            case STEVE:
                return steveConfigs;
            default:
                return new HashMap<>();
        }
    }
    
    /**
     * Update registry entry for model
     */
    private void updateRegistry(UnifiedModelConfig config) {
        // The registry is updated in memory only. The stored registry path is used as it is,
        // without the underscore-to-colon derivation done during population.
        if (registryConfig == null) return;
        String modelType = config.getModelType().getKey();
        registryConfig.addModelEntry(config.getModelId(), config.getRegistryPath(), modelType,
                                     config.getThumbnailPath(), config.getModelPath());
    }
    
    /**
     * Get category string from model type
     */
    private static String getCategoryFromType(UnifiedModelConfig.ModelType type) {
        // Unknown types fall back to "entities", mirroring mapCategoryToType.
        switch (type) {
            case BLOCK:
                return "blocks";
            case ITEM:
                return "items";
            case ENTITY:
                return "entities";
            case STEVE:
                return "players";
            default:
                return "entities";
        }
    }
    
    /**
     * Sanitize file name (remove special characters)
     */
    static String sanitizeFileName(String name) {
        // Every character outside ASCII letters, digits, underscore and hyphen becomes one
        // underscore. "minecraft:zombie" gives "minecraft_zombie" and "my.model v2" gives
        // "my_model_v2". Different names can map to the same file, for example "a:b" and "a.b"
        // both give "a_b". A null name throws NullPointerException.
        return name.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    private static LoadResult<UnifiedModelConfig> readConfigFile(Path path) {
        // An I/O error becomes a failed LoadResult naming the path, so callers handle read and
        // decode failures alike. Only IOException is caught here.
        try {
            return AnimationDocumentCodec.fromJson(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            return LoadResult.failure("I/O error reading " + path + ": " + exception.getMessage(), exception);
        }
    }
    
    /**
     * Create UnifiedModelConfig from editor data
     */
    public UnifiedModelConfig createConfigFromEditorData(String modelId, UnifiedModelConfig.ModelType type, JsonObject editorData) {
        // The id and type come from the arguments and are set before anything is read from
        // editorData.
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelId(modelId);
        config.setModelType(type);
        
        // Extract model path
        if (editorData.has("modelPath")) {
            config.setModelPath(editorData.get("modelPath").getAsString());
        }
        
        // Extract scope (single or all); only logged
        if (editorData.has("scope")) {
            String scope = editorData.get("scope").getAsString();
            LOGGER.info("Config scope: " + scope + " for " + modelId);
        }
        
        // Extract vanilla model replacement info
        if (editorData.has("replacedVanillaModel")) {
            // When both keys are present, registryPath wins because it is applied second.
            String vanillaModel = editorData.get("replacedVanillaModel").getAsString();
            config.setRegistryPath(vanillaModel);  // Store vanilla model being replaced
            LOGGER.info("Replacing vanilla model: " + vanillaModel + " with " + config.getModelPath());
        }
        
        // Also accept registryPath
        if (editorData.has("registryPath")) {
            config.setRegistryPath(editorData.get("registryPath").getAsString());
        }
        
        // Extract texture config - silently create default if missing
        if (editorData.has("textureConfig")) {
            // Texture precedence is textureConfig, then texture_path, then textureBinding, then a
            // path from generateDefaultTexturePath. JSON nulls in the two string fields are
            // skipped.
            config.setTextureConfig(GSON.fromJson(editorData.get("textureConfig"), UnifiedModelConfig.TextureConfig.class));
        } else if (editorData.has("texture_path") && !editorData.get("texture_path").isJsonNull()) {
            // Fallback to texture_path if provided
            UnifiedModelConfig.TextureConfig texConfig = new UnifiedModelConfig.TextureConfig();
            texConfig.setMainTexture(editorData.get("texture_path").getAsString());
            config.setTextureConfig(texConfig);
        } else if (editorData.has("textureBinding") && !editorData.get("textureBinding").isJsonNull()) {
            // Fallback to textureBinding from editor
            UnifiedModelConfig.TextureConfig texConfig = new UnifiedModelConfig.TextureConfig();
            texConfig.setMainTexture(editorData.get("textureBinding").getAsString());
            config.setTextureConfig(texConfig);
        } else {
            // Generate default texture config from model type and ID
            UnifiedModelConfig.TextureConfig texConfig = new UnifiedModelConfig.TextureConfig();
            String defaultTexture = generateDefaultTexturePath(modelId, type);
            texConfig.setMainTexture(defaultTexture);
            config.setTextureConfig(texConfig);
            LOGGER.info("Created default texture config for " + modelId + ": " + defaultTexture);
        }
        
        // Populate part textures from OBJ model if texture config exists
        if (config.getTextureConfig() != null && config.getModelPath() != null) {
            // When the OBJ yields any part textures, they replace the texture config's
            // part-texture map, including any supplied in textureConfig. Errors are only logged at
            // FINE.
            try {
                Map<String, String> partTextures = extractPartTexturesFromModel(config.getModelPath());
                if (partTextures != null && !partTextures.isEmpty()) {
                    config.getTextureConfig().setPartTextures(partTextures);
                    LOGGER.info("\u2705 Populated " + partTextures.size() + " part textures for " + modelId);
                }
            } catch (Exception e) {
                LOGGER.fine("\u26a0\ufe0f Failed to populate part textures: " + e.getMessage());
            }
        }
        
        // The payload is decoded before the animation and part branches use it; a rejected payload
        // throws IllegalArgumentException, which applyModelConfig turns into a failed result.
        LoadResult<EditorAnimationPayloadCodec.Decoded> editorAnimations =
                EditorAnimationPayloadCodec.read(editorData);
        if (!editorAnimations.success()) {
            throw new IllegalArgumentException(editorAnimations.message(), editorAnimations.cause());
        }

        // Extract animations.
        if (editorData.has("animations")) {
            // Copied into a LinkedHashMap so the decoded order is kept.
            config.setAnimations(new LinkedHashMap<>(editorAnimations.value().animations()));
        } else {
            // Create default idle animation if not provided
            Map<String, UnifiedModelConfig.AnimationData> anims = new HashMap<>();
            // The default is a single idle animation of duration 20, looping at speed 1.0, also
            // set as the default animation.
            UnifiedModelConfig.AnimationData idleAnim = new UnifiedModelConfig.AnimationData();
            idleAnim.setAnimationName("idle");
            idleAnim.setDuration(20);
            idleAnim.setLoopType(UnifiedModelConfig.LoopType.LOOP);
            idleAnim.setSpeed(1.0f);
            anims.put("idle", idleAnim);
            config.setAnimations(anims);
            config.setDefaultAnimation("idle");
            LOGGER.info("Created default idle animation for " + modelId);
        }
        
        // Extract model parts
        Map<String, UnifiedModelConfig.ModelPartConfig> parts = null;
        
        // First try to get from model_parts field
        if (editorData.has("model_parts")) {
            // Parse editor part model payloads through the strict shared canonical codec.
            parts = new LinkedHashMap<>(editorAnimations.value().modelParts());
            // With model_parts present, the decoded parts are used as they are and no OBJ geometry
            // is read.
            LOGGER.info("Loaded " + parts.size() + " model parts from editor data for " + modelId);
        } else {
            // Extract from OBJ model geometry
            parts = extractModelPartsFromOBJ(config.getModelPath());
            // Without model_parts, the OBJ's parts form the base, each with an identity idle
            // animation, or a single body part when the model cannot be read.
            LOGGER.info("Extracted " + parts.size() + " model parts from OBJ for " + modelId);
            
            // If partAnimations is provided, merge them into the extracted parts
            if (editorData.has("partAnimations")) {
                for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry :
                        editorAnimations.value().modelParts().entrySet()) {
                    UnifiedModelConfig.ModelPartConfig authored = entry.getValue();
                    // Authored parts missing from the OBJ are created with an origin pivot. For
                    // existing parts, authored keyframe animations overwrite those with the same
                    // name (an authored idle replaces the generated idle) and the others are kept.
                    UnifiedModelConfig.ModelPartConfig partConfig = parts.computeIfAbsent(
                            entry.getKey(), ignored -> {
                                UnifiedModelConfig.ModelPartConfig created =
                                        new UnifiedModelConfig.ModelPartConfig();
                                created.setPartName(entry.getKey());
                                created.setPivotPoint(new UnifiedModelConfig.PivotPoint(0, 0, 0));
                                return created;
                            });
                    // A part may have no keyframe map yet, so one is created before putAll.
                    if (partConfig.getKeyframeAnimations() == null) {
                        partConfig.setKeyframeAnimations(new LinkedHashMap<>());
                    }
                    if (authored != null && authored.getKeyframeAnimations() != null) {
                        partConfig.getKeyframeAnimations().putAll(authored.getKeyframeAnimations());
                    }
                }
                LOGGER.info("Merged animations from partAnimations into " + parts.size() + " model parts for " + modelId);
            }
        }
        config.setModelParts(parts);
        
        // Extract sound config
        if (editorData.has("soundConfig")) {
            config.setSoundConfig(GSON.fromJson(editorData.get("soundConfig"), UnifiedModelConfig.SoundConfig.class));
        }
        
        // Extract behavior config
        if (editorData.has("behavior_config")) {
            // behavior_config is read in preference to behaviorConfig when both are present.
            config.setBehaviorConfig(GSON.fromJson(editorData.get("behavior_config"), UnifiedModelConfig.BehaviorConfig.class));
        } else if (editorData.has("behaviorConfig")) {
            config.setBehaviorConfig(GSON.fromJson(editorData.get("behaviorConfig"), UnifiedModelConfig.BehaviorConfig.class));
        }
        
        // Auto-assign thumbnail based on model path
        if (config.getThumbnailPath() == null || config.getThumbnailPath().isEmpty()) {
            // The thumbnail is looked up from modelPath; null is returned when modelPath is empty
            // or no matching file exists.
            String thumbnailPath = findThumbnailForModel(config.getModelPath());
            if (thumbnailPath != null) {
                config.setThumbnailPath(thumbnailPath);
                LOGGER.info("\u2705 Auto-assigned thumbnail for " + modelId + ": " + thumbnailPath);
            } else {
                LOGGER.fine("No thumbnail found for model: " + config.getModelPath());
            }
        }
        
        // Set default animation name
        if (config.getDefaultAnimation() == null) {
            // Applies when editor animations were supplied, since only the default-idle branch
            // sets a default animation.
            config.setDefaultAnimation("idle");
        }
        
        // Enable network sync
        config.setNetworkSync(true);
        
        // Editor-built configs carry version 1; both save paths publish a snapshot set to version
        // 2.
        config.setVersion(1);
        
        return config;
    }
    
    /**
     * Generate default texture path for a model based on type and ID
     */
    private String generateDefaultTexturePath(String modelId, UnifiedModelConfig.ModelType type) {
        // Remove minecraft_ or minecraft: prefix from modelId for path construction
        String cleanId = modelId.replace("minecraft_", "").replace("minecraft:", "");
        
        // Both replace calls remove every occurrence, not just a prefix. Examples: ENTITY
        // "minecraft_zombie" gives "minecraft:textures/entity/zombie/zombie.png", and ITEM
        // "minecraft:stick" gives "minecraft:textures/item/stick.png". STEVE ignores the id.
        switch (type) {
            case BLOCK:
                return "minecraft:textures/block/" + cleanId + ".png";
            case ITEM:
                return "minecraft:textures/item/" + cleanId + ".png";
            case ENTITY:
                return "minecraft:textures/entity/" + cleanId + "/" + cleanId + ".png";
            case STEVE:
                return "minecraft:textures/entity/steve.png";
            default:
                return "minecraft:textures/misc/white.png";
        }
    }
    
    /**
     * Find appropriate thumbnail for a model based on its path
     */
    private String findThumbnailForModel(String modelPath) {
        // Returns null before parsing when there is no model path.
        if (modelPath == null || modelPath.isEmpty()) {
            return null;
        }
        
        try {
            // Example: "objanim:models/cat.obj" has namespace objanim and path models/cat.obj,
            // giving the file name "objanim_models_cat.obj.png".
            // "thumbnails/objanim_models_cat.obj.png" is returned only if that file exists in the
            // config thumbnails folder. A parse error is caught, logged at WARNING and gives null.
            ResourceLocation modelLoc = ResourceLocation.parse(modelPath);
            String namespace = modelLoc.getNamespace();
            String path = modelLoc.getPath();
            
            // Convert path separators to underscores
            String thumbnailName = path.replace("/", "_");
            String thumbnailFileName = namespace + "_" + thumbnailName + ".png";
            
            // Check if thumbnail exists in config folder
            Path thumbnailsDir = getConfigDir().resolve("thumbnails");
            Path thumbnailPath = thumbnailsDir.resolve(thumbnailFileName);
            
            if (Files.exists(thumbnailPath)) {
                return "thumbnails/" + thumbnailFileName;
            }
            
            LOGGER.fine("Thumbnail not found: " + thumbnailPath);
            return null;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Error finding thumbnail for model: " + modelPath, e);
            return null;
        }
    }
    
    /**
     * Extract all part names from an OBJ model loaded through OBJLoader
     * and build a default part config with an idle animation for each
     */
    private Map<String, UnifiedModelConfig.ModelPartConfig> extractModelPartsFromOBJ(String modelPath) {
        // An empty model path gives an empty map with no body fallback, whereas a model that fails
        // to load, or an exception, gives a single body part.
        Map<String, UnifiedModelConfig.ModelPartConfig> parts = new HashMap<>();
        
        if (modelPath == null || modelPath.isEmpty()) {
            LOGGER.warning("Cannot extract parts: modelPath is null or empty");
            return parts;
        }
        
        try {
            // Use ResourceLocation.parse() to handle namespace:path format
            ResourceLocation modelLoc = ResourceLocation.parse(modelPath);
            
            // Try to load the OBJ model to extract part names
            com.draritix.objanim.common.OBJModel objModel = 
                com.draritix.objanim.common.OBJLoader.loadWithMTLOrFallback(modelLoc);
            
            if (objModel != null && objModel.getParts() != null) {
                // Extract all part names from the loaded model
                java.util.Set<String> partNames = objModel.getParts();
                
                // Each part is visible, has render order 0 and a pivot at its bounds centre, and
                // gets an idle animation with two identity keyframes at frames 0 and 20 (zero
                // rotation and position, unit scale, linear), matching the duration of the default
                // idle animation.
                for (String partName : partNames) {
                    UnifiedModelConfig.ModelPartConfig partConfig = new UnifiedModelConfig.ModelPartConfig();
                    partConfig.setPartName(partName);
                    partConfig.setVisible(true);
                    partConfig.setRenderOrder(0);
                    
                    // Extract pivot point from part bounds
                    UnifiedModelConfig.PivotPoint pivot = extractPivotPointFromBounds(objModel, partName);
                    partConfig.setPivotPoint(pivot);
                    
                    // Initialize keyframeAnimations map with idle animation by default
                    Map<String, List<UnifiedModelConfig.KeyframeData>> keyframeAnims = new HashMap<>();
                    List<UnifiedModelConfig.KeyframeData> idleKeyframes = new ArrayList<>();
                    
                    // Add default keyframe at frame 0 (neutral position)
                    UnifiedModelConfig.KeyframeData kf0 = new UnifiedModelConfig.KeyframeData();
                    kf0.setFrame(0);
                    kf0.setRotation(new UnifiedModelConfig.Vector3f(0, 0, 0));
                    kf0.setPosition(new UnifiedModelConfig.Vector3f(0, 0, 0));
                    kf0.setScale(new UnifiedModelConfig.Vector3f(1, 1, 1));
                    kf0.setInterpolation(UnifiedModelConfig.InterpolationType.LINEAR);
                    idleKeyframes.add(kf0);
                    
                    // Add default keyframe at frame 20 (end of loop)
                    UnifiedModelConfig.KeyframeData kf20 = new UnifiedModelConfig.KeyframeData();
                    kf20.setFrame(20);
                    kf20.setRotation(new UnifiedModelConfig.Vector3f(0, 0, 0));
                    kf20.setPosition(new UnifiedModelConfig.Vector3f(0, 0, 0));
                    kf20.setScale(new UnifiedModelConfig.Vector3f(1, 1, 1));
                    kf20.setInterpolation(UnifiedModelConfig.InterpolationType.LINEAR);
                    idleKeyframes.add(kf20);
                    
                    keyframeAnims.put("idle", idleKeyframes);
                    partConfig.setKeyframeAnimations(keyframeAnims);
                    
                    parts.put(partName, partConfig);
                }
                
                LOGGER.info("\u2705 Extracted " + parts.size() + " parts from OBJ: " + modelPath);
            } else {
                // Fallback to body if model couldn't be loaded
                LOGGER.warning("\u26a0\ufe0f Could not extract parts from OBJ (model or parts null): " + modelPath);
                // The fallback body part comes from createDefaultPartConfig, with its pivot at the
                // origin.
                parts.put("body", createDefaultPartConfig("body"));
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "\u274c Error extracting parts from OBJ: " + modelPath + " - " + e.getMessage(), e);
            // Fallback to body on error
            parts.put("body", createDefaultPartConfig("body"));
        }
        
        return parts;
    }
    
    /**
     * Extract texture path for a specific part from TextureBindingManager
     * Looks for material-specific bindings or uses the global texture as fallback
     */
    private String extractTexturePathForPart(String modelPath, String partName) {
        if (partName == null || partName.isEmpty()) {
            return null;
        }
        
        try {
            // First try to get material-specific texture for this part
            String userTexture = TextureBindingManager.getForMaterial(modelPath, partName);
            if (userTexture != null && !userTexture.isEmpty()) {
                return userTexture;
            }
            
            // Try to extract material name from part name (format: name|mtl:material)
            if (partName.contains("|mtl:")) {
                String materialName = extractMaterialNameFromPart(partName);
                if (materialName != null && !materialName.isEmpty()) {
                    userTexture = TextureBindingManager.getForMaterial(modelPath, materialName);
                    if (userTexture != null && !userTexture.isEmpty()) {
                        return userTexture;
                    }
                }
            }
            
            // Fallback to global texture
            net.minecraft.resources.ResourceLocation globalTexture = TextureBindingManager.getAsRL(modelPath);
            if (globalTexture != null) {
                return globalTexture.toString();
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.fine("Failed to extract texture path for part '" + partName + "': " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extract material name from part name (format: name|mtl:material)
     */
    private String extractMaterialNameFromPart(String partName) {
        if (partName == null || !partName.contains("|mtl:")) {
            return null;
        }
        
        try {
            int mtlStart = partName.indexOf("|mtl:") + 5;
            int mtlEnd = partName.indexOf("|", mtlStart);
            if (mtlEnd > mtlStart) {
                return partName.substring(mtlStart, mtlEnd);
            }
            return partName.substring(mtlStart);
        } catch (Exception e) {
            LOGGER.fine("Failed to extract material name from part: " + partName);
            return null;
        }
    }
    
    /**
     * Extract pivot point from part bounds for rotation
     * Uses the center of the part's bounding box as the pivot point
     */
    private UnifiedModelConfig.PivotPoint extractPivotPointFromBounds(com.draritix.objanim.common.OBJModel objModel, String partName) {
        if (objModel == null || partName == null) {
            return new UnifiedModelConfig.PivotPoint(0f, 0f, 0f);
        }
        
        try {
            com.draritix.objanim.common.OBJModel.Bounds bounds = objModel.getPartBounds(partName);
            // The pivot is the centre of the bounding box; for example minX -1 and maxX 3 give cx
            // 1. Null or invalid bounds, or an exception, give the origin.
            if (bounds != null && bounds.isValid()) {
                // Calculate center of bounding box as pivot
                float cx = (bounds.minX + bounds.maxX) * 0.5F;
                float cy = (bounds.minY + bounds.maxY) * 0.5F;
                float cz = (bounds.minZ + bounds.maxZ) * 0.5F;
                
                LOGGER.fine("\u2705 Extracted pivot point for part '" + partName + "': (" + cx + ", " + cy + ", " + cz + ")");
                return new UnifiedModelConfig.PivotPoint(cx, cy, cz);
            } else {
                LOGGER.fine("\u26a0\ufe0f No valid bounds for part '" + partName + "', using origin as pivot");
                return new UnifiedModelConfig.PivotPoint(0f, 0f, 0f);
            }
        } catch (Exception e) {
            LOGGER.fine("\u26a0\ufe0f Failed to extract pivot point for part '" + partName + "': " + e.getMessage());
            return new UnifiedModelConfig.PivotPoint(0f, 0f, 0f);
        }
    }
    
    /**
     * Extract part-specific texture paths from an OBJ model
     * Returns a map of part names to their texture paths
     */
    private Map<String, String> extractPartTexturesFromModel(String modelPath) {
        // Returns an empty map when there is no model path, when the OBJ cannot be loaded, or when
        // any unexpected error occurs.
        Map<String, String> partTextures = new HashMap<>();
        
        if (modelPath == null || modelPath.isEmpty()) {
            return partTextures;
        }
        
        try {
            // Load the OBJ model to get part names
            ResourceLocation modelLoc = ResourceLocation.parse(modelPath);
            com.draritix.objanim.common.OBJModel objModel = 
                com.draritix.objanim.common.OBJLoader.loadWithMTLOrFallback(modelLoc);
            
            if (objModel == null || objModel.getParts() == null) {
                LOGGER.fine("\u26a0\ufe0f Could not load OBJ model to extract parts: " + modelPath);
                return partTextures;
            }
            
            Set<String> modelParts = objModel.getParts();
            LOGGER.info("\ud83d\udd0d [TextureExtraction] Extracting textures for " + modelParts.size() + " parts in " + modelPath);
            
            // Get textures from the OBJModelIndex entry for this model
            Map<String, String> jsonTextures = new HashMap<>();
            try {
                com.draritix.objanim.common.OBJModelIndex.Data index = 
                    com.draritix.objanim.common.OBJModelIndex.getIndex();
                // An index entry matches only when its "namespace:objPath" string equals modelPath
                // exactly. The textures of the first match are taken and the search stops.
                if (index != null && index.entries != null) {
                    for (com.draritix.objanim.common.OBJModelIndex.Entry entry : index.entries) {
                        if (entry != null && entry.textures != null) {
                            String entryModelPath = entry.namespace + ":" + entry.objPath;
                            if (modelPath.equals(entryModelPath)) {
                                jsonTextures.putAll(entry.textures);
                                LOGGER.info("\u2705 [TextureExtraction] Found " + entry.textures.size() + " textures in OBJModelIndex for " + modelPath);
                                LOGGER.info("\ud83d\udd0d [TextureExtraction] JSON Textures: " + entry.textures);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.fine("\u26a0\ufe0f [TextureExtraction] Failed to extract textures from OBJModelIndex: " + e.getMessage());
            }
            
            // Get textures from MTL file
            Map<String, String> mtlTextures = new HashMap<>();
            try {
                // The MTL location is built from the OBJ path by replacing ".obj" with ".mtl" in
                // the same namespace, so models/cat.obj gives models/cat.mtl. A failure is logged
                // at FINE and leaves the MTL map empty.
                String mtlPath = modelLoc.getPath().replace(".obj", ".mtl");
                ResourceLocation mtlRl = ResourceLocation.parse(modelLoc.getNamespace() + ":" + mtlPath);
                Map<String, ResourceLocation> mtlMap = 
                    com.draritix.objanim.common.OBJLoader.parseMTLPublic(mtlRl);
                if (mtlMap != null && !mtlMap.isEmpty()) {
                    for (Map.Entry<String, ResourceLocation> entry : mtlMap.entrySet()) {
                        // ResourceLocation values are stored as "namespace:path" strings so that
                        // both sources yield plain strings.
                        mtlTextures.put(entry.getKey(), entry.getValue().toString());
                    }
                    LOGGER.info("\u2705 [TextureExtraction] Found " + mtlTextures.size() + " textures in MTL file for " + modelPath);
                }
            } catch (Exception e) {
                LOGGER.fine("\u26a0\ufe0f [TextureExtraction] Failed to extract textures from MTL: " + e.getMessage());
            }
            
            // Extract texture for each part
            int successCount = 0;
            for (String partName : modelParts) {
                if (partName != null && !partName.isEmpty()) {
                    // Lookup order per part: the index by material, the MTL by material,
                    // TextureBindingManager by material (or by part name when there is none), then
                    // the index and the MTL by the full part name. Example: "lid|mtl:wood" looks
                    // up "wood" in the index, the MTL and the binding manager, then "lid|mtl:wood"
                    // as a key.
                    String texturePath = null;
                    
                    // Extract material name from part name (format: partName|mtl:materialName)
                    String materialName = extractMaterialFromPartName(partName);
                    
                    // Priority 1: Try material-specific texture from JSON
                    if (materialName != null && jsonTextures.containsKey(materialName)) {
                        texturePath = jsonTextures.get(materialName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in JSON for material '" + materialName + "': " + texturePath);
                    }
                    
                    // Priority 2: Try material-specific texture from MTL
                    if (texturePath == null && materialName != null && mtlTextures.containsKey(materialName)) {
                        texturePath = mtlTextures.get(materialName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in MTL for material '" + materialName + "': " + texturePath);
                    }
                    
                    // Priority 3: Try binding manager
                    if (texturePath == null) {
                        texturePath = TextureBindingManager.getForMaterial(modelPath, materialName != null ? materialName : partName);
                        if (texturePath != null) {
                            LOGGER.fine("\u2705 [TextureExtraction] Found texture in TextureBindingManager: " + texturePath);
                        }
                    }
                    
                    // Priority 4: Try part name directly as material
                    if (texturePath == null && jsonTextures.containsKey(partName)) {
                        texturePath = jsonTextures.get(partName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in JSON for part name '" + partName + "': " + texturePath);
                    }
                    
                    if (texturePath == null && mtlTextures.containsKey(partName)) {
                        texturePath = mtlTextures.get(partName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in MTL for part name '" + partName + "': " + texturePath);
                    }
                    
                    // Empty strings count as not found, so that part is left out of the map.
                    if (texturePath != null && !texturePath.isEmpty()) {
                        partTextures.put(partName, texturePath);
                        successCount++;
                    } else {
                        LOGGER.fine("\u26a0\ufe0f [TextureExtraction] No texture found for part: " + partName + " (material: " + materialName + ")");
                    }
                }
            }
            
            LOGGER.info("\u2705 [TextureExtraction] Extracted " + successCount + "/" + modelParts.size() + " part textures (JSON: " + jsonTextures.size() + ", MTL: " + mtlTextures.size() + ")");
            
        } catch (Exception e) {
            LOGGER.fine("Failed to extract part textures from model: " + modelPath + " - " + e.getMessage());
        }
        
        return partTextures;
    }
    
    /**
     * Extract material name from part name (format: partName|mtl:materialName)
     */
    private String extractMaterialFromPartName(String partName) {
        if (partName == null || partName.isEmpty()) {
            return null;
        }
        
        // Format: partName|mtl:materialName
        int mtlStart = partName.indexOf("|mtl:");
        // Examples: "lid|mtl:wood" gives "wood", "lid|mtl:wood|v2" gives "wood", and a name
        // without "|mtl:" gives null.
        if (mtlStart >= 0) {
            int mtlEnd = partName.indexOf("|", mtlStart + 5);
            if (mtlEnd > mtlStart + 5) {
                return partName.substring(mtlStart + 5, mtlEnd);
            }
            return partName.substring(mtlStart + 5);
        }
        
        return null;
    }
    
    /**
     * Create a default part configuration for a given part name
     */
    private UnifiedModelConfig.ModelPartConfig createDefaultPartConfig(String partName) {
        // Same defaults as the parts built from an OBJ, but with the pivot at the origin; used for
        // the body fallback.
        UnifiedModelConfig.ModelPartConfig partConfig = new UnifiedModelConfig.ModelPartConfig();
        partConfig.setPartName(partName);
        partConfig.setVisible(true);
        partConfig.setRenderOrder(0);
        
        // Create default pivot point at the origin
        UnifiedModelConfig.PivotPoint pivot = new UnifiedModelConfig.PivotPoint(0f, 0f, 0f);
        partConfig.setPivotPoint(pivot);
        
        // Initialize keyframeAnimations map with idle animation by default
        Map<String, List<UnifiedModelConfig.KeyframeData>> keyframeAnims = new HashMap<>();
        List<UnifiedModelConfig.KeyframeData> idleKeyframes = new ArrayList<>();
        
        // Add default keyframe at frame 0 (neutral position)
        UnifiedModelConfig.KeyframeData kf0 = new UnifiedModelConfig.KeyframeData();
        kf0.setFrame(0);
        kf0.setRotation(new UnifiedModelConfig.Vector3f(0, 0, 0));
        kf0.setPosition(new UnifiedModelConfig.Vector3f(0, 0, 0));
        kf0.setScale(new UnifiedModelConfig.Vector3f(1, 1, 1));
        kf0.setInterpolation(UnifiedModelConfig.InterpolationType.LINEAR);
        idleKeyframes.add(kf0);
        
        // Add default keyframe at frame 20 (end of loop)
        UnifiedModelConfig.KeyframeData kf20 = new UnifiedModelConfig.KeyframeData();
        kf20.setFrame(20);
        kf20.setRotation(new UnifiedModelConfig.Vector3f(0, 0, 0));
        kf20.setPosition(new UnifiedModelConfig.Vector3f(0, 0, 0));
        kf20.setScale(new UnifiedModelConfig.Vector3f(1, 1, 1));
        kf20.setInterpolation(UnifiedModelConfig.InterpolationType.LINEAR);
        idleKeyframes.add(kf20);
        
        keyframeAnims.put("idle", idleKeyframes);
        partConfig.setKeyframeAnimations(keyframeAnims);
        
        return partConfig;
    }
    
    /**
     * Load part textures into TextureBindingManager cache from config
     */
    private void loadPartTexturesIntoCache(UnifiedModelConfig config) {
        // Bindings are keyed by model path and part name, so a config without a model path is
        // skipped. Load paths call this before returning a config, so TextureBindingManager
        // already holds its part textures when the config is used.
        if (config == null || config.getModelPath() == null) {
            return;
        }
        
        String modelPath = config.getModelPath();
        
        try {
            // Load part textures if available in textureConfig
            if (config.getTextureConfig() != null && config.getTextureConfig().getPartTextures() != null) {
                Map<String, String> partTextures = config.getTextureConfig().getPartTextures();
                
                for (Map.Entry<String, String> entry : partTextures.entrySet()) {
                    String partName = entry.getKey();
                    String texturePath = entry.getValue();
                    
                    // Null or empty paths are skipped; bindings for parts that are not listed are
                    // left as they are.
                    if (texturePath != null && !texturePath.isEmpty()) {
                        // Store the texture binding for this part in the cache
                        TextureBindingManager.setForMaterial(modelPath, partName, texturePath);
                        LOGGER.fine("\u2705 Loaded texture for part '" + partName + "': " + texturePath);
                    }
                }
                
                LOGGER.fine("\u2705 Loaded " + partTextures.size() + " part textures into cache for " + modelPath);
            }
        } catch (Exception e) {
            LOGGER.fine("\u26a0\ufe0f Failed to load part textures into cache: " + e.getMessage());
        }
    }
    
    /**
     * Copy important config data to another config
     */
    private void copyConfigData(UnifiedModelConfig source, UnifiedModelConfig target) {
        // Animations and parts are copied into new HashMaps whose entries still point to the
        // template's value objects. Texture, sound and behavior configs are assigned by reference,
        // so the targets share those objects with the template. The target's id, type, registry
        // path and thumbnail are kept, and a null source section leaves the target's section
        // unchanged.
        if (source.getAnimations() != null) {
            target.setAnimations(new HashMap<>(source.getAnimations()));
        }
        if (source.getModelParts() != null) {
            target.setModelParts(new HashMap<>(source.getModelParts()));
        }
        if (source.getTextureConfig() != null) {
            target.setTextureConfig(source.getTextureConfig());
        }
        if (source.getSoundConfig() != null) {
            target.setSoundConfig(source.getSoundConfig());
        }
        if (source.getBehaviorConfig() != null) {
            target.setBehaviorConfig(source.getBehaviorConfig());
        }
        if (source.getModelPath() != null) {
            target.setModelPath(source.getModelPath());
        }
        if (source.getDefaultAnimation() != null) {
            target.setDefaultAnimation(source.getDefaultAnimation());
        }
    }

    /**
     * The live cache maps are returned, not copies, so changes made by callers alter the caches
     * directly.
     */
    public Map<String, UnifiedModelConfig> getBlockConfigs() {
        return blockConfigs;
    }

    public Map<String, UnifiedModelConfig> getItemConfigs() {
        return itemConfigs;
    }

    public Map<String, UnifiedModelConfig> getEntityConfigs() {
        return entityConfigs;
    }

    public Map<String, UnifiedModelConfig> getSteveConfigs() {
        return steveConfigs;
    }
}
