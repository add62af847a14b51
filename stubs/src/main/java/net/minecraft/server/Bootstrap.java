// Stand-in for Minecraft's Bootstrap (Minecraft is not served here): only what objanim calls.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class Bootstrap {
    /**
     * Registers the vanilla fluids, blocks and items and gives every state of every registered block a network
     * id (blocks registered later get theirs when this runs again).
     */
    public static synchronized void bootStrap() {
        // Reading a constant of each class runs its registrations.
        List.of(Fluids.EMPTY, Blocks.AIR, Items.AIR);
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) Block.BLOCK_STATE_REGISTRY.add(state);
        }
    }
}
