/*
 * Regression checks for CustomSoundPolicy that need no test framework. Main runs five check groups
 * in a fixed order: PCM sizing, filenames, gain and pause, reference-safe eviction, and byte and
 * count budgets. Each group throws AssertionError at its first failed condition, so later groups
 * run only if earlier ones pass. "OK" is printed only when all groups complete.
 */
package com.draritix.objanim.common.sound;

import java.util.Collections;
import java.util.List;

/** Dependency-free regression checks for the pure sound policy. */
public final class CustomSoundPolicySelfTest {
    private CustomSoundPolicySelfTest() {
    }

    public static void main(String[] args) {
        checkedPcmBudgetsRejectOversizeStreams();
        filenamesRemainSingleSafeOggComponents();
        minecraftMixHonorsMutePauseAndResume();
        admissionNeverEvictsReferencedBuffers();
        admissionIsByteAndCountBounded();
        System.out.println("CustomSoundPolicySelfTest: OK");
    }

    private static void checkedPcmBudgetsRejectOversizeStreams() {
        // 48,000 samples per channel × 2 channels × 2 bytes per 16-bit sample = 192,000 bytes for
        // one stereo second.
        long stereoSecond = CustomSoundPolicy.checkedPcmBytes(48_000, 2);
        require(stereoSecond == 192_000L, "PCM byte calculation mismatch");
        // Integer.MAX_VALUE × 2 × 2 is about 8.6 GB, computed in long without overflow. It is
        // rejected by the 32 MiB per-buffer budget rather than by an arithmetic exception.
        expectRejected(() -> CustomSoundPolicy.checkedPcmBytes(Integer.MAX_VALUE, 2),
                "oversized PCM was accepted");
        // Six channels fails the shape check, which accepts only mono or stereo, before any size
        // is computed.
        expectRejected(() -> CustomSoundPolicy.checkedPcmBytes(1, 6),
                "unsupported channel count was accepted");
    }

    private static void filenamesRemainSingleSafeOggComponents() {
        require(CustomSoundPolicy.isSafeFilename("step.ogg"), "safe OGG was rejected");
        require(CustomSoundPolicy.isSafeFilename("STEP.OGG"), "case-insensitive OGG was rejected");
        // Each name trips a different guard: "/" or "\" separators, a drive colon, leading or
        // trailing whitespace that fails the trim equality, or a non-.ogg suffix.
        for (String unsafe : List.of(
                "../step.ogg", "dir/step.ogg", "dir\\step.ogg", "C:step.ogg",
                " step.ogg", "step.ogg ", "step.wav")) {
            require(!CustomSoundPolicy.isSafeFilename(unsafe),
                    "unsafe filename was accepted: " + unsafe);
        }
    }

    private static void minecraftMixHonorsMutePauseAndResume() {
        require(CustomSoundPolicy.minecraftCategoryGain(0F) == 0F,
                "Minecraft category mute was ignored");
        require(CustomSoundPolicy.minecraftCategoryGain(Float.NaN) == 0F,
                "non-finite category gain did not fail muted");
        // 0.8 × 0.25 = 0.2; compared with a tolerance because the float product is not exact.
        require(Math.abs(CustomSoundPolicy.effectiveGain(0.8F, 0.25F) - 0.2F) < 0.000001F,
                "effective source gain mismatch");
        // Category 0.5 gives source gain 0.5. Multiplying by a separate listener master of 0.5
        // models the final 0.25 output, so the master must not already be inside the source gain.
        float sourceGain = CustomSoundPolicy.effectiveGain(1F,
                CustomSoundPolicy.minecraftCategoryGain(0.5F));
        require(Math.abs(sourceGain - 0.5F) < 0.000001F,
                "Minecraft master was incorrectly applied to source gain");
        require(Math.abs(sourceGain * 0.5F - 0.25F) < 0.000001F,
                "listener master and source category composition mismatch");
        CustomSoundPolicy.PauseDecision pause = CustomSoundPolicy.pauseDecision(
                true, false, CustomSoundPolicy.SourceState.PLAYING);
        require(pause.action() == CustomSoundPolicy.PauseAction.PAUSE
                && pause.pausedByManagerAfter(), "playing source was not paused");
        // While the game stays paused, a source the manager already paused gets no second pause,
        // and the manager flag stays set.
        CustomSoundPolicy.PauseDecision stable = CustomSoundPolicy.pauseDecision(
                true, true, CustomSoundPolicy.SourceState.PAUSED);
        require(stable.action() == CustomSoundPolicy.PauseAction.NONE
                && stable.pausedByManagerAfter(), "pause was applied twice");
        // On unpause, only a manager-paused source in PAUSED state resumes, and the flag is
        // cleared.
        CustomSoundPolicy.PauseDecision resume = CustomSoundPolicy.pauseDecision(
                false, true, CustomSoundPolicy.SourceState.PAUSED);
        require(resume.action() == CustomSoundPolicy.PauseAction.RESUME
                && !resume.pausedByManagerAfter(), "manager-paused source was not resumed");
    }

