/*
 * Records a bounded diagnostic narrative of tree chopping and falling through
 * SurfaceDiagnosticApi, as semicolon-separated key=value strings. A player action lives in a
 * thread-local, and the cut, topology and split-result hooks each report at most once per action
 * under its correlation id. Entities the action touches are bound to it, so their per-tick gate,
 * contact, sleep and settle events share that id and one event counter. Other entities gain a
 * correlation by probing every 20 ticks for a nearby tracked player. The counter caps events below
 * 64 while keeping room for one late sleep and one settle event, and actions must be closed
 * innermost first.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded causal narrative for admitted axe input.
 *
 * <p>An action ties one player action to its cut, topology, and immediate split events.</p>
 */
public final class TreeDiagnosticTrace {
    /**
     * Hard ceiling on events counted against one EventBudget. Bound entities share their action's
     * budget object, so the cap covers the action and every entity bound to it, not one entity
     * alone.
     */
    static final int MAX_EVENTS_PER_ENTITY = 64;
    /**
     * Ordinary events may run while the count is below 62, so at most 62 of them. The two slots
     * above are kept for a sleep event (allowed below 63) and a settle event (allowed below 64).
     * Example: after 62 ordinary events, one sleep raises the count to 63 and a settle to 64.
     */
    private static final int MAX_ORDINARY_EVENTS_PER_ENTITY = MAX_EVENTS_PER_ENTITY - 2;
    private static final int MAX_SLEEP_EVENTS_PER_ENTITY = MAX_EVENTS_PER_ENTITY - 1;
    /**
     * Squared 64-block radius for finding a tracked player near an unbound entity. Comparing
     * squared distances avoids a square root.
     */
    static final double MAX_DISTANCE_SQUARED = 64.0 * 64.0;

    /**
     * An unbound entity re-probes for a tracked player at most once every 20 game ticks rather
     * than on each tick.
     */
    private static final int PROBE_INTERVAL_TICKS = 20;
    /**
     * Caps the ids written by appendBoundedIds; longer lists end with ",...".
     */
    private static final int MAX_LISTED_COMPONENTS = 16;
    /**
     * Per-thread stack of actions: each installed Action links to the one it shadowed, and close
     * restores that one.
     */
    private static final ThreadLocal<Action> CURRENT_ACTION = new ThreadLocal<>();

    /**
     * Handle returned by beginPlayerAction, meant for try-with-resources so the thread-local is
     * popped when the chopping work ends, including on exceptions.
     */
    public static final class Action implements AutoCloseable {
        /**
         * Shared no-op handle: its zero session makes active() false, and installed is false, so
         * close never touches the thread-local.
         */
        private static final Action INACTIVE = new Action();

        final long sessionId;
        final long correlationId;
        final UUID actorId;
        final String entrypoint;
        final EventBudget budget;
        /**
         * Action shadowed when this one was installed. It is null for the outermost action, which
         * makes close remove the thread-local entry entirely.
         */
        final Action previous;
        final boolean installed;

        private Action() {
            this.sessionId = 0L;
            this.correlationId = 0L;
            this.actorId = null;
            this.entrypoint = "inactive";
            this.budget = null;
            this.previous = null;
            this.installed = false;
        }

        private Action(
                long sessionId,
                long correlationId,
                UUID actorId,
                String entrypoint,
                EventBudget budget,
                @Nullable Action previous,
                boolean installed) {
            this.sessionId = sessionId;
            this.correlationId = correlationId;
            this.actorId = actorId;
            this.entrypoint = entrypoint;
            this.budget = budget;
            this.previous = previous;
            this.installed = installed;
        }

        /**
         * Every installed action passes this, since beginPlayerAction only installs with a
         * positive session, a nonzero correlation and a budget. INACTIVE fails it.
         */
        private boolean active() {
            return sessionId > 0L && correlationId != 0L && budget != null;
        }

        @Override
        public void close() {
            // Pops only when this action is the current top. Closing an outer action while an
            // inner one is still installed does nothing, so actions must be closed innermost
            // first.
            if (!installed || CURRENT_ACTION.get() != this) {
                return;
            }
            if (previous == null) {
                CURRENT_ACTION.remove();
            } else {
                CURRENT_ACTION.set(previous);
            }
        }
    }

    /**
     * Counter and once-flags shared by an action, its nested actions and the entity States bound
     * to it. The flags keep each of cut, topology and result to one event per action.
     */
    private static final class EventBudget {
        int count;
        boolean cutEmitted;
        boolean topologyEmitted;
        boolean resultEmitted;
    }

    /**
     * Labels passed to gate(). Only a change from one label to another is reported, and NONE marks
     * the cleared state.
     */
    enum Gate {
        NONE,
        INIT_PENDING,
        INIT_RETRY,
        INIT_PERMANENT_QUARANTINE,
        BOUNDARY_COOLDOWN,
        MOVING_BUDGET,
        LOCAL_STATE_WAIT,
        MISSING_SECTION,
        CONTACTS_INCOMPLETE,
        CCD_CAP,
        SWEEP_BUDGET,
        DENSE_CONTINUE,
        LOCAL_POSE_WAIT,
        SWEEP_BACKEND_WAIT,
        FRACTURE_PLANNER
    }

    /** Mutable entity trace state. */
    static final class State {
        final long sessionId;
        /**
         * Zero until the entity is bound, either by a probe in beginTick or by an action. While it
         * is zero, every emit check fails.
         */
        long correlationId;
        /**
         * Game tick at or after which beginTick may probe again. It starts at the creation tick,
         * so the first probe is immediate.
         */
        long nextProbeTick;
        UUID actorId;
        final EventBudget budget;
        Gate lastGate = Gate.NONE;
        /**
         * Tick at which the current gate was entered, used to compute previousHeldTicks on the
         * next change.
         */
        long gateSinceTick;
        /**
         * Key from contactKey for the last reported contact. A value of 0 means no contact has
         * been reported or the last report was a clear.
         */
        int lastContactKey;
        /**
         * Set once a settle event is sent. It is also set at probe time for an entity already
         * settled then, so settle is reported at most once per State.
         */
        boolean settledEmitted;

        /**
         * Probe-time state: it gets its own fresh budget and stays unbound until beginTick finds a
         * tracked player.
         */
        State(long sessionId, long gameTime) {
            this.sessionId = sessionId;
            this.nextProbeTick = gameTime;
            this.budget = new EventBudget();
        }

        /**
         * Action-bound state: it shares the action's budget object, so the entity's later events
         * count toward the same cap. It starts with no gate, no contact and no settle reported.
         */
        State(Action action, long gameTime) {
            this.sessionId = action.sessionId;
            this.correlationId = action.correlationId;
            this.nextProbeTick = gameTime;
            this.actorId = action.actorId;
            this.budget = action.budget;
            this.gateSinceTick = gameTime;
        }
    }

