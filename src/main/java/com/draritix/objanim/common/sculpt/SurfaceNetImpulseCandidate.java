/*
 * Pairs the sequence of a recorded jump or boost with how far a received upward value lies from
 * that record's expected value, so that the closest match can be picked.
 */
package com.draritix.objanim.common.sculpt;

record SurfaceNetImpulseCandidate(long ownerSequence, double predictionError) {
    /**
     * The sentinel holds the largest sequence and an infinite error, so `valid()` rejects it.
     */
    static final SurfaceNetImpulseCandidate NONE = new SurfaceNetImpulseCandidate(
            Long.MAX_VALUE, Double.POSITIVE_INFINITY);

    boolean valid() {
        return ownerSequence != Long.MAX_VALUE && Double.isFinite(predictionError);
    }

    /**
     * An invalid candidate never wins, and a valid one beats an invalid one. Errors within 1e-9 of
     * each other tie, and the lower sequence wins; for example, with errors 0.01 and 0.01,
     * sequence 5 beats sequence 7.
     */
    boolean isBetterThan(SurfaceNetImpulseCandidate other) {
        if (!valid()) {
            return false;
        }
        if (other == null || !other.valid()) {
            return true;
        }
        if (predictionError < other.predictionError - 1.0E-9D) {
            return true;
        }
        if (Math.abs(predictionError - other.predictionError) <= 1.0E-9D) {
            return ownerSequence < other.ownerSequence;
        }
        return false;
    }
}
