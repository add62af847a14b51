/*
 * Builds and caches the lists of OBJ model locations offered in a model picker, split into item,
 * block and entity lists, along with a map from model location string to a suggested texture.
 * ensureScanned fills everything once, reading sources in a fixed order: import folders, the
 * bundled OBJ index, JSON model configs, item-registry lookups through ItemDisplayAPI, and raw
 * .obj resources. Each source sits in its own try block, so a failure skips only that source. The
 * SCANNED flag keeps the results until clearCaches resets it. The mode getters copy the cached
 * lists and add a live listing of the import folders. Every path is first reduced to lowercase
 * characters that are allowed in a resource location.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.ImportFolderManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.OBJModelIndex;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceLocation;

/**
 * Model/texture index. Clears caches on refresh to avoid stale lists.
 */
public class ModelIndex {
    /**
     * Its level is raised to WARNING in the static block, so the fine and info messages written
     * during a scan are dropped unless the level is changed again.
     */
    private static final Logger LOGGER = Logger.getLogger(ModelIndex.class.getName());

    /**
     * Cached scan results in insertion order, so import-folder models come first. They are null
     * until the first ensureScanned and again after clearCaches, and the plain getters hand out
     * these same instances rather than copies.
     */
    private static List<ResourceLocation> OBJ_ITEM_MODELS;
    private static List<ResourceLocation> OBJ_ENTITY_MODELS;
    private static List<ResourceLocation> OBJ_BLOCK_MODELS;
    /**
     * Keyed by ResourceLocation.toString(), for example "objanim:import/item/sword.obj". A later
     * source overwrites an earlier value for the same key, so a config's main texture replaces a
     * texture chosen from the bundled index.
     */
    private static final Map<String, String> SUGGESTED_TEX_BY_MODEL = new HashMap<>();
    /**
     * Set only at the end of ensureScanned, after every source has been tried, and cleared only by
     * clearCaches.
     */
    private static boolean SCANNED = false;

    static {
        LOGGER.setLevel(Level.WARNING);
    }

    /** Clear all caches so the next access rescans. */
    public static void clearCaches() {
        // Dropping the list references instead of clearing them means lists handed out earlier
        // keep their old contents. The next getter call then builds new ones.
        OBJ_ITEM_MODELS = null;
        OBJ_ENTITY_MODELS = null;
        OBJ_BLOCK_MODELS = null;
        SUGGESTED_TEX_BY_MODEL.clear();
        SCANNED = false;
    }

