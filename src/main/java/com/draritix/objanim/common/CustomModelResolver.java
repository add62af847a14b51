/*
 * Looks up custom OBJ models for entity types, blocks, items and player UUIDs through
 * VanillaModelBlocker.getCustomModelMapping, and caches the outcome per lookup key. Each resolver
 * derives a string key and returns null early if that key is in its failure set. Otherwise it
 * returns a cached result if one exists, or it parses the mapped id into a ResourceLocation with
 * parseCustomModelLocation and loads it through ModelCacheManager.getOrLoad. The entity, block and
 * item resolvers also wrap the loaded model in a renderer model. Failed keys and cached results
 * stay until clearAllCaches runs, and the static counters feed getCacheStatistics and
 * getDebugInfo.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.rendering.DynamicOBJBakedModel;
import com.draritix.objanim.rendering.DynamicOBJEntityModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service class for resolving configured model mappings.
 * Maps item/entity/block IDs to custom OBJ models taken from the model mapping configuration.
 */
public class CustomModelResolver {

    private static final Logger LOGGER = LogManager.getLogger("CustomModelResolver");

    // Cache for entity models to avoid repeated OBJ loading and conversion
    private static final Map<String, EntityModel<?>> entityModelCache = new ConcurrentHashMap<>();

    // Cache for block models to avoid repeated OBJ loading and conversion
    private static final Map<String, BakedModel> blockModelCache = new ConcurrentHashMap<>();

    // Cache for item models to avoid repeated OBJ loading and conversion
    private static final Map<String, BakedModel> itemModelCache = new ConcurrentHashMap<>();

    // Keys whose mapping failed once; they are skipped on later lookups
    private static final Set<String> failedEntityModelCache = ConcurrentHashMap.newKeySet();
    /**
     * Each failure set belongs to one resolver, so a key in one set does not block the others. An
     * entity type whose wrapped model failed can still resolve through resolveEntityOBJModel.
     */
    private static final Set<String> failedBlockModelCache = ConcurrentHashMap.newKeySet();
    private static final Set<String> failedItemModelCache = ConcurrentHashMap.newKeySet();

    // Track cache hit/miss statistics for performance monitoring
    private static int cacheHits = 0;
    /**
     * cacheHits and cacheMisses count only the entity, block and item wrapper resolvers. A miss is
     * counted before the mapping lookup, so ids with no mapping also count as misses. These are
     * plain ints that clearAllCaches does not reset.
     */
    private static int cacheMisses = 0;
    /**
     * Incremented after the null check but before the failure-set check, so a call for an already
     * failed key raises attempts without adding a hit, a miss or a success.
     */
    private static int resolveAttempts = 0;
    /**
     * Counts only fresh conversions and not cache hits. Ten calls for one mapped entity type give
     * 1 success out of 10 attempts, a 10.0% success rate beside a 90.0% hit rate.
     */
    private static int successfulResolves = 0;

