/*
 * Decides whether a block position is already vanilla farmland, can be turned into farmland, or is
 * unsupported, and carries out that conversion. Plain vanilla dirt and grass blocks are
 * convertible directly. A sculpted or shovel-sculpted block also counts if its block entity sits
 * at that position in the same level, its original state was dirt or grass, and its sculpt volume
 * is inactive; a shovel block must also not be a snow overlay. Conversion re-checks the
 * classification and farmland survival before placing vanilla farmland.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceNetFarmSoilApi {
    /**
     * These re-export the package-private policy codes so that code outside the package can
     * compare against the results of `classifyFarmSoil`.
     */
    public static final int UNSUPPORTED = SurfaceNetFarmSoilPolicy.UNSUPPORTED;
    public static final int CONVERTIBLE = SurfaceNetFarmSoilPolicy.CONVERTIBLE;
    public static final int VANILLA_FARMLAND = SurfaceNetFarmSoilPolicy.VANILLA_FARMLAND;

    private SurfaceNetFarmSoilApi() {
    }

    /**
     * A null level, position or block state yields `UNSUPPORTED`.
     */
    public static int classifyFarmSoil(LevelReader level, BlockPos pos) {
        if (level == null || pos == null) {
            return UNSUPPORTED;
        }
        BlockState state = level.getBlockState(pos);
        if (state == null) {
            return UNSUPPORTED;
        }
        if (state.is(Blocks.FARMLAND)) {
            return VANILLA_FARMLAND;
        }
        if (isVanillaDirtOrGrass(state)) {
            return CONVERTIBLE;
        }
        // The two direct cases have already returned above, so only the sculpted-block check can
        // still make the position convertible.
        return SurfaceNetFarmSoilPolicy.classify(
                false,
                false,
                isCompleteOwnedDirtOrGrassCarrier(level, pos, state));
    }

    /**
     * Returns true only when the position was convertible, farmland can survive there, the block
     * was set, and it then reads back as farmland.
     */
    public static boolean convertToVanillaFarmland(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null
                || classifyFarmSoil(level, pos) != CONVERTIBLE) {
            return false;
        }
        BlockState farmland = Blocks.FARMLAND.defaultBlockState();
        if (!farmland.canSurvive(level, pos)) {
            return false;
        }
        BlockState before = level.getBlockState(pos);
        if (before == null || classifyFarmSoil(level, pos) != CONVERTIBLE) {
            return false;
        }
        // UPDATE_ALL both notifies neighbours and sends the change to clients. Success also requires
        // the block to read back as farmland.
        return level.setBlock(pos, farmland, Block.UPDATE_ALL)
                && level.getBlockState(pos).is(Blocks.FARMLAND);
    }

    /**
     * The block entity must belong to the same level and report the same position; any other block
     * or block entity type is not a carrier.
     */
    private static boolean isCompleteOwnedDirtOrGrassCarrier(
            LevelReader level,
            BlockPos pos,
            BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getLevel() != level
                || !blockEntity.getBlockPos().equals(pos)) {
            return false;
        }
        if (state.getBlock() instanceof SculptedBlock
                && blockEntity instanceof SculptedBlockEntity sculpted) {
            return isVanillaDirtOrGrass(sculpted.getOriginalState())
                    && !sculpted.getSculptVolume().isActive();
        }
        if (state.getBlock() instanceof ShovelSculptedBlock
                && blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            // A shovel-sculpted block showing a snow overlay is not convertible, even when its
            // original block was dirt or grass.
            return !shovel.isSnowOverlay()
                    && isVanillaDirtOrGrass(shovel.getOriginalState())
                    && !shovel.getSculptVolume().isActive();
        }
        return false;
    }

    private static boolean isVanillaDirtOrGrass(BlockState state) {
        return state != null && (state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK));
    }
}
