/*
 * Finds the angle at which a body turning through a range of angles first touches something, and
 * picks which detachable component groups break off at impact. firstContact walks from a minimum
 * to a maximum angle in bounded steps. For each interval it first asks the optional sweep sampler
 * for a hit, then samples the end angle with the point sampler, and on the first new contact
 * bisects back toward the interval start. The record constructors replace non-finite or null
 * vectors, so plans always carry finite points and unit normals. selectBreaks greedily keeps the
 * best-scoring candidates whose component sets do not overlap, and the score helpers delegate to
 * TreeImpactFracture.
 */
package com.draritix.objanim.common.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministically chooses the first contacting intermediate falling pose of a rigid descent.
 *
 * <p>Coarse sampling is intentionally bounded; the first interval containing body contact is then
 * refined with a fixed bisection depth. Selected topology breaks must have disjoint, non-empty
 * component sets that exclude the root component.</p>
 */
final class TreeRigidMotionPlanner {
    /**
     * A probe counts as touching only when its minimum clearance is at or below this distance.
     */
    static final double CONTACT_EPSILON = 1.0d / 64.0d;
    static final double COARSE_ANGLE_STEP = 0.1308996938995747d;
    /**
     * Caps the number of coarse intervals, so a wide range gets intervals wider than
     * COARSE_ANGLE_STEP.
     */
    static final int MAX_COARSE_STEPS = 16;
    /**
     * Five halvings shrink the contacting interval to 1/32 of its coarse width.
     */
    static final int BISECTION_STEPS = 5;
    /**
     * Hard cap on how many breaks selectBreaks returns, whatever maximumBreaks the caller passes.
     */
    static final int MAX_IMPACT_BREAKS = 2;

    private TreeRigidMotionPlanner() {}

    enum ContactState {
        /** Contact was found at the plan's angle. */
        CONTACT,
        /** Samples were loaded but no contact was found within the sampled range. */
        NO_CONTACT,
        /** No loaded samples were available, so a contact plan must wait. */
        WAITING
    }

    record AngleProbe(
            int loadedSamples,
            int supportedSamples,
            double minimumClearance,
            int component,
            Vec3 worldPoint,
            Vec3 normal) {
        /**
         * A null or non-finite point becomes zero, and a non-finite or near-zero normal becomes
         * straight up; any other normal is rescaled to unit length.
         */
        AngleProbe {
            worldPoint = finite(worldPoint) ? worldPoint : Vec3.ZERO;
            normal = finite(normal) && normal.lengthSqr() > 1.0e-12d
                    ? normal.normalize() : new Vec3(0.0d, 1.0d, 0.0d);
        }

        /**
         * Needs at least one supported sample, so the infinite clearance of an empty probe never
         * counts as contact.
         */
        boolean contacts() {
            return supportedSamples > 0 && Double.isFinite(minimumClearance)
                    && minimumClearance <= CONTACT_EPSILON;
        }

        /**
         * A negative loaded count is clamped to zero, and component -1 marks that there is no
         * touching component.
         */
        static AngleProbe empty(int loadedSamples) {
            return new AngleProbe(Math.max(0, loadedSamples), 0, Double.POSITIVE_INFINITY,
                    -1, Vec3.ZERO, new Vec3(0.0d, 1.0d, 0.0d));
        }
    }

    /**
     * Result of a check over a whole angle interval; firstContact clamps its angle into the
     * interval it asked about.
     */
    record SweepProbe(double angle, int component, Vec3 worldPoint, Vec3 normal) {
        SweepProbe {
            angle = Double.isFinite(angle) ? angle : 0.0d;
            worldPoint = finite(worldPoint) ? worldPoint : Vec3.ZERO;
            normal = finite(normal) && normal.lengthSqr() > 1.0e-12d
                    ? normal.normalize() : new Vec3(0.0d, 1.0d, 0.0d);
        }
    }

    record ContactPlan(ContactState state, double angle, int component,
                       Vec3 worldPoint, Vec3 normal) {
        ContactPlan {
            // Negative angles become zero and non-finite angles become zero.
            angle = Double.isFinite(angle) ? Math.max(0.0d, angle) : 0.0d;
            worldPoint = finite(worldPoint) ? worldPoint : Vec3.ZERO;
            normal = finite(normal) && normal.lengthSqr() > 1.0e-12d
                    ? normal.normalize() : new Vec3(0.0d, 1.0d, 0.0d);
        }
    }

    @FunctionalInterface
    interface AngleSampler {
        AngleProbe sample(double angle);
    }

