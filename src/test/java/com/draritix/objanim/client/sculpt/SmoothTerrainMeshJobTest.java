package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a section's Surface Net mesh from the density field, its cache, its rebuild on a block change. */
class SmoothTerrainMeshJobTest {
    @TempDir
    Path game;

    @Test
    void aSectionMeshIsBuiltCachedAndRebuiltWhenABlockChanges() {
        ClientLevel level = ClientTerrainWorld.level(game, new BlockPos(-24, -8, -24), new BlockPos(39, 7, 39),
                Blocks.STONE.defaultBlockState());

        ClientTerrainWorld.RecordingBuffer first = ClientTerrainWorld.compile(level, BlockPos.ZERO);
        // A flat stone top at y = 8 across the whole section: 16 x 16 blocks of surface, nothing else.
        assertTrue(first.count > 0 && first.count % 4 == 0);
        for (int i = 0; i < first.count; i++) assertEquals(8.0f, first.y(i), 1.0e-4f);
        assertEquals(256.0, first.horizontalArea(), 1.0e-3);

        // The second compile of the unchanged section replays the captured mesh.
        assertArrayEquals(first.positions(), ClientTerrainWorld.compile(level, BlockPos.ZERO).positions());

        // As the client's block change hook reports a dug block.
        BlockPos dug = new BlockPos(4, 7, 4);
        BlockState old = level.getBlockState(dug);
        level.setBlock(dug, Blocks.AIR.defaultBlockState(), 3);
        SmoothTerrainManager.get().onBlockChanged(level, dug, old, Blocks.AIR.defaultBlockState());

        ClientTerrainWorld.RecordingBuffer rebuilt = ClientTerrainWorld.compile(level, BlockPos.ZERO);
        float lowest = Float.MAX_VALUE;
        for (int i = 0; i < rebuilt.count; i++) lowest = Math.min(lowest, rebuilt.y(i));
        assertTrue(lowest < 8.0f, "the dug block leaves a dip in the surface");
        assertFalse(Arrays.equals(first.positions(), rebuilt.positions()));
    }
}
