package com.draritix.objanim.client.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.shockwave.Shockwave;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * 카메라 각도를 덮어쓰지 않고 기존 값에 흔들림을 더합니다.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class ShockwaveCameraShake {
    /** 도착 후 흔들림이 감쇠하여 끝나기까지의 시간(초)입니다. */
    private static final float SHAKE_DURATION = 0.45f;
    /**
     * 이보다 먼 파동은 카메라를 흔들지 않습니다.
     */
    private static final double MAX_FELT_DISTANCE = 40.0;

    private ShockwaveCameraShake() {
    }

    /**
     * Only one shake is scheduled at a time. These fields describe it, and armed says whether they
     * apply.
     */
    private static long arrivalNanos = 0L;
    private static float arrivalStrength = 0f;
    private static boolean armed = false;

    public static void onSpawn(Shockwave wave) {
        if (!SmoothTerrainConfigManager.isShockwaveCameraShakeEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = mc.getCameraEntity();
        if (viewer == null) return;
        double metric = wave.metricDistance(viewer.getX(), viewer.getY(), viewer.getZ());
        // 최대 체감 거리와 파동의 지지 반경 안에서만 흔들립니다.
        if (metric > MAX_FELT_DISTANCE || metric > wave.supportRadius()) return;
        // A negative arrival age means the wave never reaches this distance, so no shake is
        // scheduled.
        float arrival = wave.arrivalAge(metric);
        if (arrival < 0f) return;
        // 카메라 근접 거리에 따른 거리 감쇠
        double falloff = wave.maxRadius() / Math.max(wave.maxRadius() + metric, 0.001);
        float strength = (float) (wave.profile().shakeStrength() * wave.strength() * falloff);
        if (strength < 0.02f) return;
        // 이미 예약된 더 강한 흔들림은 약한 파동으로 대체하지 않습니다.
        if (armed && strength <= arrivalStrength) return;
        // 파동이 카메라에 도착하는 시각을 예약합니다.
        arrivalNanos = System.nanoTime() + (long) (arrival * 1_000_000_000.0);
        arrivalStrength = strength;
        armed = true;
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!armed) return;
        if (!SmoothTerrainConfigManager.isShockwaveCameraShakeEnabled()) {
            // 설정이 꺼지면 예약된 흔들림을 해제합니다.
            armed = false;
            return;
        }
        long now = System.nanoTime();
        // Before arrival the angles are left untouched, but the shake stays armed.
        if (now < arrivalNanos) return;
        float since = (float) ((now - arrivalNanos) / 1_000_000_000.0);
        if (since > SHAKE_DURATION) {
            armed = false;
            return;
        }
        // 제곱 감쇠로 처음에 강하고 빠르게 잦아듭니다.
        float decay = 1.0f - since / SHAKE_DURATION;
        decay *= decay;
        float amplitude = arrivalStrength * decay;
        // Sines at 27 and 41 Hz, with a 1.7 radian phase offset, keep pitch from moving in step
        // with roll and yaw.
        float fast = (float) Math.sin(since * 27.0 * Math.PI * 2.0);
        float slow = (float) Math.sin(since * 41.0 * Math.PI * 2.0 + 1.7);
        event.setPitch(event.getPitch() + fast * amplitude);
        event.setRoll(event.getRoll() + slow * amplitude * 0.80f);
        event.setYaw(event.getYaw() + slow * amplitude * 0.35f);
    }

    /**
     * Drops any scheduled shake so the next qualifying wave schedules afresh.
     */
    public static void clear() {
        armed = false;
        arrivalStrength = 0f;
    }
}
