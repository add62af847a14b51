/*
 * Runs one collision transaction per thread around an entity move, so the result can be checked
 * against the world and up to three extra collision providers before it is accepted. enterMovement
 * opens the transaction, and resolvePrivateCollide prepares the providers inside bounds swept
 * around the request. It then runs the wrapped collision speculatively, and the hooks
 * resolveBoundingBoxHard, resolveStepShapes and augmentStepHeights clip each leg until it stops
 * changing and record it as a route. After the call the recorded routes are replayed to prove the
 * final vector. A nested move, a failed leg or a failed proof diverts to coarseFallback, which
 * reruns the plain wrapped operation. finishMovement must end each enterMovement on the same
 * thread; it closes the hard phase, stores a diagnostic record and resets the reused Transaction.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Transactional atomic entity/player collision coordinator. */
public final class EntityMoveCollisionCoordinator {

    /**
     * Result codes for provider clip and prove calls: clipDrill accepts CLEAR or BLOCKED and
     * treats anything else as a failed leg, while proveProviders accepts only CLEAR.
     */
    public static final int CLEAR = 0;
    public static final int BLOCKED = 1;
    public static final int INDETERMINATE = 2;

    /**
     * Provider preparation statuses: INCOMPLETE aborts preparation, READY enables that provider's
     * clipping, and any other value leaves the provider out of the transaction.
     */
    private static final int READY = 1;
    private static final int INCOMPLETE = -1;
    /**
     * MAX_FIXED_POINT caps the clip iterations per leg, MAX_ROUTES caps recorded routes (one more
     * fails the transaction), and MAX_SYNTHETIC_STEPS sizes the synthetic step buffer.
     */
    private static final int MAX_FIXED_POINT = 8;
    private static final int MAX_ROUTES = 64;
    private static final int MAX_SYNTHETIC_STEPS = 24;
    private static final double EPSILON = 1.0e-7D;
    /**
     * Synthetic step heights are multiples of 1/16 block; BOUNDS_SKIN pads every face of the
     * transaction bounds.
     */
    private static final double STEP_QUANTUM = 0.0625D;
    private static final double BOUNDS_SKIN = 0.126D;

    /**
     * Shared by all threads, so tokens are unique across threads; nextToken skips zero.
     */
    private static final AtomicLong NEXT_TOKEN = new AtomicLong(1L);
    /**
     * One Transaction per thread, reused and cleared rather than reallocated for each move.
     */
    private static final ThreadLocal<Transaction> CURRENT = ThreadLocal.withInitial(Transaction::new);
    /**
     * Holds the outermost finished traced move's ids for later lookup, until it is consumed or a
     * different mover asks for it.
     */
    private static final ThreadLocal<FinishedDiagnostic> FINISHED_DIAGNOSTIC = new ThreadLocal<>();

    private EntityMoveCollisionCoordinator() {}

    /**
     * Only ABI value 1 is accepted.
     */
    public static boolean isAvailableAbi(int abi) { return abi == 1; }

    /**
     * Opens a transaction for a top-level move; a call while one is already active on this thread
     * is treated as nesting instead.
     */
    public static void enterMovement(Entity mover, MoverType type, Vec3 original, Vec3 prepared) {
        Transaction tx = CURRENT.get();
        if (tx.active) {
            // A nested move invalidates the outer transaction.
            tx.poisoned = true;
            // The matching finishMovement decrements depth, and only the outermost finish clears
            // the transaction; closing the hard phase makes jointHardActive false for the rest of
            // the outer move.
            tx.depth++;
            closeHardPhase(tx);
            if (ensureTrace(tx)) trace(tx, "nested_move", "depth=" + tx.depth);
            return;
        }
        // Cleared before the mover is checked, so a rejected mover leaves active false and every
        // hook then falls through to the wrapped operation.
        tx.clear();
        if (mover == null || prepared == null || mover.noPhysics) return;
        // Only living entities, or entities that ObjPlayerCollision marks as receiving triangle
        // collision, are coordinated.
        if (!(mover instanceof LivingEntity) && !ObjPlayerCollision.receivesTriangleCollision(mover)) return;
        tx.active = true;
        tx.depth = 1;
        tx.token = nextToken();
        tx.mover = mover;
        tx.moverType = type;
        // headRequest falls back to the prepared vector when no original is given; headRequest and
        // preparedRequest are only read for traces.
        tx.headRequest = original == null ? prepared : original;
        tx.preparedRequest = prepared;
        // Whether tracing applies is fixed at entry, and the session id is captured so that later
        // trace calls can tell when the session has changed.
        tx.diagnosticTracked = SurfaceDiagnosticApi.isActive() && SurfaceDiagnosticApi.tracks(mover.getUUID());
        if (tx.diagnosticTracked) {
            tx.diagnosticSessionId = SurfaceDiagnosticApi.currentSessionId();
            // Drops any record from an earlier move so it cannot be read as this move's result.
            FINISHED_DIAGNOSTIC.remove();
        }
    }

    /**
     * Returns null during nested moves, because only depth 1 is coordinated.
     */
    static Entity currentMover() {
        Transaction tx = CURRENT.get();
        return tx.active && tx.depth == 1 ? tx.mover : null;
    }

    /**
     * Allocates the trace id on first use, so calling this can start tracing for the transaction.
     */
    public static long diagnosticCorrelation(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && ensureTrace(tx) ? tx.traceId : 0L;
    }

