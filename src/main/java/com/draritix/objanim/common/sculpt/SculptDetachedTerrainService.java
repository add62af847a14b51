/*
 * Finds terrain that a sculpt bite, or a later reconciliation pass, has cut loose and replaces it
 * with volumetric debris entities inside one journaled transaction. Both entry points follow the
 * same path. They grow a bounded, connected set of sculpt carriers around the seed, capture their
 * cells and density snapshots, and run SculptDetachedTopology over the captured node grid. They
 * then close each detached component over leftover sub-ISO density, split mixed-material
 * components, build payload drafts, check the tick, local, per-chunk and quota budgets, and hand
 * the plans to SculptDetachedExtractionTransaction. The capture is re-checked against the live
 * world before and inside that transaction. Uncertain input yields an empty result or a retry.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Detects terrain components detached by a sculpt bite and replaces them with debris entities. */
final class SculptDetachedTerrainService {
    /**
     * Sentinel passed as the expected volume kind when any active carrier kind may be traversed;
     * boundaryObservation then accepts kinds 0 and 1 through isActiveCarrierVolumeKind instead of
     * requiring an exact match.
     */
    private static final byte ANY_ACTIVE_VOLUME_KIND = -1;
    /**
     * Upper bound on block cells one capture may visit. One carrier's padded node bounds span
     * 3x3x3 = 27 cells, so the limit grows with the number and spread of planned carriers.
     */
    private static final int MAX_CAPTURED_CELLS = 512;
    /**
     * Volumetric debris counted in the box around the capture bounds, inflated by
     * BUDGET_MARGIN_BLOCKS; queryLocalBudget refuses outright when the existing count has already
     * reached this limit.
     */
    private static final int MAX_LOCAL_VOLUMETRIC = 24;
    /**
     * Same local box as above, but counting only volumetric debris that is not sleeping; newly
     * spawned replacements count as moving when the budget is checked.
     */
    private static final int MAX_LOCAL_MOVING = 8;
    /**
     * Volumetric debris allowed per chunk; fitsReservedLocalBudget adds pending plans to the
     * entities already present, and validateLocalBudgetAfterAdmission recounts the whole chunk
     * column after spawning.
     */
    private static final int MAX_PER_CHUNK = 8;
    /**
     * Node cap for one analysis. One carrier's padded bounds are 11x11x11 = 1331 nodes, three
     * carriers in a row 27x11x11 = 3267, and four in a row 35x11x11 = 4235, which exceeds it and
     * stops plan growth.
     */
    static final int MAX_TOPOLOGY_NODES_PER_BITE = 4_096;
    /**
     * Sum of node counts admitted per level per game tick; with two analyses of at most 4096 nodes
     * each, both can always fit when they are the only ones that tick.
     */
    static final int MAX_TOPOLOGY_NODES_PER_LEVEL_TICK = 8_192;
    static final int MAX_TOPOLOGY_ANALYSES_PER_LEVEL_TICK = 2;
    /**
     * Blocks added on every side of the capture bounds when counting existing debris for the local
     * budget.
     */
    private static final double BUDGET_MARGIN_BLOCKS = 16.0;
    /**
     * Shared by all levels; spawnReplacement takes the next value and resets the counter to 1 when
     * it has wrapped to zero or below, so payload revisions stay positive.
     */
    private static final AtomicLong NEXT_PAYLOAD_REVISION = new AtomicLong(1L);
    /**
     * Held in a WeakHashMap keyed by level, so a level that is no longer referenced elsewhere can
     * lose its entry; every access is synchronized on this map.
     */
    private static final Map<ServerLevel, TopologyWorkBudget> TOPOLOGY_WORK = new WeakHashMap<>();

    private SculptDetachedTerrainService() {
    }

    /**
     * One carrier edited by the bite: its density before the bite plus the changed box.
     * collectChangedNodes compares beforeBite with the owner's live field over that box.
     */
    record ChangedCarrier(
            BlockPos pos,
            BlockEntity blockEntity,
            SculptVolumeOwner owner,
            BlockState material,
            byte volumeKind,
            SculptVolumeField.TransactionalSnapshot beforeBite,
            SculptVolumeField.Change change
    ) {
        ChangedCarrier {
            // Rejects a missing part, an air material or a change that reports nothing changed, so
            // later steps can use every component without null checks.
            if (pos == null
                    || blockEntity == null
                    || owner == null
                    || material == null
                    || material.isAir()
                    || beforeBite == null
                    || change == null
                    || !change.changed()) {
                throw new IllegalArgumentException("Invalid changed sculpt carrier");
            }
            // Stored immutable because positions are packed with asLong into sets and maps; a
            // mutable position changing later would break those lookups.
            pos = pos.immutable();
        }
    }

    /** Carrier data handed to a {@link PermissionPolicy}. */
    record CarrierAccess(
            BlockPos pos,
            BlockState material,
            BlockEntity blockEntity,
            SculptVolumeOwner owner,
            byte volumeKind,
            boolean changedByBite) {
    }

    @FunctionalInterface
    interface PermissionPolicy {
        /**
         * planComponent asks this only for carriers the bite did not change; a thrown exception is
         * treated as a refusal there.
         */
        boolean permits(CarrierAccess access);
    }

    @FunctionalInterface
    interface BoundaryProbe {
        /**
         * Called at most once per position during one plan expansion; observeBoundary caches the
         * answer and turns a thrown exception or null into an aborted plan.
         */
        BoundaryObservation observe(BlockPos pos);
    }

    /** Immutable admission evidence for one expanded carrier; density never authorizes membership alone. */
    enum BoundaryKind {
        /**
         * A loaded, active sculpt carrier with an active snapshot; the only kind that may be
         * traversed or carry a snapshot.
         */
        ACTIVE,
        /**
         * Loaded and settled but not an active carrier, such as air, an anchor block or an
         * inactive field; expansion simply does not grow into it.
         */
        KNOWN_OTHER,
        /**
         * Unloaded, missing or mid-edit; expansion aborts when the current carrier is solid on the
         * boundary it shares with such a position.
         */
        UNCERTAIN
    }

    record BoundaryObservation(
            BoundaryKind kind,
            SculptVolumeField.TransactionalSnapshot snapshot,
            boolean traversable) {

        BoundaryObservation {
            // Enforces that ACTIVE carries an active snapshot, other kinds carry no snapshot, and
            // only ACTIVE may be traversable. For example uncertain() passes with a null snapshot
            // and false, while an ACTIVE observation with a null snapshot throws.
            if (kind == null
                    || (kind == BoundaryKind.ACTIVE ? snapshot == null || !snapshot.active() : snapshot != null)
                    || (traversable && kind != BoundaryKind.ACTIVE)) {
                throw new IllegalArgumentException("Invalid detached boundary observation");
            }
        }

        static BoundaryObservation active(SculptVolumeField.TransactionalSnapshot snapshot, boolean traversable) {
            return new BoundaryObservation(BoundaryKind.ACTIVE, snapshot, traversable);
        }

        static BoundaryObservation knownOther() {
            return new BoundaryObservation(BoundaryKind.KNOWN_OTHER, null, false);
        }

        static BoundaryObservation uncertain() {
            return new BoundaryObservation(BoundaryKind.UNCERTAIN, null, false);
        }
    }

    /**
     * Reported per carrier after a commit or check; fullyExtracted is set from whether the carrier
     * has no stored density left after commit, and checkedCarriers always passes false.
     */
    record AffectedCarrier(
            BlockPos pos,
            BlockEntity blockEntity,
            SculptVolumeOwner owner,
            BlockState material,
            byte volumeKind,
            boolean changedByBite,
            boolean fullyExtracted
    ) {
    }

    record Result(
            boolean committed,
            int exactDetachedMassUnits,
            int spawnedEntities,
            List<AffectedCarrier> affectedCarriers,
            List<SculptDebrisEntity> dormantEntities,
            SculptDetachedOwnershipRecord ownershipRecord,
            SculptDetachedQuotaData.Reservation quotaReservation
    ) {
        /**
         * Shared empty outcome returned by every early exit; it holds no ownership record or
         * reservation, which the constructor allows because it is not committed.
         */
        static final Result NONE = new Result(false, 0, 0, List.of(), List.of(), null, null);

        Result {
            // Null lists become empty lists and others are copied, so a Result never exposes the
            // caller's mutable lists.
            affectedCarriers = affectedCarriers == null ? List.of() : List.copyOf(affectedCarriers);
            dormantEntities = dormantEntities == null ? List.of() : List.copyOf(dormantEntities);
            // A committed result must carry the journal record and the quota reservation the
            // participant committed; committedRecord and committedReservation return null unless
            // the durable commit happened.
            if (committed && (ownershipRecord == null || quotaReservation == null)) {
                throw new IllegalArgumentException("Committed detached result lacks ownership WAL");
            }
        }

        /**
         * Replacements are spawned dormant inside the transaction; this wakes them only for a
         * committed result. A non-committed result is a no-op, and any entity that is null or
         * refuses activation throws instead of leaving the set partly active.
         */
        void activateDormantEntities() {
            if (!committed) {
                return;
            }
            for (SculptDebrisEntity entity : dormantEntities) {
                if (entity == null || !entity.activateDormantVolumetric()) {
                    throw new IllegalStateException("Committed detached replacement could not be activated");
                }
            }
        }
    }

    record ReconcileResult(
            ReconcileResult.Outcome outcome,
            Result detached,
            List<AffectedCarrier> checkedCarriers
    ) {
        /** Outcome of reconciling the final state around one loaded carrier. */
        enum Outcome {
            /**
             * The final state was analysed and nothing around the seed is detached; the checked
             * carriers are returned.
             */
            SUPPORTED,
            /**
             * Debris was committed; the embedded Result must be committed, which the constructor
             * checks.
             */
            COMMITTED,
            /**
             * Something was unloaded, in flux, over budget or failed closed; geometry and
             * persistence were not touched.
             */
            RETRY_UNCERTAIN,
            /**
             * A carrier failed the reconciliation permission policy, or planning failed after the
             * policy recorded a refusal.
             */
            REFUSED,
            /**
             * The gate is closed, the input is malformed, or the seed no longer holds an active
             * carrier of the expected kind.
             */
            STALE
        }

        ReconcileResult {
            if (outcome == null) {
                throw new IllegalArgumentException("Missing reconcile outcome");
            }
            // A missing detached result becomes Result.NONE, so the consistency check below always
            // has a value to compare.
            detached = detached == null ? Result.NONE : detached;
            checkedCarriers = checkedCarriers == null ? List.of() : List.copyOf(checkedCarriers);
            // COMMITTED must pair with a committed Result and every other outcome with an
            // uncommitted one; e.g. SUPPORTED with a committed Result throws.
            if ((outcome == Outcome.COMMITTED) != detached.committed()) {
                throw new IllegalArgumentException("Reconcile outcome/result mismatch");
            }
        }

        static ReconcileResult supported(List<AffectedCarrier> checked) {
            return new ReconcileResult(Outcome.SUPPORTED, Result.NONE, checked);
        }

        static ReconcileResult committed(Result detached, List<AffectedCarrier> checked) {
            return new ReconcileResult(Outcome.COMMITTED, detached, checked);
        }

        static ReconcileResult retry() {
            return new ReconcileResult(Outcome.RETRY_UNCERTAIN, Result.NONE, List.of());
        }

        static ReconcileResult refused() {
            return new ReconcileResult(Outcome.REFUSED, Result.NONE, List.of());
        }

        static ReconcileResult stale() {
            return new ReconcileResult(Outcome.STALE, Result.NONE, List.of());
        }
    }

    /**
     * Reconciles the final state around one loaded carrier. Unloaded, malformed or otherwise uncertain input
     * yields a retry and leaves geometry and persistence untouched.
     */
    static ReconcileResult reconcileLoaded(ServerLevel level, BlockPos seedPos, byte expectedVolumeKind) {
        // The fidelity gate is consulted first; when it does not permit detachment the request is
        // reported STALE, not retried.
        if (!SculptDetachedFidelityGate.permitsDetachment()) {
            return ReconcileResult.stale();
        }
        // Client levels, a null seed or an expected kind other than 0 or 1 are stale requests.
        if (level == null || level.isClientSide || seedPos == null || !isActiveCarrierVolumeKind(expectedVolumeKind)) {
            return ReconcileResult.stale();
        }
        // Copied once here so the position cannot change during the internal pass, which packs it
        // into sets and maps.
        BlockPos immutableSeed = seedPos.immutable();
        return reconcileLoadedInternal(level, immutableSeed, expectedVolumeKind);
    }

    private static ReconcileResult reconcileLoadedInternal(
            ServerLevel level,
            BlockPos seedPos,
            byte expectedVolumeKind
    ) {
        // Unloaded or missing means the world is not yet known, so the request is retried; any
        // other non-active or mismatched state means the seed no longer holds the expected
        // carrier.
        CapturedCell seed = captureCell(level, seedPos);
        if (seed.kind == CellKind.UNLOADED || seed.kind == CellKind.MISSING) {
            return ReconcileResult.retry();
        }
        if (seed.kind != CellKind.ACTIVE
                || seed.volumeKind != expectedVolumeKind
                || seed.owner == null
                || seed.owner.getSculptVolume() == null
                || !seed.owner.getSculptVolume().isActive()) {
            return ReconcileResult.stale();
        }

        // The envelope grows a connected carrier plan from the seed alone; a null plan comes back
        // as RETRY_UNCERTAIN.
        ReconciliationEnvelope envelope = reconciliationEnvelope(level, seedPos);
        if (envelope.outcome != null) {
            return new ReconcileResult(envelope.outcome, Result.NONE, List.of());
        }
        // Reconciliation capture keeps carriers without visible solid and insists on kinds 0 or 1;
        // it is conclusive only when no captured cell is unloaded or missing.
        Capture capture = captureReconciliation(level, envelope.plan);
        if (capture == null || !captureIsConclusive(capture)) {
            return ReconcileResult.retry();
        }
        // The policy fences each carrier's epoch, revision and density fingerprint now, and
        // permitsEveryCapturedCarrier checks every carrier against the live world; any failure
        // sets its refused flag.
        ReconciliationPolicy policy = ReconciliationPolicy.create(level, capture);
        if (policy == null || !policy.permitsEveryCapturedCarrier()) {
            return ReconcileResult.refused();
        }
        List<AffectedCarrier> checked = checkedCarriers(capture);
        // Reconciliation has no removed nodes to seed from, so every solid active node in the
        // capture becomes a seed; null means an unloaded or missing sample was met.
        List<SculptDetachedTopology.Seed> seeds = visibleSeeds(capture);
        if (seeds == null) {
            return ReconcileResult.retry();
        }
        // No solid active node at all means nothing can be detached, so the region is reported
        // supported.
        if (seeds.isEmpty()) {
            return ReconcileResult.supported(checked);
        }

        // The signature folds in every carrier's epoch, revision and density fingerprint, so the
        // same unchanged region cannot be analysed twice in one tick.
        int topologyNodes = boundedTopologyNodeCount(capture.bounds);
        if (topologyNodes <= 0
                || !admitTopologyWork(level, topologyNodes, reconciliationRevisionSignature(capture, expectedVolumeKind))) {
            return ReconcileResult.retry();
        }
        SculptDetachedTopology.Result topology = SculptDetachedTopology.analyze(
                capture.bounds,
                seeds,
                capture::sample);
        // A fail-closed analysis means the topology could not be decided; reconciliation retries
        // instead of guessing.
        if (topology.failClosed()) {
            return ReconcileResult.retry();
        }
        if (topology.detached().isEmpty()) {
            return ReconcileResult.supported(checked);
        }

        // Checked before planning so a full publication queue defers the whole reconciliation
        // instead of committing.
        if (!SculptDetachedPublicationQueue.canAdmit(level)) {
            return ReconcileResult.retry();
        }
        List<SculptDetachedTopology.Component> complete = includeInvisibleCarrierTails(topology.detached(), capture);
        // A null result or a changed component count means a tail could not be attached to exactly
        // one component, so the pass retries.
        if (complete == null || complete.size() != topology.detached().size()) {
            return ReconcileResult.retry();
        }

        List<PlannedComponent> planned = new ArrayList<>(complete.size());
        for (SculptDetachedTopology.Component component : complete) {
            PlannedGroup group = planDetachedGroup(level, component, capture, policy);
            if (group == null) {
                // planDetachedGroup returns null both for refusals and for planning failures; the
                // policy's refused flag tells them apart.
                return policy.refused ? ReconcileResult.refused() : ReconcileResult.retry();
            }
            // A group adds one plan, or two for a mixed-material component, and a whole
            // reconciliation commits at most two plans; more than that retries rather than
            // committing part.
            if (planned.size() + group.plans().size() > 2) {
                return ReconcileResult.retry();
            }
            planned.addAll(group.plans());
        }
        // Null means the local area already holds the maximum volumetric or moving debris; the
        // plans must also fit on top of the existing counts.
        LocalBudget budget = queryLocalBudget(level, capture.bounds);
        if (budget == null || !fitsReservedLocalBudget(budget, planned)) {
            return ReconcileResult.retry();
        }
        // Reconciled debris starts with no launch impulse; an uncommitted transaction leaves
        // terrain as it was and the caller retries.
        Result detached = commitPlannedComponents(level, planned, capture, Vec3.ZERO);
        return detached.committed()
                ? ReconcileResult.committed(detached, detached.affectedCarriers())
                : ReconcileResult.retry();
    }

    static Result detachAfterBite(
            ServerLevel level,
            List<ChangedCarrier> changed,
            Vec3 launchImpulse,
            PermissionPolicy permissions
    ) {
        // Public entry; the gate decision becomes the fidelity flag of the overload below.
        if (!SculptDetachedFidelityGate.permitsDetachment()) {
            return Result.NONE;
        }
        return detachAfterBite(level, changed, launchImpulse, permissions, true);
    }

