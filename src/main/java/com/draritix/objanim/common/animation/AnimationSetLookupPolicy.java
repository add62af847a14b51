/*
 * Returns the config whose animation-set id equals the requested name, or null. A supplied
 * canonical config alone decides the result, even on a mismatch. The legacy supplier is invoked
 * only when there is no canonical config and canonical storage is reported absent.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.function.Supplier;

/** Chooses a bound animation set; the legacy lookup is consulted only when no canonical storage exists. */
public final class AnimationSetLookupPolicy {
    private AnimationSetLookupPolicy() {}

    public static UnifiedModelConfig choose(String requestedName,
                                            UnifiedModelConfig canonical,
                                            boolean canonicalStoragePresent,
                                            Supplier<UnifiedModelConfig> legacyLookup) {
        if (requestedName == null || requestedName.isBlank()) return null;
        if (canonical != null) {
            return requestedName.equals(canonical.getAnimationSetId())
                    ? canonical : null;
        }
        // Canonical storage that exists but yields no config means the set is missing, so legacy
        // data must not reappear.
        if (canonicalStoragePresent || legacyLookup == null) return null;
        UnifiedModelConfig legacy = legacyLookup.get();
        return legacy != null && requestedName.equals(legacy.getAnimationSetId())
                ? legacy : null;
    }
}
