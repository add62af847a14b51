/*
 * Registers two blocks under another mod's namespace through a separate event bus and checks that
 * BlockNameHelper classifies them by their registry ids: birch_trunk as a trunk only, birch_bough
 * as a branch.
 */
package com.draritix.objanim.common.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** Tree candidates among the blocks another mod registers, found by their ids. */
class BlockNameHelperTest {
    @Test
    void anotherModsTrunkAndBranchAreFoundByTheirIdsOnceRegistered() {
        // A separate bus built here carries the registration event that the DeferredRegister
        // listens for.
        IEventBus modBus = BusBuilder.builder().build();
        DeferredRegister<Block> blocks = DeferredRegister.create(Registries.BLOCK, "othermod");
        DeferredHolder<Block, Block> trunk = blocks.register("birch_trunk", () -> new Block(BlockBehaviour.Properties.of()));
        DeferredHolder<Block, Block> branch = blocks.register("birch_bough", () -> new Block(BlockBehaviour.Properties.of()));
        // Hooks the register onto the bus, which is then started before anything is posted to it.
        blocks.register(modBus);
        modBus.start();
        // Posting RegisterEvent for the block registry fills the holders, so get() below returns
        // the registered blocks.
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        assertTrue(BlockNameHelper.isTrunk(trunk.get().defaultBlockState()));
        // A bough must not be counted as a trunk.
        assertFalse(BlockNameHelper.isTrunk(branch.get().defaultBlockState()));
        assertTrue(BlockNameHelper.isBranch(branch.get().defaultBlockState()));
    }
}