    static Result detachAfterBite(
            ServerLevel level,
            List<ChangedCarrier> changed,
            Vec3 launchImpulse,
            PermissionPolicy permissions,
            boolean fidelityAvailable
    ) {
        // The overload taking an explicit flag can be called directly; with the flag false nothing
        // is analysed.
        if (!fidelityAvailable) {
            return Result.NONE;
        }
        if (level == null || level.isClientSide || changed == null || changed.isEmpty() || permissions == null) {
            return Result.NONE;
        }
        // Collects every fine node whose density crossed from solid to below ISO; null covers a
        // malformed carrier, a missing field, overflow of the node cap or no such node.
        ChangedNodes changedNodes = collectChangedNodes(changed);
        if (changedNodes == null || changedNodes.count == 0) {
            return Result.NONE;
        }
        // Grows a connected carrier plan from the changed carriers; it must cover the dirty node
        // bounds and stay within the carrier, node and cell caps.
        LocalCapturePlan capturePlan = expandActiveCarrierBounds(level, changed, changedNodes);
        if (capturePlan == null) {
            return Result.NONE;
        }
        SculptDetachedTopology.Bounds bounds = capturePlan.bounds();
        if (!bounds.valid()) {
            return Result.NONE;
        }
        // The signature mixes each changed carrier's position, pre-bite revision and current
        // revision, so the same bite result is not analysed twice in one tick.
        int topologyNodes = boundedTopologyNodeCount(bounds);
        if (topologyNodes <= 0 || !admitTopologyWork(level, topologyNodes, topologyRevisionSignature(changed))) {
            return Result.NONE;
        }
        // Capture also checks that every changed carrier is part of the plan and still matches its
        // live block entity, owner and kind.
        Capture capture = capture(level, capturePlan, changed);
        if (capture == null) {
            return Result.NONE;
        }
        // Seeds are the removed nodes plus their 26 neighbours, clipped to the plan bounds; only
        // material touching the bite can have come loose.
        List<SculptDetachedTopology.Seed> seeds = changedNodes.seeds(bounds);
        if (seeds.isEmpty()) {
            return Result.NONE;
        }
        SculptDetachedTopology.Result topology = SculptDetachedTopology.analyze(
                bounds,
                seeds,
                capture::sample);
        // A fail-closed or empty analysis ends the bite without detaching anything.
        if (topology.failClosed() || topology.detached().isEmpty()) {
            return Result.NONE;
        }
        List<SculptDetachedTopology.Component> completeComponents = includeInvisibleCarrierTails(
                topology.detached(),
                capture);
        if (completeComponents == null || completeComponents.isEmpty()) {
            return Result.NONE;
        }

        // Unlike reconciliation, a component that cannot be planned here (refused permission,
        // oversized payload, unsupported material mix) is dropped and the remaining components
        // still proceed.
        List<PlannedGroup> planned = new ArrayList<>(completeComponents.size());
        for (SculptDetachedTopology.Component completeComponent : completeComponents) {
            PlannedGroup component = planDetachedGroup(level, completeComponent, capture, permissions);
            if (component != null) {
                planned.add(component);
            }
        }
        if (planned.isEmpty()) {
            return Result.NONE;
        }
        // A group may hold two material plans. Retain only whole groups admitted by the local 24/8 budget,
        // the two-plan limit and the per-chunk cap.
        LocalBudget budget = queryLocalBudget(level, bounds);
        if (budget == null) {
            return Result.NONE;
        }
        List<PlannedGroup> budgeted = new ArrayList<>(planned.size());
        List<PlannedComponent> budgetedPlans = new ArrayList<>(planned.size());
        for (PlannedGroup group : planned) {
            // Example: with 20 volumetric and 6 moving nearby and no plans taken, a two-plan group
            // passes 22 <= 24, 8 <= 8 and 2 <= 2; a following one-plan group then fails 6 + 2 + 1
            // = 9 > 8 and ends the loop.
            int required = group.plans().size();
            boolean localCapacity = budget.total + budgetedPlans.size() + required <= MAX_LOCAL_VOLUMETRIC
                    && budget.moving + budgetedPlans.size() + required <= MAX_LOCAL_MOVING
                    && budgetedPlans.size() + required <= 2;
            if (!localCapacity) {
                if (required == 1) {
                    // No later group can fit once a single-plan group does not.
                    break;
                }
                // A two-plan group that does not fit is skipped so a later one-plan group may
                // still fit in the remaining room.
                continue;
            }
            // Each plan of the group is checked against its chunk's existing debris plus plans
            // already accepted and earlier plans of the same group in that chunk.
            boolean perChunkCapacity = true;
            for (int index = 0; index < group.plans().size(); index++) {
                long key = group.plans().get(index).spawnChunk().toLong();
                int pendingInChunk = 0;
                for (PlannedComponent plan : budgetedPlans) {
                    if (plan.spawnChunk().toLong() == key) {
                        pendingInChunk++;
                    }
                }
                // Counts earlier plans of this same group landing in the chunk, since they are not
                // in budgetedPlans yet.
                for (int earlier = 0; earlier < index; earlier++) {
                    if (group.plans().get(earlier).spawnChunk().toLong() == key) {
                        pendingInChunk++;
                    }
                }
                // Uses >= because the plan being checked adds one more; e.g. 7 existing and 0
                // pending passes and fills the chunk to 8, while 8 existing fails.
                if (budget.perChunk.getOrDefault(key, 0) + pendingInChunk >= MAX_PER_CHUNK) {
                    perChunkCapacity = false;
                    break;
                }
            }
            // A group whose plans would overfill any chunk is skipped whole; its partner plan is
            // never admitted alone.
            if (perChunkCapacity) {
                budgeted.add(group);
                budgetedPlans.addAll(group.plans());
            }
        }
        if (budgeted.isEmpty()) {
            return Result.NONE;
        }
        // Re-close only the admitted topology so its invisible carrier tails are included.
        List<SculptDetachedTopology.Component> admittedTopology = new ArrayList<>(budgeted.size());
        for (PlannedGroup group : budgeted) {
            admittedTopology.add(group.topology());
        }
        List<SculptDetachedTopology.Component> closedAdmittedTopology = includeInvisibleCarrierTails(
                admittedTopology,
                capture);
        // Closing the admitted subset must yield one component per admitted group; otherwise tails
        // would be shared or lost, so the bite detaches nothing.
        if (closedAdmittedTopology == null || closedAdmittedTopology.size() != budgeted.size()) {
            return Result.NONE;
        }
        List<PlannedComponent> closedBudgeted = new ArrayList<>(budgetedPlans.size());
        for (int index = 0; index < budgeted.size(); index++) {
            PlannedGroup previous = budgeted.get(index);
            SculptDetachedTopology.Component closed = closedAdmittedTopology.get(index);
            // An unchanged closed component keeps its plan; one that gained tail nodes is planned
            // again, since its payload, fences and spawn chunk may differ.
            PlannedGroup group = sameTopology(previous.topology(), closed)
                    ? previous
                    : planDetachedGroup(level, closed, capture, permissions);
            // Re-planning can turn one plan into two, so the two-plan limit is enforced again on
            // the closed set.
            if (group == null || closedBudgeted.size() + group.plans().size() > 2) {
                return Result.NONE;
            }
            closedBudgeted.addAll(group.plans());
        }
        // Re-planned components can land in different spawn chunks, so the reserved local budget
        // is checked once more for the final list.
        if (!fitsReservedLocalBudget(budget, closedBudgeted)) {
            return Result.NONE;
        }
        // The clamped launch impulse from the bite is passed on; non-finite values are replaced by
        // zero during commit.
        return commitPlannedComponents(level, closedBudgeted, capture, launchImpulse);
    }

