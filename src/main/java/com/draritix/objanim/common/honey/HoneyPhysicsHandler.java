package com.draritix.objanim.common.honey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Handles player-honey interaction physics:
 * - Sinking when standing in honey
 * - Speed reduction
 * - Sticking when moving slowly
 */
@EventBusSubscriber(modid = "objanim")
public class HoneyPhysicsHandler {

    // Track player states in honey
    private static final Map<UUID, HoneyState> playerStates = new ConcurrentHashMap<>();

    // Physics constants
    private static final float SINK_SPEED = 0.015f;          // How fast player sinks per tick
    /**
     * At SINK_SPEED per still tick, depth reaches this cap after 40 ticks.
     */
    private static final float MAX_SINK_DEPTH = 0.6f;        // Maximum sink into honey
    private static final float STICK_DURATION_TICKS = 15f;   // How long players stay stuck
    private static final float UNSTICK_FORCE = 0.08f;        // Force needed to break free
    private static final float MOVEMENT_SLOWDOWN = 0.4f;     // Speed multiplier in honey (0.4 = 40% speed)

    public static class HoneyState {
        public BlockPos honeyPos;        // Which honey block
        public float sinkDepth = 0.0f;   // How deep player is in
        public int stickTicks = 0;       // How long remaining stuck
        public Vec3 lastPos;             // Last tracked position
        public boolean isStuck = false;
        public float wrapIntensity = 0.0f;
        public Vec3 playerOffset;        // Player's offset from honey center
        public int ticksInHoney = 0;

        public HoneyState(BlockPos pos, Vec3 playerPos) {
            // Stored as an immutable copy so a mutable BlockPos passed in cannot change later.
            this.honeyPos = pos.immutable();
            this.lastPos = playerPos;
            this.playerOffset = playerPos.subtract(Vec3.atCenterOf(pos));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        Level level = player.level();
        
        // Wobble decay only runs on the client path, once per local player tick. Honey physics
        // only runs on the server.
        if (level.isClientSide) {
            if (player.isLocalPlayer()) {
                HoneyWobbleManager.tick();
            }
            return;
        }

        UUID playerId = player.getUUID();
        Vec3 playerPos = player.position();
        BlockPos feetPos = player.blockPosition();
        
        // Check if player is in or touching honey
        BlockPos honeyPos = findHoneyContact(level, player);
        
        if (honeyPos != null) {
            // One state per player, created on first contact. It survives short exits until the
            // fade-out branch removes it.
            HoneyState state = playerStates.computeIfAbsent(playerId, 
                id -> new HoneyState(honeyPos, playerPos));
            
            // Update honey position if changed
            if (!state.honeyPos.equals(honeyPos)) {
                // Moving to a different block resets sink depth and tick count, so the 5-tick
                // delay before sticking starts over. Wrap and stuck status carry over.
                state.honeyPos = honeyPos.immutable();
                state.sinkDepth = 0;
                state.ticksInHoney = 0;
            }
            
            state.ticksInHoney++;
            state.playerOffset = playerPos.subtract(Vec3.atCenterOf(honeyPos));
            
            // Calculate how much player is moving
            Vec3 movement = playerPos.subtract(state.lastPos);
            // lastPos only updates while in honey. After a short exit, the first reading covers
            // the whole gap.
            float moveSpeed = (float) movement.horizontalDistance();
            
            // --- SINKING ---
            // Player sinks if standing still on the ground
            if (moveSpeed < 0.01f && player.onGround()) {
                // Example: 7 still ticks give a depth of 0.105, the first value past the 0.1
                // threshold below.
                state.sinkDepth = Math.min(MAX_SINK_DEPTH, state.sinkDepth + SINK_SPEED);
                
                // Apply downward force to simulate sinking
                if (state.sinkDepth > 0.1f) {
                    // The downward push grows with depth, reaching -0.012 per tick at the 0.6 cap.
                    Vec3 sinkForce = new Vec3(0, -state.sinkDepth * 0.02, 0);
                    player.setDeltaMovement(player.getDeltaMovement().add(sinkForce));
                    player.hurtMarked = true;
                }
            } else {
                // Recover from sinking when moving
                state.sinkDepth = Math.max(0, state.sinkDepth - SINK_SPEED * 0.5f);
            }
            
            // --- STICKING ---
            if (state.ticksInHoney > 5) {
                // Start sticking when moving slowly
                if (!state.isStuck && moveSpeed < 0.08f) {
                    // Once free, any tick below 0.08 sticks the player again right away.
                    state.isStuck = true;
                    state.stickTicks = (int) STICK_DURATION_TICKS;
                }
                
                if (state.isStuck) {
                    state.stickTicks--;
                    
                    // Reduce movement while stuck
                    Vec3 currentVel = player.getDeltaMovement();
                    // stickTicks counts down from 14 on the first stuck tick, giving 1 - (14/15) *
                    // 0.8 ≈ 0.25. Combined with the 0.4 slowdown, horizontal speed drops to about
                    // 10%. Grip eases back to 1.0 as the timer runs out.
                    float stickFactor = Math.max(0.1f, 1.0f - (state.stickTicks / STICK_DURATION_TICKS) * 0.8f);
                    player.setDeltaMovement(
                        currentVel.x * MOVEMENT_SLOWDOWN * stickFactor,
                        currentVel.y,
                        currentVel.z * MOVEMENT_SLOWDOWN * stickFactor
                    );
                    player.hurtMarked = true;
                    
                    // Break free if moving fast enough or timer expired
                    if (state.stickTicks <= 0 || moveSpeed > 0.16f) {
                        state.isStuck = false;
                    }
                }
            }
            
            // --- WOBBLE/WRAP EFFECT ---
            // Increase wrap intensity based on how deep in and how long
            float targetWrap = state.sinkDepth * 0.8f + (state.ticksInHoney / 100.0f) * 0.2f;
            // Moving average that shifts 10% toward the target each tick. Example: depth 0.6 gives
            // 0.48 plus 0.2 per 100 ticks in honey. The target passes 1.0 past 360 ticks, which is
            // why the cap follows.
            state.wrapIntensity = state.wrapIntensity * 0.9f + targetWrap * 0.1f;
            state.wrapIntensity = Math.min(1.0f, state.wrapIntensity);
            
            // Update wobble manager with player interaction
            HoneyWobbleManager.onPlayerInHoney(level, honeyPos, player, state);
            
            state.lastPos = playerPos;
            
        } else {
            // Player not in honey, fade out effects
            HoneyState state = playerStates.get(playerId);
            if (state != null) {
                // Example: wrap 1.0 drops below 0.01 after 29 ticks, and sink 0.6 after 19 ticks.
                // Only then is the state dropped, which also discards ticksInHoney and lastPos.
                state.sinkDepth *= 0.8f;
                state.wrapIntensity *= 0.85f;
                state.isStuck = false;
                
                if (state.sinkDepth < 0.01f && state.wrapIntensity < 0.01f) {
                    playerStates.remove(playerId);
                }
            }
        }
    }

