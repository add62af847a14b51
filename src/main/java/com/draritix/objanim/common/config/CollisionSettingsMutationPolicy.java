package com.draritix.objanim.common.config;

/**
 * While a server snapshot is active, settings may only be changed from the server thread.
 */
final class CollisionSettingsMutationPolicy {
    private CollisionSettingsMutationPolicy() {}

    /**
     * Without a server snapshot any thread may change settings. With one, only the server thread
     * may.
     */
    static boolean mayMutate(boolean remoteSnapshotActive, boolean onServerThread) {
        return !remoteSnapshotActive || onServerThread;
    }
}
