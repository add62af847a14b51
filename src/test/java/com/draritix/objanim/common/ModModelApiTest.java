/*
 * Tests the model API from another mod's side. A one-triangle OBJ and its MTL are written into the
 * entity import folder of a temporary game directory, and common setup runs. Once entity discovery
 * finishes, the test checks search, the per-category count, mesh and material loading, and what an
 * id that was never imported returns.
 */
package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What another mod sees through ModModelAPI once common setup has started discovery. */
class ModModelApiTest {
    @TempDir
    Path game;

    @Test
    void anImportedEntityModelIsFoundLoadedAndItsMaterialsRead() throws Exception {
        FMLPaths.loadAbsolutePaths(this.game);
        Path entity = this.game.resolve("config/objanim/import/entity");
        Files.createDirectories(entity);
        Files.writeString(entity.resolve("pig.obj"), "mtllib pig.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        Files.writeString(entity.resolve("pig.mtl"), "newmtl skin\nKd 1 0.5 0.5\nmap_Kd pig.png\n");

        TestHost.commonSetup();

        assertTrue(ModModelAPI.waitForDiscovery(ModModelRegistry.ModelCategory.ENTITY, 5_000));
        // The search term is upper case while the file is pig.obj, so this passes only if matching
        // ignores case.
        assertEquals(List.of("entity/pig"), ModModelAPI.findModels("PIG").stream().map(m -> m.modelId).toList());
        assertEquals(1, ModModelAPI.getCategorySummary().get("entity"));
        assertEquals(1, ModModelAPI.loadModel("entity/pig").getTriangleCount());
        assertEquals("pig.png", ModModelAPI.loadMTL("entity/pig").materials.get("skin").mapKd);
        assertNull(ModModelAPI.loadModel("entity/cow"));
        assertTrue(ModModelAPI.loadMTL("entity/cow").materials.isEmpty());
    }
}