    private TreeDiagnosticTrace() {}

    /** Installs a traced action for a tracked player; nested calls reuse the enclosing action. */
    public static Action beginPlayerAction(@Nullable net.minecraft.server.level.ServerPlayer player, String entrypoint) {
        long sessionId = SurfaceDiagnosticApi.currentSessionId();
        if (sessionId <= 0L || player == null || !SurfaceDiagnosticApi.tracks(player.getUUID())) {
            return Action.INACTIVE;
        }
        Action previous = currentAction();
        // A nested call keeps the enclosing correlation, so events from inner handlers join the
        // same story. A session mismatch yields 0, the same value that aborts the call when the
        // API hands out no id.
        long correlationId = previous == null
                ? SurfaceDiagnosticApi.nextCorrelationIdForSession(sessionId)
                : previous.sessionId == sessionId ? previous.correlationId : 0L;
        if (correlationId == 0L) {
            return Action.INACTIVE;
        }
        // Nested actions share the enclosing budget and once-flags, so an inner action cannot emit
        // a second cut or topology event. Actor and entrypoint also stay those of the outermost
        // call.
        EventBudget budget = previous == null ? new EventBudget() : previous.budget;
        Action action = new Action(sessionId, correlationId,
                previous == null ? player.getUUID() : previous.actorId,
                previous == null ? safe(entrypoint) : previous.entrypoint,
                budget, previous, true);
        // The new action shadows any enclosing one until its close runs.
        CURRENT_ACTION.set(action);
        return action;
    }

    /**
     * True only for an active action; INACTIVE and an empty slot both count as none.
     */
    public static boolean hasActiveAction() {
        return currentAction() != null;
    }

    /**
     * Attaches the current action to an entity, so the entity's motion events carry the action's
     * correlation and draw on its budget.
     */
    public static void bindCurrentAction(@Nullable FallingBlockClusterEntity entity) {
        Action action = currentAction();
        if (action == null || entity == null) {
            return;
        }
        State previous = entity.diagnosticTraceState();
        // Identity check on the budget: an entity already bound to this same action keeps its
        // State, which preserves its gate, contact and settle progress.
        if (previous != null
                && previous.sessionId == action.sessionId
                && previous.correlationId == action.correlationId
                && previous.budget == action.budget) {
            return;
        }
        // Any other State is replaced, including one bound earlier by a probe or by another
        // action. This resets gate, contact and settle tracking for this entity.
        entity.installDiagnosticTraceState(new State(action, gameTime(entity)));
    }

    /**
     * Reports the first axe hit on a standing tree during an action, whether or not it made a
     * notch.
     */
    public static void cutHitStanding(
            BlockPos root,
            AxeChoppedBlockEntity owner,
            ObjCollisionMesh mesh,
            int componentId,
            Vec3 localHit,
            Vec3 localNormal,
            Vec3 componentAxis,
            Vec3 worldHit,
            @Nullable AxeChoppedBlockEntity.ChopOutcome outcome) {
        Action action = currentAction();
        // One cut event per action: a second hit, or a hit after the ordinary budget is spent,
        // returns before any work.
        if (action == null || action.budget.cutEmitted || !canEmitOrdinary(action.budget)) {
            return;
        }
        // A null mesh or an unknown component leaves the projection as NaN through
        // componentProjection.
        ObjMeshComponents.Component component = mesh == null ? null : mesh.component(componentId);
        // Standing owners have no entity UUID or collision revision, so those keys carry fixed
        // placeholders. accepted is true only when the outcome produced a notch.
        StringBuilder details = actionDetails(action)
                .append(";ownerRoot=").append(root)
                .append(";ownerUuid=none")
                .append(";meshSignature=").append(mesh == null ? 0L : mesh.componentGeometrySignature())
                .append(";meshRevision=").append(owner == null ? -1L : owner.getMeshRevision())
                .append(";ownershipRevision=").append(owner == null ? -1L : owner.getVrrwOwnershipRevision())
                .append(";collisionRevision=-1")
                .append(";component=").append(componentId)
                .append(";rootComponent=").append(mesh == null ? -1 : mesh.rootComponent())
                .append(";surface=BARK")
                .append(";cutProjection=").append(componentProjection(component, localHit))
                .append(";accepted=").append(outcome != null && outcome.notch() != null)
                .append(";completed=").append(outcome != null && outcome.completed());
        appendVec(details, "localHit", localHit);
        appendVec(details, "localNormal", localNormal);
        appendVec(details, "componentAxis", componentAxis);
        appendVec(details, "worldHit", worldHit);
        // The flag is set before emitting, and emitAction re-checks the same budget just checked
        // above, so the event goes out once.
        action.budget.cutEmitted = true;
        emitAction(action, "TREE_CUT_HIT", "standing", details.toString());
    }

    /**
     * Felled-trunk counterpart of cutHitStanding. Its mesh data comes from the canonical hit, and
     * the action is bound to the owner so the trunk's later motion events join the same
     * correlation.
     */
    public static void cutHitFelled(
            FallingBlockClusterEntity owner,
            FallingBlockClusterEntity.CanonicalAxeHit hit,
            @Nullable FallingBlockClusterEntity.AxeOutcome outcome) {
        Action action = currentAction();
        if (action == null || action.budget.cutEmitted || owner == null || hit == null
                || !canEmitOrdinary(action.budget)) {
            return;
        }
        // Binding before emitting means the owner's State already shares this action's budget when
        // the cut event is counted.
        bindCurrentAction(owner);
        FelledTrunkCollisionMesh.Section section = owner.getAxeCollisionSection();
        // A missing section or component makes cutProjection NaN.
        ObjMeshComponents.Component component = section == null ? null : section.component(hit.componentId());
        StringBuilder details = actionDetails(action)
                .append(";ownerRoot=none")
                .append(";ownerUuid=").append(owner.getUUID())
                .append(";meshSignature=").append(hit.meshSignature())
                .append(";meshRevision=").append(owner.getMeshRevision())
                .append(";ownershipRevision=-1")
                .append(";collisionRevision=").append(owner.getTreeCollisionRevision())
                .append(";component=").append(hit.componentId())
                .append(";rootComponent=").append(hit.rootComponent())
                .append(";surface=").append(hit.surface())
                .append(";cutProjection=").append(componentProjection(component, hit.localPosition()))
                .append(";accepted=").append(outcome != null && outcome.notch() != null)
                .append(";completed=").append(outcome != null && outcome.completed());
        appendVec(details, "localHit", hit.localPosition());
        appendVec(details, "localNormal", hit.localNormal());
        appendVec(details, "componentAxis", hit.componentAxis());
        appendVec(details, "worldHit", hit.worldPosition());
        action.budget.cutEmitted = true;
        emitAction(action, "TREE_CUT_HIT", "felled", details.toString());
    }

