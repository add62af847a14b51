/*
 * Caches the client's copy of a server-held auto-compact switch: change requests go to the server
 * as a packet, and only acceptServerState alters the cached value, so it reflects server answers
 * rather than local requests.
 */
package com.draritix.objanim.client.api;

import com.draritix.objanim.network.FragmentAutoCompactSetPacket;

public final class FragmentAutoCompactClient {
    private static volatile boolean enabled = true;
    private static volatile boolean hasServerState;

    private FragmentAutoCompactClient() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean hasServerState() {
        return hasServerState;
    }

    public static void requestToggle() {
        // Flips the last server-confirmed value, so two calls made before any reply both ask for
        // the same state.
        requestSet(!enabled);
    }

    public static void requestSet(boolean desiredState) {
        FragmentAutoCompactSetPacket.sendToServer(desiredState);
    }

    public static void acceptServerState(boolean serverState) {
        enabled = serverState;
        hasServerState = true;
    }

    public static void reset() {
        enabled = true;
        hasServerState = false;
    }
}
