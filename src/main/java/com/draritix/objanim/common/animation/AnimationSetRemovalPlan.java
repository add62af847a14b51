/*
 * Plans and runs removal of every stored document whose config carries a given visible
 * animation-set id, without touching storage itself. Callers pass the discovered documents as
 * Candidates and an Executor that performs each Operation. preferred picks one document to show,
 * create turns all matching documents into a deduplicated, ordered operation list, and execute
 * feeds that list to the executor and summarizes the outcome. Documents in the animation_sets
 * category are deleted; documents in any other category get a legacy cleanup instead.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure coordinator for removing one logical animation set. */
public final class AnimationSetRemovalPlan {
    /**
     * This category decides both the ranking in preferred and whether create plans a deletion.
     */
    public static final String RICH_CATEGORY = "animation_sets";

    /**
     * What cleaning a legacy document involves is left entirely to the Executor.
     */
    public enum Kind { DELETE_DOCUMENT, CLEAN_LEGACY_DOCUMENT }

    public record Candidate(String category, String storageId, UnifiedModelConfig config) {}

    public record Operation(Kind kind, String category, String storageId, UnifiedModelConfig config) {
        /**
         * Gives a "category/storageId" label, which prefixes each failure message.
         */
        public String reference() { return category + "/" + storageId; }
    }

    @FunctionalInterface
    public interface Executor { SaveResult execute(Operation operation); }

    private AnimationSetRemovalPlan() {}

    /** Picks one visible source. The canonical rich-storage document wins over other documents. */
    public static Candidate preferred(String visibleName, Collection<Candidate> candidates) {
        if (visibleName == null || visibleName.isBlank() || candidates == null || candidates.isEmpty()) {
            return null;
        }
        // A candidate ranks first only when its category is RICH_CATEGORY and its storage id
        // equals this derived id.
        String canonicalStorage = AnimationIdentity.animationSetStorageId(visibleName);
        // Ties at rank 1 fall back to category, then storage id, so the pick does not depend on
        // collection order. For example, animation_sets/other beats entities/x because
        // "animation_sets" sorts before "entities".
        return candidates.stream()
                .filter(candidate -> candidate != null
                        && candidate.category() != null
                        && candidate.storageId() != null
                        && candidate.config() != null)
                .filter(candidate -> visibleName.equals(candidate.config().getAnimationSetId()))
                .min(Comparator
                        .comparingInt((Candidate candidate) ->
                                RICH_CATEGORY.equals(candidate.category())
                                        && canonicalStorage.equals(candidate.storageId()) ? 0 : 1)
                        .thenComparing(Candidate::category)
                        .thenComparing(Candidate::storageId))
                .orElse(null);
    }

    /** Builds one operation for every source document carrying this visible ID. */
    public static List<Operation> create(String visibleName, Collection<Candidate> candidates) {
        if (visibleName == null || visibleName.isBlank() || candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        // The key joins category and storage id with a NUL separator. After sorting, putIfAbsent
        // keeps the first candidate for each document.
        Map<String, Operation> unique = new LinkedHashMap<>();
        candidates.stream()
                .filter(candidate -> candidate != null
                        && candidate.category() != null
                        && candidate.storageId() != null
                        && candidate.config() != null)
                .filter(candidate -> visibleName.equals(candidate.config().getAnimationSetId()))
                .sorted(Comparator.comparing(Candidate::category).thenComparing(Candidate::storageId))
                .forEach(candidate -> {
                    Kind kind = RICH_CATEGORY.equals(candidate.category())
                            ? Kind.DELETE_DOCUMENT
                            : Kind.CLEAN_LEGACY_DOCUMENT;
                    unique.putIfAbsent(candidate.category() + "\0" + candidate.storageId(), new Operation(
                            kind,
                            candidate.category(),
                            candidate.storageId(),
                            candidate.config()));
                });
        return List.copyOf(unique.values());
    }

    /** Runs every independent mutation and records all failures in the result. */
    public static AnimationSetRemovalResult execute(List<Operation> operations, Executor executor) {
        // With nothing to remove, the result is reported as not found rather than as a failure.
        if (operations == null || operations.isEmpty()) return AnimationSetRemovalResult.notFound();
        if (executor == null) {
            // Documents were found but none could be touched, so the result shows 0 of the
            // expected count completed.
            return new AnimationSetRemovalResult(false, true, operations.size(), 0,
                    List.of("removal executor is missing"));
        }
        int completed = 0;
        List<String> failures = new ArrayList<>();
        // Every operation runs even after an earlier one fails, and nothing is rolled back. For
        // three operations where the second fails, completed is 2 with one failure, which the
        // result reports as a partial removal.
        for (Operation operation : operations) {
            try {
                SaveResult result = executor.execute(operation);
                if (result != null && result.success()) {
                    completed++;
                } else {
                    // A null result counts as a failure, not a success.
                    String message = result == null ? "operation returned no result" : result.message();
                    failures.add(operation.reference() + ": " + message);
                }
            } catch (RuntimeException exception) {
                // The exception message is used when present; otherwise the exception's simple
                // class name stands in.
                failures.add(operation.reference() + ": "
                        + (exception.getMessage() == null
                                ? exception.getClass().getSimpleName()
                                : exception.getMessage()));
            }
        }
        boolean success = failures.isEmpty() && completed == operations.size();
        return new AnimationSetRemovalResult(success, true, operations.size(), completed, failures);
    }
}
