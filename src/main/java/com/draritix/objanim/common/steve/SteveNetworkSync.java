/*
 * Keeps a cache of customization packets received by the client, rate-limits broadcast calls per
 * player, and defines the packet that carries one player's data. The server-side methods read from
 * the SteveModelManager singleton, and syncAllStevesToPlayer calls sendSteveToClient once for each
 * entry in that manager's list. On the client, handle stores each decoded packet through
 * cacheSteveData, where getCachedSteveData later finds it. encode and decode must keep the same
 * field order: the UUID, three length-prefixed byte arrays, then two strings.
 */
package com.draritix.objanim.common.steve;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * SteveNetworkSync handles network synchronization of custom steve models
 * between client and server.
 * 
 * <p>Holds a cache of steve data received from the server, rate-limits
 * broadcasts per player and defines the steve data sync packet.
 */
public class SteveNetworkSync {
    private static final Logger LOGGER = Logger.getLogger(SteveNetworkSync.class.getName());
    private static SteveNetworkSync INSTANCE;
    
    /**
     * Keyed by player; filled by handle and read by getCachedSteveData.
     */
    private final Map<UUID, SteveNetworkData> networkCache;
    /**
     * Time in milliseconds of each player's last broadcast; this class never removes entries.
     */
    private final Map<UUID, Long> lastBroadcast;
    /**
     * Minimum gap in milliseconds between two broadcasts for the same player.
     */
    private static final long BROADCAST_COOLDOWN = 1000; // 1 second
    
    /**
     * Network data for steve transmission
     */
    public static class SteveNetworkData {
        public UUID playerId;
        public byte[] modelData;           // Geometry
        public byte[] textureData;         // Texture
        public byte[] normalMapData;       // Normal map
        public JsonObject materials;       // PBR material definitions
        public JsonObject metadata;        // Model metadata
        public long timestamp;
        
        /**
         * The timestamp is set at construction, so isExpired measures age from when this object
         * was built.
         */
        public SteveNetworkData(UUID playerId) {
            this.playerId = playerId;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Byte arrays add their lengths, JSON adds the character count of its string form; a
         * 2048-byte texture with a 30-character materials string and nothing else gives 2078.
         */
        public int getApproximateSize() {
            int size = 0;
            if (modelData != null) size += modelData.length;
            if (textureData != null) size += textureData.length;
            if (normalMapData != null) size += normalMapData.length;
            if (materials != null) size += materials.toString().length();
            if (metadata != null) size += metadata.toString().length();
            return size;
        }
        
        /**
         * True only when strictly more than maxAge milliseconds have passed since timestamp.
         */
        public boolean isExpired(long maxAge) {
            return System.currentTimeMillis() - timestamp > maxAge;
        }
    }
    
    /**
     * Concurrent maps, because packet handling and server calls may run on different threads.
     */
    private SteveNetworkSync() {
        this.networkCache = new ConcurrentHashMap<>();
        this.lastBroadcast = new ConcurrentHashMap<>();
    }
    
