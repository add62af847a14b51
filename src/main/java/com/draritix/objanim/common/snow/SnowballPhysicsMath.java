package com.draritix.objanim.common.snow;

/**
 * Plain vector math of the rolling surface snowball, kept free of game types so it can be checked
 * on its own.
 */
public final class SnowballPhysicsMath {
    public record Vector(double x, double y, double z) {
        public Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        public Vector subtract(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        Vector scale(double factor) {
            return new Vector(x * factor, y * factor, z * factor);
        }

        double dot(Vector other) {
            return x * other.x + y * other.y + z * other.z;
        }

        double length() {
            return Math.sqrt(dot(this));
        }
    }

    private SnowballPhysicsMath() {
    }

    /** Verlet step: the implied velocity is damped, the acceleration is added undamped. */
    public static Vector integrateVerlet(Vector current, Vector previous, Vector acceleration, double damping) {
        return current.add(current.subtract(previous).scale(damping)).add(acceleration);
    }

    /** Scales the vector down to {@code max} length when it is longer. */
    public static Vector limit(Vector vector, double max) {
        double length = vector.length();
        return length > max ? vector.scale(max / length) : vector;
    }

    /** Speed left after one tick of rolling resistance, never below zero. */
    public static double rollingResistance(double speed, double resistance) {
        return Math.max(0.0, speed - resistance);
    }

    /** Speed into the surface along its normal; motion away from it counts as zero. */
    public static double normalImpactSpeed(Vector velocity, Vector normal) {
        return Math.max(0.0, -velocity.dot(normal));
    }

    /** Removes the component along the (unit) normal. */
    public static Vector projectOntoTangent(Vector vector, Vector normal) {
        return vector.subtract(normal.scale(vector.dot(normal)));
    }
}
