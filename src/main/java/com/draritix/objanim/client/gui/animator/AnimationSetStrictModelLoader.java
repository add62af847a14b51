/*
 * Loads an OBJ model in two passes: it first derives an expected triangle count on its own, then
 * parses with OBJLoader.loadStrict and requires the parsed count to match. For objanim paths under
 * import/, the count comes from resolving the file under the config directory. Other resources are
 * read through the resource manager, either as an .obj directly or as model JSON. The JSON is read
 * through a size-capped reader and searched for a neoforge:obj loader entry, whose model reference
 * is then validated and inspected the same way. Every failure raised in this class is an
 * IOException.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.LoadResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

/** Validates a model's path and OBJ content before handing it to the strict OBJ loader. */
public final class AnimationSetStrictModelLoader {
    /**
     * Depth starts at 0 for the root, and only depths above 32 throw. A root plus 32 levels of
     * nested children is accepted, while a 33rd nested level fails.
     */
    private static final int MAX_JSON_NESTING = 32;
    /**
     * 1048576 bytes is 1 MiB, applied only to model JSON; OBJ reads use the reader overload
     * without this limit.
     */
    private static final long MAX_JSON_BYTES = 1048576L;

    private AnimationSetStrictModelLoader() {
    }

    public static OBJModel load(Minecraft minecraft, ResourceLocation resource) throws IOException {
        if (minecraft == null || resource == null) {
            throw new IOException("model resource is missing");
        }
        // Path validation runs before either branch touches the config directory or the resource
        // manager.
        AnimationSetAssetPolicy.validatePackagedPath(resource.getNamespace(), resource.getPath());
        int expectedTriangles;
        if ("objanim".equals(resource.getNamespace())
                && resource.getPath().startsWith("import/")) {
            expectedTriangles = AnimationSetAssetPolicy.resolveImport(
                    FMLPaths.CONFIGDIR.get(), resource.getNamespace(), resource.getPath()).triangleCount();
        } else {
            expectedTriangles = inspectPackaged(minecraft.getResourceManager(), resource);
        }
        // Parsing happens only after inspection, so an expected count already exists to compare
        // against.
        LoadResult<OBJModel> loaded = OBJLoader.loadStrict(resource);
        if (!loaded.success()) {
            throw new IOException("OBJ loader rejected the validated model " + resource
                                          + ": " + loaded.message(), loaded.cause());
        }
        OBJModel model = loaded.value();
        // A null model is reported as -1 so the count comparison still runs.
        AnimationSetAssetPolicy.requireParsedTriangleCount(
                expectedTriangles, model == null ? -1 : model.getTriangleCount());
        return model;
    }

    private static int inspectPackaged(ResourceManager resources, ResourceLocation resource)
            throws IOException {
        Resource packResource = resources.getResource(resource)
                .orElseThrow(() -> new IOException("model resource is missing: " + resource));
        // Locale.ROOT keeps lowercasing independent of the user's locale, so "MODEL.OBJ" is
        // treated as ".obj" everywhere.
        String lowerPath = resource.getPath().toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".obj")) {
            return inspectResource(packResource);
        }

        JsonElement root;
        try (InputStream raw = packResource.open();
             BufferedReader reader = AnimationSetAssetPolicy.boundedUtf8Reader(raw, MAX_JSON_BYTES)) {
            root = JsonParser.parseReader(reader);
        } catch (RuntimeException | StackOverflowError failure) {
            throw new IOException("invalid OBJ model JSON: " + resource, failure);
        }
        String objPath = findObjReference(root, 0);
        if (objPath == null || objPath.isBlank()) {
            throw new IOException("model JSON has no neoforge:obj child: " + resource);
        }
        // A reference without a colon is resolved in the model's own namespace: "block/foo.obj" in
        // namespace objanim becomes objanim:block/foo.obj. tryParse yields null for invalid text.
        ResourceLocation objResource = objPath.indexOf(':') >= 0
                ? ResourceLocation.tryParse(objPath)
                : ResourceLocation.tryParse(resource.getNamespace() + ":" + objPath);
        if (objResource == null) {
            throw new IOException("invalid OBJ reference in " + resource);
        }
        // The reference can name another namespace, so it gets the same path validation as the
        // model itself.
        AnimationSetAssetPolicy.validatePackagedPath(
                objResource.getNamespace(), objResource.getPath());
        // Requiring .obj keeps the inspected file from being another JSON document.
        if (!objResource.getPath().toLowerCase(Locale.ROOT).endsWith(".obj")) {
            throw new IOException("model JSON does not reference an OBJ: " + objResource);
        }
        Resource objFile = resources.getResource(objResource)
                .orElseThrow(() -> new IOException("referenced OBJ resource is missing: " + objResource));
        return inspectResource(objFile);
    }

    private static int inspectResource(Resource resource) throws IOException {
        // Opens the resource through a supplier, using the bounded reader overload that takes no
        // explicit byte limit.
        return AnimationSetAssetPolicy.inspectObj(() -> AnimationSetAssetPolicy.boundedUtf8Reader(
                resource.open()));
    }

    /**
     * Depth-first search that returns the first matching model string. Only JSON objects are
     * examined, and array children or non-object children are skipped. A root that is not an
     * object yields null.
     */
    private static String findObjReference(JsonElement element, int depth) throws IOException {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // The null check comes first, so null elements return null at any depth without tripping
        // the depth limit.
        if (depth > MAX_JSON_NESTING) {
            throw new IOException("model JSON nesting is too deep");
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Both values must be primitives before getAsString, which would throw on objects or
            // arrays. A numeric model value comes back as its string form.
            if (object.has("loader") && object.get("loader").isJsonPrimitive()
                    && "neoforge:obj".equals(object.get("loader").getAsString())
                    && object.has("model") && object.get("model").isJsonPrimitive()) {
                return object.get("model").getAsString();
            }
            JsonElement children = object.get("children");
            if (children != null && children.isJsonObject()) {
                // Children are visited in the object's entry order, and the first nested match
                // wins over later siblings.
                for (Map.Entry<String, JsonElement> child : children.getAsJsonObject().entrySet()) {
                    if (!child.getValue().isJsonObject()) {
                        continue;
                    }
                    String nested = findObjReference(child.getValue(), depth + 1);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }
}