    @FunctionalInterface
    interface SweepSampler {
        /**
         * Returns null when nothing is hit between the two angles.
         */
        @Nullable SweepProbe sample(double fromAngle, double toAngle);
    }

    static ContactPlan firstContact(double rawMaximumAngle, AngleSampler sampler,
                                    @Nullable SweepSampler sweeper) {
        return firstContact(0.0d, rawMaximumAngle, sampler, sweeper);
    }

    static ContactPlan firstContact(double rawMinimumAngle, double rawMaximumAngle,
                                    AngleSampler sampler, @Nullable SweepSampler sweeper) {
        // Both angles are clamped to [0, π]; a non-finite minimum becomes 0 and a non-finite
        // maximum becomes a quarter turn.
        double minimumAngle = Double.isFinite(rawMinimumAngle)
                ? Math.max(0.0d, Math.min(Math.PI, rawMinimumAngle)) : 0.0d;
        double maximumAngle = Double.isFinite(rawMaximumAngle)
                ? Math.max(0.0d, Math.min(Math.PI, rawMaximumAngle)) : Math.PI * 0.5d;
        // Raising the maximum to the minimum keeps the range non-negative; a zero-width range
        // still gets one step.
        maximumAngle = Math.max(minimumAngle, maximumAngle);
        if (sampler == null) return new ContactPlan(
                ContactState.WAITING, 0.0d, -1, Vec3.ZERO, new Vec3(0.0d, 1.0d, 0.0d));

        // Example: a range of 1.0 gives ceil(1.0 / 0.1309) = 8 steps, while a range of 3.0 would
        // give 23 and is capped to 16.
        int steps = Math.max(1, Math.min(MAX_COARSE_STEPS,
                (int) Math.ceil((maximumAngle - minimumAngle) / COARSE_ANGLE_STEP)));
        AngleProbe previous = sampler.sample(minimumAngle);
        int loaded = previous == null ? 0 : previous.loadedSamples();
        // When the body already touches at the start angle, a sweeper exists and the range is
        // non-empty, that touch is taken as resting support and ignored until a sample clears it;
        // otherwise a starting touch is returned at once at the minimum angle.
        boolean leavingInitialContact = previous != null && previous.contacts()
                && sweeper != null && maximumAngle > minimumAngle + 1.0e-9d;
        if (previous != null && previous.contacts() && !leavingInitialContact) {
            return contact(minimumAngle, previous);
        }
        double previousAngle = minimumAngle;
        for (int step = 1; step <= steps; step++) {
            // Deriving the angle from step / steps, not by adding a step each time, makes the last
            // step land exactly on the maximum.
            double angle = minimumAngle + (maximumAngle - minimumAngle) * step / steps;
            // The sweep runs before the point sample, so a hit between two samples wins over the
            // end sample.
            SweepProbe swept = sweeper == null ? null : sweeper.sample(previousAngle, angle);
            if (swept != null) return new ContactPlan(ContactState.CONTACT,
                    clamp(swept.angle(), previousAngle, angle), swept.component(),
                    swept.worldPoint(), swept.normal());
            AngleProbe current = sampler.sample(angle);
            // The loaded count adds up every sample, bisection included, and at the end decides
            // NO_CONTACT versus WAITING.
            if (current != null) loaded += current.loadedSamples();
            // A surface already supporting the tree at the start is not the next contact.
            // Once a coarse sample clears it, contact counts again.
            if (current != null && !current.contacts()) leavingInitialContact = false;
            if (current != null && current.contacts() && !leavingInitialContact) {
                double low = previousAngle;
                double high = angle;
                AngleProbe highProbe = current;
                // Invariant: high always holds a contacting probe and low the last angle without a
                // new contact. Example: an interval of width 0.1309 narrows to about 0.0041.
                for (int refinement = 0; refinement < BISECTION_STEPS; refinement++) {
                    double middle = (low + high) * 0.5d;
                    AngleProbe middleProbe = sampler.sample(middle);
                    if (middleProbe != null) loaded += middleProbe.loadedSamples();
                    // A null middle probe counts as no contact and moves the lower bound up.
                    if (middleProbe != null && middleProbe.contacts()) {
                        high = middle;
                        highProbe = middleProbe;
                    } else {
                        low = middle;
                    }
                }
                // Returns the earliest contacting angle found, with that probe's component, point
                // and normal.
                return contact(high, highProbe);
            }
            previous = current;
            previousAngle = angle;
        }
        // Without contact the plan reports the maximum angle; WAITING means no sample reported any
        // loaded data.
        return new ContactPlan(loaded > 0 ? ContactState.NO_CONTACT : ContactState.WAITING,
                maximumAngle, -1, Vec3.ZERO, new Vec3(0.0d, 1.0d, 0.0d));
    }

