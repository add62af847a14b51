package com.draritix.objanim.common.slime;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Handles player collision with slime blocks:
 * - Isolated slimes (no slime neighbors): Kick them to roll
 * - Interconnected slimes: Apply wobble effect
 */
@EventBusSubscriber(modid = "objanim")
public class SlimeCollisionHandler {

    // Track recently kicked blocks to prevent re-kicking
    private static final Map<BlockPos, Long> recentlyKicked = new HashMap<>();
    /**
     * Cooldowns use wall-clock milliseconds, not ticks. They are keyed by block position alone, in
     * a static map shared by every level and player.
     */
    private static final long KICK_COOLDOWN_MS = 500; // Half second cooldown
    /**
     * Measured in blocks per tick.
     */
    private static final float MIN_HORIZONTAL_SPEED = 0.03f; // Minimum speed to trigger kick
    private static final float MIN_FALL_DISTANCE = 0.5f; // Minimum fall for landing dent
    
    /**
     * Runs after each player tick on both sides. The client only ticks the wobble manager. The
     * server prunes cooldowns, checks nearby slimes for kicks or wobbles, and checks for a landing
     * dent.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        Level level = player.level();
        
        if (level.isClientSide) {
            // Client: only tick wobble manager for visuals, once per tick via the local player
            if (player.isLocalPlayer()) {
                SlimeWobbleManager.tick();
            }
            return;
        }
        
        // Server: full movement detection
        long now = System.currentTimeMillis();
        // Pruned on every server player tick, so the map holds only blocks kicked in the last half
        // second.
        recentlyKicked.entrySet().removeIf(e -> now - e.getValue() > KICK_COOLDOWN_MS);
        
        Vec3 velocity = player.getDeltaMovement();
        float horizSpeed = (float) velocity.horizontalDistance();
        boolean isFalling = velocity.y < -0.2;
        float fallDistance = player.fallDistance;
        Vec3 playerPos = player.position();
        
        // Horizontal movement direction
        Vec3 moveDir = velocity.horizontalDistance() > 0.01 
            ? new Vec3(velocity.x, 0, velocity.z).normalize() 
            : Vec3.ZERO;
        
        // === CHECK ALL ADJACENT BLOCKS FOR PROXIMITY KICK ===
        checkAdjacentSlimes(level, player, velocity, horizSpeed);
        
        // === LANDING DENT (on top of slimes) ===
        if (isFalling && fallDistance >= MIN_FALL_DISTANCE) {
            BlockPos belowPos = player.blockPosition().below();
            // Only on the last tick before contact: the remaining gap is covered by this tick's drop
            double gapAbove = playerPos.y - (belowPos.getY() + 1);
            if (level.getBlockState(belowPos).is(Blocks.SLIME_BLOCK) && gapAbove < -velocity.y) {
                triggerDentEffect(level, belowPos, player, fallDistance);
            }
        }
    }
    
    /**
     * Check all adjacent blocks around the player for slimes to kick.
     * Triggers kick when player is actually touching/against the slime hitbox.
     */
    private static void checkAdjacentSlimes(Level level, Player player, Vec3 velocity, float horizSpeed) {
        // Scans 3×3 columns at feet and head level, 18 cells in all. Distances are horizontal
        // only, measured from a point 0.9 above the feet to each block centre.
        BlockPos playerBlockPos = player.blockPosition();
        Vec3 playerCenter = player.position().add(0, 0.9, 0); // Player center height
        
        // Check blocks at player's feet level and one above (covers slime positions)
        for (int yOffset = 0; yOffset <= 1; yOffset++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos checkPos = playerBlockPos.offset(dx, yOffset, dz);
                    
                    if (level.getBlockState(checkPos).is(Blocks.SLIME_BLOCK)) {
                        // Check if player is actually touching the slime by comparing distance
                        Vec3 blockCenter = Vec3.atCenterOf(checkPos);
                        Vec3 toBlock = blockCenter.subtract(playerCenter);
                        double horizontalDist = new Vec3(toBlock.x, 0, toBlock.z).length();
                        
                        // Touching if within ~1.0 blocks horizontally (slightly more than 0.8 for diagonal)
                        // and the player is moving towards it or it's very close
                        if (horizontalDist < 1.1) {
                            Vec3 moveDir = new Vec3(velocity.x, 0, velocity.z);
                            Vec3 toBlockHoriz = new Vec3(toBlock.x, 0, toBlock.z).normalize();
                            // Any positive component toward the block counts, however slow the
                            // player is.
                            boolean movingTowards = moveDir.dot(toBlockHoriz) > 0;
                            // A player flush against a face is 0.8 from the block centre (0.5 plus
                            // half of a 0.6-wide hitbox), so 0.85 catches a standing player. The
                            // 1.1 limit also takes in near diagonals when the player moves toward
                            // them.
                            boolean isTouching = horizontalDist < 0.85; // Very close = touching
                            
                            if (movingTowards || isTouching) {
                                checkSlimeAt(level, player, checkPos, velocity, horizSpeed, toBlockHoriz);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns early if the block is gone or still cooling down. Isolated slimes are kicked and
     * start a cooldown; connected ones wobble on every call with no cooldown.
     */
    private static void checkSlimeAt(Level level, Player player, BlockPos pos, Vec3 velocity, float horizSpeed, Vec3 toBlockDir) {
        if (!level.getBlockState(pos).is(Blocks.SLIME_BLOCK)) {
            return;
        }
        
        // Check cooldown
        long now = System.currentTimeMillis();
        Long lastKick = recentlyKicked.get(pos);
        if (lastKick != null && now - lastKick < KICK_COOLDOWN_MS) {
            return;
        }
        
        // Check if slime is isolated (no slime neighbors)
        if (isIsolatedSlime(level, pos)) {
            // Isolated slime - kick it!
            
            // If player has no velocity, apply a small artificial push in toBlock direction
            // This allows kicking when standing still and turning
            Vec3 kickDir = velocity;
            // Below 0.03 blocks per tick, the player's velocity is replaced by 0.3 toward the
            // block. This also keeps kickSlime from taking its 0.01 fallback.
            if (horizSpeed < MIN_HORIZONTAL_SPEED) {
                // Apply small force in direction of the block when player barely moves
                kickDir = toBlockDir.scale(0.3); // Artificial 0.3 speed toward block
            }
            
            // The cooldown key is stored with immutable(), so a later change to pos cannot alter a
            // key already in the map.
            kickSlime(level, pos, player, kickDir);
            // Mark as recently kicked
            recentlyKicked.put(pos.immutable(), now);
        } else {
            // Interconnected slime - wobble
            triggerWobbleEffect(level, pos, player, velocity);
        }
    }
    
    /**
     * Check if a slime block at pos has no slime block neighbors (6 directions)
     */
    private static boolean isIsolatedSlime(Level level, BlockPos pos) {
        // Checks all six faces, including above and below, so a stacked slime counts as connected.
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.relative(dir);
            if (level.getBlockState(neighbor).is(Blocks.SLIME_BLOCK)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Kick an isolated slime block - spawn a rolling entity
     */
    private static void kickSlime(Level level, BlockPos pos, Player player, Vec3 velocity) {
        // The block is cleared before the entity spawns, because the entity's full-block box sits
        // in that same cell.
        if (level instanceof ServerLevel serverLevel) {
            // Remove the slime block
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            
            // Calculate kick direction: away from player, or based on player velocity if moving
            Vec3 kickDir = new Vec3(velocity.x, 0, velocity.z);
            // Fallback when the vector passed in has almost no horizontal part: kick away from the
            // player's feet position.
            if (kickDir.horizontalDistance() < 0.01) {
                // Player not moving much - kick away from player
                Vec3 toBlock = Vec3.atCenterOf(pos).subtract(player.position());
                kickDir = new Vec3(toBlock.x, 0, toBlock.z);
            }
            kickDir = kickDir.normalize();
            
            // Spawn the kicked slime entity
            KickedSlimeEntity kicked = new KickedSlimeEntity(level, pos, kickDir);
            serverLevel.addFreshEntity(kicked);
            
            // Add small recoil to player, opposite to the kick direction, with a slight lift
            player.push(-kickDir.x * 0.10, 0.05, -kickDir.z * 0.10);
        }
    }
    
    /**
     * Trigger wobble effect on interconnected slime
     */
    private static void triggerWobbleEffect(Level level, BlockPos pos, Player player, Vec3 velocity) {
        // Calculate collision normal (from player to block center)
        Vec3 playerCenter = player.position().add(0, 0.5, 0);
        Vec3 blockCenter = Vec3.atCenterOf(pos);
        // The centre here is 0.5 above the feet, not the 0.9 used for detection. The normal is
        // fully 3D, so it tilts with any height difference.
        Vec3 collisionNormal = blockCenter.subtract(playerCenter).normalize();
        
        SlimeWobbleManager.onPlayerCollision(level, pos, player, collisionNormal);
    }
    
    /**
     * Trigger landing dent effect (player landing on top of slime)
     */
    private static void triggerDentEffect(Level level, BlockPos pos, Player player, float fallDistance) {
        SlimeWobbleManager.onPlayerLandOnTop(level, pos, player, fallDistance);
    }
}
