package com.draritix.objanim.common.sound;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure, Minecraft-free policy for bounded, cancellable, lifecycle-safe sound playback. */
public final class CustomSoundPolicy {
    // Hard limits bounding simultaneous OpenAL or decode work.
    public static final int MAX_CACHED_BUFFERS = 64;
    public static final int MAX_ACTIVE_SOURCES = 32;
    public static final int MAX_PENDING_DECODE_BATCHES = 32;
    public static final int MAX_PLAYS_PER_BATCH = 32;
    public static final long MAX_OGG_BYTES = 16L * 1024L * 1024L;
    public static final long MAX_PCM_BYTES_PER_BUFFER = 32L * 1024L * 1024L;
    public static final long MAX_TOTAL_BUFFER_BYTES = 64L * 1024L * 1024L;
    public static final int MAX_SAMPLE_RATE = 192_000;
    public static final int MAX_SECONDS = 300;

    private CustomSoundPolicy() {
    }

    /** One non-empty OGG component with no path or drive traversal semantics. */
    public static boolean isSafeFilename(String filename) {
        // A colon is rejected so drive-relative names such as "C:step.ogg" cannot slip through.
        // The trim check rejects leading or trailing spaces.
        if (filename == null || filename.isBlank() || !filename.equals(filename.trim())
                || !filename.toLowerCase(Locale.ROOT).endsWith(".ogg")
                || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0
                || filename.indexOf(':') >= 0) {
            return false;
        }
        try {
            // Names the platform cannot parse throw a RuntimeException and are treated as unsafe.
            Path relative = Path.of(filename);
            return !relative.isAbsolute()
                    && relative.getNameCount() == 1
                    && relative.getFileName().toString().equals(filename)
                    && !filename.equals(".")
                    && !filename.equals("..");
        } catch (RuntimeException invalidPath) {
            return false;
        }
    }

    /**
     * Minecraft's sound master slider is applied by the active OpenAL listener.
     * It must not also multiply source gain, or the configured master is squared.
     */
    public static float minecraftCategoryGain(float categoryGain) {
        // NaN and infinities fail muted. Other values are clamped to [0, 1].
        if (!Float.isFinite(categoryGain)) {
            return 0F;
        }
        return Math.max(0F, Math.min(1F, categoryGain));
    }

    /**
     * Combines manager and Minecraft category gains. Minecraft's exclusive
     * master slider is supplied by the global OpenAL listener.
     */
    public static float effectiveGain(float managerGain, float categoryGain) {
        // Manager gain may boost up to 4x. For example, 0.8 × 0.25 = 0.2.
        float safeManagerGain = Float.isFinite(managerGain)
                ? Math.max(0F, Math.min(4F, managerGain)) : 0F;
        float safeCategory = minecraftCategoryGain(categoryGain);
        return safeManagerGain * safeCategory;
    }

    public enum PauseAction { NONE, PAUSE, RESUME }

    public record PauseDecision(PauseAction action, boolean pausedByManagerAfter) {
    }

    /** Only sources paused by this manager are eligible for automatic resume. */
    public static PauseDecision pauseDecision(boolean gamePaused, boolean pausedByManager,
            SourceState sourceState) {
        // A null state counts as OTHER, so it never triggers a pause or a resume.
        SourceState state = sourceState == null ? SourceState.OTHER : sourceState;
        // Only a playing source not already paused by the manager is paused. The flag records
        // ownership so that a later resume is allowed.
        if (gamePaused && !pausedByManager && state == SourceState.PLAYING) {
            return new PauseDecision(PauseAction.PAUSE, true);
        }
        // On unpause the flag always clears. A source that is no longer PAUSED (for example,
        // stopped) is left alone and will not be resumed later.
        if (!gamePaused && pausedByManager) {
            return new PauseDecision(state == SourceState.PAUSED
                    ? PauseAction.RESUME : PauseAction.NONE, false);
        }
        return new PauseDecision(PauseAction.NONE, pausedByManager);
    }

    public enum SourceState { PLAYING, PAUSED, OTHER }

    /** Returns PCM byte length, rejecting any allocation over the per-buffer budget. */
    public static long checkedPcmBytes(int samplesPerChannel, int channelCount) {
        // Only mono and stereo are accepted, at 2 bytes per 16-bit value. For example, 48000 × 2 ×
        // 2 = 192,000 bytes for one stereo second.
        if (samplesPerChannel <= 0 || (channelCount != 1 && channelCount != 2)) {
            throw new IllegalArgumentException("unsupported PCM shape");
        }
        long values = Math.multiplyExact((long) samplesPerChannel, channelCount);
        long bytes = Math.multiplyExact(values, 2L);
        if (bytes > MAX_PCM_BYTES_PER_BUFFER) {
            throw new IllegalArgumentException("decoded PCM exceeds per-buffer budget: " + bytes);
        }
        return bytes;
    }

    public static boolean cacheFits(long currentBytes, int currentBuffers, long requestedBytes) {
        // A request that is non-positive or over the per-buffer cap never fits. For such a
        // request, planAdmission lists every unreferenced candidate and still reports not
        // admitted.
        if (currentBytes < 0L || currentBuffers < 0 || requestedBytes <= 0L
                || requestedBytes > MAX_PCM_BYTES_PER_BUFFER) {
            return false;
        }
        // Subtracting instead of adding avoids overflow. requestedBytes is at most 32 MiB here, so
        // the right side stays positive. The count must leave room for one more buffer.
        return currentBuffers < MAX_CACHED_BUFFERS
                && currentBytes <= MAX_TOTAL_BUFFER_BYTES - requestedBytes;
    }

    /** Source-reference snapshot; zero-reference buffers are safe to delete. */
    public record BufferCandidate(long bytes, int references) {
    }

    /** Oldest-first indices represent the reference snapshot used to make room. */
    public record AdmissionPlan(boolean admitted, List<Integer> evictionIndices,
            long bytesAfterEviction, int countAfterEviction) {
    }

    /**
     * Chooses least-recently-used, currently unreferenced buffers needed to fit
     * one new buffer.
     */
    public static AdmissionPlan planAdmission(long currentBytes, int currentBuffers,
            long requestedBytes, List<BufferCandidate> oldestFirst) {
        long bytes = currentBytes;
        int count = currentBuffers;
        List<Integer> evictions = new ArrayList<>();
        List<BufferCandidate> candidates = oldestFirst == null ? List.of() : oldestFirst;
        // Stops as soon as the request fits. Indices refer to positions in oldestFirst.
        for (int i = 0; !cacheFits(bytes, count, requestedBytes) && i < candidates.size(); i++) {
            BufferCandidate candidate = candidates.get(i);
            // Referenced, null or empty buffers are never chosen.
            if (candidate == null || candidate.references() != 0 || candidate.bytes() <= 0L) {
                continue;
            }
            // Clamping keeps an inconsistent snapshot from going negative, which would make
            // cacheFits reject the request.
            bytes = Math.max(0L, bytes - candidate.bytes());
            count = Math.max(0, count - 1);
            evictions.add(i);
        }
        // When candidates run out, admitted is false but the chosen evictions are still returned.
        return new AdmissionPlan(cacheFits(bytes, count, requestedBytes),
                List.copyOf(evictions), bytes, count);
    }
}
