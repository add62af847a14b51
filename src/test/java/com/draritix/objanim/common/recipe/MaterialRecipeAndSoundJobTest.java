/*
 * Reads the mod's data files from the test classpath under /data/objanim/ and checks them against
 * the running code. Recipes are built by looking up the serializer a file's type names, then
 * tested with matches and assemble on 3 by 3 grids. Fragments go into a bundle and bundles back
 * into their block. Every entry in the bark and wood_pieces tag files must be a registered item.
 * The custom sound folder must list and resolve only the right file names.
 */
package com.draritix.objanim.common.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.CustomSoundManager;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The material recipes as the data files name them, the item tags they use, and the custom sound files. */
class MaterialRecipeAndSoundJobTest {
    @TempDir
    Path world;

    private static JsonObject data(String path) throws Exception {
        // The try-with-resources closes the resource stream once the JSON is parsed.
        try (var in = MaterialRecipeAndSoundJobTest.class.getResourceAsStream("/data/objanim/" + path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The recipe a data file names: its type is looked up as a registered serializer. */
    private static CustomRecipe recipe(String file) throws Exception {
        JsonObject json = data("recipe/" + file);
        // The type string is parsed as a resource location and looked up in the recipe serializer
        // registry.
        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
        // The cast expects a SimpleCraftingRecipeSerializer; any other serializer type throws
        // ClassCastException here.
        return ((SimpleCraftingRecipeSerializer<?>) serializer).create(CraftingBookCategory.MISC);
    }

    private static CraftingInput grid(ItemStack stack, int copies) {
        // The first copies slots, in row order, each get their own copy of the stack and the rest
        // stay empty; more than 9 copies would run off the list.
        List<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < copies; i++) slots.set(i, stack.copy());
        return CraftingInput.of(3, 3, slots);
    }

    @Test
    void fragmentsCraftIntoABundleAndBundlesBackIntoTheirBlock() throws Exception {
        // The server is started only to have a level for matches.
        ServerLevel level = TestHost.server(this.world).overworld();
        CustomRecipe bundleRecipe = recipe("surface_material_bundle.json");
        CustomRecipe blockRecipe = recipe("surface_material_block.json");

        ItemStack fragment = SurfaceMaterialFragment.create(Blocks.STONE.defaultBlockState(), 1, 0);
        // Seven fragments do not match and eight do, so a bundle takes exactly eight.
        assertFalse(bundleRecipe.matches(grid(fragment, 7), level));
        assertTrue(bundleRecipe.matches(grid(fragment, 8), level));
        ItemStack bundle = bundleRecipe.assemble(grid(fragment, 8), level.registryAccess());
        // Only the item is compared, not the count or any data on the stack.
        assertEquals(SurfaceMaterialBundle.create(Blocks.STONE, 1).getItem(), bundle.getItem());

        // A partial fragment never rides along into a bundle.
        List<ItemStack> mixed = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < 7; i++) mixed.set(i, fragment.copy());
        // The eighth fragment differs from the others only in its last argument, 512 instead of 0.
        mixed.set(7, SurfaceMaterialFragment.create(Blocks.STONE.defaultBlockState(), 1, 512));
        assertFalse(bundleRecipe.matches(CraftingInput.of(3, 3, mixed), level));

        // Four bundles in the grid make one block.
        assertTrue(blockRecipe.matches(grid(bundle, 4), level));
        assertEquals(Items.STONE, blockRecipe.assemble(grid(bundle, 4), level.registryAccess()).getItem());
    }

    @Test
    void theBarkAndWoodPieceTagsNameRegisteredItems() throws Exception {
        TestHost.bind();
        for (String tag : List.of("bark", "wood_pieces")) {
            for (JsonElement value : data("tags/item/" + tag + ".json").getAsJsonArray("values")) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(value.getAsString()));
                // An unknown id comes back from the defaulted item registry as air, so air marks a
                // tag entry with no registered item.
                assertNotEquals(Items.AIR, item, value.getAsString() + " is not a registered item");
            }
        }
    }

    @Test
    void onlySafeOggNamesInTheSoundFolderAreListedOrResolved() throws Exception {
        TestHost.bind();
        // Makes sure the sound folder exists before files are written into it.
        CustomSoundManager.ensureCustomSoundDir();
        Path folder = FMLPaths.CONFIGDIR.get().resolve("objanim/customsound");
        // Three files: an ogg with a plain name, a file that is not ogg, and an ogg whose name
        // holds a colon.
        Files.write(folder.resolve("chime.ogg"), new byte[] {1});
        Files.write(folder.resolve("notes.txt"), new byte[] {1});
        Files.write(folder.resolve("drive:step.ogg"), new byte[] {1});

        // Only the plain ogg is listed; the text file and the colon name are both left out.
        assertEquals(List.of("chime.ogg"), CustomSoundManager.listOggFiles());
        assertTrue(CustomSoundManager.soundFileExists("chime.ogg"));
        // A name that climbs to the parent folder yields no path.
        assertNull(CustomSoundManager.getSoundFilePath("../chime.ogg"));
        assertFalse(CustomSoundManager.soundFileExists("drive:step.ogg"));
    }
}
