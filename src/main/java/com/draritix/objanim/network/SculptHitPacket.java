/*
 * Sends a pickaxe hit request to the server and applies it there. The client calls sendToServer
 * with the block, face, face UV, hit point and surface normal; the hit point travels as an offset
 * from the block's corner. On receipt, handleServer checks the player, the held tool and the
 * hints, applies the per-player pickaxe cooldown, and then re-resolves the hit by a raycast from
 * the player's own eye, so client values serve only as hints. Only a successful excavation costs
 * durability and awards digging skill. The private helpers form a separate per-face path that
 * turns sculptable blocks into sculpted block entities and spreads hits near an edge into the
 * neighbouring blocks.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SculptDebrisEntity;
import com.draritix.objanim.common.sculpt.SculptDestructionHelper;
import com.draritix.objanim.common.sculpt.SculptToolStats;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SurfaceExcavationService;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetRaycaster;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SculptHitPacket(BlockPos pos, Direction face,
                              float hitU, float hitV,
                              float relativeHitX,
                              float relativeHitY,
                              float relativeHitZ,
                              float normalX,
                              float normalY,
                              float normalZ) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("objanim", "sculpt_hit");
    public static final CustomPacketPayload.Type<SculptHitPacket> TYPE =
        new CustomPacketPayload.Type<>(ID);

    /**
     * ofMember expects an encoder that takes the packet first and the buffer second, which is why
     * encode has that parameter order.
     */
    public static final StreamCodec<FriendlyByteBuf, SculptHitPacket> STREAM_CODEC =
        StreamCodec.ofMember(SculptHitPacket::encode, SculptHitPacket::decode);

    /**
     * The write order here must match the read order in decode exactly, because the buffer carries
     * no field tags.
     */
    public static void encode(SculptHitPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeEnum(packet.face);
        buf.writeFloat(packet.hitU);
        buf.writeFloat(packet.hitV);
        buf.writeFloat(packet.relativeHitX);
        buf.writeFloat(packet.relativeHitY);
        buf.writeFloat(packet.relativeHitZ);
        buf.writeFloat(packet.normalX);
        buf.writeFloat(packet.normalY);
        buf.writeFloat(packet.normalZ);
    }

    public static SculptHitPacket decode(FriendlyByteBuf buf) {
        // The reads follow the record's order: UV, then the relative X, Y and Z, then the normal's
        // X, Y and Z.
        return new SculptHitPacket(buf.readBlockPos(), buf.readEnum(Direction.class),
            buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Sends a pickaxe hit request; the server re-resolves the hit before applying it. */
    public static void sendToServer(BlockPos pos, Direction face,
                                    float hitU, float hitV,
                                    Vec3 hitPosition, Vec3 normal) {
        // The hit point is sent relative to the block corner, which keeps the floats small and
        // precise far from the world origin. For example, x = 1000.25 at block x = 1000 is sent as
        // 0.25.
        PacketDistributor.sendToServer(new SculptHitPacket(
            pos, face, hitU, hitV,
            (float) (hitPosition.x - pos.getX()),
            (float) (hitPosition.y - pos.getY()),
            (float) (hitPosition.z - pos.getZ()),
            (float) normal.x, (float) normal.y, (float) normal.z));
    }

    public static void handleServer(SculptHitPacket packet, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)
            || player.isSpectator() || !player.isAlive()) {
            return;
        }

        ItemStack tool = player.getMainHandItem();
        // These cheap checks run before the rate limiter, so a rejected packet does not use up the
        // player's cooldown.
        if (!tool.is(ItemTags.PICKAXES)
            || !isNormalizedHint(packet.hitU())
            || !isNormalizedHint(packet.hitV())
            || !hasValidSpatialHint(packet)) {
            return;
        }

        // The tool's base impact sets the cooldown; skill multipliers are added only later, to
        // strength and radius.
        SculptToolStats.Impact impact = SculptToolStats.pickaxeImpact(tool);
        // Passing false selects the limiter's pickaxe slot, which is separate from the shovel and
        // axe slots.
        if (!SculptPacketRateLimiter.allow(player, false, impact.cooldownTicks())) return;

        ServerLevel level = player.serverLevel();
        // The server traces from the player's eye along the look angle within the manual sculpt
        // reach, and uses the packet's block, face, UV, point and normal only as guides. A null
        // result means no reachable surface matched, and the hit is dropped.
        SurfaceNetRaycaster.Hit target = SurfaceNetRaycaster.resolveServerHit(level, player,
            player.getEyePosition(1.0F), player.getLookAngle(),
            packet.pos(), packet.face(), packet.hitU(), packet.hitV(),
            packet.worldHitPosition(), packet.normalVector(),
            SurfaceNetRaycaster.manualSculptReach(player.blockInteractionRange()),
            SurfaceExcavationTargets.ToolFamily.PICKAXE);
        if (target == null) return;

        impact = SculptToolStats.effectiveImpact(impact,
            SurfaceNetSkillStats.diggingStrengthMultiplier(player),
            SurfaceNetSkillStats.diggingRadiusMultiplier(player));
        float strength = impact.strength();
        float radius = impact.radius();
        var result = SurfaceExcavationService.excavate(level, player, target, tool,
            SurfaceExcavationService.ToolKind.PICKAXE, radius, strength);
        // A swing that changes nothing costs no durability and gives no skill.
        if (!result.changed()) return;

        if (SculptToolStats.shouldConsumeDurability(result.changed(), player.isCreative())) {
            tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        // Each swing that changes something awards 4 digging points, whatever size the excavation
        // had.
        SurfaceNetSkillStats.award(player, SurfaceNetSkillStats.Skill.DIGGING, 4);
    }

    private static boolean isNormalizedHint(float value) {
        // Accepts only finite values in the closed range from 0 to 1, so exact edge hits at 0 and
        // 1 pass.
        return Float.isFinite(value) && value >= 0.0F && value <= 1.0F;
    }

    private static boolean hasValidSpatialHint(SculptHitPacket packet) {
        return SurfaceHitHint.isValid(packet.relativeHitX, packet.relativeHitY,
            packet.relativeHitZ, packet.normalX, packet.normalY, packet.normalZ);
    }

    private Vec3 worldHitPosition() {
        // Rebuilds the world hit point from the block position and the offset, undoing the
        // subtraction done in sendToServer.
        return SurfaceHitHint.worldPosition(pos, relativeHitX, relativeHitY, relativeHitZ);
    }

    private Vec3 normalVector() {
        return new Vec3(normalX, normalY, normalZ);
    }

    private static boolean applyFaceHitWithSpill(Level level, BlockPos pos, Direction face,
                                                  float hitU, float hitV,
                                                  float strength, float radius,
                                                  boolean spawnDebris, Entity breaker, ItemStack tool) {
        // Non-finite input, a radius of zero or less, and a strength of exactly zero all return
        // false before any block is touched; a negative strength still goes through.
        if (!Float.isFinite(hitU) || !Float.isFinite(hitV)
            || !Float.isFinite(strength) || !Float.isFinite(radius)
            || radius <= 0.0f || strength == 0.0f) {
            return false;
        }

        boolean changed = false;
        // The set removes duplicate block entities and keeps insertion order, so each one is
        // flushed once, in hit order, after every spill hit is done.
        LinkedHashSet<SculptedBlockEntity> touched = new LinkedHashSet<>();

        // Center — always apply to the clicked block, creating the block entity on demand.
        SculptedBlockEntity primaryBE = getOrCreateSculptedBE(level, pos);
        if (primaryBE != null) {
            SculptedBlockEntity.HitResult hr =
                primaryBE.applyHit(face, hitU, hitV, strength, radius, false);
            changed = hr != null;
            if (spawnDebris && hr != null) {
                spawnDebris(level, pos, primaryBE.getOriginalState(), face, hr);
            }
            // The destroy check runs even when the hit changed nothing, and a destroyed block is
            // left out of the flush set.
            boolean destroyed = SculptDestructionHelper.checkAndDestroy(level, pos, breaker, tool);
            if (!destroyed && hr != null) {
                touched.add(primaryBE);
            }
        }

        Direction uDir = faceUDirection(face);
        Direction vDir = faceVDirection(face);

        // The hit spills toward a neighbour when the brush reaches within radius of an edge, and
        // the neighbour gets coordinates shifted into its own frame. For example, with radius 0.2,
        // hitU 0.1 gives du -1 and the neighbour sees hitU 1.1. When the radius is 0.5 or more,
        // the lower edge is tested first, so each axis still spills to only one side.
        int du = hitU < radius ? -1 : hitU > 1.0f - radius ? 1 : 0;
        int dv = hitV < radius ? -1 : hitV > 1.0f - radius ? 1 : 0;

        if (du != 0) {
            changed |= spillHitAt(level, pos.relative(uDir, du), face,
                hitU - du, hitV, strength, radius, touched, breaker, tool);
        }
        if (dv != 0) {
            changed |= spillHitAt(level, pos.relative(vDir, dv), face,
                hitU, hitV - dv, strength, radius, touched, breaker, tool);
        }
        // The diagonal block is hit only when both axes spill, which covers a brush that reaches
        // over a corner.
        if (du != 0 && dv != 0) {
            changed |= spillHitAt(level, pos.relative(uDir, du).relative(vDir, dv), face,
                hitU - du, hitV - dv, strength, radius, touched, breaker, tool);
        }

        // Block entities are flushed once, after all centre and spill hits, and never after each
        // single hit.
        flushTouched(level, touched);
        return changed;
    }

    /** Finds an existing sculpted block entity or converts a sculptable block on demand. */
    private static SculptedBlockEntity getOrCreateSculptedBE(Level level, BlockPos pos) {
        // Non-targets return null here, before any block is replaced.
        BlockState state = level.getBlockState(pos);
        if (!isSculptable(state)) return null; // not a pickaxe target — bail

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SculptedBlockEntity sbe) return sbe;

        // Convert the sculptable block to sculpted.
        BlockState originalState = state;
        // The original state is captured before the block is replaced and then stored in the new
        // entity. The flag passed notifies neighbours but does not include Block.UPDATE_CLIENTS.
        level.setBlock(pos, ModRegistries.SCULPTED_BLOCK.get().defaultBlockState(), Block.UPDATE_NEIGHBORS);
        be = level.getBlockEntity(pos);
        if (be instanceof SculptedBlockEntity sbe) {
            sbe.setOriginalSilently(originalState);
            return sbe;
        }
        // Returns null if no sculpted block entity exists after the replacement.
        return null;
    }

    private static boolean spillHitAt(Level level, BlockPos pos, Direction face,
                                      float hitU, float hitV, float strength, float radius,
                                      LinkedHashSet<SculptedBlockEntity> touched,
                                      Entity breaker, ItemStack tool) {
        // The reach test runs before getOrCreateSculptedBE, so a neighbour outside the brush is
        // never converted.
        if (!hitTouchesGrid(hitU, hitV, radius)) return false;
        SculptedBlockEntity be = getOrCreateSculptedBE(level, pos);
        if (be == null) return false;
        SculptedBlockEntity.HitResult hr =
            be.applyHit(face, hitU, hitV, strength, radius, false);
        if (hr == null) return false;
        boolean destroyed = SculptDestructionHelper.checkAndDestroy(level, pos, breaker, tool);
        if (!destroyed) {
            touched.add(be);
        }
        // Reports a change even when the hit destroyed the block, because the hit itself did
        // apply.
        return true;
    }

    /** True if the hit radius reaches into the [0, 1] face UV range after offset. */
    private static boolean hitTouchesGrid(float hitU, float hitV, float radius) {
        // For example, with radius 0.2, a shifted hitU of 1.1 is still inside the 1.2 limit and
        // passes, while 1.3 does not.
        return hitU >= -radius && hitU <= 1.0f + radius
            && hitV >= -radius && hitV <= 1.0f + radius;
    }

    private static void flushTouched(Level level, LinkedHashSet<SculptedBlockEntity> touched) {
        for (SculptedBlockEntity t : touched) {
            // An entity is flushed only if it is still the one at its position, so a block
            // destroyed or replaced during the spill is skipped.
            if (level.getBlockEntity(t.getBlockPos()) == t) {
                t.flushSculptUpdate();
            }
        }
    }

    private static Direction faceUDirection(Direction face) {
        // Gives the world direction of increasing U on each face, which is used to find the
        // neighbour for a U-axis spill.
        return switch (face) {
            case UP, DOWN, SOUTH -> Direction.EAST;
            case NORTH -> Direction.WEST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
        };
    }

    private static Direction faceVDirection(Direction face) {
        // Increasing V runs south on the top face and north on the bottom face.
        return switch (face) {
            case UP -> Direction.SOUTH;
            case DOWN -> Direction.NORTH;
            // Side faces: +V runs downward.
            default -> Direction.DOWN;
        };
    }

    private static void spawnDebris(Level level, BlockPos pos, BlockState original,
                                     Direction face, SculptedBlockEntity.HitResult hr) {
        // These are the centre of the hit's cell range, with grid indices 0 to 16 mapped onto 0 to
        // 1. For example, minI 4 and maxI 8 give 6/16, which is 0.375.
        float cx = (hr.minI() + hr.maxI()) / 2f / 16f;
        float cy = (hr.minJ() + hr.maxJ()) / 2f / 16f;

        // Starts at the face centre, half a block out along the face normal, and then replaces the
        // in-plane coordinates below.
        double spawnX = pos.getX() + 0.5 + face.getStepX() * 0.5;
        double spawnY = pos.getY() + 0.5 + face.getStepY() * 0.5;
        double spawnZ = pos.getZ() + 0.5 + face.getStepZ() * 0.5;

        switch (face) {
            case UP, DOWN -> { spawnX = pos.getX() + cx; spawnZ = pos.getZ() + cy; }
            // On vertical faces cy is flipped because V runs downward, so a small cy places debris
            // near the top of the block.
            case SOUTH, NORTH -> { spawnX = pos.getX() + cx; spawnY = pos.getY() + (1f - cy); }
            case EAST, WEST -> { spawnZ = pos.getZ() + cx; spawnY = pos.getY() + (1f - cy); }
        }

        // The debris is positioned and initialized from the original block state and the hit
        // before it is added to the level.
        SculptDebrisEntity debris = new SculptDebrisEntity(ModRegistries.SCULPT_DEBRIS.get(), level);
        debris.setPos(spawnX, spawnY, spawnZ);
        debris.initFromHit(original, face, hr);
        level.addFreshEntity(debris);
    }

    /** True if the block can be sculpted by the sculpt handler at all. */
    public static boolean isSculptable(BlockState state) {
        return SurfaceExcavationTargets.isPickaxeTarget(state);
    }
}
