/*
 * Treats snow items, vanilla snow layers, snow blocks and sculpted snow block entities as one
 * amount counted in eighths, and moves that amount between them. A right-click refill calls
 * canAccept as a dry check. refill then either hands the material to the sculpted block entity or
 * walks the vanilla column upward with addToVanillaColumn, and canPlaceInSnowColumn repeats that
 * walk without writing. A sculpted cell that is flat again is turned back into vanilla snow by
 * normalizeFlatSnowOwner. Material that cannot be placed is dropped as snowball items, and
 * gathering takes away one eighth at a time.
 */
package com.draritix.objanim.common.snow;

import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Cross-module snow material rules.
 *
 * <p>The mod's shoveled snow uses {@code SnowSculptedBlock} alongside vanilla
 * {@code minecraft:snow}. These helpers make every compatible snow
 * interaction operate on one mass in eighth-layer units.</p>
 */
public final class SnowMaterialHandler {
    /**
     * Radius around the hit point that is passed to refillSnow when material is added to sculpted
     * snow.
     */
    private static final float REFILL_RADIUS = 0.46f;
    /**
     * Radius and depth passed to applyHit when gathering reshapes partial or compressed sculpted
     * snow.
     */
    private static final float GATHER_RADIUS = 0.23f;
    private static final float GATHER_DEPTH = 0.125f;
    /**
     * Upper limit on cells visited in one column walk; once it is reached, any material still
     * unplaced stays unplaced.
     */
    private static final int MAX_COLUMN_SCAN = 64;

    private SnowMaterialHandler() {
    }

    /**
     * True for vanilla layers, snow blocks and every SnowSculptedBlock whatever its layer count;
     * null is false.
     */
    public static boolean isSnowState(BlockState state) {
        return state != null && (state.is(Blocks.SNOW)
                || state.is(Blocks.SNOW_BLOCK)
                || state.getBlock() instanceof SnowSculptedBlock);
    }

    /**
     * A SNOW_BLOCK is full at once; other snow states count as full when snowLayers reports 8 or
     * more.
     */
    public static boolean isFullSnowCell(BlockState state) {
        return state != null && (state.is(Blocks.SNOW_BLOCK)
                || isSnowState(state) && SnowSculptedBlock.snowLayers(state) >= 8);
    }

    /**
     * Eighths supplied by one held item. Snowballs contribute one quarter so
     * four snowballs fill one whole block.
     */
    public static int materialEighths(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        if (stack.is(Items.SNOWBALL)) {
            return 2;
        }
        // A snow-layer item gives one eighth and a snow block item a full eight; any other item
        // gives 0, which makes callers ignore the click.
        if (stack.is(Blocks.SNOW.asItem())) {
            return 1;
        }
        if (stack.is(Blocks.SNOW_BLOCK.asItem())) {
            return 8;
        }
        return 0;
    }