    /**
     * Accepts model IDs in multiple formats:
     * - "modid:path/to/model.obj"
     * - "path/to/model.obj" (defaults to objanim:)
     * - absolute import paths pointing into config/objanim/import/...
     */
    private static ResourceLocation parseCustomModelLocation(String customModelId) {
        // Returns null for null or blank ids. The only other null return is the colon branch, when
        // the namespace or path sanitizes to nothing.
        if (customModelId == null || customModelId.isBlank()) {
            return null;
        }

        // Backslashes become forward slashes so that Windows-style paths can match the import
        // marker. For example, D:\game\config\objanim\import\Dragon Boss.obj becomes
        // D:/game/config/objanim/import/Dragon Boss.obj.
        String normalized = customModelId.trim().replace('\\', '/');
        String lower = normalized.toLowerCase(Locale.ROOT);

        // The marker needs a leading slash, so a relative id such as config/objanim/import/a.obj
        // misses it and falls through to objanim:config/objanim/import/a.obj.
        String importMarker = "/config/objanim/import/";
        int importIndex = lower.indexOf(importMarker);
        // This check runs before the colon split so that a drive letter such as D: is not taken as
        // a namespace.
        if (importIndex >= 0) {
            // The index is found in the lowercased copy but applied to the normalized one, so the
            // marker matches case-insensitively. The example above yields import/Dragon Boss.obj,
            // which sanitizePath turns into objanim:import/dragon_boss.obj.
            String importPath = "import/" + normalized.substring(importIndex + importMarker.length());
            return ResourceLocation.fromNamespaceAndPath("objanim", sanitizePath(importPath));
        }

        int colon = normalized.indexOf(':');
        // Requiring colon > 0 sends a leading colon to the default branch, so :cube.obj becomes
        // objanim:_cube.obj. MyMod:Models/Cube.obj gives mymod:models/cube.obj.
        if (colon > 0) {
            String namespace = sanitizeNamespace(normalized.substring(0, colon));
            String path = sanitizePath(normalized.substring(colon + 1));
            // sanitizeNamespace drops disallowed characters, so !!!:cube.obj leaves an empty
            // namespace and null is returned here.
            if (namespace.isEmpty() || path.isEmpty()) {
                return null;
            }
            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        }

        // Ids with neither a colon nor the import marker default to the objanim namespace, so
        // models/cube.obj becomes objanim:models/cube.obj.
        return ResourceLocation.fromNamespaceAndPath("objanim", sanitizePath(normalized));
    }