    public static long diagnosticSession(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) ? tx.diagnosticSessionId : 0L;
    }

    /**
     * Reads the record without consuming it when the mover's UUID matches; for a null or different
     * mover the record is discarded.
     */
    public static long finishedDiagnosticSession(Entity mover) {
        FinishedDiagnostic finished = FINISHED_DIAGNOSTIC.get();
        if (finished == null) return 0L;
        if (mover != null && finished.moverId.equals(mover.getUUID())) return finished.sessionId;
        FINISHED_DIAGNOSTIC.remove();
        return 0L;
    }

    /**
     * Returns the correlation only when both mover and session still match, and removes the record
     * in every case.
     */
    public static long consumeFinishedDiagnosticCorrelation(Entity mover) {
        FinishedDiagnostic finished = FINISHED_DIAGNOSTIC.get();
        if (finished == null) return 0L;
        long correlation = 0L;
        if (mover != null && finished.moverId.equals(mover.getUUID())
                && finished.sessionId == SurfaceDiagnosticApi.currentSessionId()) {
            correlation = finished.correlation;
        }
        FINISHED_DIAGNOSTIC.remove();
        return correlation;
    }

    /**
     * Returns the wrapped result directly unless this thread owns the mover at depth 1; with no
     * wrapped operation it returns ZERO.
     */
    public static Vec3 resolvePrivateCollide(Entity mover, Vec3 request, Operation<Vec3> original) {
        Transaction tx = CURRENT.get();
        if (!owns(tx, mover) || tx.depth != 1 || original == null) {
            return original == null ? Vec3.ZERO : original.call(mover, request);
        }

        // The box before the speculative call is the base for every later replay in
        // finalRouteProof and for the step net offset.
        tx.originalBox = mover.getBoundingBox();
        tx.finalRequest = request;
        // Null when the request is non-finite, longer than 8 on any axis, or too large overall;
        // prepareProviders is then skipped by the short-circuit and the move falls back.
        tx.transactionBounds = transactionBounds(mover, tx.originalBox, request);
        // Time is only measured when tracing is possible; -1 marks that no start time was taken.
        long prepareStart = tx.diagnosticTracked ? System.nanoTime() : -1L;
        boolean prepared;
        prepared = tx.transactionBounds != null && prepareProviders(tx);
        if (!prepared) {
            if (ensureTrace(tx)) {
                trace(tx, "enter", "type=" + tx.moverType
                        + ";headRequest=" + vector(tx.headRequest)
                        + ";preparedRequest=" + vector(tx.preparedRequest)
                        + ";finalRequest=" + vector(request)
                        + ";onGround=" + mover.onGround()
                        + ";sprint=" + (mover instanceof LivingEntity living && living.isSprinting())
                        + ";box=" + box(tx.originalBox));
                SurfaceDiagnosticApi.timedEventForSession(tx.diagnosticSessionId, "entity_collision",
                        "prepare_failed", tx.traceId, System.nanoTime() - prepareStart,
                        "bounds=" + box(tx.transactionBounds)
                                + ";surface=" + tx.surfaceStatus
                                + ";obj=" + tx.objStatus
                                + ";drillToken=" + tx.drillToken);
            }
            return coarseFallback(tx, request, original);
        }
        // With no provider ready there is nothing extra to clip, so the plain result is returned
        // without opening a hard phase or marking a fallback.
        if (!tx.anyProviderReady) return original.call(mover, request);
        if (ensureTrace(tx)) {
            trace(tx, "enter", "type=" + tx.moverType
                    + ";headRequest=" + vector(tx.headRequest)
                    + ";preparedRequest=" + vector(tx.preparedRequest)
                    + ";finalRequest=" + vector(request)
                    + ";onGround=" + mover.onGround()
                    + ";sprint=" + (mover instanceof LivingEntity living && living.isSprinting())
                    + ";box=" + box(tx.originalBox));
            SurfaceDiagnosticApi.timedEventForSession(tx.diagnosticSessionId, "entity_collision", "providers",
                    tx.traceId, System.nanoTime() - prepareStart,
                    "surface=" + tx.surfaceStatus
                            + ";obj=" + tx.objStatus
                            + ";drillToken=" + tx.drillToken
                            + ";bounds=" + box(tx.transactionBounds));
        }
        // Fails if the phase is already open, the transaction is tainted, or the drill provider
        // refuses to begin its hard query.
        if (!openHardPhase(tx)) {
            tx.failed = true;
            if (ensureTrace(tx)) {
                trace(tx, "hard_phase_failed", "drillToken=" + tx.drillToken);
            }
            return coarseFallback(tx, request, original);
        }

        // The speculative flag is what the hooks and surface adjusters check; the finally block
        // clears it even if the wrapped call throws.
        tx.speculative = true;
        Vec3 speculative;
        try {
            speculative = original.call(mover, request);
        } finally {
            tx.speculative = false;
        }
        // A nested enterMovement during the call sets poisoned, and any failed leg or route
        // overflow sets failed.
        if (tx.poisoned || tx.failed) {
            if (ensureTrace(tx)) {
                trace(tx, "speculative_failed",
                        "poisoned=" + tx.poisoned + ";failed=" + tx.failed + ";result=" + vector(speculative));
            }
            return coarseFallback(tx, request, original);
        }

        Vec3 normalized = speculative;
        // When a surface adjuster replaced its base with a different candidate, the candidate is
        // re-resolved from the original box with checkpointing, so a route exists for
        // finalRouteProof to match.
        if (tx.postCandidate != null && !same(tx.postBaseCandidate, tx.postCandidate)) {
            normalized = resolveWorldNoStep(tx, tx.originalBox, tx.postCandidate, true);
        }
        // The result is only returned if replaying its recorded route reproduces it exactly.
        if (tx.failed || !finalRouteProof(tx, normalized)) {
            if (ensureTrace(tx)) {
                trace(tx, "final_proof_failed",
                        "result=" + vector(normalized) + ";routes=" + tx.routeCount + ";failed=" + tx.failed);
            }
            return coarseFallback(tx, request, original);
        }
        // Closing can fail only when the drill provider's endHardQuery reports failure.
        if (!closeHardPhase(tx)) {
            tx.failed = true;
            if (ensureTrace(tx)) {
                trace(tx, "hard_phase_close_failed", "result=" + vector(normalized));
            }
            return coarseFallback(tx, request, original);
        }
        // Only moves that were actually changed are traced as resolved.
        if (!same(request, normalized) && ensureTrace(tx)) {
            trace(tx, "resolved", "request=" + vector(request)
                    + ";result=" + vector(normalized)
                    + ";routes=" + tx.routeCount
                    + ";surface=" + tx.surfaceStatus
                    + ";obj=" + tx.objStatus
                    + ";drill=" + (tx.drillToken > 0L));
        }
        return normalized;
    }

    /**
     * Captures the level and entity shapes from the first speculative call so that
     * resolveWorldNoStep can replay world collision later; while the joint hard phase is active,
     * the leg is resolved to a fixed point and recorded as a one-leg route.
     */
    public static Vec3 resolveBoundingBoxHard(Entity mover, Vec3 movement, AABB start, Level level,
            List<VoxelShape> entityShapes, Operation<Vec3> original) {
        Transaction tx = CURRENT.get();
        // Only the first capture in a transaction is kept.
        if (owns(tx, mover) && tx.depth == 1 && tx.speculative && tx.hardEntityShapes == null) {
            tx.hardLevel = level;
            tx.hardEntityShapes = entityShapes;
        }
        if (jointHardActive(tx, mover)) {
            Vec3 hard = resolvePassedHard(tx, start, movement, original, mover, level, entityShapes, false);
            recordRoute(tx, start, hard, null, hard);
            return hard;
        }
        return original.call(mover, movement, start, level, entityShapes);
    }

    public static Vec3 resolveStepShapes(Vec3 horizontal, AABB start, List<VoxelShape> shapes,
            Operation<Vec3> original) {
        Transaction tx = CURRENT.get();
        // This hook has no entity parameter, so ownership is checked against the transaction's own
        // mover.
        if (!jointHardActive(tx, tx.mover)) return original.call(horizontal, start, shapes);
        // exactStepShapes=true makes clipPassedHard use the three-argument form of the wrapped
        // call.
        Vec3 stepUp = resolvePassedHard(tx, start, horizontal, original, null, null, shapes, true);
        Vec3 result = stepUp;
        Vec3 downPass = null;
        // Only heights added by augmentStepHeights get the support check; heights from the wrapped
        // call pass unchanged.
        if (!tx.failed && isSyntheticStep(tx, (float) horizontal.y)) {
            // A synthetic step height is only kept if there is support within one quantum below its top.
            AABB top = start.move(stepUp);
            // Probes just past one quantum downward. If the probe travels its full length there is
            // no support and the step is dropped to ZERO. Otherwise the probe is kept as the
            // support leg; for example, a stepUp of y 0.5 with the probe stopping at -0.02 gives y
            // 0.48.
            Vec3 downMovement = new Vec3(0.0D, -0.0626D, 0.0D);
            Vec3 down = resolvePassedHard(tx, top, downMovement, original, null, null, shapes, true);
            if (!tx.failed) {
                if (down.y <= downMovement.y + 1.0e-7D) {
                    result = Vec3.ZERO;
                    stepUp = result;
                } else {
                    downPass = down;
                    result = stepUp.add(down);
                }
            }
        }
        // The net is made relative to the original box by adding how far this start box already
        // sits above it; for example, a start 0.6 higher with a result y of 0 records a net y of
        // 0.6, which is what finalRouteProof compares against.
        Vec3 net = tx.originalBox == null ? result
                : result.add(0.0D, start.minY - tx.originalBox.minY, 0.0D);
        recordRoute(tx, start, stepUp, downPass, net);
        return result;
    }

    /**
     * Always calls the wrapped operation first, and resets the synthetic list on every call so
     * that no heights from an earlier call linger.
     */
    public static float[] augmentStepHeights(AABB start, List<VoxelShape> shapes, float maxVanilla,
            float identity, Operation<float[]> original) {
        float[] base = original.call(start, shapes, maxVanilla, identity);
        Transaction tx = CURRENT.get();
        tx.syntheticStepCount = 0;
        if (!jointHardActive(tx, tx.mover) || !tx.anyProviderReady || base == null) return base;
        if (!(maxVanilla > 0.0F) || !Float.isFinite(maxVanilla)) return base;

        // For example, maxVanilla 0.6 gives ceil(9.6) = 10 extra heights, and 1.5 gives exactly
        // 24. Above 1.5 the count stays 24, so the heights stop at 1.5 and never reach maxVanilla.
        int extraMax = Math.min(MAX_SYNTHETIC_STEPS,
                Math.max(0, (int) Math.ceil(Math.min(1.5D, maxVanilla) / STEP_QUANTUM)));
        float[] augmented = Arrays.copyOf(base, base.length + extraMax);
        int count = base.length;
        for (int i = 1; i <= extraMax; i++) {
            float height = (float) Math.min(maxVanilla, i * STEP_QUANTUM);
            // Heights equal to identity or already in base are skipped by exact float comparison,
            // so duplicates are never added.
            if (height < 0.0F || height == identity || contains(base, height)) continue;
            augmented[count++] = height;
            // Cannot overflow, because the count is reset above and at most extraMax (no more than
            // 24) heights are added.
            tx.syntheticSteps[tx.syntheticStepCount++] = height;
            // The last height is clamped to maxVanilla, as in the 0.6 example where i=10 gives 0.6
            // instead of 0.625, and the loop ends there.
            if (height >= maxVanilla) break;
        }
        // If nothing was added, the caller gets the original array back.
        if (count == base.length) return base;
        // Trims the unused tail and sorts ascending so synthetic heights sit among the vanilla
        // ones.
        augmented = Arrays.copyOf(augmented, count);
        Arrays.sort(augmented);
        return augmented;
    }

    /**
     * Outside the speculative pass the proposal passes through unchanged; during it, the base and
     * the proposal are stored so that resolvePrivateCollide can re-resolve the proposal.
     */
    public static Vec3 offerSurfaceCandidate(Entity mover, Vec3 original, Vec3 proposed) {
        Transaction tx = CURRENT.get();
        if (!owns(tx, mover) || !tx.speculative) return proposed;
        if (tx.coarseFallback) return original;
        tx.postBaseCandidate = original;
        tx.postCandidate = proposed;
        return proposed;
    }

    /**
     * True for the owning mover throughout the speculative pass.
     */
    public static boolean skipSpeculativeSurfaceAdjuster(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.speculative;
    }

    /**
     * Additionally needs the surface provider READY, which is when resolvePassedHard clips it
     * directly.
     */
    public static boolean bypassLegacyExactAdjuster(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.speculative && tx.surfaceStatus == READY;
    }

    public static boolean isCoarseFallback(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.coarseFallback;
    }

    /**
     * True only while the hard phase is open and untainted and the surface provider is READY,
     * which is the same condition under which resolvePassedHard clips that provider itself.
     */
    public static boolean maySuppressSurfaceProxy(Entity mover) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.hardPhaseOpen && !tx.poisoned && !tx.failed
                && tx.surfaceStatus == READY;
    }

    /**
     * Also needs the obj snapshot prepared for this transaction to own the given chunk.
     */
    public static boolean maySuppressObjProxy(Entity mover, Object chunk) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.hardPhaseOpen && !tx.poisoned && !tx.failed
                && tx.objStatus == READY && ObjPlayerCollision.jointSnapshotOwns(tx.obj, chunk);
    }

    public static boolean maySuppressObjExternalProxy(Entity mover, String key, BlockPos anchor) {
        Transaction tx = CURRENT.get();
        return owns(tx, mover) && tx.hardPhaseOpen && !tx.poisoned && !tx.failed
                && tx.objStatus == READY && ObjPlayerCollision.jointSnapshotOwnsExternal(tx.obj, key, anchor);
    }

    /**
     * An inner finish only decrements depth; the outermost finish traces the outcome, closes the
     * hard phase, finishes the drill token and clears the transaction.
     */
    public static void finishMovement(Entity mover, boolean normal) {
        Transaction tx = CURRENT.get();
        if (!tx.active) return;
        if (tx.depth > 1) {
            tx.depth--;
            return;
        }
        // The record is written only if a trace id was allocated and the diagnostic session has
        // not changed since entry.
        if (tx.traceId != 0L && tx.mover == mover
                && tx.diagnosticSessionId == SurfaceDiagnosticApi.currentSessionId()) {
            trace(tx, "finish", "committed=" + normal
                    + ";pos=" + mover.getX() + "," + mover.getY() + "," + mover.getZ()
                    + ";velocity=" + vector(mover.getDeltaMovement())
                    + ";onGround=" + mover.onGround()
                    + ";horizontalCollision=" + mover.horizontalCollision
                    + ";verticalCollision=" + mover.verticalCollision
                    + ";fallback=" + tx.coarseFallback
                    + ";poisoned=" + tx.poisoned);
            FINISHED_DIAGNOSTIC.set(new FinishedDiagnostic(mover.getUUID(), tx.traceId, tx.diagnosticSessionId));
        }
        closeHardPhase(tx);
        OptionalDrillCollisionProvider.finish(tx.drillToken, tx.mover);
        tx.clear();
    }

    /**
     * Prepares all three providers before checking any status, then rejects the transaction if any
     * is INCOMPLETE or the drill token is negative; a drill token of zero means that provider
     * takes no part.
     */
    private static boolean prepareProviders(Transaction tx) {
        tx.surfaceStatus = SurfaceNetPlayerCollision.prepareJointCollision(tx.mover, tx.finalRequest);
        tx.objStatus = ObjPlayerCollision.prepareJointSnapshot(tx.mover.level(), tx.transactionBounds, tx.obj);
        tx.drillToken = OptionalDrillCollisionProvider.prepare(tx.mover, tx.mover.level(),
                tx.originalBox, tx.transactionBounds);
        if (tx.surfaceStatus == INCOMPLETE || tx.objStatus == INCOMPLETE || tx.drillToken < 0L) return false;
        tx.anyProviderReady = tx.surfaceStatus == READY || tx.objStatus == READY || tx.drillToken > 0L;
        tx.prepared = true;
        return true;
    }

    /**
     * aiHardOpen records that a positive drill token's hard query was begun and must be ended in
     * closeHardPhase.
     */
    private static boolean openHardPhase(Transaction tx) {
        if (tx.hardPhaseOpen || tx.poisoned || tx.failed) return false;
        if (!OptionalDrillCollisionProvider.beginHardQuery(tx.drillToken, tx.mover)) return false;
        tx.aiHardOpen = tx.drillToken > 0L;
        tx.hardPhaseOpen = true;
        return true;
    }

    /**
     * Safe to repeat: after the first call aiHardOpen is false, so later calls return true without
     * ending the drill query again.
     */
    private static boolean closeHardPhase(Transaction tx) {
        if (tx == null) return true;
        tx.hardPhaseOpen = false;
        if (!tx.aiHardOpen) return true;
        tx.aiHardOpen = false;
        return OptionalDrillCollisionProvider.endHardQuery(tx.drillToken, tx.mover);
    }

    /**
     * Setting failed and coarseFallback keeps jointHardActive false, so the hooks pass through
     * during this final plain call.
     */
    private static Vec3 coarseFallback(Transaction tx, Vec3 request, Operation<Vec3> original) {
        closeHardPhase(tx);
        tx.failed = true;
        tx.coarseFallback = true;
        if (ensureTrace(tx)) {
            trace(tx, "coarse_fallback", "request=" + vector(request)
                    + ";surface=" + tx.surfaceStatus
                    + ";obj=" + tx.objStatus
                    + ";drillToken=" + tx.drillToken
                    + ";routes=" + tx.routeCount);
        }
        SurfaceNetPlayerCollision.forceJointCoarseFallback(tx.mover);
        return original.call(tx.mover, request);
    }

    /**
     * Clips the leg against the wrapped world collision, then against each active provider,
     * re-clipping against the world after each so no provider can push the leg into a block. It
     * stops when a full pass leaves the vector unchanged within 1e-7, and that vector must then
     * pass proveProviders. After 8 passes without settling, the leg fails.
     */
    private static Vec3 resolvePassedHard(Transaction tx, AABB start, Vec3 source,
            Operation<Vec3> original, Entity mover, Level level, List<VoxelShape> api,
            boolean exactStepShapes) {
        // The providers were prepared for the transaction bounds, so a leg that sweeps outside
        // them cannot be checked.
        if (!legWithinBounds(tx, start, source)) return fail(tx);
        Vec3 current = source;
        for (int iteration = 0; iteration < MAX_FIXED_POINT; iteration++) {
            Vec3 previous = current;
            // mover and level are null on the step path, where exactStepShapes selects the form
            // that does not use them.
            current = clipPassedHard(current, start, original, mover, level, api, exactStepShapes);
            if (current == null) return fail(tx);

            if (tx.surfaceStatus == READY) {
                current = clipSurface(tx, start, current);
                if (current == null) return fail(tx);
                current = clipPassedHard(current, start, original, mover, level, api, exactStepShapes);
                if (current == null) return fail(tx);
            }
            if (tx.objStatus == READY) {
                current = clipObj(tx, start, current);
                if (current == null) return fail(tx);
                current = clipPassedHard(current, start, original, mover, level, api, exactStepShapes);
                if (current == null) return fail(tx);
            }
            if (tx.drillToken > 0L) {
                current = clipDrill(tx, start, current);
                if (current == null) return fail(tx);
                current = clipPassedHard(current, start, original, mover, level, api, exactStepShapes);
                if (current == null) return fail(tx);
            }
            if (same(previous, current)) {
                return proveProviders(tx, start, current) ? current : fail(tx);
            }
        }
        return fail(tx);
    }

    /**
     * Same fixed-point loop as resolvePassedHard, but world collision comes from
     * Entity.collideBoundingBox using the level and shapes captured during the speculative call,
     * without stepping. It fails if nothing was captured or the mover has changed level.
     */
    private static Vec3 resolveWorldNoStep(Transaction tx, AABB start, Vec3 source, boolean checkpoint) {
        if (tx.hardLevel == null || tx.hardEntityShapes == null || tx.hardLevel != tx.mover.level()
                || !legWithinBounds(tx, start, source)) {
            return fail(tx);
        }
        Vec3 current = source;
        for (int iteration = 0; iteration < MAX_FIXED_POINT; iteration++) {
            Vec3 previous = current;
            current = clipWorldHard(tx, start, current);
            if (current == null) return fail(tx);
            if (tx.surfaceStatus == READY) {
                current = clipSurface(tx, start, current);
                if (current == null) return fail(tx);
                current = clipWorldHard(tx, start, current);
                if (current == null) return fail(tx);
            }
            if (tx.objStatus == READY) {
                current = clipObj(tx, start, current);
                if (current == null) return fail(tx);
                current = clipWorldHard(tx, start, current);
                if (current == null) return fail(tx);
            }
            if (tx.drillToken > 0L) {
                current = clipDrill(tx, start, current);
                if (current == null) return fail(tx);
                current = clipWorldHard(tx, start, current);
                if (current == null) return fail(tx);
            }
            if (same(previous, current)) {
                if (!proveProviders(tx, start, current)) return fail(tx);
                // Checkpointing records the converged leg as a route so finalRouteProof can later
                // match it.
                if (checkpoint) recordRoute(tx, start, current, null, current);
                return current;
            }
        }
        return fail(tx);
    }

    /**
     * Any result that is non-finite, reverses direction, or exceeds the request on any axis is
     * rejected as null.
     */
    private static Vec3 clipPassedHard(Vec3 request, AABB start, Operation<Vec3> original,
            Entity mover, Level level, List<VoxelShape> shapes, boolean exactStepShapes) {
        Vec3 result = exactStepShapes ? original.call(request, start, shapes)
                : original.call(mover, request, start, level, shapes);
        return nonExpansive(request, result) ? result : null;
    }

    private static Vec3 clipWorldHard(Transaction tx, AABB start, Vec3 request) {
        Vec3 result = Entity.collideBoundingBox(tx.mover, request, start, tx.hardLevel, tx.hardEntityShapes);
        return nonExpansive(request, result) ? result : null;
    }

    private static Vec3 clipSurface(Transaction tx, AABB start, Vec3 request) {
        Vec3 result = SurfaceNetPlayerCollision.clipJointExact(tx.mover, start, request);
        return nonExpansive(request, result) ? result : null;
    }

    private static Vec3 clipObj(Transaction tx, AABB start, Vec3 request) {
        Vec3 result = ObjPlayerCollision.clipJointNoStep(tx.obj, start, request);
        return nonExpansive(request, result) ? result : null;
    }

    /**
     * The provider writes into drillOutput, and only its first three slots are read here as the
     * clipped vector.
     */
    private static Vec3 clipDrill(Transaction tx, AABB start, Vec3 request) {
        int status = OptionalDrillCollisionProvider.clipNoStep(tx.drillToken, tx.mover, start, request, tx.drillOutput);
        if (status != CLEAR && status != BLOCKED) return null;
        Vec3 result = new Vec3(tx.drillOutput[0], tx.drillOutput[1], tx.drillOutput[2]);
        return nonExpansive(request, result) ? result : null;
    }

    /**
     * Every participating provider must report CLEAR for the final leg; a provider that is not
     * READY, or a drill token of zero or less, is skipped.
     */
    private static boolean proveProviders(Transaction tx, AABB start, Vec3 leg) {
        if (tx.poisoned || tx.failed) return false;
        if (tx.surfaceStatus == READY
                && SurfaceNetPlayerCollision.proveJointExact(tx.mover, start, leg) != CLEAR) return false;
        if (tx.objStatus == READY
                && ObjPlayerCollision.proveJointNoStep(tx.obj, start, leg) != CLEAR) return false;
        return tx.drillToken <= 0L
                || OptionalDrillCollisionProvider.prove(tx.drillToken, tx.mover, start, leg) == CLEAR;
    }

    /**
     * Searches the routes newest first for one whose net equals the result, and only the first
     * match decides the outcome. Its vertical prefix from the original box to the route start, its
     * first leg and its optional support leg must each replay unchanged. For example, a route
     * starting 0.6 higher must replay (0, 0.6, 0) without being blocked.
     */
    private static boolean finalRouteProof(Transaction tx, Vec3 result) {
        for (int i = tx.routeCount - 1; i >= 0; i--) {
            if (!same(result, tx.routeNet[i])) continue;
            AABB routeStart = tx.routeBoxes[i];
            double prefixY = routeStart.minY - tx.originalBox.minY;
            if (Math.abs(prefixY) > 1.0e-7D) {
                Vec3 prefix = new Vec3(0.0D, prefixY, 0.0D);
                Vec3 replayedPrefix = resolveWorldNoStep(tx, tx.originalBox, prefix, false);
                if (tx.failed || !same(prefix, replayedPrefix)) return false;
            }
            Vec3 firstLeg = tx.routeRaw[i];
            Vec3 replayedFirst = resolveWorldNoStep(tx, routeStart, firstLeg, false);
            if (tx.failed || !same(firstLeg, replayedFirst)) return false;
            Vec3 secondLeg = tx.routeSupport[i];
            if (secondLeg == null) return true;
            Vec3 replayedSecond = resolveWorldNoStep(tx, routeStart.move(firstLeg), secondLeg, false);
            return !tx.failed && same(secondLeg, replayedSecond);
        }
        // With no captured shapes resolveWorldNoStep would fail, so a zero request that stayed
        // zero is proven by the providers alone.
        if (tx.hardEntityShapes == null && same(tx.finalRequest, Vec3.ZERO)
                && same(result, Vec3.ZERO)) {
            return proveProviders(tx, tx.originalBox, Vec3.ZERO);
        }
        // With no matching route, the result must come out as a fixed point when resolved again
        // from the original box.
        Vec3 refined = resolveWorldNoStep(tx, tx.originalBox, result, true);
        return !tx.failed && same(result, refined);
    }

    /**
     * Nothing is recorded once failed; the 65th route fails the transaction rather than being
     * dropped.
     */
    private static void recordRoute(Transaction tx, AABB start, Vec3 first, Vec3 second, Vec3 net) {
        if (tx.failed) return;
        if (tx.routeCount >= MAX_ROUTES) {
            tx.failed = true;
            return;
        }
        int index = tx.routeCount++;
        tx.routeBoxes[index] = start;
        tx.routeRaw[index] = first;
        tx.routeSupport[index] = second;
        tx.routeNet[index] = net;
    }

    /**
     * The hooks only act when all of these hold; any fallback, nesting or failure turns them into
     * pass-throughs.
     */
    private static boolean jointHardActive(Transaction tx, Entity mover) {
        return owns(tx, mover) && tx.depth == 1 && tx.prepared && tx.anyProviderReady
                && tx.hardPhaseOpen && !tx.coarseFallback && !tx.poisoned && !tx.failed;
    }

    /**
     * Compares identity, not equality, against the mover stored at entry.
     */
    private static boolean owns(Transaction tx, Entity mover) {
        return tx != null && tx.active && tx.mover == mover;
    }

    /**
     * ZERO is only a placeholder; callers check tx.failed rather than the returned vector.
     */
    private static Vec3 fail(Transaction tx) {
        tx.failed = true;
        if (ensureTrace(tx)) {
            trace(tx, "leg_indeterminate", "routes=" + tx.routeCount
                    + ";surface=" + tx.surfaceStatus
                    + ";obj=" + tx.objStatus
                    + ";drillToken=" + tx.drillToken);
        }
        return Vec3.ZERO;
    }

    /**
     * Emits only after ensureTrace has allocated an id, and at most 64 events per transaction.
     */
    private static void trace(Transaction tx, String phase, String details) {
        // At most 64 events are emitted per transaction.
        if (tx == null || tx.traceId == 0L || tx.traceEvents >= 64) return;
        tx.traceEvents++;
        SurfaceDiagnosticApi.eventForSession(tx.diagnosticSessionId, "entity_collision", phase, tx.traceId, details);
    }

    /**
     * Allocates the trace id lazily and only while the session captured at entry is still current;
     * a zero id from the API means no tracing.
     */
    private static boolean ensureTrace(Transaction tx) {
        if (tx == null || !tx.diagnosticTracked || tx.diagnosticSessionId == 0L
                || tx.diagnosticSessionId != SurfaceDiagnosticApi.currentSessionId()) {
            return false;
        }
        if (tx.traceId == 0L) {
            tx.traceId = SurfaceDiagnosticApi.nextCorrelationIdForSession(tx.diagnosticSessionId);
        }
        return tx.traceId != 0L;
    }

    private static String vector(Vec3 vector) {
        return vector == null ? "null" : vector.x + "," + vector.y + "," + vector.z;
    }

    private static String box(AABB box) {
        return box == null ? "null" : box.minX + "," + box.minY + "," + box.minZ
                + "," + box.maxX + "," + box.maxY + "," + box.maxZ;
    }

    private static boolean nonExpansive(Vec3 request, Vec3 result) {
        return request != null && result != null
                && finite(result.x) && finite(result.y) && finite(result.z)
                && nonExpansive(request.x, result.x)
                && nonExpansive(request.y, result.y)
                && nonExpansive(request.z, result.z);
    }

    /**
     * A positive request accepts results from -1e-7 to request+1e-7 (for example, request 0.5
     * accepts 0.3 but rejects 0.6 or -0.1); a negative request mirrors this, and a near-zero
     * request needs a near-zero result.
     */
    private static boolean nonExpansive(double request, double result) {
        if (request > 1.0e-7D) return result >= -1.0e-7D && result <= request + 1.0e-7D;
        if (request < -1.0e-7D) return result <= 1.0e-7D && result >= request - 1.0e-7D;
        return Math.abs(result) <= 1.0e-7D;
    }

    /**
     * Per-axis tolerance of 1e-7; null is never equal to anything, including null.
     */
    private static boolean same(Vec3 a, Vec3 b) {
        return a != null && b != null
                && Math.abs(a.x - b.x) <= 1.0e-7D
                && Math.abs(a.y - b.y) <= 1.0e-7D
                && Math.abs(a.z - b.z) <= 1.0e-7D;
    }

    private static boolean contains(float[] values, float candidate) {
        for (float value : values) if (value == candidate) return true;
        return false;
    }

    /**
     * Uses exact float equality, matching the float heights stored by augmentStepHeights.
     */
    private static boolean isSyntheticStep(Transaction tx, float height) {
        for (int i = 0; i < tx.syntheticStepCount; i++) {
            if (tx.syntheticSteps[i] == height) return true;
        }
        return false;
    }

    /**
     * The box swept from start to start+movement must lie inside the transaction bounds, within
     * 1e-7 on every face.
     */
    private static boolean legWithinBounds(Transaction tx, AABB start, Vec3 movement) {
        if (tx == null || tx.transactionBounds == null || start == null || movement == null
                || !finite(movement.x) || !finite(movement.y) || !finite(movement.z)) {
            return false;
        }
        AABB bounds = tx.transactionBounds;
        double minX = Math.min(start.minX, start.minX + movement.x);
        double minY = Math.min(start.minY, start.minY + movement.y);
        double minZ = Math.min(start.minZ, start.minZ + movement.z);
        double maxX = Math.max(start.maxX, start.maxX + movement.x);
        double maxY = Math.max(start.maxY, start.maxY + movement.y);
        double maxZ = Math.max(start.maxZ, start.maxZ + movement.z);
        return minX >= bounds.minX - 1.0e-7D && minY >= bounds.minY - 1.0e-7D && minZ >= bounds.minZ - 1.0e-7D
                && maxX <= bounds.maxX + 1.0e-7D && maxY <= bounds.maxY + 1.0e-7D && maxZ <= bounds.maxZ + 1.0e-7D;
    }

    /**
     * Sweeps the start box by the offer, adds upward room for the living mover's step height
     * (clamped to 0..1.5), then pads each face by BOUNDS_SKIN. For example, an offer of (0.2, 0,
     * 0) with a step of 0.6 gives maxX = start.maxX + 0.326 and maxY = start.maxY + 0.726.
     */
    private static AABB transactionBounds(Entity mover, AABB start, Vec3 offer) {
        if (mover == null || start == null || offer == null
                || !finite(offer.x) || !finite(offer.y) || !finite(offer.z)
                || Math.abs(offer.x) > 8.0D || Math.abs(offer.y) > 8.0D || Math.abs(offer.z) > 8.0D) return null;
        double step = mover instanceof LivingEntity living ? Math.max(0.0D, Math.min(1.5D, living.maxUpStep())) : 0.0D;
        double minX = Math.min(start.minX, start.minX + offer.x) - BOUNDS_SKIN;
        double minY = Math.min(start.minY, start.minY + offer.y) - BOUNDS_SKIN;
        double minZ = Math.min(start.minZ, start.minZ + offer.z) - BOUNDS_SKIN;
        double maxX = Math.max(start.maxX, start.maxX + offer.x) + BOUNDS_SKIN;
        double maxY = Math.max(Math.max(start.maxY, start.maxY + offer.y), start.maxY + step)
                + BOUNDS_SKIN;
        double maxZ = Math.max(start.maxZ, start.maxZ + offer.z) + BOUNDS_SKIN;
        AABB bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        // Bounds whose AABB size exceeds 64 are rejected, which also sends the move to fallback.
        if (bounds.getSize() > 64.0D) return null;
        return bounds;
    }

    private static boolean finite(double value) { return Double.isFinite(value); }

    /**
     * Zero is what clear() stores, so it is skipped if the counter ever wraps around to it.
     */
    private static long nextToken() {
        long token = NEXT_TOKEN.getAndIncrement();
        return token == 0L ? NEXT_TOKEN.getAndIncrement() : token;
    }

    /**
     * Reused for every move on its thread: the arrays and snapshot are allocated once, and clear()
     * resets only the per-move state.
     */
    private static final class Transaction {
        final ObjCollisionSpatialIndex.MovementSnapshot obj =
                new ObjCollisionSpatialIndex.MovementSnapshot(64);
        /**
         * Output buffer for clipDrill; this class reads only indices 0 to 2.
         */
        final double[] drillOutput = new double[5];
        final float[] syntheticSteps = new float[MAX_SYNTHETIC_STEPS];
        final AABB[] routeBoxes = new AABB[MAX_ROUTES];
        final Vec3[] routeRaw = new Vec3[MAX_ROUTES];
        final Vec3[] routeSupport = new Vec3[MAX_ROUTES];
        final Vec3[] routeNet = new Vec3[MAX_ROUTES];

        Entity mover;
        MoverType moverType;
        Vec3 headRequest;
        Vec3 preparedRequest;
        AABB originalBox;
        Vec3 finalRequest;
        AABB transactionBounds;
        Level hardLevel;
        List<VoxelShape> hardEntityShapes;
        Vec3 postBaseCandidate;
        Vec3 postCandidate;
        long token;
        long drillToken;
        long traceId;
        long diagnosticSessionId;
        int surfaceStatus;
        int objStatus;
        int depth;
        int routeCount;
        int syntheticStepCount;
        int traceEvents;
        boolean active;
        boolean prepared;
        boolean anyProviderReady;
        boolean speculative;
        boolean hardPhaseOpen;
        boolean aiHardOpen;
        boolean coarseFallback;
        boolean poisoned;
        boolean failed;
        boolean diagnosticTracked;

        /**
         * Nulls only the route slots up to routeCount, which covers every slot written since the
         * last clear.
         */
        void clear() {
            obj.clear();
            for (int i = 0; i < routeCount; i++) {
                routeBoxes[i] = null;
                routeRaw[i] = null;
                routeSupport[i] = null;
                routeNet[i] = null;
            }
            mover = null;
            moverType = null;
            headRequest = null;
            preparedRequest = null;
            originalBox = null;
            finalRequest = null;
            transactionBounds = null;
            hardLevel = null;
            hardEntityShapes = null;
            postBaseCandidate = null;
            postCandidate = null;
            drillToken = 0L;
            token = 0L;
            diagnosticSessionId = 0L;
            traceId = 0L;
            objStatus = 0;
            surfaceStatus = 0;
            syntheticStepCount = 0;
            routeCount = 0;
            depth = 0;
            traceEvents = 0;
            speculative = false;
            anyProviderReady = false;
            prepared = false;
            active = false;
            failed = false;
            poisoned = false;
            coarseFallback = false;
            aiHardOpen = false;
            hardPhaseOpen = false;
            diagnosticTracked = false;
        }
    }

    /**
     * Immutable record of the outermost finished traced move, keyed by the mover's UUID so the
     * lookups above can match it.
     */
    private static final class FinishedDiagnostic {
        final UUID moverId;
        final long correlation;
        final long sessionId;

        FinishedDiagnostic(UUID moverId, long correlation, long sessionId) {
            this.moverId = moverId;
            this.correlation = correlation;
            this.sessionId = sessionId;
        }
    }

}
