/*
 * Connects GUI-facing calls for models, entity templates, animation sets, pivots and bone
 * animations to per-category documents that ConfigManager reads and writes. Most readers list the
 * storage ids in a category, load each UnifiedModelConfig and copy its fields into the GUI's DTOs.
 * Most writers load the stored document, usually edit a deep copy, overlay the supplied fields and
 * save it back. A model path becomes a category/id pair either directly through
 * extractCategoryAndName or through resolveModelReferenceResult, which scans every model category
 * for a matching stored path. Animation-set ids live both in "animation_sets" documents and on
 * model documents, so lookup, listing and removal search both. In-memory state is limited to the
 * UnifiedData caches and two concurrent texture maps, and loaded bone data is fully staged before
 * BoneAnimationManager receives it in a single call.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.AnimationIdentity;
import com.draritix.objanim.common.animation.AnimationModelIdentity;
import com.draritix.objanim.common.animation.AnimationSetLookupPolicy;
import com.draritix.objanim.common.animation.AnimationSetRemovalPlan;
import com.draritix.objanim.common.animation.AnimationSetRemovalResult;
import com.draritix.objanim.common.animation.AnimationValidation;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simplified unified configuration manager backed by ConfigManager.
 * 
 * This is a facade that delegates to ConfigManager for new unified system,
 * while maintaining backward compatibility with legacy systems.
 */
public final class UnifiedConfigManager {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private UnifiedConfigManager() {}
    
    /**
     * Unified data container for backward compatibility.
     */
    public static class UnifiedData {
        /**
         * Public, mutable holders that callers fill directly; no method in this class reads or
         * writes registry or any of the four all* lists.
         */
        public Map<String, ModelReplacementMapping> registry = new HashMap<>();
        public List<String> allWorldEntities = new ArrayList<>();
        public List<String> allBlockOverrides = new ArrayList<>();
        public List<String> allItemConversions = new ArrayList<>();
        public List<String> allEntityTemplates = new ArrayList<>();
        
        // Additional collections for backward compatibility
        public Map<String, BehaviorMapping> behaviorMappings = new HashMap<>();
        /**
         * Per-kind replacement maps kept alongside registry; as with registry, this class only
         * allocates them and never populates or queries them.
         */
        public Map<String, ModelReplacementMapping> entityReplacements = new HashMap<>();
        public Map<String, ModelReplacementMapping> blockReplacements = new HashMap<>();
        public Map<String, ModelReplacementMapping> itemReplacements = new HashMap<>();
        public Map<String, ModelReplacementMapping> playerReplacements = new HashMap<>();
        
        // Allow model index to be stored on the cache
        public Object modelIndex = null;
        
        /**
         * Model replacement mapping for backward compatibility.
         */
        public static class ModelReplacementMapping {
            public String modelPath;
            public String scope;
            public String modelKey;
        }
        
        /**
         * Behavior mapping for backward compatibility.
         */
        public static class BehaviorMapping {
            // Placeholder for backward compatibility
        }
    }
    
    /** Public cache object. */
    public static UnifiedData CACHE = new UnifiedData();

    /**
     * A separate UnifiedData instance from the public CACHE field: getCache, the model index and
     * the behavior-mapping accessors all use this one, so writes through CACHE are not visible
     * through them.
     */
    private static UnifiedData cache = new UnifiedData();

    /**
     * Category name for standalone animation-set documents; it is passed to listModels,
     * loadConfig, hasConfigStorageRecord and saveConfigResult, and removal may delete documents in
     * it.
     */
    private static final String ANIMATION_SET_CATEGORY = "animation_sets";

    /** No-op; model configuration lives in ConfigManager/JSON records. */
    public static void load() {
    }

    /** No-op; unified JSON is already persistent. */
    public static void save() {
        // No-op.
    }

    /**
     * Returns the live private instance, not a copy, so callers that mutate its maps change what
     * the other accessors return.
     */
    public static UnifiedData getCache() {
        return cache;
    }

    public static Object getModelIndex() {
        return cache.modelIndex;
    }

    /**
     * Stores the reference as given; getModelIndex later returns the same object, and null is
     * accepted and simply clears the slot.
     */
    public static void setModelIndex(Object data) {
        cache.modelIndex = data;
    }

