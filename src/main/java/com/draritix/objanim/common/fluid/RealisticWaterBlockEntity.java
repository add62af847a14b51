package com.draritix.objanim.common.fluid;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the realistic water block. The water level lives in the block state; this only
 * counts ticks, which the client renderer uses as the time of its surface waves.
 */
public class RealisticWaterBlockEntity extends BlockEntity {
    private int tickCount;

    public RealisticWaterBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.REALISTIC_WATER_BE.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RealisticWaterBlockEntity blockEntity) {
        blockEntity.tickCount++;
    }

    public int getTickCount() {
        return tickCount;
    }
}
