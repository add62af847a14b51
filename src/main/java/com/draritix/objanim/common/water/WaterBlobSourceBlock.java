package com.draritix.objanim.common.water;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Source block that spawns water blobs.
 *
 * When active, spawns WaterBlobEntity entities that:
 * - Flow using boid-like behavior (cohesion, separation, alignment)
 * - Get pushed away by nearby living entities
 * - Follow terrain naturally
 * - Flow smoothly forward
 */
public class WaterBlobSourceBlock extends Block {
    
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final DirectionProperty FLOW_DIRECTION = DirectionProperty.create(
        "flow", Direction.Plane.HORIZONTAL
    );
    
    /**
     * Checked before each wave of 6, so up to 205 blobs can exist. At 6 per tick with a 40-tick
     * life, steady state would be 240, so the cap does engage.
     */
    private static final int MAX_BLOBS = 200;
    /**
     * One tick between waves, which is 120 blobs per second at 20 ticks per second.
     */
    private static final int SPAWN_INTERVAL = 1;
    private static final int BLOBS_PER_SPAWN = 6;
    private static final float MIN_SIZE = 0.28f;
    private static final float MAX_SIZE = 0.45f;
    
    // Spacing between blobs when spawning formation
    private static final float SPAWN_WIDTH = 0.9f;  // spread across entrance width
    
    public WaterBlobSourceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(ACTIVE, false)
            .setValue(FLOW_DIRECTION, Direction.NORTH));
    }
    
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE, FLOW_DIRECTION);
    }
    
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide) {
            boolean wasActive = state.getValue(ACTIVE);
            // Turning on records the player's facing as the flow and starts the tick loop. Turning
            // off only clears the flag, and the next scheduled tick then stops.
            if (!wasActive) {
                Direction flowDir = getFlowDirectionFromPlayer(player);
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos,
                    state.setValue(ACTIVE, true)
                        .setValue(FLOW_DIRECTION, flowDir),
                    Block.UPDATE_ALL);
                level.scheduleTick(pos, this, SPAWN_INTERVAL);
            } else {
                level.setBlock(pos, state.setValue(ACTIVE, false), Block.UPDATE_ALL);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    
    private Direction getFlowDirectionFromPlayer(Player player) {
        // Convert player facing to horizontal direction
        return player.getDirection();
    }

    @Override
    protected void tick(BlockState state, ServerLevel level,
            BlockPos pos, RandomSource random) {
        // Returning before rescheduling is what ends the spawn loop once the block is inactive.
        if (!state.getValue(ACTIVE)) return;

        // Count existing blobs in a wider area around the source
        AABB searchArea = new AABB(pos).inflate(15);
        List<WaterBlobEntity> existingBlobs = level.getEntitiesOfClass(
            WaterBlobEntity.class, searchArea
        );

        if (existingBlobs.size() < MAX_BLOBS) {
            Direction flowDir = state.getValue(FLOW_DIRECTION);
            spawnBlobWave(level, pos, flowDir, random);
        }

        // Keep ticking as long as the block is active
        level.scheduleTick(pos, this, SPAWN_INTERVAL);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos,
            BlockState oldState, boolean movedByPiston) {
        // Restarts the loop when the block is placed already active, since only an active state
        // reschedules itself.
        if (!level.isClientSide && state.getValue(ACTIVE)) {
            // Kick off the tick loop
            level.scheduleTick(pos, this, SPAWN_INTERVAL);
        }
    }

    /**
     * Spawn a wave of blobs in a loose formation.
     * Blobs spawn with randomized offsets perpendicular to flow direction
     * so they spread out like water from a hose.
     */
    private void spawnBlobWave(ServerLevel level,
            BlockPos sourcePos, Direction flowDir, RandomSource random) {

        // A unit axis vector. sideVec is that vector turned 90 degrees in the horizontal plane.
        Vec3 flowVec = new Vec3(flowDir.getStepX(), 0, flowDir.getStepZ());
        // Perpendicular to the flow direction
        Vec3 sideVec = new Vec3(-flowVec.z, 0, flowVec.x);

        // Center of spawn point
        double centerX = sourcePos.getX() + 0.5;
        // 1.05 above the block's base, which is just above its top face.
        double centerY = sourcePos.getY() + 1.05; // just above the source block
        double centerZ = sourcePos.getZ() + 0.5;

        for (int i = 0; i < BLOBS_PER_SPAWN; i++) {
            // Random size within range
            float size = MIN_SIZE + random.nextFloat() * (MAX_SIZE - MIN_SIZE);

            // Random forward offset (small, just ahead of source)
            double forwardOffset = random.nextDouble() * 0.25;

            // Lateral spread — blobs fan out like water from a hose
            double sideOffset = (random.nextDouble() - 0.5) * SPAWN_WIDTH;

            // Slight vertical variance
            double yOffset = random.nextDouble() * 0.08;

            double spawnX = centerX + flowVec.x * forwardOffset + sideVec.x * sideOffset;
            double spawnY = centerY + yOffset;
            double spawnZ = centerZ + flowVec.z * forwardOffset + sideVec.z * sideOffset;

            // Slight initial speed variation
            float initialSpeed = 0.06f + random.nextFloat() * 0.04f;

            WaterBlobEntity blob = new WaterBlobEntity(level, spawnX, spawnY, spawnZ, size);
            // Velocity is set from the exact flow before any variation, so only the blob's later
            // steering uses the varied direction.
            blob.initializeFlow(flowVec, initialSpeed);

            // Slight direction variance per blob
            if (random.nextFloat() < 0.3f) {
                // A side component of up to ±0.1 before normalizing turns the direction by at most
                // about 5.7 degrees.
                Vec3 variedDir = flowVec.add(
                    sideVec.scale((random.nextDouble() - 0.5) * 0.2)
                ).normalize();
                blob.setFlowDirection(variedDir);
            }

            level.addFreshEntity(blob);
        }
    }
}
