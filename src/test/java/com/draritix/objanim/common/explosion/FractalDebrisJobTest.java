/*
 * Checks that fractal debris appears for explosions and for breaks of listed blocks, and not for
 * breaks of other blocks. The three handler classes are put on the NeoForge event bus before each
 * test and taken off afterwards. The test writes config.json and blocks.json into the config
 * folder, then posts ServerAboutToStartEvent. It posts a detonation and two break events by hand,
 * ticking the server once after each and counting debris entities in a fixed box.
 */
package com.draritix.objanim.common.explosion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Explosions and configured block breaks spawn fractal debris batches, as config.json and blocks.json say. */
class FractalDebrisJobTest {
    /**
     * Registering a Class on the NeoForge bus subscribes its static handler methods, so no
     * instances are made.
     */
    private static final List<Class<?>> HANDLERS = List.of(FractalDebrisBatchSpawner.class,
            ExplosionEventHandler.class, BlockBreakDebrisHandler.class);

    @TempDir
    Path world;

    @BeforeEach
    void subscribe() {
        HANDLERS.forEach(NeoForge.EVENT_BUS::register);
    }

    @AfterEach
    void unsubscribe() {
        // Unregistering keeps these handlers from reacting to events posted by other tests on the
        // same shared bus.
        HANDLERS.forEach(NeoForge.EVENT_BUS::unregister);
    }

    private static int debris(ServerLevel level) {
        // The box covers x and z from -32 to 32 and y from 32 to 96, taking in both the blast near
        // the origin and the dirt block at (10, 63, 10).
        return level.getEntitiesOfClass(FractalDebrisEntity.class, new AABB(-32, 32, -32, 32, 96, 32)).size();
    }

    @Test
    void anExplosionAndAConfiguredBreakEachSpawnOneBatchAndAnUnlistedBreakNone() throws Exception {
        // Called before FMLPaths.CONFIGDIR is read for the folder to write into.
        TestHost.bind();
        Path folder = FMLPaths.CONFIGDIR.get().resolve("objanim/fractal_debris");
        Files.createDirectories(folder);
        // Caps of 8 fragments per block and 256 in all.
        Files.writeString(folder.resolve("config.json"), """
                {"enabled": true, "enableOnExplosion": true, "enableOnBreak": true,
                 "maxFragmentsPerBlock": 8, "maxTotalFragments": 256}
                """);
        // Only stone is listed, with 4 to 6 fragments; dirt is absent, so breaking it must spawn
        // nothing.
        Files.writeString(folder.resolve("blocks.json"), """
                {"blocks": [{"blockId": "minecraft:stone", "enabled": true, "minFragments": 4, "maxFragments": 6}]}
                """);
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // Posted only after both files are written, so anything read at server start sees them.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        TestHost.fill(level, new BlockPos(-4, 60, -4), new BlockPos(4, 63, 4), Blocks.STONE.defaultBlockState());
        level.setBlock(new BlockPos(10, 63, 10), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer miner = TestHost.player(server, 0.5, 64, 0.5);

        Explosion blast = new Explosion(null, 0.5, 63.5, 0.5, 3.0F);
        // Three stone positions are put on the blow list by hand, yet the count after the blast
        // must be 1, so the whole explosion makes a single batch entity.
        blast.getToBlow().addAll(List.of(new BlockPos(0, 63, 0), new BlockPos(1, 63, 0), new BlockPos(0, 62, 0)));
        // No entities are passed as affected by the blast.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blast, List.of()));
        TestHost.tick(server, 1);
        assertEquals(1, debris(level));

        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, new BlockPos(3, 63, 3), Blocks.STONE.defaultBlockState(), miner));
        TestHost.tick(server, 1);
        // The count goes from 1 to 2: one more batch for the listed stone break.
        assertEquals(2, debris(level));

        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, new BlockPos(10, 63, 10), Blocks.DIRT.defaultBlockState(), miner));
        TestHost.tick(server, 1);
        // Still 2 after the dirt break.
        assertEquals(2, debris(level));
    }
}
