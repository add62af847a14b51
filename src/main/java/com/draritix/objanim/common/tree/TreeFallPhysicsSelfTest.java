/*
 * Runs four groups of checks over tree fall math, in a fixed order from main: the hinge angle
 * curve from TreeHingeMotion (solved duration, non-decreasing rise, exact arrival, carried speed
 * after a simulated stop), fracture scores from TreeImpactFracture, the hinge-candidate decisions
 * from TreeContactFracturePolicy, and a seeded stress loop that is timed and measured for
 * per-thread heap allocation. Each group calls require, which throws IllegalStateException on the
 * first failed condition so later groups are skipped. The stress group runs last and writes its
 * results into a volatile static.
 */
package com.draritix.objanim.common.tree;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

/** Deterministic fast-fall, impact-momentum, support and fracture-stress checks. */
public final class TreeFallPhysicsSelfTest {
    /**
     * Each measured stress run uses this many cases; the warm-up uses one fifth, 40,000.
     */
    private static final int STRESS_CASES = 200_000;
    /**
     * Five seconds expressed in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long MAX_STRESS_NANOS = 5_000_000_000L;
    /**
     * 256 KiB, that is 262,144 bytes, of allowed allocation across the measured run.
     */
    private static final long MAX_SCALAR_ALLOCATED_BYTES = 256L * 1024L;
    /**
     * Writing the sums to a volatile field gives the kernel results an observable use.
     */
    private static volatile double blackHole;

    private TreeFallPhysicsSelfTest() {
    }

    public static void main(String[] args) {
        trajectoryIsFastMonotonicAndContinuous();
        impactStrengthUsesPhysicalInputs();
        treeContactOnlyAllowsAcceptedDirectAttachment();
        deterministicStressHasBoundedRuntimeAndAllocation();
        System.out.println("TreeFallPhysicsSelfTest: OK");
    }

    private static void trajectoryIsFastMonotonicAndContinuous() {
        double start = 0.0;
        double target = 1.45;
        // The checks require the solved duration to fall between 2 and 16 ticks inclusive.
        int duration = TreeHingeMotion.duration(start, target, target, 20, 0.0);
        require(duration >= 2 && duration <= 16,
                "ordinary fall did not improve on the old fixed 20-tick arrival");
        double previous = TreeHingeMotion.angleAt(start, target, target, 20, 0.0, 0.0);
        // Each integer tick from 1 through duration must give a value no lower than the previous
        // one and never above target; after the loop previous holds the value at the final tick.
        for (int tick = 1; tick <= duration; tick++) {
            double current = TreeHingeMotion.angleAt(start, target, target, 20, 0.0, tick);
            require(current >= previous && current <= target,
                    "hinge trajectory is not monotonic/bounded");
            previous = current;
        }
        require(close(previous, target), "hinge did not reach exact target at solved duration");

        // Simulate an obstruction, then resume with the carried impact speed.
        double stopAngle = 0.82;
        // The final step of a curve cut short at 0.82 serves as the impact speed;
        // retainedImpactSpeed reduces it to what carries into the resumed motion.
        double impactSpeed = TreeHingeMotion.finalStep(start, stopAngle, target, 20, 0.0);
        double carried = TreeHingeMotion.retainedImpactSpeed(impactSpeed);
        int warmContinuation = TreeHingeMotion.duration(stopAngle, target, target, 20, carried);
        int coldContinuation = TreeHingeMotion.duration(stopAngle, target, target, 20, 0.0);
        double warmFirst = TreeHingeMotion.angleAt(stopAngle, target, target, 20, carried, 1.0) - stopAngle;
        double coldFirst = TreeHingeMotion.angleAt(stopAngle, target, target, 20, 0.0, 1.0) - stopAngle;
        // Resuming with the carried speed must give a positive carry, a larger first step and a
        // shorter duration than resuming from rest.
        require(carried > 0.0 && warmFirst > coldFirst && warmContinuation < coldContinuation,
                "post-impact motion lost its carried angular velocity");
        require(warmContinuation <= 40,
                "continuation escaped its hard duration cap");
    }

