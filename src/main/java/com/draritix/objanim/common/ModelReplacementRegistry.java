/*
 * Keeps four thread-safe maps from string keys to OBJModelReplacement objects, one each for
 * entities, blocks, items and players, and fills them the first time the singleton is requested.
 * Initialization runs three loaders in a fixed order: OBJ files in objanim/import under the game's
 * config directory, then OBJ models listed by OBJModelIndex, then per-object configs from
 * ConfigManager. The mod loader skips keys already present, while the config loader stores with
 * put and so can replace earlier entries. Each loader builds a replacement, loads its model
 * synchronously with preloadModel, and keeps it only if isModelAvailable reports success. Lookups
 * accept several spellings of one id, and static helpers push texture, pivot and skeleton settings
 * from a config onto the loaded model and into BoneAnimationManager.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Central registry for model replacements. Loads models from the import directory, from mods and
 * from config files. Uses direct OBJModel references.
 */
public final class ModelReplacementRegistry {

  private static final Logger LOGGER = Logger.getLogger(ModelReplacementRegistry.class.getName());
  private static final String LOG_PREFIX = "[ModelReplacement]";
  private static final ModelReplacementRegistry INSTANCE = new ModelReplacementRegistry();

  // Registries
  private final Map<String, OBJModelReplacement> entityReplacements = new ConcurrentHashMap<>();
  /**
   * The block, item and player maps follow the entity map above. ConcurrentHashMap lets lookups
   * run on one thread while another fills or clears the maps. It rejects nulls, so a null key or
   * replacement throws instead of being stored.
   */
  private final Map<String, OBJModelReplacement> blockReplacements = new ConcurrentHashMap<>();
  private final Map<String, OBJModelReplacement> itemReplacements = new ConcurrentHashMap<>();
  private final Map<String, OBJModelReplacement> playerReplacements = new ConcurrentHashMap<>();

  // Lazy loading state
  private volatile boolean initialized = false;

  /**
   * Double-checked start-up. The unsynchronized read of the volatile flag keeps the common path
   * lock-free. A racing caller that also sees false waits inside initialize, where
   * initializeLocked finds the flag set and returns. If initialization failed, the flag stays
   * false and each later call tries again.
   */
  public static ModelReplacementRegistry getInstance() {
    if (!INSTANCE.initialized) {
      INSTANCE.initialize();
    }
    return INSTANCE;
  }

  /**
   * Holds the instance lock for the whole load, which serializes it with reload. Callers wait
   * until all three loaders have finished.
   */
  public synchronized void initialize() {
    initializeLocked();
  }

