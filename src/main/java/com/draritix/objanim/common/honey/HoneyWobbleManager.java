package com.draritix.objanim.common.honey;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Manages honey visual effects based on player interaction.
 * Tracks wobble, sink, stretch and wrap state per honey block.
 */
public class HoneyWobbleManager {
    
    // Track active honey wobble states
    private static final Map<BlockPos, HoneyWobbleState> wobbleStates = new ConcurrentHashMap<>();
    
    public static class HoneyWobbleState {
        // Wobble physics
        public float wobbleIntensity = 0.0f;      // Current wobble amount
        public float wobblePhase = 0.0f;          // Wobble animation phase
        public float wrapIntensity = 0.0f;        // How much honey wraps around player
        public Vec3 wrapCenter = Vec3.ZERO;       // Where the wrap is centered
        
        // Physics state
        public float sinkDepth = 0.0f;            // How deep player has sunk
        public float stretchX = 0.0f;             // Horizontal stretch
        public float stretchZ = 0.0f;             
        
        // Flow state
        public float flowSpeed = 0.0f;            // Viscous flow animation
        public int ticksActive = 0;
        public long lastUpdateTick = 0;
        
        // Decay constants
        private static final float WOBBLE_DECAY = 0.92f;
        private static final float WRAP_DECAY = 0.95f;
    }
    