    /**
     * Lowercases the namespace, keeps only a-z, 0-9, '_', '-' and '.', and drops every other
     * character. "My Mod!" becomes "mymod", while null, blank or fully stripped input falls back
     * to "objanim".
     */
    private static String sanitizeResourceNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "objanim";
        }
        String lower = namespace.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        return out.length() > 0 ? out.toString() : "objanim";
    }

    /**
     * Unlike the namespace, disallowed characters here become '_' instead of being dropped, and
     * runs of slashes collapse to one. "Models\My Item//Sword#1.OBJ" becomes
     * "models/my_item/sword_1.obj", and null gives "".
     */
    private static String sanitizeResourcePath(String path) {
        if (path == null) {
            return "";
        }

        String lower = path.toLowerCase(Locale.ROOT).replace('\\', '/').replace(' ', '_');
        StringBuilder out = new StringBuilder(lower.length());
        boolean lastSlash = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '/' || c == '_' || c == '-' || c == '.';
            // Replacing a character before the slash check means a replaced character never counts
            // as a slash. Only real slashes can be collapsed.
            char next = ok ? c : '_';
            // lastSlash carries over between characters, so "a///b" keeps only the first slash and
            // gives "a/b".
            if (next == '/') {
                if (lastSlash) {
                    continue;
                }
                lastSlash = true;
            } else {
                lastSlash = false;
            }
            out.append(next);
        }
        return out.toString();
    }

    /**
     * Returns null only when the sanitized path is empty. A path made only of odd characters, such
     * as "#", still produces "_". The namespace always passes through its own sanitizer before the
     * location is built.
     */
    private static ResourceLocation safeResourceLocation(String namespace, String path) {
        String safePath = sanitizeResourcePath(path);
        if (safePath.isBlank()) {
            return null;
        }
        return ResourceLocation.fromNamespaceAndPath(sanitizeResourceNamespace(namespace), safePath);
    }

    /**
     * Splits on the first colon only when it comes after at least one character.
     * "MyMod:models/item/axe.obj" gives "mymod:models/item/axe.obj". Input with no colon, or with
     * a leading colon, goes whole under "objanim", so ":x" becomes "objanim:_x".
     */
    private static ResourceLocation parseModelResourceLocation(String modelPath) {
        if (modelPath == null || modelPath.isBlank()) {
            return null;
        }

        String normalized = modelPath.trim().replace('\\', '/');
        int colon = normalized.indexOf(':');
        if (colon > 0) {
            return safeResourceLocation(normalized.substring(0, colon), normalized.substring(colon + 1));
        }
        return safeResourceLocation("objanim", normalized);
    }

    private static ResourceLocation importModelLocation(File file, String categoryHint) {
        if (file == null) {
            return null;
        }

        String category = categoryHint;
        if (category == null || category.isBlank()) {
            File parent = file.getParentFile();
            category = parent != null ? parent.getName() : "other";
        }

        return safeResourceLocation("objanim", "import/" + sanitizeResourcePath(category) + "/" + file.getName());
    }

    /**
     * Only the first call after startup or clearCaches does any work. Because later sources skip
     * locations already listed, the order of the steps below decides each model's position in the
     * lists.
     */
    private static void ensureScanned() {
        if (SCANNED) return;

        // Always initialize lists (even if scanning fails)
        OBJ_ITEM_MODELS = new ArrayList<>();
        OBJ_ENTITY_MODELS = new ArrayList<>();
        OBJ_BLOCK_MODELS = new ArrayList<>();

        // Import folders first (so they appear at top of picker)
        boolean usedImport = false;
        try {
            // Makes sure the import folders exist before they are listed. An exception from any of
            // these calls skips the whole import step.
            ImportFolderManager.ensureImportDirs();
            List<File> itemFiles = ImportFolderManager.list(ImportFolderManager.Category.ITEM);
            List<File> blockFiles = ImportFolderManager.list(ImportFolderManager.Category.BLOCK);
            List<File> entityFiles = ImportFolderManager.list(ImportFolderManager.Category.ENTITY);

            // With no hint, each file's category comes from its parent folder name, not from the
            // Category it was listed under.
            java.util.function.Function<File, ResourceLocation> toRl = f -> importModelLocation(f, null);

            if (itemFiles != null) for (File f : itemFiles) { ResourceLocation rl = toRl.apply(f); if (rl != null) OBJ_ITEM_MODELS.add(rl); }
            if (blockFiles != null) for (File f : blockFiles) { ResourceLocation rl = toRl.apply(f); if (rl != null) OBJ_BLOCK_MODELS.add(rl); }
            if (entityFiles != null) for (File f : entityFiles) { ResourceLocation rl = toRl.apply(f); if (rl != null) OBJ_ENTITY_MODELS.add(rl); }
            // usedImport only decides whether the import counts are logged.
            usedImport = !OBJ_ITEM_MODELS.isEmpty() || !OBJ_BLOCK_MODELS.isEmpty() || !OBJ_ENTITY_MODELS.isEmpty();
            if (usedImport) {
                LOGGER.fine("Imported models: items=" + OBJ_ITEM_MODELS.size() + ", blocks=" + OBJ_BLOCK_MODELS.size() + ", entities=" + OBJ_ENTITY_MODELS.size());
            }
        } catch (Exception importEx) {
            LOGGER.fine("Import folder scan failed: " + importEx.getMessage());
            // Don't fail - just skip import folders
        }

        // 1) Bundled OBJ index
        try {
            // Entries are classified through their raw objPath, while the stored location uses the
            // sanitized namespace and path.
            OBJModelIndex.Data idx = OBJModelIndex.getIndex();
            if (idx != null && idx.entries != null && !idx.entries.isEmpty()) {
                for (OBJModelIndex.Entry e : idx.entries) {
                    try {
                        // Early null checks
                        if (e == null || e.namespace == null || e.objPath == null) {
                            continue;
                        }

                        ResourceLocation rl = safeResourceLocation(e.namespace, e.objPath);
                        if (rl == null) {
                            continue;
                        }

                        // toLowerCase() with no argument uses the default locale, unlike the
                        // Locale.ROOT used by the sanitizers.
                        final String pathLower = e.objPath.toLowerCase();
                        // Enhanced classification using multiple indicators
                        boolean isBlock = isBlockPath(pathLower);
                        boolean isItem = isItemPath(pathLower);
                        boolean isEntity = isEntityPath(pathLower);

                        // Add to appropriate list(s) based on the kind enum if available, otherwise use path detection
                        if (e.kind != null) {
                            switch (e.kind) {
                                case BLOCK:
                                    if (!OBJ_BLOCK_MODELS.contains(rl)) OBJ_BLOCK_MODELS.add(rl);
                                    break;
                                case ITEM:
                                    if (!OBJ_ITEM_MODELS.contains(rl)) OBJ_ITEM_MODELS.add(rl);
                                    break;
                                case ENTITY:
                                    if (!OBJ_ENTITY_MODELS.contains(rl)) OBJ_ENTITY_MODELS.add(rl);
                                    break;
                                default:
                                    // Other kinds use path-based detection
                                    if (isBlock && !OBJ_BLOCK_MODELS.contains(rl)) OBJ_BLOCK_MODELS.add(rl);
                                    if (isItem && !OBJ_ITEM_MODELS.contains(rl)) OBJ_ITEM_MODELS.add(rl);
                                    if (isEntity && !OBJ_ENTITY_MODELS.contains(rl)) OBJ_ENTITY_MODELS.add(rl);
                                    break;
                            }
                        } else {
                            // Use path-based detection only
                            if (isBlock && !OBJ_BLOCK_MODELS.contains(rl)) OBJ_BLOCK_MODELS.add(rl);
                            if (isItem && !OBJ_ITEM_MODELS.contains(rl)) OBJ_ITEM_MODELS.add(rl);
                            if (isEntity && !OBJ_ENTITY_MODELS.contains(rl)) OBJ_ENTITY_MODELS.add(rl);
                        }

                        // Pick a likely texture candidate from the textures map if present
                        try {
                            // Prefers the value under the "texture" key. If that key is missing or
                            // maps to null, it takes the first non-null value in the map's
                            // iteration order. This runs even when path detection put the entry in
                            // no list.
                            if (e.textures != null && !e.textures.isEmpty()) {
                                String choice = null;
                                if (e.textures.containsKey("texture")) choice = e.textures.get("texture");
                                if (choice == null) {
                                    for (java.util.Map.Entry<String, String> me : e.textures.entrySet()) {
                                        if (me.getValue() != null) {
                                            choice = me.getValue();
                                            break;
                                        }
                                    }
                                }
                                // An empty choice is not stored, and getSuggestedTextureForModel
                                // would treat it as absent anyway.
                                if (choice != null && !choice.isEmpty()) {
                                    SUGGESTED_TEX_BY_MODEL.put(rl.toString(), choice);
                                }
                            }
                        } catch (Exception texEx) {
                            LOGGER.fine("Error extracting suggested texture from entry: " + texEx.getMessage());
                        }
                    } catch (Exception entryEx) {
                        LOGGER.fine("Error processing OBJ model index entry: " + entryEx.getMessage());
                        // Don't fail - just skip this entry
                    }
                }
            }
        } catch (Exception indexEx) {
            LOGGER.fine("OBJModelIndex scan failed: " + indexEx.getMessage());
            // Don't fail - just skip this source
        }

        // 2) Add models referenced in JSON configs (so they always appear in the picker)
        try {
            // Each config goes through convertModelPathToResourceLocation with its category, which
            // only matters for absolute import paths. The per-config try blocks let one bad config
            // skip itself, while the outer try covers failures of getInstance or the config maps.
            ConfigManager configManager = ConfigManager.getInstance();

            // Add block models
            for (UnifiedModelConfig config : configManager.getBlockConfigs().values()) {
                try {
                    String modelPath = config.getModelPath();
                    if (modelPath != null && !modelPath.isEmpty()) {
                        ResourceLocation rl = convertModelPathToResourceLocation(modelPath, "block");

                        if (rl != null && !OBJ_BLOCK_MODELS.contains(rl)) {
                            OBJ_BLOCK_MODELS.add(rl);
                            LOGGER.fine("Added block config model: " + rl);
                        }

                        if (rl != null && config.getTextureConfig() != null && config.getTextureConfig().getMainTexture() != null) {
                            // Stored even when the model was already listed by an earlier source,
                            // so the config's texture wins.
                            SUGGESTED_TEX_BY_MODEL.put(rl.toString(), config.getTextureConfig().getMainTexture());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error adding block config model: " + e.getMessage());
                }
            }

            // Add item models
            for (UnifiedModelConfig config : configManager.getItemConfigs().values()) {
                try {
                    String modelPath = config.getModelPath();
                    if (modelPath != null && !modelPath.isEmpty()) {
                        ResourceLocation rl = convertModelPathToResourceLocation(modelPath, "item");

                        if (rl != null && !OBJ_ITEM_MODELS.contains(rl)) {
                            OBJ_ITEM_MODELS.add(rl);
                            LOGGER.fine("Added item config model: " + rl);
                        }

                        if (rl != null && config.getTextureConfig() != null && config.getTextureConfig().getMainTexture() != null) {
                            SUGGESTED_TEX_BY_MODEL.put(rl.toString(), config.getTextureConfig().getMainTexture());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error adding item config model: " + e.getMessage());
                }
            }

            // Add entity models
            for (UnifiedModelConfig config : configManager.getEntityConfigs().values()) {
                try {
                    String modelPath = config.getModelPath();
                    if (modelPath != null && !modelPath.isEmpty()) {
                        ResourceLocation rl = convertModelPathToResourceLocation(modelPath, "entity");

                        if (rl != null && !OBJ_ENTITY_MODELS.contains(rl)) {
                            OBJ_ENTITY_MODELS.add(rl);
                            LOGGER.fine("Added entity config model: " + rl);
                        }

                        if (rl != null && config.getTextureConfig() != null && config.getTextureConfig().getMainTexture() != null) {
                            SUGGESTED_TEX_BY_MODEL.put(rl.toString(), config.getTextureConfig().getMainTexture());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error adding entity config model: " + e.getMessage());
                }
            }

            // Add player models (custommodels config) to entity models list
            for (UnifiedModelConfig config : configManager.getSteveConfigs().values()) {
                try {
                    String modelPath = config.getModelPath();
                    if (modelPath != null && !modelPath.isEmpty()) {
                        ResourceLocation rl = convertModelPathToResourceLocation(modelPath, "custommodels");

                        if (rl != null) {
                            if (!OBJ_ENTITY_MODELS.contains(rl)) {
                                OBJ_ENTITY_MODELS.add(rl);
                                LOGGER.fine("Added player config model: " + rl);
                            }

                            if (config.getTextureConfig() != null && config.getTextureConfig().getMainTexture() != null) {
                                SUGGESTED_TEX_BY_MODEL.put(rl.toString(), config.getTextureConfig().getMainTexture());
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error adding player config model: " + e.getMessage());
                }
            }

            LOGGER.info("✅ Added models from JSON configs to ModelIndex");
        } catch (Exception configEx) {
            LOGGER.warning("JSON config model scan failed: " + configEx.getMessage());
        }

        // 3) Item Display API registry-backed models
        try {
            // Creates a default ItemStack for every registered item and asks ItemDisplayAPI for an
            // OBJ path. A path without a namespace falls under "objanim" through
            // parseModelResourceLocation.
            var reg = net.minecraft.core.registries.BuiltInRegistries.ITEM;
            for (var entry : reg.entrySet()) {
                try {
                    var item = entry.getValue();
                    if (item == null) continue;

                    var stack = new net.minecraft.world.item.ItemStack(item);
                    String mp = ItemDisplayAPI.getObjModelPath(stack);
                    if (mp != null && !mp.isBlank()) {
                        try {
                            ResourceLocation rl = parseModelResourceLocation(mp);
                            if (rl != null && !OBJ_ITEM_MODELS.contains(rl)) {
                                OBJ_ITEM_MODELS.add(rl);
                            }
                        } catch (Exception parseEx) {
                            LOGGER.fine("Failed to parse item model path: " + parseEx.getMessage());
                        }
                    }
                } catch (Exception itemEx) {
                    LOGGER.fine("Error scanning item registry: " + itemEx.getMessage());
                }
            }
        } catch (Exception regEx) {
            LOGGER.fine("Item registry enumeration failed: " + regEx.getMessage());
        }

        // 4) Fallback: raw .obj resources
        try {
            // Lists everything under "models" whose path ends in ".obj". These locations come from
            // the resource manager as they are and are not sanitized.
            var rm = net.minecraft.client.Minecraft.getInstance().getResourceManager();
            rm.listResources("models", rl -> rl.getPath().endsWith(".obj")).forEach((rl, res) -> {
                String path = rl.getPath().toLowerCase();
                String fullPath = rl.toString().toLowerCase();

                // Check both the path and the full location string
                boolean isBlock1 = isBlockPath(path) || isBlockPath(fullPath);
                boolean isItem1 = isItemPath(path) || isItemPath(fullPath);
                boolean isEntity1 = isEntityPath(path) || isEntityPath(fullPath);

                // Add to appropriate lists, skipping duplicates
                if (isBlock1 && !OBJ_BLOCK_MODELS.contains(rl)) OBJ_BLOCK_MODELS.add(rl);
                if (isItem1 && !OBJ_ITEM_MODELS.contains(rl)) OBJ_ITEM_MODELS.add(rl);
                if (isEntity1 && !OBJ_ENTITY_MODELS.contains(rl)) OBJ_ENTITY_MODELS.add(rl);
            });
        } catch (Exception rawScanEx) {
            LOGGER.fine("Raw .obj file scan failed: " + rawScanEx.getMessage());
        }

        // Set even when every source failed, so failed sources are not retried until clearCaches.
        SCANNED = true;

        // Provide summary
        LOGGER.info("[ModelIndex] Scan complete: " + OBJ_ENTITY_MODELS.size() +
                   " entities, " + OBJ_BLOCK_MODELS.size() +
                   " blocks, " + OBJ_ITEM_MODELS.size() + " items");
    }

    /**
     * Returns all ITEM models discovered by the scan.
     */
    public static List<ResourceLocation> getAllObjItemModelPaths() {
        // Returns the cached list itself, so changes made by a caller show up in later calls until
        // the next clearCaches.
        ensureScanned();
        return OBJ_ITEM_MODELS != null ? OBJ_ITEM_MODELS : java.util.Collections.emptyList();
    }

    /**
     * Returns all ENTITY models (for Entity mode).
     */
    public static List<ResourceLocation> getAllObjEntityModelPaths() {
        ensureScanned();
        return OBJ_ENTITY_MODELS != null ? OBJ_ENTITY_MODELS : java.util.Collections.emptyList();
    }

    /**
     * Returns all BLOCK models (for Block mode).
     */
    public static List<ResourceLocation> getAllObjBlockModelPaths() {
        ensureScanned();
        return OBJ_BLOCK_MODELS != null ? OBJ_BLOCK_MODELS : java.util.Collections.emptyList();
    }

    /**
     * Returns all BLOCK models including item models (for Block mode, since items can be blocks too).
     */
    public static List<ResourceLocation> getAllObjBlockModelPathsWithItems() {
        // Builds a new list with the block models first, then each item model not already present.
        // contains() on a list makes this quadratic in the number of models.
        ensureScanned();
        List<ResourceLocation> combined = new ArrayList<>();

        // Add specific block models
        if (OBJ_BLOCK_MODELS != null) {
            combined.addAll(OBJ_BLOCK_MODELS);
        }

        // Add item models (items can be rendered as blocks)
        if (OBJ_ITEM_MODELS != null) {
            for (ResourceLocation itemModel : OBJ_ITEM_MODELS) {
                if (!combined.contains(itemModel)) {
                    combined.add(itemModel);
                }
            }
        }

        return combined;
    }

    /**
     * Reads the map without starting a scan, so it returns null until a list getter has run. It
     * also returns null for unknown keys and empty values.
     */
    public static String getSuggestedTextureForModel(String modelRLString) {
        if (modelRLString == null) return null;
        String s = SUGGESTED_TEX_BY_MODEL.get(modelRLString);
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Loading goes entirely to OBJLoader.loadWithMTLOrFallback. Nothing here caches or checks the
     * result.
     */
    public static OBJModel loadModel(ResourceLocation rl) {
        return OBJLoader.loadWithMTLOrFallback(rl);
    }

    /**
     * Convert model path to ResourceLocation, handling both relative and absolute paths.
     * @param modelPath The model path (can be relative or absolute)
     * @param category The category (block/item/entity) for file paths
     * @return ResourceLocation, or null if conversion fails
     */
    private static ResourceLocation convertModelPathToResourceLocation(String modelPath, String category) {
        // Treats a path as absolute when it contains a drive-style ":\" or the
        // config/objanim/import folder with either separator. Anything else goes to
        // parseModelResourceLocation as "namespace:path" or a bare path.
        if (modelPath == null || modelPath.isEmpty()) return null;

        try {
            // Check if it's an absolute import folder path
            boolean isAbsolutePath = modelPath.contains(":\\") || modelPath.contains("/config/objanim/import") || modelPath.contains("\\config\\objanim\\import");

            if (!isAbsolutePath) {
                return parseModelResourceLocation(modelPath);
            }

            // It's an absolute path - extract file name and construct import ResourceLocation
            File file = new File(modelPath);
            String fileName = file.getName();
            fileName.replace(" ", "_");

            return importModelLocation(file, category);
        } catch (Exception e) {
            LOGGER.fine("Failed to convert model path to ResourceLocation: " + modelPath + " - " + e.getMessage());
            return null;
        }
    }

    // Helper methods for path detection
    private static boolean isBlockPath(String pathLower) {
        // Matches on substrings anywhere in the lowercased string, so file names count as well as
        // folders. "rocks/stone_block.obj" matches "_block.obj".
        if (pathLower == null) return false;
        return pathLower.contains("/block/") ||
               pathLower.contains("/blocks/") ||
               pathLower.contains("models/block/") ||
               pathLower.contains("models/blocks/") ||
               pathLower.contains("/block_") ||
               pathLower.contains("_block.obj") ||
               pathLower.contains("_block/");
    }

    private static boolean isItemPath(String pathLower) {
        // Uses the same pattern set as isBlockPath with "item" in place of "block".
        // "tools/item_axe.obj" fails "/item_" but "gear/item_axe.obj"… only matches when a slash
        // comes right before "item_".
        if (pathLower == null) return false;
        return pathLower.contains("/item/") ||
               pathLower.contains("/items/") ||
               pathLower.contains("models/item/") ||
               pathLower.contains("models/items/") ||
               pathLower.contains("/item_") ||
               pathLower.contains("_item.obj") ||
               pathLower.contains("_item/");
    }

    private static boolean isEntityPath(String pathLower) {
        // The last clause also accepts any .obj whose string contains "entity" anywhere, such as
        // "models/myentitymodel.obj". This makes entity detection broader than block or item
        // detection.
        if (pathLower == null) return false;
        return pathLower.contains("/entity/") ||
               pathLower.contains("/entities/") ||
               pathLower.contains("models/entity/") ||
               pathLower.contains("models/entities/") ||
               pathLower.contains("/entity_") ||
               pathLower.contains("_entity.obj") ||
               pathLower.contains("_entity/") ||
               (pathLower.contains("entity") && pathLower.endsWith(".obj"));
    }

    /**
     * Returns all models for Entity mode: scanned entity models plus the ENTITY import folder.
     */
    public static List<ResourceLocation> getAllModelsForEntityMode() {
        // Returns a new list: the cached entity models plus a fresh listing of the ENTITY import
        // folder, so files added after the scan appear. The hint "entity" deduplicates against
        // scanned imports only when their folder name sanitizes to "entity".
        ensureScanned();
        List<ResourceLocation> entityModels = new ArrayList<>();

        // Add scanned entity models
        if (OBJ_ENTITY_MODELS != null) {
            entityModels.addAll(OBJ_ENTITY_MODELS);
        }

        // Add entity imports dynamically
        try {
            List<File> entityFiles = ImportFolderManager.list(ImportFolderManager.Category.ENTITY);
            if (entityFiles != null) {
                for (File f : entityFiles) {
                    ResourceLocation rl = importModelLocation(f, "entity");
                    if (rl != null && !entityModels.contains(rl)) {
                        entityModels.add(rl);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.fine("Import entity scan failed: " + e.getMessage());
        }

        return entityModels;
    }

    /**
     * Returns all models for Steve mode: Entity mode models plus CUSTOMMODELS imports and player configs.
     */
    public static List<ResourceLocation> getAllModelsForSteveMode() {
        // Steve mode gets everything: entity models + custommodels imports
        List<ResourceLocation> steveModels = new ArrayList<>(getAllModelsForEntityMode());

        // Add custommodels imports
        try {
            List<File> customFiles = ImportFolderManager.list(ImportFolderManager.Category.CUSTOMMODELS);
            if (customFiles != null) {
                for (File f : customFiles) {
                    ResourceLocation rl = importModelLocation(f, "custommodels");
                    if (rl != null && !steveModels.contains(rl)) {
                        steveModels.add(rl);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.fine("Import custommodels scan failed: " + e.getMessage());
        }

        try {
            ConfigManager configManager = ConfigManager.getInstance();
            for (UnifiedModelConfig config : configManager.getSteveConfigs().values()) {
                try {
                    String modelPath = config.getModelPath();
                    if (modelPath != null && !modelPath.isEmpty()) {
                        ResourceLocation rl = convertModelPathToResourceLocation(modelPath, "custommodels");
                        if (rl != null && !steveModels.contains(rl)) {
                            steveModels.add(rl);
                            LOGGER.fine("Added steve config model: " + rl);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error adding steve config model: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.fine("Steve config model scan failed: " + e.getMessage());
        }

        return steveModels;
    }

    /**
     * Returns all models for Block mode: scanned block and item models plus the BLOCK import folder.
     */
    public static List<ResourceLocation> getAllModelsForBlockMode() {
        // Block models come first, then item models, except those whose location contains
        // "import/item". So "objanim:import/item/sword.obj" is left out while
        // "mymod:models/item/sword.obj" is kept.
        ensureScanned();
        List<ResourceLocation> blockModels = new ArrayList<>();

        // Add scanned block models
        if (OBJ_BLOCK_MODELS != null) {
            blockModels.addAll(OBJ_BLOCK_MODELS);
        }

        // Add scanned item models (items can be blocks too)
        if (OBJ_ITEM_MODELS != null) {
            for (ResourceLocation itemModel : OBJ_ITEM_MODELS) {
                String modelStr = itemModel.toString();
                // Skip item import models
                if (!modelStr.contains("import/item") && !modelStr.contains("import\\item")) {
                    if (!blockModels.contains(itemModel)) {
                        blockModels.add(itemModel);
                    }
                }
            }
        }

        // Add block imports dynamically
        try {
            List<File> blockFiles = ImportFolderManager.list(ImportFolderManager.Category.BLOCK);
            if (blockFiles != null) {
                for (File f : blockFiles) {
                    ResourceLocation rl = importModelLocation(f, "block");
                    if (rl != null && !blockModels.contains(rl)) {
                        blockModels.add(rl);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.fine("Import block scan failed: " + e.getMessage());
        }

        return blockModels;
    }

    /**
     * Returns all models for Item mode: scanned block and item models plus the ITEM import folder.
     */
    public static List<ResourceLocation> getAllModelsForItemMode() {
        // Mirrors block mode with blocks first. The "import/block" filter applies only to the item
        // list, so block import models already present through OBJ_BLOCK_MODELS stay in.
        ensureScanned();
        List<ResourceLocation> itemModels = new ArrayList<>();

        // Add scanned block models (for blocks as items)
        if (OBJ_BLOCK_MODELS != null) {
            itemModels.addAll(OBJ_BLOCK_MODELS);
        }

        // Add scanned item models
        if (OBJ_ITEM_MODELS != null) {
            for (ResourceLocation itemModel : OBJ_ITEM_MODELS) {
                String modelStr = itemModel.toString();
                // Skip block import models
                if (!modelStr.contains("import/block") && !modelStr.contains("import\\block")) {
                    if (!itemModels.contains(itemModel)) {
                        itemModels.add(itemModel);
                    }
                }
            }
        }

        // Add item imports dynamically
        try {
            // A live listing of the ITEM folder with the hint "item" adds files imported after the
            // last scan.
            List<File> itemFiles = ImportFolderManager.list(ImportFolderManager.Category.ITEM);
            if (itemFiles != null) {
                for (File f : itemFiles) {
                    ResourceLocation rl = importModelLocation(f, "item");
                    if (rl != null && !itemModels.contains(rl)) {
                        itemModels.add(rl);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.fine("Import item scan failed: " + e.getMessage());
        }

        return itemModels;
    }


}
