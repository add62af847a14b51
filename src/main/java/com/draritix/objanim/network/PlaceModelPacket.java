/*
 * Receives a client's request to spawn a placed model entity and checks it on the server before
 * spawning anything. encode and decode move the nine fields in one fixed order through
 * STREAM_CODEC. handleServer first takes a per-player interval permit from the shared
 * LAST_PLACEMENT_TICK map. It then rejects non-finite or out-of-range values and compares the
 * requested model with the stack the player holds. Only after all of that does it configure the
 * entity and add it.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.placement.PlacedModelEntity;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> Server packet requesting that a {@link PlacedModelEntity} be
 * spawned at the given location with the given model parameters.
 *
 * <p>The server only accepts the request when the model matches the item
 * the player is actually holding.
 */
public record PlaceModelPacket(
        double x, double y, double z,
        String modelPath,
        float scale,
        float rotationY,
        float rotationX,
        float rotationZ,
        boolean isBlock
) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "place_model");
    public static final CustomPacketPayload.Type<PlaceModelPacket> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<FriendlyByteBuf, PlaceModelPacket> STREAM_CODEC =
            StreamCodec.ofMember(PlaceModelPacket::encode, PlaceModelPacket::decode);

    /**
     * The write order here must match the read order in decode, so any added or moved field has to
     * change in both methods.
     */
    public static void encode(PlaceModelPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeUtf(p.modelPath);
        buf.writeFloat(p.scale);
        buf.writeFloat(p.rotationY);
        buf.writeFloat(p.rotationX);
        buf.writeFloat(p.rotationZ);
        buf.writeBoolean(p.isBlock);
    }

    /**
     * readUtf(1024) fails decoding for model paths longer than 1024 characters, so an oversized
     * string never reaches handleServer.
     */
    public static PlaceModelPacket decode(FriendlyByteBuf buf) {
        return new PlaceModelPacket(
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readUtf(1024),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean()
        );
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Sends a placement request to the server. */
    public static void sendToServer(double x, double y, double z, String modelPath, float scale, float rotationY, float rotationX, float rotationZ, boolean isBlock) {
        PacketDistributor.sendToServer(new PlaceModelPacket(x, y, z, modelPath, scale, rotationY, rotationX, rotationZ, isBlock));
    }

    private static final Logger LOGGER = Logger.getLogger(PlaceModelPacket.class.getName());
    /**
     * This is the minimum gap in level game ticks between accepted placements for one player: an
     * accepted request at tick 100 blocks one at tick 101 but allows one at tick 102.
     */
    private static final int MIN_PLACEMENT_INTERVAL_TICKS = 2;
    private static final int MAX_TRACKED_PLAYERS = 1024;
    /**
     * Access order means every get or put moves an entry to the end, so the trim loop drops the
     * players touched least recently. Access is guarded by synchronizing on the map itself.
     */
    private static final LinkedHashMap<UUID, Long> LAST_PLACEMENT_TICK =
            new LinkedHashMap<>(32, 0.75F, true);

    public static void handleServer(PlaceModelPacket packet, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        // The permit is taken before validation, so a rejected malformed request still uses up the
        // player's interval.
        if (!acquirePlacementPermit(player, level.getGameTime())) return;
        // NaN has to be rejected here because the range checks below use < and >, which are false
        // for NaN and would let it through.
        if (!Double.isFinite(packet.x) || !Double.isFinite(packet.y) || !Double.isFinite(packet.z)
                || !Float.isFinite(packet.scale) || !Float.isFinite(packet.rotationY)
                || !Float.isFinite(packet.rotationX) || !Float.isFinite(packet.rotationZ)) return;
        if (packet.scale < 0.1F || packet.scale > 10.0F) return;
        if (packet.y < level.getMinBuildHeight() - 1.0D || packet.y > level.getMaxBuildHeight() + 1.0D) return;
        double distSq = player.distanceToSqr(packet.x, packet.y, packet.z);
        // 2500 is 50 squared, so the target must lie within 50 blocks of the player without
        // computing a square root.
        if (distSq > 2500.0D) return;

        HeldPlacement held = authoritativeHeldPlacement(player);
        if (held == null) return;
        String requestedKey = ObjCollisionMeshCache.canonicalKey(packet.modelPath);
        // Both sides go through canonicalKey, so the comparison is made on the same form. The
        // block/item kind must match as well.
        if (!held.modelKey.equals(requestedKey) || held.block != packet.isBlock) return;
        PlacedModelEntity entity = new PlacedModelEntity(ModRegistries.PLACED_MODEL.get(), level);
        entity.setPos(packet.x, packet.y, packet.z);
        entity.setCollisionProfile(CollisionSettings.propsProfile());
        entity.setExactSelectionRaycast(CollisionSettings.exactSelectionRaycast());
        // The stored path comes from the held stack's key rather than the packet's string, so the
        // client-sent path only takes part in the comparison above.
        entity.setModelPath(held.modelKey);
        entity.setModelScale(packet.scale);
        entity.setRotationY(normalizeDegrees(packet.rotationY));
        entity.setRotationX(normalizeDegrees(packet.rotationX));
        entity.setRotationZ(normalizeDegrees(packet.rotationZ));
        entity.setIsBlock(held.block);
        entity.setSourceItem(held.stack);

        // addFreshEntity returns false if the level rejected the entity.
        boolean success = level.addFreshEntity(entity);
        LOGGER.fine("[PlaceModelPacket] Entity spawned: " + success + " | EntityID: " + entity.getId() +
                    " | ModelPath after set: " + entity.getModelPath());
    }

    private record HeldPlacement(ItemStack stack, String modelKey, boolean block) {}

    /**
     * A non-empty main hand always wins, and the offhand is used only when the main hand is empty.
     * Block items are keyed by their block's registry name and other items by their item name. A
     * null key or an empty canonical key returns null, which makes handleServer drop the request.
     */
    private static HeldPlacement authoritativeHeldPlacement(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) held = player.getOffhandItem();
        if (held.isEmpty()) return null;
        boolean block = held.getItem() instanceof BlockItem;
        ResourceLocation key = block
                ? BuiltInRegistries.BLOCK.getKey(
                        ((BlockItem) held.getItem()).getBlock())
                : BuiltInRegistries.ITEM.getKey(held.getItem());
        if (key == null) return null;
        String canonical = ObjCollisionMeshCache.canonicalKey(key.toString());
        return canonical.isEmpty() ? null : new HeldPlacement(held, canonical, block);
    }

    private static boolean acquirePlacementPermit(ServerPlayer player, long tick) {
        synchronized (LAST_PLACEMENT_TICK) {
            Long previous = LAST_PLACEMENT_TICK.get(player.getUUID());
            // A request passes when there is no entry, when enough ticks have passed, or when tick
            // is below the stored value. A rejection leaves the stored tick unchanged.
            if (previous != null && tick >= previous && tick - previous < MIN_PLACEMENT_INTERVAL_TICKS) {
                return false;
            }
            LAST_PLACEMENT_TICK.put(player.getUUID(), tick);
            while (LAST_PLACEMENT_TICK.size() > MAX_TRACKED_PLAYERS) {
                var iterator = LAST_PLACEMENT_TICK.entrySet().iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
            return true;
        }
    }

    /**
     * Java's % keeps the dividend's sign, so one shift of 360 brings the value into [-180, 180):
     * 540 gives 180 and then -180, while -190 gives 170.
     */
    private static float normalizeDegrees(float degrees) {
        float normalized = degrees % 360.0F;
        if (normalized < -180.0F) return normalized + 360.0F;
        if (normalized >= 180.0F) return normalized - 360.0F;
        return normalized;
    }
}
