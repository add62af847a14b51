/*
 * Checks which player block breaks the interceptor cancels: carrier blocks, a stone, dirt or log
 * block whose matching tool is held, and, on the other side, blocks the held item does not sculpt.
 * Each case places one block at a fixed spot, puts one item in the main hand, posts the BreakEvent
 * the game would post, and reads back whether a subscriber cancelled it. The interceptor's static
 * handlers go on the game bus before each test and come off after, so they only ever see the
 * events these tests post.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vanilla break of a carrier, an excavation target or a choppable block is cancelled. */
class BlockBreakJobTest {
    /**
     * A fresh world folder per test; the shared sculpt world builds its server on it.
     */
    @TempDir
    Path world;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.register(BlockBreakInterceptor.class);
        this.level = SculptTestWorld.server(this.world).overworld();
        // The player stands just above (0, 63, 0), the spot every case in breaks() fills.
        this.player = TestHost.player(this.level.getServer(), 0.5, 64.0, 0.5);
    }

    @AfterEach
    void leave() {
        // Unregistering keeps the interceptor from reacting to breaks posted by other test classes
        // that share the same static event bus.
        NeoForge.EVENT_BUS.unregister(BlockBreakInterceptor.class);
    }

    @Test
    void carriersToolTargetsAndChoppableBlocksAreNotBrokenTheVanillaWay() {
        // A carrier is cancelled whatever is held, even an empty hand, and a shovel carrier is
        // cancelled even under a pickaxe.
        assertTrue(this.breaks(ModRegistries.SCULPTED_BLOCK.get().defaultBlockState(), Items.AIR));
        assertTrue(this.breaks(ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState(), Items.DIAMOND_PICKAXE));
        // Each pair is a block with its own tool: stone with a pickaxe, dirt with a shovel, a log
        // with an axe looked up by its id in the item registry.
        assertTrue(this.breaks(Blocks.STONE.defaultBlockState(), Items.IRON_PICKAXE));
        assertTrue(this.breaks(Blocks.DIRT.defaultBlockState(), Items.IRON_SHOVEL));
        assertTrue(this.breaks(Blocks.OAK_LOG.defaultBlockState(), BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("iron_axe"))));
    }

    @Test
    void aBlockTheHeldToolDoesNotSculptBreaksNormally() {
        // No tool, a pickaxe on concrete, and a pickaxe on a log all leave the vanilla break
        // alone.
        assertFalse(this.breaks(Blocks.STONE.defaultBlockState(), Items.AIR));
        assertFalse(this.breaks(Blocks.WHITE_CONCRETE.defaultBlockState(), Items.IRON_PICKAXE));
        assertFalse(this.breaks(Blocks.OAK_LOG.defaultBlockState(), Items.IRON_PICKAXE));
    }

    /** Posts the break the host posts when the player breaks the block; true when it is cancelled. */
    private boolean breaks(BlockState state, Item held) {
        BlockPos pos = new BlockPos(0, 63, 0);
        // Every call reuses the same position, and UPDATE_ALL replaces whatever the previous case
        // left there, so the cases do not affect one another.
        this.level.setBlock(pos, state, Block.UPDATE_ALL);
        this.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        // The state is read back from the level rather than taken from the argument, so the event
        // carries what the level really holds after the set.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(this.level, pos, this.level.getBlockState(pos), this.player);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }
}
