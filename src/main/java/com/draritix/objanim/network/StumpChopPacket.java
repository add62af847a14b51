/*
 * Carries a single block position from client to server as a request to chop the stump there. The
 * codec writes and reads only that position. The server handler first requires a living,
 * non-spectator server player holding an item in the axes tag, then consults the rate limiter, and
 * only then hands the packet to the tree service. The static helpers hold the geometry for the
 * work: quantized cut planes, projecting hits onto a plane, distance to a block, fall direction
 * and a line-of-sight test.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.collision.StumpCollisionMesh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client to server request to chop the tree stump at the given block.
 *
 * The client sends only the block position; the server checks the player and the held axe before
 * handing the work to the tree service.
 */
public record StumpChopPacket(BlockPos pos) implements CustomPacketPayload {
    /**
     * Each chop lowers the canonical top by this much before re-quantizing, so a top of 1.0 asks
     * for a cut at 0.75.
     */
    private static final float CUT_DEPTH = 0.25F;
    /**
     * Lower bound on any cut plane, so a chop can never remove the stump entirely: a top of 0.3
     * asks for 0.05, which is raised to 0.1.
     */
    public static final float MIN_REMNANT = 0.1F;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "stump_chop");
    public static final Type<StumpChopPacket> TYPE = new Type<>(ID);
    /**
     * The wire format is only the packed block position, so encode and decode must write and read
     * the same single field.
     */
    public static final StreamCodec<FriendlyByteBuf, StumpChopPacket> STREAM_CODEC = StreamCodec.ofMember(StumpChopPacket::encode,
            StumpChopPacket::decode);

    public static void encode(StumpChopPacket p, FriendlyByteBuf buf) {
        buf.writeBlockPos(p.pos);
    }

    public static StumpChopPacket decode(FriendlyByteBuf buf) {
        return new StumpChopPacket(buf.readBlockPos());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void sendToServer(BlockPos pos) {
        PacketDistributor.sendToServer(new StumpChopPacket(pos));
    }

    public static void handleServer(StumpChopPacket p, IPayloadContext ctx) {
        // Requests from dead or spectating players, non-server contexts, or a main hand without an
        // axes-tagged item are dropped silently, with no reply to the client.
        if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
                || !player.getMainHandItem().is(ItemTags.AXES)) {
            return;
        }
        // The limiter is only reached after the player and tool checks pass, so rejected requests
        // never touch it.
        if (!SculptPacketRateLimiter.allowAxe(player, 3)) {
            return;
        }
        // The whole packet is passed on, so the service reads the requested position from it.
        TreeWorkService.workStumpPacket(player, p);
    }

    /** Canonical local-Y plane retained by an integer-ring tree stump. */
    static float canonicalRingTop(float ringY) {
        return StumpCollisionMesh.quantizeCut(ringY);
    }

    /** Next exact cut plane for a material-tick chop; forbid full removal. */
    static float nextCutPlane(float ringY) {
        // A non-finite quantized top is reported as NaN rather than clamped, so callers can tell
        // an unusable ring from a real cut height.
        float top = canonicalRingTop(ringY);
        if (!Float.isFinite(top)) {
            return Float.NaN;
        }
        // The result is quantized again after the MIN_REMNANT clamp, so the returned plane is on
        // the same grid as the canonical top.
        return StumpCollisionMesh.quantizeCut(Math.max(MIN_REMNANT, top - CUT_DEPTH));
    }

    /**
     * Moves a local hit point onto the given cut plane, keeping its X/Z position. A missing hit
     * is treated as the local origin.
     */
    static Vec3 latchToCutPlane(Vec3 localHit, float cutPlaneY) {
        // A null hit collapses to X and Z of zero, so the latched point sits at the local origin
        // on the cut plane.
        Vec3 hit = localHit == null ? Vec3.ZERO : localHit;
        return new Vec3(hit.x, cutPlaneY, hit.z);
    }

    /**
     * Linear scan. A null array holds nothing, and duplicates do not change the result.
     */
    static boolean contains(int[] values, int wanted) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == wanted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the point to the unit box from pos to pos plus one on each axis, giving zero when the
     * point is inside; for block (0,0,0) and point (2, 0.5, -1), dx = 1, dy = 0, dz = 1, so the
     * result is 2.
     */
    static double distanceToBlockSqr(Vec3 point, BlockPos pos) {
        double dx = point.x < pos.getX() ? pos.getX() - point.x : (point.x > pos.getX() + 1.0 ? point.x - (pos.getX() + 1.0) : 0.0);
        double dy = point.y < pos.getY() ? pos.getY() - point.y : (point.y > pos.getY() + 1.0 ? point.y - (pos.getY() + 1.0) : 0.0);
        double dz = point.z < pos.getZ() ? pos.getZ() - point.z : (point.z > pos.getZ() + 1.0 ? point.z - (pos.getZ() + 1.0) : 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Null, non-finite or near-zero vectors (length at most 1e-6) fall back to straight up instead
     * of letting normalize yield NaN or zero.
     */
    static Vec3 unitOrUp(Vec3 value) {
        if (value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)
                || value.lengthSqr() <= 1.0e-12) {
            return new Vec3(0, 1, 0);
        }
        return value.normalize();
    }

    /**
     * Picks the dominant axis, with ties going to Y before X before Z: (0.5, 0.5, 0) gives UP,
     * (0.6, 0.2, -0.6) gives EAST, and a zero vector gives UP.
     */
    static Direction faceFromNormal(Vec3 normal) {
        double ax = Math.abs(normal.x);
        double ay = Math.abs(normal.y);
        double az = Math.abs(normal.z);
        if (ay >= ax && ay >= az) {
            return normal.y >= 0.0 ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return normal.x >= 0.0 ? Direction.EAST : Direction.WEST;
        }
        return normal.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Returns the yaw pointing opposite the local source normal, rotated by the tree's yaw.
     * Falls back to the player's yaw when the normal has no horizontal component.
     */
    static float fallYaw(float treeYaw, Vec3 localNormal, float fallbackPlayerYaw) {
        // The normal is rotated about Y by the tree yaw in radians and then negated; with treeYaw
        // 0 and normal (1,0,0), dx = -1 and dz = 0, giving atan2(-1, 0) = -π/2. A non-finite tree
        // yaw counts as 0.
        Vec3 normal = unitOrUp(localNormal);
        double yaw = Float.isFinite(treeYaw) ? treeYaw : 0.0;
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        double worldX = normal.x * c + normal.z * s;
        double worldZ = -normal.x * s + normal.z * c;
        double dx = -worldX;
        double dz = -worldZ;
        // A normal with almost no horizontal part, such as straight up, falls through to the
        // player's yaw converted from degrees and negated, so a player yaw of 90 gives -π/2.
        if (Double.isFinite(dx) && Double.isFinite(dz) && dx * dx + dz * dz > 1.0e-8) {
            return (float) Math.atan2(dx, dz);
        }
        return (float) -Math.toRadians(fallbackPlayerYaw);
    }

    /**
     * Casts from eye to hit against collision shapes, ignoring fluids. The hit counts as visible
     * when nothing is struck, when the struck block is the owner, or when the first obstruction
     * lies no nearer than the target (within 1e-6 squared).
     */
    private static boolean hasWorldLineOfSight(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 exactHit, BlockPos ownerPos) {
        BlockHitResult obstruction = level.clip(new ClipContext(eye, exactHit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return obstruction.getType() == HitResult.Type.MISS
                || obstruction.getBlockPos().equals(ownerPos)
                || eye.distanceToSqr(obstruction.getLocation()) + 1.0e-6 >= eye.distanceToSqr(exactHit);
    }
}
