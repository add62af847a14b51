/*
 * Finds the four legs of a quadruped in an indexed triangle mesh and drafts a body bone plus four
 * leg bones for review. detect checks size limits first. buildTopology then uses union-find to
 * join the vertices of each non-degenerate triangle into connected components. evaluate scores the
 * components that touch the ground and look like upright limbs, once for each vertical sign when
 * the up direction is AUTO. buildResult fits a horizontal forward/right frame, splits the
 * candidates into front/rear and left/right halves around their medians, keeps the best candidate
 * per quadrant, gives the other active vertices to the body, and blends these parts into a
 * confidence and a status. Failures found by these checks come back as a Result with an ERROR
 * diagnostic, not as exceptions.
 */
package com.draritix.objanim.client.gui.animator.quickrig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry heuristic for quadrupeds whose four limbs are separate connected components touching the base plane.
 * This class has no Minecraft, Fabric, filesystem, or render-state dependency; it treats every model value as
 * untrusted data and returns reviewable candidates with explicit diagnostics instead of an opaque
 * success/failure boolean.
 */
public final class QuadrupedQuickRigDetector {
    /**
     * buildTopology returns TOO_COMPLEX with COMPONENT_LIMIT as soon as a 4,097th distinct
     * component would be created.
     */
    public static final int MAX_COMPONENTS = 4_096;
    /**
     * evaluate rejects an orientation with CANDIDATE_LIMIT once a 65th component passes the limb
     * filters, and buildResult maps that code to TOO_COMPLEX.
     */
    public static final int MAX_LEG_CANDIDATES = 64;
    /**
     * Drives the number of quadrants, the number of top scores summed into the aggregate, the
     * TOO_FEW_LIMBS check and RigDraft.complete.
     */
    public static final int EXPECTED_LEGS = 4;

    /**
     * detect checks these before buildTopology allocates arrays sized by the mesh; exceeding
     * either one returns TOO_COMPLEX with MESH_LIMIT.
     */
    private static final int MAX_VERTICES = 100_000;
    private static final int MAX_TRIANGLES = 200_000;

    public enum Status { READY_FOR_REVIEW, PARTIAL, NOT_FOUND, INVALID_INPUT, TOO_COMPLEX }
    public enum Severity { INFO, WARNING, ERROR }

    /** AUTO evaluates both vertical signs and keeps the orientation with the better limb evaluation. */
    public enum UpDirection {
        /**
         * The sign multiplies Y to give the up coordinate. AUTO's 0 never reaches evaluate,
         * because detect tries 1 and -1 in its place.
         */
        AUTO(0),
        POSITIVE_Y(1),
        NEGATIVE_Y(-1);

        private final int sign;

        UpDirection(int sign) {
            this.sign = sign;
        }

        int sign() {
            return sign;
        }
    }

    /**
     * A role's bone name becomes the leg BoneDraft's name, both when the leg is first built and
     * after a relabel.
     */
    public enum LegRole {
        FRONT_LEFT("front_left_leg"),
        FRONT_RIGHT("front_right_leg"),
        REAR_LEFT("rear_left_leg"),
        REAR_RIGHT("rear_right_leg");

        private final String boneName;

        LegRole(String boneName) {
            this.boneName = boneName;
        }

        public String boneName() {
            return boneName;
        }

        /**
         * Both swaps are bijections over the four roles, so relabelling a full map never puts two
         * legs on one key.
         */
        public LegRole swapFrontBack() {
            return switch (this) {
                case FRONT_LEFT -> REAR_LEFT;
                case FRONT_RIGHT -> REAR_RIGHT;
                case REAR_LEFT -> FRONT_LEFT;
                case REAR_RIGHT -> FRONT_RIGHT;
            };
        }

        public LegRole swapLeftRight() {
            return switch (this) {
                case FRONT_LEFT -> FRONT_RIGHT;
                case FRONT_RIGHT -> FRONT_LEFT;
                case REAR_LEFT -> REAR_RIGHT;
                case REAR_RIGHT -> REAR_LEFT;
            };
        }
    }

    /** A finite model-space point. */
    public record Vec3(float x, float y, float z) {
        /**
         * Rejects NaN and infinities, so a Vec3 built from mesh coordinates or from derived
         * centroids throws rather than holding a non-finite value.
         */
        public Vec3 {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("vector must be finite");
            }
        }