    private static ContactPlan contact(double angle, AngleProbe probe) {
        return new ContactPlan(ContactState.CONTACT, angle, probe.component(),
                probe.worldPoint(), probe.normal());
    }

    /**
     * The constructor drops negative ids, removes duplicates and sorts; a null array becomes empty
     * and a non-finite score becomes negative infinity, so it sorts last and fails any finite
     * minimum.
     */
    record BreakCandidate(int attachmentComponent, int[] components, double score) {
        BreakCandidate {
            components = components == null ? new int[0] : Arrays.stream(components)
                    .filter(component -> component >= 0)
                    .distinct()
                    .sorted()
                    .toArray();
            score = Double.isFinite(score) ? score : Double.NEGATIVE_INFINITY;
        }
    }

    static List<BreakCandidate> selectBreaks(List<BreakCandidate> candidates, int rootComponent,
                                             int maximumBreaks, double minimumScore) {
        if (candidates == null || candidates.isEmpty() || maximumBreaks <= 0) return List.of();
        ArrayList<BreakCandidate> ordered = new ArrayList<>(candidates);
        // Highest score first, with ties broken by the lower attachment component, so the choice
        // does not depend on input order except for exact duplicates.
        ordered.sort(Comparator.comparingDouble(BreakCandidate::score).reversed()
                .thenComparingInt(BreakCandidate::attachmentComponent));
        ArrayList<BreakCandidate> selected = new ArrayList<>(Math.min(MAX_IMPACT_BREAKS, maximumBreaks));
        BitSet claimed = new BitSet();
        int limit = Math.min(MAX_IMPACT_BREAKS, maximumBreaks);
        for (BreakCandidate candidate : ordered) {
            if (selected.size() >= limit) break;
            // Skips weak candidates, those attached at the root and those with no components.
            if (candidate.score() < minimumScore
                    || candidate.attachmentComponent() == rootComponent
                    || candidate.components().length == 0) continue;
            boolean overlaps = false;
            // Example with a limit of 2: A {3,4} score 5 is taken, B {4,7} score 4 overlaps on 4
            // and is skipped, and C {8} score 3 is taken.
            for (int component : candidate.components()) {
                if (component == rootComponent || claimed.get(component)) {
                    overlaps = true;
                    break;
                }
            }
            if (overlaps) continue;
            selected.add(candidate);
            for (int component : candidate.components()) claimed.set(component);
        }
        // The returned list is immutable.
        return List.copyOf(selected);
    }

    static double quadraticProgress(double rawProgress) {
        // Example: 0.5 gives 0.25 and 2.0 is clamped to 1.0, giving 1.0.
        double progress = clamp(rawProgress, 0.0d, 1.0d);
        return progress * progress;
    }

    /**
     * Computes a structural-failure score for one selected gravity branch, treating the drop as a
     * quarter-turn fall with the matching gravity impact speed.
     */
    static double branchFailureScore(double wholeMass, double groupMass, double drop,
                                     double dynamicLever, double supportLever,
                                     double jointCrossSection, double proximity,
                                     double jitter, boolean directContact) {
        // The drop is clamped to be non-negative, with non-finite values becoming 0. The speed
        // √(2·g·drop) is the free-fall speed from that height, and the angle travel is fixed at a
        // quarter turn.
        double safeDrop = finiteNonNegative(drop);
        double normalSpeed = Math.sqrt(2.0d * TreeImpactFracture.GRAVITY * safeDrop);
        return impactFailureScore(wholeMass, groupMass, safeDrop, Math.PI * 0.5d, normalSpeed,
                dynamicLever, supportLever, jointCrossSection, proximity, jitter, directContact);
    }

    /** Impact failure score, delegated to {@link TreeImpactFracture}. */
    static double impactFailureScore(double wholeMass, double groupMass, double fallHeight,
                                     double angleTravel, double normalSpeed, double dynamicLever,
                                     double supportLever, double jointCrossSection,
                                     double proximity, double jitter, boolean directContact) {
        return TreeImpactFracture.failureScore(wholeMass, groupMass, fallHeight, angleTravel,
                normalSpeed, dynamicLever, supportLever, jointCrossSection, proximity,
                jitter, directContact);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0d, value) : 0.0d;
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
