/*
 * Levels a patch of terrain toward one flat height on the server, as a single all-or-nothing
 * transaction over block states, sculpt volumes and the actor's cargo container. levelToHeight
 * validates the request and turns an oriented footprint into block columns. It scans a vertical
 * band of each column into cell plans, then picks one seed cell whose 3x3x3 cohort is reconciled
 * along shared density seams and fits the touched-block budget. Cut and fill mass is balanced per
 * material against cargo, permissions and place events are checked, and cells are staged in place,
 * with re-validation and snapshot rollback between steps. Only after the cargo commit and a final
 * world check are collision caches, nearby terrain and client volume packets updated.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceNetLevelingApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.SculptVolumeBatchPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Server-side SurfaceNet leveling transaction. */
public final class SurfaceLevelingService {
    /**
     * Per-call work limits. MAX_FOOTPRINT_COLUMNS also caps cohort size in buildSeamCohort and
     * reconcileSeams. MAX_SCANNED_CELLS caps the band cells (columns times levels) plus every
     * cohort neighbour inspected across all seed attempts. MAX_TOUCHED_BLOCKS caps both the
     * request and the number of cells one transaction may change. The vertical radius and the half
     * extents are in blocks.
     */
    private static final int MAX_FOOTPRINT_COLUMNS = 96;
    private static final int MAX_SCANNED_CELLS = 768;
    private static final int MAX_TOUCHED_BLOCKS = 96;
    private static final int MAX_VERTICAL_RADIUS = 6;
    private static final double MAX_HALF_EXTENT = 4.0D;
    /**
     * Upper bound on the absolute value of centerX and centerZ, enforced by finiteBounded before
     * any block position is built from them.
     */
    private static final double MAX_WORLD_COORDINATE = 3.0000001E07;

    private SurfaceLevelingService() {}

