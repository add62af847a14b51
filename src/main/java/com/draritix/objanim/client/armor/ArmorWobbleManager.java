package com.draritix.objanim.client.armor;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Global manager for armor wobble states per player.
 *
 * Only armor pieces and cape are driven here.
 *
 * Uses WeakHashMap keyed by player UUID.
 */
public class ArmorWobbleManager {

    private static final Logger LOGGER = Logger.getLogger(ArmorWobbleManager.class.getName());

    // Map of player UUID -> armor wobble state
    private static final Map<UUID, ArmorWobbleState> STATES = new WeakHashMap<>();

    private static final float TWO_PI = (float) Math.PI * 2.0f;
    private static final float HALF_PI = (float) Math.PI * 0.5f;

    // Threshold for detecting landing
    private static final float LANDING_THRESHOLD = 0.5f;
    private static final float MAX_IMPACT = 1.5f;

    /**
     * Advances wobble physics for all of the player's armor pieces and cape.
     */
    public static void tick(Player player) {
        if (player == null) return;

        ArmorWobbleState state = getOrCreate(player);
        // Taken before any update this tick, so the stored previous values belong to the last
        // tick.
        state.storePrevious();

        // Get player movement
        Vec3 vel = player.getDeltaMovement();
        Vec3 accel = vel.subtract(state.lastVelocity);

        // Movement intensity
        float moveIntensity = (float) vel.horizontalDistance();
        float verticalIntensity = Math.abs((float) vel.y);

        // Detect landing impact
        if (player.onGround() && !state.wasOnGround) {
            // While airborne lastY holds the highest point reached, so this is the total fall
            // height. A 2-block drop gives 0.6 impact, and drops of 5 or more hit the
            // 1.5 cap.
            float fallDist = (float) (state.lastY - player.getY());
            if (fallDist > LANDING_THRESHOLD) {
                state.impactIntensity = Math.min(MAX_IMPACT, fallDist * 0.3f);
            }
        }
        // Updated only after the landing check, so the check compares against the previous tick.
        state.wasOnGround = player.onGround();
        // Ladders and water end a fall like the ground does.
        if (player.onGround() || player.onClimbable() || player.isInWater() || player.getY() > state.lastY) state.lastY = player.getY();

        // Get per-piece configs
        ArmorWobbleConfig helmetConfig = ArmorWobbleConfig.getForItem(player.getItemBySlot(EquipmentSlot.HEAD));
        ArmorWobbleConfig chestConfig = ArmorWobbleConfig.getForItem(player.getItemBySlot(EquipmentSlot.CHEST));
        ArmorWobbleConfig legsConfig = ArmorWobbleConfig.getForItem(player.getItemBySlot(EquipmentSlot.LEGS));
        ArmorWobbleConfig bootsConfig = ArmorWobbleConfig.getForItem(player.getItemBySlot(EquipmentSlot.FEET));

        // Average phase speed from all configs
        float avgPhaseSpeed = (helmetConfig.phaseSpeed + chestConfig.phaseSpeed +
                legsConfig.phaseSpeed + bootsConfig.phaseSpeed) / 4.0f;

        // Advance phase based on movement speed and configs
        state.phase += avgPhaseSpeed * (1.0f + moveIntensity * 3.0f);
        // A single subtraction is enough while each step stays below 2π.
        if (state.phase > TWO_PI) state.phase -= TWO_PI;

        // Calculate wobble
        float baseWobble = moveIntensity + state.impactIntensity;

        // Helmet wobble
        float helmetTarget = Mth.sin(state.phase * 1.2f) * baseWobble * helmetConfig.helmetFactor;
        // The blend factor is 1 - stiffness/2. Stiffness 0 jumps straight to the target, stiffness
        // 1 moves halfway, and iron's 0.60 gives 0.7.
        state.helmetWobble = lerp(state.helmetWobble, helmetTarget, 1.0f - helmetConfig.stiffness * 0.5f);

        // Chest wobble - body tilt with small impact
        float chestTarget = Mth.sin(state.phase) * baseWobble * chestConfig.chestFactor;
        chestTarget += (float) accel.x * chestConfig.chestFactor * 2.0f;
        state.chestWobble = lerp(state.chestWobble, chestTarget, 1.0f - chestConfig.stiffness * 0.5f);

        // Legs wobble - small sway
        float legsTarget = Mth.sin(state.phase + HALF_PI) * baseWobble * legsConfig.legsFactor;
        state.legsWobble = lerp(state.legsWobble, legsTarget, 1.0f - legsConfig.stiffness * 0.5f);

        // Boots wobble - minimal, vertical impact
        float bootsTarget = Mth.sin(state.phase * 0.8f) * (baseWobble + verticalIntensity) * bootsConfig.bootsFactor;
        state.bootsWobble = lerp(state.bootsWobble, bootsTarget, 1.0f - bootsConfig.stiffness * 0.5f);

        // Cape wobble (uses default config, not armor configs)
        ArmorWobbleConfig capeConfig = ArmorWobbleConfig.getDefault();

        // Cape X axis - forward/backward (follows movement)
        float capeXTarget = Mth.sin(state.phase * 0.7f) * (moveIntensity + verticalIntensity * 0.5f) * capeConfig.capeFactor;
        capeXTarget += moveIntensity * capeConfig.capeFactor * 3.0f; // strong forward lean when moving
        capeXTarget += state.impactIntensity * capeConfig.capeFactor * 2.0f; // impact adds flutter
        // The cape uses fixed blend rates, not stiffness.
        state.capeWobbleX = lerp(state.capeWobbleX, capeXTarget, 0.3f);

        // Cape Z axis - side to side (follows horizontal movement)
        float capeZTarget = Mth.cos(state.phase * 0.5f) * moveIntensity * capeConfig.capeFactor * 0.5f;
        capeZTarget += (float) vel.x * capeConfig.capeFactor * 2.0f;
        state.capeWobbleZ = lerp(state.capeWobbleZ, capeZTarget, 0.25f);

        // Decay impact
        state.impactIntensity *= 0.85f;
        // Snapping to zero lets the idle settle below start. The 1.5 cap falls under 0.01 after
        // about 31 ticks of ×0.85.
        if (state.impactIntensity < 0.01f) state.impactIntensity = 0.0f;

        // Settle toward neutral when idle
        if (moveIntensity < 0.01f && state.impactIntensity < 0.01f) {
            // Applied after the blends, so when idle each wobble eases toward its target and also
            // shrinks by 10%.
            float decay = 0.90f;
            state.helmetWobble *= decay;
            state.chestWobble *= decay;
            state.legsWobble *= decay;
            state.bootsWobble *= decay;
            state.capeWobbleX *= decay;
            state.capeWobbleZ *= decay;
        }

        // Stored last, so the next tick's acceleration is measured against this tick's velocity.
        state.lastVelocity = vel;
    }

