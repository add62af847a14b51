/*
 * Two tests post loader lifecycle events on a private mod bus to check what the client's setup and
 * reload handlers leave behind. The first registers ClientEventHandler and posts client setup. It
 * checks that brush 0 gains opacity and a texture, then that a stone section on the NeoForge game
 * bus gets an extra renderer. The second points the game paths at the temporary directory and
 * registers ClientModBus, which must add exactly one reload listener. It then writes an entity OBJ
 * and PNG under the config import folder and runs that listener by hand. The model index and
 * texture manager must then know both files.
 */
package com.draritix.objanim.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.client.sculpt.BrushMaskRegistry;
import com.draritix.objanim.common.ImportedTextureId;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client setup and the client reload listener, posted on the mod bus as the loader posts them. */
class ClientSetupJobTest {
    @TempDir
    Path game;

    @Test
    void clientSetupStartsSmoothTerrainAndItsBrushes() {
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ClientEventHandler.class);
        // Zero opacity before the setup event shows the brush masks are built by setup, not when
        // the class loads.
        assertEquals(0, BrushMaskRegistry.getOpacity(0, 8, 8));
        modBus.post(new FMLClientSetupEvent());
        assertTrue(BrushMaskRegistry.getOpacity(0, 8, 8) > 0);
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(BrushMaskRegistry.getBrushLocation(0)));

        // The smooth-terrain section hook now listens on the game bus: a section of stone gets a mesher.
        ClientLevel level = new ClientLevel();
        // The section hook works from the client's current level, so the level is installed before
        // the event is posted.
        Minecraft.getInstance().level = level;
        level.setBlock(new BlockPos(3, 3, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The section at BlockPos.ZERO spans 0 to 15 on each axis, so the stone at (3, 3, 3) lies
        // inside it.
        AddSectionGeometryEvent section = NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent(BlockPos.ZERO, level));
        assertFalse(section.getAdditionalRenderers().isEmpty());
    }

    @Test
    void theReloadListenerPicksUpNewModelsAndTextures() throws Exception {
        Bootstrap.bootStrap();
        // Config paths now resolve inside the temporary directory, where the import files below
        // are written.
        FMLPaths.loadAbsolutePaths(game);
        IEventBus modBus = BusBuilder.builder().build();
        modBus.register(ClientModBus.class);
        RegisterClientReloadListenersEvent listeners = modBus.post(new RegisterClientReloadListenersEvent());
        assertEquals(1, listeners.getListeners().size());
        ResourceLocation crate = ResourceLocation.parse("objanim:import/entity/crate.obj");
        // Before the files exist and the listener runs, the crate is not indexed.
        assertFalse(ModelIndex.getAllObjEntityModelPaths().contains(crate));

        Path entities = Files.createDirectories(game.resolve("config/objanim/import/entity"));
        // The smallest valid OBJ: three vertices and one triangular face.
        Files.writeString(entities.resolve("crate.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        // The 4 by 4 image is closed by try-with-resources once written.
        try (NativeImage image = new NativeImage(4, 4, true)) {
            image.writeToFile(entities.resolve("crate.png").toFile());
        }
        ((ResourceManagerReloadListener) listeners.getListeners().get(0))
                .onResourceManagerReload(Minecraft.getInstance().getResourceManager());

        assertTrue(ModelIndex.getAllObjEntityModelPaths().contains(crate));
        // The runtime texture id comes from the file and its "entity" category, the same
        // derivation the reload uses.
        ResourceLocation texture = ImportedTextureId.forFile(entities.resolve("crate.png").toFile(), "entity").runtimeLocation();
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(texture));
    }
}
