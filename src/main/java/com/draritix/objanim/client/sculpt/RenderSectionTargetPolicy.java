/*
 * Compares an actual origin with an expected origin on all three axes; a difference in any single
 * coordinate, Y included, makes the match fail.
 */
package com.draritix.objanim.client.sculpt;

/**
 * Pure full-3D render-section-origin equality policy.
 */
final class RenderSectionTargetPolicy {
    private RenderSectionTargetPolicy() {
    }

    static boolean originMatches(int actualX, int actualY, int actualZ,
                                 int expectedX, int expectedY, int expectedZ) {
        return actualX == expectedX && actualY == expectedY && actualZ == expectedZ;
    }
}
