/*
 * Keeps, per player UUID string, the highest committed revision and the time of the last attempt,
 * both in concurrent maps. preflight checks validity, staleness and the cooldown in that order but
 * never records a revision; only commit does, so an update that is refused or fails after
 * preflight never raises the accepted revision.
 */
package com.draritix.objanim.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player network policy.  It rejects equal/older revisions for one player
 * and bounds churn with a minimum interval between attempts.
 */
public final class PlayerModelSyncGate {
    public enum Decision {
        ACCEPT,
        RATE_LIMITED,
        STALE_REVISION,
        INVALID_REVISION
    }

    private final long cooldownNanos;
    private final Map<String, Long> lastAttemptNanos = new ConcurrentHashMap<>();
    private final Map<String, Long> acceptedRevision = new ConcurrentHashMap<>();

    public PlayerModelSyncGate(long cooldownNanos) {
        if (cooldownNanos < 0L) {
            throw new IllegalArgumentException("cooldown must be non-negative");
        }
        this.cooldownNanos = cooldownNanos;
    }

    public Decision preflight(String playerUuid, long revision, long nowNanos) {
        if (playerUuid == null || revision < 1L) {
            return Decision.INVALID_REVISION;
        }
        Long lastRevision = acceptedRevision.get(playerUuid);
        if (lastRevision != null && revision <= lastRevision) {
            return Decision.STALE_REVISION;
        }
        // The timestamp is replaced before the cooldown check, so even a rate-limited attempt
        // restarts the window: with a 100 ns cooldown, attempts at 0, 50 and 120 give ACCEPT,
        // RATE_LIMITED, RATE_LIMITED.
        Long lastAttempt = lastAttemptNanos.put(playerUuid, nowNanos);
        if (lastAttempt != null && nowNanos - lastAttempt < cooldownNanos) {
            return Decision.RATE_LIMITED;
        }
        return Decision.ACCEPT;
    }

    public void commit(String playerUuid, long revision) {
        // Merging with max never lowers the record: committing 9 after 10 keeps 10.
        acceptedRevision.merge(playerUuid, revision, Math::max);
    }

    public long acceptedRevision(String playerUuid) {
        // The default 0 for unknown players is below the lowest valid revision, 1.
        return acceptedRevision.getOrDefault(playerUuid, 0L);
    }

    public void removeRateState(String playerUuid) {
        // Leaves acceptedRevision intact, so staleness checks for this player keep working.
        lastAttemptNanos.remove(playerUuid);
    }

    public void clear() {
        lastAttemptNanos.clear();
        acceptedRevision.clear();
    }
}