    private static void admissionNeverEvictsReferencedBuffers() {
        long mib = 1024L * 1024L;
        // 64 MiB plus 16 MiB exceeds the 64 MiB total, so eviction is needed. Index 0 is skipped
        // because it has a reference. Evicting index 1 leaves 48 MiB in 2 buffers, which fits, so
        // the loop stops before reaching index 2.
        CustomSoundPolicy.AdmissionPlan plan = CustomSoundPolicy.planAdmission(
                64L * mib, 3, 16L * mib,
                List.of(new CustomSoundPolicy.BufferCandidate(32L * mib, 1),
                        new CustomSoundPolicy.BufferCandidate(16L * mib, 0),
                        new CustomSoundPolicy.BufferCandidate(16L * mib, 1)));
        require(plan.admitted(), "unreferenced buffer did not make room");
        require(plan.evictionIndices().equals(List.of(1)),
                "referenced buffer was selected for eviction: " + plan.evictionIndices());
        // Every candidate is referenced, so nothing is evicted and the cache stays over budget.
        plan = CustomSoundPolicy.planAdmission(64L * mib, 2, 32L * mib,
                List.of(new CustomSoundPolicy.BufferCandidate(32L * mib, 1),
                        new CustomSoundPolicy.BufferCandidate(32L * mib, 2)));
        require(!plan.admitted() && plan.evictionIndices().isEmpty(),
                "admission ignored live source references");
    }

    private static void admissionIsByteAndCountBounded() {
        long mib = 1024L * 1024L;
        // 64 MiB is above 64 − 1 MiB, so one 8 MiB unreferenced buffer is evicted, leaving 56 MiB.
        CustomSoundPolicy.AdmissionPlan bytes = CustomSoundPolicy.planAdmission(
                64L * mib, 2, 1L * mib,
                List.of(new CustomSoundPolicy.BufferCandidate(8L * mib, 0)));
        require(bytes.admitted() && bytes.bytesAfterEviction() == 56L * mib,
                "byte-budget eviction failed");
        List<CustomSoundPolicy.BufferCandidate> full = Collections.nCopies(
                CustomSoundPolicy.MAX_CACHED_BUFFERS,
                new CustomSoundPolicy.BufferCandidate(1L, 0));
        // The byte total is tiny, but 64 buffers is not below the 64-buffer limit. Evicting
        // exactly one 1-byte buffer leaves 63 buffers, which fits.
        CustomSoundPolicy.AdmissionPlan count = CustomSoundPolicy.planAdmission(
                CustomSoundPolicy.MAX_CACHED_BUFFERS, CustomSoundPolicy.MAX_CACHED_BUFFERS,
                1L, full);
        require(count.admitted() && count.evictionIndices().size() == 1,
                "count-budget eviction failed");
    }

    /**
     * Only IllegalArgumentException counts as the expected rejection; any other exception
     * propagates and ends the run.
     */
    private static void expectRejected(Runnable action, String message) {
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError(message);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