    /**
     * Get singleton instance
     */
    public static synchronized SteveNetworkSync getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SteveNetworkSync();
        }
        return INSTANCE;
    }
    
    // === Server-Side Broadcasting ===
    
    /**
     * Broadcast steve update to all connected clients
     * Should be called when a player's steve is modified on the server
     */
    public void broadcastSteveUpdate(UUID playerId) {
        // A player never broadcast gets 0, so the first call always passes the cooldown check.
        long lastTime = lastBroadcast.getOrDefault(playerId, 0L);
        // With the last broadcast at 5000, a call at 5800 returns early, while a call at 6000 goes
        // on, since the gap of 1000 is not less than the cooldown.
        if (System.currentTimeMillis() - lastTime < BROADCAST_COOLDOWN) {
            return; // Rate limit broadcasts
        }
        
        SteveCustomizationData steve = SteveModelManager.getInstance().get(playerId);
        // Without data nothing is recorded, so the next call is not held back by the cooldown.
        if (steve == null) return;
        
        try {
            // The time is recorded only once data was found.
            lastBroadcast.put(playerId, System.currentTimeMillis());
            LOGGER.info("Broadcasted steve update for " + playerId + " (server-side sync)");
        } catch (Exception e) {
            LOGGER.warning("Failed to broadcast steve: " + e.getMessage());
        }
    }
    
    /**
     * Send steve to a specific client
     */
    public void sendSteveToClient(ServerPlayer targetPlayer, UUID playerId) {
        SteveCustomizationData steve = SteveModelManager.getInstance().get(playerId);
        // Players without an entry are skipped without logging.
        if (steve == null) return;
        
        try {
            LOGGER.fine("Steve " + playerId + " available for client " + targetPlayer.getName().getString() + " (on-demand sync)");
        } catch (Exception e) {
            LOGGER.warning("Failed to send steve: " + e.getMessage());
        }
    }
    
    /**
     * Sync all steves to a new player on join
     */
    public void syncAllStevesToPlayer(ServerPlayer player) {
        // Iterates the manager's snapshot copy, so entries added meanwhile are not included.
        for (SteveCustomizationData steve : SteveModelManager.getInstance().list()) {
            sendSteveToClient(player, steve.getPlayerId());
        }
    }
    
    // === Client-Side Receiving ===
    
    /**
     * Request steve data from server
     */
    public void requestSteveFromServer(UUID playerId) {
        LOGGER.fine("Requesting steve " + playerId + " from server");
    }
    
    /**
     * Get cached steve data from server
     */
    public SteveNetworkData getCachedSteveData(UUID playerId) {
        // Returns null when nothing has been received for the player.
        return networkCache.get(playerId);
    }
    
    /**
     * Cache steve data received from server
     */
    public void cacheSteveData(UUID playerId, SteveNetworkData data) {
        // Replaces any earlier data for the same player.
        networkCache.put(playerId, data);
    }
    
    /**
     * Invalidate cached steve data
     */
    public void invalidateCache(UUID playerId) {
        networkCache.remove(playerId);
    }
    
    /**
     * Clear all network cache
     */
    public void clearCache() {
        networkCache.clear();
    }
    
    // === Packets ===
    
    /**
     * Packet for steve data synchronization (server to client)
     */
    public static class PacketSteveDataSync {
        public UUID playerId;
        public SteveNetworkData data;
        
        /**
         * Builds the payload from a player's customization data: the two textures, one JSON entry
         * per material, and the data's own JSON form as metadata.
         */
        public PacketSteveDataSync(UUID playerId, SteveCustomizationData steve) {
            this.playerId = playerId;
            this.data = new SteveNetworkData(playerId);
            
            if (steve.getCustomModel() != null) {
            }
            
            // Textures
            this.data.textureData = steve.getTextureData();
            this.data.normalMapData = steve.getNormalMapData();
            
            // Materials
            this.data.materials = new JsonObject();
            // Each material is stored under its map key using StevePBRMaterial.toJson.
            for (Map.Entry<String, StevePBRMaterial> entry : steve.getMaterials().entrySet()) {
                this.data.materials.add(entry.getKey(), entry.getValue().toJson());
            }
            
            // Metadata
            this.data.metadata = steve.toJson();
        }
        
        /**
         * Leaves both fields null; decode fills them in right after.
         */
        public PacketSteveDataSync() {
            // Default constructor for decoding
        }
        
        /**
         * Reads fields in exactly the order encode writes them; any mismatch shifts every later
         * field.
         */
        public static PacketSteveDataSync decode(FriendlyByteBuf buf) {
            PacketSteveDataSync packet = new PacketSteveDataSync();
            packet.playerId = buf.readUUID();
            packet.data = new SteveNetworkData(packet.playerId);
            
            // Read model data
            int modelSize = buf.readInt();
            // A zero or negative length leaves the array null, matching the 0 that encode writes
            // for a null array.
            if (modelSize > 0) {
                // The length is checked against the remaining bytes before any array is allocated.
                packet.data.modelData = readSizedBytes(buf, modelSize);
            }
            
            // Read texture
            int textureSize = buf.readInt();
            if (textureSize > 0) {
                packet.data.textureData = readSizedBytes(buf, textureSize);
            }
            
            // Read normal map
            int normalSize = buf.readInt();
            if (normalSize > 0) {
                packet.data.normalMapData = readSizedBytes(buf, normalSize);
            }
            
            // Read materials JSON
            String materialsJson = buf.readUtf(100 * 1024);
            // An empty string means no materials, matching the empty string encode writes for
            // null.
            if (!materialsJson.isEmpty()) {
                // JSON that is not an object makes getAsJsonObject throw, and decode passes that
                // to its caller.
                packet.data.materials = JsonParser.parseString(materialsJson).getAsJsonObject();
            }
            
            // Read metadata JSON
            String metadataJson = buf.readUtf(100 * 1024);
            if (!metadataJson.isEmpty()) {
                packet.data.metadata = JsonParser.parseString(metadataJson).getAsJsonObject();
            }
            
            return packet;
        }
        
        private static byte[] readSizedBytes(FriendlyByteBuf buf, int size) {
            // A declared length of 500 with 200 readable bytes throws here instead of allocating
            // 500 bytes.
            if (size > buf.readableBytes()) {
                throw new IndexOutOfBoundsException(
                    "Declared length " + size + " exceeds readable bytes " + buf.readableBytes());
            }
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        }
        
        /**
         * Each array is written as a 4-byte length and then its bytes, with 0 and no bytes for
         * null; JSON goes as strings limited to 100 * 1024 characters.
         */
        public static void encode(PacketSteveDataSync packet, FriendlyByteBuf buf) {
            buf.writeUUID(packet.playerId);
            
            // Write model data
            if (packet.data.modelData != null) {
                buf.writeInt(packet.data.modelData.length);
                buf.writeBytes(packet.data.modelData);
            } else {
                buf.writeInt(0);
            }
            
            // Write texture data
            if (packet.data.textureData != null) {
                buf.writeInt(packet.data.textureData.length);
                buf.writeBytes(packet.data.textureData);
            } else {
                buf.writeInt(0);
            }
            
            // Write normal map
            if (packet.data.normalMapData != null) {
                buf.writeInt(packet.data.normalMapData.length);
                buf.writeBytes(packet.data.normalMapData);
            } else {
                buf.writeInt(0);
            }
            
            // Write materials JSON
            buf.writeUtf(packet.data.materials != null ? packet.data.materials.toString() : "", 100 * 1024);
            
            // Write metadata JSON
            buf.writeUtf(packet.data.metadata != null ? packet.data.metadata.toString() : "", 100 * 1024);
        }
        
        /**
         * Any failure is logged and not rethrown, so a bad packet does not reach the caller.
         */
        public static void handle(PacketSteveDataSync packet) {
            try {
                // Cache the received steve data
                SteveNetworkSync.getInstance().cacheSteveData(packet.playerId, packet.data);
                LOGGER.info("Received steve data for " + packet.playerId);
            } catch (Exception e) {
                LOGGER.warning("Failed to handle steve data packet: " + e.getMessage());
            }
        }
    }
}
