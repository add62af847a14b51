package com.draritix.objanim.client.sculpt;

/** CPU policy for the persistent VBO. Frame rate must not multiply uploads. */
final class SculptDebrisVboRefreshPolicy {
    private SculptDebrisVboRefreshPolicy() {
    }

    /** Upload when the buffer is missing or the light revision changed. */
    static boolean needsUpload(
            boolean bufferPresent,
            long uploadedLightRevision,
            long currentLightRevision) {
        // Any revision difference counts, including a long that has wrapped past MAX_VALUE.
        return !bufferPresent || uploadedLightRevision != currentLightRevision;
    }

    static long advanceLightRevision(long current, boolean lightBytesChanged) {
        // Overflow wraps to Long.MIN_VALUE, which still differs from the previous revision, so the
        // change is not lost.
        return lightBytesChanged ? current + 1L : current;
    }

    /** One failed revision is latched; the next change releases the latch. */
    static boolean mayRetryAfterFailure(
            boolean failureRecorded,
            long failedLightRevision,
            long currentLightRevision) {
        // While the failed revision is still current, every frame answers false, so a failure
        // costs one attempt per revision.
        return !failureRecorded || failedLightRevision != currentLightRevision;
    }

    /** A rejected program is retried only after the program generation changes. */
    static boolean mayRetryRejectedProgram(
            long rejectedProgramGeneration,
            long currentProgramGeneration) {
        // A light revision alone never releases this latch. Only a new program generation does.
        return rejectedProgramGeneration != currentProgramGeneration;
    }
}
