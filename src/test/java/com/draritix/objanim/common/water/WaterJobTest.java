/*
 * Each test starts its own server in a fresh temporary folder through TestHost, builds a small
 * scene of stone and mod blocks, then checks the result after driving it by hand or by whole
 * server ticks. Scheduled block ticks are called directly so a test does not wait for the
 * scheduler. Only the sideways-spread test depends on wall-clock time, because the water simulator
 * runs on its own thread. A test passes through its block's states only by calling them in the
 * order shown, such as placing before using and activating before ticking.
 */
package com.draritix.objanim.common.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.fluid.RealisticWaterBlock;
import com.draritix.objanim.common.fluid.RealisticWaterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Realistic water flows down level by level and spreads sideways with its flow, the blob
 * source (placed with its item) spawns blobs and water source 2 streams.
 */
class WaterJobTest {
    /**
     * JUnit gives each test a new empty directory, so no test sees a world saved by another.
     */
    @TempDir
    Path world;

    /**
     * Builds a click on the top face at the middle of the block: atCenterOf gives y + 0.5, and the
     * extra 0.5 lifts it to the top, so pos (0, 63, 0) is hit at (0.5, 64.0, 0.5). The false flag
     * marks the click as coming from outside the block.
     */
    private static BlockHitResult top(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
    }

    @Test
    void realisticWaterFallsIntoTheAirBelowAndItsShapeFollowsItsLevel() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // Stone at 63 and water at 65 leave y 64 as air, so the water's first tick has somewhere
        // to fall.
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos source = new BlockPos(0, 65, 0);
        BlockState water = ModRegistries.REALISTIC_WATER_BLOCK.get().defaultBlockState();
        level.setBlock(source, water, Block.UPDATE_ALL);
        // assertInstanceOf returns the cast block entity, which is kept so its tick count can be
        // read at the end.
        RealisticWaterBlockEntity surface = assertInstanceOf(RealisticWaterBlockEntity.class, level.getBlockEntity(source));

        // The scheduled tick the block asked for when it was placed.
        level.getBlockState(source).tick(level, source, level.getRandom());
        BlockState below = level.getBlockState(source.below());
        assertInstanceOf(RealisticWaterBlock.class, below.getBlock());
        // Half a block falls, so the block below holds half a block, not a full one made from nothing.
        assertEquals(7, below.getValue(RealisticWaterBlock.WATER_LEVEL));

        // At WATER_LEVEL 3 the outline tops out at 4/16 = 0.25 of a block, and such a partial
        // level is not a source, while the default full state is.
        BlockState shallow = water.setValue(RealisticWaterBlock.WATER_LEVEL, 3);
        assertEquals(4.0 / 16.0, shallow.getShape(level, source).bounds().maxY, 1.0E-6);
        assertFalse(shallow.getFluidState().isSource());
        assertTrue(water.getFluidState().isSource());

