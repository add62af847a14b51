/*
 * Applies the UV options from FPSConfigManager to texture coordinates in a fixed order: flip, then
 * wrap into [0,1), then clamp to [0,1]. transform handles a pair, and transformU and transformV
 * apply the same steps to one coordinate.
 */
package com.draritix.objanim.common;

/**
 * UV Transformationen zentralisiert
 */
public class UVTransformer {
    /**
     * UV transformieren: Flip, Wrap, Clamp
     *
     * @param u U-Koordinate der UV (0..1)
     * @param v V-Koordinate der UV (0..1)
     * @return Transformierte UV-Koords
     */
    public static float[] transform(float u, float v) {
        if (FPSConfigManager.isUvFlipV()) v = 1.0f - v;
        if (FPSConfigManager.isUvFlipU()) u = 1.0f - u;
        if (FPSConfigManager.isUvWrap()) {
            // Subtracting the floor keeps the fractional part, including for negative values: a
            // flipped u of -0.25 becomes 0.75, and exactly 1.0 becomes 0.
            u -= (float) Math.floor(u);
            v -= (float) Math.floor(v);
        }
        if (FPSConfigManager.isUvClamp01()) {
            u = Math.max(0f, Math.min(1f, u));
            v = Math.max(0f, Math.min(1f, v));
        }
        return new float[]{u, v};
    }

    /**
     * U-Koordinate transformieren
     */
    public static float transformU(float u) {
        if (FPSConfigManager.isUvFlipU()) u = 1.0f - u;
        if (FPSConfigManager.isUvWrap()) u -= (float) Math.floor(u);
        if (FPSConfigManager.isUvClamp01()) u = Math.max(0f, Math.min(1f, u));
        return u;
    }

    /**
     * V-Koordinate transformieren
     */
    public static float transformV(float v) {
        if (FPSConfigManager.isUvFlipV()) v = 1.0f - v;
        if (FPSConfigManager.isUvWrap()) v -= (float) Math.floor(v);
        if (FPSConfigManager.isUvClamp01()) v = Math.max(0f, Math.min(1f, v));
        return v;
    }
}
