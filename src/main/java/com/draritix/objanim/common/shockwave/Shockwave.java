package com.draritix.objanim.common.shockwave;

/**
 * One live wave. The server uses it to push entities and the same values are sent to clients, so both
 * sides share the same radius and age functions.
 *
 * <p>Strength scales amplitude and reach.</p>
 */
public record Shockwave(double x, double y, double z, ShockwaveKind kind, float strength, int seed) {

    /** Bounds the strength is clamped to. */
    public static final float MIN_STRENGTH = 0.15f;
    public static final float MAX_STRENGTH = 3.0f;

    public Shockwave {
        // Example: 1000 becomes 3.0 and -5 becomes 0.15.
        strength = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, strength));
    }

    public ShockwaveProfile profile() {
        return kind.profile();
    }

    /** Distance the front has travelled at {@code ageSeconds} ({@code R = speed * age}). */
    public float frontRadius(float ageSeconds) {
        // Negative ages clamp to radius 0 instead of running backwards.
        return profile().speedBlocksPerSecond() * Math.max(0f, ageSeconds);
    }

    /** Radius the wave is physically present at. */
    public float supportRadius() {
        return profile().supportRadiusBlocks() * radiusScale();
    }

    /**
     * Reach multiplier from strength.
     *
     * <p>The cube root keeps effects bounded: a 4x stronger blast reaches about 1.6x further, while the
     * push force is multiplied by {@link #strength} itself, the linear part.</p>
     */
    public float radiusScale() {
        // Example: strength 3 gives about 1.44, and strength 0.15 about 0.53.
        return (float) Math.cbrt(strength);
    }

    public float maxRadius() {
        return profile().maxRadiusBlocks() * radiusScale();
    }

    /** Lifetime of the wave, lengthened slightly for stronger waves. */
    public float durationSeconds() {
        // The factor is 1 at strength 1 and about 1.11 at strength 3.
        return profile().durationSeconds() * (0.75f + 0.25f * radiusScale());
    }

    /**
     * Remaining energy in {@code [0, 1]}, shared by force and amplitude.
     */
    public float lifeFade(float ageSeconds) {
        float duration = durationSeconds();
        if (ageSeconds <= 0f) {
            return 1f;
        }
        if (ageSeconds >= duration) {
            return 0f;
        }
        // t is strictly inside (0, 1). Example: t = 0.5 gives 0.5.
        float t = ageSeconds / duration;
        // inverted smoothstep falloff
        return 1f - t * t * (3f - 2f * t);
    }

    /** Vertical deformation amplitude in blocks. */
    public float amplitude(float ageSeconds) {
        return profile().amplitudeBlocks() * strength * lifeFade(ageSeconds);
    }

    public boolean isAlive(float ageSeconds) {
        if (ageSeconds < 0f) {
            return false;
        }
        if (ageSeconds >= durationSeconds()) {
            return false;
        }
        // A wave dies at its duration or once the front passes the support radius, whichever comes
        // first.
        return frontRadius(ageSeconds) <= supportRadius();
    }

    /**
     * Distance between a point and the wave origin, with the vertical offset scaled by the profile's
     * vertical squash. Always {@code >= 0}.
     */
    public double metricDistance(double px, double py, double pz) {
        double dx = px - x;
        // A squash above 1 makes height count more. Example: MACE_SMASH (1.9) puts a point 10
        // blocks up at 19.
        double dy = (py - y) * profile().verticalSquash();
        double dz = pz - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Seconds after spawn at which the front crosses {@code metricDistance}, or {@code -1} if never. */
    public float arrivalAge(double metricDistance) {
        // -1 is a sentinel, so callers must check for a negative result before using it.
        if (metricDistance > supportRadius()) {
            return -1f;
        }
        return (float) (metricDistance / profile().speedBlocksPerSecond());
    }
}
