/*
 * Checks, by plain substring search over source text rather than by running anything, that the
 * tree diagnostic trace and its callers keep a set of structural rules: a per-entity event cap
 * with reserved terminal slots, a tracked-player radius, one session read per scope,
 * session-fenced ids and events, nested action scopes sharing one budget, and emission at cut,
 * topology, split, contact and settle points. main reads five source files under one root, then
 * runs each check in order through require, which throws on the first failure so later checks
 * never run. count tallies non-overlapping occurrences for the checks that need exact or minimum
 * call counts.
 */
package com.draritix.objanim.common.tree;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Dependency-neutral source contract for the request-scoped diagnostic transaction. */
public final class TreeDiagnosticTraceSourceContractSelfTest {
    private TreeDiagnosticTraceSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument the path is relative to the working directory, so the test must run
        // from the project root or be given the source root as its first argument.
        Path root = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        // A missing file makes Files.readString throw here, ending the test before any check runs.
        String trace = read(root, "com/draritix/objanim/common/tree/TreeDiagnosticTrace.java");
        String entity = read(root, "com/draritix/objanim/common/tree/FallingBlockClusterEntity.java");
        String axe = read(root, "com/draritix/objanim/network/AxeChopPacket.java");
        String trunk = read(root, "com/draritix/objanim/network/TrunkChopPacket.java");
        String work = read(root, "com/draritix/objanim/network/TreeWorkService.java");

        // Every check is a literal substring match, so reformatting or renaming breaks it even
        // when behaviour is unchanged; for example "MAX_EVENTS_PER_ENTITY=64" without spaces would
        // fail this line.
        require(trace.contains("MAX_EVENTS_PER_ENTITY = 64"), "per-entity event cap missing");
        // With a cap of 64, the expressions "- 2" and "- 1" correspond to slots 62 and 63, which
        // are expected to be held back for the sleep and settle emitters.
        require(trace.contains("MAX_EVENTS_PER_ENTITY - 2")
                && trace.contains("MAX_EVENTS_PER_ENTITY - 1")
                && trace.contains("emitSleep(") && trace.contains("emitSettle("),
                "sleep/settle terminal slots are not reserved");
        require(trace.contains("MAX_DISTANCE_SQUARED = 64.0 * 64.0"), "tracked-player radius missing");
        // Exactly two matches are required, one for the motion tick and one for the top-level
        // action; a third read or a missing one both fail.
        require(count(trace, "long sessionId = SurfaceDiagnosticApi.currentSessionId();") == 2,
                "motion tick plus top-level action must each have exactly one session read");
        // Negative check: any occurrence of this call anywhere in the trace source fails the test.
        require(!trace.contains("SurfaceDiagnosticApi.isActive()"),
                "tree trace added a second inactive volatile guard");
        require(trace.contains("SurfaceDiagnosticApi.nextCorrelationIdForSession(sessionId)")
                && trace.contains("SurfaceDiagnosticApi.eventForSession("),
                "tree correlation/events are not session fenced");
        // The nearest-player binding is recognised by the loop over level players, the tracking
        // test and the "distance <= best" comparison together.
        require(trace.contains("for (ServerPlayer player : level.players())")
                && trace.contains("SurfaceDiagnosticApi.tracks(player.getUUID())")
                && trace.contains("distance <= best"), "nearest tracked-player binding missing");
        // Both the budget cap and the two dedupe comparisons on the last gate and last contact key
        // must be present.
        require(trace.contains("state.budget.count < MAX_EVENTS_PER_ENTITY")
                && trace.contains("state.lastGate == next")
                && trace.contains("state.lastContactKey != key"),
                "event cap or transition dedupe missing");
        // The nested scope is recognised by a thread-local action, restoring or removing it on
        // close, and a child copying its parent's budget.
        require(trace.contains("ThreadLocal<Action> CURRENT_ACTION")
                && trace.contains("class Action implements AutoCloseable")
                && trace.contains("previous == null) CURRENT_ACTION.remove()")
                && trace.contains("this.budget = action.budget"),
                "nested action scope or shared parent/child budget missing");
        require(trace.contains("TREE_CUT_HIT")
                && trace.contains("TREE_TOPOLOGY_SPLIT")
                && trace.contains("TREE_SPLIT_RESULT"), "cut/topology/result event chain missing");
        require(trace.contains("public static void topologyUnavailable(")
                && trace.contains("topologyAvailable=false")
                && trace.contains("graph == null || !claimTopology(action)")
                && trace.contains("owner == null || graph == null || !claimTopology(action)"),
                "unavailable topology rejects or pre-claim validation missing");
        require(trace.contains("MAX_LISTED_COMPONENTS = 16")
                && trace.contains("appendBoundedIds(") && trace.contains("hashInts(")
                && trace.contains("hashBits("), "bounded topology ID summaries missing");
        require(trace.contains("mandatoryCountAvailable=false")
                && trace.contains("mandatoryComponentFloor=")
                && trace.contains("sampleCount=") && trace.contains("sampleCapacity="),
                "split result omits contact-capacity provenance");
        require(trace.contains("contactKey(source, exact, sample, component, fraction, normal,")
                && trace.contains("quantized(fraction, 16.0)") && trace.contains("supportDecision.stable()"),
                "contact transition key omits aggregate contact identity");
        require(trace.contains("mandatoryComponentFloor=")
                        && trace.contains("sampleCapacity="),
                "incomplete-contact capacity details missing");
        // Only these two loop spellings are caught; other loop forms over samples would pass.
        require(!trace.contains("for (int sample") && !trace.contains("for (var sample"),
                "per-sample diagnostic loop introduced");