    private static void impactStrengthUsesPhysicalInputs() {
        // Against thickFork only the second, seventh and eighth arguments change (0.08 to 3.00,
        // 7.0 to 2.0, 0.004 to 1.50); against slowerTwig only the third to fifth change (2.5,
        // 1.10, 0.48 to 0.2, 0.25, 0.08).
        double thinTwig = TreeImpactFracture.failureScore(
                18.0, 0.08, 2.5, 1.10, 0.48, 4.0, 7.0, 0.004, 1.75, 1.0, true);
        double thickFork = TreeImpactFracture.failureScore(
                18.0, 3.00, 2.5, 1.10, 0.48, 4.0, 2.0, 1.50, 1.75, 1.0, true);
        double slowerTwig = TreeImpactFracture.failureScore(
                18.0, 0.08, 0.2, 0.25, 0.08, 4.0, 7.0, 0.004, 1.75, 1.0, true);
        require(thinTwig > thickFork && thinTwig > slowerTwig,
                "mass/joint size and impact energy no longer change fracture strength physically");
        // Zeros in the third to fifth arguments with the final flag false must give exactly 0.0,
        // not merely a small value.
        require(TreeImpactFracture.failureScore(
                        18.0, 0.08, 0.0, 0.0, 0.0, 4.0, 7.0, 0.004, 1.0, 1.0, false) == 0.0,
                "zero-speed non-support overlap invented dynamic fracture energy");
        // An input of 0.8 must map to 4.0 within the 1e-9 tolerance of close.
        require(close(TreeImpactFracture.equivalentFallHeight(0.8), 4.0),
                "normal-speed/fall-height conversion drifted from the canonical gravity constant");
    }

    private static void treeContactOnlyAllowsAcceptedDirectAttachment() {
        // The cases vary one input at a time: sibling changes the second argument from 7 to 8,
        // thickDirect the thickness values, root both ids to 0; the final argument is 2.0 only for
        // direct.
        TreeContactFracturePolicy.Decision direct =
                TreeContactFracturePolicy.evaluateHingeCandidate(
                        true, 7, 7, 0, true, 18.0, 0.08, 0.004, 0.48, 0.0, 2.0);
        TreeContactFracturePolicy.Decision sibling =
                TreeContactFracturePolicy.evaluateHingeCandidate(
                        true, 8, 7, 0, true, 18.0, 0.08, 0.004, 0.48, 0.0, 50.0);
        TreeContactFracturePolicy.Decision thickDirect =
                TreeContactFracturePolicy.evaluateHingeCandidate(
                        true, 7, 7, 0, true, 18.0, 3.0, 1.5, 0.48, 0.0, 50.0);
        TreeContactFracturePolicy.Decision root =
                TreeContactFracturePolicy.evaluateHingeCandidate(
                        true, 0, 0, 0, true, 18.0, 0.08, 0.004, 0.48, 0.0, 50.0);

        // The direct case must both fracture and score at least 1.1.
        require(direct.fractures() && direct.failureScore() >= 1.1,
                "accepted direct thin attachment no longer reaches the fracture planner");
        require(!sibling.fractures() && !thickDirect.fractures() && !root.fractures(),
                "tree contact admitted a sibling, thick fork or root via generic impact score");
    }

