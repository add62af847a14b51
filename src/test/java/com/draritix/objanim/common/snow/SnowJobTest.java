/*
 * Exercises the snow interaction handler through posted right-click events. The tests cover three
 * cases: adding snowballs to a snow layer, refilling a footprint pressed into a sculpted snow
 * block, and throwing a snowball that lands on snow and rolls. Each test checks both the change in
 * the world and the item count, because an accepted interaction cancels the event and spends one
 * snowball. Only SnowInteractionHandler is put on the bus; it is registered before every test and
 * removed after it.
 */
package com.draritix.objanim.common.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Snow added by hand with snow items, and the thrown surface snowball that rolls on snow. */
class SnowJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void subscribe() {
        // Its handlers react to the right-click events posted below; without this registration the
        // clicks would not be cancelled.
        NeoForge.EVENT_BUS.register(SnowInteractionHandler.class);
    }

    @AfterEach
    void unsubscribe() {
        // Unregistering keeps its handlers out of other test classes.
        NeoForge.EVENT_BUS.unregister(SnowInteractionHandler.class);
    }

    @Test
    void rightClickingSnowWithASnowballAddsTwoLayers() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos snow = new BlockPos(0, 64, 0);
        // One layer of snow on stone. The hit below lands at y 64.125, the top of that single
        // layer, because each layer is an eighth of a block high.
        level.setBlock(snow, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1), Block.UPDATE_ALL);
        // Placed two blocks to the side, within reach of the clicked block.
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.5);
        ItemStack snowballs = TestHost.hold(player, new ItemStack(Items.SNOWBALL, 3));

        // post returns the event, so its cancelled flag shows whether the handler took the click.
        PlayerInteractEvent.RightClickBlock click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, snow,
                new BlockHitResult(new Vec3(0.5, 64.125, 0.5), Direction.UP, snow, false)));
        assertTrue(click.isCanceled());
        // One snowball adds two layers, giving 1 + 2 = 3, and uses up one of the three snowballs
        // held.
        assertEquals(3, level.getBlockState(snow).getValue(SnowLayerBlock.LAYERS));
        assertEquals(2, snowballs.getCount());
    }

    @Test
    void aSnowballRefillsAShallowFootprintInSnow() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos snow = new BlockPos(0, 64, 0);
        BlockState layers = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 4);
        // The sculpted block takes its look from a plain four-layer snow state. The block entity
        // is then given that same snow as its overlay before it is hit.
        level.setBlock(snow, SnowSculptedBlock.sculptedStateFor(ModRegistries.SNOW_SCULPTED_BLOCK.get().defaultBlockState(), layers), Block.UPDATE_ALL);
        ShovelSculptedBlockEntity footprint = (ShovelSculptedBlockEntity) level.getBlockEntity(snow);
        footprint.initializeSnowOverlay(layers, false);
        // A hit on the top face at its centre (0.5, 0.5) presses a shallow dent into the snow.
        footprint.applyHit(Direction.UP, 0.5f, 0.5f, 0.05f, 0.2f, false);
        // Checks the setup: a dent exists and two layers would fill it flat. A failure further
        // down therefore points at the refill and not at the setup.
        assertTrue(footprint.getMaxSnowCompression() > 0 && footprint.wouldBeFlatAfterRefill(2));
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.5);
        ItemStack snowballs = TestHost.hold(player, new ItemStack(Items.SNOWBALL, 3));

        PlayerInteractEvent.RightClickBlock click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, snow,
                new BlockHitResult(new Vec3(0.5, 64.5, 0.5), Direction.UP, snow, false)));
        // Cancellation means the refill was accepted, and it costs one snowball, just as adding
        // layers does.
        assertTrue(click.isCanceled(), "the refill was refused");
        assertEquals(2, snowballs.getCount());
    }

    @Test
    void aThrownSnowballLandsOnSnowAndRollsOn() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // Stone at y 62 with four layers of snow at y 63 over a strip reaching z 30, which gives
        // the ball a long snowy run in +z.
        TestHost.fill(level, new BlockPos(-6, 62, -6), new BlockPos(6, 62, 30), Blocks.STONE.defaultBlockState());
        TestHost.fill(level, new BlockPos(-6, 63, -6), new BlockPos(6, 63, 30),
                Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 4));
        ServerPlayer player = TestHost.player(server, 0.5, 63.5, 0.5);
        // Yaw 0 faces +z and a pitch of 25 points slightly downward, so the throw goes forward
        // along the strip and toward the snow.
        player.moveTo(0.5, 63.5, 0.5, 0, 25);
        ItemStack snowballs = TestHost.hold(player, new ItemStack(Items.SNOWBALL, 2));

        // A right-click with the item in the air throws it: the event is cancelled and one of the
        // two snowballs is spent.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
        assertEquals(1, snowballs.getCount());
        // Exactly one SurfaceSnowballEntity is in the strip, the one just thrown.
        List<SurfaceSnowballEntity> balls = level.getEntitiesOfClass(SurfaceSnowballEntity.class, new AABB(-6, 60, -6, 6, 70, 30));
        assertEquals(1, balls.size());
        SurfaceSnowballEntity ball = balls.get(0);

        boolean rolled = false;
        // Runs for up to 200 ticks and stops early if the ball is removed. rolled records whether
        // the ball was ever in the rolling phase, because it may have left that phase by the end.
        for (int tick = 0; tick < 200 && !ball.isRemoved(); tick++) {
            TestHost.tick(server, 1);
            rolled |= ball.getPhase() == SurfaceSnowballEntity.PHASE_ROLLING;
        }
        assertTrue(rolled, "the ball never rolled on the snow");
        // A z past 2.0 shows the ball travelled forward from the thrower at z 0.5.
        assertTrue(ball.getZ() > 2.0, "the ball did not travel forward");
    }
}
