package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Generates and persists an index of all custom OBJ models discovered in mod resources.
 *
 * Notes:
 * - Traverses model JSONs deeply (looking for loader "neoforge:obj"/"forge:obj" + "model" entries).
 * - For each OBJ entry records namespace, objPath, mtlPath (found or assumed), kind (block/item/entity/other).
 * - Also parses the referenced .mtl (if present) to extract declared textures and adds them.
 * - Tolerant of resource I/O errors and logs basic problems.
 */
public final class OBJModelIndex {
    private static final Logger LOGGER = Logger.getLogger(OBJModelIndex.class.getName());
    private static final String LOG_PREFIX = "[OBJModelIndex]";
    
    private OBJModelIndex() {}

    public enum Kind { BLOCK, ITEM, ENTITY, OTHER }

    public static class Entry {
        public String namespace;     // "modid"
        public String objPath;       // "models/iron_sword.obj" or "models/block/iron_block.obj"
        public String mtlPath;       // "models/iron_sword.mtl"
        public Kind kind;
        public Map<String,String> textures = new LinkedHashMap<>(); // key -> ResourceLocation string (modid:path/to/texture.png)
        public double posX = 0.0, posY = 0.0, posZ = 0.0;
        
        @Override
        public String toString() {
            return String.format("Entry[%s:%s, kind=%s, mtl=%s, textures=%d]",
                namespace, objPath, kind, mtlPath, textures.size());
        }
    }

    public static class Data {
        public long generatedAt = System.currentTimeMillis();
        public List<Entry> entries = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Data CACHE = null;
    private static boolean TRIED_LOAD = false;

    /** Gibt den aktuellen Index zurück (versucht zunächst aus UnifiedConfig zu laden). */
    public static synchronized Data getIndex() {
        if (CACHE != null) return CACHE;
        // Reached only when a load was tried and left no cache. Hands back a fresh empty Data and
        // does not start a second scan.
        if (TRIED_LOAD) return new Data();
        
        try {
            UnifiedConfigManager.load();
            Object indexObj = UnifiedConfigManager.getModelIndex();
            if (indexObj instanceof Data d) {
                // A stored index with no entries counts as missing, so an empty index is rescanned
                // on every first call.
                if (d.entries != null && !d.entries.isEmpty()) {
                    CACHE = d;
                    TRIED_LOAD = true;
                    LOGGER.info(LOG_PREFIX + " \u2705 Loaded " + CACHE.entries.size() + " cached model index entries");
                    return CACHE;
                }
            }
        } catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + " \u26a0\ufe0f Failed to load model index from unified config: " + e.getMessage());
            // Continue to refresh
        }

