package com.draritix.objanim.client.gui.animator;

import java.util.function.Supplier;

/** Picks the load source: rich data first, then the canonical-storage barrier, else legacy migration. */
public final class AnimationSetLoadSourcePolicy {
    private AnimationSetLoadSourcePolicy() {}

    public record Selection<T>(T source, boolean canonicalBarrier) {}

    /**
     * Rich data always wins. If there is none but canonical storage exists, the source is null
     * with the barrier flag set, and the legacy supplier is never called. A null supplier yields a
     * null source.
     */
    public static <T> Selection<T> select(T rich, boolean canonicalStoragePresent,
                                          Supplier<T> legacyMigration) {
        if (rich != null) return new Selection<>(rich, false);
        if (canonicalStoragePresent) return new Selection<>(null, true);
        return new Selection<>(legacyMigration == null ? null : legacyMigration.get(), false);
    }
}