    /**
     * Reports the connectivity change of a standing-tree cut as counts and order-sensitive hashes
     * of id sets, plus up to 16 neighbor and detached ids. Only the first topology event of an
     * action, from any of the four topology methods, is sent.
     */
    public static void topologyStanding(
            BlockPos root,
            AxeChoppedBlockEntity owner,
            ObjCollisionMesh mesh,
            TreeComponentConnectivity.Graph graph,
            int cutter,
            int parent,
            BitSet removed,
            TreeComponentConnectivity.Separation before,
            TreeComponentConnectivity.Separation after,
            BitSet transferred,
            @Nullable AxeChoppedBlockEntity.Notch cut) {
        Action action = currentAction();
        // claimTopology marks the slot as taken when it returns true, so later topology calls in
        // the same action are refused.
        if (graph == null || !claimTopology(action)) {
            return;
        }
        int[] neighbors = graph.neighborsOf(cutter);
        // BitSet.stream yields ascending ids, so hashInts over this array equals hashBits over the
        // same set.
        int[] detached = transferred == null ? new int[0] : transferred.stream().toArray();
        // Intervals are stored as flat triples, and intervalCount divides the length by 3; for
        // example, 9 ints give 3 intervals.
        int[] intervals = owner == null ? new int[0] : owner.getVrrwComponentIntervals();
        // ownedCount is the graph's component count minus removed components. The reachable and
        // detached-group counts use -1 when the matching separation is absent.
        StringBuilder details = actionDetails(action)
                .append(";kind=standing_component")
                .append(";ownerRoot=").append(root)
                .append(";ownerUuid=none")
                .append(";meshSignature=")
                .append(mesh == null ? graph.meshSignature() : mesh.componentGeometrySignature())
                .append(";rootComponent=").append(graph.rootComponent())
                .append(";cutter=").append(cutter)
                .append(";parent=").append(parent)
                .append(";componentCount=").append(graph.componentCount())
                .append(";neighborCount=").append(neighbors.length)
                .append(";neighborHash=").append(hashInts(neighbors))
                .append(";ownedCount=").append(graph.componentCount() - (removed == null ? 0 : removed.cardinality()))
                .append(";removedCount=").append(removed == null ? 0 : removed.cardinality())
                .append(";removedHash=").append(hashBits(removed))
                .append(";reachableBefore=").append(before == null ? -1 : before.attachedCount())
                .append(";reachableAfter=").append(after == null ? -1 : after.attachedCount())
                .append(";detachedGroupCount=").append(after == null ? -1 : after.detachedGroups().size())
                .append(";detachedCount=").append(detached.length)
                .append(";detachedHash=").append(hashInts(detached))
                .append(";intervalCount=").append(intervals.length / 3)
                .append(";intervalHash=").append(hashInts(intervals))
                .append(";cutProjection=").append(cut == null ? Double.NaN : cutProjection(cut));
        appendBoundedIds(details, "neighbors", neighbors);
        appendBoundedIds(details, "detached", detached);
        emitAction(action, "TREE_TOPOLOGY_SPLIT", "standing_component", details.toString());
    }

    /**
     * Felled-trunk topology report. Detached ids are derived here from the before and after
     * reachability sets instead of being passed in.
     */
    public static void topologyFelled(
            FallingBlockClusterEntity owner,
            TreeComponentConnectivity.Graph graph,
            int cutter,
            int anchor,
            boolean cutterIsland,
            BitSet owned,
            BitSet reachableBefore,
            BitSet reachableAfter) {
        Action action = currentAction();
        if (owner == null || graph == null || !claimTopology(action)) {
            return;
        }
        bindCurrentAction(owner);
        // Works on a clone so the caller's reachableBefore is not modified; a null set starts
        // empty.
        BitSet detachedBits = reachableBefore == null ? new BitSet() : (BitSet) reachableBefore.clone();
        if (reachableAfter != null) {
            // Detached means reachable before but not after, and the cutter is always added.
            // Example: before {0,1,2,3}, after {0,1} and cutter 2 give {2,3}; with no before set
            // the result is just {2}.
            detachedBits.andNot(reachableAfter);
        }
        detachedBits.set(cutter);
        int[] detached = detachedBits.stream().toArray();
        int[] neighbors = graph.neighborsOf(cutter);
        int[] removed = owner.getRemovedTreeComponents();
        int[] included = owner.getVrrwIncludedComponents();
        // Interval triples are decoded from the entity's data tag, whereas standing owners expose
        // them directly.
        int[] intervals = TreeComponentFragments.encoded(owner.getDataTag());
        StringBuilder details = actionDetails(action)
                .append(";kind=felled_component")
                .append(";ownerRoot=none")
                .append(";ownerUuid=").append(owner.getUUID())
                .append(";meshSignature=").append(graph.meshSignature())
                .append(";rootComponent=").append(graph.rootComponent())
                .append(";cutter=").append(cutter)
                .append(";parent=").append(graph.parent(cutter))
                .append(";anchor=").append(anchor)
                .append(";cutterIsland=").append(cutterIsland)
                .append(";componentCount=").append(graph.componentCount())
                .append(";neighborCount=").append(neighbors.length)
                .append(";neighborHash=").append(hashInts(neighbors))
                .append(";ownedCount=").append(owned == null ? -1 : owned.cardinality())
                .append(";ownedHash=").append(hashBits(owned))
                .append(";removedCount=").append(removed.length)
                .append(";removedHash=").append(hashInts(removed))
                .append(";includedCount=").append(included == null ? -1 : included.length)
                .append(";includedHash=").append(hashInts(included))
                .append(";reachableBefore=").append(reachableBefore == null ? -1 : reachableBefore.cardinality())
                .append(";reachableAfter=").append(reachableAfter == null ? -1 : reachableAfter.cardinality())
                .append(";detachedCount=").append(detached.length)
                .append(";detachedHash=").append(hashInts(detached))
                .append(";intervalCount=").append(intervals.length / 3)
                .append(";intervalHash=").append(hashInts(intervals));
        appendBoundedIds(details, "neighbors", neighbors);
        appendBoundedIds(details, "detached", detached);
        emitAction(action, "TREE_TOPOLOGY_SPLIT", "felled_component", details.toString());
    }

