/*
 * Handles a client's report of a shovel hit on the server. The client sends a hint: a block, a
 * face, UV values in 0–1, and a hit point stored relative to the block, plus a normal. The server
 * checks the actor, the tool in the main hand and the hint values, then applies the tool's
 * cooldown rate limit. It then re-resolves the real target by raycast from the player's eyes and
 * excavates it, through the structural-snow path or the general shovel path with skill-scaled
 * radius and strength. A change costs durability and awards digging experience. Optional
 * diagnostic ids tie each step into one event trail. A private face-spill routine converts blocks
 * into shovel-sculpted blocks and spreads a hit into neighbouring blocks near an edge.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.SculptDestructionHelper;
import com.draritix.objanim.common.sculpt.SculptToolStats;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: client hit a block with a shovel.
 *
 * <p>Carries the hit hint (face, UV, hit position relative to {@code pos} and the
 * surface normal) plus optional diagnostic session/correlation ids. The server
 * re-resolves the target by raycast before excavating.
 */
public record ShovelHitPacket(
        BlockPos pos,
        Direction face,
        float hitU,
        float hitV,
        float relativeHitX,
        float relativeHitY,
        float relativeHitZ,
        float normalX,
        float normalY,
        float normalZ,
        long diagnosticSession,
        long diagnosticCorrelation
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShovelHitPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("objanim", "shovel_hit"));

    public static final StreamCodec<FriendlyByteBuf, ShovelHitPacket> STREAM_CODEC =
            StreamCodec.of(ShovelHitPacket::encode, ShovelHitPacket::decode);

    /**
     * Writes every field in record order. Decode must read them back in exactly this sequence.
     */
    private static void encode(FriendlyByteBuf buf, ShovelHitPacket pkt) {
        buf.writeBlockPos(pkt.pos);
        buf.writeEnum(pkt.face);
        buf.writeFloat(pkt.hitU);
        buf.writeFloat(pkt.hitV);
        buf.writeFloat(pkt.relativeHitX);
        buf.writeFloat(pkt.relativeHitY);
        buf.writeFloat(pkt.relativeHitZ);
        buf.writeFloat(pkt.normalX);
        buf.writeFloat(pkt.normalY);
        buf.writeFloat(pkt.normalZ);
        buf.writeLong(pkt.diagnosticSession);
        buf.writeLong(pkt.diagnosticCorrelation);
    }

    private static ShovelHitPacket decode(FriendlyByteBuf buf) {
        return new ShovelHitPacket(
                buf.readBlockPos(), buf.readEnum(Direction.class),
                buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readLong(), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void sendToServer(BlockPos pos, Direction face, float hitU, float hitV,
                                    Vec3 hitPosition, Vec3 normal) {
        // Passes zero for both diagnostic ids. The server never reuses a zero id, so these hits
        // get a fresh correlation when diagnostics track the player.
        sendToServer(pos, face, hitU, hitV, hitPosition, normal, 0, 0);
    }

    public static void sendToServer(BlockPos pos, Direction face, float hitU, float hitV,
                                    Vec3 hitPosition, Vec3 normal,
                                    long diagnosticSession, long diagnosticCorrelation) {
        // Stores the hit point relative to the block corner so that the floats stay small and
        // precise. A hit at x = 10.25 on a block at x = 10 is sent as 0.25. Negative diagnostic
        // ids are clamped to zero.
        sendToServer(new ShovelHitPacket(
                pos, face, hitU, hitV,
                (float) (hitPosition.x - pos.getX()),
                (float) (hitPosition.y - pos.getY()),
                (float) (hitPosition.z - pos.getZ()),
                (float) normal.x, (float) normal.y, (float) normal.z,
                Math.max(0L, diagnosticSession), Math.max(0L, diagnosticCorrelation)));
    }

    public static void sendToServer(ShovelHitPacket packet) {
        if (packet == null) return;
        PacketDistributor.sendToServer(packet);
    }

    public static void handle(ShovelHitPacket packet, IPayloadContext ctx) {
        // Contexts without a server player are ignored.
        if (!(ctx.player() instanceof ServerPlayer server)) return;
        ServerLevel world = server.serverLevel();
        handleServerHit(packet, server, world);
    }

    private static void handleServerHit(ShovelHitPacket packet, ServerPlayer player, Level world) {
        boolean diagnostics = SurfaceDiagnosticApi.isActive()
                && SurfaceDiagnosticApi.tracks(player.getUUID());
        long session = diagnostics ? SurfaceDiagnosticApi.currentSessionId() : 0L;
        // The client's correlation id is reused only when its session id is positive and equal to
        // the current session and its correlation is positive. For example, a packet from session
        // 5 while session 7 is active gets a new id from session 7.
        boolean packetCorrelation = diagnostics
                && packet.diagnosticSession() > 0L
                && packet.diagnosticSession() == session
                && packet.diagnosticCorrelation() > 0L;
        long correlation = diagnostics
                ? packetCorrelation
                ? packet.diagnosticCorrelation()
                : SurfaceDiagnosticApi.nextCorrelationIdForSession(session)
                : 0L;
        // A zero correlation, whether diagnostics are off or no id was issued, turns diagnostics
        // fully off for this hit. No event is then recorded under id 0.
        if (correlation == 0L) {
            diagnostics = false;
            session = 0L;
        }
        // Spectators and dead players are refused before the rate limiter, so they do not use up
        // its budget.
        if (player.isSpectator() || !player.isAlive()) {
            if (diagnostics) SurfaceDiagnosticApi.eventForSession(session,
                    "shovel_packet", "actor_rejected", correlation,
                    "alive=" + player.isAlive() + ";spectator=" + player.isSpectator());
            return;
        }
        ItemStack toolStack = player.getMainHandItem();
        // Needs a shovel-tagged item in the main hand, finite U and V within 0–1, and a relative
        // point and normal that SurfaceHitHint accepts.
        if (!toolStack.is(ItemTags.SHOVELS)
                || !isNormalizedHint(packet.hitU())
                || !isNormalizedHint(packet.hitV())
                || !hasValidSpatialHint(packet)) {
            if (diagnostics) SurfaceDiagnosticApi.eventForSession(session,
                    "shovel_packet", "hint_rejected", correlation,
                    "owner=" + packet.pos() + ";tool=" + toolStack.getItem()
                            + ";u=" + packet.hitU() + ";v=" + packet.hitV());
            return;
        }
        // The impact is read from the tool before rate limiting because the limiter uses the
        // tool's cooldown ticks.
        SculptToolStats.Impact impact = SculptToolStats.shovelImpact(toolStack);
        if (!SculptPacketRateLimiter.allow(player, true, impact.cooldownTicks())) {
            if (diagnostics) SurfaceDiagnosticApi.eventForSession(session,
                    "shovel_packet", "rate_limited", correlation,
                    "owner=" + packet.pos() + ";cooldown=" + impact.cooldownTicks());
            return;
        }

        long rayStarted = diagnostics ? System.nanoTime() : 0L;
        // The packet's block, face, UV, point and normal only guide the raycast. The server casts
        // from the player's own eye position and look direction, within a reach derived from the
        // player's block-interaction range. A null hit ends handling without any change.
        SurfaceNetRaycaster.Hit hit = SurfaceNetRaycaster.resolveServerHit(
                world, player, player.getEyePosition(1.0F), player.getLookAngle(), packet.pos(), packet.face(),
                packet.hitU(), packet.hitV(), packet.worldHitPosition(),
                packet.normalVector(),
                SurfaceNetRaycaster.manualSculptReach(player.blockInteractionRange()),
                SurfaceExcavationTargets.ToolFamily.SHOVEL,
                session, correlation);
        if (diagnostics) SurfaceDiagnosticApi.timedEventForSession(session,
                "shovel_packet", hit == null ? "ray_rejected" : "ray_accepted",
                correlation, System.nanoTime() - rayStarted,
                "hint=" + packet.pos() + ";target=" + (hit == null ? "none" : hit.pos())
                        + ";hit=" + (hit == null ? "none" : hit.hitPos()));
        if (hit == null) return;

        // Player skill multipliers scale the tool's base strength and radius into the values used
        // for the excavation.
        SculptToolStats.Impact effective = SculptToolStats.effectiveImpact(impact,
                SurfaceNetSkillStats.diggingStrengthMultiplier(player),
                SurfaceNetSkillStats.diggingRadiusMultiplier(player));
        float strength = effective.strength();
        float radius = effective.radius();
        // The snow test uses the resolved target, not the client's block. The structural-snow path
        // does not take the computed radius or strength.
        boolean snow = SurfaceExcavationTargets.isStructuralSnowMaterial(world, hit.pos());
        long mutationStarted = diagnostics ? System.nanoTime() : 0L;
        SurfaceExcavationService.Result result = snow
                ? SurfaceExcavationService.excavateStructuralSnow(
                (ServerLevel) world, player, hit, toolStack, session, correlation)
                : SurfaceExcavationService.excavate(
                (ServerLevel) world, player, hit, toolStack,
                SurfaceExcavationService.ToolKind.SHOVEL, radius, strength, session, correlation);
        if (diagnostics) SurfaceDiagnosticApi.timedEventForSession(session,
                "shovel_packet", result.changed() ? "mutation_changed" : "mutation_no_change",
                correlation, System.nanoTime() - mutationStarted,
                "owner=" + hit.pos() + ";snow=" + snow + ";removed="
                        + result.removedMassUnits() + ";touched=" + result.touchedBlocks()
                        + ";radius=" + radius + ";strength=" + strength);
        // Durability loss and the 4 digging experience happen only when the excavation reported a
        // change. Whether durability is spent also depends on creative mode.
        if (result.changed()) {
            if (SculptToolStats.shouldConsumeDurability(true, player.isCreative())) {
                toolStack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
            SurfaceNetSkillStats.award(player, SurfaceNetSkillStats.Skill.DIGGING, 4);
        }
    }

    private static boolean isNormalizedHint(float value) {
        // NaN and infinities fail isFinite. The value 1.0 passes, while 1.0001 and -0.0001 fail.
        return Float.isFinite(value) && value >= 0.0F && value <= 1.0F;
    }

    private static boolean hasValidSpatialHint(ShovelHitPacket packet) {
        return SurfaceHitHint.isValid(packet.relativeHitX, packet.relativeHitY, packet.relativeHitZ,
                packet.normalX, packet.normalY, packet.normalZ);
    }

    private Vec3 worldHitPosition() {
        // Rebuilds the absolute hit point from the block position and the relative offsets sent by
        // the client.
        return SurfaceHitHint.worldPosition(pos, relativeHitX, relativeHitY, relativeHitZ);
    }

    private Vec3 normalVector() {
        return new Vec3(normalX, normalY, normalZ);
    }

    /**
     * Applies a face hit at {@code pos} and spills it into the neighbouring
     * blocks along the face's U/V axes when the hit lies within {@code radius}
     * of an edge. Returns whether any block changed.
     */
    @SuppressWarnings("unused")
    private static boolean applyFaceHitWithSpill(Level world, BlockPos pos, Direction face,
                                                 float hitU, float hitV, float strength,
                                                 float radius, Entity breaker, ItemStack shovel) {
        // Non-finite inputs, a radius of zero or less, or a zero strength change nothing and
        // return false.
        if (!Float.isFinite(hitU) || !Float.isFinite(hitV) || !Float.isFinite(strength)
                || !Float.isFinite(radius) || radius <= 0.0f || strength == 0.0f) {
            return false;
        }
        // The set collects each touched block entity once, in the order it was first touched. All
        // of them are flushed together after every hit has been applied.
        LinkedHashSet<ShovelSculptedBlockEntity> modifiedBlocks = new LinkedHashSet<>();
        boolean modified = false;

        modified |= applyHitAt(world, pos, face, hitU, hitV, strength, radius, modifiedBlocks, breaker, shovel);

        Direction u = faceUDirection(face);
        Direction v = faceVDirection(face);

        // A hit within radius of the low edge spills to the -1 neighbour, and one within radius of
        // the high edge spills to the +1 neighbour. With radius 0.3, hitU 0.1 gives -1, and hitU
        // 0.8 gives +1 because 0.8 > 0.7. When the radius is 0.5 or more both tests can hold, and
        // the low edge wins: with radius 0.6, hitU 0.5 gives -1.
        int spillU = hitU < radius ? -1 : (hitU > 1.0f - radius ? 1 : 0);
        int spillV = hitV < radius ? -1 : (hitV > 1.0f - radius ? 1 : 0);

        if (spillU != 0) {
            // Subtracting the spill moves the hit into the neighbour's own UV frame. hitU 0.1 with
            // spill -1 becomes 1.1 there, which is the same world point.
            modified |= applyHitAt(world, pos.relative(u, spillU), face,
                    hitU - spillU, hitV, strength, radius, modifiedBlocks, breaker, shovel);
        }
        if (spillV != 0) {
            modified |= applyHitAt(world, pos.relative(v, spillV), face,
                    hitU, hitV - spillV, strength, radius, modifiedBlocks, breaker, shovel);
        }
        // When both axes spill, the diagonal neighbour is hit as well, shifted in both U and V.
        if (spillU != 0 && spillV != 0) {
            modified |= applyHitAt(world, pos.relative(u, spillU).relative(v, spillV), face,
                    hitU - spillU, hitV - spillV, strength, radius, modifiedBlocks, breaker, shovel);
        }

        flushTouched(world, modifiedBlocks);
        return modified;
    }

    private static boolean applyHitAt(Level world, BlockPos pos, Direction face,
                                      float hitU, float hitV, float strength,
                                      float radius,
                                      LinkedHashSet<ShovelSculptedBlockEntity> touched,
                                      Entity breaker, ItemStack shovel) {
        // The hit, in this block's UV frame, must lie within radius of the 0–1 square. A
        // neighbour's hitU of 1.1 with radius 0.3 passes because 1.1 ≤ 1.3.
        if (!hitTouchesGrid(hitU, hitV, radius)) return false;
        BlockState state = world.getBlockState(pos);
        if (!isShovelable(state)) return false;

        ShovelSculptedBlockEntity be;
        // An existing shovel-sculpted block must already have its entity. Any other shovelable
        // block is first replaced with the shovel-sculpted block. If no matching entity appears,
        // the original state is put back, and otherwise the original state is recorded on the new
        // entity.
        if (state.getBlock() instanceof ShovelSculptedBlock) {
            if (!(world.getBlockEntity(pos) instanceof ShovelSculptedBlockEntity shovelBe)) return false;
            be = shovelBe;
        } else {
            BlockState originState = state;
            if (!world.setBlock(pos, ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) {
                return false;
            }
            if (!(world.getBlockEntity(pos) instanceof ShovelSculptedBlockEntity shovelBe)) {
                world.setBlock(pos, originState, Block.UPDATE_ALL);
                return false;
            }
            be = shovelBe;
            be.setOriginalSilently(originState);
        }
        boolean modified = be.applyHit(face, hitU, hitV, strength, radius, false);
        if (!modified) return false;
        // A block that the destruction check removes is kept out of the flush set, because its
        // entity no longer stands for the block.
        boolean destroyed = SculptDestructionHelper.checkAndDestroy(world, pos, breaker, shovel);
        if (!destroyed) touched.add(be);
        return true;
    }

    private static boolean hitTouchesGrid(float hitU, float hitV, float radius) {
        return hitU >= -radius && hitU <= 1.0f + radius
                && hitV >= -radius && hitV <= 1.0f + radius;
    }

    private static void flushTouched(Level world,
                                     LinkedHashSet<ShovelSculptedBlockEntity> touched) {
        for (ShovelSculptedBlockEntity be : touched) {
            // The identity check flushes only entities that are still the live entity at their
            // position. This skips any that were replaced while the hits were applied.
            if (world.getBlockEntity(be.getBlockPos()) == be) {
                be.flushSculptUpdate();
            }
        }
    }

    /**
     * Gives the world direction in which U increases on each face. A +1 U spill moves one block
     * this way.
     */
    private static Direction faceUDirection(Direction face) {
        return switch (face) {
            case NORTH -> Direction.WEST;
            case SOUTH, UP, DOWN -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
        };
    }

    private static Direction faceVDirection(Direction face) {
        // On top and bottom faces V runs south and north. On every side face V runs downward, so a
        // +1 V spill moves to the block below.
        return switch (face) {
            case UP -> Direction.SOUTH;
            case DOWN -> Direction.NORTH;
            default -> Direction.DOWN;
        };
    }

    /**
     * Shared predicate for "this block can be shovel-sculpted". Delegates to
     * {@link com.draritix.objanim.common.sculpt.SurfaceExcavationTargets#isShovelTarget}.
     */
    public static boolean isShovelable(BlockState state) {
        return SurfaceExcavationTargets.isShovelTarget(state);
    }
}