    /**
     * Gets or creates armor wobble state for a player.
     */
    public static ArmorWobbleState getOrCreate(Player player) {
        // Unlike get, remove and hasState, this requires a non-null player.
        return STATES.computeIfAbsent(player.getUUID(), uuid -> new ArmorWobbleState());
    }

    /**
     * Gets armor wobble state for a player, or null if not tracked.
     */
    public static ArmorWobbleState get(Player player) {
        if (player == null) return null;
        return STATES.get(player.getUUID());
    }

    /**
     * Removes armor wobble state for a player.
     */
    public static void remove(Player player) {
        if (player != null) {
            STATES.remove(player.getUUID());
        }
    }

    /**
     * Clears all states.
     */
    public static void clear() {
        STATES.clear();
    }

    // === Helpers ===

    private static float lerp(float current, float target, float factor) {
        // Factor 0 keeps the current value and 1 jumps to the target. Values in between move that
        // fraction of the gap.
        return current + (target - current) * factor;
    }

    /**
     * Returns true if armor wobble is being tracked for this player.
     */
    public static boolean hasState(Player player) {
        return player != null && STATES.containsKey(player.getUUID());
    }

    /**
     * Gets the number of tracked players.
     */
    public static int getTrackedPlayerCount() {
        return STATES.size();
    }
}
