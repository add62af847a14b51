package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A section's Surface Net mesh from the density field, its cache, its rebuild on a block change. */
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
        level.setBlock(dug, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        SmoothTerrainManager.get().onBlockChanged(level, dug, old, Blocks.AIR.defaultBlockState());

        ClientTerrainWorld.RecordingBuffer rebuilt = ClientTerrainWorld.compile(level, BlockPos.ZERO);
        float lowest = Float.MAX_VALUE;
        for (int i = 0; i < rebuilt.count; i++) lowest = Math.min(lowest, rebuilt.y(i));
        assertTrue(lowest < 8.0f, "the dug block leaves a dip in the surface");
        assertFalse(Arrays.equals(first.positions(), rebuilt.positions()));
    }

    @Test
    void aSculptedBlockIsLitFromOutsideAndADentOnAnEdgeReachesBothFaces() {
        // A dent of 0.25 a quarter of the way along the top face's north edge (i 4, j 0).
        float[] top = new float[17 * 17];
        top[4] = 0.25f;
        // Quads come face by face in Direction order (DOWN, UP, NORTH, ...), 256 a face, row by
        // row; p1 is a cell's first corner. The north face's point 12 of its top row is the same
        // spot as the top face's point 4 of its north row.
        List<SculptMeshBuilder.Quad> sculpt =
                SculptMeshBuilder.buildDeformedCube(Blocks.STONE.defaultBlockState(), Map.of(Direction.UP, top));
        assertTrue(sculpt.get(256 + 8 * 16 + 8).n1()[1] > 0.9f, "the top face's normal points up");
        assertEquals(1.0f - sculpt.get(256 + 4).p1()[1], sculpt.get(512 + 12).p1()[2], 1.0e-6f);
        assertEquals(0.125f, sculpt.get(512 + 12).p1()[2], 1.0e-6f);

        List<ShovelMeshBuilder.Quad> shovel =
                ShovelMeshBuilder.buildDeformedCube(Blocks.DIRT.defaultBlockState(), Map.of(Direction.UP, top));
        assertTrue(shovel.get(256 + 8 * 16 + 8).n1()[1] > 0.9f, "the top face's normal points up");
        assertEquals(1.0f - shovel.get(256 + 4).p1()[1], shovel.get(512 + 12).p1()[2], 1.0e-6f);
        assertEquals(0.125f, shovel.get(512 + 12).p1()[2], 1.0e-6f);
    }
}
