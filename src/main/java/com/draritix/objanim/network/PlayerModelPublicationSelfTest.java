/*
 * Drives the shared PlayerModelSyncManager through a scripted sequence of sync packets, removal
 * tombstones and server-side publications, and throws AssertionError through require at the first
 * broken expectation. A FakePublication is swapped in as the client bridge, so each accepted sync
 * lands in CentralModelRegistry's transient player models while publish and remove calls are
 * counted and failures can be injected on demand. The steps depend on each other: one player's
 * revisions go 10, 11, tombstone 12, then 13, and each check relies on the state the previous step
 * left. The finally block clears the manager and registry and reinstalls the prior bridge whether
 * or not a check failed.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.CentralModelRegistry;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Dependency-free proof of remote publication and lifecycle revision invariants. */
public final class PlayerModelPublicationSelfTest {
    private PlayerModelPublicationSelfTest() {}

    public static void main(String[] args) {
        PlayerModelSyncManager manager = PlayerModelSyncManager.getInstance();
        FakePublication fake = new FakePublication();
        // The manager is a singleton, so the bridge it held is kept in previous and restored in
        // the finally block; from here on, client publications go through fake.
        PlayerModelSyncManager.ClientPublication previous = manager.installClientPublicationForTest(fake);
        try {
            // Both the manager cache and the static registry outlive a single run, so they are
            // emptied first; otherwise a leftover revision or tombstone could make the first
            // packet look stale.
            manager.clearCache();
            CentralModelRegistry.drainTransientPlayerModels();
            String uuid = "123e4567-e89b-12d3-a456-426614174000";
            UUID playerId = UUID.fromString(uuid);

            UnifiedModelConfig firstConfig = config(uuid, "objanim:models/entity/player_one.obj");
            PlayerModelSyncPacket first = PlayerModelSyncPacket.fromConfig(uuid, firstConfig, 10L);
            // Revision 10 is the first one for this player, so it must be accepted and published
            // to the registry by the fake.
            require(manager.receivePlayerModelFromServer(first), "accepted packet was rejected");
            OBJModel firstModel = CentralModelRegistry.getModelForPlayer(playerId);
            require(firstModel != null, "accepted remote sync is not getModelForPlayer-visible");
            require(CentralModelRegistry.getTransientPlayerModel(playerId).revision() == 10L,
                    "published revision is wrong");
            // configSnapshot must hand out a detached copy: changing its model path here must
            // leave the next snapshot still reporting player_one.obj.
            UnifiedModelConfig detached = CentralModelRegistry.getTransientPlayerModel(playerId).configSnapshot();
            detached.setModelPath("objanim:models/entity/mutated.obj");
            require("objanim:models/entity/player_one.obj".equals(
                    CentralModelRegistry.getTransientPlayerModel(playerId).configSnapshot().getModelPath()),
                    "transient config was exposed mutably");

            String malformedPath = "objanim:models/entity/malformed_existing.obj";
            // The fake now refuses this path, simulating an asset that fails strict loading;
            // revision 11 is used so the same revision can be retried later.
            fake.rejectModelPath = malformedPath;
            PlayerModelSyncPacket malformed =
                    PlayerModelSyncPacket.fromConfig(uuid, config(uuid, malformedPath), 11L);
            require(!manager.receivePlayerModelFromServer(malformed),
                    "strict asset rejection was committed as a client publication");
            // A failed publication must leave the previous render model object and its revision 10
            // in place, and the manager's stored config unchanged.
            require(CentralModelRegistry.getModelForPlayer(playerId) == firstModel
                            && CentralModelRegistry.getTransientPlayerModel(playerId).revision() == 10L,
                    "malformed replacement displaced the last-good render snapshot");
            require("objanim:models/entity/player_one.obj".equals(manager.getPlayerModel(uuid).getModelPath()),
                    "malformed replacement changed the last-good manager config");
            // Clearing the rejection lets later publishes succeed.
            fake.rejectModelPath = null;

            PlayerModelSyncPacket stale =
                    PlayerModelSyncPacket.fromConfig(uuid, config(uuid, "objanim:models/entity/stale.obj"), 9L);
            // Revision 9 is below the accepted 10, so it must be refused before reaching the
            // bridge.
            require(!manager.receivePlayerModelFromServer(stale), "stale revision was accepted");
            require(CentralModelRegistry.getModelForPlayer(playerId) == firstModel,
                    "stale revision changed the render model");

            PlayerModelSyncPacket badHash = new PlayerModelSyncPacket(uuid, 11L,
                    "0".repeat(64), first.configJson());
            require(!manager.receivePlayerModelFromServer(badHash), "bad hash was accepted");
            require(CentralModelRegistry.getModelForPlayer(playerId) == firstModel,
                    "rejected hash changed the render model");
            // Two calls so far, the accepted revision 10 and the failed malformed 11; the stale
            // and bad-hash packets must have been stopped before the bridge.
            require(fake.publishCalls == 2, "stale/hash rejection unexpectedly changed bridge call count");

            PlayerModelSyncPacket replacement =
                    PlayerModelSyncPacket.fromConfig(uuid, config(uuid, "objanim:models/entity/player_two.obj"), 11L);
            require(manager.receivePlayerModelFromServer(replacement), "newer packet was rejected");
            require(CentralModelRegistry.getModelForPlayer(playerId) != firstModel,
                    "newer accepted packet did not atomically replace the render model");
            // Revision 11 already failed once in the bridge; accepting it now shows that a bridge
            // failure does not use up the revision, and a count of 3 shows it was published
            // exactly once.
            require(fake.publishCalls == 3,
                    "same-revision retry after strict asset rejection was not published once");

            PlayerModelRemovePacket staleRemoval = PlayerModelRemovePacket.create(uuid, 10L);
            // Revision 10 is not newer than the live revision 11, so this tombstone must be
            // refused without calling the bridge's remove.
            require(!manager.receivePlayerModelRemovalFromServer(staleRemoval),
                    "stale removal tombstone was accepted");
            require(CentralModelRegistry.getTransientPlayerModel(playerId) != null,
                    "stale removal changed the render registry");
            require(fake.removeCalls == 0, "stale removal reached the publication bridge");

            PlayerModelRemovePacket removal = PlayerModelRemovePacket.create(uuid, 12L);
            // The fake now fails remove, so revision 12 must not be recorded as a tombstone;
            // otherwise retrying the identical packet below would be refused as stale.
            fake.rejectRemoval = true;
            require(!manager.receivePlayerModelRemovalFromServer(removal),
                    "failed visible removal committed its tombstone");
            require(CentralModelRegistry.getTransientPlayerModel(playerId) != null,
                    "failed visible removal changed the registry");
            fake.rejectRemoval = false;

            // The same revision-12 packet is retried with removal allowed and must clear the
            // registry snapshot, getModelForPlayer and the manager cache.
            require(manager.receivePlayerModelRemovalFromServer(removal), "newer removal tombstone was rejected");
            require(CentralModelRegistry.getTransientPlayerModel(playerId) == null,
                    "removal left a transient registry snapshot");
            require(CentralModelRegistry.getModelForPlayer(playerId) == null,
                    "removed remote model remains getModelForPlayer-visible");
            require(!manager.hasPlayerModel(uuid), "removal left manager cache state");

            // The revision-11 sync accepted earlier is older than tombstone 12 and must not bring
            // the model back.
            require(!manager.receivePlayerModelFromServer(replacement),
                    "stale packet resurrected an explicitly removed model");
            require(CentralModelRegistry.getModelForPlayer(playerId) == null,
                    "stale packet became visible after removal");
            PlayerModelSyncPacket rejoin =
                    PlayerModelSyncPacket.fromConfig(uuid, config(uuid, "objanim:models/entity/player_three.obj"), 13L);
            // Revision 13 outranks tombstone 12, so a rejoin must still be accepted.
            require(manager.receivePlayerModelFromServer(rejoin),
                    "newer rejoin model was blocked by an older tombstone");
            // Client-side cleanup takes only the UUID, with no revision, and must remove the
            // rejoined model.
            require(manager.removeClientPlayerModel(uuid),
                    "explicit client cleanup did not remove the rejoined model");

            String serverUuid = "123e4567-e89b-12d3-a456-426614174001";
            require(manager.publishServerModel(serverUuid,
                            config(serverUuid, "objanim:models/entity/server_player.obj"), false),
                    "server fixture could not be published");
            // packetFor must return the live sync packet for a published server model; its
            // revision is the baseline the logout tombstone must exceed.
            PlayerModelSyncPacket liveServerPacket = manager.packetFor(serverUuid);
            require(liveServerPacket != null, "server fixture is not packet-visible");
            PlayerModelRemovePacket logout = manager.removeServerPlayerModel(serverUuid);
            require(logout != null && logout.revision() > liveServerPacket.revision(),
                    "server logout did not mint a newer tombstone");
            require(manager.packetFor(serverUuid) == null,
                    "logged-out server model remains eligible for re-sync");
            // A second logout with no config published in between must still mint a tombstone
            // newer than the first, so a client that applied the first removal accepts the second;
            // packetFor must keep returning null.
            PlayerModelRemovePacket noConfigChurn = manager.removeServerPlayerModel(serverUuid);
            require(noConfigChurn != null && noConfigChurn.revision() > logout.revision(),
                    "no-config rejoin/logout did not preserve revision monotonicity");
            require(manager.packetFor(serverUuid) == null,
                    "no-config rejoin resurrected stale server state");
            // With the third flag false, a true fourth flag must keep the requested walk, while
            // both flags false must return the fallback idle.
            require("walk".equals(AnimationRuntime.selectActivity("walk", "idle", false, true)),
                    "bone-only requested activity was clobbered by the part fallback");
            require("idle".equals(AnimationRuntime.selectActivity("walk", "idle", false, false)),
                    "missing part+bone activity did not select the configured fallback");
            System.out.println("Player model publication self-test passed");
        } finally {
            // Runs even after a failed require, so the singleton manager, the static registry and
            // the bridge are not left holding test state.
            manager.clearCache();
            CentralModelRegistry.drainTransientPlayerModels();
            manager.installClientPublicationForTest(previous);
        }
    }

