package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-space classifier for structural isosurface targeting. Dedicated snow is rejected as
 * structure here.
 */
public final class SurfaceExcavationTargets {

    /**
     * Corners 0 to 3 lie on the lower y layer and 4 to 7 on the upper layer. Ties in
     * dominantCornerIndex go to the lowest index, so changing this order changes which block wins.
     */
    private static final int[] CORNER_X = {0, 1, 1, 0, 0, 1, 1, 0};
    private static final int[] CORNER_Y = {0, 0, 0, 0, 1, 1, 1, 1};
    private static final int[] CORNER_Z = {0, 0, 1, 1, 0, 0, 1, 1};

    /**
     * Scratch arrays are per thread, and the dominant-owner and air-material paths share this
     * instance and its probe, so those calls must not nest on one thread.
     */
    private static final ThreadLocal<DominantScratch> DOMINANT_SCRATCH =
            ThreadLocal.withInitial(DominantScratch::new);

    /** Outcome of a baseline resolution around a fine density node. */
    public enum BaselineKind {
        /** No structural material was found in complete evidence. */
        ABSENT,
        /** A winning structural material with complete evidence and a target mask. */
        TARGETABLE,
        /** Incomplete or otherwise not targetable evidence. */
        UNCERTAIN
    }

    /**
     * Mutable result of {@link #resolveBaselineAtSolidFineNode}.
     */
    public static final class BaselineSelection {
        private BaselineKind kind = BaselineKind.ABSENT;
        private BlockState displayState;
        private int displayX;
        private int displayY;
        private int displayZ;
        private long targetAnchor;
        private int targetMask;
        private int physicalMask;

        public BaselineKind kind() { return kind; }
        public BlockState displayState() { return displayState; }
        public int displayX() { return displayX; }
        public int displayY() { return displayY; }
        public int displayZ() { return displayZ; }
        public long targetAnchor() { return targetAnchor; }
        public int targetMask() { return targetMask; }
        public int physicalMask() { return physicalMask; }

        private void clear() {
            kind = BaselineKind.ABSENT;
            displayState = null;
            displayX = 0;
            displayY = 0;
            displayZ = 0;
            targetAnchor = 0L;
            targetMask = 0;
            physicalMask = 0;
        }
    }

    /**
     * Per-thread scratch for the baseline pass and the identity-weight helpers; callers are
     * expected to leave it zeroed.
     */
    private static final ThreadLocal<BaselineScratch> BASELINE_SCRATCH =
            ThreadLocal.withInitial(BaselineScratch::new);

    public enum ToolFamily {
        PICKAXE,
        SHOVEL
    }

    /**
     * @param pos real world block position
     * @param liveState state stored in the world
     * @param effectiveState original material of a sculpt carrier, otherwise the live state
     * @param blockEntity live carrier; null for ordinary blocks
     * @param volumeOwner sculpt owner of this block, if any
     * @param snowOverlay true when the block counts as non-structural snow
     */
    public record Resolved(BlockPos pos, BlockState liveState, BlockState effectiveState,
                           BlockEntity blockEntity, SculptVolumeOwner volumeOwner,
                           boolean snowOverlay) {}

    private SurfaceExcavationTargets() {}

    public static Resolved resolve(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) return null;

        // The record keeps an immutable copy, so a caller passing a mutable probe (as
        // airIsosurfaceMaterial does) can move it afterwards without changing the returned
        // position.
        BlockPos stablePos = pos.immutable();
        BlockState live = level.getBlockState(stablePos);

        // Only carrier blocks need a block-entity lookup.
        BlockEntity carrier = needsCarrierBlockEntity(live)
                ? level.getBlockEntity(stablePos)
                : null;
        BlockState effective = live;
        SculptVolumeOwner owner = null;
        boolean overlay = isNonStructuralSnow(live);

        if (carrier instanceof SculptedBlockEntity sculpted) {
            owner = sculpted;
            if (sculpted.getOriginalState() != null) {
                effective = sculpted.getOriginalState();
            }
            // For sculpted carriers the snow flag comes from the original material; shovel
            // carriers supply their own flag instead.
            overlay = isNonStructuralSnow(effective);
        } else if (carrier instanceof ShovelSculptedBlockEntity shovel) {
            owner = shovel;
            overlay = shovel.isSnowOverlay();
            if (shovel.getOriginalState() != null) {
                effective = shovel.getOriginalState();
            }
        }

