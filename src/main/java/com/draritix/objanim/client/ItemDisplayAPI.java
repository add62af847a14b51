/*
 * Maps an item stack to the model string of an OBJ loader node in its item model JSON and applies
 * that model's configured pose. resolveObjModelPath takes the item's registry key, reads the item
 * model through the client resource manager and searches it, then its parent chain, for the OBJ
 * loader entry. Successful results are cached by item key. Each apply method resolves the path,
 * and applyTransformStrict loads the item config by the OBJ file's base name. It applies the first
 * keyframe of the first model part for a named display context to the PoseStack. Failures are
 * logged and leave the pose unchanged.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Resolve the OBJ model path for an ItemStack and apply the configured
 * transform when the model is rendered in a specific context.
 */
public final class ItemDisplayAPI {
    private ItemDisplayAPI() {}

    // JSON model key "namespace:models/items/path" -> obj relative path like "namespace:obj/file.obj"
    private static final Map<String, String> JSON_MODEL_TO_OBJ_CACHE = new ConcurrentHashMap<>();

    /** Public helper to resolve and return the OBJ model path for an item. */
    public static String getObjModelPath(ItemStack stack) {
        // Same result as the private resolver, including null for empty stacks and items without
        // an OBJ model.
        return resolveObjModelPath(stack);
    }

