/*
 * Checks the mod's settings screens through their own input. The collision settings, opened over a
 * title screen with no world and no server snapshot, cycle options and write collision.json at
 * once. The blob settings open from the /sndebug blobs command run by the host's own player and
 * write smooth_terrain.json. The other tests check that the command opens nothing for another
 * player, and that collision settings are read-only while a client level exists without the host's
 * server, but become editable and are synced to players once that server is running.
 */
package com.draritix.objanim.client.gui;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.ObjanimClientScreens;
import com.draritix.objanim.client.config.TreeCollisionVisualSettings;
import com.draritix.objanim.common.CommonEventHandler;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.network.CollisionSettingsSyncPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collision settings (opened for another mod's menu) and the blob settings (/sndebug blobs, for the host's own player) write collision.json and smooth_terrain.json. */
class SettingsScreensJobTest {
    /**
     * Block id used both as the override key and as the text searched for in collision.json.
     */
    private static final String STOOL = "vrrwtreesandlandscape:oak_stool";
    /**
     * Texture id for which a blob texture config is created, so the blob list has a row for it.
     */
    private static final String STONE = "minecraft:block/stone";

    @TempDir Path game;

    @Test
    void theCollisionAndBlobSettingsWriteTheirFiles() throws Exception {
        Minecraft mc = client(game);
        // As on the title screen: no world, no server snapshot, so the settings are editable.
        mc.level = null;
        CollisionSettings.clearServerSnapshot();
        Path config = game.resolve("config/objanim");
        // Kept so Done can be checked to return to this exact screen.
        Screen menu = new TitleScreen();

        mc.setScreen(ObjanimClientScreens.createCollisionSettings(menu));
        // Matched by prefix, because the cycle button's label also carries its current value; one
        // press changes the mode and writes the file.
        press(labelled("Andere OBJ"));
        CollisionSettings.Mode props = CollisionSettings.propsMode();
        assertTrue(Files.readString(config.resolve("collision.json")).contains("\"propsMode\": \"" + props.name() + "\""));
        press("Ausnahmen");
        // List rows are placed where they were last drawn, so the list must render once before its
        // row buttons can be found and clicked.
        render();
        press(labelled("OBJ · oak_stool"));
        // One press moves the override from the first value to the second.
        assertEquals(CollisionSettings.BlockOverride.values()[1], CollisionSettings.blockOverride(STOOL, false));
        assertTrue(Files.readString(config.resolve("collision.json")).contains(STOOL));
        press("Anzeige");
        // Fraction 1.0 drags to the right end, where the slider reads 30 mm, stored as 0.03 m.
        drag(labelled("Shell-Abstand (mm)"), 1.0);
        // The slider shows whole millimetres; the setting keeps metres.
        assertTrue(labelled("Shell-Abstand (mm)").endsWith(": 30"));
        assertEquals(0.03f, TreeCollisionVisualSettings.shellOffset(), 1e-6f);
        press("gui.done");
        assertSame(menu, mc.screen);

        // The texture registry enters each blob texture it finds; the list then has a row for it.
        SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(STONE);
        MinecraftServer server = new MinecraftServer(game);
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        // The host's own player runs the command in its own world.
        ServerPlayer op = new ServerPlayer(server, server.overworld(), mc.player.getGameProfile());
        server.getPlayerList().placeNewPlayer(op);
        // Permission level 4 is the highest operator level.
        server.getCommandDispatcher().execute("sndebug blobs", new CommandSourceStack(op, op.position(), server.overworld(), 4));
        assertInstanceOf(SurfaceBlobSettingsScreen.class, mc.screen);
        render();
        // The button's label is the periodic size of the current blob size, formatted with two
        // decimals in the ROOT locale so the decimal mark is a point whatever the JVM locale.
        float before = SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(STONE).blobSizeBlocks;
        press(String.format(java.util.Locale.ROOT, "%.2f", com.draritix.objanim.client.sculpt.SurfaceBlobMath.periodicSize(before)));
        float after = SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(STONE).blobSizeBlocks;
        assertNotEquals(before, after);
        // The file must hold the new value just as the config now reports it.
        assertTrue(Files.readString(config.resolve("smooth_terrain.json")).contains("\"blobSizeBlocks\": " + after));
        press("gui.done");
        assertNull(mc.screen);
    }

    @Test
    void aLanGuestsSndebugBlobsOpensNoScreenOnTheHost() throws Exception {
        Minecraft mc = client(game);
        MinecraftServer server = new MinecraftServer(game);
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(server.getCommandDispatcher()));
        // This player stands for a LAN guest: the command returns 0 and no screen opens on the
        // host's client.
        ServerPlayer guest = TestHost.player(server, 0, 64, 0);
        assertEquals(0, server.getCommandDispatcher().execute("sndebug blobs",
                new CommandSourceStack(guest, guest.position(), server.overworld(), 4)));
        assertNull(mc.screen);
    }

    @Test
    void onARemoteServerTheCollisionSettingsAreReadOnlyAndInTheHostsOwnWorldEditable() {
        Minecraft mc = client(game);
        // client() left a level in place, and without the host's server the setting is shown but
        // inactive.
        CollisionSettings.clearServerSnapshot();
        CollisionSettings.Mode props = CollisionSettings.propsMode();
        mc.setScreen(ObjanimClientScreens.createCollisionSettings(null));
        AbstractWidget setting = widget(current(), labelled("Andere OBJ"));
        assertFalse(setting.active);
        // An inactive button ignores the click, so mouseClicked returns false, the mode stays and
        // no file is written.
        assertFalse(current().mouseClicked(setting.getX() + 1, setting.getY() + 1, 0));
        assertEquals(props, CollisionSettings.propsMode());
        assertFalse(Files.exists(game.resolve("config/objanim/collision.json")));

        // The host's own server runs in this process: the setting changes and reaches its players.
        MinecraftServer server = TestHost.server(game);
        // Announcing the server start makes the running server known to the mod, so the same
        // screen becomes editable.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        TestHost.player(server, 0, 64, 0);
        mc.setScreen(ObjanimClientScreens.createCollisionSettings(null));
        press(labelled("Andere OBJ"));
        assertNotEquals(props, CollisionSettings.propsMode());
        // The latest sync packet sent carries the mode after the change.
        assertEquals(CollisionSettings.propsMode(), TestHost.sent(CollisionSettingsSyncPacket.class).getLast().propsMode());
    }

    /**
     * Draws the open screen once at mouse 0,0 with the client's buffers.
     */
    private static void render() {
        current().render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0, 0f);
    }

    /** Drags a slider from its left end to the given fraction of its width. */
    private static void drag(String label, double fraction) {
        Screen screen = current();
        AbstractWidget slider = widget(screen, label);
        // The click lands 4 px inside the left end and the drag target is inset 4 px at each end;
        // for width 200 and fraction 1.0, x = X + 196.
        double x = slider.getX() + 4 + fraction * (slider.getWidth() - 8);
        assertTrue(screen.mouseClicked(slider.getX() + 4, slider.getY() + 1, 0));
        assertTrue(screen.mouseDragged(x, slider.getY() + 1, 0, x - slider.getX(), 0));
        // Releasing ends the drag.
        screen.mouseReleased(x, slider.getY() + 1, 0);
    }
}
