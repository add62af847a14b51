/*
 * Validates the mod's JSON resources, read from src/main/resources under the working directory,
 * against fixed expectations. Covered are five item tags, the bark-to-paper recipe, the sixteen
 * wood-piece recipes, the two special compaction recipes, the bundle item model and two language
 * files. main runs six checks in a fixed order, and they share the helpers json, jsonAt, string
 * and values. Any broken rule reaches require, which throws IllegalStateException at the first
 * failure, so later checks do not run. The success line's counts are fixed text that match the
 * five tag files and 1 + 16 + 2 recipe files checked.
 */
package com.draritix.objanim.common.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Static validation of resource-pack-friendly recipe semantics. Ensures
 * repeated/mixed ingredients cannot be accidentally reintroduced.
 */
public final class FragmentRecipeDataSelfTest {
    /**
     * A relative path, so it resolves against the process working directory; the program has to be
     * started from the project root or every file lookup fails as missing.
     */
    private static final Path RESOURCE_ROOT = Path.of("src", "main", "resources");
    private static final Path DATA_ROOT = RESOURCE_ROOT.resolve(Path.of("data", "objanim"));
    /**
     * Drives both the tag membership checks and the per-species recipe file names. With eight
     * entries, each of the bark and wood-piece tags must hold exactly eight values, and sixteen
     * wood-piece recipe files must exist. Adding a species here requires matching tag entries and
     * both recipe files.
     */
    private static final String[] WOODS = {
            "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"
    };

