/*
 * Handles a client's axe hit on the server. The packet carries the target block, the face, a
 * block-local hit height and a world hit point, and handleServer passes it through rate limiting,
 * finiteness, reach, server-side ray, line-of-sight, permission and staleness checks before it
 * turns the target into an axe-chopped block entity and advances its notch. Standing VRRW trees
 * are matched against their collision mesh so the hit lands on one mesh component, while plain
 * blocks are matched against the vanilla block ray. A finished cut then destroys a plain block,
 * fells a legacy block tree, fells a VRRW tree from its root, or detaches a branch component
 * group. Each felling path spawns its entity first, re-checks the entity data and the owning block
 * entity, and on any mismatch discards the entity, restoring the chopped block if the stump swap
 * had already happened.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.api.TreeWorkApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.config.TreeCutConfig;
import com.draritix.objanim.common.sculpt.AxeChoppedBlock;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.sculpt.BlockBreakInterceptor;
import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.draritix.objanim.common.tree.TreeDiagnosticTrace;
import com.draritix.objanim.common.tree.TreePieceMass;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * C2S: client axe hit; the server validates the tool, face, reach, line of
 * sight and permissions, then advances the chop on the target.
 *
 * The hit world position is sent alongside the block-local hit height.
 */
public record AxeChopPacket(BlockPos pos, Direction face, float hitY,
                            double hitX, double hitWorldY, double hitZ) implements CustomPacketPayload {

    /**
     * Upper bound on blocks captured for one legacy tree fall; captureLegacyBlock refuses the
     * 2049th distinct position, which makes the whole plan null so nothing falls.
     */
    private static final int MAX_LEGACY_TREE_PIECES = 2048;
    /**
     * Bound on positions the branch flood fill may visit, counted across every start point of one
     * plan because the visited set is shared; the queue-plus-visited check allows twice this,
     * 32,768.
     */
    private static final int MAX_LEGACY_BRANCH_VISITS = 16_384;
    /**
     * Only the four side directions, used to seed branch searches beside each trunk block and
     * beside the anchor; the flood fill itself spreads in all six directions.
     */
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "axe_chop");
    public static final CustomPacketPayload.Type<AxeChopPacket> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Both halves must keep the same field order: position, face enum, float hit height, then the
     * three world doubles.
     */
    public static final StreamCodec<FriendlyByteBuf, AxeChopPacket> STREAM_CODEC = StreamCodec.ofMember(
            AxeChopPacket::encode, AxeChopPacket::decode);

    /**
     * Write order here is the read order in decode; adding or reordering a field must change both
     * together.
     */
    public static void encode(AxeChopPacket p, FriendlyByteBuf buf) {
        buf.writeBlockPos(p.pos);
        buf.writeEnum(p.face);
        buf.writeFloat(p.hitY);
        buf.writeDouble(p.hitX);
        buf.writeDouble(p.hitWorldY);
        buf.writeDouble(p.hitZ);
    }

    public static AxeChopPacket decode(FriendlyByteBuf buf) {
        return new AxeChopPacket(buf.readBlockPos(), buf.readEnum(Direction.class),
                buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Called on the client with the block-local height and the world hit point; the server
     * recomputes both from its own ray and uses the client values only as a claim to check.
     */
    public static void sendToServer(BlockPos pos, Direction face, float hitY, Vec3 worldHit) {
        PacketDistributor.sendToServer(new AxeChopPacket(pos, face, hitY, worldHit.x, worldHit.y, worldHit.z));
    }

    /**
     * Every early return leaves the world untouched. The order is deliberate: cheap player and
     * packet checks run first, then the shared tree work service, then the server's own reach and
     * ray tests, then permissions, and only after re-reading the target does anything change. The
     * cost is captured before the chop and committed with the measured progress change.
     */
    public static void handleServer(AxeChopPacket packet, IPayloadContext ctx) {
        Player player = ctx.player();
        // Only a live, non-spectating server player holding an item tagged as an axe may chop.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!serverPlayer.isAlive() || serverPlayer.isSpectator()) return;
        if (!serverPlayer.getMainHandItem().is(ItemTags.AXES)) return;

        // A missing face is rejected outright.
        if (packet.face() == null) return;

        // Per-player axe packet rate limit.
        if (!SculptPacketRateLimiter.allowAxe(serverPlayer, 3)) return;
        // Reject non-finite coordinates before any raycast or tree traversal.
        if (!AxeChopValidation.finitePacket(packet.hitY(), packet.hitX(), packet.hitWorldY(), packet.hitZ())) return;

        // Only continue when the shared tree work service leaves the hit to this handler.
        TreeWorkApi.WorkResult sharedTreeWork;
        // The diagnostic action is scoped by try-with-resources, so it closes even if the shared
        // service throws.
        try (TreeDiagnosticTrace.Action ignored = TreeDiagnosticTrace.beginPlayerAction(serverPlayer, "axe_packet")) {
            sharedTreeWork = TreeWorkService.workStandingPacket(serverPlayer, packet);
        }
        // Any status other than UNSUPPORTED means the shared service has already dealt with this
        // hit, whether it did work or refused, so this handler stops.
        if (sharedTreeWork.status() != TreeWorkApi.UNSUPPORTED) return;

        Direction hitFace = packet.face();
        float hitY = packet.hitY();
        Vec3 worldHit = new Vec3(packet.hitX(), packet.hitWorldY(), packet.hitZ());

        Vec3 eye = serverPlayer.getEyePosition();
        Vec3 look = serverPlayer.getLookAngle();
        // One block of slack over the player's interaction range. Example: a range of 4.5 gives
        // 5.5, used both for the facing check and as the length of every server ray below.
        double allowedReach = serverPlayer.blockInteractionRange() + 1.0;
        if (!AxeChopValidation.reachableAndFacing(eye, look, worldHit, allowedReach)) return;

        BlockPos pos = packet.pos();
        ServerLevel level = serverPlayer.serverLevel();
        if (!level.hasChunkAt(pos)) return;
        BlockState state = level.getBlockState(pos);

        // A VRRW tree part is redirected to its root block, since the chop state is kept at the
        // root; trees of unknown mode or procedural trees are refused here and again below.
        VrrwTreeCompat.TreeInfo vrrwTree = VrrwTreeCompat.resolveController(level, pos);
        if (VrrwTreeCompat.isTreePart(state)) {
            if (vrrwTree == null || !vrrwTree.modeKnown() || vrrwTree.procedural()) return;
            pos = vrrwTree.root();
            if (!level.hasChunkAt(pos)) return;
            state = level.getBlockState(pos);
        }

        boolean isTree = BlockNameHelper.isTreeCandidate(state);
        BlockEntity be = level.getBlockEntity(pos);
        // When the target is already a chopped block, tree-ness comes from the block it replaced,
        // and for VRRW trees the tree description is rebuilt from the fields the block entity
        // stored at its first hit.
        AxeChoppedBlockEntity existing = be instanceof AxeChoppedBlockEntity c ? c : null;
        if (existing != null) {
            isTree = BlockNameHelper.isTreeCandidate(existing.getOriginalState());
            if (existing.isVrrwTree()) {
                vrrwTree = new VrrwTreeCompat.TreeInfo(pos,
                        existing.getVrrwWoodType(), existing.getVrrwVariantId(),
                        existing.isVrrwProcedural(), true, existing.getVrrwScale(),
                        existing.getVrrwTreeYawRad());
            }
        }
        // Nothing is done unless the target is already chopped, passes the name and tag test, is a
        // tree candidate, or resolved to a VRRW tree.
        if (existing == null && !isChoppable(state) && !isTree && vrrwTree == null) return;

        // Exact mesh hit data for standing VRRW trees.
        ObjCollisionInstance standingTreeInstance = null;
        ObjCollisionMesh standingTreeMesh = null;
        Vec3 exactLocalHit = null;
        Vec3 exactLocalNormal = null;
        Vec3 exactComponentAxis = null;
        int exactComponent = -1;
        long exactMeshSignature = 0L;
        // A VRRW tree must also be hit on a side face; a top or bottom hit is refused before any
        // mesh work.
        if (vrrwTree != null) {
            // Only known, non-procedural trees hit on a horizontal face are cut.
            if (!vrrwTree.modeKnown() || vrrwTree.procedural()
                    || !hitFace.getAxis().isHorizontal()) return;
            String modelPath = VrrwTreeCompat.objModelPath(
                    vrrwTree.woodType(), vrrwTree.variantId(), false);
            standingTreeInstance = ObjCollisionProvider.standingTreeAxeInstance(
                    level, pos, modelPath, vrrwTree.scale(), vrrwTree.treeYawRad());
            if (standingTreeInstance == null) return;
            // The nearest tree hit along the server's own ray must belong to this tree.
            Vec3 rayTo = eye.add(serverPlayer.getLookAngle().scale(allowedReach));
            ObjCollisionSpatialIndex.TreeToolRayQuery nearestQuery =
                    ObjCollisionSpatialIndex.queryNearestTreeToolHit(
                            level, eye, rayTo);
            if (!nearestQuery.complete()) return;
            ObjCollisionSpatialIndex.TreeToolRayHit nearest = nearestQuery.hit();
            if (nearest == null || !nearest.matchesStanding(pos)) return;
            standingTreeInstance = nearest.instance();
            ObjCollisionRaycaster.Hit exact = nearest.hit();
            // The exact hit must lie inside the instance bounds (a 1e-6 margin absorbs rounding),
            // within 0.6 blocks of the client point (0.36 is 0.6 squared), and pass the same reach
            // and facing test.
            if (exact == null
                    || !standingTreeInstance.worldBounds
                            .inflate(1.0e-6)
                            .contains(exact.position())
                    || exact.position().distanceToSqr(worldHit) > 0.36
                    || !AxeChopValidation.reachableAndFacing(eye, look, exact.position(), allowedReach)) {
                return;
            }
            standingTreeMesh = standingTreeInstance.mesh;
            // The hit triangle picks the mesh component being cut; an unknown component index
            // makes component() return null, which ends the hit.
            exactComponent = standingTreeMesh.componentForTriangle(exact.triangle());
            ObjMeshComponents.Component component = standingTreeMesh.component(exactComponent);
            if (component == null) return;
            // From here the client's hit point and height are replaced by the server's exact mesh
            // hit, and the face is recomputed from the local normal.
            worldHit = exact.position();
            exactLocalHit = exact.localPosition();
            hitY = (float) exactLocalHit.y;
            if (!Float.isFinite(hitY)) return;
            exactLocalNormal = standingTreeInstance.worldVectorToLocal(exact.normal());
            // The root component is always cut across a vertical axis; other components use their
            // own axis from the mesh.
            exactComponentAxis = exactComponent == standingTreeMesh.rootComponent()
                    ? new Vec3(0.0, 1.0, 0.0)
                    : new Vec3(component.axisX(), component.axisY(), component.axisZ());
            exactMeshSignature = standingTreeMesh.componentGeometrySignature();
            hitFace = horizontalFace(exactLocalNormal, hitFace);

            // The exact hit height must agree with the tree's scaled local height.
            double expectedHitY = pos.getY() + hitY * vrrwTree.scale();
            if (Math.abs(worldHit.y - expectedHitY) > 0.35) return;
        } else {
            // Plain blocks must be the block under the server-side crosshair.
            BlockHitResult exactBlock = level.clip(new ClipContext(
                    eye, eye.add(look.scale(allowedReach)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, serverPlayer));
            if (exactBlock == null || exactBlock.getType() != HitResult.Type.BLOCK
                    || !exactBlock.getBlockPos().equals(pos)) return;
            // A custom tree surface in front of the block prevents the chop.
            Vec3 rayTo = eye.add(look.scale(allowedReach));
            ObjCollisionSpatialIndex.TreeToolRayQuery customTree =
                    ObjCollisionSpatialIndex.queryNearestTreeToolHit(
                            level, eye, rayTo);
            if (!customTree.complete()) return;
            ObjCollisionSpatialIndex.TreeToolRayHit customHit = customTree.hit();
            // Only a tree surface that AxeChopValidation judges to lie in front of the block along
            // the ray stops the chop; a tree hit behind the block is allowed.
            if (customHit != null && customHit.hit() != null
                    && AxeChopValidation.customSurfaceOccludesBlock(
                            eye, customHit.hit().position(),
                            exactBlock.getLocation())) return;
            worldHit = exactBlock.getLocation();
            hitFace = exactBlock.getDirection();
            // Block-local hit height, kept within 0 to 1 with 0.0001 tolerance. Example: a hit at
            // y 64.25 on a block at y 64 gives 0.25.
            hitY = (float) (worldHit.y - pos.getY());
            if (!Float.isFinite(hitY)
                    || hitY < -0.0001F
                    || hitY > 1.0001F) return;
        }

        // The hit must be loaded and in line of sight.
        BlockPos interactionPos = BlockPos.containing(worldHit);
        if (!level.hasChunkAt(interactionPos) || !hasWorldLineOfSight(
                level, serverPlayer, eye, worldHit, pos, vrrwTree)) return;

        // Permission checks run against the original block state.
        if (!mayChop(level, serverPlayer, pos, interactionPos,
                existing == null ? state : existing.getOriginalState())) return;

        // The target must not have changed since it was read.
        if (existing == null) {
            if (level.getBlockState(pos) != state) return;
        } else if (level.getBlockEntity(pos) != existing) {
            return;
        }

        // Replace the block with a chopped block entity on the first hit.
        AxeChoppedBlockEntity axeBE = existing;
        // First hit: swap in the chopped block. If the swap does not yield the expected block
        // entity, the original state is put back and the hit ends without a chop.
        if (axeBE == null) {
            BlockState originalState = state;
            if (!level.setBlock(pos, ModRegistries.AXE_CHOPPED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) return;
            be = level.getBlockEntity(pos);
            if (!(be instanceof AxeChoppedBlockEntity created)) {
                level.setBlock(pos, originalState, Block.UPDATE_ALL);
                return;
            }
            axeBE = created;
            if (vrrwTree != null) {
                axeBE.initVrrwTree(originalState, hitFace, hitY,
                        vrrwTree.woodType(), vrrwTree.variantId(),
                        vrrwTree.procedural(), vrrwTree.scale(),
                        vrrwTree.treeYawRad());
            } else {
                axeBE.init(originalState, hitFace, hitY);
            }
            // New chopped blocks start at full diameter.
            axeBE.setDiameter(1.0F);
        }

        if (vrrwTree != null) {
            // A component removed by an earlier branch split can no longer be chopped, and every
            // exact hit value must have been set by the mesh branch.
            if (standingTreeMesh == null || exactLocalHit == null
                    || exactLocalNormal == null || exactComponentAxis == null
                    || exactComponent < 0
                    || axeBE.isVrrwComponentRemoved(exactComponent)) return;
            // The chopped block must match the mesh that produced this hit.
            if (!axeBE.reconcileVrrwMeshIdentity(exactMeshSignature,
                    standingTreeMesh.rootComponent())) return;

            // The cost is taken before the chop and committed with the notch progress gained; a -1
            // from totalNotchProgress on either side reaches aggregateAdvanced unchanged. The
            // mutation counts as authoritative only if a notch was made and the block entity is
            // still the one at pos.
            AxeChopCostPolicy.Pending axeCost = AxeChopCostPolicy.capture(serverPlayer);
            if (axeCost == null) return;
            long progressBefore = totalNotchProgress(axeBE);
            AxeChoppedBlockEntity.ChopOutcome outcome = axeBE.applyVrrwChop(
                    hitFace, exactLocalHit, exactLocalNormal,
                    standingTreeMesh.component(exactComponent),
                    exactMeshSignature);
            long progressAfter = totalNotchProgress(axeBE);
            boolean authoritativeMutation = outcome.notch() != null
                    && !axeBE.isRemoved()
                    && level.getBlockEntity(pos) == axeBE;
            axeCost.commit(serverPlayer,
                    AxeChopCostPolicy.aggregateAdvanced(progressBefore, progressAfter),
                    authoritativeMutation);
            // A completed cut fells the tree at the root or detaches the branch.
            if (outcome.completed()) {
                if (exactComponent == standingTreeMesh.rootComponent()) {
                    triggerVrrwTreeFall(level, pos, axeBE, vrrwTree, player,
                            standingTreeMesh, outcome.notch());
                } else {
                    detachStandingBranch(level, pos, axeBE, vrrwTree,
                            standingTreeMesh, exactComponent, outcome.notch(), player);
                }
            }
            return;
        }

        // Plain blocks and legacy trees take the same cost handling, but without a notch result:
        // the mutation is authoritative when the block entity is still live and in place.
        AxeChopCostPolicy.Pending axeCost = AxeChopCostPolicy.capture(serverPlayer);
        if (axeCost == null) return;
        long progressBefore = totalNotchProgress(axeBE);
        axeBE.applyChop(hitFace, hitY);
        long progressAfter = totalNotchProgress(axeBE);
        axeCost.commit(serverPlayer,
                AxeChopCostPolicy.aggregateAdvanced(progressBefore, progressAfter),
                !axeBE.isRemoved() && level.getBlockEntity(pos) == axeBE);

        // Once fully chopped, a tree candidate falls as a legacy tree, and anything else is
        // destroyed with drops.
        if (axeBE.isFullyChopped()) {
            if (isTree) {
                triggerTreeFall(level, pos, axeBE, serverPlayer);
            } else {
                destroyBlock(level, pos, axeBE.getOriginalState(), serverPlayer);
            }
        }
    }

    /** Sum of notch ring progress; {@code -1} if any notch is null or out of range. */
    static long totalNotchProgress(AxeChoppedBlockEntity owner) {
        // A ring holds 0 to 8 progress. Example: notches at 3 and 8 give 11, while a single notch
        // at 9 or a null notch makes the whole result -1. No notches gives 0.
        if (owner == null) return -1L;
        long total = 0L;
        for (AxeChoppedBlockEntity.Notch notch : owner.getNotches()) {
            if (notch == null || notch.ringProgress < 0 || notch.ringProgress > 8) return -1L;
            total += notch.ringProgress;
        }
        return total;
    }

    /** Remove the block and drop its loot for non-tree blocks fully chopped by the axe. */
    private static void destroyBlock(Level level, BlockPos pos, BlockState originalState, ServerPlayer player) {
        // The block is only treated as broken if the swap to air succeeds and the position reads
        // as air afterwards; otherwise no drops and no event.
        if (!(level instanceof ServerLevel serverLevel)) return;

        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL) || !level.getBlockState(pos).isAir()) {
            return;
        }
        // Creative players get no drops; the level event uses the original block id, or oak log
        // when the original is unknown.
        if (originalState != null && player != null && !player.isCreative()) {
            Block.dropResources(originalState, serverLevel, pos);
        }

        level.levelEvent(2001, pos,
                Block.getId(originalState != null ? originalState : Blocks.OAK_LOG.defaultBlockState()));
    }

    /**
     * Spawn a falling cluster entity carrying the legacy tree's blocks, replace
     * the chopped block with a cut stump and clear the captured blocks, rolling
     * everything back if any step fails.
     */
    private static void triggerTreeFall(ServerLevel level, BlockPos pos,
                                         AxeChoppedBlockEntity axeBE, ServerPlayer player) {
        // The fall yaw comes from the player's facing and the configured axis, and the ring height
        // from the lowest notch.
        BlockState originalState = axeBE.getOriginalState();
        float ringY = axeBE.getLowestNotchY();
        float fallYawRad = legacyFallYawRadians(player.getYRot(), TreeCutConfig.fallAxis);

        BlockPos anchor = pos;
        // The plan is built and fully permission-checked before anything changes, so a refused or
        // oversized tree leaves the world untouched.
        LegacyTreePlan plan = planLegacyTreeFall(level, anchor);
        if (plan == null || !preflightLegacyTreeFall(level, player, axeBE, plan)) {
            return;
        }

        // The chopped block state and its saved data are kept so a later failure can restore the
        // block exactly as it was.
        BlockState choppedState = level.getBlockState(anchor);
        CompoundTag choppedData = axeBE.saveWithoutMetadata(level.registryAccess());
        FallingBlockClusterEntity ent = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level);
        ent.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        ent.init(FallingBlockClusterEntity.pack(ringY, fallYawRad, originalState, plan.pieces()));
        ent.stampFelled(level.getGameTime());
        // Snapshot the spawn data to detect changes after adding the entity.
        CompoundTag spawnedSnapshot = ent.getDataTag().copy();
        if (!level.addFreshEntity(ent)) {
            ent.discard();
            return;
        }
        if (ent.isRemoved()
                || !spawnedSnapshot.equals(ent.getDataTag())
                || axeBE.isRemoved()
                || level.getBlockEntity(anchor) != axeBE
                || level.getBlockState(anchor) != choppedState
                || !choppedData.equals(axeBE.saveWithoutMetadata(level.registryAccess()))
                || !legacyPlanStillOwned(level, plan)) {
            ent.discard();
            return;
        }

        // Until this swap only the entity exists, so a refused swap just discards it; from here on
        // a failure must roll back through rollbackLegacyTreeFall.
        if (!level.setBlock(anchor, ModRegistries.CUT_STUMP_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) {
            ent.discard();
            return;
        }
        BlockEntity stumpEntity = level.getBlockEntity(anchor);
        if (!(stumpEntity instanceof CutStumpBlockEntity stump)) {
            rollbackLegacyTreeFall(level, anchor, choppedState, choppedData,
                    List.of(), ent, null);
            return;
        }

        // Track removed blocks so a failure can restore them.
        List<LegacyCapturedBlock> removedByTransaction =
                new ArrayList<>(plan.blocks().size());
        // Each planned block is checked against its captured state and cleared one at a time; only
        // blocks actually cleared are recorded, so a rollback restores exactly those.
        for (LegacyCapturedBlock captured : plan.blocks()) {
            if (level.getBlockState(captured.pos()) != captured.state()
                    || !level.setBlock(
                    captured.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                rollbackLegacyTreeFall(level, anchor, choppedState,
                        choppedData, removedByTransaction, ent, stump);
                return;
            }
            if (!level.getBlockState(captured.pos()).isAir()) {
                rollbackLegacyTreeFall(level, anchor, choppedState,
                        choppedData, removedByTransaction, ent, stump);
                return;
            }
            removedByTransaction.add(captured);
        }

        // Final check after the stump is set up: the entity must still carry its spawn data and
        // the stump must still own the anchor, else everything is undone.
        stump.init(originalState, ringY);
        if (ent.isRemoved()
                || !spawnedSnapshot.equals(ent.getDataTag())
                || level.getBlockEntity(anchor) != stump
                || !level.getBlockState(anchor).is(ModRegistries.CUT_STUMP_BLOCK.get())) {
            rollbackLegacyTreeFall(level, anchor, choppedState,
                    choppedData, removedByTransaction, ent, stump);
        }
    }

    /**
     * Collect the trunk column and its connected branches before anything is
     * changed. Returns null if a chunk is unloaded or the tree is too large.
     */
    private static LegacyTreePlan planLegacyTreeFall(ServerLevel level, BlockPos anchor) {
        // Insertion order is kept, so captured blocks and entity pieces share indexes, and trunk
        // blocks come upward, each followed by the branches beside it.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        Set<BlockPos> visitedBranches = new HashSet<>();

        // Walks upward from the block above the anchor for at most 255 blocks, stopping at air or
        // the first non-tree block; an unloaded chunk or the piece cap aborts the whole plan. The
        // anchor itself is never captured, as it becomes the stump.
        for (int dy = 1; dy < 256; dy++) {
            BlockPos above = anchor.above(dy);
            if (!level.hasChunkAt(above)) return null;
            BlockState state = level.getBlockState(above);
            if (state.isAir() || !BlockNameHelper.isTreeCandidate(state)) break;
            if (!captureLegacyBlock(blocks, above, state)) return null;

            for (Direction direction : HORIZONTAL_DIRECTIONS) {
                if (!collectLegacyBranches(level, above.relative(direction),
                        blocks, visitedBranches)) return null;
            }
        }
        // Branches touching the anchor's own sides are collected too, since they are no longer
        // held up once the trunk falls.
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            if (!collectLegacyBranches(level, anchor.relative(direction),
                    blocks, visitedBranches)) return null;
        }

        List<LegacyCapturedBlock> captured = new ArrayList<>(blocks.size());
        List<FallingBlockClusterEntity.Piece> pieces = new ArrayList<>(blocks.size());
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos blockPos = entry.getKey();
            BlockState state = entry.getValue();
            captured.add(new LegacyCapturedBlock(blockPos, state));
            // Pieces are stored as offsets from the anchor. Example: a block three above the
            // anchor becomes piece (0, 3, 0).
            pieces.add(new FallingBlockClusterEntity.Piece(
                    blockPos.getX() - anchor.getX(),
                    blockPos.getY() - anchor.getY(),
                    blockPos.getZ() - anchor.getZ(),
                    state));
        }
        return new LegacyTreePlan(List.copyOf(captured), List.copyOf(pieces));
    }

    /**
     * Breadth-first fill from start across all six directions, capturing only branch blocks.
     * Non-branch positions are marked visited but not expanded. Returns false, which nulls the
     * whole plan, on an unloaded chunk, too many visits, or the piece cap.
     */
    private static boolean collectLegacyBranches(ServerLevel level, BlockPos start,
            LinkedHashMap<BlockPos, BlockState> blocks,
            Set<BlockPos> visited) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // The visited set is shared across calls, so a branch reached from two trunk blocks is
            // walked only once.
            if (!visited.add(current)) continue;
            // Bound the search and stop at unloaded chunks.
            if (visited.size() > MAX_LEGACY_BRANCH_VISITS
                    || !level.hasChunkAt(current)) return false;
            BlockState state = level.getBlockState(current);
            if (!BlockNameHelper.isBranch(state)) continue;
            if (!captureLegacyBlock(blocks, current, state)) return false;
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!visited.contains(next)) queue.addLast(next);
            }
            // Also bounds the pending queue: together with visited positions it may not pass
            // 32,768 entries.
            if (queue.size()
                    + visited.size() > MAX_LEGACY_BRANCH_VISITS * 2) return false;
        }
        return true;
    }

    private static boolean captureLegacyBlock(
            LinkedHashMap<BlockPos, BlockState> blocks, BlockPos pos, BlockState state) {
        // A position already captured counts as success and does not use up the cap.
        if (blocks.containsKey(pos)) return true;
        if (blocks.size() >= MAX_LEGACY_TREE_PIECES) return false;
        blocks.put(pos.immutable(), state);
        return true;
    }

    /** Every captured block must be unchanged and breakable by the player before anything is removed. */
    private static boolean preflightLegacyTreeFall(
            ServerLevel level, ServerPlayer player, AxeChoppedBlockEntity owner,
            LegacyTreePlan plan) {
        // Each block is checked for a loaded chunk, an unchanged state, interaction rights and a
        // posted break event.
        for (LegacyCapturedBlock captured : plan.blocks()) {
            if (!level.hasChunkAt(captured.pos())
                    || level.getBlockState(captured.pos()) != captured.state()
                    || !player.mayInteract(level, captured.pos())
                    || !postBreakPermission(
                            level, player, captured.pos(), captured.state())) {
                return false;
            }
        }
        // The second pass re-reads the owner and every block after all break events have been
        // posted, so a change made while the first pass ran refuses the fall.
        if (level.getBlockEntity(owner.getBlockPos()) != owner) return false;
        for (LegacyCapturedBlock captured : plan.blocks()) {
            if (!level.hasChunkAt(captured.pos())
                    || level.getBlockState(captured.pos()) != captured.state()) return false;
        }
        return true;
    }

    /**
     * Used after the entity is spawned: every planned block must still hold its captured state.
     */
    private static boolean legacyPlanStillOwned(ServerLevel level, LegacyTreePlan plan) {
        for (LegacyCapturedBlock captured : plan.blocks()) {
            if (!level.hasChunkAt(captured.pos())
                    || level.getBlockState(captured.pos()) != captured.state()) return false;
        }
        return true;
    }

    private static void rollbackLegacyTreeFall(ServerLevel level, BlockPos anchor,
            BlockState choppedState, CompoundTag choppedData,
            List<LegacyCapturedBlock> removedByTransaction, FallingBlockClusterEntity entity,
            CutStumpBlockEntity expectedStump) {
        // The entity goes first; cleared blocks are then restored in reverse order of removal, and
        // only where the position is loaded and still air, so nothing placed there since is
        // overwritten.
        entity.discard();
        for (int index = removedByTransaction.size() - 1; index >= 0; index--) {
            LegacyCapturedBlock captured = removedByTransaction.get(index);
            if (level.hasChunkAt(captured.pos())
                    && level.getBlockState(captured.pos()).isAir()) {
                level.setBlock(captured.pos(), captured.state(), Block.UPDATE_ALL);
            }
        }
        restoreChoppedOwnerIfOwned(level, anchor, choppedState, choppedData, expectedStump);
    }

    /**
     * A planned block and the exact state it must still hold when removed.
     */
    private record LegacyCapturedBlock(BlockPos pos, BlockState state) {
    }

    /**
     * Parallel lists from planLegacyTreeFall: world blocks to clear and their anchor-relative
     * pieces for the falling entity.
     */
    private record LegacyTreePlan(List<LegacyCapturedBlock> blocks,
            List<FallingBlockClusterEntity.Piece> pieces) {
    }

    /**
     * VRRW counterpart of {@link #triggerTreeFall}: spawns the felled tree
     * entity and replaces the chopped root with a cut stump, rolling back if
     * anything changed in between.
     */
    static FallingBlockClusterEntity triggerVrrwTreeFall(ServerLevel level, BlockPos pos,
                                                 AxeChoppedBlockEntity axeBE,
                                                 VrrwTreeCompat.TreeInfo tree,
                                                 LivingEntity player,
                                                 ObjCollisionMesh treeMesh,
                                                 AxeChoppedBlockEntity.Notch completedRootCut) {
        // The ring height is the completed cut's own height when there is one, else the lowest
        // notch.
        BlockState originalState = axeBE.getOriginalState();
        BlockState choppedState = level.getBlockState(pos);
        CompoundTag choppedData = axeBE.saveWithoutMetadata(level.registryAccess());
        // Both revisions are read before spawning; any change in them afterwards means the owner
        // moved on and the fall is abandoned.
        long ownershipRevision = axeBE.getVrrwOwnershipRevision();
        long ownerMeshRevision = axeBE.getMeshRevision();
        float ringY = completedRootCut == null ? axeBE.getLowestNotchY() : completedRootCut.hitY;
        float fallYawRad = fallYaw(tree, completedRootCut, player);
        int rootComponent = treeMesh == null ? -1 : treeMesh.rootComponent();
        long meshSignature = treeMesh == null ? 0L : treeMesh.componentGeometrySignature();
        // These arrays go to both the falling entity and the stump, and the stump's copies are
        // compared against them below.
        int[] removedComponents = axeBE.getRemovedVrrwComponents();
        int[] componentIntervals = axeBE.getVrrwComponentIntervals();
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.topologyRoot(pos, axeBE, null, meshSignature, rootComponent,
                    treeMesh == null ? Float.NaN : treeMesh.minY, ringY,
                    treeMesh == null ? Float.NaN : Math.nextUp(treeMesh.maxY),
                    removedComponents, componentIntervals, false);
        }

        FallingBlockClusterEntity entity = new FallingBlockClusterEntity(
                ModRegistries.FALLING_BLOCK_CLUSTER.get(), level);
        entity.setPos(pos.getX(), pos.getY(), pos.getZ());
        // The falling tree gets an empty component list here (null), unlike a detached branch, and
        // its fragment intervals are encoded into the same tag before the entity is set up.
        CompoundTag fallingData = FallingBlockClusterEntity.packVrrw(ringY, fallYawRad, originalState,
                tree.woodType(), tree.variantId(), tree.procedural(), tree.scale(),
                tree.treeYawRad(), meshSignature, rootComponent, removedComponents, null,
                completedRootCut);
        TreeComponentFragments.setEncoded(fallingData, componentIntervals);
        FallingBlockClusterEntity.finalizeSeparatedRootCut(fallingData);
        entity.init(fallingData);
        TreeDiagnosticTrace.bindCurrentAction(entity);
        entity.stampFelled(level.getGameTime());
        // Snapshot the spawn data to detect changes after adding the entity.
        CompoundTag spawnedSnapshot = entity.getDataTag().copy();
        if (!level.addFreshEntity(entity)) {
            entity.discard();
            TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                    "standing_root", false, "spawn_rejected", rootComponent, null);
            return null;
        }
        // Post-spawn staleness check: the entity must keep its data, and the chopped block entity
        // must still be the live owner at pos with the same state and both revisions unchanged.
        // Only the entity has to be discarded here.
        if (entity.isRemoved()
                || !spawnedSnapshot.equals(entity.getDataTag())
                || axeBE.isRemoved()
                || level.getBlockEntity(pos) != axeBE
                || level.getBlockState(pos) != choppedState
                || axeBE.getVrrwOwnershipRevision() != ownershipRevision
                || axeBE.getMeshRevision() != ownerMeshRevision) {
            entity.discard();
            TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                    "standing_root", false, "post_spawn_owner_stale", rootComponent, null);
            return null;
        }

        if (!level.setBlock(pos, ModRegistries.CUT_STUMP_BLOCK.get().defaultBlockState(),
                Block.UPDATE_ALL)) {
            entity.discard();
            TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                    "standing_root", false, "stump_swap_rejected", rootComponent, null);
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // After the swap a failure must also put the chopped block back, which
        // rollbackVrrwTreeFall does.
        if (!(blockEntity instanceof CutStumpBlockEntity stump)) {
            rollbackVrrwTreeFall(level, pos, choppedState, choppedData, entity, null);
            TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                    "standing_root", false, "stump_owner_missing", rootComponent, null);
            return null;
        }

        stump.initVrrwTree(originalState, ringY, tree.woodType(), tree.variantId(),
                tree.procedural(), tree.scale(), tree.treeYawRad(),
                rootComponent, meshSignature, removedComponents, componentIntervals);
        // The stump must hold exactly what was passed in. Ring heights are compared by bits, so
        // NaN equals NaN but 0.0 and -0.0 differ; component arrays are compared by content.
        if (entity.isRemoved()
                || !spawnedSnapshot.equals(entity.getDataTag())
                || level.getBlockEntity(pos) != stump
                || !level.getBlockState(pos).is(ModRegistries.CUT_STUMP_BLOCK.get())
                || stump.getOriginalState() != originalState
                || Float.floatToIntBits(stump.getRingY()) != Float.floatToIntBits(ringY)
                || stump.getVrrwRootComponent() != rootComponent
                || stump.getVrrwMeshSignature() != meshSignature
                || !Arrays.equals(stump.getRemovedVrrwComponents(), removedComponents)
                || !Arrays.equals(stump.getVrrwComponentIntervals(), componentIntervals)) {
            rollbackVrrwTreeFall(level, pos, choppedState, choppedData, entity, stump);
            TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                    "standing_root", false, "complement_mismatch", rootComponent, null);
            return null;
        }
        // Returns the spawned tree on success, null on every refusal; each outcome is reported to
        // the diagnostic trace with its reason.
        TreeDiagnosticTrace.splitResultStanding(pos, axeBE, entity, treeMesh,
                "standing_root", true, "commit", rootComponent, null);
        return entity;
    }

    private static void rollbackVrrwTreeFall(ServerLevel level, BlockPos pos,
                                             BlockState choppedState,
                                             CompoundTag choppedData,
                                             FallingBlockClusterEntity entity,
                                             CutStumpBlockEntity expectedStump) {
        entity.discard();
        restoreChoppedOwnerIfOwned(level, pos, choppedState, choppedData, expectedStump);
    }

    /**
     * Restores only a stump this transaction made: the position must be loaded and hold a cut
     * stump whose block entity is the expected one, or no block entity at all when none was
     * expected. The saved chopped data is then reloaded and the block update sent to clients.
     */
    private static void restoreChoppedOwnerIfOwned(ServerLevel level, BlockPos pos,
                                                   BlockState choppedState,
                                                   CompoundTag choppedData,
                                                   CutStumpBlockEntity expectedStump) {
        if (!level.hasChunkAt(pos)
                || !level.getBlockState(pos).is(ModRegistries.CUT_STUMP_BLOCK.get())) return;
        BlockEntity current = level.getBlockEntity(pos);
        if (expectedStump == null ? current != null : current != expectedStump) return;
        if (!level.setBlock(pos, choppedState, Block.UPDATE_ALL)) return;
        if (level.getBlockEntity(pos) instanceof AxeChoppedBlockEntity restored) {
            restored.loadWithComponents(choppedData, level.registryAccess());
            restored.setChanged();
            level.sendBlockUpdated(pos, choppedState, choppedState, Block.UPDATE_ALL);
        }
    }

    /**
     * Remove the cut component plus every standing component that only hung
     * from it, and spawn them as one falling piece.
     */
    static FallingBlockClusterEntity detachStandingBranch(Level level, BlockPos root,
            AxeChoppedBlockEntity treeOwner, VrrwTreeCompat.TreeInfo tree,
            ObjCollisionMesh mesh, int cutterComponent,
            AxeChoppedBlockEntity.Notch completedCut, LivingEntity player) {
        // The root component cannot be detached here; that case goes through triggerVrrwTreeFall.
        if (mesh == null || cutterComponent < 0
                || cutterComponent == mesh.rootComponent()) {
            TreeDiagnosticTrace.topologyUnavailable(root, treeOwner, null, mesh,
                    "standing_component", "invalid_topology", cutterComponent);
            TreeDiagnosticTrace.splitResultStanding(root, treeOwner, null, mesh,
                    "standing_component", false, "invalid_topology", cutterComponent, null);
            return null;
        }

        // Compare connectivity before and after removing the cut component.
        TreeComponentConnectivity.Graph graph = TreeComponentConnectivity.forMesh(mesh);
        BitSet beforeRemoved = componentBits(treeOwner.getRemovedVrrwComponents());
        TreeComponentConnectivity.Separation before = graph.separate(beforeRemoved);
        BitSet afterRemoved = (BitSet) beforeRemoved.clone();
        afterRemoved.set(cutterComponent);
        TreeComponentConnectivity.Separation after = graph.separate(afterRemoved);
        BitSet transferred = new BitSet(mesh.componentCount());
        transferred.set(cutterComponent);
        // A component that was already detached takes its whole detached group along.
        if (!before.remainsAttached(cutterComponent)) {
            for (TreeComponentConnectivity.ComponentGroup group : before.detachedGroups()) {
                if (!group.contains(cutterComponent)) continue;
                for (int component : group.components()) transferred.set(component);
                break;
            }
        }
        // Components still standing before but not after are those that only hung from the cut
        // one. Example: root 0, branch 1 on 0, twig 2 on 1; cutting 1 leaves 2 unattached, so
        // components 1 and 2 fall together.
        for (int component = 0; component < mesh.componentCount(); component++) {
            if (!beforeRemoved.get(component)
                    && before.remainsAttached(component)
                    && !after.remainsAttached(component)) {
                transferred.set(component);
            }
        }
        int[] components = transferred.stream().toArray();
        ObjMeshComponents.Component cutter = mesh.component(cutterComponent);
        ObjMeshComponents.Component rootComponent = mesh.component(mesh.rootComponent());
        // The piece is planned relative to the part it hung from: the cut component's parent if
        // that is still attached and not removed, else the root.
        int attachmentId = graph.parent(cutterComponent);
        ObjMeshComponents.Component attachment = before.remainsAttached(cutterComponent)
                && attachmentId >= 0 && !beforeRemoved.get(attachmentId)
                ? mesh.component(attachmentId) : null;
        if (attachment == null) attachment = rootComponent;
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.topologyStanding(root, treeOwner, mesh, graph,
                    cutterComponent, attachmentId, beforeRemoved, before, after,
                    transferred, completedCut);
        }
        // The owner's split is only planned here and published after the piece has spawned, so a
        // refused spawn leaves the standing tree unchanged.
        AxeChoppedBlockEntity.VrrwFragmentTransaction transaction =
                treeOwner.planVrrwFragmentSplit(cutter, rootComponent, attachment,
                        components, completedCut);
        if (transaction == null) {
            TreeDiagnosticTrace.splitResultStanding(root, treeOwner, null, mesh,
                    "standing_component", false, "fragment_plan_rejected",
                    cutterComponent, components);
            return null;
        }

        float fallYawRad = fallYaw(tree, completedCut, player);
        // The piece carries its own component list and the transaction's child intervals; the
        // removed list is empty.
        CompoundTag data = FallingBlockClusterEntity.packVrrw(completedCut.hitY, fallYawRad,
                treeOwner.getOriginalState(), tree.woodType(), tree.variantId(),
                tree.procedural(), tree.scale(), tree.treeYawRad(),
                mesh.componentGeometrySignature(), mesh.rootComponent(),
                new int[0], components, completedCut);
        TreeComponentFragments.setEncoded(data, transaction.childIntervals());
        // The detached piece needs a positive wood volume.
        TreePieceMass.Mass mass = TreePieceMass.componentGroupMass(data, components);
        // Written as a negated greater-than so a NaN volume is refused as well as zero or less.
        if (!(mass.woodVolume() > 0.0f)) {
            TreeDiagnosticTrace.splitResultStanding(root, treeOwner, null, mesh,
                    "standing_component", false, "zero_mass", cutterComponent, components);
            return null;
        }
        // The cut is finalised around the group's local centre of mass, and the mesh's vertical
        // extent is stored with the top nudged up by one float step.
        FallingBlockClusterEntity.finalizeDetachedComponentCut(data, mass.localCenter());
        data.putFloat("FromY", mesh.minY);
        data.putFloat("TopY", Math.nextUp(mesh.maxY));
        FallingBlockClusterEntity.classifySeparatedPiece(data, mesh.minY, Math.nextUp(mesh.maxY));

        FallingBlockClusterEntity piece = new FallingBlockClusterEntity(
                ModRegistries.FALLING_BLOCK_CLUSTER.get(), level);
        piece.setPos(root.getX(), root.getY(), root.getZ());
        piece.init(data);
        TreeDiagnosticTrace.bindCurrentAction(piece);
        piece.stampFelled(level.getGameTime());
        CompoundTag spawnedSnapshot = piece.getDataTag().copy();
        if (!level.addFreshEntity(piece)) {
            piece.discard();
            TreeDiagnosticTrace.splitResultStanding(root, treeOwner, piece, mesh,
                    "standing_component", false, "spawn_rejected", cutterComponent, components);
            return null;
        }
        // The owner change is published only if the piece survived spawning unchanged and the
        // owner is still live at the root; if publishing is refused the piece is discarded.
        if (piece.isRemoved()
                || !spawnedSnapshot.equals(piece.getDataTag())
                || treeOwner.isRemoved()
                || level.getBlockEntity(root) != treeOwner
                || !treeOwner.publishVrrwFragmentSplit(transaction)) {
            piece.discard();
            TreeDiagnosticTrace.splitResultStanding(root, treeOwner, piece, mesh,
                    "standing_component", false, "owner_stale_or_publish_rejected",
                    cutterComponent, components);
            return null;
        }
        TreeDiagnosticTrace.splitResultStanding(root, treeOwner, piece, mesh,
                "standing_component", true, "commit", cutterComponent, components);
        return piece;
    }

    /**
     * Negative indexes are skipped and a null array gives an empty set.
     */
    private static BitSet componentBits(int[] components) {
        BitSet result = new BitSet();
        if (components != null) {
            for (int component : components) if (component >= 0) result.set(component);
        }
        return result;
    }

    /**
     * VRRW trees fall horizontally away from the completed cut's normal,
     * rotated into world space by the tree yaw. The player's facing is only a
     * fallback; unlike {@link #legacyFallYawRadians}, it ignores
     * {@link com.draritix.objanim.common.config.TreeCutConfig#fallAxis}.
     */
    private static float fallYaw(VrrwTreeCompat.TreeInfo tree,
                                  AxeChoppedBlockEntity.Notch completedRootCut,
                                  LivingEntity player) {
        if (completedRootCut != null) {
            Vec3 normal = completedRootCut.localNormal();
            // The fall direction is the horizontal opposite of the world-space notch normal.
            double treeYaw = Float.isFinite(tree.treeYawRad()) ? tree.treeYawRad() : 0.0;
            // Rotates the local normal about the vertical axis by the tree yaw, taken as 0 when
            // not finite. Example: yaw 0 and normal (1, 0, 0) give direction (-1, 0) and a yaw of
            // -pi/2.
            double c = Math.cos(treeYaw);
            double s = Math.sin(treeYaw);
            double worldNormalX = c * normal.x + s * normal.z;
            double worldNormalZ = -s * normal.x + c * normal.z;
            double directionX = -worldNormalX;
            double directionZ = -worldNormalZ;
            // A near-vertical or non-finite normal leaves no usable direction (squared length at
            // most 1e-8), so the player's yaw is used instead, and 0 with no player.
            if (Double.isFinite(directionX)
                    && Double.isFinite(directionZ)
                    && directionX * directionX + directionZ * directionZ > 1.0e-8) {
                return (float) Math.atan2(directionX, directionZ);
            }
        }
        return player == null ? 0f : (float) -Math.toRadians(player.getYRot());
    }

    // Legacy fall yaw in radians from the player's yaw and the configured fall axis.
    static float legacyFallYawRadians(float playerYawDegrees, TreeCutConfig.FallAxis axis) {
        // A non-finite player yaw counts as 0. Example: a yaw of 90 degrees gives 0 on the Z axis
        // (pi/2 minus pi/2) and -pi/2 on any other axis.
        double playerYaw = Float.isFinite(playerYawDegrees) ? Math.toRadians(playerYawDegrees) : 0.0;
        double encoded = axis == TreeCutConfig.FallAxis.Z
                ? (Math.PI / 2.0) - playerYaw
                : -playerYaw;
        return Double.isFinite(encoded) ? (float) encoded : 0f;
    }

    /**
     * Vanilla-style break permission for the chopped block at {@code ownerPos}
     * hit at {@code interactionPos}, including the posted break event.
     */
    static boolean mayChop(ServerLevel level, ServerPlayer player, BlockPos ownerPos,
            BlockPos interactionPos, BlockState permissionState) {
        // Reach is tested at the interaction position with one block of slack, and interaction
        // rights at both positions.
        if (permissionState == null
                || !player.canInteractWithBlock(interactionPos, 1.0)
                || !player.mayInteract(level, ownerPos)
                || !player.mayInteract(level, interactionPos)) return false;
        ItemStack tool = player.getMainHandItem();
        if (tool.isEmpty() || !tool.getItem().canAttackBlock(
                permissionState, level, ownerPos, player)) return false;
        // Operator-only blocks need game master rights.
        if (permissionState.getBlock() instanceof GameMasterBlock
                && !player.canUseGameMasterBlocks()) return false;
        GameType gameType = player.gameMode.getGameModeForPlayer();
        // When block actions are restricted, only a game type that restricts placing, for a player
        // who may not build, goes on; the tool must then be allowed to break the original state,
        // supplied through the overridden block view.
        if (player.blockActionRestricted(level, ownerPos, gameType)) {
            if (!gameType.isBlockPlacingRestricted() || player.mayBuild()) return false;
            BlockInWorld originalBlock = new BlockInWorld(level, ownerPos, false) {
                @Override public BlockState getState() { return permissionState; }
            };
            if (!tool.canBreakBlockInAdventureMode(originalBlock)) return false;
        }
        // A break event is posted for the owner and, when the hit lies in another block, a second
        // one for that position.
        if (!postBreakPermission(level, player, ownerPos, permissionState)) return false;
        return interactionPos.equals(ownerPos)
                || postBreakPermission(level, player, interactionPos, permissionState);
    }

    /**
     * Same checks as {@link #mayChop} for a given tool, which is placed in the
     * player's main hand for the duration of the check.
     */
    static boolean mayChopWorker(ServerLevel level, ServerPlayer permissionPlayer,
            ItemStack tool, BlockPos ownerPos, BlockPos interactionPos,
            BlockState permissionState) {
        if (level == null || permissionPlayer == null || tool == null || tool.isEmpty()
                || permissionState == null || ownerPos == null || interactionPos == null) return false;
        // A different tool instance is put into the main hand as a copy for the checks, since
        // several calls read the held item, and the previous item is always put back in the
        // finally block.
        ItemStack previous = permissionPlayer.getMainHandItem();
        boolean mirrored = previous != tool;
        if (mirrored) permissionPlayer.setItemSlot(EquipmentSlot.MAINHAND, tool.copy());
        try {
            if (!permissionPlayer.mayInteract(level, ownerPos)
                    || !permissionPlayer.mayInteract(level, interactionPos)
                    || !permissionPlayer.getMainHandItem().getItem().canAttackBlock(
                    permissionState, level, ownerPos, permissionPlayer)
                    || permissionState.getBlock() instanceof GameMasterBlock
                    && !permissionPlayer.canUseGameMasterBlocks()) return false;
            GameType gameType = permissionPlayer.gameMode.getGameModeForPlayer();
            if (permissionPlayer.blockActionRestricted(level, ownerPos, gameType)) {
                if (!gameType.isBlockPlacingRestricted() || permissionPlayer.mayBuild()) return false;
                BlockInWorld originalBlock = new BlockInWorld(level, ownerPos, false) {
                    @Override public BlockState getState() { return permissionState; }
                };
                if (!permissionPlayer.getMainHandItem().canBreakBlockInAdventureMode(originalBlock)) return false;
            }
            if (!postBreakPermission(level, permissionPlayer, ownerPos, permissionState)) return false;
            return interactionPos.equals(ownerPos)
                    || postBreakPermission(level, permissionPlayer, interactionPos, permissionState);
        } finally {
            if (mirrored) permissionPlayer.setItemSlot(EquipmentSlot.MAINHAND, previous);
        }
    }

    private static boolean postBreakPermission(ServerLevel level, ServerPlayer player,
            BlockPos pos, BlockState state) {
        // Post a break event so protection mods can veto; on a veto the client
        // is sent the real block state back.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        // The event is posted through the interceptor's permission probe wrapper; only its
        // canceled flag is read.
        BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(
                event, () -> NeoForge.EVENT_BUS.post(event));
        if (!event.isCanceled()) return true;
        if (level.hasChunkAt(pos)) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
        }
        return false;
    }

    static boolean hasWorldLineOfSight(ServerLevel level, Entity actor,
            Vec3 eye, Vec3 exactHit, BlockPos ownerPos, VrrwTreeCompat.TreeInfo tree) {
        // COLLIDER shapes are used, so blocks without a collision shape do not block the view.
        BlockHitResult obstruction = level.clip(new ClipContext(
                eye, exactHit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        if (obstruction.getType() == HitResult.Type.MISS) return true;
        BlockPos obstructionPos = obstruction.getBlockPos();
        // The ray may stop on the owner block itself; for VRRW trees it may also stop on any block
        // whose controller resolves to this same root.
        if (obstructionPos.equals(ownerPos)) return true;
        if (tree == null || !level.hasChunkAt(obstructionPos)) return false;
        VrrwTreeCompat.TreeInfo obstructionTree =
                VrrwTreeCompat.resolveController(level, obstructionPos);
        // Only blocks belonging to the same tree may stand in the way.
        return obstructionTree != null && obstructionTree.root().equals(ownerPos);
    }

    /** Name and tag based test for blocks the axe can chop. */
    public static boolean isChoppable(BlockState state) {
        // Already chopped blocks always qualify. Otherwise the description id is searched: any of
        // log, wood, plank, stem or hyphae qualifies at once, for example an id containing
        // oak_log.
        if (state.getBlock() instanceof AxeChoppedBlock) return true;
        Block block = state.getBlock();
        String name = block.getDescriptionId().toLowerCase();
        if (name.contains("log") || name.contains("wood") || name.contains("plank")
                || name.contains("stem") || name.contains("hyphae")) return true;
        // Other axe-mineable blocks qualify only if their id names none of leaves, sapling, trunk
        // or branch.
        return state.is(BlockTags.MINEABLE_WITH_AXE)
                && !name.contains("leaves") && !name.contains("sapling")
                && !name.contains("trunk") && !name.contains("branch");
    }

    /** Nearest horizontal face for a normal, or the fallback when the normal is nearly vertical. */
    private static Direction horizontalFace(Vec3 normal, Direction fallback) {
        // Picks the larger horizontal component. Example: (0.3, 0, -0.8) gives NORTH; below 0.05
        // on both axes the fallback is kept if horizontal, else NORTH.
        double absX = Math.abs(normal.x);
        double absZ = Math.abs(normal.z);
        if (Math.max(absX, absZ) < 0.05) {
            return fallback != null && fallback.getAxis().isHorizontal()
                    ? fallback : Direction.NORTH;
        }
        if (absX >= absZ) return normal.x >= 0 ? Direction.EAST : Direction.WEST;
        return normal.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Rotates a world-space normal back by the tree yaw; returns it unchanged for zero or invalid yaw. */
    private static Vec3 undoTreeYaw(Vec3 worldNormal, float treeYawRad) {
        if (worldNormal == null || !Float.isFinite(treeYawRad) || treeYawRad == 0.0f) return worldNormal;
        double c = Math.cos(treeYawRad);
        double s = Math.sin(treeYawRad);
        return new Vec3(c * worldNormal.x - s * worldNormal.z, worldNormal.y,
                s * worldNormal.x + c * worldNormal.z);
    }

}
