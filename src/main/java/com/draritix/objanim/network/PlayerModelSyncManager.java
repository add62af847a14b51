/*
 * Keeps per-player model states on both client and server and moves them between the editor, the
 * network and the client renderer. A client edit goes through sendPlayerModelToServer, which
 * builds and validates a packet. The server checks that packet again in
 * receivePlayerModelFromClient, saves it, rebuilds a canonical packet with its own revision and
 * sends it to every player. Clients apply it in receivePlayerModelFromServer only when its
 * revision is higher than the last one applied, and then hand it to the ClientPublication. Stored
 * configs are rebound to their player by bindToPlayer and deep-copied, and getPlayerModel returns
 * a fresh copy.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages player model synchronization between client and server.
 * Handles sending/receiving player model data and maintaining cache.
 */
public final class PlayerModelSyncManager {
    
    private static final Logger LOGGER = Logger.getLogger(PlayerModelSyncManager.class.getName());
    /**
     * Minimum gap between client sends for one player; with 5_000 ms, a second send 3 seconds
     * after a successful one is dropped with a warning.
     */
    private static final long SYNC_COOLDOWN_MS = 5_000L;
    private static final PlayerModelSyncManager INSTANCE = new PlayerModelSyncManager();
    
    /**
     * Revision is 0 and hash is empty only for entries added by the two-argument
     * receivePlayerModelFromServer; packetFor treats those entries as having no packet.
     */
    private record State(UnifiedModelConfig config, long revision, String hash) {}

    /**
     * Seam between the caches and client rendering; publish and remove return false when
     * deployment fails, and the callers then leave their caches and revision records unchanged.
     */
    interface ClientPublication {
        boolean publish(String playerUuid, long revision, String hash, UnifiedModelConfig config);
        boolean remove(String playerUuid);
        void clear();
    }

    // Stored model states: player UUID -> player model state
    private final Map<String, State> playerModels
            = new ConcurrentHashMap<>();
    
    // Send cooldown: player UUID -> last sync timestamp
    private final Map<String, Long> pendingSyncs
            = new ConcurrentHashMap<>();
    /**
     * Last revision issued per player by nextRevision. Client sends, server rebroadcasts, server
     * publications and removal packets all draw from this one rising sequence.
     */
    private final Map<String, Long> outgoingRevisions
            = new ConcurrentHashMap<>();

    /**
     * Highest revision this client has applied per player, shared by sync and removal packets;
     * anything at or below it is dropped as stale.
     */
    private final Map<String, Long> clientReceivedRevisions
            = new ConcurrentHashMap<>();
    /**
     * Models actually deployed on this client; getPlayerModel prefers them over playerModels, and
     * rebuildClientPublications republishes them.
     */
    private final Map<String, State> clientModels
            = new ConcurrentHashMap<>();
    /**
     * Server-side preflight and commit on the sender's own revision, with a 5-second window in
     * nanoseconds; commit happens only after the model is saved.
     */
    private final PlayerModelSyncGate serverGate
            = new PlayerModelSyncGate(TimeUnit.SECONDS.toNanos(5L));
    /**
     * Volatile so that a replacement installed through installClientPublicationForTest is seen by
     * every thread.
     */
    private volatile ClientPublication clientPublication = new ReflectiveClientPublication();
    
    private PlayerModelSyncManager() {
        // Singleton
    }
    
    public static PlayerModelSyncManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Send player's current model to server.
     * Called from client after editing model.
     * 
     * @param playerUuid Player UUID
     * @param modelPath Model file path
     * @param configData Complete animator-format configuration
     */
    public void sendPlayerModelToServer(String playerUuid, String modelPath, JsonObject configData) {
        // A null result means the UUID was not accepted. All maps are keyed by this canonical
        // form, so different spellings of one UUID share an entry.
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonicalUuid == null) {
            LOGGER.warning("Cannot sync model with invalid player UUID");
            return;
        }
        
        // Rate limiting check
        long now = System.currentTimeMillis();
        Long lastSync = pendingSyncs.get(canonicalUuid);
        // Example: last send at 10_000 and now 13_000 gives 3_000, below 5_000, so nothing is
        // sent. The timestamp is only recorded after a send, so rejected or failed attempts do not
        // start the cooldown.
        if (lastSync != null && now - lastSync < SYNC_COOLDOWN_MS) {
            LOGGER.warning("Player-model sync cooldown active for " + canonicalUuid);
            return;
        }
        