    /**
     * Accepts only top-face clicks with a positive amount. Sculpted snow gets an exact check on
     * the server and a looser one on the client, and vanilla layers and snow blocks are tested by
     * walking the column.
     */
    public static boolean canAccept(Level level, BlockPos clickedPos, Direction face, int incomingEighths) {
        if (level == null || clickedPos == null || face != Direction.UP || incomingEighths <= 0) {
            return false;
        }

        BlockState state = level.getBlockState(clickedPos);
        if (state.getBlock() instanceof SnowSculptedBlock) {
            BlockEntity blockEntity = level.getBlockEntity(clickedPos);
            if (!(blockEntity instanceof ShovelSculptedBlockEntity snow)) return false;
            if (level.isClientSide) {
                // Client-side check is only best-effort; the server checks exact capacity
                // before the item is consumed.
                return snow.getMaxSnowCompression() > 1.0e-5f
                        || canPlaceInSnowColumn(level, clickedPos, incomingEighths);
            }
            // Written as stored > 512 - incoming so the sum is never formed; e.g. with 510 stored,
            // a snowball's 2 passes (510 > 510 is false) but a snow block's 8 is refused.
            if (snow.getSnowMaterialEighths()
                    > 512 - incomingEighths) return false;
            // If the cell will still not be flat after the refill, the block entity keeps all the
            // material, so the column is not consulted.
            if (!snow.wouldBeFlatAfterRefill(incomingEighths)) return true;

            // After the final visible layer is filled, any overflow interacts with Vanilla's column.
            int visibleLayers = SnowSculptedBlock.snowLayers(state);
            int continuation = snow.getUnassignedSnowMaterialEighths(visibleLayers) + incomingEighths;
            return canPlaceInSnowColumn(level, clickedPos, continuation);
        }
        // The column walk starts at the clicked cell itself, so its own free layers are used
        // before the cells above.
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
            return canPlaceInSnowColumn(level, clickedPos, incomingEighths);
        }
        return false;
    }

    /**
     * Repeats canAccept on the server before any write, so a wrong client guess never changes the
     * world; returns true only when some material was placed.
     */
    public static boolean refill(
            ServerLevel level,
            BlockPos clickedPos,
            Vec3 hitPosition,
            int incomingEighths) {
        if (level == null || clickedPos == null || hitPosition == null || incomingEighths <= 0) {
            return false;
        }
        if (!canAccept(level, clickedPos, Direction.UP, incomingEighths)) {
            return false;
        }

        BlockState state = level.getBlockState(clickedPos);
        boolean changed;
        if (state.getBlock() instanceof SnowSculptedBlock) {
            changed = refillSculpted(level, clickedPos, state, hitPosition, incomingEighths);
        } else if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
            // Example: a 3-layer snow cell given a snow block's 8 gets 5 and becomes SNOW_BLOCK,
            // and the other 3 become a 3-layer cell above if that layer can survive there.
            int placed = addToVanillaColumn(level, clickedPos, incomingEighths);
            if (placed > 0 && placed < incomingEighths) {
                // Drop any remainder that could not be placed rather than deleting it.
                dropSnowMass(level, Vec3.atCenterOf(clickedPos.above()), incomingEighths - placed, Vec3.ZERO);
            }
            // A partial placement still counts as a change, so the caller uses up the item and the
            // remainder has already been dropped.
            changed = placed > 0;
        } else {
            return false;
        }

        if (changed) {
            // Pitch varies randomly between 0.92 and 1.08.
            level.playSound(
                    null,
                    clickedPos,
                    SoundEvents.SNOW_PLACE,
                    SoundSource.BLOCKS,
                    0.8f,
                    0.92f + level.random.nextFloat() * 0.16f);
        }
        return changed;
    }

    private static boolean refillSculpted(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            Vec3 hitPosition,
            int incomingEighths) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShovelSculptedBlockEntity snow) {
            // The hit point is turned into block-local U and V on the X and Z axes for refillSnow.
            float hitU = (float) (hitPosition.x - pos.getX());
            float hitV = (float) (hitPosition.z - pos.getZ());
            var refill = snow.refillSnow(hitU, hitV, incomingEighths, REFILL_RADIUS, false);
            if (!refill.accepted()) return false;
            // Snow that is still compressed only needs its update sent; only a flat result is
            // converted to vanilla snow.
            if (snow.getMaxSnowCompression() > 1.0e-5f) {
                snow.flushSculptUpdate();
                return true;
            }
            if (normalizeFlatSnowOwner(level, pos, state, snow)) return true;
            // If normalization fails, keep the material in the sculpted block instead of erasing it.
            if (level.getBlockEntity(pos) instanceof ShovelSculptedBlockEntity liveSnow) {
                liveSnow.clearLooseSnowFill(false);
                liveSnow.flushSculptUpdate();
            }
            // Returns true once refillSnow accepted the material, whichever path follows.
            return true;
        }
        return false;
    }

    /**
     * Converts a flat {@code SnowSculptedBlock} back to vanilla snow. Material below one block becomes
     * a vanilla snow layer; a full block becomes SNOW_BLOCK and any overflow is placed in the vanilla
     * column above. If the overflow cannot be placed, the conversion is rejected and the sculpted
     * block is kept.
     */
    public static boolean normalizeFlatSnowOwner(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            ShovelSculptedBlockEntity snow) {
        // Only an uncompressed SnowSculptedBlock with its block entity can be converted; anything
        // else returns false without changes.
        if (level == null || pos == null || state == null || snow == null
                || !(state.getBlock() instanceof SnowSculptedBlock)
                || snow.getMaxSnowCompression() > 1.0e-5f) {
            return false;
        }
        int material = snow.getSnowMaterialEighths();
        // No material removes the block; 1 to 7 eighths become a vanilla snow layer with exactly
        // that many layers.
        if (material <= 0) return level.removeBlock(pos, false);
        if (material < 8) {
            BlockState restored = Blocks.SNOW.defaultBlockState()
                    .setValue(SnowLayerBlock.LAYERS, material);
            return level.setBlock(pos, restored, Block.UPDATE_ALL);
        }

        int displayLayers = SnowSculptedBlock.snowLayers(state);
        // Overflow is material beyond one block, and unassignedInside is material beyond the
        // displayed layers. E.g. 11 eighths shown as 8 layers gives 3 and 3, but shown as 6 layers
        // gives 3 and 5. The check starts at pos, where 2 of those 5 fill the cell's own free
        // layers, so both cases test 3 eighths above.
        int overflow = material - 8;
        int unassignedInside = Math.max(0, material - displayLayers);
        if (overflow > 0 && !canPlaceInSnowColumn(level, pos, unassignedInside)) {
            // When the overflow has no room, a cell showing fewer than 8 layers is raised to 8 and
            // its block entity is told, but false is still returned and the sculpted block stays.
            if (displayLayers < 8) {
                BlockState packed = state.setValue(SnowLayerBlock.LAYERS, 8);
                if (level.setBlock(pos, packed, Block.UPDATE_ALL)
                        && level.getBlockEntity(pos) instanceof ShovelSculptedBlockEntity liveSnow) {
                    liveSnow.onSnowLayerStateChanged(false);
                    liveSnow.flushSculptUpdate();
                }
            }
            return false;
        }

        // The cell becomes SNOW_BLOCK before the overflow is placed, so a layer put directly above
        // it can pass its canSurvive check.
        if (!level.setBlock(
                pos,
                Blocks.SNOW_BLOCK.defaultBlockState(),
                Block.UPDATE_ALL)) {
            return false;
        }
        int placed = overflow > 0 ? addToVanillaColumn(level, pos.above(), overflow) : 0;
        if (placed < overflow) {
            // Drop any remainder that could not be placed rather than deleting it.
            dropSnowMass(level, Vec3.atCenterOf(pos.above()), overflow - placed, Vec3.ZERO);
        }
        return true;
    }

    /**
     * Adds snow to the vanilla column starting at {@code start} and returns the eighths placed.
     */
    private static int addToVanillaColumn(ServerLevel level, BlockPos start, int requested) {
        // Negative requests count as zero and write nothing.
        int remaining = Math.max(0, requested);
        int placed = 0;
        BlockPos.MutableBlockPos cursor = start.mutable();

        for (int scanned = 0; scanned < MAX_COLUMN_SCAN && remaining > 0; scanned++) {
            BlockState state = level.getBlockState(cursor);
            // Full blocks are stepped over; snow already in the column is never reduced.
            if (state.is(Blocks.SNOW_BLOCK)) {
                cursor.move(Direction.UP);
                continue;
            }
            if (state.is(Blocks.SNOW)) {
                int layers = SnowSculptedBlock.snowLayers(state);
                // A layer cell already at 8 is turned into SNOW_BLOCK without using any material,
                // then the walk moves up.
                if (layers >= 8) {
                    if (!level.setBlock(
                            cursor,
                            Blocks.SNOW_BLOCK.defaultBlockState(),
                            Block.UPDATE_ALL)) {
                        return placed;
                    }
                    cursor.move(Direction.UP);
                    continue;
                }

                // Example: 5 layers with 6 remaining adds 3, turns the cell into SNOW_BLOCK and
                // moves up with 3 left.
                int add = Math.min(remaining, 8 - layers);
                if (add <= 0) {
                    cursor.move(Direction.UP);
                    continue;
                }
                int total = layers + add;
                BlockState replacement = total >= 8
                        ? Blocks.SNOW_BLOCK.defaultBlockState()
                        : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, total);
                if (!level.setBlock(
                        cursor,
                        replacement,
                        Block.UPDATE_ALL)) {
                    return placed;
                }
                remaining -= add;
                placed += add;
                // The cursor moves up only when the cell is full; a cell left partial means
                // remaining is now 0, so the loop ends.
                if (total >= 8) {
                    cursor.move(Direction.UP);
                }
                continue;
            }
            // Sculpted snow or a block that cannot be replaced ends the walk, and the amount
            // placed so far is returned for the caller to handle.
            if (state.getBlock() instanceof SnowSculptedBlock || !canReplaceWithSnow(state)) {
                return placed;
            }

            int add = Math.min(remaining, 8);
            BlockState replacement = add >= 8
                    ? Blocks.SNOW_BLOCK.defaultBlockState()
                    : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, add);
            // New snow must be able to survive in the cell; a failed check or write returns what
            // has been placed so far.
            if (!replacement.canSurvive(level, cursor)
                    || !level.setBlock(
                            cursor,
                            replacement,
                            Block.UPDATE_ALL)) {
                return placed;
            }
            remaining -= add;
            placed += add;
            if (add >= 8) {
                cursor.move(Direction.UP);
            }
        }
        return placed;
    }

    /**
     * Checks, without changing anything, that the column starting at {@code start} can receive
     * the requested amount.
     */
    private static boolean canPlaceInSnowColumn(Level level, BlockPos start, int requested) {
        int remaining = Math.max(0, requested);
        // Records that a cell below the cursor is full, or is planned to be full. Planned cells
        // then skip canSurvive, since the snow beneath them is not written yet.
        boolean plannedFullSupport = false;
        BlockPos.MutableBlockPos cursor = start.mutable();

        for (int scanned = 0; scanned < MAX_COLUMN_SCAN && remaining > 0; scanned++) {
            BlockState state = level.getBlockState(cursor);
            if (state.is(Blocks.SNOW_BLOCK)) {
                plannedFullSupport = true;
                cursor.move(Direction.UP);
                continue;
            }
            if (state.is(Blocks.SNOW)) {
                int layers = SnowSculptedBlock.snowLayers(state);
                int capacity = 8 - layers;
                // Takes as much as this layer cell can still hold; if material is left, the cell
                // is planned as full and the walk moves up.
                int assigned = Math.min(remaining, Math.max(0, capacity));
                remaining -= assigned;
                if (remaining <= 0) return true;
                if (layers + assigned < 8) return false;
                plannedFullSupport = true;
                cursor.move(Direction.UP);
                continue;
            }

            // A flat sculpted snow cell in the column counts with its remaining layer capacity.
            if (state.getBlock() instanceof SnowSculptedBlock) {
                BlockEntity blockEntity = level.getBlockEntity(cursor);
                if (!(blockEntity instanceof ShovelSculptedBlockEntity snow)
                        // Compressed (non-flat) sculpted snow above the start cell blocks the column;
                        // callers pass a start cell that is flat or will be flat after the refill.
                        || scanned > 0 && snow.getMaxSnowCompression() > 1.0e-5f) {
                    return false;
                }
                // A flat sculpted cell counts with 8 minus its displayed layers, the same as a
                // vanilla layer.
                int layers = SnowSculptedBlock.snowLayers(state);
                int capacity = 8 - layers;
                int assigned = Math.min(remaining, Math.max(0, capacity));
                remaining -= assigned;
                if (remaining <= 0) return true;
                if (layers + assigned < 8) return false;
                plannedFullSupport = true;
                cursor.move(Direction.UP);
                continue;
            }
            if (!canReplaceWithSnow(state)) return false;

            // An empty or replaceable cell is planned to hold up to 8; e.g. 11 remaining plans a
            // SNOW_BLOCK here and 3 layers in the next cell.
            int place = Math.min(remaining, 8);
            BlockState candidate = place >= 8
                    ? Blocks.SNOW_BLOCK.defaultBlockState()
                    : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, place);
            // Survival is tested only when nothing full lies below in the plan.
            if (!plannedFullSupport && !candidate.canSurvive(level, cursor)) return false;
            remaining -= place;
            if (remaining <= 0) return true;
            if (place < 8) return false;
            plannedFullSupport = true;
            cursor.move(Direction.UP);
        }
        // Hitting the scan limit with material left reports failure.
        return remaining <= 0;
    }

    /**
     * Air and any block state that reports itself replaceable can be overwritten with snow.
     */
    private static boolean canReplaceWithSnow(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /** Removes one eighth of snow material at the given position and returns the amount removed. */
    public static int gatherOneEighth(ServerLevel level, BlockPos pos, float hitU, float hitV) {
        // Passes zero for both diagnostic ids.
        return gatherOneEighth(level, pos, hitU, hitV, 0L, 0L);
    }

    /**
     * Takes one eighth from whatever form of snow is at pos and returns the amount removed, or 0
     * when nothing changed. A SNOW_BLOCK becomes 7 layers, and a vanilla layer loses one layer and
     * is removed when it had only 1. Sculpted snow loses an eighth through its block entity and is
     * then removed, converted or synced.
     */
    public static int gatherOneEighth(
            ServerLevel level,
            BlockPos pos,
            float hitU,
            float hitV,
            long diagnosticSession,
            long diagnosticCorrelation) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.SNOW_BLOCK)) {
            // Flag 3 has the same value as Block.UPDATE_ALL, used elsewhere.
            return level.setBlock(
                    pos,
                    Blocks.SNOW.defaultBlockState().setValue(
                            SnowLayerBlock.LAYERS,
                            7),
                    3) ? 1 : 0;
        }
        if (state.is(Blocks.SNOW)) {
            int layers = SnowSculptedBlock.snowLayers(state);
            boolean changed = layers <= 1
                    ? level.removeBlock(pos, false)
                    : level.setBlock(
                            pos,
                            state.setValue(SnowLayerBlock.LAYERS, layers - 1),
                            Block.UPDATE_ALL);
            return changed ? 1 : 0;
        }
        if (!(state.getBlock() instanceof SnowSculptedBlock)) return 0;

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShovelSculptedBlockEntity snow) {
            if (snow.getSnowMaterialEighths() <= 0) return 0;
            // Reshape the surface only for partial or compressed snow, then remove one eighth of material.
            int layers = SnowSculptedBlock.snowLayers(state);
            boolean shapeChanged = false;
            if (layers < 8
                    || snow.getMaxSnowCompression() > 1.0e-5f) {
                shapeChanged = snow.applyHit(
                        Direction.UP,
                        hitU,
                        hitV,
                        GATHER_DEPTH,
                        GATHER_RADIUS,
                        false);
            }
            int removed = snow.removeSnowMaterialEighths(1, false);
            if (removed <= 0) return 0;
            // An empty cell is removed. A cell that was not reshaped but now holds less than it
            // shows, e.g. 8 layers holding 7 eighths, is handed to normalizeFlatSnowOwner, which
            // makes it a 7-layer vanilla cell if it is flat. A reshaped cell is synced with the
            // diagnostic ids.
            if (snow.getSnowMaterialEighths() <= 0) {
                level.removeBlock(pos, false);
            } else if (!shapeChanged
                    && layers > 1
                    && snow.getSnowMaterialEighths() < layers) {
                // Marked as changed first, so the removal is saved even if normalization returns
                // false and keeps the sculpted block.
                snow.setChanged();
                normalizeFlatSnowOwner(level, pos, state, snow);
            } else if (shapeChanged) {
                snow.flushSculptUpdate(diagnosticSession, diagnosticCorrelation);
            } else {
                snow.setChanged();
            }
            return removed;
        }
        return 0;
    }

    public static void dropSnowMass(ServerLevel level, Vec3 position, int materialEighths, Vec3 velocity) {
        // The eighths become a snowball count through SnowMaterialMath.snowballCountCeil; a count
        // of 0 or less spawns nothing.
        int remaining = SnowMaterialMath.snowballCountCeil(materialEighths);
        if (remaining <= 0) return;
        Vec3 safeVelocity = velocity == null ? Vec3.ZERO : velocity;
        // A new stack is built only to read the snowball's maximum stack size, which caps each
        // spawned stack.
        int maximumStack = new ItemStack(Items.SNOWBALL).getMaxStackSize();
        int stackIndex = 0;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(Items.SNOWBALL, Math.min(remaining, maximumStack));
            remaining -= stack.getCount();
            ItemEntity item = new ItemEntity(level, position.x, position.y, position.z, stack);
            // stackIndex is raised on this line, so the first stack gets angle 0 and an upward
            // push of 0.012, the second 0.024, and so on.
            double angle = stackIndex++ * 2.399963229728653;
            // A small golden-angle fan separates stacks spawned at the same position.
            Vec3 fan = new Vec3(Math.cos(angle) * 0.025, 0.012 * stackIndex, Math.sin(angle) * 0.025);
            Vec3 outputVelocity = safeVelocity.add(fan);
            item.setDeltaMovement(outputVelocity.x, outputVelocity.y, outputVelocity.z);
            level.addFreshEntity(item);
        }
    }
}