    /**
     * Builds a minimal version-2 STEVE config whose model id and player UUID are the same string;
     * only the model path varies between packets.
     */
    private static UnifiedModelConfig config(String uuid, String modelPath) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(uuid);
        config.setPlayerUuid(uuid);
        config.setModelType(UnifiedModelConfig.ModelType.STEVE);
        config.setType("steve");
        config.setModelPath(modelPath);
        config.setDefaultAnimation("idle");
        return config;
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run even when JVM
     * assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static final class FakePublication implements PlayerModelSyncManager.ClientPublication {
        private final Map<String, OBJModel> models = new HashMap<>();
        private int publishCalls;
        private int removeCalls;
        private boolean rejectRemoval;
        private String rejectModelPath;

        @Override
        public boolean publish(String uuid, long revision, String hash, UnifiedModelConfig config) {
            // The count rises before the rejection check, so a refused publish still counts; the
            // expected totals of 2 and 3 depend on this.
            publishCalls++;
            if (config != null && config.getModelPath() != null
                    && config.getModelPath().equals(rejectModelPath)) {
                return false;
            }
            UUID playerId = UUID.fromString(uuid);
            OBJModel model = new OBJModel();
            // The key embeds both UUID and revision, giving each published revision its own
            // registry key.
            String key = "objanim:test_remote/" + uuid + "/" + revision;
            CentralModelRegistry.TransientPublication publication =
                    CentralModelRegistry.publishTransientPlayerModel(playerId, model, config, key, revision, hash);
            // The registry may itself decline the publication; only an accepted one is tracked and
            // reported as success.
            if (publication.accepted()) {
                models.put(uuid, model);
            }
            return publication.accepted();
        }

        @Override
        public boolean remove(String uuid) {
            removeCalls++;
            // Fails before touching the registry, so a refused removal leaves the snapshot in
            // place.
            if (rejectRemoval) {
                return false;
            }
            models.remove(uuid);
            CentralModelRegistry.removeTransientPlayerModel(UUID.fromString(uuid));
            return true;
        }

        @Override
        public void clear() {
            models.clear();
            CentralModelRegistry.drainTransientPlayerModels();
        }
    }
}
