package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: per-model documents under config/objanim, their one published copy, and the registry index. */
class ModelConfigDocumentTest {
    @TempDir
    Path game;
    Path objanim;

    @BeforeEach
    void configFolder() {
        FMLPaths.loadAbsolutePaths(this.game);
        this.objanim = this.game.resolve("config/objanim");
    }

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
        assertTrue(manager.saveModelConfigResult(imported).success());
        assertTrue(Files.exists(this.objanim.resolve("imported/entities/minecraft_zombie.json")));
        assertFalse(Files.exists(models), "the other store's copy is retired");

        manager.saveRegistryConfig();
        ConfigManager.clearConfigCache();
        UnifiedModelConfig read = ConfigManager.loadConfig("entities", "minecraft:zombie");
        assertTrue(read.isImportedModel());
        assertEquals("objanim:models/entity/zombie.obj", read.getModelPath());
        assertTrue(manager.getRegistryConfig().getModelRegistry().containsKey("minecraft:zombie"));
        assertTrue(Files.exists(this.objanim.resolve("registry/registry.json")));
    }
}
