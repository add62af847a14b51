/*
 * Opens the skill screen by holding its key for one client tick and checks what its buttons do.
 * Upgrade sends exactly one upgrade packet for the first skill, caught by a temporary packet sink.
 * Terrain-Grafik opens the LOD settings, whose toggles write static fields of the mesh builder and
 * smooth_terrain.json, and Fertig returns to the same skill screen. A second test shrinks the
 * screen and checks that the lowest pixel row of Close still closes it.
 */
package com.draritix.objanim.client.gui;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.client.ClientGameEvents;
import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;
import com.draritix.objanim.network.SurfaceNetSkillUpgradePacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key P opens the skills; Upgrade asks the server, Terrain-Grafik opens the LOD settings that steer the mesh builder. */
class SkillScreenJobTest {
    @TempDir Path game;

    @Test
    void keyPOpensTheSkillsWhoseUpgradeAsksTheServerAndWhoseLodSettingsSteerTheMeshBuilder() throws Exception {
        Minecraft mc = client(game);
        List<Object> sent = new ArrayList<>();
        // Every packet sent is collected; the finally block swaps in a sink that drops packets,
        // even when an assertion fails.
        PacketDistributor.setSink(s -> sent.add(s.packet()));
        SurfaceNetSkillScreen skills;
        try {
            ClientModBus.onRegisterKeys(new RegisterKeyMappingsEvent());
            ClientModBus.OPEN_SURFACENET_SKILLS.setDown(true);
            ClientGameEvents.onClientTick(new ClientTickEvent.Post());
            skills = assertInstanceOf(SurfaceNetSkillScreen.class, current());
            press("Upgrade");
            // The list must equal exactly one packet carrying the first skill's id.
            assertEquals(List.of(new SurfaceNetSkillUpgradePacket(SurfaceNetSkillStats.Skill.values()[0].id())), sent);
        } finally {
            PacketDistributor.setSink(s -> { });
        }

        press("Terrain-Grafik");
        assertInstanceOf(LodSettingsScreen.class, mc.screen);
        // The current value is read first, so the check holds whichever value the config starts
        // with.
        boolean farPass = SmoothChunkMeshBuilder.FAR_BATCH_ENABLED;
        press(labelled("EXP Fern-Pass"));
        assertEquals(!farPass, SmoothChunkMeshBuilder.FAR_BATCH_ENABLED);
        assertTrue(Files.readString(game.resolve("config/objanim/smooth_terrain.json")).contains("\"farBatchEnabled\": " + !farPass));
        // The strength presets set the aggregation thresholds: mild, medium, strong.
        while (!labelled("Reduktions-Staerke").endsWith("stark")) press(labelled("Reduktions-Staerke"));
        assertEquals(0.50f, SmoothChunkMeshBuilder.GREEDY_AGG_NY_MIN);
        press("Fertig");
        // Same instance, not just the same type.
        assertSame(skills, mc.screen);
    }

    @Test
    void onANarrowShortScreenTheLowerPartOfCloseStillCloses() {
        Minecraft mc = client(game);
        mc.setScreen(new SurfaceNetSkillScreen());
        // Resized directly, because current() would lay the screen out at 960 wide again.
        mc.screen.resize(mc, 600, 360);
        AbstractWidget close = widget(mc.screen, "Close");
        // Clicks one pixel above Close's bottom edge.
        mc.screen.mouseClicked(close.getX() + 1, close.getY() + close.getHeight() - 1, 0);
        assertNull(mc.screen, "the last upgrade row lies over Close");
    }
}
