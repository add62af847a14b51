package com.draritix.objanim.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.draritix.objanim.client.ItemDisplayAPI;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client APIs as another mod calls them: the terrain revision feed and the item display transform. */
class ClientApiTest {
    @TempDir
    Path game;

    @Test
    void aChangedBlockQueuesItsChunkAndHaloOnceEach() {
        SurfaceTerrainRevisionApi.clearAll();
        long epoch = SurfaceTerrainRevisionApi.getChangeEpoch();
        SurfaceTerrainRevisionApi.publishChangedBlock(-1, 17);
        SurfaceTerrainRevisionApi.publishChangedChunk(-1, 1);
        List<Long> keys = new ArrayList<>();
        for (long key; (key = SurfaceTerrainRevisionApi.pollChangedChunkKey()) != SurfaceTerrainRevisionApi.NO_CHANGED_CHUNK; ) keys.add(key);
        assertEquals(9, keys.size());
        assertEquals(SurfaceTerrainRevisionApi.chunkKey(-2, 0), keys.get(0));
        assertEquals(10, SurfaceTerrainRevisionApi.getChunkRevision(-1, 1));
        SurfaceTerrainRevisionApi.forgetChunk(-1, 1);
        assertEquals(0, SurfaceTerrainRevisionApi.getChunkRevision(-1, 1));
        assertEquals(epoch, SurfaceTerrainRevisionApi.getChangeEpoch());
    }

    @Test
    void anItemWithAnObjModelGetsItsGuiPoseFromItsConfig() {
        Bootstrap.bootStrap();
        FMLPaths.loadAbsolutePaths(game);
        UnifiedModelConfig.KeyframeData gui = new UnifiedModelConfig.KeyframeData();
        gui.setRotation(new UnifiedModelConfig.Vector3f(0, 90, 0));
        UnifiedModelConfig.ModelPartConfig part = new UnifiedModelConfig.ModelPartConfig();
        part.setPartName("body");
        part.setKeyframeAnimations(Map.of("GUI", List.of(gui)));
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelId("test_wand");
        config.setModelType(UnifiedModelConfig.ModelType.ITEM);
        config.setModelPath("objanim:models/item/test_wand.obj");
        config.setModelParts(Map.of("body", part));
        assertTrue(ConfigManager.getInstance().saveModelConfig(config));

        // The diamond's item model names test_wand.obj (test resources).
        PoseStack pose = new PoseStack();
        ItemDisplayAPI.applyForGui(new ItemStack(Items.DIAMOND), pose);
        Vector3f x = pose.last().pose().transformDirection(new Vector3f(1, 0, 0));
        assertEquals(0f, x.x, 1e-5f);
        assertEquals(-1f, x.z, 1e-5f);
    }
}