    private FragmentRecipeDataSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        verifyMaterialTags();
        verifyManualBarkRecipe();
        verifyExistingWoodPieceRecipes();
        verifyManualFragmentRecipes();
        verifyBundleItemModel();
        verifyClientTranslations();
        System.out.println("Fragment recipe data self-test passed: 5 tags, 19 manual recipes");
    }

    /**
     * values already rejects duplicates, so a size equal to WOODS.length plus one matching entry
     * per species means each tag holds exactly those identifiers and nothing else.
     */
    private static void verifyMaterialTags() throws IOException {
        Set<String> bark = values("tags/item/bark.json");
        Set<String> pieces = values("tags/item/wood_pieces.json");
        require(bark.size() == WOODS.length, "bark tag contains every species exactly once");
        require(pieces.size() == WOODS.length, "wood-piece tag contains every species exactly once");
        for (String wood : WOODS) {
            require(bark.contains("objanim:" + wood + "_bark"), "bark tag contains " + wood);
            require(pieces.contains("objanim:" + wood + "_wood_pieces"),
                    "wood-piece tag contains " + wood);
        }

        // Set.equals against a one-element set requires exactly that single identifier; an extra
        // value or a tag reference in the file fails.
        Set<String> fragments = values("tags/item/mass_fragments.json");
        require(fragments.equals(Set.of("objanim:surface_material_fragment")),
                "mass-fragment tag contains only the canonical data-driven item");
        Set<String> bundles = values("tags/item/material_bundles.json");
        require(bundles.equals(Set.of("objanim:surface_material_bundle")),
                "material-bundle tag contains only the canonical data-driven item");

        // The exclusion list must be exactly the two tag references; the "#" prefix marks them as
        // tag references rather than item ids.
        Set<String> excluded = values("tags/item/never_auto_compact.json");
        require(excluded.equals(Set.of("#objanim:bark", "#objanim:wood_pieces")),
                "explicit auto-compact exclusions cover bark and branch pieces only");
        // Names the fragment and bundle entries, in both item-id and "#"-tag form, that must stay
        // out of the exclusion list.
        require(!excluded.contains("#objanim:mass_fragments")
                        && !excluded.contains("objanim:surface_material_fragment")
                        && !excluded.contains("#objanim:material_bundles")
                        && !excluded.contains("objanim:surface_material_bundle"),
                "the canonical manual-compaction materials are not accidentally excluded");
    }

    /**
     * Requires exactly four ingredients, each a JSON object whose "tag" is objanim:bark, and a
     * result of one minecraft:paper.
     */
    private static void verifyManualBarkRecipe() throws IOException {
        JsonObject recipe = json("recipe/paper_from_bark.json");
        require("minecraft:crafting_shapeless".equals(string(recipe, "type")),
                "bark conversion is a player-triggered shapeless recipe");
        // Gson's getAsJsonArray returns null for an absent key, so the null test inside require
        // stops the check before the loop would dereference it.
        JsonArray ingredients = recipe.getAsJsonArray("ingredients");
        require(ingredients != null && ingredients.size() == 4,
                "lossy paper recipe consumes four bark items");
        for (JsonElement ingredient : ingredients) {
            require(ingredient.isJsonObject()
                            && "objanim:bark".equals(string(ingredient.getAsJsonObject(), "tag")),
                    "every paper ingredient accepts the shared bark tag");
        }
        verifyResult(recipe, "minecraft:paper", 1, "bark paper");
    }

    /**
     * For "oak" this reads recipe/stick_from_oak_wood_pieces.json, which must use 2
     * objanim:oak_wood_pieces for 1 minecraft:stick. It also reads
     * recipe/oak_planks_from_wood_pieces.json, which must use 4 of them for 1
     * minecraft:oak_planks.
     */
    private static void verifyExistingWoodPieceRecipes() throws IOException {
        for (String wood : WOODS) {
            String item = "objanim:" + wood + "_wood_pieces";

            JsonObject stick = json("recipe/stick_from_" + wood + "_wood_pieces.json");
            verifyRepeatedIngredient(stick, item, 2, wood + " stick");
            verifyResult(stick, "minecraft:stick", 1, wood + " stick");

            JsonObject plank = json("recipe/" + wood + "_planks_from_wood_pieces.json");
            verifyRepeatedIngredient(plank, item, 4, wood + " plank");
            verifyResult(plank, "minecraft:" + wood + "_planks", 1, wood + " plank");
        }
    }

    /**
     * Checks the two special recipe files first, then scans every .json file directly inside the
     * recipe directory. Files.list does not descend into subdirectories.
     */
    private static void verifyManualFragmentRecipes() throws IOException {
        verifySpecialRecipe("surface_material_bundle.json",
                "objanim:crafting_special_surface_material_bundle");
        verifySpecialRecipe("surface_material_block.json",
                "objanim:crafting_special_surface_material_block");

        Set<String> allowedSpecialTypes = Set.of(
                "objanim:crafting_special_surface_material_bundle",
                "objanim:crafting_special_surface_material_block");
        Path recipeDir = DATA_ROOT.resolve("recipe");
        // try-with-resources closes the directory stream; toList collects the paths before any
        // file is read.
        try (Stream<Path> recipes = Files.list(recipeDir)) {
            for (Path path : recipes
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .toList()) {
                // A plain text search, so the fragment item id or tag anywhere in a recipe file
                // fails the check, whatever JSON field holds it.
                String source = Files.readString(path, StandardCharsets.UTF_8);
                require(!source.contains("objanim:surface_material_fragment")
                                && !source.contains("objanim:mass_fragments"),
                        path.getFileName() + " must not bypass canonical fragment validation");
                JsonObject recipe = jsonAt(path, "recipe " + path.getFileName());
                String type = string(recipe, "type");
                // Only types with this prefix are restricted to the two known serializers; recipes
                // with any other type, or with no string type, pass this check.
                if (type != null && type.startsWith("objanim:crafting_special_surface_material_")) {
                    require(allowedSpecialTypes.contains(type),
                            path.getFileName() + " uses an unknown material special serializer");
                }
            }
        }
    }

    /**
     * The key set must be exactly {type, category}, so adding "ingredients", "result" or any other
     * key fails even when type and category are correct.
     */
    private static void verifySpecialRecipe(String file, String expectedType) throws IOException {
        JsonObject recipe = json("recipe/" + file);
        require(recipe.keySet().equals(Set.of("type", "category")),
                file + " contains no static ingredients/result that could bypass SourceBlock checks");
        require(expectedType.equals(string(recipe, "type")),
                file + " selects its dedicated common serializer");
        require("misc".equals(string(recipe, "category")),
                file + " has the synchronized crafting-book category");
    }

    /**
     * The model lives under assets rather than data/objanim, so it goes straight through jsonAt
     * instead of json.
     */
    private static void verifyBundleItemModel() throws IOException {
        JsonObject model = jsonAt(
                RESOURCE_ROOT.resolve(Path.of(
                        "assets", "objanim", "models", "item", "surface_material_bundle.json")),
                "surface-material bundle item model");
        require("minecraft:item/generated".equals(string(model, "parent")),
                "bundle model is a normal inventory item");
        JsonObject textures = model.getAsJsonObject("textures");
        require(textures != null && "minecraft:item/bundle".equals(string(textures, "layer0")),
                "bundle model has a stable packaged-material texture");
    }

    /**
     * Each of the two languages must define all sixteen keys as non-blank primitives. Three of
     * those entries must also contain specific substrings.
     */
    private static void verifyClientTranslations() throws IOException {
        String[] required = {
                "tooltip.objanim.surface_material_fragment.full",
                "tooltip.objanim.surface_material_fragment.partial",
                "tooltip.objanim.surface_material_fragment.partial_hint",
                "tooltip.objanim.surface_material_fragment.manual_bundle",
                "item.objanim.surface_material_bundle",
                "item.objanim.surface_material_bundle.named",
                "tooltip.objanim.surface_material_bundle.mass",
                "tooltip.objanim.surface_material_bundle.reassembly",
                "key.objanim.fragment_auto_compact",
                "gui.objanim.fragment_auto_compact.on",
                "gui.objanim.fragment_auto_compact.off",
                "gui.objanim.fragment_auto_compact.syncing",
                "gui.objanim.fragment_auto_compact.tooltip",
                "message.objanim.fragment_auto_compact.awaiting_server",
                "message.objanim.fragment_auto_compact.enabled",
                "message.objanim.fragment_auto_compact.disabled"
        };
        for (String language : new String[]{"en_us", "de_de"}) {
            Path path = RESOURCE_ROOT.resolve(Path.of(
                    "assets", "objanim", "lang", language + ".json"));
            JsonObject translations = jsonAt(path, "language " + language);
            for (String key : required) {
                // has, then isJsonPrimitive, then isBlank run in that order, so getAsString is
                // only reached on an existing primitive; a number also passes as its text form.
                require(translations.has(key)
                                && translations.get(key).isJsonPrimitive()
                                && !translations.get(key).getAsString().isBlank(),
                        language + " defines non-empty " + key);
            }
            // get cannot return null here, because the loop above already required this key.
            require(translations.get("message.objanim.fragment_auto_compact.enabled")
                            .getAsString().contains("32"),
                    language + " enabled status explains the exact 32:1 conversion");
            String on = translations.get("gui.objanim.fragment_auto_compact.on").getAsString();
            // Any language other than de_de is held to the English substring.
            require(on.contains(language.equals("de_de") ? "Auto-Verdichten" : "Auto-Compact"),
                    language + " button names the action rather than ambiguously naming fragments");
            String tooltip = translations.get("gui.objanim.fragment_auto_compact.tooltip")
                    .getAsString();
            require(tooltip.contains(language.equals("de_de") ? "AUS" : "OFF"),
                    language + " tooltip explains that disabling keeps fragments");
        }
    }

    /**
     * Requires a shapeless type, exactly count ingredients, and each ingredient an object whose
     * "item" equals the given id. A "tag" ingredient or a different species fails.
     */
    private static void verifyRepeatedIngredient(JsonObject recipe, String item, int count,
                                                 String context) {
        require("minecraft:crafting_shapeless".equals(string(recipe, "type")),
                context + " remains shapeless");
        JsonArray ingredients = recipe.getAsJsonArray("ingredients");
        require(ingredients != null && ingredients.size() == count,
                context + " consumes exactly " + count + " pieces");
        for (JsonElement ingredient : ingredients) {
            require(ingredient.isJsonObject()
                            && item.equals(string(ingredient.getAsJsonObject(), "item")),
                    context + " consumes only its matching wood species");
        }
    }

    /**
     * The null test comes first inside the first require, so the second require never runs on a
     * missing result. "count" must be present even when it is 1, and a non-numeric count makes
     * getAsInt throw.
     */
    private static void verifyResult(JsonObject recipe, String expectedId, int expectedCount,
                                     String context) {
        JsonObject result = recipe.getAsJsonObject("result");
        require(result != null && expectedId.equals(string(result, "id")),
                context + " has the intended vanilla result");
        require(result.has("count") && result.get("count").getAsInt() == expectedCount,
                context + " preserves the intended result count");
    }

    /**
     * Reads a tag file and requires "replace" to be present and false. It also requires every
     * value to be a string, with no repeats. The LinkedHashSet's add returns false on the second
     * occurrence of a value, which trips require.
     */
    private static Set<String> values(String relative) throws IOException {
        JsonObject tag = json(relative);
        require(tag.has("replace") && !tag.get("replace").getAsBoolean(),
                relative + " is additive and resource-pack friendly");
        JsonArray values = tag.getAsJsonArray("values");
        require(values != null, relative + " has a values array");
        Set<String> unique = new LinkedHashSet<>();
        for (JsonElement value : values) {
            require(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(),
                    relative + " contains only item/tag identifiers");
            require(unique.add(value.getAsString()), relative + " contains no duplicate values");
        }
        // Set.copyOf returns an unmodifiable set, and its iteration order is unspecified, so
        // callers must compare by membership, not order.
        return Set.copyOf(unique);
    }

    private static JsonObject json(String relative) throws IOException {
        Path path = DATA_ROOT.resolve(relative);
        // Resolves against data/objanim, so callers pass paths such as
        // "recipe/paper_from_bark.json".
        return jsonAt(path, "datapack resource " + relative);
    }

    private static JsonObject jsonAt(Path path, String context) throws IOException {
        // A missing file fails through require with the context text. Malformed JSON instead
        // surfaces as Gson's own parse exception from parseString.
        require(Files.isRegularFile(path), "missing " + context);
        JsonElement parsed = JsonParser.parseString(
                Files.readString(path, StandardCharsets.UTF_8));
        require(parsed.isJsonObject(), context + " has a JSON object root");
        return parsed.getAsJsonObject();
    }

    /**
     * Returns null when the key is absent, JSON null or an object/array. Numbers and booleans come
     * back as their text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Fragment recipe data self-test failed: " + message);
        }
    }
}
