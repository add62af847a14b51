package com.draritix.objanim.common.tree;

/**
 * Pure, deterministic rules for rigid-tree impact breakage. This class decides only whether one rigid collision
 * response is strong enough to request fragmentation.
 */
final class TreeContactFracturePolicy {
    /** Score at or above which a contact fractures. */
    static final double MIN_FAILURE_SCORE = 1.10;

    enum Event {
        HINGE_STOP,
        FREE_RIGID
    }

    record Decision(boolean fractures, double failureScore) {
        /**
         * Unlike the gated rejections below, NO reports a score of 0 instead of carrying the
         * existing score forward.
         */
        private static final Decision NO = new Decision(false, 0.0);
    }

    private TreeContactFracturePolicy() {}

    /** Whether a tree-surface contact with budget left still waits for planner admission. */
    static boolean waitsForPlanner(boolean treeSurface, int remainingBudget, boolean plannerAdmitted) {
        // A contact with no budget left never waits.
        return treeSurface && remainingBudget > 0 && !plannerAdmitted;
    }

    /**
     * Hinge-stop evaluation, only for contacts on the hinge's own attachment component. A static hinge makes no
     * progress, so the motion fraction is zero.
     */
    static Decision evaluateHingeCandidate(boolean treeSurface, int attachmentComponent, int contactComponent,
                                           int rootComponent, boolean parentOwned, double wholeMass,
                                           double groupMass, double jointCrossSection,
                                           double normalApproachSpeed, double contactNormalY,
                                           double existingFailureScore) {
        if (!treeSurface || attachmentComponent != contactComponent) return Decision.NO;
        // Contact on the root component is rejected inside evaluate. A motion fraction of 0 always
        // counts as no progress.
        return evaluate(Event.HINGE_STOP, true, true, attachmentComponent == rootComponent,
                parentOwned, wholeMass, groupMass, jointCrossSection, normalApproachSpeed,
                contactNormalY, 0.0, existingFailureScore);
    }

    static Decision evaluate(Event event, boolean treeSurface, boolean directComponent, boolean rootComponent,
                             boolean parentOwned, double wholeMass, double groupMass,
                             double jointCrossSection, double normalApproachSpeed, double contactNormalY,
                             double motionFraction, double existingFailureScore) {
        // Reject ineligible contacts and non-finite or out-of-range inputs.
        if (event == null || !treeSurface || !directComponent || rootComponent || !parentOwned
                || !finitePositive(wholeMass) || !finitePositive(groupMass)
                || !finitePositive(jointCrossSection) || !Double.isFinite(normalApproachSpeed)
                || normalApproachSpeed < 0.0 || !Double.isFinite(contactNormalY)
                || Math.abs(contactNormalY) > 1.000001 || !Double.isFinite(motionFraction)
                || motionFraction < 0.0 || motionFraction > 1.0
                || !Double.isFinite(existingFailureScore)) return Decision.NO;
        // Groups that are too heavy or joined too broadly do not fracture.
        double maximumGroupMass = Math.max(0.35, wholeMass * 0.28);
        double maximumJointCrossSection = Math.max(0.04, groupMass * 0.45);
        if (groupMass > maximumGroupMass || jointCrossSection > maximumJointCrossSection) {
            // Rejected contacts keep the non-negative existing score rather than resetting it.
            return new Decision(false, Math.max(0.0, existingFailureScore));
        }
        // Mainly horizontal normals count as lateral; slow non-hinge contacts never fracture.
        boolean lateral = Math.abs(contactNormalY) <= 0.82;
        boolean noProgress = motionFraction <= 0.20;
        // Hinge stops skip this speed gate.
        if (event != Event.HINGE_STOP && normalApproachSpeed < (noProgress ? 0.008 : 0.012)) {
            return new Decision(false, Math.max(0.0, existingFailureScore));
        }
        // Stalled motion and lateral contacts amplify the accumulated score.
        double progressMultiplier = noProgress ? 1.15 : 1.0;
        double directionMultiplier = lateral ? 1.12 : 0.78;
        // Speed never enters the score, which only scales the existing one. For example, 0.86
        // stalled and lateral gives 0.86 * 1.15 * 1.12 ≈ 1.108, which fractures. The same contact
        // with a steep normal gives 0.86 * 1.15 * 0.78 ≈ 0.771, which does not.
        double score = Math.max(0.0, existingFailureScore) * progressMultiplier * directionMultiplier;
        return new Decision(score >= MIN_FAILURE_SCORE, score);
    }

    private static boolean finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0;
    }
}