    /**
     * Called every tick to update honey wobble states
     */
    public static void tick() {
        // Removing through the iterator while iterating is allowed on a ConcurrentHashMap.
        Iterator<Map.Entry<BlockPos, HoneyWobbleState>> it = wobbleStates.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<BlockPos, HoneyWobbleState> entry = it.next();
            HoneyWobbleState state = entry.getValue();
            
            // Update wobble phase
            state.wobblePhase += 0.15f + state.wobbleIntensity * 0.1f;
            // ticksActive is never reset by the player hooks, so it counts ticks since the state
            // was created.
            state.ticksActive++;
            
            // Decay effects over time
            state.wobbleIntensity *= HoneyWobbleState.WOBBLE_DECAY;
            
            // Wrap decays after the state has been active for a while
            if (state.wrapIntensity > 0 && state.ticksActive > 10) {
                // A new state holds its wrap for its first 10 ticks, then it shrinks 5% per tick.
                state.wrapIntensity *= HoneyWobbleState.WRAP_DECAY;
            }
            
            // Sink slowly recovers
            state.sinkDepth *= 0.97f;
            
            // Stretch recovers
            state.stretchX *= 0.95f;
            // Stretch plays no part in removal. Flow eases toward 1.0, since f * 0.98 + 0.02 has
            // 1.0 as its fixed point.
            state.stretchZ *= 0.95f;
            
            // Flow animation continues
            state.flowSpeed = state.flowSpeed * 0.98f + 0.02f;
            
            // Remove inactive states
            if (state.wobbleIntensity < 0.001f && 
                state.wrapIntensity < 0.001f && 
                state.sinkDepth < 0.001f &&
                state.ticksActive > 100) {
                // A state always lives at least 101 ticks, even if every effect has faded.
                it.remove();
            }
        }
    }
    
    /**
     * Called when player enters or is in honey - starts wrap effect
     */
    public static void onPlayerInHoney(Level level, BlockPos pos, Player player, 
            HoneyPhysicsHandler.HoneyState playerState) {
        
        // Keys are immutable copies, so a mutable position cannot shift an entry; lookups match by
        // coordinates.
        HoneyWobbleState wobbleState = wobbleStates.computeIfAbsent(
            pos.immutable(), k -> new HoneyWobbleState());
        
        // Update wrap based on player interaction
        Vec3 honeyCenter = Vec3.atCenterOf(pos);
        // Offset from the block center to half a block above the player's feet.
        wobbleState.wrapCenter = player.position().add(0, 0.5, 0).subtract(honeyCenter);
        
        // Take the player's wrap intensity if it is stronger
        wobbleState.wrapIntensity = Math.max(wobbleState.wrapIntensity, playerState.wrapIntensity);
        
        // Increase sink depth visual
        wobbleState.sinkDepth = Math.max(wobbleState.sinkDepth, playerState.sinkDepth);
        
        // Wobble based on player movement
        Vec3 playerVel = player.getDeltaMovement();
        // Moving average: keeps 80% of the old stretch and adds half the current velocity on that
        // axis.
        wobbleState.stretchX = (float)(wobbleState.stretchX * 0.8 + playerVel.x * 0.5);
        wobbleState.stretchZ = (float)(wobbleState.stretchZ * 0.8 + playerVel.z * 0.5);
        
        float speed = (float) playerVel.horizontalDistance();
        if (speed > 0.01f) {
            // Example: speed 0.2 adds 0.06 per tick, capped at 0.5. Near-still players (0.01 or
            // less) add nothing.
            wobbleState.wobbleIntensity = Math.min(0.5f, wobbleState.wobbleIntensity + speed * 0.3f);
        }
        
        // Flow continues while player interacts
        wobbleState.flowSpeed = Math.min(1.0f, wobbleState.flowSpeed + 0.05f);
        wobbleState.lastUpdateTick = level.getGameTime();
    }
    
    /**
     * Called when player collides with honey side - creates splash/bulge
     */
    public static void onPlayerCollision(Level level, BlockPos pos, Player player, 
            Vec3 collisionNormal) {
        
        // A collision always leaves wrap at 0.2 or more and adds 0.1 of stretch per unit of
        // normal.
        HoneyWobbleState wobbleState = wobbleStates.computeIfAbsent(
            pos.immutable(), k -> new HoneyWobbleState());
        
        // Create splash effect on collision
        wobbleState.wobbleIntensity = Math.min(0.6f, wobbleState.wobbleIntensity + 0.15f);
        
        // Stretch along the collision normal
        wobbleState.stretchX += (float)collisionNormal.x * 0.1f;
        wobbleState.stretchZ += (float)collisionNormal.z * 0.1f;
        
        // Increase wrap as if honey is engulfing the object
        Vec3 honeyCenter = Vec3.atCenterOf(pos);
        wobbleState.wrapCenter = player.position().add(0, 0.5, 0).subtract(honeyCenter);
        wobbleState.wrapIntensity = Math.max(wobbleState.wrapIntensity, 0.2f);
    }
    
    /**
     * Called when player lands on top of honey - stronger wrap effect
     */
    public static void onPlayerLandOnTop(Level level, BlockPos pos, Player player, 
            float fallDistance) {
        
        HoneyWobbleState wobbleState = wobbleStates.computeIfAbsent(
            pos.immutable(), k -> new HoneyWobbleState());
        
        // Strong splash from jump
        float impact = Math.min(1.0f, fallDistance * 0.2f);
        // Example: a 2-block fall gives impact 0.4, so wobble +0.16, sink +0.12 (capped at 0.7),
        // and wrap at least 0.2. Falls of 5 blocks or more give full impact.
        wobbleState.wobbleIntensity = Math.min(0.8f, wobbleState.wobbleIntensity + impact * 0.4f);
        
        // Deepen the sink from the impact
        wobbleState.sinkDepth = Math.min(0.7f, wobbleState.sinkDepth + impact * 0.3f);
        
        // Center the wrap on the player
        Vec3 honeyCenter = Vec3.atCenterOf(pos);
        // Centered on the player's feet, unlike the other hooks which add 0.5 height.
        wobbleState.wrapCenter = player.position().subtract(honeyCenter);
        wobbleState.wrapIntensity = Math.max(wobbleState.wrapIntensity, impact * 0.5f);
    }
    
    /**
     * Get current wobble state for rendering
     */
    public static HoneyWobbleState getWobbleState(BlockPos pos) {
        // Returns null when no state exists or it has already been removed by tick().
        return wobbleStates.get(pos);
    }
    
    /**
     * Clear all wobble states
     */
    public static void clear() {
        wobbleStates.clear();
    }
}
