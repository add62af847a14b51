/*
 * Summarizes a removal attempt: whether matching documents were found, how many operations were
 * planned and completed, and one message per failure. The constructor rejects negative counts, a
 * completed count above the expected count, and a success flag not backed by found documents, at
 * least one operation, full completion and no failures.
 */
package com.draritix.objanim.common.animation;

import java.util.List;

public record AnimationSetRemovalResult(
        boolean success,
        boolean found,
        int expectedOperations,
        int completedOperations,
        List<String> failures) {
    public AnimationSetRemovalResult {
        // A null list becomes empty, and any other list is copied so later changes by the caller
        // cannot alter the result.
        failures = failures == null ? List.of() : List.copyOf(failures);
        if (expectedOperations < 0 || completedOperations < 0
                || completedOperations > expectedOperations) {
            throw new IllegalArgumentException("invalid removal operation counts");
        }
        if (success && (!found || expectedOperations == 0
                || completedOperations != expectedOperations || !failures.isEmpty())) {
            throw new IllegalArgumentException("successful removal result is inconsistent");
        }
    }

    public boolean partialFailure() {
        // A removal is partial only when it was found, failed, and at least one operation still
        // completed.
        return found && !success && completedOperations > 0;
    }

    public String message() {
        if (success) return "removed " + completedOperations + " animation-set document(s)";
        // A discovery failure is not found yet has a failure, so it falls through to the "failed"
        // prefix with 0/0.
        if (!found && failures.isEmpty()) return "no matching animation-set document found";
        String prefix = partialFailure() ? "partial removal" : "animation-set removal failed";
        return prefix + " (" + completedOperations + "/" + expectedOperations + "): "
                + String.join("; ", failures);
    }

    public static AnimationSetRemovalResult notFound() {
        return new AnimationSetRemovalResult(false, false, 0, 0, List.of());
    }

    public static AnimationSetRemovalResult discoveryFailure(String message) {
        return new AnimationSetRemovalResult(false, false, 0, 0,
                List.of(message == null || message.isBlank()
                        ? "document discovery failed" : message));
    }
}
