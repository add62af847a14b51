package com.draritix.objanim.common.shockwave;

/** The shockwave families. Tuning is fixed here so the gameplay hooks only pick a kind and a strength. */
public enum ShockwaveKind {

    /**
     * A mace slam from height.
     */
    MACE_SMASH(new ShockwaveProfile(
            24f,    // speed
            19f,    // max radius
            1.15f,  // duration
            0.85f,  // amplitude
            1.7f,   // front width
            0.50f,  // radial factor
            1.9f,   // vertical squash
            1.0f,   // heat
            0.95f,  // dust
            0f,     // hue
            1.6f,   // knockback power
            2.6f    // shake strength
    )),

    /**
     * A mace holder's landing after a fall.
     */
    MACE_GROUND(new ShockwaveProfile(
            21f,
            11f,
            0.75f,
            0.38f,
            1.35f,
            0.35f,
            2.1f,
            0.55f,
            0.9f,
            0f,
            0.55f,
            1.35f
    )),

    /** A vanilla wind charge. It has no knockback of its own. */
    WIND_CHARGE(new ShockwaveProfile(
            40f,    // very fast
            7f,     // small burst
            0.45f,
            0.14f,  // low vertical energy
            2.3f,   // very wide front
            0.45f,
            1.5f,
            0f,     // cool
            0.35f,
            1f,     // cyan
            0f,     // no knockback
            0.35f
    )),

    /** Explosions. */
    BLAST(new ShockwaveProfile(
            30f,
            13f,
            1.05f,
            0.70f,
            1.7f,
            0.60f,
            1.7f,
            0.9f,
            1.0f,
            0f,
            1.2f,
            2.4f
    )),

    /** A thrown Shockwave Charge. Faster and cooler than {@link #BLAST}. */
    SHOCKWAVE_CHARGE(new ShockwaveProfile(
            34f,
            13f,
            0.70f,
            0.30f,
            2.1f,
            0.75f,
            1.5f,
            0f,
            0.65f,
            1f,
            1.15f,
            1.3f
    )),

    /**
     * A fast, faint cyan ring for a parry. It pushes nothing.
     */
    PARRY_PULSE(new ShockwaveProfile(
            30f,    // fast ring
            5f,     // a tight pulse
            0.35f,
            0.12f,
            1.4f,
            0.30f,
            1.6f,
            0f,
            0.30f,
            1f,     // cyan
            0f,     // no knockback
            0.55f
    ));

    /**
     * Knockback power 0 (WIND_CHARGE, PARRY_PULSE) means the dispatcher never pushes entities for
     * that kind.
     */
    private final ShockwaveProfile profile;

    ShockwaveKind(ShockwaveProfile profile) {
        this.profile = profile;
    }

    public ShockwaveProfile profile() {
        return profile;
    }

    /**
     * Out-of-range ordinals fall back to WIND_CHARGE rather than throwing. Lookup is by position,
     * so adding or reordering constants changes which kind an ordinal maps to.
     */
    public static ShockwaveKind byOrdinal(int ordinal) {
        ShockwaveKind[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : WIND_CHARGE;
    }
}