        return new Resolved(stablePos, live, effective, carrier, owner, overlay);
    }

    /**
     * Whether the state is snow layers, powder snow or a dedicated snow block.
     */
    static boolean isNonStructuralSnow(BlockState state) {
        return state != null && isNonStructuralSnow(
                state.is(Blocks.SNOW),
                state.is(Blocks.POWDER_SNOW),
                state.getBlock() instanceof SnowSculptedBlock);
    }

    static boolean isNonStructuralSnow(boolean groundedSnowLayer, boolean powderSnow,
                                       boolean dedicatedSnowOverlay) {
        return groundedSnowLayer || powderSnow || dedicatedSnowOverlay;
    }

    /**
     * Position-based gate; resolves a carrier only when the live block is one.
     */
    public static boolean canTarget(BlockGetter level, BlockPos pos, ToolFamily tool) {
        if (level == null || pos == null || tool == null) return false;
        BlockState live = level.getBlockState(pos);
        if (!needsCarrierBlockEntity(live)) {
            // Plain blocks need no block-entity lookup or resolve allocation.
            if (isNonStructuralSnow(live)) return false;
            // For a plain block effective equals live and the overlay flag is
            // isNonStructuralSnow(live), so this matches what resolve would produce.
            return tool == ToolFamily.SHOVEL
                    ? isShovelMaterial(live) : isPickaxeMaterial(live);
        }
        return canTarget(resolve(level, pos), tool);
    }

    public static boolean canTarget(Resolved target, ToolFamily tool) {
        if (target == null || tool == null || target.snowOverlay()) return false;
        return tool == ToolFamily.SHOVEL
                ? isShovelMaterial(target.effectiveState())
                : isPickaxeMaterial(target.effectiveState());
    }

    /**
     * For an air block, returns the effective material of the first side-adjacent neighbour that the
     * given tool can target, or null.
     */
    public static BlockState airIsosurfaceMaterial(BlockGetter level, BlockPos pos, ToolFamily tool) {
        if (level == null || pos == null || tool == null
                || !level.getBlockState(pos).isAir()) return null;
        BlockPos.MutableBlockPos probe = DOMINANT_SCRATCH.get().probe;
        BlockState best = null;
        // Direction.values() order decides which neighbour wins; later neighbours never replace
        // the first match.
        for (Direction direction : Direction.values()) {
            probe.set(pos.getX() + direction.getStepX(),
                    pos.getY() + direction.getStepY(),
                    pos.getZ() + direction.getStepZ());
            Resolved neighbour = resolve(level, probe);
            if (!canTarget(neighbour, tool)) continue;
            BlockState candidate = neighbour.effectiveState();
            if (best == null) best = candidate;
        }
        return best;
    }

    static boolean airCellCarriesIsosurface(float[] cornerDensities) {
        if (cornerDensities == null || cornerDensities.length < 8) return false;
        boolean anyInside = false;
        boolean anyOutside = false;
        for (int i = 0; i < 8; i++) {
            float density = cornerDensities[i];
            // One non-finite corner rejects the whole cell, even when the other corners change
            // sign.
            if (!Float.isFinite(density)) return false;
            if (SurfaceNetDensityField.isInside(density)) {
                anyInside = true;
            } else {
                anyOutside = true;
            }
        }
        // Only a sign change across the corners carries the isosurface.
        return anyInside && anyOutside;
    }

    /**
     * A {@code minecraft:snow_block} that is not owned by a sculpt carrier.
     */
    public static boolean isFreshStructuralSnowBlock(BlockGetter level, BlockPos pos) {
        Resolved target = resolve(level, pos);
        return target != null
                && target.liveState().is(Blocks.SNOW_BLOCK)
                && target.effectiveState().is(Blocks.SNOW_BLOCK)
                && target.volumeOwner() == null;
    }

    /**
     * True for a plain {@link Blocks#SNOW_BLOCK}, or for a {@link SnowSculptedBlock} sourced from a snow
     * block whose carrier is a snow overlay holding a positive amount of snow material.
     */
    public static boolean isStructuralSnowMaterial(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState live = level.getBlockState(pos);
        boolean dedicated = live.getBlock() instanceof SnowSculptedBlock;
        BlockEntity carrier = dedicated ? level.getBlockEntity(pos) : null;
        ShovelSculptedBlockEntity shovel = carrier instanceof ShovelSculptedBlockEntity owner
                ? owner : null;
        return isStructuralSnowMaterial(
                live.is(Blocks.SNOW_BLOCK),
                dedicated,
                SnowSculptedBlock.isSnowBlockSource(live),
                shovel != null && shovel.isSnowOverlay(),
                shovel == null ? 0 : shovel.getSnowMaterialEighths());
    }

    static boolean isStructuralSnowMaterial(boolean freshSnowBlock, boolean dedicatedSnowCarrier,
                                            boolean snowBlockCarrier, boolean validOverlayCarrier,
                                            int overlayEighths) {
        // && binds tighter than ||, so a fresh snow block alone is enough; the carrier route needs
        // all four conditions together.
        return freshSnowBlock
                || dedicatedSnowCarrier && snowBlockCarrier && validOverlayCarrier
                && overlayEighths > 0;
    }

    public static boolean isPickaxeTarget(BlockGetter level, BlockPos pos) {
        return canTarget(level, pos, ToolFamily.PICKAXE);
    }

    public static boolean isShovelTarget(BlockGetter level, BlockPos pos) {
        return canTarget(level, pos, ToolFamily.SHOVEL);
    }

    public static boolean isPickaxeTarget(BlockState state) {
        return isPickaxeMaterial(state);
    }

    public static boolean isShovelTarget(BlockState state) {
        return isShovelMaterial(state);
    }

    private static boolean isPickaxeMaterial(BlockState state) {
        return state != null && genericSculptMaterialPolicy(
                isEligibleTerrain(state),
                state.is(Blocks.SNOW_BLOCK),
                state.getBlock() instanceof SnowSculptedBlock);
    }

    private static boolean isShovelMaterial(BlockState state) {
        // Dedicated snow carriers are never shovel targets, while a full snow block is accepted
        // only through this shovel branch and is excluded for the pickaxe.
        if (state == null || state.getBlock() instanceof SnowSculptedBlock) return false;
        return state.is(Blocks.SNOW_BLOCK)
                || genericSculptMaterialPolicy(isEligibleTerrain(state), false, false);
    }

    /**
     * Shared material predicate for the pickaxe and the generic shovel terrain branch. Full snow and
     * dedicated snow blocks are never generic carve targets.
     */
    static boolean genericSculptMaterialPolicy(boolean eligibleTerrain, boolean fullSnowBlock,
                                               boolean dedicatedSnowCarrier) {
        return eligibleTerrain && !fullSnowBlock && !dedicatedSnowCarrier;
    }

    public static boolean isSculptCarrierState(BlockState state) {
        return needsCarrierBlockEntity(state);
    }

    /**
     * Position of the corner whose structural material is most common among the eight corners of the
     * cell; ties go to the earliest corner. Returns null when no corner qualifies.
     */
    public static BlockPos dominantMaterialOwner(BlockGetter level, int cellX, int cellY, int cellZ) {
        return dominantMaterialOwner(level, cellX, cellY, cellZ, false);
    }

    /**
     * Like {@link #dominantMaterialOwner(BlockGetter, int, int, int)}, but requires a {@link Level} with
     * every corner inside build height and in a fully loaded chunk, and returns null on a tied count.
     */
    public static BlockPos dominantMaterialOwnerLoaded(BlockGetter level, int cellX, int cellY, int cellZ) {
        return dominantMaterialOwner(level, cellX, cellY, cellZ, true);
    }

    private static BlockPos dominantMaterialOwner(BlockGetter level,
                                                  int cellX, int cellY, int cellZ,
                                                  boolean requireLoaded) {
        if (level == null) return null;
        DominantScratch scratch = DOMINANT_SCRATCH.get();
        BlockState[] stableCorners = scratch.cornerStates;
        boolean[] visualOverlays = scratch.cornerOverlays;
        long[] cornerPositions = scratch.cornerPositions;
        BlockPos.MutableBlockPos probe = scratch.probe;
        for (int i = 0; i < 8; i++) {
            probe.set(cellX + CORNER_X[i], cellY + CORNER_Y[i], cellZ + CORNER_Z[i]);
            // The checks run per corner before any read, so an unloaded or out-of-height corner
            // aborts the whole cell.
            if (requireLoaded) {
                // Give up before reading a corner outside build height or in a chunk that is not loaded.
                if (!(level instanceof Level concreteLevel)
                        || probe.getY() < concreteLevel.getMinBuildHeight()
                        || probe.getY() >= concreteLevel.getMaxBuildHeight()
                        || !LoadedChunkAccess.hasFullChunk(
                                concreteLevel, probe.getX() >> 4, probe.getZ() >> 4)) {
                    // The scratch is cleared on this early return as well, so no corner state from
                    // this call remains in the thread-local arrays.
                    clearDominantScratch(scratch);
                    return null;
                }
            }
            BlockState live = level.getBlockState(probe);
            BlockEntity carrier = needsCarrierBlockEntity(live)
                    ? level.getBlockEntity(probe)
                    : null;
            BlockState effective = live;
            boolean overlay;
            if (carrier instanceof SculptedBlockEntity sculpted) {
                overlay = false;
                if (sculpted.getOriginalState() != null) effective = sculpted.getOriginalState();
            } else if (carrier instanceof ShovelSculptedBlockEntity shovel) {
                overlay = shovel.isSnowOverlay();
                if (shovel.getOriginalState() != null) effective = shovel.getOriginalState();
            } else {
                // Plain blocks use the density field's visual overlay test here, not
                // isNonStructuralSnow.
                overlay = SurfaceNetDensityField.isVisualSnowOverlay(live);
            }
            // Corners that are not structural are stored as null and later skipped in the count.
            stableCorners[i] = isRenderableSolidMaterial(effective) ? effective : null;
            visualOverlays[i] = overlay;
            cornerPositions[i] = probe.asLong();
        }
        int chosen = requireLoaded
                ? dominantUniqueCornerIndex(stableCorners, visualOverlays)
                : dominantCornerIndex(stableCorners, visualOverlays);
        long owner = chosen < 0 ? 0L : cornerPositions[chosen];
        clearDominantScratch(scratch);
        return chosen < 0 ? null : BlockPos.of(owner);
    }

    private static void clearDominantScratch(DominantScratch scratch) {
        for (int i = 0; i < 8; i++) {
            scratch.cornerStates[i] = null;
            scratch.cornerOverlays[i] = false;
            scratch.cornerPositions[i] = 0L;
        }
    }

    /**
     * Resolve the weighted structural material in the 3x3x3 block neighbourhood around a fine density
     * node (8 fine samples per block). Each block is weighted by its trilinear multiplicity; samples
     * with zero weight are skipped. With {@code requireLoaded}, unloaded chunks or a non-{@link Level}
     * getter make the evidence incomplete, which can never yield a targetable result.
     */
    public static void resolveBaselineAtSolidFineNode(BlockGetter level, int fineX, int fineY, int fineZ,
                                                      boolean requireLoaded, BaselineSelection out) {
        if (out == null) return;
        // The selection is reset first, so a caller can reuse one instance and an early return
        // leaves it ABSENT.
        out.clear();
        if (level == null) return;

        // floorDiv and floorMod keep negative coordinates in the correct cell; fineX = -3 gives
        // cell -1 and remainder 5, not cell 0 and remainder -3.
        int cellX = Math.floorDiv(fineX, 8);
        int cellY = Math.floorDiv(fineY, 8);
        int cellZ = Math.floorDiv(fineZ, 8);
        int remainderX = Math.floorMod(fineX, 8);
        int remainderY = Math.floorMod(fineY, 8);
        int remainderZ = Math.floorMod(fineZ, 8);
        // The anchor is the low corner of the 3x3x3 block neighbourhood, which covers cellX - 1 to
        // cellX + 1 on each axis.
        int anchorX = cellX - 1;
        int anchorY = cellY - 1;
        int anchorZ = cellZ - 1;

        BaselineScratch scratch = BASELINE_SCRATCH.get();
        int materialCount = 0;
        int physicalMask = 0;
        boolean complete = true;

        // Samples are enumerated x, then z, then y; the bit index is x * 9 + z * 3 + y.
        for (int x = 0; x < 3; x++) {
            int weightX = baselineAxisWeight(remainderX, x - 1);
            if (weightX == 0) continue;
            for (int z = 0; z < 3; z++) {
                int weightZ = baselineAxisWeight(remainderZ, z - 1);
                if (weightZ == 0) continue;
                for (int y = 0; y < 3; y++) {
                    int weightY = baselineAxisWeight(remainderY, y - 1);
                    if (weightY == 0) continue;
                    int sampleX = anchorX + x;
                    int sampleY = anchorY + y;
                    int sampleZ = anchorZ + z;
                    if (level instanceof Level concreteLevel) {
                        // A sample outside build height is skipped without making the evidence
                        // incomplete; it is treated as absent material.
                        if (sampleY < concreteLevel.getMinBuildHeight()
                                || sampleY >= concreteLevel.getMaxBuildHeight()) continue;
                        // An unloaded chunk only counts against completeness under requireLoaded;
                        // otherwise the sample is read from whatever the getter returns.
                        if (requireLoaded && !LoadedChunkAccess
                                .hasFullChunk(concreteLevel, sampleX >> 4, sampleZ >> 4)) {
                            complete = false;
                            continue;
                        }
                    } else if (requireLoaded) {
                        complete = false;
                        continue;
                    }

                    BlockPos.MutableBlockPos probe = scratch.probe;
                    probe.set(sampleX, sampleY, sampleZ);
                    BlockState state = effectiveStructuralState(level, probe);
                    if (state == null) continue;

                    // Packs the 3x3x3 offset into 27 bits, which fits an int: offset (2, 1, 0) in
                    // x, y, z gives bit 2 * 9 + 0 * 3 + 1 = 19. physicalMaskContains and the
                    // display and support decoders use the same layout.
                    int sampleIndex = x * 9 + z * 3 + y;
                    int sampleWeight = weightX * weightY * weightZ;
                    scratch.states[sampleIndex] = state;
                    scratch.weights[sampleIndex] = sampleWeight;
                    // The physical mask records every structural sample, whatever its material;
                    // the target mask below covers only the winning materials.
                    physicalMask |= 1 << sampleIndex;

                    // Materials are grouped by block identity.
                    Block block = state.getBlock();
                    int materialIndex = -1;
                    for (int i = 0; i < materialCount; i++) {
                        if (scratch.materialBlocks[i] == block) {
                            materialIndex = i;
                            break;
                        }
                    }
                    if (materialIndex < 0) {
                        materialIndex = materialCount++;
                        scratch.materialBlocks[materialIndex] = block;
                        scratch.materials[materialIndex] = state;
                        scratch.materialWeights[materialIndex] = 0;
                        scratch.firstBits[materialIndex] = sampleIndex;
                    }
                    scratch.materialWeights[materialIndex] += sampleWeight;
                }
            }
        }

        if (materialCount == 0) {
            // The 27 sample slots are scanned by index in the target-mask pass, so every exit has
            // to null them out; a state left from an earlier call would join the next call's
            // target mask as if it had been sampled.
            clearBaselineScratch(scratch);
            // Without any material, only incomplete evidence is reported as uncertain.
            if (!complete) out.kind = BaselineKind.UNCERTAIN;
            return;
        }

        int winner = 0;
        for (int i = 1; i < materialCount; i++) {
            // Strict comparison lets the material met first in x, z, y order win a tie on total
            // weight.
            if (scratch.materialWeights[i] > scratch.materialWeights[winner]) winner = i;
        }
        int winningWeight = scratch.materialWeights[winner];
        int targetMask = 0;
        int winningBit = -1;
        // Every material tied for the top total weight contributes its heaviest individual samples.
        for (int material = 0; material < materialCount; material++) {
            // Materials whose total equals the winner's all add their heaviest samples, so the
            // target mask can span several materials while the display uses only the winner.
            if (scratch.materialWeights[material] != winningWeight) continue;
            Block block = scratch.materialBlocks[material];
            int materialWinner = -1;
            int materialBestWeight = -1;
            int materialMask = 0;
            for (int sample = 0; sample < 27; sample++) {
                BlockState sampleState = scratch.states[sample];
                if (sampleState == null || sampleState.getBlock() != block) continue;
                int sampleWeight = scratch.weights[sample];
                // Within one material every sample sharing the top weight is kept; materialWinner
                // stays at the lowest such bit.
                if (sampleWeight > materialBestWeight) {
                    materialBestWeight = sampleWeight;
                    materialWinner = sample;
                    materialMask = 1 << sample;
                } else if (sampleWeight == materialBestWeight) {
                    materialMask |= 1 << sample;
                }
            }
            targetMask |= materialMask;
            if (material == winner) {
                winningBit = materialWinner;
            }
        }
        if (winningBit < 0) {
            clearBaselineScratch(scratch);
            out.kind = complete ? BaselineKind.ABSENT : BaselineKind.UNCERTAIN;
            return;
        }

        BlockState winningState = scratch.states[winningBit];
        out.displayState = winningState;
        // Decodes the winning bit with the same x * 9 + z * 3 + y layout.
        out.displayX = anchorX + winningBit / 9;
        out.displayZ = anchorZ + (winningBit / 3) % 3;
        out.displayY = anchorY + winningBit % 3;

        // Partial structural evidence may still display but cannot authorize a carve target.
        if (complete
                && targetMask != 0 && physicalMask != 0) {
            out.kind = BaselineKind.TARGETABLE;
            out.targetAnchor = BlockPos.asLong(anchorX, anchorY, anchorZ);
            out.targetMask = targetMask;
            out.physicalMask = physicalMask;
        } else {
            out.kind = BaselineKind.UNCERTAIN;
        }
        clearBaselineScratch(scratch);
    }

    /**
     * The block just behind the hit face, if it is set in the 27-bit mask around the anchor;
     * otherwise null.
     */
    public static BlockPos physicalSolidSideOwner(double hitX, double hitY, double hitZ,
                                                  Direction hitFace, long targetAnchor,
                                                  int targetMask) {
        // Only the low 27 bits can address the neighbourhood, so higher bits are ignored.
        int mask = targetMask & 0x7ffffff;
        if (hitFace == null || mask == 0
                || !Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
            return null;
        }

        double probeX = hitX;
        double probeY = hitY;
        double probeZ = hitZ;
        // Step one representable value inside the face so the hit identifies exactly one block.
        if (hitFace.getStepX() > 0) {
            probeX = Math.nextAfter(hitX, Double.NEGATIVE_INFINITY);
        } else if (hitFace.getStepX() < 0) {
            probeX = Math.nextAfter(hitX, Double.POSITIVE_INFINITY);
        } else if (hitFace.getStepY() > 0) {
            probeY = Math.nextAfter(hitY, Double.NEGATIVE_INFINITY);
        } else if (hitFace.getStepY() < 0) {
            probeY = Math.nextAfter(hitY, Double.POSITIVE_INFINITY);
        } else if (hitFace.getStepZ() > 0) {
            probeZ = Math.nextAfter(hitZ, Double.NEGATIVE_INFINITY);
        } else if (hitFace.getStepZ() < 0) {
            probeZ = Math.nextAfter(hitZ, Double.POSITIVE_INFINITY);
        } else {
            return null;
        }

        BlockPos candidate = new BlockPos(
                SurfaceNetDensityField.fastFloor(probeX),
                SurfaceNetDensityField.fastFloor(probeY),
                SurfaceNetDensityField.fastFloor(probeZ));
        return physicalMaskContains(targetAnchor, mask, candidate) ? candidate : null;
    }

    /**
     * The side owner when it is present; otherwise the present masked block whose centre is nearest to
     * the hit and not in front of the hit face.
     */
    public static BlockPos physicalSupportOwner(double hitX, double hitY, double hitZ,
                                                Direction hitFace, long targetAnchor,
                                                int targetMask,
                                                Predicate<BlockPos> livePresence) {
        if (livePresence == null) return null;
        // The exact side owner takes priority, but only while livePresence still confirms it;
        // otherwise the nearest-centre search runs.
        BlockPos exact = physicalSolidSideOwner(hitX, hitY, hitZ, hitFace, targetAnchor, targetMask);
        if (exact != null && livePresence.test(exact)) return exact;

        int mask = targetMask & 0x7ffffff;
        if (hitFace == null || mask == 0
                || !Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
            return null;
        }
        int anchorX = BlockPos.getX(targetAnchor);
        int anchorY = BlockPos.getY(targetAnchor);
        int anchorZ = BlockPos.getZ(targetAnchor);
        double normalX = hitFace.getStepX();
        double normalY = hitFace.getStepY();
        double normalZ = hitFace.getStepZ();
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        int remaining = mask;
        while (remaining != 0) {
            int bit = Integer.numberOfTrailingZeros(remaining);
            remaining &= remaining - 1;
            int x = anchorX + bit / 9;
            int z = anchorZ + (bit / 3) % 3;
            int y = anchorY + bit % 3;
            double dx = x + 0.5D - hitX;
            double dy = y + 0.5D - hitY;
            double dz = z + 0.5D - hitZ;
            // A positive dot product with the face normal puts the block centre in front of the
            // hit face, so that block is rejected.
            if (dx * normalX + dy * normalY + dz * normalZ > 0.0D) continue;
            double distance = dx * dx + dy * dy + dz * dz;
            // Strict comparison keeps the lowest bit among equally distant centres, and
            // livePresence is queried only for a candidate that would improve on the current best.
            if (distance >= bestDistance) continue;
            BlockPos candidate = new BlockPos(x, y, z);
            if (!livePresence.test(candidate)) continue;
            best = candidate;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * The side owner shared by all four quad vertices, or null when they disagree.
     */
    public static BlockPos singularQuadPhysicalSolidSideOwner(float[] a, float[] b, float[] c, float[] d,
                                                              Direction hitFace, long targetAnchor,
                                                              int targetMask) {
        if (a == null || b == null || c == null || d == null
                || a.length < 3 || b.length < 3 || c.length < 3 || d.length < 3) {
            return null;
        }
        BlockPos first = physicalSolidSideOwner(a[0], a[1], a[2], hitFace, targetAnchor, targetMask);
        if (first == null) return null;
        BlockPos second = physicalSolidSideOwner(b[0], b[1], b[2], hitFace, targetAnchor, targetMask);
        BlockPos third = physicalSolidSideOwner(c[0], c[1], c[2], hitFace, targetAnchor, targetMask);
        BlockPos fourth = physicalSolidSideOwner(d[0], d[1], d[2], hitFace, targetAnchor, targetMask);
        // The shared owner counts only when all four vertices agree on a non-null result; a null
        // at any later vertex fails the equals test.
        return first.equals(second) && first.equals(third) && first.equals(fourth) ? first : null;
    }

    static boolean physicalMaskContains(long targetAnchor, int targetMask, BlockPos pos) {
        if (pos == null) return false;
        int localX = pos.getX() - BlockPos.getX(targetAnchor);
        int localY = pos.getY() - BlockPos.getY(targetAnchor);
        int localZ = pos.getZ() - BlockPos.getZ(targetAnchor);
        // Positions outside the 3x3x3 neighbourhood are rejected before the shift, keeping the bit
        // index in 0 to 26.
        if (localX < 0 || localX > 2 || localY < 0 || localY > 2 || localZ < 0 || localZ > 2) return false;
        int bit = localX * 9 + localZ * 3 + localY;
        return (targetMask & (1 << bit)) != 0;
    }

    /** Per-axis weight of the block at {@code cornerOffset} for a fine remainder in [0, 8). */
    static int baselineAxisWeight(int remainder, int cornerOffset) {
        // Weights on one axis add up to 16. With remainder 3 they are 5, 8 and 3, and with
        // remainder 0 the +1 block gets weight 0 and is skipped. The product over three axes is at
        // most 512, so 27 samples can't overflow an int.
        if (remainder < 0 || remainder >= 8) return 0;
        return switch (cornerOffset) {
            case -1 -> 8 - remainder;
            case 0 -> 8;
            case 1 -> remainder;
            default -> 0;
        };
    }

    /**
     * Groups positive weights by identity and returns the first index of the heaviest identity; ties go
     * to the identity seen first.
     */
    static int weightedWinnerByIdentity(Object[] materialIdentities, int[] weights, int count) {
        if (materialIdentities == null || weights == null || count <= 0
                || count > materialIdentities.length || count > weights.length || count > 27) return -1;
        // These arrays, including firstBits, are shared with the baseline pass, so this must not
        // run on a thread that is in the middle of resolveBaselineAtSolidFineNode.
        Object[] identities = BASELINE_SCRATCH.get().testIdentities;
        int[] totals = BASELINE_SCRATCH.get().testWeights;
        int[] first = BASELINE_SCRATCH.get().firstBits;
        int distinct = 0;
        for (int i = 0; i < count; i++) {
            Object identity = materialIdentities[i];
            int weight = weights[i];
            // Null identities and non-positive weights are ignored, so an input with none of
            // either returns -1.
            if (identity == null || weight <= 0) continue;
            int found = -1;
            for (int j = 0; j < distinct; j++) {
                if (identities[j] == identity) {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                found = distinct++;
                identities[found] = identity;
                totals[found] = 0;
                first[found] = i;
            }
            totals[found] += weight;
        }
        if (distinct == 0) return -1;
        int best = 0;
        for (int i = 1; i < distinct; i++) {
            // Strict comparison gives a tie to the identity whose first index is lowest.
            if (totals[i] > totals[best]) best = i;
        }
        int result = first[best];
        for (int i = 0; i < distinct; i++) {
            identities[i] = null;
            totals[i] = 0;
            first[i] = 0;
        }
        return result;
    }

    static int weightedCoWinnerMaskByIdentity(Object[] materialIdentities, int[] weights, int count) {
        if (materialIdentities == null || weights == null || count <= 0
                || count > materialIdentities.length || count > weights.length || count > 27) return 0;
        // Uses the same thread-local arrays as the baseline pass and weightedWinnerByIdentity, and
        // leaves them zeroed on return.
        BaselineScratch scratch = BASELINE_SCRATCH.get();
        Object[] identities = scratch.testIdentities;
        int[] totals = scratch.testWeights;
        int[] first = scratch.firstBits;
        int distinct = 0;
        for (int i = 0; i < count; i++) {
            Object identity = materialIdentities[i];
            int weight = weights[i];
            if (identity == null || weight <= 0) continue;
            int found = -1;
            for (int j = 0; j < distinct; j++) {
                if (identities[j] == identity) {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                found = distinct++;
                identities[found] = identity;
                totals[found] = 0;
                first[found] = i;
            }
            totals[found] += weight;
        }
        if (distinct == 0) return 0;
        int best = totals[0];
        for (int i = 1; i < distinct; i++) best = Math.max(best, totals[i]);
        int result = 0;
        for (int material = 0; material < distinct; material++) {
            if (totals[material] != best) continue;
            int maximumWeight = -1;
            int materialMask = 0;
            for (int i = 0; i < count; i++) {
                if (materialIdentities[i] != identities[material]) continue;
                int weight = weights[i];
                if (weight > maximumWeight) {
                    maximumWeight = weight;
                    // A non-positive first weight sets the maximum without adding a bit, so only
                    // positive weights enter the mask; bit i is the array index, which count <= 27
                    // keeps within 27 bits.
                    materialMask = weight > 0 ? 1 << i : 0;
                } else if (weight > 0 && weight == maximumWeight) {
                    materialMask |= 1 << i;
                }
            }
            result |= materialMask;
        }
        for (int i = 0; i < distinct; i++) {
            identities[i] = null;
            totals[i] = 0;
            first[i] = 0;
        }
        return result;
    }

    private static BlockState effectiveStructuralState(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockState live = level.getBlockState(pos);
        BlockEntity carrier = needsCarrierBlockEntity(live)
                ? level.getBlockEntity(pos)
                : null;
        BlockState effective = live;
        boolean overlay;
        if (carrier instanceof SculptedBlockEntity sculpted) {
            // Unlike resolve, a carrier with no original state yields null here, so the structural
            // check below rejects that sample.
            effective = sculpted.getOriginalState();
            overlay = false;
        } else if (carrier instanceof ShovelSculptedBlockEntity fragment) {
            effective = fragment.getOriginalState();
            overlay = fragment.isSnowOverlay();
        } else {
            overlay = live != null && (live.is(Blocks.SNOW) || live.is(Blocks.POWDER_SNOW)
                    || live.getBlock() instanceof SnowSculptedBlock);
        }
        // Overlay snow is dropped before the whitelist check; a null effective state also comes
        // back as null.
        return !overlay && isStructuralCarrierMaterial(effective) ? effective : null;
    }

    private static void clearBaselineScratch(BaselineScratch scratch) {
        // Resets all 27 slots, not just those used, because skipped samples are never written and
        // must read as null and zero.
        for (int i = 0; i < 27; i++) {
            scratch.states[i] = null;
            scratch.weights[i] = 0;
            scratch.materials[i] = null;
            scratch.materialBlocks[i] = null;
            scratch.materialWeights[i] = 0;
            scratch.firstBits[i] = 0;
        }
    }

    static boolean needsCarrierBlockEntity(BlockState state) {
        return state != null && isCarrierBlockKind(
                state.getBlock() instanceof SculptedBlock,
                state.getBlock() instanceof ShovelSculptedBlock);
    }

    static boolean isCarrierBlockKind(boolean sculptedBlock, boolean shovelSculptedBlock) {
        return sculptedBlock || shovelSculptedBlock;
    }

    static int dominantCornerIndex(Object[] stableCorners, boolean[] visualOverlays) {
        if (stableCorners == null || stableCorners.length < 8
                || visualOverlays == null || visualOverlays.length < 8) return -1;
        DominantScratch scratch = DOMINANT_SCRATCH.get();
        Object[] candidates = scratch.candidateStates;
        int[] counts = scratch.counts;
        int[] firstCorners = scratch.firstCorners;
        int distinct = 0;
        for (int i = 0; i < 8; i++) {
            Object candidate = stableCorners[i];
            if (visualOverlays[i] || candidate == null) continue;
            int found = -1;
            for (int j = 0; j < distinct; j++) {
                // BlockState values are compared by identity first, then by equals.
                if (candidates[j] == candidate || candidates[j].equals(candidate)) {
                    found = j;
                    break;
                }
            }
            if (found >= 0) {
                counts[found]++;
            } else {
                candidates[distinct] = candidate;
                counts[distinct] = 1;
                // Candidates are found in corner order, so the first corner of a lower slot is
                // always earlier.
                firstCorners[distinct] = i;
                distinct++;
            }
        }
        if (distinct == 0) return -1;
        int best = 0;
        for (int i = 1; i < distinct; i++) {
            if (counts[i] > counts[best]) best = i;   // earliest first corner wins ties
        }
        int result = firstCorners[best];
        for (int i = 0; i < distinct; i++) {
            candidates[i] = null;
            counts[i] = 0;
            firstCorners[i] = 0;
        }
        return result;
    }

    /**
     * Like {@link #dominantCornerIndex}, but returns {@code -1} when the highest count is tied. Snow
     * overlay corners are excluded before counting.
     */
    static int dominantUniqueCornerIndex(Object[] stableCorners, boolean[] visualOverlays) {
        if (stableCorners == null || stableCorners.length < 8
                || visualOverlays == null || visualOverlays.length < 8) return -1;
        DominantScratch scratch = DOMINANT_SCRATCH.get();
        Object[] candidates = scratch.candidateStates;
        int[] counts = scratch.counts;
        int[] firstCorners = scratch.firstCorners;
        int distinct = 0;
        for (int i = 0; i < 8; i++) {
            Object candidate = stableCorners[i];
            if (visualOverlays[i] || candidate == null) continue;
            int found = -1;
            for (int j = 0; j < distinct; j++) {
                if (candidates[j] == candidate || candidates[j].equals(candidate)) {
                    found = j;
                    break;
                }
            }
            if (found < 0) {
                found = distinct++;
                candidates[found] = candidate;
                firstCorners[found] = i;
            }
            // A newly found candidate is never given a starting count here, so this increment
            // relies on the scratch counts being all zero on entry; the reset loop below keeps
            // that true for the next call on this thread.
            counts[found]++;
        }
        int best = -1;
        boolean tied = false;
        for (int i = 0; i < distinct; i++) {
            // A new strict maximum resets the tie flag; an equal count seen later sets it, and the
            // result is then -1.
            if (best < 0 || counts[i] > counts[best]) {
                best = i;
                tied = false;
            } else if (counts[i] == counts[best]) {
                tied = true;
            }
        }
        int result = best >= 0 && !tied ? firstCorners[best] : -1;
        for (int i = 0; i < distinct; i++) {
            candidates[i] = null;
            counts[i] = 0;
            firstCorners[i] = 0;
        }
        return result;
    }

    /**
     * A non-air, fluid-free, whitelisted block that is not snow layers, powder snow or a dedicated
     * snow block.
     */
    public static boolean isStructuralCarrierMaterial(BlockState state) {
        return isStructuralCarrierMaterial(state,
                state != null && SmoothTerrainConfigManager.isWhitelistedBlock(state));
    }

    static boolean isStructuralCarrierMaterial(BlockState state, boolean whitelistedBlock) {
        return state != null && isStructuralCarrierMaterial(
                !state.isAir(), state.getFluidState().isEmpty(),
                state.is(Blocks.SNOW), state.is(Blocks.POWDER_SNOW),
                state.getBlock() instanceof SnowSculptedBlock, whitelistedBlock);
    }

    static boolean isStructuralCarrierMaterial(boolean present, boolean fluidFree,
                                               boolean groundedSnowLayer, boolean powderSnow,
                                               boolean dedicatedSnowOverlay, boolean whitelistedBlock) {
        return present && fluidFree && !groundedSnowLayer && !powderSnow
                && !dedicatedSnowOverlay && whitelistedBlock;
    }

    private static boolean isRenderableSolidMaterial(BlockState state) {
        return isStructuralCarrierMaterial(state);
    }

    private static boolean isEligibleTerrain(BlockState state) {
        Block block = state.getBlock();
        // 排除基岩、雪层、粉雪与空气。
        if (block == Blocks.BEDROCK
                || block == Blocks.SNOW
                || block == Blocks.POWDER_SNOW
                || state.isAir()) {
            return false;
        }
        // 排除树叶、原木与木板。
        if (state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.PLANKS)) {
            return false;
        }
        // 需具备规范方块物品，且在配置白名单中。
        return SurfaceMaterialFragment.hasCanonicalBlockItem(block)
                && SmoothTerrainConfigManager.isWhitelistedBlock(state);
    }

    private static final class DominantScratch {
        final BlockState[] cornerStates = new BlockState[8];
        final boolean[] cornerOverlays = new boolean[8];
        final long[] cornerPositions = new long[8];
        final Object[] candidateStates = new Object[8];
        final int[] counts = new int[8];
        final int[] firstCorners = new int[8];
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    }

    private static final class BaselineScratch {
        final BlockState[] states = new BlockState[27];
        final int[] weights = new int[27];
        final BlockState[] materials = new BlockState[27];
        final Block[] materialBlocks = new Block[27];
        final int[] materialWeights = new int[27];
        final int[] firstBits = new int[27];
        final Object[] testIdentities = new Object[27];
        final int[] testWeights = new int[27];
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    }
}