    /**
     * Every rejection returns unchanged(status) with no world or cargo change. Success returns
     * status 2, or 3 when the result is incomplete, together with total cut, total fill, their
     * difference and the changed-cell count. If a failure after staging cannot be rolled back, or
     * the cargo side cannot be undone, an IllegalStateException is thrown instead of a result. An
     * ArithmeticException from mass overflow also escapes. The forward vector need not be unit
     * length, and only its XZ direction is used.
     */
    public static SurfaceNetLevelingApi.Result levelToHeight(
            final ServerLevel level,
            final ServerPlayer actor,
            final Container fragments,
            final double centerX,
            final double centerY,
            final double centerZ,
            final double forwardX,
            final double forwardZ,
            final double targetHeight,
            final double halfWidth,
            final double halfLength,
            final int verticalRadius,
            final int requestedMaxTouchedBlocks) {
        if (!validRequest(level, actor, fragments, centerX, centerY, centerZ, forwardX, forwardZ,
                targetHeight, halfWidth, halfLength, verticalRadius, requestedMaxTouchedBlocks)) {
            return unchanged(0);
        }

        // Normalises the forward direction. validRequest requires a length above 1e-6, so the
        // division is finite. (lx, lz) is forward rotated a quarter turn in the XZ plane. Example:
        // forward (3, 4) gives inv 0.2, f = (0.6, 0.8) and l = (-0.8, 0.6).
        final double invForward = 1.0D / Math.hypot(forwardX, forwardZ);
        final double fx = forwardX * invForward;
        final double fz = forwardZ * invForward;
        final double lx = -fz;
        final double lz = fx;
        // Returns null when the bounding box is too large. It returns an unsorted list of
        // MAX_FOOTPRINT_COLUMNS + 1 entries as soon as that count is passed, which is why the size
        // is checked again below.
        final List<Column> columns = footprintColumns(
                centerX, centerZ, fx, fz, lx, lz, halfWidth, halfLength);
        if (columns == null || columns.isEmpty()) {
            return unchanged(0);
        }
        if (columns.size() > MAX_FOOTPRINT_COLUMNS) {
            return unchanged(8);
        }
        // Clamps the scan band to the build height around the floored target. Example:
        // targetHeight 64.3 with radius 6 gives targetBlock 64 and band 58..70, so 13 levels. With
        // 35 columns that is 455 cells, within 768; with 96 columns it would be 1248 and return
        // status 8.
        final int targetBlock = (int) Math.floor(targetHeight);
        final int minY = Math.max(level.getMinBuildHeight(), targetBlock - verticalRadius);
        final int maxY = Math.min(level.getMaxBuildHeight() - 1, targetBlock + verticalRadius);
        final int levels = maxY - minY + 1;
        // The long cast keeps the product from overflowing. levels is zero or less only when
        // clamping to the build limits leaves an empty band.
        if (levels <= 0 || (long) levels * columns.size() > MAX_SCANNED_CELLS) {
            return unchanged(8);
        }
        final AABB scanBounds = scanBounds(columns, minY, maxY);
        if (scanBounds == null || !level.getWorldBorder().isWithinBounds(scanBounds)) {
            return unchanged(7);
        }

        // Every chunk under the footprint must already be loaded, because getChunkNow does not
        // load chunks. Only the null result is used here. Chunks are fetched again per plan,
        // cohort member and snapshot, and compared by identity later.
        final Map<Long, LevelChunk> loadedChunks = loadedChunks(level, columns);
        if (loadedChunks == null) {
            return unchanged(4);
        }
        // Cargo is captured once. Every availability figure used in seed planning, the cluster
        // allocation and the final per-material check comes from this snapshot. The plan built
        // from it is re-checked with remainsValid before commit.
        final SurfaceFragmentMassPlan.Snapshot cargoSnapshot =
                SurfaceFragmentMassPlan.capture(fragments);
        if (cargoSnapshot == null) {
            return unchanged(7);
        }

        // supports holds one fence per column that has a usable solid below or at the target.
        // plans collects the scanned cells whose density must change; these are the seed
        // candidates. targetByPos holds a plan for every available scanned cell, including
        // unchanged ones, so cohort neighbours can reuse it. scannedPositions is shared with
        // buildSeamCohort so that all inspected cells count toward MAX_SCANNED_CELLS.
        final List<SupportFence> supports = new ArrayList<>();
        List<CellPlan> plans = new ArrayList<>();
        final Map<Long, CellPlan> targetByPos = new LinkedHashMap<>();
        final Map<Long, InputCell> scannedInputs = new LinkedHashMap<>();
        final Set<Long> scannedPositions = new HashSet<>(
                Math.min(MAX_SCANNED_CELLS, levels * columns.size()) * 2);
        boolean incomplete = false;
        boolean touchedProductionBlocked = false;
        for (final Column column : columns) {
            // The support is found before the column's cells are inspected, because air cells
            // borrow the support's material. Without a support, air that needs fill is blocked.
            final SupportFence support = findSupport(level, column, targetBlock, minY);
            if (support != null) {
                supports.add(support);
            }
            for (int y = minY; y <= maxY; ++y) {
                final BlockPos pos = new BlockPos(column.x, y, column.z);
                scannedPositions.add(pos.asLong());
                // The per-cell target density is derived from the fractional height. A null here
                // ends the whole call with status 0, even after other cells were planned.
                final byte[] target = FlatGradeDensityPlanner.targetDensity(pos, targetHeight);
                if (target == null) {
                    return unchanged(0);
                }
                final InputCell input = inspectInput(level, pos, target, support);
                // A blocked cell is skipped rather than failing the call. It forces an incomplete
                // result and, if no seed succeeds, turns status 1 into 7.
                if (input.disposition == InputDisposition.BLOCKED) {
                    incomplete = true;
                    touchedProductionBlocked = true;
                } else if (input.disposition != InputDisposition.NONE) {
                    scannedInputs.put(pos.asLong(), input);
                    // Any available cell gets a plan and an entry in targetByPos. Only cells whose
                    // current density differs from the target are added to the seed candidates.
                    final CellPlan plan = CellPlan.create(input, target, column.distanceSquared);
                    if (plan == null) {
                        return unchanged(7);
                    }
                    targetByPos.put(pos.asLong(), plan);
                    if (!Arrays.equals(plan.current, plan.target)) {
                        plans.add(plan);
                    }
                }
            }
        }
        // Support fences captured column by column are re-checked once the whole band is scanned.
        // A support that changed in the meantime ends the call with status 6.
        if (!supportsRemainValid(level, supports)) {
            return unchanged(6);
        }
        if (plans.isEmpty()) {
            return unchanged(incomplete ? 7 : 1);
        }
        // Each seed needs its chunk before buildSeamCohort, which fails with status 9 for a seed
        // without one.
        for (final CellPlan plan : plans) {
            plan.chunk = level.getChunkSource().getChunkNow(plan.pos.getX() >> 4, plan.pos.getZ() >> 4);
            if (plan.chunk == null) {
                return unchanged(4);
            }
        }

        // Seeds are tried from the lowest Y up, then by distance to the footprint centre, then by
        // X and Z, so the order is deterministic. Example: a cell at y 62 with distance 4.0 is
        // tried before a cell at y 63 with distance 0.5.
        final int touchedBudget = Math.min(requestedMaxTouchedBlocks, MAX_TOUCHED_BLOCKS);
        final List<CellPlan> seedAttempts = new ArrayList<>(plans);
        seedAttempts.sort(Comparator.comparingInt((final CellPlan plan) -> plan.pos.getY())
                .thenComparingDouble(plan -> plan.distanceSquared)
                .thenComparingInt(plan -> plan.pos.getX())
                .thenComparingInt(plan -> plan.pos.getZ()));
        // The loop below commits at most one seed's cohort per call. With more than one candidate
        // seed, some differing cells are left for later calls, so the result is marked incomplete
        // in advance.
        final boolean unselectedSeedsHiddenByBudget = seedAttempts.size() > 1;
        if (unselectedSeedsHiddenByBudget) {
            incomplete = true;
        }
        List<CohortMember> cohort = null;
        List<CellPlan> selectedPlans = null;
        boolean selectedSeedIncomplete = false;
        boolean selectedClusterTouchedBudget = false;
        boolean allEffectivelyEqualRejectedSeeds = true;
        // Each seed attempt runs in order. It builds the cohort, caps the seed target at shared
        // nodes, tries a seed-only fill and reconciles the seams. If that changes nothing or
        // exceeds the budget, it falls back to a single shared-node cluster. The first candidate
        // that changes something within budget and passes the cohort permission check is selected.
        // Errors in cohort building, planning or permissions end the call instead of moving on to
        // the next seed.
        for (final CellPlan seed : seedAttempts) {
            final CohortBuild cohortBuild = buildSeamCohort(
                    level, List.of(seed), targetByPos, scannedInputs, scannedPositions,
                    centerX, centerZ);
            if (cohortBuild.status != 1) {
                return unchanged(cohortBuild.status);
            }
            final List<CohortMember> candidateCohort = cohortBuild.members;
            // Boundary nodes of the seed are capped by the cells that share them, so the seed
            // never aims at a seam value its neighbours cannot match. Null ends the call with
            // status 9.
            final byte[] effectiveSeedTarget = effectiveSeedTarget(seed, candidateCohort);
            if (effectiveSeedTarget == null) {
                return unchanged(9);
            }
            // Records whether the seed was already at its capped target. If every rejected seed
            // was, and no cell was blocked, the call reports status 1 instead of 7.
            final boolean effectiveEqualsCurrent = Arrays.equals(seed.current, effectiveSeedTarget);
            final SeedCandidate candidate = prepareSeedCandidate(
                    seed, effectiveSeedTarget, cargoSnapshot);
            if (candidate == null) {
                return unchanged(9);
            }
            List<CellPlan> candidatePlans = List.of();
            boolean candidateComplete = false;
            // A changed seed-only fill is written into the seed member. reconcileSeams may then
            // adjust neighbour candidates along shared seams, so candidatePlans can include
            // neighbours as well as the seed.
            if (candidate.changed()) {
                applySeedCandidate(candidateCohort, seed);
                if (!reconcileSeams(candidateCohort)) {
                    return unchanged(9);
                }
                final List<CellPlan> changedPlans = changedPlans(candidateCohort);
                if (changedPlans == null) {
                    return unchanged(9);
                }
                candidatePlans = changedPlans;
                // Complete only if cargo covered the whole fill and the reconciled seed density
                // equals the capped target exactly; otherwise the committed result is incomplete.
                candidateComplete = candidate.complete()
                        && seedReachedTarget(candidateCohort, effectiveSeedTarget);
            }
            // Fall back to a shared-node cluster allocation from the unmodified cohort.
            if (candidatePlans.isEmpty() || candidatePlans.size() > touchedBudget) {
                // Exceeding the budget is remembered so that, if no seed is ever selected, the
                // call returns status 8 rather than 1 or 7.
                if (candidatePlans.size() > touchedBudget) {
                    selectedClusterTouchedBudget = true;
                }
                // Candidates are reset to current densities before the cluster attempt. The
                // cluster writes candidates only for cells sharing one node, and every other
                // member must read as unchanged.
                resetCohortCandidates(candidateCohort);
                final SharedClusterCandidate cluster =
                        prepareSharedNodeCluster(seed, effectiveSeedTarget,
                                candidateCohort, cargoSnapshot);
                // A null cluster, for example one whose allocation count did not match the
                // bindings, is treated like no change and does not end the call.
                if (cluster != null && cluster.changed()) {
                    final List<CellPlan> changedPlans = changedPlans(candidateCohort);
                    if (changedPlans == null) {
                        return unchanged(9);
                    }
                    candidatePlans = changedPlans;
                    candidateComplete = cluster.complete()
                            && seedReachedTarget(candidateCohort, effectiveSeedTarget);
                } else {
                    candidatePlans = List.of();
                }
            }
            if (candidatePlans.isEmpty()) {
                // Cleared as soon as any rejected seed still differed from its capped target.
                allEffectivelyEqualRejectedSeeds &= effectiveEqualsCurrent;
                continue;
            }
            if (candidatePlans.size() > touchedBudget) {
                // Try a later seed whose cohort fits the touched-block budget.
                selectedClusterTouchedBudget = true;
                continue;
            }
            // Interaction rights are checked for every cohort member, including neighbours that
            // stay unchanged. A denial returns status 5 and an exception returns 7, without trying
            // later seeds.
            final int permissionStatus = preflightCohortPermissions(
                    level, actor, candidateCohort);
            if (permissionStatus != 1) {
                return unchanged(permissionStatus);
            }
            cohort = candidateCohort;
            selectedPlans = candidatePlans;
            selectedSeedIncomplete = !candidateComplete;
            break;
        }
        // No seed was selected. Status 8 if any candidate exceeded the budget; otherwise 1 only
        // when every rejected seed already matched its capped target and no scanned cell was
        // blocked; otherwise 7.
        if (cohort == null || selectedPlans == null) {
            if (selectedClusterTouchedBudget) {
                return unchanged(8);
            }
            // A blocked column keeps the result from reporting completion.
            return unchanged(allEffectivelyEqualRejectedSeeds && !touchedProductionBlocked
                    ? 1
                    : 7);
        }
        incomplete |= selectedSeedIncomplete;
        // From here on plans holds only the selected cohort's changed cells. These can include
        // neighbours outside the scanned band, created in changedPlans from their current density.
        plans = selectedPlans;

        // Mass accounting for each changed cell. base is the cut floor between current and after.
        // Cut is current minus base and fill is after minus base, each floored at zero. Example:
        // current 120, base 80, after 100 gives cut 40 and fill 20. A cell that ends fully empty
        // retires to AIR, and its volume's harvest remainder is released as extra cut credit.
        // addExact throws on overflow.
        long totalCut = 0L;
        long totalFill = 0L;
        int removalReservations = 0;
        for (final CellPlan plan : plans) {
            plan.base = FlatGradeDensityPlanner.cutFloor(plan.current, plan.after);
            if (plan.base == null) {
                return unchanged(9);
            }
            final int currentMass = FlatGradeDensityPlanner.massUnits(plan.current);
            final int baseMass = FlatGradeDensityPlanner.massUnits(plan.base);
            final int afterMass = FlatGradeDensityPlanner.massUnits(plan.after);
            plan.densityCutMass = Math.max(0, currentMass - baseMass);
            plan.filledMass = Math.max(0, afterMass - baseMass);
            plan.retireToAir = FlatGradeDensityPlanner.isAll(plan.after, 0);
            // Ordinary and air cells have no before volume, so they release no remainder. A
            // negative remainder from the planner ends the call with status 9.
            plan.releasedRemainder = plan.beforeVolume == null ? 0
                    : FlatGradeDensityPlanner.retirementRemainder(
                            plan.after, plan.beforeVolume.harvestRemainderUnits());
            if (plan.releasedRemainder < 0) {
                return unchanged(9);
            }
            plan.cutCreditMass = Math.addExact(plan.densityCutMass, plan.releasedRemainder);
            totalCut = Math.addExact(totalCut, plan.cutCreditMass);
            totalFill = Math.addExact(totalFill, plan.filledMass);
            if (plan.retireToAir) {
                ++removalReservations;
            }
        }
        // Per-material cargo delta plus cut credit and fill debit; every fill must be
        // covered by available cargo and the cut credit of the same material.
        final Map<Block, Long> cargoDelta = new IdentityHashMap<>();
        final Map<Block, Long> cutCreditByMaterial = new IdentityHashMap<>();
        final Map<Block, Long> fillDebitByMaterial = new IdentityHashMap<>();
        for (final CellPlan plan : plans) {
            // A positive delta means the material's cargo grows. Example: stone cut 40 and fill 20
            // gives +20; dirt cut 0 and fill 15 gives -15. Identity maps are used because Block
            // instances are keys by identity.
            cargoDelta.merge(plan.material, (long) plan.cutCreditMass - plan.filledMass,
                    Math::addExact);
            cutCreditByMaterial.merge(plan.material, (long) plan.cutCreditMass, Math::addExact);
            fillDebitByMaterial.merge(plan.material, (long) plan.filledMass, Math::addExact);
        }
        // Each material's fill must be covered by that material's cargo plus its own cut credit;
        // other materials cannot help. Example: dirt fill 15 with 10 in cargo and no dirt cut
        // needs 15 but has 10, so the call returns status 9.
        for (final Map.Entry<Block, Long> fill : fillDebitByMaterial.entrySet()) {
            final long available = Math.addExact(
                    cargoSnapshot.availableMass(fill.getKey()),
                    cutCreditByMaterial.getOrDefault(fill.getKey(), 0L));
            if (fill.getValue() > available) {
                return unchanged(9);
            }
        }
        // Cross-checks the two summations. The overall net must equal the sum of the per-material
        // deltas, or the call returns status 9.
        if (totalCut - totalFill != cargoDelta.values().stream()
                .mapToLong(Long::longValue).sum()) {
            return unchanged(9);
        }
        // tryPlan returns null when the cargo container cannot absorb or supply the deltas, and
        // the call returns status 8.
        final SurfaceFragmentMassPlan.Plan cargoPlan =
                SurfaceFragmentMassPlan.tryPlan(cargoSnapshot, cargoDelta);
        if (cargoPlan == null) {
            return unchanged(8);
        }
        // Capacity for every cell that will become AIR is checked before any world change. It is
        // checked again after staging, and finally claimed by reserveAirPublications.
        if (!SurfaceCommittedAirNeighborQueue.canAdmit(level, removalReservations)) {
            return unchanged(8);
        }
        final int permissionStatus;
        try {
            // Excavation and interaction rights for the changed cells only. An exception from a
            // permission hook is turned into status 7 rather than escaping.
            permissionStatus = preflightPermissions(level, actor, plans);
        } catch (final RuntimeException ex) {
            return unchanged(7);
        }
        if (permissionStatus != 1) {
            return unchanged(permissionStatus);
        }
        if (!level.getWorldBorder().isWithinBounds(scanBounds)
                || !cohortRemainsValid(level, cohort, false)
                || !inputsRemainValid(level, plans)
                || !supportsRemainValid(level, supports)
                || !cargoPlan.remainsValid()) {
            return unchanged(6);
        }
        if (!captureSnapshots(level, plans)) {
            return unchanged(6);
        }
        if (!level.getWorldBorder().isWithinBounds(scanBounds)
                || !cohortRemainsValid(level, cohort, false)
                || !inputsRemainValid(level, plans)
                || !supportsRemainValid(level, supports)
                || !cargoPlan.remainsValid()) {
            return unchanged(6);
        }
        // Cells are staged in plan order, which changedPlans sorted bottom-up. On failure the
        // count is index + 1, because stage marks stageAttempted first and a failed cell may be
        // partly written. rollbackOrThrow throws if the world cannot be restored.
        for (int index = 0; index < plans.size(); ++index) {
            final CellPlan plan = plans.get(index);
            boolean staged;
            try {
                staged = stage(level, plan);
            } catch (final RuntimeException ex) {
                staged = false;
            }
            if (!staged) {
                rollbackOrThrow(level, plans, index + 1);
                return unchanged(6);
            }
        }
        // After staging, place events are posted for cells that gained mass, and the untouched
        // surroundings are re-fenced. The cohort check skips changed members and the support check
        // skips changed positions, since those now differ by design. Any failure rolls back every
        // staged cell and returns status 5.
        if (!postPlacementEvents(level, actor, plans)
                || !level.getWorldBorder().isWithinBounds(scanBounds)
                || !postconditionsHold(level, plans)
                || !cohortRemainsValid(level, cohort, true)
                || !immutableSupportsRemainValid(level, supports, plans)
                || !cargoPlan.remainsValid()
                || !SurfaceCommittedAirNeighborQueue.canAdmit(level, removalReservations)) {
            rollbackOrThrow(level, plans, plans.size());
            return unchanged(5);
        }
        // Packet entries are collected, and AIR publication slots are reserved as the last step
        // before the cargo commit. Any failure rolls back the world and returns status 8.
        if (!collectVolumeEntries(plans)
                || !level.getWorldBorder().isWithinBounds(scanBounds)
                || !postconditionsHold(level, plans)
                || !cohortRemainsValid(level, cohort, true)
                || !immutableSupportsRemainValid(level, supports, plans)
                || !reserveAirPublications(level, plans)) {
            rollbackOrThrow(level, plans, plans.size());
            return unchanged(8);
        }
        try {
            // A false commit left the cargo untouched, so only the world is restored. An
            // IllegalStateException means the cargo side cannot be undone: the world is restored
            // as far as possible and the exception is rethrown. If the world could not be restored
            // either, a suppressed note records that.
            if (!cargoPlan.commit()) {
                rollbackOrThrow(level, plans, plans.size());
                return unchanged(6);
            }
        } catch (final IllegalStateException cargoCommitFailure) {
            // The cargo commit cannot be undone; restore the world and rethrow.
            if (!rollbackWorld(level, plans, plans.size())) {
                cargoCommitFailure.addSuppressed(new IllegalStateException(
                        "World rollback also failed after unrecoverable cargo commit"));
            }
            throw cargoCommitFailure;
        }
        // Re-check the world after the cargo commit; on failure both sides are rolled back.
        if (!level.getWorldBorder().isWithinBounds(scanBounds)
                || !postconditionsHold(level, plans)
                || !cohortRemainsValid(level, cohort, true)
                || !immutableSupportsRemainValid(level, supports, plans)) {
            // Cargo is rolled back first, then the world. Status 6 is returned only if both
            // succeed. A cargo rollback exception is rethrown, and any other partial restore
            // raises an IllegalStateException.
            boolean cargoRestored = false;
            IllegalStateException cargoRollbackFailure = null;
            try {
                cargoRestored = cargoPlan.rollbackCommitted();
            } catch (final IllegalStateException ex) {
                cargoRollbackFailure = ex;
            }
            final boolean worldRestored = rollbackWorld(level, plans, plans.size());
            if (cargoRollbackFailure != null) {
                if (!worldRestored) {
                    cargoRollbackFailure.addSuppressed(new IllegalStateException(
                            "World rollback also failed after unrecoverable cargo rollback"));
                }
                throw cargoRollbackFailure;
            }
            if (cargoRestored && worldRestored) {
                return unchanged(6);
            }
            throw new IllegalStateException("Could not restore failed SurfaceNet leveling transaction");
        }
        // Side effects are published only after every check has passed. The reported net, cut
        // minus fill, equals the summed cargo delta verified above.
        publish(level, plans);
        final int status = incomplete ? 3 : 2;
        return new SurfaceNetLevelingApi.Result(status, true, incomplete,
                totalCut, totalFill, totalCut - totalFill, plans.size());
    }

