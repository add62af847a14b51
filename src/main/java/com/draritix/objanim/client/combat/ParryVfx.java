package com.draritix.objanim.client.combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side particle and sound theatre for a parry.
 *
 * <p>Like {@link ClashVfx}, particles read the contact point and the blade's facing, and the sound
 * is an existing vanilla sound.
 */
public final class ParryVfx {

    private ParryVfx() {}

    /** Counter-spark burst thrown along the deflection direction. */
    private static final int SPARK_COUNT = 14;

    /** Faint deflection ring around the contact point. */
    private static final int RING_COUNT = 8;

    /** Half-angle (radians) of the counter-spark cone, centred on the deflection vector. */
    private static final double CONE_HALF_ANGLE = 0.55;

    /**
     * nx and nz are used without normalising, so spark speed, spawn offset and ring radius all
     * scale with their length.
     */
    public static void onParry(double x, double y, double z, float nx, float nz) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        RandomSource r = level.random;

        // Counter-spark throw: a forward cone along the deflection vector.
        for (int i = 0; i < SPARK_COUNT; i++) {
            // spread is uniform within ±0.55 rad, about ±31.5°.
            double spread = (r.nextDouble() * 2.0 - 1.0) * CONE_HALF_ANGLE;
            double cos = Math.cos(spread);
            double sin = Math.sin(spread);
            // Rotate the deflection vector (nx, nz) by `spread` in the XZ plane.
            double dx = nx * cos - nz * sin;
            double dz = nx * sin + nz * cos;
            double speed = 0.22 + r.nextDouble() * 0.30;

            // Sparks start 0.15 along the rotated direction with y jittered from -0.10 to +0.15.
            // Each always gets 0.06 to 0.22 of upward lift.
            level.addParticle(ParticleTypes.CRIT,
                x + dx * 0.15, y + (r.nextDouble() - 0.4) * 0.25, z + dz * 0.15,
                dx * speed, 0.06 + r.nextDouble() * 0.16, dz * speed);
        }

        // A faint deflection ring in the plane perpendicular to the deflection vector.
        for (int i = 0; i < RING_COUNT; i++) {
            // Eight points 45° apart.
            double a = (Math.PI * 2.0 * i) / RING_COUNT;
            double rx = Math.cos(a) * 0.34;
            double ry = Math.sin(a) * 0.34;
            // (-nz, nx) is the horizontal axis perpendicular to the deflection, so together with y
            // the ring stands upright facing along it. Each particle drifts outward at 0.35 of its
            // offset.
            level.addParticle(ParticleTypes.ENCHANTED_HIT, x + rx * -nz, y + ry, z + rx * nx,
                -nz * rx * 0.35, ry * 0.35, nx * rx * 0.35);
        }

        level.playLocalSound(x, y, z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f, 1.75f, false);
    }
}
