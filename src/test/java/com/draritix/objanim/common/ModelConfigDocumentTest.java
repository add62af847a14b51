/*
 * Tests how per-model JSON documents are stored under config/objanim in a temporary game
 * directory. It covers where ConfigManager publishes a saved document and how that document moves
 * between the models and imported stores. It also covers how the loaders, preview settings and
 * legacy assignments read those files back, and how the objanim commands rewrite, reload, undo and
 * clear them. Each test first points FMLPaths at its own temporary directory through configFolder.
 */
package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-model documents under config/objanim, their one published copy, and the registry index. */
class ModelConfigDocumentTest {
    @TempDir
    Path game;
    Path objanim;

    @BeforeEach
    void configFolder() {
        FMLPaths.loadAbsolutePaths(this.game);
        this.objanim = this.game.resolve("config/objanim");
    }

    /**
     * A minimal entity document; the colon in its id becomes an underscore in the published file
     * name, as minecraft_zombie.json shows below.
     */
    private static UnifiedModelConfig zombie() {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelType(UnifiedModelConfig.ModelType.ENTITY);
        config.setModelId("minecraft:zombie");
        config.setModelPath("objanim:models/entity/zombie.obj");
        return config;
    }

    @Test
    void aSavedDocumentIsPublishedIndexedAndReadBack() {
        ConfigManager manager = ConfigManager.getInstance();
        assertTrue(manager.saveModelConfigResult(zombie()).success());
        Path models = this.objanim.resolve("models/entities/minecraft_zombie.json");
        assertTrue(Files.exists(models));

        UnifiedModelConfig imported = zombie();
        imported.setImportedModel(true);
        // Saving the same id again as imported must publish into imported/entities and delete the
        // copy under models/entities, leaving one file for the id.
        assertTrue(manager.saveModelConfigResult(imported).success());
        assertTrue(Files.exists(this.objanim.resolve("imported/entities/minecraft_zombie.json")));
        assertFalse(Files.exists(models), "the other store's copy is retired");

        // The registry index is written and the cache cleared, so loadConfig below has to read the
        // imported document from disk instead of returning the object saved above.
        manager.saveRegistryConfig();
        ConfigManager.clearConfigCache();
        UnifiedModelConfig read = ConfigManager.loadConfig("entities", "minecraft:zombie");
        assertTrue(read.isImportedModel());
        assertEquals("objanim:models/entity/zombie.obj", read.getModelPath());
        assertTrue(manager.getRegistryConfig().getModelRegistry().containsKey("minecraft:zombie"));
        assertTrue(Files.exists(this.objanim.resolve("registry/registry.json")));
    }

    @Test
    void aSavedModelWhoseNamespaceHasAnUnderscoreReloadsUnderItsKey() throws Exception {
        // The namespace itself holds an underscore, the character that replaces the colon in saved
        // file names such as minecraft_zombie.json; the reload must still key the entry as
        // my_mod:cow.
        MultiConfigLoader.saveModelConfig("my_mod:cow", "objanim:models/entity/cow.obj", "single", null, "entities");
        UnifiedConfigManager.UnifiedData cache = new UnifiedConfigManager.UnifiedData();
        MultiConfigLoader.loadAllModels(cache);
        assertEquals("objanim:models/entity/cow.obj", cache.entityReplacements.get("my_mod:cow").modelPath);
    }

    @Test
    void savedThumbnailSettingsAreLoaded() throws Exception {
        // Only the size is written; thumbnailDir is absent from the file, so the second assertion
        // checks that a missing field keeps its default.
        Files.writeString(Files.createDirectories(this.objanim.resolve("thumbnails")).resolve("thumbnails.json"),
                "{\"thumbnailSize\": 128}");
        PreviewConfigManager.load();
        assertEquals(128, PreviewConfigManager.get().thumbnailSize);
        assertEquals("thumbnails", PreviewConfigManager.get().thumbnailDir);
    }

    @Test
    void aLegacyAssignmentLeavesTheStoredEntityAlone() throws Exception {
        // The entity is stored with a model and a texture first; the legacy file then names
        // another model for the same id, and after reload the stored texture must still be there.
        WorldEntityManagement.set("minecraft:zombie", "objanim:models/entity/zombie.obj", "objanim:textures/entity/zombie.png");
        Files.writeString(this.objanim.resolve("model_assignments.json"),
                "{\"entities\": {\"minecraft:zombie\": \"objanim:models/entity/old.obj\"}}");
        WorldEntityManagement.reload();
        assertEquals("objanim:textures/entity/zombie.png", WorldEntityManagement.get("minecraft:zombie").texturePath);
    }

