package com.draritix.objanim.common.sculpt;

final class SculptDetachedActivationFencePolicy {
    private SculptDetachedActivationFencePolicy() {
    }

    /** An unloaded source chunk is ready; a loaded one must already expose the exact post state. */
    static boolean sourceReady(boolean sourceChunkLoaded, boolean exactLoadedPostState) {
        // Returns false only for a loaded chunk lacking the exact post state.
        return !sourceChunkLoaded || exactLoadedPostState;
    }
}
