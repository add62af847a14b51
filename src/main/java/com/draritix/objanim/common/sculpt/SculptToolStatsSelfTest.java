/*
 * Checks the tool tables and the effective cap as a standalone program. For both tool families,
 * every tier must keep its cooldown, grow strictly in depth and radius, and carry three times the
 * mass of the unscaled values listed here. The largest base is then run through skill levels 0–90
 * against the caps and the brush bounds. Finally, both hit packets are checked by text to route
 * through effectiveImpact. A failure throws IllegalStateException at its first broken requirement.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

/**
 * Focused 3x nominal tier mass scale plus absolute effective-brush cap invariants.
 */
public final class SculptToolStatsSelfTest {
    /**
     * These copy the unscaled rows of the switch tables in SculptToolStats. Changing either side
     * alone breaks the mass ratio check.
     */
    private static final float[] OLD_PICK_DEPTH = {0.042f, 0.054f, 0.067f, 0.082f, 0.092f};
    private static final float[] OLD_PICK_RADIUS = {0.135f, 0.160f, 0.190f, 0.220f, 0.240f};
    private static final float[] OLD_SHOVEL_DEPTH = {0.074f, 0.088f, 0.102f, 0.118f, 0.135f};
    private static final float[] OLD_SHOVEL_RADIUS = {0.180f, 0.210f, 0.240f, 0.275f, 0.305f};
    private static final int[] COOLDOWNS = {5, 5, 5, 4, 4};

    private SculptToolStatsSelfTest() {}

    public static void main(String[] args) throws Exception {
        verifyFamily(true, OLD_PICK_DEPTH, OLD_PICK_RADIUS);
        verifyFamily(false, OLD_SHOVEL_DEPTH, OLD_SHOVEL_RADIUS);
        verifySkillCaps();
        verifyPacketRouting();
        System.out.println("SculptToolStatsSelfTest: OK");
    }

    private static void verifyFamily(boolean pickaxe, float[] oldDepth, float[] oldRadius) {
        SculptToolStats.Impact previous = null;
        for (int tier = 0; tier < 5; tier++) {
            SculptToolStats.Impact impact = pickaxe
                ? SculptToolStats.pickaxeImpactForTier(tier)
                : SculptToolStats.shovelImpactForTier(tier);
            require(impact.cooldownTicks() == COOLDOWNS[tier], "cooldown changed at tier " + tier);
            if (previous != null) {
                require(impact.strength() > previous.strength(), "depth is not monotonic");
                require(impact.radius() > previous.radius(), "radius is not monotonic");
            }
            // The ratio is depth ratio times radius ratio squared, e.g. 2 × 1.2247449² ≈ 3.0000.
            // The ±1e-5 window absorbs float rounding in the stored constants.
            double nominalMass = (impact.strength() / oldDepth[tier])
                * Math.pow(impact.radius() / oldRadius[tier], 2.0);
            require(nominalMass > 2.99999 && nominalMass < 3.00001,
                "nominal mass scale is not 3x: " + nominalMass);
            previous = impact;
        }
    }

    private static void verifySkillCaps() {
        // Shovel tier 4 has the largest base strength and radius of every row shown, so the cap
        // checks use it.
        SculptToolStats.Impact maximumBase = SculptToolStats.shovelImpactForTier(4);
        SculptToolStats.Impact previous = null;
        for (int level = 0; level <= 90; level++) {
            SculptToolStats.Impact effective = SculptToolStats.effectiveImpact(maximumBase,
                SurfaceNetSkillStats.diggingStrengthMultiplier(level),
                SurfaceNetSkillStats.diggingRadiusMultiplier(level));
            require(effective.strength() <= SculptToolStats.MAX_EFFECTIVE_DEPTH,
                "effective depth escaped cap at level " + level);
            require(effective.radius() <= SculptToolStats.MAX_EFFECTIVE_RADIUS,
                "effective radius escaped cap at level " + level);
            // With the radius capped at 0.43, the diameter is 0.86, below one block.
            require(effective.radius() * 2f < 1f,
                "effective diameter reached one block at level " + level);
            if (previous != null) {
                require(effective.strength() >= previous.strength(), "skill depth regressed");
                require(effective.radius() >= previous.radius(), "skill radius regressed");
            }
            previous = effective;
        }
        // Float.compare demands exact equality, so the multipliers at level 90 must push both
        // values past the caps, leaving the clamp to produce exactly 0.374 and 0.43.
        require(previous != null
                && Float.compare(previous.strength(), 0.374f) == 0
                && Float.compare(previous.radius(), 0.430f) == 0,
            "Netherite maximum does not reach both configured caps");
        // The brush is centred in the block and aimed along +z. The test requires an extent under
        // half a block and zero min and max on x and y, meaning no neighbouring blocks are scanned
        // sideways.
        var bounds = SurfaceExcavationService.brushBounds(new Vec3(0.5, 0.5, 0.5),
            new Vec3(0, 0, 1), previous.radius(), previous.strength());
        require(bounds != null && bounds.extent() < 0.5,
            "maximum brush expanded past the half-block envelope");
        require(bounds.minX() == 0 && bounds.maxX() == 0
                && bounds.minY() == 0 && bounds.maxY() == 0,
            "centred maximum brush expanded its tangential block scan");
    }

    /**
     * This is a relative path, so it needs the project root as the working directory. Both packet
     * sources must contain the exact call text.
     */
    private static void verifyPacketRouting() throws Exception {
        var root = Path.of("src/main/java/com/draritix/objanim/network");
        for (String name : new String[] {"SculptHitPacket.java", "ShovelHitPacket.java"}) {
            String source = Files.readString(root.resolve(name));
            require(source.contains("SculptToolStats.effectiveImpact(impact,"),
                name + " bypasses the shared final brush cap");
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