        require(entity.contains("transient TreeDiagnosticTrace.State treeDiagnosticTrace")
                && entity.contains("TreeDiagnosticTrace.beginTick(this, treeDiagnosticTrace)"),
                "entity-local transient session state missing");
        require(entity.contains("TreeDiagnosticTrace.Gate.CONTACTS_INCOMPLETE")
                && entity.contains("TreeDiagnosticTrace.Gate.SWEEP_BUDGET")
                && entity.contains("TreeDiagnosticTrace.Gate.DENSE_CONTINUE")
                && entity.contains("TreeDiagnosticTrace.Gate.LOCAL_POSE_WAIT")
                && entity.contains("TreeDiagnosticTrace.Gate.SWEEP_BACKEND_WAIT"),
                "required motion gates are not traced");
        require(entity.contains("PortableMove.LOCAL_WAITING")
                && entity.contains("PortableMove.SWEEP_WAITING")
                && entity.contains("bounded 192-sample CCD"),
                "local/backend wait provenance or 192-sample contract documentation missing");
        require(entity.contains("@Nullable PortablePoseSweep diagnosticContact")
                && entity.contains("TreeDiagnosticTrace.contact(this, treeDiagnosticTrace"),
                "aggregate winning contact is not traced");
        // At least two call sites are required; more are allowed.
        require(count(entity, "TreeDiagnosticTrace.settled(") >= 2,
                "free-rigid and hinge/landing settle transitions are not both traced");
        require(entity.contains("diagnosticTraceState()")
                && entity.contains("installDiagnosticTraceState(")
                && entity.contains("TreeDiagnosticTrace.bindCurrentAction(piece)")
                && entity.contains("TreeDiagnosticTrace.bindCurrentAction(upper)"),
                "transient action correlation is not propagated to split children");
        // Lower bounds let call sites be added but fail as soon as any are removed.
        require(count(entity, "TreeDiagnosticTrace.splitResultFelled(") >= 10
                && entity.contains("TreeDiagnosticTrace.topologyRoot(")
                && count(entity, "TreeDiagnosticTrace.topologyUnavailable(") >= 5,
                "felled component/root transaction reject/commit coverage missing");

        // The escaped quotes match the packet label string literals exactly as they appear in the
        // packet sources.
        require(axe.contains("beginPlayerAction(serverPlayer, \"axe_packet\")")
                && trunk.contains("beginPlayerAction(player, \"trunk_packet\")")
                && axe.contains("try (TreeDiagnosticTrace.Action ignored")
                && trunk.contains("try (TreeDiagnosticTrace.Action ignored"),
                "packet top-level action scopes missing");
        require(work.contains("TreeDiagnosticTrace.cutHitStanding(")
                && work.contains("TreeDiagnosticTrace.cutHitFelled(")
                && work.contains("\"felled_component\", \"source_signature_mismatch\""),
                "shared authoritative work paths do not emit accepted cut hits");
        require(axe.contains("TreeDiagnosticTrace.topologyStanding(")
                && axe.contains("TreeDiagnosticTrace.topologyRoot(")
                && trunk.contains("TreeDiagnosticTrace.topologyFelled("),
                "standing/felled/root topology aggregates missing");
        require(count(axe, "TreeDiagnosticTrace.splitResultStanding(") >= 8,
                "standing root/component transaction results missing");

        // The region from the accept signature to the next finish() after it must not mention the
        // trace class.
        int accept = entity.indexOf("void accept(int step, int steps, int sampleIndex");
        int finish = entity.indexOf("PortablePoseSweep finish()", accept);
        // Because && short-circuits, substring only runs once both indices are valid; a renamed
        // signature makes indexOf return -1 and fails the require instead of throwing.
        require(accept >= 0 && finish > accept
                        && !entity.substring(accept, finish).contains("TreeDiagnosticTrace"),
                "per-sample sweep accumulator emits diagnostics");

        System.out.println("TreeDiagnosticTraceSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        // The relative path is resolved against root and decoded as UTF-8.
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    private static int count(String source, String needle) {
        int result = 0;
        // Advancing by needle length makes matches non-overlapping, so counting "aa" in "aaaa"
        // gives 2, not 3; the needle must be non-empty, since a zero-length step would never
        // advance.
        for (int at = 0; (at = source.indexOf(needle, at)) >= 0; at += needle.length()) {
            result++;
        }
        return result;
    }

    private static void require(boolean value, String message) {
        if (!value) {
            // AssertionError is an Error, not an Exception, so it propagates out of main and ends
            // the run with an uncaught-throwable failure.
            throw new AssertionError(message);
        }
    }
}