    /**
     * Get all world entities for GUI management compatibility.
     */
    public static Map<String, WorldEntityManagement.Entry> getAllWorldEntities() {
        // Builds a fresh map on each call, keyed by storage id in "entities". The try wraps the
        // whole loop, so an exception from any load stops the scan but keeps the entries already
        // added, and the partial map is still returned.
        Map<String, WorldEntityManagement.Entry> result = new HashMap<>();
        try {
            List<String> entities = ConfigManager.listModels("entities");
            for (String name : entities) {
                UnifiedModelConfig config = ConfigManager.loadConfig("entities", name);
                if (config != null) {
                    WorldEntityManagement.Entry entry = new WorldEntityManagement.Entry();
                    entry.modelPath = config.getModelPath();
                    entry.texturePath = config.getTexturePath();
                    if (config.transform != null) {
                        // Each axis is copied as a boxed value or null, so the GUI can tell a
                        // missing translation or rotation apart from an explicit zero; with no
                        // transform at all every offset and rotation stays at the Entry's default.
                        entry.offsetX = config.transform.translation != null ? config.transform.translation.x : null;
                        entry.offsetY = config.transform.translation != null ? config.transform.translation.y : null;
                        entry.offsetZ = config.transform.translation != null ? config.transform.translation.z : null;
                        entry.rotationX = config.transform.rotation != null ? config.transform.rotation.x : null;
                        entry.rotationY = config.transform.rotation != null ? config.transform.rotation.y : null;
                        entry.rotationZ = config.transform.rotation != null ? config.transform.rotation.z : null;
                    }
                    result.put(name, entry);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading world entities: " + e.getMessage());
        }
        return result;
    }

    /**
     * Get all block overrides for GUI management compatibility.
     */
    public static Map<String, BlockOverrideRegistry.Mapping> getAllBlockOverrides() {
        // Same scan-and-copy pattern as getAllWorldEntities, but over "blocks", copying model
        // path, texture path and collision profile; a failure partway returns what was collected
        // so far.
        Map<String, BlockOverrideRegistry.Mapping> result = new HashMap<>();
        try {
            List<String> blocks = ConfigManager.listModels("blocks");
            for (String name : blocks) {
                UnifiedModelConfig config = ConfigManager.loadConfig("blocks", name);
                if (config != null) {
                    BlockOverrideRegistry.Mapping mapping = new BlockOverrideRegistry.Mapping();
                    mapping.modelPath = config.getModelPath();
                    mapping.texturePath = config.getTexturePath();
                    mapping.collisionProfile = config.getCollisionProfile();
                    result.put(name, mapping);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading block overrides: " + e.getMessage());
        }
        return result;
    }

    /**
     * Get all item conversions for GUI management compatibility.
     */
    public static Map<String, ItemConversionRegistry.Mapping> getAllItemConversions() {
        // The mapping's itemTypeKey is filled from the storage id itself, so the map key and
        // itemTypeKey are always equal for entries built here.
        Map<String, ItemConversionRegistry.Mapping> result = new HashMap<>();
        try {
            List<String> items = ConfigManager.listModels("items");
            for (String name : items) {
                UnifiedModelConfig config = ConfigManager.loadConfig("items", name);
                if (config != null) {
                    ItemConversionRegistry.Mapping mapping = new ItemConversionRegistry.Mapping();
                    mapping.itemTypeKey = name;
                    mapping.modelPath = config.getModelPath();
                    mapping.texturePath = config.getTexturePath();
                    result.put(name, mapping);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading item conversions: " + e.getMessage());
        }
        return result;
    }

    /**
     * Get all entity templates for GUI management compatibility.
     */
    public static Map<String, TypeTemplateManager.Template> getAllEntityTemplates() {
        // A LinkedHashMap keeps the order listModels returned. There is no try block, so a load
        // exception propagates to the caller instead of giving a partial map.
        Map<String, TypeTemplateManager.Template> result = new LinkedHashMap<>();
        for (String storageId : ConfigManager.listModels("entities")) {
            UnifiedModelConfig config = ConfigManager.loadConfig("entities", storageId);
            if (config == null) continue;
            String id = config.getTemplateId();
            if (id == null || id.isBlank()) {
                // When no template id is stored, the key is taken from the storage id: for example
                // "__named_goblin" becomes "__named:goblin" and "zombie" stays "zombie". If two
                // documents produce the same key, the later put replaces the earlier template.
                id = storageId.startsWith("__named_")
                        ? "__named:"
                                + storageId.substring("__named_".length())
                        : storageId;
            }
            result.put(id, toTemplate(config));
        }
        return result;
    }

    /**
     * Older variant keyed by storage id that copies only model path, texture path, offsets and
     * rotations; scale, animations and pivots are not read.
     */
    private static Map<String, TypeTemplateManager.Template> legacyGetAllEntityTemplates() {
        Map<String, TypeTemplateManager.Template> result = new HashMap<>();
        try {
            List<String> entities = ConfigManager.listModels("entities");
            for (String name : entities) {
                UnifiedModelConfig config = ConfigManager.loadConfig("entities", name);
                if (config != null) {
                    TypeTemplateManager.Template template = new TypeTemplateManager.Template();
                    template.modelPath = config.getModelPath();
                    template.texturePath = config.getTexturePath();
                    if (config.transform != null) {
                        template.offsetX = config.transform.translation != null ? config.transform.translation.x : null;
                        template.offsetY = config.transform.translation != null ? config.transform.translation.y : null;
                        template.offsetZ = config.transform.translation != null ? config.transform.translation.z : null;
                        template.rotationX = config.transform.rotation != null ? config.transform.rotation.x : null;
                        template.rotationY = config.transform.rotation != null ? config.transform.rotation.y : null;
                        template.rotationZ = config.transform.rotation != null ? config.transform.rotation.z : null;
                    }
                    result.put(name, template);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading entity templates: " + e.getMessage());
        }
        return result;
    }

    /**
     * Get behavior mappings for GUI compatibility.
     * @return Map of behavior mappings held in the cache
     */
    public static Map<String, UnifiedData.BehaviorMapping> getBehaviorMappings() {
        // Returns the cache's live map, so edits by the caller are immediately visible to later
        // calls.
        return cache.behaviorMappings;
    }

    /**
     * Replaces the map reference outright; passing null makes getBehaviorMappings return null
     * afterwards.
     */
    public static void setBehaviorMappings(Map<String, UnifiedData.BehaviorMapping> mappings) {
        cache.behaviorMappings = mappings;
    }

    /**
     * Get default activity for a model for GUI compatibility.
     */
    public static String getDefaultActivityForModel(String modelPath) {
        try {
            // Falls back to "idle" in every failure case: a path that cannot be split, a document
            // without "currentActivity", or any exception thrown while loading or reading the
            // JSON.
            String[] parts = extractCategoryAndName(modelPath);
            if (parts == null) return "idle";
            JsonObject config = ConfigManager.loadModel(parts[0], parts[1]);
            return config.has("currentActivity") ? config.get("currentActivity").getAsString() : "idle";
        } catch (Exception e) {
            return "idle";
        }
    }

    /**
     * Set default activity for a model for GUI compatibility.
     */
    public static void setDefaultActivityForModel(String modelPath, String activity) throws Exception {
        // Read-modify-write of the whole JSON document in the category and id derived from the
        // path. An unsplittable path returns without saving or error, while load and save
        // exceptions propagate to the caller.
        String[] parts = extractCategoryAndName(modelPath);
        if (parts != null) {
            JsonObject config = ConfigManager.loadModel(parts[0], parts[1]);
            config.addProperty("currentActivity", activity);
            ConfigManager.saveModel(parts[0], parts[1], config);
        }
    }

    /**
     * Set default activity for entity type for GUI compatibility.
     */
    public static void setDefaultActivityForEntityType(String entityType, String activity) {
        // No-op
    }

    /**
     * Get whether GUI thumbnails are enabled for GUI compatibility.
     */
    public static boolean isGuiThumbnailsEnabled() {
        // Fixed GUI settings: thumbnails are on, kept in "thumbnails" at 256 pixels and generated
        // when missing, and texture overrides are enabled. Nothing reads these values from
        // configuration.
        return true;
    }

    /**
     * Get thumbnail directory for GUI compatibility.
     */
    public static String getThumbnailDir() {
        return "thumbnails";
    }

    /**
     * Get thumbnail size for GUI compatibility.
     */
    public static int getThumbnailSize() {
        return 256;
    }

    /**
     * Get whether thumbnails should be generated if missing for GUI compatibility.
     */
    public static boolean isGenerateThumbnailsIfMissing() {
        return true;
    }

    /**
     * Get whether texture overrides are enabled for GUI compatibility.
     */
    public static boolean isTextureOverridesEnabled() {
        return true;
    }

    /**
     * Apply pivot points to a loaded OBJModel instance.
     * Loads the unified config and applies any pivot points defined for model parts.
     * 
     * @param modelPath The model path (used to find unified config)
     * @param model The OBJModel instance to apply pivots to
     */
    public static void applyPivots(String modelPath, Object model) {
        // The pattern match rejects both null and non-OBJModel arguments, so callers can pass any
        // loaded model and only OBJModel instances are changed.
        if (!(model instanceof OBJModel objModel)) {
            return;
        }
        
        try {
            // Extract category and model ID from path
            String[] parts = extractCategoryAndName(modelPath);
            if (parts == null) {
                return;
            }
            
            String category = parts[0];
            String name = parts[1];
            
            // Load unified config
            UnifiedModelConfig config = ConfigManager.getInstance().getConfigByCategory(category, name);
            if (config == null || config.getModelParts() == null) {
                return;  // No config or no parts defined
            }
            
            // Apply each model part's pivot
            int appliedPivots = 0;
            // Every part entry with a pivot is pushed to the model by name; parts without a pivot
            // are skipped and keep whatever pivot the model already had.
            for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry : config.getModelParts().entrySet()) {
                String partName = entry.getKey();
                UnifiedModelConfig.ModelPartConfig partConfig = entry.getValue();
                
                if (partConfig.getPivotPoint() != null) {
                    UnifiedModelConfig.PivotPoint pivot = partConfig.getPivotPoint();
                    objModel.setPartPivot(partName, pivot.x, pivot.y, pivot.z);
                    appliedPivots++;
                }
            }
            
            // Logs at FINE only when at least one pivot was applied, so models with no pivots
            // produce no log output; failures are also logged only at FINE.
            if (appliedPivots > 0) {
                java.util.logging.Logger.getLogger("OBJAnim-UnifiedConfigManager")
                    .fine("✅ Applied " + appliedPivots + " pivot points to " + modelPath);
            }
        } catch (Exception e) {
            // Silently fail - pivots are optional
            java.util.logging.Logger.getLogger("OBJAnim-UnifiedConfigManager")
                .fine("⚠️ Failed to apply pivots for " + modelPath + ": " + e.getMessage());
        }
    }

    /**
     * Set pivot point for a specific model part and save to unified config.
     * 
     * @param modelPath The model path
     * @param partName The model part name
     * @param x X coordinate of pivot
     * @param y Y coordinate of pivot
     * @param z Z coordinate of pivot
     * @throws Exception if save fails
     */
    public static void setPivotForPart(String modelPath, String partName, float x, float y, float z) throws Exception {
        // An unsplittable path returns silently without saving. Unlike applyPivots, exceptions
        // from loading or saving propagate to the caller.
        String[] parts = extractCategoryAndName(modelPath);
        if (parts == null) return;
        
        String category = parts[0];
        String modelId = parts[1];
        
        // Load existing config or create new one
        UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
        // A missing document is started with just the model id and model path derived from the
        // arguments; all other fields keep UnifiedModelConfig defaults.
        if (config == null) {
            config = new UnifiedModelConfig();
            config.setModelId(modelId);
            config.setModelPath(modelPath);
        }
        
        // Ensure modelParts map exists
        Map<String, UnifiedModelConfig.ModelPartConfig> modelParts = config.getModelParts();
        // A newly created map is only attached by setModelParts further down, so both the put and
        // that setter call are needed for a new part to be stored.
        if (modelParts == null) {
            modelParts = new HashMap<>();
        }
        
        // Get or create model part config
        UnifiedModelConfig.ModelPartConfig partConfig = modelParts.get(partName);
        if (partConfig == null) {
            partConfig = new UnifiedModelConfig.ModelPartConfig();
            partConfig.setPartName(partName);
        }
        
        // Set pivot point
        UnifiedModelConfig.PivotPoint pivot = new UnifiedModelConfig.PivotPoint(x, y, z);
        // Replaces any earlier pivot for this part with a new PivotPoint holding the given floats;
        // other fields of the part config are left as loaded.
        partConfig.setPivotPoint(pivot);
        
        // Save back
        modelParts.put(partName, partConfig);
        config.setModelParts(modelParts);
        
        // The success message is printed only after saveConfig returns; a save exception skips it
        // and reaches the caller.
        ConfigManager.saveConfig(category, modelId, config);
        System.out.println("✅ Pivot saved for part '" + partName + "' in " + category + "/" + modelId + ": (" + x + ", " + y + ", " + z + ")");
    }

    /**
     * Set animation set for GUI compatibility.
     * Saves animation keyframes to unified config.
     */
    public static void setAnimationSet(String name, String modelPath, Object animations, Object partAnimations) {
        // The SaveResult is discarded, so a caller of this overload cannot see validation or save
        // failures.
        setAnimationSetResult(name, modelPath, animations, partAnimations);
    }

    /** Adapter that builds set data from untyped animation maps. */
    public static SaveResult setAnimationSetResult(String name, String modelPath,
                                                   Object animations, Object partAnimations) {
        // Checks the name first, then the model path, before any cast or I/O; the typed overload
        // repeats the same checks because it is also public.
        if (name == null || name.isBlank() || name.length() > AnimationValidation.MAX_IDENTIFIER) {
            return SaveResult.failure("animation-set name is blank or too long", null, null);
        }
        if (modelPath == null || modelPath.isBlank()) {
            return SaveResult.failure("model path is required", null, null);
        }
        try {
            AnimationSetManager.SetData data = new AnimationSetManager.SetData();
            data.name = name;
            data.modelPath = modelPath;
            // Because of erasure, the cast only checks that the object is a Map: a non-Map throws
            // ClassCastException here, while wrong key or element types pass and can fail later
            // during encoding. Null maps become empty LinkedHashMaps, meaning no authored
            // activities.
            data.animations = animations == null ? new LinkedHashMap<>()
                    : (Map<String, List<Keyframe>>) animations;
            data.partAnimations = partAnimations == null ? new LinkedHashMap<>()
                    : (Map<String, Map<String, List<Keyframe>>>) partAnimations;
            return setAnimationSetResult(name, data);
        } catch (ClassCastException exception) {
            return SaveResult.failure("invalid animation map type", null, exception);
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to build animation set: "
                    + exception.getMessage(), null, exception);
        }
    }

    /** Save a complete animation set to animation-set storage. */
    public static SaveResult setAnimationSetResult(String name, AnimationSetManager.SetData data) {
        // Validation order is data, then name, then model path, and each check returns a failure
        // message without touching storage.
        if (data == null) {
            return SaveResult.failure("animation-set data is required", null, null);
        }
        if (name == null || name.isBlank() || name.length() > AnimationValidation.MAX_IDENTIFIER) {
            return SaveResult.failure("animation-set name is blank or too long", null, null);
        }
        if (data.modelPath == null || data.modelPath.isBlank()) {
            return SaveResult.failure("model path is required", null, null);
        }
        try {
            // The explicit source category and id on the data take part in resolution, so a set
            // can target one document when several documents share the same model path.
            LoadResult<AnimationModelIdentity.Reference> resolved = resolveModelReferenceResult(
                    data.modelPath, data.sourceModelCategory, data.sourceModelId);
            if (!resolved.success()) {
                return SaveResult.failure("model identity: " + resolved.message(),
                        null, resolved.cause());
            }
            // The merged base document comes from buildAnimationSetConfig; the steps below then
            // overlay the remaining editor fields onto it.
            UnifiedModelConfig config = buildAnimationSetConfig(name, data, resolved.value());
            // Texture path is written only when non-null, and material textures only when
            // non-empty, so neither can clear a value inherited from the base document.
            if (data.texturePath != null) config.setTexturePath(data.texturePath);
            if (data.materialTextures != null && !data.materialTextures.isEmpty()) {
                config.setMaterialTextures(new LinkedHashMap<>(data.materialTextures));
            }
            // Transform, global base transform and part global transforms are assigned
            // unconditionally, so a null in the data clears the value the base document carried.
            config.transform = data.transform;
            config.setGlobalBaseTransform(data.globalBaseTransform);
            config.setPartGlobalTransforms(data.partGlobalTransforms);
            // Pivot arrays with fewer than three values are skipped. A missing part is created
            // under the map key with its part name set, and an existing part keeps its keyframes
            // and only has its pivot replaced.
            if (data.partPivots != null) {
                data.partPivots.forEach((partName, values) -> {
                    if (values == null || values.length < 3) return;
                    UnifiedModelConfig.ModelPartConfig part = config.getModelParts()
                            .computeIfAbsent(partName, ignored -> {
                                UnifiedModelConfig.ModelPartConfig created =
                                        new UnifiedModelConfig.ModelPartConfig();
                                created.setPartName(partName);
                                return created;
                            });
                    part.setPivotPoint(new UnifiedModelConfig.PivotPoint(
                            values[0], values[1], values[2]));
                });
            }
            // Skeleton and bone animations are overwritten unconditionally, including with null.
            config.setSkeletonConfig(data.skeletonConfig);
            config.setBoneAnimations(data.boneAnimations);
            // Saved under config.getModelId(), which buildAnimationSetConfig set to the storage id
            // derived from the set name, so the source model's own document is never rewritten
            // here.
            return ConfigManager.saveConfigResult(
                    ANIMATION_SET_CATEGORY, config.getModelId(), config);
        } catch (RuntimeException exception) {
            return SaveResult.failure(
                    "failed to save complete animation set", null, exception);
        }
    }

    /**
     * The base is a deep copy of the source model's document when it exists, otherwise of the
     * already stored set, otherwise a new config. Metadata is merged with rising precedence:
     * source, then stored set, then the data's own metadata, since later putAll calls win.
     */
    private static UnifiedModelConfig buildAnimationSetConfig(
            String name, AnimationSetManager.SetData data, AnimationModelIdentity.Reference reference) {
        String modelPath = data.modelPath;
        Map<String, List<Keyframe>> animations =
                data.animations == null ? Map.of() : data.animations;
        Map<String, Map<String, List<Keyframe>>> partAnimations =
                data.partAnimations == null ? Map.of() : data.partAnimations;

        String storageId = AnimationIdentity.animationSetStorageId(name);
        UnifiedModelConfig stored =
                ConfigManager.loadConfig(ANIMATION_SET_CATEGORY, storageId);
        UnifiedModelConfig source =
                ConfigManager.loadConfig(reference.category(), reference.modelId());
        UnifiedModelConfig config = AnimationDocumentCodec.deepCopy(
                source != null ? source : stored);
        if (config == null) config = new UnifiedModelConfig();

        Map<String, UnifiedModelConfig.AnimationData> metadata = new LinkedHashMap<>();
        if (source != null) {
            metadata.putAll(AnimationDocumentCodec.decodeAnimationMetadata(source.getAnimations()));
        }
        if (stored != null) {
            metadata.putAll(AnimationDocumentCodec.decodeAnimationMetadata(stored.getAnimations()));
        }
        if (data.animationMetadata != null) {
            metadata.putAll(AnimationDocumentCodec.decodeAnimationMetadata(data.animationMetadata));
        }
        // Authored activities are the sorted union of global track keys, part track keys and
        // metadata keys. For example, with source metadata for walk and run, global tracks for
        // walk and idle and no data metadata, this set is {idle, walk}.
        Set<String> authoredActivities = new TreeSet<>();
        authoredActivities.addAll(animations.keySet());
        authoredActivities.addAll(partAnimations.keySet());
        if (data.animationMetadata != null) {
            authoredActivities.addAll(data.animationMetadata.keySet());
        }
        // Metadata for activities that are no longer authored is dropped. In the example above,
        // run's metadata is removed even though the source document defines it.
        metadata.keySet().retainAll(authoredActivities);

        // putIfAbsent keeps authored keyframes and adds an empty track for activities that exist
        // only in part tracks or metadata, so every authored activity gets a global entry when
        // encoded.
        Map<String, List<Keyframe>> completeGlobalTracks = new LinkedHashMap<>(animations);
        for (String activity : authoredActivities) {
            completeGlobalTracks.putIfAbsent(activity, List.of());
        }

        // Identity fields overwrite whatever was copied from the base: version 2, storage id as
        // model id, no model type, type "animation_set", the set name, and the resolved source
        // category and id.
        config.setVersion(2);
        config.setModelId(storageId);
        config.setModelType(null);
        config.setType("animation_set");
        config.setAnimationSetId(name);
        config.setSourceModelCategory(reference.category());
        config.setSourceModelId(reference.modelId());
        config.setModelPath(modelPath);
        config.setAnimations(AnimationDocumentCodec.encodeGlobalAnimations(
                completeGlobalTracks, metadata));
        // Part tracks are encoded into the base document's existing parts map, so the base's part
        // entries are combined with the authored part animations.
        config.setModelParts(AnimationDocumentCodec.encodePartAnimations(
                partAnimations, config.getModelParts()));
        return config;
    }

    /**
     * Get animation set by name for GUI compatibility.
     */
    public static AnimationSetManager.SetData getAnimationSet(String name) {
        // A blank name short-circuits. Both the loaded document and whether a storage record
        // exists are passed to the policy, because a record can exist and still fail to load. The
        // scan of all documents sits in a supplier and runs only if the policy calls it.
        if (name == null || name.isBlank()) return null;
        String canonicalStorageId = AnimationIdentity.animationSetStorageId(name);
        UnifiedModelConfig canonical =
                ConfigManager.loadConfig(ANIMATION_SET_CATEGORY, canonicalStorageId);
        boolean canonicalStoragePresent =
                ConfigManager.hasConfigStorageRecord(ANIMATION_SET_CATEGORY,
                        canonicalStorageId);
        UnifiedModelConfig config = AnimationSetLookupPolicy.choose(
                name, canonical, canonicalStoragePresent,
                () -> findAnimationSetDocument(name));
        return config == null ? null : decodeAnimationSetDocument(name, config);
    }

    /** List animation-set names from animation-set and model documents. */
    public static Set<String> listAnimationSetNames() {
        // Names come from each document's animationSetId, not its storage id; blank ids are
        // ignored, and the TreeSet sorts and removes duplicates across categories.
        Set<String> names = new TreeSet<>();
        for (String storageId : ConfigManager.listModels(ANIMATION_SET_CATEGORY)) {
            UnifiedModelConfig config =
                    ConfigManager.loadConfig(ANIMATION_SET_CATEGORY, storageId);
            if (config != null && config.getAnimationSetId() != null
                    && !config.getAnimationSetId().isBlank()) {
                names.add(config.getAnimationSetId());
            }
        }
        // Model documents can carry an animation-set id too, so each model category is scanned as
        // well and its ids are merged into the same set.
        for (String category : AnimationModelIdentity.MODEL_CATEGORIES) {
            for (String modelId : ConfigManager.listModels(category)) {
                UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
                if (config == null) continue;
                if (config.getAnimationSetId() != null
                        && !config.getAnimationSetId().isBlank()) {
                    names.add(config.getAnimationSetId());
                }
            }
        }
        return names;
    }

    /** Remove animation set for GUI compatibility. */
    public static void removeAnimationSet(String name) {
        // Discards the detailed result, so this overload reports nothing to its caller.
        removeAnimationSetResult(name);
    }

    /** Compatibility primitive: true only when the whole delete plan succeeded. */
    public static boolean removeAnimationSetResult(String name) {
        // Reduces the detailed result to its success flag; a partly executed plan reports false.
        return removeAnimationSetDetailedResult(name).success();
    }

    /** Delete or strip every document carrying this animation-set id as one plan. */
    public static AnimationSetRemovalResult removeAnimationSetDetailedResult(String name) {
        // A blank name is treated as a discovery failure and no storage is read.
        if (name == null || name.isBlank()) {
            return AnimationSetRemovalResult.discoveryFailure("animation-set name is blank");
        }
        try {
            // The plan is built from every document in every searched category whose animation-set
            // id equals the name.
            List<AnimationSetRemovalPlan.Operation> operations =
                    AnimationSetRemovalPlan.create(name, findAnimationSetDocuments(name));
            AnimationSetRemovalResult result = AnimationSetRemovalPlan.execute(
                    operations, operation -> {
                        // Delete operations remove the whole document; a false return from
                        // deleteConfig and an IOException both become failed SaveResults that the
                        // plan executor collects.
                        if (operation.kind()
                                == AnimationSetRemovalPlan.Kind.DELETE_DOCUMENT) {
                            try {
                                return ConfigManager.deleteConfig(
                                        operation.category(), operation.storageId())
                                        ? SaveResult.success(null)
                                        : SaveResult.failure(
                                                "document was not deleted", null, null);
                            } catch (IOException exception) {
                                return SaveResult.failure(
                                        "delete failed: " + exception.getMessage(),
                                        null, exception);
                            }
                        }
                        // Other operations edit a deep copy of the candidate's config and clear
                        // the set id, default animation, global and bone animations, each part's
                        // keyframes and the animation sounds. Model path, textures, pivots and
                        // skeleton are kept, and the copy is saved back to the same category and
                        // storage id.
                        UnifiedModelConfig copy = AnimationDocumentCodec.deepCopy(
                                operation.config());
                        copy.setAnimationSetId(null);
                        copy.setDefaultAnimation(null);
                        copy.setAnimations(new LinkedHashMap<>());
                        copy.setBoneAnimations(new LinkedHashMap<>());
                        if (copy.getModelParts() != null) {
                            for (UnifiedModelConfig.ModelPartConfig part
                                    : copy.getModelParts().values()) {
                                if (part != null) {
                                    part.setKeyframeAnimations(new LinkedHashMap<>());
                                }
                            }
                        }
                        if (copy.getSoundConfig() != null) {
                            copy.getSoundConfig().setAnimationSounds(new LinkedHashMap<>());
                        }
                        return ConfigManager.saveConfigResult(
                                operation.category(), operation.storageId(), copy);
                    });
            // Failures are logged to stderr and the same result is still returned to the caller.
            if (!result.success()) {
                System.err.println("Animation-set delete: " + result.message());
            }
            return result;
        } catch (RuntimeException exception) {
            return AnimationSetRemovalResult.discoveryFailure(
                    "animation-set discovery failed: " + exception.getMessage());
        }
    }

    /** Get all animation sets for GUI compatibility. */
    public static Map<String, AnimationSetManager.SetData> getAllAnimationSets() {
        // Insertion order follows the sorted name set; names whose lookup returns null are left
        // out. Each getAnimationSet call may trigger its own scan of every category.
        Map<String, AnimationSetManager.SetData> result = new LinkedHashMap<>();
        for (String name : listAnimationSetNames()) {
            AnimationSetManager.SetData data = getAnimationSet(name);
            if (data != null) result.put(name, data);
        }
        return result;
    }

    /** Decode one animation-set document into its editor DTO. */
    public static AnimationSetManager.SetData decodeAnimationSetDocument(
            String name, UnifiedModelConfig config) {
        // Reads from the result of AnimationDocumentCodec.deepCopy rather than from the passed
        // config, then decodes global tracks, their metadata and part tracks into the editor DTO.
        if (config == null) return null;
        UnifiedModelConfig copy = AnimationDocumentCodec.deepCopy(config);
        AnimationSetManager.SetData data = new AnimationSetManager.SetData();
        data.name = name;
        data.modelPath = copy.getModelPath();
        data.sourceModelCategory = copy.getSourceModelCategory();
        data.sourceModelId = copy.getSourceModelId();
        data.texturePath = copy.getTexturePath();
        data.animations = AnimationDocumentCodec.decodeGlobalAnimations(copy.getAnimations());
        data.animationMetadata = AnimationDocumentCodec.decodeAnimationMetadata(copy.getAnimations());
        data.partAnimations = AnimationDocumentCodec.decodePartAnimations(copy.getModelParts());
        if (copy.getModelParts() != null) {
            // Only parts with a pivot contribute a three-element {x, y, z} array, keyed by part
            // name.
            copy.getModelParts().forEach((partName, part) -> {
                if (part == null || part.getPivotPoint() == null) return;
                UnifiedModelConfig.PivotPoint pivot = part.getPivotPoint();
                data.partPivots.put(partName, new float[] {
                        pivot.x, pivot.y, pivot.z
                });
            });
        }
        // Material textures and part global transforms are copied into new LinkedHashMaps;
        // transform, base transform, skeleton and bone animations are taken from the copy as they
        // are.
        data.materialTextures = new LinkedHashMap<>(copy.getMaterialTextures());
        data.transform = copy.transform;
        data.globalBaseTransform = copy.getGlobalBaseTransform();
        data.partGlobalTransforms = new LinkedHashMap<>(copy.getPartGlobalTransforms());
        data.skeletonConfig = copy.getSkeletonConfig();
        data.boneAnimations = copy.getBoneAnimations();
        return data;
    }

    /**
     * Chooses among all matching documents using the same preference rule that the removal plan
     * uses.
     */
    private static UnifiedModelConfig findAnimationSetDocument(String name) {
        List<AnimationSetRemovalPlan.Candidate> matches = findAnimationSetDocuments(name);
        AnimationSetRemovalPlan.Candidate preferred = AnimationSetRemovalPlan.preferred(name, matches);
        return preferred == null ? null : preferred.config();
    }

    /**
     * The search runs through "animation_sets" first and then the model categories. Storage ids
     * are sorted within each category, so candidate order is deterministic, and the id comparison
     * is exact and case-sensitive.
     */
    private static List<AnimationSetRemovalPlan.Candidate> findAnimationSetDocuments(String name) {
        List<AnimationSetRemovalPlan.Candidate> matches = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        categories.add(ANIMATION_SET_CATEGORY);
        categories.addAll(AnimationModelIdentity.MODEL_CATEGORIES);
        for (String category : categories) {
            for (String storageId : new TreeSet<>(ConfigManager.listModels(category))) {
                UnifiedModelConfig config = ConfigManager.loadConfig(category, storageId);
                if (config != null && name.equals(config.getAnimationSetId())) {
                    matches.add(new AnimationSetRemovalPlan.Candidate(category, storageId, config));
                }
            }
        }
        return matches;
    }

    /**
     * Older variant that writes a set straight into the model's own document derived from the
     * path, replacing its whole global animation map. Exceptions, including failed casts, are
     * printed and swallowed.
     */
    private static void legacySetAnimationSet(String name, String modelPath, Object animations, Object partAnimations) {
        try {
            // Find the model's unified config by searching all categories
            String[] parts = extractCategoryAndName(modelPath);
            if (parts == null) {
                return;
            }
            
            String category = parts[0];
            String modelId = parts[1];
            
            // Load existing config
            UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
            if (config == null) {
                // Create new config if doesn't exist
                config = new UnifiedModelConfig();
                config.setModelId(modelId);
                config.setModelPath(modelPath);
            }
            
            // Build animation data structure for GLOBAL animations
            Map<String, List<Keyframe>> animMap = (Map<String, List<Keyframe>>) animations;
            Map<String, UnifiedModelConfig.AnimationData> animDataMap = new java.util.HashMap<>();
            if (animMap != null) {
                for (Map.Entry<String, List<Keyframe>> entry : animMap.entrySet()) {
                    String animName = entry.getKey();
                    List<Keyframe> keyframes = entry.getValue();
                    
                    // Exclude __global__
                    if ("__global__".equals(animName)) {
                        continue;
                    }
                    
                    UnifiedModelConfig.AnimationData animData = new UnifiedModelConfig.AnimationData();
                    animData.setAnimationName(animName);
                    
                    if (keyframes != null && !keyframes.isEmpty()) {
                        // Only the name and an estimated duration are kept, for example 5
                        // keyframes give a duration of 10; empty or null lists leave the duration
                        // unset.
                        animData.setDuration(keyframes.size() * 2); // Estimate: 2 ticks per keyframe
                        
                        // Only the animation name and duration are stored here
            for (Keyframe keyframe : keyframes) {
                        }
                    }
                    
                    animDataMap.put(animName, animData);
                }
            }
            
            // Set animations
            config.setAnimations(animDataMap);
            
            // Set model part animations
            Map<String, Map<String, List<Keyframe>>> partAnimMap =
                (Map<String, Map<String, List<Keyframe>>>) (Map<?, ?>) partAnimations;
            
            if (partAnimMap != null && !partAnimMap.isEmpty()) {
                Map<String, UnifiedModelConfig.ModelPartConfig> modelParts = config.getModelParts();
                if (modelParts == null) {
                    modelParts = new java.util.HashMap<>();
                }
                
                for (Map.Entry<String, Map<String, List<Keyframe>>> partEntry : partAnimMap.entrySet()) {
                    String partName = partEntry.getKey();
                    Map<String, List<Keyframe>> partAnims = partEntry.getValue();
                    
                    // A missing part is created here, and the part's keyframe map is replaced
                    // wholesale by the converted tracks for the animations given.
                    UnifiedModelConfig.ModelPartConfig partConfig = modelParts.computeIfAbsent(partName, k -> new UnifiedModelConfig.ModelPartConfig());
                    partConfig.setPartName(partName);
                    
                    // Convert the keyframes to the new structure (Map<String, List<KeyframeData>>)
                    Map<String, List<UnifiedModelConfig.KeyframeData>> keyframeAnims = new java.util.HashMap<>();
                    for (Map.Entry<String, List<Keyframe>> animEntry : partAnims.entrySet()) {
                        String animName = animEntry.getKey();
                        List<Keyframe> keyframes = animEntry.getValue();
                        
                        List<UnifiedModelConfig.KeyframeData> keyframeDataList = new java.util.ArrayList<>();
                        for (Keyframe kf : keyframes) {
                            UnifiedModelConfig.KeyframeData kfd = new UnifiedModelConfig.KeyframeData();
                            kfd.setRotation(new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f(kf.rotationX, kf.rotationY, kf.rotationZ));
                            kfd.setPosition(new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f(kf.offsetX, kf.offsetY, kf.offsetZ));
                            
                            // Sound trigger info stored in soundTrigger field as path|chance|mode
                            if (kf.soundPath != null) {
                                // Sound data is packed as "path|chance|mode" with chance
                                // defaulting to 1.0 and mode to "ANY", so a keyframe with sound
                                // "step.ogg" and no chance or mode gives "step.ogg|1.0|ANY".
                                kfd.setSoundTrigger(kf.soundPath + "|" + (kf.soundChance != null ? kf.soundChance : 1.0f) + "|" + (kf.soundMode != null ? kf.soundMode : "ANY"));
                            }
                            keyframeDataList.add(kfd);
                        }
                        keyframeAnims.put(animName, keyframeDataList);
                    }
                    
                    partConfig.setKeyframeAnimations(keyframeAnims);
                    modelParts.put(partName, partConfig);
                }
                
                config.setModelParts(modelParts);
            }
            
            // Save unified config
            ConfigManager.saveConfig(category, modelId, config);
            // The printed count covers only global animations; part animations are reported only
            // as present or absent.
            System.out.println("✅ Animation set saved: " + name + " → " + category + "/" + modelId + " (" + animDataMap.size() + " global animations, " + (partAnimations != null ? "part animations" : "no part animations") + ")");
        } catch (Exception e) {
            System.err.println("❌ Error saving animation set: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Get animation set by name for GUI compatibility.
     */
    private static AnimationSetManager.SetData legacyGetAnimationSet(String name) {
        // Treats the name as a storage id in each model category and returns, for the first
        // existing and loadable document, a DTO carrying only the model path.
        try {
            for (String category : AnimationModelIdentity.MODEL_CATEGORIES) {
                if (ConfigManager.configExists(category, name)) {
                    UnifiedModelConfig config = ConfigManager.loadConfig(category, name);
                    if (config != null) {
                        AnimationSetManager.SetData data = new AnimationSetManager.SetData();
                        data.modelPath = config.getModelPath();
                        return data;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading animation set: " + e.getMessage());
        }
        return null;
    }

    /**
     * List all animation set names for GUI compatibility.
     */
    private static Set<String> legacyListAnimationSetNames() {
        // Returns the union of storage ids from four categories, so every stored model id is
        // listed as a set name.
        Set<String> names = new HashSet<>();
        try {
            // Collect from all categories
            names.addAll(ConfigManager.listModels("entities"));
            names.addAll(ConfigManager.listModels("blocks"));
            names.addAll(ConfigManager.listModels("items"));
            names.addAll(ConfigManager.listModels("players"));
        } catch (Exception e) {
            System.err.println("Error listing animation sets: " + e.getMessage());
        }
        return names;
    }

    /**
     * Remove animation set for GUI compatibility.
     */
    private static void legacyRemoveAnimationSet(String name) {
        try {
            for (String category : AnimationModelIdentity.MODEL_CATEGORIES) {
                if (ConfigManager.configExists(category, name)) {
                    // Nothing is deleted; the config is left intact
                    return;
                }
            }
        } catch (Exception e) {
            System.err.println("Error removing animation set: " + e.getMessage());
        }
    }

    /**
     * Get all animation sets for GUI compatibility.
     */
    private static Map<String, AnimationSetManager.SetData> legacyGetAllAnimationSets() {
        // Delegates to the current public lookups; the HashMap gives no ordering guarantee, unlike
        // getAllAnimationSets.
        Map<String, AnimationSetManager.SetData> result = new HashMap<>();
        for (String name : listAnimationSetNames()) {
            AnimationSetManager.SetData data = getAnimationSet(name);
            if (data != null) {
                result.put(name, data);
            }
        }
        return result;
    }

    /**
     * Get world entity for GUI compatibility.
     */
    public static WorldEntityManagement.Entry getWorldEntity(String entityTypeKey) {
        // Returns null both for a missing document and for any load failure, so callers cannot
        // tell the two apart.
        try {
            UnifiedModelConfig config = ConfigManager.loadConfig("entities", entityTypeKey);
            if (config == null) return null;
            WorldEntityManagement.Entry entry = new WorldEntityManagement.Entry();
            entry.modelPath = config.getModelPath();
            entry.texturePath = config.getTexturePath();
            if (config.transform != null) {
                entry.offsetX = config.transform.translation != null ? config.transform.translation.x : null;
                entry.offsetY = config.transform.translation != null ? config.transform.translation.y : null;
                entry.offsetZ = config.transform.translation != null ? config.transform.translation.z : null;
                entry.rotationX = config.transform.rotation != null ? config.transform.rotation.x : null;
                entry.rotationY = config.transform.rotation != null ? config.transform.rotation.y : null;
                entry.rotationZ = config.transform.rotation != null ? config.transform.rotation.z : null;
            }
            return entry;
        } catch (Exception e) {
            System.err.println("Error loading world entity: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set world entity for GUI compatibility.
     */
    public static void setWorldEntity(String entityTypeKey, WorldEntityManagement.Entry entry) {
        // A missing document starts with the key as id and type "entity". Model and texture paths
        // are always overwritten, including with null.
        try {
            UnifiedModelConfig config = ConfigManager.loadConfig("entities", entityTypeKey);
            if (config == null) {
                config = new UnifiedModelConfig();
                config.setId(entityTypeKey);
                config.setType("entity");
            }
            
            config.setModelPath(entry.modelPath);
            config.setTexturePath(entry.texturePath);
            
            // Update transform if provided
            if (entry.offsetX != null || entry.offsetY != null || entry.offsetZ != null ||
                entry.rotationX != null || entry.rotationY != null || entry.rotationZ != null) {
                
                if (config.transform == null) {
                    config.transform = new com.draritix.objanim.common.config.UnifiedModelConfig.Transform();
                }
                
                // Within translation, a null axis becomes 0 even when the stored value was
                // non-zero: stored (1, 2, 3) with only offsetX = 5 becomes (5, 0, 0). A group with
                // no non-null axis is left untouched.
                if (entry.offsetX != null || entry.offsetY != null || entry.offsetZ != null) {
                    if (config.transform.translation == null) {
                        config.transform.translation = new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f();
                    }
                    config.transform.translation.x = entry.offsetX != null ? entry.offsetX : 0;
                    config.transform.translation.y = entry.offsetY != null ? entry.offsetY : 0;
                    config.transform.translation.z = entry.offsetZ != null ? entry.offsetZ : 0;
                }
                
                if (entry.rotationX != null || entry.rotationY != null || entry.rotationZ != null) {
                    if (config.transform.rotation == null) {
                        config.transform.rotation = new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f();
                    }
                    config.transform.rotation.x = entry.rotationX != null ? entry.rotationX : 0;
                    config.transform.rotation.y = entry.rotationY != null ? entry.rotationY : 0;
                    config.transform.rotation.z = entry.rotationZ != null ? entry.rotationZ : 0;
                }
            }
            
            // Load, save and null-entry exceptions are printed and swallowed.
            ConfigManager.saveConfig("entities", entityTypeKey, config);
        } catch (Exception e) {
            System.err.println("Error saving world entity: " + e.getMessage());
        }
    }

    /**
     * Get block override for GUI compatibility.
     */
    public static BlockOverrideRegistry.Mapping getBlockOverride(String bakedKey) {
        // Returns null for a missing document or any load exception.
        try {
            UnifiedModelConfig config = ConfigManager.loadConfig("blocks", bakedKey);
            if (config == null) return null;
            BlockOverrideRegistry.Mapping mapping = new BlockOverrideRegistry.Mapping();
            mapping.modelPath = config.getModelPath();
            mapping.texturePath = config.getTexturePath();
            mapping.collisionProfile = config.getCollisionProfile();
            return mapping;
        } catch (Exception e) {
            System.err.println("Error loading block override: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set block override for GUI compatibility.
     */
    public static void setBlockOverride(String bakedKey, String modelPath, String texturePath) {
        // Starts from a new config instead of the stored one, so the saved document carries only
        // id, type "block", model path and texture path.
        try {
            UnifiedModelConfig config = new UnifiedModelConfig();
            config.setId(bakedKey);
            config.setType("block");
            config.setModelPath(modelPath);
            config.setTexturePath(texturePath);
            ConfigManager.saveConfig("blocks", bakedKey, config);
        } catch (Exception e) {
            System.err.println("Error saving block override: " + e.getMessage());
        }
    }

    /** Look up an entity template by storage id, raw key or stored template id. */
    public static TypeTemplateManager.Template getEntityTemplate(
            String entityTypeKey) {
        // Lookup runs in three steps: the derived storage id, then the raw key if it differs, then
        // a full scan of "entities" for a document whose templateId equals the key. The scan stops
        // at the first match in listModels order.
        if (entityTypeKey == null || entityTypeKey.isBlank()) return null;
        String storageId = templateStorageId(entityTypeKey);
        UnifiedModelConfig config = ConfigManager.loadConfig(
                "entities", storageId);
        if (config == null && !storageId.equals(entityTypeKey)) {
            config = ConfigManager.loadConfig("entities", entityTypeKey);
        }
        if (config == null) {
            for (String candidate : ConfigManager.listModels("entities")) {
                UnifiedModelConfig possible = ConfigManager.loadConfig(
                        "entities", candidate);
                if (possible != null
                        && entityTypeKey.equals(possible.getTemplateId())) {
                    config = possible;
                    break;
                }
            }
        }
        return config == null ? null : toTemplate(config);
    }

    /** Persist by template id in the entities category. */
    public static void setEntityTemplate(String entityTypeKey,
            TypeTemplateManager.Template template) {
        // Discards the SaveResult, so validation and save failures are not reported to this
        // caller.
        setEntityTemplateResult(entityTypeKey, template);
    }

    public static SaveResult setEntityTemplateResult(String entityTypeKey,
            TypeTemplateManager.Template template) {
        // Rejects a blank or overlong key and a null template before any storage access.
        if (entityTypeKey == null || entityTypeKey.isBlank()
                || entityTypeKey.length() > AnimationValidation.MAX_IDENTIFIER || template == null) {
            return SaveResult.failure(
                    "template id/template is required", null, null);
        }
        // The existing document is looked up first at the derived storage id, then at the raw key,
        // and edits are made on a deep copy of whichever was found.
        String storageId = templateStorageId(entityTypeKey);
        UnifiedModelConfig existing = ConfigManager.loadConfig("entities", storageId);
        if (existing == null && !storageId.equals(entityTypeKey)) {
            existing = ConfigManager.loadConfig("entities", entityTypeKey);
        }
        UnifiedModelConfig config = AnimationDocumentCodec.deepCopy(existing);
        if (config == null) config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(storageId);
        config.setId(entityTypeKey);
        config.setTemplateId(entityTypeKey);
        // A "__named:" prefix marks a named template: type "named_template" with no model type,
        // while other keys get type "entity" and ModelType.ENTITY.
        config.setType(entityTypeKey.startsWith("__named:")
                ? "named_template" : "entity");
        config.setModelType(entityTypeKey.startsWith("__named:")
                ? null : UnifiedModelConfig.ModelType.ENTITY);
        // Model and texture paths are written only when non-null, and material textures only when
        // non-empty, so absent template values keep the stored ones.
        if (template.modelPath != null) config.setModelPath(template.modelPath);
        if (template.texturePath != null) config.setTexturePath(template.texturePath);
        if (template.materialTextures != null && !template.materialTextures.isEmpty()) {
            config.setMaterialTextures(new LinkedHashMap<>(template.materialTextures));
        }
        // mergeTransform keeps stored axes wherever the template axis is null, unlike
        // setWorldEntity, which writes 0 for them.
        config.transform = mergeTransform(config.transform, template.offsetX,
                template.offsetY, template.offsetZ, template.rotationX,
                template.rotationY, template.rotationZ, template.scaleX,
                template.scaleY, template.scaleZ);
        // Global animations are replaced unconditionally from the template, and part tracks are
        // encoded into the existing parts map.
        config.setAnimations(AnimationDocumentCodec.encodeGlobalAnimations(template.animations));
        config.setModelParts(AnimationDocumentCodec.encodePartAnimations(
                template.partAnimations, config.getModelParts()));
        // Pivot arrays shorter than three are skipped; a missing part is created with its name,
        // then given the pivot.
        if (template.partPivots != null) {
            for (Map.Entry<String, float[]> entry : template.partPivots.entrySet()) {
                float[] pivot = entry.getValue();
                if (pivot == null || pivot.length < 3) continue;
                UnifiedModelConfig.ModelPartConfig part = config.getModelParts()
                        .computeIfAbsent(entry.getKey(), ignored -> {
                            UnifiedModelConfig.ModelPartConfig created =
                                    new UnifiedModelConfig.ModelPartConfig();
                            created.setPartName(entry.getKey());
                            return created;
                        });
                part.setPivotPoint(new UnifiedModelConfig.PivotPoint(
                        pivot[0], pivot[1], pivot[2]));
            }
        }
        config.setGlobalBaseTransform(mergeTransform(config.getGlobalBaseTransform(),
                template.globalBaseOX, template.globalBaseOY, template.globalBaseOZ,
                template.globalBaseRX, template.globalBaseRY, template.globalBaseRZ,
                template.globalBaseSX, template.globalBaseSY, template.globalBaseSZ));
        // Each array is laid out as rotation 0-2, offset 3-5 and scale 6-8, while mergeTransform
        // takes offsets first, hence the reordering. {10,0,0, 1,2,3, 1,1,1} gives rotation
        // (10,0,0), translation (1,2,3) and scale (1,1,1). Arrays shorter than nine are skipped,
        // and the stored map is replaced only when the template's map is non-empty.
        if (template.partGlobalTransforms != null && !template.partGlobalTransforms.isEmpty()) {
            Map<String, UnifiedModelConfig.Transform> transforms = new LinkedHashMap<>();
            template.partGlobalTransforms.forEach((partName, values) -> {
                if (values == null || values.length < 9) return;
                transforms.put(partName, mergeTransform(null, values[3], values[4],
                        values[5], values[0], values[1], values[2],
                        values[6], values[7], values[8]));
            });
            config.setPartGlobalTransforms(transforms);
        }
        // A null skeleton and an empty or null bone-animation map leave the stored values in
        // place.
        if (template.skeletonConfig != null) config.setSkeletonConfig(template.skeletonConfig);
        if (template.boneAnimations != null && !template.boneAnimations.isEmpty()) {
            config.setBoneAnimations(template.boneAnimations);
        }
        // After a successful save under a storage id that differs from the raw key, the raw-key
        // document is deleted, which moves it to the derived id. Deletion errors are ignored, and
        // the result reflects only the save.
        SaveResult result = ConfigManager.saveConfigResult("entities", storageId, config);
        if (result.success() && !storageId.equals(entityTypeKey)) {
            try { ConfigManager.deleteConfig("entities", entityTypeKey); }
            catch (Exception ignored) { /* best-effort migration cleanup */ }
        }
        return result;
    }

    /** Delete by template id for GUI compatibility. */
    public static void removeEntityTemplate(String entityTypeKey) {
        removeEntityTemplateResult(entityTypeKey);
    }

    /**
     * Deletes both the derived storage id and the raw key and returns true if either was removed;
     * an exception returns false even if the first delete already succeeded.
     */
    public static boolean removeEntityTemplateResult(String entityTypeKey) {
        if (entityTypeKey == null || entityTypeKey.isBlank()) return false;
        try {
            String storageId = templateStorageId(entityTypeKey);
            boolean removed = ConfigManager.deleteConfig("entities", storageId);
            if (!storageId.equals(entityTypeKey)) {
                removed |= ConfigManager.deleteConfig("entities", entityTypeKey);
            }
            return removed;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Older lookup by raw key only, copying model path, texture path, offsets and rotations.
     */
    private static TypeTemplateManager.Template legacyGetEntityTemplate(String entityTypeKey) {
        try {
            UnifiedModelConfig config = ConfigManager.loadConfig("entities", entityTypeKey);
            if (config == null) return null;
            TypeTemplateManager.Template template = new TypeTemplateManager.Template();
            template.modelPath = config.getModelPath();
            template.texturePath = config.getTexturePath();
            if (config.transform != null) {
                template.offsetX = config.transform.translation != null ? config.transform.translation.x : null;
                template.offsetY = config.transform.translation != null ? config.transform.translation.y : null;
                template.offsetZ = config.transform.translation != null ? config.transform.translation.z : null;
                template.rotationX = config.transform.rotation != null ? config.transform.rotation.x : null;
                template.rotationY = config.transform.rotation != null ? config.transform.rotation.y : null;
                template.rotationZ = config.transform.rotation != null ? config.transform.rotation.z : null;
            }
            return template;
        } catch (Exception e) {
            System.err.println("Error loading entity template: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a new config every time, so other stored fields are not carried over; within a
     * translation or rotation group a null axis is written as 0.
     */
    private static void legacySetEntityTemplate(String entityTypeKey, TypeTemplateManager.Template template) {
        try {
            UnifiedModelConfig config = new UnifiedModelConfig();
            config.setId(entityTypeKey);
            config.setType("entity");
            config.setModelPath(template.modelPath);
            config.setTexturePath(template.texturePath);
            
            if (template.offsetX != null || template.offsetY != null || template.offsetZ != null ||
                template.rotationX != null || template.rotationY != null || template.rotationZ != null) {
                config.transform = new com.draritix.objanim.common.config.UnifiedModelConfig.Transform();
                if (template.offsetX != null || template.offsetY != null || template.offsetZ != null) {
                    config.transform.translation = new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f();
                    config.transform.translation.x = template.offsetX != null ? template.offsetX : 0;
                    config.transform.translation.y = template.offsetY != null ? template.offsetY : 0;
                    config.transform.translation.z = template.offsetZ != null ? template.offsetZ : 0;
                }
                if (template.rotationX != null || template.rotationY != null || template.rotationZ != null) {
                    config.transform.rotation = new com.draritix.objanim.common.config.UnifiedModelConfig.Vector3f();
                    config.transform.rotation.x = template.rotationX != null ? template.rotationX : 0;
                    config.transform.rotation.y = template.rotationY != null ? template.rotationY : 0;
                    config.transform.rotation.z = template.rotationZ != null ? template.rotationZ : 0;
                }
            }
            
            ConfigManager.saveConfig("entities", entityTypeKey, config);
        } catch (Exception e) {
            System.err.println("Error saving entity template: " + e.getMessage());
        }
    }

    /**
     * Get block conversion for GUI compatibility.
     */
    public static String getBlockConversion(String sourceBlockId) {
        // Reads the "blocks" document and returns only its model path, or null when it is missing
        // or fails to load.
        try {
            UnifiedModelConfig config = ConfigManager.loadConfig("blocks", sourceBlockId);
            if (config == null) return null;
            return config.getModelPath();
        } catch (Exception e) {
            System.err.println("Error loading block conversion: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set block conversion for GUI compatibility.
     */
    public static void setBlockConversion(String sourceBlockId, String modelPath, String texturePath) {
        // Block conversions and overrides share the "blocks" documents, so this is the same write
        // as setBlockOverride.
        setBlockOverride(sourceBlockId, modelPath, texturePath);
    }

    /**
     * Get block conversions as a Map for GUI compatibility.
     */
    public static Map<String, ?> getAllBlockConversionsMap() {
        // Returns the same freshly built map as getAllBlockOverrides.
        return getAllBlockOverrides();
    }



    /**
     * Set item conversion for GUI compatibility.
     */
    public static void setItemConversion(String itemTypeKey, String modelPath, String texturePath) {
        // No-op
    }

    /**
     * Get all block conversions as a List for GUI compatibility.
     */
    public static List<String> getAllBlockConversions() {
        // Return empty list for GUI compatibility
        return new ArrayList<>();
    }

    /**
     * Set world entity from an untyped entry (no-op).
     */
    public static void setWorldEntity(String key, Object entry) {
    }

    /**
     * Get all world entities as a Map for GUI compatibility (always empty).
     */
    public static Map<String, ?> getAllWorldEntitiesMap() {
        return new HashMap<>();
    }

    /**
     * Get all entity templates as a Map for GUI compatibility.
     */
    public static Map<String, Object> getAllEntityTemplatesMap() {
        // Return empty map for GUI compatibility
        return new HashMap<>();
    }

    /**
     * Get all block overrides as a Map for GUI compatibility (always empty).
     */
    public static Map<String, ?> getAllBlockOverridesMap() {
        return new HashMap<>();
    }

    /**
     * Get all item conversions as a Map for GUI compatibility (always empty).
     */
    public static Map<String, ?> getAllItemConversionsMap() {
        return new HashMap<>();
    }

    /**
     * Add texture for a model to unified config for GUI compatibility.
     */
    public static void addTextureForModel(String modelPath, String textureKey, String texturePath) {
        // No-op
    }

    /**
     * Ensure custom sound directory exists for GUI compatibility.
     */
    public static void ensureCustomSoundDir() {
        // No-op
    }

    /**
     * Get Steve models as a Map for GUI compatibility.
     */
    public static Map<String, ?> getSteveModels() {
        // Values are the loaded UnifiedModelConfig objects themselves rather than DTOs, keyed by
        // storage id in "players"; a failure stops the scan and returns the entries collected so
        // far.
        Map<String, Object> steves = new HashMap<>();
        try {
            List<String> players = ConfigManager.listModels("players");
            for (String playerUUID : players) {
                UnifiedModelConfig config = ConfigManager.loadConfig("players", playerUUID);
                if (config != null) {
                    steves.put(playerUUID, config);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading Steve models: " + e.getMessage());
        }
        return steves;
    }

    /**
     * Remove world entity (no-op).
     */
    public static void removeWorldEntity(String entityTypeKey) {
        // No-op
    }

    private static void legacyRemoveEntityTemplate(String entityTypeKey) {
        // No-op
    }
    
    /**
     * In-memory only: nothing here writes these maps to storage, and keys are the exact model path
     * strings callers pass.
     */
    private static final Map<String, String> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-model maps of material name to texture path; inner maps are also concurrent because they
     * are created and filled from the static setters.
     */
    private static final Map<String, Map<String, String>> MATERIAL_TEXTURE_CACHE = new ConcurrentHashMap<>();

    public static void setTexture(String modelPath, String texturePath) {
        // ConcurrentHashMap rejects null keys and values, so null arguments are ignored here
        // instead of throwing.
        if (modelPath != null && texturePath != null) {
            TEXTURE_CACHE.put(modelPath, texturePath);
        }
    }

    public static String getTexture(String modelPath) {
        // modelPath must be non-null here, since ConcurrentHashMap.get throws NullPointerException
        // for a null key.
        return TEXTURE_CACHE.get(modelPath);
    }

    public static void setTextureForMaterial(String modelPath, String material, String texturePath) {
        if (modelPath != null && material != null && texturePath != null) {
            // computeIfAbsent creates the inner map atomically, so concurrent first writes for one
            // model share a single inner map.
            MATERIAL_TEXTURE_CACHE.computeIfAbsent(modelPath, k -> new ConcurrentHashMap<>())
                    .put(material, texturePath);
        }
    }

    public static String getTextureForMaterial(String modelPath, String material) {
        // An unknown model gives null rather than throwing; a null modelPath or material is
        // rejected by ConcurrentHashMap.get.
        Map<String, String> materialTextures = MATERIAL_TEXTURE_CACHE.get(modelPath);
        if (materialTextures != null) {
            return materialTextures.get(material);
        }
        return null;
    }

    public static Map<String, String> getAllTexturesForModel(String modelPath) {
        Map<String, String> materialTextures = MATERIAL_TEXTURE_CACHE.get(modelPath);
        // Returns a new HashMap, empty for an unknown model, so callers can modify the result
        // without affecting the cache.
        return materialTextures != null ? new HashMap<>(materialTextures) : new HashMap<>();
    }

    public static Map<String, String> getAllSingleTextures() {
        // Snapshot copy of all single-texture entries.
        return new HashMap<>(TEXTURE_CACHE);
    }


    /**
     * Save bone animation data (skeleton + animations) to unified config.
     * 
     * @param modelPath Model path for config lookup
     * @param skeleton Skeleton to save
     * @param animations Bone animations to save
     */
    public static void saveBoneAnimationData(String modelPath, Skeleton skeleton, Map<String, BoneAnimationData> animations) {
        // Failures are only printed to stderr; use saveBoneAnimationDataResult to act on them.
        SaveResult result = saveBoneAnimationDataResult(modelPath, skeleton, animations);
        if (!result.success()) {
            System.err.println("Failed to save bone animation data: " + result.message());
        }
    }

    /** Encode the skeleton and bone animations into the model's config and save it. */
    public static SaveResult saveBoneAnimationDataResult(
            String modelPath, Skeleton skeleton, Map<String, BoneAnimationData> animations) {
        // The target document is found through the same scan-based resolution used for animation
        // sets, not by parsing the path alone.
        LoadResult<AnimationModelIdentity.Reference> resolved = resolveModelReferenceResult(modelPath);
        if (!resolved.success()) {
            return SaveResult.failure("cannot resolve model config for "
                    + modelPath + ": " + resolved.message(), null, resolved.cause());
        }
        try {
            String category = resolved.value().category();
            String modelId = resolved.value().modelId();
            UnifiedModelConfig existing = ConfigManager.loadConfig(category, modelId);
            // Edits a deep copy of the loaded config; when nothing is stored, it starts a new
            // config with the resolved model id and the given path.
            UnifiedModelConfig config = AnimationDocumentCodec.deepCopy(existing);
            if (config == null) {
                config = new UnifiedModelConfig();
                config.setModelId(modelId);
                config.setModelPath(modelPath);
            }

            // A null skeleton keeps the stored one, while a non-null skeleton replaces it even if
            // it has no bones.
            if (skeleton != null) {
                UnifiedModelConfig.SkeletonConfig skeletonConfig = new UnifiedModelConfig.SkeletonConfig();
                skeletonConfig.setName(skeleton.getName());
                List<UnifiedModelConfig.BoneConfig> bones = new ArrayList<>();
                for (com.draritix.objanim.common.bone.Bone bone : skeleton.getBonesInOrder()) {
                    UnifiedModelConfig.BoneConfig encoded = new UnifiedModelConfig.BoneConfig();
                    encoded.setName(bone.getName());
                    // Parents are stored by name, with null for a root bone, and
                    // loadBoneAnimationDataResult links them again by name.
                    encoded.setParent(bone.getParent() == null ? null : bone.getParent().getName());
                    encoded.setHead(new UnifiedModelConfig.Vector3f(
                            bone.getHeadX(), bone.getHeadY(), bone.getHeadZ()));
                    encoded.setTail(new UnifiedModelConfig.Vector3f(
                            bone.getTailX(), bone.getTailY(), bone.getTailZ()));
                    encoded.setVertexWeights(new LinkedHashMap<>(bone.getAllVertexWeights()));
                    bones.add(encoded);
                }
                skeletonConfig.setBones(bones);
                config.setSkeletonConfig(skeletonConfig);
            }

            // A null animation map keeps the stored bone animations, while a non-null map replaces
            // them entirely, so an empty map clears them.
            if (animations != null) {
                Map<String, UnifiedModelConfig.BoneAnimationConfig> encodedAnimations =
                        new LinkedHashMap<>();
                // Animation ids, bone names and frame numbers are all sorted, so repeated saves of
                // the same data produce the same order. Null animations are skipped, a bone with
                // no keyframe list gets an empty track, and a null interpolation is written as
                // "LINEAR".
                animations.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    BoneAnimationData source = entry.getValue();
                    if (source == null) return;
                    UnifiedModelConfig.BoneAnimationConfig encodedAnimation =
                            new UnifiedModelConfig.BoneAnimationConfig();
                    encodedAnimation.setName(source.getName());
                    encodedAnimation.setTotalFrames(source.getTotalFrames());
                    encodedAnimation.setFps(source.getFps());
                    encodedAnimation.setLoop(source.isLoop());
                    Map<String, List<UnifiedModelConfig.BoneKeyframeConfig>> tracks =
                            new LinkedHashMap<>();
                    source.getAnimatedBones().stream().sorted().forEach(boneName -> {
                        List<UnifiedModelConfig.BoneKeyframeConfig> frames = new ArrayList<>();
                        List<BoneKeyframe> sourceFrames = source.getKeyframes(boneName);
                        if (sourceFrames != null) {
                            sourceFrames.stream()
                                    .sorted(Comparator.comparingInt(frame -> frame.frame))
                                    .forEach(frame -> {
                                        UnifiedModelConfig.BoneKeyframeConfig value =
                                                new UnifiedModelConfig.BoneKeyframeConfig();
                                        value.setFrame(frame.frame);
                                        value.setRotation(new UnifiedModelConfig.Vector3f(
                                                frame.rotationX, frame.rotationY, frame.rotationZ));
                                        value.setScale(new UnifiedModelConfig.Vector3f(
                                                frame.scaleX, frame.scaleY, frame.scaleZ));
                                        value.setPosition(new UnifiedModelConfig.Vector3f(
                                                frame.positionX, frame.positionY, frame.positionZ));
                                        value.setInterpolation(frame.interpolation == null
                                                ? "LINEAR" : frame.interpolation.name());
                                        frames.add(value);
                                    });
                        }
                        tracks.put(boneName, frames);
                    });
                    encodedAnimation.setBoneKeyframes(tracks);
                    encodedAnimations.put(entry.getKey(), encodedAnimation);
                });
                config.setBoneAnimations(encodedAnimations);
            }
            // Save failures come back in the SaveResult; runtime exceptions from encoding are
            // converted by the catch below.
            return ConfigManager.saveConfigResult(category, modelId, config);
        } catch (RuntimeException exception) {
            return SaveResult.failure("failed to encode bone animation: "
                    + exception.getMessage(), null, exception);
        }
    }

    /**
     * Older path-derived variant. It requires at least one bone to write a skeleton, ignores an
     * empty animation map and omits bones with no keyframes, and uses HashMaps, so stored order is
     * not fixed.
     */
    private static void legacySaveBoneAnimationData(String modelPath, Skeleton skeleton, Map<String, BoneAnimationData> animations) {
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts == null) {
                System.err.println("Cannot extract category from model path: " + modelPath);
                return;
            }
            
            String category = parts[0];
            String modelId = parts[1];
            
            UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
            if (config == null) {
                config = new UnifiedModelConfig();
                config.setModelId(modelId);
                config.setModelPath(modelPath);
            }
            
            // Save skeleton
            if (skeleton != null && skeleton.getBoneCount() > 0) {
                UnifiedModelConfig.SkeletonConfig skelConfig = new UnifiedModelConfig.SkeletonConfig();
                skelConfig.setName(skeleton.getName());
                
                List<UnifiedModelConfig.BoneConfig> boneConfigs = new ArrayList<>();
                for (com.draritix.objanim.common.bone.Bone bone : skeleton.getBonesInOrder()) {
                    UnifiedModelConfig.BoneConfig boneConfig = new UnifiedModelConfig.BoneConfig();
                    boneConfig.setName(bone.getName());
                    boneConfig.setParent(bone.getParent() != null ? bone.getParent().getName() : null);
                    boneConfig.setHead(new UnifiedModelConfig.Vector3f(bone.getHeadX(), bone.getHeadY(), bone.getHeadZ()));
                    boneConfig.setTail(new UnifiedModelConfig.Vector3f(bone.getTailX(), bone.getTailY(), bone.getTailZ()));
                    boneConfig.setVertexWeights(new HashMap<>(bone.getAllVertexWeights()));
                    boneConfigs.add(boneConfig);
                }
                
                skelConfig.setBones(boneConfigs);
                config.setSkeletonConfig(skelConfig);
            }
            
            // Save animations
            if (animations != null && !animations.isEmpty()) {
                Map<String, UnifiedModelConfig.BoneAnimationConfig> animConfigs = new HashMap<>();
                
                for (Map.Entry<String, BoneAnimationData> entry : animations.entrySet()) {
                    BoneAnimationData animData = entry.getValue();
                    
                    UnifiedModelConfig.BoneAnimationConfig animConfig = new UnifiedModelConfig.BoneAnimationConfig();
                    animConfig.setName(animData.getName());
                    animConfig.setTotalFrames(animData.getTotalFrames());
                    animConfig.setFps(animData.getFps());
                    animConfig.setLoop(animData.isLoop());
                    
                    // Save keyframes per bone
                    Map<String, List<UnifiedModelConfig.BoneKeyframeConfig>> boneKeyframes = new HashMap<>();
                    for (String boneName : animData.getAnimatedBones()) {
                        List<BoneKeyframe> kfs = animData.getKeyframes(boneName);
                        if (kfs != null && !kfs.isEmpty()) {
                            List<UnifiedModelConfig.BoneKeyframeConfig> kfConfigs = new ArrayList<>();
                            for (BoneKeyframe kf : kfs) {
                                UnifiedModelConfig.BoneKeyframeConfig kfConfig = new UnifiedModelConfig.BoneKeyframeConfig();
                                kfConfig.setFrame(kf.frame);
                                kfConfig.setRotation(new UnifiedModelConfig.Vector3f(kf.rotationX, kf.rotationY, kf.rotationZ));
                                kfConfig.setScale(new UnifiedModelConfig.Vector3f(kf.scaleX, kf.scaleY, kf.scaleZ));
                                kfConfig.setPosition(new UnifiedModelConfig.Vector3f(kf.positionX, kf.positionY, kf.positionZ));
                                kfConfig.setInterpolation(kf.interpolation.name());
                                kfConfigs.add(kfConfig);
                            }
                            boneKeyframes.put(boneName, kfConfigs);
                        }
                    }
                    
                    animConfig.setBoneKeyframes(boneKeyframes);
                    animConfigs.put(entry.getKey(), animConfig);
                }
                
                config.setBoneAnimations(animConfigs);
            }
            
            ConfigManager.saveConfig(category, modelId, config);
            System.out.println("✅ Bone animation data saved for " + category + "/" + modelId);
            
        } catch (Exception e) {
            System.err.println("Failed to save bone animation data: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /** Immutable public receipt for bone data that became the active runtime cache. */
    public record BoneAnimationLoadSummary(String modelPath, String category, String modelId,
                                           boolean skeletonLoaded, int animationCount) {}

    /**
     * Failures are only printed to stderr; the manager keeps its previous data for the model.
     */
    public static void loadBoneAnimationData(String modelPath) {
        LoadResult<BoneAnimationLoadSummary> result = loadBoneAnimationDataResult(modelPath);
        if (!result.success()) {
            System.err.println("Failed to load bone animation data: " + result.message());
        }
    }

    /** Stage all bone data first, then replace the manager's model data once. */
    public static LoadResult<BoneAnimationLoadSummary> loadBoneAnimationDataResult(String modelPath) {
        // Every step up to publication returns a failure without touching BoneAnimationManager, so
        // a bad document never leaves the manager half-updated.
        if (modelPath == null || modelPath.isBlank()) {
            return LoadResult.failure("model path is required", null);
        }
        try {
            LoadResult<AnimationModelIdentity.Reference> resolved = resolveModelReferenceResult(modelPath);
            if (!resolved.success()) {
                return LoadResult.failure("no config reference for "
                        + modelPath + ": " + resolved.message(), resolved.cause());
            }
            String category = resolved.value().category();
            String modelId = resolved.value().modelId();
            UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
            if (config == null) {
                return LoadResult.failure("config not found for "
                        + category + "/" + modelId, null);
            }
            // Validation runs on a deep copy, and everything that follows reads from that copy.
            config = AnimationDocumentCodec.deepCopy(config);
            AnimationValidation.Result validation =
                    AnimationValidation.validateConfig(config, false);
            if (!validation.valid()) {
                return LoadResult.failure(validation.message(), null);
            }

            // A null staged skeleton means the document has none, and it is published as null.
            Skeleton stagedSkeleton = null;
            if (config.getSkeletonConfig() != null) {
                UnifiedModelConfig.SkeletonConfig skelConfig = config.getSkeletonConfig();
                stagedSkeleton = new Skeleton(modelPath);
                if (skelConfig.getBones() != null) {
                    for (UnifiedModelConfig.BoneConfig boneConfig : skelConfig.getBones()) {
                        // A bone without head or tail aborts the whole load and nothing is
                        // published.
                        if (boneConfig.getHead() == null || boneConfig.getTail() == null) {
                            return LoadResult.failure("bone head/tail is missing: "
                                    + boneConfig.getName(), null);
                        }
                        com.draritix.objanim.common.bone.Bone bone = stagedSkeleton.createBone(
                                boneConfig.getName(),
                                boneConfig.getHead().getX(),
                                boneConfig.getHead().getY(),
                                boneConfig.getHead().getZ(),
                                boneConfig.getTail().getX(),
                                boneConfig.getTail().getY(),
                                boneConfig.getTail().getZ());
                        if (boneConfig.getVertexWeights() != null) {
                            for (Map.Entry<String, Float> weight
                                    : boneConfig.getVertexWeights().entrySet()) {
                                bone.setVertexWeight(weight.getKey(), weight.getValue());
                            }
                        }
                    }
                    // Parents are linked in a second pass after every bone exists, so a child
                    // listed before its parent can still be attached by name.
                    for (UnifiedModelConfig.BoneConfig boneConfig : skelConfig.getBones()) {
                        if (boneConfig.getParent() != null && !boneConfig.getParent().isEmpty()) {
                            stagedSkeleton.setParent(boneConfig.getName(), boneConfig.getParent());
                        }
                    }
                }
                // The bind pose is computed only after the parent links are in place.
                stagedSkeleton.computeBindPose();
            }

            // Animation ids are decoded in sorted order; any exception from
            // decodeBoneAnimationConfig, such as an unknown interpolation name, reaches the catch
            // below, and nothing is published.
            Map<String, BoneAnimationData> stagedAnimations = new LinkedHashMap<>();
            if (config.getBoneAnimations() != null) {
                for (Map.Entry<String, UnifiedModelConfig.BoneAnimationConfig> animEntry
                        : new TreeMap<>(config.getBoneAnimations()).entrySet()) {
                    UnifiedModelConfig.BoneAnimationConfig animConfig = animEntry.getValue();
                    BoneAnimationData animData = decodeBoneAnimationConfig(
                            animEntry.getKey(), animConfig);
                    stagedAnimations.put(animEntry.getKey(), animData);
                }
            }

            // All parsing/validation has completed. Publish the complete graph.
            com.draritix.objanim.common.bone.BoneAnimationManager manager =
                    com.draritix.objanim.common.bone.BoneAnimationManager.getInstance();
            // A single replace call hands over the skeleton and all animations together, and only
            // after every bone and animation was staged.
            manager.replaceModelData(modelPath, stagedSkeleton, stagedAnimations);
            // The summary reports which document supplied the data, whether a skeleton was loaded
            // and how many animations were staged.
            return LoadResult.success(new BoneAnimationLoadSummary(
                    modelPath, category, modelId, stagedSkeleton != null,
                    stagedAnimations.size()));
        } catch (RuntimeException exception) {
            return LoadResult.failure("failed to stage bone animation data: "
                    + exception.getMessage(), exception);
        }
    }

    /** Decode one bone animation without mutating manager state. */
    public static BoneAnimationData decodeBoneAnimationConfig(
            String animationId, UnifiedModelConfig.BoneAnimationConfig animConfig) {
        // Changes no shared state. A null config is rejected immediately, and a blank stored name
        // falls back to the map key, which then must be non-null.
        Objects.requireNonNull(animConfig, "bone animation config");
        String name = animConfig.getName();
        if (name == null || name.isBlank()) {
            name = Objects.requireNonNull(animationId, "animation id");
        }
        BoneAnimationData animData = new BoneAnimationData(name);
        animData.setTotalFrames(animConfig.getTotalFrames());
        animData.setFps(animConfig.getFps());
        animData.setLoop(animConfig.isLoop());
        if (animConfig.getBoneKeyframes() == null) return animData;
        animConfig.getBoneKeyframes().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(boneKfEntry -> {
                    String boneName = boneKfEntry.getKey();
                    // A null track throws IllegalArgumentException instead of being skipped, which
                    // the loader turns into a failed load.
                    if (boneKfEntry.getValue() == null) {
                        throw new IllegalArgumentException(
                                "null bone keyframe track: " + boneName);
                    }
                    // Bone tracks are added in sorted name order and frames in ascending frame
                    // order. Missing rotation, scale or position leave the BoneKeyframe defaults
                    // in place.
                    boneKfEntry.getValue().stream()
                            .sorted(Comparator.comparingInt(
                                    UnifiedModelConfig.BoneKeyframeConfig::getFrame))
                            .forEach(kfConfig -> {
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
                                // Enum.valueOf requires an exact constant name: "LINEAR" works, an
                                // unknown name throws IllegalArgumentException, and a null name
                                // throws NullPointerException.
                                kf.interpolation = BoneKeyframe.InterpolationType
                                        .valueOf(kfConfig.getInterpolation());
                                animData.addKeyframe(boneName, kf);
                            });
                });
        return animData;
    }

    /**
     * Maps "__named:<name>" to AnimationIdentity.storageId("named_", <name>) and leaves all other
     * keys unchanged; the template get, set and remove methods all use it to find the same
     * document.
     */
    private static String templateStorageId(String externalId) {
        if (externalId.startsWith("__named:")) {
            return AnimationIdentity.storageId("named_",
                    externalId.substring("__named:".length()));
        }
        return externalId;
    }

    /**
     * Works on a deep copy of the document and returns a deep copy of the template. The main
     * transform fills the offset, rotation and scale fields, and the base transform fills the
     * globalBase fields.
     */
    private static TypeTemplateManager.Template toTemplate(UnifiedModelConfig source) {
        UnifiedModelConfig config = AnimationDocumentCodec.deepCopy(source);
        TypeTemplateManager.Template template = new TypeTemplateManager.Template();
        template.modelPath = config.getModelPath();
        template.texturePath = config.getTexturePath();
        if (config.getMaterialTextures() != null) template.materialTextures.putAll(config.getMaterialTextures());
        readTransform(config.transform, template, 0);
        readTransform(config.getGlobalBaseTransform(), template, 1);
        template.animations = AnimationDocumentCodec.decodeGlobalAnimations(config.getAnimations());
        template.partAnimations = AnimationDocumentCodec.decodePartAnimations(config.getModelParts());
        if (config.getModelParts() != null) {
            config.getModelParts().forEach((partName, part) -> {
                if (part == null || part.getPivotPoint() == null) return;
                UnifiedModelConfig.PivotPoint pivot = part.getPivotPoint();
                template.partPivots.put(partName, new float[] { pivot.x, pivot.y, pivot.z });
            });
        }
        if (config.getPartGlobalTransforms() != null) {
            config.getPartGlobalTransforms().forEach((partName, transform) -> {
                if (transform == null) return;
                UnifiedModelConfig.Vector3f rotation = transform.rotation;
                UnifiedModelConfig.Vector3f position = transform.translation;
                UnifiedModelConfig.Vector3f scale = transform.scale;
                // Stored as rx, ry, rz, ox, oy, oz, sx, sy, sz
                template.partGlobalTransforms.put(partName, new float[] {
                        component(rotation, 0, 0.0f), component(rotation, 1, 0.0f),
                        component(rotation, 2, 0.0f), component(position, 0, 0.0f),
                        component(position, 1, 0.0f), component(position, 2, 0.0f),
                        component(scale, 0, 1.0f), component(scale, 1, 1.0f),
                        component(scale, 2, 1.0f)
                });
            });
        }
        template.skeletonConfig = config.getSkeletonConfig();
        template.boneAnimations = config.getBoneAnimations();
        return TypeTemplateManager.deepCopy(template);
    }

    /**
     * kind 0 writes the offset, rotation and scale fields and any other value writes the
     * globalBase fields. A missing transform or sub-vector leaves the matching target fields
     * unchanged.
     */
    private static void readTransform(UnifiedModelConfig.Transform transform,
                                      TypeTemplateManager.Template target,
                                      int kind) {
        if (transform == null) return;
        if (kind == 0) {
            if (transform.translation != null) {
                target.offsetX = transform.translation.x;
                target.offsetY = transform.translation.y;
                target.offsetZ = transform.translation.z;
            }
            if (transform.rotation != null) {
                target.rotationX = transform.rotation.x;
                target.rotationY = transform.rotation.y;
                target.rotationZ = transform.rotation.z;
            }
            if (transform.scale != null) {
                target.scaleX = transform.scale.x;
                target.scaleY = transform.scale.y;
                target.scaleZ = transform.scale.z;
            }
        } else {
            if (transform.translation != null) {
                target.globalBaseOX = transform.translation.x;
                target.globalBaseOY = transform.translation.y;
                target.globalBaseOZ = transform.translation.z;
            }
            if (transform.rotation != null) {
                target.globalBaseRX = transform.rotation.x;
                target.globalBaseRY = transform.rotation.y;
                target.globalBaseRZ = transform.rotation.z;
            }
            if (transform.scale != null) {
                target.globalBaseSX = transform.scale.x;
                target.globalBaseSY = transform.scale.y;
                target.globalBaseSZ = transform.scale.z;
            }
        }
    }

    /**
     * Returns null only when there is no existing transform and every value is null. Otherwise it
     * changes the existing object in place, building each touched vector from the given axes and
     * the old ones. Translation (1, 2, 3) with only ox = 5 becomes (5, 2, 3), and no transform
     * with only sx = 2 gives scale (2, 1, 1).
     */
    private static UnifiedModelConfig.Transform mergeTransform(
            UnifiedModelConfig.Transform existing,
            Float ox, Float oy, Float oz,
            Float rx, Float ry, Float rz,
            Float sx, Float sy, Float sz) {
        if (existing == null && ox == null && oy == null && oz == null
                && rx == null && ry == null && rz == null
                && sx == null && sy == null && sz == null) return null;
        UnifiedModelConfig.Transform result = existing == null
                ? new UnifiedModelConfig.Transform() : existing;
        if (ox != null || oy != null || oz != null) {
            UnifiedModelConfig.Vector3f old = result.translation;
            result.translation = new UnifiedModelConfig.Vector3f(
                    ox == null ? component(old, 0, 0.0f) : ox,
                    oy == null ? component(old, 1, 0.0f) : oy,
                    oz == null ? component(old, 2, 0.0f) : oz);
        }
        if (rx != null || ry != null || rz != null) {
            UnifiedModelConfig.Vector3f old = result.rotation;
            result.rotation = new UnifiedModelConfig.Vector3f(
                    rx == null ? component(old, 0, 0.0f) : rx,
                    ry == null ? component(old, 1, 0.0f) : ry,
                    rz == null ? component(old, 2, 0.0f) : rz);
        }
        if (sx != null || sy != null || sz != null) {
            UnifiedModelConfig.Vector3f old = result.scale;
            result.scale = new UnifiedModelConfig.Vector3f(
                    sx == null ? component(old, 0, 1.0f) : sx,
                    sy == null ? component(old, 1, 1.0f) : sy,
                    sz == null ? component(old, 2, 1.0f) : sz);
        }
        return result;
    }

    /**
     * Axis 0 is x, 1 is y and any other value is z; a null vector yields the caller's default.
     */
    private static float component(UnifiedModelConfig.Vector3f vector,
                                   int axis,
                                   float fallback) {
        if (vector == null) return fallback;
        return axis == 0 ? vector.x : axis == 1 ? vector.y : vector.z;
    }

    /** Resolve a model reference from its path alone. */
    public static LoadResult<AnimationModelIdentity.Reference> resolveModelReferenceResult(String modelPath) {
        // Convenience overload with no explicit category or id.
        return resolveModelReferenceResult(modelPath, null, null);
    }

    /** Resolve identity, allowing explicit category/id to disambiguate duplicates. */
    public static LoadResult<AnimationModelIdentity.Reference> resolveModelReferenceResult(
            String modelPath, String explicitCategory, String explicitModelId) {
        // Loads every document in every model category, with storage ids sorted for a stable
        // order, and records each one's reference and stored model path; documents that fail to
        // load are skipped.
        List<AnimationModelIdentity.Candidate> candidates = new ArrayList<>();
        for (String category : AnimationModelIdentity.MODEL_CATEGORIES) {
            for (String modelId : new TreeSet<>(ConfigManager.listModels(category))) {
                UnifiedModelConfig candidate =
                        ConfigManager.loadConfig(category, modelId);
                if (candidate != null) {
                    candidates.add(new AnimationModelIdentity.Candidate(
                            new AnimationModelIdentity.Reference(category, modelId),
                            candidate.getModelPath()));
                }
            }
        }

        // The path-derived reference is offered only when its category is a known model category;
        // a Reference constructor rejection is treated as having no fallback.
        AnimationModelIdentity.Reference fallback = null;
        String[] extracted = extractCategoryAndName(modelPath);
        if (extracted != null && extracted.length >= 2
                && AnimationModelIdentity.MODEL_CATEGORIES.contains(extracted[0])) {
            try {
                fallback = new AnimationModelIdentity.Reference(extracted[0], extracted[1]);
            } catch (IllegalArgumentException invalid) {
                fallback = null;
            }
        }
        // AnimationModelIdentity.resolve chooses among the explicit ids, the path matches and the
        // fallback, and returns its outcome as a LoadResult.
        return AnimationModelIdentity.resolve(
                modelPath, explicitCategory, explicitModelId, candidates, fallback);
    }

    /**
     * Helper to derive a category and an import modelId from a modelPath.
     * 
     * The category is the import loader's folder for the second-to-last path segment;
     * the modelId is "import_" + that segment + "_" + the sanitized file name.
     */
    private static String[] extractCategoryAndName(String modelPath) {
        // Returns {category folder, "import_" + category + "_" + file id}, or null for a null or
        // empty path or one with fewer than two segments. For "assets/block/Oak  Door.obj": the
        // category is "block" and the file is "Oak  Door". Spaces become "Oak__Door", which is
        // collapsed and lowercased to "oak_door". The result is {"blocks",
        // "import_block_oak_door"}.
        if (modelPath == null || modelPath.isEmpty()) return null;
        
        // Handle dynamic bind paths (e.g., "__bind:entities/test")
        String cleanPath = modelPath;
        // The prefix is 7 characters long.
        if (cleanPath.startsWith("__bind:")) {
            cleanPath = cleanPath.substring(7); // Remove "__bind:" prefix
        }
        
        // Replace backslashes with forward slashes
        cleanPath = cleanPath.replace("\\", "/");
        
        // Split and extract the last two segments (category and file)
        String[] parts = cleanPath.split("/");
        // A path with no separator has a single segment and yields null, so callers such as
        // setPivotForPart then do nothing.
        if (parts.length >= 2) {
            String category = parts[parts.length - 2];
            String fileName = parts[parts.length - 1];
            
            // Remove extension if present
            fileName = fileName.replaceAll("\\.(obj|json|mtl)$", "");
            
                // Replace spaces with underscores
                String modelName = fileName.replace(" ", "_");
                
                // Sanitize the filename
                String sanitizedFileName = modelName.replaceAll("[^a-zA-Z0-9_-]", "_")
                    .replaceAll("_+", "_")
                    .toLowerCase();
            
            // The id embeds the raw singular folder name, while the returned category is the
            // mapped one, so "models\\entity\\Wolf.obj" gives {"entities", "import_entity_wolf"}.
            String modelId = "import_" + category + "_" + sanitizedFileName;
            // The category folder the import loader saves under: "entity" gives "entities",
            // "custommodels" gives "players", any other gets an "s" ("block" gives "blocks").
            // resolveModelReferenceResult uses the result only when it names a known model
            // category.
            String categoryPlural = switch (category) {
                case "entity" -> "entities";
                case "custommodels" -> "players";
                default -> category + "s";
            };
            
            return new String[]{categoryPlural, modelId};
        }
        
        return null;
    }
}
