package com.draritix.objanim.common.fluid;

import net.minecraft.world.phys.Vec3;

/**
 * Represents a single particle in the fluid simulation.
 */
public class FluidParticle {
    // Current position (world coordinates)
    public Vec3 position = Vec3.ZERO;

    // Position from previous step
    public Vec3 oldPosition = Vec3.ZERO;

    // Position delta for constraint solving
    public Vec3 deltaPosition = Vec3.ZERO;

    // Current velocity
    public Vec3 velocity = Vec3.ZERO;

    // Constraint multiplier (lambda)
    public float lambda = 0;

    // Density estimate at particle position
    public float density = 0;

    // Lifetime remaining
    public float lifetime = 3.0f;

    // Visual properties
    public float size = 0.05f;
    public float alpha = 1.0f;

    // Vorticity
    public Vec3 vorticity = Vec3.ZERO;

    public FluidParticle() {
    }

    public FluidParticle(Vec3 position, Vec3 velocity) {
        this.position = position;
        // Starting oldPosition equal to position gives zero displacement on the first step; Vec3
        // is immutable, so both fields can share one instance.
        this.oldPosition = position;
        this.velocity = velocity;
    }

    /**
     * Stores the current position as the old position.
     */
    public void savePosition() {
        this.oldPosition = this.position;
    }

    /**
     * Get age as a ratio (0 = new, 1 = expired)
     */
    public float getAgeRatio(float maxLifetime) {
        // E.g. lifetime 0.75 of 3 gives 0.75; a maxLifetime of 0 gives a non-finite result.
        return 1.0f - (lifetime / maxLifetime);
    }

    /**
     * Get visual alpha based on remaining lifetime
     */
    public float getRenderAlpha() {
        // Fade out as lifetime decreases
        if (lifetime < 0.5f) {
            // Linear fade over the last 0.5: lifetime 0.25 gives 0.5, and a negative lifetime
            // gives a negative alpha.
            return lifetime * 2.0f;
        }
        return 1.0f;
    }
}