    /**
     * Topology report for a cut through the root component, where no graph split applies. The root
     * is both the cutter and the single detached piece, and parent is -1. The detached hash is the
     * raw bit pattern of the cut height instead of an id hash.
     */
    public static void topologyRoot(
            @Nullable BlockPos standingRoot,
            @Nullable AxeChoppedBlockEntity standingOwner,
            @Nullable FallingBlockClusterEntity felledOwner,
            long meshSignature,
            int rootComponent,
            float from,
            float cut,
            float top,
            int[] removed,
            int[] intervals,
            boolean retainedMoves) {
        Action action = currentAction();
        if (!claimTopology(action)) {
            return;
        }
        // Only a felled owner is an entity that can be bound; a standing owner is a block entity.
        if (felledOwner != null) {
            bindCurrentAction(felledOwner);
        }
        String kind = felledOwner == null ? "standing_root" : "felled_root";
        StringBuilder details = actionDetails(action)
                .append(";kind=").append(kind)
                .append(";ownerRoot=").append(standingRoot == null ? "none" : standingRoot)
                .append(";ownerUuid=").append(felledOwner == null ? "none" : felledOwner.getUUID())
                .append(";meshSignature=").append(meshSignature)
                .append(";meshRevision=").append(felledOwner != null
                        ? felledOwner.getMeshRevision()
                        : standingOwner == null ? -1L : standingOwner.getMeshRevision())
                .append(";rootComponent=").append(rootComponent)
                .append(";cutter=").append(rootComponent)
                .append(";parent=-1")
                .append(";from=").append(from)
                .append(";cut=").append(cut)
                .append(";top=").append(top)
                .append(";retainedMoves=").append(retainedMoves)
                .append(";removedCount=").append(removed == null ? 0 : removed.length)
                .append(";removedHash=").append(hashInts(removed))
                .append(";intervalCount=").append(intervals == null ? 0 : intervals.length / 3)
                .append(";intervalHash=").append(hashInts(intervals))
                .append(";detachedCount=1")
                .append(";detachedHash=").append(Float.floatToIntBits(cut));
        emitAction(action, "TREE_TOPOLOGY_SPLIT", kind, details.toString());
    }

    /**
     * Records that a topology split could not be computed, with the reason and whatever owner data
     * is available. It needs either a standing root or a felled owner, and it still uses up the
     * topology slot.
     */
    public static void topologyUnavailable(
            @Nullable BlockPos standingRoot,
            @Nullable AxeChoppedBlockEntity standingOwner,
            @Nullable FallingBlockClusterEntity felledOwner,
            @Nullable ObjCollisionMesh mesh,
            String kind,
            String reason,
            int cutter) {
        Action action = currentAction();
        if (action == null || (standingRoot == null && felledOwner == null) || !claimTopology(action)) {
            return;
        }
        if (felledOwner != null) {
            bindCurrentAction(felledOwner);
        }
        // Removed ids and intervals come from the felled entity when present, otherwise from the
        // standing block entity, and are empty when neither exists.
        int[] removed = felledOwner != null
                ? felledOwner.getRemovedTreeComponents()
                : standingOwner == null ? new int[0] : standingOwner.getRemovedVrrwComponents();
        int[] included = felledOwner == null ? null : felledOwner.getVrrwIncludedComponents();
        int[] intervals = felledOwner != null
                ? TreeComponentFragments.encoded(felledOwner.getDataTag())
                : standingOwner == null ? new int[0] : standingOwner.getVrrwComponentIntervals();
        FelledTrunkCollisionMesh.Section section = felledOwner == null
                ? null : felledOwner.getAxeCollisionSection();
        // The mesh signature falls back from the mesh to the felled section, then to the entity's
        // stored signature, then to 0. ownedCount is -1 for standing owners, which have no
        // included list, and detachedHash is the unmixed seed from hashInts(null).
        StringBuilder details = actionDetails(action)
                .append(";kind=").append(safe(kind))
                .append(";topologyAvailable=false")
                .append(";reason=").append(safe(reason))
                .append(";ownerRoot=").append(standingRoot == null ? "none" : standingRoot)
                .append(";ownerUuid=").append(felledOwner == null ? "none" : felledOwner.getUUID())
                .append(";meshSignature=").append(mesh != null
                        ? mesh.componentGeometrySignature()
                        : section != null ? section.meshSignature()
                        : felledOwner != null ? felledOwner.getTreeMeshSignature() : 0L)
                .append(";rootComponent=").append(mesh != null
                        ? mesh.rootComponent()
                        : section == null ? -1 : section.rootComponent())
                .append(";cutter=").append(cutter)
                .append(";componentCount=").append(mesh != null
                        ? mesh.componentCount()
                        : section == null ? -1 : section.componentCount())
                .append(";ownedCount=").append(included == null ? -1 : included.length)
                .append(";ownedHash=").append(hashInts(included))
                .append(";removedCount=").append(removed.length)
                .append(";removedHash=").append(hashInts(removed))
                .append(";intervalCount=").append(intervals.length / 3)
                .append(";intervalHash=").append(hashInts(intervals))
                .append(";detachedCount=0")
                .append(";detachedHash=").append(hashInts(null));
        emitAction(action, "TREE_TOPOLOGY_SPLIT", "unavailable", details.toString());
    }

    /**
     * Reports whether a standing-tree split committed or was rejected. Only the first result per
     * action is sent, and a spawned child entity is bound so its fall continues the action's
     * story.
     */
    public static void splitResultStanding(
            BlockPos root,
            AxeChoppedBlockEntity parent,
            @Nullable FallingBlockClusterEntity child,
            ObjCollisionMesh mesh,
            String kind,
            boolean success,
            String reason,
            int cutter,
            int[] detached) {
        Action action = currentAction();
        if (!claimResult(action)) {
            return;
        }
        if (child != null) {
            bindCurrentAction(child);
        }
        // A null parent reports as no removed components and no intervals.
        int[] removed = parent == null ? new int[0] : parent.getRemovedVrrwComponents();
        int[] intervals = parent == null ? new int[0] : parent.getVrrwComponentIntervals();
        // Standing parents are block entities, so parentUuid and the parent revisions report as
        // none and -1, and the parent included count as -1.
        appendSplitResult(action, root, null, child, mesh, null, kind, success, reason, cutter,
                detached, removed, null, intervals);
    }

    /**
     * Felled counterpart: both parent and child entities are bound before reporting, and
     * contact-sample data comes from the parent's collision section instead of a mesh.
     */
    public static void splitResultFelled(
            FallingBlockClusterEntity parent,
            @Nullable FallingBlockClusterEntity child,
            String kind,
            boolean success,
            String reason,
            int cutter,
            int[] detached) {
        Action action = currentAction();
        if (!claimResult(action)) {
            return;
        }
        if (parent != null) {
            bindCurrentAction(parent);
        }
        if (child != null) {
            bindCurrentAction(child);
        }
        FelledTrunkCollisionMesh.Section section = parent == null
                ? null : parent.getAxeCollisionSection();
        int[] removed = parent == null ? new int[0] : parent.getRemovedTreeComponents();
        int[] included = parent == null ? null : parent.getVrrwIncludedComponents();
        int[] intervals = parent == null
                ? new int[0] : TreeComponentFragments.encoded(parent.getDataTag());
        appendSplitResult(action, null, parent, child, null, section, kind, success, reason, cutter,
                detached, removed, included, intervals);
    }

