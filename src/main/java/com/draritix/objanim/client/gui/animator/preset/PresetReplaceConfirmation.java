/*
 * Keeps at most one armed replace request. A second confirmation succeeds only when its request
 * equals the armed one, and any check through consumeIfExact disarms it whether it matched or not.
 */
package com.draritix.objanim.client.gui.animator.preset;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Exact second-confirmation state for replacing data with a preset. */
public final class PresetReplaceConfirmation {
    public record Request(String presetId, String activity, List<String> targets, long revision) {
        public Request {
            presetId = normalize(presetId);
            activity = normalize(activity);
            // Targets keep their case but are trimmed, deduplicated and sorted, so
            // List.of("Arm.R", "Arm.L") and List.of("Arm.L", "Arm.R") compare equal; blank entries
            // are dropped.
            targets = targets == null ? List.of() : targets.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .distinct()
                .sorted()
                .toList();
        }

        public static Request of(String presetId, String activity, Collection<String> targets, long revision) {
            return new Request(presetId, activity, targets == null ? List.of() : List.copyOf(targets), revision);
        }

        private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    }

    private Request armed;

    public void arm(Request request) { armed = request; }

    public boolean consumeIfExact(Request request) {
        boolean matches = armed != null && armed.equals(request);
        // Cleared even on a mismatch so that a stale confirmation cannot satisfy a later,
        // different request.
        armed = null;
        return matches;
    }

    public boolean isArmedFor(Request request) { return armed != null && armed.equals(request); }
    public boolean isArmed() { return armed != null; }
    public void cancel() { armed = null; }
}
