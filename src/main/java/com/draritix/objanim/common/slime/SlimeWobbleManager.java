package com.draritix.objanim.common.slime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Manages wobble/jiggle effects for slime blocks when they are hit or touched.
 *
 * SHIELD PREVENTION: Slimes form natural shields when touching each other.
 * - Multiple adjacent slimes: still connected, no independent physics
 * - Isolated slime: can be kicked like an independent object
 */
public class SlimeWobbleManager {

    // Per-block wobble state
    private static final Map<BlockPos, WobbleState> WOBBLE_STATES = new ConcurrentHashMap<>();

    // Wobble physics constants
    private static final float WOBBLE_DECAY = 0.94f;        // Per-tick wobble decay factor
    private static final float WOBBLE_FREQUENCY = 0.35f;    // Speed of wobble oscillation
    private static final float MAX_WOBBLE = 0.25f;          // Maximum wobble amplitude
    private static final float MAX_DENT = 0.45f;            // Maximum dent depth
    private static final float DENT_DECAY = 0.88f;          // How fast dent recovers

    /**
     * Measured against horizontal speed only, in blocks per tick as returned by getDeltaMovement.
     */
    private static final float KICK_THRESHOLD = 0.3f;       // Minimum velocity to kick block

    private static final int WOBBLE_DURATION = 60;          // Wobble duration in ticks

    /**
     * State tracking for a single slime block's wobble effect.
     */
    public static class WobbleState {
        public float intensity = 0.0f;      // Current wobble intensity
        public float phase = 0.0f;          // Oscillation phase
        public float dentY = 0.0f;          // Vertical dent amount (positive = pressed in)
        public int ticksRemaining = 0;      // Ticks left for wobble effect
        public Vec3 impactDir = Vec3.ZERO;  // Direction of impact for localized wobble

        public boolean isActive() {
            return ticksRemaining > 0 || intensity > 0.01f || dentY > 0.01f;
        }
    }

    /**
     * Gets or creates wobble state for a slime block position.
     */
    public static WobbleState getWobbleState(BlockPos pos) {
        // The key is made immutable because a mutable BlockPos used as a map key could change
        // after insertion and its entry could no longer be found.
        return WOBBLE_STATES.computeIfAbsent(pos.immutable(), k -> new WobbleState());
    }

    /**
     * Checks if a slime block has active wobble.
     */
    public static boolean hasWobble(BlockPos pos) {
        // Uses get rather than getWobbleState, so a query never creates an entry for an untouched
        // block.
        WobbleState state = WOBBLE_STATES.get(pos);
        return state != null && state.isActive();
    }

    /**
     * Called when a player touches a slime block.
     * Returns true if the slime can be kicked (isolated slime hit fast enough).
     */
    public static boolean onPlayerCollision(Level level, BlockPos pos, Player player, Vec3 collisionNormal) {
        if (!isSlimeBlock(level, pos)) {
            return false;
        }

        Vec3 playerVel = player.getDeltaMovement();
        float speed = (float) playerVel.horizontalDistance();

        // Check if this is an isolated slime block (not touching other slimes)
        boolean canKick = isIsolatedSlime(level, pos) && speed > KICK_THRESHOLD;

        // Apply wobble
        WobbleState state = getWobbleState(pos);
        // Intensity is clamped to 1; for example, a speed of 0.3 adds 0.6.
        state.intensity = Math.min(1.0f, state.intensity + speed * 2.0f);
        state.ticksRemaining = WOBBLE_DURATION;
        state.impactDir = collisionNormal.scale(-1);

        return canKick;
    }

    /**
     * Called when player lands on a slime block.
     * Creates a visual dent only; the player is not launched here.
     */
    public static void onPlayerLandOnTop(Level level, BlockPos pos, Player player, float fallDistance) {
        if (!isSlimeBlock(level, pos)) {
            return;
        }

        WobbleState state = getWobbleState(pos);

        // Dent depth based on fall distance
        float dentAmount = Math.min(MAX_DENT, fallDistance * 0.12f);
        // Keeps the deeper dent, so a light landing never makes an existing dent shallower. For
        // example, a fall distance of 2 gives 0.24, and the 0.45 cap is reached from about 3.75.
        state.dentY = Math.max(state.dentY, dentAmount);
        state.intensity = Math.min(1.0f, state.intensity + fallDistance * 0.15f);
        state.ticksRemaining = WOBBLE_DURATION;
        state.impactDir = new Vec3(0, -1, 0);
        // Restarts the oscillation, so every landing begins from the same point of the sine wave.
        state.phase = 0;
    }