    @Nullable
    private static Action currentAction() {
        Action action = CURRENT_ACTION.get();
        return action != null && action.active() ? action : null;
    }

    /**
     * Grants the action's single topology event: true at most once per action, and only while
     * ordinary budget remains.
     */
    private static boolean claimTopology(@Nullable Action action) {
        if (action == null || action.budget.topologyEmitted || !canEmitOrdinary(action.budget)) {
            return false;
        }
        action.budget.topologyEmitted = true;
        return true;
    }

    /**
     * Same once-per-action claim, applied to the split-result event.
     */
    private static boolean claimResult(@Nullable Action action) {
        if (action == null || action.budget.resultEmitted || !canEmitOrdinary(action.budget)) {
            return false;
        }
        action.budget.resultEmitted = true;
        return true;
    }

    /**
     * Budget-level check used by the action hooks; the State overload adds the bound check for
     * entity hooks.
     */
    private static boolean canEmitOrdinary(@Nullable EventBudget budget) {
        return budget != null && budget.count < MAX_ORDINARY_EVENTS_PER_ENTITY;
    }

    /**
     * Every action event increments the shared counter, so action events also reduce what bound
     * entities may emit later.
     */
    private static void emitAction(Action action, String category, String phase, String details) {
        if (action == null || !canEmitOrdinary(action.budget)) {
            return;
        }
        action.budget.count++;
        SurfaceDiagnosticApi.eventForSession(
                action.sessionId, category, phase, action.correlationId, details);
    }

    /**
     * Starts the details of every action event with the entrypoint and the actor; 512 is only the
     * initial builder capacity.
     */
    private static StringBuilder actionDetails(Action action) {
        return new StringBuilder(512)
                .append("entrypoint=").append(action.entrypoint)
                .append(";actor=").append(action.actorId);
    }

    /**
     * Builds the split-result event. Parent-side arrays are passed in by the caller, while
     * child-side arrays are read from the child entity here. A missing child reports empty removed
     * and interval sets and an included count of -1.
     */
    private static void appendSplitResult(
            Action action,
            @Nullable BlockPos standingRoot,
            @Nullable FallingBlockClusterEntity parent,
            @Nullable FallingBlockClusterEntity child,
            @Nullable ObjCollisionMesh mesh,
            @Nullable FelledTrunkCollisionMesh.Section section,
            String kind,
            boolean success,
            String reason,
            int cutter,
            @Nullable int[] detached,
            @Nullable int[] parentRemoved,
            @Nullable int[] parentIncluded,
            @Nullable int[] parentIntervals) {
        int componentCount = mesh != null
                ? mesh.componentCount()
                : section == null ? -1 : section.componentCount();
        // Only a felled section supplies free-body contact sample data. Without one, sampleCount
        // is -1 and samplesComplete is false.
        int sampleCount = section == null ? -1 : section.freeBodyContactSampleCount();
        boolean samplesComplete = section != null && section.freeBodyContactsComplete();
        int[] childRemoved = child == null ? new int[0] : child.getRemovedTreeComponents();
        int[] childIncluded = child == null ? null : child.getVrrwIncludedComponents();
        int[] childIntervals = child == null
                ? new int[0] : TreeComponentFragments.encoded(child.getDataTag());
        // sampleCapacity is a fixed 192, mandatoryComponentFloor repeats componentCount, and
        // mandatoryCountAvailable is always false.
        StringBuilder details = actionDetails(action)
                .append(";kind=").append(safe(kind))
                .append(";success=").append(success)
                .append(";reason=").append(safe(reason))
                .append(";parentRoot=").append(standingRoot == null ? "none" : standingRoot)
                .append(";parentUuid=").append(parent == null ? "none" : parent.getUUID())
                .append(";childUuid=").append(child == null ? "none" : child.getUUID())
                .append(";parentMeshRevision=").append(parent == null ? -1L : parent.getMeshRevision())
                .append(";parentCollisionRevision=")
                .append(parent == null ? -1L : parent.getTreeCollisionRevision())
                .append(";childMeshRevision=").append(child == null ? -1L : child.getMeshRevision())
                .append(";childCollisionRevision=")
                .append(child == null ? -1L : child.getTreeCollisionRevision())
                .append(";cutter=").append(cutter)
                .append(";componentCount=").append(componentCount)
                .append(";sampleCapacity=").append(192)
                .append(";mandatoryCountAvailable=false")
                .append(";mandatoryComponentFloor=").append(componentCount)
                .append(";sampleCount=").append(sampleCount)
                .append(";samplesComplete=").append(samplesComplete)
                .append(";detachedCount=").append(detached == null ? 0 : detached.length)
                .append(";detachedHash=").append(hashInts(detached))
                .append(";parentRemovedCount=").append(parentRemoved == null ? 0 : parentRemoved.length)
                .append(";parentRemovedHash=").append(hashInts(parentRemoved))
                .append(";parentIncludedCount=").append(parentIncluded == null ? -1 : parentIncluded.length)
                .append(";parentIncludedHash=").append(hashInts(parentIncluded))
                .append(";parentIntervalCount=").append(parentIntervals == null ? 0 : parentIntervals.length / 3)
                .append(";parentIntervalHash=").append(hashInts(parentIntervals))
                .append(";childRemovedCount=").append(childRemoved.length)
                .append(";childRemovedHash=").append(hashInts(childRemoved))
                .append(";childIncludedCount=").append(childIncluded == null ? -1 : childIncluded.length)
                .append(";childIncludedHash=").append(hashInts(childIncluded))
                .append(";childIntervalCount=").append(childIntervals.length / 3)
                .append(";childIntervalHash=").append(hashInts(childIntervals));
        appendBoundedIds(details, "detached", detached);
        // The phase separates committed from rejected splits under one category.
        emitAction(action, "TREE_SPLIT_RESULT", success ? "commit" : "reject", details.toString());
    }

    /**
     * Returns NaN when the component or the hit is missing; otherwise the value comes from
     * TreeComponentFragments.projection.
     */
    private static double componentProjection(
            @Nullable ObjMeshComponents.Component component,
            @Nullable Vec3 localHit) {
        return component == null || localHit == null
                ? Double.NaN : TreeComponentFragments.projection(component, localHit);
    }

    /**
     * Projects a notch's local hit onto its component axis as a plain dot product, giving NaN when
     * any piece is missing. Example: hit (1, 2, 0) on axis (0, 1, 0) gives 2.0.
     */
    private static double cutProjection(AxeChoppedBlockEntity.Notch cut) {
        if (cut == null) {
            return Double.NaN;
        }
        Vec3 hit = cut.localHit();
        Vec3 axis = cut.componentAxis();
        return hit == null || axis == null ? Double.NaN : hit.dot(axis);
    }

