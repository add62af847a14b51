/*
 * Four tests call the client APIs as another mod would, each setting up only what it needs. The
 * revision test publishes a changed block and its own chunk, then drains the change queue. The
 * item display test saves a model config with a GUI keyframe and checks the pose applied to an
 * item's stack. The auto-compact test feeds a server status packet to the client, then checks the
 * toggle and inventory button requests. The screen test opens each factory's screen and closes it.
 */
package com.draritix.objanim.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.FragmentAutoCompactClientEvents;
import com.draritix.objanim.client.ItemDisplayAPI;
import com.draritix.objanim.client.ObjanimClientScreens;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.network.FragmentAutoCompactSetPacket;
import com.draritix.objanim.network.FragmentAutoCompactStatusPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client APIs as another mod calls them: terrain revisions, item display, fragment auto-compact, the screens. */
class ClientApiTest {
    @TempDir
    Path game;

    @Test
    void aChangedBlockQueuesItsChunkAndHaloOnceEach() {
        // Clearing first leaves the queue empty, so only this test's changes are drained.
        SurfaceTerrainRevisionApi.clearAll();
        long epoch = SurfaceTerrainRevisionApi.getChangeEpoch();
        // Block x -1 lies in chunk x -1 and block z 17 in chunk z 1 (16 per chunk), so the block
        // and the chunk published next are the same chunk.
        SurfaceTerrainRevisionApi.publishChangedBlock(-1, 17);
        SurfaceTerrainRevisionApi.publishChangedChunk(-1, 1);
        List<Long> keys = new ArrayList<>();
        // The queue is drained until it returns the NO_CHANGED_CHUNK sentinel.
        for (long key; (key = SurfaceTerrainRevisionApi.pollChangedChunkKey()) != SurfaceTerrainRevisionApi.NO_CHANGED_CHUNK; ) keys.add(key);
        // Nine keys are the chunk and its eight neighbours. Publishing the same chunk twice adds
        // none, so each is queued once.
        assertEquals(9, keys.size());
        // The first key drained is (-2, 0), the neighbour with the lowest x and z.
        assertEquals(SurfaceTerrainRevisionApi.chunkKey(-2, 0), keys.get(0));
        assertEquals(10, SurfaceTerrainRevisionApi.getChunkRevision(-1, 1));
        SurfaceTerrainRevisionApi.forgetChunk(-1, 1);
        // After forgetChunk the chunk's revision reads 0 again.
        assertEquals(0, SurfaceTerrainRevisionApi.getChunkRevision(-1, 1));
        // None of these calls moves the change epoch.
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
        // Saving goes to the config folder under the temporary game directory set just above.
        assertTrue(ConfigManager.getInstance().saveModelConfig(config));

        // The diamond's item model names test_wand.obj (test resources).
        PoseStack pose = new PoseStack();
        ItemDisplayAPI.applyForGui(new ItemStack(Items.DIAMOND), pose);
        // A 90 degree rotation about Y turns +X, (1, 0, 0), into (cos 90, 0, -sin 90) = (0, 0,
        // -1). The two asserts check that the GUI keyframe rotation was applied.
        Vector3f x = pose.last().pose().transformDirection(new Vector3f(1, 0, 0));
        assertEquals(0f, x.x, 1e-5f);
        assertEquals(-1f, x.z, 1e-5f);
    }

    @Test
    void theAutoCompactStateFollowsTheServerAndAToggleAsksForTheOpposite() {
        TestHost.bind();
        List<Object> sent = new ArrayList<>();
        PacketDistributor.setSink(s -> sent.add(s.packet()));
        FragmentAutoCompactClient.reset();
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Tester"));

        // The status packet is dispatched as if sent from the server to this player, giving the
        // client a known state: off.
        assertTrue(PayloadRegistrar.dispatch(new FragmentAutoCompactStatusPacket(false), TestHost.toClient(mc.player)));
        assertTrue(FragmentAutoCompactClient.hasServerState());
        assertFalse(FragmentAutoCompactClient.isEnabled());
        // The state is off, so the request asks for on.
        FragmentAutoCompactClient.requestToggle();

        // The inventory gets a button that shows the state and asks for the opposite too.
        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(FragmentAutoCompactClientEvents.class);
        InventoryScreen inventory = new InventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), Component.literal("Inventory"));
        inventory.init(mc, 480, 270);
        List<Button> buttons = new ArrayList<>();
        gameBus.post(new ScreenEvent.Init.Post(inventory, l -> buttons.add((Button) l)));
        assertEquals(Component.translatable("gui.objanim.fragment_auto_compact.off").getString(), buttons.get(0).getMessage().getString());
        buttons.get(0).onPress();
        // Two identical requests for on show the first request did not flip the client's state.
        // The button still reads off and asks for on again until the server answers.
        assertEquals(List.of(new FragmentAutoCompactSetPacket(true), new FragmentAutoCompactSetPacket(true)), sent);
        // The sink and player are cleared because the Minecraft instance is shared with other
        // tests.
        PacketDistributor.setSink(p -> { });
        mc.player = null;
    }

    @Test
    void eachScreenFactoryOpensANewScreenThatClosesToItsParent() {
        Bootstrap.bootStrap();
        FMLPaths.loadAbsolutePaths(game);
        Minecraft mc = Minecraft.getInstance();
        Screen parent = new TitleScreen();
        for (java.util.function.UnaryOperator<Screen> factory : List.<java.util.function.UnaryOperator<Screen>>of(
                ObjanimClientScreens::createTerrainGraphics, ObjanimClientScreens::createCollisionSettings,
                ObjanimClientScreens::createBlobSettings, ObjanimClientScreens::createEditor)) {
            Screen screen = factory.apply(parent);
            mc.setScreen(screen);
            screen.onClose();
            // Closing must return the screen to its parent for every factory.
            assertSame(parent, mc.screen);
        }
        mc.setScreen(null);
    }
}
