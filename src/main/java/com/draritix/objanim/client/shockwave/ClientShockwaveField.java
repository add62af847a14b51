/*
 * Keeps up to four active shockwaves with their start times in a fixed slot array that every
 * reader and writer locks on. spawn puts a wave into a free or expired slot, or else replaces the
 * wave furthest through its duration, then notifies the visual effect and camera shake. snapshot
 * copies the live waves and their ages and empties expired slots. uploadTo packs that snapshot
 * into three matrices, one column per wave, for the terrain shader, and clear empties every slot.
 */
package com.draritix.objanim.client.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.shockwave.Shockwave;
import com.draritix.objanim.common.shockwave.ShockwaveProfile;

import org.joml.Matrix4f;

/**
 * 쉐이더 측 파장과 카메라 떨림이 함께 소비하는 파동 슬롯입니다.
 */
public final class ClientShockwaveField {
    /**
     * Must stay 4, because uploadTo writes one Matrix4f column per wave and a matrix has only four
     * columns.
     */
    public static final int MAX_SLOTS = 4;

    private ClientShockwaveField() {
    }

    private static final class Slot {
        Shockwave wave;
        long startNanos;
    }

    /**
     * The Slot objects are created once and reused, and their fields are only touched while
     * holding the SLOTS lock.
     */
    private static final Slot[] SLOTS = new Slot[MAX_SLOTS];
    static {
        for (int i = 0; i < MAX_SLOTS; i++) SLOTS[i] = new Slot();
    }

    /** 파동 한 개를 클라이언트 슬롯에 넣습니다. 빈 슬롯이 없으면 가장 많이 진행된 파동을 대체합니다. */
    public static void spawn(Shockwave wave) {
        if (wave == null) return;
        // 이펙트가 꺼져 있으면 슬롯에 넣지 않습니다.
        if (!SmoothTerrainConfigManager.isShockwaveEnabled()) return;
        long now = System.nanoTime();
        synchronized (SLOTS) {
            int target = -1;
            // Any live wave has a spent fraction of at least 0, which beats -1, so target is
            // always set once the loop ends.
            float mostSpent = -1f;
            for (int i = 0; i < MAX_SLOTS; i++) {
                Slot s = SLOTS[i];
                if (s.wave == null) {
                    target = i;
                    break;
                }
                float age = ageSeconds(s, now);
                if (!s.wave.isAlive(age)) {
                    target = i;
                    break;
                }
                // The fraction of its duration a wave has used; with durations of 2 s and ages of
                // 1 s and 1.5 s, the second (0.75) is replaced. The max guards against a zero
                // duration.
                float spent = age / Math.max(s.wave.durationSeconds(), 0.001f);
                if (spent > mostSpent) {
                    mostSpent = spent;
                    target = i;
                }
            }
            SLOTS[target].wave = wave;
            SLOTS[target].startNanos = now;
        }
        // Listeners are notified after the lock is released.
        ShockwaveVfx.onSpawn(wave);
        ShockwaveCameraShake.onSpawn(wave);
    }

    private static float ageSeconds(Slot slot, long now) {
        // Nanoseconds to seconds; 1_500_000_000 ns gives 1.5.
        return (float) ((now - slot.startNanos) / 1_000_000_000.0);
    }

    /** 살아 있는 파동과 그 나이의 스냅샷입니다. 만료된 슬롯은 비웁니다. */
    public static Snapshot snapshot() {
        long now = System.nanoTime();
        // Live waves are packed to the front, so only the first count entries are meaningful.
        Shockwave[] waves = new Shockwave[MAX_SLOTS];
        float[] ages = new float[MAX_SLOTS];
        int count = 0;
        synchronized (SLOTS) {
            for (int i = 0; i < MAX_SLOTS; i++) {
                Slot s = SLOTS[i];
                if (s.wave == null) continue;
                float age = ageSeconds(s, now);
                if (!s.wave.isAlive(age)) {
                    // The snapshot also frees expired slots, so reading has a side effect.
                    s.wave = null;
                    continue;
                }
                waves[count] = s.wave;
                ages[count] = age;
                count++;
            }
        }
        return new Snapshot(waves, ages, count);
    }

    public record Snapshot(Shockwave[] waves, float[] ages, int count) {
        public boolean isEmpty() {
            return count == 0;
        }
    }

    /**
     * 세 행렬의 열 네 개를 파동별 uniform으로 채우고, 채운 열의 수를 돌려줍니다.
     * origin은 카메라 상대 중심과 전선 반경, params는 진폭·전선 폭·방사 계수·최대 반경, style은 열·먼지·색조·수직 압축입니다.
     */
    public static int uploadTo(Matrix4f origin, Matrix4f params, Matrix4f style,
                               double cameraX, double cameraY, double cameraZ) {
        Snapshot snapshot = snapshot();
        if (snapshot.isEmpty()) return 0;
        float intensity = SmoothTerrainConfigManager.getShockwaveIntensity();
        int written = 0;
        for (int i = 0; i < snapshot.count(); i++) {
            Shockwave wave = snapshot.waves()[i];
            float age = snapshot.ages()[i];
            ShockwaveProfile profile = wave.profile();
            float amplitude = wave.amplitude(age) * intensity;
            // Faint waves are skipped without using a column, so the written columns stay
            // contiguous; columns past the returned count keep their earlier values.
            if (amplitude < 0.002f) continue;
            float front = wave.frontRadius(age);
            float radiusScale = wave.radiusScale();
            int column = written;
            // Subtracting the camera in double before casting keeps precision far from the world
            // origin.
            setColumn(origin, column,
                    (float) (wave.x() - cameraX),
                    (float) (wave.y() - cameraY),
                    (float) (wave.z() - cameraZ),
                    front);
            setColumn(params, column,
                    amplitude,
                    profile.frontWidthBlocks(),
                    profile.radialFactor(),
                    Math.max(0.5f, profile.maxRadiusBlocks() * radiusScale));
            float life = wave.lifeFade(age);
            setColumn(style, column,
                    profile.heat() * life * life, // 열은 생애 페이드의 제곱으로 빠르게 사라집니다.
                    profile.dust() * (float) Math.sqrt(life), // 먼지는 제곱근으로 더 오래 남습니다.
                    profile.hue(),
                    profile.verticalSquash());
            written++;
        }
        return written;
    }

    private static void setColumn(Matrix4f m, int column, float x, float y, float z, float w) {
        m.set(column, 0, x);
        m.set(column, 1, y);
        m.set(column, 2, z);
        m.set(column, 3, w);
    }

    public static void clear() {
        synchronized (SLOTS) {
            for (Slot s : SLOTS) s.wave = null;
        }
    }
}
