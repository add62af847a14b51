/*
 * Carves material out of blocks around a surface hit on the server, removes structural snow one
 * eighth at a time, and clears single interior carriers into a container. Player and container
 * brush calls go through excavateInternal, which scans a small block box, filters and
 * permission-checks candidates, converts each one to a sculpt carrier, carves it, and then either
 * reserves and commits fragment mass to the player's pending-delivery ledger or plans, stages and
 * commits fragment stacks into a container. Container paths pass their block changes through
 * SurfaceInteriorRetirementPolicy callbacks, so AIR is written into the chunk before clients hear
 * of it, and failures restore exact BlockSnapshot pre-images. Machine callers pass a non-zero
 * collision generation, which fences the steps against SurfaceNetCollisionCache and against a
 * captured actor and tool. Each path yields an InternalResult that the public methods map to
 * Result, ContainerResult or MachineContainerResult.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.ModAttachments;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.snow.SnowMaterialHandler;
import com.draritix.objanim.common.world.LoadedChunkAccess;
import com.draritix.objanim.network.SculptVolumeBatchPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SurfaceExcavationService {
   private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnimSurfaceExcavation");
   /**
    * Largest number of candidate blocks one excavation may touch. excavateInternal rejects any
    * maxTouchedBlocks outside 1 to this value, and the detailed machine entry refuses such a
    * budget before any lookup.
    */
   private static final int MAX_BRUSH_BLOCKS = 125;
   /**
    * Cap on the number of cells in the integer box brushBounds may scan. A box 7 blocks wide on
    * every axis has 343 cells and passes; a 7 by 7 by 8 box has 392 and makes brushBounds return
    * null.
    */
   private static final int MAX_BRUSH_SCAN_BLOCKS = 343;

   private SurfaceExcavationService() {
   }

   /**
    * Turns a hit point, outward normal, radius and depth into a sphere centre, a radius called
    * extent, and the integer block box that sphere can reach. Worked example: hit (0.5, 64.0,
    * 0.5), normal (0, 1, 0), radius 1, depth 0.5 gives axialRadius 0.575, inset 0.3565, centre y
    * 63.6435 and extent 1.06875; x and z run from -1 to 1, y from 62 to 64, so 27 cells are
    * scanned and the bounds are returned.
    */
   public static BrushBounds brushBounds(Vec3 hitPosition, Vec3 outwardNormal, float radius, float depth) {
      // Null, NaN or infinite inputs and a non-positive radius or depth all give null, which
      // excavateInternal reports as INVALID_BRUSH_BOUNDS.
      if (hitPosition == null || outwardNormal == null || !isFinite(hitPosition) || !isFinite(outwardNormal)
              || !Float.isFinite(radius) || !Float.isFinite(depth) || radius <= 0.0F || depth <= 0.0F) {
         return null;
      }
      double normalLength = outwardNormal.length();
      // A near-zero normal cannot be normalised without blowing up, so any length under 1e-8 is
      // refused.
      if (!Double.isFinite(normalLength) || normalLength < 1.0E-8D) {
         return null;
      }
      // A normal already within 1e-12 of unit length is kept as given; otherwise it is scaled to
      // unit length, so the inset below is measured in blocks.
      Vec3 normal = Math.abs(normalLength - 1.0D) <= 1.0E-12D ? outwardNormal
              : outwardNormal.scale(1.0D / normalLength);
      // The brush sphere is sunk partly below the surface along the outward normal.
      float axialRadius = Math.max(0.06875F, depth * 1.15F);
      double centerInset = axialRadius * 0.62D;
      Vec3 center = hitPosition.subtract(normal.scale(centerInset));
      // The same extent serves as the box half-width here and as the sphere radius in
      // sphereIntersectsBlock, so the box always covers every block the sphere test can accept.
      double extent = Math.max(radius, axialRadius) + 0.06875D;
      int minX = (int) Math.floor(center.x - extent);
      int minY = (int) Math.floor(center.y - extent);
      int minZ = (int) Math.floor(center.z - extent);
      int maxX = (int) Math.floor(center.x + extent);
      int maxY = (int) Math.floor(center.y + extent);
      int maxZ = (int) Math.floor(center.z + extent);
      // The product is computed in long so that the multiplication of the three spans cannot wrap
      // before it is compared with the scan cap; a non-positive count is refused as well.
      long scanBlocks = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
      if (scanBlocks <= 0L || scanBlocks > MAX_BRUSH_SCAN_BLOCKS) {
         return null;
      }
      return new BrushBounds(center, extent, minX, minY, minZ, maxX, maxY, maxZ);
   }

   /**
    * Player excavation without diagnostics; a correlation of 0 ends up switching tracing off.
    */
   public static SurfaceExcavationService.Result excavate(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, SurfaceExcavationService.ToolKind kind, float radius, float depth) {
      return excavate(level, player, hit, tool, kind, radius, depth, 0L);
   }

   /**
    * Only a non-zero correlation looks up the current diagnostic session; with correlation 0 the
    * session stays 0 and the next overload disables tracing.
    */
   public static SurfaceExcavationService.Result excavate(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, SurfaceExcavationService.ToolKind kind, float radius, float depth, long diagnosticCorrelation) {
      long session = diagnosticCorrelation == 0L ? 0L : SurfaceDiagnosticApi.currentSessionId();
      return excavate(level, player, hit, tool, kind, radius, depth, session, diagnosticCorrelation);
   }

   /**
    * Player-facing brush excavation with optional tracing. It runs excavateInternal with no output
    * container, the full touched-block budget and no generation fence, so fragments go to the
    * player's pending-delivery ledger, and only the Result is handed back.
    */
   public static SurfaceExcavationService.Result excavate(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, SurfaceExcavationService.ToolKind kind, float radius, float depth, long diagnosticSession, long diagnosticCorrelation) {
      // Tracing needs a positive session, a non-zero correlation, a player, an active diagnostic
      // API whose current session is the one given, and a tracked player UUID; any missing part
      // turns it off.
      boolean traceDiagnostics = diagnosticSession > 0L
              && diagnosticCorrelation != 0L
              && player != null
              && SurfaceDiagnosticApi.isActive()
              && SurfaceDiagnosticApi.currentSessionId() == diagnosticSession
              && SurfaceDiagnosticApi.tracks(player.getUUID());
      // Zeroing both ids keeps every downstream call, such as retirement fences and volume
      // packets, from tagging events with a session that is not being traced.
      if (!traceDiagnostics) {
         diagnosticSession = 0L;
         diagnosticCorrelation = 0L;
      }
      // The clock is read only when tracing, since the elapsed time is used only in the timed
      // event.
      long startedNanos = traceDiagnostics ? System.nanoTime() : 0L;
      SurfaceExcavationService.InternalResult internal = excavateInternal(level, player, hit, tool, (Container)null, kind, radius, depth, diagnosticSession, diagnosticCorrelation);
      if (traceDiagnostics) {
         // The phase label is the machine disposition in lower case, for example STALE becomes
         // "stale", and the details carry the owner, brush inputs, diagnostic reason and result
         // counts.
         SurfaceDiagnosticApi.timedEventForSession(diagnosticSession, "excavation", internal.machineDisposition.name().toLowerCase(Locale.ROOT), diagnosticCorrelation, System.nanoTime() - startedNanos, "owner=" + (hit == null ? "none" : hit.pos()) + ";kind=" + kind + ";radius=" + radius + ";depth=" + depth + ";reason=" + internal.diagnosticReason + ";changed=" + internal.result.changed() + ";removed=" + internal.result.removedMassUnits() + ";touched=" + internal.result.touchedBlocks());
      }
      return internal.result;
   }

    /**
     * Structural snow removal without diagnostics; delegates with correlation 0.
     */
    public static Result excavateStructuralSnow(ServerLevel level, ServerPlayer player,
                                                SurfaceNetRaycaster.Hit hit, ItemStack tool) {
        return excavateStructuralSnow(level, player, hit, tool, 0L);
    }

    /**
     * Same session lookup pattern as the brush overloads: a correlation of 0 leaves the session at
     * 0.
     */
    public static Result excavateStructuralSnow(ServerLevel level, ServerPlayer player,
                                                SurfaceNetRaycaster.Hit hit, ItemStack tool, long diagnosticCorrelation) {
        long session = diagnosticCorrelation == 0L ? 0L : SurfaceDiagnosticApi.currentSessionId();
        return excavateStructuralSnow(level, player, hit, tool, session, diagnosticCorrelation);
    }

    /**
     * Removes one eighth of snow material at the hit block for a shovel held in the main hand. It
     * checks actor, tool, hit and chunk, captures the block state, block entity, compression
     * snapshot and material count, checks target and permission, revalidates everything the
     * permission event might have changed, and only then gathers one eighth and drops the snow for
     * non-creative players. Each rejection emits a traced phase and returns Result.NONE.
     */
    public static Result excavateStructuralSnow(ServerLevel level, ServerPlayer player,
                                                SurfaceNetRaycaster.Hit hit, ItemStack tool,
                                                long diagnosticSession, long diagnosticCorrelation) {
        boolean traceDiagnostics = diagnosticSession > 0L
                && diagnosticCorrelation != 0L
                && player != null
                && SurfaceDiagnosticApi.isActive()
                && SurfaceDiagnosticApi.currentSessionId() == diagnosticSession
                && SurfaceDiagnosticApi.tracks(player.getUUID());
        if (!traceDiagnostics) {
            diagnosticSession = 0L;
            diagnosticCorrelation = 0L;
        }
        long startedNanos = traceDiagnostics ? System.nanoTime() : 0L;

        // The tool must be the very stack object in the main hand, compared by reference, and must
        // be tagged as a shovel. The normal's squared length must lie in 0.25 to 2.25, so a normal
        // of length 0.5 to 1.5 passes while (0, 2, 0), with squared length 4, is rejected.
        if (level == null || level.isClientSide() || player == null || hit == null
                || hit.pos() == null || hit.hitPos() == null || hit.normal() == null
                || tool == null || tool.isEmpty() || !tool.is(ItemTags.SHOVELS)
                || player.serverLevel() != level || !player.isAlive()
                || player.isSpectator() || player.getMainHandItem() != tool
                || level.isOutsideBuildHeight(hit.pos()) || !isFinite(hit.hitPos()) || !isFinite(hit.normal())
                || hit.normal().lengthSqr() < 0.25 || hit.normal().lengthSqr() > 2.25
                || !LoadedChunkAccess.hasFullChunk(
                    level, hit.pos().getX() >> 4, hit.pos().getZ() >> 4)) {
            traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                    startedNanos, "precondition_rejected", hit, "invalid_actor_tool_hit_or_chunk");
            return Result.NONE;
        }

        // An immutable copy fixes the position used for every later read and write, whatever the
        // hit object holds.
        BlockPos pos = hit.pos().immutable();
        BlockState beforeState = level.getBlockState(pos);
        BlockEntity beforeEntity = level.getBlockEntity(pos);
        // The compression snapshot is copied before permission dispatch so
        // sameSnowTransactionState can detect any change made while the break event runs.
        ShovelSculptedBlockEntity.SnowCompressionSnapshot beforeSnow = beforeEntity instanceof ShovelSculptedBlockEntity snow
                ? snow.copySnowCompressionSnapshot() : null;
        // Material is counted in eighths: a sculpted snow entity reports its own count, a plain
        // snow block counts as a full 8, and anything else counts 0 and is rejected next.
        int beforeMaterial = beforeEntity instanceof ShovelSculptedBlockEntity snow
                ? snow.getSnowMaterialEighths()
                : beforeState.is(Blocks.SNOW_BLOCK) ? 8 : 0;
        // A copy of the tool keeps its count, damage and components for comparison after the
        // permission check.
        ItemStack toolSnapshot = tool.copy();
        if (beforeMaterial <= 0 || !SurfaceExcavationTargets.isStructuralSnowMaterial(level, pos)) {
            traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                    startedNanos, "owner_rejected", hit, "material=" + beforeMaterial
                            + ";state=" + beforeState
                            + ";entity=" + (beforeEntity == null ? "none" : beforeEntity.getClass().getSimpleName()));
            return Result.NONE;
        }
        // Permission is asked for a plain snow block's default state rather than the live state,
        // so listeners see snow whether the block is a snow block or a sculpted carrier.
        if (!mayExcavate(level, player, pos, Blocks.SNOW_BLOCK.defaultBlockState(), tool)) {
            traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                    startedNanos, "permission_denied", hit, "material=" + beforeMaterial);
            return Result.NONE;
        }
        // mayExcavate posts a break event that runs other listeners, so player, tool, chunk, block
        // state, block entity identity, compression snapshot and snow target status are all
        // rechecked; any difference ends with NONE before anything is removed.
        if (player.serverLevel() != level || !player.isAlive() || player.isSpectator()
                || player.getMainHandItem() != tool || tool.getCount() != toolSnapshot.getCount()
                || tool.getDamageValue() != toolSnapshot.getDamageValue()
                || !ItemStack.isSameItemSameComponents(tool, toolSnapshot)
                || !LoadedChunkAccess.hasFullChunk(
                    level, pos.getX() >> 4, pos.getZ() >> 4)
                || !level.getBlockState(pos).equals(beforeState)
                || level.getBlockEntity(pos) != beforeEntity
                || !sameSnowTransactionState(beforeEntity, beforeSnow, beforeMaterial)
                || !SurfaceExcavationTargets.isStructuralSnowMaterial(level, pos)) {
            traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                    startedNanos, "authority_changed", hit, "material=" + beforeMaterial);
            return Result.NONE;
        }

        // gatherOneEighth reports how much it removed; the hit's U and V coordinates locate the
        // removal on the face.
        int removed = SnowMaterialHandler.gatherOneEighth(
                level, pos, hit.hitU(), hit.hitV(),
                diagnosticSession, traceDiagnostics ? diagnosticCorrelation : 0L);
        // Zero removed means the authoritative world state allowed nothing, so NONE is returned
        // without drops.
        if (removed <= 0) {
            traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                    startedNanos, "authoritative_no_change", hit, "material=" + beforeMaterial);
            return Result.NONE;
        }
        // Creative players get no drops. Others get the removed amount spawned 0.08 blocks outward
        // along the unit normal, with a normal scaled by 0.04 as the last argument.
        if (!player.isCreative()) {
            Vec3 normal = hit.normal().normalize();
            SnowMaterialHandler.dropSnowMass(
                    level, hit.hitPos().add(normal.scale(0.08)), removed,
                    normal.scale(0.04));
        }
        traceSnowMutation(traceDiagnostics, diagnosticSession, diagnosticCorrelation,
                startedNanos, "changed", hit, "beforeMaterial=" + beforeMaterial
                        + ";removedEighths=" + removed);

        // Snow removal reports one touched block and no sculpt mass units.
        return new Result(true, 0, 1);
    }

    /**
     * Emits one timed snow_mutation event for a phase when tracing is on; the details always start
     * with the owner position or "none".
     */
    private static void traceSnowMutation(boolean enabled, long session, long correlation,
                                          long startedNanos, String phase,
                                          SurfaceNetRaycaster.Hit hit, String details) {
        if (!enabled) {
            return;
        }
        SurfaceDiagnosticApi.timedEventForSession(session,
                "snow_mutation",
                phase,
                correlation,
                System.nanoTime() - startedNanos,
                "owner=" + (hit == null ? "none" : hit.pos()) + ";" + details);
    }

    /**
     * Compares the block entity at the snow position with what was captured before permission
     * dispatch. A null entity matches only a null snapshot, which is the plain snow block case; a
     * sculpted snow entity must still report the same revision, original state, maximum
     * compression, compression array contents and material count.
     */
    private static boolean sameSnowTransactionState(BlockEntity entity,
                                                    ShovelSculptedBlockEntity.SnowCompressionSnapshot expected,
                                                    int expectedMaterial) {
        if (entity == null) {
            return expected == null;
        }
        // A different entity type, or an entity where none was snapshotted, counts as changed.
        if (!(entity instanceof ShovelSculptedBlockEntity snow) || expected == null) {
            return false;
        }
        ShovelSculptedBlockEntity.SnowCompressionSnapshot current = snow.copySnowCompressionSnapshot();
        return current != null
                && current.revision() == expected.revision()
                && current.originalState().equals(expected.originalState())
                && current.maxCompression() == expected.maxCompression()
                && Arrays.equals(current.compression(), expected.compression())
                && snow.getSnowMaterialEighths() == expectedMaterial;
    }

   /**
    * Container variant of the brush excavation without a generation fence. A null output gives
    * NONE at once; otherwise every deferred internal outcome, whether cargo, stale, unloaded,
    * budget or refused-deferred, collapses to DEFERRED, an unchanged result gives NONE, and a
    * change is reported with its mass and block counts.
    */
   public static SurfaceExcavationService.ContainerResult excavateToContainer(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, Container output, SurfaceExcavationService.ToolKind kind, float radius, float depth) {
      if (output == null) {
         return SurfaceExcavationService.ContainerResult.NONE;
      } else {
         SurfaceExcavationService.InternalResult result = excavateInternal(level, player, hit, tool, output, kind, radius, depth);
         // The legacy disposition is tested before the change flag because deferred results never
         // carry a change.
         if (result.legacyDisposition == SurfaceExcavationService.ContainerDisposition.DEFERRED) {
            return SurfaceExcavationService.ContainerResult.DEFERRED;
         } else if (!result.result.changed()) {
            return SurfaceExcavationService.ContainerResult.NONE;
         } else {
            return new SurfaceExcavationService.ContainerResult(SurfaceExcavationService.ContainerDisposition.CHANGED, true, result.result.removedMassUnits(), result.result.touchedBlocks());
         }
      }
   }

   /**
    * Machine variant of the container excavation. It requires an output, a budget of 1 to 125
    * blocks and a non-zero collision generation, and passes requireCompleteLoaded as true, so an
    * unloaded chunk in the scan defers the whole call and permission checks run as a batch after
    * candidates are ordered.
    */
   public static SurfaceExcavationService.MachineContainerResult excavateToContainerDetailed(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, Container output, SurfaceExcavationService.ToolKind kind, float radius, float depth, int maxTouchedBlocks, long expectedGeneration) {
      if (output != null && maxTouchedBlocks >= 1 && maxTouchedBlocks <= MAX_BRUSH_BLOCKS && expectedGeneration != 0L) {
         return machineResult(excavateInternal(level, player, hit, tool, output, kind, radius, depth, maxTouchedBlocks, true, expectedGeneration, 0L, 0L));
      } else {
         // Missing output, an out-of-range budget or generation 0 reports REFUSED without reading
         // the world.
         return machineResult(SurfaceExcavationService.InternalResult.REFUSED);
      }
   }

   /**
    * Clears the single interior carrier at {@code pos} into the output container.
    */
   public static SurfaceExcavationService.ContainerResult clearInteriorCarrierToContainer(ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack tool, Container output, SurfaceExcavationService.ToolKind kind) {
      // Passes generation 0, so no authority fence is captured and every generation check passes.
      SurfaceExcavationService.InternalResult result = clearInteriorCarrierInternal(level, player, pos, tool, output, kind, 0L);
      if (result.legacyDisposition == SurfaceExcavationService.ContainerDisposition.DEFERRED) {
         return SurfaceExcavationService.ContainerResult.DEFERRED;
      }
      if (!result.result.changed()) {
         return SurfaceExcavationService.ContainerResult.NONE;
      }
      return new SurfaceExcavationService.ContainerResult(SurfaceExcavationService.ContainerDisposition.CHANGED, true, result.result.removedMassUnits(), result.result.touchedBlocks());
   }

   /**
    * Clears one interior carrier and distinguishes authoritative no-op, permission, stale,
    * cargo-deferred, unloaded, and budget outcomes. Requires a non-zero collision generation.
    */
   public static SurfaceExcavationService.MachineContainerResult clearInteriorCarrierToContainerDetailed(ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack tool, Container output, SurfaceExcavationService.ToolKind kind, long expectedGeneration) {
      // A machine caller without a generation could not be fenced against collision snapshot
      // changes, so it is refused.
      if (expectedGeneration == 0L) {
         return machineResult(SurfaceExcavationService.InternalResult.REFUSED);
      }
      return machineResult(clearInteriorCarrierInternal(level, player, pos, tool, output, kind, expectedGeneration));
   }

   /**
    * Removes all remaining material of the one carrier at pos, puts the resulting fragments into
    * the output container and leaves AIR behind. Blocks with neither a block entity nor a volume
    * owner take the ordinary path; carriers with both are snapshotted, previewed, planned into the
    * container, revalidated and then replaced through SurfaceInteriorRetirementPolicy callbacks
    * that stage AIR, commit cargo, publish and restore.
    */
   private static SurfaceExcavationService.InternalResult clearInteriorCarrierInternal(ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack tool, Container output, SurfaceExcavationService.ToolKind kind, long expectedGeneration) {
      // The player must be in the same level object, and a null output is rejected here, unlike
      // the brush paths where null means player delivery.
      if (level != null && !level.isClientSide() && player != null && pos != null && tool != null && !tool.isEmpty() && kind != null && validDirectOutput(output) && !level.isOutsideBuildHeight(pos) && player.level() == level) {
         // A stale collision generation defers before any resolution or lookup is done.
         if (!machineGenerationCurrent(level, expectedGeneration)) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         }
         // The fence is null when the generation is 0; with a non-zero generation a null fence
         // means the player or tool failed the capture checks.
         MachineAuthorityFence authority = captureMachineAuthority(level, player, tool, kind, expectedGeneration);
         if (expectedGeneration != 0L && authority == null) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         BlockPos stablePos = pos.immutable();
         // getChunkNow yields only an already loaded chunk, so nothing is loaded here; the chunk
         // object is kept so later writes go straight into it.
         LevelChunk loadedChunk = level.getChunkSource().getChunkNow(stablePos.getX() >> 4, stablePos.getZ() >> 4);
         if (loadedChunk == null) {
            return SurfaceExcavationService.InternalResult.UNLOADED_DEFERRED;
         }
         SurfaceExcavationTargets.ToolFamily family = kind == SurfaceExcavationService.ToolKind.SHOVEL
                 ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
         SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, stablePos);
         // Untargetable blocks, snow overlays, AIR and materials without a canonical block item
         // are refused outright.
         if (!SurfaceExcavationTargets.canTarget(resolved, family) || resolved.snowOverlay()
                 || resolved.effectiveState() == null || resolved.effectiveState().isAir()
                 || !SurfaceMaterialFragment.hasCanonicalBlockItem(resolved.effectiveState().getBlock())) {
            return SurfaceExcavationService.InternalResult.REFUSED;
         }
         // A plain block has no sculpted state to carry over, so it takes the simpler ordinary
         // path.
         if (resolved.blockEntity() == null && resolved.volumeOwner() == null) {
            return clearOrdinaryInteriorCarrierInternal(level, player, loadedChunk, stablePos, resolved, tool, output, expectedGeneration, authority);
         }
         if (resolved.blockEntity() == null || resolved.volumeOwner() == null) {
            // A carrier entity without a volume owner (or the reverse) is refused.
            return SurfaceExcavationService.InternalResult.REFUSED;
         }
         // An inactive or absent volume has nothing to clear, which is an authoritative no-change
         // rather than a stale read.
         SculptVolumeField volume = resolved.volumeOwner().getSculptVolume();
         if (volume == null || !volume.isActive()) {
            return SurfaceExcavationService.InternalResult.AUTHORITATIVE_NONE;
         }
         // Committed detached ownership takes precedence over this carrier.
         if (SculptDetachedOwnershipJournal.ownsSource(level, stablePos)) {
            return SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
         }
         // Permission runs first, then authority and generation are rechecked, because the break
         // event posted by mayExcavate may change the player, tool or world.
         if (!mayExcavate(level, player, stablePos, resolved.effectiveState(), tool)) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         if (!machineAuthorityCurrent(authority)) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         if (!machineGenerationCurrent(level, expectedGeneration)) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         }

         BlockState material = resolved.effectiveState();
         BlockEntity carrierEntity = resolved.blockEntity();
         // The pre-clear volume state serves the preview, the staleness check before mutation, and
         // the exact restore if the clear fails.
         SculptVolumeField.TransactionalSnapshot before = volume.transactionalSnapshot();
         BlockSnapshot carrierSnapshot;
         try {
            // Snapshot creation failures are caught and deferred as refused instead of escaping
            // mid-transaction.
            carrierSnapshot = BlockSnapshot.create(level.dimension(), level, stablePos, 48);
         } catch (RuntimeException snapshotFailure) {
            return SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
         }
         // The snapshot must carry the carrier's tag and match the resolved live state.
         if (carrierSnapshot.getTag() == null || !carrierSnapshot.getState().equals(resolved.liveState())) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         }
         // The preview clears a copy of the volume, so the live carrier is untouched; null means
         // there is nothing to clear or the mass does not balance.
         InteriorClearPreview preview = previewInteriorClear(before, material, canHarvestMass(tool, material, player.isCreative()));
         if (preview == null) {
            return SurfaceExcavationService.InternalResult.AUTHORITATIVE_NONE;
         }

         // tryPlan returns null when the container cannot hold the stacks; authority is rechecked
         // right after planning, before the plan is acted on.
         SurfaceFragmentContainerPlan.Plan cargo = SurfaceFragmentContainerPlan.tryPlan(output, preview.fragmentStacks());
         if (!machineAuthorityCurrent(authority)) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         if (cargo == null) {
            return SurfaceExcavationService.InternalResult.CARGO_DEFERRED;
         }
         // Resolving again proves the entity, volume owner, live state, material and volume
         // transaction state are still what was snapshotted and that no detached ownership has
         // appeared meanwhile.
         SurfaceExcavationTargets.Resolved current = SurfaceExcavationTargets.resolve(level, stablePos);
         if (current == null || current.blockEntity() != carrierEntity || current.volumeOwner() != resolved.volumeOwner()
                 || !resolved.liveState().equals(current.liveState()) || !material.equals(current.effectiveState())
                 || !before.sameTransactionState(volume.transactionalSnapshot())
                 || SculptDetachedOwnershipJournal.ownsSource(level, stablePos)) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         }
         if (!cargo.remainsValid()) {
            // An invalidated cargo plan defers, unless the actor's authority was lost meanwhile.
            return machineAuthorityCurrent(authority) ? SurfaceExcavationService.InternalResult.CARGO_DEFERRED : SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         if (!machineGenerationCurrent(level, expectedGeneration)) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         }
         // Neighbour-queue capacity is checked before any mutation or cargo commit.
         if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, 1)) {
            return SurfaceExcavationService.InternalResult.BUDGET_DEFERRED;
         }
         // One-element arrays let the anonymous callbacks hand results back to this method.
         final SculptVolumeBatchPacket.Entry[] removal = new SculptVolumeBatchPacket.Entry[1];
         final boolean[] authorityLost = new boolean[1];
         // The policy drives these callbacks; any outcome other than CHANGED is mapped by
         // retirementFailure unless authority was lost, which reports PERMISSION_NONE.
         SurfaceInteriorRetirementPolicy.DetailedOutcome outcome = SurfaceInteriorRetirementPolicy.executeDetailed(new SurfaceInteriorRetirementPolicy.Operations() {
            @Override
            public boolean stageAir() {
               if (!machineAuthorityCurrent(authority)) {
                  authorityLost[0] = true;
                  return false;
               }
               // Apply the clear to the live volume and require the previewed cargo.
               InteriorClearPreview applied = applyInteriorClear(volume, material, canHarvestMass(tool, material, player.isCreative()));
               if (applied == null || !preview.sameCargo(applied)) {
                  return false;
               }
               // The removal packet entry is taken while the carrier entity is still present,
               // before its block is replaced.
               removal[0] = removalEntryForBatch(carrierEntity);
               // The write goes straight into the chunk; clients are told separately in
               // publishAir.
               BlockState displaced = loadedChunk.setBlockState(stablePos, Blocks.AIR.defaultBlockState(), false);
               // The displaced state must equal the snapshot's state, proving this write replaced
               // exactly the carrier that was fenced.
               return displaced != null && displaced.equals(carrierSnapshot.getState())
                       && interiorAirPostcondition(level, stablePos);
            }

            @Override public boolean airPostcondition() {
               // Recording lost authority lets the caller report PERMISSION_NONE instead of a
               // generic retirement failure.
               boolean currentAuthority = machineAuthorityCurrent(authority);
               if (!currentAuthority) authorityLost[0] = true;
               return currentAuthority
                       && interiorAirPostcondition(level, stablePos)
                       && machineGenerationCurrent(level, expectedGeneration);
            }

            @Override public boolean commitCargo() { return cargo.commit(); }

            @Override public boolean rollbackCommittedCargo() { return cargo.rollbackCommitted(); }

            @Override
            public boolean restoreCarrier() {
               // Rebuilds the carrier block and entity from the snapshot and checks the restored
               // volume against the pre-clear state.
               return restoreInteriorCarrierSnapshot(level, loadedChunk, stablePos, carrierSnapshot, before, carrierEntity);
            }

            @Override
            public void publishAir() {
               // Clients learn of the AIR only here, after the policy has reached publication.
               level.sendBlockUpdated(stablePos, carrierSnapshot.getState(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
               // Capacity was checked with canAdmit before the policy ran, so a refused enqueue
               // here is treated as a broken invariant and thrown.
               if (!SurfaceCommittedAirNeighborQueue.enqueue(level, stablePos, carrierSnapshot.getState().getBlock())) {
                  throw new IllegalStateException("Committed AIR neighbour queue lost reserved capacity");
               }
            }
         });
         if (outcome != SurfaceInteriorRetirementPolicy.DetailedOutcome.CHANGED) {
            if (authorityLost[0]) {
               return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
            }
            return retirementFailure(outcome);
         }

         // After success the collision cache is invalidated and nearby detached terrain is woken
         // for the one cleared position.
         List<BlockPos> changed = List.of(stablePos);
         SurfaceNetCollisionCache.invalidateBatch(level, changed);
         SculptDetachedTerrainService.wakeNearby(level, changed);
         if (removal[0] != null) {
            // The single removal entry goes to the list matching the tool kind, so exactly one of
            // the two lists is non-empty.
            List<SculptVolumeBatchPacket.Entry> pickaxe = kind == SurfaceExcavationService.ToolKind.PICKAXE ? List.of(removal[0]) : List.of();
            List<SculptVolumeBatchPacket.Entry> shovel = kind == SurfaceExcavationService.ToolKind.SHOVEL ? List.of(removal[0]) : List.of();
            sendVolumeUpdates(level, pickaxe, shovel);
         }
         // The reported mass is the exact ownership from the preview, structural mass plus any
         // prior harvest remainder, over one touched block.
         return SurfaceExcavationService.InternalResult.changed(preview.exactOwnershipMassUnits(), 1);
      } else {
         return SurfaceExcavationService.InternalResult.REFUSED;
      }
   }

   /**
    * Clears an ordinary block without a block entity into the output container, then publishes
    * AIR in its place. No sculpted carrier is created for it.
    */
   private static SurfaceExcavationService.InternalResult clearOrdinaryInteriorCarrierInternal(ServerLevel level, ServerPlayer player, LevelChunk loadedChunk, BlockPos pos, SurfaceExcavationTargets.Resolved resolved, ItemStack tool, Container output, long expectedGeneration, MachineAuthorityFence authority) {
      // Any mismatch with the ordinary-block shape, including a block holding fluid, is treated as
      // stale input and deferred.
      if (resolved == null || resolved.liveState() == null || resolved.effectiveState() == null
              || resolved.blockEntity() != null || resolved.volumeOwner() != null
              || resolved.liveState().isAir() || !resolved.liveState().getFluidState().isEmpty()
              || !SurfaceMaterialFragment.hasCanonicalBlockItem(resolved.liveState().getBlock())) {
         return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
      }
      BlockState state = resolved.liveState();
      // Permission is asked with the live state, since for a plain block it is also the material.
      if (!mayExcavate(level, player, pos, state, tool)) {
         return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
      }
      if (!machineAuthorityCurrent(authority)) return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
      if (!machineGenerationCurrent(level, expectedGeneration)) return SurfaceExcavationService.InternalResult.STALE_DEFERRED;

      // Creative players or tools that are not correct for drops get an empty cargo plan; the
      // block is still cleared.
      boolean harvestable = canHarvestMass(tool, state, player.isCreative());
      // A whole block is expressed as 32 fragments with no partial mass; an empty stack for a
      // harvestable block means the material cannot be represented, so the clear is refused.
      ItemStack fragments = harvestable ? SurfaceMaterialFragment.create(state, 32, 0) : ItemStack.EMPTY;
      if (harvestable && fragments.isEmpty()) return SurfaceExcavationService.InternalResult.REFUSED;
      SurfaceFragmentContainerPlan.Plan cargo = SurfaceFragmentContainerPlan.tryPlan(
              output, harvestable ? List.of(fragments) : List.of());
      if (!machineAuthorityCurrent(authority)) return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
      if (cargo == null) return SurfaceExcavationService.InternalResult.CARGO_DEFERRED;
      BlockSnapshot before;
      try {
         before = BlockSnapshot.create(level.dimension(), level, pos, 48);
      } catch (RuntimeException snapshotFailure) {
         return SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
      }
      // The snapshot must show the same state, no tag and no block entity, since an entity
      // appearing would make this no longer an ordinary block.
      if (!before.getState().equals(state) || before.getTag() != null || level.getBlockEntity(pos) != null) {
         return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
      }
      SurfaceExcavationTargets.Resolved current = SurfaceExcavationTargets.resolve(level, pos);
      if (current == null || current.blockEntity() != null || current.volumeOwner() != null
              || !state.equals(current.liveState()) || !state.equals(current.effectiveState())) {
         return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
      }
      if (!cargo.remainsValid()) {
         return machineAuthorityCurrent(authority) ? SurfaceExcavationService.InternalResult.CARGO_DEFERRED : SurfaceExcavationService.InternalResult.PERMISSION_NONE;
      }
      if (!machineGenerationCurrent(level, expectedGeneration)) return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
      if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, 1)) return SurfaceExcavationService.InternalResult.BUDGET_DEFERRED;

      // stageAttempted lets restoreCarrier skip work when nothing was written; airPublished tells
      // the restore whether clients must be sent a corrective update.
      final boolean[] stageAttempted = new boolean[1];
      final boolean[] airPublished = new boolean[1];
      final boolean[] authorityLost = new boolean[1];
      SurfaceInteriorRetirementPolicy.DetailedOutcome outcome = SurfaceInteriorRetirementPolicy.executeDetailed(new SurfaceInteriorRetirementPolicy.Operations() {
         @Override public boolean stageAir() {
            if (!machineAuthorityCurrent(authority)) {
               authorityLost[0] = true;
               return false;
            }
            // The chunk must still be the same loaded object and the block unchanged with no
            // entity, or staging declines before writing.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != loadedChunk
                    || !state.equals(level.getBlockState(pos)) || level.getBlockEntity(pos) != null) {
               return false;
            }
            stageAttempted[0] = true;
            BlockState displaced = loadedChunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            return displaced != null && displaced.equals(state) && interiorAirPostcondition(level, pos);
         }

         @Override public boolean airPostcondition() {
            boolean currentAuthority = machineAuthorityCurrent(authority);
            if (!currentAuthority) authorityLost[0] = true;
            return currentAuthority
                    && interiorAirPostcondition(level, pos)
                    && machineGenerationCurrent(level, expectedGeneration);
         }

         @Override public boolean commitCargo() { return cargo.commit(); }

         @Override public boolean rollbackCommittedCargo() { return cargo.rollbackCommitted(); }

         @Override
         public boolean restoreCarrier() {
            if (!stageAttempted[0]) {
               // Nothing was mutated before staging was attempted.
               return true;
            }
            // Restores the original block, sending a client update only if AIR had already been
            // published.
            return restoreOrdinaryInteriorSnapshot(level, loadedChunk, pos, before, airPublished[0]);
         }

         @Override
         public void publishAir() {
            airPublished[0] = true;
            level.sendBlockUpdated(pos, state, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (!SurfaceCommittedAirNeighborQueue.enqueue(level, pos, state.getBlock())) {
               throw new IllegalStateException("Committed ordinary AIR neighbour queue lost capacity");
            }
         }
      });
      if (outcome != SurfaceInteriorRetirementPolicy.DetailedOutcome.CHANGED) {
         if (authorityLost[0]) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
         }
         return retirementFailure(outcome);
      }
      List<BlockPos> changed = List.of(pos);
      SurfaceNetCollisionCache.invalidateBatch(level, changed);
      SculptDetachedTerrainService.wakeNearby(level, changed);
      // A plain block is reported as a full block of mass over one touched block.
      return SurfaceExcavationService.InternalResult.changed(SculptVolumeField.MASS_UNITS_PER_BLOCK, 1);
   }

   /**
    * Restores a plain block after a failed ordinary clear. If the position is AIR with no entity,
    * the snapshot state is written back into the chunk and verified; if something else is there,
    * restore succeeds only when it already equals the snapshot. Clients and the collision cache
    * are corrected only when AIR had been published.
    */
   private static boolean restoreOrdinaryInteriorSnapshot(ServerLevel level, LevelChunk loadedChunk, BlockPos pos, BlockSnapshot snapshot, boolean airWasPublished) {
      try {
         // Only tag-free snapshots are restorable here, and the chunk must be the same loaded
         // object that was staged.
         if (snapshot == null || snapshot.getTag() != null
                 || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != loadedChunk) {
            return false;
         }
         BlockState current = level.getBlockState(pos);
         if (current.isAir() && level.getBlockEntity(pos) == null) {
            BlockState displaced = loadedChunk.setBlockState(pos, snapshot.getState(), false);
            boolean restored = displaced != null && displaced.isAir()
                    && snapshot.getState().equals(level.getBlockState(pos))
                    && level.getBlockEntity(pos) == null;
            if (!restored) return false;
            if (airWasPublished) {
               SurfaceNetCollisionCache.invalidateBatch(level, List.of(pos));
               level.sendBlockUpdated(pos, Blocks.AIR.defaultBlockState(), snapshot.getState(), Block.UPDATE_CLIENTS);
            }
            return true;
         }
         // A different block placed by some callback is left alone and the restore is reported as
         // failed.
         boolean restored = snapshot.getState().equals(current) && level.getBlockEntity(pos) == null;
         if (restored && airWasPublished) {
            SurfaceNetCollisionCache.invalidateBatch(level, List.of(pos));
            level.sendBlockUpdated(pos, Blocks.AIR.defaultBlockState(), snapshot.getState(), Block.UPDATE_CLIENTS);
         }
         return restored;
      } catch (RuntimeException rollbackFailure) {
         LOGGER.error("Could not restore exact ordinary interior at {}", pos, rollbackFailure);
         return false;
      }
   }

   /**
    * AIR with no block entity is the condition every staging and publication step checks.
    */
   private static boolean interiorAirPostcondition(ServerLevel level, BlockPos pos) {
      return level.getBlockState(pos).isAir() && level.getBlockEntity(pos) == null;
   }

   /**
    * Restores an interior carrier from its snapshot after a failed clear. It refuses tagless or
    * AIR snapshots, writes the state back only if the position is void, otherwise demands the same
    * state and original entity, then recreates or reloads the entity from the tag. It succeeds
    * only when the resolved volume matches the pre-clear transaction state and the entity saves
    * back to the exact tag.
    */
   private static boolean restoreInteriorCarrierSnapshot(ServerLevel level, LevelChunk loadedChunk, BlockPos pos, BlockSnapshot snapshot, SculptVolumeField.TransactionalSnapshot scalarBefore, BlockEntity originalCarrier) {
      try {
         if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != loadedChunk) return false;
         CompoundTag expectedTag = snapshot.getTag();
         if (expectedTag == null || snapshot.getState().isAir()) return false;

         BlockState currentState = level.getBlockState(pos);
         BlockEntity currentEntity = level.getBlockEntity(pos);
         if (currentState.isAir() && currentEntity == null) {
            BlockState displaced = loadedChunk.setBlockState(pos, snapshot.getState(), false);
            if (displaced == null || !displaced.isAir() || !snapshot.getState().equals(level.getBlockState(pos))) {
               return false;
            }
         } else if (!snapshot.getState().equals(currentState) || currentEntity != originalCarrier) {
            return false;
         }

         BlockEntity restoredEntity = level.getBlockEntity(pos);
         if (restoredEntity == null) {
            // Recreate the carrier entity from the snapshot when it is gone.
            restoredEntity = snapshot.recreateBlockEntity(level.registryAccess());
            if (restoredEntity == null) return false;
            loadedChunk.addAndRegisterBlockEntity(restoredEntity);
         }
         // A copy of the tag is loaded so the snapshot's own tag stays intact as the comparison
         // reference below.
         restoredEntity.loadWithComponents(expectedTag.copy(), level.registryAccess());
         restoredEntity.setChanged();

         SurfaceExcavationTargets.Resolved restored = SurfaceExcavationTargets.resolve(level, pos);
         SculptVolumeField restoredVolume = restored == null || restored.volumeOwner() == null
                 ? null : restored.volumeOwner().getSculptVolume();
         // The round trip must be exact: same live state, the restored entity as resolved owner,
         // the pre-clear volume transaction state, and a saved tag equal to the snapshot tag.
         if (restored == null || !snapshot.getState().equals(restored.liveState())
                 || restored.blockEntity() != restoredEntity || restoredVolume == null
                 || !scalarBefore.sameTransactionState(restoredVolume.transactionalSnapshot())
                 || !expectedTag.equals(restoredEntity.saveWithFullMetadata(level.registryAccess()))) {
            return false;
         }
         // Clients are sent an AIR-to-carrier update and the entity is marked changed so the
         // restored carrier is published.
         SurfaceNetCollisionCache.invalidateBatch(level, List.of(pos));
         level.sendBlockUpdated(pos, Blocks.AIR.defaultBlockState(), snapshot.getState(),
                 Block.UPDATE_CLIENTS);
         level.blockEntityChanged(pos);
         return true;
      } catch (RuntimeException rollbackFailure) {
         LOGGER.error("Could not restore exact SurfaceNet interior carrier at {}", pos, rollbackFailure);
         return false;
      }
   }

   /**
    * Default brush settings: full touched-block budget, chunks may be partly unloaded, no
    * generation fence, no tracing.
    */
   private static SurfaceExcavationService.InternalResult excavateInternal(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, Container directOutput, SurfaceExcavationService.ToolKind kind, float radius, float depth) {
      return excavateInternal(level, player, hit, tool, directOutput, kind, radius, depth, MAX_BRUSH_BLOCKS, false, 0L, 0L, 0L);
   }

   /**
    * Same defaults with diagnostic ids passed through.
    */
   private static SurfaceExcavationService.InternalResult excavateInternal(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, Container directOutput, SurfaceExcavationService.ToolKind kind, float radius, float depth, long diagnosticSession, long diagnosticCorrelation) {
      return excavateInternal(level, player, hit, tool, directOutput, kind, radius, depth, MAX_BRUSH_BLOCKS, false, 0L, diagnosticSession, diagnosticCorrelation);
   }

   /**
    * Core brush excavation. It validates inputs, builds brush bounds and a scan box, gathers
    * candidate blocks in y, z, x order with permission and budget checks, orders any
    * baseline-fenced candidate first, prepares owners for every candidate before carving any,
    * carves all, handles detached terrain and tails, commits cargo to a container or the player's
    * ledger, retires zero-mass carriers, flushes packets, and reports removed mass and changed
    * positions. Failures before carving roll back created owners.
    */
   private static SurfaceExcavationService.InternalResult excavateInternal(ServerLevel level, ServerPlayer player, SurfaceNetRaycaster.Hit hit, ItemStack tool, Container directOutput, SurfaceExcavationService.ToolKind kind, float radius, float depth, int maxTouchedBlocks, boolean requireCompleteLoaded, long expectedGeneration, long diagnosticSession, long diagnosticCorrelation) {
      // Rejects null actors and tools, invalid containers, non-finite or non-positive radius and
      // depth, and budgets outside 1 to 125.
      if (level != null && player != null && hit != null && tool != null && kind != null && validDirectOutput(directOutput) && Float.isFinite(radius) && Float.isFinite(depth) && !(radius <= 0.0F) && !(depth <= 0.0F) && maxTouchedBlocks >= 1 && maxTouchedBlocks <= MAX_BRUSH_BLOCKS) {
         if (!machineGenerationCurrent(level, expectedGeneration)) {
            return SurfaceExcavationService.InternalResult.STALE_DEFERRED.because(ExcavationDiagnosticReason.SNAPSHOT_STALE);
         }
         // Machine calls bind the actor and selected tool for the whole transaction.
         MachineAuthorityFence authority = captureMachineAuthority(level, player, tool, kind, expectedGeneration);
         if (expectedGeneration != 0L && authority == null) {
            return SurfaceExcavationService.InternalResult.PERMISSION_NONE.because(ExcavationDiagnosticReason.ACTOR_OR_TOOL_CHANGED);
         }
         SurfaceExcavationTargets.ToolFamily toolFamily = kind == SurfaceExcavationService.ToolKind.SHOVEL ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
         // The hit normal is normalised, or the hit face's axis is used when the normal is
         // unusable.
         Vec3 normal = normalizedHitNormal(hit);
         if (normal == null) {
            return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_HIT_NORMAL);
         } else {
            Vec3 hitPosition = hit.hitPos();
            if (hitPosition != null && isFinite(hitPosition)) {
               // The carve APIs take float normals, so they are narrowed once here.
               float nx = (float)normal.x;
               float ny = (float)normal.y;
               float nz = (float)normal.z;
               BrushBounds bounds = brushBounds(hitPosition, normal, radius, depth);
               if (bounds == null) {
                  return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_BRUSH_BOUNDS);
               }
               Vec3 center = bounds.center();
               double extent = bounds.extent();
               BlockPos exactHitOwner = hit.pos() == null ? null : hit.pos().immutable();
               if (exactHitOwner == null) {
                  return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_HIT_OWNER);
               }
               // The hit owner may lie at most one block outside the brush bounds.
               if (!proxyOwnerWithinBrushHalo(bounds, exactHitOwner)) {
                  return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.OWNER_OUTSIDE_BRUSH_HALO);
               }
               // When true the scan considers only the exact hit owner, and that owner is retired
               // even if the carve itself changes no density.
               boolean exactHitRemnant = false;
               // The owner is resolved only when its chunk is already loaded; otherwise remnant
               // handling stays off.
               if (exactHitOwner != null && level.getChunkSource().getChunkNow(exactHitOwner.getX() >> 4, exactHitOwner.getZ() >> 4) != null) {
                  SurfaceExcavationTargets.Resolved exactResolved = SurfaceExcavationTargets.resolve(level, exactHitOwner);
                  SculptVolumeField exactVolume = existingVolumeAt(exactResolved);
                  // Remnant retirement requires a targetable owner with an existing volume.
                  exactHitRemnant = SurfaceExcavationTargets.canTarget(exactResolved, toolFamily)
                          && permitsExactRemnantRetirement(hit.uniqueSculptOwner(), exactVolume);
               }
               // The scan box is the brush box widened to include the owner, which the halo check
               // allows to sit up to one block outside.
               CandidateScanBounds scan = candidateScanBounds(bounds, exactHitOwner);
               if (scan == null) {
                  return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_SCAN_BOUNDS);
               } else {
                  int scanMinX = scan.minX();
                  int scanMinY = scan.minY();
                  int scanMinZ = scan.minZ();
                  int scanMaxX = scan.maxX();
                  int scanMaxY = scan.maxY();
                  int scanMaxZ = scan.maxZ();
                  List<BlockPos> candidates = new ArrayList<>(16);
                  List<LocalCarveHit> candidateHits = new ArrayList<>(16);
               List<BlockState> permissionStates = new ArrayList<>(16);
               // The y, z, x loop order fixes candidate order, which in turn fixes the order of
               // preparation and carving and the reverse order of rollback.
               for(int y = scanMinY; y <= scanMaxY; ++y) {
                  for(int z = scanMinZ; z <= scanMaxZ; ++z) {
                     for(int x = scanMinX; x <= scanMaxX; ++x) {
                        boolean exactOwner = exactHitOwner != null && x == exactHitOwner.getX() && y == exactHitOwner.getY() && z == exactHitOwner.getZ();
                        // Uses extent as the sphere radius, the same value the brush box was
                        // derived from.
                        boolean intersectsBrush = sphereIntersectsBlock(center, extent, x, y, z);
                        // Positions outside the build height are skipped silently.
                        if (y >= level.getMinBuildHeight() && y < level.getMaxBuildHeight()) {
                           BlockPos pos = new BlockPos(x, y, z);
                           // With remnant handling on, every position except the exact hit owner
                           // is skipped.
                           if (!exactHitRemnant || pos.equals(exactHitOwner)) {
                              // An unloaded chunk defers the whole machine call, while the player
                              // path simply skips the position.
                              if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                                 if (requireCompleteLoaded) {
                                     return SurfaceExcavationService.InternalResult.UNLOADED_DEFERRED.because(ExcavationDiagnosticReason.REQUIRED_CHUNK_UNLOADED);
                                 }
                                 continue;
                              }
                              SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, pos);
                              if (!SurfaceExcavationTargets.canTarget(resolved, toolFamily)) {
                                 continue;
                              }

                              // Permission and fragments use the effective material rather than
                              // the carrier block, so checks see what the player is digging.
                              BlockState permissionState = resolved.effectiveState();
                              if (!SurfaceMaterialFragment.hasCanonicalBlockItem(permissionState.getBlock())) {
                                 continue;
                              }
                              SculptVolumeField existingVolume = existingVolumeAt(resolved);
                              // A block neither reached by the sphere nor the exact owner is not a
                              // candidate.
                              if (!transitionCandidatePolicy(intersectsBrush, exactOwner)) {
                                 continue;
                              }
                              // The hit is given relative to the block's origin: a hit at x 10.3
                              // gives 0.3 for block 10 and 1.3 for neighbour block 9, while the
                              // exact owner is clamped into 0 to 1.
                              LocalCarveHit carveHit = resolveCandidateCarveHit(existingVolume, exactOwner,
                                      (float) (hitPosition.x - x), (float) (hitPosition.y - y), (float) (hitPosition.z - z),
                                      nx, ny, nz, radius, depth);
                              // The exact owner of a unique baseline hit is fenced against its
                              // witness, so a physical owner that has changed since the raycast
                              // stops the whole call as stale.
                              if (carveHit != null && exactOwner && hit.uniqueBaselineOwner()) {
                                 SurfaceNetCollisionCache.BaselineWitness baselineWitness = hit.baselineWitness();
                                 if (baselineWitness == null || !baselineWitness.namesOwner(pos)
                                         || !baselineWitness.remainsPhysicalOwner(level)) {
                                    return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_WITNESS_STALE);
                                 }
                                 BaselinePhysicalFence fence = BaselinePhysicalFence.capture(
                                         resolved, existingVolume, permissionState, baselineWitness);
                                 if (fence == null) {
                                    return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_FENCE_CAPTURE_FAILED);
                                 }
                                 carveHit = carveHit.withBaselineFence(fence);
                              }
                              // Blocks the carve would not change are dropped unless they are the
                              // targeted remnant.
                              boolean changesDensity = carveHit != null;
                              boolean targetedRemnant = exactHitRemnant && exactOwner;
                              if (!changesDensity && !targetedRemnant) {
                                 continue;
                              }
                              // A remnant whose carve changes nothing still needs local
                              // coordinates; these are clamped for the exact owner.
                              if (carveHit == null) {
                                 carveHit = new LocalCarveHit(
                                         localHitCoordinate(hitPosition.x, x, exactOwner),
                                         localHitCoordinate(hitPosition.y, y, exactOwner),
                                         localHitCoordinate(hitPosition.z, z, exactOwner), null);
                              }
                              // Detached ownership of the source is rejected before the candidate cap,
                              // permission dispatch, fragment planning, or mutation.
                              if (SculptDetachedOwnershipJournal.ownsSource(level, pos)) {
                                   return SurfaceExcavationService.InternalResult.REFUSED_NONE.because(ExcavationDiagnosticReason.DETACHED_JOURNAL_OWNS_SOURCE);
                              }
                              // The budget is checked before permission: with a budget of 1, the
                              // second accepted candidate returns BUDGET_NONE and nothing has been
                              // mutated.
                              if (candidates.size() >= maxTouchedBlocks) {
                                 return SurfaceExcavationService.InternalResult.BUDGET_NONE.because(ExcavationDiagnosticReason.TOUCHED_BLOCK_BUDGET);
                              }
                              // Permission can execute third-party logic; run it while nothing has
                              // been mutated yet.
                              if (!requireCompleteLoaded && !mayExcavate(level, player, pos, permissionState, tool)) {
                                 return SurfaceExcavationService.InternalResult.PERMISSION_NONE.because(ExcavationDiagnosticReason.PERMISSION_DENIED);
                              }
                              candidates.add(pos);
                              candidateHits.add(carveHit);
                              // The machine path saves each candidate's permission state for the
                              // batch check after ordering; the player path has already checked
                              // it.
                              if (requireCompleteLoaded) permissionStates.add(permissionState);
                           }
                        }
                     }
                  }
               }

               // With no candidates the world allows nothing at this brush, which is an
               // authoritative no-change.
               if (candidates.isEmpty()) {
                   return SurfaceExcavationService.InternalResult.AUTHORITATIVE_NONE.because(ExcavationDiagnosticReason.NO_MUTABLE_CANDIDATE);
               }
               // At most one candidate may carry a baseline fence; two or more, or a null hit,
               // stop the call as stale.
               int baselineCandidateIndex = soleBaselinePhysicalIndex(candidateHits);
               if (baselineCandidateIndex == MULTIPLE_BASELINE_PHYSICAL_CANDIDATES) {
                   return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_CANDIDATE_PROMOTION_FAILED);
               }
               // The fenced candidate is moved to the front, keeping the position, hit and
               // permission-state lists aligned.
               if (!promoteSoleBaselinePhysicalCandidate(candidates, candidateHits,
                       permissionStates, baselineCandidateIndex)) {
                   return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_CANDIDATE_PROMOTION_FAILED);
               }
               // The machine path runs its permission batch only after ordering, so the saved
               // states line up with the reordered candidates.
               if (requireCompleteLoaded) {
                  for (int i = 0; i < candidates.size(); i++) {
                     if (!mayExcavate(level, player, candidates.get(i), permissionStates.get(i), tool)) {
                          return SurfaceExcavationService.InternalResult.PERMISSION_NONE.because(ExcavationDiagnosticReason.PERMISSION_DENIED);
                     }
                  }
               }
               // Break events from the permission checks may have changed the world, so baseline
               // fences are rechecked before planning.
               if (!baselinePhysicalCandidatesRemainValid(level, candidates, candidateHits)) {
                   return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_CANDIDATES_STALE_AFTER_PERMISSION);
               }
               if (!machineAuthorityCurrent(authority)) {
                  return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
               }
               if (!machineGenerationCurrent(level, expectedGeneration)) {
                  return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
               }
               // A preview is built only for a container; it simulates every candidate's carve on
               // copies to learn the exact cargo.
               DirectHarvestPreview directPreview = directOutput == null ? null : previewDirectHarvest(level, player, tool, kind, candidates, candidateHits, hit.pos(), exactHitRemnant, nx, ny, nz, radius, depth);
               SurfaceFragmentContainerPlan.Plan directOutputPlan = null;
               if (directOutput != null) {
                  if (directPreview == null) {
                     return SurfaceExcavationService.InternalResult.REFUSED_NONE.because(ExcavationDiagnosticReason.DIRECT_PREVIEW_REFUSED);
                  }
                  // Planning runs against the previewed stacks; authority is rechecked right
                  // after, before the plan is used.
                  directOutputPlan = SurfaceFragmentContainerPlan.tryPlan(directOutput, directPreview.fragmentStacks());
                  if (!machineAuthorityCurrent(authority)) {
                     return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
                  }
                  // A container without room defers without mutating anything.
                  if (directOutputPlan == null) {
                     return SurfaceExcavationService.InternalResult.CARGO_DEFERRED.because(ExcavationDiagnosticReason.CARGO_PLAN_DEFERRED);
                  }
                  // The cargo plan is proven before block preparation; a changed world is STALE.
                  if (!directPreview.remainsValid(level)) {
                     return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
                  }
                  // A plan that no longer fits the container defers as cargo rather than as stale.
                  if (!directOutputPlan.remainsValid()) {
                     return SurfaceExcavationService.InternalResult.CARGO_DEFERRED;
                  }
                  if (!machineAuthorityCurrent(authority)) {
                     return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
                  }
               }
               if (!machineGenerationCurrent(level, expectedGeneration)) {
                  return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
               }
               // Detached terrain planning runs only for player excavations that are not remnant
               // retirements, and only when the fidelity gate allows detachment and the
               // publication queue can take another entry.
               boolean detachedPlanning = directOutput == null
                       && !exactHitRemnant
                       && SculptDetachedFidelityGate.permitsDetachment()
                       && SculptDetachedPublicationQueue.canAdmit(level);

               // 1. Prepare every owner before carving anything.
               List<Prepared> prepared = new ArrayList<>(candidates.size());
               // Prepare every owner before any carve, so a failure can undo all created carriers
               // without touching carved volume data.
               for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                  BlockPos pos = candidates.get(candidateIndex);
                  LocalCarveHit candidateHit = candidateHits.get(candidateIndex);
                  // Fences are rechecked on each pass because converting an earlier candidate may
                  // have run block or neighbour code.
                  if (!baselinePhysicalCandidatesRemainValid(level, candidates, candidateHits)) {
                      rollbackCreatedOwners(level, prepared);
                      return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_CANDIDATES_STALE_IN_PREPARE);
                  }
                  // Each container candidate must still match the state, entity and volume its
                  // preview was built from.
                  if (directOutput != null && !directPreview.remainsValid(level, pos)) {
                      rollbackCreatedOwners(level, prepared);
                      return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
                  }
                  BlockState stateBefore = level.getBlockState(pos);
                  BlockSnapshot rollbackSnapshot = null;
                  // An exact snapshot is taken for container candidates, remnant retirements and
                  // baseline-fenced candidates, since each may need an exact restore.
                  if (directOutput != null || exactHitRemnant || candidateHit.hasBaselineFence()) {
                     try {
                        rollbackSnapshot = BlockSnapshot.create(level.dimension(), level, pos, 48);
                     } catch (RuntimeException snapshotFailure) {
                        rollbackCreatedOwners(level, prepared);
                        return directOutput == null ? SurfaceExcavationService.InternalResult.REFUSED_NONE : SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
                     }
                     if (!rollbackSnapshot.getState().equals(stateBefore)) {
                        rollbackCreatedOwners(level, prepared);
                        return directOutput == null ? SurfaceExcavationService.InternalResult.STALE_NONE : SurfaceExcavationService.InternalResult.STALE_DEFERRED;
                     }
                  }
                  // Only the container path passes its snapshot, which makes getOrCreateOwner
                  // write the carrier silently into the chunk; the player path places it with
                  // level.setBlock.
                  ExcavationOwner owner = getOrCreateOwner(level, pos, stateBefore, kind, directOutput == null ? null : rollbackSnapshot);
                  if (owner == null) {
                      rollbackCreatedOwners(level, prepared);
                      return SurfaceExcavationService.InternalResult.REFUSED_NONE.because(ExcavationDiagnosticReason.OWNER_CREATION_FAILED);
                  } else {
                      if (candidateHit.hasBaselineFence()) {
                          // Re-fence the converted owner and its volume.
                          BaselinePhysicalFence convertedFence = candidateHit.baselineFence()
                                  .afterOwnerConversion(level, pos, owner);
                          if (convertedFence == null || !convertedFence.remainsValid(level, pos)) {
                              // The converted owner is added before the rollback so
                              // rollbackCreatedOwners undoes its conversion too.
                              prepared.add(new Prepared(pos, owner, candidateHit, false, null, rollbackSnapshot));
                              rollbackCreatedOwners(level, prepared);
                              return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_FENCE_LOST_AFTER_CONVERSION);
                          }
                          candidateHit = candidateHit.withBaselineFence(convertedFence);
                          candidateHits.set(candidateIndex, candidateHit);
                      }
                     // Harvestability is judged against the original material, not the carrier
                     // block.
                     boolean harvestable = canHarvestMass(tool, owner.originalState, player.isCreative());
                     // A pre-bite volume snapshot is kept only when detached planning or container
                     // rollback will need it.
                     SculptVolumeField.TransactionalSnapshot beforeBite = !detachedPlanning && directOutput == null ? null : owner.volume.transactionalSnapshot();
                     prepared.add(new Prepared(pos, owner, candidateHit, harvestable, beforeBite, rollbackSnapshot));
                  }
               }

               if (!machineGenerationCurrent(level, expectedGeneration)) {
                  rollbackCreatedOwners(level, prepared);
                  return SurfaceExcavationService.InternalResult.STALE_DEFERRED;
               }
               if (!machineAuthorityCurrent(authority)) {
                  rollbackCreatedOwners(level, prepared);
                  return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
               }
               // Every container candidate's volume must still match its pre-bite snapshot before
               // cargo is relied on.
               if (directOutput != null && !preparedRemainUnchanged(level, prepared)) {
                  rollbackCreatedOwners(level, prepared);
                  return SurfaceExcavationService.InternalResult.STALE_DEFERRED.because(ExcavationDiagnosticReason.PREPARED_CHANGED_BEFORE_CARGO);
               }
               // Preparation can execute mod code; recheck the baseline fence before any bite.
               if (!baselinePhysicalPreparedRemainValid(level, prepared)) {
                   rollbackCreatedOwners(level, prepared);
                   return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_PREPARED_STALE_BEFORE_CARVE);
               }

               // The player path reserves ledger mass for the worst case before carving; the
               // container path reserves nothing.
               HarvestReservation harvestReservation = directOutput == null ? reserveMaximumHarvestMass(player, prepared) : null;
               // Without a container, the whole harvest upper bound is reserved before any block is carved.
               if (directOutput == null && !player.isCreative() && hasHarvestableCandidate(prepared) && harvestReservation == null) {
                  rollbackCreatedOwners(level, prepared);
                  return SurfaceExcavationService.InternalResult.REFUSED_NONE.because(ExcavationDiagnosticReason.HARVEST_RESERVATION_REFUSED);
               }

               // 2. Apply all carves and persist exactly once per touched block entity.
               Map<Long, Touched> touched = new LinkedHashMap<>(candidates.size() * 2);
               List<SculptVolumeBatchPacket.Entry> pickaxeVolumeUpdates = new ArrayList<>(candidates.size());
               List<SculptVolumeBatchPacket.Entry> shovelVolumeUpdates = new ArrayList<>(candidates.size());
               List<BlockPos> changedPositions = new ArrayList<>(candidates.size());
               // Full fragment counts and partial mass are tracked per original material state.
               Map<BlockState, Integer> fragmentCounts = new LinkedHashMap<>();
               Map<BlockState, Integer> partialMass = new LinkedHashMap<>();
               List<Carved> carved = new ArrayList<>(candidates.size());
               List<DirectRemoval> directRemovals = directOutput == null ? List.of() : new ArrayList<>(candidates.size());
               List<DirectRemoval> playerRemnantRemovals = exactHitRemnant && directOutput == null ? new ArrayList<>(1) : List.of();
               // Player-facing tails retire only after their fragment ownership is committed.
               List<SurfaceZeroCarrierRetirement.Fence> postCommitRetirements = directOutput == null ? new ArrayList<>(candidates.size()) : List.of();
               List<SculptDetachedTerrainService.ChangedCarrier> detachedChanged = detachedPlanning
                       ? new ArrayList<>(candidates.size()) : List.of();
               int totalRemoved = 0;
               boolean anyChanged = false;
               BlockPos recoveredRemnant = null;
               int recoveredRemnantMass = 0;

               if (!baselinePhysicalPreparedRemainValid(level, prepared)) {
                   cancelHarvestReservation(player, harvestReservation);
                   rollbackCreatedOwners(level, prepared);
                   return SurfaceExcavationService.InternalResult.STALE_NONE.because(ExcavationDiagnosticReason.BASELINE_PREPARED_STALE_AT_FINAL_FENCE);
               }
               // Carve pass: each prepared owner is carved at its local hit with the brush normal,
               // radius and depth.
               for(SurfaceExcavationService.Prepared candidate : prepared) {
                  BlockPos pos = candidate.pos();
                  ExcavationOwner owner = candidate.owner();
                   boolean targetedRemnant = exactHitRemnant && pos.equals(hit.pos());
                  LocalCarveHit carveHit = candidate.carveHit();
                  SculptVolumeField.Change change = owner.carve(carveHit.x(), carveHit.y(), carveHit.z(), nx, ny, nz, radius, depth);
                  // A targeted remnant whose carve changed nothing is still retired through the
                  // tail path.
                  boolean stateOnlyRemnantRemoval = !change.changed() && targetedRemnant;
                  if (!change.changed() && !stateOnlyRemnantRemoval) {
                     // An unchanged carrier created by this call is reverted: exactly from its
                     // staged snapshot on the container path, otherwise by setting the original
                     // state with UPDATE_ALL.
                     if (owner.created) {
                         if (directOutput != null && candidate.rollbackSnapshot() != null) {
                            // Restore the exact staged pre-image of an unchanged created carrier.
                            if (!restorePreparedSnapshot(level, candidate, false)) {
                                throw new IllegalStateException("Could not restore unchanged unpublished machine carrier");
                            }
                         } else {
                            level.setBlock(pos, owner.originalState(), Block.UPDATE_ALL);
                         }
                     }
                  } else {
                  anyChanged = true;
                  changedPositions.add(pos);
                  if (change.changed()) {
                     totalRemoved += change.removedMassUnits();
                     // creditHarvestMass turns removed units into whole fragments, and the
                     // leftover stays in the volume's remainder until drained.
                     int fragments = candidate.harvestable() ? owner.volume().creditHarvestMass(change.removedMassUnits()) : 0;
                     if (fragments > 0) {
                        fragmentCounts.merge(owner.originalState(), fragments, Integer::sum);
                     }
                  } else {
                     // State-only removal of the targeted remnant.
                     recoveredRemnant = pos.immutable();
                     recoveredRemnantMass = owner.volume().remainingMassUnits();
                  }
                  // The Carved record keeps whether solid is still visible after the carve, which
                  // the tail decision needs.
                  carved.add(new Carved(candidate, change, owner.volume().hasVisibleSolid(), targetedRemnant));
                  // Only carriers whose density changed are offered to detached terrain planning,
                  // with their pre-bite snapshots.
                  if (detachedPlanning && change.changed()) {
                      detachedChanged.add(new SculptDetachedTerrainService.ChangedCarrier(
                              pos, owner.blockEntity,
                              owner.blockEntity instanceof SculptVolumeOwner volumeOwner ? volumeOwner : null,
                              owner.originalState(), owner.volumeKind(),
                              candidate.beforeBite(), change));
                  }
                  }
               }

               // Nothing changed anywhere: container carriers are restored, the reservation is
               // released, and the call is an authoritative no-change.
               if (!anyChanged) {
                  if (directOutput != null) {
                      rollbackDirectBite(level, prepared);
                  }
                  cancelHarvestReservation(player, harvestReservation);
                   return SurfaceExcavationService.InternalResult.AUTHORITATIVE_NONE.because(ExcavationDiagnosticReason.CARVE_PRODUCED_NO_CHANGE);
               }

               // Split detached terrain, then retire only carriers whose mass became exactly zero.
               SculptDetachedTerrainService.Result detached = detachedPlanning
                       ? SculptDetachedTerrainService.detachAfterBite(level, detachedChanged,
                       normal.scale(0.018).add(0.0, 0.012, 0.0), access -> {
                           SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(
                                   level, access.pos());
                           return resolved != null && resolved.blockEntity() == access.blockEntity()
                                   && resolved.volumeOwner() == access.owner()
                                   && SurfaceExcavationTargets.canTarget(resolved, toolFamily)
                                   && SurfaceMaterialFragment.hasCanonicalBlockItem(
                                   resolved.effectiveState().getBlock())
                                   && mayExcavate(level, player, access.pos(), resolved.effectiveState(), tool);
                       }) : SculptDetachedTerrainService.Result.NONE;
               // Affected carriers are indexed by packed position for lookup in the tail pass.
               Map<Long, SculptDetachedTerrainService.AffectedCarrier> detachedByPosition = new LinkedHashMap<>();
               if (detached.committed()) {
                   for (SculptDetachedTerrainService.AffectedCarrier affected : detached.affectedCarriers()) {
                       detachedByPosition.put(affected.pos().asLong(), affected);
                   }
               }
               // Tail pass: decides for each carved carrier whether to keep it, retire it as fully
               // extracted, or remove its tail.
               for (SurfaceExcavationService.Carved carvedOwner : carved) {
                   SurfaceExcavationService.Prepared candidate = carvedOwner.prepared();
                   BlockPos pos = candidate.pos();
                   ExcavationOwner owner = candidate.owner();
                   // A carrier replaced since carving is skipped, since its entity no longer
                   // belongs to this transaction.
                   if (level.getBlockEntity(pos) != owner.blockEntity) {
                       continue;
                   }
                   SculptDetachedTerrainService.AffectedCarrier detachedCarrier = detachedByPosition.get(pos.asLong());
                   // A carrier fully extracted by detachment has its harvest remainder drained, a
                   // removal packet queued, and its retirement fenced until after the fragment
                   // commit.
                   if (detachedCarrier != null && detachedCarrier.fullyExtracted()) {
                        SculptVolumeBatchPacket.Entry removal = owner.removalEntryForBatch();
                        int remainder = owner.volume().drainHarvestRemainderUnits();
                        if (candidate.harvestable() && remainder > 0) {
                            partialMass.merge(owner.originalState(), remainder, Integer::sum);
                        }
                        SurfaceZeroCarrierRetirement.Fence retirement = SurfaceZeroCarrierRetirement.capture(
                                level, pos, level.getBlockState(pos), owner.blockEntity, owner.volumeKind(),
                                diagnosticSession, diagnosticCorrelation);
                        if (removal == null || retirement == null) {
                            throw new IllegalStateException(
                                    "Fully extracted carrier lost its zero-ownership retirement fence");
                        }
                        // Deletion is delayed until the fragment transaction has committed.
                        appendVolumeUpdate(owner.volumeKind(), removal,
                                pickaxeVolumeUpdates, shovelVolumeUpdates);
                        postCommitRetirements.add(retirement);
                        continue;
                    }
                   // A tail is retired for a targeted remnant, or when solid was invisible before
                   // the bite and is still invisible after it.
                   if (shouldRetireTail(carvedOwner.targetedRemnant(), owner.volume().hasVisibleSolid(), carvedOwner.visibleAfterBite())) {
                       // removeAll takes the rest of the volume, and its mass is credited as
                       // fragments just like the carve.
                       SculptVolumeField.Change tail = owner.volume.removeAll(true);
                       if (tail.changed()) {
                           totalRemoved += tail.removedMassUnits();
                           int tailFragments = candidate.harvestable() ? owner.volume().creditHarvestMass(tail.removedMassUnits()) : 0;
                           if (tailFragments > 0) fragmentCounts.merge(owner.originalState(), tailFragments, Integer::sum);
                       }
                       if (candidate.harvestable()) {
                           int remainder = owner.volume().drainHarvestRemainderUnits();
                           if (remainder > 0) partialMass.merge(owner.originalState(), remainder, Integer::sum);
                       } else {
                           owner.volume().drainHarvestRemainderUnits();
                       }
                       SculptVolumeBatchPacket.Entry removal = owner.removalEntryForBatch();
                       // Container tails are removed only after the cargo commits, so for now they
                       // stay in touched.
                       if (directOutput != null) {
                           // Direct-storage tails turn to AIR only once the cargo commits.
                           directRemovals.add(new DirectRemoval(pos, candidate, owner, level.getBlockState(pos), removal));
                           touched.put(pos.asLong(), new Touched(pos, owner.blockEntity));
                       } else if (carvedOwner.targetedRemnant()) {
                           DirectRemoval staged = new DirectRemoval(pos, candidate, owner, level.getBlockState(pos), removal);
                           if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, 1)) {
                               rollbackDirectBite(level, prepared);
                               cancelHarvestReservation(player, harvestReservation);
                               return SurfaceExcavationService.InternalResult.BUDGET_NONE.because(ExcavationDiagnosticReason.PUBLICATION_BUDGET);
                           }
                           // Stage AIR at the remnant before its ownership is committed.
                           if (!stagePreparedAir(level, candidate)) {
                               rollbackDirectBite(level, prepared);
                               cancelHarvestReservation(player, harvestReservation);
                               return SurfaceExcavationService.InternalResult.STALE_NONE;
                           }
                           playerRemnantRemovals.add(staged);
                       } else {
                           SurfaceZeroCarrierRetirement.Fence retirement = SurfaceZeroCarrierRetirement.capture(
                                   level, pos, level.getBlockState(pos), owner.blockEntity, owner.volumeKind(),
                                   diagnosticSession, diagnosticCorrelation);
                           if (removal == null || retirement == null) {
                               throw new IllegalStateException("Ordinary tail lost its zero-ownership retirement fence");
                           }
                           postCommitRetirements.add(retirement);
                           touched.put(pos.asLong(), new Touched(pos, owner.blockEntity));
                       }
                       continue;
                   }
                   // Carriers that survive the bite are flushed after commit.
                   touched.put(pos.asLong(), new Touched(pos, owner.blockEntity));
               }
               // Carriers changed only by detachment are added to changed positions and then
               // retired, kept, or left for flushing.
               if (detached.committed()) {
                   for (SculptDetachedTerrainService.AffectedCarrier affected : detached.affectedCarriers()) {
                       if (affected.changedByBite()) continue;
                       BlockPos pos = affected.pos();
                       if (!changedPositions.contains(pos)) changedPositions.add(pos);
                       if (level.getBlockEntity(pos) == affected.blockEntity()) {
                           if (affected.fullyExtracted()) {
                                // A fully extracted carrier still holding harvest remainder is
                                // kept as touched, so no owed mass is deleted with it.
                                if (affected.owner().getSculptVolume().transactionalSnapshot()
                                        .harvestRemainderUnits() != 0) {
                                    touched.put(pos.asLong(), new Touched(pos, affected.blockEntity()));
                                    continue;
                                }
                               SculptVolumeBatchPacket.Entry removal = removalEntryForBatch(affected.blockEntity());
                               SurfaceZeroCarrierRetirement.Fence retirement =
                                       SurfaceZeroCarrierRetirement.capture(level, pos, level.getBlockState(pos),
                                               affected.blockEntity(), affected.volumeKind(), diagnosticSession,
                                               diagnosticCorrelation);
                               if (removal == null || retirement == null) {
                                    throw new IllegalStateException("Detached carrier lost its zero-ownership retirement fence");
                               }
                               appendVolumeUpdate(affected.volumeKind(), removal,
                                       pickaxeVolumeUpdates, shovelVolumeUpdates);
                               // Retired only after the whole transaction commits.
                               postCommitRetirements.add(retirement);
                           } else {
                               touched.put(pos.asLong(), new Touched(pos, affected.blockEntity()));
                           }
                       }
                   }
               }
               // Whole fragments hidden in partial mass are moved into the full counts; the
               // partial map keeps its totals, and later code reads only the remainder modulo the
               // fragment size.
               normalizePartialMass(fragmentCounts, partialMass);

               boolean pendingDelivery = false;
               PendingFragmentDeliveryLedger committedLedger = null;
               if (directOutput != null) {
                  final boolean[] authorityLost = new boolean[1];
                  // The produced stacks must match the previewed cargo exactly.
                  if (!directPreview.matchesProduction(fragmentCounts, partialMass, totalRemoved, changedPositions.size())) {
                      rollbackDirectBite(level, prepared);
                      return SurfaceExcavationService.InternalResult.STALE_DEFERRED.because(ExcavationDiagnosticReason.POSTCONDITION_STALE);
                  }
                  if (!directOutputPlan.remainsValid()) {
                      rollbackDirectBite(level, prepared);
                      return SurfaceExcavationService.InternalResult.CARGO_DEFERRED.because(ExcavationDiagnosticReason.CARGO_PLAN_DEFERRED);
                  }
                  // Neighbour-queue capacity for every pending container removal is checked before
                  // anything is published.
                  if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, directRemovals.size())) {
                      rollbackDirectBite(level, prepared);
                      return SurfaceExcavationService.InternalResult.BUDGET_DEFERRED.because(ExcavationDiagnosticReason.PUBLICATION_BUDGET);
                  }
                  final SurfaceFragmentContainerPlan.Plan committedDirectPlan = directOutputPlan;
                  SurfaceInteriorRetirementPolicy.DetailedOutcome directOutcome = SurfaceInteriorRetirementPolicy.executeDetailed(new SurfaceInteriorRetirementPolicy.Operations() {
                     @Override
                     public boolean stageAir() {
                        if (!machineAuthorityCurrent(authority)) {
                           authorityLost[0] = true;
                           return false;
                        }
                        // Stages every container tail to AIR and confirms all of them hold AIR
                        // afterwards.
                        return stageDirectRemovals(level, directRemovals);
                     }

                     @Override
                     public boolean airPostcondition() {
                        boolean currentAuthority = machineAuthorityCurrent(authority);
                        if (!currentAuthority) authorityLost[0] = true;
                        return currentAuthority
                                && allRemovalPostconditionsHold(level, directRemovals)
                                && machineGenerationCurrent(level, expectedGeneration);
                     }

                     @Override public boolean commitCargo() {
                        return committedDirectPlan.commit();
                     }

                     @Override public boolean rollbackCommittedCargo() {
                        return committedDirectPlan.rollbackCommitted();
                     }

                     @Override
                     public boolean restoreCarrier() {
                        // Rolls back the entire bite; rollbackDirectBite throws on any failure, so
                        // reaching the return means success.
                        rollbackDirectBite(level, prepared);
                        return true;
                     }

                     @Override
                     public void publishAir() {
                        // Each staged removal is published to clients and queued for neighbour
                        // updates.
                        for (DirectRemoval removal : directRemovals) {
                           publishCommittedAir(level, removal);
                        }
                     }
                  });
                  if (directOutcome != SurfaceInteriorRetirementPolicy.DetailedOutcome.CHANGED) {
                     if (authorityLost[0]) return SurfaceExcavationService.InternalResult.PERMISSION_NONE;
                     return retirementFailure(directOutcome);
                  }
                  // Published removals leave touched so they are not flushed, and their removal
                  // packets are queued.
                  for (DirectRemoval directRemoval : directRemovals) {
                     touched.remove(directRemoval.pos.asLong());
                     if (directRemoval.removal != null) {
                        appendVolumeUpdate(directRemoval.owner.volumeKind(), directRemoval.removal,
                                pickaxeVolumeUpdates, shovelVolumeUpdates);
                     }
                  }
               } else {
                  // The ledger is kept so that an emptied ledger can be detached from the player
                  // after delivery.
                  committedLedger = harvestReservation == null ? null : harvestReservation.ledger;
                  // Any staged remnant must still be AIR with no entity before its ownership is
                  // committed.
                  if (!allRemovalPostconditionsHold(level, playerRemnantRemovals)) {
                     rollbackDirectBite(level, prepared);
                     cancelHarvestReservation(player, harvestReservation);
                     return SurfaceExcavationService.InternalResult.STALE_NONE;
                  }
                  // The actual produced mass per material id must be covered by the earlier
                  // reservation.
                  Map<ResourceLocation, Long> playerActualMass = producedMass(fragmentCounts, partialMass);
                  if (!playerRemnantRemovals.isEmpty()) {
                     final HarvestReservation committedReservation = harvestReservation;
                     // The remnant's AIR is already staged, so the stage and postcondition
                     // callbacks only confirm it, and the cargo callbacks commit or roll back
                     // ledger ownership.
                     SurfaceInteriorRetirementPolicy.Outcome playerOutcome = SurfaceInteriorRetirementPolicy.execute(new SurfaceInteriorRetirementPolicy.Operations() {
                        @Override public boolean stageAir() {
                           return allRemovalPostconditionsHold(level, playerRemnantRemovals);
                        }
                        @Override public boolean airPostcondition() {
                           return allRemovalPostconditionsHold(level, playerRemnantRemovals);
                        }
                        @Override public boolean commitCargo() {
                           return commitReservedFragmentOwnership(playerActualMass, committedReservation);
                        }
                        @Override public boolean rollbackCommittedCargo() {
                           return rollbackCommittedFragmentOwnership(committedReservation);
                        }
                        @Override public boolean restoreCarrier() {
                           rollbackDirectBite(level, prepared);
                           return true;
                        }
                        @Override public void publishAir() {
                           for (DirectRemoval removal : playerRemnantRemovals) publishCommittedAir(level, removal);
                        }
                     });
                     if (playerOutcome != SurfaceInteriorRetirementPolicy.Outcome.CHANGED) {
                        // A failed remnant transaction releases any still-active reservation and
                        // reports a refusal.
                        if (harvestReservation != null && harvestReservation.reservation.isActive()) cancelHarvestReservation(player, harvestReservation);
                        return SurfaceExcavationService.InternalResult.REFUSED_NONE;
                     }
                     pendingDelivery = !playerActualMass.isEmpty();
                  } else {
                     try {
                        // Without a remnant the ledger commit runs directly; a failure restores
                        // the bite, releases the reservation and rethrows.
                        pendingDelivery = commitReservedFragments(fragmentCounts, partialMass, harvestReservation);
                     } catch (RuntimeException ledgerFailure) {
                        rollbackDirectBite(level, prepared);
                        if (harvestReservation != null && harvestReservation.reservation.isActive()) cancelHarvestReservation(player, harvestReservation);
                        throw ledgerFailure;
                     }
                  }
                  // Committed remnant removals send their removal packets.
                  for (DirectRemoval playerRemoval : playerRemnantRemovals) {
                     if (playerRemoval.removal != null) {
                        appendVolumeUpdate(playerRemoval.owner.volumeKind(), playerRemoval.removal, pickaxeVolumeUpdates, shovelVolumeUpdates);
                     }
                  }
               }
               // Cargo ownership is now committed; zero-mass carriers can retire.
               for (SurfaceZeroCarrierRetirement.Fence retirement : postCommitRetirements) {
                   SurfaceZeroCarrierRetirement.Outcome retirementOutcome =
                           SurfaceZeroCarrierRetirement.retireAfterOwnershipCommit(level, retirement);
                   if (retirementOutcome == SurfaceZeroCarrierRetirement.Outcome.AIR) {
                       touched.remove(retirement.pos().asLong());
                   }
               }
               // Each surviving carrier still owned by this transaction emits one volume update
               // without invalidating collision, since invalidation runs once for the whole batch
               // below.
               for (Touched entry : touched.values()) {
                   if (level.getBlockEntity(entry.pos) != entry.blockEntity) continue;
                   SculptVolumeBatchPacket.Entry volumeUpdate = null;
                   if (entry.blockEntity instanceof SculptedBlockEntity sculpted) {
                       volumeUpdate = sculpted.flushSculptUpdateForBatchWithoutCollisionInvalidation();
                   } else if (entry.blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                       volumeUpdate = shovel.flushSculptUpdateForBatchWithoutCollisionInvalidation();
                   }
                   if (volumeUpdate != null) {
                       // Pickaxe carriers use kind 0 and shovel carriers kind 1, matching the two
                       // packet lists.
                       byte volumeKind = entry.blockEntity instanceof SculptedBlockEntity ? (byte) 0 : (byte) 1;
                       appendVolumeUpdate(volumeKind, volumeUpdate, pickaxeVolumeUpdates, shovelVolumeUpdates);
                   }
               }

               SurfaceNetCollisionCache.invalidateBatch(level, changedPositions);
               SculptDetachedTerrainService.wakeNearby(level, changedPositions);
               // A committed detachment publishes through its queue together with the volume
               // updates; otherwise the updates are sent directly.
               if (detached.committed()) {
                   SculptDetachedPublicationQueue.publishOrQueue(level,
                           pickaxeVolumeUpdates, shovelVolumeUpdates, detached,
                           diagnosticSession, diagnosticCorrelation);
               } else {
                    sendVolumeUpdates(level, pickaxeVolumeUpdates, shovelVolumeUpdates,
                            diagnosticSession, diagnosticCorrelation);
               }
               // Newly committed mass is delivered to the player before the ledger is compacted.
               if (pendingDelivery) PendingFragmentDeliveryService.deliverThenCompact(player);
               if (committedLedger != null) cleanupEmptyLedger(player, committedLedger);
               if (recoveredRemnant != null) {
                  LOGGER.debug("Recovered targeted SurfaceNet remnant tool={} output={} pos={} massUnits={}",
                          kind, directOutput == null ? "player" : "container", recoveredRemnant, recoveredRemnantMass);
               }
               // Touched blocks are counted as changed positions, which include carriers altered
               // only by detachment.
               return SurfaceExcavationService.InternalResult.changed(totalRemoved, changedPositions.size());
               }
            } else {
               return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_HIT_POSITION);
            }
         }
      } else {
         return SurfaceExcavationService.InternalResult.REFUSED.because(ExcavationDiagnosticReason.INVALID_INPUT);
      }
   }

   /**
    * Simulates every candidate's carve on a copy of its volume to find the exact container cargo,
    * without touching the world. A candidate that would not change and is not the targeted
    * remnant, an unusable material, or an inactive volume makes the whole preview null. Sums use
    * addExact, so an overflow throws rather than wrapping.
    */
   private static SurfaceExcavationService.DirectHarvestPreview previewDirectHarvest(ServerLevel level, ServerPlayer player, ItemStack tool, SurfaceExcavationService.ToolKind kind, List<BlockPos> candidates, List<LocalCarveHit> candidateHits, BlockPos hitOwner, boolean exactHitRemnant, float nx, float ny, float nz, float radius, float depth) {
      if (candidateHits == null || candidateHits.size() != candidates.size()) {
         return null;
      }
      List<SurfaceExcavationService.DirectFence> fences = new ArrayList<>(candidates.size());
      Map<BlockState, Integer> fragmentCounts = new LinkedHashMap<>();
      Map<BlockState, Integer> partialMass = new LinkedHashMap<>();
      int totalRemoved = 0;
      int changed = 0;
      for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
         BlockPos pos = candidates.get(candidateIndex);
         BlockState stateBefore = level.getBlockState(pos);
         BlockEntity blockEntityBefore = level.getBlockEntity(pos);
         SculptVolumeField liveVolume = null;
         BlockState originalState = stateBefore;
         // Reusable carriers of either type provide their live volume and original material; a
         // block without one is simulated on a fresh field with its own state as material.
         if (blockEntityBefore instanceof SculptedBlockEntity sculpted && SurfaceExcavationService.canReuseExistingCarrier(kind, SurfaceExcavationService.ToolKind.PICKAXE, false, sculpted.getOriginalState() != null)) {
            liveVolume = sculpted.getSculptVolume();
            originalState = sculpted.getOriginalState();
         } else if (blockEntityBefore instanceof ShovelSculptedBlockEntity shovel && SurfaceExcavationService.canReuseExistingCarrier(kind, SurfaceExcavationService.ToolKind.SHOVEL, shovel.isSnowOverlay(), shovel.getOriginalState() != null)) {
            liveVolume = shovel.getSculptVolume();
            originalState = shovel.getOriginalState();
         }
         if (originalState == null || !SurfaceMaterialFragment.hasCanonicalBlockItem(originalState.getBlock())) {
            return null;
         }
         if (liveVolume != null && !liveVolume.isActive()) {
            return null;
         }
         SculptVolumeField.TransactionalSnapshot liveSnapshot = liveVolume == null ? null : liveVolume.transactionalSnapshot();
         SculptVolumeField preview = new SculptVolumeField();
         // The copy starts from the live transaction state so the simulation matches the real
         // carve.
         if (liveSnapshot != null && !preview.restoreTransactional(liveSnapshot, preview.revision())) {
            return null;
         }
         boolean exactOwner = pos.equals(hitOwner);
         LocalCarveHit carveHit = candidateHits.get(candidateIndex);
         // Carved with the same inputs as the real carve, including the final true flag passed to
         // carveVolume.
         SculptVolumeField.Change change = preview.carve(carveHit.x(), carveHit.y(), carveHit.z(), nx, ny, nz, radius, depth, true);
         boolean targetedRemnant = exactHitRemnant && exactOwner;
         if (!change.changed() && !targetedRemnant) {
            return null;
         }
         changed++;
         boolean harvestable = canHarvestMass(tool, originalState, player.isCreative());
         if (change.changed()) {
            totalRemoved = Math.addExact(totalRemoved, change.removedMassUnits());
            if (harvestable) {
               int fragments = preview.creditHarvestMass(change.removedMassUnits());
               if (fragments > 0) fragmentCounts.merge(originalState, fragments, Math::addExact);
            }
         }
         // The preview checks visibility after its simulated carve for both arguments; the tail
         // logic then mirrors the real tail pass.
         if (shouldRetireTail(targetedRemnant, preview.hasVisibleSolid(), preview.hasVisibleSolid())) {
            SculptVolumeField.Change tail = preview.removeAll(true);
            if (tail.changed()) {
               totalRemoved = Math.addExact(totalRemoved, tail.removedMassUnits());
               if (harvestable) {
                  int fragments = preview.creditHarvestMass(tail.removedMassUnits());
                  if (fragments > 0) fragmentCounts.merge(originalState, fragments, Math::addExact);
               }
            }
            int remainder = preview.drainHarvestRemainderUnits();
            if (harvestable && remainder > 0) partialMass.merge(originalState, remainder, Math::addExact);
         }
         // Each fence records the pre-bite state, entity, volume and snapshot, which later checks
         // compare against the world.
         fences.add(new DirectFence(pos, stateBefore, blockEntityBefore, liveVolume, liveSnapshot));
      }
      normalizePartialMass(fragmentCounts, partialMass);
      List<ItemStack> stacks = fragmentStacks(fragmentCounts, partialMass);
      if (stacks == null) return null;
      return new DirectHarvestPreview(fences, stacks, producedMass(fragmentCounts, partialMass), totalRemoved, changed);
   }

   /**
    * Clears a copy restored from the snapshot, so previews never alter the live volume.
    */
   private static SurfaceExcavationService.InteriorClearPreview previewInteriorClear(SculptVolumeField.TransactionalSnapshot snapshot, BlockState material, boolean harvestable) {
      if (snapshot == null || !snapshot.active() || material == null || material.isAir()) return null;
      SculptVolumeField preview = new SculptVolumeField();
      if (!preview.restoreTransactional(snapshot, preview.revision())) return null;
      return applyInteriorClear(preview, material, harvestable);
   }

   /**
    * Removes all structural mass from the field and turns it into fragment stacks. Example:
    * structural mass 20 with a prior remainder of 5 gives exact ownership 25; if harvestable, the
    * produced cargo mass must also be 25, so the check passes only when crediting and draining
    * account for the prior remainder. If not harvestable the cargo must be empty.
    */
   private static SurfaceExcavationService.InteriorClearPreview applyInteriorClear(SculptVolumeField field, BlockState material, boolean harvestable) {
      if (field == null || !field.isActive() || material == null || material.isAir()) return null;
      int structuralMass = field.remainingMassUnits();
      int priorRemainder = field.transactionalSnapshot().harvestRemainderUnits();
      SculptVolumeField.Change removed = field.removeAll(true);
      // removeAll must take exactly the structural mass and leave nothing behind, or the clear is
      // refused.
      if (removed.removedMassUnits() != structuralMass || field.remainingMassUnits() != 0) {
         return null;
      }
      Map<BlockState, Integer> fragments = new LinkedHashMap<>();
      Map<BlockState, Integer> partial = new LinkedHashMap<>();
      if (harvestable) {
         int full = field.creditHarvestMass(removed.removedMassUnits());
         if (full > 0) fragments.put(material, full);
         int remainder = field.drainHarvestRemainderUnits();
         if (remainder > 0) partial.put(material, remainder);
      } else {
         field.drainHarvestRemainderUnits();
      }
      normalizePartialMass(fragments, partial);
      List<ItemStack> stacks = fragmentStacks(fragments, partial);
      if (stacks == null) return null;
      final int exactOwnership;
      try {
         // addExact turns an overflow into a refusal instead of a wrapped value.
         exactOwnership = Math.addExact(structuralMass, priorRemainder);
      } catch (ArithmeticException overflow) {
         return null;
      }
      // Ownership may not exceed one block's mass.
      if (exactOwnership < 0 || exactOwnership > SculptVolumeField.MASS_UNITS_PER_BLOCK) {
         return null;
      }
      Map<ResourceLocation, Long> produced = producedMass(fragments, partial);
      long cargoMass = produced.values().stream().mapToLong(Long::longValue).sum();
      if (harvestable ? cargoMass != exactOwnership : cargoMass != 0L) {
         return null;
      }
      return new InteriorClearPreview(stacks, exactOwnership);
   }

   /**
    * Builds fragment stacks of at most 64 per material, so 130 full fragments give 64, 64 and 2.
    * Each material's partial mass adds one stack of count 1 holding the remainder modulo the
    * fragment size. A negative count or a stack that cannot be created gives null, and the list is
    * returned unmodifiable.
    */
   private static List<ItemStack> fragmentStacks(Map<BlockState, Integer> fullFragments, Map<BlockState, Integer> partialMass) {
      List<ItemStack> stacks = new ArrayList<>(fullFragments.size() + partialMass.size());
      for (Map.Entry<BlockState, Integer> entry : fullFragments.entrySet()) {
         int remaining = entry.getValue();
         if (remaining < 0) return null;
         while (remaining > 0) {
            int count = Math.min(64, remaining);
            ItemStack stack = SurfaceMaterialFragment.create(entry.getKey(), count, 0);
            if (stack.isEmpty()) return null;
            stacks.add(stack);
            remaining -= count;
         }
      }
      for (Map.Entry<BlockState, Integer> entry : partialMass.entrySet()) {
         int remainder = entry.getValue() % SculptVolumeField.FRAGMENT_MASS_UNITS;
         if (remainder <= 0) continue;
         ItemStack stack = SurfaceMaterialFragment.create(entry.getKey(), 1, remainder);
         if (stack.isEmpty()) return null;
         stacks.add(stack);
      }
      return List.copyOf(stacks);
   }

   /**
    * A null container is valid because it means player delivery; any other must report a size of 1
    * to 4096 slots and a positive stack limit without throwing.
    */
   private static boolean validDirectOutput(Container directOutput) {
      if (directOutput == null) return true;
      // Containers with malformed sizes or slot limits are invalid inputs.
      try {
         return directOutput.getContainerSize() > 0
                 && directOutput.getContainerSize() <= 4096
                 && directOutput.getMaxStackSize() > 0;
      } catch (RuntimeException invalidContainer) {
         return false;
      }
   }

   /**
    * Undoes the bite in reverse candidate order: snapshotted carriers are restored exactly,
    * carriers created without a snapshot are reset to their original state, and reused carriers
    * get their pre-bite volume back. Snapshot or volume restore failures throw.
    */
   private static void rollbackDirectBite(ServerLevel level, List<Prepared> prepared) {
      for (int i = prepared.size() - 1; i >= 0; i--) {
         Prepared candidate = prepared.get(i);
         ExcavationOwner owner = candidate.owner();
         if (candidate.rollbackSnapshot() != null) {
            // Restore the exact staged pre-image.
            if (!restorePreparedSnapshot(level, candidate, true)) {
               throw new IllegalStateException("Could not restore exact direct/remnant carrier pre-image");
            }
         } else if (owner.created) {
            if (level.getBlockEntity(candidate.pos()) == owner.blockEntity) {
               level.setBlock(candidate.pos(), owner.originalState, Block.UPDATE_ALL);
            }
         } else if (candidate.beforeBite() != null && level.getBlockEntity(candidate.pos()) == owner.blockEntity) {
            if (!owner.volume.restoreTransactional(candidate.beforeBite(), owner.volume.revision())) {
               throw new IllegalStateException("Could not roll back an unpublished direct-container excavation");
            } else {
               owner.blockEntity.setChanged();
            }
         }
      }
   }

   /**
    * Stages each removal in order and stops at the first failure, leaving restoreCarrier to undo
    * the partial staging.
    */
   private static boolean stageDirectRemovals(ServerLevel level, List<DirectRemoval> removals) {
      for (DirectRemoval removal : removals) {
         SurfaceExcavationService.Prepared prepared = removal.prepared();
         if (prepared == null || !stagePreparedAir(level, prepared)) return false;
      }
      return allRemovalPostconditionsHold(level, removals);
   }

   /**
    * Writes AIR straight into the chunk for one prepared carrier and confirms the write displaced
    * the live state and left AIR with no entity.
    */
   private static boolean stagePreparedAir(ServerLevel level, Prepared prepared) {
      // Only a carrier with a rollback snapshot that still owns its position is staged to AIR.
      if (prepared == null || prepared.rollbackSnapshot() == null || level.getBlockEntity(prepared.pos()) != prepared.owner().blockEntity) {
         return false;
      }
      LevelChunk chunk = level.getChunkSource().getChunkNow(prepared.pos().getX() >> 4, prepared.pos().getZ() >> 4);
      if (chunk == null) return false;
      BlockState live = level.getBlockState(prepared.pos());
      if (live.isAir()) return false;
      BlockState displaced = chunk.setBlockState(prepared.pos(), Blocks.AIR.defaultBlockState(), false);
      return displaced != null && displaced.equals(live) && interiorAirPostcondition(level, prepared.pos());
   }

   private static boolean allRemovalPostconditionsHold(ServerLevel level, List<DirectRemoval> removals) {
      for (DirectRemoval removal : removals) {
         if (!interiorAirPostcondition(level, removal.pos())) return false;
      }
      return true;
   }

   /**
    * Sends the carrier-to-AIR change to clients and queues neighbour updates for the carrier's
    * block.
    */
   private static void publishCommittedAir(ServerLevel level, DirectRemoval removal) {
      // The AIR transition is already staged and queue capacity reserved.
      level.sendBlockUpdated(removal.pos(), removal.carrierState, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      if (!SurfaceCommittedAirNeighborQueue.enqueue(level, removal.pos(), removal.carrierState.getBlock())) {
         throw new IllegalStateException("Committed AIR neighbour queue lost reserved capacity");
      }
   }

   /**
    * Restores a prepared carrier from its rollback snapshot. The position must still hold the
    * carrier entity, be void, or already be the tagless snapshot state. The state is written back
    * only if it differs, the entity is rebuilt from the tag when the snapshot has one, and clients
    * are corrected when the published image needs repair.
    */
   private static boolean restorePreparedSnapshot(ServerLevel level, Prepared prepared, boolean repairPublishedImage) {
      try {
         BlockSnapshot snapshot = prepared.rollbackSnapshot();
         if (snapshot == null) return false;
         LevelChunk chunk = level.getChunkSource().getChunkNow(prepared.pos().getX() >> 4, prepared.pos().getZ() >> 4);
         if (chunk == null) return false;
         BlockState currentState = level.getBlockState(prepared.pos());
         BlockEntity currentEntity = level.getBlockEntity(prepared.pos());
         // Tolerate only the exact originating staged image or its void image.  Any third block
         // or entity changed by a callback must be preserved rather than blindly overwritten.
         boolean transactionOwned = currentEntity == prepared.owner().blockEntity
                 || (currentState.isAir() && currentEntity == null)
                 || (currentState.equals(snapshot.getState()) && snapshot.getTag() == null && currentEntity == null);
         if (!transactionOwned) return false;
         // Only a differing state is rewritten, and the displaced state must be the one just read.
         if (!currentState.equals(snapshot.getState())) {
            BlockState displaced = chunk.setBlockState(prepared.pos(), snapshot.getState(), false);
            if (displaced == null || !displaced.equals(currentState)
                    || !snapshot.getState().equals(level.getBlockState(prepared.pos()))) return false;
         }
         CompoundTag expectedTag = snapshot.getTag();
         BlockEntity restoredEntity = level.getBlockEntity(prepared.pos());
         // A tagless snapshot must end with no block entity.
         if (expectedTag == null) {
            if (restoredEntity != null) return false;
         } else {
            if (restoredEntity == null) {
               // Initial block mutation may have removed the carrier entity; rebuild its exact type.
               restoredEntity = snapshot.recreateBlockEntity(level.registryAccess());
               if (restoredEntity == null) return false;
               chunk.addAndRegisterBlockEntity(restoredEntity);
            }
            restoredEntity.loadWithComponents(expectedTag.copy(), level.registryAccess());
            restoredEntity.setChanged();
            // The reloaded entity must save to exactly the snapshot tag.
            if (!expectedTag.equals(restoredEntity.saveWithFullMetadata(level.registryAccess()))) {
               return false;
            }
         }
         if (!snapshot.getState().equals(level.getBlockState(prepared.pos()))) return false;
         // When clients may have seen the change, the collision cache is invalidated and an update
         // from the pre-restore state is sent.
         if (repairPublishedImage) {
            SurfaceNetCollisionCache.invalidateBatch(level, List.of(prepared.pos()));
            level.sendBlockUpdated(prepared.pos(), currentState, snapshot.getState(), Block.UPDATE_CLIENTS);
            if (restoredEntity != null) {
               level.blockEntityChanged(prepared.pos());
            }
         }
         return true;
      } catch (RuntimeException rollbackFailure) {
         LOGGER.error("Could not restore exact excavation pre-image at {}", prepared.pos(), rollbackFailure);
         return false;
      }
   }

   /**
    * Each container candidate must have a pre-bite snapshot, keep its entity, and keep a volume
    * equal to that snapshot; a missing snapshot fails the check.
    */
   private static boolean preparedRemainUnchanged(ServerLevel level, List<Prepared> prepared) {
      for (Prepared candidate : prepared) {
         ExcavationOwner owner = candidate.owner();
         if (candidate.beforeBite() == null
                 || level.getBlockEntity(candidate.pos()) != owner.blockEntity
                 || !candidate.beforeBite().sameTransactionState(owner.volume.transactionalSnapshot())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Every candidate's baseline fence must still hold; candidates without a fence always pass.
    */
   private static boolean baselinePhysicalCandidatesRemainValid(ServerLevel level, List<BlockPos> candidates,
                                                                List<LocalCarveHit> candidateHits) {
       if (level == null || candidates == null || candidateHits == null
               || candidates.size() != candidateHits.size()) {
            return false;
       }
       for (int index = 0; index < candidates.size(); index++) {
            if (!candidateHits.get(index).remainsValid(level, candidates.get(index))) {
                return false;
            }
       }
       return true;
   }

    /**
     * Marker distinct from -1, which means no fenced candidate.
     */
    static final int MULTIPLE_BASELINE_PHYSICAL_CANDIDATES = -2;

    /**
     * Returns the index of the only candidate carrying a baseline fence, -1 when there is none, or
     * {@link #MULTIPLE_BASELINE_PHYSICAL_CANDIDATES} for several such candidates or a null hit.
     */
    static int soleBaselinePhysicalIndex(List<LocalCarveHit> candidateHits) {
        if (candidateHits == null) return MULTIPLE_BASELINE_PHYSICAL_CANDIDATES;
        int found = -1;
        for (int index = 0; index < candidateHits.size(); index++) {
            LocalCarveHit hit = candidateHits.get(index);
            if (hit == null) return MULTIPLE_BASELINE_PHYSICAL_CANDIDATES;
            if (hit.hasBaselineFence()) {
                if (found >= 0) return MULTIPLE_BASELINE_PHYSICAL_CANDIDATES;
                found = index;
            }
        }
        return found;
    }

    /**
     * Moves the sole baseline candidate to the first slot while keeping all parallel lists
     * aligned.  A list already beginning with it is accepted without mutation.
     */
    private static boolean promoteSoleBaselinePhysicalCandidate(List<BlockPos> candidates,
                                                                List<LocalCarveHit> candidateHits,
                                                                List<BlockState> permissionStates,
                                                                int baselineCandidateIndex) {
        // Rejects misaligned lists, the multiple-candidate marker and an out-of-range index before
        // anything moves.
        if (candidates == null || candidateHits == null
                || candidates.size() != candidateHits.size()
                || baselineCandidateIndex == MULTIPLE_BASELINE_PHYSICAL_CANDIDATES
                || baselineCandidateIndex >= candidates.size()) {
            return false;
        }
        // Permission states must be empty, as on the player path, or exactly as long as the
        // candidate list.
        if (permissionStates == null || !(permissionStates.isEmpty() || permissionStates.size() == candidates.size())) {
            return false;
        }
        if (baselineCandidateIndex < 0) return true;
        LocalCarveHit physicalHit = candidateHits.get(baselineCandidateIndex);
        if (physicalHit == null || !physicalHit.hasBaselineFence()) return false;
        // Moving index 2 of [A, B, C] to the front gives [C, A, B], and the same move is applied
        // to the hits and any permission states.
        if (baselineCandidateIndex > 0) {
            BlockPos physicalCandidate = candidates.remove(baselineCandidateIndex);
            candidates.add(0, physicalCandidate);
            candidateHits.remove(baselineCandidateIndex);
            candidateHits.add(0, physicalHit);
            if (!permissionStates.isEmpty()) {
                BlockState permissionState = permissionStates.remove(baselineCandidateIndex);
                permissionStates.add(0, permissionState);
            }
        }
        return candidateHits.get(0) == physicalHit;
    }

    /**
     * A fenced candidate anywhere but first fails, as does any fence that no longer holds.
     */
    private static boolean baselinePhysicalPreparedRemainValid(ServerLevel level, List<Prepared> prepared) {
        if (level == null || prepared == null) return false;
        for (int index = 0; index < prepared.size(); index++) {
            Prepared candidate = prepared.get(index);
            if (candidate.carveHit().hasBaselineFence() && index != 0) {
                return false;
            }
            if (!candidate.carveHit().remainsValid(level, candidate.pos())) {
                return false;
            }
        }
        return true;
    }

   /**
    * Undoes owner creation in reverse order, touching only carriers created by this call whose
    * entity is still in place. Staged carriers are restored exactly and unstaged ones are reset to
    * their original state; reused carriers are left alone.
    */
   private static void rollbackCreatedOwners(ServerLevel level, List<Prepared> prepared) {
      for (int i = prepared.size() - 1; i >= 0; i--) {
         Prepared candidate = prepared.get(i);
         ExcavationOwner owner = candidate.owner();
         if (owner.created && level.getBlockEntity(candidate.pos()) == owner.blockEntity) {
            if (candidate.rollbackSnapshot() != null) {
               if (!restorePreparedSnapshot(level, candidate, false)) {
                  throw new IllegalStateException("Could not restore unpublished staged machine carrier");
               }
            } else {
               level.setBlock(candidate.pos(), owner.originalState, Block.UPDATE_ALL);
            }
         }
      }
   }

   /**
    * Returns the carrier that will hold the carve at pos. A reusable carrier of either type is
    * reused whatever tool is asked for; otherwise a new carrier of the tool's type is placed and
    * given the original state silently. Any failure returns null after putting the original block
    * back.
    */
   private static SurfaceExcavationService.ExcavationOwner getOrCreateOwner(ServerLevel level, BlockPos pos, BlockState state, SurfaceExcavationService.ToolKind kind, BlockSnapshot stagedSnapshot) {
      BlockEntity existing = level.getBlockEntity(pos);
      if (existing instanceof SculptedBlockEntity sculpted && SurfaceExcavationService.canReuseExistingCarrier(kind, SurfaceExcavationService.ToolKind.PICKAXE, false, sculpted.getOriginalState() != null)) {
         // The volume kind byte follows the carrier type: 0 for a sculpted carrier, 1 for a shovel
         // carrier.
         return new SurfaceExcavationService.ExcavationOwner(sculpted, sculpted.getSculptVolume(), sculpted.getOriginalState(), false, (byte)0);
      } else if (existing instanceof ShovelSculptedBlockEntity shovel && SurfaceExcavationService.canReuseExistingCarrier(kind, SurfaceExcavationService.ToolKind.SHOVEL, shovel.isSnowOverlay(), shovel.getOriginalState() != null)) {
         return new SurfaceExcavationService.ExcavationOwner(shovel, shovel.getSculptVolume(), shovel.getOriginalState(), false, (byte)1);
      } else {
         BlockState carrier = kind == SurfaceExcavationService.ToolKind.PICKAXE ? ModRegistries.SCULPTED_BLOCK.get().defaultBlockState() : ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState();
         // With a staged snapshot the carrier is placed directly in the chunk, without updates.
         if (stagedSnapshot != null) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            // Staged placement requires the snapshot to match the expected state and carry no tag.
            if (chunk == null || !stagedSnapshot.getState().equals(state) || stagedSnapshot.getTag() != null) return null;
            BlockState displaced = chunk.setBlockState(pos, carrier, false);
            if (displaced == null || !displaced.equals(state)) {
                // Undo the staged placement when it displaced something unexpected.
                restoreFailedStagedCarrier(level, chunk, pos, stagedSnapshot);
                return null;
            }
         } else if (!level.setBlock(pos, carrier, Block.UPDATE_NEIGHBORS)) {
            return null;
         }
         BlockEntity created = level.getBlockEntity(pos);
         if (kind == SurfaceExcavationService.ToolKind.PICKAXE && created instanceof SculptedBlockEntity createdSculpted) {
            createdSculpted.setOriginalSilently(state);
            return new SurfaceExcavationService.ExcavationOwner(createdSculpted, createdSculpted.getSculptVolume(), state, true, (byte)0);
         } else if (kind == SurfaceExcavationService.ToolKind.SHOVEL && created instanceof ShovelSculptedBlockEntity createdShovel) {
            createdShovel.setOriginalSilently(state);
            return new SurfaceExcavationService.ExcavationOwner(createdShovel, createdShovel.getSculptVolume(), state, true, (byte)1);
         } else {
            if (stagedSnapshot != null) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (!restoreFailedStagedCarrier(level, chunk, pos, stagedSnapshot)) {
                    throw new IllegalStateException("Could not restore failed unpublished machine carrier conversion");
                }
            } else {
                level.setBlock(pos, state, Block.UPDATE_ALL);
            }
            return null;
         }
      }
   }

   /**
    * Writes a tagless snapshot state back into the same loaded chunk after a failed staged
    * conversion. Already matching with no entity counts as restored; otherwise the write must
    * leave the snapshot state and no block entity.
    */
   private static boolean restoreFailedStagedCarrier(ServerLevel level, LevelChunk chunk,
                                                     BlockPos pos, BlockSnapshot snapshot) {
      if (level == null || chunk == null || pos == null || snapshot == null
            || snapshot.getTag() != null
            || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != chunk) {
         return false;
      }
      BlockState current = level.getBlockState(pos);
      if (current.equals(snapshot.getState()) && level.getBlockEntity(pos) == null) {
         return true;
      }
      BlockState displaced = chunk.setBlockState(pos, snapshot.getState(), false);
      return displaced != null && snapshot.getState().equals(level.getBlockState(pos))
            && level.getBlockEntity(pos) == null;
   }

   /**
    * Only needs both tool kinds present, an original state, and no snow overlay; for example a
    * shovel request may reuse a pickaxe carrier, while a snow overlay carrier is never reused.
    */
   static boolean canReuseExistingCarrier(SurfaceExcavationService.ToolKind requestedTool, SurfaceExcavationService.ToolKind storageCarrier,
                                          boolean snowOverlay, boolean hasOriginalState) {
      return requestedTool != null && storageCarrier != null && hasOriginalState && !snowOverlay;
   }

   /**
    * Commits the produced mass against the reservation and returns whether any mass awaits
    * delivery; a failed commit throws.
    */
   private static boolean commitReservedFragments(Map<BlockState, Integer> fullFragments, Map<BlockState, Integer> partialMass, SurfaceExcavationService.HarvestReservation harvestReservation) {
      Map<ResourceLocation, Long> actualMass = producedMass(fullFragments, partialMass);
      if (!SurfaceExcavationService.commitReservedFragmentOwnership(actualMass, harvestReservation)) {
         throw new IllegalStateException("Could not commit reserved fragment ownership");
      }
      return !actualMass.isEmpty();
   }

   /**
    * With no reservation, produced mass is an invariant break and throws; otherwise the
    * reservation must cover the actual mass before it is committed.
    */
   private static boolean commitReservedFragmentOwnership(Map<ResourceLocation, Long> actualMass, SurfaceExcavationService.HarvestReservation harvestReservation) {
      if (harvestReservation == null) {
         if (!actualMass.isEmpty()) throw new IllegalStateException("Fragment mass produced without harvest reservation");
         return true;
      }
      if (!harvestReservation.reservation.covers(actualMass)) throw new IllegalStateException("Produced fragment mass exceeds reserved ownership");
      return harvestReservation.reservation.commit(actualMass);
   }

   /**
    * A missing reservation counts as rolled back.
    */
   private static boolean rollbackCommittedFragmentOwnership(SurfaceExcavationService.HarvestReservation harvestReservation) {
      return harvestReservation == null || harvestReservation.reservation.rollbackCommitted();
   }

   /**
    * Example with fragment size F: partial mass 2F + 7 adds 2 full fragments, and the 7 is left
    * for the modulo readers.
    */
   private static void normalizePartialMass(Map<BlockState, Integer> fullFragments, Map<BlockState, Integer> partialMass) {
      for (Map.Entry<BlockState, Integer> entry : partialMass.entrySet()) {
         int complete = entry.getValue() / SculptVolumeField.FRAGMENT_MASS_UNITS;
         if (complete > 0) fullFragments.merge(entry.getKey(), complete, Integer::sum);
      }
   }

   private static boolean hasHarvestableCandidate(List<Prepared> prepared) {
      for (Prepared candidate : prepared) {
         if (candidate.harvestable()) return true;
      }
      return false;
   }

   /**
    * Reserves a worst case of 65536 mass units per harvestable candidate, summed per material;
    * three harvestable stone candidates reserve 196608 for stone. Creative players and calls with
    * no harvestable candidate get null, and a refused reservation cleans up an empty ledger.
    */
   private static SurfaceExcavationService.HarvestReservation reserveMaximumHarvestMass(ServerPlayer player, List<Prepared> prepared) {
      if (player.isCreative()) return null;
      Map<ResourceLocation, Long> maximumMass = new LinkedHashMap<>();
      for (Prepared candidate : prepared) {
         if (!candidate.harvestable()) continue;
         maximumMass.merge(materialId(candidate.owner().originalState()), 65536L, Math::addExact);
      }
      if (maximumMass.isEmpty()) return null;
      PendingFragmentDeliveryLedger ledger = player.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
      return ledger.reserve(maximumMass)
              .map(reservation -> new SurfaceExcavationService.HarvestReservation(ledger, reservation))
              .orElseGet(() -> {
                  cleanupEmptyLedger(player, ledger);
                  return null;
              });
   }

   /**
    * Converts fragment counts and partial mass into mass per material id: full counts times F plus
    * partial modulo F. Example: 5 full and partial 2F + 7 give 5F + 7.
    */
   private static Map<ResourceLocation, Long> producedMass(Map<BlockState, Integer> fullFragments, Map<BlockState, Integer> partialMass) {
      Map<ResourceLocation, Long> actualMass = new LinkedHashMap<>();
      for (Map.Entry<BlockState, Integer> entry : fullFragments.entrySet()) {
         long mass = Math.multiplyExact((long)entry.getValue(), SculptVolumeField.FRAGMENT_MASS_UNITS);
         if (mass > 0L) actualMass.merge(materialId(entry.getKey()), mass, Math::addExact);
      }
      for (Map.Entry<BlockState, Integer> entry : partialMass.entrySet()) {
         int remainder = entry.getValue() % SculptVolumeField.FRAGMENT_MASS_UNITS;
         if (remainder > 0) actualMass.merge(materialId(entry.getKey()), (long)remainder, Math::addExact);
      }
      return actualMass;
   }

   /**
    * A reservation that cannot be cancelled throws; after cancelling, an emptied ledger is
    * removed.
    */
   private static void cancelHarvestReservation(ServerPlayer player, SurfaceExcavationService.HarvestReservation harvestReservation) {
      if (harvestReservation == null) return;
      if (!harvestReservation.reservation.cancel()) throw new IllegalStateException("Could not cancel unused fragment mass reservation");
      cleanupEmptyLedger(player, harvestReservation.ledger);
   }

   /**
    * Detaches the ledger only when it is empty and still the very instance attached to the player.
    */
   private static void cleanupEmptyLedger(ServerPlayer player, PendingFragmentDeliveryLedger ledger) {
      if (ledger == null || !ledger.isEmpty()) return;
      if (player.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY)
              && player.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY) == ledger) {
         player.removeData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
      }
   }

   /**
    * Mass is keyed by block registry id, so all states of one block share a reservation.
    */
   private static ResourceLocation materialId(BlockState state) {
      return BuiltInRegistries.BLOCK.getKey(state.getBlock());
   }

   /**
    * Creative play never harvests mass, and the tool must be correct for drops on the source
    * material.
    */
   static boolean canHarvestMass(ItemStack tool, BlockState sourceState, boolean creative) {
      return !creative && tool != null && !tool.isEmpty() && sourceState != null && tool.isCorrectToolForDrops(sourceState);
   }

   /**
    * Snow overlays and blocks without a volume owner report no existing volume.
    */
   private static SculptVolumeField existingVolumeAt(SurfaceExcavationTargets.Resolved resolved) {
      if (resolved == null || resolved.snowOverlay()) return null;
      return resolved.volumeOwner() == null ? null : resolved.volumeOwner().getSculptVolume();
   }

   /**
    * Example: an active volume with visible solid and remaining mass of at most one fragment
    * qualifies; with no visible solid any non-negative remaining mass qualifies.
    */
   static boolean targetedRemnantPolicy(boolean active, boolean hasVisibleSolidBeforeBite, int remainingMassUnits) {
      return active && remainingMassUnits >= 0 && (!hasVisibleSolidBeforeBite || remainingMassUnits <= SculptVolumeField.FRAGMENT_MASS_UNITS);
   }

   /**
    * Exact remnant retirement needs a unique sculpt owner and an active volume whose remaining
    * mass lies in the remnant band.
    */
   static boolean permitsExactRemnantRetirement(boolean uniqueSculptOwner, SculptVolumeField volume) {
      return uniqueSculptOwner
              && volume != null
              && targetedRemnantPolicy(volume.isActive(), volume.hasVisibleSolid(), volume.remainingMassUnits());
   }

    /**
     * Example: world x 10.3 at block 10 gives 0.3; the exact owner at block 9 gets 1.3 clamped to
     * 1.0, while a neighbour keeps 1.3.
     */
    static float localHitCoordinate(double worldCoordinate, int blockCoordinate, boolean exactOwner) {
        float local = (float) (worldCoordinate - blockCoordinate);
        // Only the exact hit owner is clamped into its unit cell.
        return exactOwner ? Math.max(0.0F, Math.min(1.0F, local)) : local;
    }

    static LocalCarveHit resolveCandidateCarveHit(SculptVolumeField existingVolume, boolean exactOwner,
                                                  float rawHitX, float rawHitY, float rawHitZ,
                                                  float normalX, float normalY, float normalZ,
                                                  float radius, float depth) {
        // The exact owner's hit point is clamped into its unit cell; neighbours keep raw offsets.
        float hitX = exactOwner ? clampUnit(rawHitX) : rawHitX;
        float hitY = exactOwner ? clampUnit(rawHitY) : rawHitY;
        float hitZ = exactOwner ? clampUnit(rawHitZ) : rawHitZ;
        // A block without a volume is tested as a full block through the static check; an existing
        // volume tests its own density.
        boolean changes = existingVolume == null
                ? SculptVolumeField.wouldCarveFull(hitX, hitY, hitZ, normalX, normalY, normalZ, radius, depth)
                : existingVolume.wouldCarve(hitX, hitY, hitZ, normalX, normalY, normalZ, radius, depth);
        return changes ? new LocalCarveHit(hitX, hitY, hitZ, null) : null;
    }

    private static float clampUnit(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Accepts an owner within one block of the brush bounds. */
    static boolean proxyOwnerWithinBrushHalo(BrushBounds bounds, BlockPos owner) {
        return bounds != null && owner != null
                && owner.getX() >= bounds.minX() - 1 && owner.getX() <= bounds.maxX() + 1
                && owner.getY() >= bounds.minY() - 1 && owner.getY() <= bounds.maxY() + 1
                && owner.getZ() >= bounds.minZ() - 1 && owner.getZ() <= bounds.maxZ() + 1;
    }

    /**
     * Null when the owner lies outside the halo; otherwise the brush box grown just enough to
     * include the owner.
     */
    static CandidateScanBounds candidateScanBounds(BrushBounds bounds, BlockPos owner) {
        if (!proxyOwnerWithinBrushHalo(bounds, owner)) {
            return null;
        }
        return new CandidateScanBounds(Math.min(bounds.minX(), owner.getX()),
                Math.min(bounds.minY(), owner.getY()),
                Math.min(bounds.minZ(), owner.getZ()),
                Math.max(bounds.maxX(), owner.getX()),
                Math.max(bounds.maxY(), owner.getY()),
                Math.max(bounds.maxZ(), owner.getZ()));
    }

   /**
    * An unusable normal, null, too short or non-finite, falls back to the hit face's unit axis, or
    * null when there is no face.
    */
   static Vec3 normalizedHitNormal(SurfaceNetRaycaster.Hit hit) {
      if (hit == null) return null;
      Vec3 normal = hit.normal();
      if (normal != null && normal.lengthSqr() >= 1.0E-10D && isFinite(normal)) return normal.normalize();
      Direction face = hit.face();
      return face == null ? null : new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
   }

   /**
    * Returns whether a block may receive a local bite: it intersects the brush or is the exact
    * hit owner.
    */
    static boolean transitionCandidatePolicy(boolean intersectsBrush, boolean exactOwner) {
      return intersectsBrush || exactOwner;
   }

   /**
    * True only when both arguments are present and the list contains the candidate.
    */
   static boolean provenContributor(List<BlockPos> contributors, BlockPos candidate) {
      return contributors != null && candidate != null && contributors.contains(candidate);
   }

   /**
    * Cases: a targeted remnant always retires; otherwise only solid invisible both before and
    * after the bite retires, so a carve that exposes or hides solid keeps the carrier.
    */
   static boolean shouldRetireTail(boolean targetedRemnant, boolean hasVisibleSolidBeforeBite, boolean visibleAfterBite) {
      return targetedRemnant || (!hasVisibleSolidBeforeBite && !visibleAfterBite);
   }

    /** Kind 0 goes to the pickaxe list, any other kind to the shovel list. */
   private static void appendVolumeUpdate(byte kind, SculptVolumeBatchPacket.Entry update,
                                          List<SculptVolumeBatchPacket.Entry> pickaxe,
                                          List<SculptVolumeBatchPacket.Entry> shovel) {
      if (kind == 0) pickaxe.add(update);
      else shovel.add(update);
   }

   /**
    * Sends without diagnostic ids.
    */
   private static void sendVolumeUpdates(ServerLevel level,
                                         List<SculptVolumeBatchPacket.Entry> pickaxe,
                                         List<SculptVolumeBatchPacket.Entry> shovel) {
      sendVolumeUpdates(level, pickaxe, shovel, 0L, 0L);
   }

   private static void sendVolumeUpdates(ServerLevel level,
                                         List<SculptVolumeBatchPacket.Entry> pickaxe,
                                         List<SculptVolumeBatchPacket.Entry> shovel,
                                         long diagnosticSession, long diagnosticCorrelation) {
      // Both kinds present become one mixed packet with pickaxe entries first; a single kind uses
      // the plain batch; nothing is sent when both lists are empty.
      if (!pickaxe.isEmpty() && !shovel.isEmpty()) {
         List<SculptVolumeBatchPacket.KindedEntry> mixed = new ArrayList<>(pickaxe.size() + shovel.size());
         for (SculptVolumeBatchPacket.Entry e : pickaxe) mixed.add(new SculptVolumeBatchPacket.KindedEntry((byte) 0, e));
         for (SculptVolumeBatchPacket.Entry e : shovel) mixed.add(new SculptVolumeBatchPacket.KindedEntry((byte) 1, e));
         SculptVolumeBatchPacket.sendMixedToTrackingPlayers(level, mixed, diagnosticSession, diagnosticCorrelation);
      } else if (!pickaxe.isEmpty()) {
         SculptVolumeBatchPacket.sendToTrackingPlayers(
                 level, (byte) 0, pickaxe, diagnosticSession, diagnosticCorrelation);
      } else if (!shovel.isEmpty()) {
         SculptVolumeBatchPacket.sendToTrackingPlayers(
                 level, (byte) 1, shovel, diagnosticSession, diagnosticCorrelation);
      }
   }

    /**
     * Null for any entity that is not one of the two carrier types.
     */
    static SculptVolumeBatchPacket.Entry removalEntryForBatch(BlockEntity blockEntity) {
        if (blockEntity instanceof SculptedBlockEntity sculpted) {
            return sculpted.removalEntryForBatch();
        }
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.removalEntryForBatch();
        }
        return null;
    }

   /**
    * Decides whether the player may break pos for excavation, judged against the given material
    * state: interaction, tool attack, game-master blocks, unbreakable blocks outside creative,
    * adventure-mode tool rules, and finally a cancellable BreakEvent.
    */
   static boolean mayExcavate(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState permissionState, ItemStack tool) {
      if (permissionState == null || !player.mayInteract(level, pos) || tool.isEmpty()
              || !tool.getItem().canAttackBlock(permissionState, level, pos, player)
              || permissionState.getBlock() instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) {
         return false;
      }
      // A negative destroy speed marks an unbreakable block, which only creative may dig.
      if (!player.isCreative() && permissionState.getDestroySpeed(level, pos) < 0.0F) return false;
      GameType gameType = player.gameMode.getGameModeForPlayer();
      if (player.blockActionRestricted(level, pos, gameType)) {
         // A restricted player is refused unless restriction comes from block placing rules and
         // the player has no build rights, in which case the tool's adventure predicate decides.
         if (!gameType.isBlockPlacingRestricted() || player.mayBuild()) return false;
         BlockInWorld originalBlock = new BlockInWorld(level, pos, false) {
            @Override
            public BlockState getState() {
               // Use the effective material, not a live block entity's cloaked identity, for the
               // vanilla adventure tool-aspect veto.
               return permissionState;
            }
         };
         if (!tool.canBreakBlockInAdventureMode(originalBlock)) return false;
      }
      BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, permissionState, player);
      BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(event, () -> NeoForge.EVENT_BUS.post(event));
      if (event.isCanceled()) {
         // A cancelled event resends the live block to this player so the client shows the block
         // as it really is.
         player.connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
         return false;
      }
      return true;
   }

   /**
    * Clamps the sphere centre into the unit box to find its nearest point and compares distances.
    * Example: centre (0.5, 2.2, 0.5) with radius 1 against block y 0 gives nearest y 1, distance
    * 1.2, so no intersection.
    */
   private static boolean sphereIntersectsBlock(Vec3 center, double radius, int x, int y, int z) {
      double px = Math.max((double)x, Math.min((double)x + 1.0D, center.x));
      double py = Math.max((double)y, Math.min((double)y + 1.0D, center.y));
      double pz = Math.max((double)z, Math.min((double)z + 1.0D, center.z));
      double dx = px - center.x;
      double dy = py - center.y;
      double dz = pz - center.z;
      return dx * dx + dy * dy + dz * dz <= radius * radius + 1.0E-12D;
   }

   private static boolean isFinite(Vec3 value) {
      return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
   }

   private static boolean machineGenerationCurrent(ServerLevel level, long expectedGeneration) {
      // Generation 0 means the caller is not fenced to a collision snapshot.
      return expectedGeneration == 0L
              || SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(level, expectedGeneration);
   }

   /**
    * Generation 0 captures no fence, which later checks treat as valid.
    */
   private static MachineAuthorityFence captureMachineAuthority(ServerLevel level, ServerPlayer player,
                                                                ItemStack tool, ToolKind kind,
                                                                long expectedGeneration) {
      return expectedGeneration == 0L ? null : MachineAuthorityFence.capture(level, player, tool, kind);
   }

   private static boolean machineAuthorityCurrent(MachineAuthorityFence fence) {
      return fence == null || fence.remainsValid();
   }

   /**
    * Maps a failed retirement outcome to a deferred result: cargo failures defer as cargo, stage
    * or AIR postcondition failures as stale, and publication or rollback failures, CHANGED or null
    * as refused.
    */
   private static SurfaceExcavationService.InternalResult retirementFailure(SurfaceInteriorRetirementPolicy.DetailedOutcome outcome) {
      if (outcome == null) return SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
      return switch (outcome) {
         case CHANGED -> SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
         case CARGO_FAILED -> SurfaceExcavationService.InternalResult.CARGO_DEFERRED;
         case STAGE_FAILED, AIR_POSTCONDITION_FAILED -> SurfaceExcavationService.InternalResult.STALE_DEFERRED;
         case PUBLICATION_FAILED, ROLLBACK_FAILED -> SurfaceExcavationService.InternalResult.REFUSED_DEFERRED;
      };
   }

   /**
    * A CHANGED result must carry a change, non-negative mass and at least one block, or it throws;
    * other dispositions report no change and zero counts.
    */
   private static SurfaceExcavationService.MachineContainerResult machineResult(SurfaceExcavationService.InternalResult result) {
      if (result == null) result = SurfaceExcavationService.InternalResult.REFUSED;
      if (result.machineDisposition == SurfaceExcavationService.MachineDisposition.CHANGED) {
         if (!result.result.changed()
                 || result.result.removedMassUnits() < 0
                 || result.result.touchedBlocks() < 1) {
            throw new IllegalStateException("Invalid detailed machine mutation result");
         }
         return new SurfaceExcavationService.MachineContainerResult(
                 SurfaceExcavationService.MachineDisposition.CHANGED,
                 true, result.result.removedMassUnits(), result.result.touchedBlocks());
      }
      return new SurfaceExcavationService.MachineContainerResult(
              result.machineDisposition, false, 0, 0);
   }

   /**
    * Sphere centre and radius plus the inclusive integer block box it can reach.
    */
   public static record BrushBounds(Vec3 center, double extent,
                                    int minX, int minY, int minZ,
                                    int maxX, int maxY, int maxZ) {
   }

    /**
     * Inclusive block box that is scanned for candidates.
     */
    record CandidateScanBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

   public static enum ToolKind {
      PICKAXE,
      SHOVEL;
   }

   /**
    * Counts reported to player callers; snow removal reports one block with zero mass.
    */
   public static record Result(boolean changed, int removedMassUnits, int touchedBlocks) {
      public static final Result NONE = new Result(false, 0, 0);
   }

   public static enum ContainerDisposition {
      NO_CHANGE,
      DEFERRED,
      CHANGED;
   }

   public static record ContainerResult(ContainerDisposition disposition, boolean changed,
                                         int removedMassUnits, int touchedBlocks) {
      /**
       * Shared constants used by the container entry points.
       */
      private static final ContainerResult NONE = new ContainerResult(ContainerDisposition.NO_CHANGE, false, 0, 0);
      private static final ContainerResult DEFERRED = new ContainerResult(ContainerDisposition.DEFERRED, false, 0, 0);
   }

   /** Semantic result for callers that must distinguish stale input from authoritative no-change. */
   public static enum MachineDisposition {
      CHANGED,
      STALE,
      UNLOADED,
      BUDGET_EXHAUSTED,
      PERMISSION_DENIED,
      CARGO_DEFERRED,
      AUTHORITATIVE_NO_CHANGE,
      REFUSED
   }

   public static record MachineContainerResult(MachineDisposition disposition, boolean changed,
                                                int removedMassUnits, int touchedBlocks) {
   }

   private enum ExcavationDiagnosticReason {
      CHANGED,
      INVALID_INPUT,
      SNAPSHOT_STALE,
      ACTOR_OR_TOOL_CHANGED,
      INVALID_HIT_NORMAL,
      INVALID_HIT_POSITION,
      INVALID_BRUSH_BOUNDS,
      INVALID_HIT_OWNER,
      OWNER_OUTSIDE_BRUSH_HALO,
      INVALID_SCAN_BOUNDS,
      REQUIRED_CHUNK_UNLOADED,
      DETACHED_JOURNAL_OWNS_SOURCE,
      TOUCHED_BLOCK_BUDGET,
      PERMISSION_DENIED,
      NO_MUTABLE_CANDIDATE,
      DIRECT_PREVIEW_REFUSED,
      CARGO_PLAN_DEFERRED,
      OWNER_CREATION_FAILED,
      OWNER_CHANGED_AFTER_CALLBACK,
      BASELINE_WITNESS_STALE,
      BASELINE_FENCE_CAPTURE_FAILED,
      BASELINE_CANDIDATE_PROMOTION_FAILED,
      BASELINE_CANDIDATES_STALE_AFTER_PERMISSION,
      BASELINE_CANDIDATES_STALE_IN_PREPARE,
      BASELINE_FENCE_LOST_AFTER_CONVERSION,
      PREPARED_CHANGED_BEFORE_CARGO,
      BASELINE_PREPARED_STALE_BEFORE_CARVE,
      BASELINE_PREPARED_STALE_AT_FINAL_FENCE,
      HARVEST_RESERVATION_REFUSED,
      CARVE_PRODUCED_NO_CHANGE,
      PUBLICATION_BUDGET,
      POSTCONDITION_STALE,
      AUTHORITATIVE_NO_CHANGE,
      UNLOADED,
      BUDGET_EXHAUSTED,
      CARGO_DEFERRED,
      REFUSED
   }

   /**
    * Pairs the machine disposition with the legacy container disposition, the player-facing Result
    * and a diagnostic reason. AUTHORITATIVE_NONE, CARGO_DEFERRED and REFUSED are aliases of other
    * constants.
    */
   private static record InternalResult(MachineDisposition machineDisposition,
                                         ContainerDisposition legacyDisposition,
                                         Result result,
                                         ExcavationDiagnosticReason diagnosticReason) {
      private static final InternalResult NONE = new InternalResult(MachineDisposition.AUTHORITATIVE_NO_CHANGE, ContainerDisposition.NO_CHANGE, Result.NONE, ExcavationDiagnosticReason.AUTHORITATIVE_NO_CHANGE);
      private static final InternalResult DEFERRED = new InternalResult(MachineDisposition.CARGO_DEFERRED, ContainerDisposition.DEFERRED, Result.NONE, ExcavationDiagnosticReason.CARGO_DEFERRED);
      private static final InternalResult AUTHORITATIVE_NONE = NONE;
      private static final InternalResult STALE_NONE = new InternalResult(MachineDisposition.STALE, ContainerDisposition.NO_CHANGE, Result.NONE, ExcavationDiagnosticReason.SNAPSHOT_STALE);
      private static final InternalResult STALE_DEFERRED = new InternalResult(MachineDisposition.STALE, ContainerDisposition.DEFERRED, Result.NONE, ExcavationDiagnosticReason.SNAPSHOT_STALE);
      private static final InternalResult UNLOADED_DEFERRED = new InternalResult(MachineDisposition.UNLOADED, ContainerDisposition.DEFERRED, Result.NONE, ExcavationDiagnosticReason.UNLOADED);
      private static final InternalResult BUDGET_NONE = new InternalResult(MachineDisposition.BUDGET_EXHAUSTED, ContainerDisposition.NO_CHANGE, Result.NONE, ExcavationDiagnosticReason.BUDGET_EXHAUSTED);
      private static final InternalResult BUDGET_DEFERRED = new InternalResult(MachineDisposition.BUDGET_EXHAUSTED, ContainerDisposition.DEFERRED, Result.NONE, ExcavationDiagnosticReason.BUDGET_EXHAUSTED);
      private static final InternalResult PERMISSION_NONE = new InternalResult(MachineDisposition.PERMISSION_DENIED, ContainerDisposition.NO_CHANGE, Result.NONE, ExcavationDiagnosticReason.PERMISSION_DENIED);
      private static final InternalResult CARGO_DEFERRED = DEFERRED;
      private static final InternalResult REFUSED_NONE = new InternalResult(MachineDisposition.REFUSED, ContainerDisposition.NO_CHANGE, Result.NONE, ExcavationDiagnosticReason.REFUSED);
      private static final InternalResult REFUSED_DEFERRED = new InternalResult(MachineDisposition.REFUSED, ContainerDisposition.DEFERRED, Result.NONE, ExcavationDiagnosticReason.REFUSED);
      private static final InternalResult REFUSED = REFUSED_NONE;

      /**
       * The only way to build a successful result; both dispositions are CHANGED.
       */
      private static InternalResult changed(int removedMassUnits, int touchedBlocks) {
         return new InternalResult(MachineDisposition.CHANGED, ContainerDisposition.CHANGED, new Result(true, removedMassUnits, touchedBlocks), ExcavationDiagnosticReason.CHANGED);
      }

      /**
       * Returns the same instance when the reason is null or unchanged, otherwise a copy differing
       * only in reason.
       */
      private InternalResult because(ExcavationDiagnosticReason reason) {
         return reason == null || reason == diagnosticReason ? this : new InternalResult(machineDisposition, legacyDisposition, result, reason);
      }
   }

   /** Compact equality fence for the machine-only destructive path. */
   private static final class MachineAuthorityFence {
      private final ServerLevel level;
      private final ServerPlayer player;
      private final ItemStack identity;
      private final ItemStack snapshot;
      private final ToolKind kind;

      private MachineAuthorityFence(ServerLevel level, ServerPlayer player, ItemStack identity,
                                    ItemStack snapshot, ToolKind kind) {
         this.level = level;
         this.player = player;
         this.identity = identity;
         this.snapshot = snapshot;
         this.kind = kind;
      }

      private static MachineAuthorityFence capture(ServerLevel level, ServerPlayer player,
                                                   ItemStack tool, ToolKind kind) {
         // Capture requires a live, non-spectating player in this level and a tool tagged for its
         // kind.
         if (level == null || player == null || tool == null || tool.isEmpty() || kind == null
                 || player.serverLevel() != level || !player.isAlive() || player.isSpectator()
                 || !matchesToolFamily(tool, kind)) {
            return null;
         }
         return new MachineAuthorityFence(level, player, tool, tool.copy(), kind);
      }

      /**
       * The held stack object is compared with its copy at capture: same count, damage, item and
       * components, and still tagged for the tool kind.
       */
      private boolean remainsValid() {
         return player.serverLevel() == level
                 && player.isAlive()
                 && !player.isSpectator()
                 && identity != null
                 && !identity.isEmpty()
                 && matchesToolFamily(identity, kind)
                 && identity.getCount() == snapshot.getCount()
                 && identity.getDamageValue() == snapshot.getDamageValue()
                 && ItemStack.isSameItemSameComponents(identity, snapshot);
      }

      /**
       * Pickaxes must carry the pickaxe tag and shovels the shovel tag.
       */
      private static boolean matchesToolFamily(ItemStack tool, ToolKind kind) {
         return kind == ToolKind.PICKAXE
                 ? tool.is(ItemTags.PICKAXES)
                 : kind == ToolKind.SHOVEL && tool.is(ItemTags.SHOVELS);
      }
   }

   private static record DirectFence(BlockPos pos, BlockState state, BlockEntity blockEntity,
                                     SculptVolumeField volume, SculptVolumeField.TransactionalSnapshot volumeSnapshot) {
      /**
       * Same block state, same entity object, and, when a volume was present, an equal transaction
       * state.
       */
      private boolean remainsValid(ServerLevel level) {
         if (!level.getBlockState(pos).equals(state) || level.getBlockEntity(pos) != blockEntity) return false;
         return volume == null || volumeSnapshot.sameTransactionState(volume.transactionalSnapshot());
      }
   }

   private static record DirectHarvestPreview(List<DirectFence> fences,
                                              List<ItemStack> fragmentStacks,
                                              Map<ResourceLocation, Long> producedMass,
                                              int removedMassUnits,
                                              int touchedBlocks) {
      private boolean remainsValid(ServerLevel level) {
         for (DirectFence fence : fences) {
            if (!fence.remainsValid(level)) return false;
         }
         return true;
      }

      /**
       * A position missing from the preview counts as invalid.
       */
      private boolean remainsValid(ServerLevel level, BlockPos pos) {
         for (DirectFence fence : fences) {
            if (fence.pos().equals(pos)) return fence.remainsValid(level);
         }
         return false;
      }

      /**
       * Compares regenerated stacks with the preview in order and amount, then removed mass,
       * touched count and per-material mass.
       */
      private boolean matchesProduction(Map<BlockState, Integer> fullFragments, Map<BlockState, Integer> partialMass,
                                        int actualRemovedMassUnits, int actualTouchedBlocks) {
         List<ItemStack> actualStacks = SurfaceExcavationService.fragmentStacks(fullFragments, partialMass);
         if (actualStacks == null || fragmentStacks.size() != actualStacks.size()) return false;
         for (int i = 0; i < fragmentStacks.size(); i++) {
            if (!ItemStack.matches(fragmentStacks.get(i), actualStacks.get(i))) return false;
         }
         return removedMassUnits == actualRemovedMassUnits
                 && touchedBlocks == actualTouchedBlocks
                 && producedMass.equals(SurfaceExcavationService.producedMass(fullFragments, partialMass));
      }
   }

   private static record InteriorClearPreview(List<ItemStack> fragmentStacks,
                                              int exactOwnershipMassUnits) {
      InteriorClearPreview {
         // Defensive copy of the stack list.
         fragmentStacks = fragmentStacks == null ? List.of() : List.copyOf(fragmentStacks);
         // Ownership outside 0 to one block's mass is rejected at construction.
         if (exactOwnershipMassUnits < 0
                 || exactOwnershipMassUnits > SculptVolumeField.MASS_UNITS_PER_BLOCK) {
            throw new IllegalArgumentException("Invalid interior-clear ownership mass");
         }
      }

      /**
       * Same ownership mass and the same stacks in the same order.
       */
      private boolean sameCargo(InteriorClearPreview other) {
         if (other == null || exactOwnershipMassUnits != other.exactOwnershipMassUnits
                 || fragmentStacks.size() != other.fragmentStacks.size()) {
            return false;
         }
         for (int index = 0; index < fragmentStacks.size(); index++) {
            if (!ItemStack.matches(fragmentStacks.get(index), other.fragmentStacks.get(index))) {
               return false;
            }
         }
         return true;
      }
   }

   /** Fence over a baseline owner's states, block entity, volume and witness. */
   static record BaselinePhysicalFence(BlockState effectiveState, BlockState liveState,
                                       BlockEntity blockEntity, SculptVolumeField volume,
                                       SculptVolumeField.TransactionalSnapshot volumeSnapshot,
                                       SurfaceNetCollisionCache.BaselineWitness baselineWitness) {
        /**
         * Refuses when the resolved effective state differs from the expected one. With an
         * existing volume the resolved owner must hold that same active volume, and without one
         * there must be no volume owner.
         */
        static BaselinePhysicalFence capture(SurfaceExcavationTargets.Resolved resolved,
                                             SculptVolumeField existingVolume,
                                             BlockState expectedEffectiveState,
                                             SurfaceNetCollisionCache.BaselineWitness baselineWitness) {
            if (resolved == null
                    || expectedEffectiveState == null
                    || baselineWitness == null
                    || resolved.effectiveState() == null
                    || !expectedEffectiveState.equals(resolved.effectiveState())) {
                return null;
            }
            SculptVolumeField.TransactionalSnapshot snapshot = null;
            if (existingVolume != null) {
                if (resolved.volumeOwner() == null
                        || resolved.volumeOwner().getSculptVolume() != existingVolume
                        || !existingVolume.isActive()) {
                    return null;
                }
                snapshot = existingVolume.transactionalSnapshot();
            } else if (resolved.volumeOwner() != null) {
                return null;
            }
            return new BaselinePhysicalFence(
                    expectedEffectiveState, resolved.liveState(), resolved.blockEntity(),
                    existingVolume, snapshot, baselineWitness);
        }

        /**
         * After conversion the original state must equal the fenced material, the owner's entity
         * must sit at pos, and the witness must still name a physical owner.
         */
        BaselinePhysicalFence afterOwnerConversion(ServerLevel level, BlockPos pos, ExcavationOwner owner) {
            if (level == null || pos == null || owner == null
                    || effectiveState == null || owner.originalState == null
                    || !effectiveState.equals(owner.originalState)
                    || owner.blockEntity == null || owner.volume == null
                    || level.getBlockEntity(pos) != owner.blockEntity
                    || !baselineWitness.remainsPhysicalOwner(level)) {
                return null;
            }
            // Conversion preserves the material but changes the live state; re-resolve and fence
            // the converted owner with its current volume snapshot.
            SurfaceExcavationTargets.Resolved live = SurfaceExcavationTargets.resolve(level, pos);
            if (live == null || live.volumeOwner() == null
                    || live.volumeOwner().getSculptVolume() != owner.volume
                    || !effectiveState.equals(live.effectiveState())) {
                return null;
            }
            return new BaselinePhysicalFence(effectiveState, live.liveState(), owner.blockEntity,
                    owner.volume, owner.volume.transactionalSnapshot(), baselineWitness);
        }

        /**
         * Checks the live state, entity identity, resolved material, volume identity and
         * transaction state, then the witness.
         */
        boolean remainsValid(ServerLevel level, BlockPos pos) {
            if (level == null || pos == null || effectiveState == null || liveState == null
                    || baselineWitness == null
                    || !liveState.equals(level.getBlockState(pos))
                    || level.getBlockEntity(pos) != blockEntity) {
                return false;
            }
            SurfaceExcavationTargets.Resolved live = SurfaceExcavationTargets.resolve(level, pos);
            if (live == null || !effectiveState.equals(live.effectiveState())) {
                return false;
            }
            if (volume == null) {
                if (live.volumeOwner() != null || volumeSnapshot != null) {
                    return false;
                }
            } else if (volumeSnapshot == null
                    || live.volumeOwner() == null
                    || live.volumeOwner().getSculptVolume() != volume
                    || !volumeSnapshot.sameTransactionState(volume.transactionalSnapshot())) {
                return false;
            }
            return baselineWitness.remainsPhysicalOwner(level);
        }
    }

   /** Carrier-local coordinates plus the one accepted proven-baseline witness. */
    record LocalCarveHit(float x, float y, float z, BaselinePhysicalFence baselineFence) {
        /**
         * A null fence leaves the hit unchanged.
         */
        LocalCarveHit withBaselineFence(BaselinePhysicalFence expected) {
            return expected == null ? this : new LocalCarveHit(x, y, z, expected);
        }

        boolean hasBaselineFence() {
            return baselineFence != null;
        }

        /**
         * A hit without a fence always stays valid.
         */
        boolean remainsValid(ServerLevel level, BlockPos pos) {
            return baselineFence == null || baselineFence.remainsValid(level, pos);
        }
    }

   /**
    * One prepared candidate: its owner, carve coordinates, harvestability, an optional pre-bite
    * volume snapshot and an optional exact rollback snapshot.
    */
   private static record Prepared(BlockPos pos, SurfaceExcavationService.ExcavationOwner owner,
                                  LocalCarveHit carveHit, boolean harvestable,
                                  SculptVolumeField.TransactionalSnapshot beforeBite,
                                  BlockSnapshot rollbackSnapshot) {
   }

   private static record Carved(SurfaceExcavationService.Prepared prepared,
                                 SculptVolumeField.Change change, boolean visibleAfterBite,
                                 boolean targetedRemnant) {
   }

   private static record Touched(BlockPos pos, BlockEntity blockEntity) {
   }

   private static record DirectRemoval(BlockPos pos, Prepared prepared, ExcavationOwner owner, BlockState carrierState,
                                       SculptVolumeBatchPacket.Entry removal) {
   }

   private static record HarvestReservation(PendingFragmentDeliveryLedger ledger,
                                            PendingFragmentDeliveryLedger.Reservation reservation) {
   }

   /**
    * Carrier used for one candidate; created marks carriers placed by this call, and volumeKind is
    * 0 for sculpted and 1 for shovel carriers.
    */
   private static record ExcavationOwner(BlockEntity blockEntity, SculptVolumeField volume, BlockState originalState,
                                         boolean created, byte volumeKind) {
        /**
         * Delegates to the carrier's carve with a final true flag; any other entity type yields no
         * change.
         */
        private SculptVolumeField.Change carve(float hitX, float hitY, float hitZ, float nx, float ny, float nz,
                                               float radius, float depth) {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return sculpted.carveVolume(hitX, hitY, hitZ, nx, ny, nz, radius, depth, true);
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return shovel.carveVolume(hitX, hitY, hitZ, nx, ny, nz, radius, depth, true);
            }
            return SculptVolumeField.Change.NONE;
        }

        private SculptVolumeBatchPacket.Entry removalEntryForBatch() {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return sculpted.removalEntryForBatch();
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return shovel.removalEntryForBatch();
            }
            return null;
        }
   }
}
