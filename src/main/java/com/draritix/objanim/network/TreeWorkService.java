/*
 * Server-side tree-work service: callers find a target as a TargetToken (raycast, queryNearest),
 * re-check it (inspect), then chop it (work and the packet wrappers) or pick up a portable piece
 * (collectPortable). Every token is re-resolved against the live world by resolve, which rejects
 * it as stale once the target's revision or index generation has moved. A LevelRuntime per level,
 * reached through RUNTIMES, holds per-tick call permits and work budgets, claims that keep
 * non-player workers off each other's targets, and cursors that let an over-budget search answer
 * DEFERRED and resume on the next call. Level and chunk unload events drop that state.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.api.TreeWorkApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlock;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.StumpCollisionMesh;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.draritix.objanim.common.tree.TreeDiagnosticTrace;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

/** Durable server-work boundary; public callers receive only explicit detached copies. */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class TreeWorkService {
    /**
     * Cap on calls claimPermit admits in one level per game tick. Pending reservations count
     * against it, so callers holding a reservation keep their place ahead of fresh callers.
     */
    private static final int MAX_CALLS_PER_LEVEL_TICK = 64;
    /**
     * Upper bound for queryNearest's requested maximum, and the starting capacity of each pending
     * query's candidate window list.
     */
    private static final int MAX_CANDIDATES = 64;
    /**
     * Per-level, per-tick work ledgers held in LevelRuntime. The counters reset on the first
     * claimPermit of a new game tick. A search that would exceed one of them stops and reports
     * itself incomplete, and the caller gets DEFERRED.
     */
    private static final int MAX_HANDLE_VISITS_PER_LEVEL_TICK = 8192;
    private static final int MAX_CANDIDATE_PROBES_PER_LEVEL_TICK = 256;
    private static final int MAX_COMPONENT_TRIANGLES_PER_LEVEL_TICK = 4096;
    private static final int MAX_BVH_RAYS_PER_LEVEL_TICK = 512;
    /**
     * Mapping tags mixed into component and branch cursor keys. They keep the same component id
     * searched through different mesh mappings (authored mesh, felled section, stump mesh,
     * portable surface) from sharing stored progress.
     */
    private static final int COMPONENT_MAP_AUTHORED = 0;
    private static final int COMPONENT_MAP_FELLED = 1;
    private static final int COMPONENT_MAP_STUMP = 2;
    private static final int COMPONENT_MAP_PORTABLE = 3;
    /**
     * Shared cap for stored claims, for queued permit leases (waiters plus reservations), and for
     * each cursor map in LevelRuntime.
     */
    private static final int MAX_CLAIMS_PER_LEVEL = 4096;
    /**
     * Most entries one pruning or promotion pass inspects. It also sizes the scratch arrays that
     * LevelRuntime.prune uses to re-insert live claims.
     */
    private static final int MAX_CLAIM_PRUNE = 64;
    /**
     * Lease length in ticks for claims, permit waiters and reservations, and pending query and ray
     * cursors. Each use pushes the expiry to the current tick plus this value.
     */
    private static final long CLAIM_TTL_TICKS = 100L;
    /**
     * Largest reach validReach accepts. Reach is used as the ray length after the direction has
     * been normalized.
     */
    private static final double MAX_REACH = 16.0;
    /**
     * Squared distance, 1.5 blocks, within which a work call's ray origin must lie from the
     * worker's eye position.
     */
    private static final double ORIGIN_TOLERANCE_SQR = 2.25;
    /**
     * Caller id for raycast, which has no worker, and the entity UUID put into block-based tokens.
     * resolve refuses it as the UUID of a felled or portable token.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    /**
     * Identity sentinels. Search methods return these exact instances when a budget ran out
     * midway, and callers test them with == so that an interrupted search answers DEFERRED instead
     * of being read as a miss.
     */
    private static final PreferredHit INCOMPLETE_PREFERRED = new PreferredHit(-1, null, false);
    private static final Probe INCOMPLETE_PROBE = new Probe(null, false, Double.POSITIVE_INFINITY, false);
    /**
     * Profile of the fake player used in permission checks for non-player workers.
     * nameUUIDFromBytes gives the same UUID for the same bytes on every run.
     */
    private static final GameProfile AUTOMATION_PROFILE =
            new GameProfile(UUID.nameUUIDFromBytes("objanim:tree_worker".getBytes(
                    StandardCharsets.UTF_8)), "[OBJTreeWorker]");

    /**
     * One LevelRuntime per loaded ServerLevel, keyed by object identity. Access goes through
     * runtime() while holding a lock on the map, and onLevelUnload removes the entry.
     */
    private static final IdentityHashMap<ServerLevel, LevelRuntime> RUNTIMES = new IdentityHashMap<>();

    private TreeWorkService() {
    }

    /**
     * Casts one ray from an origin along a direction for at most reach blocks, reports the first
     * tree surface hit, and turns it into a token when the hit's owner has a token form. The work
     * is charged to the level budgets and resumes through a per-caller ray cursor. Repeating the
     * exact same ray after DEFERRED therefore continues the scan instead of starting over.
     */
    public static TreeWorkApi.TargetResult raycast(ServerLevel level,
                                                   double originX,
                                                   double originY,
                                                   double originZ,
                                                   double directionX,
                                                   double directionY,
                                                   double directionZ,
                                                   double reach) {
        Vec3 origin = finitePoint(originX, originY, originZ);
        Vec3 direction = finiteDirection(directionX, directionY, directionZ);
        // Invalid input is rejected before any permit is taken. finiteDirection also returns null
        // for a near-zero direction.
        if (!serverThread(level) || origin == null || direction == null || !validReach(reach)) {
            return target(TreeWorkApi.INVALID, null, null);
        }
        // Every raycast uses the ZERO_UUID caller identity. Once one raycast has been admitted in
        // a tick, claimPermit's per-tick caller set turns any later raycast in that tick into
        // DEFERRED.
        if (!claimCall(level, ZERO_UUID)) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        LevelRuntime budget = runtime(level);
        // The end point is the origin plus the unit direction scaled by reach. A null caller keys
        // the pending ray cursor under ZERO_UUID.
        ObjCollisionSpatialIndex.TreeToolRayQuery query = toolRayQuery(
                level, null, origin, origin.add(direction.scale(reach)), budget);
        if (!query.complete()) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        ObjCollisionSpatialIndex.TreeToolRayHit hit = query.hit();
        if (hit == null || hit.hit() == null) {
            return target(TreeWorkApi.MISS, null, null);
        }
        // The hit position is returned even when the hit owner yields no token, so UNSUPPORTED
        // still tells where the ray stopped.
        TreeWorkApi.TargetToken token = tokenForToolHit(level, hit);
        return token == null ? target(TreeWorkApi.UNSUPPORTED, null, hit.hit().position())
                : target(TreeWorkApi.FOUND, token, hit.hit().position());
    }

    public static TreeWorkApi.TargetResult queryNearest(ServerLevel level,
                                                        LivingEntity worker,
                                                        double fromX,
                                                        double fromY,
                                                        double fromZ,
                                                        double minX,
                                                        double minY,
                                                        double minZ,
                                                        double maxX,
                                                        double maxY,
                                                        double maxZ,
                                                        int requestedMaximum) {
        // Delegates with a blank species key, which the full overload treats as no species filter.
        return queryNearest(level, worker, fromX, fromY, fromZ,
                minX, minY, minZ, maxX, maxY, maxZ, requestedMaximum, "");
    }

    /**
     * Finds the best workable target inside an axis-aligned box for a worker. Candidates rank by
     * kind priority, then squared distance to the visible surface, then a stable token string. A
     * per-worker PendingSpatialQuery keeps the index scan cursor, the sorted candidate window, the
     * next candidate to probe and the best so far, so each call spends level budget until it
     * finishes or answers DEFERRED. Callers repeat the same call until they get a final status. A
     * non-player winner is claimed for that worker.
     */
    public static TreeWorkApi.TargetResult queryNearest(ServerLevel level,
                                                        LivingEntity worker,
                                                        double fromX,
                                                        double fromY,
                                                        double fromZ,
                                                        double minX,
                                                        double minY,
                                                        double minZ,
                                                        double maxX,
                                                        double maxY,
                                                        double maxZ,
                                                        int requestedMaximum,
                                                        @Nullable String requiredSpeciesKey) {
        Vec3 from = finitePoint(fromX, fromY, fromZ);
        // Species names pass through canonicalSpecies, which maps anything outside its fixed list
        // to empty. The check below then turns such a filter into an immediate MISS without taking
        // a permit.
        boolean speciesFiltered = requiredSpeciesKey != null && !requiredSpeciesKey.isBlank();
        String requiredSpecies = speciesFiltered
                ? canonicalSpecies(requiredSpeciesKey) : "";
        if (!validWorker(level, worker) || from == null
                || !finite(minX, minY, minZ, maxX, maxY, maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ || requestedMaximum <= 0) {
            return target(TreeWorkApi.INVALID, null, null);
        }
        if (speciesFiltered && requiredSpecies.isEmpty()) {
            return target(TreeWorkApi.MISS, null, null);
        }
        if (!claimCall(level, worker.getUUID())) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // Clamps the request into 1..64. For example, a request of 500 becomes 64.
        int maximum = Math.max(1, Math.min(MAX_CANDIDATES, requestedMaximum));
        AABB area = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        LevelRuntime runtime = runtime(level);
        int handleBudget = runtime.remainingHandleVisits();
        if (handleBudget <= 0) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        QuerySignature signature = new QuerySignature(minX, minY, minZ,
                maxX, maxY, maxZ, requiredSpecies);
        // The signature covers the box and the species but not the start point. A continued query
        // therefore keeps the from point of the call that created it, while changing the box or
        // species discards the old cursor.
        PendingSpatialQuery pending = runtime.pendingQuery(
                worker.getUUID(), signature, from, level.getGameTime());
        Vec3 queryFrom = pending.from;
        ArrayList<ObjCollisionSpatialIndex.TreeWorkCandidate> candidates = pending.candidates;
        // Any mutation of the tree-work index since this query adopted its revision invalidates
        // the candidate window. The query resets to the new revision and defers.
        long currentIndexRevision = ObjCollisionSpatialIndex.treeWorkMutationRevision(level);
        if (!pending.acceptIndexRevision(currentIndexRevision)) {
            runtime.restartQuery(worker.getUUID(), pending,
                    currentIndexRevision, level.getGameTime());
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // Window-building phase. The index scan fills candidates in slices bounded by the
        // remaining handle visits, and stores a continuation cursor after each partial slice.
        if (!pending.windowReady) {
            ObjCollisionSpatialIndex.TreeWorkCandidateQuery candidateQuery =
                    ObjCollisionSpatialIndex.queryTreeWorkCandidateWindow(
                            level, area, queryFrom, maximum,
                            pending.cursor, handleBudget, candidates);
            // Handle visits are charged after the scan reports them. A charge that does not fit
            // defers without storing the scan's continuation, so that slice runs again next time.
            if (!runtime.chargeHandleVisits(candidateQuery.handleVisits())) {
                return target(TreeWorkApi.DEFERRED, null, null);
            }
            // When the index reports that its scan restarted, the query drops its partial window
            // and starts again at the current revision.
            if (candidateQuery.restarted()) {
                runtime.restartQuery(worker.getUUID(), pending,
                        currentIndexRevision, level.getGameTime());
                return target(TreeWorkApi.DEFERRED, null, null);
            }
            // continueQuery keeps the partly filled candidate list and marks the window as not
            // ready. The next call continues the scan from the stored cursor.
            if (!candidateQuery.complete()) {
                runtime.continueQuery(worker.getUUID(), pending,
                        candidateQuery.continuation(), level.getGameTime());
                return target(TreeWorkApi.DEFERRED, null, null);
            }
            // Probe the nearest candidates first.
            candidates.sort(Comparator
                    .comparingDouble((ObjCollisionSpatialIndex.TreeWorkCandidate candidate) ->
                            pointAabbDistanceSqr(queryFrom, candidate.instance().worldBounds))
                    .thenComparingDouble(candidate -> candidate.instance().worldBounds.minX)
                    .thenComparingDouble(candidate -> candidate.instance().worldBounds.minY)
                    .thenComparingDouble(candidate -> candidate.instance().worldBounds.minZ));
            // Marks the sorted window ready. It also records whether the scan stopped at the
            // candidate cap, together with the cursor the next window starts from.
            pending.beginProbeWindow(candidateQuery.truncated(),
                    candidateQuery.nextCursor(), currentIndexRevision);
        }
        // best carries over from earlier calls and earlier windows. beginQueryProbe fences
        // component and branch cursors to this index revision, so they cannot mix with cursors
        // from an earlier revision.
        Candidate best = pending.best;
        boolean incompleteProbe = false;
        boolean probeBudgetExhausted = false;
        runtime.beginQueryProbe(pending.indexRevision);
        // Probing resumes at the first candidate not yet completed. A candidate interrupted by
        // budget is retried here with its component cursors intact.
        for (int candidateIndex = pending.nextCandidateIndex;
                candidateIndex < candidates.size(); candidateIndex++) {
            // One probe credit is spent per candidate visited, including candidates skipped below.
            // A window of 64 candidates can therefore take several ticks when other callers share
            // the 256-credit budget.
            if (!runtime.chargeCandidateProbe()) {
                probeBudgetExhausted = true;
                break;
            }
            ObjCollisionSpatialIndex.TreeWorkCandidate candidate = candidates.get(candidateIndex);
            TreeWorkApi.TargetToken token = tokenForCandidate(level, candidate);
            // Players never hold claims. For other workers, a target claimed by a different worker
            // whose claim has not expired is skipped.
            if (token == null || usesClaims(worker)
                    && runtime.claimedByOther(token, worker.getUUID(), level.getGameTime())) {
                pending.completeCandidate(candidateIndex);
                continue;
            }
            Resolved live = resolve(level, token);
            // The species filter needs the live target. A candidate that does not resolve fails
            // the filter and is skipped.
            if (!requiredSpecies.isEmpty() && (live == null
                    || !requiredSpecies.equals(speciesForResolved(live)))) {
                pending.completeCandidate(candidateIndex);
                continue;
            }
            // Skip candidates that are not ready yet.
            if (live != null && live.notReady()) {
                pending.completeCandidate(candidateIndex);
                continue;
            }
            // Standing trees are probed root-first. Felled trees, stumps and portable pieces are
            // probed with branches before the root.
            boolean branchFirst = candidate.kind()
                    != ObjCollisionSpatialIndex.TreeWorkKind.STANDING_TREE;
            boolean useLive = live != null && live.instance() != null;
            ObjCollisionInstance probeInstance = useLive
                    ? live.instance() : candidate.instance();
            // The pose key covers the probed instance's geometry revision and transform, and the
            // view key covers the exact start point. Both fence the candidate continuation and the
            // final check.
            long poseKey = cursorInstanceKey(probeInstance);
            long viewKey = cursorViewKey(queryFrom);
            // A resumed candidate must have the same index, token, pose and view as when its probe
            // began. Anything else means the stored component progress describes a different
            // target, so the whole query restarts.
            if (!pending.beginOrResumeCandidate(
                    candidateIndex, token, poseKey, viewKey)) {
                // Never reuse cursors across pose/ABA/topology changes.
                runtime.restartQuery(worker.getUUID(), pending,
                        currentIndexRevision, level.getGameTime());
                return target(TreeWorkApi.DEFERRED, null, null);
            }
            // A live target that resolved is probed through its current instance. Otherwise the
            // instance captured by the index is probed.
            Probe probe = live != null && !live.notReady()
                    ? probeResolved(live, queryFrom, branchFirst, runtime)
                    : probeCandidate(level, candidate, queryFrom, branchFirst, runtime);
            // Breaking without completeCandidate leaves nextCandidateIndex on this candidate, so
            // the next call resumes it.
            if (probe == INCOMPLETE_PROBE) {
                incompleteProbe = true;
                break;
            }
            if (probe != null) {
                // The Candidate keeps the pose, view and index fences next to the probe, so the
                // final check can prove the winner is unchanged.
                Candidate current = new Candidate(token, probe,
                        candidatePriority(candidate.kind()),
                        anchorChunk(candidate.owner(), probe.hit().position()),
                        poseKey, viewKey, pending.indexRevision);
                best = betterCandidate(best, current);
            }
            pending.completeCandidate(candidateIndex);
        }
        pending.best = best;
        if (probeBudgetExhausted || incompleteProbe) {
            // Continue the very same candidate set.
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // Any candidate left unfinished in the window keeps the query deferred.
        if (pending.nextCandidateIndex < candidates.size()) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // The window stopped at the candidate cap, so the next window starts at the stored rank
        // cursor. resetWindow keeps best, so the winner is compared across all windows.
        if (pending.windowTruncated) {
            runtime.nextQueryWindow(worker.getUUID(), pending,
                    pending.nextWindowCursor, level.getGameTime());
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // No candidate in any window had a visible surface, so the cursor is dropped and the
        // result is a miss.
        if (best == null) {
            runtime.clearQueryCursor(worker.getUUID());
            return target(TreeWorkApi.MISS, null, null);
        }
        // One last live-token proof; allocation remains bounded by the global winner.
        Resolved finalResolved = resolve(level, best.token());
        // A fresh resolution must still be ready and of the filtered species, and must match the
        // revision, view and pose recorded when the winner was probed. Any difference restarts the
        // query at the current index revision.
        if (finalResolved == null || finalResolved.notReady()
                || (!requiredSpecies.isEmpty()
                && !requiredSpecies.equals(speciesForResolved(finalResolved)))
                || best.indexRevision() != pending.indexRevision
                || best.viewKey() != cursorViewKey(queryFrom)
                || best.poseKey() != cursorInstanceKey(finalResolved.instance())) {
            runtime.restartQuery(worker.getUUID(), pending,
                    ObjCollisionSpatialIndex.treeWorkMutationRevision(level),
                    level.getGameTime());
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // A claim race lost at this last step clears the cursor, so the next call starts a new
        // query.
        if (usesClaims(worker) && !runtime.acquire(best.token(), worker.getUUID(),
                best.anchorChunk(), level.getGameTime())) {
            runtime.clearQueryCursor(worker.getUUID());
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        runtime.clearQueryCursor(worker.getUUID());
        return target(TreeWorkApi.FOUND, best.token(), best.probe().hit().position());
    }

    /**
     * Re-checks a token a worker already holds and returns its current visible surface point.
     * STALE means it no longer resolves, and for non-player workers it also drops their claim.
     * NOT_READY returns the same token and renews the claim without probing. Otherwise the claim
     * is taken or renewed and the token is probed within the level budget. An interrupted probe
     * answers DEFERRED with the token, and no visible surface answers NOT_READY.
     */
    public static TreeWorkApi.TargetResult inspect(ServerLevel level,
                                                   LivingEntity worker,
                                                   TreeWorkApi.TargetToken expected,
                                                   double fromX,
                                                   double fromY,
                                                   double fromZ) {
        Vec3 from = finitePoint(fromX, fromY, fromZ);
        if (!validWorker(level, worker) || expected == null || from == null) {
            return target(TreeWorkApi.INVALID, null, null);
        }
        if (!claimCall(level, worker.getUUID())) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        Resolved resolved = resolve(level, expected);
        if (resolved == null) {
            if (usesClaims(worker)) {
                runtime(level).release(expected, worker.getUUID());
            }
            return target(TreeWorkApi.STALE, null, null);
        }
        if (resolved.notReady()) {
            if (usesClaims(worker)) {
                runtime(level).heartbeat(expected, worker.getUUID(),
                        resolved.anchorChunk(), level.getGameTime());
            }
            return target(TreeWorkApi.NOT_READY, expected, null);
        }
        if (usesClaims(worker) && !runtime(level).acquire(expected, worker.getUUID(),
                resolved.anchorChunk(), level.getGameTime())) {
            return target(TreeWorkApi.DEFERRED, null, null);
        }
        // Standing trees are probed root-first and other kinds branch-first, as in queryNearest.
        Probe probe = probeResolved(resolved, from, expected.kind() != TreeWorkApi.KIND_STANDING,
                runtime(level));
        if (probe == INCOMPLETE_PROBE) {
            return target(TreeWorkApi.DEFERRED, expected, null);
        }
        return probe == null
                ? target(TreeWorkApi.NOT_READY, expected, null)
                : target(TreeWorkApi.FOUND, expected, probe.hit().position());
    }

    /**
     * Public chop entry point. For a player worker, the call runs inside a diagnostic trace action
     * that try-with-resources closes on return. Both paths charge the automation permit and
     * budgets.
     */
    public static TreeWorkApi.WorkResult work(ServerLevel level,
                                              LivingEntity worker,
                                              @Nullable ServerPlayer suppliedPermission,
                                              TreeWorkApi.TargetToken expected,
                                              double originX,
                                              double originY,
                                              double originZ,
                                              double directionX,
                                              double directionY,
                                              double directionZ,
                                              double reach,
                                              @Nullable Vec3 clientClaim,
                                              boolean enforceClientClaim) {
        if (worker instanceof ServerPlayer player) {
            try (TreeDiagnosticTrace.Action ignored =
                         TreeDiagnosticTrace.beginPlayerAction(player, "tree_work_api")) {
                return workInternal(level, worker, suppliedPermission, expected,
                        originX, originY, originZ, directionX, directionY, directionZ,
                        reach, clientClaim, enforceClientClaim, true);
            }
        }
        return workInternal(level, worker, suppliedPermission, expected,
                originX, originY, originZ, directionX, directionY, directionZ,
                reach, clientClaim, enforceClientClaim, true);
    }

    /**
     * Shared chop path for the public API and the client packet wrappers. It validates input,
     * matches the held tool to the target kind, resolves the token, claims it for non-player
     * workers, picks the player used for permission checks, and dispatches on the token kind.
     * Packet callers pass consumeAutomationBudget false, so they skip the permit and search
     * without budget. A terminal status from the kind handler releases the worker's claim.
     */
    private static TreeWorkApi.WorkResult workInternal(ServerLevel level,
                                                       LivingEntity worker,
                                                       @Nullable ServerPlayer suppliedPermission,
                                                       TreeWorkApi.TargetToken expected,
                                                       double originX,
                                                       double originY,
                                                       double originZ,
                                                       double directionX,
                                                       double directionY,
                                                       double directionZ,
                                                       double reach,
                                                       @Nullable Vec3 clientClaim,
                                                       boolean enforceClientClaim,
                                                       boolean consumeAutomationBudget) {
        Vec3 origin = finitePoint(originX, originY, originZ);
        Vec3 direction = finiteDirection(directionX, directionY, directionZ);
        if (!validWorker(level, worker) || expected == null || origin == null || direction == null
                || !validReach(reach)) {
            return result(TreeWorkApi.INVALID, expected, null, null, 0, false);
        }
        // The ray must start at the worker's own eyes, within 1.5 blocks. A mismatch changes
        // nothing and reports no progress or charge.
        if (origin.distanceToSqr(worker.getEyePosition()) > ORIGIN_TOLERANCE_SQR) {
            // Nothing has mutated; keep the caller retry/cost metadata explicit.
            return result(TreeWorkApi.INVALID, expected, null, null, 0, false);
        }
        if (consumeAutomationBudget && !claimCall(level, worker.getUUID())) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        // Stump targets accept an axe or a shovel, and every other kind needs an axe. An empty
        // hand fails either way.
        ItemStack tool = worker.getMainHandItem();
        boolean stumpTool = expected.kind() == TreeWorkApi.KIND_STUMP
                && tool != null && (tool.is(ItemTags.AXES) || CutStumpBlock.isShovel(tool));
        if (tool == null || tool.isEmpty()
                || (expected.kind() == TreeWorkApi.KIND_STUMP && !stumpTool)
                || (expected.kind() != TreeWorkApi.KIND_STUMP
                && !tool.is(ItemTags.AXES))) {
            releaseClaim(level, worker, expected);
            return result(TreeWorkApi.NO_TOOL, expected, null, null, 0, false);
        }
        // A target that no longer resolves drops a non-player worker's claim on it. The STALE
        // result carries no token.
        Resolved resolved = resolve(level, expected);
        if (resolved == null) {
            if (usesClaims(worker)) {
                runtime(level).release(expected, worker.getUUID());
            }
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        if (resolved.notReady()) {
            if (usesClaims(worker)) {
                runtime(level).heartbeat(expected, worker.getUUID(),
                        resolved.anchorChunk(), level.getGameTime());
            }
            return result(TreeWorkApi.NOT_READY, expected, null, null, 0, false);
        }
        if (usesClaims(worker) && !runtime(level).acquire(expected, worker.getUUID(),
                resolved.anchorChunk(), level.getGameTime())) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        // Permission comes from the supplied player if it is in this level and not removed, then
        // from the worker itself if it is a player, and otherwise from the automation fake player.
        ServerPlayer permission = permissionPlayer(level, worker, suppliedPermission);
        // Non-player workers also need the mob-griefing game rule to be on.
        if (permission == null || (!(worker instanceof ServerPlayer)
                && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))) {
            releaseClaim(level, worker, expected);
            return result(TreeWorkApi.DENIED, expected, null, null, 0, false);
        }
        // A null budget lets the handlers search without per-tick limits. Only the permit-taking
        // path passes the level runtime.
        LevelRuntime workBudget = consumeAutomationBudget ? runtime(level) : null;
        TreeWorkApi.WorkResult response = switch (expected.kind()) {
            case TreeWorkApi.KIND_STANDING -> workStanding(level, worker, permission, expected, resolved,
                    origin, direction, reach, clientClaim, enforceClientClaim, workBudget);
            case TreeWorkApi.KIND_FELLED -> workFelled(level, worker, permission, expected, resolved,
                    origin, direction, reach, clientClaim, enforceClientClaim, workBudget);
            // Portable pieces are picked up through collectPortable rather than chopped.
            case TreeWorkApi.KIND_PORTABLE -> result(TreeWorkApi.UNSUPPORTED, expected, null, null, 0, false);
            case TreeWorkApi.KIND_STUMP -> workStump(level, worker, permission, expected, resolved,
                    origin, direction, reach, workBudget);
            default -> result(TreeWorkApi.INVALID, expected, null, null, 0, false);
        };
        // Statuses in terminalClaimStatus end the worker's hold on the target. Progress, deferral
        // and split results keep the claim or move it inside the handlers.
        if (terminalClaimStatus(response.status())) {
            releaseClaim(level, worker, expected);
        }
        return response;
    }

    /**
     * Picks up a portable tree piece for a worker. The token must be of the portable kind and
     * still resolve to a falling cluster entity. The pickup position is read before the entity is
     * asked to collect, so COLLECTED can still report where the piece was. A refused pickup
     * answers NOT_READY and keeps any claim.
     */
    public static TreeWorkApi.WorkResult collectPortable(ServerLevel level,
                                                         LivingEntity worker,
                                                         TreeWorkApi.TargetToken expected) {
        if (!validWorker(level, worker) || expected == null
                || expected.kind() != TreeWorkApi.KIND_PORTABLE) {
            return result(TreeWorkApi.INVALID, expected, null, null, 0, false);
        }
        if (!claimCall(level, worker.getUUID())) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        Resolved resolved = resolve(level, expected);
        if (resolved == null || !(resolved.owner() instanceof FallingBlockClusterEntity piece)) {
            if (usesClaims(worker)) {
                runtime(level).release(expected, worker.getUUID());
            }
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        if (resolved.notReady()) {
            return result(TreeWorkApi.NOT_READY, expected, null, null, 0, false);
        }
        if (usesClaims(worker) && !runtime(level).acquire(expected, worker.getUUID(),
                resolved.anchorChunk(), level.getGameTime())) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        ObjCollisionInstance pickup = piece.getPortablePickupCollisionInstance();
        Vec3 hit = pickup == null ? null : pickup.worldBounds.getCenter();
        if (!piece.tryCollectPortablePiece(worker)) {
            return result(TreeWorkApi.NOT_READY, expected, null, hit, 0, false);
        }
        if (usesClaims(worker)) {
            runtime(level).release(expected, worker.getUUID());
        }
        return result(TreeWorkApi.COLLECTED, null, null, hit, 0, false);
    }

    /**
     * Reports the canonical species of a live target. The result is empty when called off the
     * server thread or when the token does not resolve.
     */
    public static String speciesKey(ServerLevel level, TreeWorkApi.TargetToken token) {
        if (!serverThread(level) || token == null) {
            return "";
        }
        Resolved resolved = resolve(level, token);
        return resolved == null ? "" : speciesForResolved(resolved);
    }

    /**
     * Lets a non-player worker give up its claim on a token. Returns false for players, who hold
     * no claims, and when the worker does not hold that claim.
     */
    public static boolean release(ServerLevel level, LivingEntity worker,
                                  TreeWorkApi.TargetToken token) {
        if (!serverThread(level) || worker == null || worker.level() != level
                || token == null || !usesClaims(worker)) {
            return false;
        }
        return runtime(level).release(token, worker.getUUID());
    }

    /** Client packet wrapper for standing trees. */
    static TreeWorkApi.WorkResult workStandingPacket(ServerPlayer player, AxeChopPacket packet) {
        if (player == null || packet == null) {
            return result(TreeWorkApi.INVALID, null, null, null, 0, false);
        }
        // The packet position may be any block of the tree. The token is built from the tree root
        // found here.
        ServerLevel level = player.serverLevel();
        BlockPos candidate = packet.pos();
        if (!level.hasChunkAt(candidate)) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        // A tree known only through a chopped block entity at the position is described from that
        // entity's stored wood type, variant, scale and yaw.
        var tree = VrrwTreeCompat.resolveController(level, candidate);
        if (tree == null && loadedBlockEntity(level, candidate) instanceof AxeChoppedBlockEntity chopped
                && chopped.isVrrwTree()) {
            tree = treeInfo(candidate, chopped);
        }
        // Only trees with a known, non-procedural model can be worked through this path.
        if (tree == null || !tree.modeKnown() || tree.procedural()) {
            return result(TreeWorkApi.UNSUPPORTED, null, null, null, 0, false);
        }
        BlockPos root = tree.root();
        Standing standing = resolveStanding(level, root);
        if (standing == null) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        TreeWorkApi.TargetToken token = standing.token();
        Vec3 eye = player.getEyePosition();
        Vec3 claim = new Vec3(packet.hitX(), packet.hitWorldY(), packet.hitZ());
        // Packet chops use the player's eye position and look direction with one block beyond the
        // block interaction range. They check the hit against the client's claimed point and
        // bypass the automation permit and budgets.
        return workInternal(level, player, player, token,
                eye.x, eye.y, eye.z,
                player.getLookAngle().x, player.getLookAngle().y, player.getLookAngle().z,
                player.blockInteractionRange() + 1.0, claim, true, false);
    }

    static TreeWorkApi.WorkResult workFelledPacket(ServerPlayer player, TrunkChopPacket packet) {
        if (player == null || packet == null || packet.entityUuid() == null) {
            return result(TreeWorkApi.INVALID, null, null, null, 0, false);
        }
        // The token is rebuilt from the packet's entity UUID and collision revision. resolve then
        // rejects it as STALE if the entity is gone or its revision has moved.
        TreeWorkApi.TargetToken token = new TreeWorkApi.TargetToken(
                TreeWorkApi.KIND_FELLED, 0L,
                packet.entityUuid(), packet.collisionRevision());
        Vec3 eye = player.getEyePosition();
        Vec3 claim = new Vec3(packet.hitX(), packet.hitY(), packet.hitZ());
        // Felled trunks allow two blocks beyond the player's entity interaction range.
        return workInternal(player.serverLevel(), player, player, token,
                eye.x, eye.y, eye.z,
                player.getLookAngle().x, player.getLookAngle().y, player.getLookAngle().z,
                player.entityInteractionRange() + 2.0, claim, true, false);
    }

    /** Compatibility wrapper for the existing client packet paths. */
    static TreeWorkApi.WorkResult workStumpPacket(ServerPlayer player,
                                                  StumpChopPacket packet) {
        if (player == null || packet == null || packet.pos() == null) {
            return result(TreeWorkApi.INVALID, null, null, null, 0, false);
        }
        ServerLevel level = player.serverLevel();
        Stump stump = resolveStump(level, packet.pos());
        if (stump == null) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Stump chop packets carry no client hit point, so no client claim is checked.
        return workInternal(level, player, player, stump.token(),
                eye.x, eye.y, eye.z, look.x, look.y, look.z,
                player.blockInteractionRange() + 1.0, null, false, false);
    }

    /**
     * Applies one axe hit to a standing tree. A fresh ray re-finds the hit, which must be the
     * nearest tree surface, belong to this root, lie within reach and, when enforced, lie within
     * 0.6 blocks of the client's claimed point. After line-of-sight, permission and identity
     * checks, the first hit turns the root block into an AXE_CHOPPED block, and later hits reuse
     * it. A completed notch on the root fells the tree and leaves a stump. A completed notch on a
     * branch detaches that branch as a falling piece.
     */
    private static TreeWorkApi.WorkResult workStanding(ServerLevel level,
                                                       LivingEntity worker,
                                                       ServerPlayer permission,
                                                       TreeWorkApi.TargetToken expected,
                                                       Resolved resolved,
                                                       Vec3 origin,
                                                       Vec3 direction,
                                                       double reach,
                                                       @Nullable Vec3 clientClaim,
                                                       boolean enforceClientClaim,
                                                       @Nullable LevelRuntime budget) {
        if (!(resolved.detail() instanceof Standing standing)) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayQuery nearestQuery = toolRayQuery(
                level, worker, origin, origin.add(direction.scale(reach)), budget);
        if (!nearestQuery.complete()) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayHit nearest = nearestQuery.hit();
        // A surface of another tree in front of this one makes the nearest hit belong elsewhere,
        // which counts as a miss.
        if (nearest == null || !nearest.matchesStanding(standing.root())) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        ObjCollisionInstance instance = nearest.instance();
        ObjCollisionRaycaster.Hit exact = nearest.hit();
        if (instance == null || exact == null) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        // 0.36 is 0.6 squared, the largest allowed distance between the server hit and the
        // client's claimed point.
        if (origin.distanceToSqr(exact.position()) > reach * reach
                || (enforceClientClaim && (clientClaim == null
                || exact.position().distanceToSqr(clientClaim) > 0.36))) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        ObjCollisionMesh mesh = instance.canonicalMesh();
        int componentId = instance.canonicalComponentForTriangle(exact.triangle());
        // Non-player workers may only cut the component preferredVisibleHit picks for them, such
        // as a notch already in progress. Players may cut any visible component.
        PreferredHit preferred = usesClaims(worker)
                ? preferredVisibleHit(instance, standing.owner(), origin,
                false, budget)
                : null;
        if (preferred == INCOMPLETE_PREFERRED) {
            return result(TreeWorkApi.DEFERRED, expected, null,
                    exact.position(), 0, false);
        }
        if (usesClaims(worker) && (preferred == null
                || componentId != preferred.componentId())) {
            return result(TreeWorkApi.MISS, expected, null,
                    exact.position(), 0, false);
        }
        ObjMeshComponents.Component component = mesh.component(componentId);
        if (component == null) {
            return result(TreeWorkApi.MISS, expected, null, exact.position(), 0, false);
        }
        Vec3 localHit = instance.canonicalAxeLocalPosition(exact.triangle(), exact.localPosition());
        if (localHit == null) {
            return result(TreeWorkApi.MISS, expected, null, exact.position(), 0, false);
        }
        Vec3 localNormal = instance.worldVectorToLocal(exact.normal());
        // The cut axis is vertical on the root and follows the component's own axis on a branch.
        // It is used only for the diagnostic trace below.
        Vec3 axis = componentId == mesh.rootComponent()
                ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(component.axisX(), component.axisY(), component.axisZ());
        Direction face = horizontalFace(localNormal);
        BlockPos interaction = BlockPos.containing(exact.position());
        AxeChoppedBlockEntity beforeOwner = standing.owner();
        BlockState beforeState = level.getBlockState(standing.root());
        // Permission for an already chopped tree is checked against the block state the root had
        // before chopping, not against the current chopped block.
        if (!level.hasChunkAt(interaction)
                || !AxeChopPacket.hasWorldLineOfSight(
                level, worker, origin, exact.position(), standing.root(), standing.tree())
                || !AxeChopPacket.mayChopWorker(
                level, permission, worker.getMainHandItem(), standing.root(), interaction,
                beforeOwner == null ? beforeState : beforeOwner.getOriginalState())) {
            return result(TreeWorkApi.DENIED, expected, null, exact.position(), 0, false);
        }
        // The checks above call into other code, so the root is checked again. An unchopped root
        // must still have the same block state, and a chopped one must have the same block entity
        // and produce the same token.
        if (beforeOwner == null) {
            if (level.getBlockState(standing.root()) != beforeState) {
                return result(TreeWorkApi.STALE, null, null, exact.position(), 0, false);
            }
        } else if (loadedBlockEntity(level, standing.root()) != beforeOwner
                || !expected.equals(tokenForStanding(level, standing.root(),
                beforeOwner, instance))) {
            return result(TreeWorkApi.STALE, null, null, exact.position(), 0, false);
        }
        AxeChoppedBlockEntity owner = beforeOwner;
        // A first hit swaps in the chopped block. If no matching block entity appears, the
        // original block is restored and the call defers.
        if (owner == null) {
            if (!level.setBlock(standing.root(),
                    ModRegistries.AXE_CHOPPED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL)) {
                return result(TreeWorkApi.DEFERRED, expected, null, exact.position(), 0, false);
            }
            BlockEntity created = loadedBlockEntity(level, standing.root());
            if (!(created instanceof AxeChoppedBlockEntity chopped)) {
                level.setBlock(standing.root(), beforeState, Block.UPDATE_ALL);
                return result(TreeWorkApi.DEFERRED, expected, null, exact.position(), 0, false);
            }
            owner = chopped;
            owner.initVrrwTree(beforeState, face, (float) localHit.y, standing.tree().woodType(),
                    standing.tree().variantId(), false, standing.tree().scale(),
                    standing.tree().treeYawRad());
            owner.setDiameter(1.0F);
        }
        // A removed component, or a mesh whose geometry signature no longer matches the stored
        // identity, makes the token stale.
        if (owner.isVrrwComponentRemoved(componentId)
                || !owner.reconcileVrrwMeshIdentity(
                mesh.componentGeometrySignature(), mesh.rootComponent())) {
            return result(TreeWorkApi.STALE, null, null, exact.position(), 0, false);
        }
        // A completing hit hands the claim to two successors, the refreshed owner and the spawned
        // piece. Claim capacity is therefore checked before anything is cut.
        boolean completes = standingHitWillComplete(owner, component, mesh, localHit);
        int standingSuccessors = 2;
        if (usesClaims(worker) && completes && !runtime(level).canReplaceWith(
                expected, worker.getUUID(), standingSuccessors, level.getGameTime())) {
            // Preflight the successor claims before any tree/fall mutation.
            return result(TreeWorkApi.DEFERRED, expected, null, exact.position(), 0, false);
        }
        // Tool cost is captured before the chop and committed afterwards with the progress change,
        // so the commit can tell whether the hit advanced a notch on an owner still in place.
        AxeChopCostPolicy.Pending cost = AxeChopCostPolicy.capture(worker);
        if (cost == null) {
            return result(TreeWorkApi.NO_TOOL, expected, null, exact.position(), 0, false);
        }
        long progressBefore = AxeChopPacket.totalNotchProgress(owner);
        AxeChoppedBlockEntity.ChopOutcome outcome = owner.applyVrrwChop(
                face, localHit, localNormal, component, mesh.componentGeometrySignature());
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.cutHitStanding(standing.root(), owner, mesh, componentId,
                    localHit, localNormal, axis, exact.position(), outcome);
        }
        long progressAfter = AxeChopPacket.totalNotchProgress(owner);
        // The flag commit returns is what the result reports as charged.
        boolean charged = cost.commit(
                worker,
                AxeChopCostPolicy.aggregateAdvanced(progressBefore, progressAfter),
                outcome.notch() != null && !owner.isRemoved()
                        && loadedBlockEntity(level, standing.root()) == owner);
        // The chop changes the owner's revisions, so the token is rebuilt. A removed owner yields
        // no token.
        TreeWorkApi.TargetToken refreshed = owner.isRemoved() ? null
                : tokenForStanding(level, standing.root(), owner, instance);
        int progress = outcome.notch() == null ? 0 : outcome.notch().ringProgress;
        if (!outcome.completed()) {
            play(level, exact.position(), SoundEvents.WOOD_HIT, 0.7F);
            transferClaim(level, worker, expected, refreshed, standing.anchorChunk());
            return result(TreeWorkApi.PROGRESS, refreshed, null,
                    exact.position(), progress, charged);
        }
        FallingBlockClusterEntity spawned;
        int status;
        // The root component fells the whole tree, and the surviving target becomes the stump at
        // the same position. Any other component splits off as a piece, and the standing tree
        // stays the target.
        if (componentId == mesh.rootComponent()) {
            spawned = AxeChopPacket.triggerVrrwTreeFall(
                    level, standing.root(), owner, standing.tree(), worker, mesh, outcome.notch());
            status = TreeWorkApi.TREE_FELLED;
            refreshed = tokenForStump(level, standing.root());
        } else {
            spawned = AxeChopPacket.detachStandingBranch(
                    level, standing.root(), owner, standing.tree(), mesh,
                    componentId, outcome.notch(), worker);
            status = TreeWorkApi.PIECE_SPLIT;
            refreshed = owner.isRemoved() ? null
                    : tokenForStanding(level, standing.root(), owner, instance);
        }
        // No falling entity was spawned, so the call defers. The claim still moves to the
        // refreshed token because the notch has already been applied.
        if (spawned == null) {
            transferClaim(level, worker, expected, refreshed, standing.anchorChunk());
            return result(TreeWorkApi.DEFERRED, refreshed, null,
                    exact.position(), progress, charged);
        }
        TreeWorkApi.TargetToken child = tokenForEntity(spawned);
        play(level, exact.position(), SoundEvents.WOOD_BREAK, 0.9F);
        // Claims move from the old token to the refreshed target, anchored at the root's chunk,
        // and to the spawned piece, anchored at its own chunk.
        transferClaimsAfterSplit(level, worker, expected, refreshed, child,
                standing.anchorChunk(), new ChunkPos(spawned.blockPosition()));
        return result(status, refreshed, child, exact.position(), progress, charged);
    }

    /**
     * Applies one axe hit to a settled felled trunk. A ray re-finds the hit, which is mapped to a
     * canonical component through the trunk and checked against reach, the client claim (within 1
     * block), line of sight and permission. The trunk's identity is verified again before the
     * notch is applied. A completed root notch on an undivided trunk splits it at the quantized
     * notch height. Other completions detach the component group worked out from the source mesh.
     */
    private static TreeWorkApi.WorkResult workFelled(ServerLevel level,
                                                     LivingEntity worker,
                                                     ServerPlayer permission,
                                                     TreeWorkApi.TargetToken expected,
                                                     Resolved resolved,
                                                     Vec3 origin,
                                                     Vec3 direction,
                                                     double reach,
                                                     @Nullable Vec3 clientClaim,
                                                     boolean enforceClientClaim,
                                                     @Nullable LevelRuntime budget) {
        // Trunks that are still falling, and portable pieces, are not chopped here.
        if (!(resolved.owner() instanceof FallingBlockClusterEntity trunk)
                || !trunk.isSettled() || trunk.isPortableTreePiece()) {
            return result(TreeWorkApi.NOT_READY, expected, null, null, 0, false);
        }
        // The axe instance is captured here and compared again before mutation. A collision
        // rebuild in between makes the hit stale.
        ObjCollisionInstance beforeInstance = trunk.getAxeCollisionInstance();
        if (beforeInstance == null) {
            return result(TreeWorkApi.NOT_READY, expected, null, null, 0, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayQuery nearestQuery = toolRayQuery(
                level, worker, origin, origin.add(direction.scale(reach)), budget);
        if (!nearestQuery.complete()) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayHit nearest = nearestQuery.hit();
        if (nearest == null || !nearest.matchesFelled(trunk) || nearest.hit() == null) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        ObjCollisionRaycaster.Hit exact = nearest.hit();
        FallingBlockClusterEntity.CanonicalAxeHit canonical = trunk.resolveCanonicalAxeHit(exact);
        PreferredHit preferred = usesClaims(worker)
                ? preferredVisibleHit(beforeInstance, trunk, origin,
                true, budget)
                : null;
        if (preferred == INCOMPLETE_PREFERRED) {
            return result(TreeWorkApi.DEFERRED, expected, null,
                    exact.position(), 0, false);
        }
        // For non-player workers, the canonical component must be the preferred one. Players may
        // hit any component.
        if (usesClaims(worker) && (preferred == null || canonical == null
                || canonical.componentId() != preferred.componentId())) {
            return result(TreeWorkApi.MISS, expected, null,
                    exact.position(), 0, false);
        }
        // 1.0 is the squared tolerance, one block, between the canonical hit and the client's
        // claimed point.
        if (canonical == null
                || origin.distanceToSqr(canonical.worldPosition()) > reach * reach
                || (enforceClientClaim && (clientClaim == null
                || canonical.worldPosition().distanceToSqr(clientClaim) > 1.0))) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        BlockPos interaction = BlockPos.containing(canonical.worldPosition());
        CompoundTag data = trunk.getDataTag();
        // Felled trunks are entities, so no block is exempt from the line-of-sight test.
        // Permission is checked at the hit block for both positions, against a block state taken
        // from the entity's data.
        if (!level.hasChunkAt(interaction)
                || !hasWorldLineOfSight(level, worker, origin, canonical.worldPosition(), null)
                || !AxeChopPacket.mayChopWorker(
                level, permission, worker.getMainHandItem(), interaction, interaction,
                TrunkChopPacket.permissionState(data))) {
            return result(TreeWorkApi.DENIED, expected, null,
                    canonical.worldPosition(), 0, false);
        }
        // Identity check after the permission callouts. The entity must still be this level's
        // entity for its UUID, carry the same token, be settled and keep the same axe instance.
        if (trunk.isRemoved() || level.getEntity(trunk.getUUID()) != trunk
                || !expected.equals(tokenForEntity(trunk)) || !trunk.isSettled()
                || trunk.getAxeCollisionInstance() != beforeInstance) {
            return result(TreeWorkApi.STALE, null, null,
                    canonical.worldPosition(), 0, false);
        }
        // Unlike on standing trees, the face here can be UP or DOWN, because the full normal is
        // used.
        Direction face = faceFromNormal(canonical.localNormal());
        AxeChoppedBlockEntity.Notch beforeNotch = trunk.getActiveTreeNotch();
        int beforeProgress = beforeNotch == null ? 0 : beforeNotch.ringProgress;
        // Claim capacity for two successors is checked only when this hit would complete the
        // active notch.
        if (usesClaims(worker) && felledHitWillComplete(
                trunk, canonical, beforeNotch)
                && !runtime(level).canReplaceWith(
                expected, worker.getUUID(), 2, level.getGameTime())) {
            // Preflight the successor claims before cut mutation.
            return result(TreeWorkApi.DEFERRED, expected, null,
                    canonical.worldPosition(), beforeProgress, false);
        }
        AxeChopCostPolicy.Pending cost = AxeChopCostPolicy.capture(worker);
        if (cost == null) {
            return result(TreeWorkApi.NO_TOOL, expected, null,
                    canonical.worldPosition(), 0, false);
        }
        FallingBlockClusterEntity.AxeOutcome outcome =
                trunk.applyCanonicalAxeHit(canonical, face);
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.cutHitFelled(trunk, canonical, outcome);
        }
        // -1 marks a hit that produced no notch, so activeNotchAdvanced sees no advance.
        int afterProgress = outcome.notch() == null ? -1 : outcome.notch().ringProgress;
        boolean charged = cost.commit(
                worker,
                AxeChopCostPolicy.activeNotchAdvanced(beforeProgress, afterProgress, 8),
                outcome.notch() != null && !trunk.isRemoved() && trunk.isSettled()
                        && level.getEntity(trunk.getUUID()) == trunk);
        TreeWorkApi.TargetToken refreshed = trunk.isRemoved() ? null : tokenForEntity(trunk);
        // A hit that produced no notch is reported stale, and the claim moves to whatever the
        // trunk now is.
        if (outcome.notch() == null) {
            transferClaim(level, worker, expected, refreshed, resolved.anchorChunk());
            return result(TreeWorkApi.STALE, refreshed, null,
                    canonical.worldPosition(), 0, charged);
        }
        if (!outcome.completed()) {
            play(level, canonical.worldPosition(), SoundEvents.WOOD_HIT, 0.7F);
            transferClaim(level, worker, expected, refreshed, resolved.anchorChunk());
            return result(TreeWorkApi.PROGRESS, refreshed, null,
                    canonical.worldPosition(), afterProgress, charged);
        }

        int root = canonical.rootComponent();
        FallingBlockClusterEntity spawned;
        // A root cut on a trunk without an included-components list splits by height. Otherwise
        // the component, and the group that hangs from it, is detached using the source mesh's
        // connectivity.
        if (canonical.componentId() == root && trunk.getVrrwIncludedComponents() == null) {
            float cutAt = FelledTrunkCollisionMesh.quantizeCut(outcome.notch().hitY);
            spawned = trunk.splitRoot(cutAt, outcome.notch());
        } else {
            FelledTrunkCollisionMesh.Canonical source = FelledTrunkCollisionMesh.canonical(
                    data.getString("VrrwWood"),
                    data.getInt("VrrwVariant"),
                    false);
            // The source mesh rebuilt from the entity's wood and variant must carry the same
            // signature as the hit. Otherwise component ids would not line up, so the split is
            // abandoned as stale.
            if (source == null || source.meshSignature() != canonical.meshSignature()) {
                if (TreeDiagnosticTrace.hasActiveAction()) {
                    TreeDiagnosticTrace.topologyUnavailable(null, null, trunk, null,
                            "felled_component", "source_signature_mismatch", canonical.componentId());
                    TreeDiagnosticTrace.splitResultFelled(trunk, null, "felled_component",
                            false, "source_signature_mismatch", canonical.componentId(), null);
                }
                transferClaim(level, worker, expected, refreshed, resolved.anchorChunk());
                return result(TreeWorkApi.STALE, refreshed, null,
                        canonical.worldPosition(), afterProgress, charged);
            }
            // The detached group is the set of components that lose their connection when this
            // component is cut, taken from the source mesh's connectivity.
            int[] detached = TrunkChopPacket.detachedGroup(trunk,
                    TreeComponentConnectivity.forMesh(source.mesh()), canonical.componentId());
            spawned = trunk.splitVrrwComponentFragment(
                    canonical.componentId(), detached, outcome.notch());
        }
        refreshed = trunk.isRemoved() ? null : tokenForEntity(trunk);
        if (spawned == null) {
            transferClaim(level, worker, expected, refreshed, resolved.anchorChunk());
            return result(TreeWorkApi.DEFERRED, refreshed, null,
                    canonical.worldPosition(), afterProgress, charged);
        }
        TreeWorkApi.TargetToken child = tokenForEntity(spawned);
        play(level, canonical.worldPosition(), SoundEvents.WOOD_BREAK, 0.9F);
        transferClaimsAfterSplit(level, worker, expected, refreshed, child,
                new ChunkPos(trunk.blockPosition()), new ChunkPos(spawned.blockPosition()));
        return result(TreeWorkApi.PIECE_SPLIT, refreshed, child, canonical.worldPosition(),
                afterProgress, charged);
    }

    /**
     * Applies one tool hit to a cut stump. An axe cuts the stump's root component down one ring
     * plane at a time, and a completed ring spawns the removed slice as a falling piece before the
     * stump is lowered. A shovel harvests the stump; an axe on a stump already at ground level
     * asks for one. The stump's topology is reconciled with the source mesh first, and the token
     * must still match afterwards.
     */
    private static TreeWorkApi.WorkResult workStump(ServerLevel level,
                                                    LivingEntity worker,
                                                    ServerPlayer permission,
                                                    TreeWorkApi.TargetToken expected,
                                                    Resolved resolved,
                                                    Vec3 origin,
                                                    Vec3 direction,
                                                    double reach,
                                                    @Nullable LevelRuntime budget) {
        if (!(resolved.detail() instanceof Stump stump)) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        CutStumpBlockEntity owner = stump.owner();
        // Non-finite ring heights cannot be cut or latched onto a plane, so the target counts as
        // stale.
        float ringY = StumpChopPacket.canonicalRingTop(owner.getRingY());
        if (!Float.isFinite(ringY)) {
            return result(TreeWorkApi.STALE, null, null, null, 0, false);
        }
        boolean shovel = CutStumpBlock.isShovel(worker.getMainHandItem());
        boolean axe = worker.getMainHandItem().is(ItemTags.AXES);
        // At or below 0.1 the stump is already at ground level and the cut plane stays at the
        // ring. Above that, the hit is latched to the next plane down.
        float cutPlane = ringY <= 0.1F ? ringY : StumpChopPacket.nextCutPlane(ringY);
        String modelPath = VrrwTreeCompat.objModelPath(
                owner.getVrrwWoodType(), owner.getVrrwVariantId(), false);
        ObjCollisionMesh source = modelPath == null ? null : ObjCollisionMeshCache.getOrLoad(
                modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
        // A mesh that cannot be loaded or reconciled defers rather than going stale, because the
        // stump itself may still be valid.
        if (source == null || source.isEmpty() || source.components.isEmpty()
                || source.rootComponent() < 0
                || !owner.reconcileVrrwTopology(
                source.rootComponent(), source.componentGeometrySignature())) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        // Reconciliation may change the stump's revision. The caller gets the reconciled token
        // back with STALE so it can retry with it.
        TreeWorkApi.TargetToken reconciled = tokenForStump(level, stump.root(), owner);
        if (!expected.equals(reconciled)) {
            return result(TreeWorkApi.STALE, reconciled, null, null, 0, false);
        }

        ObjCollisionSpatialIndex.TreeToolRayQuery query = toolRayQuery(
                level, worker, origin, origin.add(direction.scale(reach)), budget);
        if (!query.complete()) {
            return result(TreeWorkApi.DEFERRED, expected, null, null, 0, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayHit nearest = query.hit();
        if (nearest == null || !nearest.matchesStump(stump.root()) || nearest.hit() == null) {
            return result(TreeWorkApi.MISS, expected, null, null, 0, false);
        }
        ObjCollisionRaycaster.Hit exact = nearest.hit();
        int rootComponent = source.rootComponent();
        int[] removed = owner.getRemovedVrrwComponents();
        int hitComponent = StumpCollisionMesh.canonicalComponent(
                nearest.instance().mesh, exact.triangle());
        BlockPos interaction = BlockPos.containing(exact.position());
        // Only the stump's root component can be cut, and not once it has been removed.
        if (origin.distanceToSqr(exact.position()) > reach * reach
                || hitComponent != rootComponent
                || StumpChopPacket.contains(removed, rootComponent)) {
            return result(TreeWorkApi.MISS, expected, null, exact.position(), 0, false);
        }
        BlockState stumpState = level.getBlockState(stump.root());
        // Shovel work is checked against the stump block as it is now, and axe work against the
        // block state the tree had before cutting.
        if (!level.hasChunkAt(interaction)
                || !AxeChopPacket.hasWorldLineOfSight(
                level, worker, origin, exact.position(), stump.root(), null)
                || !AxeChopPacket.mayChopWorker(
                level, permission, worker.getMainHandItem(), stump.root(), interaction,
                shovel ? stumpState : owner.getOriginalState())) {
            return result(TreeWorkApi.DENIED, expected, null, exact.position(), 0, false);
        }
        // Identity check after the permission callouts: the same stump block entity must still be
        // loaded at the root and produce the same token.
        if (owner.isRemoved() || loadedBlockEntity(level, stump.root()) != owner
                || !expected.equals(tokenForStump(level, stump.root(), owner))) {
            return result(TreeWorkApi.STALE, null, null, exact.position(), 0, false);
        }

        // A shovel harvest that collects the stump reports full progress and counts as charged.
        if (shovel) {
            CutStumpBlock.ShovelHarvestResult harvested =
                    CutStumpBlock.harvestWithShovel(level, stump.root(), owner, worker);
            return switch (harvested) {
                case COLLECTED -> {
                    releaseClaim(level, worker, expected);
                    play(level, exact.position(), SoundEvents.GRAVEL_BREAK, 0.8F);
                    yield result(TreeWorkApi.COLLECTED, null, null,
                            exact.position(), 8, true);
                }
                case STALE -> result(TreeWorkApi.STALE, null, null, exact.position(), 0, false);
                case INVALID_TOOL -> result(TreeWorkApi.NO_TOOL, expected, null,
                        exact.position(), 0, false);
                case DEFERRED -> result(TreeWorkApi.DEFERRED, expected, null,
                        exact.position(), 0, false);
            };
        }
        if (!axe) {
            return result(TreeWorkApi.NO_TOOL, expected, null, exact.position(), 0, false);
        }
        // An axe on a stump already at ground level asks for a shovel and reports full progress.
        if (ringY <= 0.1F) {
            return result(TreeWorkApi.NEED_SHOVEL, expected, null, exact.position(), 8, false);
        }

        Vec3 localHit = StumpChopPacket.latchToCutPlane(exact.localPosition(), cutPlane);
        Vec3 localNormal = StumpChopPacket.unitOrUp(
                nearest.instance().worldVectorToLocal(exact.normal()));
        Direction face = StumpChopPacket.faceFromNormal(localNormal);
        AxeChoppedBlockEntity.Notch beforeNotch = owner.getActiveVrrwNotch();
        int beforeProgress = beforeNotch == null ? 0 : beforeNotch.ringProgress;
        // At progress 7 the next hit may complete the ring, so capacity for two successor claims
        // is checked first.
        if (usesClaims(worker) && beforeProgress >= 7
                && !runtime(level).canReplaceWith(
                expected, worker.getUUID(), 2, level.getGameTime())) {
            return result(TreeWorkApi.DEFERRED, expected, null,
                    exact.position(), beforeProgress, false);
        }
        AxeChopCostPolicy.Pending cost = AxeChopCostPolicy.capture(worker);
        if (cost == null) {
            return result(TreeWorkApi.NO_TOOL, expected, null, exact.position(), 0, false);
        }
        AxeChoppedBlockEntity.ChopOutcome outcome =
                owner.applyVrrwChop(face, localHit, localNormal,
                        rootComponent, source.componentGeometrySignature());
        int afterProgress = outcome.notch() == null ? -1 : outcome.notch().ringProgress;
        boolean charged = cost.commit(
                worker,
                AxeChopCostPolicy.activeNotchAdvanced(beforeProgress, afterProgress, 8),
                outcome.notch() != null && !owner.isRemoved()
                        && loadedBlockEntity(level, stump.root()) == owner);
        TreeWorkApi.TargetToken refreshed = owner.isRemoved() ? null
                : tokenForStump(level, stump.root(), owner);
        if (outcome.notch() == null) {
            return result(TreeWorkApi.STALE, refreshed, null, exact.position(), 0, charged);
        }
        if (!outcome.completed()) {
            play(level, exact.position(), SoundEvents.WOOD_HIT, 0.7F);
            transferClaim(level, worker, expected, refreshed, stump.anchorChunk());
            return result(TreeWorkApi.PROGRESS, refreshed, null,
                    exact.position(), afterProgress, charged);
        }

        // The falling slice is described by packed tree data: the band from the cut plane up to
        // the current ring top, plus the stump's component intervals.
        int[] intervals = owner.getVrrwComponentIntervals();
        float fallYaw = StumpChopPacket.fallYaw(
                owner.getVrrwTreeYawRad(), outcome.notch().localNormal(), worker.getYRot());
        CompoundTag pieceData = FallingBlockClusterEntity.packVrrw(
                cutPlane, fallYaw,
                owner.getOriginalState(), owner.getVrrwWoodType(),
                owner.getVrrwVariantId(), false, owner.getVrrwScale(), owner.getVrrwTreeYawRad(),
                source.componentGeometrySignature(), rootComponent, removed, null,
                outcome.notch());
        pieceData.putFloat("FromY", cutPlane);
        pieceData.putFloat("TopY", ringY);
        TreeComponentFragments.setEncoded(pieceData, intervals);
        FallingBlockClusterEntity.finalizeSeparatedRootCut(pieceData);
        FallingBlockClusterEntity.classifySeparatedPiece(pieceData, cutPlane, ringY);
        FallingBlockClusterEntity piece = new FallingBlockClusterEntity(
                ModRegistries.FALLING_BLOCK_CLUSTER.get(), level);
        piece.setPos(stump.root().getX(), stump.root().getY(), stump.root().getZ());
        piece.init(pieceData);
        piece.stampFelled(level.getGameTime());
        // The piece's data is copied before spawning so that any change made while the entity is
        // added can be detected.
        CompoundTag childSnapshot = piece.getDataTag().copy();
        long completedRevision = owner.getMeshRevision();
        // A refused spawn discards the piece and defers. The notch applied above stays on the
        // stump.
        if (!level.addFreshEntity(piece)) {
            piece.discard();
            return result(TreeWorkApi.DEFERRED, refreshed, null,
                    exact.position(), afterProgress, charged);
        }
        // The stump is lowered only after the piece is in the world unchanged, and only while the
        // stump is the same owner at the same mesh revision. Otherwise the piece is discarded and
        // the call defers.
        if (piece.isRemoved() || !childSnapshot.equals(piece.getDataTag()) || owner.isRemoved()
                || loadedBlockEntity(level, stump.root()) != owner
                || owner.getMeshRevision() != completedRevision
                || !owner.completeVrrwChop(outcome.notch(), cutPlane)) {
            piece.discard();
            return result(TreeWorkApi.DEFERRED, refreshed, null,
                    exact.position(), afterProgress, charged);
        }
        // The token is rebuilt after completeVrrwChop, because lowering the ring changes the
        // stump's revision.
        refreshed = tokenForStump(level, stump.root(), owner);
        TreeWorkApi.TargetToken child = tokenForEntity(piece);
        play(level, exact.position(), SoundEvents.WOOD_BREAK, 0.8F);
        transferClaimsAfterSplit(level, worker, expected, refreshed, child,
                stump.anchorChunk(), new ChunkPos(piece.blockPosition()));
        return result(TreeWorkApi.PIECE_SPLIT, refreshed, child, exact.position(),
                afterProgress, charged);
    }

    /**
     * Turns a token back into a live target, or null. Block-based kinds rebuild the target at the
     * token's position and require the rebuilt token to be equal, so any revision or index
     * generation change makes the old token stale. Entity kinds look the entity up by UUID and
     * also require an equal token and a matching portable flag.
     */
    @Nullable
    private static Resolved resolve(ServerLevel level, TreeWorkApi.TargetToken token) {
        if (token == null) {
            return null;
        }
        if (token.kind() == TreeWorkApi.KIND_STANDING) {
            BlockPos root = BlockPos.of(token.blockPos());
            if (!level.hasChunkAt(root)) {
                return null;
            }
            Standing standing = resolveStanding(level, root);
            if (standing == null || !token.equals(standing.token())) {
                return null;
            }
            // An unchopped standing tree has no block entity, so its root position serves as its
            // owner.
            return new Resolved(
                    standing.owner() == null ? standing.root() : standing.owner(),
                    standing.instance(), standing, false, standing.anchorChunk());
        }
        if (token.kind() == TreeWorkApi.KIND_STUMP) {
            BlockPos root = BlockPos.of(token.blockPos());
            if (!level.hasChunkAt(root)) {
                return null;
            }
            Stump stump = resolveStump(level, root);
            if (stump == null || !token.equals(stump.token())) {
                return null;
            }
            return new Resolved(stump.owner(), stump.instance(), stump, false, stump.anchorChunk());
        }
        if (token.kind() != TreeWorkApi.KIND_FELLED && token.kind() != TreeWorkApi.KIND_PORTABLE) {
            return null;
        }
        UUID uuid = token.entityUuid();
        if (uuid == null || ZERO_UUID.equals(uuid)) {
            return null;
        }
        Entity entity = level.getEntity(uuid);
        if (!(entity instanceof FallingBlockClusterEntity tree) || tree.isRemoved()
                || !token.equals(tokenForEntity(tree))) {
            return null;
        }
        boolean portable = tree.isPortableTreePiece();
        // A piece that has become portable, or is no longer portable, does not match a token of
        // the other kind.
        if (portable != (token.kind() == TreeWorkApi.KIND_PORTABLE)) {
            return null;
        }
        ObjCollisionInstance instance = portable
                ? tree.getPortablePickupCollisionInstance()
                : tree.getAxeCollisionInstance();
        // An entity that is still moving, or has no instance, is returned as not ready rather than
        // stale, so callers can wait for it.
        boolean notReady = !tree.isSettled() || instance == null;
        return new Resolved(tree, instance, null, notReady, new ChunkPos(tree.blockPosition()));
    }

    /**
     * Builds the standing-tree view at a root position. A chopped block entity supplies its own
     * stored tree description, and otherwise the compat controller is asked. The described root
     * must equal the position given, so non-root blocks do not resolve.
     */
    @Nullable
    private static Standing resolveStanding(ServerLevel level, BlockPos root) {
        if (level == null || root == null || !level.hasChunkAt(root)) {
            return null;
        }
        BlockState state = level.getBlockState(root);
        BlockEntity blockEntity = loadedBlockEntity(level, root);
        AxeChoppedBlockEntity owner = blockEntity instanceof AxeChoppedBlockEntity chopped
                ? chopped : null;
        VrrwTreeCompat.TreeInfo tree = owner != null && owner.isVrrwTree()
                ? treeInfo(root, owner)
                : VrrwTreeCompat.resolveController(level, root);
        if (tree == null || !tree.modeKnown() || tree.procedural() || !tree.root().equals(root)) {
            return null;
        }
        String modelPath = VrrwTreeCompat.objModelPath(tree.woodType(), tree.variantId(), false);
        ObjCollisionInstance instance = ObjCollisionProvider.standingTreeAxeInstance(
                level, root, modelPath, tree.scale(), tree.treeYawRad());
        if (instance == null || instance.mesh == null || instance.mesh.isEmpty()) {
            return null;
        }
        TreeWorkApi.TargetToken token = tokenForStanding(level, root, owner, instance);
        return new Standing(root, state, owner, tree, instance, token, new ChunkPos(root));
    }

    /**
     * Builds the cut-stump view. The stump's collision instance is rebuilt from the model with its
     * current ring height, removed components and component intervals.
     */
    @Nullable
    private static Stump resolveStump(ServerLevel level, BlockPos root) {
        if (level == null || root == null || !level.hasChunkAt(root)
                || !(loadedBlockEntity(level, root) instanceof CutStumpBlockEntity owner)
                || !owner.isVrrwTree() || owner.isVrrwProcedural()) {
            return null;
        }
        String modelPath = VrrwTreeCompat.objModelPath(
                owner.getVrrwWoodType(), owner.getVrrwVariantId(), false);
        if (modelPath == null || modelPath.isBlank()) {
            return null;
        }
        ObjCollisionInstance instance = ObjCollisionProvider.cutStumpAxeInstance(
                level, root, modelPath, owner.getVrrwScale(), owner.getVrrwTreeYawRad(),
                owner.getRingY(), owner.getRemovedVrrwComponents(), owner.getVrrwComponentIntervals());
        if (instance == null || instance.mesh == null || instance.mesh.isEmpty()) {
            return null;
        }
        TreeWorkApi.TargetToken token = tokenForStump(level, root, owner);
        return new Stump(root, owner, instance, token, new ChunkPos(root));
    }

    /**
     * Describes a chopped tree from its block entity. The mode is marked as known, and the
     * procedural flag comes from the entity.
     */
    private static VrrwTreeCompat.TreeInfo treeInfo(BlockPos root, AxeChoppedBlockEntity owner) {
        return new VrrwTreeCompat.TreeInfo(root, owner.getVrrwWoodType(), owner.getVrrwVariantId(),
                owner.isVrrwProcedural(), true, owner.getVrrwScale(), owner.getVrrwTreeYawRad());
    }

    /**
     * Converts a spatial index candidate into a token. Standing trees and stumps are found through
     * the external owner's anchor position, and entities through their own state.
     */
    @Nullable
    private static TreeWorkApi.TargetToken tokenForCandidate(
            ServerLevel level, ObjCollisionSpatialIndex.TreeWorkCandidate candidate) {
        if (candidate == null || candidate.instance() == null) {
            return null;
        }
        return switch (candidate.kind()) {
            case STANDING_TREE -> candidate.owner()
                    instanceof ObjCollisionSpatialIndex.ExternalOwner external
                    ? tokenForStanding(level, external.anchor(), loadedBlockEntity(level, external.anchor())
                    instanceof AxeChoppedBlockEntity chopped ? chopped : null,
                    candidate.instance())
                    : null;
            case FELLED_TREE, PORTABLE_PIECE -> candidate.owner()
                    instanceof FallingBlockClusterEntity tree
                    ? tokenForEntity(tree) : null;
            case CUT_STUMP -> candidate.owner()
                    instanceof ObjCollisionSpatialIndex.ExternalOwner external
                    ? tokenForStump(level, external.anchor()) : null;
        };
    }

    @Nullable
    private static TreeWorkApi.TargetToken tokenForToolHit(
            ServerLevel level, ObjCollisionSpatialIndex.TreeToolRayHit hit) {
        if (hit == null) {
            return null;
        }
        return switch (hit.kind()) {
            case STANDING_TREE -> hit.owner()
                    instanceof ObjCollisionSpatialIndex.ExternalOwner owner
                    ? tokenForStanding(level, owner.anchor(), loadedBlockEntity(level, owner.anchor())
                    instanceof AxeChoppedBlockEntity chopped ? chopped : null,
                    hit.instance()) : null;
            case FELLED_TREE -> hit.owner() instanceof FallingBlockClusterEntity tree
                    ? tokenForEntity(tree) : null;
            case CUT_STUMP -> hit.owner()
                    instanceof ObjCollisionSpatialIndex.ExternalOwner owner
                    ? tokenForStump(level, owner.anchor()) : null;
        };
    }

    /**
     * Revision of a standing token. With a block entity, it mixes the entity's mesh and ownership
     * revisions. Without one, it mixes the canonical mesh geometry signature with a fixed
     * constant. Either way the result is then mixed with the index's external generation for this
     * root, so a change in that generation also changes the token.
     */
    private static TreeWorkApi.TargetToken tokenForStanding(
            ServerLevel level, BlockPos root, @Nullable AxeChoppedBlockEntity owner,
            ObjCollisionInstance instance) {
        long revision;
        if (owner != null) {
            revision = mixRevision(owner.getMeshRevision(), owner.getVrrwOwnershipRevision());
        } else {
            // Without a block entity the revision comes from the canonical mesh signature.
            ObjCollisionMesh canonical = instance == null ? null : instance.canonicalMesh();
            revision = canonical == null ? 0L
                    : mixRevision(canonical.componentGeometrySignature(), 6004496007600623175L);
        }
        long generation = ObjCollisionSpatialIndex.externalGeneration(level,
                new ObjCollisionSpatialIndex.ExternalOwner(
                        "vrrw_trees_and_landscape:standing_tree", root));
        return new TreeWorkApi.TargetToken(
                TreeWorkApi.KIND_STANDING,
                root.asLong(), ZERO_UUID, mixRevision(revision, generation));
    }

    /**
     * Entity tokens carry no block position. Their identity is the UUID plus the collision
     * revision, and the kind follows the portable flag at the time of the call.
     */
    private static TreeWorkApi.TargetToken tokenForEntity(FallingBlockClusterEntity tree) {
        return new TreeWorkApi.TargetToken(
                tree.isPortableTreePiece() ? TreeWorkApi.KIND_PORTABLE : TreeWorkApi.KIND_FELLED,
                0L, tree.getUUID(), tree.getTreeCollisionRevision());
    }

    @Nullable
    private static TreeWorkApi.TargetToken tokenForStump(ServerLevel level, BlockPos root) {
        return level == null || root == null || !level.hasChunkAt(root)
                || !(loadedBlockEntity(level, root) instanceof CutStumpBlockEntity stump)
                ? null : tokenForStump(level, root, stump);
    }

    /**
     * Stump revision mixes the mesh revision, the stored mesh signature and the index generation
     * for the stump root.
     */
    private static TreeWorkApi.TargetToken tokenForStump(
            ServerLevel level, BlockPos root, CutStumpBlockEntity stump) {
        long generation = ObjCollisionSpatialIndex.externalGeneration(level,
                new ObjCollisionSpatialIndex.ExternalOwner("objanim:cut_stump", root));
        long ownerRevision = mixRevision(stump.getMeshRevision(), stump.getVrrwMeshSignature());
        return new TreeWorkApi.TargetToken(
                TreeWorkApi.KIND_STUMP,
                root.asLong(), ZERO_UUID, mixRevision(ownerRevision, generation));
    }

    @Nullable
    private static Probe probeCandidate(
            ServerLevel level, ObjCollisionSpatialIndex.TreeWorkCandidate candidate,
            Vec3 from, boolean branchFirst, @Nullable LevelRuntime budget) {
        if (candidate == null) {
            return null;
        }
        return probe(candidate.instance(), candidate.owner(), candidate.kind(), from, branchFirst, budget);
    }

    @Nullable
    private static Probe probeResolved(
            Resolved resolved, Vec3 from, boolean branchFirst, @Nullable LevelRuntime budget) {
        if (resolved == null || resolved.instance() == null) {
            return null;
        }
        // The kind is derived from the owner: portable cluster, other cluster, stump detail, and
        // standing tree for everything else.
        ObjCollisionSpatialIndex.TreeWorkKind kind =
                resolved.owner() instanceof FallingBlockClusterEntity tree && tree.isPortableTreePiece()
                        ? ObjCollisionSpatialIndex.TreeWorkKind.PORTABLE_PIECE
                        : resolved.owner() instanceof FallingBlockClusterEntity
                        ? ObjCollisionSpatialIndex.TreeWorkKind.FELLED_TREE
                        : resolved.detail() instanceof Stump
                        ? ObjCollisionSpatialIndex.TreeWorkKind.CUT_STUMP
                        : ObjCollisionSpatialIndex.TreeWorkKind.STANDING_TREE;
        return probe(resolved.instance(), resolved.owner(), kind, from, branchFirst, budget);
    }

    /**
     * Finds the surface point a worker would actually hit on one target and flags whether it lies
     * on a branch. Stumps search only their root component, portable pieces accept any visible
     * owned surface, and other kinds go through preferredVisibleHit. Returns INCOMPLETE_PROBE when
     * a budget ran out and null when nothing is visible.
     */
    @Nullable
    private static Probe probe(ObjCollisionInstance instance, Object owner,
                               ObjCollisionSpatialIndex.TreeWorkKind kind, Vec3 from,
                               boolean branchFirst, @Nullable LevelRuntime budget) {
        if (instance == null || instance.mesh == null || instance.mesh.isEmpty() || from == null) {
            return null;
        }
        if (kind == ObjCollisionSpatialIndex.TreeWorkKind.CUT_STUMP) {
            if (!(owner instanceof CutStumpBlockEntity stump)) {
                return null;
            }
            SurfaceSearch root = rayToStumpComponent(instance, from,
                    stump.getVrrwRootComponent(), budget);
            if (!root.complete()) {
                return INCOMPLETE_PROBE;
            }
            // Stumps are only worked on their root component.
            return root.hit() == null ? null : new Probe(
                    root.hit(), false, from.distanceToSqr(root.hit().position()), true);
        }
        if (kind == ObjCollisionSpatialIndex.TreeWorkKind.PORTABLE_PIECE) {
            // Portable pieces accept any visible owned surface.
            SurfaceSearch portable = rayToAnyVisible(instance, from, budget);
            if (!portable.complete()) {
                return INCOMPLETE_PROBE;
            }
            // The branch flag is true here, because this block runs only for the portable kind.
            return portable.hit() == null ? null : new Probe(
                    portable.hit(), kind
                    == ObjCollisionSpatialIndex.TreeWorkKind.PORTABLE_PIECE,
                    from.distanceToSqr(portable.hit().position()), true);
        }
        PreferredHit preferred = preferredVisibleHit(
                instance, owner, from, branchFirst, budget);
        if (preferred == INCOMPLETE_PREFERRED) {
            return INCOMPLETE_PROBE;
        }
        if (preferred == null) {
            return null;
        }
        ObjCollisionRaycaster.Hit hit = preferred.hit();
        int component = instance.canonicalComponentForTriangle(hit.triangle());
        ObjCollisionMesh canonicalMesh = instance.canonicalMesh();
        int root = canonicalMesh == null ? -1 : canonicalMesh.rootComponent();
        // Felled trunks remap the hit through their canonical axe mapping, so the component and
        // root ids match those used when the trunk is chopped.
        if (owner instanceof FallingBlockClusterEntity tree
                && !tree.isPortableTreePiece()) {
            var canonical = tree.resolveCanonicalAxeHit(hit);
            if (canonical != null) {
                component = canonical.componentId();
                root = canonical.rootComponent();
            }
        }
        // A hit on an unknown component, with an id below zero, does not count as a branch.
        boolean branch = kind
                == ObjCollisionSpatialIndex.TreeWorkKind.PORTABLE_PIECE
                || component >= 0 && component != root;
        return new Probe(hit, branch, from.distanceToSqr(hit.position()), true);
    }

    /**
     * Chooses the component a worker should hit next and finds its visible surface. An owned notch
     * already in progress wins outright. Otherwise root-first mode searches only the root, and
     * branch-first mode takes the nearest visible branch, falling back to the root when none is
     * visible. Branch scans keep their progress in a branch cursor, so a budget cut answers
     * INCOMPLETE_PREFERRED and the next call continues where it stopped.
     */
    @Nullable
    private static PreferredHit preferredVisibleHit(
            ObjCollisionInstance instance, Object owner, Vec3 from, boolean branchFirst,
            @Nullable LevelRuntime budget) {
        if (owner instanceof FallingBlockClusterEntity tree && !tree.isPortableTreePiece()) {
            return preferredVisibleFelledHit(instance, tree, from, branchFirst, budget);
        }
        ObjCollisionMesh mesh = instance.canonicalMesh();
        if (mesh == null || mesh.isEmpty()) {
            return null;
        }
        int root = mesh.rootComponent();
        // A completed notch is searched first, otherwise the newest progressed notch.
        int activeComponent = -1;
        if (owner instanceof AxeChoppedBlockEntity chopped) {
            List<AxeChoppedBlockEntity.Notch> notches = chopped.getNotches();
            int progressedComponent = -1;
            // Notches are walked newest first. The first completed notch found wins; otherwise the
            // newest notch with progress is used.
            for (int index = notches.size() - 1; index >= 0; index--) {
                AxeChoppedBlockEntity.Notch notch = notches.get(index);
                if (notch == null || !mandatoryRetryNotch(
                        notch,
                        mesh.componentGeometrySignature(),
                        !chopped.isVrrwComponentRemoved(notch.componentId))) {
                    continue;
                }
                if (notch.ringProgress >= 8) {
                    activeComponent = notch.componentId;
                    break;
                }
                if (progressedComponent < 0) {
                    progressedComponent = notch.componentId;
                }
            }
            if (activeComponent < 0) {
                activeComponent = progressedComponent;
            }
        } else if (owner instanceof FallingBlockClusterEntity tree) {
            AxeChoppedBlockEntity.Notch active = tree.getActiveTreeNotch();
            if (mandatoryRetryNotch(active, tree.getTreeMeshSignature(),
                    active != null && tree.ownsVrrwComponent(active.componentId))) {
                activeComponent = active.componentId;
            }
        }
        // A chosen notch component that is not visible yields null rather than falling back to
        // other components.
        if (activeComponent >= 0) {
            SurfaceSearch active = rayToComponent(
                    instance, from, activeComponent, budget);
            return !active.complete() ? INCOMPLETE_PREFERRED
                    : active.hit() == null ? null
                    : new PreferredHit(activeComponent, active.hit(), true);
        }
        if (!branchFirst) {
            SurfaceSearch rootHit = rayToComponent(
                    instance, from, root, budget);
            return !rootHit.complete() ? INCOMPLETE_PREFERRED
                    : rootHit.hit() == null ? null
                    : new PreferredHit(root, rootHit.hit(), true);
        }

        // Branches win over the root even when the trunk is nearer; the search resumes from
        // its cursor, and the root is searched only when no branch is visible.
        int componentCount = mesh.components.componentCount();
        // The progress record holds the next component id to test plus the best branch found so
        // far, so a resumed scan keeps comparing against earlier results.
        BranchProgress progress = budget == null ? BranchProgress.START
                : budget.branchCursor(instance, from, COMPONENT_MAP_AUTHORED);
        int bestId = progress.bestComponent();
        ObjCollisionRaycaster.Hit bestHit = progress.bestHit();
        double bestDistance = progress.bestDistanceSqr();
        for (int nextId = Math.min(componentCount, Math.max(0, progress.nextComponent()));
                nextId < componentCount; nextId++) {
            // One sample is charged for every component id visited, including the root and unowned
            // ones, so a mesh with many components costs at least that many samples.
            if (budget != null && !budget.chargeComponentSample()) {
                budget.branchCursor(instance, from, COMPONENT_MAP_AUTHORED,
                        new BranchProgress(nextId, bestId, bestHit, bestDistance));
                return INCOMPLETE_PREFERRED;
            }
            if (nextId == root || !ownsComponent(owner, nextId)) {
                continue;
            }
            SurfaceSearch branch = rayToComponent(
                    instance, from, nextId, budget);
            if (!branch.complete()) {
                if (budget != null) {
                    budget.branchCursor(instance, from, COMPONENT_MAP_AUTHORED,
                            new BranchProgress(nextId, bestId, bestHit, bestDistance));
                }
                return INCOMPLETE_PREFERRED;
            }
            if (branch.hit() == null) {
                continue;
            }
            double distance = from.distanceToSqr(branch.hit().position());
            // Ties in distance go to the lower component id, which keeps the choice independent of
            // where the scan resumed.
            if (bestHit == null || distance < bestDistance
                    || distance == bestDistance && nextId < bestId) {
                bestId = nextId;
                bestHit = branch.hit();
                bestDistance = distance;
            }
        }
        if (bestHit != null) {
            if (budget != null) {
                budget.clearBranchCursor(instance, from, COMPONENT_MAP_AUTHORED);
            }
            return new PreferredHit(bestId, bestHit, true);
        }
        // Marks the branch scan finished before the root search. If that search runs out of
        // budget, the next call goes straight back to the root.
        if (budget != null) {
            budget.branchCursor(instance, from, COMPONENT_MAP_AUTHORED,
                    new BranchProgress(componentCount, -1, null, Double.POSITIVE_INFINITY));
        }
        SurfaceSearch rootHit = rayToComponent(
                instance, from, root, budget);
        if (!rootHit.complete()) {
            return INCOMPLETE_PREFERRED;
        }
        if (budget != null) {
            budget.clearBranchCursor(instance, from, COMPONENT_MAP_AUTHORED);
        }
        return rootHit.hit() == null ? null
                : new PreferredHit(root, rootHit.hit(), true);
    }

    /**
     * Felled-trunk version of preferredVisibleHit. Component ids and surfaces come from the
     * trunk's axe collision section, and only components the trunk owns and the section contains
     * are searched.
     */
    @Nullable
    private static PreferredHit preferredVisibleFelledHit(
            ObjCollisionInstance instance, FallingBlockClusterEntity tree, Vec3 from,
            boolean branchFirst, @Nullable LevelRuntime budget) {
        FelledTrunkCollisionMesh.Section section = tree.getAxeCollisionSection();
        if (section == null || section.isEmpty()) {
            return null;
        }
        int root = section.rootComponent();
        AxeChoppedBlockEntity.Notch active = tree.getActiveTreeNotch();
        if (mandatoryRetryNotch(active, section.meshSignature(),
                active != null && tree.ownsVrrwComponent(active.componentId))) {
            SurfaceSearch hit = rayToCanonicalComponent(
                    instance, section, from, active.componentId, budget);
            return !hit.complete() ? INCOMPLETE_PREFERRED
                    : hit.hit() == null ? null
                    : new PreferredHit(active.componentId, hit.hit(), true);
        }
        if (!branchFirst) {
            SurfaceSearch hit = rayToCanonicalComponent(
                    instance, section, from, root, budget);
            return !hit.complete() ? INCOMPLETE_PREFERRED
                    : hit.hit() == null ? null
                    : new PreferredHit(root, hit.hit(), true);
        }
        int componentCount = section.componentCount();
        BranchProgress progress = budget == null ? BranchProgress.START
                : budget.branchCursor(instance, from, COMPONENT_MAP_FELLED);
        int bestId = progress.bestComponent();
        ObjCollisionRaycaster.Hit bestHit = progress.bestHit();
        double bestDistance = progress.bestDistanceSqr();
        for (int nextId = Math.min(componentCount, Math.max(0, progress.nextComponent()));
                nextId < componentCount; nextId++) {
            if (budget != null && !budget.chargeComponentSample()) {
                budget.branchCursor(instance, from, COMPONENT_MAP_FELLED,
                        new BranchProgress(nextId, bestId, bestHit, bestDistance));
                return INCOMPLETE_PREFERRED;
            }
            if (nextId == root || !tree.ownsVrrwComponent(nextId)
                    || section.component(nextId) == null) {
                continue;
            }
            SurfaceSearch hit = rayToCanonicalComponent(
                    instance, section, from, nextId, budget);
            if (!hit.complete()) {
                if (budget != null) {
                    budget.branchCursor(instance, from, COMPONENT_MAP_FELLED,
                            new BranchProgress(nextId, bestId, bestHit, bestDistance));
                }
                return INCOMPLETE_PREFERRED;
            }
            if (hit.hit() == null) {
                continue;
            }
            double distance = from.distanceToSqr(hit.hit().position());
            if (bestHit == null || distance < bestDistance
                    || distance == bestDistance && nextId < bestId) {
                bestId = nextId;
                bestHit = hit.hit();
                bestDistance = distance;
            }
        }
        if (bestHit != null) {
            if (budget != null) {
                budget.clearBranchCursor(instance, from, COMPONENT_MAP_FELLED);
            }
            return new PreferredHit(bestId, bestHit, true);
        }
        if (budget != null) {
            budget.branchCursor(instance, from, COMPONENT_MAP_FELLED,
                    new BranchProgress(componentCount, -1, null, Double.POSITIVE_INFINITY));
        }
        SurfaceSearch rootHit = rayToCanonicalComponent(
                instance, section, from, root, budget);
        if (!rootHit.complete()) {
            return INCOMPLETE_PREFERRED;
        }
        if (budget != null) {
            budget.clearBranchCursor(instance, from, COMPONENT_MAP_FELLED);
        }
        return rootHit.hit() == null ? null
                : new PreferredHit(root, rootHit.hit(), true);
    }

    /**
     * Ownership by owner type. A chopped block entity owns every component not marked as removed,
     * a falling cluster owns exactly those it reports, and any other owner owns all components.
     */
    private static boolean ownsComponent(
            Object owner, int componentId) {
        return owner instanceof AxeChoppedBlockEntity chopped
                && chopped.isVrrwComponentRemoved(componentId)
                ? false : !(owner instanceof FallingBlockClusterEntity tree)
                || tree.ownsVrrwComponent(componentId);
    }

    /**
     * A notch must be retried on the next hit when it belongs to an owned component, carries a
     * non-zero mesh signature equal to the current one, and has progress from 1 to 8. Progress 8
     * counts too, so a completed notch whose split failed stays the forced target.
     */
    static boolean mandatoryRetryNotch(
            @Nullable AxeChoppedBlockEntity.Notch notch, long meshSignature, boolean owned) {
        return notch != null && owned && notch.componentId >= 0
                && notch.meshSignature != 0L && notch.meshSignature == meshSignature
                && notch.ringProgress > 0 && notch.ringProgress <= 8;
    }

    /**
     * Resumable search for the first visible surface of one component. The cursor stores the next
     * triangle and the count visited so far, and each call spends at most the remaining triangle
     * and ray budgets. The search is complete when it hits or when the visited count reaches the
     * mesh's triangle count. Otherwise it returns incomplete, and the stored cursor lets the next
     * call continue.
     */
    private static SurfaceSearch rayToComponent(
            ObjCollisionInstance instance, Vec3 from, int componentId,
            @Nullable LevelRuntime budget) {
        ObjCollisionMesh canonicalMesh = instance.canonicalMesh();
        ObjMeshComponents.Component component = canonicalMesh == null
                ? null : canonicalMesh.component(componentId);
        // A component the mesh does not have counts as a completed search with no hit.
        if (component == null) {
            return new SurfaceSearch(null, true);
        }
        int triangles = instance.mesh.triangleCount();
        ComponentProgress progress = budget == null ? ComponentProgress.START
                : budget.componentCursor(instance, from, componentId, COMPONENT_MAP_AUTHORED);
        int remainingTriangles = Math.max(0, triangles - progress.visitedTriangles());
        // A stored cursor that already covers every triangle ends the search with no hit and
        // clears the cursor.
        if (remainingTriangles <= 0) {
            if (budget != null) {
                budget.componentCursor(instance, from, componentId,
                        COMPONENT_MAP_AUTHORED, 0, 0, true);
            }
            return new SurfaceSearch(null, true);
        }
        int triangleBudget = budget == null ? remainingTriangles
                : Math.min(remainingTriangles, budget.remainingComponentTriangles());
        int rayBudget = budget == null ? safeRayBudget(triangles)
                : Math.min(safeRayBudget(triangles), budget.remainingBvhRays());
        // Fewer than two rays or no triangle credit means no progress is possible in this tick.
        if (triangleBudget <= 0 || rayBudget < 2) {
            return new SurfaceSearch(null, false);
        }
        // Instances with a canonical section map triangles through that section.
        FelledTrunkCollisionMesh.Section canonicalSection =
                instance.canonicalSection();
        ObjCollisionRaycaster.VisibleComponentQuery query =
                canonicalSection == null
                ? ObjCollisionRaycaster.queryVisibleComponent(
                instance, from, componentId, progress.nextTriangle(),
                triangleBudget, rayBudget)
                : ObjCollisionRaycaster.queryVisibleCanonicalComponent(
                instance, from, canonicalSection, componentId,
                progress.nextTriangle(), triangleBudget, rayBudget);
        // Work is charged after the query runs. A charge that does not fit returns incomplete
        // without moving the cursor, so that slice will be scanned again.
        if (budget != null && !budget.chargeComponentWork(
                query.triangleVisits(), query.bvhRays())) {
            return new SurfaceSearch(null, false);
        }
        // Example: with 300 triangles, 200 visited earlier and 150 more now, visited is capped at
        // 300 and the search is complete.
        int visited = Math.min(triangles, progress.visitedTriangles() + query.triangleVisits());
        boolean complete = query.hit() != null || visited >= triangles;
        if (budget != null) {
            budget.componentCursor(instance, from, componentId, COMPONENT_MAP_AUTHORED,
                    query.nextTriangle(), visited, complete);
        }
        return new SurfaceSearch(query.hit(), complete);
    }

    // Searches one component of the rebuilt stump mesh.
    private static SurfaceSearch rayToStumpComponent(
            ObjCollisionInstance instance, Vec3 from, int componentId,
            @Nullable LevelRuntime budget) {
        int triangles = instance == null || instance.mesh == null
                ? 0 : instance.mesh.triangleCount();
        if (triangles <= 0 || componentId < 0) {
            return new SurfaceSearch(null, true);
        }
        ComponentProgress progress = budget == null ? ComponentProgress.START
                : budget.componentCursor(instance, from, componentId, COMPONENT_MAP_STUMP);
        int remainingTriangles = Math.max(0, triangles - progress.visitedTriangles());
        if (remainingTriangles <= 0) {
            if (budget != null) {
                budget.componentCursor(instance, from, componentId,
                        COMPONENT_MAP_STUMP, 0, 0, true);
            }
            return new SurfaceSearch(null, true);
        }
        int triangleBudget = budget == null ? remainingTriangles
                : Math.min(remainingTriangles, budget.remainingComponentTriangles());
        int rayBudget = budget == null ? safeRayBudget(triangles)
                : Math.min(safeRayBudget(triangles), budget.remainingBvhRays());
        if (triangleBudget <= 0 || rayBudget < 2) {
            return new SurfaceSearch(null, false);
        }
        ObjCollisionRaycaster.VisibleComponentQuery query =
                ObjCollisionRaycaster.queryVisibleStumpComponent(
                        instance, from, componentId, progress.nextTriangle(),
                        triangleBudget, rayBudget);
        if (budget != null && !budget.chargeComponentWork(
                query.triangleVisits(), query.bvhRays())) {
            return new SurfaceSearch(null, false);
        }
        int visited = Math.min(triangles, progress.visitedTriangles() + query.triangleVisits());
        boolean complete = query.hit() != null || visited >= triangles;
        if (budget != null) {
            budget.componentCursor(instance, from, componentId, COMPONENT_MAP_STUMP,
                    query.nextTriangle(), visited, complete);
        }
        return new SurfaceSearch(query.hit(), complete);
    }

    /**
     * Same resumable search as rayToComponent, except that component ids and their triangles come
     * from a felled trunk's collision section.
     */
    private static SurfaceSearch rayToCanonicalComponent(
            ObjCollisionInstance instance, FelledTrunkCollisionMesh.Section section, Vec3 from,
            int componentId, @Nullable LevelRuntime budget) {
        ObjMeshComponents.Component component = section.component(componentId);
        if (component == null) {
            return new SurfaceSearch(null, true);
        }
        int triangles = instance.mesh.triangleCount();
        ComponentProgress progress = budget == null ? ComponentProgress.START
                : budget.componentCursor(instance, from, componentId, COMPONENT_MAP_FELLED);
        int remainingTriangles = Math.max(0, triangles - progress.visitedTriangles());
        if (remainingTriangles <= 0) {
            if (budget != null) {
                budget.componentCursor(instance, from, componentId,
                        COMPONENT_MAP_FELLED, 0, 0, true);
            }
            return new SurfaceSearch(null, true);
        }
        int triangleBudget = budget == null ? remainingTriangles
                : Math.min(remainingTriangles, budget.remainingComponentTriangles());
        int rayBudget = budget == null ? safeRayBudget(triangles)
                : Math.min(safeRayBudget(triangles), budget.remainingBvhRays());
        if (triangleBudget <= 0 || rayBudget < 2) {
            return new SurfaceSearch(null, false);
        }
        ObjCollisionRaycaster.VisibleComponentQuery query =
                ObjCollisionRaycaster.queryVisibleCanonicalComponent(
                        instance, from, section, componentId,
                        progress.nextTriangle(), triangleBudget, rayBudget);
        if (budget != null && !budget.chargeComponentWork(
                query.triangleVisits(), query.bvhRays())) {
            return new SurfaceSearch(null, false);
        }
        int visited = Math.min(triangles, progress.visitedTriangles() + query.triangleVisits());
        boolean complete = query.hit() != null || visited >= triangles;
        if (budget != null) {
            budget.componentCursor(instance, from, componentId,
                    COMPONENT_MAP_FELLED, query.nextTriangle(), visited, complete);
        }
        return new SurfaceSearch(query.hit(), complete);
    }

    /**
     * Resumable search for any visible surface the instance owns, used for portable pieces. Its
     * cursors use component -1 in the portable mapping.
     */
    @Nullable
    private static SurfaceSearch rayToAnyVisible(ObjCollisionInstance instance, Vec3 from,
                                                 @Nullable LevelRuntime budget) {
        int triangles = instance == null || instance.mesh == null ? 0 : instance.mesh.triangleCount();
        if (triangles <= 0) {
            return new SurfaceSearch(null, true);
        }
        ComponentProgress progress = budget == null ? ComponentProgress.START
                : budget.componentCursor(instance, from, -1, COMPONENT_MAP_PORTABLE);
        int remainingTriangles = Math.max(0, triangles - progress.visitedTriangles());
        if (remainingTriangles <= 0) {
            if (budget != null) {
                budget.componentCursor(instance, from, -1, COMPONENT_MAP_PORTABLE, 0, 0, true);
            }
            return new SurfaceSearch(null, true);
        }
        int triangleBudget = budget == null ? remainingTriangles
                : Math.min(remainingTriangles, budget.remainingComponentTriangles());
        // Without a budget, the ray limit is one per triangle, and at least one. With a budget, it
        // is whatever rays remain.
        int rayBudget = budget == null ? Math.max(1, triangles) : budget.remainingBvhRays();
        if (triangleBudget <= 0 || rayBudget <= 0) {
            return new SurfaceSearch(null, false);
        }
        ObjCollisionRaycaster.VisibleComponentQuery query =
                ObjCollisionRaycaster.queryVisibleOwnedSurface(instance, from,
                        progress.nextTriangle(), triangleBudget, rayBudget);
        if (budget != null && !budget.chargeComponentWork(
                query.triangleVisits(), query.bvhRays())) {
            return new SurfaceSearch(null, false);
        }
        int visited = Math.min(triangles, progress.visitedTriangles() + query.triangleVisits());
        boolean complete = query.hit() != null || visited >= triangles;
        if (budget != null) {
            budget.componentCursor(instance, from, -1, COMPONENT_MAP_PORTABLE,
                    query.nextTriangle(), visited, complete);
        }
        return new SurfaceSearch(query.hit(), complete);
    }

    /**
     * Ray allowance for a mesh: twice the triangle count, at least 2 and at most 256. For example,
     * 50 triangles allow 100 rays and 0 triangles allow 2.
     */
    private static int safeRayBudget(int triangles) {
        return triangles >= 128 ? 256 : Math.max(2, triangles * 2);
    }

    /**
     * Squared distance from a point to the nearest point of a box, zero inside it. For example,
     * point (0,0,0) and box (1,2,-1)-(3,4,1) give 1 + 4 + 0 = 5.
     */
    private static double pointAabbDistanceSqr(Vec3 point, AABB box) {
        double dx = point.x < box.minX ? box.minX - point.x
                : point.x > box.maxX ? point.x - box.maxX : 0.0;
        double dy = point.y < box.minY ? box.minY - point.y
                : point.y > box.maxY ? point.y - box.maxY : 0.0;
        double dz = point.z < box.minZ ? box.minZ - point.z
                : point.z > box.maxZ ? point.z - box.maxZ : 0.0;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Predicts whether the next hit completes a notch, so claim capacity can be checked before
     * cutting. The hit's cut plane is the quantized height on the root, or the quantized
     * projection onto a branch's axis. A notch on the same component and mesh whose quantized
     * plane has identical bits decides the answer, completing when its progress is at least 7. No
     * matching notch means a fresh notch, which does not complete.
     */
    private static boolean standingHitWillComplete(
            AxeChoppedBlockEntity owner, @Nullable ObjMeshComponents.Component component,
            @Nullable ObjCollisionMesh mesh, @Nullable Vec3 localHit) {
        if (owner == null || component == null || mesh == null || localHit == null) {
            return false;
        }
        int componentId = component.id();
        double cutPlane = componentId == mesh.rootComponent()
                ? TreeComponentFragments.quantize(localHit.y)
                : TreeComponentFragments.quantize(TreeComponentFragments.projection(component, localHit));
        for (AxeChoppedBlockEntity.Notch notch : owner.getNotches()) {
            if (notch == null || notch.componentId != componentId
                    || notch.meshSignature != mesh.componentGeometrySignature()) {
                continue;
            }
            double existingPlane = componentId == mesh.rootComponent()
                    ? TreeComponentFragments.quantize(notch.localHit().y)
                    : TreeComponentFragments.quantize(
                    TreeComponentFragments.projection(component, notch.localHit()));
            if (Double.doubleToLongBits(existingPlane) == Double.doubleToLongBits(cutPlane)) {
                return notch.ringProgress >= 7;
            }
        }
        return false;
    }

    // True when the next hit on the active notch of this component completes it.
    private static boolean felledHitWillComplete(
            FallingBlockClusterEntity trunk,
            FallingBlockClusterEntity.CanonicalAxeHit hit,
            @Nullable AxeChoppedBlockEntity.Notch active) {
        // Felled version: completion is predicted only for the trunk's single active notch with
        // the same component and mesh signature.
        return trunk != null && hit != null && active != null
                && active.ringProgress >= 7
                && active.componentId == hit.componentId()
                && active.meshSignature == hit.meshSignature();
    }

    private static ServerPlayer permissionPlayer(
            ServerLevel level, LivingEntity worker, @Nullable ServerPlayer supplied) {
        // A supplied player from another level, or one that has been removed, is ignored.
        if (supplied != null && supplied.serverLevel() == level && !supplied.isRemoved()) {
            return supplied;
        }
        return worker instanceof ServerPlayer player && player.serverLevel() == level
                ? player : FakePlayerFactory.get(level, AUTOMATION_PROFILE);
    }

    /**
     * Tests that the straight path from eye to hit is clear of block colliders, ignoring fluids. A
     * clip that misses passes, as does one that stops on the allowed owner block. Otherwise the
     * blocking point must lie no nearer the eye than the hit, within 1e-6, so a block hit at or
     * beyond the target does not block.
     */
    private static boolean hasWorldLineOfSight(ServerLevel level, LivingEntity worker, Vec3 eye,
                                               Vec3 exactHit, @Nullable BlockPos allowedOwner) {
        BlockHitResult obstruction = level.clip(new ClipContext(
                eye, exactHit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker));
        if (obstruction.getType() == HitResult.Type.MISS
                || allowedOwner != null && obstruction.getBlockPos().equals(allowedOwner)) {
            return true;
        }
        return eye.distanceToSqr(obstruction.getLocation()) + 1.0e-6 >= eye.distanceToSqr(exactHit);
    }

    /**
     * Maps a normal to the horizontal face it points toward most, ignoring y; ties go to x. For
     * example, (0.3, 0.9, -0.5) gives NORTH. Non-finite input falls back to NORTH.
     */
    private static Direction horizontalFace(Vec3 normal) {
        if (normal == null || !finite(normal.x, normal.y, normal.z)) {
            return Direction.NORTH;
        }
        return Math.abs(normal.x) >= Math.abs(normal.z)
                ? normal.x >= 0.0 ? Direction.EAST : Direction.WEST
                : normal.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Face of the dominant axis, with ties resolved x, then y, then z. For example, (0.5, -0.5,
     * 0.2) gives EAST.
     */
    private static Direction faceFromNormal(Vec3 normal) {
        if (normal == null || !finite(normal.x, normal.y, normal.z)) {
            return Direction.NORTH;
        }
        double x = Math.abs(normal.x);
        double y = Math.abs(normal.y);
        double z = Math.abs(normal.z);
        if (x >= y && x >= z) {
            return normal.x >= 0.0 ? Direction.EAST : Direction.WEST;
        }
        if (y >= z) {
            return normal.y >= 0.0 ? Direction.UP : Direction.DOWN;
        }
        return normal.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume) {
        // A null player makes playSound send the sound to every nearby player, the worker
        // included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, 1.0F);
    }

    /**
     * A valid worker is living and present in this level, and the call runs on the server thread;
     * spectating players are excluded.
     */
    private static boolean validWorker(ServerLevel level, LivingEntity worker) {
        return serverThread(level) && worker != null && worker.level() == level && worker.isAlive()
                && !worker.isRemoved() && (!(worker instanceof ServerPlayer player)
                || !player.isSpectator());
    }

    /**
     * Only non-player workers take claims. Players are neither blocked by the claim table nor
     * recorded in it.
     */
    private static boolean usesClaims(LivingEntity worker) {
        return !(worker instanceof ServerPlayer);
    }

    /**
     * Statuses that end work on a target and so release the worker's claim. Any other status
     * leaves the claim to the handlers' transfers.
     */
    private static boolean terminalClaimStatus(int status) {
        return status == TreeWorkApi.INVALID
                || status == TreeWorkApi.STALE
                || status == TreeWorkApi.DENIED
                || status == TreeWorkApi.UNSUPPORTED
                || status == TreeWorkApi.NO_TOOL
                || status == TreeWorkApi.NEED_SHOVEL;
    }

    private static void releaseClaim(ServerLevel level, LivingEntity worker,
                                     @Nullable TreeWorkApi.TargetToken token) {
        if (usesClaims(worker)) {
            runtime(level).release(token, worker.getUUID());
        }
    }

    private static boolean serverThread(ServerLevel level) {
        return level != null && level.getServer() != null && level.getServer().isSameThread();
    }

    /**
     * Runs or resumes the nearest-tree-surface ray scan for one caller and one exact ray. The
     * pending ray keeps the scan cursor and the best hit so far, and any change to the start or
     * end starts a new scan. With a null budget, the per-tick maxima serve as limits without
     * charging. A charge that does not fit returns an incomplete result carrying the stored best
     * and cursor, and leaves the pending ray unchanged.
     */
    private static ObjCollisionSpatialIndex.TreeToolRayQuery toolRayQuery(
            ServerLevel level, @Nullable LivingEntity caller, Vec3 from, Vec3 to,
            @Nullable LevelRuntime budget) {
        LevelRuntime state = runtime(level);
        UUID callerId = caller == null ? ZERO_UUID : caller.getUUID();
        PendingRayQuery pending = state.pendingRay(
                callerId, new RaySignature(from.x, from.y, from.z, to.x, to.y, to.z),
                level.getGameTime());
        int handles = budget == null
                ? MAX_HANDLE_VISITS_PER_LEVEL_TICK : budget.remainingHandleVisits();
        int rays = budget == null
                ? MAX_BVH_RAYS_PER_LEVEL_TICK : budget.remainingBvhRays();
        if (handles <= 0 || rays <= 0) {
            return new ObjCollisionSpatialIndex.TreeToolRayQuery(
                    false, pending.best, 0, 0, pending.cursor, false);
        }
        ObjCollisionSpatialIndex.TreeToolRayQuery query =
                ObjCollisionSpatialIndex.queryNearestTreeToolHit(
                        level, from, to, pending.cursor, pending.best, handles, rays);
        if (budget != null && (!budget.chargeHandleVisits(query.handleVisits())
                || !budget.chargeBvhRays(query.bvhRays()))) {
            return new ObjCollisionSpatialIndex.TreeToolRayQuery(
                    false, pending.best, 0, 0, pending.cursor, false);
        }
        // A finished scan drops the caller's pending ray. An unfinished one stores the
        // continuation and the best hit found so far.
        if (query.complete()) {
            state.clearRay(callerId, pending);
        } else {
            state.continueRay(callerId, pending, query.continuation(),
                    query.hit(), level.getGameTime());
        }
        return query;
    }

    /**
     * Reads a block entity only from a chunk already loaded to FULL status. The false argument
     * asks the chunk source not to load the chunk, so unloaded positions give null.
     */
    @Nullable
    private static BlockEntity loadedBlockEntity(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        Object chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                ChunkStatus.FULL, false);
        return chunk instanceof LevelChunk loaded ? loaded.getBlockEntity(pos) : null;
    }

    /**
     * Reach must be finite and lie in (0, 16].
     */
    private static boolean validReach(double reach) {
        return Double.isFinite(reach) && reach > 0.0 && reach <= MAX_REACH;
    }

    @Nullable
    private static Vec3 finitePoint(double x, double y, double z) {
        return finite(x, y, z) ? new Vec3(x, y, z) : null;
    }

    @Nullable
    private static Vec3 finiteDirection(double x, double y, double z) {
        if (!finite(x, y, z)) {
            return null;
        }
        Vec3 direction = new Vec3(x, y, z);
        // A direction whose squared length is at most 1e-12 counts as no direction. Any other
        // direction is normalized to length 1.
        return direction.lengthSqr() > 1.0e-12 ? direction.normalize() : null;
    }

    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Combines two 64-bit values into one key. The second value is rotated left by 29 before the
     * xor, so swapping the arguments gives a different result. The xor-shift and multiply steps
     * then spread each input bit across the output.
     */
    private static long mixRevision(long first, long second) {
        long mixed = first ^ Long.rotateLeft(second, 29) ^ 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return mixed;
    }

    /** Canonical species key of a resolved target, or empty when unknown. */
    private static String speciesForResolved(@Nullable Resolved resolved) {
        if (resolved == null) {
            return "";
        }
        if (resolved.detail() instanceof Standing standing) {
            return canonicalSpecies(standing.tree().woodType());
        }
        if (resolved.detail() instanceof Stump stump) {
            return canonicalSpecies(stump.owner().getVrrwWoodType());
        }
        // Felled and portable pieces read their wood name from their entity data.
        if (resolved.owner() instanceof FallingBlockClusterEntity tree) {
            return canonicalSpecies(tree.getDataTag().getString("VrrwWood"));
        }
        return "";
    }

    /**
     * Trims and lowercases the name, then accepts only the eight names listed. For example, "
     * Dark_Oak " gives "dark_oak", and any other name gives an empty result.
     */
    private static String canonicalSpecies(@Nullable String value) {
        if (value == null) {
            return "";
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "oak" -> "oak";
            case "spruce" -> "spruce";
            case "birch" -> "birch";
            case "jungle" -> "jungle";
            case "acacia" -> "acacia";
            case "dark_oak" -> "dark_oak";
            case "mangrove" -> "mangrove";
            case "cherry" -> "cherry";
            default -> "";
        };
    }

    private static boolean claimCall(ServerLevel level, UUID caller) {
        return runtime(level).claimPermit(caller, level.getGameTime());
    }

    /**
     * Creates the runtime on first use. The lock keeps the identity map consistent if it is
     * touched from more than one thread.
     */
    private static LevelRuntime runtime(ServerLevel level) {
        synchronized (RUNTIMES) {
            return RUNTIMES.computeIfAbsent(level, ignored -> new LevelRuntime());
        }
    }

    /**
     * Moves a non-player worker's claim from the old token to the refreshed one. transfer checks
     * capacity first and leaves the old claim in place if the move cannot be made.
     */
    private static void transferClaim(ServerLevel level, LivingEntity worker,
                                      @Nullable TreeWorkApi.TargetToken oldToken,
                                      @Nullable TreeWorkApi.TargetToken refreshed,
                                      ChunkPos anchor) {
        if (usesClaims(worker)) {
            runtime(level).transfer(oldToken, refreshed, worker.getUUID(),
                    anchor, level.getGameTime());
        }
    }

    /**
     * Split counterpart of transferClaim: the worker ends up holding both the surviving target and
     * the spawned piece, each anchored to its own chunk.
     */
    private static void transferClaimsAfterSplit(
            ServerLevel level, LivingEntity worker,
            @Nullable TreeWorkApi.TargetToken oldToken,
            @Nullable TreeWorkApi.TargetToken refreshed,
            @Nullable TreeWorkApi.TargetToken child,
            ChunkPos refreshedChunk, ChunkPos childChunk) {
        if (!usesClaims(worker)) {
            return;
        }
        LevelRuntime runtime = runtime(level);
        runtime.transferSplit(oldToken, refreshed, child, worker.getUUID(),
                refreshedChunk, childChunk, level.getGameTime());
    }

    /**
     * Chunk a claim is anchored to: the external owner's anchor block, the entity's block
     * position, or the hit position for any other owner.
     */
    private static ChunkPos anchorChunk(Object owner, Vec3 hit) {
        if (owner instanceof ObjCollisionSpatialIndex.ExternalOwner external) {
            return new ChunkPos(external.anchor());
        }
        if (owner instanceof Entity entity) {
            return new ChunkPos(entity.blockPosition());
        }
        return new ChunkPos(BlockPos.containing(hit));
    }

    /**
     * Lower values win in CANDIDATE_ORDER. Felled trunks and portable pieces come first, then
     * stumps, then standing trees, whatever their distance.
     */
    private static int candidatePriority(ObjCollisionSpatialIndex.TreeWorkKind kind) {
        return switch (kind) {
            case FELLED_TREE, PORTABLE_PIECE -> 0;
            case CUT_STUMP -> 1;
            case STANDING_TREE -> 2;
        };
    }

    /**
     * Missing hit coordinates are reported as NaN.
     */
    private static TreeWorkApi.TargetResult target(int status,
                                                   @Nullable TreeWorkApi.TargetToken token,
                                                   @Nullable Vec3 hit) {
        return new TreeWorkApi.TargetResult(status, token,
                hit == null ? Double.NaN : hit.x,
                hit == null ? Double.NaN : hit.y,
                hit == null ? Double.NaN : hit.z);
    }

    /**
     * Progress is clamped to at least 0 and reported against a fixed maximum of 8 ring steps.
     */
    private static TreeWorkApi.WorkResult result(int status,
                                                 @Nullable TreeWorkApi.TargetToken current,
                                                 @Nullable TreeWorkApi.TargetToken spawned,
                                                 @Nullable Vec3 hit,
                                                 int progress,
                                                 boolean charged) {
        return new TreeWorkApi.WorkResult(status, current, spawned,
                hit == null ? Double.NaN : hit.x,
                hit == null ? Double.NaN : hit.y,
                hit == null ? Double.NaN : hit.z,
                Math.max(0, progress), 8, charged);
    }

    /**
     * Drops all per-level state for an unloading server level, including claims and cursors.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (RUNTIMES) {
                RUNTIMES.remove(level);
            }
        }
    }

    /**
     * Removes the claims and cursors tied to the unloading chunk. A level with no runtime yet has
     * nothing to clear.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelRuntime runtime;
        synchronized (RUNTIMES) {
            runtime = RUNTIMES.get(level);
        }
        if (runtime != null) {
            runtime.clearChunk(event.getChunk().getPos().toLong());
        }
    }

    /**
     * Orders candidates by kind priority, then squared hit distance, then stableToken text, so
     * equal candidates always rank the same way.
     */
    private static final Comparator<Candidate> CANDIDATE_ORDER = Comparator
            .comparingInt(Candidate::priority)
            .thenComparingDouble(candidate -> candidate.probe().distanceSqr())
            .thenComparing(candidate -> stableToken(candidate.token()));

    /**
     * Keeps the current best on a tie, so the first of two equal candidates wins.
     */
    private static Candidate betterCandidate(@Nullable Candidate current,
                                             @Nullable Candidate candidate) {
        if (candidate == null) {
            return current;
        }
        return current != null && CANDIDATE_ORDER.compare(candidate, current) >= 0
                ? current : candidate;
    }

    /**
     * Text form of every token field, used only as the last tie-break. The revision is printed as
     * unsigned.
     */
    private static String stableToken(TreeWorkApi.TargetToken token) {
        return token.kind() + ":" + token.blockPos() + ":"
                + (token.entityUuid() == null ? ZERO_UUID : token.entityUuid()) + ":"
                + Long.toUnsignedString(token.revision());
    }

    /**
     * Live view of a standing tree at its root: block state, optional chopped block entity, compat
     * description, axe collision instance, token and the root's chunk.
     */
    private record Standing(BlockPos root,
                            BlockState state,
                            @Nullable AxeChoppedBlockEntity owner,
                            VrrwTreeCompat.TreeInfo tree,
                            ObjCollisionInstance instance,
                            TreeWorkApi.TargetToken token,
                            ChunkPos anchorChunk) {
    }

    /**
     * Live view of a cut stump: its block entity, its rebuilt collision instance, its token and
     * the root's chunk.
     */
    private record Stump(BlockPos root,
                         CutStumpBlockEntity owner,
                         ObjCollisionInstance instance,
                         TreeWorkApi.TargetToken token,
                         ChunkPos anchorChunk) {
    }

    /**
     * Common result of resolve. owner is a block entity, a root BlockPos or a falling cluster
     * entity. detail is the Standing or Stump view for block-based targets and null for entities.
     */
    private record Resolved(Object owner,
                            @Nullable ObjCollisionInstance instance,
                            @Nullable Object detail,
                            boolean notReady,
                            ChunkPos anchorChunk) {
    }

    /** Exact surface probe result before global nearest ranking. */
    private record Probe(@Nullable ObjCollisionRaycaster.Hit hit, boolean branch,
                         double distanceSqr, boolean complete) {
    }

    /** Preferred visible component and its hit. */
    private record PreferredHit(int componentId,
                                @Nullable ObjCollisionRaycaster.Hit hit,
                                boolean complete) {
    }

    /**
     * Outcome of one resumable surface search. complete false means the budget ran out before the
     * search could decide.
     */
    private record SurfaceSearch(@Nullable ObjCollisionRaycaster.Hit hit, boolean complete) {
    }

    /**
     * A probed queryNearest candidate, together with the fences recorded at probe time: pose key,
     * view key and index revision.
     */
    private record Candidate(TreeWorkApi.TargetToken token, Probe probe, int priority,
                             ChunkPos anchorChunk, long poseKey, long viewKey,
                             long indexRevision) {
    }

    /**
     * Map key for claims. A null entity UUID is stored as ZERO_UUID, so tokens with and without a
     * UUID compare consistently.
     */
    private record ClaimKey(int kind, long blockPos, UUID entityUuid, long revision) {
        static ClaimKey of(TreeWorkApi.TargetToken token) {
            return new ClaimKey(token.kind(), token.blockPos(),
                    token.entityUuid() == null ? ZERO_UUID : token.entityUuid(), token.revision());
        }
    }

    /**
     * One claim: its holder, its expiry tick, and the packed chunk it is anchored to for chunk
     * unload.
     */
    private record Claim(UUID worker, long expiresAt, long anchorChunk) {
    }

    /**
     * Identity of a queryNearest request for cursor reuse. The start point is left out, so a
     * moving worker keeps its pending query.
     */
    private record QuerySignature(double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ,
                                  String requiredSpecies) {
    }

    /**
     * Exact ray identity for cursor reuse. Any difference in either end point starts a fresh scan.
     */
    private record RaySignature(double fromX, double fromY, double fromZ,
                                double toX, double toY, double toZ) {
    }

    /**
     * Per-worker state of a queryNearest run between calls: the index scan cursor, the sorted
     * candidate window, the next candidate to probe, the best candidate so far, and a fence on the
     * candidate currently being probed.
     */
    private static final class PendingSpatialQuery {
        final QuerySignature signature;
        final Vec3 from;
        final ArrayList<ObjCollisionSpatialIndex.TreeWorkCandidate> candidates =
                new ArrayList<>(MAX_CANDIDATES);
        ObjCollisionSpatialIndex.TreeWorkScanCursor cursor =
                ObjCollisionSpatialIndex.TreeWorkScanCursor.start(0L);
        Candidate best;
        /**
         * Long.MIN_VALUE means no revision has been adopted yet.
         */
        long indexRevision = Long.MIN_VALUE;
        boolean windowReady;
        boolean windowTruncated;
        long nextWindowCursor;
        int nextCandidateIndex;
        /**
         * Fence fields for the candidate whose probe is in progress. -1 means none, so the next
         * beginOrResumeCandidate records a new one.
         */
        int activeCandidateIndex = -1;
        TreeWorkApi.TargetToken activeCandidateToken;
        long activeCandidatePoseKey;
        long activeCandidateViewKey;
        long expiresAt;

        PendingSpatialQuery(QuerySignature signature, Vec3 from, long expiresAt) {
            this.signature = signature;
            this.from = from;
            this.expiresAt = expiresAt;
        }

        /**
         * Adopts the first revision it sees and afterwards accepts only that exact value. For
         * example, after adopting 41 a call with 42 returns false.
         */
        boolean acceptIndexRevision(long current) {
            if (indexRevision == Long.MIN_VALUE) {
                indexRevision = current;
                return true;
            }
            return indexRevision == current;
        }

        void beginProbeWindow(boolean truncated, long nextCursor, long revision) {
            indexRevision = revision;
            windowReady = true;
            windowTruncated = truncated;
            nextWindowCursor = nextCursor;
            nextCandidateIndex = 0;
            clearActiveCandidate();
        }

        /**
         * Starts or resumes the probe of one candidate. The index must be the next one due. A
         * first call records the token, pose and view, and a later call succeeds only if all three
         * are unchanged. For example, resuming index 3 with the same token but pose key 205
         * instead of 204 returns false.
         */
        boolean beginOrResumeCandidate(
                int index, TreeWorkApi.TargetToken token,
                long poseKey, long viewKey) {
            if (index != nextCandidateIndex || token == null) {
                return false;
            }
            if (activeCandidateIndex < 0) {
                activeCandidateIndex = index;
                activeCandidateToken = token;
                activeCandidatePoseKey = poseKey;
                activeCandidateViewKey = viewKey;
                return true;
            }
            return activeCandidateIndex == index
                    && token.equals(activeCandidateToken)
                    && activeCandidatePoseKey == poseKey
                    && activeCandidateViewKey == viewKey;
        }

        /**
         * Only the candidate due next can be completed; calls for other indexes do nothing.
         */
        void completeCandidate(int index) {
            if (index != nextCandidateIndex) {
                return;
            }
            nextCandidateIndex++;
            clearActiveCandidate();
        }

        /**
         * Full restart at a new index revision: clears the window, the scan cursor and the best
         * candidate.
         */
        void reset(long revision) {
            candidates.clear();
            cursor = ObjCollisionSpatialIndex.TreeWorkScanCursor.start(0L);
            best = null;
            indexRevision = revision;
            windowReady = false;
            windowTruncated = false;
            nextWindowCursor = 0L;
            nextCandidateIndex = 0;
            clearActiveCandidate();
        }

        /**
         * Starts the next candidate window at a rank cursor but keeps best and indexRevision, so
         * the winner is chosen across all windows of one run.
         */
        void resetWindow(long rankCursor) {
            candidates.clear();
            cursor = ObjCollisionSpatialIndex.TreeWorkScanCursor.start(rankCursor);
            windowReady = false;
            windowTruncated = false;
            nextWindowCursor = rankCursor;
            nextCandidateIndex = 0;
            clearActiveCandidate();
        }

        private void clearActiveCandidate() {
            activeCandidateIndex = -1;
            activeCandidateToken = null;
            activeCandidatePoseKey = 0L;
            activeCandidateViewKey = 0L;
        }
    }

    /**
     * Per-caller state of a tool ray scan between calls: the exact ray, the scan cursor, the best
     * hit so far and an expiry.
     */
    private static final class PendingRayQuery {
        final RaySignature signature;
        ObjCollisionSpatialIndex.TreeToolScanCursor cursor =
                ObjCollisionSpatialIndex.TreeToolScanCursor.start();
        ObjCollisionSpatialIndex.TreeToolRayHit best;
        long expiresAt;

        PendingRayQuery(RaySignature signature, long expiresAt) {
            this.signature = signature;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Key of a stored component search: worker, index fence, instance pose, exact view, component
     * and mapping. The chunk span of the instance bounds lets a chunk unload find and drop the
     * entry.
     */
    private record ComponentCursorKey(UUID worker, long queryFence, long instanceKey, long viewKey,
                                      int component, int mapping, int minChunkX,
                                      int maxChunkX, int minChunkZ, int maxChunkZ) {
        static ComponentCursorKey of(
                UUID worker, ObjCollisionInstance instance, Vec3 from, int component, int mapping,
                long queryFence) {
            AABB bounds = instance.worldBounds;
            return new ComponentCursorKey(
                    worker == null ? ZERO_UUID : worker, queryFence,
                    cursorInstanceKey(instance), cursorViewKey(from),
                    component, mapping, blockChunk(bounds.minX), blockChunk(bounds.maxX),
                    blockChunk(bounds.minZ), blockChunk(bounds.maxZ));
        }
    }

    /**
     * Stored position of a component search: the next triangle index and how many triangles have
     * been visited so far.
     */
    private record ComponentProgress(int nextTriangle, int visitedTriangles) {
        private static final ComponentProgress START = new ComponentProgress(0, 0);
    }

    /**
     * Key of a stored branch scan. It has the same parts as ComponentCursorKey except the
     * component, because a branch scan covers all components of one instance.
     */
    private record BranchCursorKey(UUID worker, long queryFence, long instanceKey, long viewKey,
                                   int mapping, int minChunkX, int maxChunkX,
                                   int minChunkZ, int maxChunkZ) {
        static BranchCursorKey of(
                UUID worker, ObjCollisionInstance instance, Vec3 from, int mapping,
                long queryFence) {
            AABB bounds = instance.worldBounds;
            return new BranchCursorKey(
                    worker == null ? ZERO_UUID : worker, queryFence,
                    cursorInstanceKey(instance), cursorViewKey(from),
                    mapping, blockChunk(bounds.minX), blockChunk(bounds.maxX),
                    blockChunk(bounds.minZ), blockChunk(bounds.maxZ));
        }
    }

    /**
     * Branch scan progress: the next component id to test and the best branch hit so far. START
     * has no best and an infinite distance.
     */
    private record BranchProgress(int nextComponent, int bestComponent,
                                  @Nullable ObjCollisionRaycaster.Hit bestHit,
                                  double bestDistanceSqr) {
        private static final BranchProgress START =
                new BranchProgress(0, -1, null, Double.POSITIVE_INFINITY);
    }

    /** Key of an instance's geometry revision and transform. */
    private static long cursorInstanceKey(ObjCollisionInstance instance) {
        if (instance == null) {
            return 0L;
        }
        return mixRevision(instance.geometryRevisionSignature(),
                instance.transformSignature());
    }

    /**
     * Converts a block coordinate to a chunk coordinate, flooring first so negatives round down.
     * For example, -0.5 gives block -1 and chunk -1, and 17.2 gives chunk 1. Non-finite input
     * gives 0.
     */
    private static int blockChunk(double coordinate) {
        if (!Double.isFinite(coordinate)) {
            return 0;
        }
        return (int) Math.floor(coordinate) >> 4;
    }

    /** Key of the exact view origin. */
    private static long cursorViewKey(Vec3 from) {
        if (from == null) {
            return 0L;
        }
        // Uses the raw bits, so any change in the start point, even 0.0 against -0.0, gives a
        // different key and a fresh cursor.
        long x = Double.doubleToLongBits(from.x);
        long y = Double.doubleToLongBits(from.y);
        long z = Double.doubleToLongBits(from.z);
        return mixRevision(x ^ Long.rotateLeft(y, 21), z);
    }

    /**
     * Per-level mutable state: claims, permit queues, cursors and the current tick's budget
     * counters. Its methods take no lock of their own; only the RUNTIMES map is locked.
     */
    private static final class LevelRuntime {
        /**
         * Kept in insertion order, so prune can sweep the oldest entries and rotate live ones to
         * the tail.
         */
        final LinkedHashMap<ClaimKey, Claim> claims = new LinkedHashMap<>();
        final ClaimKey[] pruneKeys = new ClaimKey[MAX_CLAIM_PRUNE];
        final Claim[] pruneClaims = new Claim[MAX_CLAIM_PRUNE];
        /** Future-tick start credits for callers denied by a stable-order cohort. */
        final LinkedHashMap<UUID, Long> permitWaiters = new LinkedHashMap<>();
        /** Current-tick committed start credits; expiry prevents UUID orphans. */
        final LinkedHashMap<UUID, Long> permitReservations = new LinkedHashMap<>();
        /**
         * Callers already admitted in this tick. A second call by the same caller in one tick is
         * refused.
         */
        final HashSet<UUID> usedCallers = new HashSet<>();
        final LinkedHashMap<UUID, PendingSpatialQuery> queryCursors = new LinkedHashMap<>();
        final LinkedHashMap<UUID, PendingRayQuery> rayCursors = new LinkedHashMap<>();
        final LinkedHashMap<ComponentCursorKey, ComponentProgress> componentCursors =
                new LinkedHashMap<>();
        final LinkedHashMap<BranchCursorKey, BranchProgress> branchCursors =
                new LinkedHashMap<>();
        /**
         * Game tick the counters below belong to. MIN_VALUE forces a reset on the first permit.
         */
        long budgetTick = Long.MIN_VALUE;
        int handleVisits;
        int candidateProbes;
        int componentTriangles;
        int bvhRays;
        int callsConsumed;
        /**
         * Caller and index fence of the current admitted call. Component and branch cursor keys
         * include both, so cursors of different callers or different query revisions do not mix.
         */
        UUID activeCaller = ZERO_UUID;
        long activeQueryFence;

        /**
         * Admits at most one call per caller per tick and at most 64 calls per level per tick,
         * queuing the rest. A caller with a live reservation is admitted first. A caller already
         * waiting moves to the back with a fresh lease and is refused. A new caller is admitted
         * directly only when nobody waits and admitted calls plus reservations leave room.
         * Otherwise it joins the waiters, unless the queues already hold 4096 entries.
         * promotePermitWaiters turns waiters into reservations.
         */
        boolean claimPermit(UUID caller, long now) {
            if (caller == null) {
                return false;
            }
            // The first permit of a new tick resets every per-tick counter, drops expired leases,
            // and promotes waiters into reservations for this tick.
            if (budgetTick != now) {
                budgetTick = now;
                usedCallers.clear();
                callsConsumed = 0;
                handleVisits = 0;
                candidateProbes = 0;
                componentTriangles = 0;
                bvhRays = 0;
                prunePermitLeases(now);
                promotePermitWaiters(now);
            }
            if (usedCallers.contains(caller)) {
                return false;
            }
            Long reservation = permitReservations.get(caller);
            if (reservation != null) {
                // A live reservation admits its caller unless 64 calls have already run in this
                // tick. In that case the reservation is kept and the caller asks again later.
                if (reservation >= now) {
                    if (callsConsumed >= MAX_CALLS_PER_LEVEL_TICK) {
                        return false;
                    }
                    permitReservations.remove(caller);
                    usedCallers.add(caller);
                    callsConsumed++;
                    activeCaller = caller;
                    activeQueryFence = 0L;
                    // Using up a reservation frees a reservation slot, so one more waiter can be
                    // promoted.
                    promotePermitWaiters(now);
                    return true;
                }
                // An expired reservation is dropped, and the caller is then treated like any other
                // caller.
                permitReservations.remove(caller);
            }

            Long waitingUntil = permitWaiters.get(caller);
            if (waitingUntil != null) {
                // Re-queue the waiter with a fresh lease.
                permitWaiters.remove(caller);
                permitWaiters.put(caller, now + CLAIM_TTL_TICKS);
                return false;
            }
            // Reservations count against the tick's capacity, so fresh callers cannot take slots
            // promised to waiting ones. For example, 50 calls already consumed plus 14
            // reservations leave no room for a fresh caller.
            if (permitWaiters.isEmpty()
                    && callsConsumed + permitReservations.size()
                    < MAX_CALLS_PER_LEVEL_TICK) {
                usedCallers.add(caller);
                callsConsumed++;
                activeCaller = caller;
                activeQueryFence = 0L;
                return true;
            }
            // Total queued leases are capped. A caller refused here is not queued and must ask
            // again.
            if (permitWaiters.size() + permitReservations.size() >= MAX_CLAIMS_PER_LEVEL) {
                return false;
            }
            permitWaiters.put(caller, now + CLAIM_TTL_TICKS);
            promotePermitWaiters(now);
            return false;
        }

        int remainingHandleVisits() {
            return Math.max(0, MAX_HANDLE_VISITS_PER_LEVEL_TICK - handleVisits);
        }

        int remainingComponentTriangles() {
            return Math.max(0, MAX_COMPONENT_TRIANGLES_PER_LEVEL_TICK - componentTriangles);
        }

        int remainingBvhRays() {
            return Math.max(0, MAX_BVH_RAYS_PER_LEVEL_TICK - bvhRays);
        }

        /**
         * Charges are all-or-nothing. A negative amount, or one beyond what remains, leaves the
         * counter unchanged and returns false.
         */
        boolean chargeHandleVisits(int amount) {
            if (amount < 0 || amount > remainingHandleVisits()) {
                return false;
            }
            handleVisits += amount;
            return true;
        }

        boolean chargeCandidateProbe() {
            if (candidateProbes >= MAX_CANDIDATE_PROBES_PER_LEVEL_TICK) {
                return false;
            }
            candidateProbes++;
            return true;
        }

        /**
         * Triangles and rays are checked together and charged only if both fit.
         */
        boolean chargeComponentWork(int triangles, int rays) {
            if (triangles < 0 || rays < 0
                    || triangles > remainingComponentTriangles()
                    || rays > remainingBvhRays()) {
                return false;
            }
            componentTriangles += triangles;
            bvhRays += rays;
            return true;
        }

        /**
         * One triangle credit per component id visited by a branch scan.
         */
        boolean chargeComponentSample() {
            return chargeComponentWork(1, 0);
        }

        boolean chargeBvhRays(int rays) {
            return chargeComponentWork(0, rays);
        }

        /**
         * Sets the fence that keys the cursors of the probes that follow. claimPermit sets it back
         * to 0 for each admitted call.
         */
        void beginQueryProbe(long indexRevision) {
            activeQueryFence = indexRevision;
        }

        /**
         * Moves waiters, oldest first, into this tick's reservations with a fresh lease. It
         * inspects at most 64 waiters and stops once 64 reservations exist. Expired waiters are
         * removed without getting a reservation.
         */
        private void promotePermitWaiters(long now) {
            Iterator<Map.Entry<UUID, Long>> iterator = permitWaiters.entrySet().iterator();
            int inspected = 0;
            while (iterator.hasNext() && inspected++ < MAX_CLAIM_PRUNE
                    && permitReservations.size() < MAX_CALLS_PER_LEVEL_TICK) {
                Map.Entry<UUID, Long> entry = iterator.next();
                iterator.remove();
                if (entry.getValue() >= now) {
                    permitReservations.put(entry.getKey(), now + CLAIM_TTL_TICKS);
                }
            }
        }

        private void prunePermitLeases(long now) {
            pruneOrderedPermitMap(permitReservations, now);
            pruneOrderedPermitMap(permitWaiters, now);
        }

        /**
         * Removes expired leases from the front of the map, looking at no more than 64 entries. It
         * stops at the first lease still live, treating the map's order as expiry order.
         */
        private static void pruneOrderedPermitMap(
                LinkedHashMap<UUID, Long> map, long now) {
            Iterator<Map.Entry<UUID, Long>> iterator =
                    map.entrySet().iterator();
            int inspected = 0;
            while (iterator.hasNext() && inspected++ < MAX_CLAIM_PRUNE) {
                Map.Entry<UUID, Long> entry = iterator.next();
                if (entry.getValue() >= now) {
                    break;
                }
                iterator.remove();
            }
        }

        /**
         * Returns the worker's pending query, replacing it when it has expired or its signature
         * changed, and renews its lease. When the map is full, the first expired entry among the
         * oldest 64 is evicted, or else the oldest entry.
         */
        PendingSpatialQuery pendingQuery(UUID worker, QuerySignature signature, Vec3 from,
                                         long now) {
            PendingSpatialQuery pending = worker == null ? null : queryCursors.get(worker);
            if (pending != null && (pending.expiresAt < now
                    || !pending.signature.equals(signature))) {
                queryCursors.remove(worker);
                pending = null;
            }
            if (pending == null) {
                if (queryCursors.size() >= MAX_CLAIMS_PER_LEVEL) {
                    Iterator<Map.Entry<UUID, PendingSpatialQuery>> iterator =
                            queryCursors.entrySet().iterator();
                    int inspected = 0;
                    while (iterator.hasNext() && inspected++ < MAX_CLAIM_PRUNE) {
                        Map.Entry<UUID, PendingSpatialQuery> entry = iterator.next();
                        if (entry.getValue().expiresAt < now) {
                            iterator.remove();
                            break;
                        }
                    }
                    if (queryCursors.size() >= MAX_CLAIMS_PER_LEVEL) {
                        Iterator<UUID> oldest = queryCursors.keySet().iterator();
                        if (oldest.hasNext()) {
                            oldest.next();
                            oldest.remove();
                        }
                    }
                }
                pending = new PendingSpatialQuery(signature, from, now + CLAIM_TTL_TICKS);
                if (worker != null) {
                    queryCursors.put(worker, pending);
                }
            }
            pending.expiresAt = now + CLAIM_TTL_TICKS;
            return pending;
        }

        /**
         * The identity test on expected keeps a caller holding an older PendingSpatialQuery from
         * changing the one now stored. restartQuery, nextQueryWindow, continueRay and clearRay use
         * the same guard.
         */
        void continueQuery(UUID worker, PendingSpatialQuery expected,
                           ObjCollisionSpatialIndex.TreeWorkScanCursor cursor, long now) {
            if (worker == null || expected == null
                    || queryCursors.get(worker) != expected) {
                return;
            }
            expected.cursor = cursor == null
                    ? ObjCollisionSpatialIndex.TreeWorkScanCursor.start(0L) : cursor;
            expected.windowReady = false;
            expected.expiresAt = now + CLAIM_TTL_TICKS;
        }

        void restartQuery(UUID worker, PendingSpatialQuery expected,
                          long indexRevision, long now) {
            if (worker == null || expected == null
                    || queryCursors.get(worker) != expected) {
                return;
            }
            expected.reset(indexRevision);
            expected.expiresAt = now + CLAIM_TTL_TICKS;
        }

        void nextQueryWindow(UUID worker, PendingSpatialQuery expected,
                             long rankCursor, long now) {
            if (worker == null || expected == null
                    || queryCursors.get(worker) != expected) {
                return;
            }
            expected.resetWindow(rankCursor);
            expected.expiresAt = now + CLAIM_TTL_TICKS;
        }

        void clearQueryCursor(UUID worker) {
            if (worker != null) {
                queryCursors.remove(worker);
            }
        }

        /**
         * Ray cursor counterpart of pendingQuery, with the same expiry, signature and eviction
         * rules.
         */
        PendingRayQuery pendingRay(UUID caller, RaySignature signature, long now) {
            PendingRayQuery pending = caller == null ? null : rayCursors.get(caller);
            if (pending != null && (pending.expiresAt < now
                    || !pending.signature.equals(signature))) {
                rayCursors.remove(caller);
                pending = null;
            }
            if (pending == null) {
                if (rayCursors.size() >= MAX_CLAIMS_PER_LEVEL) {
                    Iterator<Map.Entry<UUID, PendingRayQuery>> iterator =
                            rayCursors.entrySet().iterator();
                    int inspected = 0;
                    while (iterator.hasNext() && inspected++ < MAX_CLAIM_PRUNE) {
                        Map.Entry<UUID, PendingRayQuery> entry = iterator.next();
                        if (entry.getValue().expiresAt < now) {
                            iterator.remove();
                            break;
                        }
                    }
                    if (rayCursors.size() >= MAX_CLAIMS_PER_LEVEL) {
                        Iterator<UUID> oldest = rayCursors.keySet().iterator();
                        if (oldest.hasNext()) {
                            oldest.next();
                            oldest.remove();
                        }
                    }
                }
                pending = new PendingRayQuery(signature, now + CLAIM_TTL_TICKS);
                if (caller != null) {
                    rayCursors.put(caller, pending);
                }
            }
            pending.expiresAt = now + CLAIM_TTL_TICKS;
            return pending;
        }

        void continueRay(UUID caller, PendingRayQuery expected,
                         ObjCollisionSpatialIndex.TreeToolScanCursor cursor,
                         @Nullable ObjCollisionSpatialIndex.TreeToolRayHit best,
                         long now) {
            if (caller == null || expected == null || rayCursors.get(caller) != expected) {
                return;
            }
            expected.cursor = cursor == null
                    ? ObjCollisionSpatialIndex.TreeToolScanCursor.start() : cursor;
            expected.best = best;
            expected.expiresAt = now + CLAIM_TTL_TICKS;
        }

        void clearRay(UUID caller, PendingRayQuery expected) {
            if (caller == null || expected == null || rayCursors.get(caller) != expected) {
                return;
            }
            rayCursors.remove(caller);
        }

        /**
         * Reads the stored progress of a component search for the current caller and fence, or
         * START when none is stored.
         */
        ComponentProgress componentCursor(ObjCollisionInstance instance, Vec3 from,
                                          int component, int mapping) {
            return componentCursors.getOrDefault(
                    ComponentCursorKey.of(activeCaller, instance, from, component, mapping,
                            activeQueryFence), ComponentProgress.START);
        }

        /**
         * A finished search removes its entry. An unfinished one stores the next triangle and the
         * visited count, each clamped to zero or more.
         */
        void componentCursor(ObjCollisionInstance instance, Vec3 from, int component,
                             int mapping, int nextTriangle, int visitedTriangles,
                             boolean complete) {
            ComponentCursorKey key = ComponentCursorKey.of(
                    activeCaller, instance, from, component, mapping, activeQueryFence);
            if (complete) {
                componentCursors.remove(key);
                return;
            }
            boundedCursorPut(componentCursors, key, new ComponentProgress(
                    Math.max(0, nextTriangle), Math.max(0, visitedTriangles)));
        }

        BranchProgress branchCursor(ObjCollisionInstance instance, Vec3 from, int mapping) {
            return branchCursors.getOrDefault(
                    BranchCursorKey.of(activeCaller, instance, from, mapping,
                            activeQueryFence), BranchProgress.START);
        }

        void branchCursor(ObjCollisionInstance instance, Vec3 from, int mapping,
                          BranchProgress progress) {
            BranchCursorKey key = BranchCursorKey.of(activeCaller, instance, from, mapping,
                    activeQueryFence);
            boundedCursorPut(branchCursors, key, progress == null
                    ? BranchProgress.START : progress);
        }

        void clearBranchCursor(ObjCollisionInstance instance, Vec3 from, int mapping) {
            branchCursors.remove(BranchCursorKey.of(
                    activeCaller, instance, from, mapping, activeQueryFence));
        }

        /**
         * Adding a new key to a full map first evicts the oldest inserted entry. Replacing an
         * existing key evicts nothing.
         */
        private static <K, V> void boundedCursorPut(
                LinkedHashMap<K, V> map, K key, V value) {
            if (!map.containsKey(key) && map.size() >= MAX_CLAIMS_PER_LEVEL) {
                Iterator<K> iterator = map.keySet().iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
            map.put(key, value);
        }

        /**
         * Expired claims are removed when seen here and count as free.
         */
        boolean claimedByOther(TreeWorkApi.TargetToken token, UUID worker, long now) {
            ClaimKey key = ClaimKey.of(token);
            Claim claim = claims.get(key);
            if (claim == null) {
                return false;
            }
            if (claim.expiresAt() < now) {
                claims.remove(key);
                return false;
            }
            return !claim.worker().equals(worker);
        }

        /**
         * Takes or renews a claim for the worker. A live claim by another worker blocks it, while
         * an expired one is overwritten. A new claim is refused once 4096 claims are stored, after
         * prune has swept up to 64 old entries.
         */
        boolean acquire(TreeWorkApi.TargetToken token, UUID worker, ChunkPos anchor, long now) {
            if (token == null || worker == null || anchor == null) {
                return false;
            }
            prune(now);
            ClaimKey key = ClaimKey.of(token);
            Claim existing = claims.get(key);
            if (existing != null && existing.expiresAt() >= now && !existing.worker().equals(worker)) {
                return false;
            }
            if (existing == null && claims.size() >= MAX_CLAIMS_PER_LEVEL) {
                return false;
            }
            claims.put(key, new Claim(worker, now + CLAIM_TTL_TICKS, anchor.toLong()));
            return true;
        }

        /**
         * Checks, without changing any claim, whether the worker can swap its claim on oldToken
         * for up to two successor claims. For example, with 4096 claims stored and the worker
         * holding the old one, two successors give 4096 - 1 + 2 = 4097, and the swap is refused.
         */
        boolean canReplaceWith(@Nullable TreeWorkApi.TargetToken oldToken, UUID worker,
                               int successorCount, long now) {
            if (worker == null || successorCount < 0 || successorCount > 2) {
                return false;
            }
            prune(now);
            ClaimKey oldKey = oldToken == null ? null : ClaimKey.of(oldToken);
            Claim old = oldKey == null ? null : claims.get(oldKey);
            if (old != null && old.expiresAt() < now) {
                claims.remove(oldKey);
                old = null;
            }
            if (old != null && !old.worker().equals(worker)) {
                return false;
            }
            int released = old == null ? 0 : 1;
            return claims.size() - released + successorCount <= MAX_CLAIMS_PER_LEVEL;
        }

        /**
         * A renewal is simply acquire: it resets the expiry and anchor, or takes the claim if it
         * was free.
         */
        void heartbeat(TreeWorkApi.TargetToken token, UUID worker, ChunkPos anchor, long now) {
            acquire(token, worker, anchor, now);
        }

        /**
         * Only the holding worker can release a claim. A claim that has expired but is still held
         * by the worker is removed as well.
         */
        boolean release(TreeWorkApi.TargetToken token, UUID worker) {
            if (token == null || worker == null) {
                return false;
            }
            ClaimKey key = ClaimKey.of(token);
            Claim claim = claims.get(key);
            if (claim == null || !claim.worker().equals(worker)) {
                return false;
            }
            claims.remove(key);
            return true;
        }

        /**
         * Hands the claim from oldToken to refreshed. Capacity, and whether another worker holds
         * the refreshed token, are checked before releasing, so a failed handoff leaves the old
         * claim in place.
         */
        boolean transfer(@Nullable TreeWorkApi.TargetToken oldToken,
                         @Nullable TreeWorkApi.TargetToken refreshed,
                         UUID worker, ChunkPos anchor, long now) {
            // Always prevalidate capacity before release: a failed handoff must not strand work.
            int successors = refreshed == null ? 0 : 1;
            if (!canReplaceWith(oldToken, worker, successors, now)) {
                return false;
            }
            if (refreshed != null && claimedByOther(refreshed, worker, now)) {
                return false;
            }
            release(oldToken, worker);
            if (refreshed != null) {
                claims.put(ClaimKey.of(refreshed), new Claim(worker, now + CLAIM_TTL_TICKS, anchor.toLong()));
            }
            return true;
        }

        /**
         * Like transfer, but hands the claim to both the surviving target and the split piece,
         * each anchored to its own chunk. All checks run before anything is released.
         */
        boolean transferSplit(
                @Nullable TreeWorkApi.TargetToken oldToken,
                @Nullable TreeWorkApi.TargetToken refreshed,
                @Nullable TreeWorkApi.TargetToken child, UUID worker,
                ChunkPos refreshedAnchor, ChunkPos childAnchor, long now) {
            int successors = (refreshed == null ? 0 : 1) + (child == null ? 0 : 1);
            if (!canReplaceWith(oldToken, worker, successors, now)
                    || refreshed != null && claimedByOther(refreshed, worker, now)
                    || child != null && claimedByOther(child, worker, now)) {
                return false;
            }
            release(oldToken, worker);
            if (refreshed != null) {
                claims.put(ClaimKey.of(refreshed), new Claim(
                        worker, now + CLAIM_TTL_TICKS, refreshedAnchor.toLong()));
            }
            if (child != null) {
                claims.put(ClaimKey.of(child), new Claim(
                        worker, now + CLAIM_TTL_TICKS, childAnchor.toLong()));
            }
            return true;
        }

        /**
         * Drops the claims anchored in the chunk, the pending queries whose best result or
         * candidates are owned there, the rays whose XZ span or best hit touches it, and the
         * cursors whose bounds' chunk span includes it.
         */
        void clearChunk(long chunk) {
            claims.entrySet().removeIf(entry -> entry.getValue().anchorChunk() == chunk);
            ChunkPos unloaded = new ChunkPos(chunk);
            queryCursors.entrySet().removeIf(entry -> queryTouchesChunk(entry.getValue(), chunk));
            rayCursors.entrySet().removeIf(entry -> rayTouchesChunk(entry.getValue(), unloaded, chunk));
            componentCursors.keySet().removeIf(key -> keyTouchesChunk(
                    key.minChunkX(), key.maxChunkX(), key.minChunkZ(), key.maxChunkZ(), unloaded));
            branchCursors.keySet().removeIf(key -> keyTouchesChunk(
                    key.minChunkX(), key.maxChunkX(), key.minChunkZ(), key.maxChunkZ(), unloaded));
        }

        private static boolean queryTouchesChunk(PendingSpatialQuery pending, long packed) {
            if (pending == null) {
                return false;
            }
            if (pending.best != null && pending.best.anchorChunk().toLong() == packed) {
                return true;
            }
            for (ObjCollisionSpatialIndex.TreeWorkCandidate candidate : pending.candidates) {
                if (candidate != null && ownerInChunk(candidate.owner(), packed)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean rayTouchesChunk(PendingRayQuery pending,
                                               ChunkPos unloaded, long packed) {
            if (pending == null) {
                return false;
            }
            RaySignature signature = pending.signature;
            if (boxTouchesChunk(Math.min(signature.fromX(), signature.toX()),
                    Math.max(signature.fromX(), signature.toX()),
                    Math.min(signature.fromZ(), signature.toZ()),
                    Math.max(signature.fromZ(), signature.toZ()), unloaded)) {
                return true;
            }
            return pending.best != null && ownerInChunk(pending.best.owner(), packed);
        }

        private static boolean ownerInChunk(Object owner, long packed) {
            if (owner instanceof ObjCollisionSpatialIndex.ExternalOwner external) {
                return new ChunkPos(external.anchor()).toLong() == packed;
            }
            return owner instanceof Entity entity
                    && new ChunkPos(entity.blockPosition()).toLong() == packed;
        }

        /**
         * Tests XZ overlap of a span with the chunk's block range, whose upper edge is the chunk's
         * last block plus one. For example, chunk 0 covers x from 0 up to 16, excluding 16.
         */
        private static boolean boxTouchesChunk(double minX, double maxX, double minZ,
                                               double maxZ, ChunkPos chunk) {
            return maxX >= chunk.getMinBlockX() && minX < chunk.getMaxBlockX() + 1.0
                    && maxZ >= chunk.getMinBlockZ() && minZ < chunk.getMaxBlockZ() + 1.0;
        }

        private static boolean keyTouchesChunk(int minX, int maxX, int minZ,
                                               int maxZ, ChunkPos chunk) {
            return chunk.x >= minX && chunk.x <= maxX
                    && chunk.z >= minZ && chunk.z <= maxZ;
        }

        /**
         * Takes out the oldest entries, at most 64, and puts the live ones back at the tail of the
         * order. Repeated calls therefore sweep the whole map in rotation, dropping expired claims
         * without scanning all of it at once.
         */
        private void prune(long now) {
            int limit = Math.min(MAX_CLAIM_PRUNE, claims.size());
            int retained = 0;
            Iterator<Map.Entry<ClaimKey, Claim>> iterator = claims.entrySet().iterator();
            for (int inspected = 0; inspected < limit && iterator.hasNext(); inspected++) {
                Map.Entry<ClaimKey, Claim> entry = iterator.next();
                ClaimKey key = entry.getKey();
                Claim claim = entry.getValue();
                iterator.remove();
                if (claim.expiresAt() >= now) {
                    pruneKeys[retained] = key;
                    pruneClaims[retained++] = claim;
                }
            }
            for (int index = 0; index < retained; index++) {
                claims.put(pruneKeys[index], pruneClaims[index]);
                pruneKeys[index] = null;
                pruneClaims[index] = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // Test hooks
    // ------------------------------------------------------------------

    /** Self-test for stable-order TreeWork permit fairness and budgets. */
    static void runPermitPolicySelfTest() {
        // Self-check: 1000 callers each retry every tick for 64 ticks. The queue must admit every
        // one of them while no tick admits more than 64 calls; 64 ticks of 64 calls give 4096
        // slots, enough for all.
        LevelRuntime runtime = new LevelRuntime();
        final int callers = 1_000;
        UUID[] ids = new UUID[callers];
        boolean[] success = new boolean[callers];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = new UUID(0x51L, index + 1L);
        }
        for (long tick = 0; tick < 64L; tick++) {
            for (int index = 0; index < ids.length; index++) {
                if (!success[index] && runtime.claimPermit(ids[index], tick)) {
                    success[index] = true;
                }
            }
            if (runtime.callsConsumed > MAX_CALLS_PER_LEVEL_TICK) {
                throw new IllegalStateException("TreeWork permit credit exceeded 64 calls");
            }
        }
        for (boolean progressed : success) {
            if (!progressed) {
                throw new IllegalStateException("stable-order TreeWork caller starved behind the first cohort");
            }
        }

        // Each caller attempts admission once in every 32-tick slot.
        LevelRuntime staggered = new LevelRuntime();
        UUID[] staggeredIds = new UUID[4_096];
        boolean[] staggeredSuccess = new boolean[staggeredIds.length];
        for (int index = 0; index < staggeredIds.length; index++) {
            staggeredIds[index] = new UUID(0x52L, index + 1L);
        }
        // Each caller comes back only every 32 ticks, so its 100-tick reservation must survive
        // between visits.
        for (long tick = 0L; tick < 4_096L; tick++) {
            int slot = (int) (tick & 31L);
            for (int index = slot; index < staggeredIds.length; index += 32) {
                if (!staggeredSuccess[index]
                        && staggered.claimPermit(staggeredIds[index], tick)) {
                    staggeredSuccess[index] = true;
                }
            }
            if (staggered.callsConsumed > MAX_CALLS_PER_LEVEL_TICK) {
                throw new IllegalStateException("staggered TreeWork credit exceeded 64 calls");
            }
        }
        for (boolean progressed : staggeredSuccess) {
            if (!progressed) {
                throw new IllegalStateException("durable TreeWork reservation expired before the UUID-spread caller returned");
            }
        }

        // Component scanning charges one shared per-level work ledger.
        LevelRuntime componentBudget = new LevelRuntime();
        UUID componentCaller = new UUID(0x53L, 1L);
        if (!componentBudget.claimPermit(componentCaller, 0L)) {
            throw new IllegalStateException("TreeWork credit fixture was not admitted");
        }
        // Exactly 4096 single-triangle samples must fit, and the next one must fail.
        for (int index = 0; index < MAX_COMPONENT_TRIANGLES_PER_LEVEL_TICK; index++) {
            if (!componentBudget.chargeComponentSample()) {
                throw new IllegalStateException("component work credit ended before its hard cap");
            }
        }
        if (componentBudget.chargeComponentSample()) {
            throw new IllegalStateException("component scan exceeded its per-level hard cap");
        }

        // Felled work outranks a standing tree regardless of distance.
        Candidate earlyStanding = new Candidate(
                new TreeWorkApi.TargetToken(
                        1, 1L, ZERO_UUID, 1L),
                new Probe(null, false, 1.0, true), 2, new ChunkPos(0, 0), 11L, 12L, 13L);
        // A felled candidate with priority 0 at a large distance must beat a standing tree with
        // priority 2 at distance 1.
        Candidate laterFelled = new Candidate(
                new TreeWorkApi.TargetToken(
                        2, 0L, new UUID(0x54L, 1L), 1L),
                new Probe(null, true, 10_000.0, true), 0, new ChunkPos(1, 0), 21L, 12L, 13L);
        if (betterCandidate(earlyStanding, laterFelled) != laterFelled) {
            throw new IllegalStateException("later generation felled work did not outrank an unrelated standing tree");
        }
        runCandidateContinuationSelfTest();
        runCompletedNotchRetrySelfTest();
    }

    /** Mutable cursor alone cannot prove continuity: candidate, pose/ABA, view and index commits
     *  must each reject stale exact-probe state. */
    private static void runCandidateContinuationSelfTest() {
        // Walks one window through four candidates of different kinds. It then checks that a
        // changed token revision, pose or view stops a resume, that an index revision change is
        // rejected, and that reset clears the window.
        PendingSpatialQuery pending = new PendingSpatialQuery(
                new QuerySignature(-16.0, -4.0, -16.0, 16.0, 32.0, 16.0, ""),
                new Vec3(0.25, 2.0, -0.25), 100L);
        if (!pending.acceptIndexRevision(41L)) {
            throw new IllegalStateException("candidate fixture rejected its initial index fence");
        }
        pending.beginProbeWindow(false, 0L, 41L);
        TreeWorkApi.TargetToken standing = new TreeWorkApi.TargetToken(
                1, 1L, ZERO_UUID, 101L);
        TreeWorkApi.TargetToken felledBranch = new TreeWorkApi.TargetToken(
                2, 0L, new UUID(85L, 1L), 102L);
        TreeWorkApi.TargetToken stump = new TreeWorkApi.TargetToken(
                4, 2L, ZERO_UUID, 103L);
        TreeWorkApi.TargetToken portable = new TreeWorkApi.TargetToken(
                3, 0L, new UUID(85L, 2L), 104L);
        long view = cursorViewKey(pending.from);
        if (!pending.beginOrResumeCandidate(0, standing, 201L, view)
                || !pending.beginOrResumeCandidate(0, standing, 201L, view)) {
            throw new IllegalStateException("standing exact probe did not resume in place");
        }
        pending.completeCandidate(0);
        if (!pending.windowReady || pending.nextCandidateIndex != 1) {
            throw new IllegalStateException("completed standing no-hit replayed its 8,192-handle window/prefix");
        }
        if (!pending.beginOrResumeCandidate(1, felledBranch, 202L, view)) {
            throw new IllegalStateException("felled branch exact probe was not reachable");
        }
        pending.completeCandidate(1);
        if (pending.nextCandidateIndex != 2
                || !pending.beginOrResumeCandidate(2, stump, 203L, view)) {
            throw new IllegalStateException("two expensive no-hits starved the later stump hit");
        }
        pending.completeCandidate(2);
        if (!pending.beginOrResumeCandidate(3, portable, 204L, view)) {
            throw new IllegalStateException("portable exact surface continuation was skipped");
        }
        if (pending.beginOrResumeCandidate(
                3, new TreeWorkApi.TargetToken(
                        3,
                        0L, portable.entityUuid(), portable.revision() + 1L), 204L, view)
                || pending.beginOrResumeCandidate(3, portable, 205L, view)
                || pending.beginOrResumeCandidate(3, portable, 204L, view + 1L)) {
            throw new IllegalStateException("candidate continuation crossed an ABA/pose/view mutation");
        }
        pending.completeCandidate(3);
        Candidate branchBest = new Candidate(felledBranch,
                new Probe(null, true, 4.0, true), 0, new ChunkPos(0, 0),
                202L, view, 41L);
        if (!branchBest.probe().branch() || branchBest.poseKey() != 202L
                || branchBest.viewKey() != view || branchBest.indexRevision() != 41L) {
            throw new IllegalStateException("best branch result lost an exact fence");
        }
        pending.best = branchBest;
        if (pending.acceptIndexRevision(42L)) {
            throw new IllegalStateException("candidate window ignored index mutation");
        }
        pending.reset(42L);
        if (pending.windowReady || pending.nextCandidateIndex != 0
                || pending.best != null || !pending.candidates.isEmpty()
                || pending.indexRevision != 42L) {
            throw new IllegalStateException("mutation did not reset candidate/window proof");
        }
    }

    /**
     * A notch hit eight times reaches full progress and must still count as a mandatory retry. A
     * further hit must report completion without changing progress or charging, and a different
     * mesh signature or an unowned component must stop the retry.
     */
    private static void runCompletedNotchRetrySelfTest() {
        long signature = 474316301160L;
        int component = 7;
        AxeChoppedBlockEntity.Notch notch = new AxeChoppedBlockEntity.Notch(
                Direction.EAST, new Vec3(1.25, 3.5, -0.75), new Vec3(1.0, 0.0, 0.0),
                new Vec3(0.0, 1.0, 0.0), component, signature);
        for (int hit = 0; hit < 8; hit++) {
            notch.applyChop();
        }
        int beforeRetry = notch.ringProgress;
        if (!mandatoryRetryNotch(notch, signature, true) || beforeRetry != 8) {
            throw new IllegalStateException("failed standing/felled split hid its completed mandatory notch");
        }
        boolean completedAgain = notch.applyChop();
        if (!completedAgain || notch.ringProgress != beforeRetry
                || AxeChopCostPolicy.activeNotchAdvanced(
                beforeRetry, notch.ringProgress, 8)) {
            throw new IllegalStateException("completed split retry mutated progress or charged another tool use");
        }
        if (mandatoryRetryNotch(notch, signature + 1L, true)
                || mandatoryRetryNotch(notch, signature, false)) {
            throw new IllegalStateException("completed notch crossed mesh identity or component ownership");
        }
    }
}