        // The block entity counts the ticks the renderer animates the surface with.
        TestHost.tick(server, 3);
        // Exactly three server ticks must give exactly 3, so the count advances once per server
        // tick. Placing the block and running its block tick by hand must leave the count
        // unchanged.
        assertEquals(3, surface.getTickCount());
    }

    @Test
    void realisticWaterOnAFloorSpreadsSidewaysAndPushesWhatIsInIt() throws InterruptedException {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // The stone square spans x and z from 20 to 31 at y 66, so the water at 26 has at least
        // five blocks of floor on every side.
        TestHost.fill(level, new BlockPos(20, 66, 20), new BlockPos(31, 66, 31), Blocks.STONE.defaultBlockState());
        BlockPos pos = new BlockPos(26, 67, 26);
        level.setBlock(pos, ModRegistries.REALISTIC_WATER_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);

        // The simulator steps on its own thread at 20 steps a second; the block follows its flow.
        boolean spread = false;
        // The loop runs at most 400 ticks with a 20 ms sleep after each, so it gives up after
        // about 8 seconds. It stops as soon as any horizontal neighbour turns into water.
        for (int tick = 0; tick < 400 && !spread; tick++) {
            TestHost.tick(server, 1);
            Thread.sleep(20);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                // The |= keeps the flag true once any of the four sides has been seen as water.
                spread |= level.getBlockState(pos.relative(side)).getBlock() instanceof RealisticWaterBlock;
            }
        }
        assertTrue(spread, "the water never spread sideways");

        // The host calls entityInside for an entity standing in the block: the flow pushes it.
        ServerPlayer wader = TestHost.player(server, 26.5, 67, 26.5);
        // The wader stands at the centre of the water block, so the block's entityInside applies
        // to it.
        BlockState water = level.getBlockState(pos);
        ((RealisticWaterBlock) water.getBlock()).entityInside(water, level, pos, wader);
        // Any horizontal speed above 1e-4 counts as a push, which is enough to pass on a tiny
        // nonzero flow.
        assertTrue(wader.getDeltaMovement().horizontalDistance() > 1.0E-4, "the flow did not push the wader");
    }

    @Test
    void theBlobSourceSpawnsAWaveOfBlobsOnceSwitchedOn() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The player stands 1.5 blocks north of the column, close enough to use the floor and the
        // placed block.
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.5);
        // The item used on the floor places the source on it.
        ItemStack item = TestHost.hold(player, new ItemStack(ModRegistries.WATER_BLOB_SOURCE_ITEM.get()));
        // The click lands on the top of the stone below pos, so the source is placed at pos
        // itself. CONSUME is returned and the single item in the stack is used up.
        assertEquals(InteractionResult.CONSUME, item.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, item, top(pos.below()))));
        assertTrue(item.isEmpty());

        // Using the placed block switches ACTIVE on; one manual tick afterwards must spawn six
        // blobs.
        level.getBlockState(pos).useWithoutItem(level, player, top(pos));
        assertTrue(level.getBlockState(pos).getValue(WaterBlobSourceBlock.ACTIVE));
        level.getBlockState(pos).tick(level, pos, level.getRandom());
        // inflate(4) grows the one-block box into a 9 by 9 by 9 box centred on the source.
        assertEquals(6, level.getEntitiesOfClass(WaterBlobEntity.class, new AABB(pos).inflate(4)).size());
    }

    @Test
    void aFallingBlobBouncesWhenItLands() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The blob starts at y 67, three blocks above the stone's top face at 64, so it has room
        // to fall before it lands.
        WaterBlobEntity blob = new WaterBlobEntity(level, 0.5, 67.0, 0.5, 0.3f);
        level.addFreshEntity(blob);

        boolean landed = false, bounced = false;
        // landed stays true once the blob has touched the ground. A bounce is a tick after that in
        // which the blob ends higher than it started. The loop allows 60 ticks for both to happen.
        for (int tick = 0; tick < 60 && !bounced; tick++) {
            double before = blob.getY();
            TestHost.tick(server, 1);
            landed |= blob.onGround();
            bounced = landed && blob.getY() > before;
        }
        assertTrue(bounced, "the blob landed without bouncing");
    }

    @Test
    void waterSourceTwoStreamsInThePlayersFacingUntilSwitchedOff() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, ModRegistries.WATER_SOURCE2_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.5);
        // Yaw -90 faces the player toward positive x, which is why the flow direction below must
        // be EAST.
        player.moveTo(0.5, 64, -1.5, -90, 0);
        WaterSource2BlockEntity vessel = assertInstanceOf(WaterSource2BlockEntity.class, level.getBlockEntity(pos));

        level.getBlockState(pos).useWithoutItem(level, player, top(pos));
        assertTrue(vessel.isActive());
        assertEquals(Direction.EAST, vessel.getFlowDirection());
        // The stream's render box must reach 16 blocks east of the block's corner at pos.getX().
        assertEquals(pos.getX() + 16.0, vessel.calculateRenderBounds().maxX, 1.0E-6);

        // A second use toggles the vessel off, and the block state's ACTIVE property must follow
        // the block entity.
        level.getBlockState(pos).useWithoutItem(level, player, top(pos));
        assertFalse(vessel.isActive());
        assertFalse(level.getBlockState(pos).getValue(WaterSource2Block.ACTIVE));
    }
}
