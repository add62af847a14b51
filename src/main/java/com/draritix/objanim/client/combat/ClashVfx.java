package com.draritix.objanim.client.combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side particle and sound theatre for a blade clash.
 *
 * <p>Particles read the contact point and the resolution kind (clean clash or shield bash); the
 * sound is an existing vanilla sound.
 */
public final class ClashVfx {

    private ClashVfx() {}

    /** Spark count for a clean exchange — a bright glancing burst. */
    private static final int CLASH_SPARKS = 20;

    /** Puff count for a shield bash — heavier and duller than a clean clash. */
    private static final int BASH_PUFFS = 14;

    /**
     * bash is exclusive: it gets cloud puffs and the shield sound, with no sparks or flash.
     */
    public static void onClash(double x, double y, double z, boolean bash) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded there is nothing to draw into, so the event is dropped.
        if (level == null) {
            return;
        }
        RandomSource r = level.random;

        if (bash) {
            bash(level, r, x, y, z);
            return;
        }

        // Clean clash: crit sparks flung radially off the contact point, plus electric crackle —
        // reads "two blades meeting", not a melee hit.
        for (int i = 0; i < CLASH_SPARKS; i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            // Horizontal speed runs from 0.16 to 0.50, in a uniformly random direction.
            double speed = 0.16 + r.nextDouble() * 0.34;
            double dx = Math.cos(angle) * speed;
            double dz = Math.sin(angle) * speed;
            // dy spans -0.055 to 0.165, three quarters of its range upward.
            double dy = (r.nextDouble() - 0.25) * 0.22; // mostly outward, slight upward bias

            level.addParticle(ParticleTypes.CRIT, x, y, z, dx, dy, dz);
            // Every other spark also throws an electric crackle.
            if ((i & 1) == 0) {
                // Only even i qualifies, so 10 of the 20 sparks also get a crackle, at 0.7 of
                // their velocity plus a 0.05 lift.
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, dx * 0.7, dy * 0.7 + 0.05, dz * 0.7);
            }
        }
        level.addParticle(ParticleTypes.FLASH, x, y, z, 0.0, 0.0, 0.0);

        level.playLocalSound(x, y, z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.55f, 1.9f, false);
    }

    private static void bash(ClientLevel level, RandomSource r, double x, double y, double z) {
        // Shield-to-blade collision: a heavier, drifting puff rather than crit sparks.
        for (int i = 0; i < BASH_PUFFS; i++) {
            double angle = r.nextDouble() * Math.PI * 2.0;
            // Slower than a clean clash: 0.08 to 0.22, with a fixed 0.03 upward drift.
            double speed = 0.08 + r.nextDouble() * 0.14;
            double dx = Math.cos(angle) * speed;
            double dz = Math.sin(angle) * speed;

            level.addParticle(ParticleTypes.CLOUD, x, y, z, dx, 0.03, dz);
        }
        level.playLocalSound(x, y, z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0f, 0.7f, false);
    }
}