    /**
     * Find honey block player is touching (at feet, below or beside)
     */
    private static BlockPos findHoneyContact(Level level, Player player) {
        // The first match wins: feet block, then the block below, then the eight side blocks at
        // feet level.
        BlockPos feetPos = player.blockPosition();
        
        // Check block at feet level
        if (level.getBlockState(feetPos).is(Blocks.HONEY_BLOCK)) {
            return feetPos;
        }
        
        // Check below feet (standing on honey)
        BlockPos below = feetPos.below();
        if (level.getBlockState(below).is(Blocks.HONEY_BLOCK)) {
            return below;
        }
        
        // Check adjacent blocks (walking into honey)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skips the feet column, which was already checked above.
                if (dx == 0 && dz == 0) continue;
                
                BlockPos adjacent = feetPos.offset(dx, 0, dz);
                if (level.getBlockState(adjacent).is(Blocks.HONEY_BLOCK)) {
                    // Check if player bounding box touches this block
                    if (playerTouchingBlock(player, adjacent)) {
                        return adjacent;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Check if player's bounding box is touching a block
     */
    private static boolean playerTouchingBlock(Player player, BlockPos pos) {
        // The 0.1 margin lets a player standing flush against a side face count as touching.
        var playerBox = player.getBoundingBox().inflate(0.1);
        return playerBox.intersects(
            pos.getX(), pos.getY(), pos.getZ(),
            pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1
        );
    }

    /**
     * Get the honey state for a player (for rendering/effects)
     */
    public static HoneyState getPlayerState(UUID playerId) {
        return playerStates.get(playerId);
    }

    /**
     * Get the honey state for a specific honey block
     */
    public static HoneyState getStateForHoney(BlockPos honeyPos) {
        // Linear scan over all players. If several players share a block, which state is returned
        // depends on map iteration order.
        for (HoneyState state : playerStates.values()) {
            if (state.honeyPos.equals(honeyPos)) {
                return state;
            }
        }
        return null;
    }
}
