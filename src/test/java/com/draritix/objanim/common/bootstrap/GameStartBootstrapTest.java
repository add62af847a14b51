/*
 * Writes a valid block model document and a truncated entity document into a temporary
 * config/objanim, then runs common setup. It checks that both boot sequences finished and that the
 * import/block folder was created. It also checks that, despite the broken entity file, the block
 * model reached the vanilla model blocker, the block boot loader and the configuration registry.
 */
package com.draritix.objanim.common.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.BlockModelBootLoader;
import com.draritix.objanim.common.ModelConfigurationRegistry;
import com.draritix.objanim.common.UnifiedBootLoader;
import com.draritix.objanim.common.VanillaModelBlocker;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Common setup, posted on the mod bus as the loader does, runs both start-up sequences. */
class GameStartBootstrapTest {
    @TempDir
    Path game;

    @Test
    void commonSetupBootsTheConfiguredBlockModel() throws Exception {
        FMLPaths.loadAbsolutePaths(this.game);
        Path blocks = this.game.resolve("config/objanim/models/blocks");
        Files.createDirectories(blocks);
        // The document keys the block as minecraft_oak_log, yet the blocker is checked for
        // minecraft:oak_log, so the blocker sees the id with a colon after the namespace.
        Files.writeString(blocks.resolve("minecraft_oak_log.json"), """
                {"model_id":"minecraft_oak_log","model_type":"BLOCK","version":2,
                 "model_path":"objanim:models/block/log.obj"}""");
        // A malformed document, read before the blocks, is skipped alone.
        Path entities = Files.createDirectories(this.game.resolve("config/objanim/models/entities"));
        Files.writeString(entities.resolve("minecraft_zombie.json"), "{\"model_id\": ");

        TestHost.commonSetup();

        assertTrue(CleanBootstrapManager.isInitialized());
        assertTrue(UnifiedBootLoader.isBootComplete());
        assertTrue(Files.isDirectory(this.game.resolve("config/objanim/import/block")));
        assertTrue(VanillaModelBlocker.getBlockedBlockModels().contains("minecraft:oak_log"));
        // The boot loader and the configuration registry still index the block by the underscore
        // form.
        assertEquals("objanim:models/block/log.obj", BlockModelBootLoader.getBlock("minecraft_oak_log").modelPath);
        assertEquals("objanim:models/block/log.obj",
                ModelConfigurationRegistry.getModelConfig("blocks", "minecraft_oak_log").get("model_path").getAsString());
    }
}
