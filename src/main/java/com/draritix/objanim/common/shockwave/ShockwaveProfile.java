package com.draritix.objanim.common.shockwave;

/** Tunable wave traits for one family: travel, deformation, heat, and force. */
public record ShockwaveProfile(
        float speedBlocksPerSecond,
        float maxRadiusBlocks,
        float durationSeconds,
        float amplitudeBlocks,
        float frontWidthBlocks,
        float radialFactor,
        float verticalSquash,
        float heat,
        float dust,
        float hue,
        float knockbackPower,
        float shakeStrength) {

    /**
     * Radius at which the wave ends at strength 1: the max radius plus margins for the front width and
     * the amplitude.
     */
    public float supportRadiusBlocks() {
        // Example: MACE_SMASH gives 19 + 5.1 + 1.7 = 25.8 blocks.
        return maxRadiusBlocks + frontWidthBlocks * 3f + amplitudeBlocks * 2f;
    }
}