  /**
   * Callers must hold the instance lock; initialize and reload both take it before calling here.
   */
  private void initializeLocked() {
    if (initialized) {
      LOGGER.info(LOG_PREFIX + " Already initialized");
      return;
    }

    // Each loader catches its own exceptions, so one failing source does not keep the others from
    // running.
    try {
      LOGGER.info(LOG_PREFIX + " Initializing...");

      // Load from multiple sources
      loadModelsFromConfigDirectory();
      // Order matters here. The directory loader runs first into empty maps, and the mod loader
      // then skips any key already taken. So a file in the import folder with the same base name
      // as a mod model wins over it.
      loadModelsFromMods();
      // Runs last and stores with put, so a config entry replaces whatever the earlier sources
      // registered under the same key.
      loadModelsFromConfigs(); // Load from individual config files

      // Set only after all three loaders return. getInstance reads this flag without the lock,
      // which is why the field is volatile.
      initialized = true;
      LOGGER.info(LOG_PREFIX + " ✅ Initialization complete!");
      LOGGER.info(LOG_PREFIX + " Loaded: " + entityReplacements.size()
          + " entities, " + blockReplacements.size() + " blocks, "
          + itemReplacements.size() + " items, " + playerReplacements.size()
          + " players");

    } catch (Exception e) {
      // The flag stays false here, so the next getInstance call retries the load. The maps keep
      // whatever the loaders added before the failure, and on the retry the mod loader skips those
      // keys.
      LOGGER.severe(LOG_PREFIX + " ❌ Failed to initialize: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Load model replacements from UnifiedConfigManager.CACHE.
   */
  @Deprecated
  private void loadFromUnifiedConfig() {
    // Reads the four mapping tables of UnifiedConfigManager.CACHE and registers each usable model
    // path. Map keys are stored as given, with no rewrite between underscore and colon forms.
    try {
      UnifiedConfigManager.UnifiedData data = UnifiedConfigManager.CACHE;
      if (data == null) {
        LOGGER.warning(LOG_PREFIX + " ❌ Unified config data is null!");
        return;
      }

      // Process entity replacements from entity_replacement field
      int entityCount = 0;
      // A missing or empty entity table is logged at info level. The block, item and player tables
      // below are skipped silently in the same case.
      if (data.entityReplacements != null && !data.entityReplacements.isEmpty()) {
        for (Map.Entry<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> entry : data.entityReplacements.entrySet()) {
          String entityId = entry.getKey();
          UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = entry.getValue();

          // Skip if already loaded from another source
          if (entityReplacements.containsKey(entityId)) {
            // Existing keys win here, so this source cannot replace anything loaded earlier.
            LOGGER.fine(LOG_PREFIX + " ⏭️ Entity already loaded, skipping: " + entityId);
            continue;
          }

          // Null mappings and null or empty paths are skipped without any log entry.
          if (mapping != null && mapping.modelPath != null && !mapping.modelPath.isEmpty()) {
            try {
              // parse throws on a malformed id. The per-entry catch logs it and moves on to the
              // next entry.
              ResourceLocation modelRL = ResourceLocation.parse(mapping.modelPath);
              // No texture path is passed, so preloadModel sets no override texture for these
              // replacements.
              OBJModelReplacement replacement = new OBJModelReplacement(modelRL, null, "entity", entityId);
              // Loads synchronously on the calling thread. A load failure leaves the model null,
              // so the availability check below drops the entry.
              replacement.preloadModel();
              if (replacement.isModelAvailable()) {
                entityReplacements.put(entityId, replacement);
                LOGGER.info(LOG_PREFIX + " ✅ Loaded entity: " + entityId + " -> " + mapping.modelPath);
                // Counts only entries actually stored, for the summary at the end.
                entityCount++;
              }
            } catch (Exception e) {
              LOGGER.warning(LOG_PREFIX + " Failed to load entity " + entityId + ": " + e.getMessage());
            }
          }
        }
      } else {
        LOGGER.info(LOG_PREFIX + " ⚠️ No entity replacements in unified config (or null)");
      }

      // Process block replacements
      int blockCount = 0;
      if (data.blockReplacements != null && !data.blockReplacements.isEmpty()) {
        for (Map.Entry<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> entry : data.blockReplacements.entrySet()) {
          String blockId = entry.getKey();
          UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = entry.getValue();

          // Skip if already loaded from another source
          if (blockReplacements.containsKey(blockId)) {
            LOGGER.fine(LOG_PREFIX + " ⏭️ Block already loaded, skipping: " + blockId);
            continue;
          }

          if (mapping != null && mapping.modelPath != null && !mapping.modelPath.isEmpty()) {
            try {
              ResourceLocation modelRL = ResourceLocation.parse(mapping.modelPath);
              // Same steps as the entity table, with block as the category string.
              OBJModelReplacement replacement = new OBJModelReplacement(modelRL, null, "block", blockId);
              replacement.preloadModel();
              if (replacement.isModelAvailable()) {
                blockReplacements.put(blockId, replacement);
                LOGGER.info(LOG_PREFIX + " ✅ Loaded block: " + blockId + " -> " + mapping.modelPath);
                blockCount++;
              }
            } catch (Exception e) {
              LOGGER.warning(LOG_PREFIX + " Failed to load block " + blockId + ": " + e.getMessage());
            }
          }
        }
      }

      // Process item replacements
      int itemCount = 0;
      if (data.itemReplacements != null && !data.itemReplacements.isEmpty()) {
        for (Map.Entry<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> entry : data.itemReplacements.entrySet()) {
          String itemId = entry.getKey();
          UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = entry.getValue();

          // Skip if already loaded from another source
          if (itemReplacements.containsKey(itemId)) {
            LOGGER.fine(LOG_PREFIX + " ⏭️ Item already loaded, skipping: " + itemId);
            continue;
          }

          if (mapping != null && mapping.modelPath != null && !mapping.modelPath.isEmpty()) {
            try {
              ResourceLocation modelRL = ResourceLocation.parse(mapping.modelPath);
              // Same steps again, with item as the category string.
              OBJModelReplacement replacement = new OBJModelReplacement(modelRL, null, "item", itemId);
              replacement.preloadModel();
              if (replacement.isModelAvailable()) {
                itemReplacements.put(itemId, replacement);
                LOGGER.info(LOG_PREFIX + " ✅ Loaded item: " + itemId + " -> " + mapping.modelPath);
                itemCount++;
              }
            } catch (Exception e) {
              LOGGER.warning(LOG_PREFIX + " Failed to load item " + itemId + ": " + e.getMessage());
            }
          }
        }
      }

      // Process player replacements
      int playerCount = 0;
      if (data.playerReplacements != null && !data.playerReplacements.isEmpty()) {
        for (Map.Entry<String, UnifiedConfigManager.UnifiedData.ModelReplacementMapping> entry : data.playerReplacements.entrySet()) {
          String playerId = entry.getKey();
          UnifiedConfigManager.UnifiedData.ModelReplacementMapping mapping = entry.getValue();

          // Skip if already loaded from another source
          if (playerReplacements.containsKey(playerId)) {
            LOGGER.fine(LOG_PREFIX + " ⏭️ Player already loaded, skipping: " + playerId);
            continue;
          }

          if (mapping != null && mapping.modelPath != null && !mapping.modelPath.isEmpty()) {
            try {
              ResourceLocation modelRL = ResourceLocation.parse(mapping.modelPath);
              // Player keys are stored exactly as they appear in the table.
              OBJModelReplacement replacement = new OBJModelReplacement(modelRL, null, "player", playerId);
              replacement.preloadModel();
              if (replacement.isModelAvailable()) {
                playerReplacements.put(playerId, replacement);
                LOGGER.info(LOG_PREFIX + " ✅ Loaded player: " + playerId + " -> " + mapping.modelPath);
                playerCount++;
              }
            } catch (Exception e) {
              LOGGER.warning(LOG_PREFIX + " Failed to load player " + playerId + ": " + e.getMessage());
            }
          }
        }
      }

      // These counts cover this source alone; the maps may hold more entries from other loaders.
      LOGGER.info(LOG_PREFIX + " ✅ Config load summary: " + entityCount + " entities, " +
          blockCount + " blocks, " + itemCount + " items, " + playerCount + " players");
    } catch (Exception e) {
      LOGGER.warning(LOG_PREFIX + " ❌ Failed to load from UnifiedConfig: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Load models from import directory structure
   */
  private void loadModelsFromConfigDirectory() {
    // Only the entity, block and item subfolders are scanned, so nothing from this folder reaches
    // the player map.
    try {
      // Resolves to objanim/import inside the game's config directory. Each subfolder is then read
      // by loadModelsFromDirectory.
      Path importPath = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("import");
      if (!Files.exists(importPath)) {
        LOGGER.info(LOG_PREFIX + " No import directory found");
        return;
      }

      // Load entity models
      loadModelsFromDirectory(importPath.resolve("entity"), "entity");
      // Load block models
      loadModelsFromDirectory(importPath.resolve("block"), "block");
      // Load item models
      loadModelsFromDirectory(importPath.resolve("item"), "item");

    } catch (Exception e) {
      // Per-file and per-folder errors are already caught inside loadModelsFromDirectory, so this
      // catch covers resolving the base path.
      LOGGER.warning(LOG_PREFIX + " Failed to load from config: " + e.getMessage());
    }
  }

  /**
   * Load all OBJ models from directory
   */
  private void loadModelsFromDirectory(Path dir, String type) {
    // Lists a single folder level and does not descend into subfolders.
    try {
      // A missing subfolder is not an error; it simply adds nothing.
      if (!Files.exists(dir))
        return;

      // try-with-resources closes the directory stream that Files.list opens, even if a per-file
      // step throws.
      try (Stream<Path> files = Files.list(dir)) {
      // The suffix match is case-sensitive on the whole path string, so a file named ZOMBIE.OBJ is
      // not picked up.
      files.filter(p -> p.toString().endsWith(".obj")).forEach(p -> {
        try {
          // Strips the ".obj" suffix: "zombie.obj" in entity/ gives key "zombie" and
          // location "objanim:import/entity/zombie.obj".
          String fileName = p.getFileName().toString().replaceFirst("\\.obj$", "");
          // The location is built in the objanim namespace from the folder type and file name; the
          // absolute-path constructor is not used. A file name with characters ResourceLocation
          // rejects, such as upper-case letters, throws here and is skipped by the per-file catch.
          ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("objanim",
              "import/" + type + "/" + p.getFileName());

          // No texture path and no absolute file path are given, so the model is resolved through
          // the resource location alone.
          OBJModelReplacement replacement = new OBJModelReplacement(rl, null, type, fileName);
          replacement.preloadModel();

          if (replacement.isModelAvailable()) {
            // Any other type string would load the model but store it nowhere. The three calls in
            // loadModelsFromConfigDirectory pass only entity, block and item.
            switch (type) {
              case "entity":
                entityReplacements.put(fileName, replacement);
                break;
              case "block":
                blockReplacements.put(fileName, replacement);
                break;
              case "item":
                itemReplacements.put(fileName, replacement);
                break;
            }
            LOGGER.fine(LOG_PREFIX + " ✅ Loaded " + type + ": " + fileName);
          }
        } catch (Exception e) {
          // Per-file failures are logged at fine level, below the java.util.logging default of
          // INFO. One bad file does not stop the rest of the listing.
          LOGGER.fine(LOG_PREFIX + " ⚠️ Failed to load " + p.getFileName() + ": " + e.getMessage());
        }
      });
      }
    } catch (Exception e) {
      LOGGER.warning(LOG_PREFIX + " Failed to load from " + dir + ": " + e.getMessage());
    }
  }

  /**
   * Load models from all mods, as listed by OBJModelIndex.
   */
  private void loadModelsFromMods() {
    try {
      // Each index entry supplies a namespace, an OBJ path, a kind and a map of textures.
      OBJModelIndex.Data index = OBJModelIndex.getIndex();
      // A null index, a null entry list or an empty list all end the step with a single info line.
      if (index == null || index.entries == null || index.entries.isEmpty()) {
        LOGGER.info(LOG_PREFIX + " No OBJ models found in mods");
        return;
      }

      LOGGER.info(LOG_PREFIX + " 🔍 Found " + index.entries.size()
          + " OBJ models in mods");

      int entityCount = 0, blockCount = 0, itemCount = 0;

      // Entries are handled one at a time. A failure in one is logged by the inner catch and the
      // loop continues.
      for (OBJModelIndex.Entry entry : index.entries) {
        try {
          // Create full resource location: namespace:path
          String modelPath = entry.namespace + ":" + entry.objPath;
          // Builds namespace:objPath and takes the map key from the file name. For namespace
          // examplemod and objPath models/entity/crab.obj, this gives location
          // examplemod:models/entity/crab.obj and key crab. With no slash, lastIndexOf gives -1,
          // so the whole path is used. Keys drop the namespace, so two mods that ship crab.obj
          // collide, and the first one in index order wins.
          ResourceLocation objLocation = ResourceLocation.parse(modelPath);

          // Use filename as key (without extension)
          String key = entry.objPath.substring(entry.objPath.lastIndexOf('/') + 1)
              .replaceFirst("\\.obj$", "");

          OBJModelReplacement replacement;

          // The kind selects the target map. Any kind other than entity, block or item falls to
          // default and is ignored.
          switch (entry.kind) {
            case ENTITY:
              // Skips keys already present, such as a same-named file from the import folder or an
              // earlier index entry.
              if (!entityReplacements.containsKey(key)) {
                replacement = new OBJModelReplacement(objLocation, null, "entity", key);
                replacement.preloadModel();
                if (replacement.isModelAvailable()) {
                  entityReplacements.put(key, replacement);

                  // Register textures from index with UnifiedConfigManager
                  if (!entry.textures.isEmpty()) {
                    for (Map.Entry<String, String> tex : entry.textures.entrySet()) {
                      // Textures are registered under the full namespace:path string, not under
                      // the short key used in the map.
                      UnifiedConfigManager.addTextureForModel(modelPath, tex.getKey(), tex.getValue());
                    }
                  }

                  // Register in global model cache for reuse across systems
                  try {
                    // preloadModel has already filled the model field, so getModel returns it
                    // directly instead of starting an async load.
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                      // Cached under the namespace:path string, the same form the folder loaders
                      // below use as ModelCacheManager keys.
                      ModelCacheManager.put(modelPath, model);
                    }
                  } catch (Throwable t) {
                    LOGGER.fine(LOG_PREFIX + " ⚠️ Failed to cache mod entity: " + t.getMessage());
                  }
                  entityCount++;
                  LOGGER.fine(LOG_PREFIX + " ✅ Loaded entity from mod: " + key
                      + " (" + modelPath + ")");
                }
              }
              break;
            case BLOCK:
              // Same steps as the entity case, against the block map.
              if (!blockReplacements.containsKey(key)) {
                replacement = new OBJModelReplacement(objLocation, null, "block", key);
                replacement.preloadModel();
                if (replacement.isModelAvailable()) {
                  blockReplacements.put(key, replacement);

                  // Register textures from index with UnifiedConfigManager
                  if (!entry.textures.isEmpty()) {
                    for (Map.Entry<String, String> tex : entry.textures.entrySet()) {
                      UnifiedConfigManager.addTextureForModel(modelPath, tex.getKey(), tex.getValue());
                    }
                  }

                  try {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                      ModelCacheManager.put(modelPath, model);
                    }
                  } catch (Throwable t) {
                    LOGGER.fine(LOG_PREFIX + " ⚠️ Failed to cache mod block: " + t.getMessage());
                  }
                  blockCount++;
                  LOGGER.fine(LOG_PREFIX + " ✅ Loaded block from mod: " + key
                      + " (" + modelPath + ")");
                }
              }
              break;
            case ITEM:
              // Same steps as the entity case, against the item map.
              if (!itemReplacements.containsKey(key)) {
                replacement = new OBJModelReplacement(objLocation, null, "item", key);
                replacement.preloadModel();
                if (replacement.isModelAvailable()) {
                  itemReplacements.put(key, replacement);

                  // Register textures from index with UnifiedConfigManager
                  if (!entry.textures.isEmpty()) {
                    for (Map.Entry<String, String> tex : entry.textures.entrySet()) {
                      UnifiedConfigManager.addTextureForModel(modelPath, tex.getKey(), tex.getValue());
                    }
                  }

                  try {
                    OBJModel model = replacement.getModel();
                    if (model != null) {
                      ModelCacheManager.put(modelPath, model);
                    }
                  } catch (Throwable t) {
                    LOGGER.fine(LOG_PREFIX + " ⚠️ Failed to cache mod item: " + t.getMessage());
                  }
                  itemCount++;
                  LOGGER.fine(LOG_PREFIX + " ✅ Loaded item from mod: " + key
                      + " (" + modelPath + ")");
                }
              }
              break;
            default:
              break;
          }
        } catch (Exception e) {
          LOGGER.warning(
              LOG_PREFIX + " ❌ Failed to load mod OBJ model: " + e.getMessage());
        }
      }

      // The summary is logged only when at least one model was stored.
      if (entityCount + blockCount + itemCount > 0) {
        LOGGER.info(LOG_PREFIX + " 📊 Loaded from mods: " + entityCount + " entities, "
            + blockCount + " blocks, " + itemCount + " items");
      }
    } catch (Exception e) {
      LOGGER.warning(LOG_PREFIX + " ❌ Error scanning mods: " + e.getMessage());
    }
  }

  /**
   * Load model replacements from individual config files. Reads all registered configs
   * (entity/block/item/player) and registers their models as replacements, except those whose file
   * is gone (deleted by /objanim undo or clear-all).
   */
  private void loadModelsFromConfigs() {
    try {
      LOGGER.info(LOG_PREFIX + " 📥 Loading model replacements from individual configs...");

      // Configs are taken from ConfigManager's in-memory maps, one map per category.
      ConfigManager configManager = ConfigManager.getInstance();
      int entityCount = 0;
      int blockCount = 0;
      int itemCount = 0;
      int playerCount = 0;

      // Load entity model replacements from configs
      Map<String, UnifiedModelConfig> entityConfigs = configManager.getEntityConfigs();
      // Each config key is used both for the file-existence check and, after the rewrite below, as
      // the registry key.
      for (Map.Entry<String, UnifiedModelConfig> entry : entityConfigs.entrySet()) {
        String entityId = entry.getKey();
        UnifiedModelConfig config = entry.getValue();
        // Skips configs whose file no longer exists, even if the manager still holds them in
        // memory.
        if (!ConfigManager.configExists("entities", entityId))
          continue;

        // A config without a model path is logged at fine level and registers nothing.
        if (config.getModelPath() != null && !config.getModelPath().isEmpty()) {
          try {
            ResourceLocation objLocation = ResourceLocation.parse(config.getModelPath());
            ResourceLocation mtlLocation = null;

            // Extract texture from config
            if (config.getTextureConfig() != null
                && config.getTextureConfig().getMainTexture() != null
                && !config.getTextureConfig().getMainTexture().isEmpty()) {
              // The main texture doubles as the replacement's texture path, and preloadModel()
              // applies it as the override texture (applyTextureConfigToModel clears it when part
              // textures are given). A malformed value throws here, and the whole entry is then
              // skipped by the catch below.
              mtlLocation = ResourceLocation.parse(config.getTextureConfig().getMainTexture());
            }

            OBJModelReplacement replacement;
            // Imported models carry a file path on disk. They load through OBJLoader.loadFromFile
            // with the config's MTL path instead of resolving objLocation as a resource.
            if (config.isImportedModel() && config.getAbsoluteFilePath() != null) {
              // For imported models, pass the absolute file path so it can load from anywhere
              replacement = new OBJModelReplacement(
                  objLocation, mtlLocation, "entity", entityId,
                  config.getAbsoluteFilePath(), config.getMtlPath());
            } else {
              replacement = new OBJModelReplacement(objLocation, mtlLocation, "entity", entityId);
            }
            // Blocking load. If it fails, the config steps below are skipped and the entry is
            // reported as not available.
            replacement.preloadModel();

            // Apply texture, model parts, and skeleton config
            if (replacement.isModelAvailable()) {
              // Apply texture config if present
              if (config.getTextureConfig() != null) {
                // With part textures, this clears the override that preloadModel set from the main
                // texture. Without them, it sets the same main texture again.
                applyTextureConfigToModel(replacement.getModel(), config.getTextureConfig());
              }
              // Apply model parts config if present
              if (config.getModelParts() != null) {
                applyModelPartsConfig(replacement.getModel(), config.getModelParts());
              }
              // Load skeleton/bone data if present
              if (config.getSkeletonConfig() != null) {
                // Skeleton data is registered under the raw model path string from the config, not
                // under the entity id.
                loadBoneDataFromConfig(config.getModelPath(), config);
              }
            }

            // The config steps above change only the OBJModel object, not this replacement's
            // fields, so this check gives the same result as the first one.
            if (replacement.isModelAvailable()) {
              // Store with consistent key format (namespace:path)
              String canonicalKey = entityId.contains(":") ? entityId : entityId.replaceFirst("_", ":");
              // canonicalKey turns the first underscore into a colon when the id has no colon.
              // minecraft_zombie becomes minecraft:zombie, zombie stays zombie, and
              // examplemod_big_crab becomes examplemod:big_crab. An id whose namespace itself
              // holds an underscore splits at that first underscore, so my_mod_crab gives
              // my:mod_crab.
              entityReplacements.put(canonicalKey, replacement);
              entityCount++;
              LOGGER.info(
                  LOG_PREFIX + " ✅ Registered entity replacement from config: " + canonicalKey
                      + " -> " + config.getModelPath());

              // Also register in WorldEntityManagement so entities render with the model
              try {
                // Build the proper entity type key (e.g., "minecraft:zombie")
                String entityTypeKey = canonicalKey;

                // Passes the canonical key, the model location string, and the main-texture string
                // or null when no main texture was set.
                WorldEntityManagement.set(
                    entityTypeKey,
                    replacement.modelPath.toString(),
                    mtlLocation != null ? mtlLocation.toString() : null);

                LOGGER.info(
                    LOG_PREFIX + " 🔗 Registered entity model in WorldEntityManagement: "
                        + entityTypeKey);
              } catch (Throwable t) {
                // Throwable is caught, so a failure here keeps the map entry and the count made
                // above.
                LOGGER.warning(LOG_PREFIX + " ⚠️ Failed to register in WorldEntityManagement: "
                    + t.getMessage());
              }
            } else {
              LOGGER.warning(
                  LOG_PREFIX + " ❌ Model not available for entity: " + entityId + " ("
                      + config.getModelPath() + ")");
            }
          } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to register entity from config: "
                + entityId + " - " + e.getMessage());
          }
        } else {
          LOGGER.fine(LOG_PREFIX + " ⚠️ Entity config has no model_path: " + entityId);
        }
      }

      // Load block model replacements from configs
      Map<String, UnifiedModelConfig> blockConfigs = configManager.getBlockConfigs();
      // Blocks follow the entity steps but are not registered in WorldEntityManagement.
      for (Map.Entry<String, UnifiedModelConfig> entry : blockConfigs.entrySet()) {
        String blockId = entry.getKey();
        UnifiedModelConfig config = entry.getValue();
        if (!ConfigManager.configExists("blocks", blockId))
          continue;

        if (config.getModelPath() != null && !config.getModelPath().isEmpty()) {
          try {
            ResourceLocation objLocation = ResourceLocation.parse(config.getModelPath());
            ResourceLocation mtlLocation = null;

            if (config.getTextureConfig() != null
                && config.getTextureConfig().getMainTexture() != null
                && !config.getTextureConfig().getMainTexture().isEmpty()) {
              mtlLocation = ResourceLocation.parse(config.getTextureConfig().getMainTexture());
            }

            // For imported models, pass the absolute file path
            OBJModelReplacement replacement;
            // Same imported-model branch as for entities.
            if (config.isImportedModel() && config.getAbsoluteFilePath() != null) {
              replacement = new OBJModelReplacement(
                  objLocation, mtlLocation, "block", blockId,
                  config.getAbsoluteFilePath(), config.getMtlPath());
            } else {
              replacement = new OBJModelReplacement(objLocation, mtlLocation, "block", blockId);
            }
            replacement.preloadModel();

            // Apply texture, model parts, and skeleton config
            if (replacement.isModelAvailable()) {
              if (config.getTextureConfig() != null) {
                applyTextureConfigToModel(replacement.getModel(), config.getTextureConfig());
              }
              if (config.getModelParts() != null) {
                applyModelPartsConfig(replacement.getModel(), config.getModelParts());
              }
              // Load skeleton/bone data if present
              if (config.getSkeletonConfig() != null) {
                loadBoneDataFromConfig(config.getModelPath(), config);
              }
            }

            if (replacement.isModelAvailable()) {
              // Same first-underscore rewrite as for entities.
              String canonicalKey = blockId.contains(":") ? blockId : blockId.replaceFirst("_", ":");
              blockReplacements.put(canonicalKey, replacement);
              blockCount++;
              LOGGER.info(LOG_PREFIX + " ✅ Registered block replacement from config: "
                  + canonicalKey + " -> " + config.getModelPath());
            } else {
              LOGGER.warning(
                  LOG_PREFIX + " ❌ Model not available for block: " + blockId + " ("
                      + config.getModelPath() + ")");
            }
          } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to register block from config: "
                + blockId + " - " + e.getMessage());
          }
        } else {
          LOGGER.fine(LOG_PREFIX + " ⚠️ Block config has no model_path: " + blockId);
        }
      }

      // Load item model replacements from configs
      Map<String, UnifiedModelConfig> itemConfigs = configManager.getItemConfigs();
      // Items follow the block steps: no WorldEntityManagement registration, same key rewrite.
      for (Map.Entry<String, UnifiedModelConfig> entry : itemConfigs.entrySet()) {
        String itemId = entry.getKey();
        UnifiedModelConfig config = entry.getValue();
        if (!ConfigManager.configExists("items", itemId))
          continue;

        if (config.getModelPath() != null && !config.getModelPath().isEmpty()) {
          try {
            ResourceLocation objLocation = ResourceLocation.parse(config.getModelPath());
            ResourceLocation mtlLocation = null;

            if (config.getTextureConfig() != null
                && config.getTextureConfig().getMainTexture() != null
                && !config.getTextureConfig().getMainTexture().isEmpty()) {
              mtlLocation = ResourceLocation.parse(config.getTextureConfig().getMainTexture());
            }

            // For imported models, pass the absolute file path
            OBJModelReplacement replacement;
            if (config.isImportedModel() && config.getAbsoluteFilePath() != null) {
              replacement = new OBJModelReplacement(
                  objLocation, mtlLocation, "item", itemId,
                  config.getAbsoluteFilePath(), config.getMtlPath());
            } else {
              replacement = new OBJModelReplacement(objLocation, mtlLocation, "item", itemId);
            }
            replacement.preloadModel();

            // Apply texture, model parts, and skeleton config
            if (replacement.isModelAvailable()) {
              if (config.getTextureConfig() != null) {
                applyTextureConfigToModel(replacement.getModel(), config.getTextureConfig());
              }
              if (config.getModelParts() != null) {
                applyModelPartsConfig(replacement.getModel(), config.getModelParts());
              }
              // Load skeleton/bone data if present
              if (config.getSkeletonConfig() != null) {
                loadBoneDataFromConfig(config.getModelPath(), config);
              }
            }

            if (replacement.isModelAvailable()) {
              String canonicalKey = itemId.contains(":") ? itemId : itemId.replaceFirst("_", ":");
              itemReplacements.put(canonicalKey, replacement);
              itemCount++;
              LOGGER.info(LOG_PREFIX + " ✅ Registered item replacement from config: "
                  + canonicalKey + " -> " + config.getModelPath());
            } else {
              LOGGER.warning(
                  LOG_PREFIX + " ❌ Model not available for item: " + itemId + " ("
                      + config.getModelPath() + ")");
            }
          } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to register item from config: "
                + itemId + " - " + e.getMessage());
          }
        } else {
          LOGGER.fine(LOG_PREFIX + " ⚠️ Item config has no model_path: " + itemId);
        }
      }

