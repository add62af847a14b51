/*
 * Defines a block whose state holds an on/off flag and a horizontal flow direction, and whose
 * empty-hand use flips that flag on the server only. useWithoutItem builds the next state, writes
 * it to the level, then hands the same state to the block entity made by newBlockEntity, so the
 * block entity is told only after the level holds the new state. The client changes nothing and
 * only reports the result.
 */
package com.draritix.objanim.common.water;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Water source vessel. Using it toggles a stream that pours out in the player's facing; the block
 * entity mirrors the state and the client draws the stream from it.
 */
public class WaterSource2Block extends Block implements EntityBlock {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Holds only the four horizontal directions, which matches player.getDirection(), since that
     * is always horizontal.
     */
    public static final DirectionProperty FLOW_DIRECTION = DirectionProperty.create(
        "flow", Direction.Plane.HORIZONTAL
    );

    public WaterSource2Block(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed vessel starts off and facing north until it is first switched on.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(ACTIVE, false)
            .setValue(FLOW_DIRECTION, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE, FLOW_DIRECTION);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterSource2BlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide) {
            // Turning on records the player's facing as the flow; turning off only clears the flag.
            BlockState next = state.getValue(ACTIVE)
                ? state.setValue(ACTIVE, false)
                : state.setValue(ACTIVE, true).setValue(FLOW_DIRECTION, player.getDirection());
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos, next, Block.UPDATE_ALL);
            // The block entity gets the exact state just written, so both agree; with no matching
            // block entity at pos the sync is skipped.
            if (level.getBlockEntity(pos) instanceof WaterSource2BlockEntity source) {
                source.updateFromState(next);
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the hand swings
        // while only the server changes state.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