    private static void deterministicStressHasBoundedRuntimeAndAllocation() {
        // Warm up before measuring.
        scalarKernel(STRESS_CASES / 5);
        // The bean is fetched after the warm-up, and only the first full run lies between the time
        // and allocation readings; the second run serves only the determinism comparison.
        ThreadMXBean bean = threadAllocationBean();
        long threadId = Thread.currentThread().threadId();
        long allocatedBefore = bean.getThreadAllocatedBytes(threadId);
        long started = System.nanoTime();
        double first = scalarKernel(STRESS_CASES);
        long elapsed = System.nanoTime() - started;
        long allocated = bean.getThreadAllocatedBytes(threadId) - allocatedBefore;
        double second = scalarKernel(STRESS_CASES);
        blackHole = first + second;

        // Comparing raw bits is stricter than ==, so -0.0 and 0.0 differ, and two NaNs with the
        // same bits count as equal.
        require(Double.doubleToLongBits(first) == Double.doubleToLongBits(second),
                "same deterministic stress input produced a different result");
        require(Double.isFinite(first), "stress kernel produced a non-finite state");
        require(elapsed <= MAX_STRESS_NANOS,
                "200k scalar fall/fracture cases exceeded the five-second bound");
        // A negative difference also fails, as does anything over 262,144 bytes.
        require(allocated >= 0L && allocated <= MAX_SCALAR_ALLOCATED_BYTES,
                "allocation-free scalar path allocated " + allocated + " bytes");
        System.out.println("Tree fall scalar stress: cases=" + STRESS_CASES
                + ", elapsedMs=" + elapsed / 1_000_000.0D
                + ", allocatedBytes=" + allocated);
    }

    private static double scalarKernel(int cases) {
        // A fixed seed makes every call walk the same sequence, so equal case counts give
        // bit-identical sums.
        long state = 5573589319906701683L;
        double sum = 0.0;
        for (int index = 0; index < cases; index++) {
            // A 64-bit linear congruential step; multiplication overflow wraps silently, as long
            // arithmetic does in Java.
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Masking 21 bits and dividing by 2^21 − 1 = 2097151 maps the value onto [0, 1]
            // inclusive.
            double unitA = (double) ((state >>> 11) & 0x1fffffL) / 2097151.0D;
            state = state * 6364136223846793005L + 1442695040888963407L;
            double unitB = (double) ((state >>> 17) & 0x1fffffL) / 2097151.0D;
            double start = unitA * 0.9D;
            // target spans start + 0.04 up to π; for example unitA 0 and unitB 1 give start 0 and
            // target π.
            double target = start + 0.04D + unitB * (Math.PI - start - 0.04D);
            double initialSpeed = unitA * 0.35D;
            // The fourth argument cycles through 2 to 40 as index % 39 runs from 0 to 38.
            int duration = TreeHingeMotion.duration(
                    start, target, Math.PI / 2.0D, 2 + index % 39, initialSpeed);
            double angle = TreeHingeMotion.angleAt(
                    start, target, Math.PI / 2.0D, 2 + index % 39,
                    initialSpeed, duration * unitB);
            double normalSpeed = 0.01D + unitB * 1.2D;
            double score = TreeImpactFracture.failureScore(
                    2.0D + unitA * 80.0D, 0.03D + unitB * 8.0D,
                    TreeImpactFracture.equivalentFallHeight(normalSpeed), angle - start,
                    normalSpeed, 0.25D + unitA * 12.0D, 0.25D + unitB * 16.0D,
                    0.002D + unitB * 2.0D, 0.5D + unitA, 0.9D + unitB * 0.2D, (index & 1) == 0);
            // Every computed angle, score and duration feeds the sum, so the determinism check
            // covers all three outputs.
            sum += angle * 1.0e-6D + score * 1.0e-9D + duration * 1.0e-8D;
        }
        return sum;
    }

    private static ThreadMXBean threadAllocationBean() {
        java.lang.management.ThreadMXBean raw = ManagementFactory.getThreadMXBean();
        // Allocation counters exist only on the com.sun.management subtype; a JVM whose bean is
        // not that subtype fails here.
        require(raw instanceof ThreadMXBean,
                "JDK does not expose per-thread allocation accounting");
        ThreadMXBean bean = (ThreadMXBean) raw;
        require(bean.isThreadAllocatedMemorySupported(),
                "JDK does not support per-thread allocation accounting");
        if (!bean.isThreadAllocatedMemoryEnabled()) {
            // Enabling allocation accounting changes the JVM-wide bean setting, not just this
            // thread's.
            bean.setThreadAllocatedMemoryEnabled(true);
        }
        return bean;
    }

    private static boolean close(double first, double second) {
        // An absolute tolerance of 1e-9, applied regardless of magnitude.
        return Math.abs(first - second) <= 1.0e-9D;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Tree fall-physics self-test failed: " + message);
        }
    }
}
