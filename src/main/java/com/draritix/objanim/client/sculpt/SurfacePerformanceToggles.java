/*
 * Reads JVM system properties that turn individual surface-meshing performance paths on or off.
 * Each property is read on every call and falls back to a fixed default when it is not set, so it
 * can be set at launch with -D.
 */
package com.draritix.objanim.client.sculpt;

final class SurfacePerformanceToggles {

    static final String FINE_COVERAGE_PROPERTY = "objanim.surface.performance.fineCoverageFastPath";
    static final String FAR_INVALIDATION_PROPERTY = "objanim.surface.performance.farInvalidationBatch";
    static final String FINE_MACRO_OUTSIDE_PREPROOF_PROPERTY = "objanim.surface.performance.fineMacroOutsidePreproof";
    static final String FINE_CORE_FRAGMENT_CACHE_PROPERTY = "objanim.surface.performance.fineCoreFragmentCache";
    static final String FULL_MESH_CAPTURE_HOT_SCULPT_BYPASS_PROPERTY =
            "objanim.surface.performance.fullMeshCaptureHotSculptBypass";

    private SurfacePerformanceToggles() {}

    static boolean fineCoverageFastPathEnabled() {
        return booleanProperty(FINE_COVERAGE_PROPERTY, true);
    }

    static boolean farInvalidationBatchEnabled() {
        return booleanProperty(FAR_INVALIDATION_PROPERTY, true);
    }

    static boolean fineMacroOutsidePreproofEnabled() {
        return booleanProperty(FINE_MACRO_OUTSIDE_PREPROOF_PROPERTY, true);
    }

    static boolean fineCoreFragmentCacheEnabled() {
        // The only toggle that defaults to off; it must be set to "true" explicitly.
        return booleanProperty(FINE_CORE_FRAGMENT_CACHE_PROPERTY, false);
    }

    static boolean fullMeshCaptureHotSculptBypassEnabled() {
        return booleanProperty(FULL_MESH_CAPTURE_HOT_SCULPT_BYPASS_PROPERTY, true);
    }

    private static boolean booleanProperty(String key, boolean fallback) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other set value,
        // such as "yes" or "1", turns the feature off instead of using the fallback.
        String raw = System.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        return Boolean.parseBoolean(raw);
    }
}