    private static Result commitPlannedComponents(
            ServerLevel level,
            List<PlannedComponent> plannedComponents,
            Capture capture,
            Vec3 launchImpulse
    ) {
        // Fences and remainder ownership depend on every planned patch together, so they are
        // sealed across all components before any transaction plan is built.
        List<PlannedComponent> sealedComponents = sealFinalActivationFences(plannedComponents, capture);
        if (sealedComponents == null || sealedComponents.isEmpty()) {
            return Result.NONE;
        }
        List<SculptDetachedExtractionTransaction.ComponentPlan> transactionPlans =
                new ArrayList<>(sealedComponents.size());
        for (PlannedComponent plan : sealedComponents) {
            List<SculptDetachedExtractionTransaction.CarrierPatch> patches =
                    new ArrayList<>(plan.topology.patches().size());
            for (SculptDetachedTopology.CarrierPatch patch : plan.topology.patches()) {
                // Each patch's carrier id indexes capture.carriers; a mismatch means the plan no
                // longer fits the capture, so nothing is committed.
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return Result.NONE;
                }
                // Each patch carries the owner, the exact local node indices to clear, whether the
                // bite already changed the carrier, and whether this component takes over the
                // carrier's harvest remainder.
                patches.add(new SculptDetachedExtractionTransaction.CarrierPatch(
                        carrier.owner,
                        SculptVolumeField.NodePatch.ofIndices(patch.localNodeIndices()),
                        carrier.changedByBite,
                        plan.transferRemainder(carrier.id)));
            }
            transactionPlans.add(new SculptDetachedExtractionTransaction.ComponentPlan(patches));
        }
        // Ownership sources hold pre and post persistent snapshots and block entity tags per
        // affected carrier; they are built before anything is reserved so a malformed carrier
        // costs nothing.
        List<SculptDetachedOwnershipRecord.Source> ownershipSources =
                buildOwnershipSources(capture, sealedComponents);
        if (ownershipSources == null || ownershipSources.isEmpty()
                || !SculptDetachedOwnershipJournal.canAdmit(level)) {
            return Result.NONE;
        }
        // Re-checks the world before reserving budgets, so a capture that went stale since
        // planning releases no reservations.
        if (!revalidateCapture(level, capture) || !revalidateSurfaceProvenance(level, sealedComponents)) {
            return Result.NONE;
        }
        // A component's quota weight is its payload's surface quad count; the participant later
        // requires each spawned payload to report the same count.
        int[] quotaWeights = new int[sealedComponents.size()];
        for (int index = 0; index < sealedComponents.size(); index++) {
            quotaWeights[index] = sealedComponents.get(index).payload.surfaceQuadCount();
        }
        // Reserves a moving slot per component before the quota; every failing path after this
        // must cancel it.
        SculptDetachedMovingBudget.InitialMovingReservation initialMoving =
                SculptDetachedMovingBudget.tryReserveInitial(level, sealedComponents.size());
        if (initialMoving == null) {
            return Result.NONE;
        }
        SculptDetachedQuotaData.Reservation quota;
        try {
            // A quota call that throws releases the moving reservation and rethrows; a null
            // reservation releases it and detaches nothing.
            quota = SculptDetachedQuotaData.tryReserve(level, quotaWeights);
        } catch (RuntimeException quotaFailure) {
            initialMoving.cancel();
            throw quotaFailure;
        }
        if (quota == null) {
            initialMoving.cancel();
            return Result.NONE;
        }
        // Non-finite or null impulses become zero so no entity starts with NaN or infinite motion.
        Vec3 impulse = finite(launchImpulse) ? launchImpulse : Vec3.ZERO;
        // Shared with the participant: the spawn callback appends accepted entities in component
        // order, and prepare and commit index this list alongside the sealed components and quota
        // weights.
        List<EntitySpawn> admittedEntities = new ArrayList<>(sealedComponents.size());
        // A random transaction id links the journal record with the entities bound to it; the
        // participant owns the quota and moving reservations from here on.
        DetachedJournalParticipant journalParticipant = new DetachedJournalParticipant(
                level,
                UUID.randomUUID(),
                capture,
                sealedComponents,
                ownershipSources,
                admittedEntities,
                quota,
                quotaWeights,
                initialMoving);
        SculptDetachedExtractionTransaction.Result transaction;
        try {
            // The spawn callback gets the component index and exact mass; the prepare callback
            // re-checks the capture and surface provenance before writing the PREPARED record; the
            // participant commits or cancels the journal and reservations.
            transaction = SculptDetachedExtractionTransaction.execute(
                    transactionPlans,
                    (componentIndex, exactMass) -> {
                        SculptDetachedExtractionTransaction.Spawned spawned = spawnReplacement(
                                level,
                                sealedComponents.get(componentIndex),
                                exactMass,
                                impulse,
                                initialMoving);
                        if (spawned instanceof EntitySpawn entity && entity.accepted()) {
                            admittedEntities.add(entity);
                        }
                        return spawned;
                    },
                    () -> revalidateCapture(level, capture)
                            && revalidateSurfaceProvenance(level, sealedComponents)
                            && journalParticipant.prepare(),
                    journalParticipant);
        } catch (RuntimeException commitFailure) {
            throw commitFailure;
        }
        // An uncommitted transaction has already rolled back through the participant's cancel, so
        // there is nothing left to release here.
        if (!transaction.committed()) {
            return Result.NONE;
        }
        // Each committed entity must have been recorded as accepted; a mismatch after a durable
        // commit is treated as an internal error.
        if (admittedEntities.size() != transaction.entityCount()) {
            throw new IllegalStateException("Committed detached entity count mismatch");
        }
        List<AffectedCarrier> affected = new ArrayList<>(transaction.affectedOwners().size());
        for (SculptVolumeOwner owner : transaction.affectedOwners()) {
            // Owners are resolved by identity through the capture map; an owner missing from the
            // capture cannot be reported, so this throws.
            Carrier carrier = capture.carrier(owner);
            if (carrier == null) {
                throw new IllegalStateException("Committed detached owner is absent from immutable capture");
            }
            // A carrier counts as fully extracted when its live field no longer holds any stored
            // density after the commit.
            affected.add(carrier.affected(!owner.getSculptVolume().hasStoredDensity()));
        }
        return new Result(
                true,
                transaction.exactMassUnits(),
                transaction.entityCount(),
                affected,
                admittedEntities.stream().map(EntitySpawn::entity).toList(),
                journalParticipant.committedRecord(),
                journalParticipant.committedReservation());
    }

    /** Request bounded wake reconciliation near the changed positions. */
    static int wakeNearby(ServerLevel level, List<BlockPos> changedPositions) {
        // Returns whatever SculptDetachedMovingBudget.requestWake reports; this method adds no
        // filtering of its own.
        return SculptDetachedMovingBudget.requestWake(level, changedPositions);
    }

    /**
     * Returns the fine-grid coordinates of every node whose density fell from solid to below ISO,
     * plus their bounds padded by one node; null for a malformed carrier, more than 16384 nodes or
     * no such node.
     */
    private static ChangedNodes collectChangedNodes(List<ChangedCarrier> changed) {
        // Starts at 64 nodes per carrier, three ints per node, capped at 16384 nodes; e.g. one
        // carrier starts with 192 ints.
        int[] xyz = new int[Math.min(16_384, changed.size() * 64) * 3];
        int count = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChangedCarrier carrier : changed) {
            if (carrier == null || carrier.owner().getSculptVolume() == null) {
                return null;
            }
            SculptVolumeField.Change change = carrier.change();
            // Fine coordinates are block * 8 + local, with local 0..8, so neighbouring carriers
            // share their boundary nodes and such a node can be recorded twice; seeds marks a
            // grid, so duplicates are harmless.
            int baseX = carrier.pos().getX() * 8;
            int baseY = carrier.pos().getY() * 8;
            int baseZ = carrier.pos().getZ() * 8;
            for (int z = change.minZ(); z <= change.maxZ(); z++) {
                for (int y = change.minY(); y <= change.maxY(); y++) {
                    for (int x = change.minX(); x <= change.maxX(); x++) {
                        // Reads the pre-bite snapshot and the live field at the same local node;
                        // only a solid-to-empty crossing is recorded.
                        int before = carrier.beforeBite().getUnsigned(x, y, z);
                        int after = carrier.owner().getSculptVolume().getUnsigned(x, y, z);
                        if (!removesTopologyNode(before, after)) {
                            continue;
                        }
                        // More than 16384 removed nodes aborts the whole detection rather than
                        // analysing a truncated set.
                        if (count >= 16_384) {
                            return null;
                        }
                        if (count * 3 == xyz.length) {
                            // Doubles the array, capped at 49152 ints, which holds exactly 16384
                            // nodes; e.g. 192 grows to 384, then 768.
                            xyz = Arrays.copyOf(xyz, Math.min(49_152, Math.max(3, xyz.length * 2)));
                        }
                        int gx = baseX + x;
                        int gy = baseY + y;
                        int gz = baseZ + z;
                        xyz[count * 3] = gx;
                        xyz[count * 3 + 1] = gy;
                        xyz[count * 3 + 2] = gz;
                        minX = Math.min(minX, gx);
                        minY = Math.min(minY, gy);
                        minZ = Math.min(minZ, gz);
                        maxX = Math.max(maxX, gx);
                        maxY = Math.max(maxY, gy);
                        maxZ = Math.max(maxZ, gz);
                        count++;
                    }
                }
            }
        }
        if (count == 0) {
            return null;
        }
        // Padding by one node lets the dirty bounds include the neighbours that seeds marks around
        // each removed node.
        return new ChangedNodes(
                Arrays.copyOf(xyz, count * 3),
                count,
                minX - 1,
                minY - 1,
                minZ - 1,
                maxX + 1,
                maxY + 1,
                maxZ + 1);
    }

    /** A node leaves the topology when its density drops from at least the ISO level 128 to below it. */
    static boolean removesTopologyNode(int beforeDensity, int afterDensity) {
        // Examples: 200 to 100 and 128 to 127 remove a node; 127 to 0 and 100 to 200 do not.
        return beforeDensity >= 128 && afterDensity < 128;
    }

    /**
     * Counts nodes in the inclusive bounds using long arithmetic so large spans cannot overflow;
     * e.g. -1..9 on each axis gives 11 * 11 * 11 = 1331. Returns -1 when the bounds are invalid or
     * exceed 4096 nodes.
     */
    static int boundedTopologyNodeCount(SculptDetachedTopology.Bounds bounds) {
        if (bounds == null || !bounds.valid()) {
            return -1;
        }
        long sx = (long) bounds.maxX() - bounds.minX() + 1L;
        long sy = (long) bounds.maxY() - bounds.minY() + 1L;
        long sz = (long) bounds.maxZ() - bounds.minZ() + 1L;
        long nodes = sx * sy * sz;
        return nodes > 0L && nodes <= MAX_TOPOLOGY_NODES_PER_BITE ? (int) nodes : -1;
    }

    private static boolean admitTopologyWork(ServerLevel level, int nodes, long revisionSignature) {
        // The budget map is shared by every caller, so lookup, creation and admission all happen
        // under its lock.
        synchronized (TOPOLOGY_WORK) {
            return TOPOLOGY_WORK.computeIfAbsent(level, ignored -> new TopologyWorkBudget())
                    .tryAdmit(level.getGameTime(), nodes, revisionSignature);
        }
    }

    /**
     * FNV-1a style fold over each changed carrier's position, pre-bite revision and live revision;
     * it depends on list order, so the same carriers in another order give another signature.
     */
    private static long topologyRevisionSignature(List<ChangedCarrier> changed) {
        long hash = 0xcbf29ce484222325L;
        for (ChangedCarrier changedCarrier : changed) {
            hash ^= changedCarrier.pos().asLong();
            hash *= 1_099_511_628_211L;
            hash ^= changedCarrier.beforeBite().revision();
            hash *= 1_099_511_628_211L;
            hash ^= changedCarrier.owner().getSculptVolume().revision();
            hash *= 1_099_511_628_211L;
        }
        return hash;
    }

    /** Expands the connected carrier plan around the reconciliation seed. */
    private static ReconciliationEnvelope reconciliationEnvelope(ServerLevel level, BlockPos seedPos) {
        int baseX = seedPos.getX() * 8;
        int baseY = seedPos.getY() * 8;
        int baseZ = seedPos.getZ() * 8;
        SculptDetachedTopology.Bounds seedBounds = new SculptDetachedTopology.Bounds(
                baseX,
                baseY,
                baseZ,
                baseX + 8,
                baseY + 8,
                baseZ + 8);
        // Reconciliation passes no changed positions, so any carrier with pending changes is
        // observed as uncertain.
        LocalCapturePlan plan = expandConnectedCarrierPlan(List.of(seedPos), seedBounds,
                pos -> boundaryObservation(level, pos, ANY_ACTIVE_VOLUME_KIND, Set.of()));
        return plan == null
                ? ReconciliationEnvelope.retry()
                : new ReconciliationEnvelope(plan, null);
    }

    /**
     * A capture is conclusive only if it has at least one carrier and no cell is unloaded or
     * missing; frontier cells that failed their stability check were captured as missing.
     */
    private static boolean captureIsConclusive(Capture capture) {
        if (capture == null || capture.carriers.isEmpty()) {
            return false;
        }
        for (CapturedCell cell : capture.cells.values()) {
            if (cell == null || cell.kind == CellKind.UNLOADED || cell.kind == CellKind.MISSING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans every node of the capture bounds in z, y, x order; returns null as soon as any sample
     * is unloaded or missing, so a partial seed set is never used.
     */
    private static List<SculptDetachedTopology.Seed> visibleSeeds(Capture capture) {
        if (!captureIsConclusive(capture)) {
            return null;
        }
        List<SculptDetachedTopology.Seed> seeds = new ArrayList<>();
        SculptDetachedTopology.Bounds bounds = capture.bounds;
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    SculptDetachedTopology.NodeSample sample = capture.sample(x, y, z);
                    if (sample == null
                            || sample.kind() == SculptDetachedTopology.Kind.UNLOADED
                            || sample.kind() == SculptDetachedTopology.Kind.MISSING) {
                        return null;
                    }
                    if (sample.kind() == SculptDetachedTopology.Kind.ACTIVE
                            && sample.density() >= 128) {
                        seeds.add(new SculptDetachedTopology.Seed(x, y, z));
                    }
                }
            }
        }
        return seeds;
    }

    /**
     * Reports every captured carrier, not only the ones touched by a component, each with
     * fullyExtracted false.
     */
    private static List<AffectedCarrier> checkedCarriers(Capture capture) {
        List<AffectedCarrier> checked = new ArrayList<>(capture.carriers.size());
        for (Carrier carrier : capture.carriers) {
            checked.add(carrier.affected(false));
        }
        return List.copyOf(checked);
    }

    /**
     * Starts from the FNV-1a style basis mixed with the volume kind, then folds each carrier's
     * position, epoch, revision and density fingerprint in capture order.
     */
    private static long reconciliationRevisionSignature(Capture capture, byte volumeKind) {
        long hash = 0xcbf29ce484222325L ^ (volumeKind & 0xffL);
        for (Carrier carrier : capture.carriers) {
            hash ^= carrier.pos.asLong();
            hash *= 1_099_511_628_211L;
            hash ^= volumeEpoch(carrier);
            hash *= 1_099_511_628_211L;
            hash ^= carrier.snapshot.revision();
            hash *= 1_099_511_628_211L;
            hash ^= SculptVolumeField.fingerprintDensity(carrier.snapshot.densityCopy());
            hash *= 1_099_511_628_211L;
        }
        return hash;
    }

    /**
     * Per-level, per-tick admission of topology analyses: at most two analyses and 8192 nodes per tick, and a
     * revision signature already admitted in the current tick is not analysed again. Rejections record nothing.
     */
    static final class TopologyWorkBudget {
        /**
         * Game tick the counters below belong to; the initial value differs from any real tick, so
         * the first request resets them.
         */
        private long tick = Long.MIN_VALUE;
        private int analyses;
        private int nodes;
        /**
         * Signature of the first analysis admitted this tick; compared only once analyses is at
         * least 1.
         */
        private long signature0;
        /**
         * Signature of the second analysis admitted this tick; compared only once analyses is at
         * least 2.
         */
        private long signature1;

        /**
         * Admits one analysis of requestedNodes nodes when the tick still has an analysis slot and
         * node room and the signature has not been admitted this tick. Only success changes the
         * counters.
         */
        boolean tryAdmit(long gameTick, int requestedNodes, long revisionSignature) {
            if (requestedNodes <= 0
                    || requestedNodes > MAX_TOPOLOGY_NODES_PER_BITE) {
                return false;
            }
            // A new tick clears the counts and both signatures before anything is compared.
            if (tick != gameTick) {
                tick = gameTick;
                analyses = 0;
                nodes = 0;
                signature0 = 0L;
                signature1 = 0L;
            }
            // Repeats are caught only among the signatures admitted this tick; a zero signature
            // cannot match the cleared slots because the analyses count guards each comparison.
            if ((analyses > 0 && signature0 == revisionSignature)
                    || (analyses > 1 && signature1 == revisionSignature)) {
                return false;
            }
            // Example: after one 4096-node analysis, another 4096 passes since 4096 > 8192 - 4096
            // is false; a third request fails on the analysis count alone.
            if (analyses >= MAX_TOPOLOGY_ANALYSES_PER_LEVEL_TICK
                    || nodes > MAX_TOPOLOGY_NODES_PER_LEVEL_TICK - requestedNodes) {
                return false;
            }
            if (analyses == 0) {
                signature0 = revisionSignature;
            } else {
                signature1 = revisionSignature;
            }
            analyses++;
            nodes += requestedNodes;
            return true;
        }
    }

    /** Expands the changed carriers into a connected local capture plan covering the dirty nodes. */
    private static LocalCapturePlan expandActiveCarrierBounds(
            ServerLevel level,
            List<ChangedCarrier> changed,
            ChangedNodes dirty
    ) {
        // The dirty nodes come from collectChangedNodes; without them there are no bounds the plan
        // must cover.
        if (level == null || changed == null || changed.isEmpty() || dirty == null) {
            return null;
        }
        ArrayList<BlockPos> seedCarriers = new ArrayList<>(changed.size());
        Set<Long> changedPositions = new HashSet<>(changed.size() * 2);
        for (ChangedCarrier current : changed) {
            // Duplicate changed positions make the bite malformed, so no plan is built.
            if (current == null || !changedPositions.add(current.pos().asLong())) {
                return null;
            }
            seedCarriers.add(current.pos());
        }
        // Changed positions are exempt from the pending-change test in boundaryObservation,
        // because the bite's own carriers may still hold changes that have not been flushed.
        return expandConnectedCarrierPlan(
                seedCarriers,
                dirty.bounds(),
                pos -> boundaryObservation(level, pos, ANY_ACTIVE_VOLUME_KIND, changedPositions));
    }

    /**
     * Grows from the seed carriers across their 26 neighbours. An active, traversable neighbour joins only when
     * both carriers are solid on their shared boundary and the grown plan stays bounded; an uncertain neighbour
     * with solid on the shared boundary aborts the plan.
     */
    static LocalCapturePlan expandConnectedCarrierPlan(
            List<BlockPos> seedCarriers,
            SculptDetachedTopology.Bounds dirtyBounds,
            BoundaryProbe probe
    ) {
        // Null input of any kind yields no plan.
        if (seedCarriers == null || seedCarriers.isEmpty() || dirtyBounds == null || probe == null) {
            return null;
        }
        // The seeds alone must already give a bounded plan that covers the dirty bounds; growth
        // only adds carriers.
        LocalCapturePlan plan = boundedLocalCapturePlan(seedCarriers, dirtyBounds);
        if (plan == null) {
            return null;
        }

        ArrayList<BlockPos> included = new ArrayList<>(seedCarriers.size());
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        Set<Long> includedPositions = new HashSet<>(seedCarriers.size() * 2);
        Map<Long, BoundaryObservation> observations = new LinkedHashMap<>();
        // Each seed must be unique and observed as active and traversable; a seed that fails
        // aborts the plan instead of being skipped.
        for (BlockPos seed : seedCarriers) {
            if (seed == null || !includedPositions.add(seed.asLong())) {
                return null;
            }
            BoundaryObservation observation = observeBoundary(probe, observations, seed);
            if (observation == null || observation.kind() != BoundaryKind.ACTIVE
                    || !observation.traversable()) {
                return null;
            }
            BlockPos immutableSeed = seed.immutable();
            included.add(immutableSeed);
            frontier.addLast(immutableSeed);
        }

        // Breadth-first growth: each included carrier is visited once and checks its 26
        // neighbouring block positions.
        while (!frontier.isEmpty()) {
            BlockPos currentPos = frontier.removeFirst();
            // The current carrier's observation is always in the cache, since it was observed
            // before joining.
            BoundaryObservation current = observations.get(currentPos.asLong());
            if (current == null || current.kind() != BoundaryKind.ACTIVE) {
                return null;
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx | dy | dz) == 0) {
                            continue;
                        }
                        BlockPos neighborPos = currentPos.offset(dx, dy, dz);
                        long packed = neighborPos.asLong();
                        // Already included neighbours are skipped; the observation cache also
                        // stops the probe from running twice for one position.
                        if (includedPositions.contains(packed)) {
                            continue;
                        }
                        BoundaryObservation neighbor = observeBoundary(probe, observations, neighborPos);
                        if (neighbor == null) {
                            return null;
                        }
                        // An uncertain neighbour matters only when the current carrier is solid on
                        // the boundary they share; otherwise it cannot connect and is skipped.
                        if (neighbor.kind() == BoundaryKind.UNCERTAIN) {
                            if (hasIsoOnSharedBoundary(current.snapshot(), dx, dy, dz)) {
                                return null;
                            }
                            continue;
                        }
                        // Known-other neighbours, neighbours not solid on the shared boundary in
                        // both carriers, and non-traversable active neighbours are not joined, but
                        // they do not abort the plan.
                        if (neighbor.kind() != BoundaryKind.ACTIVE
                                || !carriersShareIsoBoundary(current.snapshot(), neighbor.snapshot(), dx, dy, dz)
                                || !neighbor.traversable()) {
                            continue;
                        }
                        // Rebuilds the plan with the neighbour added; when the carrier, node or
                        // cell caps would be exceeded, only this neighbour is skipped and growth
                        // continues elsewhere.
                        ArrayList<BlockPos> candidate = new ArrayList<>(included.size() + 1);
                        candidate.addAll(included);
                        candidate.add(neighborPos.immutable());
                        LocalCapturePlan expanded = boundedLocalCapturePlan(candidate, dirtyBounds);
                        if (expanded == null) {
                            continue;
                        }
                        // The neighbour joins and is queued for its own neighbours, and the larger
                        // plan becomes the result so far.
                        includedPositions.add(packed);
                        included.add(neighborPos.immutable());
                        frontier.addLast(neighborPos.immutable());
                        plan = expanded;
                    }
                }
            }
        }
        return plan;
    }

    private static BoundaryObservation observeBoundary(
            BoundaryProbe probe,
            Map<Long, BoundaryObservation> observations,
            BlockPos pos
    ) {
        // A cached answer is reused, including for positions that did not join; a null or throwing
        // probe is not cached and aborts the caller.
        long packed = pos.asLong();
        if (observations.containsKey(packed)) {
            return observations.get(packed);
        }
        final BoundaryObservation observation;
        try {
            observation = probe.observe(pos.immutable());
        } catch (RuntimeException exception) {
            return null;
        }
        if (observation == null) {
            return null;
        }
        observations.put(packed, observation);
        return observation;
    }

    private static BoundaryObservation boundaryObservation(
            ServerLevel level,
            BlockPos pos,
            byte expectedVolumeKind,
            Set<Long> changedPositions
    ) {
        // The cell is classified from the live world; unloaded or missing gives uncertain, any
        // non-active cell gives known-other.
        CapturedCell cell = captureCell(level, pos);
        if (cell.kind == CellKind.UNLOADED || cell.kind == CellKind.MISSING) {
            return BoundaryObservation.uncertain();
        }
        if (cell.kind != CellKind.ACTIVE || cell.owner == null) {
            return BoundaryObservation.knownOther();
        }
        SculptVolumeField field = cell.owner.getSculptVolume();
        // A carrier with pending changes is uncertain unless it is one of the bite's own changed
        // carriers, whose edits are expected to be in flight.
        boolean changed = changedPositions != null && changedPositions.contains(pos.asLong());
        if (field == null || !field.isActive() || (!changed && field.hasPendingChanges())) {
            return BoundaryObservation.uncertain();
        }
        // The snapshot stored in the observation is later compared across adjacent carriers to
        // decide whether they share solid nodes.
        SculptVolumeField.TransactionalSnapshot snapshot = field.transactionalSnapshot();
        if (!snapshot.active()) {
            return BoundaryObservation.uncertain();
        }
        // With the sentinel any active carrier kind is traversable; otherwise only carriers of the
        // expected kind are.
        boolean traversable = expectedVolumeKind == ANY_ACTIVE_VOLUME_KIND
                ? isActiveCarrierVolumeKind(cell.volumeKind)
                : cell.volumeKind == expectedVolumeKind;
        return BoundaryObservation.active(snapshot, traversable);
    }

    /**
     * Kind 0 is a SculptedBlockEntity carrier and kind 1 a ShovelSculptedBlockEntity carrier,
     * matching how captureCell assigns them; other values are not active carriers.
     */
    static boolean isActiveCarrierVolumeKind(byte volumeKind) {
        return volumeKind == 0 || volumeKind == 1;
    }

    /**
     * True when some node on the boundary shared by two adjacent carriers is solid (density {@code >= 128}) in
     * both of them.
     */
    static boolean carriersShareIsoBoundary(
            SculptVolumeField.TransactionalSnapshot current,
            SculptVolumeField.TransactionalSnapshot neighbor,
            int dx,
            int dy,
            int dz
    ) {
        // Snapshots must both be active and the offset must be one of the 26 neighbour directions.
        if (current == null
                || neighbor == null
                || !current.active()
                || !neighbor.active()
                || !neighborOffset(dx, dy, dz)) {
            return false;
        }
        // An axis with offset 0 scans the whole 0..8 range; +1 uses node 8 of the current carrier
        // and -1 node 0, so a face, edge or corner is scanned depending on how many axes are
        // non-zero.
        int x0 = dx == 0 ? 0 : dx > 0 ? 8 : 0;
        int x1 = dx == 0 ? 8 : x0;
        int y0 = dy == 0 ? 0 : dy > 0 ? 8 : 0;
        int y1 = dy == 0 ? 8 : y0;
        int z0 = dz == 0 ? 0 : dz > 0 ? 8 : 0;
        int z1 = dz == 0 ? 8 : z0;
        for (int z = z0; z <= z1; z++) {
            // The neighbour's matching node sits on the opposite side: current node 8 meets
            // neighbour node 0 for +1 and current node 0 meets neighbour node 8 for -1. E.g. dx =
            // 1, dy = 1, dz = 0 compares current (8, 8, z) with neighbour (0, 0, z) for z in 0..8.
            int nz = dz == 0 ? z : dz > 0 ? 0 : 8;
            for (int y = y0; y <= y1; y++) {
                int ny = dy == 0 ? y : dy > 0 ? 0 : 8;
                for (int x = x0; x <= x1; x++) {
                    int nx = dx == 0 ? x : dx > 0 ? 0 : 8;
                    if (current.getUnsigned(x, y, z) >= 128
                            && neighbor.getUnsigned(nx, ny, nz) >= 128) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same boundary scan as carriersShareIsoBoundary but only on the current carrier, used when
     * the neighbour's state is unknown.
     */
    private static boolean hasIsoOnSharedBoundary(SculptVolumeField.TransactionalSnapshot current, int dx, int dy, int dz) {
        if (current == null || !current.active() || !neighborOffset(dx, dy, dz)) {
            return false;
        }
        int x0 = dx == 0 ? 0 : dx > 0 ? 8 : 0;
        int x1 = dx == 0 ? 8 : x0;
        int y0 = dy == 0 ? 0 : dy > 0 ? 8 : 0;
        int y1 = dy == 0 ? 8 : y0;
        int z0 = dz == 0 ? 0 : dz > 0 ? 8 : 0;
        int z1 = dz == 0 ? 8 : z0;
        for (int z = z0; z <= z1; z++) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (current.getUnsigned(x, y, z) >= 128) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for the 26 offsets with each axis in -1..1 and not all zero.
     */
    private static boolean neighborOffset(int dx, int dy, int dz) {
        return dx >= -1 && dx <= 1
                && dy >= -1 && dy <= 1
                && dz >= -1 && dz <= 1
                && (dx | dy | dz) != 0;
    }

    /**
     * Node bounds of the seed carriers plus one node of margin; null when the carriers are invalid, the bounds
     * are too large or they do not cover the dirty bounds.
     */
    static LocalCapturePlan boundedLocalCapturePlan(List<BlockPos> seedCarriers, SculptDetachedTopology.Bounds dirtyBounds) {
        // At most 32 carriers; duplicates or nulls give no plan.
        if (seedCarriers == null || seedCarriers.isEmpty()
                || dirtyBounds == null || !dirtyBounds.valid()
                || seedCarriers.size() > 32) {
            return null;
        }
        Set<Long> whitelist = new HashSet<>(seedCarriers.size() * 2);
        long minX = Long.MAX_VALUE;
        long minY = Long.MAX_VALUE;
        long minZ = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        long maxY = Long.MIN_VALUE;
        long maxZ = Long.MIN_VALUE;
        for (BlockPos carrierPos : seedCarriers) {
            if (carrierPos == null || !whitelist.add(carrierPos.asLong())) {
                return null;
            }
            // Long arithmetic keeps block * 8 and the padding from overflowing before the int
            // range check below.
            long baseX = carrierPos.getX() * 8L;
            long baseY = carrierPos.getY() * 8L;
            long baseZ = carrierPos.getZ() * 8L;
            // Each carrier block b contributes nodes 8b - 1 to 8b + 9, one node of margin past its
            // 0..8 lattice; e.g. block 0 gives -1..9.
            minX = Math.min(minX, baseX - 1L);
            minY = Math.min(minY, baseY - 1L);
            minZ = Math.min(minZ, baseZ - 1L);
            maxX = Math.max(maxX, baseX + 8L + 1L);
            maxY = Math.max(maxY, baseY + 8L + 1L);
            maxZ = Math.max(maxZ, baseZ + 8L + 1L);
        }
        if (minX < Integer.MIN_VALUE || minY < Integer.MIN_VALUE || minZ < Integer.MIN_VALUE
                || maxX > Integer.MAX_VALUE || maxY > Integer.MAX_VALUE || maxZ > Integer.MAX_VALUE) {
            return null;
        }
        SculptDetachedTopology.Bounds bounds = new SculptDetachedTopology.Bounds(
                (int) minX, (int) minY, (int) minZ, (int) maxX, (int) maxY, (int) maxZ);
        // The plan must stay within 4096 nodes and 512 cells and contain the dirty bounds; e.g. a
        // removed node at fine x = 0 pads to dirty min -1, which block 0's plan min of -1 still
        // covers.
        if (!bounds.valid()
                || boundedTopologyNodeCount(bounds) <= 0
                || boundedCapturedCellCount(bounds) <= 0
                || dirtyBounds.minX() < bounds.minX()
                || dirtyBounds.minY() < bounds.minY()
                || dirtyBounds.minZ() < bounds.minZ()
                || dirtyBounds.maxX() > bounds.maxX()
                || dirtyBounds.maxY() > bounds.maxY()
                || dirtyBounds.maxZ() > bounds.maxZ()) {
            return null;
        }
        return new LocalCapturePlan(bounds, whitelist);
    }

    /** Captures the plan after checking that every changed carrier is unique and part of the plan. */
    private static Capture capture(
            ServerLevel level,
            LocalCapturePlan plan,
            List<ChangedCarrier> changed
    ) {
        if (plan == null) {
            return null;
        }
        Map<Long, ChangedCarrier> changedByPos = new LinkedHashMap<>();
        for (ChangedCarrier current : changed) {
            // A second entry for one position makes the bite ambiguous, so nothing is captured.
            if (changedByPos.put(current.pos().asLong(), current) != null) {
                return null;
            }
        }
        // Every changed carrier must lie in the plan's active positions; otherwise the capture
        // would lack a carrier the bite modified.
        if (!acceptsChangedSubset(plan, changedByPos.keySet())) {
            return null;
        }
        return capture(level, plan, changedByPos, false);
    }

    /**
     * Requires a non-empty changed set fully contained in the plan's active carrier positions.
     */
    static boolean acceptsChangedSubset(LocalCapturePlan plan, Set<Long> changedPositions) {
        return plan != null
                && changedPositions != null
                && !changedPositions.isEmpty()
                && plan.activeCarrierPositions().containsAll(changedPositions);
    }

    private static Capture captureReconciliation(ServerLevel level, LocalCapturePlan plan) {
        // Reconciliation has no bite carriers, so the changed map is empty and the reconciliation
        // flag changes which carriers are kept.
        return capture(level, plan, Map.of(), true);
    }

    private static Capture capture(
            ServerLevel level,
            LocalCapturePlan plan,
            Map<Long, ChangedCarrier> changedByPos,
            boolean reconciliation
    ) {
        if (level == null || plan == null || changedByPos == null) {
            return null;
        }
        SculptDetachedTopology.Bounds bounds = plan.bounds();
        // Block range covering every node of the bounds; e.g. bounds -1..9 give blocks -1..1,
        // since a node on a multiple of 8 also belongs to the block below.
        int minBlockX = ownerMinBlock(bounds.minX());
        int minBlockY = ownerMinBlock(bounds.minY());
        int minBlockZ = ownerMinBlock(bounds.minZ());
        int maxBlockX = Math.floorDiv(bounds.maxX(), 8);
        int maxBlockY = Math.floorDiv(bounds.maxY(), 8);
        int maxBlockZ = Math.floorDiv(bounds.maxZ(), 8);
        int cells = boundedCapturedCellCount(bounds);
        if (cells <= 0) {
            return null;
        }
        LinkedHashMap<Long, CapturedCell> captured = new LinkedHashMap<>(cells * 2);
        List<Carrier> carriers = new ArrayList<>(32);
        IdentityHashMap<SculptVolumeOwner, Carrier> byOwner = new IdentityHashMap<>();

        // Scans y, then z, then x; carrier ids follow this order and later index every per-carrier
        // array.
        for (int y = minBlockY; y <= maxBlockY; y++) {
            for (int z = minBlockZ; z <= maxBlockZ; z++) {
                for (int x = minBlockX; x <= maxBlockX; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    CapturedCell cell = captureCell(level, pos);
                    // Active carriers outside the plan become frontier cells with a pinned
                    // snapshot and epoch when stable, or missing otherwise, so sampling sees them
                    // as solid or unknown but never edits them.
                    if (cell.kind == CellKind.ACTIVE
                            && plan.classifyActive(pos.asLong()) == SculptDetachedTopology.Kind.UNEDITED_SOLID) {
                        SculptVolumeField frontier = cell.owner == null ? null : cell.owner.getSculptVolume();
                        if (frontier != null && frontier.isActive() && !frontier.hasPendingChanges()) {
                            SculptVolumeField.TransactionalSnapshot snapshot =
                                    frontier.transactionalSnapshot();
                            cell = snapshot.active()
                                    ? cell.asActiveFrontier(snapshot, volumeEpoch(cell.blockEntity))
                                    : CapturedCell.missing();
                        } else {
                            cell = CapturedCell.missing();
                        }
                    }
                    if (cell.kind == CellKind.ACTIVE) {
                        // A bite carrier must still be the same owner, block entity and kind the
                        // bite recorded; any drift aborts the capture.
                        ChangedCarrier bite = changedByPos.get(pos.asLong());
                        boolean changedByBite = bite != null;
                        if (bite != null && (bite.owner() != cell.owner
                                || bite.blockEntity() != cell.blockEntity
                                || bite.volumeKind() != cell.volumeKind)) {
                            return null;
                        }
                        // Reconciliation only works on kinds 0 and 1; any other active kind aborts
                        // the capture.
                        if (reconciliation && !isActiveCarrierVolumeKind(cell.volumeKind)) {
                            return null;
                        }
                        // A non-bite carrier with pending edits, or in bite mode one without
                        // visible solid, is captured as missing; because carrier and plan counts
                        // must match below, such a planned carrier ends the capture.
                        if (!changedByBite && (cell.owner.getSculptVolume().hasPendingChanges()
                                || !reconciliation && !cell.owner.getSculptVolume().hasVisibleSolid())) {
                            cell = CapturedCell.missing();
                        } else {
                        // The plan holds at most 32 carriers, so a 33rd means the scan found more
                        // than planned.
                        if (carriers.size() >= 32) {
                            return null;
                        }
                        SculptVolumeField.TransactionalSnapshot scalarSnapshot =
                                cell.owner.getSculptVolume().transactionalSnapshot();
                        // The full block entity tag is kept so revalidateCapture can detect any
                        // change to the carrier's data before commit, and so ownership sources can
                        // record pre and post tags.
                        CompoundTag blockEntityTag;
                        try {
                            blockEntityTag = cell.blockEntity.saveWithFullMetadata(level.registryAccess());
                        } catch (RuntimeException ignored) {
                            return null;
                        }
                        if (blockEntityTag == null || blockEntityTag.isEmpty()) {
                            return null;
                        }
                        Carrier carrier = new Carrier(
                                carriers.size(), pos.immutable(), cell.blockEntity, cell.owner, cell.liveState,
                                cell.material, cell.volumeKind, changedByBite,
                                scalarSnapshot, blockEntityTag);
                        carriers.add(carrier);
                        byOwner.put(cell.owner, carrier);
                        cell = cell.withCarrier(carrier);
                        }
                    }
                    captured.put(pos.asLong(), cell);
                }
            }
        }
        // Each bite carrier must have been captured, looked up by owner identity, at the position
        // the bite recorded.
        for (ChangedCarrier bite : changedByPos.values()) {
            Carrier carrier = byOwner.get(bite.owner());
            if (carrier == null || !carrier.pos.equals(bite.pos())) {
                return null;
            }
        }
        // The captured carriers must equal the plan's active positions exactly: same count and
        // each one listed.
        if (carriers.size() != plan.activeCarrierPositions().size()) {
            return null;
        }
        for (Carrier carrier : carriers) {
            if (!plan.activeCarrierPositions().contains(carrier.pos.asLong())) {
                return null;
            }
        }
        return new Capture(level.getMinBuildHeight(), bounds, captured, carriers, byOwner);
    }

    /**
     * Uses the same block range as capture; returns -1 when invalid or above 512 cells, e.g. one
     * carrier's plan is 3 * 3 * 3 = 27 cells.
     */
    private static int boundedCapturedCellCount(SculptDetachedTopology.Bounds bounds) {
        if (bounds == null || !bounds.valid()) {
            return -1;
        }
        int minBlockX = ownerMinBlock(bounds.minX());
        int minBlockY = ownerMinBlock(bounds.minY());
        int minBlockZ = ownerMinBlock(bounds.minZ());
        int maxBlockX = Math.floorDiv(bounds.maxX(), 8);
        int maxBlockY = Math.floorDiv(bounds.maxY(), 8);
        int maxBlockZ = Math.floorDiv(bounds.maxZ(), 8);
        long cells = (long) (maxBlockX - minBlockX + 1)
                * (maxBlockY - minBlockY + 1)
                * (maxBlockZ - minBlockZ + 1);
        return cells > 0L && cells <= MAX_CAPTURED_CELLS ? (int) cells : -1;
    }

    private static CapturedCell captureCell(ServerLevel level, BlockPos pos) {
        // Below the build height is a bottom cell, which sampling treats as the build floor.
        if (pos.getY() < level.getMinBuildHeight()) {
            return CapturedCell.bottom();
        }
        // At or above the build height is empty with no state; revalidateCapture skips such cells.
        if (pos.getY() >= level.getMaxBuildHeight()) {
            return CapturedCell.empty(null);
        }
        // An unloaded chunk is recorded as unloaded, never guessed, so sampling and revalidation
        // stay conclusive.
        if (!level.hasChunkAt(pos)) {
            return CapturedCell.unloaded();
        }
        SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, pos);
        if (resolved == null) {
            return CapturedCell.missing();
        }
        // A block that needs a carrier block entity but has no volume owner is inconsistent and
        // captured as missing.
        if (SurfaceExcavationTargets.needsCarrierBlockEntity(resolved.liveState())
                && resolved.volumeOwner() == null) {
            return CapturedCell.missing();
        }
        if (resolved.volumeOwner() != null) {
            // A volume owner needs a real block entity and a non-air effective state; otherwise
            // the cell is missing.
            if (!(resolved.blockEntity() instanceof BlockEntity blockEntity)
                    || resolved.effectiveState() == null
                    || resolved.effectiveState().isAir()) {
                return CapturedCell.missing();
            }
            // A snow overlay carrier is treated as immovable anchor, not as detachable material.
            if (resolved.snowOverlay()) {
                return CapturedCell.anchor(resolved.liveState());
            }
            SculptVolumeField field = resolved.volumeOwner().getSculptVolume();
            // A carrier whose field is absent or inactive has no sculpted density, so it is anchor
            // like an unedited solid block.
            if (field == null || !field.isActive()) {
                return CapturedCell.anchor(resolved.liveState());
            }
            // Kind 0 for SculptedBlockEntity and 1 for ShovelSculptedBlockEntity;
            // isActiveCarrierVolumeKind accepts exactly these two.
            byte kind = blockEntity instanceof SculptedBlockEntity
                    ? (byte) 0
                    : blockEntity instanceof ShovelSculptedBlockEntity ? (byte) 1 : (byte) -1;
            if (kind < 0) {
                // An active volume owner of an unknown type is treated as missing, not as an anchor.
                return CapturedCell.missing();
            }
            return CapturedCell.active(blockEntity, resolved.volumeOwner(), resolved.liveState(), resolved.effectiveState(), kind);
        }
        BlockState state = resolved.effectiveState();
        // Non-carrier blocks are anchors when they are structural carrier material or have a
        // collision shape; anything else is empty.
        if (SurfaceExcavationTargets.isStructuralCarrierMaterial(state)
                || conservativeCollisionSupport(level, pos, resolved.liveState())) {
            return CapturedCell.anchor(resolved.liveState());
        }
        return CapturedCell.empty(resolved.liveState());
    }

    /**
     * Fluids, air, snow and powder snow never count as support; a collision shape query that
     * throws counts as support, which keeps the terrain attached.
     */
    private static boolean conservativeCollisionSupport(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()
                || state.is(Blocks.SNOW) || state.is(Blocks.POWDER_SNOW)) {
            return false;
        }
        try {
            return !state.getCollisionShape(level, pos).isEmpty();
        } catch (RuntimeException malformedState) {
            return true;
        }
    }

    /**
     * Extends each component with the leftover density of the carriers it touches once those carriers have no
     * visible density left. Fails when such a leftover node would belong to another component.
     */
    private static List<SculptDetachedTopology.Component> includeInvisibleCarrierTails(
            List<SculptDetachedTopology.Component> components,
            Capture capture
    ) {
        // At most two components are closed; more, or none, gives null.
        if (components == null || components.isEmpty() || components.size() > 2) {
            return null;
        }
        SculptDetachedTopology.Bounds bounds = capture.bounds;
        int sx = bounds.maxX() - bounds.minX() + 1;
        int sy = bounds.maxY() - bounds.minY() + 1;
        int sz = bounds.maxZ() - bounds.minZ() + 1;
        // One slot per node of the capture bounds, indexed as (z * sy + y) * sx + x relative to
        // the minimum corner.
        int capacity = sx * sy * sz;
        int[] nodeComponent = new int[capacity];
        Arrays.fill(nodeComponent, -1);
        byte[] nodeDensity = new byte[capacity];
        TailBuilder[] builders = new TailBuilder[components.size()];
        // Each carrier's density copy starts full; nodes claimed by a component are zeroed, so
        // what remains is the density still in the terrain.
        byte[][] remaining = new byte[capture.carriers.size()][];
        int[] carrierComponent = new int[capture.carriers.size()];
        Arrays.fill(carrierComponent, -1);
        for (Carrier carrier : capture.carriers) {
            remaining[carrier.id] = carrier.snapshot.densityCopy();
        }

        // Places each component's nodes on the grid; a node outside the bounds or already claimed
        // by another component makes the split ambiguous, so the result is null.
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            SculptDetachedTopology.Component component = components.get(componentIndex);
            TailBuilder builder = new TailBuilder(componentIndex, capacity, capture.carriers.size());
            builders[componentIndex] = builder;
            for (int node = 0; node < component.nodeCount(); node++) {
                int relative = relativeNodeIndex(
                        bounds, sx, sy, component.x(node), component.y(node), component.z(node));
                if (relative < 0 || nodeComponent[relative] >= 0) {
                    return null;
                }
                nodeComponent[relative] = componentIndex;
                nodeDensity[relative] = (byte) component.density(node);
                builder.nodes[relative] = true;
                builder.nodeCount++;
            }
            // A carrier joins the first component that patches it, and the patched nodes are
            // cleared from its remaining density.
            for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return null;
                }
                if (carrierComponent[carrier.id] < 0) {
                    carrierComponent[carrier.id] = componentIndex;
                }
                for (int localIndex : patch.localNodeIndices()) {
                    // A carrier lattice has 9 * 9 * 9 = 729 nodes, so valid local indices are
                    // 0..728.
                    if (localIndex < 0 || localIndex >= 729) {
                        return null;
                    }
                    remaining[carrier.id][localIndex] = 0;
                    builder.addPatch(carrier.id, localIndex);
                }
            }
        }

        // Repeats until no pass claims a node; claiming nodes shared with another carrier can
        // expose that carrier's tail in a later pass. More than carriers + 1 passes aborts.
        boolean progressed;
        int passes = 0;
        do {
            progressed = false;
            passes++;
            if (passes > capture.carriers.size() + 1) {
                return null;
            }
            // Only carriers assigned to a component whose remaining density has no visible node
            // (>= 128) but is not all zero are absorbed; visible leftovers stay as terrain.
            for (Carrier carrier : capture.carriers) {
                int componentIndex = carrierComponent[carrier.id];
                if (componentIndex < 0 || hasVisibleDensity(remaining[carrier.id])
                        || !hasAnyDensity(remaining[carrier.id])) {
                    continue;
                }
                TailBuilder builder = builders[componentIndex];
                for (int localIndex = 0; localIndex < 729; localIndex++) {
                    int value = remaining[carrier.id][localIndex] & 0xFF;
                    if (value == 0) {
                        continue;
                    }
                    // Decodes the local index as (lz * 9 + ly) * 9 + lx; e.g. 100 gives lx = 1, ly
                    // = 2, lz = 1.
                    int lx = localIndex % 9;
                    int yz = localIndex / 9;
                    int ly = yz % 9;
                    int lz = yz / 9;
                    int gx = carrier.pos.getX() * 8 + lx;
                    int gy = carrier.pos.getY() * 8 + ly;
                    int gz = carrier.pos.getZ() * 8 + lz;
                    int relative = relativeNodeIndex(bounds, sx, sy, gx, gy, gz);
                    if (relative < 0) {
                        return null;
                    }
                    // The captured sample must still be active with exactly this density and at
                    // least one owner; anything else means the grid and snapshots disagree.
                    SculptDetachedTopology.NodeSample sample = capture.sample(gx, gy, gz);
                    if (sample.kind() != SculptDetachedTopology.Kind.ACTIVE
                            || sample.density() != value || sample.ownerCount() == 0) {
                        return null;
                    }
                    // A tail node already belonging to a different component would join two
                    // components, so the closure fails.
                    int existingComponent = nodeComponent[relative];
                    if (existingComponent >= 0 && existingComponent != componentIndex) {
                        return null;
                    }
                    // Every carrier sharing this node must either already be cleared there or be
                    // unassigned or assigned to the same component; otherwise the tail would cross
                    // components.
                    for (int ownerIndex = 0; ownerIndex < sample.ownerCount(); ownerIndex++) {
                        int ownerId = sample.carrierId(ownerIndex);
                        int ownerLocal = sample.localNodeIndex(ownerIndex);
                        if (ownerId < 0 || ownerId >= remaining.length
                                || ownerLocal < 0 || ownerLocal >= 729) {
                            return null;
                        }
                        int assigned = carrierComponent[ownerId];
                        if ((remaining[ownerId][ownerLocal] & 0xFF) != 0 && assigned >= 0 && assigned != componentIndex) {
                            return null;
                        }
                    }
                    // Nodes already in this component keep their density and are not counted
                    // twice.
                    if (existingComponent < 0) {
                        nodeComponent[relative] = componentIndex;
                        nodeDensity[relative] = (byte) value;
                        builder.nodes[relative] = true;
                        builder.nodeCount++;
                    }
                    // Clears the node in every sharing carrier and patches it there; an unassigned
                    // carrier is pulled into this component and may release its own tail next
                    // pass.
                    for (int ownerIndex = 0; ownerIndex < sample.ownerCount(); ownerIndex++) {
                        int ownerId = sample.carrierId(ownerIndex);
                        int ownerLocal = sample.localNodeIndex(ownerIndex);
                        if ((remaining[ownerId][ownerLocal] & 0xFF) != 0) {
                            remaining[ownerId][ownerLocal] = 0;
                            if (carrierComponent[ownerId] < 0) {
                                carrierComponent[ownerId] = componentIndex;
                            }
                            builder.addPatch(ownerId, ownerLocal);
                        }
                    }
                    progressed = true;
                }
            }
        } while (progressed);

        List<SculptDetachedTopology.Component> result = new ArrayList<>(builders.length);
        for (TailBuilder builder : builders) {
            // Rebuilds each component from its marked nodes and patch bits; an empty or oversized
            // result makes the whole closure null.
            SculptDetachedTopology.Component rebuilt = builder.build(bounds, sx, sy, nodeDensity);
            if (rebuilt == null) {
                return null;
            }
            result.add(rebuilt);
        }
        return result;
    }

    /**
     * Wraps one snapshot as carrier 0 at the origin with bounds 0..8, the carrier's own lattice,
     * so the closure can be exercised without a level.
     */
    static List<SculptDetachedTopology.Component> includeInvisibleCarrierTailsForTest(
            SculptVolumeField.TransactionalSnapshot snapshot,
            List<SculptDetachedTopology.Component> components
    ) {
        if (snapshot == null || components == null) {
            return null;
        }
        BlockPos pos = BlockPos.ZERO;
        Carrier carrier = new Carrier(0, pos, null, null, null, null, (byte) 0, false, snapshot, null);
        CapturedCell cell = CapturedCell.active(null, null, null, null, (byte) 0).withCarrier(carrier);
        Map<Long, CapturedCell> cells = new LinkedHashMap<>();
        cells.put(pos.asLong(), cell);
        Capture capture = new Capture(-64, new SculptDetachedTopology.Bounds(0, 0, 0, 8, 8, 8),
                cells, List.of(carrier), new IdentityHashMap<>());
        return includeInvisibleCarrierTails(components, capture);
    }

    /** One connected single-material region of a detached component. */
    record MaterialPartition(
            int materialId,
            BlockState material,
            SculptDetachedTopology.Component topology
    ) {
    }

    /**
     * topology is the unsplit component, which the bite path compares after re-closing; plans
     * holds one plan, or two for a material split.
     */
    private record PlannedGroup(
            SculptDetachedTopology.Component topology,
            List<PlannedComponent> plans
    ) {
        PlannedGroup {
            plans = plans == null ? List.of() : List.copyOf(plans);
        }
    }

    /**
     * Returns a single plan when all patched carriers share one canonical material, and exactly
     * two partition plans when they use two; anything else, or any failed plan, gives null.
     */
    private static PlannedGroup planDetachedGroup(
            ServerLevel level,
            SculptDetachedTopology.Component component,
            Capture capture,
            PermissionPolicy permissions
    ) {
        if (component == null || capture == null || permissions == null) {
            return null;
        }
        BlockState uniform = null;
        boolean mixed = false;
        for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
            Carrier carrier = capture.carrier(patch.carrierId());
            if (carrier == null) {
                return null;
            }
            // Materials are compared by their block's default state, so states of one block with
            // different properties count as one material.
            BlockState canonical = canonicalMaterialState(carrier.material);
            if (canonical == null || canonical.isAir()) {
                return null;
            }
            if (uniform == null) {
                uniform = canonical;
            } else if (!uniform.equals(canonical)) {
                mixed = true;
            }
        }
        if (uniform == null) {
            return null;
        }
        if (!mixed) {
            PlannedComponent plan = planComponent(level, component, capture, permissions);
            return plan == null ? null : new PlannedGroup(component, List.of(plan));
        }

        // Partitioning must yield exactly two regions; one region for a mixed component means the
        // materials are not separable.
        List<MaterialPartition> partitions = partitionDetachedByMaterial(List.of(component), capture);
        if (partitions == null || partitions.size() <= 1 || partitions.size() > 2) {
            return null;
        }
        List<PlannedComponent> plans = new ArrayList<>(partitions.size());
        for (MaterialPartition partition : partitions) {
            PlannedComponent plan = planComponent(
                    level, partition.topology(), capture, permissions, partition.material());
            if (plan == null) {
                return null;
            }
            plans.add(plan);
        }
        return new PlannedGroup(component, plans);
    }

    private static List<MaterialPartition> partitionDetachedByMaterial(
            List<SculptDetachedTopology.Component> components,
            Capture capture
    ) {
        if (components == null || components.isEmpty() || capture == null) {
            return null;
        }
        // Maps carrier id to material index 0 or 1; -1 means not part of any component.
        int[] carrierMaterials = new int[capture.carriers.size()];
        Arrays.fill(carrierMaterials, -1);
        List<BlockState> materials = new ArrayList<>();
        for (SculptDetachedTopology.Component component : components) {
            if (component == null) {
                return null;
            }
            for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return null;
                }
                BlockState canonical = canonicalMaterialState(carrier.material);
                if (canonical == null || canonical.isAir()) {
                    return null;
                }
                int materialId = -1;
                for (int index = 0; index < materials.size(); index++) {
                    if (materials.get(index).equals(canonical)) {
                        materialId = index;
                        break;
                    }
                }
                // A third distinct canonical material ends partitioning; only two are supported.
                if (materialId < 0) {
                    // At most two materials are supported.
                    if (materials.size() >= 2) {
                        return null;
                    }
                    materialId = materials.size();
                    materials.add(canonical);
                }
                // A carrier must map to a single material across all components.
                int previous = carrierMaterials[carrier.id];
                if (previous >= 0 && previous != materialId) {
                    return null;
                }
                carrierMaterials[carrier.id] = materialId;
            }
        }
        List<MaterialPartition> result = new ArrayList<>();
        for (SculptDetachedTopology.Component component : components) {
            // The region's material index is replaced by the shared material list's state, and at
            // most two partitions are produced in total.
            List<MaterialPartition> split = partitionComponentByMaterial(
                    component, carrierMaterials, capture::sample);
            if (split == null) {
                return null;
            }
            for (MaterialPartition partition : split) {
                int materialId = partition.materialId();
                if (materialId < 0 || materialId >= materials.size() || result.size() >= 2) {
                    return null;
                }
                result.add(new MaterialPartition(
                        materialId, materials.get(materialId), partition.topology()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Exposes the partitioner with a caller-supplied probe and material map so it can be tested
     * without a capture.
     */
    static List<MaterialPartition> partitionComponentByMaterialForTest(
            SculptDetachedTopology.Component component,
            int[] carrierMaterials,
            SculptDetachedTopology.Probe probe
    ) {
        return partitionComponentByMaterial(component, carrierMaterials, probe);
    }

    /**
     * Splits a component into at most two connected single-material regions and assigns every original patch
     * node to exactly one region of its carrier's material.
     */
    private static List<MaterialPartition> partitionComponentByMaterial(
            SculptDetachedTopology.Component component,
            int[] carrierMaterials,
            SculptDetachedTopology.Probe probe
    ) {
        // Components with no nodes, more than 16384 nodes, no patches or missing inputs are not
        // partitioned.
        if (component == null || component.nodeCount() <= 0
                || component.nodeCount() > 16_384
                || component.patches().isEmpty() || carrierMaterials == null || probe == null) {
            return null;
        }
        // Records each carrier's patch as bits over its 729 local nodes; a carrier patched twice
        // or a repeated local index gives null.
        boolean[][] originalPatches = new boolean[carrierMaterials.length][];
        int originalPatchCount = 0;
        for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
            int carrierId = patch.carrierId();
            if (carrierId < 0 || carrierId >= carrierMaterials.length || carrierMaterials[carrierId] < 0
                    || originalPatches[carrierId] != null) {
                return null;
            }
            boolean[] bits = new boolean[729];
            for (int local : patch.localNodeIndices()) {
                if (local < 0 || local >= bits.length || bits[local]) {
                    return null;
                }
                bits[local] = true;
                originalPatchCount++;
            }
            if (originalPatchCount > 131_072) {
                return null;
            }
            originalPatches[carrierId] = bits;
        }
        if (originalPatchCount <= 0) {
            return null;
        }

        // Works in a local box around the component's nodes, which must hold at most 16384 cells.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int node = 0; node < component.nodeCount(); node++) {
            minX = Math.min(minX, component.x(node));
            minY = Math.min(minY, component.y(node));
            minZ = Math.min(minZ, component.z(node));
            maxX = Math.max(maxX, component.x(node));
            maxY = Math.max(maxY, component.y(node));
            maxZ = Math.max(maxZ, component.z(node));
        }
        long sxLong = (long) maxX - minX + 1L;
        long syLong = (long) maxY - minY + 1L;
        long szLong = (long) maxZ - minZ + 1L;
        if (sxLong <= 0L || syLong <= 0L || szLong <= 0L
                || sxLong > 16_384L
                || syLong > 16_384L
                || szLong > 16_384L) {
            return null;
        }
        long capacityLong = sxLong * syLong * szLong;
        if (capacityLong <= 0L || capacityLong > 16_384L) {
            return null;
        }
        int sx = (int) sxLong;
        int sy = (int) syLong;
        int sz = (int) szLong;
        int capacity = (int) capacityLong;
        int[] nodeAt = new int[capacity];
        Arrays.fill(nodeAt, -1);
        int[] cellOfNode = new int[component.nodeCount()];
        int[] nodeMaterial = new int[component.nodeCount()];
        SculptDetachedTopology.NodeSample[] samples =
                new SculptDetachedTopology.NodeSample[component.nodeCount()];
        // Places each node in the local box and samples it; a duplicate cell, a failed probe or a
        // sample disagreeing with the component's density gives null.
        for (int node = 0; node < component.nodeCount(); node++) {
            int lx = (int) ((long) component.x(node) - minX);
            int ly = (int) ((long) component.y(node) - minY);
            int lz = (int) ((long) component.z(node) - minZ);
            int cell = (lz * sy + ly) * sx + lx;
            if (cell < 0 || cell >= capacity || nodeAt[cell] >= 0) {
                return null;
            }
            final SculptDetachedTopology.NodeSample sample;
            try {
                sample = probe.sample(component.x(node), component.y(node), component.z(node));
            } catch (RuntimeException malformedState) {
                return null;
            }
            if (sample == null
                    || sample.kind() != SculptDetachedTopology.Kind.ACTIVE
                    || sample.density() != component.density(node)
                    || sample.ownerCount() <= 0) {
                return null;
            }
            // A node shared by several carriers takes the material of the lowest carrier id among
            // its owners; every owner must be patched at that node.
            int primaryCarrier = Integer.MAX_VALUE;
            int primaryMaterial = -1;
            for (int owner = 0; owner < sample.ownerCount(); owner++) {
                int carrierId = sample.carrierId(owner);
                int local = sample.localNodeIndex(owner);
                if (carrierId < 0 || carrierId >= originalPatches.length
                        || local < 0 || local >= 729
                        || originalPatches[carrierId] == null || !originalPatches[carrierId][local]
                        || carrierMaterials[carrierId] < 0) {
                    return null;
                }
                if (carrierId < primaryCarrier) {
                    primaryCarrier = carrierId;
                    primaryMaterial = carrierMaterials[carrierId];
                }
            }
            if (primaryMaterial < 0) {
                return null;
            }
            nodeAt[cell] = node;
            cellOfNode[node] = cell;
            nodeMaterial[node] = primaryMaterial;
            samples[node] = sample;
        }

        // Flood-fills 26-connected regions of equal node material in cell order; a third region
        // gives null, so each material must form one connected region.
        int[] regionOfNode = new int[component.nodeCount()];
        Arrays.fill(regionOfNode, -1);
        int[] regionMaterial = new int[2];
        int[] queue = new int[component.nodeCount()];
        int regionCount = 0;
        for (int seedCell = 0; seedCell < capacity; seedCell++) {
            int seedNode = nodeAt[seedCell];
            if (seedNode < 0 || regionOfNode[seedNode] >= 0) {
                continue;
            }
            if (regionCount >= 2) {
                return null;
            }
            int material = nodeMaterial[seedNode];
            // The region takes the seed node's material; e.g. nodes of materials 0, 0, 1 in a row
            // form region 0 for the first two and region 1 for the third.
            regionMaterial[regionCount] = material;
            int head = 0;
            int tail = 0;
            queue[tail++] = seedCell;
            regionOfNode[seedNode] = regionCount;
            while (head < tail) {
                int cell = queue[head++];
                int x = cell % sx;
                int yz = cell / sx;
                int y = yz % sy;
                int z = yz / sy;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if ((dx | dy | dz) == 0) {
                                continue;
                            }
                            int nx = x + dx;
                            int ny = y + dy;
                            int nz = z + dz;
                            if (nx < 0 || ny < 0 || nz < 0
                                    || nx >= sx || ny >= sy || nz >= sz) {
                                continue;
                            }
                            int neighborCell = (nz * sy + ny) * sx + nx;
                            int neighborNode = nodeAt[neighborCell];
                            if (neighborNode < 0 || regionOfNode[neighborNode] >= 0
                                    || nodeMaterial[neighborNode] != material) {
                                continue;
                            }
                            regionOfNode[neighborNode] = regionCount;
                            queue[tail++] = neighborCell;
                        }
                    }
                }
            }
            regionCount++;
        }
        if (regionCount <= 0) {
            return null;
        }

        int[][] patchRegion = new int[originalPatches.length][];
        for (int carrierId = 0; carrierId < originalPatches.length; carrierId++) {
            if (originalPatches[carrierId] != null) {
                patchRegion[carrierId] = new int[729];
                Arrays.fill(patchRegion[carrierId], -1);
            }
        }
        // Assigns every owner's patch node to a region; an owner whose material matches the node's
        // region uses that region.
        for (int node = 0; node < component.nodeCount(); node++) {
            SculptDetachedTopology.NodeSample sample = samples[node];
            int cell = cellOfNode[node];
            int x = cell % sx;
            int yz = cell / sx;
            int y = yz % sy;
            int z = yz / sy;
            for (int owner = 0; owner < sample.ownerCount(); owner++) {
                int carrierId = sample.carrierId(owner);
                int local = sample.localNodeIndex(owner);
                int material = carrierMaterials[carrierId];
                int targetRegion = regionOfNode[node];
                if (regionMaterial[targetRegion] != material) {
                    // A shared node owned by a carrier of the other material joins the lowest adjacent region of
                    // that carrier's material; without one the split fails.
                    targetRegion = Integer.MAX_VALUE;
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                if ((dx | dy | dz) == 0) {
                                    continue;
                                }
                                int nx = x + dx;
                                int ny = y + dy;
                                int nz = z + dz;
                                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) {
                                    continue;
                                }
                                int neighborNode = nodeAt[(nz * sy + ny) * sx + nx];
                                if (neighborNode < 0) {
                                    continue;
                                }
                                int candidate = regionOfNode[neighborNode];
                                if (candidate >= 0 && regionMaterial[candidate] == material) {
                                    targetRegion = Math.min(targetRegion, candidate);
                                }
                            }
                        }
                    }
                    if (targetRegion == Integer.MAX_VALUE) {
                        return null;
                    }
                }
                // A local node reached through two different region choices gives null, so each
                // patch node belongs to exactly one region.
                int previous = patchRegion[carrierId][local];
                if (previous >= 0 && previous != targetRegion) {
                    return null;
                }
                patchRegion[carrierId][local] = targetRegion;
            }
        }

        // Every original patch node must land in a region of its carrier's material, and the count
        // must equal the original total.
        int assignedPatchCount = 0;
        for (int carrierId = 0; carrierId < originalPatches.length; carrierId++) {
            boolean[] original = originalPatches[carrierId];
            if (original == null) {
                continue;
            }
            for (int local = 0; local < original.length; local++) {
                if (!original[local]) {
                    continue;
                }
                int assigned = patchRegion[carrierId][local];
                if (assigned < 0 || assigned >= regionCount
                        || regionMaterial[assigned] != carrierMaterials[carrierId]) {
                    return null;
                }
                assignedPatchCount++;
            }
        }
        if (assignedPatchCount != originalPatchCount) {
            return null;
        }

        // Emits each region's nodes in cell order and its patches in carrier id order; the
        // material field is left null here and filled by the caller.
        List<MaterialPartition> result = new ArrayList<>(regionCount);
        for (int region = 0; region < regionCount; region++) {
            int nodeCount = 0;
            for (int nodeRegion : regionOfNode) {
                if (nodeRegion == region) {
                    nodeCount++;
                }
            }
            if (nodeCount <= 0) {
                return null;
            }
            int[] xyz = new int[nodeCount * 3];
            byte[] density = new byte[nodeCount];
            int out = 0;
            for (int cell = 0; cell < capacity; cell++) {
                int node = nodeAt[cell];
                if (node < 0 || regionOfNode[node] != region) {
                    continue;
                }
                xyz[out * 3] = component.x(node);
                xyz[out * 3 + 1] = component.y(node);
                xyz[out * 3 + 2] = component.z(node);
                density[out] = (byte) component.density(node);
                out++;
            }
            List<SculptDetachedTopology.CarrierPatch> patches = new ArrayList<>();
            for (int carrierId = 0; carrierId < patchRegion.length; carrierId++) {
                int[] assigned = patchRegion[carrierId];
                if (assigned == null) {
                    continue;
                }
                int count = 0;
                for (int local = 0; local < assigned.length; local++) {
                    if (assigned[local] == region) {
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                }
                int[] indices = new int[count];
                int patchOut = 0;
                for (int local = 0; local < assigned.length; local++) {
                    if (assigned[local] == region) {
                        indices[patchOut++] = local;
                    }
                }
                patches.add(new SculptDetachedTopology.CarrierPatch(carrierId, indices));
            }
            if (patches.isEmpty()) {
                return null;
            }
            result.add(new MaterialPartition(
                    regionMaterial[region],
                    null,
                    new SculptDetachedTopology.Component(xyz, density, patches)));
        }
        return List.copyOf(result);
    }

    /** Exact equality of coordinates, densities and carrier patches. */
    private static boolean sameTopology(
            SculptDetachedTopology.Component first,
            SculptDetachedTopology.Component second
    ) {
        // Exact comparison that is sensitive to order: coordinates, densities and patches must
        // match in sequence.
        if (first == second) {
            return true;
        }
        if (first == null || second == null
                || !Arrays.equals(first.coordinatesCopy(), second.coordinatesCopy())
                || !Arrays.equals(first.densitiesCopy(), second.densitiesCopy())) {
            return false;
        }
        List<SculptDetachedTopology.CarrierPatch> firstPatches = first.patches();
        List<SculptDetachedTopology.CarrierPatch> secondPatches = second.patches();
        if (firstPatches.size() != secondPatches.size()) {
            return false;
        }
        for (int index = 0; index < firstPatches.size(); index++) {
            SculptDetachedTopology.CarrierPatch a = firstPatches.get(index);
            SculptDetachedTopology.CarrierPatch b = secondPatches.get(index);
            if (a.carrierId() != b.carrierId()
                    || !Arrays.equals(a.localNodeIndices(), b.localNodeIndices())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a fine coordinate to its slot in the bounds grid, or -1 when outside; sz is derived
     * from the bounds, while sx and sy come from the caller.
     */
    private static int relativeNodeIndex(
            SculptDetachedTopology.Bounds bounds,
            int sx,
            int sy,
            int x,
            int y,
            int z
    ) {
        int lx = x - bounds.minX();
        int ly = y - bounds.minY();
        int lz = z - bounds.minZ();
        int sz = bounds.maxZ() - bounds.minZ() + 1;
        return lx >= 0 && ly >= 0 && lz >= 0 && lx < sx && ly < sy && lz < sz
                ? (lz * sy + ly) * sx + lx
                : -1;
    }

    /**
     * Visible density is any unsigned value of 128 or more, the same ISO threshold used throughout
     * this class.
     */
    private static boolean hasVisibleDensity(byte[] density) {
        for (byte value : density) {
            if ((value & 0xFF) >= 128) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyDensity(byte[] density) {
        for (byte value : density) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accumulates one component's grid nodes and per-carrier patch bits during tail closure.
     */
    private static final class TailBuilder {
        final int componentIndex;
        final boolean[] nodes;
        final boolean[][] patchNodes;
        int nodeCount;

        TailBuilder(int componentIndex, int capacity, int carriers) {
            this.componentIndex = componentIndex;
            this.nodes = new boolean[capacity];
            this.patchNodes = new boolean[carriers][];
        }

        /**
         * Patch bits for a carrier are allocated on first use, 729 per carrier.
         */
        void addPatch(int carrierId, int localIndex) {
            boolean[] bits = patchNodes[carrierId];
            if (bits == null) {
                bits = new boolean[729];
                patchNodes[carrierId] = bits;
            }
            bits[localIndex] = true;
        }

        /**
         * Emits nodes in grid index order, densities from the shared grid, and patches in carrier
         * id order; no nodes, more than 16384 nodes or no patches gives null.
         */
        SculptDetachedTopology.Component build(
                SculptDetachedTopology.Bounds bounds,
                int sx,
                int sy,
                byte[] densityByNode
        ) {
            if (nodeCount <= 0 || nodeCount > 16_384) {
                return null;
            }
            int[] xyz = new int[nodeCount * 3];
            byte[] density = new byte[nodeCount];
            int out = 0;
            for (int index = 0; index < nodes.length; index++) {
                if (!nodes[index]) {
                    continue;
                }
                int x = index % sx;
                int yz = index / sx;
                int y = yz % sy;
                int z = yz / sy;
                xyz[out * 3] = bounds.minX() + x;
                xyz[out * 3 + 1] = bounds.minY() + y;
                xyz[out * 3 + 2] = bounds.minZ() + z;
                density[out] = densityByNode[index];
                out++;
            }
            List<SculptDetachedTopology.CarrierPatch> patches = new ArrayList<>();
            for (int carrierId = 0; carrierId < patchNodes.length; carrierId++) {
                boolean[] bits = patchNodes[carrierId];
                if (bits == null) {
                    continue;
                }
                int count = 0;
                for (boolean bit : bits) {
                    if (bit) {
                        count++;
                    }
                }
                int[] indices = new int[count];
                int patchOut = 0;
                for (int index = 0; index < bits.length; index++) {
                    if (bits[index]) {
                        indices[patchOut++] = index;
                    }
                }
                patches.add(new SculptDetachedTopology.CarrierPatch(carrierId, indices));
            }
            return patches.isEmpty() ? null : new SculptDetachedTopology.Component(xyz, density, patches);
        }
    }

    private static PlannedComponent planComponent(
            ServerLevel level,
            SculptDetachedTopology.Component component,
            Capture capture,
            PermissionPolicy permissions
    ) {
        return planComponent(level, component, capture, permissions, null);
    }

    private static PlannedComponent planComponent(
            ServerLevel level,
            SculptDetachedTopology.Component component,
            Capture capture,
            PermissionPolicy permissions,
            BlockState partitionMaterial
    ) {
        // An empty component or one without patches cannot be planned.
        if (component == null || component.nodeCount() == 0 || component.patches().isEmpty()) {
            return null;
        }
        for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
            Carrier carrier = capture.carrier(patch.carrierId());
            if (carrier == null) {
                return null;
            }
            SculptVolumeField.TransactionalSnapshot snapshot = carrier.snapshot;
            if (!snapshot.active()) {
                return null;
            }
            // Carriers the bite already changed are not asked again; every other carrier the
            // component touches must pass the permission policy.
            if (!carrier.changedByBite) {
                final boolean permitted;
                try {
                    permitted = permissions.permits(carrier.access());
                } catch (RuntimeException ignored) {
                    return null;
                }
                if (!permitted) {
                    return null;
                }
            }
        }
        // Without a material, the payload must be single-material; with one, only that material
        // contributes.
        PayloadDraft payload = PayloadDraft.from(level, component, capture, partitionMaterial);
        if (payload == null) {
            return null;
        }
        boolean[] fullyExtracted = new boolean[capture.carriers.size()];
        boolean[] transferRemainder = new boolean[capture.carriers.size()];
        List<SculptDebrisEntity.HarvestCredit> harvestCredits = new ArrayList<>();
        List<SculptDebrisEntity.ActivationFence> activationFences = new ArrayList<>();
        for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
            Carrier carrier = capture.carrier(patch.carrierId());
            if (carrier == null) {
                return null;
            }
            // Full means clearing this patch leaves the carrier with no stored density at all.
            boolean full = patchConsumesEveryStoredNode(carrier.snapshot, patch.localNodeIndices());
            fullyExtracted[carrier.id] = full;
            long epoch = volumeEpoch(carrier);
            long expectedRevision = carrier.snapshot.revision();
            // An epoch of 0 marks an unsupported block entity. A carrier the bite did not change
            // is expected one revision higher after extraction, so Long.MAX_VALUE would overflow
            // and is refused.
            if (epoch == 0L
                    || expectedRevision < 0L
                    || !carrier.changedByBite && expectedRevision == Long.MAX_VALUE) {
                return null;
            }
            if (!carrier.changedByBite) {
                expectedRevision++;
            }
            // The expected density fingerprint reflects clearing only this component's patch;
            // sealFinalActivationFences later replaces it with the state after all patches.
            byte[] localExpectedDensity = carrier.snapshot.densityCopy();
            for (int index : patch.localNodeIndices()) {
                if (index < 0 || index >= localExpectedDensity.length) {
                    return null;
                }
                localExpectedDensity[index] = 0;
            }
            // A fully emptied carrier with harvest remainder hands that remainder to this
            // component as a credit; sealing may reassign it.
            boolean transfersRemainder = full && carrier.snapshot.harvestRemainderUnits() > 0;
            activationFences.add(new SculptDebrisEntity.ActivationFence(
                    carrier.pos,
                    carrier.volumeKind,
                    epoch,
                    expectedRevision,
                    full,
                    carrier.material,
                    SculptVolumeField.fingerprintDensity(localExpectedDensity),
                    // The final remainder expectation is sealed later by sealFinalActivationFences.
                    transfersRemainder ? 0 : carrier.snapshot.harvestRemainderUnits(),
                    carrier.snapshot.revision(),
                    SculptVolumeField.fingerprintDensity(carrier.snapshot.densityCopy()),
                    carrier.snapshot.harvestRemainderUnits()));
            if (transfersRemainder) {
                transferRemainder[carrier.id] = true;
                harvestCredits.add(new SculptDebrisEntity.HarvestCredit(
                        carrier.material, carrier.snapshot.harvestRemainderUnits()));
            }
        }
        return new PlannedComponent(
                component, payload, fullyExtracted, transferRemainder, harvestCredits, activationFences);
    }

    /**
     * Recomputes every fence against the carrier density left after all planned patches, and lets
     * {@link SculptDetachedFinalOwnership} decide which component removes a carrier and owns its remainder.
     */
    private static List<PlannedComponent> sealFinalActivationFences(
            List<PlannedComponent> components,
            Capture capture
    ) {
        // Recomputes fences for the whole set, since several components can patch the same
        // carrier.
        if (components == null || components.isEmpty() || capture == null) {
            return null;
        }
        // Applies every component's patches to one copy per carrier, giving the density each
        // carrier will hold after the transaction.
        byte[][] finalDensity = new byte[capture.carriers.size()][];
        for (PlannedComponent component : components) {
            for (SculptDetachedTopology.CarrierPatch patch : component.topology.patches()) {
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return null;
                }
                byte[] density = finalDensity[carrier.id];
                if (density == null) {
                    density = carrier.snapshot.densityCopy();
                    finalDensity[carrier.id] = density;
                }
                for (int index : patch.localNodeIndices()) {
                    if (index < 0 || index >= density.length) {
                        return null;
                    }
                    density[index] = 0;
                }
            }
        }

        boolean[] finalEmpty = new boolean[finalDensity.length];
        int[] remainderUnits = new int[finalDensity.length];
        for (int carrierId = 0; carrierId < finalDensity.length; carrierId++) {
            if (finalDensity[carrierId] == null) {
                continue;
            }
            // A carrier left with only invisible density is refused.
            if (!hasVisibleDensity(finalDensity[carrierId]) && hasAnyDensity(finalDensity[carrierId])) {
                return null;
            }
            // Carriers left with no density at all are final-empty; the ownership seal decides
            // which component records removal and which owns the remainder.
            finalEmpty[carrierId] = !hasAnyDensity(finalDensity[carrierId]);
            Carrier carrier = capture.carrier(carrierId);
            if (carrier == null) {
                return null;
            }
            remainderUnits[carrierId] = carrier.snapshot.harvestRemainderUnits();
        }
        int[][] componentCarrierIds = new int[components.size()][];
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            List<SculptDetachedTopology.CarrierPatch> patches =
                    components.get(componentIndex).topology.patches();
            int[] carrierIds = new int[patches.size()];
            for (int index = 0; index < patches.size(); index++) {
                carrierIds[index] = patches.get(index).carrierId();
            }
            componentCarrierIds[componentIndex] = carrierIds;
        }
        // SculptDetachedFinalOwnership.seal receives each component's carrier ids in patch order
        // plus final emptiness and remainders; null aborts the commit.
        SculptDetachedFinalOwnership.Plan ownership = SculptDetachedFinalOwnership.seal(
                componentCarrierIds, finalEmpty, remainderUnits);
        if (ownership == null) {
            return null;
        }

        List<PlannedComponent> sealed = new ArrayList<>(components.size());
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            PlannedComponent component = components.get(componentIndex);
            List<SculptDetachedTopology.CarrierPatch> patches = component.topology.patches();
            // Each patch has exactly one fence from planComponent in the same order; a mismatch
            // means the plan was altered.
            if (patches.size() != component.activationFences.size()) {
                return null;
            }
            List<SculptDebrisEntity.ActivationFence> fences = new ArrayList<>(patches.size());
            boolean[] fullyExtracted = new boolean[capture.carriers.size()];
            boolean[] transferRemainder = new boolean[capture.carriers.size()];
            List<SculptDebrisEntity.HarvestCredit> harvestCredits = new ArrayList<>();
            for (int index = 0; index < patches.size(); index++) {
                int carrierId = patches.get(index).carrierId();
                byte[] density = carrierId >= 0 && carrierId < finalDensity.length
                        ? finalDensity[carrierId]
                        : null;
                if (density == null) {
                    return null;
                }
                Carrier carrier = capture.carrier(carrierId);
                if (carrier == null) {
                    return null;
                }
                // Removal, remainder ownership and the expected remainder come from the sealed
                // plan, and the fence takes the post-transaction fingerprint.
                boolean removed = ownership.removedForFence(componentIndex, carrierId);
                boolean ownsRemainder = ownership.ownsRemainder(componentIndex, carrierId);
                fullyExtracted[carrierId] = removed;
                transferRemainder[carrierId] = ownsRemainder;
                if (ownsRemainder) {
                    harvestCredits.add(new SculptDebrisEntity.HarvestCredit(
                            carrier.material, carrier.snapshot.harvestRemainderUnits()));
                }
                fences.add(component.activationFences.get(index).withFinalState(
                        removed,
                        SculptVolumeField.fingerprintDensity(density),
                        ownership.expectedRemainderForFence(componentIndex, carrierId)));
            }
            sealed.add(component.withFinalOwnership(
                    fullyExtracted, transferRemainder, harvestCredits, fences));
        }
        return List.copyOf(sealed);
    }

    private static long volumeEpoch(Carrier carrier) {
        return carrier == null ? 0L : volumeEpoch(carrier.blockEntity);
    }

    /**
     * Returns 0 for any other block entity type; planComponent, buildOwnershipSources and
     * ReconciliationPolicy refuse a zero epoch.
     */
    private static long volumeEpoch(BlockEntity blockEntity) {
        if (blockEntity instanceof SculptedBlockEntity sculpted) {
            return sculpted.getVolumeEpoch();
        }
        if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            return shovel.getVolumeEpoch();
        }
        return 0L;
    }

    /**
     * Clears the listed indices in a copy and reports whether nothing is left; e.g. a snapshot
     * with stored density only at indices 3 and 4 and a patch of {3, 4} gives true.
     */
    private static boolean patchConsumesEveryStoredNode(
            SculptVolumeField.TransactionalSnapshot snapshot,
            int[] indices
    ) {
        if (snapshot == null || indices == null) {
            return false;
        }
        byte[] density = snapshot.densityCopy();
        for (int index : indices) {
            if (index < 0 || index >= density.length) {
                return false;
            }
            density[index] = 0;
        }
        return !hasAnyDensity(density);
    }

    /** Build the exact node patches in the same iteration order used for the live transaction plan. */
    private static List<SculptDetachedOwnershipRecord.Source> buildOwnershipSources(
            Capture capture,
            List<PlannedComponent> components
    ) {
        if (capture == null || components == null || components.isEmpty()) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<SculptVolumeField.NodePatch>[] patches = new List[capture.carriers.size()];
        boolean[] transferRemainder = new boolean[capture.carriers.size()];
        for (PlannedComponent component : components) {
            for (SculptDetachedTopology.CarrierPatch patch : component.topology.patches()) {
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return null;
                }
                List<SculptVolumeField.NodePatch> ownerPatches = patches[carrier.id];
                if (ownerPatches == null) {
                    ownerPatches = new ArrayList<>();
                    patches[carrier.id] = ownerPatches;
                }
                ownerPatches.add(SculptVolumeField.NodePatch.ofIndices(patch.localNodeIndices()));
                // A carrier's remainder can be transferred by only one component; a second
                // transfer aborts.
                if (component.transferRemainder(carrier.id)) {
                    if (transferRemainder[carrier.id]) {
                        return null;
                    }
                    transferRemainder[carrier.id] = true;
                }
            }
        }
        List<SculptDetachedOwnershipRecord.Source> sources = new ArrayList<>();
        for (Carrier carrier : capture.carriers) {
            List<SculptVolumeField.NodePatch> ownerPatches = patches[carrier.id];
            if (ownerPatches == null || ownerPatches.isEmpty()) {
                continue;
            }
            // A carrier needs non-air live and material states and a non-zero epoch before its
            // journal entry is written.
            if (carrier.carrierState == null || carrier.carrierState.isAir()
                    || carrier.material == null || carrier.material.isAir()) {
                return null;
            }
            long epoch = volumeEpoch(carrier);
            if (epoch == 0L) {
                return null;
            }
            // The post snapshot previews the patches applied in order; the flag for unchanged
            // carriers tells the preview the bite did not touch this carrier.
            SculptVolumeField.PersistentSnapshot pre = carrier.snapshot.persistentSnapshot();
            SculptVolumeField.PersistentSnapshot post = carrier.snapshot.previewDetachedPersistentSnapshot(
                    ownerPatches,
                    !carrier.changedByBite,
                    transferRemainder[carrier.id]);
            if (post == null) {
                return null;
            }
            // A post snapshot without density marks the carrier as removed; the removed carrier's
            // post tag stays empty.
            boolean removed = !hasAnyDensity(post.densityCopy());
            try {
                if (carrier.blockEntityTag == null || carrier.blockEntityTag.isEmpty()) {
                    return null;
                }
                CompoundTag postBlockEntityTag = new CompoundTag();
                if (!removed) {
                    // The post tag keeps the captured block entity data and replaces only the volume.
                    postBlockEntityTag = carrier.blockEntityTag.copy();
                    SculptVolumeField.writePersistentSnapshotToTag(postBlockEntityTag, post);
                }
                sources.add(new SculptDetachedOwnershipRecord.Source(
                        carrier.pos,
                        carrier.volumeKind,
                        epoch,
                        NbtUtils.writeBlockState(carrier.carrierState),
                        NbtUtils.writeBlockState(carrier.material),
                        pre,
                        post,
                        removed,
                        carrier.blockEntityTag,
                        postBlockEntityTag));
            } catch (RuntimeException malformedState) {
                return null;
            }
        }
        return sources.isEmpty() ? null : List.copyOf(sources);
    }

    /**
     * Converts the fine-node bounds to block space and inflates them by the margin before counting
     * existing debris.
     */
    private static LocalBudget queryLocalBudget(ServerLevel level, SculptDetachedTopology.Bounds bounds) {
        AABB area = new AABB(
                bounds.minX() / 8.0,
                bounds.minY() / 8.0,
                bounds.minZ() / 8.0,
                bounds.maxX() / 8.0,
                bounds.maxY() / 8.0,
                bounds.maxZ() / 8.0)
                .inflate(BUDGET_MARGIN_BLOCKS);
        int[] total = {0};
        int[] moving = {0};
        Map<Long, Integer> perChunk = new LinkedHashMap<>();
        // Only volumetric debris counts toward the local budget.
        level.getEntitiesOfClass(SculptDebrisEntity.class, area, debris -> {
            if (!debris.isVolumetric()) {
                return false;
            }
            total[0]++;
            if (!debris.isVolumetricSleeping()) {
                moving[0]++;
            }
            perChunk.merge(new ChunkPos(debris.blockPosition()).toLong(), 1, Integer::sum);
            return false;
        });
        // Null when the area is already at either limit; otherwise the counts and per-chunk
        // tallies are handed to the admission checks.
        if (total[0] >= MAX_LOCAL_VOLUMETRIC || moving[0] >= MAX_LOCAL_MOVING) {
            return null;
        }
        return new LocalBudget(total[0], moving[0], perChunk);
    }

    /**
     * Example: 20 nearby plus 2 plans fits the total of 24, but 7 moving plus 2 exceeds the moving
     * limit of 8.
     */
    private static boolean fitsReservedLocalBudget(LocalBudget budget, List<PlannedComponent> components) {
        if (budget == null || components == null || components.isEmpty()
                || budget.total + components.size() > MAX_LOCAL_VOLUMETRIC
                || budget.moving + components.size() > MAX_LOCAL_MOVING) {
            return false;
        }
        Map<Long, Integer> pending = new LinkedHashMap<>();
        for (PlannedComponent component : components) {
            if (component == null) {
                return false;
            }
            long chunk = component.spawnChunk().toLong();
            // count includes the current plan, so > compares the post-spawn total; e.g. 7 existing
            // and one pending plan gives 8, which passes.
            int count = pending.merge(chunk, 1, Integer::sum);
            if (budget.perChunk.getOrDefault(chunk, 0) + count > MAX_PER_CHUNK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after the dormant replacements are in the level, so their own presence is included in
     * every count.
     */
    private static boolean validateLocalBudgetAfterAdmission(
            ServerLevel level,
            SculptDetachedTopology.Bounds bounds,
            List<EntitySpawn> admitted
    ) {
        if (level == null || bounds == null || admitted == null || admitted.isEmpty()) {
            return false;
        }
        AABB area = new AABB(
                bounds.minX() / 8.0,
                bounds.minY() / 8.0,
                bounds.minZ() / 8.0,
                bounds.maxX() / 8.0,
                bounds.maxY() / 8.0,
                bounds.maxZ() / 8.0)
                .inflate(BUDGET_MARGIN_BLOCKS);
        int[] total = {0};
        int[] moving = {0};
        // The admitted entities are already in the level, so the local limits apply inclusively here.
        level.getEntitiesOfClass(SculptDebrisEntity.class, area, debris -> {
            if (debris.isVolumetric()) {
                total[0]++;
                if (!debris.isVolumetricSleeping()) {
                    moving[0]++;
                }
            }
            return false;
        });
        // Uses > because the admitted entities are already counted; reaching exactly the limit
        // passes.
        if (total[0] > MAX_LOCAL_VOLUMETRIC || moving[0] > MAX_LOCAL_MOVING) {
            return false;
        }
        // Check the whole chunk column of every chunk an admitted entity is in.
        HashSet<Long> plannedChunks = new HashSet<>();
        for (EntitySpawn spawn : admitted) {
            // Any admitted entity already removed means the child set is no longer intact.
            if (spawn == null || spawn.entity() == null || spawn.entity().isRemoved()) {
                return false;
            }
            plannedChunks.add(new ChunkPos(spawn.entity().blockPosition()).toLong());
        }
        for (long packedChunk : plannedChunks) {
            ChunkPos chunk = new ChunkPos(packedChunk);
            // Counts volumetric debris in the full 16x16 column from the minimum to the maximum
            // build height of each chunk holding an admitted entity.
            AABB chunkColumn = new AABB(
                    chunk.getMinBlockX(),
                    level.getMinBuildHeight(),
                    chunk.getMinBlockZ(),
                    chunk.getMinBlockX() + 16.0,
                    level.getMaxBuildHeight(),
                    chunk.getMinBlockZ() + 16.0);
            int[] count = {0};
            level.getEntitiesOfClass(SculptDebrisEntity.class, chunkColumn, debris -> {
                if (debris.isVolumetric()) {
                    count[0]++;
                }
                return false;
            });
            if (count[0] > MAX_PER_CHUNK) {
                return false;
            }
        }
        return true;
    }

    private record LocalBudget(int total, int moving, Map<Long, Integer> perChunk) {
    }

    /**
     * Spawn result handed to the transaction; discard reports whether the entity ended up removed,
     * and a null entity counts as discarded.
     */
    private record EntitySpawn(SculptDebrisEntity entity, boolean accepted)
            implements SculptDetachedExtractionTransaction.Spawned {
        @Override
        public boolean discard() {
            if (entity == null) {
                return true;
            }
            entity.discard();
            return entity.isRemoved();
        }
    }

    /**
     * Result for a payload that could not be built; nothing entered the level, so discarding
     * trivially succeeds.
     */
    private enum RejectedSpawn implements SculptDetachedExtractionTransaction.Spawned {
        INSTANCE;

        @Override
        public boolean accepted() {
            return false;
        }

        @Override
        public boolean discard() {
            return true;
        }
    }

    private static SculptDetachedExtractionTransaction.Spawned spawnReplacement(
            ServerLevel level,
            PlannedComponent component,
            int exactMass,
            Vec3 impulse,
            SculptDetachedMovingBudget.InitialMovingReservation initialMoving
    ) {
        // Takes a positive revision; after the counter wraps to zero or below it is reset to 1,
        // and 1 is used for this payload.
        long revision = NEXT_PAYLOAD_REVISION.getAndIncrement();
        if (revision <= 0L) {
            NEXT_PAYLOAD_REVISION.compareAndSet(revision + 1L, 1L);
            revision = 1L;
        }
        SculptDetachedVolumePayload payload = component.payload.create(revision, exactMass);
        // The created payload must keep the draft's surface quad count, because that count is the
        // quota weight reserved for it.
        if (payload == null || payload.surfaceQuadCount() != component.payload.surfaceQuadCount()) {
            return RejectedSpawn.INSTANCE;
        }
        SculptDebrisEntity entity = new SculptDebrisEntity(ModRegistries.SCULPT_DEBRIS.get(), level);
        // Angular velocity is derived from the payload content hash, so identical payloads spin
        // identically; each axis lies in -0.035..0.035.
        long hash = payload.contentHash();
        Vec3 angular = new Vec3(
                signedUnit(hash) * 0.035,
                signedUnit(Long.rotateLeft(hash, 21)) * 0.035,
                signedUnit(Long.rotateLeft(hash, 42)) * 0.035);
        // An entity that refuses dormant initialisation was never added, so it is reported as not
        // accepted.
        if (!entity.initDormantVolumetric(
                payload,
                impulse,
                angular,
                component.harvestCredits,
                component.activationFences)) {
            return new EntitySpawn(entity, false);
        }
        final boolean added;
        try {
            // The replacement is added dormant; it is activated only after the transaction commits.
            added = level.addFreshEntity(entity);
        } catch (RuntimeException addFailure) {
            // A failed add still discards the entity, so no half-initialised entity lingers.
            entity.discard();
            return new EntitySpawn(entity, false);
        }
        // Accepted only if the level took the entity, it kept the same payload hash and its render
        // is not active yet.
        boolean accepted = added
                && !entity.isRemoved()
                && entity.getVolumetricPayload() != null
                && entity.getVolumetricPayload().contentHash() == payload.contentHash()
                && !entity.isVolumetricRenderActive();
        if (accepted) {
            // The entity also needs one of the initial moving slots reserved earlier; without one
            // it is discarded.
            accepted = initialMoving != null && initialMoving.claim(entity);
        }
        if (!accepted) {
            entity.discard();
        }
        return new EntitySpawn(entity, accepted);
    }

    private static double signedUnit(long bits) {
        // Uses the top 53 bits as a fraction in [0, 1) and maps it to [-1, 1); e.g. 0 gives -1.0
        // and all bits set gives just under 1.0.
        return ((bits >>> 11) * (1.0D / (1L << 53))) * 2.0D - 1.0D;
    }

    /** Ownership-journal participant bound to one detached extraction transaction and its child entities. */
    private static final class DetachedJournalParticipant
            implements SculptDetachedExtractionTransaction.CommitParticipant {
        /**
         * Generation written into the journal record and bound to each child entity; validation
         * compares it on both sides.
         */
        private static final int GENERATION = 1;

        private final ServerLevel level;
        private final UUID transactionId;
        private final Capture capture;
        private final List<PlannedComponent> components;
        private final List<SculptDetachedOwnershipRecord.Source> sources;
        private final List<EntitySpawn> admitted;
        private final SculptDetachedQuotaData.Reservation quota;
        private final int[] quotaWeights;
        private final SculptDetachedMovingBudget.InitialMovingReservation initialMoving;
        /**
         * Set by a successful prepare and cleared when preparation or the journal write fails;
         * commit requires it.
         */
        private SculptDetachedOwnershipRecord preparedRecord;
        /**
         * Set once the journal commit owns the post state; after that cancel does nothing and the
         * committed accessors return values.
         */
        private boolean durableCommitted;
        /**
         * Set by the first cancel; later prepare, commit or cancel calls do nothing.
         */
        private boolean canceled;

        /**
         * Components, sources and weights are copied, but admitted is kept by reference because
         * the spawn callback fills it after construction.
         */
        DetachedJournalParticipant(
                ServerLevel level,
                UUID transactionId,
                Capture capture,
                List<PlannedComponent> components,
                List<SculptDetachedOwnershipRecord.Source> sources,
                List<EntitySpawn> admitted,
                SculptDetachedQuotaData.Reservation quota,
                int[] quotaWeights,
                SculptDetachedMovingBudget.InitialMovingReservation initialMoving
        ) {
            this.level = level;
            this.transactionId = transactionId;
            this.capture = capture;
            this.components = List.copyOf(components);
            this.sources = List.copyOf(sources);
            this.admitted = admitted;
            this.quota = quota;
            this.quotaWeights = quotaWeights.clone();
            this.initialMoving = initialMoving;
        }

        boolean prepare() {
            // Prepare runs once, only after every component has an accepted entity and the moving
            // reservation is ready.
            if (canceled || durableCommitted || preparedRecord != null
                    || admitted.size() != components.size()
                    || quotaWeights.length != components.size()
                    || initialMoving == null || !initialMoving.ready()) {
                return false;
            }
            List<SculptDetachedOwnershipRecord.Child> children = new ArrayList<>(admitted.size());
            try {
                for (int index = 0; index < admitted.size(); index++) {
                    EntitySpawn admittedEntity = admitted.get(index);
                    SculptDebrisEntity entity = admittedEntity == null ? null : admittedEntity.entity();
                    // Each entity must still be the expected dormant entity in its planned chunk
                    // and must accept binding to this transaction before it is recorded.
                    if (!validDormantEntity(entity, components.get(index), quotaWeights[index], false)
                            || !entity.bindOwnershipJournal(transactionId, GENERATION)) {
                        return false;
                    }
                    SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
                    CompoundTag entityTag = new CompoundTag();
                    // The saved entity tag is journaled so the child can be restored, and
                    // validateChildren compares a fresh save against it.
                    if (!entity.save(entityTag) || entityTag.isEmpty()) {
                        return false;
                    }
                    children.add(new SculptDetachedOwnershipRecord.Child(
                            entity.getUUID(),
                            GENERATION,
                            new ChunkPos(entity.blockPosition()),
                            payload.revision(),
                            payload.contentHash(),
                            payload.exactMassUnits(),
                            quotaWeights[index],
                            entityTag));
                }
                preparedRecord = new SculptDetachedOwnershipRecord(
                        transactionId,
                        SculptDetachedOwnershipRecord.Phase.PREPARED,
                        GENERATION,
                        sources,
                        children);
            } catch (RuntimeException invalidState) {
                preparedRecord = null;
                return false;
            }
            SculptDetachedOwnershipJournal.PrepareStatus journalStatus =
                    SculptDetachedOwnershipJournal.prepare(level, preparedRecord);
            // A renamed journal file that could not be re-read leaves durability unknown, so this
            // throws instead of reporting a clean failure.
            if (journalStatus == SculptDetachedOwnershipJournal.PrepareStatus.MOVED_UNCERTAIN) {
                throw new SculptDetachedOwnershipJournal.UncertainWriteException(
                        "Detached PREPARED sidecar was renamed but could not be reverified");
            }
            // Only a verified write counts as prepared; any other status drops the record so
            // commit cannot proceed.
            if (journalStatus != SculptDetachedOwnershipJournal.PrepareStatus.VERIFIED) {
                preparedRecord = null;
                return false;
            }
            return true;
        }

        @Override
        public boolean commit() {
            // Before the durable commit, the world must already hold the post snapshots, every
            // child must match its prepared entry, and the moving reservation must still be ready.
            if (canceled || durableCommitted || preparedRecord == null
                    || !validatePostSources()
                    || !validateChildren()
                    || !initialMoving.ready()) {
                return false;
            }
            SculptDetachedOwnershipRecord committed = preparedRecord.committed();
            SculptDetachedOwnershipJournal.CommitStatus journalStatus =
                    SculptDetachedOwnershipJournal.commit(level, committed);
            // Only a journal status that owns the post state counts; anything else leaves the
            // transaction for the caller to cancel.
            if (!journalStatus.ownsPostState()) {
                // Without a journal commit that owns the post state, the transaction stays PREPARED.
                return false;
            }
            durableCommitted = true;
            // The moving and quota reservations are committed only after the journal; a failing
            // quota commit does not undo the journal commit.
            initialMoving.commitVerified();
            try {
                quota.commit();
            } catch (RuntimeException quotaFailure) {
                // The journal commit already stands; a failing quota commit does not undo it.
            }
            // Each child is told its quota weight and whether the journal result allows
            // publication.
            for (int index = 0; index < admitted.size(); index++) {
                admitted.get(index).entity().finalizeCommittedOwnershipJournal(transactionId, GENERATION, quotaWeights[index],
                        journalStatus.publicationSafe());
            }
            return true;
        }

        @Override
        public void cancel() {
            // Idempotent, and skipped after a durable commit; the nested finally blocks release
            // the quota and moving reservations even if aborting the journal throws.
            if (canceled || durableCommitted) {
                return;
            }
            canceled = true;
            try {
                if (preparedRecord != null) {
                    SculptDetachedOwnershipJournal.abortPrepared(level, transactionId);
                }
            } finally {
                try {
                    quota.cancel();
                } finally {
                    initialMoving.cancel();
                }
            }
        }

        SculptDetachedOwnershipRecord committedRecord() {
            return durableCommitted && preparedRecord != null ? preparedRecord.committed() : null;
        }

        SculptDetachedQuotaData.Reservation committedReservation() {
            return durableCommitted ? quota : null;
        }

        /**
         * Each source must map to a captured carrier whose block entity, state and epoch are
         * unchanged and whose live field already matches the journaled post snapshot.
         */
        private boolean validatePostSources() {
            if (sources.size() > capture.carriers.size()) {
                return false;
            }
            for (SculptDetachedOwnershipRecord.Source source : sources) {
                Carrier carrier = null;
                for (Carrier candidate : capture.carriers) {
                    if (candidate.pos.equals(source.pos())) {
                        carrier = candidate;
                        break;
                    }
                }
                if (carrier == null
                        || level.getBlockEntity(carrier.pos) != carrier.blockEntity
                        || !level.getBlockState(carrier.pos).equals(carrier.carrierState)
                        || volumeEpoch(carrier) != source.epoch()
                        || !carrier.owner.getSculptVolume().matchesPersistentSnapshot(source.post())) {
                    return false;
                }
            }
            return true;
        }

        private boolean validateChildren() {
            // The live local and per-chunk debris counts must still be within limits with the
            // children in the level.
            if (admitted.size() != preparedRecord.children().size()
                    || !validateLocalBudgetAfterAdmission(level, capture.bounds, admitted)) {
                return false;
            }
            for (int index = 0; index < admitted.size(); index++) {
                SculptDebrisEntity entity = admitted.get(index).entity();
                SculptDetachedOwnershipRecord.Child child = preparedRecord.children().get(index);
                // Each child must be the same dormant entity in the same chunk, still bound to
                // this transaction, able to claim its quota weight, and carry the journaled
                // payload revision, hash and mass.
                if (!validDormantEntity(entity, components.get(index), quotaWeights[index], true)
                        || !entity.getUUID().equals(child.uuid())
                        || !entity.ownershipJournalMatches(transactionId, GENERATION)
                        || !new ChunkPos(entity.blockPosition()).equals(child.initialChunk())
                        || !entity.canClaimPersistentVolumetricQuota(quotaWeights[index])) {
                    return false;
                }
                SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
                if (payload.revision() != child.payloadRevision()
                        || payload.contentHash() != child.payloadHash()
                        || payload.exactMassUnits() != child.exactMassUnits()) {
                    return false;
                }
                try {
                    CompoundTag current = new CompoundTag();
                    // A fresh save must equal the prepared entity tag exactly, so any change
                    // between prepare and commit fails the commit.
                    if (!entity.save(current) || !current.equals(child.entityTagCopy())) {
                        return false;
                    }
                } catch (RuntimeException saveFailure) {
                    return false;
                }
            }
            return true;
        }

        private boolean validDormantEntity(
                SculptDebrisEntity entity,
                PlannedComponent component,
                int weight,
                boolean requireJournal
        ) {
            // The entity must be live in this level under its id, not rendering, and in the chunk
            // its plan predicted; its payload must report the quota weight.
            if (entity == null || component == null || entity.isRemoved()
                    || level.getEntity(entity.getId()) != entity
                    || entity.isVolumetricRenderActive()
                    || new ChunkPos(entity.blockPosition()).toLong() != component.spawnChunk().toLong()) {
                return false;
            }
            SculptDetachedVolumePayload payload = entity.getVolumetricPayload();
            return payload != null
                    && payload.surfaceQuadCount() == weight
                    && (!requireJournal || entity.ownershipJournalMatches(transactionId, GENERATION));
        }
    }

    private static boolean finite(Vec3 value) {
        // True only for a non-null vector with three finite components.
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Compares the live world with every captured cell and carrier; any drift means the plans no
     * longer describe the terrain.
     */
    private static boolean revalidateCapture(ServerLevel level, Capture capture) {
        for (Map.Entry<Long, CapturedCell> entry : capture.cells.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            CapturedCell cell = entry.getValue();
            if (cell.kind == CellKind.BOTTOM) {
                continue;
            }
            // An unloaded cell stays valid only while its chunk is still unloaded; a chunk that
            // loaded since could hold anything.
            if (cell.kind == CellKind.UNLOADED) {
                if (level.hasChunkAt(pos)) {
                    return false;
                }
                continue;
            }
            if (pos.getY() >= level.getMaxBuildHeight()) {
                continue;
            }
            // Every loaded, in-height cell must still show exactly its captured block state.
            if (!level.hasChunkAt(pos)
                    || cell.liveState == null
                    || !level.getBlockState(pos).equals(cell.liveState)) {
                return false;
            }
            // Frontier cells additionally need the same block entity, epoch and transaction state,
            // since sampling treated their snapshot as fixed.
            if (cell.kind == CellKind.ACTIVE_FRONTIER
                    && (level.getBlockEntity(pos) != cell.blockEntity
                    || cell.owner == null
                    || cell.frontierSnapshot == null
                    || cell.owner.getSculptVolume() == null
                    || volumeEpoch(cell.blockEntity) != cell.frontierEpoch
                    || !cell.frontierSnapshot.sameTransactionState(
                    cell.owner.getSculptVolume().transactionalSnapshot()))) {
                return false;
            }
        }
        // Carriers must keep their block entity, resolve to the same owner and material, keep the
        // same transaction state and save to the same tag.
        for (Carrier carrier : capture.carriers) {
            if (!level.hasChunkAt(carrier.pos)
                    || level.getBlockEntity(carrier.pos) != carrier.blockEntity) {
                return false;
            }
            SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, carrier.pos);
            if (resolved == null
                    || resolved.blockEntity() != carrier.blockEntity
                    || resolved.volumeOwner() != carrier.owner
                    || resolved.effectiveState() == null
                    || !resolved.effectiveState().equals(carrier.material)) {
                return false;
            }
            SculptVolumeField.TransactionalSnapshot current = carrier.owner.getSculptVolume().transactionalSnapshot();
            if (!current.sameTransactionState(carrier.snapshot)) {
                return false;
            }
            try {
                if (carrier.blockEntityTag == null
                        || !carrier.blockEntityTag.equals(carrier.blockEntity.saveWithFullMetadata(level.registryAccess()))) {
                    return false;
                }
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return true;
    }

    /** Every payload's surface provenance must still match the world. */
    private static boolean revalidateSurfaceProvenance(ServerLevel level, List<PlannedComponent> components) {
        if (level == null || components == null || components.isEmpty()) {
            return false;
        }
        for (PlannedComponent component : components) {
            if (component == null || !component.payload.matchesSurfaceProvenance(level)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowest block whose 9-node lattice contains the node; a node on a multiple of 8 also belongs
     * to the block below. E.g. 16 gives 1, 13 gives 1, -1 gives -1.
     */
    private static int ownerMinBlock(int fine) {
        int block = Math.floorDiv(fine, 8);
        return Math.floorMod(fine, 8) == 0 ? block - 1 : block;
    }

    private enum CellKind {
        /**
         * A carrier inside the plan, captured with its snapshot.
         */
        ACTIVE,
        /**
         * An active carrier outside the plan, sampled from a pinned snapshot but never edited.
         */
        ACTIVE_FRONTIER,
        EMPTY,
        /**
         * Immovable support: unedited solid, structural material, snow overlay or an inactive
         * carrier.
         */
        ANCHOR,
        UNLOADED,
        /**
         * Inconsistent or unsettled state; sampling reports it as missing and captures with such
         * cells are not conclusive.
         */
        MISSING,
        /**
         * Below the build height, sampled as the build floor.
         */
        BOTTOM
    }

    /** Capture bounds and the carrier positions captured as active; other active carriers become frontier. */
    record LocalCapturePlan(
            SculptDetachedTopology.Bounds bounds,
            Set<Long> activeCarrierPositions
    ) {
        /**
         * Requires valid bounds and between 1 and 32 carrier positions, and keeps an unmodifiable
         * copy of the set.
         */
        LocalCapturePlan {
            if (bounds == null || !bounds.valid()
                    || activeCarrierPositions == null
                    || activeCarrierPositions.isEmpty()
                    || activeCarrierPositions.size() > 32) {
                throw new IllegalArgumentException("Invalid local detached capture plan");
            }
            activeCarrierPositions = Set.copyOf(activeCarrierPositions);
        }

        /**
         * Active carriers inside the plan are analysed as active; outside it, capture turns them
         * into frontier cells.
         */
        SculptDetachedTopology.Kind classifyActive(long carrierPosition) {
            return activeCarrierPositions.contains(carrierPosition)
                    ? SculptDetachedTopology.Kind.ACTIVE
                    : SculptDetachedTopology.Kind.UNEDITED_SOLID;
        }
    }

    /**
     * outcome null means the plan is usable; otherwise the plan is null and the outcome is
     * returned directly.
     */
    private record ReconciliationEnvelope(
            LocalCapturePlan plan,
            ReconcileResult.Outcome outcome
    ) {
        static ReconciliationEnvelope retry() {
            return new ReconciliationEnvelope(null, ReconcileResult.Outcome.RETRY_UNCERTAIN);
        }
    }

    /**
     * One captured block cell; frontierSnapshot and frontierEpoch are set only for frontier cells
     * and carrier only for plan carriers.
     */
    private static final class CapturedCell {
        final CellKind kind;
        final BlockEntity blockEntity;
        final SculptVolumeOwner owner;
        final BlockState liveState;
        final BlockState material;
        final byte volumeKind;
        final Carrier carrier;
        final SculptVolumeField.TransactionalSnapshot frontierSnapshot;
        final long frontierEpoch;

        private CapturedCell(
                CellKind kind,
                BlockEntity blockEntity,
                SculptVolumeOwner owner,
                BlockState liveState,
                BlockState material,
                byte volumeKind,
                Carrier carrier,
                SculptVolumeField.TransactionalSnapshot frontierSnapshot,
                long frontierEpoch
        ) {
            this.kind = kind;
            this.blockEntity = blockEntity;
            this.owner = owner;
            this.liveState = liveState;
            this.material = material;
            this.volumeKind = volumeKind;
            this.carrier = carrier;
            this.frontierSnapshot = frontierSnapshot;
            this.frontierEpoch = frontierEpoch;
        }

        static CapturedCell active(
                BlockEntity blockEntity,
                SculptVolumeOwner owner,
                BlockState liveState,
                BlockState material,
                byte volumeKind
        ) {
            return new CapturedCell(
                    CellKind.ACTIVE, blockEntity, owner, liveState, material, volumeKind, null, null, 0L);
        }

        static CapturedCell empty(BlockState state) {
            return simple(CellKind.EMPTY, state);
        }

        static CapturedCell anchor(BlockState state) {
            return simple(CellKind.ANCHOR, state);
        }

        static CapturedCell unloaded() {
            return simple(CellKind.UNLOADED, null);
        }

        static CapturedCell missing() {
            return simple(CellKind.MISSING, null);
        }

        static CapturedCell bottom() {
            return simple(CellKind.BOTTOM, null);
        }

        private static CapturedCell simple(CellKind kind, BlockState state) {
            return new CapturedCell(kind, null, null, state, null, (byte) -1, null, null, 0L);
        }

        /**
         * Attaching a carrier drops any frontier data, since a cell is either a plan carrier or a
         * frontier, never both.
         */
        CapturedCell withCarrier(Carrier value) {
            return new CapturedCell(kind, blockEntity, owner, liveState, material, volumeKind, value, null, 0L);
        }

        CapturedCell asActiveFrontier(SculptVolumeField.TransactionalSnapshot snapshot, long epoch) {
            return new CapturedCell(
                    CellKind.ACTIVE_FRONTIER, blockEntity, owner, liveState, material, volumeKind, null, snapshot, epoch);
        }
    }

    /**
     * Captured state of one plan carrier; id is its index in capture.carriers, assigned in the y,
     * z, x scan order, and indexes every per-carrier array.
     */
    private static final class Carrier {
        final int id;
        final BlockPos pos;
        final BlockEntity blockEntity;
        final SculptVolumeOwner owner;
        final BlockState carrierState;
        final BlockState material;
        final byte volumeKind;
        final boolean changedByBite;
        final SculptVolumeField.TransactionalSnapshot snapshot;
        final CompoundTag blockEntityTag;

        Carrier(
                int id,
                BlockPos pos,
                BlockEntity blockEntity,
                SculptVolumeOwner owner,
                BlockState carrierState,
                BlockState material,
                byte volumeKind,
                boolean changedByBite,
                SculptVolumeField.TransactionalSnapshot snapshot,
                CompoundTag blockEntityTag
        ) {
            this.id = id;
            this.pos = pos;
            this.blockEntity = blockEntity;
            this.owner = owner;
            this.carrierState = carrierState;
            this.material = material;
            this.volumeKind = volumeKind;
            this.changedByBite = changedByBite;
            this.snapshot = snapshot;
            // The tag is copied so later changes to the caller's tag cannot alter the captured one
            // used for revalidation.
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.copy();
        }

        CarrierAccess access() {
            return new CarrierAccess(pos, material, blockEntity, owner, volumeKind, changedByBite);
        }

        AffectedCarrier affected(boolean fullyExtracted) {
            return new AffectedCarrier(pos, blockEntity, owner, material, volumeKind, changedByBite, fullyExtracted);
        }
    }

    /**
     * Permission policy for reconciliation: every captured carrier must be an unchanged, typed, active carrier
     * that still matches its captured snapshot, targetable by its tool family and not unbreakable.
     */
    private static final class ReconciliationPolicy implements PermissionPolicy {
        private final ServerLevel level;
        private final Capture capture;
        /**
         * Keyed by owner identity; each fence pins the carrier's epoch, revision and density
         * fingerprint at policy creation.
         */
        private final IdentityHashMap<SculptVolumeOwner, ReconciliationFence> fences;
        /**
         * Set whenever a check fails; reconcileLoadedInternal reads it to report REFUSED instead
         * of retrying.
         */
        private boolean refused;

        private ReconciliationPolicy(
                ServerLevel level,
                Capture capture,
                IdentityHashMap<SculptVolumeOwner, ReconciliationFence> fences
        ) {
            this.level = level;
            this.capture = capture;
            this.fences = fences;
        }

        /**
         * Every carrier must be unchanged by a bite, of kind 0 or 1, active, and have a saved tag
         * encoding its volume at the snapshot's revision; any failure gives no policy.
         */
        static ReconciliationPolicy create(ServerLevel level, Capture capture) {
            if (level == null || capture == null || capture.carriers.isEmpty()) {
                return null;
            }
            IdentityHashMap<SculptVolumeOwner, ReconciliationFence> fences = new IdentityHashMap<>();
            for (Carrier carrier : capture.carriers) {
                if (carrier == null
                        || carrier.changedByBite
                        || !SculptDetachedTerrainService.isActiveCarrierVolumeKind(carrier.volumeKind)
                        || carrier.snapshot == null
                        || !carrier.snapshot.active()
                        || carrier.blockEntityTag == null
                        || !SculptVolumeField.hasEncodedVolume(carrier.blockEntityTag)
                        || SculptVolumeField.encodedRevision(carrier.blockEntityTag) != carrier.snapshot.revision()) {
                    return null;
                }
                long epoch = SculptDetachedTerrainService.volumeEpoch(carrier);
                // A zero epoch or a second carrier with the same owner gives no policy.
                if (epoch == 0L
                        || fences.put(carrier.owner, new ReconciliationFence(
                                carrier,
                                epoch,
                                carrier.snapshot.revision(),
                                SculptVolumeField.fingerprintDensity(carrier.snapshot.densityCopy()))) != null) {
                    return null;
                }
            }
            return new ReconciliationPolicy(level, capture, fences);
        }

        /**
         * Checks all carriers up front; the first failure stops the scan and leaves refused set.
         */
        boolean permitsEveryCapturedCarrier() {
            for (Carrier carrier : capture.carriers) {
                if (!permits(carrier.access())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean permits(CarrierAccess access) {
            // Bite-changed carriers and owners without a fence are refused outright.
            if (access == null || access.changedByBite()) {
                return refuse();
            }
            ReconciliationFence fence = fences.get(access.owner());
            if (fence == null) {
                return refuse();
            }
            Carrier carrier = fence.carrier;
            // The request must describe the fenced carrier exactly, and the live block entity,
            // state, type and epoch must be unchanged; kind 1 also must not be a snow overlay.
            if (access.volumeKind() != carrier.volumeKind
                    || !carrier.pos.equals(access.pos())
                    || carrier.owner != access.owner()
                    || carrier.blockEntity != access.blockEntity()
                    || !carrier.material.equals(access.material())
                    || level.getBlockEntity(carrier.pos) != carrier.blockEntity
                    || !level.getBlockState(carrier.pos).equals(carrier.carrierState)
                    || !(carrier.volumeKind == 0
                    ? carrier.blockEntity instanceof SculptedBlockEntity
                    : carrier.blockEntity instanceof ShovelSculptedBlockEntity shovel
                    && !shovel.isSnowOverlay())
                    || SculptDetachedTerrainService.volumeEpoch(carrier) != fence.epoch) {
                return refuse();
            }
            SurfaceExcavationTargets.Resolved resolved =
                    SurfaceExcavationTargets.resolve(level, carrier.pos);
            // Kind 0 carriers are checked as pickaxe targets, kind 1 as shovel targets.
            SurfaceExcavationTargets.ToolFamily toolFamily = carrier.volumeKind == 0
                    ? SurfaceExcavationTargets.ToolFamily.PICKAXE
                    : SurfaceExcavationTargets.ToolFamily.SHOVEL;
            BlockState canonical = canonicalMaterialState(carrier.material);
            // The carrier must still resolve to the same owner and material, be targetable by its
            // tool family and have a canonical block item.
            if (resolved == null
                    || resolved.blockEntity() != carrier.blockEntity
                    || resolved.volumeOwner() != carrier.owner
                    || resolved.snowOverlay()
                    || resolved.effectiveState() == null
                    || !resolved.effectiveState().equals(carrier.material)
                    || canonical == null
                    || canonical.isAir()
                    || !SurfaceExcavationTargets.canTarget(resolved, toolFamily)
                    || !SurfaceMaterialFragment.hasCanonicalBlockItem(canonical.getBlock())) {
                return refuse();
            }
            // Unbreakable materials are refused.
            try {
                // A negative destroy speed marks an unbreakable block; a query that throws is
                // refused too.
                if (carrier.material.getDestroySpeed(level, carrier.pos) < 0.0F) {
                    return refuse();
                }
            } catch (RuntimeException ignored) {
                return refuse();
            }
            SculptVolumeField field = carrier.owner.getSculptVolume();
            // The field must be active and settled, with the same transaction state, revision and
            // density fingerprint as when the policy was created.
            if (field == null || !field.isActive() || field.hasPendingChanges()) {
                return refuse();
            }
            SculptVolumeField.TransactionalSnapshot current = field.transactionalSnapshot();
            if (!current.sameTransactionState(carrier.snapshot)
                    || current.revision() != fence.revision
                    || SculptVolumeField.fingerprintDensity(current.densityCopy()) != fence.fingerprint) {
                return refuse();
            }
            return true;
        }

        private boolean refuse() {
            refused = true;
            return false;
        }
    }

    private record ReconciliationFence(Carrier carrier, long epoch, long revision, long fingerprint) {
    }

    /**
     * Immutable result of one capture: cells by packed block position, carriers in id order and an
     * identity map from owner to carrier.
     */
    private static final class Capture {
        final int minBuildHeight;
        final SculptDetachedTopology.Bounds bounds;
        final Map<Long, CapturedCell> cells;
        final List<Carrier> carriers;
        final IdentityHashMap<SculptVolumeOwner, Carrier> byOwner;

        Capture(
                int minBuildHeight,
                SculptDetachedTopology.Bounds bounds,
                Map<Long, CapturedCell> cells,
                List<Carrier> carriers,
                IdentityHashMap<SculptVolumeOwner, Carrier> byOwner
        ) {
            this.minBuildHeight = minBuildHeight;
            this.bounds = bounds;
            this.cells = cells;
            this.carriers = List.copyOf(carriers);
            this.byOwner = byOwner;
        }

        Carrier carrier(int id) {
            return id >= 0 && id < carriers.size() ? carriers.get(id) : null;
        }

        Carrier carrier(SculptVolumeOwner owner) {
            return byOwner.get(owner);
        }

        SculptDetachedTopology.NodeSample sample(int fineX, int fineY, int fineZ) {
            // Nodes at or below the lowest build layer in fine units are the build floor.
            if (fineY <= minBuildHeight * 8) {
                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.BUILD_BOTTOM);
            }
            // A node touches one to eight cells; e.g. fine 16 on all axes lies in blocks 1..2 on
            // each axis, eight cells.
            int minBlockX = ownerMinBlock(fineX);
            int minBlockY = ownerMinBlock(fineY);
            int minBlockZ = ownerMinBlock(fineZ);
            int maxBlockX = Math.floorDiv(fineX, 8);
            int maxBlockY = Math.floorDiv(fineY, 8);
            int maxBlockZ = Math.floorDiv(fineZ, 8);
            int ownerCount = 0;
            int density = -1;
            boolean frontierInside = false;
            long packed0 = 0L;
            long packed1 = 0L;
            long packed2 = 0L;
            long packed3 = 0L;
            long packed4 = 0L;
            long packed5 = 0L;
            long packed6 = 0L;
            long packed7 = 0L;
            for (int z = minBlockZ; z <= maxBlockZ; z++) {
                for (int y = minBlockY; y <= maxBlockY; y++) {
                    for (int x = minBlockX; x <= maxBlockX; x++) {
                        // Missing, unloaded, bottom and anchor cells decide the sample at once, in
                        // scan order, without looking at the other cells.
                        CapturedCell cell = cells.get(BlockPos.asLong(x, y, z));
                        if (cell == null || cell.kind == CellKind.MISSING) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                        }
                        if (cell.kind == CellKind.UNLOADED) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.UNLOADED);
                        }
                        if (cell.kind == CellKind.BOTTOM) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.BUILD_BOTTOM);
                        }
                        if (cell.kind == CellKind.ANCHOR) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.UNEDITED_SOLID);
                        }
                        // Frontier cells contribute density but no owner; their density must agree
                        // with every other cell sharing the node.
                        if (cell.kind == CellKind.ACTIVE_FRONTIER) {
                            if (cell.frontierSnapshot == null) {
                                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                            }
                            int lx = fineX - x * 8;
                            int ly = fineY - y * 8;
                            int lz = fineZ - z * 8;
                            if (lx < 0 || ly < 0 || lz < 0
                                    || lx >= 9
                                    || ly >= 9
                                    || lz >= 9) {
                                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                            }
                            int currentDensity = cell.frontierSnapshot.getUnsigned(lx, ly, lz);
                            // Two cells disagreeing on a shared node's density make the sample
                            // missing.
                            if (density >= 0 && density != currentDensity) {
                                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                            }
                            density = currentDensity;
                            frontierInside |= currentDensity >= 128;
                            continue;
                        }
                        // Empty cells, and active cells without an attached carrier, add nothing
                        // to the sample.
                        if (cell.kind != CellKind.ACTIVE || cell.carrier == null) {
                            continue;
                        }
                        int lx = fineX - x * 8;
                        int ly = fineY - y * 8;
                        int lz = fineZ - z * 8;
                        if (lx < 0 || ly < 0 || lz < 0
                                || lx >= 9
                                || ly >= 9
                                || lz >= 9) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                        }
                        int currentDensity = cell.carrier.snapshot.getUnsigned(lx, ly, lz);
                        if (density >= 0 && density != currentDensity) {
                            return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.MISSING);
                        }
                        density = currentDensity;
                        // Records the owner as its carrier id and local index (lz * 9 + ly) * 9 +
                        // lx in one of eight slots.
                        long packed = SculptDetachedTopology.NodeSample.packOwner(
                                cell.carrier.id, (lz * 9 + ly) * 9 + lx);
                        switch (ownerCount) {
                            case 0 -> packed0 = packed;
                            case 1 -> packed1 = packed;
                            case 2 -> packed2 = packed;
                            case 3 -> packed3 = packed;
                            case 4 -> packed4 = packed;
                            case 5 -> packed5 = packed;
                            case 6 -> packed6 = packed;
                            case 7 -> packed7 = packed;
                            default -> {
                                // At most eight cells share a node; more owners are treated as missing.
                                return SculptDetachedTopology.NodeSample.of(
                                        SculptDetachedTopology.Kind.MISSING);
                            }
                        }
                        ownerCount++;
                    }
                }
            }
            // A solid frontier node pins the node as unedited solid, so anything connected to it
            // stays supported.
            if (frontierInside) {
                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.UNEDITED_SOLID);
            }
            // No owner and no solid frontier means the node lies only in empty or air cells.
            if (ownerCount == 0) {
                return SculptDetachedTopology.NodeSample.of(SculptDetachedTopology.Kind.EMPTY);
            }
            return SculptDetachedTopology.NodeSample.activePacked(
                    density, ownerCount, packed0, packed1, packed2, packed3,
                    packed4, packed5, packed6, packed7);
        }
    }

    /**
     * Fine coordinates of removed nodes, three ints per node, with bounds padded by one node on
     * each side.
     */
    private static final class ChangedNodes {
        final int[] xyz;
        final int count;
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;

        ChangedNodes(int[] xyz, int count, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.xyz = xyz;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        SculptDetachedTopology.Bounds bounds() {
            return new SculptDetachedTopology.Bounds(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Marks each removed node and its 26 neighbours inside the bounds, then lists marked nodes
         * in z, y, x order, so duplicate or overlapping nodes give one seed each.
         */
        List<SculptDetachedTopology.Seed> seeds(SculptDetachedTopology.Bounds bounds) {
            int sx = bounds.maxX() - bounds.minX() + 1;
            int sy = bounds.maxY() - bounds.minY() + 1;
            int sz = bounds.maxZ() - bounds.minZ() + 1;
            boolean[] marked = new boolean[sx * sy * sz];
            for (int i = 0; i < count; i++) {
                int cx = xyz[i * 3];
                int cy = xyz[i * 3 + 1];
                int cz = xyz[i * 3 + 2];
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int x = cx + dx;
                            int y = cy + dy;
                            int z = cz + dz;
                            if (x < bounds.minX() || x > bounds.maxX()
                                    || y < bounds.minY() || y > bounds.maxY()
                                    || z < bounds.minZ() || z > bounds.maxZ()) {
                                continue;
                            }
                            marked[((z - bounds.minZ()) * sy + (y - bounds.minY())) * sx + x - bounds.minX()] = true;
                        }
                    }
                }
            }
            List<SculptDetachedTopology.Seed> seeds = new ArrayList<>();
            for (int index = 0; index < marked.length; index++) {
                if (!marked[index]) {
                    continue;
                }
                int x = index % sx;
                int yz = index / sx;
                int y = yz % sy;
                int z = yz / sy;
                seeds.add(new SculptDetachedTopology.Seed(bounds.minX() + x, bounds.minY() + y, bounds.minZ() + z));
            }
            return seeds;
        }
    }

    /**
     * One planned debris entity: its topology, payload draft, per-carrier flags indexed by carrier
     * id, harvest credits and one fence per patch in patch order.
     */
    private record PlannedComponent(
            SculptDetachedTopology.Component topology,
            PayloadDraft payload,
            boolean[] fullyExtracted,
            boolean[] transferRemainder,
            List<SculptDebrisEntity.HarvestCredit> harvestCredits,
            List<SculptDebrisEntity.ActivationFence> activationFences
    ) {
        /**
         * Arrays and lists are copied so later changes by the planner cannot alter a plan already
         * admitted.
         */
        PlannedComponent {
            fullyExtracted = fullyExtracted.clone();
            transferRemainder = transferRemainder.clone();
            harvestCredits = List.copyOf(harvestCredits);
            activationFences = List.copyOf(activationFences);
        }

        /**
         * Out-of-range ids read as no transfer instead of throwing.
         */
        boolean transferRemainder(int carrierId) {
            return carrierId >= 0 && carrierId < transferRemainder.length && transferRemainder[carrierId];
        }

        /**
         * The spawn chunk is the chunk containing the payload centre; budgets and the participant
         * all use this same chunk.
         */
        ChunkPos spawnChunk() {
            return new ChunkPos(BlockPos.containing(payload.centerX(), payload.centerY(), payload.centerZ()));
        }

        PlannedComponent withFinalOwnership(
                boolean[] finalFullyExtracted,
                boolean[] finalTransferRemainder,
                List<SculptDebrisEntity.HarvestCredit> finalCredits,
                List<SculptDebrisEntity.ActivationFence> sealedFences
        ) {
            return new PlannedComponent(
                    topology,
                    payload,
                    finalFullyExtracted,
                    finalTransferRemainder,
                    finalCredits,
                    sealedFences);
        }
    }

    /**
     * Payload data built from captured density before any terrain changes; create turns it into a
     * real payload with the transaction's exact mass.
     */
    private static final class PayloadDraft {
        final int originX;
        final int originY;
        final int originZ;
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        final byte[] density;
        final List<BlockState> palette;
        final byte[] materials;
        final SculptDetachedSurfaceProvenance surfaceProvenance;
        final boolean partitionedMaterial;
        final int surfaceQuadCount;
        final double centerX;
        final double centerY;
        final double centerZ;

        private PayloadDraft(
                int originX,
                int originY,
                int originZ,
                int sizeX,
                int sizeY,
                int sizeZ,
                byte[] density,
                List<BlockState> palette,
                byte[] materials,
                SculptDetachedSurfaceProvenance surfaceProvenance,
                boolean partitionedMaterial,
                int surfaceQuadCount,
                double centerX,
                double centerY,
                double centerZ
        ) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.density = density;
            this.palette = palette;
            this.materials = materials;
            this.surfaceProvenance = surfaceProvenance;
            this.partitionedMaterial = partitionedMaterial;
            this.surfaceQuadCount = surfaceQuadCount;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
        }

        static PayloadDraft from(ServerLevel level, SculptDetachedTopology.Component component, Capture capture) {
            return from(level, component, capture, null);
        }

        /**
         * With a required material, the payload covers that material only and skips the sub-ISO
         * fringe copy; without one, all patched carriers must share one canonical material.
         */
        static PayloadDraft from(ServerLevel level, SculptDetachedTopology.Component component, Capture capture, BlockState requiredMaterial) {
            final boolean partitionedMaterial = requiredMaterial != null;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (int i = 0; i < component.nodeCount(); i++) {
                minX = Math.min(minX, component.x(i));
                minY = Math.min(minY, component.y(i));
                minZ = Math.min(minZ, component.z(i));
                maxX = Math.max(maxX, component.x(i));
                maxY = Math.max(maxY, component.y(i));
                maxZ = Math.max(maxZ, component.z(i));
            }
            // Origin rounds min - 1 down to the carrier lattice; e.g. a node at 13 gives
            // floorDiv(12, 8) * 8 = 8.
            int originX = Math.floorDiv(minX - 1, 8) * 8;
            int originY = Math.floorDiv(minY - 1, 8) * 8;
            int originZ = Math.floorDiv(minZ - 1, 8) * 8;
            // Align both ends to the carrier lattice with one node of margin, e.g. 13..13 becomes 8..16.
            int endX = ceilToLattice(maxX + 1);
            int endY = ceilToLattice(maxY + 1);
            int endZ = ceilToLattice(maxZ + 1);
            // Inclusive size; e.g. 8..16 gives 9 nodes, one block.
            int sizeX = endX - originX + 1;
            int sizeY = endY - originY + 1;
            int sizeZ = endZ - originZ + 1;
            long densityCount = (long) sizeX * sizeY * sizeZ;
            // At most 65 nodes per axis, eight blocks, and at most 32768 nodes overall; smaller
            // than 2 on any axis cannot hold a surface.
            if (sizeX < 2 || sizeY < 2 || sizeZ < 2
                    || sizeX > 65
                    || sizeY > 65
                    || sizeZ > 65
                    || densityCount > 32_768L) {
                return null;
            }
            byte[] density = new byte[(int) densityCount];
            boolean[] componentNodes = new boolean[density.length];
            boolean[] fringe = new boolean[density.length];
            // Copies each node's density and marks its 26 neighbours as fringe for the sub-ISO
            // copy below.
            for (int i = 0; i < component.nodeCount(); i++) {
                int lx = component.x(i) - originX;
                int ly = component.y(i) - originY;
                int lz = component.z(i) - originZ;
                int index = (lz * sizeY + ly) * sizeX + lx;
                int value = component.density(i);
                density[index] = (byte) value;
                componentNodes[index] = true;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if ((dx | dy | dz) == 0) {
                                continue;
                            }
                            int nx = lx + dx;
                            int ny = ly + dy;
                            int nz = lz + dz;
                            if (nx < 0 || ny < 0 || nz < 0 || nx >= sizeX || ny >= sizeY || nz >= sizeZ) {
                                continue;
                            }
                            fringe[(nz * sizeY + ny) * sizeX + nx] = true;
                        }
                    }
                }
            }
            // Outside material partitions, copy captured sub-ISO density of neighbouring nodes into the fringe;
            // visible neighbouring material stays terrain.
            for (int index = 0; !partitionedMaterial && index < fringe.length; index++) {
                if (!fringe[index] || componentNodes[index]) {
                    continue;
                }
                int lx = index % sizeX;
                int yz = index / sizeX;
                int ly = yz % sizeY;
                int lz = yz / sizeY;
                int gx = originX + lx;
                int gy = originY + ly;
                int gz = originZ + lz;
                // Fringe nodes outside the capture bounds have no sample and keep zero.
                if (gx < capture.bounds.minX() || gx > capture.bounds.maxX()
                        || gy < capture.bounds.minY() || gy > capture.bounds.maxY()
                        || gz < capture.bounds.minZ() || gz > capture.bounds.maxZ()) {
                    continue;
                }
                SculptDetachedTopology.NodeSample sample = capture.sample(gx, gy, gz);
                // Only captured active density above 0 and below ISO is copied; solid density next
                // to the component stays in the terrain.
                if (sample.kind() == SculptDetachedTopology.Kind.ACTIVE
                        && sample.density() > 0
                        && sample.density() < 128) {
                    density[index] = (byte) sample.density();
                }
            }
            // Counts surface quads up to a cap of 16384; no quads or more than the cap rejects the
            // draft.
            int surfaceQuadCount = SculptDetachedVolumePayload.countSurfaceQuads(
                    sizeX,
                    sizeY,
                    sizeZ,
                    density,
                    16_384);
            if (surfaceQuadCount <= 0 || surfaceQuadCount > 16_384) {
                return null;
            }
            BlockState uniformMaterial = partitionedMaterial
                    ? canonicalMaterialState(requiredMaterial)
                    : null;
            if (partitionedMaterial && (uniformMaterial == null || uniformMaterial.isAir())) {
                return null;
            }
            for (SculptDetachedTopology.CarrierPatch patch : component.patches()) {
                Carrier carrier = capture.carrier(patch.carrierId());
                if (carrier == null) {
                    return null;
                }
                BlockState canonical = canonicalMaterialState(carrier.material);
                if (canonical == null || canonical.isAir()) {
                    return null;
                }
                if (uniformMaterial == null) {
                    uniformMaterial = canonical;
                } else if (partitionedMaterial ? !uniformMaterial.equals(canonical) : uniformMaterial != canonical) {
                    return null;
                }
            }
            if (uniformMaterial == null || uniformMaterial.isAir()) {
                return null;
            }
            // Blocks per axis cover size - 1 node spans; e.g. 9 nodes give 1 block and 17 nodes
            // give 2.
            int blocksX = Math.max(1, (sizeX - 1 + 7) / 8);
            int blocksY = Math.max(1, (sizeY - 1 + 7) / 8);
            int blocksZ = Math.max(1, (sizeZ - 1 + 7) / 8);
            byte[] materials = new byte[blocksX * blocksY * blocksZ];
            int originBlockX = Math.floorDiv(originX, 8);
            int originBlockY = Math.floorDiv(originY, 8);
            int originBlockZ = Math.floorDiv(originZ, 8);
            // Surface provenance is sampled from the live world over these blocks; failure rejects
            // the draft.
            SurfaceProvenanceDraft surface = buildSurfaceProvenance(
                    level,
                    originBlockX,
                    originBlockY,
                    originBlockZ,
                    blocksX,
                    blocksY,
                    blocksZ,
                    uniformMaterial,
                    partitionedMaterial);
            if (surface == null) {
                return null;
            }
            int[] occupied = SculptDetachedVolumePayload.occupiedBounds(density, sizeX, sizeY, sizeZ);
            // Centre in block units: origin / 8 plus the midpoint of the occupied node range / 8;
            // e.g. origin 8 and occupied 2..6 give 1 + 8 / 16 = 1.5.
            double cx = originX / 8.0
                    + (occupied[0] + occupied[3]) / 16.0;
            double cy = originY / 8.0
                    + (occupied[1] + occupied[4]) / 16.0;
            double cz = originZ / 8.0
                    + (occupied[2] + occupied[5]) / 16.0;
            return new PayloadDraft(originX, originY, originZ, sizeX, sizeY, sizeZ, density, surface.palette(),
                    materials, surface.provenance(), partitionedMaterial, surfaceQuadCount, cx, cy, cz);
        }

        SculptDetachedVolumePayload create(long revision, int exactMass) {
            // Returns null when the payload factory yields nothing; spawnReplacement then rejects
            // the spawn.
            return SculptDetachedVolumePayload.create(
                    revision,
                    originX,
                    originY,
                    originZ,
                    sizeX,
                    sizeY,
                    sizeZ,
                    density,
                    palette,
                    materials,
                    exactMass,
                    surfaceProvenance).orElse(null);
        }

        boolean matchesSurfaceProvenance(ServerLevel level) {
            // Rebuilds provenance over the recorded base block sizes with the palette's first
            // entry as the material and requires both provenance and palette to be equal.
            SurfaceProvenanceDraft current = buildSurfaceProvenance(
                    level,
                    Math.floorDiv(originX, 8),
                    Math.floorDiv(originY, 8),
                    Math.floorDiv(originZ, 8),
                    surfaceProvenance.baseSizeX(),
                    surfaceProvenance.baseSizeY(),
                    surfaceProvenance.baseSizeZ(),
                    palette.getFirst(),
                    partitionedMaterial);
            return current != null
                    && current.provenance().equals(surfaceProvenance)
                    && current.palette().equals(palette);
        }

        double centerX() {
            return centerX;
        }

        double centerY() {
            return centerY;
        }

        double centerZ() {
            return centerZ;
        }

        int surfaceQuadCount() {
            return surfaceQuadCount;
        }

        private static int ceilToLattice(int fine) {
            // Rounds up to a multiple of 8; e.g. 14 gives 16, 16 stays 16 and -3 gives 0.
            return -Math.floorDiv(-fine, 8) * 8;
        }
    }

    private record SurfaceProvenanceDraft(
            SculptDetachedSurfaceProvenance provenance,
            List<BlockState> palette
    ) {
        SurfaceProvenanceDraft {
            palette = palette == null ? List.of() : List.copyOf(palette);
        }
    }

    private static SurfaceProvenanceDraft buildSurfaceProvenance(
            ServerLevel level,
            int originBlockX,
            int originBlockY,
            int originBlockZ,
            int blocksX,
            int blocksY,
            int blocksZ,
            BlockState uniformMaterial,
            boolean partitionedMaterial
    ) {
        if (level == null) {
            return null;
        }
        // Five blocks of padding on every side; the padded region must stay inside the build
        // height.
        int pad = 5;
        int minX = originBlockX - pad;
        int minY = originBlockY - pad;
        int minZ = originBlockZ - pad;
        int maxX = originBlockX + blocksX + pad - 1;
        int maxY = originBlockY + blocksY + pad - 1;
        int maxZ = originBlockZ + blocksZ + pad - 1;
        if (minY < level.getMinBuildHeight() || maxY >= level.getMaxBuildHeight()) {
            return null;
        }
        // Every chunk under the padded region must be loaded.
        for (int chunkX = Math.floorDiv(minX, 16); chunkX <= Math.floorDiv(maxX, 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ, 16); chunkZ <= Math.floorDiv(maxZ, 16); chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return null;
                }
            }
        }
        // One cell source reuses these mutable positions and display holders for every sampled
        // cell, so sampling is not reentrant.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos aboveProbe = new BlockPos.MutableBlockPos();
        ProvenanceDisplayState display = new ProvenanceDisplayState();
        ProvenanceDisplayState aboveDisplay = new ProvenanceDisplayState();
        SculptDetachedSurfaceProvenance.CellSource source = (x, y, z, result) -> {
            probe.set(originBlockX + x, originBlockY + y, originBlockZ + z);
            sampleSurfaceProvenanceCell(
                    level, probe, aboveProbe, display, aboveDisplay, uniformMaterial, partitionedMaterial, result);
        };
        // A partition builds single-material provenance; otherwise the indexed build allows up to
        // 32 palette entries.
        if (partitionedMaterial) {
            SculptDetachedSurfaceProvenance provenance = SculptDetachedSurfaceProvenance.build(
                    blocksX, blocksY, blocksZ, uniformMaterial, source).orElse(null);
            return provenance == null ? null : new SurfaceProvenanceDraft(provenance, List.of(uniformMaterial));
        }
        SculptDetachedSurfaceProvenance.IndexedBuild indexed =
                SculptDetachedSurfaceProvenance.buildIndexed(blocksX, blocksY, blocksZ, uniformMaterial, 32, source)
                        .orElse(null);
        return indexed == null ? null : new SurfaceProvenanceDraft(indexed.provenance(), indexed.palette());
    }

    private static void sampleSurfaceProvenanceCell(
            ServerLevel level,
            BlockPos.MutableBlockPos pos,
            BlockPos.MutableBlockPos abovePos,
            ProvenanceDisplayState display,
            ProvenanceDisplayState aboveDisplay,
            BlockState expectedMaterial,
            boolean partitionedMaterial,
            SculptDetachedSurfaceProvenance.CellSample result
    ) {
        resolveProvenanceDisplayState(level, pos, display);
        // An unresolvable display state or a snow overlay rejects the whole provenance.
        if (!display.valid || display.snowOverlay) {
            result.reject();
            return;
        }
        BlockState state = display.effectiveState;
        if (state == null) {
            result.reject();
            return;
        }
        // Air, fluids and blocks that are not smoothable are ignored rather than rejected.
        if (state.isAir() || !SmoothTerrainConfigManager.isSmoothable(state) || !state.getFluidState().isEmpty()) {
            // Air, fluids and non-smoothable blocks do not contribute.
            result.ignored();
            return;
        }
        BlockState canonical = canonicalMaterialState(state);
        if (canonical == null || canonical.isAir()) {
            result.reject();
            return;
        }
        // Inside a partition, other materials are ignored so only the partition's material
        // contributes.
        if (partitionedMaterial && !canonical.equals(expectedMaterial)) {
            result.ignored();
            return;
        }

        abovePos.set(pos.getX(), pos.getY() + 1, pos.getZ());
        BlockState above;
        if (abovePos.getY() >= level.getMaxBuildHeight()) {
            // Above the build height counts as air.
            above = Blocks.AIR.defaultBlockState();
        } else {
            // The block above must resolve too; an invalid one rejects the provenance.
            resolveProvenanceDisplayState(level, abovePos, aboveDisplay);
            if (!aboveDisplay.valid || aboveDisplay.effectiveState == null) {
                result.reject();
                return;
            }
            above = aboveDisplay.effectiveState;
        }
        BlockState canonicalAbove = canonicalMaterialState(above);
        if (!provenanceCanonicalAboveIsConclusive(partitionedMaterial, canonicalAbove)) {
            result.reject();
            return;
        }
        // Outside a partition, dirt covered by grass above is ignored.
        if (!partitionedMaterial
                && SculptDetachedSurfaceProvenance.isCoveredPlainDirtByGrass(canonical, canonicalAbove)) {
            result.ignored();
            return;
        }

        // Open toward the sky when the block above is air, a non-occluding non-fluid, or, inside a
        // partition, a different material.
        boolean openTowardSky = above.isAir()
                || above.getFluidState().isEmpty() && !above.canOcclude()
                // In a material partition, a different material above counts as open.
                || partitionedMaterial && !canonicalAbove.equals(expectedMaterial);
        result.contributor(canonical, openTowardSky);
    }

    /** The canonical state above a cell must be known. */
    static boolean provenanceCanonicalAboveIsConclusive(boolean partitionedMaterial, Object canonicalAbove) {
        return canonicalAbove != null;
    }

    /**
     * Plain blocks display themselves; sculpted carriers display their original state, and a
     * carrier without a matching block entity or original state is invalid.
     */
    private static void resolveProvenanceDisplayState(
            ServerLevel level,
            BlockPos.MutableBlockPos pos,
            ProvenanceDisplayState out
    ) {
        BlockState live = level.getBlockState(pos);
        out.valid = true;
        out.effectiveState = live;
        out.snowOverlay = SurfaceExcavationTargets.isNonStructuralSnow(live);
        if (live.getBlock() instanceof SculptedBlock) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof SculptedBlockEntity sculpted)
                    || sculpted.getOriginalState() == null) {
                out.valid = false;
                out.effectiveState = null;
                return;
            }
            out.effectiveState = sculpted.getOriginalState();
            out.snowOverlay = SurfaceExcavationTargets.isNonStructuralSnow(out.effectiveState);
        } else if (live.getBlock() instanceof ShovelSculptedBlock) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof ShovelSculptedBlockEntity shovel)
                    || shovel.getOriginalState() == null) {
                out.valid = false;
                out.effectiveState = null;
                return;
            }
            out.effectiveState = shovel.getOriginalState();
            out.snowOverlay = shovel.isSnowOverlay()
                    || SurfaceExcavationTargets.isNonStructuralSnow(out.effectiveState);
        }
    }

    /**
     * Null and air are returned unchanged; otherwise the block's default state, or null if that
     * lookup throws.
     */
    private static BlockState canonicalMaterialState(BlockState state) {
        if (state == null || state.isAir()) {
            return state;
        }
        try {
            return state.getBlock().defaultBlockState();
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Reusable holder for one resolved display state; valid false means the state could not be
     * resolved.
     */
    private static final class ProvenanceDisplayState {
        BlockState effectiveState;
        boolean snowOverlay;
        boolean valid;
    }
}
