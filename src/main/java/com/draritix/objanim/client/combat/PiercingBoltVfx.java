package com.draritix.objanim.client.combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side visual theatre for the piercing bolt weapon ability.
 *
 * <p>At an impact point it leaves a spark spray and a flash, plus an {@code END_ROD} arc with
 * {@code ELECTRIC_SPARK} crackle along the bolt direction when the bolt bored through.
 */
public final class PiercingBoltVfx {

    private PiercingBoltVfx() {}

    /** Length of the arc traced from the impact point along the bolt direction, in blocks. */
    private static final double BORE_ARC_LENGTH = 2.4;

    /** Arc particles per block of arc. */
    private static final int ARC_DENSITY = 9;

    /** Maximum sideways random offset of each arc particle, in blocks. */
    private static final double ARC_JITTER = 0.09;

    /** Sparks sprayed from a bored impact; an unbored one sprays half as many. */
    private static final int SPRAY_COUNT = 18;

    /**
     * A contact burst where the bolt struck.
     *
     * @param bored whether the bolt bored through — the heavier of the two responses.
     */
    public static void onImpact(double x, double y, double z, float dx, float dy, float dz, boolean bored) {
        // With no level loaded, nothing is drawn and no sound plays.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        RandomSource r = level.random;

        // The bore arc, only when the bolt went through.
        if (bored) {
            // The arc runs BORE_ARC_LENGTH blocks only for a unit direction; a longer or shorter
            // ray stretches or shrinks it.
            drawArc(level, r, x, y, z, dx, dy, dz);
        }

        // Spark spray scattered around the reverse of the travel direction.
        spray(level, r, x, y, z, dx, dy, dz, bored);

        // Trident thunder for a bore, a plain trident hit otherwise.
        level.playLocalSound(x, y, z,
            bored ? SoundEvents.TRIDENT_THUNDER.value() : SoundEvents.TRIDENT_HIT,
            SoundSource.PLAYERS, bored ? 1.0f : 0.7f, bored ? 1.4f : 1.8f, false);
    }

    /**
     * Jittered line of {@code END_ROD} particles from the contact point along the bolt direction,
     * with an electric spark on every fourth step.
     */
    private static void drawArc(ClientLevel level, RandomSource r, double x, double y, double z,
                                float dx, float dy, float dz) {
        // Orthonormal basis perpendicular to the ray: s = ray × helper axis (X, or Y when the ray
        // is close to X), t = ray × s.
        double upX = Math.abs(dx) < 0.9 ? 1.0 : 0.0;
        // The helper is Y when |dx| ≥ 0.9, so for a unit ray it is never close to parallel and the
        // cross product keeps a usable length.
        double upY = Math.abs(dx) < 0.9 ? 0.0 : 1.0;
        double sx = dy * 0.0 - dz * upY;
        double sy = dz * upX - dx * 0.0;
        double sz = dx * upY - dy * upX;
        double sLen = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Given the helper choice, this is reached only for a near-zero ray.
        if (sLen < 1e-6) { // degenerate ray; fall back to a fixed axis
            sx = 1.0; sy = 0.0; sz = 0.0; sLen = 1.0;
        }
        sx /= sLen; sy /= sLen; sz /= sLen;
        // t = ray × s has unit length only if the ray does, so the j2 jitter scales with the ray's
        // length.
        double tx = dy * sz - dz * sy;
        double ty = dz * sx - dx * sz;
        double tz = dx * sy - dy * sx;

        // ceil(2.4 × 9) = ceil(21.6) = 22 steps. The loop is inclusive, giving 23 particles about
        // 0.109 apart with both ends drawn.
        int steps = (int) Math.ceil(BORE_ARC_LENGTH * ARC_DENSITY);
        for (int i = 0; i <= steps; i++) {
            double dist = (BORE_ARC_LENGTH * i) / steps;
            // Each particle is offset within ±0.09 along s and t.
            double j1 = (r.nextDouble() - 0.5) * 2.0 * ARC_JITTER;
            double j2 = (r.nextDouble() - 0.5) * 2.0 * ARC_JITTER;

            double px = x + dx * dist + sx * j1 + tx * j2;
            double py = y + dy * dist + sy * j1 + ty * j2;
            double pz = z + dz * dist + sz * j1 + tz * j2;

            level.addParticle(ParticleTypes.END_ROD, px, py, pz, 0, 0, 0);
            // Hits at i = 0, 4, …, 20, giving six electric sparks on the arc.
            if ((i & 3) == 0) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, px, py, pz, j1 * 0.6, j2 * 0.6, 0);
            }
        }
    }

    /** Bolt-tip spark scatter thrown back against the travel direction, then a flash. */
    private static void spray(ClientLevel level, RandomSource r, double x, double y, double z,
                              float dx, float dy, float dz, boolean bored) {
        // Integer division gives 18 sparks when bored and 9 otherwise.
        int count = bored ? SPRAY_COUNT : SPRAY_COUNT / 2;
        // Each base vector is the reversed ray plus up to ±0.55 per axis, with 0.25 extra upward,
        // then scaled by a speed of 0.14 to 0.36.
        for (int i = 0; i < count; i++) {
            // The reverse of the travel ray, scattered sideways with a slight upward bias.
            double bx = -dx + (r.nextDouble() - 0.5) * 1.1;
            double by = -dy + (r.nextDouble() - 0.5) * 1.1 + 0.25;
            double bz = -dz + (r.nextDouble() - 0.5) * 1.1;
            double speed = 0.14 + r.nextDouble() * 0.22;

            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, bx * speed, by * speed, bz * speed);
        }
        level.addParticle(ParticleTypes.FLASH, x, y, z, 0, 0, 0);
    }
}