      // Load player/steve model replacements from configs
      Map<String, UnifiedModelConfig> playerConfigs = configManager.getSteveConfigs();
      // Player configs come from getSteveConfigs and are checked against the players folder name.
      for (Map.Entry<String, UnifiedModelConfig> entry : playerConfigs.entrySet()) {
        String playerId = entry.getKey();
        UnifiedModelConfig config = entry.getValue();
        if (!ConfigManager.configExists("players", playerId))
          continue;

        if (config.getModelPath() != null && !config.getModelPath().isEmpty()) {
          try {
            ResourceLocation objLocation = ResourceLocation.parse(config.getModelPath());
            ResourceLocation mtlLocation = null;

            if (config.getTextureConfig() != null
                && config.getTextureConfig().getMainTexture() != null
                && !config.getTextureConfig().getMainTexture().isEmpty()) {
              mtlLocation = ResourceLocation.parse(config.getTextureConfig().getMainTexture());
            }

            // Players have no imported-model branch, so an absolute file path in a player config
            // is not used here.
            OBJModelReplacement replacement = new OBJModelReplacement(objLocation, mtlLocation,
                "player", playerId);
            replacement.preloadModel();

            // Apply texture, model parts, and skeleton config
            if (replacement.isModelAvailable()) {
              if (config.getTextureConfig() != null) {
                applyTextureConfigToModel(replacement.getModel(), config.getTextureConfig());
              }
              if (config.getModelParts() != null) {
                applyModelPartsConfig(replacement.getModel(), config.getModelParts());
              }
              // Load skeleton/bone data if present
              if (config.getSkeletonConfig() != null) {
                loadBoneDataFromConfig(config.getModelPath(), config);
              }
            }

            if (replacement.isModelAvailable()) {
              // Player ids are stored as given, without the underscore-to-colon rewrite the other
              // categories get.
              playerReplacements.put(playerId, replacement);
              playerCount++;
              LOGGER.info(LOG_PREFIX + " ✅ Registered player replacement from config: "
                  + playerId + " -> " + config.getModelPath());
            } else {
              LOGGER.warning(
                  LOG_PREFIX + " ❌ Model not available for player: " + playerId + " ("
                      + config.getModelPath() + ")");
            }
          } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " ❌ Failed to register player from config: "
                + playerId + " - " + e.getMessage());
          }
        } else {
          LOGGER.fine(LOG_PREFIX + " ⚠️ Player config has no model_path: " + playerId);
        }
      }

      // Logs one summary line either way, so an empty result still shows in the log.
      if (entityCount + blockCount + itemCount + playerCount > 0) {
        LOGGER.info(LOG_PREFIX + " 📊 Loaded from configs: " + entityCount + " entities, "
            + blockCount + " blocks, " + itemCount + " items, " + playerCount + " players");
      } else {
        LOGGER.info(LOG_PREFIX + " ℹ️ No model replacements found in configs");
      }
    } catch (Exception e) {
      LOGGER.warning(
          LOG_PREFIX + " ❌ Error loading models from configs: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Scans the entity subfolder of ImportFolderManager's base import folder with java.io.File and
   * loads each OBJ synchronously. Each stored model is also cached and registered in
   * WorldEntityManagement under a minecraft: key.
   */
  private void loadEntityReplacements() {
    File entityDir = new File(ImportFolderManager.getBaseImportDir(), "entity");
    if (!entityDir.exists()) {
      LOGGER.fine("[ModelReplacement] No entity folder found");
      return;
    }
    // The filter lower-cases the name, but the replaceFirst below is case-sensitive, so Zombie.OBJ
    // keeps .OBJ in its key. listFiles returns null when the path is not a directory or an I/O
    // error occurs.
    File[] objFiles = entityDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".obj"));
    if (objFiles == null)
      return;

    LOGGER.info("[ModelReplacement] 🔍 Found " + objFiles.length + " entity OBJ files to load");
    int successCount = 0;
    int failureCount = 0;

    for (File objFile : objFiles) {
      try {
        String filename = objFile.getName().replaceFirst("\\.obj$", "");
        // parse rejects names with characters outside the resource-location rules, and the
        // per-file catch counts that as a failure.
        ResourceLocation objPath = ResourceLocation.parse("objanim:import/entity/" + objFile.getName());

        // Look for MTL file with same name
        File mtlFile = new File(entityDir, filename + ".mtl");
        ResourceLocation texturePath = null;
        // A sibling with the same base name and a .mtl extension becomes the replacement's texture
        // path, which preloadModel passes to setOverrideTexture.
        if (mtlFile.exists()) {
          texturePath = ResourceLocation.parse("objanim:import/entity/" + mtlFile.getName());
          LOGGER.fine("[ModelReplacement]  MTL found for: " + filename);
        }

        // Create replacement
        OBJModelReplacement replacement = new OBJModelReplacement(objPath, texturePath,
            "entity", filename);

        // Preload the model immediately (during initialization)
        LOGGER.fine("[ModelReplacement]  Preloading: " + filename + " from " + objPath);
        replacement.preloadModel();

        if (replacement.isModelAvailable()) {
          entityReplacements.put(filename, replacement);
          LOGGER.info("[ModelReplacement] ✅ Entity replacement LOADED: " + filename);
          successCount++;

          // Register in global model cache for reuse across systems
          try {
            OBJModel preloaded = replacement.getModel();
            if (preloaded != null) {
              // The cache key is the full location string, for example
              // objanim:import/entity/zombie.obj.
              ModelCacheManager.put(replacement.modelPath.toString(), preloaded);
            }
          } catch (Throwable t) {
            // Non-critical - logged and ignored
            LOGGER.warning("[ModelReplacement] ⚠️ Failed to cache model for " + filename + ": "
                + t.getMessage());
          }

          // Also register in WorldEntityManagement for actual rendering
          try {
            // The type key always uses the minecraft namespace, so zombie.obj registers
            // minecraft:zombie.
            String entityTypeKey = "minecraft:" + filename;
            WorldEntityManagement.set(entityTypeKey, replacement.modelPath.toString(),
                texturePath != null ? texturePath.toString() : null);
            LOGGER.info("[ModelReplacement] 🔗 Registered entity model in WorldEntityManagement: "
                + entityTypeKey);
          } catch (Throwable t) {
            LOGGER.warning(
                "[ModelReplacement] ⚠️ Failed to register in WorldEntityManagement: " + t.getMessage());
          }
        } else {
          LOGGER.warning(
              "[ModelReplacement] ❌ Entity replacement FAILED (model not available): " + filename);
          failureCount++;
        }
      } catch (Exception e) {
        LOGGER.warning("[ModelReplacement] ❌ Error registering entity model "
            + objFile.getName() + ": " + e.getMessage());
        e.printStackTrace();
        // Exceptions and not-available results both count as failures in the summary.
        failureCount++;
      }
    }

    LOGGER.info("[ModelReplacement] 📊 Entity replacements: " + successCount + " loaded, "
        + failureCount + " failed");
  }

  /**
   * Same scan as for entities, over the block subfolder and without any WorldEntityManagement
   * registration.
   */
  private void loadBlockReplacements() {
    File blockDir = new File(ImportFolderManager.getBaseImportDir(), "block");
    if (!blockDir.exists()) {
      LOGGER.fine("[ModelReplacement] No block folder found");
      return;
    }
    File[] objFiles = blockDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".obj"));
    if (objFiles == null)
      return;

    LOGGER.info("[ModelReplacement] 🔍 Found " + objFiles.length + " block OBJ files to load");
    int successCount = 0;
    int failureCount = 0;

    for (File objFile : objFiles) {
      try {
        String filename = objFile.getName().replaceFirst("\\.obj$", "");
        ResourceLocation objPath = ResourceLocation.parse("objanim:import/block/" + objFile.getName());

        File mtlFile = new File(blockDir, filename + ".mtl");
        ResourceLocation texturePath = null;
        if (mtlFile.exists()) {
          texturePath = ResourceLocation.parse("objanim:import/block/" + mtlFile.getName());
          LOGGER.fine("[ModelReplacement]  MTL found for: " + filename);
        }

        OBJModelReplacement replacement = new OBJModelReplacement(objPath, texturePath,
            "block", filename);

        // Preload the model immediately (during initialization)
        LOGGER.fine("[ModelReplacement]  Preloading: " + filename + " from " + objPath);
        replacement.preloadModel();

        if (replacement.isModelAvailable()) {
          // Keyed by the bare file name, so a later put under the same name replaces this entry.
          blockReplacements.put(filename, replacement);
          LOGGER.info("[ModelReplacement] ✅ Block replacement LOADED: " + filename);
          successCount++;

          // Register in global model cache for reuse across systems
          try {
            OBJModel preloaded = replacement.getModel();
            if (preloaded != null) {
              ModelCacheManager.put(replacement.modelPath.toString(), preloaded);
            }
          } catch (Throwable t) {
            // Non-critical - logged and ignored
            LOGGER.warning("[ModelReplacement] ⚠️ Failed to cache block model for " + filename
                + ": " + t.getMessage());
          }
        } else {
          LOGGER.warning(
              "[ModelReplacement] ❌ Block replacement FAILED (model not available): " + filename);
          failureCount++;
        }
      } catch (Exception e) {
        LOGGER.warning("[ModelReplacement] ❌ Error registering block model "
            + objFile.getName() + ": " + e.getMessage());
        e.printStackTrace();
        failureCount++;
      }
    }

    LOGGER.info("[ModelReplacement] 📊 Block replacements: " + successCount + " loaded, "
        + failureCount + " failed");
  }

  /**
   * Same scan as for blocks, over the item subfolder.
   */
  private void loadItemReplacements() {
    File itemDir = new File(ImportFolderManager.getBaseImportDir(), "item");
    if (!itemDir.exists()) {
      LOGGER.fine("[ModelReplacement] No item folder found");
      return;
    }
    File[] objFiles = itemDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".obj"));
    if (objFiles == null)
      return;

    LOGGER.info("[ModelReplacement] 🔍 Found " + objFiles.length + " item OBJ files to load");
    int successCount = 0;
    int failureCount = 0;

    for (File objFile : objFiles) {
      try {
        String filename = objFile.getName().replaceFirst("\\.obj$", "");
        ResourceLocation objPath = ResourceLocation.parse("objanim:import/item/" + objFile.getName());

        File mtlFile = new File(itemDir, filename + ".mtl");
        ResourceLocation texturePath = null;
        if (mtlFile.exists()) {
          texturePath = ResourceLocation.parse("objanim:import/item/" + mtlFile.getName());
          LOGGER.fine("[ModelReplacement]  MTL found for: " + filename);
        }

        OBJModelReplacement replacement = new OBJModelReplacement(objPath, texturePath, "item",
            filename);

        // Preload the model immediately (during initialization)
        LOGGER.fine("[ModelReplacement]  Preloading: " + filename + " from " + objPath);
        replacement.preloadModel();

        if (replacement.isModelAvailable()) {
          itemReplacements.put(filename, replacement);
          LOGGER.info("[ModelReplacement] ✅ Item replacement LOADED: " + filename);
          successCount++;

          // Register in global model cache for reuse across systems
          try {
            OBJModel preloaded = replacement.getModel();
            if (preloaded != null) {
              ModelCacheManager.put(replacement.modelPath.toString(), preloaded);
            }
          } catch (Throwable t) {
            // Non-critical - logged and ignored
            LOGGER.warning("[ModelReplacement] ⚠️ Failed to cache item model for " + filename
                + ": " + t.getMessage());
          }
        } else {
          LOGGER.warning(
              "[ModelReplacement] ❌ Item replacement FAILED (model not available): " + filename);
          failureCount++;
        }
      } catch (Exception e) {
        LOGGER.warning("[ModelReplacement] ❌ Error registering item model "
            + objFile.getName() + ": " + e.getMessage());
        e.printStackTrace();
        failureCount++;
      }
    }

    LOGGER.info(
        "[ModelReplacement] 📊 Item replacements: " + successCount + " loaded, " + failureCount + " failed");
  }

  /**
   * Tries up to four spellings and returns the first hit: the exact name; the first underscore
   * turned into a colon when there is no colon; every colon turned into an underscore; and a
   * minecraft: prefix when the name has neither separator. For zombie it tries zombie, then
   * minecraft:zombie. For minecraft:zombie it tries that, then minecraft_zombie. zombie_villager
   * is tried as zombie:villager and never with the minecraft: prefix.
   */
  public OBJModelReplacement getEntityReplacement(String entityName) {
    // Try multiple key formats for consistency
    if (entityName == null)
      return null;

    // 1. Try exact match (fastest)
    OBJModelReplacement replacement = entityReplacements.get(entityName);
    if (replacement != null)
      return replacement;

    // 2. If contains underscore, try with colon (namespace:path format)
    if (entityName.contains("_") && !entityName.contains(":")) {
      String colonFormat = entityName.replaceFirst("_", ":");
      replacement = entityReplacements.get(colonFormat);
      if (replacement != null)
        return replacement;
    }

    // 3. If contains colon, try with underscore
    if (entityName.contains(":")) {
      // replace changes every colon, while step 2 changes only the first underscore.
      String underscoreFormat = entityName.replace(":", "_");
      replacement = entityReplacements.get(underscoreFormat);
      if (replacement != null)
        return replacement;
    }

    // 4. Try with minecraft: prefix
    if (!entityName.contains(":") && !entityName.contains("_")) {
      replacement = entityReplacements.get("minecraft:" + entityName);
      if (replacement != null)
        return replacement;
    }

    // Null means no map key matched any of the tried spellings.
    return null;
  }

  /**
   * Looks up three spellings of the registry id in order. For minecraft:zombie these are
   * minecraft:zombie, zombie and minecraft_zombie. This covers keys written by the config loader,
   * bare file-name keys from imports and mods, and underscore-style ids.
   */
  public OBJModelReplacement getEntityReplacement(EntityType<?> entityType) {
    ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
    if (rl == null)
      return null;

    // Try exact namespace:path match (preferred for custom mods)
    OBJModelReplacement replacement = entityReplacements.get(rl.toString());
    if (replacement != null)
      return replacement;

    // Try path-only match (works for "player" in config)
    replacement = entityReplacements.get(rl.getPath());
    if (replacement != null)
      return replacement;

    // Try namespace_path format (for edge cases)
    String nameWithUnderscore = rl.getNamespace() + "_" + rl.getPath();
    return entityReplacements.get(nameWithUnderscore);
  }

  /**
   * Same four-step spelling search as the string entity overload, against the block map.
   */
  public OBJModelReplacement getBlockReplacement(String blockName) {
    // Try multiple key formats for consistency
    if (blockName == null)
      return null;

    // 1. Try exact match (fastest)
    OBJModelReplacement replacement = blockReplacements.get(blockName);
    if (replacement != null)
      return replacement;

    // 2. If contains underscore, try with colon (namespace:path format)
    if (blockName.contains("_") && !blockName.contains(":")) {
      String colonFormat = blockName.replaceFirst("_", ":");
      replacement = blockReplacements.get(colonFormat);
      if (replacement != null)
        return replacement;
    }

    // 3. If contains colon, try with underscore
    if (blockName.contains(":")) {
      String underscoreFormat = blockName.replace(":", "_");
      replacement = blockReplacements.get(underscoreFormat);
      if (replacement != null)
        return replacement;
    }

    // 4. Try with minecraft: prefix
    if (!blockName.contains(":") && !blockName.contains("_")) {
      replacement = blockReplacements.get("minecraft:" + blockName);
      if (replacement != null)
        return replacement;
    }

    return null;
  }

  /**
   * Same three keys as the entity-type overload. For minecraft:stone they are minecraft:stone,
   * stone and minecraft_stone.
   */
  public OBJModelReplacement getBlockReplacement(Block block) {
    ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(block);
    if (rl == null)
      return null;

    // Try exact namespace:path match (preferred for custom mods)
    OBJModelReplacement replacement = blockReplacements.get(rl.toString());
    if (replacement != null)
      return replacement;

    // Try path-only match (works for "stone" in config)
    replacement = blockReplacements.get(rl.getPath());
    if (replacement != null)
      return replacement;

    // Try namespace_path format (for edge cases)
    String nameWithUnderscore = rl.getNamespace() + "_" + rl.getPath();
    return blockReplacements.get(nameWithUnderscore);
  }

  /**
   * Same four-step spelling search, against the item map.
   */
  public OBJModelReplacement getItemReplacement(String itemName) {
    // Try multiple key formats for consistency
    if (itemName == null)
      return null;

    // 1. Try exact match (fastest)
    OBJModelReplacement replacement = itemReplacements.get(itemName);
    if (replacement != null)
      return replacement;

    // 2. If contains underscore, try with colon (namespace:path format)
    if (itemName.contains("_") && !itemName.contains(":")) {
      String colonFormat = itemName.replaceFirst("_", ":");
      replacement = itemReplacements.get(colonFormat);
      if (replacement != null)
        return replacement;
    }

    // 3. If contains colon, try with underscore
    if (itemName.contains(":")) {
      String underscoreFormat = itemName.replace(":", "_");
      replacement = itemReplacements.get(underscoreFormat);
      if (replacement != null)
        return replacement;
    }

    // 4. Try with minecraft: prefix
    if (!itemName.contains(":") && !itemName.contains("_")) {
      replacement = itemReplacements.get("minecraft:" + itemName);
      if (replacement != null)
        return replacement;
    }

    return null;
  }

  /**
   * Same three keys as the other registry overloads, against the item map.
   */
  public OBJModelReplacement getItemReplacement(Item item) {
    ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item);
    if (rl == null)
      return null;

    // Try exact namespace:path match (preferred for custom mods)
    OBJModelReplacement replacement = itemReplacements.get(rl.toString());
    if (replacement != null)
      return replacement;

    // Try path-only match (works for "lead" in config)
    replacement = itemReplacements.get(rl.getPath());
    if (replacement != null)
      return replacement;

    // Try namespace_path format (for edge cases)
    String nameWithUnderscore = rl.getNamespace() + "_" + rl.getPath();
    return itemReplacements.get(nameWithUnderscore);
  }

  /**
   * True when any of the three registry-key spellings has an entry.
   */
  public boolean hasEntityReplacement(EntityType<?> entityType) {
    return getEntityReplacement(entityType) != null;
  }

  public boolean hasBlockReplacement(Block block) {
    return getBlockReplacement(block) != null;
  }

  public boolean hasItemReplacement(Item item) {
    return getItemReplacement(item) != null;
  }

  /**
   * Returns a copy. Callers may change it without affecting the registry, and later loads do not
   * show up in it.
   */
  public Collection<OBJModelReplacement> getAllEntityReplacements() {
    return new ArrayList<>(entityReplacements.values());
  }

  public Collection<OBJModelReplacement> getAllBlockReplacements() {
    return new ArrayList<>(blockReplacements.values());
  }

  public Collection<OBJModelReplacement> getAllItemReplacements() {
    return new ArrayList<>(itemReplacements.values());
  }

  public Collection<OBJModelReplacement> getAllPlayerReplacements() {
    return new ArrayList<>(playerReplacements.values());
  }

  /**
   * Resolves the name with the spelling fallbacks, then registers its model under
   * targetEntityType, which may name a different entity. A name with no match does nothing and
   * logs nothing.
   */
  public void applyEntityReplacement(String entityName, String targetEntityType) {
    OBJModelReplacement replacement = getEntityReplacement(entityName);
    if (replacement != null) {
      String texturePath = replacement.texturePath != null
          ? replacement.texturePath.toString()
          : null;

      WorldEntityManagement.set(targetEntityType, replacement.modelPath.toString(), texturePath);

      LOGGER.info(
          "[ModelReplacement] Applied entity replacement: " + entityName + " -> " + targetEntityType);
    }
  }

  /**
   * Uses the same lock as initialize, so the two never overlap. The maps are emptied before
   * reloading, so an unsynchronized lookup during the reload can find nothing. This method leaves
   * ModelCacheManager, WorldEntityManagement and texture registrations as they were.
   */
  public synchronized void reload() {
    LOGGER.info("[ModelReplacement] Reloading model replacements...");
    // Clearing the flag first sends concurrent getInstance callers into initialize. They wait on
    // this lock and then find the flag set again.
    initialized = false;
    entityReplacements.clear();
    blockReplacements.clear();
    itemReplacements.clear();
    playerReplacements.clear();
    initializeLocked();
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * The player count is not part of this string.
   */
  public String getStatistics() {
    return String.format("ModelReplacement: %d entities, %d blocks, %d items (%s)",
        entityReplacements.size(), blockReplacements.size(), itemReplacements.size(),
        initialized ? "initialized" : "not initialized");
  }

  /**
   * Read-only views over the live maps, so they show later loads and clears.
   */
  public Map<String, OBJModelReplacement> getBlockReplacements() {
    return Collections.unmodifiableMap(blockReplacements);
  }

  public Map<String, OBJModelReplacement> getEntityReplacements() {
    return Collections.unmodifiableMap(entityReplacements);
  }

  public Map<String, OBJModelReplacement> getItemReplacements() {
    return Collections.unmodifiableMap(itemReplacements);
  }

  /**
   * Exact-key lookup with no spelling fallback; returns null when nothing matches.
   */
  public String getBlockReplacementPath(String name) {
    OBJModelReplacement replacement = blockReplacements.get(name);
    return replacement != null ? replacement.modelPath.toString() : null;
  }

  public String getEntityReplacementPath(String name) {
    OBJModelReplacement replacement = entityReplacements.get(name);
    return replacement != null ? replacement.modelPath.toString() : null;
  }

  public String getItemReplacementPath(String name) {
    OBJModelReplacement replacement = itemReplacements.get(name);
    return replacement != null ? replacement.modelPath.toString() : null;
  }

  /**
   * Model replacement with direct OBJModel reference. Includes lazy loading support.
   */
  public static class OBJModelReplacement {
    /**
     * Null until preloadModel, loadModel or a finished async load in getModel fills it.
     */
    private OBJModel model; // Lazy loaded
    public final ResourceLocation modelPath;
    public final ResourceLocation texturePath;
    public final String category;
    public final String name;
    public final long createdTime;
    /**
     * Set when getModel starts an async load and not cleared afterwards, even if that load yields
     * null.
     */
    private volatile boolean loading = false;
    private volatile CompletableFuture<OBJModel> loadingFuture = null;

    // Path for imported models (file-based, not resource-based)
    private final String absoluteFilePath;
    /**
     * Used together with absoluteFilePath; both are null for resource-based models.
     */
    private final String mtlPath;

    // Runtime transform properties (for config overrides) - mutable properties
    private float scale = 1.0f;
    /**
     * Replaced as a whole by setRotation; getRotation hands out this very array.
     */
    private float[] rotation = new float[] { 0, 0, 0 }; // X, Y, Z in degrees
    private float[] offset = new float[] { 0, 0, 0 }; // X, Y, Z world offset

    public OBJModelReplacement(ResourceLocation modelPath,
        ResourceLocation texturePath,
        String category, String name) {
      // Null absolute and MTL paths mark a resource-based model, loaded through modelPath.
      this(modelPath, texturePath, category, name, null, null);
    }

    /**
     * Constructor for imported models with absolute file paths
     */
    public OBJModelReplacement(ResourceLocation modelPath,
        ResourceLocation texturePath,
        String category, String name,
        String absoluteFilePath, String mtlPath) {
      this.model = null;
      this.modelPath = modelPath;
      this.texturePath = texturePath;
      this.category = category;
      this.name = name;
      this.absoluteFilePath = absoluteFilePath;
      this.mtlPath = mtlPath;
      // Wall-clock milliseconds at construction.
      this.createdTime = System.currentTimeMillis();
    }

    /**
     * Set runtime transform properties for this model replacement
     */
    public void setScale(float scale) {
      // No range check, so zero or negative values are stored as given.
      this.scale = scale;
    }

    public void setRotation(float[] rotation) {
      // Null arrays and arrays not exactly three long are ignored. An accepted array is stored by
      // reference, so later writes by the caller change this replacement.
      if (rotation != null && rotation.length == 3) {
        this.rotation = rotation;
      }
    }

    public void setOffset(float[] offset) {
      // Same rule as setRotation: three elements or ignored, stored by reference.
      if (offset != null && offset.length == 3) {
        this.offset = offset;
      }
    }

    public float getScale() {
      return scale;
    }

    public float[] getRotation() {
      return rotation;
    }

    public float[] getOffset() {
      return offset;
    }

    // Lazy loading support
    public OBJModel getModel() {
      // Non-blocking. It returns the model if present; otherwise it starts or checks an async load
      // and returns null until that load is done. The first call on an unloaded replacement
      // returns null, and later calls pick up the result. Unlike preloadModel, it applies no
      // override texture and does not optimize an async result.
      if (model != null) {
        return model; // Already loaded
      }

      // loading and loadingFuture are written in separate steps, so a thread can see loading true
      // while the future is still null. It then falls through to the locked block, which returns
      // null.
      if (loading && loadingFuture != null) {
        // Currently loading - this shouldn't block the main thread
        // Return null if not done yet
        if (loadingFuture.isDone()) {
          try {
            // get() does not wait here because isDone was checked first. The result is cached in
            // model, so later calls take the fast path.
            model = loadingFuture.get();
            return model;
          } catch (Exception e) {
            return null;
          }
        }
        return null;
      }

      // Start lazy loading - ensure thread safety
      synchronized (this) {
        if (model != null) {
          return model; // Double-check pattern
        }

        // Another thread started the load between the unlocked check and this lock.
        if (loading) {
          return null; // Already being loaded by another thread
        }

        // Set before the future is created, so a second caller inside this lock sees a load in
        // progress. supplyAsync without an executor runs the load on the common ForkJoinPool.
        loading = true;

        // Use CompletableFuture to avoid blocking the main thread
        loadingFuture = CompletableFuture.supplyAsync(() -> {
          try {
            // Use absolute path loading for imported models, resource loading for others
            if (absoluteFilePath != null) {
              return OBJLoader.loadFromFile(absoluteFilePath, mtlPath);
            } else {
              return OBJLoader.loadWithMTLOrFallback(modelPath);
            }
          } catch (Exception e) {
            // Exceptions become a null result, so the future completes normally. After that, each
            // getModel call reads null from it.
            LOGGER.warning("Failed to lazy load model " + name + ": " + e.getMessage());
            return null;
          }
        });

        return null; // Return null until loaded
      }
    }

    // Force loading (for immediate use)
    public OBJModel loadModel() {
      // Blocking load on the calling thread that ignores any async load in progress and takes no
      // lock. It applies no override texture and does not call ensureOptimized.
      if (model != null) {
        return model;
      }

      try {
        // Use absolute path loading for imported models, resource loading for others
        if (absoluteFilePath != null) {
          model = OBJLoader.loadFromFile(absoluteFilePath, mtlPath);
        } else {
          model = OBJLoader.loadWithMTLOrFallback(modelPath);
        }
        return model;
      } catch (Exception e) {
        LOGGER.warning("Failed to load model " + name + ": " + e.getMessage());
        return null;
      }
    }

    /**
     * The blocking load used by every loader in this registry. Unlike loadModel, it also applies
     * texturePath as the override texture and calls ensureOptimized. An exception from the loader
     * leaves model null, which isModelAvailable then reports as not available.
     */
    public void preloadModel() {
      if (model != null) {
        return; // Already loaded
      }
      try {
        LOGGER.fine("Preloading model: " + name + " from "
            + (absoluteFilePath != null ? absoluteFilePath : modelPath.toString()));

        // Use absolute path loading for imported models, resource loading for others
        if (absoluteFilePath != null) {
          // Imported models read from disk with their own MTL path; others resolve modelPath as a
          // resource and let the loader fall back when no MTL is found.
          model = OBJLoader.loadFromFile(absoluteFilePath, mtlPath);
        } else {
          model = OBJLoader.loadWithMTLOrFallback(modelPath);
        }

        if (model != null) {
          // Apply override texture if available
          if (texturePath != null) {
            // The config loaders pass the main texture here, and applyTextureConfigToModel may
            // later clear or reset this override.
            model.setOverrideTexture(texturePath);
          }
          model.ensureOptimized();
          LOGGER.info("✅ Successfully preloaded model: " + name);
        } else {
          LOGGER.warning("❌ Model preloading returned null for: " + name);
        }
      } catch (Exception e) {
        LOGGER.severe("❌ Failed to preload model " + name + ": " + e.getMessage());
        e.printStackTrace();
      }
    }

    public boolean isModelAvailable() {
      // True once the model is set, or once an async load has finished without an exception.
      // Because the async lambda turns failures into null, a finished null load also counts as
      // available while getModel still returns null.
      return model != null || (loadingFuture != null && loadingFuture.isDone() && !loadingFuture.isCompletedExceptionally());
    }

    @Override
    public String toString() {
      // Produces, for example, entity/zombie (with texture).
      return category + "/" + name + " ("
          + (texturePath != null ? "with texture" : "no texture") + ")";
    }
  }

  /**
   * Apply texture configuration from UnifiedModelConfig to OBJModel. Only main_texture sets a
   * global override, and only when no part textures are given; part textures use specific part
   * names.
   */
  private static void applyTextureConfigToModel(
      OBJModel model,
      UnifiedModelConfig.TextureConfig textureConfig) {
    // A null model or null config is ignored.
    if (model == null || textureConfig == null)
      return;

    try {
      // Check part_texture first - these do not set a global override
      boolean hasPartTextures = textureConfig.getPartTextures() != null
          && !textureConfig.getPartTextures().isEmpty();

      // When part textures exist, main_texture is not applied here, and the override
      // preloadModel() set from it is cleared.
      if (hasPartTextures) {
        // Clears any global override, including the one preloadModel set from the main texture, so
        // main_texture has no effect when part textures exist.
        model.setOverrideTexture(null);
        int appliedCount = 0;
        for (Map.Entry<String, String> entry : textureConfig.getPartTextures()
            .entrySet()) {
          String partName = entry.getKey();
          String texturePath = entry.getValue();

          // Entries with a null part name or a null or empty path are skipped without being
          // counted.
          if (partName != null && texturePath != null && !texturePath.isEmpty()) {
            try {
              // A malformed path throws, is logged at fine level, and skips only this part.
              ResourceLocation partTex = ResourceLocation.parse(texturePath);
              model.setOverrideTextureForPart(partName, partTex);

              // Also set for material name patterns (auto-detect material from part name)
              String materialName = extractMaterialFromPartName(partName);
              // Also maps the texture to a material name taken from the part. For body|mtl:skin|
              // this also sets material skin; an empty result is not applied.
              if (materialName != null && !materialName.isEmpty()) {
                model.setOverrideTextureForMaterial(materialName, partTex);
              }

              appliedCount++;
              LOGGER.fine("✅ Applied part_texture: " + partName + " -> " + partTex);
            } catch (Exception e) {
              LOGGER.fine(
                  "Failed to apply part_texture for " + partName + ": " + e.getMessage());
            }
          }
        }
        // The count includes only parts whose texture parsed.
        LOGGER.info("✅ Applied " + appliedCount
            + " part textures to model (no global override)");
      }
      // Only apply main_texture as global override if no part_textures are present
      else if (textureConfig.getMainTexture() != null
          && !textureConfig.getMainTexture().isEmpty()) {
        try {
          ResourceLocation mainTex = ResourceLocation
              .parse(textureConfig.getMainTexture());
          // Sets the same global override that preloadModel applies when the config loaders pass
          // the main texture as texturePath.
          model.setOverrideTexture(mainTex);
          LOGGER.fine("✅ Applied main_texture as global override: " + mainTex);
        } catch (Exception e) {
          LOGGER.warning(
              "❌ Failed to parse main_texture: "
                  + textureConfig.getMainTexture()
                  + " - " + e.getMessage());
        }
      }
    } catch (Exception e) {
      LOGGER.warning("❌ Failed to apply texture_config to model: " + e.getMessage());
    }
  }

  /**
   * Extract material name from part name for material-specific texture lookup. Part names may
   * contain material references like "mesh1|mtl:material_name|"
   */
  private static String extractMaterialFromPartName(String partName) {
    // Null or empty input yields null.
    if (partName == null || partName.isEmpty()) {
      return null;
    }
    // Try to find material reference in part name: |mtl:material_name|
    int mtlStart = partName.indexOf("|mtl:");
    // Looks for |mtl: followed by a closing pipe. In body|mtl:skin| the marker starts at 4, the
    // search for a pipe starts at 9 and finds 13, giving skin. Without a closing pipe the fallback
    // below runs, and a|mtl:| gives an empty name.
    if (mtlStart >= 0) {
      int mtlEnd = partName.indexOf("|", mtlStart + 5);
      if (mtlEnd > mtlStart) {
        return partName.substring(mtlStart + 5, mtlEnd);
      }
    }
    // Fallback: use part name as material name (strip suffixes)
    String baseName = partName;
    // Cut at the first '.' and then at the first '|'
    int dotIndex = baseName.indexOf('.');
    // dotIndex > 0 leaves names that start with a dot whole: arm.001 becomes arm, while .hidden
    // stays .hidden.
    if (dotIndex > 0) {
      baseName = baseName.substring(0, dotIndex);
    }
    int pipeIndex = baseName.indexOf('|');
    // Same rule for the first pipe once the dot cut is done: leg|x becomes leg.
    if (pipeIndex > 0) {
      baseName = baseName.substring(0, pipeIndex);
    }
    // trim removes surrounding spaces. A name made only of spaces yields an empty string, which
    // the caller skips.
    return baseName.trim();
  }

  /**
   * Apply model parts configuration from UnifiedModelConfig to OBJModel. Sets pivot points for
   * specific model parts.
   */
  private static void applyModelPartsConfig(
      OBJModel model,
      Map<String, UnifiedModelConfig.ModelPartConfig> modelParts) {
    // A missing model or a null or empty map returns without doing anything.
    if (model == null || modelParts == null || modelParts.isEmpty())
      return;

    try {
      int pivotCount = 0;
      for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry : modelParts
          .entrySet()) {
        String partName = entry.getKey();
        UnifiedModelConfig.ModelPartConfig partConfig = entry.getValue();

        // Null part entries are skipped; the loop continues with the rest.
        if (partConfig == null)
          continue;

        // Handle pivot point
        UnifiedModelConfig.PivotPoint pivot = partConfig.getPivotPoint();
        if (pivot != null) {
          // Coordinates are passed as read from the config, with no conversion.
          model.setPartPivot(partName, pivot.x, pivot.y, pivot.z);
          pivotCount++;
          LOGGER.fine(
              "✅ Applied pivot point for part '"
                  + partName
                  + "': ("
                  + pivot.x
                  + ", "
                  + pivot.y
                  + ", "
                  + pivot.z
                  + ")");
        }

        // Visibility toggle is only logged
        if (!partConfig.isVisible()) {
          LOGGER.fine("⚠️ Part visibility toggle not yet implemented for: " + partName);
        }
      }

      if (pivotCount > 0) {
        LOGGER.info("✅ Applied " + pivotCount + " pivot points from model_parts config");
      }
    } catch (Exception e) {
      // One exception ends the loop, but pivots already applied to the model stay applied.
      LOGGER.warning("❌ Failed to apply model_parts config: " + e.getMessage());
    }
  }

  /**
   * Load bone and animation data from UnifiedModelConfig into BoneAnimationManager.
   */
  private static void loadBoneDataFromConfig(String modelKey, UnifiedModelConfig config) {
    try {
      UnifiedModelConfig.SkeletonConfig skelConfig = config.getSkeletonConfig();
      // A skeleton section without a bone list registers nothing, not even animations.
      if (skelConfig == null || skelConfig.getBones() == null) {
        return;
      }

      BoneAnimationManager manager = BoneAnimationManager.getInstance();

      // 1. Initialize Skeleton
      Skeleton skeleton = new Skeleton(modelKey);
      Map<String, Bone> boneMap = new HashMap<>();

      // First pass: Create all bones
      for (UnifiedModelConfig.BoneConfig boneConfig : skelConfig.getBones()) {
        // A bone config missing its head or tail throws on getX. The outer catch then drops the
        // whole skeleton and its animations, and nothing is registered for this model.
        Bone bone = skeleton.createBone(
            boneConfig.getName(),
            boneConfig.getHead().getX(),
            boneConfig.getHead().getY(),
            boneConfig.getHead().getZ(),
            boneConfig.getTail().getX(),
            boneConfig.getTail().getY(),
            boneConfig.getTail().getZ());

        // Set weights if available
        if (boneConfig.getVertexWeights() != null) {
          for (Map.Entry<String, Float> wEntry : boneConfig.getVertexWeights().entrySet()) {
            // Weights are keyed by a string from the config and set on the bone as given.
            bone.setVertexWeight(wEntry.getKey(), wEntry.getValue());
          }
        }
        boneMap.put(boneConfig.getName(), bone);
      }

      // Second pass: Link parents
      for (UnifiedModelConfig.BoneConfig boneConfig : skelConfig.getBones()) {
        // Parents are linked in a second pass, so a parent may come after its child in the list.
        // Names refer to bones created in the first pass.
        if (boneConfig.getParent() != null && !boneConfig.getParent().isEmpty()) {
          skeleton.setParent(boneConfig.getName(), boneConfig.getParent());
        }
      }

      // Runs after every parent link is set, so the bind pose is computed on the complete
      // hierarchy.
      skeleton.computeBindPose();

      // 2. Prepare Animation Map
      Map<String, BoneAnimationData> stagedAnimations = new LinkedHashMap<>();
      // Animations are staged in a LinkedHashMap, which keeps config order. They are handed to the
      // manager together with the skeleton once all are built, so a failure partway through
      // registers neither.
      if (config.getBoneAnimations() != null) {
        for (Map.Entry<String, UnifiedModelConfig.BoneAnimationConfig> animEntry : config
            .getBoneAnimations().entrySet()) {
          UnifiedModelConfig.BoneAnimationConfig animConfig = animEntry.getValue();
          // Keyed by the animation's own name field, not by the config map key. When two
          // animations share a name, the last one remains.
          BoneAnimationData animData = new BoneAnimationData(animConfig.getName());
          animData.setTotalFrames(animConfig.getTotalFrames());
          animData.setFps(animConfig.getFps());
          animData.setLoop(animConfig.isLoop());

          // Load keyframes
          if (animConfig.getBoneKeyframes() != null) {
            for (Map.Entry<String, List<UnifiedModelConfig.BoneKeyframeConfig>> boneKfEntry : animConfig
                .getBoneKeyframes().entrySet()) {
              String boneName = boneKfEntry.getKey();
              for (UnifiedModelConfig.BoneKeyframeConfig kfConfig : boneKfEntry.getValue()) {
                // Each keyframe starts from BoneKeyframe defaults, and channels missing from the
                // config keep them.
                BoneKeyframe kf = new BoneKeyframe(kfConfig.getFrame());
                if (kfConfig.getRotation() != null) {
                  kf.rotationX = kfConfig.getRotation().getX();
                  kf.rotationY = kfConfig.getRotation().getY();
                  kf.rotationZ = kfConfig.getRotation().getZ();
                }
                if (kfConfig.getScale() != null) {
                  kf.scaleX = kfConfig.getScale().getX();
                  kf.scaleY = kfConfig.getScale().getY();
                  kf.scaleZ = kfConfig.getScale().getZ();
                }
                if (kfConfig.getPosition() != null) {
                  kf.positionX = kfConfig.getPosition().getX();
                  kf.positionY = kfConfig.getPosition().getY();
                  kf.positionZ = kfConfig.getPosition().getZ();
                }
                // An unknown or null interpolation name makes valueOf throw. The empty catch keeps
                // the keyframe's default interpolation.
                try {
                  kf.interpolation = BoneKeyframe.InterpolationType
                      .valueOf(kfConfig.getInterpolation());
                } catch (Exception e) {
                }
                animData.addKeyframe(boneName, kf);
              }
            }
          }
          stagedAnimations.put(animConfig.getName(), animData);
        }
      }

      // 3. Register with Manager
      manager.replaceModelData(modelKey, skeleton, stagedAnimations);

      // Reached after replaceModelData has registered the skeleton and animations under modelKey.
      // The config loaders pass the config's model path string as that key.
      LOGGER.info("[ModelReplacement] ✅ Loaded bone animation data for: " + modelKey);
    } catch (Exception e) {
      LOGGER.warning(
          "[ModelReplacement] ❌ Failed to load bone animation data: " + e.getMessage());
    }
  }
}
