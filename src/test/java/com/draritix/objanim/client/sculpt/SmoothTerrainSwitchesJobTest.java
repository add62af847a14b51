package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.client.ClientGameEvents;
import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.common.CommonEventHandler;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The M and N key toggles and the /sndebug render switches change what the sections build. */
class SmoothTerrainSwitchesJobTest {
    @TempDir
    Path game;

    /** A key press as the client tick sees it. */
    private static void press(KeyMapping key) {
        key.setDown(true);
        ClientGameEvents.onClientTick(new ClientTickEvent.Post());
        key.setDown(false);
    }

    @Test
    void keyTogglesAndDebugSwitchesChangeTheSectionMeshes() throws CommandSyntaxException {
        ClientLevel level = ClientTerrainWorld.level(game, new BlockPos(-24, -8, -24), new BlockPos(39, 7, 39),
                Blocks.STONE.defaultBlockState());
        ClientModBus.onRegisterKeys(new RegisterKeyMappingsEvent());
        int merged = ClientTerrainWorld.compile(level, BlockPos.ZERO).count;

        // N: the no-cull view adds the back face of every quad.
        press(ClientModBus.TOGGLE_DEBUG_NOCULL);
        assertEquals(2 * merged, ClientTerrainWorld.compile(level, BlockPos.ZERO).count);
        press(ClientModBus.TOGGLE_DEBUG_NOCULL);

        // M: blocky mode leaves the sections to the vanilla and per-block renderers.
        press(ClientModBus.TOGGLE_SCULPT_MODE);
        assertFalse(SmoothTerrainManager.isSurfaceNetsMode());
        assertEquals(0, ClientTerrainWorld.compile(level, BlockPos.ZERO).count);
        press(ClientModBus.TOGGLE_SCULPT_MODE);
        press(ClientModBus.TOGGLE_SCULPT_MODE);
        assertTrue(SmoothTerrainManager.isSurfaceHighMode());

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CommonEventHandler.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack(null, Vec3.ZERO, null, 0);
        // Without the greedy merge the flat top is one quad per block.
        dispatcher.execute("sndebug greedy off", source);
        assertEquals(256 * 4, ClientTerrainWorld.compile(level, BlockPos.ZERO).count);
        dispatcher.execute("sndebug aggressive on", source);
        // The far batch is saved in smooth_terrain.json: only an operator switches it.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sndebug farbatch on", source));
        dispatcher.execute("sndebug farbatch on", new CommandSourceStack(null, Vec3.ZERO, null, 2));
        dispatcher.execute("sndebug aniso 4", source);
        assertTrue(SmoothChunkMeshBuilder.GREEDY_AGGRESSIVE);
        assertTrue(SmoothChunkMeshBuilder.FAR_BATCH_ENABLED && SmoothTerrainConfigManager.isFarBatchEnabled());
        assertEquals(4.0f, SurfaceBlobShaderTable.ATLAS_ANISO);
    }
}
