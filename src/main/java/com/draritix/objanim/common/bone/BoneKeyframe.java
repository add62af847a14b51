/*
 * Holds one bone pose sample at an integer frame (rotation in degrees, per-axis scale and position
 * offset) and blends two such samples. lerp and lerpInto clamp the blend factor, reshape it with
 * applyInterpolation according to the first key's type, then interpolate rotations along the
 * shortest arc via lerpAngle and scale and position linearly.
 */
package com.draritix.objanim.common.bone;

/**
 * Ключ анимации для кости в момент времени
 */
public class BoneKeyframe {
    public int frame;

    // Поворот (градусы)
    public float rotationX = 0;
    public float rotationY = 0;
    public float rotationZ = 0;

    // Масштаб
    public float scaleX = 1;
    public float scaleY = 1;
    public float scaleZ = 1;

    // Смещение позиции
    public float positionX = 0;
    public float positionY = 0;
    public float positionZ = 0;

    // Тип интерполяции до следующего кадра
    public InterpolationType interpolation = InterpolationType.LINEAR;

    // Доступные типы интерполяции
    public enum InterpolationType {
        LINEAR,          // Стандартная линейная
        BEZIER,          // Плавный S-образный
        /**
         * CONSTANT makes applyInterpolation return 0, so a segment that starts on such a key keeps
         * that key's values until the next key is reached.
         */
        CONSTANT,
        EASE_IN,         // Плавное начало
        EASE_OUT,        // Плавное окончание
        EASE_IN_OUT      // Плавное начало и окончание

    }

    public BoneKeyframe() {}

    public BoneKeyframe(int frame) {
        this.frame = frame;
    }

    public BoneKeyframe(int frame, float rx, float ry, float rz) {
        this.frame = frame;
        this.rotationX = rx;
        this.rotationY = ry;
        this.rotationZ = rz;
    }

    public BoneKeyframe copy() {
        BoneKeyframe c = new BoneKeyframe(frame);
        c.rotationX = rotationX;
        c.rotationY = rotationY;
        c.rotationZ = rotationZ;
        c.scaleX = scaleX;
        c.scaleY = scaleY;
        c.scaleZ = scaleZ;
        c.positionX = positionX;
        c.positionY = positionY;
        c.positionZ = positionZ;
        c.interpolation = interpolation;
        return c;
    }

    /**
     * Интерполяция между двумя ключами с учётом типа
     */
    public static BoneKeyframe lerp(BoneKeyframe a, BoneKeyframe b, float t) {
        // A missing key is handled without blending: a null a yields a copy of b, or a default key
        // with zero rotation and offset and unit scale when both are null, and a null b yields a
        // copy of a.
        if (a == null) return b != null ? b.copy() : new BoneKeyframe();
        if (b == null) return a.copy();

        BoneKeyframe result = new BoneKeyframe();
        lerpInto(result, a, b, t);
        return result;
    }

    /**
     * Интерполяция между двумя ключами с записью в готовый BoneKeyframe (allocation-free).
     */
    public static void lerpInto(BoneKeyframe out, BoneKeyframe a, BoneKeyframe b, float t) {
        // t is clamped to [0, 1] before easing, so nothing is extrapolated past either key; the
        // ease type comes from the start key a, and both a and b must be non-null here.
        t = applyInterpolation(Math.max(0, Math.min(1, t)), a.interpolation);

        // The frame is interpolated too and truncated by the int cast, e.g. frames 10 and 20 at
        // eased t 0.55 give 15.
        out.frame = (int) (a.frame + (b.frame - a.frame) * t);

        out.rotationX = lerpAngle(a.rotationX, b.rotationX, t);
        out.rotationY = lerpAngle(a.rotationY, b.rotationY, t);
        out.rotationZ = lerpAngle(a.rotationZ, b.rotationZ, t);

        out.scaleX = a.scaleX + (b.scaleX - a.scaleX) * t;
        out.scaleY = a.scaleY + (b.scaleY - a.scaleY) * t;
        out.scaleZ = a.scaleZ + (b.scaleZ - a.scaleZ) * t;

        out.positionX = a.positionX + (b.positionX - a.positionX) * t;
        out.positionY = a.positionY + (b.positionY - a.positionY) * t;
        out.positionZ = a.positionZ + (b.positionZ - a.positionZ) * t;

        out.interpolation = a.interpolation;
    }

    /**
     * Копирует значения из src в this
     */
    public void copyFrom(BoneKeyframe src) {
        this.frame = src.frame;
        this.rotationX = src.rotationX;
        this.rotationY = src.rotationY;
        this.rotationZ = src.rotationZ;
        this.scaleX = src.scaleX;
        this.scaleY = src.scaleY;
        this.scaleZ = src.scaleZ;
        this.positionX = src.positionX;
        this.positionY = src.positionY;
        this.positionZ = src.positionZ;
        this.interpolation = src.interpolation;
    }

    /**
     * Применяет выбранную интерполяцию к фактору t
     */
    public static float applyInterpolation(float t, InterpolationType type) {
        // A null type is treated as LINEAR so the switch never receives null.
        if (type == null) type = InterpolationType.LINEAR;

        switch (type) {
            case LINEAR:
                return t;

            case BEZIER:
                // Smoothstep curve with zero slope at both ends: t 0.25 gives 0.0625 × 2.5 =
                // 0.15625.
                return t * t * (3 - 2 * t);

            case CONSTANT:
                return 0;

            case EASE_IN:
                return t * t;

            case EASE_OUT:
                return 1 - (1 - t) * (1 - t);

            case EASE_IN_OUT:
                // Quadratic ease whose two halves meet at 0.5: t 0.25 gives 2 × 0.0625 = 0.125,
                // and t 0.75 gives 1 − 0.5² / 2 = 0.875.
                return t < 0.5f ? 2 * t * t : 1 - (float)Math.pow(-2 * t + 2, 2) / 2;

            default:
                return t;
        }
    }

    /**
     * Интерполяция угла (с учётом кратчайшего пути)
     */
    public static float lerpAngle(float a, float b, float t) {
        // Java's % keeps the sign of the dividend, so delta lies in (−360, 360) and the two checks
        // fold it into [−180, 180]; e.g. a 350, b 10 gives −340, folded to 20, so t 0.5 returns
        // 360.
        float delta = (b - a) % 360;
        if (delta > 180) delta -= 360;
        if (delta < -180) delta += 360;
        // The result is not wrapped back into [0, 360), so it can leave that range, as in the
        // example above.
        return a + delta * t;
    }

}
