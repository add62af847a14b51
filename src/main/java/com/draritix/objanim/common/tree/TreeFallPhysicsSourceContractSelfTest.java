/*
 * Reads a fixed set of tree fall-physics, collision mixin and spatial index source files as plain
 * text and checks that each still contains, or does not contain, specific literal fragments. It
 * throws IllegalStateException at the first unmet condition. main resolves a source root, loads
 * every file through source and then runs require over substring checks and exact occurrence
 * counts from count. The two scalar policy classes also pass through allocationFreePurePolicy.
 * "OK" is printed only after every check has passed.
 */
package com.draritix.objanim.common.tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TreeFallPhysicsSourceContractSelfTest {
    private TreeFallPhysicsSourceContractSelfTest() {}

    public static void main(String[] args) throws IOException {
        // With no argument the working directory is used. Either form is made absolute, so failure
        // messages show full paths.
        Path supplied = args.length == 0
                ? Path.of("").toAbsolutePath() : Path.of(args[0]).toAbsolutePath();
        // Accepts either a project directory or the Java source root itself. For example, passing
        // the project directory resolves to project/src/main/java, while passing .../src/main/java
        // uses it as is because it has no nested src/main/java.
        Path sourceRoot = Files.isDirectory(supplied.resolve("src/main/java"))
                ? supplied.resolve("src/main/java") : supplied;
        String packagePath = "com/draritix/objanim/common/tree/";
        // Every file is loaded before any check runs, so a path that is not a regular file aborts
        // the run before any contract is evaluated.
        String motion = source(sourceRoot.resolve(packagePath + "TreeHingeMotion.java"));
        String fracture = source(sourceRoot.resolve(packagePath + "TreeImpactFracture.java"));
        String budget = source(sourceRoot.resolve(packagePath + "TreeSweepWorkBudget.java"));
        String entity = source(sourceRoot.resolve(packagePath + "FallingBlockClusterEntity.java"));
        String lifecycle = source(sourceRoot.resolve(packagePath + "TreePieceLifecycle.java"));
        String planner = source(sourceRoot.resolve(packagePath + "TreeRigidMotionPlanner.java"));
        String landing = source(sourceRoot.resolve(packagePath + "TreeLandingSupport.java"));
        String sweepContext = source(sourceRoot.resolve(packagePath
                + "TreePieceSweepCollisionContext.java"));
        String collisionMixin = source(sourceRoot.resolve(
                "com/draritix/objanim/mixin/SurfaceNetCollisionMixin.java"));
        String collisionIndex = source(sourceRoot.resolve(
                "com/draritix/objanim/common/collision/ObjCollisionSpatialIndex.java"));

        // Both hinge and fracture policies must stay free of Minecraft types, java.util and
        // allocation; see allocationFreePurePolicy for how literally this is matched.
        allocationFreePurePolicy(motion, "TreeHingeMotion");
        allocationFreePurePolicy(fracture, "TreeImpactFracture");
        // Checks are exact substring matches, so reformatting a declaration (for example
        // "MAX_STAGE_TICKS=40" without spaces) fails even when the value is unchanged.
        require(motion.contains("MAX_STAGE_TICKS = 40")
                && motion.contains("IMPACT_SPEED_RETENTION = 0.72"),
            "hinge duration/speed-retention caps are missing");
        require(fracture.contains("rawNormalSpeed")
                && fracture.contains("impulse") && fracture.contains("energy")
                && fracture.contains("rawFallHeight") && fracture.contains("rawAngleTravel")
                && fracture.contains("rawJointCrossSection"),
            "canonical fracture policy lost a required physical input");

        // Each cap is checked by name and, for the primary and response caps, also by its exact
        // "name = value" text, so changing 8192 or 2048 fails here.
        require(budget.contains("MAX_PRIMARY_SEGMENT_CREDITS_PER_TICK")
                && budget.contains("MAX_PRIMARY_SEGMENT_CREDITS_PER_TICK = 8192")
                && budget.contains("MAX_RESPONSE_SEGMENT_CREDITS_PER_TICK")
                && budget.contains("MAX_RESPONSE_SEGMENT_CREDITS_PER_TICK = 2048")
                && budget.contains("MAX_POSE_SEGMENT_CREDITS")
                && budget.contains("MAX_DENSE_CANDIDATE_VISITS_PER_BODY_TICK")
                && budget.contains("MAX_EXACT_BVH_RAYS_PER_BODY_TICK")
                && budget.contains("MAX_MOVING_PEER_EXACT_BVH_RAYS_PER_BODY_TICK")
                && budget.contains("MAX_MOVING_RIGID_CANDIDATES * MAX_PRIMARY_POSE_SEGMENT_CREDITS")
                && budget.contains("MAX_MOVING_RIGID_CANDIDATES = TreeMovingBudget.MAX_ACTIVE"),
            "primary/response/global sweep hard caps are incomplete");
        // One conjunction covers many needles and reports a single message, so a failure does not
        // say which fragment was not found. The two count checks demand exactly 2 and 4
        // occurrences; adding a copy fails as surely as removing one. The first counted needle
        // embeds a newline, sixteen spaces of indentation and a comment start.
        require(entity.contains("tryReservePrimary(this, sweepCredits)")
                && entity.contains("tryReserveResponse(this, responseCredits)")
                && entity.contains("evaluateHingeCandidate(")
                && entity.contains("if (!directTreeContact.fractures()) continue;")
                && entity.contains("resolvedPrimaryContact(")
                && entity.contains("HingeImpactKinematics") && entity.contains("retainedImpactSpeed")
                && entity.contains("impactFailureScore")
                && entity.contains("if (move.denseContinue())")
                && entity.contains(
                    "portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();")
                && entity.contains("page.restarted()")
                && entity.contains("scanPortableMovingPeers(")
                && entity.contains("portableSweepCompleted.staticResult()")
                && entity.contains("ObjCollisionSpatialIndex.updateMoving(this, pose")
                && entity.contains("indexMovingCollision(pose, section, false)")
                && entity.contains("!indexedPoseMutable")
                && entity.contains("portableExactBvhRaysThisTick += scanPortableRigidCandidate")
                && count(entity, "if (secondary.denseContinue()) {\n                //") == 2
                && count(entity, "return resolvedPrimaryContact(start, anchor, pose, contact,") == 4,
            "entity did not wire exact budgets, conservative response, or impact kinematics");
        // Negative check: the run fails if this unconditional early return appears anywhere in the
        // entity source.
        require(!entity.contains(
                "if (impact != ImpactBreakState.ALREADY_RESOLVED) return;"),
            "resolved no-split impacts still impose an unconditional full-tick barrier");
        // Pins the loaded-chunk guard and the scratch sizing constants by exact text, including
        // the value 127.
        require(entity.contains("if (!level().hasChunk(chunkX, chunkZ))")
                && entity.contains("MAX_ROTATIONAL_CCD_SUBSTEPS + 1")
                && entity.contains("MAX_HINGE_SWEEP_BATCHES = 127"),
            "loaded-only proof or bounded reusable sweep scratch was weakened");

        require(lifecycle.contains("NBT_HINGE_INITIAL_ANGULAR_SPEED")
                && lifecycle.contains("hingeMotionTicks")
                && lifecycle.contains("TreeHingeMotion.finalStep"),
            "persisted hinge velocity/duration integration is incomplete");
        require(planner.contains("MAX_IMPACT_BREAKS = 2")
                && planner.contains("TreeImpactFracture.failureScore"),
            "root-safe maximum-two fracture planner lost its canonical score");

        // The negated "getChunk(" check matches anywhere in the landing source, including
        // comments, so any occurrence of that text fails the run.
        require(landing.contains("beginPagedSegmentSweep")
                && landing.contains("LoadedChunkAccess.hasFullChunk")
                && landing.contains("sweepRigidCandidate")
                && !landing.contains("getChunk("),
            "paged tree sweep lost its loaded-only, direct-index collision contract");
        // Mixes sweep-context and landing checks. The batch.ready needle spans a line break
        // followed by eight spaces, so it depends on exact formatting after CRLF normalization.
        require(sweepContext.contains("exactSurfaceNet")
                && sweepContext.contains("exactStandingTrees")
                && sweepContext.contains("hasExactSurfaceNet")
                && sweepContext.contains("hasExactStandingTrees")
                && landing.contains("TreePieceSweepCollisionContext.exactSweep(")
                && landing.contains("batch.ready = stumpComplete "
                    + "&& treeComplete && standingComplete;\n        if (batch.ready) {")
                && landing.contains("excludedStumpRoot, true, true")
                && landing.contains("null, true, false")
                && landing.contains("position, TreePieceSweepCollisionContext.INSTANCE"),
            "exact proxy authority is not separated from support-column tree queries");
        // All five fragments must appear in the mixin source; their order and placement are not
        // checked.
        require(collisionMixin.contains("objanim$suppressExactTreeSweepProxy")
                && collisionMixin.contains(
                    "SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state)")
                && collisionMixin.contains(
                    "SurfaceNetTerrainCollision.isAirRampBlock(level, pos, state)")
                && collisionMixin.contains(
                    "SurfaceNetTerrainCollision.isSnowOverlayRampBlock(level, pos, state)")
                && collisionMixin.contains(
                    ".standingTreeInstance(realLevel, tree.root()) != null")
                && collisionMixin.contains("VrrwTreeCompat.isTreePart(state)"),
            "tree sweep no longer suppresses only represented SurfaceNet/registered VRRW proxies");
        // Each name is checked only for presence in the index source, not for how it is used.
        require(collisionIndex.contains("RigidCollisionScanCursor")
                && collisionIndex.contains("RigidCollisionCandidatePage")
                && collisionIndex.contains("movingRigidHandles")
                && collisionIndex.contains("queryMovingRigidCollisionCandidates")
                && collisionIndex.contains("if (handle.movingRigidIndex >= 0) continue;")
                && collisionIndex.contains("existing.movingRigid != movingRigid")
                && collisionIndex.contains("cursor.indexRevision() == mutationRevision")
                && collisionIndex.contains("isCanonicalTreeWorkSection")
                && collisionIndex.contains("maximumCandidates"),
            "dense rigid collider pages are not bounded/revision-fenced/canonical");
        System.out.println("TreeFallPhysicsSourceContractSelfTest: OK");
    }

    /**
     * Uses a plain substring scan, so "new " also matches inside comments or strings, and "Level"
     * matches any identifier containing that word.
     */
    private static void allocationFreePurePolicy(String source, String type) {
        require(!source.contains("import net.minecraft")
                && !source.contains("java.util")
                && !source.contains("new ")
                && !source.contains("Level") && !source.contains("BlockPos"),
            type + " must remain scalar, allocation-free and world-independent");
    }

    /**
     * CRLF is turned into LF so needles containing "\n" match on checkouts with Windows line
     * endings.
     */
    private static String source(Path path) throws IOException {
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path).replace("\r\n", "\n");
    }

    /**
     * Counts non-overlapping matches by jumping past each hit. For example, "aa" occurs 2 times in
     * "aaaa", not 3.
     */
    private static int count(String source, String needle) {
        int matches = 0;
        for (int at = 0; (at = source.indexOf(needle, at)) >= 0; at += needle.length()) matches++;
        return matches;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(
            "Tree fall-physics source contract failed: " + message);
    }
}