    /**
     * Order-sensitive 64-bit hash: starting from a fixed seed, each value is XORed in and then
     * multiplied by a fixed constant, and the full length is XORed in at the end. Only the first
     * 192 values are mixed, so arrays that match in their first 192 entries and in length hash
     * alike. Null and an empty array both return the seed.
     */
    private static long hashInts(@Nullable int[] values) {
        long hash = 0xcbf29ce484222325L;
        if (values == null) {
            return hash;
        }
        int limit = Math.min(values.length, 192);
        for (int index = 0; index < limit; index++) {
            hash ^= values[index];
            hash *= 0x100000001b3L;
        }
        hash ^= values.length;
        return hash;
    }

    /**
     * Hashes set bits in ascending order with the same seed, step and 192-entry limit as hashInts,
     * finishing with the cardinality. The result therefore equals hashInts of the same ids given
     * as a sorted array.
     */
    private static long hashBits(@Nullable BitSet values) {
        long hash = 0xcbf29ce484222325L;
        if (values == null) {
            return hash;
        }
        int visited = 0;
        for (int value = values.nextSetBit(0); value >= 0
                && visited < 192; value = values.nextSetBit(value + 1)) {
            hash ^= value;
            hash *= 0x100000001b3L;
            visited++;
            // Stops at the largest int index because nextSetBit(value + 1) would then receive a
            // negative index, which BitSet rejects.
            if (value == Integer.MAX_VALUE) {
                break;
            }
        }
        hash ^= values.cardinality();
        return hash;
    }