    /**
     * Accepts only calls made on the server thread for a live actor in this level. Centre X and Z
     * must be finite and bounded, and centre Y only finite. Forward needs an XZ length above 1e-6.
     * Height must lie in [minBuildHeight, maxBuildHeight). Half extents must lie in 0.125..4.0,
     * the radius in 1..6 and the touched-block limit in 1..96. Example: a half width of 0.1 or a
     * radius of 7 is rejected, and the caller returns status 0.
     */
    private static boolean validRequest(
            final ServerLevel level, final ServerPlayer actor, final Container fragments,
            final double cx, final double cy, final double cz, final double fx, final double fz,
            final double height, final double width, final double length,
            final int radius, final int maxTouchedBlocks) {
        return level != null && actor != null && fragments != null
                && level.getServer() != null && level.getServer().isSameThread()
                && actor.level() == level && actor.isAlive()
                && finiteBounded(cx) && Double.isFinite(cy) && finiteBounded(cz)
                && Double.isFinite(fx) && Double.isFinite(fz) && Math.hypot(fx, fz) > 1.0e-6D
                && Double.isFinite(height)
                && height >= level.getMinBuildHeight() && height < level.getMaxBuildHeight()
                && Double.isFinite(width) && width >= 0.125D && width <= MAX_HALF_EXTENT
                && Double.isFinite(length) && length >= 0.125D && length <= MAX_HALF_EXTENT
                && radius >= 1 && radius <= MAX_VERTICAL_RADIUS
                && maxTouchedBlocks >= 1 && maxTouchedBlocks <= MAX_TOUCHED_BLOCKS;
    }

    /**
     * NaN and the infinities fail the isFinite test before the magnitude comparison.
     */
    private static boolean finiteBounded(final double value) {
        return Double.isFinite(value) && Math.abs(value) <= MAX_WORLD_COORDINATE;
    }

