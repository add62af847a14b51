/*
 * Drops OBJ and MTL files, some with spaces in their names, into config/objanim/import/block.
 * Common setup then turns them into models under objanim:import/block. The test checks the
 * generated block config, the strict OBJ load with its part and material texture, and the block
 * replacement. It also checks that an empty OBJ fails to load, and that renaming never overwrites
 * an existing file while an MTL is renamed along with its OBJ.
 */
package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OBJ and MTL files dropped in the import folder become objanim:import/... models at game start. */
class ImportFolderTest {
    @TempDir
    Path game;

    @Test
    void aDroppedObjIsRegisteredAndLoadsWithItsMaterial() throws Exception {
        FMLPaths.loadAbsolutePaths(this.game);
        // The block subfolder shows up in both the resource path and the config name.
        Path folder = Files.createDirectories(this.game.resolve("config/objanim/import/block"));
        // One quad face with four corners, in the part lid, using material wood.
        Files.writeString(folder.resolve("old crate.obj"), """
                mtllib old_crate.mtl
                v 0 0 0
                v 1 0 0
                v 1 1 0
                v 0 1 0
                vt 0 0
                vt 1 0
                vt 1 1
                vt 0 1
                o lid
                usemtl wood
                f 1/1 2/2 3/3 4/4
                """);
        Files.writeString(folder.resolve("old crate.mtl"), "newmtl wood\nKd 1 1 1\nmap_Kd planks.png\n");
        // Only a comment, so it has no geometry.
        Files.writeString(folder.resolve("empty.obj"), "# nothing\n");
        // Its space-free name, new_crate.obj, is already taken by the next file.
        Files.writeString(folder.resolve("new crate.obj"), "# spaced\n");
        Files.writeString(folder.resolve("new_crate.obj"), "# kept\n");
        // Its space-free name is tall_old_crate, matching the mtllib line.
        Files.writeString(folder.resolve("tall_old crate.obj"), "mtllib tall_old_crate.mtl\n");
        Files.writeString(folder.resolve("tall_old crate.mtl"), "newmtl wood\n");

        // The import folder is scanned here, so all files must be written first.
        TestHost.commonSetup();

        // The config id is built from import, the folder and the renamed file name.
        UnifiedModelConfig config = ConfigManager.loadConfig("blocks", "import_block_old_crate");
        assertEquals("objanim:import/block/old_crate.obj", config.getModelPath());
        assertTrue(config.isImportedModel());
        LoadResult<OBJModel> model = OBJLoader.loadStrict(ResourceLocation.parse(config.getModelPath()));
        assertTrue(model.success(), model.message());
        // The single four-corner face is split into 2 triangles.
        assertEquals(2, model.value().getTriangleCount());
        assertTrue(model.value().getParts().contains("lid"));
        // map_Kd resolves next to the MTL, inside the same import folder.
        assertEquals(ResourceLocation.parse("objanim:import/block/planks.png"), MTLParser.parseMaterialsDetailed(
                ResourceLocation.parse("objanim:import/block/old_crate.mtl")).get("wood").diffuseTexture);

        // The replacement is keyed by the bare renamed name.
        assertEquals(2, ModelReplacementRegistry.getInstance().getBlockReplacements().get("old_crate").getModel()
                .getTriangleCount());

        LoadResult<OBJModel> empty = OBJLoader.loadStrict(ResourceLocation.parse("objanim:import/block/empty.obj"));
        assertFalse(empty.success());

        // A renamed file never replaces the file already under its new name, and its MTL follows it.
        assertEquals("# kept\n", Files.readString(folder.resolve("new_crate.obj")));
        // The MTL of the tall_old crate pair was renamed along with its OBJ.
        assertTrue(Files.exists(folder.resolve("tall_old_crate.mtl")));
    }
}