    private static String resolveObjModelPath(ItemStack stack) {
        // A null or empty stack has no model, so nothing is resolved or cached.
        if (stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();
        ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(item);
        if (itemKey == null) return null;

        // item JSON model lookup -> prefer OBJ sources only
        String jsonKey = itemKey.getNamespace() + ":models/items/" + itemKey.getPath();
        String cached = JSON_MODEL_TO_OBJ_CACHE.get(jsonKey);
        if (cached != null) return cached;

        // Example: item objanim:sword reads objanim:models/items/sword.json, under the plural
        // "items" folder.
        ResourceLocation jsonLoc = ResourceLocation.parse(itemKey.getNamespace() + ":models/items/" + itemKey.getPath() + ".json");
        try {
            // A fresh visited set per lookup keeps cycle detection from leaking between items.
            String modelStr = resolveObjModelFromJson(jsonLoc, new HashSet<>(), itemKey);
            if (modelStr == null || modelStr.isBlank()) return null;
            try {
                // Strings that ResourceLocation cannot parse are dropped without caching, so the
                // caller sees null.
                ResourceLocation.parse(modelStr);
            } catch (Exception ignored) {
                return null;
            }
            JSON_MODEL_TO_OBJ_CACHE.put(jsonKey, modelStr);
            DebugLogger.log("[ITEM] Resolved OBJ for " + itemKey + " -> " + modelStr);
            return modelStr;
        } catch (Exception ex) {
            DebugLogger.logEx(ex, "[ITEM] resolveObjModelPath(" + itemKey + ")");
            return null;
        }
    }

    /**
     * Resolve OBJ model path from an item JSON model resource location.
     * Recursively follows the parent chain if needed.
     */
    private static String resolveObjModelFromJson(ResourceLocation jsonLoc, Set<ResourceLocation> visited, ResourceLocation itemKey) {
        // Returns the first OBJ model string found in this file. Otherwise it recurses into the
        // parent, and it gives null on a missing resource, non-object JSON, a revisited location
        // or any exception, which is logged.
        try {
            if (jsonLoc == null) return null;
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // A revisited location ends that branch of the parent chain, so a cycle cannot recurse
            // forever.
            if (visited.contains(jsonLoc)) return null; // avoid cycles
            visited.add(jsonLoc);

            Optional<Resource> res = rm.getResource(jsonLoc);
            if (res.isEmpty()) return null;

            try (InputStream in = res.get().open()) {
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                JsonElement el = JsonParser.parseReader(reader);
                if (!el.isJsonObject()) return null;
                JsonObject root = el.getAsJsonObject();

                // Search for an OBJ loader (neoforge:obj, forge:obj or any *:obj)
                String modelStr = findObjModelRec(root);
                if (modelStr != null && !modelStr.isBlank()) {
                    return modelStr;
                }

                // Follow parent if present
                if (root.has("parent") && root.get("parent").isJsonPrimitive()) {
                    String parent = root.get("parent").getAsString();
                    if (parent != null && !parent.isBlank()) {
                        String ns;
                        String path;
                        // Example: in namespace objanim, parent "item/base" becomes
                        // objanim:models/item/base.json, while "minecraft:item/generated" becomes
                        // minecraft:models/item/generated.json.
                        if (parent.contains(":")) {
                            ResourceLocation rl = ResourceLocation.parse(parent);
                            ns = rl.getNamespace();
                            path = rl.getPath();
                        } else {
                            ns = jsonLoc.getNamespace();
                            path = parent; // relative path under models/
                        }
                        ResourceLocation parentJson = ResourceLocation.parse(ns + ":models/" + path + ".json");
                        String r = resolveObjModelFromJson(parentJson, visited, itemKey);
                        if (r != null) return r;
                    }
                }
            }
        } catch (Exception ex) {
            DebugLogger.logEx(ex, "[ITEM] resolveObjModelFromJson(" + jsonLoc + ", item=" + itemKey + ")");
        }
        return null;
    }

    /** Traverse JSON to find loader neoforge:obj (or generic obj) definition and its model path. */
    private static String findObjModelRec(JsonObject node) {
        // Depth-first search that returns the first match in the children's entry order. Any
        // exception ends the search with null.
        try {
            // Direct node
            if (node.has("loader") && node.get("loader").isJsonPrimitive()) {
                String loader = node.get("loader").getAsString();
                String norm = (loader == null) ? "" : loader.toLowerCase(Locale.ROOT);
                // Case is ignored, and any loader name ending in ":obj" counts, whatever its
                // namespace.
                boolean isObjLoader = "neoforge:obj".equals(norm) || "forge:obj".equals(norm) || norm.endsWith(":obj");
                if (isObjLoader && node.has("model") && node.get("model").isJsonPrimitive()) {
                    return node.get("model").getAsString();
                }
            }
            if (node.has("children") && node.get("children").isJsonObject()) {
                JsonObject children = node.getAsJsonObject("children");
                for (Map.Entry<String, JsonElement> e : children.entrySet()) {
                    if (!e.getValue().isJsonObject()) continue;
                    String r = findObjModelRec(e.getValue().getAsJsonObject());
                    if (r != null) return r;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Uses the sum of absolute components with a small threshold. Example: (0, 0, 0.00005) sums to
     * 5e-5, which is below 1e-4, so it is treated as zero.
     */
    private static boolean isMeaningful(UnifiedModelConfig.Vector3f t) {
        if (t == null) return false;
        float sum = Math.abs(t.getX()) + Math.abs(t.getY()) + Math.abs(t.getZ());
        return sum > 1e-4f;
    }

    private static void applyTransformStrict(String modelPath, String context, PoseStack pose) {
        if (modelPath == null || modelPath.isEmpty() || pose == null) return;
        try {
            // Extract simple model id from model path (e.g., neoforge:obj/test.obj -> test)
            String modelId = modelPath.substring(modelPath.lastIndexOf('/') + 1, modelPath.lastIndexOf('.'));
            UnifiedModelConfig config = ConfigManager.getInstance().loadModelConfig(modelId, UnifiedModelConfig.ModelType.ITEM);
            if (config == null || config.getModelParts().isEmpty()) return;
            // The first part is whichever the parts map iterates first, so its choice depends on
            // that map's ordering.
            UnifiedModelConfig.ModelPartConfig firstPart = config.getModelParts().values().iterator().next();
            List<UnifiedModelConfig.KeyframeData> keyframes = firstPart.getKeyframeAnimations().get(context);
            if (keyframes == null || keyframes.isEmpty()) return;
            // Only the first keyframe is used, as a static offset with no interpolation.
            UnifiedModelConfig.Vector3f transform = keyframes.get(0).getRotation();
            UnifiedModelConfig.Vector3f position = keyframes.get(0).getPosition();

            // Apply only when either rotation or position is meaningful
            if (!isMeaningful(transform) && !isMeaningful(position)) return;

            // A missing vector counts as zero, so a config with only a rotation or only a position
            // still applies.
            float ox = position != null ? position.getX() : 0f;
            float oy = position != null ? position.getY() : 0f;
            float oz = position != null ? position.getZ() : 0f;
            float rx = transform != null ? transform.getX() : 0f;
            float ry = transform != null ? transform.getY() : 0f;
            float rz = transform != null ? transform.getZ() : 0f;
            DebugLogger.log("[ITEM] Apply transform for " + modelPath + " ctx=" + context +
                    " rx=" + rx + " ry=" + ry + " rz=" + rz +
                    " ox=" + ox + " oy=" + oy + " oz=" + oz);
            // The calls compose as translate, then X, then Y, then Z rotation in degrees, and
            // reordering them changes the final pose.
            pose.translate(ox, oy, oz);
            pose.mulPose(Axis.XP.rotationDegrees(rx));
            pose.mulPose(Axis.YP.rotationDegrees(ry));
            pose.mulPose(Axis.ZP.rotationDegrees(rz));
        } catch (Throwable ex) {
            DebugLogger.logEx(ex, "[ITEM] applyTransformStrict(" + modelPath + ", " + context + ")");
        }
    }

    /**
     * Without handedness this always uses the right-hand first-person key.
     */
    public static void applyForFirstPerson(ItemStack stack, PoseStack pose) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, "FIRST_PERSON_RIGHT_HAND", pose);
    }

    /** Context-aware first-person: handedness selects the left/right key. */
    public static void applyForFirstPerson(ItemStack stack, PoseStack pose, boolean leftHand) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, leftHand ? "FIRST_PERSON_LEFT_HAND" : "FIRST_PERSON_RIGHT_HAND", pose);
    }

    /** Context-aware third-person: selects left/right key from rendered hand. */
    public static void applyForThirdPerson(ItemStack stack, PoseStack pose, boolean leftHand) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, leftHand ? "THIRD_PERSON_LEFT_HAND" : "THIRD_PERSON_RIGHT_HAND", pose);
    }

    /**
     * The context strings passed here must match the keyframe animation keys in the item config,
     * or nothing is applied.
     */
    public static void applyForGui(ItemStack stack, PoseStack pose) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, "GUI", pose);
    }

    public static void applyForGround(ItemStack stack, PoseStack pose) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, "GROUND", pose);
    }

    public static void applyForFixed(ItemStack stack, PoseStack pose) {
        String modelPath = resolveObjModelPath(stack);
        if (modelPath == null) return;
        applyTransformStrict(modelPath, "FIXED", pose);
    }
}