        LOGGER.info(LOG_PREFIX + " \ud83d\udd0d Refreshing model index from mods...");
        // refresh always assigns CACHE, even when scanning fails, so save and the return value see
        // a non-null index, though it may be empty.
        refresh();
        save();
        TRIED_LOAD = true;
        return CACHE;
    }

    /** Speichert/Persistiert den aktuellen CACHE in der zentralen UnifiedConfig. */
    public static synchronized void save() {
        if (CACHE == null) {
            LOGGER.fine(LOG_PREFIX + " Cache is null, nothing to save");
            return;
        }
        
        try {
            UnifiedConfigManager.setModelIndex(CACHE);
            LOGGER.info(LOG_PREFIX + " \u2705 Saved " + CACHE.entries.size() + " model index entries to unified config");
        } catch (Throwable t) {
            LOGGER.severe(LOG_PREFIX + " \u274c Failed to save model index: " + t.getMessage());
        }
    }

    /** Durchsucht ResourceManager nach OBJ-Modellen und legt einen aktualisierten CACHE an. */
    public static synchronized void refresh() {
        Data d = new Data();
        d.generatedAt = System.currentTimeMillis();

        // Server has no client resource manager. Skip client-only resource scanning there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            // Dedicated servers get an empty index; getIndex then saves that empty index too.
            CACHE = d;
            LOGGER.fine(LOG_PREFIX + " Client resource index skipped on dedicated server");
            return;
        }

        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // Lists every .json under models/ in all namespaces. Only model JSONs are read here,
            // never the OBJ files directly.
            Map<ResourceLocation, Resource> all = rm.listResources("models", rl -> rl.getPath().endsWith(".json"));
            LOGGER.info(LOG_PREFIX + " \ud83d\udd0d Scanning " + all.size() + " model JSON files...");

            for (var e : all.entrySet()) {
                ResourceLocation modelJson = e.getKey();
                // Kind comes from the JSON's path, not the OBJ's.
                Kind kind = classify(modelJson.getPath());

                try (InputStream is = e.getValue().open();
                     InputStreamReader rdr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonElement rootEl = JsonParser.parseReader(rdr);
                    // A root that is not an object (array, primitive, JSON null) is skipped
                    // without logging.
                    if (rootEl == null || !rootEl.isJsonObject()) continue;
                    JsonObject root = rootEl.getAsJsonObject();

                    // Recursively collect entries
                    collectEntriesInNode(rm, modelJson.getNamespace(), modelJson, root, kind, d.entries);

                } catch (Throwable ex) {
                    // unreadable or malformed model JSONs are skipped silently
                }
            }
            
            LOGGER.info(LOG_PREFIX + " \u2705 Found " + d.entries.size() + " OBJ model entries");
            for (Entry entry : d.entries) {
                LOGGER.fine(LOG_PREFIX + "   " + entry);
            }
        } catch (Throwable t) {
            // If an error happens part-way through, the entries collected so far are still cached
            // below.
            LOGGER.severe(LOG_PREFIX + " \u274c refresh() failed: " + t.getMessage());
            t.printStackTrace();
        }

        CACHE = d;
    }

    /**
     * Matches only the plural folders "blocks", "items" and "entities". A path such as
     * "models/block/x.json" is classified OTHER.
     */
    private static Kind classify(String modelPath) {
        String p = modelPath.toLowerCase(Locale.ROOT);
        if (p.contains("models/blocks")) return Kind.BLOCK;
        if (p.contains("models/items"))  return Kind.ITEM;
        if (p.contains("models/entities")) return Kind.ENTITY;
        return Kind.OTHER;
    }

    /**
     * Recursively walks a JSON node and collects OBJ loader entries into out.
     * When an OBJ loader node is found, we attempt to:
     *  - resolve the obj RL
     *  - find/guess a nearby mtl resource and record mtlPath
     *  - extract textures map from the node (if any)
     *  - parse the mtl to pull its declared textures
     */
    private static void collectEntriesInNode(ResourceManager rm, String namespace, ResourceLocation modelJsonRl,
                                             JsonObject node, Kind inheritedKind, List<Entry> out) {
        try {
            if (isOBJLoaderNode(node)) {
                String modelVal = node.get("model").getAsString();
                ResourceLocation objRl = resolveModelStringToRL(namespace, modelVal);
                // An entry is recorded only when the OBJ resource really exists.
                if (objRl != null && resourceExists(rm, objRl)) {
                    Entry en = new Entry();
                    // The namespace comes from the resolved model string and can differ from the
                    // JSON's own namespace.
                    en.namespace = objRl.getNamespace();
                    en.objPath = objRl.getPath();
                    en.kind = inheritedKind;

                    // Try to find mtl reference from the OBJ file contents (more robust than relying solely on JSON)
                    en.mtlPath = findOrAssumeMtl(rm, objRl);

                    // Read textures map from the JSON node (if present)
                    if (node.has("textures") && node.get("textures").isJsonObject()) {
                        JsonObject texs = node.getAsJsonObject("textures");
                        for (Map.Entry<String, JsonElement> e : texs.entrySet()) {
                            String key = e.getKey();
                            // A value that is not a primitive throws here. The outer catch then
                            // drops this whole entry and skips its children.
                            String val = e.getValue().getAsString();
                            // "#base" and "base" end up as the same key.
                            if (key != null && key.startsWith("#")) key = key.substring(1);
                            // Texture strings are resolved against the model JSON's namespace, not
                            // the OBJ's.
                            ResourceLocation trl = resolveTextureString(rm, namespace, val);
                            // The first occurrence of a key wins.
                            if (key != null && trl != null) en.textures.putIfAbsent(key, trl.toString());
                        }
                    }

                    // Parse the referenced MTL (if any) to discover texture declarations and add them
                    if (en.mtlPath != null) {
                        try {
                            // findOrAssumeMtl always returns a path, so this step always runs,
                            // possibly on a guessed file. The path is taken relative to the
                            // entry's namespace.
                            ResourceLocation mtlRl = ResourceLocation.parse(en.namespace + ":" + en.mtlPath);
                            Map<String, ResourceLocation> mtlTex = MTLParser.parseMTLTextures(mtlRl);
                            if (mtlTex != null) {
                                for (Map.Entry<String, ResourceLocation> mt : mtlTex.entrySet()) {
                                    String k = mt.getKey();
                                    // don't overwrite textures explicitly listed in the model JSON
                                    en.textures.putIfAbsent(k, mt.getValue().toString());
                                }
                            }
                        } catch (Exception parseEx) {
                            LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to parse MTL: " + parseEx.getMessage());
                        }
                    }

                    out.add(en);
                    LOGGER.fine(LOG_PREFIX + " \u2705 Collected: " + en);
                }
            }

            // Recurse children (if present)
            if (node.has("children") && node.get("children").isJsonObject()) {
                // Only object-valued children are visited. Each child inherits the parent's
                // namespace and kind unchanged.
                JsonObject children = node.getAsJsonObject("children");
                for (var child : children.entrySet()) {
                    if (child.getValue().isJsonObject()) {
                        collectEntriesInNode(rm, namespace, modelJsonRl, child.getValue().getAsJsonObject(), inheritedKind, out);
                    }
                }
            }

        } catch (Exception e) {
            // be tolerant of malformed sub-entries
            LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to collect entries: " + e.getMessage());
        }
    }

    /**
     * Needs a string "loader" and a "model" key. The type of "model" is not checked here, and a
     * bad value throws later inside the caller's catch.
     */
    private static boolean isOBJLoaderNode(JsonObject node) {
        if (!node.has("loader")) return false;
        // only string loader values are accepted
        if (!node.get("loader").isJsonPrimitive()) return false;
        if (!node.has("model")) return false;
        String loader = node.get("loader").getAsString();
        return loader.equals("neoforge:obj") || loader.equals("forge:obj");
    }

    /**
     * A missing resource and a lookup failure both count as absent.
     */
    private static boolean resourceExists(ResourceManager rm, ResourceLocation rl) {
        try {
            return rm.getResource(rl).isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    private static ResourceLocation resolveModelStringToRL(String namespace, String model) {
        try {
            if (model == null || model.isEmpty()) return null;
            // A string with ":" is parsed as given. Otherwise it is prefixed with the JSON's
            // namespace. Empty or unparsable input gives null.
            if (model.contains(":")) {
                return ResourceLocation.parse(model);
            } else {
                return ResourceLocation.parse(namespace + ":" + model);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static ResourceLocation resolveTextureString(ResourceManager rm, String namespace, String texVal) {
        try {
            if (texVal == null || texVal.isEmpty()) return null;
            String ns = namespace;
            String path = texVal;
            if (texVal.contains(":")) {
                ResourceLocation rl = ResourceLocation.parse(texVal);
                ns = rl.getNamespace();
                path = rl.getPath();
            }
            // Example: "block/stone" becomes "textures/block/stone", while "textures/x" stays
            // unchanged.
            if (!path.startsWith("textures/")) path = "textures/" + path;
            // Tried in order: the bare path, then .png, .jpg and .jpeg. The first one that exists
            // wins.
            String[] candidates = new String[] { path, ensureExt(path, ".png"), ensureExt(path, ".jpg"), ensureExt(path, ".jpeg") };
            for (String p : candidates) {
                try {
                    ResourceLocation out = ResourceLocation.parse(ns + ":" + p);
                    if (rm.getResource(out).isPresent()) return out;
                } catch (Exception ignored) {}
            }
            // If no candidate exists, the .png guess is still returned, so a non-null result does
            // not mean the file exists. Example: "mymod:block/foo" gives
            // "mymod:textures/block/foo.png".
            return ResourceLocation.parse(ns + ":" + ensureExt(path, ".png"));
        } catch (Throwable t) {
            return null;
        }
    }

    private static String ensureExt(String path, String ext) {
        String s = path == null ? "" : path;
        // The extension check ignores case, so "a.PNG" is kept as it is. A null path yields just
        // the extension.
        if (s.toLowerCase(Locale.ROOT).endsWith(ext)) return s;
        // A trailing slash is replaced: "textures/x/" becomes "textures/x.png".
        if (s.endsWith("/")) return s.substring(0, s.length() - 1) + ext;
        return s + ext;
    }

    /**
     * Attempts to find an mtl reference inside the OBJ (first mtllib directive). If not found, falls back to a sibling .mtl
     * with same basename (common convention) and returns that path.
     * Example: models/item/sword/iron_sword.obj -> models/item/sword/iron_sword.mtl
     */
    private static String findOrAssumeMtl(ResourceManager rm, ResourceLocation objRl) {
        try {
            // try to read OBJ file and look for mtllib line
            try (BufferedReader br = new BufferedReader(new InputStreamReader(rm.getResource(objRl).orElseThrow().open(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Only the first mtllib line counts, and it must be followed by a space.
                    // Everything after the keyword is used as one path.
                    if (line.startsWith("mtllib ")) {
                        String mtl = line.substring("mtllib ".length()).trim();
                        // mtl could be relative to OBJ path; combine
                        String basePath = objRl.getPath(); // e.g. models/item/sword/name.obj
                        int slash = basePath.lastIndexOf('/');
                        String folder = slash >= 0 ? basePath.substring(0, slash + 1) : "";
                        // Construct possible mtl RL string
                        String ns = objRl.getNamespace();
                        // The name is always joined to the OBJ's folder. Segments such as ".." are
                        // not resolved by normalize.
                        ResourceLocation mrl = ResourceLocation.parse(ns + ":" + normalize(folder + mtl));
                        if (rm.getResource(mrl).isPresent()) {
                            return mrl.getPath();
                        }
                        // A named MTL that does not exist ends the scan and falls through to the
                        // sibling guess.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.fine(LOG_PREFIX + " \u26a0\ufe0f Failed to find or assume MTL: " + e.getMessage());
        }

        // fall back to sibling with same base name
        String basePath = objRl.getPath();
        int slash = basePath.lastIndexOf('/');
        String folder = slash >= 0 ? basePath.substring(0, slash + 1) : "";
        String name = slash >= 0 ? basePath.substring(slash + 1) : basePath;
        int dot = name.lastIndexOf('.');
        String stem = dot >= 0 ? name.substring(0, dot) : name;
        // This fallback is not checked for existence. Only the last extension is swapped:
        // "a.b.obj" becomes "a.b.mtl".
        return normalize(folder + stem + ".mtl");
    }

    /**
     * Example: ".\\models//a.mtl" becomes "models/a.mtl". Backslashes become slashes, repeated
     * slashes collapse, and a leading "./" is stripped.
     */
    private static String normalize(String p) {
        if (p == null) return null;
        String s = p.replace("\\", "/");
        while (s.contains("//")) s = s.replace("//", "/");
        while (s.startsWith("./")) s = s.substring(2);
        return s;
    }
}
