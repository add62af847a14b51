/*
 * Combines boolean flags into lifecycle decisions for debris: whether a body starts or loads
 * suspended, counts as truly asleep, runs motion, is shown, and can be picked. Visibility needs a
 * published, unsuspended body, and picking also needs true sleep and no quarantine.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Pure lifecycle rules for debris suspension, sleeping, visibility and picking.
 */
final class SculptDebrisSuspensionPolicy {
    private SculptDebrisSuspensionPolicy() {}

    record InitialActivationState(boolean active, boolean rawSleeping, boolean suspended,
                                  boolean wakePending, long wakeNotBefore, int unresolvedTicks,
                                  int supportedTicks, boolean stopDiagnosed) {}

    static InitialActivationState initialActivationState() {
        // Starts active but suspended.
        return new InitialActivationState(true, false, true, false, 0L, 0, 0, false);
    }

    static boolean loadSuspended(boolean hasSavedValue, boolean savedSuspended,
                                 boolean rawSleeping, boolean wakePending,
                                 boolean active, boolean quarantined) {
        // Quarantine, inactivity or a pending wake force suspension whatever was saved.
        if (quarantined || !active || wakePending) return true;
        // Without a saved value, a body that was not sleeping loads suspended.
        return hasSavedValue ? savedSuspended : !rawSleeping;
    }

    static boolean trueSleeping(boolean volumetric, boolean rawSleeping, boolean suspended) {
        // Raw sleep counts only for volumetric bodies that are not suspended.
        return volumetric && rawSleeping && !suspended;
    }

    static boolean motionRunning(boolean active, boolean rawSleeping, boolean wakePending,
                                 boolean quarantined) {
        return active && !rawSleeping && !wakePending && !quarantined;
    }

    static boolean visible(boolean publicationReady, boolean suspended) {
        return publicationReady && !suspended;
    }

    static boolean pickable(boolean publicationReady, boolean suspended, boolean trueSleeping,
                            boolean quarantined) {
        return visible(publicationReady, suspended) && trueSleeping && !quarantined;
    }
}