    /**
     * Appends label followed by "First=" and then up to 16 ids in their given order, or "none".
     * Example: 20 ids print the first 16 and then ",...".
     */
    private static void appendBoundedIds(StringBuilder details, String label, @Nullable int[] values) {
        details.append(';').append(label).append("First=");
        if (values == null || values.length == 0) {
            details.append("none");
            return;
        }
        int count = Math.min(MAX_LISTED_COMPONENTS, values.length);
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                details.append(',');
            }
            details.append(values[index]);
        }
        if (values.length > count) {
            details.append(",...");
        }
    }

    /**
     * A null or blank label becomes "unknown", so these fields are never empty in the key=value
     * text.
     */
    private static String safe(@Nullable String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    @Nullable
    static State beginTick(FallingBlockClusterEntity entity, @Nullable State previous) {
        long sessionId = SurfaceDiagnosticApi.currentSessionId();
        if (sessionId <= 0L || entity == null || entity.isRemoved()
                || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        long gameTime = level.getGameTime();
        State state = previous != null && previous.sessionId == sessionId
                ? previous : new State(sessionId, gameTime);
        // Bound states need no probe; unbound ones wait until nextProbeTick.
        if (state.correlationId != 0L || gameTime < state.nextProbeTick) {
            return state;
        }
        // The next probe is scheduled before searching, so a failed search waits 20 ticks.
        // Example: a probe at tick 1000 with no player nearby retries at 1020.
        state.nextProbeTick = gameTime + PROBE_INTERVAL_TICKS;
        ServerPlayer actor = nearestTrackedPlayer(level, entity);
        if (actor == null) {
            return state;
        }
        long correlationId = SurfaceDiagnosticApi.nextCorrelationIdForSession(sessionId);
        if (correlationId == 0L) {
            return state;
        }
        state.correlationId = correlationId;
        state.actorId = actor.getUUID();
        state.gateSinceTick = gameTime;
        // An entity that is already settled when it becomes bound is marked as settle-reported, so
        // settled() will not emit for it.
        state.settledEmitted = entity.isSettled();
        // The snapshot is the first event of a probe-bound correlation, and it comes from the
        // ordinary budget.
        emit(entity, state, "tree_lifecycle", "snapshot", snapshotDetails(entity, state));
        return state;
    }

    @Nullable
    static State gate(
            FallingBlockClusterEntity entity,
            @Nullable State state,
            Gate next,
            int contactSamples,
            int sweepSamples,
            int sweepSteps,
            int sweepCredits,
            int retryTicks) {
        if (!canEmitOrdinary(state) || next == null || state.lastGate == next) {
            return state;
        }
        Gate previous = state.lastGate;
        long now = gameTime(entity);
        // How long the outgoing gate held, or 0 when leaving NONE. Example: a gate entered at tick
        // 100 and changed at 130 gives previousHeldTicks=30.
        long heldTicks = previous == Gate.NONE ? 0L : Math.max(0L, now - state.gateSinceTick);
        // The phase is gate_clear when moving to NONE, gate_enter when coming from NONE, and
        // gate_change between two non-NONE labels.
        String phase = next == Gate.NONE
                ? "gate_clear"
                : previous == Gate.NONE ? "gate_enter" : "gate_change";
        StringBuilder details = baseDetails(entity, state)
                .append(";previous=").append(previous)
                .append(";reason=").append(next)
                .append(";previousHeldTicks=").append(heldTicks)
                .append(";contactSamples=").append(contactSamples)
                .append(";sweepSamples=").append(sweepSamples)
                .append(";sweepSteps=").append(sweepSteps)
                .append(";sweepCredits=").append(sweepCredits)
                .append(";retryTicks=").append(retryTicks);
        // For CONTACTS_INCOMPLETE, the sweepSteps and sweepCredits arguments are repeated under
        // the mandatoryComponentFloor and sampleCapacity keys.
        if (next == Gate.CONTACTS_INCOMPLETE) {
            details.append(";failure=mandatory_contact_capacity_or_contract")
                    .append(";mandatoryComponentFloor=").append(sweepSteps)
                    .append(";sampleCapacity=").append(sweepCredits);
        }
        appendMotion(details, entity.getDeltaMovement(), null);
        // The label and entry tick are updated before emitting; the emit re-checks the same budget
        // checked at the top.
        state.lastGate = next;
        state.gateSinceTick = now;
        emit(entity, state, "tree_motion", phase, details.toString());
        return state;
    }

    @Nullable
    static State clearInitializationGate(FallingBlockClusterEntity entity, @Nullable State state) {
        if (state == null || (state.lastGate != Gate.INIT_PENDING
                && state.lastGate != Gate.INIT_RETRY
                && state.lastGate != Gate.INIT_PERMANENT_QUARANTINE)) {
            return state;
        }
        return gate(entity, state, Gate.NONE, -1, -1, -1, -1, 0);
    }

    @Nullable
    static State contact(
            FallingBlockClusterEntity entity,
            @Nullable State state,
            @Nullable TreeLandingSupport.HitSource source,
            int sample,
            int component,
            double fraction,
            @Nullable Vec3 point,
            @Nullable Vec3 normal,
            double approachSpeed,
            TreePortableDropMotion.Contact contact,
            double motionFraction,
            TreeSupportStability.SupportPatch supportPatch,
            @Nullable TreeSupportStability.Decision supportDecision,
            @Nullable TreePortableDropMotion.State before,
            @Nullable TreePortableDropMotion.State after) {
        if (!canEmitSleep(state)) {
            return state;
        }
        TreePortableDropMotion.Contact exact = contact == null
                ? TreePortableDropMotion.Contact.NONE : contact;
        // Changes are detected by comparing quantized keys, so small jitter in fraction or normal
        // produces no new event.
        int key = contactKey(source, exact, sample, component, fraction, normal, supportDecision);
        // lastContactKey advances only when an event is sent; with the ordinary budget spent, the
        // stored key stays at the last reported contact.
        if (state.lastContactKey != key && canEmitOrdinary(state)) {
            int previous = state.lastContactKey;
            String phase = key == 0
                    ? "contact_clear"
                    : previous == 0 ? "contact_enter" : "contact_change";
            StringBuilder details = baseDetails(entity, state)
                    .append(";source=").append(source == null ? "NONE" : source)
                    .append(";sample=").append(sample)
                    .append(";component=").append(component)
                    .append(";fraction=").append(fraction)
                    .append(";motionFraction=").append(motionFraction)
                    .append(";approachSpeed=").append(approachSpeed)
                    .append(";blockedX=").append(exact.blockedX())
                    .append(";blockedY=").append(exact.blockedY())
                    .append(";blockedZ=").append(exact.blockedZ())
                    .append(";onGround=").append(exact.onGround())
                    .append(";normalAware=").append(exact.normalAware());
            appendVec(details, "point", point);
            appendVec(details, "normal", normal);
            appendSupport(details, supportPatch, supportDecision);
            // Before and after motion are appended in that order, so their bodyVelocity, spin,
            // quietTicks and sleeping keys appear twice.
            appendMotion(details, null, before);
            appendMotion(details, null, after);
            emitOrdinary(entity, state, "tree_motion", phase, details.toString());
            state.lastContactKey = key;
        }
        // Fires only on the tick sleep begins, not while the body stays asleep.
        if (before != null && after != null && !before.sleeping() && after.sleeping()) {
            // The sleep counts as wedged when the body barely moved (motionFraction at most 1e-6)
            // or when the support decision reports it unstable.
            boolean wedged = motionFraction <= 1.0e-6
                    || supportDecision != null && !supportDecision.stable();
            StringBuilder details = baseDetails(entity, state)
                    .append(";source=").append(source == null ? "NONE" : source)
                    .append(";motionFraction=").append(motionFraction)
                    .append(";quietBefore=").append(before.quietTicks())
                    .append(";quietAfter=").append(after.quietTicks())
                    .append(";terminalNoRevalidation=true");
            appendSupport(details, supportPatch, supportDecision);
            appendMotion(details, null, after);
            emitSleep(entity, state, "tree_motion", wedged ? "sleep_wedged" : "sleep",
                    details.toString());
        }
        return state;
    }

    @Nullable
    static State settled(
            FallingBlockClusterEntity entity,
            @Nullable State state,
            String path,
            @Nullable TreePortableDropMotion.State motion) {
        if (!canEmitSettle(state) || state.settledEmitted) {
            return state;
        }
        if (state.lastGate != Gate.NONE && canEmitOrdinary(state)) {
            gate(entity, state, Gate.NONE, -1, -1, -1, -1, 0);
        }
        StringBuilder details = baseDetails(entity, state)
                .append(";path=").append(path == null ? "unknown" : path)
                .append(";terminalNoRevalidation=").append(motion != null);
        appendMotion(details, entity.getDeltaMovement(), motion);
        // The flag takes emitSettle's result, so it stays false if nothing was sent.
        state.settledEmitted = emitSettle(entity, state, "tree_motion", "settle", details.toString());
        return state;
    }

    /**
     * A state is bound once it holds a correlation id; unbound states never emit.
     */
    private static boolean bound(@Nullable State state) {
        return state != null && state.correlationId != 0L;
    }

    private static boolean canEmitOrdinary(@Nullable State state) {
        return bound(state) && state.budget.count < MAX_ORDINARY_EVENTS_PER_ENTITY;
    }

    /**
     * One slot above the ordinary limit, kept so the sleep transition can still be reported.
     */
    private static boolean canEmitSleep(@Nullable State state) {
        return bound(state) && state.budget.count < MAX_SLEEP_EVENTS_PER_ENTITY;
    }

    /**
     * The full limit, which leaves the last slot for settle.
     */
    private static boolean canEmitSettle(@Nullable State state) {
        return bound(state) && state.budget.count < MAX_EVENTS_PER_ENTITY;
    }

    @Nullable
    private static ServerPlayer nearestTrackedPlayer(ServerLevel level, FallingBlockClusterEntity entity) {
        ServerPlayer nearest = null;
        double best = MAX_DISTANCE_SQUARED;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || !SurfaceDiagnosticApi.tracks(player.getUUID())) {
                continue;
            }
            double distance = player.distanceToSqr(entity);
            if (distance <= best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Summarizes a contact as an int for change detection. It is 0 when no axis is blocked and the
     * body is not on ground. Otherwise it is a 31-multiplier hash of the source, the blocked mask,
     * sample, component, quantized fraction and normal, and support stability.
     */
    private static int contactKey(
            @Nullable TreeLandingSupport.HitSource source,
            TreePortableDropMotion.Contact contact,
            int sample,
            int component,
            double fraction,
            @Nullable Vec3 normal,
            @Nullable TreeSupportStability.Decision supportDecision) {
        // Bits 1, 2, 4 and 8 mark blocked X, Y, Z and on-ground. Example: blocked Y plus on-ground
        // gives mask 10.
        int mask = (contact.blockedX() ? 1 : 0)
                | (contact.blockedY() ? 2 : 0)
                | (contact.blockedZ() ? 4 : 0)
                | (contact.onGround() ? 8 : 0);
        if (mask == 0) {
            return 0;
        }
        // The source ordinal is shifted by one, so a null source (0) differs from the first enum
        // constant.
        int key = 31 * (source == null ? 0 : source.ordinal() + 1) + mask;
        key = 31 * key + sample;
        key = 31 * key + component;
        // The fraction is quantized to sixteenths and the normal components to eighths. Example:
        // normal y values of 0.99 and 1.0 give rint(7.92)=8 and 8, so they share a key.
        key = 31 * key + quantized(fraction, 16.0);
        key = 31 * key + quantized(normal == null ? Double.NaN : normal.x, 8.0);
        key = 31 * key + quantized(normal == null ? Double.NaN : normal.y, 8.0);
        key = 31 * key + quantized(normal == null ? Double.NaN : normal.z, 8.0);
        key = 31 * key + (supportDecision == null ? 0 : supportDecision.stable() ? 1 : 2);
        // A real contact whose hash lands on 0 is remapped to 1, so it is not mistaken for no
        // contact.
        return key == 0 ? 1 : key;
    }

    private static void emit(
            FallingBlockClusterEntity entity,
            State state,
            String category,
            String phase,
            String details) {
        emitOrdinary(entity, state, category, phase, details);
    }

    /**
     * Ordinary entity events count against the shared budget while it is below 62.
     */
    private static void emitOrdinary(
            FallingBlockClusterEntity entity,
            State state,
            String category,
            String phase,
            String details) {
        if (!canEmitOrdinary(state)) {
            return;
        }
        state.budget.count++;
        SurfaceDiagnosticApi.eventForSession(
                state.sessionId, category, phase, state.correlationId, details);
    }

    private static void emitSleep(
            FallingBlockClusterEntity entity,
            State state,
            String category,
            String phase,
            String details) {
        if (!canEmitSleep(state)) {
            return;
        }
        state.budget.count++;
        SurfaceDiagnosticApi.eventForSession(
                state.sessionId, category, phase, state.correlationId, details);
    }

    private static boolean emitSettle(
            FallingBlockClusterEntity entity,
            State state,
            String category,
            String phase,
            String details) {
        if (!canEmitSettle(state)) {
            return false;
        }
        state.budget.count++;
        SurfaceDiagnosticApi.eventForSession(
                state.sessionId, category, phase, state.correlationId, details);
        return true;
    }

    /**
     * Rounds value times scale to the nearest integer, with ties to even as Math.rint does, and
     * clamps to the int range. NaN and infinities map to Integer.MIN_VALUE. Example: 0.03125 at
     * scale 16 gives rint(0.5)=0.
     */
    private static int quantized(double value, double scale) {
        if (!Double.isFinite(value)) {
            return Integer.MIN_VALUE;
        }
        double scaled = Math.rint(value * scale);
        if (scaled <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (scaled >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) scaled;
    }

    /**
     * Snapshot sent when a probe binds an entity: lifecycle flags, mesh and collision revisions,
     * component counts, section span, bounds and velocity. freeRigid is false when the entity has
     * no data tag.
     */
    private static String snapshotDetails(FallingBlockClusterEntity entity, State state) {
        CompoundTag data = entity.getDataTag();
        int[] included = entity.getVrrwIncludedComponents();
        int removed = entity.getRemovedTreeComponents().length;
        StringBuilder details = baseDetails(entity, state)
                .append(";age=").append(entity.getAgeTicks())
                .append(";settled=").append(entity.isSettled())
                .append(";portable=").append(entity.isPortableTreePiece())
                .append(";freeRigid=").append(data != null && TreePieceLifecycle.usesFreeRigidMotion(data))
                .append(";meshSignature=").append(entity.getTreeMeshSignature())
                .append(";meshRevision=").append(entity.getMeshRevision())
                .append(";collisionRevision=").append(entity.getTreeCollisionRevision())
                .append(";includedCount=").append(included == null ? -1 : included.length)
                .append(";removedCount=").append(removed)
                .append(";sectionFrom=").append(entity.getSectionFrom())
                .append(";sectionTop=").append(entity.getTopY());
        AABB bounds = entity.getBoundingBox();
        details.append(";bounds=")
                .append(bounds.minX).append(',').append(bounds.minY).append(',').append(bounds.minZ)
                .append("..")
                .append(bounds.maxX).append(',').append(bounds.maxY).append(',').append(bounds.maxZ);
        appendMotion(details, entity.getDeltaMovement(), null);
        return details.toString();
    }

    /**
     * Common prefix for every entity event: entity UUID and numeric id, actor, current game tick
     * and position.
     */
    private static StringBuilder baseDetails(FallingBlockClusterEntity entity, State state) {
        Vec3 position = entity.position();
        return new StringBuilder(384)
                .append("entity=").append(entity.getUUID())
                .append(";entityId=").append(entity.getId())
                .append(";actor=").append(state.actorId)
                .append(";gameTick=").append(gameTime(entity))
                .append(";pos=")
                .append(position.x).append(',').append(position.y).append(',').append(position.z);
    }

    /**
     * A null patch prints the values of SupportPatch.NONE. A null decision prints stable as
     * "unknown" and instability as NaN.
     */
    private static void appendSupport(
            StringBuilder details,
            @Nullable TreeSupportStability.SupportPatch patch,
            @Nullable TreeSupportStability.Decision decision) {
        TreeSupportStability.SupportPatch exact = patch == null
                ? TreeSupportStability.SupportPatch.NONE : patch;
        details.append(";supportContacts=").append(exact.contacts())
                .append(";supportY=").append(exact.supportY())
                .append(";supportBounds=")
                .append(exact.minX()).append(',').append(exact.minZ())
                .append("..")
                .append(exact.maxX()).append(',').append(exact.maxZ())
                .append(";supportStable=").append(decision == null ? "unknown" : decision.stable())
                .append(";supportInstability=")
                .append(decision == null ? Double.NaN : decision.instability());
    }

    /**
     * Appends entity velocity, body motion, or both; each part is skipped when null, so callers
     * choose which to include.
     */
    private static void appendMotion(
            StringBuilder details,
            @Nullable Vec3 velocity,
            @Nullable TreePortableDropMotion.State motion) {
        if (velocity != null) {
            details.append(";velocity=")
                    .append(velocity.x).append(',').append(velocity.y).append(',').append(velocity.z);
        }
        if (motion != null) {
            details.append(";bodyVelocity=")
                    .append(motion.velocityX()).append(',')
                    .append(motion.velocityY()).append(',')
                    .append(motion.velocityZ())
                    .append(";spin=")
                    .append(motion.spinX()).append(',')
                    .append(motion.spinY()).append(',')
                    .append(motion.spinZ())
                    .append(";quietTicks=").append(motion.quietTicks())
                    .append(";sleeping=").append(motion.sleeping());
        }
    }

    /**
     * Writes the label followed by "=x,y,z", or by "=none" for a null vector.
     */
    private static void appendVec(StringBuilder details, String label, @Nullable Vec3 value) {
        details.append(';').append(label).append('=');
        if (value == null) {
            details.append("none");
        } else {
            details.append(value.x).append(',').append(value.y).append(',').append(value.z);
        }
    }

    /**
     * Returns 0 when the entity or its level is missing, so details still get a tick value.
     */
    private static long gameTime(FallingBlockClusterEntity entity) {
        return entity == null || entity.level() == null ? 0L : entity.level().getGameTime();
    }
}
