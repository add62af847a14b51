/*
 * Runs one server scenario against the public surface APIs: a drill ray empties its mass into a
 * container, a levelling cut sends its spoil to another container, and dirt is tilled or refused.
 * A diagnostic capture session starts first and is stopped last. Its file is read only after the
 * export has finished, so the recorded JSON must hold both the custom "levelled" event sent
 * between the steps and the session's end record.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.api.SurfaceNetDrillApi;
import com.draritix.objanim.api.SurfaceNetLevelingApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another mod drills, levels and tills through the APIs, with a diagnostic capture running. */
class SurfaceApiJobTest {
    @TempDir
    Path world;
    @TempDir
    Path captures;

    @Test
    void aMachineDrillsLevelsAndTillsThroughTheApisWhileACaptureRecordsIt() throws Exception {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        // Stone pad at x -8..8 and dirt pad at x 10..20, both spanning y 56..63, so both tops sit
        // at y 64; the drill and levelling use the stone and the tilling uses the dirt.
        TestHost.fill(level, new BlockPos(-8, 56, -8), new BlockPos(8, 63, 8), Blocks.STONE.defaultBlockState());
        TestHost.fill(level, new BlockPos(10, 56, -8), new BlockPos(20, 63, 8), Blocks.DIRT.defaultBlockState());
        ServerPlayer owner = TestHost.player(server, 0.5, 70.0, 0.5);
        // The path is kept as returned so that it can be matched against the string stopSession
        // gives back and then read as the capture file.
        Path capture = Path.of(SurfaceDiagnosticApi.startSessionInDirectory(owner.getUUID(), "machine", "job7", this.captures));

        SimpleContainer drilled = new SimpleContainer(9);
        SurfaceNetDrillApi.Result drill = null;
        // The container starts empty, so at least one pass always runs and drill is never null at
        // the assertions; passes stop as soon as anything arrives, with a server tick between
        // them, for at most six tries.
        for (int pass = 0; pass < 6 && drilled.isEmpty(); pass++) {
            // The ray starts at 0.5, 66.0, 0.5, two blocks above the stone top, and points
            // straight down (0, -1, 0).
            drill = SurfaceNetDrillApi.drillRayToContainer(level, owner, new ItemStack(Items.DIAMOND_PICKAXE), drilled,
                    SurfaceNetDrillApi.TOOL_PICKAXE, 0.5, 66.0, 0.5, 0.0, -1.0, 0.0, 4.0, 0.3F, 0.3F, null, null);
            server.tickServer(() -> true);
        }
        assertTrue(drill.changed(), "the drill changed nothing: " + drill);
        assertFalse(drilled.isEmpty(), "the drilled mass did not reach the machine's container");

        SimpleContainer spoil = new SimpleContainer(9);
        // A single stone block stands on the floor at (-3, 64, 0), so there is mass above y 64 to
        // cut; the levelling origin -2.5, 64.0, 0.5 lies at the bottom centre of that bump.
        level.setBlock(new BlockPos(-3, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        SurfaceNetLevelingApi.Result levelled = SurfaceNetLevelingApi.levelToHeight(level, owner, spoil,
                -2.5, 64.0, 0.5, 1.0, 0.0, 64.0, 1.5, 1.5, 2, 16);
        // Both conditions are needed: a change alone could cut nothing that counts, so a positive
        // cargo mass delta is required too.
        assertTrue(levelled.changed() && levelled.cargoDeltaMassUnits() > 0, "levelling cut nothing: " + levelled);
        assertFalse(spoil.isEmpty(), "the levelled mass did not reach the fragment container");
        // The event uses the same "machine" source as the session and a fresh correlation id from
        // it; its name "levelled" is what the final capture check searches for.
        SurfaceDiagnosticApi.event("machine", "levelled", SurfaceDiagnosticApi.nextCorrelationId("machine"),
                "cut=" + levelled.cutMassUnits());

        BlockPos soil = new BlockPos(15, 63, 0);
        // (15, 63, 0) is the top block of the dirt pad with open air above, so it is classified
        // CONVERTIBLE before conversion and VANILLA_FARMLAND after it.
        assertEquals(SurfaceNetFarmSoilApi.CONVERTIBLE, SurfaceNetFarmSoilApi.classifyFarmSoil(level, soil));
        assertTrue(SurfaceNetFarmSoilApi.convertToVanillaFarmland(level, soil));
        assertEquals(SurfaceNetFarmSoilApi.VANILLA_FARMLAND, SurfaceNetFarmSoilApi.classifyFarmSoil(level, soil));
        // Farmland does not survive under a solid block: dirt under stone stays dirt.
        BlockPos covered = new BlockPos(17, 63, 0);
        level.setBlock(covered.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(SurfaceNetFarmSoilApi.convertToVanillaFarmland(level, covered));
        assertTrue(level.getBlockState(covered).is(Blocks.DIRT));

        // Stopping by the job id "job7" returns the capture's absolute path as a string.
        assertEquals(capture.toAbsolutePath().toString(), SurfaceDiagnosticApi.stopSession("job7"));
        // Waits up to 3000 ms for the last export; the file is only read once this returns true.
        assertTrue(SurfaceDiagnosticApi.awaitLastExport(3_000L));
        String recorded = Files.readString(capture);
        assertTrue(recorded.contains("\"name\":\"levelled\"") && recorded.contains("\"type\":\"session_end\""), recorded);
    }
}
