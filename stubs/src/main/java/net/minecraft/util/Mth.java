// Stand-in for Minecraft's Mth (Minecraft is not served here): only what objanim calls.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Exact Math.sin and Math.cos; Minecraft reads them from a lookup table, so results differ
     * slightly.
     */
    public static float sin(float radians) { return (float) Math.sin(radians); }
    public static float cos(float radians) { return (float) Math.cos(radians); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    /** Interpolates angles in degrees the short way round. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    private static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }
}
