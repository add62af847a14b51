/*
 * Standalone main that checks SnowballPhysicsMath's Verlet step, tangent projection and normal
 * impact speed on fixed vectors. It then compares those impact speeds against
 * SnowMaterialMath.breakImpactSpeed, and any failed check throws an AssertionError carrying its
 * label.
 */
package com.draritix.objanim.common.snow;

public final class SnowballPhysicsMathSelfTest {
    private SnowballPhysicsMathSelfTest() {
    }

    public static void main(String[] args) {
        SnowballPhysicsMath.Vector current = new SnowballPhysicsMath.Vector(1, 2, 3);
        SnowballPhysicsMath.Vector previous = new SnowballPhysicsMath.Vector(0, 2, 3);
        // Expects next = current + (current - previous) * 0.98 + acceleration: x is 1 + 1 * 0.98 =
        // 1.98 and y is 2 - 0.04 = 1.96.
        SnowballPhysicsMath.Vector next = SnowballPhysicsMath.integrateVerlet(
                current, previous, new SnowballPhysicsMath.Vector(0, -0.04, 0), 0.98);
        require(close(next.x(), 1.98), "verlet velocity");
        require(close(next.y(), 1.96), "verlet gravity");

        SnowballPhysicsMath.Vector tangent = SnowballPhysicsMath.projectOntoTangent(
                new SnowballPhysicsMath.Vector(1, -1, 0), new SnowballPhysicsMath.Vector(0, 1, 0));
        require(close(tangent.x(), 1) && close(tangent.y(), 0), "tangent projection");

        double impact = SnowballPhysicsMath.normalImpactSpeed(
                new SnowballPhysicsMath.Vector(0, -0.5, 0),
                new SnowballPhysicsMath.Vector(0, 1, 0));
        require(close(impact, 0.5), "impact component");
        // The tangential 0.5 is dropped and only the 0.04 into the surface counts as impact speed.
        double glancing = SnowballPhysicsMath.normalImpactSpeed(
                new SnowballPhysicsMath.Vector(0.5, -0.04, 0),
                new SnowballPhysicsMath.Vector(0, 1, 0));
        require(close(glancing, 0.04), "glancing impact ignores tangent speed");
        // The break threshold for one snowball is about 0.275, which lies between the glancing
        // 0.04 and the direct 0.5.
        require(glancing < SnowMaterialMath.breakImpactSpeed(SnowMaterialMath.EIGHTHS_PER_SNOWBALL),
                "small lip survives");
        require(impact > SnowMaterialMath.breakImpactSpeed(SnowMaterialMath.EIGHTHS_PER_SNOWBALL),
                "hard wall breaks");
        System.out.println("SnowballPhysicsMathSelfTest: OK");
    }

    private static boolean close(double a, double b) {
        // Absolute tolerance of 1e-9 for double comparisons.
        return Math.abs(a - b) < 1.0e-9;
    }

    private static void require(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
    }
}
