/*
 * Turns a renderer model path, plus an optional category and id, into a Reference that names one
 * of four storage categories and a model id. resolve normalizes the path first. It then takes one
 * of two routes: an explicit category/id pair is validated and checked only against candidates
 * that carry the same Reference, while without one the candidates whose normalized path equals the
 * request must name exactly one Reference. When nothing matches, the caller's fallback is used.
 * Every outcome comes back as a LoadResult.
 */
package com.draritix.objanim.common.animation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the persistent model identity used to bind a renderer path to an
 * animation set. A path may be shared by several storage categories, so an
 * explicitly supplied category and id take precedence over path matching.
 */
public final class AnimationModelIdentity {
    /**
     * Reference rejects any category not in this list, so adding a storage category means
     * extending it.
     */
    public static final List<String> MODEL_CATEGORIES =
            List.of("entities", "blocks", "items", "players");

    public record Reference(String category, String modelId) {
        /**
         * The category must equal a list entry exactly, because no trimming happens here. Record
         * equality over both components is what resolve uses as its match test and map key.
         */
        public Reference {
            if (!MODEL_CATEGORIES.contains(category)) {
                throw new IllegalArgumentException("unsupported model category: " + category);
            }
            if (modelId == null || modelId.isBlank()) {
                throw new IllegalArgumentException("model id is required");
            }
        }
    }

    /**
     * The path is compared only after normalizePath, so separator and prefix differences do not
     * matter.
     */
    public record Candidate(Reference reference, String modelPath) {}

    private AnimationModelIdentity() {}

    /**
     * Resolves a path against the given candidates. An explicit identity is
     * rejected only when a candidate with that identity points to a different
     * path; otherwise it is accepted, even when no candidate carries it.
     */
    public static LoadResult<Reference> resolve(String modelPath, String explicitCategory,
            String explicitModelId, List<Candidate> candidates, Reference fallback) {
        // Normalizing lets "models\a.obj" and "__bind:models/a.obj" compare equal.
        String normalizedPath = normalizePath(modelPath);
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return LoadResult.failure("model path is required", null);
        }

        boolean hasCategory = explicitCategory != null && !explicitCategory.isBlank();
        boolean hasId = explicitModelId != null && !explicitModelId.isBlank();
        // Supplying only one half fails; for example, category "items" with a blank id is
        // rejected.
        if (hasCategory != hasId) {
            return LoadResult.failure("model category and id must be supplied together", null);
        }

        // A null list acts as empty: an explicit identity is then accepted, and path matching
        // falls through to the fallback.
        List<Candidate> safeCandidates = candidates == null ? List.of() : candidates;
        if (hasCategory) {
            Reference explicit;
            try {
                // Trimming before validation lets " items " pass as "items".
                explicit = new Reference(explicitCategory.trim(), explicitModelId.trim());
            } catch (IllegalArgumentException exception) {
                return LoadResult.failure(exception.getMessage(), exception);
            }
            // The first candidate with an equal Reference decides the result; later candidates are
            // not examined.
            for (Candidate candidate : safeCandidates) {
                if (candidate == null || candidate.reference() == null
                        || !explicit.equals(candidate.reference())) {
                    continue;
                }
                // For example, explicit items/sword whose candidate is bound to "a/b.obj" fails
                // for a request of "a/c.obj".
                if (!normalizedPath.equals(normalizePath(candidate.modelPath()))) {
                    return LoadResult.failure("model identity " + explicit.category() + "/"
                            + explicit.modelId() + " points to a different model path", null);
                }
                return LoadResult.success(explicit);
            }
            // No stored candidate carries this identity, so it is accepted as a new binding.
            return LoadResult.success(explicit);
        }

        // Keying by Reference counts several candidates with the same identity and path as one
        // match. Sorting by category then id, with putIfAbsent, fixes both which candidate is kept
        // and the order of the ambiguity message.
        Map<Reference, Candidate> matches = new LinkedHashMap<>();
        safeCandidates.stream()
                .filter(candidate -> candidate != null && candidate.reference() != null)
                .sorted(Comparator.comparing((Candidate candidate) -> candidate.reference().category())
                        .thenComparing(candidate -> candidate.reference().modelId()))
                .forEach(candidate -> {
                    if (candidate.reference() == null
                            || !normalizedPath.equals(normalizePath(candidate.modelPath()))) {
                        return;
                    }
                    matches.putIfAbsent(candidate.reference(), candidate);
                });
        if (matches.size() == 1) {
            return LoadResult.success(matches.keySet().iterator().next());
        }
        if (matches.size() > 1) {
            List<String> references = new ArrayList<>();
            for (Reference reference : matches.keySet()) {
                references.add(reference.category() + "/" + reference.modelId());
            }
            // The message shows the path as passed in, not the normalized form.
            return LoadResult.failure("ambiguous model path " + modelPath
                    + ": " + references, null);
        }
        // The fallback is returned as is, without being checked against the candidates.
        if (fallback != null) {
            return LoadResult.success(fallback);
        }
        return LoadResult.failure("cannot derive a model identity for " + modelPath, null);
    }

    /**
     * Backslashes become slashes, one leading "__bind:" is dropped, and then whitespace is
     * trimmed; for example "__bind:models\a.obj " becomes "models/a.obj".
     */
    public static String normalizePath(String value) {
        if (value == null) return null;
        return value.replace('\\', '/').replaceFirst("^__bind:", "").trim();
    }
}
