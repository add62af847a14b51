/*
 * Drives SculptDebrisVboRefreshPolicy through a simulated render loop, keeping the renderer state
 * in local counters. Steady frames with no light change must cause no upload after the first one,
 * and a changed light revision must cause exactly one. A recorded upload failure must block
 * retries until the revision moves, and a rejected program may be retried only when its generation
 * changes. A final case checks that a light revision overflowing past Long.MAX_VALUE still counts
 * as a change.
 */
package com.draritix.objanim.client.sculpt;

public final class SculptDebrisVboRefreshPolicySelfTest {
    private SculptDebrisVboRefreshPolicySelfTest() {
    }

    public static void main(String[] args) {
        long lightRevision = 0L;
        // Long.MIN_VALUE marks that nothing has been uploaded yet. The first check passes
        // bufferPresent = false, which forces an upload whatever the revisions are.
        long uploadedRevision = Long.MIN_VALUE;
        check(SculptDebrisVboRefreshPolicy.needsUpload(false, uploadedRevision, lightRevision),
                "initial upload missing");
        uploadedRevision = lightRevision;
        int uploads = 1;
        // Ten thousand frames with lightBytesChanged = false leave the revision at 0, equal to the
        // uploaded one, so the upload count must stay at 1.
        for (int frame = 0; frame < 10_000; frame++) {
            lightRevision = SculptDebrisVboRefreshPolicy.advanceLightRevision(
                    lightRevision, false);
            if (SculptDebrisVboRefreshPolicy.needsUpload(
                    true, uploadedRevision, lightRevision)) {
                uploads++;
            }
        }
        check(uploads == 1, "steady render frames caused VBO reuploads");

        lightRevision = SculptDebrisVboRefreshPolicy.advanceLightRevision(
                lightRevision, true);
        check(SculptDebrisVboRefreshPolicy.needsUpload(
                        true, uploadedRevision, lightRevision),
                "changed light bytes did not reupload");
        uploadedRevision = lightRevision;
        check(!SculptDebrisVboRefreshPolicy.needsUpload(
                        true, uploadedRevision, lightRevision),
                "same light revision uploaded twice");

        // Tests the failure latch. With failureRecorded true and the failed revision equal to the
        // current one, no frame may retry. Advancing the revision once must release the latch.
        long failedRevision = lightRevision;
        int retries = 0;
        for (int frame = 0; frame < 10_000; frame++) {
            if (SculptDebrisVboRefreshPolicy.mayRetryAfterFailure(
                    true, failedRevision, lightRevision)) {
                retries++;
            }
        }
        check(retries == 0, "failed VBO upload retried every render frame");
        lightRevision = SculptDebrisVboRefreshPolicy.advanceLightRevision(
                lightRevision, true);
        check(SculptDebrisVboRefreshPolicy.mayRetryAfterFailure(
                        true, failedRevision, lightRevision),
                "new light revision did not release failure latch");

        long programGeneration = 17L;
        long rejectedProgramGeneration = Long.MIN_VALUE;
        int programUploadAttempts = 0;
        // Across 1,000 light revisions the program generation stays at 17, so only the first pass,
        // against the MIN_VALUE sentinel, may attempt an upload. Bumping the generation to 18 must
        // allow a retry.
        for (long changedLightRevision = 0L;
                changedLightRevision < 1_000L;
                changedLightRevision++) {
            if (SculptDebrisVboRefreshPolicy.mayRetryRejectedProgram(
                    rejectedProgramGeneration, programGeneration)) {
                programUploadAttempts++;
                rejectedProgramGeneration = programGeneration;
            }
        }
        check(programUploadAttempts == 1,
                "foreign program retried a full upload on light revisions");
        check(SculptDebrisVboRefreshPolicy.mayRetryRejectedProgram(
                        rejectedProgramGeneration, programGeneration + 1L),
                "shader reload did not release program rejection latch");

        // Long.MAX_VALUE + 1 overflows to Long.MIN_VALUE, which still differs from the uploaded
        // MAX_VALUE, so needsUpload must report the change.
        lightRevision = Long.MAX_VALUE;
        uploadedRevision = Long.MAX_VALUE;
        lightRevision = SculptDebrisVboRefreshPolicy.advanceLightRevision(
                lightRevision, true);
        check(SculptDebrisVboRefreshPolicy.needsUpload(
                        true, uploadedRevision, lightRevision),
                "revision wrap hid a light update");
        System.out.println("SculptDebrisVboRefreshPolicySelfTest OK");
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