        try {
            // Editor data is always read as a STEVE model, whatever the caller edited.
            UnifiedModelConfig config = ConfigManager.getInstance()
                    .createConfigFromEditorData(canonicalUuid, UnifiedModelConfig.ModelType.STEVE, configData);
            // The modelPath argument only fills a missing or blank path and never replaces one
            // already in the config.
            if ((config.getModelPath() == null || config.getModelPath().isBlank()) && modelPath != null) {
                config.setModelPath(modelPath);
            }
            // Binding after parsing overwrites any identity fields that came from the editor data.
            config = bindToPlayer(config, canonicalUuid);
            // The revision is drawn before validation, so a rejected attempt still uses up a
            // number.
            long revision = nextRevision(outgoingRevisions, canonicalUuid);
            PlayerModelSyncPacket packet = PlayerModelSyncPacket.fromConfig(canonicalUuid, config, revision);
            // Runs the same validation the server will run with this UUID as owner, so a packet
            // that would be refused is never sent.
            PlayerModelSyncValidation.Result validation = PlayerModelSyncValidation.validate(packet, canonicalUuid);
            if (!validation.valid()) {
                LOGGER.warning("Player model was not sent: " + validation.message());
                return;
            }
            // The local state is stored before sending, so this side's cache shows the edit
            // without waiting for the server's broadcast.
            playerModels.put(canonicalUuid, new State(AnimationDocumentCodec.deepCopy(config), revision, packet.configHash()));
            PacketDistributor.sendToServer(packet);
            pendingSyncs.put(canonicalUuid, now);
        } catch (RuntimeException exception) {
            LOGGER.warning("Failed to send player model: " + exception.getMessage());
        }
    }
    
    /**
     * Receive player model update from client on server side.
     * Validates player ownership and broadcasts to all clients.
     * 
     * @param sender Server player who sent the packet
     * @param packet Player model sync packet
     * @return True if valid and broadcast
     */
    public synchronized boolean receivePlayerModelFromClient(ServerPlayer sender, PlayerModelSyncPacket packet) {
        if (sender == null || packet == null) {
            return false;
        }

        // The identity comes from the connection, not from the packet, and is passed to validation
        // as the expected owner.
        String senderUuid = sender.getUUID().toString();
        // Preflight uses the client's revision and a monotonic clock. Any decision other than
        // ACCEPT stops the packet before its JSON is parsed.
        PlayerModelSyncGate.Decision decision = serverGate.preflight(
                senderUuid, packet.revision(), System.nanoTime());
        if (decision != PlayerModelSyncGate.Decision.ACCEPT) {
            LOGGER.warning("Rejected player-model preflight for " + senderUuid + ": " + decision);
            return false;
        }
        PlayerModelSyncValidation.Result validation =
                PlayerModelSyncValidation.validate(packet, senderUuid);
        if (!validation.valid()) {
            LOGGER.warning("Rejected player model for " + senderUuid + ": " + validation.message());
            return false;
        }
        // Rebinding forces the server's view of identity and type onto whatever config the client
        // sent.
        UnifiedModelConfig bound = bindToPlayer(validation.config(), senderUuid);
        final PlayerModelSyncPacket canonical;
        try {
            // The server issues its own outgoing revision rather than forwarding the client's, so
            // every client sees one server-ordered sequence for this player.
            long outboundRevision = nextRevision(outgoingRevisions, senderUuid);
            canonical = PlayerModelSyncPacket.fromConfig(senderUuid, bound, outboundRevision);
        } catch (RuntimeException exception) {
            LOGGER.warning("Rejected canonical player model: " + exception.getMessage());
            return false;
        }
        // The rebuilt packet is checked again because rebinding and re-serialising change its JSON
        // and hash.
        PlayerModelSyncValidation.Result canonicalValidation =
                PlayerModelSyncValidation.validate(canonical, senderUuid);
        if (!canonicalValidation.valid()) {
            return false;
        }
        // Saving comes before the gate commit and the broadcast, so a failed save leaves the
        // sender's recorded revision unchanged and reaches no other client.
        SaveResult saved = ConfigManager.getInstance().saveModelConfigResult(bound);
        if (!saved.success()) {
            LOGGER.warning("Player model was valid but could not be persisted: " + saved.message());
            return false;
        }
        serverGate.commit(senderUuid, packet.revision());
        playerModels.put(senderUuid, new State(
                AnimationDocumentCodec.deepCopy(bound), canonical.revision(), canonical.configHash()));
        // The sender receives the broadcast too, and its client applies it by revision like any
        // other.
        PacketDistributor.sendToAllPlayers(canonical);
        return true;
    }
    
    /**
     * Server-owned editors may publish a complete model without cooldown, but still
     * cross the same canonical validation boundary as remote packets.
     */
    public synchronized boolean publishServerModel(String playerUuid,
            UnifiedModelConfig configData, boolean broadcast) {
        // Server-side callers skip both the cooldown and the gate, but a model that fails
        // validation is still refused.
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonicalUuid == null || configData == null) {
            return false;
        }
        try {
            UnifiedModelConfig config = bindToPlayer(configData, canonicalUuid);
            long revision = nextRevision(outgoingRevisions, canonicalUuid);
            PlayerModelSyncPacket packet = PlayerModelSyncPacket.fromConfig(
                    canonicalUuid, config, revision);
            PlayerModelSyncValidation.Result validation =
                    PlayerModelSyncValidation.validate(packet, canonicalUuid);
            if (!validation.valid()) {
                LOGGER.warning("Trusted player model is not network-safe: "
                        + validation.message());
                return false;
            }
            playerModels.put(canonicalUuid, new State(
                    AnimationDocumentCodec.deepCopy(config), revision, packet.configHash()));
            // Without broadcast, only the server cache changes; packetFor can rebuild the packet
            // later from the stored revision.
            if (broadcast) {
                PacketDistributor.sendToAllPlayers(packet);
            }
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warning("Failed to publish server player model: "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Trusted publication that always broadcasts to all clients.
     */
    public void broadcastPlayerModelToAllClients(String playerUuid, UnifiedModelConfig configData) {
        // The boolean result of publishServerModel is discarded here.
        publishServerModel(playerUuid, configData, true);
    }
    
    /**
     * Receive player model update from server on client side.
     * Updates local cache and applies to renderer.
     * 
     * @param packet Player model sync packet
     */
    public synchronized boolean receivePlayerModelFromServer(PlayerModelSyncPacket packet) {
        if (packet == null) {
            return false;
        }
        String playerUuid = PlayerModelSyncValidation.canonicalUuid(packet.playerUuid());
        if (playerUuid == null) {
            return false;
        }
        // The default of 0 means the first packet for a player passes with any positive revision.
        // A resend with an equal revision is rejected.
        long previous = clientReceivedRevisions.getOrDefault(playerUuid, 0L);
        if (packet.revision() <= previous) {
            return false;
        }
        // The owner is null because a client accepts models for any player, not only its own.
        PlayerModelSyncValidation.Result validation = PlayerModelSyncValidation.validate(packet, null);
        if (!validation.valid()) {
            LOGGER.warning("Rejected server player model: " + validation.message());
            return false;
        }
        UnifiedModelConfig bound = bindToPlayer(validation.config(), playerUuid);
        State state = new State(AnimationDocumentCodec.deepCopy(bound), packet.revision(), packet.configHash());
        // Publication comes first. Caches change only on success, so after a failed deploy the
        // same revision can still be accepted later.
        if (!clientPublication.publish(playerUuid, state.revision(), state.hash(), state.config())) {
            LOGGER.warning("Validated player model could not be deployed for " + playerUuid);
            return false;
        }
        clientModels.put(playerUuid, state);
        clientReceivedRevisions.put(playerUuid, packet.revision());
        return true;
    }

    /**
     * Applies a revisioned player-model removal after ordinary packet validation.
     */
    public synchronized boolean receivePlayerModelRemovalFromServer(
            PlayerModelRemovePacket packet) {
        // Revision 0 or below is never valid for a removal, so it is refused before any lookup.
        if (packet == null || packet.revision() < 1L) {
            return false;
        }
        String playerUuid = PlayerModelSyncValidation.canonicalUuid(packet.playerUuid());
        if (playerUuid == null) {
            return false;
        }
        long previous = clientReceivedRevisions.getOrDefault(playerUuid, 0L);
        // Removals and syncs share one revision record, so whichever packet is older for a player
        // loses.
        if (packet.revision() <= previous) {
            return false;
        }
        // If the renderer cannot drop the model, the cached state and revision stay as they are.
        if (!clientPublication.remove(playerUuid)) {
            return false;
        }
        clientModels.remove(playerUuid);
        clientReceivedRevisions.put(playerUuid, packet.revision());
        return true;
    }

    /**
     * Trusted local cache insertion without a network revision.
     */
    public void receivePlayerModelFromServer(String playerUuid, UnifiedModelConfig configData) {
        // Stored only in playerModels with revision 0. It does not count as a network update, and
        // packetFor returns null for it.
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonicalUuid == null || configData == null) {
            return;
        }
        UnifiedModelConfig bound = bindToPlayer(configData, canonicalUuid);
        playerModels.put(canonicalUuid, new State(
                AnimationDocumentCodec.deepCopy(bound), 0L, ""));
    }
    
    /**
     * Returns a current-state packet rebuilt from the stored model state.
     *
     * @param playerUuid Player UUID
     * @return Current full-state packet, or {@code null} if none has a positive revision
     */
    public PlayerModelSyncPacket packetFor(String playerUuid) {
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        State state = canonicalUuid == null ? null : playerModels.get(canonicalUuid);
        if (state == null || state.revision() < 1L) {
            return null;
        }
        // The hash is recomputed from the stored config rather than taken from the State.
        return PlayerModelSyncPacket.fromConfig(
                canonicalUuid, state.config(), state.revision());
    }

    /**
     * Get cached player model configuration.
     *
     * @param playerUuid Player UUID
     * @return UnifiedModelConfig or null if not cached
     */
    public UnifiedModelConfig getPlayerModel(String playerUuid) {
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        // A model deployed on the client wins over the server-side cache; the copy keeps caller
        // edits out of the stored state.
        State state = canonicalUuid == null ? null : clientModels.get(canonicalUuid);
        if (state == null && canonicalUuid != null) {
            state = playerModels.get(canonicalUuid);
        }
        return state == null ? null : AnimationDocumentCodec.deepCopy(state.config());
    }
    
    /**
     * Check if player has cached model.
     * 
     * @param playerUuid Player UUID
     * @return True if model is cached
     */
    public boolean hasPlayerModel(String playerUuid) {
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        return canonicalUuid != null && (clientModels.containsKey(canonicalUuid)
                || playerModels.containsKey(canonicalUuid));
    }

    /**
     * Removes a player's server-side cache and prepares a revisioned
     * removal packet for broadcast.
     *
     * @param playerUuid Player UUID
     * @return Removal packet, or {@code null} for an invalid UUID
     */
    public synchronized PlayerModelRemovePacket removeServerPlayerModel(String playerUuid) {
        // A null return is the only sign of a rejected UUID; otherwise a packet is always
        // produced, even when no model was stored.
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonicalUuid == null) {
            return null;
        }
        // Clears the cooldown and the gate's rate state together with the model, so the player
        // starts fresh.
        playerModels.remove(canonicalUuid);
        pendingSyncs.remove(canonicalUuid);
        serverGate.removeRateState(canonicalUuid);
        // nextRevision orders the removal after every revision already issued for this player, so
        // clients that saw the last sync accept it.
        return PlayerModelRemovePacket.create(
                canonicalUuid, nextRevision(outgoingRevisions, canonicalUuid));
    }

    /** Rebuilds every cached remote-player publication without changing caches. */
    public synchronized void rebuildClientPublications() {
        for (Map.Entry<String, State> entry : clientModels.entrySet()) {
            State state = entry.getValue();
            // On failure the cache entry is kept and only a warning is logged.
            if (!clientPublication.publish(entry.getKey(), state.revision(),
                    state.hash(), state.config())) {
                LOGGER.warning("Keeping last good player model after reload failure for "
                        + entry.getKey());
            }
        }
    }

    /** Removes this player's client publication and its cached client model. */
    public synchronized boolean removeClientPlayerModel(String playerUuid) {
        String canonicalUuid = PlayerModelSyncValidation.canonicalUuid(playerUuid);
        if (canonicalUuid == null) {
            return false;
        }
        // The state is read before removal. The two-argument remove then drops the entry only if
        // it still holds that same state.
        State current = clientModels.get(canonicalUuid);
        if (!clientPublication.remove(canonicalUuid)) {
            return false;
        }
        if (current != null) {
            clientModels.remove(canonicalUuid, current);
        }
        // The result is true only when a cached model existed. clientReceivedRevisions is kept, so
        // older packets for this player are still refused.
        return current != null;
    }

    /** Releases every client-side player publication and clears the client caches. */
    public synchronized void clearClientCache() {
        // Revision records are cleared too, so any positive revision is accepted for every player
        // afterwards.
        clientModels.clear();
        clientReceivedRevisions.clear();
        clientPublication.clear();
    }

    /**
     * Clear all cached player models.
     */
    public synchronized void clearCache() {
        clearClientCache();
        playerModels.clear();
        pendingSyncs.clear();
        // After this reset, nextRevision starts again from the wall clock for each player.
        outgoingRevisions.clear();
        serverGate.clear();
    }

    ClientPublication installClientPublicationForTest(ClientPublication replacement) {
        ClientPublication previous = clientPublication;
        // Passing null restores the reflective bridge. The previous publication is returned so a
        // caller can put it back.
        clientPublication = replacement == null
                ? new ReflectiveClientPublication() : replacement;
        return previous;
    }

    /**
     * The input is deep-copied first and never changed. Identity and type are forced onto the
     * copy, and the imported flag and absolute file path are cleared.
     */
    private static UnifiedModelConfig bindToPlayer(UnifiedModelConfig configuration, String playerUuid) {
        UnifiedModelConfig bound = AnimationDocumentCodec.deepCopy(configuration);
        bound.setVersion(2);
        bound.setModelId(playerUuid);
        bound.setPlayerUuid(playerUuid);
        bound.setModelType(UnifiedModelConfig.ModelType.STEVE);
        bound.setType("steve");
        bound.setImportedModel(false);
        bound.setAbsoluteFilePath(null);
        return bound;
    }

    private static long nextRevision(Map<String, Long> revisions, String playerUuid) {
        // Example: with a previous revision of 1_000 and a wall clock of 900, the result is 1_001;
        // with a wall clock of 5_000 it is 5_000. compute updates the map entry in one step for
        // each key.
        long wallClock = Math.max(1L, System.currentTimeMillis());
        return revisions.compute(playerUuid, (ignored, previous) -> previous == null
                ? wallClock : Math.max(wallClock, previous + 1L));
    }

    /**
     * Looks up the client bridge class by name on every call, so this class refers to it only by
     * name and works on both distributions.
     */
    private static final class ReflectiveClientPublication implements ClientPublication {
        private static final String BRIDGE =
                "com.draritix.objanim.client.PlayerModelSyncClientBridge";

        @Override public boolean publish(String playerUuid, long revision,
                String hash, UnifiedModelConfig config) {
            // On a dedicated server, publish always fails, so receivePlayerModelFromServer rejects
            // every packet there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return false;
            }
            try {
                Class<?> type = Class.forName(BRIDGE, true,
                        PlayerModelSyncManager.class.getClassLoader());
                Method method = type.getMethod("publish", String.class, long.class,
                        String.class, UnifiedModelConfig.class);
                // Any result that is not Boolean.TRUE counts as failure.
                return Boolean.TRUE.equals(method.invoke(null, playerUuid, revision, hash, config));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                LOGGER.warning("Client player-model publication bridge failed: "
                        + failure.getMessage());
                return false;
            }
        }

        @Override public boolean remove(String playerUuid) {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return false;
            }
            try {
                Class<?> type = Class.forName(BRIDGE, true,
                        PlayerModelSyncManager.class.getClassLoader());
                Method method = type.getMethod("remove", String.class);
                return Boolean.TRUE.equals(method.invoke(null, playerUuid));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                LOGGER.warning("Client player-model removal bridge failed: "
                        + failure.getMessage());
                return false;
            }
        }

        @Override public void clear() {
            invokeVoid("clear", new Class<?>[0]);
        }

        /**
         * Any return value is discarded, and a failure is only logged, so clear() gives callers no
         * signal.
         */
        private static void invokeVoid(String method, Class<?>[] parameters, Object... arguments) {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                Class<?> type = Class.forName(BRIDGE, true,
                        PlayerModelSyncManager.class.getClassLoader());
                type.getMethod(method, parameters).invoke(null, arguments);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                LOGGER.warning("Client player-model cleanup bridge failed: "
                        + failure.getMessage());
            }
        }
    }
}
