/*
 * Checks the shared wave math without a game runtime: main runs four checks on every
 * ShockwaveKind, then three fixed-case checks on strength clamping, vertical squash and strength
 * scaling. Each check builds Shockwave values directly and calls require, which throws an
 * AssertionError carrying the failure message, so the first broken rule stops the run. Reaching
 * the end prints a single OK line.
 */
package com.draritix.objanim.common.shockwave;

/**
 * Self-test for the shockwave math: the age-to-radius curve, the life fade, strength clamping and scaling,
 * and the vertical squash.
 *
 * <p>Kept as a plain {@code main} so it runs without a Minecraft bootstrap. Run
 * {@code ShockwaveMathSelfTest.main} from a JVM with the module on its classpath.</p>
 */
public final class ShockwaveMathSelfTest {

    private ShockwaveMathSelfTest() {
    }

    public static void main(String[] args) {
        // Per-kind checks use strength 1, so radiusScale is 1 and the profile's raw radius, speed
        // and duration apply.
        for (ShockwaveKind kind : ShockwaveKind.values()) {
            checkProfileReachesItsRadius(kind);
            checkLifeFade(kind);
            checkFrontMonotonic(kind);
            checkArrivalMatchesFront(kind);
        }
        checkStrengthClamp();
        checkVerticalSquash();
        checkStrengthScalesReach();
        System.out.println("ShockwaveMathSelfTest: OK");
    }

    /**
     * The wave must still be alive, with non-zero amplitude, when its front reaches maxRadius.
     */
    private static void checkProfileReachesItsRadius(ShockwaveKind kind) {
        // WIND_CHARGE: reachAge = 7 / 40 = 0.175 s against duration 0.45 s, with the front at 7
        // still inside its 14.18 support radius.
        Shockwave wave = new Shockwave(0, 64, 0, kind, 1f, 0);
        float reachAge = wave.maxRadius() / kind.profile().speedBlocksPerSecond();
        // Tested at 0.999 of reachAge so float rounding at the exact crossing cannot flip the
        // result.
        require(wave.isAlive(reachAge * 0.999f),
                kind + " dies before its front reaches maxRadius (" + wave.maxRadius()
                        + " blocks needs " + reachAge + "s but duration is "
                        + wave.durationSeconds() + "s)");
        require(wave.amplitude(reachAge) > 0f,
                kind + " has zero amplitude by the time the front reaches maxRadius");
    }

    private static void checkLifeFade(ShockwaveKind kind) {
        Shockwave wave = new Shockwave(0, 64, 0, kind, 1f, 0);
        require(wave.lifeFade(0f) == 1f, kind + " does not start at full energy");
        // Exactly 0 because lifeFade returns 0 as soon as age reaches the duration.
        require(wave.lifeFade(wave.durationSeconds()) == 0f, kind + " does not reach zero energy");
        // Starting from Float.MAX_VALUE lets the first of the 41 samples pass; the 1e-6 slack
        // absorbs float rounding between neighbours.
        float previous = Float.MAX_VALUE;
        for (int i = 0; i <= 40; i++) {
            float age = wave.durationSeconds() * i / 40f;
            float fade = wave.lifeFade(age);
            require(fade <= previous + 1e-6f, kind + " life fade is not monotonic at age " + age);
            require(fade >= 0f && fade <= 1f, kind + " life fade left [0,1] at age " + age);
            previous = fade;
        }
    }

    private static void checkFrontMonotonic(ShockwaveKind kind) {
        Shockwave wave = new Shockwave(0, 64, 0, kind, 1f, 0);
        require(wave.frontRadius(0f) == 0f, kind + " front does not start at the origin");
        // frontRadius clamps negative ages to 0, so the front cannot start behind the origin.
        require(wave.frontRadius(-1f) == 0f, kind + " front runs backwards for a negative age");
        float previous = -1f;
        // Samples ages 0 to 1.0 s in 0.025 s steps; previous starts at -1 so the first sample
        // always passes.
        for (int i = 0; i <= 40; i++) {
            float front = wave.frontRadius(i * 0.025f);
            require(front >= previous, kind + " front is not monotonic");
            previous = front;
        }
    }

    /**
     * {@link Shockwave#arrivalAge} inverts {@link Shockwave#frontRadius} inside the support radius.
     */
    private static void checkArrivalMatchesFront(ShockwaveKind kind) {
        // An origin away from zero shows the inversion depends only on distance.
        Shockwave wave = new Shockwave(100, 64, -250, kind, 1f, 0);
        // BLAST: support radius 13 + 5.1 + 1.4 = 19.5, so d runs 1 to 19 and arrival is d / 30
        // seconds.
        for (double d = 1d; d < wave.supportRadius(); d += 1.0d) {
            float arrival = wave.arrivalAge(d);
            require(arrival >= 0f, kind + " reports no arrival inside its own support radius");
            float front = wave.frontRadius(arrival);
            require(Math.abs(front - d) < 0.001d,
                    kind + " arrival age " + arrival + " puts the front at " + front
                            + " instead of " + d);
        }
        // One block past the support radius arrivalAge returns -1.
        require(wave.arrivalAge(wave.supportRadius() + 1d) < 0f,
                kind + " claims an arrival beyond its support radius");
    }

    private static void checkStrengthClamp() {
        // 1000 clamps to 3.0 and -5 to 0.15, compared exactly since the constructor stores the
        // bound constants.
        require(new Shockwave(0, 0, 0, ShockwaveKind.BLAST, 1000f, 0).strength() == Shockwave.MAX_STRENGTH,
                "strength is not clamped at the top");
        require(new Shockwave(0, 0, 0, ShockwaveKind.BLAST, -5f, 0).strength() == Shockwave.MIN_STRENGTH,
                "strength is not clamped at the bottom");
    }

    /** Vertical distance must count for more than the same horizontal distance. */
    private static void checkVerticalSquash() {
        // MACE_SMASH squash is 1.9: 10 blocks sideways measures 10, 10 blocks up measures 19,
        // above the required 15.
        Shockwave wave = new Shockwave(0, 64, 0, ShockwaveKind.MACE_SMASH, 1f, 0);
        double horizontal = wave.metricDistance(10, 64, 0);
        double vertical = wave.metricDistance(0, 74, 0);
        require(Math.abs(horizontal - 10d) < 1e-6d,
                "horizontal distance picked up a squash factor it should not have");
        require(vertical > horizontal * 1.5d,
                "vertical squash is too weak to keep a ground wave off the cliff above it");
    }

    /** Reach must grow with strength, but sublinearly, while amplitude grows linearly. */
    private static void checkStrengthScalesReach() {
        // radiusScale ratio is cbrt(5) ≈ 1.71, inside the 1.4 to 5 window; amplitude at age 0 is
        // 0.70 * strength, so 1.75 against 0.35, exactly 5 times.
        Shockwave weak = new Shockwave(0, 64, 0, ShockwaveKind.BLAST, 0.5f, 0);
        Shockwave strong = new Shockwave(0, 64, 0, ShockwaveKind.BLAST, 2.5f, 0);
        require(strong.maxRadius() > weak.maxRadius() * 1.4d,
                "a five-times stronger blast does not reach meaningfully further");
        require(strong.maxRadius() < weak.maxRadius() * 5.0d,
                "reach scales close to linearly with strength; the cube root is gone");
        require(strong.amplitude(0f) > weak.amplitude(0f) * 4.0f,
                "amplitude no longer scales linearly with strength");
    }

    /**
     * Throws directly instead of using assert, so checks run without the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