    /**
     * Updates all active wobble states and removes inactive ones.
     */
    public static void tick() {
        // Phase only advances while ticks remain, but intensity and dent keep decaying afterwards.
        // An intensity of 1 falls to about 0.024 after 60 ticks (0.94^60) and passes 0.01 after
        // about 75, so an entry usually outlives WOBBLE_DURATION.
        WOBBLE_STATES.entrySet().removeIf(entry -> {
            WobbleState state = entry.getValue();

            if (state.ticksRemaining > 0) {
                state.ticksRemaining--;
                state.phase += WOBBLE_FREQUENCY;
            }

            // Decay wobble and dent
            state.intensity *= WOBBLE_DECAY;
            state.dentY *= DENT_DECAY;

            return !state.isActive();
        });
    }

    /**
     * Checks if a position contains a slime block.
     */
    public static boolean isSlimeBlock(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.SLIME_BLOCK);
    }

    /**
     * Checks if a slime block is isolated (no adjacent slime blocks).
     * Isolated slimes can be kicked. Connected slimes form one shield.
     */
    public static boolean isIsolatedSlime(Level level, BlockPos pos) {
        // Direction.values() covers all six faces, so a slime block directly above or below also
        // counts as connected.
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.relative(dir);
            if (level.getBlockState(neighbor).is(Blocks.SLIME_BLOCK)) {
                return false; // Connected to other slime = part of shield
            }
        }
        return true; // Completely isolated slime
    }

    /**
     * Counts adjacent slime blocks.
     */
    public static int countAdjacentSlimes(Level level, BlockPos pos) {
        int count = 0;
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.relative(dir);
            if (level.getBlockState(neighbor).is(Blocks.SLIME_BLOCK)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears all wobble states.
     */
    public static void clear() {
        WOBBLE_STATES.clear();
    }

    /**
     * Gets all tracked wobble states.
     */
    public static Map<BlockPos, WobbleState> getActiveStates() {
        // Returns the live backing map rather than a copy.
        return WOBBLE_STATES;
    }

    /**
     * Calculates displacement for a vertex based on wobble state.
     */
    public static Vec3 calculateWobbleDisplacement(float localX, float localY, float localZ,
                                                   WobbleState state) {
        if (state == null || !state.isActive()) {
            return Vec3.ZERO;
        }

        // Scales the 0..1 intensity to at most MAX_WOBBLE blocks of displacement.
        float intensity = state.intensity * MAX_WOBBLE;
        float phase = state.phase;

        // Offset from block center
        float cx = localX - 0.5f;
        float cy = localY - 0.5f;
        float cz = localZ - 0.5f;

        // Distance from center (horizontal)
        float distXZ = (float) Math.sqrt(cx * cx + cz * cz);

        // Base radial jiggle
        // Each axis oscillates slightly differently for an "alive" feel
        float wobbleX = (float) Math.sin(phase + cy * 3.0f) * intensity * cx;
        float wobbleY = (float) Math.sin(phase * 1.3f + distXZ * 4.0f) * intensity * 0.5f;
        float wobbleZ = (float) Math.sin(phase + cy * 3.0f) * intensity * cz;

        // Press the upper half down, strongest at the horizontal center
        if (localY > 0.5f && state.dentY > 0.01f) {
            // Zero at mid-height and 1 at the top face.
            float factor = (localY - 0.5f) * 2.0f;
            // Falls to zero at a horizontal distance of about 0.667. Top corners (about 0.707)
            // therefore do not dent, edge midpoints (0.5) take a quarter of the dent, and the
            // centre takes all of it.
            float centerFactor = 1.0f - distXZ * 1.5f;
            centerFactor = Math.max(0, centerFactor);

            wobbleY -= state.dentY * factor * centerFactor;
        }

        // Sway all vertices back and forth along the horizontal impact direction
        if (state.impactDir.lengthSqr() > 0.01) {
            float directionalIntensity = (float) Math.sin(phase * 0.5f) * intensity;
            wobbleX += (float) state.impactDir.x * directionalIntensity * 0.3f;
            wobbleZ += (float) state.impactDir.z * directionalIntensity * 0.3f;
        }

        return new Vec3(wobbleX, wobbleY, wobbleZ);
    }
}
