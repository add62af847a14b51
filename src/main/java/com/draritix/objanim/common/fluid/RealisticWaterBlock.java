package com.draritix.objanim.common.fluid;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Dynamic water block with 16-level water simulation.
 * Uses BlockState properties for water levels (0-15).
 * Uses a block shape whose height follows the water level.
 */
public class RealisticWaterBlock extends Block implements EntityBlock {

    // Water level property (0-15 for dynamic waterlogging)
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 15);

    // Voxel shapes for different water levels
    private static final VoxelShape[] SHAPES = new VoxelShape[16];

    static {
        for (int i = 0; i < 16; i++) {
            // Height based on water level (1/16 to 1 block tall)
            double height = (i + 1) / 16.0;
            // Block.box takes pixel units; level i gives a height of i + 1 pixels, so level 0 is
            // 1/16 block and level 15 is a full block.
            SHAPES[i] = Block.box(0, 0, 0, 16, height * 16, 16);
        }
    }

    public RealisticWaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start full.
        this.registerDefaultState(this.stateDefinition.any().setValue(WATER_LEVEL, 15));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATER_LEVEL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int waterLevel = state.getValue(WATER_LEVEL);
        return SHAPES[waterLevel];
    }

    /**
     * Entities move through freely; only the outline shape follows the level.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Allow entities to pass through water (swimming handled by fluid)
        return Shapes.empty();
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int waterLevel = state.getValue(WATER_LEVEL);

        // Full level is a source, lower levels are flowing water
        if (waterLevel >= 15) {
            return Fluids.WATER.getSource(false);
        } else {
            // Map 0-14 to 1-7 flowing levels
            int amount = Math.max(1, Math.min(7, (int)Math.ceil((waterLevel + 1) * 7.0 / 16.0)));
            return Fluids.WATER.getFlowing(amount, false);
        }
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);

        // Server side only; the tick scheduled 5 game ticks later starts the self-rescheduling
        // tick loop.
        if (!level.isClientSide) {
            // Register with fluid simulator
            HybridFluidSimulator simulator = HybridFluidSimulator.getInstance();
            simulator.start();
            // Registered before addWater, which ignores positions in unregistered chunks.
            simulator.registerChunk(pos.getX() >> 4, pos.getZ() >> 4);

            // Set initial water level in simulator
            int waterLevel = state.getValue(WATER_LEVEL);
            // Block level L counts as (L + 1) / 16 of a block, e.g. 15 gives 1.0.
            simulator.addWater(pos, (waterLevel + 1) / 16.0f);

            // Schedule next tick check
            level.scheduleTick(pos, this, 5);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block is replaced by another block; a WATER_LEVEL change alone keeps
        // the simulator entry.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            // Remove from simulator
            HybridFluidSimulator simulator = HybridFluidSimulator.getInstance();
            // Removes a full block's worth whatever the level was.
            simulator.removeWater(pos, 1.0f);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int currentLevel = state.getValue(WATER_LEVEL);
        float waterAmount = (currentLevel + 1) / 16.0f;

        // Top up the simulator if it holds much less water than this block
        HybridFluidSimulator simulator = HybridFluidSimulator.getInstance();
        float simLevel = simulator.getWaterLevel(pos);

        // Refills only when the simulator holds under half of this block's share; e.g. level 7
        // (0.5) is topped back up to 0.5 once it drops below 0.25.
        if (simLevel < waterAmount * 0.5f) {
            simulator.addWater(pos, waterAmount - simLevel);
        }

        trySpread(level, pos, waterAmount);

        // Schedule next tick
        level.scheduleTick(pos, this, 5);
    }

    private void trySpread(ServerLevel level, BlockPos pos, float waterLevel) {
        // Level 0 (0.0625) never spreads; level 1 (0.125) and above do.
        if (waterLevel < 0.1f) return;

        HybridFluidSimulator simulator = HybridFluidSimulator.getInstance();
        Vec3 velocity = simulator.getWaterVelocity(pos);

        // Check adjacent spots
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighborPos = pos.relative(dir);
            BlockState neighborState = level.getBlockState(neighborPos);

            // Calculate directional velocity bias
            double velInDir = 0;
            // North is -z and west is -x, so each case takes the velocity component pointing
            // toward that neighbor.
            switch(dir) {
                case NORTH: velInDir = -velocity.z; break;
                case SOUTH: velInDir = velocity.z; break;
                case WEST:  velInDir = -velocity.x; break;
                case EAST:  velInDir = velocity.x; break;
            }

            // Sideways spread only follows the simulated flow, so still water does not spread
            // horizontally; level 1.0 moving at 0.5 transfers 0.05.
            if (velInDir > 0.01 && canSpreadTo(level, neighborPos, neighborState)) {
                // Determine amount to transfer
                float transferAmount = (float)(waterLevel * velInDir * 0.1); // Dampen transfer

                // Add to simulator
                simulator.addWater(neighborPos, transferAmount);
                simulator.removeWater(pos, transferAmount);

                // Create block if air
                if (neighborState.isAir()) {
                    // A new sideways block starts at the lowest level; flag 3 notifies neighbors
                    // and sends the change to clients.
                    level.setBlock(neighborPos, this.defaultBlockState().setValue(WATER_LEVEL, 0), Block.UPDATE_ALL);
                }
            }
        }

        // Check flow down
        BlockPos belowPos = pos.below();
        BlockState belowState = level.getBlockState(belowPos);
        // Downward flow does not depend on velocity and moves at most 0.5 per tick.
        if (canSpreadTo(level, belowPos, belowState)) {
            float transferAmount = Math.min(waterLevel, 0.5f); // Move at most half a block

            simulator.removeWater(pos, transferAmount);

            // A new block below starts at the level matching the transferred amount.
            if (belowState.isAir()) {
                // onPlace adds the new block's level to the simulator
                int newLevel = Math.max(0, Math.min(15, Math.round(transferAmount * 16.0f) - 1));
                level.setBlock(belowPos, this.defaultBlockState().setValue(WATER_LEVEL, newLevel), Block.UPDATE_ALL);
            } else {
                simulator.addWater(belowPos, transferAmount);
            }
        }
    }

    /**
     * Accepts air, this block, and any non-solid state.
     */
    private boolean canSpreadTo(Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) return true;
        if (state.is(this)) return true; // Already water
        // Water cannot spread into solid blocks
        return !state.isSolid();
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide) {
            // Get velocity from fluid simulator
            HybridFluidSimulator simulator = HybridFluidSimulator.getInstance();
            Vec3 velocity = simulator.getWaterVelocity(pos);

            // Push entity along the flow
            double pushStrength = 0.05;
            // Each call adds 5% of the simulated flow velocity to the entity's motion, on the
            // server only.
            Vec3 push = velocity.scale(pushStrength);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
        }

        if (level.isClientSide) {
            Vec3 entityVel = entity.getDeltaMovement();
            if (entityVel.lengthSqr() > 0.1) {
                // Splash particles are not spawned here
            }
        }
    }

    /**
     * Neighbor changes never alter this block's state; the input state is returned as is.
     */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (!level.isClientSide()) {
            HybridFluidSimulator.getInstance();
            if (neighborState.isSolid()) {
                // Mark the solid neighbor in the chunk containing it
                 FluidChunk chunk = getChunk(neighborPos);
                 if (chunk != null) {
                     chunk.setSolid(neighborPos);
                 }
            }
        }
        return state;
    }

    private FluidChunk getChunk(BlockPos pos) {
        // The simulator exposes no chunk accessor, so no chunk is returned
        return null;
    }

    // Helper to get water level as float
    public static float getWaterLevelFloat(BlockState state) {
        // States of other blocks read as 0.
        if (state.hasProperty(WATER_LEVEL)) {
            return (state.getValue(WATER_LEVEL) + 1) / 16.0f;
        }
        return 0;
    }

    // Check if the state is a realistic water block
    public static boolean hasWater(BlockState state) {
        return state.getBlock() instanceof RealisticWaterBlock;
    }

    // --- EntityBlock Implementation ---

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RealisticWaterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only for the realistic water block entity type; other types get none.
        return type == ModRegistries.REALISTIC_WATER_BE.get() ? (lvl, pos, st, be) -> RealisticWaterBlockEntity.tick(lvl, pos, st, (RealisticWaterBlockEntity) be) : null;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so the block entity renderer draws the
        // water.
        return RenderShape.ENTITYBLOCK_ANIMATED; // Use animated to allow BER render
    }
}
