package com.draritix.objanim.client.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.shockwave.Shockwave;
import com.draritix.objanim.common.shockwave.ShockwaveKind;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Local particle rings for active shockwaves. Particles are emitted on a ring
 * at the wave's current front radius and snapped to the terrain surface.
 * Sounds play from a scheduled rumble queue: each wave's thump is delayed by
 * the time its front needs to reach the listener.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class ShockwaveVfx {

    /**
     * Shared by every active wave in one tick. Waves earlier in the snapshot are served first, so
     * later ones can get fewer points or none.
     */
    private static final int PARTICLE_BUDGET_PER_TICK = 24;
    private static final int RING_SAMPLES = 10;
    /** vertical band scanned around a ring sample to find the surface */
    private static final double SURFACE_SEARCH_UP = 3.0;
    private static final double SURFACE_SEARCH_DOWN = 4.0;
    private static final double SURFACE_SEARCH_STEP = 0.5;
    /** skip VFX for waves farther than this from the viewer */
    private static final double MAX_VFX_DISTANCE = 64.0;

    private ShockwaveVfx() {}

    public static void onSpawn(Shockwave wave) {
        if (!SmoothTerrainConfigManager.areShockwaveParticlesEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Entity viewer = mc.getCameraEntity();
        if (level == null || viewer == null) return;

        // Ring VFX and rumble both use the same metric distance, so nothing is queued for a wave
        // too far away to draw.
        double metric = wave.metricDistance(viewer.getX(), viewer.getY(), viewer.getZ());
        if (metric > MAX_VFX_DISTANCE) return;
        float arrival = wave.arrivalAge(metric);
        if (arrival < 0f) return; // the wave never reaches the listener
        // distance attenuation
        double falloff = wave.maxRadius() / Math.max(wave.maxRadius() + metric, 1e-3);
        float volume = (float) Math.min(1.0, 0.35 + falloff * wave.strength() * 0.9);
        // Stronger waves sound lower. Strength 1 gives pitch 0.7, and strength 2 or more is
        // clamped to 0.45.
        float pitch = (float) Math.max(0.45, 0.95 - wave.strength() * 0.25);
        // At most eight thumbs are pending. Any extra wave spawned meanwhile plays no sound.
        if (RUMBLES.size() < 8) {
            // Arrival age is in seconds and is turned into a nanoTime deadline. The queue is in
            // spawn order, not deadline order.
            RUMBLES.add(new Rumble(System.nanoTime() + (long) (arrival * 1e9),
                    wave.x(), wave.y(), wave.z(), volume, pitch));
        }
    }

    /** A scheduled rumble thump — fires once its travel time has elapsed. */
    private record Rumble(long dueNanos, double x, double y, double z, float volume, float pitch) {}
    private static final Deque<Rumble> RUMBLES = new ArrayDeque<>();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;

        // Runs before the particle toggle check so thumbs already queued still play. nanoTime
        // keeps running while paused, so thumbs that fall due during a pause fire together on
        // resume.
        drainRumbles(level);
        if (!SmoothTerrainConfigManager.areShockwaveParticlesEnabled()) return;
        ClientShockwaveField.Snapshot snapshot = ClientShockwaveField.snapshot();
        if (snapshot.isEmpty()) return;
        Entity viewer = mc.getCameraEntity();
        if (viewer == null) return;

        int budget = PARTICLE_BUDGET_PER_TICK;
        // Only particles actually spawned use up budget. Samples with no surface cost nothing.
        for (int i = 0; i < snapshot.count() && budget > 0; i++) {
            budget -= emitRing(level, viewer, snapshot.waves()[i], snapshot.ages()[i], budget);
        }
    }

    /**
     * Fires any scheduled rumbles in the queue whose travel time has elapsed.
     * Each plays the generic explode sound at the wave's location.
     */
    private static void drainRumbles(ClientLevel level) {
        long now = System.nanoTime();
        // Every entry is checked, so one queued behind a later deadline still fires on time.
        RUMBLES.removeIf(due -> {
            if (due.dueNanos() > now) return false;
            level.playLocalSound(due.x(), due.y(), due.z(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                    due.volume(), due.pitch(), false);
            return true;
        });
    }

    private static int emitRing(ClientLevel level, Entity viewer, Shockwave wave, float age, int budget) {
        float front = wave.frontRadius(age);
        // Below half a block the ring would collapse onto the centre.
        if (front < 0.5f) return 0;
        double viewerDist = wave.metricDistance(viewer.getX(), viewer.getY(), viewer.getZ());
        if (viewerDist > MAX_VFX_DISTANCE) return 0;
        float life = wave.lifeFade(age);
        if (life < 0.05f) return 0;

        // The remaining budget lowers the point count, and the points still spread evenly around
        // the full circle.
        int samples = Math.min(RING_SAMPLES, budget);
        if (samples <= 0) return 0;
        // The seed's low 10 bits give a fixed offset of up to about one turn (1023 * 0.0061 ≈ 6.24
        // rad). The age term turns the ring over time.
        double phase = (wave.seed() & 0x3ff) * 0.0061 + age * 3.1;
        int spawned = 0;
        for (int i = 0; i < samples; i++) {
            double angle = phase + (Math.PI * 2.0 * i) / samples;
            double px = wave.x() + Math.cos(angle) * front;
            double pz = wave.z() + Math.sin(angle) * front;
            // Snap to the terrain surface near the wave's elevation; samples
            // with no surface in the search band are skipped.
            double surfaceY = findSurfaceY(level, px, wave.y(), pz);
            if (Double.isNaN(surfaceY)) continue;
            ParticleOptions particle = pickParticle(level, wave, px, surfaceY, pz);
            // Example: life 1 and strength 1 give an outward speed of 0.18 per tick.
            double speed = 0.06 + 0.12 * life * wave.strength();
            level.addParticle(particle, px, surfaceY + 0.12, pz,
                    Math.cos(angle) * speed, 0.05 + 0.10 * life, Math.sin(angle) * speed);
            spawned++;
        }
        return spawned;
    }

    /**
     * First surface crossing found scanning downward from above the wave's
     * elevation, sampled from the continuous SurfaceNet density field. Returns
     * NaN when no surface lies in the vertical search band or sampling fails.
     */
    private static double findSurfaceY(ClientLevel level, double x, double originY, double z) {
        double top = originY + SURFACE_SEARCH_UP;
        double bottom = originY - SURFACE_SEARCH_DOWN;
        boolean previousInside = false;
        // Scans from +3 to -4 in 0.5 steps, which is 15 samples. previousInside starts false, so a
        // top sample that is already inside counts as the surface.
        for (double y = top; y >= bottom; y -= SURFACE_SEARCH_STEP) {
            boolean inside;
            try {
                inside = SurfaceNetDensityField.isInside(SurfaceNetDensityField.sampleContinuousDensity(level, x, y, z));
            } catch (Throwable ignored) {
                return Double.NaN;
            }
            if (inside && !previousInside) {
                // The crossing lies between this sample and the one above, and the midpoint is
                // taken.
                return y + 0.25;
            }
            previousInside = inside;
        }
        return Double.NaN;
    }

    private static ParticleOptions pickParticle(ClientLevel level, Shockwave wave, double x, double y, double z) {
        if (wave.kind() == ShockwaveKind.WIND_CHARGE || wave.kind() == ShockwaveKind.SHOCKWAVE_CHARGE) {
            return ParticleTypes.SMALL_GUST;
        }
        try {
            // Probes the block just under the particle so block particles match the ground
            // texture.
            BlockPos pos = BlockPos.containing(x, y - 0.35, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) return new BlockParticleOption(ParticleTypes.BLOCK, state);
        } catch (Throwable ignored) {}
        return ParticleTypes.CAMPFIRE_COSY_SMOKE;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all client shockwave state so no wave, shake or thump carries into the next world.
        ClientShockwaveField.clear();
        ShockwaveCameraShake.clear();
        clear();
    }

    public static void clear() {
        RUMBLES.clear();
    }
}
