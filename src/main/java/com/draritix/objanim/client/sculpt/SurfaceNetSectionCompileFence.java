package com.draritix.objanim.client.sculpt;

/**
 * Fail-open compile/publication fence for additional SurfaceNet section renderers.
 * A stale fence lets the compiled section result be discarded and retried instead of published.
 */
public interface SurfaceNetSectionCompileFence {
    /** Returns true only when the compiled result is still publishable. */
    boolean isPublicationCurrent();

    /** Asks for an urgent replacement compile of this section. */
    void requestUrgentReplacement();

    /**
     * Returns the first renderer that implements the fence and reports stale. Other objects are
     * skipped. Scanning stops at the first stale fence, so later fences are not queried. A null or
     * all-current list yields null, which fails open.
     */
    static SurfaceNetSectionCompileFence firstStale(Iterable<?> renderers) {
        if (renderers == null) return null;
        for (Object renderer : renderers) {
            if (renderer instanceof SurfaceNetSectionCompileFence fence && !fence.isPublicationCurrent()) {
                return fence;
            }
        }
        return null;
    }
}