    /**
     * Lowercases with Locale.ROOT and drops, rather than replaces, every character outside a-z,
     * 0-9, underscore, hyphen and dot, so My Mod! becomes mymod. A null input gives an empty
     * string.
     */
    private static String sanitizeNamespace(String namespace) {
        if (namespace == null) {
            return "";
        }
        String lower = namespace.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Unlike sanitizeNamespace, disallowed characters are replaced with an underscore rather than
     * dropped, and the slash is allowed. The result keeps its length apart from collapsed slashes.
     */
    private static String sanitizePath(String path) {
        if (path == null) {
            return "";
        }
        // Spaces and backslashes are mapped before the character check, so a space becomes an
        // underscore and a backslash becomes a path separator.
        String lower = path.toLowerCase(Locale.ROOT).replace('\\', '/').replace(' ', '_');
        StringBuilder out = new StringBuilder(lower.length());
        // Records whether the last written character was a slash so that runs of slashes collapse
        // to one. For example, a//b\c d#.obj becomes a/b/c_d_.obj. A single leading or trailing
        // slash is kept.
        boolean lastSlash = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '/'
                    || c == '_'
                    || c == '-'
                    || c == '.';
            char next = ok ? c : '_';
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
     * Set.add returns true only for a key not yet present, so the warning prints once per key. The
     * same add marks the key as failed, so the resolver's early contains check skips it from then
     * on.
     */
    private static void logResolveFailureOnce(Set<String> failedCache, String key, String kind, String customModelId, Exception e) {
        if (failedCache.add(key)) {
            LOGGER.warn("[CustomModelResolver] Disabled {} mapping after first failure: {} -> {} ({})",
                    kind, key, customModelId, e.toString());
        }
    }

    /**
     * Resolves a custom entity model for the given entity type.
     * @param entity The entity instance to get the custom model for
     * @return EntityModel containing the custom OBJ model, or null if no mapping found
     */
    public static EntityModel<?> resolveEntityModel(Entity entity) {
        // A null entity returns before any counter changes.
        if (entity == null) {
            return null;
        }

        resolveAttempts++;

        // Get entity type ID (e.g., "minecraft:zombie")
        ResourceLocation entityRL = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Falls back to the entity type's toString when the registry gives no key, so in that case
        // the lookup key may not be a namespaced id.
        String entityTypeId = entityRL != null ? entityRL.toString() : entity.getType().toString();

        // Failed keys are skipped until clearAllCaches runs. Keys with no mapping are never added
        // here, so a mapping added later is still found on the next call.
        if (failedEntityModelCache.contains(entityTypeId)) {
            return null;
        }

        // Declared outside the try so the catch can log which mapped id was being resolved. It is
        // still null if the failure came before the mapping lookup.
        String customModelId = null;
        try {
            // Check cache first
            EntityModel<?> cachedModel = entityModelCache.get(entityTypeId);
            if (cachedModel != null) {
                cacheHits++;
                LOGGER.debug("[CustomModelResolver] Entity cache HIT: {}", entityTypeId);
                return cachedModel;
            }

            cacheMisses++;

            // Check if we have a custom model mapping
            customModelId = VanillaModelBlocker.getCustomModelMapping(entityTypeId);
            // A missing mapping is neither cached nor marked failed, so every call for an unmapped
            // type repeats the lookup and counts as a cache miss.
            if (customModelId == null) {
                LOGGER.debug("[CustomModelResolver] No mapping for entity: {}", entityTypeId);
                return null;
            }

            LOGGER.debug("[CustomModelResolver] Found mapping: {} -> {}", entityTypeId, customModelId);

            // Load OBJ model
            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                // An id that parses to null is recorded once, with a synthetic
                // IllegalArgumentException logged as the cause.
                logResolveFailureOnce(failedEntityModelCache, entityTypeId, "entity", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            // The loader is keyed by the normalized ResourceLocation string, not the raw mapped
            // id. Differently written ids that sanitize to the same location therefore pass the
            // same key.
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            if (objModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to load OBJ model: {}", customModelId);
                // A load failure marks the key directly rather than through logResolveFailureOnce.
                // The warning above still prints only once, because later calls stop at the
                // failure check.
                failedEntityModelCache.add(entityTypeId);
                return null;
            }

            LOGGER.debug("[CustomModelResolver] Loaded OBJ model: {}", customModelId);

            // Convert to EntityModel
            EntityModel<?> convertedModel = convertOBJToEntityModel(objModel, customModelId);
            if (convertedModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to convert OBJ to EntityModel: {}", customModelId);
                // convertOBJToEntityModel catches its own exceptions, so a constructor that throws
                // ends up on this null branch rather than in the outer catch.
                failedEntityModelCache.add(entityTypeId);
                return null;
            }

            // Cache the result
            entityModelCache.put(entityTypeId, convertedModel);

            successfulResolves++;
            LOGGER.debug("[CustomModelResolver] Successfully resolved entity model: {} -> {}", entityTypeId, customModelId);
            return convertedModel;

        } catch (Exception e) {
            // Any other exception, including one from the mapping lookup or the loader, marks the
            // key as failed. The logged customModelId is null if the exception came before the
            // mapping was read.
            logResolveFailureOnce(failedEntityModelCache, entityTypeId, "entity", customModelId, e);
            return null;
        }
    }

    /**
     * Resolves a custom block model for the given block state.
     * @param blockState The block state to get the custom model for
     * @return BakedModel containing the custom OBJ model, or null if no mapping found
     */
    public static BakedModel resolveBlockModel(Object blockState) {
        // Takes an Object rather than a BlockState. Any other argument is keyed by its toString,
        // which matches a mapping only if that string equals a configured key.
        if (blockState == null) {
            return null;
        }

        resolveAttempts++;

        // Try to extract block ID from block state
        String blockModelId = null;

        String customModelId = null;
        try {
            // For blocks, we need to extract the block ID from the BlockState
            if (blockState instanceof BlockState state) {
                ResourceLocation blockRL = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                blockModelId = blockRL != null ? blockRL.toString() : state.getBlock().toString();
            } else {
                // Fallback - try to use toString()
                blockModelId = blockState.toString();
            }
        } catch (Exception e) {
            LOGGER.debug("[CustomModelResolver] Failed to extract block ID from state: {}", e.getMessage());
            // If reading the registry key throws, the key falls back to toString and resolution
            // continues.
            blockModelId = blockState.toString();
        }

        // Uses the same skip rule as the entity resolver but is keyed by the block registry id, so
        // every state of one block shares one cached model and one failure entry.
        if (blockModelId != null && failedBlockModelCache.contains(blockModelId)) {
            return null;
        }

        try {

            // Check cache first
            BakedModel cachedModel = blockModelCache.get(blockModelId);
            if (cachedModel != null) {
                cacheHits++;
                LOGGER.debug("[CustomModelResolver] Block cache HIT: {}", blockModelId);
                return cachedModel;
            }

            cacheMisses++;

            // Check if we have a custom model mapping
            customModelId = VanillaModelBlocker.getCustomModelMapping(blockModelId);
            // As with entities, a missing mapping is not remembered, so the mapping is consulted
            // again on every call.
            if (customModelId == null) {
                LOGGER.debug("[CustomModelResolver] No mapping for block: {}", blockModelId);
                return null;
            }

            LOGGER.debug("[CustomModelResolver] Found mapping: {} -> {}", blockModelId, customModelId);

            // Load OBJ model
            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                logResolveFailureOnce(failedBlockModelCache, blockModelId, "block", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            if (objModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to load OBJ model: {}", customModelId);
                failedBlockModelCache.add(blockModelId);
                return null;
            }

            // Convert to BakedModel
            BakedModel convertedModel = convertOBJToBakedModel(objModel, customModelId);
            if (convertedModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to convert OBJ to BakedModel: {}", customModelId);
                failedBlockModelCache.add(blockModelId);
                return null;
            }

            // Cache the result
            blockModelCache.put(blockModelId, convertedModel);

            successfulResolves++;
            LOGGER.debug("[CustomModelResolver] Successfully resolved block model: {} -> {}", blockModelId, customModelId);
            return convertedModel;

        } catch (Exception e) {
            logResolveFailureOnce(failedBlockModelCache, blockModelId, "block", customModelId, e);
            return null;
        }
    }

    /**
     * Resolves a custom item model for the given item stack.
     * @param itemStack The item stack to get the custom model for
     * @return BakedModel containing the custom OBJ model, or null if no mapping found
     */
    public static BakedModel resolveItemModel(ItemStack itemStack) {
        // An empty stack returns null before an attempt is counted, just like a null stack.
        if (itemStack == null || itemStack.isEmpty()) {
            return null;
        }

        resolveAttempts++;

        // Get item type ID (e.g., "minecraft:diamond_sword")
        ResourceLocation itemRL = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        // Keyed by the item registry id only, so all stacks of one item share one model, whatever
        // their count or other stack data.
        String itemModelId = itemRL != null ? itemRL.toString() : itemStack.getItem().toString();

        if (failedItemModelCache.contains(itemModelId)) {
            return null;
        }

        String customModelId = null;
        try {

            // Check cache first
            BakedModel cachedModel = itemModelCache.get(itemModelId);
            if (cachedModel != null) {
                cacheHits++;
                LOGGER.debug("[CustomModelResolver] Item cache HIT: {}", itemModelId);
                return cachedModel;
            }

            cacheMisses++;

            // Check if we have a custom model mapping
            customModelId = VanillaModelBlocker.getCustomModelMapping(itemModelId);
            if (customModelId == null) {
                LOGGER.debug("[CustomModelResolver] No mapping for item: {}", itemModelId);
                return null;
            }

            LOGGER.debug("[CustomModelResolver] Found mapping: {} -> {}", itemModelId, customModelId);

            // Load OBJ model
            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                logResolveFailureOnce(failedItemModelCache, itemModelId, "item", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            if (objModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to load OBJ model: {}", customModelId);
                failedItemModelCache.add(itemModelId);
                return null;
            }

            // Convert to BakedModel
            BakedModel convertedModel = convertOBJToBakedModel(objModel, customModelId);
            if (convertedModel == null) {
                LOGGER.warn("[CustomModelResolver] Failed to convert OBJ to BakedModel: {}", customModelId);
                failedItemModelCache.add(itemModelId);
                return null;
            }

            // Cache the result
            itemModelCache.put(itemModelId, convertedModel);

            successfulResolves++;
            LOGGER.debug("[CustomModelResolver] Successfully resolved item model: {} -> {}", itemModelId, customModelId);
            return convertedModel;

        } catch (Exception e) {
            logResolveFailureOnce(failedItemModelCache, itemModelId, "item", customModelId, e);
            return null;
        }
    }

    // Item OBJ model cache
    private static final Map<String, OBJModel> itemOBJModelCache = new ConcurrentHashMap<>();
    /**
     * Raw OBJ results are cached apart from itemModelCache, so a BakedModel failure for an item
     * does not stop resolveItemOBJModel from returning the loaded OBJ.
     */
    private static final Set<String> failedItemOBJModelCache = ConcurrentHashMap.newKeySet();

    /**
     * Resolves the raw custom OBJ model mapped to the given item stack.
     *
     * Lookup key: the item's registry id (e.g. "minecraft:iron_pickaxe").
     *
     * @param itemStack The item stack to get the custom model for
     * @return OBJModel containing the custom model, or null if no mapping found
     */
    public static OBJModel resolveItemOBJModel(ItemStack itemStack) {
        // Unlike resolveItemModel, this path updates no statistics counters and skips conversion,
        // returning the loaded OBJModel itself.
        if (itemStack == null || itemStack.isEmpty()) {
            return null;
        }

        ResourceLocation itemRL = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        String itemModelId = itemRL != null ? itemRL.toString() : itemStack.getItem().toString();

        if (failedItemOBJModelCache.contains(itemModelId)) {
            return null;
        }

        String customModelId = null;
        try {
            OBJModel cachedModel = itemOBJModelCache.get(itemModelId);
            if (cachedModel != null) {
                return cachedModel;
            }

            customModelId = VanillaModelBlocker.getCustomModelMapping(itemModelId);
            if (customModelId == null) {
                return null;
            }

            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                logResolveFailureOnce(failedItemOBJModelCache, itemModelId, "item OBJ", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            // A load failure marks the key without any log line on this path.
            if (objModel == null) {
                failedItemOBJModelCache.add(itemModelId);
                return null;
            }

            itemOBJModelCache.put(itemModelId, objModel);
            return objModel;

        } catch (Exception e) {
            logResolveFailureOnce(failedItemOBJModelCache, itemModelId, "item OBJ", customModelId, e);
            return null;
        }
    }

    // Entity OBJ model cache
    private static final Map<String, OBJModel> entityOBJModelCache = new ConcurrentHashMap<>();
    /**
     * Kept apart from entityModelCache and failedEntityModelCache, so raw and wrapped entity
     * lookups succeed or fail independently.
     */
    private static final Set<String> failedEntityOBJModelCache = ConcurrentHashMap.newKeySet();

    /**
     * Resolves the raw custom OBJ model mapped to the given entity's type.
     *
     * @param entity The entity to get the custom model for
     * @return OBJModel containing the custom model, or null if no mapping found
     */
    public static OBJModel resolveEntityOBJModel(Entity entity) {
        // Follows the same steps as resolveItemOBJModel, keyed by the entity type id and without
        // counters or conversion.
        if (entity == null) {
            return null;
        }

        ResourceLocation entityRL = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String entityTypeId = entityRL != null ? entityRL.toString() : entity.getType().toString();

        if (failedEntityOBJModelCache.contains(entityTypeId)) {
            return null;
        }

        String customModelId = null;
        try {
            OBJModel cachedModel = entityOBJModelCache.get(entityTypeId);
            if (cachedModel != null) {
                return cachedModel;
            }

            customModelId = VanillaModelBlocker.getCustomModelMapping(entityTypeId);
            if (customModelId == null) {
                return null;
            }

            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                logResolveFailureOnce(failedEntityOBJModelCache, entityTypeId, "entity OBJ", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            if (objModel == null) {
                failedEntityOBJModelCache.add(entityTypeId);
                return null;
            }

            entityOBJModelCache.put(entityTypeId, objModel);
            return objModel;

        } catch (Exception e) {
            logResolveFailureOnce(failedEntityOBJModelCache, entityTypeId, "entity OBJ", customModelId, e);
            return null;
        }
    }

    // Player OBJ model cache
    private static final Map<String, OBJModel> playerOBJModelCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the raw UUID string as given, so two spellings of one UUID, such as different
     * letter case, become separate entries here.
     */
    private static final Set<String> failedPlayerOBJModelCache = ConcurrentHashMap.newKeySet();

    /**
     * Resolves the raw custom OBJ model mapped to the given player.
     *
     * Lookup key: player UUID string.
     *
     * @param playerUUID The player's UUID string
     * @return OBJModel containing the custom model, or null if no mapping found
     */
    public static OBJModel resolvePlayerOBJModel(String playerUUID) {
        // Empty strings return null, but blank ones such as a single space go on to the mapping
        // lookup.
        if (playerUUID == null || playerUUID.isEmpty()) {
            return null;
        }

        if (failedPlayerOBJModelCache.contains(playerUUID)) {
            return null;
        }

        String customModelId = null;
        try {
            OBJModel cachedModel = playerOBJModelCache.get(playerUUID);
            if (cachedModel != null) {
                return cachedModel;
            }

            // The UUID goes to the same getCustomModelMapping call as the registry ids, with no
            // prefix to tell the two apart.
            customModelId = VanillaModelBlocker.getCustomModelMapping(playerUUID);
            if (customModelId == null) {
                return null;
            }

            ResourceLocation rl = parseCustomModelLocation(customModelId);
            if (rl == null) {
                logResolveFailureOnce(failedPlayerOBJModelCache, playerUUID, "player OBJ", customModelId,
                        new IllegalArgumentException("empty or invalid model id"));
                return null;
            }
            String modelKey = rl.toString();
            OBJModel objModel = ModelCacheManager.getOrLoad(modelKey, rl);
            if (objModel == null) {
                failedPlayerOBJModelCache.add(playerUUID);
                return null;
            }

            playerOBJModelCache.put(playerUUID, objModel);
            return objModel;

        } catch (Exception e) {
            logResolveFailureOnce(failedPlayerOBJModelCache, playerUUID, "player OBJ", customModelId, e);
            return null;
        }
    }

    /**
     * Converts an OBJ model to EntityModel for 3D entity rendering.
     */
    private static EntityModel<?> convertOBJToEntityModel(OBJModel objModel, String modelId) {
        // Exceptions from the DynamicOBJEntityModel constructor are logged with their stack trace
        // and turned into null. The caller then records this as a conversion failure for its key.
        try {
            LOGGER.debug("[CustomModelResolver] Converting OBJ to EntityModel: {}", modelId);

            // Create a custom EntityModel that wraps our OBJ model
            DynamicOBJEntityModel entityModel = new DynamicOBJEntityModel(objModel, modelId);

            LOGGER.debug("[CustomModelResolver] Successfully created EntityModel for: {}", modelId);
            return entityModel;

        } catch (Exception e) {
            LOGGER.error("[CustomModelResolver] Failed to convert OBJ to EntityModel: {}", modelId, e);
            return null;
        }
    }

    /**
     * Converts an OBJ model to BakedModel for item/block rendering.
     */
    private static BakedModel convertOBJToBakedModel(OBJModel objModel, String modelId) {
        // Shared by the block and item resolvers. Each caller stores the result under its own key,
        // so a block and an item mapped to the same file get separate DynamicOBJBakedModel
        // instances.
        try {
            LOGGER.debug("[CustomModelResolver] Converting OBJ to BakedModel: {}", modelId);

            // Create a custom BakedModel
            DynamicOBJBakedModel bakedModel = new DynamicOBJBakedModel(objModel, modelId);

            LOGGER.debug("[CustomModelResolver] Successfully created BakedModel for: {}", modelId);
            return bakedModel;

        } catch (Exception e) {
            LOGGER.error("[CustomModelResolver] Failed to convert OBJ to BakedModel: {}", modelId, e);
            return null;
        }
    }

    /**
     * Clears all cached models and failed mappings.
     */
    public static void clearAllCaches() {
        // Clears all six result caches and all six failure sets, so every key is resolved again on
        // its next call. The statistics counters keep their values.
        entityModelCache.clear();
        blockModelCache.clear();
        itemModelCache.clear();
        itemOBJModelCache.clear();
        entityOBJModelCache.clear();
        playerOBJModelCache.clear();
        failedEntityModelCache.clear();
        failedBlockModelCache.clear();
        failedItemModelCache.clear();
        failedItemOBJModelCache.clear();
        failedEntityOBJModelCache.clear();
        failedPlayerOBJModelCache.clear();

        LOGGER.debug("[CustomModelResolver] Cleared all model caches");
    }

    /**
     * Gets cache statistics for debugging.
     */
    public static Map<String, Object> getCacheStatistics() {
        // The values mix Integer counts with preformatted percentage strings.
        Map<String, Object> stats = new HashMap<>();
        stats.put("resolveAttempts", resolveAttempts);
        stats.put("successfulResolves", successfulResolves);
        stats.put("cacheHits", cacheHits);
        stats.put("cacheMisses", cacheMisses);
        stats.put("cacheHitRate",
            String.format("%.1f%%", (cacheHits * 100.0) / Math.max(cacheHits + cacheMisses, 1)));
        stats.put("successRate",
            String.format("%.1f%%", (successfulResolves * 100.0) / Math.max(resolveAttempts, 1)));

        // The cached counts cover only the three wrapped-model caches, while failedMappings sums
        // all six failure sets, including the raw OBJ and player ones.
        stats.put("cachedEntities", entityModelCache.size());
        stats.put("cachedBlocks", blockModelCache.size());
        stats.put("cachedItems", itemModelCache.size());
        stats.put("failedMappings",
                failedEntityModelCache.size()
                        + failedBlockModelCache.size()
                        + failedItemModelCache.size()
                        + failedItemOBJModelCache.size()
                        + failedEntityOBJModelCache.size()
                        + failedPlayerOBJModelCache.size());

        return stats;
    }

    /**
     * Builds a debug summary of resolver statistics and cache sizes.
     */
    public static String getDebugInfo() {
        // Builds the same figures as getCacheStatistics into one multi-line string framed by
        // separator lines. The string starts with a newline so the block stands on its own lines
        // when logged.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=================== CUSTOM MODEL RESOLVER DEBUG INFO ===================\n");
        sb.append("Resolve Attempts: ").append(resolveAttempts).append("\n");
        sb.append("Successful Resolves: ").append(successfulResolves).append("\n");
        sb.append("Success Rate: ").append(String.format("%.1f%%", (successfulResolves * 100.0) / Math.max(resolveAttempts, 1))).append("\n");
        sb.append("\nCache Performance:\n");
        sb.append("  Total Hits: ").append(cacheHits).append("\n");
        sb.append("  Total Misses: ").append(cacheMisses).append("\n");
        sb.append("  Hit Rate: ").append(String.format("%.1f%%", (cacheHits * 100.0) / Math.max(cacheHits + cacheMisses, 1))).append("\n");
        sb.append("\nCached Models:\n");
        sb.append("  Entities: ").append(entityModelCache.size()).append("\n");
        sb.append("  Blocks: ").append(blockModelCache.size()).append("\n");
        sb.append("  Items: ").append(itemModelCache.size()).append("\n");
        sb.append("  Failed mappings: ").append(failedEntityModelCache.size()
                + failedBlockModelCache.size()
                + failedItemModelCache.size()
                + failedItemOBJModelCache.size()
                + failedEntityOBJModelCache.size()
                + failedPlayerOBJModelCache.size()).append("\n");
        sb.append("========================================================================\n");

        return sb.toString();
    }
}