    /**
     * Every document built here points at one shared OBJ under import/entity, which each test that
     * uses it writes first.
     */
    private static UnifiedModelConfig pyramid(UnifiedModelConfig.ModelType type, String id) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelType(type);
        config.setModelId(id);
        config.setModelPath("objanim:import/entity/pyramid.obj");
        return config;
    }

    @Test
    void partTexturesLeaveNoGlobalOverrideFromTheMainTexture() throws Exception {
        Files.writeString(Files.createDirectories(this.objanim.resolve("import/entity")).resolve("pyramid.obj"),
                "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        UnifiedModelConfig zombie = pyramid(UnifiedModelConfig.ModelType.ENTITY, "minecraft:zombie");
        UnifiedModelConfig stone = pyramid(UnifiedModelConfig.ModelType.BLOCK, "minecraft:stone");
        for (UnifiedModelConfig config : new UnifiedModelConfig[] {zombie, stone}) {
            config.setTextureConfig(new UnifiedModelConfig.TextureConfig());
            config.getTextureConfig().setMainTexture("objanim:textures/entity/main.png");
        }
        // Only the zombie gets a part texture; the stone keeps just the main texture, so the two
        // results below differ by that alone.
        zombie.getTextureConfig().getPartTextures().put("head", "objanim:textures/entity/head.png");
        ConfigManager manager = ConfigManager.getInstance();
        assertTrue(manager.saveModelConfigResult(zombie).success());
        assertTrue(manager.saveModelConfigResult(stone).success());

        ModelReplacementRegistry registry = ModelReplacementRegistry.getInstance();
        registry.reload();
        // With part textures present the entity's model carries no override texture, while the
        // block without them uses the main texture as its override.
        assertNull(registry.getEntityReplacements().get("minecraft:zombie").getModel().getOverrideTexture());
        assertEquals("objanim:textures/entity/main.png",
                registry.getBlockReplacements().get("minecraft:stone").getModel().getOverrideTexture().toString());
    }

    @Test
    void theObjanimCommandsKeepWhatTheDocumentsSayAndWhatTheyDeleted() throws Exception {
        Files.writeString(Files.createDirectories(this.objanim.resolve("import/entity")).resolve("pyramid.obj"),
                "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        ConfigManager manager = ConfigManager.getInstance();
        UnifiedModelConfig zombie = pyramid(UnifiedModelConfig.ModelType.ENTITY, "minecraft:zombie");
        zombie.setRegistryPath("minecraft:zombie");
        assertTrue(manager.saveModelConfigResult(zombie).success());
        assertTrue(manager.saveModelConfigResult(pyramid(UnifiedModelConfig.ModelType.BLOCK, "minecraft:stone")).success());
        // The STEVE type lands among the player replacements, checked below as a count of one.
        assertTrue(manager.saveModelConfigResult(pyramid(UnifiedModelConfig.ModelType.STEVE, "tester")).success());
        // A server on a world folder inside the temp directory, a player at 0.5, 64, 0.5, and a
        // command source at permission level 4 let the registered objanim commands run as an
        // operator would.
        MinecraftServer server = new MinecraftServer(this.game.resolve("world"));
        ServerPlayer player = TestHost.player(server, 0.5, 64, 0.5);
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        CommandSourceStack source = new CommandSourceStack(player, player.position(), server.overworld(), 4);
        CommandDispatcher<CommandSourceStack> commands = server.getCommandDispatcher();

        // Each command returns 1 here. apply-all rewrites the documents; reading the zombie back
        // from disk shows the model and registry paths survive and no texture config appears for a
        // document that had none.
        assertEquals(1, commands.execute("objanim apply-all", source));
        ConfigManager.clearConfigCache();
        UnifiedModelConfig resaved = ConfigManager.loadConfig("entities", "minecraft:zombie");
        assertEquals("objanim:import/entity/pyramid.obj", resaved.getModelPath());
        assertEquals("minecraft:zombie", resaved.getRegistryPath());
        assertNull(resaved.getTextureConfig());

        ModelReplacementRegistry registry = ModelReplacementRegistry.getInstance();
        assertEquals(1, commands.execute("objanim reload", source));
        assertEquals(1, registry.getEntityReplacements().get("minecraft:zombie").getModel().getTriangleCount());
        assertTrue(registry.getBlockReplacements().containsKey("minecraft:stone"));
        assertEquals(1, registry.getAllPlayerReplacements().size());
        // undo and clear-all, followed by a reload, leave no replacement of any kind and remove
        // the zombie's file under models/entities.
        assertEquals(1, commands.execute("objanim undo \"minecraft:zombie\"", source));
        assertEquals(1, commands.execute("objanim clear-all", source));
        assertEquals(1, commands.execute("objanim reload", source));
        assertFalse(registry.getEntityReplacements().containsKey("minecraft:zombie"));
        assertFalse(registry.getBlockReplacements().containsKey("minecraft:stone"));
        assertTrue(registry.getAllPlayerReplacements().isEmpty());
        assertFalse(Files.exists(this.objanim.resolve("models/entities/minecraft_zombie.json")));
    }
}
