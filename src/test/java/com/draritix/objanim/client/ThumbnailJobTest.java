package com.draritix.objanim.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails: the job behind the progress screen, the overlay bar while it runs, the slot icon after. */
class ThumbnailJobTest {
    private static final String WAND = "objanim:models/item/test_wand.obj";

    @TempDir
    Path game;

    /** Records what the overlays draw: the drawing layer itself draws nothing. */
    static final class RecordingGraphics extends GuiGraphics {
        final List<int[]> fills = new ArrayList<>();
        final List<ResourceLocation> blits = new ArrayList<>();

        RecordingGraphics(Minecraft mc) { super(mc, mc.renderBuffers().bufferSource()); }

        @Override public void fill(int minX, int minY, int maxX, int maxY, int color) { fills.add(new int[] {minX, minY, maxX, maxY, color}); }

        /** Records a blit that draws the whole texture into a 16x16 slot. */
        @Override public void blit(ResourceLocation atlas, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
            if (width == 16 && height == 16 && uWidth == textureWidth && vHeight == textureHeight) blits.add(atlas);
        }
    }

    @Test
    void theProgressScreenRunsTheJobAndTheSlotShowsTheThumbnail() throws Exception {
        Bootstrap.bootStrap();
        FMLPaths.loadAbsolutePaths(game);
        ModelIndex.clearCaches();
        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(ThumbnailProgressOverlay.class);
        gameBus.register(GuiThumbnailOverlay.class);
        Minecraft mc = Minecraft.getInstance();
        Screen parent = new TitleScreen();

        // The diamond's item model names an OBJ model (test resources), so the job has it to bake;
        // an imported model whose thumbnail is already on disk counts as done.
        assertEquals(WAND, ItemDisplayAPI.getObjModelPath(new ItemStack(Items.DIAMOND)));
        Path thumbnails = Files.createDirectories(game.resolve("config/objanim/thumbnails"));
        Files.createDirectories(game.resolve("config/objanim/import/item"));
        Files.writeString(game.resolve("config/objanim/import/item/crate.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        Files.write(thumbnails.resolve("objanim_import_item_crate.obj.png"), new byte[0]);
        assertEquals(2, ThumbnailManager.beginIncrementalGeneration());
        assertEquals(0.5f, ThumbnailManager.getProgress());
        mc.setScreen(new ThumbnailProgressScreen(parent));

        // While it runs, any other screen gets the overlay's bar, filled to the progress.
        RecordingGraphics bar = new RecordingGraphics(mc);
        Screen other = new TitleScreen();
        other.init(mc, 480, 270);
        gameBus.post(new ScreenEvent.Render.Post(other, bar));
        int barWidth = 160;
        assertTrue(bar.fills.stream().anyMatch(f -> f[4] == 0xFF3FB950 && f[2] - f[0] == barWidth / 2));

        for (int tick = 0; tick <= 60 && mc.screen != parent; tick++) mc.screen.tick();
        assertSame(parent, mc.screen);
        assertTrue(Files.exists(thumbnails.resolve("objanim_models_item_test_wand.obj.png")));

        // After the job, a container slot holding the diamond shows the thumbnail.
        LocalPlayer player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Tester"));
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
        InventoryScreen inventory = new InventoryScreen(player.inventoryMenu, player.getInventory(), Component.literal("Inventory"));
        inventory.init(mc, 480, 270);
        RecordingGraphics slots = new RecordingGraphics(mc);
        gameBus.post(new ScreenEvent.Render.Post(inventory, slots));
        ResourceLocation thumbnail = ThumbnailManager.getTextureForModel(WAND);
        assertNotNull(thumbnail);
        assertNotNull(mc.getTextureManager().getTexture(thumbnail));
        assertEquals(List.of(thumbnail), slots.blits);
    }
}