    /**
     * Rasterises a rectangle centred at (cx, cz), with halfLength along forward and halfWidth
     * along left, into block columns. The bounding box is the rectangle's axis extents plus a 0.75
     * margin, and more than 384 box columns is rejected with null. A column is kept when the
     * square's projection overlaps the rectangle on both axes. Example: forward (1, 0), halfLength
     * 3, halfWidth 2, centre (0.5, 0.5) gives box x -4..4 and z -3..3; the tests keep x -3..3 and
     * z -2..2, which is 35 columns.
     */
    private static List<Column> footprintColumns(
            final double cx, final double cz, final double fx, final double fz,
            final double lx, final double lz, final double halfWidth, final double halfLength) {
        final double extentX = Math.abs(fx) * halfLength + Math.abs(lx) * halfWidth + 0.75D;
        final double extentZ = Math.abs(fz) * halfLength + Math.abs(lz) * halfWidth + 0.75D;
        final int minX = (int) Math.floor(cx - extentX);
        final int maxX = (int) Math.floor(cx + extentX);
        final int minZ = (int) Math.floor(cz - extentZ);
        final int maxZ = (int) Math.floor(cz + extentZ);
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 384L) {
            return null;
        }
        final List<Column> result = new ArrayList<>();
        // Half the projected width of a unit block square onto the forward axis. Adding it to
        // halfLength keeps any column whose square overlaps the rectangle, not only columns whose
        // centre lies inside. zExtent does the same on the left axis.
        final double xExtent = 0.5D * (Math.abs(fx) + Math.abs(fz));
        final double zExtent = 0.5D * (Math.abs(lx) + Math.abs(lz));
        for (int x = minX; x <= maxX; ++x) {
            for (int z = minZ; z <= maxZ; ++z) {
                final double dx = x + 0.5D - cx;
                final double dz = z + 0.5D - cz;
                if (Math.abs(dx * fx + dz * fz) > halfLength + xExtent + 1.0e-9D
                        || Math.abs(dx * lx + dz * lz) > halfWidth + zExtent + 1.0e-9D) {
                    continue;
                }
                result.add(new Column(x, z, dx * dx + dz * dz));
                if (result.size() > MAX_FOOTPRINT_COLUMNS) {
                    return result;
                }
            }
        }
        // The list is sorted by X then Z so the scan order and distances do not depend on
        // rasterisation order. Sorting is skipped on the early oversize return, which the caller
        // rejects anyway.
        result.sort(Comparator.comparingInt((final Column column) -> column.x)
                .thenComparingInt(column -> column.z));
        return result;
    }

    /**
     * Block-aligned bounds covering every column from minY to maxY inclusive.
     */
    private static AABB scanBounds(
            final List<Column> columns, final int minY, final int maxY) {
        if (columns == null || columns.isEmpty() || minY > maxY) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (final Column column : columns) {
            if (column == null) {
                return null;
            }
            minX = Math.min(minX, column.x);
            maxX = Math.max(maxX, column.x);
            minZ = Math.min(minZ, column.z);
            maxZ = Math.max(maxZ, column.z);
        }
        // The upper corner adds one to each maximum so the last block is covered. Example: columns
        // at x -3..3 give an AABB from x -3 to x 4.
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
    }

    /**
     * Returns each distinct loaded chunk under the columns, or null at the first unloaded one. The
     * arithmetic shift floors toward negative infinity, so x -1 maps to chunk -1. The key packs
     * chunk X into the high 32 bits and the masked chunk Z into the low bits. Example: chunk (-1,
     * 2) has high half 0xFFFFFFFF and low half 2.
     */
    private static Map<Long, LevelChunk> loadedChunks(
            final ServerLevel level, final List<Column> columns) {
        final Map<Long, LevelChunk> result = new LinkedHashMap<>();
        for (final Column column : columns) {
            final int chunkX = column.x >> 4;
            final int chunkZ = column.z >> 4;
            final long key = (long) chunkX << 32 ^ (chunkZ & 0xFFFF_FFFFL);
            if (result.containsKey(key)) {
                continue;
            }
            final LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk == null) {
                return null;
            }
            result.put(key, chunk);
        }
        return result;
    }

    /**
     * Searches downward from the lower of targetBlock and the top build level, to one block below
     * the scan band. It returns the first position with a usable material that the
     * detached-ownership journal does not claim. A sculpted volume there must still hold mass and
     * yield a grid snapshot, or the search goes lower. Volume and grid snapshots are kept so the
     * support can be re-verified later. The result can lie inside the band and later be rewritten.
     * Null means air cells in this column are blocked.
     */
    private static SupportFence findSupport(
            final ServerLevel level, final Column column, final int targetBlock, final int minY) {
        final int minimum = Math.max(level.getMinBuildHeight(), minY - 1);
        final int maximum = Math.min(level.getMaxBuildHeight() - 1, targetBlock);
        for (int y = maximum; y >= minimum; --y) {
            final BlockPos pos = new BlockPos(column.x, y, column.z);
            final SurfaceExcavationTargets.Resolved target =
                    SurfaceExcavationTargets.resolve(level, pos);
            final Material material = material(target);
            if (material != null && !SculptDetachedOwnershipJournal.ownsSource(level, pos)
                    && (target.volumeOwner() == null
                    || target.volumeOwner().getSculptVolume().remainingMassUnits() > 0)) {
                final SculptVolumeField.TransactionalSnapshot volume =
                        target.volumeOwner() == null ? null
                                : target.volumeOwner().getSculptVolume().transactionalSnapshot();
                final SculptGridChangeTracker.TransactionalSnapshot grid =
                        target.volumeOwner() == null ? null
                                : captureLevelingGrid(target.blockEntity());
                if (target.volumeOwner() != null && grid == null) {
                    continue;
                }
                return new SupportFence(pos, target.liveState(), target.blockEntity(),
                        target.volumeOwner(), volume, grid, material);
            }
        }
        return null;
    }

    /**
     * Classifies one band cell against its target. Air is NONE if the target is all 0, BLOCKED
     * without a support, otherwise AVAILABLE with empty density and the support's material. A
     * solid without usable material, or an inactive volume, is NONE if the target is all 255,
     * otherwise BLOCKED. Journal-owned positions and foreign block entities are BLOCKED. Plain
     * blocks are full density. Active volumes use their snapshot density and grid, or are BLOCKED
     * without a grid.
     */
    private static InputCell inspectInput(
            final ServerLevel level, final BlockPos pos, final byte[] target,
            final SupportFence support) {
        final SurfaceExcavationTargets.Resolved resolved =
                SurfaceExcavationTargets.resolve(level, pos);
        if (resolved == null) {
            return InputCell.blocked();
        }
        if (resolved.liveState().isAir()) {
            if (FlatGradeDensityPlanner.isAll(target, 0)) {
                return InputCell.none();
            }
            if (support == null) {
                return InputCell.blocked();
            }
            return InputCell.air(pos, resolved.liveState(), support.material);
        }
        final Material material = material(resolved);
        if (material == null) {
            return FlatGradeDensityPlanner.isAll(target, 255)
                    ? InputCell.none() : InputCell.blocked();
        }
        if (SculptDetachedOwnershipJournal.ownsSource(level, pos)) {
            return InputCell.blocked();
        }
        if (resolved.volumeOwner() == null) {
            if (resolved.blockEntity() != null) {
                return InputCell.blocked();
            }
            return InputCell.ordinary(pos, resolved.liveState(), material);
        }
        final SculptVolumeField volume = resolved.volumeOwner().getSculptVolume();
        if (volume == null || !volume.isActive()) {
            return FlatGradeDensityPlanner.isAll(target, 255)
                    ? InputCell.none() : InputCell.blocked();
        }
        final SculptVolumeField.TransactionalSnapshot before = volume.transactionalSnapshot();
        final SculptGridChangeTracker.TransactionalSnapshot grid =
                captureLevelingGrid(resolved.blockEntity());
        if (grid == null) {
            return InputCell.blocked();
        }
        return InputCell.owner(pos, resolved.liveState(), resolved.blockEntity(),
                resolved.volumeOwner(), before, grid, material);
    }

    /**
     * Plans a seed-only change: cut the seed down to the floor shared with the target, then fill
     * toward the target. The fill may use at most the material's cargo plus the mass just cut.
     * Example: cargo 30 and cut 40 allow up to 70 units of fill. It writes base, densityCutMass,
     * after and filledMass on the seed as side effects; the final accounting loop recomputes them.
     * Returns null on planner failure or overflow.
     */
    private static SeedCandidate prepareSeedCandidate(
            final CellPlan seed, final byte[] target,
            final SurfaceFragmentMassPlan.Snapshot cargo) {
        if (seed == null || target == null || cargo == null) {
            return null;
        }
        seed.base = FlatGradeDensityPlanner.cutFloor(seed.current, target);
        if (seed.base == null) {
            return null;
        }
        final int currentMass = FlatGradeDensityPlanner.massUnits(seed.current);
        final int baseMass = FlatGradeDensityPlanner.massUnits(seed.base);
        seed.densityCutMass = Math.max(0, currentMass - baseMass);
        final long availableWithCut;
        try {
            availableWithCut = Math.addExact(
                    cargo.availableMass(seed.material), seed.densityCutMass);
        } catch (final ArithmeticException ex) {
            return null;
        }
        final FlatGradeDensityPlanner.PartialFill fill =
                FlatGradeDensityPlanner.fillToward(seed.base, target, availableWithCut);
        if (fill == null) {
            return null;
        }
        seed.after = fill.density();
        seed.filledMass = fill.usedMassUnits();
        return new SeedCandidate(!Arrays.equals(seed.current, seed.after), fill.complete());
    }

    /**
     * Only the seed member takes the planned density, matched by plan identity. A clone is used so
     * that later seam edits do not alter seed.after.
     */
    private static void applySeedCandidate(
            final List<CohortMember> cohort, final CellPlan seed) {
        for (final CohortMember member : cohort) {
            if (member.seed && member.plan == seed) {
                member.candidate = seed.after.clone();
            }
        }
    }

    /**
     * Copies the seed target and revisits only nodes on the 9x9x9 grid's faces, where x, y or z is
     * 0 or 8: 386 of the 729 nodes. For a node shared by 2 to 8 cohort cells, the planner receives
     * each sharer's current value and whether its own target agrees. It returns the value the seed
     * may aim for there. A negative answer makes the whole result null, and interior nodes keep
     * the original target.
     */
    private static byte[] effectiveSeedTarget(
            final CellPlan seed, final List<CohortMember> cohort) {
        if (seed == null || cohort == null) {
            return null;
        }
        final byte[] result = seed.target.clone();
        for (int z = 0; z < 9; ++z) {
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    if (x != 0 && x != 8 && y != 0 && y != 8 && z != 0 && z != 8) {
                        continue;
                    }
                    final int seedIndex = densityIndex(x, y, z);
                    final int desired = result[seedIndex] & 0xFF;
                    final List<SharedNodeBinding> bindings =
                            sharedNodeBindings(seed.pos, x, y, z, cohort);
                    // Only boundary nodes shared by 2 to 8 cohort cells are constrained.
                    if (bindings.size() < 2 || bindings.size() > 8) {
                        continue;
                    }
                    final List<FlatGradeDensityPlanner.SharedNodeOwner> owners =
                            new ArrayList<>(bindings.size());
                    for (final SharedNodeBinding binding : bindings) {
                        final CohortMember member = binding.member;
                        // A neighbour without a plan, being outside the scan or unavailable there,
                        // never counts as agreeing with the seed.
                        final boolean sameAsSeed = member.plan != null
                                && (member.plan.target[binding.nodeIndex] & 0xFF) == desired;
                        owners.add(new FlatGradeDensityPlanner.SharedNodeOwner(
                                member.input.current, binding.nodeIndex, -1, sameAsSeed));
                    }
                    final int constrained =
                            FlatGradeDensityPlanner.effectiveSharedTarget(desired, owners);
                    if (constrained < 0) {
                        return null;
                    }
                    result[seedIndex] = (byte) constrained;
                }
            }
        }
        return result;
    }

    /**
     * Looks for the first shared boundary node of the seed that needs fill and
     * allocates cargo across all cohort cells sharing that node.
     */
    private static SharedClusterCandidate prepareSharedNodeCluster(
            final CellPlan seed, final byte[] target, final List<CohortMember> cohort,
            final SurfaceFragmentMassPlan.Snapshot cargo) {
        if (seed == null || target == null || cohort == null || cargo == null) {
            return null;
        }
        // Nodes are visited in z, y, x order and the first node that yields a changed allocation
        // wins. Only one seam node is ever filled per call of this method.
        for (int z = 0; z < 9; ++z) {
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    if (x != 0 && x != 8 && y != 0 && y != 8 && z != 0 && z != 8) {
                        continue;
                    }
                    final int seedIndex = densityIndex(x, y, z);
                    final int desired = target[seedIndex] & 0xFF;
                    final List<SharedNodeBinding> bindings =
                            sharedNodeBindings(seed.pos, x, y, z, cohort);
                    if (bindings.size() < 2 || bindings.size() > 8) {
                        continue;
                    }
                    final IdentityHashMap<Block, Integer> materialIds = new IdentityHashMap<>();
                    final Map<Integer, Long> available = new LinkedHashMap<>();
                    final List<FlatGradeDensityPlanner.SharedNodeOwner> owners =
                            new ArrayList<>(bindings.size());
                    boolean needsFill = false;
                    // A node is skipped when any planned sharer targets a lower value there, or
                    // when no sharer with a material is both below the desired value and allowed
                    // to fill.
                    boolean constraintFree = true;
                    for (final SharedNodeBinding binding : bindings) {
                        final CohortMember member = binding.member;
                        final int currentValue = member.input.current[binding.nodeIndex] & 0xFF;
                        final boolean ordinaryFillAllowed = member.plan != null
                                && member.input.material != null
                                && (member.plan.target[binding.nodeIndex] & 0xFF) >= desired;
                        if (member.plan != null
                                && (member.plan.target[binding.nodeIndex] & 0xFF) < desired) {
                            constraintFree = false;
                        }
                        needsFill |= currentValue < desired && ordinaryFillAllowed;
                        // Material ids are assigned in binding order starting at 0, each with its
                        // cargo availability. Sharers without a material, such as boundary air,
                        // get -1 and may not take ordinary fill.
                        int materialId = -1;
                        if (member.input.material != null) {
                            final Block material = member.input.material.block;
                            Integer assigned = materialIds.get(material);
                            if (assigned == null) {
                                assigned = materialIds.size();
                                materialIds.put(material, assigned);
                                available.put(assigned, cargo.availableMass(material));
                            }
                            materialId = assigned;
                        }
                        owners.add(new FlatGradeDensityPlanner.SharedNodeOwner(
                                member.input.current, binding.nodeIndex, materialId,
                                ordinaryFillAllowed));
                    }
                    if (!constraintFree || !needsFill) {
                        continue;
                    }
                    final FlatGradeDensityPlanner.SharedNodeAllocation allocation =
                            FlatGradeDensityPlanner.allocateSharedNode(owners, desired, available);
                    if (allocation == null || !allocation.changed()) {
                        continue;
                    }
                    final List<byte[]> candidates = allocation.density();
                    // The allocation must return one density per binding, in binding order. A
                    // mismatched count returns null, which the caller treats as no change.
                    if (candidates.size() != bindings.size()) {
                        return null;
                    }
                    for (int index = 0; index < bindings.size(); ++index) {
                        bindings.get(index).member.candidate = candidates.get(index);
                    }
                    return new SharedClusterCandidate(true, allocation.complete());
                }
            }
        }
        return new SharedClusterCandidate(false, false);
    }

    /**
     * Finds every cohort member containing the seed's node, using global node coordinates where
     * each block spans 8 node steps. Example: seed x 10 with seam x 8 gives global 88. The member
     * at x 11 maps to local 0 and is kept, while the member at x 9 maps to 16 and is dropped. The
     * result includes the seed itself and is sorted by Y, X, Z, so allocation order is
     * deterministic.
     */
    private static List<SharedNodeBinding> sharedNodeBindings(
            final BlockPos seedPos, final int seamX, final int seamY, final int seamZ,
            final List<CohortMember> cohort) {
        final long globalX = (long) seedPos.getX() * 8L + seamX;
        final long globalY = (long) seedPos.getY() * 8L + seamY;
        final long globalZ = (long) seedPos.getZ() * 8L + seamZ;
        final List<SharedNodeBinding> result = new ArrayList<>(8);
        for (final CohortMember member : cohort) {
            final long localX = globalX - (long) member.input.pos.getX() * 8L;
            final long localY = globalY - (long) member.input.pos.getY() * 8L;
            final long localZ = globalZ - (long) member.input.pos.getZ() * 8L;
            if (localX < 0L || localX > 8L || localY < 0L || localY > 8L
                    || localZ < 0L || localZ > 8L) {
                continue;
            }
            result.add(new SharedNodeBinding(member, densityIndex(
                    (int) localX, (int) localY, (int) localZ)));
        }
        result.sort(Comparator.comparingInt((final SharedNodeBinding binding) ->
                        binding.member.input.pos.getY())
                .thenComparingInt(binding -> binding.member.input.pos.getX())
                .thenComparingInt(binding -> binding.member.input.pos.getZ()));
        return result;
    }

    /**
     * X varies fastest. Examples: (8, 0, 0) is 8, (0, 1, 0) is 9, (0, 0, 1) is 81 and (8, 8, 8) is
     * 728.
     */
    private static int densityIndex(final int x, final int y, final int z) {
        return x + 9 * (y + 9 * z);
    }

    private static void resetCohortCandidates(final List<CohortMember> cohort) {
        for (final CohortMember member : cohort) {
            member.candidate = member.input.current.clone();
        }
    }

    /**
     * Requires every seed member to have a plan and a candidate exactly equal to the target, after
     * any seam reconciliation.
     */
    private static boolean seedReachedTarget(
            final List<CohortMember> cohort, final byte[] target) {
        for (final CohortMember member : cohort) {
            if (member.seed && (member.plan == null
                    || !Arrays.equals(member.candidate, target))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds plans for members whose candidate differs from their current density, sorted by Y, X,
     * Z so staging runs bottom-up. Each plan takes the member's chunk and a copy of the candidate
     * as after. Returns null for a malformed member. An unplanned neighbour without a material,
     * such as boundary air, also makes CellPlan.create fail, and the caller turns that into status
     * 9.
     */
    private static List<CellPlan> changedPlans(final List<CohortMember> cohort) {
        if (cohort == null) {
            return null;
        }
        final List<CellPlan> result = new ArrayList<>(cohort.size());
        for (final CohortMember member : cohort) {
            if (member == null || member.input == null || member.candidate == null) {
                return null;
            }
            if (Arrays.equals(member.input.current, member.candidate)) {
                continue;
            }
            // Cells outside the original scan have no plan; create one from their current density.
            CellPlan plan = member.plan;
            if (plan == null) {
                plan = CellPlan.create(member.input, member.input.current, member.distanceSquared);
                if (plan == null) {
                    return null;
                }
            }
            plan.chunk = member.chunk;
            plan.after = member.candidate.clone();
            result.add(plan);
        }
        result.sort(Comparator.comparingInt((final CellPlan plan) -> plan.pos.getY())
                .thenComparingInt(plan -> plan.pos.getX())
                .thenComparingInt(plan -> plan.pos.getZ()));
        return result;
    }

    /**
     * Collects the seeds and their immediate neighbours. Fails when a neighbour
     * is unavailable or the scan or cohort budget is exceeded.
     */
    private static CohortBuild buildSeamCohort(
            final ServerLevel level, final List<CellPlan> seeds,
            final Map<Long, CellPlan> targets,
            final Map<Long, InputCell> scannedInputs,
            final Set<Long> scannedPositions,
            final double centerX, final double centerZ) {
        if (level == null || seeds == null || seeds.isEmpty() || targets == null
                || scannedInputs == null || scannedPositions == null) {
            return CohortBuild.failed(0);
        }
        final Map<Long, CohortMember> result = new LinkedHashMap<>();
        for (final CellPlan seed : seeds) {
            if (seed == null || seed.input == null || seed.chunk == null) {
                return CohortBuild.failed(9);
            }
            result.put(seed.pos.asLong(), CohortMember.seed(seed));
        }
        try {
            for (final CellPlan seed : seeds) {
                for (int z = -1; z <= 1; ++z) {
                for (int y = -1; y <= 1; ++y) {
                for (int x = -1; x <= 1; ++x) {
                    final BlockPos pos = seed.pos.offset(x, y, z);
                    if (level.isOutsideBuildHeight(pos)
                            || !level.getWorldBorder().isWithinBounds(new AABB(pos))) {
                        continue;
                    }
                    final long key = pos.asLong();
                    if (result.containsKey(key)) {
                        continue;
                    }
                    if (scannedPositions.add(key) && scannedPositions.size() > MAX_SCANNED_CELLS) {
                        return CohortBuild.failed(8);
                    }
                    final LevelChunk chunk = level.getChunkSource()
                            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk == null) {
                        return CohortBuild.failed(4);
                    }
                    InputCell input = scannedInputs.get(key);
                    if (input == null) {
                        input = inspectBoundaryInput(level, pos);
                    }
                    if (input == null
                            || input.disposition != InputDisposition.AVAILABLE) {
                        return CohortBuild.failed(7);
                    }
                    final double dx = pos.getX() + 0.5D - centerX;
                    final double dz = pos.getZ() + 0.5D - centerZ;
                    result.put(key, CohortMember.neighbour(
                            input, chunk, targets.get(key), dx * dx + dz * dz));
                    if (result.size() > MAX_FOOTPRINT_COLUMNS) {
                        return CohortBuild.failed(8);
                    }
                }
                }
                }
            }
        } catch (final RuntimeException ex) {
            return CohortBuild.failed(7);
        }
        return new CohortBuild(1, List.copyOf(result.values()));
    }

    /**
     * Unlike inspectInput it has no target to compare against. Air is always AVAILABLE, with empty
     * density, no material and no carrier kind. An inactive volume is read as full density instead
     * of being skipped or blocked. Journal-owned positions, non-material solids, foreign block
     * entities and missing grids are BLOCKED.
     */
    private static InputCell inspectBoundaryInput(final ServerLevel level, final BlockPos pos) {
        final SurfaceExcavationTargets.Resolved target =
                SurfaceExcavationTargets.resolve(level, pos);
        if (target == null) {
            return InputCell.blocked();
        }
        if (target.liveState().isAir()) {
            return InputCell.boundaryAir(pos, target.liveState());
        }
        final Material material = material(target);
        if (material == null || SculptDetachedOwnershipJournal.ownsSource(level, pos)) {
            return InputCell.blocked();
        }
        if (target.volumeOwner() == null) {
            if (target.blockEntity() != null) {
                return InputCell.blocked();
            }
            return InputCell.ordinary(pos, target.liveState(), material);
        }
        final SculptVolumeField volume = target.volumeOwner().getSculptVolume();
        if (volume == null) {
            return InputCell.blocked();
        }
        final SculptVolumeField.TransactionalSnapshot before = volume.transactionalSnapshot();
        final SculptGridChangeTracker.TransactionalSnapshot grid =
                captureLevelingGrid(target.blockEntity());
        if (grid == null) {
            return InputCell.blocked();
        }
        final byte[] current = before.active()
                ? before.densityCopy() : FlatGradeDensityPlanner.fullDensity();
        return InputCell.owner(pos, target.liveState(), target.blockEntity(),
                target.volumeOwner(), before, grid, material, current);
    }

    /**
     * Wraps each candidate in a seam field flagged with seed ownership and lets the planner
     * reconcile all fields together. The adjusted densities are then copied back into the
     * candidates. seamField is set only for the duration of this call. Returns false for an empty
     * or oversized cohort or a planner rejection.
     */
    private static boolean reconcileSeams(final List<CohortMember> cohort) {
        if (cohort == null || cohort.isEmpty() || cohort.size() > MAX_FOOTPRINT_COLUMNS) {
            return false;
        }
        final List<FlatGradeDensityPlanner.SeamField> fields = new ArrayList<>(cohort.size());
        for (final CohortMember member : cohort) {
            final FlatGradeDensityPlanner.SeamField field =
                    new FlatGradeDensityPlanner.SeamField(
                            member.input.pos, member.candidate, member.seed);
            member.seamField = field;
            fields.add(field);
        }
        if (!FlatGradeDensityPlanner.reconcileSeedOwnedMinimum(fields)) {
            return false;
        }
        for (final CohortMember member : cohort) {
            member.candidate = member.seamField.densityCopy();
            member.seamField = null;
        }
        return true;
    }

    private static int preflightCohortPermissions(
            final ServerLevel level, final ServerPlayer actor, final List<CohortMember> cohort) {
        try {
            for (final CohortMember member : cohort) {
                if (!actor.mayInteract(level, member.input.pos)) {
                    return 5;
                }
            }
        } catch (final RuntimeException ex) {
            return 7;
        }
        return 1;
    }

    /**
     * Checks that each member's position still has the same chunk object, block state, block
     * entity object and journal status, and unchanged volume and grid transaction state. With
     * skipChanged, members whose candidate differs from current are not checked, because staging
     * rewrote them.
     */
    private static boolean cohortRemainsValid(
            final ServerLevel level, final List<CohortMember> cohort,
            final boolean skipChanged) {
        for (final CohortMember member : cohort) {
            if (skipChanged && !Arrays.equals(member.input.current, member.candidate)) {
                continue;
            }
            final InputCell input = member.input;
            if (level.isOutsideBuildHeight(input.pos)
                    || !level.getWorldBorder().isWithinBounds(new AABB(input.pos))
                    || level.getChunkSource().getChunkNow(
                    input.pos.getX() >> 4, input.pos.getZ() >> 4) != member.chunk
                    || !input.liveState.equals(level.getBlockState(input.pos))
                    || level.getBlockEntity(input.pos) != input.blockEntity
                    || SculptDetachedOwnershipJournal.ownsSource(level, input.pos)) {
                return false;
            }
            if (input.volume != null
                    && (input.owner == null || !input.volume.sameTransactionState(
                    input.owner.getSculptVolume().transactionalSnapshot()))) {
                return false;
            }
            if (input.grid != null
                    && !matchesLevelingGrid(input.blockEntity, input.grid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the two sculpted entity types provide grid snapshots. A null result makes callers block
     * the cell or skip a support.
     */
    private static SculptGridChangeTracker.TransactionalSnapshot captureLevelingGrid(
            final BlockEntity entity) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            return sculpted.captureLevelingGridTransaction();
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.captureLevelingGridTransaction();
        }
        return null;
    }

    private static boolean matchesLevelingGrid(
            final BlockEntity entity,
            final SculptGridChangeTracker.TransactionalSnapshot snapshot) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            return sculpted.matchesLevelingGridTransaction(snapshot);
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.matchesLevelingGridTransaction(snapshot);
        }
        return false;
    }

    private static boolean restoreLevelingGrid(
            final BlockEntity entity,
            final SculptGridChangeTracker.TransactionalSnapshot snapshot,
            final long expectedRevision) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            return sculpted.restoreLevelingGridTransaction(snapshot, expectedRevision);
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.restoreLevelingGridTransaction(snapshot, expectedRevision);
        }
        return false;
    }

    /**
     * Notifies a sculpted block entity of a leveling change; returns false for
     * any other entity.
     */
    private static boolean levelingTransactionChanged(final BlockEntity entity) {
        if (entity instanceof SculptedBlockEntity sculpted) {
            sculpted.onLevelingBatchTransactionChanged();
            return true;
        }
        if (entity instanceof ShovelSculptedBlockEntity shovel) {
            shovel.onLevelingBatchTransactionChanged();
            return true;
        }
        return false;
    }

    /**
     * An empty support list passes.
     */
    private static boolean supportsRemainValid(
            final ServerLevel level, final List<SupportFence> supports) {
        for (final SupportFence support : supports) {
            if (!supportRemainsValid(level, support)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Supports at changed positions are exempt; every other support must be
     * unchanged.
     */
    private static boolean immutableSupportsRemainValid(
            final ServerLevel level, final List<SupportFence> supports,
            final List<CellPlan> changedPlans) {
        // findSupport can choose a position inside the scanned band, up to targetBlock, which the
        // transaction may itself rewrite.
        final Set<Long> changed = new HashSet<>(changedPlans.size() * 2);
        for (final CellPlan plan : changedPlans) {
            changed.add(plan.pos.asLong());
        }
        for (final SupportFence support : supports) {
            if (!changed.contains(support.pos.asLong())
                    && !supportRemainsValid(level, support)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the chunk to be loaded, though not the identical chunk object as input checks do.
     * The block state must be equal and the block entity the same object. Any volume or grid
     * snapshot must still match the live transaction state.
     */
    private static boolean supportRemainsValid(
            final ServerLevel level, final SupportFence support) {
        final LevelChunk chunk = level.getChunkSource().getChunkNow(
                support.pos.getX() >> 4, support.pos.getZ() >> 4);
        if (chunk == null || !support.liveState.equals(level.getBlockState(support.pos))
                || level.getBlockEntity(support.pos) != support.blockEntity) {
            return false;
        }
        if (support.volume != null && (support.owner == null
                || !support.volume.sameTransactionState(
                support.owner.getSculptVolume().transactionalSnapshot()))) {
            return false;
        }
        return support.grid == null
                || matchesLevelingGrid(support.blockEntity, support.grid);
    }

    /**
     * Compares each plan's before fields against the live world, in the same way
     * cohortRemainsValid does for members. This covers neighbour plans created from unscanned
     * inputs too.
     */
    private static boolean inputsRemainValid(
            final ServerLevel level, final List<CellPlan> plans) {
        for (final CellPlan plan : plans) {
            if (level.isOutsideBuildHeight(plan.pos)
                    || !level.getWorldBorder().isWithinBounds(new AABB(plan.pos))
                    || level.getChunkSource().getChunkNow(
                    plan.pos.getX() >> 4, plan.pos.getZ() >> 4) != plan.chunk
                    || !plan.beforeState.equals(level.getBlockState(plan.pos))
                    || level.getBlockEntity(plan.pos) != plan.beforeEntity
                    || SculptDetachedOwnershipJournal.ownsSource(level, plan.pos)) {
                return false;
            }
            if (plan.beforeVolume != null
                    && (plan.beforeOwner == null || !plan.beforeVolume.sameTransactionState(
                    plan.beforeOwner.getSculptVolume().transactionalSnapshot()))) {
                return false;
            }
            if (plan.beforeGrid != null
                    && !matchesLevelingGrid(plan.beforeEntity, plan.beforeGrid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a block snapshot per changed cell and refreshes its chunk. Any missing chunk or
     * snapshot, a snapshot state that differs from the planned before-state, or an exception
     * returns false. These snapshots are what rollback restores.
     */
    private static boolean captureSnapshots(
            final ServerLevel level, final List<CellPlan> plans) {
        try {
            for (final CellPlan plan : plans) {
                plan.snapshot = BlockSnapshot.create(
                        level.dimension(), level, plan.pos, 48);
                plan.chunk = level.getChunkSource().getChunkNow(
                        plan.pos.getX() >> 4, plan.pos.getZ() >> 4);
                if (plan.chunk == null || plan.snapshot == null
                        || !plan.beforeState.equals(plan.snapshot.getState())) {
                    return false;
                }
            }
            return true;
        } catch (final RuntimeException ex) {
            return false;
        }
    }

    /**
     * Stages one cell in place. An existing volume owner is reused only if it still reports the
     * planned original state. Otherwise the carrier block is written directly into the chunk,
     * replacing the exact before-state, and its new entity is given the original state. For former
     * air the volume is initialised empty. The density is then replaced under a revision guard,
     * and the mass before and after must match the planned values.
     */
    private static boolean stage(final ServerLevel level, final CellPlan plan) {
        plan.stageAttempted = true;
        if (plan.chunk == null || level.getChunkSource().getChunkNow(
                plan.pos.getX() >> 4, plan.pos.getZ() >> 4) != plan.chunk) {
            return false;
        }
        LiveOwner ownerForStage;
        if (plan.beforeOwner != null) {
            ownerForStage = LiveOwner.from(plan.beforeEntity, plan.beforeOwner,
                    plan.originalState, plan.kind);
        } else {
            final BlockState carrier = carrierState(plan.kind);
            // The previous state returned by the chunk must equal beforeState; a null return also
            // aborts the stage.
            final BlockState displaced = plan.chunk.setBlockState(
                    plan.pos, carrier, false);
            if (displaced == null || !displaced.equals(plan.beforeState)) {
                return false;
            }
            plan.createdCarrier = true;
            plan.createdEntity = level.getBlockEntity(plan.pos);
            ownerForStage = LiveOwner.created(plan.createdEntity, plan.originalState, plan.kind);
            if (ownerForStage == null) {
                return false;
            }
            if (plan.beforeState.isAir() && !ownerForStage.volume
                    .initializeEmptyForLeveling(ownerForStage.volume.revision())) {
                return false;
            }
        }
        final LiveOwner owner = ownerForStage;
        if (owner == null || owner.volume == null) {
            return false;
        }
        plan.stagedOwner = owner;

        final long revision = owner.volume.revision();
        final SculptVolumeField.DensityReplacement replacement =
                owner.volume.replaceDensityForLeveling(plan.after, revision, true);
        if (!replacement.applied()
                || replacement.massBefore() != FlatGradeDensityPlanner.massUnits(plan.current)
                || replacement.massAfter() != FlatGradeDensityPlanner.massUnits(plan.after)) {
            return false;
        }
        owner.levelingTransactionChanged();
        // A retiring cell's removal entry is taken before the block is cleared, and the drained
        // harvest remainder must equal the amount credited in planning. After AIR is written, both
        // the state and the missing block entity are verified.
        if (plan.retireToAir) {
            plan.removalEntry = owner.removalEntry();
            final int drainedRemainder = owner.volume.drainHarvestRemainderUnits();
            if (plan.removalEntry == null || drainedRemainder != plan.releasedRemainder) {
                return false;
            }
            final BlockState liveState = level.getBlockState(plan.pos);
            final BlockState displaced = plan.chunk.setBlockState(
                    plan.pos, Blocks.AIR.defaultBlockState(), false);
            if (displaced == null || !displaced.equals(liveState)
                    || !level.getBlockState(plan.pos).isAir()
                    || level.getBlockEntity(plan.pos) != null) {
                return false;
            }
            plan.afterVolume = null;
        } else {
            plan.afterVolume = owner.volume.transactionalSnapshot();
        }
        return true;
    }

    /**
     * Posts a place event only for cells that gained mass, using the pre-change snapshot and the
     * block now below. A cancellation or an exception from any listener returns false, and the
     * caller rolls back every staged cell.
     */
    private static boolean postPlacementEvents(
            final ServerLevel level, final ServerPlayer actor, final List<CellPlan> plans) {
        try {
            for (final CellPlan plan : plans) {
                if (plan.filledMass <= 0) {
                    continue;
                }
                final BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                        plan.snapshot, level.getBlockState(plan.pos.below()), actor);
                NeoForge.EVENT_BUS.post(event);
                if (event.isCanceled()) {
                    return false;
                }
            }
            return true;
        } catch (final RuntimeException ex) {
            return false;
        }
    }

    /**
     * A retiring cell uses the removal entry captured during staging, while every other cell
     * flushes its owner's batched update. afterVolume is taken again after the flush so the later
     * postcondition checks compare against the state the flush leaves. A cell that was air must
     * yield a full, non-removal entry, which is converted to an install-from-air entry.
     */
    private static boolean collectVolumeEntries(final List<CellPlan> plans) {
        try {
        for (final CellPlan plan : plans) {
            if (plan.retireToAir) {
                plan.volumeEntry = plan.removalEntry;
            } else {
                plan.volumeEntry = plan.stagedOwner == null ? null : plan.stagedOwner.flush();
                if (plan.stagedOwner != null) {
                    plan.afterVolume = plan.stagedOwner.volume.transactionalSnapshot();
                }
                if (plan.beforeState.isAir()) {
                    if (plan.volumeEntry == null || !plan.volumeEntry.fullSnapshot()
                            || plan.volumeEntry.removed()) {
                        return false;
                    }
                    plan.volumeEntry = plan.volumeEntry.asInstallFromAir();
                }
            }
            if (plan.volumeEntry == null) {
                return false;
            }
        }
        return true;
        } catch (final RuntimeException ex) {
            return false;
        }
    }

    /**
     * Claims a queue slot for each retiring cell and sets the airPublicationQueued flag that
     * publish requires.
     */
    private static boolean reserveAirPublications(
            final ServerLevel level, final List<CellPlan> plans) {
        for (final CellPlan plan : plans) {
            if (!plan.retireToAir) {
                continue;
            }
            if (!SurfaceCommittedAirNeighborQueue.enqueue(
                    level, plan.pos, plan.beforeState.getBlock())) {
                return false;
            }
            plan.airPublicationQueued = true;
        }
        return true;
    }

    /**
     * For retired cells, requires AIR with no block entity. For every other changed cell, requires
     * the carrier state, the staged entity, an unchanged volume transaction state since staging
     * and the planned original state. Every cell must also keep its chunk object, stay in bounds
     * and remain free of journal ownership.
     */
    private static boolean postconditionsHold(
            final ServerLevel level, final List<CellPlan> plans) {
        for (final CellPlan plan : plans) {
            if (level.isOutsideBuildHeight(plan.pos)
                    || !level.getWorldBorder().isWithinBounds(new AABB(plan.pos))
                    || level.getChunkSource().getChunkNow(
                    plan.pos.getX() >> 4, plan.pos.getZ() >> 4) != plan.chunk
                    || SculptDetachedOwnershipJournal.ownsSource(level, plan.pos)) {
                return false;
            }
            if (plan.retireToAir) {
                if (!level.getBlockState(plan.pos).isAir()
                        || level.getBlockEntity(plan.pos) != null) {
                    return false;
                }
                continue;
            }
            if (plan.stagedOwner == null
                    || !carrierState(plan.kind).equals(level.getBlockState(plan.pos))
                    || level.getBlockEntity(plan.pos) != plan.stagedOwner.blockEntity
                    || plan.afterVolume == null
                    || !plan.afterVolume.sameTransactionState(
                    plan.stagedOwner.volume.transactionalSnapshot())
                    || !plan.originalState.equals(plan.stagedOwner.originalState())) {
                return false;
            }
        }
        return true;
    }

    private static void rollbackOrThrow(
            final ServerLevel level, final List<CellPlan> plans, final int count) {
        if (!rollbackWorld(level, plans, count)) {
            throw new IllegalStateException("Could not roll back unpublished SurfaceNet leveling world state");
        }
    }

    /**
     * Restores cells in reverse staging order, only those whose stage was attempted. It continues
     * past a failed cell so as much as possible is restored, and returns false if any cell failed.
     */
    private static boolean rollbackWorld(
            final ServerLevel level, final List<CellPlan> plans, final int count) {
        boolean restored = true;
        for (int index = Math.min(count, plans.size()) - 1; index >= 0; --index) {
            final CellPlan plan = plans.get(index);
            if (plan.stageAttempted && !restoreSnapshot(level, plan)) {
                restored = false;
            }
        }
        return restored;
    }

    /**
     * Restores a cell only if it still looks like something this transaction left there: the
     * untouched before-state, the retired AIR, the staged entity, or the carrier it created. It
     * then resets the block state, recreates a missing block entity from the snapshot and reloads
     * its saved tag. Any before volume and grid are restored under their revisions. Finally the
     * saved tag and the block state must match the snapshot exactly.
     */
    private static boolean restoreSnapshot(
            final ServerLevel level, final CellPlan plan) {
        try {
            if (plan.snapshot == null || plan.chunk == null
                    || level.getChunkSource().getChunkNow(
                    plan.pos.getX() >> 4, plan.pos.getZ() >> 4) != plan.chunk) {
                return false;
            }
            final BlockState currentState = level.getBlockState(plan.pos);
            final BlockEntity currentEntity = level.getBlockEntity(plan.pos);
            final boolean owned =
                    (currentState.equals(plan.beforeState)
                            && currentEntity == plan.beforeEntity)
                    || (plan.retireToAir && currentState.isAir() && currentEntity == null)
                    || (plan.stagedOwner != null
                    && currentEntity == plan.stagedOwner.blockEntity)
                    || (plan.createdCarrier && currentState.equals(carrierState(plan.kind))
                    && currentEntity == plan.createdEntity);
            if (!owned) {
                return false;
            }
            if (!currentState.equals(plan.snapshot.getState())) {
                final BlockState displaced = plan.chunk.setBlockState(
                        plan.pos, plan.snapshot.getState(), false);
                if (displaced == null || !displaced.equals(currentState)) {
                    return false;
                }
            }
            final CompoundTag expectedTag = plan.snapshot.getTag();
            BlockEntity restoredEntity = level.getBlockEntity(plan.pos);
            if (expectedTag == null) {
                if (restoredEntity != null) {
                    return false;
                }
            } else {
                if (restoredEntity == null) {
                    restoredEntity = plan.snapshot.recreateBlockEntity(level.registryAccess());
                    if (restoredEntity == null) {
                        return false;
                    }
                    plan.chunk.addAndRegisterBlockEntity(restoredEntity);
                }
                restoredEntity.loadWithComponents(expectedTag.copy(), level.registryAccess());
                if (plan.beforeVolume != null) {
                    if (!(restoredEntity instanceof SculptVolumeOwner restoredOwner)) {
                        return false;
                    }
                    final SculptVolumeField volume = restoredOwner.getSculptVolume();
                    if (volume == null || !volume.restoreTransactional(plan.beforeVolume,
                            volume.revision())
                            || !plan.beforeVolume.sameTransactionState(
                            volume.transactionalSnapshot())) {
                        return false;
                    }
                    if (!levelingTransactionChanged(restoredEntity)) {
                        return false;
                    }
                }
                if (plan.beforeGrid != null && (!restoreLevelingGrid(restoredEntity,
                        plan.beforeGrid, plan.beforeGrid.revision())
                        || !matchesLevelingGrid(restoredEntity, plan.beforeGrid))) {
                    return false;
                }
                if (!expectedTag.equals(restoredEntity.saveWithFullMetadata(level.registryAccess()))) {
                    return false;
                }
            }
            return plan.snapshot.getState().equals(level.getBlockState(plan.pos));
        } catch (final RuntimeException ex) {
            return false;
        }
    }

    /**
     * Runs after the cargo commit, so no rollback follows. A retiring cell without a reserved AIR
     * slot, or any cell without a volume entry, throws IllegalStateException. Collision caches are
     * invalidated and nearby detached terrain is woken before volume packets are sent, with
     * entries grouped by carrier kind.
     */
    private static void publish(final ServerLevel level, final List<CellPlan> plans) {
        final List<SculptVolumeBatchPacket.Entry> pickaxe = new ArrayList<>();
        final List<SculptVolumeBatchPacket.Entry> shovel = new ArrayList<>();
        final List<BlockPos> changedPositions = new ArrayList<>(plans.size());
        for (final CellPlan plan : plans) {
            changedPositions.add(plan.pos);
            final SculptVolumeBatchPacket.Entry entry;
            if (plan.retireToAir) {
                if (!plan.airPublicationQueued) {
                    throw new IllegalStateException(
                            "Committed leveling AIR was not reserved before cargo commit");
                }
                entry = plan.volumeEntry;
            } else {
                entry = plan.volumeEntry;
            }
            if (entry == null) {
                throw new IllegalStateException("Committed leveling owner lost volume update");
            }
            (plan.kind == 0 ? pickaxe : shovel).add(entry);
        }
        SurfaceNetCollisionCache.invalidateBatch(level, changedPositions);
        SculptDetachedTerrainService.wakeNearby(level, changedPositions);
        sendVolumeUpdates(level, pickaxe, shovel);
    }

    private static void sendVolumeUpdates(
            final ServerLevel level,
            final List<SculptVolumeBatchPacket.Entry> pickaxe,
            final List<SculptVolumeBatchPacket.Entry> shovel) {
        // Both kinds at once go out as one mixed packet, with each entry tagged 0 or 1. A single
        // kind uses the plain packet, and no entries sends nothing.
        if (!pickaxe.isEmpty() && !shovel.isEmpty()) {
            final List<SculptVolumeBatchPacket.KindedEntry> all =
                    new ArrayList<>(pickaxe.size() + shovel.size());
            for (final SculptVolumeBatchPacket.Entry entry : pickaxe) {
                all.add(new SculptVolumeBatchPacket.KindedEntry((byte) 0, entry));
            }
            for (final SculptVolumeBatchPacket.Entry entry : shovel) {
                all.add(new SculptVolumeBatchPacket.KindedEntry((byte) 1, entry));
            }
            SculptVolumeBatchPacket.sendMixedToTrackingPlayers(level, all);
        } else if (!pickaxe.isEmpty()) {
            SculptVolumeBatchPacket.sendToTrackingPlayers(level, (byte) 0, pickaxe);
        } else if (!shovel.isEmpty()) {
            SculptVolumeBatchPacket.sendToTrackingPlayers(level, (byte) 1, shovel);
        }
    }

    /**
     * Kind 1 maps to the shovel carrier, and any other value, including 0, maps to the sculpted
     * carrier.
     */
    private static BlockState carrierState(final byte kind) {
        return kind == 1
                ? ModRegistries.SHOVEL_SCULPTED_BLOCK.get().defaultBlockState()
                : ModRegistries.SCULPTED_BLOCK.get().defaultBlockState();
    }

    private static SurfaceNetLevelingApi.Result unchanged(final int status) {
        return SurfaceNetLevelingApi.Result.unchanged(status);
    }


    /**
     * Rejects targets with no effective state, a snow overlay, any fluid or no canonical block
     * item. The tool kind is 1 when a shovel can target the block, which is checked first, and 0
     * when only a pickaxe can. Otherwise no material is returned.
     */
    private static Material material(final SurfaceExcavationTargets.Resolved target) {
        if (target == null || target.effectiveState() == null || target.snowOverlay()
                || !target.liveState().getFluidState().isEmpty()
                || !SurfaceMaterialFragment.hasCanonicalBlockItem(target.effectiveState().getBlock())) {
            return null;
        }
        if (SurfaceExcavationTargets.canTarget(target, SurfaceExcavationTargets.ToolFamily.SHOVEL)) {
            return new Material(target.effectiveState(), target.effectiveState().getBlock(), (byte) 1);
        }
        if (SurfaceExcavationTargets.canTarget(target, SurfaceExcavationTargets.ToolFamily.PICKAXE)) {
            return new Material(target.effectiveState(), target.effectiveState().getBlock(), (byte) 0);
        }
        return null;
    }

    /**
     * Every changed cell needs interaction rights. Cells that lose density and were not air also
     * need excavation rights for their original state, probed with a netherite tool of the cell's
     * tool kind. Returns 5 at the first denial and 1 when all pass.
     */
    private static int preflightPermissions(
            final ServerLevel level, final ServerPlayer actor, final List<CellPlan> plans) {
        for (final CellPlan plan : plans) {
            if (!actor.mayInteract(level, plan.pos)) {
                return 5;
            }
            if (plan.densityCutMass > 0 && !plan.beforeState.isAir()) {
                final ItemStack tool = new ItemStack(
                        plan.toolKind == 1 ? Items.NETHERITE_SHOVEL : Items.NETHERITE_PICKAXE);
                if (!SurfaceExcavationService.mayExcavate(
                        level, actor, plan.pos, plan.originalState, tool)) {
                    return 5;
                }
            }
        }
        return 1;
    }

    /**
     * NONE means the cell needs no change, AVAILABLE means it can be planned, and BLOCKED means it
     * cannot be touched and keeps the result incomplete.
     */
    private enum InputDisposition { NONE, AVAILABLE, BLOCKED }

    /**
     * distanceSquared is measured from the block centre to the footprint centre in the XZ plane.
     */
    private record Column(int x, int z, double distanceSquared) {}
    private record Material(BlockState state, Block block, byte toolKind) {}
    /**
     * A snapshot of one column's support, re-verified by supportRemainsValid; volume and grid are
     * null for plain blocks.
     */
    private record SupportFence(
            BlockPos pos, BlockState liveState, BlockEntity blockEntity, SculptVolumeOwner owner,
            SculptVolumeField.TransactionalSnapshot volume,
            SculptGridChangeTracker.TransactionalSnapshot grid,
            Material material) {}
    /**
     * Status 1 carries the members; any other status carries an empty list and is passed straight
     * to unchanged.
     */
    private record CohortBuild(int status, List<CohortMember> members) {
        private static CohortBuild failed(final int status) {
            return new CohortBuild(status, List.of());
        }
    }
    private record SeedCandidate(boolean changed, boolean complete) {}
    private record SharedClusterCandidate(boolean changed, boolean complete) {}
    private record SharedNodeBinding(CohortMember member, int nodeIndex) {}

    /**
     * One cell in a seed's cohort. candidate is its working density, which the seed fill, seam
     * reconciliation and cluster allocation rewrite. plan is null for neighbours that had no
     * available scanned plan.
     */
    private static final class CohortMember {
        private final InputCell input;
        private final LevelChunk chunk;
        private final boolean seed;
        private final CellPlan plan;
        private final double distanceSquared;
        private byte[] candidate;
        private FlatGradeDensityPlanner.SeamField seamField;

        private CohortMember(
                final InputCell input, final LevelChunk chunk, final boolean seed,
                final CellPlan plan, final byte[] candidate, final double distance) {
            this.input = input;
            this.chunk = chunk;
            this.seed = seed;
            this.plan = plan;
            // Cloned so that edits to candidate never alter the plan's or the input's current
            // density.
            this.candidate = candidate.clone();
            this.distanceSquared = distance;
        }

        private static CohortMember seed(final CellPlan plan) {
            return new CohortMember(plan.input, plan.chunk, true, plan,
                    plan.current, plan.distanceSquared);
        }

        private static CohortMember neighbour(
                final InputCell input, final LevelChunk chunk, final CellPlan plan,
                final double distance) {
            return new CohortMember(input, chunk, false, plan, input.current, distance);
        }
    }

    /**
     * One inspected cell. NONE and BLOCKED carry only the disposition. carrierKind is -1 when the
     * cell has no material.
     */
    private static final class InputCell {
        private final InputDisposition disposition;
        private final BlockPos pos;
        private final BlockState liveState;
        private final BlockEntity blockEntity;
        private final SculptVolumeOwner owner;
        private final SculptVolumeField.TransactionalSnapshot volume;
        private final SculptGridChangeTracker.TransactionalSnapshot grid;
        private final Material material;
        private final byte carrierKind;
        private final byte[] current;

        private InputCell(final InputDisposition disposition, final BlockPos pos,
                          final BlockState liveState, final BlockEntity blockEntity,
                          final SculptVolumeOwner owner,
                          final SculptVolumeField.TransactionalSnapshot volume,
                          final SculptGridChangeTracker.TransactionalSnapshot grid,
                          final Material material,
                          final byte carrierKind, final byte[] current) {
            this.disposition = disposition;
            this.pos = pos;
            this.liveState = liveState;
            this.blockEntity = blockEntity;
            this.owner = owner;
            this.volume = volume;
            this.grid = grid;
            this.material = material;
            this.carrierKind = carrierKind;
            this.current = current;
        }

        static InputCell none() {
            return new InputCell(InputDisposition.NONE, null, null, null, null,
                    null, null, null, (byte) -1, null);
        }

        static InputCell blocked() {
            return new InputCell(InputDisposition.BLOCKED, null, null, null, null,
                    null, null, null, (byte) -1, null);
        }

        static InputCell air(
                final BlockPos pos, final BlockState state, final Material material) {
            return new InputCell(InputDisposition.AVAILABLE, pos, state, null, null,
                    null, null, material, material.toolKind, FlatGradeDensityPlanner.emptyDensity());
        }

        static InputCell boundaryAir(final BlockPos pos, final BlockState state) {
            // Boundary AIR carries no material and no carrier kind.
            return new InputCell(InputDisposition.AVAILABLE, pos, state, null, null,
                    null, null, null, (byte) -1, FlatGradeDensityPlanner.emptyDensity());
        }

        static InputCell ordinary(
                final BlockPos pos, final BlockState state, final Material material) {
            return new InputCell(InputDisposition.AVAILABLE, pos, state, null, null,
                    null, null, material, material.toolKind, FlatGradeDensityPlanner.fullDensity());
        }

        static InputCell owner(
                final BlockPos pos, final BlockState state, final BlockEntity entity,
                final SculptVolumeOwner owner, final SculptVolumeField.TransactionalSnapshot volume,
                final SculptGridChangeTracker.TransactionalSnapshot grid,
                final Material material) {
            return owner(pos, state, entity, owner, volume, grid, material, volume.densityCopy());
        }

        static InputCell owner(
                final BlockPos pos, final BlockState state, final BlockEntity entity,
                final SculptVolumeOwner owner, final SculptVolumeField.TransactionalSnapshot volume,
                final SculptGridChangeTracker.TransactionalSnapshot grid,
                final Material material, final byte[] current) {
            // Carrier kind 0 for SculptedBlockEntity and 1 for any other owner entity.
            return new InputCell(InputDisposition.AVAILABLE, pos, state, entity, owner,
                    volume, grid, material,
                    entity instanceof SculptedBlockEntity ? (byte) 0 : (byte) 1, current);
        }
    }

    /**
     * Final fields are copied from the input at planning time. The mutable fields are filled in
     * phases: chunk while seeding, base, after and masses during accounting, snapshot at capture,
     * the stage fields during staging, then volumeEntry and airPublicationQueued before
     * publishing.
     */
    private static final class CellPlan {
        private final InputCell input;
        private final BlockPos pos;
        private final BlockState beforeState;
        private final BlockEntity beforeEntity;
        private final SculptVolumeOwner beforeOwner;
        private final SculptVolumeField.TransactionalSnapshot beforeVolume;
        private final SculptGridChangeTracker.TransactionalSnapshot beforeGrid;
        private final BlockState originalState;
        private final Block material;
        private final byte kind;
        private final byte toolKind;
        private final byte[] current;
        private final byte[] target;
        private final double distanceSquared;
        private LevelChunk chunk;
        private byte[] base;
        private byte[] after;
        private int densityCutMass;
        private int releasedRemainder;
        private int cutCreditMass;
        private int filledMass;
        private boolean retireToAir;
        private BlockSnapshot snapshot;
        private boolean stageAttempted;
        private boolean createdCarrier;
        private BlockEntity createdEntity;
        private LiveOwner stagedOwner;
        private SculptVolumeField.TransactionalSnapshot afterVolume;
        private SculptVolumeBatchPacket.Entry removalEntry;
        private SculptVolumeBatchPacket.Entry volumeEntry;
        private boolean airPublicationQueued;

        private CellPlan(final InputCell input, final byte[] target, final double distanceSquared) {
            this.input = input;
            this.pos = input.pos.immutable();
            this.beforeState = input.liveState;
            this.beforeEntity = input.blockEntity;
            this.beforeOwner = input.owner;
            this.beforeVolume = input.volume;
            this.beforeGrid = input.grid;
            this.originalState = input.material.state;
            this.material = input.material.block;
            this.kind = input.carrierKind;
            this.toolKind = input.material.toolKind;
            // The density arrays are cloned so that later cohort edits to the input or the
            // caller's target cannot alter this plan.
            this.current = input.current.clone();
            this.target = target.clone();
            this.distanceSquared = distanceSquared;
        }

        static CellPlan create(
                final InputCell input, final byte[] target, final double distanceSquared) {
            // Only AVAILABLE inputs with a position, state, material and density qualify; boundary
            // air fails on its missing material.
            if (input == null || input.disposition != InputDisposition.AVAILABLE
                    || input.pos == null || input.liveState == null
                    || input.material == null || input.current == null || target == null) {
                return null;
            }
            return new CellPlan(input, target, distanceSquared);
        }
    }

    /**
     * The sculpted entity a cell is staged through, holding its volume and carrier kind for the
     * flush, removal and notification calls.
     */
    private static final class LiveOwner {
        private final BlockEntity blockEntity;
        private final SculptVolumeOwner owner;
        private final SculptVolumeField volume;
        private final byte kind;

        private LiveOwner(
                final BlockEntity blockEntity, final SculptVolumeOwner owner,
                final SculptVolumeField volume,
                final byte kind) {
            this.blockEntity = blockEntity;
            this.owner = owner;
            this.volume = volume;
            this.kind = kind;
        }

        static LiveOwner from(
                final BlockEntity entity, final SculptVolumeOwner owner,
                final BlockState original, final byte kind) {
            if (entity == null || owner == null || original == null) {
                return null;
            }
            final LiveOwner result =
                    new LiveOwner(entity, owner, owner.getSculptVolume(), kind);
            // Refused when the existing owner no longer reports the planned original state.
            return original.equals(result.originalState()) ? result : null;
        }

        static LiveOwner created(
                final BlockEntity entity, final BlockState original, final byte kind) {
            // The new entity must match the requested kind: 0 needs SculptedBlockEntity and 1
            // needs ShovelSculptedBlockEntity. Its original state is set before any density is
            // written.
            if (entity instanceof SculptedBlockEntity sculpted && kind == 0) {
                sculpted.setOriginalSilently(original);
                return new LiveOwner(sculpted, sculpted, sculpted.getSculptVolume(), kind);
            }
            if (entity instanceof ShovelSculptedBlockEntity shovel && kind == 1) {
                shovel.setOriginalSilently(original);
                return new LiveOwner(shovel, shovel, shovel.getSculptVolume(), kind);
            }
            return null;
        }

        BlockState originalState() {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return sculpted.getOriginalState();
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return shovel.getOriginalState();
            }
            return null;
        }

        SculptVolumeBatchPacket.Entry removalEntry() {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return sculpted.removalEntryForBatch();
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return shovel.removalEntryForBatch();
            }
            return null;
        }

        SculptVolumeBatchPacket.Entry flush() {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return sculpted.collectLevelingBatchSculptUpdate();
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return shovel.collectLevelingBatchSculptUpdate();
            }
            return null;
        }

        void levelingTransactionChanged() {
            // Throws for an owner that is neither sculpted type; stage catches the exception as a
            // failed stage.
            if (!SurfaceLevelingService.levelingTransactionChanged(blockEntity)) {
                throw new IllegalStateException("Unsupported leveling volume owner");
            }
        }
    }
}