        public float lengthSquared() {
            return x * x + y * y + z * z;
        }
    }

    /**
     * forwardHint may be null. Only its X and Z are read, in horizontalAxes, and only to choose
     * the sign of the forward axis.
     */
    public record Options(UpDirection upDirection, Vec3 forwardHint, float minimumApplyConfidence) {
        /**
         * Every with-method builds a new Options, so each copy goes through the same rules. For
         * example, withMinimumApplyConfidence(1.2F) yields 0.95 and 0.1F yields 0.40.
         */
        public Options {
            upDirection = upDirection == null ? UpDirection.AUTO : upDirection;
            // The apply threshold is kept within [0.40, 0.95]; non-finite values fall back to 0.65.
            minimumApplyConfidence = finiteClamp(minimumApplyConfidence, 0.40F, 0.95F, 0.65F);
        }

        public static Options defaults() {
            return new Options(UpDirection.AUTO, null, 0.65F);
        }

        public Options withUpDirection(UpDirection value) {
            return new Options(value, forwardHint, minimumApplyConfidence);
        }

        public Options withForwardHint(Vec3 value) {
            return new Options(upDirection, value, minimumApplyConfidence);
        }

        public Options withMinimumApplyConfidence(float value) {
            return new Options(upDirection, forwardHint, value);
        }
    }

    /**
     * Null fields are replaced, so consumers can format any diagnostic without null checks. code
     * holds a fixed identifier such as MESH_LIMIT or LOW_CONFIDENCE, and message holds the human
     * text.
     */
    public record Diagnostic(Severity severity, String code, String message) {
        public Diagnostic {
            severity = severity == null ? Severity.INFO : severity;
            code = code == null ? "UNKNOWN" : code;
            message = message == null ? "" : message;
        }
    }

    /** Defensive metadata for one limb-like component. Source vertex IDs are copied both into and out of the value. */
    public record LegCandidate(
            int componentId,
            LegRole assignedRole,
            float confidence,
            float height,
            float maximumWidth,
            float verticality,
            Vec3 head,
            Vec3 tail,
            int[] vertexIndices) {
        /**
         * Scores are forced into [0,1], with non-finite values becoming 0, and sizes are floored
         * at 0. assignedRole stays null for a candidate that buildResult did not place in a
         * quadrant.
         */
        public LegCandidate {
            confidence = clamp01(confidence);
            height = Math.max(0.0F, height);
            maximumWidth = Math.max(0.0F, maximumWidth);
            verticality = clamp01(verticality);
            vertexIndices = vertexIndices == null ? new int[0] : Arrays.copyOf(vertexIndices, vertexIndices.length);
        }

        public int[] vertexIndices() {
            return Arrays.copyOf(vertexIndices, vertexIndices.length);
        }
    }

    /** A draft bone value. Callers receive a defensive copy of the ID array. */
    public record BoneDraft(String name, String parentName, Vec3 head, Vec3 tail, float confidence, int[] vertexIndices) {
        /**
         * Only the name is validated; head, tail and parentName may be null, and the body bone is
         * built with a null parent.
         */
        public BoneDraft {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("bone name is empty");
            }
            confidence = clamp01(confidence);
            vertexIndices = vertexIndices == null ? new int[0] : Arrays.copyOf(vertexIndices, vertexIndices.length);
        }

        public int[] vertexIndices() {
            return Arrays.copyOf(vertexIndices, vertexIndices.length);
        }

        /**
         * Private, so only RigDraft.relabel can rename a bone; the copy keeps every other field.
         */
        private BoneDraft renamed(String newName) {
            return new BoneDraft(newName, parentName, head, tail, confidence, vertexIndices);
        }
    }

    /**
     * The legs are copied into an unmodifiable EnumMap, so iteration follows the order in which
     * roles are declared, and a null map becomes empty. assignedVertexCount is the body's vertex
     * count plus each leg's.
     */
    public record RigDraft(BoneDraft body, Map<LegRole, BoneDraft> legs, int assignedVertexCount) {
        public RigDraft {
            EnumMap<LegRole, BoneDraft> safe = new EnumMap<>(LegRole.class);
            if (legs != null) {
                safe.putAll(legs);
            }
            legs = Collections.unmodifiableMap(safe);
            assignedVertexCount = Math.max(0, assignedVertexCount);
        }

        public boolean complete() {
            return legs.size() == EXPECTED_LEGS;
        }

        /** Deterministic review swap for models whose horizontal body axis faces the opposite direction. */
        public RigDraft swapFrontBack() {
            return relabel(true, false);
        }

        /** Deterministic review swap of the left and right leg labels. */
        public RigDraft swapLeftRight() {
            return relabel(false, true);
        }

        /**
         * Each role change and rename happen together, so a leg bone's name always matches its map
         * key; the body and the count carry over unchanged. With both flags set, a FRONT_LEFT leg
         * would become REAR_RIGHT, named rear_right_leg.
         */
        private RigDraft relabel(boolean frontBack, boolean leftRight) {
            EnumMap<LegRole, BoneDraft> changed = new EnumMap<>(LegRole.class);
            for (Map.Entry<LegRole, BoneDraft> entry : legs.entrySet()) {
                LegRole role = entry.getKey();
                if (frontBack) {
                    role = role.swapFrontBack();
                }
                if (leftRight) {
                    role = role.swapLeftRight();
                }
                changed.put(role, entry.getValue().renamed(role.boneName()));
            }
            return new RigDraft(body, changed, assignedVertexCount);
        }
    }

    /**
     * The constructor floors counts at 0, clamps confidences, copies both lists immutably, and
     * re-clamps the threshold as Options does. forward, right and draft are null on the failure
     * paths.
     */
    public record Result(
            Status status,
            float confidence,
            float orientationConfidence,
            UpDirection upDirection,
            Vec3 forward,
            Vec3 right,
            int vertexCount,
            int triangleCount,
            int componentCount,
            List<LegCandidate> candidates,
            List<Diagnostic> diagnostics,
            RigDraft draft,
            float minimumApplyConfidence) {
        public Result {
            status = status == null ? Status.INVALID_INPUT : status;
            confidence = clamp01(confidence);
            orientationConfidence = clamp01(orientationConfidence);
            upDirection = upDirection == null ? UpDirection.AUTO : upDirection;
            vertexCount = Math.max(0, vertexCount);
            triangleCount = Math.max(0, triangleCount);
            componentCount = Math.max(0, componentCount);
            candidates = List.copyOf(candidates == null ? List.of() : candidates);
            diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
            minimumApplyConfidence = finiteClamp(minimumApplyConfidence, 0.40F, 0.95F, 0.65F);
        }

        /**
         * Re-checks each condition buildResult uses for READY_FOR_REVIEW, so a Result built
         * directly with inconsistent fields still reports false.
         */
        public boolean safeToApply() {
            return status == Status.READY_FOR_REVIEW
                    && draft != null
                    && draft.complete()
                    && confidence >= minimumApplyConfidence;
        }
    }

    private QuadrupedQuickRigDetector() {
    }

    public static Result detect(QuickRigMesh mesh) {
        return detect(mesh, Options.defaults());
    }

    /**
     * Checks run from cheapest to most expensive: null mesh, size limits, topology and the
     * component limit, then the minimum surface. Only after all of these are orientations scored.
     */
    public static Result detect(QuickRigMesh mesh, Options options) {
        Options safeOptions = options == null ? Options.defaults() : options;
        if (mesh == null) {
            return failure(Status.INVALID_INPUT, safeOptions, "MESH_MISSING", "No indexed mesh was supplied", 0, 0, 0);
        }
        if (mesh.vertexCount() > MAX_VERTICES || mesh.triangleCount() > MAX_TRIANGLES) {
            return failure(Status.TOO_COMPLEX,
                    safeOptions,
                    "MESH_LIMIT",
                    "Mesh exceeds quick-rig complexity limits",
                    mesh.vertexCount(),
                    mesh.triangleCount(),
                    0);
        }

        Topology topology = buildTopology(mesh);
        if (topology.failure != null) {
            return failure(topology.failure.status,
                    safeOptions,
                    topology.failure.code,
                    topology.failure.message,
                    mesh.vertexCount(),
                    mesh.triangleCount(),
                    topology.components.size());
        }
        // Ends here with NOT_FOUND when fewer than 12 vertices belong to non-degenerate triangles,
        // or when there are no components at all because every triangle was degenerate.
        if (topology.activeVertexCount < 12 || topology.components.isEmpty()) {
            return failure(Status.NOT_FOUND,
                    safeOptions,
                    "NO_SURFACE",
                    "Mesh has too little non-degenerate surface topology",
                    mesh.vertexCount(),
                    mesh.triangleCount(),
                    topology.components.size());
        }

        Evaluation evaluation;
        // AUTO scores the mesh both ways up. compareEvaluations is positive when its first
        // argument is better, and a result of 0 keeps the positive-Y evaluation.
        if (safeOptions.upDirection == UpDirection.AUTO) {
            Evaluation positive = evaluate(mesh, topology, 1, safeOptions);
            Evaluation negative = evaluate(mesh, topology, -1, safeOptions);
            evaluation = compareEvaluations(positive, negative) >= 0 ? positive : negative;
        } else {
            evaluation = evaluate(mesh, topology, safeOptions.upDirection.sign(), safeOptions);
        }
        return buildResult(mesh, topology, evaluation, safeOptions);
    }

    /**
     * A vertex becomes active only once it belongs to a non-degenerate triangle, and the three
     * vertices of each such triangle end up in one union-find set. Degenerate triangles neither
     * activate nor join vertices, so they add no connectivity between parts.
     */
    private static Topology buildTopology(QuickRigMesh mesh) {
        int vertices = mesh.vertexCount();
        UnionFind union = new UnionFind(vertices);
        boolean[] active = new boolean[vertices];
        // These bounds cover every vertex, including ones no triangle uses, and serve only to
        // scale the degeneracy threshold.
        Bounds global = Bounds.of(mesh);
        double diagonalSquared = global.diagonalSquared();
        // Squared area grows with the fourth power of size, so the squared diagonal is used twice.
        // A diagonal of 2 gives 4 * 4 * 1e-18 = 1.6e-17, and the 1e-30 floor sets a minimum for
        // very small meshes.
        double degenerateThreshold = Math.max(1.0e-30D, diagonalSquared * diagonalSquared * 1.0e-18D);
        int ignoredDegenerate = 0;

        for (int triangle = 0; triangle < mesh.triangleCount(); triangle++) {
            int a = mesh.triangleVertex(triangle, 0);
            int b = mesh.triangleVertex(triangle, 1);
            int c = mesh.triangleVertex(triangle, 2);
            double areaSquared = triangleAreaSquared(mesh, a, b, c);
            if (areaSquared <= degenerateThreshold) {
                ignoredDegenerate++;
                continue;
            }
            active[a] = true;
            active[b] = true;
            active[c] = true;
            union.join(a, b);
            union.join(b, c);
            union.join(c, a);
        }

        // Maps each union-find root to its component. Because vertices are scanned upward, ids
        // follow the lowest vertex index in each set.
        Map<Integer, MutableComponent> roots = new HashMap<>();
        int activeCount = 0;
        int isolatedCount = 0;
        for (int vertex = 0; vertex < vertices; vertex++) {
            if (!active[vertex]) {
                isolatedCount++;
                continue;
            }
            activeCount++;
            int root = union.find(vertex);
            MutableComponent component = roots.get(root);
            if (component == null) {
                // The check runs before a new component is created, so it fires on the 4,097th
                // distinct root and reports only the counts gathered up to that point.
                if (roots.size() >= MAX_COMPONENTS) {
                    return Topology.failed(Status.TOO_COMPLEX,
                            "COMPONENT_LIMIT",
                            "Connected-component limit exceeded",
                            ignoredDegenerate,
                            isolatedCount,
                            activeCount);
                }
                component = new MutableComponent(roots.size());
                roots.put(root, component);
            }
            component.vertices.add(vertex);
        }

        // HashMap order is arbitrary, so sorting by id restores the vertex-scan order that later
        // tie-breaks depend on.
        List<Component> components = roots.values()
                .stream()
                .map(mutableComponent -> mutableComponent.finish(mesh))
                .sorted(Comparator.comparingInt(Component::id))
                .toList();
        return new Topology(components, active, activeCount, ignoredDegenerate, isolatedCount, null);
    }

    /**
     * Works in an up coordinate equal to Y times upSign, so flipping the sign swaps which end is
     * the ground. A component is kept only if it meets all of these: it touches the ground band;
     * it has 6 to maximumLegVertices vertices; it spans 8% to 78% of the model height; it is at
     * least 1.1 times taller than wide and no wider than 38% of the horizontal diagonal; and at
     * least 20% of its variance lies along Y.
     */
    private static Evaluation evaluate(QuickRigMesh mesh, Topology topology, int upSign, Options options) {
        // Uses active vertices only, so vertices no triangle uses do not shift the ground plane.
        Bounds global = Bounds.ofActive(mesh, topology.active);
        // For upSign -1 and Y in [0,10], the up range is [-10,0]: ground -10, top 0, height 10.
        double ground = upSign > 0 ? global.minY : -global.maxY;
        double top = upSign > 0 ? global.maxY : -global.minY;
        double modelHeight = top - ground;
        double horizontalDiagonal = Math.hypot(global.maxX - global.minX, global.maxZ - global.minZ);
        // Written as a negated conjunction so that NaN extents also fail.
        if (!(modelHeight > 1.0e-7D && horizontalDiagonal > 1.0e-7D)) {
            return Evaluation.failed(upSign, "FLAT_MESH", "Mesh has no usable 3D extent");
        }
        // 2.5% of the model height, e.g. 0.25 for a height of 10, with a floor of 1e-5 times the
        // 3D diagonal.
        double groundTolerance = Math.max(modelHeight * 0.025D,
                Math.sqrt(global.diagonalSquared()) * 1.0e-5D);
        // A leg may hold at most 30% of the active vertices, but the limit is never below 32: 500
        // active vertices allow 150, while 40 allow 32.
        int maximumLegVertices = Math.max(32, (int) Math.ceil(topology.activeVertexCount * 0.30D));
        List<CandidateWork> candidates = new ArrayList<>();

        for (Component component : topology.components) {
            double minUp = upSign > 0 ? component.minY : -component.maxY;
            double maxUp = upSign > 0 ? component.maxY : -component.minY;
            double height = maxUp - minUp;
            double widthX = component.maxX - component.minX;
            double widthZ = component.maxZ - component.minZ;
            double maximumWidth = Math.max(widthX, widthZ);
            double varianceUp = component.varianceY;
            double varianceTotal = component.varianceX + component.varianceY + component.varianceZ;
            // This is the share of the component's positional variance that lies along Y. Variance
            // does not depend on sign, so no upSign is needed, and a near-zero total counts as not
            // vertical.
            double verticality = varianceTotal <= 1.0e-16D ? 0.0D : varianceUp / varianceTotal;
            double heightFraction = height / modelHeight;
            // The width floor of 0.5% of the model height keeps a very thin component from
            // dividing by zero.
            double slenderness = height / Math.max(maximumWidth, modelHeight * 0.005D);
            boolean groundTouching = minUp <= ground + groundTolerance;
            boolean plausibleSize = component.vertices.length >= 6 && component.vertices.length <= maximumLegVertices;
            boolean plausibleHeight = heightFraction >= 0.08D && heightFraction <= 0.78D;
            boolean plausibleShape = slenderness >= 1.10D && maximumWidth <= horizontalDiagonal * 0.38D;
            if (!groundTouching || !plausibleSize || !plausibleHeight || !plausibleShape || verticality < 0.20D) {
                continue;
            }

            // The weights 0.35, 0.28, 0.22 and 0.15 sum to 1, so the score stays in [0,1]. A
            // slenderness of 2.3 gives t = 0.5 and a slenderScore of 0.5. A heightFraction of 0.17
            // gives a heightScore of 0.5, and a sizeFraction of 0.13 gives a sizeScore of 0.5.
            // Height and size peak at 34% of the model height and 7% of the active vertices.
            double slenderScore = smoothStep(1.10D, 3.50D, slenderness);
            double verticalScore = smoothStep(0.20D, 0.82D, verticality);
            double heightScore = 1.0D - Math.min(1.0D, Math.abs(heightFraction - 0.34D) / 0.34D);
            double sizeFraction = component.vertices.length / (double) topology.activeVertexCount;
            double sizeScore = 1.0D - Math.min(1.0D, Math.abs(sizeFraction - 0.07D) / 0.12D);
            double score = clamp01((0.35D * slenderScore)
                    + (0.28D * verticalScore)
                    + (0.22D * heightScore)
                    + (0.15D * sizeScore));
            // head is the centre of the top 18% of the component and tail the centre of the bottom
            // 18%, both in model space.
            Vec3 head = bandCenter(mesh, component.vertices, upSign, minUp, maxUp, true);
            Vec3 tail = bandCenter(mesh, component.vertices, upSign, minUp, maxUp, false);
            candidates.add(new CandidateWork(component, score, height, maximumWidth, verticality, head, tail));
            // Checked after adding, so the 65th candidate triggers the failure.
            if (candidates.size() > MAX_LEG_CANDIDATES) {
                return Evaluation.failed(upSign, "CANDIDATE_LIMIT", "More than 64 ground limb candidates");
            }
        }

        // Highest score first, with ties going to the lower component id, so both the candidate
        // order and the sum of the best four are deterministic.
        candidates.sort(Comparator.comparingDouble(CandidateWork::score)
                .reversed()
                .thenComparingInt(candidate -> candidate.component.id));
        double aggregate = candidates.stream().limit(EXPECTED_LEGS).mapToDouble(CandidateWork::score).sum();
        return new Evaluation(upSign, candidates, aggregate, null, null);
    }

    /**
     * Positive means left is better. A successful evaluation beats a failed one. Next, more
     * candidates win, counting at most four. Then a count closer to exactly four wins; the
     * arguments are swapped there so that the smaller distance wins, so 4 beats 5. Then the higher
     * aggregate wins, and last the larger upSign.
     */
    private static int compareEvaluations(Evaluation left, Evaluation right) {
        if (left.failureCode == null && right.failureCode != null) {
            return 1;
        }
        if (left.failureCode != null && right.failureCode == null) {
            return -1;
        }
        int count = Integer.compare(Math.min(EXPECTED_LEGS, left.candidates.size()),
                Math.min(EXPECTED_LEGS, right.candidates.size()));
        if (count != 0) {
            return count;
        }
        int exactDistance = Integer.compare(Math.abs(right.candidates.size() - EXPECTED_LEGS),
                Math.abs(left.candidates.size() - EXPECTED_LEGS));
        if (exactDistance != 0) {
            return exactDistance;
        }
        int score = Double.compare(left.aggregateScore, right.aggregateScore);
        if (score != 0) {
            return score;
        }
        return Integer.compare(left.upSign, right.upSign);
    }

    /**
     * Past the evaluation-failure check, it builds axes, roles and a body even with fewer than
     * four candidates, so a PARTIAL draft can still be reviewed.
     */
    private static Result buildResult(QuickRigMesh mesh, Topology topology, Evaluation evaluation, Options options) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        if (topology.ignoredDegenerate > 0) {
            diagnostics.add(new Diagnostic(Severity.INFO,
                    "DEGENERATE_IGNORED",
                    topology.ignoredDegenerate + " degenerate triangle(s) ignored for connectivity"));
        }
        if (topology.isolatedVertexCount > 0) {
            diagnostics.add(new Diagnostic(Severity.INFO,
                    "ISOLATED_IGNORED",
                    topology.isolatedVertexCount + " unreferenced/degenerate-only vertex/vertices ignored"));
        }
        if (evaluation.failureCode != null) {
            diagnostics.add(new Diagnostic(Severity.ERROR, evaluation.failureCode, evaluation.failureMessage));
            // Only CANDIDATE_LIMIT means too much geometry; FLAT_MESH and every other evaluation
            // failure are reported as NOT_FOUND.
            return new Result(evaluation.failureCode.equals("CANDIDATE_LIMIT") ? Status.TOO_COMPLEX : Status.NOT_FOUND,
                    0.0F,
                    0.0F,
                    direction(evaluation.upSign),
                    null,
                    null,
                    mesh.vertexCount(),
                    mesh.triangleCount(),
                    topology.components.size(),
                    List.of(),
                    diagnostics,
                    null,
                    options.minimumApplyConfidence);
        }
        if (evaluation.candidates.size() < EXPECTED_LEGS) {
            diagnostics.add(new Diagnostic(Severity.WARNING,
                    "TOO_FEW_LIMBS",
                    "Found " + evaluation.candidates.size()
                            + " plausible ground limb component(s); four are required for one-click apply"));
        }

        // axes is null when no vertex is active or when the active vertices have no horizontal
        // spread.
        AxisFrame axes = horizontalAxes(mesh, topology.active, evaluation.upSign, options.forwardHint);
        if (axes == null) {
            diagnostics.add(new Diagnostic(Severity.ERROR,
                    "AXIS_UNRESOLVED",
                    "Could not determine the model's horizontal body axis"));
            return new Result(Status.NOT_FOUND,
                    0.0F,
                    0.0F,
                    direction(evaluation.upSign),
                    null,
                    null,
                    mesh.vertexCount(),
                    mesh.triangleCount(),
                    topology.components.size(),
                    List.of(),
                    diagnostics,
                    null,
                    options.minimumApplyConfidence);
        }
        diagnostics.add(new Diagnostic(axes.inferredForward ? Severity.INFO : Severity.WARNING,
                axes.inferredForward ? "FORWARD_INFERRED" : "FORWARD_PROVISIONAL",
                axes.inferredForward
                        ? "Front direction inferred from upper-body asymmetry; review before applying"
                        : "Front direction is deterministic but ambiguous; use Swap Front/Back if needed"));
        diagnostics.add(new Diagnostic(Severity.INFO,
                "LEFT_RIGHT_REVIEW",
                "Left/right follows the inferred coordinate frame; preview colors before applying"));

        // Projects each candidate's centroid onto the horizontal frame: longitudinal along
        // forward, lateral along right. Y drops out because both axes have zero Y.
        double[] longitudinal = new double[evaluation.candidates.size()];
        double[] lateral = new double[evaluation.candidates.size()];
        for (int index = 0; index < evaluation.candidates.size(); index++) {
            CandidateWork candidate = evaluation.candidates.get(index);
            longitudinal[index] = candidate.component.centerX * axes.forward.x + candidate.component.centerZ * axes.forward.z;
            lateral[index] = candidate.component.centerX * axes.right.x + candidate.component.centerZ * axes.right.z;
        }
        // The medians split the candidates into halves; longitudinal values -2, -1, 1 and 2 give a
        // median of 0, so the two positive ones count as front.
        double longitudinalCenter = median(longitudinal);
        double lateralCenter = median(lateral);

        EnumMap<LegRole, CandidateWork> selected = new EnumMap<>(LegRole.class);
        for (int index = 0; index < evaluation.candidates.size(); index++) {
            CandidateWork candidate = evaluation.candidates.get(index);
            // Front means at or beyond the longitudinal median; left means strictly below the
            // lateral median, i.e. toward negative right. The two splits are independent, so two
            // candidates can land in one quadrant. The better one is kept, another quadrant stays
            // empty, and QUADRANTS_INCOMPLETE reports it.
            LegRole role = role(longitudinal[index] >= longitudinalCenter, lateral[index] < lateralCenter);
            CandidateWork previous = selected.get(role);
            // Keeps the higher score, and on an exact tie the lower component id.
            if (previous == null || candidate.score > previous.score
                    || candidate.score == previous.score && candidate.component.id < previous.component.id) {
                selected.put(role, candidate);
            }
        }

        EnumMap<LegRole, BoneDraft> legDrafts = new EnumMap<>(LegRole.class);
        List<LegCandidate> publicCandidates = new ArrayList<>(evaluation.candidates.size());
        boolean[] legVertices = new boolean[mesh.vertexCount()];
        Map<Integer, LegRole> selectedRoles = new HashMap<>();
        // Marks the selected leg vertices so the body loop below skips them; candidates that were
        // not selected stay in the body.
        for (Map.Entry<LegRole, CandidateWork> entry : selected.entrySet()) {
            LegRole role = entry.getKey();
            CandidateWork candidate = entry.getValue();
            selectedRoles.put(candidate.component.id, role);
            for (int vertex : candidate.component.vertices) {
                legVertices[vertex] = true;
            }
            legDrafts.put(role, new BoneDraft(role.boneName(),
                    "body",
                    candidate.head,
                    candidate.tail,
                    (float) candidate.score,
                    candidate.component.vertices));
        }
        // Every candidate is published in score order, carrying the role it won or null.
        for (CandidateWork candidate : evaluation.candidates) {
            publicCandidates.add(new LegCandidate(candidate.component.id,
                    selectedRoles.get(candidate.component.id),
                    (float) candidate.score,
                    (float) candidate.height,
                    (float) candidate.maximumWidth,
                    (float) candidate.verticality,
                    candidate.head,
                    candidate.tail,
                    candidate.component.vertices));
        }

        // The body is every active vertex outside a selected leg, and its head is the centroid of
        // those vertices.
        IntList bodyVertices = new IntList();
        double bodyX = 0.0D;
        double bodyY = 0.0D;
        double bodyZ = 0.0D;
        for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
            if (!topology.active[vertex] || legVertices[vertex]) {
                continue;
            }
            bodyVertices.add(vertex);
            bodyX += mesh.x(vertex);
            bodyY += mesh.y(vertex);
            bodyZ += mesh.z(vertex);
        }
        int[] bodyIds = bodyVertices.toArray();
        BoneDraft body = null;
        if (bodyIds.length > 0) {
            float inverse = 1.0F / bodyIds.length;
            Vec3 bodyHead = new Vec3((float) (bodyX * inverse), (float) (bodyY * inverse), (float) (bodyZ * inverse));
            Bounds bounds = Bounds.ofActive(mesh, topology.active);
            // The tail points along forward, level with the head, at a quarter of the active
            // horizontal diagonal, so a diagonal of 2 gives a length of 0.5. The 1e-4 floor keeps
            // head and tail apart.
            float bodyLength = (float) Math.max(1.0e-4D,
                    Math.hypot(bounds.maxX - bounds.minX, bounds.maxZ - bounds.minZ) * 0.25D);
            Vec3 bodyTail = new Vec3(bodyHead.x + axes.forward.x * bodyLength,
                    bodyHead.y,
                    bodyHead.z + axes.forward.z * bodyLength);
            body = new BoneDraft("body", null, bodyHead, bodyTail, 1.0F, bodyIds);
        }

        int roleCount = legDrafts.size();
        float averageScore = roleCount == 0
                ? 0.0F
                : (float) (legDrafts.values().stream().mapToDouble(BoneDraft::confidence).sum() / roleCount);
        // Share of the four quadrants that are filled; three roles give 0.75.
        float coverage = roleCount / 4.0F;
        // Share of the active vertices held by the largest component, whichever component that is.
        float bodyDominance = largestComponentFraction(topology);
        // With an average leg score of 0.8, four roles, a largest component holding 50% of the
        // active vertices and an axis strength of 0.6, this gives 0.464 + 0.27 + 0.05 + 0.03 =
        // 0.814.
        float confidence = clamp01(0.58F * averageScore
                + 0.27F * coverage
                + 0.10F * bodyDominance
                + 0.05F * (float) axes.axisStrength);
        // READY_FOR_REVIEW needs all four roles, a body bone and confidence at or above the
        // threshold. Any other result with at least one role is PARTIAL, e.g. four legs at
        // confidence 0.6 under a 0.65 threshold.
        Status status = roleCount == EXPECTED_LEGS && body != null && confidence >= options.minimumApplyConfidence
                ? Status.READY_FOR_REVIEW
                : roleCount > 0 ? Status.PARTIAL : Status.NOT_FOUND;

        if (roleCount < EXPECTED_LEGS) {
            diagnostics.add(new Diagnostic(Severity.WARNING,
                    "QUADRANTS_INCOMPLETE",
                    "Only " + roleCount + " of four front/back and left/right leg positions are unambiguous"));
        }
        if (confidence < options.minimumApplyConfidence) {
            diagnostics.add(new Diagnostic(Severity.WARNING,
                    "LOW_CONFIDENCE",
                    "Geometry confidence " + Math.round(confidence * 100.0F) + "% is below the apply threshold"));
        }

        // Leg components are disjoint and the body excludes their vertices, so this sum counts
        // each assigned vertex once.
        int assigned = bodyIds.length;
        for (BoneDraft leg : legDrafts.values()) {
            assigned += leg.vertexIndices.length;
        }
        // With no body vertices no draft is returned, even when legs were found; the status is
        // then PARTIAL or NOT_FOUND.
        RigDraft draft = body == null ? null : new RigDraft(body, legDrafts, assigned);
        return new Result(status,
                confidence,
                (float) axes.orientationConfidence,
                direction(evaluation.upSign),
                axes.forward,
                axes.right,
                mesh.vertexCount(),
                mesh.triangleCount(),
                topology.components.size(),
                publicCandidates,
                diagnostics,
                draft,
                options.minimumApplyConfidence);
    }

    /**
     * Takes the major principal axis of the active vertices' X/Z spread, then chooses its sign in
     * one of three ways. It follows forwardHint when the hint has horizontal length. Otherwise it
     * follows the way the upper 32% of the model leans, and failing that a fixed rule. right is
     * perpendicular to forward in the horizontal plane, with its handedness flipped when upSign is
     * negative.
     */
    private static AxisFrame horizontalAxes(QuickRigMesh mesh, boolean[] active, int upSign, Vec3 forwardHint) {
        double meanX = 0.0D;
        double meanZ = 0.0D;
        int count = 0;
        Bounds bounds = Bounds.ofActive(mesh, active);
        for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
            if (!active[vertex]) {
                continue;
            }
            meanX += mesh.x(vertex);
            meanZ += mesh.z(vertex);
            count++;
        }
        if (count == 0) {
            return null;
        }
        meanX /= count;
        meanZ /= count;

        double xx = 0.0D;
        double xz = 0.0D;
        double zz = 0.0D;
        for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
            if (!active[vertex]) {
                continue;
            }
            double dx = mesh.x(vertex) - meanX;
            double dz = mesh.z(vertex) - meanZ;
            xx += dx * dx;
            xz += dx * dz;
            zz += dz * dz;
        }
        xx /= count;
        xz /= count;
        zz /= count;
        double trace = xx + zz;
        if (!(trace > 1.0e-14D)) {
            return null;
        }
        // Closed-form eigen-decomposition of the 2x2 covariance [[xx, xz], [xz, zz]], where angle
        // is the direction of the major eigenvector. For xx 4, zz 1 and xz 0, delta is 3, the
        // eigenvalues are 4 and 1, the angle is 0 and forward is (1, 0).
        double delta = Math.sqrt(Math.max(0.0D, (xx - zz) * (xx - zz) + 4.0D * xz * xz));
        double lambda1 = 0.5D * (trace + delta);
        double lambda2 = 0.5D * (trace - delta);
        double angle = 0.5D * Math.atan2(2.0D * xz, xx - zz);
        double fx = Math.cos(angle);
        double fz = Math.sin(angle);
        // delta/trace is 0 for a round footprint and 1 for a line; the example above gives 3/5 =
        // 0.6. The branches below may raise or cap it.
        double orientationConfidence = clamp01(delta / Math.max(trace, 1.0e-14D));
        boolean inferred = false;

        double hintX = forwardHint == null ? 0.0D : forwardHint.x;
        double hintZ = forwardHint == null ? 0.0D : forwardHint.z;
        double hintLength = Math.hypot(hintX, hintZ);
        // Only the hint's horizontal part counts, so a straight-up hint is ignored. The hint only
        // flips the sign; the axis itself still comes from the spread.
        if (hintLength > 1.0e-6D) {
            hintX /= hintLength;
            hintZ /= hintLength;
            if (fx * hintX + fz * hintZ < 0.0D) {
                fx = -fx;
                fz = -fz;
            }
            inferred = true;
            orientationConfidence = Math.max(orientationConfidence, 0.95D);
        } else {
            double minUp = upSign > 0 ? bounds.minY : -bounds.maxY;
            double maxUp = upSign > 0 ? bounds.maxY : -bounds.minY;
            // Vertices in the top 32% of the up range are compared with the whole active set along
            // the axis.
            double upperThreshold = minUp + (maxUp - minUp) * 0.68D;
            double upperProjection = 0.0D;
            int upperCount = 0;
            double allProjection = meanX * fx + meanZ * fz;
            for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
                if (!active[vertex]) {
                    continue;
                }
                double up = upSign * mesh.y(vertex);
                if (up < upperThreshold) {
                    continue;
                }
                upperProjection += mesh.x(vertex) * fx + mesh.z(vertex) * fz;
                upperCount++;
            }
            double horizontalSpan = Math.hypot(bounds.maxX - bounds.minX, bounds.maxZ - bounds.minZ);
            // The offset of the upper vertices' mean from the overall mean along the axis, divided
            // by the horizontal span. An upper mean of 0.5, an overall mean of 0.3 and a span of 4
            // give 0.05. That passes 0.035 and raises confidence to at least min(0.88, 0.55 +
            // 0.125) = 0.675.
            double asymmetry = upperCount == 0 || horizontalSpan <= 1.0e-9D
                    ? 0.0D
                    : ((upperProjection / upperCount) - allProjection) / horizontalSpan;
            if (Math.abs(asymmetry) >= 0.035D) {
                // Flips forward to point toward the side the upper vertices lean to.
                if (asymmetry < 0.0D) {
                    fx = -fx;
                    fz = -fz;
                }
                inferred = true;
                orientationConfidence = Math.max(orientationConfidence, Math.min(0.88D, 0.55D + Math.abs(asymmetry) * 2.50D));
            } else {
                // A symmetric model gets a stable orientation with capped confidence.
                if (Math.abs(fx) >= Math.abs(fz) ? fx < 0.0D : fz < 0.0D) {
                    fx = -fx;
                    fz = -fz;
                }
                orientationConfidence = Math.min(orientationConfidence, 0.50D);
            }
        }

        // For upSign 1 and forward (1, 0), right is (0, 1); for upSign -1 it is (0, -1).
        double rightX = -upSign * fz;
        double rightZ = upSign * fx;
        return new AxisFrame(new Vec3((float) fx, 0.0F, (float) fz),
                new Vec3((float) rightX, 0.0F, (float) rightZ),
                clamp01((float) orientationConfidence),
                clamp01(delta / trace),
                inferred,
                lambda1,
                lambda2);
    }

    /**
     * Averages the vertices in an 18% band at the top (upper) or bottom of the up range, with a
     * minimum band of 1e-8. An up range of 0 to 5 gives a band of 0.9, so the upper centre
     * averages vertices with up of at least 4.1. The result is in model space, not up space.
     */
    private static Vec3 bandCenter(QuickRigMesh mesh,
                                   int[] vertices,
                                   int upSign,
                                   double minUp,
                                   double maxUp,
                                   boolean upper) {
        double band = Math.max((maxUp - minUp) * 0.18D, 1.0e-8D);
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        int count = 0;
        for (int vertex : vertices) {
            double up = upSign * mesh.y(vertex);
            boolean included = upper ? up >= maxUp - band : up <= minUp + band;
            if (!included) {
                continue;
            }
            x += mesh.x(vertex);
            y += mesh.y(vertex);
            z += mesh.z(vertex);
            count++;
        }
        if (count == 0) {
            // Pathological sparse components still get a deterministic extreme-vertex fallback.
            int extreme = vertices[0];
            double extremeUp = upSign * mesh.y(extreme);
            for (int vertex : vertices) {
                double up = upSign * mesh.y(vertex);
                if (upper ? up > extremeUp : up < extremeUp) {
                    extreme = vertex;
                    extremeUp = up;
                }
            }
            return new Vec3(mesh.x(extreme), mesh.y(extreme), mesh.z(extreme));
        }
        return new Vec3((float) (x / count), (float) (y / count), (float) (z / count));
    }

    private static LegRole role(boolean front, boolean left) {
        return front ? (left ? LegRole.FRONT_LEFT : LegRole.FRONT_RIGHT) : (left ? LegRole.REAR_LEFT : LegRole.REAR_RIGHT);
    }

    /**
     * A share of the active vertices in [0,1]; it is 0 when nothing is active.
     */
    private static float largestComponentFraction(Topology topology) {
        int largest = 0;
        for (Component component : topology.components) {
            largest = Math.max(largest, component.vertices.length);
        }
        return topology.activeVertexCount == 0 ? 0.0F : clamp01((float) largest / topology.activeVertexCount);
    }

    /**
     * Sorts a copy so the caller's array keeps its order; 3, 1, 2 and 4 give (2 + 3) / 2 = 2.5,
     * and an empty array gives 0.
     */
    private static double median(double[] values) {
        if (values.length == 0) {
            return 0.0D;
        }
        double[] sorted = Arrays.copyOf(values, values.length);
        Arrays.sort(sorted);
        int middle = sorted.length / 2;
        return sorted.length % 2 == 0 ? 0.5D * (sorted[middle - 1] + sorted[middle]) : sorted[middle];
    }

    /**
     * The squared length of the cross product of two edges, which is four times the squared area;
     * buildTopology compares its threshold against this value directly.
     */
    private static double triangleAreaSquared(QuickRigMesh mesh, int a, int b, int c) {
        double abx = mesh.x(b) - mesh.x(a);
        double aby = mesh.y(b) - mesh.y(a);
        double abz = mesh.z(b) - mesh.z(a);
        double acx = mesh.x(c) - mesh.x(a);
        double acy = mesh.y(c) - mesh.y(a);
        double acz = mesh.z(c) - mesh.z(a);
        double cx = aby * acz - abz * acy;
        double cy = abz * acx - abx * acz;
        double cz = abx * acy - aby * acx;
        return cx * cx + cy * cy + cz * cz;
    }

    /**
     * Used before any orientation is chosen, so upDirection is AUTO, the lists hold only the
     * single error, and axes and draft are null.
     */
    private static Result failure(Status status,
                                  Options options,
                                  String code,
                                  String message,
                                  int vertices,
                                  int triangles,
                                  int components) {
        return new Result(status,
                0.0F,
                0.0F,
                UpDirection.AUTO,
                null,
                null,
                vertices,
                triangles,
                components,
                List.of(),
                List.of(new Diagnostic(Severity.ERROR, code, message)),
                null,
                options.minimumApplyConfidence);
    }

    /**
     * Results from buildResult therefore always report POSITIVE_Y or NEGATIVE_Y, never AUTO.
     */
    private static UpDirection direction(int sign) {
        return sign < 0 ? UpDirection.NEGATIVE_Y : UpDirection.POSITIVE_Y;
    }

    /**
     * Hermite smoothstep: 0 at or below low, 1 at or above high, and 3t^2 - 2t^3 in between.
     */
    private static double smoothStep(double low, double high, double value) {
        if (value <= low) {
            return 0.0D;
        }
        if (value >= high) {
            return 1.0D;
        }
        double t = (value - low) / (high - low);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Infinities and NaN both take the fallback instead of an end of the range.
     */
    private static float finiteClamp(float value, float low, float high, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Non-finite values become 0, so a NaN score or confidence reads as no confidence.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private record Failure(Status status, String code, String message) {
    }

    /**
     * active is indexed by vertex and read by evaluate, buildResult, horizontalAxes and
     * Bounds.ofActive. It is empty only in a failed Topology, and detect returns before anything
     * reads that one.
     */
    private record Topology(List<Component> components,
                            boolean[] active,
                            int activeVertexCount,
                            int ignoredDegenerate,
                            int isolatedVertexCount,
                            Failure failure) {
        private static Topology failed(Status status,
                                       String code,
                                       String message,
                                       int ignored,
                                       int isolated,
                                       int active) {
            return new Topology(List.of(), new boolean[0], active, ignored, isolated,
                    new Failure(status, code, message));
        }
    }

    /**
     * candidates are sorted best first; a non-null failureCode marks a rejected orientation that
     * has no candidates.
     */
    private record Evaluation(int upSign,
                              List<CandidateWork> candidates,
                              double aggregateScore,
                              String failureCode,
                              String failureMessage) {
        private static Evaluation failed(int upSign, String code, String message) {
            return new Evaluation(upSign, List.of(), 0.0D, code, message);
        }
    }

    private record CandidateWork(Component component,
                                 double score,
                                 double height,
                                 double maximumWidth,
                                 double verticality,
                                 Vec3 head,
                                 Vec3 tail) {
    }

    /**
     * forward and right are horizontal unit vectors. axisStrength is the raw elongation
     * delta/trace, while orientationConfidence also reflects how the forward sign was chosen.
     */
    private record AxisFrame(Vec3 forward,
                             Vec3 right,
                             double orientationConfidence,
                             double axisStrength,
                             boolean inferredForward,
                             double majorEigenvalue,
                             double minorEigenvalue) {
    }

    /**
     * Bounds, centroid and population variance of one connected set of active vertices, filled in
     * by MutableComponent.finish; vertices holds vertex indices in ascending order.
     */
    private record Component(int id,
                             int[] vertices,
                             double minX,
                             double minY,
                             double minZ,
                             double maxX,
                             double maxY,
                             double maxZ,
                             double centerX,
                             double centerY,
                             double centerZ,
                             double varianceX,
                             double varianceY,
                             double varianceZ) {
    }

    /**
     * Created together with its first vertex, so finish always has at least one vertex and never
     * divides by zero.
     */
    private static final class MutableComponent {
        private final int id;
        private final IntList vertices = new IntList();

        private MutableComponent(int id) {
            this.id = id;
        }

        private Component finish(QuickRigMesh mesh) {
            int[] ids = vertices.toArray();
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            for (int vertex : ids) {
                double vx = mesh.x(vertex);
                double vy = mesh.y(vertex);
                double vz = mesh.z(vertex);
                minX = Math.min(minX, vx);
                minY = Math.min(minY, vy);
                minZ = Math.min(minZ, vz);
                maxX = Math.max(maxX, vx);
                maxY = Math.max(maxY, vy);
                maxZ = Math.max(maxZ, vz);
                x += vx;
                y += vy;
                z += vz;
            }
            double cx = x / ids.length;
            double cy = y / ids.length;
            double cz = z / ids.length;
            double varianceX = 0.0D;
            double varianceY = 0.0D;
            double varianceZ = 0.0D;
            for (int vertex : ids) {
                double dx = mesh.x(vertex) - cx;
                double dy = mesh.y(vertex) - cy;
                double dz = mesh.z(vertex) - cz;
                varianceX += dx * dx;
                varianceY += dy * dy;
                varianceZ += dz * dz;
            }
            return new Component(id, ids, minX, minY, minZ, maxX, maxY, maxZ, cx, cy, cz,
                    varianceX / ids.length,
                    varianceY / ids.length,
                    varianceZ / ids.length);
        }
    }

    /**
     * Starts inverted at plus and minus infinity, so the first included point sets both the
     * minimum and the maximum.
     */
    private static final class Bounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        private void include(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        private double diagonalSquared() {
            double x = maxX - minX;
            double y = maxY - minY;
            double z = maxZ - minZ;
            return x * x + y * y + z * z;
        }

        private static Bounds of(QuickRigMesh mesh) {
            Bounds bounds = new Bounds();
            for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
                bounds.include(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex));
            }
            return bounds;
        }

        private static Bounds ofActive(QuickRigMesh mesh, boolean[] active) {
            Bounds bounds = new Bounds();
            for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
                // The length check lets the empty active array of a failed Topology give an empty
                // box instead of an exception.
                if (vertex < active.length && active[vertex]) {
                    bounds.include(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex));
                }
            }
            return bounds;
        }
    }

    /**
     * Disjoint sets over vertex indices, with path compression in find and union by rank in join.
     * Rank grows only when two roots of equal rank merge, so for 100,000 vertices it stays near 17
     * and fits in a byte.
     */
    private static final class UnionFind {
        private final int[] parent;
        private final byte[] rank;

        private UnionFind(int size) {
            parent = new int[size];
            rank = new byte[size];
            for (int index = 0; index < size; index++) {
                parent[index] = index;
            }
        }

        /**
         * First walks up to the root, then points every node on the path straight at it.
         */
        private int find(int value) {
            int root = value;
            while (parent[root] != root) {
                root = parent[root];
            }
            while (parent[value] != value) {
                int next = parent[value];
                parent[value] = root;
                value = next;
            }
            return root;
        }

        private void join(int left, int right) {
            int a = find(left);
            int b = find(right);
            if (a == b) {
                return;
            }
            if (rank[a] < rank[b]) {
                parent[a] = b;
            } else if (rank[a] > rank[b]) {
                parent[b] = a;
            } else {
                parent[b] = a;
                rank[a]++;
            }
        }
    }

    /**
     * A growable int array that starts at 16 slots and doubles when full; toArray returns a
     * trimmed copy in insertion order.
     */
    private static final class IntList {
        private int[] values = new int[16];
        private int size;

        private void add(int value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        private int[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
