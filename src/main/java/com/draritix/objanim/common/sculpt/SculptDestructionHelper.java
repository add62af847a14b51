/*
 * Decides whether a sculpted block has lost enough material to count as destroyed, and if so
 * replaces it with air on the server. checkAndDestroy finds the block entity at the position and
 * runs isFullyDestroyed on it. That test passes if the collision policy reports the surface
 * heightfield destroyed, or if any single face crosses the displacement thresholds below.
 * destroyBlock then clears the block, invalidates the surface-net collision cache, drops the
 * original block's resources, and plays the break event.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SculptDestructionHelper {

    /**
     * A face whose clamped displacements average at least 0.48 counts as destroyed on its own.
     */
    private static final float FACE_AVERAGE_DESTROY = 0.48F;

    /**
     * These three values form the second route: a vertex displaced at least 0.62 counts as deep.
     * The face is destroyed when at least 30% of its vertices are deep and the average is at least
     * 0.28.
     */
    private static final float FACE_DEEP_DISPLACEMENT = 0.62F;
    private static final float FACE_DEEP_COVERAGE_DESTROY = 0.30F;
    private static final float FACE_MIN_AVERAGE_FOR_DEEP_DESTROY = 0.28F;

    private SculptDestructionHelper() {
    }

    /**
     * Destroys with no breaker and an empty tool, so drops are computed as if broken by hand.
     */
    public static boolean checkAndDestroy(Level level, BlockPos pos) {
        return checkAndDestroy(level, pos, null, ItemStack.EMPTY);
    }

    public static boolean checkAndDestroy(Level level, BlockPos pos, Entity breaker, ItemStack tool) {
        // Clients return false without changing anything, so only the server decides and applies
        // destruction.
        if (level.isClientSide()) return false;

        BlockEntity be = level.getBlockEntity(pos);

        // Block entities of any other type, or none at all, return false.
        if (be instanceof SculptedBlockEntity sculptedBE) {
            if (isFullyDestroyed(sculptedBE)) {
                destroyBlock(level, pos, sculptedBE.getOriginalState(), breaker, tool);
                return true;
            }
        } else if (be instanceof ShovelSculptedBlockEntity shovelBE) {
            if (isFullyDestroyed(shovelBE)) {
                destroyBlock(level, pos, shovelBE.getOriginalState(), breaker, tool);
                return true;
            }
        }

        return false;
    }

    /**
     * Either check suffices, and the heightfield check runs first. Both read the same displacement
     * data through a method reference.
     */
    public static boolean isFullyDestroyed(SculptedBlockEntity be) {
        return SculptCollisionPolicy.isSurfaceHeightfieldDestroyed(
                be::getDisplacements,
                be.getGridSize())
                || checkDisplacements(be::getDisplacements);
    }

    public static boolean isFullyDestroyed(ShovelSculptedBlockEntity be) {
        return SculptCollisionPolicy.isSurfaceHeightfieldDestroyed(
                be::getDisplacements,
                be.getGridSize())
                || checkDisplacements(be::getDisplacements);
    }

    /**
     * Faces with null or empty arrays are skipped, and the first face meeting either rule returns
     * true. For 16 vertices with five at 0.9 and eleven at 0: average 4.5/16 = 0.28125 and deep
     * coverage 5/16 = 0.3125, so the face counts through the deep-coverage rule.
     */
    private static boolean checkDisplacements(DisplacementGetter getter) {
        for (Direction face : Direction.values()) {
            float[] displacements = getter.get(face);
            if (displacements == null) continue;

            int totalVertices = displacements.length;
            if (totalVertices == 0) continue;

            float sum = 0.0F;
            int deepVertices = 0;
            for (float disp : displacements) {
                // Clamping to [0, 1] keeps values outside that range from pushing the average past
                // a threshold.
                float clamped = Math.max(0.0F, Math.min(1.0F, disp));
                sum += clamped;
                if (clamped >= FACE_DEEP_DISPLACEMENT) {
                    deepVertices++;
                }
            }

            float averageRemoved = sum / totalVertices;
            float deepCoverage = (float) deepVertices / totalVertices;

            if (averageRemoved >= FACE_AVERAGE_DESTROY) {
                return true;
            }

            if (averageRemoved >= FACE_MIN_AVERAGE_FOR_DEEP_DESTROY
                    && deepCoverage >= FACE_DEEP_COVERAGE_DESTROY) {
                return true;
            }
        }

        return false;
    }
    /**
     * Destroys with no breaker and an empty tool.
     */
    public static void destroyBlock(Level level, BlockPos pos, BlockState originalState) {
        destroyBlock(level, pos, originalState, null, ItemStack.EMPTY);
    }

    public static void destroyBlock(Level level, BlockPos pos, BlockState originalState,
                                     Entity breaker, ItemStack tool) {
        // Non-server levels do nothing, because dropping resources needs a ServerLevel.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Block.UPDATE_ALL updates neighbours and sends the change to clients. The collision cache is
        // invalidated after the block changes.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        SurfaceNetCollisionCache.invalidateAround(level, pos);

        // With no original state nothing drops, but the block is still cleared and the effect
        // still plays.
        if (originalState != null) {
            ItemStack effectiveTool = tool != null ? tool : ItemStack.EMPTY;
            // The block-entity argument is null, so drops come from the original state, breaker
            // and tool only.
            Block.dropResources(originalState, serverLevel, pos, null, breaker, effectiveTool);
        }

        // 2001 is the vanilla block-break particle and sound event, keyed by the block-state id.
        // It falls back to stone when no original state is known.
        level.levelEvent(2001, pos, Block.getId(
                originalState != null ? originalState : Blocks.STONE.defaultBlockState()));
    }

    /**
     * Lets both block-entity types feed checkDisplacements through their getDisplacements methods.
     */
    @FunctionalInterface
    private interface DisplacementGetter {
        float[] get(Direction face);
    }
}
